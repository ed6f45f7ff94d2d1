/*
 * Produces a PDF shipping note. The constructor fixes the document name, top margin and page size,
 * and initColumns defines the eight body columns. outputBody prints one body table per copy
 * requested in the head field ReportNum_, and outputTableSum closes each table with a quantity
 * total and head fields such as receiver, phone and salesperson. onEndPage, the iText page-end
 * event, draws a header block at an absolute position near the page top; the block holds the page
 * number, title, picking number, shipment number and a Code 128 barcode. Both outputTableSum and
 * onEndPage read the head through getTemplate().dataSet(), so outputBody sets the template's data
 * set before building each table.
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
import com.itextpdf.text.DocumentException;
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

import java.io.IOException;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * Shipping-note report built on AbstractTranReport; the base class supplies the template, fonts
 * and body-table builder, and this class overrides the column, body, sum, footer and page-header
 * hooks.
 */
public class TranBCNotBillReport extends AbstractTranReport {

    public TranBCNotBillReport(HttpServletResponse response) {
        super(response);
        // 设置打印名称
        this.getTemplate().setFileName(Lang.as("出货单"));
        // The 120 top margin keeps the body below the header block that onEndPage draws 20 units
        // under the top edge; shrinking it would let body rows run into the header.
        this.getTemplate().setMarginTop(120);
        // Width 210 and height 297 are the A4 sheet size in millimetres, matching the A4 tag in
        // the header's code line.
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Eight columns whose widths sum to 50; the colspans in outputTableSum (8, then pairs of
        // 4) assume exactly eight columns, so adding or removing a column here means changing
        // those spans too.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 7));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 11));
        // The heading contains a line break, so the stock-area and storage-bin labels print on two
        // lines.
        template.addColumn(new StringColumn("CWCodeAndDefaultCW", Lang.as("库别\n储位"), 5).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("StContName_", Lang.as("仓管员"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {

        // 按打印份数重复输出，每份之间换页
        for (int i = 0; i < dataSet.head().getInt("ReportNum_"); i++) {
            // The template must point at this data set before outputTableSum and the page event
            // read its head through getTemplate().dataSet().
            this.getTemplate().setDataSet(dataSet);
            PdfPTable table = this.createBodyTable(getTemplate().getColumns(), dataSet);
            outputTableSum(table);
            document.add(table);
            // Footer and page break go only between copies; because outputReportFoot returns null
            // here, only the page break takes effect.
            if (i != dataSet.head().getInt("ReportNum_") - 1) {
                PdfPTable tableSum = outputReportFoot(dataSet);
                if (tableSum != null) {
                    document.add(tableSum);
                }
                document.newPage();
            }
        }
    }

    /**
     * Appends the closing rows to the body table: one full-width total row, then six cells of 4
     * columns each that pair into three rows of 4+4.
     */
    public void outputTableSum(PdfPTable tableBody) {
        // Num_ is registered before run and the total is read only after run.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        DataRow dataRow = this.getTemplate().dataSet().head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // The total uses pattern 0.####, and colspan 8 stretches the cell across all eight body
        // columns.
        cell.setPhrase(new Paragraph(String.format(Lang.as("总数量：%s"), Utils.formatFloat("0.####", sum.getDouble("Num_"))), getFont10()));
        cell.setColspan(8);
        tableBody.addCell(cell);


        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setColspan(4);
        cell.setPhrase(new Paragraph(String.format(Lang.as("收货人：%s"), dataRow.getString("Contact_")), getFont10()));
        tableBody.addCell(cell);
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(4);
        cell.setPhrase(new Paragraph(String.format(Lang.as("电话：%s"), dataRow.getString("TelMobi_")), getFont10()));
        tableBody.addCell(cell);

        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setColspan(4);
        cell.setPhrase(new Paragraph(String.format(Lang.as("物流方式：%s"), dataRow.getString("FreightWay_")), getFont10()));
        tableBody.addCell(cell);
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(4);
        // The freight cell carries only its label; no head field is formatted into it.
        cell.setPhrase(new Paragraph(Lang.as("运费："), getFont10()));
        tableBody.addCell(cell);
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setColspan(4);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), dataRow.getString("CusSalesName_")), getFont10()));
        tableBody.addCell(cell);
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(4);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制表：%s"), dataRow.getString("AppUser_")), getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * 出货单不输出表尾
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // outputBody checks for null and adds no footer table in that case.
        return null;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are rebuilt on every page event; font18 is created at size 16.
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow dataRow = this.getTemplate().dataSet().head();
            // Four columns in relative widths 19:15:13:2; the narrow last column holds the
            // total-page image next to the page-number text.
            PdfPTable table = new PdfPTable(4);
            //每列填固的高度
            table.getDefaultCell().setMinimumHeight(5f);
            // writeSelectedRows places the table absolutely, which needs a fixed total width; here
            // that is the page width minus both side margins.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});
            int rowsSpan = 1;
            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("BC63-1-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            //添加页码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setColspan(3);
            // The page text is built from the writer's current page number, so on page 2 it reads
            // 第2页  , followed by the total-page image in the next cell.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);

            Image.getInstance(getTotalPage());
            // This one-column image cell completes the row begun by the three-column page-number
            // cell.
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setColspan(1);
            table.addCell(cell);

            //添加拣货号
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setColspan(1);
            cell.setRowspan(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("拣货号：%s"), dataRow.getString("PickingNo_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT); //0=Left, 1=Centre, 2=Right
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setColspan(3);
            cell.setRowspan(rowsSpan);
            // A full-width space indents the document name that the constructor set.
            cell.setPhrase(new Paragraph("　" + getTemplate().getFileName(), font18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            //设置内边距
            cell.setPaddingBottom(2f);
            cell.setRowspan(rowsSpan);
            // The printed shipment number inserts 25 after the first two characters of TBNo_, so
            // AB1234 becomes AB251234; a TBNo_ shorter than two characters makes substring throw,
            // and the catch rewraps that failure.
            String tbNo = String.format("%s25%s", dataRow.getString("TBNo_").substring(0, 2), dataRow.getString("TBNo_").substring(2));
            String str1 = String.format(Lang.as("ERP客户：%s                出货单号：%s"), dataRow.getString("ERPCode_"), tbNo);
            cell.setPhrase(new Paragraph(str1, font10));
            table.addCell(cell);

            //添加Bar
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT); //0=Left, 1=Centre, 2=Right
            cell.setColspan(2);
            // The barcode spans two columns and three rows on the right side; the negative top
            // padding lifts it upward within its cell.
            cell.setRowspan(3);
            cell.setPaddingTop(-12f);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the raw TBNo_, not the number with 25 inserted that the text
            // cell shows.
            code128.setCode(dataRow.getString("TBNo_"));
            code128.setBarHeight(16f);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);//0=Left, 1=Centre, 2=Right
            cell.setColspan(4);
            cell.setPadding(1f); //设置内边距
            cell.setPaddingBottom(2f);
            cell.setPhrase(new Paragraph(String.format(Lang.as("客户代码：%s　　%s"), dataRow.getString("CusCode_"), dataRow.getString("CusName_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1f); //设置内边距
            cell.setPaddingBottom(2f);
            cell.setPhrase(new Paragraph(String.format(Lang.as("送货地址：%s"), dataRow.getString("Address_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1f); //设置内边距
            cell.setPaddingBottom(2f);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("制表时间：%s　　　　备注：%s"), dataRow.getString("AppDate_"), dataRow.getString("Remark_")), font10));
            table.addCell(cell);


            //设置起始位置
            table.writeSelectedRows(0, 12, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so any failure from fonts, images or
            // substring is rethrown as the unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
