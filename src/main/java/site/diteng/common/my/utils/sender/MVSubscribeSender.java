package site.diteng.common.my.utils.sender;

import cn.cerc.db.core.IHandle;
import site.diteng.common.my.queue.data.MessageQueue;

/** A notice of something the user follows (subject and text), filed in the user's inbox like MVNoticeSender. */
public class MVSubscribeSender {
    private final String userCode;
    private final String subject;
    private final String content;

    public MVSubscribeSender(String userCode, String subject, String content) {
        this.userCode = userCode;
        this.subject = subject;
        this.content = content;
    }

    public void send(IHandle handle) {
        // Each send builds a new MessageQueue from the same subject and content; nothing is
        // appended to the content.
        new MessageQueue(userCode, subject).append(content).send(handle);
    }
}
