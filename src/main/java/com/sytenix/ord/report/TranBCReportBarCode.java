/*
 * Prints material identification labels as a PDF, one table-based label for each package of each
 * detail row in the print template's dataset. The head row supplies order-wide fields (customer,
 * sales code, date) and each fetched body row supplies part, quantity and description data. For
 * each body row, PackageNum_ rounded up gives the number of labels, and the last label carries
 * only the fractional remainder of a package. Each label gets a package ID made of the sales code,
 * the date and a five-digit sequence shared across all rows, shown as a Code 128 barcode and
 * repeated inside a QR code placed at a fixed page position.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.ThreadLocalRandom;

import site.diteng.common.my.forms.ui.config.FontConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;

public class TranBCReportBarCode extends PrintTemplate {

    /**
     * Page height is greater than width, so the page is portrait, and the side margins are zero so
     * the table's width percentage alone sets the side spacing.
     */
    public TranBCReportBarCode() {
        final int height = 110; // 高
        final int width = 70; // 宽
        setPageWidth(width);
        setPageHeight(height);
        setMarginTop(12f);
        setMarginBottom(12f);
        setMarginLeft(0f);
        setMarginRight(0f);
        setFileName(Lang.as("物料标示卡打印"));
    }

    /**
     * Builds the whole document in one pass: the outer loop walks the body rows and the inner loop
     * adds one table plus one QR image for each label.
     */
    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        // 字体
        BaseFont bfChinese = BaseFont.createFont(FontConfig.Alibaba_PuHuiTi(),
                BaseFont.IDENTITY_H, false);
        // Every font comes from the same base font, which is loaded with IDENTITY_H encoding so
        // Chinese text renders; the last argument false means the font is not embedded.
        Font f12_blod = new Font(bfChinese, 12, Font.BOLD);
        Font f8 = new Font(bfChinese, 8, Font.NORMAL);
        Font f8_blod = new Font(bfChinese, 8, Font.BOLD);
        Font f9_blod = new Font(bfChinese, 9, Font.BOLD);
        Font f7= new Font(bfChinese, 7, Font.NORMAL);
        Font f6 = new Font(bfChinese, 6, Font.NORMAL);

        // 订单数据
        DataSet dataOut = this.dataSet();
        // Head fields are read once and used unchanged on every label, while the body fields
        // change with each fetch.
        DataRow head = dataOut.head();
        Datetime tbDate = head.getDatetime("TBDate_");

        // MM月dd日 换行 yyyy年 生产日期
        String simpleDate = tbDate.format("yyyyMMdd");
        // Rearranges the yyyyMMdd string into month and day, a line break, then year, by taking
        // characters 4-6, 6 onward and 0-4. The fragments pass through Lang.as, so the unit words
        // may be translated.
        String strDate = simpleDate.substring(4, 6) + Lang.as("月") + simpleDate.substring(6) + Lang.as("日\n")
                + simpleDate.substring(0, 4) + Lang.as("年");

        // 包装ID末5位：随机起点后逐张递增
        int pkgSeq = ThreadLocalRandom.current().nextInt(100000);
        // 遍历生成PDF
        for (boolean moreData = dataOut.fetch(); moreData; moreData = dataOut.fetch()) {
            // Label count is the package count rounded away from zero: a PackageNum_ of 2.5 gives
            // 3 labels and 2.0 gives 2. Zero or negative values give no labels for the row.
            double doubleNumber = dataOut.getDouble("PackageNum_");
            BigDecimal num1 = BigDecimal.valueOf(doubleNumber);
            BigDecimal upNumber = num1.setScale(0, RoundingMode.UP);
            int number = upNumber.intValue();
            BigDecimal downNumber = num1.setScale(0, RoundingMode.DOWN);
            BigDecimal floatNumber = num1.subtract(downNumber);
            // True only when the package count has a positive fractional part. For 2.5 the
            // remainder is 0.5, and that remainder later scales the last label's quantity.
            boolean hasDecimal = floatNumber.compareTo(BigDecimal.ZERO) == 1;
            // 物品描述
            String desc = dataOut.getString("Desc_");
            // For one specific brand, drops everything up to and including the first space. If
            // there is no space, indexOf returns -1 and substring(0) keeps the whole text.
            if (Lang.as("奋达").equals(dataOut.getString("Brand_"))) {
                int index = desc.indexOf(" ");// 截取空格后的字符串
                desc = desc.substring(index + 1);
            }

            // Caps the description at 27 characters, which keeps the name cell to a bounded amount
            // of text.
            if (desc.length() > 27) {
                desc = desc.substring(0, 27);
            }

            // 根据客户获取生产商编码
            String firmCode;
            // One specific customer code gets the row's part code as the manufacturer code, and
            // every other customer gets the head's ERP sales code.
            if ("C00014".equals(head.getString("CusCode_")))
                firmCode = dataOut.getString("PartCode_");
            else
                firmCode = head.getString("ERPSalesCode_");

            // 每次循环生成一张标签
            for (int i = 0; i < number; i++) {
                // Three columns with relative widths 17:38:20. Cells fill left to right, and a
                // cell with a rowspan reserves its column in the following rows, so each of those
                // rows only needs two new cells. The order of the addCell calls therefore decides
                // the layout, and inserting or removing a cell shifts everything after it.
                PdfPTable table = new PdfPTable(3);
                // 右边、左边边距
                table.setWidthPercentage(90);
                table.getDefaultCell().setMinimumHeight(8f);
                // 宽度
                table.setWidths(new int[]{17, 38, 20});

                // 单张标签唯一码
                String pkgId = head.getString("ERPSalesCode_") + simpleDate + String.format("%05d", pkgSeq);
                // The sequence wraps after 99999 back to 0. This keeps it within the five digits
                // that %05d pads to, so a start of 99998 yields the suffixes 99998, 99999, 00000.
                pkgSeq = (pkgSeq + 1) % 100000;

                // Rate1_ is the number of pieces in one full package and is printed on every full
                // label.
                BigDecimal rate = dataOut.getBigDecimal("Rate1_"); //箱 --->PCS
                // On the last label of a fractional count, the quantity is the remainder times the
                // rate: with PackageNum_ 2.5 and Rate1_ 100, the labels read 100, 100 and 50.
                if (i == number - 1 && hasDecimal){
                    rate = floatNumber.multiply(rate);
                }
                // intValue truncates toward zero, so a remainder of 0.5 with a rate of 33 prints
                // 16, not 16.5.
                int rate2 = rate.intValue(); //箱 --->PCS

                PdfPCell col7 = new PdfPCell();
                col7.setPhrase(new Paragraph(Lang.as("物料标示卡"), f12_blod)); // 物料标示卡
                col7.setHorizontalAlignment(Element.ALIGN_CENTER);
                col7.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col7.setColspan(3);// 合并3列
                table.addCell(col7);
                // 生产商编码
                PdfPCell col8 = new PdfPCell();
                col8.setPhrase(new Paragraph(Lang.as("生产商编码"), f7)); // 生产商编码
                col8.setHorizontalAlignment(Element.ALIGN_CENTER);
                col8.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col8.setFixedHeight(17f);
                col8.setColspan(1);
                table.addCell(col8);
                PdfPCell col9 = new PdfPCell();
                col9.setPhrase(new Paragraph(firmCode, f8)); // 生产商编码的值
                col9.setHorizontalAlignment(Element.ALIGN_CENTER);
                col9.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col9.setColspan(1);
                table.addCell(col9);
                // 空白单元格，竖跨3行
                PdfPCell col2 = new PdfPCell();
                // An empty cell that occupies column three of the manufacturer-code,
                // production-date and batch rows, leaving those rows two cells each.
                col2.setRowspan(3);
                col2.setPaddingTop(1);
                col2.setPaddingLeft(1);
                col2.setPaddingRight(1);


                table.addCell(col2);
                //生产日期
                PdfPCell col30 = new PdfPCell();
                col30.setPhrase(new Paragraph(Lang.as("生产日期"), f8)); // 生产日期
                col30.setHorizontalAlignment(Element.ALIGN_CENTER);
                col30.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col30.setFixedHeight(17f);
                col30.setColspan(1);
                table.addCell(col30);
                PdfPCell col31 = new PdfPCell();
                col31.setPhrase(new Paragraph(simpleDate, f8)); // 生产日期的值
                col31.setHorizontalAlignment(Element.ALIGN_CENTER);
                col31.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col31.setColspan(1);
                table.addCell(col31);

                //生产批次
                PdfPCell col32 = new PdfPCell();
                col32.setPhrase(new Paragraph(Lang.as("生产批次"), f8)); // 生产批次
                col32.setHorizontalAlignment(Element.ALIGN_CENTER);
                col32.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col32.setFixedHeight(17f);
                col32.setColspan(1);
                table.addCell(col32);
                PdfPCell col33 = new PdfPCell();
                // The batch value is the same yyyyMMdd string as the production date.
                col33.setPhrase(new Paragraph(simpleDate, f8)); // 生产批次的值
                col33.setHorizontalAlignment(Element.ALIGN_CENTER);
                col33.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col33.setColspan(1);
                table.addCell(col33);

                // 供应商
                PdfPCell col10 = new PdfPCell();
                col10.setPhrase(new Paragraph(Lang.as("供应商"), f8)); // 供应商
                col10.setHorizontalAlignment(Element.ALIGN_CENTER);
                col10.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col10.setFixedHeight(19f);
                col10.setColspan(1);
                table.addCell(col10);
                PdfPCell col11 = new PdfPCell();
                // The supplier is fixed text, set in the smallest font, rather than a value from
                // the data.
                col11.setPhrase(new Paragraph(Lang.as("示例材料公司"), f6)); // 供应商值
                col11.setHorizontalAlignment(Element.ALIGN_CENTER);
                col11.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col11.setColspan(1);
                table.addCell(col11);
                // 生产日期
                PdfPCell col5 = new PdfPCell();
                col5.setPhrase(new Paragraph(strDate, f8)); // 生产日期
                col5.setHorizontalAlignment(Element.ALIGN_CENTER);
                col5.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col5.setColspan(1);
                // Spans the supplier and customer rows in column three and shows the two-line
                // month/day and year form of the date.
                col5.setRowspan(2);
                table.addCell(col5);

                PdfPCell col112 = new PdfPCell();
                col112.setPhrase(new Paragraph(Lang.as("客户"), f8)); // 客户
                col112.setHorizontalAlignment(Element.ALIGN_CENTER);
                col112.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col112.setFixedHeight(19f);
                col112.setColspan(1);
                table.addCell(col112);
                PdfPCell col122 = new PdfPCell();
                col122.setPhrase(new Paragraph(head.getString("CusFullName_"), f8)); // 客户全称
                col122.setHorizontalAlignment(Element.ALIGN_CENTER);
                col122.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col122.setColspan(1);
                table.addCell(col122);

                // 采购单号
                PdfPCell col6 = new PdfPCell();
                col6.setPhrase(new Paragraph(Lang.as("采购单号"), f8)); // 采购单号
                col6.setHorizontalAlignment(Element.ALIGN_CENTER);
                col6.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col6.setFixedHeight(19f);
                col6.setColspan(1);
                table.addCell(col6);
                PdfPCell col13 = new PdfPCell();
                col13.setPhrase(new Paragraph(dataOut.getString("ManageNoB"), f8_blod)); // 采购单号的值
                col13.setHorizontalAlignment(Element.ALIGN_CENTER);
                col13.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col13.setColspan(1);
                table.addCell(col13);

                // ROHS
                PdfPCell col22 = new PdfPCell();
                col22.setPhrase(new Paragraph("RoHS", f12_blod)); // ROHS
                col22.setHorizontalAlignment(Element.ALIGN_CENTER);
                col22.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col22.setColspan(1);
                // Spans the purchase-order and part-code rows in column three.
                col22.setRowspan(2);
                table.addCell(col22);
                //物料编码
                PdfPCell col3 = new PdfPCell();
                col3.setPhrase(new Paragraph(Lang.as("物料编码"), f8)); // 物料编码
                col3.setHorizontalAlignment(Element.ALIGN_CENTER);
                col3.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col3.setFixedHeight(19f);
                col3.setColspan(1);
                table.addCell(col3);
                PdfPCell col14 = new PdfPCell();
                col14.setPhrase(new Paragraph(dataOut.getString("PartCode_"), f8_blod)); // 物料编码的值
                col14.setHorizontalAlignment(Element.ALIGN_CENTER);
                col14.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col14.setColspan(1);

                table.addCell(col14);
                //物料名称
                PdfPCell col15 = new PdfPCell();
                col15.setPhrase(new Paragraph(Lang.as("物料名称"), f8)); // 物料名称
                col15.setHorizontalAlignment(Element.ALIGN_CENTER);
                col15.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col15.setFixedHeight(30f);
                col15.setColspan(1);
                table.addCell(col15);
                PdfPCell col16 = new PdfPCell();
                // Uses the trimmed, length-capped description from above, in the largest body
                // font.
                col16.setPhrase(new Paragraph(desc, f9_blod)); //物料描述
                col16.setHorizontalAlignment(Element.ALIGN_CENTER);
                col16.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col16.setColspan(1);

                table.addCell(col16);

                PdfPCell col19 = new PdfPCell();
                // Fills column three of the name row. Without it the next label cell would move
                // into this row and shift the rest of the table.
                col19.setPhrase(new Paragraph("", f8));
                col19.setColspan(1);
                table.addCell(col19);
                //规格型号
                PdfPCell col17 = new PdfPCell();
                col17.setPhrase(new Paragraph(Lang.as("规格型号"), f8)); // 规格型号
                col17.setHorizontalAlignment(Element.ALIGN_CENTER);
                col17.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col17.setFixedHeight(18f);
                col17.setColspan(1);
                table.addCell(col17);
                PdfPCell col12 = new PdfPCell();
                col12.setPhrase(new Paragraph(dataOut.getString("Spec_"), f8)); // 规格型号的值
                col12.setHorizontalAlignment(Element.ALIGN_CENTER);
                col12.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col12.setColspan(1);
                table.addCell(col12);

                // The logo is loaded again for every label.
                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                Image img = Image.getInstance(imageConfig.Report_214009_Logo());
                img.scaleAbsolute(37, 37);// 设置图片大小（37*37）
                img.setAlignment(Element.ALIGN_CENTER);

                // With fit set to true the cell scales the image to fit the cell, so the cell's
                // 36-unit fixed height and padding can change the 37 by 37 size set above.
                PdfPCell col18 = new PdfPCell(img, true);
                col18.setRowspan(2);
                col18.setHorizontalAlignment(Element.ALIGN_CENTER);
                col18.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col18.setFixedHeight(36f);
                col18.setPaddingTop(1f);
                col18.setPaddingBottom(1f);
                table.addCell(col18);
                PdfPCell col23 = new PdfPCell();
                col23.setPhrase(new Paragraph(Lang.as("数量/单位"), f8)); // 数量
                col23.setHorizontalAlignment(Element.ALIGN_CENTER);
                col23.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col23.setFixedHeight(18f);
                col23.setColspan(1);
                table.addCell(col23);
                PdfPCell col24 = new PdfPCell();
                // Shows the possibly reduced quantity followed by the row's unit.
                col24.setPhrase(new Paragraph(String.format("%s %s", rate2, dataOut.getString("Unit_")), f8));
                col24.setHorizontalAlignment(Element.ALIGN_CENTER);
                col24.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col24.setColspan(1);
                table.addCell(col24);

                PdfPCell col25 = new PdfPCell();
                col25.setPhrase(new Paragraph("PKG ID", f8)); // 包装ID
                col25.setHorizontalAlignment(Element.ALIGN_CENTER);
                col25.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col25.setFixedHeight(28f);
                col25.setColspan(1);
                table.addCell(col25);

                PdfPCell col26 = new PdfPCell();
                // The barcode spans columns two and three of the package-ID row.
                col26.setColspan(2);// 合并2列
                col26.setRowspan(1);

                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                code128.setCode(pkgId);
                code128.setBarHeight(12f);
                // Null bar and text colors mean the default black, and the encoded text is printed
                // under the bars.
                Image pkgImage = code128.createImageWithBarcode(cb, null, null);
                col26.setImage(pkgImage);
                table.addCell(col26);

                PdfPCell col27 = new PdfPCell();
                col27.setPhrase(new Paragraph(Lang.as("有效期"), f8)); // 有效期
                col27.setHorizontalAlignment(Element.ALIGN_CENTER);
                col27.setVerticalAlignment(Element.ALIGN_MIDDLE);
                col27.setFixedHeight(18f);
                col27.setColspan(1);
                table.addCell(col27);
                PdfPCell col28 = new PdfPCell();
                col28.setPhrase(new Paragraph(Lang.as("一年"), f8)); // 一年
                col28.setHorizontalAlignment(Element.ALIGN_CENTER);
                col28.setVerticalAlignment(Element.ALIGN_MIDDLE);
                // The validity text spans both remaining columns, so this row has just two cells.
                col28.setColspan(2);// 合并2列
                table.addCell(col28);

                PdfPCell col29 = new PdfPCell();
                col29.setPhrase(new Paragraph(" ", f8));
                // This row and the next are borderless blank rows spanning all three columns,
                // adding space below the table.
                col29.setBorder(Rectangle.UNDEFINED);
                col29.setColspan(3);// 合并3列
                table.addCell(col29);

                //空白
                PdfPCell col40 = new PdfPCell();
                col40.setPhrase(new Paragraph(" ", f8));
                col40.setBorder(Rectangle.UNDEFINED);
                col40.setColspan(3);// 合并3列
                table.addCell(col40);

                // 添加到PDF
                document.add(table);

                // 二维码
                String barCode = String.format("P%s|Q%s|M%s|D%s|L%s|K%s|S%s", dataOut.getString("PartCode_"),
                        rate2, head.getString("ERPSalesCode_"), simpleDate, simpleDate, dataOut.getString("ManageNoB"), pkgId);
                //参数依次为二维码内容、宽度、高度
                BarcodeQRCode qrcode = new BarcodeQRCode(barCode, 50, 50, null);

                // The QR payload joins P part code, Q quantity, M sales code, D and L both set to
                // the date, K purchase-order number and S package ID with vertical bars. For part
                // A1, quantity 50 and order PO1 it starts "PA1|Q50|M", then continues with the
                // sales code.
                Image image = qrcode.getImage();
                image.setBorderColor(BaseColor.RED);
                image.setBackgroundColor(BaseColor.RED);
                image.setAlignment(Element.ALIGN_CENTER);
                // The absolute position places the QR code at the same page coordinates on every
                // page, whatever the table's flow position.
                image.setAbsolutePosition(135F, 227F);
                image.setBorder(Image.BOX);
                // Scaling happens after the position is set, so the lower-left corner stays put
                // and the image grows to 60 by 60.
                image.scaleAbsolute(60, 60);
                document.add(image);
            }
        }
    }

}
