/*
 * Records a cloud warehouse access application to corp CSM, downloads it, then appends a history
 * record and lists it. Setup clears old applications and inserts the CSM corp. The finally block
 * removes the records, the application and the corp whether or not the assertions pass.
 */
package com.sytenix.ord.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;

class SvrCsmAccessTest extends ProgramTest {
    private static final String CSM = "199901";

    @Test
    void applicationIsRecordedAndItsHistoryListed() throws Exception {
        sql("delete from csm_access where corp_no_=? and csm_corp_no_=?", CORP_NO, CSM);
        // The CSM corp must exist for download to return its name as csm_corp_name_.
        sql("insert ignore into OurInfo (CorpNo_,ShortName_,Name_,Original_) values (?,?,?,0)", CSM, "测试云仓", "测试云仓");
        try {
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("csm_corp_no_", CSM).setValue("dept_code_", "D01").setValue("remark_", "接入");
            DataSet out = service("SvrCsmAccess.append", dataIn);
            assertTrue(out.isOk(), out.message());
            // The id returned by append is the key for download and becomes access_uid_ on the
            // history record.
            long id = out.head().getLong("id");

            DataSet key = new DataSet();
            key.head().setValue("id", id);
            DataSet found = service("SvrCsmAccess.download", key);
            assertTrue(found.isOk(), found.message());
            // The warehouse code is built from the CSM corp number plus a suffix: "199901-云仓".
            assertEquals(CSM + "-云仓", found.getString("wh_code_"));
            assertEquals("测试云仓", found.getString("csm_corp_name_"));
            assertEquals(0, found.getInt("status_"));

            DataSet record = new DataSet();
            // The same DataSet is reused as the search filter, so searchRecord lists the records
            // of this application.
            record.head().setValue("access_uid_", id).setValue("status_", 1).setValue("subject_", "提交");
            assertTrue(service("SvrCsmAccess.appendRecord", record).isOk());
            DataSet records = service("SvrCsmAccess.searchRecord", record);
            assertEquals(1, records.size());
            assertEquals("提交", records.getString("subject_"));
        } finally {
            // Records are deleted first, while csm_access still holds the UIDs that the subquery
            // looks up.
            sql("delete from s_csm_access_record where corp_no_=? and access_uid_ in "
                    + "(select UID_ from csm_access where corp_no_=? and csm_corp_no_=?)", CORP_NO, CORP_NO, CSM);
            sql("delete from csm_access where corp_no_=? and csm_corp_no_=?", CORP_NO, CSM);
            sql("delete from OurInfo where CorpNo_=?", CSM);
        }
    }
}
