package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class TFrmTranOD extends CustomForm implements ShoppingForm, SearchBox {

    // 导入进货单
    public IPage selectABToOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.setPageTitle(Lang.as("选择进货单"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("点击内容链接可以修改制程信息及停用制程"));

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectABToOD");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            // 取出主表单号
            String tbNo_OD = jspPage.getValue(buff2, "tbNo");
            // With no order number cached under TFrmTranOD.modify there is no order to import
            // into, so the user goes back to the modify page with a message.
            if ("".equals(tbNo_OD)) {
                buff2.setValue("msg", Lang.as("缓存为空，找不到要修改的销售订单"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
            // The supplier code is read from this page's own buffer. If it is empty, the message
            // is still written to the modify buffer, because that is the page the user is sent
            // back to.
            String supCode = jspPage.getValue(buff1, "supCode");
            if ("".equals(supCode)) {
                buff2.setValue("msg", Lang.as("缓存为空，请重新选择上游供应商"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) is set on the form, and it is given the modify buffer, not the
            // selectABToOD buffer read above.
            search.action("TFrmTranOD.selectABToOD").buffer(buff2).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectABToOD_search");

            // 默认样式
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("单据编号"), "TBNo_").autofocus(true)));
            search.addBlock(formStyle.getCodeName(Lang.as("出货供应商"), "SupCode_", DialogConfig.showSupDialog()));
            search.addBlock(
                    formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
                            .required(true)
            );
            // These defaults give a range from the first day of the current month to today. For
            // example, on the 17th the range covers the 1st through the 17th. They are set before
            // loadConfig and readAll, so request values submitted with "submit" can replace them.
            search.dataRow()
                    .setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 调用服务
            ServiceSign svr = StockServices.TAppTranAB.SearchABToBG.callLocal(this, search.dataRow());
            // When the service fails, the page shows only its message and no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            // An empty short name makes this column show without a short label.
            DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            col1.setShortName("");
            col1.setAlign("center");

            TBLinkField col2 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            col2.setAlign("center");

            StringField col3 = new StringField(grid, Lang.as("制单人员"), "AppName", 3);
            col3.createUrl((record, url) -> {
                url.setSite("UserInfo");
                url.putParam("code", record.getString("AppUser_"));
            });
            StringField col4 = new StringField(grid, Lang.as("制单时间"), "AppDate_", 4);
            col4.setAlign("center");

            StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 3);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("明细"));
            opera.setAlign("center");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranOD.selectABDetail");
                url.putParam("tbNo_AB", record.getString("TBNo_"));
            });

            // The multi-line layout is only built for phones. Other clients get the default row of
            // columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }
            // 接收错误提示讯息
            String msg = jspPage.getValue(buff1, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff1.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 显示某一进货单
    public IPage selectABDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改销售订单"));
        header.addLeftMenu("TFrmTranOD.selectABToOD", Lang.as("选择进货单"));
        header.setPageTitle(Lang.as("进货单明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("点击展开链接可以查看具体的进货信息"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            // The order number is only checked here, not used. Once the check passes, this buffer
            // is closed before the import buffer is opened.
            String tbNo_OD = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo_OD)) {
                buff.setValue("msg", Lang.as("缓存为空，找不到要修改的销售订单"));
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectABToOD")) {
            String supCode = jspPage.getValue(buff, "supCode");
            // Unlike selectABToOD, a missing supplier or purchase number sends the user back to
            // selectABToOD rather than to modify.
            if ("".equals(supCode)) {
                buff.setValue("msg", Lang.as("缓存为空，请重新选择上游供应商"));
                return new RedirectPage(this, "TFrmTranOD.selectABToOD");
            }
            // The purchase number read here must already be in the buffer under tbNo_AB. The grid
            // link only passes it as a URL parameter.
            String tbNo = jspPage.getValue(buff, "tbNo_AB");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("缓存为空，找不到要添加的进货单"));
                return new RedirectPage(this, "TFrmTranOD.selectABToOD");
            }
            {
                UIFooter footer = jspPage.getFooter();
                Map<String, String> params = new HashMap<>();
                // The button adds the whole purchase bill, type AB, to the sales order, type OD,
                // by its number. It does not add single lines.
                params.put("fromTB", TBType.AB.name());
                params.put("toTB", TBType.OD.name());
                params.put("tbNo", tbNo);
                String json = JsonTool.toJson(params);
                // JSON keys and values are double-quoted, so they become single quotes to sit
                // inside the href's javascript: call without closing the attribute early. This
                // assumes none of the values holds a quote character.
                json = json.replaceAll("\"", "'");
                footer.addButton(Lang.as("加入单据明细"),
                        String.format("javascript:shop_addTBNo(%s)", json));
            }
            // 调用服务
            ServiceSign svr = StockServices.TAppTranAB.Search_ABDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            col1.setAlign("center");

            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");

            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            DoubleField col7 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

            OperaField opera = new OperaField(grid);
            opera.setAlign("center");
            opera.setShortName("");
            opera.createText(((record, html) -> {
                // The link toggles the expander row of the current record, whose id is built as
                // "tr" + recNo + "_1". It relies on the grid naming expander rows that way. For
                // example, the third record targets 'tr3_1'.
                String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>", record.dataSet().recNo(), Lang.as("展开"));
                html.print(url);
            }));
            TBLinkField col8 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            // The columns from here to col14 belong to the expander. On phones they only show
            // inside the rows tied to the expand field.
            DoubleField col9 = new DoubleField(grid.getExpender(), Lang.as("单序"), "It_");
            StringField col10 = new StringField(grid.getExpender(), Lang.as("商品编号"), "PartCode_");
            StringField col11 = new StringField(grid.getExpender(), Lang.as("单位"), "Unit_");
            BooleanField col12 = new BooleanField(grid.getExpender(), Lang.as("赠品否"), "IsFree_");
            DoubleField col13 = new DoubleField(grid.getExpender(), Lang.as("赠品数量"), "SpareNum_");
            StringField col14 = new StringField(grid.getExpender(), Lang.as("备注"), "Remark_");

            ReportOptions report = new ReportOptions(this);
            // When the user's price setting is upHide, the standard price, unit price and amount
            // columns always print 0 whatever the data holds. Quantity and discount stay visible.
            if (report.getShowInUP() == UserPriceControlEnum.upHide) {
                col4.createText((dataSet, html) -> {
                    html.println("0");
                });
                col6.createText((dataSet, html) -> {
                    html.println("0");
                });
                col7.createText((dataSet, html) -> {
                    html.println("0");
                });
            }
            if (getClient().isPhone()) {
                ExpendField expend = new ExpendField(grid);
                expend.setShortName("");
                grid.addLine().addItem(it, col2, expend);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);

                grid.addLine().addItem(col8, col9).setTable(true).setExpender(expend);
                grid.addLine().addItem(col10, col11).setTable(true).setExpender(expend);
                grid.addLine().addItem(col12, col13).setTable(true).setExpender(expend);
                grid.addLine().addItem(col14).setTable(true).setExpender(expend);
            }
        }
        return jspPage;
    }
}
