/*
 * Renders a dispatch notice as a PDF through the AbstractTranReport hooks. The constructor sets
 * the page size and a large top margin, and initColumns declares eight body columns.
 * outputTableSum appends a quantity total row, outputReportFoot builds one signature row, and
 * onEndPage redraws the header on every page. All of these read the template dataset: its head row
 * supplies document-level fields and its detail rows supply the summed quantity. The header is
 * drawn at fixed coordinates outside the flowing content, so the top margin must stay tall enough
 * to clear it.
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

import site.diteng.common.admin.report.AbstractTranReport;

/**
 * A4 - 出仓通知单
 */
public class TranBCReport_BC23_A4 extends AbstractTranReport {

    /**
     * Page is 210 by 297 in the template's units. The top margin of 124 keeps the detail table
     * below the header block that onEndPage writes at the page top, so a taller header needs a
     * larger margin here.
     */
    public TranBCReport_BC23_A4(HttpServletResponse resp) {
        super(resp);
        super.getTemplate().setFileName(Lang.as("出仓通知单"));
        super.getTemplate().setPageWidth(210);
        super.getTemplate().setPageHeight(297);
        super.getTemplate().setMarginTop(124);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // The last argument is a relative width: 2+5+18+4+3+4+5+10 = 51 parts, so the
        // brand/name/spec column gets 18/51 of the table. outputTableSum must fill exactly these
        // eight columns.
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        pt.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 5));
        pt.addColumn(new ComplexColumn(new String[]{"Brand_", "Desc_", "Spec_"}, "品牌/品名/规格", 18).setAlign("left"));
        pt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        pt.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        pt.addColumn(new NumberColumn("Stock_", Lang.as("总库存"), 4));
        pt.addColumn(new StringColumn("DefaultCW_", Lang.as("默认储位"), 5));
        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable dt) {
        // 插入统计行
        PdfPCell vc = this.createDataCell();
        // Only Num_ is totalled; Stock_ is numeric but gets no total.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();
        // The label spans It_, PartCode_ and the combined column (colspan 3), and the quantity
        // total sits under Num_. Four empty cells then cover Unit_, Stock_, DefaultCW_ and
        // Remark_. The one cell object is reconfigured before each addCell, and its alignment and
        // colspan carry over unless changed, which is why colspan is set back to 1 after the
        // label.
        vc.setHorizontalAlignment(Element.ALIGN_LEFT);
        vc.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        vc.setColspan(3);
        dt.addCell(vc);
        vc.setHorizontalAlignment(Element.ALIGN_CENTER);
        vc.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        vc.setColspan(1);
        dt.addCell(vc);
        vc.setPhrase(new Paragraph("", getFont10()));
        vc.setColspan(1);
        dt.addCell(vc);
        vc.setPhrase(new Paragraph("", getFont10()));
        vc.setColspan(1);
        dt.addCell(vc);
        vc.setPhrase(new Paragraph("", getFont10()));
        vc.setColspan(1);
        dt.addCell(vc);
        vc.setPhrase(new Paragraph("", getFont10()));
        vc.setColspan(1);
        dt.addCell(vc);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five equal columns, one row of signature slots. Only the business, print and preparer
        // slots take names from the head row (SalesName, PrintUser_, AppUser_). setKeepTogether
        // stops the row being split across a page break.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow data = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setPaddingTop(4);

        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), data.getString("SalesName")), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), data.getString("PrintUser_")), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), data.getString("AppUser_")), getFont10()));
        table.addCell(cell2);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Called at the end of each page to rebuild the header from the head row and draw it at
        // absolute coordinates. Checked exceptions from the image, barcode and table calls are
        // rethrown inside ExceptionConverter, because this override cannot declare them.
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow masterDataRow = getTemplate().dataSet().head();

            PdfPTable body = new PdfPTable(6);
            // mainTable header
            body.getDefaultCell().setMinimumHeight(5);// 表格的高
            // A table drawn with writeSelectedRows needs an absolute width. Here it is the page
            // width minus both side margins, split 19:7:8:8:13:3 across the six columns.
            body.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            body.setWidths(new int[]{19, 7, 8, 8, 13, 3});

            PdfPCell vc = new PdfPCell();
            vc.setPaddingTop(5);
            vc.setBorder(Rectangle.UNDEFINED);
            vc.setPhrase(new Paragraph(Lang.as("BC23-A4  示例软件  000-00000000"), f8));
            vc.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            vc.setColspan(6);
            body.addCell(vc);

            // - 公司名称及单据名称
            PdfPCell companyCell = new PdfPCell();
            companyCell.setBorder(Rectangle.UNDEFINED);
            companyCell.setHorizontalAlignment(Element.ALIGN_TOP);
            companyCell.setColspan(4);
            // Colspan 4 with rowspan 2 places the title in columns 0–3 of rows 1 and 2, so the
            // next two cells land in columns 4 and 5 of row 1. The title joins CorpName_ with the
            // file name set in the constructor.
            companyCell.setRowspan(2);
            companyCell.setPhrase(new Paragraph(masterDataRow.getString("CorpName_") + getTemplate().getFileName(), f18));
            body.addCell(companyCell);

            vc = new PdfPCell();
            vc.setBorder(Rectangle.UNDEFINED);
            vc.setHorizontalAlignment(Element.ALIGN_RIGHT);
            vc.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Current page number, followed in column 5 by the image returned from getTotalPage().
            vc.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            body.addCell(vc);

            PdfPCell cellPageNo = new PdfPCell(Image.getInstance(getTotalPage()));
            cellPageNo.setBorder(Rectangle.UNDEFINED);
            cellPageNo.setRight(0);
            body.addCell(cellPageNo);

            // - 单据条码
            PdfPCell orderCode = new PdfPCell();
            orderCode.setBorder(Rectangle.UNDEFINED);
            // The Code 128 barcode of TBNo_ fills columns 4–5 of rows 2 and 3. It sits there
            // because columns 0–3 of row 2 are still held by the title's rowspan.
            orderCode.setColspan(2);
            orderCode.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();// 获得直接内容对象
            // 生成条码显示对象
            Barcode128 barCode = new Barcode128();
            barCode.setCode(masterDataRow.getString("TBNo_"));// 要显示的单号
            barCode.setBarHeight(24);// 设置条高
            Image image2 = barCode.createImageWithBarcode(cb, null, null);// 生成条码的Image对象
            orderCode.setImage(image2);
            // 插入封装到PDF中
            body.addCell(orderCode);

            // 空白占位行
            PdfPCell orderRemarkCell = new PdfPCell();
            orderRemarkCell.setBorder(Rectangle.UNDEFINED);
            orderRemarkCell.setColspan(4);
            // This blank filler fills columns 0–3 of row 3 and completes the row beside the
            // barcode, so the customer lines start below it.
            orderRemarkCell.setMinimumHeight(12);
            orderRemarkCell.setPhrase(new Paragraph("", font8));
            body.addCell(orderRemarkCell);

            // 2.1 - 结算单位
            PdfPCell custComName = new PdfPCell();
            custComName.setBorder(Rectangle.UNDEFINED);
            custComName.setColspan(6);
            custComName.setPadding(1);
            custComName.setPaddingTop(-6);
            String orderTitle = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　 管理编号：%s "),
                    masterDataRow.getString("CusName_"), masterDataRow.getFastDate("TBDate_"),
                    masterDataRow.getString("WHCode_"), masterDataRow.getString("ManageNo_"));
            custComName.setPhrase(new Paragraph(orderTitle, font10));
            body.addCell(custComName);

            // 2.2 - 收货客户
            PdfPCell addrContact = new PdfPCell();
            addrContact.setBorder(Rectangle.UNDEFINED);
            addrContact.setColspan(6);
            addrContact.setPadding(1);
            addrContact.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　"),
                    masterDataRow.getString("RecName_"), masterDataRow.getString("Contact_"),
                    masterDataRow.getString("Tel1_")), font10));
            body.addCell(addrContact);

            // 2.3 - 收货地址
            PdfPCell addrInfo = new PdfPCell();
            addrInfo.setBorder(Rectangle.UNDEFINED);
            addrInfo.setColspan(6);
            addrInfo.setPadding(1);
            addrInfo.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), masterDataRow.getString("Address_")), font10));
            body.addCell(addrInfo);

            // 2.4 备注说明
            PdfPCell remark_ = new PdfPCell();
            remark_.setColspan(6);
            remark_.setPadding(1);
            remark_.setBorder(Rectangle.UNDEFINED);
            remark_.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), masterDataRow.getString("Remark_")), font10));
            body.addCell(remark_);

            // Rows 0 through 10 are requested, more than the eight built here. The table's
            // top-left goes at the left margin, 5 below the page top, on the direct content layer.
            body.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
