/*
 * Renders a sales slip PDF on a 210 by 279 page by filling the AbstractTranReport hooks.
 * initColumns maps body rows to item columns, outputTableSum appends their totals, and
 * outputReportFoot builds the sign-off strip. onEndPage redraws the order header on each page from
 * the data set's head row. That header is written at a fixed spot inside the top margin set in the
 * constructor, so the two must stay in step.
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

public class TranBC83_L1_Report extends AbstractTranReport {

    public TranBC83_L1_Report(HttpServletResponse resp) {
        super(resp);
        // 设置标题名称
        this.getTemplate().setFileName(Lang.as("销售单"));
        // The 97 top margin keeps the item table below the header that onEndPage writes near the
        // top edge; a taller header needs a larger margin.
        this.getTemplate().setMarginTop(97F);
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(279);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Seven columns with relative widths 2, 18, 3, 3, 3, 3 and 8; the totals row in
        // outputTableSum fills exactly these seven slots, so a column change needs matching
        // colspans there.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"),18));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("价格"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"),8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell is reused for the whole totals row, so alignment and colspan carry over to
        // later adds until they are reset.
        PdfPCell cell = this.createDataCell();
        // Only Num_ and OriAmount_ are totalled over the data set's rows, and both are formatted
        // with the "#.##" pattern before output.
        SumRecord sr = new SumRecord(this.getTemplate().dataSet());
        sr.addField("Num_", "OriAmount_");
        sr.run();
        String OriAmount = Utils.formatFloat("#.##", sr.getDouble("OriAmount_")); // 原币金额
        String Num = Utils.formatFloat("#.##", sr.getDouble("Num_")); // 总计数量
        // 第一行
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // Spanning 2 puts the label over the sequence and description columns, so the count that
        // follows lands under Num_.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Num, this.getFont10()));
        // Resetting to 1 makes the row total 2+1+1+1+1+1 = 7 columns; a leftover span of 2 would
        // overflow the seven-column table.
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Blanks fill the Unit_ and OriUP_ slots so the amount lands under OriAmount_; the final
        // blank fills Remark_.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(OriAmount, this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Four sign-off slots: audit and warehouse carry only a label, while sales and creator
        // take SalesName and AppUser_ from the head row.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps this one-row strip from being split across a page break.
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setPaddingTop(8F);
        cell2.setPaddingBottom(2F);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(Lang.as("仓库："), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell2);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f08 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f08__ = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head(); // 表头数据

            // 表头的主表
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5.0F);
            // Width is the page width less both side margins, split 19:15:13:2, which leaves a
            // narrow fourth column for the total-page image.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell cell01 = new PdfPCell();
            cell01.setPaddingTop(0F);
            cell01.setBorder(Rectangle.UNDEFINED);
            cell01.setPhrase(new Paragraph("BC83-L1  " + MyConfig.product().pdfSysName() + " 0000-00000000", f08__));
            cell01.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell01.setColspan(4);
            table.addCell(cell01);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            // Spanning columns 1 to 2 over two rows, the title sits beside the page number and
            // total-page cells in its first row and beside the barcode in its second.
            cell2.setColspan(2);
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Page number text, e.g. "第" + 2 + "页  ," on page 2; the image from getTotalPage()
            // follows in the next cell.
            cell1.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f08));
            table.addCell(cell1);

            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setRight(0F);
            table.addCell(cell4);

            PdfPCell cell超日期 = new PdfPCell();
            cell超日期.setBorder(Rectangle.UNDEFINED);
            cell超日期.setColspan(2);
            cell超日期.setRowspan(2);

            PdfContentByte cb = writer.getDirectContentUnder();//加条形码，前面是文本框，后面是条形码
            Barcode128 code128 = new Barcode128();  //生成条形码类
            // Code 128 barcode of the order number TBNo_ with bar height 12, built on the writer's
            // under-content layer.
            code128.setCode(head.getString("TBNo_"));   //设置条形码内容
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null); //创建条形码图形
            cell超日期.setImage(image);  //添加图形
            table.addCell(cell超日期);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setColspan(2);
            cell5.setPadding(1F);
            cell5.setPaddingTop(7F);
            // Only two columns wide because the barcode's second row fills columns 3 to 4 beside
            // it.
            String str5 = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　"), head.getString("CusName_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"));
            cell5.setPhrase(new Paragraph(str5, f10));
            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setColspan(4);
            cell6.setPadding(1F);
            // Set after setPadding, the -10 top padding holds and pulls this recipient line up
            // toward the settlement line.
            cell6.setPaddingTop(-10F);
            cell6.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　"), head.getString("RecName_"),
                    head.getString("Contact_"), head.getString("Tel1_")), f10));
            table.addCell(cell6);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setColspan(4);
            cell3.setPaddingTop(-10F);
            cell3.setPadding(1F);
            cell3.setPhrase(new Paragraph(String.format(Lang.as("客户地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell3);

            PdfPCell cell7 = new PdfPCell();
            cell7.setColspan(4);
            cell7.setPadding(1F);
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell7);

            // The row range 0 to 9 takes in all seven rows built here; the table is placed at the
            // left margin with its top 10 below the page's top edge.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception e) {
            // The override declares no checked exceptions, so font, image or barcode failures are
            // rethrown inside iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
