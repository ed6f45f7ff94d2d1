/*
 * Lets a user manage a list of specially watched customers across a main list page, a picker page
 * and three action handlers. The main page runs the SvrSpecialCus search service and shows the
 * results in a checkbox grid inside form2. Its footer buttons post the checked customer codes to
 * updateCusLevel or deleteSpecialCus. The picker page posts its checked codes to append. The
 * action handlers render nothing: each writes a result message into a per-user MemoryBuffer and
 * redirects, and the target page reads that message once and then clears it.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.ord.entity.SpecialCusEntity;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

/**
 * Registers the page under the TOrd module and menu group, guarded by the sell.report.total
 * permission. Prototype scope makes Spring build a new instance on each lookup.
 */
@Webform(module = "TOrd", name = "特别关注客户", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmSpecialCus extends CustomForm {

    /**
     * Builds the main page: a search bar, the grid of watched customers, an Excel export link, and
     * any message left by a previous action.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("特别关注客户"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("在此添加特别关注的客户信息，并可标识关注等级（普通、重要、及重要）"));

        UIFooter footer = jspPage.getFooter();
        // Ties the footer's check-all box to inputs named checkBoxName, which is the name the row
        // checkboxes use and the parameter that updateCusLevel and deleteSpecialCus read.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("增加"), "FrmSpecialCus.selectCus");
        footer.addButton(Lang.as("变更关注等级"), "javascript:updateLevel();");
        // Submits form2, the grid's form given that id below, to deleteSpecialCus.
        footer.addButton(Lang.as("取消关注"), "javascript:submitForm('form2','1','FrmSpecialCus.deleteSpecialCus');");
        // This buffer key matches the one updateCusLevel and deleteSpecialCus write to, so their
        // messages survive the redirect back here. Try-with-resources closes the buffer on every
        // return path, including the early return on service failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSpecialCus")) {
            jspPage.addScriptFile("js/base/product/updateLevel.js");
            jspPage.addScriptCode((html) -> html.print("trCheck();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSpecialCus").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            // Sets a default of 500 for MaxRecord_ on the search row before readAll applies
            // request values.
            search.dataRow().setValue("MaxRecord_", 500);
            // An empty value means all levels. The codes 0, 1 and 2 are the three levels.
            search.addBlock(style.getString(Lang.as("关注等级"), "Level_").toMap("", Lang.as("所有"))
                    .toMap("0", Lang.as("普通")).toMap("1", Lang.as("重要")).toMap("2", Lang.as("极重要")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 业务逻辑
            DataRow headIn = search.dataRow();
            LocalService svr = new LocalService(this, TradeServices.SvrSpecialCus.search.id());
            // Copies every search field (text, record limit, level) into the service's input head.
            svr.dataIn().head().copyValues(headIn);
            // On failure the page shows the service message and returns early. No grid or export
            // link is built, and any buffered message is neither shown nor cleared.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2)
                    .setAlign("center")
                    .setShortName("");
            select.createText((ds, html) -> {
                // Each row's checkbox value is the customer code, so a submit posts one
                // checkBoxName value per checked row.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", ds.getString("CusCode_"));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("客户简称"), "ShortName_", 4);
            col1.setShortName("");
            UserField col2 = new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
            StringField col3 = new StringField(grid, Lang.as("手机号码"), "Mobile_", 4);
            RadioField col4 = new RadioField(grid, Lang.as("关注等级"), "Level_", 4);
            // Adds the enum names in the same order as the search options 0, 1 and 2.
            col4.add(SpecialCusEntity.CusLevelEnum.普通.name(), SpecialCusEntity.CusLevelEnum.重要.name(),
                    SpecialCusEntity.CusLevelEnum.极重要.name());
            DateTimeField col5 = new DateTimeField(grid, Lang.as("关注时间"), "AppDate_");

            // Line layout is defined only for phone clients. Other clients get the grid's own
            // column layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            UrlRecord url = exportSection.addUrl();
            url.setName(Lang.as("导出到Excel"));
            url.setSite("FrmSpecialCus.export");
            // The export link carries the service id and export key from this search call.
            url.putParam("service", svr.service());
            url.putParam("exportKey", svr.getExportKey());

            // Shows a buffered message once and then blanks it, so refreshing the page does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds the picker page, listing candidate customers from the searchCus service in form2,
     * which posts to append.
     */
    public IPage selectCus() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSpecialCus", Lang.as("特别关注客户"));
        header.setPageTitle(Lang.as("增加"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // The second arguments 2, 1 and 0 match the level codes used in the main page's search.
        footer.addButton(Lang.as("极重要"), "javascript:submitForm('form2','2');");
        footer.addButton(Lang.as("重要"), "javascript:submitForm('form2','1');");
        footer.addButton(Lang.as("普通"), "javascript:submitForm('form2','0');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("添加需要特别关注的客户"));
        section.addLine(Lang.as("下方三个按钮添加后分别对应三个等级"));

        // This key is shared with append, which leaves its result message here before redirecting
        // back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSpecialCus.selectCus")) {
            jspPage.addScriptCode((html) -> html.println("trCheck();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSpecialCus.selectCus").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_selectCus_search");
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString(Lang.as("客户搜索"), "SearchText_").autofocus(true),
                            "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 业务逻辑
            DataRow headIn = search.dataRow();
            // Unlike execute, a failed call throws through elseThrow instead of showing a message
            // on the page.
            DataSet dataOut = TradeServices.SvrSpecialCus.searchCus.callLocal(this, headIn).elseThrow();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmSpecialCus.append");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2)
                    .setAlign("center").setShortName("");
            select.createText((ds, html) -> {
                // The checkbox value here comes from the Code_ field, while the main grid uses
                // CusCode_. Append sends these values to its service as CusCode_.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        ds.getString("Code_"));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("客户简称"), "ShortName_", 4);
            col1.setShortName("");
            UserField col2 = new UserField(grid, Lang.as("主责业务"), "SalesCode_", "SalesName_");
            StringField col3 = new StringField(grid, Lang.as("手机号码"), "Mobile_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds the checked customers at the level given by the opera parameter, then always redirects
     * back to the picker.
     */
    public IPage append() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        String status = getRequest().getParameter("opera");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSpecialCus.selectCus")) {
            // With nothing checked, the method leaves a message and redirects without calling the
            // service.
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", Lang.as("您未勾选任何内容，无法执行此操作！"));
                return new RedirectPage(this, "FrmSpecialCus.selectCus");
            }
            LocalService svr = new LocalService(this, TradeServices.SvrSpecialCus.append.id());
            // The level goes once in the head and applies to all rows. For example, checking A and
            // B with opera 1 gives head Level_=1 and rows CusCode_=A and CusCode_=B.
            svr.dataIn().head().setValue("Level_", status);
            DataSet dataIn = svr.dataIn();
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("CusCode_", item);
            }
            // On failure the service's message is stored, and on success a confirmation is stored.
            // Either way the redirect below shows it.
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("添加成功！"));
            }
        }
        return new RedirectPage(this, "FrmSpecialCus.selectCus");
    }

    /**
     * Sets a new level for the checked customers. The level is validated before the selection, so
     * when both are missing only the level error is reported.
     */
    public IPage updateCusLevel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSpecialCus")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String level = getRequest().getParameter("level");
            if (level == null || "".equals(level)) {
                buff.setValue("msg", Lang.as("关注等级不允许为空！"));
                return new RedirectPage(this, "FrmSpecialCus");
            }

            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要修改等级的客户！"));
                return new RedirectPage(this, "FrmSpecialCus");
            }

            LocalService svr = new LocalService(this, TradeServices.SvrSpecialCus.updateCusLevel.id());
            DataSet dataIn = svr.dataIn();
            // Unlike append, each row carries its own Level_. For example, level 2 with codes A
            // and B gives rows (2, A) and (2, B).
            for (String cusCode : items) {
                dataIn.append();
                dataIn.setValue("Level_", level);
                dataIn.setValue("CusCode_", cusCode);
            }
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("批次修改客户等级完成！"));
            }
            return new RedirectPage(this, "FrmSpecialCus");
        }
    }

    /**
     * Removes the checked customers from the watched list and leaves its message under the main
     * page's buffer key.
     */
    public IPage deleteSpecialCus() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSpecialCus")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // An empty selection leaves a prompt and skips the service call.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要取消关注的客户！"));
                return new RedirectPage(this, "FrmSpecialCus");
            }

            LocalService svr = new LocalService(this, TradeServices.SvrSpecialCus.deleteSpecialCus.id());
            DataSet dataIn = svr.dataIn();
            for (String cusCode : items) {
                dataIn.append();
                dataIn.setValue("CusCode_", cusCode);
            }
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("取消关注客户完成！"));
            }
            return new RedirectPage(this, "FrmSpecialCus");
        }
    }

    public IPage export() throws WorkingException {
        // Hands the export to ExportExcelQueue, passing this form's name and the export route that
        // the link on the main page targets.
        return new ExportExcelQueue(this).export("FrmSpecialCus", "FrmSpecialCus.export");
    }

    /**
     * Passes every function code to the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
