/*
 * Serves the web pages for maintaining transfer-order templates. The pages are a searchable
 * template list, a page that creates a template header, a header edit page that lists the
 * template's detail rows, and pages that add, edit or delete one detail row. Each page builds its
 * form or grid and, on submit, passes the form's current DataRow to the matching
 * SvrBusinessTemplate method. The pages share per-user MemoryBuffers keyed by page name. A page
 * writes a one-shot "msg" into the buffer of the page it redirects to, and that page shows the
 * message and clears it. modifyHead and modifyBody also read the template code and row number
 * through the modifyHead buffer.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.ord.services.SvrBusinessTemplate;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.BusinessOrderNoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

//转单模版配置
@Webform(module = "Scm", name = "转单模版配置", group = MenuGroupEnum.基本设置)
@Component
@Scope("prototype")
@Permission("purchase.base.manage")
public class FrmBusinessTemplate extends CustomForm {

    /**
     * Builds the list page. It runs searchHead with the merged search row, shows one grid row per
     * template header with a link into modifyHead, and displays any message that another action
     * left in this page's buffer.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("转单模版配置"));

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("维护配置转单模版"));

        // The buffer is keyed by user code and "FrmBusinessTemplate". appendHead and modifyHead
        // write failure messages into the buffer with this key before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBusinessTemplate")) {
            DataRow dataRow = new DataRow();
            // Seeds the search row so the 停用 boolean block starts as false before loadConfig and
            // readAll merge in saved or submitted values.
            dataRow.setValue("disable_", false);
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("FrmBusinessTemplate");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_").autofocus(true));

            // Filter blocks default to hidden with the plain template id. On a non-phone client
            // they switch to 选择显示 and the template id becomes
            // "FrmBusinessTemplate_execute_search_pc".
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getCodeName(Lang.as("最终供应商"), "sup_code_", DialogConfig.showSupDialog())).display(display);
            // The date range is tied to the pattern four digits, dash, two digits, dash, two
            // digits, so a value such as 2020-01-31 fits and 2020/1/31 does not.
            search.addBlock(style.getDateRange(Lang.as("创建日期"), "date_from", "date_to").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(style.getBoolean(Lang.as("停用"), "disable_"));

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The search row passed here is the one after readAll has applied the request, so the
            // grid reflects the submitted filters.
            SvrBusinessTemplate svr = SpringBean.get(SvrBusinessTemplate.class);
            DataSet dataSet = svr.searchHead(this, search.dataRow());

            DataGrid grid = page.createGrid(page.getContent(), dataSet);

            // 序号
            ItField itField = new ItField(grid);
            // 模版名称
            StringField nameField = new StringField(grid, Lang.as("模版名称"), "name_", 6);
            // 模版说明
            StringField descField = new StringField(grid, Lang.as("模版说明"), "template_description_", 8);
            // 业务类型
            RadioField busTypeField = new RadioField(grid, Lang.as("业务类型"), "bus_type_", 4);
            // The radio options come from BusinessOrderNoEntity.BusTypeEnum, so the stored
            // bus_type_ is shown through those enum entries.
            busTypeField.add(BusinessOrderNoEntity.BusTypeEnum.values());
            // 最终供应商
            StringField supNameField = new StringField(grid, Lang.as("最终供应商"), "sup_name_", 6);
            // 备注
            StringField remarkField = new StringField(grid, Lang.as("备注"), "remark_", 8);
            // 创建时间
            DateTimeField createTimeField = new DateTimeField(grid, Lang.as("创建时间"), "create_time_");

            OperaField opera = new OperaField(grid);
            opera.setWidth(3);
            // The link is built for each row. Its code parameter is the value that modifyHead then
            // obtains through page.getValue on its own buffer.
            opera.setShortName("").setValue(Lang.as("内容"))
                    .createUrl((record, url) -> {
                        url.setSite("FrmBusinessTemplate.modifyHead")
                                .setText(Lang.as("内容"))
                                .putParam("code", record.getString("code_"));
                    });

            UIFooter foot = page.getFooter();
            // Opens appendHead, which creates a new header and then redirects to modifyHead for
            // that header.
            foot.addButton(Lang.as("增加"), "FrmBusinessTemplate.appendHead");

            // Only phone clients get explicit grid lines: sequence, name and link first, then type
            // and supplier, remark and description, and create time. Other clients keep the
            // default column layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(itField, nameField, opera).setTable(true);
                grid.addLine().addItem(busTypeField, supNameField).setTable(true);
                grid.addLine().addItem(remarkField, descField).setTable(true);
                grid.addLine().addItem(createTimeField).setTable(true);
            }

            // Shows a message left by a redirecting action once, then clears it so a reload does
            // not show it again.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Builds the create form for a template header. The first visit returns the empty form. A
     * submit saves through appendHead and moves to modifyHead for the new code.
     */
    public IPage appendHead() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("新增转单模版"));
        header.addLeftMenu("FrmBusinessTemplate", Lang.as("转单模版配置"));

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("新增转单模版单内容"));

        // Two buffers are open here. buff belongs to the list page and receives failure messages.
        // formBuff belongs to modifyHead and receives the success message shown after the
        // redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBusinessTemplate")) {
            try (MemoryBuffer formBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBusinessTemplate.modifyHead")) {

                UIFormVertical form = page.createForm();

                // 名称
                new StringField(form, Lang.as("模版名称"), "name_").setShowStar(true);
                // 业务类型
                OptionField busType = new OptionField(form, Lang.as("业务类型"), "bus_type_");
                busType.copyValues(BusinessOrderNoEntity.BusTypeEnum.values());
                // 最终供应商
                CodeNameField supCode = new CodeNameField(form, Lang.as("最终供应商"), "sup_code_");
                // The supplier field is read-only, so it is filled only through the showSupDialog
                // picker.
                supCode.setReadonly(true);
                supCode.setPlaceholder(Lang.as("点击搜索供应商"));
                supCode.setDialog("showSupDialog");
                // 说明
                new StringField(form, Lang.as("模版说明"), "template_description_");
                // 备注
                new StringField(form, Lang.as("备注"), "remark_");

                // The save branch below is taken only when readAll returns a non-empty string.
                // Otherwise the else branch returns the blank form.
                String readAll = form.readAll();

                UIFooter footer = page.getFooter();
                // The Save button submits the form by its id through the page's submitForm script.
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

                if (Utils.isNotEmpty(readAll)) {
                    try {
                        DataRow current = form.current();
                        // A missing name returns this same page with the message, and nothing is
                        // sent to the service.
                        if (!current.hasValue("name_")) {
                            return page.setMessage("模版名称不允许为空");
                        }
                        // 添加
                        DataSet dataSet = SpringBean.get(SvrBusinessTemplate.class).appendHead(this, current);
                        // 携带返回内容
                        formBuff.setValue("msg", Lang.as("增加成功"));
                        // The new header's code_ is read from the DataSet that appendHead returns
                        // and put in the URL, so modifyHead can open that template.
                        return new RedirectPage(this, "FrmBusinessTemplate.modifyHead?code=" + dataSet.getString("code_"));
                    } catch (Exception e) {
                        // Any exception, including one from appendHead, sends the user to the list
                        // page with the exception message in that page's buffer.
                        buff.setValue("msg", e.getMessage());
                        return new RedirectPage(this, "FrmBusinessTemplate");
                    }
                } else {
                    return page;
                }
            }
        }
    }

    /**
     * Builds the form that adds one detail row to the template named by the code request
     * parameter. Whether the save succeeds or fails, it ends on modifyHead with a message.
     */
    public IPage appendBody() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("新增转单模版明细"));
        header.addLeftMenu("FrmBusinessTemplate.modifyHead", Lang.as("转单模版"));

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("新增转单模版明细内容"));

        // Only the modifyHead buffer is used, because every exit from this page redirects to
        // modifyHead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBusinessTemplate.modifyHead")) {
            // 模版编号
            String code = page.getRequest().getParameter("code");
            // The code is read only from the request, so this page must be opened with ?code=, as
            // the Add button in modifyHead does.
            if (Utils.isEmpty(code)) {
                buff.setValue("msg", "模版编号不允许为空");
                return new RedirectPage(this, "FrmBusinessTemplate.modifyHead");
            }

            UIFormVertical form = page.createForm();

            // 名称
            new StringField(form, Lang.as("目标公司别"), "target_corp_no_");
            new StringField(form, Lang.as("目标公司名称"), "target_corp_name_");
            // 单别
            new StringField(form, Lang.as("单别"), "tb_");
            // 客户
            new StringField(form, Lang.as("客户代码"), "cus_code_");
            new StringField(form, Lang.as("客户名称"), "cus_name_");
            // 供应商
            new StringField(form, Lang.as("供应商代码"), "sup_code_");
            new StringField(form, Lang.as("供应商名称"), "sup_name_");
            // 部门
            new StringField(form, Lang.as("部门代码"), "dept_code_");
            new StringField(form, Lang.as("部门名称"), "dept_name_");
            // 比率
            new DoubleField(form, Lang.as("买卖比率"), "ratio_").setValue("1");

            // 备注
            new StringField(form, Lang.as("备注"), "remark_");
            // 自动确认
            new BooleanField(form, Lang.as("自动确认"), "auto_confirm_");

            String readAll = form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            if (Utils.isNotEmpty(readAll)) {
                DataRow dataRow = form.current();
                // The form has no code field, so the template code from the URL is written into
                // the row before appendBody gets it.
                dataRow.setValue("code_", code);
                try {
                    SpringBean.get(SvrBusinessTemplate.class).appendBody(this, dataRow);
                    buff.setValue("msg", Lang.as("保存成功"));
                } catch (Exception e) {
                    buff.setValue("msg", e.getMessage());
                }
                // The redirect has no code parameter. modifyHead relies on page.getValue with its
                // buffer to find the template it was showing.
                return new RedirectPage(this, "FrmBusinessTemplate.modifyHead");
            }
        }
        return page;
    }

    /**
     * Shows one template: an editable header form bound to the loaded header row, and a grid of
     * its detail rows. When the header form is submitted, it is saved through modifyHead.
     */
    public IPage modifyHead() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("转单模版"));
        header.addLeftMenu("FrmBusinessTemplate", Lang.as("转单模版配置"));

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("维护转单模版内容"));


        // headBuff holds this page's code and messages. listBuff receives the message when this
        // page has to send the user back to the list.
        try (MemoryBuffer headBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBusinessTemplate.modifyHead")) {
            try (MemoryBuffer listBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBusinessTemplate")) {
                // The code comes from page.getValue with headBuff, not straight from the request.
                // This lets redirects from appendBody, modifyBody and deleteBody come back without
                // a code parameter.
                String code = page.getValue(headBuff, "code");
                if (Utils.isEmpty(code)) {
                    listBuff.setValue("msg", "模版编号不允许为空");
                    return new RedirectPage(this, "FrmBusinessTemplate");
                }
                // Starting with an empty DataSet means a failed searchHead falls into the eof
                // branch below and ends on the list page.
                DataSet dataSet = new DataSet();
                try {
                    SvrBusinessTemplate svr = SpringBean.get(SvrBusinessTemplate.class);
                    dataSet = svr.searchHead(this, DataRow.of("code_", code));
                } catch (Exception e) {
                    page.setMessage(String.format("模版查询错误: %s", e.getMessage()));
                }
                if (dataSet.eof()) {
                    listBuff.setValue("msg", "未查询到模版信息");
                    return new RedirectPage(this, "FrmBusinessTemplate");
                }
                DataRow dataRow = dataSet.current();
                // Copies sup_name_ into sup_code__name, which is the sup_code_ field name plus
                // "_name", so the supplier CodeNameField has a name to go with its code.
                dataRow.setValue("sup_code__name", dataRow.getString("sup_name_"));

                UIFormHorizontal form = page.createSearch();
                form.setCssClass("modify");
                form.setRecord(dataRow);
                form.setAction("FrmBusinessTemplate.modifyHead");
                form.setSearchTitle("转单模版内容");

                // 模版编号
                new StringField(form, Lang.as("模版编号"), "code_").setHidden(true);
                // 名称
                new StringField(form, Lang.as("模版名称"), "name_");
                // 业务类型
                OptionField busType = new OptionField(form, Lang.as("业务类型"), "bus_type_");
                busType.copyValues(BusinessOrderNoEntity.BusTypeEnum.values());
                // 最终供应商
                CodeNameField supCode = new CodeNameField(form, Lang.as("最终供应商"), "sup_code_");
                supCode.setPlaceholder(Lang.as("最终供应商"));
                supCode.setDialog("showSupDialog");
                // 配置是否启用
                new BooleanField(form, Lang.as("停用"), "disable_");
                // 创建人
                new StringField(form, Lang.as("创建人员"), "create_user_name_").setReadonly(true);
                // 创建时间
                new StringField(form, Lang.as("创建时间"), "create_time_").setReadonly(true);
                // 说明
                new StringField(form, Lang.as("模版说明"), "template_description_");
                // 备注
                new StringField(form, Lang.as("备注"), "remark_");

                new ButtonField(form.getButtons(), "保存", "status", "modify");

                DataSet bodySet;
                try {
                    // If loading the detail rows fails, the page is returned early with the error.
                    // It then has no detail grid, no Add button and no save handling.
                    bodySet = SpringBean.get(SvrBusinessTemplate.class).searchBody(this, DataRow.of("code_", code));
                } catch (Exception e) {
                    page.setMessage(e.getMessage());
                    return page;
                }

                // Blanks target_corp_name_ on each row whose name equals the previous row's
                // original name, so repeated companies show once. For example, A, A, B, B, A
                // becomes A, "", B, "", A. oldName holds the name read before blanking, so A, A, A
                // becomes A, "", "".
                if (!bodySet.eof()) {
                    bodySet.first();
                    String oldName = "";
                    while (bodySet.fetch()) {
                        String name = bodySet.getString("target_corp_name_");
                        if (Utils.isNotEmpty(oldName) && oldName.equals(name))
                            bodySet.setValue("target_corp_name_", "");
                        oldName = name;
                    }
                }

                // The detail grid is placed inside its own UIForm with id modifyHead, separate
                // from the header search form.
                UIForm contentForm = new UIForm(page.getContent());
                contentForm.setId("modifyHead");
                DataGrid grid = page.createGrid(contentForm, bodySet);

                // 序号
                StringField seqField = new StringField(grid, Lang.as("序"), "it_", 1);
                // 目标公司
                StringField targetCorpField = new StringField(grid, Lang.as("目标公司"), "target_corp_name_", 5);
                // 单别
                StringField tbField = new StringField(grid, Lang.as("单别"), "tb_", 2);
                // 客户名称
                StringField cusField = new StringField(grid, Lang.as("客户"), "cus_name_", 5);
                // 供应商名称
                StringField supField = new StringField(grid, Lang.as("供应商"), "sup_name_", 5);
                // 部门名称
                StringField deptField = new StringField(grid, Lang.as("部门"), "dept_name_", 5);
                // 买卖比率
                StringField ratioField = new StringField(grid, Lang.as("买卖比率"), "ratio_", 2);
                // 备注
                StringField remarkField = new StringField(grid, Lang.as("备注"), "remark_", 10);
                // 自动确认
                BooleanField autoConfirmField = new BooleanField(grid, Lang.as("自动确认"), "auto_confirm_", 2);
                // 操作
                OperaField detail = new OperaField(grid, Lang.as("操作"), 4);
                detail.setAlign("center");
                detail.setShortName("").setValue(Lang.as("内容"));
                // Each detail link carries code and it. modifyBody reads both through the
                // modifyHead buffer.
                detail.createUrl((record, url) -> {
                    url.setSite("FrmBusinessTemplate.modifyBody")
                            .putParam("code", record.getString("code_"))
                            .putParam("it", record.getString("it_"));
                });

                // 页尾按钮
                UIFooter footer = page.getFooter();
                // appendBody takes the code only from the request, so it is added to the Add URL
                // here.
                footer.addButton(Lang.as("增加"), "FrmBusinessTemplate.appendBody?code=" + code);
                // 判断是否点击保存按钮
                if (form.readAll() != null) {
                    try {
                        SpringBean.get(SvrBusinessTemplate.class).modifyHead(this, form.current());
                        page.setMessage("修改成功");
                    } catch (Exception e) {
                        page.setMessage(e.getMessage());
                    }
                }

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(seqField, detail).setTable(true);
                    grid.addLine().addItem(targetCorpField, tbField).setTable(true);
                    grid.addLine().addItem(cusField, supField).setTable(true);
                    grid.addLine().addItem(deptField, ratioField).setTable(true);
                    grid.addLine().addItem(remarkField, autoConfirmField).setTable(true);
                }

                // Shows the one-shot message written by appendHead, appendBody, modifyBody or
                // deleteBody before their redirect here, then clears it.
                String msg = page.getValue(headBuff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    headBuff.setValue("msg", "");
                }
            }
        }
        return page;
    }

    /**
     * Edits one detail row, identified by template code and row number. It loads the row with
     * downloadBody, saves through modifyBody on submit, and offers a delete link to deleteBody.
     */
    public IPage modifyBody() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("转单模版明细"));
        header.addLeftMenu("FrmBusinessTemplate.modifyHead", Lang.as("转单模版"));

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption(Lang.as("操作说明"));
        section.addLine(Lang.as("维护转单模版明细内容"));

        // Both keys are read through the modifyHead buffer. Errors found before the form exists
        // are sent back to modifyHead. bodyBuff only supplies messages that deleteBody leaves for
        // this page.
        try (MemoryBuffer headBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBusinessTemplate.modifyHead");
             MemoryBuffer bodyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBusinessTemplate.modifyBody")) {
            String code = page.getValue(headBuff, "code");
            String it = page.getValue(headBuff, "it");
            if (Utils.isEmpty(code)) {
                headBuff.setValue("msg", "模版编号不允许为空");
                return new RedirectPage(this, "FrmBusinessTemplate.modifyHead");
            }
            if (Utils.isEmpty(it)) {
                headBuff.setValue("msg", "模版序号不允许为空");
                return new RedirectPage(this, "FrmBusinessTemplate.modifyHead");
            }

            DataSet dataSet;
            try {
                // Looks the row up by code_ and it_ together. An empty result is treated the same
                // as a missing template and sends the user back to modifyHead.
                dataSet = SpringBean.get(SvrBusinessTemplate.class).downloadBody(this, DataRow.of("code_", code, "it_", it));
            } catch (Exception e) {
                headBuff.setValue("msg", e.getMessage());
                return new RedirectPage(this, "FrmBusinessTemplate.modifyHead");
            }

            if (dataSet.eof()) {
                headBuff.setValue("msg", "未查询到模版信息");
                return new RedirectPage(this, "FrmBusinessTemplate.modifyHead");
            }

            UIFormHorizontal form = page.createSearch();
            form.setCssClass("modify");
            form.setRecord(dataSet.current());
            form.setAction("FrmBusinessTemplate.modifyBody");
            form.setSearchTitle("转单模版内容");

            // 模版编号
            new StringField(form, Lang.as("模版编号"), "code_").setHidden(true);

            // 名称
            new StringField(form, Lang.as("目标公司别"), "target_corp_no_");
            new StringField(form, Lang.as("目标公司名称"), "target_corp_name_");
            // 单别
            new StringField(form, Lang.as("单别"), "tb_");
            // 客户
            new StringField(form, Lang.as("客户代码"), "cus_code_");
            new StringField(form, Lang.as("客户名称"), "cus_name_");
            // 供应商
            new StringField(form, Lang.as("供应商代码"), "sup_code_");
            new StringField(form, Lang.as("供应商名称"), "sup_name_");
            // 部门
            new StringField(form, Lang.as("部门代码"), "dept_code_");
            new StringField(form, Lang.as("部门名称"), "dept_name_");
            // 比率
            DoubleField ratioField = new DoubleField(form, Lang.as("买卖比率"), "ratio_");
            // The ratio field is hidden when the row's tb_ equals the name of TBType.OD. The check
            // uses the loaded record, because form.current() already refers to it after setRecord.
            if (TBType.OD.name().equals(form.current().getString("tb_")))
                ratioField.setHidden(true);

            // 备注
            new StringField(form, Lang.as("备注"), "remark_");
            // 自动确认
            new BooleanField(form, Lang.as("自动确认"), "auto_confirm_");

            new ButtonField(form.getButtons(), "保存", "status", "modify");

            UIFooter footer = page.getFooter();
            // The delete link passes code and it explicitly, because deleteBody reads them only
            // from the request.
            footer.addButton(Lang.as("删除"), String.format("FrmBusinessTemplate.deleteBody?code=%s&it=%s", code, it));

            if (form.readAll() != null) {
                try {
                    SpringBean.get(SvrBusinessTemplate.class).modifyBody(this, form.current());
                    page.setMessage("修改成功");
                } catch (Exception e) {
                    page.setMessage(e.getMessage());
                }
            }

            // Unlike the other pages, this reads the message with getString directly and tests it
            // with Utils.isEmpty, so a null message is skipped as well.
            String msg = bodyBuff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                bodyBuff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 删除方法
     */
    public IPage deleteBody() {
        // The page is never rendered. It is created only to reach the request, and every path ends
        // in a redirect.
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer headBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBusinessTemplate.modifyHead");
        MemoryBuffer bodyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBusinessTemplate.modifyBody")) {
            String code = page.getRequest().getParameter("code");
            String it = page.getRequest().getParameter("it");
            // Validation and service failures write into the modifyBody buffer and return to
            // modifyBody, which then reads code and it from the modifyHead buffer.
            if (Utils.isEmpty(code)) {
                bodyBuff.setValue("msg", "模版编号不允许为空");
                return new RedirectPage(this, "FrmBusinessTemplate.modifyBody");
            }
            if (Utils.isEmpty(it)) {
                bodyBuff.setValue("msg", "模版单序不允许为空");
                return new RedirectPage(this, "FrmBusinessTemplate.modifyBody");
            }
            try {
                SpringBean.get(SvrBusinessTemplate.class).deleteBody(this, DataRow.of("code_", code, "it_", it));
            } catch (Exception e) {
                bodyBuff.setValue("msg", e.getMessage());
                return new RedirectPage(this, "FrmBusinessTemplate.modifyBody");
            }
            // On success the message is written into the modifyHead buffer, because the deleted
            // row no longer exists for modifyBody to show.
            headBuff.setValue("msg", "删除成功");
            return new RedirectPage(this, "FrmBusinessTemplate.modifyHead");
        }
    }

    /**
     * Passes every function code to the base class's callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
