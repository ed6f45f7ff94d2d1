/*
 * Lays out a sales-slip PDF on a 216 by 139 page through the AbstractTranReport hooks. initColumns
 * defines nine detail columns. outputTableSum adds a totals row whose quantity and amount are
 * summed by SumRecord over the template data set. outputReportFoot returns a five-cell row of
 * people's names from the head row. onEndPage draws a full header only on page 1: the title, a
 * page counter, a barcode or a merged-number list, and the customer, delivery and payment lines.
 * Later pages get only a page counter. After drawing, onEndPage resets the document margins, so
 * pages after the first start their body much higher than the constructor's top margin of 125
 * allows.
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

import java.util.Arrays;
import java.util.List;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranBC139_L2_Report extends AbstractTranReport {

    public TranBC139_L2_Report(HttpServletResponse resp) {
        super(resp);
        getTemplate().setFileName(Lang.as("销售单"));
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        getTemplate().setMarginTop(125f);
        getTemplate().setMarginBottom(10f);
        getTemplate().setMarginLeft(15f);
    }

    @Override
    public void initColumns(PrintTemplate row) {
        // The relative weights 2, 8, 6, 3, 3, 3, 3, 3 and 14 give nine columns. The spans in
        // outputTableSum add up to this count.
        row.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        row.addColumn(new StringColumn("Desc_", Lang.as("品名"), 8).setAlign("left"));
        row.addColumn(new StringColumn("Spec_", Lang.as("规格"), 6).setAlign("left"));
        row.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        row.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        row.addColumn(new NumberColumn("OriUP_", Lang.as("价格"), 3));
        row.addColumn(new NumberColumn("ListUP_", Lang.as("零售价"), 3));
        row.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        row.addColumn(new StringColumn("Remark_", Lang.as("备注"), 14).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable footer) {
        // One cell object is reused for the whole row. The label spans 4 (序, 品名, 规格, 单位), then the
        // quantity total goes under 数量, two blanks go under 价格 and 零售价, the amount total goes
        // under 金额, and a final blank goes under 备注. That gives 4+1+1+1+1+1 = 9 columns.
        PdfPCell cell = createDataCell();
        // SumRecord totals Num_ and OriAmount_ over the rows of the template data set before any
        // value is read.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_", "OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(4);
        footer.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        footer.addCell(cell);

        // The colspan of 1 and centre alignment set earlier carry over to this blank and the next,
        // because the cell is reused.
        cell.setPhrase(new Paragraph("", getFont10()));
        footer.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        footer.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);

        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        footer.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        footer.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Five columns, each holding one colspan-1 label, so the review, picking, sales, print and
        // entry names fill exactly one row.
        PdfPTable foot = new PdfPTable(5);
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(Element.ALIGN_LEFT);
        foot.setKeepTogether(true);
        // Names come from the head row of the data set passed in, not from the template.
        DataRow head = dataSet.head();

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(4);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph(String.format(Lang.as("审核：%s"), head.getString("UpdateName")), getFont10()));
        foot.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("备货："), getFont10()));
        foot.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        foot.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        foot.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        foot.addCell(cell);

        return foot;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font FONT10 = new Font(this.getChineseFont(), 10f, Font.NORMAL);
            Font FONT8 = new Font(this.getChineseFont(), 8f, Font.NORMAL);
            Font FONT81 = new Font(this.getChineseFont(), 8f, Font.NORMAL);
            Font FONT18 = new Font(this.getChineseFont(), 16f, Font.NORMAL);
            DataRow masterDs = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(6);
            table.getDefaultCell().setMinimumHeight(5f);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The relative weights 19, 7, 8, 8, 13 and 3 total 58. The narrow last column holds
            // the total-page image.
            int[] width = new int[]{19, 7, 8, 8, 13, 3};
            table.setWidths(width);

            // Only the first page gets the full header. The constructor's top margin of 125 is
            // what leaves room for it.
            if (writer.getPageNumber() == 1) {
                PdfPCell cell = new PdfPCell();
                cell.setPaddingTop(5);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(Lang.as("BC139-L2  示例系统  000-00000002"), FONT81));
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setColspan(6);
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_TOP);
                cell.setColspan(4);
                cell.setRowspan(2);
                // The title joins the company name and the file name. It spans 4 columns and 2
                // rows, so the page label and total image sit beside its first row.
                cell.setPhrase(new Paragraph(masterDs.getString("CorpName_") + getTemplate().getFileName(), FONT18));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setPhrase(new Paragraph(Lang.as("第") + (writer.getPageNumber()) + Lang.as("页  ,"), FONT8));
                table.addCell(cell);

                // The page counter pairs the current page number with an image built from the
                // template returned by getTotalPage().
                cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setRight(0);
                table.addCell(cell);

                // 单个单号打印条码，合并多个单号时列出单号
                PdfContentByte cb;
                cell = new PdfPCell();
                // flag holds comma-separated document numbers. Exactly one element gives a barcode
                // of TBNo_, and more than one lists the numbers as text. An empty flag also splits
                // into one element, so it takes the barcode path.
                String bcNos = masterDs.getString("flag");
                List<String> bcNoList = Arrays.asList(bcNos.split(","));

                if (bcNoList.size() == 1) {
                    cell = new PdfPCell();
                    cell.setBorder(Rectangle.UNDEFINED);
                    cell.setColspan(2);
                    cell.setRowspan(2);
                    // The barcode image is created against the under-content layer, and its bar
                    // height is set to 15.
                    cb = writer.getDirectContentUnder();
                    Barcode128 code128 = new Barcode128();
                    code128.setCode(masterDs.getString("TBNo_"));
                    code128.setBarHeight(15);
                    Image image = code128.createImageWithBarcode(cb, null, null);
                    cell.setImage(image);
                } else {
                    cell.setBorder(Rectangle.UNDEFINED);
                    cell.setColspan(2);
                    cell.setRowspan(2);
                    // Long merged lists are cut to 330 characters plus "...". For example, a
                    // 400-character list prints as 333 characters, which keeps the cell from
                    // growing without limit.
                    if (bcNos.length() > 330) {
                        bcNos = bcNos.substring(0, 330) + "...";
                    }
                    cell.setPhrase(new Paragraph(String.format(Lang.as("合并单号: %s"),
                            bcNos), FONT10));
                }
                table.addCell(cell);

                // The barcode or list cell spans columns 4–5 over rows 2–3, so this remark cell
                // fills columns 0–3 of row 3.
                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(4);
                cell.setMinimumHeight(12);
                cell.setPhrase(new Paragraph(masterDs.getString("HeadRemark"), FONT8));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(6);
                cell.setPadding(1);
                // The negative top padding pulls this line up toward the remark row above.
                cell.setPaddingTop(-6);
                cell.setPhrase(new Paragraph(String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　 管理编号：%s"),
                                masterDs.getString("CusName_"),
                                masterDs.getFastDate("TBDate_"),
                                masterDs.getString("WHCode_"),
                                masterDs.getString("ManageNo_")),
                        FONT10));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(6);
                cell.setPadding(1);
                cell.setPhrase(new Paragraph(String.format(Lang.as("收货客户：%s　%s　%s　物流单号：%s"),
                                masterDs.getString("RecName_"),
                                masterDs.getString("Contact_"),
                                masterDs.getString("Tel1_"),
                                masterDs.getString("FastMail_")),
                        FONT10));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(6);
                cell.setPadding(1);
                cell.setPhrase(new Paragraph(String.format(Lang.as("收货地址：%s"),
                                masterDs.getString("Address_")),
                        FONT10));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(6);
                cell.setPadding(1);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"),
                                masterDs.getString("Remark_")),
                        FONT10));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(6);
                cell.setPadding(1);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s（其中包含未发货欠单金额%s元），赠品余额%s元，保证金金额%s元"),
                                masterDs.getString("PayType"),
                                masterDs.getDouble("OweAmount"),
                                Utils.formatFloat("#.##", masterDs.getDouble("CouponAmount_")),
                                Utils.formatFloat("#.##", masterDs.getDouble("ARAmount_"))),
                        FONT10));
                table.addCell(cell);

                // The rows are: 0 identifier, 1–2 title, 2–3 barcode, 3 remark, and 4–8 five
                // full-width lines. That makes nine rows, all inside the 0–10 range drawn 5 units
                // below the page top.
                table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5f, writer.getDirectContent());
            } else {
                // Later pages get a single row: the page label spans five columns and the
                // total-page image takes the sixth. It is drawn 7 units below the top.
                PdfPCell cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setColspan(5);
                cell.setPhrase(new Paragraph(Lang.as("第") + (writer.getPageNumber()) + Lang.as("页 ,"), FONT8));
                table.addCell(cell);

                cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setRight(0);
                table.addCell(cell);

                table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7f, writer.getDirectContent());
            }

            // iText applies new margins from the next page on. This resets the top margin to 20
            // for the following pages, which carry only the small counter row, and sets left 15,
            // right 36 and bottom 10.
            document.setMargins(15, 36, 20, 10);
        } catch (Exception de) {
            // Checked exceptions are wrapped in the unchecked ExceptionConverter, because the
            // callback signature cannot declare them.
            throw new ExceptionConverter(de);
        }
    }
}
