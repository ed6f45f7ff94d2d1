/*
 * Prints a sales-return slip as a PDF on a 216 by 139 page through the AbstractTranReport hooks,
 * with a layout that switches on the corpNo passed to the constructor. For corpNo "214016" it
 * prints a customer-signature foot and a shorter header. For any other value it adds a fixed
 * company address line under the totals, review and finance cells in the foot, and customer
 * address and remark rows in the header. initColumns defines seven body columns that
 * outputTableSum must match. onEndPage redraws the header on each page from the head row of the
 * template dataset.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranAGReport_AG29_L2 extends AbstractTranReport {
    /**
     * Read by the margin choice, the totals row, the foot and the header; it must not be null,
     * because every check calls corpNo.equals.
     */
    private String corpNo;

    public TranAGReport_AG29_L2(HttpServletResponse resp, String corpNo) {
        super(resp);
        this.getTemplate().setFileName(Lang.as("销货退回单"));
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
        this.corpNo = corpNo;
        // Headers for the other corpNo values gain two full-width rows for customer address and
        // remark, so those layouts reserve 120 rather than 100 at the top.
        if (corpNo.equals("214016")) {
            this.getTemplate().setMarginTop(100);
        } else {
            this.getTemplate().setMarginTop(120);
        }
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // With no part code or spec columns, the name takes width 20; the spans in outputTableSum
        // assume exactly these seven columns.
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 20));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tabBody) {
        // The reused cell's spans give 2 + 1 + 1 + 1 + 1 + 1 = 7, one full row matching the seven
        // columns from initColumns.
        PdfPCell cellSum = createDataCell();
        SumRecord sr = new SumRecord(this.getTemplate().dataSet());
        sr.addField(new String[]{"Num_", "OriAmount_"});
        sr.run();
        cellSum.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        cellSum.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label spans sequence and name, so the quantity total falls under Num_.
        cellSum.setColspan(2);
        tabBody.addCell(cellSum);
        cellSum.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        cellSum.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), getFont10()));
        cellSum.setColspan(1);
        tabBody.addCell(cellSum);
        // Colspan is still 1 from the quantity cell, so these two blanks fall under unit and unit
        // price.
        cellSum.setPhrase(new Paragraph("", getFont10()));
        tabBody.addCell(cellSum);
        cellSum.setPhrase(new Paragraph("", getFont10()));
        tabBody.addCell(cellSum);
        cellSum.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        // The amount column shows the summed OriAmount_.
        cellSum.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("OriAmount_")), getFont10()));
        cellSum.setColspan(1);
        tabBody.addCell(cellSum);
        cellSum.setPhrase(new Paragraph("", getFont10()));
        tabBody.addCell(cellSum);
        // For any corpNo other than 214016, an extra row spanning all 7 columns carries a fixed
        // company address, phone and fax text below the totals.
        if (!corpNo.equals("214016")) {
            PdfPCell cellAddress = createDataCell();
            cellAddress.setColspan(7);
            cellAddress.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
            cellAddress.setPhrase(new Paragraph(Lang.as("公司地址：示例工业园区      电话：000-0000000     传真：000-0000001"), getFont10()));
            tabBody.addCell(cellAddress);
        }
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Three columns, kept together on one page; both branches below fill exactly three, as 2 +
        // 1 for the signature layout and 1 + 1 + 1 otherwise.
        PdfPTable tab = new PdfPTable(3);
        tab.setWidthPercentage(100);
        tab.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        tab.setKeepTogether(true);
        DataRow head = ds.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Rectangle.ALIGN_MIDDLE);
        cell.setBorder(-1);
        // The customer-signature cell takes two columns in place of the review and finance cells.
        if (corpNo.equals("214016")) {
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(Lang.as("客户签字："), getFont10()));
            tab.addCell(cell);
        } else {
            cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
            tab.addCell(cell);
            cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
            tab.addCell(cell);
        }
        // Colspan must be reset because the reused cell may still span two columns from the
        // signature branch, and then the preparer cell would not fit in the one column left.
        cell.setColspan(1);
        // The preparer name comes from AppUser_ in the dataset head.
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        tab.addCell(cell);

        return tab;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10f, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8f, Font.NORMAL);
            Font font8Info = new Font(getChineseFont(), 8f, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16f, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            // This is the same four-row header as the other slip, at 19:15:7:12:2; layouts for any
            // corpNo other than 214016 append two full-width rows, making six.
            PdfPTable tab = new PdfPTable(5);
            PdfPCell cellTable = tab.getDefaultCell();
            cellTable.setMinimumHeight(5);
            tab.setTotalWidth((document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight()));
            tab.setWidths(new int[]{19, 15, 7, 12, 2});

            // --第一行
            // 公司名称
            PdfPCell cellCorpName = new PdfPCell();
            cellCorpName.setBorder(-1);
            cellCorpName.setPhrase(new Paragraph(head.getString("CorpName_"), font18));
            cellCorpName.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cellCorpName.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
            cellCorpName.setPaddingLeft(72);
            cellCorpName.setColspan(3);
            cellCorpName.setRowspan(2);
            tab.addCell(cellCorpName);

            PdfPCell cellProjectPathId = new PdfPCell();
            cellProjectPathId.setBorder(-1);
            // The system line labels this slip AG29-L2 and adds the product's PDF system name from
            // MyConfig.
            cellProjectPathId.setPhrase(new Paragraph("AG29-L2  " + MyConfig.product().pdfSysName()
                    + " 000-00000000", font8Info));
            cellProjectPathId.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cellProjectPathId.setColspan(2);
            tab.addCell(cellProjectPathId);

            PdfPCell cellPageNo = new PdfPCell();
            cellPageNo.setBorder(-1);
            cellPageNo.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cellPageNo.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
            cellPageNo.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            tab.addCell(cellPageNo);

            // 页码信息
            PdfPCell cellTotalPage = new PdfPCell(Image.getInstance(getTotalPage()));
            cellTotalPage.setBorder(-1);
            cellTotalPage.setRight(0);
            tab.addCell(cellTotalPage);

            // -第二行
            // 文件标题信息
            PdfPCell cellFileName = new PdfPCell();
            cellFileName.setBorder(-1);
            cellFileName.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cellFileName.setColspan(3);
            cellFileName.setPaddingLeft(72);
            cellFileName.setPhrase(new Paragraph(getTemplate().getFileName(), font18));
            tab.addCell(cellFileName);

            // --条码
            PdfPCell cellPage = new PdfPCell();
            cellPage.setBorder(-1);
            cellPage.setColspan(2);
            cellPage.setPaddingLeft(6);
            // A Code 128 barcode of TBNo_ with 12-unit bars fills the two right columns of the
            // title row.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image img128 = code128.createImageWithBarcode(cb, null, null);
            cellPage.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), getPageNumFont()));
            cellPage.setImage(img128);
            tab.addCell(cellPage);

            // -第三行
            PdfPCell cellCusName = new PdfPCell();
            // Top padding set before the first add also applies to the return number and date,
            // because the same cell object is reused for all three.
            if (corpNo.equals("214016")) {
                cellCusName.setPaddingTop(10);
            }
            cellCusName.setBorder(-1);
            cellCusName.setPhrase(new Paragraph(String.format(Lang.as("退货客户 ：%s "), head.getString("CusName_")), font10));
            tab.addCell(cellCusName);

            cellCusName.setBorder(-1);
            cellCusName.setPhrase(new Paragraph(String.format(Lang.as("退货单号 ：%s"), head.getString("TBNo_")), font10));
            tab.addCell(cellCusName);

            cellCusName.setBorder(-1);
            // The date spans 3 columns so that the row totals 1 + 1 + 3 = 5.
            cellCusName.setColspan(3);
            cellCusName.setPhrase(new Paragraph(String.format(Lang.as("退货日期 ：%s"), head.getFastDate("TBDate_")), font10));
            tab.addCell(cellCusName);

            if (!corpNo.equals("214016")) {
                PdfPCell cellAddress = new PdfPCell();
                cellAddress.setBorder(-1);
                cellAddress.setColspan(5);
                // Address_ and Tel1_ are joined by one space, and both come from the dataset head,
                // not from the body rows.
                cellAddress.setPhrase(new Paragraph(String.format(Lang.as("客户地址 ：%s %s"),
                        head.getString("Address_"), head.getString("Tel1_")), font10));
                tab.addCell(cellAddress);

                PdfPCell cellRemark = new PdfPCell();
                cellRemark.setBorder(-1);
                cellRemark.setColspan(5);
                // This Remark_ is the head row's remark, separate from the per-line Remark_ column
                // in the body.
                cellRemark.setPhrase(new Paragraph(String.format(Lang.as("备注 ：%s"),
                        head.getString("Remark_")), font10));
                tab.addCell(cellRemark);
            }

            // End index 9 covers all six rows at most; the table is drawn at the left margin, 20
            // below the top edge, over the page content.
            tab.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Page-event methods cannot throw checked exceptions, so any failure is rethrown
            // wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
