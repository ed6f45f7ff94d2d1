/*
 * Produces a purchase receipt as a PDF through the hooks of AbstractTranReport: the constructor
 * sets the file name and top margin, initColumns lays out eight detail columns, outputTableSum
 * appends a totals row sized to them, and outputReportFoot returns a remark and signature block.
 * onEndPage, run as each page ends, draws an eight-row header from the data set's head row. That
 * header holds the title, the page count, a Code 128 barcode of TBNo_ and lines for settlement,
 * warehouse, supplier and remarks. The totals row's span sequence depends on the column order in
 * initColumns.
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

public class TranABReport extends AbstractTranReport {

    public TranABReport(HttpServletResponse response) {
        super(response);
        // The name is appended to OurCorpName_ to form the title drawn in onEndPage.
        getTemplate().setFileName(Lang.as("进货单"));
        // The page size stays as the template sets it and only the top margin changes.
        getTemplate().setMarginTop(130f);
    }

    /**
     * 你可以修改本区域多内容
     */
    @Override
    public void initColumns(PrintTemplate templete) {
        // outputTableSum relies on this order, with Num_ third and OriAmount_ sixth.
        templete.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // Desc_ and Spec_ share one column under one caption, so the two-column totals label
        // covers the sequence column and this one.
        templete.addColumn(
                new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 20).setAlign("left"));
        templete.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        templete.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        templete.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        templete.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        // Num1_ is shown per line but not totalled; only Num_ and OriAmount_ are summed.
        templete.addColumn(new NumberColumn("Num1_", Lang.as("件数"), 3));
        templete.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * Totals row of 2 + 1 + 1 + 1 + 1 + 1 + 1 = 8 slots, one per column from initColumns. The cell
     * object is reused, so the colspan of 1 and the centering set after the label hold for every
     * later cell.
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
        dataCell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        dataCell.setColspan(2);
        dataCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        dataTable.addCell(dataCell);

        dataCell.setColspan(1);
        dataCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", record.getDouble("Num_")), getFont10()));
        dataTable.addCell(dataCell);

        // These two empty cells sit under Unit_ and OriUP_.
        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataTable.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataTable.addCell(dataCell);

        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", record.getDouble("OriAmount_")), getFont10()));
        dataTable.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataTable.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataTable.addCell(dataCell);
    }

    /**
     * 你可以修改本区域多内容
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // 输出表尾
        PdfPTable ft = new PdfPTable(5);
        // Five equal columns: FootRemark from the head row spans all five, then five captions
        // follow in the second row, three of them completed from SalesName, AppUser_ and
        // PrintUser_.
        ft.setWidthPercentage(100.0f);
        ft.setHorizontalAlignment(Element.ALIGN_LEFT);
        ft.setKeepTogether(true);
        PdfPCell fc = new PdfPCell();

        fc.setHorizontalAlignment(Element.ALIGN_TOP);
        fc.setVerticalAlignment(Element.ALIGN_MIDDLE);
        fc.setBorder(PdfPCell.UNDEFINED);
        // 获取单头
        DataRow headRecord = dataSet.head();
        fc.setPhrase(new Paragraph(headRecord.getString("FootRemark"), getFont10()));
        fc.setPaddingTop(6);
        fc.setColspan(5);
        ft.addCell(fc);
        // Colspan returns to 1 because the cell object used for the five-column remark is reused
        // for each caption.
        fc.setColspan(1);
        fc.setPhrase(new Paragraph(Lang.as("复核："), getFont10()));
        ft.addCell(fc);
        fc.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        ft.addCell(fc);
        fc.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), headRecord.getString("SalesName")),
                getFont10()));
        ft.addCell(fc);
        fc.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), headRecord.getString("AppUser_")),
                getFont10()));
        ft.addCell(fc);
        fc.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), headRecord.getString("PrintUser_")),
                getFont10()));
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
            // first two gets 19 + 15 = 34/49 of the width, the page caption 13/49 and the
            // total-page image 2/49.
            int[] rows = new int[] { 19, 15, 13, 2 };

            PdfPTable table = new PdfPTable(rows.length);
            table.getDefaultCell().setMinimumHeight(8f);
            float tableWidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight();
            table.setTotalWidth(tableWidth);
            table.setWidths(rows);
            PdfPCell cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph("AB03-A4  " + MyConfig.product().pdfSysName() + " 000-00000000",
                    defaultFont));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);// 合并单元格
            cell.setRowspan(2);
            // The two-row span holds columns 1-2 in the third row, which pushes the barcode into
            // columns 3-4.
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
            // The barcode cell covers columns 3-4 in rows three and four; its image is a Code 128
            // of TBNo_ with bars 11 high.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(headRecord.getString("TBNo_"));
            code128.setBarHeight(11);// 条码高度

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
            cell.setColspan(2);// 合并单元格
            cell.setPadding(1);
            // Fifth row: settlement unit, date, warehouse and management number in one line over
            // columns 1-2. The translated format string must keep its four %s placeholders, which
            // the four head-row values fill in order.
            String info = String.format(Lang.as("结算单位：%s  日期：%s  仓别：%s   管理编号：%s"),
                    headRecord.getString("SupName_"), headRecord.getFastDate("TBDate_"), headRecord.getString("WHCode_"),
                    headRecord.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(info, footerFont));
            table.addCell(cell);
            // An empty cell over columns 3-4 completes row five, so the supplier line starts a new
            // row.
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);// 合并单元格
            cell.setPadding(1);
            table.addCell(cell);
            // Rows six to eight each span all four columns: supplier name with contact and phone,
            // then address, then remark.
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);// 合并单元格
            cell.setPadding(1);
            cell.setPhrase(
                    new Paragraph(String.format(Lang.as("发货供应商：%s %s %s"), headRecord.getString("RecName_"),
                            headRecord.getString("Contact_"), headRecord.getString("Tel1_")), footerFont));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);// 合并单元格
            cell.setPadding(1);
            cell.setPhrase(
                    new Paragraph(String.format(Lang.as("供应商地址：%s"), headRecord.getString("Address_")), footerFont));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setColspan(4);// 合并单元格
            cell.setPadding(1);
            cell.setBorder(PdfPCell.UNDEFINED);
            // Eight rows are built in all, inside the 0 to 9 range given to writeSelectedRows,
            // which draws them at the left margin 20 below the page top.
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), headRecord.getString("Remark_")), footerFont));
            table.addCell(cell);
            // 写入页面中
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

}
