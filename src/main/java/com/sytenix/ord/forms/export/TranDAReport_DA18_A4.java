/*
 * Builds a bilingual A4 purchase order as a PDF from one template DataSet, whose detail lines fill
 * the body and whose head row supplies supplier, dates, remark and reference fields. initColumns
 * sets eight body columns, and the colspans in outputTableSum must add up to that count: its total
 * row is 3 + 5 and its full-width rows span 8. After the line items, outputTableSum appends the
 * summed amount, the order remark and fixed material-requirement notes. outputReportFoot returns a
 * separate terms-and-signature table. onEndPage draws the company header and order details at an
 * absolute position on each page, above the body area left free by the top margin.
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
 * Purchase-order layout on top of AbstractTranReport; the overrides are hooks the base report
 * calls while rendering.
 */
public class TranDAReport_DA18_A4 extends AbstractTranReport {

    /**
     * Used only when the footer's column widths are rejected.
     */
    private static final Logger log = LoggerFactory.getLogger(TranDAReport_DA18_A4.class);

    /**
     * Sets the output file name and page size; 210 by 297 gives the A4 proportions named in the
     * class.
     */
    public TranDAReport_DA18_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("采购单"));
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
        // The large top margin keeps body rows below the header block that onEndPage draws near
        // the top edge of every page.
        getTemplate().setMarginTop(192);
    }

    /**
     * Relative widths sum to 52 (4+6+17+6+3+5+5+6), so the description column takes about a third
     * of the table width.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", "ITEM\n(項 目)", 4));
        template.addColumn(new StringColumn("PartCode_", Lang.as("PART NO.\n編  號"), 6).setAlign("left"));
        // One heading covers two fields, Desc_ and Spec_, so description and specification share a
        // single body column.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("DESCRIPTION\n貨  品"), 17)
                .setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("QUANTITY\n數  量"), 6));
        template.addColumn(new StringColumn("Unit_", Lang.as("UNIT\n单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("UNIT PRICE\n單  價"), 5));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("AMOUNT\n金  額"), 5));
        template.addColumn(new StringColumn("Remark_", Lang.as("REMARK\n备 注"), 6));
    }

    /**
     * Runs after the line items and adds rows to the same eight-column body table, so every row's
     * colspans must total 8.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Same size and style as the other body fonts; used for the two note headings.
        Font f10_b = new Font(getChineseFont(), 10, Font.NORMAL);
        PdfPCell cell = createDataCell();

        // Totals OriAmount_ over every row of the template dataset; only this field is summed.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();

        // The blank cell spans the item, part-number and description columns (3), leaving 5 for
        // the total text; 3 + 5 = 8 fills the row.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(3);
        tableBody.addCell(cell);

        // One cell object is reconfigured between addCell calls, so settings persist until
        // changed, e.g. this left alignment also applies to the remark row below.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(String.format(
                Lang.as("TOTAL AMOUNT \n 合 計 總 額：                                                     %s"),
                Utils.formatFloat("#.##", sum.getDouble("OriAmount_"))), getFont10()));
        cell.setColspan(5);
        tableBody.addCell(cell);

        // Full-width row holding the order-level remark from the dataset head, not a line remark.
        cell.setPhrase(new Paragraph(getTemplate().dataSet().head().getString("Remark_"), getFont10()));
        cell.setColspan(8);
        tableBody.addCell(cell);

        // The four note cells share one box: the heading drops its bottom border, the middle two
        // drop top and bottom, and the last drops only its top, so no lines appear between them.
        PdfPCell cell11 = createDataCell();
        cell11.setPhrase(new Paragraph(Lang.as("环保要求如下："), f10_b));
        cell11.setBorderWidthBottom(0f);
        cell11.setHorizontalAlignment(4);
        cell11.setColspan(8); // 8列合并
        tableBody.addCell(cell11);

        PdfPCell cell21 = createDataCell();
        cell21.setHorizontalAlignment(4);
        // Negative top padding pulls the text up against the heading above, closing the gap left
        // by the removed border.
        cell21.setPaddingTop(-3f);
        cell21.setBorderWidthTop(0f);
        cell21.setBorderWidthBottom(0f);
        String str1 = "需符合ST 2016 PART3标准要求,不能含有以下有害物质!\n"
                + "        1: 不能含有以下8大重金属! 即不能含有: 铅,汞,镉,锑,硒,砷,钡,铬.\n"
                + "        2: 不能含有6种邻苯二甲酸盐! 即不能含有: DBP,BBP,DEHP,DNOP,DINP,DIDP.\n"
                + "        3: 不能含有甲醛!\n"
                + "        我司会不定期的对来料进行抽样化验,如发现测试不合格将会追究一切经济损失及责!";
        cell21.setColspan(8); // 8列合并
        cell21.setRowspan(5);
        cell21.setPhrase(new Paragraph(str1, getFont10()));
        tableBody.addCell(cell21);

        PdfPCell cell31 = createDataCell();
        cell31.setHorizontalAlignment(4);
        // Slightly larger negative padding tightens this borderless sub-heading against the list
        // above it.
        cell31.setPaddingTop(-5f);
        cell31.setBorderWidthBottom(0f);
        cell31.setBorderWidthTop(0f);
        cell31.setPhrase(new Paragraph(Lang.as("另外,请注意以下二点："), f10_b));
        cell31.setColspan(8); // 8列合并
        tableBody.addCell(cell31);

        PdfPCell cell41 = createDataCell();
        cell41.setHorizontalAlignment(4);
        cell41.setPaddingTop(-5f);
        cell41.setBorderWidthTop(0f);
        String str2 = "        1: 以上订购物料不可含有对我司塑胶件有腐蚀性的化学物质,例如使用后造成胶件破裂等.\n"
                + "        否则最终后果一律由贵司承担!\n"
                + "        2: 贵司如要更换供应商请务必书面通知我司.需对新供应商的物料进行所有化验后方可使用.\n";
        cell41.setColspan(8); // 8列合并
        cell41.setRowspan(5);
        cell41.setPhrase(new Paragraph(str2, getFont10()));
        tableBody.addCell(cell41);

    }

    /**
     * Returns a standalone three-column table of delivery terms and signature lines; it does not
     * add to the body table and reads only the head row of the dataset passed in.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(3);
        try {
            // If the widths are rejected the error is logged and the table is still built and
            // returned.
            table.setWidths(new int[]{20, 7, 20});
        } catch (DocumentException e) {
            log.error("{} -> error {}", dataSet, e.getMessage(), e);
        }

        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Asks the layout not to split this block across a page break where it fits.
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        // The heading spans all three columns; the numbered terms then come in pairs, colspan 2
        // then 1, so odd items fill the first two columns (27 of 47 width units) and even items
        // the third.
        cell.setColspan(3);
        cell.setPhrase(new Paragraph("REMARK : ( 備註 )", getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(
                String.format(Lang.as("1. DELIVERY DATE :    %s    交货"), head.getFastDate("ReceiveDate_")), getFont10()));
        cell.setColspan(2);
        table.addCell(cell);

        // Ship-to value comes from OurCorpName_ in the head row.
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

        cell.setPhrase(new Paragraph(Lang.as("8.大陸交貨需安排轉廠核銷！\n"), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // A second cell object so the border change here does not leak into the terms cells above.
        PdfPCell cell11 = new PdfPCell();
        cell11.setPhrase(new Paragraph("\n", getFont10()));
        // Blank full-width row whose bottom border draws a rule between terms and the signature
        // area.
        cell11.setBorder(Rectangle.BOTTOM);
        cell11.setColspan(3);
        table.addCell(cell11);

        // Border is cleared again so the following acceptance and spacing rows draw no lines.
        cell11.setBorder(Rectangle.UNDEFINED);
        cell11.setPhrase(new Paragraph("CONFIRMED AND ACCEPTED BY SELLERS", getFont10()));
        cell11.setColspan(2);
        table.addCell(cell11);

        cell11.setPhrase(new Paragraph("EXAMPLE TRADING LIMITED\n", getFont10()));
        cell11.setColspan(1);
        table.addCell(cell11);

        // Inherits the cleared border from above; the three line breaks leave vertical room for
        // signatures.
        cell11.setPhrase(new Paragraph("\n\n\n", getFont10()));
        cell11.setColspan(3);
        table.addCell(cell11);

        // These three cells fill one row (1+1+1): the two outer ones carry a 1-point top border
        // that serves as signature lines, the middle one is an unbordered gap.
        PdfPCell cell21 = new PdfPCell();
        cell21.setBorder(Rectangle.UNDEFINED);
        cell21.setBorderWidthTop(1f);
        cell21.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell21);

        PdfPCell cell31 = new PdfPCell();
        cell31.setBorder(Rectangle.UNDEFINED);
        cell31.setPhrase(new Paragraph("", getFont10()));
        table.addCell(cell31);

        PdfPCell cell41 = new PdfPCell();
        cell41.setBorder(Rectangle.UNDEFINED);
        cell41.setBorderWidthTop(1f);
        // A smaller 8-point font sets the caption apart from the 10-point terms.
        cell41.setPhrase(new Paragraph("Authorized Signature(s)\n", new Font(getChineseFont(), 8, Font.NORMAL)));
        table.addCell(cell41);

        return table;
    }

    /**
     * Called at the end of each page; builds the header table afresh and draws it directly on the
     * page, independent of the body flow.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // f10 and f10_1 have identical settings; both are 10-point normal.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f10_1 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f14 = new Font(getChineseFont(), 14, Font.NORMAL);
            Font f18_B = new Font(getChineseFont(), 18, Font.ITALIC);
            Font f20 = new Font(getChineseFont(), 20, Font.NORMAL);
            // 采购基本資訊-------------------------------------------------------------
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute width, so the table is sized to the page width
            // minus the left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Six relative widths summing to 48; rows are laid out so their colspans fill these
            // six columns.
            table.setWidths(new int[]{6, 10, 10, 10, 6, 6});// 設置表格各列寬度

            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // The header image comes from the ImageConfig bean; a failure to load it is rethrown
            // by the catch below.
            Image image = Image.getInstance(imageConfig.Report_silverAngel());// 图片部份
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            // Spanning two rows lets the image sit beside both the English title row and the
            // Chinese name row.
            cell.setRowspan(2);
            cell.setImage(image);
            table.addCell(cell);

            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setColspan(3); // 3列合并
            cell2.setPhrase(new Paragraph("Example Trading Limited", f20));
            table.addCell(cell2);

            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setPhrase(new Paragraph("Room 100, 1 Sample Road,", f10_1));
            cell11.setColspan(2);
            cell11.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell11);

            PdfPCell cell41 = new PdfPCell();
            cell41.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setColspan(3);
            cell41.setPaddingTop(8f);
            cell41.setPhrase(new Paragraph("示例實業有限公司 C/O 示例玩具廠", f14));
            table.addCell(cell41);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setPhrase(new Paragraph(
                    "Sample District, Hong Kong\n" + "Tel. No.: 000-0000 0000 ( 3 Lines )\n" + "Fax No.: 000-0000 0001\n"
                            + "E-mail : info@trading.example",
                    f10_1));
            cell31.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell31.setColspan(2);
            table.addCell(cell31);


            // Empty cells on both sides of the title keep it centred in the middle three columns.
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell7.setPhrase(new Paragraph("", f10_1));
            cell7.setColspan(1);
            cell7.setRowspan(2);
            table.addCell(cell7);

            PdfPCell cell81 = new PdfPCell();
            cell81.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell81.setBorder(Rectangle.UNDEFINED);
            cell81.setColspan(3);
            cell81.setRowspan(2);
            // Negative padding lifts the order title upward into the space of its two spanned
            // rows.
            cell81.setPaddingTop(-35f);
            cell81.setPhrase(new Paragraph("PURCHASE ORDER", f18_B));
            table.addCell(cell81);

            PdfPCell cell91 = new PdfPCell();
            cell91.setBorder(Rectangle.UNDEFINED);
            cell91.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell91.setPhrase(new Paragraph("", f10_1));
            cell91.setColspan(2);
            cell91.setRowspan(2);
            table.addCell(cell91);

            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(Rectangle.UNDEFINED);
            cell101.setHorizontalAlignment(Element.ALIGN_LEFT);
            // From here the order details come in pairs of 3 + 3 columns, reading supplier, order
            // number, contact, dates and phone fields from the head row.
            cell101.setPhrase(new Paragraph(String.format("TO:%s", head.getString("SupName_")), f10));
            cell101.setColspan(3); // 3列合并
            cell101.setPaddingTop(5f);
            table.addCell(cell101);

            PdfPCell cell111 = new PdfPCell();
            cell111.setBorder(Rectangle.UNDEFINED);
            cell111.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell111.setPhrase(new Paragraph(String.format("P.O. NO.:%s", head.getString("TBNo_")), f10));
            cell111.setColspan(3);
            cell111.setPaddingTop(5f);
            table.addCell(cell111);

            PdfPCell cell121 = new PdfPCell();
            cell121.setBorder(Rectangle.UNDEFINED);
            cell121.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell121.setPhrase(new Paragraph(String.format("ATTN.:%s", head.getString("Contact_")), f10));
            cell121.setColspan(3);
            table.addCell(cell121);

            PdfPCell cell131 = new PdfPCell();
            cell131.setBorder(Rectangle.UNDEFINED);
            cell131.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell131.setPhrase(new Paragraph(String.format("DATE：%s", head.getFastDate("TBDate_")), f10));
            cell131.setColspan(3);
            table.addCell(cell131);

            PdfPCell cell141 = new PdfPCell();
            cell141.setBorder(Rectangle.UNDEFINED);
            cell141.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell141.setPhrase(new Paragraph(String.format("TEL NO. :%s", head.getString("Tel_")), f10));
            cell141.setColspan(3);
            table.addCell(cell141);

            PdfPCell cell151 = new PdfPCell();
            cell151.setBorder(Rectangle.UNDEFINED);
            cell151.setHorizontalAlignment(Element.ALIGN_LEFT);
            // REV DATE shows ReceiveDate_, the same field the footer prints as the delivery date.
            cell151.setPhrase(new Paragraph(String.format("REV DATE :%s", head.getFastDate("ReceiveDate_")), f10));
            cell151.setColspan(3);
            table.addCell(cell151);

            PdfPCell cell161 = new PdfPCell();
            cell161.setBorder(Rectangle.UNDEFINED);
            cell161.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell161.setPhrase(new Paragraph(String.format("FAX NO.:%s", head.getString("SalesName")), f10));
            cell161.setColspan(3);
            table.addCell(cell161);

            PdfPCell cell171 = new PdfPCell();
            cell171.setBorder(Rectangle.UNDEFINED);
            cell171.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell171.setPhrase(new Paragraph(String.format("REF.:%s", head.getString("ManageNo_")), f10));
            // Reference and our-address lines each span all six columns.
            cell171.setColspan(6);
            table.addCell(cell171);

            PdfPCell cell181 = new PdfPCell();
            cell181.setBorder(Rectangle.UNDEFINED);
            cell181.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell181.setPhrase(new Paragraph(String.format("ADD.:%s", head.getString("OurAddress_")), f10));
            cell181.setColspan(6);
            table.addCell(cell181);

            // Writes rows from index 0 up to 10 with the top-left corner at the left margin, 20
            // units below the page top, onto the writer's direct content.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20.0F, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so image and width errors are wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
