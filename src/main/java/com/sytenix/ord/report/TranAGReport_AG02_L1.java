/*
 * Renders a sales-return document as a PDF on a 216 by 279 mm page through the AbstractTranReport
 * hooks. initColumns declares eight body columns. outputTableSum emits one summary cell per column
 * in the same order, with the quantity and amount totals under their own columns. onEndPage draws
 * a header from the data set's head row on each page, and outputReportFoot returns a five-column
 * signature row from the head row it is given.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranAGReport_AG02_L1 extends AbstractTranReport {

    public TranAGReport_AG02_L1(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("销货退回单"));
        // The top margin of 50 + 92 = 142 keeps the body rows below the header table that
        // onEndPage writes near the page top.
        getTemplate().setMarginTop(50 + 92);// 上边距
        getTemplate().setPageWidth(216); // 纸张宽度(mm)
        getTemplate().setPageHeight(279); // 纸张高度(mm)
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // outputTableSum relies on this order: 序, name/spec, quantity, unit, unit price, amount,
        // piece count, remark.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("Num1_", Lang.as("件数"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        SumRecord sr = new SumRecord(getTemplate().dataSet());
        // For example, rows with Num_ 2 and 3 and OriAmount_ 20 and 45 print totals of 5 and 65.
        sr.addField("Num_", "OriAmount_");
        sr.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // A colspan of 2 covers the 序 and name/spec columns, and the six single cells after it
        // fill the remaining columns, eight in all.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // These two blanks sit under unit and unit price, so the amount total lands under
        // OriAmount_. The reused cell keeps its center alignment.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The last two blanks fill the piece-count and remark columns.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // No widths are set, so the five columns share the width equally, and keepTogether stops
        // the row from splitting across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();

        DataRow head = dataSet.head();

        // One borderless cell is reused: the audit and warehouse labels stay empty, followed by
        // SalesName_, PrintUser_ and AppUser_.
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font ffChinese10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font ffChinese8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font ffChinese81 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font ffChinese18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(5);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The header splits the body width 19:15:7:9:2, and the narrow last column holds the
            // total-page image.
            table.setWidths(new int[]{19, 15, 7, 9, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("AG02-L1  " + MyConfig.product().pdfSysName() + " 0000-00000000", ffChinese81));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(5);
            table.addCell(cell);

            // 标题
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // The title fills columns one and two over rows two and three. The same cell object,
            // shrunk to one column and one row with blank text, is then added again as column
            // three of row two.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), ffChinese18));
            table.addCell(cell);

            cell.setColspan(1);
            cell.setRowspan(1);
            cell.setPhrase(new Paragraph("", getFont10()));
            table.addCell(cell);

            // 页码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), ffChinese8));
            table.addCell(cell);

            // The total-page image from getTotalPage() follows the "第 n 页" cell.
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0F);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            // The barcode spans columns three to five over rows three and four. The title already
            // fills columns one and two of row three, so this completes that row.
            cell.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            // Encodes TBNo_ as Code 128 with a bar height of 12.
            code128.setBarHeight(12);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), getPageNumFont()));
            cell.setImage(image128);
            table.addCell(cell);
            // The reused cell, narrowed to two columns with blank text, fills columns one and two
            // of row four; the barcode covers the rest.
            cell.setColspan(2);
            cell.setRowspan(1);
            cell.setPhrase(new Paragraph("", ffChinese10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // Each remaining line is a full-width cell. The object is reused for the customer,
            // address and remark lines, which makes eight rows in all.
            cell.setColspan(5);
            // CusName_ appears here as the settlement unit and again as the return customer on the
            // next line.
            cell.setPhrase(new Paragraph(String.format(Lang.as("结算单位：%s     日期：%s     仓别：%s     管理编号：%s   "), head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_")), ffChinese10));
            table.addCell(cell);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("退货客户：%s          %s       %s　　　物流单号：%s"), head.getString("CusName_"), head.getString("Contact_"), head.getString("Tel1_"), head.getString("FastMail_")), ffChinese10));
            table.addCell(cell);

            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("客户地址 ：%s"), head.getString("Address_")), ffChinese10));
            table.addCell(cell);

            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明 ：%s"), head.getString("Remark_")), ffChinese10));
            table.addCell(cell);

            // Rows 0 to 9 cover all eight rows; the table is drawn at the left margin with its top
            // 20 points below the page top.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), (document.getPageSize().getHeight() - 20), writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
