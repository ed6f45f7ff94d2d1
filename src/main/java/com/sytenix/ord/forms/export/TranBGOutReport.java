/*
 * Lays out the PDF for an outbound warehouse notice. The constructor names the file and sets the
 * top margin, initColumns defines five detail columns, outputTableSum adds a quantity totals row
 * under them, outputReportFoot returns a one-row signature table, and onEndPage draws a header as
 * each page ends. All content comes from the template's data set: detail rows feed the columns and
 * the sum, while its head row supplies the header and footer fields. The header is drawn at a
 * fixed spot near the top edge, and the top margin is what keeps body rows below it.
 */
package com.sytenix.ord.forms.export;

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

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBGOutReport extends AbstractTranReport {

    public TranBGOutReport(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setFileName(Lang.as("出仓通知单"));
        // The body starts this far down so it clears the header that onEndPage writes from 20
        // units below the page top; a taller header needs a larger value here.
        this.getTemplate().setMarginTop(119);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Weights 2, 20, 3, 3 and 10 set relative column widths; outputTableSum places its cells
        // by these five positions, so adding or reordering a column means changing that row too.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object serves every column: iText copies a cell when it is added, so changing
        // its phrase and colspan after each addCell leaves the cells already placed untouched.
        PdfPCell cell = createDataCell();
        // SumRecord totals the listed field over every detail row of the template's data set; run
        // must come before getDouble reads the total.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans the sequence and name columns, so the quantity total lands under Num_.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The total uses the #.## pattern, which keeps at most two decimals, so a sum of 7.0
        // prints as 7.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Two blank cells fill the unit and remark columns to complete the row.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the signature row from being split across a page break.
        table.setKeepTogether(true);

        // One borderless cell is reused for all five entries; each addCell takes a copy, and the
        // five cells fill the five columns as a single row.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        cell.setColspan(1);

        // The names come from the head row, not from the detail rows.
        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("客户签字："), getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Draws the header straight onto the page content, outside the body flow. Checked exceptions
     * from setWidths, image or barcode creation are rethrown as ExceptionConverter, iText's
     * unchecked wrapper, since this method declares none.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // 描画页眉
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The table is as wide as the printable area: on a 595-wide page with 36 on each side
            // that is 523, and the 19:15:13:2 split gives the first column about 203.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());

            // setWidths throws if the array length differs from the four columns given to the
            // constructor.
            table.setWidths(new int[]{19, 15, 13, 2});

            // 系统标识
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(new Paragraph("BG03-A4 " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);


            // 标题栏
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(4);
            cell2.setColspan(2);
            cell2.setRowspan(2);
            // The title joins the head row's company name with the file name set in the
            // constructor; it spans two columns and two rows, so the page number and barcode take
            // the right half beside it.
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(Rectangle.UNDEFINED);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell13.setPhrase(new Paragraph( Lang.as("第") + writer.getPageNumber()+ Lang.as("页  ,"), f8));
            table.addCell(cell13);

            // The image from getTotalPage sits in the narrow fourth column, right after the
            // page-number text.
            PdfPCell cell31 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setRight(0);
            table.addCell(cell31);

            // 条码编号
            PdfPCell cell41 = new PdfPCell();
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setColspan(2);
            // With the title still holding the left half of this row, the barcode cell takes the
            // right half and spans two rows.
            cell41.setRowspan(2);
            // 条码
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            // The barcode encodes TBNo_ from the head row at bar height 12; passing null for both
            // colours leaves iText's defaults.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell41.setImage(image);
            table.addCell(cell41);

            // 其它标志
            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(Rectangle.UNDEFINED);
            cell51.setColspan(2);
            cell51.setMinimumHeight(12);
            // Fills the left half of the row whose right half is still taken by the barcode's
            // second row.
            cell51.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell51);

            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(Rectangle.UNDEFINED);
            cell61.setColspan(2);
            cell61.setPadding(1);
            String text1 = String.format(Lang.as("结算单位：%s  日期：%s 仓库：%s  管理编号：%s"),
                    head.getString("CusName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_")
            );
            cell61.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell61);

            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(Rectangle.UNDEFINED);
            cell71.setColspan(2);
            cell71.setPadding(1);
            // An empty cell fills the right half so the following full-width cells start a new
            // row.
            cell71.setPhrase(new Paragraph("", f10));
            table.addCell(cell71);

            PdfPCell cell81 = new PdfPCell();
            cell81.setBorder(Rectangle.UNDEFINED);
            cell81.setColspan(4);
            cell81.setPadding(1);
            cell81.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s %s %s"), head.getString("RecName_"), head.getString("ConTact_"), head.getString("Tel1_")), f10));
            table.addCell(cell81);

            PdfPCell cell91 = new PdfPCell();
            cell91.setColspan(4);
            cell91.setPadding(1);
            cell91.setBorder(Rectangle.UNDEFINED);
            String text7 = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
            cell91.setPhrase(new Paragraph(text7, f10));
            table.addCell(cell91);

            // The header has seven rows; writeSelectedRows caps the end index at the row count, so
            // 9 covers them all. It draws from the left margin with the top edge 20 units below
            // the page top. Rows past the ninth would not be drawn.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
