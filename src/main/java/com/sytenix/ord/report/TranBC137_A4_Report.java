/*
 * Produces an A4 sales delivery note PDF from the print template's data set. The constructor sets
 * the page size and the top margin, and initColumns defines nine item columns. outputTableSum
 * appends totals of quantity, box count and volume aligned under those columns. outputReportFoot
 * returns a single-row signature table whose audit text depends on Status_. onEndPage draws a
 * per-page header with a system line, title, page number, a total-page placeholder image, and the
 * customer, number and date taken from the same head row.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC137_A4_Report extends AbstractTranReport {

    public TranBC137_A4_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setMarginTop(68f); // 表格顶头距纸的顶边距离
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }


    @Override
    public void initColumns(PrintTemplate sender) {
        // Widths total 48 across nine columns, and the totals row below must also span exactly
        // nine.
        sender.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        sender.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10));
        sender.addColumn(new StringColumn("Spec_", Lang.as("规格"), 8));
        sender.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        sender.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        sender.addColumn(new NumberColumn("PackageNum_", Lang.as("箱数"), 4));
        sender.addColumn(new NumberColumn("Volume_", Lang.as("体积"), 4));
        sender.addColumn(new StringColumn("ManageNo", Lang.as("客户单号"), 7));
        sender.addColumn(new StringColumn("Remark_", Lang.as("备注"), 6));

    }


    /**
     * 汇总行：数量、箱数、体积的合计。
     */
    @Override
    public void outputTableSum(PdfPTable table) {
        PdfPCell cell = createDataCell();
        SumRecord sr = new SumRecord(getTemplate().dataSet());
        sr.addField(new String[]{"Num_", "PackageNum_", "Volume_"});
        sr.run();
        String sumNum = Utils.formatFloat("#.##", sr.getDouble("Num_"));
        String sumPackageNum = Utils.formatFloat("#.##", sr.getDouble("PackageNum_"));
        // Volume uses a four-decimal pattern, while quantity and box count use two.
        String sumVolume = Utils.formatFloat("#.####", sr.getDouble("Volume_"));

        // Columns covered: the label spans sequence, name and spec (3); then the Num_ total, a
        // blank under unit, the box total, the volume total, and a blank spanning customer number
        // and remark (2). That gives 3+1+1+1+1+2 = 9.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("汇总："), getFont10()));
        cell.setColspan(3);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(sumNum, getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(sumPackageNum, getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(sumVolume, getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(2);
        table.addCell(cell);
    }

    /**
     * 表尾：制单、审核、仓库、签收人
     *
     * @param dataSet DataSet
     * @return PdfPTable
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four columns in a single row. The cell object is reused for each label.
        PdfPTable foot = new PdfPTable(4);
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        foot.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(7f);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        foot.addCell(cell);


        // Left padding is set only after the first cell is added, so it applies to the audit,
        // warehouse and signer cells but not to the preparer cell.
        cell.setPaddingLeft(27f);
        // A Status_ of 1 prints a fixed approver name after the audit label. Any other value
        // leaves only the label.
        if (head.getInt("Status_") == 1) {
            cell.setPhrase(new Paragraph(Lang.as("审核：李经理"), getFont10()));
        } else {
            cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        }
        foot.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓库："), getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("签收人："), getFont10()));
        foot.addCell(cell);

        return foot;
    }


    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 18, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            // Three rows are built on five weighted columns, 15:6:10:10:2 (sum 43), across the
            // width between the margins.
            PdfPTable table1 = new PdfPTable(5);

            table1.getDefaultCell().setMinimumHeight(5);
            table1.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table1.setWidths(new int[]{15, 6, 10, 10, 2});


            // The first row is a single right-aligned 8-point line across all five columns,
            // holding the report code, the system name from MyConfig, and a contact number.
            PdfPCell footerCell = new PdfPCell();
            footerCell.setPaddingTop(0f);
            footerCell.setBorder(Rectangle.UNDEFINED);
            footerCell.setPhrase(new Paragraph("BC137-A4  " + MyConfig.product().pdfSysName() + " 010-55550100", f8));
            footerCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            footerCell.setColspan(5);
            table1.addCell(footerCell);

            PdfPCell cell = new PdfPCell();
            cell.setPhrase(new Paragraph(Lang.as("样本实业公司送货单"), f18));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER); // 水平居中
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPaddingBottom(10f);
            // The negative right padding widens the area the title is centred in beyond the cell's
            // right edge. This pushes the title rightward while it still occupies the first three
            // columns.
            cell.setPaddingRight(-130f);
            cell.setColspan(3);
            table1.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT); // 水平居右
            // The page label uses the writer's current page number; on page 3 it reads 第3页
            // followed by two spaces and a comma. The total-page image follows in the next cell.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页"+"  ,"), f8));
            cell.setColspan(1);
            table1.addCell(cell);

            // 总页数以模板图像占位，待全部页面输出后填入
            PdfPCell totalCell = new PdfPCell(Image.getInstance(getTotalPage()));
            totalCell.setBorder(Rectangle.UNDEFINED);
            totalCell.setRight(0);
            totalCell.setColspan(1);
            totalCell.setHorizontalAlignment(Element.ALIGN_RIGHT); // 水平居右
            table1.addCell(totalCell);

            // The third row is customer (1 column), document number (2) and delivery date (2),
            // filling all five columns.
            cell = new PdfPCell();
            cell.setPhrase(new Paragraph(String.format(Lang.as("客户：%s"), head.getString("CusName_")), f10));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            table1.addCell(cell);

            cell = new PdfPCell();
            cell.setPhrase(new Paragraph(String.format(Lang.as("单号：%s"), head.getString("TBNo_")), f10));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            table1.addCell(cell);

            cell = new PdfPCell();
            cell.setPhrase(new Paragraph(String.format(Lang.as("送货日期：%s"), head.getFastDate("TBDate_")), f10));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            table1.addCell(cell);

            // The end index 9 is past the three rows built, so all of them are written. The
            // table's top edge sits 10 units below the page top, at the left margin.
            table1.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }

    }
}
