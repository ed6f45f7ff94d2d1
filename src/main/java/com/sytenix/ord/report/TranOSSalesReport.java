/*
 * Builds a printable shipment-order PDF on an A4-sized template whose large top margin leaves room
 * for a header drawn by onEndPage. outputBody writes the line-item table once per copy requested
 * in the dataset head. Each copy ends with a totals and consignee block, and a row of sign-off
 * boxes plus a page break goes between copies. The dataset stored on the template by outputBody is
 * shared state: outputTableSum and onEndPage read it through getTemplate().dataSet(), so
 * outputBody must run before either.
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

import java.io.IOException;

import site.diteng.common.admin.report.AbstractTranReport;

/**
 * 出货单打印 (TranOSSales)
 */
public class TranOSSalesReport extends AbstractTranReport
{

    /**
     * The file name set here is also printed as the page title in onEndPage. The 133 top margin
     * keeps body rows below the header table, which onEndPage writes 20 units below the page top.
     */
    public TranOSSalesReport(HttpServletResponse resp)
    {
        super(resp);
        this.getTemplate().setFileName(Lang.as("出货单"));
        this.getTemplate().setMarginTop(133f);
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
    }

    /**
     * Widths are relative weights (2+7+10+11+5+3+3+4+4+8 = 57) over ten columns. outputTableSum
     * depends on that count of ten: its rows span 10, 4+6 and 4+6 columns.
     */
    public void initColumns(PrintTemplate pt)
    {

        pt.addColumn(new StringColumn("it_", Lang.as("序"), 2));
        pt.addColumn(new StringColumn("OldCode_", Lang.as("料品编号"), 7));
        pt.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10));
        pt.addColumn(new StringColumn("Spec_", Lang.as("规格"), 11));
        // The "\n" splits this header over two lines. Each row must supply a CWCodeAndDefaultCW
        // field.
        pt.addColumn(new StringColumn("CWCodeAndDefaultCW", Lang.as("库别\n储位"), 5)
                .setAlign("left"));
        pt.addColumn(new NumberColumn("num_", Lang.as("数量"), 3));
        pt.addColumn(new NumberColumn("ori_up_", Lang.as("单价"), 3));
        pt.addColumn(new NumberColumn("ori_amount_", Lang.as("金额"), 4));
        pt.addColumn(new StringColumn("StContName_", Lang.as("仓管员"), 4));
        pt.addColumn(new StringColumn("remark_", Lang.as("备注"), 8)
                .setAlign("left"));
    }


    @Override
    public void outputBody(Document document, DataSet dataOut) throws DocumentException, IOException
    {
        // ReportNum_ in the head row is the number of copies. Zero or a negative value prints
        // nothing, and the bound is re-read on every pass.
        for (int f = 0; f < dataOut.head().getInt("ReportNum_"); ++f)
        {
            // Set before the table is built because outputTableSum and onEndPage read rows and
            // head through the template, not through dataOut.
            this.getTemplate().setDataSet(dataOut);
            PdfPTable tableBody = this.createBodyTable(this.getTemplate().getColumns(), dataOut);
            // Totals go into the body table before it is added, so they flow directly after the
            // last item row.
            this.outputTableSum(tableBody);

            document.add(tableBody);
            // The sign-off row and page break are added only between copies. For ReportNum_ = 2,
            // copy 0 gets table, sign-off and newPage, while copy 1 gets only its table.
            if (f != dataOut.head().getInt("ReportNum_") - 1)
            {
                PdfPTable sumTable = this.outputReportFoot(dataOut);
                if (sumTable != null)
                    document.add(sumTable);
                document.newPage();
            }
        }
    }


    public void outputTableSum(PdfPTable tblBody)
    {
        // Sums num_ and ori_amount_ over all item rows of the template dataset, and this is
        // recomputed for each copy.
        SumRecord sm = new SumRecord(this.getTemplate().dataSet());
        sm.addField("num_", "ori_amount_");
        sm.run();
        // Consignee, phone and freight text come from the head row, not from the summed item rows.
        DataRow footerRecord = this.getTemplate().dataSet().head();

        PdfPCell cellXE = new PdfPCell();
        cellXE.setHorizontalAlignment(Element.ALIGN_RIGHT);
        // Quantity keeps up to four decimals and amount up to two. For example, 12.5 prints "12.5"
        // and 1234.567 prints "1234.57", with trailing zeros dropped.
        cellXE.setPhrase(new Paragraph(String.format(Lang.as("总数量：%s   总金额：%s"),
                Utils.formatFloat("0.####", sm.getDouble("num_")),
                Utils.formatFloat("0.##", sm.getDouble("ori_amount_")
                )), this.getFont10()));
        // Spanning all ten body columns puts the totals on a row of their own.
        cellXE.setColspan(10);
        tblBody.addCell(cellXE);

        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(Element.ALIGN_TOP);
        cell1.setColspan(4);
        cell1.setPhrase(new Paragraph(String.format(Lang.as("收货人：%s"), footerRecord.getString("contact_")), this.getFont10()));
        tblBody.addCell(cell1);

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell2.setColspan(6);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("电话：%s"), footerRecord.getString("TelMobi_")), this.getFont10()));
        tblBody.addCell(cell2);

        PdfPCell cell3 = new PdfPCell();
        cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell3.setColspan(4);
        cell3.setPhrase(new Paragraph(String.format(Lang.as("物流方式：%s"), footerRecord.getString("freight_way_")), this.getFont10()));
        tblBody.addCell(cell3);

        PdfPCell cell4 = new PdfPCell();
        cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell4.setColspan(6);
        // Freight has a label only, leaving the value to be filled in by hand.
        cell4.setPhrase(new Paragraph(Lang.as("运费："), this.getFont10()));
        tblBody.addCell(cell4);
    }


    public PdfPTable outputReportFoot(DataSet dataOut)
    {
        // Twelve columns hold exactly six cells of colspan 2 in one row. Keep-together stops that
        // row from splitting across pages.
        PdfPTable tbSum = new PdfPTable(12);
        tbSum.setWidthPercentage(100);
        tbSum.setHorizontalAlignment(Element.ALIGN_LEFT);
        tbSum.setKeepTogether(true);
        // Reads the head of the dataset passed in, which outputBody gives as the same dataOut it
        // stored on the template.
        DataRow footerRecord = dataOut.head();
        PdfPCell cell5 = new PdfPCell();
        cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell5.setColspan(2);
        cell5.setPhrase(new Paragraph(Lang.as("财务："), this.getFont10()));
        tbSum.addCell(cell5);

        PdfPCell cell6 = new PdfPCell();
        cell6.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell6.setColspan(2);
        cell6.setPhrase(new Paragraph(Lang.as("值班警卫："), this.getFont10()));
        tbSum.addCell(cell6);

        PdfPCell cell7 = new PdfPCell();
        cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell7.setColspan(2);
        cell7.setPhrase(new Paragraph(Lang.as("仓库："), this.getFont10()));
        tbSum.addCell(cell7);

        PdfPCell cell8 = new PdfPCell();
        cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell8.setColspan(2);
        cell8.setPhrase(new Paragraph(Lang.as("核准："), this.getFont10()));
        tbSum.addCell(cell8);

        PdfPCell cell9 = new PdfPCell();
        cell9.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell9.setColspan(2);
        cell9.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), footerRecord.getString("CusSalesName_")), this.getFont10()));
        tbSum.addCell(cell9);

        PdfPCell cell10 = new PdfPCell();
        cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell10.setColspan(2);
        cell10.setPhrase(new Paragraph(String.format(Lang.as("制表：%s"), footerRecord.getString("AppUser_")), this.getFont10()));
        tbSum.addCell(cell10);

        return tbSum;
    }

    public void onEndPage(PdfWriter writer, Document document)
    {
        try
        {
            Font FONT10 = new Font(getChineseFont(), 10, 0);
            Font FONT8 = new Font(getChineseFont(), 8, 0);
            Font FONT8_VENDOR = new Font(getChineseFont(), 8, 0);
            Font FONT_TITLE18 = new Font(getChineseFont(), 16, 0);
            PdfPCell cell;
            // Header values come from the head row that outputBody stored on the template.
            DataRow footerRecord = this.getTemplate().dataSet().head();
            PdfPTable tbFooter;
            tbFooter = new PdfPTable(4);
            tbFooter.getDefaultCell().setMinimumHeight(5f);
            // An absolute total width is required because the table is placed with
            // writeSelectedRows rather than added to the document flow. It spans the page width
            // minus the left and right margins.
            tbFooter.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // Relative widths for the four header columns, 19:15:13:2.
            tbFooter.setWidths(new int[]{19, 15, 13, 2});

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(Lang.as("OS63-A4  示例系统  000-00000000"), FONT8_VENDOR));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            tbFooter.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setColspan(2);
            // The leading ideographic spaces push the title rightwards within its two-column cell.
            cell.setPhrase(new Paragraph("\u3000\u3000\u3000\u3000\u3000\u3000\u3000" + this.getTemplate().getFileName(), FONT_TITLE18));
            tbFooter.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setColspan(1);
            // The current page number is printed here. The total beside it is an image created
            // from getTotalPage().
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), FONT8));
            tbFooter.addCell(cell);

            Image tp = Image.getInstance(this.getTotalPage());
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(1);
            tbFooter.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPaddingBottom(2);
            cell.setRowspan(1);
            // Inserts "25" after the first two characters of tb_no_, so "OS1234" becomes
            // "OS251234". tb_no_ needs at least two characters; otherwise substring throws, and
            // the catch rethrows it as ExceptionConverter.
            String billCode = String.format("%s25%s"
                    , footerRecord.getString("tb_no_").substring(0, 2)
                    , footerRecord.getString("tb_no_").substring(2)
            );
            String cusCodeAndTbNo = String.format(Lang.as("ERP客户：%s                         出货单号：%s")
                    , footerRecord.getString("ERPCode_")
                    , billCode);
            cell.setPhrase(new Paragraph(cusCodeAndTbNo, FONT10));
            tbFooter.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(2);
            // The barcode cell spans two columns and three rows beside the customer and
            // order-number text.
            cell.setRowspan(3);
            cell.setPaddingTop(-4);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the raw tb_no_, not the billCode shown as text.
            code128.setCode(footerRecord.getString("tb_no_"));
            code128.setBarHeight(12);
            // Null bar and text colours make iText use its defaults. The image is tied to the
            // content under the page.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell.setImage(image);
            tbFooter.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingBottom(2);
            // Customer code and name are separated by two ideographic spaces.
            cell.setPhrase(new Paragraph(String.format(Lang.as("客户代码：%s\u3000\u3000%s"), footerRecord.getString("cus_code_"), footerRecord.getString("cus_name_")), FONT10));
            tbFooter.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingBottom(2);
            cell.setPhrase(new Paragraph(String.format(Lang.as("送货地址：%s"), footerRecord.getString("Address_")), FONT10));
            tbFooter.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingBottom(2);
            // Blank underscores and the checkbox-like characters in these lines are left for
            // handwritten entry.
            cell.setPhrase(new Paragraph(Lang.as("出货时间：____月____日____时\u3000\u3000业务主张货物送达时间：\u3000\u3000\u3000\u3000\u3000\u3000A：电子通讯\u3000\u3000B：传真\u3000\u3000C：随货发出"), FONT10));
            tbFooter.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPaddingBottom(2);
            cell.setPhrase(new Paragraph(Lang.as("首批配货：是囗\u3000否囗\u3000\u3000本期配货：_____个系列；应配店头海报_____张；本期出货已配送_____张；件数：______"), FONT10));
            tbFooter.addCell(cell);

            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPaddingBottom(2);
            cell.setPhrase(new Paragraph(String.format(Lang.as("推荐商品配货_____个系列_____套，金额_____元\u3000\u3000业务主张捆包箱数：\u3000\u3000\u3000制表时间：%s")
                    , footerRecord.getString("create_time_")), FONT10));
            tbFooter.addCell(cell);

            // Writes rows from index 0 up to 10 at an absolute position: x at the left margin, y
            // at 20 below the page top, inside the area reserved by the top margin.
            tbFooter.writeSelectedRows(0, 10
                    , this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception e)
        {
            // onEndPage cannot declare checked exceptions, so any failure, such as a short tb_no_
            // or an image error, is rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
