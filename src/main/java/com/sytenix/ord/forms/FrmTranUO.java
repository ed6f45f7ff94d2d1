/*
 * Serves the web pages and actions for sales-order change documents. These documents change the
 * quantity or unit price of existing sales-order lines. Page methods (list, edit, line pickers,
 * material-list check, sign-off record) fetch data through local service calls on TradeServices
 * and render grids and forms. Action methods post the user's choices to a service and redirect
 * back to a page. State between requests lives in per-user MemoryBuffer entries: the
 * "FrmTranUO.modify" entry carries the document number tbNo, the customer code cusCode and a
 * one-shot msg. saveData, addBody, appendBody and createIF read tbNo only from that entry, so they
 * expect a document to have been opened there first.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.TranSTD_UO24_A4_01_Report;
import com.sytenix.ord.services.SvrTranUO;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.doc.services.SvrDeptNoticeIF;
import site.diteng.common.make.entity.OrderChangeB;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Spring prototype scope gives each lookup of this form its own instance, so request-bound state
 * such as getRequest() belongs to a single call; IFilesUpload ties in the attachment list that
 * modify wires to the FrmTranUO.upload and FrmTranUO.uploadFile routes.
 */
@Webform(module = "TOrd", name = "销售订单变更单", group = MenuGroupEnum.选购菜单)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
public class FrmTranUO extends CustomForm implements IFilesUpload {

    /**
     * Builds the searchable list of change documents: a search form bound to the "FrmTranUO"
     * buffer, one search service call with the form's row as input, then a grid whose
     * document-number cells link to modify; on service failure only the message is shown and no
     * grid is built.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UISheetHelp section = new UISheetHelp(jspPage.getToolBar(this));

        section.addLine(Lang.as("针对销售订单的数量、单价进行变更"));

        var footer = jspPage.getFooter();
        // The add button starts the creation chain appendStep1 → customer picker → appendHead →
        // modify.
        footer.addButton(Lang.as("增加单据"), "FrmTranUO.appendStep1");
        // The buffer is opened in try-with-resources so it is closed before the page is returned;
        // appendHead writes its failure msg into this same "FrmTranUO" entry.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            /* 判断大小类型 */
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phones get the plain template with optional fields hidden by default, desktops the
            // "_pc" template with a selectable display; the display int is the enum ordinal handed
            // to each optional block.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Defaults of today to today are set before loadConfig and readAll, so values read
            // afterwards replace them; setting them after readAll would discard the user's range
            // on every submit.
            search.dataRow().setValue("TBDate_From", new FastDate())
                .setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString(Lang.as("变更单号"), "tb_no_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("销售订单号"), "order_no_")).display(display);
            // 单据状态
            search.addBlock(StatusField.get("status_"));
            // The status filter starts at "-2"; the value is passed to the search service
            // unchanged.
            search.dataRow().setValue("status_", "-2");
            // 客户简称
            search.addBlock(formStyle.getCodeName(Lang.as("客户简称"), "cus_code_", new String[]{DialogConfig.showCusDialog()})
                    .placeholder(Lang.as("请点击获取客户"))).display(display);
            search.loadConfig(this);
            // readAll fills search.dataRow() from the request, keyed by the "submit" button name,
            // and this row is the whole input of the following service call.
            search.readAll(getRequest(), "submit");
            ServiceSign svr = TradeServices.SvrTranUO.search.callLocal(this, search.dataRow());
            // isFail with a consumer routes the service message to the page, and returning here
            // skips the grid entirely.
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            // The link URL is built per record, so every row opens modify with its own tb_no_ as
            // the tbNo parameter.
            AbstractField col1 = new TBNoField(grid, Lang.as("变更单号"), "tb_no_", "status_").setShortName("");
            col1.setAlign("center");
            col1.createUrl((record, url) -> {
                url.setSite("FrmTranUO.modify");
                url.putParam("tbNo", record.getString("tb_no_"));
            });
            StringField col2 = new StringField(grid, Lang.as("单据日期"), "tb_date_", 6);
            col2.setAlign("center");
            AbstractField col3 = new UserField(grid, Lang.as("客户简称"), "cus_code_", "Name_");
            col3.setAlign("center");
            AbstractField col4 = new UserField(grid, Lang.as("建档人员"), "app_user_", "User_");
            col4.setAlign("center");
            StringField col5 = new StringField(grid, Lang.as("更新时间"), "update_date_", 6);

            // Each row gets a toggle link whose target id comes from the record number, e.g. recNo
            // 3 gives displaySwitchID('tr3_1'), which switches the remark line of that row.
            OperaField opera2 = new OperaField(grid); // 备注显示
            opera2.setWidth(3).setField("opera2").setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col6 = new StringField(line1, Lang.as("备注"), "remark_", 2);
            col6.createText((record, html) -> {
                html.print(record.getString("remark_"));
            });
            // Phones get a stacked layout built from explicit lines; desktops keep the column
            // layout and show the remark line only when remark_ is non-empty.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            } else {
                // 明细行默认不显示
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));
                // The remark cell spans every master column except the blank first one; with the
                // seven master fields here (it, col1 to col5, opera2) the span is 6.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
        }
        return jspPage;
    }

    /**
     * Hands customer selection to the shared SelectCusInfo page by filling its buffer;
     * selectTarget makes that page return to appendHead, which reads the chosen customer from the
     * "code" request parameter.
     */
    @Description("选择客户")
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTarget", "FrmTranUO.appendHead");
            buff.setValue("proirPage", "FrmTranUO");
            buff.setValue("selectTitle", Lang.as("选择客户"));
            return new RedirectPage(this, "SelectCusInfo");
        }
    }

    /**
     * Creates the document head for the chosen customer through the append service; on failure the
     * message is stored in the "FrmTranUO" buffer and the user goes back to the list, on success
     * the new tb_no_ from the service output is passed to modify.
     */
    @Description("创建销售订单变更单单头")
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO")) {
            String cusCode = getRequest().getParameter("code");
            // 生成一笔新的单头
            DataRow head = new DataRow();
            head.setValue("CusCode_", cusCode);
            ServiceSign svr = TradeServices.SvrTranUO.append.callLocal(this, head);
            if (svr.isFail(msg -> buff.setValue("msg", msg)))
                return new RedirectPage(this, "FrmTranUO");

            DataSet dataOut = svr.dataOut();
            String tbNo = dataOut.getString("tb_no_");
            return new RedirectPage(this, "FrmTranUO.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Main edit page. It reads tbNo, builds the head form with four status buttons and downloads
     * the document once. If a status button was submitted, it calls update_status and then
     * downloads again, so the page shows the state after the update. The resulting status_ decides
     * which buttons, links, editable cells and scripts appear.
     */
    @Description("修改")
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改订单变更单") );

        var urlSheet = new UISheetUrl(toolbar);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify")) {
            // jspPage.getValue resolves tbNo against this form's buffer entry, the same entry that
            // selectSales, saveData, deleteBody, appendBody, check and createIF read.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number nothing else can be loaded, so the page returns with only
            // the message.
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的销售订单变更单号！"));
                return jspPage;
            }
            // The head form is bound to the same buffer; its id "search" is also registered as the
            // waiting id so the page can mark it while a submit is in progress.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // 在按钮中保存状态信息
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // Each button stores its status value under "status": save, "1" (take effect), "-1"
            // (void) and "0" (revoke). Save and void are plain buttons run by client script, so
            // only take-effect and revoke submit the form through updateStatus().
            bt0.setType("button").setOnclick("saveTran('FrmTranUO.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // readAll returns the button that submitted the form, or null on a plain page load;
            // its getData() is the status value given above.
            ButtonField submit = search.readAll();
            // 获得单据内容
            ServiceSign svr = TradeServices.SvrTranUO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // This first download supplies the workFlowMessage and existsNewPart flags; its rows
            // are replaced by the second download after any status change.
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut = svr.dataOut();
            // Read before any status update, this flag decides how a successful update is reported
            // below.
            boolean workFlowMessage = dataOut.head().getBoolean("workFlowMessage");
            // The material-list check link appears only when the service reports new part codes on
            // the document.
            if (dataOut.head().getBoolean("existsNewPart"))
                urlSheet.addUrl().setSite("FrmTranUO.checkMakeListB")
                    .setName(Lang.as("检查并产生用料变更表"))
                    .putParam("tbNo", tbNo);
            if (submit != null) {
                // Only buttons that submit reach here, and their data "1" or "0" parses to an int;
                // the save button's "save" never arrives because it is a plain button.
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr1 = TradeServices.SvrTranUO.update_status.callLocal(this,
                        DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                // A failed update leaves the page in place with the service message, and the rest
                // of the page still renders from the second download.
                if (svr1.isFail())
                    jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr1.message()));
                else if (workFlowMessage) {
                    // When the update enters sign-off, the message goes into the buffer and the
                    // browser is redirected to modify; a reload then repeats the page request, not
                    // the status change, and the msg is shown and cleared further down.
                    buff.setValue("msg", Lang.as("单据送签成功！"));
                    return new RedirectPage(this, "FrmTranUO.modify").put("tbNo", tbNo);
                } else
                    jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
            }
            // Downloading again makes the head and lines reflect the status that update_status may
            // just have changed.
            svr = TradeServices.SvrTranUO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            dataOut = svr.dataOut();
            // status_ drives everything below: 0 is the editable state, -1 shows no status
            // buttons, 1 adds the notice link and 2 adds the sign-off controls.
            int status = dataOut.head().getInt("status_");
            StringField fdTBNo = new StringField(search, Lang.as("单据号"), "tb_no_");
            fdTBNo.setReadonly(true);

            DateField fdDateTo = new DateField(search, Lang.as("单据日期"), "tb_date_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);

            search.current().setValue("Status_", status);
            CodeNameField fdCus = new CodeNameField(search, Lang.as("客户简称"), "cus_code_")
                    .setNameField("CusName");
            fdCus.setReadonly(true);
            UserField fdUpdateUser = new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName");
            fdUpdateUser.setReadonly(true);
            StringField fdUpdateDate = new StringField(search, Lang.as("更新时间"), "update_date_");
            fdUpdateDate.setReadonly(true);
            UserField fdAppUser = new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName");
            fdAppUser.setReadonly(true);
            StringField fdRemark = new StringField(search, Lang.as("备注"), "remark_");

            String orderNo = dataOut.head().getString("order_no_");

            UrlRecord urlOrder = new UrlRecord();
            urlOrder.setSite("FrmBusinessOrderRecord.detail");
            urlOrder.putParam("orderNo", orderNo);
            // The business-number caption becomes a link to the sales-order record only when an
            // order number exists and status is 1; otherwise it is plain text.
            var busName = Utils.isNotEmpty(orderNo) && status == 1
                    ? String.format("<a href=\"%s\">%s</a>", urlOrder.getUrl(), Lang.as("业务单号"))
                    : Lang.as("业务单号");
            StringField fdOrderNo = new StringField(search, busName, "order_no_");
            fdOrderNo.setReadonly(true);
            StringField fdStatus = new StringField(search, Lang.as("单据状态"), "Status_");
            fdStatus.setHidden(true);

            // Button pruning by status: 0 keeps save, take effect and void; -1 keeps none; every
            // other status keeps only revoke.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("内容"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // initTran receives the user's auto-save interval; for any status other than 0 the
            // script makes inputs read-only and disables selects and checkboxes on the client, in
            // addition to the read-only cells set server-side.
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/FrmTranUO_modify.js");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                if (status != 0) {
                    html.println("$('form input').attr('readonly', true);");
                    html.println("$('form select').attr('disabled', true);");
                    html.println("$(\"[type='checkbox']\").attr('disabled', true);");
                    html.println("$('form span img').remove();");
                }
            });

            // Hidden sign-off dialog whose confirm button posts through submitCheck to
            // FrmTranUO.check with the remark typed into checkRemark.
            jspPage.appendContent((html) -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranUO.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // The head row fills the form fields; the customer code is then kept in the buffer so
            // selectSales can limit its search to this customer.
            search.setRecord(dataOut.head());
            buff.setValue("cusCode", dataOut.head().getString("cus_code_"));
            // workFlowAltert may return a page of its own, which then replaces this one.
            var altert = DitengCommon.workFlowAltert(jspPage, buff);
            if (altert != null)
                return altert;
            MyOss myOss = new MyOss(this);
            // Attachments are loaded once and used both to choose the grid container and to fill
            // the file list further down.
            DataSet partFile = myOss.getFileLinkList(tbNo, true);

            UIForm acform;
            // When attachments exist, the line form is wrapped in a "tbList" div; otherwise it
            // goes straight into the content.
            if (!partFile.eof()) {
                UIDiv formDiv = new UIDiv(jspPage.getContent()).setCssClass("tbList");
                acform = new UIForm(formDiv);
            } else {
                acform = new UIForm(jspPage.getContent());
            }
            // The line form doubles as the sign-off form: the hidden isAgree, flowRemark, flowIt
            // and flowTBNo fields carry the same parameter names check() reads.
            acform.setId("deleteBody");
            acform.setAction("FrmTranUO.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);

            StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
            it.setAlign("center");
            it.setShortName("");

            // Change types come from OrderChangeB.OrderChangeType, so the radio options follow
            // that enum's values.
            RadioField col0 = new RadioField(grid, Lang.as("变更类型"), "change_type_", 4);
            col0.add(OrderChangeB.OrderChangeType.values()).setAlign("center");
            TBLinkField col = new TBLinkField(grid, Lang.as("销售订单号"), "order_no_", "order_it_");
            col.setAlign("center");

            DescSpecField col1 = new DescSpecField(grid, Lang.as("原品名规格"), "part_code_");
            col1.setShortName("");

            // 添加新品品名规格字段
            DescSpecField col1_1 = new DescSpecField(grid, Lang.as("新品名规格"), "new_part_code_");
            // The new-part column reads its text from NewDesc and NewSpec rather than the default
            // description fields of new_part_code_.
            col1_1.setDescField("NewDesc");
            col1_1.setSpecField("NewSpec");
            col1_1.setShortName("");

            DoubleField col2 = new DoubleField(grid, Lang.as("原单价"), "ori_price_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("新单价"), "price_", 4);
            // New price and new quantity, like the remark below, can be edited only while status
            // is 0; original values and the shipped quantity are always read-only.
            col3.setReadonly(status != 0);
            DoubleField col4 = new DoubleField(grid, Lang.as("原数量"), "ori_num_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("新数量"), "num_", 4);
            col5.setReadonly(status != 0);
            new DoubleField(grid, Lang.as("出库数量"), "OutNum_", 4);

            OperaField opera2 = new OperaField(grid); // 备注显示
            opera2.setWidth(3).setField("opera2").setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            // Same toggle as on the list page: record 2 switches the row with id tr2_1.
            opera2.createUrl((record6, url6) -> {
                url6.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record6.dataSet().recNo()));
            });
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col6 = new StringField(line1, Lang.as("备注"), "remark_", 2);
            // In the editable state each remark cell gets an id built from its record number, e.g.
            // remark_2, so each line's remark has its own element id; the field object is shared,
            // so the id is set again for every record rendered.
            col6.createText((record6, html) -> {
                if (status == 0) {
                    col6.setId(String.format("remark_%s", record6.dataSet().recNo()));
                    String remarkTitle = Lang.as("备注");
                    col6.setName(remarkTitle);
                }
                html.print(record6.getString("remark_"));
            });
            col6.setReadonly(status != 0);
            // Computed while the master line holds eleven fields (it to opera2), so the span is
            // 10; the delete column added next is not counted.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            OperaField fdDelete = null; // 是否增加删除字段
            // The delete column exists only for status 0; elsewhere fdDelete stays null and the
            // phone layout receives null in its place.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                // The link hands the line's it_ to the client function with the deleteBody route,
                // and deleteBody reads the line from the "it" parameter.
                fdDelete.createUrl((record6, url6) -> {
                    url6.setSite(String.format("javascript:deleteAlter('FrmTranUO.deleteBody',%s)", record6.getInt("it_")));
                });
            }

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, fdDelete);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6);
            } else {
                // 明细行默认不显示
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));
            }
            UIFooter footer = jspPage.getFooter();
            // Lines can be added only in the editable state: from the customer's sales orders via
            // selectSales, or from a product search whose link carries the customer code.
            if (status == 0) {
                footer.addButton(Lang.as("变更明细"), "FrmTranUO.selectSales");
                footer.addButton(Lang.as("增加明细"), "FrmTranUO.selectProduct?cusCode=" + dataOut.head().getString("cus_code_"));
            }
            // msg is a one-shot message: it is shown once and blanked in the buffer so it does not
            // reappear on the next visit.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // An effective document (status 1) offers creation of a department notice through
            // createIF.
            if (status == 1) {
                urlSheet.addUrl().setSite("FrmTranUO.createIF")
                        .setName(Lang.as("发布部门通知单"));
            }

            // 流程
            String flowIt = getRequest().getParameter("flowIt");
            // Status 2 adds the sign-off record link and the workflow buttons, which submit acform
            // to FrmTranUO.check.
            if (status == 2) {
                urlSheet.addUrl().setName(Lang.as("查看签核记录"))
                        .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");

                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmTranUO.check");
            }
            // 打印
            UISheetUrl printSheet = new UISheetUrl(toolbar);
            printSheet.setCaption("打印报表");
            // sendPrint reads these parameters: status decides the draft checks, and
            // printClassName, type and class go into the print request it builds.
            printSheet.addUrl().setSite("FrmTranUO.sendPrint")
                    .putParam("status", String.valueOf(status)).putParam("tbNo", tbNo)
                    .putParam("class", "TExportTranUO").putParam("printClassName", "TRptTranUO")
                    .putParam("type", "TranUO")
                    .setName(Lang.as("打印销售订单变更单"));

            // Attachments and the upload list are built for every status except void.
            if (status != TBStatusEnum.已作废.ordinal()) {
                // 如果单据已作废，则不显示附档功能
                var acSheet = new UISheetUrl(toolbar);
                acSheet.addUrl(NumBadgeItem.get(jspPage, Lang.as("夹带附档"), "FrmTranUO.uploadFile", tbNo)).putParam("status", String.valueOf(status));

                UIFilesList filesList = new UIFilesList(jspPage.getContent(), "FrmTranUO.upload",
                    new UrlRecord().setSite("FrmTranUO.uploadFile").putParam("tbNo", tbNo).putParam("status", String.valueOf(status)).getUrl());
                filesList.setFormId("FrmTranUO");
                filesList.addHidden("tbNo", tbNo);
                filesList.addHidden("status", String.valueOf(status));
                filesList.setDataSet(partFile);
                filesList.getDonwloadUrl().putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
            }
        }
        return jspPage;
    }

    /**
     * Lists the material lines that the service returns when comparing the old and new part codes
     * of the document. Each row carries a checkbox, and the checked rows are posted to
     * appendMakeListB. Messages from that action come back through this method's own buffer entry.
     */
    public IPage checkMakeListB() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranUO.modify", Lang.as("查看变更单"));
        header.setPageTitle(Lang.as("用料变更表"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine(Lang.as("检查订单新旧料号用料表，可勾选用料，点击确认生成新的用料表"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.checkMakeListB")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            // The purchase-plan link reuses the change document number as its tbNo parameter.
            var sheetUrl = new UISheetUrl(toolBar);
            sheetUrl.addUrl().setSite("TFrmPurPlan.modify")
                    .setName(Lang.as("采购计划"))
                    .putParam("tbNo", tbNo);

            ServiceSign svr = TradeServices.SvrTranUO.checkMakeListB.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed check returns the page with just the message, so no form or grid is built.
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("acform");
            acform.setAction("FrmTranUO.appendMakeListB");
            acform.addHidden("tbNo", tbNo);

            // 按钮栏
            UIFooter footer = jspPage.getFooter();
            // The footer's check-all control targets the checkbox name used in every row.
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton(Lang.as("确认"), "javascript:submitForm('acform')");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);

            var select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s`%s`%s\" />",
                        record.getString("PartCode_"), record.getString("OrdNo_"),
                        record.getString("OrdIt_"), record.getDouble("NeedNum_"), record.getInt("Type_"));
            });
            ItField it = new ItField(grid);
            // Type_ is shown as a radio of two labels, original-order material and new-order
            // material.
            RadioField col0 = new RadioField(grid, Lang.as("类型"), "Type_", 4);
            col0.add(Lang.as("原订单用料"), Lang.as("新订单用料"));
            TBLinkField col1 = new TBLinkField(grid, Lang.as("订单号"), "OrdNo_", "OrdIt_");
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("需求数量"), "NeedNum_");
            DoubleField col5 = new DoubleField(grid, Lang.as("请购数量"), "ReqNum_");

            // Only phones get explicit lines; desktops use the columns in the order they were
            // created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col2);
                grid.addLine().addItem(col0, col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Turns the checked material rows into a dataset for the appendMakeListB service and always
     * redirects back to checkMakeListB, with the result message stored in that page's buffer
     * entry.
     */
    public IPage appendMakeListB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.checkMakeListB")) {
            String tbNo = getRequest().getParameter("tbNo");
            String[] items = getRequest().getParameterValues("checkBoxName");
            // With nothing checked the service is not called and the user is sent back with a
            // prompt.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要操作的明细！"));
                return new RedirectPage(this, "FrmTranUO.checkMakeListB").put("tbNo", tbNo);
            }

            DataSet dataIn = new DataSet();
            for (String item : items) {
                // Fields are taken by position from the value built in checkMakeListB, which holds
                // only while none of the five values contains a backquote.
                String[] arr = item.split("`");
                // One dataset row per checked box; the values are stored as the strings received,
                // e.g. NeedNum_ "10.0".
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                dataIn.setValue("OrdNo_", arr[1]);
                dataIn.setValue("OrdIt_", arr[2]);
                dataIn.setValue("NeedNum_", arr[3]);
                dataIn.setValue("Type_", arr[4]);
            }

            ServiceSign svr = TradeServices.SvrTranUO.appendMakeListB.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else {
                buff.setValue("msg", Lang.as("确认完成，若需采购请前往采购计划进行操作"));
            }

            return new RedirectPage(this, "FrmTranUO.checkMakeListB").put("tbNo", tbNo);
        }
    }

    // 选择商品
    public IPage selectProduct() {
        // Searches products that can be added as new lines. The query runs only on a submit or
        // when a "pageno" paging parameter is present, so the first visit shows an empty grid.
        // Checked products are posted to addBody with the sales-order number typed in the search.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranUO.modify", Lang.as("修改"));
        header.setPageTitle("增加明细");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增变更单明细，需指定销售订单单号进行查询"));

        // trCheck() is the client setup this page runs for its checkbox rows.
        jspPage.addScriptCode(html -> html.println("trCheck();"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.selectProduct")) {
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            // The search form posts back to this method and keeps its values in the
            // "FrmTranUO.selectProduct" buffer, which addBody also writes messages into.
            search.action("FrmTranUO.selectProduct").buffer(buff).dataRow(row).strict(false);
            /* 判断大小类型 */
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // Default load limit of 500 records; the custom search button block exposes MaxRecord_
            // next to the search text so the user can change it.
            search.dataRow().setValue("MaxRecord_", 500);
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getString(Lang.as("订单单号"), "TBNo_").required(true));
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("商品查询"), "SearchText_").autofocus(!isPhone()),
                    "MaxRecord_"));
            //商品品牌
            search.addBlock(formStyle.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(new String[]{DialogConfig.showBrandDialog()})
                    .placeholder(Lang.as("请点击选择商品品牌"))).display(display);
            search.addBlock(formStyle.getString(Lang.as("商品类别"), "PartClass_")
                    .dialog(new String[]{DialogConfig.showProductClassDialog()})
                    .placeholder(Lang.as("请点击选择大类"))
                    .readonly(true));
            search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
            search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
            search.addBlock(formStyle.getBoolean(Lang.as("库存不等于零"), "Stock_")).display(display);
            search.loadConfig(this);
            DataSet dataOut = new DataSet();
            boolean button = search.readAll(getRequest(), "submit");
            DataRow headIn = new DataRow();
            // headIn starts as a copy of the search row, with the customer taken from the cusCode
            // link parameter, so product pricing is looked up for the document's customer.
            if (button || getRequest().getParameter("pageno") != null) {
                headIn.copyValues(search.dataRow());
                headIn.setValue("CusCode_", jspPage.getValue(buff, "cusCode"));
                headIn.setValue("Classify_", -1);
                // 把分类分解成 class1_ class2_ class3_
                String[] item = search.dataRow().getString("PartClass_").split("->");
                // The class path is split on "->": "A->B->C" gives Class1_ A, Class2_ B and
                // Class3_ C, while an empty PartClass_ splits to one empty element and sets only
                // Class1_ to "".
                if (item.length > 0)
                    headIn.setValue("Class1_", item[0]);
                if (item.length > 1)
                    headIn.setValue("Class2_", item[1]);
                if (item.length > 2)
                    headIn.setValue("Class3_", item[2]);

                // A non-numeric limit is refused, and so is anything above 50000: 60000 stops here
                // with the limit message and no service call.
                if (headIn.hasValue("MaxRecord_")) {
                    String maxRecord = headIn.getString("MaxRecord_");
                    if (!Utils.isNumeric(maxRecord)) {
                        return jspPage.setMessage(Lang.as("载入笔数，请输入数字"));
                    }
                    if (headIn.getInt("MaxRecord_") > 50000) {
                        return jspPage.setMessage(String.format(Lang.as("本次请求的记录数超出了系统最大笔数为 %d 的限制！"), 50000));
                    }
                }

                // The product query is shared with the sales-order pages: TAppTranOD.SelectProduct
                // receives the whole headIn row.
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("gridForm");
            // The hidden tbNo holds the sales-order number from the search (TBNo_), not the change
            // document number; addBody passes it to the service as ODNo_.
            form1.setAction("FrmTranUO.addBody");
            // 添加隐藏域
            // 订单单号
            form1.addHidden("tbNo", headIn.getString("TBNo_"));

            DataGrid grid = jspPage.createGrid(form1, dataOut); // 业务逻辑层代码返回值
            // 选择
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.setField("select").createText((record, html) -> {
                // Each checkbox carries product code and unit price joined by a backquote, e.g.
                // "A001`12.5", which addBody splits back into PartCode_ and OriUP_.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>", record.getString("Code_"), record.getString("OriUP_"));
            });

            // 序号
            ItField itField = new ItField(grid);
            // 品牌
            var col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 6);

            // 显示商品图片
            if (CorpConfig.showPartImage(this)) {
                AliyunOssProcess process = new AliyunOssProcess().setWidth(200).setQuality(80);
                // Image column only when the company setting allows it; images are requested
                // through the processing settings (width 200, quality 80) and drawn at 100 by 100,
                // and rows without a URL print nothing.
                StringField col17 = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5);
                col17.createText((record, html) -> {
                    String url = record.getString("ImgUrl_");
                    if (!"".equals(url)) {
                        UIImage image = new UIImage();
                        image.setProcess(process);
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }

            // 商品编号
            var col10 = new StringField(grid, Lang.as("商品编号"), "Code_", 5);
            // 品名规格
            var col2 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col2.setShortName("");
            // Builds a link to the product page opening in a new window, with badges prepended to
            // the description and the specification appended in grey.
            col2.createText((record, html) -> {
                var url = new UrlRecord();
                url.setSite("PartInfo");
                url.putParam("code", record.getString("Code_"));
                url.setTarget("_blank");
                var desc = record.getString("Desc_");
                var spec = record.getString("Spec_");
                if (!"".equals(spec)) {
                    spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                }
                // 判断下架
                boolean lowerShelf = record.getBoolean("LowerShelf_");
                // Badges are prepended one after another, so a delisted, hot-selling product with
                // a BOM ends up showing the BOM badge, then the sales-status badge, then the
                // delisted badge, then the description.
                if (lowerShelf)
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", Lang.as("下架"), desc);
                // 判断新品 or 热销
                if (record.getInt("SalesStatus_") > 0) {
                    // SalesStatus_ values 1 to 4 map to new, hot, special-price and classic labels
                    // inside one bordered span.
                    StringBuilder salesStatus = new StringBuilder();
                    salesStatus.append("<span style='border: 1px solid red; color: red; ");
                    salesStatus.append("padding: 0px 0.125em; margin-right: 0.25em;'>");
                    // "新品", "热销", "特价", "经典"
                    if (record.getInt("SalesStatus_") == 1)
                        salesStatus.append(Lang.as("新品"));
                    else if (record.getInt("SalesStatus_") == 2)
                        salesStatus.append(Lang.as("热销"));
                    else if (record.getInt("SalesStatus_") == 3)
                        salesStatus.append(Lang.as("特价"));
                    else if (record.getInt("SalesStatus_") == 4)
                        salesStatus.append(Lang.as("经典"));
                    salesStatus.append("</span>");
                    desc = salesStatus.toString() + desc;
                }
                // 判断制
                if (record.getInt("BomLevel_") > 0) {
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", Lang.as("制"), desc);
                }
                url.setName(desc);
                html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), url.getName(), spec);
            });
            // 单位
            var col7 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            // 库存量
            var col3 = new DoubleField(grid, Lang.as("库存量"), "Stock_", 3);
            // 包装单位
            AbstractField col4 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 4);
            // 包装量
            AbstractField col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
            // 储位
            AbstractField col8 = null;
            // The storage-location column exists only with the company setting on; otherwise col8
            // stays null and the phone line gets null in its place.
            if (CorpConfig.showPartDefaultCW(this))
                col8 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 3);
            // 单价
            new DoubleField(grid, Lang.as("单价"), "OriUP_");
            // 展示
            if (getClient().isPhone()) {
                // 展示
                grid.addLine().addItem(select, itField, col2);
                grid.addLine().addItem(col1, col8).setTable(true);
                grid.addLine().addItem(col3, col7).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }
            UIFooter footer = jspPage.getFooter();
            // The footer's check-all targets chkPartCode, and the add button submits gridForm to
            // addBody.
            footer.setCheckAllTargetId("chkPartCode");
            footer.addButton(Lang.as("添加"), "javascript:submitForm('gridForm')");
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Description("选择客户的销售订单")
    public IPage selectSales() {
        // Lists the customer's sales-order lines that can be changed; checked lines post
        // "order`line" values to appendBody. It uses the "FrmTranUO.modify" buffer entry, so
        // cusCode and tbNo come from the document last opened in modify.
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmTranUO.modify", Lang.as("修改"));
        jspPage.addScriptCode(html -> html.println("trCheck();"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify")) {
            // 查询条件
            String cusCode = jspPage.getValue(buff, "cusCode");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectSales_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The order-number field carries its own search button; the date range defaults to
            // today, as on the list page.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("订单单号"), "TBNo_"))
            );
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("TBDate_From", new FastDate())
                    .setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
            search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
            search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"))
                    .display(ViewDisplay.默认隐藏.ordinal());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 查询条件添加客户代码
            search.dataRow().setValue("CusCode_", cusCode);
            // Customer and document number are written after readAll, so request parameters cannot
            // widen the search beyond this customer and document.
            search.dataRow().setValue("tb_no_", jspPage.getValue(buff, "tbNo"));
            ServiceSign svr = TradeServices.SvrTranUO.selectSales.callLocal(this, search.dataRow());
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut = svr.dataOut();

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranUO.appendBody");
            DataGrid grid = jspPage.createGrid(form1, dataOut);

            var select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            // Value layout is "order number`line", e.g. "SO1`3", which appendBody splits into
            // orderNo and orderIt.
            select.createText((record, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />", record.getString("TBNo_"), record.getString("It_")));
            ItField it = new ItField(grid);
            TBLinkField col = new TBLinkField(grid, Lang.as("销售订单号"), "TBNo_", "It_");

            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("销售订单日期"), "TBDate_", 6);
            StringField col3 = new StringField(grid, Lang.as("单价"), "OriUP_", 6);
            StringField col4 = new StringField(grid, Lang.as("数量"), "Num_", 6);
            new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            OperaField opera2 = new OperaField(grid);   // 备注显示
            opera2.setWidth(3).setField("opera2").setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col6 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            col6.createText((record, html) -> {
                html.print(record.getString("Remark_"));
            });

            // Nine master fields (select to opera2) give the remark a span of 8.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
            } else {
                // 明细行默认不显示
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));
            }
            UIFooter footer = jspPage.getFooter();
            // Check-all targets the row checkboxes, and the add button submits form2 to
            // appendBody.
            footer.setCheckAllTargetId("checkBoxName");

            footer.addButton(Lang.as("添加"), "javascript:submitForm('form2')");

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Saves the grid edits sent by client script as JSON in the "data" parameter. Errors are
     * written straight to the response as a ResultMessage and null is returned, while success
     * returns a JsonPage with the result set to true.
     */
    @Description("保存单据")
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The client sends the dataset as JSON text; setJson rebuilds it before anything is
        // validated.
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify")) {
            // The document number is read only from the buffer, so a save is refused when no
            // document was opened in modify.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            // Only the posted dataset is handed to the save service; tbNo is checked above but not
            // added to the input.
            ServiceSign svr = TradeServices.SvrTranUO.save.callLocal(this, dataSet);
            if (svr.isFail(rm::setMessage)) {
                getResponse().getWriter().print(rm);
                return null;
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Deletes one line of the open document and writes the ResultMessage straight to the response,
     * returning null so no page is rendered.
     */
    @Description("删除销售订单变更单单身")
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            // stopRun throws DataValidateException when tbNo is empty, so the service is not
            // called without a document.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到销售变更单号！"), "".equals(tbNo));

            // The line number comes unchecked from the "it" parameter that the delete link in
            // modify passes.
            ServiceSign svr = TradeServices.SvrTranUO.deleteBody.callLocal(this, DataRow.of("tbNo", tbNo, "it", it));
            if (svr.isFail()) {
                // On failure the message is taken from the service's output dataset.
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        // 直接将web输出结果
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Adds the checked products from selectProduct as new lines of the open document. The change
     * document number comes from the modify buffer, and the sales-order number from the hidden
     * tbNo field of the posted form.
     */
    public IPage addBody() {
        // Two buffer entries are open at once: buffM supplies the change document number, and buff
        // receives messages shown by selectProduct.
        try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.selectProduct")) {
            String[] items = getRequest().getParameterValues("chkPartCode");
            // With nothing checked the user goes back to the product search with a prompt.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请勾选需要添加的记录"));
                return new RedirectPage(this, "FrmTranUO.selectProduct");
            }

            DataSet dataIn = new DataSet();
            // TBNo_ is the change document and ODNo_ the sales order typed on the search page; the
            // two request and buffer values share the name tbNo but mean different documents.
            dataIn.head().setValue("TBNo_", buffM.getString("tbNo"));
            dataIn.head().setValue("ODNo_", getRequest().getParameter("tbNo"));
            for (var item : items) {
                // 分解商品编号和单价
                String[] split = item.split("`");
                // "A001`12.5" becomes a row with PartCode_ "A001" and OriUP_ "12.5".
                dataIn.append().setValue("PartCode_", split[0]).setValue("OriUP_", split[1]);
            }

            ServiceSign svr = TradeServices.SvrTranUO.addBody.callLocal(this, dataIn);
            // Failure returns to the search page with the message, and success opens the document
            // again in modify.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranUO.selectProduct");
            } else {
                return new RedirectPage(this, "FrmTranUO.modify").put("tbNo", buffM.getString("tbNo"));
            }
        }
    }

    /**
     * Adds the checked sales-order lines from selectSales to the open document; each checkbox
     * value is split into orderNo and orderIt under a head holding the document number from the
     * buffer.
     */
    @Description("创建销售订单变更单单身")
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // An empty selection returns to selectSales, which shows the prompt through the shared
            // buffer entry.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请勾选需要添加的记录"));
                return new RedirectPage(this, "FrmTranUO.selectSales");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("tbNo", buff.getString("tbNo"));
            for (String item : items) {
                String[] split = item.split("`");
                // "SO1`3" gives orderNo "SO1" and orderIt "3".
                dataIn.append().setValue("orderNo", split[0]).setValue("orderIt", split[1]);
            }

            // On failure the picker is shown again with the service message; on success modify
            // reloads the document.
            ServiceSign svr = TradeServices.SvrTranUO.appendBody.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranUO.selectSales");
            } else {
                return new RedirectPage(this, "FrmTranUO.modify").put("tbNo", buff.getString("tbNo"));
            }
        }
    }

    /**
     * Handles one sign-off step posted from the hidden fields in modify's line form. It validates
     * the remark and, when signatures are enabled, the signature inputs, then calls the workflow
     * check service and redirects to modify. On failure flowIt is kept so the same step can be
     * retried.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            String url = "FrmTranUO.modify";

            // A refusal (isAgree "0") needs a remark; a missing or empty remark sends the user
            // back with the step still open.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            }
            DataSet dataIn = new DataSet();
            // The workflow service receives one row naming document and step, with the decision in
            // the head.
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            DataRow headIn = dataIn.head();
            // Anything other than "0", including a missing parameter, counts as agreement.
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // The document type prefix is the first two characters of the number, e.g. "AB123"
            // gives "AB"; a number shorter than two characters throws here.
            headIn.setValue("TB_", tbNo.substring(0, 2));

            // Signature inputs are checked only when the signature option is on: reusing a
            // signature needs an expiry, and agreeing with exactly "1" needs a signature.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // 判断是否使用 签名
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                } else if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // The sign-off itself is done by SvrMyWorkFlow.check with the assembled dataset.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, url).put("tbNo", tbNo).put("flowIt", it);
            } else {
                // On success the work_flow_ flag goes into the buffer and flowIt is dropped from
                // the redirect.
                buff.setValue("work_flow_", true);
                return new RedirectPage(this, url).put("tbNo", tbNo);
            }
        }
    }

    /**
     * Shows the sign-off record of one document in a header-less page, opened by the
     * showFlowRecord link that modify adds for status 2. It reads the document number from the
     * "TBNo" parameter, loads the record through SvrMyWorkFlow.download and prints its subject,
     * remark and history as escaped text.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));
        // 获取单据号
        String tbNo = getRequest().getParameter("TBNo");
        // A missing or empty number stops with an error message before any service call.
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入销售订单变更单单号！"));
            return jspPage;
        }
        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();
        // An empty head row means the document has no sign-off records.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        // 显示内容
        var section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));
        UIComponent line1 = new UIComponent(section);
        // Every service text passes through escapeHtml before it is placed in the page.
        new UIText(line1).setText(String.format(Lang.as("销售订单变更单号：%s"), escapeHtml(tbNo)));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        // The history is escaped and then only the escaped line breaks are turned back into tags,
        // so "a<br>b<x>" shows as two lines with "b&lt;x&gt;" left as text.
        new UIText(line4).setText(escapeHtml(cdsTranH.getString("Remark")).replace("&lt;br&gt;", "<br>"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * Writes the PDF report for one document straight to the response; the data comes from a
     * direct call on the SvrTranUO bean, and a failed data set produces a PDF holding only the
     * error message.
     */
    public void exportPdf_STD_UO24_A4_01() throws IOException, DocumentException, DataValidateException, TBNoNotFindException {
        String tbNo = getRequest().getParameter("tbNo");
        SvrTranUO svrTran = SpringBean.get(SvrTranUO.class);
        DataSet dataSet = svrTran.getReportData(this, DataRow.of("tb_no_", tbNo));
        if (!dataSet.isFail()) {
            TranSTD_UO24_A4_01_Report export = new TranSTD_UO24_A4_01_Report(this.getResponse());
            export.export(dataSet);
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(dataSet.message());
        }
    }
    /**
     * Prepares a print request for the shared FrmSendPrint page by filling its buffer, then
     * redirects there. In the not-yet-effective state, printing is refused when report security is
     * on or when the UO document type does not allow draft printing. Refusal messages go to the
     * modify buffer entry, and the user is sent back to modify for the same document.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            // lastUrl and every refusal return to this URL, which carries tbNo so modify reopens
            // the same document.
            String url = String.format("FrmTranUO.modify?tbNo=%s", tbNo);
            // status is compared as text with the ordinal of the not-yet-effective state, so only
            // that one state is subject to the draft checks.
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }

                    TAppTBOptions tbOptions = SpringBean.get(TAppTBOptions.class);  // 单别是否允许打印草稿单
                    // The draft-print setting is looked up per document type; a failed lookup is
                    // treated like a refusal and its message shown.
                    DataSet dataOut = tbOptions.GetAllowDraftPrint(this, DataRow.of("TB_", TBType.UO.name()));
                    if (dataOut.isFail()) {
                        buff1.setValue("msg", dataOut.message());
                        return new RedirectPage(this, url);
                    }

                    if (!dataOut.head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", Lang.as("当前单别草稿单不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }

            // These buffer values tell FrmSendPrint what to print and where to return; the table
            // name is fixed to this document's head table.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.UO.name());
            buff.setValue("tableName", "t_ord_change_h");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The printClassName parameter becomes a JSON key with the type parameter as its
            // value: from modify's link that is "TRptTranUO" mapped to "TranUO".
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            // Jackson stores a missing request parameter as a JSON null, so service and exportKey
            // are null when the request lacks them, as modify's print link does.
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Creates a department notice from the open document through SvrDeptNoticeIF and opens the new
     * notice; any failure returns to modify with the message in its buffer.
     */
    public IPage createIF() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUO.modify")) {
            // Like saveData, this reads the document number only from the modify buffer, so it
            // needs that page to have been opened first.
            String tbNo = buff.getString("tbNo");
            String url = "FrmTranUO.modify";

            // 先判断此单号是否为空
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("变更单号为空，请重新进入此页面！"));
                return new RedirectPage(this, url);
            }

            SvrDeptNoticeIF server = SpringBean.get(SvrDeptNoticeIF.class);
            // TB_ tells the notice service that the source is a UO-type document.
            DataRow head = DataRow.of("TBNo_", tbNo, "TB_", TBType.UO.name());
            DataSet svr = server.createIF(this, head);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, url);
            }
            // 部门通知单号
            String ifNo = svr.head().getString("tb_no_");
            // 创建成功进入到 部门通知单详情界面
            return new RedirectPage(this, "FrmDeptNoticeIF.modify").put("tbNo", ifNo);
        }
    }

    /**
     * Delegates dispatch of the requested function id to the inherited callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Replaces the five HTML-special characters with entities and copies everything else as is,
     * e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The argument must not be null, since its
     * length is read first.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        // The ampersand is encoded along with the others, so text that already holds an entity
        // such as &lt; comes out as &amp;lt;.
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
