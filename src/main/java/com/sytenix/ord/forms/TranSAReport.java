/*
 * Prints a sales document as a paged PDF form. init sets the file name, page size and a top margin
 * of 113, which leaves room for the header that onEndPage draws at a fixed position on every page.
 * initColumns defines the eight detail columns, outputTableSum appends a totals row for Num_ and
 * OriAmount_, and outputReportFoot returns a three-cell sign-off line with the reviewer, the
 * creator (AppUser_) and the printer (PrintUser_). Call init before output, since the page width
 * and height come only from it.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranSAReport extends AbstractTranReport{

    public TranSAReport(HttpServletResponse response) {
        super(response);
    }

    /**
     * Only a width of 216 changes the side margins (left 32, right 40); any other width keeps the
     * template's default margins.
     */
    public void init(int width,int height) {
        this.getTemplate().setFileName(Lang.as("销售单"));
        this.getTemplate().setMarginTop(113);
        this.getTemplate().setPageWidth(width);
        this.getTemplate().setPageHeight(height);

        if (width == 216) {
            //宽度为216时右页边距与左页边距不一致
            this.getTemplate().setMarginRight(40);
            this.getTemplate().setMarginLeft(32);
        }
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The relative widths are 2+6+3+14+3+3+3+5=39 units across eight columns; outputTableSum's
        // colspans (4+1+1+1+1) assume exactly this order and count.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PurNo_",  Lang.as("采购单号"), 6));
        template.addColumn(new StringColumn("PurIt_", Lang.as("单序"), 3));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"},  Lang.as("品名规格"), 14).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriAmount_",  Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 5).setAlign("left"));
    }


    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reconfigured and added five times; each addCell uses the settings the
        // cell has at that moment, so the colspan and phrase are reset before every add.
        PdfPCell cell = this.createDataCell();
        // The sums are taken over the template's current dataset, that is, all detail rows of the
        // document being printed.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans the first four columns (序, 采购单号, 单序, 品名规格), so the quantity sum lands
        // under 数量.
        cell.setColspan(4);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        // The quantity total is formatted with the pattern #.##; the same pattern is used for the
        // amount total below.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Empty cells fill the 单位 and 备注 positions so that the row has exactly eight columns.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    public PdfPTable outputReportFoot(DataSet dataSet) {

        // Three equal columns at full width; keep-together stops the sign-off line from being
        // split across pages.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // All three sign-off cells share this one borderless cell with a top padding of 5; only
        // its phrase changes between adds.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(5);

        // The names come from the head row of the dataSet passed in, not from the detail rows.
        DataRow head = dataSet.head();
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);
        return table;
    }


    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // f18 is actually 16 point; it is used for the customer name and the title.
            Font f10 = new Font(getChineseFont(), 10f, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8f, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16f, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            // Five columns sized 7:17:16:12:4. Row 1 holds the QR code (five rows tall), the
            // customer name (two columns, two rows) and the system name; row 2 holds the page
            // number and the total-page image; rows 3 to 5 hold the title and the barcode; rows 6
            // and 7 hold full-width text lines.
            PdfPTable table = new PdfPTable(5);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{7, 17, 16, 12, 4});

            // An 80 by 80 QR code of QRCode_ fills the first column across five rows; fit set to
            // true scales it to the cell.
            BarcodeQRCode qrCode1 = new BarcodeQRCode(head.getString("QRCode_"), 80, 80, null);
            Image image1 = qrCode1.getImage();
            image1.setBorderColor(BaseColor.RED);
            image1.setBackgroundColor(BaseColor.RED);
            image1.setAlignment(Image.LEFT);
            PdfPCell cell8 = new PdfPCell(image1, true);
            cell8.setColspan(1);
            cell8.setRowspan(5);
            cell8.setBorder(PdfPCell.UNDEFINED);
            cell8.setVerticalAlignment(PdfPCell.ALIGN_TOP);
            cell8.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            table.addCell(cell8);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            cell2.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell2.setColspan(2);
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CusName_"), f18));
            table.addCell(cell2);

            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(PdfPCell.UNDEFINED);
            cell11.setPhrase(new Paragraph(MyConfig.product().pdfSysName() + "　ISO-SA01-A4", f8));
            cell11.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell11.setColspan(2);
            table.addCell(cell11);

            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(PdfPCell.UNDEFINED);
            cell13.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell13.setVerticalAlignment(PdfPCell.ALIGN_TOP);
            // The negative right padding pulls "第N页," against the total-page image in the next
            // column, so they read as one phrase.
            cell13.setPaddingRight(-10f);
            cell13.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,　"), f8));
            table.addCell(cell13);

            // The total-page cell is built from the image returned by getTotalPage(), placed
            // directly after the current page number.
            PdfPCell cell41 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell41.setBorder(PdfPCell.UNDEFINED);
            cell41.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            table.addCell(cell41);

            PdfPCell cell2_1 = new PdfPCell();
            cell2_1.setBorder(PdfPCell.UNDEFINED);
            cell2_1.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell2_1.setColspan(2);
            cell2_1.setRowspan(3);
            cell2_1.setPaddingTop(3);
            cell2_1.setPhrase(new Paragraph(getTemplate().getFileName(), f18));
            table.addCell(cell2_1);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(PdfPCell.UNDEFINED);
            cell51.setColspan(2);
            cell51.setRowspan(3);

            // The barcode image is created against the content layer under the page text, then
            // placed in a cell that spans two columns and three rows next to the title.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell51.setImage(image);
            table.addCell(cell51);

            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(PdfPCell.UNDEFINED);
            cell71.setColspan(5);
            cell71.setPadding(1);
            // The date uses getFastDate on TBDate_, and each value fills the %s slots in order:
            // corp name, date, management number.
            String text1 = String.format(
                    Lang.as("下游简称：%s　日期：%s　管理编号：%s"),
                    head.getString("CorpName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("ManageNo_"));
            cell71.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell71);

            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(5);
            cell111.setPadding(1);
            cell111.setBorder(PdfPCell.UNDEFINED);
            cell111.setPhrase(
                    new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));

            table.addCell(cell111);

            // Rows 0 up to 9 cover the seven rows built here; they are drawn at the left margin,
            // 20 below the page top, inside the 113 top margin set by init.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // Checked errors are rethrown unchecked through ExceptionConverter, since onEndPage
            // declares no exceptions.
            throw new ExceptionConverter(e);
        }
    }
}
