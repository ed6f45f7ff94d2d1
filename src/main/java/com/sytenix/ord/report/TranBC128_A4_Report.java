/*
 * Renders the same A4 delivery note as a PDF, with the same detail columns, totals row and
 * terms-and-signature foot, but with a shorter letterhead that has no logo, company name or
 * company address. onEndPage draws the code line, page numbering, title and customer lines from
 * the data set's head row at the top of each page. The showUP flag is read by both initColumns and
 * outputTableSum, so both must see the same value for the totals row to line up with the columns.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC128_A4_Report extends AbstractTranReport {
    /**
     * When true, unit price, amount and the amount total are printed; set it before initColumns
     * runs.
     */
    private boolean showUP = true;

    public TranBC128_A4_Report(HttpServletResponse response) {
        super(response);
        // 初始化表头
        getTemplate().setFileName(Lang.as("出货单"));
        // Smaller top margin than the logo version because the header drawn in onEndPage has fewer
        // rows.
        getTemplate().setMarginTop(110);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PartCode_", Lang.as("商品编号"), 6));
        template.addColumn(new StringColumn("PDFImageUrl_", Lang.as("图片"), 8));
        // Item name and specification share one column.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 18));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        // Prices shown gives 8 columns; hidden gives 6, which outputTableSum must match.
        if (isShowUP()) {
            template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
            template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        }
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    /**
     * Appends one totals row matching the current columns by reusing a single cell and changing
     * its span and text before each add.
     */
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell1 = this.createDataCell();

        // Sums Num_ and OriAmount_ across every row of the data set.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[] { "OriAmount_", "Num_" });
        sum.run();

        // At most two decimals with trailing zeros dropped, so 3.50 prints as 3.5.
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        String OriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));

        cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell1.setPhrase(new Paragraph(Lang.as("合计："), getFont10()));
        // First four columns merged under one label so the quantity total falls in column five.
        cell1.setColspan(4);
        tableBody.addCell(cell1);

        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setPhrase(new Paragraph(num, getFont10()));
        cell1.setColspan(1);
        tableBody.addCell(cell1);
        // Blank under unit price when prices show, else under remark, which completes a 6-cell
        // row.
        cell1.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell1);

        // Amount total and a blank remark cell complete the 8-cell row.
        if (isShowUP()) {
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setPhrase(new Paragraph(OriAmount, getFont10()));
            tableBody.addCell(cell1);
            cell1.setPhrase(new Paragraph("", getFont10()));
            tableBody.addCell(cell1);
        }
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
        DataRow head = dataSet.head();

        // Four columns hold the four signature entries in one row.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true); // 避免截断
        PdfPCell cell1 = new PdfPCell();
        cell1.setBorder(Rectangle.UNDEFINED);
        cell1.setColspan(5);
        cell1.setBorderWidthTop(0);
        cell1.setPaddingLeft(0);
        // Fixed terms text, not passed through Lang.as.
        String note = "备注：1.此送货单一经收货人签署即视为有效的购销合同；\n"
                + "               2.货物验货后，收货方保证于双方协议期限内付清货款；\n"
                + "               3.如拖欠货款，收货方需承担3%的违约金和由此引起的一切经济和法律责任；\n"
                + "               4.商品如有质量问题，请客户在7天内通知我司；\n";
        cell1.setPhrase(new Paragraph(note, f10));
        table.addCell(cell1);

        PdfPCell cell2 = new PdfPCell();
        cell2.setPaddingTop(5.0f);
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("财务审核："), getFont10()));
        table.addCell(cell2);
        // Salesperson and clerk names come from the head row.
        cell2.setPhrase(new Paragraph(String.format(Lang.as("业务员：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(Lang.as("客户签收："), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("跟单文员：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell2);

        return table;
    }

    // 分页时每页输出
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Builds the header afresh on every page end and writes it at absolute coordinates outside
        // the page flow.
        try {
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f11 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // Six columns: page text spans 5 and the page-count image takes the last one.
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5.0f);
            // Total width must be set for writeSelectedRows to lay out the table.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // 表格宽度
            table.setWidths(new int[] { 6, 15, 13, 10, 6, 3 });

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(
                    new Paragraph("BC127-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell1.setColspan(6);
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell1);

            PdfPCell cell3 = new PdfPCell();
            // Page text is right-aligned across five columns so it ends next to the total-page
            // image.
            cell3.setColspan(5);
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_TOP);
            cell3.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), f8));
            table.addCell(cell3);
            // 总页数占位图，文档关闭时填入
            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell4.setVerticalAlignment(Element.ALIGN_TOP);
            cell4.setRight(0f);
            table.addCell(cell4);

            PdfPCell cell1_7 = new PdfPCell();
            cell1_7.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1_7.setBorder(Rectangle.UNDEFINED);
            cell1_7.setColspan(6);
            // Title is the file name set in the constructor.
            cell1_7.setPhrase(new Paragraph(getTemplate().getFileName(), f16));
            table.addCell(cell1_7);

            PdfPCell cell1_8 = new PdfPCell();
            cell1_8.setBorder(Rectangle.UNDEFINED);
            cell1_8.setColspan(6);
            // Customer, date, contact and order number on one line.
            cell1_8.setPhrase(new Paragraph(
                    String.format(Lang.as("客户名称：%s　日期：%s　联系人：%s　单号：%s"), head.getString("CusName_"),
                            head.getFastDate("TBDate_"), head.getString("Contact_"), head.getString("TBNo_")),
                    f11));
            table.addCell(cell1_8);

            PdfPCell cell1_3 = new PdfPCell();
            cell1_3.setBorder(Rectangle.UNDEFINED);
            cell1_3.setColspan(6);
            cell1_3.setPhrase(new Paragraph(String.format(Lang.as("地址：%s"), head.getString("Address_")), f11));
            table.addCell(cell1_3);

            PdfPCell cell1_4 = new PdfPCell();
            cell1_4.setBorder(Rectangle.UNDEFINED);
            cell1_4.setColspan(6);
            cell1_4.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), head.getString("Remark_")), f11));
            table.addCell(cell1_4);
            // Written 20 points below the page top at the left margin.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());

        } catch (Exception e) {
            // Wraps checked exceptions, such as from reading the page-count image, because this
            // override cannot throw them.
            throw new ExceptionConverter(e);
        }
    }

    public boolean isShowUP() {
        return showUP;
    }

    public void setShowUP(boolean showUP) {
        this.showUP = showUP;
    }

}
