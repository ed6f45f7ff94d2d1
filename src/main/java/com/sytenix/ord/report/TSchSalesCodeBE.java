/*
 * Builds a retail sales report totalled per salesperson, with a drill-down page of document lines
 * for one salesperson and Excel export entry points for both views. execute takes a date range
 * from the search form, calls the local salesBE service with it, and shows the rows as a scrolling
 * chunk on phones or as a grid elsewhere, followed by a totals line and an export link. Both pages
 * open a per-user memory buffer under the same form key, so the date range that execute stores is
 * read back by detail when it queries salesBEDetail. Profit columns and the profit total appear
 * only when the user's AllowViewProfit option is on.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a prototype-scoped Spring bean, so each request gets its own form instance; access
 * is gated by the sell.report.total permission.
 */
@Webform(module = "TRetail", name = "业务零售统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchSalesCodeBE extends CustomForm {

    /**
     * Summary page: reads search input, queries totals per salesperson, renders them for the
     * device type, then adds totals, an export link and any pending message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("业务零售统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("业务零售统计"));
        // The buffer is keyed by user code and the form name "TSchSalesCodeBE", the same key
        // detail opens, and try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSalesCodeBE")) {
            // 搜索栏
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Both ends of the range default to today's date, so a first visit with no input
            // reports a single day.
            dataIn.setValue("DateFrom_", new Datetime().getDate()).setValue("DateTo_", new Datetime().getDate());
            search.action("TSchSalesCodeBE").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 搜索条件
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The date inputs must match the four-digit year, month and day pattern, such as
            // 2000-01-31, before the form accepts them.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDateRange(Lang.as("日期范围"), "DateFrom_", "DateTo_").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")));
            search.loadConfig(this);
            // Request values override the defaults in dataIn, so the row sent to the service below
            // holds the dates the user actually searched.
            search.readAll(getRequest(), "submit");
            // 记忆当前搜索参数
            search.buffer().setValue("DateFrom_", search.dataRow().getString("DateFrom_"));
            search.buffer().setValue("DateTo_", search.dataRow().getString("DateTo_"));

            // On a failed service call the page is returned with only the error message, so no
            // grid, totals or export link is built.
            ServiceSign svr = TradeServices.TAppTranBE.salesBE.callLocal(this, search.dataRow());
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
                // The phone view loads 50 rows per scroll step instead of paging.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                // 数据
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(styleCommon.getUserField(Lang.as("业务人员"), "SalesCode_", "SalesName_").row());
                // The supplier reads SalesCode_ from dataOut when the block is rendered, so a row
                // with code A01 links to TSchSalesCodeBE.detail?salesCode=A01.
                line1.slot2(style.getOpera(() -> String.format("TSchSalesCodeBE.detail?salesCode=%s", dataOut.getString("SalesCode_"))));
                // 行2
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("销售金额"), "ActualAmount_"));
                line2.slot1(style.getRowNumber(Lang.as("优惠金额"), "PreferentialAmount_"));
                // 行3
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("折后金额"), "OriAmount_"));
                line3.slot1(style.getRowNumber(Lang.as("赠品金额"), "SpareAmount_"));
                // 行4
                if (AllowViewProfit.isOn(this)) {
                    VuiBlock2101 line4 = new VuiBlock2101(chunk);
                    line4.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                    // The rate is printed as the raw double plus a percent sign, so 12.5 shows as
                    // 12.5% and 12 shows as 12.0%, with no rounding applied.
                    line4.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_",
                            () -> dataOut.getDouble("ProfitRate_") + "%"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");
                new DoubleField(grid, Lang.as("销售金额"), "ActualAmount_", 4);
                new DoubleField(grid, Lang.as("优惠金额"), "PreferentialAmount_", 4);
                new DoubleField(grid, Lang.as("折后金额"), "OriAmount_", 4);
                new DoubleField(grid, Lang.as("赠品金额"), "SpareAmount_", 4);
                if (AllowViewProfit.isOn(this)) {
                    new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                    // Same formatting as the phone view: the ProfitRate_ double is concatenated
                    // with "%" unchanged.
                    new StringField(grid, Lang.as("毛利率"), "ProfitRate_", 4).createText((record, html) -> {
                        html.print(record.getDouble("ProfitRate_") + "%");
                    });
                }
                // Each grid row links to the detail page, passing that row's SalesCode_ as the
                // salesCode parameter.
                new OperaField(grid).createUrl((record, link) -> {
                    link.setSite("TSchSalesCodeBE.detail");
                    link.putParam("salesCode", record.getString("SalesCode_"));
                });
            }
            // 合计栏
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // Sums the listed columns over every row of dataOut; Profit_ is always summed even
            // when its total is not shown.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("ActualAmount_", "PreferentialAmount_", "OriAmount_", "SpareAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(sum.getDouble("ActualAmount_"));
            new StrongItem(section2).setName(Lang.as("优惠金额")).setValue(sum.getDouble("PreferentialAmount_"));
            new StrongItem(section2).setName(Lang.as("折后金额")).setValue(sum.getDouble("OriAmount_"));
            new StrongItem(section2).setName(Lang.as("赠品金额")).setValue(sum.getDouble("SpareAmount_"));
            // Gross profit is only totalled in the summary when the user holds the profit-view
            // option, as are the grid and phone profit columns above.
            if (AllowViewProfit.isOn(this)) {
                new StrongItem(section2).setName(Lang.as("毛利")).setValue(sum.getDouble("Profit_"));
            }
            // The export link carries this call's service id and export key, tying the download to
            // the result just queried.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("导出文件"));
            url.setSite("TSchSalesCodeBE.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // 提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue, naming this form and its export entry point.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchSalesCodeBE", "TSchSalesCodeBE.export");
    }

    /**
     * Drill-down page: lists document lines for one salesperson within the date range remembered
     * by execute.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchSalesCodeBE", Lang.as("业务零售统计"));
        header.setPageTitle(Lang.as("业务零售统计明细"));
        // 基础栏目
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("业务零售统计明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSalesCodeBE")) {
            // salesCode comes from the detail link, while the dates are read through the same
            // buffer that execute filled, so an empty buffer yields empty dates in the query.
            String salesCode = jspPage.getValue(buff, "salesCode");
            String dateFrom = jspPage.getValue(buff, "DateFrom_");
            String dateTo = jspPage.getValue(buff, "DateTo_");

            // The three values are passed to salesBEDetail as one input row; a failure returns the
            // page with only the message.
            ServiceSign svr = TradeServices.TAppTranBE.salesBEDetail.callLocal(this,
                    DataRow.of("SalesCode_", salesCode, "DateFrom_", dateFrom, "DateTo_", dateTo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The help line repeats the title with the salesperson name taken from the result
            // head, in the form title（name）.
            section1.addLine("%s（%s）", Lang.as("业务零售统计明细"), dataOut.head().getString("SalesName_"));
            // 数据
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                // 行1
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(style.getIt());
                // Shows the part's description and spec for PartCode_ without a caption to keep
                // the phone row compact.
                line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // 行2
                VuiBlock2201 line2 = new VuiBlock2201(chunk);
                line2.slot0(styleCommon.getTBLinkField(Lang.as("单据编号"), "TBNo_"));
                // Only the date part of TBDate_ is shown, dropping any time of day.
                line2.slot1(styleCommon.getCustomString(Lang.as("单据日期"), "TBDate_", () -> dataOut.getDatetime("TBDate_").getDate()));
                // 行3
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowString(Lang.as("单位"), "Unit_"));
                line3.slot1(style.getRowNumber(Lang.as("数量"), "Num_"));
                // 行4
                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("销售金额"), "ActualAmount_"));
                line4.slot1(style.getRowNumber(Lang.as("优惠金额"), "PreferentialAmount_"));
                // 行5
                VuiBlock2101 line5 = new VuiBlock2101(chunk);
                line5.slot0(style.getRowNumber(Lang.as("折后金额"), "OriAmount_"));
                line5.slot1(style.getRowNumber(Lang.as("赠送金额"), "SpareAmount_"));
            } else {
                // The desktop detail view uses a flip-page grid, unlike the summary view, which
                // builds its grid through createGrid.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new StringField(grid, Lang.as("单位"), "Unit_");
                new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("销售金额"), "ActualAmount_", 4);
                new DoubleField(grid, Lang.as("优惠金额"), "PreferentialAmount_", 4);
                new DoubleField(grid, Lang.as("折后金额"), "OriAmount_", 4);
                new DoubleField(grid, Lang.as("赠送金额"), "SpareAmount_", 4);
            }
            // 合计栏
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            SumRecord sum = new SumRecord(dataOut);
            // No profit column is summed here, so the detail totals never include gross profit,
            // whatever the user's options.
            sum.addField("ActualAmount_", "PreferentialAmount_", "OriAmount_", "SpareAmount_").run();
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(sum.getDouble("ActualAmount_"));
            new StrongItem(section2).setName(Lang.as("优惠金额")).setValue(sum.getDouble("PreferentialAmount_"));
            new StrongItem(section2).setName(Lang.as("折后金额")).setValue(sum.getDouble("OriAmount_"));
            new StrongItem(section2).setName(Lang.as("赠品金额")).setValue(sum.getDouble("SpareAmount_"));
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("导出文件"));
            // Detail exports go to a separate entry point from the summary export.
            url.setSite("TSchSalesCodeBE.detailExport");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // 提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage detailExport() throws WorkingException {
        // Queues the detail export; besides the detail form name and this export target, it also
        // passes the summary form name.
        return new ExportExcelQueue(this).export("TSchSalesCodeBE.detail", "TSchSalesCodeBE", "TSchSalesCodeBE.detail");
    }

    /**
     * All function codes go to the base class's default dispatch; this form adds no handling of
     * its own.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
