/*
 * Builds a three-level sales report grouped by salesperson. The execute method shows totals per
 * salesperson for a year-month range. The saleYM method splits one salesperson's figures by month,
 * and saleDay lists that salesperson's document lines for a date range. The levels share filters
 * through per-user memory buffers: execute writes its search fields under the key
 * "TSchCurrentSale04" and the drill-down pages read BeginYM_, EndYM_, Currency_, Brand_ and
 * CusCode_ back from it, while salesCode is read under the "TSchCurrentSale04.saleYM" key. Each
 * page calls a trade service, renders rows as a scrolling chunk on phones or a paged grid
 * otherwise, and adds toolbar totals; export and exportDay queue Excel exports for the links those
 * pages emit.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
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
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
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
 * Registered as a report form behind the sell.report.total permission. Prototype scope makes the
 * container build a new instance each time one is requested, so the autowired fields and form
 * state are not held in a shared singleton.
 */
@Webform(module = "TOrd", name = "主责业务统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchCurrentSale04 extends CustomForm {
    /**
     * Resolves a salesperson code to a display name for the help lines in saleYM and saleDay.
     */
    @Autowired
    private UserList userList;
    /**
     * Used only by execute, to fill the currency choices and the default Currency_ value when the
     * currency-rate menu is available.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Entry page. It reads the search form, calls download_BySales with the whole search row, and
     * renders one row per salesperson with a drill-down link. It then adds summed totals and an
     * export link. Any service failure returns the page early with only the message.
     */
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("主责业务统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 操作说明
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("主责业务统计"));
        section1.addLine(Lang.as("优惠数量和优惠金额指的是单据中临时优惠虚拟商品的数量和金额"));

        // The buffer key matches the one saleYM and saleDay open, so whatever is stored here
        // becomes their filter set. Try-with-resources closes the buffer on every return path,
        // including the early return on service failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale04")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });
            // 条件检索
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale04").buffer(buff).dataRow(new DataRow()).strict(false);
            // This display mode is passed only to the brand and currency blocks. The customer,
            // date and salesperson blocks keep their own default display.
            int display = ViewDisplay.默认隐藏.ordinal();
            // 默认使用手机端模板，非手机端改用PC模板并改为选择显示
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search" + "_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 客户
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getCodeName(Lang.as("搜索客户"), "CusCode_", DialogConfig.showCusDialog()).placeholder(Lang.as("请点击获取客户"))));
            // 起始年月
            search.addBlock(formStyle.getDatetime(Lang.as("起始年月"), "BeginYM_").placeholder("yyyyMM")
                    .pattern("\\d{4}\\d{2}").setKind(DatetimeKindEnum.YearMonth)
                    .required(true));
            // 截止年月
            search.addBlock(formStyle.getDatetime(Lang.as("截止年月"), "EndYM_").placeholder("yyyyMM")
                    .pattern("\\d{4}\\d{2}").setKind(DatetimeKindEnum.YearMonth)
                    .required(true));
            // 预设当前年月
            search.dataRow().setValue("BeginYM_", new Datetime().getYearMonth());
            // Both ends default to the current month, so a first visit queries a single month and
            // the drill-down links go straight to saleDay. The presets are set before readAll so
            // that submitted or buffered values can replace them.
            search.dataRow().setValue("EndYM_", new Datetime().getYearMonth());
            // 商品品牌
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .placeholder(Lang.as("请点击选择商品品牌")).dialog(DialogConfig.showBrandDialog())).display(display);
            // 业务人员
            search.addBlock(formStyle.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showsalesmanDialog()).placeholder(Lang.as("请点击获取业务人员")));
            // 外币核算选项
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // An insertion-ordered map keeps the currency options in the order loadToMap adds
                // them. If the menu check fails, no Currency_ block is added and Currency_ is not
                // preset here.
                var currencyMap = new LinkedHashMap<String, String>();
                // loadToMap fills currencyMap with the selectable currencies and returns the
                // string used as the preset Currency_ value.
                var currencyString = currencyRate.loadToMap(this, currencyMap);
                // 默认使用已设定的币别
                search.dataRow().setValue("Currency_", currencyString);
                search.addBlock(formStyle.getString(Lang.as("币别"), "Currency_").toMap(currencyMap)).display(display);
            }
            // Config is loaded before readAll so the request read happens on the fully configured
            // form.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The year-month range is written to the buffer explicitly because saleYM and saleDay
            // read BeginYM_ and EndYM_ from this buffer key, not from the request.
            search.buffer().setValue("BeginYM_", search.dataRow().getString("BeginYM_"));
            search.buffer().setValue("EndYM_", search.dataRow().getString("EndYM_"));
            // The service receives every field of the search row (customer, both year-months,
            // brand, salesperson and, when present, currency) exactly as read from the form.
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_BySales.callLocal(this, search.dataRow());
            // On failure the grid, totals and export link are all skipped; only the service
            // message is shown.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Captured as effectively final locals so the link lambdas below can compare them when
            // each row is rendered.
            String beginYm = search.dataRow().getString("BeginYM_");
            String endYm = search.dataRow().getString("EndYM_");

            if (isPhone()) {
                // The phone layout is a scrolling chunk of stacked blocks, one card per
                // salesperson row, instead of the grid used on other devices.
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var scrollMutiPage = new ScrollMutiPage();
                // Fifty rows are loaded per scroll step.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                var style = chunk.defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();
                // 业务名称
                var line1 = new VuiBlock3101(chunk);
                line1.slot0(style.getIt());
                // The url lambda reads dataOut's current record when it is called, so the code in
                // the link follows the row being rendered.
                line1.slot1(style.getRowString(Lang.as("业务名称"), "SalesName").url(() -> String.format("UserInfo?code=%s", dataOut.getString("SalesCode_"))));
                // The link target depends on the range. For 202401 to 202401 the link is saleDay
                // with salesCode and tbDate=202401, and saleDay expands that to the month's first
                // and last dates. For 202401 to 202403 it goes to saleYM with only salesCode,
                // because saleYM takes the range from the buffer.
                line1.slot2(style.getOpera(() -> {
                    if (beginYm.equals(endYm)) {
                        return new UrlRecord().setSite("TSchCurrentSale04.saleDay")
                                .putParam("salesCode", dataOut.getString("SalesCode_"))
                                .putParam("tbDate", beginYm).getUrl();
                    } else
                        return new UrlRecord().setSite("TSchCurrentSale04.saleYM")
                                .putParam("salesCode", dataOut.getString("SalesCode_")).getUrl();
                }).text(beginYm.equals(endYm) ? Lang.as("内容") : Lang.as("按月统计")));
                // 总数量&内含备品
                var line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("总数量"), "Num_"));
                line2.slot1(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));
                // 批发金额&零售金额
                var line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("批发金额"), "OutAmount_"));
                line3.slot1(style.getRowNumber(Lang.as("零售金额"), "ListAmount_"));
                // 优惠数量&优惠金额
                var line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("优惠数量"), "VirtualNum"));
                line4.slot1(style.getRowNumber(Lang.as("优惠金额"), "VirtualAmount"));
                // 总金额&成本
                var line5 = new VuiBlock2101(chunk);
                line5.slot0(style.getRowNumber(Lang.as("总金额"), "Amount_"));
                line5.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                // 毛利&毛利率
                var line6 = new VuiBlock2101(chunk);
                line6.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                // The rate is shown exactly as the service returned it, with "%" appended by
                // string concatenation; for example 12.5 becomes "12.5%". No rounding is applied
                // here.
                line6.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> dataOut.getDouble("ProfitRate_") + "%"));
                // 计算提成金额
                if ("214001".equals(getCorpNo())) {
                    // The commission block appears only when the corporation number equals this
                    // literal. The same check guards the grid column and the total below.
                    new VuiBlock1101(chunk).slot0(style.getRowNumber(Lang.as("提成金额"), "CommissionAmount_"));
                }
            } else {
                // Non-phone layout: a flip-paged grid over the same dataOut, with the same columns
                // as the phone cards.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new UserField(grid, Lang.as("业务名称"), "SalesCode_", "SalesName");
                new DoubleField(grid, Lang.as("总数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("批发金额"), "OutAmount_", 4);
                new DoubleField(grid, Lang.as("优惠数量"), "VirtualNum", 4);
                new DoubleField(grid, Lang.as("优惠金额"), "VirtualAmount", 4);
                new DoubleField(grid, Lang.as("零售金额"), "ListAmount_", 4);
                new DoubleField(grid, Lang.as("总金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // createText replaces the default cell output so the rate is printed with a
                // trailing "%".
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4).createText((record, html) -> {
                    html.println(record.getDouble("ProfitRate_") + "%");
                });
                // 计算提成金额
                if ("214001".equals(getCorpNo())) {
                    new DoubleField(grid, Lang.as("提成金额"), "CommissionAmount_", 4);
                }
                OperaField opera = new OperaField(grid);
                // Uses the same single-month versus multi-month rule as the phone layout, so both
                // layouts drill down to the same page.
                if (beginYm.equals(endYm)) {
                    opera.setValue(Lang.as("内容"));
                    opera.createUrl((record, url) -> {
                        url.setSite("TSchCurrentSale04.saleDay");
                        url.putParam("salesCode", record.getString("SalesCode_"));
                        // tbDate carries the yyyyMM value of beginYm; saleDay turns it into the
                        // first and last date of that month.
                        url.putParam("tbDate", beginYm);
                    });
                } else {
                    opera.setValue(Lang.as("按月统计"));
                    opera.createUrl((record, url) -> {
                        url.setSite("TSchCurrentSale04.saleYM");
                        url.putParam("salesCode", record.getString("SalesCode_"));
                    });
                }
            }
            // 数据合计
            var section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // 合计各字段的金额
            var sum = new SumRecord(dataOut);
            // SumRecord totals these fields over every row of dataOut. CommissionAmount_ is summed
            // even when its total is not shown.
            sum.addField("Num_", "SpareNum_", "OutAmount_", "VirtualNum", "VirtualAmount", "ListAmount_", "Amount_", "CostAmount_", "Profit_", "CommissionAmount_").run();
            // 总数量
            new StrongItem(section2).setName(Lang.as("总数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName(Lang.as("批发金额")).setValue(sum.getDouble("OutAmount_"));
            new StrongItem(section2).setName(Lang.as("优惠数量")).setValue(sum.getDouble("VirtualNum"));
            new StrongItem(section2).setName(Lang.as("优惠金额")).setValue(sum.getDouble("VirtualAmount"));
            new StrongItem(section2).setName(Lang.as("零售金额")).setValue(sum.getDouble("ListAmount_"));
            // The amount and profit totals are kept in locals because the overall rate is derived
            // from them below.
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("总金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            // The overall rate comes from the summed totals, not from averaging the per-row
            // ProfitRate_ values. For example, profit 250 on amount 1000 gives 25. The zero check
            // avoids dividing by zero; with no sales amount the rate item is left out.
            if (amount != 0.0)
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
            // 计算提成金额
            if ("214001".equals(getCorpNo()))
                new StrongItem(section2).setName(Lang.as("提成金额")).setValue(sum.getDouble("CommissionAmount_"));
            // The export link carries this query's service id and export key to the export action.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            var url = section3.addUrl();
            url.setName(Lang.as("导出XLS"));
            url.setSite("TSchCurrentSale04.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // A pending buffered message is shown once, then blanked so it does not reappear on
            // the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export. It passes the form name and the export site that execute's link
     * points to.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchCurrentSale04", "TSchCurrentSale04.export");
    }

    /**
     * Second level. It shows one salesperson's figures per month across the range chosen on
     * execute, with a link per month to saleDay.
     */
    public IPage saleYM() throws ParseException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale04", Lang.as("主责业务统计"));
        header.setPageTitle(Lang.as("按月统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 操作说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("主责业务统计"));
        // 获取上一页面的值
        String beginYM = null, endYM = null, currency = null, brand = null, cusCode = null;
        // This first buffer only supplies execute's filters and is closed before the salesperson
        // buffer is opened.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale04")) {
            beginYM = jspPage.getValue(buff, "BeginYM_");
            endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            brand = jspPage.getValue(buff, "Brand_");
            cusCode = jspPage.getValue(buff, "CusCode_");
        }
        // 数据内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale04.saleYM")) {
            // The salesperson code comes through the "TSchCurrentSale04.saleYM" buffer key, which
            // is also the key saleDay reads it from.
            String salesCode = jspPage.getValue(buff, "salesCode");
            // Without a salesperson there is nothing to break down, so the page returns with a
            // message before any service call.
            if ("".equals(salesCode)) {
                jspPage.setMessage(Lang.as("业务人员代码不允许为空！"));
                return jspPage;
            }
            // The name lookup feeds only the help line and has no effect on the query.
            String salsesName = userList.getName(salesCode);
            section1.addLine("%s：%s", Lang.as("业务人员"), salsesName);
            // 当上页面时间为空时，默认统计当前年月
            if (Utils.isEmpty(beginYM))
                beginYM = new Datetime().getYearMonth();
            // Missing ends fall back to the current month, so opening this page without a prior
            // search still shows one month.
            if (Utils.isEmpty(endYM))
                endYM = new Datetime().getYearMonth();
            // Year-months are widened to whole months. For 202401 to 202403, the begin value is
            // the start of January 1 and the end value is the end of March 31, so both edge months
            // are fully included.
            String YearMonthBegin = new Datetime(beginYM).toMonthBof().toString();
            String YearMonthEnd = new Datetime(endYM).toMonthEof().toString();
            // The request row is built by hand because this page has no search form. It combines
            // execute's currency, brand and customer filters with this page's salesperson.
            DataRow headIn = new DataRow();
            headIn.setValue("YearMonthBegin", YearMonthBegin);
            headIn.setValue("YearMonthEnd", YearMonthEnd);
            headIn.setValue("SalesCode_", salesCode);
            headIn.setValue("Currency_", currency);
            headIn.setValue("Brand_", brand);
            headIn.setValue("CusCode_", cusCode);
            // This page calls the history-sale analysis service, not the current-sale service used
            // by execute and saleDay.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_BySales.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (isPhone()) {
                // 手机端子表
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                var style = chunk.defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();
                // 统计年月
                var line1 = new VuiBlock3101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(style.getString(Lang.as("统计年月"), "YearMonth").hideTitle(true));
                // Each month's link passes the captured salesCode and that row's YearMonth as
                // tbDate, so saleDay opens on exactly that month.
                line1.slot2(style.getOpera(() -> {
                    return new UrlRecord().setSite("TSchCurrentSale04.saleDay")
                            .putParam("salesCode", salesCode)
                            .putParam("tbDate", dataOut.getString("YearMonth")).getUrl();
                }));
                // 总数量&备品数量
                var line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("总数量"), "Num_"));
                line2.slot1(style.getRowNumber(Lang.as("备品数量"), "SpareNum_"));
                // 批发金额&零售金额
                var line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("批发金额"), "OutAmount_"));
                line3.slot1(style.getRowNumber(Lang.as("零售金额"), "ListAmount_"));
                // 优惠数量&优惠金额
                var line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("优惠数量"), "VirtualNum"));
                line4.slot1(style.getRowNumber(Lang.as("优惠金额"), "VirtualAmount"));
                // 总金额&成本
                var line5 = new VuiBlock2101(chunk);
                line5.slot0(style.getRowNumber(Lang.as("总金额"), "Amount_"));
                line5.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                // 毛利&毛利率
                var line6 = new VuiBlock2101(chunk);
                line6.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                line6.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> dataOut.getDouble("ProfitRate_") + "%"));
                // 计算提成金额
                if ("214001".equals(getCorpNo())) {
                    new VuiBlock1101(chunk).slot0(style.getRowNumber(Lang.as("提成金额"), "CommissionAmount_"));
                }
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                // Each grid row is one month, identified by its YearMonth value.
                new StringField(grid, Lang.as("统计年月"), "YearMonth", 6);
                new DoubleField(grid, Lang.as("总数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("备品数量"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("批发金额"), "OutAmount_", 4);
                new DoubleField(grid, Lang.as("优惠数量"), "VirtualNum", 4);
                new DoubleField(grid, Lang.as("优惠金额"), "VirtualAmount", 4);
                new DoubleField(grid, Lang.as("零售金额"), "ListAmount_", 4);
                new DoubleField(grid, Lang.as("总金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4).createText((record, html) -> {
                    html.println(record.getDouble("ProfitRate_") + "%");
                });
                // 计算提成金额
                if ("214001".equals(getCorpNo()))
                    new DoubleField(grid, Lang.as("提成金额"), "CommissionAmount_", 4);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("内容"));
                // The link for each row uses the page's single salesCode, with only the month
                // taken from the record.
                opera.createUrl((record, url) -> {
                    url.setSite("TSchCurrentSale04.saleDay");
                    url.putParam("salesCode", salesCode);
                    url.putParam("tbDate", record.getString("YearMonth"));
                });
            }
            // 数据合计
            var section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // 合计各字段的金额
            var sum = new SumRecord(dataOut);
            // Totals cover the same fields as execute, summed over the monthly rows.
            sum.addField("Num_", "SpareNum_", "OutAmount_", "VirtualNum", "VirtualAmount", "ListAmount_", "Amount_", "CostAmount_", "Profit_", "CommissionAmount_").run();
            // 总数量
            new StrongItem(section2).setName(Lang.as("总数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName(Lang.as("批发金额")).setValue(sum.getDouble("OutAmount_"));
            new StrongItem(section2).setName(Lang.as("优惠数量")).setValue(sum.getDouble("VirtualNum"));
            new StrongItem(section2).setName(Lang.as("优惠金额")).setValue(sum.getDouble("VirtualAmount"));
            new StrongItem(section2).setName(Lang.as("零售金额")).setValue(sum.getDouble("ListAmount_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("总金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            // The zero guard and profit-over-amount rate work as on execute, using this
            // salesperson's totals.
            if (amount != 0.0)
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
            // 计算提成金额
            if ("214001".equals(getCorpNo()))
                new StrongItem(section2).setName(Lang.as("提成金额")).setValue(sum.getDouble("CommissionAmount_"));
        }
        return jspPage;
    }

    /**
     * Third level. It lists one salesperson's document lines for a date range that can be refined
     * with its own date search. It reads the salesperson from the saleYM buffer key and the other
     * filters from execute's buffer.
     */
    public IPage saleDay() throws ParseException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale04", Lang.as("主责业务统计"));
        header.setPageTitle(Lang.as("按日统计"));
        // 获取上一页面的值
        String salesCode, currency = null, brand = null, cusCode = null;
        // The salesperson is read under the saleYM key for both entry paths: execute's
        // single-month link and saleYM's per-month link.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale04.saleYM")) {
            salesCode = jspPage.getValue(buff, "salesCode");
            if ("".equals(salesCode)) {
                jspPage.setMessage(Lang.as("业务人员代码不允许为空！"));
                return jspPage;
            }
        }
        // Currency, brand and customer are reused from execute. The year-months here only decide
        // whether to offer a way back to the monthly page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale04")) {
            String beginYM = jspPage.getValue(buff, "BeginYM_");
            String endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            brand = jspPage.getValue(buff, "Brand_");
            cusCode = jspPage.getValue(buff, "CusCode_");
            // The back link to saleYM is added only when the range spans more than one month,
            // matching execute's link choice; a single-month range never passes through saleYM.
            if (!beginYM.equals(endYM))
                header.addLeftMenu("TSchCurrentSale04.saleYM", Lang.as("按月统计"));
        }
        // The toolbar is created after the header menus are set.
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 操作说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("业务人员按日统计"));
        String salesName = userList.getName(salesCode);
        section1.addLine("%s：%s", Lang.as("业务人员"), salesName);
        // 数据内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale04.saleDay")) {
            // 筛选单据日期
            VuiForm search = new VuiForm(jspPage.getContent());
            // This form has its own buffer key, so the date range picked here is kept apart from
            // execute's filters.
            search.action("TSchCurrentSale04.saleDay").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_saleDay_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // tbDate is the yyyyMM month passed by the drill-down links; TBDate_From and TBDate_To
            // hold a range from earlier requests to this page.
            String tbDate = jspPage.getValue(buff, "tbDate");
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            // A non-empty tbDate overrides any stored range with that month's first and last
            // dates; for example 202402 gives 2024-02-01 to 2024-02-29. When the request has a
            // submit parameter, the stored tbDate is blanked so the month stops overriding the
            // dates on later visits.
            if (!"".equals(tbDate)) {
                dateFrom = new Datetime(tbDate).toMonthBof().getDate();
                dateTo = new Datetime(tbDate).toMonthEof().getDate();
            }
            // 提交更新
            if (getRequest().getParameter("submit") != null)
                buff.setValue("tbDate", "");
            // The date range is required and each end must match the yyyy-MM-dd pattern.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").required(true).placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            // 预设值更新
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.buffer().setValue("TBDate_From", dateFrom);
            search.dataRow().setValue("TBDate_To", dateTo);
            search.buffer().setValue("TBDate_To", dateTo);
            search.loadConfig(this);
            // readAll runs after the presets, so a submitted date range replaces the month derived
            // from tbDate.
            search.readAll(getRequest(), "submit");
            DataRow headIn = new DataRow();
            // The request takes every value read by the form, mainly TBDate_From and TBDate_To,
            // and then adds the salesperson and execute's filters on top.
            headIn.copyValues(search.dataRow());
            headIn.setValue("SalesCode_", salesCode);
            headIn.setValue("Currency_", currency);
            headIn.setValue("Brand_", brand);
            headIn.setValue("CusCode_", cusCode);
            // Uses the detail download of the current-sale service, so rows here are document
            // lines rather than per-salesperson totals.
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_BySaleDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (isPhone()) {
                // 手机端子表
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                var style = chunk.defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();
                // 品名规格
                var line1 = new VuiBlock2101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // 单号&数量
                var line2 = new VuiBlock2101(chunk);
                line2.slot0(styleCommon.getTBLinkField(Lang.as("单据编号"), "TBNo_").row());
                line2.slot1(style.getRowNumber(Lang.as("数量"), "Num_"));
                // ratio(2, 1) gives the first slot twice the width of the second.
                line2.ratio(2, 1);
                // 单据日期&客户简称
                var line3 = new VuiBlock2101(chunk);
                // getDate keeps only the date part of TBDate_, dropping any time of day.
                line3.slot0(styleCommon.getCustomRowString(Lang.as("单据日期"), "TBDate_", () -> {
                    return dataOut.getDatetime("TBDate_").getDate();
                }));
                line3.slot1(style.getRowString(Lang.as("客户简称"), "CusName_").url(() -> String.format("CusInfo?code=%s", dataOut.getString("CusCode_"))));
                line3.ratio(2, 1);
                // 数量&标准价
                var line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("数量"), "Num_"));
                line4.slot1(style.getRowNumber(Lang.as("标准价"), "GoodUP_"));
                line4.ratio(2, 1);
                // 折数&单价
                var line5 = new VuiBlock2101(chunk);
                line5.slot0(style.getRowNumber(Lang.as("折数"), "Discount_"));
                line5.slot1(style.getRowNumber(Lang.as("单价"), "OriUP_"));
                line5.ratio(2, 1);
                // 金额&赠品数量
                if ("214001".equals(getCorpNo())) {
                    // 金额、赠品数量、提成比例
                    var line6 = new VuiBlock3101(chunk);
                    // For that corporation number the block grows to three equal slots to add the
                    // commission ratio SalesScale_.
                    line6.slot0(style.getRowNumber(Lang.as("金额"), "Amount_"));
                    line6.slot1(style.getRowNumber(Lang.as("赠品数量"), "SpareNum_"));
                    line6.slot2(style.getRowNumber(Lang.as("提成比例"), "SalesScale_"));
                    line6.ratio(1, 1, 1);
                } else {
                    var line6 = new VuiBlock2101(chunk);
                    line6.slot0(style.getRowNumber(Lang.as("金额"), "Amount_"));
                    line6.slot1(style.getRowNumber(Lang.as("赠品数量"), "SpareNum_"));
                    line6.ratio(2, 1);
                }
                // 商品类别
                new VuiBlock1101(chunk).slot0(styleCommon.getPartClassField().row());
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                // The category path joins Class1_ with Class2_ and Class3_, adding each with a "-"
                // only when it is non-empty. For example, A, B and empty gives "A-B", and A, empty
                // and C gives "A-C".
                new StringField(grid, Lang.as("商品类别"), "Class1_", 6).createText((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_"))) {
                        partClass1 += "-" + record.getString("Class2_");
                    }
                    if (!"".equals(record.getString("Class3_"))) {
                        partClass1 += "-" + record.getString("Class3_");
                    }
                    html.print(partClass1);
                });
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("赠品数量"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
                new DoubleField(grid, Lang.as("折数"), "Discount_", 4);
                new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                new DoubleField(grid, Lang.as("金额"), "Amount_", 4);
                if ("214001".equals(getCorpNo()))
                    new DoubleField(grid, Lang.as("提成比例"), "SalesScale_", 4);
            }
            // 数据合计
            var section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // 合计各字段的金额
            var sum = new SumRecord(dataOut);
            // The detail page totals only quantity, spare quantity and amount; it has no profit or
            // rate totals.
            sum.addField("Num_", "SpareNum_", "Amount_").run();
            // 数量，赠品数量，金额
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("赠品数量")).setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));
            // 导出
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link points to exportDay and carries this detail query's service id and
            // export key.
            section3.addUrl().setSite("TSchCurrentSale04.exportDay").setName(Lang.as("导出到Excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // A pending buffered message is read under this page's own key, shown once, then
            // blanked.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the Excel export for the daily detail page, naming saleDay as the source form and
     * exportDay as the export site.
     */
    public IPage exportDay() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchCurrentSale04.saleDay", "TSchCurrentSale04.exportDay");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatching by funcId is left entirely to the base class's callDefault.
        return super.callDefault(funcId);
    }
}
