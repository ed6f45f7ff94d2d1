/*
 * Lays out a printed sales order as a PDF. The constructor fixes the page size, top margin and
 * file name. initColumns defines seven item columns read from the template's data set.
 * outputTableSum appends a totals row that lines up with those columns. outputReportFoot builds a
 * sign-off footer. onEndPage draws a header block with the page count and an order-number barcode.
 * Every part that prints header values reads them from the head row of the same template data set.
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

//云仓销售订单—报表输出
public class TranOWReport extends AbstractTranReport {

    public TranOWReport(HttpServletResponse response) {
        super(response);
        // The file name is reused by onEndPage, which appends it to the company name to form the
        // header title.
        getTemplate().setFileName(Lang.as("云仓销售订单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(279);
        // The large top margin leaves space at the top of the page for the header table that
        // onEndPage writes directly onto it.
        getTemplate().setMarginTop(138);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("it_", Lang.as("序"), 3));
        // The product column combines the Desc_ and Spec_ fields into a single left-aligned cell.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        template.addColumn(new NumberColumn("num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("ori_up_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("ori_amount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // Only quantity and amount are summed, so only those two columns get a total.
        sum.addField(new String[]{"num_", "ori_amount_"});
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label spans two columns, covering the index and product columns. The spans are then
        // 2+1+1+1+1+1 = 7, which matches the seven columns from initColumns.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        // Blank cells fill the unit and unit-price columns, so the amount total lands under the
        // amount column.
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("ori_amount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // The last blank cell fills the remark column and completes the row.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // The footer table has five equal columns: the remark row spans all five, and the sign-off
        // row has one caption per column.
        PdfPTable ftable = new PdfPTable(5);
        ftable.setWidthPercentage(100);
        ftable.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together stops iText from splitting this footer table across two pages.
        ftable.setKeepTogether(true);
        DataRow head = ds.head();
        // 第一尾行
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(2);
        cell.setColspan(5);
        // The first row shows the head's FootRemark text across the full width.
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        ftable.addCell(cell);
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        // The larger top padding sets the sign-off row apart from the remark above it. The same
        // cell object is reused for all five captions.
        cell.setPaddingTop(20);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        ftable.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        ftable.addCell(cell);
        // The salesperson, print user and order maker are filled into the captions from head
        // fields. Approval and stocking stay blank so they can be signed by hand.
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        ftable.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        ftable.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        ftable.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        // This padding and colspan stay set on the cell object, so the creation-time cell added
        // next inherits both.
        cell.setPaddingTop(6);
        cell.setColspan(4);
        ftable.addCell(cell);
        cell.setPhrase(new Paragraph(head.getString("create_time_"), getFont10()));
        ftable.addCell(cell);

        return ftable;
    }

    // 定义页头
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are rebuilt on every call. ps18 is actually 16 points, and ps8 and f8_1 share
            // the same settings.
            Font ps10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font ps8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font ps18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable headTab = new PdfPTable(4);

            headTab.getDefaultCell().setMinimumHeight(5);
            // The header's width equals the page width minus the left and right margins. The
            // widths 19, 15, 13 and 2 give the last column a narrow slot for the total-page image.
            headTab.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            headTab.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // The top row holds a right-aligned tag, made from a fixed prefix plus the configured
            // product's PDF system name.
            cell.setPhrase(new Paragraph("OW01-A4" + MyConfig.product().pdfSysName(), f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            headTab.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            // The title spans two columns and two rows. In the next row, columns one and two are
            // still occupied, so the barcode cell moves into columns three and four.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("corp_name_") + this.getTemplate().getFileName(), ps18));
            headTab.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page-number text is taken from the writer's current page number at the moment
            // the page ends.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), ps8));
            headTab.addCell(cell);

            // 增加总页数
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            headTab.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // The barcode cell spans two columns and two rows. That lets the HeadRemark cell take
            // columns one and two of the following row, beside the barcode.
            cell.setRowspan(2);
            // 单号条形码
            PdfContentByte cb1 = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // A Code 128 barcode is built from the order number tb_no_, with a bar height of 12.
            // It is drawn with the under-content layer and then placed as the cell's image.
            code128.setCode(head.getString("tb_no_"));
            code128.setBarHeight(12);
            Image image1 = code128.createImageWithBarcode(cb1, null, null);
            cell.setImage(image1);
            headTab.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), ps8));
            headTab.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);// 后面有4个列,因此可以设置4个列宽给它
            cell.setPadding(1);
            // Each of the last four rows spans all four columns and shows labelled head fields:
            // customer, date and warehouse; receiver and logistics number; address; remark.
            String content = String.format(Lang.as("结算客户：%s　日期：%s　仓别：%s"),
                    head.getString("cus_name_"), head.getFastDate("tb_date_"), head.getString("wh_code_"));
            cell.setPhrase(new Paragraph(content, ps10));
            headTab.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);// 后面有4个列,因此可以设置4个列宽给它
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　物流单号：%s"),
                            head.getString("rec_name_"),
                            head.getString("contact_"), head.getString("Tel1_"), head.getString("fast_mail_")),
                    ps10));
            headTab.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);// 后面有4个列,因此可以设置4个列宽给它
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"),
                    head.getString("Address_")), ps10));
            headTab.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);// 后面有4个列,因此可以设置4个列宽给它
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"),
                            head.getString("remark_")),
                    ps10));
            headTab.addCell(cell);

            // Rows 0 to 10 cover all eight rows built above. Because the table is written
            // directly, starting 20 units below the top edge at the left margin, it does not flow
            // with the body text.
            headTab.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // ExceptionConverter wraps checked exceptions as unchecked ones, which allows errors
            // from setWidths, Image.getInstance and the barcode to leave a method that declares no
            // exceptions.
            throw new ExceptionConverter(de);
        }
    }
}
