/*
 * Lays out a printed sales document as a PDF, following the same pattern as the BC80 variant. The
 * constructor sets page size, margins and file name. initColumns chooses the price field by
 * company code, outputTableSum adds a totals row matching the seven columns, outputReportFoot
 * builds the signature footer, and onEndPage draws a four-column header on each page. All header
 * and footer text comes from the head row of the template's data set, so that row must be loaded
 * before initColumns runs.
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

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * Overrides only the columns, totals row, footer and page header of AbstractTranReport.
 */
public class TranBC81_L2_Report extends AbstractTranReport{

    /**
     * The top margin of 110 leaves room for the header that onEndPage draws from near the page
     * top. The bottom margin of 10 is set explicitly here.
     */
    public TranBC81_L2_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("销售单"));
        this.getTemplate().setMarginTop(110);
        this.getTemplate().setPageWidth(216);	//纸张宽
        this.getTemplate().setPageHeight(139);	//纸张高
        this.getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[] {"Desc_","Spec_"}, Lang.as("品名规格"), 18));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        // When the head row's CorpNo_ equals either listed code, the price column reads GoodUP_
        // instead of OriUP_, under the same label. Because this reads the head row, the data set
        // must be loaded before columns are built.
        if ("174003".equals(this.getTemplate().dataSet().head().getString("CorpNo_"))
                || "204006".equals(this.getTemplate().dataSet().head().getString("CorpNo_"))) {
            template.addColumn(new NumberColumn("GoodUP_", Lang.as("单价"), 3));
        } else {
            template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        }
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused throughout; addCell stores a copy, so mutating it between adds
        // is harmless.
        PdfPCell cell = createDataCell();
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_","OriAmount_" );
        sum.run();
        // Both totals are formatted before any cell is added, so run() has already filled the
        // sums.
        String OriAmount_= Utils.formatFloat("#.##",sum.getDouble("OriAmount_"));
        String Num_= Utils.formatFloat("#.##",sum.getDouble("Num_"));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // Spans are 2 for the label, then 1 each for quantity, blank unit, blank price, amount and
        // blank remark. That adds up to 7, matching initColumns.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Num_, this.getFont10()));
        // Each later cell sets colspan 1 explicitly, so none inherits the label's span of two.
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(OriAmount_, this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The five columns get equal widths because none are set. keepTogether asks iText not to
        // split the footer across pages.
        PdfPTable tabFoot = new PdfPTable(5);
        tabFoot.setWidthPercentage(100);
        tabFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        tabFoot.setKeepTogether(true);
        DataRow dr = dataSet.head();
        PdfPCell cell = new PdfPCell();
        // Padding of 3 above and below the FootRemark row keeps this footer tighter than the BC80
        // layout.
        cell.setPaddingTop(3);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingBottom(3);
        cell.setColspan(5);	//合并列
        cell.setPhrase(new Paragraph(dr.getString("FootRemark"), this.getFont10()));
        tabFoot.addCell(cell);
        // The reused signature cell fills one column per label. Only the last three labels take
        // names, from SalesName, PrintUser_ and AppUser_.
        PdfPCell cellFoot = new PdfPCell();
        cellFoot.setHorizontalAlignment(Element.ALIGN_TOP);
        cellFoot.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellFoot.setBorder(Rectangle.UNDEFINED);
        cellFoot.setPaddingTop(8);
        cellFoot.setPaddingBottom(2);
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
     * Runs as iText finishes each page, redrawing the header from the head row. Checked exceptions
     * become ExceptionConverter because the callback cannot declare them.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(),10.0f,Font.NORMAL);
            Font fDate = new Font(getChineseFont(),8.0f,Font.NORMAL);
            Font fSecond = new Font(getChineseFont(),8.0f,Font.NORMAL);//字体
            Font f18 = new Font(getChineseFont(),16.0f,Font.NORMAL);
            DataRow dr = this.getTemplate().dataSet().head();

            // Rows fill left to right. Row 0 is the identifier line. Row 1 holds the two-row title
            // over columns 1–2, the page number in column 3 and the page-count image in column 4.
            // Row 2 puts the two-row barcode in columns 3–4. Row 3 places the settlement line in
            // columns 1–2. Rows 4–7 run full width.
            PdfPTable tabBody = new PdfPTable(4);	//创建表
            tabBody.getDefaultCell().setMinimumHeight(5);
            // A fixed total width is needed for the absolute drawing done by writeSelectedRows.
            tabBody.setTotalWidth(document.getPageSize().getWidth() -this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // Weights sum to 49. For example, the last column, holding the page-count image, gets
            // only 2/49 of the width.
            tabBody.setWidths(new int[]{19,15,13,2});	//单元格所占比例

            PdfPCell cell = new PdfPCell();
            //先列后行
            cell.setPaddingTop(0.0f);
            cell.setBorder(Rectangle.UNDEFINED);
            // The system name is taken from MyConfig.product().pdfSysName() rather than written as
            // a fixed string.
            cell.setPhrase(new Paragraph("BC81-L2  " + MyConfig.product().pdfSysName() + " 0000-0000000",fSecond));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            tabBody.addCell(cell);

            PdfPCell cell0 = new PdfPCell();
            cell0.setBorder(Rectangle.UNDEFINED);
            cell0.setHorizontalAlignment(Element.ALIGN_TOP);
            cell0.setColspan(2);
            cell0.setRowspan(2);	//合并行
            cell0.setPhrase(new Paragraph(dr.getString("CorpName_") + this.getTemplate().getFileName(), f18));
            tabBody.addCell(cell0);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell1.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), fDate));
            tabBody.addCell(cell1);

            // Draws the image built from getTotalPage() beside the current page number.
            PdfPCell cell2 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setRight(0);
            tabBody.addCell(cell2);

            PdfPCell cellBrCode = new PdfPCell();
            cellBrCode.setBorder(Rectangle.UNDEFINED);
            cellBrCode.setColspan(2);
            cellBrCode.setRowspan(2);	//合并行
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes TBNo_ as Code 128 with a bar height of 12, lower than in the BC80 layout.
            code128.setCode(dr.getString("TBNo_"));
            code128.setBarHeight(12);	//条码高度
            Image image = code128.createImageWithBarcode(cb, null, null);
            cellBrCode.setImage(image);
            tabBody.addCell(cellBrCode);

            PdfPCell cellItem = new PdfPCell();
            cellItem.setBorder(Rectangle.UNDEFINED);
            cellItem.setColspan(2);	//合并列
            cellItem.setPadding(1);
            // A top padding of 7 pushes the settlement line down inside its slot beside the
            // barcode.
            cellItem.setPaddingTop(7);
            String v = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s"), dr.getString("CusName_"),
                    dr.getFastDate("TBDate_"), dr.getString("WHCode_"));
            cellItem.setPhrase(new Paragraph(v, f10));
            tabBody.addCell(cellItem);

            PdfPCell cellItems = new PdfPCell();
            cellItems.setBorder(Rectangle.UNDEFINED);
            cellItems.setColspan(4);	//合并列
            cellItems .setPadding(1);
            // Negative top padding pulls the receiver line up toward the barcode rows.
            cellItems.setPaddingTop(-10);
            String receiverText = String.format(Lang.as("收货客户：%s　%s　%s　"), dr.getString("RecName_"),
                    dr.getString("Contact_"), dr.getString("Tel1_"));
            cellItems.setPhrase(new Paragraph(receiverText, f10));
            tabBody.addCell(cellItems);

            PdfPCell cellItemss = new PdfPCell();
            cellItemss.setBorder(Rectangle.UNDEFINED);
            cellItemss.setColspan(4);	//合并列
            cellItemss.setPaddingTop(-10);
            // setPadding(1) sets all four paddings, so it overrides the -10 set just before. The
            // address line therefore keeps a top padding of 1.
            cellItemss .setPadding(1);
            String addressText = String.format(Lang.as("联系地址：%s"), dr.getString("Address_"));
            cellItemss.setPhrase(new Paragraph(addressText, f10));
            tabBody.addCell(cellItemss);

            PdfPCell cellItems1 = new PdfPCell();
            cellItems1.setColspan(4);	//合并列
            cellItems1 .setPadding(1);
            cellItems1.setBorder(Rectangle.UNDEFINED);
            String remarkText = String.format(Lang.as("备注说明：%s"), dr.getString("Remark_"));
            cellItems1.setPhrase(new Paragraph(remarkText, f10));
            tabBody.addCell(cellItems1);

            PdfPCell cellItems11 = new PdfPCell();
            cellItems11.setColspan(4);	//合并列
            cellItems11 .setPadding(1);
            cellItems11.setBorder(Rectangle.UNDEFINED);
            String payTypeText = String.format(Lang.as("付款条件：%s"), dr.getString("PayType"));
            cellItems11.setPhrase(new Paragraph(payTypeText, f10));
            tabBody.addCell(cellItems11);

            // The end index 9 is past the eight rows built, so all of them are drawn. The top edge
            // is 10 below the page top, starting at the left margin.
            tabBody.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
