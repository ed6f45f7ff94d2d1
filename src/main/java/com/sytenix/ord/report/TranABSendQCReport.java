/*
 * Lays out the PDF print form for an incoming-goods inspection list. It has one detail row per
 * item, a totals row, a footer with sign-off fields, and a header table drawn by onEndPage at a
 * fixed spot inside the top margin set in the constructor. initColumns defines nine detail
 * columns, and outputTableSum must emit cells that match them in order and span. The footer and
 * the header both read their fields from the head row of the template's data set.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.OptionColumn;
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

import java.util.LinkedHashMap;
import java.util.Map;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.make.entity.QCType;

public class TranABSendQCReport extends AbstractTranReport {

    public TranABSendQCReport(HttpServletResponse resp) {
        super(resp);
        // The file name also becomes the header title, appended to OurCorpName_ in onEndPage.
        this.getTemplate().setFileName(Lang.as("进货送检清单"));
        // The top margin leaves room for the header table, which onEndPage writes downward from 20
        // points below the page's top edge. A taller header needs a larger margin here.
        this.getTemplate().setMarginTop(130);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // There are nine columns here, and outputTableSum adds its cells in the same order.
        // Adding, removing or moving a column here must be mirrored there.
        printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        printTemplate.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 20)
                .setAlign("left"));
        printTemplate.addColumn(new NumberColumn("Num_", Lang.as("数量"), 3));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        printTemplate.addColumn(new NumberColumn("OriUP_", Lang.as("单价"), 3));
        printTemplate.addColumn((new NumberColumn("OriAmount_", Lang.as("金额"), 3)));
        printTemplate.addColumn((new NumberColumn("Num1_", Lang.as("件数"), 3)));
        // QCType_ holds an enum ordinal, and this map turns each ordinal string into the enum
        // name. For example, the value String.valueOf(QCType.抽检.ordinal()) prints as 抽检.
        // Reordering the enum constants changes which stored code gets which label.
        OptionColumn option = new OptionColumn();
        option.setName(Lang.as("类型"));
        option.setCode("QCType_");
        Map<String, String> qcType = new LinkedHashMap<>();
        qcType.put(String.valueOf(QCType.免检.ordinal()), QCType.免检.name());
        qcType.put(String.valueOf(QCType.抽检.ordinal()), QCType.抽检.name());
        qcType.put(String.valueOf(QCType.全检.ordinal()), QCType.全检.name());
        option.setItems(qcType);
        option.setWidth(3);
        printTemplate.addColumn(option);
        // Relative widths total 47 (2+20+3+3+3+3+3+3+7).
        printTemplate.addColumn(new StringColumn("Remark_", Lang.as("备注"), 7).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = this.createDataCell();
        // SumRecord totals Num_ and OriAmount_ from the template's data set. The totals are read
        // with getDouble after run().
        SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
        sumRecord.addField("Num_", "OriAmount_");
        sumRecord.run();

        // 汇总
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), this.getFont10()));
        // The label spans the sequence and name columns, which are 2 of the nine.
        cell.setColspan(2);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);
        // One cell object is reused for every totals cell, so its colspan goes back to 1 here. The
        // centered alignment set next then carries over to all remaining cells.
        cell.setColspan(1);
        // 数量
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // In DecimalFormat notation "#.##" keeps at most two decimals and drops trailing zeros, so
        // a total of 15.0 prints as 15 and 3.5 as 3.5.
        cell.setPhrase(
                new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), this.getFont10()));
        tableBody.addCell(cell);

        // 单位
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        // 单价
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        // 金额
        cell.setPhrase(
                new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_")),
                        this.getFont10()));
        tableBody.addCell(cell);

        // 件数、类型、备注
        cell.setPhrase(new Paragraph("", this.getFont10()));
        // Three blank cells finish the row under piece count, type and remark. The spans in this
        // row must add up to nine: 2+1+1+1+1+1+1+1.
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // 表尾
        PdfPTable tableFoot = new PdfPTable(5);
        // The footer uses five columns: a first row holding only FootRemark, then one row of five
        // sign-off cells.
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // This tells iText to try to keep the footer on one page rather than split it.
        tableFoot.setKeepTogether(true);

        PdfPCell cellFoot = new PdfPCell();
        cellFoot.setHorizontalAlignment(Element.ALIGN_TOP);
        cellFoot.setVerticalAlignment(Element.ALIGN_MIDDLE);

        cellFoot.setBorder(Rectangle.UNDEFINED);
        // Footer values come from the head row of the data set passed in, not from the detail
        // rows.
        DataRow master = dataSet.head();
        cellFoot.setPhrase(
                new Paragraph(master.getString("FootRemark"), this.getFont10()));
        // The cell object is reused for all six footer cells, so this top padding of 6 applies to
        // each of them.
        cellFoot.setPaddingTop(6);

        // 备注
        cellFoot.setColspan(5);
        // With a colspan of 5, FootRemark fills the first footer row alone.
        tableFoot.addCell(cellFoot);

        // Resetting to one column lets the next five cells fill the second row exactly.
        cellFoot.setColspan(1);
        // 复核
        cellFoot.setPhrase(new Paragraph(Lang.as("复核："), this.getFont10()));
        tableFoot.addCell(cellFoot);

        // 审核
        cellFoot.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        tableFoot.addCell(cellFoot);

        // 业务员
        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("业务：%s"), master.getString("SalesName")),
                this.getFont10()));
        tableFoot.addCell(cellFoot);

        // 制单
        cellFoot.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), master.getString("AppUser_")),
                this.getFont10()));
        tableFoot.addCell(cellFoot);

        // 打印
        cellFoot.setPhrase(
                new Paragraph(String.format(Lang.as("打印：%s"), master.getString("PrintUser_")),
                        this.getFont10()));
        tableFoot.addCell(cellFoot);
        return tableFoot;
    }

    /**
     * Builds a four-column header table from the data set's head row and places it at an absolute
     * position with writeSelectedRows, outside the normal document flow. The signature matches
     * iText's end-of-page event callback.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font fontSys = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontPage = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontCorpName = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow master = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            // The table width equals page width minus the left and right margins. For example,
            // with a 595-point page and 20-point margins the width is 555. The relative widths
            // 19:15:13:2 (49 in all) then give about 215, 170, 147 and 23 points.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight());
            table.setWidths(new int[] { 19, 15, 13, 2 });

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            // Row 0 is fixed text plus the system name from MyConfig.product(), right-aligned
            // across all four columns.
            cell.setPhrase(new Paragraph("AB03-A4  " + MyConfig.product().pdfSysName() + " 0755-27780015", fontPage));
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            // 抬头
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            cell.setColspan(2);
            // The title takes columns 0-1 of rows 1 and 2. The page-number cell and the total-page
            // cell fill columns 2 and 3 of row 1.
            cell.setRowspan(2);
            cell.setPhrase(
                    new Paragraph(String.format("%s%s", master.getString("OurCorpName_"), this.getTemplate().getFileName()),
                            fontCorpName));
            table.addCell(cell);

            // 页次
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), fontSys));
            table.addCell(cell);

            // 总页次
            cell = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            // 条形码
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            // The barcode takes columns 2-3 of rows 2 and 3 while the title still holds columns
            // 0-1 of row 2. It encodes TBNo_ as Code 128 on the under-content layer.
            cell.setRowspan(2);
            PdfContentByte pdfContentByte = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(master.getString("TBNo_")); // 要生成的字符串
            code128.setBarHeight(11);// 高度
            Image img128 = code128.createImageWithBarcode(pdfContentByte, null, null);
            cell.setImage(img128);
            table.addCell(cell);

            // 备注
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setMinimumHeight(12);
            // HeadRemark goes into columns 0-1 of row 3, the only space left beside the barcode.
            // The minimum height of 12 keeps the row open when the remark is empty.
            cell.setPhrase(new Paragraph(master.getString("HeadRemark"), fontSys));
            table.addCell(cell);

            // 供应商
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            // The supplier line and the blank cell share row 4, two columns each. The remaining
            // three rows each span all four columns, which gives eight header rows in total.
            cell.setPhrase(new Paragraph(String.format(Lang.as("结算单位：%s  日期：%s  仓别：%s   管理编号：%s"), master.getString("SupName_"),
                    master.getFastDate("TBDate_"), master.getString("WHCode_"), master.getString("ManageNo_")), font));
            table.addCell(cell);

            // 空白
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(2);
            cell.setPadding(1);
            table.addCell(cell);

            // 发货供应商
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(
                    new Paragraph(String.format(Lang.as("发货供应商：%s %s %s"), master.getString("RecName_"), master.getString("Contact_"),
                            master.getString("Tel1_")), font));
            table.addCell(cell);

            // 供应商地址
            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setPhrase(new Paragraph(String.format(Lang.as("供应商地址：%s"), master.getString("Address_")), font));
            table.addCell(cell);

            // 备注
            cell = new PdfPCell();
            cell.setColspan(4);
            cell.setPadding(1);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPhrase(new Paragraph(String.format(Lang.as("备注说明：%s"), master.getString("Remark_")), font));
            table.addCell(cell);

            // Requesting rows 0 to 9 covers all eight rows. The y value is the table's top edge,
            // with rows drawn downward; on an 842-point-high page it is 822.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage declares no checked exceptions, so checked ones from setWidths and
            // Image.getInstance are wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
