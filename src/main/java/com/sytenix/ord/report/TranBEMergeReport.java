/*
 * Prints a delivery summary as a PDF on top of AbstractTranReport. initColumns defines six body
 * columns read from the template's data set, and outputTableSum appends one totals row beneath
 * them. onEndPage, the iText page-end callback, draws a three-row header from the company name in
 * the data set's head row, the report file name and the page number. The top margin set in the
 * constructor keeps body rows clear of that header, and outputReportFoot supplies no footer table.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBEMergeReport extends AbstractTranReport {

    public TranBEMergeReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("发货汇总表"));
        // Reserves 73 at the top so body rows begin below the header, which onEndPage writes
        // starting 20 below the page top.
        getTemplate().setMarginTop(73);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        pt.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        // The totals row's label spans the first two columns (It_ and the combined Desc_/Spec_
        // cell), so the sums line up under Num_, Stock_ and OweNum.
        pt.addColumn(new NumberColumn("Num_", Lang.as("本次发货"), 4));
        pt.addColumn(new NumberColumn("Stock_", Lang.as("当前库存"), 4));
        pt.addColumn(new StringColumn("OweNum", Lang.as("欠货数"), 4));
        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        PdfPCell cell = createDataCell();
        // Totals Num_, Stock_ and OweNum over the rows of the template's data set; run() computes
        // them before the getDouble reads below.
        SumRecord recs = new SumRecord(getTemplate().dataSet());
        recs.addField("Num_", "Stock_", "OweNum");
        recs.run();

        // One cell object is reconfigured and added repeatedly, so colspan and alignment carry
        // over until reset: a 2-column label, three sums and a blank under Remark_ give the six
        // columns.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", recs.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", recs.getDouble("Stock_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", recs.getDouble("OweNum")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // 页眉
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows places the table absolutely, which needs a fixed total width: the
            // page width minus both side margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Widths are relative shares of 49; with a 490-wide table the columns get 190, 150,
            // 130 and 20.
            table.setWidths(new int[]{19, 15, 13, 2});

            // 第1行：页码
            PdfPCell cell = new PdfPCell();
            // The page-number text spans the three wide columns, right and bottom aligned, so it
            // runs into the total-page image in the narrow fourth column.
            cell.setColspan(3);
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);

            // 第2, 3行，显示抬头
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(4);
            cell.setPhrase(new Paragraph(head.getString("CorpName_"), font18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(4);
            cell.setPhrase(new Paragraph(getTemplate().getFileName(), font18));
            table.addCell(cell);

            // An end row of 10 covers all three rows built above; the table is anchored at the
            // left margin, 20 below the page top.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // Wraps checked exceptions from setWidths and Image.getInstance, since onEndPage
            // declares none.
            throw new ExceptionConverter(e);
        }
    }

}
