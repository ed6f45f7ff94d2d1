/*
 * Integration tests that write documents into the company's tables, run the finance, member,
 * ledger, freight and analysis services and pages, and check the figures they produce. Each test
 * builds its rows through the head, line and cash helpers. It calls services through sign, which
 * fails the test unless the state is positive, and calls pages through post and get. After each
 * test, cleanUp deletes every row whose number ends in the run's suffix, along with the ledger and
 * member rows keyed by the partner or card code. The analysis-card test compares differences
 * against a baseline it reads first, so rows left by other runs do not matter.
 */
package com.sytenix.ord.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.CustomEntityService;

/** Money, member, ledger, freight and purchase figures come from the documents in the database. */
public class FinanceAnalysisTest extends ProgramTest {
    /**
     * A seven-digit suffix from the low digits of nanoTime, zero-padded, so a value ending in
     * 42137 gives "0042137". Every document number ends with it, which lets cleanUp match them all
     * with one like pattern.
     */
    private final String no = String.format("%07d", System.nanoTime() % 10000000);
    /**
     * One partner code serves as customer, supplier, ARAPamount object and member owner, so every
     * row of a test points at the same counterpart.
     */
    private final String cus = "CF" + no;

    /**
     * Runs after every test, including failed ones. A table with no matching rows is simply left
     * unchanged, so one list covers all tests.
     */
    @AfterEach
    void cleanUp() {
        for (String table : new String[] { "TranB1H", "TranB1B", "TranB2H", "TranB2B", "TranA2H", "TranA2B", "OrdH",
                "ARCashH", "APCashH", "APDeptH", "t_logistics_fee", "t_logistics_quote_h", "t_logistics_quote_b" })
            sql("delete from " + table + " where CorpNo_=? and TBNo_ like ?", CORP_NO, "%" + no);
        // Ledger, member and card rows have no document number, so they are removed by the partner
        // and card codes built from the same suffix.
        sql("delete from ARAPamount where CorpNo_=? and ObjCode_=?", CORP_NO, cus);
        sql("delete from vipamount where CorpNo_=? and CardNo_=?", CORP_NO, "V" + no);
        sql("delete from vipcard where CorpNo_=? and Code_=?", CORP_NO, "V" + no);
    }

    /**
     * Writes a header that is already final and active (Final_ and Status_ set to 1). Purchase
     * tables (names starting TranA) take the partner in SupCode_, and all other tables, OrdH
     * included, take it in CusCode_.
     */
    private void head(String table, String tb, String tbNo, String date, double amount) {
        String partner = table.startsWith("TranA") ? "SupCode_" : "CusCode_";
        sql("insert into " + table + " (CorpNo_,TB_,TBNo_,TBDate_," + partner + ",TOriAmount_,Final_,Status_) "
                + "values (?,?,?,?,?,?,1,1)", CORP_NO, tb, tbNo, date, cus, amount);
    }

    /**
     * Writes a single body line, It_ 1, for the suffix part, with the amount computed as num times
     * up; for example 10 and 10 give 100.
     */
    private void line(String table, String tbNo, double num, double up) {
        sql("insert into " + table + " (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_,Final_) "
                + "values (?,?,1,?,?,?,?,1)", CORP_NO, tbNo, "PF" + no, num, up, num * up);
    }

    /**
     * Writes a final receipt or payment header whose ObjCode_ is the shared partner.
     */
    private void cash(String table, String tb, String tbNo, String date, double amount) {
        sql("insert into " + table + " (CorpNo_,TB_,TBNo_,TBDate_,ObjCode_,OriAmount_,Final_) values (?,?,?,?,?,?,1)",
                CORP_NO, tb, tbNo, date, cus, amount);
    }

    @Test
    void financeTotalByMonthAndItsDetail() throws Exception {
        // February holds a receipt of 100 and a payment of 30, and March holds an expense of 5,
        // all in 2012.
        cash("ARCashH", "AR", "AR" + no, "2012-02-10", 100);
        cash("APCashH", "AP", "AP" + no, "2012-02-11", 30);
        sql("insert into APDeptH (CorpNo_,TB_,TBNo_,TBDate_,OriAmount_,Final_) values (?,'FY',?,'2012-03-01',5,1)",
                CORP_NO, "FY" + no);
        DataSet out = sign("SvrFinanceTotal.download_ByYear", "Year_", "2012");
        // The message argument prints the whole result when the month row is missing.
        assertTrue(out.locate("Year_", "201202"), out.json());
        assertEquals(100, out.getDouble("ARAmount_"));
        assertEquals(30, out.getDouble("APAmount_"));
        // The February balance is 100 minus 30, which is 70.
        assertEquals(70, out.getDouble("RemainAmount"));
        // The opening balance depends on whatever else exists for 2012, so it is read rather than
        // assumed.
        double begin = out.getDouble("BeginAmount_");
        assertTrue(out.locate("Year_", "201203"));
        assertEquals(5, out.getDouble("FYAmount_"));
        // March's end amount is that opening plus the 70 left in February minus the 5 expense,
        // which is 65.
        assertEquals(begin + 65, out.getDouble("EndAmount_"), 0.001);
        // An empty currency still lists the AR documents of the month, including this receipt.
        String page = post("/forms/FrmFinanceTotal.detail", "ym", "201202", "tb", "AR", "currency", "");
        assertTrue(page.contains("AR" + no), page);
    }

    @Test
    void memberReceivableByCardMonthAndDocument() throws Exception {
        String card = "V" + no;
        // The card has Values_ 9 and UseValues_ 2, so the expected effective value is 9 minus 2,
        // which is 7.
        sql("insert into vipcard (CorpNo_,Code_,Name_,CusCode_,Values_,UseValues_) values (?,?,?,?,9,2)",
                CORP_NO, card, "会员" + no, cus);
        // January stores an end amount of 40, and February starts from that 40 and stores 65.
        sql("insert into vipamount (CorpNo_,CusCode_,CardNo_,YM_,InitAmount_,AddAmount_,ActualAmount_,EndAmount_) "
                + "values (?,?,?,201201,10,50,20,40)", CORP_NO, cus, card);
        sql("insert into vipamount (CorpNo_,CusCode_,CardNo_,YM_,InitAmount_,AddAmount_,BackAmount_,EndAmount_) "
                + "values (?,?,?,201202,40,30,5,65)", CORP_NO, cus, card);
        DataSet out = sign("TAppCheckVipAR.getVipAR", "YMFrom_", "201201", "YMTo_", "201202", "SearchText_", card);
        assertEquals(1, out.size(), out.json());
        // Over the two months, the init comes from the first month (10), the additions are summed
        // (50 plus 30 is 80), and the end comes from the last month (65).
        assertEquals(10, out.getDouble("InitAmount_"));
        assertEquals(80, out.getDouble("AddAmount_"));
        assertEquals(65, out.getDouble("EndAmount_"));
        assertEquals(7, out.getDouble("EffectValues_"));
        String page = post("/forms/TFrmCheckVipAR", "submit", "1", "YMFrom_", "201201", "YMTo_", "201202",
                "SearchText_", card);
        // The rendered table must show the card's name and a cell holding exactly 65.
        assertTrue(page.contains("会员" + no) && page.contains(">65<"), page);
        // the month link of a card opens that card's page
        page = get("/forms/TFrmCheckVipAR.getDetailByYM?cardNo=" + card + "&monthFrom=201201&monthTo=201202");
        // The page pre-fills its search box with the card number from the link.
        assertTrue(page.contains("value=\"" + card + "\""), page);

        // An unpaid 30 sale on the card in February, with PayAmount_ 0.
        sql("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,CardNo_,TOriAmount_,PayAmount_,Final_) "
                + "values (?,'BE',?,'2012-02-05',?,?,30,0,1)", CORP_NO, "BE" + no, cus, card);
        out = sign("TAppCheckVipAR.getDetailByCard", "CardNo_", card, "YMFrom_", "201202", "YMTo_", "201202");
        assertEquals(1, out.size(), out.json());
        assertEquals(40, out.getDouble("InitAmount_"));
        // The card detail ends at 70, which is February's 40 plus the new 30, not the stored 65.
        assertEquals(70, out.getDouble("EndAmount_"));
    }

    @Test
    void memberMonthStatementListsTheMonthsOfItsLink() throws Exception {
        String card = "V" + no;
        sql("insert into vipcard (CorpNo_,Code_,Name_,CusCode_) values (?,?,?,?)", CORP_NO, card, "会员" + no, cus);
        sql("insert into vipamount (CorpNo_,CusCode_,CardNo_,YM_,InitAmount_,AddAmount_,EndAmount_) "
                + "values (?,?,?,201203,10,50,60)", CORP_NO, cus, card);
        sql("insert into vipamount (CorpNo_,CusCode_,CardNo_,YM_,InitAmount_,AddAmount_,EndAmount_) "
                + "values (?,?,?,201204,60,30,90)", CORP_NO, cus, card);
        String page = get("/forms/TFrmCheckVipAR.getDetailByYM?cardNo=" + card + "&monthFrom=201203&monthTo=201204");
        // Both months of the link's range appear as table cells.
        assertTrue(page.contains(">201203<") && page.contains(">201204<"), page);
    }

    @Test
    void customerAndSupplierLedgersRunTheirBalance() throws Exception {
        // The receivable ledger opens April with a balance of 10.
        sql("insert into ARAPamount (CorpNo_,TB_,YM_,ObjCode_,InitAmount_,EndAmount_) values (?,'AR',201204,?,10,10)",
                CORP_NO, cus);
        // A sale of 100 (one line of 10 at 10), a return of 20 and a receipt of 50.
        head("TranB1H", "BC", "BC" + no, "2012-04-03", 100);
        line("TranB1B", "BC" + no, 10, 10);
        head("TranB2H", "AG", "AG" + no, "2012-04-04", 20);
        cash("ARCashH", "AR", "AR" + no, "2012-04-05", 50);
        DataSet out = sign("TAppCusBook.get_custrade_history", "CusCode_", cus, "TBDate_From", "2012-04-01",
                "TBDate_To", "2012-04-30");
        // Five rows come back: the first holds the opening 10 and the second holds 110 after the
        // sale.
        assertEquals(5, out.size(), out.json());
        assertEquals(10, out.records().get(0).getDouble("Amount3"));
        assertEquals(110, out.records().get(1).getDouble("Amount3"));
        out.last();
        // The last row closes at 10 plus 100 minus 20 minus 50, which is 40, with the 20 of the
        // return in Amount5.
        assertEquals(40, out.getDouble("Amount3"));
        assertEquals(20, out.getDouble("Amount5"));
        out = sign("TAppCusBook.GetARDetailedHistory", "CusCode_", cus, "TBDate_From", "2012-04-01", "TBDate_To",
                "2012-04-30");
        assertEquals(2, out.size(), out.json());

        // The payable ledger row stores AddAmount_ 80, CutAmount_ 50 and EndAmount_ 40 for April.
        sql("insert into ARAPamount (CorpNo_,TB_,YM_,ObjCode_,InitAmount_,AddAmount_,CutAmount_,EndAmount_) "
                + "values (?,'AP',201204,?,10,80,50,40)", CORP_NO, cus);
        // The purchase, the purchase return and the payment mirror the amounts on the customer
        // side.
        head("TranA2H", "AB", "AB" + no, "2012-04-03", 100);
        line("TranA2B", "AB" + no, 10, 10);
        head("TranA2H", "BG", "BG" + no, "2012-04-04", 20);
        cash("APCashH", "AP", "AP" + no, "2012-04-05", 50);
        out = sign("TAppSupBook.get_SupTrade_Detail", "SupCode_", cus, "TBDate_From", "2012-04-01", "TBDate_To",
                "2012-04-30");
        out.last();
        // The supplier detail closes at 40, with the 50 payment in Amount2.
        assertEquals(40, out.getDouble("Amount3"), out.json());
        assertEquals(50, out.getDouble("Amount2"));
        out = sign("TAppSupBook.GetAPDetailedHistory", "SupCode_", cus, "TBDate_From", "2012-04-01", "TBDate_To",
                "2012-04-30");
        out.last();
        assertEquals(60, out.getDouble("EndAmount_"), out.json());
        // The month summary returns exactly the stored 80 and 40 of the ARAPamount row.
        out = sign("TAppTranAP.getAPInfo", "TB_", "AP", "SupCode_", cus, "YMFrom_", "201204", "YMTo_", "201204");
        assertEquals(80, out.getDouble("AddAmount_"), out.json());
        assertEquals(40, out.getDouble("EndAmount_"));
    }

    @Test
    void logisticsFeeFromTheQuoteOfTheDeliveryArea() throws Exception {
        String carrier = "物流" + no;
        String tbNo = "BC" + no;
        // A quote from the carrier prices the province and city pair at 2 per unit.
        sql("insert into t_logistics_quote_h (CorpNo_,TBNo_,TBDate_,Logistics_,Status_,Final_) values (?,?,'2012-01-01',?,1,1)",
                CORP_NO, "LQ" + no, carrier);
        sql("insert into t_logistics_quote_b (CorpNo_,TBNo_,It_,Area1_,Area2_,Area3_,OriUP_,Final_) values (?,?,1,?,?,'',2,1)",
                CORP_NO, "LQ" + no, "省" + no, "市C");
        head("TranB1H", "BC", tbNo, "2012-05-06", 50);
        // The sale is given that carrier and that delivery area so the quote applies to it.
        sql("update TranB1H set Logistics_=?,Area1_=?,Area2_=? where CorpNo_=? and TBNo_=?", carrier, "省" + no, "市C",
                CORP_NO, tbNo);
        line("TranB1B", tbNo, 5, 10);
        // The line's volume is 3.5, so the fee is 3.5 times 2, which is 7.
        sql("update TranB1B set Volume_=3.5 where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        // Status_ 1 computes the fee for the document, and Status_ 0 later removes it.
        sign("SvrLogisticsFeeDetail.updateLogisticsFee", "TBNo_", tbNo, "Status_", "1");
        String page = post("/forms/FrmLogisticsFeeDetail", "submit", "1", "TBNo_", tbNo, "dateFrom", "2012-05-01",
                "dateTo", "2012-05-31");
        assertTrue(page.contains(tbNo) && page.contains(">7<"), page);
        // tbNoStr takes a list of numbers already wrapped in single quotes.
        sign("SvrLogisticsFeeDetail.updateType", "tbNoStr", "'" + tbNo + "'", "newType", "1");
        DataSet out = sign("SvrLogisticsFeeDetail.searchAR", "CusCode_", cus, "dateFrom", "2012-05-01", "dateTo",
                "2012-05-31");
        // After the type change, the fee of 7 is reported under Type1 for the customer.
        assertEquals(7, out.getDouble("Type1OriAmount_"), out.json());
        sign("SvrLogisticsFeeDetail.updateLogisticsFee", "TBNo_", tbNo, "Status_", "0");
        out = sign("SvrLogisticsFeeDetail.search", "TBNo_", tbNo, "dateFrom", "2012-05-01", "dateTo", "2012-05-31");
        // Once the fee is removed, a search for the document finds nothing.
        assertTrue(out.eof(), out.json());
    }

    /** The card's figure in column field of row key, after computing the snapshots. */
    private static double figure(Class<? extends CustomEntityService<?, ?, ?, ?>> card, String key, String field)
            throws Exception {
        TaskReportAnalysis.compute(handle());
        DataSet ds = SpringBean.get(card).execute(handle(), new DataSet());
        assertTrue(ds.locate(key.endsWith("月") ? "key" : "key_", key), ds.json());
        return ds.getDouble(field);
    }

    @Test
    void purchaseAndProductionCardsComputeTheirSnapshots() throws Exception {
        // The purchase is dated yesterday because the day card is checked on yesterday's figure,
        // while the return and the order are dated today.
        String yesterday = new Datetime().inc(Datetime.DateType.Day, -1).getDate();
        // The year card's row label is the current month number followed by 月.
        String month = new Datetime().getMonth() + "月";
        // Baselines are read first, so the assertions check only the amounts added here.
        double day0 = figure(SvrCardABDayAnalysis.class, "进货", "value_");
        double month0 = figure(SvrCardABMonthAnalysis.class, "进货退回", "本月");
        double make0 = figure(SvrCardMKYearAnalysis.class, month, "金额");
        head("TranA2H", "AB", "AB" + no, yesterday, 100);
        head("TranA2H", "BG", "BG" + no, new Datetime().getDate(), 30);
        // The order header is written through head, so its partner goes in CusCode_.
        head("OrdH", "MK", "MK" + no, new Datetime().getDate(), 70);
        assertEquals(day0 + 100, figure(SvrCardABDayAnalysis.class, "进货", "value_"));
        assertEquals(month0 + 30, figure(SvrCardABMonthAnalysis.class, "进货退回", "本月"));
        assertEquals(make0 + 70, figure(SvrCardMKYearAnalysis.class, month, "金额"));
        // The analysis page must not show the missing-service text.
        assertFalse(get("/forms/FrmReportAnalysis").contains("找不到服务"));
    }

    /**
     * Takes field names and values in pairs. A trailing name without a value is ignored because
     * the loop needs i plus 1 to be within the array.
     */
    private static DataSet sign(String service, String... fields) throws Exception {
        DataSet in = new DataSet();
        for (int i = 0; i + 1 < fields.length; i += 2)
            in.head().setValue(fields[i], fields[i + 1]);
        DataSet out = service(service, in);
        assertTrue(out.state() > 0, service + " " + out.message());
        return out;
    }
}
