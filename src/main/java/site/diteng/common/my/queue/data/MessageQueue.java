/*
 * Builds one inbox message with chained setters and writes it as a single row only when send is
 * called. The builder keeps its state after sending, so calling send twice inserts two rows.
 */
package site.diteng.common.my.queue.data;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

/**
 * A message to one user of a corp (the signed-in corp unless setCorpNo is called): a subject and an
 * HTML content built with append(); send() files it in the user's inbox (table t_user_message).
 */
public class MessageQueue {
    /**
     * Null or empty means the corp of the handle passed to send.
     */
    private String corpNo;
    private String userCode;
    private String subject = "";
    private String sound = "";
    private final StringBuilder content = new StringBuilder();

    public MessageQueue() {
    }

    public MessageQueue(String userCode) {
        this.userCode = userCode;
    }

    public MessageQueue(String userCode, String subject) {
        this.userCode = userCode;
        this.subject = subject;
    }

    public MessageQueue setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    public MessageQueue setUserCode(String userCode) {
        this.userCode = userCode;
        return this;
    }

    public MessageQueue setSubject(String format, Object... args) {
        // String.format runs only when arguments are given, so a plain subject containing "%" is
        // kept as is.
        this.subject = args.length == 0 ? format : String.format(format, args);
        return this;
    }

    public MessageQueue append(String format, Object... args) {
        // For example, append("50%") adds "50%" unchanged, where String.format would throw on the
        // lone percent sign.
        content.append(args.length == 0 ? format : String.format(format, args));
        return this;
    }

    public MessageQueue setContent(String content) {
        // Replaces any text added earlier with append.
        this.content.setLength(0);
        this.content.append(content);
        return this;
    }

    public MessageQueue setSound(String sound) {
        this.sound = sound;
        return this;
    }

    public void send(IHandle handle) {
        String corp = corpNo == null || corpNo.isEmpty() ? handle.getCorpNo() : corpNo;
        if (userCode == null || userCode.isEmpty())
            return; // no receiver: nobody to tell
        // The sender is the handle's user, and the date comes from the database clock.
        MysqlServer.execute("insert into t_user_message (CorpNo_,UserCode_,Subject_,Content_,Sound_,AppUser_,"
                + "AppDate_,Status_) values (?,?,?,?,?,?,now(),0)", corp, userCode, subject, content.toString(),
                sound, handle.getUserCode());
    }
}
