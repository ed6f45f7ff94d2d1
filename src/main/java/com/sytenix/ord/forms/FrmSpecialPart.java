/*
 * Serves a web form for a list of "special attention" products, each marked with an attention
 * level of 普通, 重要 or 极重要. The main page searches and lists the marked products. The selectPart
 * page lists candidate products, and its buttons post to append. The updatePartLevel and
 * deleteSpecialPart actions change or remove marks. The specialSale and specialSaleDetail pages
 * show totalled and per-document sales through one service, which is told the mode it should run
 * in. Every page and action opens a per-user MemoryBuffer keyed by a page name, and actions pass a
 * "msg" through it to the page they redirect to; that page shows the message once and then clears
 * it.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.sytenix.ord.entity.SpecialPartEntity;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.TradeServices;

/**
 * Spring prototype scope gives each request for this bean a new instance. No field here holds
 * state between requests; state carried across requests lives in the per-user MemoryBuffer
 * entries.
 */
@Webform(module = "TOrd", name = "特别关注商品", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmSpecialPart extends CustomForm {

    /**
     * Builds the main list page. It sets up toolbar help, a link to the sales statistics and
     * footer buttons for adding, changing level and cancelling. It then reads the search
     * conditions, calls the search service with them and renders the result grid with a checkbox
     * per row. Finally it shows any message left in the buffer by updatePartLevel or
     * deleteSpecialPart. Service failure returns the page with the message and no grid.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("特别关注商品"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("在此添加特别关注的商品信息，并可标识关注等级（普通、重要、及重要）"));

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setSite("FrmSpecialPart.specialSale").setName(Lang.as("特别关注销售统计"));

        // UIFooter
        UIFooter footer = jspPage.getFooter();
        // Binds the footer's check-all toggle to inputs named checkBoxName, which is the name of
        // the row checkboxes rendered below and the parameter that updatePartLevel and
        // deleteSpecialPart read.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("增加"), "FrmSpecialPart.selectPart");
        footer.addButton(Lang.as("变更关注等级"), "javascript:updateLevel();");
        // Submits the grid form, whose id is set to "form2" below, to deleteSpecialPart, so the
        // checked part codes arrive as checkBoxName values.
        footer.addButton(Lang.as("取消关注"),
                "javascript:submitForm('form2','1','FrmSpecialPart.deleteSpecialPart');");

        // The buffer key is the user code plus "FrmSpecialPart". The same key is used by
        // updatePartLevel and deleteSpecialPart through the class's simple name, which is how
        // their "msg" reaches this page. Try-with-resources closes the buffer on every return
        // path, including the early return on service failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] {getUserCode(), "FrmSpecialPart"})) {
            jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSpecialPart").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // Starts as hidden-by-default for phones. Non-phone clients switch to selectable
            // display and a separate "_pc" template. Only the Level_ block takes this display
            // value.
            int display = ViewDisplay.默认隐藏.ordinal();

            // template 适用于模板设计
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true)
                    .maxRecord("MaxRecord_"));
            // The default of 500 rows is set before readAll, so a value read from the request or
            // buffer can take its place.
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog()).readonly(true)
                    .placeholder(Lang.as("请点击获取品牌")));

            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择商品类别")).readonly(true));

            // 关注等级
            search.addBlock(style.getString(Lang.as("关注等级"), "Level_")
                    .toMap("", Lang.as("所有")).toMap("0", Lang.as("普通")).toMap("1", Lang.as("重要"))
                    .toMap("2", Lang.as("极重要"))).display(display);

            // 将上述设置的条件，加载到服务
            search.loadConfig(this);
            // 自动保存至 MemoryBuffer、并置入 DataRow
            search.readAll(this.getRequest(), "submit");

            // headIn is the search row itself, not a copy, so the Class fields are added alongside
            // the raw partClass value and the buffered fields.
            DataRow headIn = search.dataRow();
            // The category picker yields a path joined by "->". For example, "A->B->C" sets
            // Class1_=A, Class2_=B and Class3_=C, while "A->B" sets only the first two. An empty
            // value still splits into one empty element, so Class1_ becomes "" and no deeper class
            // is set.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            LocalService svr =
                    new LocalService(this, TradeServices.SvrSpecialPart.search.id());
            // Every field of the search row, including SearchText_, MaxRecord_, Brand_, Level_ and
            // the split classes, becomes a head value of the search service.
            svr.dataIn().head().copyValues(headIn);

            // On failure the page carries only the service message and returns before the grid and
            // the export link are built.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form1 = new UIForm(jspPage.getContent());
            // The id "form2" is the target named in the footer's submitForm calls, so the id and
            // those scripts must change together.
            form1.setId("form2");
            DataGrid grid = jspPage.createGrid(form1, dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            // The checkbox value is the row's PartCode_, so the codes posted as checkBoxName are
            // part codes that the update and delete services receive unchanged.
            select.createText((row, html) -> {
                html.print(
                        "<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                        row.getString("PartCode_"));
            });

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);

            AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            // Joins the non-empty lower class levels onto Class1_ with "-". For example,
            // Class1_=A, Class2_=B and Class3_="" prints "A-B". Class1_ is printed even when
            // empty.
            col2.createText((row, html) -> {
                String partClass1 = row.getString("Class1_");
                if (!"".equals(row.getString("Class2_"))) {
                    partClass1 = partClass1 + "-" + row.getString("Class2_");
                }
                if (!"".equals(row.getString("Class3_"))) {
                    partClass1 = partClass1 + "-" + row.getString("Class3_");
                }
                html.print(partClass1);
            });

            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");

            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 4);

            // Options are listed in the order 普通, 重要, 极重要, the same order as the codes 0, 1 and 2
            // in the search's level map.
            RadioField col5 = new RadioField(grid, Lang.as("关注等级"), "Level_", 4);
            col5.add(new String[] {SpecialPartEntity.SpecialLevelEnum.普通.name(),
                    SpecialPartEntity.SpecialLevelEnum.重要.name(),
                    SpecialPartEntity.SpecialLevelEnum.极重要.name()});

            DateTimeField col6 = new DateTimeField(grid, Lang.as("关注时间"), "AppDate_");

            // Only phone clients get these stacked lines, which combine checkbox, row number and
            // description first and then paired columns. No addLine layout is built for other
            // clients.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6);
            }

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName(Lang.as("导出到Excel"));
            url.setSite("FrmSpecialPart.export");
            // The export link carries this search's service id and export key, so the export
            // request refers to the same query that filled the grid.
            url.putParam("service", svr.service());
            url.putParam("exportKey", svr.getExportKey());

            // The message is shown once and then emptied in the buffer, so a refresh does not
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
     * Hands the export to the Excel export queue, naming this page and this export action.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSpecialPart", "FrmSpecialPart.export");
    }

    /**
     * Builds the picker for adding products. It searches candidate parts with its own buffered
     * conditions and renders them in a form that posts to append. It also shows the message append
     * left under the ".selectPart" buffer key. Each footer button submits the checked rows with a
     * different level.
     */
    public IPage selectPart() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSpecialPart", Lang.as("特别关注商品"));
        header.setPageTitle(Lang.as("增加"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // The second argument is the level code (2, 1 or 0), matching the codes in the search
        // level map. Append takes the level from the opera parameter.
        footer.addButton(Lang.as("极重要"), "javascript:submitForm('form2','2');");
        footer.addButton(Lang.as("重要"), "javascript:submitForm('form2','1');");
        footer.addButton(Lang.as("普通"), "javascript:submitForm('form2','0');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("添加需要特别关注的商品"));
        section.addLine(Lang.as("下方三个按钮添加后分别对应三个等级"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] {getUserCode(), this.getClass().getSimpleName() + ".selectPart"})) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action(this.getClass().getSimpleName() + ".selectPart").dataRow(new DataRow())
                    .strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            search.templateId(getClass().getSimpleName() + "_selectPart_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true)
                    .maxRecord("MaxRecord_"));
            // Default row limit of 500, set before readAll so a submitted or buffered value
            // replaces it.
            search.dataRow().setValue("MaxRecord_", 500);

            // The pattern accepts exactly six digits, four for the year followed by two for the
            // month, and the placeholder shows the same yyyyMM form.
            search.addBlock(style.getString(Lang.as("上市起始"), "YMFrom")
                    .dialog(DialogConfig.showYMDialog()).placeholder("yyyyMM").pattern("\\d{4}\\d{2}"));

            search.addBlock(style.getString(Lang.as("上市截止"), "YMTo")
                    .dialog(DialogConfig.showYMDialog()).placeholder("yyyyMM").pattern("\\d{4}\\d{2}"));

            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .placeholder(Lang.as("请点击获取品牌")).readonly(true));

            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择商品类别")).readonly(true));

            // 将上述设置的条件，加载到服务
            search.loadConfig(this);
            // 自动保存至 MemoryBuffer、并置入 DataRow
            search.readAll(this.getRequest(), "submit");

            // Same "->" category split as on the main page, writing Class1_ to Class3_ into the
            // search row that becomes the service head.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = search.dataRow();
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // Unlike the main page, which shows the service message on failure, this takes the
            // searchPart result through elseThrow.
            DataSet dataOut = TradeServices.SvrSpecialPart.searchPart.callLocal(this, headIn).elseThrow();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // Checked rows post to append, which redirects back to this page.
            form2.setAction(this.getClass().getSimpleName() + ".append");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center")
                    .setShortName("");
            select.createText((row, html) -> {
                // The value is the row's Code_, because this service's rows use Code_ rather than
                // PartCode_. Append stores each one as PartCode_.
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        row.getString("Code_"));
            });

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);

            AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            col2.createText((row, html) -> {
                String partClass1 = row.getString("Class1_");
                if (!"".equals(row.getString("Class2_"))) {
                    partClass1 = partClass1 + "-" + row.getString("Class2_");
                }
                if (!"".equals(row.getString("Class3_"))) {
                    partClass1 = partClass1 + "-" + row.getString("Class3_");
                }
                html.print(partClass1);
            });

            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            col3.setShortName("");

            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 4);

            // Only phones get this stacked layout; the checkbox column is not placed in any of
            // these lines.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col2);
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
     * Adds the checked parts at the level given by the opera parameter. Every outcome, including
     * an empty selection, ends with a redirect to selectPart. The outcome message is left in that
     * page's buffer entry so the picker shows it once.
     */
    public IPage append() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        String status = getRequest().getParameter("opera");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] {getUserCode(), this.getClass().getSimpleName() + ".selectPart"})) {
            // With nothing checked, no service call is made; the message is stored and the user
            // goes straight back to the picker.
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", Lang.as("您未勾选任何内容，无法执行此操作！"));
                return new RedirectPage(this, "FrmSpecialPart.selectPart");
            }

            LocalService svr = new LocalService(this, TradeServices.SvrSpecialPart.append.id());
            // The level is set once in the head and applies to every appended row, unlike
            // updatePartLevel, which sets it on each row.
            svr.dataIn().head().setValue("Level_", status);
            DataSet dataIn = svr.dataIn();
            // One data row per checked code. Duplicate codes in the request give duplicate rows,
            // and the shown code does not filter them.
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }
            // Either the service's error text or the success text goes into the buffer; the
            // redirect below happens in both cases.
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("添加成功！"));
            }
        }
        return new RedirectPage(this, "FrmSpecialPart.selectPart");
    }

    /**
     * Changes the level of the checked parts and redirects to the main page, leaving a message in
     * its buffer entry. A missing level is rejected before the selection is checked, so when both
     * are missing only the level message appears.
     */
    public IPage updatePartLevel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] {getUserCode(), this.getClass().getSimpleName()})) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String level = getRequest().getParameter("level");
            if (level == null || "".equals(level)) {
                buff.setValue("msg", Lang.as("关注等级不允许为空！"));
                return new RedirectPage(this, this.getClass().getSimpleName());
            }
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要修改等级的商品！"));
                return new RedirectPage(this, this.getClass().getSimpleName());
            }

            LocalService svr =
                    new LocalService(this, TradeServices.SvrSpecialPart.updatePartLevel.id());
            DataSet dataIn = svr.dataIn();
            // Each row carries both Level_ and PartCode_, with the same level repeated on every
            // row.
            for (String partCode : items) {
                dataIn.append();
                dataIn.setValue("Level_", level);
                dataIn.setValue("PartCode_", partCode);
            }

            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("批次修改商品等级完成！"));
            }
            return new RedirectPage(this, this.getClass().getSimpleName());
        }
    }

    /**
     * Removes the checked parts from the list through the delete service, one data row per part
     * code. It always redirects to the main page, leaving either the service error or a completion
     * message in its buffer entry.
     */
    public IPage deleteSpecialPart() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] {getUserCode(), this.getClass().getSimpleName()})) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要取消关注的商品！"));
                return new RedirectPage(this, this.getClass().getSimpleName() /* 需要转跳的页面 */);
            }

            LocalService svr =
                    new LocalService(this, TradeServices.SvrSpecialPart.deleteSpecialPart.id());
            DataSet dataIn = svr.dataIn();
            for (String partCode : items) {
                dataIn.append();
                dataIn.setValue("PartCode_", partCode);
            }

            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("取消关注商品完成！"));
            }
            return new RedirectPage(this, this.getClass().getSimpleName() /* 需要转跳的页面 */);
        }
    }

    /**
     * Builds the sales statistics page for the marked parts. The search form always renders, but
     * the service runs only on a submit or a page change. The service is called in "Total" mode;
     * the grid rows link to the detail page, and the toolbar shows column totals and an export
     * link.
     */
    public IPage specialSale() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSpecialPart", Lang.as("特别关注商品"));
        header.setPageTitle(Lang.as("特别关注销售统计"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询特别关注的商品在时间范围的销售数据"));

        UISheetUrl section2 = new UISheetUrl(toolbar);
        // The link passes an empty partCode. specialSaleDetail treats a present-but-empty partCode
        // as a request to clear its stored search text.
        section2.addUrl().setSite("FrmSpecialPart.specialSaleDetail").setName(Lang.as("统计明细"))
                .putParam("partCode", "");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] {getUserCode(), this.getClass().getSimpleName() + ".specialSale"})) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action(this.getClass().getSimpleName() + ".specialSale")
                    .dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            int display = ViewDisplay.默认隐藏.ordinal();

            // template 适用于模板设计
            search.templateId(getClass().getSimpleName() + "_specialSale_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_specialSale_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // A non-empty partCode fills the search text, so the page can open filtered to one
            // part.
            String partCode = jspPage.getValue(buff, "partCode");
            if (!Utils.isEmpty(partCode)) {
                search.dataRow().setValue("SearchText_", partCode);
            }

            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Defaults the range to the current month, from its first to its last day. The
            // defaults are set before readAll, so submitted or buffered dates can replace them.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());

            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            search.addBlock(style.getCodeName(Lang.as("客户搜索"), "CusCode_",
                    DialogConfig.showCusDialog()).placeholder(Lang.as("点击选择获取客户"))
                            .readonly(true)).display(display);

            search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_",
                    DialogConfig.showsalesmanDialog()).placeholder(Lang.as("请点击获取业务人员"))
                            .readonly(true)).display(display);

            search.addBlock(


                    style.getString(Lang.as("商品类别"), "partClass")
                            .dialog(DialogConfig.showProductClassDialog())
                            .placeholder(Lang.as("请点击选择商品类别")).readonly(true));

            // 关注等级
            search.addBlock(style.getString(Lang.as("关注等级"), "Level_")
                    .toMap("", Lang.as("所有")).toMap("0", Lang.as("普通")).toMap("1", Lang.as("重要"))
                    .toMap("2", Lang.as("极重要"))).display(display);

            // 将上述设置的条件，加载到服务
            search.loadConfig(this);
            // 自动保存至 MemoryBuffer、并置入 DataRow
            search.readAll(this.getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            // With neither submit nor pageno present, such as on first opening, the page returns
            // with only the search form and no service call.
            if (Utils.isEmpty(submit) && Utils.isEmpty(pageNo)) {
                return jspPage;
            }

            // Same "->" category split into Class1_ to Class3_ as the other pages.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = search.dataRow();
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // 调用
            LocalService svr = new LocalService(this,
                    TradeServices.SvrSpecialPart.specialSale.id());
            // The specialSale service is shared with the detail page. Mode "Total" here and
            // "Detail" there select which kind of result it returns.
            headIn.setValue("Mode", "Total");
            svr.dataIn().head().copyValues(headIn);
            if (svr.exec()) {
                DataSet dataOut = svr.dataOut();
                // 撰写数据视图
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);

                AbstractField col12 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
                col12.createText((row, html) -> {
                    String partClass1 = row.getString("Class1_");
                    if (!"".equals(row.getString("Class2_"))) {
                        partClass1 = partClass1 + "-" + row.getString("Class2_");
                    }
                    if (!"".equals(row.getString("Class3_"))) {
                        partClass1 = partClass1 + "-" + row.getString("Class3_");
                    }
                    html.print(partClass1);
                });

                DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col2.setShortName("");

                DoubleField col13 = new DoubleField(grid, Lang.as("当前库存"), "Stock_", 4);
                // The available-stock column is created only when that corporate option is on;
                // otherwise col14 stays null.
                boolean avaiStockOption = AvailableStockOption.isOn(this);
                DoubleField col14 = null;
                if (avaiStockOption) {
                    col14 = new DoubleField(grid, Lang.as("可用库存"), "AvaiStock_", 4);
                }

                RadioField col11 = new RadioField(grid, Lang.as("关注等级"), "Level_", 4);
                col11.add(new String[] {SpecialPartEntity.SpecialLevelEnum.普通.name(),
                        SpecialPartEntity.SpecialLevelEnum.重要.name(),
                        SpecialPartEntity.SpecialLevelEnum.极重要.name()});

                DoubleField col6 = new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);

                DoubleField col8 = new DoubleField(grid, Lang.as("退货数量"), "BackNum_", 4);
                DoubleField col9 = new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);

                DoubleField col10 = new DoubleField(grid, Lang.as("净销售额"), "NetSalesAmount", 4);

                OperaField opera = new OperaField(grid);
                // Each row links to the detail page with its PartCode_ and submit=true. The
                // non-empty submit passes the detail page's submit check, so the detail query runs
                // at once.
                opera.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmSpecialPart.specialSaleDetail");
                    url.putParam("partCode", ds.getString("PartCode_"));
                    url.putParam("submit", "true");
                });

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col13, col14).setTable(true);
                    grid.addLine().addItem(col1, col12).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10, col11).setTable(true);

                }

                // head section
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption(Lang.as("数据合计"));
                // Totals five numeric fields over all rows of the result. For example, rows with
                // Num_ 3 and 5 give a sales quantity total of 8. The totals are shown in the
                // toolbar.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "Amount_", "BackNum_", "BackAmount_", "NetSalesAmount").run();
                new StrongItem(section3).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
                new StrongItem(section3).setName(Lang.as("销售金额"))
                        .setValue(sum.getDouble("Amount_"));
                new StrongItem(section3).setName(Lang.as("退货数量"))
                        .setValue(sum.getDouble("BackNum_"));
                new StrongItem(section3).setName(Lang.as("退货金额"))
                        .setValue(sum.getDouble("BackAmount_"));
                new StrongItem(section3).setName(Lang.as("净销售金额"))
                        .setValue(sum.getDouble("NetSalesAmount"));

                UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
                UrlRecord url2 = section4.addUrl();
                url2.setName(Lang.as("导出XLS"));
                // The export goes through exportSpecial, carrying this Total-mode call's service
                // id and export key.
                url2.setSite("FrmSpecialPart.exportSpecial");
                url2.putParam("service", svr.service());
                url2.putParam("exportKey", svr.getExportKey());
            } else {
                jspPage.setMessage(svr.message());
            }
        }

        return jspPage;
    }

    /**
     * Queues the Excel export for the statistics page under the exportSpecial action.
     */
    public IPage exportSpecial() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSpecialPart.specialSale",
                "FrmSpecialPart.exportSpecial");
    }

    /**
     * Builds the per-document sales page. It uses the same filters as the statistics page and
     * calls the same service in "Detail" mode. The grid adds document date, customer and
     * salesperson to each row. It can be opened from a statistics row with a partCode, or from the
     * plain toolbar link with an empty one.
     */
    public IPage specialSaleDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSpecialPart", Lang.as("特别关注商品"));
        header.addLeftMenu("FrmSpecialPart.specialSale", Lang.as("特别关注销售统计"));
        header.setPageTitle(Lang.as("统计明细"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询特别关注的商品在时间范围的销售数据明细"));

        // The ".specialSaleDetail" suffix keeps this page's conditions and partCode apart from the
        // statistics page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] {getUserCode(),
                        this.getClass().getSimpleName() + ".specialSaleDetail"})) {
            // 创建查询窗口
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action(this.getClass().getSimpleName() + ".specialSaleDetail")
                    .dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            int display = ViewDisplay.默认隐藏.ordinal();

            // template 适用于模板设计
            search.templateId(getClass().getSimpleName() + "_specialSaleDetail_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_specialSaleDetail_search_pc");
            }

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // When the request passes an empty partCode, the search text is forced to "" in both
            // the row and the buffer. This stops a search from an earlier visit from hiding other
            // parts when the page is opened from the plain link.
            String partCode = jspPage.getValue(buff, "partCode");
            if (!Utils.isEmpty(partCode)) {
                search.dataRow().setValue("SearchText_", partCode);
                search.buffer().setValue("SearchText_", partCode);
            } else if (getRequest().getParameter("partCode") != null) {
                search.dataRow().setValue("SearchText_", "");
                search.buffer().setValue("SearchText_", "");
            }

            search.addBlock(style.getDate(Lang.as("起始日期"), "TBDate_From")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // Defaults the date range to the current month's first and last days, before readAll
            // applies submitted or buffered values.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());

            search.addBlock(style.getDate(Lang.as("截止日期"), "TBDate_To")
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            search.addBlock(style.getCodeName(Lang.as("客户搜索"), "CusCode_",
                    DialogConfig.showCusDialog()).placeholder(Lang.as("点击选择获取客户"))
                            .readonly(true));

            search.addBlock(style.getCodeName(Lang.as("业务人员"), "SalesCode_",
                    DialogConfig.showsalesmanDialog()).placeholder(Lang.as("请点击获取业务人员"))
                            .readonly(true));

            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder(Lang.as("请点击选择商品类别")).readonly(true));

            // 关注等级
            search.addBlock(style.getString(Lang.as("关注等级"), "Level_")
                    .toMap("", Lang.as("所有")).toMap("0", Lang.as("普通")).toMap("1", Lang.as("重要"))
                    .toMap("2", Lang.as("极重要"))).display(display);

            // 将上述设置的条件，加载到服务
            search.loadConfig(this);
            // 自动保存至 MemoryBuffer、并置入 DataRow
            search.readAll(this.getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            // Without submit or pageno only the form is returned. The statistics row links set
            // submit=true so they pass this check.
            if (Utils.isEmpty(submit) && Utils.isEmpty(pageNo)) {
                return jspPage;
            }
            // Once a query is about to run, the buffered partCode is emptied, so a part code
            // stored there by an earlier link is not picked up again.
            buff.setValue("partCode", "");

            // Same "->" category split as the other pages, written into the search row that
            // becomes the service head.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = search.dataRow();
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // 调用
            LocalService svr = new LocalService(this,
                    TradeServices.SvrSpecialPart.specialSale.id());
            // Detail mode of the same service used by specialSale, which passes "Total" instead.
            headIn.setValue("Mode", "Detail");
            svr.dataIn().head().copyValues(headIn);
            if (svr.exec()) {
                DataSet dataOut = svr.dataOut();
                // 撰写数据视图
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);

                AbstractField col12 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
                col12.createText((row, html) -> {
                    String partClass1 = row.getString("Class1_");
                    if (!"".equals(row.getString("Class2_"))) {
                        partClass1 = partClass1 + "-" + row.getString("Class2_");
                    }
                    if (!"".equals(row.getString("Class3_"))) {
                        partClass1 = partClass1 + "-" + row.getString("Class3_");
                    }
                    html.print(partClass1);
                });

                DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col2.setShortName("");

                DoubleField col13 = new DoubleField(grid, Lang.as("当前库存"), "Stock_", 4);
                // The available-stock column appears only when the option is on; otherwise col14
                // stays null.
                boolean avaiStockOption = AvailableStockOption.isOn(this);
                DoubleField col14 = null;
                if (avaiStockOption) {
                    col14 = new DoubleField(grid, Lang.as("可用库存"), "AvaiStock_", 4);
                }
                RadioField col11 = new RadioField(grid, Lang.as("关注等级"), "Level_", 4);
                col11.add(new String[] {SpecialPartEntity.SpecialLevelEnum.普通.name(),
                        SpecialPartEntity.SpecialLevelEnum.重要.name(),
                        SpecialPartEntity.SpecialLevelEnum.极重要.name()});

                DateField col3 = new DateField(grid, Lang.as("单据日期"), "TBDate_");

                CusField col4 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");

                UserField col5 = new UserField(grid, Lang.as("业务人员"), "SalesCode_", "SalesName_");

                DoubleField col6 = new DoubleField(grid, Lang.as("销售数量"), "Num_", 4);
                DoubleField col7 = new DoubleField(grid, Lang.as("销售金额"), "Amount_", 4);
                DoubleField col8 = new DoubleField(grid, Lang.as("退货数量"), "BackNum_", 4);
                DoubleField col9 = new DoubleField(grid, Lang.as("退货金额"), "BackAmount_", 4);
                DoubleField col10 = new DoubleField(grid, Lang.as("净销售额"), "NetSalesAmount", 4);

                // Only phones get this stacked layout, which pairs code with date, customer with
                // salesperson, and the sale and return figures.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col12).setTable(true);
                    grid.addLine().addItem(col13, col14).setTable(true);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10, col11).setTable(true);
                }

                // head section
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption(Lang.as("数据合计"));
                // Sums the same five fields as the statistics page, here across the detail rows,
                // and shows them in the toolbar.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "Amount_", "BackNum_", "BackAmount_", "NetSalesAmount").run();
                new StrongItem(section2).setName(Lang.as("销售数量")).setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName(Lang.as("销售金额"))
                        .setValue(sum.getDouble("Amount_"));
                new StrongItem(section2).setName(Lang.as("退货数量"))
                        .setValue(sum.getDouble("BackNum_"));
                new StrongItem(section2).setName(Lang.as("退货金额"))
                        .setValue(sum.getDouble("BackAmount_"));
                new StrongItem(section2).setName(Lang.as("净销售金额"))
                        .setValue(sum.getDouble("NetSalesAmount"));

                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url2 = section3.addUrl();
                url2.setName(Lang.as("导出XLS"));
                // The detail export goes through exportSpecialSale with this Detail-mode call's
                // service id and export key.
                url2.setSite("FrmSpecialPart.exportSpecialSale");
                url2.putParam("service", svr.service());
                url2.putParam("exportKey", svr.getExportKey());
            } else {
                jspPage.setMessage(svr.message());
            }
        }
        return jspPage;
    }

    /**
     * Queues the Excel export for the detail page under the exportSpecialSale action.
     */
    public IPage exportSpecialSale() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSpecialPart.specialSaleDetail",
                "FrmSpecialPart.exportSpecialSale");
    }

    /**
     * Function calls are routed straight to the default dispatch of the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
