/*
 * Builds an A4 purchase-order PDF on top of AbstractTranReport, with every part reading the
 * template's dataset and its head row. The constructor fixes the file name, the page size and a
 * large top margin. initColumns defines the eight line-item columns. outputTableSum appends the
 * total, payment-term, remark and environmental-requirement rows to the body table.
 * outputReportFoot returns a separate three-column table of delivery clauses and signature lines,
 * and onEndPage draws a fixed header with logo, company block, title and order fields at the top
 * of each page.
 */
package com.sytenix.ord.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.my.forms.ui.config.ImageConfig;

/**
 * A4 purchase-order layout whose header is painted by onEndPage rather than flowing with the body,
 * so the body must start below it.
 */
public class TranDA26_A4_Report extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(TranDA26_A4_Report.class);

    public TranDA26_A4_Report(HttpServletResponse response) {
        super(response);
        // The file name is passed through Lang.as so it follows the active language.
        this.getTemplate().setFileName(Lang.as("采购单"));
        // 210 by 297 is the A4 page size that gives the report its name.
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
        // The 190 top margin keeps body rows below the header that onEndPage writes at an absolute
        // position near the page top; shrinking it lets the item table overlap the header.
        this.getTemplate().setMarginTop(190f);
    }

    // 初始化单身数据栏
    @Override
    public void initColumns(PrintTemplate template) {
        // Widths are relative weights summing to 47 over eight columns, so DESCRIPTION gets 12/47,
        // about 26% of the row; the eight columns match the colspans of 3+5 and 8 used in
        // outputTableSum.
        template.addColumn(new StringColumn("It_", "ITEM\n(項 目)", 4));
        template.addColumn(new StringColumn("PartCode_", Lang.as("PART NO.\n編  號"), 6).setAlign("left"));
        // ComplexColumn shows Desc_ and Spec_ together in the single DESCRIPTION cell.
        template.addColumn(
                new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("DESCRIPTION\n貨  品"), 12).setAlign("left"));
        template.addColumn(new StringColumn("Num_", Lang.as("QUANTITY\n數  量"), 6));
        template.addColumn(new StringColumn("Unit_", Lang.as("UNIT\n单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("UNIT PRICE\n單  價"), 5));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("AMOUNT\n金  額"), 5));
        template.addColumn(new StringColumn("Remark_", Lang.as("REMARK\n备 注"), 6));
    }

    /**
     * Appends footer rows to the item table, which has eight columns, so each row's colspans must
     * total 8 or cells spill into the next row.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        Font f10_b = new Font(getChineseFont(), 10, Font.NORMAL);

        // 表尾
        PdfPCell cell = createDataCell();
        // SumRecord totals OriAmount_ over every row of the template dataset; run() must be called
        // before getDouble reads the result.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();

        // The same cell object is reconfigured and added several times; each addCell takes its
        // current settings, so alignment, phrase and colspan are set again before every add.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("PAYMENT TERM : 30 DAYS AMS LESS 2%\n付款期"), getFont10()));
        // Colspan 3 here plus colspan 5 for the total fill one full eight-column row.
        cell.setColspan(3);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The "#.##" pattern prints at most two decimals, so a sum of 1234.567 shows as 1234.57
        // and 10.0 shows as 10.
        cell.setPhrase(new Paragraph(String.format(Lang.as("TOTAL AMOUNT \n 合 計 總 額：                                                     %s"),
                Utils.formatFloat("#.##", sum.getDouble("OriAmount_"))), getFont10()));
        cell.setColspan(5);
        tableBody.addCell(cell);
        // The head row's Remark_ gets a full-width row of its own under the total.
        cell.setPhrase(new Paragraph(this.getTemplate().dataSet().head().getString("Remark_"), getFont10()));
        cell.setColspan(8);
        tableBody.addCell(cell);
        PdfPCell cell11 = createDataCell();
        cell11.setPhrase(new Paragraph(Lang.as("环保要求如下："), f10_b));
        // The next four cells drop the borders they share (bottom here, top and bottom in the
        // middle two, top in the last), so the environmental heading and both text blocks read as
        // one bordered box.
        cell11.setBorderWidthBottom(0f);
        cell11.setHorizontalAlignment(Element.ALIGN_TOP);
        cell11.setColspan(8);
        tableBody.addCell(cell11);
        PdfPCell cell21 = createDataCell();
        cell21.setHorizontalAlignment(Element.ALIGN_TOP);
        // Negative top padding pulls the text up toward the heading above, since no border
        // separates them.
        cell21.setPaddingTop(-3f);
        cell21.setBorderWidthTop(0f);
        cell21.setBorderWidthBottom(0f);

        // Fixed Chinese text, not passed through Lang.as, so it prints the same in every language.
        String text = "需符合ST 2016 PART3标准要求,不能含有以下有害物质!\n" +
                "        1: 不能含有以下8大重金属! 即不能含有: 铅,汞,镉,锑,硒,砷,钡,铬.\n" +
                "        2: 不能含有6种邻苯二甲酸盐! 即不能含有: DBP,BBP,DEHP,DNOP,DINP,DIDP.\n" +
                "        3: 不能含有甲醛!\n" +
                "        我司会不定期的对来料进行抽样化验,如发现测试不合格将会追究一切经济损失及责!";
        cell21.setColspan(8);
        cell21.setRowspan(5);
        cell21.setPhrase(new Paragraph(text, getFont10()));
        tableBody.addCell(cell21);

        PdfPCell cell31 = createDataCell();
        cell31.setHorizontalAlignment(Element.ALIGN_TOP);
        cell31.setPaddingTop(-5f);
        cell31.setBorderWidthBottom(0f);
        cell31.setBorderWidthTop(0f);

        cell31.setPhrase(new Paragraph(Lang.as("另外,请注意以下二点："), f10_b));
        cell31.setColspan(8);
        tableBody.addCell(cell31);
        PdfPCell cell41 = createDataCell();
        cell41.setHorizontalAlignment(Element.ALIGN_TOP);
        cell41.setPaddingTop(-5f);
        cell41.setBorderWidthTop(0f);
        // Second fixed block, also not passed through Lang.as.
        String text1 = "        1: 以上订购物料不可含有对我司塑胶件有腐蚀性的化学物质,例如使用后造成胶件破裂等.\n" +
                "        否则最终后果一律由贵司承担!\n" +
                "        2: 贵司如要更换供应商请务必书面通知我司.需对新供应商的物料进行所有化验后方可使用.\n";
        cell41.setColspan(8);
        cell41.setRowspan(5);
        cell41.setPhrase(new Paragraph(text1, getFont10()));
        tableBody.addCell(cell41);
    }

    // 报表页脚：备注条款与签名栏
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three columns weighted 20, 7, 20, so the outer columns each take about 43% and the
        // middle about 15%; numbered clauses pair a colspan-2 left cell with a colspan-1 right
        // cell, giving clauses 1-2, 3-4, 5-6 and 7-8 as rows.
        PdfPTable table = new PdfPTable(3);
        try {
            table.setWidths(new int[]{20, 7, 20});
        } catch (DocumentException e) {
            // A width failure is only logged, so the table is still built and returned with
            // iText's own column widths.
            log.error("{} -> error {}", dataSet, e.getMessage(), e);
        }
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the clauses and signature block together on one page instead of splitting them.
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        cell.setColspan(3);
        cell.setPhrase(new Paragraph("REMARK : ( 備註 )", getFont10()));
        table.addCell(cell);

        cell.setPhrase(
                new Paragraph(String.format(Lang.as("1. DELIVERY DATE :    %s    交货"), head.getFastDate("ReceiveDate_")),
                        getFont10()));
        cell.setColspan(2);
        table.addCell(cell);

        // Not passed through Lang.as; the ship-to name comes from OurCorpName_ on the head row.
        cell.setPhrase(new Paragraph(String.format("2. SHIP TO :    %s    ", head.getString("OurCorpName_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("3. 請依指定時間地點送貨，若有延期及問題，請提早通知！"), getFont10()));
        cell.setColspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("4.每次送貨，單上必須注明訂單號碼及貨品名稱！"), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("5. 送貨時，發票或送貨單需留 2張存檔！"), getFont10()));
        cell.setColspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("6.不合格產品，本公司可隨時退貨及拒收！"), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("7. 若數量不符合約，本公司有權不接收及拒付該貨款！"), getFont10()));
        cell.setColspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("8.大陸交貨需安排轉廠核銷！") + "\n", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // A bottom border across all three columns draws a line between the clauses and the
        // signature block.
        PdfPCell cell11 = new PdfPCell();
        cell11.setPhrase(new Paragraph("\n", getFont10()));
        cell11.setBorder(Rectangle.BOTTOM);
        cell11.setColspan(3);
        table.addCell(cell11);

        cell11.setBorder(Rectangle.UNDEFINED);
        cell11.setPhrase(new Paragraph("CONFIRMED AND ACCEPTED BY SELLERS", getFont10()));
        cell11.setColspan(2);
        table.addCell(cell11);

        cell11.setPhrase(new Paragraph("EXAMPLE TRADING CO.\n", getFont10()));
        cell11.setColspan(1);
        table.addCell(cell11);

        // Three blank lines leave room for handwritten signatures above the lines drawn below.
        cell11.setPhrase(new Paragraph("\n\n\n", getFont10()));
        cell11.setColspan(3);
        table.addCell(cell11);

        PdfPCell cell21 = new PdfPCell();
        cell21.setBorder(Rectangle.UNDEFINED);
        // The left and right cells get a top border width of 1 to form the two signature lines,
        // while the middle cell stays a blank spacer.
        cell21.setBorderWidthTop(1);
        cell21.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell21);

        PdfPCell cell31 = new PdfPCell();
        cell31.setBorder(Rectangle.UNDEFINED);
        cell31.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell31);

        PdfPCell cell41 = new PdfPCell();
        cell41.setBorder(Rectangle.UNDEFINED);
        cell41.setBorderWidthTop(1);
        // The caption uses an 8-point font, smaller than the 10-point text used elsewhere in the
        // footer.
        cell41.setPhrase(new Paragraph("Authorized Signature(s)\n", new Font(getChineseFont(), 8, Font.NORMAL)));
        table.addCell(cell41);

        return table;
    }

    /**
     * Runs as a page event at the end of each page, so the header is rebuilt and redrawn on every
     * page from the same head row.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // onEndPage cannot throw checked exceptions, so any failure, such as loading the image, is
        // rethrown wrapped in iText's unchecked ExceptionConverter.
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f10_1 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f18_B = new Font(getChineseFont(), 18, Font.ITALIC);
            Font f20 = new Font(getChineseFont(), 20, Font.NORMAL);
            Font f14 = new Font(getChineseFont(), 14, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            // 初始化表格资料
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows places the table at an absolute position, which needs an explicit
            // total width; page width minus the left and right margins lines the header up with
            // the body.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Weights 6, 10, 10, 10, 6, 6 (48 in all): the logo sits in column 1, title lines span
            // columns 2-4, and the address block spans columns 5-6.
            table.setWidths(new int[]{6, 10, 10, 10, 6, 6});

            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            Image image = Image.getInstance(imageConfig.Report_silverAngel());
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            // Rowspan 2 lets the image fill column 1 for the first two rows, so the second row's
            // cells begin at column 2.
            cell.setRowspan(2);
            cell.setImage(image);
            table.addCell(cell);

            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setColspan(3);
            cell2.setPhrase(new Paragraph("Example Trading Co.", f20));
            table.addCell(cell2);

            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setPhrase(new Paragraph("Room 100, 1 Example Road,", f10_1));
            cell11.setColspan(2);
            cell11.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell11);

            PdfPCell cell41 = new PdfPCell();
            cell41.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setColspan(3);
            cell41.setPaddingTop(8f);
            // This line and the address block after it complete row 1 in columns 2-6 beside the
            // image.
            cell41.setPhrase(new Paragraph("示例商貿公司  C/O 樣本工場", f14));
            table.addCell(cell41);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setPhrase(new Paragraph("Example District, Example City\n" +
                    "Tel. No.: 000-0000 0000 ( 3 Lines )\n" +
                    "Fax No.: 000-0000 0001\n" +
                    "E-mail : info@company.example", f10_1));
            cell31.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell31.setColspan(2);
            table.addCell(cell31);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell7.setPhrase(new Paragraph("", f10_1));
            // The blank cell, the title and the blank address cell below all span two rows,
            // filling rows 2 and 3 completely.
            cell7.setRowspan(2);
            table.addCell(cell7);

            PdfPCell cell81 = new PdfPCell();
            cell81.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell81.setBorder(Rectangle.UNDEFINED);
            cell81.setColspan(3);
            cell81.setRowspan(2);
            // Negative top padding raises the title toward the company lines above it.
            cell81.setPaddingTop(-35f);
            cell81.setPhrase(new Paragraph("PURCHASE ORDER", f18_B));
            table.addCell(cell81);

            PdfPCell cell91 = new PdfPCell();
            cell91.setBorder(Rectangle.UNDEFINED);
            cell91.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell91.setPhrase(new Paragraph("", f10_1));
            cell91.setColspan(2);
            cell91.setRowspan(2);
            table.addCell(cell91);

            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(Rectangle.UNDEFINED);
            cell101.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            // From here the head fields come in pairs of colspan 3, giving left and right columns
            // over rows 4 to 7.
            cell101.setPhrase(new Paragraph(String.format("TO:%s", head.getString("SupName_")), f10));
            cell101.setColspan(3);
            table.addCell(cell101);

            PdfPCell cell111 = new PdfPCell();
            cell111.setBorder(Rectangle.UNDEFINED);
            cell111.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell111.setPhrase(new Paragraph(String.format("P.O. NO.:%s", head.getString("TBNo_")), f10));
            cell111.setColspan(3);
            table.addCell(cell111);

            PdfPCell cell121 = new PdfPCell();
            cell121.setBorder(Rectangle.UNDEFINED);
            cell121.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell121.setPhrase(new Paragraph(String.format("ATTN.:%s", head.getString("Contact_")), f10));
            cell121.setColspan(3);
            table.addCell(cell121);

            PdfPCell cell131 = new PdfPCell();
            cell131.setBorder(Rectangle.UNDEFINED);
            cell131.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell131.setPhrase(new Paragraph(String.format("DATE：%s", head.getFastDate("TBDate_")), f10));
            cell131.setColspan(3);
            table.addCell(cell131);

            PdfPCell cell141 = new PdfPCell();
            cell141.setBorder(Rectangle.UNDEFINED);
            cell141.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell141.setPhrase(new Paragraph(String.format("TEL NO. :%s", head.getString("Tel_")), f10));
            cell141.setColspan(3);
            table.addCell(cell141);

            PdfPCell cell151 = new PdfPCell();
            cell151.setBorder(Rectangle.UNDEFINED);
            cell151.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell151.setPhrase(new Paragraph(String.format("REV DATE :%s", head.getFastDate("ReceiveDate_")), f10));
            cell151.setColspan(3);
            table.addCell(cell151);

            PdfPCell cell161 = new PdfPCell();
            cell161.setBorder(Rectangle.UNDEFINED);
            cell161.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell161.setPhrase(new Paragraph(String.format("FAX NO.:%s", head.getString("SalesName")), f10));
            cell161.setColspan(3);
            table.addCell(cell161);

            PdfPCell cell171 = new PdfPCell();
            cell171.setBorder(Rectangle.UNDEFINED);
            cell171.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell171.setPhrase(new Paragraph(String.format("REF.:%s", head.getString("ManageNo_")), f10));
            cell171.setColspan(3);
            table.addCell(cell171);

            PdfPCell cell181 = new PdfPCell();
            cell181.setBorder(Rectangle.UNDEFINED);
            cell181.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell181.setPhrase(new Paragraph(String.format("ADD.:%s", head.getString("OurAddress_")), f10));
            // The address spans all six columns as the last row, row 8, so the header has nine
            // rows in all.
            cell181.setColspan(6);
            table.addCell(cell181);

            // Rows 0 up to 10 cover all nine rows built here; the top edge is placed 20 units
            // below the page top, inside the space kept free by the 190 top margin.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
