/*
 * Builds a sales report that totals sales by customer area, with drill-down pages for monthly,
 * daily and per-product figures. execute reads the area, the year-month range and an optional
 * currency. It stores the range in a per-user buffer keyed by the form name and calls the
 * current-sales service. Its rows link to saleYM when the range spans several months, to saleDay
 * when it covers one month, and always to proDetail. saleYM, saleDay and proDetail read the range
 * and currency back from that buffer, and the area from the buffer keyed by saleYM. So the user's
 * conditions reach them only after execute has run; saleYM falls back to the current month when
 * the range is empty. Each page renders a scrolling card list on phones and a paged grid
 * otherwise, followed by a totals bar summed from the service output.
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
import cn.cerc.ui.grid.lines.AbstractGridLine;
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
import site.diteng.common.crm.forms.ui.CusField;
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
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.forms.ui.PartClassField;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the form as a management-report menu entry under module TOrd, guarded by the
 * sell.report.total permission; prototype scope makes Spring create a new instance for each
 * lookup.
 */
@Webform(module = "TOrd", name = "客户区域统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TSchCurrentSale06 extends CustomForm {

    /**
     * Injected currency source, used only in execute to fill the currency choices and to supply
     * the default Currency_ value.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /* 条件参数说明
        1.SearchText_：商品查询
        2.SalesArea_：销售区域
        3.Brand_：商品品牌
        4.Currency_：币别
        5.BeginYM_：起始年月
        6.EndYM_：截止年月
        7.TBDate_From：单号日期从
        8.TBDate_To：单号日期至
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        // Every page method starts the same way: it builds a fresh page, sets the header and adds
        // a help section to the bottom toolbar, all before any service call.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("客户区域统计"));

        // 底部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 显示提示信息
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("客户区域统计"));

        // The buffer is keyed by the user code and the form name and is closed when the block
        // ends. saleYM, saleDay and proDetail open the same key to read BeginYM_, EndYM_ and
        // Currency_, and saleDay also writes its TBDate_From and TBDate_To into it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale06")) {
            // 清除隐藏的搜索条件
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // 搜索窗体
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form posts back to execute itself, so submitting a search reruns this whole
            // method with the new conditions.
            search.action("TSchCurrentSale06").buffer(buff).dataRow(new DataRow()).strict(false);
            // The template id is the class simple name plus a suffix; proDetail reuses the same id
            // on phones.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 区域选择
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("区域选择"), "SalesArea_")
                    .dialog(DialogConfig.showCusAreaDialog())
                    .placeholder(Lang.as("请点击选择客户区域"))));
            // 日期参数设置
            search.addBlock(formStyle.getDatetime(Lang.as("起始年月"), "BeginYM_")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM").pattern("\\d{4}\\d{2}")
                    .required(true));
            // The default is set before readAll, so any submitted BeginYM_ replaces it; with no
            // input, both bounds equal the current month and the rows link to saleDay.
            search.dataRow().setValue("BeginYM_", new Datetime().getYearMonth());
            search.addBlock(formStyle.getDatetime(Lang.as("截止年月"), "EndYM_")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM").pattern("\\d{4}\\d{2}")
                    .required(true));
            search.dataRow().setValue("EndYM_", new Datetime().getYearMonth());
            // 币别选择
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // currencyMap starts empty and is filled by loadToMap; a LinkedHashMap keeps the
                // options in the order they were inserted.
                LinkedHashMap<String, String> currencyMap = new LinkedHashMap<String, String>();
                // loadToMap fills currencyMap, which the next line uses, and its return value
                // becomes the default Currency_. The whole block is skipped unless the
                // currency-rate menu is ordered, so otherwise this method never sets Currency_.
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString(Lang.as("币别"), "Currency_").toMap(currencyMap));
            }
            // 加载配置并读取提交的条件
            search.loadConfig(this);
            // Runs after all the defaults are written to the row, so the submitted values take
            // precedence over them.
            search.readAll(this.getRequest(), "submit");

            // 保存搜索条件
            search.buffer().setValue("BeginYM_", search.dataRow().getString("BeginYM_"));
            // Writes the final range to the buffer so the drill-down pages read exactly what this
            // page queried, including the current-month defaults when nothing was submitted.
            search.buffer().setValue("EndYM_", search.dataRow().getString("EndYM_"));

            // 按区域统计销售数据
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByCusArea.callLocal(this, search.dataRow());
            // On failure the page shows only the service message; the results, totals, export link
            // and any buffered msg are all skipped.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // Each row carries SalesArea_, AreaRemark_ and the quantity, amount, cost, profit and
            // ProfitRate_ fields that the views and totals below read.
            DataSet dataOut = svr.dataOut();

            // 起止年月相同时查看按日统计，否则查看按月统计
            String beginYm = search.dataRow().getString("BeginYM_");
            // beginYm and endYm are captured by the link lambdas below; their string equality
            // decides whether a row drills into saleDay or saleYM.
            String endYm = search.dataRow().getString("EndYM_");

            // Phones get a card list that scrolls in pages of 50 records; other devices get the
            // paged DataGrid in the else branch.
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                // 第一行
                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(style.getRowString(Lang.as("销售区域"), "SalesArea_").hideTitle(true));
                // The supplier reads SalesArea_ from dataOut's current record, not from a
                // parameter. For example, 202405 to 202405 links to saleDay with tbDate 202405,
                // while 202401 to 202405 links to saleYM with no tbDate; the caption follows the
                // same test.
                line1.slot2(style.getOpera(() -> {
                    if (beginYm.equals(endYm)) {
                        return new UrlRecord().setSite("TSchCurrentSale06.saleDay")
                                .putParam("salesArea", dataOut.getString("SalesArea_"))
                                .putParam("tbDate", beginYm).getUrl();
                    } else {
                        return new UrlRecord().setSite("TSchCurrentSale06.saleYM")
                                .putParam("salesArea", dataOut.getString("SalesArea_"))
                                .getUrl();
                    }
                }).text(beginYm.equals(endYm) ? Lang.as("内容") : Lang.as("按月统计")));
                // 第二行
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                line2.slot1(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));
                // 第三行
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                line3.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                // 第四行
                new VuiBlock1101(chunk).slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                // 第五行
                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                // ProfitRate_ is shown as the service returned it with a percent sign appended; it
                // is not rounded here.
                line4.slot0(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_",
                        () -> dataOut.getDouble("ProfitRate_") + "%"));
                // The proDetail link always passes beginYm as tbDate. proDetail widens tbDate to
                // that one month, so for 202401 to 202405 it starts on January only.
                line4.slot1(style.getOpera(() -> String.format(
                        "TSchCurrentSale06.proDetail?salesArea=%s&tbDate=%s",
                        dataOut.getString("SalesArea_"), beginYm)).text(Lang.as("商品统计"))
                );

            } else {
                // 主表
                DataGrid grid = new DataGrid(jspPage.getContent());
                // FlipMutiPage pages the grid, while the totals below are summed from dataOut
                // itself.
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                // 主表表头
                new ItField(grid);
                new StringField(grid, Lang.as("销售区域"), "SalesArea_", 12);
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // The custom text appends a percent sign to the raw ProfitRate_ value, the same as
                // on phones.
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4)
                        .createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));

                // 主表附加行显示区域描述
                AbstractGridLine line1 = grid.getLine(1);
                // The first cell of the extra line is drawn empty, so the remark occupies the
                // second cell.
                new StringField(line1, "", "").createText((record, html) -> {
                });
                StringField col7 = new StringField(line1, Lang.as("区域描述"), "AreaRemark_");
                col7.setReadonly(true);
                // The remark cell spans as many columns as the master line has fields at this
                // point, before the two operation columns are added below.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // 主表内容查看操作
                OperaField opera1 = new OperaField(grid);
                // Uses the same single-month test as the phone link: one month goes straight to
                // saleDay for that month, and a longer range goes to saleYM.
                if (beginYm.equals(endYm)) {
                    opera1.setValue(Lang.as("内容"));
                    opera1.createUrl((record, url) -> {
                        url.setSite("TSchCurrentSale06.saleDay");
                        url.putParam("salesArea", record.getString("SalesArea_"));
                        url.putParam("tbDate", beginYm);
                    });
                } else {
                    opera1.setValue(Lang.as("按月统计"));
                    opera1.createUrl((record, url) -> {
                        url.setSite("TSchCurrentSale06.saleYM");
                        url.putParam("salesArea", record.getString("SalesArea_"));
                    });
                }
                // 商品统计
                OperaField opera2 = new OperaField(grid);
                opera2.setShortName("");
                // The caption is assigned inside the URL builder, so it is set again as each row's
                // link is built; setShortName("") above clears the column's short name.
                opera2.createUrl((record, url) -> {
                    opera2.setValue(Lang.as("商品统计"));
                    url.setSite("TSchCurrentSale06.proDetail");
                    url.putParam("salesArea", record.getString("SalesArea_"));
                    url.putParam("tbDate", beginYm);
                });

                // 有备注的更多信息展示
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("AreaRemark_");
                    line.setVisible(!"".equals(remark));
                });
            }

            // 主表统计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // 根据明细累计合计
            SumRecord sum = new SumRecord(dataOut);
            // Adds the five listed fields across dataOut's records; ProfitRate_ is not summed but
            // recomputed from the totals below.
            sum.addField("Num_", "SpareNum_", "Amount_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            // The summed amount and profit are kept in locals because the margin ratio below needs
            // both.
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            // 毛利率 = 毛利 / 销售金额
            if (amount != 0) {
                // The ratio is skipped when amount is zero to avoid dividing by it. For example,
                // profit 1 and amount 3 give 1 / 3 * 100 = 33.333..., which roundTo with -2
                // reduces to two decimals, 33.33.
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
            }

            // 导出Excel
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            // The export link targets the export action and carries this call's service id and
            // export key.
            UrlRecord url2 = section4.addUrl();
            url2.setName(Lang.as("导出XLS"));
            url2.setSite("TSchCurrentSale06.export");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // 当导出完成后需要添加提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /*
     * 统计内容导出Excel
     */
    public IPage export() throws WorkingException {
        // Hands the export to ExportExcelQueue under this form's name and export action and
        // returns the page it produces.
        return new ExportExcelQueue(this).export("TSchCurrentSale06", "TSchCurrentSale06.export");
    }

    /*
     * 按月统计所选区域的销售数据
     */
    public IPage saleYM() throws ParseException {
        // Reached from execute when the range spans several months; it lists the chosen area month
        // by month.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The left menu links back to the main report.
        header.addLeftMenu("TSchCurrentSale06", Lang.as("客户区域统计"));
        header.setPageTitle(Lang.as("按月统计"));

        // 底部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 显示提示信息
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("客户区域统计"));

        // The locals are declared outside the first buffer block because they are used after it
        // closes.
        String beginYM = null;
        String endYM = null;
        String currency = null;
        // 获取最初上级的条件参数缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale06")) {
            // Reads the range and currency that execute left in the main form buffer.
            beginYM = jspPage.getValue(buff, "BeginYM_");
            endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
        }

        // The buffer keyed by saleYM holds salesArea; saleDay and proDetail also read the area
        // from this key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale06.saleYM")) {
            String salesArea = jspPage.getValue(buff, "salesArea");
            section.addLine("%s：%s", Lang.as("当前区域"), salesArea);

            // 获取时间起止范围
            if (Utils.isEmpty(beginYM)) {
                // With no stored range, each bound defaults to the current month, so the query
                // covers just that month.
                beginYM = new Datetime().getYearMonth();
            }
            if (Utils.isEmpty(endYM)) {
                endYM = new Datetime().getYearMonth();
            }
            // 获取起始年月的月初与截止年月的月末
            String YearMonthBegin = new Datetime(beginYM).toMonthBof().toString();
            // Widens the months to whole-month dates: with 202401 to 202403, the query runs from
            // the first day of January to the last day of March.
            String YearMonthEnd = new Datetime(endYM).toMonthEof().toString();

            // The history service receives the widened dates, the area and the buffered currency
            // in one row built here rather than from a form.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByCusArea
                    .callLocal(this, DataRow.of(
                            "YearMonthBegin", YearMonthBegin,
                            "YearMonthEnd", YearMonthEnd,
                            "SalesArea_", salesArea,
                            "Currency_", currency
                    ));
            // On failure the page shows only the message, with no list and no totals.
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

                // 第一行
                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(style.getRowString(Lang.as("统计年月"), "YearMonth").hideTitle(true));
                // Each card links to saleDay with that row's YearMonth as tbDate, which saleDay
                // expands to the first and last day of that month.
                line1.slot2(style.getOpera(() -> new UrlRecord().setSite("TSchCurrentSale06.saleDay")
                        .putParam("salesArea", dataOut.getString("SalesArea_"))
                        .putParam("tbDate", dataOut.getString("YearMonth"))
                        .getUrl()
                ));

                // 第二行
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                line2.slot1(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));
                // 第三行
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                line3.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                // 第四行
                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                line4.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_",
                        () -> dataOut.getDouble("ProfitRate_") + "%"));
            } else {
                // 主表
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                // 主表表头
                new ItField(grid);
                // YearMonth is the grouping column here, in place of the area column on the main
                // page.
                new StringField(grid, Lang.as("统计年月"), "YearMonth", 6);
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4)
                        .createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));

                // 主表内容查看操作
                OperaField opera1 = new OperaField(grid);
                opera1.setValue(Lang.as("内容"));
                // Gives the grid the same drill-down as the phone cards: saleDay for the row's
                // month and area.
                opera1.createUrl((record, url) -> {
                    url.setSite("TSchCurrentSale06.saleDay");
                    url.putParam("salesArea", record.getString("SalesArea_"));
                    url.putParam("tbDate", record.getString("YearMonth"));
                });
            }

            // 主表统计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // 根据明细累计合计
            SumRecord sum = new SumRecord(dataOut);
            // Sums the same five fields as execute, so the margin below comes from the totals and
            // not from the per-month rates.
            sum.addField("Num_", "SpareNum_", "Amount_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            // 毛利率 = 毛利 / 销售金额
            if (amount != 0) {
                // The same zero check applies: a period with no sales amount shows no margin
                // rather than a division by zero.
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
            }
        }
        return jspPage;
    }

    /*
     * 按日统计所选区域的销售数据，单号日期可按条件修改后查询
     */
    public IPage saleDay() throws ParseException {
        // Lists the area day by day; the date range comes either from a month passed as tbDate or
        // from the submitted date range.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale06", Lang.as("客户区域统计"));
        header.setPageTitle(Lang.as("客户区域按日统计"));

        String salesArea = null;
        // 获取最初上上级的销售区域缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale06.saleYM")) {
            // The area comes from the saleYM buffer, the same key proDetail reads.
            salesArea = jspPage.getValue(buff, "salesArea");
        }

        String currency = null;
        // 获取最初上级的条件参数缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale06")) {
            // Only the range is needed here, to decide whether to offer a link back to the monthly
            // page.
            String beginYM = jspPage.getValue(buff, "BeginYM_");
            String endYM = jspPage.getValue(buff, "EndYM_");
            currency = jspPage.getValue(buff, "Currency_");
            // The saleYM link is added only for multi-month ranges, matching the choice execute
            // made when it built the drill-down links.
            if (!beginYM.equals(endYM)) {
                header.addLeftMenu("TSchCurrentSale06.saleYM", Lang.as("按月统计") + "：" + salesArea);
            }

        }
        // 底部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 显示提示信息
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("客户区域按日统计"));
        // Shows the area in the help section so the user can see which area the daily figures
        // belong to.
        section.addLine("%s：%s", Lang.as("当前区域"), salesArea);

        // 获取条件参数缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale06")) {
            // 搜索窗体
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form posts back to saleDay but is bound to the main form buffer, so TBDate_From
            // and TBDate_To are kept alongside execute's conditions.
            search.action("TSchCurrentSale06.saleDay").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_saleDay_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 若上级有传参则根据指定日期查询，否则按照查询条件显示
            String tbDate = jspPage.getValue(buff, "tbDate");
            // The dates start from the last stored range; a non-empty tbDate replaces them below.
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            // For tbDate 202403, dateFrom becomes the first day of March and dateTo the last day
            // of March.
            if (!"".equals(tbDate)) {
                dateFrom = new Datetime(tbDate).toMonthBof().getDate();
                dateTo = new Datetime(tbDate).toMonthEof().getDate();
            }
            // 点击搜索条件则代表重新设置，清空上级传递的参数
            if (this.getRequest().getParameter("submit") != null) {
                // Clearing tbDate only affects later loads. This request still uses the range
                // built above, and readAll then replaces it with the submitted dates.
                buff.setValue("tbDate", "");
            }
            // 日期参数设置
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)));
            // The range goes into both the form row and the buffer, so the form shows it and a
            // reload without tbDate keeps it.
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.buffer().setValue("TBDate_From", dateFrom);
            search.dataRow().setValue("TBDate_To", dateTo);
            search.buffer().setValue("TBDate_To", dateTo);
            // 加载配置并读取提交的条件
            search.loadConfig(this);
            // Runs after the defaults so that submitted dates win over the month taken from
            // tbDate.
            search.readAll(this.getRequest(), "submit");

            // The service input is a copy of the form row, so adding SalesArea_ and Currency_
            // leaves the form's own row unchanged.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("SalesArea_", salesArea);
            headIn.setValue("Currency_", currency);

            // The daily history service receives the submitted range plus the area and currency
            // from the buffers.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.downloadDay_ByCusArea
                    .callLocal(this, headIn);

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
                // The date cell shows only the date part of TBDate_, with its title hidden.
                line1.slot1(styleCommon.getCustomHideTitle(Lang.as("统计日期"), "TBDate_",
                        () -> dataOut.getDatetime("TBDate_").getDate()));
                // 第二行
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                line2.slot1(style.getRowNumber(Lang.as("内含备品"), "SpareNum_"));
                // 第三行
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                line3.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                // 第四行
                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                line4.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_",
                        () -> dataOut.getDouble("ProfitRate_") + "%"));
            } else {
                // 主表
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                // 主表表头
                new ItField(grid);
                // DateField shows TBDate_ as a date, the grouping key of each row.
                new DateField(grid, Lang.as("统计日期"), "TBDate_", 6);
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4)
                        .createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));
            }

            // 主表统计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // 根据明细累计合计
            SumRecord sum = new SumRecord(dataOut);
            // The totals and margin follow the same rules as on the other pages, including the
            // skip when the amount is zero.
            sum.addField("Num_", "SpareNum_", "Amount_", "CostAmount_", "Profit_").run();
            new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            // 毛利率 = 毛利 / 销售金额
            if (amount != 0) {
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
            }
        }
        return jspPage;
    }

    /*
     * 按商品统计所选区域的销售数量、备品数量与金额
     */
    public IPage proDetail() throws ParseException {
        // Lists the products sold in the area for one month, with optional product search, brand
        // and category filters.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale06", Lang.as("客户区域统计"));
        header.setPageTitle(Lang.as("销售商品按区域统计"));

        String salesArea = null;
        // 获取最初上上级的销售区域缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale06.saleYM")) {
            // The area is read from the saleYM buffer, not from this page's own buffer.
            salesArea = jspPage.getValue(buff, "salesArea");
        }

        String currency = null;
        // 获取最初上级的条件参数缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale06")) {
            // Only the currency is taken from execute's buffer; the date range comes from tbDate
            // or from the form.
            currency = jspPage.getValue(buff, "Currency_");
        }

        // 底部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 显示提示信息
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("销售商品按区域统计"));
        section.addLine("%s：%s", Lang.as("当前区域"), salesArea);

        // 获取条件参数缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale06.proDetail")) {
            // 清除隐藏的搜索条件
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // 搜索窗体
            VuiForm search = new VuiForm(jspPage.getContent());
            // This page's search uses its own buffer key, separate from execute and saleDay, so
            // its filters persist on their own.
            search.action("TSchCurrentSale06.proDetail").buffer(buff).dataRow(new DataRow()).strict(false);
            // 根据显示终端显示不同模板
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Phones keep the brand field hidden by default and use the shared template; other
            // devices switch to the _pc template and show it by selection.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 商品查询
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品查询"), "SearchText_").autofocus(true)));
            // 日期参数设置
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .required(true).placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // tbDate is read from this page's buffer and is the month passed from the main page's
            // link.
            String tbDate = jspPage.getValue(buff, "tbDate");
            // 上级传递表单信息后作为当前表单信息展示
            search.dataRow()
                    .setValue("TBDate_From", new Datetime(tbDate).toMonthBof().getDate())
                    .setValue("TBDate_To", new Datetime(tbDate).toMonthEof().getDate());
            // Writes the month range to both the row and the buffer; readAll below then replaces
            // it with any submitted dates.
            search.buffer()
                    .setValue("TBDate_From", new Datetime(tbDate).toMonthBof().getDate())
                    .setValue("TBDate_To", new Datetime(tbDate).toMonthEof().getDate());
            // 商品品牌选择
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_").dialog(DialogConfig.showBrandDialog()))
                    .display(display);
            // 商品类别选择
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_").dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类")).readonly(true));
            // 加载配置并读取提交的条件
            search.loadConfig(this);
            // Runs after all defaults are set, so submitted filters take precedence over them.
            search.readAll(this.getRequest(), "submit");

            // The service input is copied from the form row and then extended, leaving the form
            // row unchanged.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("SalesArea_", salesArea);
            headIn.setValue("Currency_", currency);

            // 商品类别解码处理
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            // The category path is split on "->". For example, "A->B" sets Class1_ to A and
            // Class2_ to B and leaves Class3_ unset. An empty PartClass_ yields one empty element,
            // so Class1_ is set to an empty string.
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // The product service receives the filters, the month range, the area, the currency
            // and the split category levels.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.downloadPro_ByCusAre
                    .callLocal(this, headIn);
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
                line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // 第二行
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                // The customer short name links to CusInfo using the current record's Code_.
                line2.slot0(style.getRowString(Lang.as("客户简称"), "ShortName_").url(() ->
                        String.format("CusInfo?code=%s", dataOut.getString("Code_"))));
                line2.slot1(style.getRowString(Lang.as("品牌"), "Brand_"));

                VuiBlock1101 line3 = new VuiBlock1101(chunk);
                // The category row comes from a shared field builder instead of a field name in
                // this chunk.
                line3.slot0(styleCommon.getPartClassField().row());
                // 第四行
                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("数量"), "Num_"));
                line4.slot1(style.getRowNumber(Lang.as("金额"), "Amount_"));

                VuiBlock1101 line5 = new VuiBlock1101(chunk);
                line5.slot0(style.getRowNumber(Lang.as("备品数量"), "SpareNum_"));
            } else {
                // 主表
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                // 主表表头
                new ItField(grid);
                // CusField pairs the customer code with its short name for display.
                new CusField(grid, Lang.as("客户简称"), "Code_", "ShortName_");
                new StringField(grid, Lang.as("品牌"), "Brand_", 6);
                new PartClassField(grid, Lang.as("类别"), "Class1_");
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("备品数量"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("金额"), "Amount_", 4);
            }

            // 主表统计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // 根据明细累计合计
            SumRecord sum = new SumRecord(dataOut);
            // This output has no cost or profit columns, so only three fields are summed and no
            // margin is shown.
            sum.addField("Num_", "Amount_", "SpareNum_").run();
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("Amount_"));
        }
        return jspPage;
    }

    // 按函数名分派到对应的页面方法
    public String _call(String funcId) throws Exception {
        // Passes the function id to the base class dispatcher, which runs the page method with
        // that name, such as saleYM or export.
        return super.callDefault(funcId);
    }

}
