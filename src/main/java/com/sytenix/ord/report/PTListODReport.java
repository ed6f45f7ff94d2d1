/*
 * Builds the PDF for a task sheet on top of AbstractTranReport, with a landscape-style template
 * set through setBroadwise, narrow 5-unit margins and a 52-unit top margin for the header.
 * initColumns builds a variable set of body columns from the head row of the template's data set.
 * outputTableSum and outputReportFoot add nothing, and onEndPage draws a two-row header table at a
 * fixed position on each page.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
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

public class PTListODReport extends AbstractTranReport {

    public PTListODReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("十聚五金生产任务单"));
        this.getTemplate().setBroadwise(true);
        this.getTemplate().setMarginTop(52);
        this.getTemplate().setMarginBottom(5);
        this.getTemplate().setMarginLeft(5);
        this.getTemplate().setMarginRight(5);
        this.getFont10().setSize(8);
    }

    @Override
    public void initColumns(PrintTemplate report) {
        report.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        report.addColumn(new StringColumn("Barcode", Lang.as("条码"), 8));
        report.addColumn(new StringColumn("Desc_", Lang.as("产品名称"), 6));

        // SpecLen in the head row sets how many spec columns go between the product name and the
        // unit. For SpecLen 2, Spec1_ and Spec2_ are added with the head's Name1_ and Name2_ as
        // titles, giving 3 + 2 + 4 = 9 columns. Zero or a negative count adds none.
        int len = this.getTemplate().dataSet().head().getInt("SpecLen");
        for (int i = 0; i < len; i++)
            report.addColumn(new StringColumn(String.format("Spec%s_", i + 1), this.getTemplate().dataSet().head().getString(String.format("Name%s_", i + 1)), 6));
        report.addColumn(new StringColumn("Unit_", Lang.as("单位"), 4));
        report.addColumn(new NumberColumn("MakeNum_", Lang.as("数量"), 4));
        report.addColumn(new StringColumn("Rate1_", Lang.as("包装率"), 4));
        report.addColumn(new NumberColumn("Box_", Lang.as("箱数"), 4));
    }

    /**
     * No totals row is added below the body lines.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    /**
     * Returns null, so this report supplies no foot table.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    /**
     * Builds the header as a standalone four-column table on each page end and draws it at
     * absolute coordinates, outside the body's flow.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            com.itextpdf.text.Font f10 = new com.itextpdf.text.Font(this.getChineseFont(), 10, com.itextpdf.text.Font.NORMAL);
            com.itextpdf.text.Font f8 = new com.itextpdf.text.Font(this.getChineseFont(), 8, com.itextpdf.text.Font.NORMAL);
            com.itextpdf.text.Font f18 = new com.itextpdf.text.Font(this.getChineseFont(), 16, com.itextpdf.text.Font.NORMAL);
            PdfPCell cell; // 單元格
            DataRow head = this.getTemplate().dataSet().head();

            // 表头标题
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight()); // 设置表格的宽度
            // The same 19:15:13:2 weights as the body leave the last column about 4% of the width,
            // just enough for the total-page image.
            int[] widths = new int[]{19, 15, 13, 2};
            table.setWidths(widths); // 设置每列所占比例

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell.setColspan(2); // 合并2列
            // Eleven ideographic spaces (U+3000) pad the front of the title inside its centred
            // two-column cell, which pushes the visible text to the right.
            cell.setPhrase(new Paragraph("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000" + this.getTemplate().getFileName(), f18));
            cell.setPaddingBottom(7);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(1); // 合并1列
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            // The total page count comes from getTotalPage as an image and is top-aligned to sit
            // level with the page-number text beside it.
            PdfPCell cellPages = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cellPages.setBorder(-1);
            cellPages.setVerticalAlignment(Element.ALIGN_TOP);
            table.addCell(cellPages);

            //客户简称+管理编号
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("客户简称：%s\u3000管理编号：%s"), head.getString("CusName_"), head.getString("ManageNo_")), f10));
            table.addCell(cell);

            // 下单日期
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("下单日期：%s"), head.getFastDate("TBDate_")), f10));
            table.addCell(cell);

            // 交期+总数量:TotalNum_
            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setPadding(1);
            cell.setBorder(-1);
            // TotalNum_ is a double formatted through %s, so a total of 120 prints as 120.0, and
            // eight ideographic spaces separate it from the delivery date.
            cell.setPhrase(new Paragraph(String.format(Lang.as("交期：%s\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000总数量：%s"), head.getFastDate("OutDate_"),
                    head.getDouble("TotalNum_")), f10));
            // The header is then written from row 0 with its top 10 units below the page top and
            // its left edge at the 5-unit left margin.
            table.addCell(cell);

            // 写入PDF
            table.writeSelectedRows(0, 3, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }
}
