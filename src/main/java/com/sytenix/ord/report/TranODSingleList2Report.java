/*
 * Builds a PDF production schedule in which each record of the input data set gets its own page
 * with a five-column detail table. outputBody splits the data set into one-row data sets, stores
 * each on the template and renders it. onEndPage then reads that template's head to draw an order
 * header inside the top margin, and appends process-tracking tables whose rows and columns depend
 * on mode. createBodyTable does the cell work for both the record table and the tracking tables:
 * it scales column widths to percentages and applies per-record blanking, colouring and image
 * rules.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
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

import java.io.IOException;
import java.util.List;

import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;

public class TranODSingleList2Report extends AbstractTranReport {

    /**
     * Selects the tracking-table layout. 1 gives one six-column table of 17 processes, 2 gives an
     * eight-column table plus a second numbered table, and any other value gives the eight-column
     * table alone.
     */
    private int mode;

    /**
     * Defaults to mode 1.
     */
    public TranODSingleList2Report(HttpServletResponse response) {
        this(response, 1);
    }

    public TranODSingleList2Report(HttpServletResponse response, int mode) {
        super(response);
        // The 90-point top margin keeps body content below the order header, which onEndPage draws
        // 40 points under the page top.
        this.getTemplate().setMarginTop(90);
        this.getTemplate().setFileName(Lang.as("排单表"));
        this.getTemplate().setMarginLeft(20);
        this.getTemplate().setMarginRight(20);
        // Pictures are scaled to 100 by 100, and fit false is passed to each image cell.
        this.setImgWidth(100);
        this.setImgHeight(100);
        this.setFit(false);
        this.mode = mode;
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Widths 2, 9, 8, 5 and 17 sum to 41, and createBodyTable turns them into percentages, so
        // the remark column takes 17 × 100 / 41 ≈ 41.5 percent.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PDFImageUrl_", Lang.as("图片"), 9));
        template.addColumn(new StringColumn("Desc_", Lang.as("编号"), 8).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 5));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 17).setAlign("center"));
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // Each pass copies the head and the current record into a fresh one-row data set. The body
        // table therefore holds one line, and the template that onEndPage reads for the header
        // points at the record being rendered.
        while (dataSet.fetch()) {
            DataSet data = new DataSet();
            data.head().copyValues(dataSet.head());
            data.append().copyRecord(dataSet.current());
            this.getTemplate().setDataSet(data);
            // multi spec
            if (data.current().hasValue("Spec_"))
                data.setValue("Desc_", String.join("-", data.getString("Desc_"), data.getString("Spec_")));

            // Uses the inherited two-argument overload with the template's columns; outputTableSum
            // below does nothing.
            PdfPTable table1 = createBodyTable(this.getTemplate().getColumns(), data);
            this.outputTableSum(table1);
            document.add(table1);

            // The foot table and the page break are emitted only between records, never after the
            // last one. With three records, records 1 and 2 each get a foot and a new page.
            if (dataSet.recNo() != dataSet.size()) {
                PdfPTable tableSum = this.outputReportFoot(data);
                if (tableSum != null) {
                    document.add(tableSum);
                }
                document.newPage();
            }
        }
    }

    /**
     * isRedHead colours the header labels red, and isModeTwo drops the header row and lowers the
     * red-text threshold from 15 to 9. Each record produces one cell per column in column order,
     * plus an optional full-width remark row.
     */
    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet, boolean isRedHead, boolean isModeTwo)
            throws DocumentException, IOException {
        Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
        Font font10_red = new Font(getChineseFont(), 10, Font.NORMAL, BaseColor.RED);
        Font font11_red = new Font(getChineseFont(), 11, Font.NORMAL, BaseColor.RED);
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setHeaderRows(1);
        // table head cell
        PdfPCell cell = new PdfPCell();
        // One cell object is reconfigured for every header label.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setMinimumHeight(getBodyCellMinimumHeight());
        if (!isShowBorder()) {
            cell.setBorder(Rectangle.NO_BORDER);
        }
        if (!isModeTwo) {
            for (Column column : columns) {
                Paragraph item = new Paragraph(column.getName(), isRedHead ? font10_red : font10);
                cell.setPhrase(item);
                cell.setUseAscender(true);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                table.addCell(cell);
            }
        }

        // Widths are scaled so they sum to 100. For the mode 1 tracking table, 11, 8, 5, 6, 7 and
        // 4 sum to 41, so the first column gets about 26.8. If all widths are zero, setWidths is
        // skipped and the columns stay equal.
        int widthSum = 0;
        for (Column column : columns) {
            widthSum += column.getWidth();
        }

        if (widthSum > 0) {
            float ratio = 100f / widthSum;
            float[] relativeWidths = new float[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                relativeWidths[i] = columns.get(i).getWidth() * ratio;
            }
            table.setWidths(relativeWidths);
        }

        // table body cell
        PdfPCell cellStyle = createDataCell();
        // Rewinds before fetching so every record is read even when the cursor has already been
        // moved, as it has in outputBody after append.
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow record = dataSet.current();
            for (Column column : columns) {
                column.setRecord(record);
                // Number columns are reformatted with up to four decimals, so 12.50 becomes "12.5"
                // and 0 becomes "0". The cast requires the raw value to be a Double.
                String value = column.getValue().toString();
                if (column instanceof NumberColumn) {
                    value = Utils.formatFloat("#.####", (double) column.getValue());
                }
                // Number cells are blanked for virtual-goods lines only when the record's CorpNo_
                // is one of the listed codes and verifyVirtual is true.
                boolean isCustom = "181018".equals(record.getString("CorpNo_"))
                        || "181029".equals(record.getString("CorpNo_"))
                        || "222012".equals(record.getString("CorpNo_"))
                        || "181013".equals(record.getString("CorpNo_"))
                        || "171010".equals(record.getString("CorpNo_"));
                if (isCustom && record.getBoolean("verifyVirtual")
                        && Lang.as("虚拟商品").equals(record.getString("Class1_"))
                        && column instanceof NumberColumn) {
                    value = "";
                }
                // ShowNull blanks every number cell of the record, while ZeroShowNull blanks only
                // those whose formatted text is "0".
                if (record.hasValue("ShowNull") && column instanceof NumberColumn) {
                    value = "";
                }
                if (record.hasValue("ZeroShowNull") && "0".equals(value) && column instanceof NumberColumn) {
                    value = "";
                }
                // Remarks use 11-point red text for corps where CorpConfig enables it. Other cells
                // use 10-point text that turns red once recNo reaches 15, or 9 when isModeTwo is
                // set.
                if (CorpConfig.pdfRemarkShowRed(record.getString("CorpNo_")) && "Remark_".equals(column.getCode())) {
                    cellStyle.setPhrase(new Paragraph(value, font11_red));
                } else {
                    cellStyle.setPhrase(
                            new Paragraph(value, dataSet.recNo() < (isModeTwo ? 9 : 15) ? font10 : font10_red));
                }
                // Columns without an alignment are centred. The code check is a substring test
                // against the joined list, so PartCode_, Desc_Spec_, Desc_ and Spec_ are forced
                // left.
                String align = column.getAlign() == null ? "center" : column.getAlign();
                if ("PartCode_;Desc_Spec_;Desc_;Spec_".contains(column.getCode())) {
                    align = "left";
                }
                switch (align) {
                    case "left":
                        cellStyle.setHorizontalAlignment(Element.ALIGN_LEFT);
                        break;
                    case "right":
                        cellStyle.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        break;
                    default:
                        cellStyle.setHorizontalAlignment(Element.ALIGN_CENTER);
                        break;
                }
                // An image cell replaces the text cell only when the record's PDFImageUrl_ is
                // non-empty. The URL is converted by ImageConfig with 200, then loaded and scaled
                // to the configured size. A load failure propagates out of this method.
                if ("PDFImageUrl_".contains(column.getCode())) {
                    String imageUrl = record.getString("PDFImageUrl_");
                    if (!"".equals(imageUrl)) {
                        ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                        imageUrl = imageConfig.getAliOSSLitimg(imageUrl, 200);
                        Image image = Image.getInstance(imageUrl);
                        image.scaleAbsolute(getImgWidth(), getImgHeight());
                        PdfPCell pdfPCell = new PdfPCell(image, isFit());// 图片位置
                        pdfPCell.setPaddingLeft(1);
                        pdfPCell.setPaddingRight(1);
                        pdfPCell.setPaddingTop(1);
                        pdfPCell.setPaddingBottom(1);
                        table.addCell(pdfPCell);
                    } else {
                        table.addCell(cellStyle);
                    }
                } else {
                    table.addCell(cellStyle);
                }
            }
            // When enabled, a non-empty remark also gets its own left-aligned row spanning all
            // columns. Colspan is reset to 1 afterwards so the next record's cells occupy single
            // columns again.
            if (isShowRemarkChild() && !"".equals(record.getString("Remark_"))) {
                cellStyle.setColspan(columns.size());
                cellStyle.setPhrase(new Paragraph(record.getString("Remark_"), font10));
                cellStyle.setHorizontalAlignment(Element.ALIGN_LEFT);
                cellStyle.setMinimumHeight(getBodyCellMinimumHeight());
                table.addCell(cellStyle);
                cellStyle.setColspan(1);
            }
        }
        return table;
    }

    /**
     * Empty, so outputBody adds nothing between a record table and its foot.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    /**
     * Builds the per-record foot: a 10:90 row holding a red bold label and the record's PRemark,
     * then two blank full-width boxed rows 28 points high. Any error is rethrown unchecked as
     * ExceptionConverter.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        try {
            PdfPTable table = new PdfPTable(2);
            Font f10 = new Font(getChineseFont(), 10, Font.BOLD, BaseColor.RED);
            table.setWidthPercentage(100);
            table.setTotalWidth(100);
            table.setWidths(new int[] { 10, 90 });

            PdfPCell cell = new PdfPCell();
            // The label has only a left border and the value only top, bottom and right borders,
            // so together they draw one box.
            cell.setBorder(Rectangle.LEFT);
            cell.setMinimumHeight(28);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setPaddingTop(8);
            cell.setRowspan(1);
            cell.setPhrase(new Paragraph(Lang.as("工艺流程："), f10));
            table.addCell(cell);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.RIGHT);
            cell2.setMinimumHeight(28);
            cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell2.setPaddingTop(4);
            cell2.setRowspan(1);
            // dataSet here is the one-row set from outputBody, so PRemark comes from that record.
            cell2.setPhrase(new Paragraph(dataSet.getString("PRemark"), this.getFont10()));
            table.addCell(cell2);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(Rectangle.BOX);
            cell31.setMinimumHeight(28);
            cell31.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell31.setPaddingTop(1);
            cell31.setColspan(2);
            table.addCell(cell31);

            table.addCell(cell31);
            return table;
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Prints to standard error the character count of a fixed text after it passes through
     * Lang.as.
     */
    public static void main(String[] args) {
        System.err.println(Lang.as("阿萨德拉开距离了解卡斯柯来得及阿萨德拉开距离了解卡斯柯来得及阿萨德拉开距离了解卡斯柯来得及阿萨德拉开距离了解卡").length());
    }

    /**
     * Runs as the page-end event. It draws a three-column order header (order number, red remark,
     * date) across the width between the margins, 40 points below the page top, then appends the
     * tracking tables for the current mode.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f10_red = new Font(getChineseFont(), 10, Font.NORMAL, BaseColor.RED);
            // The head comes from the data set outputBody last put on the template. Each of those
            // copies the same source head, so every page shows the same order fields.
            DataRow head = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(3);
            table.getDefaultCell().setMinimumHeight(3);
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Widths 13, 20 and 25 give about 22, 34 and 43 percent of the usable width.
            table.setWidths(new int[] { 13, 20, 25 });

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setColspan(1);
            cell2.setPadding(1);
            cell2.setPaddingTop(20 * 1f);
            cell2.setPhrase(new Paragraph(String.format(Lang.as("订单编号：%s"), head.getString("TBNo_")), f10));
            table.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(-1);
            cell3.setColspan(1);
            cell3.setPadding(1);
            cell3.setPaddingTop(20 * 1f);
            cell3.setPhrase(new Paragraph(String.format(Lang.as("订单备注：%s"), head.getString("Remark_")), f10_red));
            table.addCell(cell3);

            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(-1);
            cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell4.setColspan(1);
            cell4.setPadding(1);
            cell4.setPaddingTop(20 * 1f);
            cell4.setPhrase(new Paragraph(String.format("下单/出货日期：%s", head.getString("Date_")), f10));
            table.addCell(cell4);
            // The row range covers the single header row. It is written at an absolute position
            // with the left margin as x, apart from the document flow.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 40f, writer.getDirectContent());

            createFooterTable(document);
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Process names go into a fresh data set under the key that matches the first column's code.
     * Only that column gets text; the other columns have no field set in these rows.
     */
    private void createFooterTable(Document document) throws DocumentException, IOException {
        List<Column> column = null;
        List<String> rows = null;
        // Mode 1 has six columns with widths summing to 41 and 17 process rows. Every other mode
        // first gets eight columns with widths summing to 46 and six rows.
        if (mode == 1) {
            column = List.of(
                    new StringColumn(Lang.as("生产工艺"), Lang.as("生产工艺"), 11),
                    new StringColumn("加工/时间", "加工/时间", 8),
                    new StringColumn(Lang.as("发出"), Lang.as("发出"), 5),
                    new StringColumn(Lang.as("收回"), Lang.as("收回"), 6),
                    new StringColumn(Lang.as("采购"), Lang.as("采购"), 7),
                    new StringColumn(Lang.as("数量"), Lang.as("数量"), 4));
            rows = List.of("切/车", "油压/铸造", "钻孔/雕刻", "溜光/回火",
                    "抛光/电拋", "腐蚀/打标", Lang.as("压弯"), Lang.as("烧焊"), Lang.as("接半成品"), Lang.as("电镀"),
                    Lang.as("滴胶"), Lang.as("粘钻"), Lang.as("粘贝"), Lang.as("接成品"), Lang.as("尾数"), Lang.as("不良"),
                    Lang.as("报废"));
        } else {
            column = List.of(
                    new StringColumn(Lang.as("生产工艺"), Lang.as("生产工艺"), 11),
                    new StringColumn("加工/时间", "加工/时间", 8),
                    new StringColumn(Lang.as("公边"), Lang.as("公边"), 4),
                    new StringColumn(Lang.as("母边"), Lang.as("母边"), 4),
                    new StringColumn(Lang.as("公边"), Lang.as("公边"), 4),
                    new StringColumn(Lang.as("母边"), Lang.as("母边"), 4),
                    new StringColumn(Lang.as("采购"), Lang.as("采购"), 7),
                    new StringColumn(Lang.as("数量"), Lang.as("数量"), 4));
            rows = List.of("切/雕刻", "钻孔/CNC", "排版/开边", "排版/麻轮机",
                    "腐蚀/打标", Lang.as("压弯"));
        }
        DataSet ds = new DataSet();
        rows.forEach(item -> {
            ds.append().setValue(Lang.as("生产工艺"), item);
        });
        // Sets the minimum row height that createBodyTable reads for both header and body cells.
        setBodyCellMinimumHeight(26);
        // Header labels are red and a header row is present. In mode 1, rows with recNo 15 and
        // above get red text.
        document.add(this.createBodyTable(column, ds, true, false));
        // Only mode 2 adds the second table. It reuses ds after clear and passes isModeTwo, so it
        // has no header row, and of its 11 rows those with recNo 9 and above get red text.
        if (mode == 2) {
            rows = List.of("装订/整形", "排版/打面/拉底",
                    Lang.as("电抛"), Lang.as("清边"), Lang.as("激光焊"), Lang.as("电镀"),
                    "滴胶/粘钻", Lang.as("成品"), Lang.as("尾数"), Lang.as("不良"), Lang.as("报废"));
            ds.clear();
            column = List.of(new StringColumn(Lang.as("生产工艺"), Lang.as("生产工艺"), 11),
                    new StringColumn("1", "1", 8),
                    new StringColumn("2", "2", 8),
                    new StringColumn("3", "3", 8),
                    new StringColumn("4", "4", 7),
                    new StringColumn("5", "5", 4));
            rows.forEach(item -> {
                ds.append().setValue(Lang.as("生产工艺"), item);
            });
            document.add(this.createBodyTable(column, ds, true, true));
        }
    }
}
