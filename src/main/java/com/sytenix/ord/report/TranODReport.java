/*
 * Builds a sales-order voucher PDF from a print template whose data set holds one head row and the
 * detail lines. initColumns sets seven detail columns, and outputTableSum adds a totals row that
 * must match them cell for cell. outputReportFoot returns a five-cell signature row filled from
 * the head row's SalesCode_, AppUser_ and PrintUser_. onEndPage draws a nine-row header on the
 * page it is given: a QR code of QRCode_, the company title, page numbering, a head remark, a Code
 * 128 barcode of TBNo_, and customer and delivery lines. Because the header sits at a fixed spot
 * near the page top, the constructor's top margin has to leave room for it.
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

/**
 * 业务订单凭证报表（PDF）
 *
 */
public class TranODReport extends AbstractTranReport {

    /**
     * The top margin of 140 keeps the body below the nine-row header, which onEndPage writes
     * downward from 20 points under the page top.
     */
    public TranODReport(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("销售订单"));
        getTemplate().setMarginTop(140.0f);
    }

    /**
     * These seven columns fix the cell order that outputTableSum follows; ComplexColumn shows
     * Desc_ and Spec_ under one header.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("订货量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * Only Num_ and OriAmount_ are summed over the detail rows; Unit_, OriUP_ and Remark_ get
     * blank cells.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused; addCell stores a copy, so alignment and colspan set here
        // carry over to later cells until they are changed.
        PdfPCell ce = createDataCell();

        // 显示汇总行
        SumRecord sr = new SumRecord(getTemplate().dataSet());
        sr.addField(new String[]{"Num_", "OriAmount_"});
        sr.run();
        {
            // 总合计
            ce.setHorizontalAlignment(Element.ALIGN_LEFT);
            ce.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
            // The label spans It_ and the Desc_/Spec_ column; with spans of 2+1+1+1+1+1 the row
            // fills all seven columns.
            ce.setColspan(2);
            tableBody.addCell(ce);

            ce.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The "#.##" pattern shows at most two decimals, so a quantity total of 7.25 prints as
            // 7.25.
            ce.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), getFont10()));
            ce.setColspan(1);
            tableBody.addCell(ce);

            // This blank and the next sit under Unit_ and OriUP_, so the amount total lands under
            // OriAmount_.
            ce.setPhrase(new Paragraph("", getFont10()));
            ce.setColspan(1);
            tableBody.addCell(ce);

            ce.setPhrase(new Paragraph("", getFont10()));
            ce.setColspan(1);
            tableBody.addCell(ce);

            ce.setHorizontalAlignment(Element.ALIGN_CENTER);
            ce.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("OriAmount_")), getFont10()));
            ce.setColspan(1);
            tableBody.addCell(ce);

            // The last blank, under Remark_, completes the row.
            ce.setPhrase(new Paragraph("", getFont10()));
            ce.setColspan(1);
            tableBody.addCell(ce);
        }
    }

    // 重写输出结尾部分
    @Override
    public PdfPTable outputReportFoot(DataSet dataset) {
        // Five columns for the five cells added below, so they form exactly one row;
        // setKeepTogether keeps that row from splitting across pages.
        PdfPTable pageFootTab = new PdfPTable(5); // 让外框合并成一个表格

        pageFootTab.setWidthPercentage(100);
        pageFootTab.setHorizontalAlignment(0);
        pageFootTab.setKeepTogether(true);


        PdfPCell ce = new PdfPCell();
        ce.setHorizontalAlignment(4); // 水平
        ce.setVerticalAlignment(Element.ALIGN_MIDDLE); // 竖向
        ce.setBorder(-1);
        ce.setPaddingTop(5);
        DataRow row = dataset.head();

        // The same cell is added five times with only its phrase changed; each addCell stores a
        // copy, so the earlier labels are not overwritten.
        ce.setColspan(1);
        ce.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        pageFootTab.addCell(ce);
        ce.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        pageFootTab.addCell(ce);
        ce.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), row.getString("SalesCode_")), getFont10()));
        pageFootTab.addCell(ce);
        ce.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), row.getString("AppUser_")), getFont10()));
        pageFootTab.addCell(ce);
        ce.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), row.getString("PrintUser_")), getFont10()));
        pageFootTab.addCell(ce);
        return pageFootTab;
    }

    // 正文分页方法
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 一、定义全局变量
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f16 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            // 二、设置下方信息表
            DataRow row = getTemplate().dataSet().head();
            // 开始创建带5列的表格
            PdfPTable table = new PdfPTable(5);
            // 定义每行的最小高度
            table.getDefaultCell().setMinimumHeight(5);
            // 设置表格的宽度和居中
            table.setTotalWidth(document.getPageSize().getWidth()
                    - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // 设置每行列的宽度
            int[] widths = {7, 17, 16, 12, 4};
            // 设置每行列的宽度
            table.setWidths(widths);

            // 创建二维码(将QRCode_的值编码到二维码里)
            BarcodeQRCode barcodeQRCode = new BarcodeQRCode(row.getString("QRCode_"), 80, 80, null);
            // The columns are weighted 7:17:16:12:4, which is 56 parts, so the QR column gets 1/8
            // of the width. The QR code encodes the head row's QRCode_ at 80 by 80.
            Image qrcodeImage = barcodeQRCode.getImage();
            qrcodeImage.setBorderColor(BaseColor.RED);
            qrcodeImage.setBackgroundColor(BaseColor.RED);
            qrcodeImage.setAlignment(Element.ALIGN_LEFT);
            // The true argument scales the image to fit the cell.
            PdfPCell qrCodeCell = new PdfPCell(qrcodeImage, true);
            qrCodeCell.setColspan(1);
            // A row span of 5 keeps column 0 taken in rows 0 to 4, so each of those rows has only
            // columns 1–4 left for the cells added after it.
            qrCodeCell.setRowspan(5);
            qrCodeCell.setPaddingTop(-7.0f);
            qrCodeCell.setBorder(-1);
            qrCodeCell.setHorizontalAlignment(4);
            qrCodeCell.setVerticalAlignment(0);
            table.addCell(qrCodeCell);

            PdfPCell ce = new PdfPCell();
            // 设置框线（0、-1==不显示）
            ce.setBorder(-1);
            // 水平居中
            ce.setHorizontalAlignment(Element.ALIGN_CENTER);
            ce.setVerticalAlignment(Element.ALIGN_CENTER);
            ce.setColspan(2);
            // The title covers columns 1–2 in rows 0 and 1.
            ce.setRowspan(2);
            // 设置表格行的内容，支持中文处理
            ce.setPhrase(new Paragraph(row.getString("CorpName_") + getTemplate().getFileName(), f16));
            table.addCell(ce);

            ce = new PdfPCell();
            ce.setBorder(-1);
            ce.setHorizontalAlignment(Element.ALIGN_RIGHT);
            ce.setVerticalAlignment(Element.ALIGN_CENTER);
            ce.setPhrase(new Paragraph(MyConfig.product().pdfSysName() + "  ISO-OD01-A4", f8));
            // The system label fills columns 3–4 and completes row 0.
            ce.setColspan(2);
            table.addCell(ce);

            ce = new PdfPCell();
            ce.setBorder(-1);
            ce.setHorizontalAlignment(Element.ALIGN_RIGHT);
            ce.setVerticalAlignment(Element.ALIGN_TOP);
            ce.setPaddingRight(-10);
            // The page number goes in column 3 of row 1, and the total-page image from
            // getTotalPage() goes in column 4, which completes that row.
            ce.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(ce);
            ce = new PdfPCell(Image.getInstance(getTotalPage()));
            ce.setBorder(-1);
            ce.setHorizontalAlignment(Element.ALIGN_RIGHT);
            ce.setPaddingRight(-5);
            table.addCell(ce);

            // b.设置单头备注信息
            ce = new PdfPCell();
            ce.setBorder(-1);
            ce.setColspan(2);
            // The head remark covers columns 1–2 in rows 2 to 4.
            ce.setRowspan(3);
            ce.setHorizontalAlignment(Element.ALIGN_CENTER);
            ce.setVerticalAlignment(Element.ALIGN_TOP);
            ce.setMinimumHeight(12);
            ce.setPhrase(new Paragraph(row.getString("HeadRemark"), f8));
            table.addCell(ce);

            // 设置条型码
            PdfContentByte content = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(row.getString("TBNo_")); //设置条形码的值
            code128.setBarHeight(12);       //高度
            Image image = code128.createImageWithBarcode(content,
                    null, null);

            ce = new PdfPCell();
            ce.setBorder(-1);
            ce.setColspan(2);
            // The barcode of TBNo_ covers columns 3–4 in rows 2 to 4; together with the QR code
            // and the remark this fills those rows, so the next cell starts row 5.
            ce.setRowspan(3);
            ce.setImage(image);
            table.addCell(ce);

            //c.设置下面内容信息
            ce = new PdfPCell();
            ce.setBorder(-1);
            // The QR code's span ends at row 4, so each of the four info lines (rows 5 to 8) can
            // take all five columns.
            ce.setColspan(5);
            ce.setHorizontalAlignment(Element.ALIGN_LEFT);
            ce.setVerticalAlignment(Element.ALIGN_CENTER);
            ce.setPhrase(new Paragraph(String.format(Lang.as("订货客户：%s  日期：%s  管理编号：%s      %s"),
                    row.getString("CusName_"), row.getFastDate("TBDate_"), row.getString("ManageNo_"), row.getString("SPCode_")), f10));
            table.addCell(ce);

            ce = new PdfPCell();
            ce.setBorder(-1);
            ce.setColspan(5);
            ce.setHorizontalAlignment(Element.ALIGN_LEFT);
            ce.setVerticalAlignment(Element.ALIGN_CENTER);
            ce.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s %s %s"),
                    row.getString("RecName_"), row.getString("Contact_"), row.getString("Tel1_")), f10));
            table.addCell(ce);

            ce = new PdfPCell();
            ce.setBorder(-1);
            ce.setColspan(5);
            ce.setHorizontalAlignment(Element.ALIGN_LEFT);
            ce.setVerticalAlignment(Element.ALIGN_CENTER);
            ce.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), row.getString("Address_")), f10));
            table.addCell(ce);

            ce = new PdfPCell();
            ce.setColspan(5);
            ce.setHorizontalAlignment(Element.ALIGN_LEFT);
            ce.setVerticalAlignment(Element.ALIGN_CENTER);
            ce.setBorder(-1);
            ce.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), row.getString("Remark_")), f10));
            table.addCell(ce);
            // The end index 9 is exclusive, so rows 0 to 8 are drawn, exactly the nine built
            // above; a new info line would need a larger end index to appear. This call also
            // relies on the total width set earlier.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Checked exceptions from setWidths, the barcode and QR images or Image.getInstance
            // are wrapped in ExceptionConverter because onEndPage cannot declare them.
            throw new ExceptionConverter(de);
        }
    }
}
