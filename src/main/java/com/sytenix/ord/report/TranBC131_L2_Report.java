/*
 * Builds a delivery note PDF on a fixed 216 by 139 page. initColumns declares eleven body columns,
 * and outputTableSum appends a totals row with quantity and amount sums under them.
 * outputReportFoot adds a notice and two signature blocks. onEndPage draws a seven-row header on
 * the first page, with logo, title, barcode, fixed sender details, and customer and logistics
 * fields from the data set's head; later pages get only the page counter. Each call then resets
 * the document margins, so the large top margin set in the constructor applies only to the first
 * page.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.my.forms.ui.config.ImageConfig;

public class TranBC131_L2_Report extends AbstractTranReport {

    public TranBC131_L2_Report(HttpServletResponse response) {
        super(response);

        // The page size is fixed here rather than passed in; a top margin of 113 reserves room for
        // the tall first-page header that onEndPage writes above the body.
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
        this.getTemplate().setMarginTop(113);
        this.getTemplate().setMarginBottom(3);
        this.getTemplate().setMarginLeft(10);
        this.getTemplate().setMarginRight(10);
        this.getTemplate().setFileName(Lang.as("送货单"));
        // Setting the shared body font to 9 points affects every cell written with getFont10,
        // including the totals row and the footer below.
        this.getFont10().setSize(9);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // outputTableSum mirrors these eleven columns in order, so any change here needs matching
        // colspans in the totals row.
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        printTemplate.addColumn(new StringColumn("PartCode_", Lang.as("产品编码"), 7));
        printTemplate.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名及规格"), 11).setAlign("left"));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        printTemplate.addColumn(new NumberColumn("GoodUP_", Lang.as("单价"), 3));
        printTemplate.addColumn(new NumberColumn("Discount_", Lang.as("折扣"), 3));
        printTemplate.addColumn(new NumberColumn("OriUP_", Lang.as("折后价"), 4));
        printTemplate.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        printTemplate.addColumn(new StringColumn("ManageNoB", Lang.as("订单号"), 8).setAlign("left"));
        printTemplate.addColumn(new StringColumn("Remark_", Lang.as("备注"), 5).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every totals cell; the centre alignment set for the
        // quantity carries over to the blank cells that follow.
        PdfPCell datacell = this.createDataCell();
        // 计算总和，用于其它栏目输出
        SumRecord size = new SumRecord(getTemplate().dataSet());
        size.addField(new String[]{"Num_", "OriAmount_"});
        // run must come before the getDouble reads, which take the summed Num_ and OriAmount_ over
        // the template's data set.
        size.run();

        // 输出合计
        datacell.setHorizontalAlignment(Element.ALIGN_LEFT);
        datacell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // Colspan 4 covers 序, 产品编码, 品名及规格 and 单位; with the seven single cells after it the row
        // fills 4+7 = 11 columns. This puts the quantity under 数量 and the amount under 金额, with
        // blanks under 单价, 折扣, 折后价, 订单号 and 备注.
        datacell.setColspan(4);
        tableBody.addCell(datacell);

        // 输出数量合计
        datacell.setHorizontalAlignment(Element.ALIGN_CENTER);
        datacell.setPhrase(new Paragraph(Utils.formatFloat("#.##", size.getDouble("Num_")), this.getFont10()));
        datacell.setColspan(1);
        tableBody.addCell(datacell);

        // 跳过单价一栏
        datacell.setPhrase(new Paragraph("", this.getFont10()));
        datacell.setColspan(1);
        tableBody.addCell(datacell);

        // 跳过折扣一栏
        datacell.setPhrase(new Paragraph("", this.getFont10()));
        datacell.setColspan(1);
        tableBody.addCell(datacell);

        // 跳过折后价一栏
        datacell.setPhrase(new Paragraph("", this.getFont10()));
        datacell.setColspan(1);
        tableBody.addCell(datacell);

        // 输出金额合计
        datacell.setHorizontalAlignment(Element.ALIGN_CENTER);
        datacell.setPhrase(new Paragraph(Utils.formatFloat("#.##", size.getDouble("OriAmount_")), this.getFont10()));
        datacell.setColspan(1);
        tableBody.addCell(datacell);

        // 跳过订单号一栏
        datacell.setPhrase(new Paragraph("", this.getFont10()));
        datacell.setColspan(1);
        tableBody.addCell(datacell);

        // 跳过备注一栏
        datacell.setPhrase(new Paragraph("", this.getFont10()));
        datacell.setColspan(1);
        tableBody.addCell(datacell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataIn) {
        // Two columns let the two signature blocks sit side by side; keepTogether keeps the whole
        // foot on one page.
        PdfPTable reportFoot = new PdfPTable(2);
        reportFoot.setWidthPercentage(100);
        reportFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        reportFoot.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        // The notice spans both columns, so it forms a row of its own above the signatures.
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPhrase(new Paragraph(Lang.as("注：以上货品请核对数量，如有质量问题，请在三个工作日内通知本公司，逾期恕不负责。"), this.getFont10()));
        reportFoot.addCell(cell);

        // The same cell object is reused, so colspan must be set back to 1 here; otherwise each
        // signature cell would span the whole row.
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setBorder(PdfPCell.UNDEFINED);
        // The \r\n splits the label over two lines within the cell.
        cell.setPhrase(new Paragraph("送货单位及\r\n经手人(签章)：", this.getFont10()));
        reportFoot.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPhrase(new Paragraph("收货单位及\r\n经手人(签章)：", this.getFont10()));
        reportFoot.addCell(cell);
        return reportFoot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // title10 is 9 points here, the same as the body font set in the constructor.
            Font title10 = new Font(getChineseFont(), 9, Font.NORMAL);
            Font title8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font title18 = new Font(getChineseFont(), 18, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable title = new PdfPTable(5);
            title.getDefaultCell().setMinimumHeight(5);
            title.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The five columns share the width (page width minus side margins) in the ratio
            // 4:15:15:13:3.
            title.setWidths(new int[]{4, 15, 15, 13, 3});

            if (writer.getPageNumber() == 1) {
                // 首页头部，公司Logo，标题，日期
                PdfPCell pageNamecell = new PdfPCell();
                pageNamecell.setBorder(PdfPCell.UNDEFINED);
                // Row 1 spans all five columns: the report code, the system name from MyConfig and
                // a fixed number string, right-aligned.
                pageNamecell.setPhrase(new Paragraph("BC131-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", title8));
                pageNamecell.setColspan(5);
                pageNamecell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                title.addCell(pageNamecell);

                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                Image image = Image.getInstance(imageConfig.Report_214001_Logo());
                image.scaleAbsolute(55, 55);

                PdfPCell imagecell = new PdfPCell(image);
                imagecell.setBorder(PdfPCell.UNDEFINED);
                // The logo spans rows 2–4 in column 1, so rows 3 and 4 start filling from column
                // 2.
                imagecell.setRowspan(3);
                imagecell.setColspan(1);
                imagecell.setVerticalAlignment(Element.ALIGN_TOP);
                title.addCell(imagecell);

                PdfPCell titlecell = new PdfPCell();
                titlecell.setBorder(PdfPCell.UNDEFINED);
                titlecell.setHorizontalAlignment(Element.ALIGN_TOP);
                // The title takes columns 2–3 of row 2, leaving column 4 for the page number and
                // column 5 for the total-page image.
                titlecell.setColspan(2);
                titlecell.setRowspan(1);
                titlecell.setMinimumHeight(20);
                titlecell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), title18));
                title.addCell(titlecell);

                PdfPCell pageNumbercell = new PdfPCell();
                pageNumbercell.setBorder(PdfPCell.UNDEFINED);
                pageNumbercell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                pageNumbercell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), title8));
                title.addCell(pageNumbercell);

                Image total = Image.getInstance(getTotalPage());
                PdfPCell pageTotalcell = new PdfPCell(total);
                pageTotalcell.setBorder(PdfPCell.UNDEFINED);
                pageTotalcell.setRight(0);
                title.addCell(pageTotalcell);

                // 地址
                PdfPCell addresscell = new PdfPCell();
                addresscell.setBorder(PdfPCell.UNDEFINED);
                addresscell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                addresscell.setColspan(2);
                // The sender address and the contact numbers below are fixed text, not read from
                // head like the customer fields.
                addresscell.setPhrase(new Paragraph(Lang.as("地址：示例市示例区示例路1号"), title10));
                title.addCell(addresscell);

                // 条形码
                PdfPCell pageBarcodecell = new PdfPCell();
                pageBarcodecell.setBorder(PdfPCell.UNDEFINED);
                pageBarcodecell.setColspan(2);
                // The barcode fills columns 4–5 of rows 3 and 4, beside the address and phone
                // cells; the negative top padding lifts it toward the title row.
                pageBarcodecell.setRowspan(2);
                pageBarcodecell.setPaddingTop(-10);

                // 添加条形码
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                // The barcode encodes the slip number TBNo_ with bars 12 high.
                code128.setCode(head.getString("TBNo_"));
                code128.setBarHeight(12);
                Image imgCode = code128.createImageWithBarcode(cb, null, null);
                pageBarcodecell.setImage(imgCode);
                title.addCell(pageBarcodecell);

                // 电话
                PdfPCell telcell = new PdfPCell();
                telcell.setBorder(PdfPCell.UNDEFINED);
                telcell.setVerticalAlignment(Element.ALIGN_TOP);
                telcell.setColspan(2);
                telcell.setPhrase(new Paragraph("联系方式：13800000000/13900000000", title10));
                title.addCell(telcell);

                PdfPCell customercell = new PdfPCell();
                customercell.setBorder(PdfPCell.UNDEFINED);
                customercell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // Row 5 starts at column 1 again because the logo's span has ended: customer 2 +
                // contact 1 + mobile 2 = 5 columns.
                customercell.setColspan(2);
                customercell.setPaddingTop(5);
                customercell.setPhrase(new Paragraph(String.format(Lang.as("客户名称：%s"), head.getString("CusName_")), title10));
                title.addCell(customercell);

                // 联系人
                PdfPCell contactcell = new PdfPCell();
                contactcell.setBorder(PdfPCell.UNDEFINED);
                contactcell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                contactcell.setColspan(1);
                contactcell.setPhrase(new Paragraph(String.format(Lang.as("联系人：%s"), head.getString("Contact_")), title10));
                title.addCell(contactcell);

                PdfPCell telLcell = new PdfPCell();
                telLcell.setBorder(PdfPCell.UNDEFINED);
                telLcell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                telLcell.setColspan(2);
                telLcell.setPhrase(new Paragraph(String.format(Lang.as("手机号码：%s"), head.getString("Tel1_")), title10));
                title.addCell(telLcell);

                PdfPCell addressLcell = new PdfPCell();
                addressLcell.setBorder(PdfPCell.UNDEFINED);
                // Rows 6 and 7 each split 3 + 2: the customer address with the date, then the
                // logistics company with the waybill number.
                addressLcell.setColspan(3);
                addressLcell.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"), head.getString("Address_")), title10));
                title.addCell(addressLcell);

                // 日期
                PdfPCell datecell = new PdfPCell();
                datecell.setBorder(PdfPCell.UNDEFINED);
                datecell.setColspan(2);
                datecell.setPhrase(new Paragraph(String.format(Lang.as("日　期：%s"), head.getFastDate("TBDate_")), title10));
                title.addCell(datecell);

                // 物流公司
                PdfPCell logisticsCell = new PdfPCell();
                logisticsCell.setBorder(PdfPCell.UNDEFINED);
                logisticsCell.setColspan(3);
                logisticsCell.setPhrase(new Paragraph(String.format(Lang.as("物流公司：%s"), head.getString("Logistics_")), title10));
                title.addCell(logisticsCell);

                // 物流单号
                PdfPCell fastMailCell = new PdfPCell();
                fastMailCell.setBorder(PdfPCell.UNDEFINED);
                fastMailCell.setColspan(2);
                fastMailCell.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s"), head.getString("FastMail_")), title10));
                title.addCell(fastMailCell);

                // Seven rows are built and the range 0 to 10 covers them; the table's top sits 3
                // below the page's top edge, on the direct content, independent of the document
                // margins.
                title.writeSelectedRows(0, 10,
                        getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 3,
                        writer.getDirectContent());
            } else {
                // 非首页不标题
                PdfPCell pageNumbercell = new PdfPCell();
                pageNumbercell.setBorder(PdfPCell.UNDEFINED);
                pageNumbercell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                pageNumbercell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // Spanning 4 of 5 columns leaves the total-pages image in column 5, so that row is
                // complete.
                pageNumbercell.setColspan(4);
                pageNumbercell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), title8));
                title.addCell(pageNumbercell);

                Image total = Image.getInstance(getTotalPage());
                PdfPCell pageTotalcell = new PdfPCell(total);
                pageTotalcell.setBorder(PdfPCell.UNDEFINED);
                pageTotalcell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                pageTotalcell.setRight(0);
                title.addCell(pageTotalcell);

                // Only the one counter row exists here; it is placed 3 below the top edge, like
                // the first-page header.
                title.writeSelectedRows(0, 5, getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 3,
                        writer.getDirectContent());
            }

            // New margins take effect from the next page, so pages after the first use a top
            // margin of 10 in place of 113, since their header is one row.
            document.setMargins(10, 10, 10, 3);
        } catch (Exception de) {
            // Checked exceptions from images and barcodes are rethrown as the unchecked
            // ExceptionConverter, because this override cannot declare them.
            throw new ExceptionConverter(de);
        }
    }
}
