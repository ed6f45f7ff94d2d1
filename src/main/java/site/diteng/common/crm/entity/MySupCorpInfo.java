package site.diteng.common.crm.entity;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.scm.other.SupNotFindException;

/** Maps a corp's supplier code to the supplier's own corp (SupInfo.VineCorp_) and back. */
public class MySupCorpInfo {

    /** The corp number of supplier supCode of corpNo. */
    public static String getSupCorpNo(IHandle handle, String corpNo, String supCode) throws SupNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VineCorp_ from SupInfo where CorpNo_=%s and Code_=%s", SqlWhere.toSql(corpNo),
                SqlWhere.toSql(supCode));
        query.open();
        if (query.eof())
            throw new SupNotFindException(supCode);
        return query.getString("VineCorp_");
    }

    /** The code under which corpNo keeps the supplier whose own corp is supCorpNo; "" if none. */
    public static String getSupCode(IHandle handle, String corpNo, String supCorpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from SupInfo where CorpNo_=%s and VineCorp_=%s", SqlWhere.toSql(corpNo),
                SqlWhere.toSql(supCorpNo));
        query.open();
        return query.eof() ? "" : query.getString("Code_");
    }
}
