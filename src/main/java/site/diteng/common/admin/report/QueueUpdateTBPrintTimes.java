package site.diteng.common.admin.report;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.admin.other.RemoteToken;

/** Counts a print of a document (its print-times column + 1), for documents kept by another corp's site. */
@Component
@Description("更新单据打印次数")
public class QueueUpdateTBPrintTimes extends AbstractObjectQueue<UpdateTBPrintTimesData> {
    /**
     * Defaults to "", kept only for callers to read back.
     */
    private String original = "";

    @Override
    public Class<UpdateTBPrintTimesData> getClazz() {
        return UpdateTBPrintTimesData.class;
    }

    /** The product line (site) the document's corp belongs to; all lines share this program's database. */
    public void setOriginal(String original) {
        this.original = original;
    }

    public String getOriginal() {
        return original;
    }

    /** Queues the count for the corp of the token (whose documents are in this program's database). */
    public String appendToRemote(IHandle handle, RemoteToken token, UpdateTBPrintTimesData data) {
        // The token is not used: the message goes to the local queue.
        return appendToLocal(handle, data);
    }

    @Override
    public boolean execute(IHandle handle, UpdateTBPrintTimesData data, MessageProps props) {
        // ifnull turns a missing count into 1 rather than leaving it null; a count of 3 becomes 4.
        // Table and column names come from the message, and the corp and number are bound.
        String sql = String.format("update %s set %s=ifnull(%s,0)+1 where %s=? and %s=?", data.getTable(),
                data.getPrintTimesField(), data.getPrintTimesField(), data.getCorpNoField(), data.getTbNoField());
        MysqlServer.execute(sql, data.getCorpNo(), data.getTbNo());
        // Gives true whether or not a row matched.
        return true;
    }
}
