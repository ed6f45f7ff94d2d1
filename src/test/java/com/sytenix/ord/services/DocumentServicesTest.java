/*
 * Calls services of other modules, through their handles or the service and page helpers, against
 * rows each test writes first and removes in finally. Every test builds its document numbers and
 * codes from key, so its rows are found and deleted by that value. Results are checked either on
 * the service's own output or by counting rows with count, which runs a formatted read-only query.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.MallServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

/** The services of other documents that pages and services of this module call. */
class DocumentServicesTest extends ProgramTest {
    /**
     * A clock remainder of at most eight digits; JUnit makes a new instance for each test method
     * by default, so each test draws its own key.
     */
    private final String key = String.valueOf(System.nanoTime() % 100000000L);

    /**
     * Returns how many rows a format-style query yields, e.g. "... TBNo_='%s'" filled from args.
     */
    private static int count(String sql, Object... args) {
        MysqlQuery query = new MysqlQuery(handle());
        query.add(sql, args);
        query.openReadonly();
        return query.size();
    }

    @Test
    void draftsDemandsAndWorkPlansAreReadFromTheirTables() throws Exception {
        String odNo = "OD" + key, part = "PD" + key, wpNo = "WP" + key;
        // The draft count is read before and after the inserts, so drafts that already exist do
        // not change the expected one more.
        int drafts = AdminServices.SvrCheckDraftTB.getDraftNum.callLocal(handle()).dataOut().head().getInt("draftNum");
        // The order goes in with Status_ 0; the demand line and work plan point at it by OrdNo_.
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,Status_) values (?,'OD',?,now(),0)", CORP_NO, odNo);
        // The demand line needs 5 with 2 requested and PurStatus_ 1, and names part, by which the
        // demand detail page is opened.
        sql("insert into MakeListB (CorpNo_,TBNo_,It_,OrdNo_,PartCode_,NeedNum_,ReqNum_,PurStatus_) values (?,?,1,?,?,5,2,1)",
                CORP_NO, "ML" + key, odNo, part);
        sql("insert into WorkPlan (CorpNo_,TBNo_,OrdNo_,OrdIt_,Num_) values (?,?,?,1,3)", CORP_NO, wpNo, odNo);
        try {
            assertEquals(drafts + 1,
                    AdminServices.SvrCheckDraftTB.getDraftNum.callLocal(handle()).dataOut().head().getInt("draftNum"));
            String page = get("/forms/TFrmApprovalDA.searchDemandDetail?partCode=" + part);
            // The page for part must list the order number together with the 已审核 text.
            assertTrue(page.contains(odNo) && page.contains("已审核"), page);
            DataSet plan = ManufactureServices.TAppMakePlan.download.callLocal(handle(), DataRow.of("TBNo_", wpNo)).elseThrow();
            assertEquals(odNo, plan.getString("OrdNo_"));
            // An unknown plan number gives an empty dataset rather than a row.
            assertTrue(ManufactureServices.TAppMakePlan.download.callLocal(handle(), DataRow.of("TBNo_", "WP-NONE")).dataOut()
                    .eof());
        } finally {
            sql("delete from OrdH where CorpNo_=? and TBNo_=?", CORP_NO, odNo);
            sql("delete from MakeListB where CorpNo_=? and OrdNo_=?", CORP_NO, odNo);
            sql("delete from WorkPlan where CorpNo_=? and TBNo_=?", CORP_NO, wpNo);
        }
    }

    @Test
    void inquiryGoesToEachSupplierAndAQuoteBecomesAPriceDocument() throws Exception {
        String xjNo = "XJ" + key, sup = "S" + key;
        // SupCode_ holds two suppliers joined by a comma, S + key and T + key, and the inquiry has
        // two lines.
        sql("insert into tranxjh (CorpNo_,TBNo_,TBDate_,SupCode_,Status_) values (?,?,now(),?,1)", CORP_NO, xjNo, sup + ",T" + key);
        sql("insert into tranxjb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_) values (?,?,1,'P1','询价杯',10),(?,?,2,'P2','询价碗',20)",
                CORP_NO, xjNo, CORP_NO, xjNo);
        // Starts null so the finally deletes can run even if creation fails before a number comes
        // back.
        String cdNo = null;
        try {
            assertTrue(CrmServices.SvrTaskTranXJ.append.callLocal(handle(), DataRow.of("TBNo_", xjNo)).isOk());
            // Four supplier rows: two suppliers × two lines.
            assertEquals(4, count("select * from supxjinfo where CorpNo_='%s' and TBNo_='%s'", CORP_NO, xjNo));

            DataSet cd = new DataSet();
            // A head and one line create the price document; its returned TBNo_ is then sent back
            // with Status_ 1 to confirm it.
            cd.head().setValue("SupCode_", sup).setValue("TBDate_", "2026-12-01");
            cd.append().setValue("PartCode_", "P1").setValue("Desc_", "询价杯").setValue("OriUP_", 1.5);
            cdNo = PdmServices.TAppPartSupply.append.callLocal(handle(), cd).getHeadOutElseThrow().getString("TBNo_");
            assertTrue(PdmServices.TAppPartSupply.append.callLocal(handle(), DataRow.of("TBNo_", cdNo, "Status_", 1)).isOk());
            // After confirming, head and line are both final and the line keeps its price 1.5.
            assertEquals(1, count("select * from PartSupplyB b inner join PartSupplyH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                    + " where h.CorpNo_='%s' and h.TBNo_='%s' and h.Final_=1 and b.Final_=1 and b.OriUP_=1.5", CORP_NO, cdNo));

            assertTrue(CrmServices.SvrTaskTranXJ.delete.callLocal(handle(), DataRow.of("TBNo_", xjNo)).isOk());
            // Deleting the inquiry leaves no supplier rows for it.
            assertEquals(0, count("select * from supxjinfo where CorpNo_='%s' and TBNo_='%s'", CORP_NO, xjNo));
        } finally {
            sql("delete from supxjinfo where CorpNo_=? and TBNo_=?", CORP_NO, xjNo);
            sql("delete from tranxjb where CorpNo_=? and TBNo_=?", CORP_NO, xjNo);
            sql("delete from tranxjh where CorpNo_=? and TBNo_=?", CORP_NO, xjNo);
            sql("delete from PartSupplyB where CorpNo_=? and TBNo_=?", CORP_NO, cdNo);
            sql("delete from PartSupplyH where CorpNo_=? and TBNo_=?", CORP_NO, cdNo);
        }
    }

    @Test
    void paymentApplyTakesWhatIsLeftToPayOfOneSupplier() throws Exception {
        String daNo = "DA" + key, da2 = "DB" + key;
        // Two purchase documents, 2 × 5 = 10 for S1 and 1 × 5 = 5 for S2, each with one line.
        sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_) values (?,'DA',?,now(),'S1',1),(?,'DA',?,now(),'S2',1)",
                CORP_NO, daNo, CORP_NO, da2);
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'P1',2,5,10),(?,?,1,'P1',1,5,5)",
                CORP_NO, daNo, CORP_NO, da2);
        // Starts null so the finally deletes can run even if no application is created.
        String pfNo = null;
        try {
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", daNo).setValue("It_", 1);
            pfNo = FinanceServices.SvrAPCashApply.createDAtoPF.callLocal(handle(), dataIn).elseThrow()
                    .getString("TBNo_");
            assertEquals(1, count("select * from t_ap_cash_apply_h where CorpNo_='%s' and TBNo_='%s' and TOriAmount_=10",
                    CORP_NO, pfNo));
            var again = FinanceServices.SvrAPCashApply.createDAtoPF.callLocal(handle(), dataIn);
            // Applying the same line again, with its whole 10 already applied, must fail with a
            // message holding 已全部申请.
            assertTrue(again.isFail() && again.message().contains("已全部申请"), again.message());
            // The request now holds S1's fully applied line and S2's line; it must not succeed.
            dataIn.append().setValue("TBNo_", da2).setValue("It_", 1);
            assertFalse(FinanceServices.SvrAPCashApply.createDAtoPF.callLocal(handle(), dataIn).isOk());
        } finally {
            // Application lines are removed by their source document, the head by its number.
            sql("delete from t_ap_cash_apply_b where CorpNo_=? and SrcNo_=?", CORP_NO, daNo);
            sql("delete from t_ap_cash_apply_h where CorpNo_=? and TBNo_=?", CORP_NO, pfNo);
            sql("delete from PurB where CorpNo_=? and TBNo_ in (?,?)", CORP_NO, daNo, da2);
            sql("delete from PurH where CorpNo_=? and TBNo_ in (?,?)", CORP_NO, daNo, da2);
        }
    }

    @Test
    void linkedCorpsGetTheirPartsPairedAndTheReturnLines() throws Exception {
        String bgNo = "BG" + key, sup = "S" + key, part = "PL" + key;
        // The own part that the supplier's code OWN1 is paired with.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_) values (?,?,'退货件')", CORP_NO, part);
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_) values (?,'BG',?,now(),?,1)", CORP_NO, bgNo, sup);
        sql("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,Final_) values (?,?,1,'OWN1',2,3,1)", CORP_NO, bgNo);
        try {
            // Pairs supplier sup's code OWN1 with part; SupCorpNo_ is this corp, so the BG
            // document of the same corp is the one imported.
            DataRow pair = DataRow.of("SupCode_", sup, "SupCorpNo_", CORP_NO, "PartCode_", "OWN1", "SupPart_", part);
            assertTrue(PdmServices.ApiCusPart.appendPart_Sup.callLocal(handle(), pair).isOk());
            DataSet lines = TradeServices.ApiTranAG.Search_ImportFromCusBG
                    .callLocal(handle(), DataRow.of("TBNo_", bgNo, "SupCorpNo_", CORP_NO, "SupCode_", sup)).elseThrow();
            // The imported line carries the paired code instead of OWN1, and BGOriUP_ takes the
            // return line's price 3.
            assertEquals(part, lines.getString("PartCode_"));
            assertEquals(3, lines.getDouble("BGOriUP_"));
            // Asking with a supplier code other than the document's fails.
            assertTrue(TradeServices.ApiTranAG.Search_ImportFromCusBG
                    .callLocal(handle(), DataRow.of("TBNo_", bgNo, "SupCorpNo_", CORP_NO, "SupCode_", "OTHER")).isFail());
        } finally {
            sql("delete from part_sup where CorpNo_=? and SupCode_=?", CORP_NO, sup);
            sql("delete from TranA2B where CorpNo_=? and TBNo_=?", CORP_NO, bgNo);
            sql("delete from TranA2H where CorpNo_=? and TBNo_=?", CORP_NO, bgNo);
            sql("delete from PartInfo where CorpNo_=? and Code_=?", CORP_NO, part);
        }
    }

    @Test
    void purchaseReturnConfirmCountsTheLinePartThatIsNotSpare() throws Exception {
        String bgNo = "BG" + key, part = "PS" + key;
        // insert ignore leaves an existing warehouse row as it is.
        sql("insert ignore into StockCWList (CorpNo_,CWCode_) values (?,?)", CORP_NO, "仓库");
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_) values (?,?,'退货件','PCS')", CORP_NO, part);
        // A draft head, Status_ 0, in the warehouse inserted above.
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,WHCode_,Currency_,ExRate_,Status_)"
                + " values (?,'BG',?,now(),?,'仓库','CNY',1,0)", CORP_NO, bgNo, "S" + key);
        // 10 returned at 3, of which 2 are spare
        sql("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_,SpareNum_,OriUP_,OriAmount_,Rate1_,Num1_,CWCode_,Final_)"
                + " values (?,?,1,?,10,2,3,24,1,10,'仓库',0)", CORP_NO, bgNo, part);
        try {
            DataSet in = new DataSet();
            in.head().setValue("TBNo_", bgNo).setValue("Status_", 1);
            // Confirms the return by setting Status_ 1 through the service.
            DataSet out = service("TAppTranBG.update_status", in);
            assertTrue(out.isOk(), out.json());
            MysqlQuery head = new MysqlQuery(handle());
            head.add("select TOriAmount_ from TranA2H where CorpNo_='%s' and TBNo_='%s'", CORP_NO, bgNo);
            head.openReadonly();
            // The total is (10 − 2) × 3 = 24, the same as the line's OriAmount_.
            assertEquals(24, head.getDouble("TOriAmount_"), 0.001);
        } finally {
            sql("delete from TranA2B where CorpNo_=? and TBNo_=?", CORP_NO, bgNo);
            sql("delete from TranA2H where CorpNo_=? and TBNo_=?", CORP_NO, bgNo);
            // Cleanup also clears PartStock rows of the part.
            sql("delete from PartStock where CorpNo_=? and Code_=?", CORP_NO, part);
            sql("delete from PartInfo where CorpNo_=? and Code_=?", CORP_NO, part);
        }
    }

    @Test
    void deliveryIsConfirmedToQimenOnlyForItsOrders() throws Exception {
        String own = "OC" + key, qimen = "OQ" + key;
        // A plain order, without OwnerCode_ or OutOrderCode_.
        sql("insert into TranOCH (CorpNo_,TBNo_,TBDate_,Status_) values (?,?,now(),1)", CORP_NO, own);
        sql("insert into TranOCH (CorpNo_,TBNo_,TBDate_,Status_,OwnerCode_,OutOrderCode_) values (?,?,now(),1,'OWNER1','T1')",
                CORP_NO, qimen);
        try {
            // Confirming delivery of the plain order succeeds.
            assertTrue(MallServices.SvrQimenDeliveryConfirm.execute
                    .callLocal(handle(), DataRow.of("tbNo", own, "logisticsName", "顺丰", "fastMail", "SF1")).isOk());
            var sent = MallServices.SvrQimenDeliveryConfirm.execute
                    .callLocal(handle(), DataRow.of("tbNo", qimen, "logisticsName", "顺丰", "fastMail", "SF1"));
            // The order carrying OwnerCode_ and OutOrderCode_ must fail, with a message holding
            // 奇门.
            assertTrue(sent.isFail() && sent.message().contains("奇门"), sent.message());
        } finally {
            sql("delete from TranOCH where CorpNo_=? and TBNo_ in (?,?)", CORP_NO, own, qimen);
        }
    }
}
