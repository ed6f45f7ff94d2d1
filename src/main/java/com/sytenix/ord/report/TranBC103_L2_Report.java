/*
 * Produces the same kind of item report as the shipping order, sharing its columns and totals row,
 * with a different header and footer. initColumns sets eight item columns that outputTableSum's
 * totals row must span. outputReportFoot adds one line of print user, salesperson and date.
 * onEndPage draws the header at an absolute position on each page: company name and title on
 * separate rows, page number, an order-number barcode, the ordering customer with order date, and
 * a receiving-customer line.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC103_L2_Report extends AbstractTranReport {

  public TranBC103_L2_Report(HttpServletResponse response) {
    super(response);

    // This file name is printed as the second title line in the header.
    getTemplate().setFileName("(代发)出货单");
    getTemplate().setPageWidth(216);
    getTemplate().setPageHeight(139);
    // Top margin reserves room above the item rows for the header drawn in onEndPage.
    getTemplate().setMarginTop(94);
  }

  @Override
  public void initColumns(PrintTemplate template) {
    // Relative widths for eight columns; outputTableSum's colspans (3+1+2+1+1) must still add to
    // eight if columns change.
    template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
    template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 12));
    template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 10));
    template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
    template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
    template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
    template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
    template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("center"));
  }

  @Override
  public void outputTableSum(PdfPTable tableBody) {
    PdfPCell cell = createDataCell();
    // Totals are computed over all data set rows before any cell is written.
    SumRecord rs = new SumRecord(getTemplate().dataSet());
    rs.addField("Num_", "OriAmount_");
    rs.run();

    // One cell object is reused; every slot resets its alignment, phrase and colspan.
    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
    cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
    cell.setColspan(3);
    tableBody.addCell(cell);
    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
    cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("Num_")), getFont10()));
    cell.setColspan(1);
    tableBody.addCell(cell);
    // Blank under unit and unit price keeps the amount total under OriAmount_.
    cell.setPhrase(new Paragraph("", getFont10()));
    cell.setColspan(2);
    tableBody.addCell(cell);
    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
    cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("OriAmount_")), getFont10()));
    cell.setColspan(1);
    tableBody.addCell(cell);
    // Last blank covers the remark column.
    cell.setPhrase(new Paragraph("", getFont10()));
    cell.setColspan(1);
    tableBody.addCell(cell);
  }

  @Override
  public PdfPTable outputReportFoot(DataSet dataSet) {
    // Single four-column row kept together on one page.
    PdfPTable table = new PdfPTable(4);
    table.setWidthPercentage(100);
    table.setHorizontalAlignment(Element.ALIGN_LEFT);
    table.setKeepTogether(true);
    DataRow head = dataSet.head();

    PdfPCell cel = new PdfPCell();
    cel.setHorizontalAlignment(Element.ALIGN_TOP);
    cel.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
    cel.setBorder(PdfPCell.UNDEFINED);
    cel.setPaddingTop(4f);

    // Each of the four entries reuses this cell; only the last one gets right alignment.
    cel.setColspan(1);
    cel.setPhrase(new Paragraph(Lang.as("合计："), getFont10()));
    table.addCell(cel);
    cel.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
    table.addCell(cel);
    cel.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
    table.addCell(cel);
    cel.setHorizontalAlignment(Element.ALIGN_RIGHT);
    // Date at printing time, not the order date used in the header.
    cel.setPhrase(new Paragraph(new FastDate().toString(), getFont10()));
    table.addCell(cel);

    return table;
  }

  @Override
  public void onEndPage(PdfWriter writer, Document document) {
    try {
      Font font = new Font(getChineseFont(), 10, Font.NORMAL);
      Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
      Font font8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
      Font font18 = new Font(getChineseFont(), 16, Font.NORMAL);
      Font font18_b = new Font(getChineseFont(), 18, Font.NORMAL);
      DataRow head = getTemplate().dataSet().head();

      // Header grid with relative widths 19:15:13:2 across the page width minus side margins.
      PdfPTable table = new PdfPTable(4);
      table.getDefaultCell().setMinimumHeight(5f);
      table.setTotalWidth(
          document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
      table.setWidths(new int[]{19, 15, 13, 2});

      // Company name cell spans two columns and two rows; the 140 left padding pushes it right of
      // the cell's left edge.
      var celc = new PdfPCell();
      celc.setBorder(PdfPCell.UNDEFINED);
      celc.setHorizontalAlignment(Element.ALIGN_CENTER);
      celc.setVerticalAlignment(Element.ALIGN_CENTER);
      celc.setColspan(2);
      celc.setRowspan(2);
      celc.setPaddingLeft(140f);
      celc.setPhrase(new Paragraph(head.getString("CorpName_"), font18));
      table.addCell(celc);

      celc = new PdfPCell();
      celc.setPaddingTop(5f);
      celc.setBorder(PdfPCell.UNDEFINED);
      // Right-hand top cell in the first row, spanning the two right columns.
      celc.setPhrase(new Paragraph(Lang.as("BC103-L2  示例系统  000-00000000"), font8_1));
      celc.setHorizontalAlignment(Element.ALIGN_RIGHT);
      celc.setColspan(2);
      table.addCell(celc);

      var cel = new PdfPCell();
      cel.setBorder(PdfPCell.UNDEFINED);
      cel.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
      cel.setVerticalAlignment(Element.ALIGN_BOTTOM);
      // Page number text and the getTotalPage() image take the two right columns of the second
      // row.
      cel.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));
      table.addCell(cel);
      cel = new PdfPCell(Image.getInstance(getTotalPage()));
      cel.setBorder(PdfPCell.UNDEFINED);
      cel.setRight(0);
      table.addCell(cel);

      // The title cell spans two rows beneath the company name, with the same 140 left padding so
      // the two lines line up.
      cel = new PdfPCell();
      cel.setBorder(PdfPCell.UNDEFINED);
      cel.setHorizontalAlignment(Element.ALIGN_CENTER);
      cel.setColspan(2);
      cel.setRowspan(2);
      cel.setPaddingLeft(140f);
      cel.setVerticalAlignment(Element.ALIGN_CENTER);
      cel.setPhrase(new Paragraph(getTemplate().getFileName(), font18_b));
      table.addCell(cel);

      // Barcode cell takes the two right columns for three rows, starting level with the title.
      cel = new PdfPCell();
      cel.setBorder(PdfPCell.UNDEFINED);
      cel.setColspan(2);
      cel.setRowspan(3);
      // 单号条形码
      PdfContentByte cbt = writer.getDirectContentUnder();
      Barcode128 code128 = new Barcode128();
      code128.setCode(head.getString("TBNo_"));
      code128.setBarHeight(12f);
      // Barcode image is built from the head's TBNo_ value, bar height 12, with default colours.
      Image img = code128.createImageWithBarcode(cbt, null, null);
      cel.setImage(img);
      table.addCell(cel);

      // Left half of the row freed below the title: customer name, mobile and the order date read
      // as a FastDate from TBDate_.
      cel = new PdfPCell();
      cel.setBorder(PdfPCell.UNDEFINED);
      cel.setColspan(2);
      cel.setPadding(1f);
      cel.setPaddingTop(10f);
      cel.setPhrase(new Paragraph(String.format(Lang.as("下单客户：%s　%s　日期：%s"), head.getString("CusName_"),
          head.getString("TelMobi_"), head.getFastDate("TBDate_")), font));

      table.addCell(cel);
      // Full-width line whose value comes from the head's Remark_ field.
      cel = new PdfPCell();
      cel.setBorder(PdfPCell.UNDEFINED);
      cel.setColspan(4);
      cel.setPadding(1f);
      cel.setPaddingTop(5f);
      cel.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　"), head.getString("Remark_")), font));
      table.addCell(cel);
      // The top edge sits only 5 units below the page top, leaving room for the taller title rows;
      // rows 0 up to 10 cover every row built.
      table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5f,
          writer.getDirectContent());
    } catch (Exception e) {
      // Checked exceptions from table widths and image creation are rethrown unchecked, since
      // onEndPage cannot declare them.
      throw new ExceptionConverter(e);
    }
  }

}
