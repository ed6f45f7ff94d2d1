/*
 * Builds the PDF version of a per-customer report of goods still owed: a five-column body of item
 * number, name/spec, ordered, shipped and owed quantities, then one totals row and a header drawn
 * at each page end. The constructor sets the file name and a top margin that leaves room for that
 * header. initColumns maps the body to fields of the template's data set, and outputTableSum
 * totals the three quantity fields of that same data set. onEndPage reads the customer, company
 * and date range from the data set's head row and writes the header at a fixed height from the top
 * of the page.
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

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TSchOrdOweReport extends AbstractTranReport {

    public TSchOrdOweReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("客户欠货汇总"));
        // The 90-point top margin keeps body rows clear of the header table that onEndPage writes
        // 20 points below the page top.
        this.getTemplate().setMarginTop(90);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Width weights sum to 30 (2+19+3+3+3), so the combined name/spec column takes 19/30 of
        // the row.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 19)
                .setAlign("left"));
        template.addColumn(new NumberColumn("ODNum_", Lang.as("订单数量"), 3));
        template.addColumn(new NumberColumn("OutNum_", Lang.as("出货数量"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("欠货数量"), 3));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell is reconfigured between addCell calls: the label spans two columns to sit under
        // the item number and name/spec columns, then the span drops back to one so each of the
        // three sums lands under its own quantity column.
        PdfPCell cell = createDataCell();
        // The sums cover every row of the template's data set, the same rows printed in the body.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("ODNum_", "OutNum_", "Num_");
        sum.run();
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("ODNum_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OutNum_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // No foot table is produced; the totals come only from the row added by outputTableSum.
        return null;
    }


    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // The page-event method cannot throw checked exceptions, so any font, image or table
        // failure is rethrown wrapped in iText's unchecked ExceptionConverter.
        try {

            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            // Four header columns weighted 22:22:3:2; the title spans the first two, while the
            // page-number text and the total-page image share the narrow last two.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            // The width matches the body's printable width, so the header lines up with the table
            // below it.
            float totalWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(totalWidth);
            table.setWidths(new int[]{22, 22, 3, 2});
            // 第1行
            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("OrdOwe-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);
            // 第2-3行
            PdfPCell cellBigTitle = new PdfPCell();
            cellBigTitle.setBorder(-1);
            cellBigTitle.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellBigTitle.setColspan(2);
            cellBigTitle.setRowspan(2);
            // Title is the company name followed by the report file name set in the constructor.
            cellBigTitle.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cellBigTitle);
            PdfPCell cellPageName = new PdfPCell();
            cellPageName.setBorder(-1);
            cellPageName.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellPageName.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cellPageName.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cellPageName);
            // The total page count is placed as an image from getTotalPage, beside the "page N"
            // text in the fourth column.
            PdfPCell cellPageTotal = new PdfPCell(Image.getInstance(getTotalPage()));
            cellPageTotal.setBorder(-1);
            cellPageTotal.setRight(0);
            table.addCell(cellPageTotal);
            // Empty filler spanning columns 3–4 of rows 3 and 4, keeping the grid full beside the
            // title and the blank user line.
            PdfPCell cellCusName = new PdfPCell();
            cellCusName.setBorder(-1);
            cellCusName.setColspan(2);
            cellCusName.setRowspan(2);
            table.addCell(cellCusName);

            // 第4行
            PdfPCell cellUsers = new PdfPCell();
            cellUsers.setBorder(-1);
            cellUsers.setColspan(2);
            cellUsers.setMinimumHeight(12);
            cellUsers.setPhrase(new Paragraph(" ", f8));
            table.addCell(cellUsers);

            // 第5-6行
            PdfPCell cellBillNo = new PdfPCell();
            cellBillNo.setBorder(-1);
            cellBillNo.setColspan(4);
            cellBillNo.setPadding(1);
            String text2 = String.format(Lang.as("客户名称：%s（%s）"), head.getString("CusName_"), head.getString("CusCode_"));
            cellBillNo.setPhrase(new Paragraph(text2, f10));
            table.addCell(cellBillNo);
            PdfPCell cellBillDate = new PdfPCell();
            cellBillDate.setBorder(-1);
            cellBillDate.setColspan(4);
            cellBillDate.setPadding(1);
            // The range shown comes from TBDate_From and TBDate_To in the data set's head row.
            String text1 = String.format(Lang.as("起止日期：%s  至   %s"), head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
            cellBillDate.setPhrase(new Paragraph(text1, f10));
            table.addCell(cellBillDate);

            // 写入页面
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
