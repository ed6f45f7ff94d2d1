/*
 * Lays out a second purchase-order variant on the same base class: eight item columns, left and
 * right margins of 15, and a four-column header that also shows the head row's Genre_ and
 * GenreName_ values. The constructor sets the file name and margins, initColumns declares the
 * columns, outputTableSum appends Num_ and OriAmount_ totals, and outputReportFoot returns the
 * signature labels. onEndPage builds the header from getTemplate().dataSet().head() and writes it
 * at a fixed spot near the top of the page, inside the band the 142 top margin keeps clear.
 */
package com.sytenix.ord.forms.export;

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

/**
 * 采购单
 *
 */
public class TranDAReport2 extends AbstractTranReport {

    /**
     * The left and right margins also narrow the onEndPage header, since its width is the page
     * width minus these two values.
     */
    public TranDAReport2(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("采购单"));
        // 与页头上边的偏移像素
        getTemplate().setMarginTop(142);
        getTemplate().setMarginRight(15);
        getTemplate().setMarginLeft(15);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The totals row depends on this order: its first cell spans three columns to cover It_,
        // PartCode_ and the combined Desc_/Spec_ column.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料号"), 8));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 18).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 6));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 13).setAlign("left"));
    }

    /**
     * 输出数量与金额的汇总行
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // 汇合计（最后一行）
        PdfPCell cell = createDataCell();
        // 总计要合计的列，可用多个
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        // Totals for Num_ and OriAmount_ are computed once over the template's data set by run()
        // and read back by field name below.
        sum.addField("Num_", "OriAmount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label spans It_, PartCode_ and Desc_/Spec_, so the next cell lands under Num_.
        cell.setColspan(3);

        tableBody.addCell(cell);
        // CENTER set here stays on the reused cell for every later add, including the blank cells.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));

        cell.setColspan(1);
        tableBody.addCell(cell);

        // These two blanks sit under Unit_ and OriUP_, which puts the amount total below under
        // OriAmount_.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * 输出数据尾部
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five full-width, left-aligned columns kept together so the labels stay on one page.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(5);
        cell.setColspan(1);

        // Only the head row is read: SalesName fills the buyer entry and AppUser_ the preparer
        // entry, and the other three are bare labels.
        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("采购经理："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("采购人：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 构建字体
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            // Four columns in ratios 19:15:13:2 (total 49) across the page width less the 15 and
            // 15 margins.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 }); // 设置每一列的宽度比例

            PdfPCell cell1;
            cell1 = new PdfPCell();

            // Row 0 is one 4-wide cell holding a fixed code, the system name and a fixed number,
            // aligned right.
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph(
                    "DA01-A4  " + MyConfig.product().pdfSysName() + " 000-0000-0000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);
            // 右边
            PdfPCell cell = new PdfPCell(); // 标题
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("OurCorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);
            cell = new PdfPCell(); // 页码
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT); // 对齐
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Row 1 has columns 2 and 3 free beside the title; the page number goes in column 2
            // and the total-page image in column 3.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);
            // 右边的条码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setRowspan(2);
            // 使用一维码
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_")); // 条码内容
            code128.setBarHeight(12); // 高度调整
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image); // 设置条码图片
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            // The head remark fills columns 0 and 1 of row 3, completing that row beside the
            // barcode span.
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);
            cell = new PdfPCell(); // 结算单位、日期、仓库
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            // The four values fill the placeholders in order: SupName_, the TBDate_ date, WHCode_,
            // then ManageNo_.
            String text1 = String.format(Lang.as("结算单位：%s  日期：%s 仓别：%s  管理编号：%s"),
                    head.getString("SupName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell);
            // From here each row is a single 4-wide cell; rows 4 to 7 hold the combined line,
            // Genre_, GenreName_ and the remark.
            cell = new PdfPCell(); // 组件料号
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("组件料号：%s"), head.getString("Genre_")), f10));
            table.addCell(cell);
            cell = new PdfPCell(); // 组件名称
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("组件名称：%s"), head.getString("GenreName_")), f10));
            table.addCell(cell);
            cell = new PdfPCell(); // 批注
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell);

            // The grid has eight rows (0 to 7), so the range 0 to 9 covers all of them; the table
            // is placed at the left margin with its top 20 below the page top.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Checked errors from fonts, images or barcodes are wrapped in the unchecked
            // ExceptionConverter, since this override cannot declare them.
            throw new ExceptionConverter(de);
        }
    }

}
