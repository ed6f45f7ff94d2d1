/*
 * Builds a brand retail summary report and a per-brand detail page for documents of type BE, and
 * queues Excel exports of both. `execute` reads a brand, date range and sort order, then calls
 * `download_ByCountBrand`. It shows one row per brand, in a scrolling chunk on phones or a paged
 * grid elsewhere, and each row links to `detail` with a `brandCheck` parameter. `detail` reads the
 * date range and source URI that `execute` wrote into a per-user `MemoryBuffer` keyed by this
 * class's simple name, so `execute` has to run first in the session. It then calls
 * `download_ByCountBrandDetail` and adds totals. The toolbar export links carry the service id and
 * export key, and the `export` and `exportDetail` functions receive them.
 */
package com.sytenix.ord.report;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.crm.forms.ui.CusField;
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
import site.diteng.common.sign.TradeServices;

/**
 * Registers the form under the TRetail module and requires the "sell.report.total" permission;
 * prototype scope makes Spring create a new instance each time the bean is requested, so the
 * per-request state built in these methods is never shared.
 */
@Webform(module = "TRetail", name = "品牌零售统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TWebCountBrandBE extends CustomForm {

    /**
     * Builds the summary page: search form first, then the service call, then a phone or desktop
     * view of the result, then the export link and any pending message.
     */
    public IPage execute() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.setPageTitle(Lang.as("品牌零售统计"));
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("零售总量包含赠品"));
        }
        // `detail` opens a buffer with the same type, user code and class name, so values written
        // here (`proirPage`, `dateFrom`, `dateTo`) are what `detail` reads later;
        // try-with-resources closes the buffer once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TWebCountBrandBE.class.getSimpleName())) {
            String proirPage = getRequest().getRequestURI();// 记录当前页面URI，供明细页判断来源
            // `detail` compares this value by exact string equality with "/TWebCountBrandBE" to
            // decide whether to reset its search text.
            buff.setValue("proirPage", proirPage);

            VuiForm search = new VuiForm(jspPage.getContent());
            // Initial values: brand "*", the first and last day of the current month, and sort by
            // Amount; `readAll` below reads the submitted request into this same row.
            DataRow dataIn = new DataRow();
            dataIn.setValue("brand", "*");
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            dataIn.setValue("TBDate_To", new FastDate().toMonthEof().getDate());
            dataIn.setValue("Sort", "Amount");
            search.action("TWebCountBrandBE")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
            // Phones keep the sort selector hidden by default and use the plain template id; other
            // devices make it selectable and use the "_pc" template, so the two layouts keep
            // separate form configurations.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The brand field opens the brand picker dialog and is wrapped as the form's custom
            // search button.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品品牌"), "brand")
                            .dialog(new String[]{DialogConfig.showBrandDialog()})
            ));
            // The client-side pattern accepts only four digits, a dash, two digits, a dash and two
            // digits, matching the yyyy-MM-dd placeholder.
            search.addBlock(
                    formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
            );
            // The empty key queries all rows; the other keys are passed unchanged to the service
            // as `Sort`, and each one sorts in descending order of that value.
            search.addBlock(
                    formStyle.getString(Lang.as("排序选择"), "Sort")
                            .toMap("", Lang.as("查询所有"))
                            .toMap("Amount", Lang.as("按零售总额倒序"))
                            .toMap("Profit", Lang.as("按毛利倒序"))
                            .toMap("ProfitRate", Lang.as("按毛利率倒序"))
            ).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Values are read after `readAll`, so they reflect the submitted form or, when nothing
            // was submitted, the defaults set above.
            String dateFrom = search.dataRow().getString("TBDate_From");
            String dateTo = search.dataRow().getString("TBDate_To");
            String brand = search.dataRow().getString("brand");
            // Stored for `detail`, which has no date fields of its own and stops with an error
            // message when either value is empty.
            buff.setValue("dateFrom", dateFrom);
            buff.setValue("dateTo", dateTo);

            // `YearMonthBegin` and `YearMonthEnd` carry full day dates despite their names;
            // `Brand_` can be the "*" default, and `TB_` fixes the document type to BE.
            DataRow headIn = new DataRow();
            headIn.setValue("YearMonthBegin", dateFrom);
            headIn.setValue("YearMonthEnd", dateTo);
            headIn.setValue("Brand_", brand);
            headIn.setValue("TB_", TBType.BE.name());
            headIn.setValue("Sort", search.dataRow().getString("Sort"));
            // On failure the service message is shown and the page returns early, without a result
            // view, export link or buffered message.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByCountBrand.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 是否允许查看毛利
            boolean allowViewProfit = AllowViewProfit.isOn(this);

            // Phone layout: a chunk over `dataOut` that loads 50 rows per scroll page instead of
            // the desktop page flipping.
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
                line1.slot1(style.getString(Lang.as("品牌"), "Brand_").hideTitle(true));
                // The lambda reads `Brand_` from `dataOut`'s current record, which is the row
                // being drawn, so it must be evaluated while the chunk walks the dataset.
                line1.slot2(styleCommon.getCustomHideTitle(Lang.as("操作"), "_opera_", () -> {
                    String brandCheck = dataOut.getString("Brand_");
                    // The totals row carries the localized total label in `Brand_`; it gets no
                    // detail link because it is not a real brand.
                    if (Lang.as("合计：").equals(brandCheck)) {
                        return "";
                    }

                    // The brand is URL-encoded as UTF-8 before it goes into the query string, so a
                    // brand "A B" is sent as "A+B"; a null brand becomes an empty parameter.
                    String brandParam = brandCheck == null ? "" : URLEncoder.encode(brandCheck, StandardCharsets.UTF_8);
                    return String.format("<a href=\"TWebCountBrandBE.detail?brandCheck=%s\">%s</a>", brandParam, Lang.as("明细"));
                }));
                line1.ratio(0, 9, 1);

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(style.getRowNumber(Lang.as("零售总量"), "Num_"));
                line2.slot1(style.getRowNumber(Lang.as("零售总额"), "Amount_"));
                if (allowViewProfit) {
                    VuiBlock2101 line3 = new VuiBlock2101(chunk);
                    line3.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                    // `%s` prints the double and `%%` adds a literal percent sign, so a
                    // `ProfitRate_` of 12.5 is shown as "12.5%".
                    line3.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> {
                        return String.format("%s%%", dataOut.getDouble("ProfitRate_"));
                    }));
                }

                VuiBlock1101 line4 = new VuiBlock1101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("零售总成本"), "CostAmount_"));
            } else {
                // Desktop layout: a grid over the same dataset, paged with `FlipMutiPage`.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                {
                    new ItField(grid);
                    new StringField(grid, Lang.as("品牌"), "Brand_", 4).setShortName("");// 宽度4个文字
                    new DoubleField(grid, Lang.as("零售总量"), "Num_", 4);// 宽度4个文字
                    new DoubleField(grid, Lang.as("零售总额"), "Amount_", 4);// 宽度4个文字
                    new DoubleField(grid, Lang.as("零售总成本"), "CostAmount_", 4);// 宽度4个文字
                    if (allowViewProfit) {
                        // 毛利率
                        new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);// 宽度4个文字
                        // The column has no field code because its text is built entirely from
                        // `ProfitRate_` with the same percent formatting as the phone view.
                        new DoubleField(grid, Lang.as("毛利率"), "", 4)
                                .createText((record, html) -> {
                                    html.print("%s%%", record.getDouble("ProfitRate_"));
                                });
                    }
                    // Builds the detail link with `UrlRecord` and skips the totals row, mirroring
                    // the phone operation slot.
                    new OperaField(grid).createText((record, html) -> {
                        if (!Lang.as("合计：").equals(record.getString("Brand_"))) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TWebCountBrandBE.detail");
                            url.putParam("brandCheck", record.getString("Brand_"));
                            html.print("<a href=\"%s\">%s</a>", url.getUrl(), Lang.as("明细"));
                        }
                    });
                }
            }

            // `export()` relies on the service id and export key carried by this link to find the
            // result it should write to a file.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setSite("TWebCountBrandBE.export");
            url.setName(Lang.as("导出到文件"));
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A buffered message is shown once and then cleared, so it does not reappear on the
            // next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the document lines for one brand over the date range that `execute` stored, with an
     * optional text filter and a totals bar.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebCountBrandBE", Lang.as("品牌零售统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("数量包含赠品"));
        }

        // Same buffer key as `execute`, which is how the dates and source page reach this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TWebCountBrandBE.class.getSimpleName())) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TWebCountBrandBE.detail")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_detail_search");
            // 搜索区域
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton()
                    .field("SearchText_")
                    .autofocus(true)
            );
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The free-text filter; it is blanked below when the user arrives from the summary
            // page.
            String checkTest = search.dataRow().getString("SearchText_");

            String dateFrom = buff.getString("dateFrom");
            String dateTo = buff.getString("dateTo");
            // The page title is the brand name followed by the localized detail suffix.
            String brandCheck = jspPage.getValue(buff, "brandCheck");
            header.setPageTitle(brandCheck + Lang.as("零售明细"));

            String proirPage = buff.getString("proirPage");
            // 如果上一页面是“品牌零售统计”，则清空搜索字段
            String proirPage_Execute = "/TWebCountBrandBE";
            // A return from the summary page resets the buffered and current "SearchText_" value,
            // then clears the stored source page so later searches here are kept.
            if (proirPage_Execute.equals(proirPage)) {
                buff.setValue("SearchText_", "");
                buff.setValue("proirPage", "");
                search.dataRow().setValue("SearchText_", "");
                checkTest = "";
            }

            // 如果日期有错则提示
            if ("".equals(dateFrom) || "".equals(dateTo)) {
                jspPage.setMessage(Lang.as("日期有误，请重新设置"));
                return jspPage;
            }

            // `CheckTest_` is set only for non-empty search text, so an empty box sends no filter
            // at all.
            DataRow headIn = new DataRow();
            headIn.setValue("YearMonthBegin", dateFrom);
            headIn.setValue("YearMonthEnd", dateTo);
            headIn.setValue("Brand_", brandCheck);
            headIn.setValue("TB_", TBType.BE.name());
            if (checkTest != null && !"".equals(checkTest)) {
                headIn.setValue("CheckTest_", checkTest);
            }
            // A failure returns the page with only the service message, before any view or totals
            // are built.
            ServiceSign svr = TradeServices.TAppHistorySaleAnalyse.download_ByCountBrandDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            boolean allowViewProfit = AllowViewProfit.isOn(this);
            // Also published to the page so the template can see whether profit is visible.
            jspPage.put("allowViewProfit", allowViewProfit);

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
                // Product description and spec are derived from `PartCode_`, with the title hidden
                // to save width on a phone.
                line1.slot1(styleCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(styleCommon.getTBLinkField(Lang.as("单号 "), "TBNo_").row());
                line2.slot1(styleCommon.getRowCusField(Lang.as("客户"), "CusCode_", "CusName_"));

                VuiBlock2101 line3 = new VuiBlock2101(chunk);
                line3.slot0(styleCommon.getCustomRowString(Lang.as("日期"), "TBDate_", () -> {
                    // Only the date part of `TBDate_` is shown; the time of day is dropped.
                    return dataOut.getDatetime("TBDate_").getDate();
                }));
                line3.slot1(style.getRowNumber(Lang.as("数量"), "Num_"));

                VuiBlock2101 line4 = new VuiBlock2101(chunk);
                line4.slot0(style.getRowNumber(Lang.as("零售金额"), "Amount_"));
                line4.slot1(style.getRowNumber(Lang.as("零售成本"), "CostAmount_"));

                VuiBlock1101 line5 = new VuiBlock1101(chunk);
                line5.slot0(style.getRowString(Lang.as("商品编号"), "PartCode_"));

                // Profit and profit rate are added only for users allowed to see profit, as on the
                // summary page.
                if (allowViewProfit) {
                    // 毛利率
                    VuiBlock2101 line6 = new VuiBlock2101(chunk);
                    line6.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                    line6.slot1(styleCommon.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> {
                        return String.format("%s%%", dataOut.getDouble("ProfitRate_"));
                    }));
                }

                VuiBlock2101 line7 = new VuiBlock2101(chunk);
                line7.slot0(style.getRowString(Lang.as("单价"), "OriUP_"));
                line7.slot1(style.getRowString(Lang.as("成本价"), "CostUP_"));

                VuiBlock2101 line8 = new VuiBlock2101(chunk);
                line8.slot0(style.getRowString(Lang.as("会员"), "VipName_"));
                line8.slot1(style.getRowString(Lang.as("赠品数量"), "SpareNum_"));

                VuiBlock2101 line9 = new VuiBlock2101(chunk);
                line9.slot0(style.getRowString(Lang.as("折数"), "Discount_"));
                line9.slot1(style.getRowString(Lang.as("商品单位"), "Unit_"));

                VuiBlock2101 line10 = new VuiBlock2101(chunk);
                line10.slot0(style.getRowString(Lang.as("商品型号"), "ModelCode_"));
                line10.slot1(style.getBoolean(Lang.as("是否赠品"), "IsFree_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                {
                    new ItField(grid);
                    new TBLinkField(grid, Lang.as("单号 "), "TBNo_");
                    new DateField(grid, Lang.as("日期"), "TBDate_");

                    new CusField(grid, Lang.as("客户"), "CusCode_", "CusName_");
                    new StringField(grid, Lang.as("会员"), "VipName_", 6);

                    new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                    new DoubleField(grid, Lang.as("数量"), "Num_", 4);// 宽度4个文字
                    new DoubleField(grid, Lang.as("零售金额"), "Amount_", 4);// 宽度4个文字
                    new DoubleField(grid, Lang.as("零售成本"), "CostAmount_", 4);// 宽度4个文字
                    if (allowViewProfit) {
                        // 毛利率
                        new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                        new DoubleField(grid, Lang.as("毛利率"), "", 4)
                                .createText((record, html) -> {
                                    html.print("%s%%", record.getDouble("ProfitRate_"));
                                });
                    }
                    // The link calls `displaySwitch` with the record number so the script toggles
                    // that row's expander; the expander fields below are hidden until then.
                    new ExpendField(grid, Lang.as("更多"), "expend", 3).createText((record, html) -> {
                        html.print("<a href=\"javascript:displaySwitch('%d')\">%s</a>", record.dataSet().recNo(), Lang.as("展开"));
                    });
                    new StringField(grid.getExpender(), Lang.as("单价"), "OriUP_");// 未优折前单价
                    new StringField(grid.getExpender(), Lang.as("成本价"), "CostUP_");// 成本单价
                    new StringField(grid.getExpender(), Lang.as("赠品数量"), "SpareNum_");// 赠品数量
                    new StringField(grid.getExpender(), Lang.as("商品编号"), "PartCode_");
                    new StringField(grid.getExpender(), Lang.as("折数"), "Discount_");
                    new StringField(grid.getExpender(), Lang.as("商品单位"), "Unit_");
                    new StringField(grid.getExpender(), Lang.as("商品型号"), "ModelCode_");
                    new BooleanField(grid.getExpender(), Lang.as("是否赠品"), "IsFree_");
                }
            }

            UISheetLine section = new UISheetLine(toolbar);
            section.setCaption(Lang.as("数据合计"));
            // 显示统计内容
            SumRecord sum = new SumRecord(dataOut);
            // `run()` performs the summation and must come before any `getDouble` call; the sum
            // covers every row in `dataOut`, not only the page on display.
            sum.addField("Num_", "Amount_", "CostAmount_", "Profit_").run();
            new StrongItem(section).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            double amount = sum.getDouble("Amount_");
            new StrongItem(section).setName(Lang.as("金额")).setValue(amount);
            new StrongItem(section).setName(Lang.as("成本")).setValue(sum.getDouble("CostAmount_"));
            if (allowViewProfit) {
                double profit = sum.getDouble("Profit_");
                new StrongItem(section).setName(Lang.as("毛利")).setValue(profit);
                // Guards against dividing by zero when the total amount is 0; otherwise a profit
                // of 25 on an amount of 200 gives 25 / 200 * 100 = 12.5, passed through
                // `Utils.roundTo` with -2.
                if (amount != 0) {
                    new StrongItem(section).setName(Lang.as("毛利率")).setValue(Utils.roundTo(profit / amount * 100, -2));
                }
            }

            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            UrlRecord url = section1.addUrl();
            // The detail export link is built the same way as the summary one, with this page's
            // service id and export key, and it targets `exportDetail`.
            url.setSite("TWebCountBrandBE.exportDetail");
            url.setName(Lang.as("导出品牌零售明细(XLS)"));
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // The same one-shot buffered message handling as the summary page.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export, passing `ExportExcelQueue` the summary form name and this function's
     * name.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TWebCountBrandBE", "TWebCountBrandBE.export");
    }

    /**
     * Passes the detail page, its parent form and this function's name, so the queued export is
     * tied to the detail view.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TWebCountBrandBE.detail", "TWebCountBrandBE", "TWebCountBrandBE.exportDetail");
    }

    /**
     * Dispatches a function id to the default handling of the base form.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
