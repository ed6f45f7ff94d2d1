/*
 * Builds the header, body columns, totals row and signature strip of a sales-slip PDF on a 148 by
 * 210 page. The constructor sets name, size and top margin. initColumns fixes the seven body
 * columns that outputTableSum's cells must line up with. onEndPage draws the header block at a
 * fixed position on every page, using only the head row of the printed data set, so the body has
 * to start below it.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranISO_BC03_A5_Report extends AbstractTranReport {

	/**
	 * The 132 top margin is what keeps body rows clear of the ten-row header that onEndPage writes
	 * from 3 units below the top edge, so adding header rows may need a larger margin.
	 */
	public TranISO_BC03_A5_Report(HttpServletResponse resp) {
		super(resp);
		getTemplate().setFileName(Lang.as("销售单"));
		getTemplate().setPageWidth(148);
		getTemplate().setPageHeight(210);
		getTemplate().setMarginTop(132F);
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// The column widths sum to 40, with name and spec given 20 of them.
		template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 20).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
		template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
		template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
		template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
		template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 6).setAlign("left"));
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		// onEndPage cannot throw checked exceptions, so failures from setWidths or
		// Image.getInstance are rethrown as iText's unchecked ExceptionConverter.
		try {
			PdfPTable table;
			PdfPCell cell;

			Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font font81 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font font15 = new Font(getChineseFont(), 15, Font.NORMAL);

			DataRow head = getTemplate().dataSet().head();

			table = new PdfPTable(4);
			table.getDefaultCell().setMinimumHeight(5);
			table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
					- getTemplate().getMarginRight());
			// Relative widths 19:15:11:2 (total 47) split the width between the margins: the
			// title's two columns get 34/47 and the total-page image only 2/47.
			table.setWidths(new int[] { 19, 15, 11, 2 });

			// 表单编号
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(
					new Paragraph("ISO-BC03-A5  " + MyConfig.product().pdfSysName() + " 0000-00000000", font81));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setColspan(4);
			table.addCell(cell);

			// 标题、当前页码及总页数
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_TOP);
			cell.setColspan(2);
			cell.setRowspan(2);
			// The title spans two columns and two rows, so the page-number cell and image complete
			// row 1, and row 2 has only columns 3 and 4 free.
			cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font15));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			// Only the current page number is text; the total comes from the getTotalPage() image
			// in the narrow fourth column.
			cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
			table.addCell(cell);

			cell = new PdfPCell(Image.getInstance(getTotalPage()));
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setRight(0);
			table.addCell(cell);

			// 条码
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			// The barcode spans three rows, beside the title's second row and the two remark
			// cells, so each of those rows has only two free columns.
			cell.setRowspan(3);
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			// Code 128 of the TBNo_ head value, drawn through the under-content with default
			// colours (the two nulls).
			code128.setCode(head.getString("TBNo_"));
			code128.setBarHeight(14);
			Image image = code128.createImageWithBarcode(cb, null, null);
			cell.setImage(image);
			table.addCell(cell);

			// 主备注
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			// A minimum height of 12 keeps this row and the blank one after it tall enough to hold
			// the barcode's span even when the remark is empty.
			cell.setMinimumHeight(12);
			cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			cell.setMinimumHeight(12);
			// The blank cell completes the last row beside the barcode, so the settlement line
			// starts on a full-width row of its own.
			cell.setPhrase(new Paragraph("", font8));
			table.addCell(cell);

			// 结算单位 日期 仓别
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			// Negative top padding pulls the settlement line up toward the barcode block.
			cell.setPaddingTop(-5);
			String text = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s"), head.getString("CusName_"),
					head.getFastDate("TBDate_"), head.getString("WHCode_"));
			cell.setPhrase(new Paragraph(text, font10));
			table.addCell(cell);

			// 送货地址
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			cell.setPadding(1);
			cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s%s　%s"), head.getString("RecName_"),
					head.getString("Contact_"), head.getString("Tel1_")), font10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			cell.setPadding(1);
			cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), font10));
			table.addCell(cell);

			// 管理编号
			cell = new PdfPCell();
			cell.setColspan(4);
			cell.setPadding(1);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(String.format(Lang.as("管理编号：%s"), head.getString("ManageNo_")), font10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setColspan(4);
			cell.setPadding(1);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), font10));
			table.addCell(cell);

			// Rows 0 to 9 are all ten rows built above: form code, the title, page and barcode
			// block in rows 1 to 4, then five full-width lines. They are drawn at the left margin,
			// 3 units below the page top.
			table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 3,
					writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}

	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// One cell is reused. addCell stores a copy, so each call captures the current text,
		// alignment and colspan, and each setting stays in force until changed.
		PdfPCell cell = this.createDataCell();
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		// Fields are registered before run(), and both totals are read back by name afterwards.
		sum.addField(new String[] { "Num_", "OriAmount_" });
		sum.run();
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
		// The label covers It_ and the name/spec column, so the quantity total lands under Num_.
		// Colspan is reset to 1 for every cell after it.
		cell.setColspan(2);
		tableBody.addCell(cell);

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		// Two blanks skip Unit_ and OriUP_, placing the amount total in the sixth column, under
		// OriAmount_.
		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell);

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell);
	}

	@Override
	public PdfPTable outputReportFoot(DataSet ds) {
		// Four equal columns across the full width; keepTogether asks iText to move the strip to
		// the next page rather than split it.
		PdfPTable table = new PdfPTable(4);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);

		DataRow head = ds.head();

		// One borderless cell is reused for all four labels, and only the first label has no head
		// value after it.
		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(Element.ALIGN_LEFT);
		cell.setBorder(Rectangle.UNDEFINED);
		cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
		table.addCell(cell);
		return table;
	}

}
