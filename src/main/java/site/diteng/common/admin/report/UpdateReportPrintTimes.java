package site.diteng.common.admin.report;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

/** A printed layout that counts the prints of its document (column PrintTimes_ of its head table). */
public abstract class UpdateReportPrintTimes {

    /** The head table of the document. */
    public abstract String getTable();

    public void updatePrintTimes(IHandle handle, String corpNo, String tbNo) {
        // Every row matching corp and number is counted; with no match nothing changes.
        MysqlServer.execute("update " + getTable() + " set PrintTimes_=PrintTimes_+1 where CorpNo_=? and TBNo_=?",
                corpNo, tbNo);
    }
}
