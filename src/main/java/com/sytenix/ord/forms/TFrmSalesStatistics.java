/*
 * Builds a sales summary report page and three drill-down pages on top of the TAppSalesStatistics
 * services. execute reads a grouping key, a date range and, when that menu is enabled, a currency.
 * It picks one of three summary services from the grouping key and renders the returned rows
 * either as a scrolling card list for phones or as a paged grid. Summary rows link to byCusDetail,
 * and for SalesCode_ or Brand_ groupings also to bySalesClass or byBrandClass, passing the row's
 * Name_ as a URL parameter. All four pages open the same per-user MemoryBuffer, so the grouping
 * key and dates that execute saves are what the drill-downs read back; export and exportDetails
 * serve the Excel links that carry a service id and export key.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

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
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the form under module TOrd in the management report menu group, and access requires
 * the sell.report.total permission. Prototype scope makes Spring build a new instance for each
 * retrieval of the bean, so one request's page state on the form is not shared with another
 * request.
 */
@Webform(module = "TOrd", name = "销售汇总统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TFrmSalesStatistics extends CustomForm {

    /**
     * Injected by Spring. execute uses it for two things: the list of currencies offered in the
     * dropdown, and the currency preselected there. Both happen only when CusMenus reports the
     * FrmCurrencyRate menu.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * The order of steps matters. Defaults are written into the search row first. Saved
     * configuration and the submitted request are then read over them. The chosen grouping and
     * dates are copied to the buffer for the drill-down pages, and only after that is a summary
     * service called. A failed service call returns the page early, showing the service message
     * and no data or export link.
     */
    @Override
    public IPage execute() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        // The title and the help line below are passed through Lang.as, so the Chinese text is the
        // lookup key for translation, not necessarily the text that is shown.
        header.setPageTitle(Lang.as("销售汇总统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("用于销售汇总统计"));

        // The buffer key is the user code plus the literal form name. byCusDetail, byBrandClass
        // and bySalesClass open it with the same two-part key, and that shared key is how the
        // selections made here reach them. try-with-resources closes the buffer when this block
        // ends, including on the early returns after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmSalesStatistics"})) {
            // 搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // action points the form's submit back to this same route, and the new empty DataRow
            // is the row that collects the defaults set below and the values read from the
            // request.
            search.buffer(buff).action("TFrmSalesStatistics").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // 模板编号(非必须)，唯一编号，主要用于查询模板保存
            search.templateId(getClass().getSimpleName() + "_execute_search");
            // 输入框筛选
            LinkedHashMap<String, String> groupMap = new LinkedHashMap<>();
            // Copies getGroup into an insertion-ordered map so the dropdown lists its ten keys in
            // the order they were put: four product keys, then three order keys, then three
            // customer keys. Every one of these keys is tested again in the service dispatch
            // further down, so adding a key here without a dispatch branch would leave the page
            // with no service result.
            for (String groupKey : this.getGroup().keySet()) {
                groupMap.put(groupKey, this.getGroup().get(groupKey));
            }
            // The selector's entries come from groupMap, and the value kept in GroupField_ is the
            // map key, such as Class1_. That key, not the translated label, is what the dispatch
            // compares and what byCusDetail later looks up in getGroup.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style
                    .getString(Lang.as("分类选择"), "GroupField_").toMap(groupMap)));
            // 设置初始值
            search.dataRow().setValue("GroupField_", "Class1_");

            // Both date inputs are required and must match four digits, a dash, two digits, a dash
            // and two digits, in the yyyy-MM-dd shape shown as placeholder.
            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The default range is the current month. toMonthBof gives the first day of this
            // month, and toMonthEof, used for the end date, gives its last day. A value read from
            // the request later can replace either one.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());

            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // 币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // The currency block is added only under this menu check. When it is skipped,
                // Currency_ is never set in the search row, and so it does not reach the summary
                // service through headIn either.
                search.addBlock(style.getString(Lang.as("币别"), "Currency_")
                        .toMap(currencyRate.getCurrencyMap(this)));
                // The preselected currency comes from currencyRate. Like the other defaults it is
                // set before the request is read, so a submitted choice can replace it.
                search.dataRow().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }

            // 自动调取配置：'TFrmSalesStatistics_execute_search' 中的搜索控件
            search.loadConfig(this);
            // Runs after every default above is set, so submitted values can replace them.
            // GroupField_ stays Class1_ and the dates stay on the current month only when the
            // request supplies nothing else for those fields.
            search.readAll(getRequest(), "submit");

            // Saves the grouping key and both dates to the shared buffer. byCusDetail reads
            // GroupField_ straight from the buffer and reads the dates through the page, so these
            // three writes are how that drill-down learns what execute showed.
            search.buffer().setValue("GroupField_", search.dataRow().getString("GroupField_"));
            search.buffer().setValue("TBDate_From", search.dataRow().getString("TBDate_From"));
            search.buffer().setValue("TBDate_To", search.dataRow().getString("TBDate_To"));

            // Captured by the link-building lambdas below as well as used by the dispatch, so its
            // value decides both which service runs and which drill-down links each row offers.
            String groupField = search.dataRow().getString("GroupField_");

            // 数据
            ServiceSign svr = null;
            // Starts as an empty DataSet so that, if no dispatch branch matches, the list or grid
            // below is still given a data set to render.
            DataSet dataOut = new DataSet();
            // 数据查询
            DataRow headIn = new DataRow();
            // Every field of the search row goes to the service unchanged, including GroupField_,
            // both dates and Currency_ when that block was added.
            headIn.copyValues(search.dataRow());

            // The ten grouping keys fall into three service families that match the three sections
            // of getGroup. The three tests share no key, so at most one branch runs. Example:
            // GroupField_ "Brand_" passes this first test and GetTotal_Product runs; the order and
            // customer tests that follow are then false.
            if ("Class1_".equals(groupField) || "Brand_".equals(groupField)
                    || "PartType_".equals(groupField) || "SalesStatus_".equals(groupField)) {
                //按商品统计
                svr = TradeServices.TAppSalesStatistics.GetTotal_Product.callLocal(this, headIn);
                // On failure the service message becomes the page message and the method returns
                // at once, so the list or grid, the export link and the stored msg are never
                // built.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }

            // Document type, order source and responsible salesperson groupings use GetTotal_TB
            // and receive the same headIn as the product branch.
            if ("TB_".equals(groupField) || "OrdType_".equals(groupField) || "SalesCode_".equals(groupField)) {
                //按单据、来源，主责统计
                svr = TradeServices.TAppSalesStatistics.GetTotal_TB.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }

            // Customer area, customer type and price-level groupings use GetTotal_Cus. Its failure
            // handling is the same as in the other two branches.
            if ("SalesArea_".equals(groupField) || "CusType_".equals(groupField) || "OutUPLevel_".equals(groupField)) {
                //按客户统计
                svr = TradeServices.TAppSalesStatistics.GetTotal_Cus.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }

            // Lambdas may only capture effectively final locals. dataOut is reassigned by the
            // branches above, so this second name holds the final result for the cell renderers to
            // read.
            DataSet dataOut1 = dataOut;
            // Phones get a stacked card list that scrolls in pages. Every other client gets a
            // paged grid showing the same fields plus the link column.
            if (this.getClient().isPhone()) {
                // 移动版
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                // 设置为翻页模式
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // Each scroll page of the phone list holds 50 rows.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                // 默认布局
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                // 名称与操作
                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                // slot0 holds the row-number cell, in the same place as the ItField column in the
                // desktop grid.
                line1.slot0(blockStyle.getIt());
                // ==== name ====
                line1.slot1(blockStyle.getRowString(Lang.as("名称"), "Name_").hideTitle(false));
                // ==== opera ====
                line1.slot2(styleCommon.getCustomHideTitle(Lang.as("操作"), "_opera_", () -> {
                    // This lambda reads the data set's current cursor, not a row passed in. Every
                    // row except the one at position size() gets drill-down links, and that last
                    // row returns an empty string. For example, with 8 rows, rows 1 to 7 show
                    // links and row 8 shows none.
                    if (dataOut1.recNo() != dataOut1.size()) {
                        // 按客户统计
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite("TFrmSalesStatistics.byCusDetail");
                        // The current row's Name_ is the drill-down key. byCusDetail reads it back
                        // as value, bySalesClass as name and byBrandClass as value.
                        url1.putParam("value", dataOut1.getString("Name_"));
                        // 按主责统计
                        UrlRecord url2 = new UrlRecord();
                        url2.setSite("TFrmSalesStatistics.bySalesClass");
                        url2.putParam("name", dataOut1.getString("Name_"));
                        // 按品牌
                        UrlRecord url3 = new UrlRecord();
                        url3.setSite("TFrmSalesStatistics.byBrandClass");
                        url3.putParam("value", dataOut1.getString("Name_"));
                        // A SalesCode_ grouping adds a 大类 link to bySalesClass, and Brand_ adds
                        // the same label pointing to byBrandClass. Every other grouping shows only
                        // the 内容 link to byCusDetail.
                        if ("SalesCode_".equals(groupField)) {
                            return String.format("<a href='%s'>%s</a> | <a href='%s'>%s</a>", url1.getUrl(), Lang.as("内容"), url2.getUrl(), Lang.as("大类"));
                        } else if ("Brand_".equals(groupField)) {
                            return String.format("<a href='%s'>%s</a> | <a href='%s'>%s</a>", url1.getUrl(), Lang.as("内容"), url3.getUrl(), Lang.as("大类"));
                        } else {
                            return String.format("<a href='%s'>%s</a>", url1.getUrl(), Lang.as("内容"));
                        }
                    } else {
                        return "";
                    }
                }));
                line1.ratio(0, 9, 1);

                // ==== 销售数量、销售金额 ====
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(blockStyle.getRowNumber(Lang.as("销售数量"), "Num_"));
                line2.slot1(blockStyle.getRowNumber(Lang.as("销售金额"), "Amount_"));

                // ==== 出货数量、出货金额 ====
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(blockStyle.getRowNumber(Lang.as("出货数量"), "BCNum_"));
                line3.slot1(blockStyle.getRowNumber(Lang.as("出货金额"), "BCAmount_"));
                // ==== 出货比例 ====
                VuiBlock1101 line4 = new VuiBlock1101(chunk);
                // Percent cells are rendered as text. The value is rounded by Utils.roundTo with
                // scale -2 and then formatted with "%s %%", where %% is a literal percent sign; a
                // value of 12.5 therefore appears as "12.5 %".
                line4.slot0(styleCommon.getCustomRowString(Lang.as("出货比例"), "BCScale_",
                        () -> String.format("%s %%", Utils.roundTo(dataOut1.getDouble("BCScale_"), -2))));

                // ==== 退货数量、退货金额 ====
                VuiBlock2101 line5 = new VuiBlock2101(chunk);
                line5.slot0(blockStyle.getRowNumber(Lang.as("退货数量"), "AGNum_"));
                line5.slot1(blockStyle.getRowNumber(Lang.as("退货金额"), "AGAmount_"));
                // ==== 退货比例 ====
                VuiBlock1101 line6 = new VuiBlock1101(chunk);
                line6.slot0(styleCommon.getCustomRowString(Lang.as("退货比例"), "AGScale_",
                        () -> String.format("%s %%", Utils.roundTo(dataOut1.getDouble("AGScale_"), -2))));

                // ==== 虚拟数量、虚拟金额 ====
                VuiBlock2101 line7 = new VuiBlock2101(chunk);
                // These field names have no trailing underscore, unlike the others, and must match
                // the column names in the service output exactly as written.
                line7.slot0(blockStyle.getRowNumber(Lang.as("虚拟数量"), "VirtualNum"));
                line7.slot1(blockStyle.getRowNumber(Lang.as("虚拟金额"), "VirtualAmount"));
                // ==== 虚拟比例 ====
                VuiBlock1101 line8 = new VuiBlock1101(chunk);
                line8.slot0(styleCommon.getCustomRowString(Lang.as("虚拟比例"), "VirtualScale",
                        () -> String.format("%s %%", Utils.roundTo(dataOut1.getDouble("VirtualScale"), -2))));

                // ==== 成本、毛利 ====
                VuiBlock2101 line9 = new VuiBlock2101(chunk);
                line9.slot0(blockStyle.getRowNumber(Lang.as("成本"), "CostAmount_"));
                line9.slot1(blockStyle.getRowNumber(Lang.as("毛利"), "Profit_"));

                // ==== 毛利率、毛利比例 ====
                VuiBlock2101 line10 = new VuiBlock2101(chunk);
                line10.slot0(blockStyle.getRowNumber(Lang.as("毛利率"), "ProfitRate_"));
                // ProfitRate_ is shown as a plain number, while ProfitScale_ goes through the same
                // percent-text formatting as the other scale fields.
                line10.slot1(styleCommon.getCustomRowString(Lang.as("毛利比例"), "ProfitScale_",
                        () -> String.format("%s %%", Utils.roundTo(dataOut1.getDouble("ProfitScale_"), -2))));

            } else {
                // 以下是电脑版设计区
                DataGrid grid = new DataGrid(jspPage.getContent());
                // The desktop grid draws its rows from the same result set the phone branch would
                // use, and FlipMutiPage splits it into flip pages.
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());

                // Adds the row-number column as the grid's first column.
                new ItField(grid);
                // ==== 名称 ====
                new StringField(grid, Lang.as("名称"), "Name_", 4);
                // ==== 销售数量 ====
                new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                // ==== 销售金额 ====
                new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                // ==== 出货数量 ====
                new DoubleField(grid, Lang.as("出货数量"), "BCNum_", 4);
                // ==== 出货金额 ====
                new DoubleField(grid, Lang.as("出货金额"), "BCAmount_", 4);
                // ==== 出货比例 ====
                new DoubleField(grid, Lang.as("出货比例"), "BCScale_", 4).createText((record, html) -> {
                    // Here record is the row being drawn, so each row's own scale value is rounded
                    // and printed with the literal percent sign, in the same way as the phone
                    // version.
                    double val = Utils.roundTo(record.getDouble("BCScale_"), -2);
                    html.println("%s %%", val);
                });
                // ==== 退货数量 ====
                new DoubleField(grid, Lang.as("退货数量"), "AGNum_", 4);
                // ==== 退货金额 ====
                new DoubleField(grid, Lang.as("退货金额"), "AGAmount_", 4);
                // ==== 退货比例 ====
                new DoubleField(grid, Lang.as("退货比例"), "AGScale_", 4).createText((record, html) -> {
                    double val = Utils.roundTo(record.getDouble("AGScale_"), -2);
                    html.println("%s %%", val);
                });
                // ==== 虚拟数量 ====
                new DoubleField(grid, Lang.as("虚拟数量"), "VirtualNum", 4);
                // ==== 虚拟金额 ====
                new DoubleField(grid, Lang.as("虚拟金额"), "VirtualAmount", 4);
                // ==== 虚拟比例 ====
                new DoubleField(grid, Lang.as("虚拟比例"), "VirtualScale", 4).createText((record, html) -> {
                    double val = Utils.roundTo(record.getDouble("VirtualScale"), -2);
                    html.println("%s %%", val);
                });
                // ==== 成本 ====
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                // ==== 毛利 ====
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // ==== 毛利率 ====
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4);
                // ==== 毛利比例 ====
                new DoubleField(grid, Lang.as("毛利比例"), "ProfitScale_", 4).createText((record, html) -> {
                    double val = Utils.roundTo(record.getDouble("ProfitScale_"), -2);
                    html.println("%s %%", val);
                });

                // 操作
                OperaField opera = new OperaField(grid);
                // The link column gets an empty short name and a width of 6.
                opera.setShortName("");
                opera.setWidth(6);
                opera.createText((record, html) -> {
                    // The test reads the shared data set's cursor, while the link parameters come
                    // from record. The row at the last position prints nothing in this column;
                    // every other row gets one or two links.
                    if (dataOut1.recNo() != dataOut1.size()) {
                        // 按客户统计
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite("TFrmSalesStatistics.byCusDetail");
                        url1.putParam("value", record.getString("Name_"));
                        // 按主责统计
                        UrlRecord url2 = new UrlRecord();
                        url2.setSite("TFrmSalesStatistics.bySalesClass");
                        url2.putParam("name", record.getString("Name_"));
                        // 按品牌
                        UrlRecord url3 = new UrlRecord();
                        url3.setSite("TFrmSalesStatistics.byBrandClass");
                        url3.putParam("value", record.getString("Name_"));
                        // The grouping decides the second link in the same way as on phones:
                        // SalesCode_ leads to bySalesClass, Brand_ leads to byBrandClass, and all
                        // other groupings get only the byCusDetail link.
                        if ("SalesCode_".equals(groupField)) {
                            html.println("<a href='%s'>%s</a> | <a href='%s'>%s</a>", url1.getUrl(), Lang.as("内容"), url2.getUrl(), Lang.as("大类"));
                        } else if ("Brand_".equals(groupField)) {
                            html.println("<a href='%s'>%s</a> | <a href='%s'>%s</a>", url1.getUrl(), Lang.as("内容"), url3.getUrl(), Lang.as("大类"));
                        } else {
                            html.println("<a href='%s'>%s</a>", url1.getUrl(), Lang.as("内容"));
                        }
                    }
                });
            }

            // 【底部】导出按钮
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of whichever summary service produced
            // dataOut. A failed call has already returned by this point, so svr here is the
            // service whose result is on the page.
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出XLS"));
            url.setSite("TFrmSalesStatistics.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A message saved in the buffer under msg is shown once and then blanked, so it does
            // not appear again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues an Excel export through ExportExcelQueue, naming this form and the export route. The
     * request that reaches this method comes from the link built in execute, which carries the
     * service and exportKey parameters.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmSalesStatistics", "TFrmSalesStatistics.export");
    }

    //按客户统计
    public IPage byCusDetail() {
        // Drill-down for one summary row. It lists per-customer totals for the Name_ value passed
        // from execute, within the grouping and the date range stored in the shared buffer.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        // The left menu entry leads back to the main summary form.
        header.addLeftMenu("TFrmSalesStatistics", Lang.as("销售汇总统计"));
        header.setPageTitle(Lang.as("按客户统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmSalesStatistics"})) {

            // value arrives as a URL parameter on the link from execute. GroupField_ is read from
            // the buffer alone, so this page shows the grouping that execute last saved for this
            // user.
            String value = jspPage.getValue(buff, "value");
            String groupField = buff.getString("GroupField_");
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            String currency = jspPage.getValue(buff, "Currency_");

            Map<String, String> group = getGroup();
            // If the buffer holds no grouping or a key that getGroup lacks, get returns null, and
            // String.format shows the word null in its place in the help line.
            String groupName = group.get(groupField);

            // 【上】帮助
            UISheetHelp section = new UISheetHelp(toolbar);
            // value comes from the request, so it is escaped before it goes into the help markup.
            // groupName comes from the fixed label map.
            section.addLine(String.format("【%s/%s】%s", groupName, escapeHtml(value), Lang.as("按客户统计")));

            // An empty start or end date stops the page here with a message, before any service
            // call, so Search_Cus_Detail never runs with a blank range.
            if ("".equals(dateFrom) || "".equals(dateTo)) {
                jspPage.setMessage(Lang.as("时间格式有误，请重新查询！"));
                return jspPage;
            }

            // Unlike execute, the input row is built field by field. The drilled-down Name_ is
            // sent as Value_, alongside the group key, both dates and the currency.
            DataRow headIn = new DataRow();
            headIn.setValue("GroupField_", groupField);
            headIn.setValue("TBDate_From", dateFrom);
            headIn.setValue("TBDate_To", dateTo);
            headIn.setValue("Value_", value);
            headIn.setValue("Currency_", currency);
            // The id and export key of this call are placed on the exportDetails link at the
            // bottom of the page.
            ServiceSign svr = TradeServices.TAppSalesStatistics.Search_Cus_Detail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                // 移动版
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                // 设置为翻页模式
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                // 默认布局
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                // 客户信息
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(blockStyle.getIt());
                // ==== CusCode_ ====
                line1.slot1(styleCommon.getCustomHideTitle(Lang.as("客户简称"), "CusCode_", () -> {
                    // Rows before the last show the customer short name as a link to CusInfo,
                    // keyed by customer code. The row at the last position prints its CusCode_
                    // text without a link.
                    if (dataOut.recNo() != dataOut.size()) {
                        // 编号
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite("CusInfo");
                        url1.putParam("code", dataOut.getString("CusCode_"));
                        return String.format("<a href='%s'>%s</a>", url1.getUrl(), dataOut.getString("CusShortName_"));
                    } else {
                        return dataOut.getString("CusCode_");
                    }
                }));

                // ==== 销售数量、销售金额 ====
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(blockStyle.getRowNumber(Lang.as("总数量"), "Num_"));
                line2.slot1(blockStyle.getRowNumber(Lang.as("总金额"), "Amount_"));

                // ==== 销售比例、出货数量 ====
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                // The per-customer sales share is rounded with Utils.roundTo at scale -2 and shown
                // as text with a literal percent sign.
                line3.slot0(styleCommon.getCustomRowString(Lang.as("销售比例"), "AmountScale_",
                        () -> String.format("%s %%", Utils.roundTo(dataOut.getDouble("AmountScale_"), -2))));
                line3.slot1(blockStyle.getRowNumber(Lang.as("出货数量"), "BCNum_"));

                // ==== 出货金额 、退货数量 ====
                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(blockStyle.getRowNumber(Lang.as("出货金额"), "BCAmount_"));
                line4.slot1(blockStyle.getRowNumber(Lang.as("退货数量"), "AGNum_"));

                // ==== 退货金额、虚拟数量 ====
                VuiBlock2101 line5 = new VuiBlock2101(chunk);
                line5.slot0(blockStyle.getRowNumber(Lang.as("退货金额"), "AGAmount_"));
                line5.slot1(blockStyle.getRowNumber(Lang.as("虚拟数量"), "VirtualNum"));

                //  ==== 虚拟金额、成本====
                VuiBlock2101 line6 = new VuiBlock2101(chunk);
                line6.slot0(blockStyle.getRowNumber(Lang.as("虚拟金额"), "VirtualAmount"));
                line6.slot1(blockStyle.getRowNumber(Lang.as("成本"), "CostAmount_"));

                // ==== 毛利、毛利率 ====
                VuiBlock2101 line7 = new VuiBlock2101(chunk);
                line7.slot0(blockStyle.getRowNumber(Lang.as("毛利"), "Profit_"));
                line7.slot1(blockStyle.getRowNumber(Lang.as("毛利率"), "ProfitRate_"));

                // ==== 毛利比例 ====
                VuiBlock1101 line8 = new VuiBlock1101(chunk);
                line8.slot0(styleCommon.getCustomRowString(Lang.as("毛利比例"), "ProfitScale_",
                        () -> String.format("%s %%", Utils.roundTo(dataOut.getDouble("ProfitScale_"), -2))));

            } else {

                // 【中】数据列示
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());

                new ItField(grid);
                // ==== CusCode_ ====
                new StringField(grid, Lang.as("客户简称"), "CusCode_", 6).createText((record, html) -> {
                    // Like the phone version, this checks the data set cursor against size(), but
                    // it reads the code and the short name from record.
                    if (dataOut.recNo() != dataOut.size()) {
                        // 编号
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite("CusInfo");
                        url1.putParam("code", record.getString("CusCode_"));
                        // The customer link opens in a new browsing context through the _blank
                        // target, so the report stays open.
                        url1.setTarget("_blank");
                        html.println("<a href='%s'>%s</a>", url1.getUrl(), record.getString("CusShortName_"));
                    } else {
                        html.println(record.getString("CusCode_"));
                    }
                });
                // ==== Num_ ====
                new DoubleField(grid, Lang.as("总数量"), "Num_", 4);
                // ==== 销售金额 ====
                new DoubleField(grid, Lang.as("总金额"), "Amount_", 4);
                // ==== AmountScale_ ====
                new DoubleField(grid, Lang.as("销售比例"), "AmountScale_", 4).createText((record, html) -> {
                    // Example of the output: an AmountScale_ of 30 prints as "30.0 %", because a
                    // double formatted with %s keeps its decimal part.
                    double val = Utils.roundTo(record.getDouble("AmountScale_"), -2);
                    html.println("%s %%", val);
                });
                // ==== BCNum_ ====
                new DoubleField(grid, Lang.as("出货数量"), "BCNum_", 4);
                // ==== BCAmount_ ====
                new DoubleField(grid, Lang.as("出货金额"), "BCAmount_", 4);
                // ==== AGNum_ ====
                new DoubleField(grid, Lang.as("退货数量"), "AGNum_", 4);
                // ==== AGAmount_ ====
                new DoubleField(grid, Lang.as("退货金额"), "AGAmount_", 4);
                // ==== VirtualNum ====
                new DoubleField(grid, Lang.as("虚拟数量"), "VirtualNum", 4);
                // ==== VirtualAmount ====
                new DoubleField(grid, Lang.as("虚拟金额"), "VirtualAmount", 4);
                // ==== 成本 ====
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                // ==== 毛利 ====
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // ==== 毛利率 ====
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4);
                // ==== 毛利比例 ====
                new DoubleField(grid, Lang.as("毛利比例"), "ProfitScale_", 4).createText((record, html) -> {
                    double val = Utils.roundTo(record.getDouble("ProfitScale_"), -2);
                    html.println("%s %%", val);
                });
            }

            // 【底部】导出按钮
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出XLS"));
            // The export link points to exportDetails, not export, and carries the
            // Search_Cus_Detail service id and export key.
            url.setSite("TFrmSalesStatistics.exportDetails");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // The one-time message logic is the same as in execute: show the stored msg if it is
            // not empty, then blank it in the buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Works like export, but also names the byCusDetail route when it hands the request to
     * ExportExcelQueue.
     */
    public IPage exportDetails() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmSalesStatistics.byCusDetail", "TFrmSalesStatistics", "TFrmSalesStatistics.exportDetails");
    }

    //按品牌/商品大类查看
    public IPage byBrandClass() {
        // Drill-down from a Brand_ summary row. It shows per-class totals for the brand passed as
        // value, and has its own date-range search that posts back to this method.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSalesStatistics", Lang.as("销售汇总统计"));
        header.setPageTitle(Lang.as("按品牌/查看商品大类"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("按品牌/查看商品大类"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmSalesStatistics"})) {

            // 搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // Uses the same shared buffer as execute, but the form action is this route, so a new
            // date search stays on the brand page.
            search.buffer(buff).action("TFrmSalesStatistics.byBrandClass").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // 模板编号(非必须)，唯一编号，主要用于查询模板保存
            search.templateId(getClass().getSimpleName() + "_byBrandClass_search");

            // value is the brand name from the link built in execute. It is read before the search
            // form is read so that it can go into the help line and the service input.
            String value = jspPage.getValue(buff, "value");

            section1.addLine(Lang.as("商品品牌") + "：" + escapeHtml(value));

            // 起始日期
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            // When no start date is found, it falls back to the first day of the current month,
            // and that default is also written to the buffer under the key dateFrom.
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                buff.setValue("dateFrom", dateFrom);
            }
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            // When no end date is found, it falls back to the last day of the current month, which
            // is also written to the buffer under dateTo.
            if ("".equals(dateTo)) {
                dateTo = new Datetime().toMonthEof().getDate();
                buff.setValue("dateTo", dateTo);
            }
            // A single range control edits both TBDate_From and TBDate_To and uses the same
            // yyyy-MM-dd pattern as the main page.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style
                    .getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            // The resolved dates are set as defaults before the request is read, so a submitted
            // range can replace them.
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.dataRow().setValue("TBDate_To", dateTo);

            // 自动调取配置：'TFrmSalesStatistics_byBrandClass_search' 中的搜索控件
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 数据，调取服务是否成功
            ServiceSign svr = TradeServices.TAppSalesStatistics.Search_BrandClass.callLocal(this,
                    DataRow.of("Name_", value,
                            "Currency_", jspPage.getValue(buff, "Currency_"),
                            "TBDate_From", search.dataRow().getString("TBDate_From"),
                            "TBDate_To", search.dataRow().getString("TBDate_To")
                    ));
            // Search_BrandClass receives the brand as Name_, the currency found through the page
            // and buffer, and the dates as they stand after the request read. On failure the page
            // returns showing only the message and the search form.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                // 移动版
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // The phone list reads the service result directly. It has no link column, because
                // class rows do not drill further.
                chunk.dataSet(dataOut).strict(false);
                // 设置为翻页模式
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                // 默认布局
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(blockStyle.getIt());
                // ==== 大类 ====
                line1.slot1(blockStyle.getRowString(Lang.as("大类"), "Class1_").hideTitle(true));

                // ==== 销售数量、销售金额 ====
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(blockStyle.getRowNumber(Lang.as("总数量"), "Num_"));
                line2.slot1(blockStyle.getRowNumber(Lang.as("总金额"), "Amount_"));

                // ==== 销售比例、出货数量 ====
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                // The class's sales share uses the same rounding and percent text as the other
                // scale cells.
                line3.slot0(styleCommon.getCustomRowString(Lang.as("销售比例"), "AmountScale_",
                        () -> String.format("%s %%", Utils.roundTo(dataOut.getDouble("AmountScale_"), -2))));
                line3.slot1(blockStyle.getRowNumber(Lang.as("出货数量"), "BCNum_"));

                // ==== 出货金额 、退货数量 ====
                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(blockStyle.getRowNumber(Lang.as("出货金额"), "BCAmount_"));
                line4.slot1(blockStyle.getRowNumber(Lang.as("退货数量"), "AGNum_"));

                // ==== 退货金额、虚拟数量 ====
                VuiBlock2101 line5 = new VuiBlock2101(chunk);
                line5.slot0(blockStyle.getRowNumber(Lang.as("退货金额"), "AGAmount_"));
                line5.slot1(blockStyle.getRowNumber(Lang.as("虚拟数量"), "VirtualNum"));

                //  ==== 虚拟金额、成本====
                VuiBlock2101 line6 = new VuiBlock2101(chunk);
                line6.slot0(blockStyle.getRowNumber(Lang.as("虚拟金额"), "VirtualAmount"));
                line6.slot1(blockStyle.getRowNumber(Lang.as("成本"), "CostAmount_"));

                // ==== 毛利、毛利率 ====
                VuiBlock2101 line7 = new VuiBlock2101(chunk);
                line7.slot0(blockStyle.getRowNumber(Lang.as("毛利"), "Profit_"));
                line7.slot1(blockStyle.getRowNumber(Lang.as("毛利率"), "ProfitRate_"));

                // ==== 毛利比例 ====
                VuiBlock1101 line8 = new VuiBlock1101(chunk);
                line8.slot0(styleCommon.getCustomRowString(Lang.as("毛利比例"), "ProfitScale_",
                        () -> String.format("%s %%", Utils.roundTo(dataOut.getDouble("ProfitScale_"), -2))));

            } else {
                // 以下是电脑版设计区
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                // The grid has no link column and this page adds no export link, so the grid is
                // the whole data view here.
                grid.setPage(new FlipMutiPage());

                new ItField(grid);
                // ==== 大类 ====
                new StringField(grid, Lang.as("大类"), "Class1_", 6);
                // ==== 销售数量 ====
                new DoubleField(grid, Lang.as("总数量"), "Num_", 4);
                // ==== 销售金额 ====
                new DoubleField(grid, Lang.as("总金额"), "Amount_", 4);
                // ==== 销售比例 ====
                new DoubleField(grid, Lang.as("销售比例"), "AmountScale_", 4).createText((record, html) -> {
                    // Each class row's AmountScale_ is rounded at scale -2 and printed with a
                    // literal percent sign.
                    double val = Utils.roundTo(record.getDouble("AmountScale_"), -2);
                    html.println("%s %%", val);
                });
                // ==== BCNum_ ====
                new DoubleField(grid, Lang.as("出货数量"), "BCNum_", 4);
                // ==== BCAmount_ ====
                new DoubleField(grid, Lang.as("出货金额"), "BCAmount_", 4);
                // ==== AGNum_ ====
                new DoubleField(grid, Lang.as("退货数量"), "AGNum_", 4);
                // ==== AGAmount_ ====
                new DoubleField(grid, Lang.as("退货金额"), "AGAmount_", 4);
                // ==== VirtualNum ====
                new DoubleField(grid, Lang.as("虚拟数量"), "VirtualNum", 4);
                // ==== VirtualAmount ====
                new DoubleField(grid, Lang.as("虚拟金额"), "VirtualAmount", 4);
                // ==== 成本 ====
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                // ==== 毛利 ====
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // ==== 毛利率 ====
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4);
                // ==== 毛利比例 ====
                new DoubleField(grid, Lang.as("毛利比例"), "ProfitScale_", 4).createText((record, html) -> {
                    double val = Utils.roundTo(record.getDouble("ProfitScale_"), -2);
                    html.println("%s %%", val);
                });
            }
        }
        return jspPage;
    }

    //按主责统计
    public IPage bySalesClass() {
        // Drill-down from a SalesCode_ summary row. It shows totals broken down by class for the
        // 主责业务 value that the link passes as name.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSalesStatistics", Lang.as("销售汇总统计"));
        header.setPageTitle(Lang.as("按主责业务统计/查看商品大类"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 帮助
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("按主责业务统计/查看商品大类"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmSalesStatistics"})) {

            // 搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form posts back to this route, so changing the dates re-runs Search_SalesClass
            // for the same name.
            search.buffer(buff).action("TFrmSalesStatistics.bySalesClass").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // 模板编号(非必须)，唯一编号，主要用于查询模板保存
            search.templateId(getClass().getSimpleName() + "_bySalesClass_search");

            // name comes from the link parameter set in execute, and it is escaped before it is
            // put into the help line.
            String name = jspPage.getValue(buff, "name");
            section1.addLine(Lang.as("主责业务") + "：" + escapeHtml(name));

            // 起始日期
            String dateFrom = jspPage.getValue(buff, "TBDate_From");
            // The fallback dates and their buffer writes follow the same rule as in byBrandClass:
            // the current month, stored under dateFrom and dateTo.
            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                buff.setValue("dateFrom", dateFrom);
            }
            String dateTo = jspPage.getValue(buff, "TBDate_To");
            if ("".equals(dateTo)) {
                dateTo = new Datetime().toMonthEof().getDate();
                buff.setValue("dateTo", dateTo);
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style
                    .getDateRange(Lang.as("起始日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")));
            search.dataRow().setValue("TBDate_From", dateFrom);
            search.dataRow().setValue("TBDate_To", dateTo);

            // 自动调取配置：'TFrmSalesStatistics_bySalesClass_search' 中的搜索控件
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 数据
            ServiceSign svr = TradeServices.TAppSalesStatistics.Search_SalesClass.callLocal(this,
                    DataRow.of("Name_", name,
                            "TBDate_From", search.dataRow().getString("TBDate_From"),
                            "TBDate_To", search.dataRow().getString("TBDate_To"),
                            "Currency_", jspPage.getValue(buff, "Currency_")
                    ));
            // Search_SalesClass gets the name, the dates after the request read and the currency.
            // A failure shows the service message and returns before any rows are drawn.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                // 移动版
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                // 设置为翻页模式
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                // 默认布局
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(blockStyle.getIt());
                // ==== 主责业务 ====
                line1.slot1(blockStyle.getRowString(Lang.as("主责业务"), "Name_").hideTitle(true));

                // ==== 大类、总数量 ====
                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                // Each card shows the class next to the total quantity, so one salesperson can
                // appear on several cards, one for each class.
                line2.slot0(blockStyle.getRowString(Lang.as("大类"), "Class1_"));
                line2.slot1(blockStyle.getRowNumber(Lang.as("总数量"), "Num_"));

                // ==== 销售比例、总金额 ====
                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(styleCommon.getCustomRowString(Lang.as("销售比例"), "AmountScale_",
                        () -> String.format("%s %%", Utils.roundTo(dataOut.getDouble("AmountScale_"), -2))));
                line3.slot1(blockStyle.getRowNumber(Lang.as("总金额"), "Amount_"));

                // ==== 出货数量、出货金额 ====
                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(blockStyle.getRowNumber(Lang.as("出货数量"), "BCNum_"));
                line4.slot1(blockStyle.getRowNumber(Lang.as("出货金额"), "BCAmount_"));

                // ==== 退货数量、退货金额 ====
                VuiBlock2101 line5 = new VuiBlock2101(chunk);
                line5.slot0(blockStyle.getRowNumber(Lang.as("退货数量"), "AGNum_"));
                line5.slot1(blockStyle.getRowNumber(Lang.as("退货金额"), "AGAmount_"));

                // ==== 虚拟数量、虚拟金额 ====
                VuiBlock2101 line6 = new VuiBlock2101(chunk);
                line6.slot0(blockStyle.getRowNumber(Lang.as("虚拟数量"), "VirtualNum"));
                line6.slot1(blockStyle.getRowNumber(Lang.as("虚拟金额"), "VirtualAmount"));

                // ==== 成本、毛利 ====
                VuiBlock2101 line7 = new VuiBlock2101(chunk);
                line7.slot0(blockStyle.getRowNumber(Lang.as("成本"), "CostAmount_"));
                line7.slot1(blockStyle.getRowNumber(Lang.as("毛利"), "Profit_"));

                // ==== 毛利率、毛利比例 ====
                VuiBlock2101 line8 = new VuiBlock2101(chunk);
                line8.slot0(blockStyle.getRowNumber(Lang.as("毛利率"), "ProfitRate_"));
                // The profit share cell uses the same percent-text rendering as the sales share.
                line8.slot1(styleCommon.getCustomRowString(Lang.as("毛利比例"), "ProfitScale_",
                        () -> String.format("%s %%", Utils.roundTo(dataOut.getDouble("ProfitScale_"), -2))));

            } else {
                // 以下是电脑版设计区
                DataGrid grid = new DataGrid(jspPage.getContent());
                // The grid shows both the salesperson name and the class in separate columns of
                // width 4.
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());

                new ItField(grid);
                // ==== 主责业务 ====
                new StringField(grid, Lang.as("主责业务"), "Name_", 4);
                // ==== Class1_ ====
                new StringField(grid, Lang.as("大类"), "Class1_", 4);
                // ==== Num_ ====
                new DoubleField(grid, Lang.as("总数量"), "Num_", 4);
                // ==== Amount_ ====
                new DoubleField(grid, Lang.as("总金额"), "Amount_", 4);
                // ==== AmountScale_ ====
                new DoubleField(grid, Lang.as("销售比例"), "AmountScale_", 4).createText((record, html) -> {
                    // Each row's AmountScale_ is rounded with Utils.roundTo at scale -2 and
                    // followed by a literal percent sign.
                    double val = Utils.roundTo(record.getDouble("AmountScale_"), -2);
                    html.println("%s %%", val);
                });
                // ==== BCNum_ ====
                new DoubleField(grid, Lang.as("出货数量"), "BCNum_", 4);
                // ==== BCAmount_ ====
                new DoubleField(grid, Lang.as("出货金额"), "BCAmount_", 4);
                // ==== AGNum_ ====
                new DoubleField(grid, Lang.as("退货数量"), "AGNum_", 4);
                // ==== AGAmount_ ====
                new DoubleField(grid, Lang.as("退货金额"), "AGAmount_", 4);
                // ==== VirtualNum ====
                new DoubleField(grid, Lang.as("虚拟数量"), "VirtualNum", 4);
                // ==== VirtualAmount ====
                new DoubleField(grid, Lang.as("虚拟金额"), "VirtualAmount", 4);
                // ==== 成本 ====
                new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                // ==== 毛利 ====
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                // ==== 毛利率 ====
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4);
                // ==== 毛利比例 ====
                new DoubleField(grid, Lang.as("毛利比例"), "ProfitScale_", 4).createText((record, html) -> {
                    double val = Utils.roundTo(record.getDouble("ProfitScale_"), -2);
                    html.println("%s %%", val);
                });
            }
        }
        return jspPage;
    }

    /**
     * This escapes the five HTML-special characters so that request-supplied text can be placed in
     * page markup. A null input returns an empty string. For example, `a<b` becomes `a&lt;b`.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        // The builder starts with a capacity equal to the input length and grows when an entity
        // makes the output longer.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Example: He said "hi" & left becomes He said &quot;hi&quot; &amp; left. Single
            // quotes become &#39;, and every other character is copied unchanged.
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a new insertion-ordered map on every call. The keys are the GroupField_ values that
     * execute dispatches on, and the values are the translated labels used in the dropdown and in
     * byCusDetail's help line.
     */
    private Map<String, String> getGroup() {
        Map<String, String> group = new LinkedHashMap<>();

        // 商品相关属性
        group.put("Class1_", Lang.as("商品大类"));
        group.put("Brand_", Lang.as("商品品牌"));
        group.put("PartType_", Lang.as("商品类别"));
        group.put("SalesStatus_", Lang.as("销售类别"));
        // 订单相关属性
        group.put("TB_", Lang.as("单据单别"));
        group.put("OrdType_", Lang.as("订单来源"));
        group.put("SalesCode_", Lang.as("主责业务"));
        // 客户相关属性
        group.put("SalesArea_", Lang.as("客户区域"));
        group.put("CusType_", Lang.as("客户类型"));
        group.put("OutUPLevel_", Lang.as("取价类别"));

        return group;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Delegates every function code to the base class's default dispatch.
        return super.callDefault(funcCode);
    }
}
