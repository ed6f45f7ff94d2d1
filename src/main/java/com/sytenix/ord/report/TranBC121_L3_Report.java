/*
 * Builds a printable PDF sales document: the constructor fixes the page size, top margin and file
 * name, and the overrides then supply a nine-column item table, a totals row, a footer table and a
 * header block drawn on each page. Every part reads the template's data set. Its head row holds
 * document-level fields such as customer, date, salesperson and remarks, and its records are the
 * item lines. The totals row and the header both depend on the column order and widths set here.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

// 销售单
public class TranBC121_L3_Report extends AbstractTranReport {

    /**
     * The file name set here is reused by onEndPage, which appends it to CorpName_ to form the
     * printed title.
     */
    public TranBC121_L3_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("销售单"));
        this.getTemplate().setPageWidth(216);
        this.getTemplate().setPageHeight(279);
        // The top margin of 80 keeps the item table below the header that onEndPage writes from 20
        // below the page top. Shrinking it would make the body overlap the header.
        this.getTemplate().setMarginTop(80);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        //栏位名称	标题	宽度
        //It_  	//序	2    
        //Desc_  	//品名	16 
        //Spec_  	//规格	8   
        //Num_  	//数量	3  
        //Unit_  	//单位	3  
        //OriUP_  	//单价	3 
        //Discount_  	//折扣率	5 
        //OriAmount_  	//金额	3 
        //Remark_  	//备注	12
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // Column order is positional: outputTableSum emits exactly nine cells, three spanned plus
        // six single, that must line up with these columns. Reordering or adding a column means
        // changing that method too. The widths here are 2+16+8+3+3+3+5+3+12, or 55 parts in all.
        printTemplate.addColumn(new StringColumn("Desc_", Lang.as("品名"), 16).setAlign("left"));
        printTemplate.addColumn(new StringColumn("Spec_", Lang.as("规格"), 8));
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        printTemplate.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        printTemplate.addColumn(new StringColumn("Discount_", Lang.as("折扣率"), 5 ));
        printTemplate.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        printTemplate.addColumn(new StringColumn("Remark_", Lang.as("备注"), 12).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for the whole row. iText's addCell copies the cell, so
        // changing its phrase, alignment or colspan after adding does not alter cells already
        // added.
        PdfPCell cell = this.createDataCell();
        SumRecord sum = new SumRecord(this.getTemplate().dataSet());
        // SumRecord totals Num_ and OriAmount_ over all records of the template's data set. Only
        // these two columns receive a total.
        sum.addField(new String[]{"Num_", "OriAmount_"});
        sum.run();
        //合计部分左对齐
        cell.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // A colspan of 3 puts the label under the It_, Desc_ and Spec_ columns, so the quantity
        // total lands in the Num_ column.
        cell.setColspan(3);
        tableBody.addCell(cell);
        //数量合计  center
        cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), this.getFont10()));
        // The colspan must be reset to 1 here, because the reused cell would otherwise keep
        // spanning three columns and overflow the nine-column row.
        cell.setColspan(1);
        tableBody.addCell(cell);
        //单位空白单元格
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        //单价空白单元格
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        //折扣率空白单元格
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        //金额合计
        cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
        // The amount total falls in the sixth cell of the row, which is the OriAmount_ column
        // after the blank Unit_, OriUP_ and Discount_ cells.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), this.getFont10()));
        tableBody.addCell(cell);
        //备注空白单元格
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // The footer uses three equal columns: the salesperson, a phone line and a complaint line,
        // followed by one full-width row for FootRemark. Keep-together keeps both rows on one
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

        cell.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), head.getString("SalesName")), this.getFont10()));
        table.addCell(cell);

        // The left padding persists on the reused cell. The second cell gets 20, and the third
        // replaces it with 62, which pushes the complaint line further right.
        cell.setPaddingLeft(20f);
        cell.setPhrase(new Paragraph(Lang.as("电话：0000-0000000"), this.getFont10()));
        table.addCell(cell);

        cell.setPaddingLeft(62f);
        cell.setPhrase(new Paragraph(Lang.as("投诉电话：00000000000"), this.getFont10()));
        table.addCell(cell);

        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);

        cell2.setPaddingTop(2f); // 顶部内边距
        // Spanning all three columns forces the remark onto its own row below the three contact
        // cells.
        cell2.setColspan(3); //表格横跨列数

        cell2.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        table.addCell(cell2);

        return table;
    }

    /**
     * onEndPage runs as each page is finished, so this header is drawn on every page at a fixed
     * position instead of flowing with the body. Exceptions are rethrown wrapped in the unchecked
     * ExceptionConverter.
     */
    @Override
    public void onEndPage(PdfWriter pdfWriter, Document doc) {
        try {
            Font fontDef = new Font(this.getChineseFont(), 10, Font.NORMAL);// 用于数据信息单元格样式
            Font fontCur = new Font(this.getChineseFont(), 8, Font.NORMAL);// 默认样式
            Font fontCur2 = new Font(this.getChineseFont(), 8, Font.NORMAL);// 默认样式
            Font fontCur3 = new Font(this.getChineseFont(), 16, Font.NORMAL);// 标题样式

            DataRow head = this.getTemplate().dataSet().head();

            // 表格4列，最后一列较窄，用于放置总页数
            PdfPTable tab = new PdfPTable(4);
            tab.getDefaultCell().setMinimumHeight(5);//单元格最小高度
            tab.setTotalWidth(doc.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            // The relative widths 19:15:13:2 sum to 49, so the total-page image column gets only
            // 2/49 of the table width.
            tab.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph("BC121-L3  " + MyConfig.product().pdfSysName() + " 000-00000000", fontCur2));// 系统名称和客服电话
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT); // 右对齐
            cell.setColspan(4); // 横跨4列
            tab.addCell(cell);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2); // 横跨2列
            cell2.setRowspan(2);
            // The negative top padding lifts the large title up toward the system-name row above
            // it.
            cell2.setPaddingTop(-17f);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), fontCur3));
            tab.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT); // 右对齐
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell3.setPhrase(new Paragraph(
                    Lang.as("第") + pdfWriter.getPageNumber() + Lang.as("页  ,"), fontCur));
            tab.addCell(cell3);

            // The page total is not known while pages are still being finished. The cell therefore
            // holds the object from getTotalPage as an image, rather than a number written now.
            PdfPCell cell4 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setRight(0);
            tab.addCell(cell4);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setColspan(2); // 横跨2列
            cell5.setPhrase(new Paragraph("", this.getFont10()));
            tab.addCell(cell5);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setColspan(4); // 横跨4列
            cell7.setPadding(1f); // 内边距
            cell7.setPaddingTop(-4f); // 顶部内边距
            // One line combines customer, phone, date and document number. getFastDate formats
            // TBDate_ for display.
            String baseInfo1 = String.format(Lang.as("客户：%s　电话：%s　  日期：%s　  销售单号：%s"),
                    head.getString("CusName_"),              //客户
                    head.getString("Tel1_"),                 //电话
                    head.getFastDate("TBDate_"),                //日期
                    head.getString("TBNo_")                    //销售单号
            );
            cell7.setPhrase(new Paragraph(baseInfo1, fontDef));
            tab.addCell(cell7);

            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setColspan(4); // 横跨4列
            cell9.setPadding(1f);
            cell9.setPhrase(new Paragraph(String.format(Lang.as("地址：%s"), head.getString("Address_")), fontDef));
            tab.addCell(cell9);

            PdfPCell cell12 = new PdfPCell();
            cell12.setColspan(4); // 横跨4列
            cell12.setPadding(1f);
            cell12.setBorder(Rectangle.UNDEFINED);
            cell12.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), head.getString("Remark_")), fontDef));
            tab.addCell(cell12);

            // Rows 0 to 10 are requested, but iText caps the end at the six rows that exist, so
            // all of them are written. The table's top-left corner is the left margin and 20 below
            // the page height.
            tab.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(), doc.getPageSize().getHeight() - 20,
                    pdfWriter.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
