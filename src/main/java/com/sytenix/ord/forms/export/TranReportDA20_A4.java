/*
 * Lays out an A4 purchase-order PDF from a DataSet whose head row holds order-level fields and
 * whose rows hold line items. The constructor sets the page size, top margin and file name on the
 * shared PrintTemplate. initColumns defines the item table, and outputTableSum adds a totals row
 * under it. outputReportFoot builds the terms-and-signatures block. onEndPage is called for each
 * page and draws a header at a fixed position, using the same head row and the file name set in
 * the constructor.
 */
package com.sytenix.ord.forms.export;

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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranReportDA20_A4 extends AbstractTranReport {

    public TranReportDA20_A4(HttpServletResponse response) {
        super(response);
        PrintTemplate printTemplate = this.getTemplate();
        printTemplate.setFileName(Lang.as("订购单"));
        // The 120f top margin keeps body content below the header that onEndPage draws at an
        // absolute position, starting 20 points below the page top.
        printTemplate.setMarginTop(120f);
        printTemplate.setPageWidth(210);
        printTemplate.setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // Column widths total 40 across eight columns, so the product column (10) gets a quarter
        // of the table width and the sequence column (2) a twentieth. outputTableSum relies on
        // this column order and count.
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        printTemplate.addColumn(new StringColumn("Desc_", Lang.as("产品"), 10));
        printTemplate.addColumn(new StringColumn("Spec_", Lang.as("规格"), 8));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        printTemplate.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        printTemplate.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        printTemplate.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reconfigured and re-added for every column, so each addCell call must
        // come after that column's phrase, alignment and colspan are set.
        PdfPCell cell = createDataCell();
        // Num_ and OriAmount_ are summed over all line rows of the template's DataSet, so the
        // totals match what the item table shows.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();
        String OriAmount = Utils.formatFloat("#.##", sum.getDouble("OriAmount_"));
        String Num = Utils.formatFloat("#.##", sum.getDouble("Num_"));

        // 汇总（不含税）
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("汇总（不含税）："), getFont10()));
        // The label spans the first three columns (sequence, product, spec). The blank cell then
        // covers unit, so the quantity total lands under Num_. Spans 3+1+1+1+1+1 fill exactly the
        // eight columns.
        cell.setColspan(3);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        // Colspan must go back to 1 before the remaining cells, because the reused cell would
        // otherwise keep spanning three columns.
        cell.setColspan(1);
        tableBody.addCell(cell);

        // Everything from quantity onward is centred. The label and the blank unit cell above were
        // added while left alignment was still set.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // 数量
        cell.setPhrase(new Paragraph(Num, getFont10()));
        tableBody.addCell(cell);

        // 单价
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        // 金额
        cell.setPhrase(new Paragraph(OriAmount, getFont10()));
        tableBody.addCell(cell);

        // 备注
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font font = new Font(getChineseFont(), 12, Font.NORMAL);
        // Uses three columns so the terms cell (colspan 3) takes a full row and the three
        // signature cells share the next row.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100); //设置表格长度为canvas的百分之百
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together asks the layout to move the whole footer to the next page rather than
        // split the terms from the signature line.
        table.setKeepTogether(true);
        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(4);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setPaddingTop(8.0f);
        cell.setPaddingBottom(2.0f);
        cell.setColspan(3);
        String text = "一.供应商接单后，结合工厂实际情况进行确认交期，并在6小时内将本单签回，否则视为生效。\n" +
                "二.交期：供应商须依本单之交期或本公司采购部以电话或书面调整之交期准时交货，若有延误请提前知会我司采购人员。\n" +
                "三.按照图面尺寸公差，材质，处理方式进行交货。\n" +
                "四.包装：必须注明我司产品名称，编号，数量进行交货。\n" +
                "五.不良品处理：\n" +
                "                 1.经检验后的不良品，供应商应于5日内取回，逾期本公司对该产品概不负责；\n" +
                "                 2.若我司因生产急用而作全检或重新加工者，所产生的费用从供应商货款中扣除。";
        cell.setPhrase(new Paragraph(text, font));
        table.addCell(cell);

        // From here the same cell is reused with colspan 1 for the three signature entries. Only
        // the maker field is filled from the head row (AppUser_). The confirm and approve fields
        // are left for handwriting.
        cell.setColspan(1);
        cell.setBorder(-1);
        // 制单
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), font));
        table.addCell(cell);
        // 确定
        cell.setPhrase(new Paragraph(Lang.as("确定："), font));
        table.addCell(cell);
        // 审核
        cell.setPhrase(new Paragraph(Lang.as("审核："), font));
        table.addCell(cell);
        return table;
    }

    // 页头页脚
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Fonts are rebuilt on each call because this runs once per page.
            Font fontBase1 = new Font(getChineseFont(), 12, Font.NORMAL);
            Font fontBase2_0 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontBase2_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font fontBase4_A = new Font(getChineseFont(), 16, Font.NORMAL);
            Font fontBase4_B = new Font(getChineseFont(), 13, Font.NORMAL);

            PdfPTable table;
            PdfPCell cell;
            float width;

            DataRow head = getTemplate().dataSet().head();
            table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // The header spans the printable width, which is the page width minus the template's
            // left and right margins. The 19:18:10:2 weights then divide that width among the four
            // columns.
            width = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            table.setTotalWidth(width);
            table.setWidths(new int[]{19, 18, 10, 2});
            // 第一行 系统名
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setPhrase(new Paragraph("DA01-A4  " + MyConfig.product().pdfSysName() + " 000-0000000", fontBase2_1));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 第二行
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(2);
            // The two-row span lets the title sit beside both the page-number row and the barcode
            // row that follow, so the order of the addCell calls fixes where each later cell
            // lands.
            cell.setRowspan(2);
            cell.setPaddingLeft(80);
            cell.setPhrase(new Paragraph(Lang.as("威海十聚五金制品有限公司") + getTemplate().getFileName(), fontBase4_A));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The current page number comes from the writer at the moment this page ends. The
            // narrow fourth column then shows the image from getTotalPage().
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), fontBase2_0));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(-1);
            cell.setRight(0);
            table.addCell(cell);


            // 第三行
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setColspan(2);
            cell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the order number from TBNo_ on the head row. The null colour
            // arguments leave bar and text colours at the canvas defaults.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(2);
            cell.setPaddingLeft(80);
            cell.setPhrase(new Paragraph("ACME TOOLWORKS INC" + "\n"
                    + Lang.as("山东省威海市羊亭镇孙家滩工业园区兴海路66-8#"), fontBase4_B));
            table.addCell(cell);

            // 第四行
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            cell.setColspan(4);
            cell.setPadding(1.0f);
            cell.setPaddingTop(4.0f);
            String text = "TEL：10000000000.  5550100  　　FAX：5550101　　　　　 E-MAIL：purchasing@mail.example ";
            cell.setPhrase(new Paragraph(text, fontBase1));
            table.addCell(cell);

            // 第五行
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(4);
            cell.setColspan(4);
            cell.setPadding(1.0f);
            cell.setPaddingTop(4.0f);
            // Supplier, order date and delivery date all come from the head row, formatted into
            // one full-width line.
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应商：%s 　　　　单据日期： %s 　　　　　　　　　　交期： %s"), head.getString("RecName_"), head.getFastDate("TBDate_"), head.getFastDate("ReceiveDate_")), fontBase1));
            table.addCell(cell);

            // Writes rows from index 0 up to 9 onto the direct content at the left margin, 20
            // points below the page top. This happens after the page's body is laid out.
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20f, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so failures from setWidths, image loading
            // or barcode creation are rethrown wrapped in iText's runtime ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
