/*
 * Lays out the printed shipping note PDF for one document by overriding the base report's hooks.
 * The constructor sets the file name, page size and margins, and initColumns defines nine detail
 * columns. outputTableSum appends a totals row plus a remark row, and outputReportFoot adds
 * sign-off fields. onEndPage draws the header at an absolute position at the end of every page, so
 * it must fit in the 75 top margin. Header, remark and footer values come from the head row of the
 * template data set, while totals are computed over its detail rows.
 */
package com.sytenix.ord.report;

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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

/**
 * BC94 出货单
 */
public class TranBC94_L2_Report extends AbstractTranReport {

    /**
     * Page size 210 by 297 with top margin 75 and bottom margin 10; the top margin is the space
     * held for the header that onEndPage writes.
     */
    public TranBC94_L2_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("出货单"));
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
        getTemplate().setMarginTop(75);
        getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Relative widths 2+13+12+3+3+3+3+5+8 = 52 across nine columns; the spans in
        // outputTableSum and the remark row must add up to nine.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 13));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 12));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("零售价"), 5));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    /**
     * 表格合计行
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // 总计项
        DataRow head = getTemplate().dataSet().head();
        // SumRecord totals Num_ and OriAmount_ over all detail rows, and both totals print with
        // the #.## pattern, so 1250.5 stays 1250.5 and 80.0 prints as 80.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);

        // One cell is reused, so alignment and colspan carry from one addCell to the next; the
        // label spans sequence, name and spec, which puts the quantity total under the quantity
        // column.
        PdfPCell cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("合计:"), getFont10()));
        cell.setColspan(3);
        tableBody.addCell(cell);
        // 数量
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 单位
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 单价
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 金额
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // 零售价
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        // 备注
        PdfPCell cell_2 = createDataCell();
        cell_2.setColspan(9);
        cell_2.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell_2.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), head.getString("Remark_")), f10));
        tableBody.addCell(cell_2);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three columns for finance, warehouse and creator; only the creator is filled from
        // AppUser_, and keepTogether keeps the footer on one page.
        PdfPTable table = new PdfPTable(3);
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
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓库："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 字体大小设置
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            /*
                定义表格布局数,按比例计算列宽
             */
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            // 单据抬头
            PdfPCell cell_1 = new PdfPCell();
            cell_1.setBorder(-1);
            cell_1.setHorizontalAlignment(Element.ALIGN_LEFT);
            // 合并行，列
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
            // Rowspan 3 keeps the barcode in columns 3-4 from row 2 through row 4, beside the
            // sales/date row and the customer row.
            cell_4.setRowspan(3);

            // The writer's under-content is passed to the barcode only so it can create its image
            // template; TBNo_ is encoded as Code 128 with default colours.
            PdfContentByte cb = writer.getDirectContentUnder();
            // 创建Barcode128实例
            Barcode128 code128 = new Barcode128();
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
            // cell_5 has no colspan, so the sales name and the date fill columns 1 and 2 of row 3,
            // one after the other.
            cell_5.setPaddingTop(2f);
            cell_5.setPhrase(new Paragraph(String.format(Lang.as("责任业务：%s　"), head.getString("SalesName")), f10));
            table.addCell(cell_5);
            cell_5.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), head.getFastDate("TBDate_")), f10));
            table.addCell(cell_5);
            // 客户信息
            PdfPCell cell_7 = new PdfPCell();
            cell_7.setBorder(-1);
            cell_7.setPadding(1f);
            // Spanning two columns fills columns 1-2 of row 4, the last row that the barcode still
            // covers.
            cell_7.setColspan(2);
            cell_7.setPaddingTop(2f);
            cell_7.setPhrase(
                    new Paragraph(String.format(Lang.as("客户信息：%s　%s　"), head.getString("CusName_"), head.getString("Tel1_")), f10));
            table.addCell(cell_7);

            // 收货信息
            PdfPCell cell_8 = new PdfPCell();
            // The address spans all four columns in row 5, below the barcode.
            cell_8.setColspan(4);
            cell_8.setPadding(1f);
            cell_8.setBorder(-1);
            cell_8.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell_8);

            // Rows from index 0 up to end index 9 are drawn onto the direct content, with the
            // top-left corner at the left margin and 10 units below the top of the page.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped in
            // ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
