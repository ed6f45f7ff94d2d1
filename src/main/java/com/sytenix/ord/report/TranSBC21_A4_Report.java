/*
 * Builds the A4 PDF of an outbound warehouse notice. The constructor fixes the page size and a
 * tall top margin. initColumns maps each body row of the dataset to six detail columns, and
 * outputTableSum appends one quantity-total row under them. outputReportFoot prints a signature
 * line, and onEndPage draws the header once per page at a fixed position inside the top margin.
 * Header and footer both read the dataset's head row.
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

import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * SBC21 出仓通知单（A4）
 */
public class TranSBC21_A4_Report extends AbstractTranReport {

    /**
     * The report title set here is also read back in onEndPage and printed after the company name
     * in the header.
     */
    public TranSBC21_A4_Report(HttpServletResponse resp) {
        super(resp);

        // 定义报表标题
        this.getTemplate().setFileName(Lang.as("出仓通知单"));

        // 上边距留给页眉
        getTemplate().setMarginTop(114f);
        // 210 by 297 are the A4 sheet dimensions in millimetres.
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    /**
     * The six width values are 2+18+4+4+4+8 = 40. The colspans in outputTableSum must add up to
     * the same six columns so the total lines up under the quantity column.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // 定义表格明细的字段
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));

        // 品名、规格
        ComplexColumn msg = new ComplexColumn(new String[] { "Brand_", "Desc_", "Spec_" },
                Lang.as("品名规格"), 18);
        msg.setAlign("left");
        template.addColumn(msg);
        template.addColumn(new NumberColumn("Stock_", Lang.as("库存"), 4));
        // NumAndUnit is a text field read from each row, so it can't be summed. The total row sums
        // Num_ instead.
        StringColumn col = new StringColumn("NumAndUnit", Lang.as("数量"), 4);
        template.addColumn(col);
        template.addColumn(new StringColumn("DefaultCW_", Lang.as("储位"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reused for all five additions. Because each addCell takes a copy,
        // later changes don't affect cells already added, but settings such as alignment carry
        // over to the next cells.
        PdfPCell cell = createDataCell();
        SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
        // OriAmount_ is accumulated too, but only the Num_ total is printed.
        sumRecord.addField(new String[] { "Num_", "OriAmount_" });
        sumRecord.run();
        // The "#.##" pattern shows at most two decimals, so whole totals print with no decimal
        // part.
        String num = Utils.formatFloat("#.##", sumRecord.getDouble("Num_"));

        // 第一列：显示"汇总："并占据2列
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // Spanning two columns puts the label under the sequence and name/spec columns. The
        // following cells then fall under stock, quantity, location and remark.
        cell.setColspan(2);
        table.addCell(cell);

        // 第二列：空白
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // 第三列：显示汇总数量
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num, this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // 第四列：空白
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // 第五列：空白
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four columns hold reviewer, warehouse keeper, salesperson and issuer. setKeepTogether
        // asks iText not to split this short table across a page break.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100); // 设置为全宽
        table.setHorizontalAlignment(Element.ALIGN_LEFT); // 设置表格在页面上靠左
        table.setKeepTogether(true);

        DataRow head = dataSet.head();

        PdfPCell cell1 = new PdfPCell();
        cell1.setPaddingTop(3f);
        cell1.setHorizontalAlignment(Element.ALIGN_TOP);
        cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell1.setBorder(PdfPCell.UNDEFINED);

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(PdfPCell.UNDEFINED);
        cell2.setPaddingBottom(2f);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(Lang.as("仓管："), this.getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("业务人员：%s"), head.getString("SalesName")), this.getFont10()));
        table.addCell(cell2);
        // These settings are applied only after the first three cells are added, so only the last
        // cell is right-aligned and padded from the edge.
        cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell2.setPaddingRight(10);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("打单：%s"), head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell2);
        return table;
    }

    /**
     * Runs as an iText page event for each finished page, so every page gets the same header with
     * its own page number. iText's page-event signature allows no checked exceptions, so any
     * failure is rethrown wrapped in ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, com.itextpdf.text.Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            // 页眉
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // The table width must be set explicitly because writeSelectedRows draws at absolute
            // coordinates. It matches the printable width between the template's left and right
            // margins.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // The weights give 19/49 and 15/49 of the width to the title, 13/49 to the page-number
            // text and 2/49 to the total-page image.
            table.setWidths(new int[] { 19, 15, 13, 2 });
            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingTop(0f);
            cell1.setBorder(PdfPCell.UNDEFINED);
            // The first row spans all four columns and shows the report code and the configured
            // system name, right-aligned.
            cell1.setPhrase(new Paragraph("SBC21-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            // The title spans two columns and two rows, so the page text and barcode fill the
            // right half beside it.
            cell2.setColspan(2);
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);
            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(PdfPCell.UNDEFINED);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // On page 3 this shows 第3页  , and the total-page image from getTotalPage() follows in
            // the narrow fourth column.
            cell13.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell13);
            PdfPCell cell41 = new PdfPCell(com.itextpdf.text.Image.getInstance(getTotalPage()));
            cell41.setBorder(PdfPCell.UNDEFINED);
            cell41.setRight(0f);
            table.addCell(cell41);
            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(PdfPCell.UNDEFINED);
            cell51.setColspan(2);
            cell51.setRowspan(2);
            // The barcode encodes the document number TBNo_. Its image is built against the
            // under-content layer, and null colours give the default black bars.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12); // 设置条码的高度
            com.itextpdf.text.Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell51.setImage(image128);
            table.addCell(cell51);
            // After the barcode is added, the same cell is re-added as an empty one-row,
            // two-column cell. It fills the left half of the row beside the barcode's second row,
            // so the four-column grid stays complete.
            cell51.setColspan(2);
            cell51.setRowspan(1);
            cell51.setPhrase(new Phrase("", f10));
            table.addCell(cell51);
            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(PdfPCell.UNDEFINED);
            cell71.setColspan(4);
            cell71.setPadding(1);
            // The negative top padding pulls the customer/date line up toward the barcode rows
            // above it.
            cell71.setPaddingTop(-6f);
            String text1 = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　管理编号：%s"), head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell71.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell71);
            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(PdfPCell.UNDEFINED);
            cell9.setColspan(4);
            cell9.setPadding(1);
            cell9.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　"), head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_")), f10));
            table.addCell(cell9);
            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(PdfPCell.UNDEFINED);
            cell101.setColspan(4);
            cell101.setPadding(1);
            cell101.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell101);
            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(4);
            cell111.setPadding(1);
            cell111.setBorder(PdfPCell.UNDEFINED);
            cell111.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell111);

            // The rows are drawn with their top 10 points below the page's upper edge, starting at
            // the left margin, on the direct content layer above the page body.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
