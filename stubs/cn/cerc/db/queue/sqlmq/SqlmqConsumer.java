// Stand-in for the framework's queue consumer over MariaDB (the "sqlmq" of cn.cerc.db.queue): while the
// program runs (scheduling on), it looks every second for stored messages (table sqlmq_message) whose
// group's earlier steps are done, claims each one, and hands it to its queue bean's consume(); the
// message is then marked done (status_ 2) or failed (status_ 3, with the error in remark_; the later
// steps of its group are failed too).
package cn.cerc.db.queue.sqlmq;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.queue.AbstractQueue;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.security.CustomSession;

@Component
public class SqlmqConsumer {
    private static final Logger log = LoggerFactory.getLogger(SqlmqConsumer.class);
    public static final int WAITING = 0;
    public static final int WORKING = 1;
    public static final int DONE = 2;
    public static final int FAIL = 3;

    @Scheduled(fixedDelay = 1000, initialDelay = 3000)
    public void poll() {
        runAll();
    }

    /** Consumes ready messages until none is left; returns how many were consumed. */
    public synchronized int runAll() {
        int total = 0;
        int count;
        do {
            count = runOnce();
            total += count;
        } while (count > 0);
        return total;
    }

    private int runOnce() {
        MysqlQuery ds = new MysqlQuery(new Handle(new CustomSession()));
        ds.add("select m.id_,m.queue_,m.group_code_,m.step_,m.message_,m.corp_no_,m.user_code_");
        ds.add("from %s m where m.status_=%s", "sqlmq_message", WAITING);
        ds.add("and not exists (select 1 from %s p where p.group_code_=m.group_code_", "sqlmq_message");
        ds.add("and p.step_<m.step_ and p.status_<>%s)", DONE);
        ds.add("order by m.id_");
        ds.setMaximum(50);
        ds.openReadonly();
        int count = 0;
        while (ds.fetch()) {
            long id = ds.getLong("id_");
            if (MysqlServer.execute("update sqlmq_message set status_=?,consume_times_=consume_times_+1,"
                    + "update_time_=now() where id_=? and status_=?", WORKING, id, WAITING) != 1)
                continue; // taken by another consumer
            consume(ds, id);
            count++;
        }
        return count;
    }

    private void consume(DataSet ds, long id) {
        String name = ds.getString("queue_");
        String groupCode = ds.getString("group_code_");
        int step = ds.getInt("step_");
        String error;
        AbstractQueue queue = queues().get(name);
        if (queue == null) {
            error = "queue not found: " + name;
        } else {
            try {
                IHandle handle = queue.createHandle(ds.getString("corp_no_"), ds.getString("user_code_"),
                        ds.getString("message_"));
                try {
                    StateMessage result = queue.consume(handle, ds.getString("message_"),
                            new MessageProps(id, groupCode, step));
                    error = result.isOk() ? null : result.message();
                } finally {
                    handle.getSession().close();
                }
            } catch (Exception e) {
                log.error("{} message {}: {}", name, id, e.getMessage(), e);
                error = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
            }
        }
        if (error == null) {
            MysqlServer.execute("update sqlmq_message set status_=?,update_time_=now() where id_=?", DONE, id);
        } else {
            if (error.length() > 1000)
                error = error.substring(0, 1000);
            MysqlServer.execute("update sqlmq_message set status_=?,remark_=?,update_time_=now() where id_=?",
                    FAIL, error, id);
            MysqlServer.execute("update sqlmq_message set status_=?,remark_=?,update_time_=now()"
                    + " where group_code_=? and step_>? and status_=?", FAIL, "前一步执行失败", groupCode, step,
                    WAITING);
        }
    }

    private Map<String, AbstractQueue> queues() {
        Map<String, AbstractQueue> result = new HashMap<>();
        for (AbstractQueue item : SpringBean.context().getBeansOfType(AbstractQueue.class).values())
            result.put(item.getId(), item);
        return result;
    }
}
