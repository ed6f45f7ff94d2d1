package site.diteng.common.make.service;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The check standards of products (table QCStandard: PartCode_, SupCode_, QCType_); a product
 * without one answers a failed DataSet (the callers then take "免检").
 */
@Component
public class SvrTranQCStandard implements ISvrTranQC {

    /**
     * Only corp and product narrow the search, so tb and supCode do not change the answer. With
     * several rows, the first one read decides.
     */
    @Override
    public DataSet getStanderdQCType(IHandle handle, String partCode, String tb, String supCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select QCType_ from %s", "QCStandard");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).build();
        query.openReadonly();
        DataSet dataOut = new DataSet();
        if (query.eof())
            return dataOut.setMessage("商品没有设置检验标准").setError();
        dataOut.head().setValue("QCType_", query.getInt("QCType_"));
        return dataOut.setOk();
    }
}
