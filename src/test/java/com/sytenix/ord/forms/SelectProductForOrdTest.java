/*
 * Tests the product lookup as the retail and order pages use it to add lines, and checks the
 * TranB2B rows it leaves. retailCus makes a walk-in customer (R plus KEY) with a member card and
 * sets it as the corp's BEDefaultCusCode. boxedPart gives a part a box unit of rate 6, selling
 * price 10, list price 12 and a barcode of B plus its code. removeRetail runs once after all tests
 * and deletes the default option, that customer's documents, the card and the customer.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;

/** The product lookup of the order and retail pages (TAppTranOD.SelectProduct) as the retail pages add lines with it. */
class SelectProductForOrdTest extends TranPageTest {

    /** The corp's walk-in customer and its member card, which retail sales and returns take. */
    private static String retailCus() {
        warehouse();
        String cus = "R" + KEY;
        // insert ignore lets the tests call retailCus repeatedly and keep one customer and card.
        // replace into resets the default on each call.
        sql("insert ignore into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_,SalesMode_) values (?,?,?,?,?,?,1)",
                CORP_NO, cus, "零售客户" + KEY, "零售客户" + KEY, "CNY", "");
        sql("replace into corp_option (CorpNo_,Code_,Value_) values (?,?,?)", CORP_NO, "BEDefaultCusCode", cus);
        sql("insert ignore into vipcard (CorpNo_,Code_,CusCode_,Name_,Status_) values (?,?,?,?,1)",
                CORP_NO, "V" + KEY, cus, "会员" + KEY);
        return cus;
    }

    /** A product of state used (1: in use but not active), sold by the box of 6, selling price 10, list price 12. */
    private static String boxedPart(int n, int used) {
        String code = part(n);
        // The barcode is B plus the part code, which is what the scan test sends.
        sql("update PartInfo set Used_=?,Unit1_='箱',Rate1_=6,OutUP_=10,ListUP_=12,Barcode_=? where CorpNo_=? and Code_=?",
                used, "B" + code, CORP_NO, code);
        return code;
    }

    /**
     * Returns every TranB2B row of the document, and an empty set when it has none.
     */
    private static DataSet line(String tbNo) {
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select * from TranB2B where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
        return query.openReadonly();
    }

    @AfterAll
    static void removeRetail() throws Exception {
        get("/forms/TOrd?device=pc");
        // The default-customer option is deleted for the corp whatever its value. Lines go before
        // heads because the subquery reaches them through this customer's heads.
        sql("delete from corp_option where CorpNo_=? and Code_='BEDefaultCusCode'", CORP_NO);
        sql("delete from TranB2B where CorpNo_=? and TBNo_ in (select TBNo_ from TranB2H where CorpNo_=? and CusCode_=?)",
                CORP_NO, CORP_NO, "R" + KEY);
        sql("delete from TranB2H where CorpNo_=? and CusCode_=?", CORP_NO, "R" + KEY);
        sql("delete from vipcard where CorpNo_=? and Code_=?", CORP_NO, "V" + KEY);
        sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, "R" + KEY);
    }

    @Test
    void retailSaleAddsAProductInUseWithItsUnits() throws Exception {
        String cus = retailCus();
        DataSet in = new DataSet();
        in.head().setValue("TBDate_", new FastDate().getDate()).setValue("CusCode_", cus).setValue("CardNo_", "V" + KEY)
                .setValue("WHCode_", "仓库").setValue("Currency_", "CNY").setValue("ExRate_", 1);
        // The sale is made by the service and then opened through modify, so that selectProduct
        // adds to it.
        String tbNo = service("TAppTranBE.append", in).head().getString("TBNo_");
        get("/forms/TFrmTranBE.modify?tbNo=" + tbNo);
        String part = boxedPart(31, 1);
        String html = post("/forms/TFrmTranBE.selectProduct", "partCode", part);
        DataSet line = line(tbNo);
        assertEquals(part, line.getString("PartCode_"), html);
        assertEquals("箱", line.getString("Unit1_"));
        // The new line carries the box unit and rate 6 set by boxedPart.
        assertEquals(6, line.getDouble("Rate1_"));
    }

    @Test
    void retailReturnLineNamesTheProduct() throws Exception {
        retailCus();
        // The return number is the first AI followed by digits on the page appendStep1 returns.
        Matcher m = Pattern.compile("(AI[0-9]+)").matcher(get("/forms/TFrmTranAI.appendStep1"));
        assertTrue(m.find());
        String part = boxedPart(32, 1);
        post("/forms/TFrmTranAI.selectProduct", "partCode", part);
        assertEquals(part, line(m.group(1)).getString("PartCode_"));
    }

    @Test
    void emptyProductCodeAddsNoLine() throws Exception {
        retailCus();
        part(34);
        Matcher m = Pattern.compile("(AI[0-9]+)").matcher(get("/forms/TFrmTranAI.appendStep1"));
        assertTrue(m.find());
        post("/forms/TFrmTranAI.selectProduct", "partCode", "");
        // Posting an empty code must leave the return with no lines at all.
        assertEquals(0, line(m.group(1)).size());
    }

    @Test
    void scannedRetailLineIsAtFullPrice() throws Exception {
        retailCus();
        get("/forms/FrmMarketBE.append?device=phone");
        // The part here has Used_ 0, and scanAppend must answer with its success message in the
        // JSON.
        String json = get("/forms/FrmMarketBE.scanAppend?device=phone&barcode=B" + boxedPart(33, 0));
        assertTrue(json.contains("商品添加成功"), json);
        MysqlQuery query = new MysqlQuery(handle());
        // The query joins lines to heads on corp and number so it can select this retail
        // customer's line for part 33.
        query.add("select b.Discount_,b.GoodUP_,b.OriUP_ from TranB2B b join TranB2H h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        query.add("where b.CorpNo_='%s' and h.CusCode_='%s' and b.PartCode_='%s'", CORP_NO, "R" + KEY, part(33));
        query.openReadonly();
        // Discount_ 1 with GoodUP_ equal to OriUP_ means the scanned line is at full price.
        assertEquals(1, query.getDouble("Discount_"), query.json());
        assertEquals(query.getDouble("GoodUP_"), query.getDouble("OriUP_"));
    }

    @Test
    void unknownProductCodeSaysSo() throws Exception {
        retailCus();
        assertTrue(Pattern.compile("(AI[0-9]+)").matcher(get("/forms/TFrmTranAI.appendStep1")).find());
        String html = post("/forms/TFrmTranAI.selectProduct", "partCode", "NO" + KEY);
        assertTrue(html.contains("未查询到商品NO" + KEY), html);
    }

    @Test
    void importFindsTheProductByItsOldBarcode() throws Exception {
        part(35);
        String part = part(36);
        sql("update PartInfo set OldBarcode_=? where CorpNo_=? and Code_=?", "OB" + KEY, CORP_NO, part);
        DataSet in = new DataSet();
        in.head().setValue("OldBarcode_", "OB" + KEY).setValue("CusCode_", cus());
        // Only part 36 carries the old barcode, so the lookup must return exactly one row with
        // that code.
        DataSet out = service("TAppTranOD.SelectProduct", in);
        assertEquals(1, out.size(), out.json());
        assertEquals(part, out.getString("Code_"));
    }
}
