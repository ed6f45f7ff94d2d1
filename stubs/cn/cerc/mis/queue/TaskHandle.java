// Stand-in for the framework's background task handle (cn.cerc.mis.queue.TaskHandle): a handle with its
// own session, no corp or user until set; for a corp use new TaskHandle(corpNo, userCode) or set
// ISession.CORP_NO / USER_CODE on getSession().
package cn.cerc.mis.queue;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.security.CustomSession;

public class TaskHandle extends Handle implements AutoCloseable {

    public TaskHandle() {
        super(new CustomSession());
    }

    public TaskHandle(String corpNo, String userCode) {
        this();
        getSession().setProperty(ISession.CORP_NO, corpNo);
        getSession().setProperty(ISession.USER_CODE, userCode);
    }

    @Override
    public void close() {
        getSession().close();
    }
}
