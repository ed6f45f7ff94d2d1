/*
 * Exercises the sqlmq consumer with the sales-to-purchase sync queue in two ways. In the first,
 * one message is added through a MessageGroup; its business work fails, yet the message ends as
 * DONE and a notice reaches the user's inbox. In the second, two raw message rows share one group:
 * an unknown queue name fails the first step, and the second step is marked FAIL too. The
 * per-instance fields are the keys cleanUp uses to remove sync settings, messages and notices.
 */
package com.sytenix.ord.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageData;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.QueueItem;
import cn.cerc.db.queue.sqlmq.SqlmqConsumer;

class QueueSyncBCToABTest extends ProgramTest {
    /**
     * tbNo tags the sync row, the message body and the notice subject, so cleanUp can find them
     * all.
     */
    private final String tbNo = "BC" + System.currentTimeMillis();
    /**
     * Groups the raw rows of the failure test; nanoTime keeps it apart from other runs.
     */
    private final String group = "G" + System.nanoTime();

    /**
     * Opens a read-only query on the test handle; args fill the %s marks of sql.
     */
    private MysqlQuery open(String sql, Object... args) {
        MysqlQuery query = new MysqlQuery(handle());
        query.add(sql, args);
        query.openReadonly();
        return query;
    }

    @Test
    void pushedSyncMessageIsConsumed() {
        // corp 100002 publishes its sales documents to this corp; one of them is announced the way
        // TAppTranBC does, but the publisher has no such document: the user is told the sync failed
        sql("insert into csp_menu_sync (corp_no_,menu_code_,sync_code_,sub_corp_no_,sync_user_) values"
                + " ('100002','TFrmCusInfo',?,?,?)", tbNo, CORP_NO, USER_CODE);
        MessageGroup messages = new MessageGroup(handle(), "销售单同步进货单");
        // The returned message data carries the id that the status check below looks up.
        MessageData data = messages.addItem(new QueueItem(SpringBean.get(QueueSyncBCToAB.class),
                DataRow.of("TBNo_", tbNo, "sync_code_", tbNo, "corp_no_", CORP_NO, "user_code_", USER_CODE).json()));
        messages.start();

        // runAll must report at least one consumed message.
        assertTrue(SpringBean.get(SqlmqConsumer.class).runAll() > 0);
        assertEquals(SqlmqConsumer.DONE,
                open("select status_ from sqlmq_message where id_=%s", data.getMsgId()).getInt("status_"));
        // The notice subject is the queue caption followed by the document number, and exactly one
        // such notice must exist.
        MysqlQuery inbox = open("select * from t_user_message where CorpNo_='%s' and UserCode_='%s' and Subject_='%s'",
                CORP_NO, USER_CODE, "销售单同步进货单-" + tbNo);
        assertEquals(1, inbox.size());
        assertTrue(inbox.getString("Content_").contains("同步失败"));
    }

    @Test
    void failedMessageIsMarkedAndStopsItsGroup() {
        // Step 0 names a queue that does not exist and step 1 a real one, both in the same group
        // with empty JSON bodies.
        sql("insert into sqlmq_message (queue_,group_code_,step_,message_,corp_no_,user_code_) values"
                + " ('NoSuchQueue',?,0,'{}',?,?),('QueueSyncBCToAB',?,1,'{}',?,?)", group, CORP_NO, USER_CODE, group,
                CORP_NO, USER_CODE);
        SpringBean.get(SqlmqConsumer.class).runAll();
        MysqlQuery rows = open("select status_,remark_ from sqlmq_message where group_code_='%s' order by step_", group);
        // Rows are read in step order, so this is the bad-queue row, whose remark must name the
        // missing queue.
        assertEquals(SqlmqConsumer.FAIL, rows.getInt("status_"));
        assertTrue(rows.getString("remark_").contains("NoSuchQueue"));
        rows.next();
        // The later step is marked FAIL as well, although its queue exists.
        assertEquals(SqlmqConsumer.FAIL, rows.getInt("status_"));
    }

    @AfterEach
    void cleanUp() {
        sql("delete from csp_menu_sync where sync_code_=?", tbNo);
        // Messages of the first test are found by the document number inside message_, those of
        // the second by group code.
        sql("delete from sqlmq_message where group_code_=? or message_ like ?", group, "%" + tbNo + "%");
        sql("delete from t_user_message where Subject_ like ?", "%" + tbNo + "%");
    }
}
