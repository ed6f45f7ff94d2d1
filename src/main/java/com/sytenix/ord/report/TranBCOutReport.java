/*
 * Produces a PDF warehouse-release notice with a five-column body: line number, combined name and
 * spec, quantity, unit and remark. This class supplies the column list, a total row, a signature
 * footer table and the page header, and the base class builds the body table around them.
 * outputTableSum and onEndPage read the head through getTemplate().dataSet(), while
 * outputReportFoot reads the head of the data set passed to it. onEndPage places its header block
 * at an absolute position near the top of each page, with a Code 128 barcode of TBNo_.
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

public class TranBCOutReport extends AbstractTranReport {

    public TranBCOutReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("出仓通知单"));
        // Top margin 119 reserves the band that onEndPage fills with its header block; the page
        // size is left at the template's setting.
        this.getTemplate().setMarginTop(119);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        //定义表格的标头：目前需要的字段
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // ComplexColumn puts Desc_ and Spec_ under one heading; the five columns (widths
        // 2+20+3+3+10 = 38) must stay in step with the colspans in outputTableSum.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // The same cell object is reconfigured before each addCell; colspans 2+1+1+1 = 5 fill
        // exactly one row under the five body columns.
        PdfPCell cell = this.createDataCell();

        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The quantity total uses pattern #.## and sits under the Num_ column.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 加空的单位列
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 加空的备注列
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns hold one row of signature labels, and only the salesperson (head field
        // SalesName) and print user (AppUser_) are filled with values.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT); //0=Left, 1=Centre, 2=Right
        // Keep-together asks iText to move the whole table to the next page rather than split it.
        table.setKeepTogether(true);
        //新增5列
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(5);
        cell.setColspan(1);

        DataRow dataRow = dataSet.head();
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), dataRow.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), dataRow.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("客户签字："), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow dataRow = this.getTemplate().dataSet().head();

            // The header grid uses the same 19:15:13:2 layout, with a fixed total width so that
            // writeSelectedRows can place it absolutely.
            PdfPTable table = new PdfPTable(4);
            //每列填固的高度
            table.getDefaultCell().setMinimumHeight(5f);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});
            // 页头
            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("SBC22-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);
            //添加公司名称及单据名称
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The company name and the document name are joined with no separator.
            cell.setPhrase(new Paragraph(dataRow.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell);

            //添加页码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);

            //添加条码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(dataRow.getString("TBNo_"));
            code128.setBarHeight(12f);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            // The minimum height keeps the HeadRemark row from collapsing when that field is
            // empty.
            cell.setMinimumHeight(12f); //设置高度
            cell.setPhrase(new Paragraph(dataRow.getString("HeadRemark"), font8));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPadding(1f); //设置内边距
            // The settlement line joins the customer name, the TBDate_ date, the warehouse code
            // and the management number; the empty two-column cell that follows completes the row.
            String str1 = String.format(Lang.as("结算单位：%s  日期：%s 仓库：%s  管理编号：%s"),
                    dataRow.getString("CusName_"),
                    dataRow.getFastDate("TBDate_"),
                    dataRow.getString("WHCode_"),
                    dataRow.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(str1, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPadding(1f); //设置内边距
            cell.setPhrase(new Paragraph("", font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1f); //设置内边距
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s %s %s"), dataRow.getString("RecName_"), dataRow.getString("ConTact_"), dataRow.getString("Tel1_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1f); //设置内边距
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), dataRow.getString("Remark_")), font10));
            table.addCell(cell);

            //设置起始位置
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Failures from fonts, barcode or images are rethrown unchecked, because the page
            // event cannot declare checked exceptions.
            throw new ExceptionConverter(de);
        }
    }

}
