/*
 * Renders a retail receipt as a PDF on narrow pages 58 wide and 210 tall, with table borders
 * turned off. initColumns defines the item lines, and outputTableSum is left empty so no totals
 * row is appended to the body. outputReportFoot builds the totals, payment and closing block from
 * the data set's head row. onEndPage writes the title, phone and order number into the 70-unit top
 * margin on every page.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBE05_Report extends AbstractTranReport {

    public TranBE05_Report(HttpServletResponse resp, String corpNo) {
        super(resp);
        getTemplate().setMarginLeft(12);
        getTemplate().setMarginRight(10);
        getTemplate().setMarginBottom(10);
        getTemplate().setMarginTop(70);
        getTemplate().setFileName(Lang.as("零售小票"));
        getTemplate().setPageHeight(210);
        getTemplate().setPageWidth(58);
        // 设置打印字体
        getFont10().setSize(8);
        setShowBorder(false); // 不显示边框
    }

    public void initColumns(PrintTemplate pt) {
        // Desc_ and Spec_ share one left-aligned column, the widest of the five (8 of 24 width
        // units).
        pt.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名"), 8).setAlign("left"));
        pt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        pt.addColumn(new NumberColumn("GoodUP_", Lang.as("原价"), 4));
        pt.addColumn(new NumberColumn("OirUP_", Lang.as("售价"), 4));
        pt.addColumn(new StringColumn("OriAmount", Lang.as("金额"), 4));
    }

    public void outputTableSum(PdfPTable table) {
        // 不打印合计信息
    }

    /**
     * Builds a full-width table of four columns; setKeepTogether asks iText to move the whole
     * block to a new page instead of splitting it.
     */
    public PdfPTable outputReportFoot(DataSet ds) {
        Font f10 = new Font(getChineseFont(), 9, Font.NORMAL);
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = ds.head();

        PdfPCell cell_header = new PdfPCell();
        cell_header.setHorizontalAlignment(Element.ALIGN_TOP);
        cell_header.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell_header.setBorder(-1);
        cell_header.setPaddingTop(1);
        Paragraph p_header = new Paragraph("----------------------------------------", f10);
        cell_header.setPhrase(p_header);
        cell_header.setColspan(4);
        table.addCell(cell_header);

        // cell9 is a borderless four-column cell that is given a new phrase and added once per
        // line, so each later line keeps the border and span set here.
        PdfPCell cell9 = new PdfPCell();
        cell9.setBorder(-1);
        // Values are doubles formatted with %s, so a quantity of 3 prints as 3.0.
        String note1 = String.format(Lang.as("合计数量：%s"), head.getDouble("TNum_"));
        Paragraph ph1 = new Paragraph(note1, f10);
        cell9.setPhrase(ph1);
        cell9.setColspan(4);
        table.addCell(cell9);

        cell9.setPhrase(new Paragraph(String.format(Lang.as("应收金额：%s"), head.getDouble("TOriAmount_")), f10));
        table.addCell(cell9);
        cell9.setPhrase(new Paragraph(String.format(Lang.as("实收金额：%s"), head.getDouble("PayAmount_")), f10));
        table.addCell(cell9);
        cell9.setPhrase(new Paragraph(String.format(Lang.as("找零金额：%s"), head.getDouble("GiveAmount_")), f10));
        table.addCell(cell9);
        cell9.setPhrase(new Paragraph(String.format(Lang.as("折让金额：%s"), head.getDouble("DiscountAmount_")), f10));
        table.addCell(cell9);
        // 分割线
        table.addCell(cell_header);
        cell9.setPhrase(new Paragraph(head.getString("ManageNo_"), f10));
        table.addCell(cell9);
        cell9.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), head.getDatetime("AppDate_")), f10));
        table.addCell(cell9);
        cell9.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), f10));
        table.addCell(cell9);
        cell9.setPhrase(new Paragraph(Lang.as("请妥善保管购物凭证！多谢惠顾！"), f10));
        table.addCell(cell9);
        return table;
    }

    /**
     * The header is a one-column table as wide as the page minus both margins (58 - 12 - 10 = 36
     * units), drawn 10 units below the page top; the top margin of 70 keeps body rows below it.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f18 = new Font(getChineseFont(), 12, Font.NORMAL);
            Font f10 = new Font(getChineseFont(), 9, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(1);
            table.getDefaultCell().setMinimumHeight(1f);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{1});

            // 标题
            PdfPCell cell2_1 = new PdfPCell();
            cell2_1.setColspan(4);
            cell2_1.setBorder(-1);
            cell2_1.setHorizontalAlignment(Element.ALIGN_CENTER);
            Paragraph ph2_1 = new Paragraph(head.getString("Title_"), f18);
            cell2_1.setPhrase(ph2_1);
            table.addCell(cell2_1);
            // 电话
            PdfPCell cell2_2 = new PdfPCell();
            cell2_2.setBorder(-1);
            cell2_2.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Phone and order number share one cell, with dashed lines on their own text lines
            // separating them.
            String tel = String.format(Lang.as("电话：%s\n----------------------------------------\n单号：%s\n----------------------------------------"), head.getString("Tel1_"),
                    head.getString("TBNo_"));
            Paragraph ph2_2 = new Paragraph(tel, f10);
            cell2_2.setPhrase(ph2_2);
            table.addCell(cell2_2);
            table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // Failures are rethrown wrapped in iText's unchecked ExceptionConverter, because
            // onEndPage declares no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }
}
