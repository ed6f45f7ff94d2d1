// Stand-in for the framework's queue base: a Spring bean that consumes the messages stored for it in
// table sqlmq_message (see MessageGroup and sqlmq.SqlmqConsumer). The queue's name is its class name.
package cn.cerc.db.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.mis.queue.TaskHandle;

public abstract class AbstractQueue {

    /** The name messages of this queue are stored under. */
    public String getId() {
        return getClass().getSimpleName();
    }

    /** Seconds a consumer may wait between two looks at this queue. */
    public int getSleep() {
        return 1;
    }

    /** The handle a message runs with: the corp and user that pushed it. */
    public IHandle createHandle(String corpNo, String userCode, String message) {
        return new TaskHandle(corpNo, userCode);
    }

    /** Does the work of one message; a failed result or an exception marks the message failed. */
    public abstract StateMessage consume(IHandle handle, String message, MessageProps props);

    /** Stores one message for this queue, pushed by handle, and returns its id. */
    protected String push(IHandle handle, String message) {
        MessageGroup group = new MessageGroup(handle, getClass().getSimpleName());
        MessageData result = group.addItem(new QueueItem(this, message));
        group.start();
        return result.getMsgId();
    }
}
