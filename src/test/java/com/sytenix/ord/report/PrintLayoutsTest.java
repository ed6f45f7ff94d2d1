/*
 * Prints report layouts into memory and reads the PDF text back with iText. response() wraps a
 * byte stream in a proxy response. sample() gives a head and two lines: 3×2.5 = 7.5 and 4×1 = 4,
 * an amount total of 11.5 and a quantity total of 7. text() extracts every page. Single tests
 * check chosen layouts, then a scan exports every AbstractTranReport subclass with a (response)
 * constructor. The last tests check page images, a template chosen by id, and two print-service
 * calls whose rows are deleted in finally.
 */
package com.sytenix.ord.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import com.sytenix.ProgramTest;

import com.sytenix.ord.forms.FrmHeaderOC;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.sqlmq.SqlmqConsumer;
import cn.cerc.mis.print.ExportPdf;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.admin.report.AbstractTranReport;

/** The print layouts write a PDF of the document data they are given. */
public class PrintLayoutsTest extends ProgramTest {

    /** A response that keeps what is written to it. */
    static HttpServletResponse response(ByteArrayOutputStream out) {
        // Only write(int) is given, since OutputStream's array writes fall back to it one byte at
        // a time.
        ServletOutputStream stream = new ServletOutputStream() {
            public void write(int b) {
                out.write(b);
            }

            // Always ready, with no listener, since the layouts write in blocking mode.
            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        // getOutputStream returns the buffer stream and every other method returns null. That
        // suits void and object results; a method with a primitive result would throw
        // NullPointerException through the proxy.
        return (HttpServletResponse) Proxy.newProxyInstance(PrintLayoutsTest.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class },
                (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? stream : null);
    }

    static String text(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        StringBuilder text = new StringBuilder();
        // iText numbers pages from 1, and each page's text ends with a newline.
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
        return text.toString();
    }

    static DataSet sample() {
        DataSet ds = new DataSet();
        // TBNo_, QRCode_ and QRUrl_ share one value. tb_no_ carries a separate OS number for
        // layouts that read it.
        ds.head().setValue("TBNo_", "BC2026120001").setValue("TBDate_", "2026-12-12").setValue("CorpName_", "测试公司")
                .setValue("CusName_", "甲客户").setValue("ReportNum_", 1).setValue("OurCorpName_", "测试公司")
                .setValue("SupName_", "乙厂商").setValue("QRCode_", "BC2026120001").setValue("tb_no_", "OS2026120001").setValue("QRUrl_", "BC2026120001")
                .setValue("CorpNo_", CORP_NO);
        ds.append().setValue("It_", 1).setValue("PartCode_", "P001").setValue("Desc_", "螺丝").setValue("Spec_", "M4")
                .setValue("Num_", 3).setValue("Unit_", "个").setValue("OriUP_", 2.5).setValue("OriAmount_", 7.5);
        ds.append().setValue("It_", 2).setValue("PartCode_", "P002").setValue("Desc_", "螺母").setValue("Spec_", "M5")
                .setValue("Num_", 4).setValue("Unit_", "个").setValue("OriUP_", 1).setValue("OriAmount_", 4);
        return ds;
    }

    /**
     * The out argument must be the stream inside the report's response, since the bytes are read
     * from it after the export.
     */
    static byte[] export(AbstractTranReport report, ByteArrayOutputStream out) throws Exception {
        report.export(sample());
        return out.toByteArray();
    }

    @Test
    public void salesLayoutPrintsNumberLinesAndTotals() throws Exception {
        var out = new ByteArrayOutputStream();
        String text = text(export(new TranBC02_L1_Report(response(out)), out));
        assertTrue(text.contains("BC2026120001"), text);
        assertTrue(text.contains("甲客户") && text.contains("螺丝 M4") && text.contains("螺母 M5"), text);
        // 7.5 + 4 = 11.5, and the footer must count one page.
        assertTrue(text.contains("11.5") && text.contains("共1页"), text);
    }

    @Test
    public void purchaseLayoutPrintsNumberLinesAndTotals() throws Exception {
        var out = new ByteArrayOutputStream();
        String text = text(export(new TranABReport_AB06_L2(response(out)), out));
        assertTrue(text.contains("入库单号：BC2026120001"), text);
        assertTrue(text.contains("螺丝") && text.contains("螺母") && text.contains("11.5"), text);
    }

    @Test
    public void returnLayoutPrintsTheAmountTotal() throws Exception {
        var out = new ByteArrayOutputStream();
        String text = text(export(new TranAGReport_AG29_L2(response(out), CORP_NO), out));
        assertTrue(text.contains("汇总") && text.contains("11.5"), text);
    }

    /** The A4 sales slip totals the quantities of its lines. */
    @Test
    public void salesA4LayoutTotalsTheQuantity() throws Exception {
        var out = new ByteArrayOutputStream();
        String text = text(export(new TranBC115_A4_Report(response(out)), out));
        // The quantities 3 + 4 = 7 are printed as 7.0.
        assertTrue(text.contains("汇总： 7.0"), text);
    }

    /** The purchase order header prints the supplier's fax as its fax number. */
    @Test
    public void orderHeaderPrintsTheFax() throws Exception {
        var out = new ByteArrayOutputStream();
        DataSet ds = sample();
        ds.head().setValue("Fax_", "0571-88886666").setValue("SalesName", "王五");
        new com.sytenix.ord.forms.export.TranDA27_A4_Report(response(out)).export(ds);
        assertTrue(text(out.toByteArray()).contains("FAX NO.:0571-88886666"), text(out.toByteArray()));
    }

    /** The BC85 slip header keeps a long settlement line beside the barcode, off its columns. */
    @Test
    public void bc85HeaderKeepsTheSettlementLineOffTheBarcode() throws Exception {
        var out = new ByteArrayOutputStream();
        DataSet ds = sample();
        // A 40-character customer name makes the settlement line long.
        ds.head().setValue("CusName_", "甲".repeat(40));
        new TranBC85_L2_Report(response(out)).export(ds);
        List<String> settlement = new ArrayList<>();
        // A one-element array, because the anonymous listener cannot assign to a local variable.
        float[] barcodeX = new float[1];
        // On page 1, it records where the barcode text starts and where each chunk of the long
        // name ends.
        new PdfReaderContentParser(new PdfReader(out.toByteArray())).processContent(1, new RenderListener() {
            public void renderText(TextRenderInfo info) {
                if (info.getText().equals("BC2026120001"))
                    barcodeX[0] = info.getBaseline().getStartPoint().get(0);
                if (info.getText().contains("甲甲"))
                    settlement.add(info.getBaseline().getEndPoint().get(0) + " " + info.getText());
            }

            public void renderImage(ImageRenderInfo info) {
            }

            public void beginTextBlock() {
            }

            public void endTextBlock() {
            }
        });
        assertFalse(settlement.isEmpty());
        for (String line : settlement)
            assertTrue(Float.parseFloat(line.split(" ")[0]) < barcodeX[0], barcodeX[0] + ": " + line);
    }

    /** Every layout with a (response) constructor writes a readable PDF of the sample document. */
    @Test
    public void everyLayoutWritesPdf() throws Exception {
        // With false, the default component filters are off, so only the AbstractTranReport type
        // filter selects classes.
        var scan = new ClassPathScanningCandidateComponentProvider(false);
        scan.addIncludeFilter(new AssignableTypeFilter(AbstractTranReport.class));
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (BeanDefinition bean : scan.findCandidateComponents("com.sytenix")) {
            Class<?> clazz = Class.forName(bean.getBeanClassName());
            // Layouts lacking a public constructor that takes just an HttpServletResponse are
            // skipped.
            if (Arrays.stream(clazz.getConstructors()).noneMatch(c -> Arrays.equals(c.getParameterTypes(),
                    new Class<?>[] { HttpServletResponse.class })))
                continue;
            var out = new ByteArrayOutputStream();
            try {
                var report = (AbstractTranReport) clazz.getConstructor(HttpServletResponse.class)
                        .newInstance(response(out));
                // layouts printing several documents at once are given a list of one
                for (var method : clazz.getMethods()) {
                    if (method.getName().equals("setList"))
                        method.invoke(report, new ArrayList<>(List.of(sample())));
                    if (method.getName().equals("init") && method.getParameterCount() == 1
                            && method.getParameterTypes()[0] == String.class)
                        method.invoke(report, CORP_NO);
                }
                text(export(report, out));
                count++;
            } catch (Exception | Error e) {
                failed.add(clazz.getSimpleName() + ": " + e);
            }
        }
        assertEquals(List.of(), failed);
        // The count shows that the scan really found and exported layouts.
        assertTrue(count > 100, "layouts: " + count);
    }

    /** The images a page shows are served at the addresses it gives them. */
    @Test
    public void pageImagesAreServed() throws Exception {
        // Takes the first PNG under /images/ that the approval page links.
        Matcher src = Pattern.compile("<img src=\"(/images/\\w+\\.png)\"").matcher(get("/forms/TFrmApprovalDA"));
        assertTrue(src.find());
        // Bytes 1 to 3 of a PNG file spell "PNG".
        assertEquals("PNG", new String(getBytes(src.group(1)), 1, 3, StandardCharsets.US_ASCII));
    }

    /** A template chosen by its id prints the document given to it. */
    @Test
    public void templateByIdPrintsDocument() throws Exception {
        var out = new ByteArrayOutputStream();
        ExportPdf export = new ExportPdf(handle(), response(out));
        export.setTemplateId("FrmMonitorOC.exportPdf");
        // The header and footer are set on the template before its data set and the export.
        export.getTemplate().setHeaderFooter(new FrmHeaderOC(export.getTemplate()));
        export.getTemplate().setDataSet(sample());
        export.export();
        String text = text(out.toByteArray());
        assertTrue(text.contains("螺丝 M4") && text.contains("螺母 M5") && text.contains("11.5"), text);
    }

    /** A sales document printed twice keeps the QR code it was given, so scanning it finds the document. */
    @Test
    public void salesPrintedTwiceKeepsAQRCodeThatIsFound() throws Exception {
        String tbNo = "SA" + System.nanoTime() % 100000000L;
        // the downstream corp chosen: this corp itself
        int added = sql("insert into corp_option (CorpNo_,Code_,Value_) values (?,'SADefaultCusCorpNo',?) "
                + "on duplicate key update Value_=values(Value_)", CORP_NO, CORP_NO);
        sql("insert into transah (CorpNo_,TBNo_,SupCorpNo_) values (?,?,?)", CORP_NO, tbNo, CORP_NO);
        String code = "";
        try {
            DataSet in = new DataSet();
            in.head().setValue("RptClass_", "TRptTranSA").setValue("TBNo_", tbNo);
            assertTrue(service("SvrRemotePrint.print", in).isOk());
            // The second print must keep the QR code stored by the first.
            assertTrue(service("SvrRemotePrint.print", in).isOk());
            MysqlQuery head = new MysqlQuery(handle());
            head.add("select QRCode_ from transah where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
            code = head.openReadonly().getString("QRCode_");
            String page = get("/forms/FrmTranSADecoder?code=" + code);
            // The decoder page must know the stored code.
            assertFalse(code.isEmpty() || page.contains("二维码不存在"), code + ": " + page);
        } finally {
            sql("delete from t_qrcode where Code_ like ?", code + "%");
            sql("delete from print_job where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from transah where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            if (added > 0)
                sql("delete from corp_option where CorpNo_=? and Code_='SADefaultCusCorpNo'", CORP_NO);
        }
    }

    /** A consignment sale (OS) printed counts the print in its own table's print_times_. */
    @Test
    public void consignmentSalePrintIsCounted() throws Exception {
        String osNo = "OS" + System.nanoTime() % 100000000L;
        sql("insert into outbound_h (corp_no_,tb_no_,tb_date_,status_) values (?,?,now(),1)", CORP_NO, osNo);
        try {
            DataSet in = new DataSet();
            in.head().setValue("RptClass_", "TRptTranOS").setValue("TBNo_", osNo);
            assertTrue(service("SvrRemotePrint.print", in).isOk());
            // Running the queued messages applies the print count before it is read.
            SpringBean.get(SqlmqConsumer.class).runAll();
            MysqlQuery head = new MysqlQuery(handle());
            head.add("select print_times_ from outbound_h where corp_no_='%s' and tb_no_='%s'", CORP_NO, osNo);
            assertEquals(1, head.openReadonly().getInt("print_times_"));
        } finally {
            sql("delete from print_job where CorpNo_=? and TBNo_=?", CORP_NO, osNo);
            sql("delete from outbound_h where corp_no_=? and tb_no_=?", CORP_NO, osNo);
        }
    }
}
