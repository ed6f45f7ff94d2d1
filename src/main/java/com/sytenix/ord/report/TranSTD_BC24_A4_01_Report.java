/*
 * Renders the 销售单 (sales slip) as a PDF through AbstractTranReport. The constructor fixes the file
 * name, page size and a 130 top margin. onEndPage draws the header on each page end: report code,
 * title, page number, a barcode of TBNo_ and four customer, address and remark lines. initColumns
 * declares eight detail columns, and outputTableSum totals quantity and amount in cells that
 * follow the same column order. outputReportFoot adds a footer remark and signature labels. Every
 * part reads document-level fields from the head row of the template's DataSet.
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

/**
 * STD-BC24-A4-01 销售单
 */
public class TranSTD_BC24_A4_01_Report extends AbstractTranReport {

    /**
     * The 130 top margin keeps the body below the header block that onEndPage writes there, which
     * has four info lines instead of three.
     */
    public TranSTD_BC24_A4_01_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("销售单"));
        this.getTemplate().setMarginTop(130);
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // outputTableSum relies on this column order: 数量 is the third column and 金额 the sixth.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 3));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("CWCode_", Lang.as("发货仓别"), 5));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            // font8_1 is built the same way as font8 and is used only for the report-code line.
            Font font8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() -
                    this.getTemplate().getMarginRight());
            // setTotalWidth is needed for the absolute placement done by writeSelectedRows. The
            // width is the page width minus both margins, split 19:15:11:2.
            table.setWidths(new int[]{19, 15, 11, 2});

            // 标题行
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // Report code and configured system name, right-aligned across the whole top row.
            cell.setPhrase(new Paragraph("STD-BC24-A4-01  " + MyConfig.product().pdfSysName(), font8_1));
            cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 标题
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.LEFT);
            cell.setColspan(2);
            cell.setRowspan(2);
            // Company name plus file name, spanning two columns and two rows at 16 point.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), font18));
            table.addCell(cell);

            // 页码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cell.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
            // Page number text; the getTotalPage() image fills the narrow last column next to it.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);

            // 总页
            PdfPCell x = new PdfPCell(Image.getInstance(getTotalPage()));
            x.setBorder(Rectangle.UNDEFINED);
            x.setRight(0f);
            table.addCell(x);

            // barcode
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(4);

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 barcode128 = new Barcode128();
            // TBNo_ is encoded as Code 128 with bar height 14, drawn against the under-content
            // layer.
            barcode128.setCode(head.getString("TBNo_"));
            barcode128.setBarHeight(14f);
            Image image128 = barcode128.createImageWithBarcode(cb, null, null);
            cell.setImage(image128);
            table.addCell(cell);

            // 参考说明
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            // A minimum height of 12 keeps the row when HeadRemark is empty; the bottom padding of
            // 20 separates it from the info lines.
            cell.setMinimumHeight(12f);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            cell.setPaddingBottom(20f);
            table.addCell(cell);


            // 第一行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            // The larger top padding of 13 on the first info line sets it apart from the barcode
            // and remark.
            cell.setPaddingTop(13f);
            cell.setPaddingBottom(1f);
            cell.setPaddingLeft(1f);
            cell.setPaddingRight(1f);

            // Billing customer CusName_, date TBDate_, warehouse WHCode_ and management number
            // ManageNo_.
            String text = String.format(Lang.as("结算客户：%s      日期：%s      仓别：%s      管理编号：%s"),
                    head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"),
                    head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(text, font10));
            table.addCell(cell);

            // 第二行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);

            // Receiving customer RecName_ with Contact_ and Tel1_, then Logistics_ and FastMail_,
            // separated by full-width spaces.
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s      物流：%s　%s"),
                    head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_"),
                    head.getString("Logistics_"), head.getString("FastMail_")), font10));
            table.addCell(cell);

            // 第三行
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")),
                    font10));
            table.addCell(cell);

            // 第四行
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("订单备注：%s"), head.getString("Remark_")),
                    font10));
            table.addCell(cell);

            // Since PDF y grows upward, page height minus 20 puts the table's top 20 units below
            // the page's upper edge, at the left margin, on the direct content layer.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20f, writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // The same cell is reused for every entry; addCell stores a copy, so later setPhrase or
        // setColspan calls leave earlier cells unchanged.
        PdfPCell dataCell = createDataCell();


        // 实例化一个汇总计算类
        SumRecord sumMaker = new SumRecord(this.getTemplate().dataSet());
        sumMaker.addField("Num_", "OriAmount_");
        sumMaker.run();

        dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        dataCell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label spans 序 and 品名规格, so the quantity total falls under 数量.
        dataCell.setColspan(2);
        tableBody.addCell(dataCell);
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumMaker.getDouble("Num_")), getFont10()));
        // Colspan returns to 1 so the following cells each take one column.
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);
        // Two blanks sit under 单位 and 单价, so the next value aligns with 金额.
        dataCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(dataCell);
        dataCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(dataCell);

        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Amount total under 金额, shown with at most two decimals.
        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumMaker.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(dataCell);
        // Blanks follow under 发货仓别 and 备注.
        dataCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(dataCell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns fit the five signature labels in one row; setKeepTogether keeps the footer
        // on one page.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        table.setKeepTogether(true);


        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        // FootRemark spans all five columns above the signatures.
        cell.setPhrase(new Paragraph(String.format("%s", head.getString("FootRemark")), this.getFont10()));
        cell.setPaddingTop(6f);
        cell.setColspan(5);
        table.addCell(cell);

        // This cell, with 15 of top padding, is reused for each label; each addCell stores a copy.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setVerticalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(15f);
        // 审核 and 备货 print only their labels; 业务, 制单 and 打印 append SalesName, AppUser_ and
        // PrintUser_ from the head row.
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);

        return table;
    }
}
