/*
 * Web form handlers that maintain three level scale values (LevelScale1_ to LevelScale3_) for each
 * part code and effective date, with all data work done by TradeServices.SvrSetPartScale calls.
 * execute lists rows filtered by date range, search text and the Final_ audit state. Ticked rows
 * post a "code`date" key to confirm, cancel or delete, which rebuild a DataSet, call the service,
 * leave a "msg" in the per-user MemoryBuffer named "FrmSetPartScale" and redirect back, where
 * execute shows the message once and clears it. appendStep1/append, detail and the Excel handlers
 * use the same message-then-redirect pattern under their own buffer names, while save answers an
 * AJAX post with a ResultMessage.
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
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.utils.ExternalUrl;
import site.diteng.common.sign.TradeServices;

/**
 * Access is gated by the base.product.manage permission, and prototype scope makes Spring create a
 * new form instance on each lookup rather than sharing one singleton.
 */
@Webform(module = "TOrd", name = "提成比例设置", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmSetPartScale extends CustomForm {
    /**
     * Used only by appendStep1, where TAOBAO() supplies the icon image linked for parts that carry
     * a ReadmeUrl_.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the main list page: it reads the search row, calls the search service and returns
     * just the error message if that call fails. Otherwise the Final_ filter decides whether form2
     * posts ticked rows to cancel or to confirm, which footer buttons appear and whether the scale
     * columns can be edited.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("提成比例设置"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("在此维护商品各等级对应提成比例"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("新增商品"), "FrmSetPartScale.appendStep1");
        // This buffer name is shared with cancel, confirm, delete and importExcel, which store
        // their result in "msg"; the end of this method shows that value and blanks it so it
        // appears only once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartScale")) {
            jspPage.addScriptFile("js/ord/commission/FrmSetPartScale.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmSetPartScale").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // The audit-state filter is hidden by default, which is what phone clients keep; other
            // clients get the selectable display and the "_execute_search_pc" template instead.
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            // These defaults (500 rows, today for both dates, Final_ "false") are written before
            // loadConfig and readAll run, so they are only starting values for those later calls.
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(style.getDateRange(Lang.as("日期范围"), "DateFrom_", "DateTo_").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("DateFrom_", new FastDate());
            search.dataRow().setValue("DateTo_", new FastDate());
            search.addBlock(style.getString(Lang.as("审核状态"), "Final_").toMap("false", Lang.as("未审核"))
                    .toMap("true", Lang.as("已审核"))).display(display);
            search.dataRow().setValue("Final_", "false");

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole search row, including SearchText_, MaxRecord_, the dates and Final_, is
            // passed as the service head.
            ServiceSign svr = TradeServices.SvrSetPartScale.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据表格的搭建
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            // Example: with Final_ "true" form2 posts to FrmSetPartScale.cancel and the footer
            // offers only 撤销. With "false" it posts to confirm and the footer also gets save (AJAX
            // through updateData) and delete (form2 sent to FrmSetPartScale.delete).
            boolean isFinal = search.dataRow().getBoolean("Final_");
            if (isFinal) {
                form.setAction("FrmSetPartScale.cancel");
                footer.addButton(Lang.as("撤销"), "javascript:submitForm('form2');");
            } else {
                form.setAction("FrmSetPartScale.confirm");
                footer.addButton(Lang.as("审核"), "javascript:submitForm('form2');");
                footer.addButton(Lang.as("保存"), "javascript:updateData('FrmSetPartScale.save')");
                footer.addButton(Lang.as("删除"), "javascript:submitForm('form2', '1', 'FrmSetPartScale.delete');");
            }

            DataGrid grid = jspPage.createGrid(form, dataOut);
            // A page size of 500 matches the default MaxRecord_, so a default search fits on one
            // page.
            grid.getPages().setPageSize(500);

            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            // The checkbox value joins PartCode_ and EffectDate_ with a backquote, for example
            // "A01`" followed by the date text; cancel, confirm and delete split on that backquote
            // to get the two key fields back. The browser decodes the escaped attribute, so the
            // raw code is what gets submitted.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                        escapeHtml(record.getString("PartCode_")), record.getFastDate("EffectDate_"));
            });

            new StringField(grid, Lang.as("商品编号"), "PartCode_", 0);
            ItField it = new ItField(grid);

            DateField col1 = new DateField(grid, Lang.as("生效日期"), "EffectDate_");
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, Lang.as("等级1比例"), "LevelScale1_", 5);
            col3.setReadonly(isFinal);
            DoubleField col4 = new DoubleField(grid, Lang.as("等级2比例"), "LevelScale2_", 5);
            col4.setReadonly(isFinal);
            DoubleField col5 = new DoubleField(grid, Lang.as("等级3比例"), "LevelScale3_", 5);
            col5.setReadonly(isFinal);

            BooleanField col6 = new BooleanField(grid, Lang.as("审核"), "Final_", 3);
            col6.setBooleanText(Lang.as("已审核"), Lang.as("未审核"));

            // The detail link is built only for phone clients and carries partCode and effectDate,
            // the two parameters detail reads. For other clients opera stays null and is never
            // placed.
            OperaField opera = null;
            if (getClient().isPhone()) {
                opera = new OperaField(grid);
                opera.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmSetPartScale.detail");
                    url.putParam("partCode", ds.getString("PartCode_"));
                    url.putParam("effectDate", ds.getFastDate("EffectDate_").getDate());
                });
            }

            // Only phone clients get this multi-line row layout; for other clients no lines are
            // added here.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col6).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            // Batch maintenance is offered only for unaudited rows; it passes this search's
            // service id and export key to the batchUpdateScale script.
            if (!isFinal) {
                UrlRecord urlBatch = sheetUrl.addUrl();
                urlBatch.setName(Lang.as("提成比例批次维护"));
                urlBatch.setSite(String.format("javascript:batchUpdateScale('%s','%s')", svr.id(), svr.getExportKey()));
            }

            sheetUrl.addUrl().setSite("FrmSetPartScale.searchNewScale").setName(Lang.as("最新提成比例查询")); // 查询btn
            sheetUrl.addUrl().setSite("FrmSetPartScale.importBatchExcel").setName(Lang.as("从Excel导入"));

            // Shows a message left by a redirecting handler and blanks it in the buffer so a
            // reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the latest scale per part within a date range, using its own buffer name, so its
     * search values and "msg" are kept apart from the main page. The export link reuses this
     * search's service id and export key.
     */
    public IPage searchNewScale() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSetPartScale", Lang.as("提成比例设置"));
        header.setPageTitle(Lang.as("提成比例查询"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询各商品各等级最新提成比例"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSetPartScale.searchNewScale")) {

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmSetPartScale.searchNewScale");
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "DateFrom_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The range defaults to the first and last day of the current month, via toMonthBof
            // and toMonthEof.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "DateTo_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof().getDate());

            StringField fdProcCode = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            fdProcCode.setAutofocus(true);
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // search.current() holds DateFrom_, DateTo_, SearchText_ and MaxRecord_ after readAll
            // and is sent as the service head.
            ServiceSign svr = TradeServices.SvrSetPartScale.searchNewScale.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("最新日期"), "NewDate_");
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, Lang.as("等级1比例"), "LevelScale1_", 5);
            DoubleField col4 = new DoubleField(grid, Lang.as("等级2比例"), "LevelScale2_", 5);
            DoubleField col5 = new DoubleField(grid, Lang.as("等级3比例"), "LevelScale3_", 5);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            UISheetExportUrl sheetExport = new UISheetExportUrl(toolbar);
            UrlRecord urlExport = sheetExport.addUrl();
            // The export is queued through exportNewScale and carries the service id and export
            // key of the search just run.
            urlExport.setSite("FrmSetPartScale.exportNewScale").setName(Lang.as("导出到excel"))
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            // Same show-once handling of "msg" as in execute, using this page's own buffer.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue, naming the search page as the data source and this
     * handler as the export entry.
     */
    public IPage exportNewScale() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSetPartScale.searchNewScale",
                "FrmSetPartScale.exportNewScale");
    }

    /**
     * Handles an AJAX post: the "data" parameter holds the edited grid rows as JSON, and the reply
     * is a ResultMessage written straight to the response rather than a page. An empty row set is
     * refused without calling the service, and the result flag is set to true only when the save
     * service succeeds.
     */
    public void save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }

        DataSet dataIn = new DataSet();
        // Rewinds the parsed set before the fetch loop walks its rows.
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            // Only the key fields and the three scale values are copied, so any other column the
            // client sends, such as Final_, never reaches the save service.
            dataIn.copyRecord(dataSet.current(),
                    "EffectDate_", "PartCode_", "LevelScale1_", "LevelScale2_", "LevelScale3_");
        }

        ServiceSign svr = TradeServices.SvrSetPartScale.save.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage(Lang.as("保存成功"));
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Lists parts that can be added to the scale list. Ticked codes post to append, which shares
     * this page's buffer name so its "msg" shows here after the redirect.
     */
    public IPage appendStep1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSetPartScale", Lang.as("提成比例设置"));
        header.setPageTitle(Lang.as("新增商品"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("加入"), "javascript:submitForm('form2');");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("添加需要维护提成比例的商品进行比例维护。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSetPartScale.appendStep1")) {
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmSetPartScale.appendStep1");
            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);
            StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder(Lang.as("请点击获取品牌"));
            fdBrand.setReadonly(true);
            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "partClass");
            fdPartClass.setPlaceholder(Lang.as("请点击选择商品类别"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // Splits the chosen class path on "->" into up to three levels. For example "A->B"
            // sets Class1_ "A" and Class2_ "B" and leaves Class3_ unset. An empty path splits into
            // one empty string, so Class1_ is set to "".
            String[] partClass = fdPartClass.getString().split("->");
            DataRow headIn = new DataRow();
            // The head starts as a copy of the whole search row, raw partClass included, and then
            // gets the separate class levels added.
            headIn.copyValues(search.current());
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            ServiceSign svr = TradeServices.SvrSetPartScale.searchPart.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 数据表格的搭建
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmSetPartScale.append");

            DataGrid grid = jspPage.createGrid(form, dataOut);
            AbstractField select = (new StringField(grid, Lang.as("选择"), "checkbox", 2)).setAlign("center")
                    .setShortName("");
            // Unlike the main list, the checkbox value here is only the part code, because append
            // needs no effective date.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        escapeHtml(record.getString("Code_")));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            // Joins only the non-empty lower class levels with "-". For example Class1_ "A",
            // Class2_ "" and Class3_ "C" shows "A-C".
            col2.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_")))
                    partClass1 = partClass1 + "-" + record.getString("Class2_");
                if (!"".equals(record.getString("Class3_")))
                    partClass1 = partClass1 + "-" + record.getString("Class3_");
                html.print(escapeHtml(partClass1));
            });
            StringField col3 = new StringField(grid, Lang.as("品名规格"), "Code_", 12);
            col3.setShortName("");
            // Builds the description cell: an optional icon link when ReadmeUrl_ is set, then a
            // PartInfo link in a new tab whose text is the escaped description with red badges in
            // front, followed by the grey spec.
            col3.createText((record, html) -> {
                String readmeUrl = record.getString("ReadmeUrl_");
                if (!"".equals(readmeUrl)) {
                    ExternalUrl url = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\"><img src='%s'></a>", url.getUrl(), imageConfig.TAOBAO());
                }

                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.putParam("code", record.getString("Code_"));
                url.setTarget("_blank");

                // Description and spec are escaped before any markup is added, so only the badge
                // and font tags added here reach the page as HTML.
                String desc = escapeHtml(record.getString("Desc_"));
                String spec = escapeHtml(record.getString("Spec_"));
                if (!"".equals(spec)) {
                    spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                }
                // Each badge is put in front of the text built so far, so with all three present
                // the cell reads 制, then the classify badge, then 下架, then the description. A
                // Classify_ above 2 gives an empty badge span.
                boolean lowerShelf = record.getBoolean("LowerShelf_");
                if (lowerShelf) {
                    desc = String.format(
                            "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s",
                            Lang.as("下架"), desc);
                }
                if (record.getInt("Classify_") > 0) {
                    StringBuilder classify = new StringBuilder();
                    classify.append("<span style='border: 1px solid red; color: red; ");
                    classify.append("padding: 0px 0.125em; margin-right: 0.25em;' ");
                    classify.append("onclick='return false;'>");
                    if (record.getInt("Classify_") == 1) {
                        classify.append(Lang.as("型号"));
                    } else if (record.getInt("Classify_") == 2) {
                        classify.append(Lang.as("子项"));
                    }
                    classify.append("</span>");
                    desc = classify.toString() + desc;
                }
                if (record.getInt("BomLevel_") > 0) {
                    desc = String.format(
                            "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s",
                            Lang.as("制"), desc);
                }
                url.setName(desc);
                html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), url.getName(),
                        spec);
            });
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 4);
            if (getClient().isPhone()) {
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
     * Sends every ticked part code as a row to the append service, then redirects to appendStep1
     * with the outcome in that page's buffer; with nothing ticked it stores a warning and makes no
     * call.
     */
    public IPage append() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSetPartScale.appendStep1")) {
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", Lang.as("您未勾选任何内容，无法执行此操作！"));
                return new RedirectPage(this, "FrmSetPartScale.appendStep1");
            }
            DataSet dataIn = new DataSet();
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }
            ServiceSign svr = TradeServices.SvrSetPartScale.append.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("添加成功！"));
            }
        }
        return new RedirectPage(this, "FrmSetPartScale.appendStep1");
    }

    /**
     * Shows one record by partCode and effectDate. When the request carries "submit" it runs the
     * action and redirects back to itself with the same two parameters. "save" sends the three
     * scale values to modify, while "confirm" and "cancel" go to update with Final_ set true or
     * false.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSetPartScale", Lang.as("提成比例设置"));
        header.setPageTitle(Lang.as("内容"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改单个商品提成比例"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSetPartScale.detail")) {
            String partCode = getRequest().getParameter("partCode");
            String effectDate = getRequest().getParameter("effectDate");
            ServiceSign svr = TradeServices.SvrSetPartScale.download.callLocal(this,
                    DataRow.of("PartCode_", partCode, "EffectDate_", effectDate));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The record shown is the head row of the download service's output.
            DataRow record = svr.dataOut().head();

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmSetPartScale.detail");
            form.setId("detail");
            form.setRecord(record);
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), "javascript:submitForm('detail','save')");
            if (record.getBoolean("Final_")) {
                footer.addButton(Lang.as("撤销"), "javascript:submitForm('detail','cancel')");
            } else {
                footer.addButton(Lang.as("审核"), "javascript:submitForm('detail','confirm')");
            }

            StringField col1 = new StringField(form, Lang.as("商品编号"), "partCode");
            col1.setReadonly(true);
            // The visible key fields are named partCode and effectDate, not the record's column
            // names, so they are filled from the request values.
            form.current().setValue(col1.getField(), partCode);
            StringField col2 = new StringField(form, Lang.as("品名规格"), "DescSpec");
            col2.setReadonly(true);
            DateField col3 = new DateField(form, Lang.as("生效日期"), "effectDate");
            col3.setReadonly(true);
            form.current().setValue(col3.getField(), effectDate);
            DoubleField col4 = new DoubleField(form, Lang.as("等级1比例"), "LevelScale1_");
            col4.setReadonly(record.getBoolean("Final_"));
            DoubleField col5 = new DoubleField(form, Lang.as("等级2比例"), "LevelScale2_");
            col5.setReadonly(record.getBoolean("Final_"));
            DoubleField col6 = new DoubleField(form, Lang.as("等级3比例"), "LevelScale3_");
            col6.setReadonly(record.getBoolean("Final_"));

            StringField col7 = new StringField(form, Lang.as("审核状态"), "Final_");
            col7.createText((ds, html) -> {
                if (ds.getBoolean("Final_")) {
                    html.print(Lang.as("已审核"));
                } else {
                    html.print(Lang.as("未审核"));
                }
            }).setReadonly(true);
            // readAll runs after every field exists, so col4 to col6 return the posted scale
            // values when "save" is handled below.
            form.readAll();

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            String submit = getRequest().getParameter("submit");
            // Without a submit value this is a plain view request and the page is returned as
            // built.
            if (Utils.isEmpty(submit)) {
                return jspPage;
            }

            // Final_ is true only for "confirm"; "cancel" and "save" both send false. Example:
            // submit=cancel calls update with Final_ false.
            DataRow headIn = DataRow.of("PartCode_", partCode, "EffectDate_", effectDate,
                    "Final_", "confirm".equals(submit));
            ServiceSign svrUpdate;
            if ("save".equals(submit)) {
                headIn.setValue("LevelScale1_", col4.getDouble()).setValue("LevelScale2_", col5.getDouble()).setValue("LevelScale3_", col6.getDouble());
                svrUpdate = TradeServices.SvrSetPartScale.modify.callLocal(this, headIn);
            } else
                svrUpdate = TradeServices.SvrSetPartScale.update.callLocal(this, headIn);

            if (svrUpdate.isFail()) {
                buff.setValue("msg", svrUpdate.message());
            } else {
                buff.setValue("msg", Lang.as("操作成功！"));
            }
            return new RedirectPage(this, "FrmSetPartScale.detail").put("partCode", partCode).put("effectDate",
                    effectDate);
        }
    }

    /**
     * Reverses the audit of the ticked rows, then redirects to the main page with the outcome in
     * the shared "FrmSetPartScale" buffer; with nothing ticked it stores a warning and makes no
     * call.
     */
    public IPage cancel() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartScale")) {
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", Lang.as("您未勾选任何内容，无法执行此操作！"));
                return new RedirectPage(this, "FrmSetPartScale");
            }
            DataSet dataIn = new DataSet();
            for (String item : checkBox) {
                // Splits the "code`date" checkbox value built in execute back into PartCode_ and
                // EffectDate_.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                dataIn.setValue("EffectDate_", arr[1]);
            }
            ServiceSign svr = TradeServices.SvrSetPartScale.cancel.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("撤销成功！"));
            }
        }
        return new RedirectPage(this, "FrmSetPartScale");
    }

    /**
     * Audits the ticked rows using the same key decoding and show-once message handling as cancel.
     */
    public IPage confirm() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartScale")) {
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", Lang.as("您未勾选任何内容，无法执行此操作！"));
                return new RedirectPage(this, "FrmSetPartScale");
            }
            DataSet dataIn = new DataSet();
            for (String item : checkBox) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                dataIn.setValue("EffectDate_", arr[1]);
            }
            ServiceSign svr = TradeServices.SvrSetPartScale.confirm.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("审核成功！"));
            }
        }
        return new RedirectPage(this, "FrmSetPartScale");

    }

    /**
     * Deletes the ticked rows, keyed by part code and effective date as in confirm, with the same
     * redirect and message handling.
     */
    public IPage delete() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartScale")) {
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", Lang.as("您未勾选任何内容，无法执行此操作！"));
                return new RedirectPage(this, "FrmSetPartScale");
            }
            DataSet dataIn = new DataSet();
            for (String item : checkBox) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                dataIn.setValue("EffectDate_", arr[1]);
            }
            ServiceSign svr = TradeServices.SvrSetPartScale.delete.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "FrmSetPartScale");

    }

    /**
     * Queues an export with FrmSetPartScale as the source page and FrmSetPartScale.exportBatchPart
     * as the export entry.
     */
    public IPage exportScale() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmSetPartScale", "FrmSetPartScale.exportBatchPart");
    }

    /**
     * Imports uploaded files with the FrmSetPartScale.importBatchPart template, but only when the
     * importBatchScaleFile flag is "true". Each file's rows go to the importExcel service. "msg"
     * is overwritten for every file, so only the last file's outcome is kept, and errors are
     * turned into the message instead of being thrown.
     */
    public IPage importExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        String msg = "";
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmSetPartScale.importBatchPart");
            imp.init(this);
            if ("true".equals(imp.dataSet().head().getString("importBatchScaleFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        DataSet dataIn = new DataSet();
                        data.first();
                        while (data.fetch()) {
                            dataIn.append();
                            dataIn.copyRecord(data.current());
                        }
                        ServiceSign svr = TradeServices.SvrSetPartScale.importExcel.callLocal(this, dataIn);
                        if (svr.isFail()) {
                            msg = svr.message();
                            continue;
                        }
                        msg = Lang.as("提成比例批次维护完成！");
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Row and column are shown 1-based; for example getRow 0 and getCol 2 give "第1行第3列".
            msg = String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            msg = e.getMessage();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartScale")) {
            // Single quotes are stored backslash-escaped, so it's is saved as it\'s. When no
            // import ran, the empty msg is stored.
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }
        return new RedirectPage(this, "FrmSetPartScale");
    }

    /**
     * Draws an upload form with two buttons whose data is "true", then reads the same request. The
     * exportTemplate flag streams the template and returns null; the importFile flag sends each
     * uploaded file to excelAppend. Any failure is printed into the form on the same page rather
     * than redirected.
     */
    public IPage importBatchExcel() throws InvocationTargetException, NoSuchMethodException, InstantiationException,
            IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSetPartScale", Lang.as("提成比例设置"));
        header.setPageTitle(Lang.as("从Excel导入"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("下载excel模板填写商品提成比例后导入"));

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // The buttons are created without an owner and then attached to the form, and their ids
        // become the request flags checked below.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        // Clicking the import button writes a progress notice into the spanMsg element that is
        // added to the form just below.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmSetPartScale.importBatchExcel");
            imp.init(this);
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // exportTemplate answers the request itself, so null is returned and no page is
                // rendered.
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        // Files are processed in order. A failure in excelAppend throws, which
                        // ends the loop, so later files are not imported.
                        excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // The column is shown 1-based and the row as reported.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    // 将一个文件读出的全部行提交给服务，失败时抛出服务返回的消息
    private void excelAppend(DataSet data, UIForm form) throws InvocationTargetException, NoSuchMethodException,
            InstantiationException, IllegalAccessException, WorkingException {
        DataSet dataIn = new DataSet();
        data.first();
        while (data.fetch()) {
            dataIn.append().copyRecord(data.current());
        }
        // A service failure is raised as a WorkingException, which the generic catch in
        // importBatchExcel prints into the form; each file that succeeds adds its own success
        // line.
        ServiceSign svr = TradeServices.SvrSetPartScale.importBatchExcel.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        new UIText(form).setText(String.format("<p>%s</p>", Lang.as("导入成功！")));
    }

    /**
     * Returns "" for null. "&" is replaced first so the entities made by the later replacements
     * are not escaped twice. For example a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Passes the function id straight to the inherited callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
