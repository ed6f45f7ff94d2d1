/*
 * Builds a PDF shipping bill on an A4 page with nine item columns and a header block drawn on
 * every page. outputBody prints the same data set ReportNum_ times. Before each copy it stores the
 * data set on the template, which outputTableSum and onEndPage then read back through
 * getTemplate().dataSet(). outputTableSum appends totals and contact rows to the end of each
 * copy's body table. Copies are separated by page breaks, with no break after the last.
 * outputReportFoot returns null, so no foot table is ever inserted between copies.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBCBillReport extends AbstractTranReport {

    public TranBCBillReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("出货单"));
        // The top margin keeps the flowing body below the header table that onEndPage writes at a
        // fixed position near the page top.
        getTemplate().setMarginTop(108);

        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Relative widths 2+7+10+11+3+3+4+4+8 sum to 52 across nine columns, which is why the
        // summary cells in outputTableSum span 9 columns or pairs of 4 and 5.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 7));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 11));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new NumberColumn("OutUP2_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("NewOriAmount_", Lang.as("金额"), 4));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("零售价"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // The copy count is reread from the head on every pass. A value of 0 or less writes no
        // body at all. With ReportNum_ = 2, copy 0 is written and then a new page starts, and copy
        // 1 is written with no trailing page break.
        for (int i = 0; i < dataSet.head().getInt("ReportNum_"); i++) {
            // This must run before createBodyTable and outputTableSum, because both they and the
            // page-end header read the template's data set rather than the parameter.
            getTemplate().setDataSet(dataSet);
            PdfPTable table1 = createBodyTable(getTemplate().getColumns(), dataSet);
            outputTableSum(table1);
            document.add(table1);
            // Only copies before the last get the optional foot and a page break, so no empty page
            // follows the final copy.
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
     * SumRecord totals Num_ and NewOriAmount_ over every row of the template's data set. Four rows
     * of cells are then appended to the body table: a full-width totals row, then three rows each
     * split 4+5 columns. Each row adds up to the nine body columns, so the cells line up under the
     * item columns.
     */
    public void outputTableSum(PdfPTable tableBody) {
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[] { "Num_", "NewOriAmount_" });
        sum.run();

        DataRow head = getTemplate().dataSet().head();
        // 第一行
        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // The patterns allow up to four decimals for quantity and up to two for amount, with no
        // trailing zeros forced.
        cell1.setPhrase(new Paragraph(String.format(Lang.as("总数量：%s   总金额：%s"),
                Utils.formatFloat("0.####", sum.getDouble("Num_")),
                Utils.formatFloat("0.##", sum.getDouble("NewOriAmount_"))), getFont10()));
        cell1.setColspan(9);
        tableBody.addCell(cell1);
        // 第二行
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setColspan(4);
        // Receiver, phone, logistics method, salesperson and preparer all come from the head row,
        // not from the item rows.
        cell2.setPhrase(new Paragraph(String.format(Lang.as("收货人：%s"), head.getString("Contact_")), getFont10()));
        tableBody.addCell(cell2);
        // 电话
        PdfPCell cell3 = new PdfPCell();
        cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell3.setColspan(5);
        cell3.setPhrase(new Paragraph(String.format(Lang.as("电话：%s"), head.getString("TelMobi_")), getFont10()));
        tableBody.addCell(cell3);
        // 物流方式
        PdfPCell cell4 = new PdfPCell();
        cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell4.setColspan(4);
        cell4.setPhrase(new Paragraph(String.format(Lang.as("物流方式：%s"), head.getString("FreightWay_")), getFont10()));
        tableBody.addCell(cell4);
        // 运费
        PdfPCell cell5 = new PdfPCell();
        cell5.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell5.setColspan(5);
        // Only the label is written here; no head field supplies a freight value.
        cell5.setPhrase(new Paragraph(Lang.as("运费："), getFont10()));
        tableBody.addCell(cell5);
        // 第四行
        PdfPCell cell6 = new PdfPCell();
        cell6.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell6.setColspan(4);
        cell6.setPhrase(
                new Paragraph(String.format(Lang.as("业务：%s"), head.getString("CusSalesName_")), getFont10()));
        tableBody.addCell(cell6);
        cell6 = new PdfPCell();
        cell6.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell6.setColspan(5);
        cell6.setPhrase(
                new Paragraph(String.format(Lang.as("制表：%s"), head.getString("AppUser_")), getFont10()));
        tableBody.addCell(cell6);

    }

    /**
     * Returning null makes outputBody skip the foot table between copies.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    // 每页页眉
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            // 主表格总占4列
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // Table width equals the page width minus the left and right margins, so the header
            // aligns with the body area.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // Relative widths 19:15:13:2 out of 49. The narrow fourth column holds only the
            // total-page image next to the "page N" text.
            table.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(new Paragraph("BC64-A4  " + MyConfig.product().pdfSysName() + " 0755-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);
            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell4.setColspan(2);
            // Full-width ideographic spaces shift the report title right inside its two-column
            // cell.
            cell4.setPhrase(new Paragraph("　　　　　　　" + getTemplate().getFileName(), f18));
            table.addCell(cell4);

            // 页数
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setVerticalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(1);
            cell2.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell2);
            Image.getInstance(getTotalPage());
            // The getTotalPage() template is wrapped as an image so it can sit in a table cell
            // directly after the current page number.
            PdfPCell cell3 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell3.setVerticalAlignment(Element.ALIGN_TOP);
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setColspan(1);
            table.addCell(cell3);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setColspan(2);
            cell5.setRowspan(1);
            cell5.setPaddingBottom(2);
            String tbNo = head.getString("TBNo_");
            String content = String.format(
                    Lang.as("ERP客户：%s                        出货单号：%s"),
                    head.getString("ERPCode_"), tbNo);
            cell5.setPhrase(new Paragraph(content, f10));
            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell6.setColspan(2);
            cell6.setRowspan(3);
            cell6.setPaddingTop(-2);
            // An empty, borderless cell that fills the right half of the table.
            cell6.setPhrase(new Paragraph("", f10));
            table.addCell(cell6);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell7.setColspan(4);
            cell7.setPadding(1);
            cell7.setPaddingBottom(2);
            cell7.setPhrase(new Paragraph(String.format(Lang.as("客户代码：%s    %s"),
                    head.getString("CusCode_"), head.getString("CusName_")), f10));
            table.addCell(cell7);

            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(Rectangle.UNDEFINED);
            cell8.setColspan(4);
            cell8.setPadding(1);
            cell8.setPaddingBottom(2);
            cell8.setPhrase(new Paragraph(String.format(Lang.as("送货地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell8);

            PdfPCell cell9 = new PdfPCell();
            cell9.setColspan(4);
            cell9.setPadding(1);
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setPaddingBottom(2);
            cell9.setPhrase(new Paragraph(String.format(Lang.as("制表时间：%s"), head.getString("AppDate_")), f10));
            table.addCell(cell9);

            // Rows are written starting from index 0, at the left margin and 20 units below the
            // page top, onto the writer's direct content.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());

        } catch (Exception de) {
            // onEndPage cannot declare checked exceptions, so any failure from fonts, images or
            // widths is rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
