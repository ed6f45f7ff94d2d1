/*
 * Lays out a portrait PDF shipment document from the template data set. The constructor fixes the
 * page size and title, and initColumns defines the nine body columns. outputTableSum adds a totals
 * row under the body rows, outputReportFoot returns a signature strip, and onEndPage stamps a
 * header on each page with the title, a page counter, a customer block and a barcode. The body
 * totals are summed from the data set rows, while the header and footer take their fields from its
 * head row.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC95_L2_Report extends AbstractTranReport {

    /**
     * The file name is also the title suffix that onEndPage prints after CorpName_, so changing it
     * changes both. The top margin of 80 is the space above the body. onEndPage draws its header
     * starting 10 below the page top, so shrinking this margin can make the header overlap the
     * body rows.
     */
    public TranBC95_L2_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("代发出货单"));
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
        this.getTemplate().setMarginTop(80);
    }

    /**
     * The column count and order are a contract with outputTableSum. Its totals row spans exactly
     * these nine columns (3 + 1 + 2 + 1 + 1 + 1), so adding, removing or reordering a column here
     * means changing the colspans there too.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 13));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 12));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("零售价"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Only Num_ and OriAmount_ are totalled across the data set rows; the other columns get
        // blank cells in the totals row.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField(new String[] {"Num_", "OriAmount_"});
        sum.run();
        // One cell object is reused for every total. addCell copies the cell, so each setter
        // affects only the cells added after it, and alignment, colspan and border settings carry
        // forward until they are changed.
        PdfPCell dataCell = createDataCell();
        dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        dataCell.setPhrase(new Paragraph(Lang.as("合计:"), getFont10()));
        // Spans the sequence, name and specification columns.
        dataCell.setColspan(3);
        tableBody.addCell(dataCell);

        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(
                new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        // A blank cell covering the unit and unit price columns.
        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataCell.setColspan(2);
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")),
                getFont10()));
        // The amount cell drops its right border and the next cell, under retail price, drops its
        // left border, so the two print as one box with no divider.
        dataCell.setBorderWidthRight(0);
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph(" ", getFont10()));
        dataCell.setBorderWidthLeft(0);
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        // Both borders are reset to 1 for the remark cell; without this, the zero widths set above
        // would carry into it.
        dataCell.setBorderWidthLeft(1);
        dataCell.setBorderWidthRight(1);
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

    }

    /**
     * Returns a borderless three-column table with slots for finance, warehouse and the preparer;
     * only the preparer slot is filled, from AppUser_ in the head row. The one cell is copied on
     * each addCell, so the three cells share padding and alignment and fill exactly one row.
     * keepTogether keeps the strip on one page where possible.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // 输出当前页尾信息
        PdfPTable tableHead = new PdfPTable(3);
        tableHead.setWidthPercentage(100);// 设置表格的宽度占页面宽度100%
        tableHead.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableHead.setKeepTogether(true);

        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingBottom(2f);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        tableHead.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓库："), getFont10()));
        tableHead.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")),
                getFont10()));
        tableHead.addCell(cell);

        return tableHead;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8_ = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            // The table has four columns weighted 19:15:13:2; the narrow fourth column holds only
            // the total-page image. The total width has to be set because writeSelectedRows places
            // the table at an absolute position, where it cannot take its width from the page.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            table.setTotalWidth(document.getPageSize().getWidth()
                    - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());

            int[] tableHeadWidth = {19, 15, 13, 2};
            table.setWidths(tableHeadWidth);
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(PdfPCell.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
            // The title spans columns one and two over the first two rows. The blank cell beside
            // it fills row one, so the page counter lands in row two next to the title.
            cell1.setColspan(2);
            cell1.setRowspan(2);
            cell1.setPhrase(
                    new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(),
                            font18));
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();

            cell2.setPaddingTop(0f);
            cell2.setBorder(PdfPCell.UNDEFINED);

            cell2.setPhrase(new Paragraph(" ", font8_));
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setColspan(2);
            table.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(PdfPCell.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell3.setPhrase(
                    new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell3);

            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(PdfPCell.UNDEFINED);
            cell4.setRight(0);
            table.addCell(cell4);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(PdfPCell.UNDEFINED);
            cell5.setRowspan(2);
            cell5.setColspan(2);
            // The customer block and the barcode each span two columns and two rows, which
            // together fill rows three and four.
            cell5.setPhrase(new Paragraph(
                    String.format(Lang.as("负责业务：%s　%s\n日期：%s\n客户信息：%s"),
                            head.getString("CusName_"), head.getString("TelMobi_"),
                            head.getFastDate("TBDate_"), head.getString("Remark_")), font10));
            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(PdfPCell.UNDEFINED);
            cell6.setColspan(2);
            cell6.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Builds a Code 128 barcode of the document number TBNo_. Passing null colours to
            // createImageWithBarcode draws black bars with the readable text printed under them.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12f);
            Image img = code128.createImageWithBarcode(cb, null, null);
            cell6.setImage(img);
            table.addCell(cell6);

            // Rows 0 up to 9 are requested, but iText clips the end to the table's row count, so
            // all four rows are written. The y value is the table's top edge, 10 below the page
            // top, and x is the left margin.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // Any failure, such as building the barcode or total-page image, is rethrown unchecked
            // because the overridden signature declares no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }
}
