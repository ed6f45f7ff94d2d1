/*
 * Prints a sales document as a PDF on a small fixed page. The constructor sets the size and
 * margins. initColumns defines seven body columns, one of them combining description and spec
 * fields. outputTableSum adds a totals row plus two full-width notes that are fixed in code.
 * outputReportFoot returns a three-cell sign-off table. onEndPage rebuilds a header on every page
 * from the dataset head: title, page count, a Code 128 barcode of TBNo_, customer and date,
 * delivery address and remark. All methods read the same template dataset, so its head row must be
 * populated before output.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC79_L2_Report extends AbstractTranReport {

    public TranBC79_L2_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // The 100 top margin keeps body rows below the header that onEndPage draws from 10 below
        // the page top.
        getTemplate().setMarginTop(100f);
        getTemplate().setMarginBottom(10f);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // ComplexColumn feeds both Desc_ and Spec_ into one column. The weights 2+18+3+3+3+3+8 =
        // 40 over seven columns, the count the spans in outputTableSum must add up to.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // Sums Num_ and OriAmount_ across all detail rows of the template dataset. Both results
        // are formatted with #.##.
        SumRecord records = new SumRecord(getTemplate().dataSet());
        records.addField("Num_", "OriAmount_");
        records.run();
        String amount = Utils.formatFloat("#.##", records.getDouble("OriAmount_"));
        String number = Utils.formatFloat("#.##", records.getDouble("Num_"));
        // One cell is reset and added repeatedly, so its settings must change before each addCell.
        // The spans 2+1+1+1+1+1 = 7 close exactly one body row, with the label covering the
        // sequence and name columns.
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(number, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Blank cells fill the unit, price and remark positions, which have no totals.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(amount, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // A full-width contact line of seven columns whose text is a literal, not dataset data.
        PdfPCell cellRemark = createDataCell();
        cellRemark.setHorizontalAlignment(Element.ALIGN_LEFT);
        cellRemark.setColspan(7);
        cellRemark.setPadding(4);
        cellRemark.setPhrase(new Paragraph("公司地址：示例市示例工业园区        电话：0000-1111111/1111112    传真：0000-1111113", getFont10()));
        tableBody.addCell(cellRemark);

        PdfPCell cellRemark2 = createDataCell();
        cellRemark2.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellRemark2.setPadding(4);
        cellRemark2.setColspan(7);
        // A centred fixed note; unlike the other text it uses no head field.
        cellRemark2.setPhrase(new Paragraph(Lang.as("备注：贴牌竿不允许退换货"), getFont10()));
        tableBody.addCell(cellRemark2);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // A three-column, full-width table. Keep-together stops the sign-off row from breaking
        // across pages.
        PdfPTable tableFoot = new PdfPTable(3);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);

        DataRow head = dataSet.head();
        // The same borderless cell gets a new phrase before each of the three addCell calls.
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        tableFoot.addCell(cell2);
        cell2.setPhrase(new Paragraph(Lang.as("仓库"), getFont10()));
        tableFoot.addCell(cell2);
        // Only the preparer slot is filled, from the head's AppUser_ field.
        cell2.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cell2);
        return tableFoot;
    }

    /**
     * 每页结束时在页面顶部绘制表头
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Checked exceptions from widths, image or barcode creation become iText's runtime
        // ExceptionConverter, because the page-event callback cannot declare them.
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            // Four columns split the margin-to-margin width in the ratio 19:15:13:2. For example,
            // 490 points of content width gives 190, 150, 130 and 20.
            PdfPTable headTable = new PdfPTable(4);
            headTable.getDefaultCell().setMinimumHeight(5f);
            headTable.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            headTable.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingTop(0);
            cell1.setBorder(PdfPCell.UNDEFINED);
            // The first row spans all four columns with a right-aligned code line that includes
            // the configured system name.
            cell1.setPhrase(new Paragraph("BC79-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell1.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell1.setColspan(4);
            headTable.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // The title takes columns 0–1 in rows 1 and 2. The page text and total-page image then
            // fill columns 2 and 3 of row 1.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            headTable.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(PdfPCell.UNDEFINED);
            cell3.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell3.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cell3.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            headTable.addCell(cell3);

            // The total-page image comes from the inherited getTotalPage() value and is placed
            // after the page N text.
            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(PdfPCell.UNDEFINED);
            cell4.setRight(0);
            headTable.addCell(cell4);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(PdfPCell.UNDEFINED);
            cell5.setColspan(2);
            // Because the title still occupies columns 0–1 of row 2, this barcode cell fills
            // columns 2–3 across rows 2–3. cell6 then falls into row 3, columns 0–1.
            cell5.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12f);
            // Creates a Code 128 image of TBNo_ with 12-high bars. Passing null colours uses
            // iText's default black.
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell5.setImage(image128);
            headTable.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(PdfPCell.UNDEFINED);
            cell6.setColspan(2);
            // The minimum height of 12 keeps row 3 from shrinking when HeadRemark is empty, while
            // the barcode also spans that row.
            cell6.setMinimumHeight(12f);
            cell6.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            headTable.addCell(cell6);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(PdfPCell.UNDEFINED);
            cell7.setColspan(4);
            cell7.setPadding(1);
            // A top padding of -8 lifts the customer and date line toward the barcode rows.
            cell7.setPaddingTop(-8);
            String p3 = String.format(Lang.as("客户名称：%s　出货日期：%s　"), head.getString("CusName_"),
                    head.getFastDate("TBDate_"));
            cell7.setPhrase(new Paragraph(p3, f10));
            headTable.addCell(cell7);

            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(PdfPCell.UNDEFINED);
            cell9.setColspan(4);
            cell9.setPadding(1);
            String p4 = String.format(Lang.as("收货地址：%s　%s　%s"), head.getString("Address_"),
                    head.getString("RecName_"), head.getString("TelMobi_"));
            cell9.setPhrase(new Paragraph(p4, f10));
            headTable.addCell(cell9);

            PdfPCell cell11 = new PdfPCell();
            cell11.setColspan(4);
            cell11.setPadding(1);
            cell11.setBorder(PdfPCell.UNDEFINED);
            cell11.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), head.getString("Remark_")), f10));
            headTable.addCell(cell11);

            // Rows 0 to 9 include all seven rows built here. They are drawn from the left margin,
            // 10 below the top edge, on the direct content layer above the page body.
            headTable.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
