/*
 * Prints a shorter sales slip PDF through AbstractTranReport, with seven detail columns, a
 * two-cell foot and a page header drawn in onEndPage. Page 1 gets a full header with the title,
 * barcode, customer and order remark, while later pages get only a page-number line. After drawing
 * each header, onEndPage resets the document margins, so the constructor's large top margin serves
 * the first page and a smaller one serves the pages that follow. The totals in outputTableSum fill
 * the columns by position and must follow the order in initColumns.
 */
package com.sytenix.ord.report;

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
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC118_L3_Report extends AbstractTranReport {

  public TranBC118_L3_Report(HttpServletResponse response) {
    super(response);
    this.getTemplate().setPageWidth(216);
    this.getTemplate().setPageHeight(93);
    // This top margin leaves room for the full first-page header; onEndPage sets a top margin of
    // 20 for the later pages.
    this.getTemplate().setMarginTop(97);
    this.getTemplate().setMarginBottom(10);
    this.getTemplate().setMarginLeft(15);
    this.getTemplate().setMarginRight(15);
    this.getTemplate().setFileName(Lang.as("销售单"));
  }

  @Override
  public void initColumns(PrintTemplate template) {
    template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
    // Desc_ and Spec_ share one cell and count as one of the seven positions that outputTableSum
    // fills.
    template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
    template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
    template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
    template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
    template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
    template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
  }

  @Override
  public void outputTableSum(PdfPTable tableBody) {
    // A single cell is reused for the whole row; addCell stores a copy, so each setter changes
    // only the cells added after it.
    PdfPCell cell = this.createDataCell();
    SumRecord sum = new SumRecord(this.getTemplate().dataSet());
    sum.addField(new String[]{"Num_", "OriAmount_"});
    sum.run();

    cell.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
    cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
    // The label covers the sequence, product and unit columns so that the quantity total falls
    // under Num_; the row adds up to 3 + 1 + 1 + 1 + 1 = 7 cells, matching initColumns.
    cell.setColspan(3);
    tableBody.addCell(cell);
    cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
    cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
    cell.setColspan(1);
    tableBody.addCell(cell);
    // This blank sits under OriUP_.
    cell.setPhrase(new Paragraph("", this.getFont10()));
    cell.setColspan(1);
    tableBody.addCell(cell);
    cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
    cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
    cell.setColspan(1);
    tableBody.addCell(cell);
    // This blank under Remark_ closes the row.
    cell.setPhrase(new Paragraph("", this.getFont10()));
    cell.setColspan(1);
    tableBody.addCell(cell);
  }

  @Override
  public PdfPTable outputReportFoot(DataSet dataSet) {
    // Two columns hold the fixed company phone line and the sales person side by side, and
    // keepTogether asks iText not to split the foot across pages.
    PdfPTable table = new PdfPTable(2);
    table.setWidthPercentage(100);
    table.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
    table.setKeepTogether(true);
    DataRow head = dataSet.head();

    PdfPCell cell2 = new PdfPCell();
    cell2.setHorizontalAlignment(4);
    cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell2.setBorder(Rectangle.UNDEFINED);
    cell2.setPhrase(new Paragraph(Lang.as("公司电话：0755-10000002"), this.getFont10()));
    table.addCell(cell2);
    cell2.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")),
        this.getFont10()));
    table.addCell(cell2);
    return table;
  }

  @Override
  public void onEndPage(PdfWriter writer, Document document) {
    try {
      // The font names do not match their sizes: f10 is 11 point and f18 is 20 point.
      Font f10 = new Font(this.getChineseFont(), 11, Font.NORMAL);
      Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
      Font f18 = new Font(this.getChineseFont(), 20, Font.NORMAL);
      DataRow head = this.getTemplate().dataSet().head();
      PdfPTable table = new PdfPTable(4);
      table.getDefaultCell().setMinimumHeight(5.0f);
      table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
      table.setWidths(new int[]{19, 15, 13, 2});

      // Only page 1 gets the full header; every other page gets just the page number, which fits
      // inside the top margin of 20 set at the end of this method.
      if (writer.getPageNumber() == 1) {
        PdfPCell cell2 = new PdfPCell();
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setHorizontalAlignment(4);
        cell2.setColspan(2);
        // The title covers columns 1-2 over rows 1 and 2, while the page number and total-page
        // image fill columns 3 and 4 of row 1.
        cell2.setRowspan(2);
        cell2.setMinimumHeight(20);
        cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), f18));
        table.addCell(cell2);
        PdfPCell cell13 = new PdfPCell();
        cell13.setBorder(Rectangle.UNDEFINED);
        cell13.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
        cell13.setVerticalAlignment(Element.ALIGN_BOTTOM);
        cell13.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
        table.addCell(cell13);
        PdfPCell cell4 = new PdfPCell(Image.getInstance(this.getTotalPage()));
        cell4.setBorder(Rectangle.UNDEFINED);
        cell4.setRight(0);
        table.addCell(cell4);
        PdfPCell cell5 = new PdfPCell();
        cell5.setBorder(Rectangle.UNDEFINED);
        cell5.setColspan(2);
        // The barcode spans columns 3-4 over rows 2 and 3, beside the title and then beside the
        // customer line.
        cell5.setRowspan(2);
        PdfContentByte cb = writer.getDirectContentUnder();
        Barcode128 code128 = new Barcode128();
        code128.setCode(head.getString("TBNo_"));
        code128.setBarHeight(12);
        // Builds a Code 128 barcode of the document number TBNo_, with default colours from the
        // null arguments.
        Image image = code128.createImageWithBarcode(cb, null, null);
        cell5.setImage(image);
        table.addCell(cell5);
        PdfPCell cell61 = new PdfPCell();
        cell61.setBorder(Rectangle.UNDEFINED);
        cell61.setVerticalAlignment(Element.ALIGN_BOTTOM);
        cell61.setColspan(2);
        cell61.setPhrase(new Paragraph(String.format(Lang.as("客户：%s　　日期：%s"), head.getString("CusName_"),head.getFastDate("TBDate_")), f10));
        table.addCell(cell61);
        PdfPCell cell8 = new PdfPCell();
        cell8.setColspan(4);
        cell8.setBorder(Rectangle.UNDEFINED);
        cell8.setPhrase(new Paragraph(String.format(Lang.as("订单备注：%s"), head.getString("Remark_")), f10));
        table.addCell(cell8);
        // Writes the header at the left margin, 20 units below the top edge; only four rows are
        // built here, fewer than the end index of 10.
        table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
      } else {
        PdfPCell cell1 = new PdfPCell();
        cell1.setBorder(Rectangle.UNDEFINED);
        cell1.setHorizontalAlignment(Rectangle.ALIGN_RIGHT);
        cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
        // The page text spans three columns so that it sits right-aligned next to the total-page
        // image in the fourth.
        cell1.setColspan(3);
        cell1.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), f8));
        table.addCell(cell1);
        PdfPCell cell2 = new PdfPCell(Image.getInstance(this.getTotalPage()));
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
        cell2.setRight(0);
        table.addCell(cell2);
        // This one-row header is drawn 7 units below the top edge, inside the top margin of 20.
        table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7, writer.getDirectContent());
      }
      // New margins take effect from the next page, so every page after the first starts its body
      // 20 from the top instead of at the constructor's top margin; the 15 on each side matches
      // the constructor.
      document.setMargins(15, 15, 20, 10);
    } catch (Exception ex) {
      // Wrapped in ExceptionConverter because the page-event callback cannot throw checked
      // exceptions.
      throw new ExceptionConverter(ex);
    }
  }
}
