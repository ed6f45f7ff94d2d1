/*
 * Exercises the online order service in three ways: the message of a batch confirm page, a
 * wholesale order through append, modify, download and search, and a retail order turned into a BE
 * sale of its member card. PART and CUS are fixed codes added with insert ignore. The retail test
 * uses a fresh code per run for its product, customer and card.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;

/** An online order registered as the order page does (append, then lines by modify), read back by download. */
class TAppTranOCTest extends ProgramTest {
    private static final String PART = "P-OCT1";
    private static final String CUS = "C-OCT1";

    @Test
    void batchConfirmBreaksTheLinesOfItsMessage() throws Exception {
        // checkBoxName is posted twice, carrying two order numbers that do not exist; the page
        // must list each failure on its own numbered line, separated by <br/>.
        String page = post("/forms/TFrmTranOC.batchUpdateStatus", "checkBoxName", "OC-NONE1", "checkBoxName", "OC-NONE2");
        assertTrue(page.contains("<br/>2、OC-NONE2"), page);
    }

    @Test
    void appendModifyDownload() throws Exception {
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,?,'网单商品','A','个')", CORP_NO, PART);
        sql("insert ignore into cusinfo (CorpNo_,Code_,ShortName_,Name_) values (?,?,'网单客户乙','网单客户乙')", CORP_NO, CUS);
        // Starting from an empty string lets the finally deletes run even when append fails before
        // a number is known.
        String tbNo = "";
        try {
            DataSet in = new DataSet();
            // IsBE_ false marks a wholesale order, which search later reports as 批发客户.
            in.head().setValue("CusCode_", CUS).setValue("IsBE_", false).setValue("DeliverType_", 0)
                    .setValue("Contact_", "张三").setValue("Mobile_", "13800000001");
            DataSet out = service("TAppTranOC.append", in);
            assertTrue(out.isOk(), out.message());
            tbNo = out.head().getString("TBNo_");
            assertTrue(tbNo.startsWith("OC"), out.json());

            DataSet lines = new DataSet();
            lines.head().setValue("TBNo_", tbNo).setValue("Remark_", "两件商品");
            // The paid line gives 2 at 15 = 30; the second line is marked free, so the expected
            // header total of 30 leaves out its 15.
            lines.append().setValue("PartCode_", PART).setValue("Desc_", "网单商品").setValue("Unit_", "个")
                    .setValue("Num_", 2).setValue("OriUP_", 15);
            lines.append().setValue("PartCode_", PART).setValue("Desc_", "网单商品").setValue("Unit_", "个")
                    .setValue("Num_", 1).setValue("OriUP_", 15).setValue("IsFree_", true);
            DataSet saved = service("TAppTranOC.modify", lines);
            assertTrue(saved.isOk(), saved.message());

            DataSet read = new DataSet();
            read.head().setValue("TBNo_", tbNo);
            DataSet doc = service("TAppTranOC.download", read);
            assertTrue(doc.isOk(), doc.message());
            assertEquals("网单客户乙", doc.head().getString("CusName_"));
            assertEquals("两件商品", doc.head().getString("Remark_"));
            assertEquals(30, doc.head().getDouble("TOriAmount_"));
            // Both lines come back, including the free one.
            assertEquals(2, doc.size());

            // The same head holding TBNo_ serves as the search filter and finds only this order.
            DataSet found = service("TAppTranOC.search", read);
            assertTrue(found.isOk(), found.message());
            assertEquals(1, found.size());
            assertEquals("批发客户", found.getString("TBType_"));
        } finally {
            sql("delete from TranOCB where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from TranOCH where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        }
    }

    @Test
    void retailOrderBecomesARetailSaleOfItsCard() throws Exception {
        // One code per run is used as the product, the customer and the card number, so no earlier
        // rows collide.
        String card = "OCB" + System.nanoTime() % 100000;
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,ListUP_) values (?,?,'网单商品','A','个',15)", CORP_NO, card);
        // insert ignore makes sure a stock location named 仓库 exists.
        sql("insert ignore into StockCWList (CorpNo_,CWCode_) values (?,?)", CORP_NO, "仓库");
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,SalesMode_) values (?,?,'零售网客','零售网客','CNY',1)",
                CORP_NO, card);
        // The card belongs to the customer with the same code and has status 1.
        sql("insert into vipcard (CorpNo_,Code_,CusCode_,Name_,Phone_,Status_) values (?,?,?,'网客','13800000002',1)",
                CORP_NO, card, card);
        DataSet in = new DataSet();
        // IsBE_ true, with the card number on the head, marks a retail order.
        in.head().setValue("CusCode_", card).setValue("CardNo_", card).setValue("IsBE_", true).setValue("DeliverType_", 0);
        DataSet out = service("TAppTranOC.append", in);
        assertTrue(out.isOk(), out.message());
        String tbNo = out.head().getString("TBNo_");
        DataSet lines = new DataSet();
        lines.head().setValue("TBNo_", tbNo);
        lines.append().setValue("PartCode_", card).setValue("Desc_", "网单商品").setValue("Unit_", "个")
                .setValue("Num_", 2).setValue("OriUP_", 15);
        assertTrue(service("TAppTranOC.modify", lines).isOk());

        DataSet change = new DataSet();
        change.head().setValue("TBNo_", tbNo);
        DataSet done = service("TAppTranOC.changeTranOCToBE", change);
        assertTrue(done.isOk(), done.message());
        cn.cerc.db.mysql.MysqlQuery be = new cn.cerc.db.mysql.MysqlQuery(handle());
        // The BE sale is found by its customer, and its CardNo_ must carry the order's card.
        be.add("select CardNo_ from TranB2H where CorpNo_='%s' and TB_='BE' and CusCode_='%s'", CORP_NO, card);
        assertEquals(card, be.openReadonly().getString("CardNo_"));
    }
}
