/*
 * Drives pages that create or open documents of other modules, checking the returned HTML for
 * expected text. The pages are reached through the test base's sql, get and post helpers. Each
 * test seeds rows with codes built from KEY so runs don't collide, and deletes the documents the
 * page created.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;

/** The pages of other modules' documents that this module's jobs make and then open. */
class CreatedDocumentPagesTest extends ProgramTest {
    /**
     * Base-36, upper-cased nanosecond clock modulo 100000000; since 36^6 exceeds that, KEY is at
     * most six characters, keeping codes such as DA plus KEY short.
     */
    private static final String KEY = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();

    @Test
    void paymentApplyMadeFromThePurchasePlanIsShown() throws Exception {
        String da = "DA" + KEY;
        sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Currency_,Status_) values (?,'DA',?,curdate(),?,'CNY',1)",
                CORP_NO, da, "S" + KEY);
        // One line of 2 at a unit price of 5 gives the amount 10.
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_,OriUP_,OriAmount_) values (?,?,1,?,?,2,5,10)",
                CORP_NO, da, "P" + KEY, "付款品" + KEY);
        String page = post("/forms/TSchPurPlan.createPF", "checkboxName", da + "`1`厂商" + KEY);
        assertTrue(page.contains("生成付款申请单成功") && page.contains("付款品" + KEY) && page.contains(da), page);
        // Headers go first because they are found through the lines' SrcNo_; deleting the lines
        // first would leave no way to find these headers.
        sql("delete from t_ap_cash_apply_h where CorpNo_=? and TBNo_ in (select TBNo_ from t_ap_cash_apply_b where CorpNo_=? and SrcNo_=?)",
                CORP_NO, CORP_NO, da);
        sql("delete from t_ap_cash_apply_b where CorpNo_=? and SrcNo_=?", CORP_NO, da);
    }

    @Test
    void deptNoticeMadeFromAnOrderChangeIsShown() throws Exception {
        String uo = "UO" + KEY;
        // The page reads the document number from this user's FrmTranUO.modify buffer, so the
        // value is stored there and the buffer closed before the request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, USER_CODE, "FrmTranUO.modify")) {
            buff.setValue("tbNo", uo);
        }
        String page = get("/forms/FrmTranUO.createIF");
        // The notice must link back to the order change it was made from.
        assertTrue(page.contains("部门通知单") && page.contains("FrmTranUO.modify?tbNo=" + uo), page);
        sql("delete from t_dept_notice_h where corp_no_=? and src_no_=?", CORP_NO, uo);
    }

    @Test
    void documentQRCodeOpensTheDocumentOfTheCorp() throws Exception {
        String da = "DA" + KEY + "Q";
        sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Currency_,Status_) values (?,'DA',?,curdate(),?,'CNY',0)",
                CORP_NO, da, "S" + KEY);
        // QR payload naming the corp, the document number and the page that opens it.
        String data = "{\"corp_no_\":\"%s\",\"tb_no_\":\"%s\",\"tran_url_\":\"TFrmTranDA.modify\"}";
        sql("insert into t_qrcode (CorpNo_,Code_,Data_,Class_) values (?,?,?,'FrmPhoneVerification')", CORP_NO,
                "Q" + KEY, String.format(data, CORP_NO, da));
        // The same document under another corp's QR code; opening it must give the
        // not-your-document message.
        sql("insert into t_qrcode (CorpNo_,Code_,Data_,Class_) values (?,?,?,'FrmPhoneVerification')", "100002",
                "R" + KEY, String.format(data, "100002", da));
        try {
            String page = get("/forms/FrmPhoneVerification?code=Q" + KEY);
            assertTrue(page.contains("单号：" + da), page);
            page = get("/forms/FrmPhoneVerification?code=R" + KEY);
            assertTrue(page.contains("这不是您的单据"), page);
        } finally {
            // Only the header was inserted for this document, so it is the only row removed.
            sql("delete from PurH where CorpNo_=? and TBNo_=?", CORP_NO, da);
        }
    }

    @Test
    void quickRetailWithoutACustomerGoesBackToTheModuleMenu() throws Exception {
        // Clearing both the corp's and the user's default customer leaves quick retail without a
        // customer; the page must report this and lead back to the retail menu.
        sql("delete from corp_option where CorpNo_=? and Code_='BEDefaultCusCode'", CORP_NO);
        sql("delete from user_option where CorpNo_=? and UserCode_=? and Code_='BEUserDefaultCusCode'", CORP_NO, USER_CODE);
        try {
            String page = get("/forms/TEasyEnrollBE");
            assertTrue(page.contains("您还未设置快速零售客户信息") && page.contains("零售管理"), page);
        } finally {
            get("/forms/TFrmTranBE"); // retail drafts are no longer opened from quick retail
        }
    }
}
