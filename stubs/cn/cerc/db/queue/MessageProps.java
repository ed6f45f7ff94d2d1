// Stand-in for the framework's queue message properties (cn.cerc.db.queue.MessageProps): which stored
// message a consumer is working on.
package cn.cerc.db.queue;

public class MessageProps {
    private final long msgId;
    private final String groupCode;
    private final int step;

    public MessageProps(long msgId, String groupCode, int step) {
        this.msgId = msgId;
        this.groupCode = groupCode;
        this.step = step;
    }

    public String getMsgId() {
        return String.valueOf(msgId);
    }

    public String getGroupCode() {
        return groupCode;
    }

    public int getStep() {
        return step;
    }
}
