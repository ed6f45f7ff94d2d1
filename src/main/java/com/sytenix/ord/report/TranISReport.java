/*
 * Builds a PDF document from a DataSet whose head row carries document fields such as supName,
 * tb_no_ and wh_code_, and whose body rows carry lowercase item fields. The AbstractTranReport
 * hooks are filled in: initColumns defines the item grid, which joins desc_ and spec_ into one
 * column, and outputTableSum adds totals for quantity and amount. outputReportFoot returns a
 * footer that holds FootRemark and the signature fields, and onEndPage draws a supplier header at
 * a fixed position on each page. All hooks read the same template data set.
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

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranISReport extends AbstractTranReport {

    /**
     * A top margin of 130 points leaves room for the header table that onEndPage draws from 20
     * points below the top edge.
     */
    public TranISReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("云仓进货单"));
        this.getTemplate().setMarginTop(130);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("it_", Lang.as("序"), 2));
        // ComplexColumn draws on both desc_ and spec_ to fill one "name and spec" column, so this
        // grid has eight columns, not nine.
        template.addColumn(
                new ComplexColumn(new String[]{"desc_", "spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        template.addColumn(new NumberColumn("num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("ori_up_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("ori_amount_", Lang.as("金额"), 4));
        template.addColumn(new NumberColumn("num1_", Lang.as("件数"), 4));
        template.addColumn(new StringColumn("remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // The same cell is reused for every add, so alignment and colspan carry over until they
        // are set again.
        PdfPCell cell = createDataCell();

        // 写合计件数
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // Only num_ and ori_amount_ are totalled; num1_ gets a blank cell.
        sum.addField(new String[]{"num_", "ori_amount_"});
        sum.run();

        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // Spanning two columns covers it_ and the combined name column, which puts the next cell
        // under num_.
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);

        // Colspan goes back to 1 and alignment to centre before the numeric cells, since the
        // reused cell would otherwise keep the label's settings.
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("num_")), this.getFont10()));
        tableBody.addCell(cell);

        // Blank cells under unit_ and ori_up_ push the amount total to the sixth column, under
        // ori_amount_.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("ori_amount_")), this.getFont10()));
        tableBody.addCell(cell);

        // The last two blanks sit under num1_ and remark_ and complete the eight-column row.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five equal columns hold the footer; the table stays together so a page break cannot
        // split it.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        DataRow head = dataSet.head();
        // FootRemark spans all five columns as its own first row, with 6 points of top padding.
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);

        // Second row: review 1 + audit 1 + printer 2 + maker 1 fill exactly five columns.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("复核："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);

        cell.setColspan(2);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);
        
        cell.setColspan(1);
        // Colspan drops back to 1 after the two-column printer cell.
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("create_name_")), this.getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * iText calls this at each page end, so the header is rebuilt from the head row and drawn
     * absolutely on each page.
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
            table.getDefaultCell().setMinimumHeight(8);
            // The table width is the page width minus the left and right margins, a fixed width
            // that writeSelectedRows needs.
            float tableWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(tableWidth);
            int[] width_col = new int[]{19, 15, 13, 2};
            table.setWidths(width_col);

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // A right-aligned first line joins the report code and the configured PDF system name
            // across all four columns.
            cell.setPhrase(new Paragraph("IS01-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            // The title, OurCorpName_ followed by the file name, covers columns 1–2 over two rows,
            // so the page-number text and the total-page image fill columns 3 and 4.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("OurCorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // Because the title still holds columns 1–2 of row 3, the barcode lands in columns 3–4
            // across rows 3 and 4, and the HeadRemark cell then fills columns 1–2 of row 4.
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("tb_no_"));
            code128.setBarHeight(11);
            // Null colours keep iText's default bar and text colours; the bars encode tb_no_ with
            // a bar height of 11.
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
            cell.setColspan(2);
            cell.setPadding(1);
            // Settlement supplier, date, warehouse and manage_code_ share one two-column cell.
            String text0 = String.format(
                    Lang.as("结算单位：%s  日期：%s  仓别：%s   管理编号：%s"),
                    head.getString("supName"),
                    head.getFastDate("tb_date_"),
                    head.getString("wh_code_"),
                    head.getString("manage_code_"));
            cell.setPhrase(new Paragraph(text0, f10));
            table.addCell(cell);
            
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            // An empty two-column cell finishes the settlement row, so the full-width supplier row
            // below starts on a fresh line.
            table.addCell(cell);
            
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // supName is reused as the shipping supplier, followed by the contact and phone.
            cell.setPhrase(new Paragraph(String.format(Lang.as("发货供应商：%s %s %s"),
                    head.getString("supName"),
                    head.getString("Contact_"),
                    head.getString("Tel1_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应商地址：%s"),
                    head.getString("Address_")), f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"),
                    head.getString("remark_")), f10));
            table.addCell(cell);

            // Writes rows from index 0 up to, but not including, 9, placing the top-left corner at
            // the left margin, 20 points below the page top, on the direct content layer.
            table.writeSelectedRows(0, 9,
                    this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Checked failures from setWidths or Image.getInstance are rethrown wrapped in iText's
            // unchecked ExceptionConverter, since this callback cannot declare them.
            throw new ExceptionConverter(de);
        }
    }
}
