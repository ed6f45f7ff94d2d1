/*
 * Produces a per-brand sales summary page and a per-brand detail page. execute reads a year-month
 * range, brand, salesman and optional currency from a search form, calls the brand-count analysis
 * service locally, and renders one row per brand: a scrolling card list on phones, a paged grid
 * elsewhere. Each row links to detail, and the toolbar links to export. Both execute and detail
 * open the same per-user memory buffer, so the range that execute stores is what detail queries
 * with. If a user reaches detail without that range stored, detail shows a date error instead of
 * data.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.UserNotFindException;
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
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

// 品牌销售统计
@Webform(module = "TAcc", name = "品牌销售统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Description("按年月查询每个品牌的销售数据")
@Component
@Scope("prototype")
public class TWebCountBrandBC extends CustomForm {

    /**
     * Injected currency helper. It is only consulted when the FrmCurrencyRate menu is ordered, to
     * fill the currency drop-down and its default.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the summary page in a fixed order: search form defaults, then reading the request,
     * then the service call, then the rendering, then the toolbar. On a service failure it returns
     * early with only the message, so no grid and no export link are added.
     */
    @Override
    public IPage execute() throws DataValidateException, ParseException, UserNotFindException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer key is the user code plus this form name, the same key detail opens. Values
        // written here, such as proirPage, YMFrom and YMTo, are what detail later reads. The
        // try-with-resources closes the buffer on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebCountBrandBC")) {

            // The request URI of this page is recorded so that detail can tell whether the user
            // arrived from this summary page and reset its saved search text.
            String proirPage = getRequest().getRequestURI();
            buff.setValue("proirPage", proirPage);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TWebCountBrandBC")
                    .dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault searchStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(searchStyle.getString(Lang.as("商品品牌"), "brand")
                    .dialog(new String[] { DialogConfig.showBrandDialog() }).placeholder(Lang.as("请点击获取品牌"))));

            // Starts hidden for phones and becomes selectable on other clients. This value is
            // applied only to the salesman and currency blocks, and the template id switches along
            // with it.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            // The brand defaults to "*" before the request is read, so it is only replaced when
            // the request or the buffer supplies another value.
            search.dataRow().setValue("brand", "*");

            search.addBlock(searchStyle.getDate(Lang.as("起始年月"), "TBDate_From").setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM").pattern("\\d{6}")).display(ViewDisplay.强制显示.ordinal());
            // Defaults to the current year-month in yyyyMM form, matching the six-digit pattern
            // the field enforces. The same default is applied to the end month below.
            search.dataRow().setValue("TBDate_From", new FastDate().getYearMonth());
            search.addBlock(searchStyle.getDate(Lang.as("截止年月"), "TBDate_To").setKind(DatetimeKindEnum.YearMonth)
                    .placeholder("yyyyMM").pattern("\\d{6}")).display(ViewDisplay.强制显示.ordinal());
            search.dataRow().setValue("TBDate_To", new FastDate().getYearMonth());

            search.addBlock(searchStyle.getCodeName(Lang.as("业务人员"), "SalesCode_", new String[] { DialogConfig.showsalesmanDialog() }).placeholder(Lang.as("请点击获取业务人员"))).display(display);
            // The currency field is only added when this menu is ordered. The identical check
            // further down means Currency_ is only sent to the service in that case.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(searchStyle.getString(Lang.as("币别"), "Currency_").toMap(currencyRate.getCurrencyMap(this))).display(display);
                search.dataRow().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // The config is loaded and the request read after the defaults are set, so submitted
            // or buffered values override them.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String YMFrom = search.dataRow().getString("TBDate_From");
            String YMTo = search.dataRow().getString("TBDate_To");
            String brand = search.dataRow().getString("brand");
            String salesCode = search.dataRow().getString("SalesCode_");

            // The raw yyyyMM strings are kept for detail, which has no date fields of its own and
            // takes its range only from here.
            buff.setValue("YMFrom", YMFrom);
            buff.setValue("YMTo", YMTo);

            // 将保存的日期重新格式化
            String YearMonthBegin = new Datetime(YMFrom).toMonthBof().toString();
            // The From month is turned into the first instant of that month and the To month into
            // the last, so both end months are included in full.
            String YearMonthEnd = new Datetime(YMTo).toMonthEof().toString();

            DataRow dataIn = new DataRow();
            dataIn.setValue("YearMonthBegin", YearMonthBegin);
            dataIn.setValue("YearMonthEnd", YearMonthEnd);
            dataIn.setValue("Brand_", brand);
            // The bill type is fixed to BC, and detail sends the same value, so the summary and
            // its details cover the same documents.
            dataIn.setValue("TB_", TBType.BC.name());
            // An empty salesman is left out of dataIn entirely rather than sent as an empty
            // filter.
            if (!"".equals(salesCode))
                dataIn.setValue("SalesCode_", salesCode);

            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                dataIn.setValue("Currency_", search.dataRow().getString("Currency_"));
            }

            // Runs the service in-process. svr is kept because its id and export key are later put
            // on the export URL.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByCountBrand.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The layout is chosen by getClient().isPhone(), while the search template above used
            // isPhone(). Both pick the phone branch for a phone client.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getString(Lang.as("品牌"), "Brand_").hideTitle(true));
                // 品牌明细链接
                block1.slot2(chunkCommonStyle.getCustomString("", "opera", () -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TWebCountBrandBC.detail");
                    urlRecord.putParam("brandCheck", dataOut.getString("Brand_"));
                    return String.format("<a href=\"%s\">%s</a>", urlRecord.getUrl(), Lang.as("明细"));
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style.getRowNumber(Lang.as("销售总量"), "Num_"));
                block2.slot1(style.getRowNumber(Lang.as("销售总额"), "Amount_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                // The margin rate is printed as the raw double followed by a percent sign, with no
                // rounding at this point.
                block3.slot1(chunkCommonStyle.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> String.format("%s%%", dataOut.getDouble("ProfitRate_"))));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style.getRowNumber(Lang.as("销售总成本"), "CostAmount_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                grid.setId("grid");

                // 序号列
                new ItField(grid);
                // 品牌
                new StringField(grid, Lang.as("品牌"), "Brand_", 4).setShortName("");
                // 销售总量、销售总额、销售总成本、毛利、毛利率
                new DoubleField(grid, Lang.as("销售总量"), "Num_", 4);
                new DoubleField(grid, Lang.as("销售总额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("销售总成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // The field has an empty name, so its cell comes entirely from the createText
                // callback, which reads ProfitRate_ from each record.
                AbstractField profitRateField = new DoubleField(grid, Lang.as("毛利率"), "", 4);
                profitRateField.createText((record, html) -> {
                    html.print("%s%%", record.getDouble("ProfitRate_"));
                });

                // 品牌明细链接
                OperaField opera = new OperaField(grid);
                opera.setWidth(5);
                opera.setField("opera");
                opera.setShortName("");
                // Builds the same detail link as the phone branch, here from the grid's current
                // record.
                opera.createText((record, html) -> {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("TWebCountBrandBC.detail");
                    urlRecord.putParam("brandCheck", record.getString("Brand_"));
                    html.print("<a href=\"%s\">%s</a>", urlRecord.getUrl(), Lang.as("明细"));
                });
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 使用说明栏位
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("品牌销售统计"));
            // This note states that the total quantity includes free items, which the detail page
            // also flags with IsFree_ and SpareNum_.
            section1.addLine(Lang.as("备注：销售总量包含赠品"));
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setSite("TWebCountBrandBC.export");
            url.setName(Lang.as("导出到文件"));
            // The export link carries this call's service id and export key, so export works from
            // the same query that produced this page.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // 检查是否带有错误讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    // 导出为Excel文件
    public IPage export() throws WorkingException {
        // Delegates entirely to ExportExcelQueue, passing this form name and the export route. The
        // service id and export key come from the link built in execute.
        return new ExportExcelQueue(this).export("TWebCountBrandBC", "TWebCountBrandBC.export");
    }

    // 按照品牌查询明细
    public IPage detail() throws ParseException {
        // Shows the invoice lines for one brand over the range saved by execute. An optional
        // search text narrows the lines, and below them the page totals quantity, amount, cost and
        // profit.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebCountBrandBC")) {
            // brandCheck is the parameter placed on each summary row's link, looked up through
            // getValue together with the shared buffer.
            String brandCheck = jspPage.getValue(buff, "brandCheck");
            // When the previous page recorded by execute was the summary, the stored checkTest is
            // reset to empty.
            if ("/TWebCountBrandBC".equals(buff.getString("proirPage"))) {
                buff.setValue("checkTest", "");
            }

            header.setPageTitle(String.format(Lang.as("品牌【%s】销售明细"), brandCheck));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TWebCountBrandBC.detail")
                    .dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            // This deliberately reuses the phone search template id of execute, for every client.
            search.templateId(getClass().getSimpleName() + "_execute_search");

            search.addBlock(style.getSearchTextButton()
                    .field("SearchText_")
                    .autofocus(true));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search text becomes CheckTest_ for the service, but only when it is non-empty.
            String checkTest = search.dataRow().getString("SearchText_");
            String YMFrom = buff.getString("YMFrom");
            String YMTo = buff.getString("YMTo");

            // An empty stored range means execute has not run for this user's buffer, so the page
            // stops here with a message instead of querying.
            if ("".equals(YMFrom) || "".equals(YMTo)) {
                jspPage.setMessage(Lang.as("日期有误，请重新设置"));
                return jspPage;
            }
            // 将保存的日期重新格式化
            String YearMonthBegin = new Datetime(YMFrom).toMonthBof().toString();
            // Expands the stored months to whole-month bounds exactly as execute does, so the
            // detail rows fall inside the summary's range.
            String YearMonthEnd = new Datetime(YMTo).toMonthEof().toString();

            DataRow dataIn = new DataRow();
            dataIn.setValue("YearMonthBegin", YearMonthBegin);
            dataIn.setValue("YearMonthEnd", YearMonthEnd);
            dataIn.setValue("Brand_", brandCheck);
            dataIn.setValue("TB_", TBType.BC.name());
            // Unlike execute, Currency_ is always set here, even when it is empty, using whatever
            // getValue returns for that key.
            dataIn.setValue("Currency_", jspPage.getValue(buff, "Currency_"));
            if (checkTest != null && !"".equals(checkTest)) {
                dataIn.setValue("CheckTest_", checkTest);
            }
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByCountBrandDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);

                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();


                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The product description and spec cell is built from dataOut using PartCode_ as
                // its key field.
                block1.slot1(chunkCommonStyle.getDescSpecField(dataOut, "", "descSpec", "PartCode_" ));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("单据日期"), "TBDate_"));
                block2.slot1(chunkStyle.getRowNumber(Lang.as("数量"), "Num_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber(Lang.as("销售金额"), "Amount_"));
                block3.slot1(chunkStyle.getRowNumber(Lang.as("销售成本"), "CostAmount_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber(Lang.as("毛利"), "Profit_"));
                // The empty field name means only the callback output is shown: ProfitRate_
                // followed by a percent sign.
                block4.slot1(chunkCommonStyle.getCustomRowString(Lang.as("毛利率"), "" , ()->String.format("%s%%", dataOut.getDouble("ProfitRate_"))));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(chunkStyle.getRowString(Lang.as("单号 "), "TBNo_"));
                block5.slot1(chunkStyle.getRowString(Lang.as("客户 "), "CusName_"));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowString(Lang.as("单价"), "OriUP_"));
                block6.slot1(chunkStyle.getRowString(Lang.as("成本价"), "CostUP_"));

                VuiBlock2201 block7 = new VuiBlock2201(chunk);
                block7.slot0(chunkStyle.getString(Lang.as("赠品数量"), "SpareNum_"));
                block7.slot1(chunkStyle.getString(Lang.as("商品编号"), "PartCode_"));

                VuiBlock2101 block8 = new VuiBlock2101(chunk);
                block8.slot0(chunkStyle.getRowString(Lang.as("折数"), "Discount_"));
                block8.slot1(chunkStyle.getRowString(Lang.as("商品单位"), "Unit_"));

                VuiBlock2101 block9 = new VuiBlock2101(chunk);
                block9.slot0(chunkStyle.getRowString(Lang.as("商品型号"), "ModelCode_"));
                block9.slot1(chunkStyle.getRowBoolean(Lang.as("是否赠品"), "IsFree_"));

            } else {
                // 表格
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setPage(new FlipMutiPage());
                grid.setDataSet(dataOut);
                grid.setId("grid");

                // 序号列
                new ItField(grid);
                // 单据日期列
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                // 产品信息列
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                // 数量列
                new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                // 金额列
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                // 成本列
                new DoubleField(grid, Lang.as("销售成本"), "CostAmount_", 4);
                // 毛利列
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // 毛利率列
                AbstractField profitRateField = new DoubleField(grid, Lang.as("毛利率"), "", 4);
                // Prints the row's ProfitRate_ unrounded, followed by a percent sign.
                profitRateField.createText((record, html) -> html.print("%s%%", record.getDouble("ProfitRate_")));
                // 更多列
                ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
                expender.setShortName("");
                // The link passes the current record number to displaySwitch, which pairs the row
                // with its expander fields declared below.
                expender.createText((record, html) -> html.print(
                        "<a href=\"javascript:displaySwitch('%d')\">%s</a>", record.dataSet().recNo(), Lang.as("展开")));

                // 折叠栏位
                new StringField(grid.getExpender(), Lang.as("单号 "), "TBNo_");
                new StringField(grid.getExpender(), Lang.as("客户 "), "CusName_");
                new StringField(grid.getExpender(), Lang.as("单价"), "OriUP_");
                new StringField(grid.getExpender(), Lang.as("成本价"), "CostUP_");
                new StringField(grid.getExpender(), Lang.as("赠品数量"), "SpareNum_");
                new StringField(grid.getExpender(), Lang.as("商品编号"), "PartCode_");
                new StringField(grid.getExpender(), Lang.as("折数"), "Discount_");
                new StringField(grid.getExpender(), Lang.as("商品单位"), "Unit_");
                new StringField(grid.getExpender(), Lang.as("商品型号"), "ModelCode_");
                new BooleanField(grid.getExpender(), Lang.as("是否赠品"), "IsFree_");
            }
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 使用说明栏位
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("品牌销售明细"));
            section1.addLine(Lang.as("备注：数量包含赠品"));
            // 合计值显示
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // SumRecord totals the four listed fields over every row of dataOut, not just the rows
            // on the current page.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_", "CostAmount_", "Profit_").run();
            // 数量总计
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            // 金额总计
            double amount = sum.getDouble("Amount_");
            new StrongItem(section2).setName(Lang.as("金额")).setValue(amount);
            // 成本金额总计
            new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            // 毛利总计
            double profit = sum.getDouble("Profit_");
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
            // The guard skips the overall margin when the amount total is zero, avoiding a
            // division by zero. For example, a profit of 250 on an amount of 1000 gives 25 before
            // Utils.roundTo with -1 is applied.
            if (amount != 0) {
                // 毛利率总计
                new StrongItem(section2).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -1));
            }

            return jspPage;
        }
    }

    /**
     * Forwards any function id to the base class dispatcher unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
