/*
 * Builds the edit-or-view page for one goods receipt (document type AB), whose number is read from
 * the user's form buffer. execute downloads the document through serviceDownload, builds the
 * header fields and status buttons, and runs any status change the request submitted. It then
 * downloads the document again, so the detail grid, attachments, footer, toolbar and print links
 * all reflect the resulting status. The caller must set the owner form, the page and the service
 * names through the setters before calling execute. The status value (0 draft, 1 effective, 2 in
 * approval, -1 void) decides which columns are editable and which actions appear. Plugins
 * implementing the nested interface can add print links and menu entries.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.ord.services.TAppTranAB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableABQualityManage;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableStockCWReport;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.BillSource;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.entity.QCType;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

/**
 * Prototype scope gives every bean lookup a new instance, so the owner, page and service names set
 * per request stay with that instance. The serviceUpdateStatus value that execute may overwrite
 * also stays with that instance.
 */
@Component
@Scope("prototype")
public class TFrmTranAB_modify_document {
    /**
     * Every section, script and dialog is attached to this page, and execute returns it on all
     * paths except the queue-progress, redirect and workflow-alert cases.
     */
    protected UICustomPage jspPage;
    private AbstractForm owner;
    /**
     * Service id called twice in execute with TBNo_ in the head. Its dataOut head holds the
     * document header, and its records are the detail lines.
     */
    private String serviceDownload;
    private String serviceModify;
    /**
     * Service id that execute calls with Status_ and TBNo_ for effect, void and return-to-draft.
     * execute replaces it with TAppTranAB.splitTranUpdateStatus when inspection results contain
     * returned quantities.
     */
    private String serviceUpdateStatus;
    @Autowired
    private SqlmqContainer sqlmqContainer;
    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private QueueGroupPage groupPage;

    /**
     * Runs in this order: check the buffer and transfer state, download, build header and buttons,
     * apply a submitted status change, download again, then add scripts, dialogs, grid,
     * attachments, footer, toolbar and print links. Building in this order makes every later part
     * use the reloaded status.
     */
    public IPage execute() throws WorkingException, DataValidateException {
        // The buffer is keyed by user code plus "TFrmTranAB.modify", and try-with-resources closes
        // it on every return path, including the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, owner.getUserCode(), "TFrmTranAB.modify")) {
            // 提取进货单单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number in the buffer nothing can be downloaded, so only the error
            // message is shown.
            if ("".equals(tbNo)) {
                this.jspPage.setMessage(Lang.as("缓存出错，找不到要修改的进货单单号！"));
                return this.jspPage;
            }
            // 判断是否提转中
            String toBill = owner.getRequest().getParameter("toBill");
            // toBill is used as an index into ToBillTypeEnum.values(). Only the 抛转中 (transfer in
            // progress) value triggers the queue lookup; an empty parameter skips it.
            if (!Utils.isEmpty(toBill) && ToBillTypeEnum.values()[Integer.parseInt(toBill)] == ToBillTypeEnum.抛转中) {
                // The bean name is built as "billSource" plus "AB", which gives "billSourceAB".
                BillSource bean = SpringBean.get("billSource" + TBType.AB.name(), BillSource.class);
                var project = bean.getProject(owner, tbNo, TBType.AB);
                Optional<SqlmqGroupData> group = this.sqlmqContainer.inProgress(project);
                // When the project still has a running queue group, the progress page is returned
                // instead of the form. Otherwise execution falls through to the normal edit page.
                if (group.isPresent()) {
                    UICustomPage content = new UICustomPage(owner);
                    UIHeader head = content.getHeader();
                    head.setPageTitle(Lang.as("修改进货单"));
                    head.addLeftMenu("TFrmTranAB", Lang.as("进货单"));
                    return this.groupPage.execute(content, group.get());
                }
            }
            // 准备form对象for主表
            UIFormHorizontal search = this.jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            // Links the page's waiting indicator to the header form, whose id was set to "search"
            // just above.
            this.jspPage.setSearchWaitingId(search.getId());
            // 是否启动权限控制
            ReportOptions report = new ReportOptions(owner);
            // showInUP has three effects used throughout the page: upHide hides every price column
            // and total, only upReadWrite makes discount, price and package price editable, and
            // any other value shows prices read-only.
            UserPriceControlEnum showInUP = report.getShowInUP();
            // 取出头信息
            LocalService svr1 = new LocalService(this.owner, this.serviceDownload);
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            // The first download supplies supCode, the header fields and the QC check; on failure
            // the service message becomes the page's only content.
            if (!svr1.exec()) {
                this.jspPage.setMessage(svr1.message());
                return this.jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            // Kept for the quick-entry footer button, which passes the supplier code to
            // showRapidInput.
            String supCode = dataOut.head().getString("SupCode_");
            this.initHeadFields(search, showInUP, dataOut);

            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            // Type "button" stops a normal submit, so saving happens only through the saveTran
            // script call.
            bt0.setType("button").setOnclick("saveTran('TFrmTranAB.saveData',this)");
            // 1、【生效】按钮权限
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            // 2、【作废】按钮权限
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            // 3、【撤销】按钮权限
            ButtonField bt3;
            // For a document in approval (status 2), revoke submits 2, which withdraws the
            // workflow. For any other status it submits 0, which returns the document to draft.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // 是否有需要质检的明细，启动ERP验退控制
            boolean existsCheckQC = dataOut.records().stream().filter(i -> i.getInt("QCType_") > QCType.免检.ordinal())
                    .count() > 0;
            // 未启用定制插件时才做质检处理
            if (existsCheckQC && !PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class)) {
                // 判断存在质检单,不存在质检单，提示
                DataSet qcOut = SpringBean.get(TAppTranAB.class).checkTranABExistsQC(owner,
                        DataRow.of("TBNo_", tbNo));
                // With inspection records, an unfinished one blocks effect with a message, and
                // returned quantities switch to the splitting service. When neither applies,
                // effect stays a normal submit. Without any inspection record, effect only shows a
                // reminder to send the goods for inspection.
                if (qcOut.head().getBoolean("existsCheck")) {
                    // 存在质检单：（1）存在未生效的质检单，则明确提示（2）存在验退数量，则启动验退
                    if (qcOut.head().getBoolean("existsNotFinal")) {
                        bt1.setOnclick(String.format("showInfo('%s')", Lang.as("存在未生效的检验单，请确认")));
                        bt1.setType("button");
                    } else if (qcOut.head().getBoolean("existsFailNum")) {
                        // This overwrite is read a few steps later in the same call, when the
                        // submitted status 1 is sent to the update service.
                        this.serviceUpdateStatus = "TAppTranAB.splitTranUpdateStatus";
                        bt1.setOnclick("existsQCupdateStatus(this)");
                        bt1.setType("button");
                    }
                } else {
                    bt1.setOnclick(String.format("showInfo('%s')", Lang.as("存在需要送检的商品，请确认")));
                    bt1.setType("button");
                }
            }
            // 用于切换按钮
            ButtonField submit = search.readAll();
            // 生效|作废|撤消的处理
            if (submit != null) {
                // Holds 1 (effect), -1 (void), 0 or 2 (revoke), taken from the value given to the
                // pressed button.
                int updateStatus = Integer.parseInt(submit.getData());
                // 撤销送签中的流程
                if (updateStatus == 2) {
                    // Value 2 goes to updateFlowH_B with only the document number, to withdraw the
                    // approval flow instead of setting a status directly.
                    LocalService svr = new LocalService(owner, StockServices.TAppTranAB.updateFlowH_B.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr.exec()) {
                        this.jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                    } else
                        this.jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                } else {
                    // Uses serviceUpdateStatus as it stands at this point, possibly the splitting
                    // service chosen above.
                    LocalService svr = new LocalService(owner, this.serviceUpdateStatus);
                    svr.dataIn().head().setValue("Status_", updateStatus);
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    if (!svr.exec()) {
                        this.jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                    } else {
                        // 返回了流程单WorkFlow_，则直接发起流程处理
                        if (svr.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(owner, "TFrmTranAB.modify").put("tbNo", tbNo);
                        } else {
                            this.jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                            // 重新赋值
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    }
                }
            }

            // 取出头信息
            LocalService svr3 = new LocalService(this.owner, this.serviceDownload);
            svr3.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                this.jspPage.setMessage(svr3.message());
                return this.jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());

            // 加载页面脚本
            int status = dataOut.head().getInt("Status_");
            this.jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
            this.jspPage.addScriptFile("js/modifyDocument-7.js");
            this.jspPage.addScriptFile("js/pur/TFrmTranAB_modify-2.js");

            // Passes the quotation-grade switch, the price decimal setting for AB documents, the
            // status and the auto-save interval to the page scripts loaded above.
            this.jspPage.addScriptCode(html -> {
                boolean supply = SupplyQuotationGrade.isOn(owner);
                html.println("Application.SupplyQuotationGrade=%s;", supply);
                html.println("Application.oriUPPoint=%s;", TbUtils.getTBOriUPPoint(owner, TBType.AB));
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(owner));
            });

            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            // 给【生成领料单】css添加一个操作的窗口(隐藏)
            this.jspPage.appendContent(html -> {
                html.println("<div id='createBA' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");
                html.println("<input type='hidden' id='newDeptCode' name='newDeptCode'/>");
                html.println("%s<input id='newDeptName' name='newDeptName'", Lang.as("领料部门："));
                html.println("readonly='readonly' placeholder='%s' />", Lang.as("请点击选择领料部门"));
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('newDeptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                // Only with the customer plugin from CustomerList does the dialog also ask for a
                // receive/dispatch category, using category type '1'.
                if (PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class)) {
                    html.println("<div>");
                    html.println("<input type='hidden' id='newRDCode' name='newRDCode'/>");
                    html.println("%s<input id='newRDName' name='newRDName'", Lang.as("收发类别："));
                    html.println("readonly='readonly' placeholder='%s' />", Lang.as("请点击选择收发类别"));
                    html.println("<span>");
                    html.println("<a href=\"javascript:showReceiveDispatchDialog('newRDCode,newRDName','1')\">");
                    html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                    html.println("</a>");
                    html.println("</span>");
                    html.println("</div>");
                }

                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitBA()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 给签核备注css添加一个操作的窗口(隐藏)
            this.jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"TFrmTranAB.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 存在流程提示页面时直接返回
            UICustomPage workFlowPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (Objects.nonNull(workFlowPage))
                return workFlowPage;

            UIHeader header = jspPage.getHeader();
            // A draft keeps save, effect and void and drops revoke. Every other status becomes
            // read-only view. A void document (-1) also loses revoke, so it shows no status
            // buttons at all.
            if (status == 0) {
                header.setPageTitle(Lang.as("修改进货单"));
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看进货单"));
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1)
                    search.getButtons().remove(bt3);
            }

            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(owner);
            MyOss myOss = new MyOss(owner);
            // When attachments exist, the grid form is wrapped in a group box with class tbList;
            // otherwise it sits directly in the content.
            DataSet partFile = myOss.getFileLinkList(tbNo, true);
            UIForm acform;
            if (!partFile.eof()) {
                UIGroupBox box = new UIGroupBox(this.jspPage.getContent());
                box.setCssClass("tbList");
                acform = new UIForm(box);
            } else {
                acform = new UIForm(this.jspPage.getContent());
            }
            // The same form posts line deletions to TFrmTranAB.deleteBody and is handed to the
            // workflow buttons in setBottomInfo. The empty hidden flow fields are there for those
            // buttons to fill.
            acform.setId("deleteBody");
            acform.setAction("TFrmTranAB.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            // 明细信息
            setDataGrid(acform, showInUP, dataOut, status, multiQuote);

            // 附件信息
            UIFilesList filesList = new UIFilesList(this.jspPage.getContent(), "TFrmTranAB.upload",
                    new UrlRecord().setSite("TFrmTranAB.uploadFile").putParam("tbNo", tbNo)
                            .putParam("status", String.valueOf(status)).getUrl());
            filesList.setFormId("TFrmTranAB");
            filesList.addHidden("tbNo", tbNo);
            filesList.addHidden("status", String.valueOf(status));
            filesList.setDataSet(partFile);
            filesList.getDonwloadUrl().putParam("tbNo", tbNo).putParam("status", String.valueOf(status));

            setBottomInfo(acform, status, supCode, tbNo);

            UIToolbar toolbar = jspPage.getToolBar();
            PageHelp.get(toolbar, "TFrmTranAB.modify");
            // The totals section is built only when the document has detail lines.
            if (dataOut.size() > 0) {
                setDataInfo(toolbar, dataOut, showInUP, multiQuote);
            }
            // Depends on the header warehouse; when true, setOperaInfo adds the warehouse entry
            // application link.
            boolean isCwCodeRepair = DitengCommon.checkCwCodeRepair(owner, dataOut.head().getString("WHCode_"));
            // 操作
            setOperaInfo(status, toolbar, tbNo, dataOut, isCwCodeRepair);

            // 打印/导出
            if (dataOut.size() > 0 && !owner.getClient().isPhone()) {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.setCaption(Lang.as("打印导出"));
                initPrintReport(section, dataOut.head(), tbNo, new ExportFile(svr1.service(), svr1.getExportKey()));
            }

            // 更新缓存数据
            updateBuffer(buff, dataOut);
            // A message parked before a redirect is shown once and then cleared, so a later reload
            // does not repeat it.
            String msg = this.jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return this.jspPage;
        }
    }

    /**
     * Footer buttons for adding lines appear only on drafts, and never for two specific user
     * codes. Workflow buttons appear only for documents in approval.
     */
    private void setBottomInfo(UIForm acform, int status, String supCode, String tbNo) {
        // 底部按钮
        UIFooter footer = this.jspPage.getFooter();
        if (status == 0 && !("17100522".equals(owner.getUserCode()) || "20100611".equals(owner.getUserCode()))) {
            footer.addButton(Lang.as("增加"), "TFrmTranAB.selectProduct");
            AppClient client = owner.getClient();
            if (client.isPhone()) {
                footer.addButton(Lang.as("扫描"), "TWebScanBarcode");
            }
            // 判断是否PC，启用快录录入
            if (!owner.getClient().isPhone()) {
                // Quick entry is PC-only and opens showRapidInput with the supplier code and type
                // 'AB'.
                footer.addButton(String.format("<font color='#8C0044'>%s</font>", Lang.as("快录")),
                        String.format("javascript:showRapidInput('%s', 'AB')", supCode));
            }
        }
        // 流程的操作按钮
        String flowIt = owner.getRequest().getParameter("flowIt");
        if (status == 2) {
            // The flowIt request parameter and the deleteBody form go to the shared workflow
            // helper, with TFrmTranAB.check as the approval target.
            WorkflowConfig.addWorkflowButton(owner, tbNo, flowIt, footer, acform, "TFrmTranAB.check");
        }
    }

    /**
     * Most editable columns are read-only unless the status is 0. Price columns further depend on
     * showInUP, and optional columns are hidden by setting width 0. Phone clients get a row-by-row
     * card layout; other clients get the column set managed by GridColumnsManager.
     */
    private void setDataGrid(UIForm acform, UserPriceControlEnum showInUP, DataSet dataOut, int status,
                             boolean multiQuote) {
        DataGrid grid = new DataGrid(acform);
        grid.setDataSet(dataOut);
        grid.setId("grid");
        // A page size of 10000 keeps all detail lines of a document on one page.
        grid.getPages().setPageSize(10000);
        AbstractField it = new StringField(grid, Lang.as("序"), "It_", 2).setReadonly(true).setAlign("center");
        it.setShortName("");
        AbstractField col14 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
        DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col1.setShortName("");
        StringField col13 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        StringField col2 = new StringField(grid, Lang.as("仓别"), "CWCode_", 5);
        col2.setOnclick("selectCWCode(this)");
        // Adds PartCode_ to the warehouse editor's data fields alongside the warehouse code, for
        // selectCWCode to use.
        col2.getEditor().getDataField().add("PartCode_");
        // 只读的条件：订单尚名新增状态
        col2.setReadonly(status != 0);
        // 默认仓位
        StringField col18 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 6);
        col18.setReadonly(status != 0);
        // 包装量
        DoubleField col10 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
        // 启用包装件数录入
        boolean showNum1 = EnablePackageNumInput.isOn(owner);
        DoubleField col3 = new DoubleField(grid, Lang.as("件数"), "Num1_", 3);
        col3.getEditor().setOnUpdate("onGridEdit()");
        // 只读的条件：订单尚名新增状态或者未启用包装件数录入
        col3.setReadonly(status != 0 || !showNum1);
        DoubleField col4 = new DoubleField(grid, Lang.as("入库数量"), "Num_", 3);
        col4.getEditor().setOnUpdate("onGridEdit()");
        col4.setReadonly(status != 0);
        // 验退启用控制
        String value = Application.getBean(EnableABQualityManage.class).getValue(owner);
        boolean isQualityManage = !"".equals(value);
        DoubleField col11 = new DoubleField(grid, Lang.as("验退数量"), "QCRetNum_", 4);
        col11.setReadonly(status != 0 || !isQualityManage);
        // 质检类型
        RadioField col24 = new RadioField(grid, Lang.as("检验类型"), "QCType_", 4);
        col24.add(QCType.values());

        DoubleField col5 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
        DoubleField col7 = new DoubleField(grid, Lang.as("折数"), "Discount_", 3);
        col7.getEditor().setOnUpdate("onGridEdit()");
        // Discount and unit price are editable only on a draft with upReadWrite. Edits call
        // onGridEdit() so the page can recalculate.
        col7.setReadonly(status != 0 || showInUP != UserPriceControlEnum.upReadWrite);
        col7.setFormat("0.##");
        DoubleField col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
        col6.getEditor().setOnUpdate("onGridEdit()");
        col6.setReadonly(status != 0 || showInUP != UserPriceControlEnum.upReadWrite);

        DoubleField col8 = new DoubleField(grid, Lang.as("合计金额"), "OriAmount_", 3);
        // Line amount becomes editable only for one specific corp number or with the customer
        // plugin, and even then only on a draft with upReadWrite.
        if ("224005".equals(owner.getCorpNo()) || PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class)) {
            col8.getEditor().setOnUpdate("onGridEdit()");
            col8.setReadonly(status != 0 || showInUP != UserPriceControlEnum.upReadWrite);
        }

        // 多单位报价，未启用时隐藏
        StringField col20 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 3);
        col20.setAlign("center");
        DoubleField col21 = new DoubleField(grid, Lang.as("包装单价"), "BoxOriUP_", 5);
        col21.getEditor().setOnUpdate("onGridEdit()");
        col21.setReadonly(status != 0 || showInUP != UserPriceControlEnum.upReadWrite);
        DoubleField col22 = new DoubleField(grid, Lang.as("包装金额"), "BoxOriAmount_", 5);
        // Without multi-unit quoting, the package unit, price and amount columns stay in the grid
        // with zero width.
        if (!multiQuote) {
            col20.setWidth(0);
            col21.setWidth(0);
            col22.setWidth(0);
        }
        BooleanField col9 = new BooleanField(grid, Lang.as("赠品"), "IsFree_", 3);
        col9.getEditor().setOnUpdate("onGridEdit()");
        col9.setReadonly(status != 0);

        StringField col30 = new StringField(grid, Lang.as("生产日期"), "ProductionDate_", 5);
        col30.setReadonly(status != 0);

        // 是否显示报价信息
        if (showInUP == UserPriceControlEnum.upHide) {
            col5.setWidth(0);
            col6.setWidth(0);
            col7.setWidth(0);
            col8.setWidth(0);
            col21.setWidth(0);
            col22.setWidth(0);
        }
        // 品质状况
        if (isQualityManage) {
            StringField col17 = new StringField(grid, Lang.as("品质状况"), "Quality_", 5);
            col17.setOnclick(String.format("selectQualities('%s', this)", value));
            col17.setReadonly(status != 0);
            col17.createText((record, html) -> {
                String quality = record.getString("Quality_");
                if ("".equals(quality)) {
                    // An empty Quality_ shows the first configured choice. For example, with
                    // option value "A,B,C" the cell prints "A".
                    String[] arr = value.split(",");
                    html.print(arr[0]);
                } else {
                    html.print(quality);
                }
            });
        }
        StringField col15 = new StringField(grid, Lang.as("采购单号"), "PurNo_", 6);
        StringField col16 = new StringField(grid, Lang.as("单序"), "PurIt_", 3);
        StringField col19 = new StringField(grid, Lang.as("订单管理编号"), "BManageNo", 4);
        StringField col23 = new StringField(grid, Lang.as("对账单号"), "BillNo_", 4);

        OperaField opera2 = new OperaField(grid);
        opera2.setField("opera2").setValue(Lang.as("备注"));
        opera2.setName(Lang.as("备注")).setShortName("");
        // Each remark link toggles the element with id "tr" plus the record number plus "_1", the
        // second grid line of that record.
        opera2.createUrl((record, url) -> url
                .setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "_blank");
        StringField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 2);
        col12.setReadonly(status != 0);
        // The remark cell spans all master-line fields plus one. For example, 20 master fields
        // give a colspan of 21 after the blank first cell.
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() + 1);

        OperaField opera = null;
        // The two specific user codes get no line-detail link, so opera stays null for them.
        if (!("17100522".equals(owner.getUserCode()) || "20100611".equals(owner.getUserCode()))) {
            // 查看一笔进货单的详情
            opera = new OperaField(grid);
            opera.setName(Lang.as("查看")).setField("opera");
            opera.setShortName("").createUrl((record, url) -> {
                url.setSite("TFrmTranAB.modifyBody");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });
        }

        OperaField fdDelete = null;
        OperaField copy = null;
        // Copy and delete exist only on drafts and not for the two user codes; otherwise both stay
        // null and are passed along as null below.
        if (status == 0 && !("17100522".equals(owner.getUserCode()) || "20100611".equals(owner.getUserCode()))) {
            // 商品复制
            copy = new OperaField(grid);
            copy.setField("copy").setValue(Lang.as("复制")).createUrl((ds, url) -> {
                url.setSite("TFrmTranAB.copy").putParam("it", ds.getString("It_"));
            });

            fdDelete = new OperaField(grid);
            fdDelete.setField("fdDelete").setValue(Lang.as("删除"));
            fdDelete.setShortName("").createUrl((record, url) -> {
                // Deletion goes through deleteAlter with the line number, which posts to the
                // deleteBody form built in execute.
                url.setSite(String.format("javascript:deleteAlter('TFrmTranAB.deleteBody',%s)",
                        record.getInt("It_")));
            });
        }
        // 是否显示仓别连动
        boolean cwctrl = EnableTranDetailCW.isOn(owner);
        if (!cwctrl) {
            col2.setWidth(0);
        }
        // 启用二级安全码扫描
        boolean isPartSecurityMenu = CusMenus.isOrderMenu(owner, "FrmPartSecurity");
        OperaField fdScan = null;
        if (isPartSecurityMenu) {
            fdScan = new OperaField(grid);
            fdScan.setValue(Lang.as("扫描")).setField("fdScan");
            fdScan.setShortName("");
            fdScan.createUrl((record, url) -> {
                url.setSite(
                        "javascript:scanSecurityCode('TFrmTranAB.securityCode','%s','%s','%s','','%s','')",
                        // tbNo, it, status, PartCode
                        record.getString("TBNo_"),
                        record.getString("It_"),
                        status,
                        record.getString("PartCode_"));
            });
        }
        // 手机版表格设置:在html中放置对应要改的数据，用角色控制，并传至后台
        if (owner.getClient().isPhone()) {
            if (status == 0) {
                grid.addLine().addItem(it, col1, opera, fdDelete, fdScan);
            } else {
                grid.addLine().addItem(it, col1, opera);
            }
            // The phone quantity input carries the whole row as JSON in data-num_, so
            // onGridEdit_phone can send changed lines to the server.
            col4.createText((record, html) -> {
                String input = "<input type='text' role='Num_' value='%s' data-num_='%s'  "
                        + "style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                Map<String, String> map = new HashMap<>();
                map.put("It_", record.getString("It_"));
                map.put("PartCode_", record.getString("PartCode_"));
                map.put("Unit_", record.getString("Unit_"));
                map.put("CWCode_", record.getString("CWCode_"));
                map.put("DefaultCW_", record.getString("DefaultCW_"));
                map.put("Rate1_", record.getString("Rate1_"));
                map.put("Num1_", record.getString("Num1_"));
                map.put("Num_", record.getString("Num_"));
                map.put("QCRetNum_", record.getString("QCRetNum_"));// 验退数量
                map.put("GoodUP_", record.getString("GoodUP_"));// 标准价
                map.put("OriUP_", record.getString("OriUP_"));
                map.put("Discount_", record.getString("Discount_"));
                map.put("OriAmount_", record.getString("OriAmount_"));
                map.put("IsFree_", record.getString("IsFree_"));
                map.put("Quality_", record.getString("Quality_"));
                map.put("PurNo_", record.getString("PurNo_"));
                map.put("PurIt_", record.getString("PurIt_"));
                map.put("Remark_", record.getString("Remark_"));
                map.put("BoxOriUP_", record.getString("BoxOriUP_"));
                // The JSON is escaped with escapeAttr because it sits inside a single-quoted
                // attribute and contains double quotes.
                html.println(input, record.getString("Num_"), escapeAttr(JsonTool.toJson(map)));
            });
            grid.addLine().addItem(col3, col4).setTable(true);
            grid.addLine().addItem(col10, col13).setTable(true);
            col3.createText((record, html) -> {
                html.println("<span role='Num1_'>%s</span>", record.getString("Num1_"));
            });
            // Amount, standard price, discount and unit price rows are left out entirely for
            // phones when prices are hidden.
            if (showInUP != UserPriceControlEnum.upHide) {
                col8.createText((record, html) -> {
                    html.println("<span role='OriAmount_'>%s</span>", record.getString("OriAmount_"));
                });
                grid.addLine().addItem(col8, col5).setTable(true);
                grid.addLine().addItem(col7, col6).setTable(true);
            }
            grid.addLine().addItem(col9, col2).setTable(true);
            if (multiQuote) {
                col22.createText((record, html) -> {
                    html.println("<span role='BoxOriAmount_'>%s</span>", record.getString("BoxOriAmount_"));
                });
                grid.addLine().addItem(col20, col21).setTable(true);
                grid.addLine().addItem(col22).setTable(true);
            }
            grid.addLine().addItem(copy).setTable(true);
        } else {
            // These are the optional columns handed to GridColumnsManager. copy may be null when
            // the document is not a draft.
            List<AbstractField> items = new ArrayList<>();
            items.add(col2); // 仓别
            items.add(col14); // 编号
            items.add(col15); // 采购单号
            items.add(col16); // 单序
            items.add(col30); // 生产日期
            items.add(copy); // 复制
            items.add(col19); // 订单管理编号
            items.add(col23); // 对账单号
            items.add(col11); // 验退数量
            items.add(col24); // 检验类型
            if (!CorpConfig.showPartDefaultCW(owner))
                items.add(col18);// 储位
            // Hides a record's remark line whenever its Remark_ is empty.
            grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            GridColumnsManager gcm = new GridColumnsManager(owner, grid);
            // Column layout is loaded under the key "TFrmTranAB.modify". The flag is true only for
            // drafts.
            gcm.loadFromMongo("TFrmTranAB.modify", items, status == 0);
        }
    }

    /**
     * section1 collects import sources and status-dependent links; section2 collects general
     * operations. The "open next document" link for the same supplier is added for every status.
     */
    private void setOperaInfo(int status, UIToolbar toolbar, String tbNo, DataSet dataOut, Boolean isCwCodeRepair) {
        UISheetUrl section1 = new UISheetUrl(toolbar);
        // 基础操作
        UISheetUrl section2 = new UISheetUrl(toolbar);
        // 通用操作
        section2.addUrl().setName(Lang.as("开下一张单")).setSite("TFrmTranAB.appendHead").putParam("code",
                dataOut.head().getString("SupCode_"));
        // 草稿状态的操作
        if (status == 0) {
            section1.setCaption(Lang.as("导入商品"));
            // The two specific user codes can import only by barcode scan; everyone else gets the
            // list of source documents.
            if ("17100522".equals(owner.getUserCode()) || "20100611".equals(owner.getUserCode())) {
                section1.addUrl().setName(Lang.as("条码扫描")).setSite("TFrmTranAB.scanBarcode");
            } else {
                section1.addUrl().setName(Lang.as("采购订单")).setSite("TFrmTranAB.selectDA");
                section1.addUrl().setName(Lang.as("委外采购订单")).setSite("TFrmTranAB.selectDB");
                // The temporary-receipt source is offered only with the customer plugin or for one
                // specific corp number.
                if (PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class) || "231185".equals(owner.getCorpNo())) {
                    section1.addUrl().setSite("TFrmTranAB.selectRN").setName(Lang.as("采购暂收单"));
                }
                // 来自协力商出货申请
                if (CusMenus.isOrderMenu(owner, "FrmImpSupSA"))
                    section1.addUrl().setName(Lang.as("协力商出货申请")).setSite("FrmImpSupSA.impSupSA");

                section1.addUrl().setName(Lang.as("上游销售单")).setSite("TFrmTranAB.searchBCToAB");
                section1.addUrl().setName(Lang.as("历史进货单")).setSite("TFrmTranAB.selectHistoryAB");
                section1.addUrl().setName(Lang.as("负库存商品")).setSite("TFrmTranAB.incNegative");
            }
            section2.addUrl().setName(Lang.as("临时优惠")).setSite("javascript:callForm('TFrmTranAB.tempPreferential');");
            section2.addUrl().setName(Lang.as("查询售价")).setSite("TFrmTranAB.searchABOutUP?tbNo=" + tbNo);
            section2.addUrl().setName(Lang.as("更新商品单价")).setSite("TFrmTranAB.updateOriUP");

            // 添加表格自定义
            if (!owner.getClient().isPhone())
                section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAB.setCustomGrid");

            // 增加送检操作
            section1.addUrl().setSite("TFrmTranAB.submission").setName(Lang.as("送检")).putParam("tbNo", tbNo);
        }
        // Attachments stay reachable for every status except void. The badge counts files for this
        // document.
        if (status != -1)
            section1.addUrl(NumBadgeItem.get(jspPage, Lang.as("夹带附档"), "TFrmTranAB.uploadFile", tbNo)).putParam("status",
                    String.valueOf(status));
        // 批号管理（定制插件下为分箱数据维护）
        if (CusMenus.isOrderMenu(owner, "FrmPartLotNo")) {
            UrlRecord url = section2.addUrl();
            // With the customer plugin the same page is labelled as box-split data, and no title
            // parameter is passed.
            url.setName(PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class) ? Lang.as("分箱数据维护") : Lang.as("批号管理"));
            url.setSite("TFrmTranAB.prodayDetail");
            url.putParam("tbNo", tbNo);
            url.putParam("status", String.valueOf(status));
            if (!PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class))
                url.putParam("title", Lang.as("批号管理"));
        }
        // 会计凭证权限
        PassportRecord ps = new PassportRecord(owner, "acc.data.input");
        // Only effective documents get requisition and accounting links. The requisition link
        // depends on the Depute_ flag, and the voucher link depends on the acc.data.input
        // permission.
        if (status == 1) {
            if (dataOut.head().getBoolean("Depute_")) {
                String baNo = dataOut.head().getString("BANo_");
                // With no requisition yet, the link opens the hidden createBA dialog built in
                // execute. Otherwise it links to that requisition.
                if (Utils.isEmpty(baNo))
                    section2.addUrl().setName(Lang.as("生成领料单")).setSite("javascript: createBA()");
                else
                    section2.addUrl().setName(String.format(Lang.as("领料单号:%s"), baNo)).setSite("TFrmTranBA.modify")
                            .putParam("tbNo", baNo);
            }
            if (ps.isExecute()) {
                // 下游没有传票号，则显示传票异动资料,有则查看传票
                if (Utils.isEmpty(dataOut.head().getString("ToAccNo_"))) {
                    FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                    UrlRecord url = FinanceTools2.FrmSourceRecordsUrl(TBType.AB.name(), tbNo, tbDate, tbDate);
                    section1.addUrl(url);
                } else {
                    UrlRecord url = section1.addUrl();
                    url.setName(Lang.as("查看会计凭证"));
                    url.setSite("TFrmAccBook.modify");
                    // 只查进货扣款的分录
                    url.putParam("tbNo", String.format("%s-1", dataOut.head().getString("ToAccNo_")));
                    url.setTarget("TFrmAccBook.modify");
                }
            }
        }

        // The warehouse entry application search is offered whenever the header warehouse passes
        // checkCwCodeRepair, whatever the status.
        if (isCwCodeRepair) {
            UrlRecord url = section1.addUrl();
            url.setName(Lang.as("入库申请单"));
            url.setSite("TFrmTranAB.searchIW");
            url.putParam("tbNo", tbNo);
        }
        // 查看送签至审核节点的签核记录
        if (status == 2)
            section1.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecord('%s')", tbNo));

        // 菜单：添加其它按钮
        PluginFactory.getPlugins(owner, Plugin_TFrmTranAB_modify_document.class).forEach(item -> {
            item.modify_attachMenu(section2, dataOut);
        });
    }

    /**
     * 初始化表头字段
     */
    private void initHeadFields(UIFormHorizontal search, UserPriceControlEnum showInUP, DataSet dataOut)
            throws WorkingException, DataValidateException {
        // Type and status are hidden fields, so their values stay on the form without being shown.
        new StringField(search, Lang.as("单别"), "TB_").setHidden(true);
        new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
        new StringField(search, Lang.as("进货单号"), "TBNo_").setReadonly(true);
        new DateField(search, Lang.as("单据日期"), "TBDate_").setPlaceholder("yyyy-MM-dd")
                .setPattern("\\d{4}-\\d{2}-\\d{2}").setDialog(DialogConfig.showDateDialog());
        new CodeNameField(search, Lang.as("收款供应商"), "SupCode_").setNameField("SupName_").setReadonly(true);
        new CodeNameField(search, Lang.as("发货单位"), "RecCode_").setNameField("RecName_").setReadonly(true)
                .setDialog(DialogConfig.showSupDialog());
        new StringField(search, Lang.as("存储仓别"), "WHCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
        // Totals, currency and tax fields are visible only when prices are not hidden. In the
        // hidden case, currency, default currency and tax rate are still kept as hidden fields.
        if (showInUP != UserPriceControlEnum.upHide) {
            new DoubleField(search, Lang.as("总金额"), "TOriAmount_").setReadonly(true);
            // 是否启用多单位报价
            if (EnableMultiUnitQuotePrice.isOn(owner))
                new DoubleField(search, Lang.as("包装金额"), "BoxAmount_").setReadonly(true);
            // 启用币别
            if (CusMenus.isOrderMenu(owner, "FrmCurrencyRate")) {
                new StringField(search, Lang.as("币别"), "Currency_").setReadonly(true);
                new DoubleField(search, Lang.as("汇率"), "ExRate_").setReadonly(true);
                new DoubleField(search, Lang.as("原币金额"), "Amount_").setReadonly(true);
                // 隐藏母币、使用的币别的原币汇总小数点
                new StringField(search, Lang.as("母币"), "DefCurrency_").setHidden(true);
                search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(owner));
                new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                // Decimal places of the document currency; 0 when no currency entity matches
                // Currency_.
                int point1 = EntityQuery
                        .findOne(owner, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                        .map(CurrencyHeadEntity::getPoint_).orElseGet(() -> 0);
                search.current().setValue("Point1_", point1);
                new DoubleField(search, Lang.as("母币小数位"), "Point2_").setHidden(true);
                // Decimal places of the default currency, looked up the same way and also 0 when
                // not found.
                int point2 = EntityQuery
                        .findOne(owner, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(owner))
                        .map(CurrencyHeadEntity::getPoint_).orElseGet(() -> 0);
                search.current().setValue("Point2_", point2);
            }
            new DoubleField(search, Lang.as("税金"), "Tax_");
            new DoubleField(search, Lang.as("税率"), "TaxRate_").setOninput("onThEdit(this)");
        } else {
            new StringField(search, Lang.as("币别"), "Currency_").setHidden(true);
            new StringField(search, Lang.as("母币"), "DefCurrency_").setHidden(true);
            new DoubleField(search, Lang.as("税率"), "TaxRate_").setHidden(true);
            // 隐藏母币
            search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(owner));
        }

        new DoubleField(search, Lang.as("现付"), "CashAmount_").setReadonly(true);
        new StringField(search, Lang.as("物流公司"), "Logistics_").setDialog("showLogisticsDialog");
        new StringField(search, Lang.as("备注"), "Remark_");
        new StringField(search, Lang.as("对账单号"), "BillNo_").setReadonly(true);
        // 启用定制插件时显示入库类别
        if (PluginFactory.enabled(owner, CustomerList.Customer_JiangShan.class)) {
            var rdCodeField = new CodeNameField(search, Lang.as("入库类别"), "RDCode_");
            rdCodeField.setNameField("RDName_");
            rdCodeField.setDialog("showReceiveDispatchDialog", "0");
        }
        new StringField(search, Lang.as("管理编号"), "ManageNo_");

        // The business number label becomes a link to the order record only when OrderNo_ is
        // non-empty; otherwise it is plain text.
        String orderNo = dataOut.head().getString("OrderNo_");
        var urlOrder = new UrlRecord();
        urlOrder.setSite("FrmBusinessOrderRecord.detail");
        urlOrder.putParam("orderNo", orderNo);
        String busName = Utils.isEmpty(orderNo) ? Lang.as("业务单号") : String.format("<a href=\"%s\">%s</a>", urlOrder.getUrl(), Lang.as("业务单号"));
        new StringField(search, busName, "OrderNo_").setReadonly(true);
        // Freight number, supplier delivery number and the update and create users sit in the
        // collapsible "other" section.
        new ExpendField(search, Lang.as("其他内容"), "other");
        new StringField(search.getExpender(), Lang.as("运单号码"), "FastMail_");
        new StringField(search.getExpender(), Lang.as("送货单号"), "SupBCNo_").setReadonly(true);
        new UserField(search.getExpender(), Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
        new UserField(search.getExpender(), Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
    }

    /**
     * The settle link appears only on drafts. The quantity total is summed from the detail lines,
     * while the amount and cash totals come from the header fields TOriAmount_ and CashAmount_.
     */
    private void setDataInfo(UIComponent toolbar, DataSet dataOut, UserPriceControlEnum showInUP, boolean multiQuote) {
        UISheetLine section = new UISheetLine(toolbar);
        // 合计区
        section.setCaption(Lang.as("数据合计"));
        // 结算
        if (dataOut.head().getInt("Status_") == 0)
            section.getOperaUrl().setName(Lang.as("结账")).setUrl("TFrmTranAB.accounts").setId("accounts");
        SumRecord sum = new SumRecord(dataOut);
        // For example, lines with Num_ 3 and 5 show a quantity total of 8 under the id totalNum.
        sum.addField("Num_", "BoxOriAmount_");
        sum.run();
        // 总数量
        new StrongItem(section).setName(Lang.as("数量汇总")).setValue(sum.getDouble("Num_")).setId("totalNum");
        if (showInUP != UserPriceControlEnum.upHide)
            // 总价
            new StrongItem(section).setName(Lang.as("金额汇总")).setValue(dataOut.head().getDouble("TOriAmount_"))
                    .setId("totalAmount");
        new StrongItem(section).setName(Lang.as("现金付款")).setValue(dataOut.head().getDouble("CashAmount_"));
    }

    /**
     * 导入打印报表
     */
    private void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
        String status = head.getString("Status_");
        UrlRecord url1 = section.addUrl();
        url1.setName(Lang.as("打印商品及外箱条码"));
        url1.setSite("TFrmTranAB.printPartBarCode");
        url1.putParam("tbNo", tbNo);
        UrlRecord url = section.addUrl();
        url.setName(Lang.as("打印进货单"));
        url.setSite("TFrmTranAB.sendPrint");
        url.putParam("service", export.getService());
        url.putParam("key", export.getKey());
        url.putParam("tbNo", tbNo);
        url.putParam("status", status);
        url.putParam("class", "TExportTranAB");
        url.putParam("printClassName", "TRptTranAB");
        url.putParam("type", "TranAB");
        UrlRecord url5 = section.addUrl();
        url5.setName(Lang.as("打印进货送检清单"));
        url5.setSite("TFrmTranAB.sendPrint");
        url5.putParam("service", export.getService());
        url5.putParam("key", export.getKey());
        url5.putParam("tbNo", tbNo);
        url5.putParam("status", status);
        url5.putParam("class", "TExportTranAB");
        url5.putParam("printClassName", "TRptTranABToQC");
        url5.putParam("type", "TranAB");
        // The outer-box label print exists for one specific corp number only.
        if ("212025".equals(owner.getCorpNo())) {
            UrlRecord url4 = section.addUrl();
            url4.setName(Lang.as("打印外箱箱码"));
            url4.setSite("TFrmTranAB.sendPrint");
            url4.putParam("service", export.getService());
            url4.putParam("key", export.getKey());
            url4.putParam("tbNo", tbNo);
            url4.putParam("status", status);
            url4.putParam("class", "TExportTranAB");
            url4.putParam("printClassName", "TRptTranAB");
            url4.putParam("type", "TranAB");
            url4.putParam("printLabel", "OutBox");
        }
        // 打印客户入库单
        if ("1".equals(status)) {
            // 菜单定制的插件
            Optional<Plugin_TFrmTranAB_modify_document> plugin = PluginFactory.getPlugin(owner,
                    Plugin_TFrmTranAB_modify_document.class);
            if (plugin.isPresent())
                plugin.get().modify_addPrintReport(section, tbNo);
        }

        // 进仓通知功能开关
        boolean enableStockCWReport = EnableStockCWReport.isOn(owner);
        // The stock-in notice uses type StockCWIn instead of TranAB and is offered only when its
        // option is on.
        if (enableStockCWReport) {
            UrlRecord url3 = section.addUrl();
            url3.setName(Lang.as("打印进仓通知单"));
            url3.setSite("TFrmTranAB.sendPrint");
            url3.putParam("service", export.getService());
            url3.putParam("key", export.getKey());
            url3.putParam("tbNo", tbNo);
            url3.putParam("status", status);
            url3.putParam("class", "TExportTranAB");
            url3.putParam("printClassName", "TRptStockCWIn");
            url3.putParam("type", "StockCWIn");
        }
    }

    /**
     * 用buff传递缓存数据
     */
    private void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
        DataRow head = dataOut.head();
        String tbNo = head.getString("TBNo_");
        int status = head.getInt("Status_");

        ShoppingImpl shop = Application.getBean(owner, ShoppingImpl.class);
        if (status == 0)
            shop.write(TBType.AB, tbNo, dataOut.size());
        else
            shop.delete(TBType.AB, tbNo);

        // 存入缓存
        buff.setValue("supCode", head.getString("SupCode_"));
        buff.setValue("cwCode", head.getString("WHCode_"));
    }

    /**
     * Replaces & first so the entities added by later replacements are not escaped again. For
     * example, a"b< becomes a&quot;b&lt;.
     */
    private static String escapeAttr(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
                .replace("\"", "&quot;");
    }

    public UICustomPage getJspPage() {
        return jspPage;
    }

    public void setJspPage(UICustomPage jspPage) {
        this.jspPage = jspPage;
    }

    public AbstractForm getOwner() {
        return owner;
    }

    public void setOwner(AbstractForm owner) {
        this.owner = owner;
    }

    /**
     * Plain accessors; execute relies on owner, jspPage, serviceDownload and serviceUpdateStatus
     * having been set before it runs.
     */
    public String getServiceDownload() {
        return serviceDownload;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    public String getServiceModify() {
        return serviceModify;
    }

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public String getServiceUpdateStatus() {
        return serviceUpdateStatus;
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    public CurrencyRate getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(CurrencyRate currencyRate) {
        this.currencyRate = currencyRate;
    }

    /**
     * modify_addPrintReport is called only for effective documents and only on the first plugin
     * found. modify_attachMenu is called on every plugin for every status.
     */
    public interface Plugin_TFrmTranAB_modify_document extends Plugin {

        void modify_addPrintReport(UISheetUrl section, String tbNo);

        void modify_attachMenu(UISheetUrl section, DataSet dataOut);
    }
}
