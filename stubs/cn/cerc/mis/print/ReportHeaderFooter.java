// Stand-in for the framework's page header/footer hook (cn.cerc.mis.print.ReportHeaderFooter): the page
// events a PrintTemplate hands to the PDF writer.
package cn.cerc.mis.print;

import com.itextpdf.text.pdf.PdfPageEventHelper;

public class ReportHeaderFooter extends PdfPageEventHelper {

    public ReportHeaderFooter() {
    }
}
