/*
 * Builds a one-sided purchase-order PDF on A4-sized pages by filling in the hooks of the base
 * report. The base report drives the output: it takes the eight columns declared here to lay out
 * the line-item table, calls the totals hook after the rows, appends the footer table, and fires
 * the page-end hook once per page. All hooks read the same template data set: its head row
 * supplies order-level fields (supplier, numbers, dates, remark), and its body rows supply the
 * line items that are summed. The top margin set in the constructor and the absolutely positioned
 * header drawn at each page end depend on each other, so the body text stays clear of the header.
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
 * A report variant that only overrides layout hooks; it keeps no state of its own beyond the
 * logger, so every value printed comes from the template's data set at call time.
 */
public class TranDAReport_DA17_A4 extends AbstractTranReport {
    /**
     * Used only to record a failure to set the footer's column widths, which is logged rather than
     * rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(TranDAReport_DA17_A4.class);

    /**
     * The response is handed to the base report, which owns the output; the template settings must
     * be in place before it renders.
     */
    public TranDAReport_DA17_A4(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("采购单"));
        // 210 by 297 gives the page A4 proportions.
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
        // The large top margin reserves the band that onEndPage fills with the header table, since
        // that table is drawn over the page rather than flowing with the body; lowering it makes
        // body rows run under the header.
        this.getTemplate().setMarginTop(192F);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The column count here (eight) must match the colspans used in outputTableSum, where 3+5
        // and 8 each fill one full row. Each heading is built by substituting "\n" for %s, so the
        // English and Chinese captions print on two lines. The trailing numbers are relative
        // widths (4+6+12+6+3+5+5+6 = 47 shares).
        template.addColumn(new StringColumn("It_", String.format(Lang.as("ITEM%s(項 目)"), "\n"), 4));
        template.addColumn(new StringColumn("PartCode_", String.format(Lang.as("PART NO.%s編  號"), "\n"), 6).setAlign("left"));
        // Prints the Desc_ and Spec_ fields of each row together in one description column, which
        // gets the widest share.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, String.format(Lang.as("DESCRIPTION%s貨  品"), "\n"), 12).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", String.format(Lang.as("QUANTITY%s數  量"), "\n"), 6));
        template.addColumn(new StringColumn("Unit_", String.format(Lang.as("UNIT%s单位"), "\n"), 3));
        template.addColumn(new NumberColumn("OriUP_", String.format(Lang.as("UNIT PRICE%s單  價"), "\n"), 5));
        template.addColumn(new NumberColumn("OriAmount_", String.format(Lang.as("AMOUNT%s金  額"), "\n"), 5));
        template.addColumn(new StringColumn("Remark_", String.format(Lang.as("REMARK%s备 注"), "\n"), 6));

    }

    /**
     * Runs after the line items to append the totals row, the order remark and the fixed supplier
     * requirements, all as extra rows of the body table with colspans that add up to its eight
     * columns.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        final Font f10_b = new Font(getChineseFont(), 10, Font.NORMAL);
        // 寫表尾
        PdfPCell cell = createDataCell();
        // Totals OriAmount_ over the body rows of the data set; run() has to come before
        // getDouble, or the total is not yet computed.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("OriAmount_");
        sum.run();
        // One cell object is configured and added several times in sequence, so each setting
        // carries over to the following add unless it is set again; alignment and colspan are
        // reset before every add for that reason.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph("", getFont10()));
        // The empty three-column cell pads the left of the totals row so the amount sits under the
        // right-hand columns.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The inner format turns the first %s into a line break and the second into a literal
        // "%s", producing a template that the outer format fills with the total. For example, a
        // sum of 250.0 comes out as the label, a new line, the Chinese label, padding, then the
        // value formatted with "#.##".
        cell.setPhrase(new Paragraph(String.format(String.format(Lang.as("TOTAL AMOUNT %s 合 計 總 額：                                                     %s"), "\n", "%s"),
                Utils.formatFloat("#.##", sum.getDouble("OriAmount_"))), getFont10()));
        cell.setColspan(5);
        tableBody.addCell(cell);

        // The order-level remark comes from the head row, not from the line items, and takes a
        // full row.
        cell.setPhrase(new Paragraph(getTemplate().dataSet().head().getString("Remark_"), getFont10()));
        cell.setColspan(8);
        tableBody.addCell(cell);

        PdfPCell cell11 = createDataCell();
        cell11.setPhrase(new Paragraph(Lang.as("环保要求如下："), f10_b));
        // Dropping the bottom border here, and the top and bottom borders on the following cells,
        // makes the heading and its texts read as one framed block instead of separate boxes.
        cell11.setBorderWidthBottom(0);
        cell11.setHorizontalAlignment(4);
        cell11.setColspan(8);
        tableBody.addCell(cell11);

        PdfPCell cell21 = createDataCell();
        cell21.setHorizontalAlignment(4);
        // The negative top padding pulls the text up against the heading cell above, whose bottom
        // border is removed.
        cell21.setPaddingTop(-3f);
        cell21.setBorderWidthTop(0);
        cell21.setBorderWidthBottom(0);

        final String text = "需符合ST 2016 PART3标准要求,不能含有以下有害物质!\n" +
                "        1: 不能含有以下8大重金属! 即不能含有: 铅,汞,镉,锑,硒,砷,钡,铬.\n" +
                "        2: 不能含有6种邻苯二甲酸盐! 即不能含有: DBP,BBP,DEHP,DNOP,DINP,DIDP.\n" +
                "        3: 不能含有甲醛!\n" + "        我司会不定期的对来料进行抽样化验,如发现测试不合格将会追究一切经济损失及责!";
        cell21.setColspan(8);
        // Spans five rows so the multi-line requirement text gets vertical room of its own.
        cell21.setRowspan(5);
        cell21.setPhrase(new Paragraph(text, this.getFont10()));
        tableBody.addCell(cell21);

        PdfPCell cell31 = createDataCell();
        cell31.setHorizontalAlignment(4);
        cell31.setPaddingTop(-5f);
        // Open top and bottom borders let this heading join the block above and the text below.
        cell31.setBorderWidthBottom(0);
        cell31.setBorderWidthTop(0);
        cell31.setPhrase(new Paragraph(Lang.as("另外,请注意以下二点："), f10_b));
        cell31.setColspan(8);
        tableBody.addCell(cell31);

        PdfPCell cell41 = createDataCell();
        cell41.setHorizontalAlignment(4);
        cell41.setPaddingTop(-5f);
        // Has no top border so it joins the heading above, but keeps its bottom border to close
        // the framed block.
        cell41.setBorderWidthTop(0);
        final String text1 = "        1: 以上订购物料不可含有对我司塑胶件有腐蚀性的化学物质,例如使用后造成胶件破裂等.\n"
                + "        否则最终后果一律由贵司承担!\n" + "        2: 贵司如要更换供应商请务必书面通知我司.需对新供应商的物料进行所有化验后方可使用.\n";
        cell41.setColspan(8);
        cell41.setRowspan(5);
        cell41.setPhrase(new Paragraph(text1, this.getFont10()));
        tableBody.addCell(cell41);
    }

    /**
     * Builds a separate three-column table that the base report places after the body, holding
     * numbered delivery terms followed by the seller confirmation and signature area.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(3);
        try {
            // If the widths are rejected, the error is logged and the table goes on with its
            // default column widths instead of failing the whole report.
            table.setWidths(new int[]{20, 7, 20});
        } catch (DocumentException e) {
            log.error("{} -> error {}", dataSet, e.getMessage(), e);
        }
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeping the footer together stops its terms and signature lines from being split across
        // two pages.
        table.setKeepTogether(true);

        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        // The heading spans all three columns; after it, the numbered terms are added in pairs
        // whose colspans of 2 and 1 together fill each three-column row.
        cell.setColspan(3);
        cell.setPhrase(new Paragraph("REMARK : " + "( 備註 )", this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("1. DELIVERY DATE :    %s    交货"),
                head.getFastDate("ReceiveDate_")), this.getFont10()));
        cell.setColspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("2. SHIP TO :    %s    ", head.getString("OurCorpName_")), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("3. 請依指定時間地點送貨，若有延期及問題，請提早通知！"), this.getFont10()));
        cell.setColspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("4.每次送貨，單上必須注明訂單號碼及貨品名稱！"), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("5. 送貨時，發票或送貨單需留 2張存檔！"), this.getFont10()));
        cell.setColspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("6.不合格產品，本公司可隨時退貨及拒收！"), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("7. 若數量不符合約，本公司有權不接收及拒付該貨款！"), this.getFont10()));
        cell.setColspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("8.大陸交貨需安排轉廠核銷！") + "\n", this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        PdfPCell cell11 = new PdfPCell();
        // A blank full-width cell with only a bottom border draws a rule between the terms and the
        // confirmation section.
        cell11.setPhrase(new Paragraph("\n", this.getFont10()));
        cell11.setBorder(Rectangle.BOTTOM);
        cell11.setColspan(3);
        table.addCell(cell11);

        cell11.setBorder(Rectangle.UNDEFINED);
        cell11.setPhrase(new Paragraph("CONFIRMED AND ACCEPTED BY SELLERS",
                this.getFont10()));
        cell11.setColspan(2);
        table.addCell(cell11);

        cell11.setPhrase(new Paragraph("EXAMPLE INDUSTRIAL LIMITED\n",
                this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell11);

        cell11.setPhrase(new Paragraph("\n\n\n", this.getFont10()));
        cell11.setColspan(3);
        table.addCell(cell11);

        PdfPCell cell21 = new PdfPCell();
        cell21.setBorder(Rectangle.UNDEFINED);
        // With no other borders, the one-unit top border draws the signature line over the left
        // column; the borderless middle cell leaves a gap before the right-hand line.
        cell21.setBorderWidthTop(1);
        cell21.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell21);

        PdfPCell cell31 = new PdfPCell();
        cell31.setBorder(Rectangle.UNDEFINED);
        cell31.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell31);

        PdfPCell cell41 = new PdfPCell();
        cell41.setBorder(Rectangle.UNDEFINED);
        cell41.setBorderWidthTop(1);
        cell41.setPhrase(new Paragraph("Authorized Signature(s)\n", new Font(this.getChineseFont(), 8, Font.NORMAL)));
        table.addCell(cell41);

        return table;
    }

    /**
     * Fires at the end of each page, so the header is drawn again on every page from the same head
     * row, whatever body rows that page holds.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // 设置字体类型
            final Font f10 =new Font(this.getChineseFont(), 10, Font.NORMAL);
            final Font f10_1 =new Font(this.getChineseFont(), 10, Font.NORMAL);
            final Font f14 =new Font(this.getChineseFont(), 14, Font.NORMAL);
            final Font f18_B =new Font(this.getChineseFont(), 18, Font.ITALIC);
            final Font f20 =new Font(this.getChineseFont(), 20, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(6);
            // Setting a total width is needed because the table is positioned absolutely with
            // writeSelectedRows; it is the page width minus the template's left and right margins,
            // so the header lines up with the body.
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Six columns at relative widths 6:10:10:10:6:6. The logo and the empty cells take the
            // narrow first column, centred titles span the middle three, and the address takes the
            // last two.
            table.setWidths(new int[]{6, 10, 10, 10, 6, 6});
            // The logo source comes from a configuration bean looked up through the Spring context
            // on each call.
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            // 寫公司圖片
            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            Image image = Image.getInstance(imageConfig.Report_silverAngel());
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setColspan(1);
            // Spanning two rows lets the logo sit beside both the title line and the name line
            // below it.
            cell2.setRowspan(2);
            cell2.setImage(image);
            table.addCell(cell2);

            // Subtitle
            PdfPCell cell21 = new PdfPCell();
            cell21.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell21.setBorder(Rectangle.UNDEFINED);
            cell21.setColspan(3);
            cell21.setPhrase(new Paragraph("Example Industrial Limited", f20));
            table.addCell(cell21);

            // 详细地址
            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setPhrase(new Paragraph("Room 100, 1 Sample Road,", f10_1));
            cell11.setColspan(2);
            cell11.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell11);

            // 公司名
            PdfPCell cell41 = new PdfPCell();
            cell41.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setColspan(3);
            cell41.setPhrase(new Paragraph(String.format(Lang.as("銀寶實業有限公司 %s 東莞金寶輝塑膠製品有限公司"), "\n"), f14));
            table.addCell(cell41);

            // 详细地址
            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(Rectangle.UNDEFINED);
            cell31.setPhrase(new Paragraph("Sample District, Hong Kong\nTel. No.: 000-0000 0000 ( 3 Lines )\n"
                    + "Fax No.: 000-0000 0001\n" + "E-mail : info@company.example", f10_1));
            cell31.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell31.setColspan(2);
            table.addCell(cell31);

            // 空行
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell7.setPhrase(new Paragraph("", f10_1));
            cell7.setColspan(1);
            // This empty cell, the title and the empty cell after it each span two rows, so
            // together they take up two full table rows before the order fields start.
            cell7.setRowspan(2);
            table.addCell(cell7);

            // 单据标题
            PdfPCell cell81 = new PdfPCell();
            cell81.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell81.setBorder(Rectangle.UNDEFINED);
            cell81.setColspan(3);
            cell81.setRowspan(2);
            // The negative top padding lifts the document title up toward the name lines above.
            cell81.setPaddingTop(-28);
            cell81.setPhrase(new Paragraph("PURCHASE ORDER", f18_B));
            table.addCell(cell81);

            // 空行
            PdfPCell cell91 = new PdfPCell();
            cell91.setBorder(Rectangle.UNDEFINED);
            cell91.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell91.setPhrase(new Paragraph("", f10_1));
            cell91.setColspan(2);
            cell91.setRowspan(2);
            table.addCell(cell91);

            // 供应商
            PdfPCell cell101 = new PdfPCell();
            cell101.setBorder(Rectangle.UNDEFINED);
            cell101.setHorizontalAlignment(Element.ALIGN_LEFT);
            // From here the order fields come in pairs of three-column cells, two per row, each
            // prefixed with its label.
            cell101.setPhrase(new Paragraph(String.format("TO:%s", head.getString("SupName_")), f10));
            cell101.setColspan(3);
            cell101.setPaddingTop(5);
            table.addCell(cell101);

            // 单号
            PdfPCell cell111 = new PdfPCell();
            cell111.setBorder(Rectangle.UNDEFINED);
            cell111.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell111.setPhrase(new Paragraph(String.format("P.O. NO.:%s", head.getString("TBNo_")), f10));
            cell111.setColspan(3);
            cell111.setPaddingTop(5);
            table.addCell(cell111);

            // 联系人
            PdfPCell cell121 = new PdfPCell();
            cell121.setBorder(Rectangle.UNDEFINED);
            cell121.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell121.setPhrase(new Paragraph(String.format("ATTN.:%s", head.getString("Contact_")), f10));
            cell121.setColspan(3);
            table.addCell(cell121);

            // 单据日期
            PdfPCell cell131 = new PdfPCell();
            cell131.setBorder(Rectangle.UNDEFINED);
            cell131.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell131.setPhrase(new Paragraph(String.format("DATE：%s", head.getFastDate("TBDate_")), f10));
            cell131.setColspan(3);
            table.addCell(cell131);

            // 电话
            PdfPCell cell141 = new PdfPCell();
            cell141.setBorder(Rectangle.UNDEFINED);
            cell141.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell141.setPhrase(new Paragraph(String.format("TEL NO. :%s", head.getString("Tel_")), f10));
            cell141.setColspan(3);
            table.addCell(cell141);

            // 交货日期
            PdfPCell cell151 = new PdfPCell();
            cell151.setBorder(Rectangle.UNDEFINED);
            cell151.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell151.setPhrase(new Paragraph(String.format("REV DATE :%s", head.getFastDate("ReceiveDate_")), f10));
            cell151.setColspan(3);
            table.addCell(cell151);

            PdfPCell cell161 = new PdfPCell();
            cell161.setBorder(Rectangle.UNDEFINED);
            cell161.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell161.setPhrase(new Paragraph(String.format("FAX NO.:%s", head.getString("SalesName")), f10));
            cell161.setColspan(3);
            table.addCell(cell161);

            // 管理编号
            PdfPCell cell171 = new PdfPCell();
            cell171.setBorder(Rectangle.UNDEFINED);
            cell171.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell171.setPhrase(new Paragraph(String.format("REF.:%s", head.getString("ManageNo_")), f10));
            cell171.setColspan(3);
            table.addCell(cell171);

            // 我方地址
            PdfPCell cell181 = new PdfPCell();
            cell181.setBorder(Rectangle.UNDEFINED);
            cell181.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell181.setPhrase(new Paragraph(String.format("ADD.:%s", head.getString("OurAddress_")), f10));
            // The address spans all six columns and closes the header as its own last row.
            cell181.setColspan(6);
            table.addCell(cell181);

            // Writes rows from index 0 up to, but not including, 10, which covers every row built
            // above. It draws them at the left margin with the top edge 20 units below the top of
            // the page, on the direct content layer above the page body.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // A page event cannot throw checked exceptions, so any failure, including a missing
            // logo image, is rethrown unchecked and stops the document output.
            throw new ExceptionConverter(de);
        }
    }
}
