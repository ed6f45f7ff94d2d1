package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUl;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.SearchPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.trade.api.ApiPartInfo;

@Component
@Scope("prototype")
@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {

    public IPage selectMaterial() {
        UICustomPage jspPage = new UICustomPage(this);

        // 头部
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择材料"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        jspPage.addScriptCode((html) -> {
            html.print("trCheck();");
            html.print("page_main(0);");
        });

        jspPage.addScriptFile("js/ord/od/TFrmTranOD_modify-3.js");

        // 工作栏
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("用于添加销售订单中的成品材料到单据中"));

        // 取出缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectMaterial")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.showError(Lang.as("缓存出错，找不到单据编号"));
            }

            // 字段区域
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectMaterial_search");
            search.dataRow().setValue("TBNo_", tbNo);
            search.addBlock(search.defaultStyle().getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("chkPartCode");
            new UIText(footer.getOperation()).setText("&nbsp;" + Lang.as("数量："));
            new UIInputText().setValue("1")
                    .setStyle("width:3em;")
                    .setOwner(footer.getOperation());
            footer.addButton(Lang.as("添加"), "javascript:postPartCode(false, false, 'OD')");
            footer.addButton(Lang.as("添加并返回"), "javascript:postPartCodeBack('TFrmTranOD.modify','OD')");
            footer.addButton(Lang.as("赠品"), "javascript:postPartCode(true, false, 'OD')");

            ServiceSign svr = TradeServices.TAppTranOD.selectMaterial.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.showError(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
            fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                html.print(
                        "<input type='checkbox' id='chkPartCode' name='chkPartCode' value='%s`%s`%s'/>",
                        escapeHtml(record.getString("PartCode_")), record.getDouble("AssNum_"),
                        record.getBoolean("Select_"));
            });
            ItField itField = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 2);
            StringField col8 = new StringField(grid, Lang.as("料号"), "PartCode_", 5);
            col8.createText((ds, html) -> {
                if (ds.hasValue("OldPartCode_")) {
                    String oldPartCode = String.format(
                            "<div><font style='color:#999;'>%s</font></div>",
                            escapeHtml(ds.getString("OldPartCode_")));
                    html.print(String.format(
                            "<div style='border-bottom: 1px solid #E1E2EB; margin-bottom: 5.25px; padding-bottom: 5.25px;'>%s</div>%s",
                            escapeHtml(ds.getString("PartCode_")), oldPartCode));
                } else {
                    html.print(escapeHtml(ds.getString("PartCode_")));
                }
            });
            AbstractField col2 = null;
            col2 = new StringField(grid, Lang.as("品名规格"), "descSpec", 18);
            col2.createText((ds, html) -> {
                if (ds.hasValue("OldPartCode_")) {
                    String desc = String.format("<div style='border-bottom: 1px solid #E1E2EB; margin-bottom: 5.25px; padding-bottom: 5.25px;'>"
                            + "<a href='PartInfo?code=%s'><span style='display: inline-block;line-height: 1;padding: 2px;color: #008738;border: 1px solid #008738;margin-right: 6px;'>%s</span>%s</a> "
                            + "<font style='color: #203346;'>%s</font>"
                            + "</div>",
                            escapeHtml(ds.getString("PartCode_")), Lang.as("替"), escapeHtml(ds.getString("Desc_")),
                            escapeHtml(ds.getString("Spec_")));
                    String oldDesc = String.format("<div><a href='PartInfo?code=%s' style='color: #999;'>"
                            + "<span style='display: inline-block;line-height: 1;padding: 2px;border: 1px solid #999;margin-right: 6px;'>%s</span>%s</a> "
                            + "<font style='color: #999;'>%s</font>"
                            + "</div>",
                            escapeHtml(ds.getString("OldPartCode_")), Lang.as("原"), escapeHtml(ds.getString("OldDesc_")),
                            escapeHtml(ds.getString("OldSpec_")));
                    html.print(desc);
                    html.print(oldDesc);
                } else {
                    html.print("<a href='PartInfo?code=%s'>%s</a> <font style='color: #203346;'>%s</font>",
                            escapeHtml(ds.getString("PartCode_")), escapeHtml(ds.getString("Desc_")),
                            escapeHtml(ds.getString("Spec_")));
                }
            });
            AbstractField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            DoubleField col9 = new DoubleField(grid, Lang.as("用量"), "AssNum_", 2);
            DoubleField col4 = new DoubleField(grid, Lang.as("库存量"), "Stock_", 3);
            AbstractField col5 = new StringField(grid, Lang.as("标准价"), "GoodUP_", 3).setAlign("right");
            AbstractField col6 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 3);
            AbstractField col7 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
            StringField col11 = new StringField(grid, Lang.as("随单发货"), "Select_", 3);
            col11.setAlign("center").createText((ds, html) -> {
                Boolean select = ds.getBoolean("Select_");
                if (ds.hasValue("Select_")) {
                    html.print(select ? Lang.as("是") : Lang.as("否"));
                }
            });
            AbstractField col10 = new StringField(grid, Lang.as("备注"), "Remark_", 5);

            ServiceSign svr2 = TradeServices.TAppTranOD.searchECN.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                return jspPage.setMessage(svr2.message());
            }
            DataSet dataOut2 = svr2.dataOut();
            if (!dataOut2.eof()) {
                UISheetHelp section2 = new UISheetHelp(toolBar);
                section2.addLine("<font style='color: #FF9900;font-size: 15px'>%s%s</font>",
                        Lang.as("存在草稿或签核状态下的ECN变更单："),
                        dataOut2.records().stream()
                                .map(item -> item.getString("tb_no_"))
                                .collect(Collectors.joining(",")));
            }

            // 显示缓存中的提示消息
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 手机版的布局与PC版明显不同，因此要单独指定列位置
            if (isPhone()) {
                grid.addLine().addItem(fdSelect, itField, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage appendPartInfo() {
        String cusCorpNo = this.getRequest().getParameter("cusCorpNo");
        String cusPart = this.getRequest().getParameter("cusPart");
        String cusCode = this.getRequest().getParameter("cusCode");
        String tbNo_DA = getRequest().getParameter("tbNo_DA");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.getDADetail")) {

            // 从下游商户下载商品
            DataSet partSet = ErpServer.target(ApiPartInfo.class, cusCorpNo).download_PartInfo(this, DataRow.of("Code_", cusPart));
            if (partSet.isFail()) {
                buff.setValue("msg", partSet.message());
                return new RedirectPage(this).setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);
            }
            if (partSet.eof()) {
                buff.setValue("msg", String.format(Lang.as("%s 未找到商品编号为 %s 的商品"), cusCorpNo, cusPart));
                return new RedirectPage(this).setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);
            }

            // 加入商品档案资料
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CusCode_", cusCode).setValue("CusCorpNo_", cusCorpNo);
            dataIn.append().setValue("cusPart", cusPart);
            ServiceSign svr2 = CrmServices.TAppSyncCus.appendFromCusByCode.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this).setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);
            }

            buff.setValue("msg", Lang.as("新增商品成功，并建立对照关系"));
        }
        return new RedirectPage(this).setUrl("TFrmTranOD.getDADetail").put("cusCode", cusCode).put("tbNo_DA", tbNo_DA);
    }

    @Override
    public IPage searchBox() {
        SearchPage page = new SearchPage(this);
        ServiceSign svr = CrmServices.TAppCusInfo.getHistory.callLocal(this);
        DataSet dataSet = svr.dataOut();
        UIUl cusList = new UIUl(page);
        while (dataSet.fetch()) {
            new UISpan(cusList.addItem()).setOnclick(String.format("postForm(`TFrmTranOD`, {CusCode_: `%s`, CusCode__name: `%s`})", dataSet.getString("CusCode_"), dataSet.getString("CusName_")))
                    .setText(dataSet.getString("CusName_"));
        }
        if (dataSet.size() > 0) {
            VuiForm form = new VuiForm(page);
            form.action("TFrmTranOD");
            form.dataRow(DataRow.of("SearchText_", ""));
            SsrFormStyleDefault formStyle = form.defaultStyle();
            form.addBlock(formStyle.getSearchTextButton().submitValue("search_"))
                    .option("_searchTextTitle", "");
        }
        return page;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

}
