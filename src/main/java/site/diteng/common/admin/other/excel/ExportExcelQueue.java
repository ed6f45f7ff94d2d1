package site.diteng.common.admin.other.excel;

import cn.cerc.mis.client.ServiceSign;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.ExcelWriter;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.admin.other.exception.WorkingException;

/**
 * Export of a list page to Excel. The export link of a page carries "service" (the service that gave the
 * rows) and "exportKey" (where its dataIn was kept, see ServiceSign.getExportKey): the service is called
 * again with that dataIn and its rows are sent back as an .xls file, one column per field of the rows.
 */
public class ExportExcelQueue {
    private final IForm form;
    private String fileName;

    public ExportExcelQueue(IForm form) {
        this.form = form;
    }

    /** An export of the rows the service gives for the head values set with headIn. */
    public ExportExcelQueue(IForm form, ServiceSign downloadService) {
        this.form = form;
        this.downloadService = downloadService;
    }

    /** A head value of the dataIn the service is called with. */
    public ExportExcelQueue headIn(String field, Object value) {
        // Any headIn creates dataIn, so export() then ignores the request's exportKey.
        if (this.dataIn == null)
            this.dataIn = new DataSet();
        this.dataIn.head().setValue(field, value);
        return this;
    }

    private DataSet dataIn;
    private ServiceSign downloadService;

    /** The dataIn to call the service with, instead of the one kept under the request's exportKey. */
    public ExportExcelQueue setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
        return this;
    }

    /** The service giving the rows, instead of the request's "service". */
    public ExportExcelQueue setDownloadService(ServiceSign downloadService) {
        this.downloadService = downloadService;
        return this;
    }

    public ExportExcelQueue setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /** The file at once (the real queue sends it straight away too): as export(formId, templateId). */
    public IPage exportDirect(String formId, String templateId) throws WorkingException {
        return export(formId, templateId);
    }

    /** Like export(formId, templateId); formUrl is the page that lists the rows exported. */
    public IPage export(String formUrl, String formId, String templateId) throws WorkingException {
        return export(formId, templateId);
    }

    /** formId: the page the export belongs to (the file's default name); templateId: the export's id. */
    public IPage export(String formId, String templateId) throws WorkingException {
        String service = downloadService != null ? downloadService.id() : form.getRequest().getParameter("service");
        String exportKey = form.getRequest().getParameter("exportKey");
        // The service is required. exportKey is needed only when no dataIn was set.
        if (Utils.isEmpty(service) || (this.dataIn == null && Utils.isEmpty(exportKey)))
            throw new WorkingException("导出参数不完整，请重新查询后再导出");
        DataSet dataIn = new DataSet();
        if (this.dataIn != null)
            dataIn = this.dataIn;
        else
            try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, form.getUserCode(), exportKey)) {
            String data = buff.getString("data");
            // No data under the key is treated as expired.
            if (Utils.isEmpty(data))
                throw new WorkingException("导出数据已过期，请重新查询后再导出");
            dataIn.setJson(data);
        }
        LocalService svr = new LocalService(form, service);
        // Both the rows and the head values of the kept dataIn are passed on to the service.
        svr.dataIn().appendDataSet(dataIn);
        svr.dataIn().head().copyValues(dataIn.head());
        // The service is run here, before the page is built, so a failure is thrown rather than
        // sent as a file.
        if (!svr.exec())
            throw new WorkingException(svr.message());
        DataSet dataOut = svr.dataOut();
        String name = Utils.isEmpty(fileName) ? formId : fileName;
        // The returned page writes the rows only when its execute() runs.
        return new IPage() {
            @Override
            public IForm getForm() {
                return form;
            }

            @Override
            public String execute() throws IOException {
                HttpServletResponse response = form.getResponse();
                response.setContentType("application/vnd.ms-excel");
                // filename* takes percent-encoded UTF-8. URLEncoder turns spaces into '+', so they
                // are changed to %20.
                response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                        + URLEncoder.encode(name + ".xls", StandardCharsets.UTF_8).replace("+", "%20"));
                new ExcelWriter(columns(dataOut)).write(dataOut, response.getOutputStream());
                // The response has already been written, so there is no page to render.
                return null;
            }
        };
    }

    private static List<Column> columns(DataSet dataSet) {
        List<Column> items = new ArrayList<>();
        // Column kinds come from the first row only. Empty results give all text columns.
        DataRow first = dataSet.size() > 0 ? dataSet.records().get(0) : null;
        for (String code : dataSet.fields().names()) {
            Object value = first == null ? null : first.getValue(code);
            items.add(value instanceof Number ? new NumberColumn(code, code, 8) : new StringColumn(code, code, 10));
        }
        return items;
    }
}
