/*
 * Builds a sales-order PDF on a 216 by 139 page with a four-row header and a top margin of 78. The
 * corpNo given to the constructor chooses the layout. For one account code, initColumns drops the
 * unit price and amount columns and outputTableSum drops their totals cells. For that same code,
 * outputReportFoot prints one row of different signature labels instead of two rows. onEndPage
 * draws the header straight onto the page from the dataset head, including a barcode of TBNo_, and
 * has no payment-terms line.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC87_L2_Report extends AbstractTranReport {
    /**
     * Tested in initColumns, outputTableSum and outputReportFoot. It must not be null, since each
     * test calls corpNo.equals.
     */
    private String corpNo;

    /**
     * The top margin of 78 leaves room for the four-row header that onEndPage draws from 10 below
     * the page top.
     */
    public TranBC87_L2_Report(HttpServletResponse response, String corpNo) {
        super(response);
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(78);
        getTemplate().setMarginBottom(10);
        this.corpNo = corpNo;
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The last argument is the relative width. With prices shown there are seven columns of
        // width 2+18+4+3+3+4+8 = 42; for the excluded account there are five columns totalling 35.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        // 该帐套不显示单价与金额
        if (!corpNo.equals("214016")) {
            template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
            template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        }
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    /**
     * The totals row repeats the corpNo test from initColumns. It has the label over two columns,
     * the quantity total and a blank unit cell. When prices are shown, a blank price cell and the
     * amount total follow, then a blank remark cell, giving 7 slots for seven columns or 5 for
     * five.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // Sums Num_ and OriAmount_ over all dataset rows; the amount total is computed even when
        // its column is left out.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();
        String oriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 单位
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        if (!corpNo.equals("214016")){
            cell.setPhrase(new Paragraph("", getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);
            cell.setPhrase(new Paragraph(oriAmount, getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);
        }
        // 备注
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * Builds a four-column footer kept on one page. Normally it prints labels for review,
     * warehouse, salesperson from SalesName and creator from AppUser_, then a second row with
     * three blank cells and the current date-time. For the excluded account it prints one row
     * instead: review, sign-off, warehouse keeper from UpdateName and creator.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // 底部信息
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);

        table.setKeepTogether(true);

        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingBottom(2);
        cell.setColspan(1);
        if (!corpNo.equals("214016")) {
            cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
            table.addCell(cell);

            cell.setPhrase(new Paragraph(Lang.as("仓库："), getFont10()));
            table.addCell(cell);

            cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
            table.addCell(cell);

            cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
            table.addCell(cell);

            // A fresh cell with the same padding holds a single space. It is added three times so
            // the date-time falls in the fourth column of the second row.
            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setBorder(-1);
            cell.setPaddingBottom(2);
            cell.setColspan(1);
            cell.setPhrase(new Paragraph(" ", getFont10()));
            table.addCell(cell);

            table.addCell(cell);
            table.addCell(cell);

            // new Datetime() is the moment the footer is built, printed in its string form, not a
            // value from the dataset.
            cell.setPhrase(new Paragraph(String.format("%s", new Datetime()), getFont10()));
            table.addCell(cell);
        } else {
            cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
            table.addCell(cell);

            cell.setPhrase(new Paragraph(Lang.as("签收："), getFont10()));
            table.addCell(cell);

            cell.setPhrase(new Paragraph(String.format(Lang.as("仓管：%s"), head.getString("UpdateName")), getFont10()));
            table.addCell(cell);

            cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
            table.addCell(cell);

        }
        return table;
    }

    /**
     * Lays out four header rows on a 19:15:13:2 grid. Row 0 has the title, spanning two columns
     * and two rows, and the product line. Row 1 has the page number and the total-page image. Rows
     * 2 and 3 hold the settlement line and the remarks on the left, with the TBNo_ barcode
     * spanning both rows on the right.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 设置字体中文
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            int[] width = new int[]{19, 15, 13, 2};
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // A table drawn with writeSelectedRows needs a fixed total width before it can lay out
            // its rows.
            table.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(width);

            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setPaddingTop(0f);
            cell.setBorder(-1);
            // Unlike a header where the product line has its own row, here it shares row 0 with
            // the title, right-aligned over columns 2 and 3.
            cell.setPhrase(new Paragraph("BC87-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(2);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + String.valueOf(writer.getPageNumber()) + Lang.as("页  ,"), f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0f);
            table.addCell(cell);

            // head info
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPadding(1f);
            cell.setPaddingTop(5f);
            String text = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　"), head.getString("RecName_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            // Spanning two rows puts the barcode beside both the settlement line and the remarks
            // cell added after it.
            cell.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            // 备注说明
            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setPadding(1f);
            cell.setPaddingTop(5f);
            cell.setBorder(-1);
            text = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
            cell.setPhrase(new Paragraph(text, f10));
            table.addCell(cell);

            // The bound 9 is past the four rows built, so all of them are drawn, with the top edge
            // 10 below the page top at the left margin.
            table.writeSelectedRows(0, 9,
                    getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // Rethrows checked iText errors from setWidths or Image.getInstance as unchecked,
            // since onEndPage cannot declare them.
            throw new ExceptionConverter(de);
        }
    }

}
