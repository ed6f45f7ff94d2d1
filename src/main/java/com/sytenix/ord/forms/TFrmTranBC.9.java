package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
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
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    public IPage appendODToBC() throws CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        // Header Part
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
        header.addLeftMenu("TFrmTranOD.modify", Lang.as("查看销售订单"));
        header.setPageTitle(Lang.as("生成销售单"));
        // Footer Part
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        // 帮助说明信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.getLines().add(Lang.as("销售订单生成销售单"));
        // 建立缓存，获取用户录入信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.appendODToBC");//用户ID，唯一码
             TFrmTranODRecord objOD = new TFrmTranODRecord(this)) {
            jspPage.addScriptFile("js/ord/bc/TFrmTranBC_selectODToBC-1.js");
            jspPage.addScriptCode(html -> html.print("page_main();"));

            // 订单号
            String ordNo = jspPage.getValue(buff, "ordNo");
            // The order number is escaped because it is embedded in a javascript: URL inside a
            // quoted argument.
            footer.addButton(Lang.as("生成销售单"), String.format("javascript:addTBNo('%s')", escapeJsString(ordNo)));

            DataSet dsOD = objOD.open(ordNo);
            String cusCode = dsOD.head().getString("CusCode_");
            // The customer code is kept in the user buffer so later requests from this page can
            // reuse it without reopening the order.
            buff.setValue("cusCode", cusCode);

            // 定义搜索表单
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) together with an empty DataRow lets the form accept fields that are
            // not predeclared, such as the read-only display fields added below.
            search.action("TFrmTranBC.appendODToBC").buffer(buff).dataRow(new DataRow()).strict(false).templateId(this.getClass().getSimpleName() + "_" + "appendODToBC_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getString(Lang.as("库存状态"), "StockStatus_").toMap("0", Lang.as("全部显示"))
                    .toMap("1", Lang.as("库存充足"))
                    .toMap("2", Lang.as("库存不足"))));

            // Defaults the stock filter to "show all". A submitted value read later by readAll
            // replaces this default.
            search.dataRow().setValue("StockStatus_", "0");

            String cusName;
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Falls back to the customer code as the display name when no short name is found.
            cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            ReportOptions report = new ReportOptions(this);
            // The customer must exist in the batch cache to obtain its price level. If it is
            // missing, the method throws instead of rendering prices with an unknown visibility
            // rule.
            CusInfoEntity.OutUPLevelEnum outUPLevel = cusList.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
            UserPriceControlEnum upControl = report.getUpControl(outUPLevel);

            search.addBlock(formStyle.getString(Lang.as("出货客户"), "CusName").readonly(true));
            search.dataRow().setValue("CusName", cusName);
            buff.setValue("CusName", cusName);

            search.addBlock(formStyle.getString(Lang.as("单据编号"), "tbNo_OD").readonly(true));
            search.dataRow().setValue("tbNo_OD", ordNo);
            // The order number is written to both the form row and the buffer, so it survives a
            // reload that restores the search from the buffer.
            search.buffer().setValue("tbNo_OD", ordNo);

            // 加载表单配置
            search.loadConfig(this);
            // 读取搜索信息
            search.readAll(this.getRequest(), "submit");

            String tbNo_OD = search.dataRow().getString("tbNo_OD");
            DataRow headIn = new DataRow();
            // Empty values are left out of the request, so the service is not filtered by a blank
            // order number or customer.
            if (!"".equals(tbNo_OD)) {
                headIn.setValue("TBNo_", tbNo_OD);// 订单号
            }
            if (!"".equals(cusCode)) {
                headIn.setValue("CusCode_", cusCode);// 出货客户
            }
            ServiceSign svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
            // A failed search still renders the page with the message. The grid is then built from
            // whatever dataOut holds.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // 判断是否选择了 库存充足 or 库存不足
            int stockStatus = search.dataRow().getInt("StockStatus_");
            // Filters rows in place by comparing the ordered quantity with Stock. Status 1 keeps
            // only rows where OrdNum_ <= Stock, and status 2 keeps only rows where OrdNum_ >
            // Stock. For example, with OrdNum_ 10 and Stock 8, the row is kept only under status
            // 2. Status 0 or an empty result skips the loop entirely.
            if (!dataOut.eof() && stockStatus > 0) {
                // 库存充足 or 库存不足筛选操作
                while (dataOut.fetch()) {
                    if (stockStatus == 1) {
                        if (dataOut.getDouble("OrdNum_") > dataOut.getDouble("Stock")) {
                            dataOut.delete();
                        }
                    } else {
                        if (dataOut.getDouble("OrdNum_") <= dataOut.getDouble("Stock")) {
                            dataOut.delete();
                        }
                    }
                }
            }
            // Grid 设置
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // A large page size keeps all order lines on one page, so the check-all button and the
            // generate button act on every line.
            grid.getPages().setPageSize(1000);

            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The checkbox value packs order number, line number and waiting quantity joined
                // by backticks. The page script that builds the sales document splits on this
                // separator, so the order of the three parts must not change. The footer check-all
                // button targets this checkbox name.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>", escapeHtml(record.getString("TBNo_")),
                        escapeHtml(record.getString("It_")), escapeHtml(record.getString("WaitNum")));
            });
            AbstractField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("计划交期"), "OutDate_");
            TBLinkField col2 = new TBLinkField(grid, Lang.as("订购单号"), "TBNo_");
            StringField col3 = new StringField(grid, Lang.as("单序"), "It_", 3);
            col3.setAlign("center");
            AbstractField col4 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
            new DoubleField(grid, Lang.as("包装量"), "Rate1_", 4);
            new DoubleField(grid, Lang.as("件数"), "Num1_", 2);
            StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            // 库存量 or 可用库存
            AbstractField col6;
            // The column caption depends on the corporate option, but both captions read the same
            // Stock field that the stock filter above compares against.
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            if (avaiStockOption) {
                col6 = new DoubleField(grid, Lang.as("可用库存"), "Stock", 4); // 可用库存量
            } else {
                col6 = new DoubleField(grid, Lang.as("库存量"), "Stock", 4); // 原库存量
            }
            DoubleField col7 = new DoubleField(grid, Lang.as("订单数量"), "OrdNum_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("待出数量"), "WaitNum", 4);
            // Only the waiting quantity is editable. Each change calls the page script so the
            // selection and totals stay consistent with the typed amount.
            col8.setReadonly(false);
            col8.getEditor().setOnUpdate("onGridEdit()");
            AbstractField col16 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);
            AbstractField col9 = new DoubleField(grid, Lang.as("销售价"), "OriUP_", 3);
            AbstractField col10 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);

            // Hiding is done by setting the width to zero rather than omitting the columns, so the
            // columns stay in place for the phone row layout below.
            if (upControl == UserPriceControlEnum.upHide) {
                col9.setWidth(0);
                col10.setWidth(0);
            }

            // -----------------------管理编号字段，可手工录入 start-----------------------//
            new StringField(grid.getLine(1), "", "blank");
            StringField col11 = new StringField(grid.getLine(1), Lang.as("管理编号"), "ManageNo_", 4);
            AbstractField col20 = new StringField(grid.getLine(1), Lang.as("备注"), "BRemark", 10);
            // The spans are set after the three fields are created on line 1, because the cells
            // must already exist.
            grid.getLine(1).getCell(1).setColSpan(3);
            // The second cell spans every master-line column except the first two, so the remark
            // row lines up with the grid width. Adding or removing master-line fields changes this
            // span automatically.
            grid.getLine(1).getCell(2).setColSpan(grid.getMasterLine().getFields().size() - 2);
            // -----------------------管理编号字段，可手工录入 end-----------------------//

            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注"));
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                // The link toggles the hidden remark row for this record. The id is built from the
                // record number, so it must match the row ids the grid renders for line 1.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            AbstractField col12 = new DoubleField(grid.getExpender(), Lang.as("已出货量"), "OutNum_", 4);
            AbstractField col13 = new DoubleField(grid.getExpender(), Lang.as("可出数量"), "Num_", 4);
            AbstractField col14 = new StringField(grid.getExpender(), Lang.as("商品编号"), "PartCode_", 4);
            AbstractField col15 = new DateField(grid.getExpender(), Lang.as("订购日期"), "TBDate_");
            AbstractField col17 = new DoubleField(grid.getExpender(), Lang.as("赠品数量"), "OrdSpareNum_", 4);
            AbstractField col18 = new DoubleField(grid.getExpender(), Lang.as("标准价"), "GoodUP_", 4);
            AbstractField col19 = new DoubleField(grid.getExpender(), Lang.as("折数"), "Discount_", 4);
            if ("214001".equals(this.getCorpNo())) {
                // 提成比例仅对该帐套显示
                new DoubleField(grid.getExpender(), Lang.as("提成比例"), "SalesScale_", 3);
            }
            ExpendField expender2 = new ExpendField(grid, Lang.as("操作"), "expend", 3);
            expender2.setShortName("");
            // Phone layout: the fields are regrouped into stacked lines. Lines that are tied to
            // expender2 stay collapsed until the operation toggle is used.
            if (this.getClient().isPhone()) {
                // 手机端使用
                col8.createText((record, html) -> {
                    String input = "<input type='text' role='WaitNum' value='%s' data-wait_num_='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("TBNo_", record.getString("TBNo_"));
                    map.put("It_", record.getString("It_"));
                    // The TBNo_ and It_ pair is serialized as JSON into a data attribute. This
                    // lets the phone edit handler identify which order line the typed quantity
                    // belongs to. The JSON is HTML-escaped because it contains double quotes
                    // inside a single-quoted attribute.
                    html.println(input, escapeHtml(record.getString(col8.getField())), escapeHtml(JsonTool.toJson(map)));
                });

                // 新增行设定
                grid.addLine().addItem(new AbstractField[]{it, select, col4, expender2});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col1, col6}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col7, col8}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col19, col9}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col10, col5}).setTable(true);

                grid.addLine().addItem(new AbstractField[]{col11}).setTable(true);

                grid.addLine().addItem(new AbstractField[]{col15, col18}).setTable(true).setExpender(expender2);
                grid.addLine().addItem(new AbstractField[]{col12, col13}).setTable(true).setExpender(expender2);
                grid.addLine().addItem(new AbstractField[]{col16, col17}).setTable(true).setExpender(expender2);
                grid.addLine().addItem(new AbstractField[]{col14}).setTable(true).setExpender(expender2);
                grid.addLine().addItem(new AbstractField[]{col20}).setTable(true).setExpender(expender2);
            } else {
                // 备注显示
                grid.setBeforeOutput(line -> {
                    // On desktop, line 1 (management number and remark) is shown only when at
                    // least one of the two fields is non-empty, which avoids a blank row under
                    // every record.
                    line.setVisible(!"".equals(line.dataSet().getString("BRemark")) || !"".equals(line.dataSet().getString("ManageNo_")));
                });
            }
        }

        return jspPage;
    }

    /**
     * Replaces the five HTML-significant characters with entities so record values can be placed
     * in element text and in quoted attribute values. A null value gives an empty string, so a
     * missing field renders as blank rather than "null".
     */
    private static String escapeHtml(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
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

    private static String escapeJsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if ((ch < 128 && Character.isLetterOrDigit(ch)) || ch == '-' || ch == '_' || ch == '.')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

}
