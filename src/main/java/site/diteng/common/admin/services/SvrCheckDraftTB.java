package site.diteng.common.admin.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The documents of the corp still waiting as drafts (Status_ 0): orders, purchases, receipts, sales,
 * returns and stock documents.
 */
@Component
public class SvrCheckDraftTB {
    private static final String[] TABLES = { "OrdH", "PurH", "TranA2H", "TranB1H", "TranB2H", "TranC2H" };

    /** Head draftNum: how many draft documents the corp has. */
    public DataSet getDraftNum(IHandle handle, DataRow headIn) {
        int total = 0;
        for (String table : TABLES) {
            MysqlQuery query = new MysqlQuery(handle);
            // One count per table, each needing CorpNo_ and Status_. For example, 2 draft orders
            // and 3 draft sales give draftNum 5.
            query.add("select count(*) as Num_ from %s", table);
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Status_", 0).build();
            query.openReadonly();
            // count(*) always yields one row, with 0 when nothing matches.
            total += query.getInt("Num_");
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("draftNum", total);
        return dataOut.setOk();
    }
}
