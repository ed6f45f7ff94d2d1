/*
 * Produces a sales-slip PDF with nine detail columns, a totals row, a five-part signature foot and
 * a header redrawn on each page. The constructor sets the page size, name and top margin on the
 * template. initColumns fixes the detail grid, and outputTableSum must emit cells whose colspans
 * match it. onEndPage reads the template data set's head row to write the title, a page counter, a
 * Code 128 barcode of TBNo_, a head remark and the settlement, receiver, address, order-remark and
 * payment lines.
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

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBCReport_BC117_L2 extends AbstractTranReport {

	/**
	 * The page is 216 wide and 140 high. The top margin of 132 keeps the body below the nine-row
	 * header that onEndPage draws from 5 points under the top edge.
	 */
	public TranBCReport_BC117_L2(HttpServletResponse response) {
		super(response);
		this.getTemplate().setFileName(Lang.as("销售单"));
		this.getTemplate().setPageWidth(216);
		this.getTemplate().setPageHeight(140);
		this.getTemplate().setMarginTop(132f);
	}

	@Override
	public void initColumns(PrintTemplate Template) {
		Template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
		Template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 18)
				.setAlign("center"));
		Template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
		Template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
		Template.addColumn(new NumberColumn("GoodUP_", Lang.as("出厂价"), 3));
		Template.addColumn(new NumberColumn("Discount_", Lang.as("折扣数"), 3));
		Template.addColumn(new StringColumn("OriUP_", Lang.as("销售价"), 3));
		Template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
		Template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("center"));
	}

	@Override
	public void outputTableSum(PdfPTable table) {
		PdfPCell cell = createDataCell();
		SumRecord sr = new SumRecord(getTemplate().dataSet());
		sr.addField(new String[] { "Num_", "OriAmount_" });
		sr.run();
		// The shared cell keeps its last alignment and colspan between addCell calls, so each
		// value is set again before use.
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
		cell.setColspan(2);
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
		PdfPTable table = new PdfPTable(5);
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
		cell.setColspan(5);
		cell.setPaddingBottom(27);
		cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
		table.addCell(cell);

		cell = new PdfPCell();
		cell.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);
		cell.setPaddingTop(4);
		cell.setColspan(1);
		cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
		table.addCell(cell);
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

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

			DataRow head = getTemplate().dataSet().head();
			PdfPTable table = new PdfPTable(6);
			table.getDefaultCell().setMinimumHeight(5);
			table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
					- getTemplate().getMarginRight());
			int[] widths = new int[] { 19, 7, 8, 8, 13, 3 };
			table.setWidths(widths);

			PdfPCell cell;
			cell = new PdfPCell();
			cell.setPaddingTop(5f);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(Lang.as("BC117-L2  示例系统  000-00000000"), f8_1));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setColspan(6);
			table.addCell(cell);

			// The title covers the first four columns for two rows. The page counter and the
			// total-page image take columns five and six of the first row, and the barcode takes
			// those two columns for the next two rows, beside the HeadRemark cell.
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_TOP);
			cell.setColspan(4);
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
			cell.setRowspan(2);
			// Encodes the head's TBNo_ with bars 12 high; the null colors leave the library
			// defaults.
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			code128.setCode(head.getString("TBNo_"));
			code128.setBarHeight(12);
			Image image = code128.createImageWithBarcode(cb, null, null);
			cell.setImage(image);
			table.addCell(cell);
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			// The minimum height of 12 keeps this row open when HeadRemark is empty, so the second
			// row of the barcode cell keeps its space.
			cell.setMinimumHeight(12);
			cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(6);
			cell.setPadding(1f);
			cell.setPaddingTop(4f);
			// TBDate_ is read as a FastDate and passed to %s, so its toString form is what prints.
			String text = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　 管理编号：%s"), head.getString("CusName_"),
					head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
			cell.setPhrase(new Paragraph(text, f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(6);
			cell.setPadding(1f);
			// Receiver name, contact, phone and the FastMail_ value shown under the
			// logistics-number label share one line.
			cell.setPhrase(new Paragraph(
					String.format(Lang.as("收货客户：%s　%s　%s　物流单号：%s"), head.getString("RecName_"),
							head.getString("Contact_"), head.getString("Tel1_"), head.getString("FastMail_")),
					f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(6);
			cell.setPadding(1f);
			cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setColspan(6);
			cell.setPadding(1f);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(String.format(Lang.as("订单备注：%s"), head.getString("Remark_")), f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setColspan(6);
			cell.setPadding(1f);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), f10));
			table.addCell(cell);

			// The row range from 0 to 10 takes in all nine rows built here. They are written with
			// their top-left corner at the left margin, 5 points below the top edge of the page.
			table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5f,
					writer.getDirectContent());

		} catch (Exception de) {
			// Any font, image or barcode failure is rethrown unchecked, because onEndPage cannot
			// declare checked exceptions.
			throw new ExceptionConverter(de);
		}
	}
}
