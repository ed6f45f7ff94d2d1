/*
 * Lays out the printed sales slip PDF for one document by overriding the base report's hooks. The
 * constructor fixes the file name and page geometry, and initColumns defines five detail columns.
 * outputTableSum appends a quantity total row, and outputReportFoot adds sign-off fields and a
 * timestamp. onEndPage redraws the header block at an absolute position at the end of every page,
 * so the header must fit inside the 105 top margin. Header, footer and barcode values all come
 * from the head row of the template data set, while the totals are computed over its detail rows.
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

/**
 * BC93 销售单
 */
public class TranBC93_L2_Report extends AbstractTranReport {

    /**
     * Page size 216 by 142 with a top margin of 105 reserves the space above the detail table for
     * the header that onEndPage writes on every page; a smaller margin would let the table run
     * into it.
     */
    public TranBC93_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(142);
        getTemplate().setMarginTop(105);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The last argument of each column is a relative width, 2+18+3+3+10 = 36 in total;
        // name/spec merges Desc_ and Spec_ into one cell, so the table has five columns and the
        // spans in outputTableSum must add up to five.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("center"));
    }

    /**
     * 表格合计行
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {

        // One cell object is reused for every column of this row, so each setting stays in effect
        // for later cells until changed; for example, the centre alignment set for the quantity
        // carries over to the two blank cells.
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        // SumRecord totals Num_ and OriAmount_ over all detail rows of the template data set; this
        // row prints only the Num_ total.
        sum.addField("Num_", "OriAmount_");
        sum.run();
        // The #.## pattern keeps at most two decimals and drops trailing zeros, so a total of 12.0
        // prints as 12 and 3.456 as 3.46.
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        // 第一列
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("汇总："), getFont10()));
        // Spanning two columns puts the label under the sequence and name/spec columns, so the
        // quantity total lines up under the quantity column.
        cell.setColspan(2);
        tableBody.addCell(cell);

        // 第二列
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 第三列
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // 第四列
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four columns hold the sign-off fields, and keepTogether stops the footer from being
        // split across pages.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // 底栏数据
        DataRow head = dataSet.head();
        // 底栏单元格
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingBottom(2f);
        cell.setColspan(1);

        // 需输出的栏位
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        // This left padding stays on every later cell of the table, including the date row,
        // because the same cell object is reused.
        cell.setPaddingLeft(27);
        // PrintUser_, SalesName and AppUser_ are read from the head row, and String.format puts
        // each value after its label.
        cell.setPhrase(new Paragraph(String.format(Lang.as("仓库：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        // Spanning all four columns makes the print time a row of its own, right-aligned, filled
        // from a new Datetime.
        cell.setColspan(4);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setPaddingRight(34);
        cell.setPhrase(new Paragraph(new Datetime().toString(), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // onEndPage cannot throw checked exceptions, so any failure while building fonts, the
        // barcode or the table is rethrown wrapped in ExceptionConverter.
        try {
            // 字体大小设置
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8Footer = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            /*
                定义表格布局数,按比例计算列宽
             */
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The table spans the page width minus both margins, split 19:15:13:2; the narrow last
            // column holds the total page count beside the page number.
            table.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            // 版权单元格
            PdfPCell cell = new PdfPCell();
            cell.setPaddingTop(0f);
            cell.setBorder(-1);
            // First row: a right-aligned identification line across all four columns, with the
            // report code and the product name from MyConfig.
            cell.setPhrase(new Paragraph("BC93-L2  " + MyConfig.product().pdfSysName() + " 000-0000-0000", f8Footer));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 单据抬头
            PdfPCell cell_1 = new PdfPCell();
            cell_1.setBorder(-1);
            // 合并行，列
            cell_1.setVerticalAlignment(Element.ALIGN_CENTER);
            // Placement depends on the order of the addCell calls. The title takes columns 1-2
            // over rows 2-3, and the page number and total fill columns 3-4 of row 2. The barcode
            // then takes columns 3-4 over rows 3-4, so the first info cell lands in columns 1-2 of
            // row 4.
            cell_1.setColspan(2);
            cell_1.setRowspan(2);
            cell_1.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell_1);
            // 页码
            PdfPCell cell_2 = new PdfPCell();
            cell_2.setBorder(-1);
            cell_2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell_2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell_2.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell_2);
            // 总页数
            PdfPCell cell_3 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell_3.setBorder(-1);
            cell_3.setRight(0f);
            table.addCell(cell_3);
            // 条形码
            PdfPCell cell_4 = new PdfPCell();
            cell_4.setBorder(-1);
            cell_4.setColspan(2);
            cell_4.setRowspan(2);
            cell_4.setPaddingRight(10);

            // The writer's under-content is passed to the barcode only so it can create its image
            // template.
            PdfContentByte cb = writer.getDirectContentUnder();
            // 创建Barcode128实例
            Barcode128 code128 = new Barcode128();
            // TBNo_ is encoded as Code 128; with null bar and text colours the defaults are used,
            // and the image includes the code text.
            code128.setCode(head.getString("TBNo_"));
            // 单位是PDF单位
            code128.setBarHeight(12f);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell_4.setImage(image);
            table.addCell(cell_4);
            // 基本信息
            PdfPCell cell_5 = new PdfPCell();
            cell_5.setBorder(-1);
            cell_5.setPadding(1f);
            cell_5.setColspan(2);
            cell_5.setPaddingTop(15f);
            cell_5.setPhrase(
                    new Paragraph(String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s"), head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_")), f10));
            table.addCell(cell_5);
            // Widening the same cell to four columns puts the consignee, contact and phone line in
            // a new row 5 with no top padding.
            cell_5.setColspan(4);
            cell_5.setPaddingTop(0);
            cell_5.setPhrase(
                    new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　"), head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_")), f10));
            table.addCell(cell_5);

            // 收货信息
            PdfPCell cell_6 = new PdfPCell();
            cell_6.setColspan(4);
            cell_6.setPadding(1f);
            cell_6.setBorder(-1);
            // Address and remark each take a full-width row, giving seven rows in all.
            cell_6.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell_6);
            cell_6.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell_6);

            // Rows from index 0 up to end index 9 are drawn with the top-left corner at the left
            // margin and 10 units below the top edge of the page.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

}
