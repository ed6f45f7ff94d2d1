/*
 * Renders a picking list as a PDF whose quantity columns vary from one document to the next. The
 * head row's TotalCount says how many such columns there are, and the head fields TBNo_CusCode1 to
 * TBNo_CusCode{TotalCount} give each column's field name and title. initColumns and outputTableSum
 * walk the same 1..TotalCount range, so the body columns and the sum row stay aligned. onEndPage
 * draws a small heading table at the top of every page: a fixed form line, the page number, a
 * total-pages image and the company name followed by the file name. No footer table is built.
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

import com.itextpdf.text.BaseColor;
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

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

//销售拣货单
public class TranBCPrintCWPDF extends AbstractTranReport {

    /**
     * Sets the file name, broadwise layout and margins; the top margin of 90 leaves space above
     * the body for the heading that onEndPage draws from 20 points below the page top.
     */
    public TranBCPrintCWPDF(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("拣货单"));
        getTemplate().setBroadwise(true);
        getTemplate().setMarginTop(90);
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        DataRow head = getTemplate().dataSet().head();
        template.addColumn(new StringColumn("PartCode_", Lang.as("商品编号"), 7));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 8));
        // 每个单号/客户一列数量，字段名与标题均取自表头
        for (int t = 1; t <= head.getInt("TotalCount"); t++) {
            // With TotalCount = 3 this adds three numeric columns, whose field name and title are
            // both the value of TBNo_CusCode1, 2 and 3; with a count of 0 no columns are added and
            // the table has only the fixed five.
            template.addColumn(new NumberColumn(head.getString("TBNo_CusCode" + t),
                    head.getString("TBNo_CusCode" + t), 10));
        }
        template.addColumn(new NumberColumn("Total_", Lang.as("合计"), 4));
        template.addColumn(new StringColumn("DefaultCW_", Lang.as("储位"), 4));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        DataSet dataSet = getTemplate().dataSet();
        PdfPCell cell = createDataCell();
        int total = dataSet.head().getInt("TotalCount");
        // Sums each dynamic quantity field plus Total_ over the detail rows; the field names are
        // the same head values initColumns used, so each sum lands under its own column.
        SumRecord sm = new SumRecord(dataSet);
        for (int n = 1; n <= total; n++) {
            sm.addField(dataSet.head().getString("TBNo_CusCode" + n));
        }
        sm.addField("Total_");
        sm.run();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Lang.as("合计："), getFont10()));
        // The label spans the three leading columns: part code, name and spec.
        cell.setColspan(3);
        tableBody.addCell(cell);

        // One sum per dynamic column, in the same order as initColumns; colspan is reset to 1
        // because the shared cell still carries the span of 3 from the label. A column holding 2.5
        // and 4 prints 6.5 under the "#.##" pattern.
        for (int n = 1; n <= total; n++) {
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sm.getDouble(dataSet.head().getString("TBNo_CusCode" + n))), getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);
        }

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sm.getDouble("Total_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // A blank cell under the storage-location column completes the row; with TotalCount = 2
        // the row fills 3 + 2 + 1 + 1 = 7 columns, matching the 7 built in initColumns.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(" ", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontGray = new Font(getChineseFont(), 8, Font.NORMAL);
            fontGray.setColor(BaseColor.GRAY);
            Font font16 = new Font(getChineseFont(), 16, Font.BOLD);
            DataRow head = getTemplate().dataSet().head();

            // Four-column heading table as wide as the page minus the left and right margins; the
            // 19:15:13:2 widths give the last column, which holds the total-pages image, a narrow
            // slot.
            PdfPTable headOtherTable = new PdfPTable(4);
            headOtherTable.getDefaultCell().setMinimumHeight(5f);
            headOtherTable.setTotalWidth(document.getPageSize().getWidth()
                    - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            headOtherTable.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell0 = new PdfPCell();
            cell0.setBorder(PdfPCell.UNDEFINED);
            // Fixed gray text line across all four columns, right-aligned.
            cell0.setPhrase(new Paragraph("BCCW01-A4  "
                    + MyConfig.product().pdfSysName() + " 0000-00000000", fontGray));
            cell0.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell0.setColspan(4);
            headOtherTable.addCell(cell0);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(PdfPCell.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell1.setColspan(3);
            // Page-number text spans the first three columns so that it ends beside the
            // total-pages image in the fourth.
            cell1.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            headOtherTable.addCell(cell1);

            //总页数
            PdfPCell cellTotalPage = new PdfPCell(Image.getInstance(getTotalPage()));
            cellTotalPage.setBorder(PdfPCell.UNDEFINED);
            cellTotalPage.setRight(0);
            headOtherTable.addCell(cellTotalPage);

            PdfPCell reportTitleCell = new PdfPCell();
            reportTitleCell.setBorder(PdfPCell.UNDEFINED);
            reportTitleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            reportTitleCell.setVerticalAlignment(Element.ALIGN_CENTER);
            reportTitleCell.setColspan(4);
            reportTitleCell.setPhrase(new Paragraph(head.getString("CorpName_")
                    + getTemplate().getFileName(), font16));
            headOtherTable.addCell(reportTitleCell);

            // Draws the rows at the left margin, 20 points below the page's top edge, onto the
            // direct content.
            headOtherTable.writeSelectedRows(0, 10,
                    getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Any checked exception from setWidths or Image.getInstance is rethrown as iText's
            // unchecked ExceptionConverter, because this page callback cannot declare it.
            throw new ExceptionConverter(de);
        }
    }
}
