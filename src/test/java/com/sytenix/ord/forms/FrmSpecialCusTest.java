/*
 * Walks the followed-customer page: a seeded customer is found by search, added to the followed
 * list, listed with its level, set to level 2, then dropped. Each step's page must show the
 * expected message and content. The finally block removes the follow and customer rows whichever
 * step fails.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

class FrmSpecialCusTest extends ProgramTest {

    @Test
    void followRelevelAndDropCustomer() throws Exception {
        String cus = "K" + (System.nanoTime() % 100000000);
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_) values (?,?,?)", CORP_NO, cus, "关注客户甲");
        try {
            // The search must offer the customer as a selectable value before it is appended by
            // the same code.
            String page = post("/forms/FrmSpecialCus.selectCus", "submit", "1", "SearchText_", cus);
            assertTrue(page.contains("value=\"" + cus + "\""), page);
            page = post("/forms/FrmSpecialCus.append", "opera", "1", "checkBoxName", cus);
            assertTrue(page.contains("添加成功！"), page);

            page = post("/forms/FrmSpecialCus", "submit", "1", "SearchText_", cus, "Level_", "");
            assertTrue(page.contains("关注客户甲") && page.contains("重要"), page);
            // checkBoxName names the customer by code, and level 2 must then show in the list with
            // the completion message.
            page = post("/forms/FrmSpecialCus.updateCusLevel", "level", "2", "checkBoxName", cus);
            assertTrue(page.contains("批次修改客户等级完成！") && page.contains("极重要"), page);

            page = post("/forms/FrmSpecialCus.deleteSpecialCus", "checkBoxName", cus);
            assertTrue(page.contains("取消关注客户完成！"), page);
            // After the drop, the customer's short name must no longer appear on the page.
            assertFalse(page.contains("关注客户甲"), page);
        } finally {
            sql("delete from special_cus where CorpNo_=? and CusCode_=?", CORP_NO, cus);
            sql("delete from cusinfo where CorpNo_=? and Code_=?", CORP_NO, cus);
        }
    }
}
