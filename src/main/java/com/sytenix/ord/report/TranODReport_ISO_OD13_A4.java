/*
 * Lays out an A4 stock-preparation notice as a PDF: a seven-column item table, a total row under
 * the quantities, a signature row, and a header drawn again on every page. The constructor sets
 * page size and top margin, and initColumns defines the columns. outputTableSum and
 * outputReportFoot add the rows after the body. onEndPage paints the header from the head row of
 * the template's data set. The total row and the header both depend on the column order and the
 * head-row field names set up here.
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

public class TranODReport_ISO_OD13_A4 extends AbstractTranReport {

    /**
     * Page height and width are 297 by 210, the A4 portrait size. The large top margin reserves
     * space for the header table that onEndPage writes downward from 20 units below the page top.
     */
    public TranODReport_ISO_OD13_A4(HttpServletResponse response) {
        super(response);
        super.getTemplate().setFileName(Lang.as("备货通知单"));
        super.getTemplate().setMarginTop(145);
        getTemplate().setPageHeight(297); // A4
        getTemplate().setPageWidth(210); // A4
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("CurStock_", Lang.as("仓库存"), 4));
        template.addColumn(new StringColumn("CWCode_", Lang.as("默认储位"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();

        // Sums the Num_ field across every record of the template's data set, so the total matches
        // the quantity column above it.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Formats the quantity total with the pattern "#.##", which keeps at most two decimal
        // places.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        // Sets the span back to 1 after the two-column label. Otherwise each later cell would also
        // span two columns, giving 2+2×5 = 12 columns against the table's seven.
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together stops this single signature row from being split across a page break.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(5);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        // All three names come from the data set's head record, not from the item rows.
        DataRow row = dataSet.head();
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), row.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), row.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), row.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Runs as each page ends and draws the header with absolute positioning, so every page repeats
     * it with that page's number. The four-column table, with relative widths 19:15:13:2, forms
     * nine rows. Row 1 holds the form code line. Rows 2–3 hold the title on the left, then the
     * page number and the total-page image. Rows 3–4 hold the barcode. Rows 5–9 hold five
     * full-width text lines.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font fontZh10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font fontZhcenter808 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontZhright8 = new Font(getChineseFont(), 8, Font.NORMAL);
            // Despite its name, this title font is 16 points.
            Font fontZh18 = new Font(getChineseFont(), 16, Font.NORMAL);

            // Every header field is read from the head record of the same data set that feeds the
            // table body.
            DataRow ds = getTemplate().dataSet().head();

            //设置表格的宽度
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The total width must be set explicitly because writeSelectedRows places the table
            // absolutely. Here it equals the page width minus the left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            //设置表格的列宽度
            table.setWidths(new int[]{19, 15, 13, 2});
            //给表格添加行
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(PdfPCell.UNDEFINED);
            cell1.setPhrase(new Paragraph("ISO-OD13-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", fontZhright8));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // Spans columns 1–2 over rows 2 and 3. The barcode cell added later therefore lands in
            // columns 3–4 of row 3.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(ds.getString("CorpName_") + getTemplate().getFileName(), fontZh18));
            table.addCell(cell2);

            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(PdfPCell.UNDEFINED);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell13.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), fontZhcenter808));
            table.addCell(cell13);

            // Adds the shared total-page image from getTotalPage next to the "page N" text, so the
            // page count shows beside this page's number.
            PdfPCell cell31 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell31.setBorder(PdfPCell.UNDEFINED);
            cell31.setRight(0);
            table.addCell(cell31);

            PdfPCell cellbar = new PdfPCell();
            cellbar.setBorder(PdfPCell.UNDEFINED);
            cellbar.setColspan(2);
            cellbar.setRowspan(2);
            cellbar.setPaddingRight(19);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes the head row's TBNo_ value as a Code 128 barcode, 12 units high.
            code128.setCode(ds.getString("TBNo_"));// 生成条形码的编号
            code128.setBarHeight(12);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cellbar.setImage(image128);
            // Spans columns 3–4 over rows 3 and 4. Because of this and the title's row span, the
            // next cell, cell32, fills only columns 1–2 of row 4.
            table.addCell(cellbar);

            PdfPCell cell32 = new PdfPCell();
            cell32.setBorder(PdfPCell.UNDEFINED);
            cell32.setColspan(2);
            cell32.setPhrase(new Paragraph("", fontZhcenter808));
            table.addCell(cell32);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(PdfPCell.UNDEFINED);
            cell5.setColspan(4);
            cell5.setPadding(1);
            // Combines the customer name, the date from TBDate_, the warehouse code and the
            // management number into one header line.
            String msg = String.format(Lang.as("结算单位：%s  日期：%s 仓别：%s           管理编号：%s "),
                    ds.getString("CusName_"), ds.getFastDate("TBDate_"),
                    ds.getString("WHCode_"), ds.getString("ManageNo_"));
            cell5.setPhrase(new Paragraph(msg, fontZh10));
            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(PdfPCell.UNDEFINED);
            cell6.setColspan(4);
            cell6.setPadding(1);
            msg = String.format(Lang.as("收货客户：%s %s %s"), ds.getString("RecName"), ds.getString("Contact_"), ds.getString("Tel1_"));
            cell6.setPhrase(new Paragraph(msg, fontZh10));
            table.addCell(cell6);

            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(PdfPCell.UNDEFINED);
            cell8.setColspan(4);
            cell8.setPadding(1);
            msg = String.format(Lang.as("客户地址：%s"), ds.getString("Address_"));
            cell8.setPhrase(new Paragraph(msg, fontZh10));
            table.addCell(cell8);

            PdfPCell cell7 = new PdfPCell();
            cell7.setColspan(4);
            cell7.setPadding(1);
            cell7.setBorder(Rectangle.UNDEFINED);
            msg = String.format(Lang.as("备注说明：%s"), ds.getString("Remark_"));
            cell7.setPhrase(new Paragraph(msg, fontZh10));
            table.addCell(cell7);

            PdfPCell cell71 = new PdfPCell();
            cell71.setColspan(4);
            cell71.setPadding(1);
            cell71.setBorder(Rectangle.UNDEFINED);
            msg = String.format(Lang.as("付款条件：%s"), ds.getString("PayType"));
            cell71.setPhrase(new Paragraph(msg, fontZh10));
            table.addCell(cell71);

            // Writes rows 0 up to, but not including, 9, which are all nine rows of the table.
            // Drawing starts at the left margin and 20 units below the top edge, on the direct
            // content layer.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Wraps any checked exception, such as a failure to build the image or barcode, in
            // iText's runtime ExceptionConverter, so the method needs no throws clause.
            throw new ExceptionConverter(de);
        }
    }
}
