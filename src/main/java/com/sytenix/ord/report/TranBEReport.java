/*
 * Prints a retail slip as a PDF on top of AbstractTranReport. initColumns defines seven item
 * columns. outputTableSum adds a totals row for quantity and amount. outputReportFoot builds a
 * footer of the foot remark and signature labels, and onEndPage draws a nine-row header. The
 * header and footer read slip-level fields such as customer, warehouse, slip number and payment
 * terms from the head row of the template's data set; the totals are summed over its item rows.
 * The 143 top margin leaves room for the header, which is written from 20 below the page top.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBEReport extends AbstractTranReport {

    public TranBEReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("零售单"));
        getTemplate().setMarginTop(143);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // Desc_ and Spec_ share one left-aligned cell; the totals row's label spans It_ and this
        // column.
        pt.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        pt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        pt.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        pt.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        pt.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 12).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        PdfPCell cell = createDataCell();
        // Sums the listed fields over the item rows of the template's data set; run() fills the
        // totals that getDouble reads below.
        SumRecord recs = new SumRecord(getTemplate().dataSet());
        recs.addField("Num_", "OriAmount_", "OriUP_");
        recs.run();

        // The same cell is reused, so colspan and alignment stay as last set; the label spans two
        // columns, and every later cell resets colspan to 1.
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.addCell(cell);
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The quantity total sits under Num_. The next two blanks leave Unit_ and OriUP_ empty, so
        // the amount total lands under OriAmount_.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", recs.getDouble("Num_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(("" ), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(("" ), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", recs.getDouble("OriAmount_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(("" ), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(("" ), getFont10()));
        table.addCell(cell);
    }

    /**
     * 编辑表尾单据备注等信息
     *
     * @param dataSet 数据对象
     * @return 表尾表格
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five equal columns at full width; keepTogether moves the whole footer to the next page
        // instead of splitting it.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);

        // 表尾部分，开始
        DataRow head = dataSet.head();
        // The foot remark fills the first row alone across all five columns.
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        // This top padding stays on the signature cells as well, because the same cell object is
        // reused for them.
        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);

        // 签名以及打印
        cell.setColspan(1);
        // Five single-column cells fill the second row exactly: review and warehouse labels
        // without a name, then the salesperson and AppUser_ twice, for printer and preparer.
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        // 表尾部分，结束
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontSmall = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // 页眉
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            // writeSelectedRows places the table absolutely and needs a fixed total width: the
            // page width minus both side margins.
            float w = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            table.setTotalWidth(w);
            // Relative shares of 49: a 490-wide table gets columns of 190, 150, 130 and 20.
            table.setWidths(new int[]{19, 15, 13, 2});
            
            // 第1行，单据格式与系统名称
            PdfPCell cell = new PdfPCell();
            // A border of -1 (Rectangle.UNDEFINED) draws no frame, so the header cells print
            // unboxed.
            cell.setBorder(-1);
            // Row 1: slip format code and the system name from MyConfig, right-aligned across all
            // four columns.
            cell.setPhrase(new Paragraph("BE01-A4  " + MyConfig.product().pdfSysName() + " 0755-00000000", fontSmall));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);
            
            // 第2，3行左边
            cell =  new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            // The title spans columns 1–2 over rows 2 and 3. Row 2 is then completed by the page
            // number and total-page image, and row 3 by the barcode.
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell);
            
            // 第2行，显示页码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);
            // The total-page image goes in the narrow fourth column, right after the "page N"
            // text.
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);
            
            // 第3，4行右边：单号条码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            // The barcode spans rows 3 and 4 on the right, so row 4 only needs the two-column
            // remark on the left.
            cell.setRowspan(2);
            // Code 128 barcode of the slip number TBNo_, bars 11 high, built against the
            // under-content layer; the null colours leave iText's defaults.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code = new Barcode128();
            code.setCode(head.getString("TBNo_"));
            code.setBarHeight(11);
            Image img = code.createImageWithBarcode(cb, null, null);
            cell.setImage(img);
            table.addCell(cell);
            
            // 第4行左边
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            // The minimum height keeps row 4 from collapsing when HeadRemark is empty.
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font8));
            table.addCell(cell);
            
            // 第5行左边
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPadding(1);
            // Customer, slip date, warehouse and management number share one line in the left half
            // of row 5.
            String msg = String.format(Lang.as("结算单位：%s  日期：%s  仓别：%s   管理编号：%s"),
                    head.getString("CusName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("WHCode_"),
                    head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(msg, font10));
            table.addCell(cell);
            
            // 第5行右边
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s"), head.getString("FastMail_")), font10));
            table.addCell(cell);
            
            // 第6行
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s %s %s"), 
            		head.getString("RecName_"),
            		head.getString("Contact_"),
            		head.getString("Tel1_"))	
            		, font10));
            table.addCell(cell);
            
            // 第7行
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), head.getString("Address_")), font10));
            table.addCell(cell);

            // 第8行
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), font10));
            table.addCell(cell);

            // 第9行
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), head.getString("PayType")), font10));
            table.addCell(cell);
            
            // 写入页面顶部
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // Wraps checked exceptions from setWidths, Image.getInstance and barcode creation,
            // since onEndPage declares none.
            throw new ExceptionConverter(e);
        }
    }
}
