/*
 * Lays out a printed goods-receipt slip as a PDF on a small custom page. The constructor fixes
 * page size and margins, initColumns defines the eight detail columns, outputTableSum appends one
 * totals row under them, and outputReportFoot builds a five-cell signature strip. onEndPage draws
 * a header block on every page at an absolute position inside the top margin. It reads the head
 * row of the template's data set for the company, document number, supplier, dates and a Code 128
 * barcode. The totals row's cell spans must add up to the column count set in initColumns, so the
 * two methods change together.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranABReport_AB08 extends AbstractTranReport {

    public TranABReport_AB08(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("商品入库单"));
        // The large top margin leaves the band that onEndPage fills with its header table on each
        // page, so detail rows start below it.
        getTemplate().setMarginTop(108);
        getTemplate().setMarginLeft(5);
        getTemplate().setMarginRight(15);
        getTemplate().setMarginBottom(5);

        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // Column order and count (eight) fix the layout that outputTableSum fills. Its spans
        // 3+1+1+1+1+1 line up under these columns, so adding or moving a column means changing the
        // sum row too.
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        pt.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名"), 14).setAlign("left"));
        pt.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        pt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        pt.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        pt.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        pt.addColumn(new StringColumn("PurNo_", Lang.as("采购单号"), 5));
        pt.addColumn(new StringColumn("DefaultCW_", Lang.as("储位"), 3).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every total. PdfPTable.addCell adds a copy, so changing
        // phrase, alignment or span afterwards affects only the next cell added.
        PdfPCell cell = this.createDataCell();
        // SumRecord totals Num_ and OriAmount_ over the rows of the template's data set; run()
        // must come before getDouble reads the sums.
        SumRecord rs = new SumRecord(getTemplate().dataSet());
        rs.addField("Num_", "OriAmount_");
        rs.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("汇总："), getFont10()));
        // Spanning three columns places the label under 序, 品名 and 单位, so the quantity total lands
        // under 数量.
        cell.setColspan(3);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The "#.##" pattern keeps at most two decimals and drops trailing zeros, e.g. a sum of
        // 10.0 prints "10" and 3.5 prints "3.5".
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        
        // Blank cell under the unit-price column, since prices are not summed.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        
        //采购单号
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Blank cell under the storage-location column, completing the eight columns of the row.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);        
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        DataRow head = ds.head();

        // Five borderless cells make one signature row; keep-together stops the table being split
        // across a page break.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("采购："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("验收员："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);
        // The last cell shows the creator from the head row and, on a second line, the current
        // date-time at print time, not the document's own date.
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s \n%s"),
                head.getString("AppUser_"), new Datetime()), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Runs as each page ends, so every page gets the same header; any failure is rethrown
        // wrapped in iText's unchecked ExceptionConverter.
        try {
            Font fontFoot1 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font fontFoot2 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontFoot3 = new Font(getChineseFont(), 8, Font.NORMAL);

            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            Font font20 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataSet mstDataSet = this.getTemplate().dataSet();
            DataRow head = mstDataSet.head();

            // Six-column grid of five rows. Row 1 holds a blank cell and the company name, both
            // spanning two rows, plus the format code; row 2 fills the remaining two columns with
            // the page number and total pages. Row 3 has the title and barcode, and rows 4 and 5
            // each hold three two-column fields.
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute width, so the table is sized to the page width
            // minus the left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{3, 10, 10, 10, 6, 3});

            // 标题行
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(Rectangle.UNDEFINED);

            cell.setColspan(1);
            // This rowspan stays set when the same cell is reused for the company name, so the
            // name also covers two rows and leaves only the last two columns free in row 2.
            cell.setRowspan(2);
            Paragraph para1 = new Paragraph("", font20);
            cell.setPhrase(para1);
            table.addCell(cell);

            cell.setColspan(3);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            Paragraph para2 = new Paragraph(head.getString("OurCorpName_"), font18);
            cell.setPhrase(para2);
            table.addCell(cell);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            Paragraph fmtCode = new Paragraph("AB08-L2  " + MyConfig.product().pdfSysName() + " 0755-00000000", fontFoot3);
            cell1.setPhrase(fmtCode);
            cell1.setPaddingTop(10.0f);
            // Negative left padding widens the text area leftward so the right-aligned code line
            // is not wrapped inside its two columns.
            cell1.setPaddingLeft(-20.0f);
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(2);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // writer.getPageNumber() is the page now ending, so the second page shows 第2页,.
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
            cell4.setColspan(1);
            Paragraph para3 = new Paragraph("", font18);
            cell4.setPhrase(para3);
            table.addCell(cell4);
            cell4.setColspan(3);
            Paragraph para4 = new Paragraph(getTemplate().getFileName(), font20);
            cell4.setPhrase(para4);
            table.addCell(cell4);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setColspan(2);
            // The barcode encodes the document number TBNo_ and is built as an image from the
            // under-content layer. The null arguments leave bar and text colours at their
            // defaults.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(21);
            Image codeImage = code128.createImageWithBarcode(cb, null, null);
            cell5.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), getPageNumFont()));
            cell5.setImage(codeImage);

            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setColspan(2);
            Paragraph para7 = new Paragraph(String.format(Lang.as("入库单号：%s"), head.getString("TBNo_")), fontFoot1);
            cell6.setPhrase(para7);
            table.addCell(cell6);

            cell6.setColspan(2);
            Paragraph para71 = new Paragraph(String.format(Lang.as("供应商：%s"), head.getString("SupName_")), fontFoot1);
            cell6.setPhrase(para71);
            table.addCell(cell6);

            cell6.setColspan(2);
            // Set after the first two fields were added, so only the date field is shifted left;
            // copies already in the table keep their padding.
            cell6.setPaddingLeft(-30.0f);
            Paragraph para8 = new Paragraph(String.format(Lang.as("制单日期：%s"),
                    head.getFastDate("TBDate_")), fontFoot1);
            cell6.setPhrase(para8);
            table.addCell(cell6);

            PdfPCell cell9 = new PdfPCell();
            cell9.setVerticalAlignment(Element.ALIGN_TOP);
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setColspan(2);
            Paragraph para11 = new Paragraph(String.format(Lang.as("送货单号：%s"), head.getString("Remark_")), fontFoot1);
            cell9.setPhrase(para11);
            table.addCell(cell9);

            cell9.setColspan(2);
            Paragraph para12 = new Paragraph(String.format(Lang.as("收货仓：%s"), head.getString("WHCode_")), fontFoot1);
            cell9.setPhrase(para12);
            table.addCell(cell9);

            cell9.setColspan(2);
            cell9.setPaddingLeft(-30.0f);
            // The literal-first equals does not throw on a null CorpNo_. Only that one company
            // code shows the management number from DAIssue; all others show today's date as the
            // print date.
            if ("204017".equals(head.getString("CorpNo_"))) {
                // 管理编号取 "~" 之后的部分
                String manageNo = head.getString("DAIssue");
                // The value after the first "~" is kept, e.g. "A~B" prints "B"; a value with a
                // trailing "~" and nothing after it prints an empty number.
                if (manageNo.contains("~")) {
                    // Limit -1 keeps a trailing empty piece, so "A~" yields "" at index 1 instead
                    // of an out-of-range error.
                    manageNo = manageNo.split("~", -1)[1];
                }
                Paragraph paramanageNo = new Paragraph(String.format(Lang.as("管理编号：%s"), manageNo), fontFoot1);
                cell9.setPhrase(paramanageNo);
            } else {
                Paragraph paramanageNo = new Paragraph(String.format(Lang.as("打印日期：%s"), new FastDate()), fontFoot1);
                cell9.setPhrase(paramanageNo);
            }
            table.addCell(cell9);

            // Rows 0 to 9 are requested, but iText caps the end at the row count, so all five rows
            // are drawn from the left margin, starting 8 units below the page top.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 8, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
