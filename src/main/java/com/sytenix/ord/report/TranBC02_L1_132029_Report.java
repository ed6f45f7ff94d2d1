/*
 * Renders a sales document as a PDF on a page size set by the constructor. initColumns declares
 * nine line-item columns, outputTableSum appends a totals row matching them, outputReportFoot adds
 * a remark and signature block, and onEndPage draws a nine-row header. All of these read the
 * template's single data set. The line rows feed the totals, and the head row supplies the header
 * text, barcode and footer names. The header sits outside the document flow at a fixed spot near
 * the top, and the body's top margin keeps clear of it.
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

public class TranBC02_L1_132029_Report extends AbstractTranReport {

    public TranBC02_L1_132029_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName("出货单报表(带单价、金额)-三联纸(推荐)");
        // Page width and height are set to 216 and 279 in the template's units. The 143 top margin
        // leaves room for the nine-row header that onEndPage draws.
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(279);
        getTemplate().setMarginTop(143);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // These nine columns fix the totals row layout: outputTableSum must supply colspans
        // summing to nine (2 + 7 × 1).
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

    /**
     * Totals Num_ and OriAmount_ over the line rows and appends one row. The label covers 序 and
     * 品名规格, the quantity total sits under 数量, and blanks sit under 单位 and 单价. The amount total
     * sits under 金额, and blanks fill 统一价, 件数 and 备注.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        // Alignment 0 is left, for the label only. Centre is set before the totals, and it
        // persists on the reused cell.
        cell.setHorizontalAlignment(0);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(1);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        // The reused cell still has colspan 2 from the label, so each later cell resets it to 1 to
        // keep within nine columns.
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Centre alignment is already set from the quantity cell. Setting it again here changes
        // nothing.
        cell.setHorizontalAlignment(1);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // These are the first two of three trailing blanks, filling 统一价 and 件数.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // This final blank fills 备注 and completes the nine-column row.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * Builds a five-column block. FootRemark from the head row spans the first row with a small
     * top padding. Five labels follow in one row: 审核, 备货, 业务, 打印 and 制单. A blank closing cell
     * comes last.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable reportFoot = new PdfPTable(5);
        reportFoot.setWidthPercentage(100);// 占页面宽度 100%
        reportFoot.setHorizontalAlignment(0);// 左对齐
        reportFoot.setKeepTogether(true);// 设置表格不会被跨页切割

        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(5);
        cell.setBorder(-1);
        cell.setPaddingTop(2F);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        reportFoot.addCell(cell);

        // Alignment and border were already set on this cell. The working change is the 20 top
        // padding, which leaves blank space above each of the five labels added next.
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(5);
        cell.setBorder(-1);
        cell.setPaddingTop(20F);

        // This goes back to single columns after the full-width remark, so the five labels share
        // one row.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        reportFoot.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        reportFoot.addCell(cell);

        // The 业务, 打印 and 制单 names come from SalesName, PrintUser_ and AppUser_ in the head row.
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), this.getFont10()));
        reportFoot.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        reportFoot.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        reportFoot.addCell(cell);

        // The closing blank cell spans four of the five columns and keeps the smaller 6 top
        // padding.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setPaddingTop(6F);
        cell.setColspan(4);
        reportFoot.addCell(cell);
        return reportFoot;
    }

    /**
     * Builds a four-column header table and writes it onto the writer's direct content, at the
     * left margin and 20 units below the page top. Only the page number varies per page; every
     * other field comes from the head row. Exceptions from setWidths, Image.getInstance or barcode
     * creation are rethrown wrapped in ExceptionConverter, because the method declares no checked
     * exceptions.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, 0);
            Font f8 = new Font(this.getChineseFont(), 8, 0);
            Font f8_1 = new Font(this.getChineseFont(), 8, 0);
            Font f18 = new Font(this.getChineseFont(), 16, 0);
            DataSet dataSet = getTemplate().dataSet();
            DataRow head = dataSet.head();

            PdfPTable reportHead = new PdfPTable(4);
            reportHead.getDefaultCell().setMinimumHeight(5F);        //设置单元格的高度
            // Page width minus both margins gives the body's printable width, so the header aligns
            // with the line table.
            float width = (document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate()
                    .getMarginRight());
            // An absolute total width is needed because writeSelectedRows places rows at fixed
            // coordinates.
            reportHead.setTotalWidth(width);
            // These relative widths total 49. On a width of 490, the columns come to 190, 150, 130
            // and 20.
            int[] widths = new int[]{19, 15, 13, 2};
            reportHead.setWidths(widths);

            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("ISO-BC02-L1" + "  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(2);
            cell.setColspan(4); //设置单元格占用的列数
            reportHead.addCell(cell);

            // The title covers columns one and two of rows one and two. This leaves columns three
            // and four of row one for the page-number text and the getTotalPage() image.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + Lang.as("销售单"), f18));
            reportHead.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(2); //右对齐
            cell.setVerticalAlignment(6);   //居底
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            reportHead.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            reportHead.addCell(cell);

            // This cell falls in columns three and four and spans rows two and three, to the right
            // of the title's lower half.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            // This is a Code 128 barcode of TBNo_ with a bar height of 12. Null colours keep the
            // library's default bar and text colours.
            Barcode128 barcode128 = new Barcode128();
            barcode128.setCode(head.getString("TBNo_"));
            barcode128.setBarHeight(12F);
            Image image = barcode128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            reportHead.addCell(cell);

            // This cell takes columns one and two of row three, next to the barcode's lower half.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setMinimumHeight(12F);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            reportHead.addCell(cell);

            // Each remaining cell spans all four columns, one row apiece: settlement, receiver
            // with tracking number, address, remark and payment terms.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1F);
            String text = String.format(Lang.as("结算客户：%s　日期：%s　仓别：%s　管理编号：%s"),
                    head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(text, f10));
            reportHead.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1F);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　物流单号：%s"),
                    head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_"),
                    head.getString("FastMail_")), f10));
            reportHead.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1F);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), f10));
            reportHead.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1F);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            reportHead.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1F);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), f10));
            reportHead.addCell(cell);

            // This is the end row index. The header's top edge sits 20 units below the paper edge
            // on each page this runs for.
            reportHead.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    (document.getPageSize().getHeight() - 20), writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
