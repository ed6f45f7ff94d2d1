/*
 * Serves the pages and actions for TBType.FA documents, which have a head and numbered body lines,
 * through TradeServices.SvrTranFA calls: a searchable list, head creation after a department pick,
 * editing and status changes, line splitting, adding picked products, workflow signing and
 * printing. Per-user MemoryBuffer entries keyed by page name carry state between requests;
 * "FrmTranFA.modify" holds the current tbNo, and each page keeps a one-shot "msg" that the next
 * render shows and clears. Because of that, most actions redirect back to a page instead of
 * rendering a result. selectFA turns checked lines into order documents grouped per supplier
 * (createDA) or into a three-stage queued job (createMK, startFAToMkCacl), and links the new
 * documents back onto the source lines. tranFaProgress sets or clears the finish flag of checked
 * lines.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISelect;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.ord.queue.QueueFaToMk1;
import com.sytenix.ord.queue.QueueFaToMk2;
import com.sytenix.ord.queue.QueueFaToMk3;
import com.sytenix.ord.queue.data.QueueFaToMk1Data;
import com.sytenix.ord.report.TranSTD_FA24_A4_01_Report;
import com.sytenix.ord.services.SvrTranFA;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

import site.diteng.common.admin.forms.QueueGroupPage;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DADefaultSupCode;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.corp.StockToPurFinal;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.ShowInUP;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.entity.TranFABEntity;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope gives each request its own instance, so the request, session and user buffers
 * that every method reads belong to a single call. As a ShoppingForm, the class receives picked
 * ShopRecord items through appendBody and adds them to the document whose tbNo is held in the
 * modify buffer.
 */
@Permission("purchase.tran.fa")
@Webform(module = "TPur", name = "料品请购单", group = MenuGroupEnum.日常操作)
@Component
@Scope("prototype")
public class FrmTranFA extends CustomForm implements ShoppingForm {

    /**
     * Supplies the default currency for new heads and for createDA, and formats line amounts per
     * currency in appendBody and createDA.
     */
    @Autowired
    public CurrencyRate currencyRate;
    /**
     * Used only by selectFA, to ask whether the queued job named in the buffer's "project" entry
     * is still running.
     */
    @Autowired
    private SqlmqContainer sqlmqContainer;

    /**
     * Renders the document list: a search form bound to a per-user buffer, a call to
     * SvrTranFA.search with the form values, a grid of the results, and the one-shot message that
     * appendHead or check may have left in the same "FrmTranFA" buffer.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getFooter().addButton(Lang.as("增加单据"), "FrmTranFA.appendStep1");
        jspPage.addCssFile("css/FrmMyWorkFlow.css");

        // 右侧快捷列表
        UIToolbar toolBar = jspPage.getToolBar();
        // These shortcuts lead to the line-conversion page (selectFA) and the finish-state page
        // (tranFaProgress), both defined further down in this class.
        UISheetUrl section = new UISheetUrl(toolBar);
        section.addUrl().setName(Lang.as("请购转采购单据维护")).setSite("FrmTranFA.selectFA");
        section.addUrl().setName(Lang.as("料品请购单进度")).setSite("FrmTranFA.tranFaProgress");

        // The "FrmTranFA" buffer keeps this user's last search values between visits. It also
        // carries the "msg" entry that appendHead and check write before they redirect here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA")) { // 单据头查询
            // Initial search values: status_ -2 and a date range of today only. The form's readAll
            // below replaces them with whatever the request or the buffer supplies.
            DataRow headIn = new DataRow();
            headIn.setValue("status_", -2);
            headIn.setValue("start_date_", new FastDate());
            headIn.setValue("end_date_", new FastDate());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(headIn).action("FrmTranFA").strict(false);
            // On phones the extra search blocks start hidden and a different template id is used.
            // On PC they are shown as selectable and the "_pc" template is used instead.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var style = search.defaultStyle();
            // The document-number field is rendered with its own search button, so a user can
            // search by number without opening the other filter fields.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("请购单号"), "tb_no_")));
            search.addBlock(style.getCodeName(Lang.as("部门名称"), "dept_code_", DialogConfig.showDepartmentDialog())).display(display);
            // 是否开放查看所有业务员的订单
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "create_user_", DialogConfig.showUserDialog()));
            }
            var block1 = search.addBlock(StatusField.get("status_"));
            // getHeadOutElseThrow throws when the option service fails, so the list page aborts
            // instead of guessing. When the workflow is enabled for FA, option "2" is added to the
            // status choices.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,DataRow.of("tb", TBType.FA.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                block1.toMap("2", Lang.as("签核状态"));
            }
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "start_date_", "end_date_"));
            search.addBlock(style.getString(Lang.as("管理编号"), "manage_no_"));
            search.loadConfig(this);

            // readAll fills headIn from the request for a "submit" or "search" post, and the
            // filled row is then the exact input handed to the search service.
            search.readAll(getRequest(), "submit", "search");
            ServiceSign svr = TradeServices.SvrTranFA.search.callLocal(this, headIn);
            if (svr.isFail())
                return jspPage.showError(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField itField = new ItField(grid);
            // Each document number links to modify with tbNo as a parameter; modify then stores
            // that number in its buffer for the actions that follow.
            var col1 = new TBNoField(grid, Lang.as("请购单号"), "tb_no_", "status_")
                    .createUrl((ds, url) -> url.setSite("FrmTranFA.modify").putParam("tbNo", ds.getString("tb_no_")));
            var col2 = new DateField(grid, Lang.as("请购日期"), "tb_date_");
            var col3 = new DateField(grid, Lang.as("请购交期"), "receive_date_");
            var col4 = new StringField(grid, Lang.as("部门名称"), "dept_name_", 4).createUrl((ds, url) -> {
                url.setSite("TFrmDeptInfo.modify").putParam("code", ds.getString("dept_code_"));
            });
            var col5 = new UserField(grid, Lang.as("主责业务"), "sales_code_", "sales_name_");
            var col6 = new DoubleField(grid, Lang.as("金额"), "tori_amount_");
            new OperaField(grid).setValue(Lang.as("备注")).createUrl((ds, url) -> {
                url.setSite("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo());
            });
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            StringField col8 = new StringField(line1, Lang.as("备注"), "remark_");
            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            new StringField(line2, Lang.as("签核进度"), "check_record");
            // 专用消息传递
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // Phones get a stacked layout built from explicit lines; PC keeps the column grid plus
            // the two extra lines.
            if (isPhone()) {
                grid.addLine().addItem(itField, col1);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            } else {
                // A line is recognised by its field list's text containing "remark_" or
                // "check_record", and it is hidden when that value is an empty string, so records
                // without a remark or signing record show no empty rows.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                    }
                    if (line.getFields().toString().contains("check_record")) {
                        line.setVisible(!"".equals(line.dataSet().getString("check_record")));
                    }

                });
                // The remark cell spans one column less than the master line because the blank
                // cell takes the first column; with 8 master fields the remark spans 7. The
                // signing line's cell spans the full master line width.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
        }
        return jspPage;
    }

    /**
     * Starts document creation in two steps. It stores the user's default incoming warehouse for
     * appendHead, then prepares the SelectDeptInfo page so that the chosen department is returned
     * to FrmTranFA.appendHead.
     */
    public IPage appendStep1() {
        // 记录建单时默认的仓别
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.appendHead")) {
            // The warehouse is captured here, before the department page runs, and appendHead
            // reads it back from the "FrmTranFA.appendHead" buffer.
            LocalDefaultWHIn service = Application.getBean(LocalDefaultWHIn.class);
            String localWH = service.getValue(this);
            buff.setValue("localWH", localWH);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            // Clearing first removes values left over from any earlier selection in that buffer,
            // so only the title, previous page and target set here are used.
            buff.clear();
            buff.setValue("selectTitle", Lang.as("选择部门"));
            buff.setValue("proirPage", "FrmTranFA");
            buff.setValue("selectTarget", "FrmTranFA.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Builds and saves a new head from the department chosen in SelectDeptInfo and the warehouse
     * stored by appendStep1. On success it opens the new document in modify; on failure it returns
     * to the list with the message.
     */
    public IPage appendHead() throws DataException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA");
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.modify");
             MemoryBuffer appendBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.appendHead")) {
            String deptCode = jspPage.getValue(appendBuff, "deptCode");
            String localWH = jspPage.getValue(appendBuff, "localWH");
            // An empty user default falls back to the corporate DefaultCWCode warehouse, so the
            // head always receives one of the two values.
            String whCode = ("".equals(localWH) ? DefaultCWCode.getString(this) : localWH);
            DataRow head = new DataRow();
            head.setValue("wh_code_", whCode);
            head.setValue("dept_code_", deptCode);
            head.setValue("currency_", currencyRate.getDefaultCurrency(this));
            // The default supplier comes from the DADefaultSupCode option; the currency comes from
            // currencyRate's default for this user.
            head.setValue("sup_code_", Application.getBean(DADefaultSupCode.class).getValue(this));

            // 新增请购单单头
            ServiceSign svr = TradeServices.SvrTranFA.appendHead.callLocal(this, head);
            if (svr.isFail()) {
                // The message is stored in the list page's buffer, because that is the page the
                // redirect shows and where it is displayed once.
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranFA");
            }

            // The service assigns the document number, and the redirect passes it on as tbNo.
            String tbNo = svr.dataOut().head().getString("tb_no_");
            return new RedirectPage(this, String.format("FrmTranFA.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Shows one document for editing and handles its status buttons. The status read after the
     * button handling decides which buttons remain, which grid columns are editable, and whether
     * the shopping target and the signing controls are set up.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranFA", Lang.as("料品请购单"));

        // 右侧快捷列表
        UIToolbar toolBar = jspPage.getToolBar();
        var section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("料品请购单用于给各个部门请购料品的"));
        var section2 = new UISheetUrl(toolBar);
        UrlRecord url3 = section2.addUrl();
        url3.setName(Lang.as("安全库存预警"));
        url3.setSite("TSchSafeStock");
        url3.putParam("tb", TBType.FA.name());
        url3.putParam("resultUrl", "FrmTranFA.modify");
        url3.putParam("resultName", Lang.as("内容"));

        // The "FrmTranFA.modify" buffer remembers tbNo, so bodyDetail, appendBody, deleteBody and
        // the redirects back to this page work without passing the number again.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.showError(Lang.as("缓存出错，找不到请购单号！"));
            }
            // This first download only supplies the status needed to choose the revoke button's
            // value. The document is downloaded again after any status change.
            ServiceSign svr = TradeServices.SvrTranFA.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail())
                return jspPage.showError(svr.message());

            DataSet dataOut = svr.dataOut();

            UIFormHorizontal search = jspPage.createSearch();
            search.setSearchTitle(Lang.as("单据内容"));
            StringField fdStatus = new StringField(search, Lang.as("单据状态"), "Status_");
            fdStatus.setHidden(true);

            new StringField(search, Lang.as("请购单号"), "tb_no_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "tb_date_");
            CodeNameField fdDept = new CodeNameField(search, Lang.as("请购部门"), "dept_code_");
            fdDept.setReadonly(true);
            fdDept.setNameField("dept_name_");
            fdDept.setDialog("showDepartmentDialog");

            CodeNameField fdSupCode = new CodeNameField(search, Lang.as("供应商简称"), "sup_code_");
            fdSupCode.setReadonly(true);
            fdSupCode.setNameField("sup_name_");
            fdSupCode.setDialog(DialogConfig.showSupDialog());

            CodeNameField fdSalesCode = new CodeNameField(search, Lang.as("经办人员"), "sales_code_");
            fdSalesCode.setReadonly(true);
            fdSalesCode.setNameField("sales_name_");
            fdSalesCode.setDialog(DialogConfig.showUserDialog());

            new DoubleField(search, Lang.as("合计笔数"), "sum_num_").setReadonly(true);

            if (ShowInUP.val(this) != 0) {
                new DoubleField(search, Lang.as("原币金额"), "tori_amount_").setReadonly(true);
            }
            new StringField(search, Lang.as("币别"), "currency_").setReadonly(true);
            new DoubleField(search, Lang.as("汇率"), "exrate_").setReadonly(true);

            // The warehouse is read-only here; lines take their own cw_code_ from the grid column
            // or from appendBody.
            new StringField(search, Lang.as("存储仓别"), "wh_code_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
            new DateField(search, Lang.as("完成交期"), "receive_date_");
            new StringField(search, Lang.as("备注"), "remark_");
            new StringField(search, Lang.as("管理编号"), "manage_no_");
            // Save is a plain button that posts the grid via saveTran to saveData. The other
            // buttons submit the form with their status value as the data.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranFA.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;

            // At status 2 revoke submits 2, which is handled by updateFlowHB; at any other status
            // it submits 0, which goes to updateStatus.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the button that posted the form, or null on a plain view, in which
            // case no status change runs.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The submitted value is one of the status button values 1, -1, 0 or 2 set above.
                int updateStatus = Integer.parseInt(submit.getData());
                // 变更状态
                if (updateStatus == 2) {
                    // Status 2 is handled by a separate service, updateFlowHB, instead of
                    // updateStatus.
                    ServiceSign svr2 = TradeServices.SvrTranFA.updateFlowHB.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (svr2.isFail())
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        dataOut.head().setValue("Status_", 0);
                    }
                } else {
                    ServiceSign svr2 = TradeServices.SvrTranFA.updateStatus.callLocal(this,
                            DataRow.of("tb_no_", tbNo, "status_", updateStatus));
                    if (svr2.isFail())
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    else {
                        // A work_flow_ value in the result means the document was sent for
                        // signing. The message goes into the buffer and the page redirects, so the
                        // signing state is shown on a fresh load.
                        if (svr2.dataOut().head().hasValue("work_flow_")) {
                            // 送签成功
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmTranFA.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        }
                    }
                }
            }

            // 重新调用
            ServiceSign svr2 = TradeServices.SvrTranFA.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr2.isFail())
                return jspPage.showError(svr2.message());
            dataOut = svr2.dataOut();
            search.setRecord(dataOut.head());

            int status = dataOut.head().getInt("Status_");
            boolean font = dataOut.head().getBoolean("font_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/pur/FrmTranFA.js");
            jspPage.addScriptCode(html -> {
                // Passes the status and the font flag to page_main, along with the autosave
                // interval from TranAutoSave.
                html.print("page_main(%s,%s);", status, font);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // 审核的特效层
            jspPage.appendContent(html -> {
                // Hidden dialog for the signing remark; its confirm button calls submitCheck with
                // FrmTranFA.check.
                html.println("<div id='checkRemarkHtml' style='display: none;'>"); // checkRemark
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>"); // checkBtn
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranFA.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });
            // 流程跳转
            var alertPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (alertPage != null) {
                return alertPage;
            }
            header.setPageTitle(Lang.as("单据内容"));

            // Button sets by status: status 0 keeps save, apply and void; any other status keeps
            // only revoke, and status -1 keeps no buttons at all.
            if (status == 0) {
                search.getButtons().remove(bt3);
            } else {
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // 表格
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmTranDA.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            DataGrid grid = jspPage.createGrid(acform, dataOut);
            StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
            it.setAlign("center");
            var col1 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col1.setDescField("desc_");
            col1.setSpecField("spec_");

            var col2 = new StringField(grid, Lang.as("单位"), "unit_", 3);
            col2.setAlign("center");
            var col3 = new StringField(grid, Lang.as("仓别"), "cw_code_", 3);
            col3.setOnclick("selectCWCode(this)");
            // The warehouse editor also carries PartCode_, so the selectCWCode script has the
            // line's part code available.
            col3.getEditor().getDataField().add("PartCode_");
            // Line fields can be edited only at status 0; the same rule is applied to quantity,
            // price and remark below.
            col3.setReadonly(status != 0);
            // 类型下拉选择
            var col9 = new StringField(grid, Lang.as("类型"), "obj_type_", 4);
            // The type column renders a select over FABObjTypeEnum with the line's current
            // obj_type_ selected, and tableOnChanged reacts to a change.
            col9.createText((ds, html) -> {
                UISelect select = new UISelect(null);
                select.setName("obj_type_");
                select.setCssProperty("onChange", "tableOnChanged(this)");
                select.setOptions(TranFABEntity.FABObjTypeEnum.values());
                select.setSelected(ds.getString("obj_type_"));
                html.print(select.toString());
            });
            DoubleField col4 = new DoubleField(grid, Lang.as("包装量"), "rate1_", 3);
            // The piece count is editable only when EnablePackageNumInput is on and the document
            // is at status 0.
            boolean showNum1 = EnablePackageNumInput.isOn(this);
            DoubleField col5 = new DoubleField(grid, Lang.as("件数"), "num1_", 3);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status != 0 || !showNum1);
            DoubleField col6 = new DoubleField(grid, Lang.as("数量"), "num_", 3);
            col6.getEditor().setOnUpdate("onGridEdit()");
            col6.setReadonly(status != 0);
            DoubleField col7 = new DoubleField(grid, Lang.as("单价"), "ori_up_", 4);
            col7.getEditor().setOnUpdate("onGridEdit()");
            col7.setReadonly(status != 0);

            DoubleField col8 = new DoubleField(grid, Lang.as("金额"), "ori_amount_", 3);

            StringField col10 = new StringField(grid, Lang.as("包装单位"), "unit1_", 3);
            col10.setAlign("center");
            RadioField col13 = new RadioField(grid, Lang.as("结案状态"), "finish_", 3);
            col13.add(TranFABEntity.FABFinishEnum.values());
            col13.setAlign("center");

            new OperaField(grid).setValue(Lang.as("备注")).createUrl((ds, url) -> {
                url.setSite("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo());
            });
            // The operation column exists only at status 0, so delete and split are only offered
            // while lines can be edited.
            var col12 = status != 0 ? null : new OperaField(grid).setValue(Lang.as("删除")).setShortName("");
            if (status == 0) {
                col12.createText((ds, html) -> {
                    UIUrl deleteUrl = new UIUrl();
                    // Delete posts the line's it_ to deleteBody through the script and then
                    // refreshes. Split opens bodyDetail with the same line number as "it".
                    deleteUrl.setSite("javascript:deleteAlter('FrmTranFA.deleteBody',%s,'',refreshPage)", ds.getInt("it_"));
                    deleteUrl.setText(Lang.as("删除"));
                    UIUrl splitUrl = new UIUrl();
                    splitUrl.setSite("FrmTranFA.bodyDetail");
                    splitUrl.putParam("it", ds.getString("it_"));
                    splitUrl.setText(Lang.as("拆分"));
                    html.println("%s | %s", deleteUrl.toString(), splitUrl.toString());
                });
            }


            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "_blank");
            var col11 = new StringField(line, Lang.as("备注"), "remark_").setReadonly(status != 0);
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // ShowInUP 0 hides the price and amount columns by giving them zero width; 1 makes
            // them read-only; any other value leaves them as built. The head's amount field above
            // is likewise only added when the value is not 0.
            switch (ShowInUP.val(this)) {
                case 0:
                    col7.setWidth(0);
                    col8.setWidth(0);
                    break;
                case 1:
                    col7.setReadonly(true);
                    col8.setReadonly(true);
                    break;
                default:
            }

            // Footer
            UIFooter footer = jspPage.getFooter();
            // ShoppingImpl holds the FA document that the product selector adds into.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);

            // At status 0 the add and quick-entry buttons appear, and this document with its line
            // count is registered as the FA shopping target. At any other status an existing FA
            // target is removed, so picked items cannot land in a locked document.
            if (status == 0) {
                footer.addButton(Lang.as("增加"), "FrmTranFA.selectProduct");
                // 快录功能
                if (!this.getClient().isPhone()) {
                    footer.addButton(String.format("<font color='#8C0044'>%s</font>", Lang.as("快录")),
                            String.format("javascript:showRapidInput('%s', 'FA')", dataOut.head().getString("sup_code_")));
                }

                shop.write(TBType.FA, tbNo, dataOut.size());
            } else if (shop.read(TBType.FA) != null)
                shop.delete(TBType.FA, tbNo);

            var section1 = new UISheetUrl(toolBar);

            // flowIt arrives when the page is reopened from a signing step, including check's
            // redirects on error, and is passed on to the workflow buttons.
            String flowIt = this.getRequest().getParameter("flowIt");
            // Status 2 adds the signature plugin, the signing buttons bound to acform and
            // FrmTranFA.check, and a link to the signing record.
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js"); // 签名插件
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmTranFA.check");
                section1.addUrl().setName(Lang.as("查看签核记录")).setSite(
                        String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            var section3 = new UISheetUrl(toolBar);
            section3.setCaption("打印报表");
            // The status is passed to sendPrint, which applies the draft-printing rules when it is
            // "0".
            section3.addUrl().setSite("FrmTranFA.sendPrint").putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status)) // 单据状态
                    .putParam("class", "TExportTranFA")
                    .putParam("printClassName", "TRptTranFA").putParam("type", "TranFA")
                    .setName(Lang.as("打印料品请购单"));

            // 专用消息传递
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // Phones get explicit stacked lines. PC only hides remark lines whose remark is an
            // empty string.
            if (isPhone()) {
                grid.addLine().addItem(it, col1, col12);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                grid.addLine().addItem(col13).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
            } else {
                grid.setBeforeOutput(gridLine -> {
                    if (gridLine.getFields().toString().contains("remark_"))
                        gridLine.setVisible(!"".equals(gridLine.dataSet().getString("remark_")));
                });
            }
        }

        return jspPage;
    }

    /**
     * Splits one document line into another type. Part of the quantity goes either into an
     * existing line of the same part with the target type or into a new line, and the whole line
     * set is then saved through SvrTranFA.modify.
     */
    public IPage bodyDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranFA", Lang.as("料品请购单"));
        header.addLeftMenu("FrmTranFA.modify", Lang.as("内容"));

        // 右侧快捷列表
        UIToolbar toolBar = jspPage.getToolBar();
        var section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("料品请购单单身内容修改"));
        // The help line tells users that splitting creates another record, and that it is added to
        // an existing record when one already has the same part and type.
        section.addLine(Lang.as("输入拆分数量和拆分类型的时候，将会拆分出另一条记录，如果商品的类型一致将自动叠加到与存在的记录"));


        // tbNo comes through the modify buffer that modify() filled; "it" is the line number from
        // the split link.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.showError(Lang.as("缓存出错，找不到请购单号！"));
            }
            ServiceSign svr = TradeServices.SvrTranFA.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail())
                return jspPage.showError(svr.message());

            DataSet dataOut = svr.dataOut();
            // locate also makes the selected line the current row, which the form below then
            // displays.
            if (!dataOut.locate("it_", it))
                return jspPage.showError(Lang.as("没有找到订单明细"));

            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setId("form1");
            form.setRecord(dataOut.current());
            form.addGroup(Lang.as("基本信息"));
            var col1 = new StringField(form, Lang.as("品名规格"), "part_code_");
            col1.createText((ds, html) -> {
                html.println("%s %s", ds.getString("desc_"), ds.getString("spec_"));
            }).setReadonly(true);
            new StringField(form, Lang.as("单位"), "unit_").setReadonly(true);
            new StringField(form, Lang.as("仓别"), "cw_code_").setReadonly(true);
            var col9 = new OptionField(form, Lang.as("类型"), "obj_type_");
            col9.copyValues(TranFABEntity.FABObjTypeEnum.values());
            col9.setReadonly(true);
            new DoubleField(form, Lang.as("包装量"), "rate1_").setReadonly(true);
            new DoubleField(form, Lang.as("件数"), "num1_").setReadonly(true);
            new DoubleField(form, Lang.as("数量"), "num_").setReadonly(true);
            new DoubleField(form, Lang.as("单价"), "ori_up_").setReadonly(true);
            new DoubleField(form, Lang.as("金额"), "ori_amount_").setReadonly(true);
            new StringField(form, Lang.as("包装单位"), "unit1_").setReadonly(true);
            new StringField(form, Lang.as("备注"), "remark_").setReadonly(true);
            form.addGroup(Lang.as("拆分操作"));
            var col12 = new OptionField(form, Lang.as("拆出类型"), "split_obj_type_");
            // The target-type choices leave out the line's own type, so a line cannot be split
            // into the type it already has.
            for (var item : TranFABEntity.FABObjTypeEnum.values()) {
                if (dataOut.current().getInt("obj_type_") == item.ordinal()) {
                    continue;
                }
                col12.put(item.ordinal() + "", item.name());
            }
            new DoubleField(form, Lang.as("拆出数量"), "split_num_");
            // readAll returns an empty value until the form is submitted, so the first visit only
            // shows the form with its save button.
            String sumbit = form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','save')", form.getId()));
            if (Utils.isEmpty(sumbit)) {
                return jspPage;
            }
            // The part code is read while the selected line is still current, before any locate
            // below moves the cursor.
            String partCode = dataOut.getString("part_code_");
            // A missing or non-numeric split_num_ parses as 0.0 and is rejected by the next check,
            // as is any negative value.
            double splitNum = Utils.strToDoubleDef(this.getRequest().getParameter("split_num_"), 0.0);
            if (splitNum <= 0) {
                return jspPage.setMessage(Lang.as("拆分数量不允许小于等于0"));
            }
            String splitObjType = this.getRequest().getParameter("split_obj_type_");
            if (Utils.isEmpty(splitObjType)) {
                return jspPage.setMessage(Lang.as("请选择拆出类型"));
            }
            if (dataOut.locate("part_code_;obj_type_", partCode, splitObjType)) {
                // 已存在同料号同类型的记录，拆出数量叠加到该记录
                dataOut.setValue("num_", dataOut.getDouble("num_") + splitNum);
                dataOut.setValue("num1_", dataOut.getDouble("rate1_") != 0 ? dataOut.getDouble("num_") / dataOut.getDouble("rate1_") : dataOut.getDouble("num_"));
                // 扣减原记录的数量，扣完则删除
                if (dataOut.locate("it_", it)) {
                    double num = dataOut.getDouble("num_") - splitNum;
                    if (num == 0) {
                        dataOut.delete();
                    } else {
                        dataOut.setValue("num_", num);
                        dataOut.setValue("num1_", dataOut.getDouble("rate1_") != 0 ? dataOut.getDouble("num_") / dataOut.getDouble("rate1_") : dataOut.getDouble("num_"));
                    }
                }
            } else {
                // 从原记录拆出一条新记录
                if (dataOut.locate("it_", it)) {
                    if (splitNum > dataOut.getDouble("num_")) {
                        return jspPage.setMessage(Lang.as("拆分数量不允许大于当前记录数量"));
                    }
                    DataRow row = new DataRow();
                    row.copyValues(dataOut.current());
                    dataOut.setValue("num_", dataOut.getDouble("num_") - splitNum);
                    dataOut.setValue("num1_", dataOut.getDouble("rate1_") != 0 ? dataOut.getDouble("num_") / dataOut.getDouble("rate1_") : dataOut.getDouble("num_"));
                    // it_ is set from the size before append, so the new line is numbered one past
                    // the current line count.
                    row.setValue("it_", dataOut.size() + 1);
                    row.setValue("num_", splitNum);
                    row.setValue("obj_type_", splitObjType);
                    row.setValue("num1_", row.getDouble("rate1_") != 0 ? row.getDouble("num_") / row.getDouble("rate1_") : row.getDouble("num_"));
                    dataOut.append().copyRecord(row);
                }
            }

            // The whole line set, changed lines included, goes to SvrTranFA.modify in one call. On
            // success modify() shows the message after the redirect.
            ServiceSign svr2 = TradeServices.SvrTranFA.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                return jspPage.setMessage(Lang.as("拆分失败：") + svr2.message());
            }
            buff.setValue("msg", Lang.as("拆分成功!"));
            return new RedirectPage(this, "FrmTranFA.modify");
        }
    }

    /**
     * Opens the product picker for FA. The cwCode filter is read straight from the picker's
     * owner-page buffer through a RedisRecord built with MemoryBuffer's own key format.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "FrmTranFA.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        gather.setShowSpare(false);
        return gather.exec("CWCode_", buff.getString("cwCode"));
    }

    /**
     * Receives picked items for the document in the modify buffer. Each item is looked up in the
     * head warehouse and either merged into the line of the same part and type or appended as a
     * new line; then all lines are saved once. Any lookup failure returns before saving, so none
     * of the batch is stored.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items)
            throws IOException, WorkingException {
        // An empty pick returns without a message and without changing the shopping handle's
        // result.
        if (items.size() == 0)
            return;

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.modify")) {
            // 取出主档，并准备生成明细
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = TradeServices.SvrTranFA.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                sh.addMessage(svr.message());
                return;
            }
            boolean cwCtrl = EnableTranDetailCW.isOn(this);

            DataSet dataOut = svr.dataOut();
            DataRow headOut = dataOut.head();
            String currency = headOut.getString("currency_");

            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                // Items added here always get the 采购 type, so merging only matches lines of that
                // type.
                var objType = TranFABEntity.FABObjTypeEnum.采购;
                double num = item.getNum();
                // A part code of the form "code,qty" carries its own quantity: "A001,5" gives part
                // A001 with num 5. A second part that is not numeric keeps the item's own
                // quantity.
                if (partCode.contains(",")) {
                    String[] parts = partCode.split(",");
                    partCode = parts[0];
                    if (Utils.isNumeric(parts[1])) {
                        num = Double.parseDouble(parts[1]);
                    }
                }
                // The product is looked up in the head's warehouse; its description, spec, units,
                // rate and warehouse fill new lines.
                ServiceSign svr1 = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow
                        .of("CWCode_", headOut.getString("wh_code_"), "PartCode_", partCode));
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                DataSet dataSource = svr1.dataOut();
                if (dataSource.eof()) {
                    sh.addMessage(Lang.as("没有查到任何数据"));
                    return;
                }

                // Merge: the quantity is added and the amount is recomputed from the total times
                // this item's price. Example: 4 existing plus 6 at 2.5 gives num 10 and an amount
                // of formatAmount(25) in the head currency.
                if (dataOut.locate("part_code_;obj_type_", partCode, objType.ordinal())) {
                    dataOut.setValue("num_", dataOut.getDouble("num_") + num);// 数量
                    dataOut.setValue("ori_amount_", currencyRate.formatAmount(this, currency,
                            dataOut.getDouble("num_") * item.getOriup()));
                } else {
                    dataOut.append();
                    dataOut.setValue("tb_no_", tbNo); // 单号
                    // A new line's it_ is its position after append, for example 5 when four lines
                    // already exist.
                    dataOut.setValue("it_", dataOut.recNo()); // 序号
                    dataOut.setValue("part_code_", partCode); // 料号
                    dataOut.setValue("desc_", dataSource.getString("Desc_")); // 品名
                    dataOut.setValue("spec_", dataSource.getString("Spec_")); // 规格
                    dataOut.setValue("unit_", dataSource.getString("Unit_")); // 单位
                    dataOut.setValue("num_", num);// 数量
                    dataOut.setValue("receive_num_", 0); // 已收量
                    // With EnableTranDetailCW on, each line keeps the product's own warehouse;
                    // otherwise it takes the head warehouse.
                    if (cwCtrl)
                        dataOut.setValue("cw_code_", dataSource.getString("CWCode_"));
                    else
                        dataOut.setValue("cw_code_", headOut.getString("wh_code_"));

                    dataOut.setValue("ori_up_", item.getOriup());
                    dataOut.setValue("ori_amount_", currencyRate.formatAmount(this, currency, num * item.getOriup()));
                    dataOut.setValue("final_", false);
                    dataOut.setValue("finish_", TranFABEntity.FABFinishEnum.未完成);
                    dataOut.setValue("receive_date_", headOut.getString("receive_date_")); // 预期收货日期
                    dataOut.setValue("unit1_", dataSource.getString("Unit1_"));
                    dataOut.setValue("rate1_", dataSource.getDouble("Rate1_"));
                    dataOut.setValue("obj_type_", objType.ordinal());
                }
                // 按包装量重算件数
                dataOut.setValue("num1_", dataOut.getDouble("rate1_") != 0 ? dataOut.getDouble("num_") / dataOut.getDouble("rate1_") : dataOut.getDouble("num_"));
            }

            ServiceSign svr3 = TradeServices.SvrTranFA.modify.callLocal(this, dataOut);
            if (svr3.isFail()) {
                sh.addMessage(svr3.message());
                return;
            }
            sh.addMessage(Lang.as("添加成功"));
            sh.setResult(true);
            sh.setNum(dataOut.size());
            // The shopping target is updated with the new line count so the picker shows the right
            // total.
            Application.getBean(this, ShoppingImpl.class).write(TBType.FA, tbNo, dataOut.size());
        }
    }

    /**
     * Saves the grid posted by saveTran as a JSON DataSet. The stored document is downloaded, the
     * posted head values are copied onto it, and only the listed line fields are overwritten for
     * each posted it_. The result is then saved through SvrTranFA.modify.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo = dataSet.head().getString("tb_no_");
        // Input errors are printed straight to the response and null is returned; service results
        // are returned as a JsonPage instead.
        if ("".equals(tbNo)) {
            rm.setMessage(Lang.as("单号不能为空"));
            getResponse().getWriter().print(rm);
            return null;
        }
        ServiceSign svr = TradeServices.SvrTranFA.download.callLocal(this, DataRow.of("tb_no_", tbNo));
        if (svr.isFail()) {
            rm.setMessage(svr.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr.dataOut();
        dataOut.head().copyValues(dataSet.head());
        while (dataSet.fetch()) {
            String it = dataSet.getString("it_");
            // Every posted line must already exist; the first unknown it_ stops the save before
            // anything is written.
            if (!dataOut.locate("it_", it)) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), it));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.setValue("cw_code_", dataSet.getString("cw_code_"));
            dataOut.setValue("num1_", dataSet.getDouble("num1_"));
            dataOut.setValue("num_", dataSet.getDouble("num_"));
            dataOut.setValue("ori_up_", dataSet.getDouble("ori_up_"));
            dataOut.setValue("remark_", dataSet.getString("remark_"));
            dataOut.setValue("ori_amount_", dataSet.getDouble("ori_amount_"));
            // obj_type_ is read as a FABObjTypeEnum from the posted value.
            dataOut.setValue("obj_type_", dataSet.getEnum("obj_type_", TranFABEntity.FABObjTypeEnum.class));
        }

        ServiceSign svr2 = TradeServices.SvrTranFA.modify.callLocal(this, dataOut);
        if (svr2.isFail()) {
            rm.setMessage(svr2.message());
        } else {
            rm.setMessage(Lang.as("修改成功"));
            // On success the data "reload" is returned along with the message.
            rm.setData("reload");
            rm.setResult(true);
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Deletes one line: tbNo from the modify buffer and it from the request. The JSON result
     * carries the service message, or a success message.
     */
    public IPage deleteBody() {
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranFA.modify")) {
            String tbNo = buff.getString("tbNo");
            String it = this.getRequest().getParameter("it");
            ServiceSign svr = TradeServices.SvrTranFA.deleteBody.callLocal(this, DataRow.of("tb_no_", tbNo, "it_", it));
            if (svr.isFail())
                rm.setMessage(svr.message());
            else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功"));
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Submits one signing decision from the hidden fields of modify's acform to
     * SvrMyWorkFlow.check. Errors go to the modify buffer and reopen the document with flowIt so
     * the signing controls stay available. Success marks work_flow_ and reopens the document
     * without flowIt.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.modify");
             MemoryBuffer buffHead = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA")) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            // 拒签
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmTranFA.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // 签核需要单号
            if (Utils.isEmpty(tbNo)) {
                buffHead.setValue("msg",
                        Lang.as("请购单号为空，无法执行此操作，请重新点击单号进入"));
                return new RedirectPage(this, "FrmTranFA");
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
            // 表头
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));

            // With EnableWorkFlowSign on, reusing a signature requires a usage period, and
            // agreeing ("1") requires a signature. The signature fields are passed to the service
            // only in this mode.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse"); // 是否重复使用电子签名
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmTranFA.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmTranFA.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // 以上判断不成立的话，步骤如下
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // 该服务自动处理签核
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranFA.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // work_flow_ in the modify buffer records that a signing step has just been submitted.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranFA.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Shows the signing record for the TBNo parameter in a page without a header. An empty head
     * from SvrMyWorkFlow.download is reported as having no record.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入单据编号！"));
            return jspPage;
        }

        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }

        var section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("单据编号：%s"), tbNo));
        UIComponent line2 = new UIComponent(section);
        // Subject_ and Remark_ are HTML-escaped before display.
        new UIText(line2).setText(String.format("%s", HtmlUtils.htmlEscape(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), HtmlUtils.htmlEscape(cdsTranH.getString("Remark_"))));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        // The record text is escaped and then only the escaped "<br>" is turned back into a line
        // break, so no other markup from the stored text is rendered.
        new UIText(line4).setText(HtmlUtils.htmlEscape(cdsTranH.getString("Remark")).replace("&lt;br&gt;", "<br>"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * 请购转采购单据维护
     */
    public IPage selectFA() throws WorkingException, SupNotFindException, PartNotFindException,
            ServiceExecuteException, DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("请购转采购单据维护"));
        header.addLeftMenu("FrmTranFA", Lang.as("料品请购单"));
        jspPage.addScriptFile("js/pur/FrmTranFA.js");
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.selectFA")) {
            DataRow current = new DataRow();
            // Defaults: the last three months, the 采购 type tab, at most 500 rows, and IsObjNoNull
            // true. These are the starting values before readAll applies the request.
            current.setValue("date_from_", new FastDate().inc(Datetime.DateType.Month, -3));
            current.setValue("date_to_", new FastDate());
            current.setValue("obj_type_", TranFABEntity.FABObjTypeEnum.采购.ordinal());
            current.setValue("max_record_", 500);
            current.setValue("IsObjNoNull", true);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            // The type tabs map each FABObjTypeEnum ordinal, as text, to its name, in declaration
            // order.
            Map<String, String> map = new LinkedHashMap<>();
            for (var part : TranFABEntity.FABObjTypeEnum.values()) {
                map.put(String.valueOf(part.ordinal()), part.name());
            }
            search.templateId(String.join("_", this.getClass().getSimpleName(), "execute_search"));
            var formStyleDefault = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getSearchTabs("obj_type_", "search_text_", "max_record_")).toMap(map);
            search.addBlock(formStyleDefault.getDateRange(Lang.as("日期范围"), "date_from_", "date_to_"));
            search.addBlock(formStyleDefault.getString(Lang.as("请购单号"), "tb_no_"));
            search.addBlock(formStyleDefault.getString(Lang.as("管理编号"), "manage_no_"));
            search.addBlock(formStyleDefault.getCodeName(Lang.as("请购部门"), "dept_code_")
                    .dialog(DialogConfig.showDepartmentDialog()));
            search.loadConfig(this);

            search.strict(false);

            // The search row, after readAll, is passed as-is to SvrTranFA.searchBody.
            search.readAll(getRequest(), "submit");
            ServiceSign svr = TradeServices.SvrTranFA.searchBody.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.showError(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            // form2 posts the checked lines back to selectFA with an "opera" value. The hidden
            // objCode carries the supplier chosen in the footer, if any.
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmTranFA.selectFA");
            form.addHidden("objCode", "");

            // 查询内容
            if (isPhone()) {
                var chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var page = new ScrollMutiPage();
                // Phones list rows in pages of 50 through ScrollMutiPage.
                page.setPageSize(50);
                chunk.setPage(page);

                var style = chunk.defaultStyle();
                var styleCommon = new SsrChunkStyleCommon();

                var line1 = new VuiBlock2101(chunk);
                // Checkbox value format is tb_no`it`sup_code. createMK reads the first two parts;
                // createDA needs all three.
                line1.slot0(style.getCheckbox("checkBoxName", () -> String.join("`", dataOut.getString("tb_no_"), dataOut.getString("it_"), dataOut.getString("sup_code_"))));
                line1.slot1(styleCommon.getDescSpecField(dataOut, "part_code_").descField("desc_").specField("spec_"));
                line1.ratio(1, 10); // 规格大一点

                var line2 = new VuiBlock3201(chunk);
                line2.slot0(style.getString(Lang.as("管理编号"), "manage_no_"));
                line2.slot1(style.getString(Lang.as("请购单号"), "tb_no_"));
                line2.slot2(style.getString(Lang.as("请购部门"), "dept_name_"));

                var line3 = new VuiBlock3201(chunk);
                line3.slot0(style.getNumber(Lang.as("单序"), "it_"));
                line3.slot1(style.getString(Lang.as("单位"), "unit_"));
                line3.slot2(style.getString(Lang.as("仓别"), "cw_code_"));

                var line4 = new VuiBlock3201(chunk);
                line4.slot0(style.getNumber(Lang.as("数量"), "num_"));
                line4.slot1(style.getNumber(Lang.as("单价"), "ori_up_"));
                line4.slot2(style.getNumber(Lang.as("金额"), "ori_amount_"));

                var line5 = new VuiBlock2201(chunk);
                line5.slot0(style.getNumber(Lang.as("类型"), "obj_type_").toList(TranFABEntity.FABObjTypeEnum.values()));
                line5.slot1(style.getString(Lang.as("主供应商"), "sup_name_"));
                line5.ratio(1, 2);

                var line6 = new VuiBlock1101(chunk);
                line6.slot0(style.getString(Lang.as("备注"), "remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(form, dataOut);
                var fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
                fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                    html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s'/>",
                            String.join("`", record.getString("tb_no_"), record.getString("it_"), record.getString("sup_code_")));
                });
                new StringField(grid, Lang.as("管理编号"), "manage_no_", 4);
                new TBLinkField(grid, Lang.as("请购单号"), "tb_no_");
                new StringField(grid, Lang.as("请购部门"), "dept_name_", 4);
                new DoubleField(grid, Lang.as("单序"), "it_", 2).setAlign("center");
                var codeField = new StringField(grid, Lang.as("料号"), "part_code_", 6);
                var col3 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
                col3.setDescField("desc_");
                col3.setSpecField("spec_");
                new StringField(grid, Lang.as("单位"), "unit_", 2);
                new StringField(grid, Lang.as("仓别"), "cw_code_", 3);
                new StringField(grid, Lang.as("主供应商"), "sup_name_", 4);
                new DoubleField(grid, Lang.as("数量"), "num_");
                new DoubleField(grid, Lang.as("单价"), "ori_up_");
                new DoubleField(grid, Lang.as("金额"), "ori_amount_");
                new RadioField(grid, Lang.as("类型"), "obj_type_", 4).add(TranFABEntity.FABObjTypeEnum.values());
                new StringField(grid, Lang.as("备注"), "remark_", 6);

                // 右侧表格自定义入口
                UIToolbar toolBar = jspPage.getToolBar();
                // The saved column layout under "FrmTranFA.selectFA" is applied to the grid with
                // the part-code column as the configurable item; setFAtoOrderCustomGrid edits that
                // same layout.
                UISheetUrl section = (UISheetUrl) toolBar.getSheet(UISheetUrl.class);
                List<AbstractField> items = new ArrayList<>();
                items.add(codeField);
                GridColumnsManager manager = new GridColumnsManager(this, grid);
                manager.loadFromMongo("FrmTranFA.selectFA", items, dataOut.size() > 0);
                section.addUrl().setName(Lang.as("表格自定义")).setSite("FrmTranFA.setFAtoOrderCustomGrid");
            }

            // 资料处理
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            // The selected type tab decides the footer action: 采购 offers a supplier field and
            // createDA; 生产 offers createMK; any other type throws.
            var objType = search.dataRow().getEnum("obj_type_", TranFABEntity.FABObjTypeEnum.class);
            switch (objType) {
                case 采购:
                    new CodeNameField(footer.getOperation(), "", "SupCode_").setReadonly(true).setDialog(DialogConfig.showSupDialog());
                    footer.addButton(Lang.as("生成采购订单"), String.format("javascript:submitDA('%s','createDA');", form.getId()));
                    break;
                case 生产:
                    // When a production job started by createMK is still running, its queue
                    // progress page is returned instead of this list. Once it is no longer in
                    // progress, the stored project name is cleared and the list is shown.
                    String project = buff.getString("project");
                    if (!Utils.isEmpty(project)) {
                        Optional<SqlmqGroupData> groupRecordOpt = this.sqlmqContainer.inProgress(project);
                        if (groupRecordOpt.isPresent()) {
                            UICustomPage queueHostPage = new UICustomPage(this);
                            UIHeader head = queueHostPage.getHeader();
                            head.setPageTitle(Lang.as("请购转采购单据维护"));
                            head.addLeftMenu("FrmTranFA", Lang.as("料品请购单"));

                            QueueGroupPage queueGroupPage = SpringBean.get(QueueGroupPage.class);
                            return queueGroupPage.execute(queueHostPage, groupRecordOpt.get());
                        } else {
                            buff.setValue("project", "");
                        }
                    }
                    footer.addButton(Lang.as("生成生产订单"), String.format("javascript:submitForm('%s', 'createMK');", form.getId()));
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected value: " + objType);
            }

            // The opera dispatch runs after the page is built; createMK and createDA each redirect
            // back here, and their message shows on the next render.
            String opera = this.getRequest().getParameter("opera");
            if ("createMK".equals(opera)) {
                return createMK();
            } else if ("createDA".equals(opera)) {
                return createDA();
            } else if ("createDB".equals(opera)) {

            }
            // 专用消息传递
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Turns the checked lines into one queued production job. Every line must exist and have
     * final_ set, or an exception stops the whole job before anything is queued. Quantities are
     * summed per part, and each source line is recorded with the summed row it feeds.
     */
    private IPage createMK()
            throws ServiceExecuteException, DataValidateException, DataQueryException {
        String[] items = this.getRequest().getParameterValues("checkBoxName");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.selectFA")) {
            DataSet dataIn = new DataSet();
            // tbNo takes the first checked line's number; it names the project and orders the
            // message group.
            String tbNo = "";
            DataSet dataOut = new DataSet();
            for (String item : items) {
                String[] str = item.split("`");
                if (str.length < 2) {
                    throw new DataValidateException(Lang.as("传入的数组格式有误！"));
                }
                if (Utils.isEmpty(tbNo)) {
                    tbNo = str[0];
                }
                // 根据参数查找符合条件的单据内容
                ServiceSign svr = TradeServices.SvrTranFA.searchBody.callLocal(this, DataRow.of("tb_no_", str[0], "it_", str[1]));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmTranFA.selectFA");
                }
                DataSet dataSet = svr.dataOut();
                if (dataSet.eof()) {
                    throw new DataQueryException(Lang.as("找不到单据编号：%s-%s"), str[0], str[1]);
                }
                if (!dataSet.getBoolean("final_")) {
                    throw new DataQueryException(Lang.as("单据 %s 未生效，不允许生成生产订单"), str[0]);
                }
                var partCode = dataSet.getString("part_code_");
                var num = dataSet.getDouble("num_");
                // Lines of the same part are summed: two lines of P1 with 3 and 5 give one row
                // with req_num_ 8.
                if (dataIn.locate("part_code_", partCode)) {
                    dataIn.setValue("req_num_", dataIn.getDouble("req_num_") + num);
                } else {
                    dataIn.append();
                    dataIn.setValue("It_", dataIn.recNo());
                    dataIn.setValue("part_code_", partCode);
                    dataIn.setValue("req_num_", num);
                }
                // 记录需回写的请购单明细
                dataOut.append();
                dataOut.setValue("tb_no_", str[0]);
                dataOut.setValue("it_", str[1]);
                dataOut.setValue("obj_type_", TranFABEntity.FABObjTypeEnum.生产);
                dataOut.setValue("obj_it_", dataIn.getInt("It_"));
            }

            // The project name combines a label, the first tbNo and the corp number. It is stored
            // in the buffer so selectFA can find the running job.
            String project = String.format("%s%s(%s)", Lang.as("FA转生产制令单"), tbNo, getCorpNo());
            this.startFAToMkCacl(dataIn, dataOut, tbNo, project);
            buff.setValue("project", project);
            // 跳转
            return new RedirectPage(this, "FrmTranFA.selectFA");
        }
    }

    /**
     * Builds order documents from the checked lines, one per supplier, keyed in first-seen order.
     * It prices each new part and writes link rows for the source lines. Any pricing message stops
     * before any order is created; otherwise each supplier's order is appended and its number
     * written back to the source lines.
     */
    private IPage createDA()
            throws DataException, WorkingException, SupNotFindException, PartNotFindException,
            ServiceExecuteException {
        String objCode = this.getRequest().getParameter("objCode");
        String[] items = this.getRequest().getParameterValues("checkBoxName");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.selectFA")) {
            Map<String, DataSet> dataMap = new LinkedHashMap<>();
            Map<String, DataSet> batchMap = new LinkedHashMap<>();

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            StringBuilder msg = new StringBuilder();

            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            // Approval_ on the new lines is the negation of the StockToPurFinal option.
            boolean stockToPurFinal = !StockToPurFinal.isOn(this);
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            for (String item : items) {
                // The -1 limit keeps a trailing empty supplier code as the third element, so
                // "A1`2`" still has length 3.
                String[] str = item.split("`", -1);
                if (str.length < 3) {
                    throw new DataValidateException(Lang.as("传入的数组格式有误！"));
                }

                // Supplier order: the footer's objCode, then the line's own supplier, then the
                // DADefaultSupCode option. Example: no objCode and an empty line supplier gives
                // the default supplier.
                String supCode = Utils.isEmpty(objCode) ? (Utils.isEmpty(str[2]) ? SpringBean.get(DADefaultSupCode.class).getValue(this) : str[2]) : objCode;
                if (Utils.isEmpty(supCode)) {
                    buff.setValue("msg", String.format("单号%s单序%s对应的商品找不到对应的主供应商！", str[0], str[1]));
                    return new RedirectPage(this, "FrmTranFA.selectFA");
                }
                // dataMap holds each supplier's order lines and batchMap its link rows; both are
                // created together on the first line of that supplier.
                if (!dataMap.containsKey(supCode)) {
                    dataMap.put(supCode, new DataSet());
                    batchMap.put(supCode, new DataSet());
                }
                var price = new GetSupProductPrice(this, supCode);
                DataSet dataIn = dataMap.get(supCode);
                DataRow headIn = dataIn.head();
                DataSet batchData = batchMap.get(supCode);
                String whCode = Application.getBean(LocalDefaultWHIn.class).getValue(this);
                whCode = ("".equals(whCode) ? DefaultCWCode.getString(this) : whCode);
                headIn.setValue("WHCode_", whCode);
                headIn.setValue("RecCode_", supCode);
                headIn.setValue("SupCode_", supCode);
                headIn.setValue("PayType_", 1);
                // 读供应商设置的币别
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    var supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                            .orElseThrow(() -> new DataQueryException(Lang.as("找不到供应商代码：%s"), supCode));
                    headIn.setValue("Currency_", supInfo.getCurrency_());
                } else {
                    headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
                }
                headIn.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
                headIn.setValue("Tax_", 0);
                headIn.setValue("Status_", 0);
                headIn.setValue("SalesCode_", getUserCode());
                headIn.setValue("TBDate_", new FastDate());
                headIn.setValue("Final_", false);
                headIn.setValue("IsReturn_", false);
                headIn.setValue("MakeToDA_", false);

                // 这里是增加表身
                String currency = headIn.getString("Currency_");
                ServiceSign svr = TradeServices.SvrTranFA.searchBody.callLocal(this, DataRow.of("tb_no_", str[0], "it_", str[1]));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmTranFA.selectFA");
                }
                DataSet dataOut = svr.dataOut();
                if (dataOut.eof()) {
                    throw new DataQueryException(Lang.as("找不到单据编号：%s-%s"), str[0], str[1]);
                }
                // Only lines with final_ set may become orders; otherwise an exception aborts the
                // whole request.
                if (!dataOut.getBoolean("final_")) {
                    throw new DataQueryException(Lang.as("单据 %s 未生效，不允许生成采购订单"), str[0]);
                }
                var partCode = dataOut.getString("part_code_");
                var num = dataOut.getDouble("num_");

                price.prepare(partCode);

                // 存在叠加需求
                if (dataIn.locate("PartCode_", partCode)) {
                    dataIn.setValue("Num_", (dataIn.getDouble("Num_") + num));
                } else {
                    // 该商品非重复数据
                    dataIn.append();
                    dataIn.setValue("PartCode_", partCode);

                    // 通过料品编号和供应商选出物品信息
                    ServiceSign svr1 = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                            DataRow.of("SupCode_", supCode, "CWCode_", headIn.getString("WHCode_"), "PartCode_", partCode));
                    if (svr1.isFail()) {
                        buff.setValue("msg", svr1.message());
                        return new RedirectPage(this, "FrmTranFA.selectFA");
                    }
                    DataSet dataSource = svr1.dataOut();
                    if (dataSource.eof()) {
                        buff.setValue("msg", Lang.as("没有查到任何数据"));
                        return new RedirectPage(this, "FrmTranFA.selectFA");
                    }
                    dataIn.setValue("Desc_", dataSource.getString("Desc_"));
                    dataIn.setValue("Spec_", dataSource.getString("Spec_"));
                    dataIn.setValue("Unit_", dataSource.getString("Unit_"));
                    dataIn.setValue("Unit1_", dataSource.getString("Unit1_"));
                    dataIn.setValue("Rate1_", dataSource.getString("Rate1_"));

                    String goodUP = dataSource.getString("GoodUP_");
                    dataIn.setValue("GoodUP_", goodUP);
                    dataIn.setValue("OriUP_", dataSource.getDouble("OriUP_"));
                    dataIn.setValue("UPControl_", dataSource.getString("UPControl_"));
                    dataIn.setValue("Num_", num);

                    // 取得本品的最新单价
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        // 外币报价
                        double oriUP = price.of(partCode).orGetCDPrice(currency, num).get();
                        if (oriUP == 0) {
                            msg.append(String.format(Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"),
                                    dataIn.getString("Desc_") + "," + dataIn.getString("Spec_"), partCode, currency) + "<br/>");
                            continue;
                        } else {
                            dataIn.setValue("GoodUP_", oriUP);
                            dataIn.setValue("OriUP_", oriUP);
                            dataIn.setValue("Discount_", 1);
                            dataIn.setValue("BoxOriUP_", price.of(partCode)
                                    .orGetCDPrice(currency, num, dataIn.getString("Unit1_")).orElse(oriUP * dataIn.getDouble("Rate1_")));
                        }
                    } else {
                        // Price order for the default currency: the quantity price, then the base
                        // price, then the product's own OriUP_. The box price falls back to unit
                        // price times rate1.
                        dataIn.setValue("OriUP_", price.of(partCode).orGetCDPrice(num).orGetBasePrice().orElse(dataIn.getDouble("OriUP_")));
                        dataIn.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(num, dataIn.getString("Unit1_")).orElse(dataIn.getDouble("OriUP_") * dataIn.getDouble("Rate1_")));
                    }

                    // Discount is OriUP_/GoodUP_ formatted as "0.##": 8 over 10 gives 0.8. A zero
                    // in either price gives 1.
                    if (dataIn.getDouble("OriUP_") == 0 || dataIn.getDouble("GoodUP_") == 0) {
                        dataIn.setValue("Discount_", 1);
                    } else {
                        dataIn.setValue("Discount_", Utils.formatFloat("0.##", dataIn.getDouble("OriUP_") / dataIn.getDouble("GoodUP_")));
                    }
                    dataIn.setValue("It_", dataIn.recNo());
                    if (cwCtrl)
                        dataIn.setValue("CWCode_", dataSource.getString("CWCode_"));
                    else
                        dataIn.setValue("CWCode_", headIn.getString("WHCode_"));
                    dataIn.setValue("Num_", num);// 数量
                    dataIn.setValue("SpareNum_", 0);
                    dataIn.setValue("Approval_", stockToPurFinal);
                    dataIn.setValue("Remark_", dataOut.getString("remark_"));
                    // Receive date is three days after today.
                    dataIn.setValue("ReceiveDate_", new FastDate().inc(Datetime.DateType.Day, 3));
                    dataIn.setValue("IsFree_", false);
                    dataIn.setValue("Final_", false);
                }
                // 金额还需要再计算
                dataIn.setValue("Num1_", dataIn.getDouble("Rate1_") != 0 ? (dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_")) : dataIn.getDouble("Num_"));
                if (dataIn.getBoolean("IsFree_")) {
                    dataIn.setValue("OriAmount_", 0);
                } else {
                    // With the FrmCurrencyRate menu amounts are formatted per currency; otherwise
                    // they are rounded with Utils.roundTo(..., -2). Box amounts are filled only
                    // when EnableMultiUnitQuotePrice is on.
                    if (isOrderMenu) {
                        dataIn.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_")));
                        if (multiQuote) {
                            dataIn.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataIn.getDouble("BoxOriUP_") * dataIn.getDouble("Num1_")));
                        }
                    } else {
                        dataIn.setValue("OriAmount_", Utils.roundTo(dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_"), -2));
                        if (multiQuote) {
                            dataIn.setValue("BoxOriAmount_", Utils.roundTo(dataIn.getDouble("BoxOriUP_") * dataIn.getDouble("Num1_"), -2));
                        }
                    }
                }
                // 记录需回写的请购单明细
                batchData.append();
                batchData.setValue("tb_no_", str[0]);
                batchData.setValue("it_", str[1]);
                batchData.setValue("obj_type_", TranFABEntity.FABObjTypeEnum.采购);
                batchData.setValue("obj_it_", dataIn.getInt("It_"));
            }

            if (!"".equals(msg.toString())) {
                buff.setValue("msg", msg.toString());
                return new RedirectPage(this, "FrmTranFA.selectFA");
            }

            String dsNoStr = "";

            // Suppliers are processed in first-seen order. Each order number is added as a link to
            // the message, and batchUpdateObj throws on failure.
            for (var code : dataMap.keySet()) {
                // 产生采购订单
                ServiceSign svr3 = TradeServices.TAppTranDA.append.callLocal(this, dataMap.get(code));
                if (svr3.isFail()) {
                    buff.setValue("msg", svr3.message());
                    return new RedirectPage(this, "FrmTranFA.selectFA");
                }
                String daNo = svr3.dataOut().head().getString("TBNo_");
                if (Utils.isNotEmpty(dsNoStr)) {
                    dsNoStr += "、";
                }
                dsNoStr += String.format("<a href='TFrmTranDA.modify?tbNo=%s'>%s</a>", daNo, daNo);
                // 更新FA表身的obj_no
                DataSet batchData = batchMap.get(code);
                batchData.forEach(item -> item.setValue("obj_no_", daNo));

                // 更新FA的obj_no
                TradeServices.SvrTranFA.batchUpdateObj.callLocal(this, batchData).isOkElseThrow();
            }

            // 返回页面提示
            buff.setValue("msg", String.format("%s%s，%s", Lang.as("已生成采购订单"), dsNoStr, Lang.as("并已重新取价")));
            return new RedirectPage(this, "FrmTranFA.selectFA");
        }
    }

    /**
     * Packs the summed parts and the source-line updates into a single QueueFaToMk1Data together
     * with the session token and project name. The three queue items QueueFaToMk1, 2 and 3 receive
     * that same data object, with next() called between them, and start() launches the group named
     * after the project, with "order" set to tbNo.
     */
    private void startFAToMkCacl(DataSet mkDataIn, DataSet updateFa, String tbNo, String project)
            throws DataQueryException {

        var data = new QueueFaToMk1Data();
        data.setToken(getSession().getToken());
        data.setProject(project);

        List<QueueFaToMk1Data> dataIn = data.getDataIn();
        List<QueueFaToMk1Data> faDate = data.getFaDate();

        mkDataIn.forEach(item -> {
            dataIn.add(new QueueFaToMk1Data(item.getString("part_code_"), item.getDouble("req_num_")));
        });

        updateFa.forEach(item -> {
            //更新来源类型,类型相对应的来源序号,TBNO和序号
            faDate.add(new QueueFaToMk1Data(item.getString("tb_no_"), item.getInt("it_"), item.getString("obj_type_"), item.getString("obj_it_")));
        });

        var group = new MessageGroup(this, project).setOption("order", tbNo);
        group.addItem(SpringBean.get(QueueFaToMk1.class).getToLocal(this, data));
        group.next();
        group.addItem(SpringBean.get(QueueFaToMk2.class).getToLocal(this, data));
        group.next();
        group.addItem(SpringBean.get(QueueFaToMk3.class).getToLocal(this, data));
        group.start();
    }


    /**
     * Writes the TranSTD_FA24_A4_01 report for the tbNo parameter to the response, or, when the
     * report data reports failure, a PDF holding its message.
     */
    public void exportPdf_STD_FA24_A4_01() throws IOException, DocumentException, TBNoNotFindException, DataValidateException {
        String tbNo = this.getRequest().getParameter("tbNo");
        SvrTranFA svr = SpringBean.get(SvrTranFA.class);
        DataSet dataOut = svr.getReportData(this, DataRow.of("tb_no_", tbNo));
        if (!dataOut.isFail()) {
            TranSTD_FA24_A4_01_Report export = new TranSTD_FA24_A4_01_Report(this.getResponse());
            export.export(dataOut);
        } else {
            var export = new ExportPdf(this, this.getResponse());
            export.export(dataOut.message());
        }
    }

    /**
     * Hands printing to FrmSendPrint through its buffer: the command, document and return URL,
     * plus a JSON params string built from the request. Status "0" documents are refused when
     * EnableReportSecurity is on, or when the FA option AllowDraftPrint_ is false.
     */
    public IPage sendPrint() {
        // 打印文件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranFA.modify?tbNo=%s", tbNo);
            if ("0".equals(status)) {
                // Refusals are written to the modify buffer because the redirect returns to
                // modify, which shows them once.
                try (MemoryBuffer buffFaBat = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranFA.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buffFaBat.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        DataSet dataOut = SpringBean.get(TAppTBOptions.class).GetAllowDraftPrint(this, DataRow.of("TB_", TBType.FA.name()));
                        if (dataOut.isFail()) {
                            buffFaBat.setValue("msg", dataOut.message());
                            return new RedirectPage(this, url);
                        }
                        if (!dataOut.head().getBoolean("AllowDraftPrint_")) {
                            buffFaBat.setValue("msg", Lang.as("当前单别草稿单不允许打印"));
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.FA.name());
            buff.setValue("tableName", "tranfah");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            // 创建根对象节点
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // This entry is keyed by the printClassName parameter's value, with the type parameter
            // as its value.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
            return new RedirectPage(this, "FrmSendPrint");
        }
    }

    /**
     * 料品请购进度链接
     */
    public IPage tranFaProgress() throws WorkingException, SupNotFindException, PartNotFindException,
            ServiceExecuteException, DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("料品请购单进度"));
        header.addLeftMenu("FrmTranFA", Lang.as("料品请购单"));
        jspPage.addScriptFile("js/pur/FrmTranFA.js");
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });
        // confirmForm asks for a reason and refuses an empty one. It puts the reason into the
        // hidden remark_ field and submits with the type "true" or "false".
        jspPage.addScriptFunction(html -> {
            html.println(
                    "function confirmForm(formId, type) {\n" +
                            "    confirmInputAlert('%s', function(val) {\n" +
                            "        if (!val){\n" +
                            "          showInfo('%s');\n" +
                            "          return;\n" +
                            "        }\n" +
                            "        $('#remark_').val(val);\n" +
                            "        submitForm(formId, type);\n" +
                            "    })\n" +
                            "}\n",
                    Lang.as("请输入结案原因"), Lang.as("请输入结案原因"));
        });
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranFA.tranFaProgress")) {
            DataRow current = new DataRow();
            current.setValue("date_from_", new FastDate().inc(Datetime.DateType.Month, -3));
            current.setValue("date_to_", new FastDate());
            current.setValue("obj_type_", TranFABEntity.FABObjTypeEnum.采购.ordinal());
            current.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            Map<String, String> map = new LinkedHashMap<>();
            for (var part : TranFABEntity.FABObjTypeEnum.values()) {
                map.put(String.valueOf(part.ordinal()), part.name());
            }
            search.templateId(String.join("_", this.getClass().getSimpleName(), "execute_search"));
            var style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getSearchTabs("obj_type_", "search_text_", "max_record_")).toMap(map);
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "date_from_", "date_to_"));
            Map<String, String> mapFinish = new LinkedHashMap<>();
            mapFinish.put("", Lang.as("全部"));
            for (var item : TranFABEntity.FABFinishEnum.values()) {
                mapFinish.put(item.ordinal() + "", item.name());
            }
            search.addBlock(style.getString(Lang.as("结案状态"), "finish_").toMap(mapFinish));
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // Any opera value changes the finish state of the checked lines. finish_ is true only
            // for "true", since Boolean.valueOf gives false for any other text.
            String opera = this.getRequest().getParameter("opera");
            if (Utils.isNotEmpty(opera)) {
                String[] items = this.getRequest().getParameterValues("checkBoxName");
                DataSet dataIn = new DataSet();
                for (String item : items) {
                    String[] str = item.split("`");
                    if (str.length < 2) {
                        throw new DataValidateException(Lang.as("传入的数组格式有误！"));
                    }
                    dataIn.append();
                    dataIn.setValue("tb_no_", str[0]);
                    dataIn.setValue("it_", str[1]);
                }
                dataIn.head().setValue("remark_", this.getRequest().getParameter("remark_"));
                dataIn.head().setValue("finish_", Boolean.valueOf(opera));

                SvrTranFA svr = SpringBean.get(SvrTranFA.class);
                // elseThrow(jspPage) is given the page when the service fails; the message is only
                // set after it returns.
                svr.updateTranFaFinish(this, dataIn).elseThrow(jspPage);
                jspPage.setMessage(Lang.as("变更结案状态成功！"));
            }

            SvrTranFA svr = SpringBean.get(SvrTranFA.class);
            DataSet dataOut = svr.tranFaProgress(this, search.dataRow()).elseThrow(jspPage);
            // 表单
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmTranFA.tranFaProgress");
            form.addHidden("remark_", "");
            // 查询内容
            DataGrid grid = jspPage.createGrid(form, dataOut);
            var fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
            fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                // Checkbox value is tb_no`it, which the opera branch above splits back into the
                // line key.
                html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s`%s'/>",
                        record.getString("tb_no_"), record.getInt("it_"));
            });
            var col1 = new TBLinkField(grid, Lang.as("请购单号"), "tb_no_");
            DoubleField col2 = new DoubleField(grid, Lang.as("单序"), "it_", 2);
            var col8 = new RadioField(grid, Lang.as("结案状态"), "finish_", 4);
            col8.add(TranFABEntity.FABFinishEnum.values());
            var col3 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col3.setDescField("desc_");
            col3.setSpecField("spec_");
            StringField col6 = new StringField(grid, Lang.as("单位"), "unit_", 2);
            StringField col7 = new StringField(grid, Lang.as("仓别"), "cw_code_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "num_");
            var col10 = new RadioField(grid, Lang.as("类型"), "obj_type_", 4);
            col10.add(TranFABEntity.FABObjTypeEnum.values());
            StringField col5 = new StringField(grid, Lang.as("备注"), "finish_remark_", 6);
            if (isPhone()) {
                grid.addLine().addItem(fdSelect, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col10).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }
            // 资料处理
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton(Lang.as("结案"), String.format("javascript:confirmForm('%s','true');", form.getId()));
            footer.addButton(Lang.as("反结案"), String.format("javascript:confirmForm('%s','false');", form.getId()));

            // 专用消息传递
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Edits the column layout of selectFA's PC grid, stored under the owner page name
     * "FrmTranFA.selectFA" that selectFA loads.
     */
    public IPage setFAtoOrderCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranFA.selectFA", "请购转采购单据维护");
        page.setOwnerPage("FrmTranFA.selectFA");
        page.setAction("FrmTranFA.setFAtoOrderCustomGrid");
        page.call();
        return page;
    }

    /**
     * Passes every function name to callDefault.
     */
    @Override
    public String _call(String func) throws Exception {
        return super.callDefault(func);
    }

}
