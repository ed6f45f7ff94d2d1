/*
 * Renders a shipping-document PDF through the AbstractTranReport hooks. The constructor fixes page
 * size and margins, and initColumns defines nine body columns. outputTableSum appends a total row
 * and a remark row under the lines, outputReportFoot builds a keep-together sign-off table, and
 * onEndPage draws a four-row header on each page. Every part reads document-level fields from the
 * head row of the same template data set. The 70 top margin leaves room below the header that
 * onEndPage writes near the top edge.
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

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC91_L2_Report extends AbstractTranReport {

    public TranBC91_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("出货单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // The top margin keeps body rows clear of the header table that onEndPage writes from 10
        // below the page top, so a taller header needs a larger margin here.
        getTemplate().setMarginTop(70);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Relative widths sum to 52, so the sequence column gets 2/52 of the row; outputTableSum
        // relies on this nine-column order to put the total under OriAmount_, the seventh column.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 9));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new NumberColumn("OriUP_", "单价(元)", 5));
        template.addColumn(new NumberColumn("OriAmount_", "金额(元)", 5));
        template.addColumn(new NumberColumn("ListUP_", "零售价(元)", 6));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    public void outputTableSum(PdfPTable tableBody) {
        DataRow head = getTemplate().dataSet().head();
        // 合计金额
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();
        Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
        // One cell object is reconfigured and added several times; PdfPTable.addCell stores a
        // copy, so each change only shapes the next cell added.
        PdfPCell cell = createDataCell();
        // 总金额
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph("合计金额(元):", getFont10()));
        // Spanning six columns puts the label under the first six columns, so the next single cell
        // lands in the OriAmount_ column.
        cell.setColspan(6);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        // The #.## pattern limits the printed total to at most two decimal places.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Two blank cells fill the ListUP_ and Remark_ columns so this row spans all nine columns
        // before the remark row begins.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // A fresh cell drops the centered alignment left on the reused total cell, so the
        // full-width remark row starts left-aligned from defaults.
        cell = createDataCell();
        cell.setColspan(9);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), head.getString("Remark_")), f10));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four columns match the four sign-off labels; setKeepTogether asks iText not to split the
        // footer across pages.
        PdfPTable tableFoot = new PdfPTable(4);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        // The head row's FootRemark spans all four columns above the signature row.
        cell.setColspan(4);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(10);
        String remark = head.getString("FootRemark");
        cell.setPhrase(new Paragraph(remark, getFont10()));
        tableFoot.addCell(cell);

        // This cell is reused for the sales, finance, warehouse and document-maker labels, one
        // column each; only sales (SalesName) and maker (AppUser_) get names from the head row.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(10);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        tableFoot.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        tableFoot.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓库："), getFont10()));
        tableFoot.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cell);

        return tableFoot;
    }

    /**
     * iText calls this as each page ends; because the override cannot throw checked exceptions,
     * any failure is rethrown wrapped in ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8Info = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable tableHeader = new PdfPTable(4);
            tableHeader.getDefaultCell().setMinimumHeight(5);
            // The header spans the page width minus both template margins, split 19:15:13:2 across
            // its four columns.
            tableHeader.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            tableHeader.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cell = null;

            // 表头 单据名称
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            // The title covers columns one and two for two rows, leaving columns three and four of
            // those rows for the system label and the page counters.
            cell.setColspan(2);
            cell.setRowspan(2);

            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            tableHeader.addCell(cell);

            // 表头 单位与所属系统
            cell = new PdfPCell();
            cell.setPaddingTop(0);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph("BC91-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", f8Info));
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setColspan(2);
            tableHeader.addCell(cell);

            // 表头 页数
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // The current page number sits in column three of row two, and the getTotalPage()
            // image fills the narrow fourth column beside it.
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
            cell.setPaddingTop(5);
            // Customer name takes column one of row three; the date cell that follows reuses this
            // cell, keeping its border and padding.
            cell.setPhrase(new Paragraph(String.format(Lang.as("客户名称：%s\u3000"), head.getString("CusName_")), f10));
            tableHeader.addCell(cell);

            // 表头 日期
            cell.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), head.getFastDate("TBDate_")), f10));
            tableHeader.addCell(cell);

            // 表头 条形码
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The Code 128 barcode encodes the head row's TBNo_ with default colors and covers
            // columns three and four over rows three and four.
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
            // The address completes row four; writeSelectedRows then draws the table at the left
            // margin, 10 below the page top, and its end index 9 exceeds the four rows, so every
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
