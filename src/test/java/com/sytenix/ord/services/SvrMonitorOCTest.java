/*
 * Receives an online order (OC) through SvrMonitorOC.receipt and checks that it becomes a BC sale
 * with the same customer and amount. The sale is found by its ManageNo_, which equals the OC
 * number. Setup enables the EnableNotODToBC option and inserts a product, a customer, and an OC
 * header and line. The finally block removes the BC lines, the BC header, and the OC line and
 * header.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;

class SvrMonitorOCTest extends ProgramTest {
    private static final String OC = "OC-T-SVC2";

    @Test
    void receivedOrderBecomesADraftSale() throws Exception {
        // the draft sale is made without a sales order, which the corp's option allows
        sql("delete from corp_option where CorpNo_=? and Code_='EnableNotODToBC'", CORP_NO);
        // Deleting the option before inserting it leaves exactly one row set to on.
        sql("insert into corp_option (CorpNo_,Code_,Value_) values (?,'EnableNotODToBC','on')", CORP_NO);
        // insert ignore keeps any product or customer already present from an earlier run.
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_) values (?,'P-SVC2','网单测试品','A','个',6)", CORP_NO);
        sql("insert ignore into cusinfo (CorpNo_,Code_,ShortName_,Name_) values (?,'C-SVC2','网单客户','网单客户')", CORP_NO);
        sql("insert into TranOCH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,DeliverType_,IsBE_,Status_) values (?,'OC',?,curdate(),'C-SVC2',0,0,1)",
                CORP_NO, OC);
        // 3 at 10 gives 30, which the BC line must carry over.
        sql("insert into TranOCB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_) "
                + "values (?,?,1,'P-SVC2','网单测试品','A','个',3,10,30)", CORP_NO, OC);
        try {
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", OC);
            DataSet out = service("SvrMonitorOC.receipt", dataIn);
            assertTrue(out.isOk(), out.message());
            // The reply head reports the new document's type and number.
            assertEquals("BC", out.head().getString("TB_"));

            MysqlQuery bc = new MysqlQuery(handle());
            // The header is joined to its lines so the customer and amount can be checked in one
            // row.
            bc.add("select h.TBNo_,h.Status_,h.CusCode_,b.Num_,b.OriAmount_ from %s h", "TranB1H");
            bc.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
            bc.addWhere().eq("h.CorpNo_", CORP_NO).eq("h.ManageNo_", OC).build();
            bc.openReadonly();
            assertEquals(out.head().getString("TBNo_"), bc.getString("TBNo_"));
            assertEquals("C-SVC2", bc.getString("CusCode_"));
            assertEquals(30, bc.getDouble("OriAmount_"));
        } finally {
            // Lines are deleted through the join before their header, because the join finds them
            // by the header's ManageNo_.
            sql("delete b from TranB1B b inner join TranB1H h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ "
                    + "where h.CorpNo_=? and h.ManageNo_=?", CORP_NO, OC);
            sql("delete from TranB1H where CorpNo_=? and ManageNo_=?", CORP_NO, OC);
            sql("delete from TranOCB where CorpNo_=? and TBNo_=?", CORP_NO, OC);
            sql("delete from TranOCH where CorpNo_=? and TBNo_=?", CORP_NO, OC);
        }
    }
}
