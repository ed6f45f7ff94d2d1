// Stand-in for the framework's PDF export (cn.cerc.mis.print.ExportPdf): writes a PrintTemplate (found by
// its template id: a Spring bean of that name) or a plain message as a PDF to the response.
package cn.cerc.mis.print;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import jakarta.servlet.http.HttpServletResponse;

public class ExportPdf {
    private final IHandle handle;
    private final HttpServletResponse response;
    private PrintTemplate template;

    public ExportPdf(IHandle handle, HttpServletResponse response) {
        this.handle = handle;
        this.response = response;
    }

    public IHandle getHandle() {
        return handle;
    }

    /** Selects the template registered (as a prototype Spring bean) under this id. */
    public void setTemplateId(String templateId) {
        var context = SpringBean.context();
        if (context.containsBean(templateId) && context.isTypeMatch(templateId, PrintTemplate.class)) {
            this.template = context.getBean(templateId, PrintTemplate.class);
            return;
        }
        // a template whose bean name is taken (e.g. by the page of the same name) declares its id
        this.template = context.getBeansOfType(PrintTemplate.class).values().stream()
                .filter(item -> templateId.equals(item.getTemplateId())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("找不到打印模版 " + templateId));
    }

    public PrintTemplate getTemplate() {
        return template;
    }

    public void setTemplate(PrintTemplate template) {
        this.template = template;
    }

    /** Writes the selected template with its data set. */
    public void export() throws IOException, DocumentException {
        setHeader(response, template.getFileName());
        Document document = template.createDocument();
        PdfWriter writer = PdfWriter.getInstance(document, response.getOutputStream());
        if (template.getHeaderFooter() != null)
            writer.setPageEvent(template.getHeaderFooter());
        document.open();
        template.output(document, writer);
        document.close();
    }

    /** Writes a one-page PDF holding only the message (used when a report's data cannot be had). */
    public void export(String message) throws IOException, DocumentException {
        setHeader(response, "message");
        Document document = new Document();
        PdfWriter.getInstance(document, response.getOutputStream());
        document.open();
        BaseFont bf = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        document.add(new Paragraph(message, new Font(bf, 12, Font.NORMAL)));
        document.close();
    }

    public static void setHeader(HttpServletResponse response, String fileName) {
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition",
                "inline; filename=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8) + ".pdf");
    }
}
