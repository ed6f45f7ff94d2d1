/*
 * Shows sales totals by customer type for a year-month range and lets the user drill down to
 * monthly and daily figures. execute reads the search form, stores BeginYM_ and EndYM_ in a
 * per-user buffer named after the form, calls the customer-level download service, and renders
 * either a scrolling phone list or a paged grid, plus a totals bar and an Excel export link.
 * saleYM and saleDay read that same buffer for the range and currency, so they expect execute to
 * have run first; saleYM falls back to the current month when it has not. Links carry cusLevel and
 * tbDate into the drill-down pages, and saleDay reads cusLevel through the buffer keyed for
 * saleYM. Every page computes its totals the same way, from sums of the returned rows.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;
import java.util.LinkedHashMap;

import org.elasticsearch.common.collect.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

/**
 * Spring prototype scope gives each lookup a fresh instance, so the per-request state built in the
 * page methods is not shared between users.
 */
@Webform(module = "TOrd", name = "客户类型统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchCurrentSale07 extends CustomForm {

    /**
     * Injected rate helper, used only by execute to fill the currency choices and their default
     * value.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the search form, asks the service for per-type totals, and renders rows, totals and
     * an export link; a failed service call returns the page with only its message.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("客户类型统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("客户类型统计"));

        // Buffer keyed by user code and the form name; saleYM and saleDay open a buffer with the
        // same key to read BeginYM_, EndYM_ and Currency_, so the key strings must stay in step.
        // The try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchCurrentSale07")) {

            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale07").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            var formStyle = search.defaultStyle();
            // 客户类型: OutUPLevel_
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getString(Lang.as("客户类型"), "OutUPLevel_").toMap("", Lang.as("全部类型"))
                    .toMap("0", Lang.as("代理店")).toMap("1", Lang.as("专卖店"))
                    .toMap("2", Lang.as("零售企业客户"))));
            // The pattern accepts six digits in yyyyMM form, and required(true) makes both ends of
            // the range mandatory.
            search.addBlock(formStyle.getDatetime(Lang.as("起始年月"), "BeginYM_").setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM").pattern("\\d{4}\\d{2}").required(true));
            // 截止年月: EndYM_
            search.addBlock(formStyle.getDatetime(Lang.as("截止年月"), "EndYM_").setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM").pattern("\\d{4}\\d{2}").required(true));
            // 初始化
            search.dataRow().setValue("BeginYM_", new Datetime().getYearMonth());
            // Both ends default to the current year-month and are set before readAll parses the
            // request, so a submitted value can replace the default.
            search.dataRow().setValue("EndYM_", new Datetime().getYearMonth());
            // 检查是否有币别权限
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // A LinkedHashMap keeps the currencies in the order loadToMap adds them, so the
                // choice list shows in that order; loadToMap returns the value used as the default
                // Currency_.
                LinkedHashMap<String, String> currencyMap = new LinkedHashMap<>();
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString(Lang.as("币别"), "Currency_").toMap(currencyMap));
            }
            // Loads saved form settings before the request is parsed by readAll.
            search.loadConfig(this);
            // 解析数据
            search.readAll(getRequest(), "submit");
            // 保存设置
            search.buffer().setValue("BeginYM_", search.dataRow().getString("BeginYM_"));
            // Saving the parsed range into the shared buffer is what lets saleYM and saleDay know
            // the range the user picked here.
            search.buffer().setValue("EndYM_", search.dataRow().getString("EndYM_"));
            // 按客户等级数据下载服务
            ServiceSign svr =
                    TradeServices.TAppCurrentSaleAnalyse.download_ByCusLevel.callLocal(this, search.dataRow());
            // On failure the service message is shown and the method returns early, so no rows,
            // totals or export link appear.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // Each returned row carries OutUPLevel_ and the numeric fields Num_, SpareNum_,
            // Amount_, CostAmount_, Profit_ and ProfitRate_ rendered below.
            DataSet dataOut = svr.dataOut();
            // The two range ends decide the drill-down target: a single month links straight to
            // daily figures, a longer range links to monthly figures first.
            String beginYm = search.dataRow().getString("BeginYM_");
            String endYm = search.dataRow().getString("EndYM_");
            // Phones get a scrolling card list; other clients get a paged grid with the same
            // fields.
            if (this.isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // The scroll list loads 50 rows per page.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                // First card line holds the row number, the customer type label, and the
                // drill-down link.
                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(style.getIt());
                // Codes 0, 1 and 2 map to the same three labels used by the search choices and the
                // grid's RadioField.
                line1.slot1(style.getRowString(Lang.as("客户类型"), "OutUPLevel_").hideTitle(true)
                        .toMap(Map.of("0", Lang.as("代理店"), "1", Lang.as("专卖店"), "2", Lang.as("零售企业客户"))));
                // The link is built from dataOut's current row, so it relies on dataOut's cursor
                // being on the row being rendered.
                line1.slot2(style.getOpera(() -> {
                    // When both ends are the same yyyyMM value, the link opens saleDay with that
                    // value as tbDate, which saleDay widens to the first and last day of that
                    // month.
                    if (beginYm.equals(endYm)) {
                        return new UrlRecord().setSite("TSchCurrentSale07.saleDay")
                                .putParam("cusLevel", dataOut.getString("OutUPLevel_"))
                                .putParam("tbDate", beginYm).getUrl();
                    } else {
                        // A multi-month range opens saleYM with only the customer type; saleYM
                        // takes the range from the shared buffer.
                        return new UrlRecord().setSite("TSchCurrentSale07.saleYM")
                                .putParam("cusLevel", dataOut.getString("OutUPLevel_")).getUrl();
                    }
                }).text(beginYm.equals(endYm) ? Lang.as("内容") : Lang.as("按月统计")));
                // Remaining card lines pair quantity with spare quantity, amount with cost, and
                // profit with profit rate.
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                line2.slot1(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                line3.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                // The rate is shown as returned with a percent sign appended, e.g. 12.5 displays
                // as 12.5%.
                line4.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_",
                        () -> dataOut.getDouble("ProfitRate_") + "%"));
            } else {
                // 销售数据清单
                DataGrid grid = new DataGrid(jspPage.getContent());
                // FlipMutiPage splits the grid into pages instead of scrolling.
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                // 序号
                new ItField(grid);
                // 客户类型，如零售端、代理端专卖店等
                new RadioField(grid, Lang.as("客户类型"), "OutUPLevel_", 6).add(Lang.as("代理店"), Lang.as("专卖店"),
                        Lang.as("零售企业客户"));
                // 可知某客户，在起始年月到截止年月，卖了多少数量
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                // 可知某客户，在起始年月到截止年月，赠送了多少备品数量
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                // 可知某客户，在起始年月到截止年月，成交的产品总金额
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                // 可知某客户，在起始年月到截止年月，成交产品的总成本金额
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                // 可知某客户，在起始年月到截止年月，产生利润金额
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // 可知某客户，在起始年月到截止年月，毛利率百分比
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4)
                        .createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));
                // The action column mirrors the phone link: same target and parameters, chosen by
                // the same single-month test.
                OperaField opera = new OperaField(grid);
                if (beginYm.equals(endYm)) {
                    opera.setValue(Lang.as("内容"));
                    // The URL is filled for each grid record, so cusLevel comes from that row's
                    // OutUPLevel_.
                    opera.createUrl((record, url) -> {
                        url.setSite("TSchCurrentSale07.saleDay");
                        url.putParam("cusLevel", record.getString("OutUPLevel_"));
                        // tbDate is the search's start year-month, equal to the end here.
                        url.putParam("tbDate", beginYm);
                    });
                } else {
                    opera.setValue(Lang.as("按月统计"));
                    opera.createUrl((record, url) -> {
                        // No tbDate is passed; saleYM reads the range from the buffer instead.
                        url.setSite("TSchCurrentSale07.saleYM");
                        url.putParam("cusLevel", record.getString("OutUPLevel_"));
                    });
                }
            }

            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            // The totals bar sits in the toolbar, not in the content area.
            section2.setCaption(Lang.as("数据合计"));
            // 计算数据合计
            SumRecord sum = new SumRecord(dataOut);
            // Only the five additive fields are summed over all rows; ProfitRate_ is left out
            // because adding per-row rates does not give the overall rate.
            sum.addField("Num_", "SpareNum_", "Amount_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            // Amount and profit are kept in locals because the overall rate below is derived from
            // them.
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            // The rate is skipped when the summed amount is zero to avoid dividing by zero; e.g.
            // profit 25 on amount 200 gives 25 / 200 * 100 = 12.5, then rounded with Utils.roundTo
            // at -2.
            if (amount != 0)
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
            // 导出Excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link points at the export method and carries the service id and export
            // key of this query's result.
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("导出XLS"));
            url.setSite("TSchCurrentSale07.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Queues an Excel export through ExportExcelQueue, using the form name and the export entry as
     * identifiers.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchCurrentSale07", "TSchCurrentSale07.export");
    }

    /**
     * Lists one row per year-month for a single customer type, using the range and currency saved
     * by execute and the cusLevel passed in the link.
     */
    public IPage saleYM() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The left menu links back to the type summary page.
        header.addLeftMenu("TSchCurrentSale07", Lang.as("客户类型统计"));
        header.setPageTitle(Lang.as("按月统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("销售客户统计"));

        // Declared outside the first try so the values survive after that buffer closes.
        String beginYM = null;
        String endYM = null;
        String currency = null;
        // Opens the buffer written by execute to read the saved range and currency.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchCurrentSale07")) {
            beginYM = jspPage.getValue(buff, "BeginYM_");
            endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
        }

        // A second buffer keyed for this page holds cusLevel; saleDay reads cusLevel from this
        // same key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchCurrentSale07.saleYM")) {

            String cusLevel = jspPage.getValue(buff, "cusLevel");
            // If execute never stored a range, each end defaults to the current year-month.
            if (Utils.isEmpty(beginYM)) {
                beginYM = new Datetime().getYearMonth();
            }
            if (Utils.isEmpty(endYM)) {
                endYM = new Datetime().getYearMonth();
            }
            // The range is widened to the first day of the start month and the last day of the end
            // month, so a single month covers all its days.
            String YearMonthBegin = new Datetime(beginYM).toMonthBof().toString();
            String YearMonthEnd = new Datetime(endYM).toMonthEof().toString();
            // 服务下载
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByCusLevel.callLocal(this,
                    DataRow.of("YearMonthBegin", YearMonthBegin, "YearMonthEnd", YearMonthEnd, "OutUPLevel_", cusLevel, "Currency_", currency));

            // On failure the message is shown and no rows or totals are rendered.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 数据呈现
            DataSet dataOut = svr.dataOut();
            if (this.isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(style.getRowString(Lang.as("统计年月"), "YearMonth"));
                // Each card links to saleDay for that row's YearMonth, read from dataOut's current
                // row.
                line1.slot2(style.getOpera(() -> new UrlRecord().setSite("TSchCurrentSale07.saleDay")
                        .putParam("cusLevel", dataOut.getString("OutUPLevel_"))
                        .putParam("tbDate", dataOut.getString("YearMonth")).getUrl()));
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                line2.slot1(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                line3.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                line4.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_",
                        () -> dataOut.getDouble("ProfitRate_") + "%"));
            } else {
                // 销售数据清单
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                // 序号
                new ItField(grid);
                // 统计年月 YearMonth
                new StringField(grid, Lang.as("统计年月"), "YearMonth", 4).setAlign("center");
                // 可知某客户，在起始年月到截止年月，卖了多少数量
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                // 可知某客户，在起始年月到截止年月，赠送了多少备品数量
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                // 可知某客户，在起始年月到截止年月，成交的产品总金额
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                // 可知某客户，在起始年月到截止年月，成交产品的总成本金额
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                // 可知某客户，在起始年月到截止年月，产生利润金额
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // 可知某客户，在起始年月到截止年月，毛利率百分比
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4)
                        .createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));
                // 按日统计 cusLevel
                OperaField opera = new OperaField(grid);
                // Every grid row links to the daily page, unlike execute where the target depends
                // on the range.
                opera.setValue(Lang.as("内容"));
                opera.createUrl((record, url) -> {
                    url.setSite("TSchCurrentSale07.saleDay");
                    url.putParam("cusLevel", record.getString("OutUPLevel_"));
                    // The row's YearMonth becomes tbDate, which saleDay expands to that whole
                    // month.
                    url.putParam("tbDate", record.getString("YearMonth"));
                });
            }
            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // 计算数据合计
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "SpareNum_", "Amount_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            if (amount != 0)
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
        }
        return jspPage;
    }

    /**
     * Lists daily sales for one customer type over a date range, defaulting to the month named by
     * tbDate.
     */
    public IPage saleDay() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale07", Lang.as("客户类型统计"));
        header.setPageTitle(Lang.as("按日统计"));

        // cusLevel is read through the buffer keyed for saleYM, which is also where it is found
        // when the user comes from saleYM.
        String cusLevel = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchCurrentSale07.saleYM")) {
            cusLevel = jspPage.getValue(buff, "cusLevel");
        }

        String currency = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchCurrentSale07")) {
            // Range ends come from the buffer written by execute.
            String beginYM = jspPage.getValue(buff, "BeginYM_");
            String endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            // The back-link to the monthly page is added only when the saved range spans more than
            // one month, matching when execute links to saleYM.
            if (!beginYM.equals(endYM))
                header.addLeftMenu("TSchCurrentSale07.saleYM", Lang.as("客户类型按月统计"));
        }

        // The toolbar is created after the header menus are settled.
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("客户类型按日统计"));

        // This page keeps its own date range in a buffer keyed for saleDay.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchCurrentSale07.saleDay")) {

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale07.saleDay").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_saleDay_search");
            var formStyle = search.defaultStyle();
            // 单据日期起: TBDate_From
            String tbDate = jspPage.getValue(buff, "tbDate");
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            // A non-empty tbDate replaces the stored range with that month's first and last day.
            if (!"".equals(tbDate)) {
                dateFrom = new Datetime(tbDate).toMonthBof().getDate();
                dateTo = new Datetime(tbDate).toMonthEof().getDate();
            }
            // On a form submit tbDate is cleared in the buffer, so later visits keep the range the
            // user typed instead of resetting to the linked month.
            if (this.getRequest().getParameter("submit") != null) {
                buff.setValue("tbDate", "");
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true)));
            // 初始化
            search.dataRow().setValue("TBDate_From", dateFrom);
            // The chosen range is written to both the form row and the buffer so the next visit
            // starts from it.
            search.buffer().setValue("TBDate_From", dateFrom);
            search.dataRow().setValue("TBDate_To", dateTo);
            search.buffer().setValue("TBDate_To", dateTo);
            // Settings load before readAll parses the request, as in execute.
            search.loadConfig(this);

            // 解析数据
            search.readAll(getRequest(), "submit");

            // 服务下载
            DataRow headIn = new DataRow();
            // The service input starts from the parsed form fields, then adds the customer type
            // and currency that the form does not hold.
            headIn.copyValues(search.dataRow());
            headIn.setValue("OutUPLevel_", cusLevel);
            headIn.setValue("Currency_", currency);
            // The daily download service receives the date range, type and currency in one row.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.downloadDay_ByCusLevel.callLocal(this, headIn);

            // A failed call shows only its message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 数据呈现
            DataSet dataOut = svr.dataOut();
            if (this.isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                // 单据日期: TBDate_
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(style.getIt());
                // The date field is shown without its title, formatted to the date part of TBDate_
                // for the current row.
                line1.slot1(styleCommon.getCustomHideTitle(Lang.as("单据日期"), "TBDate_",
                        () -> dataOut.getDatetime("TBDate_").getDate()));
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                line2.slot1(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                line3.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                line4.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_",
                        () -> dataOut.getDouble("ProfitRate_") + "%"));
            } else {
                // 销售数据清单
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                // 序号
                new ItField(grid);
                // 单据日期: TBDate_
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                // 可知某客户，在起始年月到截止年月，卖了多少数量
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                // 可知某客户，在起始年月到截止年月，赠送了多少备品数量
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                // 可知某客户，在起始年月到截止年月，成交的产品总金额
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                // 可知某客户，在起始年月到截止年月，成交产品的总成本金额
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                // 可知某客户，在起始年月到截止年月，产生利润金额
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // 可知某客户，在起始年月到截止年月，毛利率百分比
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4)
                        .createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));
            }
            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // 计算数据合计
            SumRecord sum = new SumRecord(dataOut);
            // Totals and the overall rate follow the same rule as the other two pages: sum the
            // five fields, then derive the rate only when the amount is not zero.
            sum.addField("Num_", "SpareNum_", "Amount_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            if (amount != 0)
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // The function id is passed unchanged to callDefault.
        return super.callDefault(funcId);
    }
}
