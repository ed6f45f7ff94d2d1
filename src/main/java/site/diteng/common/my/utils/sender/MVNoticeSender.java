package site.diteng.common.my.utils.sender;

import cn.cerc.db.core.IHandle;
import site.diteng.common.my.queue.data.MessageQueue;

/** A notice to one user of the handle's corp (subject and text), filed in the user's inbox like MVDefaultSender. */
public class MVNoticeSender {
    private final String userCode;
    private final String subject;
    private final String content;

    public MVNoticeSender(String userCode, String subject, String content) {
        this.userCode = userCode;
        this.subject = subject;
        this.content = content;
    }

    public void send(IHandle handle) {
        // Each send builds a new MessageQueue from the same subject and content; unlike
        // MVDefaultSender, nothing can be appended.
        new MessageQueue(userCode, subject).append(content).send(handle);
    }
}
