/*
 * Renders a variant retail slip as a PDF on a 210 by 148 page through AbstractTranReport, with
 * seven body columns, a totals row, a sign-off footer and a header that onEndPage draws at a fixed
 * position on each page. The flow mirrors the BE10-L2 slip in this package. Here, however, the
 * header adds a head-remark row and moves the logistics number onto the settlement line, which is
 * why the top margin is 155 rather than 120. The footer has only the sign-off row.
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

public class TranBE17_A4_Report extends AbstractTranReport {

	public TranBE17_A4_Report(HttpServletResponse resp) {
		super(resp);
		this.getTemplate().setPageWidth(210);
		this.getTemplate().setPageHeight(148);
		// The margin must stay at least as tall as the eight header rows drawn absolutely in
		// onEndPage, or body rows would overlap them.
		this.getTemplate().setMarginTop(155);
		this.getTemplate().setFileName(Lang.as("零售单（庆隆定制）"));
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// Num_ is third and OriAmount_ is sixth; outputTableSum places its two totals at these
		// positions.
		template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 20).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
		template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
		template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
		template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
		template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
	}

	/**
	 * 单据尾部
	 */
	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		// Five columns hold exactly the five sign-off cells; keepTogether asks iText not to split
		// the block across pages.
		PdfPTable table = new PdfPTable(5);
		table.setWidthPercentage(100); // 宽度
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);

		DataRow head = dataSet.head();

		// 单据签收
		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);
		cell.setPaddingTop(2);
		// The same cell is reused, and addCell copies it, so border, padding and colspan 1 carry
		// over while only the phrase changes.
		cell.setColspan(1);
		cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), this.getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
		table.addCell(cell);

		return table;
	}

	/**
	 * 每页打印单据表头
	 */
	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
			Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
			Font font8Sys = new Font(this.getChineseFont(), 8, Font.NORMAL);
			Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

			PdfPCell cell;
			// Every header field reads the head row of the template's dataset.
			DataRow head = this.getTemplate().dataSet().head();

			PdfPTable table = new PdfPTable(4);
			table.getDefaultCell().setMinimumHeight(5);
			table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
					- this.getTemplate().getMarginRight());
			// Same four-column grid as the BE10-L2 header. The explicit total width, page width
			// minus both margins, is needed because the table is written absolutely; the weights
			// 19:15:13:2 sum to 49.
			table.setWidths(new int[] { 19, 15, 13, 2 });

			// 系统说明
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("BE10-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", font8Sys));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setColspan(4);
			table.addCell(cell);

			// 打印公司名称
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_TOP);
			cell.setColspan(2);
			cell.setRowspan(2);
			// Only the company name is shown; the file name set in the constructor is not
			// appended.
			cell.setPhrase(new Paragraph(head.getString("CorpName_"), font18));
			table.addCell(cell);
			// 打印页码
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell.setPhrase(new Paragraph(Lang.as("页码：第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
			table.addCell(cell);
			// 打印总页数
			cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setRight(0);
			table.addCell(cell);

			// 打印条码
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			cell.setRowspan(2);
			// Right padding of 30 keeps the barcode clear of the right edge of columns 3–4.
			cell.setPaddingRight(30);
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			code128.setCode(head.getString("TBNo_"));
			code128.setBarHeight(12);
			// Null colours leave iText's defaults, and the bars encode TBNo_.
			Image image = code128.createImageWithBarcode(cb, null, null);
			cell.setImage(image);
			table.addCell(cell);

			// 表头备注
			cell = new PdfPCell();
			// The head remark fills columns 1–2 of row 4, beside the barcode's second row; a
			// minimum height of 12 keeps the row from collapsing when HeadRemark is empty.
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(2);
			cell.setMinimumHeight(12);
			cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
			table.addCell(cell);

			// 结算单位, 日期, 仓别, 管理编号, 物流单号
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell.setColspan(4);
			cell.setPadding(1);
			// Full-width row 5: the logistics number follows the settlement fields after a run of
			// full-width spaces.
			String s = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　管理编号：%s　　　　　物流单号：%s"), head.getString("CusName_"),
					head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"),
					head.getString("FastMail_"));
			cell.setPhrase(new Paragraph(s, font10));
			table.addCell(cell);

			// 收货客户信息
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			cell.setPadding(1);
			s = String.format(Lang.as("收货客户：%s　%s　%s"), head.getString("RecName_"), head.getString("Contact_"),
					head.getString("Tel1_"));
			cell.setPhrase(new Paragraph(s, font10));
			table.addCell(cell);

			// 配送地址
			cell = new PdfPCell();
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setColspan(4);
			cell.setPadding(1);
			cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), font10));
			table.addCell(cell);

			// 备注说明
			cell = new PdfPCell();
			// Row 8 is the last row built, so the later call asking for rows 0 to 10 draws all
			// eight.
			cell.setColspan(4);
			cell.setPadding(1);
			cell.setBorder(Rectangle.UNDEFINED);
			s = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
			cell.setPhrase(new Paragraph(s, font10));
			table.addCell(cell);

			// 选择 10 行，从坐标 ( marginLeft, pageHeight - 20 ) 开始写入
			table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
					writer.getDirectContent());
		} catch (Exception ex) {
			// onEndPage cannot throw checked exceptions, so the exceptions from setWidths,
			// Image.getInstance and barcode building are wrapped in the unchecked
			// ExceptionConverter.
			throw new ExceptionConverter(ex);
		}
	}

	/**
	 * 设置自定义的列合计值
	 */
	@Override
	public void outputTableSum(PdfPTable writeSum) {
		// The data cell is reused for each total; colspan is reset to 1 after the two-column label
		// so later cells do not also span two columns.
		PdfPCell cell = createDataCell();
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		// SumRecord totals Num_ and OriAmount_ across the dataset; the totals are read only after
		// run().
		sum.addField("Num_", "OriAmount_");
		sum.run();

		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
		cell.setColspan(2);
		writeSum.addCell(cell);

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		// Formatted with #.##; for example, quantities 4 and 2.25 give 6.25.
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
		cell.setColspan(1);
		writeSum.addCell(cell);

		// Two blanks cover Unit_ and OriUP_, so the amount total falls under OriAmount_, the sixth
		// column.
		cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		writeSum.addCell(cell);

		cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		writeSum.addCell(cell);

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
		cell.setColspan(1);
		writeSum.addCell(cell);

		cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		writeSum.addCell(cell);

		cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		writeSum.addCell(cell);

		cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		writeSum.addCell(cell);
	}

}
