/*
 * Lays out the PDF for a purchase return document. It has seven detail columns including unit
 * price and amount, a totals row for quantity and amount, a five-entry signature footer, and a
 * page header drawn as each page ends. Detail rows of the template's data set feed the columns and
 * totals, while its head row supplies the supplier name, date, warehouse, logistics number,
 * address and the footer names. The header is written at a fixed spot near the top of the page,
 * and the constructor's top margin is what keeps body rows below it.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBGReport extends AbstractTranReport {

    public TranBGReport(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("进货退回单"));
        // The body starts below the header that onEndPage draws from 20 units under the page top;
        // this header has one row more than a shorter variant, so the margin must stay large
        // enough for all eight rows.
        getTemplate().setMarginTop(131);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Weights 2, 20, 3, 3, 3, 3 and 10 set relative column widths; outputTableSum places its
        // cells by these positions, so a column change here must be mirrored there.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object serves every column: iText copies a cell when it is added, so resetting
        // its phrase and colspan after each addCell does not touch cells already placed.
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // Both quantity and amount are totalled over every detail row in one pass; run must
        // precede the getDouble calls.
        sum.addField("Num_", "OriAmount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans the sequence and name columns, which puts the quantity total under Num_.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Printed with the #.## pattern, which keeps at most two decimals, so 12.50 shows as 12.5.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Blank cells stand under the unit and unit price columns, since those have no meaningful
        // total.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The amount total follows the two blanks, which puts it under OriAmount_.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Blank cells after the amount total fill the rest of the row.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the signature row on one page instead of letting a page break split it.
        table.setKeepTogether(true);

        // One borderless cell is reused for the five entries; each addCell stores a copy, and the
        // five copies fill the five columns as one row.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        cell.setColspan(1);

        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cell);

        // The print entry reads PrintUser_ and the final entry reads AppUser_, both from the head
        // row.
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Draws the header directly onto the page content, outside the body flow. Checked exceptions
     * from setWidths, Image.getInstance or barcode creation are rethrown as ExceptionConverter,
     * iText's unchecked wrapper, because this method declares none.
     */
    public void onEndPage(PdfWriter writer, Document document) {

        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // 描画页眉
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The table spans the printable width: with a 595-wide page and 36 on each side it is
            // 523, and 19:15:13:2 gives the first column about 203 and the last about 21.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());

            // setWidths throws unless the array has exactly four entries, matching the
            // constructor's column count.
            table.setWidths(new int[]{19, 15, 13, 2});

            // 系统标识
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            // This fixed label is looked up through Lang.as as a whole string and printed
            // right-aligned across all four columns.
            cell1.setPhrase(new Paragraph(Lang.as("BG03-A4  示例系统  000-00000000"), f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);


            // 标题栏
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(4);
            cell2.setColspan(2);
            cell2.setRowspan(2);
            // The title joins the supplier name with the file name from the constructor; it spans
            // two columns and two rows, leaving the right half for the page number and barcode.
            cell2.setPhrase(new Paragraph(head.getString("SupName_") + getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(Rectangle.UNDEFINED);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell13.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber()+ Lang.as("页  ,"), f8));
            table.addCell(cell13);

            // The image from getTotalPage sits in the narrow fourth column, right after the
            // page-number text.
            PdfPCell cell31 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setRight(0);
            table.addCell(cell31);

            // 条码编号
            PdfPCell cell41 = new PdfPCell();
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setColspan(2);
            // With the title still in the left half, the barcode cell fills the right half and
            // spans two rows.
            cell41.setRowspan(2);
            // 条码
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            // The barcode encodes TBNo_ at bar height 12; null colours leave iText's defaults for
            // bars and text.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell41.setImage(image);
            table.addCell(cell41);

            // 其它标志
            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(Rectangle.UNDEFINED);
            cell51.setColspan(2);
            cell51.setMinimumHeight(12);
            // Fills the left half of the row whose right half is still taken by the barcode's
            // second row.
            cell51.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell51);

            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(Rectangle.UNDEFINED);
            cell61.setColspan(2);
            cell61.setPadding(1);
            // SupName_ fills both the title and this settlement field.
            String text1 = String.format(Lang.as("结算单位：%s  日期：%s 仓库：%s  管理编号：%s"),
                    head.getString("SupName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_")
            );
            cell61.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell61);

            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(Rectangle.UNDEFINED);
            cell71.setColspan(2);
            cell71.setPadding(1);
            // The logistics number FastMail_ fills the right half, so the full-width rows that
            // follow start a new row.
            cell71.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s"), head.getString("FastMail_")), f10));
            table.addCell(cell71);

            PdfPCell cell81 = new PdfPCell();
            cell81.setBorder(Rectangle.UNDEFINED);
            cell81.setColspan(4);
            cell81.setPadding(1);
            cell81.setPhrase(new Paragraph(String.format(Lang.as("发货供应商：%s %s %s"), head.getString("RecName_"), head.getString("ConTact_"), head.getString("Tel1_")), f10));
            table.addCell(cell81);

            PdfPCell cell91 = new PdfPCell();
            cell91.setBorder(Rectangle.UNDEFINED);
            cell91.setColspan(4);
            cell91.setPadding(1);
            // This address row comes on top of the rows a shorter header layout has.
            cell91.setPhrase(new Paragraph(String.format(Lang.as("供应商地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell91);

            PdfPCell cell101 = new PdfPCell();
            cell101.setColspan(4);
            cell101.setPadding(1);
            cell101.setBorder(Rectangle.UNDEFINED);
            cell101.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell101);

            // The header has eight rows; writeSelectedRows caps the end index at the row count, so
            // 9 still covers them. Two more rows would leave the last one undrawn. The table is
            // drawn from the left margin with its top 20 units below the page top.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
