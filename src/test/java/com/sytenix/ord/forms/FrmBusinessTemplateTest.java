package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

class FrmBusinessTemplateTest extends ProgramTest {

    @Test
    void saveWithoutNameShowsMessage() throws Exception {
        String page = post("/forms/FrmBusinessTemplate.appendHead", "submit", "submit", "name_", "", "remark_", "x");
        assertTrue(page.contains("模版名称不允许为空"), page);
    }

    @Test
    void addAndFindTemplate() throws Exception {
        String name = "模版" + (System.nanoTime() % 100000000);
        try {
            String page = post("/forms/FrmBusinessTemplate.appendHead", "submit", "submit", "name_", name,
                    "bus_type_", "0", "remark_", "测试");
            assertTrue(page.contains("增加成功") && page.contains(name), page);
            page = post("/forms/FrmBusinessTemplate", "submit", "search", "search_text_", name);
            assertTrue(page.contains(name), page);
        } finally {
            sql("delete from p_business_template_h where corp_no_=? and name_=?", CORP_NO, name);
        }
    }
}
