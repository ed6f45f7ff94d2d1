/*
 * Lays out a warehouse outbound notice as a PDF through the AbstractTranReport hooks. The
 * constructor sets page size, top margin and file name, initColumns declares seven item columns,
 * and outputTableSum appends a totals row whose only figure is the summed Num_. outputReportFoot
 * returns a five-column signature row, and onEndPage paints the header on each page. Totals are
 * computed from the template's data set when the sum row is drawn, while the header and footer
 * read its head row, so the data set must be loaded before output begins.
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

public class TranBC22_L1_Report extends AbstractTranReport {

    public TranBC22_L1_Report(HttpServletResponse resp) {
        super(resp);
        // The file name set here is the title suffix that onEndPage appends after CorpName_.
        getTemplate().setFileName(Lang.as("出仓通知单"));
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(279);
        // The top margin of 115 sets where body content starts, below the header that onEndPage
        // writes from 3 units under the top edge.
        getTemplate().setMarginTop(115);
    }

    /**
     * Columns run: sequence It_, the Desc_/Spec_ pair under one heading, quantity, unit, total
     * stock, piece count Num1_ and remark. Only the name and remark columns are explicitly set to
     * left alignment.
     */
    public void initColumns(PrintTemplate pt) {
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        pt.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 15).setAlign("left"));
        pt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        pt.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        pt.addColumn(new NumberColumn("Stock_", Lang.as("总库存"), 3));
        pt.addColumn(new NumberColumn("Num1_", Lang.as("件数"), 3));
        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        PdfPCell col = createDataCell();
        // SumRecord computes its totals from the data set passed in, and run() must come after
        // addField and before getDouble reads a total.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();
        col.setHorizontalAlignment(Element.ALIGN_LEFT);
        col.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label spans two columns, covering the sequence and name positions, so the next cell
        // lands under the quantity column.
        col.setColspan(2);
        table.addCell(col);

        col.setHorizontalAlignment(Element.ALIGN_CENTER);
        col.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        col.setColspan(1);
        table.addCell(col);

        // The remaining cells are blank placeholders that fill the rest of the row, reusing the
        // same cell object.
        col.setPhrase(new Paragraph("", getFont10()));
        table.addCell(col);

        col.setPhrase(new Paragraph("", getFont10()));
        table.addCell(col);

        col.setHorizontalAlignment(Element.ALIGN_CENTER);
        col.setPhrase(new Paragraph(""));
        table.addCell(col);

        col.setPhrase(new Paragraph("", getFont10()));
        table.addCell(col);

        col.setPhrase(new Paragraph("", getFont10()));
        table.addCell(col);

        col.setPhrase(new Paragraph("", getFont10()));
        table.addCell(col);
    }

    /**
     * Builds five equal columns in one row, kept together across page breaks. Audit and stock-prep
     * carry labels only, followed by salesperson SalesName, printer PrintUser_ and maker AppUser_.
     * The top padding of 5 is set once on the shared cell, so it applies to all five.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataset) {
        PdfPTable foot = new PdfPTable(5);
        foot.setWidthPercentage(100.0f);
        foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        foot.setKeepTogether(true);

        DataRow body = dataset.head();

        PdfPCell col = new PdfPCell();
        col.setHorizontalAlignment(Element.ALIGN_TOP);
        col.setVerticalAlignment(Element.ALIGN_LEFT);
        col.setBorder(Rectangle.UNDEFINED);
        col.setPaddingTop(5);//顶部空白

        col.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        foot.addCell(col);

        col.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        foot.addCell(col);

        col.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), body.getString("SalesName")), getFont10()));
        foot.addCell(col);

        col.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), body.getString("PrintUser_")), getFont10()));
        foot.addCell(col);

        col.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), body.getString("AppUser_")), getFont10()));
        foot.addCell(col);

        return foot;
    }

    /**
     * Runs as iText's end-of-page event, so the header is redrawn at a fixed position on every
     * page. Any checked failure is rethrown inside the unchecked ExceptionConverter because this
     * override cannot declare checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter pdfWriter, Document document) {
        try {
            Font font = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font2 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font4 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font5 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow body = getTemplate().dataSet().head();
            PdfPCell cell = null;
            PdfPTable table = null;

            table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The total width must be set before writeSelectedRows. It is the page width minus
            // both side margins, so the header aligns with the body.
            table.setTotalWidth(document.getPageSize().getWidth()
                    - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // The relative widths 19:15:11:2 out of 47 keep the last column narrow for the
            // total-page image.
            table.setWidths(new int[]{19, 15, 11, 2});

            /** building pdf column */
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // The first row is a small right-aligned line carrying the BC22-L1 report code ahead
            // of the product system name.
            cell.setPhrase(new Paragraph("BC22-L1  " + MyConfig.product().pdfSysName() + " 0755-00000000", font4));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // title
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            // The title spans two columns and two rows, so the page-number and total-page cells
            // fill the right half of the first of those rows.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(body.getString("CorpName_") + getTemplate().getFileName(), font5));
            table.addCell(cell);

            // page
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + pdfWriter.getPageNumber() + Lang.as("页  ,"), font2));
            table.addCell(cell);

            // total page
            PdfPCell tableCell = new PdfPCell(Image.getInstance(getTotalPage()));
            tableCell.setBorder(Rectangle.UNDEFINED);
            tableCell.setRight(0f);
            table.addCell(tableCell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // The barcode of TBNo_ takes two columns and four rows, with right padding 20 between
            // it and the page edge.
            cell.setRowspan(4);
            PdfContentByte cb = pdfWriter.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(body.getString("TBNo_"));
            code128.setBarHeight(14);
            Image code128Image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(code128Image);
            cell.setPaddingRight(20);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            // An empty cell with minimum height 12 adds vertical space before the customer lines.
            cell.setMinimumHeight(12);// 设置行高
            cell.setPhrase(new Paragraph("", font2));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(15);//顶部空白
            // Settlement customer, date, warehouse WHCode_ and management number ManageNo_ share
            // one full-width line, separated by runs of spaces, with padding 15 above it.
            String paidCompany = String.format(Lang.as("结算单位：%s      日期：%s      仓别：%s      管理编号：%s  "), body.getString("CusName_"), body.getFastDate("TBDate_"), body.getString("WHCode_"), body.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(paidCompany, font));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // Receiver name, contact and phone are joined by full-width spaces on one line.
            // Padding 1 keeps this line and the next two tightly stacked.
            String companyContact = String.format(Lang.as("收货客户：%s　%s　%s"), body.getString("RecName_"), body.getString("Contact_"), body.getString("Tel1_"));
            cell.setPhrase(new Paragraph(companyContact, font));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"), body.getString("Address_")), font));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), body.getString("Remark_")), font));
            table.addCell(cell);

            // Writes rows 0 to 10 (end exclusive) at the left margin, 3 units below the top edge,
            // onto the page's direct content above the body.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 3, pdfWriter.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
