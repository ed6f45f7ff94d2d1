/*
 * Renders a warehouse-entry notice (进仓通知单) as a PDF on a 210 by 297 page through the
 * AbstractTranReport hooks. initColumns fixes seven body columns, and outputTableSum appends a
 * totals row whose cells line up with those columns. outputReportFoot returns a one-row sign-off
 * table. onEndPage redraws a header block at a fixed position on every page, using the same
 * dataset head the footer reads through getTemplate().dataSet().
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

// 进仓通知单
public class TranABReport_AB01_A4 extends AbstractTranReport {

    /**
     * The large top margin leaves room at the top of each page for the header block drawn in
     * onEndPage. If that block gains rows, this value must grow too.
     */
    public TranABReport_AB01_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("进仓通知单"));
        getTemplate().setMarginTop(135);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Relative widths are 2+18+3+3+3+3+12 = 44, so the description column takes 18/44 of the
        // row. outputTableSum emits one cell per column in this same order, so adding or moving a
        // column here means changing that method as well.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_",}, Lang.as("品名规格"), 18).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Stock_", Lang.as("总库存"), 3));
        template.addColumn(new NumberColumn("Num1_", Lang.as("件数"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 12).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is configured and added repeatedly. PdfPTable.addCell copies the cell,
        // so later changes to its phrase or span do not alter cells already added.
        PdfPCell cell = createDataCell();
        // Only Num_ is totalled across the body rows. Quantities 3 and 2.5 print as "5.5", and a
        // whole total such as 4.0 prints as "4" under the "#.##" pattern.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("汇总："), getFont10()));
        // The label spans the sequence and description columns, which puts the quantity total
        // under 数量. The four blank cells after it fill unit, stock, piece count and remark, giving
        // 2+1+4 = 7 columns to match initColumns.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")),
                getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        DataRow head = dataSet.head();
        // Five columns hold the five sign-off cells in a single row. Keep-together stops that row
        // from splitting across a page break.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        {
            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s "), head.getString("PrintUser_")), getFont10()));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s "), head.getString("AppUser_")), getFont10()));
            table.addCell(cell);
        }
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f_20 = new Font(getChineseFont(), 20, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows places the table at an absolute position, which needs a total
            // width. Page width minus both side margins aligns the header with the body. Weights
            // 19:15:11:2 leave only a narrow last column, which holds the total-page image.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 11, 2});
            PdfPCell cell = new PdfPCell();
            {
                cell.setBorder(-1);
                cell.setPhrase(new Paragraph("AB01-A4  " + MyConfig.product().pdfSysName() + " 0755-00000000", f8_1));
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setColspan(4);
                table.addCell(cell);

            }
            // The title spans two columns and two rows, so on the following row its first two
            // columns are already taken. That is why the barcode cell added later falls into
            // columns three and four.
            cell = new PdfPCell();
            {
                cell.setBorder(-1);
                cell.setRowspan(2);
                cell.setColspan(2);
                cell.setVerticalAlignment(Element.ALIGN_TOP);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPhrase(new Paragraph(String.format("%s%s", head.getString("OurCorpName_"), getTemplate().getFileName()), f_20));
                table.addCell(cell);
            }
            cell = new PdfPCell();
            {
                cell.setBorder(-1);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setRowspan(1);
                cell.setColspan(1);
                cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), f8));
                table.addCell(cell);
            }
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            {
                cell.setBorder(-1);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setRight(0);
                table.addCell(cell);
            }
            cell = new PdfPCell();
            {
                cell.setBorder(-1);
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                // The bar code encodes the document number TBNo_. The under-content layer only
                // serves as the canvas for building the image, and null colours keep the default
                // bar and text colours.
                code128.setCode(head.getString("TBNo_"));
                code128.setBarHeight(12);
                Image image = code128.createImageWithBarcode(cb, null, null);
                cell.setImage(image);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setColspan(2);
                cell.setRowspan(2);
                table.addCell(cell);
            }
            // This empty cell, at least 12 high, fills the first two columns of the row where the
            // barcode still spans columns three and four. It completes that row before the
            // full-width detail rows.
            cell = new PdfPCell();
            {
                cell.setBorder(-1);
                cell.setColspan(2);
                cell.setMinimumHeight(12);
                cell.setPhrase(new Paragraph("", f8));
                table.addCell(cell);
            }
            cell = new PdfPCell();
            {
                cell.setBorder(-1);
                cell.setColspan(4);
                cell.setPhrase(new Paragraph(String.format(Lang.as("结算单位：%s 日期：%s 仓库：%s 管理编号：%s"), head.getString("SupName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_")), f10));
                table.addCell(cell);
            }
            cell = new PdfPCell();
            {
                cell.setBorder(-1);
                cell.setColspan(4);
                cell.setPhrase(new Paragraph(String.format(Lang.as("发货单位：%s %s %s "), head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel_")), f10));
                table.addCell(cell);
            }
            cell = new PdfPCell();
            {
                cell.setVerticalAlignment(Element.ALIGN_TOP);
                cell.setBorder(-1);
                cell.setColspan(4);
                cell.setPhrase(new Paragraph(String.format(Lang.as("单位地址：%s "), head.getString("Address_")), f10));
                table.addCell(cell);
            }
            cell = new PdfPCell();
            {
                cell.setVerticalAlignment(Element.ALIGN_TOP);
                cell.setBorder(-1);
                cell.setColspan(4);
                cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s "), head.getString("Remark_")), f10));
                table.addCell(cell);
            }
            // Rows 0 to 7 are built above, and iText clamps an end index of 9 to the row count, so
            // every row is written. The top-left corner sits at the left margin, 20 below the page
            // top.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
