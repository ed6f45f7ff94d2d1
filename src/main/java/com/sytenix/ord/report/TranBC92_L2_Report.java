/*
 * Renders a variant of the shipping-document PDF through the same AbstractTranReport hooks. The
 * constructor sets page size and an 83 top margin, and initColumns lists nine body columns.
 * outputTableSum closes the body with a total row whose amount cell is left blank and a remark
 * row, outputReportFoot adds three sign-off labels, and onEndPage draws a five-row header on each
 * page. No amount is summed, and the title gets a full-width band, which is why the top margin is
 * taller. Every part reads document fields from the template data set's head row.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC92_L2_Report extends AbstractTranReport {

    public TranBC92_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("出货单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // The larger top margin reserves space for the five-row header, whose title occupies a
        // full-width two-row band.
        getTemplate().setMarginTop(83);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Relative widths total 47; the six-column label plus three single cells in outputTableSum
        // match this nine-column order.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 8));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new StringColumn("null", "单价(元)", 4));
        template.addColumn(new StringColumn("null", "金额(元)", 4));
        template.addColumn(new NumberColumn("ListUP_", "零售价(元)", 5));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        DataRow head = getTemplate().dataSet().head();
        PdfPCell cell = createDataCell();
        // 总金额
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph("合计金额(元)", getFont10()));
        // The label spans the first six columns; the three blank single cells that follow cover
        // the amount, retail-price and remark columns, so no total is printed.
        cell.setColspan(6);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // A new cell gives the remark row default settings instead of the reused total-row cell's
        // state.
        cell = createDataCell();
        cell.setColspan(9);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), head.getString("Remark_")), getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three columns hold the finance, warehouse and maker labels; keep-together asks iText not
        // to split them across pages.
        PdfPTable tableFoot = new PdfPTable(3);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingBottom(2);
        // The one cell is reused for all three labels, each one column wide; addCell stores a
        // copy, so only the maker label carries a name, from AppUser_.
        cell.setColspan(1);

        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        tableFoot.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓库："), getFont10()));
        tableFoot.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cell);
        return tableFoot;
    }

    /**
     * iText calls this as each page ends; checked exceptions cannot escape the override, so
     * failures are rethrown wrapped in ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable tableHeader = new PdfPTable(4);
            tableHeader.getDefaultCell().setMinimumHeight(5);
            tableHeader.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            tableHeader.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cell = null;

            // 表头 单据名称
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell.setVerticalAlignment(PdfPCell.ALIGN_CENTER);
            // The title spans all four columns for two rows, which pushes the page counters down
            // to row three.
            cell.setColspan(4);
            cell.setRowspan(2);

            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            tableHeader.addCell(cell);

            // 表头 页数
            cell = new PdfPCell();
            // Page text spans three columns and the getTotalPage() image takes the fourth,
            // completing row three.
            cell.setColspan(3);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            tableHeader.addCell(cell);
            PdfPCell cellTemplate = new PdfPCell(Image.getInstance(getTotalPage()));
            cellTemplate.setBorder(PdfPCell.UNDEFINED);
            cellTemplate.setRight(0);
            tableHeader.addCell(cellTemplate);

            // 表头 客户
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("客户名称：%s"), head.getString("CusName_")), f10));
            tableHeader.addCell(cell);

            // 表头 日期
            cell.setPadding(1);
            // The date cell reuses the customer cell, keeping its border and padding of 1 but
            // pushing the text 36 in from the column's left edge.
            cell.setPaddingLeft(36);
            cell.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), head.getFastDate("TBDate_")), f10));
            tableHeader.addCell(cell);

            // 表头 条形码
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);
            // The Code 128 barcode of TBNo_ covers columns three and four across rows four and
            // five.
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            tableHeader.addCell(cell);

            // 表头 地址
            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setPadding(1);
            cell.setPaddingTop(5);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), f10));
            // The address completes row five; writeSelectedRows then draws the table at the left
            // margin, 10 below the page top, and its end index 9 exceeds the five rows, so every
            // row is written.
            tableHeader.addCell(cell);

            // 打印页眉
            tableHeader.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
