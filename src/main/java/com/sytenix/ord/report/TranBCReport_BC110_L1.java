/*
 * Lays out a printed shipping-note PDF for one transaction. The constructor sets the page size,
 * file name and top margin on the template. initColumns defines the detail grid, outputTableSum
 * adds a totals row under it, and outputReportFoot returns a signature block for the end of the
 * document. onEndPage redraws the same header on every page from the template data set's head row:
 * the corporation title, a page counter, a Code 128 barcode of TBNo_, and the customer, payment
 * and remark lines. The colspans in outputTableSum must keep matching the columns registered in
 * initColumns, so the two change together.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBCReport_BC110_L1 extends AbstractTranReport {

	/**
	 * Fixes the page at 216 by 279 and sets a top margin of 95, so the body starts below the
	 * header that onEndPage draws from 5 points under the top edge; a taller header needs a larger
	 * margin.
	 */
	public TranBCReport_BC110_L1(HttpServletResponse response) {
		super(response);
		this.getTemplate().setFileName(Lang.as("出货单"));
		this.getTemplate().setPageWidth(216);
		this.getTemplate().setPageHeight(279);
		this.getTemplate().setMarginTop(95f);
	}

	@Override
	public void initColumns(PrintTemplate Template) {
		Template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
		Template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 12));
		Template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 10));
		Template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
		Template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
		Template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
		Template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
		Template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("center"));
	}

	@Override
	public void outputTableSum(PdfPTable table) {
		PdfPCell cell = createDataCell();
		SumRecord sr = new SumRecord(getTemplate().dataSet());
		sr.addField(new String[] { "Num_", "OriAmount_" });
		sr.run();
		// The same cell object is reused for every column, so the alignment and colspan set for
		// one cell stay on the object for the next; that is why each value is set again before
		// addCell.
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
		cell.setColspan(3);
		table.addCell(cell);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), getFont10()));
		cell.setColspan(1);
		table.addCell(cell);
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		table.addCell(cell);

		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		table.addCell(cell);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("OriAmount_")), getFont10()));
		cell.setColspan(1);
		table.addCell(cell);
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		table.addCell(cell);
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		PdfPTable table = new PdfPTable(4);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);

		DataRow head = dataSet.head();
		PdfPCell cell;

		cell = new PdfPCell();
		cell.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);
		cell.setPaddingTop(4);
		cell.setColspan(4);
		cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
		table.addCell(cell);

		cell = new PdfPCell();
		cell.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);
		cell.setPaddingTop(10);
		cell.setColspan(1);
		cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
		table.addCell(cell);
		// The date comes from a newly constructed FastDate, not from a field of the head row.
		cell.setPhrase(new Paragraph(new FastDate().toString(), getFont10()));
		table.addCell(cell);

		return table;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

			DataRow head = getTemplate().dataSet().head();
			PdfPTable table = new PdfPTable(4);
			table.getDefaultCell().setMinimumHeight(5);
			table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
					- getTemplate().getMarginRight());
			int[] widths = new int[] { 19, 15, 8, 3 };
			table.setWidths(widths);

			PdfPCell cell;
			cell = new PdfPCell();
			cell.setPaddingTop(5f);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(Lang.as("BC110-L1  示例系统  000-00000000"), f8_1));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setColspan(4);
			table.addCell(cell);

			// The title spans two columns and two rows. The page counter and the total-page image
			// fill the right two columns of its first row, and the barcode below them fills the
			// right two columns of the next three rows.
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setColspan(2);
			cell.setRowspan(2);
			cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
			table.addCell(cell);
			cell = new PdfPCell(Image.getInstance(getTotalPage()));// 总页数
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setRight(0f);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			cell.setRowspan(3);
			// The barcode encodes the head's TBNo_ with bars 15 high; the two null arguments leave
			// the bar and text colors at the library defaults.
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			code128.setCode(head.getString("TBNo_"));
			code128.setBarHeight(15);
			Image image = code128.createImageWithBarcode(cb, null, null);
			cell.setImage(image);
			table.addCell(cell);

			// The customer name with mobile number, and then the address, fill the left two
			// columns beside the three-row barcode cell.
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			cell.setPadding(1f);
			String text = String.format(Lang.as("客户名称：%s　%s"), head.getString("CusName_"), head.getString("TelMobi_"));
			cell.setPhrase(new Paragraph(text, f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			cell.setPadding(1f);
			cell.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"), head.getString("Address_")), f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setColspan(4);
			cell.setPadding(1f);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setColspan(4);
			cell.setPadding(1f);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
			table.addCell(cell);

			// The row range from 0 to 10 takes in all seven rows built above. They are written
			// with their top-left corner at the left margin, 5 points below the top edge of the
			// page.
			table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 5f, writer.getDirectContent());

		} catch (Exception de) {
			// Any failure, such as a font, image or barcode error, is rethrown unchecked, because
			// onEndPage cannot declare checked exceptions.
			throw new ExceptionConverter(de);
		}
	}
}
