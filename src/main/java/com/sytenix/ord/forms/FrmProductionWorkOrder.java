/*
 * Serves the web pages for production evaluation orders: a searchable list, an entry form for new
 * orders, a detail page that edits, confirms, voids, revokes or sends an order for sign-off, a
 * JSON save endpoint, a sign-off handler and a sign-off history popup. Every page hands reads and
 * writes to TradeServices.SvrProductionWorkOrder or SvrMyWorkFlow and only builds UI around the
 * results. The list page uses a per-user buffer keyed by the class name, while append, modify and
 * check share a second buffer keyed by the class name plus ".modify". Handlers that redirect leave
 * a one-shot "msg" in one of these buffers, which the target page shows and then clears. An
 * order's status is 0 draft, 1 effective, -1 voided or 2 in sign-off.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a custom-menu form behind the make.base.data permission; prototype scope makes
 * Spring build a new instance each time the bean is fetched, so per-request state on the form is
 * not shared.
 */
@Webform(module = "Pdm", name = "生产评估单", group = MenuGroupEnum.定制菜单)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class FrmProductionWorkOrder extends CustomForm {

    /**
     * Builds the list page: a search form whose row is sent as-is to
     * SvrProductionWorkOrder.search, then a grid of the returned rows with a second line per row
     * for sign-off progress.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmProductionWorkOrder.append");
        jspPage.addCssFile("css/FrmMyWorkFlow.css");

        // This buffer is keyed by user code and the bare class name, the same key check() uses
        // when it has to send the user back to the list with an error.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), FrmProductionWorkOrder.class.getSimpleName()})) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) lets the search row carry fields that have no block, and the template
            // id keeps this search layout's stored configuration separate from other forms.
            search.buffer(buff).dataRow(new DataRow()).strict(false).templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("search_text_"));
            search.addBlock(formStyle.getDate(Lang.as("起始日期"), "start_date_"));
            // The defaults run from today to the last day of the current month, and they are set
            // before loadConfig and readAll so saved settings or submitted values replace them.
            search.dataRow().setValue("start_date_", new FastDate());
            search.addBlock(formStyle.getDate(Lang.as("截止日期"), "end_date_"));
            search.dataRow().setValue("end_date_", new FastDate().toMonthEof().getDate());
            // The keys are the status codes the search service receives; "" means all orders and
            // -2 means valid orders, the default set further down.
            FormStringField status = formStyle.getString(Lang.as("单据状态"), "status_")
                    .toMap("", Lang.as("所有单据"))
                    .toMap("-2", Lang.as("有效单据"))
                    .toMap("0", Lang.as("草稿状态"))
                    .toMap("1", Lang.as("生效状态"))
                    .toMap("-1", Lang.as("作废状态"));
            // 若启用签核流程，则启用签核功能
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.PWO.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // The in-sign-off filter (status 2) is offered only when the workflow option for the
            // PWO order type is on.
            if (workFlowEnabled) {
                status.toMap("2", Lang.as("签核状态"));
            }
            search.addBlock(status);
            search.dataRow().setValue("status_", -2);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 调用服务发起查询
            ServiceSign svr = TradeServices.SvrProductionWorkOrder.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField itField = new ItField(grid);

            // The order number column also gets status_, and each cell links to modify with that
            // row's tb_no_ as tbNo.
            AbstractField col1 = new TBNoField(grid, Lang.as("单据编号"), "tb_no_", "status_")
                    .createUrl((ds, url) -> url.setSite("FrmProductionWorkOrder.modify")
                            .putParam("tbNo", ds.getString("tb_no_")));

            StringField col2 = new StringField(grid, Lang.as("下单日期"), "tb_date_", 4);
            StringField col3 = new StringField(grid, Lang.as("交货日期"), "receive_date_", 4);
            StringField col4 = new StringField(grid, Lang.as("出货方式"), "method_", 4);
            StringField col5 = new StringField(grid, Lang.as("客户名称编码"), "cus_code_", 4);
            StringField col6 = new StringField(grid, Lang.as("尺寸"), "size_", 4);
            StringField col7 = new StringField(grid, Lang.as("客户型号"), "cus_model_", 4);

            // 签核进度行
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("签核进度"), "check_record");

            // Shows a message left by check() when it bounced back to the list, then clears it so
            // it appears only once.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // On phones the columns are stacked two per line, with the row marker and order number
            // on top, and the desktop visibility and span rules below are not applied.
            if (isPhone()) {
                grid.addLine().addItem(itField, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                // 根据check_record的值动态调整签核进度行的显示
                grid.setBeforeOutput(line -> { // 每output出一行之前
                    if (line.getFields().toString().contains("check_record")) {
                        line.setVisible(!"".equals(line.dataSet().getString("check_record")));
                    }
                });
                // 签核进度跨越主行的全部列显示
                int firstLineLength = grid.getMasterLine().getFields().size();
                var cell = line1.getCell(1);
                cell.setColSpan(firstLineLength);
            }
        }
        return jspPage;
    }

    //新增评估单
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("增加生产评估单"));
        header.addLeftMenu("FrmProductionWorkOrder", Lang.as("生产评估单"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form1')");

        // This buffer uses the ".modify" key so the success message written below is found and
        // shown by modify() after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(),
                FrmProductionWorkOrder.class.getSimpleName() + ".modify"})) {
            UIFormVertical form = jspPage.createForm();
            form.setId("form1");
            form.addGroup(Lang.as("基本信息"));
            pageShow(form);

            // An empty submit value means the page is being opened rather than posted, so only the
            // empty form is returned.
            String submit = form.readAll();
            if (Utils.isEmpty(submit)) {
                return jspPage;
            }

            DataRow headIn = form.current();
            ServiceSign svr = TradeServices.SvrProductionWorkOrder.append.callLocal(this, headIn);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            buff.setValue("msg", Lang.as("添加成功"));
            // The new order number is read from the head of the service output; modify() needs it
            // as tbNo, or it reports that the order number cannot be found.
            return new RedirectPage(this, "FrmProductionWorkOrder.modify").put("tbNo", svr.dataOut().head().getString("tb_no_"));
        }
    }

    //添加和修改页面显示相同，进行统一处理
    private void pageShow(UIFormVertical form) {
        new DateField(form, Lang.as("交货日期"), "receive_date_");
        new StringField(form, Lang.as("出货方式"), "method_");
        new StringField(form, Lang.as("客户名称编码"), "cus_code_");
        new DoubleField(form, Lang.as("尺寸"), "size_");
        new StringField(form, Lang.as("客户型号"), "cus_model_");
        new StringField(form, Lang.as("本公司型号"), "model_");
        new DoubleField(form, Lang.as("数量（PCS）"), "num_");
        new StringField(form, Lang.as("客户品牌"), "cus_brand_");
        new StringField(form, Lang.as("屏/规格"), "spec_");
        new StringField(form, Lang.as("销售国家"), "country_");
        new StringField(form, Lang.as("备注"), "remark_");
        new StringField(form, Lang.as("屏"), "screen_");
        form.addGroup(Lang.as("规格要求"));
        new StringField(form, Lang.as("认证"), "sr_authentication_");
        new StringField(form, Lang.as("安全标准"), "sr_safety_");
        new StringField(form, Lang.as("丽音"), "sr_li_yin_");
        new StringField(form, Lang.as("电源线标准"), "sr_power_line_");
        new StringField(form, "CCD/V-CHIP", "sr_ccd_");
        new StringField(form, Lang.as("杜比"), "sr_dolby_");
        new StringField(form, Lang.as("杜比证书"), "sr_certificate_");
        new StringField(form, Lang.as("喇叭"), "sr_horn_");
        new StringField(form, Lang.as("图文"), "sr_image_text_");
        new StringField(form, Lang.as("默认语言"), "sr_language_");
        form.addGroup(Lang.as("功能接口"));
        new StringField(form, "TV", "fi_tv_");
        new StringField(form, Lang.as("其它接口"), "fi_other_");
        new StringField(form, Lang.as("主板方案"), "fi_mainboard_solution_");
        new StringField(form, Lang.as("其它接口要求"), "fi_ohter_requirement_");
        form.addGroup(Lang.as("Smart硬件"));
        new StringField(form, "DDR", "sh_ddr_");
        new StringField(form, "FLASH", "sh_flash_");
        new StringField(form, Lang.as("安卓版本"), "sh_android_version_");
        form.addGroup(Lang.as("外观"));
        new StringField(form, Lang.as("配色要求"), "e_color_require_");
        new StringField(form, Lang.as("面壳"), "e_surface_shell_");
        new StringField(form, Lang.as("后壳"), "e_rear_shell_");
        new StringField(form, Lang.as("底座"), "e_pedestal_");
        new StringField(form, "LOGO", "e_logo_");
        new StringField(form, Lang.as("按钮"), "e_button_");
        new StringField(form, Lang.as("客户LOGO样式"), "e_cus_logo_style_");
        form.addGroup(Lang.as("美工资料及附件资料"));
        new StringField(form, Lang.as("后名牌"), "aa_rear_nameplate_");
        new StringField(form, Lang.as("保修卡"), "aa_warranty_card_");
        new StringField(form, Lang.as("说明书"), "aa_instruction_");
        new StringField(form, Lang.as("遥控器"), "aa_remote_control_");
        new StringField(form, Lang.as("功能贴"), "aa_function_sticker_");
        new StringField(form, Lang.as("面壳LOGO"), "aa_surface_shell_logo_");
        new StringField(form, Lang.as("电池"), "aa_battery_");
        new StringField(form, Lang.as("流水号"), "aa_serial_number_");
        form.addGroup(Lang.as("包装要求"));
        new StringField(form, Lang.as("外箱"), "pr_outer_box_");
        new StringField(form, Lang.as("内箱"), "pr_inner_box_");
        new StringField(form, Lang.as("泡棉"), "pr_foam_");
        new StringField(form, Lang.as("包装"), "pr_packing_");
        new StringField(form, Lang.as("其它要求"), "pr_other_requirement_");
    }

    //修改评估单
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmProductionWorkOrder", Lang.as("生产评估单"));

        UIToolbar toolBar = jspPage.getToolBar();

        UIFooter footer = jspPage.getFooter();

        UISheetHelp section2 = new UISheetHelp(toolBar);
        section2.addLine(Lang.as("生产评估单，用于登记客户对产品的生产及工艺要求"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(),
                FrmProductionWorkOrder.class.getSimpleName() + ".modify"})) {
            // The order number is fetched through jspPage.getValue with the ".modify" buffer; an
            // empty result stops the page with a cache error instead of calling the service.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到单据编号"));
            }

            var svr = TradeServices.SvrProductionWorkOrder.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // show form
            DataSet dataOut = svr.dataOut();
            UIFormVertical form = jspPage.createForm();
            // The form is bound to the downloaded head row, so the fields added below and in
            // pageShow show that row's values.
            form.setRecord(dataOut.head());

            // 基本信息
            form.addGroup(Lang.as("基本信息"));
            new StringField(form, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(form, Lang.as("单据编号"), "tb_no_").setReadonly(true);
            new DateField(form, Lang.as("下单日期"), "tb_date_");
            pageShow(form);

            //按钮状态初始化
            UIButton bt0 = form.getButton(Lang.as("保存"), "status").setValue("save");
            bt0.setType("button").setOnclick("saveTran('FrmProductionWorkOrder.saveData',this)");
            UIButton bt1 = form.getButton(Lang.as("生效"), "status").setValue("1");
            bt1.setOnclick("updateStatus()");
            UIButton bt2 = form.getButton(Lang.as("作废"), "status").setValue("-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            UIButton bt3 = form.getButton(Lang.as("撤销"), "status");
            // Revoke posts 2 when the order is in sign-off, which later routes to updateFlowHB,
            // and 0 otherwise, which routes to updateStatus with 0.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3.setValue("2");
            } else {
                bt3.setValue("0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCssClass("revoke");  //撤销按钮添加revoke类名

            form.readAll();
            // A status value outside -1..2 makes getOpera throw IllegalArgumentException before
            // any service is called; the save button only has type "button" and runs saveTran
            // against saveData.
            String submit = this.getRequest().getParameter("status");
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit);
                String operaName = getOpera(updateStatus);
                // Revoking a sign-off goes through updateFlowHB, and on success the local head is
                // set to draft so the page rendered below is editable without a second download.
                if (updateStatus == 2) {
                    svr = TradeServices.SvrProductionWorkOrder.updateFlowHB.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), operaName, svr.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), operaName));
                        dataOut.head().setValue("Status_", 0);
                    }
                } else {
                    svr = TradeServices.SvrProductionWorkOrder.updateStatus.callLocal(
                            this, DataRow.of("tb_no_", tbNo, "status_", updateStatus));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), operaName, svr.message()));
                    } else {
                        // When the status service returns work_flow_, the order was sent into
                        // sign-off, so the page redirects to itself with a message to reload the
                        // order in its new state.
                        if (svr.dataOut().head().hasValue("work_flow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmProductionWorkOrder.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), operaName));
                            // Otherwise the new status is written into the already-downloaded head
                            // so the title, buttons and locking below follow it.
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    }// if (svr.isFail())
                }//if (updateStatus == 2)
            }

            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            // For any status but draft, the script makes inputs read-only, disables selects and
            // removes the images inside spans of the first form, so only drafts can be edited in
            // the browser.
            jspPage.addScriptCode(html -> {
                html.print("initTran('%s');", TranAutoSave.getSecond(this)); // 自动保存
                if (status != 0) {
                    html.print("$('form input').attr('readonly', true);");
                    html.print("$('form select').attr('disabled', true);");
                    html.print("$('content form:first-of-type span img').remove();"); // 图片删除
                }
            });

            // 伴随签核功能增加事件
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmProductionWorkOrder.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // DitengCommon.workFlowAltert gets the ".modify" buffer, which is also where check()
            // stores work_flow_; a non-null page it returns is used in place of this one.
            UICustomPage alertPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (alertPage != null) {
                return alertPage;
            }

            // Drafts keep save, effective and void; other statuses keep only revoke, and voided
            // orders (-1) keep no button at all.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改生产评估单"));
                form.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看生产评估单"));
                form.getButtons().remove(bt0);
                form.getButtons().remove(bt1);
                form.getButtons().remove(bt2);

                if (status == -1) {
                    form.getButtons().remove(bt3);
                }
            }

            //签字流程需要使用的隐藏表单
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmProductionWorkOrder.deleteBody");

            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            String flowIt = this.getRequest().getParameter("flowIt");
            UISheetUrl section = new UISheetUrl(toolBar);

            //查看状态下展示已经提交的签核信息
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");

                //查看状态下展示已经提交的签核信息
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmProductionWorkOrder.check");

                section.addUrl().setName(Lang.as("查看签核记录"))
                        .setSite(String.format("javascript:showIFrameDialog('%s','FrmProductionWorkOrder.showFlowRecord?TBNo=%s')",
                                Lang.as("生产评估单签核记录"), tbNo));
            }

            // Shows and clears a one-shot message left by append, check or this page's own
            // redirect.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Returns the action label used in result messages; both 0 and 2 read as revoke because both
     * come from the revoke button, and any other value throws.
     */
    private String getOpera(int opera) {
        return switch (opera) {
            case -1 -> Lang.as("作废");
            case 0 -> Lang.as("撤销");
            case 1 -> Lang.as("生效");
            case 2 -> Lang.as("撤销");
            default -> throw new IllegalArgumentException("Unexpected value: " + opera);
        };
    }

    //修改保存主表数据
    public IPage saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo = dataSet.head().getString("tb_no_");
        // With no order number, the failure message is written straight to the response and null
        // is returned, so no page is rendered; the other paths return the same message shape
        // through JsonPage.
        if (Utils.isEmpty(tbNo)) {
            rm.setMessage(Lang.as("单号不能为空"));
            this.getResponse().getWriter().print(rm);
            return null;
        }

        ServiceSign svr = TradeServices.SvrProductionWorkOrder.modify.callLocal(this, dataSet.head());
        if (svr.isFail()) {
            rm.setMessage(svr.message());
        } else {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Handles an approve or reject from the sign-off buttons, checks the inputs, calls
     * SvrMyWorkFlow.check and always redirects: back to modify with a message on any problem, or
     * to the list if there is no order number.
     */
    public IPage check() {
        // Two buffers are open: the ".modify" one for messages shown on the detail page, and the
        // list one for the case where there is no order to return to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(),
                FrmProductionWorkOrder.class.getSimpleName() + ".modify"});
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(),
                     FrmProductionWorkOrder.class.getSimpleName()});) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            //拒签时判断有没有填写备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmProductionWorkOrder.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            if (Utils.isEmpty(tbNo)) {
                buffS.setValue("msg", Lang.as("单据编号为空，无法执行此操作，请重新点击单号进入"));
                return new RedirectPage(this, FrmProductionWorkOrder.class.getSimpleName());
            }

            // The service receives one row that carries the order number and item, with the
            // decision, remark and order type in its head; any isAgree other than "0", including a
            // missing one, counts as approval.
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 3));

            // The signature fields are read and checked only when the corporate signature option
            // is on: reusing a signature needs a number of days, and an approval with isAgree
            // exactly "1" needs a signature.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime"); // 有效期限
                String isReuse = this.getRequest().getParameter("isReuse"); // 是否重复使用签名
                String sign = this.getRequest().getParameter("Signature_"); // 签名
                String choose = this.getRequest().getParameter("choose"); // 期限方式
                //点击重复使用签名，使用天数不能为空
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmProductionWorkOrder.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                //同意签核没有签名的情况
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmProductionWorkOrder.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // 调用服务
            var svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmProductionWorkOrder.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            //修改状态成功信息
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmProductionWorkOrder.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Renders the sign-off history for the order in the TBNo parameter, hiding the page header
     * because modify opens this page in an iframe dialog.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo != null && !"".equals(tbNo)) {
            // The history comes from SvrMyWorkFlow.download; a head row with no fields means the
            // order has no sign-off record.
            LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataRow cdsTranH = svr.dataOut().head();
            if (cdsTranH.size() == 0) {
                jspPage.setMessage(Lang.as("暂无签核记录"));
            } else {
                UISheetLine section = new UISheetLine(jspPage.getContent());
                section.setCaption(Lang.as("签核信息"));
                UIComponent line1 = new UIComponent(section);
                // Every value from the request or the service is escaped before it goes into
                // UIText, because the text is placed in the page as markup.
                new UIText(line1).setText(String.format(Lang.as("单据编号：%s"), escapeHtml(tbNo)));

                UIComponent line2 = new UIComponent(section);
                new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

                UIComponent line3 = new UIComponent(section);
                new UIText(line3).setText(String.format(Lang.as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));

                UIComponent line4 = new UIComponent(section);
                new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
                // After escaping, only the "<br>" sequence is turned back into a tag so the
                // history keeps its line breaks: "a<br>b" becomes "a&lt;br&gt;b" and then "a<br>b"
                // again, while any other tag stays escaped.
                new UIText(line4).setText(escapeHtml(cdsTranH.getString("Remark")).replace("&lt;br&gt;", "<br>"));
                new UIText(line4).setText("<hr>");
            }
            return jspPage;
        }
        jspPage.setMessage(Lang.as("调用错误，必须传入单据编号！"));
        return jspPage;
    }

    /**
     * Replaces the five HTML-special characters with entities one character at a time and turns
     * null into an empty string; for example, a & "b" becomes a &amp; &quot;b&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Every function id is passed to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
