/*
 * Computes customer rebates and yearly sales commissions from one sale and one return. @BeforeEach
 * rebuilds the customer, both documents and a rebate exclusion for one part before each test. The
 * sale has lines of 100 and 50, and the return takes back 20 of the first part. Each test runs the
 * batch task first, then reads its results through the search, download and detail services.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;

/** Rebates and commissions computed from a sales document (BC) and a sales return (AG). */
class RebateCommissionTest extends ProgramTest {
    static final String CUS = "RCT01";
    static final String SALES = "RCTS1";
    static final String BC = "BCRCT0001";
    static final String AG = "AGRCT0001";
    /**
     * Yesterday's date is fixed once when the class loads and is used for both the document dates
     * and the update dates.
     */
    static final String DAY = new Datetime().inc(Datetime.DateType.Day, -1).getDate();

    @BeforeEach
    void data() {
        // Each row is deleted before it is inserted, so reruns start from the same data.
        sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, CUS);
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,CusType_,SalesCode_) values (?,?,'返点客户','返点客户','A',?)",
                CORP_NO, CUS, SALES);
        for (String table : new String[] { "TranB1H", "TranB1B", "TranB2H", "TranB2B" })
            sql("delete from " + table + " where CorpNo_=? and TBNo_ in (?,?)", CORP_NO, BC, AG);
        sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,SalesCode_,Final_,Status_,UpdateDate_) values (?,'BC',?,?,?,?,1,1,?)",
                CORP_NO, BC, DAY, CUS, SALES, DAY);
        // Two lines, 10 at 10 (100) and 5 at 10 (50), make a total of 150.
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'RCT-P1',10,10,100),(?,?,2,'RCT-P2',5,10,50)",
                CORP_NO, BC, CORP_NO, BC);
        sql("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,SalesCode_,Final_,Status_,UpdateDate_) values (?,'AG',?,?,?,?,1,1,?)",
                CORP_NO, AG, DAY, CUS, SALES, DAY);
        sql("insert into TranB2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'RCT-P1',2,10,20)",
                CORP_NO, AG);
        sql("delete from part_rebate where CorpNo_=? and PartCode_='RCT-P2'", CORP_NO);
        // A part_rebate entry spanning all current dates keeps part RCT-P2 out of the rebate.
        sql("insert into part_rebate (CorpNo_,PartCode_,EffectDate_,EndDate_) values (?,'RCT-P2','2000-01-01','2099-12-31')",
                CORP_NO);
    }

    /**
     * Builds an input whose head holds one field; callers add more fields to the same head.
     */
    static DataSet head(String field, Object value) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue(field, value);
        return dataIn;
    }

    @Test
    void cusRebateOfTheMonth() throws Exception {
        // The month is taken from DAY, so it matches the documents even on the first day of a
        // month.
        String ym = new Datetime(DAY).getYearMonth();
        DataSet computed = service("SvrTaskCusRebate.execute", head("YM_", ym));
        assertTrue(computed.isOk(), computed.message());
        DataSet dataIn = head("YM_", ym);
        dataIn.head().setValue("CusCode_", CUS);
        DataSet out = service("SvrCusRebate.search", dataIn);
        assertTrue(out.isOk(), out.message());
        assertEquals(2, out.size());
        assertTrue(out.locate("TBNo_", BC));
        assertEquals(150, out.getDouble("TOriAmount_"));
        // The rebate is 150 minus the excluded 50, which is 100.
        assertEquals(100, out.getDouble("RebateAmount_"));
        assertEquals("返点客户", out.getString("CusName_"));
        assertTrue(out.locate("TBNo_", AG));
        // The return counts negatively at its 20.
        assertEquals(-20, out.getDouble("RebateAmount_"));
        // The detail lists both lines of the sale.
        assertEquals(2, service("SvrCusRebate.detail", head("TBNo_", BC)).size());
    }

    @Test
    void cusRebateNeedsTheMonth() throws Exception {
        DataSet out = service("SvrCusRebate.search", new DataSet());
        assertFalse(out.isOk());
        // Calling search without YM_ fails with this message.
        assertEquals("查询年月不允许为空", out.message());
    }

    @Test
    void salesCommissionOfTheYear() throws Exception {
        String year = new Datetime().getYear();
        // Earlier results for this salesman are cleared, so the totals reflect only this run.
        for (String table : new String[] { "t_commission_cus_set", "t_commission_sales_total",
                "t_commission_sales_cus_detail", "t_commission_sales_part_detail" })
            sql("delete from " + table + " where CorpNo_=? and SalesCode_=?", CORP_NO, SALES);
        sql("insert into t_commission_cus_set (CorpNo_,Year_,CusCode_,SalesCode_,BeginDate_,EndDate_,SalesScale_) values (?,?,?,?,?,?,0.1)",
                CORP_NO, year, CUS, SALES, year + "-01-01", year + "-12-31");
        // The task takes no input and computes the commission totals from the settings.
        assertTrue(service("SvrTaskSalesCommission", new DataSet()).isOk());

        DataSet dataIn = head("Year_", year);
        dataIn.head().setValue("SalesCode_", SALES);
        DataSet total = service("SvrSalesCommission.search", dataIn);
        assertEquals(1, total.size());
        // The sale of 150 minus the return of 20 gives 130, and at 0.1 the commission is 13.
        assertEquals(130, total.getDouble("SaleAmount_"));
        assertEquals(13, total.getDouble("Amount_"));

        // The total's UID_ links it to its per-customer rows.
        DataSet cus = service("SvrSalesCommission.download", head("SalesUID_", total.getString("UID_")));
        assertTrue(cus.isOk(), cus.message());
        assertEquals(1, cus.size());
        assertEquals(130, cus.getDouble("TAmount_"));
        DataSet lines = head("SalesUID_", total.getString("UID_"));
        lines.head().setValue("CusCode_", CUS);
        // Three part lines come back: the two sale lines and the return line.
        assertEquals(3, service("SvrSalesCommission.getPartDetail", lines).size());
    }

    @Test
    void salesCommissionOfASalesmanWithTwoCustomers() throws Exception {
        String year = new Datetime().getYear();
        String sales = "RCTS2";
        for (String table : new String[] { "t_commission_cus_set", "t_commission_sales_total",
                "t_commission_sales_cus_detail", "t_commission_sales_part_detail" })
            sql("delete from " + table + " where CorpNo_=? and SalesCode_=?", CORP_NO, sales);
        // Each entry gives a customer, a sale number, a one-unit line at that price, and the
        // customer's scale.
        String[][] sales2 = { { "RCT02", "BCRCT0002", "100", "0.1" }, { "RCT03", "BCRCT0003", "50", "0.2" } };
        for (String[] item : sales2) {
            sql("delete from TranB1H where CorpNo_=? and TBNo_=?", CORP_NO, item[1]);
            sql("delete from TranB1B where CorpNo_=? and TBNo_=?", CORP_NO, item[1]);
            sql("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,SalesCode_,Final_,Status_,UpdateDate_) values (?,'BC',?,?,?,?,1,1,?)",
                    CORP_NO, item[1], DAY, item[0], sales, DAY);
            sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,'RCT-P1',1,?,?)",
                    CORP_NO, item[1], item[2], item[2]);
            sql("insert into t_commission_cus_set (CorpNo_,Year_,CusCode_,SalesCode_,BeginDate_,EndDate_,SalesScale_) values (?,?,?,?,?,?,?)",
                    CORP_NO, year, item[0], sales, year + "-01-01", year + "-12-31", item[3]);
        }
        assertTrue(service("SvrTaskSalesCommission", new DataSet()).isOk());

        DataSet dataIn = head("Year_", year);
        dataIn.head().setValue("SalesCode_", sales);
        DataSet total = service("SvrSalesCommission.search", dataIn);
        assertEquals(1, total.size());
        assertEquals(150, total.getDouble("SaleAmount_"));
        assertEquals(20, total.getDouble("Amount_")); // 100 at 0.1 and 50 at 0.2
    }
}
