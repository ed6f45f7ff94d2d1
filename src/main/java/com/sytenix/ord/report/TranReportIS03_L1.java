/*
 * Renders a stock-in notice (进仓通知单) as a PDF through the shared transfer-report base class. The
 * constructor sets the file name, page size and margins. initColumns registers fourteen columns.
 * createBodyTable draws a two-row header and one row per record, with the first two registered
 * columns moved to the right edge. outputReportFoot adds a signature block with the total of num_,
 * and onEndPage draws the page header (title, page count, barcode, supplier, date and remark) from
 * the template dataset's head row.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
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

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranReportIS03_L1 extends AbstractTranReport {
	private static final Logger log = LoggerFactory.getLogger(TranReportIS03_L1.class);

	public TranReportIS03_L1(HttpServletResponse resp) {
		super(resp);
		getTemplate().setFileName(Lang.as("进仓通知单"));
		// The large top margin keeps the body clear of the header table that onEndPage draws from
		// 10 units below the page top.
		getTemplate().setMarginTop(100);
		getTemplate().setPageWidth(216);
		getTemplate().setPageHeight(279);
		getTemplate().setMarginBottom(10);
		getTemplate().setMarginLeft(18);
	}

	@Override
	public void initColumns(PrintTemplate searchDSReport) {
		// Registration order matters: createBodyTable expects exactly these fourteen columns and
		// moves the first two to the last two positions. It finds their header cells by the "仓库签收"
		// text and the "备注" name.
		searchDSReport.addColumn(new StringColumn("null", Lang.as("实收数\n仓库签收"), 8));
		searchDSReport.addColumn(new StringColumn("remark_", Lang.as("备注"), 10).setAlign("left"));
		searchDSReport.addColumn(new NumberColumn("it_", Lang.as("序"), 3));
		searchDSReport.addColumn(new StringColumn("iw_no_", Lang.as("采购单号"), 12));
		searchDSReport.addColumn(new StringColumn("iw_it_", Lang.as("序"), 3));
		searchDSReport.addColumn(new StringColumn("OldCode_", Lang.as("料品编号"), 11));
		searchDSReport.addColumn(new ComplexColumn(new String[] { "desc_", "spec_" }, Lang.as("品名规格"), 16));
		searchDSReport.addColumn(new NumberColumn("num_", Lang.as("数量"), 5));
		searchDSReport.addColumn(new StringColumn("StContName_", Lang.as("仓管员"), 7));
		searchDSReport.addColumn(new StringColumn("null", Lang.as("抽样数"), 6));
		searchDSReport.addColumn(new StringColumn("null", Lang.as("允收"), 5));
		searchDSReport.addColumn(new StringColumn("null", Lang.as("特采"), 5));
		searchDSReport.addColumn(new StringColumn("null", Lang.as("拒收"), 5));
		searchDSReport.addColumn(new StringColumn("null", Lang.as("品保签名"), 5));
	}

	@Override
	public PdfPTable createBodyTable(List<Column> columns, DataSet ds) throws DocumentException, IOException {
		Font font = new Font(getChineseFont(), 10, Font.NORMAL);
		PdfPTable tables = new PdfPTable(columns.size());// 字段个数
		tables.setWidthPercentage(100);
		tables.setHorizontalAlignment(Element.ALIGN_LEFT);

		// First header row: a borderless 7-column urgency checkbox line plus a 5-column "检验结果"
		// caption fill 12 of the 14 slots. The two slots left over are taken by the rowspan-2
		// cells of the first two columns.
		PdfPCell cell11 = new PdfPCell();
		cell11.setBorder(Rectangle.UNDEFINED);
		cell11.setColspan(7);
		cell11.setPadding(5);
		cell11.setPaddingTop(0);
		cell11.setHorizontalAlignment(Element.ALIGN_RIGHT);
		Paragraph par11 = new Paragraph(Lang.as("囗特急件      囗急件      囗普件"), font);
		cell11.setPhrase(par11);
		tables.addCell(cell11);

		PdfPCell cell12 = new PdfPCell();
		cell12.setColspan(5);
		cell12.setHorizontalAlignment(Element.ALIGN_CENTER);
		Paragraph par12 = new Paragraph(Lang.as("检验结果"), font);
		cell12.setPhrase(par12);
		tables.addCell(cell12);

		PdfPCell cell21 = new PdfPCell();
		cell21.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell21.setMinimumHeight(20f);

		for (Column col : columns) {
			// The same cell object is reused for every header, so rowspan is reset here; otherwise
			// the 2 set for an earlier column would carry over to later ones.
			cell21.setRowspan(1);
			Paragraph par21 = new Paragraph(col.getName(), font);
			cell21.setPhrase(par21);
			cell21.setUseAscender(true);
			cell21.setVerticalAlignment(Element.ALIGN_MIDDLE);

			// Only the first two registered columns match, so they span both header rows and land
			// in slots 13 and 14 of row one. The other twelve headers then fill row two from the
			// left.
			if (col.getName().contains(Lang.as("仓库签收")) || Lang.as("备注").equals(col.getName())) {
				cell21.setRowspan(2);
			}

			tables.addCell(cell21);
		}

		int allWidth = 0;// 表头单元格总宽度
		for (Column column : columns) {
			allWidth += column.getWidth();
		}

		// 设置表头单元格水平相对百分比宽度
		if (allWidth > 0) {
			// The registered widths sum to 101, so each unit is about 0.99 percent. Only the
			// ratios between the widths matter to setWidths.
			float allPercent = (float) 100 / allWidth;
			float[] aFloats = new float[columns.size()];// 水平相对百分比宽度数组
			for (int i = 0; i < columns.size(); i++) {
				// Widths follow the on-page order: positions 0 to 11 take columns 2 to 13, and
				// positions 12 and 13 take columns 0 and 1. For example, position 0 gets width 3
				// times 0.99, about 2.97.
				if (i < 12) {
					aFloats[i] = columns.get(i + 2).getWidth() * allPercent;
				}
				if (i == 12 || i == 13) {
					aFloats[i] = columns.get(i - 12).getWidth() * allPercent;
				}
			}
			tables.setWidths(aFloats);
		}

		PdfPCell cell = createDataCell();// 表体单元格样式
		ds.first();
		while (ds.fetch()) {
			DataRow dr = ds.current();
			for (int i = 0; i < columns.size(); i++) {
				// Same remapping as the widths, so each data cell sits under its own header.
				int columnIndex = 0;
				if (i < 12) {
					columnIndex = i + 2;
				}
				if (i == 12 || i == 13) {
					columnIndex = i - 12;
				}
				columns.get(columnIndex).setRecord(dr);
				String value = columns.get(columnIndex).getValue().toString();
				if (columns.get(columnIndex) instanceof NumberColumn) {
					// Number columns are reformatted with up to four decimals, so 5.0 prints as
					// "5" and 1.23456 prints as "1.2346".
					value = Utils.formatFloat("#.####", (Double) columns.get(columnIndex).getValue());
				}

				cell.setPhrase(new Paragraph(value, font));

				// Alignment comes from the column, defaulting to center. Any code that is a
				// substring of the literal list is forced to the left, which covers desc_ and
				// spec_.
				String columunType = columns.get(columnIndex).getAlign() == null ? "center" : columns.get(columnIndex).getAlign();
				if ("part_code_;desc_spec_;desc_;spec_".contains(columns.get(columnIndex).getCode())) {
					columunType = "left";
				}
				switch (columunType) {
				case "left":
					cell.setHorizontalAlignment(Element.ALIGN_LEFT);
					break;
				case "right":
					cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					break;
				default:
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					break;
				}

				if ("PDFImageUrl_".contains(columns.get(columnIndex).getCode())) {
					String imageUrl = dr.getString("PDFImageUrl_");
					// With an empty URL the column falls through to the normal text cell. The
					// continue after the image keeps exactly one cell per column in that row.
					if (!"".equals(imageUrl)) {
						Image image = Image.getInstance(imageUrl);
						image.scaleAbsolute(30f, 30f);
						tables.addCell(image);
						continue;
					}
				}

				tables.addCell(cell);
			}
		}

		return tables;
	}

	/**
	 * Left empty, so the body gets no totals row; the num_ total is printed in the footer instead.
	 */
	@Override
	public void outputTableSum(PdfPTable items) {
	}

	/**
	 * 表尾
	 */
	@Override
	public PdfPTable outputReportFoot(DataSet ds) {
		Font font = new Font(getChineseFont(), 8, Font.NORMAL);

		// Seven footer columns. The first six cells span two rows, and the seventh column stacks
		// the purchasing label over the creator's name.
		PdfPTable table = new PdfPTable(7);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);

		DataRow headIn = ds.head();

		try {
			// If the widths are rejected, the error is only logged and the table keeps its default
			// widths.
			table.setWidths(new float[] { 12.5f, 12.5f, 2.9f, 3.1f, 13, 10, 8.6f });
		} catch (DocumentException e) {
			log.error(e.getMessage(), e);
		}

		// 汇总
		SumRecord sr = new SumRecord(getTemplate().dataSet());
		sr.addField("num_");
		sr.run();

		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPaddingBottom(2);
		cell.setColspan(1);
		cell.setRowspan(2);
		cell.setPhrase(new Paragraph(Lang.as("验后暂收"), getFont10()));
		table.addCell(cell);// 验后暂收

		cell.setPhrase(new Paragraph(Lang.as("生效人员"), getFont10()));
		table.addCell(cell);// 生效人员

		cell.setPhrase(new Paragraph(Lang.as("汇总"), getFont10()));
		table.addCell(cell);// 汇总

		// 单据数量汇总
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.####", sr.getDouble("num_")), getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph(Lang.as("仓管员"), getFont10()));
		table.addCell(cell);// 仓管员

		cell.setPhrase(new Paragraph(Lang.as("品保"), getFont10()));
		table.addCell(cell);// 品保

		// From here the cell spans a single row. The bottom border of "采购" and the top border of
		// the name below are zeroed, so the two cells read as one box in column seven.
		cell.setRowspan(1);
		cell.setBorderWidthBottom(0);
		cell.setPhrase(new Paragraph(Lang.as("采购"), getFont10()));
		table.addCell(cell);

		cell.setBorderWidthBottom(0.5f);
		cell.setBorderWidthTop(0);
		cell.setPhrase(new Paragraph(headIn.getString("create_name_"), getFont10()));
		table.addCell(cell);

		// Borderless full-width rows for the defect-notes label and the two fixed notice lines.
		// The padding set before each row also stays on the later rows.
		PdfPCell cell2 = new PdfPCell();
		cell2.setHorizontalAlignment(Element.ALIGN_TOP);
		cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell2.setBorder(Rectangle.UNDEFINED);
		cell2.setPaddingBottom(2);
		cell2.setColspan(7);
		cell2.setPhrase(new Paragraph(Lang.as("缺失说明："), getFont10()));
		table.addCell(cell2);

		cell2.setPaddingTop(8);
		String remark = "備註:1.採購人員於收料時核對資料/數量是否正確.   \n           2.品質判定與檢驗記錄由品檢人員填寫.    \n           3.此表只記結果,如有缺失於缺失說明欄記錄,並針對需有相關尺寸品質記錄部份由品管另行記錄之.\n";
		cell2.setPhrase(new Paragraph(remark, font));
		table.addCell(cell2);

		remark = "TQ15-1(第一版)  第一聯(白)品管存檔    第二聯(粉紅)採購存檔     第三聯(黃)財務存檔      第四聯財務(綠)廠商存檔     第五聯(藍)倉庫存檔   存檔期限:正常為一年";
		cell2.setPhrase(new Paragraph(remark, font));
		table.addCell(cell2);
		return table;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font font = new Font(getChineseFont(), 10, Font.NORMAL);
			Font font2 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font font3 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font font4 = new Font(getChineseFont(), 16, Font.NORMAL);
			DataRow head = getTemplate().dataSet().head();

			// Header layout: row one holds the form code line. Rows two to four put the title in
			// columns 1 and 2. Column 3 of row two has the page number and column 4 has the
			// total-page image. Rows three and four put the barcode under those two columns.
			PdfPTable tables = new PdfPTable(4);
			tables.getDefaultCell().setMinimumHeight(5);
			// The table needs an absolute total width because writeSelectedRows places it at fixed
			// coordinates rather than adding it to the document flow.
			tables.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
			tables.setWidths(new int[] { 19, 15, 13, 2 });

			PdfPCell cell = new PdfPCell();
			cell.setPaddingTop(0);
			cell.setBorder(Rectangle.UNDEFINED);
			cell.setPhrase(new Paragraph("IS03-L1  " + MyConfig.product().pdfSysName() + " 000-00000000", font3));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setColspan(4);
			tables.addCell(cell);

			PdfPCell cell6 = new PdfPCell();
			cell6.setBorder(Rectangle.UNDEFINED);
			cell6.setHorizontalAlignment(Element.ALIGN_TOP);
			cell6.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell6.setColspan(2);
			cell6.setRowspan(3);
			cell6.setPhrase(new Paragraph(getTemplate().getFileName(), font4));
			tables.addCell(cell6);

			// 当前页
			PdfPCell cell2 = new PdfPCell();
			cell2.setBorder(Rectangle.UNDEFINED);
			cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell2.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font2));
			tables.addCell(cell2);

			// 总页数
			Image image = Image.getInstance(getTotalPage());
			PdfPCell cell3 = new PdfPCell(image);
			cell3.setBorder(Rectangle.UNDEFINED);
			cell3.setRight(0);
			tables.addCell(cell3);

			PdfPCell cell4 = new PdfPCell();
			cell4.setBorder(Rectangle.UNDEFINED);
			cell4.setColspan(2);
			cell4.setRowspan(2);

			// PDF 条码
			PdfContentByte cb = writer.getDirectContentUnder();
			// Code 128 barcode of the document number tb_no_, made into an image against the
			// under-content layer with no bar or text color given.
			Barcode128 code128 = new Barcode128();
			// 设置条码内容
			code128.setCode(head.getString("tb_no_"));
			// 设置条码的高度
			code128.setBarHeight(11);
			Image image2 = code128.createImageWithBarcode(cb, null, null);

			cell4.setImage(image2);
			tables.addCell(cell4);

			PdfPCell cell8 = new PdfPCell();
			cell8.setBorder(Rectangle.UNDEFINED);
			cell8.setColspan(4);
			cell8.setPadding(1);
			cell8.setPhrase(new Paragraph(String.format(Lang.as("发货单位：%s　日期：%s　"), head.getString("supName"), head.getFastDate("tb_date_")), font));
			tables.addCell(cell8);

			PdfPCell cell11 = new PdfPCell();
			cell11.setColspan(4);
			cell11.setPadding(1);
			cell11.setPaddingTop(5);
			cell11.setBorder(Rectangle.UNDEFINED);
			cell11.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("remark_")), font));
			tables.addCell(cell11);

			// Draws the rows at the left margin with their top 10 units below the page top, on the
			// content layer above the barcode's.
			tables.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10F, writer.getDirectContent());
		} catch (Exception e) {
			// onEndPage cannot throw checked exceptions, so failures are rethrown wrapped in
			// iText's runtime ExceptionConverter.
			throw new ExceptionConverter(e);
		}
	}

}
