/*
 * Builds a second A4 PDF of the outbound warehouse notice, with a different layout and the same
 * flow. The constructor fixes the page size and margins. initColumns maps body rows to five detail
 * columns, and outputTableSum deliberately adds nothing. outputReportFoot prints five signature
 * fields, and onEndPage draws the header from the head row at a fixed spot in the top margin. The
 * 103-point top margin keeps the detail table below that header.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

/**
 * SBC51 出仓通知单（A4）
 */
public class TranSBC51_A4_Report extends AbstractTranReport {

    public TranSBC51_A4_Report(HttpServletResponse resp) {
        super(resp);
        // 定义报表标题
        this.getTemplate().setFileName(Lang.as("出仓通知单"));
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
        getTemplate().setMarginTop(103f);
        // The bottom margin is set explicitly here, while the top margin must stay tall enough for
        // the header drawn in onEndPage.
        getTemplate().setMarginBottom(10f);
    }

    /**
     * The width values 2+18+3+3+10 sum to 36. Here Num_ is printed as a number per row, unlike the
     * text quantity used by the other A4 notice.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // 定义表格明细的字段
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // 品名、规格
        ComplexColumn msg = new ComplexColumn(new String[] {"Desc_", "Spec_"}, Lang.as("品名规格"), 18);
        msg.setAlign("center");
        template.addColumn(msg);
        template.addColumn(new NumberColumn("Num_", Lang.as("件数"), 3));
        template.addColumn(new StringColumn("BoxUnit_", Lang.as("包装单位"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("center"));
    }

    /**
     * Overriding with an empty body means no total row follows the detail table.
     */
    @Override
    public void outputTableSum(PdfPTable table) {
        // 不输出汇总行
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns give one slot each to reviewer, stock preparer, salesperson, printing user
        // and document creator. The single reused cell is copied on every addCell, so all five
        // share the same top padding and alignment.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100); // 设置为全宽
        table.setHorizontalAlignment(Element.ALIGN_LEFT); // 设置表格在页面上靠左
        table.setKeepTogether(true);
        
        DataRow head = dataSet.head();

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(PdfPCell.UNDEFINED);
        cell2.setPaddingTop(4);
        cell2.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), this.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell2);     
        cell2.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell2);
        return table;
    }

    /**
     * Runs per finished page like the other notice and wraps any failure in ExceptionConverter.
     * The differences are the header text and the grid of the rows below the barcode.
     */
    @Override
    public void onEndPage(PdfWriter writer, com.itextpdf.text.Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            // 页眉
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f); //设置单元格高度
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // The column weights 19, 15, 13 and 2 (total 49) mirror the other notice, so the title
            // takes the left half and the page text plus total-page image take the right.
            table.setWidths(new int[] { 19, 15, 13, 2 });
            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingTop(5f);
            cell1.setBorder(PdfPCell.UNDEFINED);
            // This fixed header line is passed through Lang.as, unlike the other notice, which
            // builds its line from configuration.
            cell1.setPhrase(new Paragraph(Lang.as("SBC51-A4  地藤系统  0755-27780015"), f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);
            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(PdfPCell.UNDEFINED);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // On page 5 this prints 第5页  , next to the total-page image in the last column.
            cell13.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell13);
            PdfPCell cell41 = new PdfPCell(com.itextpdf.text.Image.getInstance(getTotalPage()));
            cell41.setBorder(PdfPCell.UNDEFINED);
            cell41.setRight(0f);
            table.addCell(cell41);
            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(PdfPCell.UNDEFINED);
            cell51.setColspan(2);
            cell51.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes TBNo_ and spans rows two and three of the right half.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12); // 设置条码的高度
            com.itextpdf.text.Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell51.setImage(image128);
            table.addCell(cell51);
            // This empty 12-point-high cell fills the left half of the row beside the barcode's
            // second row, keeping the grid aligned before the full-width lines.
            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(PdfPCell.UNDEFINED);
            cell61.setColspan(2);
            cell61.setMinimumHeight(12); //设置单元格高度
            cell61.setPhrase(new Paragraph("", f8));
            table.addCell(cell61);
            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(PdfPCell.UNDEFINED);
            cell71.setColspan(4);
            cell71.setPadding(1);
            // The -20 top padding lifts this line into the space left beside the barcode. The
            // smaller -7 on the next line keeps the two lines close together.
            cell71.setPaddingTop(-20f);
            String text1 = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s"), head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"));
            cell71.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell71);
            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(PdfPCell.UNDEFINED);
            cell9.setColspan(4);
            cell9.setPadding(1);
            cell9.setPaddingTop(-7f);
            // The management number is appended to the consignee line here rather than to the
            // settlement line.
            cell9.setPhrase(new Paragraph(String.format(
                    Lang.as("收货客户：%s　%s　%s　管理编号：%s"),
                    head.getString("RecName_"),
                    head.getString("Contact_"), 
                    head.getString("Tel1_"), 
                    head.getString("ManageNo_")), f10));
            table.addCell(cell9);
            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(PdfPCell.UNDEFINED);
            cell101.setColspan(4);
            cell101.setPadding(1);
            cell101.setPaddingTop(3f);
            cell101.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell101);
            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(4);
            cell111.setPadding(1);
            cell1.setPaddingTop(3f);
            cell111.setBorder(PdfPCell.UNDEFINED);
            cell111.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell111);

            // The rows are drawn 5 points below the top edge, five points higher than in the other
            // notice, to suit the 103-point top margin.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 5, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
