/*
 * Prints a trade document through the AbstractTranReport hooks. The constructor sets the file
 * name, the top margin and the page size from the code's suffix. initColumns builds the line
 * columns, outputTableSum adds one totals row and outputReportFoot adds the three signature cells.
 * onEndPage draws the header block on each page from the data set's head. The fields code and
 * showPrice are fixed at construction. Both initColumns and outputTableSum read showPrice, so the
 * price columns and the amount total stay in step.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * Plain trade-document layout shared by the print codes that have no layout of their own: a header
 * (code line, corp name + title, number, date, customer) on every page, the lines with or without
 * prices, the totals and the signature foot.
 */
public class SimpleTranReport extends AbstractTranReport {
    private final String code;
    private final boolean showPrice;

    public SimpleTranReport(HttpServletResponse response, String code, String title, boolean showPrice) {
        super(response);
        this.code = code;
        this.showPrice = showPrice;
        // The title becomes the file name. onEndPage reads it back with getFileName and prints it
        // after the corp name, so the title must be set here.
        getTemplate().setFileName(title);
        // The top margin of 100 leaves room for the header block that onEndPage writes downward
        // from 10 below the page top.
        getTemplate().setMarginTop(100);
        // A code ending in A4 gets 210 by 297, the A4 size. Every other code is 216 wide, with
        // height 279 for L1, 93 for L3 and 140 otherwise. So BC112-L3 prints 216 by 93 and BC40-L2
        // prints 216 by 140.
        if (code.endsWith("A4")) {
            getTemplate().setPageWidth(210);
            getTemplate().setPageHeight(297);
        } else {
            getTemplate().setPageWidth(216);
            getTemplate().setPageHeight(code.endsWith("L1") ? 279 : code.endsWith("L3") ? 93 : 140);
        }
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 6).setAlign("left"));
        // One column shows Desc_ together with Spec_. Each column's field name must match a field
        // of the line rows.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 16).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        // With showPrice there are 8 columns, without it 6; the width units total 48 and 39.
        if (showPrice) {
            template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
            template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 5));
        }
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // SumRecord totals the template's line rows. OriAmount_ is summed even without showPrice;
        // only the text then leaves it out.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        // "0.####" shows up to four decimals and "0.##" up to two, so quantities summing to 12.5
        // print as "12.5" and an amount of 300 prints as "300".
        String text = String.format(Lang.as("总数量：%s"), Utils.formatFloat("0.####", sum.getDouble("Num_")));
        if (showPrice)
            text += String.format(Lang.as("　总金额：%s"), Utils.formatFloat("0.##", sum.getDouble("OriAmount_")));
        PdfPCell cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // The colspan equals the column count, so this single cell fills the row whether there are
        // 6 or 8 columns.
        cell.setColspan(getTemplate().getColumns().size());
        cell.setPhrase(new Paragraph(text, getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        DataRow head = dataSet.head();
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        // keepTogether stops the signature row from being split across pages.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingTop(10);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("签收："), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            DataRow head = getTemplate().dataSet().head();
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            PdfPTable table = new PdfPTable(3);
            // The header table gets the page width minus both margins, matching the body.
            // writeSelectedRows needs this total width to lay the table out.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // The 30:10:2 widths give the title the most room, the page-number text a middle cell
            // and the total-page image a narrow last cell.
            table.setWidths(new int[] { 30, 10, 2 });

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(3);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setPhrase(new Paragraph(code + "  " + MyConfig.product().pdfSysName(), font8));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(),
                    new Font(getChineseFont(), 16, Font.NORMAL)));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // The text reads "第n页," with the current page number. The next cell places the image
            // from getTotalPage right after it.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), getPageNumFont()));
            table.addCell(cell);
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setColspan(3);
            // When CusName_ has a value the customer is shown; otherwise the supplier is. For
            // example, an empty CusName_ with SupName_ "X" prints "厂商：X", so one header serves
            // sales and purchase documents.
            String partner = head.hasValue("CusName_") ? String.format(Lang.as("客户：%s"), head.getString("CusName_"))
                    : String.format(Lang.as("厂商：%s"), head.getString("SupName_"));
            cell.setPhrase(new Paragraph(String.format(Lang.as("单号：%s　日期：%s　%s　仓别：%s"),
                    head.getString("TBNo_"), head.getFastDate("TBDate_"), partner, head.getString("WHCode_")),
                    getFont10()));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货：%s　%s　%s　地址：%s"),
                    head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_"),
                    head.getString("Address_")), getFont10()));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), getFont10()));
            table.addCell(cell);
            // Rows 0 to -1 mean every row. They are written at the left margin with the top edge
            // 10 below the page top.
            table.writeSelectedRows(0, -1, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception e) {
            // iText page events cannot throw checked exceptions, so ExceptionConverter wraps the
            // failure as a runtime exception.
            throw new ExceptionConverter(e);
        }
    }
}
