/*
 * Lays out a printed delivery note as a PDF with iText on a short, wide page. The constructor
 * fixes page size, margins and body font, initColumns defines the detail grid, outputTableSum
 * appends a quantity total row, outputReportFoot adds a notice and two signature cells, and
 * onEndPage draws the header over each finished page. All of them read the template's DataSet: its
 * head row supplies the header fields, and its detail rows feed the columns and the total. The
 * large starting top margin and the margin reset in onEndPage work as a pair. Page one leaves room
 * for the full header, and later pages carry only a page counter row.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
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
import site.diteng.common.my.forms.ui.config.ImageConfig;

public class TranBC131_L2_Report_NoUP extends AbstractTranReport {

    /**
     * The top margin of 113 keeps the upper part of page one free for the header table, which
     * onEndPage writes from 3 units below the page top. Only page one uses this margin, because
     * onEndPage shrinks it afterwards.
     */
    public TranBC131_L2_Report_NoUP(HttpServletResponse resp) {
        super(resp);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(113);
        getTemplate().setMarginBottom(3);
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setFileName(Lang.as("送货单"));
        // The total row and the footer text both draw with getFont10, so they print at size 9.
        getFont10().setSize(9);
    }

    /**
     * Widths are relative shares of the row and add up to 50, so the 16-wide description column
     * gets about a third of it. Column order matters to outputTableSum, whose label spans the
     * first four columns so that its total lands under Num_.
     */
    @Override
    public void initColumns(PrintTemplate pt) {
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        pt.addColumn(new StringColumn("PartCode_", Lang.as("产品编码"), 7));
        // One heading covers both the Desc_ and the Spec_ fields of each detail row.
        pt.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名及规格"), 16).setAlign("left"));
        pt.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        pt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        // Unit price and amount are string columns, so they print the stored text of OriUP and
        // OriAmount unformatted.
        pt.addColumn(new StringColumn("OriUP", Lang.as("单价"), 3));
        pt.addColumn(new StringColumn("OriAmount", Lang.as("金额"), 3));
        pt.addColumn(new StringColumn("ManageNoB", Lang.as("订单号"), 7).setAlign("left"));
        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 5).setAlign("left"));
    }

    /**
     * output sum info of detail
     */
    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reused for the whole row. PdfPTable.addCell copies it, so each later
        // change to phrase, colspan or alignment affects only the cells added after that change.
        PdfPCell cell = createDataCell();
        // SumRecord totals Num_ over every detail row of the template DataSet. The call to run
        // performs the totalling that getDouble reads afterwards.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // Spanning four columns puts the label under sequence, part code, description and unit,
        // which lines up the next cell with the quantity column.
        cell.setColspan(4);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // Blank cells follow the total. The centred alignment carries over from the previous step
        // because the cell object is shared.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Two columns at full width. Keep-together stops the notice and the signature lines from
        // being split across a page break.
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        table.setKeepTogether(true);

        // The first cell spans both columns and holds the notice asking the receiver to check
        // quantities and report quality problems within three working days.
        PdfPCell cell = new PdfPCell();
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(
                new Paragraph(Lang.as("注：以上货品请核对数量，如有质量问题，请在三个工作日内通知本公司，逾期恕不负责。"), getFont10()));
        table.addCell(cell);

        // Colspan goes back to 1 so the delivering-party and receiving-party signature cells sit
        // side by side. The \r\n in each label breaks it onto two lines.
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph("送货单位及\r\n经手人(签章)：", getFont10()));
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph("收货单位及\r\n经手人(签章)：", getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Runs as the iText end-of-page event and draws at absolute positions over content that is
     * already laid out. Checked exceptions from image loading and table widths are rethrown
     * wrapped in ExceptionConverter. The closing setMargins runs after every page, and iText
     * applies new margins from the next page on. As a result, pages two onward lay out their body
     * under a 10-unit top margin, while page one kept 113.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font fontNormal10 = new Font(getChineseFont(), 9, Font.NORMAL);
            Font fontNormal8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontNormal18 = new Font(getChineseFont(), 18, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            PdfPTable headTable = new PdfPTable(5);
            headTable.getDefaultCell().setMinimumHeight(5f);
            // The header width is the page width minus the template's left and right margins, so
            // the table spans the space between those margins.
            headTable.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Column 1 holds the logo and column 5 holds the total-page image.
            headTable.setWidths(new int[] { 4, 15, 15, 13, 3 });

            // 拼接抬头
            if (writer.getPageNumber() == 1) {
                // Page one builds seven rows, drawn 3 units below the page top. Row one is the
                // system line. Row two holds the logo, title and page counter. Row three holds the
                // address and barcode, and row four the contact line. Rows five to seven each fill
                // five columns with customer name, contact and mobile, then address and date, then
                // logistics company and tracking number. The end index 10 passed to
                // writeSelectedRows is past these rows, so all of them are written.
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph("BC132-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000",
                        fontNormal8));
                cell.setColspan(5);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                headTable.addCell(cell);
                // 加图片
                ImageConfig config = SpringBean.get(ImageConfig.class);
                // The logo is fixed at 55 by 55 whatever its source size, and it spans three rows
                // in column 1. The title, address and contact rows therefore start in column 2.
                Image image = Image.getInstance(config.Report_214001_Logo());
                image.scaleAbsolute(55, 55);
                cell = new PdfPCell(image);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setRowspan(3);
                cell.setColspan(1);
                cell.setVerticalAlignment(Element.ALIGN_TOP);
                headTable.addCell(cell);
                // 抬头
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_TOP);
                cell.setColspan(2);
                cell.setRowspan(1);
                cell.setMinimumHeight(20f);
                cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), fontNormal18));
                headTable.addCell(cell);
                // 页码
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), fontNormal8));
                headTable.addCell(cell);
                // The total page count comes as an image from getTotalPage and is placed in column
                // 5, right after the page-number text.
                cell = new PdfPCell(Image.getInstance(getTotalPage()));
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setRight(0);
                headTable.addCell(cell);
                // 地址
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setColspan(2);
                cell.setPhrase(new Paragraph(Lang.as("地址：示例市示例区示例路1号"), fontNormal10));
                headTable.addCell(cell);
                // 加条码
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(2);
                cell.setRowspan(2);
                // Negative top padding pulls the barcode upward. The barcode spans columns 4 and 5
                // across the address and contact rows.
                cell.setPaddingTop(-10);
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                // The Code 128 barcode encodes the document number in TBNo_ with bars 12 units
                // high.
                code128.setCode(head.getString("TBNo_"));
                code128.setBarHeight(12f);
                Image code128Image = code128.createImageWithBarcode(cb, null, null);
                cell.setImage(code128Image);
                headTable.addCell(cell);
                // 联系方式
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setVerticalAlignment(Element.ALIGN_TOP);
                cell.setColspan(2);
                cell.setPhrase(new Paragraph("联系方式：00000000000/00000000001", fontNormal10));
                headTable.addCell(cell);
                // 客户名称
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setColspan(2);
                cell.setPaddingTop(5f);
                // The customer name (2 columns), contact (1) and mobile (2) together fill one
                // five-column row.
                cell.setPhrase(new Paragraph(String.format(Lang.as("客户名称：%s"), head.getString("CusName_")), fontNormal10));
                headTable.addCell(cell);
                // 联系人
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setColspan(1);
                cell.setPhrase(new Paragraph(String.format(Lang.as("联系人：%s"), head.getString("Contact_")), fontNormal10));
                headTable.addCell(cell);
                // 手机号码
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setColspan(2);
                cell.setPhrase(new Paragraph(String.format(Lang.as("手机号码：%s"), head.getString("Tel1_")), fontNormal10));
                headTable.addCell(cell);
                // 客户地址
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(3);
                cell.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"), head.getString("Address_")), fontNormal10));
                headTable.addCell(cell);
                // 日期
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(2);
                cell.setPhrase(new Paragraph(String.format(Lang.as("日　期：%s"), head.getFastDate("TBDate_")), fontNormal10));
                headTable.addCell(cell);
                // 物流公司
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(3);
                cell.setPhrase(new Paragraph(String.format(Lang.as("物流公司：%s"), head.getString("Logistics_")), fontNormal10));
                headTable.addCell(cell);
                // 物流单号
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(2);
                cell.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s"), head.getString("FastMail_")), fontNormal10));
                headTable.addCell(cell);
                // 输出表头
                headTable.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 3, writer.getDirectContent());
            } else {
                // Later pages get a single row. The page text spans four columns, aligned right
                // and to the bottom, so it sits beside the total-page image in column 5.
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setColspan(4);
                cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), fontNormal8));
                headTable.addCell(cell);
                cell = new PdfPCell(Image.getInstance(getTotalPage()));
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setRight(0);
                // The end index 5 is past the single row built here, so only that row is drawn, 3
                // units below the page top.
                headTable.addCell(cell);
                // 输出表头
                headTable.writeSelectedRows(0, 5, getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 3, writer.getDirectContent());
            }
            // 后续页面使用较小的上边距
            document.setMargins(10, 10, 10, 3);
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
