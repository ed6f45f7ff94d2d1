/*
 * Serves a per-customer sales report with three drill-down levels: execute totals sales by
 * customer over a date range, saleYM breaks one customer down by year-month, and saleDay lists one
 * customer's goods over a date range. The levels share filter state through per-user MemoryBuffer
 * entries: execute saves the dates, brand, class and currency under the form's own key, and saleYM
 * and saleDay read them back from there. The customer code for the two lower levels is read under
 * the saleYM key. Each level sends a DataRow of filters to a TradeServices call and shows the
 * returned DataSet as scrolling cards on phones or as a paged grid otherwise. It then adds a
 * totals line and an export link that carries the service id and export key, and the export
 * methods pass those requests to ExportExcelQueue.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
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
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;
import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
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
 * Registered as a management-report form under the TOrd module and guarded by the
 * sell.report.total permission; prototype scope gives each injection its own instance, so state
 * held on the form is not shared between uses.
 */
@Webform(module = "TOrd", name = "销售客户统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TSchCurrentSale05 extends CustomForm {
    /**
     * Used only when the currency menu is enabled, to fill the currency options and supply the
     * default currency for execute's search form.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws ParseException, WorkingException, DataValidateException {
        // Summary page. The search form is always built, but the service is called only when the
        // request carries submit or pageno, so a first visit shows just the form with its
        // defaults.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("销售客户统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("销售客户统计"));

        // Keyed by user and this form's name; saleYM and saleDay open the same key to read the
        // dates, brand, class and currency saved through this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale05")) {
            // Optional customer code from an incoming link; when present it preselects the
            // customer in the search form.
            String cusCode = this.getRequest().getParameter("cusCode");
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            // 搜索
            var search = new VuiForm(jspPage.getContent());
            // The form is bound to the buffer opened above; several values below are written to
            // both the form's row and that buffer.
            search.action("TSchCurrentSale05")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            // The optional filters (salesperson, brand, currency) get this display mode: hidden by
            // default on phones, selectable elsewhere, where a separate _pc template id is also
            // used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var formStyle = search.defaultStyle();
            // 搜索客户信息
            var fdCusCode = formStyle
                    .getCodeName(Lang.as("搜索客户"), "CusCode_", DialogConfig.showCusDialog())
                    .placeholder(Lang.as("点击选择获取客户"));
            // 判断是否有传参过来客户名称
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(fdCusCode));
            // Prefill both the row and the buffer so the passed-in customer stays selected on
            // later loads; the short name comes from the batch entity lookup on that code.
            if (!(cusCode == null || "".equals(cusCode))) {
                var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                search.dataRow().setValue(fdCusCode.codeField(), cusCode);
                search.dataRow().setValue(fdCusCode.nameField(), cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
                search.buffer().setValue(fdCusCode.codeField(), cusCode);
                search.buffer().setValue(fdCusCode.nameField(), cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            }
            // 搜索日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "BeginDate_", "EndDate_")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Defaults to the current month, from its first day to its last; readAll below may
            // replace them with values from the request.
            search.dataRow()
                    .setValue("BeginDate_", new Datetime().toMonthBof().getDate())
                    .setValue("EndDate_", new Datetime().toMonthEof().getDate());
            // 搜索业务人员
            search.addBlock(formStyle.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showUserDialog())
                    .placeholder(Lang.as("点击选择获取业务人员")))
                    .display(display);
            // 搜索商品品牌
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("点击选择获取品牌"))
                    .readonly(true))
                    .display(display);
            // 搜索商品大类
            search.addBlock(formStyle
                    .getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类"))
                    .readonly(true));
            // 排序
            search.addBlock(formStyle.getString(Lang.as("排序选择"), "Sort")
                    .toMap("", Lang.as("查询所有"))
                    .toMap("Amount", Lang.as("按销售金额倒序"))
                    .toMap("Profit", Lang.as("按毛利倒序"))
                    .toMap("ProfitRate", Lang.as("按毛利率倒序")));
            // Sort defaults to Amount; whatever Sort ends up holding is copied into headIn and
            // sent to the service.
            search.dataRow().setValue("Sort", "Amount");
            // 币别；如果有多币别的情况
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                LinkedHashMap<String, String> currencyMap = new LinkedHashMap<>();
                // currencyMap starts empty and is used as the option list right after this call;
                // the call's return value becomes the default currency.
                search.dataRow().setValue("Currency_", currencyRate.loadToMap(this, currencyMap));
                search.addBlock(formStyle.getString(Lang.as("币别"), "Currency_")
                        .toMap(currencyMap))
                        .display(display);
            }
            search.loadConfig(this);
            // readAll comes after every block and default is in place, so request values take
            // precedence over the defaults set above.
            search.readAll(this.getRequest(), "submit");

            // Product class is one string of levels joined by "->"; for example "A->B->C" splits
            // into three parts. An empty value still yields one empty element, so Class1_ is then
            // set to an empty string.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            // Store the effective date range in the buffer so the drill-down pages work on the
            // same dates the user sees here.
            search.buffer().setValue("BeginDate_", search.dataRow().getString("BeginDate_"));
            search.buffer().setValue("EndDate_", search.dataRow().getString("EndDate_"));

            String submit = this.getRequest().getParameter("submit");
            String pageNo = this.getRequest().getParameter("pageno");
            //如果submit,pageNo有一个有值
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                // headIn is a copy, so the Class keys added below go to the service without
                // altering the form's row.
                var headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }
                // On failure the service message is shown and the page returns early, with no
                // grid, totals or export link.
                ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByCus.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // The year-months of the two ends choose the drill-down target: a range inside one
                // calendar month links straight to saleDay with that month as tbDate, and a wider
                // range links to saleYM for a month-by-month list.
                String beginYm = new Datetime(search.dataRow().getString("BeginDate_")).getYearMonth();
                String endYm = new Datetime(search.dataRow().getString("EndDate_")).getYearMonth();
                // Phone layout: stacked card blocks, each slot showing one field of the row being
                // rendered.
                if (isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    // 设置分页组件
                    var scrollMutiPage = new ScrollMutiPage();
                    // Phones page through 50 rows at a time by scrolling.
                    scrollMutiPage.setPageSize(50);
                    chunk.setPage(scrollMutiPage);
                    SsrBlockStyleDefault style = chunk.defaultStyle();
                    SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                    var line1 = new VuiBlock3101(chunk);
                    line1.slot0(style.getIt());
                    // The URL lambda reads dataOut's current record as each card renders, so every
                    // link follows its own row and passes this form's class name as url.
                    line1.slot1(style.getRowString(Lang.as("客户简称"), "CusShortName_")
                            .url(() -> String.format("CusInfo?code=%s&url=%s", dataOut.getString("CusCode_"), this.getClass().getSimpleName()))
                            .hideTitle(true));
                    line1.slot2(style.getOpera(() -> {
                        if (beginYm.equals(endYm))
                            return new UrlRecord().setSite("TSchCurrentSale05.saleDay").putParam("cusCode", dataOut.getString("CusCode_")).putParam("tbDate", beginYm).getUrl();
                        else {
                            return new UrlRecord().setSite("TSchCurrentSale05.saleYM").putParam("cusCode", dataOut.getString("CusCode_")).getUrl();
                        }
                    }).text(beginYm.equals(endYm) ? Lang.as("内容") : Lang.as("按月统计")));
                    var line2 = new VuiBlock2101(chunk);
                    line2.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                    line2.slot1(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                    var line3 = new VuiBlock2101(chunk);
                    line3.slot0(style.getRowNumber(Lang.as("退货数量"), "BackNum_"));
                    line3.slot1(style.getRowNumber(Lang.as("退货金额"), "BackAmount_"));
                    var line4 = new VuiBlock2101(chunk);
                    line4.slot0(style.getRowNumber(Lang.as("虚拟数量"), "VirtualNum"));
                    line4.slot1(style.getRowNumber(Lang.as("虚拟金额"), "VirtualAmount"));
                    var line5 = new VuiBlock2101(chunk);
                    line5.slot0(style.getRowNumber(Lang.as("备品"), "SpareNum_"));
                    line5.slot1(style.getRowNumber(Lang.as("备品金额"), "SpareAmount_"));
                    var line6 = new VuiBlock2101(chunk);
                    line6.slot0(style.getRowNumber(Lang.as("调整金额"), "AdjustAmount_"));
                    line6.slot1(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                    var line7 = new VuiBlock2101(chunk);
                    line7.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                    // The rate is shown as the service returned it with "%" appended; no rounding
                    // is applied here.
                    line7.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> {
                        return dataOut.getDouble("ProfitRate_") + "%";
                    }));
                    // 仅特定帐套显示提成金额
                    if ("214001".equals(getCorpNo())) {
                        var line8 = new VuiBlock1101(chunk);
                        line8.slot0(style.getRowNumber(Lang.as("提成金额"), "CommissionAmount_"));
                    }
                } else {
                    // Desktop layout: a flip-page grid whose columns map to dataOut fields by
                    // name.
                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setDataSet(dataOut);
                    grid.setPage(new FlipMutiPage());
                    new ItField(grid);
                    // Clicking a customer opens CusInfo for that code, passing this form's class
                    // name as url.
                    new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusShortName_").createUrl((record1, url) -> {
                        url.setSite("CusInfo");
                        url.putParam("code", record1.getString("CusCode_"));
                        url.putParam("url", this.getClass().getSimpleName());
                    });
                    new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                    new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                    new DoubleField(grid, Lang.as("退货数量"), "BackNum_", 4);
                    new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
                    new DoubleField(grid, Lang.as("备品"), "SpareNum_", 4);
                    new DoubleField(grid, Lang.as("备品金额"), "SpareAmount_", 4);
                    new DoubleField(grid, Lang.as("虚拟数量"), "VirtualNum", 4);
                    new DoubleField(grid, Lang.as("虚拟金额"), "VirtualAmount", 4);
                    new DoubleField(grid, Lang.as("调整金额"), "AdjustAmount_", 4);
                    new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                    new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                    // createText replaces the cell text with the raw rate followed by "%".
                    new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4)
                            .createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));
                    // The operation column's label and target follow the same one-month rule as
                    // the phone cards.
                    OperaField field = new OperaField(grid);
                    if (beginYm.equals(endYm)) {
                        field.setValue(Lang.as("内容"));
                        field.createUrl((record, url) -> {
                            url.setSite("TSchCurrentSale05.saleDay");
                            url.putParam("cusCode", record.getString("CusCode_"));
                            url.putParam("tbDate", beginYm);
                        });
                    } else {
                        field.setValue(Lang.as("按月统计"));
                        field.createUrl((record, url) -> {
                            url.setSite("TSchCurrentSale05.saleYM");
                            url.putParam("cusCode", record.getString("CusCode_"));
                        });
                    }
                }

                UISheetLine sheet = new UISheetLine(toolbar);
                sheet.setCaption(Lang.as("数据合计"));

                // Sums are taken over the rows returned by the service.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "SpareNum_", "SpareAmount_", "Amount_", "CostAmount_", "Profit_", "BackNum_", "BackAmount_", "VirtualNum", "VirtualAmount").run();
                new StrongItem(sheet).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
                double amount = sum.getDouble("Amount_");
                new StrongItem(sheet).setName(Lang.as("销售金额")).setValue(amount);
                new StrongItem(sheet).setName(Lang.as("退货数量")).setValue(sum.getDouble("BackNum_"));
                double backAmount = sum.getDouble("BackAmount_");
                new StrongItem(sheet).setName(Lang.as("退货金额")).setValue(backAmount);
                new StrongItem(sheet).setName(Lang.as("备品")).setValue(sum.getDouble("SpareNum_"));
                new StrongItem(sheet).setName(Lang.as("备品金额")).setValue(sum.getDouble("SpareAmount_"));
                new StrongItem(sheet).setName(Lang.as("虚拟数量")).setValue(sum.getDouble("VirtualNum"));
                new StrongItem(sheet).setName(Lang.as("虚拟金额")).setValue(sum.getDouble("VirtualAmount"));
                new StrongItem(sheet).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
                double profit = sum.getDouble("Profit_");
                new StrongItem(sheet).setName(Lang.as("毛利")).setValue(profit);
                // Rate = profit / (sales amount − return amount) × 100, rounded with
                // Utils.roundTo; it is skipped when the net amount is zero to avoid dividing by
                // zero. Example: profit 200, amount 1200 and returns 200 give 200 / 1000 × 100 =
                // 20.
                if ((amount - backAmount) != 0) {
                    new StrongItem(sheet).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / (amount - backAmount) * 100, -1));
                }

                // The export link carries the service id and export key from this call, and these
                // are sent back with the export request.
                UISheetExportUrl sheet2 = new UISheetExportUrl(toolbar);
                UrlRecord url = sheet2.addUrl();
                url.setName(Lang.as("导出XLS"));
                url.setSite("TSchCurrentSale05.export");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // 显示缓存中的提示信息
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer is shown once and then cleared, so it does not appear
            // again on the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出xls
    public IPage export() throws WorkingException {
        // Queues the Excel export of the summary list, setting _Export_ on the head data and
        // naming the list's first page, this form and this export action.
        return new ExportExcelQueue(this).headIn("_Export_", true).export("TSchCurrentSale05?pageno=1", "TSchCurrentSale05", "TSchCurrentSale05.export");
    }

    // 销售客户按月统计
    public IPage saleYM() {
        // Month-by-month rows for one customer. The filters come from execute's buffer and the
        // customer from the saleYM buffer; an empty customer code stops the page with a message
        // before any service call.
        UICustomPage jspPage = new UICustomPage(this);
        // 设置导航
        UIHeader header = jspPage.getHeader();
        // The left menu leads back to the summary page.
        header.addLeftMenu("TSchCurrentSale05", Lang.as("销售客户统计"));
        header.setPageTitle(Lang.as("按月统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("销售客户统计"));

        String beginDate = "";
        String endDate = "";
        String brand = "";
        String partClass = "";
        String currency = "";
        // This block only reads execute's filters, and it closes before the customer buffer is
        // opened.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale05")) {
            beginDate = jspPage.getValue(buff, "BeginDate_");
            endDate = jspPage.getValue(buff, "EndDate_");
            brand = jspPage.getValue(buff, "Brand_");
            partClass = jspPage.getValue(buff, "partClass");
            currency = jspPage.getValue(buff, "Currency_");
        }

        String cusCode = "";
        // The customer code is read under the saleYM key; saleDay opens the same key to get its
        // customer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale05.saleYM")) {
            cusCode = jspPage.getValue(buff, "cusCode");

            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码不允许为空"));
                return jspPage;
            }
            DataRow headIn = new DataRow();
            // The full begin and end dates saved by execute are passed as the month range bounds.
            headIn.setValue("YearMonthBegin", beginDate);
            headIn.setValue("YearMonthEnd", endDate);
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("Brand_", brand);
            headIn.setValue("Currency_", currency);
            // The same "->" split as in execute; a blank class still sets Class1_ to an empty
            // string.
            String[] arr = partClass.split("->");
            if (arr.length > 0) {
                headIn.setValue("Class1_", arr[0]);
            }
            if (arr.length > 1) {
                headIn.setValue("Class2_", arr[1]);
            }
            if (arr.length > 2) {
                headIn.setValue("Class3_", arr[2]);
            }
            // The returned rows carry a YearMonth field, and each row's drill-down passes it to
            // saleDay as tbDate.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByCus.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phone cards or a grid are chosen the same way as in execute.
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                // 设置分页组件
                var scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                var line1 = new VuiBlock3101(chunk);
                line1.slot0(style.getIt());
                // This dataset holds the short name in ShortName_, whereas execute's rows use
                // CusShortName_.
                line1.slot1(style.getRowString(Lang.as("客户简称"), "ShortName_")
                        .url(() -> String.format("CusInfo?code=%s&url=%s", dataOut.getString("CusCode_"), this.getClass().getSimpleName()))
                        .hideTitle(true));
                // Each card links to saleDay for the month of its own row.
                line1.slot2(style.getOpera(() -> {
                    return new UrlRecord().setSite("TSchCurrentSale05.saleDay").putParam("cusCode", dataOut.getString("CusCode_")).putParam("tbDate", dataOut.getString("YearMonth")).getUrl();
                }));
                var line2 = new VuiBlock1101(chunk);
                line2.slot0(style.getRowString(Lang.as("统计年月"), "YearMonth"));
                var line3 = new VuiBlock2101(chunk);
                line3.slot0(style.getRowNumber(Lang.as("销售数量"), "Num_"));
                line3.slot1(style.getRowNumber(Lang.as("销售金额"), "Amount_"));
                var line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("退货数量"), "BackNum_"));
                line4.slot1(style.getRowNumber(Lang.as("退货金额"), "BackAmount_"));
                var line5 = new VuiBlock2101(chunk);
                line5.slot0(style.getRowNumber(Lang.as("备品"), "SpareNum_"));
                line5.slot1(style.getRowNumber(Lang.as("备品金额"), "SpareAmount_"));
                var line6 = new VuiBlock2101(chunk);
                line6.slot0(style.getRowNumber(Lang.as("成本"), "CostAmount_"));
                line6.slot1(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                var line7 = new VuiBlock2101(chunk);
                line7.slot0(style.getRowNumber(Lang.as("虚拟数量"), "VirtualNum"));
                line7.slot1(style.getRowNumber(Lang.as("虚拟金额"), "VirtualAmount"));
                var line8 = new VuiBlock2101(chunk);
                line8.slot0(styleCommon.getCustomRowString(Lang.as("毛利率"),"ProfitRate_",() -> {
                    return dataOut.getDouble("ProfitRate_") + "%";
                }));
                line8.slot1(style.getRowNumber(Lang.as("调整金额"), "AdjustAmount_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());

                new ItField(grid);

                new CusField(grid, Lang.as("客户简称"), "CusCode_", "ShortName_").createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("CusCode_"));
                    url.putParam("url", this.getClass().getSimpleName());
                });

                StringField yearMonth = new StringField(grid, Lang.as("统计年月"), "YearMonth", 4);
                yearMonth.setAlign("center");

                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                new DoubleField(grid, Lang.as("退货数量"), "BackNum_", 4);
                new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
                new DoubleField(grid, Lang.as("备品"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("备品金额"), "SpareAmount_", 4);
                new DoubleField(grid, Lang.as("虚拟数量"), "VirtualNum", 4);
                new DoubleField(grid, Lang.as("虚拟金额"), "VirtualAmount", 4);
                new DoubleField(grid, Lang.as("调整金额"), "AdjustAmount_", 4);
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4).createText((record, html) -> html.println(record.getDouble("ProfitRate_") + "%"));

                // Each grid row links to saleDay for its own YearMonth.
                OperaField field = new OperaField(grid);
                field.setValue(Lang.as("内容"));
                field.createUrl((record, url) -> {
                    url.setSite("TSchCurrentSale05.saleDay");
                    url.putParam("cusCode", record.getString("CusCode_"));
                    url.putParam("tbDate", record.getString("YearMonth"));
                });
            }
            UISheetLine sheet = new UISheetLine(toolbar);
            sheet.setCaption(Lang.as("数据合计"));

            SumRecord sum = new SumRecord(dataOut);
            // AdjustAmount_ is summed here as well and appears in the totals line.
            sum.addField("Num_", "SpareNum_", "SpareAmount_", "Amount_", "CostAmount_", "Profit_", "BackNum_", "BackAmount_", "AdjustAmount_", "VirtualNum", "VirtualAmount").run();
            new StrongItem(sheet).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(sheet).setName(Lang.as("销售金额")).setValue(amount);
            new StrongItem(sheet).setName(Lang.as("退货数量")).setValue(sum.getDouble("BackNum_"));
            double backAmount = sum.getDouble("BackAmount_");
            new StrongItem(sheet).setName(Lang.as("退货金额")).setValue(backAmount);
            new StrongItem(sheet).setName(Lang.as("备品")).setValue(sum.getDouble("SpareNum_"));
            new StrongItem(sheet).setName(Lang.as("备品金额")).setValue(sum.getDouble("SpareAmount_"));
            new StrongItem(sheet).setName(Lang.as("虚拟数量")).setValue(sum.getDouble("VirtualNum"));
            new StrongItem(sheet).setName(Lang.as("虚拟金额")).setValue(sum.getDouble("VirtualAmount"));
            new StrongItem(sheet).setName(Lang.as("调整金额")).setValue(sum.getDouble("AdjustAmount_"));
            new StrongItem(sheet).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            double profit = sum.getDouble("Profit_");
            new StrongItem(sheet).setName(Lang.as("毛利")).setValue(profit);
            // The same rate formula and zero guard as in execute.
            if ((amount - backAmount) != 0) {
                new StrongItem(sheet).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / (amount - backAmount) * 100, -1));
            }
            UISheetExportUrl sheet2 = new UISheetExportUrl(toolbar);
            UrlRecord url = sheet2.addUrl();
            url.setName(Lang.as("导出到Excel"));
            // Export goes to saleYMExport with this call's service id and export key.
            url.setSite("TSchCurrentSale05.saleYMExport");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // 显示缓存中的提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 销售按月统计导出excel
    public IPage saleYMExport() throws WorkingException {
        // Queues the export of the monthly list, naming saleYM as the source page and this method
        // as the export action.
        return new ExportExcelQueue(this).export("TSchCurrentSale05.saleYM", "TSchCurrentSale05.saleYMExport");
    }

    // 销售客户按日统计
    public IPage saleDay() throws ParseException {
        // Goods-level rows for one customer over a date range, with this page's own search form
        // buffered under the saleDay key. The customer comes from the saleYM buffer and the brand,
        // class and currency from execute's buffer; the dates come from tbDate or from what this
        // page last stored.
        UICustomPage jspPage = new UICustomPage(this);
        // 设置导航
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchCurrentSale05", Lang.as("销售客户统计"));
        header.setPageTitle(Lang.as("按日统计"));

        String cusCode = "";
        // An empty customer code ends the page with a message before any other buffer is read or
        // any service is called.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale05.saleYM")) {
            cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("客户代码不允许为空！"));
                return jspPage;
            }
        }

        String brand = "";
        String partClass = "";
        String currency = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale05")) {
            // When execute's range spans more than one month, a left-menu entry back to the
            // monthly view is added, matching how execute chose the drill-down target.
            String beginYM = new Datetime(jspPage.getValue(buff, "BeginDate_")).getYearMonth();
            String endYM = new Datetime(jspPage.getValue(buff, "EndDate_")).getYearMonth();
            if (!beginYM.equals(endYM)) {
                header.addLeftMenu("TSchCurrentSale05.saleYM", Lang.as("按月统计"));
            }
            brand = jspPage.getValue(buff, "Brand_");
            partClass = jspPage.getValue(buff, "partClass");
            currency = jspPage.getValue(buff, "Currency_");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("销售客户按日统计"));
        // Looks up the customer's short name for the help line through the batch entity query.
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
        section1.addLine("%s：%s", Lang.as("当前客户"), cusName);

        // A separate buffer for this page's search, so dates changed here do not overwrite
        // execute's range.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCurrentSale05.saleDay")) {
            // 搜索
            var search = new VuiForm(jspPage.getContent());
            search.action("TSchCurrentSale05.saleDay")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_saleDay_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_saleDay_search_pc");
            }
            var formStyle = search.defaultStyle();
            // 搜索文本
            search.addBlock(formStyle.getSearchTextButton()
                    .field("SearchText_")
                    .autofocus(true));
            // 搜索日期范围
            String tbDate = jspPage.getValue(buff, "tbDate");
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            // A month passed by a drill-down link wins over the stored dates: the range becomes
            // that month's first day to its last day.
            if (!"".equals(tbDate)) {
                dateFrom = new Datetime(tbDate).toMonthBof().getDate();
                dateTo = new Datetime(tbDate).toMonthEof().getDate();
            }
            // On submit, tbDate is cleared in the buffer, so later loads keep the dates the user
            // chose instead of snapping back to the month; this request still uses the month as
            // its default, and readAll applies the submitted dates.
            if (this.getRequest().getParameter("submit") != null) {
                buff.setValue("tbDate", "");
            }
            search.addBlock(formStyle
                    .getDateRange(Lang.as("日期范围"), "DateFrom", "DateTo")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Each date goes into the row for display and into the buffer so it persists across
            // loads.
            search.dataRow().setValue("DateFrom", dateFrom);
            search.buffer().setValue("DateFrom", dateFrom);
            search.dataRow().setValue("DateTo", dateTo);
            search.buffer().setValue("DateTo", dateTo);
            // 搜索商品品牌
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("点击选择获取品牌"))
                    .readonly(true))
                    .display(display);
            // Brand and class are reset from execute's filters on every load, overwriting this
            // page's buffered values, and readAll may then replace them with submitted ones.
            search.dataRow().setValue("Brand_", brand);
            search.buffer().setValue("Brand_", brand);
            // 搜索商品大类
            search.addBlock(formStyle
                    .getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择大类"))
                    .readonly(true));
            search.dataRow().setValue("partClass", partClass);
            search.buffer().setValue("partClass", partClass);
            search.loadConfig(this);

            // readAll runs after all defaults so that submitted values override them.
            search.readAll(this.getRequest(), "submit");

            // The split uses the row value after readAll, so a class changed on this page takes
            // effect.
            String[] arr = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            // headIn carries every field of the row, such as the date range, search text and
            // brand, plus the customer, currency and class levels set below.
            headIn.copyValues(search.dataRow());
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("Currency_", currency);
            if (arr.length > 0) {
                headIn.setValue("Class1_", arr[0]);
            }
            if (arr.length > 1) {
                headIn.setValue("Class2_", arr[1]);
            }
            if (arr.length > 2) {
                headIn.setValue("Class3_", arr[2]);
            }
            // On failure the service message is shown and the page returns without a list, totals
            // or export link.
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_ByPartTotal.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                // 设置分页组件
                var scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                // 描述规格组件
                var line1 = new VuiBlock2101(chunk);
                line1.slot0(style.getIt());
                // The description and specification are looked up from each row's PartCode_.
                line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
                var line2 = new VuiBlock1101(chunk);
                line2.slot0(style.getRowString(Lang.as("商品品牌"), "Brand_"));
                var line3 = new VuiBlock1101(chunk);
                line3.slot0(styleCommon.getPartClassField());
                var line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("出货数量"), "OutNum_"));
                line4.slot1(style.getRowNumber(Lang.as("出货金额"), "OutAmount_"));
                var line5 = new VuiBlock2101(chunk);
                line5.slot0(style.getRowNumber(Lang.as("退货数量"), "BackNum_"));
                line5.slot1(style.getRowNumber(Lang.as("退货金额"), "BackAmount_"));
                var line6 = new VuiBlock2101(chunk);
                line6.slot0(style.getRowNumber(Lang.as("备品数量"), "SpareNum_"));
                line6.slot1(style.getRowNumber(Lang.as("备品金额"), "SpareAmount_"));
                var line7 = new VuiBlock2101(chunk);
                line7.slot0(style.getRowNumber(Lang.as("虚拟数量"), "VirtualNum"));
                line7.slot1(style.getRowNumber(Lang.as("虚拟金额"), "VirtualAmount"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                new StringField(grid, Lang.as("商品品牌"), "Brand_", 6);
                // The class column is anchored on the Class1_ field.
                new PartClassField(grid, Lang.as("商品类别"), "Class1_", 12);
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new DoubleField(grid, Lang.as("出货数量"), "OutNum_", 4);
                new DoubleField(grid, Lang.as("出货金额"), "OutAmount_", 4);
                new DoubleField(grid, Lang.as("退货数量"), "BackNum_", 4);
                new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
                new DoubleField(grid, Lang.as("备品数量"), "SpareNum_", 4);
                new DoubleField(grid, Lang.as("备品金额"), "SpareAmount_", 4);
                new DoubleField(grid, Lang.as("虚拟数量"), "VirtualNum", 4);
                new DoubleField(grid, Lang.as("虚拟金额"), "VirtualAmount", 4);
            }

            UISheetLine sheet = new UISheetLine(toolbar);
            sheet.setCaption(Lang.as("数据合计"));
            SumRecord sum = new SumRecord(dataOut);
            // Totals cover only the quantity and amount fields; no profit or rate is computed at
            // this level.
            sum.addField("OutNum_", "OutAmount_", "BackNum_", "BackAmount_", "SpareNum_", "SpareAmount_", "VirtualNum", "VirtualAmount").run();
            new StrongItem(sheet).setName(Lang.as("出货数量")).setValue(sum.getDouble("OutNum_"));
            new StrongItem(sheet).setName(Lang.as("出货金额")).setValue(sum.getDouble("OutAmount_"));
            new StrongItem(sheet).setName(Lang.as("退货数量")).setValue(sum.getDouble("BackNum_"));
            new StrongItem(sheet).setName(Lang.as("退货金额")).setValue(sum.getDouble("BackAmount_"));
            new StrongItem(sheet).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
            new StrongItem(sheet).setName(Lang.as("备品金额")).setValue(sum.getDouble("SpareAmount_"));
            new StrongItem(sheet).setName(Lang.as("虚拟数量")).setValue(sum.getDouble("VirtualNum"));
            new StrongItem(sheet).setName(Lang.as("虚拟金额")).setValue(sum.getDouble("VirtualAmount"));

            UISheetExportUrl sheet2 = new UISheetExportUrl(toolbar);
            UrlRecord url = sheet2.addUrl();
            url.setName(Lang.as("导出XLS"));
            // Export goes to saleDayExport with this call's service id and export key.
            url.setSite("TSchCurrentSale05.saleDayExport");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // 显示缓存中的提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 销售按天内容导出excel
    public IPage saleDayExport() throws WorkingException {
        // Queues the export of the goods list, naming saleDay as the source page and this method
        // as the export action.
        return new ExportExcelQueue(this).export("TSchCurrentSale05.saleDay", "TSchCurrentSale05.saleDayExport");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Passes the function id on to the base class's callDefault.
        return super.callDefault(funcId);
    }
}
