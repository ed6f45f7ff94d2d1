/*
 * Renders a goods-receipt document (进货单) as a PDF on a 216 by 139 page through the same
 * AbstractTranReport hooks. It lays out eight body columns, a totals row for quantity and amount
 * aligned to them, and a five-cell sign-off footer. onEndPage redraws a header block on every page
 * from the dataset head, and this header prints the document number as text rather than as a bar
 * code.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranABReport_AB04_L2 extends AbstractTranReport {

    /**
     * The top margin of 110 reserves the area the header block covers on each page. It must grow
     * if rows are added to that block.
     */
    public TranABReport_AB04_L2(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("进货单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(110);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Weights are 2+18+3+3+3+3+3+8 = 43. outputTableSum writes one cell per column in this
        // order, so the two must change together.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_",}, Lang.as("品名规格"), 18));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("Num1_", Lang.as("件数"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // Both fields are summed over all body rows and formatted with "#.##". Amounts 10.5 and
        // 2.25 give "12.75", and quantities 2 and 3 give "5".
        sum.addField("Num_", "OriAmount_");
        sum.run();
        String oriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // Cell order is the label across two columns, the quantity total, blanks for unit and unit
        // price, the amount total under 金额, then blanks for piece count and remark. That gives
        // 2+1+1+1+1+1+1 = 8 columns, matching initColumns.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(oriAmount, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // One row of five sign-off cells. Keep-together stops the row from splitting across pages,
        // and the top padding of 8 separates it from the totals above.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        {
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setBorder(-1);
            cell.setPaddingTop(8);
            cell.setPaddingBottom(2);
            cell.setColspan(1);
            cell.setPhrase(new Paragraph(Lang.as("复核："), getFont10()));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
            table.addCell(cell);
        }
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            final Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            final Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            final Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            final Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            final DataRow head = this.getTemplate().dataSet().head();
            final PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // An absolute write needs a total width, so it is set to page width minus the side
            // margins, which keeps the header in line with the body. The last column, weight 2 of
            // 49, only holds the total-page image.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});
            // 行一
            {
                final PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setHorizontalAlignment(Element.ALIGN_TOP);
                // This two-by-two title block claims the first two columns of rows 0 and 1. The
                // info cell beside it therefore fills columns three and four of row 0, and on row
                // 1 only those two columns remain for the page counter.
                cell.setColspan(2);
                cell.setRowspan(2);
                cell.setPaddingTop(-7);
                cell.setPhrase(new Paragraph(head.getString("OurCorpName_") + getTemplate().getFileName(), f18));
                table.addCell(cell);
            }
            {
                final PdfPCell cell = new PdfPCell();
                cell.setPaddingTop(0);
                cell.setBorder(-1);
                cell.setPhrase(new Paragraph("AB04-L2  " + MyConfig.product().pdfSysName() + " 0755-00000000", f8_1));
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setColspan(2);
                table.addCell(cell);
            }
            // 行二
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // The current page number comes from the writer. The total follows in the next
                // cell as the image from getTotalPage().
                cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
                table.addCell(cell);
            }
            {
                PdfPCell cell = new PdfPCell(Image.getInstance(getTotalPage()));
                cell.setBorder(-1);
                cell.setRight(0);
                table.addCell(cell);
            }
            // 行三
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setColspan(4);
                cell.setPadding(2);
                // Full-width spaces separate the fields. The document number TBNo_ appears here as
                // plain text.
                String text = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　单号：%s"), //
                        head.getString("SupName_"), //
                        head.getFastDate("TBDate_"), //
                        head.getString("WHCode_"), //
                        head.getString("TBNo_")//
                );
                cell.setPhrase(new Paragraph(text, f10));
                table.addCell(cell);
            }
            // 行四
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setColspan(4);
                cell.setPadding(2);
                cell.setPhrase(new Paragraph(String.format(Lang.as("发货供应商：%s　%s　%s"), //
                                head.getString("RecName_"),
                                head.getString("Contact_"),
                                head.getString("Tel_")),
                        f10));
                table.addCell(cell);
            }
            // 行五
            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setColspan(4);
                cell.setPadding(2);
                cell.setPhrase(new Paragraph(String.format(Lang.as("供应商地址：%s"), head.getString("Address_")), f10));
                table.addCell(cell);
            }
            // 行六
            {
                // This last full-width row makes six rows in all, numbered 0 to 5. The later write
                // uses an end index of 10, which iText clamps to the row count, and places the
                // top-left corner at the left margin, 30 below the page top.
                PdfPCell cell = new PdfPCell();
                cell.setColspan(4);
                cell.setPadding(2);
                cell.setBorder(-1);
                cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
                table.addCell(cell);
            }
            // 写入页面顶部
            table.writeSelectedRows(0, 10,
                    getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 30,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
