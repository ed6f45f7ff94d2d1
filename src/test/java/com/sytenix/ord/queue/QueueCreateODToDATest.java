/*
 * Sends one queue message through the sqlmq consumer and checks both its final status and what it
 * wrote on the business order record. The test seeds a step 2 'DA' record with an empty remark,
 * starts a MessageGroup named after the order number, and runs all pending messages. It then reads
 * the message status and the remark. cleanUp removes both rows by the same order number and group
 * name.
 */
package com.sytenix.ord.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;
import com.sytenix.ord.queue.data.BusinessOrderData;

import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.sqlmq.SqlmqConsumer;

class QueueCreateODToDATest extends ProgramTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own order number and cleanUp
     * deletes exactly what that test made.
     */
    private final String orderNo = "BO" + System.currentTimeMillis();

    @Test
    void transferResultLandsOnTheBusinessRecord() {
        // the purchase step of a business order whose sales step is missing: the queue asks this corp's
        // TAppTranOD to make the purchase order and files the answer on the step's record
        sql("insert into p_business_order_record (order_no_,it_,tb_,target_corp_no_,remark_) values (?,2,'DA',?,'')",
                orderNo, CORP_NO);
        BusinessOrderData data = new BusinessOrderData();
        data.setTbNo(orderNo);
        data.setTargetCorpNo(CORP_NO);
        // The status query and cleanUp rebuild this group name character for character, so all
        // three must stay identical.
        MessageGroup group = new MessageGroup(handle(), "业务单号【" + orderNo + "】转单");
        group.addItem(SpringBean.get(QueueCreateODToDA.class).getToLocal(handle(), data));
        group.start();

        // Consumes the pending messages before the checks read their result.
        SpringBean.get(SqlmqConsumer.class).runAll();
        MysqlQuery message = new MysqlQuery(handle());
        message.add("select status_ from sqlmq_message where group_name_='%s'", "业务单号【" + orderNo + "】转单");
        message.openReadonly();
        assertEquals(SqlmqConsumer.DONE, message.getInt("status_"));
        MysqlQuery record = new MysqlQuery(handle());
        record.add("select remark_ from p_business_order_record where order_no_='%s' and it_=2", orderNo);
        record.openReadonly();
        // No sales step record was inserted, so the remark must carry the missing-sales-order
        // text; the assertion shows the remark when it fails.
        assertTrue(record.getString("remark_").contains("销售订单记录不存在"), record.getString("remark_"));
    }

    @AfterEach
    void cleanUp() {
        sql("delete from p_business_order_record where order_no_=?", orderNo);
        sql("delete from sqlmq_message where group_name_=?", "业务单号【" + orderNo + "】转单");
    }
}
