/*
 * Renders a purchase order as a PDF on A4-shaped pages, built on the AbstractTranReport base. The
 * constructor sets the file name, page size and a large top margin. initColumns defines the eight
 * item columns. outputTableSum ends the item table with a quantity and amount totals row, then the
 * amount written in Chinese capital numerals. outputReportFoot adds fixed contract terms and a
 * signature grid, and onEndPage draws the order header on each page. All of these read the
 * template's DataSet: its head for order-level fields and its rows for the sums.
 */
package com.sytenix.ord.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.accounting.utils.MoneyConvertToChinese;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranDAReport_DA28_A4 extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(TranDAReport_DA28_A4.class);

    public TranDAReport_DA28_A4(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("采购订单"));
        // The top margin reserves the band that onEndPage fills with its absolutely placed header
        // table, so body rows start below that header instead of under it.
        this.getTemplate().setMarginTop(220);
        // 210 by 297 are the A4 proportions named in the class suffix.
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);

    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order matters: outputTableSum assumes It_ through Unit_ are the first four
        // columns, then Num_, OriUP_, OriAmount_ and Remark_, eight in all. The last argument is
        // each column's relative width.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Desc_", Lang.as("存货名称"), 10));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格型号"), 8));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 5));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 5));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 5));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * Builds two rows with one reused cell. The first row has spans 4+1+1+1+1 = 8, matching the
     * eight columns. The second spans all eight for the amount in words. Alignment and colspan are
     * set on the same object before each addCell, so a setting carries into later cells unless
     * changed; the blank cells keep the centre alignment set before them.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {

        PdfPCell cell = createDataCell();
        // Sums Num_ and OriAmount_ over the rows of the template's DataSet; run() does the summing
        // that the getDouble reads below depend on.
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // A span of 4 covers the sequence, name, spec and unit columns, so the next cell lands
        // under Num_.
        cell.setColspan(4);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The "#.##" pattern shows the quantity total with at most two decimals.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Blank under the unit-price column, since unit prices are not totalled.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Blank under the remark column; it completes the eight-span row.
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(4);
        // The same OriAmount_ total is turned by MoneyConvertToChinese into capital-numeral
        // wording and spans the full table width.
        cell.setPhrase(new Paragraph(String.format(Lang.as("金额合计（大写）：%s"), MoneyConvertToChinese.convert(sum.getDouble("OriAmount_"))), this.getFont10()));
        cell.setColspan(8);
        tableBody.addCell(cell);
    }

    /**
     * Returns a five-column table: one full-width cell of fixed contract terms, then four rows
     * laid out as label, underlined value, spacer, label, underlined value. cell_space and
     * cell_underline are added in several places, so editing either changes every place it
     * appears. Each row's spans must add up to five to complete the row.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        PdfPTable table = new PdfPTable(5);//5 columns.
        Font f12 = new Font(getChineseFont(), 12, Font.NORMAL);
        table.setWidthPercentage(100);
        try {
            // The relative widths 14+28+10+14+30 = 96 are scaled to the table's full width. If
            // setWidths throws, the error is only logged and the table is still returned.
            table.setWidths(new int[]{14, 28, 10, 14, 30});
        } catch (DocumentException e) {
            log.error("{} -> error {}", dataSet, e.getMessage(), e);
        }
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together asks iText to move the footer whole to the next page rather than separate
        // the terms from the signatures.
        table.setKeepTogether(true);
        PdfPCell c1 = new PdfPCell();
        c1.setHorizontalAlignment(4);
        c1.setBorder(-1);
        c1.setPaddingTop(5.0f);
        // The terms are constant text covering delivery, acceptance, payment, warranty, penalties,
        // disputes and the reply deadline; none of it comes from the DataSet.
        c1.setPhrase(new Paragraph("一.交货期限、地址、方式及质量要求：\n" +
                "1.产品符合欧盟标准：ROSH √ ，   REACH 囗\n" +
                "2.交货地点：示例省示例市示例路1号（甲方公司所在地）\n" +
                "3.交货方式/运费：乙方自理\n" +
                "4.交货期限：按标体各个货物规定\n" +
                "5.质量要求：外贸订单，符合标准，尺寸准确（按图纸或样品生产），表面光洁，无污渍，无碰伤划痕，不发霉变质，不生锈，保证质量，产品达标\n" +
                "6.包装要求：数量准确，标准统一，包装牢固，搬运不破损\n" +
                "二.验收：\n" +
                "1.验货地址：示例公司\n" +
                "2.生产前需甲方样品确认后，乙方生产大货，并在交货时易碎品多送1%作为备品以便检验发现不良及时替换。\n" +
                "3.送货时必须附有送货单，且送货单需注明我司货号、交货数量等信息，否则我司拒收\n" +
                "三.付款条件：货到验收合格，入库开局入库单，每月20日-25日结账，货款必需开具13%的增值税票。\n" +
                "四.保证责任：乙方保证产品质量，完全按甲方要求生产，若有不良的产品全数退换，并赔偿甲方的损失。\n" +
                "五.罚则：保证如期交货，不得推迟，若在允许迟交范围内还未交货，则超过1天扣订单金额的1%，超过2天扣2%，超过3天扣3%，以此类推；乙方延误了交期，甲方有权取消部分或全部订单，由此对甲方造成的一切经济损失由乙方全部承担。\n" +
                "六.解决合同纠纷方式：由甲方所在地经济合同仲裁机关或人民法院起诉\n" +
                "七.乙方接单后，需在2天内答复，否则做生效处理\n", f12));
        // Spanning all five columns puts the terms on a row of their own.
        c1.setColspan(5);
        table.addCell(c1);

        // Only the head row is read here, for the buyer's company name.
        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setBorder(-1);
        cell.setPaddingTop(20.0f);
        cell.setPhrase(new Paragraph(Lang.as("单位："), f12));
        table.addCell(cell);

        PdfPCell cell2 = new PdfPCell();
        cell2.setBorder(-1);
        cell2.setPaddingTop(20.0f);
        cell2.setPhrase(new Paragraph(head.getString("OurCorpName_"), f12));
        // The 0.3 bottom border draws a signature line under the value; label cells get no such
        // line.
        cell2.setBorderWidthBottom(0.3f);
        table.addCell(cell2);
        PdfPCell cell_space = new PdfPCell();
        cell_space.setBorder(-1);
        cell2.setPaddingTop(20.0f);
        cell_space.setPhrase(new Paragraph("", f12));
        table.addCell(cell_space);

        PdfPCell cell4 = new PdfPCell();
        cell4.setBorder(-1);
        cell4.setPaddingTop(20.0f);
        cell4.setPhrase(new Paragraph(Lang.as("乙方："), f12));
        cell4.setColspan(1);
        table.addCell(cell4);
        PdfPCell cell_underline = new PdfPCell();
        cell_underline.setBorder(-1);
        cell_underline.setPhrase(new Paragraph("", f12));
        cell_underline.setBorderWidthBottom(0.3f);
        // This completes the second row: buyer label, company name, spacer, seller label, empty
        // underlined field.
        table.addCell(cell_underline);

        PdfPCell cell5 = new PdfPCell();
        cell5.setBorder(-1);
        cell5.setPhrase(new Paragraph(Lang.as("总经理："), f12));
        table.addCell(cell5);
        PdfPCell cell6 = new PdfPCell();
        cell6.setBorder(-1);
        cell6.setPhrase(new Paragraph(Lang.as("张三"), f12));
        cell6.setBorderWidthBottom(0.3f);
        table.addCell(cell6);
        // Third row: general-manager label and underlined name, the shared spacer, phone/fax label
        // and the shared underline cell.
        table.addCell(cell_space);
        PdfPCell cell7 = new PdfPCell();
        cell7.setBorder(-1);
        cell7.setPhrase(new Paragraph("电话/传真：", f12));
        table.addCell(cell7);
        table.addCell(cell_underline);

        PdfPCell cell8 = new PdfPCell();
        cell8.setBorder(-1);
        cell8.setPhrase(new Paragraph(Lang.as("厂长："), f12));
        table.addCell(cell8);
        // Fourth row reuses cell_underline twice around the spacer for the factory-head and
        // person-in-charge signatures.
        table.addCell(cell_underline);
        table.addCell(cell_space);

        PdfPCell c1_1_1_2_1_2_2_1_2_1_3 = new PdfPCell();
        c1_1_1_2_1_2_2_1_2_1_3.setBorder(-1);
        c1_1_1_2_1_2_2_1_2_1_3.setPhrase(new Paragraph(Lang.as("负责人："), f12));
        table.addCell(c1_1_1_2_1_2_2_1_2_1_3);
        table.addCell(cell_underline);
        PdfPCell c1_1_1_2_1_2_2_1_2_1_4 = new PdfPCell();
        c1_1_1_2_1_2_2_1_2_1_4.setBorder(-1);
        c1_1_1_2_1_2_2_1_2_1_4.setPhrase(new Paragraph(Lang.as("采购部电话："), f12));
        table.addCell(c1_1_1_2_1_2_2_1_2_1_4);
        PdfPCell c1_1_1_2_1_2_2_1_2_1_5 = new PdfPCell();
        c1_1_1_2_1_2_2_1_2_1_5.setBorder(-1);
        c1_1_1_2_1_2_2_1_2_1_5.setPhrase(new Paragraph(Lang.as("00000001 传真：00000002"), f12));
        c1_1_1_2_1_2_2_1_2_1_5.setBorderWidthBottom(0.3f);
        table.addCell(c1_1_1_2_1_2_2_1_2_1_5);
        // Spanning three columns completes the fifth row, 1 + 1 + 3 = 5, after the purchasing
        // phone label and its underlined value.
        PdfPCell c1_2 = new PdfPCell();
        c1_2.setBorder(-1);
        c1_2.setPhrase(new Paragraph("", f12));
        c1_2.setColspan(3);
        table.addCell(c1_2);
        return table;
    }

    /**
     * iText calls this page event as each page finishes. It rebuilds the header from the DataSet
     * head, so every page repeats the order fields. The relative widths 19+15+13+13+4+3 = 67 give
     * the company name the first four columns (60/67). The page number and total-page image sit in
     * the narrow last two. Any exception is rethrown as an ExceptionConverter, since this event
     * method declares no checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f22_B = new Font(getChineseFont(), 22, Font.NORMAL);
            Font f12 = new Font(getChineseFont(), 12, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 18, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5);
            // A fixed total width is needed because writeSelectedRows places the table at absolute
            // coordinates; here it is the printable width between the left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 13, 4, 3});
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            // The form code and product system name sit right-aligned on a full-width first row.
            cell1.setPhrase(new Paragraph("DA28-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(6);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setColspan(4);
            // The name spans two rows. The first row beside it holds the page number and the
            // total-page image, the second row the blank cell51.
            cell2.setRowspan(2);
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The left padding shifts the centred name to the right of the table's middle.
            cell2.setPaddingLeft(65f);
            cell2.setPaddingBottom(10f);
            cell2.setPhrase(new Paragraph(String.format("%s", head.getString("OurCorpName_")), f22_B));
            table.addCell(cell2);

            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(-1);
            cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell31.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Gives text such as 第3页, on page 3, followed in the next column by the total-page
            // image from cell41.
            cell31.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), f8));
            table.addCell(cell31);
            // total page count is filled in later through this image template
            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(-1);
            cell41.setRight(0);
            table.addCell(cell41);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(-1);
            cell51.setColspan(2);
            // Fills the two columns beside the spanned name on its second row, so that row is
            // complete.
            cell51.setPhrase(new Paragraph("", this.getFont10()));
            table.addCell(cell51);

            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(-1);
            cell61.setColspan(2);
            cell61.setPaddingLeft(50f);
            cell61.setPhrase(new Paragraph(Lang.as("地址（Add）：示例省示例市示例路1号"), f12));
            table.addCell(cell61);

            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(-1);
            cell71.setColspan(4);
            cell71.setPhrase(new Paragraph(Lang.as("邮编（Postcode）：000000"), f12));
            table.addCell(cell71);

            PdfPCell cell20 = new PdfPCell();
            cell20.setBorder(-1);
            cell20.setColspan(2);
            cell20.setPaddingLeft(50f);
            cell20.setPhrase(new Paragraph(Lang.as("电话（Tel）：0086-000-00000001"), f12));
            table.addCell(cell20);

            PdfPCell cell21 = new PdfPCell();
            cell21.setBorder(-1);
            cell21.setColspan(4);
            cell21.setPhrase(new Paragraph(Lang.as("传真（Fax）：0086-000-00000002"), f12));
            table.addCell(cell21);

            PdfPCell cell91 = new PdfPCell();
            cell91.setBorder(-1);
            cell91.setPaddingLeft(45f);
            cell91.setColspan(6);
            // A line of dashes in 18-point type serves as a horizontal rule below the contact
            // rows.
            cell91.setPhrase(new Paragraph("————————————————————————", f18));
            table.addCell(cell91);

            PdfPCell cell22 = new PdfPCell();
            cell22.setBorder(-1);
            cell22.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell22.setPaddingLeft(15f);
            cell22.setColspan(6);
            cell22.setRowspan(2);
            cell22.setPaddingBottom(10f);
            cell22.setPhrase(new Paragraph(Lang.as("采 购 订 单"), f18));
            table.addCell(cell22);

            PdfPCell cell111 = new PdfPCell();
            cell111.setBorder(-1);
            cell111.setColspan(3);
            // From here, each row pairs two order fields from the head at three columns each, 3 +
            // 3 = 6.
            cell111.setPhrase(new Paragraph(String.format(Lang.as("甲方（买方）：%s"), head.getString("OurCorpName_")), f12));
            table.addCell(cell111);
            PdfPCell cell121 = new PdfPCell();
            cell121.setBorder(-1);
            cell121.setColspan(3);
            cell121.setPhrase(new Paragraph(String.format(Lang.as("订单编号：%s"), head.getString("TBNo_")), f12));
            table.addCell(cell121);

            PdfPCell cell131 = new PdfPCell();
            cell131.setBorder(-1);
            cell131.setColspan(3);
            cell131.setPhrase(new Paragraph(String.format(Lang.as("乙方（卖方）：%s"), head.getString("SupName_")), f12));
            table.addCell(cell131);
            PdfPCell cell141 = new PdfPCell();
            cell141.setBorder(-1);
            cell141.setColspan(3);
            // Order and delivery dates are read from the head with getFastDate, not getString.
            cell141.setPhrase(new Paragraph(String.format(Lang.as("订单日期：%s"), head.getFastDate("TBDate_")), f12));
            table.addCell(cell141);

            PdfPCell cell24 = new PdfPCell();
            cell24.setBorder(-1);
            cell24.setColspan(3);
            cell24.setPhrase(new Paragraph(String.format(Lang.as("管理编号：%s"), head.getString("ManageNo_")), f12));
            table.addCell(cell24);
            PdfPCell cell23 = new PdfPCell();
            cell23.setBorder(-1);
            cell23.setColspan(3);
            cell23.setPhrase(new Paragraph(String.format(Lang.as("交货期限：%s"), head.getFastDate("ReceiveDate_")), f12));
            table.addCell(cell23);

            PdfPCell cell151 = new PdfPCell();
            cell151.setBorder(-1);
            cell151.setColspan(6);
            cell151.setPhrase(new Paragraph(Lang.as("兹为甲方向乙方购买下列货品，双方议定各项条件如下："), f12));
            table.addCell(cell151);

            // Draws rows 0 up to 20, which covers every row built above. x is the left margin and
            // y is 20 units below the page top, where the table's top edge sits.
            table.writeSelectedRows(0, 20, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
           throw new ExceptionConverter(de);
        }
    }
}
