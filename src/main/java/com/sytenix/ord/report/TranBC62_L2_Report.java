/*
 * Lays out a PDF on a 216 by 139 page through the AbstractTranReport hooks. The constructor sizes
 * the page, initColumns declares nine body columns, outputTableSum appends a totals row,
 * outputReportFoot builds a signature block, and onEndPage draws a header on every page. Detail
 * rows of the template dataset feed the body and totals, and its head row feeds the header fields.
 * The totals row lines up only while its spans add up to the nine declared columns, so the two
 * methods must change together.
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

/*
 * 销售单报表（输出PDF文档使用）
 */
public class TranBC62_L2_Report extends AbstractTranReport {

    /**
     * Page size and margins go on the shared template before any output, and onEndPage reads them
     * later for the header width. The 125 top margin leaves room above the body for the header
     * block that onEndPage writes down from the top edge.
     */
    public TranBC62_L2_Report(HttpServletResponse response) {
        super(response);
        // The file name also serves as the title: onEndPage appends it to the company name in the
        // large header cell.
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(125);
        getTemplate().setMarginBottom(10);
    }

    /**
     * The third argument of each column is its relative width; these sum to 51. outputTableSum
     * places its cells by position, so any change to the count or order here must be mirrored
     * there.
     */
    @Override
    public void initColumns(PrintTemplate reportTemplate) {
        // 序号宽度
        reportTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 3));
        // 商品名称与规格（合并）
        reportTemplate.addColumn(new ComplexColumn(new String[] {"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("center"));
        reportTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        reportTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        reportTemplate.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        reportTemplate.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        reportTemplate.addColumn(new StringColumn("CWCode_", Lang.as("发货仓别"), 5));
        reportTemplate.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
        reportTemplate.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 4));
    }

    /**
     * Totals Num_ and OriAmount_ over the detail rows and adds one row. Its spans are 2 for the
     * label, then 1 for each of seven cells: 2+7 = 9, matching initColumns. One cell object is
     * reused, so its phrase and colspan are reset before each addCell, and its alignment carries
     * over until it is set again. For example, detail rows with Num_ 2 and 3 and OriAmount_ 20 and
     * 45 give totals of 5 under 数量 and 65 under 金额.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        String formatFloat = "#.##";

        PdfPCell dataCell = createDataCell();
        // SumRecord reads the same dataset as the body rows, so the totals cover exactly the
        // printed lines. run() must come after addField and before the getDouble reads.
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField("Num_", "OriAmount_");
        sumRecord.run();

        dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        dataCell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        dataCell.setColspan(2);
        tableBody.addCell(dataCell);

        // The two blanks after the quantity fall under 单位 and 单价 and inherit this centre
        // alignment.
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph(Utils.formatFloat(formatFloat, sumRecord.getDouble("Num_")), getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        // The three blanks that follow fill 发货仓别, 备注 and 统一价, which completes the nine-column row.
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph(Utils.formatFloat(formatFloat, sumRecord.getDouble("OriAmount_")), getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataCell.setColspan(1);
        tableBody.addCell(dataCell);
    }

    /**
     * Builds a borderless five-column block from the head row of the dataset passed in. The first
     * row holds FootRemark across all columns, and the second holds five equal-width signature
     * cells.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet queryFastRpt) {
        PdfPTable outFootTable = new PdfPTable(5);
        outFootTable.setWidthPercentage(100);
        outFootTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        outFootTable.setKeepTogether(true); // 保持同页对齐

        DataRow headRow = queryFastRpt.head();

        // A span of five gives the remark a row of its own above the signatures.
        PdfPCell pdfCellRemarks = new PdfPCell();
        pdfCellRemarks.setHorizontalAlignment(Element.ALIGN_TOP);
        pdfCellRemarks.setVerticalAlignment(Element.ALIGN_MIDDLE);
        pdfCellRemarks.setBorder(Rectangle.UNDEFINED);
        pdfCellRemarks.setPaddingTop(4);
        pdfCellRemarks.setColspan(5);
        pdfCellRemarks.setPhrase(new Paragraph(headRow.getString("FootRemark"), getFont10()));
        outFootTable.addCell(pdfCellRemarks);

        // One cell is reused for all five signatures, and only its phrase changes, so every
        // signature shares this padding and borderless style.
        PdfPCell pdfCellName = new PdfPCell();
        pdfCellName.setHorizontalAlignment(Element.ALIGN_TOP);
        pdfCellName.setVerticalAlignment(Element.ALIGN_MIDDLE);
        pdfCellName.setBorder(Rectangle.UNDEFINED);
        pdfCellName.setPaddingTop(4);
        pdfCellName.setColspan(1);

        // The 审核 and 备货 entries print labels only, with no data field.
        pdfCellName.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        outFootTable.addCell(pdfCellName);

        pdfCellName.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        outFootTable.addCell(pdfCellName);

        // Each translated pattern needs exactly one %s. With none, String.format drops the name,
        // and with more it throws.
        pdfCellName.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), headRow.getString("SalesName")), getFont10()));
        outFootTable.addCell(pdfCellName);

        pdfCellName.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), headRow.getString("PrintUser_")), getFont10()));
        outFootTable.addCell(pdfCellName);

        pdfCellName.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), headRow.getString("AppUser_")), getFont10()));
        outFootTable.addCell(pdfCellName);
        return outFootTable;
    }

    /**
     * Draws the header directly on the page canvas each time a page ends, apart from the body
     * flow. The header is a borderless four-column table whose width is the page width minus the
     * left and right margins, split 19:15:13:2, so the first column takes 19/49. It is filled from
     * the head row of the template dataset. Checked exceptions from fonts, widths or images are
     * rethrown unchecked through ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font fontBody9B = new Font(getChineseFont(), 10, Font.NORMAL);
            Font fontTitle8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontBody8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontSubTitle16B = new Font(getChineseFont(), 16, Font.NORMAL);
            
            DataRow headRow = this.getTemplate().dataSet().head();

            int[] colWidths = {19, 15, 13, 2}; // 单元格宽度

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5); // 默认单元格最小高度
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(colWidths);

            // 报表编号与系统名称
            PdfPCell cell = new PdfPCell();
            cell.setPaddingTop(5);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(Lang.as("BC62-L2  地藤系统  0000-00000000"), fontBody8));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 公司名称与报表名称
            cell = new PdfPCell();
            // Rows 1 and 2: the company name plus the title fill the two wide columns for both
            // rows. The right two columns hold the page number in row 1 and the barcode in row 2.
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(headRow.getString("CorpName_") + this.getTemplate().getFileName(), fontSubTitle16B));
            table.addCell(cell);

            // 页次
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // writer.getPageNumber() gives the page now ending, so the number counts up page by
            // page.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), fontTitle8));
            table.addCell(cell);

            // The image built from getTotalPage() sits in the narrow fourth column (relative width
            // 2), right after the page number.
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0f);
            table.addCell(cell);

            // 单号条码
            cell = new PdfPCell();
            // The barcode spans rows 2 and 3 in the right two columns. The name cell already holds
            // the left two columns in row 2.
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);

            // The barcode for the TBNo_ value is rendered through the under-content canvas. The
            // null colour arguments leave createImageWithBarcode's defaults.
            PdfContentByte image = writer.getDirectContentUnder(); // 条码
            Barcode128 code128 = new Barcode128();
            code128.setCode(headRow.getString("TBNo_"));
            code128.setBarHeight(12);// 条码高
            Image image1 = code128.createImageWithBarcode(image, null, null);
            cell.setImage(image1);
            table.addCell(cell);

            // 第四行备注
            cell = new PdfPCell();
            // Row 3: HeadRemark fills the left two columns beside the barcode. The minimum height
            // of 12 keeps the row open when the remark is empty.
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(headRow.getString("HeadRemark"), fontTitle8));
            table.addCell(cell);

            // 第五行客户
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // Negative top padding pulls this line up into the space under the barcode row.
            cell.setPaddingTop(-6);
            // The translated pattern must keep four %s in this order: customer name, date,
            // warehouse, management number.
            String headerString = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　管理编号：%s"), headRow.getString("CusName_"),
                    headRow.getFastDate("TBDate_"), headRow.getString("WHCode_"), headRow.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(headerString, fontBody9B));
            table.addCell(cell); 

            // 第六行收货客户
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // The fill order is receiver name, contact, phone, then logistics number.
            headerString = String.format(Lang.as("收货客户：%s　%s　%s　物流单号：%s"), //
                    headRow.getString("RecName_"), //
                    headRow.getString("Contact_"), //
                    headRow.getString("Tel1_"), //
                    headRow.getString("FastMail_"));
            cell.setPhrase(new Paragraph(headerString, fontBody9B));
            table.addCell(cell);

            // 第七行收货地址
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            headerString = String.format(Lang.as("收货地址：%s"), headRow.getString("Address_"));
            cell.setPhrase(new Paragraph(headerString, fontBody9B));
            table.addCell(cell);

            //第八行备注说明
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), headRow.getString("Remark_")), fontBody9B));
            table.addCell(cell);

            //第九行付款条件
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), headRow.getString("PayType")), fontBody9B));
            table.addCell(cell);

            // Rows 0 to 9 are written, which covers all nine rows built above (0 to 8). The y of
            // page height minus 5 hangs the table just under the top edge at the left margin.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }

    }
}
