/*
 * Renders a purchase-return slip as a PDF by filling the hooks of AbstractTranReport. initColumns
 * defines the eight detail columns. outputTableSum closes the detail table with one totals row.
 * outputReportFoot builds a ten-column block of process notes and signature boxes. onEndPage draws
 * a fixed header on every page, built from the head row of the template's dataset, holding a
 * title, page numbers, a Code128 barcode of TBNo_ and the supplier details.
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
import com.itextpdf.text.DocumentException;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBGReport_234015 extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(TranBGReport_234015.class);

    /**
     * The 125 top margin leaves room for the header that onEndPage draws absolutely near the top
     * of each page; shrinking it lets body rows run under that header.
     */
    public TranBGReport_234015(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("进货退回单"));
        getTemplate().setMarginTop(125);
        getTemplate().setPageHeight(297);
        getTemplate().setPageWidth(210);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // Eight columns with relative widths 2, 5, 20, 3, 3, 3, 3 and 10; outputTableSum must emit
        // cells whose colspans add up to exactly eight to complete its row.
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        pt.addColumn(new StringColumn("PartCode_", Lang.as("料品编号"), 5).setAlign("center"));
        pt.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        pt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        pt.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        pt.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        pt.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable table) {
        // One cell object is reused for the whole totals row, so alignment and colspan are set
        // again before each addCell for the next column.
        PdfPCell dataCell = this.createDataCell();
        // SumRecord totals Num_ and OriAmount_ over every detail row of the template dataset;
        // run() must come before the getDouble reads below.
        SumRecord totalValue = new SumRecord(this.getTemplate().dataSet());
        totalValue.addField("Num_", "OriAmount_");
        totalValue.run();

        //汇总
        dataCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        dataCell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // Spans the sequence, part-code and name/spec columns, so the totals that follow line up
        // under Num_ and OriAmount_: 3 + 1 + 1 + 1 + 1 + 1 = 8 columns.
        dataCell.setColspan(3);
        table.addCell(dataCell);

        //数量合计
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph("", this.getFont10()));
        // For example, detail quantities 2 and 3.5 give a Num_ total of 5.5, printed with the
        // pattern #.##.
        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", totalValue.getDouble("Num_")), this.getFont10()));
        dataCell.setColspan(1);
        table.addCell(dataCell);

        //单位列
        dataCell.setPhrase(new Paragraph("", this.getFont10()));
        dataCell.setColspan(1);
        table.addCell(dataCell);

        //单价列
        dataCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        dataCell.setPhrase(new Paragraph(""));
        dataCell.setColspan(1);
        table.addCell(dataCell);

        dataCell.setPhrase(new Paragraph("", this.getFont10()));
        // The amount total goes under OriAmount_, the seventh detail column.
        dataCell.setPhrase(new Paragraph(Utils.formatFloat("#.##", totalValue.getDouble("OriAmount_")), this.getFont10()));
        dataCell.setColspan(1);
        table.addCell(dataCell);

        //备注列
        dataCell.setPhrase(new Paragraph("", this.getFont10()));
        dataCell.setColspan(1);
        table.addCell(dataCell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // The ten relative widths add up to 95.5, and the four 15-wide columns hold the notes
        // text.
        PdfPTable table = new PdfPTable(10);
        table.setWidthPercentage(100);
        try {
            // iText rejects a widths array whose length differs from the column count; the error
            // is only logged, and the table keeps its default widths.
            table.setWidths(new float[]{3f, 15f, 15f, 15f, 15f, 6f, 6.1f, 6.4f, 7f, 7f});
        } catch (DocumentException e) {
            log.error("{} -> error {}", ds, e.getMessage(), e);
        }
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the whole footer on one page instead of splitting the signature grid across a page
        // break.
        table.setKeepTogether(true);
        //第一行
        PdfPCell cell = new PdfPCell();
        cell.setPhrase(new Paragraph(Lang.as("流程與說明"), this.getFont10()));
        cell.setPaddingLeft(3.5f);
        cell.setColspan(1);
        // Label cell in column 0, five rows tall, beside the notes block.
        cell.setRowspan(5);
        table.addCell(cell);
        // The notes cell drops the alignment used by the label, and the same reused cell later
        // switches to center for the signature labels.
        cell.setHorizontalAlignment(Element.ALIGN_UNDEFINED);
        cell.setPhrase(new Paragraph("1.倉庫單位依［AF領料退回單］在ERP系統輸入［BD進貨退回單］並抄寫此BD單號於［AF領料退回單］后,把其中一聊［AF領料退回單］交採購員2.採購員依［AF領料退回單］及BD單號,進系統調閱［BD進貨退回單］,審核單價無誤后執行系統單據確認.\n3.採購列印［進料品質不良退貨單］給採購主管審核-->白聯交財務\n4.物管,財務,採購指定助理或專人當面簽收,若有品質爭議,或請廠商到廠會同品保處理\n5.廠商過來收料後於紅聯上簽名，紅聯採購存檔，藍聯給廠商\n", this.getFont10()));
        cell.setRowspan(5);
        // Notes fill columns 1 to 4 over the same five rows, leaving columns 5 to 9 for the
        // signature grid.
        cell.setColspan(4);
        table.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Lang.as("廠商") + "\n" + Lang.as("簽收"), this.getFont10()));
        cell.setColspan(1);
        // Each signature label is two rows tall; the blank cells added after them are three rows
        // tall, which gives writing space under each label within the five-row block.
        cell.setRowspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("財務") + "\n" + Lang.as("簽收"), this.getFont10()));
        cell.setColspan(1);
        cell.setRowspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph("採購\n主管\n", this.getFont10()));
        cell.setColspan(1);
        cell.setRowspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("採購員"), this.getFont10()));
        // Padding set on the shared cell carries over to every later cell added from it, including
        // the blank signing cells.
        cell.setPaddingTop(7f);
        cell.setColspan(1);
        cell.setRowspan(2);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("制表"), this.getFont10()));
        cell.setColspan(1);
        cell.setRowspan(2);
        table.addCell(cell);

        //第二行

        cell.setPhrase(new Paragraph(""));
        cell.setColspan(1);
        cell.setRowspan(3);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(""));
        cell.setColspan(1);
        cell.setRowspan(3);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(""));
        cell.setColspan(1);
        cell.setRowspan(3);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(""));
        cell.setColspan(1);
        cell.setRowspan(3);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(""));
        cell.setColspan(1);
        cell.setRowspan(3);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(""));
        cell.setBorder(1);
        cell.setColspan(1);
        cell.setRowspan(3);
        table.addCell(cell);

        // A fresh cell keeps the rowspan, border and padding built up on the shared cell from
        // reaching this full-width line.
        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
        cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // -1 is Rectangle.UNDEFINED; the negative left padding pulls the copy-distribution text to
        // the left.
        cell1.setBorder(-1);
        cell1.setPaddingTop(5f);
        cell1.setPaddingLeft(-17f);
        cell1.setColspan(10);
        cell1.setPhrase(new Paragraph(Lang.as("白聯：財務, 紅聯：採購，藍聯：廠商"), this.getFont10()));
        table.addCell(cell1);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are built from getChineseFont on each call so that CJK text in the labels and
            // data renders.
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontGreen = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontOriginal = new Font(getChineseFont(), 18, Font.UNDEFINED);
            DataRow dataRow = this.getTemplate().dataSet().head();
            Rectangle rect = document.getPageSize();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows places the table at an absolute position, so it needs an absolute
            // total width; here that is the page width minus the template's left and right
            // margins.
            table.setTotalWidth(rect.getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Relative widths 19, 16, 11 and 2 leave the last narrow column for the total-pages
            // image.
            table.setWidths(new int[]{19, 16, 11, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph(Lang.as("BG04-A4  示例软件  000-00000000"), fontGreen));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
            cell.setColspan(2);
            // The title spans columns 0 and 1 across rows 1 to 3, with its position set through
            // padding rather than alignment.
            cell.setRowspan(3);
            cell.setPaddingLeft(120f);
            cell.setPaddingTop(10f);
            cell.setPhrase(new Paragraph(Lang.as("进料品质不良退货单"), fontOriginal));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // The current page number comes from the writer, and the image from getTotalPage() in
            // the next cell completes the page count.
            cell.setPhrase(new Paragraph(Lang.as("页码：第") + writer.getPageNumber() + Lang.as("页 ,"), font8));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setRight(0);
            table.addCell(cell);

            PdfPCell cell_QM = new PdfPCell();
            cell_QM.setBorder(-1);
            cell_QM.setColspan(2);
            // The barcode fills columns 2 and 3 in rows 2 and 3, under the page-number cells and
            // beside the title.
            cell_QM.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes the document number TBNo_ from the head row as Code128; the image is drawn
            // through the under-content layer of the writer.
            code128.setCode(dataRow.getString("TBNo_"));
            code128.setBarHeight(12);
            Image bcImage = code128.createImageWithBarcode(cb, null, null);
            cell_QM.setImage(bcImage);
            table.addCell(cell_QM);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            // Header text comes only from the head row, not from the detail rows; the name, date,
            // warehouse and management number share one full-width line.
            String line1 = String.format(Lang.as("结算单位：%s  日期：%s 仓库：%s 管理编号：%s"), dataRow.getString("SupName_"), dataRow.getFastDate("TBDate_"), dataRow.getString("WHCode_"), dataRow.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(line1, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPadding(1);
            // Recipient, contact and phone take the left half of the row, and the logistics number
            // takes the right half.
            String line2 = String.format(Lang.as("发货供应商：%s %s %s"), dataRow.getString("RecName_"), dataRow.getString("ConTact_"), dataRow.getString("Tel1_"));
            cell.setPhrase(new Paragraph(line2, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setPadding(1);
            String line3 = String.format(Lang.as("物流单号：%s"), dataRow.getString("FastMail_"));
            cell.setPhrase(new Paragraph(line3, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(4);
            cell.setPadding(1);
            String line4 = String.format(Lang.as("供应商地址：%s"), dataRow.getString("Address_"));
            cell.setPhrase(new Paragraph(line4, font10));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(-1);
            String line5 = String.format(Lang.as("备注说明：%s"), dataRow.getString("Remark_"));
            cell.setPhrase(new Paragraph(line5, font10));
            table.addCell(cell);

            // 打印文本内容
            table.writeSelectedRows(0, 9,
                    this.getTemplate().getMarginLeft(),
                    rect.getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so iText and barcode failures are wrapped
            // in the unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
