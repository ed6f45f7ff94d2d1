/*
 * Renders the 委外入库单 (outsourced receipt) as a PDF through AbstractTranReport. The constructor sets
 * the file name, page size and top margin. initColumns declares eight detail columns, and
 * outputTableSum appends a totals row whose cells must follow that same column order.
 * outputReportFoot builds the signature block, and onEndPage draws the header table directly onto
 * the page each time a page ends. Document-level fields all come from the head row of the
 * template's DataSet, while the totals are summed over its detail rows.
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
 * STD-AA24-A4-01 委外入库单
 */
public class TranSTD_AA24_A4_01_Report extends AbstractTranReport {

    /**
     * Sets a 210 by 297 page and a top margin of 120, which keeps the body below the header block
     * that onEndPage writes into that space.
     */
    public TranSTD_AA24_A4_01_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("委外入库单"));
        this.getTemplate().setMarginTop(120);
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // outputTableSum emits its cells in this exact column order, so adding, removing or
        // reordering a column here means changing that row too.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 12).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 4));
        template.addColumn(new NumberColumn("InvalidNum_", Lang.as("不合格数"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new StringColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {

        // One cell is reused for the whole sum row; iText's PdfPTable.addCell adds a copy, so
        // later phrase or colspan changes do not affect cells already added.
        PdfPCell dataCell = createDataCell();
        // 实例化一个汇总计算类
        SumRecord sumMaker = new SumRecord(this.getTemplate().dataSet());
        sumMaker.addField("Num_", "InvalidNum_", "OriAmount_");
        sumMaker.run();

        // The label spans two columns to cover 序 and 品名规格, so the quantity total lands under 数量.
        dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        dataCell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        dataCell.setColspan(2);
        tableBody.addCell(dataCell);
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The "#.##" pattern shows at most two decimal places.
        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumMaker.getDouble("Num_")), getFont10()));
        // Colspan goes back to 1; without this, every following cell would also span two columns
        // and overflow the row.
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        // Blank under 单位, then the rejected-quantity total under 不合格数.
        dataCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumMaker.getDouble("InvalidNum_")), getFont10()));
        tableBody.addCell(dataCell);

        // Blank under 单价, the amount total under 金额, and a last blank under 备注, so the cells span
        // 2+1+1+1+1+1+1 = 8 columns.
        dataCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumMaker.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(dataCell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns let the five signature labels share one row; setKeepTogether stops the
        // footer from being split across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        // FootRemark spans all five columns above the signature row.
        cell.setPhrase(new Paragraph(String.format("%s", head.getString("FootRemark")), this.getFont10()));
        cell.setPaddingTop(6f);
        cell.setColspan(5);
        table.addCell(cell);

        // This cell, with 15 of top padding, is reused for all five labels; each addCell stores a
        // copy.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(PdfPCell.LEFT);
        cell.setVerticalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(15f);

        // 审核, 财务 and 仓管 print only their labels; 制单 and 打印 append AppUser_ and PrintUser_ from the
        // head row.
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("财务："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓管："), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are rebuilt from the Chinese base font on every call; the title font is 16
            // point.
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            // setTotalWidth is required because writeSelectedRows places the table at absolute
            // coordinates. The width is the page width minus the left and right margins, split
            // 19:15:11:2.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() -
                    this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 11, 2});

            // 标题行
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // Top row: the report code and the configured system name, right-aligned across all
            // four columns.
            cell.setPhrase(new Paragraph("STD-AA24-A4-01  " + MyConfig.product().pdfSysName(), font8));
            cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // Title: company name followed by the file name, filling the two left columns for two
            // rows.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.LEFT);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), font18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cell.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
            // Current page number; the narrow fourth column holds the getTotalPage() image beside
            // it.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);

            PdfPCell x = new PdfPCell(Image.getInstance(getTotalPage()));
            x.setBorder(Rectangle.UNDEFINED);
            x.setRight(0f);
            table.addCell(x);

            // Because the title still occupies the left half of the next row, this two-column,
            // four-row cell lands in the right half.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(4);

            // barcode
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 barcode128 = new Barcode128();
            barcode128.setCode(head.getString("TBNo_"));
            barcode128.setBarHeight(14f);
            Image image128 = barcode128.createImageWithBarcode(cb, null, null);
            cell.setImage(image128);
            table.addCell(cell);

            // 备注
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setMinimumHeight(12f);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            cell.setPaddingBottom(20f);
            table.addCell(cell);


            // 发货供应商..日期..
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(13f);
            cell.setPaddingBottom(1f);
            cell.setPaddingLeft(1f);
            cell.setPaddingRight(1f);

            // Shipping supplier RecName_, document date TBDate_ and warehouse WHCode_ on one line.
            String text = String.format(Lang.as("发货供应商：%s      日期：%s      仓别：%s"),
                    head.getString("RecName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"));
            cell.setPhrase(new Paragraph(text, font10));
            table.addCell(cell);

            // 收款供应商..物流..
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);

            // Paying supplier SupName_ with Contact_ and Tel_, then Logistics_ and FastMail_.
            text = String.format(Lang.as("收款供应商：%s %s %s      物流：%s %s"), head.getString("SupName_"),
                    head.getString("Contact_"), head.getString("Tel_"), head.getString("Logistics_"),
                    head.getString("FastMail_"));
            cell.setPhrase(new Paragraph(text, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);

            text = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
            cell.setPhrase(new Paragraph(text, font10));
            table.addCell(cell);

            // PDF y grows upward, so page height minus 20 puts the table's top edge 20 units below
            // the top of the page, at the left margin. Rows 0 to 10 are drawn on the direct
            // content layer.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20f, writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
