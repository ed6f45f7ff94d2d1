/*
 * Builds an A4 purchase-order PDF on top of AbstractTranReport using iText tables. initColumns
 * fixes eight detail columns, and outputTableSum relies on that count: it appends a totals row and
 * a remark block that each span exactly eight columns. outputReportFoot returns a separate
 * four-column signature table. onEndPage draws the order header (supplier, order number, dates,
 * page number) at a fixed spot near the top of each page, reading the same head row of the
 * template's DataSet that the other methods use.
 */
package com.sytenix.ord.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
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

public class TranReportDA32_A4 extends AbstractTranReport {
    public TranReportDA32_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("采　购　单"));
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
        // The large top margin keeps the body clear of the header table that onEndPage writes 20
        // units below the top edge of every page.
        getTemplate().setMarginTop(129f);
    }

    /**
     * The width arguments are relative, 2+10+6+3+4+4+4+8 = 41 in all, so the name column gets
     * 10/41 of the row. The column order matters because outputTableSum lines up its total cells
     * under positions 5 to 8.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 6));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));

    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        DataSet dataSet = getTemplate().dataSet();
        // This one cell is reconfigured and added several times, so any setting not changed again
        // carries over to later cells, such as the centre alignment and the one-column span.
        PdfPCell cell = createDataCell();
        // 明细内容 - 汇总
        SumRecord sum = new SumRecord(dataSet);
        // SumRecord totals only quantity and amount over every detail row; unit price has no
        // meaningful total and gets a blank cell.
        sum.addField("Num_", "OriAmount_");
        sum.run();
        // 汇总：合并列 rowspan,colspan
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label covers the first four columns (index, name, spec, unit), so 4+1+1+1+1 = 8
        // cells fill exactly one row of the eight-column body.
        cell.setColspan(4);
        tableBody.addCell(cell);
        // 汇总：数量
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        // "#.##" keeps at most two decimals and drops trailing zeros, so a total of 12.50 prints
        // as "12.5" and 3.456 prints as "3.46".
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 汇总：单价
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 汇总：金额
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 汇总：空白
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);


        // 明细内容 - 主表备注
        Font fontTitle = new Font(getChineseFont(), 10.5f, Font.NORMAL);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
        String remark = Lang.as("备注：\r\n") + dataSet.head().getString("ReportRemark_");
        // Spanning all eight columns and six rows, with no border, makes the head remark a
        // full-width block under the totals. The label and a line break go before the text stored
        // in ReportRemark_.
        cell.setColspan(8);
        cell.setRowspan(6);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5f);
        cell.setPhrase(new Paragraph(remark, fontTitle)); //备注内容
        tableBody.addCell(cell);

    }


    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The foot is its own four-column table, not part of the eight-column body. It holds one
        // row of three signature cells (spans 1, 1 and 2) and then a full-width row.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together stops the signature block from being split across a page break.
        table.setKeepTogether(true);
        DataRow headIn = dataSet.head();
		Font fontTwoTab = new Font(getChineseFont(), 10.5f, Font.NORMAL);//（正常）

        // As in outputTableSum, one cell object is reused, so the padding, alignment and missing
        // border set here apply to every later cell in the foot.
        PdfPCell cell = new PdfPCell();
        //采购员/审核/批准
        cell.setPaddingTop(15f);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        // Each signature line checks whether OurCorpName_ contains the same fixed text. If it
        // does, the purchaser line uses the order's AppUser_ value; otherwise every line uses
        // fixed wording.
        if (headIn.getString("OurCorpName_").contains(Lang.as("威勤"))) {
            cell.setPhrase(new Paragraph(String.format(Lang.as("采购员：%s"), headIn.getString("AppUser_")), fontTwoTab));
        } else {
            cell.setPhrase(new Paragraph(Lang.as("采购员：赵明"), fontTwoTab));
        }
        table.addCell(cell);
        //审核
        cell.setColspan(1);
        if (headIn.getString("OurCorpName_").contains(Lang.as("威勤"))) {
            cell.setPhrase(new Paragraph(Lang.as("审核：李华"), fontTwoTab));
        } else {
            cell.setPhrase(new Paragraph(Lang.as("审核：孙丽"), fontTwoTab));
        }
        table.addCell(cell);
        //核准
        cell.setColspan(2);
        if (headIn.getString("OurCorpName_").contains(Lang.as("威勤"))) {
            cell.setPhrase(new Paragraph(Lang.as("核准：刘强"), fontTwoTab));
        } else {
            cell.setPhrase(new Paragraph(Lang.as("核准：吴静"), fontTwoTab));
        }
        table.addCell(cell);
        // 供应商回签
        cell.setPaddingTop(5f);
        cell.setColspan(4);
        cell.setPhrase(new Paragraph(Lang.as("供应商回签"), fontTwoTab));
        table.addCell(cell);

        return table;
    }

    // 页脚
    public void onEndPage(PdfWriter writer, Document document) {
        // This runs at the end of every page and draws the header with absolute coordinates, so it
        // does not depend on the document's flowing content.
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontTitle = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontTitle18 = new Font(getChineseFont(), 16, Font.NORMAL);//标题

            DataRow headIn = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The table must have a total width before writeSelectedRows can position it; here
            // that is the page width minus the template's left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The ratios 19:18:10:2 leave the fourth column only 2/49 of the width, just enough
            // for the total-page image next to the page-number text.
            table.setWidths(new int[]{19, 18, 10, 2});
            PdfPCell cell = null;

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("DA32-A4  "+ MyConfig.product().pdfSysName() +" 0755-00000000", fontTitle));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(2);
            // The company name spans the first two columns. Its alignment and padding depend on
            // the same corp-name check used in the foot: right-aligned with right padding in one
            // case, centred with a wide left padding in the other.
            if (headIn.getString("OurCorpName_").contains(Lang.as("威勤"))) {
                cell.setPaddingRight(31f);
            } else {
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setPaddingLeft(130f);
            }
            cell.setPhrase(new Paragraph(headIn.getString("OurCorpName_"), fontTitle18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // Only the current page number is written as text; the total appears in the next cell
            // as an image built from getTotalPage().
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);


            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(4);
            // The template's file name, set in the constructor, doubles as the centred document
            // title.
            cell.setPhrase(new Paragraph(getTemplate().getFileName(), fontTitle18));
            table.addCell(cell);

            //供应商名称/联系人

            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应商名称：%s"), headIn.getString("SupName_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("联系人：%s"), headIn.getString("Contact_")), font10));
            table.addCell(cell);

            //采购单号/电话

            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("采购单号：%s"), headIn.getString("TBNo_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setBorder(Rectangle.UNDEFINED);
            // The phone text is chosen with the same corp-name test used for the signatures and
            // the name alignment.
            if (headIn.getString("OurCorpName_").contains(Lang.as("威勤"))) {
                cell.setPhrase(new Paragraph(Lang.as("电话：13900000001"), font10));
            } else {
                cell.setPhrase(new Paragraph(Lang.as("电话：13900000002"), font10));
            }
            table.addCell(cell);

            //采购日期/交货日期

            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setBorder(Rectangle.UNDEFINED);
            // getFastDate renders the order date and delivery date without a time part.
            cell.setPhrase(new Paragraph(String.format(Lang.as("采购日期：%s"), headIn.getFastDate("TBDate_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("交货日期：%s"), headIn.getFastDate("ReceiveDate_")), font10));
            table.addCell(cell);


            //送货地点
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(Lang.as("送货地点：示例省示例市示例路1号"), font10));
            table.addCell(cell);

            // The rows are written through the writer's direct content, with the left edge at the
            // template's left margin and the top 20 units below the page's top edge. The table is
            // not added to the document flow.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());

        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so errors from setWidths or
            // Image.getInstance are wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
