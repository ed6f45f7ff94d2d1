/*
 * Lays out a narrow, borderless retail receipt as a PDF through the AbstractTranReport hooks. The
 * constructor fixes the page size, margins and file name, and initColumns defines the four item
 * columns. outputReportFoot builds a full-width block of totals, payment, change, balance, member
 * points, customer, number and date from the data set's head row. onEndPage draws a two-row
 * centered header at the top of each page. outputTableSum is empty, so no total row follows the
 * items, and every total printed comes from the head row rather than being summed here.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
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

public class PrintBEReceiptReport extends AbstractTranReport {

    public PrintBEReceiptReport(HttpServletResponse response) {
        super(response);
        //设置边距
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setMarginBottom(10);
        // A top margin of 50 keeps the item rows below the two header rows that onEndPage draws
        // starting 10 below the page top. Reducing it lets the items overlap the title.
        getTemplate().setMarginTop(50);
        getTemplate().setFileName(Lang.as("零售小票"));
        getTemplate().setPageHeight(150);// 自定义页高
        getTemplate().setPageWidth(58);// 自定义页宽
        // Only the font returned by getFont10 shrinks to size 8. The foot and header create their
        // own Font objects at sizes 9, 10 and 12.
        getFont10().setSize(8);// 字体的大小
        // 自定义边框外观
        setShowBorder(false);
    }

    @Override
    public void initColumns(PrintTemplate bean) {
        bean.addColumn(new StringColumn("Desc_", Lang.as("品名"), 15));
        bean.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        bean.addColumn(new NumberColumn("OirUP_", Lang.as("售价"), 4));
        // OriAmount is a StringColumn here, so the amount goes through the string column type,
        // while quantity and price use the number column type.
        bean.addColumn(new StringColumn("OriAmount", Lang.as("金额"), 4));
    }

    // 表尾
    @Override
    public void outputTableSum(PdfPTable output) {
    }

    // 报表尾
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // 字体
        Font todayFormFont10 = new Font(this.getChineseFont(), 9, Font.NORMAL);

        // 新建表格，传入列数
        PdfPTable notesPTable = new PdfPTable(4);
        // 表格占满页宽并靠左
        notesPTable.setWidthPercentage(100);
        notesPTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together asks iText to move the whole foot to the next page rather than split it,
        // so the totals, customer and thanks lines stay together.
        notesPTable.setKeepTogether(true);

        // 数据容器
        DataRow head = ds.head();

        // 下划线
        PdfPCell line = new PdfPCell();
        line.setHorizontalAlignment(Element.ALIGN_TOP);
        line.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // A border of -1 is iText's UNDEFINED value, which a cell treats as having no borders, so
        // the foot reads as plain lines of text.
        line.setBorder(-1);
        line.setPaddingTop(1);
        line.setPhrase(new Paragraph("-----------------------------------", todayFormFont10));
        line.setColspan(4);
        notesPTable.addCell(line);

        // 总数量
        PdfPCell totalNum = new PdfPCell();
        totalNum.setHorizontalAlignment(Element.ALIGN_TOP);
        totalNum.setVerticalAlignment(Element.ALIGN_MIDDLE);
        totalNum.setBorder(-1);
        totalNum.setPaddingTop(1);
        // The double is printed through %s with no rounding or number pattern, so a quantity of 3
        // shows as "3.0". Every amount row below behaves the same way.
        totalNum.setPhrase(new Paragraph(String.format(Lang.as("总数量：%s"), head.getDouble("TNum")), todayFormFont10));
        totalNum.setColspan(4);
        notesPTable.addCell(totalNum);

        // 总金额
        PdfPCell totalAmount = new PdfPCell();
        totalAmount.setBorder(-1);
        totalAmount.setPhrase(new Paragraph(String.format(Lang.as("总金额：%s"), head.getDouble("TOriAmount_")),
                todayFormFont10));
        totalAmount.setColspan(4);
        notesPTable.addCell(totalAmount);

        // 付款金额
        PdfPCell payAmount = new PdfPCell();
        payAmount.setBorder(-1);
        payAmount.setPhrase(new Paragraph(String.format(Lang.as("付款金额：%s"), head.getDouble("PayAmount_")),
                todayFormFont10));
        payAmount.setColspan(4);
        notesPTable.addCell(payAmount);

        // 找零金额
        PdfPCell giveAmount = new PdfPCell();
        giveAmount.setBorder(-1);
        giveAmount.setPhrase(new Paragraph(String.format(Lang.as("找零金额：%s"), head.getDouble("GiveAmount_")),
                todayFormFont10));
        giveAmount.setColspan(4);
        notesPTable.addCell(giveAmount);

        // 余额
        PdfPCell bookAmount = new PdfPCell();
        bookAmount.setBorder(-1);
        bookAmount.setPhrase(new Paragraph(String.format(Lang.as("累计余额：%s"), head.getDouble("CusBookAmount_")),
                todayFormFont10));
        bookAmount.setColspan(4);
        notesPTable.addCell(bookAmount);

        // 积分
        PdfPCell doValues = new PdfPCell();
        doValues.setBorder(-1);
        // Member points use the same raw double formatting, so 120 points print as "120.0".
        doValues.setPhrase(new Paragraph(String.format(Lang.as("会员积分：%s"), head.getDouble("DoValues_")),
                todayFormFont10));
        doValues.setColspan(4);
        notesPTable.addCell(doValues);

        // 下划线
        PdfPCell line2 = new PdfPCell();
        line2.setBorder(-1);
        line2.setPhrase(new Paragraph("-----------------------------------", todayFormFont10));
        line2.setColspan(4);
        notesPTable.addCell(line2);

        // 客户
        PdfPCell cusName = new PdfPCell();
        cusName.setBorder(-1);
        cusName.setPhrase(new Paragraph(String.format(Lang.as("客户：%s"), head.getString("CusName_")), todayFormFont10));
        cusName.setColspan(4);
        notesPTable.addCell(cusName);

        // 小票号
        PdfPCell tbNo = new PdfPCell();
        tbNo.setBorder(-1);
        tbNo.setPhrase(new Paragraph(String.format(Lang.as("单号：%s"), head.getString("TBNo_")), todayFormFont10));
        tbNo.setColspan(4);
        notesPTable.addCell(tbNo);

        // 日期
        PdfPCell appDate = new PdfPCell();
        appDate.setBorder(-1);
        appDate.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), head.getDatetime("AppDate_")),
                todayFormFont10));
        appDate.setColspan(4);
        notesPTable.addCell(appDate);

        // Cells fill the table in the order they are added, so this fixed courtesy line always
        // ends the foot.
        PdfPCell thanks = new PdfPCell();
        thanks.setBorder(-1);
        thanks.setPhrase(new Paragraph(Lang.as("请妥善保管购物凭证！多谢惠顾！"), todayFormFont10));
        thanks.setColspan(4);
        notesPTable.addCell(thanks);

        return notesPTable;
    }

    // 页尾
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // This is iText's page-end callback, so the title and phone are drawn on each page it is
        // called for, each time from the same head row. ExceptionConverter rewraps checked
        // exceptions, such as the one setWidths can throw, because this method cannot declare
        // them.
        try {
             //   默认标题字体
            Font font = new Font(this.getChineseFont(), 12, Font.NORMAL);
            Font todayFormFont10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
             //   数据
            DataRow head = getTemplate().dataSet().head();
             //   默认标题表格
            PdfPTable table = new PdfPTable(1);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute total width. Here it is the page width minus
            // both 10-unit margins; for example, a page reported as 164 wide gives a 144-wide
            // table.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{20});
            // 标题
            PdfPCell c = new PdfPCell();
            c.setBorder(-1);
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            c.setPhrase(new Paragraph(head.getString("Title_"), font));
            table.addCell(c);

            // 联系电话
            c = new PdfPCell();
            c.setBorder(-1);
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            c.setPhrase(new Paragraph(Lang.as("电话：") + head.getString("Tel1_"), todayFormFont10));
            table.addCell(c);

            // 写入页面
            table.writeSelectedRows(0, 2, getTemplate().getMarginLeft(), (document.getPageSize().getHeight() - 10), writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
