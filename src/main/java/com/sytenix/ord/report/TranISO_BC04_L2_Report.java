/*
 * Builds a wide 216 by 139 sales-slip PDF whose layout depends on a company code. init stores the
 * code and sets page size and top margin, and must run before initColumns, outputTableSum and
 * onEndPage, which all call equals on corpNo. Code 173015 adds price and discount columns. Codes
 * 171005 and 201006 drop the ListUP_ column and the payment-terms header line. onEndPage draws the
 * header from the data set's head row on every page, outputTableSum appends a totals row, and
 * outputReportFoot returns a remark plus five signature labels.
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

public class TranISO_BC04_L2_Report extends AbstractTranReport {
	/**
	 * Set only by init and compared by literal value in each layout method; a null value here
	 * would throw on the first equals call.
	 */
	private String corpNo;

	public TranISO_BC04_L2_Report(HttpServletResponse resp) {
		super(resp);
	}

	public void init(String corpNo) {
		this.corpNo = corpNo;
		getTemplate().setFileName(Lang.as("销售单"));
		getTemplate().setPageWidth(216);
		getTemplate().setPageHeight(139);
		// These two codes get a 122 top margin instead of 135, which pairs with onEndPage leaving
		// out their payment-terms row, one header row fewer.
		if (!this.corpNo.equals("171005") && !this.corpNo.equals("201006")) {
			getTemplate().setMarginTop(135F);
		} else {
			getTemplate().setMarginTop(122F);
		}
	}

	@Override
	public void initColumns(PrintTemplate template) {
		template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 18));
		template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
		template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
		// Code 173015 shows list price, discount and discounted price where other codes show
		// OriUP_ alone. The body then has 11 columns against the default 9, or 8 for the two codes
		// that skip ListUP_.
		if (corpNo.equals("173015")) {
			template.addColumn(new NumberColumn("GoodUP_", Lang.as("单价"), 4));
			template.addColumn(new NumberColumn("Discount_", Lang.as("折数"), 4));
			template.addColumn(new NumberColumn("OriUP_", Lang.as("折后价"), 4));
		} else {
			template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
		}
		template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
		if (!corpNo.equals("171005") && !corpNo.equals("201006"))
			template.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 4));
		template.addColumn(new NumberColumn("PackageNum_", Lang.as("件数"), 3));
		template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// addCell stores a copy of this one reused cell, so alignment and colspan set for one cell
		// carry into the following ones until changed.
		PdfPCell cell = this.createDataCell();
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		sum.addField(new String[] { "Num_", "OriAmount_" });
		sum.run();
		String oriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
		String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));

		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(Lang.as("汇总："), getFont10()));
		cell.setColspan(2);
		tableBody.addCell(cell);

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(num, getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		// These blanks fill the columns between Num_ and OriAmount_: Unit_, GoodUP_, Discount_ and
		// OriUP_ for 173015, or Unit_ and OriUP_ otherwise. With the two-column label, the amount
		// lands in column 8 or column 6. Any change to initColumns needs the same change here.
		if (corpNo.equals("173015")) {
			cell.setPhrase(new Paragraph("", getFont10()));
			tableBody.addCell(cell);

			cell.setPhrase(new Paragraph("", getFont10()));
			tableBody.addCell(cell);

			cell.setPhrase(new Paragraph("", getFont10()));
			tableBody.addCell(cell);

			cell.setPhrase(new Paragraph("", getFont10()));
			tableBody.addCell(cell);
		} else {
			cell.setPhrase(new Paragraph("", getFont10()));
			tableBody.addCell(cell);

			cell.setPhrase(new Paragraph("", getFont10()));
			tableBody.addCell(cell);
		}

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(oriAmount, getFont10()));
		tableBody.addCell(cell);

		// When ListUP_ is present, these three blanks sit under ListUP_, PackageNum_ and Remark_.
		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell);
	}

	@Override
	public PdfPTable outputReportFoot(DataSet ds) {
		// Five equal columns; keepTogether keeps the remark and the label row on one page where
		// iText can.
		PdfPTable table = new PdfPTable(5);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);

		DataRow head = ds.head();

		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);
		cell.setPaddingBottom(2);
		cell.setColspan(5);
		cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));

		// addCell copies the cell as it stands, so 25 is the bottom padding that prints, spacing
		// the remark from the labels; it also stays on the cell for all five labels.
		cell.setPaddingBottom(25);
		table.addCell(cell);

		// The remark used all five columns as its own row. Colspan 1 then gives the review,
		// stocking, sales, print and preparer labels one column each.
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
		// onEndPage cannot throw checked exceptions, so any failure is rethrown as iText's
		// unchecked ExceptionConverter.
		try {
			PdfPTable table;
			PdfPCell cell;

			Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font font81 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

			DataRow head = getTemplate().dataSet().head();

			table = new PdfPTable(4);
			table.getDefaultCell().setMinimumHeight(5);
			table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
					- getTemplate().getMarginRight());
			// Relative widths 19:15:13:2, total 49: the title takes 34/49 of the width between the
			// margins and the total-page image 2/49.
			table.setWidths(new int[] { 19, 15, 13, 2 });

			// 表单编号
			cell = new PdfPCell();
			cell.setPaddingTop(0.f);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(
					new Paragraph("ISO-BC04-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", font81));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setColspan(4);
			table.addCell(cell);

			// 标题、当前页码及总页数
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setVerticalAlignment(Element.ALIGN_CENTER);
			cell.setColspan(2);
			cell.setRowspan(2);
			// The title spans two columns and two rows, so the page-number text and getTotalPage()
			// image complete row 1, and the barcode then takes columns 3 and 4 of rows 2 and 3.
			cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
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
			cell.setRowspan(2);
			PdfContentByte cb1 = writer.getDirectContentUnder();
			Barcode128 code128_1 = new Barcode128();
			// Code 128 of TBNo_, drawn with default colours through the under-content.
			code128_1.setCode(head.getString("TBNo_"));
			code128_1.setBarHeight(12);
			Image image = code128_1.createImageWithBarcode(cb1, null, null);
			cell.setImage(image);
			table.addCell(cell);

			// 主备注
			cell = new PdfPCell();
			// The head remark fills row 3 beside the barcode's second row, closing that two-row
			// block.
			cell.setPaddingTop(0f);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font10));
			cell.setColspan(2);
			table.addCell(cell);

			// 结算单位 日期 仓别
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			// One full-width line holds the settlement party, date, warehouse, management number
			// and logistics number, separated by full-width spaces.
			String text = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　管理编号：%s　物流单号：%s"), head.getString("CusName_"),
					head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"),
					head.getString("FastMail_"));

			cell.setPhrase(new Paragraph(text, font10));
			table.addCell(cell);

			// The settlement cell is added again with new text and zero top padding; the copy
			// already added keeps its own settings.
			cell.setPaddingTop(0f);
			cell.setPhrase(
					new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s"), head.getString("RecName_"),
							head.getString("Contact_"), head.getString("Tel1_")), font10));
			table.addCell(cell);

			// 送货地址
			cell = new PdfPCell();
			cell.setColspan(4);
			cell.setPadding(1);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), font10));
			table.addCell(cell);

			// Address, remark and payment terms reuse one padded, full-width cell, and each
			// addCell takes a copy carrying the new text.
			cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), font10));
			table.addCell(cell);

			if (!corpNo.equals("171005") && !corpNo.equals("201006")) {
				cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), font10));
				table.addCell(cell);
			}

			// Rows 0 to 8 are the nine rows built when the payment-terms line is added. The table
			// is drawn at the left margin with its top 10 units below the page edge, over the page
			// content.
			table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
					writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}

	}

}
