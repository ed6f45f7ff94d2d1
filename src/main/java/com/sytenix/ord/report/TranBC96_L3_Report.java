/*
 * Lays out a short, wide PDF delivery slip from the template data set. The body has nine columns,
 * with name and specification combined under one heading. outputTableSum adds a totals row plus a
 * full-width order-total row. outputReportFoot returns a remark line and five sign-off slots.
 * onEndPage stamps each page with the title, a page counter, customer, date, warehouse, address,
 * payment terms and a barcode of the document number. The header and footer read the head row, and
 * the totals are summed over the body rows.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC96_L3_Report extends AbstractTranReport {

    /**
     * The page is 260 by 93 with a top margin of 92 and a bottom margin of 10. onEndPage draws its
     * header starting 20 below the page top, so the top margin is what keeps the body rows clear
     * of that band.
     */
    public TranBC96_L3_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("出货单"));
        this.getTemplate().setPageWidth(260);
        this.getTemplate().setPageHeight(93);
        this.getTemplate().setMarginTop(92);
        this.getTemplate().setMarginBottom(10);
    }

    /**
     * These nine columns fix the layout of outputTableSum. Its first totals row spans 2 + 1 + 3 +
     * 1 + 2 = 9 columns and its second row spans all 9, so any column change here must be matched
     * there. ComplexColumn places Desc_ and Spec_ under one left-aligned heading.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(
                new ComplexColumn(new String[] {"Desc_", "Spec_"}, Lang.as("品名规格"), 20)
                        .setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new StringColumn("PackageNumAndBoxUnit_", Lang.as("件数"), 5));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("统一售价"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell is reused and copied by each addCell, so its colspan and alignment carry
        // forward. After the colspan is reset to 1 for Num_, every following cell stays one column
        // wide until the last row sets 9.
        PdfPCell dataCell = createDataCell();
        // Totals Num_ and OriAmount_ over the data set rows; no other field is summed.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField(new String[] {"Num_", "OriAmount_"});
        sum.run();
        dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        dataCell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // Covers the sequence column and the combined name and specification column.
        dataCell.setColspan(2);
        tableBody.addCell(dataCell);

        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(
                new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        // These three blanks sit under unit, package count and unit price.
        dataCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(dataCell);

        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")),
                getFont10()));
        tableBody.addCell(dataCell);

        // Two blanks under retail price and remark complete the nine-column row.
        dataCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(dataCell);
        dataCell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(dataCell);
        // A second row shows the same OriAmount_ sum across all nine columns. For example, rows
        // with amounts 12.5 and 7.5 give a sum of 20, which appears both in the amount cell above
        // and in this line.
        dataCell.setPhrase(new Paragraph(
                String.format(Lang.as("本单金额：%s"), Utils.formatFloat("#.##", sum.getDouble("OriAmount_"))),
                getFont10()));
        dataCell.setColspan(9);
        tableBody.addCell(dataCell);

    }

    /**
     * Returns a borderless five-column block. The first row is the FootRemark text across all
     * columns, and the second row holds five sign-off labels, of which only the printer slot is
     * filled, from PrintUser_. keepTogether keeps the block on one page where possible.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // 输出当前页尾信息
        PdfPTable tableHead = new PdfPTable(5);
        tableHead.setWidthPercentage(100);// 设置表格的宽度占页面宽度100%
        tableHead.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableHead.setKeepTogether(true);

        DataRow head = dataSet.head();

        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(Element.ALIGN_TOP);
        cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell1.setBorder(PdfPCell.UNDEFINED);
        cell1.setPaddingTop(2f);
        cell1.setColspan(5);
        cell1.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        tableHead.addCell(cell1);


        // This cell is reused for all five labels. Each copy keeps the 20-point top padding, which
        // leaves writing space above the labels, and keeps its single-column span, so the five
        // cells fill the second row exactly.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(20f);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        tableHead.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        tableHead.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("业务："), getFont10()));
        tableHead.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("制单："), getFont10()));
        tableHead.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")),
                getFont10()));
        tableHead.addCell(cell);

        return tableHead;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            // Builds a borderless four-column header and writes it at an absolute position, so it
            // does not take part in the body table's flow. The total width is computed from the
            // page width minus both margins because absolute writing needs an explicit width.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            table.setTotalWidth(document.getPageSize().getWidth()
                    - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());

            // The columns are weighted 19:15:13:2; the narrow last column holds the total-page
            // image beside the page-number text.
            int[] tableHeadWidth = {19, 15, 13, 2};
            table.setWidths(tableHeadWidth);
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The title is centred across all four columns as the first row.
            cell2.setColspan(4);
            cell2.setPhrase(
                    new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(),
                            font18));
            table.addCell(cell2);

            PdfPCell cell13 = new PdfPCell();
            cell13.setColspan(3);
            cell13.setBorder(PdfPCell.UNDEFINED);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);

            // Right- and bottom-aligned across the first three columns, so the text sits against
            // the total-page image in column four. For example, page 1 prints 第1页  , just before
            // that image.
            cell13.setPhrase(
                    new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell13);

            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(PdfPCell.UNDEFINED);
            cell4.setRight(0);
            table.addCell(cell4);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(PdfPCell.UNDEFINED);
            cell7.setColspan(2);
            cell7.setPadding(1f);
            // Customer, document date and warehouse share one line in the left half of the row
            // below the page counter.
            String text1 = String.format(Lang.as("收货客户：%s　单据日期：%s　仓别：%s"),
                    head.getString("CusName_"), head.getFastDate("TBDate_"),
                    head.getString("WHCode_"));
            cell7.setPhrase(new Paragraph(text1, font10));
            table.addCell(cell7);


            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(PdfPCell.UNDEFINED);
            cell5.setColspan(2);
            // The barcode cell takes the right half for three rows, starting beside the customer
            // line.
            cell5.setRowspan(3);
            cell5.setHorizontalAlignment(Element.ALIGN_RIGHT);

            // 根据传过来的单号生成条形码信息
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Builds a Code 128 barcode of TBNo_ with bars 25 high. Null colours give black bars
            // with the readable text under them.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(25f);
            Image img = code128.createImageWithBarcode(cb, null, null);
            cell5.setImage(img);
            table.addCell(cell5);

            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(PdfPCell.UNDEFINED);
            cell9.setColspan(4);
            cell9.setPadding(1f);
            cell9.setPhrase(new Paragraph(String.format(Lang.as("地址：%s　电话：%s"),
                    head.getString("Address_"), head.getString("TelMobi_")), font10));
            table.addCell(cell9);

            PdfPCell cell12 = new PdfPCell();
            cell12.setColspan(4);
            cell12.setPadding(1f);
            cell12.setBorder(PdfPCell.UNDEFINED);
            // The payment terms come from PayType, which has no trailing underscore unlike the
            // other head fields, so the name must match the data set exactly.
            cell12.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")),
                    font10));
            table.addCell(cell12);

            // Rows 0 up to 7 are requested, and iText clips the end to the rows actually built.
            // The table's top edge sits 20 below the page top, at the left margin.
            table.writeSelectedRows(0, 7, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Any failure, such as building the barcode or total-page image, is rethrown unchecked
            // because the overridden signature declares no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }
}
