/*
 * Builds a sales report grouped by customer region, with drill-down pages for one region's
 * customers, one region's products and one customer's document lines, each showing totals and an
 * Excel export link. The main entry reads an area path, a date range and an optional currency from
 * a search form, picks which region level to break down next, calls the sale-area service and
 * renders the returned rows. Its grid links pass a row's area name and the grouping level to
 * areaDetail and proDetail. Those pages rebuild the full area path from the per-user buffer keyed
 * by this form's name, so execute should have run first in the session to store the higher levels
 * there. areaDetail links on to cusDetail for each customer, and every page has a matching export
 * method that hands its query to the Excel export queue.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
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
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a web form in the TOrd module behind the sell.report.total permission; prototype
 * scope makes the Spring container create a new instance on every lookup, so the injected field
 * below belongs to that instance alone.
 */
@Webform(module = "TOrd", name = "客户地区统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmSaleAreaAnalysis extends CustomForm {
    /**
     * Supplies the currency choices and the default currency for the search form; it is only
     * consulted when the user can open the currency-rate menu.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds and reads the search form, picks the region level to group by, calls the download
     * service and renders the grid, totals, export link and any stored message. If the service
     * fails, the page returns early with only the service message and no grid or totals.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("客户地区统计"));
        }
        // The buffer is keyed by user code and this form's name; each detail page opens a second
        // buffer with the same key to read the dates, currency and Area1_ to Area3_ stored here.
        // Try-with-resources closes it on every return path, including the early return on service
        // failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSaleAreaAnalysis")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form is bound to the shared buffer; the detail pages later read BeginDate_,
            // EndDate_ and Currency_ back from a buffer with the same key.
            search.buffer(buff).action("FrmSaleAreaAnalysis").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // 增加自定义查询面板
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The area box is read-only and filled from the area dialog; its value is a
            // slash-separated path that is split further down.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style
                    .getString(Lang.as("地区搜索"), "searchArea")
                    .dialog(DialogConfig.showAreaDialog())
                    .placeholder(Lang.as("请点击选择地区"))
                    .readonly(true)));
            search.addBlock(style
                    .getDateRange(Lang.as("日期范围"), "BeginDate_", "EndDate_")
                    .placeholder("yyyyMM")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // 开始日期默认为本月初，结束日期为本月底
            search.dataRow().setValue("BeginDate_", new Datetime().toMonthBof().getDate());
            // These month defaults are set before loadConfig and readAll, so those later steps can
            // replace them with stored or submitted values.
            search.dataRow().setValue("EndDate_", new Datetime().toMonthEof().getDate());

            // 如果关联有输出货币的权限，则显示货币选择框
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(style
                        .getString(Lang.as("币别"), "Currency_")
                        .toMap(currencyRate.getCurrencyMap(this)));
                // Without the currency-rate menu no currency block exists and no default currency
                // is set on this form.
                search.dataRow().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }

            search.loadConfig(this);
            // Reading runs after every block and default is in place, so submitted values land on
            // top of the defaults above; the area split below depends on this step.
            search.readAll(getRequest(), "submit");

            // 按所选地区的层级确定下一级统计字段
            DataRow headIn = search.dataRow();
            if (!Utils.isEmpty(search.dataRow().getString("searchArea"))) {
                // Example: "P/C" splits into two parts, so Area1_ = P and Area2_ = C go into both
                // the request and the buffer, and Field becomes Area3_, the next level down.
                // Segments past the third are ignored, so Field never goes deeper than Area4_.
                String[] area = search.dataRow().getString("searchArea").split("/");
                if (area.length > 2) {
                    headIn.setValue("Area1_", area[0]);
                    buff.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                    buff.setValue("Area2_", area[1]);
                    headIn.setValue("Area3_", area[2]);
                    buff.setValue("Area3_", area[2]);
                    // With three or more levels chosen, the report groups by the fourth level. The
                    // buffer holds all three levels so the detail pages can show and query the
                    // full path.
                    headIn.setValue("Field", "Area4_");
                } else if (area.length > 1) {
                    headIn.setValue("Area1_", area[0]);
                    buff.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                    buff.setValue("Area2_", area[1]);
                    headIn.setValue("Field", "Area3_");
                } else {
                    headIn.setValue("Area1_", area[0]);
                    buff.setValue("Area1_", area[0]);
                    headIn.setValue("Field", "Area2_");
                }
            } else {
                // With no area chosen, the report groups by the top level across all regions, and
                // the buffer's area values are not touched.
                headIn.setValue("Field", "Area1_");
            }

            ServiceSign svr;
            // callLocal runs the service with headIn as its head; the returned ServiceSign carries
            // both the data and the id and export key used by the export link below.
            svr = TradeServices.SvrSaleAreaAnalysis.download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 查询表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("区域简称"), "Area_", 4);
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
            DoubleField col4 = new DoubleField(grid, Lang.as("退货数量"), "BackNum_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("备品"), "SpareNum_", 4);
            DoubleField col10 = new DoubleField(grid, Lang.as("备品金额"), "SpareAmount_", 4);
            DoubleField col7 = new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
            DoubleField col8 = new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
            DoubleField col9 = new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4);
            // The profit rate is printed as the stored value with a percent sign appended, so 12.5
            // shows as "12.5%"; no scaling happens here.
            col9.createText((DataRow record, HtmlWriter html) -> {
                html.println(record.getDouble("ProfitRate_") + "%");
            });
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue(Lang.as("内容"));
            // Opens areaDetail in a new window with the row's area and the current grouping level;
            // the level tells areaDetail how many higher levels to take from this form's buffer.
            // The lambda captures headIn itself, so it uses the Field value set above.
            opera.createUrl((DataRow record, UrlRecord url) -> {
                url.setSite("FrmSaleAreaAnalysis.areaDetail");
                url.putParam("area", record.getString("Area_"));
                url.putParam("field", headIn.getString("Field"));
                url.setTarget("_blank");
            });
            OperaField opera2 = new OperaField(grid);
            opera2.setValue(Lang.as("商品统计")).setShortName("");
            // Takes the same parameters as the content link but targets proDetail, so the product
            // figures follow the same area path.
            opera2.createUrl((DataRow record, UrlRecord url) -> {
                url.setSite("FrmSaleAreaAnalysis.proDetail");
                url.putParam("area", record.getString("Area_"));
                url.putParam("field", headIn.getString("Field"));
                url.setTarget("_blank");
            });
            // Phones get an explicit layout: item number, area and the content link on top, then
            // the figures in pairs as table rows; opera2 is not placed in these lines.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col10).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }

            {// 数据统计
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption(Lang.as("数据合计"));
                // Totals are summed over every row the service returned, independent of how the
                // grid lays them out.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "SpareNum_", "SpareAmount_", "Amount_", "CostAmount_", "Profit_", "BackNum_",
                        "BackAmount_").run();
                new StrongItem(section).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
                double amount = sum.getDouble("Amount_");
                new StrongItem(section).setName(Lang.as("销售金额")).setValue(amount);
                new StrongItem(section).setName(Lang.as("退货数量")).setValue(sum.getDouble("BackNum_"));
                double backAmount = sum.getDouble("BackAmount_");
                new StrongItem(section).setName(Lang.as("退货金额")).setValue(backAmount);
                new StrongItem(section).setName(Lang.as("备品")).setValue(sum.getDouble("SpareNum_"));
                new StrongItem(section).setName(Lang.as("备品金额")).setValue(sum.getDouble("SpareAmount_"));
                new StrongItem(section).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
                double profit = sum.getDouble("Profit_");
                new StrongItem(section).setName(Lang.as("毛利")).setValue(profit);
                // The rate is profit over net sales (sales minus returns) times 100. Example:
                // sales 1000, returns 200 and profit 240 give 240 / 800 * 100 = 30. When net sales
                // are zero the rate item is left out, which avoids a division by zero.
                if ((amount - backAmount) != 0) {
                    new StrongItem(section).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / (amount - backAmount) * 100, -1));
                }
            }
            { // 数据导出
                // The export link carries the service id and export key, so export() is reached
                // with the identity of the query that produced this page.
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("导出XLS"));
                url.setSite("FrmSaleAreaAnalysis.export");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // A message stored under msg in this buffer is shown once and then cleared, so it does
            // not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Hands the request to the Excel export queue, naming this form as the source page and this
     * method as the export entry; the service and exportKey parameters come from the link built in
     * execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleAreaAnalysis", "FrmSaleAreaAnalysis.export");
    }

    /**
     * Customer breakdown for one area: reads the area and level passed by execute's content link,
     * rebuilds the full area path from the main form's buffer, and lists customers with totals and
     * links to cusDetail.
     */
    public IPage areaDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("地区明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("地区统计明细"));
        // Two buffers are open here: this page's own, holding the link parameters and any message,
        // and the main form's, holding the search dates, currency and higher area levels.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSaleAreaAnalysis.areaDetail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmSaleAreaAnalysis")) {
                String area = jspPage.getValue(buff, "area");
                String field = jspPage.getValue(buff, "field");
                // When the main form has no dates yet, the current month is used and written back,
                // so later pages in the session see the same range.
                String dateFrom = jspPage.getValue(buffSearch, "BeginDate_");
                if ("".equals(dateFrom)) {
                    dateFrom = new Datetime().toMonthBof().getDate();
                    buffSearch.setValue("BeginDate_", new Datetime().toMonthBof().getDate());
                }
                String dateTo = jspPage.getValue(buffSearch, "EndDate_");
                if ("".equals(dateTo)) {
                    dateTo = new Datetime().toMonthEof().getDate();
                    buffSearch.setValue("EndDate_", new Datetime().toMonthEof().getDate());
                }

                DataRow headIn = new DataRow();
                headIn.setValue("BeginDate_", dateFrom);
                headIn.setValue("EndDate_", dateTo);
                // The currency comes straight from the main form's buffer and is empty when
                // nothing was stored there.
                headIn.setValue("Currency_", jspPage.getValue(buffSearch, "Currency_"));

                // The level says which part of the path the passed area is. Example: after a
                // search for "P", a row "C" arrives with field Area2_, so the request holds Area1_
                // = P and Area2_ = C, and the help lists both. Any other field value, including
                // Area4_ or an empty one, falls through to the last branch and treats area as the
                // fourth level.
                if ("Area1_".equals(field)) {
                    section.addLine(Lang.as("省：") + area);
                    headIn.setValue("Area1_", area);
                } else if ("Area2_".equals(field)) {
                    section.addLine(Lang.as("省：") + jspPage.getValue(buffSearch, "Area1_"));
                    section.addLine(Lang.as("市：") + area);
                    headIn.setValue("Area1_", jspPage.getValue(buffSearch, "Area1_"));
                    headIn.setValue("Area2_", area);
                } else if ("Area3_".equals(field)) {
                    section.addLine(Lang.as("省：") + jspPage.getValue(buffSearch, "Area1_"));
                    section.addLine(Lang.as("市：") + jspPage.getValue(buffSearch, "Area2_"));
                    section.addLine(Lang.as("县：") + area);
                    headIn.setValue("Area1_", jspPage.getValue(buffSearch, "Area1_"));
                    headIn.setValue("Area2_", jspPage.getValue(buffSearch, "Area2_"));
                    headIn.setValue("Area3_", area);
                } else {
                    section.addLine(Lang.as("省：") + jspPage.getValue(buffSearch, "Area1_"));
                    section.addLine(Lang.as("市：") + jspPage.getValue(buffSearch, "Area2_"));
                    section.addLine(Lang.as("县：") + jspPage.getValue(buffSearch, "Area3_"));
                    section.addLine(Lang.as("乡/镇：") + area);
                    headIn.setValue("Area1_", jspPage.getValue(buffSearch, "Area1_"));
                    headIn.setValue("Area2_", jspPage.getValue(buffSearch, "Area2_"));
                    headIn.setValue("Area3_", jspPage.getValue(buffSearch, "Area3_"));
                    headIn.setValue("Area4_", area);
                }
                // Fails early like execute: only the service message is shown, with no grid,
                // totals or export link.
                ServiceSign svr = TradeServices.SvrSaleAreaAnalysis.downloadAreaDetail.callLocal(this,
                        headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 查询表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);

                // Shows each customer's ShortName_ keyed by CusCode_; CusCode_ is also what the
                // detail link passes on.
                CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "ShortName_");
                col1.setShortName("");
                DateField col10 = new DateField(grid, Lang.as("最近发货时间"), "LastBCDate_");
                DoubleField col2 = new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                DoubleField col3 = new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                DoubleField col4 = new DoubleField(grid, Lang.as("退货数量"), "BackNum_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("成本"), "CostAmount_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                DoubleField col9 = new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4);
                col9.createText((DataRow record, HtmlWriter html) -> {
                    html.println(record.getDouble("ProfitRate_") + "%");
                });
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("明细"));
                // Each customer row links to cusDetail with only the customer code; the dates and
                // currency are read again from the main form's buffer there.
                opera.createUrl((DataRow record, UrlRecord url) -> {
                    url.setSite("FrmSaleAreaAnalysis.cusDetail");
                    url.putParam("cusCode", record.getString("CusCode_"));
                });
                // On phones the last-shipment date sits alone on the final line.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10).setTable(true);
                }

                {// 数据统计
                    UISheetLine section2 = new UISheetLine(toolbar);
                    section2.setCaption(Lang.as("数据合计"));
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Num_", "SpareNum_", "Amount_", "CostAmount_", "Profit_", "BackNum_", "BackAmount_")
                            .run();
                    new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
                    double amount = sum.getDouble("Amount_");
                    new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
                    new StrongItem(section2).setName(Lang.as("退货数量")).setValue(sum.getDouble("BackNum_"));
                    double backAmount = sum.getDouble("BackAmount_");
                    new StrongItem(section2).setName(Lang.as("退货金额")).setValue(backAmount);
                    new StrongItem(section2).setName(Lang.as("内含备品")).setValue(sum.getDouble("SpareNum_"));
                    new StrongItem(section2).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
                    double profit = sum.getDouble("Profit_");
                    new StrongItem(section2).setName(Lang.as("毛利")).setValue(profit);
                    // Same formula and zero guard as in execute: net sales of zero leave the rate
                    // out.
                    if ((amount - backAmount) != 0) {
                        new StrongItem(section2).setName(Lang.as("毛利率"))
                                .setValue(Utils.roundTo(profit / (amount - backAmount) * 100, -1));
                    }
                }
                { // 数据导出
                    // The export goes through exportAreaDetail, which names areaDetail as its
                    // source page.
                    UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                    UrlRecord url = section3.addUrl();
                    url.setName(Lang.as("导出到Excel"));
                    url.setSite("FrmSaleAreaAnalysis.exportAreaDetail");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                }

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Queues the Excel export for the area detail page, pairing areaDetail with this export entry.
     */
    public IPage exportAreaDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleAreaAnalysis.areaDetail", "FrmSaleAreaAnalysis.exportAreaDetail");
    }

    /**
     * Product totals for one area. Like areaDetail it rebuilds the area path, but it also has its
     * own search form for dates, brand, class, text and sort, and sends these to the service
     * together with the area.
     */
    public IPage proDetail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("销售商品按地区统计"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSaleAreaAnalysis.proDetail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmSaleAreaAnalysis")) {
                String area = jspPage.getValue(buff, "area");
                String field = jspPage.getValue(buff, "field");
                // This page keeps its own date range in its buffer under TBDate_From and
                // TBDate_To, separate from the main form's BeginDate_ and EndDate_.
                String beginDate = jspPage.getValue(buff, "TBDate_From");
                String endDate = jspPage.getValue(buff, "TBDate_To");
                // The main form's dates are defaulted to the current month first, so the fallback
                // just below always has a value to take.
                if ("".equals(jspPage.getValue(buffSearch, "BeginDate_"))) {
                    buffSearch.setValue("BeginDate_", new Datetime().toMonthBof().getDate());
                }
                if ("".equals(jspPage.getValue(buffSearch, "EndDate_"))) {
                    buffSearch.setValue("EndDate_", new Datetime().toMonthEof().getDate());
                }
                // When this page has no dates of its own, it falls back to the main form's range,
                // so a first visit from the drill-down link starts with the same period as the
                // main report.
                if ("".equals(beginDate)) {
                    beginDate = jspPage.getValue(buffSearch, "BeginDate_");
                }
                if ("".equals(endDate)) {
                    endDate = jspPage.getValue(buffSearch, "EndDate_");
                }
                String currency = jspPage.getValue(buffSearch, "Currency_");

                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("FrmSaleAreaAnalysis.proDetail");
                DateField fdDateFrom = new DateField(search, Lang.as("单号起始"), "TBDate_From");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateFrom.setRequired(true);
                // The start moves to the first day of its month, and below the end moves to the
                // last day of its month, so the preset period spans whole months. Both the form
                // row and its buffer get the adjusted value, so a start in the middle of a month
                // becomes that month's first day.
                search.current().setValue(fdDateFrom.getField(), new Datetime(beginDate).toMonthBof().getDate());
                search.getBuffer().setValue(fdDateFrom.getField(), new Datetime(beginDate).toMonthBof().getDate());
                DateField fdDateTo = new DateField(search, Lang.as("单号截止"), "TBDate_To");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                search.current().setValue(fdDateTo.getField(), new Datetime(endDate).toMonthEof().getDate());
                search.getBuffer().setValue(fdDateTo.getField(), new Datetime(endDate).toMonthEof().getDate());
                {
                    StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "Brand_");
                    fdBrand.setDialog(DialogConfig.showBrandDialog());
                    fdBrand.setPlaceholder(Lang.as("请点击选择商品品牌"));
                }
                StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");
                fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
                fdPartClass.setReadonly(true);
                // The class box is read-only and filled by a dialog; its value is a "->" separated
                // path that is split further down.
                fdPartClass.setDialog("showProductClassDialog");
                {
                    AbstractField fdSearchText = new StringField(search, Lang.as("商品查询"), "SearchText_");
                    fdSearchText.setAutofocus(true);
                }
                {
                    // Sort keys: an empty key labelled as query-all, or Amount or Num for
                    // descending by sales amount or quantity. Amount is preset before the form is
                    // read.
                    OptionField fdSort = new OptionField(search, Lang.as("排序选择"), "Sort");
                    fdSort.put("", Lang.as("查询所有"));
                    fdSort.put("Amount", Lang.as("按销售金额倒序"));
                    fdSort.put("Num", Lang.as("按销售数量倒序"));
                    search.current().setValue(fdSort.getField(), "Amount");
                }

                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                // The form is read only after all fields and presets exist, so submitted values
                // replace the presets; search.current() then holds what is sent.
                search.readAll();

                // copyValues puts every search field, including TBDate_From, TBDate_To, Brand_,
                // PartClass_, SearchText_ and Sort, into the request; Currency_ and the area
                // levels are added on top.
                DataRow headIn = new DataRow();
                headIn.copyValues(search.current());
                headIn.setValue("Currency_", currency);
                // Same level handling as in areaDetail: the field says which area level the passed
                // name belongs to, and the higher levels come from the main form's buffer.
                if ("Area1_".equals(field)) {
                    section.addLine(Lang.as("省：") + area);
                    headIn.setValue("Area1_", area);
                } else if ("Area2_".equals(field)) {
                    section.addLine(Lang.as("省：") + jspPage.getValue(buffSearch, "Area1_"));
                    section.addLine(Lang.as("市：") + area);
                    headIn.setValue("Area1_", jspPage.getValue(buffSearch, "Area1_"));
                    headIn.setValue("Area2_", area);
                } else if ("Area3_".equals(field)) {
                    section.addLine(Lang.as("省：") + jspPage.getValue(buffSearch, "Area1_"));
                    section.addLine(Lang.as("市：") + jspPage.getValue(buffSearch, "Area2_"));
                    section.addLine(Lang.as("县：") + area);
                    headIn.setValue("Area1_", jspPage.getValue(buffSearch, "Area1_"));
                    headIn.setValue("Area2_", jspPage.getValue(buffSearch, "Area2_"));
                    headIn.setValue("Area3_", area);
                } else {
                    section.addLine(Lang.as("省：") + jspPage.getValue(buffSearch, "Area1_"));
                    section.addLine(Lang.as("市：") + jspPage.getValue(buffSearch, "Area2_"));
                    section.addLine(Lang.as("县：") + jspPage.getValue(buffSearch, "Area3_"));
                    section.addLine(Lang.as("乡/镇：") + area);
                    headIn.setValue("Area1_", jspPage.getValue(buffSearch, "Area1_"));
                    headIn.setValue("Area2_", jspPage.getValue(buffSearch, "Area2_"));
                    headIn.setValue("Area3_", jspPage.getValue(buffSearch, "Area3_"));
                    headIn.setValue("Area4_", area);
                }
                {
                    // Example: "A->B" gives Class1_ = A and Class2_ = B. An empty class box still
                    // splits into one empty part, so Class1_ is set to an empty string; parts past
                    // the third are ignored.
                    String[] partClass = fdPartClass.getString().split("->");
                    if (partClass.length > 0) {
                        headIn.setValue("Class1_", partClass[0]);
                    }
                    if (partClass.length > 1) {
                        headIn.setValue("Class2_", partClass[1]);
                    }
                    if (partClass.length > 2) {
                        headIn.setValue("Class3_", partClass[2]);
                    }
                }

                ServiceSign svr;
                // Same early return on failure as on the other pages.
                svr = TradeServices.SvrSaleAreaAnalysis.downloadPartByArea.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 查询表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                // Rows show product name and spec keyed by PartCode_. This page has no cost,
                // profit or rate columns, and its totals cover only quantities and amounts.
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                DoubleField col2 = new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                DoubleField col3 = new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                DoubleField col4 = new DoubleField(grid, Lang.as("退货数量"), "BackNum_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("内含备品"), "SpareNum_", 4);
                // Phone layout only; other clients get no extra lines.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }

                {// 数据统计
                    UISheetLine section2 = new UISheetLine(toolbar);
                    section2.setCaption(Lang.as("数据合计"));
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("Num_", "SpareNum_", "Amount_", "BackNum_", "BackAmount_").run();
                    new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
                    double amount = sum.getDouble("Amount_");
                    new StrongItem(section2).setName(Lang.as("销售金额")).setValue(amount);
                    new StrongItem(section2).setName(Lang.as("退货数量")).setValue(sum.getDouble("BackNum_"));
                    double backAmount = sum.getDouble("BackAmount_");
                    new StrongItem(section2).setName(Lang.as("退货金额")).setValue(backAmount);
                    new StrongItem(section2).setName(Lang.as("内含备品")).setValue(sum.getDouble("SpareNum_"));
                }
                { // 数据导出
                    // The export goes through exportProDetail, which names proDetail as its source
                    // page.
                    UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                    UrlRecord url = section3.addUrl();
                    url.setName(Lang.as("导出XLS"));
                    url.setSite("FrmSaleAreaAnalysis.exportProDetail");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                }
            }
            return jspPage;
        }
    }

    /**
     * Queues the Excel export for the product page.
     */
    public IPage exportProDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleAreaAnalysis.proDetail", "FrmSaleAreaAnalysis.exportProDetail");
    }

    /**
     * Document lines for one customer: takes the customer code from areaDetail's link, reuses the
     * main form's dates and currency, and lists shipment and return lines with totals.
     */
    public IPage cusDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The left menu link leads back to areaDetail and carries no parameters.
        header.addLeftMenu("FrmSaleAreaAnalysis.areaDetail", Lang.as("地区明细"));
        header.setPageTitle(Lang.as("客户明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("客户统计明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSaleAreaAnalysis.cusDetail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmSaleAreaAnalysis")) {
                String cusCode = jspPage.getValue(buff, "cusCode");
                // Same fallback to the current month as in areaDetail, written back to the main
                // form's buffer.
                String dateFrom = jspPage.getValue(buffSearch, "BeginDate_");
                if ("".equals(dateFrom)) {
                    dateFrom = new Datetime().toMonthBof().getDate();
                    buffSearch.setValue("BeginDate_", new Datetime().toMonthBof().getDate());
                }
                String dateTo = jspPage.getValue(buffSearch, "EndDate_");
                if ("".equals(dateTo)) {
                    dateTo = new Datetime().toMonthEof().getDate();
                    buffSearch.setValue("EndDate_", new Datetime().toMonthEof().getDate());
                }

                // The short name for the help line comes from a batch cache of CusInfoEntity for
                // cusCode and fills the %s in the line.
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                section.addLine(Lang.as("客户简称：%s"), cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
                // The request is built inline from the dates, currency and customer code only,
                // with no area values.
                ServiceSign svr = TradeServices.SvrSaleAreaAnalysis.downloadCusDetail.callLocal(this,
                        DataRow.of("BeginDate_", dateFrom, "EndDate_", dateTo, "Currency_",
                                jspPage.getValue(buffSearch, "Currency_"), "CusCode_", cusCode));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 查询表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                TBLinkField col2 = new TBLinkField(grid, Lang.as("单据单号"), "TBNo_", "It_");
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col3.setShortName("");
                DoubleField col4 = new DoubleField(grid, Lang.as("出货数量"), "OutNum_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("出货金额"), "OutAmount_", 4);
                DoubleField col6 = new DoubleField(grid, Lang.as("退货数量"), "BackNum_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("备品数量"), "SpareNum_", 4);

                // Phones show item and product first, then the document number on its own line,
                // then the quantity and amount pairs.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }

                {// 数据统计
                    UISheetLine section2 = new UISheetLine(toolbar);
                    section2.setCaption(Lang.as("数据合计"));
                    SumRecord sum = new SumRecord(dataOut);
                    // Totals here use OutNum_ and OutAmount_ rather than Num_ and Amount_,
                    // matching this page's columns, and no profit rate is shown.
                    sum.addField("OutNum_", "OutAmount_", "BackNum_", "BackAmount_", "SpareNum_").run();
                    new StrongItem(section2).setName(Lang.as("出货数量")).setValue(sum.getDouble("OutNum_"));
                    new StrongItem(section2).setName(Lang.as("出货金额")).setValue(sum.getDouble("OutAmount_"));
                    new StrongItem(section2).setName(Lang.as("退货数量")).setValue(sum.getDouble("BackNum_"));
                    new StrongItem(section2).setName(Lang.as("退货金额")).setValue(sum.getDouble("BackAmount_"));
                    new StrongItem(section2).setName(Lang.as("备品数量")).setValue(sum.getDouble("SpareNum_"));
                }
                { // 数据导出
                    UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                    UrlRecord url = section3.addUrl();
                    url.setName(Lang.as("导出到Excel"));
                    url.setSite("FrmSaleAreaAnalysis.exportCusDetail");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                }

                // As on the other pages, a stored message is shown once and then cleared.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Queues the Excel export for the customer page.
     */
    public IPage exportCusDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSaleAreaAnalysis.cusDetail", "FrmSaleAreaAnalysis.exportCusDetail");
    }

    /**
     * Exposes the base class's default call handling under _call and returns its result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
