/*
 * Renders one transaction as a half-height PDF sales document from the template's data set, which
 * has a head row and detail lines. initColumns defines nine columns with name and spec kept
 * separate, and outputTableSum must emit totals cells whose colspans add up to those nine.
 * outputReportFoot adds sign-off fields, the print time and the footer remark after the detail
 * rows. onEndPage draws title, page counter, customer line, barcode and order remark at a fixed
 * spot on every page.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC100_L2_Report extends AbstractTranReport {

    /**
     * Page size 216 by 139 with a top margin of 88. That margin is what keeps the first detail row
     * below the header that onEndPage draws at a fixed position.
     */
    public TranBC100_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setMarginTop(88);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // The order and count of these columns must match the totals row. Changing them means
        // reworking the colspans in outputTableSum.
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        printTemplate.addColumn(new StringColumn("Desc_", Lang.as("品名"), 12).setAlign("left"));
        printTemplate.addColumn(new StringColumn("Spec_", Lang.as("规格"), 10).setAlign("left"));
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        printTemplate.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        printTemplate.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        printTemplate.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 4));
        printTemplate.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // Num_ and OriAmount_ are summed over all detail rows. run() has to happen before
        // getDouble, or the totals are not computed yet.
        SumRecord onf = new SumRecord(getTemplate().dataSet());
        onf.addField(new String[] {"Num_", "OriAmount_"});
        onf.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label covers It_, Desc_ and Spec_. That gives 3 + 1 (Num_) + 2 blanks (Unit_,
        // OriUP_) + 1 (OriAmount_) + 2 blanks (ListUP_, Remark_) = 9 columns.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", onf.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Centre alignment set above stays on the reused cell for these empty cells.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", onf.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The last two empty cells sit under ListUP_ and Remark_ and finish the nine-column row.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Five equal columns, kept on one page by setKeepTogether so the sign-off block is not
        // split.
        PdfPTable tableBody = new PdfPTable(5);
        tableBody.setWidthPercentage(100f);
        tableBody.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.setKeepTogether(true);
        DataRow head = ds.head();

        // First row: five sign-off cells sharing one reused cell with 10 points of top padding.
        // Salesperson and creator names come from the head row; the other three are left blank to
        // fill in by hand.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(10.0F);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("核对："), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("打包："), getFont10()));
        tableBody.addCell(cell);

        // The same cell is widened to all five columns and right-aligned for a freshly created
        // Datetime. This prints a value generated at render time, not a head-row field.
        cell.setColspan(5);
        cell.setPaddingTop(2.0F);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setPhrase(new Paragraph("" + new Datetime(), getFont10()));
        tableBody.addCell(cell);

        // A new cell is used for FootRemark so that the right alignment and colspan changes on the
        // reused cell do not carry over.
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(-1);
        cell2.setPaddingTop(5.0F);
        cell2.setColspan(5);
        cell2.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        tableBody.addCell(cell2);
        return tableBody;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // Total width is page width minus both margins, which absolute placement requires. The
            // 19:15:13:2 split gives the last column 2/49 of the width for the total-page image.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5.0f);
            table.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[] {19, 15, 13, 2});

            // The title spans two columns and two rows. The identification text then takes the
            // right half of row 0, and the page counter the right half of row 1.
            PdfPCell cell_title = new PdfPCell();
            cell_title.setBorder(-1);
            cell_title.setHorizontalAlignment(Element.ALIGN_TOP);
            cell_title.setColspan(2);
            cell_title.setRowspan(2);
            cell_title.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell_title);

            PdfPCell cell_iso = new PdfPCell();
            cell_iso.setBorder(-1);
            cell_iso.setPhrase(
                    new Paragraph("BC100-L2  " + MyConfig.product().pdfSysName() + " 000-0000-0000", font8));
            cell_iso.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell_iso.setColspan(2);
            table.addCell(cell_iso);

            // 右上角页码部份：
            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number comes from the writer; the total is shown by the image cell
            // that follows.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);

            // The total-page template from the base class sits as an image in the narrow fourth
            // column.
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);

            // 客户信息和条型码部份
            PdfPCell customerCell = new PdfPCell();
            customerCell.setBorder(-1);
            customerCell.setColspan(2);
            customerCell.setPadding(1.0f);
            customerCell.setPaddingTop(5.0f);
            String text =
                    String.format(Lang.as("结算客户：%s  日期：%s 仓别：%s"), head.getString("CusName_"), head.getFastDate("TBDate_"),
                            head.getString("WHCode_"));
            customerCell.setPhrase(new Paragraph(text, font10));
            table.addCell(customerCell);

            // The barcode encodes TBNo_ with bar height 12 and spans three rows on the right. It
            // therefore sits beside both the customer line and the remark.
            PdfPCell cell_barcode = new PdfPCell();
            cell_barcode.setBorder(-1);
            cell_barcode.setColspan(2);
            cell_barcode.setRowspan(3);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12f);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell_barcode.setImage(image);
            table.addCell(cell_barcode);

            // The order remark takes the left half below the customer line and spans two rows,
            // giving a long Remark_ room next to the barcode.
            PdfPCell remarkCell = new PdfPCell();
            remarkCell.setColspan(2);
            remarkCell.setRowspan(2);
            remarkCell.setPadding(1.0f);
            remarkCell.setPaddingTop(5.0f);
            remarkCell.setBorder(-1);
            remarkCell.setPhrase(new Paragraph(String.format(Lang.as("订单备注：%s"), head.getString("Remark_")), font10));
            table.addCell(remarkCell);

            // The end index 10 runs past every row built here. The table's top-left corner is
            // placed at the left margin, 20 units below the page top.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception err) {
            // Checked failures from fonts, images or the barcode cannot leave onEndPage directly,
            // so they are rethrown wrapped in ExceptionConverter.
            throw new ExceptionConverter(err);
        }
    }

}
