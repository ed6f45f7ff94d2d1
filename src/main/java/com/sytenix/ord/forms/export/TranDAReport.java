/*
 * Lays out a purchase order as a PDF from a data set whose head row holds order-level fields and
 * whose detail rows are the item lines. The constructor sets the file name and a top margin of
 * 142. initColumns declares nine item columns, outputTableSum appends a totals row under them, and
 * outputReportFoot returns a row of signature labels. onEndPage writes a header table at a fixed
 * position near the top of the page from the same head row, and the top margin is what keeps body
 * rows from running under it.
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

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranDAReport extends AbstractTranReport {

    /**
     * Both settings are made on the template before any page is drawn; the top margin reserves the
     * band that the onEndPage header occupies, which starts 20 below the page top.
     */
    public TranDAReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("采购单"));
        // 与页头上边的偏移像素
        getTemplate().setMarginTop(142);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Column order fixes the order of cells in outputTableSum: its first cell spans three
        // columns to cover It_, PartCode_ and the combined Desc_/Spec_ column, so adding or
        // reordering columns here means updating that row too.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 10));
        // One column is fed from two fields, Desc_ and Spec_, under a single header, so it counts
        // as one column when the totals row is laid out.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 6));
        template.addColumn(new NumberColumn("Num1_", Lang.as("件数"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * 输出数量与金额的汇总行
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        // Totals for Num_ and OriAmount_ are computed once over the template's data set by run()
        // and then read back by field name below.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The totals row fills all nine columns: a label spanning three, the Num_ total, blanks
        // for Unit_ and OriUP_, the OriAmount_ total, then blanks for Num1_ and Remark_, giving
        // 3+1+1+1+1+1+1 = 9 cells.
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(3);
        tableBody.addCell(cell);

        // The same cell object is reused for every add, so alignment and span carry over until
        // reset; CENTER set here also applies to the blank cells that follow.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        // Colspan must go back to 1 after the three-wide label, or the Num_ total would also span
        // three columns and push later cells out of line.
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    /**
     * 输出数据尾部
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // 表格尾部
        PdfPTable table = new PdfPTable(5);
        // Full width and left-aligned (0 is the value of ALIGN_LEFT), and kept together so the
        // five labels are not split across a page break.
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);
        table.setKeepTogether(true);

        // One cell is reused for all five entries and only its phrase changes, so they share
        // padding, alignment and a span of 1, filling the five columns exactly.
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPaddingTop(5);
        cell.setColspan(1);

        // Only the head row is read; SalesName fills the buyer entry and AppUser_ the preparer
        // entry, while the first three entries are labels with no value.
        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("采购经理："), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("采购人：%s"), head.getString("SalesName")), getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        table.addCell(cell);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Builds a five-column table and writes it at absolute page coordinates instead of adding
        // it to the document flow, so its position does not depend on how many item rows the page
        // holds.
        try {
            // 构建字体
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f16 = new Font(getChineseFont(), 16, Font.NORMAL);

            // Header values come from the template's data set head row, not from the document
            // passed in.
            DataRow head = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(5);
            table.getDefaultCell().setMinimumHeight(5);
            // Width is the page width minus both template margins, so the header lines up with the
            // body; the ratios 7:17:16:12:4 then split it, e.g. the QR column gets 7/56 of that
            // width.
            table.setTotalWidth(
                    document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[] { 7, 17, 16, 12, 4 }); // 设置每一列的宽度比例

            PdfPCell cell;
            // 第1行 二维码
            BarcodeQRCode barcodeQRCode = new BarcodeQRCode(head.getString("QRCode_"), 80, 80, null);
            Image image1 = barcodeQRCode.getImage();
            image1.setBorderColor(BaseColor.RED);
            image1.setBackgroundColor(BaseColor.RED);
            image1.setAlignment(Element.ALIGN_LEFT);
            cell = new PdfPCell(image1, true);
            cell.setColspan(1);
            cell.setRowspan(5);
            cell.setPaddingTop(-3);
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setVerticalAlignment(Element.ALIGN_LEFT);
            table.addCell(cell);

            // 右边
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER); // 对齐
            cell.setVerticalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("OurCorpName_") + getTemplate().getFileName(), f16));
            table.addCell(cell);

            // The system name with a fixed code takes columns 3 and 4, which completes row 0.
            cell = new PdfPCell(); // 系统名称
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT); // 对齐
            cell.setVerticalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(
                    new Paragraph(MyConfig.product().pdfSysName() + "  DA01-A4", f8));
            cell.setColspan(2);
            table.addCell(cell);

            // 第三行
            cell = new PdfPCell(); // 页数
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT); // 对齐
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setPaddingRight(-10); // 减少页数和总页数之间的空格
            // Row 1 has only columns 3 and 4 free, beside the title span; the page number goes in
            // column 3 and the total-page image in column 4.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT); // 对齐
            cell.setPaddingRight(-5);
            table.addCell(cell);

            // 第四行
            // 表头批注
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setRowspan(3);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER); // 对齐
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
            table.addCell(cell);

            // 使用一维码
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_")); // 条码内容
            code128.setBarHeight(12); // 高度调整

            Image image = code128.createImageWithBarcode(cb, null, null);
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setRowspan(3);
            cell.setImage(image); // 设置条码图片
            table.addCell(cell);

            // 第5行
            // 结算单位
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT); // 对齐
            cell.setVerticalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(String.format(Lang.as("结算单位：%s"), head.getString("SupName_")), f10));
            table.addCell(cell);

            // 日期
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(3);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT); // 对齐
            cell.setVerticalAlignment(Element.ALIGN_CENTER);
            // Date and warehouse share one cell; the date goes through getFastDate while the other
            // fields are read as strings.
            String text1 = String.format(Lang.as("日期：%s        仓别：%s"), head.getFastDate("TBDate_"), head.getString("WHCode_"));
            cell.setPhrase(new Paragraph(text1, f10));
            table.addCell(cell);

            // 第6行
            // 发货供应商
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT); // 对齐
            cell.setVerticalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(String.format(Lang.as("发货供应商：%s %s %s"), head.getString("RecName_"),
                    head.getString("Contact_"), head.getString("Tel_")), f10));
            table.addCell(cell);

            // 管理编号
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(3);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT); // 对齐
            cell.setVerticalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(String.format(Lang.as("管理编号：%s"), head.getString("ManageNo_")), f10));
            table.addCell(cell);

            // 第7行
            // 地址
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(5);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT); // 对齐
            cell.setVerticalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应商地址：%s"), head.getString("OurAddress_")), f10));
            table.addCell(cell);

            // 第8行
            // 批注
            cell = new PdfPCell();
            // This is the last row; counting rows 0 to 4 under the QR span plus rows 5 to 8, the
            // grid has nine rows, matching the range 0 to 9 (end exclusive) written below at the
            // left margin, 20 below the page top.
            cell.setColspan(5);
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT); // 对齐
            cell.setVerticalAlignment(Element.ALIGN_CENTER);

            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), f10));
            table.addCell(cell);

            // 写入页面
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // Font, image and barcode errors are checked exceptions that this override cannot
            // declare, so they are rethrown wrapped in the unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

}
