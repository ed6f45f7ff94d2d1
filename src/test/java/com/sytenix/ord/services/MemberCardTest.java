/*
 * Checks that a member card created once in vipcard is named by the retail sale's history, its
 * print data, the card rank, the member statement and the online order search. Each test seeds its
 * own customer, card and document rows with a shared random suffix, calls the services by name
 * through ProgramTest, and reads back the name it gave the card. The first two tests remove their
 * rows in finally blocks so a failed assertion still cleans up.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;
import com.sytenix.ord.report.SvrCardRetailVipRank;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SpringBean;

/** A member card kept once (table vipcard) serves the retail sale, its history, print, rank and statement. */
class MemberCardTest extends ProgramTest {
    /**
     * Six-digit suffix from the low part of System.nanoTime(), zero-padded by %06d, so a value
     * ending in 42317 gives "042317"; every code and card name in a test carries it.
     */
    private final String no = String.format("%06d", System.nanoTime() % 1000000);

    @Test
    void retailSaleNamesTheCardInHistoryPrintAndRank() throws Exception {
        // The customer code is also used as the card code and the sale's CardNo_, which is what
        // ties the sale to the card.
        String cus = "CM" + no;
        // insert ignore lets the warehouse row already exist from an earlier run without failing
        // the insert.
        sql("insert ignore into StockCWList (CorpNo_,CWCode_) values (?,?)", CORP_NO, "仓库");
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_,SalesMode_) values (?,?,?,?,?,?,1)",
                CORP_NO, cus, "零售客户", "零售客户", "CNY", "");
        // The card's Name_ "会员" plus the suffix is the value each later assertion expects to see.
        sql("insert into vipcard (CorpNo_,Code_,CusCode_,Name_,Status_) values (?,?,?,?,1)", CORP_NO, cus, cus, "会员" + no);
        String tbNo = "";
        try {
            DataSet in = new DataSet();
            in.head().setValue("TBDate_", new FastDate().getDate()).setValue("CusCode_", cus).setValue("CardNo_", cus)
                    .setValue("WHCode_", "仓库").setValue("Currency_", "CNY").setValue("ExRate_", 1);
            // Append creates only the sale head here; TBNo_ is read from the returned head and
            // reused by every later step and the cleanup.
            DataSet out = service("TAppTranBE.append", in);
            assertTrue(out.isOk(), out.json());
            tbNo = out.head().getString("TBNo_");
            // The head is marked final directly in TranB2H with the current user as salesperson;
            // the test relies on the large total putting this card first in the rank read below.
            sql("update TranB2H set Final_=1,Status_=1,SalesCode_=?,TOriAmount_=99999999 where CorpNo_=? and TBNo_=?",
                    USER_CODE, CORP_NO, tbNo);

            // locate moves the cursor to the row of this sale, so the getString that follows reads
            // Name_ from that row.
            DataSet history = service("TAppHistoryBE.download", head("SearchText_", tbNo));
            assertTrue(history.locate("TBNo_", tbNo), history.json());
            assertEquals("会员" + no, history.getString("Name_"));
            DataSet print = service("TAppTranBE.getDetailData1", head("TBNo_", tbNo));
            assertEquals("会员" + no, print.head().getString("CardName_"), print.json());
            // The rank service is fetched from Spring and run with the test's handle and an empty
            // input.
            DataSet rank = SpringBean.get(SvrCardRetailVipRank.class).execute(handle(), new DataSet());
            // An empty rank compares against "", so the assertion fails with the rank's JSON as
            // its message.
            assertEquals("会员" + no, rank.first() ? rank.getString("key_") : "", rank.json());
        } finally {
            // If append failed, tbNo is still "" and the two document deletes run with it, while
            // the card and customer are still removed.
            sql("delete from TranB2B where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from TranB2H where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from vipcard where CorpNo_=? and Code_=?", CORP_NO, cus);
            sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, cus);
        }
    }

    @Test
    void statementListsCardsInUseAndHidesStoppedOnes() throws Exception {
        // Both card codes contain the suffix, so the SearchText_ filter below matches both and
        // only Status_ can tell them apart.
        String inUse = "VU" + no, stopped = "VS" + no;
        try {
            for (String card : new String[] { inUse, stopped }) {
                // The in-use card gets Status_ 1 and the stopped card Status_ 2.
                sql("insert into vipcard (CorpNo_,Code_,Name_,Status_) values (?,?,?,?)", CORP_NO, card, "会员" + card,
                        card.equals(inUse) ? 1 : 2);
                // Each card gets one balance row for month 201203 with 5 added and 5 at month end,
                // so both would appear in that month's statement without the status filter.
                sql("insert into vipamount (CorpNo_,CardNo_,YM_,AddAmount_,EndAmount_) values (?,?,201203,5,5)",
                        CORP_NO, card);
            }
            // the statement page's default tick "不包括已停用会员" sends Status_
            DataSet out = service("TAppCheckVipAR.getVipAR",
                    head("YMFrom_", "201203", "YMTo_", "201203", "Status_", true, "SearchText_", no));
            // VipName_ in the statement row is expected to carry the card's Name_ from vipcard.
            assertTrue(out.locate("CardNo_", inUse), out.json());
            assertEquals("会员" + inUse, out.getString("VipName_"));
            assertFalse(out.locate("CardNo_", stopped), out.json());
        } finally {
            // Balance rows go before the cards they belong to.
            sql("delete from vipamount where CorpNo_=? and CardNo_ in (?,?)", CORP_NO, inUse, stopped);
            sql("delete from vipcard where CorpNo_=? and Code_ in (?,?)", CORP_NO, inUse, stopped);
        }
    }

    /**
     * Builds a DataSet whose head holds the given name/value pairs, such as head("TBNo_", tbNo).
     */
    private static DataSet head(Object... fields) {
        DataSet ds = new DataSet();
        // The loop needs both a name and a value, so an odd trailing name is ignored: head("A", 1,
        // "B") sets only A; a non-String name fails the cast.
        for (int i = 0; i + 1 < fields.length; i += 2)
            ds.head().setValue((String) fields[i], fields[i + 1]);
        return ds;
    }

    @Test
    void onlineOrderSearchNamesTheLinkedCard() throws Exception {
        String cus = "CO" + no;
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_) values (?,?,?,?,'CNY','')",
                CORP_NO, cus, cus, cus);
        // VineCorp_ links the card to corp 100002, the same corp the order head below names as
        // CusCorpNo_.
        sql("insert into vipcard (CorpNo_,Code_,Name_,VineCorp_,Status_) values (?,?,?,'100002',1)", CORP_NO, cus, "会员" + no);
        // An online order head (TB_ 'OE') dated today, with no lines, whose CardNo_ points at the
        // card.
        sql("insert into TranDEH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,CusCorpNo_,CardNo_) values (?,'OE',?,curdate(),?,'100002',?)",
                CORP_NO, "OE" + cus, cus, cus);
        DataSet out = service("TAppTranOE.search", head("TBNo_", "OE" + cus));
        // Both assertions read the first row of the search result.
        assertEquals("100002", out.getString("CusCorpNo_"), out.json());
        assertEquals("会员" + no, out.getString("CardName_"), out.json());
    }
}
