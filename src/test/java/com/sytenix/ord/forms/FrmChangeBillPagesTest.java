/*
 * Drives the change-document, inquiry, verification and material pages over HTTP through
 * ProgramTest's get, post and service helpers, and checks the outcome in the database with
 * MysqlQuery. Each test inserts its own rows with keys taken from System.nanoTime, so runs do not
 * collide, and removes them in a finally block even when an assertion fails. The duplicate-line
 * tests post appendHead first, because appendBody adds to the change document that the head call
 * opened in the session.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;

/** The change-document, outsourcing, inquiry and commission pages open and search as a user does. */
class FrmChangeBillPagesTest extends ProgramTest {

    /**
     * Each name runs as its own case. A name with a dot, such as FrmTranDB.purLog, addresses one
     * method of the page rather than its default view.
     */
    @ParameterizedTest
    @ValueSource(strings = { "FrmTranUB", "FrmTranUD", "FrmTranUO", "FrmTranDB", "FrmTranDB.purLog",
            "FrmSearchSalesCommission", "FrmSearchSalesCommission.set" })
    void opensAndSearches(String form) throws Exception {
        // A page counts as rendered when its HTML holds the class="main" element; the next line
        // posts submit=search the way the search button does.
        assertTrue(get("/forms/" + form).contains("class=\"main\""), form);
        assertTrue(post("/forms/" + form, "submit", "search").contains("class=\"main\""), form + " search");
    }

    @Test
    void supplierOpensTheInquiriesOfItsCustomer() throws Exception {
        // the downstream corp chosen: this corp itself
        int added = sql("insert ignore into corp_option (CorpNo_,Code_,Value_) values (?,'SADefaultCusCorpNo',?)",
                CORP_NO, CORP_NO);
        try {
            String page = post("/forms/FrmCheckCusXJ", "submit", "search");
            assertTrue(page.contains("class=\"main\""), page);
        } finally {
            // insert ignore returns 0 when the option already existed, so only a row this test
            // created is removed and an existing setting survives.
            if (added > 0)
                sql("delete from corp_option where CorpNo_=? and Code_='SADefaultCusCorpNo'", CORP_NO);
        }
    }

    @Test
    void phoneVerificationAsksTheSupplierCheckCode() throws Exception {
        // The QR code and the purchase number come from one clock reading: for code
        // "T123456789012345", substring(6) gives tbNo "DA6789012345".
        String code = "T" + System.nanoTime();
        String tbNo = "DA" + code.substring(code.length() - 10);
        // Data_ holds the JSON that points the scanned code at this corp and purchase document.
        sql("insert into t_qrcode (CorpNo_,Code_,Data_) values (?,?,?)", CORP_NO, code,
                "{\"corp_no_\":\"" + CORP_NO + "\",\"tb_no_\":\"" + tbNo + "\"}");
        sql("insert into PurH (CorpNo_,TBNo_,TBDate_,SupCode_) values (?,?,curdate(),?)", CORP_NO, tbNo, "SVT1");
        sql("insert into supinfo (CorpNo_,Code_,ShortName_,PurCheckCode_) values (?,?,?,?)", CORP_NO, "SVT1", "T",
                "pw1");
        get("/logout"); // a visitor who scanned the code, not signed in
        try {
            // After the logout above, the page must ask for the supplier's check code (field
            // purPassword) rather than a login.
            String page = get("/forms/FrmPhoneVerification?code=" + code);
            assertTrue(page.contains("purPassword"), page);
            // "x" differs from the stored check code pw1, so the reply must report the mismatch
            // (不一致).
            String wrong = post("/forms/FrmPhoneVerification?code=" + code, "purPassword", "x", "confirm", "submit");
            assertTrue(wrong.contains("不一致"), wrong);
        } finally {
            // Signing in again comes first, so later tests in this session run as the test user
            // again.
            post("/login", "corpNo", CORP_NO, "userCode", USER_CODE);
            sql("delete from t_qrcode where Code_=?", code);
            sql("delete from PurH where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from supinfo where CorpNo_=? and Code_=?", CORP_NO, "SVT1");
        }
    }

    @Test
    void purchaseChangeOfAnOrderLineIsConfirmed() throws Exception {
        // The key is nanoTime modulo 10^8, at most eight digits; 1234567890123 gives "67890123",
        // hence daNo "DA67890123" and sup "SUD67890123".
        String key = String.valueOf(System.nanoTime() % 100000000L), daNo = "DA" + key, sup = "SUD" + key;
        // The order is stored as type DA with Status_ 1 and Final_ 1, so it counts as an effective
        // order that a change can refer to.
        sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_,Final_) values (?,'DA',?,now(),?,1,1)", CORP_NO,
                daNo, sup);
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_,Final_) values (?,?,1,'PUD1',2,5,10,1)",
                CORP_NO, daNo);
        // udNo stays null when appendHead returns no UD number; the header delete by sup_code_
        // below still removes any head that was created.
        String udNo = null;
        try {
            // the new change document opens on FrmTranUD.modify
            Matcher head = Pattern.compile("name=\"tb_no_\" value=\"(UD\\d+)\"")
                    .matcher(post("/forms/FrmTranUD.appendHead", "code", sup));
            // The regex captures "UD" plus digits from the hidden tb_no_ input of the new head's
            // page.
            assertTrue(head.find());
            udNo = head.group(1);
            // checkBoxName is the order number, a backtick, then the line number, for example
            // "DA67890123`1".
            post("/forms/FrmTranUD.appendBody", "checkBoxName", daNo + "`1");
            // confirmed as a change (修改) of the order line
            String page = post("/forms/FrmTranUD.modify", "tbNo", udNo, "status", "1");
            // Both the success message and a table cell reading 修改 must appear, which shows that
            // the line was confirmed as a change.
            assertTrue(page.contains("单据生效成功") && page.contains(">修改</td>"), page);
        } finally {
            sql("delete from t_pur_change_b where corp_no_=? and tb_no_=?", CORP_NO, udNo);
            // Heads are deleted by supplier, since sup is unique to this run and covers the case
            // where udNo stayed null.
            sql("delete from t_pur_change_h where corp_no_=? and sup_code_=?", CORP_NO, sup);
            sql("delete from PurB where CorpNo_=? and TBNo_=?", CORP_NO, daNo);
            sql("delete from PurH where CorpNo_=? and TBNo_=?", CORP_NO, daNo);
        }
    }

    @Test
    void purchaseLineAddedTwiceToAChangeKeepsTheOrderQuantity() throws Exception {
        // sup keeps the key without its first three digits: "67890123" gives "SUE90123".
        String key = String.valueOf(System.nanoTime() % 100000000L), daNo = "DA" + key, sup = "SUE" + key.substring(3);
        sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_,Final_) values (?,'DA',?,now(),?,1,1)", CORP_NO,
                daNo, sup);
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_,Final_) values (?,?,1,'PUD2',3,5,15,1)",
                CORP_NO, daNo);
        try {
            post("/forms/FrmTranUD.appendHead", "code", sup);
            // the user picks the same order line again
            post("/forms/FrmTranUD.appendBody", "checkBoxName", daNo + "`1");
            // The same line is posted a second time; the assertions require one change line with
            // num_ 3, the order quantity, not two lines or 6.
            post("/forms/FrmTranUD.appendBody", "checkBoxName", daNo + "`1");
            MysqlQuery query = new MysqlQuery(handle());
            query.add("select b.num_ from t_pur_change_b b inner join t_pur_change_h h on h.corp_no_=b.corp_no_ "
                    + "and h.tb_no_=b.tb_no_ where h.corp_no_='%s' and h.sup_code_='%s'", CORP_NO, sup);
            query.open();
            assertEquals(1, query.size());
            assertEquals(3, query.getDouble("num_"));
        } finally {
            sql("delete b from t_pur_change_b b inner join t_pur_change_h h on h.corp_no_=b.corp_no_ and "
                    + "h.tb_no_=b.tb_no_ where h.corp_no_=? and h.sup_code_=?", CORP_NO, sup);
            sql("delete from t_pur_change_h where corp_no_=? and sup_code_=?", CORP_NO, sup);
            sql("delete from PurB where CorpNo_=? and TBNo_=?", CORP_NO, daNo);
            sql("delete from PurH where CorpNo_=? and TBNo_=?", CORP_NO, daNo);
        }
    }

    @Test
    void saleLineAddedTwiceToAChangeKeepsTheSoldQuantity() throws Exception {
        String key = String.valueOf(System.nanoTime() % 100000000L), bcNo = "BC" + key, cus = "CUB" + key.substring(3);
        // Unlike the purchase case, this test inserts its own customer and deletes it last in the
        // finally block.
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_) values (?,?,?,?)", CORP_NO, cus, cus, cus);
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_) values (?,'BC',?,now(),?,1,1)", CORP_NO,
                bcNo, cus);
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_,Final_) values (?,?,1,'PUB1',3,5,15,1)",
                CORP_NO, bcNo);
        try {
            post("/forms/FrmTranUB.appendHead", "code", cus);
            // the user picks the same sale line again
            post("/forms/FrmTranUB.appendBody", "checkBoxName", bcNo + "`1");
            post("/forms/FrmTranUB.appendBody", "checkBoxName", bcNo + "`1");
            MysqlQuery query = new MysqlQuery(handle());
            query.add("select b.num_ from t_tranb1_change_b b inner join t_tranb1_change_h h on h.corp_no_=b.corp_no_ "
                    + "and h.tb_no_=b.tb_no_ where h.corp_no_='%s' and h.cus_code_='%s'", CORP_NO, cus);
            query.open();
            assertEquals(1, query.size());
            assertEquals(3, query.getDouble("num_"));
        } finally {
            sql("delete b from t_tranb1_change_b b inner join t_tranb1_change_h h on h.corp_no_=b.corp_no_ and "
                    + "h.tb_no_=b.tb_no_ where h.corp_no_=? and h.cus_code_=?", CORP_NO, cus);
            sql("delete from t_tranb1_change_h where corp_no_=? and cus_code_=?", CORP_NO, cus);
            sql("delete from TranB1B where CorpNo_=? and TBNo_=?", CORP_NO, bcNo);
            sql("delete from TranB1H where CorpNo_=? and TBNo_=?", CORP_NO, bcNo);
            sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, cus);
        }
    }

    @Test
    void materialsAChangeAddsToAnOrderAreKeptUnderTheOrder() throws Exception {
        String ordNo = "OD" + System.nanoTime() % 100000000L;
        DataSet dataIn = new DataSet();
        for (String part : new String[] { "PUM1", "PUM2" })
            dataIn.append().setValue("PartCode_", part).setValue("OrdNo_", ordNo).setValue("OrdIt_", 1)
                    .setValue("NeedNum_", 2).setValue("Type_", 1);
        try {
            // out.message() is the assertion text, so a refusal from the service shows its own
            // reason.
            DataSet out = service("SvrTranUO.appendMakeListB", dataIn);
            assertTrue(out.isOk(), out.message());
            MysqlQuery query = new MysqlQuery(handle());
            // The rows are looked up with the order number as TBNo_, so both materials must be
            // stored under that order.
            query.add("select It_ from MakeListB where CorpNo_='%s' and TBNo_='%s'", CORP_NO, ordNo);
            query.open();
            assertEquals(2, query.size());
        } finally {
            // Cleanup deletes by OrdNo_ and also removes the PartStock rows of the two parts.
            sql("delete from MakeListB where OrdNo_=?", ordNo);
            sql("delete from PartStock where CorpNo_=? and Code_ in ('PUM1','PUM2')", CORP_NO);
        }
    }
}
