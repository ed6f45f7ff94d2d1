/*
 * A web form, tied to a retail sale document, lets a user record a student's details, manage
 * attachments, set an upstream account option and ask whether entry is complete. execute gets the
 * document number through getValue with a per-user memory buffer keyed "FrmStudentProgram". It
 * loads the stored record through the local student program service and builds the fields,
 * read-only once Final_ is set. When the request carries "opera", it validates the address and
 * saves. setSupCorpNo and isFinish write a note under "msg" in that same buffer and redirect back,
 * and execute shows the note once and then clears it.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.StudentFileSupCorpNo;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ImageGather;
import site.diteng.common.sign.TradeServices;
import site.diteng.csp.api.ApiVineOptions;
import site.diteng.csp.api.CspServer;

/**
 * Registered as a prototype bean, so each request gets its own instance, and guarded by the retail
 * stock-out permission.
 */
@Webform(module = "TRetail", name = "有成助学计划", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmStudentProgram extends CustomForm {

    /**
     * Builds the student form for one retail document, and on a submit also validates and saves it
     * before the page is returned.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("零售单详情"));
        header.setPageTitle(Lang.as("有成助学计划"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("在此维护学生相关信息，并且请正确填写相关信息，带*为必填项"));
        section.addLine(Lang.as("维护学生相关信息之前，请先点击左下方设置按钮，设置互联的上游帐套"));

        // The buffer is opened with the same type, user code and name as in isFinish and
        // setSupCorpNo, which is how the three methods share "tbNo" and "msg"; try-with-resources
        // closes it before the page returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStudentProgram")) {
            String beNo = jspPage.getValue(buff, "tbNo");
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                html.print("$('li span a').hide();");
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmStudentProgram");
            // download throws WorkingException when the service fails, so the page is never built
            // without a loaded record.
            DataRow record = this.download(beNo);
            // Final_ drives every field's read-only flag and whether the save button is offered,
            // so a finished record can be viewed but not edited here.
            boolean fnl = record.getBoolean("Final_");

            StringField fdBENo = new StringField(form, Lang.as("单号"), "BENo_");
            fdBENo.setReadonly(true);
            // The number comes from the buffer value, not from the record, so it still shows the
            // requested document even if the record head lacks BENo_.
            form.current().setValue(fdBENo.getField(), beNo);

            StringField fdStudentName = new StringField(form, Lang.as("学生姓名"), "StudentName_");
            fdStudentName.setReadonly(fnl);
            fdStudentName.setPlaceholder(Lang.as("必填项，不允许为空"));
            fdStudentName.setShowStar(true);
            OptionField fdSex = new OptionField(form, Lang.as("性别"), "Sex_");
            fdSex.setReadonly(fnl);
            fdSex.put("1", Lang.as("男"));
            fdSex.put("2", Lang.as("女"));
            fdSex.put("0", Lang.as("未知"));
            fdSex.setShowStar(true);
            DateField fdBirthDay = new DateField(form, Lang.as("学生生日"), "BirthDay_");
            fdBirthDay.setReadonly(fnl);
            fdBirthDay.setPlaceholder("yyyy-MM-dd");
            fdBirthDay.setShowStar(true);
            StringField fdSchool = new StringField(form, Lang.as("就读学校"), "School_");
            fdSchool.setReadonly(fnl);
            fdSchool.setPlaceholder(Lang.as("必填项，不允许为空"));
            fdSchool.setShowStar(true);
            OptionField fdGrade = new OptionField(form, Lang.as("年级"), "Grade_");
            fdGrade.setReadonly(fnl);
            // getGrades returns a LinkedHashMap, so the options appear in insertion order, from
            // "0" up to "19".
            Map<String, String> items = this.getGrades();
            for (String key : items.keySet()) {
                fdGrade.put(key, items.get(key));
            }
            fdGrade.setShowStar(true);
            StringField fdIDNumber = new StringField(form, Lang.as("身份证号"), "IDNumber_");
            fdIDNumber.setReadonly(fnl);
            fdIDNumber.setPlaceholder(Lang.as("必填项，不允许为空"));
            fdIDNumber.setShowStar(true);
            StringField fdParentName = new StringField(form, Lang.as("家长姓名"), "ParentName_");
            fdParentName.setReadonly(fnl);
            fdParentName.setPlaceholder(Lang.as("必填项，不允许为空"));
            fdParentName.setShowStar(true);
            StringField fdMobile = new StringField(form, Lang.as("联系方式"), "Mobile_");
            fdMobile.setReadonly(fnl);
            fdMobile.setPlaceholder(Lang.as("必填项，不允许为空"));
            fdMobile.setShowStar(true);

            // 地址
            BaseArea base = Application.getBean(this, BaseArea.class);
            OptionField fdArea1 = new OptionField(form, Lang.as("省"), "Area1_");
            fdArea1.setReadonly(fnl);
            fdArea1.setShowStar(true);
            List<String> area1 = base.getBaseArea("Area1_");
            // Each province is added as both key and label, and the one equal to the stored Area1_
            // is preselected in the form row.
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    if (area.equals(record.getString("Area1_"))) {
                        form.current().setValue(fdArea1.getField(), area);
                    }
                }
            }
            OptionField fdArea2 = new OptionField(form, Lang.as("市"), "Area2_");
            fdArea2.setReadonly(fnl);
            fdArea2.setShowStar(true);
            OptionField fdArea3 = new OptionField(form, Lang.as("县"), "Area3_");
            fdArea3.setReadonly(fnl);
            OptionField fdArea4 = new OptionField(form, Lang.as("镇"), "Area4_");
            fdArea4.setReadonly(fnl);
            // The record and the four area fields are handed to BaseArea, which decides what the
            // lower levels offer and select.
            base.downloadArea(form, record, base, fdArea1, fdArea2, fdArea3, fdArea4);
            TextAreaField fdArea5 = new TextAreaField(form, Lang.as("详细地址"), "Area5_");
            fdArea5.setReadonly(fnl);
            fdArea5.setShowStar(true);

            // The stored record is copied into the form row before readAll runs, so the getString
            // calls below read the row as it stands after both steps.
            form.current().copyValues(record);
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            // The save button appears only while the record is not final; a final record gets no
            // submit path from this page.
            if (!fnl) {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));
            }
            // The attachment page gets the document number as source plus the current final flag
            // in its query string.
            footer.addButton(Lang.as("附件"), String.format("FrmStudentProgram.getImages?source=%s&fnl=%s", beNo, fnl));
            footer.addButton(Lang.as("设置"), "FrmStudentProgram.setSupCorpNo");
            footer.addButton(Lang.as("返回"), "TFrmTranBE.modify");
            footer.addButton(Lang.as("完成"), "FrmStudentProgram.isFinish?tbNo=" + beNo);
            // A non-empty "opera" parameter marks a form submit; without it the method only
            // displays the loaded data.
            String submit = this.getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // The row sent to the save service is rebuilt from the field values, so every key
                // listed here is posted on each save.
                var headIn = new DataRow();
                headIn.setValue("BENo_", fdBENo.getString());
                headIn.setValue("StudentName_", fdStudentName.getString());
                headIn.setValue("Sex_", fdSex.getString());
                headIn.setValue("BirthDay_", fdBirthDay.getString());
                headIn.setValue("School_", fdSchool.getString());
                headIn.setValue("Grade_", fdGrade.getString());
                headIn.setValue("IDNumber_", fdIDNumber.getString());
                headIn.setValue("ParentName_", fdParentName.getString());
                headIn.setValue("Mobile_", fdMobile.getString());
                headIn.setValue("Area1_", fdArea1.getString());
                headIn.setValue("Area2_", fdArea2.getString());
                headIn.setValue("Area3_", fdArea3.getString());
                headIn.setValue("Area4_", fdArea4.getString());
                headIn.setValue("Area5_", fdArea5.getString());
                // An empty province or one equal to the translated "请选择" placeholder is rejected
                // and the page returns with the entered values; the city check below works the
                // same way.
                if ("".equals(fdArea1.getString()) || Lang.as("请选择").equals(fdArea1.getString())) {
                    jspPage.setMessage(Lang.as("省份不允许为空！"));
                    return jspPage;
                }
                if ("".equals(fdArea2.getString()) || Lang.as("请选择").equals(fdArea2.getString())) {
                    jspPage.setMessage(Lang.as("城市不允许为空！"));
                    return jspPage;
                }
                // The detailed address is checked for emptiness only; the other starred fields are
                // not checked on this page before the save call.
                if ("".equals(fdArea5.getString())) {
                    jspPage.setMessage(Lang.as("详细地址不允许为空！"));
                    return jspPage;
                }
                // A failed save shows the service message and returns early, so "保存成功！" and the
                // area refresh only follow a successful call.
                var svr = TradeServices.SvrStudentProgram.save.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                jspPage.setMessage(Lang.as("保存成功！"));
                // The area lists are refreshed from the saved row rather than the loaded record,
                // so they follow what was just entered.
                base.downloadArea(form, headIn, base, fdArea1, fdArea2, fdArea3, fdArea4);
            }

            // 查找是否有参数反回此页显示
            String msg = jspPage.getValue(buff, "msg");
            // An empty string means there is no pending message; after one is shown it is reset to
            // "" so it appears only once.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 设置上游帐套
    public IPage setSupCorpNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();

        header.addLeftMenu("TFrmTranBE", Lang.as("零售单"));
        header.addLeftMenu("TFrmTranBE.modify", Lang.as("零售单详情"));
        header.addLeftMenu("FrmStudentProgram", Lang.as("有成助学计划"));
        header.setPageTitle(Lang.as("设置上游帐套"));

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("设置互联上游帐套"));

        jspPage.addCssFile("css/TFrmVineOptions.css");

        // The option bean supplies the code used to read and save the value and the title used as
        // the field label and saved name.
        StudentFileSupCorpNo option = Application.getBean(StudentFileSupCorpNo.class);
        String code = option.getKey();
        String name = option.getTitle();

        DataSet ds = CspServer.target(ApiVineOptions.class)
                .getOptionValue(this, new DataRow()
                        .setValue("CorpNo_", this.getCorpNo())
                        .setValue("Code_", code));
        // If the current value cannot be read, only the message is shown and no form is built.
        if (ds.isFail()) {
            jspPage.setMessage(ds.message());
            return jspPage;
        }

        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmStudentProgram.setSupCorpNo");
        // Only the current row of the returned data set fills the form, and its Value_ becomes the
        // field's initial text.
        form.current().copyValues(ds.current());
        new StringField(form, name, "Value_");
        form.readAll();

        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
        String submit = this.getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            // The value is read straight from the request parameter rather than from the form
            // field.
            String value = this.getRequest().getParameter("Value_");
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", this.getCorpNo()); // 当前帐套
            headIn.setValue("Code_", code);
            headIn.setValue("Name_", name);
            headIn.setValue("Value_", value);
            DataSet svr = CspServer.target(ApiVineOptions.class).saveOption(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 跳转回有成助学计划页面
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStudentProgram")) {
                buff.setValue("msg", Lang.as("设置参数成功！"));
                return new RedirectPage(this, "FrmStudentProgram");
            }
        }

        return jspPage;
    }

    // 附件页面
    public IPage getImages() throws FileUploadException, IOException {
        String source = this.getRequest().getParameter("source");
        var svr = TradeServices.SvrStudentProgram.download.callLocal(this, DataRow.of("BENo_", source));
        // The flag is true when the lookup fails as well as when Final_ is set, so in either case
        // the attachment page does not allow deletion.
        boolean fnl = svr.isFail() || svr.dataOut().head().getBoolean("Final_");

        String ownerPage = "FrmStudentProgram.getImages";
        Map<String, String> menuPath = new LinkedHashMap<>();
        menuPath.put("TRetail", Lang.as("零售管理"));
        menuPath.put("TFrmTranBE", Lang.as("零售单"));
        menuPath.put("TFrmTranBE.modify", Lang.as("零售单详情"));
        menuPath.put("FrmStudentProgram", Lang.as("有成助学计划"));

        // The attachment page is built from the breadcrumb map, this page as owner and
        // "FrmStudentProgram" as the target of its links.
        ImageGather gather = new ImageGather(this, 3, menuPath, ownerPage, "FrmStudentFileManage");

        // 完成后不可删除附件
        if (fnl) {
            gather.setDeleteFile(false);
        }

        return gather.exec();
    }

    // 检查学生信息是否录入完成
    public IPage isFinish() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmStudentProgram")) {
            String beNo = jspPage.getValue(buff, "tbNo");

            var svr = TradeServices.SvrStudentProgram.check.callLocal(this, DataRow.of("BENo_", beNo));
            // Either branch writes "msg", so the redirected page always shows either the check's
            // failure message or the completion note.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("学生信息已录入完成！"));
            }

            // Redirects to the main form whether or not the check passed; the dialog page is used
            // only to read "tbNo" from the buffer.
            return new RedirectPage(this, "FrmStudentProgram");
        }
    }

    /**
     * Maps grade codes to translated labels; the codes are the values stored in Grade_ and the
     * labels are what the option list shows.
     */
    private Map<String, String> getGrades() {
        Map<String, String> items = new LinkedHashMap<>();
        items.put("0", Lang.as("未入学"));
        items.put("1", Lang.as("幼儿小班"));
        items.put("2", Lang.as("幼儿中班"));
        items.put("3", Lang.as("幼儿大班"));
        items.put("4", Lang.as("小学一年级"));
        items.put("5", Lang.as("小学二年级"));
        items.put("6", Lang.as("小学三年级"));
        items.put("7", Lang.as("小学四年级"));
        items.put("8", Lang.as("小学五年级"));
        items.put("9", Lang.as("小学六年级"));
        items.put("10", Lang.as("初一"));
        items.put("11", Lang.as("初二"));
        items.put("12", Lang.as("初三"));
        items.put("13", Lang.as("高一"));
        items.put("14", Lang.as("高二"));
        items.put("15", Lang.as("高三"));
        items.put("16", Lang.as("大一"));
        items.put("17", Lang.as("大二"));
        items.put("18", Lang.as("大三"));
        items.put("19", Lang.as("大四"));
        return items;
    }

    /**
     * Loads the stored row for one document number, turning a failed service call into a
     * WorkingException instead of returning empty data.
     */
    private DataRow download(String beNo) throws WorkingException {
        var svr = TradeServices.SvrStudentProgram.download.callLocal(this, DataRow.of("BENo_", beNo));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut().head();
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
