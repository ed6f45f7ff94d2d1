// Stand-in for the framework's record of a group of queued messages
// (cn.cerc.db.queue.sqlmq.SqlmqGroupData): project_, group_code_, total_ and done_ of the group.
package cn.cerc.db.queue.sqlmq;

import cn.cerc.db.core.DataRow;

public class SqlmqGroupData extends DataRow {

    public String getProject() {
        return getString("project_");
    }

    public int getTotal() {
        return getInt("total_");
    }

    public int getDone() {
        return getInt("done_");
    }
}
