/*
 * Lays out a PDF sales slip: a header block drawn on each page, an item table, a totals row and a
 * signature footer. The constructor sets the file name and page geometry on the inherited
 * template. initColumns fixes the column order, and the totals row in outputTableSum must follow
 * that order cell by cell. outputReportFoot and onEndPage read their header fields from the head
 * row of the template's data set, and outputTableSum sums that data set's rows. onEndPage runs as
 * an iText page-end event and writes its table at absolute page coordinates.
 */
package com.sytenix.ord.custom;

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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBCHasDAReport extends AbstractTranReport {

    /**
     * The response goes to the base report. The template settings must be applied before any
     * output, because onEndPage and the margins read them back.
     */
    public TranBCHasDAReport(HttpServletResponse resp) {
        super(resp);
        // The file name is also printed as the title, appended to CorpName_ in onEndPage.
        this.getTemplate().setFileName(Lang.as("销售单"));
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
        this.getTemplate().setMarginTop(142);
    }

    /**
     * Quantity (Num_) comes fifth and amount (OriAmount_) eighth. outputTableSum depends on those
     * positions when it places its totals.
     */
    public void initColumns(PrintTemplate t) {
        t.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        t.addColumn(new StringColumn("CusPurNo_", Lang.as("采购单号"), 6));
        t.addColumn(new StringColumn("CusPurIt_", Lang.as("采序"), 3));
        t.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 14).setAlign("left"));
        t.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        t.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        t.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        t.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        t.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 4));
        t.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    public void outputTableSum(PdfPTable table) {
        // One cell object is reused for every totals cell. Alignment and colspan stay set on it
        // until they are changed, so each later blank cell keeps the centre alignment set for the
        // quantity total.
        PdfPCell cell = this.createDataCell();
        // 汇总数量与金额
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // Only quantity and original amount are summed. The totals are read after run().
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // A span of four covers the sequence, purchase order, purchase line and product columns,
        // so the next cell falls under Num_.
        cell.setColspan(4);
        table.addCell(cell);
        // 数量合计
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The #.## pattern is applied to the summed quantity, and the same pattern is used for the
        // amount below.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        // 单位(合计）
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        // 单价（合计)
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        // 金额合计
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        // 统一价（合计）
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        // 备注（合计）
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // A five-column table at full width holds the footer: a remark row across all columns,
        // then one row of five labelled signature cells.
        PdfPTable foot = new PdfPTable(5);
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // keepTogether asks iText to move the whole footer to the next page rather than split it.
        foot.setKeepTogether(true);
        DataRow headIn = dataSet.head();

        PdfPCell c = new PdfPCell();
        c.setHorizontalAlignment(4);
        c.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        c.setBorder(-1);
        c.setPaddingTop(2);
        c.setColspan(5);
        // FootRemark from the head row fills the first row, spanning all five columns.
        c.setPhrase(new Paragraph(headIn.getString("FootRemark"), this.getFont10()));
        foot.addCell(c);

        PdfPCell c1 = new PdfPCell();
        c1.setHorizontalAlignment(4);
        c1.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        c1.setBorder(-1);
        // The 20-point top padding opens space between the remark and the signature labels, where
        // hand signatures can go.
        c1.setPaddingTop(20);
        c1.setColspan(1);
        c1.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        foot.addCell(c1);

        // c1 is reused, so each signature cell keeps the same padding and alignment and only its
        // text changes. The five cells fill exactly the five columns of one row.
        c1.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        foot.addCell(c1);

        // The salesperson, print user and preparer names come from the head row and are filled
        // into the localized labels.
        c1.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), headIn.getString("SalesName")), this.getFont10()));
        foot.addCell(c1);

        c1.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), headIn.getString("PrintUser_")), this.getFont10()));
        foot.addCell(c1);

        c1.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), headIn.getString("AppUser_")), this.getFont10()));
        foot.addCell(c1);

        return foot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // The fonts are rebuilt on each page-end call from the base class's Chinese font.
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            // The company title uses a 16-point font, the largest text in the header.
            Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow headIn = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(5);
            table.getDefaultCell().setMinimumHeight(5f);
            // The table spans the page width minus the left and right margins, so it lines up with
            // the body content.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // The widths are relative. With a total of 62.5, each of the four 15 columns gets 24 %
            // of the table and the last column gets 4 %.
            float[] widths = new float[] { 15f, 15f, 15f, 15f, 2.5f };
            table.setWidths(widths);
            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            // A small identifier line, right-aligned across all five columns, is built around the
            // product's PDF system name.
            cell.setPhrase(new Paragraph("BC_DA01-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(5);
            table.addCell(cell);

            PdfPCell head = new PdfPCell();
            head.setBorder(-1);
            head.setHorizontalAlignment(4);
            head.setColspan(3);
            head.setRowspan(2);
            // The title joins CorpName_ with the template file name set in the constructor. It
            // spans three columns and two rows, leaving the right two columns for the page
            // counter.
            head.setPhrase(new Paragraph(headIn.getString("CorpName_") + this.getTemplate().getFileName(), font18));
            table.addCell(head);

            PdfPCell pageHead = new PdfPCell();
            pageHead.setBorder(-1);
            pageHead.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            pageHead.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // The current page number comes from the writer. The next cell holds the image from
            // getTotalPage(), placed right after this text.
            pageHead.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(pageHead);

            PdfPCell total = new PdfPCell(Image.getInstance(this.getTotalPage()));
            total.setBorder(-1);
            total.setRight(0);
            table.addCell(total);

            PdfPCell barCode = new PdfPCell();
            barCode.setBorder(-1);
            barCode.setColspan(3);
            barCode.setRowspan(2);
            // The barcode is drawn on the under-content layer of the current page and then placed
            // into a cell.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(headIn.getString("TBNo_"));
            code128.setBarHeight(12);
            // Passing null for both colours leaves iText's default colours. The bars encode TBNo_
            // at a bar height of 12.
            Image image = code128.createImageWithBarcode(cb, null, null);
            barCode.setImage(image);
            table.addCell(barCode);

            PdfPCell wmsNo = new PdfPCell();
            wmsNo.setBorder(-1);
            wmsNo.setColspan(3);
            wmsNo.setMinimumHeight(12);
            // HeadRemark is printed below the barcode area in 8-point type, with a minimum height
            // of 12 so the row keeps its space even when the remark is empty.
            wmsNo.setPhrase(new Paragraph(headIn.getString("HeadRemark"), font8));
            table.addCell(wmsNo);

			PdfPCell id = new PdfPCell();
			id.setBorder(-1);
			id.setColspan(5);
			id.setPadding(1);
			// The customer, date, warehouse, management number and logistics number all share one
			// padded line that spans the table.
			String text = String.format(Lang.as("结算客户：%s  日期：%s 仓别：%s 管理编号：%s 物流单号：%s"), headIn.getString("CusName_"),
					headIn.getFastDate("TBDate_"), headIn.getString("WHCode_"), headIn.getString("ManageNo_"),
					headIn.getString("FastMail_"));

			id.setPhrase(new Paragraph(text, font10));
			table.addCell(id);

            PdfPCell recInfo = new PdfPCell();
            recInfo.setBorder(-1);
            recInfo.setColspan(5);
            recInfo.setPadding(1);
            recInfo.setPhrase(new Paragraph(
                    String.format(Lang.as("收货客户：%s %s %s"), headIn.getString("RecName_"),
                            headIn.getString("Contact_"), headIn.getString("TelMobi_")),
                    font10));
            table.addCell(recInfo);

            PdfPCell recAdr = new PdfPCell();
            recAdr.setBorder(-1);
            recAdr.setColspan(5);
            recAdr.setPadding(1);
            recAdr.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), headIn.getString("Address_")), font10));
            table.addCell(recAdr);

            PdfPCell remark = new PdfPCell();
            remark.setColspan(5);
            remark.setPadding(1);
            remark.setBorder(-1);
            remark.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), headIn.getString("Remark_")), font10));
            table.addCell(remark);

			PdfPCell hopeFee = new PdfPCell();
			hopeFee.setColspan(5);
			hopeFee.setPadding(1);
			hopeFee.setBorder(-1);
			hopeFee.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), headIn.getString("PayType")),
					font10));
			table.addCell(hopeFee);

			// Rows with index 0 to 9 are written directly onto the page canvas. The top edge is 20
			// points below the page top and the left edge sits at the template's left margin.
			table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 20,
					writer.getDirectContent());

		} catch (Exception e) {
			// Page-event callbacks cannot throw checked exceptions, so failures such as image or
			// width errors are wrapped in iText's unchecked ExceptionConverter.
			throw new ExceptionConverter(e);
		}
	}

}
