/*
 * Produces a sales-slip PDF on the same AbstractTranReport frame. The constructor sets page
 * geometry and the title, and initColumns declares eight detail columns. outputTableSum adds one
 * totals row for quantity and amount. outputReportFoot builds remark, closing-line and sign-off
 * rows from the head row of the dataset it is given. onEndPage draws a five-row header at a fixed
 * position near the top at each page end, joining the head row's company name with the template
 * file name as the heading.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.my.forms.ui.config.ImageConfig;

public class TranBC142_L2_Report extends AbstractTranReport {

    public TranBC142_L2_Report(HttpServletResponse response) {
        super(response);

        // The file name is appended to the company name to form the heading in onEndPage.
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // A top margin of 118 reserves room for the five-row header that onEndPage draws over the
        // top of the page.
        getTemplate().setMarginTop(118.0F);
        getTemplate().setMarginLeft(10.0F);
        getTemplate().setMarginRight(10.0F);
        getTemplate().setMarginBottom(5.0F);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // Column order matters to outputTableSum: the first four columns sit under the total label
        // and Num_ is fifth. Reordering columns here means changing the colspans there.
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        printTemplate.addColumn(new StringColumn("Desc_", Lang.as("品名"), 8));
        printTemplate.addColumn(new StringColumn("Spec_", Lang.as("规格"), 8));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        printTemplate.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        printTemplate.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        printTemplate.addColumn(new StringColumn("Remark_", Lang.as("备注"), 6));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        PdfPCell cell = createDataCell();

        // 合计
        String num_ = "";
        String oriAmount_ = "";

        // Both fields are totalled in one pass over every row of the template's dataset.
        SumRecord suN = new SumRecord(super.getTemplate().dataSet());
        suN.addField("OriAmount_", "Num_");
        suN.run();
        num_ = Utils.formatFloat("#.##", suN.getDouble("Num_"));
        oriAmount_ = Utils.formatFloat("#.##", suN.getDouble("OriAmount_"));

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("合计："), this.getFont10()));
        // Cells of 4+1+1+1+1 cover the eight columns. The label spans It_ through Unit_, followed
        // by the quantity total, a blank unit price, the amount total and a blank remark.
        cell.setColspan(4);
        table.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num_, this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // Colspan stays 1 because the reused cell keeps its last settings. addCell copies the
        // cell, so cells added earlier are unaffected.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(oriAmount_, this.getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font font10 = new Font(this.getChineseFont(), 10.0F, Font.NORMAL);
        Font font12 = new Font(this.getChineseFont(), 12.0F, Font.NORMAL);

        // The footer text comes from the head row of the dataset passed in, not from the template.
        DataRow master = dataSet.head();

        // Three columns let the text rows span the full width and give the sign-off row one column
        // each for finance, warehouse and preparer.
        PdfPTable tableFoot = new PdfPTable(3);
        tableFoot.setWidthPercentage(100.0F);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);

        PdfPCell toolCell = new PdfPCell();

        // --- 第一行
        toolCell.setBorder(-1);
        toolCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        toolCell.setColspan(3);
        toolCell.setPaddingTop(5.0F);
        toolCell.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), master.getString("Remark_")), font12));
        tableFoot.addCell(toolCell);

        // --- 第二行
        toolCell = new PdfPCell();
        toolCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        toolCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        toolCell.setBorder(-1);
        toolCell.setPaddingTop(5.0F);
        toolCell.setColspan(3);
        // FootRemark is printed as is, with no label in front of it.
        toolCell.setPhrase(new Paragraph(master.getString("FootRemark"), font10));
        tableFoot.addCell(toolCell);

        // --- 第三行
        toolCell = new PdfPCell();
        toolCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        toolCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        toolCell.setBorder(-1);
        toolCell.setPaddingTop(5.0F);
        toolCell.setColspan(3);
        toolCell.setPhrase(new Paragraph(Lang.as("示例公司感谢您的支持与信任！我们精益求精！竭尽全力为您服务！"), font12));
        tableFoot.addCell(toolCell);

        // 第四行审批
        toolCell = new PdfPCell();
        // One cell is reused for the three sign-off slots with only the phrase changing, so the
        // centring and 10 top padding apply to all three.
        toolCell.setPaddingTop(10.0F);
        toolCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        toolCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        toolCell.setBorder(-1);
        toolCell.setColspan(1);
        toolCell.setPhrase(new Paragraph(Lang.as("财务："), this.getFont10()));
        tableFoot.addCell(toolCell);

        toolCell.setPhrase(new Paragraph(Lang.as("仓管："), this.getFont10()));
        tableFoot.addCell(toolCell);

        // The \r\n puts the preparer's name and the last update time on separate lines inside the
        // third slot.
        toolCell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s\r\n%s"), master.getString("AppUser_"), master.getDatetime("UpdateDate_")), this.getFont10()));
        tableFoot.addCell(toolCell);

        return tableFoot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // The 8-point fonts carry the code line and page number, the 11-point font carries the
            // field rows, and the 18-point font carries the heading.
            Font f_font6 = new Font(getChineseFont(), 8.0F, Font.NORMAL);
            Font f_font6_1 = new Font(getChineseFont(), 8.0F, Font.NORMAL);
            Font f_Font10N = new Font(getChineseFont(), 11.0F, Font.NORMAL);
            Font f_Font10N_y = new Font(getChineseFont(), 11.0F, Font.NORMAL);
            f_Font10N_y.setColor(new BaseColor(221, 178, 49));
            Font f_Font15N_y = new Font(getChineseFont(), 18.0F, Font.NORMAL);
            DataRow master = getTemplate().dataSet().head();

            // These are relative widths for seven columns, and every header row fills seven. The
            // rows are: the full-width code line; logo (2) + heading (3) + page number +
            // total-page image; customer (3) + date (1) + number (3); receiver (3) + phone (1) +
            // sales manager (3); and the full-width address.
            PdfPTable tableHead = new PdfPTable(7);
            PdfPCell header_pCell = tableHead.getDefaultCell();
            header_pCell.setMinimumHeight(5.0F);
            tableHead.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());  // 把pdf的有效宽度赋给头部表格
            // setTotalWidth above is required because the table is placed with writeSelectedRows
            // rather than added to the document.
            tableHead.setWidths(new int[]{6, 6, 4, 25, 12, 6, 3});

            PdfPCell left_pCell = new PdfPCell();
            left_pCell.setBorder(-1);
            // This right-aligned top line joins the report code, the product's PDF system name
            // from MyConfig and a fixed number string.
            left_pCell.setPhrase(new Paragraph("BC142-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f_font6_1));
            left_pCell.setColspan(7);
            left_pCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            tableHead.addCell(left_pCell);

            //logo
            ImageConfig config = SpringBean.get(ImageConfig.class);
            Image headerImg = Image.getInstance(config.Report_212017_Logo());
            headerImg.scaleAbsolute(50, 50);
            PdfPCell headerImgCell = new PdfPCell(headerImg);
            headerImgCell.setBorder(-1);
            headerImgCell.setColspan(2);
            // Negative top padding lifts the logo toward the code line above it.
            headerImgCell.setPaddingTop(-12.0F);
            headerImgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            headerImgCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            tableHead.addCell(headerImgCell);

            // 公司抬头
            PdfPCell companyCell = new PdfPCell();
            companyCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            companyCell.setBorder(-1);
            companyCell.setColspan(3);
            // Company name and file name are joined with no separator, so a CorpName_ of X prints
            // as X销售单.
            companyCell.setPhrase(new Paragraph(master.getString("CorpName_") + getTemplate().getFileName(), f_Font15N_y));
            tableHead.addCell(companyCell);

            // 右:页码，总页码
            PdfPCell pagesCell = new PdfPCell();
            pagesCell.setBorder(-1);
            pagesCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pagesCell.setVerticalAlignment(Element.ALIGN_TOP);
            // This prints the current page number; for example, page 3 shows 第3页, and the
            // total-page image sits in the next cell.
            pagesCell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), f_font6));
            tableHead.addCell(pagesCell);

            // Image.getInstance turns the getTotalPage() result into an image so it can fill a
            // table cell.
            Image ph = Image.getInstance(this.getTotalPage());
            PdfPCell phCell = new PdfPCell(ph);
            phCell.setBorder(-1);
            phCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            phCell.setVerticalAlignment(Element.ALIGN_TOP);
            phCell.setRight(0.0F);
            tableHead.addCell(phCell);

            // 客户名称
            PdfPCell proNotHeadLeft = new PdfPCell();
            proNotHeadLeft.setBorder(-1);
            proNotHeadLeft.setColspan(3);
            proNotHeadLeft.setPhrase(new Paragraph(String.format(Lang.as("客户：%s"), master.getString("CusName_")), f_Font10N));
            tableHead.addCell(proNotHeadLeft);

            // 开单日期
            PdfPCell proNoHeadRight = new PdfPCell();
            proNoHeadRight.setBorder(-1);
            proNoHeadRight.setColspan(1);
            proNoHeadRight.setPhrase(new Paragraph(String.format(Lang.as("单据日期：%s"), master.getFastDate("TBDate_")), f_Font10N));
            tableHead.addCell(proNoHeadRight);

            // 销售单号
            PdfPCell proNotHeadRight = new PdfPCell();
            proNotHeadRight.setBorder(-1);
            proNotHeadRight.setColspan(3);
            proNotHeadRight.setPhrase(new Paragraph(String.format(Lang.as("单据编号：%s"), master.getString("TBNo_")), f_Font10N));
            tableHead.addCell(proNotHeadRight);

            // 联系人
            PdfPCell contactCell = new PdfPCell();
            contactCell.setBorder(-1);
            contactCell.setColspan(3);
            contactCell.setPhrase(new Paragraph(String.format(Lang.as("收货人：%s"), master.getString("Contact_")), f_Font10N));
            tableHead.addCell(contactCell);

            // TEl
            PdfPCell telCell = new PdfPCell();
            telCell.setBorder(-1);
            telCell.setColspan(1);
            telCell.setPhrase(new Paragraph(String.format(Lang.as("收货人电话：%s"), master.getString("Tel1_")), f_Font10N));
            tableHead.addCell(telCell);

            // 销售经理
            PdfPCell deliverCell = new PdfPCell();
            deliverCell.setBorder(-1);
            deliverCell.setColspan(3);
            deliverCell.setPhrase(new Paragraph(String.format(Lang.as("销售经理：%s"), master.getString("SalesName")), f_Font10N));
            tableHead.addCell(deliverCell);

            // 送货地址
            PdfPCell delivernullCell = new PdfPCell();
            delivernullCell.setBorder(-1);
            delivernullCell.setColspan(7);
            delivernullCell.setPhrase(new Paragraph(String.format(Lang.as("送货地址：%s"), master.getString("Address_")), f_Font10N));
            tableHead.addCell(delivernullCell);

            // Rows from index 0 are written at the left margin, 20 units below the page top. The
            // end index 9 exceeds the five rows built, and iText caps it at the table's row count.
            tableHead.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20.0F, writer.getDirectContent());
        } catch (Exception de) {
            // Checked errors from image loading or layout are rethrown as iText's unchecked
            // ExceptionConverter, because onEndPage cannot declare them.
            throw new ExceptionConverter(de);
        }
    }
}
