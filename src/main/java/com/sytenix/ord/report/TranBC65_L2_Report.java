/*
 * Sets up and draws a sales-order PDF on a 216 by 139 page. Four hooks each build one part of it:
 * the detail grid columns, a total row under the grid, a closing block with remarks and sign-off
 * names, and a header stamped at the end of every page. All of them read the template's data set.
 * Its head row supplies the order-level fields, and its rows feed the grid and the totals. The
 * header is drawn at a fixed spot inside the large top margin that the constructor sets.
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

public class TranBC65_L2_Report extends AbstractTranReport {

    /**
     * Page size and margins go on the shared template before any output. The top margin of 125
     * leaves room for the header table that onEndPage writes downward from 10 below the page top.
     */
    public TranBC65_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(125);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18).setAlign("center"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 4));
        template.addColumn(new StringColumn("CWCode_", Lang.as("发货仓别"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // SumRecord is given Num_ and OriAmount_, and run() must come before getDouble reads a
        // total.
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
        // 统一价
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 发货仓别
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
        // Asks iText to keep this block from being split across a page break when it fits on one
        // page.
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(3);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingBottom(3);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        table.addCell(cell);

        // A new cell is used here so the labels do not inherit the remark cell's 3-point top
        // padding or its five-column span. It is then reused with colspan 1, so these five cells
        // fill the second row exactly.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(8);
        cell.setPaddingBottom(2);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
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
            table.getDefaultCell().setMinimumHeight(5);// cell的高度
            // Total width is the page width minus both side margins, and setWidths splits it
            // 19:15:13:2. For example, a usable width of 490 gives columns of 190, 150, 130 and
            // 20.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell = new PdfPCell();
            cell.setPaddingTop(0);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("BC65-L2  " + MyConfig.product().pdfSysName() + " 000-0000-0000", font2));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // The title spans two columns and two rows. The page number and total-page image
            // therefore take the last two columns of this row, and the barcode cell that follows
            // lands in the free right half of the next row.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), font3));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font1));
            table.addCell(cell);

            // The image from getTotalPage() sits directly after the "第N页 ," text, so the two read
            // as one page counter.
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0f);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            // Builds a Code 128 barcode of the order number TBNo_ with a bar height of 12.
            // createImageWithBarcode needs the content byte to build the image, and the two null
            // colour arguments leave the default colours.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 barcode128 = new Barcode128();
            barcode128.setCode(head.getString("TBNo_"));
            barcode128.setBarHeight(12);
            Image image = barcode128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            // The minimum height of 12 keeps this row open even when HeadRemark is empty.
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font1));//总备注
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // The negative top padding pulls the settlement line up toward the barcode rows above
            // it.
            cell.setPaddingTop(-6);
            String str = String.format(Lang.as("结算客户：%s　日期：%s　仓别：%s　管理编号：%s"), head.getString("CusName_")
                    , head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(str, font));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　物流单号：%s")
                    , head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_")
                    , head.getString("FastMail_")), font));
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
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), font));
            table.addCell(cell);
            // The end row is exclusive, so 0 to 9 writes all nine rows built above. The table's
            // top edge is placed at the left margin, 10 below the page top. Adding a row above
            // would need this end value raised.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft()
                    , document.getPageSize().getHeight() - 10f, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
