/*
 * Draws the PDF parts the base report leaves to subclasses: a page header at every page end, a
 * summary row and a footer of remark and signatures. Subclasses give the title, document code, the
 * label and field of the other party and the maker field, plus the column layout and the fields to
 * total. The header is written into the top margin, above the table body.
 */
package com.sytenix.ord.report;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * The A4 print of a change document (sales, purchase or order change): a header with the corp, title,
 * page, barcode of tb_no_, the other party and the date; the lines; a total of the quantity and amount
 * columns; the remark and signatures.
 */
public abstract class ChangeBillReport extends AbstractTranReport {
    private final String docCode;
    private final String partyLabel;
    /**
     * partyField and userField name head fields: the other party shown in the header and the maker
     * shown in the footer.
     */
    private final String partyField;
    private final String userField;

    public ChangeBillReport(HttpServletResponse resp, String title, String docCode, String partyLabel,
            String partyField, String userField) {
        super(resp);
        this.docCode = docCode;
        this.partyLabel = partyLabel;
        this.partyField = partyField;
        this.userField = userField;
        getTemplate().setFileName(title);
        // The 110 top margin leaves room for the header table onEndPage writes from 20 below the
        // page top.
        getTemplate().setMarginTop(110);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    /** The number of columns initColumns adds, and the positions (0-based) of the quantity and amount. */
    protected abstract int[] sumLayout();

    /**
     * Fields to total, in the order of the positions after the first entry of sumLayout.
     */
    protected abstract String[] sumFields();

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        int[] layout = sumLayout();
        String[] fields = sumFields();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(fields);
        sum.run();
        PdfPCell cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Column 0 holds the label, so the loop fills positions 1 up to the column count minus
        // one.
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // With layout {7, 3, 5} and fields {Num_, OriAmount_}, positions 3 and 5 get the two
        // totals with at most two decimals and the other four stay blank.
        for (int i = 1; i < layout[0]; i++) {
            String text = "";
            for (int j = 0; j < fields.length; j++)
                if (layout[j + 1] == i)
                    text = Utils.formatFloat("#.##", sum.getDouble(fields[j]));
            cell.setPhrase(new Paragraph(text, getFont10()));
            tableBody.addCell(cell);
        }
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        DataRow head = dataSet.head();
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(4);
        cell.setPaddingTop(6);
        cell.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), head.getString("remark_")), getFont10()));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(15);
        // The signature row fills the four columns: review and finance left blank to sign, then
        // the maker from userField and the printer from print_name_.
        for (String text : new String[] { Lang.as("审核："), Lang.as("财务："),
                String.format(Lang.as("制单：%s"), head.getString(userField)),
                String.format(Lang.as("打印：%s"), head.getString("print_name_")) }) {
            cell.setPhrase(new Paragraph(text, getFont10()));
            table.addCell(cell);
        }
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Any failure, e.g. building the barcode or the total-page image, is rethrown as the
        // unchecked ExceptionConverter, since this page event cannot throw checked exceptions.
        try {
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            // The table spans the page width between the margins; 19, 15, 11 and 2 share it in
            // those proportions.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 11, 2 });
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(docCode + "  " + MyConfig.product().pdfSysName(), f8));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The corp name joined to the title spans two columns and two rows, leaving the page
            // number, total pages and barcode to its right.
            cell.setPhrase(new Paragraph(head.getString("corp_name_") + getTemplate().getFileName(), f16));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            table.addCell(cell);
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("tb_no_"));
            code128.setBarHeight(14);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // The Code 128 barcode of tb_no_ is drawn under the two page cells, beside the title.
            cell.setImage(code128.createImageWithBarcode(writer.getDirectContentUnder(), null, null));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(13);
            cell.setPhrase(new Paragraph(String.format(Lang.as("%s：%s      单号：%s      日期：%s"), partyLabel,
                    head.getString(partyField), head.getString("tb_no_"), head.getFastDate("tb_date_")), f10));
            table.addCell(cell);
            // Rows 0 to 10 cover every row the header has; they are written 20 units below the
            // page top from the left margin.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
