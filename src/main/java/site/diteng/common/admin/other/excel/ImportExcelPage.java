/*
 * Builds the HTML page of an Excel import for an IimportExcel form. With no uploaded file it
 * prints the help lines, the expected columns and an upload form. With files it merges every sheet
 * row into one data set and maps title columns to codes. It then runs importBefore, importExecute
 * per row and importAfter, records the counts in ImportFileEntity and prints a table of per-row
 * results. The setters must be called before execute, since menuCode, funcCode and columns feed
 * both the form action and that record.
 */
package site.diteng.common.admin.other.excel;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.page.ResultMessage;
import jakarta.servlet.ServletException;

import site.diteng.common.admin.entity.ImportFileEntity;

/**
 * The Excel import page of a form. Without an uploaded file it shows the upload form with the
 * expected columns; when an .xls file is posted to it (multipart field "file"), it reads the first
 * sheet (first row = column codes or column names) and hands each row to the form's importExecute,
 * records the file in ImportFileEntity and shows the result of every row.
 */
public class ImportExcelPage implements IPage {
    private final IimportExcel form;
    /**
     * Never null, because the setters turn null into an empty string; the form action and the
     * ImportFileEntity record both use it.
     */
    private String menuCode = "";
    private String funcCode = "";
    private String returnPage;
    private String returnPageName;
    private final List<String> lines = new ArrayList<>();
    private final List<UrlRecord> urls = new ArrayList<>();
    /** code -> name */
    private final Map<String, String> columns = new LinkedHashMap<>();

    public ImportExcelPage(IimportExcel form) {
        this.form = form;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode == null ? "" : menuCode;
    }

    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode == null ? "" : funcCode;
    }

    public void setReturnPage(String returnPage) {
        this.returnPage = returnPage;
    }

    public void setReturnPageName(String returnPageName) {
        this.returnPageName = returnPageName;
    }

    /** A line of help text shown above the upload form. */
    public void addLine(String text) {
        lines.add(text);
    }

    /** A link shown above the upload form (e.g. back to the list). */
    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    public void addColumn(String code, String name) {
        columns.put(code, name);
    }

    /**
     * Returns the page itself, so a form can configure it and hand it back as its IPage.
     */
    public IPage show() {
        return this;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    @Override
    public String execute() throws ServletException, IOException {
        // ImportExcel reads the multipart request, and its data set holds one record per uploaded
        // file, so eof means nothing was posted.
        ImportExcel excel = new ImportExcel(form.getRequest(), form.getResponse());
        excel.init(form);
        DataSet files = excel.dataSet();
        form.getResponse().setContentType("text/html;charset=UTF-8");
        PrintWriter out = form.getResponse().getWriter();
        out.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>导入Excel</title></head><body>");
        if (returnPage != null)
            out.printf("<a href=\"%s\">%s</a> ", esc(returnPage), esc(returnPageName == null ? returnPage : returnPageName));
        for (UrlRecord url : urls)
            out.printf("<a href=\"%s\">%s</a> ", esc(url.getSite()), esc(url.getName()));
        if (files.eof()) {
            writeUploadForm(out);
        } else {
            try {
                writeResult(out, runImport(excel, files));
            } catch (Exception e) {
                out.printf("<p class=\"error\">%s</p>", esc(e.getMessage()));
                writeUploadForm(out);
            }
        }
        out.println("</body></html>");
        return null;
    }

    private void writeUploadForm(PrintWriter out) {
        for (String line : lines)
            out.printf("<p>%s</p>", esc(line));
        out.println("<table border=\"1\"><tr><th>栏位代码</th><th>栏位名称</th></tr>");
        columns.forEach((code, name) -> out.printf("<tr><td>%s</td><td>%s</td></tr>", esc(code), esc(name)));
        out.println("</table><p>Excel(.xls)第一行为栏位代码或栏位名称，从第二行起每行为一笔数据</p>");
        // Posts back to the menu code, or to the form's class name when none is set, followed by
        // '.' and funcCode; e.g. class FrmStock with funcCode importExcel gives
        // FrmStock.importExcel.
        String action = (Utils.isEmpty(menuCode) ? form.getClass().getSimpleName() : menuCode) + "." + funcCode;
        out.printf("<form method=\"post\" enctype=\"multipart/form-data\" action=\"%s\">", esc(action));
        out.println("<input type=\"file\" name=\"file\" accept=\".xls\"/><button type=\"submit\">导入</button></form>");
    }

    private DataSet runImport(ImportExcel excel, DataSet files) throws Exception {
        DataSet rows = new DataSet();
        String fileName = files.getString("fileName");
        files.first();
        while (files.fetch()) {
            // The rows of every posted file are appended to one data set, so a single run imports
            // them all.
            DataSet data = excel.readFileData(files.current());
            data.first();
            while (data.fetch()) {
                DataRow row = rows.append().current();
                row.copyValues(data.current());
                // A column titled with its name (with or without the trailing '*') is stored under its code.
                columns.forEach((code, name) -> {
                    String plain = name.endsWith("*") ? name.substring(0, name.length() - 1) : name;
                    for (String title : new String[] { name, plain }) {
                        // A column already present under its code wins; otherwise the exact title
                        // fills it, then the title without '*'. E.g. with column Code_ named 料号*,
                        // a sheet header 料号 is stored as Code_.
                        if (!row.exists(code) && data.current().exists(title))
                            row.setValue(code, data.current().getValue(title));
                    }
                });
            }
        }
        // One guid per import run, written into every row and used as the key of the
        // ImportFileEntity record.
        String fileId = Utils.newGuid();
        // Runs once, after all rows are read and before the first importExecute; the form serves
        // as its own handle.
        form.importBefore(form);
        int success = 0;
        rows.first();
        while (rows.fetch()) {
            DataRow row = rows.current();
            row.setValue("file_id_", fileId);
            ImportResult item = form.importExecute(form, row);
            if (item.isSuccess())
                success++;
            // These two fields carry each row's outcome to writeResult and to importAfter.
            row.setValue("import_result_", item.isSuccess()).setValue("import_message_", item.getMessage());
        }
        int total = rows.size();
        // success changes inside the loop, so the insert callback below captures this copy
        // instead.
        int ok = success;
        ImportFileEntity entity = EntityOne.open(form, ImportFileEntity.class, fileId).orElseInsert(item -> {
            item.setFile_id_(fileId);
            item.setFile_name_(fileName);
            item.setMenu_code_(menuCode);
            item.setFunc_code_(funcCode);
            item.setTotal_(total);
            item.setSuccess_(ok);
            item.setFail_(total - ok);
        });
        ResultMessage result = new ResultMessage();
        // Overall success holds only when every row succeeded, which includes the case of no rows.
        // E.g. 10 rows with 8 successes gives false and 共 10 笔，导入成功 8 笔，失败 2 笔.
        result.setResult(ok == total)
                .setMessage(String.format("共 %d 笔，导入成功 %d 笔，失败 %d 笔", total, ok, total - ok));
        form.importAfter(form, rows, entity, result);
        // The message is read after importAfter, so any change importAfter makes to result shows
        // on the page.
        rows.head().setValue("message_", result.getMessage());
        return rows;
    }

    private void writeResult(PrintWriter out, DataSet rows) {
        out.printf("<p class=\"result\">%s</p>", esc(rows.head().getString("message_")));
        out.print("<table border=\"1\"><tr><th>序</th>");
        columns.values().forEach(name -> out.printf("<th>%s</th>", esc(name)));
        out.println("<th>结果</th></tr>");
        rows.first();
        while (rows.fetch()) {
            out.printf("<tr><td>%d</td>", rows.recNo());
            // Only declared columns are shown, in the order they were added; other sheet columns
            // are imported but not listed.
            columns.keySet().forEach(code -> out.printf("<td>%s</td>", esc(rows.getString(code))));
            out.printf("<td class=\"%s\">%s</td></tr>", rows.getBoolean("import_result_") ? "ok" : "fail",
                    esc(rows.getString("import_message_")));
        }
        out.println("</table>");
    }

    private static String esc(String text) {
        if (text == null)
            return "";
        // '&' is replaced first, so the entities added by the later replacements are not escaped
        // again; null prints as empty.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
