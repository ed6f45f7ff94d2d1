/*
 * Builds a printable shipping-bill PDF with iText from one DataSet whose head holds the bill
 * header and whose rows are line items. The constructor fixes the page size and top margin, and
 * initColumns defines ten body columns. outputBody prints the item table ReportNum_ times, each
 * copy followed by a totals and contact block; every copy except the last also gets a signature
 * row and a page break. onEndPage draws a fixed header table near the top of the page with the
 * title, page number, bill number, barcode, customer data and blank lines to fill in by hand. Both
 * methods read the template's DataSet, so it must be set before outputTableSum runs.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranOSBillReport extends AbstractTranReport {

    public TranOSBillReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("出货单"));
        // The 133-point top margin is the room the flowing body leaves above it, where onEndPage
        // writes its header table starting 20 points below the page top.
        getTemplate().setMarginTop(133F);
        // 210 by 297 is the A4 size in millimetres, matching the "A4" tag printed in the header.
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    /**
     * Defines ten columns with widths 2+7+10+11+5+3+3+4+4+8 = 57. The total rows in outputTableSum
     * span exactly these ten columns (10, then 4+6 twice).
     */
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("it_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("OldCode_", Lang.as("料品编号"), 7));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 11));
        // The "\n" in the title makes this a two-line column heading.
        template.addColumn(new StringColumn("CWCodeAndDefaultCW", Lang.as("库别\n储位"), 5).setAlign("left"));
        template.addColumn(new NumberColumn("num_", Lang.as("数量"), 3));
        template.addColumn(new NumberColumn("OutUP2_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("NewOriAmount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("StContName_", Lang.as("仓管员"), 4));
        template.addColumn(new StringColumn("remark_", Lang.as("备注"), 8).setAlign("left"));
    }
    
    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // The copy count is read from the head's ReportNum_, so a value of 0 or less prints no
        // body at all.
        for (int i = 0; i < dataSet.head().getInt("ReportNum_"); i++) {
            // Must run before outputTableSum, which sums and reads the head through
            // getTemplate().dataSet() and not through the dataSet parameter.
            getTemplate().setDataSet(dataSet);
            PdfPTable table = createBodyTable(getTemplate().getColumns(), dataSet);
            // Totals rows are appended to the same table, so they print directly under that copy's
            // item rows.
            outputTableSum(table);
            document.add(table);
            // With ReportNum_ = 3, copies 0 and 1 get the signature row and a new page, while copy
            // 2 gets neither here.
            if(i != dataSet.head().getInt("ReportNum_") - 1) {
                PdfPTable tableSum = outputReportFoot(dataSet);
                if(tableSum != null) {
                    document.add(tableSum);
                }
                document.newPage();
            }
        }
    }

    /**
     * SumRecord adds num_ and NewOriAmount_ over the rows of the template's DataSet. The quantity
     * is shown with up to four decimals and the amount with up to two, so a total of 12.50 prints
     * as "12.5" and 3.0 prints as "3".
     */
    public void outputTableSum(PdfPTable tableBody) {
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[] {"num_", "NewOriAmount_"});
        sum.run();
        DataRow head = getTemplate().dataSet().head();
        PdfPCell cell_num_ = new PdfPCell();
        cell_num_.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        cell_num_.setPhrase(new Paragraph(String.format(Lang.as("总数量：%s   总金额：%s"), 
                Utils.formatFloat("0.####", sum.getDouble("num_")),
                Utils.formatFloat("0.##", sum.getDouble("NewOriAmount_"))),getFont10()));
        // Spanning all ten body columns puts both totals on one full-width row.
        cell_num_.setColspan(10);
        tableBody.addCell(cell_num_);
        
        PdfPCell cell_left = new PdfPCell();
        cell_left.setHorizontalAlignment(4);
        cell_left.setColspan(4);
        // Receiver and phone (4+6 columns) form one row, and shipping method and freight (4+6)
        // form the next.
        cell_left.setPhrase(new Paragraph(String.format(Lang.as("收货人：%s"), head.getString("contact_")), getFont10()));
        tableBody.addCell(cell_left);

        PdfPCell cell_center = new PdfPCell();
        cell_center.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell_center.setColspan(6);
        cell_center.setPhrase(new Paragraph(String.format(Lang.as("电话：%s"), head.getString("TelMobi_")), getFont10()));
        tableBody.addCell(cell_center);

        PdfPCell cell_mid = new PdfPCell();
        cell_mid.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell_mid.setColspan(4);
        cell_mid.setPhrase(new Paragraph(String.format(Lang.as("物流方式：%s"), head.getString("freight_way_")), getFont10()));
        tableBody.addCell(cell_mid);
        

        PdfPCell cell_right = new PdfPCell();
        cell_right.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell_right.setColspan(6);
        // The freight label has no value after it, which leaves a blank to fill in by hand.
        cell_right.setPhrase(new Paragraph(Lang.as("运费："), getFont10()));
        tableBody.addCell(cell_right);
    }

    /**
     * Builds a standalone 12-column table whose six cells of colspan 2 fill exactly one row.
     * setKeepTogether asks iText not to split it across a page break.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(12);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell5 = new PdfPCell();
        cell5.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell5.setColspan(2);
        cell5.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell5);
        
        PdfPCell cell6 = new PdfPCell();
        cell6.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell6.setColspan(2);
        cell6.setPhrase(new Paragraph(Lang.as("值班警卫："), getFont10()));
        table.addCell(cell6);
        
        PdfPCell cell7 = new PdfPCell();
        cell7.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell7.setColspan(2);
        cell7.setPhrase(new Paragraph(Lang.as("仓库："), getFont10()));
        table.addCell(cell7);
        
        PdfPCell cell8 = new PdfPCell();
        cell8.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell8.setColspan(2);
        cell8.setPhrase(new Paragraph(Lang.as("核准："),getFont10()));
        table.addCell(cell8);
        
        PdfPCell cell9 = new PdfPCell();
        cell9.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell9.setColspan(2);
        // Only the salesperson and preparer cells take values from the head; the other four are
        // labels left blank for signatures.
        cell9.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("CusSalesName_")),getFont10()));
        table.addCell(cell9);
        
        PdfPCell cell10 = new PdfPCell();
        cell10.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell10.setColspan(2);
        cell10.setPhrase(new Paragraph(String.format(Lang.as("制表：%s"), head.getString("AppUser_")),getFont10()));
        table.addCell(cell10);
        return table;
    }

    /**
     * Builds the header as a four-column table with relative widths 19:15:13:2 and writes it at an
     * absolute position, so it does not take part in the document flow. Any exception is rethrown
     * unchecked because the method declares none.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute total width, so the table is sized to the page
            // width minus the left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            
            int[] arr = new int[] {19, 15, 13, 2};
            
            table.setWidths(arr);
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(new Paragraph("OS64-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);
            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell4.setColspan(2);
            // Seven ideographic spaces (U+3000) push the title to the right inside its two-column
            // cell.
            cell4.setPhrase(new Paragraph("\u3000\u3000\u3000\u3000\u3000\u3000\u3000" + getTemplate().getFileName(), f18));
            table.addCell(cell4);
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setVerticalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(1);
            // The current page number comes from the writer at the moment the page ends.
            cell2.setPhrase(new Paragraph("" + Lang.as("第") + writer.getPageNumber()  + Lang.as("页  ,"), f8));
            table.addCell(cell2);
            Image.getInstance(getTotalPage());
            // The image from getTotalPage is placed right after the "page N" text in the narrow
            // fourth column.
            PdfPCell cell3 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell3.setVerticalAlignment(Element.ALIGN_TOP);
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setColspan(1);
            table.addCell(cell3);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setColspan(2);
            cell5.setRowspan(1);
            cell5.setPaddingBottom(2f);
            // displayed bill number has "25" inserted after the two-character prefix
            String tbNo = String.format("%s25%s", head.getString("tb_no_").substring(0, 2), head.getString("tb_no_").substring(2));
            String txt = String.format(Lang.as("ERP客户：%s                        出货单号：%s"), head.getString("ERPCode_"), tbNo);
            cell5.setPhrase(new Paragraph(txt, f10));
            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell6.setColspan(2);
            // The barcode cell spans two columns and three rows, beside the customer lines that
            // follow.
            cell6.setRowspan(3);
            cell6.setPaddingTop(-2F);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the raw tb_no_, not the display form with "25" inserted.
            code128.setCode(head.getString("tb_no_"));
            code128.setBarHeight(12F);
            // The null bar and text colours make iText use its defaults; the image is drawn
            // against the under-content layer of this writer.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell6.setImage(image);
            table.addCell(cell6);
            
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell7.setColspan(4);
            cell7.setPadding(1F);
            cell7.setPaddingBottom(2F);
            cell7.setPhrase(new Paragraph(String.format(Lang.as("客户代码：%s    %s"), head.getString("cus_code_"), head.getString("cus_name_")), f10));
            table.addCell(cell7);

            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(Rectangle.UNDEFINED);
            cell8.setColspan(4);
            cell8.setPadding(1F);
            cell8.setPaddingBottom(2F);
            cell8.setPhrase(new Paragraph(String.format(Lang.as("送货地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell8);

            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setColspan(4);
            cell9.setPadding(1F);
            cell9.setPaddingBottom(2f);
            cell9.setPhrase(new Paragraph(Lang.as("出货时间：____月____日____时　　业务主张货物送达时间：　　　　　　A：电子通讯　　B：传真　　C：随货发出"), f10));
            table.addCell(cell9);
            
            PdfPCell cell10 = new PdfPCell();
            cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell10.setBorder(Rectangle.UNDEFINED);
            cell10.setColspan(4);
            cell10.setPadding(1F);
            cell10.setPaddingBottom(2f);
            cell10.setPhrase(new Paragraph(Lang.as("首批配货：是囗　否囗　　本期配货：_____个系列；应配店头海报_____张；本期出货已配送_____张；件数：______"), f10));
            table.addCell(cell10);

            PdfPCell cell11 = new PdfPCell();
            cell11.setColspan(4);
            cell11.setPadding(1F);
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setPaddingBottom(2f);
            // Only the creation time is filled from the head; the other underscores and blanks are
            // left for handwriting.
            cell11.setPhrase(new Paragraph(String.format(Lang.as("推荐商品配货_____个系列_____套，金额_____元　　业务主张捆包箱数：　　　制表时间：%s"), head.getString("create_time_")), f10));
            table.addCell(cell11);
            
            // Writes rows 0 through 9, that is, up to ten rows, with the table's top-left corner
            // at the left margin and 20 points below the top edge of the page.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20F, writer.getDirectContent());

        } catch (Exception e) {
            // ExceptionConverter wraps the checked exception in an unchecked one so it can leave a
            // method without a throws clause.
            throw new ExceptionConverter(e);
        }
    }
}
