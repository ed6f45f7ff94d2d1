/*
 * Renders a purchase order contract as a PDF on top of AbstractTranReport. The constructor sets
 * page size, file name and font. initColumns measures the header block to set the document's top
 * margin and declares the seven detail columns. outputTableSum appends a totals row and a boxed
 * list of four contract terms, and outputReportFoot adds the signature block. getTable builds the
 * header block from the data set's head row, and onEndPage draws it again with a page-number cell
 * and a total-page image, so the template's data set must be loaded before initColumns or any page
 * end runs.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class Tran_DA16_L2_Report extends AbstractTranReport {

    public Tran_DA16_L2_Report(HttpServletResponse response) {
        super(response);

        getTemplate().setFileName(Lang.as("采购订单"));
        // The initial top margin is 45 + 109 + 28 = 182; initColumns later replaces the document's
        // top margin with a value measured from the header table.
        getTemplate().setMarginTop(45 + 109 + 28);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);

        // Text drawn with getFont10() comes out at 11 points, not 10, including the detail cells
        // and the totals row.
        getFont10().setSize(11);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // 表头高度作为上边距
        float pageHeight = this.getTable(printTemplate.getDocument(), new PdfPCell(), new PdfPCell()).getTotalHeight() + 50f;
        // The header is built with two empty cells only to measure it. getTotalHeight can return a
        // height because getTable sets a total width first. Adding 50 leaves a gap, and this
        // margin overrides the constructor's value so body rows start below the header that
        // onEndPage draws.
        printTemplate.getDocument().setMargins(printTemplate.getMarginLeft(), printTemplate.getMarginRight(), pageHeight, printTemplate.getMarginBottom());

        // The relative widths 2+5+18+4+3+6+6 = 44 cover seven columns. outputTableSum depends on
        // this count: its totals cells span 3+1+1+1+1 = 7 and each term row spans 7.
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        printTemplate.addColumn(new StringColumn("PartCode", Lang.as("料品编号"), 5).setAlign("center"));
        printTemplate.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18).setAlign("left"));
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        printTemplate.addColumn(new NumberColumn("OriUP_", "单价(RMB)", 6));
        printTemplate.addColumn(new NumberColumn("OriAmount_", "金额(RMB)", 6));
    }

    @Override
    public void outputTableSum(PdfPTable pdfPTable) {
        PdfPCell cell = createDataCell();

        // Totals Num_ and OriAmount_ over the detail rows of the template's data set.
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField("Num_", "OriAmount_");
        sumRecord.run();

        // One cell object serves the whole totals row. addCell stores a copy, so each later setter
        // changes only the cells added after it.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setColspan(3);
        // A non-empty Remark_ is appended after the summary label; an empty remark leaves the
        // label alone in the three merged cells.
        if (!"".equals(getTemplate().dataSet().head().getString("Remark_"))) {
            cell.setPhrase(new Paragraph(String.format(Lang.as(" 汇总：　　　订单备注：%s"), getTemplate().dataSet().head().getString("Remark_")), getFont10()));
        } else {
            cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        }

        pdfPTable.addCell(cell);

        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The "#.##" pattern keeps at most two decimals, so a quantity total of 12.5 prints as
        // 12.5 and 3.0 prints as 3.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), getFont10()));
        pdfPTable.addCell(cell);
        // 单位、单价列留空
        cell.setPhrase(new Paragraph("", getFont10()));
        pdfPTable.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        pdfPTable.addCell(cell);

        // Amount total sits under the OriAmount_ column, the seventh of seven.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")), getFont10()));
        pdfPTable.addCell(cell);

        // The terms block is a label row plus four item rows, each spanning all seven columns. In
        // iText, border side 1 is top, 2 is bottom and 3 is both. The label loses its bottom edge,
        // the middle items lose both edges, and the last item loses its top, so the rows read as
        // one framed box.
        Font font_11 = new Font(getChineseFont(), 11, Font.NORMAL);
        PdfPCell cell1 = new PdfPCell();
        cell1.setColspan(7);
        cell1.setPaddingLeft(10);
        cell1.setPhrase(new Paragraph(Lang.as("备注："), font_11));
        cell1.setHorizontalAlignment(Element.ALIGN_TOP);
        cell1.disableBorderSide(2);
        pdfPTable.addCell(cell1);
        PdfPCell cell2 = new PdfPCell();
        cell2.setColspan(7);
        cell2.disableBorderSide(3);
        cell2.setPhrase(new Paragraph(Lang.as("1.请在24小时内签回订单交期等事项，如不签回，也视同乙方已接收合同条款；"), font_11));
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setPaddingLeft(30);
        pdfPTable.addCell(cell2);

        PdfPCell cell3 = new PdfPCell();
        cell3.setColspan(7);
        cell3.setPhrase(new Paragraph(Lang.as("2.请按双方确认交期交货，否则因乙方交期延误而造成甲方货期延迟的一切经济损失由乙方承担；"), font_11));
        cell3.setHorizontalAlignment(Element.ALIGN_TOP);
        cell3.disableBorderSide(3);
        cell3.setPaddingLeft(30);
        pdfPTable.addCell(cell3);

        PdfPCell cell4 = new PdfPCell();
        cell4.setColspan(7);
        cell4.disableBorderSide(3);
        cell4.setPhrase(new Paragraph(Lang.as("3.因产品质量不合格，需甲方返工的产品，其返工费将在本次货款中扣除；"), font_11));
        cell4.setHorizontalAlignment(Element.ALIGN_TOP);
        cell4.setPaddingLeft(30);
        pdfPTable.addCell(cell4);

        PdfPCell cell5 = new PdfPCell();
        cell5.setColspan(7);
        cell5.disableBorderSide(1);
        cell5.setPhrase(new Paragraph(Lang.as("4.请务必将甲方相关管理编号，名称及规格标注于送货单上。"), font_11));
        cell5.setHorizontalAlignment(Element.ALIGN_TOP);
        cell5.setPaddingLeft(30);
        pdfPTable.addCell(cell5);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Keep-together stops the signature block from splitting across a page break. A 30-high
        // spacer row with a 2-wide bottom rule spans all four columns, then the supplier and buyer
        // captions take two columns each.
        PdfPTable pdfPTable = new PdfPTable(4);
        pdfPTable.setWidthPercentage(100);
        pdfPTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        pdfPTable.setKeepTogether(true);
        Font _font = new Font(getChineseFont(), 12, Font.NORMAL);// 字体
        PdfPCell _cell = new PdfPCell();
        _cell.setMinimumHeight(30);
        _cell.setBorder(-1);
        _cell.setBorderWidthBottom(2);
        _cell.setPhrase(new Paragraph("", getFont10()));
        _cell.setColspan(4);
        pdfPTable.addCell(_cell);

        // The same cell is reused, so colspan 2 and the top padding also apply to the second
        // caption cell added below.
        _cell.setColspan(2);
        _cell.setBorder(-1);
        _cell.setPaddingTop(10);
        _cell.setPhrase(new Paragraph(Lang.as("乙方：供应商签章"), _font));
        pdfPTable.addCell(_cell);

        _cell.setPaddingTop(10);
        _cell.setPhrase(new Paragraph(Lang.as("甲方：示例制品股份公司"), _font));
        pdfPTable.addCell(_cell);

        return pdfPTable;
    }

    @Override
    public void onEndPage(PdfWriter pdfWriter, Document document) {
        try {
            // Runs at each page end. It rebuilds the header table with the current page number and
            // the total-page image, then writes it at the left margin with its top 20 units below
            // the page's top edge.
            Font _founts = new Font(getChineseFont(), 8, Font.NORMAL);// 字体

            // 页码
            PdfPCell _cell_1 = new PdfPCell();
            _cell_1.setBorder(-1);
            _cell_1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            _cell_1.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page label wraps the writer's current page number in translated text.
            _cell_1.setPhrase(new Paragraph(Lang.as("第") + pdfWriter.getPageNumber() + Lang.as("页  ,"), _founts));

            // 总页码
            PdfPCell _cell_2 = new PdfPCell(Image.getInstance(getTotalPage()));
            _cell_2.setBorder(-1);
            _cell_2.setRight(0);

            PdfPTable pdfPTable_temp = this.getTable(document, _cell_1, _cell_2);
            // Rows 0 to 20 exceed the header's eleven rows, so the whole table is written.
            // writeSelectedRows can place it because getTable sets the total width.
            pdfPTable_temp.writeSelectedRows(0, 20, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, pdfWriter.getDirectContent());
            return;
        } catch (Exception de) {
            // Checked exceptions from loading the image or writing the table are rethrown
            // unchecked through ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Maps PayType_ to a label: 0 gives cash, 1 gives monthly settlement, and any other value, for
     * example 2 or -1, falls through to collection.
     */
    private String getPayTypeName(DataRow head) {
        String payTypeName;
        if (head.getInt("PayType_") == 0) {
            payTypeName = Lang.as("现金");
        } else if (head.getInt("PayType_") == 1) {
            payTypeName = Lang.as("月结");
        } else {
            payTypeName = Lang.as("代收");
        }
        return payTypeName;
    }

    /**
     * Builds the four-column header from the head row. _cell_1 and _cell_2 land in columns 3 and 4
     * of the second row, beside the company name that spans two columns and two rows. initColumns
     * passes empty cells only to measure the height.
     */
    private PdfPTable getTable(Document document, PdfPCell _cell_1, PdfPCell _cell_2) {
        PdfPTable pdfPTable = new PdfPTable(4);
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);// 字体
            Font font14 = new Font(getChineseFont(), 14, Font.NORMAL);// 字体
            Font font22 = new Font(getChineseFont(), 22, Font.NORMAL);// 字体
            Font font12 = new Font(getChineseFont(), 12, Font.NORMAL);// 字体
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);// 字体
            Font font18 = new Font(getChineseFont(), 18, Font.NORMAL);// 字体

            DataRow head = this.getTemplate().dataSet().head();

            // 表头
            pdfPTable.getDefaultCell().setMinimumHeight(5);
            // A total width equal to the page width minus both margins lets iText compute
            // getTotalHeight for initColumns and lets writeSelectedRows place the table in
            // onEndPage.
            pdfPTable.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // Relative widths are 19:15:18:2; the narrow last column holds the total-page image
            // from onEndPage.
            pdfPTable.setWidths(new int[]{19, 15, 18, 2});

            PdfPCell _headCell = new PdfPCell();
            _headCell.setBorder(-1);
            _headCell.setPhrase(new Paragraph("DA16-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", font8));
            _headCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            _headCell.setColspan(4);
            pdfPTable.addCell(_headCell);

            PdfPCell _cell_tem = new PdfPCell();
            _cell_tem.setBorder(-1);
            _cell_tem.setColspan(2);
            _cell_tem.setRowspan(2);
            _cell_tem.setPaddingRight(-18);
            _cell_tem.setHorizontalAlignment(Element.ALIGN_RIGHT);
            _cell_tem.setPhrase(new Paragraph(Lang.as("示例制品股份公司"), font18));
            pdfPTable.addCell(_cell_tem);
            pdfPTable.addCell(_cell_1);
            pdfPTable.addCell(_cell_2);

            // Fills columns 3 and 4 of the third row, completing the rowspan started by the
            // company name cell.
            PdfPCell _cell_tem_tem = new PdfPCell();
            _cell_tem_tem.setBorder(-1);
            _cell_tem_tem.setColspan(2);
            _cell_tem_tem.setPhrase(new Paragraph("", getFont10()));
            pdfPTable.addCell(_cell_tem_tem);

            PdfPCell _cell_tem_1 = new PdfPCell();
            _cell_tem_1.setBorder(-1);
            _cell_tem_1.setColspan(4);
            _cell_tem_1.setHorizontalAlignment(Element.ALIGN_CENTER);
            _cell_tem_1.setPhrase(new Paragraph(Lang.as("示例省示例市示例路1号"), font14));
            pdfPTable.addCell(_cell_tem_1);

            PdfPCell _cell_tem_2 = new PdfPCell();
            _cell_tem_2.setBorder(-1);
            _cell_tem_2.setColspan(4);
            _cell_tem_2.setHorizontalAlignment(Element.ALIGN_CENTER);
            _cell_tem_2.setPhrase(new Paragraph("TEL：000-0000000   FAX：000-0000001", font12));
            pdfPTable.addCell(_cell_tem_2);

            // The title spans two rows on the left, and the version and file number cells added
            // next fill the right half of those two rows.
            PdfPCell _cell_tem_4 = new PdfPCell();
            _cell_tem_4.setBorder(-1);
            _cell_tem_4.setColspan(2);
            _cell_tem_4.setRowspan(2);
            _cell_tem_4.setPaddingRight(40);
            _cell_tem_4.setHorizontalAlignment(Element.ALIGN_RIGHT);
            _cell_tem_4.setPhrase(new Paragraph(Lang.as("订购合同"), font22));
            pdfPTable.addCell(_cell_tem_4);

            PdfPCell _cell_tem_3 = new PdfPCell();
            _cell_tem_3.setBorder(-1);
            _cell_tem_3.setColspan(2);
            _cell_tem_3.setPhrase(new Paragraph(Lang.as("版本：A版"), font10));
            pdfPTable.addCell(_cell_tem_3);

            PdfPCell _cell_tem_6 = new PdfPCell();
            _cell_tem_6.setBorder(-1);
            _cell_tem_6.setColspan(2);
            _cell_tem_6.setPhrase(new Paragraph(Lang.as("文件编号：EX-AM-PD-002"), font10));
            pdfPTable.addCell(_cell_tem_6);

            // From here, cells come in left/right pairs per row: supplier with management number,
            // contact with order date, address with payment method, and phone with required
            // delivery date. Each right-hand cell uses -30 left padding to pull its text leftward.
            PdfPCell _cell_tem_7 = new PdfPCell();
            _cell_tem_7.setBorder(-1);
            _cell_tem_7.setColspan(2);
            _cell_tem_7.setPhrase(new Paragraph(String.format("供方(乙方)：%s", head.getString("SupName_")), font12));
            pdfPTable.addCell(_cell_tem_7);

            PdfPCell _cell_tem_9 = new PdfPCell();
            _cell_tem_9.setBorder(-1);
            _cell_tem_9.setColspan(2);
            _cell_tem_9.setPaddingLeft(-30);
            _cell_tem_9.setPhrase(new Paragraph(String.format(Lang.as("管理编号：%s"), head.getString("ManageNo_")), font12));
            pdfPTable.addCell(_cell_tem_9);

            PdfPCell _cell_tem_10 = new PdfPCell();
            _cell_tem_10.setBorder(-1);
            _cell_tem_10.setColspan(2);
            _cell_tem_10.setPhrase(new Paragraph(String.format(Lang.as("联系人：%s"), head.getString("Contact_")), font12));
            pdfPTable.addCell(_cell_tem_10);

            PdfPCell _cell_tem_11 = new PdfPCell();
            _cell_tem_11.setBorder(-1);
            _cell_tem_11.setColspan(2);
            _cell_tem_11.setPaddingLeft(-30);
            _cell_tem_11.setPhrase(new Paragraph(String.format(Lang.as("下单日期：%s"), head.getFastDate("TBDate_")), font12));
            pdfPTable.addCell(_cell_tem_11);

            PdfPCell _cell_tem_8 = new PdfPCell();
            _cell_tem_8.setBorder(-1);
            _cell_tem_8.setColspan(2);
            _cell_tem_8.setPhrase(new Paragraph(String.format(Lang.as("地址：%s"), head.getString("OurAddress_")), font12));
            pdfPTable.addCell(_cell_tem_8);

            PdfPCell _cell_tem_12 = new PdfPCell();
            _cell_tem_12.setBorder(-1);
            _cell_tem_12.setColspan(2);
            _cell_tem_12.setPaddingLeft(-30);
            // The payment label comes from the PayType_ mapping rather than a stored text field.
            String payTypeName = getPayTypeName(head);
            _cell_tem_12.setPhrase(new Paragraph(String.format(Lang.as("付款方式：%s"), payTypeName), font12));
            pdfPTable.addCell(_cell_tem_12);

            PdfPCell _cell_tem_13 = new PdfPCell();
            _cell_tem_13.setBorder(-1);
            _cell_tem_13.setColspan(2);
            _cell_tem_13.setPhrase(new Paragraph(String.format(Lang.as("电话：%s"), head.getString("Tel_")), font12));
            pdfPTable.addCell(_cell_tem_13);

            PdfPCell _cell_tem_14 = new PdfPCell();
            _cell_tem_14.setBorder(-1);
            _cell_tem_14.setColspan(2);
            _cell_tem_14.setPaddingLeft(-30);
            _cell_tem_14.setPhrase(new Paragraph(String.format(Lang.as("要求交期：%s"), head.getFastDate("ReceiveDate_")), font12));
            pdfPTable.addCell(_cell_tem_14);
        } catch (Exception de) {
            // Any exception while building the header cells is rethrown unchecked, so both
            // initColumns and onEndPage fail rather than render a partial header.
            throw new ExceptionConverter(de);
        }
        return pdfPTable;
    }
}
