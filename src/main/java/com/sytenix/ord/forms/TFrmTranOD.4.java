package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.crm.entity.CustomerComplaintHEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIVersionReact;
import site.diteng.common.my.forms.ui.config.AuiConfig;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {
    @Autowired
    private AuiConfig auiConfig;

    public IPage changePart() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/ord/od/TFrmTranOD_modify-3.js");

        // 头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("查看销售订单"));
        header.setPageTitle(Lang.as("选择变更商品"));

        // 客户端帮助文档
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择需要变更的商品，生成销售订单变更单"));

        // 驱动 UIGrid 中 tr 行事件处理
        jspPage.addScriptCode(html -> {
            html.println("trCheck();");
        });

        // The buffer key "TFrmTranOD.changePart" is shared with appendChangePart, which reads tbNo
        // and it back from it. Both methods must keep using the same key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranOD.changePart")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");

            // 读取订单明细
            DataSet dataOut2 = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", tbNo))
                    .dataOut();

            // 搜索框
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            // When the order line is not found, num stays unset and the read-only field shows
            // nothing, but tbNo and it are still carried into the form.
            if (dataOut2.locate("It_", it)) {
                // The changeable quantity is the ordered quantity less what has already been
                // shipped, e.g. Num_ 10 and OutNum_ 4 give 6. It is also stored in the buffer so
                // later requests in this session can read it.
                row.setValue("num", dataOut2.getDouble("Num_") - dataOut2.getDouble("OutNum_"));
                buff.setValue("num", row.getDouble("num"));
                section.addLine(Lang.as("品名规格：%s"), dataOut2.getString("Desc_") + " " + dataOut2.getString("Spec_"));
            }
            row.setValue("tbNo", tbNo);
            row.setValue("it", it);
            search.action("TFrmTranOD.changePart").buffer(buff).dataRow(row).strict(false);

            // On phones brand and stock filters start hidden. On other clients they can be
            // toggled, and a PC-specific template is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(formStyle.getString(Lang.as("订单单号"), "tbNo").readonly(true));
            search.addBlock(formStyle.getString(Lang.as("订序"), "it").readonly(true));
            search.addBlock(formStyle.getNumber(Lang.as("可变数量"), "num").readonly(true));

            // This sets the default page size before loadConfig and readAll, so a submitted value
            // replaces it.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品查询"), "SearchText_").autofocus(!isPhone()), "MaxRecord_"));
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击选择商品品牌")))
                    .display(display);
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类"))
                    .readonly(true));
            search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
            search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
            search.addBlock(formStyle.getBoolean(Lang.as("库存不等于零"), "Stock_"))
                    .display(display);
            search.loadConfig(this);

            DataSet dataOut = new DataSet();
            boolean button = search.readAll(getRequest(), "submit");
            // The search runs only when the form was submitted or a grid page number is present;
            // on the first load dataOut stays empty, so the grid renders with no rows.
            if (button || getRequest().getParameter("pageno") != null) {
                // 将检索表单中的参数写入要发送的参数中
                var headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // 客方代码
                headIn.setValue("CusCode_", dataOut2.head().getString("CusCode_"));
                // Classify_ is always sent as -1 here, whatever the search form holds.
                headIn.setValue("Classify_", -1);
                // 类别解析
                String[] partClass = search.dataRow().getString("PartClass_").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }
                // MaxRecord_ defaults to 500 above. A user-entered value must be numeric and no
                // more than 50000, otherwise the page returns with a message before calling the
                // service.
                if (headIn.hasValue("MaxRecord_")) {
                    String maxRecord = headIn.getString("MaxRecord_");
                    if (!Utils.isNumeric(maxRecord)) {
                        return jspPage.setMessage(Lang.as("载入笔数，请输入数字"));
                    }
                    if (headIn.getInt("MaxRecord_") > 50000) {
                        return jspPage.setMessage(String.format(Lang.as("本次请求的记录数超出了系统最大笔数为 %d 的限制！"), 50000));
                    }
                }
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("gridForm");
            form2.setAction("TFrmTranOD.changePart");
            form2.addHidden("tbNo", tbNo);
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // 选择
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            // The checkbox value is the product code. The footer's check-all button targets these
            // inputs by the name chkPartCode.
            select.setField("select").createText((ds, html) ->
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>",
                        ds.getString("Code_")));
            ItField itField = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 6);
            // 图片
            if (CorpConfig.showPartImage(this)) {
                AliyunOssProcess process = new AliyunOssProcess().setWidth(200).setQuality(80);
                StringField col17 = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5);
                col17.createText((ds, html) -> {
                    String url = ds.getString("ImgUrl_");
                    // An empty image URL renders an empty cell instead of an image tag.
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setProcess(process);
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }
            // 料号
            StringField col10 = new StringField(grid, Lang.as("商品编号"), "Code_", 5);
            // 品名规格
            StringField col2 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col2.setShortName("");
            col2.createText((ds, html) -> {
                var url = new UrlRecord();
                url.setSite("PartInfo");
                url.putParam("code", ds.getString("Code_"));
                url.setTarget("_blank");
                String desc = ds.getString("Desc_");
                String spec = ds.getString("Spec_");
                // The spec is wrapped in grey markup only when non-empty, so an empty spec prints
                // nothing after the link.
                if (!"".equals(spec)) {
                    spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                }
                boolean lowerShelf = ds.getBoolean("LowerShelf_");
                if (lowerShelf) {
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s",
                            Lang.as("下架"), desc);
                }
                // SalesStatus_ values 1 to 4 map to new, hot, special and classic tags. Any other
                // positive value still emits an empty red tag.
                if (ds.getInt("SalesStatus_") > 0) {
                    StringBuilder salesStatus = new StringBuilder();
                    salesStatus.append("<span style='border: 1px solid red; color: red; ");
                    salesStatus.append("padding: 0px 0.125em; margin-right: 0.25em;'>");
                    if (ds.getInt("SalesStatus_") == 1) {
                        salesStatus.append(Lang.as("新品"));
                    } else if (ds.getInt("SalesStatus_") == 2) {
                        salesStatus.append(Lang.as("热销"));
                    } else if (ds.getInt("SalesStatus_") == 3) {
                        salesStatus.append(Lang.as("特价"));
                    } else if (ds.getInt("SalesStatus_") == 4) {
                        salesStatus.append(Lang.as("经典"));
                    }
                    salesStatus.append("</span>");
                    // Each tag is prepended in turn, so the final order reads manufactured, sales
                    // status, delisted, then the name.
                    desc = salesStatus.toString() + desc;
                }
                if (ds.getInt("BomLevel_") > 0) {
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s",
                            Lang.as("制"), desc);
                }

                url.setName(desc);
                html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), url.getName(), spec);
            });

            StringField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col3 = new DoubleField(grid, Lang.as("库存量"), "Stock_", 3);
            StringField col4 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
            StringField col8 = null;
            if (CorpConfig.showPartDefaultCW(this)) {
                col8 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 3);
            }
            // The change quantity always renders as 0 and is editable. Its real value is read by
            // the page script when the change is submitted.
            new DoubleField(grid, Lang.as("变更数量"), "UpdateNum_").createText((ds, html) -> {
                html.print("0");
            }).setReadonly(false);
            new DoubleField(grid, Lang.as("变更单价"), "OriUP_").setReadonly(false);

            // 针对移动版进行处理
            if (getClient().isPhone()) {
                var items = grid.addLine();
                items.addItem(select, itField, col2);
                items = grid.addLine();
                items.addItem(col1, col8).setTable(true);
                items = grid.addLine();
                items.addItem(col3, col7).setTable(true);
                items = grid.addLine();
                items.addItem(col4, col5).setTable(true);
                items = grid.addLine();
                items.addItem(col10).setTable(true);
            }
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("chkPartCode");
            footer.addButton(Lang.as("变更"), "javascript:verifyChangePartForm('TFrmTranOD.appendChangePart')");
            // A one-shot message left in the buffer is shown once and then cleared, so it does not
            // reappear on refresh.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Returns JSON for the page script. The order number and line come from the shared buffer, not
     * from the request, so changePart must have run first in the same session.
     */
    public IPage appendChangePart() {
        var page = new JsonPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranOD.changePart")) {
            String tbNo = buff.getString("tbNo");
            String it = buff.getString("it");
            ResultMessage rm = new ResultMessage();
            String data = getRequest().getParameter("data");
            DataSet dataIn = new DataSet();
            // The request parameter "data" holds the selected rows as DataSet JSON. No rows means
            // nothing was checked, and the service is not called.
            dataIn.setJson(data);
            // 校验
            if (dataIn.eof()) {
                rm.setMessage(Lang.as("请勾选变更明细"));
                page.setData(rm);
                return page;
            }
            // The source order and line are put into the head so the service can link the new
            // change document to them.
            dataIn.head().setValue("OrdNo_", tbNo);
            dataIn.head().setValue("OrdIt_", it);
            var svr = TradeServices.SvrTranUO.createUO_changePart.callLocal(this, dataIn);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                page.setData(rm);
                return page;
            }

            String uoNo = svr.dataOut().head().getString("TBNo_");
            rm.setResult(true);
            // On success the client is sent to edit the newly created change document.
            rm.setUrl("FrmTranUO.modify?tbNo=" + uoNo);
            page.setData(rm);
        }

        return page;
    }

    /**
     * Parameters for the complaint-selection page are passed through the user buffer keyed
     * "SelectTranKS". Only replenishment-plan complaints for the OD document type are offered.
     */
    public IPage importKS() {
        String cusCode = getRequest().getParameter("cusCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                String.format("SelectTranKS"))) {
            // 选择客诉单页面参数
            buff.setValue("cusCode", cusCode);
            buff.setValue("plan_", CustomerComplaintHEntity.CustomerComplaintPlanEnum.补货);
            buff.setValue("tb", TBType.OD.name());
            buff.setValue("selectTitle", Lang.as("导入客诉单"));

            // 选择完后返回页面地址
            buff.setValue("proirPage", "TFrmTranOD.modify");
        }
        return new RedirectPage(this, "SelectTranKS");
    }

    public IPage appendByAui() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("选择商品"));

        UIGroupBox page = new UIGroupBox(jspPage.getContent());
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 客户端帮助文档
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增：将选择的规格自动生成商品，并且添加到订单"));
        section.addLine(Lang.as("选择：根据所选的品名规格已存在商品资料，直接选择该商品"));
        section.addLine(String.format(Lang.as("生成配置时：带有%s*%s的配置必须有一个不为空"), "<span style='color: red;'>", "</span>"));

        page.setId("OEMAppendPage");
        UIVersionReact react = new UIVersionReact(page, "OEMAppendPage");
        String tbNo = getRequest().getParameter("tbNo");

        // 是否显示商品图片
        boolean showPartImage = CorpConfig.showPartImage(this);
        // 是否开启可用库存选项
        boolean avaiStockOption = AvailableStockOption.isOn(this);
        // 是否显示商品默认储位
        boolean showPartDefaultCW = CorpConfig.showPartDefaultCW(this);
        // The feature switches are evaluated on the server and handed to the React component as
        // props.
        react.addReact(auiConfig.FrmOEMAppend, DataRow.of("showPartImage", showPartImage,
                "avaiStockOption", avaiStockOption,
                "showPartDefaultCW", showPartDefaultCW,
                "tbNo", tbNo
        ));
        return jspPage;
    }

    public IPage changeByAui() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("修改"));

        UIGroupBox page = new UIGroupBox(jspPage.getContent());
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 客户端帮助文档
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("如果当前配置不属于该订单，不允许修改。"));
        section.addLine(String.format(Lang.as("修改配置时：带有%s*%s的配置必须有一个不为空"), "<span style='color: red;'>", "</span>"));

        page.setId("OEMChangePage");
        UIVersionReact react = new UIVersionReact(page, "OEMChangePage");
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        String code = getRequest().getParameter("code");
        String oldNo = getRequest().getParameter("oldNo");
        react.addReact(auiConfig.FrmOEMChange, DataRow.of(
                "tbNo", tbNo,
                "it", it,
                "code", code,
                // 判断订单是否一致
                "readonly", !tbNo.equals(oldNo)
        ));
        return jspPage;
    }

}
