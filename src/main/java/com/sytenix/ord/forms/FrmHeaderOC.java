/*
 * Draws the running header of a PDF report with iText page events, placing a label line and a
 * "page N of total" line at the top of each page. The total is not known while pages are written,
 * so a small template is created when the document opens and each page header embeds it as an
 * image. When the document closes, the final page count is written into that one template, and
 * every page that used it then shows the same total.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.print.PrintTemplate;
import cn.cerc.mis.print.ReportHeaderFooter;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

import site.diteng.common.admin.config.MyConfig;

public class FrmHeaderOC extends ReportHeaderFooter {
    /**
     * STSong-Light with UniGB-UCS2-H is one of iText's built-in Asian fonts, so Chinese text can
     * be drawn without embedding a font file.
     */
    private BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
    private Font font = new Font(bfChinese, 8, Font.NORMAL);
    private PdfTemplate totalPage;

    public FrmHeaderOC(PrintTemplate template) throws DocumentException, IOException {
        super();
    }

    public void onOpenDocument(PdfWriter writer, Document document) {
        PdfContentByte cb = writer.getDirectContent();
        // The 30 by 12 template holds the total page text drawn in onCloseDocument; it must exist
        // before the first onEndPage, which embeds it.
        totalPage = cb.createTemplate(30, 12);
    }

    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(bfChinese, 8, Font.NORMAL);
            Font f8_1 = new Font(bfChinese, 8, Font.NORMAL);

            PdfPTable table = new PdfPTable(4);
            // The table is 60 points narrower than the page, and the relative widths add up to 54;
            // on a 595-point A4 page it is 535 wide, so the last column is about 535 × 3 / 54 ≈
            // 29.7, matching the 30-point template.
            table.setTotalWidth(document.getPageSize().getWidth() - 60);
            table.setWidths(new int[] { 15, 24, 12, 3 });

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(
                    new Paragraph("BC41-L2 " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            // This cell spans the first three columns and is right-aligned, so the current page
            // number sits directly against the total image in the fourth column.
            cell2.setColspan(3);
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell2.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell2);
            PdfPCell cell31 = new PdfPCell(Image.getInstance(totalPage));
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setTop(0);
            cell31.setRight(0);
            table.addCell(cell31);

            // The rows are placed at x 36, 10 points below the top edge of the page.
            table.writeSelectedRows(0, 3, 36, document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    public void onCloseDocument(PdfWriter writer, Document document) {
        String text = Lang.as("总") + writer.getPageNumber() + Lang.as("页");
        // The text is drawn at (2, 2) inside the template, so every page showing that image gets
        // the same final count.
        ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT, new Paragraph(text, font), 2, 2, 0);
    }
}
