package com.sytenix.ord.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.sqlmq.SqlmqConsumer;
import cn.cerc.db.redis.JedisFactory;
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

    private void refresh(Runnable task, KanbanPanelQueue panel, String kanban) {
        String corpNo = "8" + (System.nanoTime() % 100000);
        KanbanConfig.extend(kanban, corpNo);
        task.run();

        MysqlQuery queue = new MysqlQuery(handle());
        queue.add("select id_ from sqlmq_message where queue_='%s' and message_ like '%%\"%s\"%%'", panel.getId(),
                corpNo);
        queue.openReadonly();
        assertEquals(1, queue.size());
        SpringBean.get(SqlmqConsumer.class).runAll();
        assertEquals(SqlmqConsumer.DONE, new MysqlQuery(handle()).add("select status_ from sqlmq_message where id_=%s",
                queue.getLong("id_")).openReadonly().getInt("status_"));

        // the answer of every card service that works out its figures is kept in the panel's record
        try (Jedis redis = JedisFactory.getJedis(); TaskHandle corp = new TaskHandle(corpNo, "")) {
            for (var card : panel.getCards().entrySet())
                assertEquals(ServiceCaller.call(corp, card.getValue(), new DataSet()).isOk(),
                        redis.hexists(panel.getKey(corpNo), card.getKey()), card.getValue());
            redis.del(panel.getKey(corpNo));
            redis.hdel("kanban.config." + kanban, corpNo);
        }
        sql("delete from sqlmq_message where id_=?", queue.getLong("id_"));
    }
}
