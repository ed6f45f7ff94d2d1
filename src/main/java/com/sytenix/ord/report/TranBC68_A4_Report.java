/*
 * Lays out a sales slip as a PDF on a 216 by 139 mm sheet, building on AbstractTranReport. The
 * constructor sets page size and margins, initColumns defines the seven body columns,
 * outputTableSum appends a totals row that must follow the same column order, and outputReportFoot
 * builds the remark and signature block. onEndPage draws a header straight onto each page as that
 * page is finished. The first page gets the title, barcode and customer lines inside the large top
 * margin, and later pages get only a page counter and a smaller margin. All printed values come
 * from the template's data set: its head row for single fields and its rows for the summed
 * columns.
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

public class TranBC68_A4_Report extends AbstractTranReport {
    
    /**
     * Page settings are stored on the template owned by the base class. The top margin is kept
     * large because onEndPage draws the first-page header into that space instead of into the body
     * flow.
     */
    public TranBC68_A4_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("销售单"));
        this.getTemplate().setMarginTop(132);
        this.getTemplate().setPageWidth(216 /* mm */);
        this.getTemplate().setPageHeight(139 /* mm */);
        this.getTemplate().setMarginBottom(10);
    }
    
    /**
     * Column order fixes the cell order that outputTableSum must match. The seven relative widths
     * 2+16+4+3+4+4+9 share the table width, so the name/spec column takes 16 of 42 parts. The
     * second column is built from both Desc_ and Spec_.
     */
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("价格"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 9).setAlign("center"));
    }
    
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One data cell is reused for every slot, and only its phrase and colspan are reset each
        // time. The centered alignment set after the label therefore stays in force for all later
        // slots. The spans 2+1+1+1+1+1 must add up to the seven columns from initColumns.
        PdfPCell cell = this.createDataCell();
        // Sums Num_ and OriAmount_ across the rows of the template's data set. The pattern below
        // keeps at most two decimal places.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        String oriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        // 合计:
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The label spans the sequence and name/spec columns, so the quantity total lands under
        // Num_.
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // 数量
        cell.setPhrase(new Paragraph(num, this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // Blank slots under Unit_ and OriUP_ keep the amount total under OriAmount_. The last
        // blank fills Remark_ and completes the row.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(oriAmount, this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }
    
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Builds a borderless five-column block that is kept together on one page. Its first row
        // is a full-width cell with the head's FootRemark, and its second row is five equal cells
        // for review, stock, salesperson, printer and creator.
        PdfPTable foot = new PdfPTable(5);
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        foot.setKeepTogether(true);
        DataRow head = dataSet.head();
        PdfPCell foot_cell = new PdfPCell();
        foot_cell.setPaddingTop(3f);
        foot_cell.setHorizontalAlignment(Element.ALIGN_TOP);
        foot_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        foot_cell.setBorder(Rectangle.UNDEFINED);
        foot_cell.setPaddingBottom(3f);
        foot_cell.setColspan(5);
        foot_cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        foot.addCell(foot_cell);
        // A fresh cell drops the five-column span and 3-unit top padding of the remark row. Every
        // label below reuses it and changes only the phrase, so all five get top padding 8 and
        // bottom padding 2.
        foot_cell = new PdfPCell();
        foot_cell.setHorizontalAlignment(Element.ALIGN_TOP);
        foot_cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        foot_cell.setBorder(Rectangle.UNDEFINED);
        foot_cell.setPaddingTop(8f);
        foot_cell.setPaddingBottom(2f);
        foot_cell.setColspan(1);
        // 审核
        foot_cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        foot.addCell(foot_cell);
        // 备货
        foot_cell.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        foot.addCell(foot_cell);
        // 业务姓名
        foot_cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), this.getFont10()));
        foot.addCell(foot_cell);
        // 打印
        foot_cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), this.getFont10()));
        foot.addCell(foot_cell);
        // 制单
        foot_cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        foot.addCell(foot_cell);
        return foot;
    }
    
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font fontBF10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font fontBF8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontBC2D = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontHead = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // The four-column header table is as wide as the page minus the template's side
            // margins. Widths 19, 15, 11 and 2 leave a narrow last column for the total-page image
            // beside the page number.
            PdfPTable tl = new PdfPTable(4);
            tl.getDefaultCell().setMinimumHeight(5);
            tl.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            tl.setWidths(new int[]{19, 15, 11, 2});
            // 第1页
            if (writer.getPageNumber() == 1) {
                PdfPCell cell2 = new PdfPCell();
                cell2.setBorder(Rectangle.UNDEFINED);
                // This top-right line spans all four columns and holds a fixed prefix plus the
                // configured system name from MyConfig.
                cell2.setPhrase(new Paragraph("BC68-L2  " + MyConfig.product().pdfSysName() + " 0755-00000000", fontBC2D));
                cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell2.setColspan(4);
                tl.addCell(cell2);
                // The title cell spans two columns and two rows. It joins the head's CorpName_
                // with the file name set in the constructor, so the page counter and total cells
                // sit to its right.
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_TOP);
                cell.setColspan(2);
                cell.setRowspan(2);
                cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), fontHead));
                tl.addCell(cell);
                // 页数
                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(Rectangle.UNDEFINED);
                cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // Prints the current page as text, for example 第1页  , on page 1. The next cell
                // places the image built from getTotalPage() right after it to show the page
                // total.
                cell1.setPhrase(new Paragraph((Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,")), fontBF8));
                tl.addCell(cell1);
                PdfPCell total_cell1 = new PdfPCell(Image.getInstance(getTotalPage()));
                total_cell1.setBorder(Rectangle.UNDEFINED);
                total_cell1.setRight(0);
                tl.addCell(total_cell1);
                // The barcode cell spans two columns and four rows, filling space beside and below
                // the title.
                PdfPCell cell33 = new PdfPCell();
                cell33.setBorder(Rectangle.UNDEFINED);
                cell33.setColspan(2);
                cell33.setRowspan(4);
                // 条码
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                code128.setCode(head.getString("TBNo_")); // 单号条码
                code128.setBarHeight(14f);
                Image image128 = code128.createImageWithBarcode(cb, null, null);
                cell33.setImage(image128);
                tl.addCell(cell33);
                // 空行
                PdfPCell cell3 = new PdfPCell();
                cell3.setBorder(Rectangle.UNDEFINED);
                cell3.setColspan(4);
                cell3.setMinimumHeight(12);
                cell3.setPhrase(new Paragraph("", fontBF8));
                tl.addCell(cell3);
                PdfPCell pd_cell2 = new PdfPCell();
                pd_cell2.setBorder(Rectangle.UNDEFINED);
                // 结算单位、日期、仓别、管理编号
                pd_cell2.setColspan(4);
                pd_cell2.setPaddingTop(15);
                // Head fields fill the four placeholders in order: CusName_, the date from
                // TBDate_, WHCode_ and ManageNo_. The top padding of 15 set above pushes this line
                // down.
                String str = String.format(Lang.as("结算单位：%s      日期：%s      仓别：%s      管理编号：%s"), head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
                pd_cell2.setPhrase(new Paragraph(str, fontBF10));
                tl.addCell(pd_cell2);
                // 收货客户：(不打印客户代碼)
                PdfPCell pd_cell3_1 = new PdfPCell();
                pd_cell3_1.setBorder(Rectangle.UNDEFINED);
                pd_cell3_1.setColspan(4);
                pd_cell3_1.setPadding(1);
                // The receiver line joins RecName_, Contact_, Tel1_ and FastMail_. Padding 1 keeps
                // this and the following lines tight.
                str = String.format(Lang.as("收货客户：%s　%s　%s      物流单号：%s"), head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel1_"), head.getString("FastMail_"));
                pd_cell3_1.setPhrase(new Paragraph(str, fontBF10));
                tl.addCell(pd_cell3_1);
                // 收货地址
                PdfPCell pd_cell4 = new PdfPCell();
                pd_cell4.setBorder(Rectangle.UNDEFINED);
                pd_cell4.setColspan(4);
                pd_cell4.setPadding(1);
                str = String.format(Lang.as("收货地址：%s"), head.getString("Address_"));
                pd_cell4.setPhrase(new Paragraph(str, fontBF10));
                tl.addCell(pd_cell4);
                // 备注说明
                PdfPCell pd_cell5_1 = new PdfPCell();
                pd_cell5_1.setColspan(4);
                pd_cell5_1.setPadding(1);
                pd_cell5_1.setBorder(Rectangle.UNDEFINED);
                str = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
                pd_cell5_1.setPhrase(new Paragraph(str, fontBF10));
                tl.addCell(pd_cell5_1);
                PdfPCell pd_cell5_2 = new PdfPCell();
                pd_cell5_2.setColspan(4);
                pd_cell5_2.setPadding(1);
                pd_cell5_2.setBorder(Rectangle.UNDEFINED);
                str = String.format(Lang.as("付款条件：%s"), head.getString("PayType"));
                pd_cell5_2.setPhrase(new Paragraph(str, fontBF10));
                tl.addCell(pd_cell5_2);
                // Writes rows 0 up to 9 (end exclusive) at the left margin, 10 units below the
                // page top. The rows go straight onto the page content rather than the document
                // flow, so they use none of the body's space.
                tl.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
            } else { // 第N页
                // On later pages the counter text spans the first three columns and sits
                // right-aligned against the total-page image in the narrow fourth column.
                PdfPCell cell11 = new PdfPCell();
                cell11.setBorder(Rectangle.UNDEFINED);
                cell11.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell11.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell11.setColspan(3);
                cell11.setPhrase(new Paragraph((Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,")), fontBF8));
                tl.addCell(cell11);
                cell11 = new PdfPCell(Image.getInstance(this.getTotalPage()));
                cell11.setBorder(Rectangle.UNDEFINED);
                cell11.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell11.setRight(0);
                tl.addCell(cell11);
                // Only the counter row is written here, 7 units below the top.
                tl.writeSelectedRows(0, 5, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7, writer.getDirectContent());
            }
            // Takes effect for pages that start after this one, shrinking the top margin from the
            // constructor's 132 to 20 because those pages carry only the counter line. Page 1
            // keeps the large margin because it was already laid out when this runs.
            document.setMargins(36, 36, 20, 10);
        } catch (Exception e) {
            // Checked exceptions from setWidths, image creation or barcode building are rethrown
            // inside iText's unchecked ExceptionConverter, because this page callback cannot
            // declare them.
            throw new ExceptionConverter(e);
        }
    }
}
