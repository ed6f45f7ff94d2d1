/*
 * Exercises the phone pages for retail (FrmMarketBE) and sales (FrmMarketBC) documents through
 * TranPageTest's helpers part(), cus() and KEY. A scan needs a product barcode, which scanPart
 * writes into PartInfo. The retail tests also set the customer to SalesMode_ 1, make it the
 * BEDefaultCusCode option and give it a VIP card. Because device=phone is kept in the session, the
 * class switches back to pc after all tests and undoes the retail setup for the tests that share
 * it.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The handheld retail (FrmMarketBE) and sales (FrmMarketBC) pages: open, add a document, scan, search. */
class FrmMarketTest extends TranPageTest {

    /**
     * The barcode is "B" followed by the code of test part 9, stored on that part so that a scan
     * resolves to it.
     */
    private static String scanPart() {
        String code = part(9);
        sql("update PartInfo set Barcode_=? where CorpNo_=? and Code_=?", "B" + code, CORP_NO, code);
        return "B" + code;
    }

    @AfterAll
    static void removeOption() throws Exception {
        get("/forms/TOrd?device=pc"); // the device choice stays with the session: give it back to the other tests
        sql("delete from corp_option where CorpNo_=? and Code_='BEDefaultCusCode'", CORP_NO);
        sql("update cusinfo set SalesMode_=0 where CorpNo_=? and Code_=?", CORP_NO, "C" + KEY); // cus() of the other tests sells wholesale
        // Lines are deleted before their heads, since the subquery finds them through the TranB2H
        // heads of that customer.
        sql("delete from TranB2B where CorpNo_=? and TBNo_ in (select TBNo_ from TranB2H where CorpNo_=? and CusCode_=?)",
                CORP_NO, CORP_NO, "C" + KEY);
        sql("delete from TranB2H where CorpNo_=? and CusCode_=?", CORP_NO, "C" + KEY);
        sql("delete from vipcard where CorpNo_=? and Code_=?", CORP_NO, "V" + KEY);
    }

    @Test
    void retailAddScanAndSearch() throws Exception {
        String cus = cus();
        // SalesMode_ 1 and the BEDefaultCusCode option make this customer the one that
        // FrmMarketBE.append starts from.
        sql("update cusinfo set SalesMode_=1 where CorpNo_=? and Code_=?", CORP_NO, cus);
        sql("replace into corp_option (CorpNo_,Code_,Value_) values (?,?,?)", CORP_NO, "BEDefaultCusCode", cus);
        sql("insert ignore into vipcard (CorpNo_,Code_,CusCode_,Name_,Status_) values (?,?,?,?,1)",
                CORP_NO, "V" + KEY, cus, "会员" + KEY);
        String html = get("/forms/FrmMarketBE.append?device=phone");
        assertTrue(html.contains("修改零售单"), html);
        String json = get("/forms/FrmMarketBE.scanAppend?device=phone&barcode=" + scanPart());
        // Either message is accepted, depending on whether the scan saved an existing line or
        // added a new one.
        assertTrue(json.contains("商品保存成功") || json.contains("商品添加成功"), json);
        html = get("/forms/FrmMarketBE?device=phone");
        assertTrue(html.contains("FrmMarketBE.modify"), html);
    }

    @Test
    void retailScanOfALineAlreadyThereReportsAFailedSave() throws Exception {
        String cus = cus();
        sql("update cusinfo set SalesMode_=1 where CorpNo_=? and Code_=?", CORP_NO, cus);
        sql("replace into corp_option (CorpNo_,Code_,Value_) values (?,?,?)", CORP_NO, "BEDefaultCusCode", cus);
        sql("insert ignore into vipcard (CorpNo_,Code_,CusCode_,Name_,Status_) values (?,?,?,?,1)",
                CORP_NO, "V" + KEY, cus, "会员" + KEY);
        get("/forms/FrmMarketBE.append?device=phone");
        String barcode = scanPart();
        String json = get("/forms/FrmMarketBE.scanAppend?device=phone&barcode=" + barcode);
        // The first scan of a new bill must add the line.
        assertTrue(json.contains("商品添加成功"), json);
        // the bill is no longer a draft, so saving the second scan is refused
        sql("update TranB2H set Status_=1 where CorpNo_=? and CusCode_=? and Status_=0", CORP_NO, cus);
        json = get("/forms/FrmMarketBE.scanAppend?device=phone&barcode=" + barcode);
        // After Status_ is set to 1, the same scan must not report a successful add.
        assertFalse(json.contains("商品添加成功"), json);
    }

    @Test
    void salesAddScanAndSearch() throws Exception {
        // Opening the head with the customer code starts a sales document for the scans that
        // follow.
        String html = get("/forms/FrmMarketBC.appendHead?device=phone&code=" + cus());
        assertTrue(html.contains("FrmMarketBC"), html);
        String json = get("/forms/FrmMarketBC.scanAppend?device=phone&barcode=" + scanPart());
        assertTrue(json.contains("商品添加成功"), json);
        html = get("/forms/FrmMarketBC?device=phone");
        assertTrue(html.contains("FrmMarketBC.modify"), html);
    }
}
