/*
 * Prints a QR-code label to PDF. add appends one row of code, customer, quantity, name and spec to
 * the template's data set, creating the data set on first use. output then renders the row at
 * first() as a centred QR image followed by four left-aligned text lines. Page size and margins
 * are fixed in the constructor, while font size and QR size can be changed through their setters
 * before output runs.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

/**
 * 二维码打印模板
 */
public class BarcodeQRCodeTemplate extends PrintTemplate {

    private float fontSize;
    /**
     * Passed as both the width and the height to BarcodeQRCode, so the code stays square.
     */
    private int barHeight;

    public BarcodeQRCodeTemplate() {
        super();

        setPageWidth(80);
        setPageHeight(110);
        setMarginTop(0);
        setMarginBottom(5);
        setMarginLeft(12);
        setMarginRight(12);

        fontSize = 10;
        barHeight = 180;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        // An iText CJK font with a Unicode horizontal encoding, so the Chinese labels render; the
        // false argument leaves it unembedded in the PDF.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);

        DataSet dataSet = this.dataSet();
        // Only the first row is read, so rows appended by later add calls do not appear on this
        // label. The data set must hold at least one row when output runs.
        dataSet.first();

        BarcodeQRCode qrcode = new BarcodeQRCode(dataSet.getString("Code_"), barHeight, barHeight, null);
        Image image = qrcode.getImage();
        image.setBorderColor(BaseColor.RED);
        image.setBackgroundColor(BaseColor.RED);
        image.setAlignment(Element.ALIGN_CENTER);
        document.add(image);

        Paragraph paragraph = new Paragraph(Lang.as("客户：") + dataSet.getString("CusName_"), f8);
        paragraph.setAlignment(Paragraph.ALIGN_LEFT);
        document.add(paragraph);

        Paragraph paragraph0 = new Paragraph(Lang.as("数量：") + dataSet.getString("Num_"), f8);
        paragraph0.setAlignment(Paragraph.ALIGN_LEFT);
        document.add(paragraph0);

        Paragraph paragraph1 = new Paragraph(Lang.as("品名：") + dataSet.getString("Desc"), f8);
        paragraph1.setAlignment(Paragraph.ALIGN_LEFT);
        document.add(paragraph1);

        // The spec is wrapped in parentheses after its label; for example, a spec of 10x20 prints
        // as (10x20).
        Paragraph paragraph2 = new Paragraph(Lang.as("规格：(") + dataSet.getString("Spec_") + ")", f8);
        paragraph2.setAlignment(Paragraph.ALIGN_LEFT);
        document.add(paragraph2);
    }

    /**
     * Returns this so that calls can be chained.
     */
    public BarcodeQRCodeTemplate add(String barcode, String cusName, String num, String desc, String spec) {
        DataSet dataSet = dataSet();
        if (dataSet == null) {
            dataSet = new DataSet();
            this.setDataSet(dataSet);
        }
        dataSet.append();
        dataSet.setValue("Code_", barcode);
        dataSet.setValue("CusName_", cusName);
        dataSet.setValue("Num_", num);
        dataSet.setValue("Desc", desc);
        dataSet.setValue("Spec_", spec);
        return this;
    }

    public int getBarHeight() {
        return barHeight;
    }

    public void setBarHeight(int barHeight) {
        this.barHeight = barHeight;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

}
