/*
 * Prints a purchase receipt as a PDF with priced lines. The constructor sets the page size and
 * margins. initColumns defines the eight detail columns, and outputTableSum adds a totals row that
 * has to match them cell for cell. outputReportFoot returns a one-row signature line for the end
 * of the report. onEndPage redraws a header block at a fixed position on every page, so the top
 * margin must leave room for it. Each method reads the template's data set: header values come
 * from its head row, and the detail rows feed the columns and totals.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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

public class TranReportAB07_L3 extends AbstractTranReport {

    public TranReportAB07_L3(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("进货单"));
        // The top margin keeps the detail table below the header that onEndPage writes at absolute
        // coordinates; shrinking it lets table rows run underneath the header.
        getTemplate().setMarginTop(96);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(93);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths are relative weights adding up to 43 (2+18+3+3+3+3+3+8). The order of these
        // columns fixes the cell order that outputTableSum has to follow.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("Num1_", Lang.as("件数"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for the whole row: PdfPTable.addCell stores a copy, so later
        // changes to phrase, alignment or colspan affect only the cells added after them.
        PdfPCell cell = super.createDataCell();
        // SumRecord totals Num_ and OriAmount_ over the detail rows of the template's data set;
        // run() must come before the getDouble reads.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();
        // The "#.##" pattern keeps at most two decimals, so a total of 20.0 prints as "20" and
        // 1234.5 as "1234.5".
        String oriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // Spanning two columns puts the label under the sequence and name/spec columns, so the
        // next cell falls under quantity. The spans in this row add up to the eight columns,
        // 2+1+1+1+1+1+1.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num, getFont10()));
        // Colspan has to be set back to 1, because the reused cell still carries the span of 2
        // from the label.
        cell.setColspan(1);
        tableBody.addCell(cell);

        // These two blanks sit under unit and unit price, which are not totalled.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The amount total lands in the sixth column, under OriAmount_.
        cell.setPhrase(new Paragraph(oriAmount, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // The piece-count and remark columns stay blank; Num1_ is not summed.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Four equal-width cells form one row: review, finance, preparer and print time.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100f); // 宽度100%填充
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);// 设置不拆分表格
        DataRow head = ds.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(8.0f);
        cell.setPaddingBottom(2.0f);
        cell.setColspan(1);

        cell.setPhrase(new Paragraph(Lang.as("复核："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell);

        // The preparer's name is taken from the AppUser_ field of the head row.
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        // new Datetime() stamps the moment the footer is built, not the document date.
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印时间：%s"), new Datetime()), getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Runs as the end-of-page event and draws the header with writeSelectedRows outside the
     * document flow, so it appears on every page wherever the detail table breaks. Checked
     * exceptions from images and barcodes are rethrown inside the unchecked ExceptionConverter,
     * because this event method declares none.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // Width is the page width minus both side margins. writeSelectedRows needs an explicit
            // total width, since the document does not lay this table out.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // With weights 19:15:13:2, the first two columns hold the title and the settlement
            // line. The third holds the page number, and the narrow fourth holds the total-page
            // image.
            table.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cell = new PdfPCell();
            cell.setPaddingTop(0f);
            cell.setBorder(Rectangle.UNDEFINED);
            // The first row spans all four columns, right-aligned: report code, configured system
            // name and a fixed number string.
            cell.setPhrase(new Paragraph("AB07-L3  " + MyConfig.product().pdfSysName() + " 000-00000000", font8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            // The title spans two columns and two rows. The rest of row 1 takes the page cells,
            // and the rest of row 2 takes the barcode.
            cell.setRowspan(2);

            cell.setPhrase(new Paragraph(head.getString("OurCorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell);


            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // writer.getPageNumber() is the page being finished, so each page shows its own
            // number.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);
            // The total page count is shown through an image of the template returned by
            // getTotalPage(), placed in the fourth column next to the page number.
            PdfPCell cell2 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setRight(0f);
            table.addCell(cell2);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // The barcode fills columns three and four of rows 2 and 3; columns one and two of
            // those rows go to the title and then the settlement cell.
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // A Code 128 bar pattern of the document number TBNo_, 11 points tall; the null
            // colours leave the library defaults.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11f);
            Image img = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(img);
            table.addCell(cell);

            // 结算单位与日期
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // This cell fills the two free columns of row 3, beside the lower half of the barcode.
            cell.setColspan(2);
            cell.setPadding(1f);
            cell.setPaddingTop(7);

            String formats = Lang.as("结算单位：%s　日期：%s");
            String msg = String.format(formats, head.getString("SupName_"), head.getFastDate("TBDate_"));
            cell.setPhrase(new Paragraph(msg, font10));
            table.addCell(cell);

            // 发货供应商
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setPaddingTop(-10);
            // Receiver name, contact, phone, warehouse and management number fill the five %s
            // slots in that order.
            cell.setPhrase(new Paragraph(String.format(Lang.as("发货供应商：%s　%s　%s　仓别：%s　管理编号：%s"),
                    head.getString("RecName_"),
                    head.getString("Contact_"), head.getString("Tel_"), head.getString("WHCode_"),
                    head.getString("ManageNo_")), font10));

            table.addCell(cell);


            //供应商地址
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(-10);
            cell.setPadding(1f);
            // The supplier address comes from Address_ and takes a full-width row of its own.
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应商地址：%s"), head.getString("Address_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setBorder(Rectangle.UNDEFINED);
            // The remark row is the last header row.
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), font10));
            table.addCell(cell);
            // Rows 0 up to 9 are requested, which covers the seven rows built above. The table's
            // top edge is 10 below the page top, its left edge is at the left margin, and it is
            // drawn on the direct content layer.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
