/*
 * Produces the PDF for a sales-return slip on a 216 by 279 page through the AbstractTranReport
 * hooks. initColumns declares the body columns, and onEndPage draws a header on each page.
 * outputTableSum adds a totals row, and outputReportFoot returns a row of signature and user
 * fields. The head row of the template's data set feeds the header and footer, while the detail
 * rows feed the totals. The 110 top margin set in the constructor keeps the body below the header
 * block, which has eight rows.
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

public class TranAGReport_AG31_L2 extends AbstractTranReport {

	   /**
	    * Sets the translated title as the file name, which the header appends to the company name,
	    * plus the page size and a top margin that leaves room for the taller header.
	    */
	   public TranAGReport_AG31_L2(HttpServletResponse response) {
	       super(response);
	       
	       //定义表名称 
	       getTemplate().setFileName(Lang.as("销售退货单"));
	       
	       //定义页面大小
	       getTemplate().setPageWidth(216);
	       getTemplate().setPageHeight(279);
	       getTemplate().setMarginTop(110);
	   }

	   @Override
	   public void initColumns(PrintTemplate template) {

	       template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
	       // Description and specification share one left-aligned column built from Desc_ and
	       // Spec_. DefaultCW_ fills the 储位 column before the remarks.
	       template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
	       template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
	       template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
	       template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
	       template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
	       template.addColumn(new StringColumn("DefaultCW_", Lang.as("储位"), 4));
	       template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
	   }
	   
		/**
		 * Lays out a four-column header with relative widths 19:15:13:2, sized to the page width
		 * minus both margins. From top to bottom it holds the report code, the title with the page
		 * number and total-page image, and the TBNo_ barcode beside a spacer. Below these come
		 * full-width lines for settlement, receiver, remarks and the logistics number. Any
		 * exception is rethrown wrapped in ExceptionConverter.
		 */
		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			try {
				// Sizes do not follow the variable names: title_font8 is 10 point, title_font10
				// and title_font11 are 8 point, and title_font12 is 16 point.
				Font title_font8 = new Font(getChineseFont(), 10, Font.NORMAL);
				Font title_font10 = new Font(getChineseFont(), 8, Font.NORMAL);
				Font title_font11 = new Font(getChineseFont(), 8, Font.NORMAL);
				Font title_font12 = new Font(getChineseFont(), 16, Font.NORMAL);
				DataRow headData = this.getTemplate().dataSet().head();

				PdfPTable title = new PdfPTable(4);
				title.getDefaultCell().setMinimumHeight(5);
				title.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
						- this.getTemplate().getMarginRight());
				title.setWidths(new int[] { 19, 15, 13, 2 });
				
				PdfPCell cell = new PdfPCell();
				cell.setPaddingTop(0);
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setPhrase(new Paragraph("AG31-L2  "+MyConfig.product().pdfSysName()+" 0000-00000000", title_font11));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setColspan(4);
				title.addCell(cell);

				cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setHorizontalAlignment(Element.ALIGN_TOP);
				cell.setColspan(2);
				cell.setRowspan(2);
				// The title joins the company name and the file name in one cell spanning two
				// columns and two rows. The page number and the total-page image therefore fill
				// columns three and four.
				cell.setPhrase(new Paragraph(headData.getString("CorpName_") + this.getTemplate().getFileName(), title_font12));
				title.addCell(cell);

				cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), title_font10));
				title.addCell(cell);
				
				PdfPCell c = new PdfPCell(Image.getInstance(getTotalPage()));
				c.setBorder(Rectangle.UNDEFINED);
				c.setRight(0);
				title.addCell(c);
				
				// Because the title's rowspan still holds the first two columns, the barcode cell
				// lands in columns three and four of the third row and spans two rows itself.
				cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setColspan(2);
				cell.setRowspan(2);

				PdfContentByte cb = writer.getDirectContentUnder();
				Barcode128 code128 = new Barcode128();
				code128.setCode(headData.getString("TBNo_")); // 条码内容
				code128.setBarHeight(12);

				Image image = code128.createImageWithBarcode(cb, null, null); // 生成条码图片
				cell.setImage(image);
				title.addCell(cell);
				
				// This blank spacer, at least 12 high, fills the first two columns of the fourth
				// row beside the lower half of the barcode.
				cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setColspan(2);
				cell.setMinimumHeight(12);		
				cell.setPhrase(new Paragraph("", title_font10));
				title.addCell(cell);

				cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setColspan(4);
				cell.setPadding(1);
				// A top padding of -10 pulls the settlement line (customer, date, warehouse and
				// management number) up toward the barcode rows.
				cell.setPaddingTop(-10);
				String content = String.format(Lang.as("结算单位：%s 日期：%s 仓别：%s 管理编号：%s"), 
						headData.getString("CusName_"), headData.getFastDate("TBDate_"), headData.getString("WHCode_"),headData.getString("ManageNo_"));
				cell.setPhrase(new Paragraph(content, title_font8));
				title.addCell(cell);

				cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setColspan(4);
				cell.setPadding(1);
				// When CorpNo_ equals this literal, the receiver line leaves out the phone Tel1_;
				// any other value prints the receiver name, contact and phone.
				if ("171003".equals(headData.getString("CorpNo_"))) {
					cell.setPhrase(new Paragraph(String.format(Lang.as("收货单位：%s %s"), headData.getString("RecName_"),
							headData.getString("Contact_")), title_font8));
				} else {
					cell.setPhrase(new Paragraph(String.format(Lang.as("收货单位：%s %s %s "), headData.getString("RecName_"),
						headData.getString("Contact_"), headData.getString("Tel1_")), title_font8));
				}
				title.addCell(cell);

				cell = new PdfPCell();
				cell.setColspan(4);
				cell.setPadding(1);
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setPhrase(
						new Paragraph(String.format(Lang.as("备注说明：%s"), headData.getString("Remark_")), title_font8));
				title.addCell(cell);

				cell = new PdfPCell();
				cell.setBorder(Rectangle.UNDEFINED);
				cell.setColspan(4);
				cell.setPadding(1);
				cell.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s"),headData.getString("FastMail_")), title_font8));
				title.addCell(cell);

				// Writes from row 0 onto the direct content, with the table's top-left corner at
				// the left margin and 10 below the page's top edge.
				title.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
						writer.getDirectContent());
			} catch (Exception de) {
				throw new ExceptionConverter(de);
			}
		}

		@Override
		public void outputTableSum(PdfPTable tableBody) {

			// One cell is reused for every totals cell, so alignment and colspan carry over until
			// changed. The label spans 序 and 品名规格, putting the Num_ total under 数量. Blanks follow
			// under 单位 and 单价, then the OriAmount_ total under 金额, then blank cells after it.
			PdfPCell cell = this.createDataCell();
					
			// run() computes the Num_ and OriAmount_ totals over the data set's rows before
			// getDouble reads them. For example, OriAmount_ values 10 and 2.25 give 12.25,
			// formatted with the pattern #.##.
			SumRecord sum = new SumRecord(getTemplate().dataSet());
			sum.addField(new String[] { "Num_", "OriAmount_" });
			sum.run();
			
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
			cell.setColspan(2);
			tableBody.addCell(cell);

			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
			cell.setColspan(1);
			tableBody.addCell(cell);
			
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

		/**
		 * Returns a full-width, five-column row that keeps together on one page. The 审核 and 备货
		 * cells print labels with no value, followed by salesperson SalesName_, print user
		 * PrintUser_ and preparer AppUser_ from the head row. The single cell2 object carries its
		 * borderless style to all five cells.
		 */
		@Override
		public PdfPTable outputReportFoot(DataSet ds) {
	        PdfPTable tableFoot = new PdfPTable(5);
	        tableFoot.setWidthPercentage(100);
	        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
	        tableFoot.setKeepTogether(true);

	        DataRow headData = ds.head();
	        PdfPCell cell2 = new PdfPCell();
	        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
	        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
	        cell2.setBorder(Rectangle.UNDEFINED);
	        cell2.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
	        tableFoot.addCell(cell2);

	        cell2.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
	        tableFoot.addCell(cell2);

	        cell2.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), headData.getString("SalesName_")), getFont10()));
	        tableFoot.addCell(cell2);

	        cell2.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), headData.getString("PrintUser_")), getFont10()));
	        tableFoot.addCell(cell2);

	        cell2.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), headData.getString("AppUser_")), getFont10()));
	        tableFoot.addCell(cell2);

	        return tableFoot;	    
		}
}
