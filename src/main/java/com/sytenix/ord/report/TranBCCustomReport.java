/*
 * Builds a PDF delivery note on a 216×139 page, one section per DataSet in list, each with a
 * header showing the customer and a Code 128 barcode of the bill number. outputBody walks the list
 * and sets each section's data set on the template before building its body table, so onEndPage
 * draws that section's head. setList must be called before outputBody, because outputBody reads
 * only the list and passes its own dataSet argument solely to outputReportFoot, which does not use
 * it. A signature foot table and a page break are added after every section except the last.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ComplexColumn;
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
import java.util.List;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranBCCustomReport extends AbstractTranReport {
    /**
     * One entry per printed section; each becomes its own body table and starts on a new page.
     */
    private List<DataSet> list;

    public TranBCCustomReport(HttpServletResponse response) {
        super(response);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
        // A 74-unit top margin on a 139-unit page reserves room for the header block drawn in
        // onEndPage.
        getTemplate().setMarginTop(74);
        getTemplate().setMarginBottom(10);
        getTemplate().setFileName(Lang.as("送货单"));
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // define columns
        template.addColumn(new NumberColumn("It_", Lang.as("序"), 2));
        // Description and specification share one wide column; relative widths 2+19+7+3+4+5+8 sum
        // to 48 over seven columns.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("物品编号名称"), 19)
                .setAlign("left"));
        template.addColumn(new StringColumn("DefaultCW_", Lang.as("订单号码"), 7));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 3));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量"), 4));
        template.addColumn(new StringColumn("PackingDetail", Lang.as("装箱信息"), 5));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // The list is reread on each iteration. An empty list writes no body; a null list fails
        // here.
        for (int i = 0; i < getList().size(); i++) {
            // Because the page is closed by newPage after this data set is set, onEndPage still
            // sees section i's head (customer, address, TBNo_) when drawing that page's header.
            getTemplate().setDataSet(getList().get(i));
            PdfPTable table1 = createBodyTable(getTemplate().getColumns(), getList().get(i));
            outputTableSum(table1);
            document.add(table1);
            if (i != getList().size() - 1) {
                // 输出表尾
                PdfPTable tableSum = outputReportFoot(dataSet);
                if (tableSum != null) {
                    document.add(tableSum);
                }

                document.newPage();
            }
        }
    }

    /**
     * Left empty, so sections carry no totals row.
     */
    public void outputTableSum(PdfPTable tableBody) {
    }

    /**
     * Returns a full-width, four-column signature block that is kept on one page. Its labels are
     * fixed text; the dataSet parameter is not read.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // 第一行
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        // One cell object is reused for all four labels. Its paddings and borderless style carry
        // over, and only the phrase changes before each addCell.
        PdfPCell cell1 = new PdfPCell();
        cell1.setPaddingBottom(7.5f);
        cell1.setPaddingTop(12f);
        cell1.setBorder(Rectangle.UNDEFINED);
        cell1.setColspan(1);
        cell1.setPhrase(new Paragraph(Lang.as("送货单位(盖章)"), getFont10()));
        table.addCell(cell1);
        cell1.setPhrase(new Paragraph(Lang.as("制单："), getFont10()));
        table.addCell(cell1);
        cell1.setColspan(1);
        cell1.setPhrase(new Paragraph(Lang.as("送货人："), getFont10()));
        table.addCell(cell1);
        cell1.setColspan(1);
        cell1.setPhrase(new Paragraph(Lang.as("收货单位(盖章)"), getFont10()));
        table.addCell(cell1);
        // 第二行
        PdfPCell cell2 = new PdfPCell();
        cell2.setPadding(1);
        cell2.setBorder(Rectangle.UNDEFINED);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("审核"), getFont10()));
        table.addCell(cell2);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("仓库:"), getFont10()));
        table.addCell(cell2);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("门卫:"), getFont10()));
        table.addCell(cell2);
        cell2.setColspan(1);
        cell2.setPhrase(new Paragraph(Lang.as("收货人:"), getFont10()));
        table.addCell(cell2);
        // 第三行
        PdfPCell cell3 = new PdfPCell();
        cell3.setBorder(Rectangle.UNDEFINED);
        cell3.setColspan(4);
        cell3.setPadding(1);
        cell3.setPaddingTop(7.5f);
        // The large left padding pushes the copy-colour legend toward the right side of the row.
        cell3.setPaddingLeft(132f);
        cell3.setPhrase(new Paragraph(Lang.as("存根（白）  客户（红）  财务（兰）  仓库（黄）"),
                getFont10()));
        table.addCell(cell3);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {

        try {
            Font f10 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            // 主表格总占4列
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8);
            float width = document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                    - getTemplate().getMarginRight();
            table.setTotalWidth(width);
            // Relative widths 21:19:12:2 out of 54. The last, narrow column holds the total-page
            // image.
            table.setWidths(new int[] { 21, 19, 12, 2 });
            PdfPCell cell1 = new PdfPCell();
            cell1.setRowspan(2);
            cell1.setColspan(2);
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setHorizontalAlignment(Element.ALIGN_TOP);
            // The title spans two columns and two rows, so the system line and the page counter
            // stack to its right.
            cell1.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell1);

            PdfPCell cell3 = new PdfPCell();
            cell3.setColspan(2);
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setPhrase(new Paragraph("BC119_L2  " + MyConfig.product().pdfSysName() + " 0755-00000000", f8));
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(cell3);

            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(Rectangle.UNDEFINED);
            cell13.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell13.setPadding(1);
            cell13.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell13);

            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(Rectangle.UNDEFINED);
            table.addCell(cell4);

            PdfPCell cell12 = new PdfPCell();
            cell12.setColspan(2);
            cell12.setRowspan(2);
            cell12.setBorder(Rectangle.UNDEFINED);
            cell12.setPaddingLeft(-1);
            cell12.setPaddingTop(2);
            // The newline splits the cell into a name-and-date line and an address line.
            String content = String.format(Lang.as("客户名称：%s　日期：%s \n客户地址：%s"),
                    head.getString("CusName_"),
                    head.getFastDate("TBDate_"), head.getString("Address_"));
            cell12.setPhrase(new Paragraph(content, f10));
            table.addCell(cell12);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setColspan(2);
            cell5.setRowspan(2);
            // The barcode image is rendered through the under-content layer with default colours,
            // encodes TBNo_, has bar height 13, and fills a two-by-two cell beside the customer
            // details.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(13.0f);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cell5.setImage(image);
            table.addCell(cell5);
            table.writeSelectedRows(0, 6, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 12,
                    writer.getDirectContent());
        } catch (Exception de) {
            // Checked exceptions cannot leave a page event, so they are wrapped in iText's
            // unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

    public List<DataSet> getList() {
        return list;
    }

    /**
     * Must be called before outputBody, which iterates only this list.
     */
    public void setList(List<DataSet> list) {
        this.list = list;
    }

}
