/*
 * Checks what the till page stores when a retail sale is paid in cash, and what it proposes on the
 * member's next sale. sale() sets up a member customer, its card and the corp's default retail
 * customer, then creates a two-line retail sale through the TAppTranBE service; pay() opens the
 * till for that sale and posts a cash payment. Each test instance works on its own customer code,
 * and removeSales deletes that customer's sales, card amounts and default-customer option after
 * every test.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;

/** Retail sales checked out at the till (FrmTranCheckoutBE): what is kept as paid, and the member's debt after. */
class RetailCheckoutTest extends ProgramTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own code; the modulo keeps up to
     * six digits.
     */
    private final String cus = "C-RC" + System.nanoTime() % 1000000;

    /** A retail sale of the member (the walk-in customer, with its card) of two products worth amount in all. */
    private String sale(double amount) throws Exception {
        // insert ignore lets a second sale in the same test reuse the warehouse, customer and card
        // without failing on their keys.
        sql("insert ignore into StockCWList (CorpNo_,CWCode_) values (?,?)", CORP_NO, "仓库");
        sql("insert ignore into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_,SalesMode_) values (?,?,?,?,?,?,1)",
                CORP_NO, cus, "零售客户", "零售客户", "CNY", "");
        sql("insert ignore into vipcard (CorpNo_,Code_,CusCode_,Name_,Status_) values (?,?,?,?,1)",
                CORP_NO, cus, cus, "会员丙");
        // replace into overwrites whatever default retail customer the corp already had.
        sql("replace into corp_option (CorpNo_,Code_,Value_) values (?,'BEDefaultCusCode',?)", CORP_NO, cus);
        DataSet in = new DataSet();
        in.head().setValue("TBDate_", new FastDate().getDate()).setValue("CusCode_", cus).setValue("CardNo_", cus)
                .setValue("WHCode_", "仓库").setValue("Currency_", "CNY").setValue("ExRate_", 1).setValue("TOriAmount_", amount);
        for (int it = 1; it <= 2; it++) {
            // Part codes include the amount, so sales of different amounts use different products;
            // amount 30 gives parts ending -30-1 and -30-2, each priced 15.
            String part = cus + "-" + (int) amount + "-" + it;
            sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Unit_,OutUP_,ListUP_) values (?,?,'测试品','个',?,?)",
                    CORP_NO, part, amount / 2, amount / 2);
            // Each line is one unit at half the amount with Discount_ 1, so the two lines sum to
            // TOriAmount_.
            in.append().setValue("It_", it).setValue("PartCode_", part).setValue("Num_", 1).setValue("OriUP_", amount / 2)
                    .setValue("GoodUP_", amount / 2).setValue("Discount_", 1).setValue("OriAmount_", amount / 2)
                    .setValue("CWCode_", "仓库");
        }
        DataSet out = service("TAppTranBE.append", in);
        assertTrue(out.isOk(), out.json());
        return out.head().getString("TBNo_");
    }

    /** Opens the till for the sale and pays payAmount in cash; the page answered. */
    private static String pay(String tbNo, double payAmount) throws Exception {
        get("/forms/FrmTranCheckoutBE.checkout?tbNo=" + tbNo);
        // The checkout page is requested first and its answer dropped; accounts then finishes the
        // sale with the cash handed over.
        return post("/forms/FrmTranCheckoutBE.accounts", "tbNo", tbNo, "submit", "search", "opera", "finish",
                "PayAmount_", String.valueOf(payAmount));
    }

    @AfterEach
    void removeSales() {
        // Lines are selected through the headers of this customer, so they must be deleted before
        // those headers.
        sql("delete from TranB2B where CorpNo_=? and TBNo_ in (select TBNo_ from TranB2H where CorpNo_=? and CusCode_=?)",
                CORP_NO, CORP_NO, cus);
        sql("delete from TranB2H where CorpNo_=? and CusCode_=?", CORP_NO, cus);
        sql("delete from vipamount where CorpNo_=? and CardNo_=?", CORP_NO, cus);
        // Removes the option only while it still names this test's customer.
        sql("delete from corp_option where CorpNo_=? and Code_='BEDefaultCusCode' and Value_=?", CORP_NO, cus);
    }

    @Test
    void cashKeptIsWhatWasHandedOverLessTheChange() throws Exception {
        String tbNo = sale(30);
        // Hands over 50 for a sale of 30.
        String html = pay(tbNo, 50);
        MysqlQuery head = new MysqlQuery(handle());
        head.add("select Status_,PayAmount_,GiveAmount_,CashAmount_ from TranB2H where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
        head.openReadonly();
        assertEquals(1, head.getInt("Status_"), head.json() + html);
        // CashAmount_ keeps 30, the 50 handed over less the change of 20 recorded in GiveAmount_.
        assertEquals(30, head.getDouble("CashAmount_"), head.json());
        assertEquals(20, head.getDouble("GiveAmount_"), head.json());
    }

    @Test
    void paidSaleLeavesTheMemberNoDebt() throws Exception {
        // The first sale of 30 is paid in full, so the second sale of 20 must propose exactly its
        // own 20 in cash, with no earlier debt added.
        pay(sale(30), 30);
        String html = get("/forms/FrmTranCheckoutBE.checkout?tbNo=" + sale(20));
        assertTrue(html.contains("name=\"CashAmount_\" value=\"20\""), html);
    }
}
