/*
 * Produces a narrow sales-slip PDF that lists each item's part code, name with spec, and quantity,
 * followed by a quantity total row and a short foot. The constructor fixes the page size, margins
 * and file name, and initColumns defines the item columns. outputTableSum sums Num_ over the
 * template's data set, while outputReportFoot and onEndPage read their display fields from the
 * head row. The header title joins the head's corp name with the file name set in the constructor,
 * so that name has to be in place before any page ends.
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
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class PrintBCReport extends AbstractTranReport {

    public PrintBCReport(HttpServletResponse response) {
        super(response);
        //设置边距
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setMarginBottom(10);
        getTemplate().setFileName(Lang.as("销售小票"));
        // A top margin of 90 + 5 keeps the items clear of the six-row header that onEndPage writes
        // from 10 below the top edge downward.
        getTemplate().setMarginTop(90 + 5);
        // 自定义页高
        getTemplate().setPageHeight(300);
        // 自定义页宽
        getTemplate().setPageWidth(70);
        // 字体的大小
        getFont10().setSize(8);
    }

    @Override
    public void initColumns(PrintTemplate bean) {
        bean.addColumn(new StringColumn("PartCode_", Lang.as("料号"), 7));
        // This single column reads both Desc_ and Spec_ under one heading, with width 10 beside 7
        // for the part code and 3 for quantity.
        bean.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 10));
        bean.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
    }

    // 表尾
    @Override
    public void outputTableSum(PdfPTable output) {
        // 合计
        SumRecord sumData = new SumRecord(getTemplate().dataSet());
        sumData.addField("Num_");
        sumData.run();

        Font todayFormFont10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
        //   统计
        PdfPCell c = createDataCell();
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setBorder(-1);
        c.setPhrase(new Paragraph(" "));
        output.addCell(c);

        c = createDataCell();
        c.setHorizontalAlignment(Element.ALIGN_RIGHT);
        c.setBorder(-1);
        c.setPhrase(new Paragraph(Lang.as("总数量："), todayFormFont10));
        output.addCell(c);
        
        c = createDataCell();
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setBorder(-1);
        // The summed quantity goes through Utils.formatFloat with the "#.##" pattern instead of
        // being printed as a raw double.
        c.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumData.getDouble("Num_")), todayFormFont10));
        output.addCell(c);

        c = createDataCell();
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setBorder(-1);
        c.setPhrase(new Paragraph(" "));
        output.addCell(c);
    }

    // 报表尾
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // 字体
        Font todayFormFont10 = new Font(this.getChineseFont(), 10, Font.NORMAL);

        // 新建表格，传入列数
        PdfPTable notesPTable = new PdfPTable(4);
        // 表格占满页宽并靠左
        notesPTable.setWidthPercentage(100);
        notesPTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together asks iText to move the two foot lines to the next page together rather
        // than split them.
        notesPTable.setKeepTogether(true);

        // 数据容器
        DataRow head = ds.head();

        // 审核
        PdfPCell nPdf = new PdfPCell();
        nPdf.setHorizontalAlignment(Element.ALIGN_TOP);
        nPdf.setVerticalAlignment(Element.ALIGN_MIDDLE);
        nPdf.setBorder(-1);
        nPdf.setPaddingTop(1);
        // The review line carries only its label; no head field is read for it, unlike the print
        // line below.
        nPdf.setPhrase(new Paragraph(Lang.as("审核："), todayFormFont10));
        nPdf.setColspan(4);
        notesPTable.addCell(nPdf);

        // 打印
        PdfPCell nPdf1 = new PdfPCell();
        nPdf1.setBorder(-1);
        nPdf1.setPhrase(new Paragraph(
                String.format(Lang.as("打印：%s"),
                        head.getString("PrintUser_")),
                todayFormFont10));
        nPdf1.setColspan(4);
        notesPTable.addCell(nPdf1);

        return notesPTable;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 默认字体
            Font font10 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font = new Font(this.getChineseFont(), 11, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // 默认表格
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Every header cell below spans all four columns, so these 16, 25, 3 and 2 relative
            // widths do not change how the rows are laid out.
            table.setWidths(new int[]{16, 25, 3, 2});
            
            // 标题 
            PdfPCell s = new PdfPCell();
            s.setBorder(-1);
            s.setHorizontalAlignment(Element.ALIGN_CENTER);
            s.setColspan(4);
            // The title is CorpName_ followed directly by getFileName(), which returns the
            // sales-slip name set in the constructor, with no separator between them.
            s.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font));
            s.setPaddingBottom(10);
            table.addCell(s);

            // 出货单号
            s = new PdfPCell();
            s.setBorder(-1);
            s.setColspan(4);
            // Padding of 1 on each detail row keeps the six-row block compact enough to fit inside
            // the 95 top margin.
            s.setPadding(1);
            s.setPhrase(new Paragraph(String.format(Lang.as("出货单号：%s"), head.getString("TBNo_")), font10));
            table.addCell(s);

            // 出货日期
            s = new PdfPCell();
            s.setBorder(-1);
            s.setColspan(4);
            s.setPadding(1);
            s.setPhrase(new Paragraph(String.format(Lang.as("出货日期：%s"), head.getFastDate("TBDate_")), font10)
            );
            table.addCell(s);

            // 出货客户
            s = new PdfPCell();
            s.setColspan(4);
            s.setPadding(1);
            s.setBorder(-1);
            s.setPhrase(new Paragraph(String.format(Lang.as("出货客户：%s"), head.getString("CusName_")), font10));
            table.addCell(s);

            // 收货人
            s = new PdfPCell();
            s.setColspan(4);
            s.setPadding(1);
            s.setBorder(-1);
            s.setPhrase(new Paragraph(String.format(Lang.as("收货人：%s"), head.getString("Contact_")), font10));
            table.addCell(s);

            // 备注说明
            s = new PdfPCell();
            s.setColspan(4);
            s.setPadding(1);
            s.setBorder(-1);
            s.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), head.getString("Remark_")), font10));
            table.addCell(s);

            //写入页面
            table.writeSelectedRows(0, 9,
                    getTemplate().getMarginLeft(), (document.getPageSize().getHeight() - 10),
                    writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot declare checked exceptions, so ExceptionConverter rewraps any
            // failure, such as one from setWidths, as an unchecked exception.
            throw new ExceptionConverter(de);
        }
    }

}
