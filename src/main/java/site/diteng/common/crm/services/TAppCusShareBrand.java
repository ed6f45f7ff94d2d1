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

    /** The code under which this corp keeps the platform corp corpNo as a customer, "" when none. */
    public static String GetMyCusCode(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("VineCorp_", corpNo).build();
        query.openReadonly();
        return query.eof() ? "" : query.getString("Code_");
    }

    /** The code under which the platform corp corpNo keeps this corp as a supplier, "" when none. */
    public static String GetMySupCode(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", corpNo).eq("VineCorp_", handle.getCorpNo()).build();
        query.openReadonly();
        return query.eof() ? "" : query.getString("Code_");
    }
}
