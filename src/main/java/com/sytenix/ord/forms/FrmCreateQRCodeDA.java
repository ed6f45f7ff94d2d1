/*
 * Serves a guest-facing page for one purchase order. The order is found through a request "code":
 * each handler first downloads that code's record from ApiQRCode and parses its JSON "data_" into
 * a company number (corp_no_) and an order number (tb_no_). It then calls ApiTranDA on that
 * company's ERP server. The usual path runs from execute, where lines and ship quantities are
 * picked, to createQRCode, which creates a shipping batch. From there it goes to batchDetail,
 * which auto-prints once, and then to exportPdf. searchBatchDA lists batches and links each one to
 * batchDetail. Handlers pass messages and a print flag to each other through MemoryBuffer entries
 * keyed by the code plus a form or method name.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;
import com.sytenix.ord.forms.export.TranBatchDAReport;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.csp.api.ApiOurInfo;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiTranDA;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so request state read in one
 * handler does not carry over on the object.
 */
@Description("采购订单明细")
@Component
@Scope("prototype")
@Webform(module = "TPur", name = "采购订单明细", group = MenuGroupEnum.其它工具)
@Permission("guest")
public class FrmCreateQRCodeDA extends CustomForm {

    /**
     * Default handler. Logged-in sessions are sent to FrmSpecialDecoder and requests without
     * purPassword go to FrmPhoneVerification. Otherwise it shows the order head, a selectable line
     * grid with an editable ship quantity, and footer buttons for creating a batch or listing
     * batches.
     */
    public IPage execute() throws Exception {
        String code = getRequest().getParameter("code");
        String purPassword = getRequest().getParameter("purPassword");
        // 如果已经是登录状态则直接跳转到 FrmSpecialDecoder
        if (getSession().logon()) {
            return new RedirectPage(this, "FrmSpecialDecoder")
                    .put("code", code);
        }
        // 如果采购密码为空，则直接跳转到验证页
        if (Utils.isEmpty(purPassword)) {
            return new RedirectPage(this, "FrmPhoneVerification")
                    .put("code", code);
        }
        // Same key (code, "FrmCreateQRCodeDA") that createQRCode writes "msg" and "print" into and
        // batchDetail reads "print" from. The finally block closes it on every return path, early
        // returns included.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{code, "FrmCreateQRCodeDA"});
        try {
            UICustomPage jspPage = new UICustomPage(this);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("查看客户的采购明细，并生成发货码"));
            jspPage.addScriptFile("js/FrmCreateQRCodeDA.js");
            // Runs trCheck and autoSelectItems from js/FrmCreateQRCodeDA.js when the page loads.
            jspPage.addScriptCode((html) -> {
                html.print("trCheck();");
                html.print("autoSelectItems();");
            });

            DataSet dataQR = CspServer.target(ApiQRCode.class).download(this, DataRow.of(
                    "code_", code
            ));

            // The callback puts the failure message on the page, and the page returns with nothing
            // else built.
            if (dataQR.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            // data_ is JSON text. corp_no_ picks which company's ERP server is called below, and
            // tb_no_ is the order number sent to it.
            DataRow data = new DataRow().setJson(dataQR.getString("data_"));
            String corpNo = data.getString("corp_no_");
            String tbNo = data.getString("tb_no_");

            DataSet dataOut = ErpServer.target(ApiTranDA.class, corpNo).downloadDA(this, DataRow.of(
                    "TBNo_", tbNo
            ));

            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            // Only on phones is the page name the joined title. For example, order PO1 with
            // ManageNo_ M9 gives "采购订单明细-PO1-M9", and an empty ManageNo_ leaves "采购订单明细-PO1".
            if (isPhone()) {
                String title = String.join("-", "采购订单明细", tbNo);
                String manageNo = dataOut.head().getString("ManageNo_");
                if (Utils.isNotEmpty(manageNo)) {
                    title = String.join("-", title, manageNo);
                }
                setName(title);
            }

            // Company info for corpNo supplies the short name and address shown as customer name
            // and address. A failure here stops the page before any grid is built.
            DataSet ourInfo = CspServer.target(ApiOurInfo.class).download(this, corpNo);
            if (ourInfo.isFail()) {
                jspPage.setMessage(ourInfo.message());
                return jspPage;
            }
            UIFormHorizontal search = jspPage.createSearch();
            search.setSearchTitle(Lang.as("采购明细"));
            // The head is bound first. Then CusName_ and CusAddress_ are written onto the form's
            // current record so the read-only fields below have values that the order head itself
            // does not hold.
            search.setRecord(dataOut.head());
            search.current().setValue("CusName_", ourInfo.getString("ShortName_"));
            search.current().setValue("CusAddress_", ourInfo.getString("Address_"));
            jspPage.setSearchWaitingId(search.getId());
            new StringField(search, Lang.as("采购单号"), "TBNo_").setReadonly(true);
            new StringField(search, Lang.as("单据日期"), "TBDate_").setReadonly(true);
            new StringField(search, Lang.as("采购交期"), "ReceiveDate_").setReadonly(true);
            new StringField(search, Lang.as("客户名称"), "CusName_").setReadonly(true);
            new StringField(search, Lang.as("客户地址"), "CusAddress_").setReadonly(true);

            // form2 wraps the grid so the checked boxes are posted. The hidden purPassword is what
            // lets createQRCode redirect back here without tripping the empty-password check.
            // createQRCode works out corpNo and tbNo again from the code rather than reading these
            // hidden values.
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.addHidden("code", code);
            form.addHidden("tbNo", tbNo);
            form.addHidden("corpNo", corpNo);
            form.addHidden("purPassword", purPassword);
            DataGrid grid = jspPage.createGrid(form, dataOut);

            // Each checkbox value packs the line sequence and ship quantity with a backtick. For
            // example, It_ "3" and OutNum_ 5.0 give "3`5.0", which createQRCode splits back apart.
            // The quantity is the value at render time, not a later edit in the grid.
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            fdSelect.createText((ds, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        ds.getString("It_"), ds.getDouble("OutNum_"));
            });
            StringField col1 = new StringField(grid, Lang.as("采购单序"), "It_", 4);
            StringField col2 = new StringField(grid, Lang.as("品名规格"), "PartCode_", 12);
            col2.setShortName("");
            col2.createText((dataSet, html) ->
                    html.print(String.format("%s %s", dataSet.getString("Desc_"), dataSet.getString("Spec_"))));
            StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("已发货"), "ConfirmOutNum_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("发货数量"), "OutNum_", 4);
            // OutNum_ is the only editable column. Edits call the script's changeOutNum().
            col6.setReadonly(false);
            col6.getEditor().setOnUpdate("changeOutNum()");
            // Only phone clients get these row groupings and the custom text input for OutNum_.
            if (getClient().isPhone()) {
                col6.createText((ds, html) -> {
                    // The phone input calls changeOutNum_phone on each keystroke. Its data
                    // attributes carry, in order, the row's It_, ConfirmOutNum_ and Num_ values.
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()'" +
                            "data-num_='%s' data-ConfirmOutNum_='%s' data-OldNum_='%s' oninput='changeOutNum_phone(this)' />";
                    html.println(input, col6.getField(), ds.getString(col6.getField()), ds.getString("It_"), ds.getString("ConfirmOutNum_"), ds.getString("Num_"));
                });

                grid.addLine().addItem(fdSelect, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            // The footer's check-all control targets the checkboxes named checkBoxName above.
            footer.setCheckAllTargetId("checkBoxName");
            // Submits form2 to createQRCode, so the checked boxes and hidden fields arrive as
            // request parameters.
            footer.addButton(Lang.as("生成发货码"),
                    "javascript:submitForm('form2','','FrmCreateQRCodeDA.createQRCode');");
            // The batch list needs code and purPassword, or searchBatchDA sends the user to phone
            // verification.
            UrlRecord url = new UrlRecord();
            url.setSite("FrmCreateQRCodeDA.searchBatchDA");
            url.putParam("purPassword", purPassword);
            url.putParam("code", code);
            footer.addButton(Lang.as("批次查询"), url.getUrl());

            //设置消息提示信息
            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared after it is shown, so a message left by createQRCode appears
            // once and not on the next reload.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Creates a shipping batch from the checked lines. Each failure stores its message under
     * execute's buffer key and redirects back to execute with code and purPassword, where the
     * message is shown. On success it goes to batchDetail for the new lot.
     */
    public IPage createQRCode() {
        String code = getRequest().getParameter("code");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{code, "FrmCreateQRCodeDA"})) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String purPassword = getRequest().getParameter("purPassword");
            DataSet dataQR = CspServer.target(ApiQRCode.class).download(this, DataRow.of(
                    "code_", code
            ));
            // The code lookup runs before the selection check, so a failed lookup is reported even
            // when nothing was checked.
            if (dataQR.isFail()) {
                buff.setValue("msg", dataQR.message());
                return new RedirectPage(this, "FrmCreateQRCodeDA")
                        .put("code", code)
                        .put("purPassword", purPassword);
            }
            DataRow data = new DataRow().setJson(dataQR.getString("data_"));
            String corpNo = data.getString("corp_no_");
            String tbNo = data.getString("tb_no_");

            // getParameterValues returns null when no box was checked. Both null and an empty
            // array lead back to execute with the prompt message.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾需要生成二维码的明细！"));
                return new RedirectPage(this, "FrmCreateQRCodeDA")
                        .put("code", code)
                        .put("purPassword", purPassword);
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            // Each "It`Qty" value becomes one detail row. For example, "3`5.0" gives It_ "3" and
            // OutNum_ "5.0", and the quantity is stored as the posted string.
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("It_", arr[0]);
                dataIn.setValue("OutNum_", arr[1]);
            }
            // 调用接口生成二维码
            DataSet svr = ErpServer.target(ApiTranDA.class, corpNo).createQRCodeDA(this, dataIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmCreateQRCodeDA")
                        .put("code", code)
                        .put("purPassword", purPassword);
            }
            // lot_no_ from the service head names the new batch. It is passed on so batchDetail
            // loads that batch.
            String lotNo = svr.head().getString("lot_no_");

            // One-shot flag under execute's key. batchDetail checks it, triggers autoPrint, and
            // clears it.
            buff.setValue("print", true);

            // 生成后跳转到批次明细页面
            return new RedirectPage(this, "FrmCreateQRCodeDA.batchDetail")
                    .put("code", code)
                    .put("lotNo", lotNo)
                    .put("tbNo", tbNo)
                    .put("corpNo", corpNo)
                    .put("purPassword", purPassword);
        }
    }

    /**
     * Lists the batches already created for the order. Each row links to batchDetail with the
     * code, company, order, lot and purPassword it needs.
     */
    public IPage searchBatchDA() {
        String code = getRequest().getParameter("code");
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{code, "FrmCreateQRCodeDA.searchBatchDA"});
        try {
            String purPassword = getRequest().getParameter("purPassword");
            // Checked after the buffer is opened; the finally block still closes it on this
            // redirect.
            if (Utils.isEmpty(purPassword)) {
                return new RedirectPage(this, "FrmPhoneVerification")
                        .put("code", code);
            }
            UICustomPage jspPage = new UICustomPage(this);
            UIHeader header = jspPage.getHeader();
            // Header back-link to the order page. It carries code and purPassword so that page
            // passes its password check.
            header.addLeftMenu(String.format("FrmCreateQRCodeDA?code=%s&purPassword=%s", code, purPassword), Lang.as("采购订单明细"));
            header.setPageTitle(Lang.as("批次查询"));
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("查看已生成发货码的批次，点击明细可查看该批次详情"));
            DataSet dataQR = CspServer.target(ApiQRCode.class).download(this, DataRow.of(
                    "code_", code
            ));
            if (dataQR.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataRow data = new DataRow().setJson(dataQR.getString("data_"));
            String corpNo = data.getString("corp_no_");
            String tbNo = data.getString("tb_no_");

            DataSet dataOut = ErpServer.target(ApiTranDA.class, corpNo).searchBatchDA(this, DataRow.of(
                    "TBNo_", tbNo
            ));

            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }

            DataSet ourInfo = CspServer.target(ApiOurInfo.class).download(this, corpNo);
            if (ourInfo.isFail()) {
                jspPage.setMessage(ourInfo.message());
                return jspPage;
            }
            // Same head layout as execute, but bound to the batch list's head record.
            UIFormHorizontal search = jspPage.createSearch();
            search.setSearchTitle(Lang.as("批次明细"));
            search.setRecord(dataOut.head());
            search.current().setValue("CusName_", ourInfo.getString("ShortName_"));
            search.current().setValue("CusAddress_", ourInfo.getString("Address_"));
            jspPage.setSearchWaitingId(search.getId());
            new StringField(search, Lang.as("采购单号"), "TBNo_").setReadonly(true);
            new StringField(search, Lang.as("单据日期"), "TBDate_").setReadonly(true);
            new StringField(search, Lang.as("采购交期"), "ReceiveDate_").setReadonly(true);
            new StringField(search, Lang.as("客户名称"), "CusName_").setReadonly(true);
            new StringField(search, Lang.as("客户地址"), "CusAddress_").setReadonly(true);

            // The grid is placed straight in the content because this page posts nothing back.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField col1 = new StringField(grid, Lang.as("批次号"), "lot_no_", 4);
            DateField col2 = new DateField(grid, Lang.as("批次日期"), "tb_date_");
            RadioField col3 = new RadioField(grid, Lang.as("进货状态"), "in_status_", 4);
            // Supplies the two in-status labels for in_status_ in this order.
            col3.add("未进货", "已进货");
            // Per-row "明细" link. The lot comes from the row, and code, corpNo, tbNo and
            // purPassword come from this request.
            OperaField opera = new OperaField(grid);
            opera.setValue(Lang.as("明细")).setField("opera");
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmCreateQRCodeDA.batchDetail");
                url.putParam("code", code);
                url.putParam("corpNo", corpNo);
                url.putParam("tbNo", tbNo);
                url.putParam("lotNo", ds.getString("lot_no_"));
                url.putParam("purPassword", purPassword);
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            //设置消息提示信息
            String msg = jspPage.getValue(buff, "msg");
            // Shows and clears any message stored under this method's own buffer key.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Shows one batch's lines and footer buttons that print or download its delivery-code PDF. The
     * page auto-prints when createQRCode has just set the print flag.
     */
    public IPage batchDetail() {
        String code = getRequest().getParameter("code");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{code, "FrmCreateQRCodeDA.batchDetail"})) {
            // Second buffer on execute's key, opened only to read and clear the "print" flag. The
            // inner finally closes it, and the outer try-with-resources closes this method's own
            // buffer.
            MemoryBuffer buffForm = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{code, "FrmCreateQRCodeDA"});
            try {
                String purPassword = getRequest().getParameter("purPassword");
                if (Utils.isEmpty(purPassword)) {
                    return new RedirectPage(this, "FrmPhoneVerification")
                            .put("code", code);
                }
                UICustomPage jspPage = new UICustomPage(this);
                jspPage.addScriptFile("js/FrmCreateQRCodeDA.js");
                UIHeader header = jspPage.getHeader();
                header.addLeftMenu(String.format("FrmCreateQRCodeDA.searchBatchDA?code=%s&purPassword=%s", code, purPassword), Lang.as("批次查询"));
                header.setPageTitle(Lang.as("批次明细查询"));
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp help = new UISheetHelp(toolbar);
                help.addLine(Lang.as("查看批次明细，在页面下方可下载或打印发货二维码，供客户确认"));

                DataSet dataQR = CspServer.target(ApiQRCode.class).download(this, DataRow.of(
                        "code_", code
                ));
                if (dataQR.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                DataRow data = new DataRow().setJson(dataQR.getString("data_"));
                String corpNo = data.getString("corp_no_");
                String tbNo = data.getString("tb_no_");
                // The lot number comes from the request, while company and order come from the
                // code's record.
                String lotNo = getRequest().getParameter("lotNo");

                DataSet dataOut = ErpServer.target(ApiTranDA.class, corpNo).searchBatchDetail(this, DataRow.of(
                        "tb_no_", tbNo,
                        "lot_no_", lotNo
                ));
                if (dataOut.isFail()) {
                    jspPage.setMessage(dataOut.message());
                    return jspPage;
                }

                UIFormHorizontal search = jspPage.createSearch();
                search.setSearchTitle(Lang.as("批次明细"));
                search.setRecord(dataOut.head());
                jspPage.setSearchWaitingId(search.getId());
                new StringField(search, Lang.as("采购单号"), "tb_no_").setReadonly(true);
                new StringField(search, Lang.as("批次号"), "lot_no_").setReadonly(true);
                new StringField(search, Lang.as("批次日期"), "tb_date_").setReadonly(true);
                new StringField(search, Lang.as("采购交期"), "ReceiveDate_").setReadonly(true);
                // in_status_ is shown here as a read-only boolean, unlike the two-label radio on
                // the batch list.
                new BooleanField(search, Lang.as("进货状态"), "in_status_").setReadonly(true);
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                StringField col1 = new StringField(grid, Lang.as("采购单序"), "it_", 4);
                StringField col2 = new StringField(grid, Lang.as("品名规格"), "part_code_", 12);
                col2.setShortName("");
                col2.createText((ds, html) ->
                        html.print(String.format("%s %s", ds.getString("Desc_"), ds.getString("Spec_"))));
                StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "num_", 4);

                if (getClient().isPhone()) {
                    // The phone layout adds a row-number column ahead of the part text.
                    ItField it = new ItField(grid);
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                }

                // Clearing the flag right away means only the first visit after batch creation
                // auto-prints; reloads and links from the batch list do not.
                if ("true".equals(buffForm.getString("print"))) {
                    buffForm.setValue("print", "");
                    jspPage.addScriptCode((html) ->
                            html.println("autoPrint('%s','%s','%s')", escapeJs(tbNo), escapeJs(lotNo), escapeJs(corpNo)));
                }

                UIFooter footer = jspPage.getFooter();
                // Print and download call the same exportPdf. Only download=true switches the
                // report to file output.
                UrlRecord printUrl = new UrlRecord();
                printUrl.setSite("FrmCreateQRCodeDA.exportPdf");
                printUrl.putParam("tbNo", tbNo);
                printUrl.putParam("lotNo", lotNo);
                printUrl.putParam("corpNo", corpNo);
                printUrl.putParam("download", "false");
                footer.addButton(Lang.as("打印发货码"), printUrl.getUrl()).setId("printButton");
                UrlRecord downloadUrl = new UrlRecord();
                downloadUrl.setSite("FrmCreateQRCodeDA.exportPdf");
                downloadUrl.putParam("tbNo", tbNo);
                downloadUrl.putParam("lotNo", lotNo);
                downloadUrl.putParam("corpNo", corpNo);
                downloadUrl.putParam("download", "true");
                footer.addButton(Lang.as("下载发货码"), downloadUrl.getUrl());

                //设置消息提示信息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

                return jspPage;
            } finally {
                buffForm.close();
            }
        }
    }

    /**
     * Writes the batch PDF straight to the response instead of returning a page. It takes corpNo,
     * tbNo and lotNo from request parameters instead of looking up a code.
     */
    public void exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String lotNo = getRequest().getParameter("lotNo");
        String corpNo = getRequest().getParameter("corpNo");
        String download = getRequest().getParameter("download");

        DataSet svr = ErpServer.target(ApiTranDA.class, corpNo).searchBatchDetail(this, DataRow.of(
                "tb_no_", tbNo,
                "lot_no_", lotNo
        ));

        // On failure the response still gets a PDF, generated by ExportPdf from the service
        // message.
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        } else {
            TranBatchDAReport export = new TranBatchDAReport(getResponse());
            if ("true".equals(download)) {
                // Set only when download is exactly "true"; any other value keeps the template's
                // default output device.
                export.getTemplate().setOutputDevice("file");
            }
            // File name is order-lot-"发货码". For example, tb_no_ PO1 and lot_no_ L2 give
            // "PO1-L2-发货码".
            export.getTemplate().setFileName(String.join("-", svr.head().getString("tb_no_"), svr.head().getString("lot_no_"), "发货码"));
            // The report gets a new one-row dataset: the record at svr's current position plus a
            // copy of svr's head values.
            DataSet data = new DataSet();
            data.append();
            data.copyRecord(svr.current());
            data.head().copyValues(svr.head());
            export.export(data);
        }
    }

    private static String escapeJs(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch < 128 && Character.isLetterOrDigit(ch))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * Hands every funcId to the inherited callDefault with no handling of its own.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
