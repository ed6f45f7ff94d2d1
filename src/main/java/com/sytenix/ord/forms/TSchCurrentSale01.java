/*
 * Builds a sales report grouped by brand for a year-month range, with drill-down pages by month
 * and by day, each shown as scrolling cards on a phone or a paged grid elsewhere. execute reads
 * the search form and writes the year-months and up to four area levels into a per-user
 * MemoryBuffer named "TSchCurrentSale01". saleYM and saleDay open that same buffer to reuse those
 * filters, so they depend on execute having run first for this user. The brand picked in a row
 * link travels through a second buffer named "TSchCurrentSale01.saleYM", which both drill-down
 * pages read. export and exportDetails hand the download to ExportExcelQueue, using the service id
 * and export key that the report pages put in their export links.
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
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

/**
 * 商品品牌统计
 */
@Webform(module = "TOrd", name = "商品品牌统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchCurrentSale01 extends CustomForm {

    /**
     * Only used by execute when the currency menu is enabled, to fill the currency choices and the
     * default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        // Main report page: builds the search form, calls the current-sales service with the
        // filters, renders the rows, a totals strip and an export link.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品品牌统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品品牌统计"));
        // The buffer is keyed by user code and this form's name, and the drill-down pages open the
        // same key to read the filters saved here; try-with-resources closes it once the page is
        // built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchCurrentSale01")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale01")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            // The area field starts hidden on a phone and is user-selectable elsewhere; the two
            // template ids keep phone and PC form layouts as separate saved configurations.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 商品品牌
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品品牌"), "Brand_").dialog(new String[]{DialogConfig.showBrandDialog()}).placeholder(Lang.as("请点击选择商品品牌")))
            );
            // 起始年月
            search.addBlock(formStyle.getDatetime(Lang.as("起始年月"), "BeginYM_").placeholder("yyyyMM").pattern("\\d{4}\\d{2}").setKind(DatetimeKindEnum.YearMonth).required(true));
            // The current year-month is set as a default before readAll runs, so it only stands
            // when the request supplies nothing else.
            search.dataRow().setValue("BeginYM_", new Datetime().getYearMonth());
            // 截止年月
            search.addBlock(formStyle.getDatetime(Lang.as("截止年月"), "EndYM_").placeholder("yyyyMM").pattern("\\d{4}\\d{2}").setKind(DatetimeKindEnum.YearMonth).required(true));
            search.dataRow().setValue("EndYM_", new Datetime().getYearMonth());
            // 区域查询
            search.addBlock(formStyle.getString(Lang.as("区域查询"), "baseArea").dialog(new String[]{DialogConfig.baseAreaDialogDialog()}).placeholder(Lang.as("请点击获取区域")).readonly(true))
                    .display(display);
            // 货币
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                LinkedHashMap<String, String> currencyMap = new LinkedHashMap<>();
                // loadToMap fills currencyMap with the choices and returns the value stored as the
                // default Currency_.
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString(Lang.as("币别"), "Currency_").toMap(currencyMap));
            }

            // Config loading and readAll must come after every block and default is added, so the
            // request values land on the fields defined above.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // The year-months are written to the shared buffer explicitly so saleYM and saleDay
            // can rebuild the same range even when they are opened directly.
            search.buffer().setValue("BeginYM_", search.dataRow().getString("BeginYM_"));
            search.buffer().setValue("EndYM_", search.dataRow().getString("EndYM_"));

            DataRow headIn = new DataRow();
            // headIn starts as a copy of every search field, including the raw baseArea path; the
            // split area levels are added to it below.
            headIn.copyValues(search.dataRow());

            // The area picker returns a path with levels joined by "->", for example "A->B->C"
            // gives three levels. An empty value still splits into one empty element, so Area1_ is
            // always written. Only the levels that are present are written to headIn. In the
            // buffer the levels that are missing are cleared.
            String[] baseAreas = search.dataRow().getString("baseArea").split("->");
            if (baseAreas.length > 0) {
                headIn.setValue("Area1_", baseAreas[0]);
                buff.setValue("Area1_", baseAreas[0]);
            }
            if (baseAreas.length > 1) {
                headIn.setValue("Area2_", baseAreas[1]);
                buff.setValue("Area2_", baseAreas[1]);
            } else {
                // Clearing the missing levels matters because saleYM and saleDay read all four
                // from the buffer; for "A->B" Area1_ is A, Area2_ is B, and Area3_ and Area4_
                // become empty instead of keeping an earlier, deeper choice. Levels past the
                // fourth are ignored.
                buff.setValue("Area2_", "");
            }
            if (baseAreas.length > 2) {
                headIn.setValue("Area3_", baseAreas[2]);
                buff.setValue("Area3_", baseAreas[2]);
            } else {
                buff.setValue("Area3_", "");
            }
            if (baseAreas.length > 3) {
                headIn.setValue("Area4_", baseAreas[3]);
                buff.setValue("Area4_", baseAreas[3]);
            } else {
                buff.setValue("Area4_", "");
            }

            // 取销售数据
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByBrand.callLocal(this, headIn);
            // On failure only the message and the search form are shown; no rows, totals or export
            // link are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Read after readAll so they hold the submitted range; the lambdas below capture these
            // two values to choose each row's drill-down link.
            var beginYm = search.dataRow().getString("BeginYM_");
            var endYm = search.dataRow().getString("EndYM_");
            // 手机端有不同的行卡片
            if (this.isPhone()) {
                // Phone layout: a chunk of cards per row, loaded 50 rows at a time by scrolling.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                {
                    /** 序号,品牌,操作 **/
                    VuiBlock3101 line = new VuiBlock3101(chunk);
                    line.slot0(style.getIt());
                    line.slot1(style.getString(Lang.as("品牌"), "Brand_").hideTitle(true));
                    // The link target depends on the range: with BeginYM_ and EndYM_ both 202403
                    // the row opens saleDay with tbDate=202403, while 202401 to 202403 opens
                    // saleYM, which lists each month for the brand.
                    line.slot2(style.getOpera(() -> {
                        if (beginYm.equals(endYm)) {
                            // The lambda has no row parameter, so it reads Brand_ from dataOut at
                            // the position of the row being rendered.
                            return new UrlRecord().setSite("TSchCurrentSale01.saleDay").putParam("brand", dataOut.getString("Brand_")).putParam("tbDate", beginYm).getUrl();
                        } else {
                            // 按月统计
                            return new UrlRecord().setSite("TSchCurrentSale01.saleYM").putParam("brand", dataOut.getString("Brand_")).getUrl();
                        }
                    }).text(beginYm.equals(endYm) ? Lang.as("内容") : Lang.as("按月统计"))
                    );
                }
                {
                    /** 销售数量,内含备品 **/
                    VuiBlock2101 line = new VuiBlock2101(chunk);
                    line.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                    line.slot1(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));
                }
                {
                    /** 销售金额,成本 **/
                    VuiBlock2101 line = new VuiBlock2101(chunk);
                    line.slot0(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                    line.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                }
                {
                    /** 毛利,毛利率 **/
                    VuiBlock2101 line = new VuiBlock2101(chunk);
                    line.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                    // ProfitRate_ is shown as the service returns it with a percent sign added, so
                    // 25.5 is shown as "25.5%"; no scaling or rounding happens here.
                    line.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> {
                        return (dataOut.getDouble("ProfitRate_")) + "%";
                    }));

                }
            } else {
                // Desktop layout: a grid with page-flip navigation.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new StringField(grid, Lang.as("品牌"), "Brand_", 12);
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // createText replaces the grid's normal number output for this column so the
                // percent sign can be appended.
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4).createText((record, html) -> {
                    html.println((record.getDouble("ProfitRate_")) + "%");
                });

                OperaField opera = new OperaField(grid);
                // Same rule as the phone links: one month goes straight to the daily page for that
                // month, several months go to the monthly page.
                if (beginYm.equals(endYm)) {
                    opera.setValue(Lang.as("内容"));
                    opera.createUrl((record, url) -> {
                        url.setSite("TSchCurrentSale01.saleDay");
                        url.putParam("brand", record.getString("Brand_"));
                        url.putParam("tbDate", beginYm);
                    });
                } else {
                    // 按月统计
                    opera.setValue(Lang.as("按月统计"));
                    opera.createUrl((record, url) -> {
                        url.setSite("TSchCurrentSale01.saleYM");
                        url.putParam("brand", record.getString("Brand_"));
                    });
                }
            }

            /** 合计 **/
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // Totals are summed over the rows of dataOut and shown in the toolbar.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            var amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            var profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            // The overall rate is recomputed from the summed profit and amount instead of adding
            // per-row rates; for profit 123 and amount 400 it is 123 / 400 * 100 = 30.75. With a
            // zero amount the rate item is left out, which avoids dividing by zero.
            if (amount != 0) {
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
            }

            /** 导出 **/
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link carries the service id and export key of this call so the export
            // action can produce the same result set.
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("导出XLS"));
            url.setSite("TSchCurrentSale01.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A message left in the buffer is shown once and then cleared, so it does not reappear
            // on the next visit.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues the Excel export for the main report, passing this form's name and the export action
     * name.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchCurrentSale01", "TSchCurrentSale01.export");
    }

    /** 按月统计 **/
    public IPage saleYM() throws ParseException {
        // Monthly view for one brand over the range saved by execute, with a row link to the daily
        // view for each month.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale01", Lang.as("商品品牌统计"));
        header.setPageTitle(Lang.as("按月统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品品牌统计"));
        // Declared outside the try so the values read from the main buffer are still available
        // after it closes.
        String beginYm;
        String endYm;
        String currency;
        String area1;
        String area2;
        String area3;
        String area4;
        // Reads the filters that execute wrote; with no earlier search they come back empty and
        // are handled below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchCurrentSale01")) {
            beginYm = jspPage.getValue(buff, "BeginYM_");
            endYm = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            area1 = jspPage.getValue(buff, "Area1_");
            area2 = jspPage.getValue(buff, "Area2_");
            area3 = jspPage.getValue(buff, "Area3_");
            area4 = jspPage.getValue(buff, "Area4_");
        }

        // The brand is read through this page's own buffer under "brand", the parameter name that
        // execute's row links put in the URL.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchCurrentSale01.saleYM")) {
            var brand = jspPage.getValue(buff, "brand");
            section1.addLine("%s：%s", Lang.as("当前品牌"), brand);
            section1.addLine("%s：%s", Lang.as("省份"), area1);
            section1.addLine("%s：%s", Lang.as("城市"), area2);
            section1.addLine("%s：%s", Lang.as("县区"), area3);
            section1.addLine("%s：%s", Lang.as("街道"), area4);

            // 取历史数据
            if (Utils.isEmpty(beginYm)) {
                // Falls back to the current month when no range was saved, so the service always
                // gets a full date range.
                beginYm = new Datetime().getYearMonth();
            }
            if (Utils.isEmpty(endYm)) {
                endYm = new Datetime().getYearMonth();
            }
            // Expands year-months into a date range from the first day of the begin month to the
            // last day of the end month; 202401 to 202403 covers all of January through the end of
            // March.
            var YearMonthBegin = new Datetime(beginYm).toMonthBof().toString();
            var YearMonthEnd = new Datetime(endYm).toMonthEof().toString();
            DataRow headIn = new DataRow();
            headIn.setValue("YearMonthBegin", YearMonthBegin);
            headIn.setValue("YearMonthEnd", YearMonthEnd);
            headIn.setValue("Brand_", brand);
            headIn.setValue("Currency_", currency);
            headIn.setValue("Area1_", area1);
            headIn.setValue("Area2_", area2);
            headIn.setValue("Area3_", area3);
            headIn.setValue("Area4_", area4);
            // Monthly figures come from the history-sales service, not the current-sales one used
            // by execute.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByBrand.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 手机端有不同的行卡片
            if (this.isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                {
                    /** 序号,统计年月,操作 **/
                    VuiBlock3101 line = new VuiBlock3101(chunk);
                    line.slot0(style.getIt());
                    line.slot1(style.getString(Lang.as("统计年月"), "YearMonth").hideTitle(true));
                    line.slot2(style.getOpera(() -> {
                        // Each month row links to saleDay with that row's YearMonth as tbDate,
                        // which saleDay widens to the whole month.
                        return new UrlRecord().setSite("TSchCurrentSale01.saleDay").putParam("brand", dataOut.getString("Brand_")).putParam("tbDate", dataOut.getString("YearMonth")).getUrl();
                    }));
                }
                {
                    /** 销售数量,内含备品 **/
                    VuiBlock2101 line = new VuiBlock2101(chunk);
                    line.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                    line.slot1(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));
                }
                {
                    /** 销售金额,成本 **/
                    VuiBlock2101 line = new VuiBlock2101(chunk);
                    line.slot0(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                    line.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                }
                {
                    /** 毛利,毛利率 **/
                    VuiBlock2101 line = new VuiBlock2101(chunk);
                    line.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                    line.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> {
                        return (dataOut.getDouble("ProfitRate_")) + "%";
                    }));

                }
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
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4).createText((record, html) -> {
                    html.println((record.getDouble("ProfitRate_")) + "%");
                });
                OperaField opera = new OperaField(grid);
                // The operation column gets an empty short name, so only the link text "内容" marks
                // it.
                opera.setShortName("");
                opera.setValue(Lang.as("内容"));
                opera.createUrl((record, url) -> {
                    url.setSite("TSchCurrentSale01.saleDay");
                    url.putParam("brand", record.getString("Brand_"));
                    url.putParam("tbDate", record.getString("YearMonth"));
                });
            }

            /** 合计 **/
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            SumRecord sum = new SumRecord(dataOut);
            // Same totals as the main page, summed over the monthly rows; the rate below is again
            // derived from summed profit and amount.
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("内含备品")).setValue(sum.getDouble("SpareNum_"));
            var amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            var profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            if (amount != 0) {
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
            }
        }
        return jspPage;
    }

    /** 统计日明细 **/
    public IPage saleDay() throws ParseException {
        // Daily view for one brand: a date-range search that starts from the month in the link,
        // then per-day rows and totals.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale01", Lang.as("商品品牌统计"));
        header.setPageTitle(Lang.as("品牌按日统计"));

        String brand;
        // The brand comes from the saleYM buffer under "brand", the same name both drill-down
        // links use, so the monthly and daily pages show the same brand.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchCurrentSale01.saleYM")) {
            brand = jspPage.getValue(buff, "brand");
        }
        String currency;
        String area1;
        String area2;
        String area3;
        String area4;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchCurrentSale01")) {
            // 时间
            String beginYM;
            String endYM;
            beginYM = jspPage.getValue(buff, "BeginYM_");
            endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            area1 = jspPage.getValue(buff, "Area1_");
            area2 = jspPage.getValue(buff, "Area2_");
            area3 = jspPage.getValue(buff, "Area3_");
            area4 = jspPage.getValue(buff, "Area4_");
            // The back link to the monthly view is added only when the saved range spans several
            // months, matching the links execute builds; a single-month search came here directly.
            if (!beginYM.equals(endYM)) {
                header.addLeftMenu("TSchCurrentSale01.saleYM", Lang.as("按月统计"));
            }
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("品牌按日统计"));
        section1.addLine("%s：%s", Lang.as("当前品牌"), brand);
        section1.addLine("%s：%s", Lang.as("省份"), area1);
        section1.addLine("%s：%s", Lang.as("城市"), area2);
        section1.addLine("%s：%s", Lang.as("县区"), area3);
        section1.addLine("%s：%s", Lang.as("街道"), area4);

        // This page's own buffer holds the link's tbDate and the last date range used here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchCurrentSale01.saleDay")) {
            // 搜索区
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale01.saleDay")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_saleDay_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 时间
            var tbDate = jspPage.getValue(buff, "tbDate");
            var dateFrom = jspPage.getValue(buff, "TBDate_From");
            var dateTo = jspPage.getValue(buff, "TBDate_To");
            // A month from a link overrides the saved range with that whole month; tbDate=202403
            // gives 2024-03-01 to 2024-03-31.
            if (!"".equals(tbDate)) {
                dateFrom = new Datetime(tbDate).toMonthBof().getDate();
                dateTo = new Datetime(tbDate).toMonthEof().getDate();
            }
            // Once the form is submitted, tbDate is cleared so later visits keep the dates the
            // user typed instead of resetting to the linked month.
            if (this.getRequest().getParameter("submit") != null) {
                buff.setValue("tbDate", "");
            }

            // 单号日期
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .required(true).placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            // The range goes into both the form row and the buffer before readAll, so a submitted
            // range read by readAll replaces it on this request.
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.buffer().setValue("TBDate_From", dateFrom);
            search.dataRow().setValue("TBDate_To", dateTo);
            search.buffer().setValue("TBDate_To", dateTo);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 取历史数据
            DataRow headIn = new DataRow();
            // headIn takes TBDate_From and TBDate_To from the form and the brand, currency and
            // areas from the buffers read above.
            headIn.copyValues(search.dataRow());
            headIn.setValue("Brand_", brand);
            headIn.setValue("Currency_", currency);
            headIn.setValue("Area1_", area1);
            headIn.setValue("Area2_", area2);
            headIn.setValue("Area3_", area3);
            headIn.setValue("Area4_", area4);
            // Per-day figures come from the history service's day-level call.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.downloadDay_ByBrand.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 手机端有不同的行卡片
            if (this.isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                {
                    /** 序号,统计日期 **/
                    VuiBlock2101 line = new VuiBlock2101(chunk);
                    line.slot0(style.getIt());
                    // Shows only the date part of TBDate_, read from dataOut at the card being
                    // rendered.
                    line.slot1(styleCommon.getCustomHideTitle(Lang.as("统计日期"), "TBDate_", () -> {
                        return dataOut.getDatetime("TBDate_").getDate();

                    }));
                }
                {
                    /** 销售数量,内含备品 **/
                    VuiBlock2101 line = new VuiBlock2101(chunk);
                    line.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                    line.slot1(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));
                }
                {
                    /** 销售金额,成本 **/
                    VuiBlock2101 line = new VuiBlock2101(chunk);
                    line.slot0(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                    line.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                }
                {
                    /** 毛利,毛利率 **/
                    VuiBlock2101 line = new VuiBlock2101(chunk);
                    line.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                    line.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> {
                        return (dataOut.getDouble("ProfitRate_")) + "%";
                    }));

                }
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                // No drill-down column here, because days are the finest level.
                new DateField(grid, Lang.as("统计日期"), "TBDate_");
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4).createText((record, html) -> {
                    html.println((record.getDouble("ProfitRate_")) + "%");
                });
            }

            /** 合计 **/
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            var amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            var profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            if (amount != 0) {
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
            }

            /** 导出 **/
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("导出XLS"));
            // Points at exportDetails so the download matches this daily result set, not the brand
            // summary.
            url.setSite("TSchCurrentSale01.exportDetails");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportDetails() throws WorkingException {
        // Queues the Excel export for the daily view, passing the daily page name and its export
        // action name.
        return new ExportExcelQueue(this).export("TSchCurrentSale01.saleDay", "TSchCurrentSale01.exportDetails");
    }

    /**
     * Routes a requested function id to the inherited callDefault handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
