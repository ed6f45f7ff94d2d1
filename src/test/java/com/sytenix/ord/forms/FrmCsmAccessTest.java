package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.FastDate;

class FrmCsmAccessTest extends ProgramTest {

    @Test
    void saveWithoutWarehouseCorpShowsMessage() throws Exception {
        String page = post("/forms/FrmCsmAccess.append", "submit", "1", "csm_corp_no_", "", "wh_code_", "W1");
        assertTrue(page.contains("云仓帐套不能为空！"), page);
        assertTrue(page.contains("name=\"wh_code_\""), page);
    }

    @Test
    void savedApplicationShowsItsDates() throws Exception {
        String csm = "199902";
        sql("delete from csm_access where corp_no_=? and csm_corp_no_=?", CORP_NO, csm);
        sql("insert ignore into OurInfo (CorpNo_,ShortName_,Name_,Original_) values (?,?,?,0)", csm, "日期云仓", "日期云仓");
        try {
            String page = post("/forms/FrmCsmAccess.append", "submit", "1", "csm_corp_no_", csm, "dept_code_", "D01");
            String today = new FastDate().getDate();
            assertTrue(page.contains("name=\"create_date_\" value=\"" + today)
                    && page.contains("name=\"update_date_\" value=\"" + today), page);
        } finally {
            sql("delete from csm_access where corp_no_=? and csm_corp_no_=?", CORP_NO, csm);
            sql("delete from OurInfo where CorpNo_=?", csm);
        }
    }
}
