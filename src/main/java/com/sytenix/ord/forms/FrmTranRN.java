/*
 * A web form for the RN receipt document: the list page, creating and editing documents, box and
 * lot detail upkeep, inspection figures and sign-off. Most actions call StockServices.SvrTranRN
 * services through callLocal and then either render a page, redirect, or print a ResultMessage as
 * JSON for browser scripts. A new document starts either from a chosen supplier (appendStep1 to
 * appendHead) or from lines picked in importDA and posted to appendFromDA, and both paths end on
 * modify. The main shared state is a set of per-user MemoryBuffers named after pages. The
 * "FrmTranRN.modify" buffer holds the current tbNo and a one-shot msg that the next page shows and
 * then clears.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.stock.forms.IqcCreateTB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes the Spring container build a new instance of this form for every lookup,
 * so no instance state carries over between lookups.
 */
@Webform(module = "TPur", name = "采购暂收单", group = MenuGroupEnum.定制菜单)
@Permission("purchase.stock.in")
@Component
@Scope(value = org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmTranRN extends CustomForm {

    /**
     * 采购暂收单
     */
    @Override
    public IPage execute() throws Exception {

        // The list page gets its filters from the request or from the per-user "FrmTranRN" buffer,
        // runs the search service, and shows one row per document with optional remark and
        // sign-off rows beneath it.
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolBar = jspPage.getToolBar();

        UIFooter footer = jspPage.getFooter();
        // The footer button starts the two-step add flow: appendStep1 sends the user to a supplier
        // picker, and the picker returns to appendHead.
        footer.addButton(Lang.as("新增单据"), "FrmTranRN.appendStep1");

        jspPage.addCssFile("css/FrmMyWorkFlow.css");


        // The buffer keeps the search values between visits. It also carries the one-shot msg that
        // appendHead writes when creating a header fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN")) {
            DataRow dataRow = new DataRow();
            // These defaults apply when neither the request nor the buffer gives a value: the
            // first to the last day of the current month, and status_ -2.
            dataRow.setValue("start_date_", new FastDate().toMonthBof());
            dataRow.setValue("end_date_", new FastDate().toMonthEof().toFastDate());
            dataRow.setValue("status_", -2);
            VuiForm form = new VuiForm(jspPage.getContent());
            form.dataRow(dataRow);
            form.buffer(buff);
            // 查询表单模板的唯一标识
            form.templateId(FrmTranRN.class.getSimpleName() + "execute_search");
            form.strict(false);
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getDateRange(Lang.as("日期范围"), "start_date_", "end_date_"));
            SsrBlock statusField = form.addBlock(StatusField.get("status_"));
            // getHeadOutElseThrow throws when the option lookup fails, so the page errors out here
            // instead of guessing. Option "2" is added to the status selector only when workflow
            // is on for TB type RN.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.RN.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                statusField.toMap("2", Lang.as("签核状态"));
            }
            form.addBlock(style.getSearchTextButton().field("search_text_"));
            form.loadConfig(this);
            // readAll runs after every block has been added, so each field's value is written into
            // dataRow before dataRow is passed to the search service on the next line.
            form.readAll(getRequest(), "submit");
            ServiceSign svr = StockServices.SvrTranRN.search.callLocal(this, dataRow);
            // If the search fails, the page shows only the message and no grid is built.
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 设置主栏内容
            ItField itField = new ItField(grid);
            // The document number links to modify with tbNo as a query parameter. modify reads it
            // through jspPage.getValue together with its own buffer.
            AbstractField col1 = new TBNoField(grid, Lang.as("单据编号"), "tb_no_", "status_").createUrl((ds, url) -> {
                url.setSite("FrmTranRN.modify")
                        .putParam("tbNo", ds.getString("tb_no_"));
            }).setShortName("");
            StringField col2 = new StringField(grid, Lang.as("日期"), "tb_date_", 6);
            SupField col3 = new SupField(grid, Lang.as("厂商名称"), "sup_code_", "sup_name_");
            UserField col4 = new UserField(grid, Lang.as("经手人"), "sales_code_", "sales_name_");

            UISheetUrl section = new UISheetUrl(toolBar);
            // appendBody=false makes importDA and appendFromDA create a new document from the
            // picked lines instead of adding them to the document held in the modify buffer.
            section.addUrl().setSite("FrmTranRN.importDA?appendBody=false").setName(Lang.as("导入采购订单"));

            // 第二行
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("备注"), "remark_");

            // 第三行
            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            new StringField(line2, Lang.as("签核进度"), "CheckRecord");

            // On phones the columns are grouped into stacked lines. On desktop the master row
            // stays as built, and the two extra lines are shown per record.
            if (getClient().isPhone()) {
                grid.addLine().addItem(itField,col1);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col2,col4).setTable(true);
            } else {
                // This runs for each record before output and hides a sub-line whose text is an
                // empty string. A record with no remark shows only its master row, and its
                // sign-off row if there is one.
                grid.setBeforeOutput(line -> {
                    line1.setVisible(!"".equals(line.dataSet().getString("remark_")));
                    line2.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                });

                // The second cell spans every master column except the first. For example, with 5
                // master fields the colspan is 4, so blank plus text covers all 5 columns.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // The message is shown once and then cleared in the buffer, so a refresh does not
            // repeat it.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage appendStep1() {
        // The picker settings go into the buffer named after the SelectSupInfo page before the
        // redirect there. selectTarget names appendHead as the page that gets the choice, and
        // proirPage names the list page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "FrmTranRN.appendHead");
            buff.setValue("proirPage", "FrmTranRN");
            buff.setValue("selectTitle", Lang.as("选择供应商"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    public IPage appendHead() {
        // code is the supplier code that comes back from the picker. appendHead sends it as
        // sup_code_ to create a document header.
        String code = getRequest().getParameter("code");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN")) {
            ServiceSign svr = StockServices.SvrTranRN.appendHead.callLocal(this, DataRow.of("sup_code_", code));
            // On failure the message goes into the list page's buffer, where execute shows it once
            // after the redirect.
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranRN");
            }
            // On success the message goes into the modify buffer, and the redirect carries the new
            // tb_no_ from the service's head, so modify opens the new document.
            buff.setValue("msg", Lang.as("新增成功"));
            return new RedirectPage(this, String.format("FrmTranRN.modify?tbNo=%s", svr.dataOut().head().getString("tb_no_")));
        }
    }

    /**
     * The import page lists source lines found by searchDA within a date range, for a supplier or
     * search text. Checked lines are posted in form2 to appendFromDA.
     */
    public IPage importDA() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("导入采购订单"));
        header.addLeftMenu("FrmTranRN", Lang.as("采购暂收单"));

        UIFooter footer = jspPage.getFooter();

        // The check-all control targets the checkBoxName inputs that the grid writes for each row.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("导入"), "javascript:submitForm('form2')");

        jspPage.addScriptCode(html -> html.print("trCheck();"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN.importDA");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN.modify")
        ) {
            // appendBody is read through the importDA buffer, and appendFromDA later reads the
            // same key back from that buffer. Boolean.parseBoolean turns anything except a
            // case-insensitive "true", including null, into false.
            boolean appendBody = Boolean.parseBoolean(jspPage.getValue(buff, "appendBody"));

            if (appendBody) {
                // When lines are being added to an existing document, an extra breadcrumb leads
                // back to its modify page.
                header.addLeftMenu("FrmTranRN.modify", Lang.as("修改采购暂收单"));
            }

            VuiForm form = new VuiForm(jspPage.getContent());
            DataRow dataRow = new DataRow();
            dataRow.setValue("StartDate_", new FastDate().toMonthBof());
            dataRow.setValue("EndDate_", new FastDate().toMonthEof().toFastDate());
            dataRow.setValue("Status_", 1);
            form.dataRow(dataRow);
            form.buffer(buff);
            // 查询表单模板的唯一标识
            form.templateId(FrmTranRN.class.getSimpleName() + "importDA_search");
            form.strict(false);
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getDate(Lang.as("起始时间"), "StartDate_").required(true));
            form.addBlock(style.getDate(Lang.as("截止时间"), "EndDate_").required(true));
            // modify's add button fills SupCode_ and SupCode__name in the query string, so the
            // supplier filter arrives already set when importing into an existing document.
            form.addBlock(style.getCodeName(Lang.as("厂商简称"), "SupCode_", new String[]{DialogConfig.showSupDialog()}));
            form.addBlock(style.getString(Lang.as("查询条件"), "SearchText_"));
            form.addBlock(style.getSubmitButton());
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");
            ServiceSign svr = StockServices.SvrTranRN.searchDA.callLocal(this, dataRow);
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();

            UIForm uiForm = new UIForm(jspPage.getContent());
            uiForm.setId("form2");
            // The grid sits inside its own form2, separate from the search form. The footer's
            // import button submits form2 through submitForm('form2'), which sends the checked
            // boxes to appendFromDA.
            uiForm.setAction("FrmTranRN.appendFromDA");

            DataGrid grid = jspPage.createGrid(uiForm, dataOut);
            // 设置主栏内容
            StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
            fdSelect.setAlign("center").createText((record, html) -> {
                // Each checkbox value joins the source document number and line number with a
                // comma, for example "P001,3". appendFromDA splits on that comma, so the value
                // must keep this form.
                html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s,%s'/>", record.getString("TBNo_"), record.getInt("It_"));
            });

            ItField itField = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            DoubleField col5 = new DoubleField(grid, Lang.as("单序"), "It_", 3);
            col5.setAlign("center");
            DescSpecField col2 = new DescSpecField(grid, Lang.as("商品名称"), "PartCode_");
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_");
            SupField col4 = new SupField(grid, Lang.as("厂商名称"), "SupCode_", "SupName_");

            String msg = buff.getString("msg");
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, itField);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }

            // The message here comes from appendFromDA, which writes to this buffer when nothing
            // was checked or the service failed.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage appendFromDA() {
        // getParameterValues returns null when no box was checked. The check below treats null the
        // same as an empty array.
        String[] items = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN.importDA");
        ) {
            if (items == null || items.length == 0) {
                buff2.setValue("msg", Lang.as("请先勾选需要导入的记录"));
                return new RedirectPage(this, "FrmTranRN.importDA");
            }
            DataSet dataIn = new DataSet();
            // Each "TBNo,It" value becomes one row in dataIn. For example, "P001,3" gives TBNo_
            // "P001" and It_ "3". A value without a comma has no parts[1].
            for (String item : items) {
                String[] parts = item.split(",");
                dataIn.append();
                dataIn.setValue("TBNo_", parts[0]);
                dataIn.setValue("It_", parts[1]);
            }

            ServiceSign svr = null;
            // The flag comes from the importDA buffer that importDA filled. If it is true, the
            // lines go to appendBody for the document whose tbNo is held in the modify buffer. If
            // it is false, appendFromDA creates a new document.
            boolean appendBody = buff2.getBoolean("appendBody");
            if (appendBody) {
                dataIn.head().setValue("tb_no_", buff.getString("tbNo"));
                svr = StockServices.SvrTranRN.appendBody;
            } else {
                svr = StockServices.SvrTranRN.appendFromDA;
            }
            svr = svr.callLocal(this, dataIn);
            // On failure the user goes back to the import page with the message, and the selection
            // has to be made again.
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranRN.importDA");
            }
            buff.setValue("msg", Lang.as("新增成功"));
            // When appending, modify already has tbNo in its buffer, so no query parameter is
            // needed. A new document's number comes from the head of the service's output.
            String redirectPage = appendBody ? "FrmTranRN.modify" : String.format("FrmTranRN.modify?tbNo=%s", svr.dataOut().head().getString("tb_no_"));
            return new RedirectPage(this, redirectPage);
        }
    }

    public IPage modify() {
        // The edit page loads the document by tbNo, runs a status change if a button was
        // submitted, and otherwise builds the header form, the body grid and the status-dependent
        // controls.
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolBar = jspPage.getToolBar();

        // Plugins for this form can add their own body columns through modify_attachGrid, and the
        // phone layout places those columns.
        List<Plugin_FrmTranRN_modify> pluginsList = PluginFactory.getPlugins(this, Plugin_FrmTranRN_modify.class);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN.modify");) {

            // tbNo comes from the request when it is present, otherwise from the modify buffer.
            // Every other action that works on the current document depends on this buffer entry.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到要修改的单号！"));
            }

            ServiceSign svr = StockServices.SvrTranRN.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            int status = dataOut.head().getInt("status_");
            String supCode = dataOut.head().getString("sup_code_");
            String supName = dataOut.head().getString("sup_name_");

            UIFormHorizontal search = jspPage.createSearch();
            search.setRecord(dataOut.head());

            // The hidden Status_ field is set from the loaded header's status_, so it reaches the
            // page with the header form.
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            search.current().setValue("Status_", status);

            new StringField(search, Lang.as("单据编号"), "tb_no_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "tb_date_");
            CodeNameField supField = new CodeNameField(search, Lang.as("厂商简称"), "sup_code_");
            supField.setNameField("sup_name_");
            supField.setDialog(DialogConfig.showSupDialog());

            new StringField(search, Lang.as("管理编号"), "manage_no_");
            new StringField(search, Lang.as("备注"), "remark_");
            // Save is a plain button whose click handler posts through saveTran or saveTran_phone
            // to saveData. The status buttons submit the form, and their data is read back by
            // readAll.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            if(getClient().isPhone()){
                bt0.setType("button").setOnclick("saveTran_phone('FrmTranRN.saveData',this)");
            }else {
                bt0.setType("button").setOnclick("saveTran('FrmTranRN.saveData',this)");
            }
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // Undo carries "2" when the document is in status 2 and "0" otherwise. The branch
            // below sends "2" to updateFlowH_B and any other value to updateStatus.
            if (dataOut.head().getInt("status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the submitted button, or null when the request is only a page view.
            ButtonField submit = search.readAll();

            if (submit != null) {
                // Buttons that reach here carry numeric data: "1" for take effect, "-1" for void,
                // "0" or "2" for undo.
                int updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == 2) {
                    ServiceSign svr2 = StockServices.SvrTranRN.updateFlowH_B.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (svr2.isFail()) {
                        buff.setValue("msg", String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        buff.setValue("msg", String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    ServiceSign svr2 = StockServices.SvrTranRN.updateStatus.callLocal(this, DataRow.of("tb_no_", tbNo, "status_", updateStatus));
                    if (svr2.isFail()) {
                        buff.setValue("msg", String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        // A WorkFlow_ value in the result head means the status change went to
                        // sign-off rather than applying at once, so a different message is stored.
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                        } else {
                            buff.setValue("msg", String.format(Lang.as("单据%s成功"), submit.getName()));
                        }
                    }
                }
                // The redirect back to modify shows the stored message, and tbNo is taken again
                // from the buffer.
                return new RedirectPage(this, "FrmTranRN.modify");
            }
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/pur/FrmTranRN.js");
            jspPage.addScriptCode(html -> {
                // page_main receives the current status, and initTran receives the user's autosave
                // interval in seconds from TranAutoSave.
                html.println("page_main(%s);", status);
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // A hidden block holds the sign-off remark input and a confirm button that submits
            // through submitCheck to the check action.
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranRN.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // The helper gets the modify buffer, which check marks with work_flow_. When it
            // returns a page, that page replaces this one and the rest of the build is skipped.
            UICustomPage workFlowPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (workFlowPage != null) {
                return workFlowPage;
            }

            UIHeader header = jspPage.getHeader();
            // Only status 0 can be edited: undo is removed, and an add button opens importDA in
            // append mode. For any other status save, take effect and void are removed. At -1 undo
            // is removed too, so a status 1 document shows only undo, which carries "0".
            if (status == 0) {
                header.setPageTitle(Lang.as("修改采购暂收单"));
                search.getButtons().remove(bt3);
                footer.addButton(Lang.as("新增"), String.format("FrmTranRN.importDA?appendBody=true&SupCode_=%s&SupCode__name=%s", supCode, supName));
            } else {
                header.setPageTitle(Lang.as("查看采购暂收单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }
            // The deleteBody form wraps the grid. Its hidden isAgree, flowRemark, flowIt and
            // flowTBNo fields have the same names as the parameters that check reads.
            UIForm form = new UIForm(jspPage.getContent());

            form.setId("deleteBody");
            form.addHidden("isAgree", "");
            form.addHidden("flowRemark", "");
            form.addHidden("flowIt", "");
            form.addHidden("flowTBNo", "");

            DataGrid grid = jspPage.createGrid(form, dataOut);
            // 设置主栏内容
            AbstractField itField = new StringField(grid, Lang.as("序"), "it_", 2).setAlign("center");

            DescSpecField col1 = new DescSpecField(grid, Lang.as("商品名称"), "part_code_");
            col1.setDescField("desc_");
            col1.setSpecField("spec_");

            DoubleField col2 = new DoubleField(grid, Lang.as("数量"), "num_");
            // Quantity, gift flag and remark can be edited only while status is 0. This matches
            // the rule in saveData, which derives spare_num_ from the gift flag.
            col2.setReadonly(status != 0);

            BooleanField col3 = new BooleanField(grid, Lang.as("赠品"), "is_free_", 3);
            col3.setReadonly(status != 0);

            List<AbstractField> list = new ArrayList<>();
            // Plugin fields are added to the grid here, after the base columns, and collected in
            // list so the phone layout can place them later.
            pluginsList.forEach(item -> {
                list.addAll(item.modify_attachGrid(grid, status));
            });
            // The source column shows src_it_, and its link opens modify with the row's TBNo_
            // value as tbNo.
            AbstractField col4 = new StringField(grid, Lang.as("来源单号"), "src_it_", 6).createUrl((ds, url) -> url.setSite("FrmTranRN.modify").putParam("tbNo", ds.getString("TBNo_")));
            col4.setAlign("center");

            TBLinkField col5 = new TBLinkField(grid, Lang.as("处理单号"), "do_no_");
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue(Lang.as("备注"));
            opera2.setName(Lang.as("备注")).setShortName("");
            // The remark operation toggles the element with id "tr<recNo>_1", the remark sub-line
            // of that record. For example, the third record toggles tr3_1.
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')",
                    record.dataSet().recNo())));

            // 第二行
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            StringField col12 = new StringField(line1, Lang.as("备注"), "remark_", 2);
            col12.setReadonly(status != 0);
            // The remark cell spans the master field count plus one. For example, with 8 master
            // fields it gets colspan 9 after the blank first cell.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);

            OperaField fdDelete = null;
            // 单据未生效可删除
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除"));
                fdDelete.setShortName("").createUrl((record, url) -> url.setSite(
                        String.format("javascript:deleteAlter('FrmTranRN.deleteBody',%s)", record.getInt("it_"))));
            }

            UISheetUrl section = new UISheetUrl(toolBar);
            // The box data link passes tbNo and the status, which prodayDetail reads back through
            // getValue.
            section.addUrl().setName(Lang.as("分箱数据维护")).setSite("FrmTranRN.prodayDetail").putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
            if (status == 0) {
                section.addUrl().setSite("FrmTranRN.submission").setName(Lang.as("送检")).putParam("tbNo", tbNo);
            }
            
            // In status 2 the workflow buttons are added to the footer and the deleteBody form,
            // and they submit to check. flowIt comes from the request, as check's redirects supply
            // it.
            String flowIt = getRequest().getParameter("flowIt");
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, form, "FrmTranRN.check");
            }


            if (getClient().isPhone()) {
                grid.addLine().addItem(itField, fdDelete);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem( col5, opera2).setTable(true);
                // Plugin fields are paired two to a line, and an odd last field gets a line of its
                // own. For example, 5 fields give the pairs 0–1 and 2–3, then field 4 alone.
                for (int i = 0; i < list.size(); i += 2) {
                    if (i == list.size() - 1) {
                        grid.addLine().addItem(list.get(i));
                    } else {
                        grid.addLine().addItem(list.get(i), list.get(i + 1)).setTable(true);
                    }
                }

            } else {

                // 备注为空时隐藏备注行
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));

                List<AbstractField> items = new ArrayList<>();

                // 根据用户表格设定动态加载表格列
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The desktop column setup is stored under the key "FrmTranRN.modify".
                // setModifyCustomGrid names the same key as its owner page, so changes made there
                // apply here.
                gcm.loadFromMongo("FrmTranRN.modify", items, grid.dataSet().size() > 0);
                UISheetUrl section2 = new UISheetUrl(toolBar);
                section2.addUrl().setName(Lang.as("表格自定义")).setSite("FrmTranRN.setModifyCustomGrid");
            }
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage setModifyCustomGrid() {
        // The column setup page for the modify grid. Its owner page and the link back both point
        // to FrmTranRN.modify.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("采购管理"));
        page.addMenuPath("FrmTranRN.modify", Lang.as("修改采购暂收单"));
        page.setOwnerPage("FrmTranRN.modify");
        page.setAction("FrmTranRN.setModifyCustomGrid");
        page.call();
        return page;
    }


    public IPage saveData() throws IOException {

        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // The posted JSON must carry tb_no_ in its head. The document is downloaded again so the
        // submitted values are laid over the stored rows instead of replacing them.
        String tbNo = dataSet.head().getString("tb_no_");
        if ("".equals(tbNo)) {
            rm.setMessage(Lang.as("单号不能为空"));
            getResponse().getWriter().print(rm);
            return null;
        }

        ServiceSign svr = StockServices.SvrTranRN.download.callLocal(this, DataRow.of("tb_no_", tbNo));
        if (svr.isFail()) {
            rm.setMessage(svr.message());
            getResponse().getWriter().print(rm);
            return null;
        }

        DataSet dataOut = svr.dataOut();
        // The submitted header values overwrite the downloaded head. Fields that were not
        // submitted keep their stored values.
        dataOut.head().copyValues(dataSet.head());

        // 传递需要的参数
        while (dataSet.fetch()) {
            // locate moves dataOut to the row with the same it_, so the copy and setValue below
            // change that row. One unknown it_ stops the whole save before modify is called.
            if (!dataOut.locate("it_", dataSet.getString("it_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current());
            // Gift lines put their whole quantity into spare_num_, and all other lines reset it to
            // 0. For example, num_ 5 with is_free_ true gives spare_num_ 5.
            if (dataSet.getBoolean("is_free_")) {
                dataOut.setValue("spare_num_", dataSet.getDouble("num_"));
            } else {
                dataOut.setValue("spare_num_", 0);
            }
        }

        ServiceSign svr2 = StockServices.SvrTranRN.modify.callLocal(this, dataOut);
        if (svr2.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else
            rm.setMessage(svr2.message());

        getResponse().getWriter().print(rm);
        return null;
    }

    public IPage deleteBody() throws IOException {
        // Removes one body line, named by the it parameter, from the document whose tbNo is held
        // in the modify buffer. The result is printed as JSON.
        ResultMessage rm = new ResultMessage();
        String it = getRequest().getParameter("it");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN.modify")) {
            String tbNo = buff.getString("tbNo");
            ServiceSign svr = StockServices.SvrTranRN.deleteBody.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    public IPage prodayDetail() {
        // The box detail page lists the rows from searchProdayDetail for the current document.
        // Editing, copying, deleting and saving are offered only while the status is 0.
        UICustomPage page = new UICustomPage(this);

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("维护批号产品分箱数据信息"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN.modify")) {
            // tbNo and status come from the request or from the modify buffer. modify's link fills
            // both, and redirects back here rely on the buffer.
            String tbNo = page.getValue(buff, "tbNo");
            String value = page.getValue(buff, "status");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("缓存异常，单号为空，请重新进入此页面！"));
                return page;
            }
            if (Utils.isEmpty(value)) {
                page.setMessage(Lang.as("缓存异常，单据状态为空，请重新进入此页面！"));
                return page;
            }

            int status = Integer.parseInt(value);

            UIFooter footer = page.getFooter();
            // Only status 0 gets save, take effect, barcode scan focus and autosave. The scan
            // input is selected on load and again on each click, so a new scan replaces the old
            // text.
            if (status == 0) {
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton(Lang.as("保存"), "javascript:updateData('FrmTranRN.saveProdayDetail')");
                footer.addButton(Lang.as("生效"), "FrmTranRN.prodayDetail?submit1=true");
                BarcodeScan bs = new BarcodeScan();
                bs.setOwner(footer);
                page.addScriptCode(html -> {
                    html.print("$('#%s').select();", bs.getId());
                    html.print("$('#%s').click(function(){$(this).select();});", bs.getId());
                    html.println("initAutoSave('FrmTranRN.saveProdayDetail');");
                });
            }

            UIHeader header = page.getHeader();
            header.addLeftMenu("FrmTranRN.modify?tbNo=" + tbNo, Lang.as("修改采购暂收单"));
            String title = page.getValue(buff, "title");
            header.setPageTitle(Utils.isEmpty(title) ? Lang.as("分箱数据维护") : title);

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setSite("FrmTranRN.submission").setName(Lang.as("送检")).putParam("tbNo", tbNo);

            page.addScriptFile("js/base/product/FrmPartDayTarget.js");
            page.addScriptCode(html -> html.print("trCheck();"));

            UIFormHorizontal search = page.createSearch(buff);
            StringField fdTBNo = new StringField(search, Lang.as("单据编号"), "tb_no_");
            fdTBNo.setReadonly(true);
            search.current().setValue("tb_no_", tbNo);
            // The take effect footer link reloads this page with submit1=true. That sets status_
            // to 1 through updateStatus and then returns to modify with tbNo.
            String submit = getRequest().getParameter("submit1");
            if (submit != null && "true".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.setValue("tb_no_", tbNo).setValue("status_", 1);
                ServiceSign svr = StockServices.SvrTranRN.updateStatus.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmTranRN.prodayDetail");
                }
                buff.setValue("msg", Lang.as("单据生效成功！"));
                return new RedirectPage(this, "FrmTranRN.modify").put("tbNo", tbNo);
            }

            // The search form is bound to the modify buffer, and its current row holds tb_no_, so
            // that row is the query input.
            DataRow headIn = search.current();
            ServiceSign svr = StockServices.SvrTranRN.searchProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }

            DataSet dataOut = svr.dataOut();

            // form2 wraps the grid, so the checked UID_ checkboxes are posted along with its
            // hidden tbNo and print fields.
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            form2.addHidden("tbNo", tbNo);
            form2.setAction("FrmTranRN.sendPrint");
            form2.addHidden("status", "0");
            form2.addHidden("class", "TExportTranOP");
            form2.addHidden("printClassName", "TRptTranOPDetail");

            DataGrid grid = page.createGrid(form2, dataOut);
            // 设置主栏内容
            AbstractField select;
            select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("UID_"));
            });

            new StringField(grid, Lang.as("商品编号"), "PartCode_", 0);
            new StringField(grid, "UID_", "UID_", 0);
            ItField it = new ItField(grid);

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("").setWidth(10);

            StringField col2 = new StringField(grid, Lang.as("描述"), "EnDesc_", 8);
            col2.setReadonly(status != 0);

            StringField col3 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
            col3.setReadonly(status != 0);

            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            col4.setReadonly(status != 0);

            TBLinkField col5 = new TBLinkField(grid, Lang.as("采购单号"), "OrdNo_", "OrdIt_");

            StringField col11 = new StringField(grid, Lang.as("备注"), "Remark_", 9);
            col11.setReadonly(status != 0);

            OperaField opera1 = null, opera2 = null;
            // The copy and delete links pass the row's UID_ to copyDetailItem and
            // deleteDetailItem. Both write their result to the modify buffer and redirect back
            // here.
            if (status == 0) {
                opera1 = new OperaField(grid);
                opera1.setValue(Lang.as("复制")).setShortName("");
                opera1.createUrl((record, url) -> {
                    url.setSite("FrmTranRN.copyDetailItem");
                    url.putParam("uid", record.getString("UID_"));
                });
                opera2 = new OperaField(grid);
                opera2.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                opera2.createUrl((record, url) -> {
                    url.setSite("FrmTranRN.deleteDetailItem");
                    url.putParam("uid", record.getString("UID_"));
                });
            }
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1, opera1, opera2);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
            } else {
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The desktop column setup uses the key "FrmTranRN.prodayDetail", which
                // setExecuteProdayDetail edits.
                gcm.loadFromMongo("FrmTranRN.prodayDetail", null, true);
            }
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setName(Lang.as("表格自定义")).setSite("FrmTranRN.setExecuteProdayDetail");

            // This message comes from the modify buffer, written by the copy, delete or take
            // effect actions, and is cleared once it has been shown.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Handles the AJAX save of box detail rows. An empty JSON set is refused before any service
     * call.
     */
    public void saveProdayDetail() throws IOException {
        ResultMessage result = new ResultMessage();

        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN.modify")) {
            String tbNo = buff.getString("tbNo");
            DataSet dataIn = new DataSet();
            // The document number comes from the modify buffer, not from the posted data, so the
            // rows are saved against the document that was last opened.
            dataIn.head().setValue("TBNo_", tbNo);
            // 传递需要的参数
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            ServiceSign svr = StockServices.SvrTranRN.saveProdayDetail.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else
                result.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(result);
    }

    public IPage deleteDetailItem() {
        // UID_ alone names the detail row to delete. The result goes to the modify buffer, which
        // prodayDetail reads after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);

            ServiceSign svr = StockServices.SvrTranRN.deleteProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "FrmTranRN.prodayDetail");
        }
    }

    public IPage copyDetailItem() {
        // Same flow as deleteDetailItem, but copyProdayDetail is called for the row with this
        // UID_.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);

            ServiceSign svr = StockServices.SvrTranRN.copyProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("复制成功！"));
            }
            return new RedirectPage(this, "FrmTranRN.prodayDetail");
        }
    }

    public IPage modifyCheck() {
        // The inspection page edits the pass quantity, fail quantity and reason for one body line.
        // tbNo and it come from the request or from this page's own buffer.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改检验信息"));
        header.addLeftMenu("FrmTranRN.modify", Lang.as("修改采购暂收单"));

        jspPage.addScriptFile("js/pur/FrmTranRN.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN.modifyCheck");) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到单据编号"));
            }

            String it = jspPage.getValue(buff, "it");
            if (Utils.isEmpty(it)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到单序"));
            }

            ServiceSign svr = StockServices.SvrTranRN.downloadBody.callLocal(this, DataRow.of("tb_no_", tbNo, "it_",
                    it));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            UIFormHorizontal search = jspPage.createSearch();
            search.setRecord(svr.dataOut().head());

            new StringField(search, Lang.as("单据编号"), "tb_no_").setHidden(true);
            search.current().setValue("tb_no_", tbNo);

            new StringField(search, Lang.as("单序"), "it_").setHidden(true);
            search.current().setValue("it_", it);

            // The hidden num_ field carries the line quantity onto the page with the pass and fail
            // inputs, whose input handlers call autoCalculateNum.
            new DoubleField(search, Lang.as("数量"), "num_").setHidden(true);

            DoubleField passNum = new DoubleField(search, Lang.as("合格数量"), "pass_num_");
            passNum.setOninput("autoCalculateNum(this);");

            DoubleField failNum = new DoubleField(search, Lang.as("不合格数量"), "fail_num_");
            failNum.setOninput("autoCalculateNum(this);");

            new TextAreaField(search, Lang.as("不良原因"), "reason_");

            new ButtonField(search.getButtons(), Lang.as("保存"), "submit", "save");

            // Without a submit the form is only shown. After a save the same page is shown again
            // with the result message instead of a redirect.
            ButtonField submit = search.readAll();
            if (submit == null) {
                return jspPage;
            }

            ServiceSign svr2 = StockServices.SvrTranRN.modifyCheck.callLocal(this, search.current());
            return jspPage.setMessage(svr2.isFail() ? svr2.message() : Lang.as("修改成功"));
        }
    }

    public IPage setExecuteProdayDetail() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranRN.prodayDetail", Lang.as("分箱数据维护"));
        page.setOwnerPage("FrmTranRN.prodayDetail");
        page.setAction("FrmTranRN.setExecuteProdayDetail");
        page.call();
        return page;
    }

    /**
     * 创建送检
     */
    public IPage submission() throws DataException {
        // Creating the inspection request is handed to the IqcCreateTB bean. It gets this form's
        // simple class name and the tbNo from the request.
        String tbNo = getRequest().getParameter("tbNo");

        IqcCreateTB iqcCreateTB = SpringBean.get(IqcCreateTB.class);
        return iqcCreateTB.frmSubmission(this, FrmTranRN.class.getSimpleName(), tbNo);
    }

    public IPage check() {
        // Handles a sign-off decision posted by the workflow buttons. Every failure redirects back
        // to modify with tbNo and flowIt, and the message goes into the modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRN.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // 验证传来的参数
            if ("0".equals(isAgree) && ((remark == null) || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmTranRN.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // TB_ is the first two characters of the document number, so tbNo must be present and
            // at least two characters long.
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            // 启用电子签名的情况下才带签名
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // With signatures enabled, reusing a signature needs a number of days, and
                // agreeing with isAgree "1" needs a signature. A refusal may be sent without a
                // signature.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmTranRN.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmTranRN.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn); // 调用签核执行方法
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranRN.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // 重刷签核流程
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranRN.modify?tbNo=" + tbNo);
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Function codes such as "modify" or "check" go to the default dispatch of the parent
        // class.
        return super.callDefault(funcCode);
    }

    /**
     * Extension point for plugins on the modify page. Each plugin gets the body grid and the
     * document status and returns the fields it added, which the phone layout then places in
     * pairs.
     */
    public interface Plugin_FrmTranRN_modify extends Plugin {
        Collection<? extends AbstractField> modify_attachGrid(DataGrid grid, int status);
    }
}
