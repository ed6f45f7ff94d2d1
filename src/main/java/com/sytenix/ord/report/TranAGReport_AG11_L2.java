/*
 * Prints a sales-return document as a PDF on a custom page size. It does this in four parts around
 * the body rows. initColumns fixes eight body columns. outputTableSum appends a
 * quantity-and-amount total row plus a brand remark row. outputReportFoot returns a footer table
 * of remarks and sign-off labels. onEndPage draws a header holding the title, a page counter, a
 * Code 128 barcode of TBNo_ and the customer details at an absolute position. All four read the
 * template dataset and take document-level fields from its head row.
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

import site.diteng.common.admin.report.AbstractTranReport;

public class TranAGReport_AG11_L2 extends AbstractTranReport {

    /**
     * The top margin of 120 keeps the page flow clear of the header that onEndPage draws at a
     * fixed position, so body rows start below it.
     */
    public TranAGReport_AG11_L2(HttpServletResponse response) {
        super(response);

        // 设置报表名字
        getTemplate().setFileName(Lang.as("销货退回单"));

        // 设置页面大小
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(140);

        // 设置边界顶边的宽度（表头的高度）
        getTemplate().setMarginTop(120);
    }

    /**
     * The eight columns have width values 2+18+3+3+3+3+3+10, and the description column combines
     * Desc_ and Spec_. outputTableSum depends on this count of eight when it lays out the total
     * row.
     */
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 18)
                .setAlign("center"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("Num1_", Lang.as("件数"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for the whole row. addCell stores a copy, so alignment and
        // colspan set for one cell stay in force for the following cells until they are changed.
        PdfPCell cell = createDataCell();
        // SumRecord totals Num_ and OriAmount_ over the dataset rows once run() has been called,
        // and getDouble reads those totals afterwards.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // Spanning the sequence and description columns puts the quantity total directly under the
        // quantity column.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        // The #.## pattern allows at most two decimals in the printed total.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Blank cells for the unit and unit-price columns; colspan is still 1 from the step above.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);

        // Blank cells for the piece-count and remark columns close the row, so the spans add up to
        // 2+1+1+1+1+1+1 = 8.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(String.format(Lang.as("各品牌退货金额汇总：%s"),
                getTemplate().dataSet().head().getString("BrandRemark_")), getFont10()));
        // A colspan of 8 puts the brand remark on a full row of its own under the totals.
        cell.setColspan(8);
        tableBody.addCell(cell);

    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The remark cell spans all five columns, then five single-column sign-off labels fill
        // exactly one row. keepTogether asks iText not to split the footer across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(4);
        cell.setColspan(5);
        // Bottom padding of 27 leaves blank space between the footer remark and the sign-off row.
        cell.setPaddingBottom(27);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        table.addCell(cell);

        // cell1 is reused just like the cell in outputTableSum; each addCell takes a copy, so only
        // the phrase changes between labels.
        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(Element.ALIGN_TOP);
        cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell1.setBorder(Rectangle.UNDEFINED);
        cell1.setPaddingTop(4);
        cell1.setColspan(1);
        cell1.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell1);

        cell1.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        table.addCell(cell1);

        cell1.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cell1);

        cell1.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell1);

        cell1.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell1);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font81 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            // Six columns with relative widths 19:7:8:8:13:3; the colspans below add up to six on
            // each row.
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute total width, here the page width minus the left
            // and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 7, 8, 8, 13, 3});

            {
                PdfPCell cell = new PdfPCell();

                cell.setPaddingTop(5);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(Lang.as("AG11-L2  示例系统  010-55550100"), font81));
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setColspan(6);
                table.addCell(cell);

            }

            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_TOP);
                cell.setColspan(4);
                // The title spans four columns and two rows, leaving the last two columns of its
                // second row for the barcode cell below.
                cell.setRowspan(2);
                cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
                table.addCell(cell);

                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(Rectangle.UNDEFINED);
                cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell1.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
                table.addCell(cell1);

                // The image from getTotalPage() sits right after the page-number text, so the
                // counter reads as the current page followed by the total.
                PdfPCell cell2 = new PdfPCell(Image.getInstance(getTotalPage()));
                cell2.setBorder(Rectangle.UNDEFINED);
                cell2.setRight(0);
                table.addCell(cell2);
            }

            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(2);
                // This cell is two columns by two rows. It fills the columns beside the title's
                // second row, and the empty four-column cell that follows fills the row below the
                // title.
                cell.setRowspan(2);
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                // The barcode is built against the writer's under-content layer and encodes TBNo_
                // with a bar height of 15.
                code128.setCode(head.getString("TBNo_"));
                code128.setBarHeight(15);
                Image tbImg = code128.createImageWithBarcode(cb, null, null);
                cell.setImage(tbImg);
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(4);
                cell.setPhrase(new Paragraph("", font8));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setColspan(6);
                // Negative top padding pulls this full-width line up by 15 points toward the
                // barcode rows above it.
                cell.setPaddingTop(-15);
                String s = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　 管理编号：%s"), head.getString("CusName_"),head.getFastDate("TBDate_"),head.getString("WHCode_"),head.getString("ManageNo_"));
                cell.setPhrase(new Paragraph(s, font10));
                table.addCell(cell);
            }

            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setColspan(6);
                cell.setPadding(1);
                cell.setPhrase(new Paragraph(String.format(Lang.as("退货客户：%s　%s　%s　"), head.getString("CusName_"),head.getString("Contact_"),head.getString("Tel1_")), font10));
                table.addCell(cell);
            }

            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setColspan(6);
                cell.setPadding(1);
                cell.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"), head.getString("Address_")), font10));
                table.addCell(cell);
            }

            {
                PdfPCell cell = new PdfPCell();
                cell.setColspan(6);
                cell.setPadding(1);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s                                    备注说明：%s"), head.getString("FastMail_"), head.getString("Remark_")), font10));
                table.addCell(cell);

            }

            {
                PdfPCell cell = new PdfPCell();
                cell.setColspan(6);
                cell.setPadding(1);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), font10));
                table.addCell(cell);
            }

            // Rows from index 0 up to 10 are written onto the direct content layer, at the left
            // margin with their top 5 points below the page's upper edge.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Any failure is rethrown unchecked as ExceptionConverter, because the page callback
            // declares no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }

}
