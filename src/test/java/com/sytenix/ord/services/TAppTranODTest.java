/*
 * Drives sales orders (TB_ OD) through the TAppTranOD services by name: create, change, confirm,
 * search and read back, plus the refusal to confirm an order with no lines. Before each test the
 * customer ODT01 and parts ODT-P1 to ODT-P3 are re-created; order(), create() and download()
 * build, post and read orders the same way the sales-document test does. Further tests check the
 * material total of a make inform built on a seeded BOM, a material replacement entity read back
 * by the key it was saved with, and that the customer-order download returns only the purchase
 * orders addressed to this corp.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import site.diteng.common.make.entity.MaterialReplaceEntity;

/** Sales orders through the services the order page calls: create, change, confirm, find, read back. */
class TAppTranODTest extends ProgramTest {
    /**
     * Fixed customer code, deleted and re-inserted by data() before each test.
     */
    static final String CUS = "ODT01";

    @BeforeEach
    void data() {
        sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, CUS);
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_) values (?,?,'订单客户','订单测试客户')", CORP_NO, CUS);
        for (String part : new String[] { "ODT-P1", "ODT-P2", "ODT-P3" }) {
            sql("delete from PartInfo where CorpNo_=? and Code_=?", CORP_NO, part);
            sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,OutUP_) values (?,?,'测试品','个',10)", CORP_NO, part);
        }
    }

    /** An order head with lines of (part, quantity, price). */
    static DataSet order(String tbNo, Object... lines) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TB_", "OD").setValue("CusCode_", CUS).setValue("WHCode_", "仓库");
        if (tbNo != null)
            dataIn.head().setValue("TBNo_", tbNo);
        // A trailing one or two items that do not make a full triple are ignored; It_ runs 1, 2
        // and so on.
        for (int i = 0; i + 2 < lines.length; i += 3) {
            double num = ((Number) lines[i + 1]).doubleValue(), up = ((Number) lines[i + 2]).doubleValue();
            dataIn.append().setValue("It_", i / 3 + 1).setValue("PartCode_", lines[i]).setValue("Num_", num)
                    .setValue("OriUP_", up).setValue("GoodUP_", up).setValue("Discount_", 1)
                    .setValue("OriAmount_", num * up);
        }
        return dataIn;
    }

    /**
     * Two lines of 2 × 10 = 20 and 3 × 5 = 15, total 35.
     */
    static String create() throws Exception {
        DataSet out = service("TAppTranOD.append", order(null, "ODT-P1", 2, 10, "ODT-P2", 3, 5));
        assertTrue(out.state() > 0, out.message());
        return out.head().getString("TBNo_");
    }

    static DataSet download(String tbNo) throws Exception {
        DataSet in = new DataSet();
        in.head().setValue("TBNo_", tbNo);
        return service("TAppTranOD.download", in);
    }

    @Test
    void createdOrderIsReadBackWithItsTwoLines() throws Exception {
        DataSet out = download(create());
        assertEquals(2, out.size(), out.message());
        assertEquals(CUS, out.head().getString("CusCode_"));
        assertEquals(35, out.records().stream().mapToDouble(row -> row.getDouble("OriAmount_")).sum());
    }

    @Test
    void modifiedOrderKeepsNewLinesAndTotal() throws Exception {
        String tbNo = create();
        DataSet out = service("TAppTranOD.modify", order(tbNo, "ODT-P1", 4, 10, "ODT-P3", 1, 7));
        assertTrue(out.state() > 0, out.message());
        DataSet back = download(tbNo);
        assertEquals(2, back.size());
        assertEquals("ODT-P3", back.records().get(1).getString("PartCode_"));
        assertEquals(47, back.head().getDouble("TOriAmount_"));
    }

    @Test
    void confirmedOrderIsFoundBySearch() throws Exception {
        String tbNo = create();
        DataSet in = new DataSet();
        in.head().setValue("TBNo_", tbNo).setValue("Status_", 1);
        DataSet out = service("TAppTranOD.update_status", in);
        assertTrue(out.state() > 0, out.message());
        DataSet search = new DataSet();
        // The order is found through SearchText_ holding its number, within a window of today
        // only.
        search.head().setValue("TBDate_From", new FastDate().getDate()).setValue("TBDate_To", new FastDate().getDate())
                .setValue("CusCode_", CUS).setValue("Status_", 1).setValue("SearchText_", tbNo);
        DataSet found = service("TAppTranOD.search_od", search);
        assertEquals(1, found.size(), found.message());
        assertEquals(1, found.getInt("Status_"));
    }

    @Test
    void orderWithoutLinesIsNotConfirmed() throws Exception {
        String tbNo = create();
        // Lines are deleted from OrdB directly, so the head stays and the confirm meets an empty
        // body.
        sql("delete from OrdB where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        DataSet in = new DataSet();
        in.head().setValue("TBNo_", tbNo).setValue("Status_", 1);
        DataSet out = service("TAppTranOD.update_status", in);
        assertTrue(out.state() <= 0);
        assertEquals("单身记录为空，不允许确认单据！", out.message());
    }

    @Test
    void makeInformTotalsTheMaterialOfItsProducts() throws Exception {
        String key = "MI" + System.nanoTime() % 100000000, resin = "树脂" + key;
        // 10 products of 1 part C1 (0.5 kg of the resin each) and 2 parts C2 (0.15 kg each), 2% loss
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,BomLevel_) values (?,?,'产品',2),(?,?,'件1',1),(?,?,'件2',1)",
                CORP_NO, key, CORP_NO, key + "C1", CORP_NO, key + "C2");
        // The resin part's Desc_ is the name the result row is located by below.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Class2_) values (?,?,?,'注塑原料')", CORP_NO, key + "R", resin);
        // Each of the product, C1 and C2 gets a final BOM document "B" + key + suffix whose body
        // names that part.
        for (String parent : new String[] { "", "C1", "C2" }) {
            sql("insert into BOMH (CorpNo_,TBNo_,CusCode_,Final_) values (?,?,?,1)", CORP_NO, "B" + key + parent, CUS);
            sql("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values (?,?,1,?,1)", CORP_NO, "B" + key + parent,
                    key + parent);
        }
        // Each row is (parent suffix, child suffix, quantity per parent); the empty suffix is the
        // product itself.
        Object[][] lines = { { "", "C1", 1 }, { "", "C2", 2 }, { "C1", "R", 0.5 }, { "C2", "R", 0.15 } };
        for (Object[] line : lines)
            sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_) values (?,?,1,?,?)", CORP_NO,
                    "B" + key + line[0], key + line[1], line[2]);
        DataSet in = new DataSet();
        in.head().setValue("PartCode_", key).setValue("CusCode_", CUS).setValue("Num_", 10);
        DataSet out = service("SvrTranODMakeInform.execute", in);
        // locate finds the row whose texture is the resin name and whose colour is "KG".
        assertTrue(out.locate("texture;colour", resin, "KG"), out.json());
        // Traced: 10 × 1 × 0.5 = 5 kg, plus 2% gives 5.1; 10 × 2 × 0.15 = 3 kg, plus 2% gives
        // 3.06.
        assertEquals(8.16, out.getDouble("weight"), out.json()); // 5.1 + 3.06
    }

    @Test
    void materialReplacementSavedByItsKeyIsReadByItsKey() throws Exception {
        String key = "MR" + System.nanoTime() % 100000000;
        try {
            // The entity is opened and found by the same key, which is also stored as its part
            // code.
            EntityMany.open(handle(), MaterialReplaceEntity.class, key).insert(e -> e.setPart_code_(key));
            assertEquals(1, EntityQuery.findMany(handle(), MaterialReplaceEntity.class, key).size());
        } finally {
            // Cleanup goes by part_code_, the value set on insert.
            sql("delete from t_material_replace where part_code_=?", key);
        }
    }

    @Test
    void supplierDownloadsOnlyItsOwnPurchaseOrdersOfTheCustomer() throws Exception {
        // customer 100002 orders from this corp (its supplier S100001) and from another supplier
        String key = String.valueOf(System.nanoTime() % 100000000L), mine = "DA" + key, other = "DB" + key;
        for (String[] order : new String[][] { { mine, "S100001" }, { other, "SO" + key } }) {
            // Both orders are final purchase orders of corp 100002, one to supplier S100001 and
            // one to another supplier; each gets one open line of 2.
            sql("insert into PurH (CorpNo_,TB_,TBNo_,SupCode_,Final_) values ('100002','DA',?,?,1)", order[0], order[1]);
            sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Num_,Final_,Finish_) values ('100002',?,1,'P1',2,1,0)",
                    order[0]);
        }
        try {
            for (String tbNo : new String[] { mine, other }) {
                DataSet in = new DataSet();
                // The customer is given as C100002 under the field name CusCode, without the
                // trailing underscore.
                in.head().setValue("CusCode", "C100002").setValue("TBNo_", tbNo);
                DataSet out = service("TAppCusDAToOD.Download", in);
                assertTrue(out.isOk(), out.message());
                // Expects one line for the order to S100001 and none for the other.
                assertEquals(tbNo.equals(mine) ? 1 : 0, out.size(), tbNo);
            }
        } finally {
            sql("delete from PurB where CorpNo_='100002' and TBNo_ in (?,?)", mine, other);
            sql("delete from PurH where CorpNo_='100002' and TBNo_ in (?,?)", mine, other);
        }
    }
}
