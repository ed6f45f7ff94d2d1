/*
 * Seeds bills of supplier corp TB0001: two for the signed-in corp, one paid and one not, and one
 * for corp TB0002, plus a line and a part for the first. The tests check that search counts and
 * sums only the signed-in corp's bills and that the list page shows them. They also check that a
 * bill opens with its manage number and line and that an empty date range renders an empty table.
 * @BeforeEach clears and reseeds each time, so every test starts from the same three bills.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;

class FrmTradeBillTest extends ProgramTest {
    private static final String SUP = "TB0001";

    @BeforeEach
    void bills() {
        // Clears both buyer corps' mall rows and the supplier's headers, lines and parts, so each
        // test sees only the bills seeded here.
        sql("delete from TradeMall where CorpNo_ in (?, ?)", CORP_NO, "TB0002");
        sql("delete from TranOCH where CorpNo_=?", SUP);
        sql("delete from TranOCB where CorpNo_=?", SUP);
        sql("delete from PartInfo where CorpNo_=?", SUP);
        bill("OCT001", CORP_NO, 100, 30, true);
        bill("OCT002", CORP_NO, 60, 20, false);
        bill("OCT003", "TB0002", 80, 10, false);
        sql("insert into TranOCB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_,OriUP_,GoodUP_,MarginAmount_) "
                + "values (?,?,1,'P01','测试商品',2,50,40,30)", SUP, "OCT001");
        sql("insert into PartInfo (CorpNo_,Code_,Desc_) values (?, 'P01', '测试商品')", SUP);
    }

    /**
     * Writes the supplier's bill header, dated today with manage number "M-" plus the bill number,
     * and a TradeMall row with status 2 linking it to the buying corp with its margin.
     */
    private void bill(String tbNo, String corpNo, double amount, double marAmount, boolean paid) {
        sql("insert into TranOCH (CorpNo_,TBNo_,TBDate_,ManageNo_,TOriAmount_,IsPay_) values (?,?,?,?,?,?)", SUP,
                tbNo, new FastDate().getDate(), "M-" + tbNo, amount, paid);
        sql("insert into TradeMall (SupCorpNo_,CorpNo_,TBNo_,Status_,MarAmount_) values (?,?,?,2,?)", SUP, corpNo,
                tbNo, marAmount);
    }

    @Test
    void searchListsTheCorpBillsWithPaidAndUnpaidSums() throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBDate_From", new FastDate().getDate()).setValue("TBDate_To", new FastDate().getDate());
        DataSet dataOut = service("SvrTradeBill.search", dataIn);
        // Only OCT001 and OCT002 belong to the signed-in corp; Paid is 30 from the paid bill,
        // Unpaid is 20 from the unpaid one, and SumPaid is their total of 50.
        assertEquals(2, dataOut.size());
        assertEquals(30, dataOut.head().getDouble("Paid"));
        assertEquals(20, dataOut.head().getDouble("Unpaid"));
        assertEquals(50, dataOut.head().getDouble("SumPaid"));

        String page = post("/forms/FrmTradeBill", "TBDate_From", new FastDate().getDate(), "TBDate_To",
                new FastDate().getDate(), "submit", "search", "device", "pc");
        assertTrue(page.contains("OCT001") && page.contains("OCT002"), page);
        // OCT003 belongs to the other buyer corp and must be absent.
        assertFalse(page.contains("OCT003"), page);
    }

    @Test
    void aBillOpensFromTheListWithItsLines() throws Exception {
        String page = get("/forms/FrmTradeBill.download?tbNo=OCT001&supCorpNo=" + SUP);
        assertTrue(page.contains("M-OCT001"), page);
        assertTrue(page.contains("测试商品"), page);
    }

    @Test
    void aSearchThatMatchesNothingShowsAnEmptyList() throws Exception {
        String page = post("/forms/FrmTradeBill", "TBDate_From", "2001-01-01", "TBDate_To", "2001-01-31", "submit",
                "search", "device", "pc");
        assertTrue(page.contains("<table"), page);
        // The empty range must still render a table and show no message element.
        assertFalse(page.contains("OCT001") || page.contains("class=\"message\""), page);
    }
}
