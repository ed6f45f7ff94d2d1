/*
 * Tests picking sheets for picking-machine accounts: the account appears in the page's selector, a
 * PDF export raises the print count, and both remote print actions queue a job that holds the
 * sheet. The fast-print lookup must return one report URL per sheet. sheet() seeds an account
 * together with its warehouse, part, document and picking row. job() reads and then deletes the
 * queued job for a report class, so no job is left for another test. Codes come from a nano-time
 * remainder so runs do not collide.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;

/** The picking sheets by picking-machine account: the accounts are the corp's users of that kind. */
class FrmPrintCWSortingTest extends ProgramTest {

    @Test
    void printingASheetCountsThePrint() throws Exception {
        String account = "PC" + System.nanoTime() % 100000000;
        String tbNo = "BC" + account;
        // The seeded user has AccountType_ 1, the kind the page's account selector is expected to
        // offer as an option.
        sql("insert into userinfo (CorpNo_,Code_,Name_,AccountType_) values (?,?,'拣货机',1)", CORP_NO, account);
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_) values (?,'BC',?,curdate(),'C100002')", CORP_NO, tbNo);
        sql("insert into printcwsorting (CorpNo_,TB_,TBNo_,CusCode_,PrintCWAccount_) values (?,'BC',?,'C100002',?)",
                CORP_NO, tbNo, account);
        String page = get("/forms/FrmPrintCWSorting");
        assertTrue(page.contains("<option value=\"" + account + "\""), page);

        // tbNos pairs document number and account with a URL-encoded backquote (%60); the PDF body
        // is not checked, only that PrintTimes_ becomes 1.
        getBytes("/forms/FrmPrintCWSorting.exportPdf?width=80&tbNos=" + tbNo + "%60" + account);
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select PrintTimes_ from printcwsorting where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
        assertEquals(1, query.openReadonly().getInt("PrintTimes_"));
    }

    /** A sheet with one line of a part in a warehouse of the account; gives its number. */
    private static String sheet(String account) {
        // The account code also serves as warehouse code and as part-code suffix, so the part sits
        // in the account's warehouse and one code keeps all seeded rows apart.
        String tbNo = "BC" + account;
        sql("insert into userinfo (CorpNo_,Code_,Name_,AccountType_) values (?,?,'拣货机',1)", CORP_NO, account);
        sql("insert into stockcwlist (CorpNo_,CWCode_,CWAccount_) values (?,?,?)", CORP_NO, account, account);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,CWCode_) values (?,?,'分拣品',?)", CORP_NO, "P" + account, account);
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_) values (?,'BC',?,curdate(),'C100002')", CORP_NO, tbNo);
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_) values (?,?,1,?,'分拣品',3)", CORP_NO, tbNo, "P" + account);
        sql("insert into printcwsorting (CorpNo_,TB_,TBNo_,CusCode_,PrintCWAccount_) values (?,'BC',?,'C100002',?)",
                CORP_NO, tbNo, account);
        return tbNo;
    }

    /** The print job of the layout holding the sheet, removed once read. */
    private static String job(String rptClass, String tbNo) {
        MysqlQuery job = new MysqlQuery(handle());
        // The LIKE on Data_ finds the job whose JSON contains the document number; %% in the
        // format string yields a literal % on each side.
        job.add("select Data_ from print_job where CorpNo_='%s' and RptClass_='%s' and Data_ like '%%%s%%'", CORP_NO, rptClass, tbNo);
        job.openReadonly();
        // Matching jobs are deleted before the count is asserted, so they are gone even when the
        // assertion fails.
        sql("delete from print_job where CorpNo_=? and RptClass_=? and Data_ like ?", CORP_NO, rptClass, "%" + tbNo + "%");
        // Exactly one job must match; its Data_ is returned as the JSON of the job's data set.
        assertEquals(1, job.size(), tbNo);
        return job.getString("Data_");
    }

    @Test
    void remotePrintOfASheetQueuesItsLines() throws Exception {
        String account = "PR" + System.nanoTime() % 100000000;
        String tbNo = sheet(account);
        TranDocumentFlow.assertShows(get("/forms/FrmPrintCWSorting.sendPrint?tbNos=" + tbNo + "%60" + account), "已发送到打印机");
        // The job's head carries the document number and its body the sheet's line, whose
        // PartCode_ is the seeded "P" + account.
        DataSet data = new DataSet().setJson(job("TRptCWSorting", tbNo));
        assertEquals(tbNo, data.head().getString("TBNo_"), data.json());
        assertEquals("P" + account, data.getString("PartCode_"), data.json());
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select PrintTimes_ from printcwsorting where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
        assertEquals(1, query.openReadonly().getInt("PrintTimes_"));
    }

    @Test
    void fastPrintAnswersAReportUrlASheet() throws Exception {
        DataSet site = new DataSet();
        // The data set's JSON is stored as the fast-print row's Parems_, with the print target in
        // Class_.
        site.append().setValue("Class_", "http://127.0.0.1/print");
        sql("replace into report_fast_print (CorpNo_,ReportClass_,DeviceName_,RptHead_,Parems_) values (?,?,?,?,?)",
                CORP_NO, "TRptCWSorting", "P-FAST", "分拣单", site.json());
        try {
            // Two comma-separated document numbers are asked for; the url field joins one URL per
            // document with '|' in the same order. A missing url field gives an empty array, so
            // the count assertion fails and shows the answer.
            String answer = get("/forms/FrmPrintCWSorting.getUrl?data=BC-F1,BC-F2");
            var json = com.google.gson.JsonParser.parseString(answer).getAsJsonObject();
            String[] urls = json.has("url") ? json.get("url").getAsString().split("\\|") : new String[0];
            assertEquals(2, urls.length, answer);
            assertTrue(urls[0].contains("tbNos=BC-F1") && urls[1].contains("tbNos=BC-F2"), answer);
        } finally {
            // The fast-print setting is removed by corp and report class whether or not the
            // assertions pass.
            sql("delete from report_fast_print where CorpNo_=? and ReportClass_=?", CORP_NO, "TRptCWSorting");
        }
    }

    @Test
    void remoteMergedPrintQueuesTheSheets() throws Exception {
        String account = "PM" + System.nanoTime() % 100000000;
        String tbNo = sheet(account);
        // items joins document number, account and customer code with backquotes and ends with one
        // more backquote.
        TranDocumentFlow.assertShows(post("/forms/FrmPrintCWSorting.sendPrintCW", "items", tbNo + "`" + account + "`C100002`"), "已发送到打印机");
        DataSet data = new DataSet().setJson(job("TRptTranBCCW", tbNo));
        // The merged job holds TotalCount 1 in its head and a Total_ of 3, the quantity of the
        // single seeded line.
        assertEquals(1, data.head().getInt("TotalCount"), data.json());
        assertEquals(3, data.getDouble("Total_"), data.json());
    }
}
