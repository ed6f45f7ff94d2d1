/*
 * Posts to the cloud-warehouse access page to check its missing-corp message, the dates a saved
 * application shows and the date filter of its list. The tests that write rows remove them before
 * and after, matching by corp or by remark.
 */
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
        // After the error, the form is shown again with its warehouse field.
        assertTrue(page.contains("name=\"wh_code_\""), page);
    }

    @Test
    void savedApplicationShowsItsDates() throws Exception {
        String csm = "199902";
        sql("delete from csm_access where corp_no_=? and csm_corp_no_=?", CORP_NO, csm);
        // Corp 199902 is given an OurInfo row so the application can name it; insert ignore keeps
        // a row that already exists.
        sql("insert ignore into OurInfo (CorpNo_,ShortName_,Name_,Original_) values (?,?,?,0)", csm, "日期云仓", "日期云仓");
        try {
            String page = post("/forms/FrmCsmAccess.append", "submit", "1", "csm_corp_no_", csm, "dept_code_", "D01");
            String today = new FastDate().getDate();
            // Only the date prefix of each value is compared, so the time part of create and
            // update never matters.
            assertTrue(page.contains("name=\"create_date_\" value=\"" + today)
                    && page.contains("name=\"update_date_\" value=\"" + today), page);
        } finally {
            sql("delete from csm_access where corp_no_=? and csm_corp_no_=?", CORP_NO, csm);
            sql("delete from OurInfo where CorpNo_=?", csm);
        }
    }

    @Test
    void listKeepsToTheDateRange() throws Exception {
        // Rows are matched by the range- remark prefix, so cleanup touches only this test's rows.
        sql("delete from csm_access where corp_no_=? and remark_ like 'range-%'", CORP_NO);
        String now = new FastDate().getDate() + " 10:00:00";
        // One row is dated January 2020 and one at 10:00 today, both with status 2, the status the
        // list is filtered by.
        sql("insert into csm_access (corp_no_,csm_corp_no_,status_,remark_,create_time_) values (?,'199903',2,'range-old','2020-01-15 10:00:00'),(?,'199903',2,'range-new',?)",
                CORP_NO, CORP_NO, now);
        try {
            // Each range must list its own row and leave out the other, which shows the filter
            // bounds both ends.
            String old = post("/forms/FrmCsmAccess", "submit", "1", "dateFrom", "2020-01-01", "dateTo", "2020-01-31", "status_", "2");
            assertTrue(old.contains("range-old") && !old.contains("range-new"), old);
            String today = post("/forms/FrmCsmAccess", "submit", "1", "dateFrom", new FastDate().getDate(), "dateTo", new FastDate().getDate(), "status_", "2");
            assertTrue(today.contains("range-new") && !today.contains("range-old"), today);
        } finally {
            sql("delete from csm_access where corp_no_=? and remark_ like 'range-%'", CORP_NO);
        }
    }
}
