/*
 * Renders a sales document as a PDF on a short, wide page through the same AbstractTranReport
 * hooks. The constructor sets page size and margins, and initColumns declares eight body columns.
 * outputTableSum adds a total row for quantity and amount, and outputReportFoot builds a footer
 * remark plus a signature row. onEndPage draws the header on each page. Header and footer values
 * come from the head row of the template dataset, and the totals come from its detail rows. The
 * header is written at fixed coordinates at the page top, and the 123 top margin keeps the detail
 * table clear of it.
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
 * L2 - 销售单
 */
public class TranBCReport_BC90_L2 extends AbstractTranReport {

    /**
     * Page of 216 by 139 in the template's units. The top margin of 123 reserves the region for
     * the header drawn in onEndPage, and the bottom margin of 10 bounds the detail area.
     */
    public TranBCReport_BC90_L2(HttpServletResponse resp) {
        super(resp);
        super.getTemplate().setFileName(Lang.as("销售单"));
        super.getTemplate().setPageWidth(216);
        super.getTemplate().setPageHeight(139);
        super.getTemplate().setMarginTop(123);
        super.getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // Relative widths 2+18+3+3+3+4+3+10 = 46, so the name/spec column takes 18/46 of the
        // table. Discount is declared as a string column and is not summed.
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // The trailing comma in the array is legal Java and adds no element, so only Desc_ and
        // Spec_ are combined.
        pt.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_",}, Lang.as("品名规格"), 18)
                .setAlign("center"));
        pt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        pt.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        pt.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        pt.addColumn(new StringColumn("Discount", Lang.as("折扣"), 4));
        pt.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable dt) {
        // 插入统计行
        PdfPCell vc = this.createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        // Num_ and OriAmount_ are both totalled in the single run over the detail rows.
        sum.addField("Num_", "OriAmount_");
        sum.run();
        // The label spans It_ and the name/spec column (colspan 2), and the quantity total lands
        // under Num_. Three blanks cover Unit_, OriUP_ and Discount, and the amount total falls
        // under OriAmount_. The reused cell keeps its alignment and colspan between adds, so most
        // steps only swap the phrase.
        vc.setHorizontalAlignment(Element.ALIGN_LEFT);
        vc.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        vc.setColspan(2);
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
        vc.setHorizontalAlignment(Element.ALIGN_CENTER);
        vc.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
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
        // Five equal columns. The first row is FootRemark spanning all five. The second row holds
        // signature slots, of which the business, preparer and print slots are filled from
        // SalesName, AppUser_ and PrintUser_. setKeepTogether holds both rows on one page.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow data = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(4);
        cell.setColspan(5);
        cell.setPhrase(new Paragraph(data.getString("FootRemark"), getFont10()));
        table.addCell(cell);

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setPaddingTop(4);

        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), data.getString("SalesName")), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), data.getString("AppUser_")), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), data.getString("PrintUser_")), getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(Lang.as("打包："), getFont10()));
        table.addCell(cell2);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Runs at the end of each page and rebuilds the header from the head row. Checked
        // exceptions from the image, barcode and table calls are wrapped in ExceptionConverter,
        // because this override cannot declare them.
        try {
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow masterDataRow = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(6);
            // mainTable header
            table.getDefaultCell().setMinimumHeight(5);// 表格的高
            // writeSelectedRows needs an absolute width. It is the page width minus both side
            // margins, split 19:7:8:8:13:3.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 7, 8, 8, 13, 3});

            PdfPCell vc = new PdfPCell();
            vc.setPaddingTop(5);
            vc.setBorder(Rectangle.UNDEFINED);
            vc.setPhrase(new Paragraph(Lang.as("BC62-L2  示例软件  000-00000000"), f8));
            vc.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            vc.setColspan(6);
            table.addCell(vc);

            // - 公司名称
            PdfPCell companyCell = new PdfPCell();
            companyCell.setBorder(Rectangle.UNDEFINED);
            companyCell.setHorizontalAlignment(Element.ALIGN_TOP);
            companyCell.setColspan(2);
            // Company name alone, in columns 0–1 of rows 1 and 2; the document name gets its own
            // cell next.
            companyCell.setRowspan(2);
            companyCell.setPhrase(new Paragraph(masterDataRow.getString("CorpName_"), f18));
            table.addCell(companyCell);

            // 单据名称
            PdfPCell nameCell = new PdfPCell();
            nameCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            nameCell.setVerticalAlignment(Element.ALIGN_CENTER);
            // The document name occupies column 2 of rows 1 and 2. Unlike every other header cell,
            // it is added before any border is set and gets padding 5 on all sides, so it keeps
            // the default cell border.
            nameCell.setRowspan(2);
            nameCell.setPadding(5);
            nameCell.setPhrase(new Paragraph(getTemplate().getFileName(), f18));
            table.addCell(nameCell);

            // The same object is added again as an empty filler with Rectangle.UNDEFINED as its
            // border. Its rowspan of 2 carries over, so it holds column 3 of rows 1 and 2 and
            // pushes the page number cells into columns 4 and 5.
            nameCell.setColspan(1);
            nameCell.setBorder(Rectangle.UNDEFINED);
            nameCell.setPhrase(new Paragraph("", f18));
            table.addCell(nameCell);

            vc = new PdfPCell();
            vc.setBorder(Rectangle.UNDEFINED);
            vc.setHorizontalAlignment(Element.ALIGN_RIGHT);
            vc.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Current page number, followed in column 5 by the image returned from getTotalPage().
            vc.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(vc);

            PdfPCell cellPageNo = new PdfPCell(Image.getInstance(getTotalPage()));
            cellPageNo.setBorder(Rectangle.UNDEFINED);
            cellPageNo.setRight(0);
            table.addCell(cellPageNo);

            // - 单据条码
            PdfPCell orderCode = new PdfPCell();
            orderCode.setBorder(Rectangle.UNDEFINED);
            // The TBNo_ barcode takes columns 4–5 of rows 2 and 3. It fits beside the company,
            // name and filler cells, whose rowspans still occupy columns 0–3 of row 2.
            orderCode.setColspan(2);
            orderCode.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();// 获得直接内容对象
            // 生成条码显示对象
            Barcode128 barCode = new Barcode128();
            barCode.setCode(masterDataRow.getString("TBNo_"));// 要显示的单号
            // A bar height of 15, against 24 on the A4 notice, keeps the two barcode rows short on
            // this page.
            barCode.setBarHeight(15);// 设置条高
            Image image2 = barCode.createImageWithBarcode(cb, null, null);// 生成条码的Image对象
            orderCode.setImage(image2);
            // 插入封装到PDF中
            table.addCell(orderCode);

            // 表头备注
            PdfPCell orderRemarkCell = new PdfPCell();
            orderRemarkCell.setBorder(Rectangle.UNDEFINED);
            orderRemarkCell.setColspan(4);
            orderRemarkCell.setMinimumHeight(12);
            // HeadRemark fills columns 0–3 of row 3, and the minimum height of 12 keeps the row's
            // height even when the remark is empty.
            orderRemarkCell.setPhrase(new Paragraph(masterDataRow.getString("HeadRemark"), font8));
            table.addCell(orderRemarkCell);

            // 结算单位
            PdfPCell custComName = new PdfPCell();
            custComName.setBorder(Rectangle.UNDEFINED);
            custComName.setColspan(6);
            custComName.setPadding(1);
            // Negative top padding of 10 lifts the settlement line toward the barcode rows above.
            custComName.setPaddingTop(-10);
            String orderTitle = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　"),
                    masterDataRow.getString("CusName_"), masterDataRow.getFastDate("TBDate_"),
                    masterDataRow.getString("WHCode_"));
            custComName.setPhrase(new Paragraph(orderTitle, font10));
            table.addCell(custComName);

            // 收货客户
            PdfPCell addrContact = new PdfPCell();
            addrContact.setBorder(Rectangle.UNDEFINED);
            addrContact.setColspan(6);
            addrContact.setPadding(1);
            addrContact.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　"),
                    masterDataRow.getString("RecName_"), masterDataRow.getString("Contact_"),
                    masterDataRow.getString("Tel1_")), font10));
            table.addCell(addrContact);

            // 收货地址
            PdfPCell addrInfo = new PdfPCell();
            addrInfo.setBorder(Rectangle.UNDEFINED);
            addrInfo.setColspan(6);
            addrInfo.setPadding(1);
            addrInfo.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"), masterDataRow.getString("Address_")), font10));
            table.addCell(addrInfo);

            // 备注说明
            PdfPCell remark_ = new PdfPCell();
            remark_.setColspan(6);
            remark_.setPadding(1);
            remark_.setBorder(Rectangle.UNDEFINED);
            remark_.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), masterDataRow.getString("Remark_")), font10));
            table.addCell(remark_);

            // 付款条件
            PdfPCell saleCode = new PdfPCell();
            saleCode.setColspan(6);
            saleCode.setPadding(1);
            saleCode.setBorder(Rectangle.UNDEFINED);
            // Payment terms make the ninth header row, still inside the 0 to 10 range written
            // below.
            saleCode.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"), masterDataRow.getString("PayType")), font10));
            table.addCell(saleCode);

            // Draws the rows with their top-left at the left margin, 5 below the page top, on the
            // direct content layer. The barcode template was created on the layer under it.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
