/*
 * Builds a small-format delivery-note PDF on top of AbstractTranReport. The constructor sets page
 * size, margins and the title, and initColumns declares eight detail columns. outputTableSum
 * appends one totals row that sums only the quantity, and outputReportFoot returns a two-row label
 * table. onEndPage redraws the header at a fixed position at each page end, reading customer, date
 * and document number from the dataset's head row and the title from the template's file name. The
 * constructor has to set that file name before any page is written.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.my.forms.ui.config.ImageConfig;

public class TranBC141_L2_Report_NoUP extends AbstractTranReport {

    public TranBC141_L2_Report_NoUP(HttpServletResponse response) {
        super(response);
        // Page size and margins are set on the shared template. The 107 top margin is far larger
        // than the others because onEndPage paints the header over the top of the page without
        // taking any space in the flowing body.
        super.getTemplate().setPageWidth(216);
        super.getTemplate().setPageHeight(139);
        super.getTemplate().setMarginTop(107.0F);
        super.getTemplate().setMarginBottom(5.0F);
        super.getTemplate().setMarginLeft(15.0F);
        super.getTemplate().setMarginRight(15.0F);
        // The file name also serves as the printed document title in onEndPage.
        super.getTemplate().setFileName(Lang.as("送　货　单"));
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // Column order fixes the sum-row layout: the five columns before Num_ sit under the label
        // cell in outputTableSum. Inserting or moving a column here means changing the colspans
        // there to match.
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 3));
        printTemplate.addColumn(new StringColumn("ManageNoB", Lang.as("订单号"), 5));
        printTemplate.addColumn(new StringColumn("Desc_", Lang.as("物料名称"), 10));
        printTemplate.addColumn(new StringColumn("Spec_", Lang.as("颜色"), 8));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        // Num_ is the only numeric column and the only field totalled in outputTableSum.
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        printTemplate.addColumn(new StringColumn("OriUP", Lang.as("单价"), 3));
        printTemplate.addColumn(new StringColumn("OriAmount", Lang.as("金额"), 4));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        PdfPCell cell = createDataCell();
        // SumRecord totals Num_ over every row of the template's dataset.
        SumRecord suN = new SumRecord(super.getTemplate().dataSet());
        suN.addField("Num_");
        suN.run();

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Lang.as("汇总："), this.getFont10()));
        // Colspans 5+1+1+1 add up to the eight columns from initColumns. This places the quantity
        // total under Num_ and blanks under the unit price and amount columns.
        cell.setColspan(5);
        // One cell object is reused. iText's addCell copies the cell, so changing its phrase and
        // colspan afterwards does not alter cells already added.
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", suN.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four columns let the first row span the full width and the second split 3:1 between the
        // receiving-unit and delivery-unit labels.
        PdfPTable tableFoot = new PdfPTable(4);
        tableFoot.setWidthPercentage(100.0F);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together asks iText not to split these footer rows across a page break.
        tableFoot.setKeepTogether(true);

        PdfPCell toolCell = new PdfPCell();

        // 存
        toolCell.setColspan(4);
        toolCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        toolCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        toolCell.setBorder(-1);
        toolCell.setPaddingTop(10.0F);
        toolCell.setPaddingBottom(10.0F);
        // This centred line names the three copies by colour and is padded 10 above and below.
        toolCell.setPhrase(new Paragraph(Lang.as("存根（白）客户（红）回单（黄）"), this.getFont10()));
        tableFoot.addCell(toolCell);

        // 收
        toolCell = new PdfPCell();
        toolCell.setColspan(3);
        toolCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        toolCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        toolCell.setBorder(-1);
        toolCell.setPhrase(new Paragraph(Lang.as("收货单位："), this.getFont10()));
        tableFoot.addCell(toolCell);

        // 送
        toolCell = new PdfPCell();
        toolCell.setColspan(1);
        toolCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        toolCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        toolCell.setBorder(-1);
        toolCell.setPhrase(new Paragraph(Lang.as("送货单位："), this.getFont10()));
        tableFoot.addCell(toolCell);
        return tableFoot;
    }


    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // The fonts are rebuilt on every page event, and font10 here is 11.5 point rather than
            // 10.
            Font font10 = new Font(this.getChineseFont(), 11.5F, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8.0F, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 18.0F, Font.NORMAL);
            Font font20 = new Font(this.getChineseFont(), 20.0F, Font.NORMAL);
            // All header values come from the dataset's head row, so the same customer, date and
            // number repeat on every page.
            DataRow master = getTemplate().dataSet().head();

            PdfPTable tableHead = new PdfPTable(6);
            PdfPCell headCell = tableHead.getDefaultCell();
            headCell.setMinimumHeight(5.0F);
            // writeSelectedRows places the table absolutely instead of adding it to the document,
            // and iText needs an explicit total width for that. The width is the page width minus
            // both template margins.
            tableHead.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());  // 把pdf的有效宽度赋给头部表格
            // These are relative widths for six columns, and every header row fills exactly six.
            // Row one is logo + 3-span company + page number + total-page image. Row two is
            // address (3) + blank (2) beside the logo's second row. Row three is the full-width
            // title, and row four is receiver (2) + date (1) + number (3).
            tableHead.setWidths(new int[]{15, 25, 18, 15, 10, 5});

            //logo
            ImageConfig config = SpringBean.get(ImageConfig.class);
            Image headerImg = Image.getInstance(config.Report_214011_Logo());
            headerImg.scaleAbsolute(50, 50);
            PdfPCell headerImgCell = new PdfPCell(headerImg);
            headerImgCell.setBorder(-1);
            // Rowspan 2 keeps the logo beside both the company name and the address row.
            headerImgCell.setRowspan(2);
            headerImgCell.setPaddingTop(10.0F);
            headerImgCell.setColspan(1);
            headerImgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            headerImgCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            tableHead.addCell(headerImgCell);

            // 公司抬头
            PdfPCell companyCell = new PdfPCell();
            companyCell.setBorder(-1);
            companyCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            companyCell.setColspan(3);
            companyCell.setPhrase(new Paragraph(Lang.as("示 例 公 司"), font20));
            tableHead.addCell(companyCell);

            // 右:页码，总页码
            PdfPCell pagesCell = new PdfPCell();
            pagesCell.setBorder(-1);
            pagesCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pagesCell.setVerticalAlignment(Element.ALIGN_TOP);
            // This prints the current page number; for example, page 2 prints 第2页  , and the
            // total-page cell follows it.
            pagesCell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            tableHead.addCell(pagesCell);

            // getTotalPage() is wrapped as an image so it can sit in the cell right after the page
            // number.
            Image ph = Image.getInstance(this.getTotalPage());
            PdfPCell phCell = new PdfPCell(ph);
            phCell.setBorder(-1);
            phCell.setVerticalAlignment(Element.ALIGN_TOP);
            phCell.setRight(0.0F);
            tableHead.addCell(phCell);

            /* 第一行结束 */
            // 地址
            PdfPCell addressCell = new PdfPCell();
            addressCell.setBorder(-1);
            addressCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            addressCell.setVerticalAlignment(Element.ALIGN_CENTER);
            addressCell.setColspan(3);
            addressCell.setPhrase(new Paragraph(Lang.as("地址：示例路1号\n电话：0000-00000000　　传真：0000-00000001"), font10));
            tableHead.addCell(addressCell);

            // 空
            PdfPCell nullCell = new PdfPCell();
            nullCell.setBorder(-1);
            nullCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            nullCell.setVerticalAlignment(Element.ALIGN_CENTER);
            nullCell.setColspan(2);
            nullCell.setPhrase(new Paragraph(" ", font10));
            tableHead.addCell(nullCell);

            // 单据标题
            PdfPCell lineFeedCell = new PdfPCell();
            lineFeedCell.setBorder(-1);
            lineFeedCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            lineFeedCell.setVerticalAlignment(Element.ALIGN_CENTER);
            lineFeedCell.setColspan(6);
            // Negative top padding pulls the title up toward the address row.
            lineFeedCell.setPaddingTop(-8.0F);
            lineFeedCell.setPaddingBottom(10.0F);
            lineFeedCell.setPhrase(new Paragraph(getTemplate().getFileName(), font18));
            tableHead.addCell(lineFeedCell);

            // 收货单位
            PdfPCell proNotHeadLeft = new PdfPCell();
            proNotHeadLeft.setBorder(-1);
            proNotHeadLeft.setVerticalAlignment(Element.ALIGN_BOTTOM);
            proNotHeadLeft.setColspan(2);
            proNotHeadLeft.setPhrase(new Paragraph(String.format(Lang.as("收货单位：%s"), master.getString("CusFullName_")), font10));
            tableHead.addCell(proNotHeadLeft);

            // 日期
            proNotHeadLeft = new PdfPCell();
            proNotHeadLeft.setBorder(-1);
            proNotHeadLeft.setColspan(1);
            proNotHeadLeft.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), master.getFastDate("TBDate_")), font10));
            tableHead.addCell(proNotHeadLeft);

            // 送货单号
            proNotHeadLeft = new PdfPCell();
            proNotHeadLeft.setColspan(3);
            proNotHeadLeft.setHorizontalAlignment(Element.ALIGN_RIGHT);
            proNotHeadLeft.setVerticalAlignment(Element.ALIGN_RIGHT);
            proNotHeadLeft.setBorder(-1);
            proNotHeadLeft.setPhrase(new Paragraph(String.format(Lang.as("送货单号：%s"), master.getString("TBNo_")), font10));
            tableHead.addCell(proNotHeadLeft);

            // Rows from index 0 are written with their top-left corner at the left margin, 10
            // units below the page top. The end index 10 is above the four rows built, and iText
            // caps it at the table's row count.
            tableHead.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10.0F, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so image loading or layout errors are
            // rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
