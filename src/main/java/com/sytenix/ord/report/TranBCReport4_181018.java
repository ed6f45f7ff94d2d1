/*
 * Renders a shipping slip as a PDF on a fixed-size page. initColumns defines six item columns,
 * among them a retail price, and outputTableSum adds a totals row in which only the quantity is
 * summed. outputReportFoot adds one footer row with a stock-preparer label, the printing user, the
 * salesperson and the current time. onEndPage draws a fixed header on every page with the company
 * title, a system line, page numbering, the document number, its date and the head's Remark_ as
 * customer information. The constructor's top margin leaves room for that header.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**出货单
 *
 */
public class TranBCReport4_181018  extends AbstractTranReport {

    public TranBCReport4_181018(HttpServletResponse response) {
        super(response);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // The top margin keeps the body table below the header rows that onEndPage draws.
        getTemplate().setMarginTop(71);
        getTemplate().setFileName(Lang.as("出货单"));
    }

    /**
     * Six columns with widths 2, 20, 3, 3, 3 and 10; their order is what outputTableSum follows
     * cell by cell.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // 序
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // 品名规格
        template.addColumn(new ComplexColumn(new String[] {"Desc_", "Spec_"},
                Lang.as("品名规格"), 20).setAlign("center"));
        // 数量
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        // 单位
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("零售价"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * The totals row spans 2+1+1+1+1 = 6 to match the six columns. Only Num_ is summed, and the
     * unit, retail price and remark cells stay blank.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // The same cell object is reused, so the centre alignment set above also applies to these
        // blanks.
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

    /**
     * Builds a single four-column footer row from the head row, kept together on one page.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(4);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cell2);
        // new Datetime() stamps the moment the footer is built, not a date taken from the data
        // set.
        cell2.setPhrase(new Paragraph(new Datetime().toString(), getFont10()));
        table.addCell(cell2);

        return table;
    }

    /**
     * Same approach as the body: a header table is built and written at an absolute spot on each
     * page, and checked exceptions are wrapped in ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            int tableRows = 4;
            PdfPTable table = new PdfPTable(tableRows);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Relative widths 12:24:12:3, with the wide second column holding the title.
            float[] widths = new float[]{12, 24, 12, 3};
            table.setWidths(widths);

            // The empty first cell and the title both span two rows. That leaves columns 3-4 for
            // the system line (span 2) in row 1 and for the page label and total-page image in row
            // 2.
            PdfPCell cell1 = new PdfPCell();
            cell1.setRowspan(2);
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setHorizontalAlignment(4);
            cell1.setPhrase(new Paragraph("", f18));
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setRowspan(2);
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell31 = new PdfPCell();
            cell31.setColspan(2);
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setPhrase(new Paragraph("BC122_L2  "+ MyConfig.product().pdfSysName() +" 010-00000000", f8));
            cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell31);

            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(Rectangle.UNDEFINED);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell13.setPadding(1);
            cell13.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), f8));
            table.addCell(cell13);
            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell41.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell41);

            // setPadding(1) sets all four sides after setPaddingTop(8), so the top padding ends at
            // 1.
            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setPaddingTop(8);
            cell9.setColspan(1);
            cell9.setPadding(1);
            cell9.setPhrase(new Paragraph(String.format(Lang.as("销售单号：%s"), head.getString("TBNo_")), f10));
            table.addCell(cell9);

            // A span of 3 completes row 3 after the one-column order number.
            PdfPCell cell10 = new PdfPCell();
            cell10.setBorder(Rectangle.UNDEFINED);
            cell10.setColspan(3);
            cell10.setPadding(1);
            cell10.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), head.getFastDate("TBDate_")), f10));
            table.addCell(cell10);

            // Customer information takes a full row and is read from the head's Remark_.
            PdfPCell cell11 = new PdfPCell();
            cell11.setColspan(tableRows);
            cell11.setPadding(1);
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setPhrase(new Paragraph(String.format(Lang.as("客户信息：%s"), head.getString("Remark_")), f10));
            table.addCell(cell11);
            // Rows 0 to 9 are requested, covering the four rows built here; the table's top-left
            // corner goes at the left margin, 20 units below the page top.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

}
