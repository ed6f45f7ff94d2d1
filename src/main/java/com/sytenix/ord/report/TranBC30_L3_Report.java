/*
 * Lays out the BC30 L3 shipping-slip PDF on a page 93 high. The constructor sets size, margins and
 * title, initColumns declares seven detail columns, and outputTableSum appends a totals row.
 * outputReportFoot builds the footer remark and sign-off row. onEndPage draws the same four-column
 * header on every page, with no company-specific branch. Each part reads header fields from the
 * head row of the template's dataset.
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

/**
 * 单据类型：BC30 <br/>
 * 打印类型：L3 出货单
 */
public class TranBC30_L3_Report extends AbstractTranReport {

    /**
     * The top margin reserves the band where onEndPage draws the header at fixed coordinates. The
     * file name is also appended to CorpName_ as the header title.
     */
    public TranBC30_L3_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("出货单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(93);
        getTemplate().setMarginTop(80);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18).setAlign("center"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("统一售价"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 6).setAlign("center"));
    }

    /**
     * Totals Num_ and OriAmount_ over the template dataset and writes them as one row. A single
     * cell object is reused, so alignment and colspan carry over between addCell calls. The label
     * spans two columns, then colspan returns to 1; every later cell is blank except quantity and
     * amount.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        var cell = createDataCell();

        var sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField("Num_", "OriAmount_");
        // The sums are computed here, so this call must come before the getDouble reads.
        sumRecord.run();

        // 汇总
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        // 数量
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 单价
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        // 金额
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);
        // 统一售价
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        // 备注
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * Builds a five-column, full-width footer. The first row is FootRemark spanning all five
     * columns; the second has one cell each for re-check, review, finance, stock staff and the
     * print user. setKeepTogether asks iText to keep the footer on one page.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);
        var head = dataSet.head();
        {
            var cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPaddingTop(4.0f);
            cell.setColspan(5);
            cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
            tableFoot.addCell(cell);
        }
        {
            var cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setBorder(Rectangle.UNDEFINED);
            // Single-column cells: the five labels below fill the five columns of the second row
            // exactly.
            cell.setColspan(1);

            cell.setPhrase(new Paragraph(Lang.as("复核："), getFont10()));
            tableFoot.addCell(cell);
            cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
            tableFoot.addCell(cell);
            cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
            tableFoot.addCell(cell);
            cell.setPhrase(new Paragraph(Lang.as("备货人员："), getFont10()));
            tableFoot.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
            tableFoot.addCell(cell);
        }

        return tableFoot;
    }

    /**
     * Rebuilds and draws the header at the end of every page. Any failure is rethrown as iText's
     * unchecked ExceptionConverter, because this override declares no checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10f, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8f, Font.NORMAL);
            Font f8H = new Font(getChineseFont(), 8f, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16f, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            // 页眉表格设置
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // A fixed total width is required for writeSelectedRows, so it is set to the page
            // width minus both template margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The widths are relative weights summing to 49. The last column (2/49) holds only the
            // total-page image.
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell = new PdfPCell();
            cell.setPaddingTop(5.0f);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(Lang.as("BC30-L3  示例软件  010-55550100"), f8H));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            // Row 0: the info line across all four columns.
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            // The name cell occupies columns 1 and 2 over rows 1 and 2, leaving columns 3 and 4 of
            // row 1 for the page text and the total-page image.
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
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
            // Columns 1 and 2 of row 2 are still held by the name cell, so this two-by-two barcode
            // lands in columns 3 and 4 across rows 2 and 3.
            cell.setColspan(2);
            cell.setRowspan(2);
            // The under-content layer is only the drawing context needed to create the barcode
            // image.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12f);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image128);
            table.addCell(cell);

            // 内容补位
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // This empty 12-point-high cell fills columns 1 and 2 of row 3 beside the barcode,
            // completing that row before the full-width lines start.
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph("", f8));
            table.addCell(cell);

            // 付款客户
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // The three customer lines use top paddings of -23, -13 and -3, which pull each row
            // upward toward the barcode area; the first line moves the most.
            cell.setPaddingTop(-23.0f);
            cell.setPhrase(new Paragraph(
                    String.format(Lang.as("付款客户：%s　日期：%s　仓别：%s　"), head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_")), f10));
            table.addCell(cell);

            // 收货客户
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingTop(-13.0f);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s  联络人：%s  电话：%s"), head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_")), f10));
            table.addCell(cell);

            // 收货地址
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingTop(-3.0f);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell);

            // The header has seven rows (0 to 6), all within the 0 to 10 range. They are drawn 5
            // points below the top edge of the page.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5,
                    writer.getDirectContent());
        } catch (Exception ex) {
            // Wrapping keeps the page-event signature free of checked exceptions while keeping the
            // cause attached.
            throw new ExceptionConverter(ex);
        }
    }
}
