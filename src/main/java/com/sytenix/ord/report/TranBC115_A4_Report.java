/*
 * Lays out a sales-order print as a PDF on a 210 by 297 page through the AbstractTranReport hooks.
 * initColumns fixes eight body columns, and outputTableSum adds a totals row whose cells follow
 * that column order. outputReportFoot returns the signature and date block. onEndPage draws the
 * bill header on every page at an absolute position, reading head() of the same template dataset
 * that the totals and footer use. The top and bottom margins set in the constructor bound the body
 * between that header and the page foot.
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

public class TranBC115_A4_Report extends AbstractTranReport {

    public TranBC115_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
        // The top margin reserves space for the header table that onEndPage writes over each page,
        // which here is eight rows tall.
        getTemplate().setMarginTop(107);
        getTemplate().setMarginBottom(10);
    }

    /**
     * Columns are listed left to right. outputTableSum relies on this order, so adding or moving a
     * column also means adjusting its totals cells. Widths are relative, so name/spec (18) gets
     * the widest share.
     */
    @Override
    public void initColumns(PrintTemplate rtp) {
        rtp.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        rtp.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 18).setAlign("center"));
        rtp.addColumn(new StringColumn("NumAndUnit_", Lang.as("数量"), 3));
        rtp.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        rtp.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        rtp.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 4));
        rtp.addColumn(new StringColumn("PackageNumAndBoxUnit_", Lang.as("件数"), 4));
        rtp.addColumn(new StringColumn("Remark_", Lang.as("备注"), 5).setAlign("center"));
    }

    // 输出表尾的合计行
    @Override
    public void outputTableSum(PdfPTable table) {
        // PdfPTable.addCell copies the cell, so this single object is reconfigured and added once
        // per column without changing earlier cells.
        PdfPCell cellSum = createDataCell();

        // TNum is included in the totalling but never read back below. run() must precede the
        // getDouble calls.
        SumRecord sr = new SumRecord(this.getTemplate().dataSet());
        sr.addField("Num_", "OriAmount_", "TNum");
        sr.run();

        // 合计
        cellSum.setHorizontalAlignment(Element.ALIGN_LEFT);
        cellSum.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        cellSum.setColspan(2);
        table.addCell(cellSum);

        // 数量
        cellSum.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Unlike the amount, the quantity is printed with %s, so a total of 12 appears as 12.0.
        cellSum.setPhrase(new Paragraph(String.format("%s", sr.getDouble("Num_")), this.getFont10()));
        cellSum.setColspan(1);
        table.addCell(cellSum);

        // 单价
        cellSum.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cellSum);

        // 金额
        cellSum.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("OriAmount_")), this.getFont10()));
        table.addCell(cellSum);

        // 统一价
        cellSum.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cellSum);

        // 件数
        cellSum.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cellSum);

        // 备注
        cellSum.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cellSum);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Builds five equal-width columns. The first row holds five signature labels, with
        // salesperson, printer and maker filled from head(). The second row places AppDate_ under
        // the maker column.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Asks iText to move the footer to a new page as a whole instead of splitting it across a
        // page break.
        table.setKeepTogether(true);

        DataRow headRow = ds.head();
        PdfPCell cellFoot = new PdfPCell();
        cellFoot.setHorizontalAlignment(4);
        cellFoot.setVerticalAlignment(Element.ALIGN_MIDDLE); // 垂直居中
        cellFoot.setBorder(-1); // 无边框
        // The top padding opens a gap between the totals row and the signature labels.
        cellFoot.setPaddingTop(8);
        cellFoot.setPaddingBottom(2);
        cellFoot.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cellFoot);

        cellFoot.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        table.addCell(cellFoot);

        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), headRow.getString("SalesName")), this.getFont10()));
        table.addCell(cellFoot);

        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), headRow.getString("PrintUser_")), this.getFont10()));
        table.addCell(cellFoot);

        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), headRow.getString("AppUser_")), this.getFont10()));
        table.addCell(cellFoot);

        PdfPCell cellDate = new PdfPCell();
        cellDate.setBorder(-1);
        // The empty four-column spacer pushes the date into the fifth column.
        cellDate.setColspan(4);
        cellDate.setPhrase(new Paragraph(""));
        table.addCell(cellDate);
        // Reusing the cell requires resetting colspan to 1 before adding the date.
        cellDate.setColspan(1);
        cellDate.setPhrase(new Paragraph(String.format("%s", headRow.getString("AppDate_")), this.getFont10()));
        table.addCell(cellDate);

        return table;
    }

    /**
     * This page-event hook runs when each page ends. It builds the header from head() and writes
     * it at an absolute position, so every page repeats it with its own page number. Exceptions
     * are wrapped in ExceptionConverter because the callback cannot declare checked ones.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontI8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontI16 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow headRow = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The table needs an explicit total width for writeSelectedRows. Page width minus both
            // margins is split 19:15:13:2, leaving the narrow fourth column for the total-page
            // image.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell cellProduct = new PdfPCell();
            cellProduct.setPaddingTop(0);
            cellProduct.setBorder(-1);
            // The product line gets a full-width first row of its own, right-aligned above the
            // title.
            cellProduct.setPhrase(new Paragraph("BC115-A4  " + MyConfig.product().pdfSysName() + " 010-55501234", fontI8));
            cellProduct.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellProduct.setColspan(4);
            table.addCell(cellProduct);

            // The title spans two columns and rows 1–2. The page number and total-page image take
            // the right half of row 1.
            PdfPCell cellTitle = new PdfPCell();
            cellTitle.setBorder(-1);
            cellTitle.setHorizontalAlignment(4);
            cellTitle.setColspan(2);
            cellTitle.setRowspan(2);
            cellTitle.setPhrase(new Paragraph(headRow.getString("CorpName_") + getTemplate().getFileName(), fontI16));
            table.addCell(cellTitle);

            PdfPCell cellPage = new PdfPCell();
            cellPage.setBorder(-1);
            cellPage.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellPage.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // For page 3 this prints 第3页 and a comma; the total-page image in the next cell
            // completes the count.
            cellPage.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cellPage);

            PdfPCell cellImage = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cellImage.setBorder(-1);
            cellImage.setRight(0);
            table.addCell(cellImage);

            // This blank 2×2 cell fills the right half of rows 2–3. That pushes HeadRemark into
            // the free left half of row 3, under the title.
            PdfPCell cellBlank = new PdfPCell();
            cellBlank.setBorder(-1);
            cellBlank.setColspan(2);
            cellBlank.setRowspan(2);
            cellBlank.setPhrase(new Paragraph(""));
            table.addCell(cellBlank);

            PdfPCell cellHeadRemark = new PdfPCell();
            cellHeadRemark.setBorder(-1);
            cellHeadRemark.setColspan(2);
            // The minimum height keeps the remark row from collapsing when HeadRemark is empty.
            cellHeadRemark.setMinimumHeight(12);
            cellHeadRemark.setPhrase(new Paragraph(headRow.getString("HeadRemark"), font8));
            table.addCell(cellHeadRemark);

            PdfPCell cellBill = new PdfPCell();
            cellBill.setBorder(-1);
            cellBill.setColspan(4);
            cellBill.setPadding(1);
            cellBill.setPaddingTop(5);
            // Settlement customer, bill date and warehouse share one line, separated by full-width
            // spaces. The extra top padding separates this block from the title area.
            String s1 = String.format(Lang.as("结算客户：%s　日期：%s　仓别：%s"), headRow.getString("CusName_"), headRow.getFastDate("TBDate_"), headRow.getString("WHCode_"));
            cellBill.setPhrase(new Paragraph(s1, font10));
            table.addCell(cellBill);

            PdfPCell cellRec = new PdfPCell();
            cellRec.setBorder(-1);
            cellRec.setColspan(4);
            cellRec.setPadding(1);
            // Receiving customer, contact and first phone go on one line. The separators stay even
            // when the fields are empty.
            cellRec.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　"), headRow.getString("RecName_"), headRow.getString("Contact_"), headRow.getString("Tel1_")), font10));
            table.addCell(cellRec);

            PdfPCell cellAddress = new PdfPCell();
            cellAddress.setBorder(-1);
            cellAddress.setColspan(4);
            cellAddress.setPadding(1);
            cellAddress.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), headRow.getString("Address_")), font10));
            table.addCell(cellAddress);

            PdfPCell cellRemark = new PdfPCell();
            cellRemark.setColspan(4);
            cellRemark.setPadding(1);
            cellRemark.setBorder(-1);
            cellRemark.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), headRow.getString("Remark_")), font10));
            table.addCell(cellRemark);

            // Rows 0 to 9 cover all eight rows built above. The table's top-left corner goes at
            // the left margin, 10 points below the top edge, drawn on the page's direct content
            // outside the body flow.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());

        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }

    }

}
