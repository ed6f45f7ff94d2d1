package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TRetail", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmTranBE extends CustomForm implements ShoppingForm {

    /**
     * Lists earlier retail sheets so one can be picked as a source of lines for the sheet being
     * edited.
     */
    public IPage selectHistoryBE() {
        UICustomPage jspPage = new UICustomPage(this);
        // 上方菜单栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.setPageTitle(Lang.as("从历史零售单"));

        // 帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可点击搜索框对历史零售单进行查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());

            DataRow dataIn = new DataRow();
            // Defaults: at most 500 rows, dated from the first day of the current month to today.
            dataIn.setValue("MaxRecord_", 500);
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof());
            dataIn.setValue("TBDate_To", new FastDate());

            search.action("TFrmTranBE.selectHistoryBE").buffer(buff).dataRow(dataIn).strict(false);
            //布局
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_selectHistoryBE_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_selectHistoryBE_search_pc");
            }
            //样式
            SsrFormStyleDefault formStyle = search.defaultStyle();
            //搜索按钮
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("出库单号"), "TBNo_").autofocus(true), "MaxRecord_"));
            //日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            //打单人员
            search.addBlock(formStyle.getCodeName(Lang.as("打单人员"), "AppUser_", new String[]{DialogConfig.showUserDialog()})).display(display);
            //客户
            search.addBlock(formStyle.getCodeName(Lang.as("客户名称"), "CusCode_", new String[]{DialogConfig.showCusDialog()})).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The customer order number is taken from the modify page's buffer and sent with the
            // search fields.
            String cusOrdNo = jspPage.getValue(buff, "cusOrdNo");
            DataRow headIn = DataRow.of("CusOrdNo_", cusOrdNo);
            headIn.copyValues(search.dataRow());
            ServiceSign svr = TradeServices.TAppTranBE.Search_CusBE.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称 "), "CusCode_", "CusName_");
            DateField col2 = new DateField(grid, Lang.as("出库日期 "), "TBDate_");
            TBLinkField col3 = new TBLinkField(grid, Lang.as("出库单号 "), "TBNo_");
            col3.setAlign("center");
            UserField col4 = new UserField(grid, Lang.as("业务人员 "), "SalesCode_", "SalesName");
            DoubleField col5 = new DoubleField(grid, Lang.as("原币金额 "), "TOriAmount_");
            DoubleField col6 = new DoubleField(grid, Lang.as("税金 "), "Tax_");
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.createText((ds, html) -> {
                String open = "";
                String detail = String.format("<a href=\"TFrmTranBE.selectBEDetail?tbNo=%s\">%s</a>",
                        escapeHtml(ds.getString("TBNo_")), Lang.as("明细"));

                // The expand link is only built off phones, where the expander rows are shown in
                // place by row number.
                if (!getClient().isPhone()) {
                    open = String.format(" | <a href=\"javascript:displaySwitch('%s')\">%s</a>", ds.dataSet().recNo(),
                            Lang.as("展开"));
                }

                html.print(detail + open);
            });

            StringField col7 = new StringField(grid.getExpender(), Lang.as("客户代码 "), "CusCode_");
            StringField col8 = new StringField(grid.getExpender(), Lang.as("币别 "), "Currency_");
            DoubleField col9 = new DoubleField(grid.getExpender(), Lang.as("汇率 "), "ExRate_");
            StringField col10 = new StringField(grid.getExpender(), Lang.as("更新人员 "), "UpdateUser_");
            col10.createText((ds, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", escapeHtml(ds.getString("UpdateUser_")),
                        escapeHtml(ds.getString("UpdateName")), escapeHtml(ds.getString("UpdateDate_"))));
            });
            StringField col11 = new StringField(grid.getExpender(), Lang.as("建档人员 "), "AppUser_");
            col11.createText((ds, html) -> {
                html.print(String.format("<a href=\"UserInfo?code=%s\">%s</a>，%s", escapeHtml(ds.getString("AppUser_")),
                        escapeHtml(ds.getString("AppName")), escapeHtml(ds.getString("AppDate_"))));
            });
            StringField col12 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_");

            // The grid line layout is only set up for phones; other clients use the grid's default
            // layout.
            if (getClient().isPhone()) {
                ExpendField expend = new ExpendField(grid);

                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, expend);

                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);

                grid.addLine().addItem(col7).setTable(true).setExpender(expend);
                grid.addLine().addItem(col10).setTable(true).setExpender(expend);
                grid.addLine().addItem(col11).setTable(true).setExpender(expend);
                grid.addLine().addItem(col12).setTable(true).setExpender(expend);
            }
        }

        return jspPage;
    }

    /**
     * Shows the lines of one history retail sheet and offers a button to add them to the sheet
     * being edited.
     */
    public IPage selectBEDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        //上方菜单栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("修改零售单"));
        header.addLeftMenu("TFrmTranBE.selectHistoryBE", Lang.as("从历史零售单"));
        header.setPageTitle(Lang.as("零售单明细"));

        // 帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("点击蓝色展开字体可以查看更多商品信息。"));

        // This page reads the sheet number and message from the buffer of the history list page,
        // which links here with tbNo in the query string.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.selectHistoryBE")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = TradeServices.TAppTranBE.Download_BEDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // The trailing numbers on the fields are column widths, and the amounts show two
            // decimals.
            StringField it = new StringField(grid, Lang.as("序"), "It_", 1);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单位 "), "Unit_");
            col2.setAlign("center");
            DoubleField col3 = new DoubleField(grid, Lang.as("数量 "), "Num_", 2);
            DoubleField col4 = new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 3);
            col4.setShortName(Lang.as("赠品数量 "));
            DoubleField col5 = new DoubleField(grid, Lang.as("单价 "), "OriUP_", 2);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额 "), "OriAmount_", 2);
            StringField col7 = new StringField(grid, Lang.as("客户料号 "), "CusPart_", 4);
            col7.setAlign("center");
            StringField col8 = new StringField(grid, Lang.as("商品编号 "), "PartCode_", 4);
            col8.setAlign("center");
            OperaField opera = new OperaField(grid);
            opera.setWidth(2);
            opera.setValue(Lang.as("展开"));
            opera.createText((ds, html) -> {
                html.print(String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">%s</a>", ds.dataSet().recNo(),
                        Lang.as("展开")));
            });
            StringField col9 = new StringField(grid.getExpender(), Lang.as("备注 "), "Remark_");

            UIFooter footer = jspPage.getFooter();
            Map<String, String> params = new HashMap<>();
            params.put("fromTB", TBType.BE.name());
            params.put("toTB", TBType.BE.name());
            params.put("tbNo", tbNo);
            String json = JsonTool.toJson(params);
            // 双引号换成单引号，再放入链接的脚本参数中
            json = json.replace("'", "\\'").replaceAll("\"", "'");

            // The footer button passes the source and target sheet types (both BE) and this sheet
            // number to the page script that adds its lines.
            footer.addButton(Lang.as("计入单据明细"), String.format("javascript:shop_addTBNo(%s)", json));
            if (getClient().isPhone()) {
                BooleanField col10 = new BooleanField(grid, Lang.as("是否赠品 "), "IsFree_");

                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col3, col2).setTable(true);
                grid.addLine().addItem(col10, col4).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }

            // A message left in the buffer is shown once, then cleared so it does not appear again
            // on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Copies the lines of a chosen history retail sheet into the retail sheet being edited, whose
     * number is held in the "TFrmTranBE.modify" buffer, and answers with a JSON object holding
     * "msg" and, on success, "num" and "menu".
     */
    public void BEDetailAppendBody() throws IOException {
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
                Map<String, Object> map = new HashMap<>();
                StringBuilder msg = new StringBuilder();
                String tbNo_CusBE = getRequest().getParameter("tbNo");

                // 打开当前零售单
                DataSet dsBE = obj.open(buff.getString("tbNo"));

                // 取出要复制的历史零售单明细
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                // The history sheet's lines are asked for with the current sheet's customer and
                // warehouse, so the service gets the target sheet's context rather than the
                // history sheet's.
                ServiceSign svr = TradeServices.TAppTranBE.CopyFromCusBE
                        .callLocal(this, DataRow.of("TBNo_", tbNo_CusBE,
                                "CusCode_", dsBE.head().getString("CusCode_"),
                                "CWCode_", dsBE.head().getString("WHCode_")));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dsCusBE = svr.dataOut();
                while (dsCusBE.fetch()) {
                    // A history line whose part code is already in the current sheet is skipped
                    // and reported, so the same part is never added twice; the other lines are
                    // still appended.
                    if (dsBE.locate("PartCode_", dsCusBE.getString("Code_"))) {
                        String descSpec = dsCusBE.getString("Desc_");
                        if (!"".equals(dsCusBE.getString("Spec_"))) {
                            descSpec += ("," + dsCusBE.getString("Spec_"));
                        }
                        msg.append(String.format(Lang.as("品名规格【%s】已经存在，请选择其他商品"), escapeHtml(descSpec)) + "<br/>");
                        continue;
                    }
                    dsBE.append();
                    // copyRecord brings over every field of the history line, so the fields set
                    // below must come after it to replace what came from the old sheet.
                    dsBE.copyRecord(dsCusBE.current());
                    dsBE.setValue("CorpNo_", dsBE.head().getString("CorpNo_"));
                    dsBE.setValue("PartCode_", dsCusBE.getString("Code_"));
                    dsBE.setValue("CusPart_", dsCusBE.getString("Code_"));
                    dsBE.setValue("CostUP_", 0);
                    // The sequence number is the row's position after append, so new lines
                    // continue after the existing ones.
                    dsBE.setValue("It_", dsBE.recNo());
                    dsBE.setValue("TBNo_", buff.getString("tbNo"));
                    // With the per-line warehouse option on, each line keeps the warehouse
                    // returned for the history line; otherwise every line takes the current
                    // sheet's head warehouse.
                    if (cwctrl) {
                        dsBE.setValue("CWCode_", dsCusBE.getString("CWCode_"));
                    } else {
                        dsBE.setValue("CWCode_", dsBE.head().getString("WHCode_"));
                    }
                    dsBE.setValue("Final_", false);
                    dsBE.setValue("IsFree_", false);
                    dsBE.setValue("Status_", 0);
                    // Unit price is the copied record's GoodUP_ times the history line's
                    // Discount_; GoodUP_ 100 with Discount_ 0.9 gives OriUP_ 90.
                    dsBE.setValue("OriUP_", dsBE.getDouble("GoodUP_") * dsCusBE.getDouble("Discount_"));
                    // A line with a nonzero spare quantity is given an amount of 0; otherwise the
                    // amount is price times quantity, e.g. 90 × 3 = 270.
                    if (dsCusBE.getDouble("SpareNum_") == 0) {
                        dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsCusBE.getDouble("Num_"));
                    } else {
                        dsBE.setValue("OriAmount_", 0);
                    }
                }

                // If any duplicate was found, nothing is saved at all, even though the new lines
                // were already appended in memory; the client only gets the duplicate messages.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // Saving happens only after every line is copied; on failure the save message is
                // returned and the cart count is not written.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 记录购物车数量
                Application.getBean(this, ShoppingImpl.class).write(TBType.BE, tbNo_CusBE, dsBE.size());

                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsBE.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));

                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    /**
     * Escapes the five HTML-sensitive characters so database values can be put into markup and
     * attributes; null becomes an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

}
