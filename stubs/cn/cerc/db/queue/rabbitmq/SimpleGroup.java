// Stand-in for the framework's single-step group (cn.cerc.db.queue.rabbitmq.SimpleGroup): a MessageGroup
// without a subject; no broker, the messages go to table sqlmq_message like every group's.
package cn.cerc.db.queue.rabbitmq;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageGroup;

public class SimpleGroup extends MessageGroup {

    public SimpleGroup(IHandle handle) {
        super(handle, "");
    }
}
