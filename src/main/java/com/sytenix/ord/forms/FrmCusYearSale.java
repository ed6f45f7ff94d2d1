/*
 * Builds a per-customer yearly report page listing each month's sales and return amounts, and lets
 * the user queue the statistics job that fills it. execute reads the search filters, splits the
 * area path into levels, calls the search service locally, and renders the rows as phone cards or
 * as a two-line PC grid. It then sums every row into a summary panel and adds an Excel export
 * link. compute queues an asynchronous statistics task for the year stored in the per-user buffer,
 * stores a notice there and redirects back to execute, which shows that notice once and clears it.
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a web form in module TOrd behind the sell.report.total permission; prototype scope
 * makes Spring create a new instance on each lookup, so per-request state is never shared between
 * callers.
 */
@Webform(module = "TOrd", name = "客户年报统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmCusYearSale extends CustomForm {

    /**
     * Returns the rendered page. If the search service fails, the page holds only the help text,
     * the search form and the error message; the grid, summary, export link and buffered notice
     * are skipped.
     */
    @Override
    public IPage execute() throws Exception {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        // 创建顶菜单
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询客户每月的销售金额与退货金额"));
        section.addLine(Lang.as("若查询年份无数据，请先点击下方按钮，进行统计"));
        // 底菜单
        UIFooter footer = jspPage.getFooter();
        // The footer button targets this form's compute method, which queues the statistics job
        // that must run before a year has data.
        footer.addButton(Lang.as("统计"), "FrmCusYearSale.compute");

        // The buffer is keyed by user code and form name, so execute and compute share it: compute
        // writes msg and may write Year_ here, and execute reads both. Try-with-resources closes
        // it when the method returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusYearSale")) {
            // Clears every table cell whose text parses to numeric zero, so zero amounts show as
            // blank. Text cells parse to NaN, which never equals 0, so they keep their content.
            jspPage.addScriptFunction(html -> {
                html.println("function page_main() {");
                html.println("    $(\"td\").each(function () {");
                html.println("        if (parseFloat($(this).text()) == 0)");
                html.println("            $(this).text('');");
                html.println("    });");
                html.println("}");
            });
            // The call runs after the function above is defined, so the zero-blanking applies to
            // the rendered cells.
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("clearNearHidden();");
            });
            // Seeds the search row with the current four-digit year, so a first visit queries the
            // current year.
            DataRow dataRow = new DataRow();
            dataRow.setValue("Year_", new Datetime().format("yyyy"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);

            // On phones the four extra filters start hidden and a mobile template is used. On PC
            // they can be shown and the _pc template is used, and only the year field is always
            // visible.
            int display = ViewDisplay.选择显示.ordinal();
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");

            search.action("FrmCusYearSale");

            SsrFormStyleDefault style = search.defaultStyle();
            // 客户年报查询界面样式
            SsrFormStyleExtends searchStyle = new SsrFormStyleExtends();
            search.addBlock(searchStyle.getCustomSearchButton(style.getString(Lang.as("查询年份"), "Year_")));
            search.addBlock(style.getCodeName(Lang.as("搜索客户"), "ObjCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_", DialogConfig.showUserDialog())).display(display);
            // The area field is read-only and filled from the area dialog as a slash-separated
            // path, which is split into levels below.
            search.addBlock(style.getString(Lang.as("地区搜索"), "searchArea").dialog("showAreaDialog").readonly(true)).display(display);
            search.addBlock(style.getString(Lang.as("客户类别"), "CusType_").dialog("showCusTypeDialog")).display(display);

            search.loadConfig(this);
            // 读取页面的请求参数
            search.readAll(this.getRequest(), "submit");

            // Copies the form row so the area levels can be added to the service input without
            // changing the row the form displays.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Example: "A/B/C" sets Area1_=A, Area2_=B, Area3_=C, while "A/B/C/D" also sets only
            // three levels and drops D. "A/B" sets two levels and "A" sets only Area1_.
            if (!Utils.isEmpty(search.dataRow().getString("searchArea"))) {
                String[] area = search.dataRow().getString("searchArea").split("/");
                if (area.length > 2) {
                    headIn.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                    headIn.setValue("Area3_", area[2]);
                } else if (area.length > 1) {
                    headIn.setValue("Area1_", area[0]);
                    headIn.setValue("Area2_", area[1]);
                } else {
                    headIn.setValue("Area1_", area[0]);
                }
            }
            // 对接服务
            ServiceSign svr = TradeServices.SvrCusYearSale.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // Each record is one customer, with OutNum1_..OutNum12_ and BackNum1_..BackNum12_
            // monthly amounts and TotalOutNum_/TotalBackNum_ totals, as read by the layouts and
            // the summary loop.
            DataSet dataOut = svr.dataOut();

            // Phone layout: one card per record, with the customer link first and then rows of
            // three months, alternating sales and returns for each quarter, followed by the two
            // totals.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent()); // 页内定制
                chunk.dataSet(dataOut); // 集合绑定
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon(); // 使用 common
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    // Links the customer name to the CusInfo site with the customer code as a
                    // parameter. The name is HTML-escaped before it goes into the anchor, and the
                    // lambda reads the dataset's current record each time it is rendered.
                    block.slot1(chunkStyle2.getCustomRowString(Lang.as("客户简称"), "ObjName_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("CusInfo");
                        url.putParam("code", dataOut.getString("ObjCode_"));
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a>",
                                url.getUrl(), org.springframework.web.util.HtmlUtils.htmlEscape(dataOut.getString("ObjName_")));
                    }));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle2.getCustomString(Lang.as("1月销售"), "OutNum1_",
                            () -> "" + dataOut.getDouble("OutNum1_", -2)));
                    block.slot1(chunkStyle2.getCustomString(Lang.as("2月销售"), "OutNum2_",
                            () -> "" + dataOut.getDouble("OutNum2_", -2)));
                    block.slot2(chunkStyle2.getCustomString(Lang.as("3月销售"), "OutNum3_",
                            () -> "" + dataOut.getDouble("OutNum3_", -2)));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle2.getCustomString(Lang.as("1月退货"), "BackNum1_",
                            () -> "" + dataOut.getDouble("BackNum1_", -2)));
                    block.slot1(chunkStyle2.getCustomString(Lang.as("2月退货"), "BackNum2_",
                            () -> "" + dataOut.getDouble("BackNum2_", -2)));
                    block.slot2(chunkStyle2.getCustomString(Lang.as("3月退货"), "BackNum3_",
                            () -> "" + dataOut.getDouble("BackNum3_", -2)));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle2.getCustomString(Lang.as("4月销售"), "OutNum4_",
                            () -> "" + dataOut.getDouble("OutNum4_", -2)));
                    block.slot1(chunkStyle2.getCustomString(Lang.as("5月销售"), "OutNum5_",
                            () -> "" + dataOut.getDouble("OutNum5_", -2)));
                    block.slot2(chunkStyle2.getCustomString(Lang.as("6月销售"), "OutNum6_",
                            () -> "" + dataOut.getDouble("OutNum6_", -2)));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle2.getCustomString(Lang.as("4月退货"), "BackNum4_",
                            () -> "" + dataOut.getDouble("BackNum4_", -2)));
                    block.slot1(chunkStyle2.getCustomString(Lang.as("5月退货"), "BackNum5_",
                            () -> "" + dataOut.getDouble("BackNum5_", -2)));
                    block.slot2(chunkStyle2.getCustomString(Lang.as("6月退货"), "BackNum6_",
                            () -> "" + dataOut.getDouble("BackNum6_", -2)));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle2.getCustomString(Lang.as("7月销售"), "OutNum7_",
                            () -> "" + dataOut.getDouble("OutNum7_", -2)));
                    block.slot1(chunkStyle2.getCustomString(Lang.as("8月销售"), "OutNum8_",
                            () -> "" + dataOut.getDouble("OutNum8_", -2)));
                    block.slot2(chunkStyle2.getCustomString(Lang.as("9月销售"), "OutNum9_",
                            () -> "" + dataOut.getDouble("OutNum9_", -2)));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle2.getCustomString(Lang.as("7月退货"), "BackNum7_",
                            () -> "" + dataOut.getDouble("BackNum7_", -2)));
                    block.slot1(chunkStyle2.getCustomString(Lang.as("8月退货"), "BackNum8_",
                            () -> "" + dataOut.getDouble("BackNum8_", -2)));
                    block.slot2(chunkStyle2.getCustomString(Lang.as("9月退货"), "BackNum9_",
                            () -> "" + dataOut.getDouble("BackNum9_", -2)));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle2.getCustomString(Lang.as("10月销售"), "OutNum10_",
                            () -> "" + dataOut.getDouble("OutNum10_", -2)));
                    block.slot1(chunkStyle2.getCustomString(Lang.as("11月销售"), "OutNum11_",
                            () -> "" + dataOut.getDouble("OutNum11_", -2)));
                    block.slot2(chunkStyle2.getCustomString(Lang.as("12月销售"), "OutNum12_",
                            () -> "" + dataOut.getDouble("OutNum12_", -2)));
                }
                // 10-12月退货
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(chunkStyle2.getCustomString(Lang.as("10月退货"), "BackNum10_",
                            () -> "" + dataOut.getDouble("BackNum10_", -2)));
                    block.slot1(chunkStyle2.getCustomString(Lang.as("11月退货"), "BackNum11_",
                            () -> "" + dataOut.getDouble("BackNum11_", -2)));
                    block.slot2(chunkStyle2.getCustomString(Lang.as("12月退货"), "BackNum12_",
                            () -> "" + dataOut.getDouble("BackNum12_", -2)));
                }
                {
                    // Last card row pairs the yearly sales total with the yearly return total.
                    VuiBlock2201 block = new VuiBlock2201(chunk);
                    block.slot0(chunkStyle2.getCustomString(Lang.as("总销售"), "TotalOutNum_",
                            () -> "" + dataOut.getDouble("TotalOutNum_", -2)));
                    block.slot1(chunkStyle2.getCustomString(Lang.as("总退货"), "TotalBackNum_",
                            () -> "" + dataOut.getDouble("TotalBackNum_", -2)));
                    block.ratio(1, 2);
                }
            } else {
                // 创建数据表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // 客户代码
                new CusField(grid, Lang.as("客户简称"), "ObjCode_", "ObjName_");
                // 类型为“销售”或“退货”
                DoubleField col2 = new DoubleField(grid, Lang.as("类型"), "", 4);
                col2.setAlign("center").createText((record_, html) -> {
                    html.print(Lang.as("销售"));
                });
                // 1月到12月金额
                new DoubleField(grid, Lang.as("1月"), "OutNum1_", 4);
                new DoubleField(grid, Lang.as("2月"), "OutNum2_", 4);
                new DoubleField(grid, Lang.as("3月"), "OutNum3_", 4);
                new DoubleField(grid, Lang.as("4月"), "OutNum4_", 4);
                new DoubleField(grid, Lang.as("5月"), "OutNum5_", 4);
                new DoubleField(grid, Lang.as("6月"), "OutNum6_", 4);
                new DoubleField(grid, Lang.as("7月"), "OutNum7_", 4);
                new DoubleField(grid, Lang.as("8月"), "OutNum8_", 4);
                new DoubleField(grid, Lang.as("9月"), "OutNum9_", 4);
                new DoubleField(grid, Lang.as("10月"), "OutNum10_", 4);
                new DoubleField(grid, Lang.as("11月"), "OutNum11_", 4);
                new DoubleField(grid, Lang.as("12月"), "OutNum12_", 4);
                new DoubleField(grid, Lang.as("总金额"), "TotalOutNum_", 4);
                // 二行用于显示退货数据
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "", "blank").createText((record_, html) -> {
                    // Shows only the first two area levels, for example "A/B"; Area3_ is not
                    // displayed even when the filter set it.
                    html.print(String.format("%s/%s", record_.getString("Area1_"), record_.getString("Area2_")));
                });
                new StringField(line1, "", "blank").createText((record_, html) -> {
                    html.print(Lang.as("退货"));
                }).setAlign("center");
                new DoubleField(line1, "", "BackNum1_", 4);
                new DoubleField(line1, "", "BackNum2_", 4);
                new DoubleField(line1, "", "BackNum3_", 4);
                new DoubleField(line1, "", "BackNum4_", 4);
                new DoubleField(line1, "", "BackNum5_", 4);
                new DoubleField(line1, "", "BackNum6_", 4);
                new DoubleField(line1, "", "BackNum7_", 4);
                new DoubleField(line1, "", "BackNum8_", 4);
                new DoubleField(line1, "", "BackNum9_", 4);
                new DoubleField(line1, "", "BackNum10_", 4);
                new DoubleField(line1, "", "BackNum11_", 4);
                new DoubleField(line1, "", "BackNum12_", 4);
                new DoubleField(line1, "", "TotalBackNum_", 4);
            }

            // Sums every record into one total per key. LinkedHashMap keeps the order in which the
            // first record inserts them (1 sales, 1 returns, … 12 returns, total sales, total
            // returns), and the summary shows them in that order. Example: two rows with OutNum1_
            // 100 and 50 give "1月销售" = 150. An empty dataset leaves the map empty, so the summary
            // shows only its caption.
            Map<String, Double> map = new LinkedHashMap<>();
            // Moves back to the start so the fetch loop visits every record from the first.
            dataOut.first();
            while (dataOut.fetch()) {
                for (int i = 1; i <= 12; i++) {
                    // Keys are built by joining the month number to the translated suffix, for
                    // example 3 + "月销售"; sales and returns need different suffixes, or their sums
                    // would merge.
                    if (map.containsKey(i + Lang.as("月销售"))) {
                        map.put(i + Lang.as("月销售"), map.get(i + Lang.as("月销售")) + dataOut.getDouble(String.format("OutNum%d_", i)));
                    } else {
                        map.put(i + Lang.as("月销售"), dataOut.getDouble(String.format("OutNum%d_", i)));
                    }
                    if (map.containsKey(i + Lang.as("月退货"))) {
                        map.put(i + Lang.as("月退货"), map.get(i + Lang.as("月退货")) + dataOut.getDouble(String.format("BackNum%d_", i)));
                    } else {
                        map.put(i + Lang.as("月退货"), dataOut.getDouble(String.format("BackNum%d_", i)));
                    }
                }
                if (map.containsKey(Lang.as("总销售"))) {
                    map.put(Lang.as("总销售"), map.get(Lang.as("总销售")) + dataOut.getDouble("TotalOutNum_"));
                } else {
                    map.put(Lang.as("总销售"), dataOut.getDouble("TotalOutNum_"));
                }
                if (map.containsKey(Lang.as("总退货"))) {
                    map.put(Lang.as("总退货"), map.get(Lang.as("总退货")) + dataOut.getDouble("TotalBackNum_"));
                } else {
                    map.put(Lang.as("总退货"), dataOut.getDouble("TotalBackNum_"));
                }
            }

            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption(Lang.as("数据汇总"));
            // One summary item per map entry, shown in the map's insertion order.
            map.forEach((k, v) -> {
                new StrongItem(section3).setName(k).setValue(v);
            });

            // 导出excel
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries the service id and export key from this search, so the
            // export action can produce the same result set.
            section2.addUrl().setName(Lang.as("导出到Excel")).setSite("FrmCusYearSale.export")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // 消息提示
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    /**
     * Does not compute anything itself. It queues an asynchronous statistics job and redirects to
     * execute, where the buffered notice appears. The job result comes later as a system message.
     */
    public IPage compute() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusYearSale")) {
            // Uses the year from the buffer shared with the search form. Only an empty string
            // falls back to the current year, which is written back so the next search shows the
            // year being computed.
            String year = buff.getString("Year_");
            if ("".equals(year)) {
                year = new Datetime().format("yyyy");
                buff.setValue("Year_", year);
            }
            AsyncServiceData svr = new AsyncServiceData(this);
            svr.setService(TradeServices.SvrTaskYearSale.execute);
            svr.dataIn().head().setValue("Year_", year);
            // Field_ set to CusCode_ makes the shared yearly task aggregate by customer code for
            // this report.
            svr.dataIn().head().setValue("Field_", "CusCode_");
            svr.setSubject(String.format(Lang.as("统计%s年每月客户销售及退货金额"), year));
            // Adds the task to the local queue and returns at once, without waiting for the task
            // to run or finish.
            SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
            buff.setValue("msg", Lang.as("您的统计申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！"));
            // Redirecting, rather than rendering here, lets execute rebuild the report and show
            // the queued-task notice stored above.
            return new RedirectPage(this, "FrmCusYearSale");
        }
    }

    public IPage export() throws WorkingException {
        // Hands the export to the Excel export queue, passing this form's name and the export
        // action the link above points to.
        return new ExportExcelQueue(this).export("FrmCusYearSale", "FrmCusYearSale.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Passes every function id to the default dispatcher unchanged, which is how actions such
        // as compute and export are reached.
        return super.callDefault(funcId);
    }

}
