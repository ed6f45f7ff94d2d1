package site.diteng.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;

/**
 * Hands documents to the corp's outside ERP when the corp syncs with one (option EnableSyncERP): each
 * upload is kept in table erp_sync_queue for the ERP to collect; without syncing there is nothing to do.
 */
public class SyncERP {
    private final IHandle handle;

    public SyncERP(IHandle handle) {
        this.handle = handle;
    }

    /** Queues data under the kind of change (TranOD, FinishOD...); true when done. */
    public boolean upload(DataSet dataIn, String type, DataSet data) {
        // Corps without syncing get true and nothing is queued, so callers need not check the
        // option themselves.
        if (!EnableSyncERP.isOn(handle))
            return true;
        // data is stored as JSON with type, user and time; each call adds a row.
        MysqlServer.execute("insert into erp_sync_queue (CorpNo_,Type_,Data_,AppUser_,AppDate_) values (?,?,?,?,?)",
                handle.getCorpNo(), type, data.json(), handle.getUserCode(), new Datetime().asTimestamp());
        return true;
    }
}
