package com.sytenix.stock.forms;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;

/** Picking of sales documents: moves a document (its number) to a picking state. */
public class TranSNProcess {
    private final IHandle handle;

    public TranSNProcess(IHandle handle) {
        this.handle = handle;
    }

    public void process(String tbNo, ScanStatus status) {
        // Stores the enum ordinal. An unknown tbNo updates no row and raises nothing.
        MysqlServer.execute("update TranB1H set ScanStatus_=? where CorpNo_=? and TBNo_=?", status.ordinal(),
                handle.getCorpNo(), tbNo);
    }

    /** Whether the document exists and has lines to pick. */
    public boolean checkDetail(String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as Lines_ from %s", "TranB1B");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        query.openReadonly();
        // count(*) always gives one row, so a missing document reads as 0 lines and answers false.
        return query.getInt("Lines_") > 0;
    }
}
