// Stand-in for the framework's object queue (cn.cerc.mis.queue.AbstractObjectQueue): a message is an
// object of getClazz() stored as JSON; the consumer gives it back to execute() with the corp and user that
// pushed it. execute() returning false (or throwing) marks the message failed.
package cn.cerc.mis.queue;

import com.google.gson.Gson;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.queue.AbstractQueue;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.queue.QueueItem;
import cn.cerc.db.tool.SimpleMessage;

public abstract class AbstractObjectQueue<T extends CustomMessageData> extends AbstractQueue {
    private static final Gson gson = new Gson();

    public abstract Class<T> getClazz();

    public abstract boolean execute(IHandle handle, T entity, MessageProps props);

    /** Stores data as a message of this queue (pushed by handle) and returns its id. */
    public String appendToLocal(IHandle handle, T data) {
        if (!data.validate())
            throw new IllegalArgumentException(getClazz().getSimpleName() + " is incomplete");
        return push(handle, gson.toJson(data));
    }

    /** The item for data, to be added to a MessageGroup. */
    public QueueItem getToLocal(IHandle handle, T data) {
        return new QueueItem(this, gson.toJson(data));
    }

    @Override
    public StateMessage consume(IHandle handle, String message, MessageProps props) {
        T entity = gson.fromJson(message, getClazz());
        return execute(handle, entity, props) ? SimpleMessage.ok()
                : SimpleMessage.fail(getClass().getSimpleName() + " failed");
    }
}
