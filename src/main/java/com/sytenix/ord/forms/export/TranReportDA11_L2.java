/*
 * Builds the PDF print form for a purchase order on a custom page size, on top of
 * AbstractTranReport. initColumns declares nine item columns. outputTableSum appends a totals row
 * and a trading-terms band, both of which must add up to those nine columns. outputReportFoot
 * returns a five-slot signature row, plus a seal image for certain company codes. onEndPage writes
 * a header with company, supplier and order details at fixed coordinates on each page. The corpNo
 * passed to the constructor picks the seal and the fixed contact lines, and every block reads the
 * head row of the template's data set.
 */
package com.sytenix.ord.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.my.forms.ui.config.ImageConfig;

public class TranReportDA11_L2 extends AbstractTranReport {

    private static final Logger log = LoggerFactory.getLogger(TranReportDA11_L2.class);
    /**
     * The company code fixed at construction. It decides whether the footer gets a seal and which
     * fixed contact lines the header shows.
     */
    private final String corpNo;

    public TranReportDA11_L2(HttpServletResponse res, String corpNo) {
        super(res);
        this.corpNo = corpNo;
        getTemplate().setFileName(Lang.as("采购订单"));
        // 设置天顶边界
        getTemplate().setMarginTop(132);
        // 设置画布大小
        getTemplate().setPageWidth(216);
        // The later setMarginTop(119f) replaces the 132 set above, so 119 is the top margin in
        // effect. The page is 216 wide and 139 high.
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(119f);
        getTemplate().setMarginLeft(10f);
        getTemplate().setMarginRight(13f);
        getTemplate().setMarginBottom(5f);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // There are nine columns. outputTableSum fills 5 + 4 cells in the totals row and 2 + 7 in
        // the terms band, so a column change needs both rows adjusted.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("null", Lang.as("生产批号"), 4));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 6));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 8));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 5));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 5));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every cell below, so colspan, rowspan and alignment carry
        // over until they are reset.
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        String OriAmount_ = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String Num_ = Utils.formatFloat("#.##", sum.getDouble("Num_"));

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Lang.as("数据汇总："), getFont10()));
        // The label spans 序 through 规格, five columns. Num_ therefore lands under 数量, then come a
        // blank under 单价, OriAmount_ under 金额 and a blank under 备注.
        cell.setColspan(5);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Num_, getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(OriAmount_, getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // 结尾
        cell.setPhrase(new Paragraph(Lang.as("交易条款:"), getFont10()));
        // The 2-column label and the 7-column text, each spanning three rows, form one full
        // nine-column band. The label keeps the centred alignment set earlier.
        cell.setColspan(2);
        cell.setRowspan(3);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setPhrase(new Paragraph(
                "1.收到传真确认签名 （盖章）并于24小时内回传！\n2.供应商必须遵循本单之期，如有延误，每逾一日扣除该单货款之__%.\n3.品质不良或规格不符的供应商必须＿日内取回该批获取并及时补回，逾期本公司概不负责。",
                getFont10()));
        cell.setColspan(7);
        cell.setRowspan(3);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Five equal slots across the width. Keep-together keeps the footer on one page.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = ds.head();
        PdfPCell cell = null;
        // 定义一个页脚变量
        cell = new PdfPCell();
        cell.setPaddingTop(5f);
        cell.setBorder(Rectangle.UNDEFINED);
        // ReceiveDate_ also appears in the header as 采购交期.
        cell.setPhrase(new Paragraph(String.format(Lang.as("交货日期：%s"), head.getFastDate("ReceiveDate_")), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("交货地点："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("供应商回签："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("审批："), getFont10()));
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);
        // For these company codes a second row carries a seal image. Four columns for the image
        // plus one empty cell fill the five-column row. The negative top padding shifts the image
        // up towards the signature row above.
        if ("171005".equals(corpNo) || "184016".equals(corpNo) || "184019".equals(corpNo) || "184020".equals(corpNo)
                || "230425".equals(corpNo)) {//印章
            try {
                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                Image img = Image.getInstance(imageConfig.Report_171005_Sign());
                img.scaleAbsolute(110, 90);
                cell = new PdfPCell(img);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(4);
                cell.setPaddingTop(-30f);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                table.addCell(cell);
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph("", getFont10()));
                table.addCell(cell);
            } catch (BadElementException | IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f16A = new Font(this.getChineseFont(), 18, Font.NORMAL);
            Font f16B = new Font(this.getChineseFont(), 16, Font.NORMAL);
            Font f8_1 = new Font(this.getChineseFont(), 7, Font.NORMAL);
            DataRow headIn = getTemplate().dataSet().head();

            // 创建表格
            PdfPTable table = new PdfPTable(3);
            // 设置表格的整体宽度
            table.getDefaultCell().setMinimumHeight(5f);
            table.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Weights 20:10:10 give the first column half of the printable width.
            table.setWidths(new int[]{20, 10, 10});
            // 以下各格共用同一个单元格对象，未改动的属性沿用上一格
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Left padding of 90 pushes the centred company name to the right. It is reset to 0
            // for the contact cells that follow.
            cell.setPaddingLeft(90f);
            cell.setPhrase(new Paragraph(headIn.getString("OurCorpName_"), f16A));
            cell.setRowspan(2);
            cell.setColspan(2);
            table.addCell(cell);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setRowspan(1);
            cell.setPaddingLeft(0f);
            // Code 201006 gets fixed address, phone and mobile lines. Any other code gets another
            // fixed address, the phone from UpdateUserMobile and a fixed fax line.
            if (corpNo.equals("201006")) {
                cell.setPhrase(new Paragraph(Lang.as("地址：示例市示例区示例大道1号"), f8_1));
            } else {
                cell.setPhrase(new Paragraph(Lang.as("地址：样例省样例市样例工业路2号"), f8_1));
            }
            table.addCell(cell);
            if (corpNo.equals("201006")) {
                cell.setPhrase(new Paragraph(Lang.as("电话：000-00000001"), f8_1));
            } else {
                cell.setPhrase(new Paragraph(String.format(Lang.as("电话：%s"), headIn.getString("UpdateUserMobile")), f8_1));
            }
            table.addCell(cell);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPaddingLeft(90f);
            // The title comes from the file name set in the constructor. Like the company name, it
            // is centred with 90 padding and spans two rows.
            cell.setPhrase(new Paragraph(getTemplate().getFileName(), f16B));
            cell.setRowspan(2);
            table.addCell(cell);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setPaddingLeft(0f);
            cell.setRowspan(1);
            if (corpNo.equals("201006")) {
                cell.setPhrase(new Paragraph(Lang.as("手机：00000000000"), f8_1));
            } else {
                cell.setPhrase(new Paragraph(Lang.as("传真：000-00000002"), f8_1));
            }
            table.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("采购单号：%s"), headIn.getString("TBNo_")), f8));
            table.addCell(cell);
            // From here each cell takes a single column. The six supplier and date fields are
            // placed three per row.
            cell.setColspan(1);
            cell.setPaddingLeft(0f);
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应商名称：%s"), headIn.getString("SupName_")), f8));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("采购日期：%s"), headIn.getFastDate("TBDate_")), f8));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("采购交期：%s"), headIn.getFastDate("ReceiveDate_")), f8));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应商地址：%s"), headIn.getString("OurAddress_")), f8));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("联系人：%s"), headIn.getString("Contact_")), f8));
            table.addCell(cell);
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应商电话：%s"), headIn.getString("Tel_")), f8));
            table.addCell(cell);
            // The order remark spans all three columns.
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(String.format(Lang.as("订单备注：%s"), headIn.getString("Remark_")), f8));
            table.addCell(cell);
            // Writes the header rows at the left margin, with the top edge 20 units below the page
            // top, onto the content layer above the page body.
            table.writeSelectedRows(0, 20, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20f,
                    writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot declare checked exceptions, so any failure is rethrown unchecked
            // through ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

}
