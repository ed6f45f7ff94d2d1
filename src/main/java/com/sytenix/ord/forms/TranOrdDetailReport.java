/*
 * Builds a PDF detail printout of order lines on top of AbstractTranReport and its PrintTemplate.
 * The constructor sets the file name and margins. initColumns defines the ten body columns, and
 * outputTableSum appends two closing rows sized to those ten columns: a Num_ total and a row of
 * sign-off labels. onEndPage draws a header block into the top margin of every page.
 * outputReportFoot returns null rather than a foot table.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranOrdDetailReport extends AbstractTranReport {

    public TranOrdDetailReport(HttpServletResponse response) {
        super(response);
        
        getTemplate().setFileName(Lang.as("打印明细"));
		// The 44-point top margin leaves room for the header table that onEndPage draws 13 points
		// below the top edge of the page.
		getTemplate().setMarginTop(44);
		getTemplate().setMarginBottom(10);
		getTemplate().setMarginLeft(15);
		getTemplate().setMarginRight(15);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // There are ten columns, and outputTableSum depends on that count: its summary row spans
        // 4+1+1+1+1+1+1 = 10 and its sign-off row spans 3+4+3 = 10.
        template.addColumn(new StringColumn("RecNo", Lang.as("序"), 3));
		template.addColumn(new StringColumn("ManageNo_", Lang.as("下单编号"), 7));
		template.addColumn(new StringColumn("Desc_", Lang.as("型号"), 10));
		template.addColumn(new StringColumn("Spec_", Lang.as("颜色"), 5));
		template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
		template.addColumn(new NumberColumn("OutNum_", Lang.as("已交"), 4));
		template.addColumn(new NumberColumn("NotFNum", Lang.as("欠单"), 4));
        template.addColumn(new StringColumn("Num", Lang.as("补交数量"), 6));
        template.addColumn(new StringColumn("Date", Lang.as("补交日期"), 6));
        template.addColumn(new StringColumn("Remark", Lang.as("备注"), 6));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reconfigured before each addCell, so settings carry forward: center
        // alignment holds until the sign-off row switches to left.
        PdfPCell cell = this.createDataCell();
		// SumRecord totals Num_ over the rows of the template's dataset, and the total is read
		// only after run().
		SumRecord sum = new SumRecord(this.getTemplate().dataSet());
		sum.addField("Num_");
		sum.run();
			
		cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		// The label spans the first four columns (RecNo, ManageNo_, Desc_, Spec_), so the total in
		// the next cell falls under the Num_ column.
		cell.setPhrase(new Paragraph(Lang.as("汇总："), this.getFont10()));
		cell.setColspan(4);
		tableBody.addCell(cell);

		cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

        // These five blank cells fill the OutNum_, NotFNum, Num, Date and Remark columns to
        // complete the ten-column row.
        cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		// The sign-off row starts here, and its three cells span 3, 4 and 3 columns to fill the
		// ten columns again.
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		// The preparer name comes from PrintUser_ in the dataset head, not from any detail row.
		cell.setPhrase(new Paragraph(String.format(Lang.as("制表人：%s"), this.getTemplate().dataSet().head().getString("PrintUser_")), this.getFont10()));
		cell.setColspan(3);
		tableBody.addCell(cell);
		
		cell.setPhrase(new Paragraph(Lang.as("初检人："), this.getFont10()));
		cell.setColspan(4);
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph(Lang.as("复核人："), this.getFont10()));
		cell.setColspan(3);
		tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {           
			// The font is 11.5 pt despite the variable name.
			Font f10 = new Font(getChineseFont(), 11.50f, Font.NORMAL);
			
			DataRow head = this.getTemplate().dataSet().head();

			// Six relative widths sum to 88, but every cell spans either all six columns or three.
			// The customer cell therefore gets 15+25+18 = 58 of 88 and the date cell 15+10+5 = 30.
			PdfPTable table = new PdfPTable(6);
			table.getDefaultCell().setMinimumHeight(5); // 设置默认最小高度

			// The table width is the page width minus both margins; on a 595-point page that is
			// 595 - 15 - 15 = 565.
			table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight()); // 设置宽度
			table.setWidths(new int[] { 15, 25, 18, 15, 10, 5});
			// 表头
			PdfPCell cell = new PdfPCell();
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setColspan(6);//占用单元格列数
			// Removing the bottom border, and the inner right and left borders below, makes the
			// title, customer and date cells read as one box.
			cell.disableBorderSide(PdfPCell.BOTTOM);
			cell.setPhrase(new Paragraph(Lang.as("样例制造集团"), f10));
			table.addCell(cell);
            
			cell = new PdfPCell();
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell.setColspan(3);//占用单元格列数
			cell.disableBorderSide(PdfPCell.BOTTOM | PdfPCell.RIGHT);
			cell.setPhrase(new Paragraph(String.format(Lang.as("客户：%s"), head.getString("CusName_")), f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setColspan(3);
			cell.disableBorderSide(PdfPCell.BOTTOM | PdfPCell.LEFT);
			// The date printed is the current date at print time, not a value from the data.
			cell.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), new Datetime().getDate()), f10));
			table.addCell(cell);

			// The rows are written at the left margin, 13 points below the page top, inside the
			// 44-point top margin; the row range 0 to 10 covers both rows built above.
			table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 13, writer.getDirectContent());
		} catch (Exception de) {
			// onEndPage cannot throw checked exceptions, so iText's ExceptionConverter rethrows
			// them (for example from setWidths) unchecked.
			throw new ExceptionConverter(de);
		}
    }

}
