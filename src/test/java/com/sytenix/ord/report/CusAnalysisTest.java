/*
 * Tests the customer, sales and purchase analysis services and pages against rows each test
 * inserts. Every code and number carries the same seven-digit suffix, so cleanUp can remove them
 * with LIKE after each test. document() writes a confirmed head with one line, customer() writes a
 * customer with its areas, and sign() calls a service with name/value pairs and asserts success.
 * Dates are fixed months of 2013 and are passed to each service as its period.
 */
package com.sytenix.ord.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;

/** The sales, customer and purchase analyses compute their figures from the documents in the database. */
public class CusAnalysisTest extends ProgramTest {
    /**
     * nanoTime modulo 10^7, zero-padded to seven digits; for example 123 becomes 0000123.
     */
    private final String no = String.format("%07d", System.nanoTime() % 10000000);
    private final String cus = "CA" + no;
    private final String part = "PA" + no;

    @AfterEach
    void cleanUp() {
        // Document numbers are a type prefix followed by the suffix, so a contains-match removes
        // every kind.
        for (String table : new String[] { "TranB1H", "TranB1B", "TranB2H", "TranB2B", "OrdH", "OrdB", "PurH", "PurB",
                "TranA2H", "TranA2B" })
            sql("delete from " + table + " where CorpNo_=? and TBNo_ like ?", CORP_NO, "%" + no + "%");
        // Customer codes end with the suffix, so both CA and CB customers match.
        sql("delete from cusinfo where CorpNo_=? and Code_ like ?", CORP_NO, "%" + no);
        sql("delete from supinfo where CorpNo_=? and Code_ like ?", CORP_NO, "%" + no);
        sql("delete from PartInfo where CorpNo_=? and Code_ like ?", CORP_NO, "%" + no);
        sql("delete from t_year_sale where CorpNo_=? and ObjCode_=?", CORP_NO, cus);
        sql("delete from ARAPamount where CorpNo_=? and ObjCode_=?", CORP_NO, cus);
        sql("delete from CusShareBrand where CorpNo_=? and Brand_=?", CORP_NO, "品牌" + no);
    }

    /**
     * SalesArea_ is always 华东; only the two area levels vary per test.
     */
    private void customer(String code, String area1, String area2) {
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Area1_,Area2_,SalesArea_) values (?,?,?,?,?,?,?)",
                CORP_NO, code, "客户" + code, "客户" + code, area1, area2, "华东");
    }

    /** A confirmed document head of table with one line of part (quantity num, amount num*up). */
    private void document(String table, String tb, String tbNo, String date, String code, String dept, double num,
            double up, double costUP) {
        // Pur* and TranA* tables name the partner SupCode_, all others CusCode_. SalesCode_ is
        // always S plus the suffix, which the ranking test searches by.
        String partner = table.startsWith("Pur") || table.startsWith("TranA") ? "SupCode_" : "CusCode_";
        sql("insert into " + table + " (CorpNo_,TB_,TBNo_,TBDate_," + partner
                + ",DeptCode_,SalesCode_,TOriAmount_,Final_,Status_) values (?,?,?,?,?,?,?,?,1,1)", CORP_NO, tb, tbNo,
                date, code, dept, "S" + no, num * up);
        // The body table is the head name with its last letter replaced by B: OrdH becomes OrdB
        // and TranB1H becomes TranB1B.
        String body = table.substring(0, table.length() - 1) + "B";
        // Only Tran tables other than TranA* get CostUP_, and GoodUP_ set to up. Sales and returns
        // therefore carry a cost, while orders, purchase orders and receipts do not.
        String cost = body.startsWith("Tran") && !body.startsWith("TranA") ? ",CostUP_,GoodUP_" : "";
        String values = cost.isEmpty() ? "" : ",?,?";
        // The line amount is num*up, for example 10 x 5 = 50, the same value as the head's
        // TOriAmount_.
        Object[] params = cost.isEmpty() ? new Object[] { CORP_NO, tbNo, part, "商品" + no, num, up, num * up }
                : new Object[] { CORP_NO, tbNo, part, "商品" + no, num, up, num * up, costUP, up };
        sql("insert into " + body + " (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_,OriUP_,OriAmount_,Final_" + cost
                + ") values (?,?,1,?,?,?,?,?,1" + values + ")", params);
    }

    @Test
    void regionalDistributionCountsCustomersOfAnArea() throws Exception {
        String area = "省" + no;
        customer(cus, area, "市A");
        customer("CB" + no, area, "市A");
        String page = post("/forms/FrmCusRegionalDistribution", "submit", "1", "searchArea", area);
        // Both customers sit under 市A, so the area row must show the count 2.
        assertTrue(page.contains("市A") && page.contains(">2<"), page);
        page = post("/forms/FrmCusRegionalDistribution.detail", "area1", area, "area2", "市A", "area3", "");
        // Drilling into 市A must list both customers by code.
        assertTrue(page.contains(cus) && page.contains("CB" + no), page);
    }

    @Test
    void saleStatisticsGivesOrdersShipmentsShareAndArrears() throws Exception {
        customer(cus, "", "");
        document("OrdH", "OD", "OD" + no, "2013-03-05", cus, "", 10, 5, 0);
        document("TranB1H", "BC", "BC" + no, "2013-03-06", cus, "", 4, 5, 3);
        // An AR row for 201303 that adds 20 and ends at 20 gives the arrears the search must
        // report.
        sql("insert into ARAPamount (CorpNo_,TB_,YM_,ObjCode_,InitAmount_,AddAmount_,EndAmount_) values (?,'AR',201303,?,0,20,20)",
                CORP_NO, cus);
        DataSet out = sign("SvrCusSaleStatistics.search", "StartDate_", "201303", "EndDate_", "201303");
        assertTrue(out.locate("Code_", cus), out.json());
        // The order gives 10 pieces and 10 x 5 = 50; the shipment gives 4 x 5 = 20; the arrears
        // come from ARAPamount.
        assertEquals(10, out.getDouble("ODNum_"));
        assertEquals(50, out.getDouble("ODAmount_"));
        assertEquals(20, out.getDouble("BCAmount_"));
        assertEquals(20, out.getDouble("QKAmount_"));
        assertTrue(out.getString("BCAmountPrecent_").endsWith("%"));
        // A month with no documents gives no rows at all.
        assertEquals(0, sign("SvrCusSaleStatistics.search", "StartDate_", "190001", "EndDate_", "190001").size());
    }

    @Test
    void yearSaleShowsTheComputedMonths() throws Exception {
        customer(cus, "", "");
        // Only month 3 and the totals are filled; the page must show the 321.5 shipped.
        sql("insert into t_year_sale (CorpNo_,Year_,ObjType_,ObjCode_,OutNum3_,BackNum3_,TotalOutNum_,TotalBackNum_) "
                + "values (?,2013,1,?,321.5,12,321.5,12)", CORP_NO, cus);
        String page = post("/forms/FrmCusYearSale", "submit", "1", "Year_", "2013", "ObjCode_", cus);
        assertTrue(page.contains(cus) && page.contains("321.5"), page);
    }

    @Test
    void saleAreaAnalysisSumsSalesReturnsCostAndProfit() throws Exception {
        String area = "省" + no;
        customer(cus, area, "市B");
        // A sale of 10 x 8 = 80 at cost 5 and a return of 2 x 8 = 16 at cost 5.
        document("TranB1H", "BC", "BC" + no, "2013-04-02", cus, "", 10, 8, 5);
        document("TranB2H", "AG", "AG" + no, "2013-04-03", cus, "", 2, 8, 5);
        DataSet out = sign("SvrSaleAreaAnalysis.download", "Field", "Area2_", "Area1_", area, "BeginDate_",
                "2013-04-01", "EndDate_", "2013-04-30");
        assertTrue(out.locate("Area_", "市B"), out.json());
        assertEquals(80, out.getDouble("Amount_"));
        assertEquals(16, out.getDouble("BackAmount_"));
        // Cost is 10 x 5 - 2 x 5 = 40, and profit is 80 - 16 - 40 = 24.
        assertEquals(40, out.getDouble("CostAmount_"));
        assertEquals(24, out.getDouble("Profit_"));
        out = sign("SvrSaleAreaAnalysis.downloadCusDetail", "CusCode_", cus, "BeginDate_", "2013-04-01", "EndDate_",
                "2013-04-30");
        // Two detail rows: the sale and the return.
        assertEquals(2, out.size(), out.json());
        String page = post("/forms/FrmSaleAreaAnalysis", "submit", "1", "searchArea", area, "BeginDate_",
                "2013-04-01", "EndDate_", "2013-04-30");
        assertTrue(page.contains("市B") && page.contains(">80<"), page);
    }

    @Test
    void bussinessDeptSplitsWholesaleRetailAndDiscounts() throws Exception {
        String dept = "D" + no;
        // The wholesale BC is 3 x 10 = 30 under dept+"01", and the retail BE is 1 x 20 = 20 under
        // dept+"02". level_ 8 is the length of dept ("D" plus seven digits), and both are found
        // under dept.
        document("TranB1H", "BC", "BC" + no, "2013-05-02", cus, dept + "01", 3, 10, 4);
        document("TranB2H", "BE", "BE" + no, "2013-05-02", cus, dept + "02", 1, 20, 4);
        // A second BC line with code {03} and amount -5, which the search reports as
        // VirtualAmount.
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriAmount_,Final_) values (?,?,2,'{03}',1,-5,1)",
                CORP_NO, "BC" + no);
        DataSet out = sign("SvrBussinessDept.search", "level_", "8", "start_date_", "2013-05-01", "end_date_",
                "2013-05-31");
        assertTrue(out.locate("DeptCode_", dept), out.json());
        assertEquals(30, out.getDouble("OutAmount_"));
        assertEquals(20, out.getDouble("ListAmount_"));
        assertEquals(-5, out.getDouble("VirtualAmount"));
        // Amount is 30 + 20 - 5 = 45; profit is 45 minus the cost 4 x (3 + 1) = 16, giving 29.
        assertEquals(45, out.getDouble("Amount_"));
        assertEquals(29, out.getDouble("Profit_"));
        out = sign("SvrBussinessDept.searchBussinessDetail", "DeptCode_", dept, "start_date_", "2013-05-01",
                "end_date_", "2013-05-31");
        // Three detail rows: the two ordinary lines and the {03} line.
        assertEquals(3, out.size(), out.json());
    }

    @Test
    void salesRankingAndPayRemarkOfTheSales() throws Exception {
        customer(cus, "", "");
        // 5 x 10 = 50 sold at cost 6 each (30), a difference of 20; the ranking page must show
        // both 50 and 20.
        document("TranB1H", "BC", "BC" + no, "2013-06-02", cus, "", 5, 10, 6);
        String page = post("/forms/TSchCusHistoryTotal", "submit", "1", "SalesCode_", "S" + no, "TBDate_From",
                "2013-06-01", "TBDate_To", "2013-06-30");
        assertTrue(page.contains(cus) && page.contains(">50<") && page.contains(">20<"), page);
        // The response must contain true, and the head row must then hold the new remark.
        page = post("/forms/TFrmTranBC.updataPayRemark", "tbNo", "BC" + no, "payRemark", "paid" + no);
        assertTrue(page.contains("true"), page);
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select PayRemark_ from TranB1H where CorpNo_='%s' and TBNo_='%s'", CORP_NO, "BC" + no);
        query.openReadonly();
        assertEquals("paid" + no, query.getString("PayRemark_"));
    }

    @Test
    void productAnalysisOfPurchaseOrdersAndTheirReceipts() throws Exception {
        String sup = "SA" + no;
        sql("insert into supinfo (CorpNo_,Code_,ShortName_,Name_) values (?,?,?,?)", CORP_NO, sup, "厂商" + no, "厂商");
        document("PurH", "DA", "DA" + no, "2013-07-02", sup, "", 10, 3, 0);
        // The order line has 10 ordered at 3, with 4 received and Finish_ 2.
        sql("update PurB set InNum_=4,Finish_=2 where CorpNo_=? and TBNo_=?", CORP_NO, "DA" + no);
        document("TranA2H", "AB", "AB" + no, "2013-07-05", sup, "", 4, 3, 0);
        sql("update TranA2B set PurNo_=?,PurIt_=1 where CorpNo_=? and TBNo_=?", "DA" + no, CORP_NO, "AB" + no);
        DataSet out = sign("SvrDAProductAnalysis.search", "TBDate_From", "2013-07-01", "TBDate_To", "2013-07-31",
                "SupCode_", sup);
        assertEquals(1, out.size(), out.json());
        // Ordered 10 x 3 = 30 and received 4 x 3 = 12; FinishNum_ 6 equals 10 ordered minus 4
        // received.
        assertEquals(30, out.getDouble("Amount_"));
        assertEquals(12, out.getDouble("InAmount_"));
        assertEquals(6, out.getDouble("FinishNum_"));
        String page = get("/forms/TSchDAProductAnalysis.abDetail?tbNo=DA" + no + "&it=1");
        assertTrue(page.contains("AB" + no), page);
        // the purchase completion of the supplier: 4 of 10 received, the last receipt 3 days later
        out = sign("TAppVineLink.Search_MyDAComplete", "Date_From", "2013-07-01", "Date_To", "2013-07-31");
        assertTrue(out.locate("SupCode_", sup), out.json());
        assertEquals(40, out.getDouble("Achieve_"));
        assertEquals(1, out.getInt("Num_"));
    }

    @Test
    void linkedCustomerOrdersAndStock() throws Exception {
        // the demo linked customer's page opens with the brand its link card shares (schema.sql)
        String demo = get("/forms/TSchCusStock.detail?code=C100002");
        assertTrue(demo.contains("示范品牌"), demo);
        customer(cus, "", "");
        // the customer is the demo corp 100002, linked by card LC00000001, to which we open one brand
        sql("update cusinfo set VineCorp_='100002',Contact_=? where CorpNo_=? and Code_=?", "联系" + no, CORP_NO, cus);
        sql("insert into CusShareBrand (CorpNo_,LinkCard_,Brand_) values (?,'LC00000001',?)", CORP_NO, "品牌" + no);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,Brand_,OutUP_) values (?,?,?,'PCS',?,7)", CORP_NO, part,
                "商品", "品牌" + no);
        document("OrdH", "OD", "OD" + no, "2013-08-01", cus, "", 10, 5, 0);
        // OutNum_ 10 of 10 ordered, so the order's completion is 100.
        sql("update OrdB set OutNum_=10 where CorpNo_=? and TBNo_=?", CORP_NO, "OD" + no);
        document("TranB1H", "BC", "BC" + no, "2013-08-05", cus, "", 10, 5, 3);
        // Ties the shipment line to the order; the shipment is dated four days after it.
        sql("update TranB1B set OrdNo_=? where CorpNo_=? and TBNo_=?", "OD" + no, CORP_NO, "BC" + no);
        DataSet out = sign("TAppVineLink.Search_CusDAComplete", "Date_From", "2013-08-01", "Date_To", "2013-08-31");
        assertTrue(out.locate("CusCode_", cus), out.json());
        assertEquals(100, out.getDouble("Achieve_"));
        // 4 is the gap from 2013-08-01 to 2013-08-05.
        assertEquals(4, out.getDouble("Aiveriage_"));
        // The stock search finds the customer by its contact text.
        String page = post("/forms/TSchCusStock", "submit", "1", "SearchText_", "联系" + no);
        assertTrue(page.contains(cus), page);
        page = post("/forms/TSchCusStock.detail", "code", cus, "submit", "search", "Brand_", "品牌" + no);
        assertTrue(page.contains("品牌" + no) && page.contains(part), page);
    }

    @Test
    void linkedCustomerSharingNoBrandOpensItsStockPage() throws Exception {
        // linked to a corp that holds no link card from us, so no brand is shared
        customer(cus, "", "");
        sql("update cusinfo set VineCorp_='199999' where CorpNo_=? and Code_=?", CORP_NO, cus);
        String page = get("/forms/TSchCusStock.detail?code=" + cus);
        assertTrue(page.contains("经销商库存查询") && page.contains("载入笔数"), page);
    }

    /**
     * Takes fields as name, value pairs; a trailing name without a value is ignored. A state above
     * 0 counts as success, and otherwise the service's message is shown.
     */
    private static DataSet sign(String service, String... fields) throws Exception {
        DataSet in = new DataSet();
        DataRow head = in.head();
        for (int i = 0; i + 1 < fields.length; i += 2)
            head.setValue(fields[i], fields[i + 1]);
        DataSet out = service(service, in);
        assertTrue(out.state() > 0, service + " " + out.message());
        return out;
    }
}
