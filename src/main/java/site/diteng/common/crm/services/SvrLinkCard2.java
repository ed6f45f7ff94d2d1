package site.diteng.common.crm.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Links between customers and their own corps in this program. */
public class SvrLinkCard2 {

    /** Whether the customer may be linked to a corp: it exists and is not linked yet. */
    public static boolean AllowLinkToCus(IHandle handle, String cusCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VineCorp_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        return !query.eof() && "".equals(query.getString("VineCorp_"));
    }
}
