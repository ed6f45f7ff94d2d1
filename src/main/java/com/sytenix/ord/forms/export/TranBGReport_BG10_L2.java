/*
 * Lays out one slip as a PDF on a 216 by 139 page, reading a single data set whose head row feeds
 * the header and foot and whose detail rows are summed. The constructor fixes the title, page size
 * and top margin. initColumns declares seven body columns and outputTableSum appends a totals row
 * beneath them. outputReportFoot returns one row of sign-off labels, and onEndPage draws the
 * header block at the top of the page being finished. The totals row only lines up while its
 * colspans add up to the column count from initColumns, so those two methods have to change
 * together.
 */
package com.sytenix.ord.forms.export;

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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBGReport_BG10_L2 extends AbstractTranReport {

    public TranBGReport_BG10_L2(HttpServletResponse resp) {
        super(resp);
        // The translated title serves as the file name and is also appended to the supplier name
        // in the large title cell that onEndPage draws.
        getTemplate().setFileName(Lang.as("进货退回单"));
        // 报表大小设置
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);

        // The top margin keeps the body below the six-row header that onEndPage writes from 30
        // units under the top edge; if header rows are added, this margin has to grow with them.
        getTemplate().setMarginTop(110);
    }

    @Override
    public void initColumns(PrintTemplate pt) {
        // The column order and count here (seven) are what outputTableSum lays its cells against.
        pt.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        // Desc_ and Spec_ share one column, which is why the totals label spans two cells: the
        // sequence column and this one.
        pt.addColumn(new ComplexColumn(new String[] {"Desc_","Spec_"}, Lang.as("品名规格"), 18));
        pt.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        pt.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        pt.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        pt.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 3));
        pt.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("center"));
    }

    // 根据不同的模板页面来决定如何求数据合计及合计输出
    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for all six totals cells, so alignment and colspan carry over
        // from one addCell to the next and must be reset wherever they differ.
        PdfPCell cell=this.createDataCell();
        // 求和
        SumRecord rs = new SumRecord(getTemplate().dataSet());
        // Only quantity and amount are totalled over the detail rows; the unit-price position gets
        // an empty cell.
        rs.addField(new String[] {"Num_", "OriAmount_"});
        rs.run();
        String oriAmount = Utils.formatFloat("#.##",rs.getDouble("OriAmount_"));
        String num = Utils.formatFloat("#.##",rs.getDouble("Num_"));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："),getFont10()));
        // Spans 2+1+1+1+1+1 = 7 match the columns: label over sequence and name/spec, quantity
        // under Num_, blanks under Unit_ and OriUP_, amount under OriAmount_, and a blank under
        // Remark_.
        cell.setColspan(2);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(num,getFont10()));
        // Reset to one after the two-column label, otherwise the quantity cell would also span two
        // and the row would overrun seven columns.
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("",getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("",getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(oriAmount,getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("",getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

    }


    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Five columns with five cells of span one give exactly one row; keep-together keeps that
        // row from splitting across pages.
        PdfPTable table=new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = ds.head();

        // The same cell is refilled for each label, so all five share its padding and lack of
        // border, and only the phrase changes.
        PdfPCell cell2 = new PdfPCell();
        cell2.setHorizontalAlignment(Element.ALIGN_TOP);
        cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setPaddingTop(8f);
        cell2.setPaddingBottom(2f);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("审核："),getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(Lang.as("仓管："),getFont10()));
        table.addCell(cell2);

        // The last three labels carry the salesperson, printing user and preparing user from the
        // head row, while the first two end at the colon.
        cell2.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"),head.getString("SalesName")),getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"),head.getString("PrintUser_")),getFont10()));
        table.addCell(cell2);
        cell2.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"),head.getString("AppUser_")),getFont10()));
        table.addCell(cell2);

        return table;
    }

    /**
     * With the page-event signature, this rebuilds the header from the head row each time a page
     * ends and writes it at absolute coordinates, outside the body flow.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document doc) {
        try {
            //表头字体大小定义
            Font fHeader = new Font(getChineseFont(), 10, Font.NORMAL);//普通
            Font fZtheader = new Font(getChineseFont(), 8, Font.NORMAL);//小字
            Font fRemarkm = new Font(getChineseFont(), 8, Font.NORMAL);//小字
            Font fBig = new Font(getChineseFont(), 16, Font.NORMAL);//大标题
            //获取头信息
            DataRow head = getTemplate().dataSet().head();
            //表头关键信息设定  totalWidth:完整的宽度
            PdfPTable dateTable = new PdfPTable(4);
            dateTable.getDefaultCell().setMinimumHeight(5);
            // writeSelectedRows needs an absolute total width; page width minus both side margins
            // lines the header up with the body.
            dateTable.setTotalWidth(doc.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Relative shares 19:15:13:2; the narrow fourth column only has to hold the total-page
            // image beside the page-number text.
            dateTable.setWidths(new int[] {19, 15, 13, 2});//设置列宽
            //第一行
            PdfPCell cellTitle = new PdfPCell();
            cellTitle.setBorder(Rectangle.UNDEFINED);//边框
            cellTitle.setHorizontalAlignment(Element.ALIGN_TOP);
            // The title covers columns one and two for rows one and two. Row one's other two
            // columns hold the form code, and row two's hold the page number and the total.
            cellTitle.setColspan(2);
            cellTitle.setRowspan(2);
            cellTitle.setPhrase(new Paragraph(head.getString("SupName_") + getTemplate().getFileName(), fBig));
            dateTable.addCell(cellTitle);
            PdfPCell cellTitle2 = new PdfPCell();
            cellTitle2.setPaddingTop(0f);
            cellTitle2.setBorder(Rectangle.UNDEFINED);
            cellTitle2.setPhrase(new Paragraph("BG10-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", fRemarkm));
            cellTitle2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellTitle2.setColspan(2);
            dateTable.addCell(cellTitle2);
            PdfPCell cellTitlePageNumber = new PdfPCell();
            cellTitlePageNumber.setBorder(Rectangle.UNDEFINED);//无边框
            cellTitlePageNumber.setHorizontalAlignment(Element.ALIGN_RIGHT);//文字靠右
            cellTitlePageNumber.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cellTitlePageNumber.setPhrase(new Paragraph(Lang.as("第") + (writer.getPageNumber()) + Lang.as("页  ,"), fZtheader));
            dateTable.addCell(cellTitlePageNumber);
            //总页数
            PdfPCell cellTitlePageCount = new PdfPCell(Image.getInstance(getTotalPage()));
            cellTitlePageCount.setBorder(Rectangle.UNDEFINED);//无边框
            cellTitlePageCount.setRight(0f);
            dateTable.addCell(cellTitlePageCount);

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // Row three: this two-column cell is added twice. It is first filled with settlement
            // party, date, warehouse and management number, then with the logistics number,
            // filling all four columns.
            cell.setColspan(2);
            cell.setPadding(2f);

            String line2 = String.format(Lang.as("结算单位：%s　日期：%s　仓别：%s　管理编号：%s"), head.getString("SupName_"), head.getFastDate("TBDate_"),head.getString("WHCode_"),head.getString("ManageNo_"));
            cell.setPhrase(new Paragraph(line2, fHeader));
            dateTable.addCell(cell);

            cell.setPhrase(new Paragraph(String.format(Lang.as("物流单号：%s"),head.getString("FastMail_")), fHeader));
            dateTable.addCell(cell);
            
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            // Rows four to six each use a cell spanning all four columns: sender with contact and
            // phone, then address, then the remark.
            cell3.setColspan(4);
            cell3.setPadding(2f);

            cell3.setPhrase(new Paragraph(String.format(Lang.as("发货供应商：%s　%s　%s"), head.getString("RecName_"), head.getString("ConTact_"), head.getString("Tel1_")), fHeader));
            dateTable.addCell(cell3);
            
            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setColspan(4);
            cell4.setPadding(2f);

            cell4.setPhrase(new Paragraph(String.format(Lang.as("供应商地址：%s"), head.getString("Address_")), fHeader));
            dateTable.addCell(cell4);

            PdfPCell remark = new PdfPCell();
            remark.setColspan(4);
            remark.setPadding(2f);
            remark.setBorder(Rectangle.UNDEFINED);

            String msg=String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
            remark.setPhrase(new Paragraph(msg, fHeader));
            dateTable.addCell(remark);

            // 写入页面中
            int count = 10;//预料的表格行数
            // count only caps the rows written, starting at row 0. The table above has six rows,
            // so any value of six or more prints them all, while a smaller one drops the lowest
            // rows. x is the left margin and y is 30 units under the top edge, and the table grows
            // downward from there.
            dateTable.writeSelectedRows(0, count, getTemplate().getMarginLeft(), doc.getPageSize().getHeight()-30, writer.getDirectContent());

        } catch (Exception de) {
            // setWidths and Image.getInstance throw checked exceptions that this page-event method
            // cannot declare, so they are rethrown wrapped in the unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
