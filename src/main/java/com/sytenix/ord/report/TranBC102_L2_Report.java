/*
 * Builds a printed shipping-order report on a custom page size whose rows come from the template's
 * data set, one line per item. initColumns fixes eight item columns, and outputTableSum appends a
 * totals row under them that must span those same eight columns. outputReportFoot adds a signature
 * and date block after the table. onEndPage draws the page header at an absolute position on each
 * page, using head fields of the same data set: company and title, page number, customer, an
 * order-number barcode, address, payment type and remarks.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC102_L2_Report extends AbstractTranReport {

    public TranBC102_L2_Report(HttpServletResponse response) {
        super(response);

        // The file name is shown in the page header as well, appended to the company name.
        getTemplate().setFileName(Lang.as("出货单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // The large top margin keeps item rows below the header that onEndPage draws absolutely at
        // the top of every page.
        getTemplate().setMarginTop(98);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The last argument is a relative width; the eight columns here are what the colspans in
        // outputTableSum add up to (3+1+2+1+1 = 8).
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 12));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 10));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // SumRecord totals the named fields over every row of the template's data set; run() must
        // come before the getDouble reads.
        SumRecord rs = new SumRecord(getTemplate().dataSet());
        rs.addField("Num_", "OriAmount_");
        rs.run();

        // One cell object is reused for each slot, so alignment, phrase and colspan are reset
        // before every addCell.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label spans the sequence, name and spec columns so the quantity total lands under
        // the Num_ column.
        cell.setColspan(3);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // "#.##" keeps at most two decimals, e.g. a total of 12.5 prints as "12.5" and 3.0 as "3".
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Blank filler spanning the unit and unit-price columns so the amount total lines up under
        // OriAmount_.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Final blank fills the remark column and completes the eight-column row.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four equal columns at full width; keep-together stops this block being split across a
        // page break.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        // First row: the head's FootRemark text spans all four columns.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(4f);
        cell.setColspan(4);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        table.addCell(cell);

        // Second row reuses one cell for four entries: a stocking label, print user, salesperson
        // and date.
        PdfPCell cel = new PdfPCell();
        cel.setHorizontalAlignment(Element.ALIGN_TOP);
        cel.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cel.setBorder(PdfPCell.UNDEFINED);
        cel.setPaddingTop(4f);
        cel.setColspan(1);
        cel.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        table.addCell(cel);
        cel.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cel);
        cel.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cel);
        // Right alignment is set only before the last entry, so only the date is right-aligned.
        cel.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // A new FastDate gives the date at printing time, not a date taken from the data set.
        cel.setPhrase(new Paragraph(new FastDate().toString(), getFont10()));
        table.addCell(cel);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // Header grid of four columns with relative widths 19:15:12:2, spread over the page
            // width minus both side margins.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            table.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 12, 2});

            // Title cell covers two columns and two rows on the left.
            PdfPCell cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell);

            // Top-right cell spans the two right columns in the first row.
            var cel9 = new PdfPCell();
            cel9.setPaddingTop(5f);
            cel9.setBorder(PdfPCell.UNDEFINED);
            cel9.setPhrase(new Paragraph(Lang.as("BC102-L2  示例系统  000-00000000"), font8_1));
            cel9.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cel9.setColspan(2);
            table.addCell(cel9);

            var pencel = new PdfPCell();
            pencel.setBorder(PdfPCell.UNDEFINED);
            pencel.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            pencel.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page number text and the image from getTotalPage() fill the two right columns of
            // the second row, beside the title.
            pencel.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(pencel);
            var cel = new PdfPCell(Image.getInstance(getTotalPage()));
            cel.setBorder(PdfPCell.UNDEFINED);
            cel.setRight(0);
            table.addCell(cel);

            var celc = new PdfPCell();
            celc.setBorder(PdfPCell.UNDEFINED);
            celc.setColspan(2);
            celc.setPadding(1f);
            // Customer name and mobile number share one line in the left half of the third row.
            String mobi1 = String.format(Lang.as("客户名称：%s　%s"), head.getString("CusName_"), head.getString("TelMobi_"));
            celc.setPhrase(new Paragraph(mobi1, font));
            table.addCell(celc);

            // Barcode cell takes the two right columns for three rows, beside the customer,
            // address and payment lines.
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(3);

            // 单号条形码
            PdfContentByte cbt = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12f);
            // Null colours keep the library's default bar colour, and no text colour is given.
            Image image128 = code128.createImageWithBarcode(cbt, null, null);
            cell.setImage(image128);
            table.addCell(cell);

            cel = new PdfPCell();
            cel.setBorder(PdfPCell.UNDEFINED);
            cel.setColspan(2);
            cel.setPadding(1f);
            cel.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), font));
            table.addCell(cel);

            cel = new PdfPCell();
            cel.setColspan(2);
            cel.setPadding(1f);
            cel.setBorder(PdfPCell.UNDEFINED);
            cel.setPhrase(new Paragraph(String.format(Lang.as("付款方式：%s"), head.getString("PayType")), font));
            table.addCell(cel);

            // The remark line spans all four columns, closing the header's sixth row.
            cel = new PdfPCell();
            cel.setColspan(4);
            cel.setPadding(1f);
            cel.setBorder(PdfPCell.UNDEFINED);
            cel.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), font));
            table.addCell(cel);

            // Rows 0 up to 10 cover all six rows built here; the table's top edge sits 20 units
            // below the page's top edge, at the left margin.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20f, writer.getDirectContent());
        } catch (Exception e) {
            // Wraps checked exceptions from table setup and image creation, since onEndPage cannot
            // throw them.
            throw new ExceptionConverter(e);
        }
    }
}
