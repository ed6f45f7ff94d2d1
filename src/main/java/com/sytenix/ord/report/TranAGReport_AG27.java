/*
 * Prints a goods-return document as a PDF on the template's default page size. Its body has eight
 * columns defined in initColumns. No total row is added, because outputTableSum is empty.
 * outputReportFoot adds a single row of six sign-off labels, and onEndPage draws a four-column
 * header on each page. Header and footer read document-level fields from the head row of the
 * template dataset, and the header also derives an extra reference number from TBNo_.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranAGReport_AG27 extends AbstractTranReport {

    public TranAGReport_AG27(HttpServletResponse response) {
        super(response);

        // 设置报表名字
        getTemplate().setFileName(Lang.as("退货单"));

        // 设置边界顶边的宽度（表头的高度）
        getTemplate().setMarginTop(100);

    }

    /**
     * Eight columns with width values 2, 8, 8, 18, 4, 3, 10 and 6; the name column combines Desc_
     * and Spec_.
     */
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("OrdNo_", Lang.as("订单号"), 8));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名"), 18)
                .setAlign("left"));
        template.addColumn(new StringColumn("CWCode_", Lang.as("仓别"), 4));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
        template.addColumn(new StringColumn("StContName_", Lang.as("仓管员"), 6).setAlign("left"));
    }

    /**
     * Left empty, so no total row follows the body rows.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Six columns match the six single-column cells below, so all labels share one row.
        // keepTogether asks iText to keep the footer on one page.
        PdfPTable table = new PdfPTable(6);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        table.setKeepTogether(true);

        // One cell is reused for every label; addCell stores a copy, so only the phrase changes
        // between labels.
        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(Element.ALIGN_TOP);
        cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell1.setBorder(Rectangle.UNDEFINED);
        cell1.setPaddingTop(5);
        DataRow head = dataSet.head();

        cell1.setColspan(1);
        cell1.setPhrase(new Paragraph(Lang.as("财务部："), getFont10()));
        table.addCell(cell1);

        cell1.setPhrase(new Paragraph(Lang.as("核准："), getFont10()));
        table.addCell(cell1);

        cell1.setPhrase(new Paragraph(Lang.as("区域副理："), getFont10()));
        table.addCell(cell1);

        cell1.setPhrase(new Paragraph(Lang.as("成品仓："), getFont10()));
        table.addCell(cell1);

        cell1.setPhrase(new Paragraph(Lang.as("品管："), getFont10()));
        table.addCell(cell1);

        cell1.setPhrase(new Paragraph(String.format(Lang.as("制表：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell1);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font81 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();
            // Four columns with relative widths 22:15:15:2; the colspans on each row below add up
            // to four.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            table.setWidths(new int[]{22,15,15,2});

            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph("AG27-A4  " + MyConfig.product().pdfSysName() + " 010-55550100", font81));
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setColspan(4);
                table.addCell(cell);
            }

            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setColspan(2);
                cell.setRowspan(1);
                cell.setPaddingBottom(5);
                // Ten full-width spaces push the title to the right inside its centered two-column
                // cell.
                cell.setPhrase(new Paragraph("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000" + getTemplate().getFileName(), font18));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(1);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_TOP);
                // The page-number text and the image from getTotalPage() fill the last two columns
                // of the title row.
                cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), font8));
                table.addCell(cell);

                cell = new PdfPCell(Image.getInstance(getTotalPage()));
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_TOP);
                table.addCell(cell);
            }

            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(2);
                // ERPCode_ gets a leading dash only when it is non-empty. For example, C01, E9 and
                // a name print as C01 - E9 name, while an empty ERPCode_ prints as nothing between
                // the other two values.
                cell.setPhrase(new Paragraph(String.format(Lang.as("客户名称：%s %s %s"), head.getString("CusCode_"), !Utils.isEmpty(head.getString("ERPCode_")) ? "- " + head.getString("ERPCode_") : head.getString("ERPCode_"),head.getString("CusName_")), font10));
                table.addCell(cell);

                // The cell added above was stored as a copy, so reusing it only needs new settings
                // for this second half of the row.
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(2);
                cell.setPhrase(new Paragraph(String.format(Lang.as("退货单号：%s"), head.getString("TBNo_")), font10));
                table.addCell(cell);
            }

            {
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(2);
                cell.setPhrase(new Paragraph(String.format(Lang.as("送货地址：%s"), head.getString("Address_")), font10));
                table.addCell(cell);
                
                cell.setColspan(2);
                // The ERP number replaces the first two characters of TBNo_ with AK25, so AG0001
                // becomes AK250001. If TBNo_ is shorter than two characters, substring throws, and
                // the catch below rethrows the error.
                cell.setPhrase(new Paragraph(String.format(Lang.as("ERP单号：%s"), String.format("AK25%s", head.getString("TBNo_").substring(2))), font10));
                table.addCell(cell);
            }

            {
                // Colspan stays 1 for the first two cells and becomes 2 for the last, filling the
                // four columns as 1 + 1 + 2.
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(Lang.as("材积：             保险：            交易币别：RMB    "), font10));
                table.addCell(cell);
                cell.setPhrase(new Paragraph(String.format(Lang.as("退货时间：%s"), head.getFastDate("TBDate_")), font10));
                table.addCell(cell);
                cell.setColspan(2);
                cell.setPhrase(new Paragraph(String.format(Lang.as("制表时间：%s"), head.getString("AppDate_")), font10));
                table.addCell(cell);

            }
            // Rows from index 0 up to 9 are written onto the direct content, at the left margin
            // with their top 20 points below the page's upper edge.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Failures are rethrown unchecked as ExceptionConverter, since the page callback
            // declares no checked exceptions.
            throw new ExceptionConverter(de);
        }
    }
}
