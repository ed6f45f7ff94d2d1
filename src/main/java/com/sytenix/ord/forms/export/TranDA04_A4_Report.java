/*
 * Builds an A4 purchase order PDF made of an item table, a row with the summed quantity, a
 * signature foot, and a header redrawn on every page. The constructor sets the file name and a 120
 * top margin, which leaves room for that header. onEndPage builds the header from the dataset's
 * head row as an eight-row table holding the title, page count, a Code 128 barcode of TBNo_ and
 * the supplier lines. outputTableSum totals Num_ across the dataset and lays its cells out to
 * match the columns from initColumns, so changing one means changing the other.
 */
package com.sytenix.ord.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranDA04_A4_Report extends AbstractTranReport {
    public TranDA04_A4_Report(HttpServletResponse resp) {
        super(resp);

        // 设置纸张大小
        getTemplate().setFileName(Lang.as("采购单"));
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);

        // The large top margin keeps body rows from running under the header drawn in onEndPage.
        // If header rows are added, this value has to grow with them.
        getTemplate().setMarginTop(120F);
    }

    /**
     * Defines seven columns in this order; the summary row in outputTableSum depends on both the
     * order and the count.
     */
    public void initColumns(PrintTemplate pt) {
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        pt.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 20).setAlign("left"));
        pt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        pt.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        pt.addColumn(new NumberColumn("Num1_", Lang.as("件数"), 4));
        pt.addColumn(new DateColumn("ReceiveDate_", Lang.as("期望交期"), 8));
        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    /**
     * Called as each page ends, it draws the header at a fixed spot on the direct content. Checked
     * exceptions are rethrown wrapped in ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            float totalWithd = document.getPageSize().getWidth();
            Font font10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font8Head = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font font18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(totalWithd - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // These relative widths leave the last column as a narrow slot for the total-page
            // image next to the page number.
            table.setWidths(new int[] { 19, 15, 13, 2 });
            PdfPCell cell = new PdfPCell();
            cell.setPaddingTop(0f);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("DA04-A4" + "  " + MyConfig.product().pdfSysName() + " 0755-00000000", font8Head));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT); // 居右
            cell.setColspan(4);
            table.addCell(cell);

            // Because of the row spans, the grid fills like this. Row 0 is the top line across all
            // four columns. The title takes columns 0–1 over rows 1–2, and row 1 puts the page
            // number and total in columns 2–3. The barcode then takes columns 2–3 over rows 2–3,
            // the blank cell fills columns 0–1 of row 3, and the four text lines make rows 4–7.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPaddingTop(15f);
            // The title is OurCorpName_ followed by the file name set in the constructor.
            cell.setPhrase(new Paragraph(head.getString("OurCorpName_") + getTemplate().getFileName(), font18));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT); // 水平居右
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM); // 垂直居下
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
            table.addCell(cell);

            // The total page count arrives as an image from getTotalPage(), placed right after the
            // current page number.
            PdfPCell cell0 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell0.setBorder(-1);
            cell0.setRight(0f);
            table.addCell(cell0);

            // 条形码
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setRowspan(2);

            // createImageWithBarcode needs a content byte to build the barcode image. The null
            // colours leave the bars and text at iText's defaults.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // 设置条形码内容
            code128.setCode(head.getString("TBNo_"));
            // 设置条形码高度
            code128.setBarHeight(12f);
            // 图片内容
            com.itextpdf.text.Image image = code128.createImageWithBarcode(cb, null, null);
            // 添加到PDF表格中
            cell.setImage(image);
            table.addCell(cell);

            // This empty spacer fills columns 0–1 of row 3, which the barcode's row span leaves
            // open, so the grid stays complete.
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setMinimumHeight(12f);
            cell.setPhrase(new Paragraph("", font8));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1f);
            String s1 = String.format(Lang.as("结算单位：%s 日期：%s 仓别：%s 管理编号：%s"), head.getString("SupName_"),
                    head.getFastDate("TBDate_"), head.getString("WHCode_"), head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(s1, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1f);
            String s2 = String.format(Lang.as("发货供应商：%s %s %s "), head.getString("RecName_"),
                    head.getString("Contact_"), head.getString("Tel_"));
            cell.setPhrase(new Paragraph(s2, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应商地址：%s"), head.getString("OurAddress_")), font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1f);
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), font10));

            table.addCell(cell);

            // Rows 0 to 9 take in all eight header rows built above, written 10 points below the
            // page top.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    /**
     * Totals Num_ over every record with SumRecord and writes one row. The label spans the It_ and
     * description columns and the total sits under quantity. Four blank cells then fill the unit,
     * pieces, delivery date and remark columns, giving 2+1+4 = 7 slots to match initColumns.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // 汇总
        PdfPCell cell = this.createDataCell();
        SumRecord rsSum = new SumRecord(this.getTemplate().dataSet());
        rsSum.addField("Num_");
        rsSum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell); // 合计
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rsSum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {

        // Five equal columns across the full width hold the signature slots. Keep-together stops
        // iText from splitting this row across a page break.
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableFoot.setKeepTogether(true);
        DataRow head = dataSet.head();
        // 签字栏
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);// 垂直居中
        cell.setBorder(-1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("采购经理："), getFont10()));
        tableFoot.addCell(cell);
        // Only the purchaser and preparer slots are filled, from SalesName and AppUser_; the other
        // three print their labels alone.
        cell.setPhrase(new Paragraph(String.format(Lang.as("采购人：%s"), head.getString("SalesName")), getFont10()));
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cell);

        return tableFoot;
    }

}
