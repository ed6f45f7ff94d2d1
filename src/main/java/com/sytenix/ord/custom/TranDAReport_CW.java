/*
 * Renders a purchase-contract PDF with one section per DataSet in the list given through setList.
 * For each DataSet, outputBody makes it the template's current data. It then prints the item table
 * with a totals row from outputTableSum, and between sections adds the terms-and-signature block
 * from outputReportFoot before starting a new page. onEndPage draws the contract header at the top
 * of every page, using the head of whichever DataSet the template holds at that moment. The
 * template's current DataSet is the state shared by outputBody, outputTableSum and onEndPage, so
 * the order in which outputBody sets it matters.
 */
package com.sytenix.ord.custom;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranDAReport_CW extends AbstractTranReport {
    /**
     * One DataSet per contract section, and each element's rows become that section's item lines.
     * outputBody calls size() on it without a null check, so setList must be called before output
     * starts.
     */
    private List<DataSet> list;

    public TranDAReport_CW(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("订购合同"));
        // A top margin of 158 points keeps the flowing body below the header table that onEndPage
        // draws absolutely, starting 10 points under the page top.
        getTemplate().setMarginTop(158F);
        setImgHeight(77F);
        setFit(false);
    }

    /**
     * Defines eight item columns with relative widths 8, 8, 7, 4, 3, 3, 5 and 13, which sum to 51,
     * so the remark column takes about a quarter of the width. outputTableSum appends exactly
     * eight cells in this order, with totals in the fourth (Num_) and seventh (OriAmount_)
     * positions, so adding, removing or reordering columns here needs the same change there.
     */
    @Override
    public void initColumns(PrintTemplate pt) {
        pt.addColumn(new StringColumn("PDFImageUrl_", Lang.as("图片"), 8));
        pt.addColumn(new StringColumn("Desc_", Lang.as("品名"), 8).setAlign("left"));
        pt.addColumn(new StringColumn("Spec_", Lang.as("颜色"), 7).setAlign("left"));
        pt.addColumn(new NumberColumn("Num_", Lang.as("总数量"), 4));
        pt.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        pt.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        pt.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 5));
        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 13).setAlign("left"));
    }

    /**
     * The ds parameter feeds only the footer. Each section's rows come from the list element,
     * which is also made the template's current DataSet.
     */
    @Override
    public void outputBody(Document doc, DataSet ds) throws DocumentException, IOException {

        for (int i = 0; i < getList().size(); i++) {
            // This must run before outputTableSum, which sums the template's current DataSet, and
            // before the page break, because onEndPage reads its header fields from the same
            // place.
            getTemplate().setDataSet(getList().get(i));
            PdfPTable table = createBodyTable(getTemplate().getColumns(), getList().get(i));
            outputTableSum(table);
            doc.add(table);
            // The footer and page break follow every section except the last. With three DataSets,
            // sections one and two each get a footer and a new page, while the third table ends
            // here without a footer.
            if (i != getList().size() - 1) {
                // The footer is built from the head of ds rather than the section's DataSet, so
                // every section gets the same terms, remark, buyer name and date.
                PdfPTable tableSum = outputReportFoot(ds);
                if (tableSum != null) {
                    doc.add(tableSum);
                }
                // Ending the page fires onEndPage while the template still holds DataSet i, so
                // that page's header matches its section; the next DataSet is set only on the
                // following loop pass.
                doc.newPage();
            }
        }
    }

    /**
     * Appends a totals row to the body table, summing Num_ and OriAmount_ over the template's
     * current DataSet with SumRecord. A single cell object is reused, and its phrase, alignment
     * and colspan are set before each addCell, giving eight one-column cells that line up with the
     * eight columns from initColumns.
     */
    public void outputTableSum(PdfPTable bodyTable) {
        PdfPCell cell = createDataCell();
        SumRecord rec = new SumRecord(getTemplate().dataSet());
        rec.addField(new String[]{"Num_", "OriAmount_"});
        rec.run();
        // The first three cells are blank and sit under the image, name and colour columns.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        bodyTable.addCell(cell);
        cell.setColspan(1);
        bodyTable.addCell(cell);
        cell.setColspan(1);
        bodyTable.addCell(cell);
        // Centre alignment set here stays in effect for every remaining cell in the row, because
        // nothing resets it to left.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The quantity total goes under the fourth column (Num_), formatted with the #.## pattern.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rec.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        bodyTable.addCell(cell);
        // Blank cells under the unit and unit-price columns, which have no meaningful total.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        bodyTable.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        bodyTable.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The amount total goes under the seventh column (OriAmount_), formatted the same way as
        // the quantity.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rec.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        bodyTable.addCell(cell);
        // The eighth, blank cell sits under the remark column and completes the row.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        bodyTable.addCell(cell);
    }

    /**
     * Builds the contract terms and the signature block as one five-column table from the head of
     * ds. setKeepTogether asks iText to move the whole table to a new page rather than split it.
     * Despite its name, font13 is 12 points, and font13r is the red variant used for the notes.
     */
    public PdfPTable outputReportFoot(DataSet ds) {
        Font font13 = new Font(getChineseFont(), 12, Font.NORMAL);
        Font font13r = new Font(getChineseFont(), 12, Font.NORMAL, BaseColor.RED);
        DataRow head = ds.head();
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        String value = head.getString("Remark_");
        // The remark is split at the full-width period, and String.split drops trailing empty
        // pieces.
        String[] arr = value.split("。");
        StringBuilder str = new StringBuilder();
        // Each piece gets its period back, with a newline after every piece but the last. "A。B。"
        // splits to ["A","B"] and becomes "A。\nB。". "A" with no period becomes "A。", and an empty
        // remark yields just "。".
        for (int i = 0; i < arr.length; i++) {
            if (i != arr.length - 1) {
                str.append(arr[i]).append("。").append("\n");
            } else {
                str.append(arr[i]).append("。");
            }
        }
        PdfPCell cell1 = new PdfPCell();
        cell1.setColspan(5);
        cell1.setPhrase(new Paragraph(String.format(Lang.as("包装方式：%s"), str.toString()), font13));
        table.addCell(cell1);

        // The notes row has a red label in one column and the numbered sample requirements spread
        // across the other four.
        PdfPCell cell2 = new PdfPCell();
        cell2.setColspan(1);
        cell2.setPaddingLeft(0f);
        cell2.setBorder(Rectangle.LEFT);
        String text = Lang.as("注意：");
        cell2.setPhrase(new Paragraph(text, font13r));
        table.addCell(cell2);

        PdfPCell cell2_1 = new PdfPCell();
        cell2_1.setColspan(4);
        // The negative left padding of -80 pulls the notes text left toward the label. The second
        // setBorder call replaces the first, so this cell keeps only its right border.
        cell2_1.setPaddingLeft(-80);
        cell2_1.setBorder(Rectangle.LEFT);
        cell2_1.setBorder(Rectangle.RIGHT);
        text = "1)做货前，请每款每色各提2个确认样，确认样确认后再做大货。\n" +
                "2) 出货前，请每款每色各提供2个大货样，请确保大货样与确认样一致。\n" +
                "3)尺寸、重量、颜色严格按照客人要求。所有需要车的地方一定要车均匀车好些，不要有线头。";
        cell2_1.setPhrase(new Paragraph(text, font13r));
        table.addCell(cell2_1);

        // Sections two through five continue section one, which onEndPage prints as the last line
        // of the page header.
        PdfPCell cell4 = new PdfPCell();
        cell4.setColspan(5);
        cell4.setPaddingLeft(0f);
        text = Lang.as("二.质量要求及标准,根据乙方所生产给甲方确认的样品为质量标准");
        cell4.setPhrase(new Paragraph(text, font13));
        // Zeroing this cell's bottom border and the next cell's top border makes the quality
        // heading and its four clauses read as one box.
        cell4.setBorderWidthBottom(0);
        table.addCell(cell4);

        PdfPCell cell4_2 = new PdfPCell();
        cell4_2.setColspan(5);
        cell4_2.setBorderWidthTop(0);
        cell4_2.setPaddingLeft(0);
        text = "1.产品质量要好，颜色尽量没有色差。若客户指定专色，需对照潘通色卡具体色号生产，色差值在允许的色差范围以内。\n" +
                "2.所有尺寸要对，正负公差值在甲方允许的范围内。若产品是纺织品，不能勾丝、毛边、线头等；印花要好。产品要整齐清洁，不允许有褶皱、脏点、污渍等影响产品的正常销售。\n" +
                "3.外箱标准外贸箱五层厚，材质要硬，挤压不易变形，保证运输及装柜途中的安全。外箱/内箱大小要刚好，不可太松以免产品在运输途中晃动，导致产品破裂或者损坏；装箱排放需整齐安全，不能有空隙，保证产品质量安全的情况下尽量节省体积。\n" +
                "4.请一定要保证质量，如果货到公司或者客户手上，出现任何质量问题，由工厂承担一切责任，客人有权退货！\n";
        cell4_2.setPhrase(new Paragraph(text, font13));
        table.addCell(cell4_2);

        PdfPCell cell3 = new PdfPCell();
        cell3.setColspan(5);
        cell3.setPaddingLeft(0f);
        text = Lang.as("三.送货方式：送到甲方仓库或者甲方指定地点；付款方式：出货后30-45天结款");
        cell3.setPhrase(new Paragraph(text, font13));
        table.addCell(cell3);

        PdfPCell cell5 = new PdfPCell();
        cell5.setColspan(5);
        cell5.setPaddingLeft(0f);
        text = Lang.as("四.本合同一经签定，双方均应严格执行。如无特殊变化，不得更改。凡因本合同所发生的与\n") +
                Lang.as("本合同有关的一切争议，应由双方协商解决，协商不成的，由签约地人民法院裁决。");
        cell5.setPhrase(new Paragraph(text, font13));
        table.addCell(cell5);

        PdfPCell cell7 = new PdfPCell();
        cell7.setColspan(5);
        cell7.setPaddingLeft(0f);
        text = Lang.as("五.本合同一式两份，双方各执一份,签字后生效.");
        cell7.setPhrase(new Paragraph(text, font13));
        table.addCell(cell7);

        // An empty full-width row spaces the terms from the signatures.
        PdfPCell cell8 = new PdfPCell();
        cell8.setColspan(5);
        cell8.setPhrase(new Paragraph("", font13));
        table.addCell(cell8);

        // Each signature row pairs a three-column buyer cell with a two-column supplier cell,
        // filling all five columns. The inner left/right borders and the inner top/bottom borders
        // are zeroed, so the rows form a single framed box.
        PdfPCell cell9 = new PdfPCell();
        cell9.setColspan(3);
        cell9.setBorderWidthRight(0);
        cell9.setBorderWidthBottom(0);
        cell9.setPhrase(new Paragraph(Lang.as("甲方"), font13));
        table.addCell(cell9);

        PdfPCell cell10 = new PdfPCell();
        cell10.setColspan(2);
        cell10.setBorderWidthLeft(0);
        cell10.setBorderWidthBottom(0);
        cell10.setPhrase(new Paragraph(Lang.as("乙方"), font13));
        table.addCell(cell10);

        PdfPCell cell11 = new PdfPCell();
        cell11.setColspan(3);
        cell11.setBorderWidthRight(0);
        cell11.setBorderWidthBottom(0);
        cell11.setBorderWidthTop(0);
        // The buyer name comes from OurCorpName_ in the head of ds. The supplier-side cells carry
        // only labels and are left for filling in on paper.
        cell11.setPhrase(new Paragraph(Lang.as("购货方:") + ds.head().getString("OurCorpName_"), font13));
        table.addCell(cell11);

        PdfPCell cell12 = new PdfPCell();
        cell12.setColspan(2);
        cell12.setBorderWidthLeft(0);
        cell12.setBorderWidthTop(0);
        cell12.setBorderWidthBottom(0);
        cell12.setPhrase(new Paragraph(Lang.as("供货方:"), font13));
        table.addCell(cell12);

        PdfPCell cell13 = new PdfPCell();
        cell13.setColspan(3);
        cell13.setBorderWidthRight(0);
        cell13.setBorderWidthBottom(0);
        cell13.setBorderWidthTop(0);
        cell13.setPhrase(new Paragraph(Lang.as("购货方签字:"), font13));
        table.addCell(cell13);

        PdfPCell cell14 = new PdfPCell();
        cell14.setColspan(2);
        cell14.setBorderWidthLeft(0);
        cell14.setBorderWidthTop(0);
        cell14.setBorderWidthBottom(0);
        cell14.setPhrase(new Paragraph(Lang.as("供货方签字"), font13));
        table.addCell(cell14);

        PdfPCell cell15 = new PdfPCell();
        cell15.setColspan(3);
        cell15.setBorderWidthRight(0);
        cell15.setBorderWidthBottom(0);
        cell15.setBorderWidthTop(0);
        cell15.setPhrase(new Paragraph(String.format(Lang.as("电话:%s"), head.getString("UserMobile_")), font13));
        table.addCell(cell15);

        PdfPCell cell16 = new PdfPCell();
        cell16.setColspan(2);
        cell16.setBorderWidthLeft(0);
        cell16.setBorderWidthTop(0);
        cell16.setBorderWidthBottom(0);
        cell16.setPhrase(new Paragraph(Lang.as("电话:"), font13));
        table.addCell(cell16);

        PdfPCell cell17 = new PdfPCell();
        cell17.setColspan(3);
        cell17.setBorderWidthRight(0);
        cell17.setBorderWidthBottom(0);
        cell17.setBorderWidthTop(0);
        cell17.setPhrase(new Paragraph(Lang.as("地址:示例路1号"), font13));
        table.addCell(cell17);

        PdfPCell cell18 = new PdfPCell();
        cell18.setColspan(2);
        cell18.setBorderWidthLeft(0);
        cell18.setBorderWidthTop(0);
        cell18.setBorderWidthBottom(0);
        cell18.setPhrase(new Paragraph(Lang.as("地址:"), font13));
        table.addCell(cell18);
        // The date row is the only one that keeps its bottom border, which closes the box. TBDate_
        // is printed as yyyy-MM-dd.
        PdfPCell cell188 = new PdfPCell();
        cell188.setColspan(3);
        cell188.setBorderWidthRight(0);
        cell188.setBorderWidthTop(0);
        cell188.setPhrase(new Paragraph(String.format(Lang.as("日期:%s"), head.getFastDate("TBDate_").format("yyyy-MM-dd")), font13));
        table.addCell(cell188);
        PdfPCell cell20 = new PdfPCell();
        cell20.setColspan(2);
        cell20.setBorderWidthLeft(0);
        cell20.setBorderWidthTop(0);
        cell20.setPhrase(new Paragraph(Lang.as("日期："), font13));
        table.addCell(cell20);
        return table;
    }

    /**
     * A page-end event that draws the contract header at a fixed spot on each page from the
     * template's current DataSet. The signature declares no checked exceptions, so any failure is
     * rethrown wrapped in ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font13 = new Font(getChineseFont(), 13, Font.NORMAL);
            Font font13r = new Font(getChineseFont(), 13, Font.NORMAL, BaseColor.RED);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // Six columns with relative widths 10, 10, 10, 10, 10 and 19. The wider last column
            // holds the agent, the customer PO number and the delivery date.
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows places the table absolutely, so it needs an explicit total width,
            // here the page width minus the template's left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{10, 10, 10, 10, 10, 19});

            DataSet dataSource = getTemplate().dataSet();
            DataRow dataRow = dataSource.head();
            String ourCorpName = dataRow.getString("OurCorpName_");
            //表头内容
            PdfPCell cell1 = new PdfPCell();
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setColspan(6);
            cell1.setPhrase(new Paragraph(ourCorpName, font18));
            table.addCell(cell1);
            //表头内容-英文
            String englishName = "";
            // The English line is chosen by exact match of ourCorpName against two localized
            // names. Any other name leaves the second header line blank but still takes up a row.
            if (Lang.as("义乌市佳淳贸易有限公司").equals(ourCorpName)) {
                englishName = "Sample Goods Company";
            } else if (Lang.as("佳仁贸易有限公司").equals(ourCorpName)) {
                englishName = "Demo Commerce Company";
            }
            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setColspan(6);
            cell2.setPhrase(new Paragraph(englishName, font18));
            table.addCell(cell2);
            //表头内容-报表名称
            PdfPCell cell3 = new PdfPCell();
            cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setColspan(6);
            cell3.setPhrase(new Paragraph(getTemplate().getFileName(), font18));
            table.addCell(cell3);

            // Each row below the three title rows adds up to six column spans: 1+4+1, then 1+5,
            // then 1+4+1, then 1+2+2+1, then 6. A cell added out of order would shift every later
            // cell into the wrong row.
            PdfPCell cell4 = new PdfPCell();
            cell4.setHorizontalAlignment(Element.ALIGN_TOP);
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setColspan(1);
            cell4.setPhrase(new Paragraph(Lang.as("甲方:(购方)"), font13));
            table.addCell(cell4);
            PdfPCell cell4_1 = new PdfPCell();
            cell4_1.setHorizontalAlignment(Element.ALIGN_TOP);
            cell4_1.setBorder(Rectangle.UNDEFINED);
            cell4_1.setColspan(4);
            cell4_1.setPhrase(new Paragraph(ourCorpName, font13));
            table.addCell(cell4_1);

            PdfPCell cell6 = new PdfPCell();
            cell6.setHorizontalAlignment(Element.ALIGN_TOP);
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setPhrase(new Paragraph(Lang.as("承办人:") + head.getString("AppUser_"), font13));
            table.addCell(cell6);

            PdfPCell cell61 = new PdfPCell();
            cell61.setHorizontalAlignment(Element.ALIGN_TOP);
            cell61.setBorder(Rectangle.UNDEFINED);
            cell61.setPhrase(new Paragraph(Lang.as("乙方:(供方)"), font13));
            table.addCell(cell61);

            PdfPCell cell7 = new PdfPCell();
            cell7.setColspan(5);
            cell7.setHorizontalAlignment(Element.ALIGN_TOP);
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setPhrase(new Paragraph(String.format("%s  %s", head.getString("OurAddress_"), head.getString("Mobile_")), font13));
            table.addCell(cell7);

            PdfPCell cell8 = new PdfPCell();
            cell8.setHorizontalAlignment(Element.ALIGN_TOP);
            cell8.setBorder(Rectangle.UNDEFINED);
            cell8.setPhrase(new Paragraph(Lang.as("签约地:"), font13));
            table.addCell(cell8);

            PdfPCell cell91 = new PdfPCell();
            cell91.setHorizontalAlignment(Element.ALIGN_TOP);
            cell91.setBorder(Rectangle.UNDEFINED);
            cell91.setColspan(4);
            cell91.setPhrase(new Paragraph(Lang.as("浙江省义乌市"), font13));
            table.addCell(cell91);

            PdfPCell cell9 = new PdfPCell();
            cell9.setHorizontalAlignment(Element.ALIGN_TOP);
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setColspan(1);
            cell9.setPhrase(new Paragraph(Lang.as("客人PO号:") + head.getString("ManageNo_"), font13));
            table.addCell(cell9);

            PdfPCell cell101 = new PdfPCell();
            cell101.setColspan(1);
            cell101.setBorder(Rectangle.UNDEFINED);
            cell101.setHorizontalAlignment(Element.ALIGN_TOP);
            cell101.setPhrase(new Paragraph(Lang.as("交货地址:"), font13));
            table.addCell(cell101);

            PdfPCell cell111 = new PdfPCell();
            cell111.setColspan(2);
            cell111.setBorder(Rectangle.UNDEFINED);
            cell111.setHorizontalAlignment(Element.ALIGN_TOP);
            cell111.setPhrase(new Paragraph(Lang.as("示例路1号"), font13));
            table.addCell(cell111);

            PdfPCell cell112 = new PdfPCell();
            cell112.setColspan(2);
            cell112.setBorder(Rectangle.UNDEFINED);
            cell112.setHorizontalAlignment(Element.ALIGN_TOP);
            cell112.setPhrase(new Paragraph(Lang.as("合同编号:") + head.getString("TBNo_"), font13));
            table.addCell(cell112);

            PdfPCell cell11 = new PdfPCell();
            cell11.setHorizontalAlignment(Element.ALIGN_TOP);
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setBackgroundColor(BaseColor.YELLOW);
            // The delivery date from ReceiveDate_ appears in red on a yellow background and is
            // formatted as yyyy-MM-dd.
            cell11.setPhrase(new Paragraph(String.format(Lang.as("交货日期:%s"), head.getFastDate("ReceiveDate_").format("yyyy-MM-dd")), font13r));
            table.addCell(cell11);

            PdfPCell cella = new PdfPCell();
            cella.setColspan(6);
            cella.setBorder(Rectangle.UNDEFINED);
            cella.setHorizontalAlignment(Element.ALIGN_TOP);
            cella.setPaddingTop(3f);
            cella.setPhrase(new Paragraph(Lang.as("一.产品名称、出口货号、数量、单价、金额、交货时间及数量（见下表）"), font13));
            table.addCell(cella);

            // The table has eight rows. Starting from row 0, they are drawn with the top-left
            // corner at the left margin and 10 points below the page top, onto direct content so
            // they do not affect the flowing body.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // Any exception, checked or not, leaves as a runtime ExceptionConverter, since
            // onEndPage cannot declare checked exceptions.
            throw new ExceptionConverter(de);
        }
    }

    public List<DataSet> getList() {
        return list;
    }

    /**
     * The list is stored as given, and outputBody reads it live each time it runs.
     */
    public void setList(List<DataSet> list) {
        this.list = list;
    }
}
