/*
 * Builds the PDF for a sales slip on an A4 page on top of AbstractTranReport. The constructor
 * fixes the page size and top margin. initColumns declares nine detail columns read from the
 * template's data set, outputTableSum appends a totals row under them, and outputReportFoot
 * returns the remark and sign-off block. onEndPage redraws a fixed header on every page from the
 * data set's head row and places it at an absolute position inside the top margin. The head row
 * feeds both the header and the footer, while the body rows feed the columns and totals, so the
 * column list and the totals row must change together.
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
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC48_A4_Report extends AbstractTranReport {

    public TranBC48_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("销售单"));
        // The 122 top margin leaves room for the header that onEndPage draws starting 10 below the
        // page top; shrinking it lets the flowing detail table run under that header.
        getTemplate().setMarginTop(122);
        // 210 by 297 matches the A4 sheet in millimetres.
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    /**
     * Declares the detail columns in print order; outputTableSum must match these nine entries
     * cell for cell, so adding, removing or reordering a column means reworking that totals row.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // 定义各有标题的列
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // One column carries both Desc_ and Spec_ under a single heading.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18));
        template.addColumn(new StringColumn("CWCode_", Lang.as("发货仓别"), 4));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 3));
        // Only the remark column overrides alignment, centring its text.
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    /**
     * Totals Num_ and OriAmount_ over the detail rows with SumRecord and writes one row fitted to
     * the nine columns: a label spanning two, a blank under the warehouse column, the quantity
     * total, blanks under unit and price, the amount total, then blanks under unified price and
     * remark (2+1+1+1+1+1+1+1 = 9).
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every position; each addCell takes it as configured at
        // that moment, so alignment and colspan set for one cell carry over to the later ones
        // until changed.
        PdfPCell cell = createDataCell();
        // 合计
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField(new String[]{"Num_", "OriAmount_"});
        sumRecord.run();
        // The #.## pattern keeps at most two decimals and drops trailing zeros in DecimalFormat
        // terms, so a sum of 120.50 prints as 120.5 and 3.0 as 3.
        String oriAmount = Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_"));
        String num = Utils.formatFloat("#.##", sumRecord.getDouble("Num_"));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // Spanning two columns puts the label across the sequence and name/spec columns.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Switched to centre here and never switched back, so every following cell in the row is
        // centred too.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(oriAmount, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * Returns a five-column block: first the head row's FootRemark across all five columns with
     * extra bottom padding, then one row of five sign-off cells, three of which fill in SalesName,
     * PrintUser_ and AppUser_ from the head row.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeping the table together stops the remark and the sign-off row from being split across
        // two pages.
        table.setKeepTogether(true);

        PdfPCell cell;

        DataRow headIn = dataSet.head();
        cell = new PdfPCell();
        cell.setPaddingTop(3);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingBottom(15);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(headIn.getString("FootRemark"), getFont10()));
        table.addCell(cell);

        // A fresh cell keeps the remark cell's colspan of 5 and its padding out of the sign-off
        // row; this one cell is then reused for all five entries, each with colspan 1.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(8);
        cell.setPaddingBottom(2);
        // 第一排
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), headIn.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), headIn.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), headIn.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * Runs as the page-end event, so the header is rebuilt on every page with that page's number.
     * It assembles a four-column table and writes it straight onto the page content rather than
     * into the flowing document. Any failure is rethrown wrapped in ExceptionConverter because the
     * overridden method cannot declare checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 设置所需字体及大小
            Font font = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f9 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow headIn = this.getTemplate().dataSet().head();

            final int margin = 10; // 第一格的预留值

            // 设置表头
            PdfPTable tableBodyHeader = new PdfPTable(4);

            tableBodyHeader.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute total width, so the table is sized to the
            // printable width between the left and right margins; the widths 19:15:13:2 then
            // divide it, and the narrow last column holds only the total-page image.
            tableBodyHeader.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight()); // 设置表格的整体宽度
            tableBodyHeader.setWidths(new int[]{19, 15, 13, 2}); // 设置列宽

            {
                PdfPCell cell = new PdfPCell();
                cell.setPaddingTop(0);
                cell.setBorder(-1);
                // Top line, right-aligned across all four columns, with the product's PDF system
                // name taken from MyConfig.
                Paragraph p = new Paragraph("BC43-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f9);
                cell.setPhrase(p);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setColspan(4);
                tableBodyHeader.addCell(cell);
            }
            // 名称
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setHorizontalAlignment(Element.ALIGN_TOP);
                cell.setColspan(2);
                // The title spans two columns and two rows, so the page-number and total-page
                // cells fill the rest of its first row, and the barcode added next takes the right
                // half of its second row.
                cell.setRowspan(2);
                cell.setPhrase(new Paragraph(headIn.getString("CorpName_") + this.getTemplate().getFileName(), f18));
                tableBodyHeader.addCell(cell);
            }
            // 页码
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // The page number is read from the writer when the event fires, so the third page
                // shows 3 here, followed by the total-page image in the next cell.
                cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
                tableBodyHeader.addCell(cell);
            }
            {
                // Wraps the image returned by the base class's getTotalPage in its own cell,
                // directly after the page number.
                PdfPCell cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
                cell.setBorder(-1);
                cell.setRight(0);
                tableBodyHeader.addCell(cell);
            }
            // 单据条形码
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setColspan(2);
                cell.setRowspan(2);
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                // The bill number TBNo_ is encoded as a Code 128 barcode with bars 12 high, and
                // the under-content gives createImageWithBarcode a content byte to build its image
                // from.
                code128.setCode(headIn.getString("TBNo_"));
                code128.setBarHeight(12f);
                Image image = code128.createImageWithBarcode(cb, null, null);
                cell.setImage(image);
                tableBodyHeader.addCell(cell);
            }
            // 表头备注
            {
                // The head remark lands in the two left columns of the row whose right half is
                // still taken by the barcode's second row.
                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(-1);
                cell1.setColspan(2);
                cell1.setRowspan(1);
                Phrase phrase1 = new Phrase(headIn.getString("HeadRemark"), font);
                cell1.setPhrase(phrase1);
                tableBodyHeader.addCell(cell1);
            }

            // 下面表格第一行
            {
                PdfPCell cell7 = new PdfPCell();
                cell7.setBorder(-1);
                cell7.setColspan(4);
                cell7.setPadding(1f);
                cell7.setPaddingTop(4f);
                // First of four full-width text rows; the fields are separated by full-width
                // spaces, and TBDate_ is formatted with getFastDate.
                String text = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　管理编号：%s　物流单号：%s"),
                        headIn.getString("CusName_"), headIn.getFastDate("TBDate_"),
                        headIn.getString("WHCode_"), headIn.getString("ManageNo_"), headIn.getString("FastMail_"));
                cell7.setPhrase(new Paragraph(text, font));
                tableBodyHeader.addCell(cell7);
            }
            // 第二行
            {
                PdfPCell cell9 = new PdfPCell();
                cell9.setBorder(-1);
                cell9.setColspan(4);
                cell9.setPadding(1f);
                String text = String.format(Lang.as("收货客户：%s　%s　%s　物流公司：%s %s"),
                        headIn.getString("RecName_"), headIn.getString("Contact_"), headIn.getString("TelMobi_"),
                        headIn.getString("Logistics_"), headIn.getString("FreightWay_"));
                cell9.setPhrase(new Paragraph(text, font));
                tableBodyHeader.addCell(cell9);
            }
            // 第三行
            {
                PdfPCell cell10 = new PdfPCell();
                cell10.setBorder(-1);
                cell10.setColspan(4);
                cell10.setPadding(1f);
                String text = String.format(Lang.as("收货地址：%s"), headIn.getString("Address_"));
                cell10.setPhrase(new Paragraph(text, font));
                tableBodyHeader.addCell(cell10);
            }
            // 第四行
            {
                PdfPCell cell11 = new PdfPCell();
                cell11.setColspan(4);
                cell11.setPadding(1);
                cell11.setBorder(-1);
                String text = String.format(Lang.as("订单备注：%s"), headIn.getString("Remark_"));
                cell11.setPhrase(new Paragraph(text, font));
                tableBodyHeader.addCell(cell11);
            }

            // Rows 0 up to 9 exclusive cover the eight rows built above; the table is placed at
            // the left margin with its top 10 below the page edge, inside the band the top margin
            // reserves.
            tableBodyHeader.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - margin, writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
