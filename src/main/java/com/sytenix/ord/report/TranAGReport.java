/*
 * Lays out the PDF print form for a sales-return document. It has one detail row per item, a
 * totals row for quantity and amount, a single-row sign-off footer, and a header table placed by
 * onEndPage above the body. initColumns fixes eight detail columns, and the totals row in
 * outputTableSum must span exactly those eight. The header and the footer take customer, date,
 * warehouse and user fields from the head row of the template's data set. The header sits inside
 * the top margin set in the constructor.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranAGReport extends AbstractTranReport {

    public TranAGReport(HttpServletResponse resp) {
        super(resp);
        // The file name also becomes the header title, appended after CorpName_.
        this.getTemplate().setFileName(Lang.as("销货退回单"));
        // The margin reserves space for the header that onEndPage writes downward from 20 points
        // below the page top. The header must fit inside this margin or it will overlap the first
        // detail rows.
        this.getTemplate().setMarginTop(132);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // 添加数据列
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // Desc_ and Spec_ are joined into one left-aligned column.
        printTemplate.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 20)
                .setAlign("left"));
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        printTemplate.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        printTemplate.addColumn((new NumberColumn("OriAmount_", Lang.as("金额"), 3)));
        printTemplate.addColumn((new NumberColumn("Num1_", Lang.as("件数"), 3)));
        printTemplate.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // SumRecord totals Num_ and OriAmount_ from the template's data set, and getDouble reads
        // them after run().
        SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
        sumRecord.addField("Num_", "OriAmount_");
        sumRecord.run();

        // 汇总
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label covers the sequence and name columns. Each later cell sets its colspan back to
        // 1 because the same cell object is reused.
        cell.setColspan(2);
        tableBody.addCell(cell);

        // 数量
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The pattern "#.##" prints at most two decimals without trailing zeros; for example,
        // 20.50 shows as 20.5.
        cell.setPhrase(
                new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 单位
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 单价
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 金额
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(
                new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")),
                        this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 件数
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 备注
        cell.setPhrase(new Paragraph("", this.getFont10()));
        // Spans in this row add up to 2+1+1+1+1+1+1 = 8, matching the columns from initColumns.
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // 表尾
        PdfPTable tableFoot = new PdfPTable(5);
        // Five columns and five cells form exactly one footer row with no remark row.
        // Keep-together asks iText not to split it across pages.
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);

        PdfPCell cellFoot = new PdfPCell();
        cellFoot.setHorizontalAlignment(Element.ALIGN_TOP);
        cellFoot.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellFoot.setBorder(Rectangle.UNDEFINED);

        // This padding is set once on the reused cell, so all five sign-off cells get it.
        cellFoot.setPaddingTop(5);

        // The footer reads SalesName_, AppUser_ and PrintUser_ from the head row of the data set
        // passed in.
        DataRow master = dataSet.head();
        // 审核
        cellFoot.setColspan(1);
        cellFoot.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        tableFoot.addCell(cellFoot);

        // 仓管
        cellFoot.setPhrase(new Paragraph(Lang.as("仓管："), this.getFont10()));
        tableFoot.addCell(cellFoot);

        // 业务员
        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), master.getString("SalesName_")),
                this.getFont10()));
        tableFoot.addCell(cellFoot);

        // 制单
        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), master.getString("AppUser_")),
                this.getFont10()));
        tableFoot.addCell(cellFoot);

        // 打印
        cellFoot.setPhrase(
                new Paragraph(String.format(Lang.as("打印：%s"), master.getString("PrintUser_")),
                        this.getFont10()));
        tableFoot.addCell(cellFoot);
        return tableFoot;
    }

    /**
     * Rebuilds the header table from the data set's head row and writes it at a fixed position
     * with writeSelectedRows, so it stays out of the body flow. The signature matches iText's
     * end-of-page event callback.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font fontSys = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontPage = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontCorpName = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow master = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);

            table.getDefaultCell().setMinimumHeight(5);
            // Subtracting the template's side margins makes the header as wide as the body. With
            // 20-point margins on a 595-point page the width is 555, split 19:15:13:2 into about
            // 215, 170, 147 and 23 points.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // The first row holds the fixed text with the configured system name, spanning all
            // four columns.
            cell.setPhrase(new Paragraph("AG01-A4  " + MyConfig.product().pdfSysName() + " 0755-27780015", fontPage));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 抬头
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The title covers columns 0-1 of rows 1 and 2. The page-number cell and the
            // total-page image fill the rest of row 1.
            cell.setPhrase(
                    new Paragraph(String.format("%s%s", master.getString("CorpName_"), this.getTemplate().getFileName()),
                            fontCorpName));
            table.addCell(cell);

            // 页次
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), fontSys));
            table.addCell(cell);

            // 总页次
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // 条形码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte pdfContentByte = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(master.getString("TBNo_")); // 要生成的字符串
            code128.setBarHeight(12); // 高度
            Image img128 = code128.createImageWithBarcode(pdfContentByte, null, null);
            cell.setPhrase(
                    new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"),
                            this.getPageNumFont()));
            cell.setImage(img128);
            table.addCell(cell);

            // 备注
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // This empty cell fills columns 0-1 of row 3 beside the barcode. Its minimum height of
            // 12 keeps that row from collapsing.
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph("", fontSys));
            table.addCell(cell);

            // 结算单位
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // From here on each row spans all four columns, giving eight header rows in total.
            // CusName_ appears both as the settlement party and as the returning customer.
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(
                    String.format(Lang.as("结算单位：%s  日期：%s  仓别：%s  管理编号：%s"),
                            master.getString("CusName_"), master.getFastDate("TBDate_"), master.getString("WHCode_"),
                            master.getString("ManageNo_")),
                    font));
            table.addCell(cell);

            // 退货客户
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(
                    new Paragraph(
                            String.format(Lang.as("退货客户：%s  %s  %s　　物流单号：%s"), master.getString("CusName_"),
                                    master.getString("Contact_"), master.getString("Tel1_"), master.getString("FastMail_")),
                            font));
            table.addCell(cell);

            // 客户地址
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"), master.getString("Address_")), font));
            table.addCell(cell);

            // 备注
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), master.getString("Remark_")), font));
            table.addCell(cell);

            // The 0-to-9 range covers all eight rows. Rows are drawn downward from y = page height
            // − 20, which is 822 on an 842-point page.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // The method declares no checked exceptions, so checked ones from setWidths and
            // Image.getInstance are rethrown inside the unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
