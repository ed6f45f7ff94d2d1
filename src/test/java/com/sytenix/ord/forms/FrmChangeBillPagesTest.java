package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sytenix.ProgramTest;

/** The change-document, outsourcing, inquiry and commission pages open and search as a user does. */
class FrmChangeBillPagesTest extends ProgramTest {

    @ParameterizedTest
    @ValueSource(strings = { "FrmTranUB", "FrmTranUD", "FrmTranUO", "FrmTranDB", "FrmTranDB.purLog",
            "FrmSearchSalesCommission", "FrmSearchSalesCommission.set" })
    void opensAndSearches(String form) throws Exception {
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
            if (added > 0)
                sql("delete from corp_option where CorpNo_=? and Code_='SADefaultCusCorpNo'", CORP_NO);
        }
    }

    @Test
    void phoneVerificationAsksTheSupplierCheckCode() throws Exception {
        String code = "T" + System.nanoTime();
        String tbNo = "DA" + code.substring(code.length() - 10);
        sql("insert into t_qrcode (CorpNo_,Code_,Data_) values (?,?,?)", CORP_NO, code,
                "{\"corp_no_\":\"" + CORP_NO + "\",\"tb_no_\":\"" + tbNo + "\"}");
        sql("insert into PurH (CorpNo_,TBNo_,TBDate_,SupCode_) values (?,?,curdate(),?)", CORP_NO, tbNo, "SVT1");
        sql("insert into supinfo (CorpNo_,Code_,ShortName_,PurCheckCode_) values (?,?,?,?)", CORP_NO, "SVT1", "T",
                "pw1");
        get("/logout"); // a visitor who scanned the code, not signed in
        try {
            String page = get("/forms/FrmPhoneVerification?code=" + code);
            assertTrue(page.contains("purPassword"), page);
            String wrong = post("/forms/FrmPhoneVerification?code=" + code, "purPassword", "x", "confirm", "submit");
            assertTrue(wrong.contains("不一致"), wrong);
        } finally {
            post("/login", "corpNo", CORP_NO, "userCode", USER_CODE);
            sql("delete from t_qrcode where Code_=?", code);
            sql("delete from PurH where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from supinfo where CorpNo_=? and Code_=?", CORP_NO, "SVT1");
        }
    }
}
