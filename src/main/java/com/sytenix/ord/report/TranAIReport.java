/*
 * Renders a transaction document as a PDF. initColumns declares the line-item columns,
 * outputTableSum adds a totals row under them, outputReportFoot adds a signature footer, and
 * onEndPage draws a page header. All of these read the template's single data set: the line rows
 * feed the totals, and the head row supplies the footer names and every header field. The header
 * is written onto the page at a fixed position outside the document flow, so the constructor's top
 * margin leaves room for it above the body.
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

public class TranAIReport extends AbstractTranReport {

    public TranAIReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("销货退回单"));
        // The body starts 130 units down, clear of the header that onEndPage writes from 20 units
        // below the top edge.
        getTemplate().setMarginTop(130.0F);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order and count fix the totals row: outputTableSum must add cells whose colspans
        // sum to these eight columns (2 + 6 × 1).
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("Num1_", Lang.as("件数"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * Totals the line rows, then appends one row matching the eight columns. A left-aligned label
     * spans 序 and 品名规格, the Num_ total sits under 数量, and blanks fill 单位 and 单价. The OriAmount_
     * total sits under 金额, and blanks fill 件数 and 备注.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_", "OriUP_");
        sum.run();

        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        cell.setColspan(2);
        cell.setHorizontalAlignment(0);
        tableBody.addCell(cell);

        // The same cell object is reused for the rest of the row. Without this reset, the colspan
        // of 2 set for the label would stay on every later cell and overflow the eight columns.
        cell.setColspan(1);
        cell.setHorizontalAlignment(1);

        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        tableBody.addCell(cell);

        // These two blanks keep 单位 and 单价 occupied so that the amount total lands under 金额.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        tableBody.addCell(cell);

        // The last two blanks fill 件数 and 备注 and complete the eight-column row.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * Builds a five-column block. FootRemark from the head row fills the whole first row, and the
     * five labels 审核, 仓管, 业务, 制单 and 打印 fill the second row in that order.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable reportFoot = new PdfPTable(5);
        reportFoot.setWidthPercentage(100);// 占页面宽度 100%
        reportFoot.setHorizontalAlignment(0);// 左对齐
        reportFoot.setKeepTogether(true);// 设置表格不会被跨页切割
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(5);
        cell.setBorder(-1);

        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        cell.setPaddingTop(6F);
        cell.setColspan(5);
        reportFoot.addCell(cell);
        // This is reset after the full-width remark, because the reused cell would otherwise keep
        // spanning all five columns.
        cell.setColspan(1);

        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        reportFoot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), this.getFont10()));
        reportFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName_")), this.getFont10()));
        reportFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        reportFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("AppUser_")), this.getFont10()));
        reportFoot.addCell(cell);
        return reportFoot;
    }

    /**
     * Builds a four-column table and writes it with writeSelectedRows onto the writer's direct
     * content, at the left margin and 20 units below the page top. The page number comes from the
     * writer, and every other field comes from the head row. Exceptions from setWidths,
     * Image.getInstance or barcode creation are rethrown wrapped in ExceptionConverter, because
     * this method declares no checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // 创建字体
        try {
            Font f10 = new Font(this.getChineseFont(), 10, 0);
            Font f8 = new Font(this.getChineseFont(), 8, 0);
            Font f8_1 = new Font(this.getChineseFont(), 8, 0);

            Font f18 = new Font(this.getChineseFont(), 16, 0);
            DataSet dataSet = getTemplate().dataSet();
            DataRow head = dataSet.head();

            PdfPTable reportHead = new PdfPTable(4);
            reportHead.getDefaultCell().setMinimumHeight(8F);        //设置单元格的高度
            // The printable width is the page width minus both margins, so the header lines up
            // with the body.
            float width = (document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate()
                    .getMarginRight());
            // writeSelectedRows places rows at absolute coordinates, so it needs this absolute
            // total width rather than a percentage.
            reportHead.setTotalWidth(width);
            // These widths are relative and total 49. On a width of 490, the columns come to 190,
            // 150, 130 and 20.
            int[] widths = new int[]{19, 15, 13, 2};
            reportHead.setWidths(widths);

            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("AG01-A4" + "  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(2);
            cell.setColspan(4); //设置单元格占用的列数
            reportHead.addCell(cell);

            // The title takes columns one and two of rows one and two. As a result, the
            // page-number text and the getTotalPage() image fill columns three and four of row
            // one.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            reportHead.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(2); //右对齐
            cell.setVerticalAlignment(6);   //居底
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            reportHead.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            reportHead.addCell(cell);

            // All earlier cells are placed, so this one lands in columns three and four and spans
            // rows two and three.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            // This is a Code 128 barcode of TBNo_. Passing null for both colours leaves the bars
            // and text at the library defaults.
            Barcode128 barcode128 = new Barcode128();
            barcode128.setCode(head.getString("TBNo_"));
            barcode128.setBarHeight(11F);
            Image image = barcode128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            reportHead.addCell(cell);

            // This cell lands in columns one and two of row three, beside the lower half of the
            // barcode.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setMinimumHeight(12F);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            reportHead.addCell(cell);

            // The settlement cell and the 物流单号 cell share row four, two columns each.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPadding(1F);
            String text = String.format(Lang.as("结算单位：%s  日期：%s  仓别：%s   管理编号：%s"),
                    head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(text, f10));
            reportHead.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPadding(1F);
            cell.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s"), head.getString("FastMail_")), f10));
            reportHead.addCell(cell);

            // This cell and the two after it each span all four columns, one row apiece.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1F);
            cell.setPhrase(new Paragraph(String.format(Lang.as("退货客户：%s %s %s"),
                    head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_")), f10));
            reportHead.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1F);
            cell.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"), head.getString("Address_")), f10));
            reportHead.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1F);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            reportHead.addCell(cell);

            // This is the end row index. Drawing at page height minus 20 puts the header's top
            // edge 20 units below the paper edge on every page this is called for.
            reportHead.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    (document.getPageSize().getHeight() - 20), writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
