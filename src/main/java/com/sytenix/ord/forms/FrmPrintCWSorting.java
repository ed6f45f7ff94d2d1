/*
 * Runs a per-user web form for listing, printing and revoking sorting lists, plus a second page
 * that lists sales orders for printing. `execute` and `printBC` each build a search form, send its
 * data row to a trade service and show the returned rows in a grid. Grid checkboxes carry each row
 * as backtick-joined fields, which `updateFinal`, `sendPrintCW` and `printCWPDF` split again.
 * Actions pass notices back through the "msg" key of the per-user "FrmPrintCWSorting" buffer,
 * which the two list pages show once and then clear. Print parameters go to the "FrmSendPrint"
 * buffer before a redirect to that form.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.PrintCWReport;
import com.sytenix.ord.report.TranBCPrintCWPDF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiReport;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

/** 
 * 打印仓别分拣单
 */
@Webform(module = "TOrd", name = "打印分拣单", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmPrintCWSorting extends CustomForm {

    /**
     * Supplies the print icon URL used in the operation column of both grids.
     */
    @Autowired
    private ImageConfig imageConfig;

    @SuppressWarnings("resource")
    @Override
    public IPage execute() throws Exception {
        // Builds the sorting-list page: search form, result grid, toolbar links, and the footer
        // buttons that call the page script's batchPrint and updateFinal.
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton(Lang.as("打印"), "javascript:batchPrint()");
        footer.addButton(Lang.as("撤销"), "javascript:updateFinal()");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("打印仓别分拣单"));

        // This per-user buffer backs the search form and holds the one-time "msg" notice that
        // other actions of this form write before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPrintCWSorting")) {
            // 添加自动化脚本
            jspPage.addScriptFile("js/ord/bc/FrmPrintCWSorting-1.js");
            // These calls run after the script file is added, so the functions they call come from
            // that file.
            jspPage.addScriptCode((out) -> {
                out.println("trCheck();");
                out.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmPrintCWSorting").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style //
                    .getString(Lang.as("销售单号"), "TBNo_").autofocus(true)));

            // 拣货机账户
            List<String> items = getCWAccount();
            // The empty key comes first and stands for every account; the LinkedHashMap keeps the
            // picker accounts after it in the order `getCWAccount` returned them.
            LinkedHashMap<String, String> printMap = new LinkedHashMap<>();
            printMap.put("", Lang.as("所有帐号"));
            for (String account : items) {
                printMap.put(account, account);
            }
            search.addBlock(style.getString(Lang.as("打印帐号"), "PrintCWAccount_").toMap(printMap));
            // The defaults (current user's account, print count 0, today's date) are put on the
            // row before `loadConfig` and `readAll` run.
            search.dataRow().setValue("PrintCWAccount_", getUserCode());

            // 打印次数
            search.addBlock(style.getString(Lang.as("打印次数"), "PrintTimes_")
                    .placeholder(Lang.as("起始次数-截止次数")));
            search.dataRow().setValue("PrintTimes_", 0);

            // 日期
            search.addBlock(style.getDate(Lang.as("分拣日期"), "Date_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("Date_From", new FastDate());

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The service receives the whole search row; if it fails, the page shows only its
            // message and no grid or toolbar links.
            ServiceSign svr = TradeServices.TAppTranBC.searchBCByCWAccount.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 宣告表单
            UIForm acform = new UIForm(jspPage.getContent());
            // The id "form" is the target of the `submitForm` call in the merge-print toolbar
            // link.
            acform.setId("form");
            // 隐藏传入参数
            acform.addHidden("tbNos", "");

            DataGrid grid = jspPage.createGrid(acform, dataOut);
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            // Each value is "TBNo`Account`CusCode`Contact", so a row B01/A1/C9/Li gives
            // "B01`A1`C9`Li". `updateFinal` and `printCWPDF` split it back by position, and
            // `escapeAttr` keeps quotes in the data from closing the attribute.
            fdSelect.createText((dataRow, textOutput) -> {
                textOutput.print(
                        "<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s`%s\"/>",
                        escapeAttr(dataRow.getString("TBNo_")), escapeAttr(dataRow.getString("PrintCWAccount_")),
                        escapeAttr(dataRow.getString("CusCode_")), escapeAttr(dataRow.getString("Contact_")));
            });
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_");
            col1.setShortName("");
            CusField col2 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            StringField col3 = new StringField(grid, Lang.as("打印机帐号"), "PrintCWAccount_", 5);
            DoubleField col4 = new DoubleField(grid, Lang.as("打印次数"), "PrintTimes_", 3);
            StringField col11 = new StringField(grid, Lang.as("拣货号"), "PickingNo_", 4);
            col11.setAlign("right");
            // 状态
            StringField col10 = new StringField(grid, Lang.as("状态"), "Final_", 4);
            col10.setAlign("center");
            // Shows the boolean Final_ field as one of two status labels.
            col10.createText((record, output) -> {
                if (record.getBoolean("Final_"))
                    output.print(Lang.as("已生效"));
                else
                    output.print(Lang.as("未生效"));
            });

            StringField col9 = new StringField(grid, Lang.as("备注"), "Remark_", 12);
            ExpendField expender = new ExpendField(grid, Lang.as("更多"), "expend", 3);
            expender.setShortName("");
            OperaField opera = new OperaField(grid);
            opera.setField("opera2");
            opera.setShortName("");
            // The icon links to `sendPrint` with one "TBNo`Account" pair in the tbNos parameter.
            opera.createText((dataRow, textOutput) -> {
                textOutput.print("<img src='%s'/>", imageConfig.PRINT());
            }).createUrl((dataRow, linkOutput) -> {
                linkOutput.setSite("FrmPrintCWSorting.sendPrint");
                linkOutput.putParam("tbNos", dataRow.getString("TBNo_") + "`" + dataRow.getString("PrintCWAccount_"));
            });

            // These audit columns go into the grid's expander, the "more" section opened by the
            // expender field.
            UserField col5 = new UserField(grid.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateName_");
            StringField col6 = new StringField(grid.getExpender(), Lang.as("更新日期"), "UpdateDate_");
            UserField col7 = new UserField(grid.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName_");
            StringField col8 = new StringField(grid.getExpender(), Lang.as("建档日期"), "AppDate_");

            // 手机端分行显示，档案显示在更多的展开表单里
            if (getClient().isPhone()) {
                // Only phone clients get these explicit rows; the expander-bound lines stay hidden
                // until "more" is opened.
                grid.addLine().addItem(it, col1, expender);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col11).setTable(true);
                grid.addLine().addItem(col9).setTable(true);

                grid.addLine().addItem(col5, col6).setTable(true).setExpender(expender);
                grid.addLine().addItem(col7).setTable(true).setExpender(expender);
                grid.addLine().addItem(col8).setTable(true).setExpender(expender);
            }
            jspPage.add("grid", grid);

            // 顶部工具栏设置
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // 添加打印销售单选项
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("打印销售单"));
            url.setSite("FrmPrintCWSorting.printBC");

            // Submits the checked items to `sendPrintCW`, which accepts between one and six of
            // them.
            section2.addUrl().setSite("javascript:submitForm('form','1','FrmPrintCWSorting.sendPrintCW')")
                    .setName(Lang.as("分拣单合并打印"));

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link passes the search service's id and export key so `export` can run
            // the same query again.
            section3.addUrl().setName(Lang.as("导出到Excel")).setSite("FrmPrintCWSorting.export").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // Shows a notice left by another action once, then clears it so a reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    @SuppressWarnings("resource")
    public void exportPdf() throws DocumentException, IOException {
        // Each comma-separated entry must hold "TBNo`Account"; each part is used by index 0 and 1.
        String[] tbNos = getRequest().getParameter("tbNos").split(",");
        // Width falls back to 80 when the parameter is missing or not an integer.
        int width = Utils.strToIntDef(getRequest().getParameter("width"), 80);
        List<DataSet> list = new ArrayList<>();
        for (String arr : tbNos) {
            LocalService svr = new LocalService(this, TradeServices.TAppTranBC.getPrintCWData.id());
            // The print count is recorded only for orders whose print data loaded. A failed order
            // writes its message as a PDF and nothing else is written to the response.
            if (svr.exec("TBNo_", arr.split("`")[0], "PrintCWAccount_", arr.split("`")[1])) {
                list.add(svr.dataOut());
                // 记录打印次数
                ApiReport apiService = CspServer.target(ApiReport.class);
                apiService.MultPrintTimes(this,
                        DataRow.of("Data_Table", "printcwsorting", "Data_TBNo", arr.split("`")[0], "PrintCWAccount_", arr.split("`")[1]).toDataSet());
            } else {
                new ExportPdf(this, this.getResponse()).export(svr.message());
                return;
            }
        }
        // All loaded orders go to the report through `setList`, and the first one is also passed
        // to `export`.
        PrintCWReport export = new PrintCWReport(getResponse());
        export.init(width);
        export.setList(list);
        // Every order loaded by this point, since a failed order returns above.
        export.export(list.get(0));
    }

    /*
     * 获取拣货机帐号
     */
    private List<String> getCWAccount() throws WorkingException {
        // Lists enabled users with AccountType_ 1 and returns their Code_ values in service order.
        // A failed lookup throws a WorkingException, which aborts `execute`.
        List<String> items = new ArrayList<>();
        ApiUserInfo api = CspServer.target(ApiUserInfo.class);
        DataSet ds = api.userList(this, DataRow.of("AccountType_", 1, "Enabled_", true).toDataSet());
        if (ds.isFail())
            throw new WorkingException(ds.message());
        while (ds.fetch()) {
            items.add(ds.getString("Code_"));
        }
        return items;
    }

    /*
     * 更新分拣单生效状态
     */
    public IPage updateFinal() {
        // Each checked item becomes one row of TBNo_ and PrintCWAccount_, taken from the first two
        // backtick fields. The outcome, or a notice that nothing was checked, is stored as "msg"
        // and shown by `execute` after the redirect.
        String[] items = getRequest().getParameterValues("items");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPrintCWSorting")) {
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要撤销的分拣单！"));
                return new RedirectPage(this, "FrmPrintCWSorting");
            } else {
                DataSet dataIn = new DataSet();
                for (String item : items) {
                    String[] arr = item.split("`");
                    String tbNo = arr[0];
                    String printCWAccount = arr[1];
                    dataIn.append();
                    dataIn.setValue("TBNo_", tbNo);
                    dataIn.setValue("PrintCWAccount_", printCWAccount);
                }

                // All rows go to the service in one call, so its single message covers the whole
                // batch.
                ServiceSign svr = TradeServices.TAppTranBC.updateCWSortingFinal.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", Lang.as("批次撤销完成！"));
                }
                return new RedirectPage(this, "FrmPrintCWSorting");
            }
        }
    }

    /**
     * Builds the sales-order print list, following the same pattern as `execute` but with its own
     * template id and search service.
     */
    public IPage printBC() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 细览页面标题
        header.setPageTitle(Lang.as("打印销售单"));
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("打印销售单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPrintCWSorting")) {
            // 添加自动化脚本
            jspPage.addScriptFile("js/ord/bc/FrmPrintCWSorting-1.js");
            jspPage.addScriptCode((out) -> {
                out.println("trCheck();");
                out.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmPrintCWSorting.printBC").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_printBC_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style//
                    .getString(Lang.as("销售单号"), "TBNo_").autofocus(true)));
            // The date range starts and ends today unless the request or saved form config
            // supplies other values.
            search.addBlock(style.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            //只显示打印次数为0的单据
            search.addBlock(style.getBoolean(Lang.as("仅显示打印次数为0的数据"), "PrintTimes_"));
            // True by default, so the list first shows only orders with a print count of 0.
            search.dataRow().setValue("PrintTimes_", true);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = TradeServices.TAppTranBC.searchPrintBC.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 宣告表单
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form");
            // 隐藏传入参数
            acform.addHidden("tbNo", "");

            DataGrid grid = jspPage.createGrid(acform, dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("销售单号"), "TBNo_");
            col1.setShortName("");
            CusField col2 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            UserField col3 = new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
            DoubleField col4 = new DoubleField(grid, Lang.as("打印次数"), "PrintTimes_", 3);
            StringField col9 = new StringField(grid, Lang.as("备注"), "Remark_", 12);
            OperaField opera = new OperaField(grid);
            opera.setField("opera2");
            opera.setShortName("");
            opera.createText((dataRow, textOutput) -> {
                // The icon calls the page script's printBC with the order number; the hidden tbNo
                // field belongs to the same form.
                textOutput.print("<a href='javascript:printBC(\"%s\")'>", dataRow.getString("TBNo_"));
                textOutput.print("<img src='%s'/>", imageConfig.PRINT());
                textOutput.print("</a>");
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
            jspPage.add("grid", grid);

            // 顶部工具栏设置
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // Uses the same service id and export-key handoff as the export link in `execute`.
            section2.addUrl().setName(Lang.as("导出到Excel")).setSite("FrmPrintCWSorting.exportCWSortingBC")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 将数据导出到Excel
     */
    public IPage exportCWSortingBC() throws WorkingException {
        // Queues an Excel export tied to this form and action; the service and exportKey come from
        // the request parameters set by the toolbar link.
        return new ExportExcelQueue(this).export("FrmPrintCWSorting", "FrmPrintCWSorting.exportCWSortingBC");
    }

    public IPage export() throws WorkingException {
        // Same queue as `exportCWSortingBC`, with the extra `headIn` flag on ExportExcel_ set to
        // true.
        return new ExportExcelQueue(this).headIn("ExportExcel_", true)
                .export("FrmPrintCWSorting", "FrmPrintCWSorting.export");
    }

    /*
     * 获取报表链接
     */
    public void getUrl() throws IOException {
        // Answers with a ResultMessage holding one report URL per order number and the print
        // device name taken from the fast-print report settings.
        ResultMessage rm = new ResultMessage();
        String tbNoList = getRequest().getParameter("data");
        String[] tbNos = tbNoList.split(",");
        // Split drops trailing empty strings, so data such as "," gives zero order numbers and
        // takes this branch.
        if (tbNos.length == 0) {
            rm.setMessage(Lang.as("请先勾选需要打印的记录"));
            rm.setResult(false);
            getResponse().getWriter().print(rm);
            return;
        }

        ApiReport api = CspServer.target(ApiReport.class);
        // The report class for each URL comes from the Class_ field of the JSON stored in Parems_.
        DataSet dataOut = api.FastPrintReport(this, DataRow.of("ReportClass", "TRptCWSorting").toDataSet());

        String printName = dataOut.getString("DeviceName_");
        String rptHead = dataOut.getString("RptHead_");
        String data = dataOut.getString("Parems_");
        DataSet dataSet = new DataSet();
        dataSet.setJson(data);

        // 组建urls，以"|"间隔
        String urls = "";
        // Every URL gets the same fixed parameters (one copy, type BC, width 80) and differs only
        // in tbNos.
        for (String tbNo : tbNos) {
            UrlRecord url = new UrlRecord();
            url.setSite(dataSet.getString("Class_"));
            url.putParam("reportNum", "1");
            url.putParam("reportRptHead", rptHead);
            url.putParam("tbNos", tbNo);
            url.putParam("tb", "BC");
            url.putParam("width", "80");
            urls += url.getUrl() + "|";
        }
        // Removes the trailing "|", so the orders "A,B" give "urlA|urlB".
        rm.setUrl(urls.substring(0, urls.length() - 1));
        rm.setData(printName);
        rm.setResult(true);
        getResponse().getWriter().print(rm);
    }

    /**
     * 合并打印分拣单
     */
    public IPage sendPrintCW() {
        // Three per-user buffers: one for the notice shown by `execute`, one with print settings
        // for FrmSendPrint, and one holding the selection for `printCWPDF`.
        try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPrintCWSorting");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint");
             MemoryBuffer buffPrint = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPrintCWSorting.printCWPDF")) {
            String[] arr = getRequest().getParameterValues("items");
            if (arr == null || arr.length == 0) {
                buffSearch.setValue("msg", Lang.as("请先勾选分拣单"));
                return new RedirectPage(this, "FrmPrintCWSorting");
            } else if (arr.length > 6) {
                buffSearch.setValue("msg", Lang.as("一次最多允许勾选6张分拣单"));
                return new RedirectPage(this, "FrmPrintCWSorting");
            } else {
                // The checked items are stored as JSON, and `printCWPDF` reads them from this
                // buffer key, so this step must run first.
                buffPrint.setValue("items", JsonTool.toJson(arr));
                buff.setValue("printClassName", "TRptTranBCCW");
                buff.setValue("tb", TBType.BC.name());
                buff.setValue("lastUrl", "FrmPrintCWSorting");
                return new RedirectPage(this, "FrmSendPrint");
            }
        }
    }

    /**
     * 合并生成PDF
     */
    public IPage printCWPDF() throws IOException, DocumentException {
        // Rebuilds the input rows from the items that `sendPrintCW` stored. The merge-print
        // service's result is then written to the response as a PDF.
        try (MemoryBuffer buffPrint = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPrintCWSorting.printCWPDF");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPrintCWSorting")) {
            @SuppressWarnings("unchecked")
            ArrayList<String> items = JsonTool.fromJson(buffPrint.getString("items"), ArrayList.class, String.class);
            DataSet dataIn = new DataSet();
            for (String arr : items) {
                dataIn.append();
                dataIn.setValue("TBNo_", arr.split("`")[0]);
                // PrintCWAccount_ goes into the head, so each item overwrites it and the head
                // keeps the last item's account.
                dataIn.head().setValue("PrintCWAccount_", arr.split("`")[1]);
                dataIn.setValue("CusCode_", arr.split("`")[2]);
                // An empty contact leaves a trailing empty field, which split drops: "B01`A1`C9`"
                // yields three parts, so Contact_ is set to "".
                if (arr.split("`").length > 3) {
                    dataIn.setValue("Contact_", arr.split("`")[3]);
                } else {
                    dataIn.setValue("Contact_", "");
                }
            }
            DataSet dataOut = null;
            // `elseThrow` makes a failed service call end the action with an exception instead of
            // a PDF.
            dataOut = TradeServices.TAppTranBC.getMergePrintCWData.callLocal(this, dataIn).elseThrow();
            TranBCPrintCWPDF export = new TranBCPrintCWPDF(this.getResponse());
            // 下载pdf文件
            export.export(dataOut);
            // The PDF is already in the response, so no page is returned.
            return null;
        }
    }

    /*
     * 报表打印
     */
    public IPage sendPrint() {
        // Hands one "TBNo`Account" pair and the sorting-report settings to FrmSendPrint through
        // its buffer, then redirects there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            buff.setValue("tbNos", getRequest().getParameter("tbNos"));
            buff.setValue("tb", TBType.BC.name());
            buff.setValue("tableName", "printcwsorting");
            buff.setValue("lastUrl", "FrmPrintCWSorting");
            buff.setValue("printClassName", "TRptCWSorting");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /*
     * 打印销售单
     */
    public IPage sendPrintBC() {
        // Same handoff as `sendPrint`, but for one sales order and the sales-order report,
        // returning to `printBC` afterwards.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            buff.setValue("tbNo", getRequest().getParameter("tbNo"));
            buff.setValue("tb", TBType.BC.name());
            buff.setValue("tableName", "TranB1H");
            buff.setValue("lastUrl", "FrmPrintCWSorting.printBC");
            buff.setValue("printClassName", "TRptTranBC");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Replaces "&" first so the entities added by the later replacements are not escaped a second
     * time.
     */
    private static String escapeAttr(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Passes the requested function name to the base class's default dispatch.
     */
    public String _call(String func) throws Exception {
        return super.callDefault(func);
    }

}
