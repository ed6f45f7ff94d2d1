/*
 * Produces an A4 production-order PDF on top of AbstractTranReport. The constructor fixes page
 * size, file name and a 96 top margin, initColumns defines the eight body columns, and
 * outputTableSum appends a totals row for Num_. outputReportFoot builds the sign-off and
 * flow-image block, and onEndPage draws the header on every page. The header is written at
 * absolute coordinates from the page top, so it stays clear of the body only because the top
 * margin reserves that space.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BadElementException;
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

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.my.forms.ui.config.ImageConfig;

public class Export_OD31_A4 extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(Export_OD31_A4.class);

    public Export_OD31_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("生产任务单"));
        // If the header drawn in onEndPage grows taller, this margin must grow with it, or body
        // rows will print underneath the header.
        getTemplate().setMarginTop(96); // 通过表头写死
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Width weights total 50 (2+5+16+5+4+3+5+10), so the name/spec column gets 16 of the 50.
        // outputTableSum lays out its cells against this column order.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Name_", Lang.as("客户"), 5));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        template.addColumn(new StringColumn("Class2_", Lang.as("模号"), 5));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new DateColumn("OutDate_", Lang.as("订单交期"), 5));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every summary cell. iText's addCell copies the cell, so
        // each later setter affects only the cells added after it.
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label spans the first three columns (序, 客户, 品名规格).
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        // The colspan must be reset here; otherwise the reused cell would still span three
        // columns.
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The summed Num_ lands under 数量, after one blank cell for 模号.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The five columns match the five sign-off labels in the first row, and keep-together
        // stops the block from being split across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(5);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        cell.setPhrase(new Paragraph(Lang.as("批准："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("业务："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("采购："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("生管："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓库："), getFont10()));
        table.addCell(cell);

        // Rowspan is set before the title cell is added and is never reset, so the image cell
        // added after it also spans three rows.
        cell.setRowspan(3);
        cell.setPhrase(new Paragraph(Lang.as("生产任务单\n") + Lang.as("     流程： "), getFont10()));
        table.addCell(cell);
        cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
        cell.setColspan(4);
        Image image = null;
        // The flow image comes from the ImageConfig Spring bean. If it cannot be loaded, the error
        // is logged with the data set, and the footer is still built and returned with image left
        // null.
        try {
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            image = Image.getInstance(imageConfig.Report_creatJobOrder());
        } catch (BadElementException | IOException e) {
            log.error("{} -> error {}", dataSet, e.getMessage(), e);
        }
        // The negative paddings shift where the image is drawn within the cell, and the fixed
        // height stops the row from sizing itself to the image.
        cell.setPaddingBottom(-60);
        cell.setPaddingLeft(-40);
        cell.setMinimumHeight(20);
        cell.setFixedHeight(10);
        cell.setImage(image);
        table.addCell(cell);
        return table;
    }

    /**
     * Runs at the end of each page to draw the header above the body. It builds a five-row,
     * four-column table from the data set head and writes it straight onto the page canvas. Any
     * failure is rethrown as iText's unchecked ExceptionConverter, because this page-event method
     * cannot throw checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Despite their names, f10 and f10_1 are 12 pt, f18 is 16 pt, and f8 and f8_1 are 8
            // pt.
            Font f10 = new Font(this.getChineseFont(), 12, Font.NORMAL);
            Font f10_1 = new Font(this.getChineseFont(), 12, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            // 表格列宽
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute total width. Setting it to the page width minus
            // both template margins lines the header up with the body.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // These are relative widths summing to 53. The last column, 2 of the 53, holds only
            // the total-page image beside the page number.
            table.setWidths(new int[]{23, 15, 13, 2});

            // 第一行右侧
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED); // 去边框
            cell1.setPhrase(new Paragraph(Lang.as("OD31-A4  地藤系统  0755-27780015"), f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            // 第二行右侧
            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(Rectangle.UNDEFINED);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell13.setColspan(3);
            // The page number comes from the writer; the total page count comes from the image in
            // the next cell, which is built from getTotalPage().
            cell13.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell13);

            PdfPCell cell3 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setRight(0);
            table.addCell(cell3);

            // 第3行
            PdfPCell cell21 = new PdfPCell();
            cell21.setBorder(Rectangle.UNDEFINED); // 去边框
            cell21.setColspan(4);
            cell21.setPaddingTop(-10);  // 通过内容的高度调整位置
            cell21.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell21.setPhrase(new Paragraph(head.getString("CorpName_"), f18));
            table.addCell(cell21);

            // 第4行
            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(Rectangle.UNDEFINED); // 去边框
            cell51.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell51.setColspan(4);
            cell51.setMinimumHeight(12);
            cell51.setPhrase(new Paragraph(String.format("%s%s", head.getString("RecCode_"), getTemplate().getFileName()), f18));
            table.addCell(cell51);

            // 第5行
            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(Rectangle.UNDEFINED); // 去边框
            cell61.setColspan(1);
            cell61.setPadding(1f);
            cell61.setPaddingTop(6);
            cell61.setPhrase(new Paragraph(String.format(Lang.as("客户名称：%s"), head.getString("CusName_")), f10));
            table.addCell(cell61);

            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(Rectangle.UNDEFINED); // 去边框
            cell71.setColspan(1);
            cell71.setPadding(1f);
            cell71.setPaddingTop(6);
            cell71.setPhrase(new Paragraph(String.format(Lang.as("下单日期：%s"), head.getFastDate("TBDate_")), f10));
            table.addCell(cell71);

            PdfPCell cell81 = new PdfPCell();
            cell81.setBorder(Rectangle.UNDEFINED); // 去边框
            cell81.setColspan(2);
            cell81.setPadding(1f);
            cell81.setPaddingTop(6);
            // The number cell spans two columns, taking in the narrow fourth column, so the spans
            // in this row add up to four.
            cell81.setPhrase(new Paragraph(String.format(Lang.as("编号：%s"), head.getString("ManageNo_")), f10_1));
            table.addCell(cell81);

            // Rows 0 up to 9 cover all five rows built above. The table's top-left corner is
            // placed at the left margin, 20 units below the page top, independent of the document
            // flow.
            table.writeSelectedRows(0, 9, //
                    this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
