/*
 * Builds an A4 PDF of order material usage, with one block of pages for each DataSet in list. For
 * each entry, outputBody loads the Out1 JSON into DataOutL1, which holds the material lines, and
 * the Out2 JSON into DataOutL2, which holds the process lines. It prints both tables and then adds
 * a sign-off footer. onEndPage draws the header block on every page from the head of the
 * template's dataset, which outputBody points at DataOutL1 for each entry. ProcColumns is filled
 * only by initColumns, so that method must run before outputBody prints the process table.
 */
package com.sytenix.ord.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranReportDA35_A4 extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(TranReportDA35_A4.class);
    /**
     * Reused for every entry in list and reloaded from that entry's Out1 JSON, so it holds only
     * the entry currently being printed.
     */
    private DataSet DataOutL1 = new DataSet();
    /**
     * Reloaded from each entry's Out2 JSON and printed with ProcColumns rather than the template
     * columns.
     */
    private DataSet DataOutL2 = new DataSet();
    /**
     * Columns for the process table; initColumns appends to it on each call.
     */
    private List<Column> ProcColumns;
    /**
     * Each element supplies a head for the page header and footer, and at least two records:
     * record 0 carries Out1 and record 1 carries Out2.
     */
    private List<DataSet> list = new ArrayList<>();

    public TranReportDA35_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("订单用料"));
        // The large top margin leaves room for the header table that onEndPage draws from 20
        // points below the page top.
        getTemplate().setMarginTop(123.0f);
        getTemplate().setMarginBottom(10.0f);
        this.ProcColumns = new ArrayList<>();
        setOverRideFooter(true);
    }

    /**
     * Binds eight material columns to DataOutL1 and fills ProcColumns with three process columns;
     * the numbers are relative widths.
     */
    public void initColumns(PrintTemplate template) {
        template.setDataSet(DataOutL1);
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Name_", Lang.as("制程名称"), 4));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 16).setAlign("center"));
        template.addColumn(new NumberColumn("AssNum_", Lang.as("用量"), 4));
        template.addColumn(new NumberColumn("LoseRate_", Lang.as("损耗率"), 4));
        template.addColumn(new NumberColumn("BaseNum_", Lang.as("底数"), 4));
        template.addColumn(new NumberColumn("NeedNum_", Lang.as("订单用量"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));

        ProcColumns.add(new StringColumn("It_", Lang.as("序"), 2));
        ProcColumns.add(new StringColumn("Name_", Lang.as("制程名称"), 4));
        ProcColumns.add(new StringColumn("Remark_", Lang.as("备注"), 15));
    }

    @Override
    public void outputBody(Document document, DataSet int_dataset) throws DocumentException, IOException {

        // Every entry but the last ends with a new page, so each entry starts on a fresh page and
        // no blank page trails the document.
        for (int i = 0; i < list().size(); i++) {

            // Throws if an entry has fewer than two records, because record 1 is read a few lines
            // below.
            DataOutL1.setJson(((DataRow) list().get(i).records().get(0)).getString("Out1"));
            // Copying the entry's head lets the page header show that entry's date, number,
            // product and quantity.
            DataOutL1.head().copyValues(list().get(i).head());
            super.outputBody(document, DataOutL1);
            // onEndPage reads getTemplate().dataSet().head(), so this keeps the header tied to the
            // current entry's copied head values.
            getTemplate().setDataSet(DataOutL1);

            DataOutL2.setJson(((DataRow) list().get(i).records().get(1)).getString("Out2"));
            PdfPTable bodyTable = createBodyTable(ProcColumns, DataOutL2);
            document.add(bodyTable);

            // As written, outputReportFoot always returns a table, so this null check always
            // passes.
            PdfPTable tableSum = outputReportFoot(list().get(i));
            if (tableSum != null)
                document.add(tableSum);

            if (i != list().size() - 1)
                document.newPage();
        }
    }

    /**
     * Builds a caption row spanning 8 columns, followed by six empty one-column cells. One cell
     * object is reused, and only its colspan and phrase change between additions.
     */
    public void outputTableSum(PdfPTable tableBody) {
        PdfPCell cell = createDataCell();
        cell.setBorder(-1);
        cell.setPhrase(new Paragraph(Lang.as("制程清单："), this.getFont10()));
        cell.setMinimumHeight(15F);
        cell.setColspan(8);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);

        cell.setColspan(1);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    /**
     * Builds a three-column, full-width footer with reviewer, print user and print time, plus an
     * optional image row from the head's ImageUrl_.
     */
    public PdfPTable outputReportFoot(DataSet dataset) {

        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the footer from being split across two pages.
        table.setKeepTogether(true);

        // 审核、打印人员、打印时间
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        DataRow head = dataset.head();
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);

        cell.setPhrase(new Paragraph(String.format(Lang.as("打印人员：%s"), head.getString("PrintUser")), this.getFont10()));
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);

        // The print time is the current moment, not a value from the dataset.
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印时间：%s"), new FastDate()), this.getFont10()));
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);

        String imageUrl = head.getString("ImageUrl_");
        // Without an image URL, the footer has only the text row.
        if (!Utils.isEmpty(imageUrl)) {
            try {
                var image = Image.getInstance(imageUrl);
                // The image is forced to 200 by 198 points whatever its own size, and it spans all
                // three columns.
                image.scaleAbsolute(200f, 198f);
                cell = new PdfPCell(image, false);
                cell.setHorizontalAlignment(Element.ALIGN_TOP);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setBorder(-1);
                cell.setColspan(3);
                cell.setPaddingTop(10f);
                table.addCell(cell);
            } catch (BadElementException | IOException e) {
                // A missing or unreadable image is only logged, and the footer is still returned
                // without the image row.
                log.error("{} -> error {}", imageUrl, e.getMessage(), e);
            }
        }
        return table;
    }

    /**
     * Draws the header at an absolute position on each page, outside the normal flow, so it
     * repeats on every page. Checked exceptions are wrapped in iText's unchecked
     * ExceptionConverter.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);// 字体
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);// 字体
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);// 字体
            // Reads whichever dataset the template holds at the end of the page, which outputBody
            // sets to DataOutL1.
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(12);
            // Matches the header width to the printable width, so it lines up with the body
            // tables.
            float totalwidth = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
            table.setTotalWidth(totalwidth);
            // The narrow fourth column holds the total-page image next to the "page N" text.
            table.setWidths(new int[]{18, 18, 18, 3});

            // 第1行
            PdfPCell hss = new PdfPCell();
            hss.setBorder(-1);
            hss.setPhrase(new Paragraph("DA35-A4 " + MyConfig.product().pdfSysName() + " 000-0000-0000", f8));
            hss.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            hss.setColspan(4);
            table.addCell(hss);

            // 第2行
            PdfPCell hssCell = new PdfPCell();
            hssCell.setBorder(-1);
            hssCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            hssCell.setVerticalAlignment(Element.ALIGN_TOP);
            hssCell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            hssCell.setColspan(3);
            table.addCell(hssCell);

            // The total page count is shown as an image from getTotalPage() rather than as text.
            PdfPCell totalPage = new PdfPCell(Image.getInstance(this.getTotalPage()));
            totalPage.setBorder(-1);
            totalPage.setHorizontalAlignment(Element.ALIGN_LEFT);
            totalPage.setVerticalAlignment(Element.ALIGN_TOP);
            table.addCell(totalPage);

            // 第3行
            PdfPCell title = new PdfPCell();
            title.setBorder(-1);
            title.setHorizontalAlignment(Element.ALIGN_LEFT);
            title.setColspan(4);
            title.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(title);

            // 第4行
            PdfPCell space = new PdfPCell();
            space.setBorder(-1);
            space.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            space.setColspan(4);
            space.setPhrase(new Paragraph(" ", this.getFont10()));
            table.addCell(space);

            // 第5行
            PdfPCell head_date = new PdfPCell();
            head_date.setBorder(-1);
            head_date.setColspan(1);
            head_date.setPhrase(new Paragraph(String.format(Lang.as("单据日期：%s"), head.getFastDate("TBDate_")), f10));
            table.addCell(head_date);

            PdfPCell bRemark = new PdfPCell();
            bRemark.setBorder(-1);
            bRemark.setColspan(1);
            bRemark.setPhrase(new Paragraph(String.format(Lang.as("单号：%s"), head.getString("TBNo_")), f10));
            table.addCell(bRemark);

            PdfPCell no = new PdfPCell();
            no.setBorder(-1);
            no.setColspan(2);
            // A missing quantity falls to getDouble's default before formatting with "#.##".
            no.setPhrase(new Paragraph(String.format(Lang.as("订单数量：%s"), Utils.formatFloat("#.##", head.getDouble("Num_"))), f10));
            table.addCell(no);

            // 第6行
            PdfPCell ProductName = new PdfPCell();
            ProductName.setBorder(-1);
            ProductName.setColspan(4);
            // Description and spec are joined with a comma, and the comma appears even if either
            // is empty.
            ProductName.setPhrase(new Paragraph(String.format(Lang.as("产品名称：%s"), head.getString("Desc_") + "," + head.getString("Spec_")), f10));
            table.addCell(ProductName);

            PdfPCell p = new PdfPCell();
            p.setColspan(4);
            p.setBorder(-1);
            p.setPhrase(new Paragraph(Lang.as("用料清单："), this.getFont10()));
            table.addCell(p);

            // 写入页面
            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }

    }

    /**
     * Returns the live list that outputBody iterates.
     */
    public List<DataSet> list() {
        return list;
    }

    /**
     * Replaces the entries to print; each must satisfy the two-record layout that outputBody
     * reads.
     */
    public void setList(List<DataSet> list) {
        this.list = list;
    }

    public DataSet dataOutL1() {
        return DataOutL1;
    }

    /**
     * outputBody re-points the template at this field on each entry, so a replacement dataset is
     * what gets printed and shown in the header.
     */
    public void setDataOutL1(DataSet dataOutL1) {
        DataOutL1 = dataOutL1;
    }

    public DataSet dataOutL2() {
        return DataOutL2;
    }

    /**
     * Any replacement is overwritten by each entry's Out2 JSON during outputBody.
     */
    public void setDataOutL2(DataSet dataOutL2) {
        DataOutL2 = dataOutL2;
    }
}
