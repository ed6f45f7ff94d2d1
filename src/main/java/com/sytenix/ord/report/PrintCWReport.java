/*
 * Renders a warehouse picking slip as a PDF, with one body table for each DataSet in the list
 * given to setList. outputBody walks that list and points the template at each DataSet in turn.
 * For each one it builds the item table, adds a quantity total row, and starts a new page before
 * the next DataSet, adding the sign-off footer built from the dataSet argument before each break.
 * onEndPage draws a fixed header from the head row of whichever DataSet the template holds at that
 * moment, so each header matches the rows on its page. init must run first, since it sets the page
 * size, the margins, the title and the width that initColumns reads.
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
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.report.AbstractTranReport;

public class PrintCWReport extends AbstractTranReport {
    /**
     * One DataSet per section of pages; an empty list leaves outputBody with nothing to add.
     */
    private List<DataSet> list = new ArrayList<>();
    private int width;

    public PrintCWReport(HttpServletResponse response) {
        super(response);
    }

    /**
     * Must run before initColumns, which branches on the width stored here; the page is 300 high
     * and as wide as the argument.
     */
    public void init(int width) {
        this.width = width;
        // margin
        this.getTemplate().setMarginLeft(12F);
        this.getTemplate().setMarginRight(12F);
        this.getTemplate().setMarginBottom(10F);
        this.getTemplate().setFileName(Lang.as("仓别分拣单"));

        // The 115 top margin leaves room for the header table that onEndPage writes 7 units below
        // the top edge, so body rows start beneath it.
        this.getTemplate().setMarginTop(115F);
        this.getTemplate().setPageHeight(300);
        this.getTemplate().setPageWidth(width);

        // font
        this.getFont10().setSize(9);
    }

    /**
     * Rows come from the list; the dataSet argument only feeds the footer. With three DataSets the
     * order is table 1, footer, new page, table 2, footer, new page, table 3, and no footer
     * follows the last table.
     */
    @Override
    public void outputBody(Document doc, DataSet dataSet) throws DocumentException, IOException {
        for (int i = 0; i < getList().size(); i++) {
            // The template must point at the current DataSet before the table and the total are
            // built, because outputTableSum and onEndPage read it back through
            // getTemplate().dataSet().
            this.getTemplate().setDataSet(getList().get(i));
            PdfPTable bodyTable = this.createBodyTable(this.getTemplate().getColumns(), getList().get(i));
            outputTableSum(bodyTable);
            doc.add(bodyTable);
            if (i != getList().size() - 1) {
                PdfPTable tableSum = outputReportFoot(dataSet);
                if (tableSum != null) {
                    doc.add(tableSum);
                }
                // Breaking the page before the next setDataSet lets onEndPage still see this
                // DataSet's head when it draws the header of the finished page.
                doc.newPage();
            }
        }
    }

    /**
     * Both branches add the same four columns; only the relative widths differ: 7, 10, 3, 3 when
     * width is 80, otherwise 7, 10, 4, 4.
     */
    public void initColumns(PrintTemplate columns) {
        if (this.width == 80) {
            columns.addColumn(new StringColumn("PartCode_", Lang.as("料号"), 7));
            columns.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 10));
            columns.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
            columns.addColumn(new StringColumn("CWCodeAndDefaultCW", Lang.as("仓别储位"), 3));
        } else {
            columns.addColumn(new StringColumn("PartCode_", Lang.as("料号"), 7));
            columns.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 10));
            columns.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
            columns.addColumn(new StringColumn("CWCodeAndDefaultCW", Lang.as("仓别储位"), 4));
        }
    }

    /**
     * Appends one row of four borderless cells: blank, label, summed quantity, blank, which places
     * the total under the third column, where quantity sits.
     */
    public void outputTableSum(PdfPTable tableBody) {
        // Sums Num_ over every row of the template's current DataSet, so rows with Num_ 2, 3 and 5
        // give 10.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);

        // 换行
        PdfPCell cell1 = this.createDataCell();
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setBorder(Rectangle.UNDEFINED);
        cell1.setPhrase(new Paragraph(" "));
        tableBody.addCell(cell1);

        // 左单元格
        PdfPCell cell3 = this.createDataCell();
        cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell3.setBorder(Rectangle.UNDEFINED);
        cell3.setPhrase(new Paragraph(Lang.as("总数量："), f10));
        tableBody.addCell(cell3);

        // 单元格
        PdfPCell cell4 = this.createDataCell();
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setBorder(Rectangle.UNDEFINED);
        cell4.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), f10));
        tableBody.addCell(cell4);

        //右单元格为空
        PdfPCell cell2 = this.createDataCell();
        cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setPhrase(new Paragraph(" "));
        tableBody.addCell(cell2);
    }

    /**
     * Every cell spans all four columns, so the footer prints three stacked lines: an empty review
     * line, the creator from AppName_ and the printer from PrintUser_, both read from the head
     * row.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        //表尾行
        DataRow dataRow = dataSet.head();
        //审核人
        PdfPCell cell_check = new PdfPCell();
        cell_check.setHorizontalAlignment(Element.ALIGN_TOP);
        cell_check.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell_check.setBorder(Rectangle.UNDEFINED);
        cell_check.setPaddingTop(1f);
        cell_check.setPhrase(new Paragraph(Lang.as("审核："), f10));
        cell_check.setColspan(4);
        table.addCell(cell_check);
        PdfPCell cell_CreateUser = new PdfPCell();
        cell_CreateUser.setBorder(Rectangle.UNDEFINED);
        cell_CreateUser.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), dataRow.getString("AppName_")), f10));
        cell_CreateUser.setColspan(4);
        table.addCell(cell_CreateUser);
        PdfPCell cell_PrintBy = new PdfPCell();
        cell_PrintBy.setBorder(Rectangle.UNDEFINED);
        cell_PrintBy.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), dataRow.getString("PrintUser_")), f10));
        cell_PrintBy.setColspan(4);
        table.addCell(cell_PrintBy);
        return table;
    }

    /**
     * Runs when a page ends and draws directly onto the page canvas, reading the template's
     * current DataSet head.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // header
            Font f9 = new Font(this.getChineseFont(), 9, Font.NORMAL);
            Font f11 = new Font(this.getChineseFont(), 11, Font.NORMAL);
            DataRow dataRow = this.getTemplate().dataSet().head();

            // Seven full-width rows are added: title, shipment number, date, customer, receiver,
            // picking number in the larger 11 font, and remark. Rows 0 to 7 are then written at
            // the left margin.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // A total width is needed because the rows go straight to the canvas; a page 200 wide
            // minus the two 12 margins from init gives 176.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{16, 25, 3, 2});

            // 打印模板名称
            PdfPCell cell_title = new PdfPCell();
            cell_title.setBorder(Rectangle.UNDEFINED);
            cell_title.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell_title.setColspan(4);
            cell_title.setPhrase(new Paragraph(this.getTemplate().getFileName(), f11));
            cell_title.setPaddingBottom(6f);
            table.addCell(cell_title);

            // 出货单号：
            PdfPCell cell_tbNo = new PdfPCell();
            cell_tbNo.setBorder(Rectangle.UNDEFINED);
            cell_tbNo.setColspan(4);
            cell_tbNo.setPaddingBottom(3f);
            cell_tbNo.setPhrase(new Paragraph(String.format(Lang.as("出货单号：%s"), dataRow.getString("TBNo_")), f9));
            table.addCell(cell_tbNo);

            // 出货日期：
            PdfPCell cell_date = new PdfPCell();
            cell_date.setBorder(Rectangle.UNDEFINED);
            cell_date.setColspan(4);
            cell_date.setPaddingBottom(3f);
            cell_date.setPhrase(new Paragraph(String.format(Lang.as("出货日期：%s"), dataRow.getFastDate("TBDate_")), f9));
            table.addCell(cell_date);

            // 出货客户：
            PdfPCell cell_cusName = new PdfPCell();
            cell_cusName.setColspan(4);
            cell_cusName.setPaddingBottom(3f);
            cell_cusName.setBorder(Rectangle.UNDEFINED);
            cell_cusName.setPhrase(new Paragraph(String.format(Lang.as("出货客户：%s"), dataRow.getString("CusName_")), f9));
            table.addCell(cell_cusName);

            // 收货人：
            PdfPCell cell_Contact = new PdfPCell();
            cell_Contact.setColspan(4);
            cell_Contact.setPaddingBottom(3f);
            cell_Contact.setBorder(Rectangle.UNDEFINED);
            cell_Contact.setPhrase(new Paragraph(String.format(Lang.as("收货人：%s"), dataRow.getString("Contact_")), f9));
            table.addCell(cell_Contact);

            // 拣货单号：
            PdfPCell cell_pickingNo = new PdfPCell();
            cell_pickingNo.setColspan(4);
            cell_pickingNo.setPaddingBottom(3f);
            cell_pickingNo.setBorder(Rectangle.UNDEFINED);
            cell_pickingNo.setPhrase(new Paragraph(String.format(Lang.as("拣货号：%s"), dataRow.getString("PickingNo_")), f11));
            table.addCell(cell_pickingNo);

            // 备注：
            PdfPCell cell_Remark = new PdfPCell();
            cell_Remark.setColspan(4);
            cell_Remark.setPaddingBottom(3f);
            cell_Remark.setBorder(Rectangle.UNDEFINED);
            cell_Remark.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), dataRow.getString("Remark_")), f9));
            table.addCell(cell_Remark);

            // draw the header
            table.writeSelectedRows(0, 7, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Wraps any failure in iText's unchecked ExceptionConverter so it can leave a method
            // that declares no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }

    public List<DataSet> getList() {
        return list;
    }

    public void setList(List<DataSet> list) {
        this.list = list;
    }

}
