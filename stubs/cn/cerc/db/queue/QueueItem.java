// Stand-in for the framework's queue item (cn.cerc.db.queue.QueueItem): a message text for one queue,
// not yet stored; a MessageGroup stores it.
package cn.cerc.db.queue;

public class QueueItem {
    private final AbstractQueue queue;
    private final String message;

    public QueueItem(AbstractQueue queue, String message) {
        this.queue = queue;
        this.message = message;
    }

    public AbstractQueue getQueue() {
        return queue;
    }

    public String getMessage() {
        return message;
    }
}
