/*
 * Renders an order document as a PDF with iText. The PDF has a header table with a title, a
 * barcode and delivery details, then a grid of the data set's rows under the configured columns, a
 * totals row, and a footer of remarks and signature labels. Header and footer text comes from the
 * data set's head row, and grid text comes from each detail row. definHeader and defineFoot only
 * build tables, and output adds them to the document in the order header, body, footer. Most cells
 * are built once and reused, with their phrase, span and alignment changed between addCell calls.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

public class FrmTemplateOC extends PrintTemplate {

    /**
     * Page size and margins are fixed here so that they are in place before output runs.
     */
    public FrmTemplateOC() {
        setMarginTop(36);
        setPageHeight(135);
        setPageWidth(216);
        setMarginLeft(18);
        setMarginRight(24);
    }

    @Override
    public void output(Document document, PdfWriter pdfWriter) throws DocumentException, IOException {
        // A CJK base font is needed, or the Chinese labels and data would not render.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        Font f10 = new Font(bfChinese, 11, Font.NORMAL);

        // 设置文档标题
        document.addTitle(getFileName());

        // 文件头部
        DataRow head = dataSet.head();
        PdfPTable table = definHeader(pdfWriter, bfChinese, f10, head);
        document.add(table);

        // 正文
        PdfPTable table1 = new PdfPTable(getColumns().size());
        // Alignment 0 is Element.ALIGN_LEFT, so the grid is left-aligned on the page.
        table1.setWidthPercentage(100);
        table1.setHorizontalAlignment(0);
        // The first row, which holds the column names, repeats at the top of every page the grid
        // spans.
        table1.setHeaderRows(1);

        {
            // iText copies a cell on each addCell, so one cell can be reused with a new phrase for
            // each column name.
            PdfPCell cell1 = new PdfPCell();
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setMinimumHeight(20);
            for (Column column : getColumns()) {
                Paragraph item = new Paragraph(column.getName(), f10);
                cell1.setPhrase(item);
                cell1.setUseAscender(true);
                cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
                table1.addCell(cell1);
            }
        }

        PdfPCell cell2 = new PdfPCell();
        cell2.setUseAscender(true);
        cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);

        // 输出表格内容
        dataSet.first();
        // The cursor is reset just before this loop so that every detail row is printed from the
        // first.
        while (dataSet.fetch()) {
            DataRow record = dataSet.current();
            for (Column column : getColumns()) {
                column.setRecord(record);
                // Number columns are reformatted with the "#.##" pattern, and their value must
                // then be a Double or the cast fails.
                String value = column.getValue().toString();
                if (column instanceof NumberColumn) {
                    value = Utils.formatFloat("#.##", (Double) column.getValue());
                }

                cell2.setPhrase(new Paragraph(value, f10));
                // The alignment is set again for every cell because cell2 is shared, and a left
                // alignment would otherwise carry over to the next column.
                if (Lang.as("品名规格").equals(column.getName())) {
                    cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                } else {
                    cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                }
                table1.addCell(cell2);
                // The seven widths require the grid to have exactly seven columns; iText rejects a
                // width array whose length differs from the column count.
                table1.setWidths(new int[]{5, 60, 10, 10, 10, 10, 10});
            }
        }

        // 输出小计
        SumRecord sum = new SumRecord(dataSet);
        // Num_ and OriAmount_ are summed over the data set, and the totals are read back after
        // run().
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();

        // 输出小计行
        cell2.setPhrase(new Paragraph(Lang.as(" 汇总："), f10));
        // The totals row also fills seven columns: the label spans 3, Num_ goes in column 4,
        // column 5 is blank, OriAmount_ goes in column 6 and column 7 is blank.
        cell2.setColspan(3);
        cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
        table1.addCell(cell2);
        // The span is reset to 1 because the shared cell still holds the label's span of 3.
        cell2.setColspan(1);
        cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell2.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), f10));
        table1.addCell(cell2);
        cell2.setPhrase(new Paragraph("", f10));
        table1.addCell(cell2);

        cell2.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), f10));
        table1.addCell(cell2);
        cell2.setPhrase(new Paragraph("", f10));
        table1.addCell(cell2);
        document.add(table1);

        // 文件尾部
        PdfPTable table2 = new PdfPTable(5);
        table2.setWidthPercentage(100);
        table2.setHorizontalAlignment(0);
        // Keeping the footer table together stops its remark and signature rows from being split
        // across pages.
        table2.setKeepTogether(true);

        // 输出备注行
        defineFoot(f10, head, table2);

        document.add(table2);
    }

    /**
     * Builds a four-column borderless table. Its rowspans interlock, so the order of the addCell
     * calls fixes where each cell lands.
     */
    private PdfPTable definHeader(PdfWriter writer, BaseFont bfChinese, Font f10, DataRow head)
            throws DocumentException {
        Font f8 = new Font(bfChinese, 8, Font.NORMAL);
        Font f18 = new Font(bfChinese, 16, Font.NORMAL);

        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.getDefaultCell().setMinimumHeight(5);
        table.setWidths(new int[]{15, 24, 12, 3});

        {
            // The title spans two columns and two rows, so the next two cells fill columns 3 and 4
            // of the first row.
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(PdfPCell.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_TOP);
            cell3.setColspan(2);
            cell3.setRowspan(2);
            cell3.setPhrase(new Paragraph(head.getString("CorpName_") + getFileName(), f18));
            table.addCell(cell3);
        }

        {
            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(PdfPCell.UNDEFINED);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell13.setPhrase(new Paragraph(""));
            table.addCell(cell13);
        }

        {
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setRight(0);
            table.addCell(cell2);
        }

        {
            // The barcode of TBNo_ spans two columns and two rows, and it takes columns 3 and 4 of
            // the second row because the title still holds columns 1 and 2.
            PdfPCell cell41 = new PdfPCell();
            cell41.setBorder(PdfPCell.UNDEFINED);
            cell41.setColspan(2);
            cell41.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell41.setImage(image);
            table.addCell(cell41);
        }

        {
            // Columns 3 and 4 of this row are still held by the barcode, so this remark fills
            // columns 1 and 2.
            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(PdfPCell.UNDEFINED);
            cell11.setColspan(2);
            cell11.setMinimumHeight(12);
            cell11.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell11);
        }

        {
            // This cell and the next share one row, with the order date and management number
            // beside the tracking number.
            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(PdfPCell.UNDEFINED);
            cell51.setColspan(2);
            cell51.setPadding(1);
            String text1 = String.format(Lang.as("订单日期：%s   管理编号：%s"), head.getFastDate("TBDate_"),
                    head.getString("ManageNo_"));
            cell51.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell51);
        }

        {
            PdfPCell cell12 = new PdfPCell();
            cell12.setBorder(PdfPCell.UNDEFINED);
            cell12.setColspan(2);
            cell12.setPadding(1);
            cell12.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s"), head.getString("FastMail_")), f10));
            table.addCell(cell12);
        }

        {
            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(PdfPCell.UNDEFINED);
            cell61.setColspan(4);
            cell61.setPadding(1);
            cell61.setPhrase(new Paragraph(String.format(Lang.as("收货人员：%s         联系电话：%s"),
                    head.getString("Contact_"), head.getString("Mobile_")), f10));
            table.addCell(cell61);
        }

        {
            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(PdfPCell.UNDEFINED);
            cell71.setColspan(4);
            cell71.setPadding(1);
            cell71.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell71);
        }

        {
            PdfPCell cell91 = new PdfPCell();
            cell91.setColspan(4);
            cell91.setPadding(1);
            cell91.setBorder(PdfPCell.UNDEFINED);
            cell91.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell91);
        }

        {
            // A blank line in a 5-point font leaves a small gap before the grid.
            PdfPCell cell141 = new PdfPCell();
            cell141.setColspan(4);
            cell141.setPadding(1);
            cell141.setBorder(PdfPCell.UNDEFINED);
            cell141.setPhrase(new Paragraph(" ", new Font(bfChinese, 5, Font.NORMAL)));
            table.addCell(cell141);
        }
        return table;
    }

    /**
     * Fills the five-column footer: FootRemark spans one full row, and then five single cells
     * complete exactly one more row of labels.
     */
    private void defineFoot(Font f10, DataRow head, PdfPTable table2) {
        PdfPCell cell3 = new PdfPCell();
        cell3.setHorizontalAlignment(Element.ALIGN_TOP);
        cell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell3.setBorder(PdfPCell.UNDEFINED);
        cell3.setPhrase(new Paragraph(head.getString("FootRemark"), f10));
        cell3.setColspan(5);
        table2.addCell(cell3);

        // The span is set back to 1 so that each of the five labels takes one column of the second
        // row.
        cell3.setColspan(1);
        cell3.setPhrase(new Paragraph(Lang.as("审核："), f10));
        table2.addCell(cell3);

        cell3.setPhrase(new Paragraph(Lang.as("备货："), f10));
        table2.addCell(cell3);

        cell3.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName_")), f10));
        table2.addCell(cell3);

        cell3.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppName_")), f10));
        table2.addCell(cell3);

        cell3.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), f10));
        table2.addCell(cell3);
    }
}
