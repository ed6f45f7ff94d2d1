/*
 * Builds an A4 PDF order voucher from a print template whose data set holds one head row and the
 * detail lines. initColumns sets the detail columns, and outputTableSum appends a totals row whose
 * cells must follow the same column order. outputReportFoot returns a borderless one-cell table
 * naming the preparer. onEndPage draws a six-row header on the page it is given: a system label,
 * the company title, page numbering, a Code 128 barcode of TBNo_ and head fields, all taken from
 * the head row. The header is placed at a fixed spot near the page top, so it relies on the top
 * margin set in the constructor.
 */
package com.sytenix.ord.report;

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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * 业务订单凭证报表（A4、PDF）
 *
 */
public class TranOD35_A4_Report extends AbstractTranReport {

    /**
     * The top margin of 102 keeps body rows below the header, which onEndPage writes downward from
     * 20 points under the page top; a taller header would overlap the body unless this value grows
     * with it.
     */
    public TranOD35_A4_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("业务订单"));
        getTemplate().setMarginTop(102.0f);
    }

    /**
     * The order of these columns fixes the cell order of each detail row, and outputTableSum
     * depends on it; ComplexColumn puts both Desc_ and Spec_ under a single header.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PDFImageUrl_", Lang.as("图片"), 7).setAlign("center"));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("货名"), 16).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量（个）"), 3));
        template.addColumn(new NumberColumn("BoxNum_", Lang.as("每箱数"), 3));
        template.addColumn(new NumberColumn("TotalBoxNum_", Lang.as("箱数"), 3));
        template.addColumn(new NumberColumn("TotalVolume_", Lang.as("体积"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("描述"), 8).setAlign("left"));
    }

    /**
     * SumRecord adds up Num_, TotalBoxNum_ and TotalVolume_ over the detail rows of the template's
     * data set; BoxNum_ is not summed and gets a blank cell.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for the whole row; addCell stores a copy, so each setter
        // affects only cells added after it, and a setting such as centre alignment carries over
        // until it is overwritten.
        PdfPCell ce = createDataCell();

        // 显示汇总行
        SumRecord sr = new SumRecord(getTemplate().dataSet());
        sr.addField(new String[]{"Num_", "TotalBoxNum_", "TotalVolume_"});
        sr.run();
        {
            // 总合计
            ce.setHorizontalAlignment(Element.ALIGN_LEFT);
            ce.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
            // Spanning three columns covers It_, PDFImageUrl_ and the Desc_/Spec_ column, so the
            // next cells line up under Num_, BoxNum_, TotalBoxNum_ and TotalVolume_.
            ce.setColspan(3);
            tableBody.addCell(ce);

            ce.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The "#.##" pattern shows at most two decimals, so a total of 12.5 prints as 12.5.
            ce.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), getFont10()));
            ce.setColspan(1);
            tableBody.addCell(ce);

            ce.setPhrase(new Paragraph("", getFont10()));
            ce.setColspan(1);
            tableBody.addCell(ce);

            ce.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("TotalBoxNum_")), getFont10()));
            ce.setColspan(1);
            tableBody.addCell(ce);

            ce.setHorizontalAlignment(Element.ALIGN_CENTER);
            ce.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("TotalVolume_")), getFont10()));
            ce.setColspan(1);
            tableBody.addCell(ce);
        }
    }

    /**
     * Only the head row is read, for AppUser_; setKeepTogether stops iText from splitting this
     * small table across a page break.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataset) {
        // 让外框合并成一个表格
        PdfPTable pageFootTab = new PdfPTable(1);
        pageFootTab.setWidthPercentage(100);
        pageFootTab.setHorizontalAlignment(0);
        pageFootTab.setKeepTogether(true);

        PdfPCell ce = new PdfPCell();
        ce.setHorizontalAlignment(4); // 水平
        ce.setVerticalAlignment(Element.ALIGN_MIDDLE); // 竖向
        ce.setBorder(-1);
        ce.setPaddingTop(5);
        DataRow row = dataset.head();
        ce.setPhrase(new Paragraph(String.format(Lang.as("制单人：%s"), row.getString("AppUser_")), getFont10()));
        pageFootTab.addCell(ce);
        return pageFootTab;
    }

    // 正文分页方法
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 一、定义全局变量
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            // 二、设置下方信息表
            DataRow row = getTemplate().dataSet().head();
            // 开始创建带4列的表格
            PdfPTable table = new PdfPTable(4);
            // 定义每行的最小高度
            table.getDefaultCell().setMinimumHeight(5);
            // 设置表格的宽度和居中
            table.setTotalWidth(document.getPageSize().getWidth()
                    - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // 设置每行列的宽度
            int[] widths = {25, 12, 10, 3};
            // 设置每行列的宽度
            table.setWidths(widths);
            // The grid is four columns weighted 25:12:10:3, so a two-column span on the left takes
            // 37 of the 50 parts; every row below must fill all four columns.
            PdfPCell ce = new PdfPCell();
            // 设置框线（0、-1==不显示）
            ce.setBorder(-1);
            // 设置表格行的内容，支持中文处理
            ce.setPhrase(new Paragraph("OD35-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            // 水平靠右
            ce.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // Spanning all four columns makes this label row 0 on its own.
            ce.setColspan(4);
            table.addCell(ce);
            // 表标题
            ce = new PdfPCell();
            ce.setBorder(-1);
            ce.setHorizontalAlignment(4);
            ce.setColspan(2);
            // The two-row title occupies columns 0–1 of rows 1 and 2, beside the page number and
            // total-page image in row 1 and the top of the barcode in row 2.
            ce.setRowspan(2);
            ce.setPhrase(new Paragraph(row.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(ce);
            ce = new PdfPCell();
            ce.setBorder(-1);
            ce.setHorizontalAlignment(Element.ALIGN_RIGHT);
            ce.setVerticalAlignment(Element.ALIGN_BOTTOM);
            ce.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(ce);
            // The image from getTotalPage() sits in column 3, right after the "page N" text.
            ce = new PdfPCell(Image.getInstance(getTotalPage()));
            ce.setBorder(-1);
            ce.setHorizontalAlignment(Element.ALIGN_RIGHT);
            ce.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table.addCell(ce);
            ce = new PdfPCell();
            ce.setBorder(-1);
            ce.setColspan(2);
            ce.setRowspan(2);
            PdfContentByte content = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(row.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(content, null,
                    null);
            ce.setImage(image);
            table.addCell(ce);
            // This empty cell fills columns 0–1 of row 3, next to the lower half of the barcode,
            // so that row still totals four columns.
            ce = new PdfPCell();
            ce.setBorder(-1);
            ce.setColspan(2);
            ce.setMinimumHeight(12);
            ce.setPhrase(new Paragraph("", f8));
            table.addCell(ce);

            // 单头数据
            ce = new PdfPCell();
            // The head fields make two rows: customer and order time take two columns each, then
            // address, delivery date and delivery method take one, one and two.
            ce.setBorder(-1);
            ce.setColspan(2);
            ce.setPadding(1);
            ce.setPhrase(new Paragraph(String.format(Lang.as("订货方：%s"), row.getString("CusName_")), f10));
            table.addCell(ce);

            ce = new PdfPCell();
            ce.setBorder(-1);
            ce.setColspan(2);
            ce.setPadding(1);
            ce.setPhrase(new Paragraph(String.format(Lang.as("订单时间：%s"), row.getFastDate("TBDate_")), f10));
            table.addCell(ce);

            ce = new PdfPCell();
            ce.setBorder(-1);
            ce.setColspan(1);
            ce.setPadding(1);
            ce.setPhrase(new Paragraph(String.format(Lang.as("交货地点：%s"), row.getString("Address_")), f10));
            table.addCell(ce);

            ce = new PdfPCell();
            ce.setColspan(1);
            ce.setPadding(1);
            ce.setBorder(-1);
            ce.setPhrase(new Paragraph(String.format(Lang.as("交货日期：%s"), row.getFastDate("OutDate_")), f10));
            table.addCell(ce);

            ce = new PdfPCell();
            ce.setBorder(-1);
            ce.setColspan(2);
            ce.setPadding(1);
            ce.setPhrase(new Paragraph(String.format(Lang.as("交货方式：%s"), row.getString("FreightWay_")), f10));
            table.addCell(ce);
            // writeSelectedRows needs the total width set above; its end index 9 is exclusive and
            // larger than the six rows built here, so all six are drawn, with the top-left corner
            // at the left margin and 20 points below the page top.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Checked exceptions, such as those from setWidths or Image.getInstance, are wrapped
            // in ExceptionConverter because onEndPage cannot declare them.
            throw new ExceptionConverter(de);
        }
    }
}
