/*
 * Builds the landscape sales-slip PDF on top of AbstractTranReport. The constructor sets a page
 * wider than it is tall and a large top margin. initColumns declares nine detail columns,
 * outputTableSum appends quantity and amount totals beneath them, and outputReportFoot returns a
 * five-column sign-off strip with the creation date under it. onEndPage, iText's end-of-page hook,
 * draws the title, page counter, head remark and customer lines. The header and footer read the
 * head row of the template data set, and the totals read its detail rows through SumRecord.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * 销售单L2 横向
 */
public class TranBC76_L2_Report extends AbstractTranReport {

    /**
     * Width 216 against height 139 gives the landscape shape. The top margin of 110 reserves room
     * for the header table that onEndPage draws from near the top edge.
     */
    public TranBC76_L2_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("销售单"));
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
        this.getTemplate().setMarginTop(110);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // ComplexColumn combines Desc_ and Spec_ under one 品名规格 heading, so the grid still has
        // nine columns in total.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 18).setAlign("center"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new NumberColumn("ListUP_", Lang.as("统一价"), 4));
        template.addColumn(new StringColumn("PackageNumAndBoxUnit_", Lang.as("件数"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    /**
     * Appends a totals row whose cells line up by position with the nine columns from initColumns.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for the whole row, so alignment and colspan persist between
        // addCell calls until changed.
        PdfPCell cell = this.createDataCell();
        DataSet ds = this.getTemplate().dataSet();
        SumRecord sum = new SumRecord(ds);
        // Only Num_ and OriAmount_ are totalled. They are registered before run(), and getDouble
        // is read only afterwards.
        sum.addField("Num_", "OriAmount_");
        sum.run();

        // 汇总行
        {
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
            // The label spans 序 and 品名规格. Seven single cells follow, so the row fills 2 + 7 = 9
            // columns: Num_ under 数量, blanks under 单位 and 单价, OriAmount_ under 金额, and blanks
            // under 统一价, 件数 and 备注.
            cell.setColspan(2);
            tableBody.addCell(cell);
            // Centring is set once here and stays in effect for every later cell in the row, since
            // the same cell is reused.
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
            // The span is reset to 1 because the reused cell would otherwise keep spanning 2 and
            // overflow the nine-column row.
            cell.setColspan(1);
            tableBody.addCell(cell);
            cell.setPhrase(new Paragraph("", this.getFont10()));
            tableBody.addCell(cell);
            cell.setPhrase(new Paragraph("", this.getFont10()));
            tableBody.addCell(cell);
            cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
            tableBody.addCell(cell);
            cell.setPhrase(new Paragraph("", this.getFont10()));
            tableBody.addCell(cell);
            cell.setPhrase(new Paragraph("", this.getFont10()));
            tableBody.addCell(cell);
            cell.setPhrase(new Paragraph("", this.getFont10()));
            tableBody.addCell(cell);
        }
    }

    /**
     * Builds two rows in five default equal-width columns: five sign-off labels, then the creation
     * date alone under the last column.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // keepTogether asks iText to keep this strip on one page instead of splitting it.
        table.setKeepTogether(true);

        DataRow headIn = ds.head();
        // The cell is shared by all five labels, so its paddings and alignment apply to each of
        // them.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);    //设置垂直居中
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPaddingTop(8);
        cell.setPaddingBottom(2);
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("备货："), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), headIn.getString("SalesName")), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), headIn.getString("PrintUser_")), this.getFont10()));
        table.addCell(cell);
        // 制单 shows AppUser_ and sits in the fifth column, which the date row below lines up with.
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), headIn.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);

        // The second row uses its own cell, so the paddings set on the label cell do not apply
        // here.
        PdfPCell cell3 = new PdfPCell();
        cell3.setHorizontalAlignment(Element.ALIGN_JUSTIFIED_ALL);
        cell3.setBorder(PdfPCell.UNDEFINED);
        // A blank cell spanning 4 fills the first four columns, which pushes the date into the
        // fifth column under 制单.
        cell3.setColspan(4);
        cell3.setPhrase(new Paragraph("", this.getFont10()));
        table.addCell(cell3);
        // The span must drop back to 1 before the date cell is added; otherwise the reused cell
        // would span 4 and overflow the five columns.
        cell3.setColspan(1);
        cell3.setPhrase(new Paragraph(String.format("%s", headIn.getString("AppDate_")), this.getFont10()));
        table.addCell(cell3);

        return table;
    }

    /**
     * Rebuilds the header on each call from the head row and the writer's current page number,
     * then draws it at an absolute position near the page top.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);    //10号字体
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow headIn = this.getTemplate().dataSet().head();
            final PdfPTable table = new PdfPTable(4);// 建立一个pdf表格
            table.getDefaultCell().setMinimumHeight(5);// 单元格最小高度设为5
            // The table width is the page width minus both margins, matching the x = left margin
            // used when drawing, so the table ends at the right margin.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());// 设置表格的宽度
            // These are relative widths for the four columns. A length mismatch makes setWidths
            // throw a checked DocumentException, which the catch below converts.
            table.setWidths(new int[]{19, 15, 13, 2});// 设置每列单元格所占表格的宽度比例

            PdfPCell cell ;
            cell = new PdfPCell();
            cell.setPaddingTop(0);
            cell.setBorder(PdfPCell.UNDEFINED);
            // The top row holds the report code, the system name from
            // MyConfig.product().pdfSysName() and a fixed suffix, right-aligned across all four
            // columns.
            cell.setPhrase(new Paragraph("BC76-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            //公司名称与单据名称
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
            cell.setColspan(2);
            // Spanning two columns and two rows, the title fills the left half of rows two and
            // three. The page-number and total-page cells take the right half of row two, and the
            // blank cell below takes the right half of row three.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(headIn.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            table.addCell(cell);

            //PDF页码
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // Produces 第N页 , where N is writer.getPageNumber(). The total-page image follows it in
            // the narrow fourth column, whose width ratio is 2.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            //总页数
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            //空白
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph("", this.getFont10()));
            table.addCell(cell);

            //表头备注
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            // The minimum height of 12 keeps this row in place even when HeadRemark is empty, so
            // the lines below do not move up.
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(headIn.getString("HeadRemark"), f8));
            table.addCell(cell);

            //结算客户、日期、仓别、管理编号
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // The top padding of 7 adds space between the head remark and the customer lines.
            cell.setPaddingTop(7);
            String strCus = String.format(Lang.as("结算客户：%s　日期：%s　仓别：%s　管理编号：%s"),
                    headIn.getString("CusName_"), headIn.getFastDate("TBDate_"), headIn.getString("WHCode_"), headIn.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(strCus, f10));
            table.addCell(cell);

            //收货客户、联系人信息、物流单号
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            // This line adds the FastMail_ value as the logistics number after the receiver's
            // name, contact and phone.
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　物流单号：%s"), headIn.getString("RecName_"),
                    headIn.getString("Contact_"), headIn.getString("Tel1_"), headIn.getString("FastMail_")), f10));
            table.addCell(cell);

            //收货地址
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), headIn.getString("Address_")), f10));
            table.addCell(cell);

            //备注
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), headIn.getString("Remark_")), f10));
            table.addCell(cell);

            // The range 0 to 9 covers all eight rows built here. The table is drawn straight onto
            // the page content with its top 10 units below the top edge of the page, outside the
            // normal document flow.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot declare checked exceptions, so any failure is rethrown inside
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
