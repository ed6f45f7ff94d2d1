/*
 * Renders a sales statistics report at three levels. The execute page has one row per period of a
 * chosen year, downloadMonth has one row per day of a month, and downloadDay lists the documents
 * of one date. Each page reads its parameters through a per-user MemoryBuffer keyed "TWebYMDSale"
 * and calls the matching FinanceServices.TAppYMDSale service locally. If that call fails, the page
 * returns with only the service message. Results render as a VuiChunk block list on phones and as
 * a DataGrid otherwise, with links down to the next level and an Excel export link that hands the
 * service id and export key to ExportExcelQueue.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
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
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.utils.SsrTemplateUtils;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.FinanceServices;

/**
 * 商品销售年报、月报、日报统计页面
 */
@Webform(module = "TAcc", name = "商品年报统计", group = MenuGroupEnum.管理报表)
@Description("统计每年的收支情况")
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class TWebYMDSale extends CustomForm {

    /**
     * Builds the yearly page. The search form supplies Year_, and the year service returns the
     * rows. A row whose Year_ equals the localized "合计：" text is treated as the totals row: it
     * gets no month-report link and a blank receivable cell.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // All three report pages open the buffer with the same user code and key, so values read
        // through jspPage.getValue(buff, ...) and the "msg" entry are shared between them.
        // Try-with-resources closes the buffer even on the early return after a failed service
        // call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebYMDSale")) {
            // Adds a call to the page script function trPosition to the rendered page; the same
            // line is registered in each report page.
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            // Binds the form to the shared buffer and to an empty DataRow, posting back to this
            // form. strict(false) relaxes the form's field checking for this page.
            search.buffer(buff).action(TWebYMDSale.class.getSimpleName()).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault searchStyle = search.defaultStyle();
            // The search block is the year text field for Year_ wrapped with the custom search
            // button.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(searchStyle.getString(Lang.as("统计年份"), "Year_")));
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The four-digit current year is put into the row before loadConfig and readAll. This
            // makes it the default, and a year read from the request in readAll takes its place.
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Only Year_ is sent to the service. Each returned row's Year_ value is later used as
            // the ym parameter of the month-report link, so it must be in the form downloadMonth
            // expects.
            ServiceSign svr = FinanceServices.TAppYMDSale.download_ByYear.callLocal(this,
                    DataRow.of("Year_", search.dataRow().getString("Year_")));
            // On failure the page carries just the service message; no grid, toolbar or export
            // link is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phones get a card layout built from blocks over the same data set, while other
            // clients get a column grid with the same fields and an extra operation column.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                // The first block shows the row number, the period value without a title, and the
                // operation link.
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getString(Lang.as("月份"), "Year_").hideTitle(true));
                // The supplier reads dataOut's current record when the card is rendered, so it
                // must run while the chunk walks the data set. The totals row returns an empty
                // string instead of a link.
                block1.slot2(style2.getCustomString("", "opera", () -> {
                    // For example, a row whose Year_ holds a period value gets a link to
                    // downloadMonth?ym= that value, labelled with the localized month-report text.
                    // The row labelled with the localized "合计：" gets nothing.
                    if (!Lang.as("合计：").equals(dataOut.getString("Year_")))
                        return String.format("<a href=\"TWebYMDSale.downloadMonth?ym=%s\">%s</a>",
                                dataOut.getString("Year_"), Lang.as("月报"));
                    else
                        return "";
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style.getRowNumber(Lang.as("销售收入"), "TOriAmount_"));
                // Receivable is formatted with the #.## pattern, limiting it to two decimal
                // places. On the totals row this slot is left blank rather than showing a summed
                // receivable.
                block2.slot1(style2.getCustomRowString(Lang.as("应收账款"), "ReceiveAmount", () -> {
                    if (!Lang.as("合计：").equals(dataOut.getString("Year_")))
                        return Utils.formatFloat("#.##", dataOut.getDouble("ReceiveAmount"));
                    else
                        return "";
                }));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style.getRowNumber(Lang.as("销售成本"), "CostAmount_"));
                block3.slot1(style.getRowNumber(Lang.as("费用"), "FYAmount_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(style.getRowNumber(Lang.as("收款"), "ARAmount_"));
                block4.slot1(style.getRowNumber(Lang.as("应收增减"), "RARBAmount_"));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(style.getRowNumber(Lang.as("毛利"), "Profit_"));
                block5.slot1(style.getRowNumber(Lang.as("毛利率"), "ProfitRate_"));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(style.getRowNumber(Lang.as("纯利"), "NetProfit_"));
                block6.slot1(style.getRowNumber(Lang.as("纯利率"), "NetProfitRate_"));
            } else {
                // The desktop grid is bound to the same dataOut rows, totals row included, so the
                // totals appear as the last grid line.
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                new ItField(grid);
                // Period column. The short name is set to an empty string, as it is for the first
                // text column on each page.
                new StringField(grid, Lang.as("月份"), "Year_", 4).setShortName("");
                new DoubleField(grid, Lang.as("销售收入"), "TOriAmount_", 4);
                // Unlike the other money columns, receivable gets a custom renderer. This lets the
                // totals row print an empty cell while other rows print the value with the #.##
                // pattern.
                AbstractField col4 = new DoubleField(grid, Lang.as("应收账款"), "ReceiveAmount", 4); // 应收账款
                col4.createText((record, html) -> {
                    if (Lang.as("合计：").equals(record.getString("Year_")))
                        html.print("");
                    else
                        html.print(Utils.formatFloat("#.##", record.getDouble("ReceiveAmount")));
                });
                new DoubleField(grid, Lang.as("销售成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("费用"), "FYAmount_", 4);
                new DoubleField(grid, Lang.as("收款"), "ARAmount_", 4);
                new DoubleField(grid, Lang.as("应收增减"), "RARBAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                new DoubleField(grid, Lang.as("纯利"), "NetProfit_", 4);
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4);
                new DoubleField(grid, Lang.as("纯利率"), "NetProfitRate_", 4);
                // The operation column prints a month-report link for every row except the totals
                // row, whose cell is left empty because nothing is printed.
                OperaField opera = new OperaField(grid);
                opera.setWidth(5);
                opera.setField("opera");
                opera.setShortName("");
                opera.setValue(Lang.as("月报"));
                opera.createText((record, html) -> {
                    if (!Lang.as("合计：").equals(record.getString("Year_")))
                        html.print("<a href=\"TWebYMDSale.downloadMonth?ym=%s\">%s</a>", record.getString("Year_"), Lang.as("月报"));
                });
                // Added to the page under the same name that setId gives the grid.
                jspPage.add("grid", grid);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // The help line names the yearly statistics page.
            new UISheetHelp(toolbar).addLine(Lang.as("销售商品年报统计"));
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of this very service call to
            // exportYear, so the export works from the same query that filled the page.
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("导出到Excel")).setSite("TWebYMDSale.exportYear");
            url.putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // 错误提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出年报
    public IPage exportYear() throws WorkingException {
        // Queues the yearly export under this class's simple name and the exportYear route. Unlike
        // exportMonth and exportDay, no method-qualified source name is passed.
        return new ExportExcelQueue(this).export(TWebYMDSale.class.getSimpleName(), "TWebYMDSale.exportYear");
    }

    // 下载月报
    public IPage downloadMonth() {
        // Shows the daily rows of one month. ym arrives from the month link built in execute, via
        // getValue on the shared buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebYMDSale")) {
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
            });
            // An empty ym ends the page with a message before the title is set or any service is
            // called.
            String ym = jspPage.getValue(buff, "ym");
            if ("".equals(ym)) {
                jspPage.setMessage(Lang.as("月份为空，无法查询！"));
                return jspPage;
            }
            header.setPageTitle(String.format(Lang.as("【%s】销售月报"), ym));
            // The month is sent to the service as YM_; a failure again ends the page with only the
            // service message.
            ServiceSign svr = FinanceServices.TAppYMDSale.download_ByMonth.callLocal(this, DataRow.of("YM_", ym));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The cursor moves to the last record because the service puts the totals row last.
            // That row is kept in total and deleted from the data set, so it is not rendered as a
            // day.
            dataOut.setRecNo(dataOut.size());
            DataRow total = null;
            // With no rows the data set is at eof, so an empty DataRow is used instead. The totals
            // section below then still has a row to read.
            if (!dataOut.eof()) {
                total = dataOut.current(); // 最后一条记录为合计总数据
                dataOut.delete();
            } else {
                total = new DataRow();
            }
            // Returns to the first record after the delete so the chunk or grid renders from the
            // top.
            dataOut.first();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getString(Lang.as("日期"), "TBDate_").hideTitle(true));
                // Each day card links to downloadDay with its TBDate_ value as tbDate, labelled
                // with the localized day-report text.
                block1.slot2(style2.getCustomString("", "opera", () -> {
                    if (!Lang.as("合计：").equals(dataOut.getString("Year_")))
                        return String.format("<a href=\"TWebYMDSale.downloadDay?tbDate=%s\">%s</a>", dataOut.getString("TBDate_"), Lang.as("日报"));
                    else
                        return "";
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // These slots print String.valueOf of the raw double, so numbers appear
                // unformatted, for example 1500.0 rather than a rounded figure.
                block2.slot0(style2.getCustomRowString(Lang.as("销售收入"), "TOriAmount_", () -> String.valueOf(dataOut.getDouble("TOriAmount_"))));
                block2.slot1(style2.getCustomRowString(Lang.as("应收账款"), "ReceiveAmount", () -> String.valueOf(dataOut.getDouble("ReceiveAmount"))));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style2.getCustomRowString(Lang.as("销售成本"), "CostAmount_", () -> String.valueOf(dataOut.getDouble("CostAmount_"))));
                block3.slot1(style2.getCustomRowString(Lang.as("费用"), "FYAmount_", () -> String.valueOf(dataOut.getDouble("FYAmount_"))));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(style2.getCustomRowString(Lang.as("收款"), "ARAmount_", () -> String.valueOf(dataOut.getDouble("ARAmount_"))));
                block4.slot1(style2.getCustomRowString(Lang.as("应收增减"), "RARBAmount_", () -> String.valueOf(dataOut.getDouble("RARBAmount_"))));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(style2.getCustomRowString(Lang.as("毛利"), "Profit_", () -> String.valueOf(dataOut.getDouble("Profit_"))));
                block5.slot1(style2.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> String.valueOf(dataOut.getDouble("ProfitRate_"))));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(style2.getCustomRowString(Lang.as("纯利"), "NetProfit_", () -> String.valueOf(dataOut.getDouble("NetProfit_"))));
                block6.slot1(style2.getCustomRowString(Lang.as("纯利率"), "NetProfitRate_", () -> String.valueOf(dataOut.getDouble("NetProfitRate_"))));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                new ItField(grid);
                // TBDate_ is shown as a date column; the totals row was removed above, so every
                // grid line is a real day.
                new DateField(grid, Lang.as("日期"), "TBDate_").setShortName("");
                new DoubleField(grid, Lang.as("销售收入"), "TOriAmount_", 4);
                // Receivable uses a plain DoubleField here, without the totals-row check used on
                // the yearly page.
                new DoubleField(grid, Lang.as("应收账款"), "ReceiveAmount", 4); // 应收账款                
                new DoubleField(grid, Lang.as("销售成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("费用"), "FYAmount_", 4);
                new DoubleField(grid, Lang.as("收款"), "ARAmount_", 4);
                new DoubleField(grid, Lang.as("应收增减"), "RARBAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                new DoubleField(grid, Lang.as("纯利"), "NetProfit_", 4);
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4);
                new DoubleField(grid, Lang.as("纯利率"), "NetProfitRate_", 4);
                OperaField opera = new OperaField(grid);
                opera.setWidth(5);
                opera.setField("opera");
                opera.setShortName("");
                opera.setValue(Lang.as("日报"));
                // The desktop link formats the date with getFastDate, while the phone card passes
                // the TBDate_ string as read.
                opera.createText((record, html) -> {
                    if (!Lang.as("合计：").equals(record.getString("Year_")))
                        html.print("<a href=\"TWebYMDSale.downloadDay?tbDate=%s\">%s</a>", record.getFastDate("TBDate_"), Lang.as("日报"));
                });
                jspPage.add("grid", grid);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine(Lang.as("销售月报统计"));
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("导出到Excel")).setSite("TWebYMDSale.exportMonth");
            // The export URL has the same shape as on the yearly page but targets exportMonth,
            // carrying this call's service id and export key.
            url.putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("销售收入")).setValue(total.getDouble("TOriAmount_"));
            new StrongItem(section2).setName(Lang.as("销售成本")).setValue(total.getDouble("CostAmount_"));
            new StrongItem(section2).setName(Lang.as("费用")).setValue(total.getDouble("FYAmount_"));
            new StrongItem(section2).setName(Lang.as("收款")).setValue(total.getDouble("ARAmount_"));
            new StrongItem(section2).setName(Lang.as("应收增减")).setValue(total.getDouble("RARBAmount_"));
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(total.getDouble("Profit_"));
            new StrongItem(section2).setName(Lang.as("纯利")).setValue(total.getDouble("NetProfit_"));
            new StrongItem(section2).setName(Lang.as("毛利率")).setValue(total.getDouble("ProfitRate_"));
            new StrongItem(section2).setName(Lang.as("纯利率")).setValue(total.getDouble("NetProfitRate_"));
            // 错误提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出月报
    public IPage exportMonth() throws WorkingException {
        // Queues the monthly export with the downloadMonth route as the source name, plus the
        // class name and the exportMonth route.
        return new ExportExcelQueue(this)
                .export(TWebYMDSale.class.getSimpleName() + "." + "downloadMonth", TWebYMDSale.class.getSimpleName(),
                        "TWebYMDSale.exportMonth");
    }

    // 下载日报
    public IPage downloadDay() {
        // Lists the documents of one date. tbDate selects the data, and ym is read from the buffer
        // only to label the left-menu link back to the month page.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebYMDSale")) {
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
            });
            String tbDate = jspPage.getValue(buff, "tbDate");
            String ym = jspPage.getValue(buff, "ym");
            // The left menu links back to downloadMonth. That page reads ym through the same
            // buffer, so no parameter is added to this link.
            header.addLeftMenu("TWebYMDSale.downloadMonth", String.format(Lang.as("【%s】销售月报"), ym));
            header.setPageTitle(String.format(Lang.as("【%s】销售日报"), tbDate));
            // Only the date is sent, as TBDate_. The returned rows are documents, with the totals
            // row last as on the month page.
            ServiceSign svr = FinanceServices.TAppYMDSale.download_ByDay.callLocal(this, DataRow.of("TBDate_", tbDate));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Same totals handling as downloadMonth: the last row is removed into total, or an
            // empty DataRow is used when there are no rows.
            dataOut.setRecNo(dataOut.size());
            DataRow total = null;
            if (!dataOut.eof()) {
                total = dataOut.current(); // 最后一条记录为合计总数据
                dataOut.delete();
            } else {
                total = new DataRow();
            }
            dataOut.first();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style.getIt());
                block1.slot1(style.getString(Lang.as("单据类型"), "TB_").hideTitle(true));
                // The document number is rendered through SsrTemplateUtils.getTBlinkField using
                // the current record. This is the phone counterpart of the TBLinkField column in
                // the grid.
                block1.slot2(style2.getCustomRowString(Lang.as("单据编号"), "TBNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_");
                }));

                // A single-slot block gives the customer code a full row.
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(style.getRowString(Lang.as("往来单位"), "CusCode_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(style2.getCustomRowString(Lang.as("销售收入"), "TOriAmount_", () -> String.valueOf(dataOut.getDouble("TOriAmount_"))));
                block3.slot1(style2.getCustomRowString(Lang.as("应收账款"), "ReceiveAmount", () -> String.valueOf(dataOut.getDouble("ReceiveAmount"))));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(style2.getCustomRowString(Lang.as("销售成本"), "CostAmount_", () -> String.valueOf(dataOut.getDouble("CostAmount_"))));
                block4.slot1(style2.getCustomRowString(Lang.as("费用"), "FYAmount_", () -> String.valueOf(dataOut.getDouble("FYAmount_"))));

                VuiBlock2101 block5 = new VuiBlock2101(chunk);
                block5.slot0(style2.getCustomRowString(Lang.as("收款"), "ARAmount_", () -> String.valueOf(dataOut.getDouble("ARAmount_"))));
                block5.slot1(style2.getCustomRowString(Lang.as("应收增减"), "RARBAmount_", () -> String.valueOf(dataOut.getDouble("RARBAmount_"))));

                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(style2.getCustomRowString(Lang.as("毛利"), "Profit_", () -> String.valueOf(dataOut.getDouble("Profit_"))));
                block6.slot1(style2.getCustomRowString(Lang.as("毛利率"), "ProfitRate_", () -> String.valueOf(dataOut.getDouble("ProfitRate_"))));

                VuiBlock2101 block7 = new VuiBlock2101(chunk);
                block7.slot0(style2.getCustomRowString(Lang.as("纯利"), "NetProfit_", () -> String.valueOf(dataOut.getDouble("NetProfit_"))));
                block7.slot1(style2.getCustomRowString(Lang.as("纯利率"), "NetProfitRate_", () -> String.valueOf(dataOut.getDouble("NetProfitRate_"))));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                new ItField(grid);
                new StringField(grid, Lang.as("单据类型"), "TB_", 4).setShortName("");
                // TBLinkField renders the document number column from TBNo_.
                new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
                new StringField(grid, Lang.as("往来单位"), "CusCode_", 4);
                new DoubleField(grid, Lang.as("销售收入"), "TOriAmount_", 4);
                new DoubleField(grid, Lang.as("应收账款"), "ReceiveAmount", 4); // 应收账款                
                new DoubleField(grid, Lang.as("销售成本"), "CostAmount_", 4);
                new DoubleField(grid, Lang.as("费用"), "FYAmount_", 4);
                new DoubleField(grid, Lang.as("收款"), "ARAmount_", 4);
                new DoubleField(grid, Lang.as("应收增减"), "RARBAmount_", 4);
                new DoubleField(grid, Lang.as("毛利"), "Profit_", 4);
                new DoubleField(grid, Lang.as("纯利"), "NetProfit_", 4);
                new DoubleField(grid, Lang.as("毛利率"), "ProfitRate_", 4);
                new DoubleField(grid, Lang.as("纯利率"), "NetProfitRate_", 4);
                // No operation column here, since the day page is the lowest level; drill-down is
                // through the document number link.
                jspPage.add("grid", grid);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine(Lang.as("销售日报统计"));
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("导出到Excel")).setSite("TWebYMDSale.exportDay");
            // The export link targets exportDay with this day's service id and export key.
            url.putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // The day totals list profit and margins before expense, receipts and receivable
            // change, an order different from the month page.
            new StrongItem(section2).setName(Lang.as("销售收入")).setValue(total.getDouble("TOriAmount_"));
            new StrongItem(section2).setName(Lang.as("销售成本")).setValue(total.getDouble("CostAmount_"));
            new StrongItem(section2).setName(Lang.as("毛利")).setValue(total.getDouble("Profit_"));
            new StrongItem(section2).setName(Lang.as("纯利")).setValue(total.getDouble("NetProfit_"));
            new StrongItem(section2).setName(Lang.as("毛利率")).setValue(total.getDouble("ProfitRate_"));
            new StrongItem(section2).setName(Lang.as("纯利率")).setValue(total.getDouble("NetProfitRate_"));
            new StrongItem(section2).setName(Lang.as("费用")).setValue(total.getDouble("FYAmount_"));
            new StrongItem(section2).setName(Lang.as("收款")).setValue(total.getDouble("ARAmount_"));
            new StrongItem(section2).setName(Lang.as("应收增减")).setValue(total.getDouble("RARBAmount_"));
            // 错误提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出日报
    public IPage exportDay() throws WorkingException {
        // Queues the daily export with the downloadDay route as the source name, plus the class
        // name and the exportDay route.
        return new ExportExcelQueue(this)
                .export(TWebYMDSale.class.getSimpleName() + "." + "downloadDay", TWebYMDSale.class.getSimpleName(),
                        "TWebYMDSale.exportDay");
    }

    /**
     * Function codes are passed straight to the base form's callDefault, which handles them.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
