/*
 * Prints a sales slip PDF through the AbstractTranReport base. The constructor fixes the page size
 * and margins, and initColumns declares the eight detail columns. outputTableSum appends a totals
 * row to the body table, outputReportFoot returns the signature block, and onEndPage stamps a
 * header table at a fixed position on every page. The totals row fills the eight columns by
 * position, so its cells must follow the column order in initColumns. Header and footer values all
 * come from the head row of the template's data set.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC116_L2_Report extends AbstractTranReport {

    public TranBC116_L2_Report(HttpServletResponse response) {
        super(response);
        // onEndPage appends this file name to the company name to build the header title, so it
        // has to be set before any page is rendered.
        this.getTemplate().setFileName(Lang.as("销售单"));
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(140);
        // onEndPage draws the header with writeSelectedRows, outside the document flow, so this
        // top margin is what keeps the detail table from being drawn under it.
        this.getTemplate().setMarginTop(125);
        this.getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // Desc_ and Spec_ share one combined cell under a single heading, so they count as one of
        // the eight positions that outputTableSum fills.
        template.addColumn(new ComplexColumn(new String[] {"Desc_", "Spec_"}, Lang.as("品名规格"), 18).setAlign("center"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every totals cell; PdfPTable.addCell stores a copy, so
        // each change to phrase, alignment or colspan affects only the cells added after it.
        PdfPCell cell = this.createDataCell();
        // Only Num_ and OriAmount_ are totalled over the template's data set, and run has to
        // finish before getDouble reads the totals.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField(new String[] { "Num_", "OriAmount_" });
        sum.run();
        cell.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans the sequence and product columns so that the quantity total lands under
        // Num_; the row adds up to 2 + 1 + 1 + 1 + 1 + 1 + 1 = 8 cells, matching initColumns.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        // Colspan goes back to 1 here; without this every later cell would also span two columns
        // and the row would overrun the eight columns.
        cell.setColspan(1);
        tableBody.addCell(cell);
        // These two blanks sit under the unit and unit-price columns.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        // The amount total sits under OriAmount_, the sixth column, and the two blanks after it
        // fill the uniform-price and remark columns.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns let the five signature labels share one row, and keepTogether asks iText
        // not to split the foot across a page break.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell1 = new PdfPCell();
        cell1.setPaddingTop(3);
        cell1.setHorizontalAlignment(4);
        cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell1.setBorder(Rectangle.UNDEFINED);
        cell1.setPaddingBottom(3);
        cell1.setColspan(5);
        // The foot remark spans all five columns, on its own row above the signature labels.
        cell1.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        table.addCell(cell1);

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(4);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        // One cell is reused for all six labels, and the larger top padding separates the
        // signature row from the remark above it.
        cell2.setPaddingTop(8);
        cell2.setPaddingBottom(2);
        cell2.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        table.addCell(cell2);
        // The review and stock-preparation labels stay blank for handwriting, while the sales,
        // printing and preparing users are filled in from the head row.
        cell2.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")),
                this.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")),
                this.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")),
                this.getFont10()));
        table.addCell(cell2);
        // The first row is full after five cells, so a colspan of 5 puts the customer-signature
        // label on a row of its own.
        cell2.setColspan(5);
        cell2.setHorizontalAlignment(4);
        cell2.setPhrase(new Paragraph(Lang.as("客户签名："), this.getFont10()));
        table.addCell(cell2);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            // Despite its name, f18 is built at 16 point, and it is used only for the title.
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5.0f);
            // writeSelectedRows needs a fixed total width, so it is set to the space between the
            // template's left and right margins; the widths 19:15:13:2 leave the narrow last
            // column for the total-page image.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingTop(0);
            cell1.setBorder(Rectangle.UNDEFINED);
            // This right-aligned identification line spans all four columns and forms the first
            // row.
            cell1.setPhrase(new Paragraph("BC116-L2  " + MyConfig.product().pdfSysName() + " 0755-10000001",
                    f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(4);
            cell2.setColspan(2);
            // The title spans columns 1-2 over rows 2 and 3, so the next two cells take columns 3
            // and 4 of row 2.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell2);
            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(Rectangle.UNDEFINED);
            cell13.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell13.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell13);
            // The getTotalPage() image goes in the narrow fourth column, right after the "page N
            // ," text.
            PdfPCell cell41 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setRight(0);
            table.addCell(cell41);
            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(Rectangle.UNDEFINED);
            cell51.setColspan(2);
            // Spanning columns 3-4 over rows 3 and 4, the barcode fills the space beside the title
            // in row 3 and beside the head remark in row 4.
            cell51.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            // Builds a Code 128 barcode of the document number TBNo_; the null colour arguments
            // leave the library defaults in place.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell51.setImage(image);
            table.addCell(cell51);
            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(Rectangle.UNDEFINED);
            cell61.setColspan(2);
            // The minimum height keeps row 4 open even when HeadRemark is empty.
            cell61.setMinimumHeight(12);
            cell61.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell61);
            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(Rectangle.UNDEFINED);
            cell71.setColspan(4);
            cell71.setPadding(1);
            // The negative top padding pulls this line up toward the barcode rows above it.
            cell71.setPaddingTop(-6);
            // The settlement customer, date, warehouse and management number share one line,
            // separated by full-width spaces.
            String text1 = String.format(Lang.as("结算客户：%s　日期：%s　仓别：%s　管理编号：%s"),
                    head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"),
                    head.getString("ManageNo_"));
            cell71.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell71);
            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setColspan(4);
            cell9.setPadding(1);
            cell9.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　物流单号：%s"),
                    head.getString("RecName_"),
                    head.getString("Contact_"),
                    head.getString("TelMobi_"),
                    head.getString("FastMail_")), f10));
            table.addCell(cell9);
            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(Rectangle.UNDEFINED);
            cell101.setColspan(4);
            cell101.setPadding(1);
            cell101.setPhrase(
                    new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell101);
            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(4);
            cell111.setPadding(1);
            cell111.setBorder(Rectangle.UNDEFINED);
            cell111.setPhrase(new Paragraph(String.format(Lang.as("订单备注：%s"), head.getString("Remark_")), f10));
            table.addCell(cell111);
            PdfPCell cell121 = new PdfPCell();
            cell121.setColspan(4);
            cell121.setPadding(1);
            cell121.setPadding(1);
            cell121.setBorder(Rectangle.UNDEFINED);
            cell121.setPhrase(
                    new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), f10));
            table.addCell(cell121);
            // Nine rows are built: the identification line, two title rows, the remark row and
            // five full-width detail lines. Rows 0 to 9 (end exclusive) therefore write all of
            // them, at the left margin and 10 units below the top edge.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception ex) {
            throw new ExceptionConverter(ex);
        }
    }
}
