/*
 * Turns one DataSet into a PDF that is written straight to the HTTP response, with a non-embedded
 * Chinese font for all text. export fixes the order of steps: the print template gets the data
 * before it names the file and builds the page, this object is registered as the writer's
 * page-event listener before the document opens, and the layout fills the column list before
 * outputBody reads it. The detail table uses the same column objects for every record, and each
 * one is bound to the current row before its value is read. The page total is unknown while pages
 * are written, so a small template is created on open and filled only on close.
 */
package site.diteng.common.admin.report;

import java.io.IOException;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.print.PrintTemplate;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Base of the document print layouts: export(dataSet) writes one document as a PDF to the response.
 * The layout gives its columns (initColumns), the summary rows under the detail table (outputTableSum),
 * the foot below it (outputReportFoot) and the header it draws on every page (onEndPage).
 */
public abstract class AbstractTranReport extends PdfPageEventHelper {
    private final HttpServletResponse response;
    private final PrintTemplate template = new PrintTemplate();
    private final BaseFont chineseFont;
    private final Font font10;
    private final Font pageNumFont;
    /**
     * Created in onOpenDocument, so it is null until the document opens; page headers can place it
     * before its content exists.
     */
    private PdfTemplate totalPage;
    private boolean showBorder = true;
    private boolean showRemarkChild;
    private boolean overRideFooter;
    private boolean fit = true;
    private float imgWidth = 60;
    private float imgHeight = 60;
    /**
     * Minimum height in points of every title, data and remark cell that createDataCell builds.
     */
    private float bodyCellMinimumHeight = 15;

    public AbstractTranReport(HttpServletResponse response) {
        this.response = response;
        try {
            // STSong-Light with the UniGB-UCS2-H encoding is referenced, not embedded, so the
            // viewer supplies the glyphs; both fonts below are built on it.
            chineseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        } catch (DocumentException | IOException e) {
            // Rethrown unchecked, so the constructor declares no checked exception; the object
            // cannot be built without the font.
            throw new ExceptionConverter(e);
        }
        font10 = new Font(chineseFont, 10, Font.NORMAL);
        pageNumFont = new Font(chineseFont, 8, Font.NORMAL);
    }

    public abstract void initColumns(PrintTemplate template);

    public abstract void outputTableSum(PdfPTable tableBody);

    public abstract PdfPTable outputReportFoot(DataSet dataSet);

    /** Writes the document (head + lines) as a PDF to the response. */
    public void export(DataSet dataSet) throws IOException, DocumentException {
        template.setDataSet(dataSet);
        ExportPdf.setHeader(response, template.getFileName());
        Document document = template.createDocument();
        PdfWriter writer = PdfWriter.getInstance(document, response.getOutputStream());
        // Must come before document.open(), which fires onOpenDocument and creates totalPage; the
        // same registration also delivers onEndPage for each page and onCloseDocument.
        writer.setPageEvent(this);
        // Filled before the body is built, because createBodyTable reads the columns through
        // template.getColumns().
        initColumns(template);
        document.addTitle(template.getFileName());
        document.open();
        outputBody(document, dataSet);
        // Closing finishes the last page, fires onCloseDocument to write the page count, and
        // flushes the PDF to the response.
        document.close();
    }

    /** The detail table with its summary rows, then the foot (unless the layout adds the foot itself). */
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // Set again so the template holds this data when a layout calls outputBody directly.
        template.setDataSet(dataSet);
        PdfPTable tableBody = createBodyTable(template.getColumns(), dataSet);
        // Summary rows go into the same table before it is added, so they come after the last
        // detail row and use the same columns.
        outputTableSum(tableBody);
        document.add(tableBody);
        // A layout that adds its own foot sets overRideFooter; when outputReportFoot returns null,
        // no foot is added.
        if (!overRideFooter) {
            PdfPTable foot = outputReportFoot(dataSet);
            if (foot != null)
                document.add(foot);
        }
    }

    /** A table of the columns: a title row (repeated on each page), then one row per record. */
    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet) throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The title row is repeated at the top of each page the table runs onto.
        table.setHeaderRows(1);
        float[] widths = new float[columns.size()];
        int total = 0;
        for (int i = 0; i < columns.size(); i++) {
            widths[i] = columns.get(i).getWidth();
            total += columns.get(i).getWidth();
        }
        // Widths are relative: columns of 20, 60 and 20 take 20%, 60% and 20% of the page width.
        // If every column reports 0, setWidths is skipped and the columns keep iText's equal
        // split.
        if (total > 0)
            table.setWidths(widths);
        for (Column column : columns) {
            PdfPCell cell = createDataCell();
            cell.setPhrase(new Paragraph(column.getName(), font10));
            table.addCell(cell);
        }
        // Rewinds the cursor so the fetch loop reads the records from the start.
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow row = dataSet.current();
            for (Column column : columns) {
                // Binds the shared column object to this row, because getValue reads from
                // whichever row was bound last.
                column.setRecord(row);
                // Number columns are formatted through the #.#### pattern, and their value must be
                // a Double for the cast; all other columns print their value as text.
                String text = column instanceof NumberColumn
                        ? Utils.formatFloat("#.####", (Double) column.getValue())
                        : String.valueOf(column.getValue());
                PdfPCell cell = createDataCell();
                cell.setPhrase(new Paragraph(text, font10));
                // Any other align value keeps the centred alignment that createDataCell sets.
                if ("left".equals(column.getAlign()))
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                else if ("right".equals(column.getAlign()))
                    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.addCell(cell);
            }
            // With showRemarkChild on, a non-empty Remark_ adds one left-aligned row under the
            // record's cells that spans all columns.
            if (showRemarkChild && !"".equals(row.getString("Remark_"))) {
                PdfPCell cell = createDataCell();
                cell.setColspan(columns.size());
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPhrase(new Paragraph(row.getString("Remark_"), font10));
                table.addCell(cell);
            }
        }
        return table;
    }

    /** A centred body cell of the layout's minimum height, borderless when the layout hides borders. */
    public PdfPCell createDataCell() {
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // Positions text by the font's ascender, so vertical centring uses the real height of the
        // glyphs.
        cell.setUseAscender(true);
        cell.setMinimumHeight(bodyCellMinimumHeight);
        if (!showBorder)
            cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        // A 30 by 12 point placeholder that page headers can draw at once; its content is written
        // only when the document closes.
        totalPage = writer.getDirectContent().createTemplate(30, 12);
    }

    /** Fills the "total pages" placeholder that the page headers show. */
    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        // Draws the text into the one shared placeholder, 2 points above its bottom edge, so every
        // page that placed it shows the same text.
        ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT,
                new Phrase("共" + (writer.getPageNumber()) + "页", pageNumFont), 0, 2, 0);
    }

    /** The placeholder image for the total page count, filled when the document closes. */
    public PdfTemplate getTotalPage() {
        return totalPage;
    }

    public PrintTemplate getTemplate() {
        return template;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public BaseFont getChineseFont() {
        return chineseFont;
    }

    public Font getFont10() {
        return font10;
    }

    public Font getPageNumFont() {
        return pageNumFont;
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public boolean isShowRemarkChild() {
        return showRemarkChild;
    }

    public void setShowRemarkChild(boolean showRemarkChild) {
        this.showRemarkChild = showRemarkChild;
    }

    /**
     * When true, outputBody skips outputReportFoot entirely.
     */
    public void setOverRideFooter(boolean overRideFooter) {
        this.overRideFooter = overRideFooter;
    }

    public boolean isFit() {
        return fit;
    }

    public void setFit(boolean fit) {
        this.fit = fit;
    }

    public float getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(float imgWidth) {
        this.imgWidth = imgWidth;
    }

    public float getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(float imgHeight) {
        this.imgHeight = imgHeight;
    }

    public float getBodyCellMinimumHeight() {
        return bodyCellMinimumHeight;
    }

    public void setBodyCellMinimumHeight(float bodyCellMinimumHeight) {
        this.bodyCellMinimumHeight = bodyCellMinimumHeight;
    }
}
