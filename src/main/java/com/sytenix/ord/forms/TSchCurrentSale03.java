/*
 * Builds a sales report that groups sales by part code, with drill-down pages for one part by
 * month and by day, and a queued Excel export for the summary and the daily pages. execute renders
 * the search form, calls a local sales-analysis service with the submitted row, and shows the rows
 * as scrolling blocks on phones or as a paged grid otherwise, with a totals strip and an export
 * link. execute writes the chosen period into a per-user buffer keyed by the class simple name,
 * and saleYM and saleDay read the period and currency back from it. saleYM and saleDay also share
 * a second buffer key ending in ".saleYM" for the part code, so execute normally runs before the
 * drill-down pages.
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;
import java.util.LinkedHashMap;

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
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a web form that requires the sales report permission; prototype scope gives a new
 * bean instance each time one is requested, so the injected field is not shared between those
 * instances.
 */
@Webform(module = "TOrd", name = "商品料号统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchCurrentSale03 extends CustomForm {

    /**
     * Used only by execute, to fill the currency choices and the default currency when the
     * currency-rate menu is enabled for the account.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Main report page: it reads the search conditions, runs the by-part analysis for the period,
     * then builds the rows, the totals and the export link from the one result set.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品料号统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品料号统计"));
        section1.addLine(Lang.as("销售单价=销售金额/销售数量"));
        // The buffer key is the user code plus the class simple name, which is the same key saleYM
        // and saleDay open to read the period and currency, so values written here reach them;
        // try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TSchCurrentSale03.class.getSimpleName())) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form posts back to this same page and is bound to the buffer, so the conditions
            // can be kept between visits.
            search.action("TSchCurrentSale03").buffer(buff).dataRow(new DataRow()).strict(false);
            // Sets the display mode for the currency block: hidden by default on phones and
            // selectable on other devices; each layout also gets its own template id, so their
            // form configurations stay separate.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The part code field is read-only and filled only through the product dialog, so the
            // service receives a code picked from the list rather than typed text.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品料号"), "PartCode_")
                    .placeholder(Lang.as("请点击选择商品料号"))
                    .dialog(DialogConfig.showProductDialog())
                    .readonly(true)));
            // The pattern demands exactly six digits in yyyyMM form, and the field is required, so
            // the period the service receives always has both ends.
            search.addBlock(formStyle.getDatetime(Lang.as("起始年月"), "BeginYM_")
                            .setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM")
                    .pattern("\\d{4}\\d{2}")
                    .required(true));
            // Same rule as the start month; the code does not check that the end month is not
            // earlier than the start month.
            search.addBlock(formStyle.getDatetime(Lang.as("截止年月"), "EndYM_")
                            .setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM")
                            .pattern("\\d{4}\\d{2}")
                            .required(true));
            // Both ends default to the current year-month and are set before loadConfig and
            // readAll, so submitted or stored values can replace these defaults.
            search.dataRow().setValue("BeginYM_", new Datetime().getYearMonth());
            search.dataRow().setValue("EndYM_", new Datetime().getYearMonth());
            // The empty key means no ordering ("query all"); the other three keys order by amount,
            // gross profit or profit rate, all descending.
            search.addBlock(formStyle.getString(Lang.as("排序选择"), "Sort")
                    .toMap("", Lang.as("查询所有")).toMap("Amount", Lang.as("按销售金额倒序")).toMap("Profit", Lang.as("按毛利倒序")).toMap("ProfitRate",
                    Lang.as("按毛利率倒序")));
            // Amount is preselected, so a first visit is sorted by sales amount, highest first.
            search.dataRow().setValue("Sort", "Amount");
            // The currency field appears only when the currency-rate menu is enabled; loadToMap
            // fills the option map and its return value becomes the default Currency_.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                LinkedHashMap<String, String> currencyMap = new LinkedHashMap<>();
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString(Lang.as("币别"), "Currency_").toMap(currencyMap)).display(display);
            }
            search.loadConfig(this);
            // Reads the request into the form row; the "submit" name marks whether the user
            // actually submitted the search.
            search.readAll(getRequest(), "submit");
            // Copies the effective period into the buffer after readAll, so the drill-down pages
            // see what was actually searched, not the defaults.
            search.buffer().setValue("BeginYM_", search.dataRow().getString("BeginYM_"));
            search.buffer().setValue("EndYM_", search.dataRow().getString("EndYM_"));

            // The whole search row is passed as the service header, which carries part code,
            // period, sort and, when shown, currency.
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByPart.callLocal(this,
                    search.dataRow());
            // On failure the page shows only the service message; no rows, totals or export link
            // are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Captured as local variables so the link lambdas below can compare them when each row
            // renders.
            String beginYm = search.dataRow().getString("BeginYM_");
            String endYm = search.dataRow().getString("EndYM_");
            // 单身
            if (isPhone()) {
                // Phone layout: card-style blocks over the same data set, loaded 50 rows at a time
                // by scroll paging.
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
                line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // The link target depends on the period. When start and end are the same month it
                // opens saleDay for that month (tbDate = beginYm); otherwise it opens saleYM for
                // the part, where the months are listed. The lambda reads PartCode_ from whichever
                // row of dataOut is current when it runs.
                line1.slot2(style.getOpera(() -> {
                    if (beginYm.equals(endYm)) {
                        return new UrlRecord().setSite("TSchCurrentSale03.saleDay").putParam("partCode",
                                dataOut.getString("PartCode_")).putParam("tbDate", beginYm).getUrl();
                    } else {
                        return new UrlRecord().setSite("TSchCurrentSale03.saleYM").putParam("partCode",
                                dataOut.getString("PartCode_")).getUrl();
                    }
                }).text(beginYm.equals(endYm) ? Lang.as("内容") : Lang.as("按月统计")));

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                line2.slot1(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));

                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("销售单价"), "ListUP_"));
                line3.slot1(style.getRowNumber(Lang.as("销售金额"), "Amount_"));

                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                line4.slot1(style.getRowNumber(Lang.as("毛利"), "Profit_"));

                VuiBlock1101 line5 = new VuiBlock1101(chunk);
                // The row profit rate is printed as the raw double from the service with a "%"
                // suffix; it is not rounded here, unlike the total rate below.
                line5.slot0(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_",
                        () -> dataOut.getDouble("ProfitRate_") + "%"));

            } else {
                // Non-phone layout: a grid with flip paging and the same columns as the phone
                // blocks, plus unit price.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("销售单价"), "ListUP_", 4);
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // The profit-rate cell is replaced by custom text so the stored number is shown
                // with a "%" sign.
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4)
                        .createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));
                // 业务
                OperaField opera = new OperaField(grid);
                // Same rule as the phone link: one month links to the daily list with tbDate,
                // while a range links to the monthly list and passes only the part code.
                if (beginYm.equals(endYm)) {
                    opera.setValue(Lang.as("内容"));
                    opera.createUrl((record, url) -> {
                        url.setSite("TSchCurrentSale03.saleDay");
                        url.putParam("partCode", record.getString("PartCode_"));
                        url.putParam("tbDate", beginYm);
                    });
                } else {
                    opera.setValue(Lang.as("按月统计"));
                    opera.createUrl((record, url) -> {
                        url.setSite("TSchCurrentSale03.saleYM");
                        url.putParam("partCode", record.getString("PartCode_"));
                    });
                }
            }
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // Totals are summed over every row of dataOut. Unit price and profit rate are not
            // summed because they are ratios; the total rate is rebuilt from the summed profit and
            // amount.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("内含备品")).setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            // The guard avoids dividing by a zero amount. Worked case: profit 250 and amount 1000
            // give 250 / 1000 * 100 = 25, rounded to two decimals by roundTo(-2).
            if (amount != 0) {
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
            }

            // 导出excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link carries the service id and its export key, which the export route
            // hands to the export queue to reproduce this result.
            UrlRecord exportUrl = section3.addUrl();
            exportUrl.setName(Lang.as("导出XLS"));
            exportUrl.setSite("TSchCurrentSale03.export");
            exportUrl.putParam("service", svr.id());
            exportUrl.putParam("exportKey", svr.getExportKey());

            // 处理返回信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the Excel export of the summary report, using the class simple name as the key and
     * this class's export route; it matches the service and exportKey parameters put on the link
     * built in execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)
                .export(TSchCurrentSale03.class.getSimpleName(), "TSchCurrentSale03.export");
    }

    /**
     * 按月统计
     */
    public IPage saleYM() throws ParseException {
        // Monthly view for one part: it reads the period and currency saved by execute, widens the
        // period to whole months, and lists one row per month with links into saleDay.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TSchCurrentSale03.class.getSimpleName(), Lang.as("商品料号统计"));
        header.setPageTitle(Lang.as("按月统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品料号统计"));
        // These start as null and are filled inside a first buffer block, which closes before the
        // second buffer is opened.
        String beginYM = null;
        String endYM = null;
        String currency = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TSchCurrentSale03.class.getSimpleName())) {
            beginYM = jspPage.getValue(buff, "BeginYM_");
            endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
        }

        // The part code is read under the ".saleYM" buffer key; saleDay opens the same key, so
        // both drill-down pages work on the same part.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TSchCurrentSale03.class.getSimpleName() + ".saleYM")) {
            String partCode = jspPage.getValue(buff, "partCode");
            // The help line names the current part; getPartInfo also sets a page message when the
            // part cannot be loaded.
            section1.addLine("%s：%s", Lang.as("当前商品"), getPartInfo(jspPage, partCode));
            // When no period was saved, for example if execute was never opened, both ends fall
            // back to the current year-month.
            if (Utils.isEmpty(beginYM)) {
                beginYM = new Datetime().getYearMonth();
            }
            if (Utils.isEmpty(endYM)) {
                endYM = new Datetime().getYearMonth();
            }
            // The begin month becomes its first day and the end month its last day, so a single
            // month still covers every day in it.
            String YearMonthBegin = new Datetime(beginYM).toMonthBof().toString();
            String YearMonthEnd = new Datetime(endYM).toMonthEof().toString();
            // Uses the history analysis service by part, with the widened date range, the part and
            // the currency from execute's search.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByPart
                    .callLocal(this, DataRow.of("YearMonthBegin", YearMonthBegin, "YearMonthEnd", YearMonthEnd,
                            "PartCode_", partCode, "Currency_", currency));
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
                // 单身
                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(style.getString(Lang.as("统计年月"), "YearMonth").hideTitle(true));
                // Each month row links to saleDay with the same part and that row's YearMonth as
                // tbDate, which saleDay turns into the month's first and last day.
                line1.slot2(style.getOpera(() -> new UrlRecord().setSite("TSchCurrentSale03.saleDay")
                        .putParam("partCode", partCode).putParam("tbDate", dataOut.getString("YearMonth")).getUrl()));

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
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new StringField(grid, Lang.as("统计年月"), "YearMonth", 6);
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4)
                        .createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));
                // 业务
                OperaField opera = new OperaField(grid);
                // The operation column gets an empty short name, so only the link text appears.
                opera.setShortName("");
                opera.setValue(Lang.as("内容"));
                opera.createUrl((record, url) -> {
                    url.setSite("TSchCurrentSale03.saleDay");
                    url.putParam("partCode", partCode);
                    url.putParam("tbDate", record.getString("YearMonth"));
                });
            }
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("内含备品")).setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            // Same zero-amount guard and two-decimal rounding as in execute.
            if (amount != 0) {
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
            }
        }
        return jspPage;
    }

    /**
     * 按日统计
     */
    public IPage saleDay() throws ParseException {
        // Daily view for one part: it shows a date-range form, defaults the range to a month
        // passed as tbDate, and lists the individual sales documents with a totals strip and
        // export link.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TSchCurrentSale03.class.getSimpleName(), Lang.as("商品料号统计"));
        header.setPageTitle(Lang.as("按日统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品料号按日统计"));

        // The part comes from the ".saleYM" buffer key, the same one saleYM reads, and not from
        // saleDay's own buffer.
        String partCode = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TSchCurrentSale03.class.getSimpleName() + ".saleYM")) {
            partCode = jspPage.getValue(buff, "partCode");
        }
        section1.addLine("%s：%s", Lang.as("当前商品"), getPartInfo(jspPage, partCode));
        String beginYM = null;
        String endYM = null;
        String currency = null;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TSchCurrentSale03.class.getSimpleName())) {
            beginYM = jspPage.getValue(buff, "BeginYM_");
            endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            // The back link to the monthly view is added only when execute searched a span of more
            // than one month, which matches the case where execute links to saleYM.
            if (!beginYM.equals(endYM)) {
                header.addLeftMenu(TSchCurrentSale03.class.getSimpleName() + ".saleYM", Lang.as("按月统计"));
            }
        }
        // 查询表单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(),
                TSchCurrentSale03.class.getSimpleName() + ".saleDay")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale03.saleDay")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_saleDay_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            String tbDate = jspPage.getValue(buff, "tbDate");
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");

            // 处理年月对应的日期
            if (!"".equals(tbDate)) {
                dateFrom = new Datetime(tbDate).toMonthBof().getDate();
                dateTo = new Datetime(tbDate).toMonthEof().getDate();
            }
            // After a real submit, tbDate is cleared in the buffer, so later visits keep the range
            // the user typed instead of resetting it to the month again.
            if (getRequest().getParameter("submit") != null) {
                buff.setValue("tbDate", "");
            }
            // The date pattern requires yyyy-MM-dd with four, two and two digits, and both ends
            // are required.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                            .required(true)
                            .placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")));
            // The range is written to the row and the buffer before readAll, so a submitted range
            // can still replace it.
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.buffer().setValue("TBDate_From", dateFrom);
            search.dataRow().setValue("TBDate_To", dateTo);
            search.buffer().setValue("TBDate_To", dateTo);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The service header combines the form row (the date range) with the part from the
            // saleYM buffer and the currency from execute's buffer.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("Currency_", currency);

            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByPartDetail
                    .callLocal(this, headIn);
            // On failure only the message is shown, with no list, totals or export link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 列表
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                // 单身
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(styleCommon.getCustomHideTitle(Lang.as("单据日期"), "TBDate_",
                        () -> dataOut.getDatetime("TBDate_").getDate()));

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(styleCommon.getTBLinkField(Lang.as("单据编号"), "TBNo_").row());
                line2.slot1(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                // The slots are split in a 2:1 ratio, giving the document number twice the width
                // of the quantity.
                line2.ratio(2, 1);

                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));
                line3.slot1(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                line3.ratio(2, 1);

                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                line4.slot1(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                line4.ratio(2, 1);

                VuiBlock1101 line5 = new VuiBlock1101(chunk);
                line5.slot0(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_",
                        () -> dataOut.getDouble("ProfitRate_") + "%"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                // The document number column uses the link field type, so each number can open its
                // document.
                new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4)
                        .createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));
            }
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("内含备品")).setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            // Same zero-amount guard and rate formula as the other two pages.
            if (amount != 0) {
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
            }

            // 导出excel
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            UrlRecord exportUrl = section4.addUrl();
            exportUrl.setName(Lang.as("导出XLS"));
            // Points at exportDay, whose queue key ends in ".saleDay", so the daily export is kept
            // apart from the summary export.
            exportUrl.setSite("TSchCurrentSale03.exportDay");
            exportUrl.putParam("service", svr.id());
            exportUrl.putParam("exportKey", svr.getExportKey());

            // 处理返回信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues the Excel export of the daily list under the ".saleDay" key and the exportDay route,
     * matching the link built in saleDay.
     */
    public IPage exportDay() throws WorkingException {
        return new ExportExcelQueue(this).export(TSchCurrentSale03.class.getSimpleName() + ".saleDay",
                "TSchCurrentSale03.exportDay");
    }

    /**
     * Loads the part by code and returns its description, with the spec appended after a
     * full-width comma when the spec is non-empty. On service failure or when no row comes back,
     * it sets a page message and returns null.
     */
    private String getPartInfo(UICustomPage jspPage, String partCode) {
        ServiceSign svr = StockServices.TAppPartStock.download
                .callLocal(this, DataRow.of("Code_", partCode));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return null;
        } else {
            DataSet dataOut = svr.dataOut();
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("该商品不存在，请重新选择商品！"));
                return null;
            }
            String desc = dataOut.getString("Desc_");
            String spec = dataOut.getString("Spec_");
            if (!"".equals(spec)) {
                desc += "，" + spec;
            }
            return desc;
        }
    }

    /**
     * Dispatches the requested function id through the base class default handler.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
