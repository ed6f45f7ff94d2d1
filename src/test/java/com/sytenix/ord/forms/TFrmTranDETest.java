/*
 * Tests the online purchase order page, whose orders are kept in the books of supplier corp
 * 100002. supplier() links this corp and 100002 both ways and gives the supplier two priced
 * products. The main test makes a head through the page, writes lines through the supplier's
 * remote services, then confirms and cancels through the page. It checks Status_ in 100002's
 * TranDEH after each step. The other tests insert heads and lines straight into 100002's tables,
 * delete them in finally, and cover copying lines, deleting a line of a confirmed order, and an
 * empty supplier search.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.sign.TradeServices;

/**
 * 在线采购单: the signed-in corp orders online from its supplier, corp 100002, whose books keep the order
 * (TAppTranDE through a token of the supplier's corp).
 */
class TFrmTranDETest extends ProgramTest {
    static final String SUP_CORP = "100002";
    /**
     * The remainder is written in base 36, e.g. 12345678 gives "7CLZI". Being static, it is one
     * key for every test in the class.
     */
    static final String KEY = Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();

    /** The supplier 100002 linked both ways, with two products of its own; the supplier's code here. */
    static String supplier() {
        String supCode = "SD" + KEY;
        // Insert ignore lets each test call supplier() again with the same KEY. The supplier row
        // here points to 100002, and the customer row in 100002 points back to CORP_NO.
        sql("insert ignore into supinfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_,Disable_) values (?,?,?,?,?,0)", CORP_NO,
                supCode, "上游" + KEY, "上游" + KEY, SUP_CORP);
        sql("insert ignore into cusinfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_) values (?,?,?,?,?)", SUP_CORP, "CD" + KEY,
                "下游" + KEY, "下游" + KEY, CORP_NO);
        // Products PD<KEY>1 at 10 and PD<KEY>2 at 20.
        for (int i = 1; i <= 2; i++)
            sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,OutUP_) values (?,?,?,?,?,?)", SUP_CORP,
                    "PD" + KEY + i, "在线商品" + i, "规格" + i, "PCS", 10 * i);
        return supCode;
    }

    static String search(String supCode, String tbNo) throws Exception {
        String today = new FastDate().getDate();
        return post("/forms/TFrmTranDE", "submit", "search", "SupCode_", supCode, "TBNo_", tbNo, "TBDate_From",
                today, "TBDate_To", today, "Process_", "-1", "Status_", "-2", "SearchText_", "", "MaxRecord_", "500");
    }

    static int status(String tbNo) {
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select Status_ from TranDEH where CorpNo_='%s' and TBNo_='%s'", SUP_CORP, tbNo);
        query.open();
        // Status_ is read from the supplier's books, not from CORP_NO's.
        return query.getInt("Status_");
    }

    @Test
    void orderWithTwoLinesIsSavedConfirmedFoundAndCancelled() throws Exception {
        String supCode = supplier();
        // The page tests search with the supplier before opening the head page.
        search(supCode, "DE*");
        String page = get("/forms/TFrmTranDE.appendHead");
        // The new document number is read off the page as DE followed by ten digits.
        Matcher m = Pattern.compile("DE\\d{10}").matcher(page);
        assertTrue(m.find(), page);
        String tbNo = m.group();

        // the lines as the product pages add them to the supplier's order
        RemoteToken token = new RemoteToken(handle(), SUP_CORP);
        DataSet order = TradeServices.TAppTranDE.download.callRemote(token, DataRow.of("TBNo_", tbNo)).elseThrow();
        for (int i = 1; i <= 2; i++)
            order.append().setValue("It_", i).setValue("PartCode_", "PD" + KEY + i).setValue("Num_", i)
                    .setValue("GoodUP_", 10 * i).setValue("OriUP_", 10 * i).setValue("Discount_", 1);
        TradeServices.TAppTranDE.modify.callRemote(token, order).elseThrow();

        get("/forms/TFrmTranDE.modify?tbNo=" + tbNo);
        String html = post("/forms/TFrmTranDE.modify", "status", "1");
        assertTrue(html.contains("成功"), html);
        assertEquals(1, status(tbNo));

        html = search(supCode, tbNo);
        assertTrue(html.contains(tbNo) && html.contains("50"), html);

        get("/forms/TFrmTranDE.modify?tbNo=" + tbNo);
        html = post("/forms/TFrmTranDE.modify", "status", "0");
        assertTrue(html.contains("成功"), html);
        assertEquals(0, status(tbNo));
    }

    @Test
    void customerPastesTheLinesOfItsOrderIntoAnotherOfItsOrders() throws Exception {
        // Both orders are drafts (Status_ 0) of customer CD<KEY>, whose linked corp is CORP_NO.
        String src = "DEC" + KEY, target = "DET" + KEY;
        for (String tbNo : new String[]{src, target})
            sql("insert into TranDEH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,CusCorpNo_,Status_) values (?,'DE',?,curdate(),?,?,0)",
                    SUP_CORP, tbNo, "CD" + KEY, CORP_NO);
        // The source has one line of 2 units at 10, amount 20.
        sql("insert into TranDEB (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,?,2,10,20)", SUP_CORP,
                src, "PD" + KEY + "1");
        try {
            // as the order page pastes: in the books of the supplier, which keeps both orders
            DataSet dataIn = new DataSet();
            // The request names both orders and corp 100002, whose books hold them.
            dataIn.head().copyValues(DataRow.of("srcTB", "DE", "srcTBNo", src, "targetTB", "DE", "targetTBNo", target,
                    "CorpNo_", SUP_CORP));
            DataSet dataOut = service("TAppTranDE.copyTicket", dataIn);
            assertTrue(dataOut.isOk(), dataOut.message());
            MysqlQuery query = new MysqlQuery(handle());
            query.add("select PartCode_,Num_ from TranDEB where CorpNo_='%s' and TBNo_='%s'", SUP_CORP, target);
            query.open();
            // The target must end with exactly the one copied line of quantity 2.
            assertEquals(1, query.size());
            assertEquals(2, query.getDouble("Num_"));
        } finally {
            sql("delete from TranDEB where CorpNo_=? and TBNo_ in (?,?)", SUP_CORP, src, target);
            sql("delete from TranDEH where CorpNo_=? and TBNo_ in (?,?)", SUP_CORP, src, target);
        }
    }

    @Test
    void lineOfAConfirmedOrderIsNotToldDeleted() throws Exception {
        String supCode = supplier();
        search(supCode, "DE*");
        String tbNo = "DEL" + KEY;
        // Status_ 1 makes this order confirmed.
        sql("insert into TranDEH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,CusCorpNo_,Status_) values (?,'DE',?,curdate(),?,?,1)",
                SUP_CORP, tbNo, "CD" + KEY, CORP_NO);
        sql("insert into TranDEB (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_) values (?,?,1,?,2,10,20)", SUP_CORP,
                tbNo, "PD" + KEY + "1");
        try {
            get("/forms/TFrmTranDE.modify?tbNo=" + tbNo);
            // The delete applies to the order opened by the modify call above. It must answer
            // false and name the draft state (草稿).
            String answer = get("/forms/TFrmTranDE.deleteBody?it=1");
            assertTrue(answer.contains("\"result\":false") && answer.contains("草稿"), answer);
        } finally {
            sql("delete from TranDEB where CorpNo_=? and TBNo_=?", SUP_CORP, tbNo);
            sql("delete from TranDEH where CorpNo_=? and TBNo_=?", SUP_CORP, tbNo);
        }
    }

    @Test
    void emptySupplierShowsTheMessage() throws Exception {
        supplier();
        // An empty supplier code makes the search answer with the "supplier code required"
        // message.
        String html = search("", "DE*");
        assertTrue(html.contains("供应商代码不允许为空"), html);
    }
}
