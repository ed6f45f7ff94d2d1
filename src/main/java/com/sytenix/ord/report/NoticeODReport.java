/*
 * Builds the PDF for a shipment notice on top of AbstractTranReport. initColumns defines nine body
 * columns, outputTableSum appends a totals row laid out to match them, outputReportFoot returns a
 * one-row signature strip, and onEndPage draws a header table at a fixed position on each page.
 * The body and totals read the lines of the template's data set, while the header and footer read
 * its head row. The constructor sets the file name and a 145-unit top margin, which leaves room
 * for the absolutely positioned header above the body.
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

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class NoticeODReport extends AbstractTranReport {

    public NoticeODReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("出货通知单"));
        this.getTemplate().setMarginTop(145);
    }

    @Override
    public void initColumns(PrintTemplate report) {
        // outputTableSum lines its cells up with these nine columns in this order, so adding,
        // removing or reordering a column here needs the same change there.
        report.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        report.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        report.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        report.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        report.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        report.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 5));
        report.addColumn(new NumberColumn("Stock_", Lang.as("总库存"), 4));
        report.addColumn(new NumberColumn("CurStock_", Lang.as("仓库存"), 4));
        report.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for the whole row, and addCell takes the cell's settings as
        // they are at that call. A property that carries over, such as alignment, stays as it was
        // unless it is set again before the next add.
        PdfPCell cell = this.createDataCell();
        // SumRecord totals Num_ and OriAmount_ over the lines of the template's data set, and
        // run() has to come before the getDouble reads below.
        SumRecord sr = new SumRecord(this.getTemplate().dataSet());
        sr.addField("Num_", "OriAmount_");
        sr.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans two columns, covering the sequence and product-name columns, so the next
        // cell lands under Num_.
        cell.setColspan(2);
        tableBody.addCell(cell);


        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Both totals are formatted with the pattern "#.##", which keeps at most two decimal
        // places.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Blank cells keep the grid aligned: blanks under Unit_ and OriUP_, the amount total, then
        // blanks under Stock_, CurStock_ and Remark_, for 2+1+1+1+1+1+1+1 = 9 columns.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Five columns, one per signature field, form a single row, and keep-together asks iText
        // not to split this table across pages.
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);
        // The same cell is reused for all five entries and only its phrase changes between adds,
        // so the padding, alignment, border and span of 1 set here apply to each one.
        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(5);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        DataRow headIn = ds.head();
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        tableFoot.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        tableFoot.addCell(cell);

        // The sales and print-user names come from the head row of the data set passed in.
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), headIn.getString("SalesName")), this.getFont10()));
        tableFoot.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), headIn.getString("PrintUser_")), this.getFont10()));
        tableFoot.addCell(cell);
        // 制单人 + 换行 + 制单时间
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), headIn.getString("AppUser_") + "\r\n" + headIn.getDatetime("AppDate_")), this.getFont10()));
        tableFoot.addCell(cell);

        return tableFoot;
    }

    /**
     * Runs as a page-end callback and builds the header as a standalone four-column table drawn at
     * absolute coordinates, so it repeats on each page outside the body's flow.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f82 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            PdfPCell cell; // 單元格
            DataRow head = this.getTemplate().dataSet().head();

            // 表头标题
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight()); // 设置表格的宽度
            // The weights 19:15:13:2 give the columns about 39%, 31%, 27% and 4% of the table
            // width, and the narrow last column holds only the total-page image.
            int[] widths = new int[]{19, 15, 13, 2};
            table.setWidths(widths); // 设置每列所占比例

            cell = new PdfPCell();
            cell.setBorder(-1);
            // The top row spans all four columns and right-aligns fixed text around the configured
            // product's PDF system name in the small font.
            cell.setPhrase(new Paragraph("OD15-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f82));
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);


            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2); // 合并2列
            cell.setRowspan(2);
            // The title spans two columns and two rows, so on the next row the barcode cell starts
            // in the third column.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Only the current page number is text here; the total comes from getTotalPage as an
            // image in the following cell.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            PdfPCell cellPages = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cellPages.setBorder(-1);
            cellPages.setRight(0);
            table.addCell(cellPages);

            // 单号条码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2); // 合并2列
            cell.setRowspan(2);;
            // The barcode image encodes TBNo_ with bars 12 units high, built against the page's
            // under-content layer. Passing null for both colours leaves the bars and text in the
            // default colour.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image stockNO = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(stockNO);
            table.addCell(cell);

            //备注
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2); // 合并2列
            cell.setMinimumHeight(12);
            // This cell fills the left half of the row under the title, beside the barcode's
            // second row, and its minimum height of 12 keeps that row open when HeadRemark is
            // empty.
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);

            //结算客户+日期
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("结算客户：%s  日期：%s "), head.getString("CusName_"),
                    head.getFastDate("TBDate_")), f10));
            table.addCell(cell);

            // 收货客户+联系人+电话
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s %s %s"), head.getString("RecName"), head.getString("Contact_"), head.getString("Tel1_")), f10));
            table.addCell(cell);

            // 地址
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell);

            // 备注说明：
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell);


            // 付款条件
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), f10));
            // This is the ninth row: the system line, two title rows, the remark row and five
            // full-width rows. That is why rows 0 to 8 are written next, with the table's top 20
            // units below the page top and its left edge at the left margin.
            table.addCell(cell);


            // 写入PDF
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }
}
