/*
 * Prints a sales-return slip as a PDF on a 216 by 139 page by filling in the hooks of
 * AbstractTranReport. initColumns fixes nine body columns, and outputTableSum appends a totals row
 * whose spans must line up with them. outputReportFoot adds a sign-off row. onEndPage, an iText
 * page-event callback, draws a header table on each page from the head row of the template
 * dataset. All of these read the same template dataset, so its head row and its body rows must be
 * filled before printing.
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
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranAGReport_AG28_L2 extends AbstractTranReport {

    public TranAGReport_AG28_L2(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setFileName(Lang.as("销货退回单"));
        // Reserves room at the top for the header table that onEndPage draws downward from 20
        // units below the top edge; a smaller value risks body rows overlapping that header.
        this.getTemplate().setMarginTop(92);
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order and the last argument, a relative width, set the body layout;
        // outputTableSum assumes exactly these nine columns, so adding or removing one means
        // changing its colspans too.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 6));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 12));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 10));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tabBody) {
        // One cell object is reconfigured and added six times; its spans add up to 4 + 1 + 1 + 1 +
        // 1 + 1 = 9, which is one full row matching the nine columns.
        PdfPCell cellSum = createDataCell();
        // Sums Num_ and OriAmount_ over the body rows of the template dataset, the same rows the
        // table body shows.
        SumRecord sr = new SumRecord(this.getTemplate().dataSet());
        sr.addField(new String[]{"Num_", "OriAmount_"});
        sr.run();
        cellSum.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        cellSum.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label covers the first four columns: sequence, part code, name and spec.
        cellSum.setColspan(4);
        tabBody.addCell(cellSum);
        cellSum.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        cellSum.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), getFont10()));
        // Colspan has to go back to 1 here, because the reused cell would otherwise still span
        // four columns and push the row past nine.
        cellSum.setColspan(1);
        tabBody.addCell(cellSum);
        // Blank cells sit under the unit and unit-price columns, which are not summed.
        cellSum.setPhrase(new Paragraph("", getFont10()));
        cellSum.setColspan(1);
        tabBody.addCell(cellSum);
        cellSum.setPhrase(new Paragraph("", getFont10()));
        cellSum.setColspan(1);
        tabBody.addCell(cellSum);
        cellSum.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        // The summed amount sits under OriAmount_ and is followed by one blank remark cell that
        // closes the row.
        cellSum.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("OriAmount_")), getFont10()));
        cellSum.setColspan(1);
        tabBody.addCell(cellSum);
        cellSum.setPhrase(new Paragraph("", getFont10()));
        cellSum.setColspan(1);
        tabBody.addCell(cellSum);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Three equal-width columns hold the reviewer, finance and preparer fields, and
        // keepTogether keeps the table from being split across a page break.
        PdfPTable tab = new PdfPTable(3);
        tab.setWidthPercentage(100);
        tab.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        tab.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        DataRow head = ds.head();
        cell.setVerticalAlignment(Rectangle.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(5);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        tab.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        tab.addCell(cell);
        // Only the preparer is filled in, from AppUser_ in the dataset head; the reviewer and
        // finance cells stay bare labels.
        cell.setPhrase(new Paragraph(String.format(Lang.as("制表：%s"), head.getString("AppUser_")), getFont10()));
        tab.addCell(cell);

        return tab;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are rebuilt on every page end; the title font is 16 points, and both 8-point
            // fonts share the same settings.
            Font font10 = new Font(getChineseFont(), 10f, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8f, Font.NORMAL);
            Font font8Info = new Font(getChineseFont(), 8f, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16f, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            // Five columns with relative widths 19:15:7:12:2 form four rows: the company name
            // beside the system line; the page number and total-page image beside the
            // still-spanning name; the title beside the barcode; then customer, return number and
            // date.
            PdfPTable tab = new PdfPTable(5);
            PdfPCell cellTable = tab.getDefaultCell();
            cellTable.setMinimumHeight(5);
            // The width is fixed to the printable width because writeSelectedRows needs a total
            // width to lay out an absolutely positioned table.
            tab.setTotalWidth((document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight()));
            tab.setWidths(new int[]{19, 15, 7, 12, 2});

            // --第一行
            // 公司名称
            PdfPCell cellCorpName = new PdfPCell();
            cellCorpName.setBorder(-1);
            cellCorpName.setPhrase(new Paragraph(head.getString("CorpName_"), font18));
            cellCorpName.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cellCorpName.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
            cellCorpName.setPaddingLeft(72);
            // Spanning three columns and two rows, the name fills the left of the first two rows,
            // so the next row gets cells only in columns four and five.
            cellCorpName.setColspan(3);
            cellCorpName.setRowspan(2);
            tab.addCell(cellCorpName);

            PdfPCell cellProjectPathId = new PdfPCell();
            cellProjectPathId.setBorder(-1);
            cellProjectPathId.setPhrase(new Paragraph("AG28-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", font8Info));
            cellProjectPathId.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cellProjectPathId.setColspan(2);
            tab.addCell(cellProjectPathId);

            PdfPCell cellPageNo = new PdfPCell();
            cellPageNo.setBorder(-1);
            cellPageNo.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cellPageNo.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
            // writer.getPageNumber() is the page now ending, so each page shows its own number,
            // and the total follows in the narrow fifth column.
            cellPageNo.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), font8));
            tab.addCell(cellPageNo);

            // 页码信息
            PdfPCell cellTotalPage = new PdfPCell(Image.getInstance(getTotalPage()));
            cellTotalPage.setBorder(-1);
            cellTotalPage.setRight(0);
            tab.addCell(cellTotalPage);

            // -第二行
            // 文件标题信息
            PdfPCell cellFileName = new PdfPCell();
            cellFileName.setBorder(-1);
            cellFileName.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cellFileName.setColspan(3);
            cellFileName.setPaddingLeft(72);
            cellFileName.setPhrase(new Paragraph(getTemplate().getFileName(), font18));
            tab.addCell(cellFileName);

            // --条码
            PdfPCell cellPage = new PdfPCell();
            cellPage.setBorder(-1);
            cellPage.setColspan(2);
            cellPage.setPaddingLeft(6);

            // The barcode encodes TBNo_, the same return number printed in the last row, with bars
            // 12 units high.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image img128 = code128.createImageWithBarcode(cb, null, null);
            cellPage.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), getPageNumFont()));
            cellPage.setImage(img128);
            tab.addCell(cellPage);

            // -第三行
            PdfPCell cellCusName = new PdfPCell();
            cellCusName.setBorder(-1);
            cellCusName.setPhrase(new Paragraph(String.format(Lang.as("退货客户 ：%s "), head.getString("CusName_")), font10));
            tab.addCell(cellCusName);

            // The same cell object is reused for the next two fields, so its border and other
            // settings carry over; only the date cell widens to 3, giving 1 + 1 + 3 = 5.
            cellCusName.setBorder(-1);
            cellCusName.setPhrase(new Paragraph(String.format(Lang.as("退货单号 ：%s"), head.getString("TBNo_")), font10));
            tab.addCell(cellCusName);

            cellCusName.setBorder(-1);
            cellCusName.setColspan(3);
            cellCusName.setPhrase(new Paragraph(String.format(Lang.as("退货日期 ：%s"), head.getFastDate("TBDate_")), font10));
            tab.addCell(cellCusName);

            // Rows 0 to 9 cover all four rows built above; the table is drawn at the left margin,
            // 20 below the top edge, on the direct content, which lies above the page content.
            tab.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so font, image and barcode failures are
            // rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
