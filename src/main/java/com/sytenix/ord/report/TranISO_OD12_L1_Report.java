/*
 * Lays out a stock-preparation notice as a PDF on top of AbstractTranReport, which supplies the
 * print template, its data set, and shared fonts and cells. The constructor sets the title and the
 * page geometry. initColumns defines nine detail columns, including price, amount and two stock
 * figures. outputTableSum sums Num_ and OriAmount_ over the detail rows for a totals row aligned
 * with those columns, and outputReportFoot returns a single row of signature fields. onEndPage
 * draws a header table at the top of each page from the head row, with the configured system name,
 * a page counter, a Code 128 barcode of TBNo_, and customer, address, remark and payment lines.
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

public class TranISO_OD12_L1_Report extends AbstractTranReport {

    public TranISO_OD12_L1_Report(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setFileName(Lang.as("备货通知单"));
        // The top margin reserves space for the header table that onEndPage writes at a fixed
        // position near the top of each page.
        getTemplate().setMarginTop(140);
        getTemplate().setPageHeight(297);
        getTemplate().setPageWidth(216);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Nine columns with relative widths 2+20+4+4+4+4+4+4+10 = 56. outputTableSum must emit
        // nine slots in this same order.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new NumberColumn("Stock_", Lang.as("总库存"), 4));
        template.addColumn(new NumberColumn("CurStock_", Lang.as("仓库存"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sumObject = new SumRecord(getTemplate().dataSet());
        // Both fields are summed over the template's data set. run() must come before the totals
        // are read back through getDouble.
        sumObject.addField(new String[]{"Num_", "OriAmount_"});
        sumObject.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // Two columns wide, so the label sits under sequence and description and the next cell
        // aligns under Num_.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The summed quantity is formatted with the pattern "#.##" before it is placed in the
        // cell.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumObject.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Empty slots for Unit_ and OriUP_, so that the amount total lands under OriAmount_.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumObject.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The last three empty slots fill Stock_, CurStock_ and Remark_. The row then totals 2 + 1
        // + 2 + 1 + 3 = 9 slots, which closes it.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns, one per signature field, so the five cells below make exactly one row.
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100f);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Asks iText not to split the footer across pages.
        tableFoot.setKeepTogether(true);

        PdfPCell cellFoot = new PdfPCell();
        cellFoot.setPaddingTop(5);
        cellFoot.setHorizontalAlignment(Element.ALIGN_TOP);
        cellFoot.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellFoot.setBorder(Rectangle.UNDEFINED);

        // The business, print and preparer fields take names from the head row; the first two
        // fields carry only their labels.
        DataRow headIn = dataSet.head();
        cellFoot.setColspan(1);
        cellFoot.setPhrase(new Paragraph(Lang.as("复核："), getFont10()));
        tableFoot.addCell(cellFoot);
        cellFoot.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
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
        // onEndPage cannot declare checked exceptions, so any failure here is rethrown wrapped in
        // iText's unchecked ExceptionConverter.
        try {
            Font textFont = new Font(getChineseFont(), 10, Font.NORMAL);
            Font textFont1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font textFontH = new Font(getChineseFont(), 8, Font.NORMAL);
            Font titleFont = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable tableTop = new PdfPTable(4);
            tableTop.getDefaultCell().setMinimumHeight(5);
            // The printable width (page width minus both margins) must be set explicitly because
            // the table is written at an absolute position.
            tableTop.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The ratio is 19:15:13:2; the narrow last column holds the total-pages image.
            tableTop.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cellTopTitle = new PdfPCell();
            cellTopTitle.setBorder(Rectangle.UNDEFINED);
            // The system name is read from the product configuration at print time and placed
            // between the form code and a fixed suffix.
            cellTopTitle.setPhrase(new Paragraph("ISO-OD12-L1  " +  MyConfig.product().pdfSysName() + " 000-00000000", textFontH));
            cellTopTitle.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTopTitle.setColspan(4);
            tableTop.addCell(cellTopTitle);

            //公司名
            cellTopTitle = new PdfPCell();
            cellTopTitle.setBorder(Rectangle.UNDEFINED);
            cellTopTitle.setHorizontalAlignment(Element.ALIGN_TOP);
            cellTopTitle.setColspan(2);
            // Two columns by two rows, so the title fills the left half of rows two and three.
            cellTopTitle.setRowspan(2);
            cellTopTitle.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), titleFont));
            tableTop.addCell(cellTopTitle);

            PdfPCell cellTopPage = new PdfPCell();
            cellTopPage.setBorder(Rectangle.UNDEFINED);
            cellTopPage.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTopPage.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page number comes from the writer; the image from getTotalPage() follows in the
            // next cell.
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
            // The barcode takes columns three and four of rows three and four. The right padding
            // of 25 shrinks the space left for the image.
            cell.setRowspan(2);
            cell.setPaddingRight(25);
            PdfContentByte cb = writer.getDirectContentUnder();

            Barcode128 barcode = new Barcode128();
            // Encodes the head's TBNo_ as Code 128 with bars 12 units high.
            barcode.setCode(head.getString("TBNo_"));
            barcode.setBarHeight(12);
            Image image128 = barcode.createImageWithBarcode(cb, null, null);
            cell.setImage(image128);
            tableTop.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // A blank cell fills columns one and two of row four, beside the barcode.
            cell.setColspan(2);
            cell.setPhrase(new Paragraph("", textFont1));
            tableTop.addCell(cell);

            //结算客户、日期、仓别、管理编号
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // One line combines the settlement customer, the document date, the warehouse code and
            // the management number.
            String content = String.format(Lang.as("结算客户：%s  日期：%s  仓别：%s 管理编号：%s"),
                    head.getString("CusName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(content, textFont));
            tableTop.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            content = String.format(Lang.as("收货客户：%s   %s    %s"), head.getString("RecName"), head.getString("Contact_"), head.getString("Tel1_"));
            cell.setPhrase(new Paragraph(content, textFont));
            tableTop.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            content = String.format(Lang.as("客户地址：%s"), head.getString("Address_"));
            cell.setPhrase(new Paragraph(content, textFont));
            tableTop.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            content = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
            cell.setPhrase(new Paragraph(content, textFont));
            tableTop.addCell(cell);

            // The same cell object is added again with a new phrase, which produces a separate
            // payment-terms row.
            cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), textFont));
            tableTop.addCell(cell);

            // Rows 0 to 9 cover all nine rows built above. The table's top-left corner sits at the
            // left margin, 20 units below the page top.
            tableTop.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
