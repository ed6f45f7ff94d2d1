/*
 * Produces the materials stock-in receipt as a PDF through the hooks of AbstractTranReport: the
 * constructor fixes page size, top margin and file name, initColumns lays out fourteen detail
 * columns, outputTableSum appends a totals row whose spans must match those columns, and
 * outputReportFoot returns a signature block. onEndPage, run as each page ends, draws a five-row
 * header from the head row of the template's data set, with title, page count, a Code 128 barcode
 * of TBNo_, receipt number, supplier and date. Changing the column order means changing the span
 * sequence in outputTableSum too.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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

public class TranABCustomReport extends AbstractTranReport {

    public TranABCustomReport(HttpServletResponse response) {
        super(response);
        // The name set here is also appended to OurCorpName_ to form the page title that onEndPage
        // draws.
        getTemplate().setFileName(Lang.as("材料入库单"));
        // 216 wide by 139 high in the template's units, so the page is wider than it is tall.
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(98f);
    }

    /**
     * 你可以修改本区域多内容
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // outputTableSum relies on this column order: its totals land under Num_ only while it is
        // the 9th column, and under OriAmount_ only while it is the 11th.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PurNo_", Lang.as("采购单号"), 8));
        template.addColumn(new StringColumn("PurIt_", Lang.as("采序"), 2));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 8));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 8));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 6));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("PurNum", Lang.as("采购数量"), 4));
        template.addColumn(new NumberColumn("Num_", Lang.as("入库数量"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new NumberColumn("InNum", Lang.as("已收"), 3));
        template.addColumn(new NumberColumn("NotFNum", Lang.as("欠交"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * Appends one totals row of 6 + 2 + 1 + 1 + 1 + 1 + 1 + 1 = 14 column slots, one for each
     * column from initColumns. A single cell object is reconfigured and added again and again, so
     * the alignment and colspan set for one cell carry into the following ones until changed.
     */
    @Override
    public void outputTableSum(PdfPTable dataTable) {
        // 创建单元格设定器
        PdfPCell dataCell = createDataCell();
        // 根据模板数据集创建累计数计算器
        SumRecord record = new SumRecord(getTemplate().dataSet());
        // 根据需要运算的字段来设置运算field，您可以同时对多个field进行运算
        record.addField(new String[] { "Num_", "OriAmount_" });
        // 执行运算
        record.run();
        // 将合计添加Table中
        dataCell.setPhrase(new Paragraph(Lang.as("合计："), getFont10()));
        // The label covers the first six columns, from sequence through spec, and is right-aligned
        // toward the figures.
        dataCell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        dataCell.setColspan(6);
        dataTable.addCell(dataCell);

        // This blank covers Unit_ and PurNum, which brings the next cell under Num_.
        dataCell.setPhrase(new Paragraph(" ", getFont10()));
        dataCell.setColspan(2);
        dataTable.addCell(dataCell);

        dataCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        dataCell.setColspan(1);

        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", record.getDouble("Num_")), getFont10()));
        dataTable.addCell(dataCell);

        dataCell.setPhrase(new Paragraph(" ", getFont10()));
        dataCell.setColspan(1);
        dataTable.addCell(dataCell);

        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", record.getDouble("OriAmount_")), getFont10()));
        dataCell.setColspan(1);
        dataTable.addCell(dataCell);

        dataCell.setPhrase(new Paragraph(" ", getFont10()));
        dataCell.setColspan(1);
        dataTable.addCell(dataCell);

        dataCell.setPhrase(new Paragraph(" ", getFont10()));
        dataCell.setColspan(1);
        dataTable.addCell(dataCell);

        dataCell.setPhrase(new Paragraph(" ", getFont10()));
        dataCell.setColspan(1);
        dataTable.addCell(dataCell);
    }

    /**
     * 你可以修改本区域多内容
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // 输出表尾
        PdfPTable ft = new PdfPTable(5);
        // Five equal columns: a note on how the copies are distributed spans all five in the first
        // row, and the second row holds five signature captions, the last filled with AppUser_
        // from the head row.
        ft.setWidthPercentage(100.0f);
        ft.setHorizontalAlignment(Element.ALIGN_LEFT);
        ft.setKeepTogether(true);
        PdfPCell fc = new PdfPCell();

        fc.setHorizontalAlignment(Element.ALIGN_TOP);
        fc.setVerticalAlignment(Element.ALIGN_MIDDLE);
        fc.setBorder(PdfPCell.UNDEFINED);
        // 获取单头
        DataRow headRecord = dataSet.head();
        fc.setPhrase(new Paragraph(Lang
                .as("一联白（存底），二联红（客户），三联黄（回单），四联蓝（记账）"),
                getFont10()));
        fc.setPaddingTop(6);
        fc.setColspan(5);
        ft.addCell(fc);
        // Colspan must go back to 1 because the same cell object, still spanning five, is reused
        // for each signature cell.
        fc.setColspan(1);
        fc.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        ft.addCell(fc);
        fc.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        ft.addCell(fc);
        fc.setPhrase(new Paragraph(Lang.as("验收员："), getFont10()));
        ft.addCell(fc);
        fc.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        ft.addCell(fc);
        // The translated caption serves as the format string, so any translation has to keep the
        // %s placeholder.
        fc.setPhrase(
                new Paragraph(String.format(Lang.as("制单：%s"), headRecord.getString("AppUser_")), getFont10()));
        ft.addCell(fc);
        return ft;
    }

    /**
     * 你可以修改本区域多内容
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Checked failures from the table widths, the total-page image or the barcode are rethrown
        // inside ExceptionConverter, because this override declares no checked exceptions.
        try {
            // 輸出 Header
            Font footerFont = new Font(getChineseFont(), 10, Font.NORMAL);
            Font printInfoFont = new Font(getChineseFont(), 8, Font.NORMAL);
            Font defaultFont = new Font(getChineseFont(), 8, Font.NORMAL);
            Font defaultFontSize16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow headRecord = getTemplate().dataSet().head();
            // Relative widths of the four header columns, 49 parts in all: the title over the
            // first two gets 13 + 21 = 34/49 of the width, the page caption 13/49 and the
            // total-page image 2/49.
            int[] rows = new int[] { 13, 21, 13, 2 };

            PdfPTable table = new PdfPTable(rows.length);
            table.getDefaultCell().setMinimumHeight(8f);
            float tableWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight();
            table.setTotalWidth(tableWidth);
            table.setWidths(rows);
            PdfPCell cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph("AB03-L2  " + MyConfig.product().pdfSysName() + " 000-00000000",
                    defaultFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);// 合并单元格
            cell.setRowspan(2);
            // Its two-row span keeps columns 1-2 taken in the third row, so the barcode added
            // later falls into columns 3-4.
            cell.setPhrase(new Paragraph(
                    headRecord.getString("OurCorpName_") + getTemplate().getFileName(), defaultFontSize16));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // For page 3 this reads as the translated 第, then 3, then the translated 页 and a
            // comma; the next cell supplies the total-page image.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), printInfoFont));
            table.addCell(cell);
            cell = new PdfPCell(Image.getInstance(getTotalPage()));

            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);// 合并单元格
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // TBNo_ is encoded as Code 128 with bars 11 high and is printed again as text in the
            // receipt-number cell below.
            code128.setCode(headRecord.getString("TBNo_"));
            code128.setBarHeight(11);

            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);// 合并单元格
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(headRecord.getString("HeadRemark"), printInfoFont));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            // Fifth row: receipt number and supplier take one column each, and the date spans
            // columns 3-4.
            cell.setPhrase(
                    new Paragraph(String.format(Lang.as("入库单号：%s"), headRecord.getString("TBNo_")), footerFont));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(
                    new Paragraph(String.format(Lang.as("供应商：%s"), headRecord.getString("RecName_")), footerFont));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setColspan(2);// 合并单元格
            cell.setPadding(1);
            cell.setBorder(PdfPCell.UNDEFINED);
            // Five rows are built in all, inside the 0 to 9 range handed to writeSelectedRows,
            // which draws them at the left margin 20 below the page top.
            cell.setPhrase(
                    new Paragraph(String.format(Lang.as("入库日期：%s"), headRecord.getFastDate("TBDate_")), footerFont));
            table.addCell(cell);
            // 写入页面中
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

}
