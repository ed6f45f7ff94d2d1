/*
 * Renders a sales slip as a PDF on a fixed-size page. initColumns defines seven item columns read
 * from the template's data set, and outputTableSum appends a totals row under them.
 * outputReportFoot builds a five-column footer from the data set's head row, with account and
 * contact text and the names of the people who signed. onEndPage runs as each page is finished and
 * draws a header block at an absolute position near the top, with the company title, page
 * numbering, a Code 128 barcode of TBNo_ and the receiver's name, phone, address and remark. The
 * top margin set in the constructor keeps the body table clear of that header.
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

/** 售货单
 *
 */
public class TranBCReport3_181018 extends AbstractTranReport {

    public TranBCReport3_181018(HttpServletResponse response) {
        super(response);
        // Page size and the top margin are template settings; the large top margin is what keeps
        // the flowing body below the header that onEndPage writes at a fixed spot.
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(112);
        // The file name set here is reused by onEndPage as the suffix of the page title after the
        // head's CorpName_.
        getTemplate().setFileName(Lang.as("销售单"));
    }

    /**
     * The third argument of each column is its width (2, 20, 3, 3, 3, 3, 10), and the column order
     * fixes the cell sequence that outputTableSum has to follow; the description column joins
     * Desc_ and Spec_ in one cell.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // 序
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // 品名规格
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"},
                Lang.as("品名规格"), 20).setAlign("left"));
        // 数量
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        // 单位
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        // 单价
        template.addColumn(new NumberColumn("OutUP2_", Lang.as("单价"), 3));
        // 金额
        template.addColumn(new NumberColumn("OutUP2Amount", Lang.as("金额"), 3));
        // 备注
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * Appends one totals row whose spans must add up to the seven columns from initColumns: a
     * label over 2, the Num_ total, blanks for unit and unit price, the OutUP2Amount total and a
     * blank for the remark, giving 2+1+1+1+1+1 = 7.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // SumRecord totals Num_ and OutUP2Amount over every row of the template's data set; run()
        // computes the totals that getDouble reads below.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OutUP2Amount"});
        sum.run();
        // One cell object is reconfigured before each addCell, so an alignment set earlier carries
        // over until changed, and the colspan goes back to 1 after the two-column label.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Empty cells keep the unit and unit-price columns in place so the amount total lands
        // under the amount column.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OutUP2Amount")), getFont10()));

        cell.setColspan(1);
        tableBody.addCell(cell);
        // Last blank fills the remark column and completes the row.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * The table is kept together so the footer is not split across pages; all names come from the
     * head row of the passed data set.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell1.setBorder(Rectangle.UNDEFINED);
        cell1.setPaddingTop(2);
        // A span of 5 makes the account and phone text take the whole first row.
        cell1.setColspan(5);
        cell1.setPhrase(new Paragraph(
                Lang.as("免费帐号：工行 6222  0000  0000  000  0000      农行 6228  0000  0000  0000  000  户名：李四\n")
                        + Lang.as("查询电话：400 000 0000     010—0000000"), getFont10()));
        table.addCell(cell1);

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(4);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setPaddingTop(2);
        cell2.setColspan(2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell2);
        // cell2 is reused: spans 2 + 2 + 1 for maker (AppUser_), salesperson (SalesName) and the
        // empty warehouse label fill the second row's five columns.
        cell2.setColspan(2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cell2);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("仓库："), getFont10()));
        table.addCell(cell2);

        return table;
    }

    /**
     * Builds the header as a four-column table and writes it straight onto the page, so it appears
     * on every page apart from the body flow; any exception from widths, images or the barcode is
     * wrapped in ExceptionConverter because this override declares no checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 20, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // tableRows is used as the column count, so a colspan of tableRows fills a whole row.
            int tableRows = 4;
            PdfPTable table = new PdfPTable(tableRows);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs a total width; it is the page width minus the template's
            // left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            int[] widths = new int[]{19, 15, 13, 2};
            table.setWidths(widths);

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(
                    new Paragraph("BC106-L2   " + MyConfig.product().pdfSysName() + " 010-00000000", f8_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(tableRows);
            table.addCell(cell);

            // The title spans columns 1-2 over two rows, so the following cells go into columns
            // 3-4 until that rowspan ends.
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(4);
            cell2.setColspan(2);
            cell2.setRowspan(2);
            cell2.setMinimumHeight(20);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(Rectangle.UNDEFINED);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page label and the image from getTotalPage sit side by side in columns 3 and 4
            // of the second row.
            cell13.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell13);

            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(Rectangle.UNDEFINED);
            cell41.setRight(0);
            table.addCell(cell41);

            // The barcode cell takes columns 3-4 of rows 3-4: beside the second half of the title,
            // then beside the receiver cell added next.
            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(Rectangle.UNDEFINED);
            cell51.setColspan(2);
            cell51.setRowspan(2);

            // The under-content layer only serves as the canvas for building the barcode image;
            // null bar and text colours leave the defaults.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12f);
            // 生成图片
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell51.setImage(image);
            table.addCell(cell51);

            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(Rectangle.UNDEFINED);
            cell61.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell61.setColspan(2);
            cell61.setMinimumHeight(2);
            cell61.setPhrase(new Paragraph(
                    String.format(Lang.as("收货客户：%s　%s"), head.getString("RecName_"), head.getString("Tel1_")), f10));
            table.addCell(cell61);

            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(Rectangle.UNDEFINED);
            cell71.setColspan(tableRows);
            cell71.setPaddingTop(2);
            cell71.setMinimumHeight(2);
            cell71.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell71);

            PdfPCell cell81 = new PdfPCell();
            cell81.setColspan(tableRows);
            cell81.setBorder(Rectangle.UNDEFINED);
            cell81.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell81);

            // Rows 0 to 9 are requested, which covers all six rows built here; the table's
            // top-left corner goes at the left margin, 20 units below the page top, on the direct
            // content layer.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }

    }

}
