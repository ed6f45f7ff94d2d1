/*
 * Builds a PDF pending-order list with English column headings, a 56-point top margin and
 * setBroadwise(true) on the template. It defines nine body columns, adds no summary row, and
 * returns a seven-column foot table with no cells. onEndPage draws a single boxed two-line title
 * in the top margin of each page.
 */
package com.sytenix.ord.forms;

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
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranOrdPlanReport_CASABAWA extends AbstractTranReport {

	public TranOrdPlanReport_CASABAWA(HttpServletResponse response) {
		super(response);
		getTemplate().setFileName(Lang.as("业务订单明细"));
		getTemplate().setMarginTop(56);
		getTemplate().setBroadwise(true);
	}

	@Override
    public void initColumns(PrintTemplate template) {
		// Desc_ and Spec_ share one left-aligned cell; at 16 it is the widest of the nine columns,
		// whose widths sum to 59.
		template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "style no#/description", 16).setAlign("left"));
		template.addColumn(new StringColumn("ManageNo_", "WS#", 8));
		template.addColumn(new StringColumn("Unit_", "Unit", 3));
        template.addColumn(new NumberColumn("OriUP_", "FOB Price", 4));
		template.addColumn(new NumberColumn("OriAmount_", "Amount", 3));
        template.addColumn(new DateColumn("TBDate_", "order date", 4));
		template.addColumn(new DateColumn("OutDate_", "Delivery date", 5));
        template.addColumn(new StringColumn("Remark_", "remark", 8));
		template.addColumn(new StringColumn("PDFImageUrl_", "picture", 8));
    }

	@Override
    public void outputTableSum(PdfPTable tableBody) {
        
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {

		// No cells are added, so the returned table contributes no content.
		PdfPTable table = new PdfPTable(7);
		table.setWidthPercentage(100f); // 设置表格宽度为 100%
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);// 防止表格被折断

		return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
			Font f18 = new Font(getChineseFont(), 16f, Font.NORMAL);

			PdfPTable table = new PdfPTable(3);
			table.getDefaultCell().setMinimumHeight(5); // 设置默认最小高度
			
			// The width comes from the document's page size minus both margins, so it follows
			// whatever page size the template sets.
			table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight()); // 设置宽度
			// The three relative widths have no visible effect, because the only cell spans all
			// three columns.
			table.setWidths(new int[] { 15, 20, 15 });

			PdfPCell cell = new PdfPCell();
			// The "\r\n" splits the title over two lines inside the one cell.
			cell.setPhrase(new Paragraph("EXAMPLECO \r\nPending list", f18));
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setColspan(3);
			table.addCell(cell);

			// The title is written at the left margin, 20 points below the page top, inside the
			// 56-point top margin.
			table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}
    }

}
