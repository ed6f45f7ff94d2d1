package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

/** How long an operation log line is kept; append() writes the line to table history_log. */
public enum HistoryLevel {
    /**
     * Level_ stores the ordinal, so the order of these constants must not change.
     */
    Month3,
    Year1,
    Forever;

    public void append(IHandle handle, String content) {
        // Written at once, with the handle's corp and user and the current time as AppDate_.
        MysqlServer.execute("insert into history_log (CorpNo_,UserCode_,Level_,Content_,AppDate_) values (?,?,?,?,?)",
                handle.getCorpNo(), handle.getUserCode(), ordinal(), content, new Datetime().asTimestamp());
    }
}
