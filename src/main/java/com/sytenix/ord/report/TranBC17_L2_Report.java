/*
 * Lays out a shipping note as a PDF through the AbstractTranReport hooks. The constructor fixes
 * page size, top margin and file name, and initColumns declares the item grid. outputTableSum
 * appends a totals row under the grid, outputReportFoot returns a signature and remark block, and
 * onEndPage draws a header table at the top of each page. Every section reads its header values
 * from the head row of the template's data set, so that row must be filled before output starts.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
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

public class TranBC17_L2_Report extends AbstractTranReport {

    public TranBC17_L2_Report(HttpServletResponse resp) {
        super(resp);
        // The file name set here is also the title text that onEndPage appends after CorpName_, so
        // changing it changes the printed heading as well.
        getTemplate().setFileName(Lang.as("出货单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // The top margin of 125 sets where body content begins, below the header table that
        // onEndPage writes starting 10 units under the top edge.
        getTemplate().setMarginTop(125);
    }

    public void initColumns(PrintTemplate pt) {
        // The ComplexColumn draws from both the Desc_ and Spec_ fields under one heading, and its
        // width value of 18 is by far the largest of the seven columns.
        pt.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名"), 18));
        pt.addColumn(new StringColumn("NumAndUnit_", Lang.as("总数量"), 3));
        pt.addColumn(new NumberColumn("PackageNum_", Lang.as("件数"), 3));
        pt.addColumn(new StringColumn("null", Lang.as("加工单价"), 4));
        pt.addColumn(new StringColumn("null", Lang.as("加工金额"), 4));
        pt.addColumn(new NumberColumn("null", Lang.as("重量（kg）"), 5));
        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }


    /**
     * Appends one totals row under the item grid using the head row's TNum. A single PdfPCell is
     * reconfigured between addCell calls, so the left alignment and any setting not changed again
     * carry over to all three cells.
     */
    @Override
    public void outputTableSum(PdfPTable table) {
        DataRow body = getTemplate().dataSet().head();

        PdfPCell col = createDataCell();
        col.setHorizontalAlignment(Element.ALIGN_LEFT);
        col.setBorder(Rectangle.UNDEFINED);
        col.setBorderWidthBottom(1);
        col.setBorderWidthLeft(1);
        // TNum is formatted with %s after being boxed to a Double, so a head value of 12 prints as
        // 12.0.
        col.setPhrase(new Paragraph(String.format(Lang.as("数量合计：%s"), body.getDouble("TNum")), getFont10()));
        col.setColspan(2);
        table.addCell(col);

        col.setBorder(Rectangle.UNDEFINED);
        col.setBorderWidthBottom(1);
        col.setPhrase(new Paragraph(Lang.as("件数合计："), getFont10()));
        col.setColspan(4);
        table.addCell(col);

        col.setBorder(Rectangle.UNDEFINED);
        col.setBorderWidthBottom(1);
        // The left width goes on the first cell and the right width on the last, so the row's
        // outer edges are framed. Every cell gets a bottom width.
        col.setBorderWidthRight(1);
        col.setPhrase(new Paragraph(Lang.as("加工费合计："), getFont10()));
        col.setColspan(2);
        table.addCell(col);
    }

    /**
     * Builds a footer of four equal columns across the full text width, and setKeepTogether asks
     * iText not to split it at a page break. One cell object is reused: the first four addCell
     * calls fill the signature row, with the maker from AppUser_, the factory representative from
     * SalesName, and two label-only slots. Only after that are top padding and colspan 4 applied,
     * so the FootRemark line gets its own full-width row and still keeps the bottom padding of 2.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataset) {
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100.0f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow body = dataset.head();

        PdfPCell col = new PdfPCell();
        col.setHorizontalAlignment(Element.ALIGN_TOP);
        col.setVerticalAlignment(Element.ALIGN_MIDDLE);
        col.setBorder(Rectangle.UNDEFINED);
        col.setPaddingBottom(2);//底部空白

        col.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), body.getString("AppUser_")), getFont10()));
        table.addCell(col);

        col.setPhrase(new Paragraph(String.format(Lang.as("工厂代表：%s"), body.getString("SalesName")), getFont10()));
        table.addCell(col);

        col.setPhrase(new Paragraph(Lang.as("QC复核："), getFont10()));
        table.addCell(col);

        col.setPhrase(new Paragraph(Lang.as("仓库点货员："), getFont10()));
        table.addCell(col);

        col.setPaddingTop(5);//顶部空白
        col.setColspan(4);
        col.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), body.getString("FootRemark")), getFont10()));
        table.addCell(col);

        return table;
    }

    /**
     * Runs as iText's end-of-page event, so the header is repainted at an absolute position on
     * every page. Any failure is wrapped in the unchecked ExceptionConverter because this override
     * cannot throw checked exceptions.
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
            // writeSelectedRows needs an explicit total width. It is the page width minus both
            // side margins, so the header lines up with the body.
            table.setTotalWidth(document.getPageSize().getWidth()
                    - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // The relative widths 19:19:9:2 out of 49 leave the last column about 4% of the width,
            // the narrowest, and it holds the total-page image.
            table.setWidths(new int[]{19, 19, 9, 2});

            /** building pdf column */
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(MyConfig.product().pdfSysName() + " 0755-00000000", font4));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // title
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setVerticalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(4);
            cell.setPhrase(new Paragraph(body.getString("CorpName_") + getTemplate().getFileName(), font5));
            table.addCell(cell);
            // The title cell is reused with colspan 2 for HeadRemark and keeps its border and
            // alignment. Together with the page-number and total-page cells, this fills the third
            // row's four columns.
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(String.format("%s", body.getString("HeadRemark")), font));
            table.addCell(cell);

            // page
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            // On page 3 this prints 第3页  , and the total-page image follows in the next column.
            cell.setPhrase(new Paragraph(Lang.as("第") + pdfWriter.getPageNumber() + Lang.as("页  ,"), font2));
            table.addCell(cell);

            // total page
            PdfPCell tableCell = new PdfPCell(Image.getInstance(getTotalPage()));
            tableCell.setBorder(Rectangle.UNDEFINED);
            tableCell.setVerticalAlignment(Element.ALIGN_TOP);
            tableCell.setHorizontalAlignment(Element.ALIGN_TOP);
            tableCell.setRight(0f);
            table.addCell(tableCell);


            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPaddingTop(5);//顶部空白
            cell.setColspan(1);
            String paidCompany = String.format(Lang.as("付款单位：%s%s"), body.getString("CusCode_"), body.getString("CusName_"));
            cell.setPhrase(new Paragraph(paidCompany, font));
            table.addCell(cell);
            cell.setColspan(3);
            // Colspan 3 after the one-column payer cell completes a four-column row for the date
            // and the logistics company.
            cell.setPhrase(new Paragraph(String.format(Lang.as("日期：%s 　物流公司：%s"), body.getFastDate("TBDate_"), body.getString("Logistics_")), font));
            table.addCell(cell);

            cell.setColspan(1);
            String companyContact = String.format(Lang.as("收货单位：%s%s　"), body.getString("RecCode_"), body.getString("RecName_"));
            cell.setPhrase(new Paragraph(companyContact, font));
            table.addCell(cell);
            // Receiver and contact take one column each. The barcode cell that follows spans the
            // other two columns and, with rowspan 2, also sits beside the phone and
            // tracking-number row below.
            cell.setColspan(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货人：%s 　货运方式：%s"), body.getString("Contact_"), body.getString("FreightWay_")), font));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);// 合并两行
            PdfContentByte cb = pdfWriter.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(body.getString("TBNo_"));
            // A Code 128 barcode of the TBNo_ document number with bar height 12, created as an
            // image against the under-content canvas.
            code128.setBarHeight(12);
            Image code128Image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(code128Image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPaddingTop(5);//顶部空白
            cell.setColspan(1);
            String telephone = String.format(Lang.as("联系电话：%s"), body.getString("Tel1_"));
            cell.setPhrase(new Paragraph(telephone, font));
            table.addCell(cell);
            // This second one-column cell fills the row's remaining free column next to the
            // barcode's second row.
            cell.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s"), body.getString("FastMail_")), font));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPaddingTop(5);//顶部空白
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), body.getString("Address_")), font));
            table.addCell(cell);

            // Rows 0 to 9 (end exclusive) cover all seven rows built above. x is the left margin
            // and y is 10 units below the top edge, because PDF coordinates rise from the page
            // bottom.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, pdfWriter.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
