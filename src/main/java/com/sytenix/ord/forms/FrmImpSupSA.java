/*
 * Lets the user pick line items from a supplier's sales documents and copy them into the
 * purchase-receipt document being edited. execute only redirects. impSupSA reads the supplier code
 * from the user's "TFrmTranAB.modify" memory buffer, runs the searchSAToAB service with the search
 * filters and shows the results as a grid of checkboxes. Each checkbox value packs
 * "TBNo`It`PartCode". copySAToAB receives those strings in the "products" parameter, fetches each
 * item again through the same service, merges it into the document whose number is in the same
 * buffer, saves it and answers with JSON.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TPur", name = "导入协力商出货申请", group = MenuGroupEnum.选购菜单)
@Permission("users")
@Description("(该功能暂对部分客户开放)")
@Component
@Scope("prototype")
public class FrmImpSupSA extends CustomForm {

    /**
     * The form has no page of its own; opening it sends the user to the first step of adding a
     * receipt.
     */
    @Override
    public IPage execute() throws Exception {
        return new RedirectPage(this, "TFrmTranAB.appendStep1");
    }

    /**
     * Builds the search-and-select page. It depends on the supplier code that the receipt-edit
     * form left in its buffer. If the service call fails, the page is returned with only the
     * message and no grid.
     */
    public IPage impSupSA() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.modify", Lang.as("修改进货单"));
        header.setPageTitle(Lang.as("从出货申请导入"));

        UIFooter footer = jspPage.getFooter();
        // Binds the footer's check-all box to the row checkboxes, which share the name
        // "chkPartCode".
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入单据明细"),
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))",
                        TBType.SA.name(), TBType.AB.name()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从协力商销售单导入"));

        // Both buffers are opened with try-with-resources so they are closed when the page is
        // returned. buffModify is only read here. buff holds the search values that the search
        // form saves.
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.searchSupSA")) {
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                    html.println("trPosition();");
                });
                String supCode = jspPage.getValue(buffModify, "supCode");
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                // Looks up the supplier's short name in the batch cache, keyed by the supplier
                // code taken from the edit buffer, so the read-only field can show it.
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

                VuiForm search = new VuiForm(jspPage.getContent());
                // strict(false) together with an empty DataRow lets the form accept fields that
                // are set below without a schema.
                search.buffer(buff).action("FrmImpSupSA.impSupSA").dataRow(new DataRow()).strict(false);
                SsrFormStyleDefault style = search.defaultStyle();

                search.templateId(this.getClass().getSimpleName() + "_execute_search");

                // 商品搜索
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));
                // Caps the service result at 500 rows unless the request or saved config gives
                // another value.
                search.dataRow().setValue("MaxRecord_", 500);

                // 供应商简称
                search.addBlock(style.getString(Lang.as("供应商简称"), "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                // Also written into the search buffer so the name is kept with the other saved
                // search values.
                buff.setValue("SupName", supName);

                // 单据日期
                search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                // The date range defaults to the first through last day of the current month.
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

                // 单据单号
                search.addBlock(style.getString(Lang.as("单据单号"), "TBNo_"));
                // Defaults the document-number filter to a "SA" prefix pattern.
                search.dataRow().setValue("TBNo_", "SA*");

                search.loadConfig(this);
                // loadConfig and readAll run after the defaults, so saved config and submitted
                // values replace them.
                search.readAll(getRequest(), "submit");

                DataRow head = new DataRow();
                head.copyValues(search.dataRow());
                // The service searches by the supplier's corp number rather than the local
                // supplier code. That number is resolved from this corp and the supplier code.
                head.setValue("SupCorpNo_", MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode));
                ServiceSign svr = TradeServices.TAppTranDA.searchSAToAB.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                select.setField("selectField");
                // The value format (document no, line no, part code, separated by backticks) is
                // the contract copySAToAB depends on when it splits each "products" entry.
                select.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>", record.getString("TBNo_"), record.getInt("It_"), record.getString("PartCode_")));

                StringField col1 = new StringField(grid, Lang.as("单据单号"), "TBNo_", 6);
                AbstractField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
                col2.setAlign("center");
                AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                AbstractField col6 = new DoubleField(grid, Lang.as("数量"), "Num_");
                AbstractField col7 = new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_");
                AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                AbstractField col8 = new StringField(grid, Lang.as("采购单号"), "PurNo_", 6);
                AbstractField col9 = new StringField(grid, Lang.as("单序"), "PurIt_", 3);

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                AbstractField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 12);
                col12.setReadonly(true);
                // Makes the remark cell, the one after the blank cell, span as many columns as the
                // master line has fields, so the remark sits as a full-width second row.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // Phones get a stacked layout of small tables. Desktop instead hides the remark
                // line for rows whose Remark_ is empty.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10, col11).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }
            }
            return jspPage;
        }
    }

    /**
     * Appends or updates receipt lines from the selected items and writes a JSON reply: "msg"
     * always, plus "num" and "menu" on success. Each error path returns right after printing its
     * message. obj.modify() is then never reached, so rows already changed in dsAB during the loop
     * are not saved.
     */
    public void copySAToAB() throws IOException, SupNotFindException {
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            try (TranABRecord obj = new TranABRecord(this)) {
                // The target receipt number comes from the edit form's buffer, not from the
                // request.
                String tbNo = buff.getString("tbNo");
                DataSet dsAB = obj.open(tbNo);
                DataRow headAB = dsAB.head();
                String supCode = headAB.getString("SupCode_");
                String[] products = getRequest().getParameterValues("products");
                // getParameterValues gives null when nothing was selected, so this is the
                // empty-input case.
                if (products == null) {
                    map.put("msg", Lang.as("提交的数据为空！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // Read once before the loop. It decides where each line's warehouse code comes
                // from.
                boolean detailCW = EnableTranDetailCW.isOn(this);

                for (String item : products) {
                    // Each item must have at least three backtick-separated parts, in the order
                    // written by the checkbox in impSupSA.
                    String tbNoSA = item.split("`")[0];
                    String tbNoSA_it = item.split("`")[1];
                    String partCode = item.split("`")[2];

                    // Re-queries the single source line by document, line number and part code, so
                    // the copied values come from the service and not from the client.
                    ServiceSign svr = TradeServices.TAppTranDA.searchSAToAB.callLocal(this,
                            DataRow.of("SupCorpNo_", MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode),
                                    "TBNo_", tbNoSA,
                                    "It_", tbNoSA_it,
                                    "PartCode_", partCode));
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    DataSet dataSource = svr.dataOut();
                    if (dataSource.eof()) {
                        map.put("msg", Lang.as("找不到对应的出货申请明细：") + tbNoSA + "-" + tbNoSA_it);
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }
                    String[] sourceFields = new String[]{
                            "PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_",
                            "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_",
                            "Num_", "Remark_", "BoxOriUP_"};
                    String[] targetFields = sourceFields;
                    // A line with the same part code and purchase order/line is overwritten in
                    // place, so re-importing the same item does not add a duplicate. Otherwise a
                    // new row is appended.
                    if (!dsAB.locate("PartCode_;PurNo_;PurIt_",
                            partCode, dataSource.getString("PurNo_"), dataSource.getString("PurIt_"))) {
                        dsAB.append();
                    }
                    // Source and target field names are identical, so both arrays are the same.
                    dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                    // It_ is set to the row's current position. An updated row keeps its position,
                    // and an appended row gets the next one.
                    dsAB.setValue("It_", dsAB.recNo());
                    dsAB.setValue("TBNo_", tbNo);
                    // A row counts as free when its spare quantity is positive. For example,
                    // SpareNum_ 2 gives IsFree_ true and OriAmount_ 0. SpareNum_ 0, Num_ 10 and
                    // OriUP_ 2.5 give 25.
                    dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                    dsAB.setValue("OriAmount_",
                            dsAB.getBoolean("IsFree_") ? 0 : dsAB.getDouble("Num_") * dsAB.getDouble("OriUP_"));
                    // Num1_ is the quantity in the secondary unit, for example Num_ 12 with Rate1_
                    // 6 gives 2. A zero rate yields 0 instead of dividing by zero.
                    if (dsAB.getDouble("Rate1_") != 0) {
                        dsAB.setValue("Num1_", dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_"));
                    } else {
                        dsAB.setValue("Num1_", 0);
                    }
                    // With per-line warehouses enabled, the source line's CWCode_ is copied.
                    // Otherwise every line takes the head's WHCode_.
                    if (detailCW) {
                        dsAB.setValue("CWCode_", dataSource.getString("CWCode_"));
                    } else {
                        dsAB.setValue("CWCode_", dsAB.head().getString("WHCode_"));
                    }
                    dsAB.setValue("Final_", false);
                }

                // All rows are saved in one call after the loop. On failure the record's own
                // message is returned.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                // Records the receipt's new line count under the AB type. The reply's "menu" is
                // rebuilt so the client can refresh its menu bar.
                Application.getBean(this, ShoppingImpl.class).write(TBType.AB, tbNo, dsAB.size());
                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsAB.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }

    /**
     * Dispatches function ids through the default handling of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
