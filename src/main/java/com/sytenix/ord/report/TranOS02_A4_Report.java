/*
 * Renders a shipping document PDF on a page set to 216 by 279 with a deep top margin. onEndPage
 * draws the page header at a fixed position: code line, title, page count, barcode, customer,
 * address, remark and payment lines. initColumns defines nine detail columns. outputTableSum
 * appends a totals row for quantity and amount that must fill exactly those nine columns.
 * outputReportFoot builds a keep-together signature block from head fields.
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

public class TranOS02_A4_Report extends AbstractTranReport {

    /**
     * The top margin of 145 reserves room for the multi-line header that onEndPage writes starting
     * 20 points below the top edge.
     */
    public TranOS02_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("出货单"));

        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(279);
        getTemplate().setMarginTop(145);
    }

    /**
     * There are nine columns, and their order fixes the cell sequence in outputTableSum.
     * ComplexColumn shows Desc_ and Spec_ together in one column, left-aligned.
     */
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("it_", Lang.as("序"), 3));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("left"));
        template.addColumn(new NumberColumn("num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("ori_up_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("ori_amount_", Lang.as("金额"), 4));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 4));
        template.addColumn(new NumberColumn("PackageNum_", Lang.as("件数"), 4));
        template.addColumn(new StringColumn("remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    /**
     * Sums num_ and ori_amount_ over the template's data set and writes one row whose spans total
     * nine: a two-column label over it_ and the description, then quantity, two blanks, amount,
     * and three blanks. Adding or reordering columns in initColumns requires the same change here,
     * or the row will not line up. One cell object is reused, relying on addCell copying it.
     */
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        // 汇总金额等字段
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"num_", "ori_amount_"});
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Totals keep at most two decimals: 10.5 prints as "10.5" and 8.0 as "8".
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("ori_amount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * Five-column foot table kept together so it does not split across pages. Row one is
     * FootRemark across all five columns. Row two holds five labels, three of them filled from
     * SalesName, PrintUser_ and AppUser_. The remaining cells hold a blank spacer and
     * create_time_.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = dataSet.head();

        // 表脚：备注
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(2);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        table.addCell(cell);

        // 表脚：审核
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        // The 20-point top padding set here carries over to all five signature cells, because the
        // same cell object is changed and added again.
        cell.setPaddingTop(20);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);

        // 表脚：备货
        cell.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        table.addCell(cell);

        // 表脚：业务
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), this.getFont10()));
        table.addCell(cell);

        // 表脚：打印
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);

        // 表脚：制单
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        // From here the reused cell has 6-point padding and a span of 4, and both settings stay in
        // effect for the create_time_ cell added after it.
        cell.setPaddingTop(6);
        cell.setColspan(4);
        table.addCell(cell);

        // 表脚：时间
        cell.setPhrase(new Paragraph(head.getString("create_time_"), this.getFont10()));
        table.addCell(cell);

        return table;
    }


    /**
     * Draws the page header with absolute coordinates across the printable width, reading the head
     * row from the template's data set. The page number comes from the writer at the time of the
     * call. The total page count is inserted as an image built from getTotalPage().
     */
    public void onEndPage(PdfWriter writer, Document doc) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            table.setTotalWidth(doc.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());

            // 宽度设置
            table.setWidths(new int[]{19, 15, 13, 2});

            // 行一
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // A right-aligned line across all four columns. It joins a fixed prefix, the product's
            // pdfSysName from MyConfig, and a fixed suffix.
            cell.setPhrase(new Paragraph("ISO-OS02-A4" + MyConfig.product().pdfSysName() + " 000-0000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 行二
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            // Spanning two rows and two columns, the title blocks the left half of the next row as
            // well.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("corp_name_") + getTemplate().getFileName(), f18));
            table.addCell(cell);

            // 页数
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            // 总页数
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // 行三
            // 条码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // The title above still occupies the left two columns of this row. So this barcode
            // lands in the two right-hand columns, under the page number, and spans into the
            // following row. HeadRemark then fills the left two columns of that following row.
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes tb_no_ as a Code 128 barcode with bars 12 units high. The null colour
            // arguments leave iText's default colours.
            code128.setCode(head.getString("tb_no_"));
            code128.setBarHeight(12);
            Image img = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(img);
            table.addCell(cell);

            // 表头1
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12f);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);

            // 行四
            // 表头2
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // Full-width line with the settlement customer, the tb_date_ value read with
            // getFastDate, and wh_code_. The lines that follow, one per cell, are the receiving
            // contact, the address, the remark and PayType.
            String precontent = String.format(Lang.as("结算客户：%s　日期：%s　仓别：%s"),
                    head.getString("cus_name_"), head.getFastDate("tb_date_"), head.getString("wh_code_"));
            cell.setPhrase(new Paragraph(precontent, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　物流单号：%s"),
                    head.getString("rec_name_"), head.getString("contact_"), head.getString("Tel1_"),
                    head.getString("fast_mail_")), f10));
            table.addCell(cell);

            // 表头4
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell);

            // 表头5
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("remark_")), f10));
            table.addCell(cell);

            // 表头6
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), f10));
            table.addCell(cell);

            // 写入页面
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
                    doc.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // Any failure while building the header, such as a bad image or barcode, is rethrown
            // as iText's unchecked ExceptionConverter, because this method declares no checked
            // exceptions.
            throw new ExceptionConverter(e);
        }
    }

}
