/*
 * Fetches report pages as PDFs, extracts their text with PrintLayoutsTest.text, and checks that a
 * document or the service's refusal is printed. Tests that need a data service check for its bean
 * with assumeTrue, so they are skipped rather than failed when the service is absent. The document
 * tests insert a header and one line of 3 at 2.5, which is 7.5, then delete them in a finally
 * block. The customer, supplier and part rows are upserted and kept.
 */
package com.sytenix.ord.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;

/** The report pages stream the PDF of a document in the DB, or of the service's message. */
public class ReportPagesTest extends ProgramTest {

    /** A number the service refuses gives a PDF of the service's message instead of the layout. */
    @Test
    public void refusedNumberGivesMessagePdf() throws Exception {
        // An empty number is refused. The expected text is the service's empty-number message when
        // its bean exists, and the not-found message otherwise.
        String bc = PrintLayoutsTest.text(getBytes("/forms/FrmBCReport.exportBC02_L1?tbNo="));
        assertTrue(bc.contains(Application.containsBean("TAppTranBC") ? "销售单号不允许为空" : "找不到服务"), bc);
        // The layout's title must be absent, which shows the message was printed instead of the
        // layout.
        assertFalse(bc.contains("出货单"), bc);
        String ab = PrintLayoutsTest.text(getBytes("/forms/FrmABReport.exportPDF_AB06_L2?tbNo="));
        assertTrue(ab.contains(Application.containsBean("TAppTranAB") ? "单号不允许为空" : "找不到服务"), ab);
        assertFalse(ab.contains("入库单号"), ab);
    }

    /** A sales document in the DB printed by its report page (when the report-data service can read it). */
    @Test
    public void salesReportPagePrintsDocument() throws Exception {
        assumeTrue(Application.containsBean("TAppTranBC"));
        // The last five digits of the clock vary the number between runs.
        String tbNo = "BC-RPT-" + System.currentTimeMillis() % 100000;
        // The no-op update on a duplicate key keeps an existing row and lets the insert succeed
        // again on reruns.
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_) values (?,?,?,?) on duplicate key update Name_=Name_",
                CORP_NO, "C-RPT-1", "报表客户", "报表客户");
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,?,?,?,?) on duplicate key update Desc_=Desc_",
                CORP_NO, "P-RPT-1", "报表螺丝", "M4", "个");
        // The header total of 7.5 equals the line's 3 times 2.5.
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,TOriAmount_,Final_,Status_) values (?,'BC',?,now(),?,7.5,1,1)",
                CORP_NO, tbNo, "C-RPT-1");
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_) values (?,?,1,?,?,?,?,3,2.5,7.5)",
                CORP_NO, tbNo, "P-RPT-1", "报表螺丝", "M4", "个");
        try {
            DataSet data = new DataSet();
            data.head().setValue("TBNo_", tbNo);
            // The test is skipped if the data service cannot read the document, since the page
            // would then print a message.
            assumeTrue(service("TAppTranBC.GetReportData1", data).isOk(), "the report-data service gives the document");
            String text = PrintLayoutsTest.text(getBytes("/forms/FrmBCReport.exportBC02_L1?tbNo=" + tbNo));
            // The description and the spec are expected together with one space between them.
            assertTrue(text.contains(tbNo) && text.contains("报表螺丝 M4") && text.contains("7.5"), text);
        } finally {
            sql("delete from TranB1B where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from TranB1H where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        }
    }

    /** A purchase receipt in the DB printed by its report page (when the report-data service can read it). */
    @Test
    public void purchaseReportPagePrintsDocument() throws Exception {
        assumeTrue(Application.containsBean("TAppTranAB"));
        // The receipt lines table may not exist, so information_schema is checked first, comparing
        // names in lower case.
        MysqlQuery table = new MysqlQuery(handle());
        table.add("select table_name from information_schema.tables");
        table.add("where table_schema=database() and lower(table_name)='trana2b'");
        assumeTrue(!table.openReadonly().eof(), "table TranA2B is there");
        String tbNo = "AB-RPT-" + System.currentTimeMillis() % 100000;
        sql("insert into supinfo (CorpNo_,Code_,ShortName_,Name_) values (?,?,?,?) on duplicate key update Name_=Name_",
                CORP_NO, "S-RPT-1", "报表厂商", "报表厂商");
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,?,?,?,?) on duplicate key update Desc_=Desc_",
                CORP_NO, "P-RPT-1", "报表螺丝", "M4", "个");
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,TOriAmount_,Final_,Status_) values (?,'AB',?,now(),?,7.5,1,1)",
                CORP_NO, tbNo, "S-RPT-1");
        sql("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_) values (?,?,1,?,?,?,?,3,2.5,7.5)",
                CORP_NO, tbNo, "P-RPT-1", "报表螺丝", "M4", "个");
        try {
            DataSet data = new DataSet();
            data.head().setValue("TBNo_", tbNo);
            assumeTrue(service("TAppTranAB.GetDetailData1", data).isOk(), "the report-data service gives the document");
            String text = PrintLayoutsTest.text(getBytes("/forms/FrmABReport.exportPDF_AB06_L2?tbNo=" + tbNo));
            // The receipt layout prints its number after its label.
            assertTrue(text.contains("入库单号：" + tbNo) && text.contains("报表螺丝") && text.contains("7.5"), text);
        } finally {
            // Lines are deleted before their header.
            sql("delete from TranA2B where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from TranA2H where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        }
    }
}
