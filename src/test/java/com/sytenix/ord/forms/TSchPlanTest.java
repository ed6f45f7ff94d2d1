/*
 * Checks that the purchase plan and order plan search pages list a confirmed document's number and
 * its product description for today's date. Each test makes its codes unique from System.nanoTime,
 * so repeated runs do not collide.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.FastDate;

class TSchPlanTest extends ProgramTest {

    @Test
    void purchasePlanListsConfirmedOrderLines() throws Exception {
        // The code is unique per run and also names the product, so "件" + code identifies this
        // test's line on the page.
        String code = "P" + (System.nanoTime() % 100000000L);
        String tbNo = TFrmApprovalDATest.insertDraftDA(code);
        // The helper inserts the purchase as a draft. Setting Status_ to 1 confirms it, so the
        // plan can list it.
        sql("update PurH set Status_=1 where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        String today = new FastDate().getDate();
        String page = post("/forms/TSchPurPlan", "submit", "search", "TBNo_", tbNo, "TBDate_From", today,
                "TBDate_To", today);
        assertTrue(page.contains(tbNo) && page.contains("件" + code), page);
    }

    @Test
    void orderPlanListsSalesOrderLines() throws Exception {
        String code = "O" + (System.nanoTime() % 100000000L);
        // The number starts with OD, so it matches the page's default filter "OD*".
        String tbNo = "OD" + code;
        String today = new FastDate().getDate();
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_) values (?,?,?,?)", CORP_NO, code, "客" + code, "客" + code);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values (?,?,?,'规','个')", CORP_NO, code, "件" + code);
        sql("insert into PartStock (CorpNo_,Code_) values (?,?)", CORP_NO, code);
        // The order is inserted already confirmed and final, dated today, so the date range below
        // covers it.
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_,AppUser_) values (?,'OD',?,?,?,1,1,?)",
                CORP_NO, tbNo, today, code, USER_CODE);
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_) "
                + "values (?,?,1,?,?,'规','个',3,5,15)", CORP_NO, tbNo, code, "件" + code);
        // the page's default number filter: orders whose number begins with OD
        String page = post("/forms/TSchOrdPlan", "submit", "search", "TBNo_", "OD*", "TBDate_From", today,
                "TBDate_To", today);
        assertTrue(page.contains(tbNo) && page.contains("件" + code), page);
    }
}
