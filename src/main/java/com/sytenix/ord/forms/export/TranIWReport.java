/*
 * Builds the PDF print form for a cloud-warehouse purchase request on top of AbstractTranReport.
 * initColumns declares the nine item columns, and outputTableSum appends a totals row that must
 * line up with them. outputReportFoot returns a signature block. onEndPage redraws a header table
 * at fixed coordinates on every page, with the title, page number, a barcode of tb_no_ and
 * supplier details. All three blocks read the head row of the template's data set.
 */
package com.sytenix.ord.forms.export;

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

public class TranIWReport extends AbstractTranReport {

	/**
	 * The top margin of 130 keeps the body table below the header that onEndPage writes at
	 * absolute positions near the page top.
	 */
	public TranIWReport(HttpServletResponse res) {
		super(res);
		getTemplate().setFileName(Lang.as("云仓采购申请单"));
		getTemplate().setMarginTop(130);
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// Widths are relative weights. outputTableSum must fill exactly these nine columns in its
		// summary row. 品名规格 merges desc_ and spec_ into one left-aligned cell.
		template.addColumn(new StringColumn("it_", Lang.as("序"), 2));
		template.addColumn(
				new ComplexColumn(new String[] { "desc_", "spec_" }, Lang.as("品名规格"), 16).setAlign("left"));
		template.addColumn(new NumberColumn("CurStock", Lang.as("仓存量"), 4));
		template.addColumn(new NumberColumn("num_", Lang.as("数量"), 4));
		template.addColumn(new StringColumn("unit_", Lang.as("单位"), 3));
		template.addColumn(new NumberColumn("ori_up_", Lang.as("单价"), 4));
		template.addColumn(new NumberColumn("ori_amount_", Lang.as("金额"), 4));
		template.addColumn(new NumberColumn("num1_", Lang.as("件数"), 3));
		template.addColumn(new StringColumn("remark_", Lang.as("备注"), 10).setAlign("left"));
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// One cell object is reconfigured and added again and again, so alignment and colspan
		// carry over to the next cell unless they are set again.
		PdfPCell cell = this.createDataCell();
		// SumRecord adds num_ and ori_amount_ over all data rows. run must come before the
		// getDouble reads.
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		sum.addField("num_", "ori_amount_");
		sum.run();

		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
		// The label spans 序, 品名规格 and 仓存量, so the quantity total falls under 数量. Three plus six
		// single cells makes nine, matching initColumns.
		cell.setColspan(3);
		tableBody.addCell(cell);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("num_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		// These two blanks sit under 单位 and 单价, which are not summed.
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("ori_amount_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		// Blank cells under 件数 and 备注 complete the nine-column row.
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
	}

	@Override
	public PdfPTable outputReportFoot(DataSet ds) {
		// Five equal slots across the full width. Keep-together stops the signature row from
		// splitting across a page break.
		PdfPTable table = new PdfPTable(5);
		table.setWidthPercentage(100f);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);
		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);
		cell.setPaddingTop(5f);

		cell.setColspan(1);
		// create_name_ from the head row fills both the buyer slot and the maker slot.
		DataRow head = ds.head();
		cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(Lang.as("采购经理："), getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format(Lang.as("采购人：%s"), head.getString("create_name_")), getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("create_name_")), getFont10()));
		table.addCell(cell);
		return table;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			// The sizes do not follow the variable names: f8 is 10 points, f16 and f8_1 are 8, and
			// f18 is 16.
			Font f8 = new Font(this.getChineseFont(), 10, Font.NORMAL);
			Font f16 = new Font(this.getChineseFont(), 8, Font.NORMAL);
			Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
			Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
			DataRow head = getTemplate().dataSet().head();

			// 创建表格
			PdfPTable table = new PdfPTable(4);
			// 设置表格的整体宽度
			table.getDefaultCell().setMinimumHeight(5f);
			table.setTotalWidth(
					document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
			// Weights 19:15:13:2 sum to 49, so the last column gets 2/49, about 4%, of the
			// printable width. That column holds the total-page image beside the page number.
			table.setWidths(new int[] { 19, 15, 13, 2 });
			{
				PdfPCell cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setPhrase(new Paragraph("IW01-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setColspan(4);
				table.addCell(cell);
			}
			{
				PdfPCell cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setHorizontalAlignment(Element.ALIGN_TOP);
				// 设置单元格跨越 2 列
				cell.setColspan(2);
				// 设置单元格跨越 2 排
				cell.setRowspan(2);
				// The title spans columns 0–1 over two rows. The page-number and total-page cells
				// fill columns 2–3 of its first row.
				cell.setPhrase(new Paragraph(head.getString("OurCorpName_") + getTemplate().getFileName(), f18));
				table.addCell(cell);
			}
			{
				PdfPCell cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f16));
				table.addCell(cell);
			}
			{
				PdfPCell cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setRight(0);
				table.addCell(cell);
			}
			{
				PdfPCell cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setColspan(2);
				cell.setRowspan(2);
				// The barcode encodes tb_no_ as Code 128. It takes columns 2–3 for two rows,
				// beside the title's second row and the HeadRemark row below it.
				PdfContentByte cb = writer.getDirectContentUnder();

				Barcode128 code128 = new Barcode128();
				code128.setCode(head.getString("tb_no_"));
				code128.setBarHeight(12f);
				Image code128Image = code128.createImageWithBarcode(cb, null, null);
				cell.setImage(code128Image);
				table.addCell(cell);
			}
			{
				PdfPCell cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setColspan(2);
				cell.setMinimumHeight(12f);
				// HeadRemark goes in columns 0–1 under the title, with a minimum height of 12 so
				// that row keeps some height even when the remark is empty.
				cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f16));
				table.addCell(cell);
			}
			{
				PdfPCell cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setColspan(4);
				cell.setPadding(1.0f);
				// The four lines from here on span all four columns with padding 1. supName
				// appears both as settlement unit and, in the next line, as shipping supplier.
				String text = "结算单位：%s  日期：%s 仓别：%s  管理编号：%s";
				cell.setPhrase(new Paragraph(String.format(Lang.as(text), head.getString("supName"),
						head.getFastDate("tb_date_"), head.getString("wh_code_"), head.getString("manage_no_")), f8));
				table.addCell(cell);
			}
			{
				PdfPCell cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setColspan(4);
				cell.setPadding(1.0f);
				cell.setPhrase(new Paragraph(String.format(Lang.as("发货供应商：%s %s %s"), head.getString("supName"),
						head.getString("Contact_"), head.getString("Tel_")), f8));
				table.addCell(cell);
			}
			{
				PdfPCell cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setColspan(4);
				cell.setPadding(1.0f);
				cell.setPhrase(
						new Paragraph(String.format(Lang.as("供应商地址：%s"), head.getString("OurAddress_")), f8));
				table.addCell(cell);
			}
			{
				PdfPCell cell = new PdfPCell();
				cell.setColspan(4);
				cell.setPadding(1.0f);
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("remark_")), f8));
				table.addCell(cell);
			}
			// Rows from index 0 up to, but not including, 9 cover the eight rows built above. The
			// table is placed at the left margin with its top 20 units below the page top.
			table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20f,
					writer.getDirectContent());
		} catch (Exception de) {
			// onEndPage cannot declare checked exceptions, so font, image or barcode failures are
			// rethrown unchecked through ExceptionConverter.
			throw new ExceptionConverter(de);
		}
	}
}
