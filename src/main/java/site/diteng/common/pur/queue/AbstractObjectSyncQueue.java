package site.diteng.common.pur.queue;

import java.util.function.Consumer;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.mis.queue.CustomMessageData;
import site.diteng.common.admin.other.RemoteToken;

/** An object queue whose messages are carried out in another corp (the consumer). */
public abstract class AbstractObjectSyncQueue<T extends CustomMessageData> extends AbstractObjectQueue<T> {

    /** Makes a message, lets filler fill it, and queues it to run as the consumer corp. */
    public String pushByCumsumer(IHandle handle, String consumerCorpNo, Consumer<T> filler) {
        T data;
        try {
            // The message class needs a public no-argument constructor; without one this throws
            // IllegalStateException.
            data = getClazz().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        filler.accept(data);
        // The RemoteToken makes the message run as consumerCorpNo rather than as the caller's
        // corp.
        return appendToLocal(new RemoteToken(handle, consumerCorpNo), data);
    }
}
