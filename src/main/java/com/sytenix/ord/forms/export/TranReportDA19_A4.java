/*
 * Builds an A4 purchase-order PDF by overriding the report hooks of AbstractTranReport. The
 * constructor names the file and sets the page size and a large top margin. initColumns defines
 * the seven body columns. onEndPage draws a header block at the top of every page from the
 * dataset's head row. outputTableSum appends a totals row and the order terms, and
 * outputReportFoot returns a row of signature labels. The seven-column layout set in initColumns
 * is matched by the colspans used in outputTableSum.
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

public class TranReportDA19_A4 extends AbstractTranReport {

    /**
     * The file name set here is reused by onEndPage as the title after the company name. A size of
     * 210 by 297 is A4. The top margin of 157 leaves room at the top of each page for the header
     * table that onEndPage draws.
     */
    public TranReportDA19_A4(HttpServletResponse resp) {
        super(resp);
        super.getTemplate().setFileName(Lang.as("采购单"));
        super.getTemplate().setPageWidth(210);
        super.getTemplate().setPageHeight(297);
        super.getTemplate().setMarginTop(157);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The third argument is each column's width; the seven widths add up to 35. outputTableSum
        // must keep its colspans summing to the same seven columns.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // Desc_ and Spec_ are combined into one left-aligned cell under a single heading.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 15).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 6).setAlign("left"));
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {

            // The fonts are rebuilt from getChineseFont on every page event.
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);

            Font font8B = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font16 = new Font(getChineseFont(), 16, Font.NORMAL);
            // The head row supplies every per-order value in the header: OurCorpName_, TBNo_,
            // TBDate_, SalesName, SupName_, Contact_ and Tel_.
            DataRow head = getTemplate().dataSet().head();

            // 创建一个表格布局
            PdfPTable dataTable = new PdfPTable(6);
            dataTable.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute total width. Page width minus both margins lines
            // this table up with the body area.
            dataTable.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // These are relative widths with a total of 69. For example, a colspan of 4 takes
            // 15+8+15+8 = 46 of 69, and a colspan of 2 takes 23 of 69.
            dataTable.setWidths(new int[] { 15, 8, 15, 8, 15, 8 });
            // 表头信息
            PdfPCell dataCell = new PdfPCell();
            dataCell.setBorder(PdfPCell.UNDEFINED);
            dataCell.setPhrase(new Paragraph(Lang.as("DA19-A4  示例系统 000-0000 0000"), font8B));
            dataCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            dataCell.setColspan(6);
            dataTable.addCell(dataCell);

            dataCell = new PdfPCell();
            dataCell.setBorder(PdfPCell.UNDEFINED);
            dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            // The title spans columns 0 to 3 over two rows. Row two is completed by the
            // page-number cell (column 4) and the total-page cell (column 5). Row three is
            // completed by the two-column barcode cell.
            dataCell.setColspan(4);
            dataCell.setRowspan(2);
            dataCell.setPaddingTop(15);
            dataCell.setPhrase(new Paragraph(head.getString("OurCorpName_") + getTemplate().getFileName(), font16));
            dataTable.addCell(dataCell);
            dataCell = new PdfPCell();
            dataCell.setBorder(PdfPCell.UNDEFINED);
            dataCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            dataCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Shows the current page number, and the image in the next cell follows it to give the
            // current page over the total.
            dataCell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            dataTable.addCell(dataCell);

            dataCell = new PdfPCell();
            dataCell.setBorder(PdfPCell.UNDEFINED);
            dataCell.setColspan(2);
            dataCell.setRowspan(1);
            // 当前页码/总页码
            PdfContentByte canvas = writer.getDirectContentUnder();
            PdfPCell totalPageCell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            totalPageCell.setBorder(PdfPCell.UNDEFINED);
            totalPageCell.setRight(0);
            dataTable.addCell(totalPageCell);
            // 单据编号

            Barcode128 code128 = new Barcode128();
            // Encodes the order number TBNo_ as a Code 128 barcode, and the same number is printed
            // as text a few rows down.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(14f);
            Image image = code128.createImageWithBarcode(canvas, null, null);
            // The cell created above with colspan 2 gets the barcode image only now, filling
            // columns 4 and 5 of the title's second row.
            dataCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            dataCell.setImage(image);
            dataTable.addCell(dataCell);
            dataCell = new PdfPCell();
            dataCell.setBorder(PdfPCell.UNDEFINED);
            dataCell.setColspan(4);
            dataCell.setPhrase(new Paragraph(Lang.as("公司电话：000 - 0000 0000"), font10));
            dataTable.addCell(dataCell);
            dataCell = new PdfPCell();
            dataCell.setBorder(PdfPCell.UNDEFINED);
            dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            dataCell.setColspan(2);
            dataCell.setPhrase(new Paragraph(String.format(Lang.as("制表日期：%s"), head.getFastDate("TBDate_")), font10));
            dataTable.addCell(dataCell);

            dataCell = new PdfPCell();
            // From here on, each row sets its top and/or bottom border width to 0, so the stacked
            // rows read as one outlined box. In the rows split two, two and two, the inner left
            // and right borders are also zeroed so the three parts look like a single line.
            dataCell.setBorderWidthBottom(0);
            dataCell.setColspan(6);
            dataCell.setPadding(1);
            dataCell.setPhrase(new Paragraph(String.format(Lang.as("采购单号：%s"), head.getString("TBNo_")), font10));
            dataTable.addCell(dataCell);

            dataCell = new PdfPCell();
            dataCell.setColspan(6);
            dataCell.setBorderWidthBottom(0);
            dataCell.setBorderWidthTop(0);
            dataCell.setPadding(1);
            dataCell.setPhrase(new Paragraph(Lang.as("公司地址：示例市示例区示例路1号"), font10));
            dataTable.addCell(dataCell);

            dataCell = new PdfPCell();
            dataCell.setColspan(2);
            dataCell.setPadding(1);
            dataCell.setBorderWidthBottom(0);
            dataCell.setBorderWidthTop(0);
            dataCell.setBorderWidthRight(0);
            dataCell.setPhrase(new Paragraph(Lang.as("采购币种：RMB"), font10));
            dataTable.addCell(dataCell);

            dataCell = new PdfPCell();
            dataCell.setColspan(2);
            dataCell.setPadding(1);
            dataCell.setBorderWidthBottom(0);
            dataCell.setBorderWidthTop(0);
            dataCell.setBorderWidthRight(0);
            dataCell.setBorderWidthLeft(0);
            dataCell.setPhrase(new Paragraph(String.format(Lang.as("采购部：%s"), head.getString("SalesName")), font10));
            dataTable.addCell(dataCell);

            dataCell = new PdfPCell();
            dataCell.setColspan(2);
            dataCell.setPadding(1);
            dataCell.setBorderWidthBottom(0);
            dataCell.setBorderWidthTop(0);
            dataCell.setBorderWidthLeft(0);
            // The empty cell completes the six-column row, because iText does not render a row
            // whose columns are left unfilled.
            dataCell.setPhrase(new Paragraph("", font10));
            dataTable.addCell(dataCell);

            dataCell = new PdfPCell();
            dataCell.setColspan(6);
            dataCell.setPadding(1);
            dataCell.setBorderWidthBottom(0);
            dataCell.setBorderWidthTop(0);
            dataCell.setPhrase(new Paragraph(String.format(Lang.as("供应商全名：%s"), head.getString("SupName_")), font10));
            dataTable.addCell(dataCell);

            dataCell = new PdfPCell();
            dataCell.setColspan(2);
            dataCell.setPadding(1);
            dataCell.setBorderWidthBottom(0);
            dataCell.setBorderWidthTop(0);
            dataCell.setBorderWidthRight(0);
            dataCell.setPhrase(new Paragraph(String.format(Lang.as("联络人：%s"), head.getString("Contact_")), font10));
            dataTable.addCell(dataCell);

            dataCell = new PdfPCell();
            dataCell.setColspan(2);
            dataCell.setPadding(1);
            dataCell.setBorderWidthBottom(0);
            dataCell.setBorderWidthTop(0);
            dataCell.setBorderWidthLeft(0);
            dataCell.setBorderWidthRight(0);
            dataCell.setPhrase(new Paragraph(String.format(Lang.as("电话：%s"), head.getString("Tel_")), font10));
            dataTable.addCell(dataCell);

            dataCell = new PdfPCell();
            dataCell.setColspan(2);
            dataCell.setPadding(1);
            dataCell.setBorderWidthBottom(0);
            dataCell.setBorderWidthTop(0);
            dataCell.setBorderWidthLeft(0);
            dataCell.setPhrase(new Paragraph("", font10));
            dataTable.addCell(dataCell);

            dataCell = new PdfPCell();
            dataCell.setColspan(6);
            dataCell.setPadding(1);
            dataCell.setBorderWidthBottom(0);
            dataCell.setBorderWidthTop(0);
            dataCell.setPhrase(new Paragraph(Lang.as("交货地址：示例市示例区示例路1号示例仓库"), font10));
            dataTable.addCell(dataCell);

            // Rows 0 to 20 are requested, but the table has only 10 rows; iText caps the end index
            // at the row count, so all 10 are written. The table's top edge sits 3 units below the
            // page top at the left margin, drawn over the page content.
            dataTable.writeSelectedRows(0, 20, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 3, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so iText errors (from setWidths,
            // Image.getInstance and others) are wrapped in this runtime exception.
            throw new ExceptionConverter(e);
        }
    }

    @Override
    public void outputTableSum(PdfPTable dataTable) {
        // A single cell object is reused, and its alignment and colspan carry over to later
        // addCell calls until changed. For example, the centre alignment set for the Num_ total
        // also applies to the two blank cells after it.
        PdfPCell dataCell = createDataCell();
        //加载汇总字段
        SumRecord sumRecord = new SumRecord(super.getTemplate().dataSet());
        // Only quantity and amount are totalled. The fields must be registered before run() is
        // called.
        sumRecord.addField(new String[] { "Num_", "OriAmount_" });
        //调用汇总方法，进行数据汇总
        sumRecord.run();
        // Num_=数量, OriAmount_=原币金额
        dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // A colspan of 2 covers the It_ and name/spec columns. The next five single cells line up
        // under quantity, unit, price, amount and remark, making 7 columns in all.
        dataCell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        dataCell.setColspan(2);
        dataTable.addCell(dataCell);

        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // "#.##" rounds to at most two decimals and drops trailing zeros. For example, quantities
        // 2.5 and 3 total 5.5 and print "5.5", while a total of 10 prints "10".
        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), getFont10()));
        dataCell.setColspan(1);
        dataTable.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataTable.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataTable.addCell(dataCell);

        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")), getFont10()));
        dataTable.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", getFont10()));
        dataTable.addCell(dataCell);

        dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The order terms are fixed text, with blank lines between the numbered items.
        dataCell.setPhrase(new Paragraph(
                "注意:\n\n   1、严守交货期，若不能按期交货，需要提前3天礼拜书面通知我公司，否则本公司将取消订单或扣除部分货款余款，以弥补对我司造成的客户罚款和商务经济损失。\n\n"
                        + "   2、采购单下达后，供方若在12小时内未签回，视为供方默认交期及签字，有任何问题可接单后反馈我司，超过12小时视为无问题，严禁行贿我司任何人员，事实确凿扣除全部货款，并追究供方法律责任。\n\n"
                        + "   3、供应商回签交期若有更改时请提前致电我司采购，同意后方可更改交期，否则若产品因延期造成的一切责任由供方承担。\n\n"
                        + "   4、供应商须出具与我司对接跟单人员的授权书，如有离职及时更新跟单人员，否则引起的后果我司概不承担。\n\n"
                        + "   5、验收标准及对账：验收标准以双方谈好的标准经我司IQC验收OK，送货任何票据严禁涂改，涂鸦，否则无效而该单据不予对账，后果自负。\n",
                getFont10()));
        // A colspan of 7 makes the terms a full-width row of their own beneath the totals.
        dataCell.setColspan(7);
        dataTable.addCell(dataCell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three columns of equal default width across the full width. Keep-together asks iText to
        // move the whole signature row to the next page rather than split it.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100.00f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_LEFT);
        // The cell has no border and is reused for all three labels; only the phrase is replaced
        // before each addCell.
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(Lang.as("采购员："), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("采购主管："), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);
        return table;
    }
}
