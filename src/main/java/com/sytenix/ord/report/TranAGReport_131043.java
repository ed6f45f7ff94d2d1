/*
 * Renders a sales-return document as a PDF on a 216 by 140 mm page through the AbstractTranReport
 * hooks. initColumns declares six body columns, and outputTableSum must emit summary cells whose
 * colspans add up to the same six, in the same order. onEndPage and outputTableSum both read
 * getTemplate().dataSet(), so that data set must be loaded before rendering. onEndPage draws a
 * header from its head row on each page, and outputReportFoot returns a five-column signature row
 * built from the head row it is given.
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
import com.itextpdf.text.DocumentException;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranAGReport_131043 extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(TranAGReport_131043.class);

    public TranAGReport_131043(HttpServletResponse response) {
        super(response);
        getTemplate().setPageWidth(216); // 纸张宽度(mm)
        getTemplate().setPageHeight(140); // 纸张高度(mm)
        getTemplate().setFileName(Lang.as("销货退回单"));
        // The top margin of 69 + 46 = 115 pushes the body rows down so they start below the header
        // table that onEndPage writes near the page top; shrinking it lets the two overlap.
        getTemplate().setMarginTop(69 + 46); // 上边距
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The summary row in outputTableSum depends on this order and count: six columns with
        // relative widths 2, 5, 20, 3, 3, 10.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 5).setAlign("center"));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名/规格", 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every summary cell, so the alignment and colspan set for
        // one cell stay in force for the next until changed.
        PdfPCell cell = this.createDataCell();
        // Totals Num_ and OriAmount_ over all body rows, but only the Num_ total is printed; for
        // example, rows with Num_ 2 and 3.5 give 5.5.
        SumRecord sr = new SumRecord(getTemplate().dataSet());
        sr.addField("Num_", "OriAmount_");
        sr.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // A colspan of 3 spans the 序, part-code and name/spec columns, so the label ends just
        // before the quantity column.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Blanks fill the unit and remark columns, so 3 + 1 + 1 + 1 makes six cells to match
        // initColumns. They keep the center alignment set above.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The five columns, with widths 10, 10, 10, 10 and 12, hold three empty signing labels,
        // then AppUser_ and PrintUser_.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        try {
            table.setWidths(new int[]{10, 10, 10, 10, 12});
        } catch (DocumentException e) {
            log.error("{} -> error {}", dataSet, e.getMessage(), e);
        }
        DataRow head = dataSet.head();
        // The same borderless cell is reused for all five entries, and only its phrase changes; a
        // top padding of 5 separates the row from the body.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("产品部："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓库："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph("QC：", getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务人员：%s"), head.getString("AppUser_")), getFont10())); // 业务人员
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印人员：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    // 输出数据标题 非表体
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Builds a five-column header and writes it at an absolute position, outside the document
        // flow, so it repeats on each page; any exception is wrapped in ExceptionConverter because
        // this callback declares no checked exceptions.
        try {
            Font ffChinese10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font ffChinese8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font ffChinese81 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font ffChinese18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(5);
            table.getDefaultCell().setMinimumHeight(5);
            // The table matches the body width (page width minus both margins), split
            // 15:10:11:10:2 across the columns.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{15, 10, 11, 10, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("AG04-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", ffChinese81));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(5);
            table.addCell(cell);

            // 标题
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(3);
            cell.setPaddingBottom(2);
            // The title joins CorpName_ with the file name and spans three columns, leaving the
            // last two for the page-number cells.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), ffChinese18));
            table.addCell(cell);

            // 页码 左
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // The next cell holds the total-page image from getTotalPage(), in the narrow fifth
            // column.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), ffChinese8));
            table.addCell(cell);

            // 页码 中
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0F);
            table.addCell(cell);

            // The third row holds the return customer, date and manage number, one column each,
            // and leaves columns four and five for the barcode.
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPaddingBottom(4);
            cell.setPhrase(new Paragraph(String.format(Lang.as("退货客户：%s %s"), head.getString("CusCode_"), head.getString("CusName_")), ffChinese10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1f);
            String date = String.format(Lang.as("日期：%s "), head.getFastDate("TBDate_"));
            cell.setPhrase(new Paragraph(date, ffChinese10));
            table.addCell(cell);


            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format(Lang.as("管理编号：%s"), head.getString("ManageNo_")), ffChinese10));
            table.addCell(cell);


            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // Spanning two columns and two rows, the barcode fills columns four and five of rows
            // three and four. Row four therefore has only three free columns, taken by the
            // receiving customer (1) and the contact (2).
            cell.setRowspan(2);
            cell.setPaddingTop(-5);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes TBNo_ as Code 128; createImageWithBarcode needs a PdfContentByte to build
            // the image.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(17);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), getPageNumFont()));
            cell.setImage(image128);
            table.addCell(cell);

            // 收货客户
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setMinimumHeight(12);
            // This receiving-customer line reads RecCode_/RecName_, while the return-customer line
            // reads CusCode_/CusName_.
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s %s"), head.getString("RecCode_"), head.getString("RecName_")), ffChinese10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(String.format(Lang.as("联系人：%s %s"), head.getString("Contact_"), head.getString("Tel1_")), ffChinese10));
            table.addCell(cell);

            // 退货地址
            cell = new PdfPCell();
            // The address (3 columns) and logistics number (2) complete row five, and the remark
            // line spans all five, for six rows in all.
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(String.format(Lang.as("退货地址：%s"), head.getString("Address_")), ffChinese10));
            table.addCell(cell);

            // 物流单号
            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s"), head.getString("FastMail_")), ffChinese10));
            table.addCell(cell);

            // 备注说明
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(5);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), ffChinese10));
            table.addCell(cell);

            // Rows 0 to 9 cover all six rows; the table is placed at the left margin with its top
            // 20 points below the page top, on the direct content layer.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), (document.getPageSize().getHeight() - 20), writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
