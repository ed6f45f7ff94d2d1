/*
 * Checks that a fresh inquiry number first shows the no-record text, then seeds a pending sign
 * record for it and checks that its subject and pending state appear. The seeded record is removed
 * in finally.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

/** The sign record of an inquiry: none yet, then its subject and sign history. */
class FrmTranCXTest extends ProgramTest {

    @Test
    void showFlowRecord() throws Exception {
        String tbNo = "CX" + (System.currentTimeMillis() % 100000000);
        // The no-record text is asserted before the insert, which relies on the timestamp-based
        // number being unused.
        assertTrue(get("/forms/FrmTranCX.showFlowRecord?TBNo=" + tbNo).contains("暂无签核记录"));
        sql("insert into workflow_record (CorpNo_,TBNo_,TB_,It_,FlowUser_,Subject_,Status_,AppUser_) "
                + "values (?,?,'CX',1,?,?,0,?)", CORP_NO, tbNo, USER_CODE, "subject " + tbNo, USER_CODE);
        try {
            String html = get("/forms/FrmTranCX.showFlowRecord?TBNo=" + tbNo);
            assertTrue(html.contains("subject " + tbNo) && html.contains("待签核"), html);
        } finally {
            sql("delete from workflow_record where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        }
    }
}
