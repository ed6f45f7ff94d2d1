/*
 * Builds a PDF product outbound slip on a 216 by 93 page from the transaction data set held by the
 * print template. The constructor sets page size and margins, and initColumns defines ten item
 * columns. outputTableSum appends a totals row that must fill those same ten columns, and
 * outputReportFoot returns a carrier and signature table. onEndPage draws a heading block at a
 * fixed position near the top of each page. Every part reads header fields from the one head row
 * of the template's data set.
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
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC133_L3_Report_204008 extends AbstractTranReport {

    public TranBC133_L3_Report_204008(HttpServletResponse resp) {
        super(resp);
        // 第一层参数
        getTemplate().setFileName(Lang.as("产品出库单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(93);
        // 表格距纸张顶部、左边、右边、底部的边距
        getTemplate().setMarginTop(90f);
        getTemplate().setMarginLeft(18f);
        getTemplate().setMarginRight(27f);
        getTemplate().setMarginBottom(5f);
    }

    /**
     * The widths passed here total 63. The cells added in outputTableSum must add up to the same
     * ten columns, so adding or removing a column here needs a matching change there.
     */
    @Override
    public void initColumns(PrintTemplate sender) {
        // 第二层参数
        sender.addColumn(new NumberColumn("It_", Lang.as("序"), 3));
        sender.addColumn(new StringColumn("Desc_", Lang.as("产品规格"), 17).setAlign("left"));
        sender.addColumn(new StringColumn("Unit_", Lang.as("单位"), 4));
        sender.addColumn(new NumberColumn("Num_", Lang.as("数量"), 5));
        sender.addColumn(new StringColumn("Lossy_", Lang.as("备损"), 5));
        sender.addColumn(new StringColumn("Lossy_", Lang.as("托数"), 5));
        sender.addColumn(new NumberColumn("Num1_", Lang.as("件数"), 5));
        sender.addColumn(new StringColumn("Rate1_", Lang.as("每件数量"), 6));
        sender.addColumn(new StringColumn("Remainder_", Lang.as("零头"), 5));
        sender.addColumn(new StringColumn("ManageNo_", Lang.as("客户订单号"), 8));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // Sums Num_, Num1_ and OriAmount_ over the data rows, but only the first two totals are
        // printed below.
        SumRecord sr = new SumRecord(getTemplate().dataSet());
        sr.addField(new String[]{"Num_", "Num1_", "OriAmount_"});
        sr.run();

        // Cells fill the ten columns in order: a blank spanning sequence and spec, the label under
        // unit, the Num_ total under quantity, two blanks, the Num1_ total under piece count, then
        // three blanks (2+1+1+2+1+3 = 10).
        PdfPCell cell = createDataCell();
        cell.setPhrase(new Paragraph(" ", getFont10()));
        cell.setColspan(2);
        table.addCell(cell);

        // One cell object is reconfigured before each addCell. Colspan must drop back to 1 here,
        // or every later cell would also span two columns and the row would overflow ten.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("合计："), getFont10()));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);

        // Centring set here stays in force for the remaining cells, because no later step changes
        // it.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num1_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The font is 11-point despite the variable name.
        Font f10 = new Font(getChineseFont(), 11, Font.NORMAL);

        // Five equal columns. The first row is the carrier name spanning two columns plus three
        // one-column signature labels, and the second row is a copy-colour legend spanning all
        // five.
        PdfPTable foot = new PdfPTable(5);
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the foot table from being split across a page break.
        foot.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(2);
        cell.setPhrase(new Paragraph(String.format(Lang.as("承运人：%s"), head.getString("Logistics_")), f10));
        foot.addCell(cell);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("仓库："), f10));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("经手人："), f10));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("签收人："), f10));
        foot.addCell(cell);

        // Colspan is raised to 5 before addCell, so the legend takes the whole second row.
        cell.setPhrase(new Paragraph(Lang.as("白色：存根联　红色：记账联　绿色：对账联　 蓝色：签收单　黄色：门卫联"), f10));
        cell.setColspan(5);
        foot.addCell(cell);
        return foot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Page events cannot throw checked exceptions, so any failure while building the header is
        // rethrown wrapped in ExceptionConverter.
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // Five rows are built on four columns.
            PdfPTable headerData = new PdfPTable(4);
            headerData.getDefaultCell().setMinimumHeight(5);
            // The total width is the page width minus the left and right margins, so the header
            // lines up with the item table. The weights 12:15:8:10 sum to 45, giving the first
            // column 12/45 of that width.
            headerData.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            headerData.setWidths(new int[]{12, 15, 8, 10});
            PdfPCell cell = new PdfPCell();

            cell.setColspan(4);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(Lang.as("示例制造一厂"), f16));
            headerData.addCell(cell);

            // The same cell is reused, so border and centring carry over from the title row. The
            // extra bottom padding separates the two title lines from the details.
            cell.setColspan(4);
            cell.setPaddingBottom(3);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(getTemplate().getFileName(), f16));
            headerData.addCell(cell);

            // From here each row fills four columns: recipient, phone, and contact (span 2);
            // logistics, tracking number, and date (span 2); then the address across all four.
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            // setPadding(1) replaces the 3-unit bottom padding left over from the title row.
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货单位：%s"), head.getString("ShortName_")), f10));
            headerData.addCell(cell);

            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("联系电话：%s"), head.getString("Tel_")), f10));
            headerData.addCell(cell);

            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("联系人：%s"), head.getString("Contact_")), f10));
            headerData.addCell(cell);


            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("物流公司：%s"), head.getString("Logistics_")), f10));
            headerData.addCell(cell);

            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("快递单号：%s"), head.getString("FastMail_")), f10));
            headerData.addCell(cell);

            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            // The date comes from getFastDate, unlike the other fields, which are plain strings.
            cell.setPhrase(new Paragraph(String.format(Lang.as("出库日期：%s"), head.getFastDate("TBDate_")), f10));
            headerData.addCell(cell);

            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), f10));
            headerData.addCell(cell);

            // Rows 0 up to 5 cover all five header rows. They are drawn straight onto the page's
            // direct content at the left margin, with the top edge 10 units below the page top,
            // outside the normal document flow.
            headerData.writeSelectedRows(0, 5, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }

    }
}
