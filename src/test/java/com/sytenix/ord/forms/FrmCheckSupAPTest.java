package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.FastDate;

/**
 * Each test keys its rows by codes made from the clock, and all of them link this corp to itself
 * as its own customer and supplier.
 */
class FrmCheckSupAPTest extends ProgramTest {
    /** Cells of a statement's row: added 290, returned 30, paid 0, adjusted 0. */
    private static final String RETURN_30 = ">290</td><td align=\"right\">30</td><td align=\"right\">0</td>"
            + "<td align=\"right\">0</td>";

    @Test
    void showsMonthlyPayableFromSupplierReceivables() throws Exception {
        // The clock modulo 1000000 gives up to six digits, for codes such as "AS123456" that set
        // this run's rows apart from leftovers.
        String no = String.valueOf(System.nanoTime() % 1000000);
        String supCode = "AS" + no;
        String cusCode = "AC" + no;
        // The current month, so the ARAP row falls inside the range asked for below.
        String ym = new FastDate().getYearMonth();
        try {
            // the supplier is a corp of its own (here the same corp) keeping us as customer cusCode
            unlinkOthers();
            // VineCorp_ is this corp, so the supplier is this corp itself, keeping us as customer
            // cusCode.
            sql("insert into SupInfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_) values (?,?,?,?,?)", CORP_NO, supCode,
                    "对账供应商", "对账供应商", CORP_NO);
            sql("insert into CusInfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_) values (?,?,?,?,?)", CORP_NO, cusCode,
                    "对账客户", "对账客户", CORP_NO);
            // Opening 100 plus 50 added less 30 cut gives the closing 120 that the page must show.
            sql("insert into ARAPamount (CorpNo_,TB_,YM_,ObjCode_,InitAmount_,AddAmount_,CutAmount_,EndAmount_) "
                    + "values (?,'AR',?,?,100,50,30,120)", CORP_NO, ym, cusCode);
            String page = post("/forms/FrmCheckSupAP", "submit", "1", "SupCode_", supCode, "YMFrom", ym, "YMTo", ym);
            assertTrue(page.contains(cusCode) && page.contains(">120<") && page.contains("合计"), page);
            // the mall's bill page leads to the same report
            assertTrue(get("/forms/FrmMallBill").contains("起始年月"));
            // January to December spans twelve months, over the six-month limit, so the page
            // answers with the limit message and no statement.
            page = post("/forms/FrmCheckSupAP", "submit", "1", "SupCode_", supCode, "YMFrom", "202601", "YMTo",
                    "202612");
            assertTrue(page.contains("查询时间不能超过6个月"), page);
        } finally {
            sql("delete from SupInfo where CorpNo_=? and Code_=?", CORP_NO, supCode);
            sql("delete from CusInfo where CorpNo_=? and Code_=?", CORP_NO, cusCode);
            sql("delete from ARAPamount where CorpNo_=? and ObjCode_=?", CORP_NO, cusCode);
        }
    }

    /**
     * A sale of 290 and a confirmed return (AG) of 30 to our customer: the statement our supplier (this corp)
     * keeps of us shows the return and a balance of 260; a month without documents only totals zeros.
     */
    @Test
    void supplierStatementShowsTheReturn() throws Exception {
        String no = String.valueOf(System.nanoTime() % 1000000);
        try {
            selfLinked(no);
            // A sale of 29 at the part's price 10 is 290, and the AG return of 3 is 30, so the
            // balance is 290 - 30 = 260.
            confirmed("TFrmTranBC", "RC" + no, "RP" + no, 29);
            confirmed("TFrmTranAG", "RC" + no, "RP" + no, 3);
            String ym = new FastDate().getYearMonth();
            String page = post("/forms/FrmCheckSupAP", "submit", "1", "SupCode_", "RS" + no, "YMFrom", ym, "YMTo", ym);
            assertTrue(page.contains(RETURN_30) && page.contains(">260</a>"), page);
            // A month with no documents still gives a total row, but no row links to a bill's
            // detail.
            page = post("/forms/FrmCheckSupAP", "submit", "1", "SupCode_", "RS" + no, "YMFrom", "201001", "YMTo",
                    "201001");
            assertTrue(page.contains("合计") && !page.contains("showBillDetail"), page);
        } finally {
            dropSelfLinked(no);
        }
    }

    /** A purchase of 290 and a confirmed return (BG) of 30: our customer's (this corp's) statement shows both. */
    @Test
    void customerStatementShowsTheReturn() throws Exception {
        String no = String.valueOf(System.nanoTime() % 1000000);
        try {
            selfLinked(no);
            // The purchase of 29 and the BG return of 3 give the same 290, 30 and 260 as the sale
            // and return.
            confirmed("TFrmTranAB", "RS" + no, "RP" + no, 29);
            confirmed("TFrmTranBG", "RS" + no, "RP" + no, 3);
            String ym = new FastDate().getYearMonth();
            String page = post("/forms/FrmCheckCusAR", "submit", "1", "CusCode_", "RC" + no, "YMFrom", ym, "YMTo", ym);
            assertTrue(page.contains(RETURN_30) && page.contains(">260</a>"), page);
        } finally {
            dropSelfLinked(no);
        }
    }

    /** Customer RC and supplier RS of this corp, both this corp itself, and a product RP at 10. */
    private static void selfLinked(String no) {
        TranPageTest.warehouse();
        // This is an upsert, so a rerun finds the option on whether or not its row exists.
        sql("insert into corp_option (CorpNo_,Code_,Value_) values (?,'EnableNotODToBC','on') "
                + "on duplicate key update Value_='on'", CORP_NO);
        unlinkOthers();
        sql("insert into SupInfo (CorpNo_,Code_,ShortName_,Name_,Currency_,VineCorp_) values (?,?,?,?,'CNY',?)",
                CORP_NO, "RS" + no, "退货供应商", "退货供应商", CORP_NO);
        sql("insert into CusInfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_,VineCorp_) "
                + "values (?,?,?,?,'CNY','',?)", CORP_NO, "RC" + no, "退货客户", "退货客户", CORP_NO);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,OutUP_) values (?,?,'退货商品','','PCS',10,10)",
                CORP_NO, "RP" + no);
    }

    /** A corp keeps itself under one customer and one supplier code: rows left linked by earlier tries step aside. */
    private static void unlinkOthers() {
        // Only one customer and one supplier row may carry this corp as VineCorp_, so earlier
        // links are cleared first.
        sql("update CusInfo set VineCorp_='' where CorpNo_=? and VineCorp_=?", CORP_NO, CORP_NO);
        sql("update SupInfo set VineCorp_='' where CorpNo_=? and VineCorp_=?", CORP_NO, CORP_NO);
    }

    private static void dropSelfLinked(String no) {
        // Each entry holds a body table, its header table, the partner column and the code prefix.
        for (String[] t : new String[][] { { "TranB1H", "TranB1B", "CusCode_", "RC" },
                { "TranB2H", "TranB2B", "CusCode_", "RC" }, { "TranA2H", "TranA2B", "SupCode_", "RS" } }) {
            // Bodies go before headers, because the subquery finds a document's lines through its
            // header.
            sql("delete from " + t[1] + " where CorpNo_=? and TBNo_ in (select TBNo_ from " + t[0]
                    + " where CorpNo_=? and " + t[2] + "=?)", CORP_NO, CORP_NO, t[3] + no);
            sql("delete from " + t[0] + " where CorpNo_=? and " + t[2] + "=?", CORP_NO, t[3] + no);
        }
        sql("delete from SupInfo where CorpNo_=? and Code_=?", CORP_NO, "RS" + no);
        sql("delete from CusInfo where CorpNo_=? and Code_=?", CORP_NO, "RC" + no);
        sql("delete from PartInfo where CorpNo_=? and Code_=?", CORP_NO, "RP" + no);
        sql("delete from ARAPamount where CorpNo_=? and ObjCode_ in (?,?)", CORP_NO, "RC" + no, "RS" + no);
    }

    /** A document of form for partner with one line of part, num at the part's price, saved and confirmed. */
    private static void confirmed(String form, String partner, String part, double num) throws Exception {
        TranDocumentFlow flow = new TranDocumentFlow(form);
        String tbNo = flow.create(partner);
        flow.addLines(part);
        // "TFrmTran" is eight characters, so "TFrmTranBC" gives the service "TAppTranBC.download".
        String service = "TAppTran" + form.substring(8) + ".download";
        TranDocumentFlow.assertSaved(flow.save(tbNo, flow.lines(tbNo, service), num));
        String html = flow.confirm(tbNo);
        // A head Status_ of 1 shows the confirm took effect; the page html is the failure message.
        assertEquals(1, flow.lines(tbNo, service).head().getInt("Status_"), html);
    }
}
