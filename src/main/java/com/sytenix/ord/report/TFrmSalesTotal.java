/*
 * Builds a retail goods sales report and two drill-down pages that list individual order lines.
 * execute reads search criteria through a VuiForm bound to a per-user MemoryBuffer and calls the
 * retail goods total service. It shows one row per part with retail and spare quantities and
 * amounts, plus a column for each salesperson listed in the result head. Quantity cells link to
 * detail and salesperson cells link to salesDetail. Both of those open a MemoryBuffer with the
 * same type, user code and class name as execute, and they stop with an error when no start or end
 * date is found through it. Each action uses a scrolling card layout on phones and a paged grid
 * otherwise, and ends with a totals section in the toolbar.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes the container build a new instance on each lookup, so the fields and page
 * state of one form object are not shared. Access to every action requires the sell.report.total
 * permission.
 */
@Webform(module = "TRetail", name = "零售商品统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TFrmSalesTotal extends CustomForm {

    /**
     * Only salesDetail uses this, to turn the salesperson code from the buffer into the name shown
     * in the help text.
     */
    @Autowired
    private UserList userList;

    /**
     * Main report page: builds the search form, queries the totals service with the criteria, then
     * renders per-part rows and grand totals.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSalesManage", Lang.as("零售业绩管理"));
        header.setPageTitle(Lang.as("零售业绩统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("零售业务统计"));
        // The buffer is keyed by user code and this class's simple name, the same key that detail
        // and salesDetail use. try-with-resources closes it on every return path, including the
        // early return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmSalesTotal.class.getSimpleName())) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            DataRow dataRow = new DataRow();

            VuiForm form = new VuiForm(jspPage.getContent());
            form.buffer(buff);
            form.strict(false);
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Both dates default to today, so an unfiltered query covers a single day; these
            // defaults are set before readAll so values from the request can take their place.
            dataRow.setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());
            form.dataRow(dataRow);

            SsrFormStyleDefault formStyle = form.defaultStyle();
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("查询条件"), "SearchText_").autofocus(true)));
            form.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            form.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_").dialog(DialogConfig.showBrandDialog()));
            // The class field is read-only and filled from the product class dialog; its value is
            // later split on "->" into up to three class levels.
            form.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_").dialog(DialogConfig.showProductClassDialog()).readonly(true));
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // headIn is a separate row, so the class-level fields added below go only to the
            // service request and not back into the form's own data row.
            DataRow headIn = new DataRow();
            headIn.copyValues(form.dataRow());

            // Splits the class path into levels, for example "Food->Snack->Chips" gives
            // Class1_=Food, Class2_=Snack, Class3_=Chips; a fourth level is ignored. An empty
            // string splits into one empty element, so Class1_ is then set to "".
            String[] partClass = form.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // On failure only the service message is shown, and neither the data layout nor the
            // totals section is built.
            ServiceSign svr = TradeServices.TAppRetailGoodsTotal.retailGoodsTotal.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The head carries the salesperson layout: UserCount, and for each index i a display
            // name in UserName{i} and a salesperson code in User{i}. Each data row holds that
            // salesperson's figure in its own User{i} column.
            DataRow head = dataOut.head();

            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Phone view loads 50 cards at a time through a scrolling pager; the desktop grid
                // uses the big page size of FlipMutiPage instead.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                // The link carries only the part code; detail gets the date range through the
                // shared buffer, not from this URL.
                line2.slot0(style.getRowNumber(Lang.as("零售数量"), "Num")
                        .url(() -> String.format("TFrmSalesTotal.detail?partCode=%s", dataOut.getString("PartCode_"))));
                line2.slot1(style.getRowNumber(Lang.as("零售金额"), "OriAmount"));

                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                // The spare quantity becomes a link to detail with onlySpare=1 only when it is
                // above zero; zero or negative values render as an empty string.
                line3.slot0(styleCommon.getCustomRowString(Lang.as("赠品数量"), "SpareNum", () -> {
                    if (dataOut.getDouble("SpareNum") > 0) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmSalesTotal.detail");
                        url.putParam("onlySpare", "1");
                        url.putParam("partCode", dataOut.getString("PartCode_"));
                        return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getDouble("SpareNum"));
                    } else {
                        return "";
                    }
                }));
                line3.slot1(style.getRowNumber(Lang.as("赠品金额"), "SpareAmount"));

                // Adds one card row per salesperson. If UserCount is 0, no salesperson rows are
                // added.
                for (int i = 0; i < head.getInt("UserCount"); i++) {
                    // A per-iteration final copy is needed because the lambda runs later, at
                    // render time, and cannot capture the changing loop variable i.
                    final String userField = "User" + i;
                    // A row shows a link only when that salesperson's figure is positive. The
                    // link's salesCode comes from the head, while the shown number comes from the
                    // current row; e.g. head User0="S01" and row User0=3 render "3" linking to
                    // salesDetail?salesCode=S01&partCode=….
                    new VuiBlock1101(chunk).slot0(styleCommon.getCustomRowString(head.getString("UserName" + i), userField, () -> {
                        if (dataOut.getDouble(userField) > 0) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmSalesTotal.salesDetail");
                            url.putParam("salesCode", head.getString(userField));
                            url.putParam("partCode", dataOut.getString("PartCode_"));
                            return String.format("<a href='%s'>%s</a>", url.getUrl(), dataOut.getDouble(userField));
                        } else {
                            return "";
                        }
                    }));
                }
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                // The desktop grid pages results instead of scrolling; it shows the same columns
                // and links as the phone cards.
                grid.setPage(new FlipMutiPage().setPageSize(FlipMutiPage.FlipSizeEnum.big));

                new ItField(grid);
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DoubleField(grid, Lang.as("零售数量"), "Num", 4).createUrl((record, url) -> {
                    url.setSite("TFrmSalesTotal.detail");
                    url.putParam("partCode", record.getString("PartCode_"));
                });
                new DoubleField(grid, Lang.as("零售金额"), "OriAmount", 4);
                // createText replaces the cell output; when SpareNum is not positive nothing is
                // printed, so the cell stays empty instead of showing 0.
                new DoubleField(grid, Lang.as("赠品数量"), "SpareNum", 4).createText((record, html) -> {
                    if (record.getDouble("SpareNum") > 0) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmSalesTotal.detail");
                        url.putParam("onlySpare", "1");
                        url.putParam("partCode", record.getString("PartCode_"));
                        html.println("<a href='%s'>%s</a>", url.getUrl(), record.getDouble("SpareNum"));
                    }
                });
                new DoubleField(grid, Lang.as("赠品金额"), "SpareAmount", 4);

                // Adds one grid column per salesperson, headed by UserName{i}; the column count
                // therefore changes with each query result.
                for (int i = 0; i < head.getInt("UserCount"); i++) {
                    final String userField = "User" + i;
                    // As in the phone layout, the salesCode parameter comes from head User{i},
                    // while the link text is the row's figure for that salesperson.
                    new DoubleField(grid, head.getString("UserName" + i), userField, 3).createText((record, html) -> {
                        if (record.getDouble(userField) > 0) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmSalesTotal.salesDetail");
                            url.putParam("salesCode", head.getString(userField));
                            url.putParam("partCode", record.getString("PartCode_"));
                            html.println("<a href='%s'>%s</a>", url.getUrl(), record.getDouble(userField));
                        }
                    });
                }
            }

            // Totals the four numeric columns across dataOut. The salesperson columns are not
            // totalled.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num", "OriAmount", "SpareNum", "SpareAmount");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("零售数量")).setValue(sum.getDouble("Num"));
            new StrongItem(section2).setName(Lang.as("零售金额")).setValue(sum.getDouble("OriAmount"));
            new StrongItem(section2).setName(Lang.as("赠品数量")).setValue(sum.getDouble("SpareNum"));
            new StrongItem(section2).setName(Lang.as("赠品金额")).setValue(sum.getDouble("SpareAmount"));
        }
        return jspPage;
    }

    /**
     * Drill-down listing the order lines for one part within the report's date range. The
     * onlySpare request parameter switches the quantity and amount columns and totals to their
     * spare (gift) versions.
     */
    public IPage detail() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSalesTotal", Lang.as("零售业绩管理"));
        header.setPageTitle(Lang.as("零售明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品零售明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmSalesTotal.class.getSimpleName())) {
            // Dates are looked up through the shared buffer rather than taken only from the link,
            // which carries just the part code.
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            // stopRun throws DataValidateException when its condition is true, so an empty start
            // date, end date or part code aborts the page before the service call.
            DataValidateException.stopRun(Lang.as("缓存错误，起始时间不允许为空！"), "".equals(dateFrom));
            DataValidateException.stopRun(Lang.as("缓存错误，截止时间不允许为空！"), "".equals(dateTo));

            String partCode = jspPage.getValue(buff, "partCode");
            DataValidateException.stopRun(Lang.as("商品料号不允许为空！"), "".equals(partCode));

            DataRow headIn = DataRow.of("PartCode_", partCode, "TBDate_From", dateFrom, "TBDate_To", dateTo);
            // Only the presence of the parameter counts, not its value. It is read from the
            // request directly rather than through the buffer, so it applies only to the request
            // that carries it.
            boolean onlySpare = getRequest().getParameter("onlySpare") != null;
            if (onlySpare) {
                headIn.setValue("onlySpare", true);
            }

            // The same service method serves salesDetail, which adds SalesCode_ and passes
            // onlySpare=false.
            ServiceSign svr = TradeServices.TAppRetailGoodsTotal.getSalesDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(styleCommon.getTBLinkField(Lang.as("单号"), "TBNo_").hideTitle());
                new VuiBlock1101(chunk).slot0(styleCommon.getDescSpecField(dataOut, "PartCode_").row());

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                // Shows only the date part of TBDate_ and drops the time.
                line2.slot0(styleCommon.getCustomRowString(Lang.as("日期"), "TBDate_", () -> dataOut.getDatetime("TBDate_").getDate()));
                line2.slot1(styleCommon.getRowCusField(Lang.as("客户简称"), "CusCode_", "CusName_"));

                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowString(Lang.as("单位"), "Unit_"));
                line3.slot1(style.getRowNumber(Lang.as("单价"), "OriUP_"));

                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                // Exactly one quantity/amount pair is shown, matching the totals chosen below for
                // the same flag.
                if (onlySpare) {
                    line4.slot0(style.getRowString(Lang.as("赠品数量"), "SpareNum_"));
                    line4.slot1(style.getRowNumber(Lang.as("赠品金额"), "SpareAmount_"));
                } else {
                    line4.slot0(style.getRowString(Lang.as("零售数量"), "Num_"));
                    line4.slot1(style.getRowNumber(Lang.as("零售金额"), "OriAmount_"));
                }
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage().setPageSize(FlipMutiPage.FlipSizeEnum.big));

                new ItField(grid);
                new TBLinkField(grid, Lang.as("单号"), "TBNo_");
                new DateField(grid, Lang.as("日期"), "TBDate_");
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                if (onlySpare) {
                    new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_", 4);
                    new DoubleField(grid, Lang.as("赠品金额"), "SpareAmount_", 4);
                } else {
                    new DoubleField(grid, Lang.as("零售数量"), "Num_", 4);
                    new DoubleField(grid, Lang.as("零售金额"), "OriAmount_", 4);
                }
                // The grid's second line is an auxiliary row for the remark. Its first cell is an
                // empty placeholder that prints nothing, and the remark goes in the next cell.
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "").createText((record, html) -> {
                });
                StringField col9 = new StringField(line, Lang.as("备注"), "Remark_", 2);
                col9.setReadonly(true);

                // Makes the remark cell span as many cells as the master line has fields, so the
                // remark stretches across the full row width.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // Runs before output and sets visibility from the current record's Remark_, so the
                // remark line appears only for records with a non-empty remark.
                grid.setBeforeOutput(dbGrid -> {
                    // 是否显示辅助行
                    String remark = dbGrid.dataSet().getString("Remark_");
                    dbGrid.setVisible(!"".equals(remark));
                });
            }

            // All four columns are summed, but only the pair chosen by onlySpare is displayed.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_", "SpareNum_", "SpareAmount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            if (onlySpare) {
                new StrongItem(section2).setName(Lang.as("赠品数量")).setValue(sum.getDouble("SpareNum_"));
                new StrongItem(section2).setName(Lang.as("赠品金额")).setValue(sum.getDouble("SpareAmount_"));
            } else {
                new StrongItem(section2).setName(Lang.as("零售数量")).setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName(Lang.as("零售金额")).setValue(sum.getDouble("OriAmount_"));
            }
        }
        return jspPage;
    }

    /**
     * Drill-down for one salesperson and part over the buffered date range. It requires dates,
     * part code and salesperson code, and it always shows retail figures rather than spare
     * figures.
     */
    public IPage salesDetail() throws DataValidateException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSalesTotal", Lang.as("零售业绩管理"));
        header.setPageTitle(Lang.as("业务人员零售明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("业务人员零售明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmSalesTotal.class.getSimpleName())) {
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            DataValidateException.stopRun(Lang.as("缓存错误，起始时间不允许为空！"), "".equals(dateFrom));
            DataValidateException.stopRun(Lang.as("缓存错误，截止时间不允许为空！"), "".equals(dateTo));

            String partCode = jspPage.getValue(buff, "partCode");
            DataValidateException.stopRun(Lang.as("商品料号不允许为空！"), "".equals(partCode));

            // salesCode comes from the head User{i} value that execute put in the link, so it is a
            // salesperson code and not a display name.
            String salesCode = jspPage.getValue(buff, "salesCode");
            DataValidateException.stopRun(Lang.as("业务人员代码不允许为空！"), "".equals(salesCode));

            // The looked-up name is added as a second help line, filled into the translated format
            // string.
            String salesName = userList.getName(salesCode);
            section1.addLine(Lang.as("业务人员：%s"), salesName);

            DataRow headIn = new DataRow();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("TBDate_From", dateFrom);
            headIn.setValue("TBDate_To", dateTo);
            headIn.setValue("SalesCode_", salesCode);
            // Set explicitly to false so the shared getSalesDetail service returns retail figures
            // for this salesperson.
            headIn.setValue("onlySpare", false);

            ServiceSign svr = TradeServices.TAppRetailGoodsTotal.getSalesDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(styleCommon.getTBLinkField(Lang.as("单号"), "TBNo_").hideTitle());
                new VuiBlock1101(chunk).slot0(styleCommon.getDescSpecField(dataOut, "PartCode_").row());

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(styleCommon.getCustomRowString(Lang.as("日期"), "TBDate_", () -> dataOut.getDatetime("TBDate_").getDate()));
                line2.slot1(styleCommon.getRowCusField(Lang.as("客户简称"), "CusCode_", "CusName_"));

                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowString(Lang.as("单位"), "Unit_"));
                line3.slot1(style.getRowNumber(Lang.as("单价"), "OriUP_"));

                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("零售数量"), "Num_"));
                line4.slot1(style.getRowNumber(Lang.as("零售金额"), "OriAmount_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage().setPageSize(FlipMutiPage.FlipSizeEnum.big));

                new ItField(grid);
                new TBLinkField(grid, Lang.as("单号"), "TBNo_");
                new DateField(grid, Lang.as("日期"), "TBDate_");
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                new DoubleField(grid, Lang.as("零售数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("零售金额"), "OriAmount_", 4);

                // Same remark auxiliary line as in detail: an empty placeholder cell, then a
                // read-only remark spanning the master line's width, shown only when Remark_ is
                // non-empty.
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "").createText((record, html) -> {
                });
                StringField col9 = new StringField(line, Lang.as("备注"), "Remark_", 2);
                col9.setReadonly(true);

                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                grid.setBeforeOutput(dbGrid -> {
                    // 是否显示辅助行
                    String remark = dbGrid.dataSet().getString("Remark_");
                    dbGrid.setVisible(!"".equals(remark));
                });
            }

            // Sums the spare columns too, but the section below displays only retail quantity and
            // amount.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_", "SpareNum_", "SpareAmount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("零售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("零售金额")).setValue(sum.getDouble("OriAmount_"));
        }
        return jspPage;
    }

    /**
     * Passes funcId unchanged to the base class's callDefault and returns its result.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
