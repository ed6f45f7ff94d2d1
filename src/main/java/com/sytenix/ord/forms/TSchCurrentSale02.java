/*
 * Builds a sales report grouped by product major class, with drill-down pages by month and by day
 * and Excel export routes. execute reads the search criteria through a form and stores them in the
 * user buffer keyed "TSchCurrentSale02", then calls the current-sale analysis service and renders
 * the result. Its operation links lead to saleYM or saleDay. Those pages read the criteria back
 * from that buffer and the class from the "TSchCurrentSale02.saleYM" buffer, then call the
 * history-sale analysis services. Each page renders a scrolling card list on phones or a paged
 * grid elsewhere, followed by a totals line whose gross-margin rate is recomputed from summed
 * profit and amount.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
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
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.BaseArea;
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
 * @api TOrd.sell.report.total-商品大类统计
 */
@Webform(module = "TOrd", name = "商品大类统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchCurrentSale02 extends CustomForm {

    /**
     * Injected per instance; with prototype scope each form object gets its own. execute uses it
     * only to fill the currency choices and pick their initial value.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Main report page. It reads the criteria, stores the month range for the drill-down pages,
     * calls download_ByClass and renders one row per major class. It returns early with only the
     * service message when the call fails.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        // Every later section (header, help, search form, result, totals, export link) attaches to
        // this page object, which is returned at the end.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品大类统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        // The help section and the later totals and export sections all hang off the same toolbar,
        // so they render alongside each other.
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品大类统计"));

        // 查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale02")) {
            // 联动
            jspPage.addScriptFile("js/area/BaseArea.js");
            // Runs the listed client script functions when the page loads, after the area script
            // file above is included.
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("page_main();");
            });

            // The form binds to the buffer opened above, so criteria typed on an earlier visit
            // come back, and the drill-down pages can read the same keys.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale02").buffer(buff).dataRow(new DataRow()).strict(false);

            // 是否隐藏
            int display = ViewDisplay.默认隐藏.ordinal();

            // 选择显示模版
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Phones keep the default-hidden display and the mobile template; other devices switch
            // to the selectable display and the PC template. The chosen display value is applied
            // to the customer, currency and customer-type fields below.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            //查询条件-商品大类
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The class field is read-only and filled through the part-class dialog, and it is
            // wrapped as the custom search button block.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品大类"), "Class1_")
                    .dialog(DialogConfig.showPartClassDialog()).readonly(true).placeholder(Lang.as("请点击选择大类"))));

            // The begin and end months are required six-digit yyyyMM strings, for example 202403.
            search.addBlock(formStyle.getDatetime(Lang.as("起始年月"), "BeginYM_").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM").pattern("\\d{4}\\d{2}").required(true));
            search.addBlock(formStyle.getDatetime(Lang.as("截止年月"), "EndYM_").setKind(DatetimeKindEnum.YearMonth).placeholder("yyyyMM").pattern("\\d{4}\\d{2}").required(true));
            // Both months default to the current year-month, so a first visit covers one month and
            // the operation link goes straight to the daily page. These defaults are set before
            // readAll, so submitted values replace them.
            search.dataRow().setValue("BeginYM_", new Datetime().getYearMonth());
            search.dataRow().setValue("EndYM_", new Datetime().getYearMonth());


            //查询条件-客户
            search.addBlock(formStyle.getCodeName(Lang.as("搜索客户"), "CusCode_", DialogConfig.showCusDialog())
                    .placeholder(Lang.as("点击选择获取客户"))).display(display);

            //查询条件-币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // loadToMap fills the map with the currency choices, and its return value becomes
                // the initial Currency_. This field is only added when the currency-rate menu is
                // available to this user.
                LinkedHashMap<String, String> currencyMap = new LinkedHashMap<>();
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString(Lang.as("币别"), "Currency_").toMap(currencyMap)).display(display);
            }

            // These three maps drive the cascading province, city and district selectors. Each map
            // uses the area name as both key and label.
            LinkedHashMap<String, String> area1Map = new LinkedHashMap<>();
            LinkedHashMap<String, String> area2Map = new LinkedHashMap<>();
            LinkedHashMap<String, String> area3Map = new LinkedHashMap<>();
            // The area lookup bean is fetched from the application context rather than injected.
            BaseArea base = Application.getBean(this, BaseArea.class);

            //查询条件-省份
            List<String> area1List = base.getBaseArea("Area1_");
            // The size check adds nothing, because the loop already does nothing on an empty list.
            if (area1List.size() > 0) {
                for (String area : area1List) {
                    area1Map.put(area, area);
                }
            }

            // The province chosen in this request wins. Otherwise the one kept in the buffer from
            // an earlier search is used, and otherwise it stays empty.
            String area1Name = "";
            if (Utils.isNotEmpty(getRequest().getParameter("Area1_"))) {
                area1Name = getRequest().getParameter("Area1_");
            } else if (Utils.isNotEmpty(buff.getString("Area1_"))) {
                area1Name = buff.getString("Area1_");
            }
            //查询条件-城市
            if (!"".equals(area1Name)) {
                // The cities are looked up with the province name as the key.
                List<String> area2 = base.getBaseArea(area1Name);
                for (String area : area2) {
                    area2Map.put(area, area);
                }
            } else {
                // With no province chosen, the city list holds only the localized "(无)" entry, so
                // the selector is never empty.
                area2Map.put(Lang.as("(无)"), Lang.as("(无)"));
            }

            // The city is picked by the same precedence as the province: request parameter, then
            // buffer, then empty.
            String area2Name = "";
            if (Utils.isNotEmpty(getRequest().getParameter("Area2_"))) {
                area2Name = getRequest().getParameter("Area2_");
            } else if (Utils.isNotEmpty(buff.getString("Area2_"))) {
                area2Name = buff.getString("Area2_");
            }
            //查询条件-县区
            if (!"".equals(area2Name)) {
                // The district key joins province and city with a backtick. For example, province
                // P and city C give "P`C".
                List<String> area3 = base.getBaseArea(String.format("%s`%s", area1Name, area2Name));
                for (String area : area3) {
                    area3Map.put(area, area);
                }
            } else {
                // With no city chosen, the district list holds only the "(无)" placeholder.
                area3Map.put(Lang.as("(无)"), Lang.as("(无)"));
            }

            //查询条件-省份
            search.addBlock(formStyle.getString(Lang.as("省份"), "Area1_").toMap(area1Map)).display(0);

            //查询条件-城市
            search.addBlock(formStyle.getString(Lang.as("城市"), "Area2_").toMap(area2Map)).display(0);

            //查询条件-县区
            search.addBlock(formStyle.getString(Lang.as("县区"), "Area3_").toMap(area3Map)).display(0);

            //查询条件-客户类别
            search.addBlock(formStyle.getString(Lang.as("客户类别"), "CusType_").dialog(DialogConfig.showCusTypeDialog())).display(display);

            //动态加载查询条件
            search.loadConfig(this);

            // This copies the request values into the form's data row when the submit key is
            // present. It runs after every default and block has been set up, so submitted input
            // takes precedence.
            search.readAll(getRequest(), "submit");


            //月份范围暂存
            search.buffer().setValue("BeginYM_", search.dataRow().getString("BeginYM_"));
            // The month range is written back to the shared buffer explicitly. saleYM and saleDay
            // read BeginYM_ and EndYM_ from the "TSchCurrentSale02" buffer.
            search.buffer().setValue("EndYM_", search.dataRow().getString("EndYM_"));

            // The whole search data row, including the area fields, customer, currency and class,
            // is passed to the service as its input head.
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByClass.callLocal(this, search.dataRow());
            // On failure only the message is shown. No result, totals or export link is rendered.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // beginYm and endYm are captured as effectively-final locals so the link lambdas below
            // can use them.
            DataSet dataOut = svr.dataOut();
            String beginYm = search.dataRow().getString("BeginYM_");
            String endYm = search.dataRow().getString("EndYM_");
            // Phones get a scrolling card list with 50 rows per page. Other devices get a
            // flip-paged grid with the same columns.
            if (isPhone()) {
                // strict(false) is set on the chunk, as on the search form.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                // The first card line holds the row number, the class name without its title, and
                // an operation link.
                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(style.getString(Lang.as("大类"), "Class1_").hideTitle(true));
                // The URL lambda reads Class1_ from dataOut's current record, so it depends on
                // being evaluated while the chunk walks each row.
                line1.slot2(style.getOpera(() -> {
                    // A single-month search (beginYm equals endYm) links straight to the daily
                    // page with tbDate set to that month. A multi-month search links to the
                    // monthly breakdown.
                    if (beginYm.equals(endYm)) {
                        return new UrlRecord().setSite("TSchCurrentSale02.saleDay").putParam("partClass", dataOut.getString("Class1_")).putParam("tbDate", beginYm).getUrl();
                    }
                    return new UrlRecord().setSite("TSchCurrentSale02.saleYM").putParam("partClass", dataOut.getString("Class1_")).getUrl();
                }).text(beginYm.equals(endYm) ? Lang.as("内容") : Lang.as("按月统计")));

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                line2.slot1(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));

                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                line3.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));

                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                // The rate is shown as the stored ProfitRate_ value with a percent sign appended.
                // For example, 31.25 prints as 31.25%.
                line4.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> {
                    return dataOut.getDouble("ProfitRate_") + "%";
                }));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new StringField(grid, Lang.as("大类"), "Class1_", 12);
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // The grid uses the same percent formatting as the phone card.
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4).createText((row, html) -> html.println(row.getDouble("ProfitRate_") + "%"));

                // The grid's operation column follows the same single-month versus range rule as
                // the phone link. The choice is made once for the whole grid, not per row.
                OperaField opera = new OperaField(grid);
                if (beginYm.equals(endYm)) {
                    opera.setValue(Lang.as("内容"));
                    // Each row's URL carries its own class, and the daily page also receives the
                    // begin month as tbDate.
                    opera.createUrl((row, url) -> {
                        url.setSite("TSchCurrentSale02.saleDay");
                        url.putParam("partClass", row.getString("Class1_"));
                        url.putParam("tbDate", beginYm);
                    });
                } else {
                    opera.setValue(Lang.as("按月统计"));
                    opera.createUrl((row, url) -> {
                        url.setSite("TSchCurrentSale02.saleYM");
                        url.putParam("partClass", row.getString("Class1_"));
                    });
                }
            }

            // The totals section sums five numeric columns over every row of dataOut.
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // The totals cover every record in dataOut, not just the page being displayed.
            SumRecord sum = new SumRecord(dataOut);
            // ProfitRate_ is not summed, because summing percentages would be meaningless. The
            // overall rate is derived below from the summed profit and amount.
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            // The rate is profit over amount times 100, passed to Utils.roundTo with -2. For
            // example, profit 250 on amount 800 gives 31.25. It is skipped when the summed amount
            // is zero, since the double division would yield an infinite or NaN rate.
            if (amount != 0d)
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));

            //导出excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link carries the service id and the export key returned by this call to
            // the export route.
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("导出XLS"));
            url.setSite("TSchCurrentSale02.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A message stored under "msg" in the buffer is shown once and then blanked, so it
            // does not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * Hands the Excel export to ExportExcelQueue, passing this form's id and the export route.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchCurrentSale02", "TSchCurrentSale02.export");
    }

    /**
     * Monthly breakdown for one major class. It reuses the main page's saved criteria and calls
     * TAppHistorySaleAnalyse.download_ByClass with a date range built from the saved months.
     */
    public IPage saleYM() throws ParseException {
        // The left menu links back to the main report.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale02", Lang.as("商品大类统计"));
        header.setPageTitle(Lang.as("按月统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品大类统计"));

        //从商品大类子页面接收传参-客户编号、地区、客户类别
        String beginYM = null;
        // These locals are declared outside the try so they stay usable after the buffer is
        // closed.
        String endYM = null;
        String currency = null;
        String cusCode = null;
        String area1 = null;
        String area2 = null;
        String area3 = null;
        String cusType = null;
        // This buffer is the one the main page writes. The criteria here are whatever the last
        // search there saved.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale02")) {
            beginYM = jspPage.getValue(buff, "BeginYM_");
            endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            cusCode = jspPage.getValue(buff, "CusCode_");
            area1 = jspPage.getValue(buff, "Area1_");
            area2 = jspPage.getValue(buff, "Area2_");
            area3 = jspPage.getValue(buff, "Area3_");
            cusType = jspPage.getValue(buff, "CusType_");
        }

        // 查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale02.saleYM")) {
            //从上页获取当前大类
            String partClass = jspPage.getValue(buff, "partClass");
            // The help line shows the class currently being broken down.
            section1.addLine("%s：%s", Lang.as("当前大类"), partClass);

            //月份范围校验
            if (Utils.isEmpty(beginYM)) {
                // A missing begin or end month falls back to the current year-month, so the range
                // below can always be built.
                beginYM = new Datetime().getYearMonth();
            }
            if (Utils.isEmpty(endYM)) {
                endYM = new Datetime().getYearMonth();
            }

            // The months are widened to full-month bounds. For example, 202403 to 202405 becomes
            // the first day of March through the last day of May.
            String YearMonthBegin = new Datetime(beginYM).toMonthBof().toString();
            String YearMonthEnd = new Datetime(endYM).toMonthEof().toString();


            // The head is built by hand: the class comes from this page, while currency, customer,
            // area and customer type come from the main page's buffer.
            DataRow headIn = new DataRow();
            headIn.setValue("YearMonthBegin", YearMonthBegin);
            headIn.setValue("YearMonthEnd", YearMonthEnd);
            headIn.setValue("Class1_", partClass);
            headIn.setValue("Currency_", currency);
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("Area1_", area1);
            headIn.setValue("Area2_", area2);
            headIn.setValue("Area3_", area3);
            headIn.setValue("CusType_", cusType);

            // On failure only the message is shown, with no list or totals.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByClass.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Same phone/grid split and 50-row scroll page as the main report, with one row per
            // YearMonth instead of per class.
            if (isPhone()) {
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
                line1.slot1(style.getString(Lang.as("统计年月"), "YearMonth").hideTitle(true));
                // Every month row links to the daily page for that month. The lambda reads
                // YearMonth from dataOut's current record.
                line1.slot2(style.getOpera(() -> new UrlRecord().setSite("TSchCurrentSale02.saleDay").putParam("partClass", partClass)
                        .putParam("tbDate", dataOut.getString("YearMonth")).getUrl()));

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                line2.slot1(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                line3.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                line4.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> {
                    return dataOut.getDouble("ProfitRate_") + "%";
                }));
            } else {
                // The desktop view is a flip-paged grid with one row per month.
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
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4).createText((row, html) -> html.println(row.getDouble("ProfitRate_") + "%"));
                OperaField opera = new OperaField(grid);
                // An empty short name is given to the operation column.
                opera.setShortName("");
                opera.setValue(Lang.as("内容"));
                // Unlike the main page, the class here is the page-level partClass, and the
                // per-row value is the month passed as tbDate.
                opera.createUrl((row, url) -> {
                    url.setSite("TSchCurrentSale02.saleDay");
                    url.putParam("partClass", partClass);
                    url.putParam("tbDate", row.getString("YearMonth"));
                });
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));

            // Totals are computed the same way as on the main page: five summed columns, with the
            // rate recomputed only for a non-zero amount.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "SpareNum_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            if (amount != 0d)
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
        }
        return jspPage;
    }

    /**
     * Daily breakdown for one class. It combines the class from the monthly page's buffer, the
     * main page's criteria and a date-range form of its own, then calls downloadDay_ByClass.
     */
    public IPage saleDay() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale02", Lang.as("商品大类统计"));
        header.setPageTitle(Lang.as("商品大类按日统计"));

        String partClass = null;
        String cusCode = null;
        String area1 = null;
        String area2 = null;
        String area3 = null;
        String cusType = null;
        // The class is read through the monthly page's buffer key, not this page's.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale02.saleYM")) {
            partClass = jspPage.getValue(buff, "partClass");
        }

        //条件变量
        String currency = null;
        // When the saved months differ, the user reached this page through the monthly breakdown,
        // so a second left-menu entry leads back there. When they match, only the main report is
        // linked.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale02")) {
            String beginYM = jspPage.getValue(buff, "BeginYM_");
            String endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            cusCode = jspPage.getValue(buff, "CusCode_");
            area1 = jspPage.getValue(buff, "Area1_");
            area2 = jspPage.getValue(buff, "Area2_");
            area3 = jspPage.getValue(buff, "Area3_");
            cusType = jspPage.getValue(buff, "CusType_");

            if (!beginYM.equals(endYM)) {
                header.addLeftMenu("TSchCurrentSale02.saleYM", Lang.as("按月统计") + "：" + partClass);
            }
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("商品大类按日统计"));
        section1.addLine("%s：%s", Lang.as("当前大类"), partClass);

        // 查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale02.saleDay")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale02.saleDay").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_saleDay_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            //从按月子页面接收传入的年月份（统计单日）
            String tbDate = jspPage.getValue(buff, "tbDate");

            // The date range starts from the values saved on an earlier visit to this page.
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");

            // A month passed from a link overrides the saved range with that month's bounds. For
            // example, tbDate 202404 gives 2024-04-01 to 2024-04-30.
            if (!"".equals(tbDate)) {
                dateFrom = new Datetime(tbDate).toMonthBof().getDate();
                dateTo = new Datetime(tbDate).toMonthEof().getDate();
            }

            //查询条件-单据日期
            if (getRequest().getParameter("submit") != null) {
                buff.setValue("tbDate", "");
            }
            // Both dates are required and must match yyyy-MM-dd.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)));
            // The chosen range is put both in the data row as the form's initial value and in the
            // buffer so it persists.
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.buffer().setValue("TBDate_From", dateFrom);
            search.dataRow().setValue("TBDate_To", dateTo);
            search.buffer().setValue("TBDate_To", dateTo);

            //动态加载查询条件
            search.loadConfig(this);

            // Reading the request after the defaults lets submitted dates take precedence.
            search.readAll(getRequest(), "submit");

            // The head starts from the form row, carrying TBDate_From and TBDate_To. The class and
            // the main-page criteria are added after the copy, so they win over any same-named
            // form field.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("Class1_", partClass);
            headIn.setValue("Currency_", currency);
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("Area1_", area1);
            headIn.setValue("Area2_", area2);
            headIn.setValue("Area3_", area3);
            headIn.setValue("CusType_", cusType);

            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.downloadDay_ByClass.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones show a two-slot first line with the row number and the date as a date-only
            // string. Other devices show a grid with a date column.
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
                // The date is read from dataOut's current record and rendered without a title.
                line1.slot1(styleCommon.getCustomHideTitle(Lang.as("统计日期"), "TBDate_", () -> {
                    return dataOut.getDatetime("TBDate_").getDate();
                }));

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                line2.slot1(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));

                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                line3.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));

                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                line4.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> {
                    return dataOut.getDouble("ProfitRate_") + "%";
                }));
            } else {
                // The desktop grid has no operation column, since this is the last drill-down
                // level.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new DateField(grid, Lang.as("统计日期"), "TBDate_");
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4).createText((row, html) -> html.println(row.getDouble("ProfitRate_") + "%"));
            }
            // Same totals as the other pages. Here the spare-quantity item is labelled "内含备品"
            // instead of "备品数量".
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
            if (amount != 0d)
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));

            //导出excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("导出XLS"));
            // This export goes to the details route, which exports with this daily page's form id.
            url.setSite("TSchCurrentSale02.exportDetails");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A pending message in this page's buffer is shown once and then blanked.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the daily-detail export to ExportExcelQueue, pairing the saleDay form id with the
     * details route.
     */
    public IPage exportDetails() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchCurrentSale02.saleDay", "TSchCurrentSale02.exportDetails");
    }


    /**
     * Dispatch is delegated unchanged to the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
