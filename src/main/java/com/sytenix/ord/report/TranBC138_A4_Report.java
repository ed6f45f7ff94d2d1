/*
 * Lays out a delivery-note PDF on a 216 by 139 page through the AbstractTranReport hooks. The
 * constructor sets the page size and margins. initColumns defines six detail columns,
 * outputTableSum adds one full-width remark row below them, and outputReportFoot returns a
 * two-cell signature block. onEndPage draws a fixed header at the top of each page and a four-copy
 * legend near the bottom, taking customer, number and date from the head row of the template's
 * data set. The large top margin leaves room above the flowing body for the header drawn straight
 * onto the page.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC138_A4_Report extends AbstractTranReport {

    public TranBC138_A4_Report(HttpServletResponse resp) {
        super(resp);
        // The file name goes through Lang.as, so it follows the active language like the column
        // titles.
        getTemplate().setFileName(Lang.as("送货单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(108f);
        getTemplate().setMarginBottom(15f);
    }

    @Override
    public void initColumns(PrintTemplate row) {
        // The widths 2, 10, 14, 8, 4 and 8 are relative weights. The table has six columns, which
        // is why the remark row in outputTableSum spans 6.
        row.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        row.addColumn(new StringColumn("ManageNoB", Lang.as("订单编号"), 10));
        // This header text does not go through Lang.as, so it stays as written in every language.
        row.addColumn(new StringColumn("Desc_", "物料编码/货物名称", 14).setAlign("right"));
        row.addColumn(new StringColumn("Spec_", Lang.as("规格（MM）"), 8).setAlign("center"));
        row.addColumn(new NumberColumn("Num_", Lang.as("数量（PCS）"), 4));
        row.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // Starting from createDataCell keeps the detail-cell styling. The colspan of 6 must match
        // the column count set in initColumns, or the remark will not fill exactly one row.
        PdfPCell cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(String.format(Lang.as(" 备注： %s"), Lang.as(
                "送货如有数量及品质问题请于3日内以书面形式联络本公司，逾期视同验收合格。")), getFont10()));
        cell.setColspan(6);
        table.addCell(cell);

    }

    @Override
    public PdfPTable outputReportFoot(DataSet source) {
        // Four equal columns, with each signature cell spanning 2, so the receiver and deliverer
        // labels each take half the width. Keep-together stops the block from splitting across a
        // page break.
        PdfPTable foot = new PdfPTable(4);
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        foot.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        // The 40 top padding and 20 bottom padding leave vertical room around the label for a
        // handwritten signature.
        cell.setPaddingTop(40);
        cell.setColspan(2);
        cell.setRowspan(3);
        cell.setPaddingBottom(20);
        cell.setPhrase(new Paragraph(Lang.as("收货人签字（盖章）："), getFont10()));
        foot.addCell(cell);

        // The second cell repeats the first cell's settings exactly, so both halves line up.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(40);
        cell.setColspan(2);
        cell.setRowspan(3);
        cell.setPaddingBottom(20);
        cell.setPhrase(new Paragraph(Lang.as("送货人签字（盖章）："), getFont10()));
        foot.addCell(cell);

        return foot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font FONT10 = new Font(this.getChineseFont(), 11.5f, Font.NORMAL);
            Font FONT9 = new Font(this.getChineseFont(), 9f, Font.NORMAL);
            Font FONT18 = new Font(this.getChineseFont(), 18, Font.BOLD);
            Font FONT20 = new Font(this.getChineseFont(), 20, Font.BOLD);
            // Header values come from the head row, so every page shows the same customer, number
            // and date.
            DataRow masterDs = getTemplate().dataSet().head();

            {
                PdfPTable wztable = new PdfPTable(4);
                wztable.getDefaultCell().setMinimumHeight(5f);
                // The width is the page width minus both side margins. writeSelectedRows needs an
                // absolute total width, because the table is drawn outside the document flow.
                wztable.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
                // The relative widths 20:15:20:18 total 73. The customer name spans the first two
                // columns (35/73 of the width), and the number and date take one column each.
                int[] width = new int[]{20, 15, 20, 18};
                wztable.setWidths(width);

                // The date is formatted as eight digits and then sliced: characters 0–3 give the
                // year, 4–5 the month, and 6 onward the day. Each part gets a localized suffix.
                String TBDate_ = masterDs.getFastDate("TBDate_").format("yyyyMMdd");
                String date = TBDate_.substring(0, 4) + Lang.as("年") + TBDate_.substring(4, 6) + Lang.as("月") + TBDate_.substring(6) + Lang.as("日");

                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setColspan(4);
                cell.setPhrase(new Paragraph(Lang.as("示例实业集团"), FONT20));
                wztable.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(4);
                // A rowspan of 3 suits the three-line address, phone and e-mail block.
                cell.setRowspan(3);
                String text = Lang.as("ADD：示例路1号\n" +
                        "Tel：000-00000000   Fax：000-00000001\n" +
                        "E-mail：contact@mail.example");
                cell.setPhrase(new Paragraph(text, FONT10));
                wztable.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setColspan(4);
                cell.setPhrase(new Paragraph(Lang.as("送  货  单"), FONT18));
                wztable.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(2);
                cell.setPhrase(new Paragraph(String.format(Lang.as("客户名称：%s"), masterDs.getString("CusFullName_")), FONT10));
                wztable.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(1);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format("No：%s", masterDs.getString("TBNo_")), FONT10));
                wztable.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(1);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), date), FONT10));
                wztable.addCell(cell);

                // Rows are drawn onto the direct content, with the top-left corner at the left
                // margin and 5 units below the page's top edge. This places them independently of
                // the body text.
                wztable.writeSelectedRows(0, 6, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5f, writer.getDirectContent());

            }


            {
                PdfPTable table = new PdfPTable(4);
                table.getDefaultCell().setMinimumHeight(5f);
                table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
                // Four equal columns, one per copy label.
                int[] width = new int[]{15, 15, 15, 15};
                table.setWidths(width);

                // The same cell object is reused with a new phrase for each label, so all four
                // labels share one style and fill a single row.
                PdfPCell cell = new PdfPCell();
                cell.setHorizontalAlignment(Element.ALIGN_TOP);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPaddingTop(6);
                cell.setColspan(1);
                cell.setPhrase(new Paragraph(Lang.as("① 回单（白）"), FONT9));
                table.addCell(cell);

                cell.setPhrase(new Paragraph(Lang.as("② 客户（红）"), FONT9));
                table.addCell(cell);

                cell.setPhrase(new Paragraph(Lang.as("③ 财务（蓝）"), FONT9));
                table.addCell(cell);

                cell.setPhrase(new Paragraph(Lang.as("④ 存根（黄）"), FONT9));
                table.addCell(cell);

                // The y coordinate 40 is measured from the bottom edge, so the legend sits at a
                // fixed height on every page.
                table.writeSelectedRows(0, 6, getTemplate().getMarginLeft(), 40, writer.getDirectContent());

            }

        } catch (Exception de) {
            // Checked iText exceptions are wrapped in the unchecked ExceptionConverter, because
            // the overridden callback cannot declare them.
            throw new ExceptionConverter(de);
        }
    }

}
