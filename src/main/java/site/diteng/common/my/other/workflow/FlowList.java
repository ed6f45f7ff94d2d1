package site.diteng.common.my.other.workflow;

import java.util.function.BiConsumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;

/** The approval log of a document head (FlowUser_: who is to sign next, FlowList_: who signed). */
public class FlowList {

    /** Clears the log when the document goes back to draft: the setter gets no next signer and an empty list. */
    public static void clearLogs(MysqlQuery head, BiConsumer<String, String> setter) {
        DataRow row = head.current();
        // The next signer is always cleared; FlowList_ gets "" only when the head row holds a
        // value there, else null.
        setter.accept("", row != null && row.hasValue("FlowList_") ? "" : null);
    }
}
