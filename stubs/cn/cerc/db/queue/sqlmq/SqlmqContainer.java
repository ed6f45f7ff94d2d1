// Stand-in for the framework's SQL message queue container (cn.cerc.db.queue.sqlmq.SqlmqContainer):
// tells whether the queued work of a project (the subject of a MessageGroup) is still running, from the
// stored messages (table sqlmq_message, see SqlmqConsumer).
package cn.cerc.db.queue.sqlmq;

import java.util.Optional;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.security.CustomSession;

@Component
public class SqlmqContainer {

    /** The latest group of messages of the project while some of them wait or run, if any. */
    public Optional<SqlmqGroupData> inProgress(String project) {
        MysqlQuery query = new MysqlQuery(new Handle(new CustomSession()));
        query.add("select group_code_,count(*) as total_,sum(case when status_=%s then 1 else 0 end) as done_,",
                SqlmqConsumer.DONE);
        query.add("sum(case when status_ in (%s,%s) then 1 else 0 end) as running_ from %s", SqlmqConsumer.WAITING,
                SqlmqConsumer.WORKING, "sqlmq_message");
        query.addWhere().eq("group_name_", project).build();
        query.add("group by group_code_ order by max(id_) desc");
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof() || query.getInt("running_") == 0)
            return Optional.empty();
        SqlmqGroupData data = new SqlmqGroupData();
        data.setValue("project_", project);
        data.setValue("group_code_", query.getString("group_code_"));
        data.setValue("total_", query.getInt("total_"));
        data.setValue("done_", query.getInt("done_"));
        return Optional.of(data);
    }
}
