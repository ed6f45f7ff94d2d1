// Stand-in for the framework's PDF print template (cn.cerc.mis.print.PrintTemplate): page size (mm),
// margins (pt), file name, columns and the data set of one printed document; output() writes the body.
package cn.cerc.mis.print;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;

public class PrintTemplate {
    protected DataSet dataSet = new DataSet();
    private final List<Column> columns = new ArrayList<>();
    private String fileName = "report";
    private float pageWidth;
    private float pageHeight;
    private float marginLeft = 20;
    private float marginRight = 20;
    private float marginTop = 36;
    private float marginBottom = 36;
    private boolean broadwise;
    private Document document;
    private ReportHeaderFooter headerFooter;

    /** A new document of this template's page size and margins; getDocument() returns it afterwards. */
    public Document createDocument() {
        Rectangle size = PageSize.A4;
        if (pageWidth > 0 && pageHeight > 0)
            size = new Rectangle(mm(pageWidth), mm(pageHeight));
        if (broadwise)
            size = size.rotate();
        document = new Document(size, marginLeft, marginRight, marginTop, marginBottom);
        return document;
    }

    private static float mm(float value) {
        return value * 72f / 25.4f;
    }

    /** Writes the body: the file name as title and a table of the columns over the data set. */
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        BaseFont bf = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        Font font = new Font(bf, 10, Font.NORMAL);
        Paragraph title = new Paragraph(fileName, new Font(bf, 16, Font.NORMAL));
        title.setAlignment(Element.ALIGN_CENTER);
        document.add(title);
        if (columns.isEmpty())
            return;
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        table.setHeaderRows(1);
        for (Column column : columns)
            table.addCell(new PdfPCell(new Paragraph(column.getName(), font)));
        dataSet.first();
        while (dataSet.fetch()) {
            for (Column column : columns) {
                column.setRecord(dataSet.current());
                table.addCell(new PdfPCell(new Paragraph(String.valueOf(column.getValue()), font)));
            }
        }
        document.add(table);
    }

    /** The id a page exports this template under when its bean has another name; null: the bean's name. */
    public String getTemplateId() {
        return null;
    }

    public PrintTemplate addColumn(Column column) {
        columns.add(column);
        return this;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public Document getDocument() {
        return document;
    }

    public ReportHeaderFooter getHeaderFooter() {
        return headerFooter;
    }

    public void setHeaderFooter(ReportHeaderFooter headerFooter) {
        this.headerFooter = headerFooter;
    }

    private String outputDevice = "";

    /** Where the document goes ("file": to be saved rather than shown); the PDF is sent either way. */
    public void setOutputDevice(String outputDevice) {
        this.outputDevice = outputDevice;
    }

    public String getOutputDevice() {
        return outputDevice;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** Page width in mm. */
    public int getPageWidth() {
        return Math.round(pageWidth);
    }

    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    /** Page height in mm. */
    public int getPageHeight() {
        return Math.round(pageHeight);
    }

    public void setPageHeight(float pageHeight) {
        this.pageHeight = pageHeight;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
    }

    public float getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }

    public float getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
    }

    public boolean isBroadwise() {
        return broadwise;
    }

    public void setBroadwise(boolean broadwise) {
        this.broadwise = broadwise;
    }
}
