/*
 * Drives the third production step of a queue on its own. The test writes the rows an earlier step
 * would have left (an order line, a BOM head and two BOM lines). It puts the order number in the
 * user-form buffer keyed by QueueFaToMk1's simple name and the project, then starts a one-message
 * group named after the project. It checks that the group is in progress until the consumer runs,
 * and that the order's material list then holds one line per BOM component, scaled by the ordered
 * quantity.
 */
package com.sytenix.ord.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;
import com.sytenix.ord.queue.data.QueueFaToMk1Data;

import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.sqlmq.SqlmqConsumer;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;

class QueueFaToMk3Test extends ProgramTest {
    /**
     * The order number is also used as the product code on OrdB and BOMB, and the project is built
     * from it, so one timestamp ties all rows together for cleanUp.
     */
    private final String tbNo = "MK" + System.currentTimeMillis();
    private final String project = "P" + tbNo;

    @Test
    void materialListOfTheNewProductionOrder() {
        // the production order that the first step made (found through the buffer it filled), one line
        // of 3 products whose BOM needs 2 of M1 and 0.5 of M2 each
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_) values (?,?,1,?,3)", CORP_NO, tbNo, tbNo);
        // BOMB's TBNo_ is the project, which links the ordered product to the BOM lines below.
        sql("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values (?,?,1,?,1)", CORP_NO, project, tbNo);
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_) values (?,?,1,'M1',2),(?,?,2,'M2',0.5)",
                CORP_NO, project, CORP_NO, project);
        // The step finds the order through this buffer entry, keyed by QueueFaToMk1's simple name
        // and the project, not through the message data.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, QueueFaToMk1.class.getSimpleName(),
                project)) {
            buff.setValue("tbNo", tbNo);
        }
        QueueFaToMk1Data data = new QueueFaToMk1Data();
        data.setProject(project);
        MessageGroup group = new MessageGroup(handle(), project);
        group.addItem(SpringBean.get(QueueFaToMk3.class).getToLocal(handle(), data));
        group.start();
        // Before consumption, the project's group must count as in progress.
        assertTrue(SpringBean.get(SqlmqContainer.class).inProgress(project).isPresent());

        SpringBean.get(SqlmqConsumer.class).runAll();
        assertTrue(SpringBean.get(SqlmqContainer.class).inProgress(project).isEmpty());
        MysqlQuery list = new MysqlQuery(handle());
        list.add("select PartCode_,NeedNum_ from MakeListB where CorpNo_='%s' and OrdNo_='%s' order by It_", CORP_NO,
                tbNo);
        list.openReadonly();
        assertEquals(2, list.size());
        assertEquals("M1", list.getString("PartCode_"));
        // 3 ordered x 2 of M1 each = 6.
        assertEquals(6, list.getDouble("NeedNum_"));
        list.next();
        // 3 x 0.5 of M2 = 1.5; rows come back in It_ order, so M2 is the second row.
        assertEquals(1.5, list.getDouble("NeedNum_"));
    }

    @AfterEach
    void cleanUp() {
        sql("delete from OrdB where CorpNo_=? and TBNo_=?", CORP_NO, tbNo);
        sql("delete from BOMB where CorpNo_=? and TBNo_=?", CORP_NO, project);
        sql("delete from BOML1 where CorpNo_=? and TBNo_=?", CORP_NO, project);
        sql("delete from MakeListB where CorpNo_=? and OrdNo_=?", CORP_NO, tbNo);
        // Messages are removed by group name, which is the project.
        sql("delete from sqlmq_message where group_name_=?", project);
    }
}
