/*
 * Creates a retail customer with a member card, an earlier balance of 5, and two parts, appends a
 * sale of 30 through the service, opens checkout and finishes with a payment of 30. Checkout must
 * name the member and propose 35, the bill plus the balance. Afterwards the sale header must have
 * Status_ 1, PayAmount_ 30 and GiveAmount_ 0. The finally block removes the sale lines and header
 * and the option, balance, card and customer rows.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;

/** A retail sale (BE) of two items is checked out at the till: it is paid and becomes effective. */
class FrmTranCheckoutBETest extends ProgramTest {

    @Test
    void checkoutPaysAndConfirmsTheSale() throws Exception {
        String cus = "C-CO-" + System.currentTimeMillis() % 100000;
        // insert ignore keeps an existing warehouse row; this row is not deleted in finally.
        sql("insert ignore into StockCWList (CorpNo_,CWCode_) values (?,?)", CORP_NO, "仓库");
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Currency_,ObjType_,SalesMode_) values (?,?,?,?,?,?,1)",
                CORP_NO, cus, "零售客户", "零售客户", "CNY", "");
        sql("insert into vipcard (CorpNo_,Code_,CusCode_,Name_,Phone_,Status_) values (?,?,?,?,?,1)",
                CORP_NO, cus, cus, "会员乙", "13800000001");
        // On a duplicate key the existing value is kept, so the finally delete, which matches
        // Value_, removes the option only when this test set it.
        sql("insert into corp_option (CorpNo_,Code_,Value_) values (?,'BEDefaultCusCode',?) on duplicate key update Value_=Value_",
                CORP_NO, cus);
        // the member owes 5.00 from an earlier month (sales of 5 left unpaid)
        sql("insert into vipamount (CorpNo_,CusCode_,CardNo_,YM_,EndAmount_) values (?,?,?,202601,5)", CORP_NO, cus, cus);
        for (String part : new String[] { "COT-P1", "COT-P2" }) {
            // Each part is deleted before insert so every run starts with prices of 10.
            sql("delete from PartInfo where CorpNo_=? and Code_=?", CORP_NO, part);
            sql("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,OutUP_,ListUP_) values (?,?,'测试品','个',10,10)", CORP_NO, part);
        }
        // Starts empty so the finally deletes can still run when append fails before a number is
        // known.
        String tbNo = "";
        try {
            DataSet in = new DataSet();
            in.head().setValue("TBDate_", new FastDate().getDate()).setValue("CusCode_", cus).setValue("CardNo_", cus)
                    .setValue("WHCode_", "仓库").setValue("Currency_", "CNY").setValue("ExRate_", 1).setValue("TOriAmount_", 30);
            // 2 units of COT-P1 and 1 of COT-P2 at 10 each give 20 + 10 = 30, the head's
            // TOriAmount_; Map.of iteration order is unspecified, so either part may get item 1.
            Map<String, Double> lines = Map.of("COT-P1", 2.0, "COT-P2", 1.0);
            int it = 0;
            for (var line : lines.entrySet())
                in.append().setValue("It_", ++it).setValue("PartCode_", line.getKey()).setValue("Num_", line.getValue())
                        .setValue("OriUP_", 10).setValue("GoodUP_", 10).setValue("Discount_", 1)
                        .setValue("OriAmount_", line.getValue() * 10).setValue("CWCode_", "仓库");
            DataSet out = service("TAppTranBE.append", in);
            assertTrue(out.isOk(), out.json());
            // The service assigns the sale number, which the checkout requests and the cleanup
            // use.
            tbNo = out.head().getString("TBNo_");

            String html = get("/forms/FrmTranCheckoutBE.checkout?tbNo=" + tbNo);
            assertTrue(html.contains("会员乙"), html);
            assertTrue(html.contains("value=\"35"), html); // amount due: bill 30 + debt 5

            // opera finish with PayAmount_ 30 pays the bill amount, not the 35 proposed.
            String done = post("/forms/FrmTranCheckoutBE.accounts", "tbNo", tbNo, "submit", "search", "opera", "finish",
                    "PayAmount_", "30");
            MysqlQuery head = new MysqlQuery(handle());
            head.add("select Status_,PayAmount_,GiveAmount_ from TranB2H where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
            head.openReadonly();
            // The finish page is appended to the message so a failed status check shows what the
            // page answered.
            assertEquals(1, head.getInt("Status_"), head.json() + done);
            assertEquals(30, head.getDouble("PayAmount_"), head.json());
            assertEquals(0, head.getDouble("GiveAmount_"), head.json());
        } finally {
            sql("delete from TranB2B where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from TranB2H where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
            sql("delete from corp_option where CorpNo_=? and Code_='BEDefaultCusCode' and Value_=?", CORP_NO, cus);
            sql("delete from vipamount where CorpNo_=? and CardNo_=?", CORP_NO, cus);
            sql("delete from vipcard where CorpNo_=? and Code_=?", CORP_NO, cus);
            sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, cus);
        }
    }
}
