/*
 * Lays out an A4 portrait purchase-order PDF on top of AbstractTranReport, with every section
 * reading from the template's data set. The constructor fixes the file name, page size and top
 * margin. initColumns defines the eight detail columns. outputTableSum closes the detail table
 * with a totals row and a full-width notes block. outputReportFoot returns a three-cell signature
 * table. onEndPage draws an absolutely positioned page header built from the data set's head row.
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

import com.itextpdf.text.Document;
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
import site.diteng.common.my.forms.ui.config.ImageConfig;

/**
 * 采购单
 *
 */
public class TranReportDA21_A4 extends AbstractTranReport {

    public TranReportDA21_A4(HttpServletResponse resp) {
        super(resp);

        // 报表表头
        getTemplate().setFileName(Lang.as("采购单"));

        // 明细区域的上边界相对于 page 的位置（单位：mm）
        getTemplate().setMarginTop(112);
        // 创建 A4 竖版尺寸的报表
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // Eight columns with relative widths 2+10+10+3+4+4+4+8 = 45; outputTableSum relies on this
        // count, since each of its rows must add up to colspan 8.
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2)); // 序
        printTemplate.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10)); // 品名
        printTemplate.addColumn(new StringColumn("Spec_", Lang.as("规格"), 10)); // 规格
        printTemplate.addColumn(new StringColumn("BoxUnit_", Lang.as("单位"), 3));// 单位
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        printTemplate.addColumn(new NumberColumn("OriUP_", Lang.as("含税单价"), 4)); // 单价
        printTemplate.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4)); // 金额
        printTemplate.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left")); // 备注
    }

    @Override
    public void outputTableSum(PdfPTable table) {

        // 创建单元格，用于表体
        PdfPCell cell = createDataCell();
        // 加入小计统计
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        // 指定要统计的数值字段或字段
        sumRecord.addField("Num_", "OriAmount_");
        // 开始统计
        sumRecord.run();
        // 静态合计
        cell.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        // 汇总
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The single cell object is reconfigured and added again for each column, and each addCell
        // keeps the settings it has at that moment. This label spans the It_, Desc_ and Spec_
        // columns, so colspan must be set back to 1 afterwards.
        cell.setColspan(3);
        table.addCell(cell);
        // 去掉单位
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        // Blank cell under the BoxUnit_ column keeps the following totals aligned with their
        // columns.
        table.addCell(cell);
        // 数量
        cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        // Quantity total sits under the Num_ column; 3 + 1 = the fifth column.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        // 不输出单价
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        // Blank under OriUP_, since a summed unit price has no meaning.
        table.addCell(cell);
        // 金额
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        // Amount total sits under OriAmount_, the seventh column.
        table.addCell(cell);
        // 不输出备注
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        // Blank under Remark_ completes the row at 3+1+1+1+1+1 = 8 columns.
        table.addCell(cell);

        // 加入特殊说明
        cell.setHorizontalAlignment(Rectangle.ALIGN_TOP);

        // Unlike the labels above, this fixed text is not passed through Lang.as.
        String exm = "★特殊说明★" + "\n" + "一.本订购单需经本公司审核或核准，贵公司收到传真后及时签回或盖章方可生效；" + "\n";
        exm += "二.本订购单所订购之原料或零件，供货方必须按订单所要求的品牌及规格加工，如发现送货与规格不符合，　本公司有权提出退货；" + "\n";
        exm += "三.交货日期延误，并未及时通知本公司，本公司按照本次订单之金额收取滞纳金（每天按照3%）。" + "\n";
        exm += "四.如核实无误，请将此单确认并签回，若24小时未回签，将视为默认接收此订单。";

        // Colspan 8 makes the notes span the full table width; the rowspan of 5 gives it the
        // height of five rows.
        cell.setColspan(8);
        cell.setRowspan(5);
        cell.setPhrase(new Paragraph(exm, getFont10()));
        table.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three columns, one for each signature label added below, splitting the page width
        // evenly.
        PdfPTable madeTab = new PdfPTable(3);
        madeTab.setWidthPercentage(100F);
        madeTab.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        // Keep-together stops the signature row from being split across a page break.
        madeTab.setKeepTogether(true);

        PdfPCell madeCell = new PdfPCell();
        madeCell.setHorizontalAlignment(Rectangle.ALIGN_TOP);
        madeCell.setVerticalAlignment(Rectangle.ALIGN_MIDDLE);
        madeCell.setBorder(Rectangle.UNDEFINED);
        madeCell.setPhrase(new Paragraph(Lang.as("核准："), getFont10()));
        madeTab.addCell(madeCell);
        madeCell.setColspan(1);
        madeCell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        madeTab.addCell(madeCell);
        madeCell.setColspan(1);
        madeCell.setPhrase(new Paragraph(Lang.as("供应商回签（盖章）："), getFont10()));
        madeTab.addCell(madeCell);
        return madeTab;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are built per call from getChineseFont so the header can render Chinese text;
            // the 8-point header and body fonts are identical.
            Font fontSmail = new Font(getChineseFont(), 10, Font.NORMAL);
            Font fontX8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontHeadSmail = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontHeadLarge = new Font(getChineseFont(), 16, Font.NORMAL);

            // The head row supplies every per-order value in the header: TBNo_, Tel_, Contact_,
            // TBDate_, ReceiveDate_, SupName_ and ManageNo_.
            DataRow head = getTemplate().dataSet().head();

            // 报表页眉表格
            PdfPTable header = new PdfPTable(5);
            // 默认单元格最小高度
            header.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute total width, so the header width is set to the
            // page width minus both template margins; the relative widths 10,10,15,11,3 then split
            // it.
            header.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            header.setWidths(new int[] { 10, 10, 15, 11, 3 });
            PdfPCell cell = null;

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // Row 0: one right-aligned label spanning all five columns.
            cell.setPhrase(new Paragraph("DA21-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", fontHeadSmail));
            cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cell.setColspan(5);
            header.addCell(cell);

            // 获得头部icon
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            cell = new PdfPCell();
            // Rows 1 and 2, columns 0 and 1: the configured report icon, at a fixed height of 20.
            cell.setImage(Image.getInstance(imageConfig.Report_icon_R()));
            cell.setRowspan(2);
            cell.setColspan(2);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cell.setFixedHeight(20f);
            cell.setPaddingRight(45f);
            header.addCell(cell);

            // 获得总公司名称
            cell = new PdfPCell();
            cell.setRowspan(2);
            cell.setColspan(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setMinimumHeight(10);
            cell.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
            cell.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
            // A negative left padding pulls the company name back toward the icon, offsetting the
            // icon's 45-point right padding.
            cell.setPaddingLeft(-45f);
            cell.setPhrase(new Paragraph(Lang.as("示例企业"), fontHeadLarge));
            header.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            // The current page number comes from the writer at the moment this page ends.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), fontX8));
            header.addCell(cell);

            // 全部页数
            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0f);
            cell.setColspan(1);
            header.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // Row 2 has only columns 3 and 4 free, so the barcode fills columns 3 and 4 of rows 2
            // to 4. The address and phone rows then take columns 0 to 2 of rows 3 and 4, and the
            // supplier fields fill rows 5 and 6.
            cell.setRowspan(3);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_")); // 订购编号
            code128.setBarHeight(14);
            // Null bar and text colours leave the barcode in default colours; the human-readable
            // TBNo_ text is printed with it.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            header.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(3);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cell.setPaddingTop(5f);
            cell.setPaddingLeft(120f);
            cell.setPhrase(new Paragraph(Lang.as("地址：示例市示例区示例路1号"), fontSmail));
            header.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(3);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("示例电话：0000－0000000　　传真：0000－0000001　　联系人：王女士", fontSmail));
            header.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应商电话：%s　联系人：%s"), head.getString("Tel_"), head.getString("Contact_")), fontSmail));
            header.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("订购日期：%s"), head.getFastDate("TBDate_")), fontSmail));
            header.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("交货日期：%s"), head.getFastDate("ReceiveDate_")), fontSmail));
            header.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(3);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应商名称：%s"), head.getString("SupName_")), fontSmail));
            header.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(2);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("管理编号：%s"), head.getString("ManageNo_")), fontSmail));
            header.addCell(cell);

            // 将第 0 至 9 行写到页面顶部
            header.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20f,
                    writer.getDirectContent());

        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so a failure such as an unreadable icon
            // is wrapped in the unchecked ExceptionConverter and aborts the PDF.
            throw new ExceptionConverter(e);
        }
    }
}
