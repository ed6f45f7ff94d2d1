/*
 * Renders a customer inquiry document as an A4 PDF by filling the hooks of AbstractTranReport. The
 * constructor fixes the page size, title and top margin, and initColumns declares the twelve body
 * columns. outputTableSum appends one totals row beneath the body, outputReportFoot returns the
 * closing remark and signature block, and onEndPage draws a header table on each page. Every hook
 * reads the same template DataSet: its body rows feed the item columns and the totals, and its
 * head row feeds every header and footer value.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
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

public class TranSTD_CX24_A4_01_Report extends AbstractTranReport {

    public TranSTD_CX24_A4_01_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("客户询价单"));
        // The top margin pushes the body down so that it starts below the header, which onEndPage
        // writes at absolute coordinates near the top of the page; if the header grows, this value
        // must grow with it or the two will overlap.
        getTemplate().setMarginTop(160);
        getTemplate().setPageWidth(210); // A4纸张宽度
        getTemplate().setPageHeight(297); // A4纸张高度
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The column order here sets the cell order that outputTableSum must follow: the summary
        // row puts its totals under ass_num_ (4th column) and amount_ (8th column).
        template.addColumn(new StringColumn("it_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"desc_", "spec_"}, Lang.as("品名规格"), 10).setAlign("left"));
        template.addColumn(new StringColumn("unit_", Lang.as("单位"), 4));
        template.addColumn(new StringColumn("ass_num_", Lang.as("单位量"), 4));
        template.addColumn(new StringColumn("ori_up_", Lang.as("单价"), 4));
        template.addColumn(new StringColumn("tax_rate_", Lang.as("税率"), 4));
        template.addColumn(new StringColumn("ex_rate_", Lang.as("汇率"), 4));
        template.addColumn(new StringColumn("amount_", Lang.as("成本"), 4));
        template.addColumn(new StringColumn("currency_", Lang.as("币别"), 4));
        template.addColumn(new StringColumn("type_name_", Lang.as("类别"), 4));
        template.addColumn(new StringColumn("proc_name_", Lang.as("制程"), 6));
        template.addColumn(new StringColumn("remark_", Lang.as("备注"), 6).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // A single cell object is reconfigured and added again for the whole row, so a property
        // set before one addCell stays set for later ones; that is why colspan is put back to 1
        // right after the label.
        PdfPCell cell = createDataCell();

        // Totals ass_num_ and amount_ over the body rows of the template DataSet; the results are
        // read back with getDouble once run has finished.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("ass_num_", "amount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label spans the sequence column and the name/spec column, so the next cell lines up
        // with unit_.
        cell.setColspan(2);
        tableBody.addCell(cell);

        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // Total unit quantity, formatted with the pattern "#.##".
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("ass_num_")), getFont10()));
        tableBody.addCell(cell);

        // These three blanks sit under ori_up_, tax_rate_ and ex_rate_, so the next value lands in
        // the amount_ column.
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // Total cost, placed in the eighth column under amount_.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("amount_")), getFont10()));
        tableBody.addCell(cell);

        // These four blanks fill currency_, type_name_, proc_name_ and remark_, so the row spans
        // all twelve columns declared in initColumns.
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
        // Five columns: the first row holds one full-width remark cell, and the second row holds
        // the five signature labels side by side.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the footer block on a single page instead of letting it split across a page break.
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

        // One borderless cell is reused for all five labels; the top padding of 15 leaves blank
        // space above the signature line.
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

        // Only the creator and printer labels carry names from the head row; the audit, finance
        // and warehouse labels stay blank for signing.
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("create_name_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("print_name_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are created on each call from the shared Chinese base font; the title uses the
            // 16-point one.
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The table gets an absolute total width, page width minus the left and right margins,
            // because it is later written with writeSelectedRows at absolute coordinates: rows 0
            // up to (not including) 10, from the left margin, 20 units below the top edge of the
            // page.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            // Relative column weights out of 47: the title spans the first two (34/47), the page
            // label takes 11/47 and the total-page image takes the narrow 2/47.
            table.setWidths(new int[]{19, 15, 11, 2});
            PdfPCell cell;
            // 第一行 文档编号
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // The form code followed by the product's PDF system name, right-aligned across the
            // full width.
            cell.setPhrase(new Paragraph("STD-CX24-A4-01  " + MyConfig.product().pdfSysName(), f8));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);
            // 第二行 单据名称
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The company name from the head row is joined directly to the title set in the
            // constructor.
            cell.setPhrase(new Paragraph(head.getString("corp_name_") + getTemplate().getFileName(), f18));
            table.addCell(cell);
            // 第二行 页码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // On page 3 this gives "第3页  ,", and the total-page cell that follows sits immediately
            // to its right.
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
            // The barcode encodes the document number tb_no_ and is built as an image from the
            // writer's under-content layer, then placed in a cell that spans two columns and four
            // rows.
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
            // The minimum height of 12 keeps this row visible even when HeadRemark is empty, and
            // the bottom padding of 20 sets it apart from the summary lines below.
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            cell.setPaddingBottom(20);
            table.addCell(cell);
            // 第四行
            //客户：     产品型号：        版本号：    日期：
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(13);
            cell.setPaddingBottom(1);
            cell.setPaddingLeft(1);
            cell.setPaddingRight(1);
            // Customer, model code, quote version and document date; the extra top padding
            // separates this first summary line from the header rows above.
            String str = String.format(Lang.as("客户：%s      产品型号：%s      版本号：%s      日期：%s"), head.getString("cus_name_"),
                    head.getString("model_code_"), head.getString("quote_version_"), head.getFastDate("tb_date_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);
            // 第五行
            //总成本：     销售单价：          销售汇率：      销售金额：  年订单量：
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            str = String.format(Lang.as("总成本：%s      销售单价：%s      销售汇率：%s      销售金额：%s      年订单量：%s")
                    , head.getString("total_cost_"), head.getString("sale_ori_up_")
                    , head.getString("sale_ex_rate_"), head.getString("sale_amount_"), head.getString("year_ord_num_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);
            // 第六行
            //利润：      利润率：        人工成本：   人工占比：  管理费用： 管理占比：
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // "%%" prints a literal percent sign after each rate, so a profit_rate_ of "12.5"
            // appears as "利润率：12.5%".
            str = String.format(Lang.as("利润：%s      利润率：%s%%      人工成本：%s      人工占比：%s%%      管理费用：%s      管理占比：%s%%")
                    , head.getString("profit_")
                    , head.getString("profit_rate_")
                    , head.getString("labor_cost_")
                    , head.getString("labor_rate_")
                    , head.getString("manage_cost_")
                    , head.getString("manage_rate_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);
            // 第七行
            //材料成本：      材料占比：  材料耗损：  耗损率： 其他成本： 
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            str = String.format(Lang.as("材料成本：%s      材料占比：%s%%      材料耗损：%s      耗损率：%s%%      其他成本：%s")
                    , head.getString("material_cost_")
                    , head.getString("material_rate_")
                    , head.getString("loss_")
                    , head.getString("lose_rate_")
                    , head.getString("other_cost_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);
            // 第八行
            //材料加耗损：        材料加耗损占比：  出口费：    出口占比：
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            str = String.format(Lang.as("材料加耗损：%s      材料加耗损占比：%s%%      出口费：%s      出口占比：%s%%      ")
                    , head.getString("material_loss_cost_")
                    , head.getString("material_loss_rate_")
                    , head.getString("out_cost_")
                    , head.getString("out_rate_"));
            cell.setPhrase(new Paragraph(str, f10));
            table.addCell(cell);
            // 第九行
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
            // onEndPage cannot throw checked exceptions, so failures from setWidths or
            // Image.getInstance are rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }
}
