/*
 * Renders a sales order as a PDF. onEndPage draws a header on each page from the dataset's head
 * row, and the body lists detail lines under the columns from initColumns. outputTableSum adds a
 * row that totals quantity and amount, and outputReportFoot builds a signature footer table. The
 * header carries a QR code from QRCode_, a Code128 barcode of the order number TBNo_, the title,
 * the page numbering, and customer, delivery, remark and payment details. All header and footer
 * text comes from head fields, while the sums come from SumRecord over the detail rows.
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

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

//销售单
public class TranBCReport extends AbstractTranReport {

    /**
     * The 173-point top margin leaves room for the tall header that onEndPage draws from 20 points
     * below the page top.
     */
    public TranBCReport(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setMarginTop(173);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Eight columns in this order: serial, name-spec, quantity, unit, unit price, retail
        // price, amount and remark. outputTableSum lays its cells out against this order.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));

        // One column is built from both Desc_ and Spec_ under a single heading and is
        // left-aligned, as the remark column is.
        ComplexColumn column = new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20);
        template.addColumn(column.setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("零售价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // Totals only Num_ and OriAmount_ across the detail rows; the price columns get blank
        // cells in the sum row.
        SumRecord sm = new SumRecord(getTemplate().dataSet());
        sm.addField("Num_", "OriAmount_");
        sm.run();
        // The label spans the serial and name-spec columns.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Quantity sum under the quantity column, formatted with "#.##": rows of 10 and 2.25 give
        // 12.25, and rows of 3 and 4 give 7.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sm.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Blank cells under unit, unit price and retail price. A single cell object is reused, so
        // its phrase and span are set again before every addCell.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Amount sum under the amount column; the centre alignment is still in effect from the
        // quantity cell.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sm.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Blank cells close the row after the amount sum.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five-column, full-width footer; setKeepTogether asks iText to keep the whole table on
        // one page rather than split it.
        PdfPTable foot = new PdfPTable(5);
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        foot.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(2);//离上边线2
        cell.setColspan(5);
        // First row: the free-text FootRemark across all five columns, padded 2 points from the
        // top.
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        foot.addCell(cell);

        // Second row: five signature slots, one per column, with a top padding of 15 to leave
        // space for signing. One cell object is reused and only its phrase changes, so all five
        // share padding and alignment. The sales, creator and printer names come from SalesName,
        // AppUser_ and PrintUser_.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(15);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        foot.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        foot.addCell(cell);

        // Last row: the customer signature line across the full width.
        cell = new PdfPCell();
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(Lang.as("客户签字："), getFont10()));
        foot.addCell(cell);
        return foot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            //定义一些通用的字体样式
            Font fontNormal = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontNormal10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font fontNormal16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // Five-column header table sized to the page width minus the margins. The 7:17:16:12:4
            // widths make the first column, which holds the QR code, 7/56, or one eighth, of the
            // width.
            PdfPTable headOtherTable = new PdfPTable(5);
            headOtherTable.getDefaultCell().setMinimumHeight(5f);
            headOtherTable.setTotalWidth(document.getPageSize().getWidth()
                    - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            headOtherTable.setWidths(new int[]{7, 17, 16, 12, 4});

            //生成二维码
            BarcodeQRCode qrcode = new BarcodeQRCode(head.getString("QRCode_"), 80, 80, null);
            Image qrcodeImage = qrcode.getImage();
            qrcodeImage.setBorderColor(BaseColor.RED);
            qrcodeImage.setBackgroundColor(BaseColor.RED);
            qrcodeImage.setAlignment(Image.DEFAULT);

            PdfPCell cell11 = new PdfPCell(qrcodeImage, true);
            cell11.setColspan(1);
            cell11.setRowspan(5);
            cell11.setPaddingTop(-3.0f);
            cell11.setBorder(PdfPCell.UNDEFINED);
            cell11.setHorizontalAlignment(Element.ALIGN_TOP);
            cell11.setVerticalAlignment(Element.ALIGN_LEFT);
            headOtherTable.addCell(cell11);

            // Title: CorpName_ followed by the file name set in the constructor, two columns wide
            // and two rows tall.
            PdfPCell reportTitleCell = new PdfPCell();
            reportTitleCell.setBorder(PdfPCell.UNDEFINED);
            reportTitleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            reportTitleCell.setVerticalAlignment(Element.ALIGN_CENTER);
            reportTitleCell.setColspan(2);
            reportTitleCell.setRowspan(2);
            reportTitleCell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), fontNormal16));
            headOtherTable.addCell(reportTitleCell);

            PdfPCell titleCell = new PdfPCell();
            titleCell.setBorder(PdfPCell.UNDEFINED);
            titleCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            titleCell.setVerticalAlignment(Element.ALIGN_CENTER);
            // Fixed system name and form code line, right-aligned.
            titleCell.setPhrase(new Paragraph(MyConfig.product().pdfSysName() + "  ISO-BC01-A4", fontNormal));
            titleCell.setColspan(4);
            headOtherTable.addCell(titleCell);

            titleCell = new PdfPCell();
            titleCell.setBorder(PdfPCell.UNDEFINED);
            titleCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            titleCell.setVerticalAlignment(Element.ALIGN_TOP);
            titleCell.setPaddingRight(-10f);
            // Page-number text; the negative right padding pulls it toward the total-pages image
            // added next.
            titleCell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), fontNormal));
            headOtherTable.addCell(titleCell);

            //总页数
            PdfPCell cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setPaddingRight(-5f);
            headOtherTable.addCell(cell);

            // HeadRemark block, two columns wide and three rows tall; the minimum height of 12
            // keeps it from collapsing when the remark is empty.
            PdfPCell headRemarkCell = new PdfPCell();
            headRemarkCell.setBorder(PdfPCell.UNDEFINED);
            headRemarkCell.setColspan(2);
            headRemarkCell.setRowspan(3);
            headRemarkCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            headRemarkCell.setVerticalAlignment(Element.ALIGN_TOP);
            headRemarkCell.setMinimumHeight(12f);
            headRemarkCell.setPhrase(new Paragraph(head.getString("HeadRemark"), fontNormal));
            headOtherTable.addCell(headRemarkCell);

            // The order number TBNo_ becomes a Code128 image with 12-point bars. It is built
            // against the under-content layer with null colours, so the default colours apply, and
            // is placed in a cell spanning two columns and three rows.
            PdfContentByte cbatc = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12f);
            Image image128 = code128.createImageWithBarcode(cbatc, null, null);
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(PdfPCell.UNDEFINED);
            cell5.setColspan(2);
            cell5.setRowspan(3);
            cell5.setImage(image128);
            headOtherTable.addCell(cell5);

            // Detail lines follow, each sized by colspan: settlement customer (2 columns) beside
            // date and warehouse (3), logistics number beside management number, then receiver,
            // address, order remark and payment terms, each across all five columns.
            PdfPCell cell3_1 = new PdfPCell();
            cell3_1.setBorder(PdfPCell.UNDEFINED);
            cell3_1.setColspan(2);
            cell3_1.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell3_1.setVerticalAlignment(Element.ALIGN_CENTER);
            cell3_1.setPhrase(new Paragraph(String.format(Lang.as("结算客户：%s"), head.getString("CusName_")), fontNormal10));
            headOtherTable.addCell(cell3_1);

            PdfPCell cell4_1 = new PdfPCell();
            cell4_1.setBorder(PdfPCell.UNDEFINED);
            cell4_1.setColspan(3);
            cell4_1.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell4_1.setVerticalAlignment(Element.ALIGN_CENTER);
            // The date, read with getFastDate from TBDate_, and the warehouse code WHCode_ share
            // one line, separated by spaces.
            String str_fastDate_warehouse = String.format(Lang.as("日期：%s        仓别：%s")
                    , head.getFastDate("TBDate_"), head.getString("WHCode_"));
            cell4_1.setPhrase(new Paragraph(str_fastDate_warehouse, fontNormal10));
            headOtherTable.addCell(cell4_1);

            PdfPCell cell3_2 = new PdfPCell();
            cell3_2.setBorder(PdfPCell.UNDEFINED);
            cell3_2.setColspan(2);
            cell3_2.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell3_2.setVerticalAlignment(Element.ALIGN_CENTER);
            cell3_2.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s")
                    , head.getString("FastMail_")), fontNormal10));
            headOtherTable.addCell(cell3_2);

            PdfPCell cell4_2 = new PdfPCell();
            cell4_2.setBorder(PdfPCell.UNDEFINED);
            cell4_2.setColspan(3);
            cell4_2.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell4_2.setVerticalAlignment(Element.ALIGN_CENTER);
            cell4_2.setPhrase(new Paragraph(String.format(Lang.as("管理编号：%s"), head.getString("ManageNo_")), fontNormal10));
            headOtherTable.addCell(cell4_2);

            PdfPCell cell3_4 = new PdfPCell();
            cell3_4.setBorder(PdfPCell.UNDEFINED);
            cell3_4.setColspan(5);
            cell3_4.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell3_4.setVerticalAlignment(Element.ALIGN_CENTER);
            // The receiver line joins RecName_, Contact_ and TelMobi_ with single spaces.
            cell3_4.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s %s %s"), head.getString("RecName_")
                    , head.getString("Contact_"), head.getString("TelMobi_")), fontNormal10));
            headOtherTable.addCell(cell3_4);

            PdfPCell cell3_5 = new PdfPCell();
            cell3_5.setBorder(PdfPCell.UNDEFINED);
            cell3_5.setColspan(5);
            cell3_5.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell3_5.setVerticalAlignment(Element.ALIGN_CENTER);
            cell3_5.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), fontNormal10));
            headOtherTable.addCell(cell3_5);

            PdfPCell cell3_6 = new PdfPCell();
            cell3_6.setColspan(5);
            cell3_6.setBorder(PdfPCell.UNDEFINED);
            cell3_6.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell3_6.setVerticalAlignment(Element.ALIGN_CENTER);
            cell3_6.setPhrase(new Paragraph(String.format(Lang.as("订单备注：%s"), head.getString("Remark_")), fontNormal10));
            headOtherTable.addCell(cell3_6);

            PdfPCell cell3_7 = new PdfPCell();
            cell3_7.setBorder(PdfPCell.UNDEFINED);
            cell3_7.setColspan(5);
            cell3_7.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell3_7.setVerticalAlignment(Element.ALIGN_CENTER);
            cell3_7.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), fontNormal10));
            headOtherTable.addCell(cell3_7);

            // Draws rows 0 to 10 at the left margin, 20 points below the page's top edge, on the
            // direct content above the page body.
            headOtherTable.writeSelectedRows(0, 11,
                    getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Checked exceptions from the barcodes, images or column widths are wrapped in iText's
            // unchecked ExceptionConverter, since onEndPage cannot throw them.
            throw new ExceptionConverter(de);
        }
    }
}
