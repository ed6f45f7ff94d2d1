/*
 * Builds a yearly report page that lists each product's monthly sale and return quantities from a
 * search service, with a summary of column totals and an Excel export link. A compute action
 * queues an asynchronous job that produces the yearly statistics the report reads. execute and
 * compute share a per-user MemoryBuffer keyed by the form name. The search form is bound to that
 * buffer, and compute reads Year_ from it. compute leaves a notice under "msg", which execute
 * shows once after the redirect and then clears. export passes the request to ExportExcelQueue,
 * using the service id and export key that execute puts on the export link.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope gives each Spring lookup a fresh form instance, so per-request state is not
 * shared between users.
 */
@Webform(module = "TOrd", name = "销售年报统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmPartYearSale extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询商品每月的销售数量与退货数量"));
        section.addLine(Lang.as("若查询年份无数据，请先点击下方按钮，进行统计"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("统计"), "FrmPartYearSale.compute");
        // try-with-resources closes the buffer when the request ends, after every read and write
        // to it in this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartYearSale")) {
            // Blanks any table cell whose text parses to zero, so zero quantities show as empty
            // cells; page_main is invoked by the script code added next.
            jspPage.addScriptFunction(html -> {
                html.println("function page_main() {");
                html.println("    $(\"td\").each(function () {");
                html.println("        if (parseFloat($(this).text()) == 0)");
                html.println("            $(this).text('');");
                html.println("    });");
                html.println("}");
            });
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmPartYearSale").dataRow(new DataRow()).strict(false);
            var style = search.defaultStyle();
            // Phones hide the optional search fields by default, while PCs show them selectably.
            // Each device also gets its own templateId, so the two layouts are configured
            // separately.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_" + "execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_" + "execute_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("maxRecord"));
            // These defaults are set before readAll, so a submitted value can replace them.
            search.dataRow().setValue("maxRecord", 500);
            search.addBlock(style.getString(Lang.as("查询年份"), "Year_"));
            // The year defaults to the current year as four digits, e.g. "2024"-style text from
            // the yyyy pattern.
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择商品类别")).readonly(true)).display(display);
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_").dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击获取品牌")).readonly(true));
            search.addBlock(style.getString(Lang.as("品名搜索"), "Desc_"));
            search.addBlock(style.getString(Lang.as("规格搜索"), "Spec_")).display(display);
            search.addBlock(style.getString(Lang.as("仓别查询"), "CWCode_")
                    .dialog(DialogConfig.showPartStockDialog())
                    .placeholder(Lang.as("点击选择获取仓别")).readonly(true)).display(display);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // Works on a copy so the split class levels are added only to the service input, not
            // to the form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Splits the dialog's path into up to three class levels, e.g. "A->B->C" gives
            // Class1_=A, Class2_=B, Class3_=C. A path of "A->B" sets only the first two, and any
            // levels past the third are ignored.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            if (partClass.length > 0) headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1) headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2) headIn.setValue("Class3_", partClass[2]);

            ServiceSign svr = TradeServices.SvrPartYearSale.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The grid's first row per record holds the index, name/spec, a fixed "sale" label,
            // twelve monthly sale columns and the yearly sale total. That is sixteen cells,
            // matched one-for-one by the return row built below.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "ObjCode_");
            col1.setShortName("");

            // The empty field name means this column has no data source; createText prints the
            // same label for every record.
            DoubleField col2 = new DoubleField(grid, Lang.as("类型"), "", 4);
            col2.setAlign("center").createText((ds, html) -> html.print(Lang.as("销售")));

            DoubleField col3 = new DoubleField(grid, Lang.as("1月"), "OutNum1_", 4);
            col3.setShortName(Lang.as("1月销售"));
            DoubleField col4 = new DoubleField(grid, Lang.as("2月"), "OutNum2_", 4);
            col4.setShortName(Lang.as("2月销售"));
            DoubleField col5 = new DoubleField(grid, Lang.as("3月"), "OutNum3_", 4);
            col5.setShortName(Lang.as("3月销售"));
            DoubleField col6 = new DoubleField(grid, Lang.as("4月"), "OutNum4_", 4);
            col6.setShortName(Lang.as("4月销售"));
            DoubleField col7 = new DoubleField(grid, Lang.as("5月"), "OutNum5_", 4);
            col7.setShortName(Lang.as("5月销售"));
            DoubleField col8 = new DoubleField(grid, Lang.as("6月"), "OutNum6_", 4);
            col8.setShortName(Lang.as("6月销售"));
            DoubleField col9 = new DoubleField(grid, Lang.as("7月"), "OutNum7_", 4);
            col9.setShortName(Lang.as("7月销售"));
            DoubleField col10 = new DoubleField(grid, Lang.as("8月"), "OutNum8_", 4);
            col10.setShortName(Lang.as("8月销售"));
            DoubleField col11 = new DoubleField(grid, Lang.as("9月"), "OutNum9_", 4);
            col11.setShortName(Lang.as("9月销售"));
            DoubleField col12 = new DoubleField(grid, Lang.as("10月"), "OutNum10_", 4);
            col12.setShortName(Lang.as("10月销售"));
            DoubleField col13 = new DoubleField(grid, Lang.as("11月"), "OutNum11_", 4);
            col13.setShortName(Lang.as("11月销售"));
            DoubleField col14 = new DoubleField(grid, Lang.as("12月"), "OutNum12_", 4);
            col14.setShortName(Lang.as("12月销售"));

            DoubleField col15 = new DoubleField(grid, Lang.as("总数量"), "TotalOutNum_", 4);
            col15.setShortName(Lang.as("总销售"));

            // The second row of each record aligns under the first: two filler cells (the second
            // shows stock and unit), a fixed "return" label, twelve monthly return columns and the
            // return total.
            AbstractGridLine line1 = grid.getLine(1);

            new StringField(line1, "", "blank");
            StringField blank2 = new StringField(line1, "", "blank");
            // Stock_ is printed with at most four decimals, so 12.5000 shows as "12.5".
            blank2.createText((ds, html) -> html.print(String.format(Lang.as("库存：%s；单位：%s"),
                    Utils.formatFloat("#.####", ds.getDouble("Stock_")), // 库存
                    ds.getString("Unit_")))); // 单位

            StringField col16 = new StringField(line1, "", "blank");
            col16.createText((ds, html) -> html.print(Lang.as("退货")))
                    .setAlign("center");

            DoubleField col17 = new DoubleField(line1, "", "BackNum1_", 4);
            col17.setShortName(Lang.as("1月退货"));
            DoubleField col18 = new DoubleField(line1, "", "BackNum2_", 4);
            col18.setShortName(Lang.as("2月退货"));
            DoubleField col19 = new DoubleField(line1, "", "BackNum3_", 4);
            col19.setShortName(Lang.as("3月退货"));
            DoubleField col20 = new DoubleField(line1, "", "BackNum4_", 4);
            col20.setShortName(Lang.as("4月退货"));
            DoubleField col21 = new DoubleField(line1, "", "BackNum5_", 4);
            col21.setShortName(Lang.as("5月退货"));
            DoubleField col22 = new DoubleField(line1, "", "BackNum6_", 4);
            col22.setShortName(Lang.as("6月退货"));
            DoubleField col23 = new DoubleField(line1, "", "BackNum7_", 4);
            col23.setShortName(Lang.as("7月退货"));
            DoubleField col24 = new DoubleField(line1, "", "BackNum8_", 4);
            col24.setShortName(Lang.as("8月退货"));
            DoubleField col25 = new DoubleField(line1, "", "BackNum9_", 4);
            col25.setShortName(Lang.as("9月退货"));
            DoubleField col26 = new DoubleField(line1, "", "BackNum10_", 4);
            col26.setShortName(Lang.as("10月退货"));
            DoubleField col27 = new DoubleField(line1, "", "BackNum11_", 4);
            col27.setShortName(Lang.as("11月退货"));
            DoubleField col28 = new DoubleField(line1, "", "BackNum12_", 4);
            col28.setShortName(Lang.as("12月退货"));

            DoubleField col29 = new DoubleField(line1, "", "TotalBackNum_", 4);
            col29.setShortName(Lang.as("总退货"));

            // On phones, extra lines pair each quarter's three sale months with the matching three
            // return months, followed by the two totals. Each group renders as a small table.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col3, col4, col5).setTable(true);
                grid.addLine().addItem(col17, col18, col19).setTable(true);
                grid.addLine().addItem(col6, col7, col8).setTable(true);
                grid.addLine().addItem(col20, col21, col22).setTable(true);
                grid.addLine().addItem(col9, col10, col11).setTable(true);
                grid.addLine().addItem(col23, col24, col25).setTable(true);
                grid.addLine().addItem(col12, col13, col14).setTable(true);
                grid.addLine().addItem(col26, col27, col28).setTable(true);
                grid.addLine().addItem(col15, col29).setTable(true);
            }

            // Sums each report column across all rows for the toolbar summary. LinkedHashMap keeps
            // insertion order, so items read 1-month sale, 1-month return, through month 12, then
            // total sale and total return. For example, rows with OutNum1_ 3 and 5 give a month-1
            // sale total of 8. With no rows, the map stays empty and the summary has no items.
            Map<String, Double> map1 = new LinkedHashMap<>();
            // Repositions the cursor before the fetch loop walks the rows, since grid setup works
            // on the same DataSet.
            dataOut.first();
            while (dataOut.fetch()) {
                for (int i = 1; i <= 12; i++) {
                    // The key is built from the month number plus a translated suffix, which
                    // matches the grid's short names. The first row stores a value and later rows
                    // add to it.
                    if (map1.containsKey(i + Lang.as("月销售"))) {
                        map1.put(i + Lang.as("月销售"), map1.get(i + Lang.as("月销售")) + dataOut.getDouble(String.format("OutNum%d_", i)));
                    } else {
                        map1.put(i + Lang.as("月销售"), dataOut.getDouble(String.format("OutNum%d_", i)));
                    }
                    if (map1.containsKey(i + Lang.as("月退货"))) {
                        map1.put(i + Lang.as("月退货"), map1.get(i + Lang.as("月退货")) + dataOut.getDouble(String.format("BackNum%d_", i)));
                    } else {
                        map1.put(i + Lang.as("月退货"), dataOut.getDouble(String.format("BackNum%d_", i)));
                    }
                }
                if (map1.containsKey(Lang.as("总销售"))) {
                    map1.put(Lang.as("总销售"), map1.get(Lang.as("总销售")) + dataOut.getDouble("TotalOutNum_"));
                } else {
                    map1.put(Lang.as("总销售"), dataOut.getDouble("TotalOutNum_"));
                }
                if (map1.containsKey(Lang.as("总退货"))) {
                    map1.put(Lang.as("总退货"), map1.get(Lang.as("总退货")) + dataOut.getDouble("TotalBackNum_"));
                } else {
                    map1.put(Lang.as("总退货"), dataOut.getDouble("TotalBackNum_"));
                }
            }
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据汇总"));
            map1.forEach((k, v) -> new StrongItem(section3).setName(k).setValue(v));

            // The link carries this search call's service id and export key, so the export request
            // refers to this search's result.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setName(Lang.as("导出到Excel")).setSite("FrmPartYearSale.export")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // The notice left by compute is shown once and then cleared, so a later reload does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the export under this form's name and export route; a WorkingException from the queue
     * propagates to the caller.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartYearSale", "FrmPartYearSale.export");
    }

    /**
     * Queues the yearly statistics job without waiting for it. The job gets the buffered year and
     * Field_ set to "PartCode_", and the user is told to expect a message when it finishes.
     */
    public IPage compute() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartYearSale")) {
            String year = buff.getString("Year_");
            // Only an empty string triggers the default. The current year is also written back to
            // the buffer so the search form shows the year being computed.
            if ("".equals(year)) {  // 如果为空，默认本年
                year = new Datetime().format("yyyy");
                buff.setValue("Year_", year);
            }
            AsyncServiceData svr = new AsyncServiceData(this);
            svr.setService(TradeServices.SvrTaskYearSale.execute);
            svr.dataIn().head().setValue("Year_", year);
            svr.dataIn().head().setValue("Field_", "PartCode_");
            // The subject includes the year, e.g. a job for 2023 is labelled with that year.
            svr.setSubject(String.format(Lang.as("统计%s年每月商品销售及退货数量"), year));
            // appendToLocal hands the task to the queue and returns at once; the statistics appear
            // only after the job runs.
            SpringBean.get(QueueCallRequest.class).appendToLocal(svr);

            // Stored in the shared buffer because the redirect starts a new request; execute reads
            // and clears it.
            buff.setValue("msg", Lang.as("您的统计申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！"));
            // Redirecting to the main page means refreshing the browser reloads the report instead
            // of queuing another job.
            return new RedirectPage(this, "FrmPartYearSale");
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
