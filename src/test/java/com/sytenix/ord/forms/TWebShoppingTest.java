/*
 * Scanning a barcode on TWebScanBarcode adds the product to the draft that ShoppingImpl holds for
 * the session. A retail draft gets a line of quantity 1, and a stock count draft gets a line whose
 * NewStock_ is the quantity posted next. Each test writes its draft's type and number into
 * ShoppingImpl before scanning, then reads the rows from the database and the count back from
 * ShoppingImpl. The finally blocks delete the document rows even when an assertion fails.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;

/** A scanned product goes into the retail draft of the user's cart, or is counted on a stock count draft. */
class TWebShoppingTest extends ProgramTest {

    @Test
    void scannedProductIsAddedToTheDraft() throws Exception {
        // Unique per run. The code serves as customer, card and product code, and "69" + code is
        // the barcode.
        String code = "W" + (System.nanoTime() % 100000000L);
        sql("insert ignore into StockCWList (CorpNo_,CWCode_) values (?,?)", CORP_NO, "仓库");
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_,SalesMode_) values (?,?,?,?,?,?,1)",
                CORP_NO, code, "零售客户", "零售客户", "CNY", "");
        sql("insert into vipcard (CorpNo_,Code_,CusCode_,Name_,Phone_,Status_) values (?,?,?,?,?,1)",
                CORP_NO, code, code, "会员", "13800000002");
        // the corp's walk-in customer, whose member card a retail draft is read with
        sql("delete from corp_option where CorpNo_=? and Code_='BEDefaultCusCode'", CORP_NO);
        sql("insert into corp_option (CorpNo_,Code_,Value_) values (?,'BEDefaultCusCode',?)", CORP_NO, code);
        // The product's barcode is what the scan posts. Its description "扫" + code is what the
        // page must show.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Barcode_,ListUP_,OutUP_) values (?,?,?,'规','个',?,9,9)",
                CORP_NO, code, "扫" + code, "69" + code);
        DataSet in = new DataSet();
        in.head().setValue("TBDate_", new FastDate().getDate()).setValue("CusCode_", code).setValue("CardNo_", code)
                .setValue("WHCode_", "仓库")
                .setValue("Currency_", "CNY").setValue("ExRate_", 1);
        DataSet out = service("TAppTranBE.append", in);
        assertTrue(out.isOk(), out.json());
        String tbNo = out.head().getString("TBNo_");
        try {
            ShoppingImpl shop = SpringBean.get(ShoppingImpl.class);
            shop.setSession(handle().getSession());
            // Makes the new retail document the session's current BE draft, starting at 0. Without
            // this, the scan has no draft to add to.
            shop.write(TBType.BE, tbNo, 0);
            String page = post("/forms/TWebScanBarcode", "submit", "1", "barcode", "69" + code);
            assertTrue(page.contains("扫" + code), page);

            MysqlQuery lines = new MysqlQuery(handle());
            lines.add("select PartCode_,Num_ from TranB2B where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
            lines.openReadonly();
            // Exactly one line with quantity 1: a single scan adds one piece.
            assertEquals(1, lines.size(), page);
            assertEquals(code, lines.getString("PartCode_"));
            assertEquals(1, lines.getDouble("Num_"));
            // The draft held in ShoppingImpl counts the same one line.
            assertEquals(1, shop.read(TBType.BE).getNum());
        } finally {
            // Lines are removed before the header. The option row is deleted only if it still
            // names this test's customer.
            sql("delete from TranB2B where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from TranB2H where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from corp_option where CorpNo_=? and Code_='BEDefaultCusCode' and Value_=?", CORP_NO, code);
        }
    }

    @Test
    void scannedProductIsCountedOnTheStockCountDraft() throws Exception {
        String code = "C" + (System.nanoTime() % 100000000L);
        String tbNo = "AE" + code;
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Barcode_,ListUP_) values (?,?,?,'规','个',?,9)",
                CORP_NO, code, "盘" + code, "69" + code);
        // A stock count draft with Status_ 0 in warehouse "仓库".
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,WHCode_,Status_) values (?,'AE',?,'仓库',0)", CORP_NO, tbNo);
        // Stores the document number and warehouse in the user's TFrmTranAE.modify buffer before
        // scanning. The try-with-resources closes the buffer before the scan runs.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, USER_CODE, "TFrmTranAE.modify")) {
            buff.setValue("tbNo", tbNo);
            buff.setValue("cwCode", "仓库");
        }
        try {
            ShoppingImpl shop = SpringBean.get(ShoppingImpl.class);
            shop.setSession(handle().getSession());
            // Makes the count the session's current AE draft.
            shop.write(TBType.AE, tbNo, 0);
            String page = post("/forms/TWebScanBarcode", "submit", "1", "barcode", "69" + code);
            assertTrue(page.contains("盘" + code), page);
            // the quantity form then posts the counted number, which replaces it on the same line
            post("/forms/TWebScanBarcode", "partCode", code, "num", "5");

            MysqlQuery lines = new MysqlQuery(handle());
            lines.add("select PartCode_,NewStock_ from TranC2B where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
            lines.openReadonly();
            assertEquals(1, lines.size(), page);
            assertEquals(code, lines.getString("PartCode_"));
            // The posted 5 is the counted stock, and it stays on the single line.
            assertEquals(5, lines.getDouble("NewStock_"));
            assertEquals(1, shop.read(TBType.AE).getNum());
        } finally {
            sql("delete from TranC2B where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from TranC2H where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        }
    }
}
