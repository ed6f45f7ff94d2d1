package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;

/** Purchase orders (DA) made through the service the purchase pages call. */
class TAppTranDATest extends ProgramTest {

    /**
     * Appends an order with two lines of the part, quantities 1 and 2 at 5 each, and returns its
     * number.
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
     * Counts the lines of a document straight from PurB.
     */
    private static int lines(String tbNo) {
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select count(*) as n from PurB where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
        return query.openReadonly().getInt("n");
    }

    @Test
    void secondOrderLeavesTheFirstOnesLines() throws Exception {
        String key = "DAT" + System.nanoTime() % 1000000;
        sql("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,Currency_) values (?,?,?,?,'CNY')", CORP_NO, key, key, key);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,InUP_) values (?,?,'采购品','个',5)", CORP_NO, key);
        String first = append(key, key);
        String second = append(key, key);
        // The second append must neither take over nor add to the first order's lines.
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
        query.add("select OriUP_ from PurB where CorpNo_='%s' and TBNo_='%s' and It_>2", CORP_NO, tbNo);
        // The split-off line keeps the price of 5.
        assertEquals(5, query.openReadonly().getDouble("OriUP_"));
    }
}
