/*
 * Lays out a printed sales document as a PDF. The constructor fixes the page size, top margin and
 * file name on the template. initColumns declares seven item columns, and outputTableSum appends a
 * totals row whose cells line up with those columns. outputReportFoot builds a
 * remark-and-signature footer, and onEndPage draws a header block at the top of each page. All
 * header and footer text is read from the head row of the template's data set, so that row must be
 * filled before these methods run.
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

/**
 * Overrides only the column set, the totals row, the footer and the page header; the rest of the
 * report behaviour is inherited from AbstractTranReport.
 */
public class TranBC80_L2_Report extends AbstractTranReport {

    /**
     * The large top margin keeps the item table below the header block that onEndPage writes
     * downward from near the page top. Shrinking it can make the two overlap. The file name set
     * here also forms part of the header title.
     */
    public TranBC80_L2_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("销售单"));
        this.getTemplate().setPageWidth(216);	//纸张宽
        this.getTemplate().setPageHeight(140);	//纸张高
        this.getTemplate().setMarginTop(126);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The last argument is the column width. There are seven columns here, and outputTableSum
        // must add cells covering exactly seven columns.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // A single column is fed from both the Desc_ and Spec_ fields.
        template.addColumn(new ComplexColumn(new String[]{"Desc_","Spec_"}, Lang.as("品名规格"), 18).setAlign("center"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("价格"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // The same cell object is reused for every total. PdfPTable.addCell stores a copy, so
        // later changes to phrase, alignment or colspan do not alter cells already added.
        PdfPCell cell = createDataCell();
        // Only Num_ and OriAmount_ are totalled. run() computes the sums and must come before the
        // getDouble reads.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_","OriAmount_");
        sum.run();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans the sequence and description columns. The remaining cells are quantity,
        // blank unit, blank price, amount and blank remark, so the spans add up to 2+1+1+1+1+1 =
        // 7.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        // Resetting to 1 is required; otherwise every later cell would also span two columns and
        // the row would overrun seven columns.
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // No widths are set, so iText gives the five columns equal shares of the full width.
        PdfPTable tabFoot = new PdfPTable(5);
        tabFoot.setWidthPercentage(100);
        tabFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Asks iText to move the whole footer to the next page rather than split it across two.
        tabFoot.setKeepTogether(true);
        DataRow dr = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(4);
        // The free-text FootRemark fills the first row across all five columns. The bottom padding
        // of 27 leaves blank space above the signature row.
        cell.setColspan(5);	//合并列
        cell.setPaddingBottom(27);
        cell.setPhrase(new Paragraph(dr.getString("FootRemark"), this.getFont10()));
        tabFoot.addCell(cell);
        // A second reused cell carries the five signature labels, one per column. The first two
        // are left without a name; the last three take SalesName, PrintUser_ and AppUser_ from the
        // head row.
        PdfPCell cellFoot = new PdfPCell();
        cellFoot.setHorizontalAlignment(Element.ALIGN_TOP);
        cellFoot.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellFoot.setBorder(Rectangle.UNDEFINED);
        cellFoot.setPaddingTop(4);
        cellFoot.setColspan(1);
        String v = Lang.as("审核：");
        cellFoot.setPhrase(new Paragraph(v, this.getFont10()));
        tabFoot.addCell(cellFoot);
        v = Lang.as("备货：");
        cellFoot.setPhrase(new Paragraph(v, this.getFont10()));
        tabFoot.addCell(cellFoot);
        v = String.format(Lang.as("业务：%s"), dr.getString("SalesName"));
        cellFoot.setPhrase(new Paragraph(v, this.getFont10()));
        tabFoot.addCell(cellFoot);
        v = String.format(Lang.as("打印：%s"), dr.getString("PrintUser_"));
        cellFoot.setPhrase(new Paragraph(v, this.getFont10()));
        tabFoot.addCell(cellFoot);
        v = String.format(Lang.as("制单：%s"), dr.getString("AppUser_"));
        cellFoot.setPhrase(new Paragraph(v, this.getFont10()));
        tabFoot.addCell(cellFoot);
        return tabFoot;
    }

    /**
     * iText calls this as each page is finished, so the header is rebuilt on every page from the
     * same head row. Checked exceptions are wrapped in ExceptionConverter because this callback
     * cannot declare them.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // fDate and fSecond are both 8 point; f18 is built at 16 point.
            Font f10 = new Font(getChineseFont(),10.0f,Font.NORMAL);
            Font fDate = new Font(getChineseFont(),8.0f,Font.NORMAL);
            Font fSecond = new Font(getChineseFont(),8.0f,Font.NORMAL);//字体
            Font f18 = new Font(getChineseFont(),16.0f,Font.NORMAL);
            DataRow dr = this.getTemplate().dataSet().head();

            // Cells fill the next free slot left to right, so the spans decide placement. Row 0 is
            // the identifier line across all six columns. Row 1 holds the two-row title over
            // columns 1–4, then the page number and page-count image. Row 2 puts the two-row
            // barcode in columns 5–6. Row 3 fits HeadRemark into columns 1–4. Rows 4–8 are
            // full-width text lines.
            PdfPTable tabBody = new PdfPTable(6);	//创建表
            tabBody.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows draws at absolute positions and needs a fixed total width. Here it
            // is the page width minus the template's left and right margins.
            tabBody.setTotalWidth(document.getPageSize().getWidth() -this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // Relative weights summing to 58. For example, the first column gets 19/58 of the
            // width and the last gets 3/58.
            tabBody.setWidths(new int[]{19,7,8,8,13,3});	//单元格所占比例

            PdfPCell cell = new PdfPCell();
            //先列后行
            cell.setPaddingTop(5.0f);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(Lang.as("BC80-L2  地藤系统  0000-0000000"),fSecond));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(6);
            tabBody.addCell(cell);

            PdfPCell cell0 = new PdfPCell();
            cell0.setBorder(Rectangle.UNDEFINED);
            cell0.setHorizontalAlignment(Element.ALIGN_TOP);
            cell0.setColspan(4);
            cell0.setRowspan(2);	//合并行
            cell0.setPhrase(new Paragraph(dr.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            tabBody.addCell(cell0);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number goes in column 5. Column 6 shows the image wrapped around
            // getTotalPage(), placed beside it on every page.
            cell1.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), fDate));
            tabBody.addCell(cell1);

            PdfPCell cell2 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setRight(0);
            tabBody.addCell(cell2);

            PdfPCell cellBrCode = new PdfPCell();
            cellBrCode.setBorder(Rectangle.UNDEFINED);
            cellBrCode.setColspan(2);
            cellBrCode.setRowspan(2);	//合并行
            // The barcode encodes the head row's TBNo_ as Code 128. The null colour arguments
            // leave the default colours.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(dr.getString("TBNo_"));
            code128.setBarHeight(15);	//条码高度
            Image image = code128.createImageWithBarcode(cb, null, null);
            cellBrCode.setImage(image);
            tabBody.addCell(cellBrCode);

            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setColspan(4);
            // Keeps this row at least 12 high even when HeadRemark is empty.
            cell4.setMinimumHeight(12);
            cell4.setPhrase(new Paragraph(dr.getString("HeadRemark"),fDate));
            tabBody.addCell(cell4);

            PdfPCell cellItem = new PdfPCell();
            cellItem.setBorder(Rectangle.UNDEFINED);
            cellItem.setColspan(6);	//合并列
            cellItem.setPadding(1);
            // Negative top padding pulls this line up toward the rows above it.
            cellItem.setPaddingTop(-6);
            // The date is inserted through %s, so it appears as the string form of the value
            // returned by getFastDate.
            String v = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　 "
                    + "管理编号：%s"), dr.getString("CusName_"), dr.getFastDate("TBDate_"),
                    dr.getString("WHCode_"),dr.getString("ManageNo_"));
            cellItem.setPhrase(new Paragraph(v, f10));
            tabBody.addCell(cellItem);

            PdfPCell cellItems = new PdfPCell();
            cellItems.setBorder(Rectangle.UNDEFINED);
            cellItems.setColspan(6);	//合并列
            cellItems.setPadding(1);
            String receiverText = String.format(Lang.as("收货客户：%s　%s　%s　物流单号：%s"),
                    dr.getString("RecName_"),dr.getString("Contact_"),
                    dr.getString("Tel1_"),dr.getString("FastMail_"));
            cellItems.setPhrase(new Paragraph(receiverText, f10));
            tabBody.addCell(cellItems);

            PdfPCell cellItemss = new PdfPCell();
            cellItemss.setBorder(Rectangle.UNDEFINED);
            cellItemss.setColspan(6);	//合并列
            cellItemss.setPadding(1);
            String addressText = String.format(Lang.as("收货地址：%s"),dr.getString("Address_"));
            cellItemss.setPhrase(new Paragraph(addressText, f10));
            tabBody.addCell(cellItemss);

            PdfPCell cellItems1 = new PdfPCell();
            cellItems1.setColspan(6);	//合并列
            cellItems1.setPadding(1);
            cellItems1.setBorder(Rectangle.UNDEFINED);
            String remarkText = String.format(Lang.as("备注说明：%s"),dr.getString("Remark_"));
            cellItems1.setPhrase(new Paragraph(remarkText, f10));
            tabBody.addCell(cellItems1);

            PdfPCell cellItems11 = new PdfPCell();
            cellItems11.setColspan(6);	//合并列
            cellItems11.setPadding(1);
            cellItems11.setBorder(Rectangle.UNDEFINED);
            String payTypeText = String.format(Lang.as("付款条件：%s"),dr.getString("PayType"));
            cellItems11.setPhrase(new Paragraph(payTypeText, f10));
            tabBody.addCell(cellItems11);

            // The end index 10 is past the nine rows built, so every row is drawn. The left edge
            // is the template's left margin and the top edge is 5 below the page top, on the
            // direct content layer.
            tabBody.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 5, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
