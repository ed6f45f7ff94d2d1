/*
 * Lays out a purchase-order PDF on top of AbstractTranReport, with all data read from the
 * template's DataSet: head fields fill the header and footer, and detail rows fill the body. The
 * constructor fixes page size, margins and body font size. initColumns defines the six detail
 * columns that outputTableSum's summary row must line up with. outputReportFoot builds a signature
 * block, and onEndPage draws the header straight onto each page at absolute positions. Page 1 gets
 * the full header; later pages get only the page counter and a smaller top margin.
 */
package com.sytenix.ord.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.my.forms.ui.config.ImageConfig;

/**
 * Report variant whose header, summary and footer are specific to this purchase-order layout,
 * while body paging comes from the base report.
 */
public class TranReportDA31_A4 extends AbstractTranReport {

    public TranReportDA31_A4(HttpServletResponse resp) {
        super(resp);
        // The template is configured here, before any output, because the base report reads these
        // values when it lays out pages.
        getTemplate().setFileName(Lang.as("采购单"));
        //明细起始行高度   
        getTemplate().setMarginTop(186);
        //页面宽度
        getTemplate().setPageWidth(210);
        //页面高度
        getTemplate().setPageHeight(297);
        //底部空余位置
        getTemplate().setMarginBottom(36);
        // 内容字体改为11号
        getFont10().setSize(11);
    }

    /**
     * The six widths are relative (2+12+8+3+4+10 = 39), so the remark column gets 10/39 of the
     * table width; outputTableSum assumes exactly this column count and order.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 12));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 8));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * Appends the totals row and the terms block to the body table; the column spans in this
     * method must add up to 6 to match initColumns.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every added cell, so alignment, colspan and border
        // settings persist until changed; that is why colspan is reset to 1 before each
        // single-column cell.
        PdfPCell cell = createDataCell();

        // 根据列定义设定汇总字段
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        // Only the quantity column is totalled; the other columns get a label or blank cells
        // instead.
        sum.addField("Num_");
        sum.run();

        // 输出表序列的汇总信息
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label spans the first three columns, leaving unit, quantity and remark: 3 + 1 + 1 +
        // 1 = 6 cells, so the total lands under the quantity column.
        cell.setColspan(3);
        tableBody.addCell(cell);

        // Left alignment set above is still in effect for this blank unit-column cell.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Centre alignment carries over to the blank remark cell that follows, since the cell is
        // not reset after this.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")),
                getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        //输出交易条款
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        // Fixed terms text printed on every order; it is not taken from the DataSet.
        String termsStr = "交易条款：\n"
                + "1.收到传真确认签名（盖章）并于24小时内回传！三天内未回传，视为默认。\n"
                + "2.供应商必须遵循本单之期，如有延误，每逾期一日罚款500元，以此类推！！！！\n"
                + "3.品质不良或规格不符的供应商必须 3 日内取回该批货物并及时补回，逾期本公司概不负责。\n"
                + "4.本货币均为人民币计算。\n"
                + "5.交货地址：示例省示例市示例路1号(示例实业有限公司)。\n";
        // Spans all six columns and five rows, without a border, so the terms read as free text
        // below the totals row.
        cell.setColspan(6);
        cell.setRowspan(5);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5);
        cell.setPhrase(new Paragraph(termsStr, getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * Builds a borderless four-column footer: the first row holds four signature labels, the last
     * naming the print user from the head.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        // The 15-point top padding applies only to the first row; it is reset to 0 before the date
        // row.
        cell.setPaddingTop(15);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(Lang.as("供应商回签："), getFont10()));
        table.addCell(cell);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审批："), getFont10()));
        table.addCell(cell);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setColspan(1);
        // PrintUser_ from the head fills the preparer label, in the fourth column.
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), ds.head().getString("PrintUser_")), getFont10()));
        table.addCell(cell);


        // Second row: a blank cell spanning three columns pushes the date under the preparer label
        // in column four.
        cell.setPaddingTop(0f);
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(" ", getFont10()));
        table.addCell(cell);
        cell.setColspan(1);
        // The printed date comes from a newly created Datetime, not from any DataSet field.
        cell.setPhrase(new Paragraph(new Datetime().getDate(), getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * Draws the header with writeSelectedRows onto the writer's direct content at absolute
     * coordinates, so it does not consume space in the document flow; the body's top margin must
     * leave room for it.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are created on every call from the base report's Chinese font: 11 normal and
            // bold for fields, 8 for small print, 20 for titles.
            Font font = new Font(getChineseFont(), 11, Font.NORMAL);
            Font font_blod = new Font(getChineseFont(), 11, Font.BOLD);
            Font font1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font_2 = new Font(getChineseFont(), 20, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);

            //设定表格总宽度，用于按绝对位置输出
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // Relative widths sum to 56, so the 30-wide second column, which holds the titles and
            // page counter, gets about 54% of the width.
            table.setWidths(new int[]{10, 30, 12, 4});

            //判断到底是第几页，只有第一页有页头
            if (writer.getPageNumber() == 1) {

                // The logo spans five rows in the first column, so the next rows fill only columns
                // 2–4.
                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                Image img = Image.getInstance(imageConfig.Report_204017_Logo());
                img.scaleAbsolute(80f, 80f);
                PdfPCell cell = new PdfPCell(img);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setRowspan(5);
                // A negative left padding shifts the logo left past the cell's edge.
                cell.setPaddingLeft(-30);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                table.addCell(cell);

                // Row 1: the logo takes column 1 and this cell spans columns 2–4, completing the
                // row.
                PdfPCell cell0 = new PdfPCell();
                cell0.setBorder(Rectangle.UNDEFINED);
                cell0.setPhrase(
                        new Paragraph("DA31-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", font1));
                cell0.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell0.setColspan(3);
                table.addCell(cell0);

                // Row 2: company name (col 2), page label (col 3) and total-page image (col 4).
                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(Rectangle.UNDEFINED);
                cell1.setMinimumHeight(10);
                cell1.setPaddingRight(5);
                cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell1.setPhrase(new Paragraph(head.getString("OurCorpName_"), font_2));
                table.addCell(cell1);

                PdfPCell cell2 = new PdfPCell();
                cell2.setBorder(Rectangle.UNDEFINED);
                cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell2.setColspan(1);
                cell2.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), font1));
                table.addCell(cell2);
                //插入总页数
                PdfPCell cell3 = new PdfPCell(Image.getInstance(getTotalPage()));
                cell3.setBorder(Rectangle.UNDEFINED);
                cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell3.setRight(0);
                table.addCell(cell3);

                // Rows 3–5 each pair a column-2 title cell with a blank two-column filler,
                // completing the row beside the logo.
                PdfPCell cell4_1 = new PdfPCell();
                cell4_1.setBorder(Rectangle.UNDEFINED);
                cell4_1.setMinimumHeight(10);
                cell4_1.setColspan(1);
                cell4_1.setPaddingRight(20);
                cell4_1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell4_1.setPhrase(new Paragraph("EXAMPLE TRADING CO., LTD", font));
                table.addCell(cell4_1);

                PdfPCell cell4_2 = new PdfPCell();
                cell4_2.setBorder(Rectangle.UNDEFINED);
                cell4_2.setColspan(2);
                cell4_2.setPhrase(new Paragraph("", font));
                table.addCell(cell4_2);

                PdfPCell cell5 = new PdfPCell();
                cell5.setBorder(Rectangle.UNDEFINED);
                cell5.setColspan(1);
                cell5.setPaddingLeft(53);
                cell5.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell5.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell5.setPhrase(new Paragraph(Lang.as("采　购　单"), font_2));
                table.addCell(cell5);

                PdfPCell cell5_1 = new PdfPCell();
                cell5_1.setBorder(Rectangle.UNDEFINED);
                cell5_1.setColspan(2);
                cell5_1.setPhrase(new Paragraph("", font));
                table.addCell(cell5_1);

                PdfPCell cell5_2 = new PdfPCell();
                cell5_2.setBorder(Rectangle.UNDEFINED);
                cell5_2.setColspan(1);
                cell5_2.setPaddingLeft(53);
                cell5_2.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell5_2.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell5_2.setPhrase(new Paragraph("Purchase order", font));
                table.addCell(cell5_2);

                PdfPCell cell5_3 = new PdfPCell();
                cell5_3.setBorder(Rectangle.UNDEFINED);
                cell5_3.setColspan(2);
                cell5_3.setPhrase(new Paragraph("", font));
                table.addCell(cell5_3);

                // From row 6 on the logo's rowspan has ended, so each row is two two-column cells:
                // supplier details on the left, order or fixed buyer details on the right.
                PdfPCell cell6 = new PdfPCell();
                cell6.setColspan(2);
                cell6.setBorder(Rectangle.UNDEFINED);
                cell6.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell6.setPhrase(new Paragraph(String.format(Lang.as("供应商名称：%s"), head.getString("SupName_")), font));
                table.addCell(cell6);

                PdfPCell cell6_1 = new PdfPCell();
                cell6_1.setColspan(2);
                cell6_1.setBorder(Rectangle.UNDEFINED);
                cell6_1.setPhrase(new Paragraph(String.format(Lang.as("采购单号：%s"), head.getString("TBNo_")), font));
                table.addCell(cell6_1);

                PdfPCell cell7 = new PdfPCell();
                cell7.setColspan(2);
                cell7.setBorder(Rectangle.UNDEFINED);
                cell7.setPhrase(new Paragraph(String.format(Lang.as("联系人：%s"), head.getString("Contact_")), font));
                table.addCell(cell7);

                PdfPCell cell7_1 = new PdfPCell();
                cell7_1.setColspan(2);
                cell7_1.setBorder(Rectangle.UNDEFINED);
                cell7_1.setPhrase(new Paragraph(Lang.as("联系人：王小姐"), font));
                table.addCell(cell7_1);

                PdfPCell cell8 = new PdfPCell();
                cell8.setColspan(2);
                cell8.setBorder(Rectangle.UNDEFINED);
                // Shows both numbers when both are present, for example "Mobile_ / OurTel_". Shows
                // only Mobile_ when OurTel_ is empty. Otherwise shows OurTel_, even if it too is
                // empty.
                if (!Utils.isEmpty(head.getString("Mobile_")) && !Utils.isEmpty(head.getString("OurTel_"))) {
                    cell8.setPhrase(new Paragraph(String.format("电话：%s / %s", head.getString("Mobile_"), head.getString("OurTel_")), font));
                } else if (!Utils.isEmpty(head.getString("Mobile_"))) {
                    cell8.setPhrase(new Paragraph(String.format(Lang.as("电话：%s"), head.getString("Mobile_")), font));
                } else {
                    cell8.setPhrase(new Paragraph(String.format(Lang.as("电话：%s"), head.getString("OurTel_")), font));
                }
                table.addCell(cell8);

                PdfPCell cell8_1 = new PdfPCell();
                cell8_1.setColspan(2);
                cell8_1.setBorder(Rectangle.UNDEFINED);
                cell8_1.setPhrase(new Paragraph(Lang.as("电话：000-00000001"), font));
                table.addCell(cell8_1);

                PdfPCell cell9 = new PdfPCell();
                cell9.setColspan(2);
                cell9.setBorder(Rectangle.UNDEFINED);
                cell9.setPhrase(new Paragraph(String.format(Lang.as("传真：%s"), head.getString("Fax_")), font));
                table.addCell(cell9);

                PdfPCell cell9_1 = new PdfPCell();
                cell9_1.setColspan(2);
                cell9_1.setBorder(Rectangle.UNDEFINED);
                cell9_1.setPhrase(new Paragraph(Lang.as("传真：000-00000002"), font));
                table.addCell(cell9_1);

                PdfPCell cell10 = new PdfPCell();
                cell10.setColspan(2);
                cell10.setBorder(Rectangle.UNDEFINED);
                String manageNo = head.getString("ManageNo_");
                // 管理编号含"~"时只取其后的部分
                if (manageNo.contains("~")) {
                    // Keeps the second piece of the split, so "A~B" prints as "B".
                    manageNo = manageNo.split("~")[1];
                }
                cell10.setPhrase(new Paragraph(String.format(Lang.as("管理编号：%s"), manageNo), font_blod));
                table.addCell(cell10);

                PdfPCell cell11 = new PdfPCell();
                cell11.setColspan(2);
                cell11.setBorder(Rectangle.UNDEFINED);
                // Management number and delivery date form the tenth and last row and use the bold
                // font.
                cell11.setPhrase(new Paragraph(String.format(Lang.as("交货日期：%s"), head.getFastDate("ReceiveDate_")), font_blod));
                table.addCell(cell11);

                // Rows 0–9 are written, which is all ten rows built above, with the table top 20
                // points below the page top.
                table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());

            } else {
                // Later pages get only the page counter: a three-column label plus the total-page
                // image, filling one row.
                PdfPCell cell2 = new PdfPCell();
                cell2.setBorder(Rectangle.UNDEFINED);
                cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell2.setColspan(3);
                cell2.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), font1));
                table.addCell(cell2);
                //插入总页数
                PdfPCell cell3 = new PdfPCell(Image.getInstance(getTotalPage()));
                cell3.setBorder(Rectangle.UNDEFINED);
                cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell3.setRight(0);
                table.addCell(cell3);
                // The table has one row here, placed 7 points below the page top, much higher than
                // the first-page header.
                table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7, writer.getDirectContent());
            }

            // Sets left, right, top and bottom margins to 36, 36, 20 and 36, replacing the 186 top
            // margin so that pages after the first, which have only the small counter header,
            // start body content near the top.
            document.setMargins(36, 36, 20, 36);
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so failures such as loading the logo
            // image are rethrown wrapped in the unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
