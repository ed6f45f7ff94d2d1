/*
 * Renders a delivery notice as a PDF. The constructor hides borders and sets the file name, which
 * doubles as the title, along with the page margins. initColumns registers only a line-number
 * column, and the table sum and report foot are left empty. onEndPage draws the whole notice as
 * one four-column table in which each cell spans all four columns: the title, a greeting with
 * BuyerNick_, fixed text, one line per detail record, company contact details, the company name
 * and today's date.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranNoticeOCReport extends AbstractTranReport {

    public TranNoticeOCReport(HttpServletResponse resp) {
        super(resp);

        super.setShowBorder(false);// 不显示边框
        getTemplate().setFileName(Lang.as("发货通知单"));
        // Margins are in PDF points; onEndPage reads the left and right margins back to size its
        // table and to place it.
        getTemplate().setMarginTop(30f);// 顶部上方留出30的空白
        getTemplate().setMarginLeft(40f);// 左侧
        getTemplate().setMarginRight(40f);// 右侧
        getTemplate().setMarginBottom(40f);// 底部
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The only registered column holds the right-aligned line number; the notice text is drawn
        // in onEndPage.
        template.addColumn(new StringColumn("It_", "", 2).setAlign("right"));// 行号
    }

    /**
     * Left empty so no sum row is output.
     */
    @Override
    public void outputTableSum(PdfPTable table) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataIn) {
        return null;
    }

    /**
     * 每页结束时，在页面顶部输出通知单的全部内容
     */
    @Override
    public void onEndPage(PdfWriter writer, Document doc) {
        try {
            Font font = new Font(this.getChineseFont(), 18, Font.NORMAL);// 无样式
            Font font_2 = new Font(this.getChineseFont(), 14, Font.NORMAL);// 无样式

            // Head fields supply the greeting and the company details; the dataset's records
            // supply the detail lines.
            DataRow head = getTemplate().dataSet().head();
            DataSet dataIn = getTemplate().dataSet();

            // The 18:10:10:10 widths only split the four columns. Since every cell spans all four,
            // each cell takes the full table width, which is the page width minus the left and
            // right margins.
            PdfPTable table = new PdfPTable(4);// 建立表
            table.getDefaultCell().setMinimumHeight(5);// 内容行高
            table.setTotalWidth(doc.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{18, 10, 10, 10});

            // 标题
            PdfPCell cell1_title = new PdfPCell();
            // The 40-point top padding pushes the title down from the table's top edge, which sits
            // 20 points below the page top.
            cell1_title.setPaddingTop(40f);
            cell1_title.setBorder(Rectangle.UNDEFINED);// 无外边框
            cell1_title.setHorizontalAlignment(Element.ALIGN_CENTER);// 居中对齐
            cell1_title.setVerticalAlignment(Element.ALIGN_CENTER);// 居中对齐
            cell1_title.setColspan(4);
            Paragraph phrase = new Paragraph(this.getTemplate().getFileName(), font);
            cell1_title.setPhrase(phrase);
            table.addCell(cell1_title);

            // 空一行
            PdfPCell cell3_1 = new PdfPCell();
            cell3_1.setBorder(Rectangle.UNDEFINED);// 无外边框
            cell3_1.setColspan(4);
            cell3_1.setPaddingBottom(10f);// 下内边距
            // A single-space paragraph makes an otherwise empty cell produce a spacer row of the
            // body font's height.
            Paragraph phrase_3_1 = new Paragraph(" ", font_2);
            cell3_1.setPhrase(phrase_3_1);
            table.addCell(cell3_1);

            // 称呼
            PdfPCell cell2_2 = new PdfPCell();
            cell2_2.setBorder(Rectangle.UNDEFINED);// 无外边框
            cell2_2.setColspan(4);
            cell2_2.setPaddingBottom(10f);// 下内边距
            Paragraph phrase_2_2 = new Paragraph(String.format(Lang.as("尊敬的%s："), head.getString("BuyerNick_")), font_2);
            cell2_2.setPhrase(phrase_2_2);
            table.addCell(cell2_2);

            // 空一行
            PdfPCell cell3_2 = new PdfPCell();
            cell3_2.setBorder(Rectangle.UNDEFINED);// 无外边框
            cell3_2.setColspan(4);
            Paragraph phrase_3_2 = new Paragraph(" ", font_2);
            cell3_2.setPhrase(phrase_3_2);
            table.addCell(cell3_2);

            String content = Lang.as("　　感谢您对【百川优选】的支持和认同！您的订单我们已经受理，我们会尽快按照");

            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(Rectangle.UNDEFINED);// 无外边框
            cell4.setColspan(4);
            cell4.setPhrase(new Paragraph(content, font_2));
            cell4.setPaddingBottom(15f);// 下内边距
            table.addCell(cell4);

            PdfPCell cell5 = new PdfPCell();
            cell5.setColspan(4);
            cell5.setBorder(Rectangle.UNDEFINED);// 无外边框
            cell5.setPhrase(new Paragraph(Lang.as("您的要求发货，您的订货明细如下："), font_2));
            table.addCell(cell5);

            // 空一行
            PdfPCell cell5_1 = new PdfPCell();
            cell5_1.setBorder(Rectangle.UNDEFINED);// 无外边框
            cell5_1.setColspan(4);
            cell5_1.setPaddingBottom(10f);// 下内边距
            Paragraph phrase_5_2 = new Paragraph(" ", font_2);
            cell5_1.setPhrase(phrase_5_2);
            table.addCell(cell5_1);

            // Rewinds the dataset so the loop lists every detail record on each page-end call.
            dataIn.first();
            while (dataIn.fetch()) {
                // 明细
                PdfPCell cell8 = new PdfPCell();
                cell8.setColspan(4);
                cell8.setBorder(Rectangle.UNDEFINED);// 无外边框
                String itString = dataIn.getString("Desc_") + " " + dataIn.getString("Spec_");
                double num = dataIn.getDouble("Num_");
                String unit = dataIn.getString("Unit_");
                // Each line reads "record number. description spec，quantity unit". The quantity is
                // a double, so record 2 with Desc_ "Bolt", Spec_ "M6", Num_ 5 and Unit_ "pcs"
                // prints "2. Bolt M6，5.0 pcs".
                String message = String.format("%s. %s，%s %s", dataIn.recNo(), itString, num, unit);
                cell8.setPhrase(new Paragraph(message, font_2));

                // The last record, whose recNo equals the size, gets no bottom padding, so the
                // spacer row that follows sets the gap instead.
                if (dataIn.recNo() != dataIn.size()) {
                    cell8.setPaddingBottom(15f);// 下内边距
                }

                table.addCell(cell8);
            }

            // 空一行
            PdfPCell cell6_1 = new PdfPCell();
            cell6_1.setBorder(Rectangle.UNDEFINED);// 无外边框
            cell6_1.setColspan(4);
            cell6_1.setPaddingBottom(10f);// 下内边距
            Paragraph phrase_6_2 = new Paragraph(" ", font_2);
            cell6_1.setPhrase(phrase_6_2);
            table.addCell(cell6_1);

            PdfPCell cell7 = new PdfPCell();
            cell7.setColspan(4);
            cell7.setPaddingBottom(15f);// 下内边距
            cell7.setBorder(Rectangle.UNDEFINED);// 无外边框

            content = Lang.as("您有任何疑问和问题可以向总部反馈，具体联系方式如下：");
            cell7.setPhrase(new Paragraph(content, font_2));
            table.addCell(cell7);

            PdfPCell cell9 = new PdfPCell();
            cell9.setColspan(4);
            cell9.setPaddingBottom(15f);// 下内边距
            cell9.setBorder(Rectangle.UNDEFINED);// 无外边框
            cell9.setPhrase(new Paragraph(Lang.as("百川优选总部："), font_2));
            table.addCell(cell9);

            // 联系电话
            PdfPCell cell10 = new PdfPCell();
            cell10.setColspan(4);
            cell10.setPaddingBottom(15f);// 下内边距
            cell10.setBorder(Rectangle.UNDEFINED);// 无外边框
            cell10.setPhrase(new Paragraph(Lang.as("联系电话：") + head.getString("CorpTel_"), font_2));
            table.addCell(cell10);

            // 地址
            PdfPCell cell11 = new PdfPCell();
            cell11.setColspan(4);
            cell11.setBorder(Rectangle.UNDEFINED);// 无外边框
            cell11.setPhrase(new Paragraph(Lang.as("地　　址：") + head.getString("CorpAddress_"), font_2));
            table.addCell(cell11);

            // 空一行
            PdfPCell cell12_1 = new PdfPCell();
            cell12_1.setBorder(Rectangle.UNDEFINED);// 无外边框
            cell12_1.setColspan(4);
            cell12_1.setPaddingBottom(10f);// 下内边距
            Paragraph phrase_12 = new Paragraph(" ", font_2);
            cell12_1.setPhrase(phrase_12);
            table.addCell(cell12_1);

            // 公司名称
            PdfPCell cell12 = new PdfPCell();
            cell12.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell12.setColspan(4);
            cell12.setBorder(Rectangle.UNDEFINED);// 无外边框
            cell12.setPaddingBottom(15f);// 下内边距
            cell12.setPhrase(new Paragraph(head.getString("CorpName_"), font_2));
            table.addCell(cell12);

            Datetime dt = new Datetime();
            // The date comes from the current time at the moment the page ends, with translated
            // year, month and day characters between the parts.
            String timeStr = dt.getYear() + Lang.as("年") + dt.get(cn.cerc.db.core.Datetime.DateType.Month) + Lang.as("月") + dt.get(cn.cerc.db.core.Datetime.DateType.Day) + Lang.as("日");

            // 当前日期
            PdfPCell cell13 = new PdfPCell();
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setColspan(4);
            cell13.setBorder(Rectangle.UNDEFINED);// 无外边框
            cell13.setPhrase(new Paragraph(timeStr, font_2));
            table.addCell(cell13);

            // 将表格写入PDF文件
            table.writeSelectedRows(0, -1,
                    this.getTemplate().getMarginLeft(), doc.getPageSize().getHeight() - 20f,
                    writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
