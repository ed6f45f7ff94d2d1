/*
 * Exercises the retail sale (TB_ BE) services: append then download, totals with a coupon and
 * postage across append and modify, confirming a document whose only item should book no stock,
 * and the customer-name filter of the import head download. Each test inserts a customer and a
 * card sharing one code, usually in StockCWList warehouse "仓库", and removes what it made in a
 * finally block. The coupon test reads TranB2H directly to check the saved total, and the stock
 * test reads PartStock directly after the confirm.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;

/** A retail sale (BE) appended through its service is read back by download. */
class TAppTranBETest extends ProgramTest {

    @Test
    void appendThenDownload() throws Exception {
        // Customer code from the last five digits of the clock in milliseconds; the card uses the
        // same code.
        String cus = "C-BE-" + System.currentTimeMillis() % 100000;
        sql("insert ignore into StockCWList (CorpNo_,CWCode_) values (?,?)", CORP_NO, "仓库");
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_,SalesMode_) values (?,?,?,?,?,?,1)",
                CORP_NO, cus, "零售客户", "零售客户", "CNY", "");
        sql("insert into vipcard (CorpNo_,Code_,CusCode_,Name_,Phone_,Status_) values (?,?,?,?,?,1)",
                CORP_NO, cus, cus, "会员甲", "13800000000");
        // the walk-in customer of the corp, whose card download names as the default card
        sql("delete from corp_option where CorpNo_=? and Code_='BEDefaultCusCode'", CORP_NO);
        // With this customer as the corp's default, the card's customer is the default one, which
        // is why isNotDefVip is expected to be false below.
        sql("insert into corp_option (CorpNo_,Code_,Value_) values (?,'BEDefaultCusCode',?)", CORP_NO, cus);
        String tbNo = "";
        try {
            DataSet in = new DataSet();
            in.head().setValue("TBDate_", new FastDate().getDate()).setValue("CusCode_", cus).setValue("CardNo_", cus)
                    .setValue("WHCode_", "仓库")
                    .setValue("Currency_", "CNY").setValue("ExRate_", 1).setValue("Remark_", "零售测试");
            DataSet out = service("TAppTranBE.append", in);
            assertTrue(out.isOk(), out.json());
            tbNo = out.head().getString("TBNo_");
            // The number returned for a retail sale starts with BE.
            assertTrue(tbNo.startsWith("BE"), out.json());

            DataSet read = new DataSet();
            read.head().setValue("TBNo_", tbNo);
            DataSet doc = service("TAppTranBE.download", read);
            assertTrue(doc.isOk(), doc.json());
            assertEquals(cus, doc.head().getString("CusCode_"), doc.json());
            assertEquals("零售测试", doc.head().getString("Remark_"));
            // VipName_ in the downloaded head comes from the card's Name_, "会员甲".
            assertEquals("会员甲", doc.head().getString("VipName_"), doc.json());
            assertEquals(false, doc.head().getBoolean("isNotDefVip"), doc.json());
        } finally {
            sql("delete from TranB2B where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from TranB2H where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            // Only removes the option while it still names this customer, leaving any other
            // default in place.
            sql("delete from corp_option where CorpNo_=? and Code_='BEDefaultCusCode' and Value_=?", CORP_NO, cus);
            sql("delete from vipcard where CorpNo_=? and Code_=?", CORP_NO, cus);
            sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, cus);
        }
    }

    @Test
    void couponStaysDeductedWhenPostageIsAdded() throws Exception {
        String cus = "C-BF-" + System.currentTimeMillis() % 100000;
        sql("insert ignore into StockCWList (CorpNo_,CWCode_) values (?,?)", CORP_NO, "仓库");
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_,SalesMode_) values (?,?,?,?,?,?,1)",
                CORP_NO, cus, "零售客户", "零售客户", "CNY", "");
        sql("insert into vipcard (CorpNo_,Code_,CusCode_,Name_,Phone_,Status_) values (?,?,?,?,?,1)",
                CORP_NO, cus, cus, "会员乙", "13800000001");
        String tbNo = "";
        try {
            DataSet in = new DataSet();
            in.head().setValue("TBDate_", new FastDate().getDate()).setValue("CusCode_", cus).setValue("CardNo_", cus)
                    .setValue("WHCode_", "仓库").setValue("Currency_", "CNY").setValue("ExRate_", 1)
                    .setValue("TOriAmount_", 100).setValue("WorthCash_", 10).setValue("PostFee_", 5);
            DataSet out = service("TAppTranBE.append", in);
            assertTrue(out.isOk(), out.json());
            tbNo = out.head().getString("TBNo_");
            // 100 less the coupon of 10, plus the postage of 5
            assertEquals(95, out.head().getDouble("TOriAmount_"), 0.001, out.json());
            // a modify totals the lines, keeping the coupon and the postage
            in.head().setValue("TBNo_", tbNo);
            // One line of 2 × 50 = 100, equal to the original head total, so the expected total
            // after coupon and postage is again 95.
            in.append().setValue("It_", 1).setValue("PartCode_", "P" + cus).setValue("Desc_", "商品").setValue("Num_", 2)
                    .setValue("GoodUP_", 50).setValue("OriUP_", 50).setValue("Discount_", 1).setValue("OriAmount_", 100);
            out = service("TAppTranBE.modify", in);
            assertTrue(out.isOk(), out.json());
            assertEquals(95, out.head().getDouble("TOriAmount_"), 0.001, out.json());
            // Reads the stored head to check that 95 was saved, not only returned.
            MysqlQuery head = new MysqlQuery(handle());
            head.add("select TOriAmount_ from TranB2H");
            head.addWhere().eq("CorpNo_", CORP_NO).eq("TBNo_", tbNo).build();
            head.openReadonly();
            assertEquals(95, head.getDouble("TOriAmount_"), 0.001);
        } finally {
            sql("delete from TranB2B where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from TranB2H where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from vipcard where CorpNo_=? and Code_=?", CORP_NO, cus);
            sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, cus);
        }
    }

    @Test
    void confirmBooksNoStockForVirtualItems() throws Exception {
        String key = String.valueOf(System.currentTimeMillis() % 100000);
        // The part code and the customer code share one key so parallel reruns do not clash.
        String cus = "C-BV-" + key, part = "{05}BV" + key;
        sql("insert ignore into StockCWList (CorpNo_,CWCode_) values (?,?)", CORP_NO, "仓库");
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_,SalesMode_) values (?,?,?,?,?,?,1)",
                CORP_NO, cus, "零售客户", "零售客户", "CNY", "");
        sql("insert into vipcard (CorpNo_,Code_,CusCode_,Name_,Phone_,Status_) values (?,?,?,?,?,1)",
                CORP_NO, cus, cus, "会员丙", "13800000002");
        // The part's Desc_, unit and price of 8 match the line inserted below.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,OutUP_) values (?,?,'运费','次',8)", CORP_NO, part);
        String tbNo = "";
        try {
            DataSet in = new DataSet();
            in.head().setValue("TBDate_", new FastDate().getDate()).setValue("CusCode_", cus).setValue("CardNo_", cus)
                    .setValue("WHCode_", "仓库").setValue("Currency_", "CNY").setValue("ExRate_", 1);
            // Append creates only the head; the line is inserted directly afterwards.
            DataSet out = service("TAppTranBE.append", in);
            assertTrue(out.isOk(), out.json());
            tbNo = out.head().getString("TBNo_");
            // One line of 2 × 8 = 16, with conversion rate 1 so Num1_ also equals 2.
            sql("insert into TranB2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,OriUP_,OriAmount_,GoodUP_,Discount_,CWCode_,Rate1_,Num1_)"
                    + " values (?,?,1,?,'运费','次',2,8,16,8,1,'仓库',1,2)", CORP_NO, tbNo, part);
            // Sets the head's PayType_ to 1 and its total to 16, matching the single line.
            sql("update TranB2H set PayType_=1,TOriAmount_=16 where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);

            DataSet status = new DataSet();
            status.head().setValue("TBNo_", tbNo).setValue("Status_", 1);
            DataSet done = service("TAppTranBE.update_status", status);
            assertTrue(done.isOk(), done.message());
            // the cancel skips virtual items, so the confirm must not book their stock either
            MysqlQuery stock = new MysqlQuery(handle());
            // ifnull turns a missing PartStock row into 0, so no stock row at all passes the check
            // as well as a row of zero.
            stock.add("select ifnull(sum(Stock_),0) as Stock_ from PartStock");
            stock.addWhere().eq("CorpNo_", CORP_NO).eq("Code_", part).build();
            stock.openReadonly();
            assertEquals(0, stock.getDouble("Stock_"), 0.001);
        } finally {
            sql("delete from TranB2B where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from TranB2H where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            // Removes any stock row the confirm may have booked for the part.
            sql("delete from PartStock where CorpNo_=? and Code_=?", CORP_NO, part);
            sql("delete from PartInfo where CorpNo_=? and Code_=?", CORP_NO, part);
            sql("delete from vipcard where CorpNo_=? and Code_=?", CORP_NO, cus);
            sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, cus);
        }
    }

    @Test
    void importHeadsFilterByCustomerName() throws Exception {
        // Two import heads are inserted, one named exactly and one with an extra X; an exact
        // filter returns one row, while a prefix match would return two.
        String name = "IH" + System.nanoTime() % 100000000;
        sql("insert into scanbe_head (CorpNo_,TB_,CusName_) values (?,'BE',?),(?,'BE',?)", CORP_NO, name, CORP_NO, name + "X");
        DataSet in = new DataSet();
        in.head().setValue("TB_", "BE").setValue("CusName_", name);
        DataSet out = service("TAppIntelligenceImport.downloadhead", in);
        // The rows are deleted before the assertion, so a wrong count still leaves no data behind;
        // the like pattern removes both.
        sql("delete from scanbe_head where CorpNo_=? and CusName_ like ?", CORP_NO, name + "%");
        assertEquals(1, out.size(), out.json());
    }
}
