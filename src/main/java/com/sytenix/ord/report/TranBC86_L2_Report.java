/*
 * Builds a sales-order PDF on a 216 by 139 page. The PDF holds item rows, a totals row, a
 * signature footer and a header drawn at the top of the page. initColumns defines the item
 * columns, and outputTableSum writes a totals row that must line up with them. Both branch on
 * showUP, which also blanks the payment terms in the header. outputReportFoot and onEndPage fill
 * their text from head fields of the template's dataset. onEndPage writes the header straight onto
 * the page, inside the large top margin set by the constructor.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC86_L2_Report extends AbstractTranReport {
    /**
     * Defaults to true and is read by initColumns, outputTableSum and onEndPage. It must be set
     * before output starts and then left alone, or the totals row will have a different cell count
     * from the column layout.
     */
    private boolean showUP = true;

    /**
     * The top margin of 113 leaves room for the eight-row header table that onEndPage draws from
     * 10 below the page top, so body rows start beneath it.
     */
    public TranBC86_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(113);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The last argument of each column is its relative width. With prices shown there are
        // seven columns of width 2+10+3+3+3+3+8 = 32; with them hidden there are five columns
        // totalling 26.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 10));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        if (isShowUP()) {
            template.addColumn(new NumberColumn("OriUP_", Lang.as("价格"), 3));
            template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        }
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    /**
     * Appends a totals row that must fill the same column slots as initColumns. The label spans
     * the sequence and description columns, then come the quantity total and a blank unit cell.
     * When showUP is true, a blank price cell and the amount total follow, then a blank remark
     * cell. That gives 2+1+1+1+1+1 = 7 slots for seven columns, or 5 slots for five.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // Sums Num_ and OriAmount_ over every row of the template's dataset; the amount total is
        // computed even when its column is hidden.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();
        String oriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        // One cell object is reused for the whole row. Each addCell takes its current phrase,
        // alignment and colspan, so each property is set again before the next add.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        // Centre alignment stays in force for every later cell in this row.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 单位
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        if (isShowUP()) {
            cell.setPhrase(new Paragraph("", getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);
            cell.setPhrase(new Paragraph(oriAmount, getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);
        }
        // 备注
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }


    /**
     * Builds a five-column footer. The first row is the head's FootRemark across all five columns.
     * The second row has five labels: review, stock preparation, salesperson from SalesName,
     * printing user from PrintUser_ and creator from AppUser_.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // 底部信息
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);

        // Keeps the footer table from being split across a page break.
        table.setKeepTogether(true);

        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();

        cell.setPaddingTop(3);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        cell.setBorder(-1);
        cell.setPaddingBottom(3);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        table.addCell(cell);

        // A fresh cell drops the colspan of 5 and the padding of the remark row. The five cells
        // added next share its settings and fill exactly one row.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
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

    /**
     * Draws the header as an absolutely positioned four-column table instead of adding it to the
     * document flow, so it takes no space from the body, which depends on the top margin instead.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 设置字体中文
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // The relative widths 19:15:13:2 are spread over the page width minus the left and
            // right margins; the narrow last column holds the total-page image.
            int[] width = new int[]{19, 15, 13, 2};
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // A table drawn with writeSelectedRows needs a fixed total width before it can lay out
            // its rows.
            table.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(width);
            PdfPCell cell = new PdfPCell();
            cell.setPaddingTop(0f);
            cell.setBorder(-1);
            // Row 0 is this product line, right-aligned across all four columns.
            cell.setPhrase(new Paragraph("BC86-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            // The title spans two columns and two rows. So the page-number text and the total-page
            // image fill the rest of row 1, and the barcode added later starts in column 2 of row
            // 2.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + String.valueOf(writer.getPageNumber()) + Lang.as("页  ,"), f8));
            table.addCell(cell);

            // The image returned by getTotalPage() follows the page-number text in the narrow last
            // column.
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0f);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setRowspan(2);

            // Builds a Code 128 barcode of the document number TBNo_ from the under-content layer,
            // with null colours leaving the bars in the default colour.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            // The barcode covers columns 2 and 3 for rows 2 and 3, so the HeadRemark cell added
            // next lands in columns 0 and 1 of row 3.
            table.addCell(cell);

            // remark
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);

            // head info
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1f);
            // Negative top padding pulls the receiver line up against the rows above it.
            cell.setPaddingTop(-5f);
            String text = String.format(Lang.as("收货客户：%s %s　日期：%s　仓别：%s　"), head.getString("RecName_"), head.getString("Tel1_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // 地址、物流
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setPaddingTop(1f);
            text = String.format(Lang.as("收货地址：%s　　物流公司：%s　　物流单号：%s"), head.getString("Address_"),
                    head.getString("Logistics_"), head.getString("FastMail_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // 备注说明
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setBorder(-1);
            text = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // 付款条件
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setBorder(-1);
            // When showUP is false, only the payment-terms value is blanked; the label line is
            // still printed.
            text = String.format(Lang.as("付款条件：%s"), isShowUP() ? head.getString("PayType") : "");
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // Writes rows 0 up to but not including 9, which covers all eight rows built above.
            // The table is placed at the left margin, with its top edge 10 below the page top, on
            // the direct content layer.
            table.writeSelectedRows(0, 9,
                    getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // Wraps any checked iText error, such as one from setWidths or Image.getInstance, as
            // unchecked, because onEndPage cannot declare it.
            throw new ExceptionConverter(de);
        }
    }

    public boolean isShowUP() {
        return showUP;
    }

    public void setShowUP(boolean showUP) {
        this.showUP = showUP;
    }

}
