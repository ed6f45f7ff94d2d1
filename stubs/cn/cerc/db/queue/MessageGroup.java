// Stand-in for the framework's message group (cn.cerc.db.queue.MessageGroup): items added between two
// next() calls form one step; a step's messages run only after every message of the steps before it is
// done. start() stores all items (table sqlmq_message) for the consumer, as the corp and user of handle.
package cn.cerc.db.queue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

public class MessageGroup {
    private final IHandle handle;
    private final String subject;
    private final String code = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> options = new LinkedHashMap<>();
    private final List<MessageData> items = new ArrayList<>();
    private final List<Integer> steps = new ArrayList<>();
    private int step = 0;

    public MessageGroup(IHandle handle, String subject) {
        this.handle = handle;
        this.subject = subject;
    }

    public MessageGroup setOption(String key, String value) {
        options.put(key, value);
        return this;
    }

    public String getCode() {
        return code;
    }

    public String getSubject() {
        return subject;
    }

    public MessageData addItem(QueueItem item) {
        MessageData data = new MessageData(item);
        items.add(data);
        steps.add(step);
        return data;
    }

    /** Items added from now on wait until the items added before are done. */
    public MessageGroup next() {
        step++;
        return this;
    }

    /** Stores the items; the consumer runs them from now on. */
    public void start() {
        if (items.isEmpty())
            return;
        String corpNo = handle == null ? "" : handle.getCorpNo();
        String userCode = handle == null ? "" : handle.getUserCode();
        String order = options.getOrDefault("order", "");
        MysqlServer.call(conn -> {
            String sql = "insert into sqlmq_message (queue_,group_code_,group_name_,order_,step_,message_,"
                    + "corp_no_,user_code_,status_,consume_times_,create_time_,update_time_)"
                    + " values (?,?,?,?,?,?,?,?,0,0,now(),now())";
            try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                for (int i = 0; i < items.size(); i++) {
                    QueueItem item = items.get(i).getItem();
                    ps.setString(1, item.getQueue().getId());
                    ps.setString(2, code);
                    ps.setString(3, subject);
                    ps.setString(4, order);
                    ps.setInt(5, steps.get(i));
                    ps.setString(6, item.getMessage());
                    ps.setString(7, corpNo);
                    ps.setString(8, userCode);
                    ps.executeUpdate();
                    try (ResultSet rs = ps.getGeneratedKeys()) {
                        if (rs.next())
                            items.get(i).setMsgId(rs.getString(1));
                    }
                }
            }
            return null;
        });
    }
}
