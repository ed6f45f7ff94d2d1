// Stand-in for the framework's receipt of a pushed message (cn.cerc.db.queue.MessageData): its id, known
// once the group holding it has been started.
package cn.cerc.db.queue;

public class MessageData {
    private final QueueItem item;
    private String msgId = "";

    public MessageData(QueueItem item) {
        this.item = item;
    }

    public QueueItem getItem() {
        return item;
    }

    public String getMsgId() {
        return msgId;
    }

    void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
