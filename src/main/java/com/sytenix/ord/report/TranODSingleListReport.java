/*
 * Renders a landscape PDF schedule sheet: each detail row becomes one table row with a sequence
 * number, a product image, a description, a remark, a quantity and nine process columns. The page
 * header is drawn separately at a fixed position. outputBody repeats the whole body table
 * ReportNum_ times on separate pages. Each copy is built by createBodyTable, which walks the data
 * set from its first row. onEndPage writes the company/title line and the order number, order
 * remark and date line above the body, into the top margin the constructor reserves.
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

public class TranODSingleListReport extends AbstractTranReport {

    /**
     * The top margin of 53 leaves room for the header table that onEndPage draws about 20 points
     * below the top edge. The image width and height are later applied with scaleAbsolute to every
     * product picture, and setFit(false) is passed to each image cell.
     */
    public TranODSingleListReport(HttpServletResponse response) {
        super(response);

        getTemplate().setMarginTop(53f);

        getTemplate().setBroadwise(true);
        getTemplate().setFileName(Lang.as("排单表"));
        getTemplate().setMarginLeft(5f);
        getTemplate().setMarginRight(5f);
        setImgWidth(77.2f);
        setImgHeight(80);
        setFit(false);
    }

    /**
     * Column widths are relative weights, not fixed sizes. They total 95 here (2+9+8+18+4 plus
     * nine process columns of 6), and createBodyTable turns them into percentages. The index order
     * matters, because createBodyTable treats index 5 onward, Process1 to Process9, differently
     * from the first five columns.
     */
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PDFImageUrl_", Lang.as("图片"), 9));
        template.addColumn(new StringColumn("Desc_", Lang.as("编号"), 8).setAlign("left"));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 18).setAlign("center"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Process1", "切/车", 6));
        template.addColumn(new StringColumn("Process2", "钻孔/平雕", 6));
        template.addColumn(new StringColumn("Process3", "抛光/溜光", 6));
        template.addColumn(new StringColumn("Process4", Lang.as("压弯"), 6));
        template.addColumn(new StringColumn("Process5", "腐蚀/打标", 6));
        template.addColumn(new StringColumn("Process6", Lang.as("烧焊"), 6));
        template.addColumn(new StringColumn("Process7", Lang.as("接链"), 6));
        template.addColumn(new StringColumn("Process8", Lang.as("电镀"), 6));
        template.addColumn(new StringColumn("Process9", "滴胶/粘钻/黑片", 6));
    }

    @Override
    public void outputBody(Document doc, DataSet dataSet) throws DocumentException, IOException {
        // When ReportNum_ is 0 or negative, nothing is added to the document.
        for (int i = 0; i < dataSet.head().getInt("ReportNum_"); i++) {
            // Each pass rebuilds the table from the same data set, and createBodyTable rewinds it
            // with first().
            getTemplate().setDataSet(dataSet);
            PdfPTable tableBody = createBodyTable(getTemplate().getColumns(), dataSet);
            outputTableSum(tableBody);
            doc.add(tableBody);

            // The foot table and the page break are only added between copies. For ReportNum_ = 3,
            // copies 0 and 1 are each followed by a new page, and copy 2 ends the body with no
            // break.
            if (i != dataSet.head().getInt("ReportNum_") - 1) {
                PdfPTable tableSum = this.outputReportFoot(dataSet);
                if (tableSum != null) {
                    doc.add(tableSum);
                }
                doc.newPage();
            }
        }
    }

    @Override
    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet) throws DocumentException, IOException {
        // Builds one table with one column per template column: a header row of column names, then
        // one row per data row. Number columns are formatted, the Remark_ text can be shown in red
        // for some companies, images are loaded for the picture column, and process columns are
        // wrapped in nested tables.
        PdfPTable tableBody = new PdfPTable(columns.size());
        tableBody.setWidthPercentage(100);
        tableBody.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The first row is marked as a header, so iText repeats the column names when the table
        // breaks across pages.
        tableBody.setHeaderRows(1);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setMinimumHeight(getBodyCellMinimumHeight());

        // 表头
        if (!isShowBorder()) {
            cell.setBorder(Rectangle.NO_BORDER);
        }
        // The same header cell object is reused for each name, because iText copies the cell when
        // it is added.
        for (Column col : columns) {
            Paragraph paragraph = new Paragraph(col.getName(), this.getFont10());
            cell.setPhrase(paragraph);
            cell.setUseAscender(true);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            tableBody.addCell(cell);
        }

        // 字段宽度
        int sumColumnWidth = 0;
        for (Column col : columns) {
            sumColumnWidth += col.getWidth();
        }
        // Each weight is scaled so the widths sum to 100. With a total of 95 the factor is about
        // 1.0526, so It_ (weight 2) gets about 2.11 and Remark_ (weight 18) about 18.95. A zero
        // total keeps iText's equal widths.
        if (sumColumnWidth > 0) {
            float factor = 100 / (float) sumColumnWidth;
            float cols[] = new float[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                cols[i] = factor * columns.get(i).getWidth();
            }
            tableBody.setWidths(cols);
        }

        // 表体
        dataSet.first();
        // fetch advances the cursor and returns false after the last row, so an empty data set
        // yields a table with only the header row.
        while (dataSet.fetch()) {
            DataRow current = dataSet.current();
            // 表行插入数据
            for (int i = 0; i < columns.size(); i++) {
                // 创建单元格
                PdfPCell cell2 = this.createDataCell();
                // 明细设置
                columns.get(i).setRecord(current);
                String contentValue = columns.get(i).getValue().toString();

                if (columns.get(i) instanceof NumberColumn) {
                    // Number columns replace the string value with at most four decimals: 2.5
                    // prints as "2.5" and 3.0 as "3". getValue is cast to Double, so it must hold
                    // a Double for number columns.
                    contentValue = Utils.formatFloat("#.####", (Double) columns.get(i).getValue());
                }
                // The red 11-point font is applied only to the Remark_ column, and only when
                // CorpConfig.pdfRemarkShowRed returns true for that row's CorpNo_. The check is
                // made per row.
                if (CorpConfig.pdfRemarkShowRed(current.getString("CorpNo_")) && "Remark_".equals(columns.get(i).getCode())) {
                    cell2.setPhrase(new Paragraph(contentValue, new Font(getChineseFont(), 11, Font.NORMAL, BaseColor.RED)));
                } else {
                    cell2.setPhrase(new Paragraph(contentValue, this.getFont10()));
                }
                String align = columns.get(i).getAlign() == null ? "center" : columns.get(i).getAlign();
                // A substring test against this list. Among the columns defined in initColumns
                // only Desc_ matches, and it is forced left whatever its own align says.
                if ("PartCode_;Desc_Spec_;Desc_;Spec_".contains(columns.get(i).getCode())) {
                    align = "left";
                }
                switch (align) {
                    case "left":
                        cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
                        break;
                    case "right":
                        cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        break;
                    default:
                        cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                        break;
                }

                // Indexes 5 and up are the process columns. Each value goes into a one-column
                // inner table as two rows: the first borderless and the second with top and right
                // borders, both with the same text. That works because addCell copies cell2 before
                // its border is changed.
                if (i > 4) {
                    PdfPTable table = new PdfPTable(1);
                    cell2.setBorder(Rectangle.NO_BORDER);
                    table.addCell(cell2);
                    cell2.setBorder(Rectangle.TOP | Rectangle.RIGHT);
                    table.addCell(cell2);
                    PdfPCell cell3 = new PdfPCell(table);

                    // The vertical offset of the inner table depends on whether the row has an
                    // image: -5 when PDFImageUrl_ is empty, 10 otherwise.
                    cell3.setPaddingTop("".equals(current.getString("PDFImageUrl_")) ? -5 : 10);
                    // Every process cell gets a bottom border, and only the last column also gets
                    // a right border.
                    cell3.setBorder(Rectangle.BOTTOM | (i == columns.size() - 1 ? Rectangle.RIGHT : Rectangle.NO_BORDER));
                    tableBody.addCell(cell3);
                } else {
                    // Among the first five columns, only the PDFImageUrl_ column passes this
                    // substring test. An empty URL leaves the plain text cell, which holds the
                    // empty value.
                    if ("PDFImageUrl_".contains(columns.get(i).getCode())) {
                        String url = current.getString("PDFImageUrl_");
                        if(!"".equals(url)){
                            ImageConfig ic = SpringBean.get(ImageConfig.class);
                            // The stored URL and the number 200 are passed through
                            // ImageConfig.getAliOSSLitimg before the picture is loaded.
                            url = ic.getAliOSSLitimg(url, 200);
                            // Image.getInstance loads the picture from the URL. A load failure
                            // throws out of createBodyTable and stops the whole report.
                            Image pic = Image.getInstance(url);
                            pic.scaleAbsolute(this.getImgWidth(), this.getImgHeight());
                            cell2 = new PdfPCell(pic, isFit());
                            cell2.setPaddingLeft(1);
                            cell2.setPaddingRight(1);
                            cell2.setPaddingTop(1);
                            cell2.setPaddingBottom(1);
                            tableBody.addCell(cell2);
                        } else {
                            tableBody.addCell(cell2);
                        }
                    } else {
                        tableBody.addCell(cell2);
                    }
                }
            }
        }
        return tableBody;
    }

    /**
     * Left empty here, so outputBody adds no totals row to this report.
     */
    public void outputTableSum(PdfPTable tableBody) {
    }

    /**
     * Returning null makes outputBody skip the foot table and only start a new page between
     * copies.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    /**
     * Draws the header onto the page with absolute coordinates, so it does not take part in the
     * document flow. It reads the head row from the template's data set, which outputBody sets
     * before adding any body table.
     */
    public void onEndPage(PdfWriter writer, Document doc) {

        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f10_red = new Font(getChineseFont(), 10, Font.NORMAL, BaseColor.RED);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(3);
            table.getDefaultCell().setMinimumHeight(5f);
            // The total width is the page width minus the left and right margins, which the
            // constructor sets to 5 each. This lets the 9:36:14 column weights span the printable
            // area.
            table.setTotalWidth(doc.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());

            // 宽度设置
            table.setWidths(new int[]{9, 36, 14});

            // 标题
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(3);
            cell.setPaddingBottom(2);
            // Title row spanning all three columns: CorpName_ directly followed by the template
            // file name.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);

            // 信息头
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("订单编号：%s"), head.getString("TBNo_")), f10));
            table.addCell(cell);

            // 备注
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setPadding(1);
            // The order remark uses the red 10-point font and sits in the wide middle column,
            // between the order number and the date.
            cell.setPhrase(new Paragraph(String.format(Lang.as("订单备注：%s"), head.getString("Remark_")), f10_red));
            table.addCell(cell);

            // 信息头
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(1);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format("下单/出货日期：%s", head.getString("Date_")), f10));
            table.addCell(cell);

            // 写入页面
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    doc.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // Any failure while building the header is rethrown as iText's unchecked
            // ExceptionConverter, because this method declares no checked exceptions.
            throw new ExceptionConverter(e);
        }
    }
}
