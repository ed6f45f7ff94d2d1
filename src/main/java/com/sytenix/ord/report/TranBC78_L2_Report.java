/*
 * Prints a sales document as a PDF on a small fixed page. The constructor sets the page size and
 * margins. initColumns defines seven body columns from detail-row fields. outputTableSum appends a
 * totals row, a fixed contact line and the head's FootRemark. outputReportFoot returns a
 * three-cell sign-off table. onEndPage redraws a header block on every page from the dataset head:
 * title, page number, a Code 128 barcode of TBNo_, and customer, date, shipment, address and
 * remark lines. Every part reads the same template dataset, so its head row must be filled before
 * output starts.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC78_L2_Report extends AbstractTranReport {

    public TranBC78_L2_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // The 95 top margin reserves the strip where onEndPage draws its header table, starting 10
        // below the page top, so body rows begin under it rather than behind it.
        getTemplate().setMarginTop(95f);
        getTemplate().setMarginBottom(10f);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The width weights 2+18+3+3+3+3+8 total 40 over seven columns. Each full-width row added
        // in outputTableSum must span exactly these seven columns.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名规格"), 18));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("价格"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // SumRecord totals Num_ and OriAmount_ over the detail rows of the template dataset. Both
        // totals are then turned into text with the #.## pattern.
        SumRecord records = new SumRecord(getTemplate().dataSet());
        records.addField("Num_", "OriAmount_");
        records.run();
        String amount = Utils.formatFloat("#.##", records.getDouble("OriAmount_"));
        String number = Utils.formatFloat("#.##", records.getDouble("Num_"));
        // One cell object is reconfigured and added six times, so each setPhrase and setColspan
        // must come before its addCell. The spans are 2 (sequence plus name) +1 quantity +1 unit
        // +1 price +1 amount +1 remark = 7, which fills exactly one body row.
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(number, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Unit, price and remark get blank cells because only quantity and amount are totalled.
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

        // A contact line spanning all seven columns. Its text is fixed in code, not read from the
        // dataset.
        PdfPCell cellRemark = createDataCell();
        cellRemark.setHorizontalAlignment(Element.ALIGN_LEFT);
        cellRemark.setColspan(7);
        cellRemark.setPadding(4);
        cellRemark.setPhrase(new Paragraph("公司地址：示例市示例工业园区        电话：0000-1111111/1111112    传真：0000-1111113", getFont10()));
        tableBody.addCell(cellRemark);

        PdfPCell cellRemark2 = createDataCell();
        cellRemark2.setHorizontalAlignment(Element.ALIGN_LEFT);
        cellRemark2.setPadding(4);
        cellRemark2.setColspan(7);
        // The footer remark is filled from the head's FootRemark field.
        cellRemark2.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), getTemplate().dataSet().head().getString("FootRemark")), getFont10()));
        tableBody.addCell(cellRemark2);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three equal-width columns at full width. setKeepTogether keeps the sign-off row from
        // splitting across pages.
        PdfPTable tableFoot = new PdfPTable(3);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);

        DataRow head = dataSet.head();
        // A single borderless cell is reused, with its phrase replaced before each of the three
        // addCell calls.
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        tableFoot.addCell(cell2);
        cell2.setPhrase(new Paragraph(Lang.as("仓库"), getFont10()));
        tableFoot.addCell(cell2);
        // Only the preparer slot carries data, taken from the head's AppUser_ field.
        cell2.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cell2);
        return tableFoot;
    }

    /**
     * 每页结束时在页面顶部绘制表头
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Checked exceptions from setWidths, Image.getInstance or barcode creation are wrapped in
        // iText's runtime ExceptionConverter, because this page-event callback cannot declare
        // them.
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            // Four columns share the width between the left and right margins in the ratio
            // 19:15:13:2. For example, on a 490-wide content area the last column gets 490*2/49 =
            // 20.
            PdfPTable headTable = new PdfPTable(4);
            headTable.getDefaultCell().setMinimumHeight(5f);
            headTable.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            headTable.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingTop(0);
            cell1.setBorder(PdfPCell.UNDEFINED);
            // The top row spans all four columns and carries a right-aligned code line with the
            // system name taken from MyConfig.
            cell1.setPhrase(new Paragraph("BC78-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
            cell1.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell1.setColspan(4);
            headTable.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // The title spans columns 0–1 over rows 1–2. This leaves row 1's columns 2 and 3 for
            // the page-number text and the total-page image.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            headTable.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(PdfPCell.UNDEFINED);
            cell3.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell3.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cell3.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            headTable.addCell(cell3);

            // The image is built from the inherited getTotalPage() value and sits just right of
            // the page N text.
            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(PdfPCell.UNDEFINED);
            cell4.setRight(0);
            headTable.addCell(cell4);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(PdfPCell.UNDEFINED);
            cell5.setColspan(2);
            // Columns 0–1 of row 2 are still held by the title, so this barcode cell lands in
            // columns 2–3 over rows 2–3. That pushes cell6 to row 3, columns 0–1.
            cell5.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12f);
            // Builds a Code 128 image of the document number with bars 12 high. The null colours
            // leave iText's default black for both bars and text.
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell5.setImage(image128);
            headTable.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(PdfPCell.UNDEFINED);
            cell6.setColspan(2);
            cell6.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            headTable.addCell(cell6);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(PdfPCell.UNDEFINED);
            cell7.setColspan(4);
            cell7.setPadding(1);
            // The negative top padding of -11 pulls the customer, date and shipment line up toward
            // the barcode rows above it.
            cell7.setPaddingTop(-11);
            String p3 = String.format(Lang.as("客户名称：%s　出货日期：%s　物流单号：%s　"), head.getString("CusName_"),
                    head.getFastDate("TBDate_"), head.getString("FastMail_"));
            cell7.setPhrase(new Paragraph(p3, f10));
            headTable.addCell(cell7);

            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(PdfPCell.UNDEFINED);
            cell9.setColspan(4);
            cell9.setPadding(1);
            cell9.setPaddingTop(-2);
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

            // Rows 0 to 9 cover the seven rows built above: code line, two title/barcode rows, and
            // four text rows. The table is drawn at the left margin with its top 10 below the page
            // top, on the direct content layer so it lies over the page body.
            headTable.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
