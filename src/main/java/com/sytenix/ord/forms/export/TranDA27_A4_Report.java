/*
 * Builds an A4 purchase-order PDF on top of AbstractTranReport. The constructor sets the page
 * size, file name and top margin. initColumns declares eight body columns, and outputTableSum
 * appends a totals row, a remark row and a compliance-notes block to the body table.
 * outputReportFoot returns a separate three-column table of terms and signature lines, and
 * onEndPage draws a letterhead filled from the order head. Order-level values come from the head
 * row of the template's data set, while the body lines and the OriAmount_ total come from its
 * records. Every colspan in outputTableSum assumes the eight columns declared in initColumns, so
 * changing one means changing the other.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.my.forms.ui.config.ImageConfig;

public class TranDA27_A4_Report extends AbstractTranReport {
    /**
     * Used only in outputReportFoot, to log a rejected column-width array.
     */
    private static final Logger log = LoggerFactory.getLogger(TranDA27_A4_Report.class);

    /**
     * Passes the response to the base report, then configures the shared template that every later
     * method reads through getTemplate(); the file name is localized through Lang.as.
     */
    public TranDA27_A4_Report(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setFileName(Lang.as("采购单"));
        this.getTemplate().setPageWidth(210);// A4
        this.getTemplate().setPageHeight(297);// A4
        // The body starts 192 below the top edge, which leaves room for the header that onEndPage
        // writes from 20 below the top edge.
        this.getTemplate().setMarginTop(192F);
    }

    /**
     * The column order fixes what each table cell shows; outputTableSum's colspans (3+5 and 8)
     * assume exactly these eight columns.
     */
    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // Each heading is a format string translated by Lang.as before String.format inserts "\n",
        // so the English and Chinese labels print on two lines.
        printTemplate.addColumn(new StringColumn("It_", "ITEM\n(項 目)", 4));
        printTemplate.addColumn(new StringColumn("PartCode_", String.format(Lang.as("PART NO.%s編  號"), "\n"), 6).setAlign("left"));
        // One cell is built from the two fields Desc_ and Spec_ rather than one.
        printTemplate.addColumn(new ComplexColumn(new String[] {"Desc_", "Spec_"}, String.format(Lang.as("DESCRIPTION%s貨  品"), "\n"), 12).setAlign("left"));
        printTemplate.addColumn(new StringColumn("Num_", String.format(Lang.as("QUANTITY%s數  量"), "\n"), 6));
        printTemplate.addColumn(new StringColumn("Unit_", String.format(Lang.as("UNIT%s单位"), "\n"), 3));
        // Unit price and amount use NumberColumn, while the quantity Num_ above is a StringColumn.
        printTemplate.addColumn(new NumberColumn("OriUP_", String.format(Lang.as("UNIT PRICE%s單  價"), "\n"), 5));
        printTemplate.addColumn(new NumberColumn("OriAmount_", String.format(Lang.as("AMOUNT%s金  額"), "\n"), 5));
        printTemplate.addColumn(new StringColumn("Remark_", String.format(Lang.as("REMARK%s备 注"), "\n"), 6));
    }

    /**
     * Appends rows to the already filled body table, in a fixed order: totals, remark, then the
     * compliance-notes block.
     */
    @Override
    public void outputTableSum(PdfPTable table) {
        // Despite its suffix, this font is Font.NORMAL; it is used for the two heading cells of
        // the compliance block.
        Font f10_b = new Font(getChineseFont(), 10, Font.NORMAL);
        PdfPCell cell = createDataCell();
        // SumRecord totals OriAmount_ over the template's data-set records; addField must precede
        // run, and run must precede getDouble, or the sum is not computed.
        SumRecord sr = new SumRecord(this.getTemplate().dataSet());
        // 取金额总数
        sr.addField("OriAmount_");
        sr.run();

        // The same cell object is set up and added several times. Each use resets alignment,
        // phrase and colspan, so this first row is the 3-column tax note followed by the 5-column
        // total, filling all 8 columns.
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Lang.as("含13%增值税"), getFont10()));
        cell.setColspan(3);
        table.addCell(cell);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        // The total is formatted with the pattern "#.##" and placed after the "\n" and a run of
        // spaces, so it prints on the line below the label.
        cell.setPhrase(new Paragraph(String.format(Lang.as("TOTAL AMOUNT %s 合 計 總 額："
                + "                                                     %s"), "\n",
                Utils.formatFloat("#.##", sr.getDouble("OriAmount_"))), getFont10()));
        cell.setColspan(5);
        table.addCell(cell);

        // 备注
        cell.setPhrase(new Paragraph(getTemplate().dataSet().head().getString("Remark_"), getFont10()));
        // The remark comes from the head row, not from the body records, and spans all eight
        // columns; alignment is still left from the previous cell.
        cell.setColspan(8);
        table.addCell(cell);

        // The compliance block is four full-width cells. Their inner borders are removed (bottom
        // on this one, top and bottom on the next two, top on the last), so they render as one
        // framed box.
        PdfPCell cell11 = createDataCell();
        cell11.setPhrase(new Paragraph(Lang.as("环保要求如下："), f10_b));
        cell11.setBorderWidthBottom(0f);
        cell11.setHorizontalAlignment(Element.ALIGN_TOP);
        cell11.setColspan(8);
        table.addCell(cell11);

        // The negative top padding pulls this cell's text up toward the heading above, because the
        // shared border between them has been removed.
        PdfPCell cell21 = createDataCell();
        cell21.setHorizontalAlignment(Element.ALIGN_TOP);
        cell21.setPaddingTop(-3f);
        cell21.setBorderWidthTop(0f);
        cell21.setBorderWidthBottom(0f);
        // Built by concatenation and passed to the paragraph as is, without Lang.as, so this text
        // is not translated.
        String msg1 =
                "需符合ST 2016 PART3标准要求,不能含有以下有害物质!\n" + "        " +
                        "1: 不能含有以下8大重金属! 即不能含有: 铅,汞,镉,锑,硒,砷,钡,铬.\n" + "        " +
                        "2: 不能含有6种邻苯二甲酸盐! 即不能含有: DBP,BBP,DEHP,DNOP,DINP,DIDP.\n" + "        " +
                        "3: 不能含有甲醛!\n" + "        " +
                        "我司会不定期的对来料进行抽样化验,如发现测试不合格将会追究一切经济损失及责!";

        cell21.setColspan(8);
        // A full-width cell spanning five rows reserves extra height for the multi-line text.
        cell21.setRowspan(5);
        cell21.setPhrase(new Paragraph(msg1, getFont10()));
        table.addCell(cell21);

        // Subheading for the second list; its top and bottom borders are removed so it continues
        // the same box.
        PdfPCell cell31 = createDataCell();
        cell31.setHorizontalAlignment(Element.ALIGN_TOP);
        cell31.setPaddingTop(-5f);
        cell31.setBorderWidthBottom(0f);
        cell31.setBorderWidthTop(0f);
        cell31.setPhrase(new Paragraph(Lang.as("另外,请注意以下二点："), f10_b));
        cell31.setColspan(8);
        table.addCell(cell31);

        // Last cell of the box; it keeps its bottom border, which closes the frame, and drops only
        // the top one.
        PdfPCell cell41 = createDataCell();
        cell41.setHorizontalAlignment(Element.ALIGN_TOP);
        cell41.setPaddingTop(-5f);
        cell41.setBorderWidthTop(0f);
        String msg2 =
                "        1: 以上订购物料不可含有对我司塑胶件有腐蚀性的化学物质,例如使用后造成胶件破裂等.\n" + "        " +
                        "否则最终后果一律由贵司承担!\n" + "        " +
                        "2: 贵司如要更换供应商请务必书面通知我司.需对新供应商的物料进行所有化验后方可使用.\n";
        cell41.setColspan(8);
        cell41.setRowspan(5);
        cell41.setPhrase(new Paragraph(msg2, getFont10()));
        table.addCell(cell41);
    }

    /**
     * Returns a standalone table for the base report to place after the body, built only from the
     * head row of the given data set.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // The relative widths 20:7:20 make the middle column 7/47, about 15% of the width, a
        // narrow gap between two text columns. The table spans 100% of the available width and is
        // kept together.
        PdfPTable tbl = new PdfPTable(3);
        int[] widths = new int[] {20, 7, 20};
        try {
            tbl.setWidths(widths);
        } catch (DocumentException e) {
            log.error("{} -> error {}", ds, e.getMessage(), e);
        }
        tbl.setWidthPercentage(100);
        tbl.setHorizontalAlignment(Element.ALIGN_LEFT);
        tbl.setKeepTogether(true);

        //单头
        DataRow headIn = ds.head();

        // One cell is reused for the REMARK heading and the eight numbered terms. Colspan
        // alternates 2 then 1, so each row of 3 columns holds one pair: terms 1, 3, 5 and 7 on the
        // left, terms 2, 4, 6 and 8 on the right.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setColspan(3);
        cell.setPhrase(new Paragraph("REMARK : ( 備註 )", getFont10()));
        tbl.addCell(cell);

        // ReceiveDate_ is inserted with %s, so it prints as the text form of the value getFastDate
        // returns.
        cell.setPhrase(
                new Paragraph(
                        String.format(Lang.as("1. DELIVERY DATE :    %s    交货"),
                                headIn.getFastDate("ReceiveDate_")),
                        getFont10()));
        cell.setColspan(2);
        tbl.addCell(cell);

        // The ship-to value is the head's OurCorpName_ field, not translated.
        cell.setPhrase(
                new Paragraph(
                        String.format("2. SHIP TO :    %s    ", headIn.getString("OurCorpName_")),
                        getFont10()));
        cell.setColspan(1);
        tbl.addCell(cell);


        cell.setPhrase(
                new Paragraph(Lang.as("3. 請依指定時間地點送貨，若有延期及問題，請提早通知！"),
                        getFont10()));
        cell.setColspan(2);
        tbl.addCell(cell);

        cell.setPhrase(
                new Paragraph(Lang.as("4.每次送貨，單上必須注明訂單號碼及貨品名稱！"), getFont10()));
        cell.setColspan(1);
        tbl.addCell(cell);

        cell.setPhrase(
                new Paragraph(Lang.as("5. 送貨時，發票或送貨單需留 2張存檔！"), getFont10()));
        cell.setColspan(2);
        tbl.addCell(cell);

        cell.setPhrase(
                new Paragraph(Lang.as("6.不合格產品，本公司可隨時退貨及拒收！"), getFont10()));
        cell.setColspan(1);
        tbl.addCell(cell);

        cell.setPhrase(
                new Paragraph(Lang.as("7. 若數量不符合約，本公司有權不接收及拒付該貨款！"), getFont10()));
        cell.setColspan(2);
        tbl.addCell(cell);

        cell.setPhrase(
                new Paragraph(Lang.as("8.大陸交貨需安排轉廠核銷！") + "\n", getFont10()));
        cell.setColspan(1);
        tbl.addCell(cell);

        // A blank cell across all three columns, with only its bottom border, draws a horizontal
        // rule above the seller-confirmation area.
        PdfPCell cell11 = new PdfPCell();
        cell11.setPhrase(new Paragraph("\n", getFont10()));
        cell11.setBorder(PdfPCell.BOTTOM);
        cell11.setColspan(3);

        tbl.addCell(cell11);

        cell11.setBorder(PdfPCell.UNDEFINED);
        cell11.setPhrase(new Paragraph("CONFIRMED AND ACCEPTED BY SELLERS", getFont10()));
        cell11.setColspan(2);
        tbl.addCell(cell11);

        cell11.setPhrase(new Paragraph("EXAMPLE TRADING LIMITED\n", getFont10()));
        cell.setColspan(1);
        tbl.addCell(cell11);

        // Three empty lines reserve vertical space for a handwritten signature.
        cell11.setPhrase(new Paragraph("\n\n\n", getFont10()));
        cell11.setColspan(3);
        tbl.addCell(cell11);

        // The final three cells are single-column. The first and third get a top border of width 1
        // that serves as a signature line, the middle one stays blank, and only the third carries
        // a caption, in an 8-point font.
        PdfPCell cell21 = new PdfPCell();
        cell21.setBorder(PdfPCell.UNDEFINED);
        cell21.setBorderWidthTop(1);
        cell21.setPhrase(new Paragraph("", getFont10()));

        tbl.addCell(cell21);

        PdfPCell cell31 = new PdfPCell();
        cell31.setBorder(PdfPCell.UNDEFINED);
        cell31.setPhrase(new Paragraph("", getFont10()));

        tbl.addCell(cell31);

        PdfPCell cell41 = new PdfPCell();
        cell41.setBorder(PdfPCell.UNDEFINED);
        cell41.setBorderWidthTop(1);
        cell41.setPhrase(new Paragraph("Authorized Signature(s)\n", new Font(
                getChineseFont(), 8, Font.NORMAL)));

        tbl.addCell(cell41);
        return tbl;
    }

    /**
     * Rebuilds the header table from the head row on every call and writes it at an absolute
     * position instead of adding it to the document flow.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // f10 and f10_1 are created with identical settings.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f10_1 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f14 = new Font(getChineseFont(), 14, Font.NORMAL);
            Font f18_B = new Font(getChineseFont(), 18, Font.ITALIC);
            Font f20 = new Font(getChineseFont(), 20, Font.NORMAL);

            DataRow headIn = getTemplate().dataSet().head();

            // Relative widths 6,10,10,10,6,6 total 48, so the first column takes 6/48, one eighth
            // of the header width.
            PdfPTable header = new PdfPTable(6);
            // 需要设置默认值
            header.getDefaultCell().setMinimumHeight(5f);
            // An absolutely written table needs an explicit total width; page width minus both
            // template margins lines the header up with the body.
            header.setTotalWidth(document.getPageSize().getWidth()
                    - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            header.setWidths(new int[] {6, 10, 10, 10, 6, 6});

            // 1.表头
            ImageConfig bean = SpringBean.get(ImageConfig.class);

            //左logo
            PdfPCell cell = new PdfPCell();
            // The logo occupies column 0 for rows 0 and 1. Row 0 is completed by the 3-column
            // title and the 2-column address (1+3+2=6), and row 1 by the 3-column name block and
            // the 2-column contact text.
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            Image image0 = Image.getInstance(bean.Report_silverAngel());
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(1);
            cell.setRowspan(2);
            cell.setImage(image0);

            header.addCell(cell);

            // 1.2 头标题
            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setColspan(3);
            cell2.setPhrase(new Paragraph("Example Trading Limited", f20));
            header.addCell(cell2);

            // 1.3 头左
            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(PdfPCell.UNDEFINED);
            cell11.setPhrase(
                    new Paragraph("Room 100, 1 Example Road,", f10_1));
            cell11.setColspan(2);
            cell11.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
            header.addCell(cell11);

            //中标题
            PdfPCell cell41 = new PdfPCell();
            cell41.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell41.setBorder(PdfPCell.UNDEFINED);
            cell41.setColspan(3);
            cell41.setPhrase(new Paragraph(Lang.as("香港銀寶實業有限公司\n"
                    + "東莞金寶輝塑膠製品有限公司"), f14));
            header.addCell(cell41);

            //右边
            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(PdfPCell.UNDEFINED);
            cell31.setPhrase(new Paragraph("Example District,  Hong Kong\n"
                    + "Tel. No.: 852-0000 0000 ( 3 Lines )\n"
                    + "Fax No.: 852-0000 0001\n" + "E-mail : info@company.example",
                    f10_1));
            cell31.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell31.setColspan(2);
            header.addCell(cell31);

            // Rows 2 and 3 are filled by three two-row cells (1+3+2 columns): a blank cell, the
            // title and another blank cell.
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(PdfPCell.UNDEFINED);
            cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell7.setPhrase(new Paragraph("", f10_1));
            cell7.setRowspan(2);
            header.addCell(cell7);

            PdfPCell cell81 = new PdfPCell();
            cell81.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell81.setBorder(PdfPCell.UNDEFINED);
            cell81.setColspan(3);
            cell81.setRowspan(2);
            // The negative top padding raises the title into the free space of the two rows it
            // spans.
            cell81.setPaddingTop(-28f);
            cell81.setPhrase(new Paragraph("PURCHASE ORDER", f18_B));
            header.addCell(cell81);

            PdfPCell cell91 = new PdfPCell();
            cell91.setBorder(PdfPCell.UNDEFINED);
            cell91.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell91.setPhrase(new Paragraph("", f10_1));
            cell91.setColspan(2);
            cell91.setRowspan(2);
            header.addCell(cell91);

            //细节
            PdfPCell cell101 = new PdfPCell();
            // The detail fields fill rows 4 to 7 as left/right halves of 3 columns each, all read
            // from the head row.
            cell101.setBorder(PdfPCell.UNDEFINED);
            cell101.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell101.setPhrase(
                    new Paragraph(String.format("TO:%s", headIn.getString("SupName_")), f10));
            cell101.setColspan(3);
            cell101.setPaddingTop(5f);
            header.addCell(cell101);

            PdfPCell cell111 = new PdfPCell();
            cell111.setBorder(PdfPCell.UNDEFINED);
            cell111.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell111.setPhrase(
                    new Paragraph(String.format("P.O. NO.:%s", headIn.getString("TBNo_")), f10));
            cell111.setColspan(3);
            cell111.setPaddingTop(5f);
            header.addCell(cell111);

            PdfPCell cell121 = new PdfPCell();
            cell121.setBorder(PdfPCell.UNDEFINED);
            cell121.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell121.setPhrase(
                    new Paragraph(String.format("ATTN.:%s", headIn.getString("Contact_")), f10));
            cell121.setColspan(3);
            header.addCell(cell121);

            PdfPCell cell131 = new PdfPCell();
            cell131.setBorder(PdfPCell.UNDEFINED);
            cell131.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell131.setPhrase(
                    new Paragraph(String.format("DATE：%s", headIn.getFastDate("TBDate_")), f10));
            cell131.setColspan(3);
            header.addCell(cell131);

            PdfPCell cell141 = new PdfPCell();
            cell141.setBorder(PdfPCell.UNDEFINED);
            cell141.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell141.setPhrase(
                    new Paragraph(String.format("TEL NO. :%s", headIn.getString("Tel_")), f10));
            cell141.setColspan(3);
            header.addCell(cell141);

            PdfPCell cell151 = new PdfPCell();
            cell151.setBorder(PdfPCell.UNDEFINED);
            cell151.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell151.setPhrase(
                    new Paragraph(String.format("REV DATE :%s", headIn.getFastDate("ReceiveDate_")), f10));
            cell151.setColspan(3);
            header.addCell(cell151);

            PdfPCell cell161 = new PdfPCell();
            cell161.setBorder(PdfPCell.UNDEFINED);
            cell161.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell161.setPhrase(
                    new Paragraph(String.format("FAX NO.:%s", headIn.getString("Fax_")), f10));
            cell161.setColspan(3);
            header.addCell(cell161);

            PdfPCell cell171 = new PdfPCell();
            cell171.setBorder(PdfPCell.UNDEFINED);
            cell171.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell171.setPhrase(
                    new Paragraph(String.format("REF.:%s", headIn.getString("ManageNo_")), f10));
            cell171.setColspan(3);
            header.addCell(cell171);

            PdfPCell cell181 = new PdfPCell();
            cell181.setBorder(PdfPCell.UNDEFINED);
            cell181.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell181.setPhrase(
                    new Paragraph(String.format("ADD.:%s", headIn.getString("OurAddress_")), f10));
            cell181.setColspan(6);
            // The address spans all six columns as row 8. writeSelectedRows(0, 10, ...) then
            // covers all nine rows, placed at the left margin with the top 20 below the page's top
            // edge.
            header.addCell(cell181);
            // 输出
            header.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Any failure, such as loading the logo image or setting the widths, is rethrown
            // unchecked in ExceptionConverter, because this override declares no checked
            // exceptions.
            throw new ExceptionConverter(de);
        }
    }
}
