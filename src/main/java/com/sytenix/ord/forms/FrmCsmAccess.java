/*
 * Serves the web pages for cloud-warehouse access applications. The list page searches
 * applications and links each row to the detail page. The registration page creates an application
 * and redirects to that detail page with the new id. The detail page shows the record, its status
 * buttons and its attachments, and the AJAX save and the status-history pages use the same record.
 * These pages share one per-user MemoryBuffer keyed "FrmCsmAccess.modify": it holds the current
 * "id" and a one-shot "msg" that survives redirects. saveData and showStatusRecord take the id
 * only from that buffer, so an id must already be stored there for this user. Attachment upload
 * and delete are handed to FrmUploadAnnex.
 */
package com.sytenix.ord.forms;

import static cn.cerc.db.core.Lang.as;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.CsmAccessEntity.AccessStatus;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.FrmUploadAnnex;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.Vine012Upload;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.TradeServices;

/**
 * The conn.base.manage permission covers every entry point of the form; append additionally checks
 * the insert right on that permission before it builds its form.
 */
@Webform(module = "TLink", name = "云仓接入申请", group = MenuGroupEnum.选购菜单)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class FrmCsmAccess extends CustomForm {

    /**
     * Injected attachment form that modify and uploadFile configure; each of them calls setSession
     * on it before any other call.
     */
    @Autowired
    private FrmUploadAnnex uploadFile;

    /**
     * Builds the list page: a search form seeded with defaults, then a grid filled from
     * SvrCsmAccess.search, plus any message left in the buffer by a redirect.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(as("云仓企业接入申请列表"));
        section.addLine(as("点击内容进入详情页面"));
        //底部增加登记链接
        UIFooter footer = jspPage.getFooter();
        // The footer link targets the append entry of this same form, so registering starts from
        // the list.
        footer.addButton(as("登记资料"), getId() + ".append");
        // 缓存控制
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId());
        try {
            // 表單查詢條件
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            // Non-strict mode is set before the fields are added and the request is read.
            search.strict(false);
            search.action(getId());
            search.buffer(buff);

            DataRow dataIn = new DataRow();
            // These defaults apply only until readAll copies the submitted request values over
            // them.
            dataIn.setValue("dateFrom", new FastDate().toMonthBof().getDate());// 默认起始时间为当月月初
            dataIn.setValue("dateTo", new FastDate().getDate());// 默认结束时间为当天
            // The status default is an ordinal written as a string, matching the keys of statusMap
            // below. For example, "2" selects the AccessStatus constant whose ordinal is 2.
            dataIn.setValue("status_", "2");// 默认单据状态
            search.dataRow(dataIn);

            // On phones the optional blocks start hidden and use the mobile template. On other
            // clients they become selectable and use the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            // 搜索框默认样式
            SsrFormStyleDefault style = search.defaultStyle();

            // 自由搜索框
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            // 按日期查询
            search.addBlock(style.getDateRange(as("日期范围"), "dateFrom", "dateTo")//
                            .placeholder("yyyy-MM-dd")//
                            .pattern("\\d{4}-\\d{2}-\\d{2}"))//
                    .display(ViewDisplay.强制显示.ordinal());

            // 按业务人员查询
            search.addBlock(style.getCodeName(as("业务人员"), "sales_code_",
                            DialogConfig.showsalesmanDialog())//
                            .field("sales_code_,sales_name_")//
                            .readonly(true))//
                    .display(display);

            // 按单据状态查询
            Map<String, String> statusMap = new LinkedHashMap<>();
            // Keys are ordinals as strings and values are enum names, so an enum with constants at
            // ordinals 0 and 1 yields {"0": first name, "1": second name}, kept in declaration
            // order by the LinkedHashMap.
            for (AccessStatus item : AccessStatus.values()) {
                statusMap.put("" + item.ordinal(), item.name());
            }
            search.addBlock(style.getString(as("状态"), "status_")//
                            .toMap("", as("全部"))//
                            .toMap(statusMap))//
                    .display(display);
            // 下载自定义列表栏位
            search.loadConfig(this);
            // Copies request values into the form's DataRow, overriding the defaults set above.
            // That row is then passed unchanged to the search service.
            search.readAll(getRequest(), "submit");

            // isFail pushes the service message onto the page, and the page is returned without a
            // grid.
            ServiceSign svr = TradeServices.SvrCsmAccess.search.callLocal(this, search.dataRow());
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, as("云仓简称"), "corp_name_", 4);
            StringField col6 = new StringField(grid, as("状态"), "status_", 3);
            // The stored status is a number; this renders the enum constant name instead.
            col6.createText((row3, html) -> html.println(row3.getEnum("status_", AccessStatus.class).name()));
            UserField col2 = new UserField(grid, as("业务人员"), "sales_code_", "sales_name_");
            DateField col3 = new DateField(grid, as("更新时间"), "update_date_", 4);
            DateField col4 = new DateField(grid, as("创建时间"), "create_date_", 4);
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            StringField col5 = new StringField(line, as("备注"), "remark_");
            AbstractField opera = new OperaField(grid, as("操作"), 3).setShortName("");
            opera.createUrl((row3, url) -> url.setSite("FrmCsmAccess.modify").putParam("id", row3.getString("UID_")));
            // Phones get a stacked layout built from explicit lines, plus a no-data placeholder
            // when the result set is empty.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col1, col6, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            } else {
                // On non-phone clients, each row's remark line is shown only when remark_ is
                // non-empty.
                grid.setBeforeOutput(line2 ->
                        line2.setVisible(
                                !"".equals(line2.dataSet().getString("remark_"))
                        )
                );
                // The blank cell occupies the first column, so the remark spans the rest. With 7
                // master fields, the colspan is 6.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);            }

            // 取出提示信息
            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared after it is shown, so a redirect message appears only once.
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
     * 登记资料
     *
     * @return IPage
     * @throws ServiceExecuteException 异常处理
     */
    public IPage append() throws ServiceExecuteException {
        // Registers a new application. A first visit shows the empty form, while a submission is
        // validated, sent to the append service and redirected to modify.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(as("登记资料"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        //工具条帮助信息
        UISheetHelp section = new UISheetHelp(toolbar);

        jspPage.addScriptFile("js/csm/trade/FrmCsmAccess.js");

        section.addLine(as("带 * 号的栏位为必填项，关键栏位有给出相应的说明，如有疑问请点击栏位后面的问号按钮"));
        // When ERP sync is on, the warehouse field changes from optional free text to a required,
        // read-only value picked from a dialog.
        boolean syncErp = EnableSyncERP.isOn(this);
        if (syncErp) {
            section.addLine(as("注：您已启动与ERP软件同步, 请手动选择该云仓使用的库别, 并确保该库别未做任何使用！"));
        } else {
            section.addLine(as("库别名称：接入申请通过后自动创建的库别的对应名称,若不填，则默认为【云仓简称-云仓】"));
        }
        // 缓存控制
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId())) {
            // Without the insert right, the message goes into the list page's buffer and the user
            // is redirected there, where execute shows it once.
            if (!SecurityPolice.check(this, "conn.base.manage", "insert")) {
                buff.setValue("msg", as("您没有增加权限，请您与管理员联系！"));
                return new RedirectPage(this, getId());
            }
            // 表单
            UIFormVertical form = jspPage.createForm();
            // The form posts back to this same method, so one entry point handles both displaying
            // and saving.
            form.setAction(getId() + ".append");
            form.setId("append");

            StringField fdCsmCorp = new StringField(form, as("云仓帐套"), "csm_corp_no_");
            fdCsmCorp.setShowStar(true).setPlaceholder(as("请填写云仓帐套"));

            StringField fdWhCode = new StringField(form, as("库别名称"), "wh_code_");
            fdWhCode.setPlaceholder(as("请输入库别名"));
            fdWhCode.setMark(new UIText().setText(as("若不填，则默认为【代管企业简称-云仓】")));
            if (syncErp) {
                fdWhCode.setShowStar(true).setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                fdWhCode.setMark(new UIText().setText(as("您已启动与ERP软件同步, 请手动选择该云仓使用的库别")));
            }

            CodeNameField fdSales = new CodeNameField(form, as("业务人员"), "sales_code_").setNameField("sales_name_");
            fdSales.setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true).setPlaceholder(as("请选择业务人员"));
            fdSales.setMark(new UIText().setText(as("若不选，则默认为当前操作人员")));

            CodeNameField fdDeptCode = new CodeNameField(form, as("部门代码"), "dept_code_").setNameField("dept_name_");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setReadonly(true).setPlaceholder(as("请点击选择部门名称"));
            fdDeptCode.setMark(new UIText().setText(as("若不选，则默认为业务人员的所属部门代码")));

            new TextAreaField(form, as("备注"), "remark_");

            // readAll returns the submit value: null or empty means this is the first display, not
            // a save.
            String submit = form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(as("保存"), String.format("javascript:submitData('%s')", form.getId()));
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            DataRow headIn = form.current();
            // The corp account is the only required field checked here.
            if (!headIn.hasValue(fdCsmCorp.getField())) {
                jspPage.setMessage(fdCsmCorp.getName() + as("不能为空！"));
                return jspPage;
            }

            // Warehouse names longer than 10 characters are rejected before the service call, so
            // an 11-character name never reaches the service.
            if (!"".equals(fdWhCode.getString()) && fdWhCode.getString().length() > 10) {
                jspPage.setMessage(fdWhCode.getName() + as("长度不能超过10位！"));
                return jspPage;
            }

            // 服务调用
            ServiceSign svr = TradeServices.SvrCsmAccess.append.callLocal(this, headIn);
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            // The new record's id is taken from the head of the service output and carried to
            // modify in the redirect URL.
            long id = svr.dataOut().head().getLong("id");
            //追加成功，进入修改页面
            return new RedirectPage(this, String.format("FrmCsmAccess.modify?id=%d", id));
        }
    }

    /**
     * Detail page for one application. It loads the record by the buffered id, shows
     * status-dependent buttons, handles a status-change submit via redirect, and attaches the
     * upload grid.
     */
    public IPage modify() {
        Vine012Upload jspPage = new Vine012Upload(this);
        // 页头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(as("内容"));

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 工具栏帮助信息
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(as("带 * 号的栏位为必填项，关键栏位有给出相应的说明，如有疑问请点击栏位后面的问号按钮"));

        // 缓存控制
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCsmAccess.modify");
        try {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/csm/trade/FrmCsmAccess.js");
            // The id is obtained through the page's getValue with this buffer. saveData and
            // showStatusRecord later read the same key.
            String id = jspPage.getValue(buff, "id");
            ServiceSign svr = TradeServices.SvrCsmAccess.download.callLocal(this, DataRow.of("id", id));
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The status enum read here drives the script state, the buttons kept below, and the
            // attachment grid.
            AccessStatus status = dataOut.getEnum("status_", AccessStatus.class);
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                // The page script receives the status as its ordinal number.
                html.println("initStatusImg(%s);", status.ordinal());
            });

            // The attachment key is the corp account number followed by the id. For example,
            // "123456" and "42" give "12345642"; uploadFile later removes the first six characters
            // to recover the id.
            String fileNo = dataOut.getString("csm_corp_no_") + id;
            UISheetUrl urlSection0 = new UISheetUrl(toolbar);
            urlSection0.addUrl().setName(as("上传附件")).setSite("FrmCsmAccess.uploadFile").putParam("tbNo", fileNo)
                    .putParam("status", dataOut.getString("status_"));
            urlSection0.addUrl().setName(as("查看状态变更记录")).setSite("FrmCsmAccess.showStatusRecord");

            // 主表
            UIFormHorizontal form = jspPage.createSearch();
            form.setId("search");
            form.setRecord(dataOut.current());
            // A hidden field carries the status enum on the form, alongside the visible status_
            // code and name fields.
            AbstractField statusFd = new StringField(form, as("单据状态"), "Status_").setHidden(true);
            form.current().setValue(statusFd.getField(), status);
            StringField fdCsmCorpName = new StringField(form, as("云仓简称"), "csm_corp_name_");
            fdCsmCorpName.setReadonly(true);
            StringField fdCsmCorpNo = new StringField(form, as("云仓账套"), "csm_corp_no_");
            fdCsmCorpNo.setReadonly(true);
            AbstractField fdWHCode = new StringField(form, as("仓别名称"), "wh_code_");
            fdWHCode.setReadonly(true);
            if (EnableSyncERP.isOn(this)) {
                fdWHCode.setDialog(DialogConfig.showPartStockDialog());
            }

            CodeNameField fdSales = new CodeNameField(form, as("业务人员"), "sales_code_").setNameField("sales_name_");
            fdSales.setDialog(DialogConfig.showsalesmanDialog());
            fdSales.setReadonly(true);

            CodeNameField fdDeptCode = new CodeNameField(form, as("部门代码"), "dept_code_").setNameField("dept_name_");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setReadonly(true).setPlaceholder(as("请点击选择部门"));

            CodeNameField fdStatus = new CodeNameField(form, as("当前状态"), "status_");
            fdStatus.setNameField("status_name_");
            // status_name_ is filled from the enum name, since the record holds only the status
            // code.
            form.current().setValue("status_name_", status.name());
            new StringField(form, as("备注"), "remark_");
            new StringField(form, as("更新人"), "update_name_").setReadonly(true);
            new StringField(form, as("更新时间"), "update_date_").setReadonly(true);
            new StringField(form, as("创建人"), "create_name_").setReadonly(true);
            new StringField(form, as("创建时间"), "create_date_").setReadonly(true);

            // 表脚
            ButtonField bt0 = new ButtonField(form.getButtons(), as("保存"), "status", "save");
            // The save button is type "button", so it does not submit the form. It saves through
            // saveTran to saveData instead.
            bt0.setType("button");
            bt0.setOnclick("saveTran('FrmCsmAccess.saveData',this)");
            // The apply and revoke buttons carry target status ordinals as their data. readAll
            // below returns the one that was clicked.
            ButtonField bt1 = new ButtonField(form.getButtons(), as("申请"), "status", AccessStatus.审核中.ordinal() + "");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(form.getButtons(), as("撤销"), "status", AccessStatus.待申请.ordinal() + "");
            bt2.setOnclick("updateStatus()");
            // Pending and rejected applications can be saved or applied, so only revoke is
            // removed. Any other status keeps only revoke, styled for phones.
            if (status.equals(AccessStatus.待申请)) {
                form.getButtons().remove(bt2);
            } else if (status.equals(AccessStatus.拒绝)) {
                form.getButtons().remove(bt2);
            } else {
                form.getButtons().remove(bt0);
                form.getButtons().remove(bt1);
                bt2.setCSSClass_phone("statusImg");
            }
            // A non-null result means a status button was submitted. Its data is parsed as the
            // target status ordinal and sent with the id to updateStatus.
            ButtonField submit = form.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                String msg = null;
                ServiceSign svrUpdate = TradeServices.SvrCsmAccess.updateStatus
                        .callLocal(this, DataRow.of("status_", updateStatus, "id_", id));
                if (svrUpdate.isFail()) {
                    // Success and failure messages both use the clicked button's caption, and
                    // failure also includes the service message.
                    msg = String.format(as("申请%s失败，原因：%s"), submit.getName(), svrUpdate.message());
                } else {
                    msg = String.format(as("%s成功！"), submit.getName());
                }
                buff.setValue("msg", msg);
                // The message is stored in the buffer and the page redirects to itself with the
                // id, so a reload does not repeat the status change.
                return new RedirectPage(this, "FrmCsmAccess.modify").put("id", id);
            }
            uploadFile.setSession(getSession());
            // The attachment grid uses the same key built above and the status ordinal as a
            // string.
            uploadFile.initGrid(jspPage, fileNo, String.valueOf(status.ordinal()));

            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton(as("保存"), "javascript:saveTran('FrmCsmAccess.saveData',this)");

            // 取出提示信息
            String msg = jspPage.getValue(buff, "msg");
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
     * 修改資料
     *
     * @return Object
     * @throws IOException 异常处理
     */
    @Description("保存单据")
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        // The "data" parameter is a JSON DataSet posted by the page script. Only its head row is
        // read and changed here.
        String val = getRequest().getParameter("data");
        DataSet dataIn = new DataSet();
        dataIn.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCsmAccess.modify")) {
            // The record id comes from the shared modify buffer, not from the posted JSON. If no
            // id is buffered, the request is refused.
            String id = buff.getString("id");
            if (Utils.isEmpty(id)) {
                rm.setMessage(as("缓存出错，找不到编号！"));
                // Error results are written straight to the response, and null is returned. Only
                // success is returned as a JsonPage.
                getResponse().getWriter().print(rm);
                return null;
            }
            String whCode = dataIn.head().getString("wh_code_");
            // Unlike append, the warehouse is required when saving.
            if (Utils.isEmpty(whCode)) {
                rm.setMessage(as("仓别不能为空！"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // The same 10-character limit as in append applies, so "ABCDEFGHIJK" (11 characters)
            // is rejected.
            if (!"".equals(whCode) && whCode.length() > 10) {
                rm.setMessage(as("仓别长度不能大于10！"));
                getResponse().getWriter().print(rm);
                return null;
            }
            // The buffered id overwrites any id in the posted head row before the modify service
            // is called.
            dataIn.head().setValue("id", id);
            // 服务调用
            ServiceSign svr = TradeServices.SvrCsmAccess.modify.callLocal(this, dataIn);
            if (svr.isFail(rm::setMessage)) {
                getResponse().getWriter().print(rm);
                return null;
            }
            rm.setResult(true);
            rm.setMessage(as("保存成功！"));
            return new JsonPage(this).setData(rm);
        }
    }

    //上传附件
    public IPage uploadFile() throws ServiceExecuteException {

        String tbNo = getRequest().getParameter("tbNo");
        // tbNo is built in modify as the corp account followed by the id. Dropping the first six
        // characters leaves the id: "12345642" gives "42".
        String uid = tbNo.substring(6);
        uploadFile.setSession(getSession());
        // The menu path leads back to the detail page of the same application.
        uploadFile.addMenuPath(String.format("FrmCsmAccess.modify?id=%s", uid), as("申请详情"));
        uploadFile.setFormId("FrmCsmAccess");
        return uploadFile.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        // Each upload and delete fetches its own FrmUploadAnnex bean instead of reusing the
        // injected field, then sets the form id so the annex is tied to this form.
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId("FrmCsmAccess");
        // 上传附件
        return annex.upload();
    }

    //删除文件
    public IPage deleteFile() {
        FrmUploadAnnex annex = Application.getBean(this, FrmUploadAnnex.class);
        annex.setFormId("FrmCsmAccess");
        return annex.deleteFile();
    }

    /**
     * Lists the status change history of the buffered application. It also shows a summary of that
     * application above the list.
     */
    public IPage showStatusRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The left menu returns to the detail page, which reads the same buffered id.
        header.addLeftMenu("FrmCsmAccess.modify", as("接入申请"));
        header.setPageTitle(as("状态变更记录"));
        // 缓存控制
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCsmAccess.modify");
        try {

            // 判断有无进来此页面的参数
            String id = jspPage.getValue(buff, "id");
            if (Utils.isEmpty(id)) {
                jspPage.setMessage(as("调用错误，必须传入申请编号！"));
                return jspPage;
            }

            // 输入框
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmCsmAccess.showStatusRecord");

            DateField fdDateFrom = new DateField(search, as("起始时间"), "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // 默认起始时间为当月月初
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, as("截止时间"), "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            OptionField fdStatus = new OptionField(search, as("状态"), "status_");
            fdStatus.put("", as("全部"));
            // The empty option means all statuses. The other options come from the AccessStatus
            // constants.
            fdStatus.copyValues(AccessStatus.values());

            new ButtonField(search.getButtons(), as("查询"), "submit", "search");

            search.readAll();

            // access_uid_ is set after readAll, so the record filter always comes from the buffer
            // and never from the request.
            search.current().setValue("access_uid_", id);

            // The search row, holding the dates, the status and access_uid_, goes to searchRecord.
            // The application itself is then downloaded for the summary.
            ServiceSign svr = TradeServices.SvrCsmAccess.searchRecord.callLocal(this, search.current());
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet record = svr.dataOut();

            // 下载申请信息
            ServiceSign svrDownload = TradeServices.SvrCsmAccess.download.callLocal(this, DataRow.of("id", id));
            if (svrDownload.isFail(jspPage::setMessage))
                return jspPage;

            DataRow acc = svrDownload.dataOut().current();

            // 若无变更记录，提示无记录
            if (record.eof()) {
                jspPage.setMessage(as("暂无变更记录"));
                return jspPage;
            }

            // 记录信息
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp infoSection = new UISheetHelp(toolbar);
            infoSection.setCaption(as("记录信息"));
            infoSection.addLine(String.format(as("云仓简称：%s"), acc.getString("csm_corp_name_")));
            infoSection.addLine(String.format(as("当前状态：%s"), acc.getEnum("status_", AccessStatus.class).name()));
            // The creator's and updater's names are rendered as links to UserInfo pages using
            // their user codes.
            infoSection.addLine(String.format("%s<a href='UserInfo?code=%s'>%s</a>", as("建档人员："),
                    acc.getString("create_user_"), acc.getString("create_name_")));
            infoSection.addLine(String.format(as("建档时间：%s"), acc.getDatetime("create_date_")));
            infoSection.addLine(String.format("%s<a href='UserInfo?code=%s'>%s</a>", as("更新人员："),
                    acc.getString("update_user_"), acc.getString("update_name_")));
            infoSection.addLine(String.format(as("更新时间：%s"), acc.getDatetime("update_date_")));

            // 底部列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), record);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, as("变更状态"), "status_", 3);
            StringField col2 = new StringField(grid, as("摘要"), "subject_", 10);
            col1.createText((row3, html) -> html.println(row3.getEnum("status_", AccessStatus.class).name()));
            UserField col3 = new UserField(grid, as("变更人员"), "create_user_", "create_name_");
            DateField col4 = new DateField(grid, as("变更日期"), "create_date_", 4);
            // Only phones get an explicit line layout. Other clients use the grid's default layout
            // of the fields.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Dispatches every entry name to the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
