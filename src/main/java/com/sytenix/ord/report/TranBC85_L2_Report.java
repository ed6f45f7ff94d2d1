/*
 * Renders a sales slip PDF on a 216 by 139 page through the same AbstractTranReport hooks.
 * initColumns maps body rows to eight item columns, outputTableSum appends their totals, and
 * outputReportFoot adds a footer remark and a five-slot sign-off row. onEndPage redraws the order
 * header on each page from the data set's head row. That header is written at a fixed spot inside
 * the 110 top margin, so a taller header needs a larger margin.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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

public class TranBC85_L2_Report extends AbstractTranReport {

    public TranBC85_L2_Report(HttpServletResponse resp) {
        super(resp);
        // 设置标题名称
        this.getTemplate().setFileName(Lang.as("销售单"));
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
        // The 110 top margin keeps the items below the eight-row header from onEndPage; the 10
        // bottom margin leaves the rest of this short page for items.
        this.getTemplate().setMarginTop(110F);
        this.getTemplate().setMarginBottom(10f);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Eight columns with relative widths 2, 8, 18, 3, 3, 3, 3 and 8; the totals row must fill
        // the same eight slots, so a column change needs matching colspans.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PartCode_", Lang.as("商品编号"), 8));
        // Desc_ and Spec_ share one column under a single heading.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"),18));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"),8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        // Totals Num_ and OriAmount_ over every row of the data set; both are formatted with the
        // "#.##" pattern.
        SumRecord sr = new SumRecord(this.getTemplate().dataSet());
        sr.addField("Num_", "OriAmount_");
        sr.run();
        String OriAmount = Utils.formatFloat("#.##", sr.getDouble("OriAmount_")); // 原币金额
        String Num = Utils.formatFloat("#.##", sr.getDouble("Num_")); // 总计数量
        // 第一行
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // A span of 3 covers sequence, part code and description, so 3+1+1+1+1+1 = 8 and the count
        // lands under Num_.
        cell.setColspan(3);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Num, this.getFont10()));
        // Set once to 1; the reused cell keeps that span for every later add, so blanks sit under
        // Unit_ and OriUP_, the amount under OriAmount_ and the last blank under Remark_.
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(OriAmount, this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns: the first row is the FootRemark text spanning all five, and the second
        // holds the sign-off slots for audit, sales, printer, creator and print date.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the remark and sign-off rows together rather than split across pages.
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        PdfPCell cell1 = new PdfPCell();
        cell1.setColspan(5);
        cell1.setBorder(Rectangle.UNDEFINED);
        cell1.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        table.addCell(cell1);

        // This cell is reused for all five sign-off entries, so its padding applies to each unless
        // changed before an add.
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setPaddingBottom(2F);
        cell2.setPaddingTop(15F);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell2);
        // Because of that reuse, the -10 left padding affects only the date cell added after it,
        // nudging it left.
        cell2.setPaddingLeft(-10F);
        // The date is the current time when the footer is built, not the order date from the head
        // row.
        cell2.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), new Datetime()), getFont10()));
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
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Width is the page width less both side margins, split 19:15:13:2, with the narrow
            // fourth column holding the total-page image.
            table.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell cell01 = new PdfPCell();
            cell01.setPaddingTop(0F);
            cell01.setBorder(Rectangle.UNDEFINED);
            cell01.setPhrase(new Paragraph("BC85-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f08__));
            cell01.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell01.setColspan(4);
            table.addCell(cell01);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // Spans columns 1 to 2 over two rows; its second row sits beside the top of the
            // barcode.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Page number text, e.g. "第" + 3 + "页  ," on page 3, followed in the next cell by the
            // image from getTotalPage().
            cell1.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f08));
            table.addCell(cell1);

            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setRight(0F);
            table.addCell(cell4);

            PdfPCell cell_ = new PdfPCell();
            cell_.setBorder(Rectangle.UNDEFINED);
            cell_.setColspan(2);
            // The barcode spans 3 rows in columns 3 to 4, so the title's second row, cell6 (the
            // head remark) and cell5 stack in columns 1 to 2 beside it; cell7 and cell2_ share the
            // row below.
            cell_.setRowspan(3);

            PdfContentByte cb = writer.getDirectContentUnder();//加条形码，前面是文本框，后面是条形码
            Barcode128 code128 = new Barcode128();  //生成条形码类
            // Code 128 barcode of the order number TBNo_ with bar height 12, built on the writer's
            // under-content layer.
            code128.setCode(head.getString("TBNo_"));   //设置条形码内容
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null); //创建条形码图形
            cell_.setImage(image);  //添加图形
            table.addCell(cell_);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setColspan(2);
            cell6.setPadding(1F);
            // The head remark uses the 8-point font and sits in columns 1 to 2 directly under the
            // title.
            cell6.setPhrase(new Paragraph(head.getString("HeadRemark"), f08));
            table.addCell(cell6);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setColspan(2);
            cell5.setPadding(1F);
            // Adding extra top space here separates the settlement line from the head remark above
            // it.
            cell5.setPaddingTop(9F);
            // The settlement line adds the management number ManageNo_ to customer, date and
            // warehouse code, and stays two columns wide beside the barcode's last row.
            String str5 = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　管理编号%s　"), head.getString("CusName_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell5.setPhrase(new Paragraph(str5, f10));
            table.addCell(cell5);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setColspan(2);
            cell7.setPadding(1F);
            // Recipient name, contact and phone occupy columns 1 to 2 in the first row below the
            // barcode's span.
            cell7.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　"), head.getString("RecName_"),
                    head.getString("Contact_"), head.getString("Tel1_")), f10));
            table.addCell(cell7);

            PdfPCell cell2_ = new PdfPCell();
            cell2_.setBorder(Rectangle.UNDEFINED);
            cell2_.setColspan(2);
            cell2_.setPadding(1F);
            // The logistics number FastMail_ takes columns 3 to 4 beside the recipient line.
            cell2_.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s　"), head.getString("FastMail_")), f10));
            table.addCell(cell2_);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setColspan(4);
            cell3.setPaddingTop(-10F);
            cell3.setPadding(1F);
            cell3.setPhrase(new Paragraph(String.format(Lang.as("联系地址：%s"), head.getString("Address_")), f10));
            table.addCell(cell3);

            PdfPCell cell7_ = new PdfPCell();
            cell7_.setColspan(4);
            cell7_.setPadding(1F);
            cell7_.setBorder(Rectangle.UNDEFINED);
            cell7_.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell7_);

            // The row range 0 to 9 takes in all eight rows built here; the table's top edge is
            // placed 10 below the page's top, at the left margin.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception e) {
            // The override declares no checked exceptions, so font, image or barcode failures are
            // rethrown inside iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }
}
