package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The second and third level part classes used by the corp's parts (PartInfo), under the given upper ones. */
@Component
public class TAppPartClass implements IService {

    public DataSet GetClass2List(IHandle handle, DataRow headIn) {
        return list(handle, headIn, "Class2_", "Class1_");
    }

    public DataSet GetClass3List(IHandle handle, DataRow headIn) {
        return list(handle, headIn, "Class3_", "Class1_", "Class2_");
    }

    private static DataSet list(IHandle handle, DataRow headIn, String field, String... upper) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select distinct ifnull(%s,'') as %s from %s", field, field, "PartInfo");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        for (String item : upper)
            where.eq(item, headIn.getString(item));
        where.build();
        query.add("order by %s", field);
        query.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query);
        return dataOut.setOk();
    }
}
