// Stand-in for the framework's user message (cn.cerc.mis.message.MessageRecord): a subject and content sent
// to a user's inbox (table user_message).
package cn.cerc.mis.message;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

public class MessageRecord {
    private final String userCode;
    private final String subject;
    private String corpNo;
    private String content = "";
    private String uiClass = "";

    public MessageRecord(String userCode, String subject) {
        this.userCode = userCode;
        this.subject = subject;
    }

    public MessageRecord setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    public MessageRecord setContent(String content) {
        this.content = content;
        return this;
    }

    public MessageRecord setUiClass(String uiClass) {
        this.uiClass = uiClass;
        return this;
    }

    public void send(IHandle handle, MessageLevel level) {
        MysqlServer.execute("insert into user_message (CorpNo_,UserCode_,Level_,Subject_,Content_,UIClass_,AppDate_) "
                + "values (?,?,?,?,?,?,?)", corpNo != null ? corpNo : handle.getCorpNo(), userCode, level.ordinal(),
                subject, content, uiClass, new Datetime().asTimestamp());
    }
}
