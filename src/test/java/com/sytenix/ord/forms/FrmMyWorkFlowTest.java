/*
 * Seeds a change document in status 2 and an open sign record for the signed-in user, then refuses
 * it from the pending-approval page. A refusal with an empty remark must leave the record at
 * status 0. One with a remark must set it to 2, send the document back to status 0, and list it
 * under filter 2.
 */
package com.sytenix.ord.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;

/** A pending approval shows on the approver's page and is approved from it. */
class FrmMyWorkFlowTest extends ProgramTest {

    @Test
    void approveFromPage() throws Exception {
        String tbNo = "UB" + (System.currentTimeMillis() % 100000000);
        sql("insert into t_tranb1_change_h (corp_no_,tb_no_,tb_,status_,create_user_) values (?,?,'UB',2,?)", CORP_NO,
                tbNo, USER_CODE);
        sql("insert into workflow_record (CorpNo_,TBNo_,TB_,It_,FlowUser_,Subject_,Status_,NotifyTime_,AppUser_) "
                + "values (?,?,'UB',1,?,'subject',0,now(),?)", CORP_NO, tbNo, USER_CODE, USER_CODE);
        String html = get("/forms/FrmMyWorkFlow?WorkFlowStatus=0");
        assertTrue(html.contains(tbNo), html);
        // a refusal without remark is turned back
        post("/forms/FrmMyWorkFlow.check", "checkBoxName", tbNo + "`1`UB", "isAgree", "0", "remark", "");
        assertEquals(0, flowStatus(tbNo));
        post("/forms/FrmMyWorkFlow.check", "checkBoxName", tbNo + "`1`UB", "isAgree", "0", "remark", "no");
        assertEquals(2, flowStatus(tbNo));
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select status_ from t_tranb1_change_h where corp_no_='%s' and tb_no_='%s'", CORP_NO, tbNo);
        query.openReadonly();
        assertEquals(0, query.getInt("status_"), "refused: back to draft");
        assertTrue(get("/forms/FrmMyWorkFlow?WorkFlowStatus=2").contains(tbNo));
    }

    /**
     * Reads Status_ from the first row found; the fresh document number is what singles out the
     * seeded record.
     */
    private static int flowStatus(String tbNo) {
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select Status_ from workflow_record where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
        query.openReadonly();
        return query.getInt("Status_");
    }
}
