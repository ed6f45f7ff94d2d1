/*
 * Builds a PDF shipping document on a half-height page with an eight-column item table. It adds a
 * totals row that sums only quantity, a three-cell signature footer, and a per-page header that
 * includes a Code 128 barcode of the document number. All parts read the template's data set,
 * whose head row holds document fields and whose records are item lines. The columns headed 单价(元)
 * and 金额(元) are bound to the field name "null", and those headers are not passed through Lang.as.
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

import site.diteng.common.admin.report.AbstractTranReport;

// 出货单
public class TranBC124_L2_Report extends AbstractTranReport {

    /**
     * A page height of 139 against a width of 216 gives a short, wide sheet. The top margin of 62
     * leaves room for the header that onEndPage writes from 10 below the page top.
     */
    public TranBC124_L2_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("出货单"));
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(139);
        this.getTemplate().setMarginTop(62);
        this.getTemplate().setMarginBottom(10);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        //栏位名称	标题	宽度
//        It_  	//序	2   		
//        Desc_  	//品名	10
//        Spec_  	//规格	8		 
//        Num_  	//数量	3  		
//        Unit_  	//单位	2
//        Price_  	//单价	4	(无，空白)	
//        Money_  	//金额(元)	4(无，空白)	 
//        Remark_  	//备注 8
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // The eight widths 2+10+8+3+2+4+4+8 total 41 parts. outputTableSum's row of one
        // three-column cell plus five single cells must match this count and order.
        printTemplate.addColumn(new StringColumn("Desc_", Lang.as("品名"), 10).setAlign("right"));
        printTemplate.addColumn(new StringColumn("Spec_", Lang.as("规格"), 8));
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 2));
        printTemplate.addColumn(new NumberColumn("null", "单价(元)", 4));
        printTemplate.addColumn(new NumberColumn("null", "金额(元)", 4));
        printTemplate.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // Only Num_ is totalled. The price, amount and remark positions in the totals row are left
        // empty.
        sum.addField("Num_");
        sum.run();
        PdfPCell cell = this.createDataCell();
        //合计部分左对齐
        cell.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as("合计:"), this.getFont10()));
        // Spanning three columns covers It_, Desc_ and Spec_, so the quantity total sits under the
        // Num_ column.
        cell.setColspan(3);
        tableBody.addCell(cell);
        //数量合计  居中
        cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        //单位空白单元格
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        //单价空白单元格
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        //金额空白单元格
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        //备注空白单元格
        cell.setPhrase(new Paragraph("", this.getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three equal columns give labels for finance, warehouse and the document's creator. Only
        // the creator cell is filled, from AppUser_ in the head row. The table is kept on one
        // page.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100); // 占用100%宽度
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);// 设置表格不会跨页
        DataRow head = dataSet.head();

        // 单元格样式
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingBottom(2f);//内部下边距
        cell.setColspan(1);

        cell.setPhrase(new Paragraph(Lang.as("财务："), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("仓库："), this.getFont10()));
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppUser_")), this.getFont10()));
        table.addCell(cell);

        return table;
    }


    @Override
    public void onEndPage(PdfWriter writer, Document doc) {
        try {
            Font fontDef = new Font(this.getChineseFont(), 10, Font.NORMAL);// 用于数据信息（字号10）
            Font fontCur = new Font(this.getChineseFont(), 8, Font.NORMAL);// 默认样式（字号8）
            Font fontCur2 = new Font(this.getChineseFont(), 8, Font.NORMAL);// 默认样式（字号8）
            Font fontCur3 = new Font(this.getChineseFont(), 16, Font.NORMAL);// 标题样式（字号16）

            // 抬头数据
            DataRow head = this.getTemplate().dataSet().head();

            // 表格4列，最后一列较窄，用于放置总页数
            PdfPTable tab = new PdfPTable(4);
            tab.getDefaultCell().setMinimumHeight(5);//单元格最小高度
            tab.setTotalWidth(doc.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            tab.setWidths(new int[]{19, 15, 8, 2});

            //大标题对齐
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER); // 中对齐
            cell2.setVerticalAlignment(Element.ALIGN_CENTER);
            cell2.setColspan(2); // 横跨2列
            cell2.setRowspan(2);
            // A left padding of 130 shifts the centred title right within its two-column span.
            cell2.setPaddingLeft(130f);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), fontCur3));
            tab.addCell(cell2);

            // 空白占位
            PdfPCell cell1 = new PdfPCell();
            // The single-space phrase gives this placeholder a text line, so row 1 has height
            // beside the title.
            cell1.setPaddingTop(0f);
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(new Paragraph(" ", fontCur2));
            cell1.setColspan(2); // 横跨2列
            tab.addCell(cell1);

            //页码
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT); // 右对齐
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell3.setPhrase(new Paragraph(
                    Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), fontCur));
            tab.addCell(cell3);
            //总页数占位图
            PdfPCell cell4 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setRight(0);
            tab.addCell(cell4);

            //客户代码&管理编号
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setPadding(1f); // 内边距

            cell5.setPhrase(new Paragraph(String.format(Lang.as("客户代码：%s　　管理编号：%s"),
                    head.getString("CusName_"),              //客户代码
                    head.getString("ManageNo_")                    //管理编号
            ), fontDef));
            tab.addCell(cell5);
            //日期
            cell5.setPadding(1f);
            // The same cell is added again for the date. Only the left padding changes to 0, and
            // addCell has already copied the first version with padding 1.
            cell5.setPaddingLeft(0);
            cell5.setPhrase(new Paragraph(String.format(Lang.as("日期：%s"),
                    head.getFastDate("TBDate_")                //出货单日期
            ), fontDef));
            tab.addCell(cell5);
            //出货单号条形码
            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setColspan(2); // 横跨2列
            cell6.setRowspan(2); // 横跨2行
            // The under-content layer serves here only as the factory for the barcode image, which
            // is then placed in the table cell.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // 设置条形码的值
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(12f);
            // Passing null for both colours makes iText use its default colour for the bars and
            // the printed text.
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell6.setImage(image);
            tab.addCell(cell6);
            //客户名称
            PdfPCell cell7 = new PdfPCell();
            cell7.setColspan(2); // 横跨2列
            cell7.setPadding(1f); // 内边距
            cell7.setPaddingTop(3f); // 顶部内边距
            cell7.setBorder(Rectangle.UNDEFINED);
            String baseInfo2 = String.format(Lang.as("客户全称：%s"),
                    head.getString("CusFullName_")        //客户
            );
            cell7.setPhrase(new Paragraph(baseInfo2, fontDef));
            tab.addCell(cell7);

            // Rows 0 to 9 are requested, but iText limits the end to the four rows built, so the
            // whole header is written with its top 10 below the page height.
            tab.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), doc.getPageSize().getHeight() - 10,
                    writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);

        }
    }
}
