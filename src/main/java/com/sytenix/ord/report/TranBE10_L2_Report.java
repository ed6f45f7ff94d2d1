/*
 * Renders a retail sales slip as a PDF on a 216 by 139 page through the AbstractTranReport base.
 * The constructor fixes page size, top margin and file name. initColumns defines nine body
 * columns, outputTableSum appends a totals row aligned to them, and outputReportFoot builds the
 * closing block. The page header is not part of the body flow: onEndPage draws it at a fixed
 * position on each page, reading the same dataset head row as the footer. The 120 top margin must
 * therefore stay tall enough for that header, or body rows would print over it.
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

public class TranBE10_L2_Report extends AbstractTranReport {

    public TranBE10_L2_Report(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
        // The margin reserves the band that onEndPage fills; the file name set next also reappears
        // in that header, right after the company name.
        this.getTemplate().setMarginTop(120);
        this.getTemplate().setFileName(Lang.as("零售单"));
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order fixes the layout that outputTableSum relies on: It_ and the combined name
        // column are first and second, Num_ is third, OriAmount_ is sixth, and there are nine
        // columns in all.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // ComplexColumn shows Desc_ and Spec_ together in one left-aligned cell.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 4));
        template.addColumn(new NumberColumn("PackageNum_", Lang.as("件数"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * 单据尾部
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns match the five sign-off cells added last, while the two remark rows above
        // them span all five; keepTogether asks iText not to split this block across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100); // 宽度
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = dataSet.head();

        // This brand-summary cell keeps its default border, unlike the borderless cells that
        // follow.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(String.format(Lang.as("各品牌销售金额汇总：%s"), head.getString("BrandRemark_")), this.getFont10()));
        table.addCell(cell);

        // 脚注备注
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(2);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        table.addCell(cell);

        // 单据签收
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(2);
        cell.setColspan(1);
        // One cell object serves all five sign-off entries: PdfPTable.addCell copies the cell, so
        // border, padding and colspan 1 carry over to each entry and only the phrase changes
        // between them.
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * 每页打印单据表头
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // font18 is actually 16 point, and font8 and font8Sys are identical.
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font8Sys = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            PdfPCell cell;
            // All header text comes from the head row of the template's dataset, the same row the
            // footer reads.
            DataRow head = this.getTemplate().dataSet().head();

            // Seven rows are built here; the later writeSelectedRows call asks for rows 0 to 10,
            // which covers all of them.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows places the table absolutely, so it needs an explicit total width:
            // the page width minus both template margins.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Weights 19:15:13:2 sum to 49, so the fourth column, which holds the total-page
            // image, gets 2/49 of the width. Grid: row 1 is the system line; rows 2–3 hold the
            // title in columns 1–2; row 2 puts the page label and total in columns 3–4; the
            // barcode fills columns 3–4 of rows 3–4 beside the settlement line; rows 5–7 span the
            // full width.
            table.setWidths(new int[] { 19, 15, 13, 2 });

            // 系统说明
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // A fixed prefix plus the product's PDF system name from MyConfig, right-aligned
            // across all four columns.
            cell.setPhrase(new Paragraph("BE10-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", font8Sys));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 打印公司名称
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The company name and the constructor's file name are joined with no separator.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), font18));
            table.addCell(cell);
            // 打印页码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number comes from the writer; the text ends in a comma because the
            // total-page image follows in the next cell.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);
            // 打印总页数
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // 打印条码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            // Code 128 barcode of the document number TBNo_ with bars 12 units high; null for both
            // colours leaves iText's defaults.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            // 结算单位，日期，仓别，管理编号
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setColspan(2);
            cell.setPadding(1);
            // Because columns 3–4 are still held by the barcode's rowspan, this cell lands in
            // columns 1–2 of row 4. Fields are separated by full-width spaces.
            String s = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　管理编号：%s"), head.getString("CusName_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(s, font10));
            table.addCell(cell);

            // 收货客户信息
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            s = String.format(Lang.as("收货客户：%s　%s　%s"), head.getString("RecName_"), head.getString("Contact_"),
                    head.getString("Tel1_"));
            cell.setPhrase(new Paragraph(s, font10));
            table.addCell(cell);

            // 配送地址
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), font10));
            table.addCell(cell);

            // 物流单号、备注
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s　备注说明：%s"), head.getString("FastMail_"), head.getString("Remark_")), font10));
            table.addCell(cell);

            // 选择 10 行，从坐标 ( marginLeft, pageHeight - 20 ) 开始写入
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception ex) {
            // Page events cannot throw checked exceptions, so failures from setWidths,
            // Image.getInstance or barcode building are rethrown inside the unchecked
            // ExceptionConverter.
            throw new ExceptionConverter(ex);
        }
    }

    /**
     * 设置自定义的列合计值
     */
    @Override
    public void outputTableSum(PdfPTable writeSum) {
        // One data cell is reused for the whole totals row. addCell copies it, so an alignment set
        // for a total carries over to the blanks after it. Colspan must be reset to 1 after the
        // two-column label, or every later cell would also span two columns.
        PdfPCell cell = createDataCell();
        // SumRecord adds Num_ and OriAmount_ over the dataset's records; the totals are read only
        // after run().
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        cell.setColspan(2);
        writeSum.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The quantity total is formatted with the pattern #.##; for example, quantities 2 and 1.5
        // give 3.5.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        writeSum.addCell(cell);

        // Blanks for Unit_ and OriUP_ push the amount total under OriAmount_, the sixth column.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        writeSum.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        writeSum.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        writeSum.addCell(cell);

        // Three blanks fill ListUP_, PackageNum_ and Remark_, so the cells cover 2 + 7 = 9
        // columns, matching initColumns.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        writeSum.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        writeSum.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        writeSum.addCell(cell);
    }

}
