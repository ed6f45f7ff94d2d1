package com.sytenix.ord.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.ProgramTest;

import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.sqlmq.SqlmqConsumer;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.Application;
import redis.clients.jedis.Jedis;
import site.diteng.common.admin.config.kanban.KanbanConfig;

class AutoUpdateOrdPanelTest extends ProgramTest {

    @Test
    void refreshQueuesAndWorksOutTheFigures() {
        String corpNo = "8" + (System.nanoTime() % 100000);
        KanbanConfig.extend("SvrOrdPanel", corpNo);
        SpringBean.get(AutoUpdateOrdPanel.class).run();

        MysqlQuery queue = new MysqlQuery(handle());
        queue.add("select id_ from sqlmq_message where queue_='QueueOrdPanel' and message_ like '%%\"%s\"%%'", corpNo);
        queue.openReadonly();
        assertEquals(1, queue.size());
        SpringBean.get(SqlmqConsumer.class).runAll();
        assertEquals(SqlmqConsumer.DONE, new MysqlQuery(handle()).add("select status_ from sqlmq_message where id_=%s",
                queue.getLong("id_")).openReadonly().getInt("status_"));

        // every card service the program has answered into the panel's record
        QueueOrdPanel panel = SpringBean.get(QueueOrdPanel.class);
        try (Jedis redis = JedisFactory.getJedis()) {
            for (var card : panel.getCards().entrySet())
                assertTrue(!Application.containsBean(card.getValue())
                        || redis.hexists(panel.getKey(corpNo), card.getKey()), card.getValue());
            redis.del(panel.getKey(corpNo));
            redis.hdel("kanban.config.SvrOrdPanel", corpNo);
        }
        sql("delete from sqlmq_message where id_=?", queue.getLong("id_"));
    }
}
