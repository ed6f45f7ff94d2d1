/*
 * Confirms a sales order under a separate test corp, checks the receipt and fee documents it
 * produces, then takes the order back and checks that those documents change status. corp builds
 * the corp, its user and that user's permissions, and returns a handle signed in as that user. The
 * test inserts customers, a product and an order through sql. It then calls
 * TAppTranOD.update_status locally with that handle and reads the results back through documents.
 * KEY gives each run its own customer, product and order codes, so reruns insert new rows instead
 * of colliding with old ones.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.security.SignIn;
import site.diteng.common.sign.TradeServices;

/**
 * Corp 181013 books a sales order's cash and collected amounts as receipts (TAppTranAR) and the collector's
 * amount as a fee document (TAppTranFY) when the order is confirmed, and voids them when it is taken back.
 */
class SalesOrderReceiptTest extends ProgramTest {
    static final String CORP = "181013";
    static final String USER = "18101301";
    /**
     * nanoTime modulo 100000000 printed in base 36 fits in at most six characters, since 36^6
     * exceeds 100000000; for example, a remainder of 35 prints as "Z".
     */
    static final String KEY = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();

    /**
     * Every insert uses insert ignore, so repeated runs reuse the existing corp and user rows. The
     * new user gets a copy of the base test user's permissions (CORP_NO, USER_CODE), so it can
     * call the same services.
     */
    static IHandle corp() {
        sql("insert ignore into OurInfo (CorpNo_,ShortName_,Name_) values (?,?,?)", CORP, "收款测试", "收款测试公司");
        sql("insert ignore into userinfo (CorpNo_,Code_,Name_) values (?,?,?)", CORP, USER, "收款测试员");
        sql("insert ignore into userpermission (CorpNo_,UserCode_,Permission_) select ?,?,Permission_ from userpermission"
                + " where CorpNo_=? and UserCode_=?", CORP, USER, CORP_NO, USER_CODE);
        return new Handle(SignIn.open(CORP, USER));
    }

    /** The receipts (ARCashH) or fee documents (APDeptH) of the order, by amount. */
    static MysqlQuery documents(String table, String odNo) {
        // The query runs through the base test handle but filters on CORP explicitly. Rows come
        // sorted by OriAmount_, smallest first, so a single-row result can be read without moving
        // the cursor.
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select Status_,Final_,OriAmount_ from %s where CorpNo_='%s' and ODNo_='%s' order by OriAmount_", table,
                CORP, odNo);
        query.open();
        return query;
    }

    @Test
    void confirmedOrderWritesItsReceiptsAndFeeAndTakingItBackVoidsThem() throws Exception {
        IHandle handle = corp();
        String cus = "C" + KEY, part = "P" + KEY, odNo = "OD" + KEY;
        // Two customers are created: the ordering customer, and "F"+KEY, which the order names as
        // FastCorpNo_, the collector.
        for (String code : new String[] { cus, "F" + KEY })
            sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_) values (?,?,?,?,'CNY')", CORP, code,
                    "客户" + code, "客户" + code);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,OutUP_) values (?,?,'收款商品','PCS',10)", CORP, part);
        // The header starts at status 0 with PayType_ 1, CashAmount_ 10, FastAmount_ 20 and a
        // total of 30.
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,WHCode_,Currency_,ExRate_,Status_,Final_,PayType_,"
                + "CashAmount_,FastAmount_,FastCorpNo_,TOriAmount_) values (?,'OD',?,?,?,'仓库','CNY',1,0,0,1,10,20,?,30)",
                CORP, odNo, new FastDate().getDate(), cus, "F" + KEY);
        // One line of 3 at 10 gives 30, which matches the header's TOriAmount_.
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,GoodUP_,Discount_,OriUP_,OriAmount_,CWCode_)"
                + " values (?,?,1,?,'收款商品','PCS',3,10,1,10,30,'仓库')", CORP, odNo, part);

        // Status 1 confirms the order; elseThrow turns a refused call into an exception that fails
        // the test.
        TradeServices.TAppTranOD.update_status.callLocal(handle, DataRow.of("TBNo_", odNo, "Status_", 1)).elseThrow();
        // the cash and the collected amount are received, the collector is owed its amount
        MysqlQuery ar = documents("ARCashH", odNo), ra = documents("APDeptH", odNo);
        assertEquals(2, ar.size());
        // The two receipts together come to 30, which is the cash amount 10 plus the collected
        // amount 20.
        assertEquals(30, ar.records().stream().mapToDouble(row -> row.getDouble("OriAmount_")).sum());
        assertEquals(1, ra.size());
        // The single fee document carries the collector's 20 from FastAmount_.
        assertEquals(20, ra.getDouble("OriAmount_"));
        for (MysqlQuery query : new MysqlQuery[] { ar, ra })
            query.records().forEach(row -> assertEquals(1, row.getInt("Status_")));

        // Status 0 takes the order back; the documents are queried again because the earlier
        // queries still hold the old rows.
        TradeServices.TAppTranOD.update_status.callLocal(handle, DataRow.of("TBNo_", odNo, "Status_", 0)).elseThrow();
        for (MysqlQuery query : new MysqlQuery[] { documents("ARCashH", odNo), documents("APDeptH", odNo) })
            query.records().forEach(row -> assertEquals(3, row.getInt("Status_")));
    }
}
