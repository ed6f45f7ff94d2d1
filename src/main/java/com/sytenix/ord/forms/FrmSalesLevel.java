/*
 * Web form for maintaining sales-level records, each keyed by salesperson code and effective
 * year-month and carrying a level from 1 to 3, a parent account and a remark. execute shows a
 * search form and a grid filled by the SvrSalesLevel search service, and append, modify and delete
 * call the matching service operations. Pages hand one-time messages to each other through
 * per-user MemoryBuffers: a handler writes "msg" and redirects, and the target page shows the
 * message and then clears it. The redirects back to modify carry no parameters, so modify relies
 * on jspPage.getValue finding salesCode and ym in its buffer.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOrd", name = "业务等级维护", group = MenuGroupEnum.选购菜单)
@Permission(value = "sell.order.wholesale")
@Scope("prototype")
@Component
public class FrmSalesLevel extends CustomForm {

    /**
     * Builds the search form, queries the search service with the form's row and renders the
     * result grid, with a different line layout on phones.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("业务等级维护"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("维护业务等级以及上级帐号"));
        section.addLine(Lang.as("等级1为最高级"));
        section.addLine(Lang.as("业务上级帐号也需要进行新增，否则将无法计算提成"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmSalesLevel.append");

        // The buffer key "FrmSalesLevel" is the same one that delete uses to leave its success
        // message for this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSalesLevel")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSalesLevel").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString(Lang.as("业务人员"), "SalesCode_")));
            search.addBlock(style.getString(Lang.as("上级人员"), "ParentCode_"));
            // The pattern accepts exactly six digits, four for the year and two for the month,
            // matching the yyyyMM placeholder, and the field must be filled.
            search.addBlock(style.getString(Lang.as("生效年月"), "YM_").pattern("\\d{4}\\d{2}")
                    .placeholder("yyyyMM").dialog(DialogConfig.showYMDialog()).required(true));
            // The current year-month is set before loadConfig and readAll, so it acts only as a
            // default that the request-reading steps may replace.
            search.dataRow().setValue("YM_", new FastDate().getYearMonth());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 读取数据
            ServiceSign svr = TradeServices.SvrSalesLevel.search.callLocal(this, search.dataRow());
            // On failure the page returns with only the service message, so no grid is built and
            // the buffered message is left untouched.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("生效年月"), "YM_", 4);
            UserField col2 = new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName");
            col2.setShortName("");
            RadioField col3 = new RadioField(grid, Lang.as("业务等级"), "Level_", 4);
            // The first label is for an abnormal level, and the next three match the option values
            // 1, 2 and 3 that append and modify offer.
            col3.add(Lang.as("等级异常"), Lang.as("等级1"), Lang.as("等级2"), Lang.as("等级3"));
            UserField col4 = new UserField(grid, Lang.as("上级人员"), "ParentCode_", "ParentName");
            StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

            OperaField opera = new OperaField(grid);
            // The row link passes ym and salesCode, the two keys modify reads to load and later
            // save the record.
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmSalesLevel.modify");
                url.putParam("ym", ds.getString("YM_"));
                url.putParam("salesCode", ds.getString("SalesCode_"));
            });

            // Only phones get this four-line grouping of columns; other clients keep the grid's
            // default layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5);
            }

            // Shows a message left by another handler, such as delete's confirmation, once and
            // clears it so that a refresh does not repeat it.
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 新增业务等级
     */
    public IPage append() {
        // Renders an entry form, and when the request carries "opera" it sends the form's values
        // to the append service instead of only showing the form.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSalesLevel", Lang.as("业务等级维护"));
        header.setPageTitle(Lang.as("增加"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增业务帐号"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSalesLevel.append")) {
            // The save script shows a busy message before it submits the form named by id, and the
            // footer button calls it with this form's id.
            jspPage.addScriptFunction(html -> {
                html.println("function save(id) {");
                html.println("    showMsg(\"%s\");", Lang.as("系统正在处理您的请求..."));
                html.println("    submitForm(id);");
                html.println("}");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmSalesLevel.append");
            form.setId("append");
            CodeNameField fdCode = new CodeNameField(form, Lang.as("业务帐号"), "SalesCode_");
            // The code fields are read-only, so their values can only be picked through the user
            // dialog.
            fdCode.setReadonly(true);
            fdCode.setNameField("SalesName");
            fdCode.setDialog(DialogConfig.showUserDialog());

            StringField fdYM = new StringField(form, Lang.as("生效年月"), "YM_");
            fdYM.setPlaceholder("yyyyMM");
            fdYM.setDialog(DialogConfig.showYMDialog());

            CodeNameField fdParent = new CodeNameField(form, Lang.as("所属上级"), "ParentCode_");
            fdParent.setReadonly(true);
            fdParent.setNameField("ParentName");
            fdParent.setDialog(DialogConfig.showUserDialog());

            new OptionField(form, Lang.as("业务等级"), "Level_").put("1", Lang.as("等级1")).put("2", Lang.as("等级2")).put("3", Lang.as("等级3"));
            new StringField(form, Lang.as("备注"), "Remark_");
            // readAll must run before form.current() is passed to the service, because that call
            // supplies the submitted values.
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:save('%s')", form.getId()));

            // Without the "opera" parameter this is a plain display of the empty form.
            if (getRequest().getParameter("opera") != null) {
                ServiceSign svrAppend = TradeServices.SvrSalesLevel.append.callLocal(this, form.current());
                if (svrAppend.isFail()) {
                    jspPage.setMessage(svrAppend.message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("新增成功，您可以继续添加或返回！"));
                // After a save the success message goes into this page's buffer and the browser is
                // redirected to a fresh append page, which shows the message at the end of this
                // method, so the form is cleared for the next entry.
                return new RedirectPage(this, "FrmSalesLevel.append");
            }
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 修改业务等级
     */
    public IPage modify() {
        // Loads one record by the salesCode and ym keys, shows its audit details, lets the parent,
        // level and remark be edited, and offers a delete button.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSalesLevel", Lang.as("业务等级维护"));
        header.setPageTitle(Lang.as("修改"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改业务等级、上级帐号等栏位"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSalesLevel.modify")) {

            jspPage.addScriptFunction(html -> {
                html.println("function save(id) {");
                html.println("    showMsg(\"%s\");", Lang.as("系统正在处理您的请求..."));
                html.println("    submitForm(id);");
                html.println("}");
            });

            // deleteCode shows the busy message and then navigates to the delete URL built further
            // down.
            jspPage.addScriptFunction(html -> {
                html.println("function deleteCode(url) {");
                html.println("    showMsg(\"%s\");", Lang.as("系统正在处理您的请求..."));
                html.println("    location.href=url;");
                html.println("}");
            });

            // 获取修改内容
            var salesCode = jspPage.getValue(buff, "salesCode");
            if ("".equals(salesCode)) {
                jspPage.setMessage(Lang.as("业务代码为空，请重新进入"));
                return jspPage;
            }
            var ym = jspPage.getValue(buff, "ym");
            if ("".equals(ym)) {
                jspPage.setMessage(Lang.as("生效年月为空，请重新进入"));
                return jspPage;
            }
            // The download returns the record in its head row, which supplies both the audit lines
            // below and the form's starting values.
            ServiceSign svr = TradeServices.SvrSalesLevel.download.callLocal(this, DataRow.of("YM_", ym, "SalesCode_", salesCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow ds = svr.dataOut().head();

            section.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>", Lang.as("更新人员："), ds.getString("UpdateUser_"), ds.getString("UpdateName"));
            section.addLine(Lang.as("更新时间：") + ds.getString("UpdateDate_"));
            section.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>", Lang.as("建档人员："), ds.getString("AppUser_"), ds.getString("AppName"));
            section.addLine(Lang.as("建档时间：") + ds.getString("AppDate_"));

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmSalesLevel.modify");
            form.setId("modify");
            // The record is attached before the fields are added and before readAll runs, so
            // fields start from the stored values and a submission can replace the editable ones.
            form.setRecord(ds);

            StringField fdCode = new StringField(form, Lang.as("业务帐号"), "SalesCode_");
            fdCode.setReadonly(true);

            StringField fdName = new StringField(form, Lang.as("业务姓名"), "SalesName");
            fdName.setReadonly(true);

            StringField fdDept = new StringField(form, Lang.as("部门"), "DeptName");
            fdDept.setReadonly(true);

            StringField fdRoleName = new StringField(form, Lang.as("角色"), "RoleName");
            fdRoleName.setReadonly(true);

            StringField fdMobile = new StringField(form, Lang.as("手机"), "Mobile_");
            fdMobile.setReadonly(true);

            CodeNameField fdParent = new CodeNameField(form, Lang.as("所属上级"), "ParentCode_");
            fdParent.setReadonly(true);
            fdParent.setNameField("ParentName");
            fdParent.setDialog(DialogConfig.showUserDialog());

            new OptionField(form, Lang.as("业务等级"), "Level_").put("1", Lang.as("等级1")).put("2", Lang.as("等级2")).put("3", Lang.as("等级3"));
            new StringField(form, Lang.as("备注"), "Remark_");
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:save('%s')", form.getId()));

            // The delete link carries the same two keys that loaded this record.
            UrlRecord deleteUrl = new UrlRecord();
            deleteUrl.setSite("FrmSalesLevel.delete");
            deleteUrl.putParam("salesCode", salesCode);
            deleteUrl.putParam("ym", ym);
            footer.addButton(Lang.as("删除"), String.format("javascript:deleteCode('%s')", deleteUrl.getUrl()));

            if (getRequest().getParameter("opera") != null) {
                // 保存
                DataRow head = DataRow.of("SalesCode_", salesCode, "YM_", ym);
                head.copyValues(form.current());

                ServiceSign svrModify = TradeServices.SvrSalesLevel.modify.callLocal(this, head);
                if (svrModify.isFail()) {
                    jspPage.setMessage(svrModify.message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("修改成功！"));
                // Redirects back to modify with no parameters, which shows the saved record and
                // the message only if the keys are still found in the modify buffer.
                return new RedirectPage(this, "FrmSalesLevel.modify");
            }

            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes one record named by the salesCode and ym request parameters and reports the outcome
     * through a buffered message.
     */
    public IPage delete() {
        var salesCode = getRequest().getParameter("salesCode");
        var ym = getRequest().getParameter("ym");

        // Two buffers are opened because failures are reported on the modify page and success on
        // the search page.
        try (var buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSalesLevel");
             var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSalesLevel.modify");) {
            // A missing key sends the user back to modify with a message without calling the
            // service.
            if (Utils.isEmpty(salesCode)) {
                buff.setValue("msg", Lang.as("需删除的业务帐号不允许为空！"));
                return new RedirectPage(this, "FrmSalesLevel.modify");
            }

            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", Lang.as("需删除的业务帐号不允许为空！"));
                return new RedirectPage(this, "FrmSalesLevel.modify");
            }

            ServiceSign svr = TradeServices.SvrSalesLevel.delete.callLocal(this,
                    DataRow.of("SalesCode_", salesCode, "YM_", ym));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmSalesLevel.modify");
            }
            // On success the record no longer exists, so the message goes to the search page's
            // buffer and the redirect goes there rather than to modify.
            buffSearch.setValue("msg", String.format(Lang.as("业务帐号 %s 生效年月 %s 已删除"), salesCode, ym));
            return new RedirectPage(this, "FrmSalesLevel");
        }
    }

    /**
     * Dispatches the function code through callDefault, which is how the append, modify and delete
     * entry points are reached.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
