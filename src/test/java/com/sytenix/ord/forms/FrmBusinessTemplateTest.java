/*
 * Posts to the business template page. An empty name must be rejected. A saved template must show
 * its creator and be found by its name and today's date. The template is deleted by name
 * afterwards even if a check fails.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.FastDate;

class FrmBusinessTemplateTest extends ProgramTest {

    @Test
    void saveWithoutNameShowsMessage() throws Exception {
        String page = post("/forms/FrmBusinessTemplate.appendHead", "submit", "submit", "name_", "", "remark_", "x");
        assertTrue(page.contains("模版名称不允许为空"), page);
    }

    @Test
    void addAndFindTemplate() throws Exception {
        // The name ends in a clock value so reruns add a new template instead of repeating one.
        String name = "模版" + (System.nanoTime() % 100000000);
        try {
            String page = post("/forms/FrmBusinessTemplate.appendHead", "submit", "submit", "name_", name,
                    "bus_type_", "0", "remark_", "测试");
            assertTrue(page.contains("增加成功") && page.contains(name), page);
            // The saved form fills in the creator's display name.
            assertTrue(page.contains("name=\"create_user_name_\" value=\"管理员\""), page);
            String today = new FastDate().getDate();
            // Today is both ends of the range, matching the new row's creation time.
            page = post("/forms/FrmBusinessTemplate", "submit", "search", "search_text_", name, "date_from", today,
                    "date_to", today);
            // listed with its creation time (the search box alone would echo the name)
            assertTrue(page.contains("<td>" + name + "</td>") && page.contains("<td>" + today + " "), page);
        } finally {
            sql("delete from p_business_template_h where corp_no_=? and name_=?", CORP_NO, name);
        }
    }
}
