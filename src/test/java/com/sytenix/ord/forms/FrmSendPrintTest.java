/*
 * Presses the print button of order, sale and requisition pages and checks that a print job with
 * the document's lines is queued. print() requests sendPrint, checks the returned page shows the
 * message, reads and deletes the job for that document, and returns the job's data set. The order
 * and the sale are each created, saved with two lines and confirmed, then printed with status 1.
 * The requisition is filled through its head and product pages and printed with status 0.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;

/** The print button of a document page (sendPrint, then FrmSendPrint) queues a print job of the document's lines. */
class FrmSendPrintTest extends TranPageTest {

    /** Presses the print button; asserts the page went back to the document with the message, and gives the job's lines. */
    private static DataSet print(String form, String tbNo, int status, String rptClass) throws Exception {
        // The type, class, service and key parameters are sent empty.
        String html = get("/forms/" + form + ".sendPrint?status=" + status + "&tbNo=" + tbNo + "&printClassName="
                + rptClass + "&type=&class=&service=&key=");
        TranDocumentFlow.assertShows(html, "已发送到打印机");
        MysqlQuery job = new MysqlQuery(handle());
        job.add("select Data_ from print_job where CorpNo_='%s' and RptClass_='%s' and TBNo_='%s'", CORP_NO, rptClass, tbNo);
        job.openReadonly();
        // The job is deleted before its count is asserted, so a failing count still leaves no job
        // behind.
        sql("delete from print_job where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        assertEquals(1, job.size(), tbNo);
        return new DataSet().setJson(job.getString("Data_"));
    }

    @Test
    void printOfOrderSaleAndRequisitionHoldsTheirLines() throws Exception {
        for (String form : new String[] { "TFrmTranOD", "TFrmTranBC" }) {
            TranDocumentFlow flow = new TranDocumentFlow(form);
            String tbNo = flow.create(cus());
            flow.addLines(part(1), part(2));
            // The form's last two letters give the document type (TFrmTranOD gives OD), used for
            // the download service and the report class names.
            String tb = form.substring(form.length() - 2);
            TranDocumentFlow.assertSaved(flow.save(tbNo, flow.lines(tbNo, "TAppTran" + tb + ".download"), 2, 3));
            flow.confirm(tbNo);
            DataSet lines = print(form, tbNo, 1, "TRptTran" + tb);
            assertEquals(2, lines.size(), lines.json());
            assertTrue(lines.locate("PartCode_", part(2)), lines.json());
        }

        // The requisition number is the first FA-prefixed value on the new head page, and that
        // document is the one printed.
        Matcher m = Pattern.compile("value=\"(FA[0-9]+)\"").matcher(get("/forms/FrmTranFA.appendHead?deptCode=D" + KEY));
        assertTrue(m.find());
        TranDocumentFlow.assertShows(post("/forms/FrmTranFA.selectProduct", "partCode", part(1), "partCode", part(2)), "添加成功");
        DataSet lines = print("FrmTranFA", m.group(1), 0, "TRptTranFA");
        assertEquals(2, lines.size(), lines.json());
    }
}
