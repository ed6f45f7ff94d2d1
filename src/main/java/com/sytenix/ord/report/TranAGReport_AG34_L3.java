/*
 * Lays out a sales return note on a short 216 by 93 page on the shared report base, with seven
 * line columns, a totals row, a one-line sales footer and a header drawn by onEndPage. The header
 * depends on the page. Page 1 gets the title, page number, a Code 128 barcode of the return
 * number, customer, date and remark, while later pages get only the page number line. The
 * constructor's 90 top margin leaves room for the tall first-page header. onEndPage then resets
 * the top margin to 20, so later pages give more height to line rows.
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

import site.diteng.common.admin.report.AbstractTranReport;

public class TranAGReport_AG34_L3 extends AbstractTranReport {

    /**
     * Left and right margins of 15 and bottom margin of 10 match what onEndPage reapplies, so only
     * the top margin changes after page 1.
     */
    public TranAGReport_AG34_L3(HttpServletResponse resp) {
        super(resp);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(93);
        getTemplate().setMarginTop(90);
        getTemplate().setMarginBottom(10);
        getTemplate().setMarginLeft(15);
        getTemplate().setMarginRight(15);
        getTemplate().setFileName(Lang.as("销售退货单"));
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));

        // Unit_ comes before Num_ here, which is why the totals label spans three columns; the
        // weights total 46.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // Covers seven columns: the label spans It_, name and Unit_ (3), then come the Num_ total,
        // a blank OriUP_, the OriAmount_ total and a blank Remark_.
        PdfPCell cell = this.createDataCell();
        SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
        sumRecord.addField(new String[]{"Num_", "OriAmount_"});
        sumRecord.run();
        cell.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(3);
        table.addCell(cell);
        cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // A single cell spans both columns, giving one full-width sales person line that
        // keepTogether keeps on one page.
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = ds.head();
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Rectangle.ALIGN_TOP);
        cell2.setVerticalAlignment(Rectangle.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setColspan(2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName_")), getFont10()));
        table.addCell(cell2);
        return table;
    }

    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font fontNormal = new Font(getChineseFont(), 11, Font.NORMAL);
            Font fontNormal8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontTitle = new Font(getChineseFont(), 20, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            // Four columns weighted 19:15:13:2 fill the width between the margins, and each branch
            // below fills them differently.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});
            // Page 1 only. Row 1 holds the title, spanning two columns and two rows, then the page
            // number and the total-pages image. Row 2's free columns 3 and 4 take the barcode,
            // which also spans two rows. That leaves row 3 with only columns 1 and 2 for customer
            // and date, and row 4 spans all four columns with the remark.
            if (writer.getPageNumber() == 1) {

                //第一行
                PdfPCell cellTemp = new PdfPCell();
                cellTemp.setBorder(Rectangle.UNDEFINED);
                cellTemp.setHorizontalAlignment(Rectangle.ALIGN_TOP);
                cellTemp.setColspan(2);
                cellTemp.setRowspan(2);
                cellTemp.setMinimumHeight(20);
                cellTemp.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), fontTitle));
                table.addCell(cellTemp);

                PdfPCell cell32 = new PdfPCell();
                cell32.setBorder(Rectangle.UNDEFINED);
                cell32.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
                cell32.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
                cell32.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), fontNormal8));
                table.addCell(cell32);

                PdfPCell cell31 = new PdfPCell(Image.getInstance(this.getTotalPage()));
                cell31.setBorder(Rectangle.UNDEFINED);
                cell31.setRight(0);
                table.addCell(cell31);
                PdfPCell cell7 = new PdfPCell();
                cell7.setBorder(Rectangle.UNDEFINED);
                cell7.setColspan(2);
                cell7.setRowspan(2);
                PdfContentByte cb = writer.getDirectContentUnder();
                // Encodes the head's TBNo_ with bars 12 units high, then sets the image into a
                // cell so it is placed by the table layout.
                Barcode128 c128 = new Barcode128();
                c128.setCode(head.getString("TBNo_"));
                c128.setBarHeight(12);
                Image img = c128.createImageWithBarcode(cb,null,null);
                cell7.setImage(img);
                table.addCell(cell7);
                PdfPCell cell23 = new PdfPCell();
                cell23.setBorder(Rectangle.UNDEFINED);
                cell23.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
                cell23.setColspan(2);
                cell23.setPhrase(new Paragraph(String.format(Lang.as("客户：%s　　日期：%s"),
                        head.getString("CusName_"),
                        head.getFastDate("TBDate_")), fontNormal));
                table.addCell(cell23);
                PdfPCell cell24 = new PdfPCell();
                cell24.setColspan(4);
                cell24.setBorder(Rectangle.UNDEFINED);
                cell24.setPhrase(new Paragraph(String.format(Lang.as("订单备注：%s"), head.getString("Remark_")), fontNormal));
                table.addCell(cell24);
                // Ten rows are requested but only four exist, so all are written from the left
                // margin, 20 units below the page top.
                table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
            } else {
                // Later pages draw only the page number: its text spans the first three columns,
                // right-aligned so it ends beside the total-pages image in the narrow last column.
                PdfPCell cell;

                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
                cell.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
                cell.setColspan(3);
                cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), fontNormal8));
                table.addCell(cell);

                cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
                cell.setRight(0);
                table.addCell(cell);
                // This single row sits 7 units below the page top, higher than page 1's header,
                // which fits the smaller top margin set below.
                table.writeSelectedRows(0, 5, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7, writer.getDirectContent());
            }
            // Runs after either branch on every call; margins set now take effect from the next
            // page, so pages after the first use a top margin of 20 instead of the constructor's
            // 90.
            document.setMargins(15, 15, 20, 10);
        } catch (Exception de) {
            // Checked exceptions from barcode, image or width setup are rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
