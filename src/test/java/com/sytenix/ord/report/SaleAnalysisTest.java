/*
 * Builds a private set of parts, customers and confirmed documents in one clock-derived year, then
 * checks that the report services and their pages add them up to hand-computed figures. Setup runs
 * once before all tests and cleanup once after, both keyed on K, so every code, document number
 * and like pattern shares that suffix. Service calls go through call, which stops the test on any
 * non-OK result, and row and figures reduce a result row to a slash-joined string of doubles for
 * each assertion. Tests that need extra rows insert them in a try block and delete them in
 * finally.
 */
package com.sytenix.ord.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

/**
 * The analysis services over documents of their own, dated in a year no other test uses: two sales (BC) to two
 * customers and a return (AG), a purchase receipt (AB) and a retail sale (BE), each with products of two brands
 * and classes.
 */
public class SaleAnalysisTest extends ProgramTest {
    /**
     * The remainder is below 78364164096, which is 36 to the seventh, so K has at most seven
     * base-36 digits; upper-cased, it suffixes every code this class inserts and is what the
     * cleanup deletes by.
     */
    private static final String K = Long.toString(System.nanoTime() % 78364164096L, 36).toUpperCase();
    /**
     * The clock's remainder by 5000 is added to 3000; the date strings and year-month keys such as
     * YEAR + "03" are all built from this one year.
     */
    private static final String YEAR = Long.toString(3000 + System.nanoTime() % 5000);
    private static final String DAY1 = YEAR + "-03-15";
    private static final String DAY2 = YEAR + "-03-16";
    private static final String P1 = "P" + K + "1";
    private static final String P2 = "P" + K + "2";
    private static final String BRAND1 = "BA" + K;
    private static final String BRAND2 = "BB" + K;

    /**
     * Parts go in first because doc copies each line's description, unit and cost from PartInfo.
     * Worked totals: BC1 on DAY1 is 2 × 10 + 3 × 20 = 80, BC2 on DAY2 is 10 + 20 = 30, the return
     * AG is 10, the retail sale BE is 2 × 12 = 24 with one spare, and the receipt AB is 15 + 8 =
     * 23 with 5 paid in cash.
     */
    @BeforeAll
    static void documents() {
        part(P1, BRAND1, "CA" + K, 4, 12);
        part(P2, BRAND2, "CB" + K, 6, 25);
        // Customer i gets area 区Ki and OutUPLevel_ i, so a report for area 2 sees only customer 2
        // and its one sale, BC2.
        for (int i = 1; i <= 2; i++)
            sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,SalesArea_,OutUPLevel_) values (?,?,?,?,?,?)",
                    CORP_NO, "C" + K + i, "客户" + K + i, "客户" + K + i, "区" + K + i, i);
        doc("TranB1H", "TranB1B", "BC", "BC" + K + "1", DAY1, "C" + K + "1", line(P1, 2, 10, 0), line(P2, 3, 20, 0));
        doc("TranB1H", "TranB1B", "BC", "BC" + K + "2", DAY2, "C" + K + "2", line(P1, 1, 10, 0), line(P2, 1, 20, 0));
        doc("TranB2H", "TranB2B", "AG", "AG" + K + "1", DAY2, "C" + K + "1", line(P1, 1, 10, 0));
        doc("TranB2H", "TranB2B", "BE", "BE" + K + "1", DAY1, "C" + K + "1", line(P1, 2, 12, 1));
        // The receipt is written directly instead of through doc because it names a supplier, not
        // a customer; its TOriAmount_ 23 equals its line sums 5 × 3 + 2 × 4.
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,TOriAmount_,CashAmount_,Status_) values "
                + "(?,'AB',?,?,?,23,5,1)", CORP_NO, "AB" + K + "1", DAY1, "S" + K);
        sql("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,?,5,3,15),"
                + "(?,?,2,?,2,4,8)", CORP_NO, "AB" + K + "1", P1, CORP_NO, "AB" + K + "1", P2);
    }

    /**
     * Document tables are cleared by TBNo_ containing K, parts and customers by their P and C
     * prefixes followed by K.
     */
    @AfterAll
    static void removeDocuments() {
        for (String table : new String[]{"TranB1H", "TranB1B", "TranB2H", "TranB2B", "TranA2H", "TranA2B"})
            sql("delete from " + table + " where CorpNo_=? and TBNo_ like ?", CORP_NO, "%" + K + "%");
        sql("delete from PartInfo where CorpNo_=? and Code_ like ?", CORP_NO, "P" + K + "%");
        sql("delete from cusinfo where CorpNo_=? and Code_ like ?", CORP_NO, "C" + K + "%");
    }

    /**
     * The cost given here is what doc copies into each line's CostUP_, so cost figures in the
     * reports are pieces × 4 for P1 and pieces × 6 for P2.
     */
    private static void part(String code, String brand, String class1, double costUP, double listUP) {
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,Class1_,CostUP_,ListUP_) values "
                + "(?,?,?,?,'PCS',?,?,?,?)", CORP_NO, code, "商品" + code, "规格", brand, class1, costUP, listUP);
    }

    /**
     * The tuple order is part code, quantity, unit price, spare quantity; doc reads these by
     * index, so the order must stay.
     */
    private static Object[] line(String partCode, double num, double up, double spare) {
        return new Object[]{partCode, num, up, spare};
    }

    /** A confirmed document with its lines, each costing its part's CostUP_. */
    private static void doc(String tableH, String tableB, String tb, String tbNo, String date, String cusCode,
            Object[]... lines) {
        double total = 0;
        int it = 0;
        for (Object[] line : lines) {
            // The amount is quantity × price with the spare ignored, so BE's line is 2 × 12 = 24
            // though one piece is spare; the running sum becomes the header's TOriAmount_.
            double amount = (double) line[1] * (double) line[2];
            total += amount;
            // The insert-select takes Code_, Desc_, Unit_ and CostUP_ from the part row; a code
            // missing from PartInfo inserts no line while the header still counts its amount.
            // OriUP_ and GoodUP_ both get the given price, and It_ numbers lines from 1.
            sql("insert into " + tableB + " (CorpNo_,TBNo_,It_,PartCode_,Desc_,Unit_,Num_,SpareNum_,OriUP_,GoodUP_,"
                    + "OriAmount_,CostUP_,Final_) select ?,?,?,Code_,Desc_,Unit_,?,?,?,?,?,CostUP_,1 from PartInfo "
                    + "where CorpNo_=? and Code_=?", CORP_NO, tbNo, ++it, line[1], line[3], line[2], line[2], amount,
                    CORP_NO, line[0]);
        }
        // The header is written after its lines, with Status_ 1, Final_ 1 and SalesCode_
        // USER_CODE, which the retail report later shows as User0.
        sql("insert into " + tableH + " (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,SalesCode_,Currency_,TOriAmount_,Status_,"
                + "Final_) values (?,?,?,?,?,?,'CNY',?,1,1)", CORP_NO, tb, tbNo, date, cusCode, USER_CODE, total);
    }

    /**
     * The head is built from alternating field names and values, e.g. "Year_", YEAR; a failed
     * result stops the test with the service's message, so callers only ever receive OK datasets.
     */
    private static DataSet call(String service, Object... head) throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(DataRow.of(head));
        DataSet dataOut = service(service, dataIn);
        assertTrue(dataOut.isOk(), dataOut.message());
        return dataOut;
    }

    /**
     * Takes the first row whose field equals value and fails with the whole dataset as JSON when
     * there is none, so a missing row reads as an assertion failure rather than a null pointer.
     */
    private static DataRow row(DataSet ds, String field, Object value) {
        DataRow row = ds.lookup(field, value);
        assertTrue(row != null, value + " not in " + ds.json());
        return row;
    }

    @Test
    void brandTotalsAreTheSaleLinesLessReturns() throws Exception {
        // One month wide; the expected figures hold the BC sales less the AG return and leave out
        // BE, and the profit rate is 12 / 20 × 100 = 60.
        DataSet ds = call("TAppCurrentSaleAnalyse.download_ByBrand", "BeginYM_", YEAR + "03", "EndYM_", YEAR + "03");
        // brand 1: 2 + 1 sold, 1 returned at 10, cost 4 each; brand 2: 3 + 1 sold at 20, cost 6 each
        assertEquals("2.0/20.0/8.0/12.0/60.0", figures(row(ds, "Brand_", BRAND1), "Num_", "Amount_", "CostAmount_",
                "Profit_", "ProfitRate_"));
        // Brand 2 has no return: 3 + 1 = 4 pieces, 60 + 20 = 80, cost 4 × 6 = 24.
        assertEquals("4.0/80.0/24.0", figures(row(ds, "Brand_", BRAND2), "Num_", "Amount_", "CostAmount_"));
        // the month's detail of a brand, by day
        ds = call("TAppHistorySaleAnalyse.downloadDay_ByBrand", "TBDate_From", DAY1, "TBDate_To", DAY2, "Brand_",
                BRAND1);
        // DAY1 holds BC1's 2 × 10; on DAY2 the 1 sold in BC2 and the 1 returned in AG cancel to
        // zero.
        assertEquals("2.0/20.0", figures(row(ds, "TBDate_", DAY1), "Num_", "Amount_"));
        assertEquals("0.0/0.0", figures(row(ds, "TBDate_", DAY2), "Num_", "Amount_"));
        // a month with no documents gives no rows
        String empty = Long.toString(Integer.parseInt(YEAR) - 1) + "03";
        assertEquals(0, call("TAppCurrentSaleAnalyse.download_ByBrand", "BeginYM_", empty, "EndYM_", empty).size());
    }

    @Test
    void customersAreasAndSalesmenOfTheSales() throws Exception {
        DataSet ds = call("TAppCurrentSaleAnalyse.download_ByCus", "BeginDate_", DAY1, "EndDate_", DAY2, "Brand_",
                BRAND1);
        // sold 2 at 10, 1 returned: sales beside returns, profit over their difference less its cost (2 - 1) * 4
        assertEquals("2.0/20.0/1.0/10.0/6.0", figures(row(ds, "CusCode_", "C" + K + "1"), "Num_", "Amount_",
                "BackNum_", "BackAmount_", "Profit_"));
        // Area 2 belongs only to customer 2, whose one sale BC2 totals 30.
        ds = call("TAppCurrentSaleAnalyse.download_ByCusArea", "BeginYM_", YEAR + "03", "EndYM_", YEAR + "03",
                "SalesArea_", "区" + K + "2");
        assertEquals("30.0", figures(row(ds, "SalesArea_", "区" + K + "2"), "Amount_"));
        // Brand "*" asks for every brand; the 合计： row's 100 matches the sales 80 + 30 less the 10
        // returned.
        ds = call("TAppHistorySaleAnalyse.download_ByCountBrand", "YearMonthBegin", DAY1, "YearMonthEnd", DAY2,
                "Brand_", "*", "TB_", "BC");
        assertEquals("100.0", figures(row(ds, "Brand_", "合计："), "Amount_"));
    }

    @Test
    void payTypeTotalsKeepEachPayTypeApart() throws Exception {
        // the second sale is paid monthly (1), the first sale and the return in cash (0)
        sql("update TranB1H set PayType_=1 where CorpNo_=? and TBNo_=?", CORP_NO, "BC" + K + "2");
        // Pay type 0 gives 80 − 10 = 70 and pay type 1 gives BC2's 30.
        DataSet ds = call("TAppSalesStatistics.GetTotal_TB", "GroupField_", "PayType_", "TBDate_From", DAY1,
                "TBDate_To", DAY2);
        assertEquals("70.0", figures(row(ds, "PayType_", 0), "Amount_"));
        assertEquals("30.0", figures(row(ds, "PayType_", 1), "Amount_"));
    }

    @Test
    void yearMonthAndDayReportsAddTheSales() throws Exception {
        // The month's profit 68 is 100 less the cost of the sold pieces net of the returned one:
        // 26 + 10 − 4 = 32.
        DataSet ds = call("TAppYMDSale.download_ByYear", "Year_", YEAR);
        assertEquals("100.0/68.0", figures(row(ds, "Year_", YEAR + "03"), "TOriAmount_", "Profit_"));
        assertEquals("100.0", figures(row(ds, "Year_", "合计："), "TOriAmount_"));
        ds = call("TAppYMDSale.download_ByMonth", "YM_", YEAR + "03");
        // By day, DAY1 shows only BC1's 80 and DAY2 shows 30 − 10 = 20; BE's 24 is in neither.
        assertEquals("80.0", figures(row(ds, "TBDate_", DAY1), "TOriAmount_"));
        assertEquals("20.0", figures(row(ds, "TBDate_", DAY2), "TOriAmount_"));
        ds = call("TAppYMDSale.download_ByDay", "TBDate_", DAY1);
        // BC1's cost is 2 × 4 + 3 × 6 = 26.
        assertEquals("80.0/26.0", figures(row(ds, "TBNo_", "BC" + K + "1"), "TOriAmount_", "CostAmount_"));
    }

    @Test
    void dayReportAddsRAAndCutsRBFromTheReceivable() throws Exception {
        // A day with no sales, so the total row's figures come only from the RA and RB rows.
        String day = YEAR + "-05-20";
        // The inserts sit inside try, so the finally delete runs even if the second insert fails.
        try {
            // RA gets 7 and RB gets 3; the total row expects 7 − 3 = 4 both as RARBAmount_ and as
            // ReceiveAmount.
            for (String tb : new String[]{"RA", "RB"})
                sql("insert into APDeptH (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,OriAmount_,Status_,Final_) values "
                        + "(?,?,?,?,?,?,1,1)", CORP_NO, tb, tb + K, day, "C" + K + "1", "RA".equals(tb) ? 7 : 3);
            DataSet ds = call("TAppYMDSale.download_ByDay", "TBDate_", day);
            assertEquals("4.0/4.0", figures(row(ds, "Year_", "合计："), "RARBAmount_", "ReceiveAmount"));
        } finally {
            sql("delete from APDeptH where CorpNo_=? and TBNo_ in (?,?)", CORP_NO, "RA" + K, "RB" + K);
        }
    }

    @Test
    void productPurchaseAndRetailFigures() throws Exception {
        DataSet ds = call("TAppProductAnalyse.download_cus", "PartCode_", P1, "TBDate_From", DAY1, "TBDate_To", DAY2);
        // Customer 2 bought 1 piece of P1 at 10, in BC2.
        assertEquals("1.0/10.0", figures(row(ds, "CusCode_", "C" + K + "2"), "Num_", "Amount_"));
        ds = call("TAppPurchaseAnalyse.getABAmount", "TBDate_From", DAY1, "TBDate_To", DAY1);
        // The unpaid part is the receipt total less its cash: 23 − 5 = 18.
        assertEquals("23.0/5.0/18.0", figures(ds.current(), "InAmount_", "CashAmount_", "NotPayAmount_"));
        ds = call("TAppPurchaseAnalyse.download", "TBDate_From", DAY1, "TBDate_To", DAY1, "Brand_", BRAND1);
        // P1's receipt line is 5 pieces at 3 = 15, and that 3 is also its last purchase price.
        assertEquals("5.0/15.0/3.0", figures(row(ds, "PartCode_", P1), "Num_", "Amount_", "LastInUP_"));
        ds = call("TAppStockInOut.getBEAmount", "TBDate_From", DAY1, "TBDate_To", DAY1);
        // The retail profit 16 is BE's 24 less 2 pieces at cost 4.
        assertEquals("24.0/16.0", figures(ds.current(), "OutAmount_", "Profit_"));
        ds = call("TAppRetailGoodsTotal.retailGoodsTotal", "TBDate_From", DAY1, "TBDate_To", DAY1, "Brand_", BRAND1);
        // The head's User0 is USER_CODE, the salesman doc writes, while the row's User0 holds 2.0.
        assertEquals("2.0/24.0/1.0/2.0", figures(row(ds, "PartCode_", P1), "Num", "OriAmount", "SpareNum", "User0"));
        assertEquals(USER_CODE, ds.head().getString("User0"));
    }

    @Test
    void shipmentsAddUpByPartClass() throws Exception {
        // Other documents may fall in the date range, so only records with K in TBNo_ are counted.
        DataSet ds = call("TAppPartClass.GetFindList", "TBDate_From", DAY1, "TBDate_To", DAY2, "Status_", "1");
        assertEquals(2, ds.records().stream().filter(r -> r.getString("TBNo_").contains(K)).count());
        // Download takes its document numbers as body rows, not head fields, so it goes through
        // service directly instead of call, and its OK status is not asserted.
        DataSet dataIn = new DataSet();
        dataIn.append().setValue("TBNo_", "BC" + K + "1");
        dataIn.append().setValue("TBNo_", "BC" + K + "2");
        ds = service("TAppPartClass.Download", dataIn);
        // P1 adds up over both sales: 2 + 1 = 3.
        assertEquals("3.0", figures(row(ds, "PartCode_", P1), "Num_"));
        assertEquals("CB" + K, row(ds, "PartCode_", P2).getString("Class1_"));
    }

    @Test
    void salesHistoryListsTheClassesOfTheCorpsIndustry() throws Exception {
        // The industry is read from OurInfo so that the inserted class is filed under the same
        // industry the service lists by.
        String industry = new cn.cerc.db.mysql.MysqlQuery(handle())
                .add("select Industry_ from OurInfo where CorpNo_='%s'", CORP_NO).openReadonly().getString("Industry_");
        try {
            sql("insert into PartClass (CorpNo_,Industry_,Code_,Name_) values (?,?,?,?)", CORP_NO, industry, "CL" + K,
                    "类" + K);
            row(call("TAppHistorySale.GetPartClassList"), "Code_", "CL" + K);
        } finally {
            // Deletes by code alone; "CL" + K is specific to this run.
            sql("delete from PartClass where Code_=?", "CL" + K);
        }
    }

    @Test
    void upstreamBrandsOpenedToThisCorp() throws Exception {
        // A supplier corp number made of 9 and up to six characters of K.
        String supCorp = "9" + K.substring(0, Math.min(6, K.length()));
        String card = "LC" + K;
        // The supplier row maps S + K to supCorp through VineCorp_, the link card opens supCorp to
        // this corp, and the card shares only brand SB + K. Of supCorp's two parts one is in SB +
        // K and one in NB + K, so one brand and one part are expected.
        try {
            sql("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_) values (?,?,?,?,?)", CORP_NO, "S" + K,
                    "上游" + K, "上游" + K, supCorp);
            sql("insert into csp_link_card (CardNo_,SupCode_,CusCode_,Final_,AccEndDate_) values (?,?,?,1,'2099-12-31')",
                    card, supCorp, CORP_NO);
            sql("insert into CusShareBrand (CorpNo_,LinkCard_,Brand_) values (?,?,?)", supCorp, card, "SB" + K);
            for (int i = 1; i <= 2; i++)
                sql("insert into PartInfo (CorpNo_,Code_,Desc_,Brand_) values (?,?,'上游商品',?)", supCorp, "U" + K + i,
                        i == 1 ? "SB" + K : "NB" + K);
            DataSet ds = call("TAppCusShareBrand.GetNum_BrandAndPartCode");
            assertEquals("1.0/1.0", figures(row(ds, "Code_", "S" + K), "BrandNum_", "PartCodeNum_"));
            String html = get("/forms/TSchMgrBrandShare.shareDetail?supCode=S" + K);
            assertTrue(html.contains("SB" + K), html);
        } finally {
            sql("delete from supinfo where CorpNo_=? and Code_=?", CORP_NO, "S" + K);
            sql("delete from csp_link_card where CardNo_=?", card);
            sql("delete from CusShareBrand where CorpNo_=?", supCorp);
            sql("delete from PartInfo where CorpNo_=?", supCorp);
        }
    }

    @Test
    void analysisPagesOpen() throws Exception {
        for (String page : new String[]{"TSchCurrentSale01", "TSchCurrentSale02", "TSchCurrentSale03",
                "TSchCurrentSale04", "TSchCurrentSale05", "TSchCurrentSale06", "TSchCurrentSale07", "TSchSaleByPartSpare1",
                "TSchSaleByPartSpare2", "FrmOrderSaleAnalysis", "TSchProductAnalysis", "TSchODProductAnalysis", "TSchPurchaseAnalysis",
                "TSchTotalAB", "TSchTotalBE", "TWebYMDSale", "TWebCountBrandBC", "TWebCountBrandBE", "TWebTypeBC",
                "TFrmSalesTotal", "TSchFindByClass", "TSchFindByBEClass", "TSchMgrBrandShare", "FrmCusSaleStatistics",
                "FrmBussinessDept", "TSchCusDAComp", "TSchMyDAComp", "FrmCheckCusAR"}) {
            // Each page must open without the 找不到服务 text; the first page that shows it fails the
            // test and is named in the message.
            String html = get("/forms/" + page);
            assertFalse(html.contains("找不到服务"), page + ": " + html);
        }
        // Posting the month form fills the brand table, which must list both brands.
        String html = post("/forms/TSchCurrentSale01", "submit", "1", "BeginYM_", YEAR + "03", "EndYM_", YEAR + "03");
        assertTrue(html.contains(BRAND1) && html.contains(BRAND2), html);
    }

    @Test
    void detailLinksOfThePagesOpenTheLinesOfTheirRow() throws Exception {
        String html = post("/forms/TSchCurrentSale01", "submit", "1", "BeginYM_", YEAR + "03", "EndYM_", YEAR + "03");
        // The link is matched as it appears in the HTML, where & is written &amp;, and is turned
        // back into & before being fetched.
        String link = "TSchCurrentSale01.saleDay?brand=" + BRAND1 + "&amp;tbDate=" + YEAR + "03";
        assertTrue(html.contains(link), html);
        // The DAY1 cells repeat brand 1's figures from the service: 2 pieces, 20, cost 8, profit
        // 12 and 60.0%.
        assertEquals(DAY1 + "/2/0/20/8/12/60.0%", cells(get("/forms/" + link.replace("&amp;", "&")), DAY1));
        html = post("/forms/TWebYMDSale", "submit", "1", "Year_", YEAR);
        assertTrue(html.contains("TWebYMDSale.downloadMonth?ym=" + YEAR + "03"), html);
        html = get("/forms/TWebYMDSale.downloadMonth?ym=" + YEAR + "03");
        assertTrue(html.contains("TWebYMDSale.downloadDay?tbDate=" + DAY2), html);
        // DAY2's row in the month page starts with 30 − 10 = 20.
        assertTrue(cells(html, DAY2).startsWith(DAY2 + "/20/"), html);
        assertTrue(cells(get("/forms/TWebYMDSale.downloadDay?tbDate=" + DAY1), "BC" + K + "1").contains("/80/"));
    }

    /** The texts of the table row holding text, from it on, joined by "/". */
    private static String cells(String html, String text) {
        // The row is taken from text onward, so cells before it are dropped; a </tr> must follow
        // it, or substring throws.
        int start = html.indexOf(text);
        assertTrue(start >= 0, html);
        String row = html.substring(start, html.indexOf("</tr>", start));
        // Cell boundaries become "/", then the remaining tags are stripped, e.g. "<td>a</td> <td
        // x>b</td>" gives "a/b".
        return row.replaceAll("</td>\\s*<td[^>]*>", "/").replaceAll("<[^>]+>", "").trim();
    }

    /**
     * Every value goes through getDouble, so whole numbers print as "2.0" and the expected strings
     * are written that way, joined by "/" in field order.
     */
    private static String figures(DataRow row, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields)
            sb.append(sb.length() > 0 ? "/" : "").append(row.getDouble(field));
        return sb.toString();
    }
}
