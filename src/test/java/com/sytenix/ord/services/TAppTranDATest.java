/*
 * Checks purchase orders (TB_ DA): appended through TAppTranDA.append, split with Split_DA, and
 * merged remarks built by MergeDADetail and SupDetail. append() and lines() are shared helpers:
 * one posts a two-line order for a given supplier and part, the other counts an order's PurB rows.
 * Each test creates its own supplier and part under a random key, except the merge test, which
 * signs in to corp 222019 and seeds PurH, PurB and MakeListB rows directly.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.security.SignIn;

/** Purchase orders (DA) made through the service the purchase pages call. */
class TAppTranDATest extends ProgramTest {

    /**
     * Sends two lines of the same part, quantities 1 and 2 at price 5, without It_, leaving the
     * line numbers to the service.
     */
    private static String append(String sup, String part) throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TB_", "DA").setValue("SupCode_", sup).setValue("PayType_", 1)
                .setValue("WHCode_", "仓库");
        for (int i = 1; i <= 2; i++)
            dataIn.append().setValue("PartCode_", part).setValue("Desc_", "采购品").setValue("Unit_", "个")
                    .setValue("Num_", i).setValue("OriUP_", 5);
        DataSet out = service("TAppTranDA.append", dataIn);
        assertTrue(out.isOk(), out.message());
        return out.head().getString("TBNo_");
    }

    /**
     * Counts the order's PurB rows; the values are formatted into the SQL text rather than bound.
     */
    private static int lines(String tbNo) {
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select count(*) as n from PurB where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
        return query.openReadonly().getInt("n");
    }

    @Test
    void secondOrderLeavesTheFirstOnesLines() throws Exception {
        // One key serves as supplier code, part code and names.
        String key = "DAT" + System.nanoTime() % 1000000;
        sql("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,Currency_) values (?,?,?,?,'CNY')", CORP_NO, key, key, key);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,InUP_) values (?,?,'采购品','个',5)", CORP_NO, key);
        String first = append(key, key);
        String second = append(key, key);
        // Each order must still hold its own two lines, so the second append cannot have taken or
        // dropped the first order's lines.
        assertEquals(2, lines(first));
        assertEquals(2, lines(second));
    }

    @Test
    void splitLineKeepsItsPrice() throws Exception {
        String key = "DAS" + System.nanoTime() % 1000000;
        sql("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,Currency_) values (?,?,?,?,'CNY')", CORP_NO, key, key, key);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,InUP_) values (?,?,'采购品','个',5)", CORP_NO, key);
        String tbNo = append(key, key);
        DataSet split = new DataSet();
        split.head().setValue("TBNo_", tbNo).setValue("It_", 2).setValue("Num_", 1).setValue("Approval_", true);
        DataSet out = service("TAppTranDA.Split_DA", split);
        assertTrue(out.isOk(), out.message());
        MysqlQuery query = new MysqlQuery(handle());
        // The split-off part comes back as a line numbered above 2 and must keep the price 5.
        query.add("select OriUP_ from PurB where CorpNo_='%s' and TBNo_='%s' and It_>2", CORP_NO, tbNo);
        assertEquals(5, query.openReadonly().getDouble("OriUP_"));
    }

    @Test
    void mergeRemarkTakesEachLinesMakeQuantity() throws Exception {
        String key = "DAM" + System.nanoTime() % 1000000;
        // insert ignore lets corp 222019 and its user exist already; the handle below signs in as
        // that user.
        sql("insert ignore into OurInfo (CorpNo_,ShortName_,Name_) values ('222019','222019','222019')");
        sql("insert ignore into userinfo (CorpNo_,Code_,Name_) values ('222019','22201901','222019')");
        IHandle handle = new Handle(SignIn.open("222019", "22201901"));
        // The key is also the order number and MakeNo_; ManageNo_ is "M/" plus the key.
        sql("insert into PurH (CorpNo_,TB_,TBNo_,ManageNo_,MakeNo_) values ('222019','DA',?,?,?)", key, "M/" + key, key);
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_) values ('222019',?,1,'A'),('222019',?,2,'B')", key, key);
        sql("insert into MakeListB (CorpNo_,TBNo_,It_,OrdNo_,PartCode_,Remark_) values ('222019',?,1,?,'A','a`5'),"
                + "('222019',?,2,?,'B','b`7')", key, key, key, key);
        // The detail is initialised for the order before it is added to SupDetail, and execute
        // runs once both are in place.
        MergeDADetail target = new MergeDADetail();
        target.init(handle, key);
        SupDetail merge = new SupDetail();
        merge.init(handle);
        merge.addMergeDADetail(target);
        merge.execute();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Remark_ from PurB where CorpNo_='222019' and TBNo_='%s' and It_=2", key);
        assertEquals(key + ",数量:7.0", query.openReadonly().getString("Remark_"));
    }
}
