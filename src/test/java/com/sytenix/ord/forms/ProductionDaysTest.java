/*
 * Exercises the per-box detail lines of a goods receipt and the link between a sales order line
 * and the sale that ships it. Each test inserts its own header and lines under numbers derived
 * from System.nanoTime, drives the pages or calls ManufactureServices entries in-process through
 * callLocal, reads the resulting rows with MysqlQuery, and deletes everything it inserted in a
 * finally block. Before the receipt page actions, which receive only a line's UID, the receipt
 * number is placed in the user's form buffer for TFrmTranAB.modify.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.sign.ManufactureServices;

/** The box lines of a receipt (TFrmTranAB's production days), order lines shipped and closed (TAppODToTB). */
class ProductionDaysTest extends ProgramTest {

    /**
     * Opens the receipt's box lines read-only, ordered by box number, so the first record is the
     * lowest box; values are formatted into the SQL with %s, so tbNo must hold no quotes.
     */
    private static MysqlQuery boxes(String tbNo) {
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select * from t_proday_detail where CorpNo_='%s' and TBNo_='%s' order by BoxNo_", CORP_NO, tbNo);
        query.openReadonly();
        return query;
    }

    @Test
    void boxLinesAreSavedCopiedAndDeletedOnTheReceiptPage() throws Exception {
        // The remainder keeps at most ten digits after AB, giving each run its own receipt number.
        String tbNo = "AB" + System.nanoTime() % 10000000000L;
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_) values (?,'AB',?,now(),'S1',0)", CORP_NO, tbNo);
        // One box 007 of lot L007 with quantity 5; the copy made below is expected to become box
        // 008 of lot L008.
        sql("insert into t_proday_detail (CorpNo_,TBNo_,PartCode_,OrdNo_,OrdIt_,BoxNo_,LotNo_,Num_) values (?,?,'P1','DA1',1,'007','L007',5)",
                CORP_NO, tbNo);
        try {
            // A freshly opened query stands on its first and only row.
            String uid = boxes(tbNo).getString("UID_");
            // The buffer is closed by try-with-resources before any page request below.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, USER_CODE, "TFrmTranAB.modify")) {
                buff.setValue("tbNo", tbNo);
            }
            DataSet data = new DataSet();
            // Changes the existing line, found by UID_, from quantity 5 to 8 and gives it a
            // remark.
            data.append().setValue("UID_", uid).setValue("Num_", 8).setValue("Remark_", "已改");
            assertTrue(post("/forms/TFrmTranAB.saveProdayDetail", "data", data.json()).contains("保存成功"));
            get("/forms/TFrmTranAB.copyDetailItem?uid=" + uid);
            // After the copy there are two rows: box 007 with quantity 8, then the copy with box
            // and lot numbers raised by one and the remark carried over.
            MysqlQuery rows = boxes(tbNo);
            assertEquals(2, rows.size());
            assertEquals(8, rows.getDouble("Num_"));
            rows.next();
            assertEquals("008", rows.getString("BoxNo_"));
            assertEquals("L008", rows.getString("LotNo_"));
            assertEquals("已改", rows.getString("Remark_"));

            get("/forms/TFrmTranAB.deleteDetailItem?uid=" + uid);
            // Deleting by the original UID leaves only the copy.
            assertEquals(1, boxes(tbNo).size());

            // once the receipt is effective its boxes stay as they are
            sql("update TranA2H set Status_=1 where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            // The remaining copy's UID is read afresh, because the original line is gone.
            var svr = ManufactureServices.TAppODToTB.deleteProdayDetail.callLocal(handle(),
                    DataRow.of("UID_", boxes(tbNo).getString("UID_")));
            assertTrue(svr.isFail() && svr.message().contains("草稿"), svr.message());
        } finally {
            // Lines first, then the header, even when an assertion failed.
            sql("delete from t_proday_detail where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from TranA2H where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        }
    }

    @Test
    void orderLineShowsItsSalesAndIsClosedByProduction() throws Exception {
        // Two separate System.nanoTime readings, so the order and the sale get different numbers.
        String odNo = "OD" + System.nanoTime() % 10000000000L;
        String bcNo = "BC" + System.nanoTime() % 10000000000L;
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,Final_) values (?,?,1,'P1',5,1)", CORP_NO, odNo);
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,ManageNo_,Status_) values (?,'BC',?,now(),'M-77',1)", CORP_NO, bcNo);
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OrdNo_,OrdIt_) values (?,?,1,'P1',3,?,1)", CORP_NO, bcNo, odNo);
        try {
            String page = get("/forms/TSchOrdPlan.searchOutDetail?tbNo=" + odNo + "&it=1");
            // The order line's outgoing detail must list the sale and its manage number M-77.
            assertTrue(page.contains(bcNo) && page.contains("M-77"), page);

            DataSet finish = new DataSet();
            finish.append().setValue("TBNo_", odNo).setValue("It_", 1).setValue("Value", 2);
            assertTrue(ManufactureServices.TAppODToTB.update_finish.callLocal(handle(), finish).isOk());
            MysqlQuery line = new MysqlQuery(handle());
            line.add("select Finish_,FinishDate_ from OrdB where CorpNo_='%s' and TBNo_='%s'", CORP_NO, odNo);
            line.openReadonly();
            assertEquals(2, line.getInt("Finish_"));
            assertTrue(line.hasValue("FinishDate_"));
        } finally {
            // Removes the sale lines, the sale header and the order line in that order, whether or
            // not the checks passed.
            sql("delete from TranB1B where CorpNo_=? and TBNo_=?", CORP_NO, bcNo);
            sql("delete from TranB1H where CorpNo_=? and TBNo_=?", CORP_NO, bcNo);
            sql("delete from OrdB where CorpNo_=? and TBNo_=?", CORP_NO, odNo);
        }
    }
}
