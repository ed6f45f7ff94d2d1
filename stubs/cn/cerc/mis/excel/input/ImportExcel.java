// Stand-in for the framework's Excel import (cn.cerc.mis.excel.input.ImportExcel): reads a posted
// multipart form (its fields become the head of dataSet(), each uploaded file a record) and the
// first sheet of an uploaded .xls file: the first row holds the field codes, each further row is
// a record.
package cn.cerc.mis.excel.input;

import java.io.IOException;
import java.io.InputStream;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.MultipartFiles;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ImportExcel {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private String templateId;
    private IForm form;
    private DataSet dataSet;
    private final java.util.Map<String, DiskFileItem> files = new java.util.HashMap<>();

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public ImportExcel setTemplateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public void init(IHandle handle) {
        if (handle instanceof IForm item)
            this.form = item;
    }

    /** The posted form: head = its fields, one record (fieldName, fileName) per uploaded file. */
    public DataSet dataSet() throws IOException {
        if (dataSet != null)
            return dataSet;
        dataSet = new DataSet();
        for (String name : request.getParameterMap().keySet())
            dataSet.head().setValue(name, request.getParameter(name));
        if (form != null) {
            for (DiskFileItem item : MultipartFiles.get(form)) {
                if (item.isFormField()) {
                    dataSet.head().setValue(item.getFieldName(), item.getString());
                } else if (item.getSize() > 0) {
                    dataSet.append();
                    dataSet.setValue("fieldName", item.getFieldName());
                    dataSet.setValue("fileName", item.getName());
                    files.put(item.getName(), item);
                }
            }
        }
        dataSet.first();
        return dataSet;
    }

    /** Sends an empty template (sheet named after the template) to the response. */
    public void exportTemplate() throws IOException {
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment; filename=template.xls");
        try {
            WritableWorkbook book = Workbook.createWorkbook(response.getOutputStream());
            WritableSheet sheet = book.createSheet(templateId == null ? "sheet1" : templateId, 0);
            sheet.addCell(new Label(0, 0, "PartCode_"));
            sheet.addCell(new Label(1, 0, "Num_"));
            book.write();
            book.close();
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The rows of the uploaded file of the record (see dataSet()). */
    public DataSet readFileData(DataRow record) throws Exception {
        DataSet result = new DataSet();
        DiskFileItem item = files.get(record.getString("fileName"));
        if (item == null)
            return result;
        try (InputStream input = item.getInputStream()) {
            Workbook book = Workbook.getWorkbook(input);
            Sheet sheet = book.getSheet(0);
            Cell[] titles = sheet.getRow(0);
            for (int row = 1; row < sheet.getRows(); row++) {
                Cell[] cells = sheet.getRow(row);
                if (cells.length == 0)
                    continue;
                result.append();
                for (int col = 0; col < titles.length && col < cells.length; col++)
                    result.setValue(titles[col].getContents().trim(), cells[col].getContents().trim());
            }
            book.close();
        }
        result.first();
        return result;
    }
}
