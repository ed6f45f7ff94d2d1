/*
 * Prints a purchase-receipt slip as a PDF on a small custom page with nine detail columns, a
 * totals row and a signature footer. The footer adds a line naming the four paper copies.
 * onEndPage redraws a fixed five-row header on every page, reading the head row of the template's
 * data set for the company, document number, supplier, date and management number. outputTableSum
 * must keep its spans matched to the nine columns declared in initColumns.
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

public class TranABReport_AB10_L2 extends AbstractTranReport {
    public TranABReport_AB10_L2(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("采购入库单"));
        // Only the top margin and page size are set here, so the other margins keep whatever the
        // base template holds. The top margin reserves the band that onEndPage draws into.
        getTemplate().setMarginTop(98);

        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // Nine columns. outputTableSum spans the first five with its label, then lines up totals
        // under 数量 and 金额, so reordering here shifts the totals.
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        pt.addColumn(new StringColumn("PartCode", Lang.as("料品编号"), 4).setAlign("center"));
        pt.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));

        pt.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        pt.addColumn(new StringColumn("CWCode_", Lang.as("仓别"), 4));
        pt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));

        pt.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        pt.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));

        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // The same cell is reused, and PdfPTable.addCell copies it, so each change applies only to
        // cells added afterwards.
        PdfPCell cell = this.createDataCell();
        SumRecord rs = new SumRecord(getTemplate().dataSet());
        rs.addField("Num_", "OriAmount_");
        rs.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("汇总："), getFont10()));
        // The five-column span covers 序 through 仓别; 5 + 1 + 1 + 1 + 1 = 9 matches the column
        // count.
        cell.setColspan(5);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);

        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Blank cell under the unit-price column.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);
        // Blank cell under 备注, closing the nine-column row.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        DataRow head = ds.head();

        // Five borderless cells form the signature row; keep-together prevents a page break inside
        // the footer.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("验收员："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"),
                head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        // 页尾四联信息
        cell.setColspan(5);
        Paragraph paramanageNo = new Paragraph(Lang.as("一联白（存底），二联红（客户），三联黄（回单），四联蓝（记账）"), getFont10());
        cell.setPhrase(paramanageNo);
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Runs as each page ends; any exception is rethrown wrapped in iText's unchecked
        // ExceptionConverter.
        try {
            Font fontFoot1 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font fontFoot3 = new Font(getChineseFont(), 9, Font.NORMAL);
            Font fontHead = new Font(getChineseFont(), 11, Font.NORMAL);
            Font fontFoot2 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontFoot4 = new Font(getChineseFont(), 8, Font.NORMAL);

            Font font16 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataSet mstDataSet = this.getTemplate().dataSet();
            DataRow head = mstDataSet.head();

            // Six-column grid of five rows. The company name and title each span three columns and
            // two rows beside a blank two-row cell. Right-hand cells hold the format code, page
            // numbers, version and file number, and row 5 carries the document fields and
            // management number.
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{3, 10, 10, 8, 8, 3});

            // 标题行
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(Rectangle.UNDEFINED);

            // Rowspan 2 carries over to the company-name cell that reuses this object, leaving
            // only the two right columns in row 2 for the page number and total.
            cell.setRowspan(2);
            Paragraph para1 = new Paragraph("", font16);
            cell.setPhrase(para1);
            table.addCell(cell);

            cell.setColspan(3);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The 110 left padding shifts the centred company name rightward within its three
            // columns.
            cell.setPaddingLeft(110.0f);
            Paragraph para2 = new Paragraph(head.getString("OurCorpName_"), font16);
            cell.setPhrase(para2);
            table.addCell(cell);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            Paragraph fmtCode = new Paragraph("AB10-L2  " + MyConfig.product().pdfSysName() + " 0755-00000000", fontFoot4);

            cell1.setPhrase(fmtCode);
            cell1.setPaddingTop(10.0f);
            cell1.setPaddingLeft(-10.0f);
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(2);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            Paragraph para = new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), fontFoot2);
            cell2.setPhrase(para);
            table.addCell(cell2);

            Image total = Image.getInstance(getTotalPage());
            PdfPCell cell3 = new PdfPCell(total);
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell3.setRight(0);
            table.addCell(cell3);

            // 单据主题行
            PdfPCell cell4 = new PdfPCell();
            cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell4.setBorder(Rectangle.UNDEFINED);
            // The blank cell and the title both span rows 3 and 4, so row 4 has only the two
            // right-hand columns free, taken by the file number.
            cell4.setRowspan(2);
            Paragraph para3 = new Paragraph("", font16);
            cell4.setPhrase(para3);
            table.addCell(cell4);
            cell4.setColspan(3);
            cell4.setRowspan(2);
            cell4.setPaddingLeft(110.0f);
            Paragraph para4 = new Paragraph(getTemplate().getFileName(), font16);
            cell4.setPhrase(para4);
            table.addCell(cell4);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setColspan(2);
            cell5.setPhrase(new Paragraph(Lang.as("版 本：A版"), fontFoot1));

            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setColspan(2);
            cell6.setPhrase(new Paragraph(Lang.as("文件编号：WH-RY-PD-003"), fontFoot1));
            table.addCell(cell6);

            PdfPCell cell7 = new PdfPCell();
            cell7.setColspan(4);
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The three header fields share one four-column cell, separated by full-width spaces;
            // the TBDate_ value is rendered through %s.
            String text = String.format(Lang.as("入库单号：%s　　供应供应商：%s　　入库日期：%s"),
                    head.getString("TBNo_"),
                    head.getString("SupName_"),
                    head.getFastDate("TBDate_")
            );
            Paragraph para7 = new Paragraph(text, fontFoot3);
            cell7.setPhrase(para7);
            table.addCell(cell7);


            PdfPCell cell9 = new PdfPCell();
            cell9.setColspan(2);
            cell9.setBorder(Rectangle.UNDEFINED);
            // ManageNo_ is printed exactly as read, with no splitting on any separator.
            String manageNo = head.getString("ManageNo_");

            Paragraph paramanageNo = new Paragraph(String.format(Lang.as("管理编号：%s"), manageNo), fontHead);
            // Negative left padding pulls the management number leftward so it fits in its two
            // columns.
            cell9.setPaddingLeft(-40.0f);
            cell9.setPhrase(paramanageNo);
            table.addCell(cell9);

            // Rows 0 to 9 are requested, but iText caps the end at the five rows built; the table
            // is drawn at the left margin, 20 units below the page top.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
