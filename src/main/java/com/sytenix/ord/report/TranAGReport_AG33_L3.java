/*
 * Lays out a sales return note as a PDF on the shared report base, with seven line columns, a
 * totals row beneath them, a signature row as footer, and a header built in onEndPage. The header
 * reads the head row of the template's data set. It is drawn at a fixed spot near the page top on
 * the writer's direct content, outside the document flow, so the constructor's 88 top margin is
 * what keeps line rows clear of it. The totals row reads the data set's body rows instead.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranAGReport_AG33_L3 extends AbstractTranReport {

    /**
     * The file name also serves as the header title in onEndPage, where it follows the company
     * name.
     */
    public TranAGReport_AG33_L3(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("销货退回单"));
        getTemplate().setMarginTop(88);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(279);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths are relative weights totalling 42, so the name-and-spec column at 18 gets about
        // 43% of the row; outputTableSum depends on this order and count.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // Fills exactly seven columns to match initColumns: the label spans It_ and the name
        // column, then come the Num_ total, blanks for Unit_ and OriUP_, the OriAmount_ total and
        // a blank Remark_. One cell object is reconfigured between adds, so alignment and colspan
        // stay as last set until changed.
        PdfPCell cell = this.createDataCell();
        SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
        sumRecord.addField(new String[]{"Num_", "OriAmount_"});
        sumRecord.run();
        cell.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), getFont10()));
        // Colspan must drop back to 1 here, or every later cell would span two columns and the row
        // would exceed seven.
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Five equal-width borderless cells form one signature line that keepTogether keeps on a
        // single page; the first three are bare labels, and the last two add the sales person and
        // preparer from the head row.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        DataRow head = ds.head();
        cell.setHorizontalAlignment(Rectangle.ALIGN_TOP);
        cell.setVerticalAlignment(Rectangle.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("品检："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName_"))
                , getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制表：%s"), head.getString("AppUser_"))
                , getFont10()));
        table.addCell(cell);
        return table;
    }

    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font fontNormal = new Font(getChineseFont(), 10, Font.NORMAL);
            Font fontNormal8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontTitle8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontTitle = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
				// Five columns weighted 19:15:7:12:2 fill the space between the margins. Row 1
				// holds the title, spanning three columns and two rows, plus a code line over the
				// last two. In row 2 only columns 4 and 5 are free, for the page number and the
				// total-pages image. Rows 3 to 5 each span all columns: customer, date, phone and
				// return number, then address, then remark.
				PdfPTable table = new PdfPTable(5);
				table.getDefaultCell().setMinimumHeight(5);
				table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                        - getTemplate().getMarginRight());
				table.setWidths(new int[]{19, 15, 7, 12, 2});
				PdfPCell cell2 = new PdfPCell();
				cell2.setBorder(Rectangle.UNDEFINED);
				cell2.setPaddingTop(-5);
				cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), fontTitle));
				cell2.setColspan(3);
				cell2.setRowspan(2);
				table.addCell(cell2);
				PdfPCell cell22 = new PdfPCell();
				cell22.setBorder(Rectangle.UNDEFINED);
				cell22.setPhrase(new Paragraph("AG33-L2" + "  " + MyConfig.product().pdfSysName()+" 0000-00000000" , fontTitle8));
				cell22.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
				cell22.setColspan(2);
				table.addCell(cell22);
				PdfPCell cell32 = new PdfPCell();
				cell32.setBorder(Rectangle.UNDEFINED);
				cell32.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
				cell32.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
				cell32.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), fontNormal8));
				table.addCell(cell32);
				
				// The total page count goes in as an image made from getTotalPage(), not as text.
				PdfPCell cell31 = new PdfPCell(Image.getInstance(this.getTotalPage()));
				cell31.setBorder(Rectangle.UNDEFINED);
				cell31.setRight(0);
				table.addCell(cell31);
				
				PdfPCell cell23 = new PdfPCell();
				cell23.setBorder(Rectangle.UNDEFINED);
				cell23.setColspan(5);
				cell23.setPhrase(new Paragraph(String.format(
						Lang.as("客户 ：%s       日期：%s       电话：%s         退货单号：%s"), 
						head.getString("CusName_"),
						head.getFastDate("TBDate_"),
						head.getString("Tel1_"),
						head.getString("TBNo_")
						), fontNormal));
				table.addCell(cell23);
				cell23.setBorder(Rectangle.UNDEFINED);
				cell23.setPhrase(new Paragraph(String.format(Lang.as("地址 ：%s"),head.getString("Address_")), fontNormal));
				table.addCell(cell23);
				cell23.setPhrase(new Paragraph(String.format(Lang.as("备注 ：%s"),head.getString("Remark_")), fontNormal));
				table.addCell(cell23);
				// Rows 0 to 9 are asked for but only five exist, so the whole header is written
				// from the left margin, 20 units below the page top.
				table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20 ,  writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
