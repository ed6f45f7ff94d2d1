/*
 * Finds the white-list entries that match exactly the type_, value_ and status_ given in the head.
 */
package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiWhiteList;

/** The platform's white list, kept in this program's table t_white_list. */
@Component
public class SvrWhiteList implements ApiWhiteList {

    @Override
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_white_list");
        // All three conditions must hold; no other corp or user filter is applied.
        query.addWhere().eq("type_", headIn.getInt("type_")).eq("value_", headIn.getString("value_"))
                .eq("status_", headIn.getInt("status_")).build();
        query.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query);
        return dataOut.setOk();
    }
}
