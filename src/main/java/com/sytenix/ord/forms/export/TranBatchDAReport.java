/*
 * Prints a small borderless label for a batch document, with all visible content drawn as a
 * page-end header instead of in the table body. The constructor fixes a tiny page with one-unit
 * margins. The body has a single It column, and the summary row and foot are both suppressed.
 * onEndPage reads the template dataset's head row and stacks the customer name, order and lot
 * number, delivery date, record count and a QR code in one column at the top of each page.
 */
package com.sytenix.ord.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBatchDAReport extends AbstractTranReport {
    public TranBatchDAReport(HttpServletResponse resp) {
        super(resp);

        // 设置纸张大小
        setShowBorder(false);
        // The page is 40 wide by 50 high, so only a few short lines and the 90-point QR cell fit.
        // Resizing it means rechecking those cell heights and the top offset used when writing the
        // rows.
        getTemplate().setPageWidth(40);
        getTemplate().setPageHeight(50);
        getTemplate().setMarginLeft(1);
        getTemplate().setMarginRight(1);
        getTemplate().setMarginTop(1);
        getTemplate().setMarginBottom(1);
    }

    /**
     * The body gets one narrow string column with an empty title, because the label's real content
     * comes from the head row.
     */
    public void initColumns(PrintTemplate pt) {
        pt.addColumn(new StringColumn("It", "", 2));
    }

    /**
     * Left empty so that no summary row is added under the body.
     */
    @Override
    public void outputTableSum(PdfPTable tb) {
        // 不输出汇总
    }

    /**
     * Returning null means this label has no foot table.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    /**
     * Runs as each page ends and draws straight onto the page's direct content, so the header
     * repeats on every page. Checked exceptions are rethrown wrapped in ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            float totalWithd = document.getPageSize().getWidth();
            Font font12 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font10 = new Font(getChineseFont(), 8, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(1);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(totalWithd - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{40});
            // Names longer than ten characters are cut down to fit the centred first line. The
            // shortened value is written back into the head row, so later reads of CusName_ see it
            // too.
            if(head.getString("CusName_").length() > 10)
                head.setValue("CusName_", Utils.copy(head.getString("CusName_"), 1, 10));
            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER); // 居中
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE); // 垂直居中
            cell.setPhrase(new Paragraph(head.getString("CusName_"), font12));
            cell.setColspan(1);
            cell.setPaddingTop(-6f);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT); // 居左
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE); // 垂直居中
            // Joins tb_no_ and lot_no_ with a hyphen, so "A1" and "3" print as 单号：A1-3.
            cell.setPhrase(new Paragraph(String.format("单号：%s", String.join("-" ,head.getString("tb_no_") ,head.getString("lot_no_")))
                , font10));
            cell.setColspan(1);
            cell.setPaddingLeft(10f);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT); // 居左
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE); // 垂直居中
            cell.setColspan(1);
            cell.setPaddingLeft(10f);
            cell.setPhrase(new Paragraph(String.format("交期：%s", head.getFastDate("ReceiveDate_").toString())
                ,font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT); // 居左
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE); // 垂直居中
            cell.setColspan(1);
            cell.setPaddingLeft(10f);
            cell.setPhrase(new Paragraph(String.format("总笔数：%s", head.getInt("Num_"))
                ,font10));
            table.addCell(cell);

            // The QR content is QRUrl_. The cell below is built with fit enabled and a fixed
            // height, so the image is scaled to that cell.
            BarcodeQRCode qrcode = new BarcodeQRCode(head.getString("QRUrl_"), 1, 1, null);
            // 实例化二维码
            Image image2d = qrcode.getImage();
            image2d.setBorderColor(BaseColor.RED);
            image2d.setBackgroundColor(BaseColor.RED);
            image2d.setAlignment(Element.ALIGN_LEFT);
            PdfPCell cell2d = new PdfPCell(image2d, true);
            cell2d.setColspan(1);
            cell2d.setRowspan(2);
            cell2d.setBorder(-1);
            cell2d.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2d.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell2d.setFixedHeight(90);
            table.addCell(cell2d);

            // The row range 0 to 8 takes in every row added above. The table is anchored at the
            // left margin, 10 points below the page top.
            table.writeSelectedRows(0, 8, getTemplate().getMarginLeft(), document.getPageSize().getHeight()-10, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }




}
