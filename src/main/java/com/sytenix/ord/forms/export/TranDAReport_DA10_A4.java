/*
 * Builds an A4 purchase-order PDF on top of AbstractTranReport. The constructor sets the file name
 * and page geometry, and initColumns defines nine body columns. outputTableSum appends a totals
 * row under the body, and outputReportFoot returns a five-cell sign-off row. onEndPage draws a
 * header block at absolute coordinates from the head row of the template's data set, holding the
 * current page number, a total-pages image and a Code 128 barcode of the document number. The
 * cells of the totals row must keep spanning exactly the nine column slots that initColumns
 * declares.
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

public class TranDAReport_DA10_A4 extends AbstractTranReport {

    /**
     * Page size is given as 210 by 297, the A4 size in millimetres noted inline. The top margin of
     * 120 keeps body content below the header that onEndPage writes at fixed coordinates rather
     * than into the document flow.
     */
    public TranDAReport_DA10_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("采购单"));
        getTemplate().setPageWidth(210); // a4: 210*297
        getTemplate().setPageHeight(297);
        getTemplate().setMarginTop(120);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The order of these nine columns fixes the cell order outputTableSum must follow. Its
        // spans add up as 2+1+1+1+1+1+1+1 = 9.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // One heading covers both the Desc_ and Spec_ fields in a single left-aligned column.
        template.addColumn(
                new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 20).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        template.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        template.addColumn(new NumberColumn("Num1_", Lang.as("件数"), 4));
        template.addColumn(new DateColumn("ReceiveDate_", Lang.as("期望交期"), 8));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Builds a four-column header table with width weights 19:15:13:2, as wide as the page
        // minus the template's left and right margins. Checked exceptions from images, the barcode
        // or setWidths are rethrown through iText's unchecked ExceptionConverter, because this
        // override cannot declare them.
        try {
            Font font1 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font font2 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font2i = new Font(getChineseFont(), 8, Font.NORMAL);
            Font font4 = new Font(getChineseFont(), 16, Font.NORMAL);
            // Every header value comes from the head row of the same data set that feeds the body.
            // Within a document, only the page number differs from page to page.
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingTop(0);
            cell1.setBorder(-1);
            // The first row spans all four columns, right-aligned: the form code DA10-A4 followed
            // by the configured product's PDF system name.
            cell1.setPhrase(
                    new Paragraph("DA10-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", font2i));
            cell1.setHorizontalAlignment(2 /* Element.ALIGN_RIGHT */);
            cell1.setColspan(4);
            table.addCell(cell1);

            cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setHorizontalAlignment(4);
            cell1.setColspan(2);
            cell1.setRowspan(2);
            // The title occupies the first two columns for two rows. It is the company name from
            // OurCorpName_ immediately followed by the file name set in the constructor.
            cell1.setPhrase(new Paragraph(head.getString("OurCorpName_") + getTemplate().getFileName(), font4));
            table.addCell(cell1);

            //右上的区域，页码统计
            cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setHorizontalAlignment(2 /* Element.ALIGN_RIGHT */);
            cell1.setVerticalAlignment(6);
            //第几页
            cell1.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font2));
            table.addCell(cell1);
            //总页数
            PdfPCell cellPages = new PdfPCell(Image.getInstance(getTotalPage()));
            cellPages.setBorder(-1);
            cellPages.setRight(0);
            table.addCell(cellPages);

            // The title still occupies columns one and two of this row, so this two-by-two barcode
            // cell lands in columns three and four, under the page-number cells.
            cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setColspan(2);
            cell1.setRowspan(2);
            // 条样码
            PdfContentByte cb = writer.getDirectContentUnder();
            // Encodes the document number TBNo_ as Code 128 with a bar height of 12, and builds
            // the image against the writer's under-content layer.
            Barcode128 shipBarCode = new Barcode128();
            shipBarCode.setCode(head.getString("TBNo_"));
            shipBarCode.setBarHeight(12);
            Image barCodeImage = shipBarCode.createImageWithBarcode(cb,
                    null,
                    null);
            cell1.setImage(barCodeImage);
            table.addCell(cell1);

            // This blank cell, with a minimum height of 12, fills columns one and two of the row
            // below the title. The barcode's second row holds the other two columns.
            cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setColspan(2);
            cell1.setMinimumHeight(12);
            cell1.setPhrase(new Paragraph("", font2));
            table.addCell(cell1);

            cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setColspan(4);
            cell1.setPadding(1);
            // Four full-width rows follow, each with padding 1 and the 10-point font. They hold:
            // settlement party, date, warehouse and management number; the shipping supplier's
            // name, contact and phone; the address from OurAddress_; and the remark.
            cell1.setPhrase(new Paragraph(
                    String.format(Lang.as("结算单位：%s 日期：%s 仓别：%s 管理编号：%s"),
                            head.getString("SupName_"), head.getFastDate("TBDate_"),
                            head.getString("WHCode_"), head.getString("ManageNo_")), font1));
            table.addCell(cell1);

            cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setColspan(4);
            cell1.setPadding(1);
            cell1.setPhrase(new Paragraph(
                    String.format(Lang.as("发货供应商：%s %s %s "),
                            head.getString("RecName_"), head.getString("Contact_"), head.getString("Tel_")), font1));
            table.addCell(cell1);

            cell1 = new PdfPCell();
            cell1.setBorder(-1);
            cell1.setColspan(4);
            cell1.setPadding(1);
            cell1.setPhrase(new Paragraph(
                    String.format(Lang.as("供应商地址：%s"), head.getString("OurAddress_")), font1));
            table.addCell(cell1);

            cell1 = new PdfPCell();
            cell1.setColspan(4);
            cell1.setPadding(1);
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), head.getString("Remark_")), font1));
            table.addCell(cell1);

            // Draws the rows from index 0 onto the direct content, with the left edge at the left
            // margin and the top 10 points below the page's top edge.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // SumRecord totals Num_ and OriAmount_ over the template's data set. One row is then
        // appended: the label spans the sequence and description columns, the quantity total sits
        // under Num_, the amount total under OriAmount_, and the other five slots stay blank. Both
        // totals use the pattern #.##.
        PdfPCell cell = createDataCell();
        SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
        sumRecord.addField("Num_", "OriAmount_");
        sumRecord.run();

        // A single cell object is reconfigured and added again each time. Alignment and colspan
        // stay in effect for later additions until changed, which is why colspan is reset to 1
        // after the two-column label.
        cell.setHorizontalAlignment(0 /* Element.ALIGN_LEFT */);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(1 /* Element.ALIGN_CENTER */);
        cell.setPhrase(
                new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(1 /* Element.ALIGN_CENTER */);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")),
                getFont10()));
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
        // Builds one row of five equal-width cells. The review and warehouse labels carry no
        // value, and salesperson SalesName_, print user PrintUser_ and preparer AppUser_ come from
        // the head row. setKeepTogether asks iText not to split this table across pages.
        PdfPTable foot = new PdfPTable(5);
        foot.setWidthPercentage(100);
        foot.setHorizontalAlignment(0 /* Element.ALIGN_LEFT */);
        foot.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(5 /* Element.ALIGN_MIDDLE */);
        cell.setBorder(-1);
        cell.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintUser_")), getFont10()));
        foot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), getFont10()));
        foot.addCell(cell);
        return foot;
    }

}
