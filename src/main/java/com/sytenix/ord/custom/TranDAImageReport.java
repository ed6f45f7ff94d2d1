/*
 * Produces a PDF purchase order whose item table includes an image column. The constructor sets
 * the file name and a large top margin. initColumns defines the item columns, and outputTableSum
 * adds a totals row beneath them. outputReportFoot returns a block of terms and signature lines.
 * onEndPage draws a header table at a fixed position on each page. The foot and header both read
 * their values from the head row of the template's dataset, and the totals row sums that dataset's
 * item rows.
 */
package com.sytenix.ord.custom;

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

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranDAImageReport extends AbstractTranReport {

    public TranDAImageReport(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("订购单"));
        // The 125-point top margin reserves room for the header table that onEndPage draws from 20
        // points below the page top; reducing it would let body rows overlap that header.
        this.getTemplate().setMarginTop(125f);
    }

    @Override
    public void initColumns(PrintTemplate templet) {
        // There are nine columns with width weights 2+8+6+10+3+3+3+3+10 = 48, so the image column
        // gets 8/48 of the width; outputTableSum's colspans must add up to the same nine.
        templet.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        templet.addColumn(new StringColumn("PDFImageUrl_", Lang.as("图片"),8));
        templet.addColumn(new StringColumn("Desc_", Lang.as("品名"), 6));
        templet.addColumn(new StringColumn("Spec_", Lang.as("规格"), 10));
        templet.addColumn(new StringColumn("Unit_", Lang.as("单位"),3));
        templet.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        templet.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        templet.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        templet.addColumn(new StringColumn("Remark_", Lang.as("备注"), 10).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused, so each addCell takes whatever alignment, phrase and colspan
        // were set just before it.
        PdfPCell cell = this.createDataCell();
        {
            // Totals are computed over every row of the template's dataset, covering only quantity
            // and original-currency amount.
            SumRecord rs = new SumRecord(getTemplate().dataSet());
            rs.addField("Num_", "OriAmount_");
            rs.run();

            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setPhrase(new Paragraph(Lang.as("汇总（不含税）："), this.getFont10()));
            // A colspan of 5 covers the sequence, image, name, spec and unit columns, so the
            // quantity total lands under 数量. The remaining spans are 1 (quantity), 1 (blank under
            // unit price), 1 (amount) and 1 (blank under remark), giving 5+1+1+1+1 = 9.
            cell.setColspan(5);
            tableBody.addCell(cell);

            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("Num_")), this.getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);

            cell.setPhrase(new Paragraph("", this.getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);

            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", rs.getDouble("OriAmount_")), this.getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);

            cell.setPhrase(new Paragraph("", this.getFont10()));
            cell.setColspan(1);
            tableBody.addCell(cell);
        }
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three columns: the terms cell spans all three, and the signature row puts one label in
        // each.
        PdfPTable divideTable = new PdfPTable(3);

        divideTable.setWidthPercentage(100);
        divideTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeping the table together stops the terms from being split from the signature row
        // across a page break.
        divideTable.setKeepTogether(true);

        // purchase terms printed below the item table
        PdfPCell cell = new PdfPCell();

        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(2.0f);
        cell.setColspan(3);
        String remark =
                "一.供应商接单后，结合工厂实际情况进行确认交期，并在6小时内将本单签回，否则视为生效。\r\n"
                        + "二.交期：供应商须依本单之交期或本公司采购部以电话或书面调整之交期准时交货，若有延误请提前知会我司采购人员。\r\n"
                        + "三.按照图面尺寸公差，材质，处理方式进行交货。\r\n"
                        + "四.包装：必须注明我司产品名称，编号，数量进行交货。\r\n"
                        + "五.不良品处理：\r\n"
                        + "\u3000\u30001.经检验后的不良品，供应商应于5日内取回，逾期本公司对该产品概不负责；\r\n"
                        + "\u3000\u30002.若我司因生产急用而作全检或重新加工者，所产生的费用从供应商货款中扣除。";
        cell.setPhrase(new Paragraph(remark, this.getFont10()));
        divideTable.addCell(cell);

        // signature row
        cell = new PdfPCell();

        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(5.0f);
        cell.setColspan(1);
        // Only the preparer is filled in, from AppUser_ of the head row; the confirm and audit
        // labels stay blank for handwritten signatures.
        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        divideTable.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("确认："), this.getFont10()));
        divideTable.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        divideTable.addCell(cell);

        return divideTable;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // foot1Font and foot2Font are both 8-point; the 16-point font is used only for the
            // title.
            Font footFont = new Font(getChineseFont(), 10, Font.NORMAL);
            Font foot1Font = new Font(getChineseFont(), 8, Font.NORMAL);
            Font foot2Font = new Font(getChineseFont(), 8, Font.NORMAL);
            Font foot3Font = new Font(getChineseFont(), 16, Font.NORMAL);
            // The same head row is read on every page, so every page repeats the same supplier,
            // dates and barcode.
            DataRow head = this.getTemplate().dataSet().head();
            // page header: title, page number, barcode, company and supplier info
            PdfPTable table = new PdfPTable(4);

            table.getDefaultCell().setMinimumHeight(5.0f);

            // The table is positioned absolutely, so its width must be set explicitly: page width
            // minus left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            // Relative widths total 49. Columns 1–2 (37/49) hold the title and company text,
            // column 3 (10/49) holds the page number, and column 4 (2/49) holds the total-page
            // image.
            table.setWidths(new int[]{19,18, 10, 2});

            PdfPCell pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setPhrase(
                    new Paragraph("DA20-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", foot1Font));
            pdfPCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pdfPCell.setColspan(4);
            table.addCell(pdfPCell);

            // Spanning two columns and two rows, the title fills columns 1–2 of rows 2–3. The page
            // number and total-page image take columns 3–4 of row 2.
            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfPCell.setColspan(2);
            pdfPCell.setRowspan(2);

            pdfPCell.setPhrase(new Paragraph(head.getString("OurCorpName_") + this.getTemplate().getFileName(), foot3Font));

            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            pdfPCell.setVerticalAlignment(Element.ALIGN_BOTTOM);

            // writer.getPageNumber() gives the current page, so this text changes on every page.
            pdfPCell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), foot2Font));

            table.addCell(pdfPCell);

            // total page count placeholder
            pdfPCell = new PdfPCell(Image.getInstance(getTotalPage()));
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setRight(0);
            table.addCell(pdfPCell);

            // barcode of the order number
            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            // The barcode spans columns 3–4 of rows 3–4, beside the rest of the title block and
            // the company name.
            pdfPCell.setColspan(2);
            pdfPCell.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12);

            // Passing null for both colours lets iText draw the bars and the human-readable text
            // in its default colour.
            Image image = code128.createImageWithBarcode(cb, null, null);
            pdfPCell.setImage(image);

            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setColspan(2);
            pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);

            pdfPCell.setPhrase(new Paragraph("ACME SAMPLE GOODS COMPANY", footFont));
            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setColspan(2);
            pdfPCell.setPadding(1.0f);
            // The address cell goes in columns 1–2 of row 5; its padding of 1 keeps these info
            // lines tight.
            pdfPCell.setPhrase(new Paragraph(Lang.as("示例省示例市示例区示例路1号"), footFont));
            pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setColspan(2);
            // These blank 12-point-high cells fill columns 3–4 beside the address and phone rows
            // so each row stays complete. The single-space phrase gives the cell content.
            pdfPCell.setMinimumHeight(12.0f);

            pdfPCell.setPhrase(new Paragraph(" ", foot1Font));
            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setColspan(2);
            pdfPCell.setPadding(1.0f);

            pdfPCell.setPhrase(
                    new Paragraph("TEL：10000000000.   0000000       FAX：0000000      E-MAIL：contact@mail.example",
                            footFont));
            pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);

            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setColspan(2);
            pdfPCell.setMinimumHeight(12.0f);
            pdfPCell.setPhrase(new Paragraph("" + " ", foot1Font));
            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            // A full-width blank row separates the company block from the supplier and date line.
            pdfPCell.setColspan(4);
            pdfPCell.setMinimumHeight(12.0f);
            pdfPCell.setPhrase(new Paragraph(" ", foot1Font));
            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setColspan(1);
            pdfPCell.setPadding(1.0f);
            pdfPCell.setPhrase(
                    new Paragraph(String.format(Lang.as("供应商：%s"), head.getString("SupName_")), footFont));
            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setColspan(1);
            pdfPCell.setPadding(1.0f);
            pdfPCell.setPhrase(
                    new Paragraph(String.format(Lang.as("单据日期：%s"), head.getFastDate("TBDate_")),
                            footFont));

            table.addCell(pdfPCell);

            pdfPCell = new PdfPCell();
            pdfPCell.setColspan(2);
            pdfPCell.setPadding(1.0f);
            pdfPCell.setBorder(Rectangle.UNDEFINED);
            pdfPCell.setPhrase(
                    new Paragraph(String.format(Lang.as("交期：%s"), head.getFastDate("ReceiveDate_")),
                            footFont));
            table.addCell(pdfPCell);

            // The rows are written directly onto the page at the left margin, with their top 20
            // points below the page's top edge, outside the document flow.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so failures from setWidths,
            // Image.getInstance or barcode creation are rethrown wrapped in iText's unchecked
            // ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
