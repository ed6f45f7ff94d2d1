// Stand-in for the framework's invoice print template (cn.cerc.mis.print.InvoiceTemplate): for each
// record of its data set, the columns printed as "name：value" lines under the file name.
package cn.cerc.mis.print;

import java.io.IOException;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.mis.excel.output.Column;

public class InvoiceTemplate extends PrintTemplate {

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        BaseFont bf = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        Font font = new Font(bf, 11, Font.NORMAL);
        Paragraph title = new Paragraph(getFileName(), new Font(bf, 16, Font.NORMAL));
        title.setAlignment(Element.ALIGN_CENTER);
        document.add(title);
        dataSet.first();
        while (dataSet.fetch()) {
            for (Column column : getColumns()) {
                column.setRecord(dataSet.current());
                document.add(new Paragraph(column.getName() + "：" + column.getValue(), font));
            }
        }
    }
}
