/*
 * Keeps each corp's own list of carriers, keyed by corp number and carrier code, with a writer
 * that adds a carrier only when absent and a reader that lists them.
 */
package site.diteng.common.admin.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The logistics companies (carriers) a corp works with (table corp_logistics). */
@Component
public class SvrCorpLoginsics {

    /** Adds the carrier (head Code_, Name_) to the corp's list when missing. */
    public DataSet append(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "corp_logistics");
        // The code is looked up within the caller's corp only, so the same code may also exist
        // under other corps.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", headIn.getString("Code_")).build();
        query.open();
        // An existing code is left unchanged even if Name_ differs, and the call still succeeds,
        // so a repeated call adds no duplicate.
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("Code_", headIn.getString("Code_"));
            query.setValue("Name_", headIn.getString("Name_"));
            query.post();
        }
        return new DataSet().setOk();
    }

    /** The corp's carriers. */
    public DataSet downloadDepart(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_ from %s", "corp_logistics");
        // Only the caller's corp, with code and name alone; the result is empty when the corp has
        // no carriers.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        return query.disableStorage().setOk();
    }
}
