/*
 * Lays out an outsourcing order as an A4 PDF by overriding hooks of AbstractTranReport. The
 * constructor fixes the page size and a deep top margin, initColumns picks six body columns, and
 * createBodyTable prints a header row and then two table rows per record. outputTableSum appends a
 * totals row, and outputReportFoot builds the terms and signature block. onEndPage draws the
 * letterhead, the supplier and order details and the title at a fixed spot near the page top.
 * Header values all come from the dataset's head row, and body values come from its records.
 */
package com.sytenix.ord.custom;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranReportDA15_A4 extends AbstractTranReport {

    public TranReportDA15_A4(HttpServletResponse response) {
        super(response);
        // The 300f top margin set below keeps body rows clear of the header table that onEndPage
        // writes starting 40 units under the page top; shrinking it lets the two overlap.
        this.getTemplate().setFileName(Lang.as("外加工订单"));
        // 设置页边距
        this.getTemplate().setMarginTop(300f);
        // A4纸寸
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
    }

    // 设置要输出的字段 - 表体
    @Override
    public void initColumns(PrintTemplate pt) {
        // The widths 2, 5, 13, 3, 3, 3 are relative weights summing to 29, which createBodyTable
        // turns into percentages: Spec_ gets 13 × 100 / 29 ≈ 44.8%. OriUP_ is a StringColumn, so
        // its value is printed as-is rather than number-formatted. The "\n" in the later captions
        // breaks those headers onto two lines.
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        pt.addColumn(new StringColumn("Desc_", Lang.as("产品规格"), 5));
        pt.addColumn(new StringColumn("Spec_", Lang.as("性能/公差"), 13));
        pt.addColumn(new NumberColumn("Num_", String.format(Lang.as("数量%sPCS"), "\n"), 3));
        pt.addColumn(new StringColumn("OriUP_", String.format(Lang.as("含税单价%s(元)"), "\n"), 3));
        pt.addColumn(new NumberColumn("OriAmount_", String.format(Lang.as("金额%s(元)"), "\n"), 3));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reconfigured and added four times, so its colspan is set before every
        // add. The spans 3 + 1 + 1 + 1 line up with the six body columns: the label under the
        // first three, then quantity, a blank under unit price, and amount.
        PdfPCell pCell = createDataCell();
        pCell.setBorder(-1);
        pCell.setBorderWidthBottom(0.5f);
        pCell.setPadding(10f);
        // Sums Num_ and OriAmount_ over every record of the template's dataset.
        SumRecord sr = new SumRecord(getTemplate().dataSet());
        sr.addField("Num_", "OriAmount_");
        sr.run();

        // The "#.##" pattern keeps at most two decimals, so a sum of 1234.567 prints as 1234.57.
        String tOriAmount = Utils.formatFloat("#.##", sr.getDouble("OriAmount_"));
        String tNum = Utils.formatFloat("#.##", sr.getDouble("Num_"));

        pCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        pCell.setPhrase(new Paragraph("     TOTAL：", getFont10()));
        pCell.setColspan(3);
        table.addCell(pCell);

        pCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        pCell.setPhrase(new Paragraph(tNum, getFont10()));
        pCell.setColspan(1);
        table.addCell(pCell);

        pCell.setPhrase(new Paragraph("", getFont10()));
        pCell.setColspan(1);
        table.addCell(pCell);

        pCell.setPhrase(new Paragraph(tOriAmount, getFont10()));
        pCell.setColspan(1);
        table.addCell(pCell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // 注意：中文必须指定字体，否则pdf打开后中文会变成空白
        Font font10 = new Font(getChineseFont(), 12, Font.NORMAL);
        // Two equal columns: a full-width terms cell on top, then buyer and supplier signature
        // cells side by side.
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the whole foot on one page instead of letting it split at a page break.
        table.setKeepTogether(true);

        DataRow headOut = ds.head();
        PdfPCell pCell = new PdfPCell();
        pCell.setHorizontalAlignment(4);
        pCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        pCell.setBorder(-1);
        pCell.setPaddingTop(8f);
        pCell.setPaddingBottom(2f);
        pCell.setColspan(2);
        // ReceiveDate_ from the head row fills the single %s as the delivery date in the terms
        // text.
        String text = String
                .format(Lang.as(
                        "交货日期：%s送我厂仓库入库。\n包装：由我厂负责检验，数量按出库计算.\n付款方式：发货后下月开票，收到票后下月10号付款\n如确认此单，须在收到传真后24小时内签加回。传真：0000-55504444\n"),
                        headOut.getFastDate("ReceiveDate_"));
        pCell.setPhrase(new Paragraph(text, font10));
        table.addCell(pCell);

        // The colspan is reset to 1 so the buyer name and the supplier label fill the two columns
        // of the next row.
        pCell.setColspan(1);
        pCell.setPhrase(new Paragraph(String.format(Lang.as("需方：%s"), headOut.getString("OurCorpName_")), font10));
        table.addCell(pCell);

        pCell.setPhrase(new Paragraph(Lang.as("供方："), font10));
        table.addCell(pCell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped in iText's
        // runtime ExceptionConverter.
        try {
            Font font10 = new Font(getChineseFont(), 12, Font.NORMAL);
            Font font18A = new Font(getChineseFont(), 16, Font.NORMAL);
            Font font18B = new Font(getChineseFont(), 12, Font.NORMAL);

            DataRow headIn = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(2);
            table.getDefaultCell().setMinimumHeight(5f);
            // 设置为同一行宽
            table.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[] { 16, 18 });
            PdfPCell pCell = new PdfPCell();
            pCell.setBorder(-1);
            pCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pCell.setPhrase(new Paragraph(headIn.getString("OurCorpName_"), font18A));
            pCell.setColspan(2);
            table.addCell(pCell);
            pCell.setPhrase(new Paragraph("Sample Industrial Works", font18B));
            pCell.setColspan(2);
            table.addCell(pCell);

            // 添加细节
            PdfPCell pCell21 = new PdfPCell();
            pCell21.setPadding(5f);
            pCell21.setBorder(-1);
            pCell21.setPhrase(new Paragraph(Lang.as("电话：86-000-55501111、55502222"), font10));
            table.addCell(pCell21);
            pCell21.setPhrase(new Paragraph("Tel：86-000-55501111、55502222", font10));
            table.addCell(pCell21);
            pCell21.setPhrase(new Paragraph(Lang.as("传真：86-000-55503333     55504444"), font10));
            table.addCell(pCell21);
            pCell21.setPhrase(new Paragraph("Fax：86-000-55503333    55504444", font10));
            table.addCell(pCell21);
            pCell21.setPhrase(new Paragraph("E-mail：contact@factory.example", font10));
            table.addCell(pCell21);
            pCell21.setPhrase(new Paragraph("Website：www.factory.example", font10));
            table.addCell(pCell21);
            // The bottom border is set only after the first six contact cells, so only the address
            // row gets the rule that divides the letterhead from the order details.
            pCell21.setBorderWidthBottom(1f);

            pCell21.setPhrase(new Paragraph(Lang.as("地址：示例省示例市示例路1号"), font10));
            table.addCell(pCell21);
            pCell21.setPhrase(new Paragraph("Address：No. 1 Example Road, Example City, P.R.of.China",
                    font10));
            table.addCell(pCell21);

            // 供应商 & 单证信息
            PdfPCell pCell31 = new PdfPCell();
            pCell31.setPadding(5f);
            pCell31.setBorder(-1);
            pCell31.setPhrase(new Paragraph(String.format("TO：%s", headIn.getString("SupName_")), font10));
            table.addCell(pCell31);
            // Date prints the current date when the page is rendered, not a date from the order.
            // Page comes from the writer's running page number.
            pCell31.setPhrase(new Paragraph(String.format("Date：%s", new FastDate()), font10));
            table.addCell(pCell31);
            pCell31.setPhrase(new Paragraph(String.format("Fax No：%s", headIn.getString("Tel_")), font10));
            table.addCell(pCell31);
            pCell31.setPhrase(new Paragraph(String.format("Page：%s", writer.getPageNumber()), font10));
            table.addCell(pCell31);
            pCell31.setPhrase(new Paragraph(String.format("From：%s", headIn.getString("SalesName")), font10));
            table.addCell(pCell31);
            // The order number spans two rows in the right column, beside From and the fixed fax
            // cell that follows. Padding and rowspan are restored afterwards because the same cell
            // object is reused.
            pCell31.setRowspan(2);
            pCell31.setPaddingTop(15f);
            pCell31.setPhrase(new Paragraph(
                    String.format("%s：%s/%s", Lang.as("订单编号"), headIn.getString("TBNo_"), headIn.getString("ManageNo_")),
                    font10));
            table.addCell(pCell31);
            pCell31.setPaddingTop(5f);
            pCell31.setRowspan(1);
            pCell31.setPhrase(new Paragraph("Fax No：0000-55504444", font10));
            table.addCell(pCell31);

            // 标题
            PdfPCell pCell41 = new PdfPCell();
            pCell41.setBorder(-1);
            pCell41.setHorizontalAlignment(Element.ALIGN_CENTER);
            pCell41.setPhrase(new Paragraph(Lang.as("订　　　　　单"), font18A));
            pCell41.setColspan(2);
            table.addCell(pCell41);
            // About a dozen rows are built, so rows 0 through 19 cover them all. They are drawn at
            // the left margin with the top edge 40 units below the page top.
            table.writeSelectedRows(0, 20, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 40f,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    @Override
    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet) throws DocumentException, IOException {
        // 注意：中文必须指定字体，否则pdf打开后中文会变成空白
        Font font10 = new Font(getChineseFont(), 12, Font.NORMAL);
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Marks the first row as a header, so iText repeats the column captions on every page the
        // body spans.
        table.setHeaderRows(1);
        // 输出标题
        PdfPCell pCell = new PdfPCell();
        pCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        pCell.setMinimumHeight(20f);
        // 输出表体标题
        for (Column column : columns) {
            Paragraph item = new Paragraph(column.getName(), font10);
            pCell.setPhrase(item);
            pCell.setUseAscender(true);
            pCell.setBorder(-1);
            pCell.setBorderWidthBottom(0.5f);
            pCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(pCell);
        }

        int total = 0;
        for (Column item : columns)
            total = total + item.getWidth();

        // 表格按比例重设宽度
        if (total > 0) {
            float ff = (float) 100 / total;
            float[] ss = new float[columns.size()];
            for (int i = 0; i < columns.size(); i++)
                ss[i] = columns.get(i).getWidth() * ff;
            table.setWidths(ss);
        }

        // 输出数据内容
        PdfPCell pCell1 = createDataCell();
        pCell1.setMinimumHeight(48f);
        // Rewinds the dataset before iterating, so rows already read elsewhere, such as by the sum
        // pass, do not shorten the body.
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow record = dataSet.current();
            for (Column column : columns) {
                column.setRecord(record);
                String text = column.getValue().toString();
                // Number columns are re-rendered from the raw value with up to four decimals,
                // replacing the toString text. This relies on getValue returning a Double for
                // these columns.
                if (column instanceof NumberColumn) {
                    text = Utils.formatFloat("#.####", (Double) column.getValue());
                }
                pCell1.setPhrase(new Paragraph(text, font10));
                pCell1.setBorder(-1);
                // 设置对齐方式
                String aling = column.getAlign() == null ? "center" : column.getAlign();
                if ("PartCode_;Desc_;Spec_".indexOf(column.getCode()) > -1)
                    aling = "center";
                switch (aling) {
                case "left":
                    pCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                    break;
                case "right":
                    pCell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    break;
                default:
                    pCell1.setHorizontalAlignment(Element.ALIGN_CENTER);
                    break;
                }
                table.addCell(pCell1);
            }

            // After each record's cells, a row spanning every column prints Remark_. Its bottom
            // border is the only separator, so each record shows as two lines ruled off from the
            // next.
            PdfPCell pCell2 = createDataCell();
            pCell2.setColspan(columns.size());
            pCell2.setBorder(-1);
            pCell2.setBorderWidthBottom(0.5f);
            pCell2.setHorizontalAlignment(Element.ALIGN_LEFT);
            pCell2.setPhrase(new Paragraph(record.getString("Remark_"), font10));
            table.addCell(pCell2);
        }
        return table;
    }
}
