// Stand-in for the framework's barcode label template (cn.cerc.mis.print.BarcodeTemplate, bean
// "BarcodeEAN"): one label page per barcode added, the EAN-13 bars with its caption under them.
package cn.cerc.mis.print;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

@Component("BarcodeEAN")
@Scope("prototype")
public class BarcodeTemplate extends PrintTemplate {
    private final List<String[]> items = new ArrayList<>();
    private int fontSize = 10;
    private int barHeight = 20;

    public BarcodeTemplate() {
        setPageWidth(50);
        setPageHeight(30);
    }

    /** A label: the barcode and its caption. */
    public BarcodeTemplate add(String code, String caption) {
        items.add(new String[] { code, caption });
        return this;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setBarHeight(int barHeight) {
        this.barHeight = barHeight;
    }

    public void setMarginTop(int value) {
        super.setMarginTop(value);
    }

    public void setMarginBottom(int value) {
        super.setMarginBottom(value);
    }

    public void setMarginLeft(int value) {
        super.setMarginLeft(value);
    }

    public void setMarginRight(int value) {
        super.setMarginRight(value);
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        BaseFont bf = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        boolean first = true;
        for (String[] item : items) {
            if (!first)
                document.newPage();
            first = false;
            BarcodeEAN bar = new BarcodeEAN();
            bar.setCode(item[0]);
            bar.setBarHeight(barHeight);
            Image image = bar.createImageWithBarcode(writer.getDirectContent(), null, null);
            image.setAlignment(Element.ALIGN_CENTER);
            document.add(image);
            Paragraph caption = new Paragraph(item[1], new Font(bf, fontSize, Font.NORMAL));
            caption.setAlignment(Element.ALIGN_CENTER);
            document.add(caption);
        }
    }
}
