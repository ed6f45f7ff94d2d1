/*
 * Renders a shipment-note PDF on pages sized 210 by 297 through the AbstractTranReport pipeline.
 * initColumns defines nine body columns, and outputBody repeats the body once per requested copy.
 * outputTableSum appends a totals, contact and reminder block to each copy's body table, and
 * onEndPage stamps a header at the top of every page. The body table and the summary both read the
 * template's data set, so outputBody must set it before building either. The header is drawn at
 * absolute coordinates inside the 95-unit top margin rather than flowing with the body.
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
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBCSalesReport extends AbstractTranReport {
    public TranBCSalesReport(HttpServletResponse response) {
        super(response);
        // The file name set here also serves as the page title, since onEndPage reads it back
        // through getFileName.
        getTemplate().setFileName(Lang.as("出货单"));
        // The large top margin leaves room for the header table that onEndPage writes 20 units
        // below the page top; a smaller margin would let body rows run under that header.
        getTemplate().setMarginTop(95f);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    /**
     * Relative widths sum to 52, so each column gets its share of the table width, e.g. Spec_ gets
     * 11/52. The summary rows in outputTableSum assume exactly nine columns (colspans 4 + 5, and
     * one of 9), so adding or removing a column here breaks that layout.
     */
    public void initColumns(PrintTemplate pt) {
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        pt.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 7));
        pt.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10));
        pt.addColumn(new StringColumn("Spec_", Lang.as("规格"), 11));
        pt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        pt.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        pt.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        pt.addColumn(new NumberColumn("ListUP_", Lang.as("零售价"), 4));
        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    /**
     * Prints ReportNum_ copies of the body, and a value of zero or less prints nothing. With
     * ReportNum_ = 2, copy 0 gets its body, the optional foot and a page break, while copy 1 ends
     * with just its body, so no blank trailing page is produced.
     */
    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // 打印份数
        for (int i = 0; i < dataSet.head().getInt("ReportNum_"); i++) {
            // The data set is set first because createBodyTable's columns and outputTableSum both
            // read it back from the template.
            getTemplate().setDataSet(dataSet);
            PdfPTable tableBody = createBodyTable(getTemplate().getColumns(), dataSet);
            outputTableSum(tableBody);
            document.add(tableBody);
            // The foot and the page break are emitted only between copies, never after the last
            // one.
            if (i != dataSet.head().getInt("ReportNum_") - 1) {
                PdfPTable table = outputReportFoot(dataSet);
                // outputReportFoot returns null in this class, so this check simply skips the add.
                if (table != null)
                    document.add(table);
                // 不是最后1份时换页
                document.newPage();
            }
        }
    }

    /**
     * Appends three bordered rows and one borderless note row to the body table. Totals come from
     * SumRecord over Num_ and OriAmount_ of the template data set, while the contact, user and
     * freight values come from its head row.
     */
    public void outputTableSum(PdfPTable table) {
        SumRecord record = new SumRecord(getTemplate().dataSet());
        record.addField(new String[]{"Num_", "OriAmount_"});
        record.run();
        DataRow row = getTemplate().dataSet().head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setColspan(4);
        // An empty four-column cell fills the left of the first row, so the totals sit under the
        // Num_ through Remark_ columns.
        Paragraph ph0 = new Paragraph(Lang.as(""), getFont10());
        cell.setPhrase(ph0);
        table.addCell(cell);

        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Quantity keeps up to four decimals and amount up to two, e.g. totals of 12.5 and 3.14159
        // print as 12.5 and 3.14.
        String sum = String.format(Lang.as("总数量：%s   总金额：%s"),
                Utils.formatFloat("0.####", record.getDouble("Num_")),
                Utils.formatFloat("0.##", record.getDouble("OriAmount_")));
        Paragraph ph1 = new Paragraph(sum, getFont10());
        cell1.setPhrase(ph1);
        cell1.setColspan(5);
        table.addCell(cell1);

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell2.setColspan(4);
        String contact = String.format(Lang.as("收货人：%s"), row.getString("Contact_"));
        Paragraph ph2 = new Paragraph(contact, getFont10());
        cell2.setPhrase(ph2);
        table.addCell(cell2);

        PdfPCell cell3 = new PdfPCell();
        cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell3.setColspan(5);
        String tel = String.format(Lang.as("电　话：%s"), row.getString("TelMobi_"));
        Paragraph ph3 = new Paragraph(tel, getFont10());
        cell3.setPhrase(ph3);
        table.addCell(cell3);


        PdfPCell cell01 = new PdfPCell();
        cell01.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell01.setColspan(4);
        String appUser = String.format(Lang.as("制　表：%s"), row.getString("AppUser_"));
        Paragraph ph01 = new Paragraph(appUser, getFont10());
        cell01.setPhrase(ph01);
        table.addCell(cell01);

        PdfPCell cell02 = new PdfPCell();
        cell02.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell02.setColspan(5);
        String freightWay = String.format(Lang.as("物流方式：%s"), row.getString("FreightWay_"));
        Paragraph ph02 = new Paragraph(freightWay, getFont10());
        cell02.setPhrase(ph02);
        table.addCell(cell02);

        PdfPCell cell20 = new PdfPCell();
        cell20.setPaddingTop(5);
        // A border value of -1 removes the cell border, so the reminder prints as plain text
        // spanning all nine columns.
        cell20.setBorder(-1);
        cell20.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell20.setColspan(9);
        Paragraph ph20 = new Paragraph(Lang.as("温馨提醒：签收前 注意核对检查如有破损拒收/签收后如有疑问请联系业务,超过3天默认结案。"), getFont10());
        cell20.setPhrase(ph20);
        table.addCell(cell20);
    }

    /**
     * Returning null means outputBody adds no footer table between copies.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    /**
     * Draws the page header on every page at absolute coordinates through writeSelectedRows,
     * placing it above the body area instead of adding it to the document flow.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // Width is the page width minus both template margins, split 19:15:13:2 across the
            // four columns.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            //联系方式
            PdfPCell cell_3 = new PdfPCell();
            cell_3.setBorder(-1);
            Paragraph ph_3 = new Paragraph(Lang.as("BC63-A4  示例软件  000-00000000"), f8);
            cell_3.setPhrase(ph_3);
            cell_3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell_3.setColspan(4);
            table.addCell(cell_3);

            PdfPCell cell_2 = new PdfPCell();
            cell_2.setBorder(-1);
            cell_2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell_2.setColspan(2);
            // Leading full-width spaces push the title rightward inside its two-column span.
            Paragraph ph_2 = new Paragraph("　　　　　　　" + getTemplate().getFileName(), f18);
            cell_2.setPhrase(ph_2);
            table.addCell(cell_2);
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(-1);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_TOP);
            cell3.setColspan(1);
            // The page number is read from the writer as each page ends, and the next cell holds
            // the total-page count as an image from getTotalPage.
            Paragraph ph3 = new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8);
            cell3.setPhrase(ph3);
            table.addCell(cell3);

            Image.getInstance(getTotalPage());
            PdfPCell cell5 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell5.setVerticalAlignment(Element.ALIGN_TOP);
            cell5.setBorder(-1);
            cell5.setColspan(1);
            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(-1);
            cell6.setColspan(2);
            cell6.setPaddingBottom(2);
            cell6.setRowspan(1);
            String tbNo = head.getString("TBNo_");
            String title = String.format(Lang.as("出货单号：%s"), tbNo);
            Paragraph ph6 = new Paragraph(title, f10);
            cell6.setPhrase(ph6);
            table.addCell(cell6);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(-1);
            cell7.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell7.setColspan(2);
            cell7.setRowspan(3);
            // The negative top padding lifts this empty three-row cell's content upward.
            cell7.setPaddingTop(-4);
            Paragraph ph7 = new Paragraph("", f10);
            cell7.setPhrase(ph7);
            table.addCell(cell7);

            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(-1);
            cell8.setColspan(4);
            cell8.setPaddingBottom(2);
            String contact = String.format(Lang.as("送货地址：%s"), head.getString("Address_"));
            Paragraph ph8 = new Paragraph(contact, f10);
            cell8.setPhrase(ph8);
            table.addCell(cell8);

            PdfPCell cell11 = new PdfPCell();
            cell11.setColspan(4);
            cell11.setBorder(-1);
            cell11.setPaddingBottom(2);
            String appDate = String.format(Lang.as("制表时间：%s"), head.getString("AppDate_"));
            Paragraph ph11 = new Paragraph(appDate, f10);
            cell11.setPhrase(ph11);
            table.addCell(cell11);
            // Rows 0 to 10 are written starting at the left margin, with the table's top edge 20
            // units below the page top.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage declares no checked exceptions, so any failure is rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
