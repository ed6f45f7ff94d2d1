/*
 * Lays out a PDF on a 260 by 139 page through the AbstractTranReport hooks. The constructor sets
 * page and margins, initColumns declares nine body columns, outputTableSum adds a totals row and a
 * full-width amount row, outputReportFoot builds the signature block, and onEndPage draws a header
 * per page. Detail rows of the template dataset feed the body and totals, and its head row feeds
 * the header. The totals row must span exactly the nine columns, so column and summary changes go
 * together.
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

import site.diteng.common.admin.report.AbstractTranReport;

/*
 * 出货单（输出PDF文档使用）
 */
public class TranBC64_L3_Report extends AbstractTranReport {

	/**
	 * onEndPage also subtracts the 120 right margin, so the margin narrows the header table as
	 * well.
	 */
	public TranBC64_L3_Report(HttpServletResponse response) {
		super(response);
        getTemplate().setFileName(Lang.as("出货单"));
		getTemplate().setPageWidth(260);
		getTemplate().setPageHeight(139);
		getTemplate().setMarginTop(90);
        getTemplate().setMarginBottom(10);
		getTemplate().setMarginRight(120);
        getTemplate().setMarginBottom(10);
	}

    /**
     * The relative widths sum to 53 (2+20+3+3+5+3+3+4+10). outputTableSum places its totals by
     * position, so the order here fixes where they land.
     */
    @Override
    public void initColumns(PrintTemplate reportTemplate) {
        reportTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2)); // 序号宽度
        reportTemplate.addColumn(new ComplexColumn(new String[] {"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        reportTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        reportTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        // PackageNum_ and BoxUnit_ merge into one 件数 column, which gets a blank in the totals row.
        reportTemplate.addColumn(new ComplexColumn(new String[] {"PackageNum_", "BoxUnit_"}, Lang.as("件数"), 5));
        reportTemplate.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        reportTemplate.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        reportTemplate.addColumn(new NumberColumn("ListUP_", Lang.as("统一售价"), 4));
        reportTemplate.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * Totals Num_ and OriAmount_, then adds two rows using one reused cell. The first row has
     * spans 2+1+1+1+1+1+1+1 = 9, with quantity under 数量 and amount under 金额. The second is a
     * single nine-column cell that repeats the amount as 本单金额. For example, amounts of 30 and 15
     * give 45 in both places. Alignment carries over on the reused cell, so the last row stays
     * centred.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        String formatFloat = "#.##";

        PdfPCell dataCell = createDataCell();
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField("Num_", "OriAmount_");
        // run() must follow addField and come before the getDouble reads below.
        sumRecord.run();

        // 汇总行
        dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        dataCell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        dataCell.setColspan(2);
        tableBody.addCell(dataCell);
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph(Utils.formatFloat(formatFloat, sumRecord.getDouble("Num_")), getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);
        // These three blanks fill 单位, 件数 and 单价, between the quantity and the amount.
        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);
        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);
        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph(Utils.formatFloat(formatFloat, sumRecord.getDouble("OriAmount_")), getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);
        // The blanks under 统一售价 and 备注 close the nine-column row, so the next cell starts a fresh
        // row.
        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);
        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);
        // The translated pattern must keep one %s for the formatted amount.
        dataCell.setPhrase(new Paragraph(String.format(Lang.as("本单金额：%s"), Utils.formatFloat(formatFloat, sumRecord.getDouble("OriAmount_"))), getFont10()));
        dataCell.setColspan(9);
        tableBody.addCell(dataCell);
    }

    /**
     * Builds a borderless five-column block from the head row of the dataset passed in. FootRemark
     * runs across all columns, followed by five equal-width signature cells.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet queryFastRpt) {
        PdfPTable outFootTable = new PdfPTable(5);
        outFootTable.setWidthPercentage(100);
        outFootTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        outFootTable.setKeepTogether(true); // 保持同页对齐

        DataRow headRow = queryFastRpt.head();

        PdfPCell pdfCellRemarks = new PdfPCell();
        pdfCellRemarks.setHorizontalAlignment(Element.ALIGN_TOP);
        pdfCellRemarks.setVerticalAlignment(Element.ALIGN_MIDDLE);
        pdfCellRemarks.setBorder(Rectangle.UNDEFINED);
        pdfCellRemarks.setPaddingTop(2);
        pdfCellRemarks.setColspan(5);
        pdfCellRemarks.setPhrase(new Paragraph(headRow.getString("FootRemark"), getFont10()));
        outFootTable.addCell(pdfCellRemarks);

        // One cell is reused, so all five signatures share this 20 top padding and borderless
        // style, and only the phrase changes.
        PdfPCell pdfCellName = new PdfPCell();
        pdfCellName.setHorizontalAlignment(Element.ALIGN_TOP);
        pdfCellName.setVerticalAlignment(Element.ALIGN_MIDDLE);
        pdfCellName.setBorder(Rectangle.UNDEFINED);
        pdfCellName.setPaddingTop(20);
        pdfCellName.setColspan(1);

        // The 审核 and 财务 entries print labels only, with no data field.
        pdfCellName.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        outFootTable.addCell(pdfCellName);

        pdfCellName.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        outFootTable.addCell(pdfCellName);

        pdfCellName.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), headRow.getString("SalesName")), getFont10()));
        outFootTable.addCell(pdfCellName);

        pdfCellName.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), headRow.getString("PrintUser_")), getFont10()));
        outFootTable.addCell(pdfCellName);

        pdfCellName.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), headRow.getString("PrintUser_")), getFont10()));
        outFootTable.addCell(pdfCellName);
        return outFootTable;
    }

    /**
     * Draws the header on the page canvas at the end of each page. The header is a borderless
     * four-column table whose width is the page width minus the left and right margins, split
     * 19:15:13:2. It is filled from the head row of the template dataset. Checked exceptions from
     * fonts, widths or images are rethrown unchecked through ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font fontBody9B = new Font(getChineseFont(), 10, Font.NORMAL);
            Font fontTitle8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontSubTitle16B = new Font(getChineseFont(), 16, Font.NORMAL);
            
            DataRow headRow = this.getTemplate().dataSet().head();
            int[] colWidths = {19, 15, 13, 2}; // 单元格宽度

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5); // 默认单元格最小高度
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(colWidths);

            // 公司名称与报表名称
            PdfPCell cell = new PdfPCell();
            // Company name plus title span all four columns and two rows, centred, so nothing else
            // shares rows 0 and 1.
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(4);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(headRow.getString("CorpName_") + this.getTemplate().getFileName(), fontSubTitle16B));
            table.addCell(cell);

            // 页次样式 { 第X页  ,_Y_ }
            cell = new PdfPCell();
            // The page-number text takes the first three columns of the next row. It is
            // right-aligned against the total-page image in the narrow fourth column.
            cell.setColspan(3);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), fontTitle8));
            table.addCell(cell);

            // The image built from getTotalPage() follows the page number and supplies the total
            // count.
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0f);
            table.addCell(cell);

            // 日期、仓别
            cell = new PdfPCell();
            // Date and warehouse take the two left columns, and the barcode cell added next fills
            // the other two.
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);

            // The pattern must keep two %s: the date first, then the warehouse code.
            String headerString = String.format(Lang.as("日期：%s　仓别：%s"), headRow.getFastDate("TBDate_"), headRow.getString("WHCode_"));
            cell.setPhrase(new Paragraph(headerString, fontBody9B));
            table.addCell(cell);

            // The barcode cell spans two columns and three rows, and 80 units of left padding move
            // the image away from the date text. Code 128 encodes TBNo_ at bar height 25, drawn
            // through the under-content canvas with default colours from the null arguments.
            PdfPCell cellBcode = new PdfPCell();
            cellBcode.setBorder(Rectangle.UNDEFINED);
            cellBcode.setColspan(2);
            cellBcode.setRowspan(3);
            cellBcode.setPaddingLeft(80);// 左边距
            PdfContentByte image = writer.getDirectContentUnder(); // 条码生成器内容
            Barcode128 code128 = new Barcode128(); // 条码生成
            code128.setCode(headRow.getString("TBNo_")); // 设置条码编号
            code128.setBarHeight(25); // 条码高度

            Image image1 = code128.createImageWithBarcode(image, null, null);
            cellBcode.setImage(image1);
            table.addCell(cellBcode);

            // 收货资料
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // The fill order is customer name, address, then mobile number, all on one line.
            headerString = String.format(Lang.as("收货客户：%s　地址：%s　电话：%s"), headRow.getString("CusName_"), headRow.getString("Address_"),
                    headRow.getString("TelMobi_"));
            cell.setPhrase(new Paragraph(headerString, fontBody9B));
            table.addCell(cell); 

            // 付款条件
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), headRow.getString("PayType")), fontBody9B));
            table.addCell(cell);

            // Rows 0 to 9 are written at the left margin, starting 20 units below the top edge.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }

    }
}
