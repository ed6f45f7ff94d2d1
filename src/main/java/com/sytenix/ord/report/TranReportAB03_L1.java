/*
 * Builds a printable PDF warehouse-entry notice from a DataSet on a fixed page layout. The
 * constructor sets the page size and margins, and initColumns declares fourteen columns.
 * createBodyTable draws a two-row header and then one row per record. outputReportFoot adds a
 * quantity total and a signature block, and onEndPage draws the title, page number, barcode and
 * supplier details near the top of the page. createBodyTable depends on the exact order of columns
 * from initColumns: it prints declared columns 2–13 first and columns 0 and 1 last.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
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

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * Page template, fonts and the total-page image come from AbstractTranReport; this class only
 * supplies layout and content.
 */
public class TranReportAB03_L1 extends AbstractTranReport {

    /**
     * Used only to record a failure to set the footer column widths.
     */
    private static final Logger log = LoggerFactory.getLogger(TranReportAB03_L1.class);

    /**
     * Top margin of 100 leaves room for the block that onEndPage draws near the top edge.
     */
    public TranReportAB03_L1(HttpServletResponse response) {
        super(response);
        // 定义标题
        getTemplate().setFileName(Lang.as("进仓通知单"));
        // 首页开始坐标距离页顶100
        getTemplate().setMarginTop(100);
        // 页宽216
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(279);
        getTemplate().setMarginBottom(10f);
        getTemplate().setMarginLeft(18);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Order here is positional: createBodyTable moves these first two columns to the far right
        // and shifts the other twelve two places left.
        template.addColumn(new StringColumn("null", Lang.as("实收数\n仓库签收"), 8));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
        // NumberColumn values are cast to Double when rows are printed, so It_ and Num_ must yield
        // Double values.
        template.addColumn(new NumberColumn("It_", Lang.as("序"), 3));
        template.addColumn(new StringColumn("PurNo_", Lang.as("采购单号"), 12));
        template.addColumn(new StringColumn("PurIt_", Lang.as("序"), 3));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 11));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 5));
        template.addColumn(new StringColumn("StContName_", Lang.as("仓管员"), 7));
        template.addColumn(new StringColumn("null", Lang.as("抽样数"), 6));
        template.addColumn(new StringColumn("null", Lang.as("允收"), 5));
        template.addColumn(new StringColumn("null", Lang.as("特采"), 5));
        template.addColumn(new StringColumn("null", Lang.as("拒收"), 5));
        template.addColumn(new StringColumn("null", Lang.as("品保签名"), 5));
    }

    @Override
    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet)
            throws DocumentException, IOException {
        Font font10 = new Font(super.getChineseFont(), 10, Font.NORMAL);

        // One table column per declared column; the index remapping below assumes exactly the
        // fourteen from initColumns.
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);

        PdfPCell cell1 = new PdfPCell();
        cell1.setBorder(Rectangle.UNDEFINED);
        // The first header row spans 7 + 5 = 12 of the 14 columns, leaving two slots at its right
        // end.
        cell1.setColspan(7);
        cell1.setPadding(5.0f);
        cell1.setPaddingTop(0f);
        cell1.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        cell1.setPhrase(new Paragraph(Lang.as("囗特急件      囗急件      囗普件"), font10));
        table.addCell(cell1);

        PdfPCell cell2 = new PdfPCell();
        cell2.setColspan(5);
        cell2.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell2.setPhrase(new Paragraph(Lang.as("检验结果"), font10));
        table.addCell(cell2);

        PdfPCell cell31 = new PdfPCell();
        cell31.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell31.setMinimumHeight(20f);

        // Headers are added in declared order. The first two, the receipt-signature and remark
        // columns, get rowspan 2, so they fill the two free slots of row one and reach down into
        // row two. The remaining twelve then fill row two under the spanned cells, matching the
        // data order below.
        for (Column column : columns) {
            // The same cell object serves every header, so its rowspan is reset each pass or one
            // rowspan of 2 would carry over to later headers.
            cell31.setRowspan(1);
            Paragraph item = new Paragraph(column.getName(), font10);
            cell31.setPhrase(item);
            cell31.setUseAscender(true);
            cell31.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            if (column.getName().contains(Lang.as("仓库签收")) || Lang.as("备注").equals(column.getName()))
                cell31.setRowspan(2);
            table.addCell(cell31);
        }

        // 计算单元格所占比率
        int widthSum = 0;
        for (Column column : columns)
            widthSum += column.getWidth();
        // With the declared widths the sum is 101, so ratio is 100/101 ≈ 0.99; if the sum is zero
        // the widths are left unset.
        if (widthSum > 0) {
            float ratio = 100 / (float) widthSum;
            float[] relativeWidths = new float[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                // Same remapping as the data rows: slot 0 takes column 2 (width 3 → ≈2.97) and
                // slot 12 takes column 0 (width 8 → ≈7.92), so the widths line up with the
                // reordered cells.
                if (i < 12)
                    relativeWidths[i] = (float) columns.get(i + 2).getWidth() * ratio;
                if (i == 12 || i == 13)
                    relativeWidths[i] = (float) columns.get(i - 12).getWidth() * ratio;
            }
            table.setWidths(relativeWidths);
        }

        PdfPCell cellStyle = createDataCell();

        // Rewinds before iterating so every record is printed even if the data set was read
        // earlier.
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow record = dataSet.current();
            for (int i = 0; i < columns.size(); i++) {
                //进仓通知单排版，调整index
                int j = 0;
                // Example: i = 0 gives j = 2 (It_), i = 11 gives j = 13, and i = 12 and 13 give j
                // = 0 and 1, putting the signature and remark columns last.
                if (i < 12) j = i + 2;
                if (i == 12 || i == 13) j = i - 12;
                columns.get(j).setRecord(record);
                String value = columns.get(j).getValue().toString();
                if (columns.get(j) instanceof NumberColumn)
                    value = Utils.formatFloat("#.####", ((Double) columns.get(j).getValue()));
                cellStyle.setPhrase(new Paragraph(value, font10));

                // Alignment is set on every pass because cellStyle is shared by all data cells;
                // otherwise one cell's alignment would carry over to the next.
                String aling = columns.get(j).getAlign() == null ? "center" : columns.get(j).getAlign();
                // This is a substring test on the list, so any code found inside it, such as
                // "PartCode_" or "Spec_", is forced to the left.
                if("PartCode_;Desc_Spec_;Desc_;Spec_".contains(columns.get(j).getCode())){
                    aling = "left";
                }
                switch (aling) {
                    case "left":
                        cellStyle.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
                        break;
                    case "right":
                        cellStyle.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
                        break;
                    default:
                        cellStyle.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
                        break;
                }
                // When the column code is contained in "PDFImageUrl_", a non-empty URL is loaded
                // as a 30×30 image; an empty URL falls back to the text cell.
                if ("PDFImageUrl_".contains(columns.get(j).getCode())) {
                    String imageUrl = record.getString("PDFImageUrl_");
                    if (!"".equals(imageUrl)) {
                        Image image = Image.getInstance(imageUrl);
                        image.scaleAbsolute(30f, 30f);
                        table.addCell(image);
                    } else {
                        table.addCell(cellStyle);
                    }
                } else
                    table.addCell(cellStyle);
            }
        }
        return table;
    }

    /**
     * Left empty so no sum row is added to the body; the quantity total appears in the footer
     * instead.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font font8 = new Font(super.getChineseFont(), 8, Font.NORMAL);
        // Seven columns: six label cells spanning two rows, plus a seventh column split into a
        // purchasing label above and the approving user below.
        PdfPTable table = new PdfPTable(7);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        //保持位于同一页
        table.setKeepTogether(true);
        // Header fields come from the dataSet argument, while the total below is computed over the
        // template's data set.
        DataRow head = dataSet.head();
        // Seven relative widths for seven columns; a count that does not match makes iText throw
        // DocumentException.
        try {
            // 设定7列的宽度
            table.setWidths(new float[]{12.5f, 12.5f, 2.9f, 3.1f, 13f, 10f, 8.6f});
        } catch (DocumentException e) {
            // On failure the footer is still built with default equal widths.
            log.error(e.getMessage(), e);
        }
        // Adds up Num_ across all rows; the result is formatted with the same "#.####" pattern as
        // the body.
        SumRecord sum = new SumRecord(getTemplate().dataSet()); //使用工具类计算合计
        sum.addField("Num_");
        sum.run();
        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell1.setPaddingBottom(2.0f);
        //行列合并单元格
        cell1.setColspan(1);
        // Rowspan 2 lets the six label cells cover both footer rows, so only column seven takes a
        // second row.
        cell1.setRowspan(2);
        cell1.setPhrase(new Paragraph(Lang.as("验后暂收"), getFont10()));
        table.addCell(cell1);//第一列

        cell1.setPhrase(new Paragraph(Lang.as("生效人员"), getFont10()));
        table.addCell(cell1);//第二列

        cell1.setPhrase(new Paragraph(Lang.as("汇总"), getFont10()));
        table.addCell(cell1);//第三列

        cell1.setPhrase(new Paragraph(Utils.formatFloat("#.####", sum.getDouble("Num_")), getFont10()));
        table.addCell(cell1);//第四列

        cell1.setPhrase(new Paragraph(Lang.as("仓管员"), getFont10()));
        table.addCell(cell1);//第五列

        cell1.setPhrase(new Paragraph(Lang.as("品保"), getFont10()));
        table.addCell(cell1);//第六列

        // Removing the bottom border here and the top border below makes the purchasing label and
        // AppUser_ look like one box.
        cell1.setRowspan(1);
        cell1.setBorderWidthBottom(0f);
        cell1.setPhrase(new Paragraph(Lang.as("采购"), getFont10()));
        table.addCell(cell1);//第七列第一行

        cell1.setBorderWidthBottom(0.5f);
        cell1.setBorderWidthTop(0f);
        cell1.setPhrase(new Paragraph(head.getString("AppUser_"), getFont10()));
        table.addCell(cell1);//第七列第二行

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
        cell2.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setPaddingBottom(2.0f);
        cell2.setColspan(7);
        cell2.setPhrase(new Paragraph(Lang.as("缺失说明："), getFont10()));
        table.addCell(cell2);

        // cell2 is reused, so this 8-unit top padding also applies to the last row added below.
        cell2.setPaddingTop(8.0f);
        String text = "備註:1.採購人員於收料時核對資料/數量是否正確.   \n           2.品質判定與檢驗記錄由品檢人員填寫.    \n           3.此表只記結果,如有缺失於缺失說明欄記錄,並針對需有相關尺寸品質記錄部份由品管另行記錄之.\n";
        cell2.setPhrase(new Paragraph(text, font8));
        table.addCell(cell2);

        // Printed in small type as a full-width borderless final row.
        text = "TQ15-1(第一版)  第一聯(白)品管存檔    第二聯(粉紅)採購存檔     第三聯(黃)財務存檔      第四聯財務(綠)廠商存檔     第五聯(藍)倉庫存檔   存檔期限:正常為一年";
        cell2.setPhrase(new Paragraph(text, font8));
        table.addCell(cell2);
        return table;
    }

    /**
     * Any exception is wrapped in iText's unchecked ExceptionConverter, because this page hook
     * cannot throw checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(super.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(super.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(super.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(super.getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            // 打印页码
            {
                // Four columns with relative widths 19:15:13:2, stretched to the width between the
                // left and right margins.
                PdfPTable table = new PdfPTable(4);
                table.getDefaultCell().setMinimumHeight(5f);
                table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
                // 设定每列的宽度
                table.setWidths(new int[]{19, 15, 13, 2});

                PdfPCell cell1 = new PdfPCell();
                cell1.setPaddingTop(0.0f);
                cell1.setBorder(Rectangle.UNDEFINED);
                cell1.setPhrase(new Paragraph("AB03-L1  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8_1));
                cell1.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
                //行列合并单元格
                cell1.setColspan(4);
                table.addCell(cell1);

                PdfPCell cell2 = new PdfPCell();
                cell2.setBorder(Rectangle.UNDEFINED);
                cell2.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
                cell2.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                cell2.setColspan(2);
                // The title spans columns 1–2 and rows two to four, while the page number,
                // total-page image and barcode fill columns 3–4.
                cell2.setRowspan(3);
                cell2.setPhrase(new Paragraph(getTemplate().getFileName(), f18));
                table.addCell(cell2);

                PdfPCell cell13 = new PdfPCell();
                cell13.setBorder(Rectangle.UNDEFINED);
                cell13.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
                cell13.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
                // Shows the current page number; the total page count is shown as a separate image
                // in the next cell.
                cell13.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
                table.addCell(cell13);

                PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
                cell41.setBorder(Rectangle.UNDEFINED);
                cell41.setRight(0);
                table.addCell(cell41);

                PdfPCell cell51 = new PdfPCell();
                cell51.setBorder(Rectangle.UNDEFINED);
                cell51.setColspan(2);
                // Covers columns 3–4 of rows three and four, directly beneath the page-number
                // cells.
                cell51.setRowspan(2);

                //条形码
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                // The document number TBNo_ is encoded as a Code 128 barcode with a bar height of
                // 11.
                code128.setCode(head.getString("TBNo_"));
                code128.setBarHeight(11);
                Image image = code128.createImageWithBarcode(cb, null, null);
                cell51.setImage(image);
                table.addCell(cell51);

                PdfPCell cell7 = new PdfPCell();
                cell7.setBorder(Rectangle.UNDEFINED);
                cell7.setColspan(4);
                cell7.setPadding(1.0f);
                String text = String.format(Lang.as("发货单位：%s　日期：%s　"), head.getString("SupName_"), head.getFastDate("TBDate_"));
                cell7.setPhrase(new Paragraph(text, f10));
                table.addCell(cell7);

                PdfPCell cell11 = new PdfPCell();
                cell11.setColspan(4);
                cell11.setPadding(1.0f);
                cell11.setPaddingTop(5.0f);
                cell11.setBorder(Rectangle.UNDEFINED);
                cell11.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
                table.addCell(cell11);

                // Rows 0 up to 9 (exclusive) cover all six rows built here; the table is drawn on
                // the page's direct content 10 units below the top edge, starting at the left
                // margin.
                table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 10, writer.getDirectContent());
            }
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
