/*
 * Renders a sales document as a PDF through AbstractTranReport: the constructor sets page size and
 * file name, initColumns defines nine body columns, outputTableSum appends a totals row,
 * outputReportFoot builds a sign-off footer, and onEndPage draws the header on each page. All of
 * them read the template data set, taking header and footer fields from its head row and totals
 * from its records. The header is written at fixed coordinates near the page top, so the body
 * relies on the top margin to start below it.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBCReport_132004 extends AbstractTranReport {

    public TranBCReport_132004(HttpServletResponse response) {
        super(response);
        // 配置报表信息
        this.getTemplate().setFileName(Lang.as("销售单"));
        // The large top margin reserves the band that onEndPage fills with its header; lowering it
        // lets body rows run under the header.
        this.getTemplate().setMarginTop(142);
        this.getTemplate().setPageHeight(279);
        this.getTemplate().setPageWidth(210);
    }

    /**
     * Nine columns in print order with relative widths 2, 16, 4, 3, 4, 4, 4, 3, 10; outputTableSum
     * emits one cell per column in the same order, so adding or moving a column here means
     * changing the totals row to match.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(
                new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 4));
        template.addColumn(new NumberColumn("PackageNum_", Lang.as("件数"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * SumRecord adds up Num_ and OriAmount_ over every record of the template data set; the row
     * places those two totals under the quantity and amount columns and leaves the other columns
     * blank.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // 此处将资料区最后添加汇总行
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans the sequence and product columns, which leaves seven single cells for
        // the remaining seven columns: 2 + 7 = 9.
        cell.setColspan(2);
        tableBody.addCell(cell);

        // One cell object serves the whole row, so settings carry over between addCell calls:
        // colspan is reset to 1 after the label, and this center alignment also applies to every
        // later blank cell.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(
                new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // This is the fifth cell added, after the label, the quantity and two blanks, so the
        // amount total lands under the amount column.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(
                new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")),
                        this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * Builds the footer from the head row of the given data set: a full-width FootRemark line,
     * then one row of five sign-off entries.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeping the table together stops the footer from being split across a page break.
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(2.0F);
        cell.setColspan(5);
        cell.setPhrase(
                new Paragraph(
                        head.getString("FootRemark"),
                        this.getFont10()));
        table.addCell(cell);

        // Its 20-point top padding separates the sign-off row from the remark; the cell is reused
        // for all five entries and each addCell only changes the phrase, so every entry shares
        // this padding.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(20.0F);
        cell.setColspan(1);
        cell.setPhrase(
                new Paragraph(
                        Lang.as("审核："),
                        this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(
                new Paragraph(
                        Lang.as("备货："),
                        this.getFont10()));
        table.addCell(cell);

        // Only the salesperson, printing-user and creator entries take values, from SalesName,
        // PrintUser_ and AppUser_; the review and stocking entries show just their labels.
        cell.setPhrase(
                new Paragraph(
                        String.format(
                                Lang.as("业务：%s"),
                                head.getString("SalesName")),
                        this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(
                new Paragraph(
                        String.format(
                                Lang.as("打印：%s"),
                                head.getString("PrintUser_")),
                        this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(
                new Paragraph(
                        String.format(
                                Lang.as("制单：%s"),
                                head.getString("AppUser_")),
                        this.getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * Called at each page end; the header is drawn at absolute coordinates on the writer's direct
     * content rather than added to the document flow.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 基本字型设定
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            // ---------------------------- 表头区 ---------------------------
            PdfPTable table = new PdfPTable(4);
            // Header grid: row 0 is the system line; the title covers columns 0-1 over rows 1-2;
            // the page number and the total-page image sit in columns 2 and 3 of row 1; the
            // barcode covers columns 2-3 over rows 2-3; the head remark fills columns 0-1 of row
            // 3; settlement and logistics share row 4; the last four lines each take a full row.
            table.getDefaultCell().setMinimumHeight(5F);
            // 设置输出表格的宽度
            table.setTotalWidth(
                    (document.getPageSize().getWidth()
                            - this.getTemplate().getMarginLeft()
                            - this.getTemplate().getMarginRight()));
            // 设置每列的宽度比例,此比例自动计算为百分比
            table.setWidths(new int[]{19, 15, 13, 2});
            // 表头第一行：
            PdfPCell cell = new PdfPCell();
            // The widths set above are proportional, 19:15:13:2 of the printable width, so a
            // 490-point width gives 190, 150, 130 and 20 points.
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("BC31-L1  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);
            // 表头第二行：
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(
                    new Paragraph(
                            head.getString("CorpName_")
                                    + this.getTemplate().getFileName(),
                            f18));
            table.addCell(cell);
            // 显示当前页数与总页数
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // Shows the writer's current page; the total follows as a separate image cell built
            // from getTotalPage.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);
            cell = new PdfPCell(com.itextpdf.text.Image.getInstance(this.getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);
            // 显示条形码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The barcode image encodes TBNo_ as Code 128 with a bar height of 12 and is created
            // against the writer's under-content layer.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_")); // 条码内容
            code128.setBarHeight(12); // 条码高度
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);
            // 备注
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            // The minimum height keeps space for the remark row even when HeadRemark is empty.
            cell.setMinimumHeight(12F);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);
            // 结算客户
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPadding(1);
            // Settlement customer, date, warehouse and management number fill the left half of row
            // 4; the logistics number fills the right half.
            String text = String.format(Lang.as("结算客户：%s  日期：%s 仓别：%s 管理编号：%s"),
                    head.getString("CusName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // 物流单号
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPadding(1);
            text = String.format(Lang.as("物流单号：%s"),
                    head.getString("FastMail_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // 收货客户
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            text = String.format(Lang.as("收货客户：%s %s %s"),
                    head.getString("RecName_"),
                    head.getString("Contact_"),
                    head.getString("TelMobi_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // 收货地址
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            text = String.format(Lang.as("收货地址：%s"),
                    head.getString("Address_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // 订单备注
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(-1);
            text = String.format(Lang.as("订单备注：%s"),
                    head.getString("Remark_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // 付款条件
            cell = new PdfPCell();
            // Payment terms are the ninth and last header row; writeSelectedRows below draws rows
            // 0 up to 10 at the left margin, 20 points below the page top, so any rows added
            // beyond ten would not be drawn.
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(-1);
            text = String.format(Lang.as("付款条件：%s"),
                    head.getString("PayType"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // 写入页面，固定在PDF的坐标，直接写入直接内容
            table.writeSelectedRows(0,
                    10,
                    this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());

        } catch (Exception de) {
            // The page-event method declares no checked exceptions, so failures from images or
            // table widths are rethrown wrapped in the unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
