/*
 * Builds a PDF document from a DataSet whose head row holds document-level fields and whose body
 * rows are line items, by filling in the hooks of AbstractTranReport. initColumns defines the item
 * grid, and outputTableSum appends one totals row beneath that grid. outputReportFoot returns a
 * signature block, and onEndPage draws a header table at a fixed spot on each page. All four read
 * the same template data set, so the head row must supply fields such as CorpName_, TBNo_,
 * CusName_ and PayType, and the body rows must supply Num_ and OriAmount_ for the totals.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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

public class TranISO_OD35_A4_Report extends AbstractTranReport {

    /**
     * The top margin of 142 points keeps the body clear of the header that onEndPage draws from 20
     * points below the page's top edge, so adding header rows means raising this margin too.
     */
    public TranISO_OD35_A4_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("出货通知单"));
        this.getTemplate().setMarginTop(142);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // These eight columns, in this order, form the grid that outputTableSum fills cell by
        // cell, so reordering them shifts where each total lands.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 8).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 8).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 5));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 12).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reconfigured and added again and again, and its alignment and colspan
        // stay as last set, which is why colspan goes back to 1 after the three-column label.
        PdfPCell cell = createDataCell();

        // 写合计件数
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // Only quantity and amount are totalled; every other column gets a blank cell in the
        // totals row.
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // Spanning three columns covers It_, Desc_ and Spec_, so the next cell lands under Num_.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The quantity total is printed with at most two decimals, following the #.## pattern.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Blank cells under Unit_ and OriUP_ keep the next value under OriAmount_, the seventh
        // column.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 订单金额合计
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // A blank cell under Remark_ follows the amount total.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns of equal width, since no widths are set, hold one signature field each and
        // together fill one row at full page width.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeping the table together stops a page break from splitting the signature block.
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(5);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // With no borders, the footer prints as plain labelled blanks.
        cell.setBorder(Rectangle.UNDEFINED);

        DataRow head = dataSet.head();
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);

        // The maker's name and the AppDate_ timestamp are joined with a line break, so the fifth
        // cell shows them on two lines.
        cell.setPhrase(new Paragraph(String.
                format(Lang.as("制单：%s"), head.getString("AppUser_") + "\r\n" + head.getDatetime("AppDate_")),
                this.getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * iText calls this at the end of each page, so the header is rebuilt from the head row and
     * drawn at an absolute position on each page rather than flowing with the body.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The total width is the printable width between the template's left and right
            // margins; writeSelectedRows needs a fixed total width to lay the table out.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());

            // Relative widths 19:15:13:2 give column 3 room for the page-number text and keep
            // column 4 narrow for the total-page image.
            int[] width_col = new int[]{19, 15, 13, 2};
            table.setWidths(width_col);

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // A full-width, right-aligned identifying line joins the fixed report code with the
            // configured PDF system name.
            cell.setPhrase(new Paragraph("ISO-OD35-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            // The title covers columns 1–2 across two rows, so the next two cells fill columns 3
            // and 4 of the same row.
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            // The total page count comes in as the image returned by getTotalPage(), not as text.
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            // Grid trace: in row 3, columns 1–2 are still held by the title, so this two-by-two
            // barcode cell takes columns 3–4 of rows 3 and 4, and the HeadRemark cell that follows
            // fills columns 1–2 of row 4.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            // Null bar and text colours leave iText's defaults in place; the image encodes TBNo_
            // as Code 128 bars at a bar height of 12.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);

            // The settlement line joins the customer name and the document date read by
            // getFastDate.
            String text0 = String.format(Lang.as("结算客户：%s  日期：%s "),
                    head.getString("CusName_"),
                    head.getFastDate("TBDate_"));

            cell.setPhrase(new Paragraph(text0, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s %s %s"),
                    head.getString("RecName"),
                    head.getString("Contact_"),
                    head.getString("Tel1_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"),
                    head.getString("Address_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"),
                    head.getString("Remark_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            // Coupon and deposit balances are cut to at most two decimals before they go into the
            // payment terms line.
            cell.setPhrase(new Paragraph(String.format(
                    Lang.as("付款条件：%s（其中包含未发货欠单金额%s元），赠品余额%s元，保证金金额%s元"),
                    head.getString("PayType"),
                    head.getDouble("OweAmount"),
                    Utils.formatFloat("#.##", head.getDouble("CouponAmount_")),
                    Utils.formatFloat("#.##", head.getDouble("ARAmount_")))
                    , f10));
            table.addCell(cell);

            // Rows 0 to 8 are drawn, since end index 9 is exclusive: the code line, title and page
            // row, the two barcode rows, then five text rows, with the top-left corner at the left
            // margin, 20 points below the page top.
            table.writeSelectedRows(0, 9,
                    this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());

        } catch (Exception de) {
            // onEndPage cannot declare checked exceptions, so failures from calls such as
            // setWidths or Image.getInstance are rethrown wrapped in iText's unchecked
            // ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

}
