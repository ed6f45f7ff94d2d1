/*
 * Renders a nine-column variant of the same slip on a 216 by 139 page, again driven by one data
 * set's head row and detail rows. The constructor fixes the title, page size and a 95-unit top
 * margin, and initColumns declares the body columns. outputTableSum adds quantity and amount
 * totals, and outputReportFoot returns a five-label sign-off row. onEndPage draws a header with
 * the CorpName_ head field as title, the form title on its own row, a Code 128 barcode of TBNo_
 * and a print time. Colspans in outputTableSum must total the nine columns, and the header's
 * rowspans decide where every later header cell lands.
 */
package com.sytenix.ord.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBGReport_BG11 extends AbstractTranReport {


    public TranBGReport_BG11(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("进货退回单"));
        //表头需要定义 marginTop
        getTemplate().setMarginTop(95);
        //报表大小设置
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // The totals row depends on this order: quantity is fifth, amount eighth, and nine columns
        // in all.
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 3));
        pt.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 10).setAlign("left"));
        pt.addColumn(new StringColumn("Desc_", Lang.as("品名"), 14).setAlign("left"));
        pt.addColumn(new StringColumn("Spec_", Lang.as("规格"), 14).setAlign("left"));
        pt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 5));
        pt.addColumn(new StringColumn("Unit_", Lang.as("单位"), 5));
        pt.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 5));
        pt.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 8));
        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    // 根据不同的模板页面来决定如何求数据合计及合计输出
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        // 求和
        SumRecord rs = new SumRecord(getTemplate().dataSet());
        rs.addField(new String[] {"Num_", "OriAmount_"});
        rs.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("汇总："), getFont10()));
        // The label spans sequence, part code, name and spec, so 4+1+1+1+1+1 = 9. Quantity sits
        // under Num_, blanks under Unit_ and OriUP_, amount under OriAmount_ and a blank under
        // Remark_.
        cell.setColspan(4);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("Num_")), getFont10()));
        // Colspan goes back to one because the reused cell would otherwise keep spanning four
        // columns.
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        Font fRemarkm = new Font(getChineseFont(), 12, Font.NORMAL);
        DataRow head = ds.head();
        // Five columns and five cells make one row, held on one page by keep-together; only the
        // preparer label gets a value, from AppUser_.
        PdfPTable table10 = new PdfPTable(5);
        table10.setWidthPercentage(100);
        table10.setHorizontalAlignment(Element.ALIGN_LEFT);
        table10.setKeepTogether(true);

        PdfPCell cell3 = new PdfPCell();
        cell3.setBorder(Rectangle.UNDEFINED);
        cell3.setPhrase(new Paragraph(Lang.as("供应商签收："), fRemarkm));
        table10.addCell(cell3);
        cell3.setPhrase(new Paragraph(Lang.as("审核："), fRemarkm));
        table10.addCell(cell3);
        cell3.setPhrase(new Paragraph(Lang.as("采购："), fRemarkm));
        table10.addCell(cell3);
        cell3.setPhrase(new Paragraph(Lang.as("品管："), fRemarkm));
        table10.addCell(cell3);
        cell3.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), fRemarkm));
        table10.addCell(cell3);

        return table10;
    }

    /**
     * Builds a six-column header each time a page ends and writes it at an absolute position, so
     * each finished page carries it.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document doc) {
        try {
            // 字体大小定义
            Font fHeader = new Font(getChineseFont(), 10, Font.NORMAL);// 普通
            Font fZtheader = new Font(getChineseFont(), 8, Font.NORMAL);// 小字
            Font fRemarkm = new Font(getChineseFont(), 8, Font.NORMAL);// 小字
            Font fBigTitle = new Font(getChineseFont(), 16, Font.NORMAL);
            Font fTitle = new Font(getChineseFont(), 16, Font.NORMAL);
            // 获取头信息
            DataRow head = getTemplate().dataSet().head();
            // 表头关键信息设定 totalWidth:完整的宽度
            PdfPTable dateTable = new PdfPTable(6);
            dateTable.getDefaultCell().setMinimumHeight(5);
            dateTable.setTotalWidth(doc.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Shares 3:10:10:10:6:3: the middle three columns hold the company name and form
            // title, and the right two hold the code, page count and barcode.
            dateTable.setWidths(new int[] {3, 10, 10, 10, 6, 3});// 设置列宽
            // 第一行
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);// 单元格在行内的水平排列方式
            cell.setBorder(Rectangle.UNDEFINED);// 边框
            cell.setColspan(1);
            // This cell is reused for the company name below and still has rowspan 2. Both the
            // blank first column and the name therefore fill rows one and two, which leaves row
            // two only columns five and six, for the page number and total.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph("", fTitle));
            dateTable.addCell(cell);
            cell.setColspan(3);
            cell.setVerticalAlignment(Element.ALIGN_RIGHT);
            cell.setPhrase(new Paragraph(head.getString("CorpName_"), fBigTitle));
            dateTable.addCell(cell);
            
            //表格编号+系统名称
            PdfPCell cell1=new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(new Paragraph("BG11-L2  "+MyConfig.product().pdfSysName()+" 000-00000000", fRemarkm));
            // Negative left padding shifts the form-code text 15 units left of the cell's edge.
            cell1.setPaddingLeft(-15);
            cell1.setColspan(2);
            dateTable.addCell(cell1);
            
            
            PdfPCell cellTitlePageNumber = new PdfPCell();
            cellTitlePageNumber.setBorder(Rectangle.UNDEFINED);// 无边框
            cellTitlePageNumber.setHorizontalAlignment(Element.ALIGN_RIGHT);// 文字靠右
            cellTitlePageNumber.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cellTitlePageNumber.setPhrase(new Paragraph(Lang.as("第") + (writer.getPageNumber()) + Lang.as("页,"), fZtheader));
            dateTable.addCell(cellTitlePageNumber);
            // 总页数
            PdfPCell cellTitlePageCount = new PdfPCell(Image.getInstance(getTotalPage()));
            cellTitlePageCount.setBorder(Rectangle.UNDEFINED);// 无边框
            cellTitlePageCount.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellTitlePageCount.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cellTitlePageCount.setRight(0f);
            dateTable.addCell(cellTitlePageCount);
            
            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);// 单元格在行内的水平排列方式
            cell2.setBorder(Rectangle.UNDEFINED);// 边框
            // Row three: a blank first column, the form title across columns two to four, then the
            // barcode across the last two.
            cell2.setColspan(1);
            cell2.setPhrase(new Paragraph("", fBigTitle));
            dateTable.addCell(cell2);
            cell2.setColspan(3);
            cell2.setVerticalAlignment(Element.ALIGN_CENTER);
            cell2.setPhrase(new Paragraph(getTemplate().getFileName(), fTitle));
            dateTable.addCell(cell2);
            // 单号条码
            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setColspan(2);

            // The barcode image is built against the writer's under-content and then set into the
            // cell like any other image.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the TBNo_ head field at a bar height of 21; passing null colours
            // leaves the default bar and text colours.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(21);

            Image image = code128.createImageWithBarcode(cb, null,
                    null);
            cell6.setImage(image);
            dateTable.addCell(cell6);
            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setColspan(2);

            cell11.setPhrase(new Paragraph(String.format(Lang.as("供应商：%s"), head.getString("SupName_")), fHeader));
            dateTable.addCell(cell11);
            cell11.setColspan(2);
            cell11.setPhrase(new Paragraph(String.format(Lang.as("退货日期：%s"), head.getFastDate("TBDate_")), fHeader));
            dateTable.addCell(cell11);

            cell11.setColspan(2);
            // Negative padding is set only before the last add and shifts the print-time text 40
            // units left; any later reuse of cell11 would inherit it.
            cell11.setPaddingLeft(-40);
            // A new Datetime is created each time the header is built, so the time is taken per
            // page.
            cell11.setPhrase(new Paragraph(String.format(Lang.as("列印时间：%s"), new Datetime()), fHeader));
            dateTable.addCell(cell11);
            
            
            // 写入页面中
            int count = 9;//预料的表格行数
            // Row four is three two-column cells, giving the header four rows in all. count 9 only
            // caps the rows written, and anything below four would drop rows. y sits 20 units
            // under the top edge.
            dateTable.writeSelectedRows(0, count, getTemplate().getMarginLeft(), doc.getPageSize().getHeight() - 20, writer.getDirectContent());

        } catch (Exception de) {
            // Checked exceptions from setWidths, Image.getInstance and the barcode image are
            // rethrown wrapped in the unchecked ExceptionConverter, since this page-event method
            // declares none.
            throw new ExceptionConverter(de);
        }
    }
}
