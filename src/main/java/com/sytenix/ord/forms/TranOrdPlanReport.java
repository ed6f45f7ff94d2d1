/*
 * Builds a PDF customer-order listing on top of AbstractTranReport. The template gets seven body
 * columns and no summary row. outputReportFoot supplies a foot table holding a contact note and
 * one sign-off label per department. onEndPage draws a header on each page with a version line,
 * the company name joined to the report title, a "page N" label beside a total-pages image, and
 * the order date range from the dataset head. The 80-point top margin reserves room for that
 * header.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranOrdPlanReport extends AbstractTranReport {

	public TranOrdPlanReport(HttpServletResponse response) {
		super(response);

		getTemplate().setFileName(Lang.as("客户订单"));
		// Only the top margin is changed here; the header is placed 20 points below the top of an
		// A4 page and needs the extra space.
		getTemplate().setMarginTop(80);
	}

    @Override
    public void initColumns(PrintTemplate template) {
		template.addColumn(new StringColumn("ManageNo_", Lang.as("管理编号"), 6));
		// Desc_ and Spec_ share one left-aligned cell, which at width 20 is the widest column.
		template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", Lang.as("订单数量"), 5));
		template.addColumn(new NumberColumn("Num1_", Lang.as("包装量"), 4));
		template.addColumn(new DateColumn("TBDate_", Lang.as("订单日期"), 5));
		template.addColumn(new DateColumn("OutDate_", Lang.as("订单交期"), 5));
		template.addColumn(new StringColumn("CusName", Lang.as("客户简称"), 6));
    }

    /**
     * This override adds nothing to the body table.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {

		// Seven columns match the seven sign-off labels added below, and the note cell spans all
		// seven.
		PdfPTable table = new PdfPTable(7);
		table.setWidthPercentage(100f); // 设置表格宽度为 100%
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		// keepTogether keeps the note and the sign-off labels on the same page.
		table.setKeepTogether(true);// 防止表格被折断

		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(PdfPCell.UNDEFINED);
		cell.setPaddingTop(2);
		cell.setColspan(7);
		cell.setPhrase(new Paragraph(Lang.as("联络栏：1.彩盒上需帖版权证纸.　　2.彩盒及外箱需打日期码.　　3.新产品时需跟柜走外箱10张和彩盒20张"), this.getFont10()));
		table.addCell(cell);

		// This one cell is reused for all seven labels, and its 20-point top padding leaves room
		// above each label for a signature; each addCell fills one column of the single
		// seven-column row.
		cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(PdfPCell.UNDEFINED);
		cell.setPaddingTop(20);
		cell.setColspan(1);
		cell.setPhrase(new Paragraph(Lang.as("业务部："), this.getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph(Lang.as("工程部："), this.getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph(Lang.as("装备部："), this.getFont10()));
		table.addCell(cell);
	
		cell.setPhrase(new Paragraph(Lang.as("货仓："), this.getFont10()));
		table.addCell(cell);
			
		cell.setPhrase(new Paragraph(Lang.as("注塑部："), this.getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph("PMC：", this.getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph(Lang.as("采购1："), this.getFont10()));
		table.addCell(cell);

		return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
			// f10 is 10 pt, f8 and f8_1 are both 8 pt, and f18 is 16 pt.
			Font f10 = new Font(getChineseFont(), 10f, Font.NORMAL);
			Font f8 = new Font(getChineseFont(), 8.0f, Font.NORMAL);
			Font f8_1 = new Font(getChineseFont(), 8.0f, Font.NORMAL);
			Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

			DataRow head = this.getTemplate().dataSet().head();

			// The widths 24:10:2 give the title 24/36 of the row, the "page N" text 10/36 and the
			// total-pages image 2/36.
			PdfPTable table = new PdfPTable(3);
			table.getDefaultCell().setMinimumHeight(5); // 设置默认最小高度
			// The width is the A4 width minus 72 points (595 - 72 = 523), which matches the
			// 36-point x offset used when the table is written.
			table.setTotalWidth(PageSize.A4.getWidth() - 72); // 设置宽度
			table.setWidths(new int[] { 24, 10, 2});

			// 版本
			PdfPCell cell = new PdfPCell();
			cell.setBorder(PdfPCell.UNDEFINED);
			// The version line spans all three columns and is right-aligned above the title.
			cell.setPhrase(new Paragraph("OrdPlan-A4 " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
			cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
			cell.setColspan(3);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(PdfPCell.UNDEFINED);
			cell.setPadding(1);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_JUSTIFIED);
			// The title is CorpName_ from the dataset head followed by the template file name set
			// in the constructor.
			cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
			table.addCell(cell);
			
			cell = new PdfPCell();
			cell.setBorder(PdfPCell.UNDEFINED);
			cell.setPadding(1);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
			cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
			// writer.getPageNumber() gives the current page number, and the next cell places the
			// total-pages image right after this text.
			cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
			cell.setUseAscender(true);// 包含的文本是行顶
			cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);// 垂直居中
			table.addCell(cell);

			// The total page count is drawn from getTotalPage() as an image rather than as text.
			PdfPCell cell2 = new PdfPCell(Image.getInstance(this.getTotalPage()));//显示总页数
			cell2.setBorder(PdfPCell.UNDEFINED);
			cell2.setPadding(1);
			cell2.setRight(0);
			cell2.setUseAscender(true);// 包含的文本是行顶
			cell2.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);// 垂直居中
			table.addCell(cell2);

			// 日期段
			cell = new PdfPCell();
			cell.setBorder(PdfPCell.UNDEFINED);
			cell.setColspan(3);
			cell.setPadding(1);
			cell.setPhrase(new Paragraph(" ", f10));
			table.addCell(cell);
			
			cell = new PdfPCell();
			cell.setBorder(PdfPCell.UNDEFINED);
			cell.setColspan(3);
			cell.setPadding(1);
			// DateFrom and DateTo come from the dataset head, so this range is the same on every
			// page.
			cell.setPhrase(new Paragraph(String.format(Lang.as("发单日期：%s 至 %s"), head.getFastDate("DateFrom"),
					head.getFastDate("DateTo")), f10));
			table.addCell(cell);

			// Four rows are written at x = 36 and 20 points below the top of an A4 page, whatever
			// the document's page size.
			table.writeSelectedRows(0, 6, 36, PageSize.A4.getHeight() - 20, writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}
    }
   
}
