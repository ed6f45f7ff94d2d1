/*
 * Prints lot-number details on a short, wide page: seven columns per line, no summary row, and a
 * footer with the reviewer, printer and creator names from the head row. onEndPage draws a large
 * header on the first page, with the company title, page count, barcode, remark, customer and
 * date. Later pages get only the page-count row. Once a page ends, the margins are reset, which
 * lets later pages use a much smaller top margin than the 125 set in the constructor.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ComplexColumn;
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

public class TranDE01_L2_Report extends AbstractTranReport {

    public TranDE01_L2_Report(HttpServletResponse response) {
        super(response);
        // The file name also becomes part of the page-one title, where it is appended to the
        // company name.
        this.getTemplate().setFileName(Lang.as("批号明细"));
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
        // A top margin of 125 keeps the first page's body below the header drawn by onEndPage.
        this.getTemplate().setMarginTop(125);
        this.getTemplate().setMarginLeft(15);
        this.getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate rpt) {
        // The local and English descriptions each join description and spec into one cell. The two
        // share 16 of the 34 relative width units.
        rpt.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 8).setAlign("left"));
        rpt.addColumn(new ComplexColumn(new String[] { "EnDesc_", "EnSpec_" }, Lang.as("品名规格（英文）"), 8).setAlign("left"));
        rpt.addColumn(new StringColumn("LotNo_", Lang.as("批号"), 6));
        rpt.addColumn(new StringColumn("Num_", Lang.as("数量"), 3));
        rpt.addColumn(new StringColumn("FK_", Lang.as("幅宽"), 3));
        rpt.addColumn(new StringColumn("FAW_", "FAW", 3));
        rpt.addColumn(new StringColumn("NetWeight_", Lang.as("净重"), 3));

    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {

        // Three columns on one row: the reviewer, print user and creator, side by side.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100); // 设置表格的宽度为页面的 100%
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);// 设置表格数据不能断页

        DataRow head = dataSet.head();
        // The same cell is re-added with a new phrase each time. addCell keeps a copy, so each
        // column keeps its own text.
        PdfPCell c3 = new PdfPCell();
        c3.setHorizontalAlignment(Element.ALIGN_TOP);
        c3.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c3.setBorder(-1);
        c3.setPaddingTop(4);
        c3.setColspan(1);
        c3.setPhrase(new Paragraph(String.format(Lang.as("审核：%s"), head.getString("UpdateName")), getFont10()));
        table.addCell(c3);
        c3.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(c3);
        c3.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(c3);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {

        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            // 定义表头
            PdfPTable table = new PdfPTable(6);
            // Widths 19, 7, 8, 8, 13 and 3. The title spans the first four columns, and the page
            // number and barcode use the last two.
            table.getDefaultCell().setMinimumHeight(7);// 设置表格默认单元格的最小高度
            table.setTotalWidth(
                    document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 7, 8, 8, 13, 3 });

            if (writer.getPageNumber() == 1) // 如果是第一页的话 则他和其他页不同
            {
                // A right-aligned row of fixed text across all six columns.
                PdfPCell c1 = new PdfPCell();
                c1.setPaddingTop(5);
                c1.setBorder(-1);
                c1.setPhrase(new Paragraph(Lang.as("DE01-L2  示例系统  000-00000000"), f8_1));
                c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                c1.setColspan(6);
                table.addCell(c1);
                PdfPCell c2_1 = new PdfPCell();
                c2_1.setBorder(-1);
                c2_1.setHorizontalAlignment(Element.ALIGN_TOP);
                c2_1.setColspan(4);
                // Rowspan 2 lets the title fill the left side while the page number is in the
                // first row and the barcode in the second row.
                c2_1.setRowspan(2);
                c2_1.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
                table.addCell(c2_1);

                PdfPCell c11 = new PdfPCell();
                c11.setBorder(-1);
                c11.setHorizontalAlignment(Element.ALIGN_RIGHT);
                c11.setVerticalAlignment(Element.ALIGN_BOTTOM);
                c11.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
                table.addCell(c11);

                // The total page count comes in as an image from the base class's total-page
                // object, to the right of the "page N of" text.
                PdfPCell c12 = new PdfPCell(Image.getInstance(this.getTotalPage()));
                c12.setBorder(-1);
                c12.setRight(0);
                table.addCell(c12);

                PdfPCell c13 = new PdfPCell();
                c13.setBorder(-1);
                c13.setColspan(2);
                // Rowspan 2 places the barcode in columns five and six, beside both the second
                // title row and the remark row.
                c13.setRowspan(2);
                // ==============图片条形码=========================
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128(); // 创建形式为code 128 的条形码
                code128.setCode(head.getString("TBNo_")); // 设置条码内容为单号
                // A bar height of 15 is lower than the retail slip's 20, to fit this shorter page.
                code128.setBarHeight(15);
                com.itextpdf.text.Image jpg = code128.createImageWithBarcode(cb, null, null);// 形成Image
                c13.setImage(jpg);
                table.addCell(c13);

                PdfPCell c31 = new PdfPCell();
                c31.setBorder(-1);
                c31.setColspan(4);
                // The minimum height holds the remark row open even when HeadRemark is empty.
                c31.setMinimumHeight(12);
                c31.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
                table.addCell(c31);

                PdfPCell c5 = new PdfPCell();
                c5.setBorder(-1);
                c5.setColspan(6);
                c5.setPadding(1);
                // Negative top padding pulls the customer line up toward the remark row.
                c5.setPaddingTop(-6);
                String text1 = String.format(Lang.as("客户简称：%s"), head.getString("ShortName_"));
                c5.setPhrase(new Paragraph(text1, f10));
                table.addCell(c5);

                PdfPCell c51 = new PdfPCell();
                c51.setBorder(-1);
                c51.setColspan(6);
                c51.setPadding(1);
                // The date is read as a string, not through getFastDate, so it prints in whatever
                // form the head row stores it.
                c51.setPhrase(new Paragraph(String.format(Lang.as("单据日期：%s"), head.getString("TBDate_")), f10));
                table.addCell(c51);

                // 写入页面
                table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5,
                        writer.getDirectContent());

            } else {

                // Later pages carry only one row: the page number across five columns and the
                // total-count image in the sixth.
                PdfPCell c1_1 = new PdfPCell();
                c1_1.setBorder(-1);
                c1_1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                c1_1.setVerticalAlignment(Element.ALIGN_BOTTOM);
                c1_1.setColspan(5);
                c1_1.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), f8));
                table.addCell(c1_1);

                PdfPCell c12 = new PdfPCell(Image.getInstance(this.getTotalPage()));
                c12.setBorder(-1);
                c12.setVerticalAlignment(Element.ALIGN_BOTTOM);
                c12.setRight(0);
                table.addCell(c12);

                // Only this single row exists on later pages. It is written 7 units below the top
                // edge, at the left margin.
                table.writeSelectedRows(0, 5, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7,
                        writer.getDirectContent());

            }
            // This runs at the end of every page, so each page after the first starts with a top
            // margin of 20 instead of 125. That fits the one-row header those pages carry.
            document.setMargins(15, 36, 20, 10);

        } catch (Exception de) {
            // Checked exceptions from building images, setting widths or writing rows are rethrown
            // wrapped in iText's unchecked ExceptionConverter, because onEndPage cannot declare
            // them.
            throw new ExceptionConverter(de);
        }

    }

}
