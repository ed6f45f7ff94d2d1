/*
 * Runs the web pages for price and quantity change orders against sales orders, from the list
 * through header creation, line editing, status changes, sign-off and printing. Each handler
 * builds its page or redirect and leaves the data work to the SvrTranUB and SvrMyWorkFlow
 * services. The handlers share state through per-user MemoryBuffer entries: the "FrmTranUB.modify"
 * buffer holds the current order number, the customer code and a one-shot "msg". A new order is
 * made in a fixed order: appendStep1 picks a customer, appendHead creates the header, modify edits
 * it, and selectSales then appendBody add source lines. Messages written before a redirect are
 * shown and cleared by the page that the redirect opens.
 */
package com.sytenix.ord.forms;

import static cn.cerc.db.core.Lang.as;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.report.TranSTD_UB24_A4_01_Report;
import com.sytenix.ord.services.SvrTranUB;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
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
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "销售单变更单", group = MenuGroupEnum.日常操作)
@Permission(value = "sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmTranUB extends CustomForm {

    /**
     * Builds the list page: a search form whose values persist in the user's "FrmTranUB" buffer,
     * the search service call, and a grid with a remark line and a sign-off progress line under
     * each order row.
     */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        // 帮助
        UISheetHelp sheet = new UISheetHelp(page.getToolBar(this));
        sheet.addLine(as("针对销售单的数量、单价进行变更"));

        page.addCssFile("css/FrmMyWorkFlow.css");

        UIFooter footer = page.getFooter();
        footer.addButton(as("增加单据"), "FrmTranUB.appendStep1");

        // Opened here and closed in the finally block, so the buffer is released on every exit
        // path, including the early return when the search service fails.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUB");
        try {
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff).action(this.getClass().getSimpleName()).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // Phones hide the order-number search field by default. Other clients show it as an
            // optional field and use a separate "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getDate(as("单号起始"), "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Both date bounds default to today, so a first visit with no input only lists orders
            // dated today.
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.addBlock(style.getDate(as("单号截止"), "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(style.getString(as("变更单号"), "tb_no_")).display(display);
            search.addBlock(style.getString(as("销售单号"), "src_no_"));
            search.addBlock(style.getString(as("单据状态"), "status_").toMap(TBStatusEnum.statusMap));
            // This default is set before readAll reads the request and buffer, so only the
            // starting filter comes from this line.
            search.dataRow().setValue("status_", "-2");
            search.addBlock(style.getCodeName(as("客户简称"), "cus_code_", DialogConfig.showCusDialog()).placeholder(as("请点击获取客户")));
            search.loadConfig(this);
            // Reads the submitted or buffered values into search.dataRow(), which is then passed
            // unchanged as the search service's input.
            search.readAll(getRequest(), "submit");

            ServiceSign ssTranUB = TradeServices.SvrTranUB.search.callLocal(this, search.dataRow());
            // When the service fails, its message is put on the page and the grid is not built.
            if (ssTranUB.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataSet = ssTranUB.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataSet);

            ItField it = new ItField(grid);

            // 变更单号
            var col5 = new TBNoFieldNew(grid, as("变更单号"), "tb_no_", "status_").setShortName("");
            col5.setAlign("center");
            // Each order number links to modify with its tb_no_ as the tbNo parameter. modify
            // reads it back through page.getValue.
            col5.createUrl((dataRow, linkUrl) -> {
                linkUrl.setSite("FrmTranUB.modify");
                linkUrl.putParam("tbNo", dataRow.getString("tb_no_"));
            });

            // 单据日期
            var col7 = new StringField(grid, as("单据日期"), "tb_date_", 6);
            col7.setAlign("center");

            // 客户简称
            var col1 = new CusField(grid, as("客户简称"), "cus_code_", "Name_");
            col1.setAlign("center");

            // 建档人员
            var col6 = new UserField(grid, as("建档人员"), "create_user_", "User_");
            col6.setAlign("center");

            // 更新时间
            var col11 = new StringField(grid, as("更新时间"), "update_time_", 6);

            // 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue(as("备注")).setName(as("备注"));
            opera2.setShortName("");
            opera2.createUrl((dataRow, linkUrl) -> {
                // recNo() is the row's position in the grid's DataSet, so the link toggles only
                // that row's detail line with id "tr<recNo>_1".
                linkUrl.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataRow.dataSet().recNo()));
            });

            AbstractGridLine gridLine1 = grid.getLine(1);
            StringField fdBlank = new StringField(gridLine1, "", "blank");
            StringField remarkField = new StringField(gridLine1, as("备注"), "remark_", 2);
            // Remarks are escaped with escapeHtml before output, so markup typed into a remark
            // shows as text and is not rendered.
            remarkField.createText((dataRow, htmlWriter) -> {
                htmlWriter.print(escapeHtml(dataRow.getString("remark_")));
            });

            AbstractGridLine gridLine2 = grid.getLine(2);
            fdBlank = new StringField(gridLine2, "", "blank");
            fdBlank = new StringField(gridLine2, as("签核进度"), "check_record");

            // On phones the columns are packed into three stacked lines. On other clients the
            // master line keeps every column, and the extra lines are shown only when they have
            // content.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col5);
                grid.addLine().addItem(col7, col1).setTable(true);
                grid.addLine().addItem(col6, col11).setTable(true);
            } else {
                // Runs for each extra line before output and hides it when its field is empty for
                // the current record. Lines are told apart by whether their field list mentions
                // remark_ or check_record.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("remark_")) {
                        line.setVisible((!"".equals(((DataSet) line.dataSet()).getString("remark_"))));
                    }
                    if (line.getFields().toString().contains("check_record")) {
                        line.setVisible((!"".equals(((DataSet) line.dataSet()).getString("check_record"))));
                    }
                });
                // The span is the master-line field count minus one because the first cell of each
                // extra line holds the blank field. The second cell then fills the rest of the
                // row, for example 8 fields give a span of 7.
                gridLine1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                gridLine2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            return page;
        } finally {
            buff.close();
        }

    }

    /*
     * 选择客户
     */
    @Description("选择客户")
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            // The picker returns to appendHead, which expects the chosen customer in the "code"
            // request parameter.
            buff.setValue("selectTarget", "FrmTranUB.appendHead");
            buff.setValue("proirPage", "FrmTranUB");
            buff.setValue("selectTitle", as("选择客户"));
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    @Description("创建销售单变更单单头")
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUB")) {
            String cusCode = getRequest().getParameter("code");

            DataRow head = new DataRow();
            // The customer code is passed to the append service as given. An empty or missing code
            // is left for the service to reject.
            head.setValue("CusCode_", cusCode);
            ServiceSign ssTranUB = TradeServices.SvrTranUB.append.callLocal(this, head);
            if (ssTranUB.isFail(msg -> buff.setValue("msg", msg))) {
                return new RedirectPage(this, "FrmTranUB");
            }
            DataSet dataSet = ssTranUB.dataOut();
            // The service returns the new order number, which becomes the tbNo for modify, so
            // editing starts on the header just created.
            String tbNo = dataSet.getString("tb_no_");

            return new RedirectPage(this, "FrmTranUB.modify").put("tbNo", tbNo);
        }
    }

    // 修改
    @Description("修改")
    public IPage modify() throws WorkingException, DataException {
        UICustomPage page = new UICustomPage(this);
        // 标题
        UIHeader header = page.getHeader();
        // 帮助
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp sheet = new UISheetHelp(toolbar);
        sheet.addLine(as("修改销售单变更单"));

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUB.modify");
        try {
            // Takes tbNo from the request or the "FrmTranUB.modify" buffer. Later handlers
            // (saveData, deleteBody, appendBody, selectSales) read the same buffer key, so this
            // page must be visited before them.
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                page.setMessage(as("缓存出错，找不到要修改的销售单变更单号！"));
                return page;
            }

            // One download gives the header in head() and the order lines as records. Both the
            // form and the grid are filled from this dataOut.
            ServiceSign ssTranUB = TradeServices.SvrTranUB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (ssTranUB.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = ssTranUB.dataOut();
            String cusCode = dataOut.head().getString("cus_code_");
            ReportOptions rptOptions = new ReportOptions(this);
            // 1、得到此客户的定价类别
            CusInfoEntity cusEntity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new DataQueryException(as("找不到客户：%s"), cusCode));
            CusInfoEntity.OutUPLevelEnum outUpLevelEnum = cusEntity.getOutUPLevel_();
            // 2、得到此客户的定价级别
            UserPriceControlEnum upc = rptOptions.getUpControl(outUpLevelEnum);

            // createSearch
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            page.setSearchWaitingId(search.getId());

            // 保存按钮
            // 单据状态位0，允许保存
            ButtonField bt0 = new ButtonField(search.getButtons(), as("保存"), "status", "save");
            // Save is a plain button, so it never posts the form. Its click runs saveTran in the
            // page script, which sends the grid to saveData.
            bt0.setType("button").setOnclick("saveTran('FrmTranUB.saveData',this)");
            // 生效按钮
            ButtonField bt1 = new ButtonField(search.getButtons(), as("生效"), "status",
                    String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            // 作废按钮
            ButtonField bt2 = new ButtonField(search.getButtons(), as("作废"), "status",
                    String.valueOf(TBStatusEnum.已作废.ordinal()));
            // Void is also a plain button. Its click is handled by cancelAlter in the page script,
            // not by the readAll branch below.
            bt2.setType("button").setOnclick("cancelAlter(this)");

            // 撤销
            // 单据状态为0，即未生效的时候，不显示
            ButtonField bt3 = null;

            // The revoke button carries the current status when the order is 已送签, so submitting it
            // selects the undo-sign-off branch below. In every other status it carries 未生效 and
            // goes through update_status, which turns an effective order back into a draft.
            if (dataOut.head().getInt("status_") == TBStatusEnum.已送签.ordinal()) {
                // 已送签时，撤销按钮的值为已送签状态
                bt3 = new ButtonField(search.getButtons(), as("撤销"), "status", String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                bt3 = new ButtonField(search.getButtons(), as("撤销"), "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            }

            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // Returns the submitted status button, or null when the page was opened without one,
            // such as from a link or a redirect.
            ButtonField submit = search.readAll();

            if (submit != null) {
                // The button's data is a TBStatusEnum ordinal written as text. It is compared with
                // the ordinal of 已送签 to choose which service to call.
                int updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                    // 撤销送签
                    ServiceSign ssTranUBH = TradeServices.SvrTranUB.updateFlowHB.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (ssTranUBH.isFail()) {
                        page.setMessage(String.format(as("单据%s失败，原因%s"), submit.getName(), ssTranUBH.message()));
                    } else {
                        page.setMessage(String.format(as("单据%s成功"), submit.getName()));
                        // Updating the downloaded head in place lets the rest of this request show
                        // the order as a draft without downloading it again.
                        dataOut.head().setValue("Status_", 0);
                    }
                } else {
                    // 生效/作废/编辑保存/撤销生效
                    ServiceSign ssStatus = TradeServices.SvrTranUB.update_status.callLocal(this,
                            DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (ssStatus.isFail()) {
                        page.setMessage(String.format(as("单据%s失败，原因：%s"), submit.getName(), ssStatus.message()));
                    } else {
                        // A work_flow_ value in the result means the change was sent for sign-off.
                        // The message goes into the buffer and the page redirects to itself, so
                        // the reloaded page shows the new status and the message.
                        if (ssStatus.dataOut().head().hasValue("work_flow_")) {
                            buff.setValue("msg", as("单据送签成功！"));
                            return new RedirectPage(this, "FrmTranUB.modify").put("tbNo", tbNo);
                        } else {
                            page.setMessage(String.format(as("单据%s成功！"), submit.getName()));
                            // Only the local copy of the head gets the new status, and the status
                            // computed below reads it. As a result, the buttons and read-only
                            // settings already follow the change made in this request.
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    }
                }
            }

            StringField fdTB = new StringField(search, as("单别"), "TB_").setValue(TBType.UB.name()).setHidden(true);
            StringField fdStatus = new StringField(search, as("单据状态"), "Status_").setHidden(true);
            StringField fdNo = new StringField(search, as("单据号"), "tb_no_");
            fdNo.setReadonly(true);

            DateField fdDateTo = new DateField(search, as("单据日期"), "tb_date_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // 标注必填标识
            fdDateTo.setRequired(true);

            CodeNameField fdCus = new CodeNameField(search, as("客户简称"), "cus_code_").setNameField("CusName");
            fdCus.setReadonly(true);
            UserField fdUpdateUser = new UserField(search, as("更新人员"), "UpdateUser_", "UpdateName");
            fdUpdateUser.setReadonly(true);
            StringField fdUpdateTime = new StringField(search, as("更新时间"), "update_time_");
            fdUpdateTime.setReadonly(true);
            UserField fdCreateUser = new UserField(search, as("建档人员"), "CreateUser_", "CreateName");
            fdCreateUser.setReadonly(true);
            StringField fdRemark = new StringField(search, as("备注"), "remark_");

            // Everything below depends on this status: 未生效 keeps save, effective, void and edit
            // controls, while any other status makes the page read-only.
            TBStatusEnum status = ((TBStatusEnum) dataOut.head().getEnum("Status_", TBStatusEnum.class));
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle(as("修改"));
                // 撤销按钮删除
                search.getButtons().remove(bt3);
            } else {
                // Non-draft orders keep only the revoke button, and 已作废 orders lose that too, so a
                // voided order has no status buttons.
                header.setPageTitle(as("内容"));
                // 1、保存按钮删除
                search.getButtons().remove(bt0);
                // 2、生效按钮删除
                search.getButtons().remove(bt1);
                // 3、作废按钮删除
                search.getButtons().remove(bt2);
                // 4、撤销按钮删除
                if (status == TBStatusEnum.已作废) {
                    // 作废状态删除
                    search.getButtons().remove(bt3);
                }
            }

            // js文件
            page.addScriptFile("js/modifyDocument-7.js");
            // initTran receives the user's auto-save interval. For any status other than 未生效, the
            // script also locks the inputs, selects and checkboxes in the browser and removes the
            // icons inside spans in forms.
            page.addScriptCode((html) -> {
                // 非未生效状态时，表单设为只读
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                if (status != TBStatusEnum.未生效) {
                    html.println("$('form input').attr('readonly', true);");
                    html.println("$('form select').attr('disabled', true);");
                    html.println("$(\"[type='checkbox']\").attr('disabled', true);");
                    html.println("$('form span img').remove();");
                }
            });

            // A hidden dialog for the sign-off remark. Its confirm button sends the remark to
            // check through submitGrid's sibling submitCheck with the "FrmTranUB.check" target.
            page.appendContent(html -> {
                // 添加签核备注弹出框
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", as("签核备注："));
                html.println("placeholder='%s' />", as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranUB.check\")'>%s</button>", as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 编辑单价后，自动更新金额
            page.addScriptFunction(html -> {
                // Recomputes a line's amount as quantity times price. For example, num_ 3 and
                // price_ 2.5 give OriAmount_ "7.5000", and input that is not numeric gives 0.
                html.print("function onGridEdit(self) {");
                html.print("    var row = new GridRow($(self).closest('tr'));");
                html.print("    var oriAmount = Number(row.get('num_')) * Number(row.get('price_'));");
                html.print("    row.set('OriAmount_', isNaN(oriAmount) ? 0 : oriAmount.toFixed(4));");
                html.print("}");
            });

            // 签核提示
            UICustomPage htmlMsg = DitengCommon.workFlowAltert(page, buff);
            if (htmlMsg != null) {
                return htmlMsg;
            }

            search.setRecord(dataOut.head());
            // 缓存客户代码，查询客户代码用
            buff.setValue("cusCode", dataOut.head().getString("cus_code_"));

            // createGrid
            UIForm acform = new UIForm(page.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmTranUB.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);

            // 主表字段设置
            StringField col2 = new StringField(grid, as("序"), "it_", 2);
            col2.setAlign("center");
            col2.setShortName("");
            // 来源销售单号
            var col3 = new TBLinkField(grid, as("销售单号"), "src_no_", "src_it_");
            col3.setAlign("center");
            // 商品编号code_
            var col4 = new StringField(grid, as("商品编号"), "part_code_", 5);
            // 品名规格
            DescSpecField col47 = new DescSpecField(grid, as("品名规格"), "part_code_");
            col47.setAlign("center");
            // 原始单价
            var col41 = new DoubleField(grid, as("原单价"), "src_price_", 4);
            col41.setAlign("center");
            // 单价
            var col8 = new DoubleField(grid, as("单价"), "price_", 4);
            col8.setAlign("center");
            // 如果状态是未生效且允许修改，才能修改，否则只能读取
            col8.setReadonly(status != TBStatusEnum.未生效 || upc != UserPriceControlEnum.upReadWrite);

            // 金额自动计算
            col8.getEditor().setOnUpdate("onGridEdit()");

            // A width of 0 hides both the original and new price columns, while the amount column
            // stays.
            if (upc == UserPriceControlEnum.upHide) {
                col41.setWidth(0);
                col8.setWidth(0);
            }

            var col5 = new DoubleField(grid, as("原数量"), "src_num_", 0);
            col5.setAlign("center");
            // 数量
            var col6 = new DoubleField(grid, as("数量"), "num_", 4);
            col6.setAlign("center");
            var col42 = new DoubleField(grid, as("金额"), "OriAmount_", 4);
            // 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue(as("备注")).setName(as("备注"));
            opera2.setShortName("");
            opera2.createUrl((dataRow, linkUrl) -> {
                linkUrl.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataRow.dataSet().recNo()));
            });

            // createLineField
            AbstractGridLine lineRemark = grid.getLine(1);
            StringField fdBlank = new StringField(lineRemark, "", "blank");
            // 未生效时备注可编辑
            StringField remarkField = new StringField(lineRemark, as("备注"), "remark_", 2);
            remarkField.createText((dataRow, htmlWriter) -> {
                // In a draft, each remark cell gets an id with its record number so the page
                // script can find and edit it. Other statuses only print the escaped text.
                if (status == TBStatusEnum.未生效) {
                    remarkField.setId(String.format("remark_%s", dataRow.dataSet().recNo()));
                    remarkField.setName(as("备注"));
                }
                htmlWriter.print(escapeHtml(dataRow.getString("remark_")));
            });

            // 未生效状态下才能修改备注
            remarkField.setReadonly(status != TBStatusEnum.未生效);

            lineRemark.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // 删除
            OperaField fdDelete = null;
            // The delete column exists only for drafts. Its link passes the line's it_ to
            // deleteAlter, which posts to deleteBody.
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((dataRow, linkUrl) -> {
                    linkUrl.setSite(String.format("javascript:deleteAlter('FrmTranUB.deleteBody',%s)", dataRow.getInt("it_")));
                });
            }

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(col2, col47, fdDelete);
                grid.addLine().addItem(col41, col8).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(remarkField, col4).setTable(true);
                grid.addLine().addItem(col42).setTable(true);
            } else {
                // On non-phone clients every extra line is hidden when the current record's
                // remark_ is empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible((!"".equals(((DataSet) line.dataSet()).getString("remark_"))));
                });
            }

            // createfoot
            UIFooter footer = page.getFooter();
            // New lines can only be added to a draft, so the footer link to selectSales appears
            // only in that status.
            if (status == TBStatusEnum.未生效) {
                // 未生效时允许新增
                footer.addButton(as("增加"), "FrmTranUB.selectSales");
            }

            UISheetUrl urlCheck = new UISheetUrl(toolbar);
            // flowIt comes from the request, as in the redirects from check that put it in the
            // URL. It tells the workflow buttons which sign-off step they act on.
            final String flowIt = getRequest().getParameter("flowIt");

            // The sign-off record link and the approval buttons appear only while the order is
            // 已送签.
            if (dataOut.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                urlCheck.addUrl().setName(as("查看签核记录"))
                        .setSite(String.format("javascript:showIFrameDialog('%s','FrmTranUB.showFlowRecord?TBNo=%s')",
                                as("销售单变更单签核记录"), tbNo));
                page.addCssFile("css/FrmMyWorkFlow.css");
                page.addScriptFile("js/jSignature/jSignature.min.js");
                //跳转审批页面模块
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmTranUB.check");
            }

            // 左侧栏 点击跳转到打印界面，要将Status_ 状态参数传过去，判断作废单据
            UISheetUrl url1 = new UISheetUrl(toolbar);
            url1.setCaption("打印报表");
            // The status ordinal goes with the print link so that sendPrint can apply the draft
            // printing rules without another download.
            url1.addUrl().setSite("FrmTranUB.sendPrint")
                    .putParam("status", String.valueOf(status.ordinal()))
                    .putParam("tbNo", tbNo)
                    .putParam("class", "TExportTranUB")
                    .putParam("printClassName", "TRptTranUB")
                    .putParam("type", "TranUB")
                    .setName(as("打印销售单变更单"));

            // 设置提示信息
            var msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return page;
    }

    // 选择客户的销售单
    @Description("选择客户的销售单")
    public IPage selectSales() throws DataException {
        UICustomPage page = new UICustomPage(this);
        // 标题
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranUB.modify", as("修改"));

        page.addScriptCode((html) -> {
            // trCheck is a page-script function run on load. Its code is not part of this page.
            html.println("trCheck();");
        });
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUB.modify");
        try {
            String cusCode = page.getValue(buff, "cusCode");

            // createSearch
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_selectSales_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(as("销售单号"), "TBNo_")));
            search.addBlock(style.getDate(as("单号起始"), "TBDate_From").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.addBlock(style.getDate(as("单号截止"), "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(style.getString(as("品名搜索"), "Desc_"));
            search.addBlock(style.getString(as("规格搜索"), "Spec_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The customer code and the order number are set after readAll, so request values
            // cannot change which customer or which change order the search is for.
            search.dataRow().setValue("CusCode_", cusCode);
            search.dataRow().setValue("tb_no_", page.getValue(buff, "tbNo"));

            ServiceSign ssTranUB = TradeServices.SvrTranUB.selectSales.callLocal(this, search.dataRow());
            if (ssTranUB.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataSet = ssTranUB.dataOut();

            // createGrid
            ReportOptions rptOptions = new ReportOptions(this);
            // 1、得到此客户的定价类别
            CusInfoEntity cusEntity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new DataQueryException(as("找不到客户：%s"), cusCode));
            CusInfoEntity.OutUPLevelEnum outUpLevelEnum = cusEntity.getOutUPLevel_();
            UserPriceControlEnum upc = rptOptions.getUpControl(outUpLevelEnum);
            // 开始拼接表单
            UIForm form1 = new UIForm(page.getContent());
            form1.setId("form2");
            form1.setAction("FrmTranUB.appendBody");

            // createGrid
            DataGrid grid = page.createGrid(form1, dataSet);
            StringField field = new StringField(grid, as("选择"), "checkbox", 2);
            field.setAlign("center");
            field.setShortName("");
            field.createText((dataRow, htmlWriter) -> {
                // Each checkbox value is the sales order number and line number joined by a
                // backtick. appendBody splits on that backtick, so "S`3" becomes src_no_ "S" and
                // src_it_ "3".
                htmlWriter.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\" />",
                        dataRow.getString("TBNo_"), dataRow.getString("It_")
                );
            });
            ItField fdIt = new ItField(grid);
            // 销售单号
            var col1 = new TBLinkField(grid, as("销售单号"), "TBNo_", "It_");
            // 商品编号
            var col7 = new StringField(grid, as("商品编号"), "PartCode_", 5);
            // 品名
            DescSpecField col48 = new DescSpecField(grid, as("品名规格"), "PartCode_");
            col48.setAlign("center");

            // 单据日期
            var col5 = new StringField(grid, as("销售单日期"), "TBDate_", 6);
            col5.setAlign("center");

            // 单价
            var col2 = new StringField(grid, as("单价"), "OriUP_", 6);
            col2.setAlign("center");
            if (upc == UserPriceControlEnum.upHide) {
                col2.setWidth(0);
            }
            // 数量
            var col3 = new StringField(grid, as("数量"), "Num_", 6);
            col3.setAlign("center");
            // 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3).setField("opera2").setValue(as("备注")).setName(as("备注"));
            opera2.setShortName("");
            opera2.createUrl((dataRow, linkUrl) -> {
                linkUrl.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataRow.dataSet().recNo()));
            });

            // createLineField
            AbstractGridLine lineRemark1 = grid.getLine(1);
            StringField remark1 = new StringField(lineRemark1, "", "blank");
            StringField remarkM = new StringField(lineRemark1, as("备注"), "Remark_", 2);
            remarkM.createText((dataRow, htmlWriter) -> {
                htmlWriter.print(escapeHtml(dataRow.getString("Remark_")));
            });
            // The remark cell spans every master-line column except the first, which holds the
            // blank field.
            lineRemark1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(field, fdIt, col1);
                grid.addLine().addItem(col5, col2).setTable(true);
                grid.addLine().addItem(col3, remarkM).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible((!"".equals(((DataSet) line.dataSet()).getString("remark_"))));
                });
            }

            // createfoot
            UIFooter footer = page.getFooter();

            // The footer's check-all control selects every checkbox named checkBoxName in the
            // grid.
            footer.setCheckAllTargetId("checkBoxName");

            footer.addButton(as("保存"), "javascript:submitForm('form2')");

            // 显示信息
            var msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return page;
    }

    @Description("保存单据")
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The posted JSON is loaded as a DataSet and given to the save service as it is, so its
        // fields must match what the service reads.
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUB.modify")) {
            // The order number comes only from the buffer that modify fills. A missing value is
            // treated as empty, and the save is refused before any service call.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            ServiceSign ssTranS = TradeServices.SvrTranUB.save.callLocal(this, dataSet);
            if (ssTranS.isFail(rm::setMessage)) {
                getResponse().getWriter().print(rm);
                return null;
            }

            rm.setResult(true);
            rm.setMessage(as("保存成功！"));
        }
        return new JsonPage(this).setData(rm);
    }

    @Description("删除销售单变更单单身")
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog page = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUB.modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            // stopRun throws DataValidateException when the buffered order number is empty, so the
            // delete service is never called without one.
            DataValidateException.stopRun(as("缓存出错，找不到销售变更单号！"), "".equals(tbNo));

            // 调用删除服务
            ServiceSign ssTranUB = TradeServices.SvrTranUB.deleteBody.callLocal(this, DataRow.of("tbNo", tbNo, "it", it));
            if (ssTranUB.isFail()) {
                rm.setMessage(ssTranUB.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(as("删除成功！"));
            }
        }

        getResponse().getWriter().print(rm);
        return null;
    }

    @Description("创建销售单变更单单身")
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUB.modify")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if ((items == null) || (items.length == 0)) {
                buff.setValue("msg", as("请先勾选需要添加的明细"));
                return new RedirectPage(this, "FrmTranUB.selectSales");
            }

            DataSet dataIn = new DataSet();
            for (var item : items) {
                // Each value is split on the backtick that selectSales puts between the order
                // number and the line number. Each checked item becomes one input record.
                String[] split = item.split("`");
                dataIn.append().setValue("src_no_", split[0]).setValue("src_it_", split[1]);
            }

            // The target order number goes with the lines so the service knows which change order
            // receives them.
            dataIn.setValue("tbNo", buff.getString("tbNo"));

            ServiceSign ssTranUB = TradeServices.SvrTranUB.appendBody.callLocal(this, dataIn);
            if (ssTranUB.isFail()) {
                buff.setValue("msg", ssTranUB.dataOut().message());
                return new RedirectPage(this, "FrmTranUB.selectSales");
            } else {
                return new RedirectPage(this, "FrmTranUB.modify").put("tbNo", buff.getString("tbNo"));
            }
        }
    }

    /**
     * Records one sign-off decision for the order named in the posted form. Each problem redirects
     * back to modify with tbNo and flowIt in the URL and a message in the modify buffer, except a
     * missing order number, which goes to the list.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUB.modify");
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranUB")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // 拒签时必须填写备注
            if ("0".equals(isAgree) && ((remark == null) || ("".equals(remark)))) {
                buff.setValue("msg", as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmTranUB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // With no order number there is no modify page to return to, so the message goes to
            // the list page's buffer.
            if (Utils.isEmpty(tbNo)) {
                buffS.setValue("msg", as("单据编号为空，无法执行此操作，请重新点击单号进入"));
                return new RedirectPage(this, "FrmTranUB");
            }

            DataSet dataIn = new DataSet();
            // The order number and step go on the one appended record. The decision, remark and
            // order type go on the head.
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head();
            headIn.setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));

            // When signature sign-off is on, reuse needs a number of days and an approval needs a
            // signature. Both are checked here before the workflow service is called.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                if ("true".equals(isReuse) && (Utils.isEmpty(expirationTime))) {
                    buff.setValue("msg", as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmTranUB.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmTranUB.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign ssObj = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (ssObj.isFail()) {
                buff.setValue("msg", ssObj.message());
                return new RedirectPage(this, String.format("FrmTranUB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // Marks in the modify buffer that a sign-off was just recorded, then reloads the order
            // without flowIt.
            buff.setValue("work_flow_", true);

            return new RedirectPage(this, "FrmTranUB.modify" + "?tbNo=" + tbNo);
        }
    }

    // 显示签核记录
    public IPage showFlowRecord() {
        UICustomPage page = new UICustomPage(this);

        page.addCssFile("css/TFrmTranBC_updateFinish.css");

        page.addScriptCode((html) -> {
            html.print("$('header').hide();");
        });

        String tbNo = getRequest().getParameter("TBNo");
        if ((tbNo == null) || ("".equals(tbNo))) {
            page.setMessage(as("调用错误，必须传入单据编号！"));
            return page;
        }

        // 调用签核服务
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        // The order number is the only input to the workflow download service. An empty head in
        // the result is shown as having no records.
        svr.dataIn().head().setValue("TBNo_", tbNo);

        if (!svr.exec()) {
            page.setMessage(svr.message());
            return page;
        }
        DataRow cdsTranH = svr.dataOut().head();

        if (cdsTranH.size() == 0) {
            page.setMessage(as("暂无签核记录"));
            return page;
        }

        // 签核信息
        UISheetLine sheet1 = new UISheetLine(page.getContent());
        sheet1.setCaption(as("签核信息"));

        UIComponent sheet1Line1 = new UIComponent(sheet1);
        new UIText(sheet1Line1).setText(String.format(as("单据编号：%s"), tbNo));

        UIComponent sheet1Line2 = new UIComponent(sheet1);
        new UIText(sheet1Line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        UIComponent sheet1Line3 = new UIComponent(sheet1);
        new UIText(sheet1Line3).setText(String.format(as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));

        // 签核记录
        UIComponent sheet1Line4 = new UIComponent(sheet1);
        new UIText(sheet1Line4).setText("<hr>" + as("签核记录："));
        // The record text is escaped first and then each escaped "<br>" is turned back into a real
        // break. For example, "a<br>b" becomes "a&lt;br&gt;b" and then "a<br>b", so line breaks
        // are the only markup that survives.
        new UIText(sheet1Line4).setText(escapeHtml(cdsTranH.getString("Remark")).replace("&lt;br&gt;", "<br>"));
        new UIText(sheet1Line4).setText("<hr>");

        return page;
    }

    /**
     * Streams the PDF for the order given by the tbNo parameter. When the report data cannot be
     * built, a PDF holding the error message is written in its place.
     */
    public void exportPdf_STD_UB24_A4_01() throws IOException, DocumentException, DataValidateException, TBNoNotFindException {
        // 报表打印
        String tbNo = getRequest().getParameter("tbNo");

        SvrTranUB server = SpringBean.get(SvrTranUB.class);
        DataSet dataOut = server.getReportData(this, DataRow.of("tb_no_", tbNo));

        if (!dataOut.isFail()) {
            TranSTD_UB24_A4_01_Report export = new TranSTD_UB24_A4_01_Report(getResponse());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(dataOut.message());
        }
    }

    /**
     * 打印接收页 发送参数给js处理
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranUB.modify?tbNo=%s", tbNo);
            // 如果当前单据为草稿单则判断是否允许打印
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        getUserCode(), "FrmTranUB.modify")) {
                    // 启用报表安全管理功能时，未审核单据不得打印
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                    // 是否允许打印草稿单
                    TAppTBOptions options = SpringBean.get(TAppTBOptions.class);
                    DataSet dataOut = options
                            .GetAllowDraftPrint(this,
                                    DataRow.of("TB_", TBType.UB.name()));
                    if (dataOut.isFail()) {
                        buff1.setValue("msg", dataOut.message());
                        return new RedirectPage(this, url);
                    }
                    // The option is read for the UB order type. A false AllowDraftPrint_ stops the
                    // print and returns to the order with a message.
                    if (!dataOut.head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", as("当前单别草稿单不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }

            // 执行打印
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.UB.name());
            buff.setValue("tableName", "t_tranb1_change_h");
            buff.setValue("lastUrl", url);

            // 存储打印相关参数
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The parameter values become JSON keys and values. With the link from modify,
            // printClassName "TRptTranUB" and type "TranUB" produce the entry
            // "TRptTranUB":"TranUB".
            params.put(getRequest().getParameter("printClassName"),
                    getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes the five characters that are special in HTML text and attributes. For example, "a<b
     * & 'c'" becomes "a&lt;b &amp; &#39;c&#39;", and null becomes an empty string so callers can
     * print the result directly.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

}
