package com.sytenix.admin.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The carriers the corp works with (table Logistics: Code_, Name_, FastCode_).
 */
@Component
public class TAppLogistics {

    /** The carrier named headIn.Name_; a failed DataSet when there is none. */
    public DataSet searchLogisticsForCheck(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_,FastCode_ from %s", "Logistics");
        // Limited to the handle's corp, with an exact match on the name.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Name_", headIn.getString("Name_")).build();
        query.openReadonly();
        DataSet dataOut = new DataSet().appendDataSet(query);
        // first() before eof(), so an empty result is seen as eof. With several carriers of one
        // name, all rows are returned and the first is current.
        dataOut.first();
        if (dataOut.eof())
            return dataOut.setMessage(String.format("物流公司 %s 不存在", headIn.getString("Name_"))).setError();
        return dataOut.setOk();
    }
}
