/*
 * Lays out a sales-order print as a PDF on a 216 by 139 page through the AbstractTranReport hooks.
 * initColumns defines eight body columns bound to line-row fields. outputTableSum appends a totals
 * row under the body, and outputReportFoot returns a signature-and-date block. onEndPage redraws
 * the bill header at a fixed position on every page. All of these read the template's dataset:
 * line rows feed the totals, and head() supplies the header and footer fields.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC114_L2_Report extends AbstractTranReport {

    public TranBC114_L2_Report(HttpServletResponse response) {
        super(response);
        // The file name set here is also printed after CorpName_ in the page title that onEndPage
        // draws.
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // The large top margin keeps the body content below the header block that onEndPage writes
        // onto each page at an absolute position.
        getTemplate().setMarginTop(97);
    }

    /**
     * Column order matters here, because outputTableSum fills its totals row cell by cell from
     * left to right in this order. The last argument is each column's relative width, so name/spec
     * (16) gets the most room. The remark column is centred.
     */
    @Override
    public void initColumns(PrintTemplate rtp) {
        rtp.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        rtp.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 16));
        rtp.addColumn(new StringColumn("NumAndUnit_", Lang.as("数量"), 3));
        rtp.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        rtp.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        rtp.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 3));
        rtp.addColumn(new StringColumn("PackageNumAndBoxUnit_", Lang.as("件数"), 4));
        rtp.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    // 输出合计列
    @Override
    public void outputTableSum(PdfPTable table) {
        // Totals Num_ and OriAmount_ over the template dataset; run() is called before the
        // getDouble reads below. Num_ is totalled even though the quantity column shows
        // NumAndUnit_, so the total prints as a bare number with no unit.
        SumRecord sr = new SumRecord(this.getTemplate().dataSet());
        sr.addField("Num_", "OriAmount_");
        sr.run();

        // One cell object is reused for the whole row. PdfPTable.addCell stores a copy, so
        // changing the phrase, alignment or colspan afterwards does not alter cells already added.
        PdfPCell cellSum = createDataCell();
        cellSum.setHorizontalAlignment(Element.ALIGN_LEFT);
        cellSum.setPhrase(new Paragraph(Lang.as("汇总:"), this.getFont10()));
        // Spanning the sequence and name/spec columns puts the next cell under the quantity
        // column.
        cellSum.setColspan(2);
        table.addCell(cellSum);

        cellSum.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The #.## pattern limits the quantity total to at most two decimal places.
        cellSum.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), this.getFont10()));
        cellSum.setColspan(1);
        table.addCell(cellSum);

        // Left blank under unit price, since unit prices are not added up.
        cellSum.setPhrase(new Paragraph("", this.getFont10()));
        cellSum.setColspan(1);
        table.addCell(cellSum);

        // The amount total follows the blank cell, so it sits under the amount column.
        cellSum.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("OriAmount_")), this.getFont10()));
        cellSum.setColspan(1);
        table.addCell(cellSum);

        // The remaining blank cells fill out the row to the right, under unified price, package
        // count and remark.
        cellSum.setPhrase(new Paragraph("", this.getFont10()));
        cellSum.setColspan(1);
        table.addCell(cellSum);

        cellSum.setPhrase(new Paragraph("", this.getFont10()));
        cellSum.setColspan(1);
        table.addCell(cellSum);

        cellSum.setPhrase(new Paragraph("", this.getFont10()));
        cellSum.setColspan(1);
        table.addCell(cellSum);

        cellSum.setPhrase(new Paragraph("", this.getFont10()));
        cellSum.setColspan(1);
        table.addCell(cellSum);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Builds five equal-width columns. The first row holds the review, stock, salesperson,
        // printer and maker labels. The second row puts AppDate_ in the last column, under the
        // maker.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together asks iText to move the whole block to the next page rather than split the
        // signature row from the date row.
        table.setKeepTogether(true);

        DataRow headRow = ds.head();
        PdfPCell cellFoot = new PdfPCell();
        cellFoot.setHorizontalAlignment(4);
        cellFoot.setVerticalAlignment(Element.ALIGN_MIDDLE); // 垂直居中
        cellFoot.setBorder(-1); // 无边框
        cellFoot.setPaddingBottom(2);
        cellFoot.setColspan(1);
        // The review and stock-preparation cells hold only a label, with no value filled in.
        cellFoot.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cellFoot);

        cellFoot.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        table.addCell(cellFoot);

        // SalesName, PrintUser_ and AppUser_ come from the dataset's head row, not from the line
        // rows.
        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), headRow.getString("SalesName")), this.getFont10()));
        table.addCell(cellFoot);

        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), headRow.getString("PrintUser_")), this.getFont10()));
        table.addCell(cellFoot);

        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), headRow.getString("AppUser_")), this.getFont10()));
        table.addCell(cellFoot);

        PdfPCell cellDate = new PdfPCell();
        cellDate.setBorder(-1);
        // A four-column spacer pushes the date into the fifth column.
        cellDate.setColspan(4);
        cellDate.setPhrase(new Paragraph(" ", this.getFont10()));
        table.addCell(cellDate);

        // Because the cell is reused, colspan drops back to 1 so the date occupies only the last
        // column.
        cellDate.setColspan(1);
        cellDate.setPhrase(new Paragraph(headRow.getString("AppDate_"), this.getFont10()));
        table.addCell(cellDate);

        return table;
    }

    /**
     * This page-event hook runs as each page is finished. It builds a four-column header table
     * from head() and draws it at an absolute position, so every page repeats the bill header with
     * its own page number. Any failure is rethrown wrapped in ExceptionConverter, which is
     * unchecked, because this callback cannot throw checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontS8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontS16 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow headRow = this.getTemplate().dataSet().head();
            PdfPCell cell;
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs a total width, so it is set to the page width minus both
            // margins. setWidths splits that 19:15:13:2, so the narrow last column holding the
            // total-page image gets 2 of 49 parts.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 });

            // The title spans two columns and two rows. The product line and the page-number row
            // fill the right half beside it.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(headRow.getString("CorpName_") + getTemplate().getFileName(), fontS16));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setPaddingTop(0);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("BC114-L2  " + MyConfig.product().pdfSysName() + " 010-55501234", fontS8));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(2);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Shows the current page number; for page 3 this reads 第3页 followed by a comma. The
            // next cell supplies the page count as an image.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);

            // The total-page image comes from getTotalPage(), so the count can appear on pages
            // drawn before the last page is known.
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setBorder(-1);
            cell.setRight(0);
            // HeadRemark gets its own full-width row under the title block.
            cell.setPhrase(new Paragraph(headRow.getString("HeadRemark"), font8));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingTop(3);
            // Settlement customer, bill date TBDate_, warehouse and ManageNo_ share one line,
            // separated by full-width spaces. The extra top padding sets this block apart from the
            // remark row above.
            String s1 = String.format(Lang.as("结算客户：%s　日期：%s　仓别：%s　管理编号：%s"), headRow.getString("CusName_"), headRow.getFastDate("TBDate_"),
                    headRow.getString("WHCode_"), headRow.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(s1, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            // The receiving customer is followed by contact and first phone. The separators are
            // printed even when those fields are empty.
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　"), headRow.getString("RecName_"),
                    headRow.getString("Contact_"), headRow.getString("Tel1_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), headRow.getString("Address_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), headRow.getString("Remark_")), font10));
            table.addCell(cell);

            // Writes rows 0 up to 9, which covers all seven rows built here. The top-left corner
            // is placed at the left margin, 10 points below the page's top edge. Direct content is
            // drawn outside the document flow, so only the top margin keeps the body from
            // overlapping it.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

}
