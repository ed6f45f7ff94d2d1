/*
 * Renders a purchase contract as a PDF with an image column by filling the hooks of
 * AbstractTranReport. A header table built by getTable holds the title, the parties, the number,
 * the date and the opening clause; initColumns measures it to set the top margin and onEndPage
 * draws it on every page. Between them sit the item rows, a totals row from outputTableSum and the
 * footer table from outputReportFoot. Both tables read the head row of the template's data set, so
 * that data set must be filled before the document is laid out. The footer continues the clause
 * numbering that the header's last row begins.
 */
package com.sytenix.ord.forms.export;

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
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranDAReport_184013_Image extends AbstractTranReport {

    /**
     * Sets the file name, which getTable also prints as the second title line, a default top
     * margin and the body font size that outputTableSum uses.
     */
    public TranDAReport_184013_Image(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("采购合同"));
        this.getTemplate().setMarginTop(116);
        // 正文字号
        this.getFont10().setSize(11);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // The header is rebuilt only to measure it. Its height plus 10 points becomes the top
        // margin and replaces the 116 set in the constructor, so item rows start just below the
        // header that onEndPage draws 10 points from the top edge.
        float height = getTable(printTemplate.getDocument()).getTotalHeight() + 10F;
        printTemplate.getDocument().setMargins(printTemplate.getMarginLeft(), printTemplate.getMarginRight(), height,
                printTemplate.getMarginBottom());
        // Eight columns with relative widths 2,7,14,4,3,3,4,7. outputTableSum depends on this
        // order and count, so adding, removing or moving a column means changing the colspans
        // there as well.
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        printTemplate.addColumn(new StringColumn("PDFImageUrl_", Lang.as("图片"), 7));
        // One cell shows both Desc_ and Spec_ under a single heading.
        printTemplate.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 14).setAlign("left"));
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        printTemplate.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        printTemplate.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        printTemplate.addColumn(new StringColumn("Remark_", Lang.as("备注"), 7).setAlign("left"));

    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reused for every total cell. addCell stores a copy, so each change of
        // phrase or colspan affects only the cells added after it, and the center alignment set
        // first carries on to them.
        PdfPCell cell = createDataCell();

        // Sums Num_ and OriAmount_ over all detail rows of the data set. Amounts are summed as
        // they are stored, not recomputed from quantity times price.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[] { "Num_", "OriAmount_" });
        sum.run();
        // 汇总数量与金额
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label spans the first three columns (number, image, name and spec), so the following
        // cells fall under Num_, Unit_, OriUP_, OriAmount_ and Remark_. The colspans 3+1+1+1+1+1
        // add up to the eight columns.
        cell.setColspan(3);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Formats the quantity total with the pattern "#.##".
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        // Unit and unit price get blank cells because a sum of those columns would mean nothing.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        Font font12 = new Font(getChineseFont(), 12, Font.NORMAL);
        DataRow head = ds.head();

        // 增加表格内容
        PdfPTable table = new PdfPTable(6);
        // keepTogether keeps the whole footer table, clauses and signatures, on one page instead
        // of splitting it across a page break.
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        PdfPCell cell;
        String str;
        // 1.备注
        cell = new PdfPCell();
        cell.setColspan(6);
        // The remark line carries no number. The header's last row is clause one, so the footer
        // clauses start at two.
        cell.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), head.getString("Remark_")), font12));
        table.addCell(cell);
        // 2.交货时间
        cell = new PdfPCell();
        cell.setColspan(6);
        // Only the remark, the delivery date and the supplier's details on the right-hand side
        // come from the head row. The buyer's side and the clause texts are fixed strings passed
        // through Lang.as.
        str = String.format(Lang.as("二、交货时间：%s"), head.getFastDate("ReceiveDate_"));
        cell.setPhrase(new Paragraph(str, font12));
        table.addCell(cell);
        // 3.交货地点
        cell = new PdfPCell();
        cell.setColspan(6);
        str = Lang.as("三、交货地点：示例省示例市示例路");
        cell.setPhrase(new Paragraph(str, font12));
        table.addCell(cell);
        // 4.交货方式
        cell = new PdfPCell();
        cell.setColspan(6);
        str = Lang.as("四、交货方式：快递");
        cell.setPhrase(new Paragraph(str, font12));
        table.addCell(cell);
        // 5.风险承担
        cell = new PdfPCell();
        cell.setColspan(6);
        str = Lang.as("五、风险承担：货物在需方签收之前所发生的丢失及毁损均由供方负责");
        cell.setPhrase(new Paragraph(str, font12));
        table.addCell(cell);
        // 6.货物验收
        cell = new PdfPCell();
        cell.setColspan(6);
        cell.setPhrase(new Paragraph(Lang.as("六、货物验收：需方按双方协定好的品质标准或者样品标准进行验收"), font12));
        table.addCell(cell);
        // 7.货款结算方式
        cell = new PdfPCell();
        cell.setColspan(6);
        cell.setPhrase(new Paragraph(Lang.as("七、货款结算方式：月结"), font12));
        table.addCell(cell);
        // 8.违约责任
        cell = new PdfPCell();
        cell.setColspan(6);
        // The penalty clause is built from two translated pieces joined together, each one looked
        // up separately by Lang.as.
        str = Lang.as("八、违约责任：供方不能按期交货者，每逾期一日应承担货款总额5%的违约金，依此类推，需方可以在货款中直接扣除违约金部分；");
        str += Lang.as("因供方产品质量问题给需方造成损失的，供方应承担赔偿由此引起的损失责任");
        cell.setPhrase(new Paragraph(str, font12));
        table.addCell(cell);
        // 9.争议解决方式
        cell = new PdfPCell();
        cell.setColspan(6);
        str = Lang.as("九、争议解决方式:因执行本合同产生争议，由双方协商解决。协调不成的，任何一方可以直接向需方所在地人民法院起诉");
        cell.setPhrase(new Paragraph(str, font12));
        table.addCell(cell);
        // 10.合同生效
        cell = new PdfPCell();
        cell.setColspan(6);
        str = Lang.as("十、合同生效:本合同一式两份，双方各执一份，以传真形式签订合同盖章回传之日起生效");
        cell.setPhrase(new Paragraph(str, font12));
        table.addCell(cell);
        // 11.附加
        cell = new PdfPCell();
        cell.setColspan(6);
        str = Lang.as("十一、收到订单三天内不回传视为默认以上条款");
        cell.setPhrase(new Paragraph(str, font12));
        table.addCell(cell);

        // 需方及供方
        cell = new PdfPCell();
        // Each pair row splits the six columns 3+3: the buyer's fixed details go on the left and
        // the supplier's values from the head row go on the right.
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(Lang.as("需方：样例商贸集团"), font12));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(String.format(Lang.as("供方：%s"), head.getString("Name_")), font12));
        table.addCell(cell);
        // 联系人
        cell = new PdfPCell();
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(Lang.as("联系人：张三"), font12));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(String.format(Lang.as("联系人：%s"), head.getString("Contact_")), font12));
        table.addCell(cell);
        // 审核
        cell = new PdfPCell();
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(Lang.as("审核："), font12));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(Lang.as("审核："), font12));
        table.addCell(cell);
        // 手机
        cell = new PdfPCell();
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(Lang.as("手机：13800000000"), font12));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(String.format(Lang.as("手机：%s"), head.getString("Mobile_")), font12));
        table.addCell(cell);
        // 电话
        cell = new PdfPCell();
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(Lang.as("电话：000-0000000"), font12));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setColspan(3);
        // The supplier's phone and address are read from OurTel_ and OurAddress_, while the name,
        // contact, mobile and fax use Name_, Contact_, Mobile_ and Fax_.
        cell.setPhrase(new Paragraph(String.format(Lang.as("电话：%s"), head.getString("OurTel_")), font12));
        table.addCell(cell);
        // 传真
        cell = new PdfPCell();
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(Lang.as("传真：000-0000000"), font12));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(String.format(Lang.as("传真：%s"), head.getString("Fax_")), font12));
        table.addCell(cell);
        // 地址
        cell = new PdfPCell();
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(Lang.as("地址：示例省示例市示例路"), font12));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setColspan(3);
        cell.setPhrase(new Paragraph(String.format(Lang.as("地址：%s"), head.getString("OurAddress_")), font12));
        table.addCell(cell);
        // 签署
        cell = new PdfPCell();
        // The signature row has three cells of colspan 2 (2+2+2=6). Border -1 leaves them without
        // borders, and the 10 points of top padding leave room to sign.
        cell.setPaddingTop(10F);
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBorder(-1);
        cell.setPhrase(new Paragraph(Lang.as("财务："), font12));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setPaddingTop(10F);
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBorder(-1);
        cell.setPhrase(new Paragraph(Lang.as("经理："), font12));
        table.addCell(cell);
        cell = new PdfPCell();
        cell.setPaddingTop(10F);
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBorder(-1);
        // Only the purchaser's signature is filled in, from the head field SalesName.
        cell.setPhrase(new Paragraph(String.format(Lang.as("采购：%s"), head.getString("SalesName")), font12));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            PdfPTable table = getTable(document);
            // The row range 0 to 9 covers all six header rows that getTable builds. Absolute
            // writing needs the total width that getTable sets.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so any failure is rethrown wrapped in
            // ExceptionConverter, iText's unchecked wrapper.
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Builds a new six-column header table on each call, from the template's data set head. It is
     * called once in initColumns to measure it and once per page in onEndPage to draw it.
     */
    private PdfPTable getTable(Document document) {
        PdfPTable table = new PdfPTable(6);

        try {
            PdfPCell cell;
            Font font12 = new Font(getChineseFont(), 12, Font.NORMAL);
            Font font16 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            table.getDefaultCell().setMinimumHeight(5.0f);
            // Sets the total width to the page width minus the left and right margins.
            // getTotalHeight in initColumns and writeSelectedRows in onEndPage both rely on this
            // width being set.
            table.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The relative widths total 69 units. A colspan of 4 on the left gets 40 units and the
            // colspan of 2 on the right gets 29, which gives the number and the date a wider
            // column.
            table.setWidths(new int[] { 10, 10, 10, 10, 10, 19 });

            // 标题
            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(-1);
            cell.setColspan(6);
            cell.setPhrase(new Paragraph(Lang.as("样例商贸集团"), font16));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(-1);
            cell.setColspan(6);
            cell.setPhrase(new Paragraph(getTemplate().getFileName(), font16));
            table.addCell(cell);

            // 需方
            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPhrase(new Paragraph(Lang.as("需方：样例商贸集团"), font12));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setBorder(-1);
            // TBNo_ and TBDate_ from the head row fill the right side of the two party rows.
            cell.setPhrase(new Paragraph(String.format(Lang.as("编号：%s"), head.getString("TBNo_")), font12));
            table.addCell(cell);
            // 供方
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("供方：%s"), head.getString("Name_")), font12));
            table.addCell(cell);
            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"), head.getFastDate("TBDate_")), font12));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(6);
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The opening sentence gets 3 points of padding above and below to set it apart from
            // the party rows.
            cell.setPaddingTop(3);
            cell.setPaddingBottom(3);
            cell.setPhrase(new Paragraph(Lang.as("双方就采购货物及相关事宜,经友好协商,达成一致,特签订本合同,以共同遵守："), font12));
            table.addCell(cell);

            // 合同标的
            cell = new PdfPCell();
            cell.setColspan(6);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Side 2 is the bottom border in iText, so this last header row stays open at the
            // bottom and runs into the item table drawn below it.
            cell.disableBorderSide(2);
            // This is clause one. The footer numbers its clauses from two onward.
            cell.setPhrase(new Paragraph("一、合同标的[产品名称、型号(规格)、数量、单价、金额等]", font12));
            table.addCell(cell);

        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
        return table;
    }

}
