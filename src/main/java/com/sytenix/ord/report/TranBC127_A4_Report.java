/*
 * Builds an A4 PDF delivery note: initColumns defines the detail columns, outputTableSum appends a
 * totals row under them, outputReportFoot returns a terms-and-signature block, and onEndPage draws
 * a letterhead with page numbering at the top of each page. Line data and totals come from the
 * template's data set, while the letterhead and footer read customer, date, order number and staff
 * names from its head row. The showUP flag is read by both initColumns and outputTableSum, so it
 * must hold the same value for both or the totals row will not line up with the detail columns.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.my.forms.ui.config.ImageConfig;

public class TranBC127_A4_Report extends AbstractTranReport {
    /**
     * When true, the unit price and amount columns and the amount total are included; it has no
     * effect on columns already built, so change it before initColumns runs.
     */
    private boolean showUP = true;

    public TranBC127_A4_Report(HttpServletResponse response) {
        super(response);
        // 初始化表头
        getTemplate().setFileName(Lang.as("出货单"));
        // Large top margin keeps the body clear of the letterhead that onEndPage draws from 20
        // points below the page top.
        getTemplate().setMarginTop(150);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PartCode_", Lang.as("商品编号"), 6));
        template.addColumn(new StringColumn("PDFImageUrl_", Lang.as("图片"), 8));
        // Desc_ and Spec_ share one printed column, so the item name and specification appear
        // together.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 18));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        // With prices shown there are 8 columns, otherwise 6; outputTableSum must add cells to
        // match exactly that count.
        if (isShowUP()) {
            template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
            template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        }
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    /**
     * Adds one totals row whose cells line up with the columns from initColumns, reusing a single
     * cell object and changing its span, alignment and text before each add.
     */
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell1 = this.createDataCell();

        // Totals cover every row of the template's data set, not only the rows on the current
        // page.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[] { "OriAmount_", "Num_" });
        sum.run();

        // The pattern keeps at most two decimals and drops trailing zeros, so a quantity sum of
        // 12.0 prints as 12.
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        String OriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));

        cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell1.setPhrase(new Paragraph(Lang.as("合计："), getFont10()));
        // Span 4 covers sequence, part code, image and name/spec, so the quantity total lands
        // under the quantity column.
        cell1.setColspan(4);
        tableBody.addCell(cell1);

        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setPhrase(new Paragraph(num, getFont10()));
        // Span must be reset to 1 here, or every later cell would also take four columns.
        cell1.setColspan(1);
        tableBody.addCell(cell1);
        // This blank sits under unit price when prices are shown, or under remark when they are
        // not: 4+1+1 = 6 cells without prices.
        cell1.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell1);

        // Amount total plus a blank under remark completes the 8-cell row: 4+1+1+1+1.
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

        // Four columns give the four signature cells one row.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true); // 避免截断
        PdfPCell cell1 = new PdfPCell();
        cell1.setBorder(Rectangle.UNDEFINED);
        cell1.setColspan(5);
        cell1.setBorderWidthTop(0);
        cell1.setPaddingLeft(0);
        // The fixed terms text is passed as is, without Lang.as, so it is not translated; the
        // continuation lines are padded with spaces to sit under the first item.
        String note = "备注：1.此送货单一经收货人签署即视为有效的购销合同；\n"
                + "               2.货物验货后，收货方保证于双方协议期限内付清货款；\n"
                + "               3.如拖欠货款，收货方需承担3%的违约金和由此引起的一切经济和法律责任；\n"
                + "               4.商品如有质量问题，请客户在7天内通知我司；\n";
        cell1.setPhrase(new Paragraph(note, f10));
        table.addCell(cell1);

        // One cell object is reused for all four signature entries; only its phrase changes
        // between adds.
        PdfPCell cell2 = new PdfPCell();
        cell2.setPaddingTop(5.0f);
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("财务审核："), getFont10()));
        table.addCell(cell2);
        // Salesperson and clerk names come from head fields SalesName and AppUser_.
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
        // Runs at the end of every page and positions a header table at absolute coordinates, so
        // it takes no space in the normal page flow.
        try {
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f11 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font f11_1 = new Font(getChineseFont(), 11, Font.NORMAL);
            f11_1.setColor(new BaseColor(221, 178, 49));
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);
            Font f18_1 = new Font(getChineseFont(), 18, Font.NORMAL);
            f18_1.setColor(new BaseColor(221, 178, 49));
            DataRow head = getTemplate().dataSet().head();

            // Seven columns: logo 3, company name 2, page text 1 and page-count image 1 make up
            // the second row.
            PdfPTable table = new PdfPTable(7);
            table.getDefaultCell().setMinimumHeight(5.0f);
            // writeSelectedRows needs an explicit total width; it is set to the page width minus
            // the left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // 表格宽度
            table.setWidths(new int[] { 6, 6, 4, 17, 12, 6, 3 });

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(
                    new Paragraph("BC127-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell1.setColspan(7);
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell1);

            // Logo image source comes from the ImageConfig bean and is scaled to a fixed 30 by 30
            // points.
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            Image image = Image.getInstance(imageConfig.Report_204001_Logo());
            image.scaleAbsolute(30, 30);
            PdfPCell cell2 = new PdfPCell(image);
            cell2.setBorder(Rectangle.UNDEFINED);
            // Row span 2 lets the logo sit beside both the Chinese company name and the English
            // name below it.
            cell2.setRowspan(2);
            cell2.setColspan(3);
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell2);

            PdfPCell cell1_2 = new PdfPCell();
            cell1_2.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell1_2.setBorder(Rectangle.UNDEFINED);
            cell1_2.setColspan(2);
            cell1_2.setPhrase(new Paragraph(Lang.as("示例商贸公司"), f18_1));
            table.addCell(cell1_2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_TOP);
            // Current page number; the total follows in the next cell.
            cell3.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), f8));
            table.addCell(cell3);
            // 总页数占位图，文档关闭时填入
            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell4.setVerticalAlignment(Element.ALIGN_TOP);
            cell4.setRight(0f);
            table.addCell(cell4);

            PdfPCell cell1_5 = new PdfPCell();
            cell1_5.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell1_5.setBorder(Rectangle.UNDEFINED);
            cell1_5.setColspan(4);
            cell1_5.setPhrase(new Paragraph(" Example Trading Corp.", f11_1));
            table.addCell(cell1_5);

            // Address, title, customer info, customer address and remark rows each span all seven
            // columns.
            PdfPCell cell1_6 = new PdfPCell();
            cell1_6.setBorder(Rectangle.UNDEFINED);
            cell1_6.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1_6.setColspan(7);
            cell1_6.setPhrase(new Paragraph(Lang.as("地址：示例省示例市示例路1号"), f11));
            table.addCell(cell1_6);

            PdfPCell cell1_7 = new PdfPCell();
            cell1_7.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1_7.setBorder(Rectangle.UNDEFINED);
            cell1_7.setColspan(7);
            cell1_7.setPhrase(new Paragraph(getTemplate().getFileName(), f16));
            table.addCell(cell1_7);

            PdfPCell cell1_8 = new PdfPCell();
            cell1_8.setBorder(Rectangle.UNDEFINED);
            cell1_8.setColspan(7);
            // Customer, date, contact and order number are combined into one line from head
            // fields.
            cell1_8.setPhrase(new Paragraph(
                    String.format(Lang.as("客户名称：%s　日期：%s　联系人：%s　单号：%s"), head.getString("CusName_"),
                            head.getFastDate("TBDate_"), head.getString("Contact_"), head.getString("TBNo_")),
                    f11));
            table.addCell(cell1_8);

            PdfPCell cell1_3 = new PdfPCell();
            cell1_3.setBorder(Rectangle.UNDEFINED);
            cell1_3.setColspan(7);
            cell1_3.setPhrase(new Paragraph(String.format(Lang.as("地址：%s"), head.getString("Address_")), f11));
            table.addCell(cell1_3);

            PdfPCell cell1_4 = new PdfPCell();
            cell1_4.setBorder(Rectangle.UNDEFINED);
            cell1_4.setColspan(7);
            cell1_4.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), head.getString("Remark_")), f11));
            table.addCell(cell1_4);
            // Rows are written with their top edge 20 points below the page top, starting at the
            // left margin.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());

        } catch (Exception e) {
            // Checked exceptions, for example from loading the logo, are wrapped in an unchecked
            // ExceptionConverter because this method cannot declare them.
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
