/*
 * Renders a shipment document as a PDF by filling in the report hooks of AbstractTranReport.
 * outputBody prints the line-item table as many times as the head field ReportNum_ asks. It adds a
 * total-quantity and contact block to every copy, and a signature row plus a page break between
 * copies. onEndPage draws a fixed header on every page, in the space the large top margin
 * reserves. That header holds the page number, the total-page image, the picking number, a barcode
 * of the order number, and customer and delivery details. Both paths read the head row of the
 * template's data set, which outputBody assigns at the start of each copy.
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

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * The body table has ten columns, and every summary row built below fills all ten, so column count
 * and colspans must change together.
 */
public class TranOSNotBillReport extends AbstractTranReport {

    /**
     * A top margin of 158 leaves room for the header table that onEndPage writes 20 units below
     * the page top; a smaller margin lets body rows run under that header.
     */
    public TranOSNotBillReport(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("出货单"));
        getTemplate().setMarginTop(158);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    /**
     * These ten columns set the body table's column count; outputTableSum closes its rows with
     * colspans of 10, 4+6 and 4+6, so adding or removing a column here means changing those spans
     * too.
     */
    public void initColumns(PrintTemplate template) {
        template.addColumn(new StringColumn("it_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("OldCode_", Lang.as("料品编号"), 7));
        template.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10));
        template.addColumn(new StringColumn("Spec_", Lang.as("规格"), 11));
        template.addColumn(new StringColumn("CWCodeAndDefaultCW", Lang.as("库别\n储位"), 5).setAlign("left"));
        template.addColumn(new NumberColumn("num_", Lang.as("数量"), 3));
        template.addColumn(new StringColumn("OriUP", Lang.as("单价"), 3));
        template.addColumn(new StringColumn("OriAmount", Lang.as("金额"), 3));
        template.addColumn(new StringColumn("StContName_", Lang.as("仓管员"), 4));
        template.addColumn(new StringColumn("remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    @Override
    public void outputBody(Document document, DataSet trans) throws DocumentException, IOException {
        // ReportNum_ is the number of copies; with zero or a negative value the loop never runs
        // and no body is written. Example: ReportNum_ = 3 prints copies 0, 1 and 2, with a footer
        // and new page after copies 0 and 1 only.
        for (int i = 0; i < trans.head().getInt("ReportNum_"); i++) {
            // The data set is reassigned on each pass so the template's columns and the header
            // drawn in onEndPage both read this transaction.
            getTemplate().setDataSet(trans);
            PdfPTable tableBody = createBodyTable(getTemplate().getColumns(), trans);
            // Summary rows go into the same table before it is added to the document, so they
            // print directly under the last line item.
            outputTableSum(tableBody);
            document.add(tableBody);
            // The last copy gets no footer table and no page break, so the document ends right
            // after its summary rows.
            if (i != trans.head().getInt("ReportNum_") - 1) {
                PdfPTable reportFoot = outputReportFoot(trans);
                if (reportFoot != null)
                    document.add(reportFoot);
                document.newPage();
            }
        }
    }

    /**
     * Appends three full-width rows to the body table: total quantity, receiver with phone, and
     * freight method with an empty freight label.
     */
    public void outputTableSum(PdfPTable tableBody) {
        // SumRecord totals the num_ field over the rows of the template's data set; run() has to
        // come before getDouble reads the sum.
        SumRecord sr = new SumRecord(getTemplate().dataSet());
        sr.addField("num_");
        sr.run();
        DataRow head = getTemplate().dataSet().head();

        //总数量
        PdfPCell cell2_1 = new PdfPCell();
        cell2_1.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell2_1.setColspan(10);
        // The pattern 0.#### keeps up to four decimals and drops trailing zeros, so a total of
        // 12.50 prints as 12.5 and 30.0 as 30.
        cell2_1.setPhrase(new Paragraph(String.format(Lang.as("总数量：%s"),
                Utils.formatFloat("0.####", sr.getDouble("num_"))), getFont10()));
        tableBody.addCell(cell2_1);

        //收货人
        PdfPCell cell2_2 = new PdfPCell();
        cell2_2.setHorizontalAlignment(Element.ALIGN_TOP);
        // Colspans 4 and 6 add up to the ten body columns and close this row; the freight pair
        // below does the same.
        cell2_2.setColspan(4);
        cell2_2.setPhrase(new Paragraph(String.format(Lang.as("收货人：%s"), head.getString("contact_")), getFont10()));
        tableBody.addCell(cell2_2);

        //电话
        PdfPCell cell3_3 = new PdfPCell();
        cell3_3.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell3_3.setColspan(6);
        cell3_3.setPhrase(new Paragraph(String.format(Lang.as("电话：%s"), head.getString("TelMobi_")), getFont10()));
        tableBody.addCell(cell3_3);

        //物流方式
        PdfPCell cell4_4 = new PdfPCell();
        cell4_4.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell4_4.setColspan(4);
        cell4_4.setPhrase(new Paragraph(String.format(Lang.as("物流方式：%s"), head.getString("freight_way_")), getFont10()));
        tableBody.addCell(cell4_4);

        //运费
        PdfPCell cell5_5 = new PdfPCell();
        cell5_5.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell5_5.setColspan(6);
        // Freight gets only a label and no value, leaving blank space after it.
        cell5_5.setPhrase(new Paragraph(Lang.as("运费："), getFont10()));
        tableBody.addCell(cell5_5);
    }

    /**
     * Builds one row of six signature fields, each spanning two of twelve columns; only the sales
     * and table-maker fields are filled from the head row.
     */
    public PdfPTable outputReportFoot(DataSet trans) {
        PdfPTable tableFoot = new PdfPTable(12);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keep-together stops iText from splitting this row across two pages.
        tableFoot.setKeepTogether(true);
        DataRow head = trans.head();

        //财务
        PdfPCell cell5 = new PdfPCell();
        cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell5.setColspan(2);
        cell5.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        tableFoot.addCell(cell5);

        //值班警卫
        PdfPCell cell6 = new PdfPCell();
        cell6.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell6.setColspan(2);
        cell6.setPhrase(new Paragraph(Lang.as("值班警卫："), getFont10()));
        tableFoot.addCell(cell6);

        //仓别
        PdfPCell cell7 = new PdfPCell();
        cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell7.setColspan(2);
        cell7.setPhrase(new Paragraph(Lang.as("仓别："), getFont10()));
        tableFoot.addCell(cell7);

        //核准
        PdfPCell cell8 = new PdfPCell();
        cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell8.setColspan(2);
        cell8.setPhrase(new Paragraph(Lang.as("核准："), getFont10()));
        tableFoot.addCell(cell8);

        //业务
        PdfPCell cell9 = new PdfPCell();
        cell9.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell9.setColspan(2);
        cell9.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("CusSalesName_")), getFont10()));
        tableFoot.addCell(cell9);

        //制表人
        PdfPCell cell10 = new PdfPCell();
        cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell10.setColspan(2);
        cell10.setPhrase(new Paragraph(String.format(Lang.as("制表：%s"), head.getString("AppUser_")), getFont10()));
        tableFoot.addCell(cell10);

        return tableFoot;
    }

    /**
     * iText calls this at the end of every page, so the header is redrawn on each page from the
     * current head row. Any failure, such as a tb_no_ shorter than two characters, is rethrown as
     * iText's unchecked ExceptionConverter because this callback cannot throw checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            //读取基本信息
            Font font10 = new Font(getChineseFont(), 10, Font.NORMAL); //字号10
            Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);// 8号字体
            Font font8_1 = new Font(getChineseFont(), 8, Font.NORMAL);// 8号字体
            Font font16 = new Font(getChineseFont(), 16, Font.NORMAL);// 16号字体
            // Header fields come from the head row of the data set that outputBody assigned most
            // recently.
            DataRow head = getTemplate().dataSet().head();

            //创建表格
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute total width, here the page width minus both side
            // margins. The widths 19:15:13:2 then split it, leaving the fourth column narrow for
            // the total-page image.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            //页眉型号
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(new Paragraph("OS63-1-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8_1));
            cell1.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            //页码
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);// 设置水平居右
            cell2.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);// 垂直居底
            cell2.setColspan(3);
            // The page number comes from the writer when the page ends; the total count is shown
            // through the image built from getTotalPage in the next cell, not as text.
            cell2.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font8));// 内容
            table.addCell(cell2);

            Image instance = Image.getInstance(getTotalPage());
            PdfPCell cell3 = new PdfPCell(instance);
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setColspan(1);
            table.addCell(cell3);

            //拣货号
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setVerticalAlignment(Element.ALIGN_MIDDLE); //设置文本上下居中
            cell5.setColspan(1);
            cell5.setRowspan(1);
            cell5.setPhrase(new Paragraph(String.format(Lang.as("拣货号：%s"), head.getString("PickingNo_")), font10));// 内容
            table.addCell(cell5);

            //合并中间三列
            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setHorizontalAlignment(Element.ALIGN_LEFT);//横向居左
            cell6.setVerticalAlignment(Element.ALIGN_MIDDLE); //设置文本上下居中
            cell6.setColspan(3);
            cell6.setRowspan(1);
            // A full-width space pads the title in front of the document name set in the
            // constructor.
            cell6.setPhrase(new Paragraph("　" + getTemplate().getFileName(), font16));// 内容
            table.addCell(cell6);

            //ERP客户与出货单号
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setColspan(2);
            cell7.setPaddingBottom(2);
            cell7.setRowspan(1);
            // Inserts 25 after the first two characters of tb_no_, so AB0001 prints as AB250001; a
            // value shorter than two characters throws here and ends in the catch below.
            String tbNo = head.getString("tb_no_").substring(0, 2) + "25" + head.getString("tb_no_").substring(2);
            String PickingCode = String.format(Lang.as("ERP客户：%s                出货单号：%s"), head.getString("ERPCode_"), tbNo);
            cell7.setPhrase(new Paragraph(PickingCode, font10));
            table.addCell(cell7);

            //生成条形码
            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell4.setColspan(2);
            // Rowspan 3 gives the barcode more height than one text row, and the negative top
            // padding lifts it by 12 units.
            cell4.setRowspan(3);//合并行
            cell4.setPaddingTop(-12);//移动一下条形码的位置

            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes tb_no_ as stored, without the 25 inserted into the printed order
            // number above.
            code128.setCode(head.getString("tb_no_"));
            code128.setBarHeight(16);//条形码高度
            // Passing null for both colors makes iText use its default bar and text colors; cb
            // only supplies the content the barcode image is drawn in.
            Image image128 = code128.createImageWithBarcode(cb, null, null);
            cell4.setImage(image128);
            table.addCell(cell4);

            //客户代码，合并四列
            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(Rectangle.UNDEFINED);
            cell8.setHorizontalAlignment(Element.ALIGN_LEFT);//横向居左
            cell8.setColspan(4);
            cell8.setPadding(1);//边框边距
            cell8.setPaddingBottom(2);
            cell8.setPhrase(new Paragraph(String.format(Lang.as("客户代码：%s　　%s"), head.getString("cus_code_"), head.getString("cus_name_")), font10));// 内容
            table.addCell(cell8);

            //送货地址
            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setColspan(4);
            cell9.setPadding(1);//边框边距
            cell9.setPaddingBottom(2);
            cell9.setPhrase(new Paragraph(String.format(Lang.as("送货地址：%s"), head.getString("Address_")), font10));// 内容
            table.addCell(cell9);

            //合并后面的四列
            PdfPCell cell10 = new PdfPCell();
            cell10.setBorder(Rectangle.UNDEFINED);
            cell10.setColspan(4);
            cell10.setPadding(1);//边框边距
            cell10.setPaddingBottom(2);
            cell10.setPhrase(new Paragraph(
                    Lang.as("出货时间：____月____日____时　　业务主张货物送达时间：　　　　　　A：电子通讯　　B：传真　　C：随货发出"),
                    font10));// 内容
            table.addCell(cell10);

            //合并后面的四列
            PdfPCell cell11 = new PdfPCell();
            cell11.setHorizontalAlignment(Element.ALIGN_LEFT);//横向居左
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setColspan(4);
            cell11.setPadding(1);//边框边距
            cell11.setPaddingBottom(2);
            cell11.setPhrase(new Paragraph(
                    Lang.as("首批配货：是囗　否囗　　本期配货：_____个系列；应配店头海报_____张；本期出货已配送_____张"),
                    font10));// 内容
            table.addCell(cell11);

            //合并后面的四列
            PdfPCell cell12 = new PdfPCell();
            cell12.setColspan(4);
            cell12.setPadding(1);//边框边距
            cell12.setPaddingBottom(2);
            cell12.setBorder(Rectangle.UNDEFINED);
            cell12.setPhrase(new Paragraph(String
                    .format(Lang.as("推荐商品配货_____个系列_____套，金额_____元　　业务主张捆包箱数：　　　制表时间：%s"),
                            head.getString("create_time_")), font10));// 内容
            table.addCell(cell12);

            //合并后面的四列
            PdfPCell cell13 = new PdfPCell();
            cell13.setColspan(4);
            cell13.setPadding(1);//边框边距
            cell13.setPaddingBottom(2);
            cell13.setBorder(Rectangle.UNDEFINED);
            cell13.setPhrase(new Paragraph(String.format(Lang.as("件数：______　　备注：%s"), head.getString("remark_")),
                    font10));// 内容
            table.addCell(cell13);

            //将表格写到页面顶部
            table.writeSelectedRows(0, 12, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());

        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
