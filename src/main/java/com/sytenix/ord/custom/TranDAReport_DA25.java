/*
 * Lays out a purchase order as a PDF on A4-sized pages. initColumns fixes an eight-column detail
 * grid, outputTableSum appends a totals row aligned to that grid, outputReportFoot builds a block
 * of terms and signatures, and onEndPage draws a header on every page. The header reads only the
 * data set's head row (company name, supplier, order number, delivery date), while the detail
 * columns and totals come from its records. The 130-unit top margin set in the constructor keeps
 * body content clear of the header that onEndPage draws from 20 units below the page top.
 */
package com.sytenix.ord.custom;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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
 * 采购订单打印报表
 */
public class TranDAReport_DA25 extends AbstractTranReport {

    public TranDAReport_DA25(HttpServletResponse response) {
        super(response);
        // 设置报表名称
        this.getTemplate().setFileName(Lang.as("采　购　订　单"));
        // 调整内容边界，为页眉留出空间
        this.getTemplate().setMarginTop(130);
        // 210 by 297 are the A4 proportions, matching the A4 tag printed in the header's system
        // line; the header table takes its width from the document page size at draw time.
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Relative widths 8, 14, 14, 8, 8, 8, 8 and 10 total 78, so name and spec each get about
        // 18% of the row (14/78). outputTableSum depends on this exact order: eight columns, with
        // Num_ fifth and OriAmount_ seventh.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 8));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 14).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 8));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 8));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 8));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 8));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {

        // One cell object is reused for every position, and only its phrase, colspan and alignment
        // are changed between addCell calls, so any setting not reset carries over to the next
        // cell.
        PdfPCell cell = createDataCell();
        // Totals Num_ and OriAmount_ across the records of the template's data set; run() is
        // called before either total is read.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField(new String[] { "Num_", "OriAmount_" });
        sum.run();

        // The cells must add up to the eight grid columns: the label spans It_, Desc_ and Spec_
        // (3), then come a blank under Unit_, the quantity total, a blank under OriUP_ because
        // unit prices are not summed, the amount total, and a blank under Remark_, giving
        // 3+1+1+1+1+1 = 8.
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("汇总："), this.getFont10()));
        cell.setColspan(3);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Alignment switches to centre here and stays centre for every remaining cell, including
        // the blanks.
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

    }

    /**
     * Returns a three-column table for the caller to place. setKeepTogether(true) asks iText not
     * to split it across a page break, so the terms and the signature line stay on one page.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font f13 = new Font(this.getChineseFont(), 12, Font.NORMAL);
        Font f13_b = new Font(this.getChineseFont(), 12, Font.NORMAL);
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell1 = new PdfPCell();// 第一行：一单元格
        cell1.setBorder(Rectangle.UNDEFINED);
        cell1.setColspan(3);
        cell1.setPhrase(new Paragraph("Form NO：QP-08-00-01", f13));
        table.addCell(cell1);

        // cell2 is reused for all five terms, so its 5-unit padding and lack of border carry over
        // to each one. Each term spans all three columns and therefore gets a row of its own.
        PdfPCell cell2 = new PdfPCell();
        cell2.setPadding(5);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setColspan(3);
        cell2.setPhrase(new Paragraph(Lang.as("一. 订货品质，规格，数量须与买主所指定者相符，如有不符者概由贵公司负责，本公司拒绝验收。"),
                f13));
        table.addCell(cell2);
        cell2.setColspan(3);
        cell2.setPhrase(new Paragraph(Lang.as("二. 货品虽经本公司验收，但因品质不良而发生退货或索赔时概由贵公司赔偿。"), f13));
        table.addCell(cell2);
        cell2.setColspan(3);
        cell2.setPhrase(new Paragraph(Lang.as("三. 交货日期必须严守，如不能按期交货请于当日通知我公司，否则本公司有权取消一部分或全部订单，如因此而受损失时由贵司负责赔偿。"),
                f13));
        table.addCell(cell2);
        cell2.setColspan(3);
        cell2.setPhrase(new Paragraph(Lang.as("四. 原料来料少数或以假乱真，将扣除订单金额的50%。"), f13_b));
        table.addCell(cell2);
        cell2.setColspan(3);
        cell2.setPhrase(new Paragraph("五. 原料测试不符合品质要求，所造成的损失(包括客户及市场退货，投诉，返工，运输及相关的赔偿等)由原料厂承担。", f13_b));
        table.addCell(cell2);

        // Only this row uses one column per cell. Approver, buyer and supplier stamp-back each get
        // a third of the width, and the three cells fill exactly one row.
        PdfPCell cell31 = new PdfPCell();// 签名行：三单元格
        cell31.setBorder(Rectangle.UNDEFINED);
        cell31.setPhrase(new Paragraph(Lang.as("批准人："), f13));
        table.addCell(cell31);
        cell31.setPhrase(new Paragraph(Lang.as("采购："), f13));
        table.addCell(cell31);
        cell31.setPhrase(new Paragraph(Lang.as("供应商（盖章）签回："), f13));
        table.addCell(cell31);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Everything in this header comes from the same head row, so only the page number differs
        // between pages.
        try {
            // 以下为页眉
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f13 = new Font(this.getChineseFont(), 13, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            Font f20 = new Font(this.getChineseFont(), 25, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // Six columns weighted 3:10:10:10:6:3 (total 42). Column 0 is an empty spacer in rows
            // one to five, columns 1 to 3 carry the centred company lines, and columns 4 and 5
            // hold the system line, the page count and the barcode.
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5);// 设置单元格高度 ,会影响表高
            // Page width less both template margins, so the header matches the body's printable
            // width.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(new int[] { 3, 10, 10, 10, 6, 3 });// 各单元格占比

            PdfPCell cell2 = new PdfPCell();// 公司名称
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setColspan(1);
            // The rowspan of 2 is never reset on cell2, so the company name added next also spans
            // two rows. That leaves only columns 4 and 5 free in row two, which the page-number
            // cells fill.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph("", f20));
            table.addCell(cell2);
            cell2.setColspan(3);
            cell2.setPhrase(new Paragraph(head.getString("OurCorpName_"), f20));
            table.addCell(cell2);
            // 系统名称右对齐
            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setPhrase(new Paragraph("DA25-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell11.setPaddingTop(10);
            cell11.setPaddingLeft(-20);
            cell11.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell11.setColspan(2);
            table.addCell(cell11);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell31.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // Row two: the current page text goes in column 4, and the image from getTotalPage()
            // goes in column 5 beside it for the total count.
            cell31.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), f8));
            table.addCell(cell31);
            // 总页数
            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell41.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cell41.setRight(0);
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();// 公司地址
            cell51.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell51.setBorder(Rectangle.UNDEFINED);
            cell51.setColspan(1);
            cell51.setPhrase(new Paragraph("", f13));
            table.addCell(cell51);
            cell51.setColspan(3);
            cell51.setPhrase(new Paragraph(Lang.as("示例市示例区示例街道示例路1号"), f13));
            table.addCell(cell51);

            PdfPCell cell61 = new PdfPCell();// 单号条码
            cell61.setBorder(Rectangle.UNDEFINED);
            cell61.setColspan(2);
            // Spanning columns 4 to 5 and rows three to five, the barcode sits beside the address,
            // phone and report-name lines, each of which fills columns 0 to 3 of one row.
            cell61.setRowspan(3);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the order number TBNo_ from the head row, the same value printed
            // in the last header row.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(21);// 设置条码的高度
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell61.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), this.getPageNumFont()));
            cell61.setImage(image);
            table.addCell(cell61);

            PdfPCell cell71 = new PdfPCell();// 联系电话
            cell71.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell71.setBorder(Rectangle.UNDEFINED);
            cell71.setColspan(1);

            cell71.setPhrase(new Paragraph("", f13));
            table.addCell(cell71);
            cell71.setColspan(3);
            cell71.setPhrase(new Paragraph(" TEL：000-00000001            FAX：000-00000002", f13));
            table.addCell(cell71);

            PdfPCell cell81 = new PdfPCell();// 报表名称
            cell81.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell81.setBorder(Rectangle.UNDEFINED);
            cell81.setColspan(1);
            cell81.setPhrase(new Paragraph("", f18));
            table.addCell(cell81);
            cell81.setColspan(3);
            cell81.setPhrase(new Paragraph(this.getTemplate().getFileName(), f18));
            table.addCell(cell81);

            // Last row: three two-column cells for supplier, order number and delivery date, 2+2+2
            // = 6 columns. The 10-unit top padding carries over to all three cells.
            PdfPCell cell111 = new PdfPCell();
            cell111.setPaddingTop(10);
            cell111.setBorder(Rectangle.UNDEFINED);
            cell111.setColspan(2);
            cell111.setPhrase(new Paragraph(String.format(Lang.as("供应商：%s"), head.getString("SupName_")), f10));
            table.addCell(cell111);
            cell111.setColspan(2);
            cell111.setPhrase(new Paragraph(String.format(Lang.as("采购单号：%s"), head.getString("TBNo_")), f10));
            table.addCell(cell111);
            cell111.setColspan(2);
            cell111.setPhrase(new Paragraph(String.format(Lang.as("交期：%s"), head.getFastDate("ReceiveDate_")), f10));
            table.addCell(cell111);

            float height = document.getPageSize().getHeight();
            // writeSelectedRows draws at absolute coordinates outside the document flow, with the
            // left edge at the template's left margin and the top 20 units below the page top. The
            // requested range 0 to 9 takes in all six rows built above.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), height - 20, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so failures from setWidths,
            // Image.getInstance or barcode creation are rethrown wrapped in iText's unchecked
            // ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
