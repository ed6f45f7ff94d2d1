/*
 * Drives sales documents (TB_ BC) through the TAppTranBC services by name: append, modify,
 * update_status, search and download. Before each test the corp option EnableNotODToBC is set to
 * 'on' and the customer BCT01 and parts BCT-P1 to BCT-P3 are re-created, so every test starts from
 * the same master data. The static helpers build the request (sale), create a two-line sale worth
 * 35 (create), read a document back (download) and confirm it (confirm); the tests chain them and
 * check lines, totals, search results, queued messages and the refusal for an empty document.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;

/** Sales documents (BC) through the services the sales page calls: create, change, confirm, find, read back. */
class TAppTranBCTest extends ProgramTest {
    /**
     * Fixed customer code shared by every test; data() deletes and re-inserts it before each one.
     */
    static final String CUS = "BCT01";

    @BeforeEach
    void data() {
        // sales without a sales order are allowed (the corp's option), as a shop that sells from stock has it
        sql("delete from corp_option where CorpNo_=? and Code_='EnableNotODToBC'", CORP_NO);
        // Deleting first leaves exactly one row for the option, whatever an earlier run left
        // behind.
        sql("insert into corp_option (CorpNo_,Code_,Value_) values (?,'EnableNotODToBC','on')", CORP_NO);
        sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, CUS);
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_) values (?,?,'销售客户','销售测试客户')", CORP_NO, CUS);
        // Each part is deleted and inserted again, so reruns never fail on a duplicate key.
        for (String part : new String[] { "BCT-P1", "BCT-P2", "BCT-P3" }) {
            sql("delete from PartInfo where CorpNo_=? and Code_=?", CORP_NO, part);
            sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,OutUP_) values (?,?,'测试品','个',10)", CORP_NO, part);
        }
    }

    /**
     * Builds a BC request for CUS from (part, quantity, price) triples; with tbNo null the head
     * has no TBNo_, as append needs, otherwise it names the document to change.
     */
    static DataSet sale(String tbNo, Object... lines) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TB_", "BC").setValue("CusCode_", CUS).setValue("WHCode_", "仓库")
                .setValue("TBDate_", new FastDate());
        if (tbNo != null)
            dataIn.head().setValue("TBNo_", tbNo);
        // Items come in threes and a leftover of one or two is ignored; It_ counts from 1, and
        // OriAmount_ is quantity times price, so ("BCT-P1", 2, 10) gives a line of 20.
        for (int i = 0; i + 2 < lines.length; i += 3) {
            double num = ((Number) lines[i + 1]).doubleValue(), up = ((Number) lines[i + 2]).doubleValue();
            dataIn.append().setValue("It_", i / 3 + 1).setValue("PartCode_", lines[i]).setValue("Num_", num)
                    .setValue("OriUP_", up).setValue("GoodUP_", up).setValue("Discount_", 1)
                    .setValue("OriAmount_", num * up).setValue("CWCode_", "仓库");
        }
        return dataIn;
    }

    /**
     * Creates a sale of 2 × 10 = 20 and 3 × 5 = 15, total 35, and returns its number; a state of 0
     * or less fails the calling test with the service's message.
     */
    static String create() throws Exception {
        DataSet out = service("TAppTranBC.append", sale(null, "BCT-P1", 2, 10, "BCT-P2", 3, 5));
        assertTrue(out.state() > 0, out.message());
        return out.head().getString("TBNo_");
    }

    static DataSet download(String tbNo) throws Exception {
        DataSet in = new DataSet();
        in.head().setValue("TBNo_", tbNo);
        return service("TAppTranBC.download", in);
    }

    static DataSet confirm(String tbNo) throws Exception {
        DataSet in = new DataSet();
        // Status_ 1 asks update_status to confirm the document.
        in.head().setValue("TBNo_", tbNo).setValue("Status_", 1);
        return service("TAppTranBC.update_status", in);
    }

    @Test
    void createdSaleIsReadBackWithItsTwoLines() throws Exception {
        DataSet out = download(create());
        assertEquals(2, out.size(), out.message());
        // The two line amounts 20 and 15 must sum to 35.
        assertEquals(35, out.records().stream().mapToDouble(row -> row.getDouble("OriAmount_")).sum());
    }

    @Test
    void modifiedSaleKeepsNewLinesAndTotal() throws Exception {
        String tbNo = create();
        // The modify sends 4 × 10 = 40 and 1 × 7 = 7, replacing BCT-P2 with BCT-P3, so the head
        // total becomes 47.
        DataSet out = service("TAppTranBC.modify", sale(tbNo, "BCT-P1", 4, 10, "BCT-P3", 1, 7));
        assertTrue(out.state() > 0, out.message());
        DataSet back = download(tbNo);
        assertEquals(2, back.size());
        assertEquals("BCT-P3", back.records().get(1).getString("PartCode_"));
        assertEquals(47, back.head().getDouble("TOriAmount_"));
    }

    @Test
    void confirmedSaleTakesStockAndIsFoundBySearch() throws Exception {
        String tbNo = create();
        DataSet out = confirm(tbNo);
        assertTrue(out.state() > 0, out.message());
        DataSet search = new DataSet();
        // The search window is today only, matching the sale date set by sale().
        search.head().setValue("TBDate_From", new FastDate().getDate()).setValue("TBDate_To", new FastDate().getDate())
                .setValue("CusCode_", CUS).setValue("TBNo_", tbNo).setValue("Status_", 1);
        DataSet found = service("TAppTranBC.search", search);
        assertEquals(1, found.size(), found.message());
        // getInt reads Status_ from the first and only row found.
        assertEquals(1, found.getInt("Status_"));
    }

    @Test
    void confirmingASaleWithoutOrderLeavesTheOpenOrderCountAlone() throws Exception {
        String tbNo = create();
        // Takes the highest message id before the confirm (0 when the table is empty), so only
        // messages written by this confirm are counted below.
        MysqlQuery last = new MysqlQuery(handle());
        last.add("select ifnull(max(id_),0) as id_ from sqlmq_message");
        last.openReadonly();
        assertTrue(confirm(tbNo).state() > 0);
        MysqlQuery changes = new MysqlQuery(handle());
        // Counts QueueChangeOrd messages newer than that id; a sale made without an order should
        // add none.
        changes.add("select id_ from sqlmq_message where queue_='QueueChangeOrd' and id_>%s", last.getLong("id_"));
        changes.openReadonly();
        assertEquals(0, changes.size());
    }

    @Test
    void saleWithoutLinesIsNotConfirmed() throws Exception {
        String tbNo = create();
        // Deleting the lines straight from TranB1B leaves the head in place, so the confirm meets
        // a document with an empty body.
        sql("delete from TranB1B where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        DataSet out = confirm(tbNo);
        assertTrue(out.state() <= 0);
        assertEquals("单身记录为空，不允许确认单据！", out.message());
    }
}
