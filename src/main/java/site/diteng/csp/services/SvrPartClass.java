/*
 * Lists the distinct first-level classes (Class1_) of the signed-in corp's parts, sorted by name.
 */
package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiPartClass;

/** The part classes of the platform, taken from the classes the corp's parts (PartInfo) use. */
@Component
public class SvrPartClass implements ApiPartClass {

    @Override
    public DataSet GetNameList(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        // ifnull turns a null class into '', so parts without a class and parts with an empty
        // class give just one empty name.
        query.add("select distinct ifnull(Class1_,'') as Name_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.add("order by Name_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query);
        return dataOut.setOk();
    }
}
