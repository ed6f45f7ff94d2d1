/*
 * Renders a purchase-contract PDF in which each DataSet held in the list becomes its own item
 * table followed by a quantity and amount total row. outputBody walks the list and makes each set
 * the template's current data set before building its table, so onEndPage and outputTableSum read
 * the head and rows of that same set. onEndPage draws the fixed contract header at an absolute
 * position on every page, inside the top margin reserved by the constructor. outputReportFoot
 * builds the clause and signature block from the head of the DataSet passed to outputBody, and it
 * is added before each page break between sets.
 */
package com.sytenix.ord.custom;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranDAReport_YM extends AbstractTranReport {
	/**
	 * One DataSet per contract section; must be set through setList before outputBody runs,
	 * because outputBody calls size() on it directly and a null list throws a
	 * NullPointerException.
	 */
	private List<DataSet> list;

	public TranDAReport_YM(HttpServletResponse resp) {
		super(resp);

		// The file name doubles as the printed title: onEndPage reads it back with getFileName()
		// for the third header row.
		getTemplate().setFileName(Lang.as("订购合同"));
		// The 158pt top margin keeps body content below the header table that onEndPage writes at
		// absolute coordinates from 10pt under the page top.
		getTemplate().setMarginTop(158);
		setImgHeight(77);
		setFit(false);
	}

	@Override
	public void outputBody(Document doc, DataSet ds) throws DocumentException, IOException {
		// An empty list adds nothing to the document; with two sets the order is table 1, sum row,
		// foot, new page, table 2, sum row, and this loop adds no foot after the last set.
		for (int i = 0; i < getList().size(); i++) {
			// Switching the template's data set here is what makes getColumns, the sum row and the
			// page header all reflect set i rather than an earlier one.
			getTemplate().setDataSet(getList().get(i));
			PdfPTable dataTable = createBodyTable(getTemplate().getColumns(), getList().get(i));
			// The sum row is appended to the same table before it is added, so totals print
			// directly under that set's rows.
			outputTableSum(dataTable);
			doc.add(dataTable);
			// A foot and page break go only between sets; the foot always comes from the outer ds
			// head, not from set i.
			if (i != getList().size() - 1) {
				// 输出表尾
				PdfPTable table = outputReportFoot(ds);
				if (table != null) {
					doc.add(table);
				}
				doc.newPage();
			}

		}
	}

	/**
	 * Nine columns with relative widths 8,8,7,4,4,3,3,4,15 (56 in total); outputTableSum emits
	 * exactly nine cells in this same order, so adding, removing or reordering a column here
	 * shifts the totals under the wrong headings.
	 */
	public void initColumns(PrintTemplate template) {
		template.addColumn(new StringColumn("PDFImageUrl_", Lang.as("图片"), 8));
		template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 8).setAlign("left"));
		template.addColumn(new StringColumn("Spec_", Lang.as("颜色"), 7).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", Lang.as("总数量"), 4));
		template.addColumn(new NumberColumn("Rate1_", Lang.as("包装量"), 4));
		template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
		template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
		template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
		template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 15).setAlign("left"));
	}

	/**
	 * 输出表体合计
	 */
	public void outputTableSum(PdfPTable bodyTable) {
		// One cell object is reconfigured and added nine times; each setPhrase and alignment
		// change applies to the cells added after it.
		PdfPCell rpCell = createDataCell();
		SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
		// Only Num_ and OriAmount_ are totalled, over the rows of the template's current data set
		// chosen in outputBody.
		sumRecord.addField(new String[] { "Num_", "OriAmount_" });
		// 汇总数量与金额
		sumRecord.run();
		rpCell.setHorizontalAlignment(Element.ALIGN_LEFT);
		rpCell.setPhrase(new Paragraph("", getFont10()));
		rpCell.setColspan(1);
		// Cells one to three are blank, for the image, name and colour columns.
		bodyTable.addCell(rpCell);
		rpCell.setColspan(1);
		bodyTable.addCell(rpCell);
		rpCell.setColspan(1);
		bodyTable.addCell(rpCell);
		rpCell.setHorizontalAlignment(Element.ALIGN_CENTER);
		// Cell four sits under Num_ and prints the quantity total with the pattern #.##, i.e. up
		// to two decimals, so a total of 30 shows as "30".
		rpCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), getFont10()));
		rpCell.setColspan(1);
		bodyTable.addCell(rpCell);

		rpCell.setPhrase(new Paragraph("", getFont10()));
		rpCell.setColspan(1);
		// Cells five to seven are blank, for the package-size, unit and unit-price columns.
		bodyTable.addCell(rpCell);
		rpCell.setPhrase(new Paragraph("", getFont10()));
		rpCell.setColspan(1);
		bodyTable.addCell(rpCell);
		rpCell.setPhrase(new Paragraph("", getFont10()));
		rpCell.setColspan(1);
		bodyTable.addCell(rpCell);
		rpCell.setHorizontalAlignment(Element.ALIGN_CENTER);
		// Cell eight sits under OriAmount_; cell nine, added below, fills the remark column so the
		// row is complete.
		rpCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")), getFont10()));
		rpCell.setColspan(1);
		bodyTable.addCell(rpCell);

		rpCell.setPhrase(new Paragraph("", getFont10()));
		rpCell.setColspan(1);
		bodyTable.addCell(rpCell);
	}

	/**
	 * 输出表尾
	 */
	public PdfPTable outputReportFoot(DataSet ds) {
		// The local is named font13 but its size is 12pt; font13r is the same size in red for the
		// notes.
		Font font13 = new Font(this.getChineseFont(), 12, Font.NORMAL);
		Font font13r = new Font(this.getChineseFont(), 12, Font.NORMAL, BaseColor.RED);
		DataRow head = ds.head();
		// Five equal-width columns, since no widths are set; every row below must have colspans
		// adding up to 5 or the cells wrap into the next row.
		PdfPTable footTable = new PdfPTable(5);
		footTable.setWidthPercentage(100);
		footTable.setHorizontalAlignment(Element.ALIGN_LEFT);
		// 表格不跨页剪切
		footTable.setKeepTogether(true);

		// 包装方式
		String remark = head.getString("Remark_");
		// The head remark is split on the Chinese full stop and rejoined with a line break after
		// each sentence, e.g. "A。B" becomes "A。\nB。". Trailing empty pieces are dropped by split,
		// so "A。B。" gives the same result, while an empty remark prints a lone "。".
		String[] arr = remark.split("。");
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			if (i != (arr.length - 1)) {
				str.append(arr[i]).append("。").append("\n");
			} else {
				str.append(arr[i]).append("。");
			}
		}

		PdfPCell cell1 = new PdfPCell();
		cell1.setColspan(5);
		cell1.setPhrase(new Paragraph(String.format(Lang.as("包装方式：%s"), str.toString()), font13));
		footTable.addCell(cell1);

		// 注意事项
		PdfPCell cell2 = new PdfPCell();
		cell2.setColspan(1);
		cell2.setPaddingLeft(0F);
		cell2.setBorder(Rectangle.LEFT);
		String text = Lang.as("注意：");
		cell2.setPhrase(new Paragraph(text, font13r));
		footTable.addCell(cell2);

		PdfPCell cell2_1 = new PdfPCell();
		cell2_1.setColspan(4);
		// The negative left padding shifts the note text 80pt left, toward the narrow label cell.
		cell2_1.setPaddingLeft(-80F);
		cell2_1.setBorder(Rectangle.LEFT);
		cell2_1.setBorder(Rectangle.RIGHT);
		text = Lang.as("1)做货前，请每款每色各提2个确认样，确认样确认后再做大货。") + "\n"
				+ Lang.as("2) 出货前，请每款每色各提供2个大货样，请确保大货样与确认样一致。");
		cell2_1.setPhrase(new Paragraph(text, font13r));
		footTable.addCell(cell2_1);

		// 二
		PdfPCell cell23 = new PdfPCell();
		cell23.setColspan(5);
		cell23.setPaddingLeft(0F);
		text = Lang.as("二.质量要求及标准,根据乙方所生产给甲方确认的样品为质量标准");
		cell23.setPhrase(new Paragraph(text, font13));
		// The bottom border of the heading is removed and the top border of the detail cell below
		// is removed, so the clause title and its numbered list read as one box.
		cell23.setBorderWidthBottom(0F);
		footTable.addCell(cell23);

		PdfPCell cell24 = new PdfPCell();
		cell24.setColspan(5);
		cell24.setBorderWidthTop(0F);
		text = Lang.as("1.产品质量要好，做工要要好，颜色尽量不要有色差。\n2.尺寸要对，尽量减少误差，表面不要弄脏了。\n3.请一定要保证质量，如果货到公司或到客人手上，出现任何质量问题，由工厂承担一切责任，客人有权退货！\n4.外箱/内箱大小要刚好，不可太松以免产品在运输途中晃动导致产品破裂，装箱排放要整齐安全，不能有空隙，保证产品质量的情况下尽量节省体积.");
		cell24.setPhrase(new Paragraph(text, font13));
		footTable.addCell(cell24);

		// 三
		PdfPCell cell31 = new PdfPCell();
		cell31.setColspan(5);
		cell31.setPaddingLeft(0F);
		text = Lang.as("三.外箱标准外贸箱七层厚,要硬，挤压不易变形，保证运输途中及装柜途中的安全");
		cell31.setPhrase(new Paragraph(text, font13));
		footTable.addCell(cell31);

		// 四
		PdfPCell cell61 = new PdfPCell();
		cell61.setColspan(5);
		cell61.setPaddingLeft(0F);
		text = Lang.as("四.付款方式:交货后30-45天内付清尾款。");
		cell61.setPhrase(new Paragraph(text, font13));
		footTable.addCell(cell61);

		// 五
		PdfPCell cell51 = new PdfPCell();
		cell51.setColspan(5);
		cell51.setPaddingLeft(0F);
		text = Lang.as("五.本合同一经签定，双方均应严格执行。如无特殊变化，不得更改。凡因本合同所发生的与") + Lang
				.as("本合同有关的一切争议，应由双方协商解决，协商不成的，由签约地人民法院裁决。");
		cell51.setPhrase(new Paragraph(text, font13));
		footTable.addCell(cell51);

		// 六
		PdfPCell cell71 = new PdfPCell();
		cell71.setColspan(5);
		cell71.setPaddingLeft(0F);
		text = Lang.as("六.本合同一式两份，双方各执一份,签字后生效.");
		cell71.setPhrase(new Paragraph(text, font13));
		footTable.addCell(cell71);

		// The shipping-mark row reuses cel21 for four of its five cells, turning off side borders
		// as it goes so only the outer left edge (first cell) and outer right edge (cel22) show
		// lines.
		PdfPCell cel21 = new PdfPCell();
		cel21.setPaddingLeft(0F);
		cel21.setBorderWidthRight(0F);
		text = Lang.as("七.唛头：");
		cel21.setPhrase(new Paragraph(text, font13));
		footTable.addCell(cel21);
		cel21.setPaddingLeft(0F);
		cel21.setBorderWidthRight(0F);
		cel21.setBorderWidthLeft(0F);
		text = Lang.as("正唛");
		cel21.setPhrase(new Paragraph(text, font13));
		footTable.addCell(cel21);
		cel21.setPaddingLeft(0F);
		cel21.setBorderWidthLeft(0F);
		cel21.setBorderWidthRight(0F);
		text = "C/NO:";
		cel21.setPhrase(new Paragraph(text, font13));
		footTable.addCell(cel21);
		cel21.setPaddingLeft(0F);
		cel21.setBorderWidthLeft(0F);
		cel21.setBorderWidthRight(0F);
		text = Lang.as("（待定）");
		cel21.setPhrase(new Paragraph(text, font13));
		footTable.addCell(cel21);
		PdfPCell cel22 = new PdfPCell();
		cel22.setPaddingLeft(0F);
		cel22.setBorderWidthLeft(0F);
		text = Lang.as("侧唛");
		cel22.setPhrase(new Paragraph(text, font13));
		footTable.addCell(cel22);

		// 空行
		PdfPCell cell81 = new PdfPCell();
		cell81.setColspan(5);
		cell81.setPhrase(new Paragraph("", font13));
		footTable.addCell(cell81);

		// 订货行开始
		PdfPCell cell91 = new PdfPCell();
		// The signature block splits each row 3 + 2 columns between buyer and supplier; inner
		// borders and the top and bottom borders are zeroed so the rows form one framed panel
		// until the date row closes it.
		cell91.setColspan(3);
		cell91.setBorderWidthRight(0);
		cell91.setBorderWidthBottom(0);
		cell91.setPhrase(new Paragraph(Lang.as("甲方"), font13));
		footTable.addCell(cell91);

		PdfPCell cell101 = new PdfPCell();
		cell101.setColspan(2);
		cell101.setBorderWidthLeft(0);
		cell101.setBorderWidthBottom(0);
		cell101.setPhrase(new Paragraph(Lang.as("乙方"), font13));
		footTable.addCell(cell101);
		// 订货行开始
		PdfPCell cell111 = new PdfPCell();
		cell111.setColspan(3);
		cell111.setBorderWidthRight(0);
		cell111.setBorderWidthBottom(0);
		cell111.setBorderWidthTop(0);
		// The buyer name comes from OurCorpName_ on the outer ds head; the supplier side is left
		// as blank labels to be filled in by hand.
		cell111.setPhrase(new Paragraph(Lang.as("购货方:") + ds.head().getString("OurCorpName_"), font13));
		footTable.addCell(cell111);

		PdfPCell cell121 = new PdfPCell();
		cell121.setColspan(2);
		cell121.setBorderWidthLeft(0);
		cell121.setBorderWidthTop(0);
		cell121.setBorderWidthBottom(0);
		cell121.setPhrase(new Paragraph(Lang.as("供货方:"), font13));
		footTable.addCell(cell121);

		// 订货行开始
		PdfPCell cell131 = new PdfPCell();
		cell131.setColspan(3);
		cell131.setBorderWidthRight(0);
		cell131.setBorderWidthBottom(0);
		cell131.setBorderWidthTop(0);
		cell131.setPhrase(new Paragraph(Lang.as("购货方签字:"), font13));
		footTable.addCell(cell131);

		PdfPCell cell141 = new PdfPCell();
		cell141.setColspan(2);
		cell141.setBorderWidthLeft(0);
		cell141.setBorderWidthTop(0);
		cell141.setBorderWidthBottom(0);
		cell141.setPhrase(new Paragraph(Lang.as("供货方签字"), font13));
		footTable.addCell(cell141);

		// 订货行开始
		PdfPCell cell151 = new PdfPCell();
		cell151.setColspan(3);
		cell151.setBorderWidthRight(0);
		cell151.setBorderWidthBottom(0);
		cell151.setBorderWidthTop(0);
		cell151.setPhrase(new Paragraph(String.format(Lang.as("电话:%s"), head.getString("UserMobile_")), font13));
		footTable.addCell(cell151);

		PdfPCell cell161 = new PdfPCell();
		cell161.setColspan(2);
		cell161.setBorderWidthLeft(0);
		cell161.setBorderWidthTop(0);
		cell161.setBorderWidthBottom(0);
		cell161.setPhrase(new Paragraph(Lang.as("电话:"), font13));
		footTable.addCell(cell161);

		// 地址
		PdfPCell cell171 = new PdfPCell();
		cell171.setColspan(3);
		cell171.setBorderWidthRight(0);
		cell171.setBorderWidthBottom(0);
		cell171.setBorderWidthTop(0);
		cell171.setPhrase(new Paragraph(Lang.as("地址:浙江洪华小区120栋"), font13));
		footTable.addCell(cell171);

		PdfPCell cell181 = new PdfPCell();
		cell181.setColspan(2);
		cell181.setBorderWidthLeft(0);
		cell181.setBorderWidthTop(0);
		cell181.setBorderWidthBottom(0);
		cell181.setPhrase(new Paragraph(Lang.as("地址:"), font13));
		footTable.addCell(cell181);
		// 日期行
		PdfPCell cell119 = new PdfPCell();
		cell119.setColspan(3);
		cell119.setBorderWidthRight(0);
		cell119.setBorderWidthTop(0);
		cell119.setPhrase(
				new Paragraph(String.format(Lang.as("日期:%s"), head.getFastDate("TBDate_").format("yyyy-MM-dd")), font13));
		footTable.addCell(cell119);

		PdfPCell cell201 = new PdfPCell();
		cell201.setColspan(2);
		cell201.setBorderWidthLeft(0);
		cell201.setBorderWidthTop(0);
		cell201.setPhrase(new Paragraph(Lang.as("日期"), font13));
		footTable.addCell(cell201);
		return footTable;
	}

	/**
	 * 输出表头
	 */
	public void onEndPage(PdfWriter writer, Document document) {
		// As a page-end callback this method cannot throw the checked DocumentException from
		// setWidths, so any exception is rethrown as iText's unchecked ExceptionConverter.
		try {
			Font font13 = new Font(this.getChineseFont(), 13, Font.NORMAL);
			Font font13r = new Font(this.getChineseFont(), 13, Font.NORMAL, BaseColor.RED);
			// Despite the name font18, the title font is 16pt; font13 and font13r are 13pt, larger
			// than the foot's fonts.
			Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
			// Header values are read from whichever data set outputBody last assigned to the
			// template, so each page shows the head of the set being printed.
			DataRow head = this.getTemplate().dataSet().head();

			PdfPTable table = new PdfPTable(6);
			table.getDefaultCell().setMinimumHeight(5);
			// writeSelectedRows needs an absolute width, so the table is sized to the page width
			// minus the left and right margins.
			table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
					- this.getTemplate().getMarginRight());
			// Relative widths total 69, so the last column, which holds the contact person, PO
			// number and delivery date cells, gets 19/69 of the width (about 28%).
			table.setWidths(new int[] { 10, 10, 10, 10, 10, 19 });

			DataSet dataSet = this.getTemplate().dataSet();
			DataRow dataRow = dataSet.head();
			String ourCorpName = dataRow.getString("OurCorpName_");

			PdfPCell cell1 = new PdfPCell();
			cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell1.setBorder(Rectangle.UNDEFINED);
			cell1.setColspan(6);
			cell1.setPhrase(new Paragraph(ourCorpName, font18));
			table.addCell(cell1);

			// 处理英文
			String englishName = "";
			// Two fixed Chinese company names map to fixed English names; any other company leaves
			// this second header row empty.
			if (Lang.as("义乌市佳淳贸易有限公司").equals(ourCorpName)) {
				englishName = "Sample Goods Inc";
			} else if (Lang.as("佳仁贸易有限公司").equals(ourCorpName)) {
				englishName = "Demo Goods Inc";
			}

			PdfPCell cell1_1 = new PdfPCell();
			cell1_1.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell1_1.setBorder(Rectangle.UNDEFINED);
			cell1_1.setColspan(6);
			cell1_1.setPhrase(new Paragraph(englishName, font18));
			table.addCell(cell1_1);

			PdfPCell cell2 = new PdfPCell();
			cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell2.setBorder(Rectangle.UNDEFINED);
			cell2.setColspan(6);
			cell2.setPhrase(new Paragraph(getTemplate().getFileName(), font18));
			table.addCell(cell2);

			// 第四行
			PdfPCell cell4 = new PdfPCell();
			// Each cell from here on fills part of a six-column row: 1+4+1, 1+5, 1+4+1 and
			// 1+2+2+1, followed by one full-width line.
			cell4.setHorizontalAlignment(Element.ALIGN_TOP);
			cell4.setBorder(Rectangle.UNDEFINED);
			cell4.setColspan(1);
			cell4.setPhrase(new Paragraph(Lang.as("甲方:(购方)"), font13));
			table.addCell(cell4);

			PdfPCell cell4_1 = new PdfPCell();
			cell4_1.setHorizontalAlignment(Element.ALIGN_TOP);
			cell4_1.setBorder(Rectangle.UNDEFINED);
			cell4_1.setColspan(4);
			cell4_1.setPhrase(new Paragraph(ourCorpName, font13));
			table.addCell(cell4_1);

			PdfPCell cell5 = new PdfPCell();
			cell5.setHorizontalAlignment(Element.ALIGN_TOP);
			cell5.setBorder(Rectangle.UNDEFINED);
			cell5.setPhrase(new Paragraph(Lang.as("承办人:") + head.getString("AppUser_"), font13));
			table.addCell(cell5);

			// 第五行
			PdfPCell cell6 = new PdfPCell();
			cell6.setHorizontalAlignment(Element.ALIGN_TOP);
			cell6.setBorder(Rectangle.UNDEFINED);
			cell6.setPhrase(new Paragraph(Lang.as("乙方:(供方)"), font13));
			table.addCell(cell6);

			PdfPCell cell7 = new PdfPCell();
			cell7.setColspan(5);
			cell7.setHorizontalAlignment(Element.ALIGN_TOP);
			cell7.setBorder(Rectangle.UNDEFINED);
			cell7.setPhrase(
					new Paragraph(String.format("%s  %s", head.getString("OurAddress_"), head.getString("Mobile_")), font13));
			table.addCell(cell7);

			PdfPCell cell10 = new PdfPCell();
			cell10.setHorizontalAlignment(Element.ALIGN_TOP);
			cell10.setBorder(Rectangle.UNDEFINED);
			cell10.setPhrase(new Paragraph(Lang.as("签约地:"), font13));
			table.addCell(cell10);

			PdfPCell cell10_1 = new PdfPCell();
			cell10_1.setHorizontalAlignment(Element.ALIGN_TOP);
			cell10_1.setBorder(Rectangle.UNDEFINED);
			cell10_1.setColspan(4);
			cell10_1.setPhrase(new Paragraph(Lang.as("浙江省义乌市"), font13));
			table.addCell(cell10_1);

			PdfPCell cell9 = new PdfPCell();
			cell9.setHorizontalAlignment(Element.ALIGN_TOP);
			cell9.setBorder(Rectangle.UNDEFINED);
			cell9.setColspan(1);
			cell9.setPhrase(new Paragraph(Lang.as("客人PO号:") + head.getString("ManageNo_"), font13));
			table.addCell(cell9);

			PdfPCell cell11 = new PdfPCell();
			cell11.setColspan(1);
			cell11.setBorder(Rectangle.UNDEFINED);
			cell11.setHorizontalAlignment(Element.ALIGN_TOP);
			cell11.setPhrase(new Paragraph(Lang.as("交货地址:"), font13));
			table.addCell(cell11);

			PdfPCell cell12 = new PdfPCell();
			cell12.setColspan(2);
			cell12.setBorder(Rectangle.UNDEFINED);
			cell12.setHorizontalAlignment(Element.ALIGN_TOP);
			cell12.setPhrase(new Paragraph(Lang.as("洪华小区120栋"), font13));
			table.addCell(cell12);
			PdfPCell cell13 = new PdfPCell();
			cell13.setColspan(2);
			cell13.setBorder(Rectangle.UNDEFINED);
			cell13.setHorizontalAlignment(Element.ALIGN_TOP);
			cell13.setPhrase(new Paragraph(Lang.as("合同编号:") + head.getString("TBNo_"), font13));
			table.addCell(cell13);

			PdfPCell cell14 = new PdfPCell();
			cell14.setHorizontalAlignment(Element.ALIGN_TOP);
			cell14.setBorder(Rectangle.UNDEFINED);
			// The delivery date is highlighted with a yellow background and red text.
			cell14.setBackgroundColor(BaseColor.YELLOW);
			cell14.setPhrase(
					new Paragraph(String.format(Lang.as("交货日期:%s"), head.getFastDate("ReceiveDate_").format("yyyy-MM-dd")),
							font13r));
			table.addCell(cell14);

			PdfPCell cell15 = new PdfPCell();
			cell15.setColspan(6);
			cell15.setBorder(Rectangle.UNDEFINED);
			cell15.setHorizontalAlignment(Element.ALIGN_TOP);
			cell15.setPaddingTop(3f);
			cell15.setPhrase(
					new Paragraph(Lang.as("一.产品名称、出口货号、数量、单价、金额、交货时间及数量（见下表）"), font13));
			table.addCell(cell15);

			// Rows 0 to 9 cover all eight header rows built above. They are drawn at the left
			// margin with their top edge 10pt below the page top, directly on the page content,
			// outside the document flow.
			table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 10F, writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}
	}

	/**
	 * Returns the field as stored, including null if setList was never called.
	 */
	public List<DataSet> getList() {
		return list;
	}

	/**
	 * Stores the given list itself; later changes to it before outputBody are seen by the loop.
	 */
	public void setList(List<DataSet> list) {
		this.list = list;
	}
}
