/*
 * Tests the sales and purchase kanban refresh tasks and the order counts shown on the sales panel.
 * refresh() extends the kanban config for a throwaway corp number and runs the task. It then finds
 * the single queue message naming that corp, runs the consumer and checks that the message is
 * done. Finally it compares each card service's success with whether its figures were kept in the
 * panel's Redis hash. The counting test seeds four orders, warms the panel through the queue and
 * reads the counts back. Each test removes its Redis keys and table rows afterwards.
 */
package com.sytenix.ord.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;
import com.sytenix.ord.services.SvrOrdPanel;

import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.sqlmq.SqlmqConsumer;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.ServiceCaller;
import cn.cerc.mis.queue.TaskHandle;
import redis.clients.jedis.Jedis;
import site.diteng.common.admin.config.kanban.KanbanConfig;

class AutoUpdatePanelTest extends ProgramTest {

    @Test
    void salesPanelRefresh() {
        refresh(SpringBean.get(AutoUpdateOrdPanel.class), SpringBean.get(QueueOrdPanel.class), "SvrOrdPanel");
    }

    @Test
    void purchasePanelRefresh() {
        refresh(SpringBean.get(AutoUpdatePurPanel.class), SpringBean.get(QueuePurPanel.class), "SvrPurPanel");
    }

    @Test
    void salesPanelCountsTheOrdersByStatus() {
        // A corp number made of 8 and a time tail stands alone, so the counts see only the rows
        // inserted here.
        String corpNo = "8" + (System.nanoTime() % 100000);
        // orders not shipped, not shipped and short of stock (8 owed, 2 in stock), partly shipped, all shipped
        int[] process = { 0, 0, 1, 2 };
        // P2's stock of 2 against the 10 ordered is what makes the second order short of stock.
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values (?,'P1',100),(?,'P2',2)", corpNo, corpNo);
        for (int i = 0; i < process.length; i++) {
            sql("insert into OrdH (CorpNo_,TB_,TBNo_,Status_,Process_) values (?,'OD',?,1,?)", corpNo, "OD" + i,
                    process[i]);
            // The shipped quantity is Process_ × 5 (0, 0, 5, 10 of 10). Finish_ is Process_ / 2 in
            // integer division (0, 0, 0, 1), so only the last order is marked finished.
            sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,OutNum_,Finish_) values (?,?,1,?,10,?,?)",
                    corpNo, "OD" + i, i == 1 ? "P2" : "P1", process[i] * 5, process[i] / 2);
        }
        SvrOrdPanel panel = SpringBean.get(SvrOrdPanel.class);
        try (TaskHandle corp = new TaskHandle(corpNo, ""); Jedis redis = JedisFactory.getJedis()) {
            // The first call only queues the work. The consumer run fills what the second call
            // reads, so the order of these three steps matters.
            panel.getCenterData(corp, new DataRow()); // queues the panel's figures
            SpringBean.get(SqlmqConsumer.class).runAll();
            DataSet ds = panel.getCenterData(corp, new DataRow());
            StringBuilder counts = new StringBuilder();
            for (DataRow row : ds)
                counts.append(row.getString("key_")).append('=').append(row.getInt("value_")).append(' ');
            // The expected keys and counts follow the seeded rows: three orders with Process_
            // below 2, one with 1, the one on P2, and the one with 2.
            assertEquals("未完成订单=3 部分出货订单=1 欠货数量订单=1 全部出货订单=1 ", counts.toString(), ds.json());
            redis.del(SpringBean.get(QueueOrdPanel.class).getKey(corpNo));
            redis.hdel("kanban.config.SvrOrdPanel", corpNo);
        } finally {
            for (String table : new String[] { "PartStock", "OrdH", "OrdB" })
                sql("delete from " + table + " where CorpNo_=?", corpNo);
        }
    }

    private void refresh(Runnable task, KanbanPanelQueue panel, String kanban) {
        String corpNo = "8" + (System.nanoTime() % 100000);
        KanbanConfig.extend(kanban, corpNo);
        task.run();

        MysqlQuery queue = new MysqlQuery(handle());
        // Quoting the corp number inside the LIKE pattern matches it as a whole JSON value, not as
        // part of a longer number. The doubled %% yields a literal % once the arguments are filled
        // in.
        queue.add("select id_ from sqlmq_message where queue_='%s' and message_ like '%%\"%s\"%%'", panel.getId(),
                corpNo);
        queue.openReadonly();
        // Exactly one message shows the task queued this corp once, neither missing it nor queuing
        // it twice.
        assertEquals(1, queue.size());
        SpringBean.get(SqlmqConsumer.class).runAll();
        assertEquals(SqlmqConsumer.DONE, new MysqlQuery(handle()).add("select status_ from sqlmq_message where id_=%s",
                queue.getLong("id_")).openReadonly().getInt("status_"));

        // the answer of every card service that works out its figures is kept in the panel's record
        try (Jedis redis = JedisFactory.getJedis(); TaskHandle corp = new TaskHandle(corpNo, "")) {
            // A card whose service call succeeds must have a hash field and one that fails must
            // not, so the two booleans are compared rather than asserting true.
            for (var card : panel.getCards().entrySet())
                assertEquals(ServiceCaller.call(corp, card.getValue(), new DataSet()).isOk(),
                        redis.hexists(panel.getKey(corpNo), card.getKey()), card.getValue());
            redis.del(panel.getKey(corpNo));
            redis.hdel("kanban.config." + kanban, corpNo);
        }
        // The message row is removed by the id read before the consumer ran.
        sql("delete from sqlmq_message where id_=?", queue.getLong("id_"));
    }
}
