/*
 * Renders a material purchase requisition as an A4 PDF through the AbstractTranReport hooks. The
 * constructor sets the page size, title and top margin, and initColumns declares nine body
 * columns. outputTableSum adds a totals row for quantity and amount, outputReportFoot builds the
 * remark and signature block, and onEndPage draws the header on each page. The body rows and the
 * head row of the one template DataSet feed all of these.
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

public class TranSTD_FA24_A4_01_Report extends AbstractTranReport {

    public TranSTD_FA24_A4_01_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("料品请购单"));
        // The top margin keeps the body below the header that onEndPage places absolutely at the
        // top of the page, which here ends after three summary lines.
        getTemplate().setMarginTop(120);
        getTemplate().setPageWidth(210); // A4纸张宽度
        getTemplate().setPageHeight(297); // A4纸张高度
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Position matters: outputTableSum writes its totals under num_ (3rd column) and
        // ori_amount_ (6th column).
        template.addColumn(new StringColumn("it_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"desc_", "spec_"}, Lang.as("品名规格"), 14).setAlign("left"));
        template.addColumn(new NumberColumn("num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("unit_", Lang.as("单位"), 4));
        template.addColumn(new StringColumn("ori_up_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("ori_amount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("cw_code_", Lang.as("仓别"), 4));
        template.addColumn(new StringColumn("obj_name_", Lang.as("类型"), 4));
        template.addColumn(new StringColumn("remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // The same cell is reused for every addCell in the row, so any setting made on it carries
        // forward until it is changed again.
        PdfPCell cell = createDataCell();

        SumRecord sum = new SumRecord(getTemplate().dataSet());
        // Sums the quantity and amount fields across all body rows; the values are read after run.
        sum.addField("num_", "ori_amount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label covers the sequence column and the name/spec column.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);

        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("num_")), getFont10()));
        // colspan drops back to 1 before the quantity total is added, so the total fills only the
        // num_ column.
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Blanks under unit_ and ori_up_ move the amount total into the sixth column, ori_amount_.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // Total amount, formatted with the pattern "#.##".
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("ori_amount_")), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // One wide row carries FootRemark, followed by a row of five signature labels;
        // keepTogether stops the block from breaking across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell cell;

        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(String.format("%s", head.getString("FootRemark")), getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);

        // A single borderless cell is reused for the five labels; only the creator and printer
        // labels take values from the head row.
        cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_LEFT);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(15);

        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("create_name_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("print_name_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute width, so the table width is set to the page
            // width minus both side margins, which lines the header up with the body. The table is
            // drawn from the left margin, 20 units below the top of the page.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // Weights 19:15:11:2 give the title two columns and leave a narrow last column for the
            // total-page image.
            table.setWidths(new int[]{19, 15, 11, 2});
            PdfPCell cell;
            // 第一行 文档编号
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("STD-FA24-A4-01  " + MyConfig.product().pdfSysName(), f8));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);
            // 第二行 单据名称
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            // Company name followed by the title set in the constructor.
            cell.setPhrase(new Paragraph(head.getString("corp_name_") + getTemplate().getFileName(), f18));
            table.addCell(cell);
            // 第二行 页码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // For page 2 the label reads "第2页  ,", with the total-page image in the next cell.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            // 第二行 总页数
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);
            // 第二行 条码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(4);
            // Builds a Code 128 barcode of tb_no_ as an image from the under-content layer and
            // places it in a cell spanning two columns and four rows.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("tb_no_"));
            code128.setBarHeight(14);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);
            // 第三行 表头备注
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setMinimumHeight(12);
            // The minimum height keeps this row present when HeadRemark is empty, and the bottom
            // padding opens a gap before the summary lines.
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            cell.setPaddingBottom(20);
            table.addCell(cell);
            
            // 第四行
            //供应商：     日期：    仓别：     管理编号：
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(13);
            cell.setPaddingBottom(1);
            cell.setPaddingLeft(1);
            cell.setPaddingRight(1);
            // Supplier, document date, warehouse code and management number; the top padding
            // separates this line from the header rows above.
            String str = String.format(Lang.as("供应商：%s      日期：%s      仓别：%s      管理编号：%s"), head.getString("sup_name_"),
                    head.getFastDate("tb_date_"), head.getString("wh_code_"), head.getString("manage_no_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);
            // 第五行
            //请购部门：       币别：  汇率：
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // Requesting department, currency and exchange rate, all read from the head row.
            str = String.format(Lang.as("请购部门：%s      币别：%s      汇率：%s")
                    , head.getString("dept_name_"), head.getString("currency_"), head.getString("exrate_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);
            // 第六行
            //备注说明： 
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            str = String.format(Lang.as("备注说明：%s")
                    , head.getString("remark_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);

            // 写入PDF文档
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            // Checked exceptions from building the table or the images are rethrown as iText's
            // unchecked ExceptionConverter, because onEndPage cannot declare them.
            throw new ExceptionConverter(e);
        }
    }
}
