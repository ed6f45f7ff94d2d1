/*
 * Lays out a retail slip as a small PDF page: four detail columns, a remark row after the lines, a
 * seller block at the end, and a "shopping list" header redrawn at the top of every page. The base
 * report calls initColumns, outputTableSum, outputReportFoot and onEndPage, and all of them read
 * header fields from the head row of the template's data set. onEndPage draws its table at fixed
 * coordinates rather than in the body flow, so the large top margin set in the constructor keeps
 * the body clear of it. The first page's header carries shipping and recipient details, while
 * later pages keep the same grid with blank placeholders.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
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

public class TranBEReport2 extends AbstractTranReport {

    /**
     * Fixes the page size and margins before any page is produced. The top margin of 143 leaves
     * room above the body for the header table that onEndPage draws at absolute coordinates.
     */
    public TranBEReport2(HttpServletResponse response) {
        super(response);
        this.getTemplate().setMarginTop(143);
        this.getTemplate().setFileName(Lang.as("零售单"));
        this.getTemplate().setPageHeight(177);
        this.getTemplate().setPageWidth(107);
        // getFont10 is the font shared with the remark row and the seller lines, so raising it to
        // 12 enlarges all of that text.
        this.getFont10().setSize(12);
    }

    @Override
    public void initColumns(PrintTemplate rpt) {
        // The last argument of each column is a relative width: 3, 13, 20 and 5, so the name and
        // spec column takes 20 of the 41 parts.
        rpt.addColumn(new StringColumn("It_", Lang.as("序"), 3));
        rpt.addColumn(new StringColumn("PartCode_", Lang.as("料号"), 13));
        // Desc_ and Spec_ of each line share one cell. It is left-aligned because it holds the
        // longest text.
        rpt.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 20).setAlign("left"));
        rpt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 5));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell c = this.createDataCell();
        // The remark comes from the head row, so it is printed once, after the detail rows, not
        // once per line.
        String tips = String.format(Lang.as("备注：%s"), this.getTemplate().dataSet().head().getString("Remark_"));
        c.setPhrase(new Paragraph(tips, this.getFont10()));
        c.setColspan(5);
        c.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(c);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The header label uses its own 13-point font. The detail lines use getFont10, which the
        // constructor set to 12.
        Font f13 = new Font(getChineseFont(), 13, Font.NORMAL);

        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100); // 设置表格的宽度为页面的 100%
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);// 设置表格数据不能断页
        // One cell object is reused for every row. addCell stores a copy, so changing the phrase
        // or padding afterwards leaves the rows already added unchanged.
        PdfPCell c1 = new PdfPCell();
        c1.setBorder(-1);
        c1.setHorizontalAlignment(Element.ALIGN_TOP);
        c1.setVerticalAlignment(Element.ALIGN_CENTER);
        c1.setPaddingTop(6);
        c1.setPhrase(new Paragraph(Lang.as("卖家信息"), f13));
        table.addCell(c1);

        c1.setHorizontalAlignment(Element.ALIGN_TOP);
        c1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        DataRow head = dataSet.head();
        // The heading row kept a top padding of 6. The three detail lines that follow drop to 1 so
        // they sit close together.
        c1.setPaddingTop(1);
        c1.setPhrase(new Paragraph(String.format(Lang.as("寄件方：%s"), head.getString("Company_")), this.getFont10()));
        table.addCell(c1);
        c1.setPhrase(new Paragraph(String.format(Lang.as("联系方式：%s"), head.getString("Mobile_")), this.getFont10()));
        table.addCell(c1);
        // Province, city, area and street are joined with no separator, so each stored part must
        // carry any spacing it needs.
        String address = String.format(Lang.as("地址：%s%s%s%s"), head.getString("ProvinceName"),
                head.getString("CityName"), head.getString("ExpAreaName"), head.getString("Address"));
        c1.setPhrase(new Paragraph(address, this.getFont10()));
        table.addCell(c1);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            // Every header value comes from the data set's head row, so the header repeats the
            // same order data on every page.
            DataRow head = this.getTemplate().dataSet().head();
            // 定义表头
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            // The width is the page width minus both side margins. The table is later written
            // starting at the left margin, 20 units below the page's top edge.
            float tableWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(tableWidth);
            // Relative widths 19, 15, 20 and 5 across four columns. The date, the logistics number
            // and the recipient fields each span the first two columns, and the barcode spans the
            // last two.
            table.setWidths(new int[] { 19, 15, 20, 5 });
            // ==========页头开始============
            PdfPCell c1 = new PdfPCell();
            // A full-width blank row pushes the title down from the top edge.
            c1.setBorder(-1);
            c1.setColspan(4);
            c1.setPhrase(new Paragraph(" "));
            table.addCell(c1);

            PdfPCell c2 = new PdfPCell();
            c2.setBorder(-1);
            c2.setHorizontalAlignment(Element.ALIGN_CENTER);
            c2.setColspan(4);
            c2.setPhrase(new Paragraph(Lang.as("购物清单"), f18));
            table.addCell(c2);

            // Page one gets the shipping and recipient block. Other pages keep the same rows and
            // columns but fill them with blanks, so the barcode and page number stay in the same
            // place.
            if (writer.getPageNumber() == 1) // 如果是第一页的话 则他和其他页不同
            {
                PdfPCell c31 = new PdfPCell();
                c31.setBorder(-1);
                c31.setColspan(2);
                c31.setPadding(1);
                String text1 = String.format(Lang.as("日期：%s"), head.getFastDate("TBDate_")); // 日期的时分秒不显示
                c31.setPhrase(new Paragraph(text1, f10));
                table.addCell(c31);

                PdfPCell c4 = new PdfPCell();
                c4.setBorder(-1);
                c4.setHorizontalAlignment(Element.ALIGN_RIGHT);
                c4.setVerticalAlignment(Element.ALIGN_BOTTOM);
                c4.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), f8));
                table.addCell(c4);

                // The total page count is placed as an image built from the base class's
                // total-page object, not as text known now. The "page N of" text in the cell
                // before it is what puts it in context.
                PdfPCell c5 = new PdfPCell(Image.getInstance(this.getTotalPage()));
                c5.setBorder(-1);
                c5.setVerticalAlignment(Element.ALIGN_BOTTOM);
                c5.setRight(0);
                table.addCell(c5);

                PdfPCell c6 = new PdfPCell();
                c6.setBorder(-1);
                c6.setColspan(2);
                c6.setPadding(1);
                c6.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s"), head.getString("FastMail_")), f10));
                table.addCell(c6);

                PdfPCell c7 = new PdfPCell();
                c7.setBorder(-1);
                c7.setColspan(2);
                // With rowspan 3 the barcode occupies the right half beside the logistics number,
                // recipient name and contact rows.
                c7.setRowspan(3);
                // ==============图片条形码=========================
                PdfContentByte cb = writer.getDirectContentUnder();
                // 创建形式为code 128 的条形码
                Barcode128 code128 = new Barcode128();
                // 设置条码内容为单号
                code128.setCode(head.getString("TBNo_"));
                code128.setBarHeight(20);
                // 形成Image
                com.itextpdf.text.Image jpg = code128.createImageWithBarcode(cb, null, null);
                c7.setImage(jpg);
                table.addCell(c7);

                PdfPCell c9 = new PdfPCell();
                c9.setBorder(-1);
                c9.setColspan(2);
                c9.setPadding(1);
                c9.setPhrase(new Paragraph(String.format(Lang.as("收件方姓名：%s"), head.getString("Contact_")), f10));
                table.addCell(c9);

                PdfPCell c10 = new PdfPCell();
                c10.setBorder(-1);
                c10.setColspan(2);
                c10.setPadding(1);
                c10.setPhrase(new Paragraph(String.format(Lang.as("联系方式：%s"), head.getString("Tel_")), f10));
                table.addCell(c10);

                PdfPCell c12 = new PdfPCell();
                c12.setBorder(-1);
                // Colspan 4 gives the address and order number full rows, below the three rows the
                // barcode spans.
                c12.setColspan(4);
                c12.setPadding(1);
                c12.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), f10));
                table.addCell(c12);

                PdfPCell c13 = new PdfPCell();
                c13.setBorder(-1);
                c13.setColspan(4);
                c13.setPadding(1);
                c13.setPhrase(new Paragraph(String.format(Lang.as("订单号：%s"), head.getString("ManageNo_")), f10));
                table.addCell(c13);
            } else {
                // The blank left cell on later pages stands where the date sits on page one.
                PdfPCell c3 = new PdfPCell();
                c3.setBorder(-1);
                c3.setColspan(2);
                c3.setPhrase(new Paragraph(" "));
                table.addCell(c3);

                PdfPCell c4 = new PdfPCell();
                c4.setBorder(-1);
                c4.setHorizontalAlignment(Element.ALIGN_RIGHT);
                c4.setVerticalAlignment(Element.ALIGN_BOTTOM);
                c4.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), f8));
                table.addCell(c4);

                PdfPCell c5 = new PdfPCell(Image.getInstance(this.getTotalPage()));
                c5.setBorder(-1);
                c5.setVerticalAlignment(Element.ALIGN_BOTTOM);
                c5.setRight(0);
                table.addCell(c5);

                PdfPCell c6 = new PdfPCell();
                c6.setBorder(-1);
                c6.setColspan(2);
                c6.setPadding(1);
                c6.setPhrase(new Paragraph(" ", f10));
                table.addCell(c6);

                PdfPCell c7 = new PdfPCell();
                c7.setBorder(-1);
                c7.setColspan(2);
                // With rowspan 2 on later pages, the barcode sits beside the two blank rows. The
                // date then falls into the bottom-right cell.
                c7.setRowspan(2);
                // ==============图片条形码=========================
                PdfContentByte cb = writer.getDirectContentUnder();
                // 创建形式为code 128 的条形码
                Barcode128 code128 = new Barcode128();
                // 设置条码内容为单号
                code128.setCode(head.getString("TBNo_"));
                code128.setBarHeight(20);
                // 形成Image
                com.itextpdf.text.Image jpg = code128.createImageWithBarcode(cb, null, null);
                c7.setImage(jpg);
                table.addCell(c7);

                PdfPCell c9 = new PdfPCell();
                c9.setBorder(-1);
                c9.setColspan(2);
                c9.setPhrase(new Paragraph(" "));
                table.addCell(c9);

                PdfPCell c10 = new PdfPCell();
                c10.setBorder(-1);
                c10.setColspan(2);
                c10.setPhrase(new Paragraph(" "));
                table.addCell(c10);

                // On later pages the date moves to the last row, in columns three and four.
                PdfPCell c11 = new PdfPCell();
                c11.setBorder(-1);
                c11.setColspan(2);
                c11.setPadding(1);
                String text1 = String.format(Lang.as("日期：%s"), head.getFastDate("TBDate_")); // 日期的时分秒不显示
                c11.setPhrase(new Paragraph(text1, f10));
                table.addCell(c11);
            }
            // 写入页面
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Creating images, setting widths and writing rows can throw checked exceptions that
            // onEndPage cannot declare. They are rethrown wrapped in iText's unchecked
            // ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

}
