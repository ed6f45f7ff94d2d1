package site.diteng.common.admin.other.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.ExcelWriter;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;

/**
 * An Excel file written for later download: write() keeps the rows of the template's data set as an .xls
 * file of the program's export folder and names it; buildUrl() gives the page that downloads it
 * (FrmExportFile) until the expiry time.
 */
public class ExportExcelFile {
    private final IForm form;
    private final String templateId;
    private final Template template = new Template();

    public ExportExcelFile(IForm form, String templateId) {
        this.form = form;
        this.templateId = templateId;
    }

    public Template getTemplate() {
        return template;
    }

    /** Writes the file; its name (the object) is the corp, the export id and a random part. */
    public String write() throws IOException {
        // Characters other than letters and digits in templateId become '_'. The dashes are
        // removed from the UUID. For example, corp 1000 and template "sale/list" give
        // "1000-sale_list-<32 hex>.xls", which FrmExportFile's name pattern accepts.
        String object = String.format("%s-%s-%s.xls", form.getCorpNo(), templateId.replaceAll("[^A-Za-z0-9]", "_"),
                UUID.randomUUID().toString().replace("-", ""));
        File folder = folder();
        // The first export creates the folder. If it cannot be created, the FileOutputStream below
        // fails instead.
        folder.mkdirs();
        DataSet dataSet = template.getDataSet();
        try (OutputStream output = new FileOutputStream(new File(folder, object))) {
            new ExcelWriter(columns(dataSet)).write(dataSet, output);
        }
        return object;
    }

    /** The address that downloads the object until expire. */
    public static String buildUrl(String object, Date expire) {
        // expire is in epoch milliseconds, the unit FrmExportFile compares against
        // System.currentTimeMillis().
        return String.format("FrmExportFile?object=%s&expire=%d", URLEncoder.encode(object, StandardCharsets.UTF_8),
                expire.getTime());
    }

    static File folder() {
        // The writer and FrmExportFile both resolve files through this folder, so they must keep
        // using the same method.
        return new File(System.getProperty("java.io.tmpdir"), "exports");
    }

    private static List<Column> columns(DataSet dataSet) {
        List<Column> items = new ArrayList<>();
        // Each column's kind comes from the first row only. With no rows, or a null or non-number
        // value, the column is written as text.
        DataRow first = dataSet.size() > 0 ? dataSet.records().get(0) : null;
        for (String code : dataSet.fields().names()) {
            Object value = first == null ? null : first.getValue(code);
            items.add(value instanceof Number ? new NumberColumn(code, code, 8) : new StringColumn(code, code, 10));
        }
        return items;
    }

    /** The data of the file. */
    public static class Template {
        /**
         * Starts as an empty data set, so write() without setDataSet gives a file with no columns.
         */
        private DataSet dataSet = new DataSet();

        public DataSet getDataSet() {
            return dataSet;
        }

        public void setDataSet(DataSet dataSet) {
            this.dataSet = dataSet;
        }
    }
}
