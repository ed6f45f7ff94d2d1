package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

class FrmCsmAccessTest extends ProgramTest {

    @Test
    void saveWithoutWarehouseCorpShowsMessage() throws Exception {
        String page = post("/forms/FrmCsmAccess.append", "submit", "1", "csm_corp_no_", "", "wh_code_", "W1");
        assertTrue(page.contains("云仓帐套不能为空！"), page);
        assertTrue(page.contains("name=\"wh_code_\""), page);
    }
}
