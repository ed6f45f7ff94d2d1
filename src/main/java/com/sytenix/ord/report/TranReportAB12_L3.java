/*
 * Prints a quantity-only purchase receipt as a PDF, with no price or amount columns. The
 * constructor sets the page and margins, and initColumns defines five detail columns.
 * outputTableSum adds a matching quantity total, and outputReportFoot returns a
 * quality/purchasing/preparer/print-time line. onEndPage redraws a six-row header at a fixed
 * position on every page. All of these read the template's data set: its head row for header
 * fields and its detail rows for the columns.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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

public class TranReportAB12_L3 extends AbstractTranReport {

    public TranReportAB12_L3(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("进货单"));
        // The top margin of 85 leaves room for the absolutely placed header. That header has no
        // address row, so it is one row shorter than the one in TranReportAB07_L3.
        getTemplate().setMarginTop(85);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(93);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Five columns with weights 2+18+3+3+8 = 34; outputTableSum must emit one cell per column,
        // in this order.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // The cell is reused; addCell stores a copy, so each change applies only to cells added
        // afterwards.
        PdfPCell cell = super.createDataCell();
        // SumRecord totals the listed fields over the detail rows; run() has to precede getDouble.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();
        // With "#.##", at most two decimals appear, so 48.0 prints as "48".
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // Spanning sequence and name/spec puts the quantity total under the quantity column; the
        // spans 2+1+1+1 cover all five columns.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num, getFont10()));
        // Reset to 1, because the reused cell kept the label's span of 2.
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Colspan is still 1, so these two blanks fill the unit and remark columns.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // One row of four equal-width signature cells.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100f); // 宽度100%填充
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);// 设置不拆分表格
        DataRow head = ds.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(8.0f);
        cell.setPaddingBottom(2.0f);

        cell.setPhrase(new Paragraph(Lang.as("品质："), getFont10()));
        table.addCell(cell);

        // The purchasing entry is fixed text rather than a field of the head row.
        cell.setPhrase(new Paragraph(Lang.as("采购：李明"), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        // The print time is taken when the footer is built.
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印时间：%s"), new Datetime()), getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Runs at the end of each page and writes the header with writeSelectedRows, so it repeats on
     * every page outside the document flow. Checked exceptions are wrapped in the unchecked
     * ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // The table width must be set explicitly, as page width minus side margins, for
            // absolute writing.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cell = new PdfPCell();
            cell.setPaddingTop(0f);
            cell.setBorder(Rectangle.UNDEFINED);
            // The first row spans all four columns: report code, configured system name and a
            // fixed number string.
            cell.setPhrase(new Paragraph("AB12-L3  " + MyConfig.product().pdfSysName() + " 000-00000000", font8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            // Title spans two rows and two columns, leaving the right side of rows 1 and 2 to the
            // page cells and barcode.
            cell.setRowspan(2);

            cell.setPhrase(new Paragraph(head.getString("OurCorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell);


            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Shows the number of the page being closed.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);
            // The total page count comes from the getTotalPage() template, shown as an image.
            PdfPCell cell2 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setRight(0f);
            table.addCell(cell2);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // The barcode takes columns three and four across rows 2 and 3.
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Code 128 of TBNo_ with 11-point bars; null colours keep the defaults.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11f);
            Image img = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(img);
            table.addCell(cell);

            // 结算单位与日期
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // The settlement line fills the two columns left free beside the barcode in row 3.
            cell.setColspan(2);
            cell.setPadding(1f);
            cell.setPaddingTop(7);

            String formats = Lang.as("结算单位：%s　日期：%s");
            String msg = String.format(formats, head.getString("SupName_"), head.getFastDate("TBDate_"));
            cell.setPhrase(new Paragraph(msg, font10));
            table.addCell(cell);

            // 发货供应商
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setPaddingTop(-10);
            // Only receiver name and warehouse code fill the two slots here.
            cell.setPhrase(new Paragraph(String.format(Lang.as("发货供应商：%s　仓别：%s"), head.getString("RecName_"),
                    head.getString("WHCode_")), font10));
            table.addCell(cell);


            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(-10);
            cell.setPadding(1f);
            // The remark row is the final header row.
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), font10));
            table.addCell(cell);

            // Rows 0 up to 9 are requested, covering the six rows built above. The table's top
            // edge sits 10 below the page top, at the left margin.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
