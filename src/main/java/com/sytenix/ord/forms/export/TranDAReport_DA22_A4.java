/*
 * Lays out a purchase order ("订购单") as an A4 PDF by overriding hooks of the shared transaction
 * report base class. The constructor fixes the page size and a large top margin, and initColumns
 * names the six detail fields read from each row. outputReportFoot returns the terms and signature
 * table. onEndPage draws the header block at fixed coordinates on every page. Both the header and
 * the footer read fields from the data set's head row, so that row must be filled before
 * rendering.
 */
package com.sytenix.ord.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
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

/*
 * 订购单, A4模板
 */
public class TranDAReport_DA22_A4 extends AbstractTranReport {

    /**
     * The page size of 210 by 297 is A4 in millimetres. The top margin of 140 keeps the flowing
     * body below the header table that onEndPage writes near the top of each page.
     */
    public TranDAReport_DA22_A4(HttpServletResponse resp) {
        super(resp);
        PrintTemplate template = getTemplate();
        template.setFileName(Lang.as("订购单"));
        template.setMarginTop(140);
        template.setPageWidth(210);
        template.setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // Relative widths add up to 2+14+14+8+3+3 = 44. Name and spec each get 14/44, about a
        // third of the table. The first argument of each column is the field read from every
        // detail row.
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        printTemplate.addColumn(new StringColumn("Desc_", Lang.as("名称"), 14).setAlign("left"));
        printTemplate.addColumn(new StringColumn("Spec_", Lang.as("规格"), 14).setAlign("left"));
        printTemplate.addColumn(new StringColumn("PartCode_", Lang.as("编码"), 8));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
    }

    /**
     * Left empty, so no summary or totals row is added beneath the detail rows.
     */
    @Override
    public void outputTableSum(PdfPTable pdfPTable) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The terms table has three columns. Each numbered term spans all three, and the signature
        // lines below span two.
        int width = 3;
        Font normal = new Font(getChineseFont(), 10, Font.NORMAL);
        DataRow head = dataSet.head();
        PdfPTable table = new PdfPTable(width);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeping the table together stops the terms and signature lines from being split across a
        // page break.
        table.setKeepTogether(true);

        // This one borderless, full-width cell is reused for each of the seven terms, and only its
        // phrase changes between addCell calls.
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);

        cell.setColspan(3);
        cell.setPhrase(new Paragraph(Lang.as("二.价格条件：货到买方工厂（                ）     价格单位：人民币元"), normal));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("三.付款方式："), normal));
        table.addCell(cell);

        // The delivery clause inserts the head row's ReceiveDate_ in getFastDate form where the %s
        // sits.
        cell.setPhrase(new Paragraph(String.format(Lang.as("四.交货%s前到我工厂。"), head.getFastDate("ReceiveDate_")), normal));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("五.产品质量：按买方要求标准（如图纸，首样件等）。出现质量问题由对方承担相应责任（如退货，换货等费用承担）"), normal));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("六.安全包装。"), normal));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("七.发货发威海经区物流公司。"), normal));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("八.接受订单2天后贵公司没有给回复，我司默认贵公司对此订单生效。"), normal));
        table.addCell(cell);

        // A fresh cell starts the signature block, so the two-column span set here does not affect
        // the term rows added above.
        cell = new PdfPCell();
        cell.setBorder(Rectangle.UNDEFINED);

        cell.setColspan(2);
        cell.setPhrase(new Paragraph(Lang.as("买方签章："), normal));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("供方签章："), normal));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("税号："), normal));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("供方名称/账户：", normal));
        table.addCell(cell);

        // The span is widened to all three columns for the buyer line, then narrowed back to two
        // for the approval and date cells.
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(Lang.as("采购员：王小明"), normal));
        table.addCell(cell);

        cell.setColspan(2);
        cell.setPhrase(new Paragraph(Lang.as("采购经理审核："), normal));
        table.addCell(cell);

        // This prints the current date when the PDF is built, not any date taken from the order.
        cell.setPhrase(new Paragraph(String.format("%s", new Datetime().getDate()), normal));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // onEndPage is a page-event callback and cannot throw checked exceptions, so any failure
        // is rethrown below as iText's unchecked ExceptionConverter.
        try {
            Font normal = new Font(getChineseFont(), 10, Font.NORMAL);
            Font bold = new Font(getChineseFont(), 12, Font.NORMAL);
            Font pageNo = new Font(getChineseFont(), 8, Font.NORMAL);
            Font tmplNo = new Font(getChineseFont(), 8, Font.NORMAL);
            Font title = new Font(getChineseFont(), 18, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // 报表头部文字部份，宽度
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5f);
            // writeSelectedRows draws at an absolute position, so the table needs a fixed total
            // width. Here that is the page width minus the template's left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The widths add up to 49. The logo column takes 6/49, about 12%, and the narrow last
            // column takes 3/49 for the total-page cell.
            table.setWidths(new int[]{6, 10, 10, 10, 10, 3});

            ImageConfig config = SpringBean.get(ImageConfig.class);
            PdfPCell cell = new PdfPCell();
            // The logo spans the first three rows of column one, and the cells that follow flow
            // around it.
            Image logo = Image.getInstance(config.Report_DMR());
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRowspan(3);
            cell.setImage(logo);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setRowspan(2);
            // The title joins the head row's OurCorpName_ with the template file name. It spans
            // columns two to four over rows one and two.
            cell.setPhrase(new Paragraph(head.getString("OurCorpName_") + getTemplate().getFileName(), title));
            table.addCell(cell);

            //单据,电话
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // This fills columns five and six of row one. Its negative left padding lets the
            // right-aligned text run slightly past the cell edge.
            cell.setPhrase(new Paragraph("DA22-A4  " + MyConfig.product().pdfSysName() + " 400-000-0000", tmplNo));
            cell.setPaddingTop(10);
            cell.setPaddingLeft(-10);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(2);
            table.addCell(cell);

            //页码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Row two holds the current page number in column five and, next to it, the total-page
            // image built from getTotalPage().
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), pageNo));
            table.addCell(cell);

            //总页数
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPaddingTop(-5);
            cell.setPaddingBottom(7);
            cell.setColspan(3);
            // This fills columns two to four of row three, the last row covered by the logo.
            cell.setPhrase(new Paragraph("Example Industrial Company", bold));
            table.addCell(cell);

            //明细头,左,中,右
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(2);
            // An empty cell fills columns five and six of rows three and four, so the grid stays
            // aligned for the rows below.
            cell.setPhrase(new Paragraph("", getPageNumFont()));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPhrase(new Paragraph("", bold));
            table.addCell(cell);

            // The reused cell with span three completes row four after the single empty column-one
            // cell.
            cell.setColspan(3);
            cell.setPhrase(new Paragraph("", bold));
            table.addCell(cell);

            //单号,地址
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPaddingTop(2);
            // Rows five to seven each pair two three-column cells. The left cells show order
            // number and PO, supplier and our company, all taken from the head row.
            cell.setPhrase(new Paragraph(String.format(Lang.as("采购单号：%s　PO：%s"), head.getString("TBNo_"), head.getString("ManageNo_")), normal));
            table.addCell(cell);

            cell.setPhrase(new Paragraph(Lang.as("地址：示例省示例市示例路1号"), normal));
            table.addCell(cell);

            //TO
            cell = new PdfPCell();
            cell.setPaddingTop(2);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(String.format("TO：%s", head.getString("SupName_")), normal));
            table.addCell(cell);

            cell.setPhrase(new Paragraph("TEL/FAX：010-00000000    邮编：100000", normal));
            table.addCell(cell);

            //From
            cell = new PdfPCell();
            cell.setPaddingTop(2);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(String.format("FROM：%s", head.getString("OurCorpName_")), normal));
            table.addCell(cell);

            cell.setPhrase(new Paragraph(Lang.as("手机：13800000000   QQ：10000"), normal));
            table.addCell(cell);

            // The span is set to all six columns for the contract preamble and the heading of
            // clause one. The footer table carries on with clauses two to eight.
            cell.setColspan(6);
            cell.setPhrase(new Paragraph(Lang.as("兹经充分协商，买卖双方愿就以下条件达成协议，共同遵守执行，该合同双方均有约束力。"), normal));
            table.addCell(cell);

            cell.setPhrase(new Paragraph(Lang.as("一.交货内容："), normal));
            // This is the ninth row. The write call below draws rows 0 up to 9 at the left margin,
            // with the top edge 20 points below the page top. Any new header row needs that end
            // index raised.
            table.addCell(cell);

            // write the table
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception ex) {
            throw new ExceptionConverter(ex);
        }
    }
}
