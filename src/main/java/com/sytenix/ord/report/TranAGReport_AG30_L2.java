/*
 * Builds the PDF for a sales-return slip through the AbstractTranReport hooks: initColumns
 * declares the eight body columns, outputTableSum appends a totals row under the body rows,
 * outputReportFoot returns a preparer line, and onEndPage draws a header at the end of each page.
 * All of them read the template's data set. Its head row supplies the company, customer, return
 * number, date and user fields, and its detail rows feed the column totals. The header is written
 * at a fixed position near the top of the page, and the constructor's top margin pushes the body
 * down below it.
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

public class TranAGReport_AG30_L2 extends AbstractTranReport {
	
	/**
	 * Configures the inherited template. The translated slip title becomes the file name, which
	 * onEndPage also prints as the header's second line. A top margin of 92 keeps the body clear
	 * of the header that onEndPage draws, and the page is set to 216 wide by 139 high.
	 */
	public TranAGReport_AG30_L2(HttpServletResponse response) {
		super(response);

		// 定义表名称
		getTemplate().setFileName(Lang.as("销货退回单"));
		getTemplate().setMarginTop(92);

		// 定义页面大小
		getTemplate().setPageWidth(216);
		getTemplate().setPageHeight(139);
	}

	@Override
	public void initColumns(PrintTemplate template) {

		// Column order fixes the cell order that outputTableSum must follow: its three-column
		// label covers 序, 料品编号 and 品名规格, so the Num_ total lands under 数量.
		template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
		template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 8));
		template.addColumn(new StringColumn("Desc_", Lang.as("品名规格"), 18));
		template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
		template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
		template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
		template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
		template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
	}
	
	@Override
	public void outputTableSum(PdfPTable tableBody) {

		// One cell object is reused for every cell of the totals row. Alignment and colspan stay
		// as last set, which is why each later step sets colspan back to 1 after the three-column
		// label.
		PdfPCell cell = this.createDataCell();
		
		// Totals Num_ and OriAmount_ over the data set's rows, and run() must be called before
		// getDouble. For example, rows with Num_ 2 and 3.5 give 5.5, which is then formatted with
		// the pattern #.##.
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		sum.addField(new String[] { "Num_", "OriAmount_" });
		sum.run();
		
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
		cell.setColspan(3);
		tableBody.addCell(cell);

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		// Empty cells under 单位 and 单价 keep the totals aligned under their own columns, and the
		// centre alignment set above still applies to them.
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		// A blank cell under 备注 closes the eight-column row (3 + 1 + 1 + 1 + 1 + 1).
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		
	}

	/**
	 * Returns a full-width, one-column table with a single borderless, right-aligned cell showing
	 * the preparer from the head row's AppUser_. setKeepTogether asks iText to keep the table on
	 * one page.
	 */
	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		PdfPTable tableFoot = new PdfPTable(1);
		tableFoot.setWidthPercentage(100);
		tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
		tableFoot.setKeepTogether(true);

		PdfPCell cell = new PdfPCell();

		DataRow dataRow = dataSet.head();

		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);
		cell.setPaddingTop(5);

		cell.setPhrase(new Paragraph(String.format(Lang.as("制表：%s"), dataRow.getString("AppUser_")), getFont10()));
		tableFoot.addCell(cell);

		return tableFoot;
	}

	/**
	 * Builds the header as a five-column table as wide as the page minus both margins, with
	 * relative widths 19:15:7:12:2. Rows hold the company name beside the report code, then the
	 * page number and the getTotalPage() image, then the file name beside the TBNo_ barcode, and
	 * last the customer, return number and date. Any exception is rethrown wrapped in
	 * ExceptionConverter.
	 */
	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			// Sizes do not follow the variable names: title_font8 is 10 point, title_font10 and
			// title_font11 are 8 point, and title_font12 is 16 point.
			Font title_font8 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font title_font10 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font title_font11 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font title_font12 = new Font(getChineseFont(), 16, Font.NORMAL);
			DataRow dataHead = this.getTemplate().dataSet().head();

			PdfPTable title = new PdfPTable(5);
			title.getDefaultCell().setMinimumHeight(5);
			title.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
					- getTemplate().getMarginRight());
			title.setWidths(new int[] { 19, 15, 7, 12, 2 });

			PdfPCell cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(dataHead.getString("CorpName_"), title_font12));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			// The company name spans three columns and two rows, so the second row starts at the
			// fourth column.
			cell.setPaddingLeft(72f);
			cell.setColspan(3);
			cell.setRowspan(2);
			title.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("AG30-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", title_font11));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setColspan(2);
			title.addCell(cell);

			// This page-number cell takes the fourth column of the second row, because the
			// company-name rowspan still covers the first three columns.
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), title_font10));
			title.addCell(cell);

			PdfPCell c = new PdfPCell(Image.getInstance(getTotalPage()));
			c.setBorder(Rectangle.UNDEFINED);
			c.setRight(0);
			title.addCell(c);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setColspan(3);
			cell.setPaddingLeft(72f);
			cell.setPhrase(new Paragraph(getTemplate().getFileName(), title_font12));
			title.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			cell.setPaddingLeft(6f);

			PdfContentByte cb = writer.getDirectContentUnder();
			// Encodes the head row's return number TBNo_ as a Code 128 barcode with bar height 12.
			// The barcode image then fills the last two columns beside the file name.
			Barcode128 code128 = new Barcode128();
			code128.setCode(dataHead.getString("TBNo_")); // 条码内容
			code128.setBarHeight(12);

			Image image = code128.createImageWithBarcode(cb, null, null); // 生成条码图片
			cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), getPageNumFont()));
			cell.setImage(image);
			title.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(String.format(Lang.as("退货客户 ：%s "),
					dataHead.getString("CusName_")), title_font8));
			title.addCell(cell);

			// Reusing the customer cell gives the return number the same border and font. The date
			// cell then spans three columns, so this row totals five (1 + 1 + 3).
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph(String.format(Lang.as("退货单号 ：%s"),
					dataHead.getString("TBNo_")), title_font8));
			title.addCell(cell);

			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(3);
			cell.setPhrase(new Paragraph(String.format(Lang.as("退货日期 ：%s"),
					dataHead.getFastDate("TBDate_")), title_font8));
			title.addCell(cell);
			// Writes from row 0 onto the direct content, with the table's top-left corner at the
			// left margin and 20 below the page's top edge, outside the body flow.
			title.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
					writer.getDirectContent());

		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}
	}
}
