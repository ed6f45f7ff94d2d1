/*
 * Renders a shipping document as a PDF through AbstractTranReport: the constructor sizes the page,
 * initColumns defines nine body columns, outputTableSum appends a totals row, outputReportFoot
 * builds a footer that ends in a configured image, and onEndPage draws the header on each page.
 * The header and footer read the head row of the template data set, and the totals are summed over
 * its records. The header is written at fixed coordinates from the page top, so the top margin is
 * what keeps the body below it.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.my.forms.ui.config.ImageConfig;

public class TranBCReport_BC105_L1 extends AbstractTranReport {

	public TranBCReport_BC105_L1(HttpServletResponse response) {
		super(response);
		// 配置报表信息
		this.getTemplate().setFileName(Lang.as("出货单"));
		this.getTemplate().setPageWidth(216);
		this.getTemplate().setPageHeight(279);
		this.getTemplate().setMarginTop(135);
	}
	
	/**
	 * Nine columns with relative widths 2, 18, 3, 3, 3, 3, 3, 3, 10; the totals row emits one cell
	 * per column in this order, so the two must change together.
	 */
	@Override
	public void initColumns(PrintTemplate template) {
		template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, 
			Lang.as("品名规格"), 18).setAlign("center"));
		template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
		template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
		template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
		template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
		template.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 3));
		template.addColumn(new NumberColumn("PackageNum_", Lang.as("件数"), 3));
		template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("center"));
	}

	/**
	 * Totals Num_ and OriAmount_ over all template records, then fills the row as the label (two
	 * columns), the quantity total, two blanks, the amount total and three blanks: 2 + 7 = 9 cells
	 * for nine columns.
	 */
	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// 此处将资料区最后添加汇总行
		PdfPCell cell = createDataCell();
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		sum.addField("Num_", "OriAmount_");
		sum.run();
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
		cell.setColspan(2);
		tableBody.addCell(cell);

		// The same cell object is reused, so this center alignment holds for every later cell, and
		// colspan must be reset to 1 after the label.
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", this.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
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
	}

	/**
	 * Builds the footer from the head row: a remark line, five sign-off entries, AppDate_ under
	 * the last entry, and a full-width image; the try block is needed because loading the image
	 * can throw checked exceptions.
	 */
	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		try {
			PdfPTable table = new PdfPTable(5);
			table.setWidthPercentage(100);
			table.setHorizontalAlignment(Element.ALIGN_LEFT);
			// Keeping the table together moves the whole footer, image included, to the next page
			// instead of splitting it.
			table.setKeepTogether(true);
			DataRow head = dataSet.head();
			
			PdfPCell cell = new PdfPCell();
			cell.setHorizontalAlignment(4);
			cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			cell.setBorder(-1);
			cell.setPaddingTop(4.0F);
			cell.setColspan(5); 
			cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setHorizontalAlignment(4);
			cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			cell.setBorder(-1);
			// This 10-point top padding is shared by all five sign-off entries, since the cell is
			// reused and only its phrase changes; the values come from SalesName, PrintUser_ and
			// AppUser_.
			cell.setPaddingTop(10.0F);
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
			
			// The blank four-column cell pushes the next cell into column five, so AppDate_ prints
			// directly under the creator entry; that next cell reuses this object, keeping its
			// border setting and resetting colspan to 1.
			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(4); 
			cell.setPhrase(new Paragraph(" ", this.getFont10())); 
			table.addCell(cell);
			
			cell.setColspan(1); 
			cell.setPhrase(new Paragraph(head.getString("AppDate_"), this.getFont10())); 
			table.addCell(cell);
			
			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setColspan(5);
			// The image is looked up through the ImageConfig bean; its cell spans all five columns
			// at a fixed height of 200 points.
			ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
			com.itextpdf.text.Image image = com.itextpdf.text.Image.getInstance(imageConfig.Report_icode_172005());
			cell.setFixedHeight(200);
			cell.setImage(image);
			table.addCell(cell);

			return table;
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			// 基本字型设定
			Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
			DataRow head = this.getTemplate().dataSet().head();

			// ---------------------------- 表头区 ---------------------------
			PdfPTable table = new PdfPTable(4);
			// The widths below run 19:15:13:3 of the printable width (page width minus both
			// margins), so a 500-point width gives 190, 150, 130 and 30 points.
			table.getDefaultCell().setMinimumHeight(5F);
			// 设置输出表格的宽度
			table.setTotalWidth(
				(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight()));
			// 设置每列的宽度比例,此比例自动计算为百分比
			table.setWidths(new int[] { 19, 15, 13, 3});

			// 表头第一行：
			PdfPCell cell = new PdfPCell();
			cell.setPaddingTop(5);
			cell.setBorder(-1);
			cell.setPhrase(new Paragraph(Lang.as("BC105-L1  示例系统  0000-00000000"), f8_1));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setColspan(4);
			table.addCell(cell);

			// 表头第二行：
			PdfPCell cell2_1 = new PdfPCell();
			cell2_1.setBorder(-1);
			cell2_1.setHorizontalAlignment(4);
			cell2_1.setColspan(2);
			// The title covers columns 0-1 over two rows, so the page counter fills the rest of
			// this row and the barcode added later lands in columns 2-3 of the next row, beside
			// the head remark.
			cell2_1.setRowspan(2);
			cell2_1.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
			table.addCell(cell2_1);
			// 显示当前页数与总页数
			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
			cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
			table.addCell(cell);
			cell = new PdfPCell(com.itextpdf.text.Image.getInstance(this.getTotalPage()));
			cell.setBorder(-1);
			cell.setRight(0);
			table.addCell(cell);
			// 显示条形码
			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(2);
			cell.setRowspan(2);
			// The barcode encodes TBNo_ as Code 128 with a bar height of 15 and is created against
			// the writer's under-content layer.
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			code128.setCode(head.getString("TBNo_")); // 条码内容
			code128.setBarHeight(15); // 条码高度
			Image image = code128.createImageWithBarcode(cb, null, null);
			cell.setImage(image);
			table.addCell(cell);
			
			// 备注
			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(2);
			cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
			table.addCell(cell);

			// 结算单位
			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(4);
			cell.setPadding(1);
			// setPadding(1) sets all four sides first, then the negative top padding overrides
			// only the top, pulling the settlement line up; calling them in the other order would
			// lose the -5.
			cell.setPaddingTop(-5);
			String text = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　 管理编号：%s"),
					head.getString("CusName_"),
					head.getFastDate("TBDate_"),
					head.getString("WHCode_"),
					head.getString("ManageNo_"));
			cell.setPhrase(new Paragraph(text, f10));
			table.addCell(cell);
			
			// 收货客户与物流单号
			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(2);
			cell.setPadding(1);
			text = String.format(Lang.as("收货客户：%s　%s　%s　"), head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_"));
			cell.setPhrase(new Paragraph(text, f10));
			table.addCell(cell);
			text = String.format(Lang.as("物流单号：%s　"), head.getString("FastMail_"));
			cell.setPhrase(new Paragraph(text, f10));
			table.addCell(cell);

			// 收货地址
			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(4);
			cell.setPaddingTop(-2);
			cell.setPadding(1);
			text = String.format(Lang.as("收货地址：%s"), head.getString("Address_"));
			cell.setPhrase(new Paragraph(text, f10));
			table.addCell(cell);

			// 备注说明
			cell = new PdfPCell();
			cell.setColspan(4);
			cell.setPadding(1);
			cell.setBorder(-1);
			text = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
			cell.setPhrase(new Paragraph(text, f10));
			table.addCell(cell);

			// 付款条件
			cell = new PdfPCell();
			cell.setColspan(4);
			cell.setPadding(1);
			cell.setBorder(-1);
			// Payment terms are the ninth header row; writeSelectedRows below draws rows 0 up to
			// 10 at the left margin, 5 points below the page top, so any rows beyond ten would not
			// be drawn.
			text = String.format(Lang.as("付款条件：%s"), head.getString("PayType"));
			cell.setPhrase(new Paragraph(text, f10));
			table.addCell(cell);
			

		// 写入页面，固定在PDF的坐标，直接写入直接内容
		table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5,
			writer.getDirectContent());
		} catch (Exception de) {
			// The page-event method declares no checked exceptions, so any failure is rethrown
			// wrapped in ExceptionConverter.
			throw new ExceptionConverter(de);
		}
	}
}
