/*
 * Produces a small PDF page (58 wide, 150 tall, with margins of 10 on the left, right and bottom)
 * whose only content is the centred line "Print To Open MoneyBox".
 */
package com.sytenix.ord.report;

import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

public class OpenMoneyBoxReport extends PrintTemplate {
    public OpenMoneyBoxReport() {
        this.setPageWidth(58);
        this.setPageHeight(150);
        this.setMarginLeft(10);
        this.setMarginRight(10);
        this.setMarginBottom(10);
    }

    @Override
    public void output(Document doc, PdfWriter pdfWriter) throws DocumentException, IOException {
        
        // STSong-Light with the UniGB-UCS2-H encoding is an iText CJK font used without embedding,
        // so the glyphs come from the viewer.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        Font f8 = new Font(bfChinese, 10, Font.NORMAL);// 宋体 普通
        Paragraph mainP = new Paragraph("Print To Open MoneyBox", f8);
        mainP.setLeading(13);// 设置行间距
        mainP.setSpacingAfter(4); // 设置段落行间距
        mainP.setAlignment(Paragraph.ALIGN_CENTER);// 设置是否居中
        // 打印内容

        doc.add(mainP);
    }
}
