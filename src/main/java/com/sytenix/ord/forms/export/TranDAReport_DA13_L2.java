/*
 * Builds a purchase-order PDF on a 216 by 139 page through AbstractTranReport, with layout details
 * chosen by the company code passed in. The constructor fixes geometry and initColumns lists eight
 * body columns. outputTableSum adds a quantity-total row and a trade-terms row. outputReportFoot
 * returns delivery and sign-off labels, plus a stamp image for five listed company codes.
 * onEndPage draws a header at absolute coordinates from the data set's head row, and the
 * constructor, foot and header all read corpNo.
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
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.my.forms.ui.config.ImageConfig;

public class TranDAReport_DA13_L2 extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(TranDAReport_DA13_L2.class);
    /**
     * Company code fixed at construction. It selects the top margin, the header contact lines and
     * whether the foot carries the stamp image.
     */
    private final String corpNo;

    public TranDAReport_DA13_L2(HttpServletResponse response, String corpNo) {
        super(response);
        this.corpNo = corpNo;
        getTemplate().setFileName(Lang.as("采购订单"));
        getTemplate().setPageWidth(216);  //L2: 216*139
        getTemplate().setPageHeight(139);
        // equals is called on corpNo itself, so a null code throws here. Code 201006 gets a top
        // margin of 119, and every other code gets 110.
        if (this.corpNo.equals("201006")) {
            getTemplate().setMarginTop(119);
        } else {
            getTemplate().setMarginTop(110);
        }
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(13);
        getTemplate().setMarginBottom(5);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Eight columns in this order. The spans in outputTableSum must total eight on each row:
        // 5+1+1+1 on the first, 2+6 on the second.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("ProductionBatch_", Lang.as("生产批号"), 7));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 7));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 9).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 9).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        String dataFormat = "#.##";
        // Sums Num_ and OriAmount_ over the template data set, and prints the Num_ total. The
        // label spans the first five columns (sequence through Spec_), the quantity total sits
        // under Num_, and Unit_ and Remark_ stay blank.
        PdfPCell cell = createDataCell();
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField("Num_", "OriAmount_");
        sumRecord.run();

        cell.setHorizontalAlignment(1/*ALIGN_CENTER*/);
        cell.setPhrase(new Paragraph(Lang.as(" 数据汇总："), getFont10()));
        cell.setColspan(5);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(1/*ALIGN_CENTER*/);
        cell.setPhrase(new Paragraph(Utils.formatFloat(dataFormat, sumRecord.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // The second row is a two-column trade-terms label followed by a six-column, left-aligned
        // cell holding three fixed numbered clauses separated by newlines.
        cell.setHorizontalAlignment(1/*ALIGN_CENTER*/);
        cell.setPhrase(new Paragraph(Lang.as("交易条款："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(0 /* Element.ALIGN_LEFT */);
        cell.setPhrase(new Paragraph("1.收到传真确认签名 （盖章）并于24小时内回传！\n" +
                "2.供应商必须遵循本单之期，如有延误，每逾一日扣除该单货款之__%.\n" +
                "3.品质不良或规格不符的供应商必须＿日内取回该批获取并及时补回，逾期本公司概不负责。",
                getFont10()));
        cell.setColspan(6);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        //表格的底部信息处理
        PdfPTable foot = new PdfPTable(5);
        // The first row has five cells: the delivery date from ReceiveDate_, then the
        // delivery-place, supplier-countersign and approval labels with no value, then preparer
        // AppUser_. Padding, alignment and border set on this one reused cell apply to all five.
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(0 /* Element.ALIGN_LEFT */);
        foot.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setPaddingTop(5);
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(5 /* Element.ALIGN_MIDDLE */);
        cell.setBorder(-1);
        cell.setPhrase(new Paragraph(String.format(Lang.as("交货日期：%s"), head.getFastDate("ReceiveDate_")), getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("交货地点："), getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("供应商回签："), getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("审批："), getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        foot.addCell(cell);

        //指定企业使用此电子章
        if ("171005".equals(this.corpNo) || "184016".equals(this.corpNo) || "184019".equals(this.corpNo)
                || "184020".equals(this.corpNo) || "230425".equals(this.corpNo)) {
            // For codes 171005, 184016, 184019, 184020 and 230425, a second row holds the stamp
            // image. It is scaled to 110 by 90, right-aligned across four columns, with negative
            // top padding pulling it toward the labels. An empty one-column cell then completes
            // the five-column row.
            try {
                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                Image cover = Image.getInstance(imageConfig.Report_171005_Sign());
                cover.scaleAbsolute(110, 90);
                cell = new PdfPCell(cover);
                cell.setBorder(-1);
                cell.setColspan(4);

                // 使用负边距来减少间距，单位是 pt
                cell.setPaddingTop(-30); // 设置顶部负边距以减少空隙

                cell.setHorizontalAlignment(2 /* Element.ALIGN_RIGHT */);
                cell.setVerticalAlignment(5 /* Element.ALIGN_MIDDLE */);
                foot.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(-1);
                cell.setPhrase(new Paragraph("", getFont10())); // 空内容，保留空间
                foot.addCell(cell);
            } catch (BadElementException | IOException e) {
                log.error(e.getMessage(), e);
            }
        }

        return foot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Builds a three-column header table with width weights 20:10:10, as wide as the page
        // minus the template's left and right margins, and writes it at absolute coordinates.
        // Checked exceptions are rethrown unchecked through ExceptionConverter.
        try {
            Font font1 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font2 = new Font(getChineseFont(), 18, Font.NORMAL);
            Font font3 = new Font(getChineseFont(), 16, Font.NORMAL);
            Font font5 = new Font(getChineseFont(), 7, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            // 表格的头部信息处理
            PdfPTable table = new PdfPTable(3);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{20, 10, 10}); // 设置列宽比例

            // One cell object serves every entry. Colspan, rowspan, padding and alignment set for
            // one entry carry over to the next until changed, so each block below resets only what
            // differs.
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setHorizontalAlignment(1); // 中心对齐
            // A left padding of 90 shifts the centred company name and, later, the title to the
            // right. It is set back to 0 for the contact lines.
            cell1.setPaddingLeft(90);
            cell1.setPhrase(new Paragraph(head.getString("OurCorpName_"), font2));
            cell1.setRowspan(2); // 设置行跨度
            cell1.setColspan(2); // 设置列跨度
            table.addCell(cell1);

            cell1.setHorizontalAlignment(4);
            cell1.setRowspan(1);
            cell1.setPaddingLeft(0);
            // The address, phone and mobile-or-fax lines each take one of two fixed texts in the
            // 7-point font, chosen by whether corpNo is 201006.
            if (this.corpNo.equals("201006")) {
                cell1.setPhrase(new Paragraph(Lang.as("地址：示例市示例区示例大道1号"), font5));
            } else {
                cell1.setPhrase(new Paragraph(Lang.as("地址：示例市示例镇示例路2号"), font5));
            }
            table.addCell(cell1);
            if (this.corpNo.equals("201006")) {
                cell1.setPhrase(new Paragraph(Lang.as("电话：0000-00000001"), font5));
            } else {
                cell1.setPhrase(new Paragraph(Lang.as("电话：00000000002"), font5));
            }
            table.addCell(cell1);

            cell1.setHorizontalAlignment(1); // 中心对齐
            cell1.setPaddingLeft(90);
            // The title is the file name set in the constructor, in the 16-point font.
            cell1.setPhrase(new Paragraph(this.getTemplate().getFileName(), font3));
            cell1.setRowspan(2);
            table.addCell(cell1);

            cell1.setHorizontalAlignment(4);
            cell1.setPaddingLeft(0);
            cell1.setRowspan(1);
            if (this.corpNo.equals("201006")) {
                cell1.setPhrase(new Paragraph(Lang.as("手机：00000000003"), font5));
            } else {
                cell1.setPhrase(new Paragraph(Lang.as("传真：0000-00000004"), font5));
            }
            table.addCell(cell1);
            // The purchase-order number TBNo_ uses the 10-point font, as do all head-row fields
            // after it.
            cell1.setPhrase(new Paragraph(String.format(Lang.as("采购单号：%s"), head.getString("TBNo_")), font1));
            table.addCell(cell1);

            // 均分列
            cell1.setColspan(1);
            // With colspan back to 1, the supplier name, order date and delivery date fill one
            // row. The supplier address, contact and supplier phone fill the next.
            cell1.setPaddingLeft(0);
            cell1.setPhrase(new Paragraph(String.format(Lang.as("供应商名称：%s"), head.getString("SupName_")), font1));
            table.addCell(cell1);
            cell1.setPhrase(new Paragraph(String.format(Lang.as("采购日期：%s"), head.getFastDate("TBDate_")), font1));
            table.addCell(cell1);
            cell1.setPhrase(new Paragraph(String.format(Lang.as("采购交期：%s"), head.getFastDate("ReceiveDate_")), font1));
            table.addCell(cell1);

            cell1.setPhrase(new Paragraph(String.format(Lang.as("供应商地址：%s"), head.getString("OurAddress_")), font1));
            table.addCell(cell1);
            cell1.setPhrase(new Paragraph(String.format(Lang.as("联系人：%s"), head.getString("Contact_")), font1));
            table.addCell(cell1);
            cell1.setPhrase(new Paragraph(String.format(Lang.as("供应商电话：%s"), head.getString("Tel_")), font1));
            table.addCell(cell1);

            // The order remark spans all three columns as the last header row.
            cell1.setColspan(3);
            cell1.setPhrase(new Paragraph(String.format(Lang.as("订单备注：%s"), head.getString("Remark_")), font1));
            table.addCell(cell1);

            // 设置表格的Y位置
            table.writeSelectedRows(0, 20, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
