/*
 * Lays out a sales document as a PDF on top of AbstractTranReport, which supplies the print
 * template, its data set, and shared fonts and cells. The constructor sets the file name and the
 * page geometry. initColumns defines six detail columns, and outputTableSum appends a totals row
 * whose cell slots line up with those columns. outputReportFoot returns a remark-and-signature
 * block. onEndPage draws a header table at the top of each page from the data set's head row, with
 * a page counter, a Code 128 barcode of TBNo_, and customer, delivery and payment lines.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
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

import site.diteng.common.admin.report.AbstractTranReport;

public class TranISO_BC08_L1_Report extends AbstractTranReport {

    public TranISO_BC08_L1_Report(HttpServletResponse resp) {
        super(resp);
        // The file name is also the title suffix: onEndPage appends it to the head's CorpName_ in
        // the header.
        this.getTemplate().setFileName(Lang.as("销售单"));
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(279);
        // The large top margin leaves room for the header table that onEndPage writes at an
        // absolute position near the top of every page.
        this.getTemplate().setMarginTop(126);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths are relative and add up to 39 (2+18+3+3+3+10), so the description gets almost
        // half the line. The totals row in outputTableSum must supply exactly six column slots in
        // this order.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18)
                .setAlign("center"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("PackageNum_", Lang.as("件数"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object serves every slot of the totals row; only its alignment, colspan and
        // phrase change before each addCell.
        PdfPCell cell = createDataCell();
        SumRecord sumObject = new SumRecord(getTemplate().dataSet());
        sumObject.addField("Num_");
        sumObject.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // Spanning two columns puts the label under the sequence and description columns, so the
        // next cell lines up under Num_.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The quantity shown is the head field TNum, turned into text by string concatenation, so
        // a value of 12 prints as "12.0".
        cell.setPhrase(new Paragraph(getTemplate().dataSet().head().getDouble("TNum") + "", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // These three empty cells fill Unit_, PackageNum_ and Remark_, which gives 2 + 1 + 3 = 6
        // slots and closes the row.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns: one full-width remark row, then one row of five signature fields.
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100f);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Asks iText to move the whole footer to the next page rather than split it.
        tableFoot.setKeepTogether(true);

        DataRow headIn = dataSet.head();

        PdfPCell cellFoot = new PdfPCell();
        cellFoot.setHorizontalAlignment(Element.ALIGN_TOP);
        cellFoot.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellFoot.setBorder(Rectangle.UNDEFINED);
        cellFoot.setPaddingTop(4);
        cellFoot.setColspan(5);
        // The bottom padding opens a gap between the footer remark and the signature row.
        cellFoot.setPaddingBottom(27);
        cellFoot.setPhrase(new Paragraph(headIn.getString("FootRemark"), getFont10()));
        tableFoot.addCell(cellFoot);

        cellFoot = new PdfPCell();
        cellFoot.setHorizontalAlignment(Element.ALIGN_TOP);
        cellFoot.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellFoot.setBorder(Rectangle.UNDEFINED);
        cellFoot.setPaddingTop(4);
        // This cell is reused for the five signature fields; each spans one column, so together
        // they fill exactly one row.
        cellFoot.setColspan(1);

        cellFoot.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        tableFoot.addCell(cellFoot);
        cellFoot.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        tableFoot.addCell(cellFoot);
        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), headIn.getString("SalesName")), getFont10()));
        tableFoot.addCell(cellFoot);
        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), headIn.getString("PrintUser_")), getFont10()));
        tableFoot.addCell(cellFoot);
        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), headIn.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cellFoot);
        return tableFoot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // onEndPage cannot declare checked exceptions, so a failure from fonts, images or widths
        // is rethrown wrapped in iText's unchecked ExceptionConverter.
        try {
            Font textFont = new Font(getChineseFont(), 10, Font.NORMAL);
            Font textFont1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font textFontH = new Font(getChineseFont(), 8, Font.NORMAL);
            Font titleFont = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable tableTop = new PdfPTable(6);
            tableTop.getDefaultCell().setMinimumHeight(5);
            // The table must be given the printable width (page width minus both margins) because
            // it is written at an absolute position, not flowed into the document.
            tableTop.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The ratio 19:7:8:8:13:3 spans 58 units. The first four columns hold the title, and
            // the last two hold the page counter and then the barcode.
            tableTop.setWidths(new int[]{19, 7, 8, 8, 13, 3});

            PdfPCell cellTopTitle = new PdfPCell();
            cellTopTitle.setPaddingTop(5f);
            cellTopTitle.setBorder(Rectangle.UNDEFINED);
            cellTopTitle.setPhrase(new Paragraph(Lang.as("ISO-BC08-L1  示例系统  000-00000000"), textFontH));
            cellTopTitle.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTopTitle.setColspan(6);
            tableTop.addCell(cellTopTitle);

            //公司名
            cellTopTitle = new PdfPCell();
            cellTopTitle.setBorder(Rectangle.UNDEFINED);
            cellTopTitle.setHorizontalAlignment(Element.ALIGN_TOP);
            // The title spans four columns and two rows, filling the left of rows two and three.
            // This leaves columns five and six of row three for the barcode.
            cellTopTitle.setColspan(4);
            cellTopTitle.setRowspan(2);
            cellTopTitle.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), titleFont));
            tableTop.addCell(cellTopTitle);

            PdfPCell cellTopPage = new PdfPCell();
            cellTopPage.setBorder(Rectangle.UNDEFINED);
            cellTopPage.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTopPage.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number comes from the writer; the total page count follows as an
            // image in the next cell.
            cellTopPage.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), textFont1));
            tableTop.addCell(cellTopPage);

            PdfPCell cellTopPageNo = new PdfPCell(Image.getInstance(getTotalPage()));
            cellTopPageNo.setBorder(Rectangle.UNDEFINED);
            cellTopPageNo.setRight(0);
            tableTop.addCell(cellTopPageNo);

            //条码
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // Two columns by two rows: the barcode fills columns five and six of rows three and
            // four, beside the title.
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();

            Barcode128 barcode = new Barcode128();
            barcode.setCode(head.getString("TBNo_"));
            barcode.setBarHeight(15);
            // Builds the barcode of the head's TBNo_ against the writer's under-content layer.
            Image image128 = barcode.createImageWithBarcode(cb, null, null);
            cell.setImage(image128);
            tableTop.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // This blank cell fills columns one to four of row four, completing the row that the
            // barcode's row span left open.
            cell.setColspan(4);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph("", textFont1));
            tableTop.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(6);
            cell.setPadding(1);
            // Negative top padding pulls the customer line up toward the barcode rows.
            cell.setPaddingTop(-6);
            String content = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　 管理编号：%s"), head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(content, textFont));
            tableTop.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(6);
            cell.setPadding(1);
            content = String.format(Lang.as("收货客户：%s　%s　%s　物流单号：%s"), head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_"), head.getString("FastMail_"));
            cell.setPhrase(new Paragraph(content, textFont));
            tableTop.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(6);
            cell.setPadding(1);
            content = String.format(Lang.as("收货地址：%s"), head.getString("Address_"));
            cell.setPhrase(new Paragraph(content, textFont));
            tableTop.addCell(cell);

            // 单据备注
            cell = new PdfPCell();
            cell.setColspan(6);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            content = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
            cell.setPhrase(new Paragraph(content, textFont));
            tableTop.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(6);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            content = String.format(Lang.as("付款条件：%s"), head.getString("PayType"));
            cell.setPhrase(new Paragraph(content, textFont));
            tableTop.addCell(cell);

            // Rows 0 to 10 take in all nine rows built above. The table's top-left corner sits at
            // the left margin, 5 units below the page top.
            tableTop.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5, writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
