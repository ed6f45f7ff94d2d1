/*
 * Serves the web pages for purchase-order change documents: listing and searching them, creating
 * one for a chosen supplier, editing its lines, changing its status, signing it through the
 * workflow, and printing it. Each page action hands a DataRow or DataSet to a local service,
 * mostly SvrTranUD, and either renders the result or redirects. State passes between requests
 * through per-user MemoryBuffer entries. The "FrmTranUD.modify" buffer carries tbNo, cusCode and
 * one-shot msg texts to the modify, selectSales, saveData, deleteBody, appendBody, addBody and
 * check actions. Creation runs appendStep1, then the SelectSupInfo picker, then appendHead, then
 * modify; lines are added through selectSales/appendBody or selectProduct/addBody, each of which
 * returns to modify.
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
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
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
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.TranSTD_UD24_A4_01_Report;
import com.sytenix.ord.services.SvrTranUD;
import com.sytenix.ord.services.TAppTranDA;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoFieldNew;
import site.diteng.common.my.forms.ui.UICustomPage;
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
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pur.entity.PurChangeBEntity;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a web form in module TPur behind the purchase.order permission; prototype scope
 * makes the container build a new instance on every lookup, which suits the request-bound calls
 * such as getRequest() used throughout.
 */
@Webform(module = "TPur", name = "采购订单变更单", group = MenuGroupEnum.日常操作)
@Permission("purchase.order")
@Component
@Scope("prototype")
public class FrmTranUD extends CustomForm {
    
    /**
     * Builds the list page: a search form whose values persist in the "FrmTranUD" buffer, a call
     * to SvrTranUD.search with that form's row, and a grid of the returned change documents, each
     * linking to modify.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UISheetHelp section = new UISheetHelp(jspPage.getToolBar(this));
        section.addLine(Lang.as("针对采购订单的数量、单价进行变更"));
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        // 增加单据
        UIFooter footer = jspPage.getFooter();
        // Starts the create flow, which goes through the supplier picker before a header exists.
        footer.addButton(Lang.as("增加单据"), "FrmTranUD.appendStep1");
        
        // The buffer is closed when the try block exits, whether the page renders or returns early
        // on a service failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUD")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            
            // 配置搜索条件
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            // Phones keep the optional search fields hidden by default and use the plain template;
            // other clients can show them on demand and use the _pc template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Both date bounds are preset to today before readAll reads the submitted form, so a
            // first visit searches only today's documents.
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            
            search.addBlock(formStyle.getString(Lang.as("变更单号"), "tb_no_"));
            search.addBlock(formStyle.getString(Lang.as("采购订单号"), "src_no_")).display(display);
            search.addBlock(formStyle.getString(Lang.as("单据状态"), "status_").toMap(TBStatusEnum.statusMap));
            // The status filter is preset to "-2" before the request is read.
            search.dataRow().setValue("status_", "-2");
            // 厂商简称
            search.addBlock(
                    formStyle.getCodeName(Lang.as("厂商简称"), "sup_code_", new String[]{DialogConfig.showSupDialog()})
                            .placeholder(Lang.as("请点击获取厂商"))
            ).display(display);
            
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            
            // The whole search row, including the date range, text, numbers, status and supplier,
            // goes to the service unchanged; on failure the service message is shown on an
            // otherwise empty page.
            ServiceSign svr = TradeServices.SvrTranUD.search.callLocal(this, search.dataRow());
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            
            AbstractField col1 = new TBNoFieldNew(grid, Lang.as("变更单号"), "tb_no_", "status_").setShortName("");
            col1.setAlign("center");
            // Clicking a document number opens modify with that number in the tbNo parameter.
            col1.createUrl((record, url) -> {
                // 调转至修改页面
                url.setSite("FrmTranUD.modify");
                url.putParam("tbNo", record.getString("tb_no_"));
            });
            
            StringField col2 = new StringField(grid, Lang.as("单据日期"), "tb_date_", 6);
            col2.setAlign("center");
            AbstractField col3 = new SupField(grid, Lang.as("厂商简称"), "sup_code_", "Name_");
            col3.setAlign("center");
            AbstractField col4 = new UserField(grid, Lang.as("建档人员"), "create_user_", "User_");
            col4.setAlign("center");
            
            StringField col5 = new StringField(grid, Lang.as("更新时间"), "update_time_", 6);
            
            // 备注的折叠
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            // Each row's remark toggle targets the element id built from its record number, e.g.
            // the third record toggles tr3_1, the extra line rendered under it.
            opera2.createUrl((record, url) -> url.setSite(
                    String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));
            
            AbstractGridLine line1 = grid.getLine(1);
            // 合并单元格使用
            new StringField(line1, "", "blank");
            StringField col6 = new StringField(line1, Lang.as("备注"), "remark_", 2);
            col6.createText((record, html) -> {
                // Remark text is escaped by encodeHtml before output, so characters such as < are
                // shown as text instead of markup.
                html.print(encodeHtml(record.getString("remark_")));
            });
            
            AbstractGridLine line2 = grid.getLine(2);
            // 合并单元格使用
            new StringField(line2, "", "blank");
            new StringField(line2, Lang.as("签核进度"), "check_record");
            
            // Phones get a stacked card layout built from explicit lines; the extra remark and
            // sign-progress lines are only configured for the other branch.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col2, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5}).setTable(true);
            } else {
                // The field list's string form is searched to tell which extra line is being
                // printed; a line is hidden when its remark_ or check_record value is an empty
                // string.
                grid.setBeforeOutput((line) -> {
                    // 根据remark与check_record是否存在来隐藏显示与藏起
                    if (line.getFields().toString().contains("remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                    }
                    if (line.getFields().toString().contains("check_record")) {
                        line.setVisible(!"".equals(line.dataSet().getString("check_record")));
                    }
                });
                // The span is the master line's field count minus one for the blank cell, e.g.
                // with 8 master fields the content cell spans 7 columns.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            
            return jspPage;
        }
    }
    
    //选择厂商
    @Description("选择厂商")
    public IPage appendStep1() {
        
        // Fills the SelectSupInfo buffer with FrmTranUD.appendHead as the target, this form as the
        // previous page, and a title, then redirects to the picker; appendHead later expects the
        // chosen supplier in its code parameter.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "FrmTranUD.appendHead");
            buff.setValue("proirPage", "FrmTranUD");
            buff.setValue("selectTitle", Lang.as("选择厂商"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }
    
    //新增单头
    @Description("创建采购订单变更单单头")
    public IPage appendHead() {
        
        // Creates the header through SvrTranUD.append with only SupCode_ filled; a failure message
        // is left in the "FrmTranUD" buffer and the user is sent back to the list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUD")) {
            String supCode = this.getRequest().getParameter("code");
            DataRow head = new DataRow();
            head.setValue("SupCode_", supCode);
            ServiceSign svr = TradeServices.SvrTranUD.append.callLocal(this, head);
            if (svr.isFail(msg -> {
                buff.setValue("msg", msg);
            })) {
                return new RedirectPage(this, "FrmTranUD");
            }
            DataSet dataOut = svr.dataOut();
            // The new document number is read from the service output and passed on as tbNo, so
            // modify opens the document just created.
            String tbNo = dataOut.getString("tb_no_");
            
            //跳转至修改页面
            return new RedirectPage(this, "FrmTranUD.modify").put("tbNo", tbNo);
        }
    }
    
    //修改
    @Description("修改")
    public IPage modify() throws WorkingException, DataException {
        
        // Renders one change document for editing or viewing, and also processes the status
        // buttons posted back to it. Status decides which buttons remain, whether price, quantity
        // and remark cells are editable, and whether the workflow sign controls are added.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改采购订单变更单"));
        //根据变更单号查询相关信息展示
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUD.modify")) {
            // The document number is obtained through the page helper together with the modify
            // buffer; an empty value stops the page with a message before any service call.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的采购订单变更单号！"));
                return jspPage;
            }
            // Downloads the header and lines; dataOut's head feeds the header form and its rows
            // feed the line grid.
            ServiceSign svr = TradeServices.SvrTranUD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            
            // 跳转报表
            DataSet dataOut = svr.dataOut();
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption(Lang.as("打印报表"));
            // The print link carries the current status, so sendPrint can refuse drafts under the
            // print rules it checks.
            section2.addUrl().setSite("FrmTranUD.sendPrint").putParam("tbNo", tbNo)
                    .putParam("status", dataOut.head().getString("status_"))
                    .putParam("tbNo", tbNo)
                    .putParam("class", "TExportTranUD")
                    .putParam("printClassName", "TRptTranUD")
                    .putParam("type", "TranUD")
                    .setName(Lang.as("打印采购变更单"));
            
            // 查看单价权限
            ReportOptions report = new ReportOptions(this);
            // The user's price permission decides later whether the new unit price is editable,
            // read-only, or hidden together with the original price.
            UserPriceControlEnum showInUP = report.getShowInUP();
            //创建form表主体
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            // Save and void are plain buttons driven by script (saveTran posts to saveData,
            // cancelAlter handles void), so they do not reach the readAll branch below.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button");
            bt0.setOnclick("saveTran('FrmTranUD.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = null;
            // The revoke button's value depends on the current state: while the document is sent
            // for signing it posts the 已送签 ordinal, otherwise the 未生效 ordinal, and the branch
            // below tells the two cases apart by that value.
            if (dataOut.head().getInt("status_") == TBStatusEnum.已送签.ordinal()) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");//「撤销」按钮的样式名称(针对手机端)

            // readAll returns the button that submitted the form, or null on a plain page load.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // Button values are TBStatusEnum ordinals as strings, so the parsed number selects
                // the target state.
                int updateStatus = Integer.parseInt(submit.getData());
                
                // A 已送签 value comes only from revoking while the document is being signed; it is
                // sent to updateFlowHB instead of the generic status update.
                if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                    
                    //送签
                    ServiceSign svr2 = TradeServices.SvrTranUD.updateFlowHB.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因%s"), submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功"), submit.getName()));
                        dataOut.head().setValue("Status_", 0);
                    }
                } else {
                    // Any other target state goes to update_status with the document number.
                    ServiceSign svr2 = TradeServices.SvrTranUD.update_status.callLocal(
                            this, DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        
                        // When the update starts a workflow, the output head carries work_flow_;
                        // the page then redirects to itself, so the next render reloads the new
                        // state and shows the message stored in the buffer.
                        if (svr2.dataOut().head().hasValue("work_flow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmTranUD.modify").put("tbNo", tbNo);
                        }
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        // After a successful change the downloaded head is patched in memory, so
                        // the button and read-only rules below follow the new status without
                        // downloading again.
                        dataOut.head().setValue("status_", updateStatus);
                    }
                }
            }
            //创建表单结构
            new StringField(search, Lang.as("单别"), "tb_").setValue(TBType.UD.name()).setHidden(true);
            new StringField(search, Lang.as("单据状态"), "status_").setHidden(true);
            new StringField(search, Lang.as("单据号"), "tb_no_").setReadonly(true);
            DateField fdDateTo = new DateField(search, Lang.as("单据日期"), "tb_date_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            CodeNameField fdCus = new CodeNameField(search, Lang.as("厂商简称"), "sup_code_").setNameField("CusName");
            fdCus.setReadonly(true);
            new UserField(search, Lang.as("更新人员"), "update_user_", "UpdateName").setReadonly(true);
            new StringField(search, Lang.as("更新时间"), "update_time_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "create_user_", "CreateName").setReadonly(true);
            new StringField(search, Lang.as("备注"), "remark_");
            
            //业务单号
            String orderNo = dataOut.head().getString("order_no_");
            UrlRecord urlOrder = new UrlRecord();
            urlOrder.setSite("FrmBusinessOrderRecord.detail");
            urlOrder.putParam("orderNo", orderNo);
            
            // The business-order label becomes a link only when order_no_ is not empty and status_
            // is 1.
            String busName = Utils.isNotEmpty(orderNo) && dataOut.head().getInt("status_") == 1
                    ? String.format("<a href=\"%s\">%s</a>", urlOrder.getUrl(), Lang.as("业务单号")) : Lang.as("业务单号"); // 未生效 - 不带跳转
            new StringField(search, busName, "order_no_").setReadonly(true);
            
            // 根据单据状态判断是否保存按钮
            TBStatusEnum status = (TBStatusEnum) dataOut.head().getEnum("status_", TBStatusEnum.class);
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle(Lang.as("修改"));
                // 未生效状态，除去撤销
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("内容"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == TBStatusEnum.已作废) {
                    // 若为作废状态，除去撤销
                    search.getButtons().remove(bt3);
                }
            }
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode((html) -> {
                // initTran receives the user's auto-save interval from the TranAutoSave option.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                
                // For any state other than 未生效 the browser also locks every form input and select
                // and removes dialog icons, matching the read-only server fields.
                if (status != TBStatusEnum.未生效) {
                    html.println("$('form input').attr('readonly', true);");
                    html.println("$('form select').attr('disabled', true);");
                    html.println("$(\"[type='checkbox']\").attr('disabled', true);");
                    html.println("$('form span img').remove();");
                }
            });
            
            // Hidden block used by the workflow sign buttons: it collects a sign remark, and its
            // confirm button calls submitCheck with the check action.
            jspPage.appendContent((html) -> {
                // 签核底部内容区
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                {
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                    html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                    html.println("</div>");
                    
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"FrmTranUD.check\")'>%s</button>", Lang.as("确认"));
                    html.println("</div>");
                }
                html.println("</div>");
            });
            
            // Recomputes a row's OriAmount_ as num_ times ori_up_ rounded to 4 decimals, e.g. 3 ×
            // 2.5 gives 7.5000; a non-numeric input yields 0 instead of NaN.
            jspPage.addScriptFunction(html -> {
                html.print("function onGridEdit(self) {");
                html.print("    var row = new GridRow($(self).closest('tr'));");
                html.print("    var oriAmount = Number(row.get('num_')) * Number(row.get('ori_up_'));");
                html.print("    row.set('OriAmount_', isNaN(oriAmount) ? 0 : oriAmount.toFixed(4));");
                html.print("}");
            });
            
            // Gets the modify buffer, where check records work_flow_; a non-null result replaces
            // the normal page.
            UICustomPage workflowResult = DitengCommon.workFlowAltert(jspPage, buff);
            if (workflowResult != null) {
                return workflowResult;
            }
            // 将服务值赋予单头控件
            search.setRecord(dataOut.head());
            
            // Stores the supplier code so selectSales, which reads cusCode from this same buffer,
            // can restrict its purchase-order search to this supplier.
            buff.setValue("cusCode", dataOut.head().getString("sup_code_"));
            
            // This form hosts the line grid and the hidden fields isAgree, flowRemark, flowIt and
            // flowTBNo, which check reads as request parameters.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmTranUD.deleteBody");
            //签核数据上传数据位
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            
            StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
            it.setAlign("center").setShortName("");
            
            RadioField col0 = new RadioField(grid, Lang.as("变更类型"), "change_type_", 4);
            col0.add(PurChangeBEntity.PurChangeType.values()).setAlign("center");
            
            TBLinkField col = new TBLinkField(grid, Lang.as("采购订单号"), "pur_no_", "pur_it_");
            col.setAlign("center");
            
            DescSpecField col1 = new DescSpecField(grid, Lang.as("原品名规格"), "part_code_");
            col1.setShortName("");
            
            DescSpecField col7 = new DescSpecField(grid, Lang.as("新品名规格"), "new_part_code_");
            col7.setDescField("NewDesc_");
            col7.setSpecField("NewSpec_");
            col7.setShortName("");
            
            DoubleField col2 = new DoubleField(grid, Lang.as("原单价"), "pur_ori_up_", 4);
            col2.setAlign("center");

            DoubleField col3 = new DoubleField(grid, Lang.as("新单价"), "ori_up_", 4);
            col3.setAlign("center");
            // The new price is editable only when the document is 未生效 and the user has
            // upReadWrite; upHide below goes further and collapses both price columns to zero
            // width.
            col3.setReadonly(status != TBStatusEnum.未生效 || showInUP != UserPriceControlEnum.upReadWrite);
            col3.getEditor().setOnUpdate("onGridEdit()");

            if (showInUP == UserPriceControlEnum.upHide) {
                col2.setWidth(0);
                col3.setWidth(0);
            }

            DoubleField col4 = new DoubleField(grid, Lang.as("原数量"), "pur_num_", 4);
            col4.setAlign("center");
            
            DoubleField col5 = new DoubleField(grid, Lang.as("新数量"), "num_", 4);
            col5.setAlign("center");
            // Quantity is editable only while the document is 未生效.
            col5.setReadonly(status != TBStatusEnum.未生效);
            
            DoubleField col8 = new DoubleField(grid, Lang.as("进货数量"), "InNum_", 4);
            
            // 备注的折叠
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            opera2.createUrl((record, url) -> url.setSite(
                    String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            AbstractGridLine line1 = grid.getLine(1);
            // 合并单元格使用
            new StringField(line1, "", "blank");
            StringField col6 = new StringField(line1, Lang.as("备注"), "remark_", 2);
            // While editable, each remark cell gets an id of remark_ plus the record number, e.g.
            // remark_2 for the second row, along with a name.
            col6.createText((record, html) -> {
                if (status == TBStatusEnum.未生效) {
                    col6.setId(String.format("remark_%s", record.dataSet().recNo()));
                    String remarkTitle = Lang.as("备注");
                    col6.setName(remarkTitle);
                }
                html.print(encodeHtml(record.getString("remark_")));
            });
            col6.setReadonly(status != TBStatusEnum.未生效);
            
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            
            // 只有未生效状态才能增加与删除按钮
            OperaField fdDelete = null;
            // Only 未生效 documents get a delete link; it passes the line's it_ value, which
            // deleteBody reads from its it parameter.
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmTranUD.deleteBody',%s)",
                            record.getInt("it_")));
                });
            }
            
            if (getClient().isPhone()) {

                grid.addLine().addItem(new AbstractField[]{it, col1, fdDelete});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6, col0}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8}).setTable(true);
            } else {
                // On wide screens the per-row remark line is printed only when remark_ is not
                // empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));
            }

            // 增加明细的按钮
            UIFooter footer = jspPage.getFooter();
            // Both ways of adding lines are offered only while the document is 未生效; the product
            // route carries the header's supplier code in the supCode parameter that selectProduct
            // requires.
            if (status == TBStatusEnum.未生效) {
                footer.addButton(Lang.as("变更明细"), "FrmTranUD.selectSales");
                footer.addButton(Lang.as("增加明细"),
                        "FrmTranUD.selectProduct?supCode=" + dataOut.head().getString("sup_code_"));
            }

            UISheetUrl section1 = new UISheetUrl(toolbar);
            String flowIt = this.getRequest().getParameter("flowIt");

            // Only documents currently sent for signing get the sign-record dialog link, the
            // signature script and the workflow buttons, which post to check with flowIt taken
            // from the request.
            if (dataOut.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                section1.addUrl()
                        .setName(Lang.as("查看签核记录"))
                        .setSite(String.format(
                                "javascript:showIFrameDialog('%s','FrmTranUD.showFlowRecord?TBNo=%s')",
                                Lang.as("采购订单变更单签核记录"), tbNo)
                        );
                //所需js和css文件
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmTranUD.check");
            }
            
            // A message left by another action (appendBody, deleteBody's callers, check) is shown
            // once and then cleared so it does not reappear on the next load.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }
    
    //选择明细
    @Description("选择厂商的采购订单")
    public IPage selectSales() throws DataException {
        // Lists the supplier's purchase-order lines that can be added to the current change
        // document, with checkboxes that post to appendBody.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranUD.modify", Lang.as("修改"));
        
        // 增加trCheck的方法
        jspPage.addScriptCode(html -> {
            html.println("trCheck();");
        });
        
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUD.modify")) {
            // The supplier comes from cusCode, which modify stored; opening this page without
            // first visiting modify leaves it empty.
            String supCode = jspPage.getValue(buff, "cusCode");
            
            VuiForm search = new VuiForm(jspPage.getContent());
            search.setCssClass("modify").setId("search");
            // 配置搜索条件
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("采购订单号"), "TBNo_")));
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Both order-date bounds default to today, as on the list page.
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            
            search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
            search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // Supplier and change document number are written after readAll, so these buffer
            // values always win over anything in the submitted form.
            search.dataRow().setValue("SupCode_", supCode);
            search.dataRow().setValue("tb_no_", jspPage.getValue(buff, "tbNo"));
            
            ServiceSign svr = TradeServices.SvrTranUD.selectSales.callLocal(this, search.dataRow());
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            
            DataSet dataOut = svr.dataOut();
            // 查看单价权限
            ReportOptions report = new ReportOptions(this);
            UserPriceControlEnum showInUP = report.getShowInUP();

            //创建表主体
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranUD.appendBody");
            
            DataGrid grid = jspPage.createGrid(form1, dataOut);

            // 复选框
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // 注意checkbox中的name, 与UIFooter内的check all有绑定关系
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                        record.getString("TBNo_"), record.getString("It_"));
            });
            ItField it = new ItField(grid);

            //采购订单号
            TBLinkField col = new TBLinkField(grid, Lang.as("采购订单号"), "TBNo_", "It_");
            
            //商品编号
            StringField col6 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
            //品名规格
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setAlign("center");
            //采购订单日期
            StringField col2 = new StringField(grid, Lang.as("采购订单日期"), "TBDate_", 6);
            col2.setAlign("center");
            
            //单价
            StringField col3 = new StringField(grid, Lang.as("单价"), "OriUP_", 6);
            col3.setAlign("center");
            if (showInUP == UserPriceControlEnum.upHide) {
                col3.setWidth(0);
            }

            //数量
            StringField col4 = new StringField(grid, Lang.as("数量"), "Num_", 6);
            col4.setAlign("center");
            
            // 备注的折叠
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue(Lang.as("备注")).setName(Lang.as("备注"));
            opera2.setShortName("");
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            AbstractGridLine line1 = grid.getLine(1);
            // 合并单元格使用
            new StringField(line1, "", "blank");
            StringField col5 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
            col5.createText((record, html) -> {
                html.print(encodeHtml(record.getString("Remark_")));
            });
            // Same colspan rule as the other grids: all master columns except the blank leading
            // cell.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{select, it, col});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
            } else {
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("remark_"))));
            }
            
            //增加底部功能按钮
            UIFooter footer = jspPage.getFooter();
            // Check-all works on the checkboxes named checkBoxName, and save submits form2, whose
            // action is appendBody.
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton(Lang.as("保存"), "javascript:submitForm('form2')");
            
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }
    
    //保存
    @Description("保存单据")
    public Object saveData() throws IOException {
        
        // Saves edited lines posted as JSON in the data parameter through SvrTranUD.save. It
        // answers with a JSON ResultMessage either by writing it directly and returning null on
        // failure, or by returning a JsonPage on success.
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUD.modify")) {
            // The document number must already be in the modify buffer, placed there during
            // modify; with none, the save is refused before the service is called.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            
            // Only the parsed data set is sent; the buffered tbNo is checked but not added to it.
            ServiceSign svr = TradeServices.SvrTranUD.save.callLocal(this, dataSet);
            if (svr.isFail(rm::setMessage)) {
                this.getResponse().getWriter().print(rm);
                return null;
            }
            
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
            return new JsonPage(this).setData(rm);
        }
    }
    
    //删除采购订单变更单单身
    @Description("删除采购订单变更单单身")
    public IPage deleteBody() throws IOException, DataValidateException {
        // Deletes one line identified by the it parameter and the buffered document number, and
        // writes the ResultMessage straight to the response.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");
            // stopRun throws when its condition holds, so an empty tbNo ends the request with a
            // DataValidateException before the service call.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到销售变更单号！"), "".equals(tbNo));
            
            ServiceSign svr = TradeServices.SvrTranUD.deleteBody.callLocal(this,
                    DataRow.of("tbNo", tbNo, "it", it));
            if (svr.isFail()) {
                // On failure the message comes from the service's output data set.
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        
        this.getResponse().getWriter().print(rm);
        return null;
    }
    
    //创建采购订单变更单单身
    @Description("创建采购订单变更单单身")
    public IPage appendBody() {
        // Receives the checked purchase-order lines from selectSales and appends them to the
        // buffered change document through SvrTranUD.appendBody.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUD.modify")) {

            String[] items = getRequest().getParameterValues("checkBoxName");
            // With nothing checked, the user returns to selectSales with a message in the modify
            // buffer, which selectSales displays once.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要添加的明细"));
                return new RedirectPage(this, "FrmTranUD.selectSales");
            }
            DataSet dataIn = new DataSet();
            for (String item : items) {
                // Each value is order number, then line number, split on the backtick, e.g. PO1`3
                // gives pur_no_ PO1 and pur_it_ 3.
                String[] split = item.split("`");
                dataIn.append().setValue("pur_no_", split[0]).setValue("pur_it_", split[1]);
            }

            // The document number goes into the data set's head, alongside one row per chosen
            // line.
            dataIn.setValue("tbNo", buff.getString("tbNo"));
            ServiceSign svr = TradeServices.SvrTranUD.appendBody.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranUD.selectSales");
            }

            // On success modify reopens the same document, now showing the added lines.
            return new RedirectPage(this, "FrmTranUD.modify").put("tbNo", buff.getString("tbNo"));
        }
    }
    
    // 签核/审核
    public IPage check() {

        // Handles a workflow sign decision posted from modify's hidden fields. Validation errors
        // return to modify with the document and flowIt preserved, except a missing number, which
        // goes to the list page's buffer because no document can be shown.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUD.modify");
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUD")) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            // Rejecting ("0") needs a remark, so a refusal always carries a reason.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmTranUD.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            if (Utils.isEmpty(tbNo)) {
                buffS.setValue("msg", Lang.as("单据编号为空，无法执行此操作，请重新点击单号进入"));
                return new RedirectPage(this, "FrmTranUD");
            }

            // 签核
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo)
                    .setValue("It_", it);
            // headIn
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            // With the signature option on, reusing a signature requires an expiration period and
            // agreeing requires a signature; all four values are then added to the head.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmTranUD.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmTranUD.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // The decision goes to the shared SvrMyWorkFlow.check service, not to SvrTranUD.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranUD.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // 标记签核已执行
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranUD.modify?tbNo=" + tbNo);
        }
    }
    
    /**
     * Renders the sign history of one document for the iframe dialog opened from modify, with the
     * page header hidden.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        //引入工作流样式
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        //隐藏导航栏
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));
        
        //根据传参的单据编号调用对应的查询服务
        String tbNo = this.getRequest().getParameter("TBNo");
        // A missing or empty TBNo stops with a message instead of calling the service.
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入单据编号！"));
            return jspPage;
        }
        
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        
        DataRow cdsTranH = svr.dataOut().head();
        // A head with no fields means the workflow service returned no record for this document.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }
        
        //工作流页面
        //签核信息
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));
        //数据
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("单据编号：%s"), tbNo));
        UIComponent line2 = new UIComponent(section);
        // Subject and remark are escaped before they are placed into the text components.
        new UIText(line2).setText(String.format("%s", encodeHtml(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), encodeHtml(cdsTranH.getString("Remark_"))));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        // The record text is escaped and then only its <br> tags are restored, e.g. "ok<br>done"
        // becomes "ok&lt;br&gt;done" and then "ok<br>done" again, keeping line breaks while
        // neutralising any other markup.
        new UIText(line4).setText(encodeHtml(cdsTranH.getString("Remark")).replace("&lt;br&gt;", "<br>"));
        new UIText(line4).setText("<hr>");
        
        return jspPage;
    }
    
    /**
     * Writes the change document as a PDF straight to the response using report data from
     * SvrTranUD.getReportData; on failure the service message is passed to ExportPdf instead of
     * the report.
     */
    public void exportPdf_STD_UD24_A4_01() throws IOException, DocumentException {
        //调用SvrTranUD.getReportData服务，调用式参数tbNo
        String tbNo = this.getRequest().getParameter("tbNo");
        ServiceSign svr = TradeServices.SvrTranUD.getReportData.callLocal(this, DataRow.of("tb_no_", tbNo));
        if (!svr.isFail()) {
            TranSTD_UD24_A4_01_Report export = new TranSTD_UD24_A4_01_Report(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }
    
    /**
     * Prepares a print job for FrmSendPrint and redirects there, or returns to modify with a
     * message when a draft may not be printed.
     */
    public IPage sendPrint() {
        
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("FrmTranUD.modify?tbNo=%s", tbNo);
            // The print rules apply only when the posted status is the 未生效 ordinal; documents in
            // any other state skip straight to the print setup.
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUD.modify")) {
                    // 判断是否启用报表安全设定
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                    DataSet dataOut = SpringBean.get(TAppTBOptions.class).GetAllowDraftPrint(this,
                            DataRow.of("TB_", TBType.UD.name()));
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
            // Everything the print page needs is passed through the "FrmSendPrint" buffer,
            // including lastUrl so it can return to this document.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.UD.name());
            buff.setValue("tableName", "t_pur_change_h");
            buff.setValue("lastUrl", url);
            buff.setValue("lastName", Lang.as("采购订单变更单内容"));
            // 组合出printPrams传递出去
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The print class name becomes a key whose value is the type, e.g. modify's link gives
            // TRptTranUD mapped to TranUD; service and key are included only as the caller
            // supplies them.
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("className", this.getRequest().getParameter("class"));
            // 将params放到buff中
            buff.setValue("params", params.toString());
            // 跳转到选择打印机打印页面
        }
        return new RedirectPage(this, "FrmSendPrint");
    }
    
    //跳转选择商品
    public IPage selectProduct() {
        // Searches the supplier's products for a given purchase order and lists them with
        // checkboxes that post to addBody.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranUD.modify", Lang.as("修改"));
        //填入标题
        header.setPageTitle("增加明细");
        //section
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增变更单明细，需指定采购订单单号进行查询"));

        jspPage.addScriptCode((html) -> {
            html.println("trCheck();");
        });
        
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUD.selectProduct")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // 供应商编号
            String supCode = jspPage.getValue(buff, "supCode");
            if (Utils.isEmpty(supCode)) {
                return jspPage.setMessage("供应商代码不允许为空");
            }
            
            // 配置搜索条件
            DataRow row = new DataRow();
            search.action("FrmTranUD.selectProduct").buffer(buff).dataRow(row).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The result limit defaults to 500 records before the request is read.
            search.dataRow().setValue("MaxRecord_", 500);
            
            //新增采购订单单号搜索
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(
                    formStyle.getString(Lang.as("订单单号"), "TBNo_").required(true)
            );
            //新增整合采购品名规格搜索与最大笔数搜索
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(
                            formStyle.getString(Lang.as("商品查询"), "SearchText_").autofocus(!isPhone()), "MaxRecord_")
            );
            search.addBlock(
                    formStyle.getString(Lang.as("商品品牌"), "Brand_").dialog(DialogConfig.showBrandDialog())
                            .placeholder(Lang.as("请点击选择商品品牌"))
            ).display(display);
            search.addBlock(
                    formStyle.getString(Lang.as("商品类别"), "PartClass_").dialog(DialogConfig.showProductClassDialog())
                            .placeholder(Lang.as("请点击选择大类"))
                            .readonly(true));
            search.addBlock(
                    formStyle.getString(Lang.as("品名搜索"), "Desc_")
            );
            search.addBlock(
                    formStyle.getString(Lang.as("规格搜索"), "Spec_")
            );
            search.addBlock(
                    formStyle.getBoolean(Lang.as("库存不等于零"), "Stock_")
            ).display(display);
            
            search.loadConfig(this);
            DataSet dataOut = new DataSet();
            // readAll reports whether the search button was pressed; the product query runs only
            // then or when a pageno parameter shows a page change, so a first visit shows an empty
            // grid.
            boolean button = search.readAll(getRequest(), "submit");
            
            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            // 查询或翻页的时候
            if (button || this.getRequest().getParameter("pageno") != null) {
                headIn.copyValues(search.dataRow());
                headIn.setValue("SupCode_", supCode);
                // Classify_ is always -1 here, along with the fixed supplier code.
                headIn.setValue("Classify_", -1);
                
                //处理商品类别
                String[] partClass = search.dataRow().getString("PartClass_").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }
                
                // The limit must be numeric and at most 50000, e.g. 60000 is refused with a
                // message before any query.
                if (headIn.hasValue("MaxRecord_")) {
                    String maxRecord = headIn.getString("MaxRecord_");
                    if (!Utils.isNumeric(maxRecord)) {
                        return jspPage.setMessage(Lang.as("载入笔数，请输入数字"));
                    } else if (headIn.getInt("MaxRecord_") > 50000) {
                        return jspPage.setMessage(String.format(Lang.as("本次请求的记录数超出了系统最大笔数为 %d 的限制！"), 50000));
                    }
                }
                
                try {
                    // Any exception from the product query is shown as the page message instead of
                    // the grid.
                    dataOut = SpringBean.get(TAppTranDA.class).SelectProduct(this, dataIn);
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    return jspPage;
                }
            }
            
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setId("gridForm");
            form1.setAction("FrmTranUD.addBody");

            // The searched order number is sent to addBody as tbNo, which addBody stores as ODNo_;
            // it is empty unless the query branch above ran.
            form1.addHidden("tbNo", headIn.getString("TBNo_"));
            
            // 主体内容
            DataGrid grid = jspPage.createGrid(form1, dataOut);

            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.setField("select").createText((record, html) -> {
                // Each checkbox value joins the product code and its unit price with a backtick,
                // e.g. P01`12.5, the format addBody splits.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>", record.getString("Code_"), record.getString("OriUP_"));
            });

            ItField itField = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 6);
            
            // Product images appear only when the company setting enables them; OSS processing
            // asks for width 200 and quality 80, and the image is shown at 100×100.
            if (CorpConfig.showPartImage(this)) {
                AliyunOssProcess process = new AliyunOssProcess().setWidth(200).setQuality(80);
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
            
            StringField col10 = new StringField(grid, Lang.as("商品编号"), "Code_", 5);
            StringField col2 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col2.setShortName("");
            // Builds a product-page link whose text is the description with badges in front. Each
            // badge is prepended in turn, so a product that is off shelf, has SalesStatus_ 2 and
            // BomLevel_ 1 reads 制, 热销, 下架, then the description; the spec follows in grey.
            col2.createText((record, html) -> {
                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.putParam("code", record.getString("Code_"));
                url.setTarget("_blank");
                String desc = record.getString("Desc_");
                String spec = record.getString("Spec_");
                if (!"".equals(spec)) {
                    spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                }
                
                //下架
                boolean lowerShelf = record.getBoolean("LowerShelf_");
                if (lowerShelf) {
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", Lang.as("下架"), desc);
                }
                //销售状态：新品、热销、特价、经典
                if (record.getInt("SalesStatus_") > 0) {
                    StringBuilder salesStatus = new StringBuilder();
                    salesStatus.append("<span style='border: 1px solid red; color: red; ");
                    salesStatus.append("padding: 0px 0.125em; margin-right: 0.25em;'>");
                    if (record.getInt("SalesStatus_") == 1) {
                        salesStatus.append(Lang.as("新品"));
                    } else if (record.getInt("SalesStatus_") == 2) {
                        salesStatus.append(Lang.as("热销"));
                    } else if (record.getInt("SalesStatus_") == 3) {
                        salesStatus.append(Lang.as("特价"));
                    } else if (record.getInt("SalesStatus_") == 4) {
                        salesStatus.append(Lang.as("经典"));
                    }
                    salesStatus.append("</span>");
                    desc = salesStatus.toString() + desc;
                }
                //有BOM层级的标记为制
                if (record.getInt("BomLevel_") > 0) {
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", Lang.as("制"), desc);
                }
                url.setName(desc);
                html.println("<a href=\"%s\" target=\"%s\">%s</a> %s",
                        url.getUrl(), url.getTarget(), url.getName(), spec);
            });
            AbstractField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            AbstractField col3 = new DoubleField(grid, Lang.as("库存量"), "Stock_", 3);
            AbstractField col4 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 4);
            AbstractField col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);

            AbstractField col8 = null;
            if (CorpConfig.showPartDefaultCW(this)) {
                col8 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 3);
            }
            
            new DoubleField(grid, Lang.as("单价"), "OriUP_");
            
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{select, itField, col2});
                grid.addLine().addItem(new AbstractField[]{col1, col8}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col3, col7}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col10}).setTable(true);
            }
            
            // 增加底部功能按钮
            UIFooter footer = jspPage.getFooter();
            // Check-all is tied to the chkPartCode checkboxes, and the add button submits gridForm
            // to addBody.
            footer.setCheckAllTargetId("chkPartCode");
            footer.addButton(Lang.as("添加"), "javascript:submitForm('gridForm')");

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }
    
    //新增明细
    public IPage addBody() {
        // 获得前台传来的tbNo值
        try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUD.modify");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUD.selectProduct")) {
            String[] items = getRequest().getParameterValues("chkPartCode");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请勾选需要添加的记录"));
                return new RedirectPage(this, "FrmTranUD.selectProduct");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", buffM.getString("tbNo"));
            // ODNo_ is the purchase order number searched on selectProduct, carried by that page's
            // hidden tbNo field.
            dataIn.head().setValue("ODNo_", this.getRequest().getParameter("tbNo"));
            
            for (String item : items) {
                String[] split = item.split("`");
                // Splits each value into product code and unit price, e.g. P01`12.5 gives
                // PartCode_ P01 and OriUP_ 12.5.
                dataIn.append().setValue("PartCode_", split[0]).setValue("OriUP_", split[1]);
            }

            try {
                // The service bean is called directly instead of through callLocal, so failures
                // arrive as exceptions; the message is buffered for selectProduct.
                SpringBean.get(SvrTranUD.class).addBody(this, dataIn);
            } catch (Exception e) {
                e.printStackTrace();
                buff.setValue("msg", e.getMessage());
                return new RedirectPage(this, "FrmTranUD.selectProduct");
            }
            return new RedirectPage(this, "FrmTranUD.modify").put("tbNo", buffM.getString("tbNo"));
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function ids from the request are routed through the base class's default dispatch.
        return super.callDefault(funcId);
    }

    /**
     * Escapes the five HTML-special characters for safe display as text, e.g. a<b & "c" becomes
     * a&lt;b &amp; &quot;c&quot;; a null input gives an empty string.
     */
    private static String encodeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                // The ampersand is handled in the same single pass as the others, so entities
                // produced for the other characters are never escaped twice.
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(ch);
            }
        }
        return sb.toString();
    }
}
