/*
 * Lays out a back-order PDF for a sales order. Each order line gets one row with ordered, shipped
 * and still-owed quantities and the owed amount. A totals row, a signature foot and a header
 * redrawn on every page complete it. The overrides are hooks of AbstractTranReport: initColumns
 * defines the body columns, outputTableSum adds the totals row, outputReportFoot builds the foot
 * and onEndPage draws the header. The totals, foot and header all read the dataset held by the
 * template, whose head supplies customer and document fields and whose rows are summed for the
 * totals.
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

public class LackODReport extends AbstractTranReport {

    public LackODReport(HttpServletResponse response) {
        super(response);
        // The file name is reused in onEndPage as the title after the company name.
        getTemplate().setFileName(Lang.as("欠货单"));
        // The 133pt top margin leaves room for the header table that onEndPage draws from 20pt
        // below the page top; a header taller than this band would overlap the body rows.
        getTemplate().setMarginTop(133F);
    }

    /**
     * Columns print in the order they are added, and the trailing number is each column's width
     * share. The shares are 2+20+4+4+4+3+3+5+10 = 55 units, so the name and spec column takes
     * 20/55 of the row.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // 行序列
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // 品名规格(组合列)
        ComplexColumn col = new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20);
        col.setAlign("left");
        template.addColumn(col);
        // 订货量
        template.addColumn(new NumberColumn("Num_", Lang.as("订货量"), 4));
        // 已出量
        template.addColumn(new NumberColumn("OutNum_", Lang.as("已出量"), 4));
        // 欠货量
        template.addColumn(new NumberColumn("OweNum_", Lang.as("欠货量"), 4));
        // 计量单位
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        // 单价
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        // 欠货金额
        template.addColumn(new NumberColumn("OweAmount_", Lang.as("欠货金额"), 5));
        // 备注
        StringColumn remarkCol = new StringColumn("Remark_", Lang.as("备注"), 10);
        remarkCol.setAlign("left");
        template.addColumn(remarkCol);
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every addCell, so each step sets phrase, alignment and
        // colspan before adding. The cells must line up with the nine columns: the colspan-2 label
        // covers sequence and name, then Num_, OutNum_ and OweNum_. Blanks sit under unit and
        // price, then OweAmount_, then a blank under remark, giving 2+1+1+1+1+1+1+1 = 9.
        PdfPCell cell = this.createDataCell();

        // 汇总
        var sum = new SumRecord(getTemplate().dataSet());
        // Only these four fields are totalled; unit price and text columns get blank cells.
        sum.addField("Num_", "OutNum_", "OweNum_", "OweAmount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The pattern #.## prints at most two decimal places.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OutNum_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OweNum_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The blank cells keep the centre alignment left from the previous step.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OweAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns, one per signature label; setKeepTogether asks iText not to split this
        // small table across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(5);
        // 两端对齐
        cell.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
        // 中部居中显示
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // The UNDEFINED border value leaves the foot cells without drawn borders.
        cell.setBorder(Rectangle.UNDEFINED);
        var head = dataSet.head();
        cell.setColspan(1);
        // The same cell is reused. The first two labels carry no head value, and the other three
        // append salesperson, creator and printer from the head.
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Despite their names, f12 is 10pt and f10 is 8pt, the same size as f8.
            Font f12 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f10 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            // 页眉
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5); // 设置行距
            // Setting the total width to page width minus both margins is needed for absolute
            // placement with writeSelectedRows; the widths 19:15:13:2 split it across four
            // columns.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // 设置列宽
            table.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("OD21-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000",
                    f10));
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_JUSTIFIED);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The title is the company name followed by the constructor's file name, in 16pt
            // across two columns and two rows.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // The page label takes the third column, and the narrow fourth column holds the
            // getTotalPage() image beside it.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // 条形码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The barcode encodes TBNo_ as Code 128 with 12pt bars. Null colours in
            // createImageWithBarcode select the default colours, and the direct content under the
            // page is used only to render the image.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);
            // HeadRemark fills the two columns left of the barcode on its second row, with a
            // minimum height of 12.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);

            // Four full-width lines follow: settlement customer with date and management number,
            // receiving customer with contact and phone, the address, and the remark.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            String text1 = String.format(Lang.as("结算客户：%s  日期：%s  管理编号：%s"), head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(text1, f12));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s %s %s"), head.getString("RecName"), head.getString("Contact_"), head.getString("Tel1_")), f12));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"), head.getString("Address_")), f12));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f12));
            table.addCell(cell);

            // The table builds eight rows: the code line, the title row with page number, two rows
            // shared by title, barcode and remark, and four text lines. They are drawn at the left
            // margin from 20pt below the page top onto the direct content, and the end index of 9
            // reaches past all of them.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20F,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Any failure, including a barcode or image error, is rethrown unchecked through
            // ExceptionConverter because onEndPage cannot declare checked exceptions.
            throw new ExceptionConverter(de);
        }
    }

}
