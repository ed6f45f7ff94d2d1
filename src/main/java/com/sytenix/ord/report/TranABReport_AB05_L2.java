/*
 * Lays out a printed goods receipt as a PDF on a 216 by 139 page by filling the hooks of
 * AbstractTranReport. initColumns defines nine body columns, outputTableSum appends a totals row
 * under them, outputReportFoot returns the signature block, and onEndPage draws the header each
 * time a page ends. The header and footer read only the head row of the template dataset (company,
 * receipt number, supplier, date, creator), while the totals are computed over its body rows.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranABReport_AB05_L2 extends AbstractTranReport {

    /**
     * The 105 top margin leaves the band at the top of each page where onEndPage draws its header,
     * so body rows start below it.
     */
    public TranABReport_AB05_L2(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("商品入库单"));
        getTemplate().setMarginTop(105);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // All fonts are rebuilt on every page end. Any checked failure, for example from the image
        // or barcode calls, is rethrown as iText's unchecked ExceptionConverter, because this
        // overridden hook cannot declare checked exceptions.
        try {
            Font fantTitleContent = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font fantDepartment = new Font(this.getChineseFont(), 13, Font.NORMAL);
            Font fantDateAndPage = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fant4_10 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fantContent = new Font(this.getChineseFont(), 16, Font.NORMAL);
            Font fant0_20 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow sampleSet = this.getTemplate().dataSet().head();

            // 定义头部表格
            PdfPTable tableTitle = new PdfPTable(6);
            tableTitle.getDefaultCell().setMinimumHeight(5);
            // A table written with writeSelectedRows needs a fixed total width. Here that width is
            // the page width minus both margins, split by the weights 3:10:10:10:6:3, which total
            // 42, so a weight-10 column gets 10/42 of it.
            tableTitle.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            tableTitle.setWidths(new int[] { 3, 10, 10, 10, 6, 3 });

            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Border -1 is Rectangle.UNDEFINED, which iText draws as no border, the same effect as
            // the 0 used in the footer.
            cell.setBorder(-1);
            // 左上角
            cell.setColspan(1);
            // addCell stores a copy, so this one cell object can be changed and added again. Its
            // rowspan of 2 is still set when it is reused for the company name, so columns 0 to 3
            // span the first two rows. That leaves only columns 4 and 5 free in row two.
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph("", fant0_20));
            tableTitle.addCell(cell);
            // 第一行中间
            cell.setColspan(3);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(sampleSet.getString("OurCorpName_"), fantDepartment));
            tableTitle.addCell(cell);
            // 第一行右边
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("AB05-L2 " + MyConfig.product().pdfSysName() + " 0000-00000000", fant4_10));
            cell.setPaddingTop(10);
            cell.setPaddingLeft(-20);
            cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cell.setColspan(2);
            tableTitle.addCell(cell);
            // 第二行右边
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), fantDateAndPage));
            tableTitle.addCell(cell);
            // The image from getTotalPage is placed right after the "page n," text, so the total
            // page count appears beside the current page number in columns 4 and 5 of row two.
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
            cell.setRight(0);
            tableTitle.addCell(cell);
            // 第二行中间
            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(-1);
            cell.setColspan(1);
            cell.setPhrase(new Paragraph("", fantContent));
            tableTitle.addCell(cell);
            // Because columns 0 to 3 of row two are held by rowspans, this empty cell and the
            // file-name cell open row three. The barcode cell that follows completes that row in
            // columns 4 and 5.
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(this.getTemplate().getFileName(), fantDepartment));
            tableTitle.addCell(cell);

            // 第四行
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            // 第四行第一格
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(sampleSet.getString("TBNo_")); // 条形码内容
            code128.setBarHeight(21.0f); // 条码的高度
            Image img128 = code128.createImageWithBarcode(cb, null, null);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), this.getPageNumFont()));
            cell.setImage(img128);
            tableTitle.addCell(cell);

            // 第四行第二格
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(String.format(Lang.as("入库单号：%s"), sampleSet.getString("TBNo_")), fantTitleContent));
            tableTitle.addCell(cell);
            // 第四行第三格
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应供应商：%s"), sampleSet.getString("SupName_")), fantTitleContent));
            tableTitle.addCell(cell);
            cell.setColspan(2);
            cell.setPaddingLeft(-30);
            cell.setPhrase(new Paragraph(String.format(Lang.as("入库日期：%s"), sampleSet.getFastDate("TBDate_").getDate()), fantTitleContent));
            tableTitle.addCell(cell);
            // The call asks for rows 0 to 9, but iText clamps the end to the four rows built here.
            // The table's top edge sits 20 units below the page top at the left margin and is
            // drawn over the page content.
            tableTitle.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The widths are relative weights that total 46. outputTableSum assumes this order and
        // count of columns, so adding or moving a column means changing its colspans.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 5));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 6));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        // Totals Num_ and OriAmount_ over the rows of the template dataset.
        SumRecord sumData = new SumRecord(getTemplate().dataSet());
        sumData.addField("Num_", "OriAmount_");
        sumData.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("汇总："), this.getFont10()));
        // A colspan of 4 covers It_, PartCode_, Desc_ and Spec_. The quantity total then falls
        // under Num_, two blanks fill Unit_ and OriUP_, the amount total sits under OriAmount_,
        // and a last blank fills Remark_, for 9 columns in all.
        cell.setColspan(4);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumData.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumData.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Only the head row is read here, to get the creator name from AppUser_.
        DataRow sampleSet = dataSet.head();
        // 定义表格
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the signature block together on one page instead of splitting it.
        tableFoot.setKeepTogether(true);
        PdfPCell cellFoot = new PdfPCell();
        cellFoot.setBorder(-1);
        cellFoot.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        tableFoot.addCell(cellFoot);
        cellFoot.setPhrase(new Paragraph(Lang.as("财务："), this.getFont10()));
        tableFoot.addCell(cellFoot);
        cellFoot.setPhrase(new Paragraph(Lang.as("验收员："), this.getFont10()));
        tableFoot.addCell(cellFoot);
        cellFoot.setPhrase(new Paragraph(Lang.as("仓管："), this.getFont10()));
        tableFoot.addCell(cellFoot);
        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("制单：%s "), sampleSet.getString("AppUser_")), this.getFont10()));
        tableFoot.addCell(cellFoot);
        PdfPCell cellFoot2 = new PdfPCell();
        // This cell spans all five columns beneath the signature labels.
        cellFoot2.setPhrase(new Paragraph(Lang.as("一联白（存底），二联红（客户），三联黄（回单），四联蓝（记账）"), this.getFont10()));
        cellFoot2.setColspan(5);
        cellFoot2.setBorder(0);
        tableFoot.addCell(cellFoot2);
        return tableFoot;
    }
}
