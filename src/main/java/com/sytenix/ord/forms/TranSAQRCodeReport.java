/*
 * Lays out a set of sales documents as small label pages (60 by 40 with 5 on each margin) in a
 * PDF. outputBody walks the DataSets held in list, makes each one the template's current dataset,
 * adds its body table, and starts a new page between entries. onEndPage builds a header block from
 * whichever dataset was set last: department name, a Code128 barcode of TBNo_, the title, a QR
 * code of QRCode_, the date, the customer, and a shortened description of the current row. setList
 * must be filled before output, because outputBody ignores its dataSet argument except to pass it
 * to outputReportFoot.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.report.AbstractTranReport;

/**
 * 制作把销售单打印为标签纸
 */
public class TranSAQRCodeReport extends AbstractTranReport {
    /**
     * Each entry is the data for one label page; an empty list makes outputBody add nothing.
     */
    private List<DataSet> list = new ArrayList<>();

    /**
     * Borders are switched off and the page is fixed at 60 by 40 with margins of 5, so every label
     * shares one size regardless of the data.
     */
    public TranSAQRCodeReport(HttpServletResponse response) {
        super(response);
        super.setShowBorder(false);
        this.getTemplate().setPageWidth(60);
        this.getTemplate().setPageHeight(40);
        this.getTemplate().setMarginLeft(5);
        this.getTemplate().setMarginRight(5);
        this.getTemplate().setMarginTop(5);
        this.getTemplate().setMarginBottom(5);
        this.getTemplate().setFileName(Lang.as("销售单"));
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // A single two-unit column bound to field It with an empty title, so the body table stays
        // narrow on the label.
        template.addColumn(new StringColumn("It","",2));
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // For three datasets, the page breaks after entries 0 and 1 only, so the last label is not
        // followed by a blank page.
        for (int i=0;i<this.getList().size();i++){
            // The dataset is set on the template before the body table is built, so
            // createBodyTable and the later onEndPage both read the same entry.
            getTemplate().setDataSet(this.getList().get(i));
            PdfPTable bodyTable = this.createBodyTable(getTemplate().getColumns(), this.getList().get(i));
            this.outputTableSum(bodyTable);
            document.add(bodyTable);
            if (i != this.getList().size() - 1) {
                // outputReportFoot in this class returns null, so this branch adds nothing here
                // and only newPage has an effect.
                PdfPTable tableSum = this.outputReportFoot(dataSet);
                if (tableSum != null) {
                    document.add(tableSum);
                }
                document.newPage();
            }
        }

    }

    /**
     * Left empty so that no totals row is appended to a label's body table.
     */
    public void outputTableSum(PdfPTable tableBody) {

    }

    /**
     * Returning null tells outputBody that there is no footer table to add.
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }


    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f8 = new Font(this.getChineseFont(),8f, Font.NORMAL);
            Font f11 = new Font(this.getChineseFont(),11f, Font.NORMAL);


            DataSet dataSet = getTemplate().dataSet();
            DataRow head = dataSet.head();
            // Two columns sized 20:30, so the left column takes 40% and the right 60% of the total
            // width.
            PdfPTable table = new PdfPTable(2);
            table.getDefaultCell().setMinimumHeight(5);
            // An absolute total width is required because the table is drawn with
            // writeSelectedRows rather than added to the document flow; it is the page width minus
            // both margins.
            table.setTotalWidth(document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight());
            table.setWidths(new int[]{20, 30});

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(PdfPCell.UNDEFINED);
            cell2.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell2.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cell2.setColspan(1);
            // The department name spans two rows of the left column, while the barcode beside it
            // spans three rows of the right column.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("DeptName_"), f11));
            table.addCell(cell2);


            Barcode128 barcode = new Barcode128();
            barcode.setCode(head.getString("TBNo_"));
            barcode.setBarHeight(25f);
            Image image2 = barcode.createImageWithBarcode(writer.getDirectContent(), null, null);
            // The barcode is scaled to fit a width of 92 while keeping its own height, so a long
            // TBNo_ shrinks instead of overflowing the cell.
            image2.scaleToFit(92f,image2.getHeight());
            image2.setBorderColor(BaseColor.RED);
            image2.setBackgroundColor(BaseColor.RED);
            image2.setAlignment(Image.LEFT);
            PdfPCell cell13 = new PdfPCell(image2, false);
            cell13.setColspan(1);
            cell13.setRowspan(3);
            cell13.setBorder(PdfPCell.UNDEFINED);
            cell13.setVerticalAlignment(PdfPCell.ALIGN_TOP);
            cell13.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
            table.addCell(cell13);


            PdfPCell cell11 = new PdfPCell();
            cell11.setPaddingBottom(10f);
            cell11.setBorder(PdfPCell.UNDEFINED);
            cell11.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell11.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cell11.setColspan(1);
            cell11.setPhrase(new Paragraph(Lang.as("销售单"), f11));
            table.addCell(cell11);




            // The QR code is generated at 300 by 300 from QRCode_; the cell is built with fit set
            // to true, so the image is scaled down to the cell.
            BarcodeQRCode qrCode1 = new BarcodeQRCode(head.getString("QRCode_"), 300, 300, null);
            Image image1 = qrCode1.getImage();
            image1.setBorderColor(BaseColor.RED);
            image1.setBackgroundColor(BaseColor.RED);
            image1.setAlignment(Image.LEFT);
            PdfPCell cell8 = new PdfPCell(image1, true);
            cell8.setColspan(1);
            cell8.setRowspan(3);
            cell8.setBorder(PdfPCell.UNDEFINED);
            cell8.setVerticalAlignment(PdfPCell.ALIGN_TOP);
            cell8.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
            table.addCell(cell8);


            PdfPCell cell9 = new PdfPCell();
            cell9.setPaddingTop(8f);
            cell9.setBorder(PdfPCell.UNDEFINED);
            cell9.setVerticalAlignment(PdfPCell.ALIGN_TOP);
            cell9.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
            cell9.setColspan(1);
            cell9.setPhrase(new Paragraph(Lang.as("日期：")+head.getString("TBDate_"), f8));
            table.addCell(cell9);

            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(PdfPCell.UNDEFINED);
            cell51.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell51.setVerticalAlignment(PdfPCell.ALIGN_LEFT);
            cell51.setColspan(1);
            cell51.setPhrase(new Paragraph(Lang.as("客户：")+ head.getString("CusName_"), f8));
            table.addCell(cell51);

            // The text stays "(空)" when the dataset is at eof; otherwise it is taken from the
            // current row, not from the head.
            String descSpec = Lang.as("(空)");
            if(!dataSet.eof()){
                // If either Desc_ or Spec_ is null, the two values are joined with no separator;
                // otherwise a full-width comma is placed between them.
                if (dataSet.isNull("Desc_") || dataSet.isNull("Spec_")){
                    descSpec = dataSet.getString("Desc_")+dataSet.getString("Spec_");
                }else{
                    descSpec = dataSet.getString("Desc_")+"，"+dataSet.getString("Spec_");
                }
                // A joined text longer than 40 characters is cut by Utils.copy(descSpec, 1, 40)
                // and then "..." is appended, which keeps the product line within the label.
                if(descSpec.length()>40){
                    descSpec = Utils.copy(descSpec,1,40);
                    descSpec += "...";
                }
            }

            PdfPCell cell12 = new PdfPCell();
            cell12.setBorder(PdfPCell.UNDEFINED);
            cell12.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell12.setVerticalAlignment(PdfPCell.ALIGN_LEFT);
            cell12.setColspan(1);
            cell12.setPhrase(new Paragraph(String.format(Lang.as("商品：%s"), descSpec), f8));
            table.addCell(cell12);

            // Rows 0 up to 8 are written directly onto the page at the left margin, 10 below the
            // top edge, independent of the body content flow.
            table.writeSelectedRows(0, 8, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception e) {
            // ExceptionConverter rethrows checked iText or IO errors as unchecked, because
            // onEndPage declares no exceptions.
            throw new ExceptionConverter(e);
        }
    }

    public List<DataSet> getList() {
        return list;
    }

    /**
     * The given list is stored as is; later changes to it by the caller show up in the next
     * output.
     */
    public void setList(List<DataSet> list) {
        this.list = list;
    }
}
