/*
 * Builds a sales slip PDF whose page size comes from the caller. initColumns declares seven body
 * columns taken from the data set. outputTableSum appends a totals row lined up under those
 * columns, and outputReportFoot adds the salesperson line. onEndPage draws a header at fixed
 * positions on each page: logo, title, barcode and customer block on the first page, and only the
 * page counter on later pages. It then resets the document margins, so the tall top margin set in
 * the constructor is used only for the first page.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.my.forms.ui.config.ImageConfig;

public class TranBC130_L3_Report extends AbstractTranReport {

    /**
     * Page width and height come from the caller, but the margins are fixed; the top margin of 107
     * leaves room below the page-1 header that onEndPage writes above the body.
     */
    public TranBC130_L3_Report(HttpServletResponse response, int pageWidth, int pageHeight) {
        super(response);
        this.getTemplate().setPageWidth(pageWidth);
        this.getTemplate().setPageHeight(pageHeight);
        this.getTemplate().setMarginTop(107);
        this.getTemplate().setMarginBottom(10);
        this.getTemplate().setMarginLeft(15);
        this.getTemplate().setMarginRight(15);
        // The file name also forms the second half of the page-1 title, where it is appended to
        // the company name.
        this.getTemplate().setFileName(Lang.as("销售单"));
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // outputTableSum mirrors this order and the count of seven columns, so adding or moving a
        // column here means changing the totals row as well.
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        printTemplate.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        printTemplate.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        printTemplate.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        printTemplate.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for every totals cell, so its alignment carries over unless it
        // is reset; that is why the blank cells after the quantity stay centred.
        PdfPCell datacell = createDataCell();
        // 计算总和，用于其它栏目输出
        SumRecord size = new SumRecord(getTemplate().dataSet());
        size.addField(new String[]{"Num_", "OriAmount_"});
        // run must come before the getDouble reads below, which take the summed Num_ and
        // OriAmount_ over the template's data set.
        size.run();

        // 输出合计
        datacell.setHorizontalAlignment(Element.ALIGN_LEFT);
        datacell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // Colspan 3 covers the 序, 品名规格 and 单位 columns; with the four single cells that follow, the
        // row fills 3+1+1+1+1 = 7 columns, matching initColumns.
        datacell.setColspan(3);
        tableBody.addCell(datacell);

        // 输出数量合计
        datacell.setHorizontalAlignment(Element.ALIGN_CENTER);
        datacell.setPhrase(new Paragraph(Utils.formatFloat("#.##", size.getDouble("Num_")), this.getFont10()));
        datacell.setColspan(1);
        tableBody.addCell(datacell);

        // 跳过单价一栏
        datacell.setPhrase(new Paragraph("", this.getFont10()));
        datacell.setColspan(1);
        tableBody.addCell(datacell);

        // 输出金额合计
        datacell.setHorizontalAlignment(Element.ALIGN_CENTER);
        datacell.setPhrase(new Paragraph(Utils.formatFloat("#.##", size.getDouble("OriAmount_")), this.getFont10()));
        datacell.setColspan(1);
        tableBody.addCell(datacell);

        // 跳过备注一栏
        datacell.setPhrase(new Paragraph("", this.getFont10()));
        datacell.setColspan(1);
        tableBody.addCell(datacell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataIn) {
        // A one-column table kept together, so the salesperson line stays on one page.
        PdfPTable reportFoot = new PdfPTable(1);
        reportFoot.setWidthPercentage(100);
        reportFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        reportFoot.setKeepTogether(true);

        // head() holds the slip-level fields; SalesName is read from it, not from the detail rows.
        DataRow head = dataIn.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(PdfPCell.UNDEFINED);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), this.getFont10()));
        reportFoot.addCell(cell);
        return reportFoot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Checked exceptions from image and barcode creation are rethrown as iText's unchecked
        // ExceptionConverter, because this override cannot declare them.
        try {
            // title10 is 11 points and title18 is 20 points; the sizes set the look, not the
            // names.
            Font title10 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font title8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font title18 = new Font(getChineseFont(), 20, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();

            PdfPTable title = new PdfPTable(4);
            title.getDefaultCell().setMinimumHeight(5);
            // The width is the page width minus the left and right margins, so the header spans
            // the same width as the body; the columns share it in the ratio 4:30:13:2.
            title.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            title.setWidths(new int[]{4, 30, 13, 2});

            // Page numbers start at 1, so this branch runs only for the first page.
            if (writer.getPageNumber() == 1) {
                // 首页头部，公司Logo，标题，日期
                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                Image image = Image.getInstance(imageConfig.Report_204019_Logo());
                image.scaleAbsolute(30, 30);

                PdfPCell imagecell = new PdfPCell(image);
                imagecell.setBorder(PdfPCell.UNDEFINED);
                // The logo and the title each span two rows, so columns 1–2 of the second row are
                // taken and the barcode cell lands in columns 3–4.
                imagecell.setRowspan(2);
                imagecell.setColspan(1);
                imagecell.setHorizontalAlignment(Element.ALIGN_TOP);
                imagecell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                title.addCell(imagecell);

                PdfPCell titlecell = new PdfPCell();
                titlecell.setBorder(PdfPCell.UNDEFINED);
                titlecell.setHorizontalAlignment(Element.ALIGN_TOP);
                titlecell.setColspan(1);
                titlecell.setRowspan(2);
                // Negative left padding pulls the title toward the logo in the narrow first
                // column.
                titlecell.setPaddingLeft(-12);
                titlecell.setMinimumHeight(20);
                titlecell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), title18));
                title.addCell(titlecell);

                PdfPCell pageNumbercell = new PdfPCell();
                pageNumbercell.setBorder(PdfPCell.UNDEFINED);
                pageNumbercell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                pageNumbercell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                pageNumbercell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), title8));
                title.addCell(pageNumbercell);

                // The total page count is drawn from getTotalPage() as an image placed right after
                // the "第N页" text.
                Image total = Image.getInstance(getTotalPage());
                PdfPCell pageTotalcell = new PdfPCell(total);
                pageTotalcell.setBorder(PdfPCell.UNDEFINED);
                pageTotalcell.setRight(0);
                title.addCell(pageTotalcell);

                PdfPCell pageBarcodecell = new PdfPCell();
                pageBarcodecell.setBorder(PdfPCell.UNDEFINED);
                pageBarcodecell.setColspan(2);
                // Spanning columns 3–4 over rows 2 and 3 leaves columns 1–2 of row 3 for the
                // customer cell; the address and remark cells then take a full four-column row
                // each.
                pageBarcodecell.setRowspan(2);

                // 添加条形码
                PdfContentByte cb = writer.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                code128.setCode(head.getString("TBNo_"));
                code128.setBarHeight(12);
                // The barcode encodes the slip number TBNo_ with bars 12 high.
                Image imgCode = code128.createImageWithBarcode(cb, null, null);
                pageBarcodecell.setImage(imgCode);
                title.addCell(pageBarcodecell);

                PdfPCell customercell = new PdfPCell();
                customercell.setBorder(PdfPCell.UNDEFINED);
                customercell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                customercell.setColspan(2);
                customercell.setPhrase(new Paragraph(String.format(Lang.as("客户：%s　　日期：%s"), head.getString("CusName_"), head.getFastDate("TBDate_")), title10));
                title.addCell(customercell);

                PdfPCell addresscell = new PdfPCell();
                addresscell.setBorder(PdfPCell.UNDEFINED);
                addresscell.setColspan(4);
                addresscell.setPhrase(new Paragraph(String.format(Lang.as("地址：%s"), head.getString("Address_")), title10));
                title.addCell(addresscell);

                PdfPCell notecell = new PdfPCell();
                notecell.setColspan(4);
                notecell.setBorder(PdfPCell.UNDEFINED);
                notecell.setPhrase(new Paragraph(String.format(Lang.as("订单备注：%s"), head.getString("Remark_")), title10));
                title.addCell(notecell);

                // Five rows are built and rows 0 up to 10 are requested. The table's top is placed
                // 20 below the page's top edge at the left margin, on the direct content, so it
                // does not depend on the document margins.
                title.writeSelectedRows(0, 10,
                        getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 20,
                        writer.getDirectContent());
            } else {
                // 非首页不标题
                PdfPCell pageNumbercell = new PdfPCell();
                pageNumbercell.setBorder(PdfPCell.UNDEFINED);
                pageNumbercell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                pageNumbercell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // Colspan 3 plus the total-page image fills all four columns in a single row; no
                // logo or title is drawn after page 1.
                pageNumbercell.setColspan(3);
                pageNumbercell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), title8));
                title.addCell(pageNumbercell);

                Image total = Image.getInstance(getTotalPage());
                PdfPCell pageTotalcell = new PdfPCell(total);
                pageTotalcell.setBorder(PdfPCell.UNDEFINED);
                pageTotalcell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                pageTotalcell.setRight(0);
                title.addCell(pageTotalcell);

                // The single counter row sits 7 below the top edge, inside the smaller top margin
                // used from page 2 on.
                title.writeSelectedRows(0, 5, getTemplate().getMarginLeft(),
                        document.getPageSize().getHeight() - 7,
                        writer.getDirectContent());
            }

            // iText applies new margins from the next page on, so pages after the first get a top
            // margin of 20 in place of 107, which is enough for the one-row header drawn on them.
            document.setMargins(15, 15, 20, 10);
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }
}
