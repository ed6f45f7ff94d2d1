/*
 * Lays out the BC22 L2 sales-slip PDF on top of AbstractTranReport. The constructor fixes page
 * size, margins and title, and initColumns declares the eight detail columns. outputTableSum
 * appends a totals row under the details, and outputReportFoot builds the remark and signature
 * footer. onEndPage draws a header at fixed coordinates, and every part reads its header fields
 * from the head row of the template's dataset. For one company code the full header appears only
 * on page 1 and later pages get a single page-number line; for any other code the full header
 * repeats on each page.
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

import com.itextpdf.text.BadElementException;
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

/**
 * 单据类型：BC22 <br/>
 * 打印类型：L2 销售单
 */
public class TranBC22_L2_Report extends AbstractTranReport {

    /**
     * The large top margin reserves the band where onEndPage draws its absolutely positioned
     * header. The file name set here is also appended, with no separator, to CorpName_ in that
     * header's title cell.
     */
    public TranBC22_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(140);
        getTemplate().setMarginTop(132);
        getTemplate().setMarginBottom(20);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The eight columns declared here fix how many cells outputTableSum must supply to fill
        // one row.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18).setAlign("center"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new NumberColumn("PackageNum_", Lang.as("件数"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("center"));
    }

    /**
     * Totals Num_ and OriAmount_ over the template dataset and writes them as one extra row. A
     * single cell object is reconfigured and added again and again, so alignment and colspan carry
     * over between addCell calls. The label spans 2 columns and the six cells after it span 1
     * each, so 2 + 6 = 8, one span per declared column.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        var cell = createDataCell();

        var sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField("Num_", "OriAmount_");
        // The totals are computed here, so this call must come before the getDouble reads below.
        sumRecord.run();

        // 汇总
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        // 数量
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), getFont10()));
        // Reset from the label's 2; otherwise every later cell would also span two columns.
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 单位
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        // 单价
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        // 金额
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);
        // 件数
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        // 备注
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * Builds a five-column, full-width footer with two rows. The first row is FootRemark spanning
     * all five columns; the second holds five single-column cells for review, stock preparation,
     * salesperson, print user and document creator. setKeepTogether asks iText to keep the footer
     * on one page.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);
        var head = dataSet.head();
        // 页脚大标题
        {
            var cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPaddingTop(4.0f);
            cell.setColspan(5);
            // The 20-point bottom padding leaves writing space between the footer remark and the
            // signature row.
            cell.setPaddingBottom(20);
            cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
            tableFoot.addCell(cell);
        }
        // 页脚
        {
            var cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPaddingTop(4.0f);
            // One cell is reused for all five labels and only the phrase changes, so each label
            // takes exactly one of the five columns and the row is filled.
            cell.setColspan(1);

            cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
            tableFoot.addCell(cell);
            cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
            tableFoot.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
            tableFoot.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
            tableFoot.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
            tableFoot.addCell(cell);
        }
        return tableFoot;
    }

    /**
     * Draws the header straight onto the page content at absolute coordinates. Any failure is
     * rethrown as iText's unchecked ExceptionConverter, because this override declares no checked
     * exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 11.5f, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8f, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16f, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // 页眉表格设置
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows places the table at absolute coordinates, so the table needs a
            // fixed total width: the page width minus the template's left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The widths are relative weights summing to 58. The narrow last column (3/58) holds
            // the total-page image beside the page-number text.
            table.setWidths(new int[]{19, 7, 8, 8, 13, 3});
            // Only company code 131033 takes this branch. Any other code goes to the else branch
            // and gets the full header on every page.
            if ("131033".equals(head.getString("CorpNo_"))) {
                // After either sub-branch the margins are set to 36, 36, 30, 20. iText applies new
                // margins from the next page on, so every page after the first starts with a
                // 30-point top margin instead of 132, matching the slim header those pages
                // receive.
                if (writer.getPageNumber() == 1) {
                    output(writer, document, f10, f8, f18, head, table);
                } else {
                    // Later pages get a single header row: the page-number text across columns 1
                    // to 5 and the total-page image in column 6. It is drawn 10 points below the
                    // top edge.
                    PdfPCell cell = new PdfPCell();
                    cell.setBorder(Rectangle.UNDEFINED);
                    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                    cell.setColspan(5);
                    cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), f8));
                    table.addCell(cell);

                    var templateTotalPage = getTotalPage();
                    cell = new PdfPCell(Image.getInstance(templateTotalPage));
                    cell.setBorder(Rectangle.UNDEFINED);
                    cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                    cell.setRight(0);
                    table.addCell(cell);

                    table.writeSelectedRows(0, 6, getTemplate().getMarginLeft(),
                            document.getPageSize().getHeight() - 10, writer.getDirectContent());

                }
                // 第二页开始
                document.setMargins(36, 36, 30, 20);
            } else {
                output(writer, document, f10, f8, f18, head, table);
            }
        } catch (Exception ex) {
            // Wrapping keeps the page-event signature free of checked exceptions; the cause stays
            // attached.
            throw new ExceptionConverter(ex);
        }
    }

    /**
     * Builds and draws the full six-column header, tracing as follows. Row 0 holds the info line.
     * Rows 1 and 2 hold company name plus file name in columns 1 to 4, with the page text and
     * total-page image in columns 5 and 6 of row 1. The barcode then fills columns 5 and 6 over
     * rows 2 and 3, HeadRemark sits in columns 1 to 4 of row 3, and rows 4 to 8 are full-width
     * lines. Those nine rows fall within the 0 to 10 range passed to writeSelectedRows, which
     * places them 5 points below the page top.
     */
    private void output(PdfWriter writer, Document document, Font f10, Font f8, Font f18, DataRow head, PdfPTable table) throws BadElementException {
        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(5.0f);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(Lang.as("BC22-L2  示例软件  010-55550100"), f8));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setColspan(6);
        table.addCell(cell);

        // 公司名称，页码
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setColspan(4);
        cell.setRowspan(2);
        cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
        table.addCell(cell);

        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
        // The page number is read from the writer at the moment the page ends, so each page shows
        // its own number.
        cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
        table.addCell(cell);

        var templateTotalPage = getTotalPage();
        cell = new PdfPCell(Image.getInstance(templateTotalPage));
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setRight(0);
        table.addCell(cell);

        // 条码
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(2);
        cell.setRowspan(2);
        // The under-content layer serves only as the drawing context needed to build the barcode
        // image; the image itself is placed in the cell.
        PdfContentByte cb = writer.getDirectContentUnder();
        Barcode128 code128 = new Barcode128();
        // Encodes TBNo_ as Code 128. The null colour arguments give the library's default bar and
        // text colours.
        code128.setCode(head.getString("TBNo_"));
        code128.setBarHeight(15f);
        Image image128 = code128.createImageWithBarcode(cb, null, null);
        cell.setImage(image128);
        table.addCell(cell);

        // 标题备注
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(4);
        cell.setMinimumHeight(12);
        cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
        table.addCell(cell);

        // 结算单位
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(6);
        cell.setPadding(1);
        // A negative top padding pulls the settlement line up, closer to the barcode and remark
        // rows above it.
        cell.setPaddingTop(-6.0F);
        cell.setPhrase(new Paragraph(String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　 管理编号：%s"),
                head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_")), f10));
        table.addCell(cell);
        // 收货客户
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(6);
        cell.setPadding(1);
        cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　物流单号：%s"),
                head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_"), head.getString("FastMail_")), f10));
        table.addCell(cell);

        // 收货地址
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setColspan(6);
        cell.setPadding(1);
        cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), f10));
        table.addCell(cell);
        // 备注说明
        cell = new PdfPCell();
        cell.setColspan(6);
        cell.setPadding(1);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
        table.addCell(cell);

        // 付款条件
        cell = new PdfPCell();
        cell.setColspan(6);
        cell.setPadding(1);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), f10));
        table.addCell(cell);

        table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5,
                writer.getDirectContent());
    }
}
