/*
 * Lays out a sales delivery slip as a PDF on a 216 by 139 mm sheet, on top of AbstractTranReport.
 * The constructor sets the page size and a top margin of 125, which stays in force on every page.
 * That margin is needed because onEndPage redraws the full header (title, page counter, barcode
 * and customer lines) on each page, not only the first. initColumns defines eleven body columns,
 * and outputTableSum must emit its cells in that order to add a totals row plus an order-amount
 * line. outputReportFoot adds the remark and signature block, and all values come from the
 * template's data set head row and rows.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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

public class TranBC73_L2_Report extends AbstractTranReport {
    
    /**
     * Settings go onto the template held by the base class. The 125 top margin is the space that
     * onEndPage's header occupies on every page.
     */
    public TranBC73_L2_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("销售出货单"));
        this.getTemplate().setPageWidth(216 /* mm */);
        this.getTemplate().setPageHeight(139 /* mm */);
        this.getTemplate().setMarginTop(125);
        this.getTemplate().setMarginBottom(10);
    }
    
    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 8));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new NumberColumn("GoodUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("GoodAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("Discount_", Lang.as("折扣"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("折后单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("折后金额"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }
    
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Totals Num_, OriAmount_ and GoodAmount_ over the data set rows, each formatted with at
        // most two decimal places.
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_", "GoodAmount_");
        sum.run();
        String oriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String goodAmount = Utils.formatFloat("#.##", sum.getDouble("GoodAmount_"));
        String num = Utils.formatFloat("#.##", sum.getDouble("Num_"));
        // 合计:
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The label spans It_, Desc_ and Spec_. The blank slot that follows is still left-aligned
        // and fills Unit_.
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        cell.setColspan(3);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        // From here the reused cell stays centered. num falls under Num_, a blank under GoodUP_,
        // goodAmount under GoodAmount_, blanks under Discount_ and OriUP_, oriAmount under
        // OriAmount_, and a blank under Remark_, for 3+1+7 = 11 columns.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // 数量
        cell.setPhrase(new Paragraph(num, this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(goodAmount, this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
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
        // 特殊处理，打印本单金额: 以及赠品金额
        PdfPCell cell1 = this.createDataCell();
        cell1.setPhrase(new Paragraph(String.format(Lang.as("本单金额：%s       赠品金额：%s"), oriAmount, "0.00"), this.getFont10()));
        cell1.setColspan(11);
        tableBody.addCell(cell1);
    }
    
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Builds a borderless five-column block that is kept together on one page. It holds a
        // full-width FootRemark row, then five equal cells for review, stock, salesperson, printer
        // and creator.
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
        // A new cell keeps the remark row's five-column span and 3-unit top padding from carrying
        // over. The labels below reuse it and change only the phrase.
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
        // Runs for every page, so each page gets the same header. Checked exceptions from widths,
        // images or the barcode are rethrown wrapped in iText's unchecked ExceptionConverter.
        try {
            Font fontBF10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font fontBF8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontBC2D = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontHead = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            // The header table is as wide as the page minus the side margins. Widths 19, 15, 13
            // and 2 keep the last column narrow for the total-page image.
            PdfPTable tl = new PdfPTable(4);
            tl.getDefaultCell().setMinimumHeight(5);
            tl.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            tl.setWidths(new int[]{19, 15, 13, 2});
            PdfPCell cell2 = new PdfPCell();
            cell2.setPaddingTop(0f);
            cell2.setBorder(Rectangle.UNDEFINED);
            // This full-width top line holds a fixed prefix and the configured system name. Zero
            // top padding keeps it at the very top of the header.
            cell2.setPhrase(new Paragraph("BC73-L2  " + MyConfig.product().pdfSysName() + " 0755-00000000", fontBC2D));
            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setColspan(4);
            tl.addCell(cell2);
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            // The title spans two columns and two rows: the head's CorpName_ followed by the
            // constructor's file name.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), fontHead));
            tl.addCell(cell);
            // 页数
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Shows the current page number as text. The next cell puts the image from
            // getTotalPage() right after it for the page total.
            cell1.setPhrase(new Paragraph((Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,")), fontBF8));
            tl.addCell(cell1);
            PdfPCell total_cell1 = new PdfPCell(Image.getInstance(getTotalPage()));
            total_cell1.setBorder(Rectangle.UNDEFINED);
            total_cell1.setRight(0);
            tl.addCell(total_cell1);
            // The barcode cell spans two columns and two rows, beside the title.
            PdfPCell cell33 = new PdfPCell();
            cell33.setBorder(Rectangle.UNDEFINED);
            cell33.setColspan(2);
            cell33.setRowspan(2);
            // 条码
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_")); // 单号条码
            code128.setBarHeight(12f);
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell33.setImage(image128);
            tl.addCell(cell33);
            // 备注
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setColspan(2);
            cell3.setMinimumHeight(12);
            cell3.setPhrase(new Paragraph(head.getString("HeadRemark"), fontBF8));
            tl.addCell(cell3);
            PdfPCell pd_cell2 = new PdfPCell();
            pd_cell2.setBorder(Rectangle.UNDEFINED);
            // 结算单位、日期、仓别、管理编号
            pd_cell2.setColspan(4);
            pd_cell2.setPadding(1);
            // Negative top padding of 6 pulls this line up toward the barcode and remark above it.
            // The placeholders fill in order from CusName_, the TBDate_ date, WHCode_ and
            // ManageNo_.
            pd_cell2.setPaddingTop(-6);
            String str = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　管理编号：%s"), head.getString("CusName_"), head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            pd_cell2.setPhrase(new Paragraph(str, fontBF10));
            tl.addCell(pd_cell2);
            // 收货客户：(不打印客户代碼)
            PdfPCell pd_cell3_1 = new PdfPCell();
            pd_cell3_1.setBorder(Rectangle.UNDEFINED);
            pd_cell3_1.setColspan(4);
            pd_cell3_1.setPadding(1);
            // The receiver line uses RecName_, TelMobi_ and FastMail_.
            str = String.format(Lang.as("收货客户：%s　%s　物流单号：%s"), head.getString("RecName_"), head.getString("TelMobi_"), head.getString("FastMail_"));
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
            // 付款条件
            pd_cell4.setPhrase(new Paragraph(String.format(Lang.as("%s （已扣减本单金额）"), head.getString("PayType")), fontBF10));
            tl.addCell(pd_cell4);
            // 备注说明
            PdfPCell pd_cell5_1 = new PdfPCell();
            pd_cell5_1.setColspan(4);
            pd_cell5_1.setPadding(1);
            pd_cell5_1.setBorder(Rectangle.UNDEFINED);
            str = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
            pd_cell5_1.setPhrase(new Paragraph(str, fontBF10));
            tl.addCell(pd_cell5_1);
            // Writes rows 0 up to 9 (end exclusive) at the left margin, 10 units below the page
            // top. The rows go straight onto the page content, so the header stays out of the body
            // flow and lands inside the top margin.
            tl.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
