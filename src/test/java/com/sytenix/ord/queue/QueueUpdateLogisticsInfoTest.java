/*
 * Follows an unload notice from a page request to the logistics options of a sales document. The
 * test saves a cargo for a document through a service, calls the notify page with the cargo and a
 * URL-encoded status, and runs the queue consumer. It then checks that the consumed message ended
 * DONE and that the status_ option holds the new value. The finally removes the queue messages and
 * the options by cargo and document number.
 */
package com.sytenix.ord.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.sqlmq.SqlmqConsumer;

class QueueUpdateLogisticsInfoTest extends ProgramTest {

    /** The platform's notice that a cargo is unloaded reaches the logistics options of its sales document. */
    @Test
    void unloadNoticeIsSavedOnTheDocumentsOptions() throws Exception {
        // The cargo number is built from tbNo, so both stay unique for each run.
        String tbNo = "BC" + System.nanoTime() % 100000000L, cargo = "CG" + tbNo;
        DataSet in = new DataSet();
        in.head().setValue("tb_no_", tbNo).setValue("cargo_no_", cargo).setValue("logistics_corp_no_", CORP_NO)
                .setValue("status_", "未发货");
        try {
            // The cargo starts with the 未发货 status, so a later 已卸货 can only come from the notice.
            assertTrue(service("SvrPlatformLoginsics.saveLoginsics", in).isOk());
            get("/forms/FrmFPLArrangeNotify?cargo_no_=" + cargo + "&status_="
                    + URLEncoder.encode("已卸货", StandardCharsets.UTF_8));
            SpringBean.get(SqlmqConsumer.class).runAll();
            MysqlQuery message = new MysqlQuery(handle());
            message.add("select status_,remark_ from sqlmq_message where queue_='QueueUpdateLogisticsInfo'");
            // %% yields a literal %, so this matches the cargo number anywhere in the message
            // body.
            message.add("and message_ like '%%%s%%'", cargo);
            message.openReadonly();
            // If the status is not DONE, the failure shows the remark.
            assertEquals(SqlmqConsumer.DONE, message.getInt("status_"), message.getString("remark_"));
            MysqlQuery status = new MysqlQuery(handle());
            status.add("select value_ from logisticsoptions where corp_no_='%s' and tb_no_='%s' and code_='status_'",
                    CORP_NO, tbNo);
            assertEquals("已卸货", status.openReadonly().getString("value_"));
        } finally {
            sql("delete from sqlmq_message where queue_='QueueUpdateLogisticsInfo' and message_ like ?",
                    "%" + cargo + "%");
            sql("delete from logisticsoptions where corp_no_=? and tb_no_=?", CORP_NO, tbNo);
        }
    }
}
