/*
 * Exercises the approval workflow for inquiry documents against a live database. setUp switches
 * the workflow on for the corp and adds a one-step amount scheme with USER_CODE as approver. Each
 * test inserts a 950000 inquiry that sendForApproval submits, and because that amount exceeds the
 * 900000 condition the document is held at status 2. decide approves or refuses it through the
 * workflow service, and status and flowStatus read back the document and its single workflow
 * record. tearDown removes the scheme rows by their condition and switches the workflow off again.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;

/** An inquiry (CX) over the amount threshold is sent for approval, then approved or refused by the approver. */
class WorkFlowCXTest extends ProgramTest {
    /**
     * The modulo keeps the suffix to at most eight digits, and each test appends its own letter,
     * so the three documents of one run never share a number.
     */
    private static final String TAG = "CX" + (System.currentTimeMillis() % 100000000);

    @BeforeAll
    static void setUp() {
        // This is an upsert, so a corp that already has an options row for CX just has its
        // workflow switched on.
        sql("insert into tb_options (CorpNo_,TB_,WorkFlowEnabled_) values (?,'CX',1) on duplicate key update WorkFlowEnabled_=1",
                CORP_NO);
        sql("insert into workflow_scheme (CorpNo_,TB_,It_,Scheme_,Condition_,Rule_,Value_) values "
                + "(?,'CX',1,'WorkflowSchemeByAmount','900000','WorkflowUser',?)", CORP_NO, USER_CODE);
    }

    @AfterAll
    static void tearDown() {
        sql("delete from workflow_scheme where CorpNo_=? and TB_='CX' and Condition_='900000'", CORP_NO);
        sql("update tb_options set WorkFlowEnabled_=0 where CorpNo_=? and TB_='CX'", CORP_NO);
    }

    /**
     * Leaves the document pending: 950000 is above the 900000 condition, so asking for status 1
     * yields status 2 instead of making the document effective.
     */
    private String sendForApproval(String tbNo) throws Exception {
        sql("insert into trancxh (corp_no_,tb_,tb_no_,cus_code_,status_,total_cost_,create_user_) values (?,'CX',?,'',0,950000,?)",
                CORP_NO, tbNo, USER_CODE);
        sql("insert into trancxb (corp_no_,tb_no_,it_,desc_) values (?,?,1,'test')", CORP_NO, tbNo);
        DataSet in = new DataSet();
        in.head().setValue("tb_no_", tbNo).setValue("status_", 1);
        DataSet out = service("SvrTranCX.updateStatus", in);
        assertTrue(out.state() > 0, out.message());
        assertEquals(2, status(tbNo), "sent for approval");
        return tbNo;
    }

    /**
     * Acts as the approver on step 1 of the given document and returns the result unchecked, so a
     * test can also assert a failure.
     */
    private static DataSet decide(String tbNo, boolean agree, String remark) throws Exception {
        DataSet in = new DataSet();
        in.head().setValue("TB_", "CX").setValue("IsAgree_", agree).setValue("CheckRemark_", remark);
        in.append().setValue("TBNo_", tbNo).setValue("It_", 1);
        return service("SvrMyWorkFlow.check", in);
    }

    private static int status(String tbNo) {
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select status_ from trancxh where corp_no_='%s' and tb_no_='%s'", CORP_NO, tbNo);
        query.openReadonly();
        return query.getInt("status_");
    }

    /**
     * Asserts there is exactly one workflow record for the document; in these tests its Status_ is
     * 0 while pending, 1 once approved and 2 after a refusal.
     */
    private static int flowStatus(String tbNo) {
        MysqlQuery query = new MysqlQuery(handle());
        query.add("select Status_ from workflow_record where CorpNo_='%s' and TBNo_='%s'", CORP_NO, tbNo);
        query.openReadonly();
        assertEquals(1, query.size());
        return query.getInt("Status_");
    }

    @Test
    void approve() throws Exception {
        String tbNo = sendForApproval(TAG + "A");
        assertEquals(0, flowStatus(tbNo));
        DataSet out = decide(tbNo, true, "");
        assertTrue(out.state() > 0, out.message());
        assertEquals(1, status(tbNo), "effective after the last approval");
        assertEquals(1, flowStatus(tbNo));
    }

    @Test
    void withdrawnAfterTheFirstOfTwoApprovalsIsSentAgain() throws Exception {
        // The second approver's code reuses the TAG digits, and the finally block deletes this
        // step so the other tests keep a single-step scheme whatever order they run in.
        String second = "W" + TAG.substring(2);
        sql("insert into workflow_scheme (CorpNo_,TB_,It_,Scheme_,Condition_,Rule_,Value_) values "
                + "(?,'CX',2,'WorkflowSchemeByAmount','900000','WorkflowUser',?)", CORP_NO, second);
        try {
            String tbNo = sendForApproval(TAG + "W");
            assertTrue(decide(tbNo, true, "").state() > 0);
            DataSet in = new DataSet();
            in.head().setValue("tb_no_", tbNo);
            assertTrue(service("SvrTranCX.updateFlowH_B", in).state() > 0);
            assertEquals(0, status(tbNo), "withdrawn");
            // Reuses the same input, whose head still carries tb_no_, to send the withdrawn
            // document again.
            in.head().setValue("status_", 1);
            assertTrue(service("SvrTranCX.updateStatus", in).state() > 0);
            assertEquals(2, status(tbNo), "the second approver has not signed");
        } finally {
            sql("delete from workflow_scheme where CorpNo_=? and TB_='CX' and Value_=?", CORP_NO, second);
        }
    }

    @Test
    void refuse() throws Exception {
        String tbNo = sendForApproval(TAG + "R");
        // Refusing with an empty remark must be rejected, and the same document is then refused
        // with a remark.
        assertTrue(decide(tbNo, false, "").state() <= 0, "a refusal needs a remark");
        DataSet out = decide(tbNo, false, "too dear");
        assertTrue(out.state() > 0, out.message());
        assertEquals(0, status(tbNo), "back to draft");
        assertEquals(2, flowStatus(tbNo));
    }
}
