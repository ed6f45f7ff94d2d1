/*
 * Renders one transaction as a PDF shipping document from the template's data set, which holds a
 * head row and detail lines. The constructor fixes page geometry. initColumns defines a
 * nine-column detail table, and outputTableSum emits a totals row whose colspans must add up to
 * those same nine columns. outputReportFoot builds a sign-off block that is appended after the
 * detail rows. onEndPage redraws a header from the head row at an absolute position near the top
 * of every page.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC02_L1_Report extends AbstractTranReport {

    /**
     * The top margin of 145 reserves the band where onEndPage draws its header table at a fixed
     * position. If rows are added to that header, this margin must grow, or detail rows will print
     * underneath it.
     */
    public TranBC02_L1_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("出货单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(279);
        getTemplate().setMarginTop(145);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // Column order here fixes the order that outputTableSum has to follow. Adding, removing or
        // moving a column means updating the colspans there as well.
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // One ComplexColumn carries both Desc_ and Spec_, so the table has nine columns rather
        // than ten.
        printTemplate.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        printTemplate.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        printTemplate.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        printTemplate.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 4));
        printTemplate.addColumn(new NumberColumn("PackageNum_", Lang.as("件数"), 4));
        printTemplate.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reconfigured and added again and again. Alignment and colspan persist
        // from one addition to the next, which is why every step sets colspan back explicitly.
        PdfPCell cell = createDataCell();
        // SumRecord totals Num_ and OriAmount_ over the rows of the template's data set. run()
        // must come after addField and before getDouble reads a total. For example, two lines with
        // Num_ 2 and 3.5 give 5.5.
        SumRecord onf = new SumRecord(getTemplate().dataSet());
        onf.addField(new String[] {"Num_", "OriAmount_"});
        onf.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label spans It_ and the combined name/spec column. That gives 2 + 1 (Num_) + 2
        // blanks (Unit_, OriUP_) + 1 (OriAmount_) + 3 blanks (ListUP_, PackageNum_, Remark_) = 9,
        // matching initColumns.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", onf.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Unit_ and OriUP_ get no total, so empty cells hold their places; centre alignment
        // carries over from the cell above.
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

        // Three empty cells under ListUP_, PackageNum_ and Remark_ close the row at exactly nine
        // columns.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // The footer has its own five equal-width columns, unrelated to the detail table's widths.
        // Keep-together stops iText from splitting the block across a page break.
        PdfPTable tableBody = new PdfPTable(5);
        tableBody.setWidthPercentage(100f);
        tableBody.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.setKeepTogether(true);
        DataRow head = ds.head();

        // First row: the head's FootRemark spread across all five columns.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(2.0F);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        tableBody.addCell(cell);

        // Second row: five sign-off cells, one per column. The cell is reused, so the border and
        // the 20-point top padding carry over and only the text changes.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(20.0F);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        tableBody.addCell(cell);

        // Third row opens with an empty four-column cell with less top padding, which pushes
        // AppDate_ after it.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setPaddingTop(6F);
        cell.setColspan(4);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(head.getString("AppDate_"), getFont10()));
        tableBody.addCell(cell);

        return tableBody;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Each font uses the base class's Chinese font so the labels render. font18 is
            // actually size 16, and font_iso has the same settings as font8.
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font_iso = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5.0f);
            // Absolute placement with writeSelectedRows needs a total width, here the page width
            // minus both margins. setWidths splits it 19:15:13:2, leaving a narrow last column
            // (2/49) for the total-page image.
            table.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[] {19, 15, 13, 2});

            // Row 0: an identification line with the configured system name, right-aligned across
            // all four columns.
            PdfPCell cell_iso = new PdfPCell();
            cell_iso.setBorder(-1);
            cell_iso.setPhrase(
                    new Paragraph("ISO-BC02-L1  " + MyConfig.product().pdfSysName() + " 000-0000-0000", font_iso));
            cell_iso.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell_iso.setColspan(4);
            table.addCell(cell_iso);

            // The title (company name plus file name) spans two columns and two rows. Because of
            // that, the page-number pair fills the right half of row 1 and the barcode the right
            // half of row 2.
            PdfPCell cell_title = new PdfPCell();
            cell_title.setBorder(-1);
            cell_title.setHorizontalAlignment(Element.ALIGN_TOP);
            cell_title.setColspan(2);
            cell_title.setRowspan(2);
            cell_title.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell_title);

            // 右上角页码部份：
            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Only the current page number is printed here; the total comes from the image cell
            // added next.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);

            // The base class's total-page template is wrapped as an image and placed in the narrow
            // fourth column.
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);

            PdfPCell cell_barcode = new PdfPCell();
            cell_barcode.setBorder(-1);
            cell_barcode.setColspan(2);
            cell_barcode.setRowspan(2);
            // The barcode image is built against the under-content layer. It encodes TBNo_ with
            // bars of height 12 and spans rows 2 and 3 on the right.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12f);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell_barcode.setImage(image);
            table.addCell(cell_barcode);

            // HeadRemark fills the left half of row 3 under the title. The minimum height of 12
            // keeps the row open even when the remark is empty.
            PdfPCell cellBlock = new PdfPCell();
            cellBlock.setBorder(-1);
            cellBlock.setColspan(2);
            cellBlock.setMinimumHeight(12);
            cellBlock.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            table.addCell(cellBlock);

            // The remaining five rows each span all four columns: settlement details, receiver,
            // address, remark and payment terms. Full-width spaces in the format strings separate
            // the fields.
            cellBlock = new PdfPCell();
            cellBlock.setBorder(-1);
            cellBlock.setColspan(4);
            cellBlock.setPadding(1.0f);
            String text = String.format(Lang.as("结算客户：%s　日期：%s　仓别：%s　管理编号：%s"), head.getString("CusName_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cellBlock.setPhrase(new Paragraph(text, font10));
            table.addCell(cellBlock);

            cellBlock = new PdfPCell();
            cellBlock.setBorder(-1);
            cellBlock.setColspan(4);
            cellBlock.setPadding(1.0f);
            cellBlock.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　物流单号：%s"), head.getString("RecName_"),
                    head.getString("Contact_"), head.getString("Tel1_"), head.getString("FastMail_")), font10));
            table.addCell(cellBlock);

            cellBlock = new PdfPCell();
            cellBlock.setBorder(-1);
            cellBlock.setColspan(4);
            cellBlock.setPadding(1.0f);
            cellBlock.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), font10));
            table.addCell(cellBlock);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1.0f);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1.0f);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), font10));
            table.addCell(cell);

            // The end index 10 lies past the last of the nine rows built here. The table's
            // top-left corner goes at the left margin, 20 units below the page top, on the main
            // content layer.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception err) {
            // onEndPage cannot throw checked exceptions, so any failure, including barcode or
            // image creation, is rethrown inside iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(err);
        }
    }

}
