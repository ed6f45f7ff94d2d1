/*
 * Builds the A4 outbound-warehouse notice PDF on top of AbstractTranReport. The constructor sets
 * the page size, margins and file name. initColumns declares nine detail columns, outputTableSum
 * appends a totals row under them, and outputReportFoot returns the sign-off strip. onEndPage,
 * iText's end-of-page hook, draws the header block at the top of the page. The totals come from
 * the template data set through SumRecord, and the header and footer read that data set's head
 * row, so the spans in the totals row must add up to the nine declared columns.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * 出仓通知单A4
 */
public class TranBC75_A4_Report extends AbstractTranReport {

    /**
     * A page of 210 by 297 matches A4 in millimetres. The 112 top margin reserves room above the
     * detail table for the header block that onEndPage writes from near the top edge.
     */
    public TranBC75_A4_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("出仓通知单"));
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
        this.getTemplate().setMarginTop(112);
        this.getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The column order matters, because outputTableSum places its cells purely by position
        // against these nine columns.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 5).setAlign("center"));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10).setAlign("center"));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 8));
        template.addColumn(new StringColumn("NumAndBoxUnit_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("NumAndUnit_", Lang.as("说明"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    /**
     * Appends one totals row to the detail table, made of one label cell plus five single cells.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every totals cell, so alignment and colspan stay set from
        // one addCell to the next until changed.
        PdfPCell cell = this.createDataCell();
        DataSet ds = this.getTemplate().dataSet();
        // The fields are registered before run() computes them, and getDouble is read only after
        // run().
        SumRecord sum = new SumRecord(ds);
        sum.addField("Num_", "OriAmount_", "PackageNum_");
        sum.run();

        // 汇总行
        {
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
            // Spanning 4 covers 序, 料品编号, 品名 and 规格. With the five single cells after it the row
            // fills 4 + 5 = 9 columns. The PackageNum_ total falls under 数量, Num_ under 说明, a
            // blank under 单价, OriAmount_ under 金额 and a blank under 备注.
            cell.setColspan(4);
            tableBody.addCell(cell);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("PackageNum_")), this.getFont10()));
            // The span is reset to 1 because the reused cell would otherwise still span 4 and push
            // the row past nine columns.
            cell.setColspan(1);
            tableBody.addCell(cell);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
            tableBody.addCell(cell);
            cell.setPhrase(new Paragraph("", this.getFont10()));
            tableBody.addCell(cell);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
            tableBody.addCell(cell);
            cell.setPhrase(new Paragraph("", this.getFont10()));
            tableBody.addCell(cell);
        }
    }

    /**
     * Returns the sign-off strip, with 业务人员 and 打单 filled from the head row's SalesName and
     * PrintUser_.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Four columns of equal default width. keepTogether asks iText not to split this strip
        // across pages.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow headIn = ds.head();
        // The same cell is refilled for all four labels, so the paddings and alignments set here
        // apply to each of them.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);    //设置垂直居中
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(8);
        cell.setPaddingBottom(2);
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务人员：%s"), headIn.getString("SalesName")), this.getFont10()));
        table.addCell(cell);
        // Left padding is set only after the first three cells are added, so only the 打单 cell is
        // shifted 78 units right.
        cell.setPaddingLeft(78);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打单：%s"), headIn.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);

        return table;
    }

    /**
     * Rebuilds the header table on each call from the head row and the writer's current page
     * number, then draws it at a fixed position.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);    //10号字体
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow headIn = this.getTemplate().dataSet().head();
            final PdfPTable table = new PdfPTable(4);// 建立一个pdf表格
            table.getDefaultCell().setMinimumHeight(5);// 单元格最小高度设为5
            // The table width is the page width minus both margins. It is drawn at x = left
            // margin, so its right edge stops at the right margin.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());// 设置表格的宽度
            // These are relative widths for the four columns. setWidths throws a checked
            // DocumentException if the array length differs from the column count, and the catch
            // below converts it.
            table.setWidths(new int[]{19, 15, 13, 2});// 设置每列单元格所占表格的宽度比例

            PdfPCell cell = new PdfPCell();
            cell.setPaddingTop(0);
            cell.setBorder(PdfPCell.UNDEFINED);
            // The first row holds the report code, the system name from
            // MyConfig.product().pdfSysName() and a fixed suffix, right-aligned across all four
            // columns.
            cell.setPhrase(new Paragraph("BC75-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            //公司名称与单据名称
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
            cell.setColspan(2);
            // Spanning two columns and two rows, the title fills the left half of rows two and
            // three. The page-number and total-page cells fill the right half of row two, and the
            // blank cell below fills the right half of row three.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(headIn.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            //当前页码
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // Renders 第N页 , where N comes from writer.getPageNumber(). The next cell sits in the
            // narrow fourth column, whose width ratio is 2.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);


            //总页数
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            //空白
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph("", f8));
            table.addCell(cell);


            //结算单位、日期、仓别、管理编号
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // The 20 top padding opens a gap between the title rows and the customer lines.
            cell.setPaddingTop(20);           //上间距设为20
            String strCus = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　管理编号：%s"), headIn.getString("CusName_"),
                    headIn.getFastDate("TBDate_"), headIn.getString("WHCode_"), headIn.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(strCus, f10));
            table.addCell(cell);

            //收货客户、联系人信息、联系人电话
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s"), headIn.getString("RecName_"),
                    headIn.getString("Contact_"), headIn.getString("Tel1_")), f10));
            table.addCell(cell);

            //客户地址
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"), headIn.getString("Address_")), f10));
            table.addCell(cell);

            //备注
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), headIn.getString("Remark_")), f10));
            table.addCell(cell);

            // The range 0 to 9 takes in all seven rows built here. The table is drawn directly on
            // the page content with its top 10 units below the top edge of the page, outside the
            // normal document flow.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot declare checked exceptions, so any failure is rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
