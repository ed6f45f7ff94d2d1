package site.diteng.common.crm.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.crm.other.CusNotFindException;

/**
 * Customers that are corps of this platform too.
 */
public class TAppCusShareBrand {

    /** The corp number behind the customer (its VineCorp_); empty when it is not a platform corp. */
    public static String GetCusVineCorp(IHandle handle, String cusCode) throws CusNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VineCorp_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        if (query.eof())
            throw new CusNotFindException(cusCode);
        return query.getString("VineCorp_");
    }
}
