package site.diteng.common.my.utils.sender;

import cn.cerc.db.core.IHandle;
import site.diteng.common.my.queue.data.MessageQueue;

/** A plain notice to one user of the handle's corp: a subject and a text, filed in the user's inbox. */
public class MVDefaultSender {
    private final String userCode;
    private final String subject;
    private final String content;
    /**
     * Extra text from append(); send() puts it straight after content.
     */
    private final StringBuilder more = new StringBuilder();

    public MVDefaultSender(String userCode, String subject, String content) {
        this.userCode = userCode;
        this.subject = subject;
        this.content = content;
    }

    public void send(IHandle handle) {
        // more is never cleared, so a second send() repeats everything appended so far.
        new MessageQueue(userCode, subject).append(content + more).send(handle);
    }

    /** Adds a line (format and arguments) to the content. */
    public MVDefaultSender append(String format, Object... args) {
        // With no arguments the text is used as is, so a lone "%" in it cannot make String.format
        // throw.
        more.append(args.length > 0 ? String.format(format, args) : format);
        return this;
    }
}
