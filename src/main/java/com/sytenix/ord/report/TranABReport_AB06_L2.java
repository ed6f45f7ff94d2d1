/*
 * Prints a goods receipt as a PDF on a 216 by 139 page through the AbstractTranReport hooks. Name
 * and specification share one column, and each line also shows its warehouse and storage location.
 * onEndPage draws a five-row header from the dataset head row, including arrival date, receiving
 * warehouse and print date. outputTableSum adds quantity and amount totals under the eight body
 * columns, and outputReportFoot returns the signature labels followed by a row that ends with the
 * current date and time.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranABReport_AB06_L2 extends AbstractTranReport {

    public TranABReport_AB06_L2(HttpServletResponse resp) {
        super(resp);
        // The 110 top margin leaves room above the body for the five-row header that onEndPage
        // draws in that band.
        super.getTemplate().setFileName(Lang.as("商品入库单"));
        super.getTemplate().setMarginTop(110);
        super.getTemplate().setPageWidth(216);
        super.getTemplate().setPageHeight(139);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // ComplexColumn builds one cell from Desc_ and Spec_ with weight 14. The eight column
        // weights total 39, and outputTableSum depends on this column order.
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名"), 14));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 4));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        template.addColumn(new StringColumn("WHCode_", Lang.as("库存"), 4));
        template.addColumn(new StringColumn("DefaultCW_", Lang.as("储位"), 4));
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Every checked failure, such as from the barcode or image calls, is rethrown as the
        // unchecked ExceptionConverter, because this page-event hook cannot declare checked
        // exceptions.
        try {
            Font fantTitleContent = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font fantDateAndPage = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fant4_10 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fant0_20 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow sampleSet = getTemplate().dataSet().head();

            // 定义头部表格
            PdfPTable tableTitle = new PdfPTable(6);
            tableTitle.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs a fixed total width, so the width is set to the page width
            // minus both margins and split in the ratio 3:10:10:10:6:3.
            tableTitle.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            tableTitle.setWidths(new int[]{3, 10, 10, 10, 6, 3});

            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(-1);
            // 左上角
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph("", fantDateAndPage));
            tableTitle.addCell(cell);
            // 第一行中间
            cell.setColspan(3);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setPhrase(new Paragraph(sampleSet.getString("OurCorpName_"), fant0_20));
            // The 80 left padding moves the company name right within its three columns. Top
            // alignment keeps it at the top of the two rows it spans.
            cell.setPaddingLeft(80);
            tableTitle.addCell(cell);
            // 第一行右边
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("AB06-L2 " + MyConfig.product().pdfSysName() + " 0000-00000000", fant4_10));
            cell.setPaddingLeft(-20);
            cell.setVerticalAlignment(Rectangle.ALIGN_TOP);
            cell.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
            cell.setColspan(2);
            tableTitle.addCell(cell);
            // 第二行右边
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页,"), fantDateAndPage));
            cell.setPaddingLeft(-20);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Rectangle.ALIGN_BOTTOM);
            tableTitle.addCell(cell);
            // The image from getTotalPage sits right after "page n,", so the page count reads as
            // one line across columns 4 and 5.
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
            cell.setPhrase(new Paragraph("", fant0_20));
            tableTitle.addCell(cell);
            cell.setColspan(3);
            cell.setPhrase(new Paragraph(this.getTemplate().getFileName(), fant0_20));
            // The padding is set after the empty cell was added, so only the file name is shifted,
            // lining it up with the company name above.
            cell.setPaddingLeft(80);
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
            // The -30 padding is set after the supplier cell was added, so it moves only the date
            // cell at the end of row four.
            cell.setPaddingLeft(-30);
            cell.setPhrase(new Paragraph(String.format(Lang.as("入库日期：%s"), sampleSet.getFastDate("TBDate_").getDate()), fantTitleContent));
            tableTitle.addCell(cell);

            // 第5行
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPhrase(new Paragraph(String.format(Lang.as("来货日期：%s"), sampleSet.getString("Remark_")), fantTitleContent));
            tableTitle.addCell(cell);

            cell.setColspan(2);
            cell.setPhrase(new Paragraph(String.format(Lang.as("收货仓：%s"), sampleSet.getString("WHCode_")), fantTitleContent));
            tableTitle.addCell(cell);
            cell.setColspan(2);
            cell.setPaddingLeft(-30);
            cell.setPhrase(new Paragraph(String.format(Lang.as("打印日期：%s"), new Datetime().getDate()), fantTitleContent));
            tableTitle.addCell(cell);

            // The call asks for rows 0 to 9, and iText clamps the end to the five rows built. The
            // table top is drawn 20 units below the page top at the left margin, over the page
            // content.
            tableTitle.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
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
        // A colspan of 3 covers It_, the name column and Unit_. The quantity total therefore falls
        // under Num_, a blank under OriUP_, and the amount total under OriAmount_.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumData.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumData.getDouble("OriAmount_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Only the head row is read, to get the creator name from AppUser_.
        DataRow sampleSet = dataSet.head();
        // 定义表格
        PdfPTable tableFoot = new PdfPTable(5);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the footer rows together on one page instead of splitting them.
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
        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("制单：%s "), sampleSet.getString("AppUser_")),
                this.getFont10()));
        tableFoot.addCell(cellFoot);
        // After the five signature labels, four blank cells and a timestamp form a second row. Its
        // last column shows the current date and time at the moment the footer is built.
        cellFoot.setPhrase(new Paragraph("", this.getFont10()));
        tableFoot.addCell(cellFoot);
        cellFoot.setPhrase(new Paragraph("", this.getFont10()));
        tableFoot.addCell(cellFoot);
        cellFoot.setPhrase(new Paragraph("", this.getFont10()));
        tableFoot.addCell(cellFoot);

        cellFoot.setPhrase(new Paragraph("", this.getFont10()));
        tableFoot.addCell(cellFoot);
        cellFoot.setPhrase(new Paragraph(new Datetime().toString(), this.getFont10()));
        tableFoot.addCell(cellFoot);

        return tableFoot;
    }
}
