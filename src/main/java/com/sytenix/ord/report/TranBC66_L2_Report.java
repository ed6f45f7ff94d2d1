/*
 * Sets up and draws a sales-order PDF on a 216 by 139 page with a wider grid that also shows unit
 * price, amount, list price and package count. The hooks read the template's data set: its rows
 * feed the nine grid columns and the quantity and amount totals, and its head row fills the
 * closing sign-off block and the header drawn at the end of each page. The header is written at an
 * absolute position inside the 110 top margin set in the constructor, so the header's height and
 * that margin have to stay in step.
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

public class TranBC66_L2_Report extends AbstractTranReport {

    /**
     * Only the top margin is set here, at 110, which is less than the header table's rows plus its
     * 3 offset from the page top would need if it grew.
     */
    public TranBC66_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(110);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 4));
        template.addColumn(new NumberColumn("PackageNum_", Lang.as("件数"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // Both Num_ and OriAmount_ are registered before run(), which must come before either
        // getDouble call.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        // 品名规格
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        // 数量
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 单位
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 单价
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 金额
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Prints the OriAmount_ total with at most two decimals, following the "#.##" pattern.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 统一价
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 件数
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 备注
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(2);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        // The top padding of 20 leaves writing space above the sign-off labels. The same cell is
        // reused for all five labels, each with colspan 1.
        cell.setPaddingTop(20);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(
                Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(
                Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(
                Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        // A last empty cell spanning four columns, with its padding cut to 6, is added after the
        // sign-off row to leave extra space below it.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(4);
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font2 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font3 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // Total width is the page width minus both side margins, split 19:15:11:2 (47 parts).
            // For example, a usable width of 470 gives columns of 190, 150, 110 and 20.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 11, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("ISO-BC66-L2  " + MyConfig.product().pdfSysName() + " 000-0000-0000", font2));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // The title covers two columns and two rows, so the next two cells, the page number
            // and the total-page image, complete this row on the right.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), font3));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // The value 2 is iText's right-alignment constant, the same as Element.ALIGN_RIGHT.
            cell.setHorizontalAlignment(2);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font1));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0f);
            table.addCell(cell);

            // Places a Code 128 barcode of TBNo_ with bars 14 high in the right half, spanning
            // four rows. The content byte is needed to render the image.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(4);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 barcode128 = new Barcode128();
            barcode128.setCode(head.getString("TBNo_"));
            barcode128.setBarHeight(14);
            Image image = barcode128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            // The minimum height of 12 holds this row open even when HeadRemark is blank.
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font1));//总备注
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            String str = String.format(Lang.as("结算客户：%s　日期：%s　仓别：%s　管理编号：%s　"), head.getString("CusName_")
                    , head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(str, font));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // Receiver name, contact and phone take the left half, and the tracking number in the
            // next cell takes the right half, so the two share one line.
            cell.setColspan(2);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s"), head.getString("RecName_")
                    , head.getString("Contact_"), head.getString("Tel1_")), font));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(
                    Lang.as("物流单号：%s"), head.getString("FastMail_")), font));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(
                    Lang.as("收货地址：%s"), head.getString("Address_")), font));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), font));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), font));
            table.addCell(cell);
            // The end row is exclusive, so rows 0 to 9 are written. The table is placed at the
            // left margin with its top 3 below the page top. Any row added above needs this end
            // value raised.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft()
                    , document.getPageSize().getHeight() - 3f, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
