/*
 * Looks up one supplier of the calling corp by SupCode_ for the ApiSupInfo interface. It answers
 * the supplier as the head of a DataSet, or as an error DataSet when no row matches.
 */
package site.diteng.common.scm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.trade.api.ApiSupInfo;

/** The corp's suppliers (table SupInfo), answered to another corp. */
@Component
public class SvrSupInfo implements ApiSupInfo {

    @Override
    public DataSet getSupInfo(IHandle handle, DataRow headIn) {
        String supCode = headIn.getString("SupCode_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "SupInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", supCode).build();
        query.openReadonly();
        DataSet dataOut = new DataSet();
        // An unknown code returns setError with a message naming the code, and the head stays
        // empty.
        if (query.eof())
            return dataOut.setError().setMessage(String.format(Lang.as("供应商 %s 不存在"), supCode));
        // Only the current row is copied; the head then carries every column of SupInfo.
        dataOut.head().copyValues(query.current());
        return dataOut.setOk();
    }
}
