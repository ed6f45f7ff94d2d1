/*
 * Produces a PDF stock-out notice on a 216 by 139 page through AbstractTranReport. The constructor
 * sets the page size and a 95 top margin, initColumns declares eight detail columns,
 * outputTableSum adds a quantity total, and outputReportFoot returns sign-off cells plus the print
 * time. onEndPage draws a header at an absolute position on every page from the template data
 * set's head row, which also feeds the footer. The eight columns and the totals row must stay in
 * step.
 */
package com.sytenix.ord.report;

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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC49_A4_Report extends AbstractTranReport {

    public TranBC49_A4_Report(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("出仓通知单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // The 95 top margin reserves the band that onEndPage's header occupies, starting 10 below
        // the top edge.
        getTemplate().setMarginTop(95);
    }

    /**
     * Eight columns in print order: sequence, storage location, name, spec, quantity, unit, total
     * stock and remark; outputTableSum's cells are sized to this list.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // 定义各有标题的列
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("DefaultCW_", Lang.as("存储位置"), 8));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 8));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 10));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Stock_", Lang.as("总库存"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    /**
     * Sums only Num_ and writes a label spanning the first four columns, the total under the
     * quantity column, then three blank cells for unit, stock and remark, 4+1+1+1+1 = 8 columns.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // 合计
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField("Num_");
        sumRecord.run();
        String num = Utils.formatFloat("#.##", sumRecord.getDouble("Num_"));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("汇总："), getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(num, getFont10()));
        cell.setColspan(1);
        // Centring set here stays on the reused cell for the three blanks after it.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * Builds a five-column block kept on one page: a row of five sign-off cells, three filled from
     * SalesName, PrintUser_ and AppUser_, then a full-width row holding the time the PDF is
     * generated.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell;
        DataRow headIn = dataSet.head();
        // 第一排
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingBottom(2);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), headIn.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), headIn.getString("PrintUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), headIn.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        // 第二排：打印时间
        cell.setColspan(5);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setPaddingRight(33);
        cell.setPhrase(new Paragraph(String.format("%s", new Datetime()), getFont10()));
        table.addCell(cell);
        return table;
    }

    /**
     * Rebuilt at every page end: a four-column table with the code line, title, page number,
     * total-page image, barcode and three text rows is written directly at the top of the page.
     * Exceptions are wrapped in ExceptionConverter because the override cannot throw checked ones.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 设置所需字体及大小
            Font fontS = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f9 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow headIn = this.getTemplate().dataSet().head();

            final int margin = 10; // 第一格的预留值

            // 设置表头
            PdfPTable tableBodyHeader = new PdfPTable(4);

            tableBodyHeader.getDefaultCell().setMinimumHeight(5);
            // The total width must be set before writeSelectedRows can lay out the table; it
            // equals the page width less both margins, split 19:15:13:2.
            tableBodyHeader.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight()); // 设置表格的整体宽度
            tableBodyHeader.setWidths(new int[]{19, 15, 13, 2}); // 设置列宽

            {
                PdfPCell cell = new PdfPCell();
                cell.setPaddingTop(0);
                cell.setBorder(-1);
                Paragraph p = new Paragraph("BC49-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", f9);
                cell.setPhrase(p);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setColspan(4);
                tableBodyHeader.addCell(cell);
            }
            // 名称
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setVerticalAlignment(Element.ALIGN_CENTER);
                cell.setColspan(2);
                // Spanning two rows and two columns, the title leaves its first row's right half
                // to the page number and total-page image, and the right half of its second row to
                // the barcode.
                cell.setRowspan(2);
                cell.setPhrase(new Paragraph(headIn.getString("CorpName_") + this.getTemplate().getFileName(), f18));
                tableBodyHeader.addCell(cell);
            }
            // 页码
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
                tableBodyHeader.addCell(cell);
            }
            {
                PdfPCell cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
                cell.setBorder(-1);
                cell.setRight(0);
                tableBodyHeader.addCell(cell);

            }
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setColspan(2);
                cell.setRowspan(2);
                // The barcode cell spans two columns and two rows, and its 38 of right padding
                // holds the image away from the right edge.
                cell.setPaddingRight(38f);
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                // TBNo_ is encoded as Code 128 with bars 12 high.
                code128.setCode(headIn.getString("TBNo_"));
                code128.setBarHeight(12f);
                Image image = code128.createImageWithBarcode(cb, null, null);
                cell.setImage(image);
                tableBodyHeader.addCell(cell);
            }
            // 下面表格
            {
                PdfPCell cell5 = new PdfPCell();
                cell5.setBorder(-1);
                cell5.setPadding(1);
                cell5.setColspan(4);
                // A top padding of 19 opens a gap above the first text row.
                cell5.setPaddingTop(19);
                cell5.setPhrase(new Paragraph(
                        String.format(Lang.as("结算单位：%s  日期：%s   仓别：%s  管理编号：%s"),
                        headIn.getString("CusName_"),
                        headIn.getFastDate("TBDate_"),
                        headIn.getString("WHCode_"),
                        headIn.getString("ManageNo_")),
                        fontS));
                tableBodyHeader.addCell(cell5);
            }
            {
                PdfPCell cell7 = new PdfPCell();
                cell7.setColspan(4);
                cell7.setPadding(1f);
                cell7.setBorder(-1);
                // For one fixed CorpNo_ value the receiver line leaves out Tel1_; every other
                // corporation gets name, contact and phone.
                if ("171003".equals(headIn.getString("CorpNo_")))
                    cell7.setPhrase(new Paragraph(
                            String.format(Lang.as("收货客户：%s    %s"),
                            headIn.getString("RecName_"),
                            headIn.getString("Contact_")),
                            fontS));
                else
                    cell7.setPhrase(new Paragraph(
                            String.format(Lang.as("收货客户：%s    %s    %s"),
                            headIn.getString("RecName_"),
                            headIn.getString("Contact_"),
                            headIn.getString("Tel1_")),
                            fontS));
                tableBodyHeader.addCell(cell7);
                // 第二行
                cell7.setPaddingTop(0);
                cell7.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"),
                        headIn.getString("Remark_")), fontS));
                tableBodyHeader.addCell(cell7);
            }

            // Rows 0 up to 9 exclusive are written at the left margin with their top 10 below the
            // page edge, onto the direct content.
            tableBodyHeader.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - margin, writer.getDirectContent());

        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
