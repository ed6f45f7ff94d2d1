package site.diteng.common.admin.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Users of a corp. */
public class UserTool {

    /** The first enabled user of corp corpNo (lowest code), or "" when it has none. */
    public static String getFirstUserCode(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "userinfo");
        // Disabled users are never returned; ordering by Code_ makes the same user come back each
        // time.
        query.addWhere().eq("CorpNo_", corpNo).eq("Enabled_", true).build();
        query.add("order by Code_");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? "" : query.getString("Code_");
    }

    /** As getFirstUserCode(handle, corpNo); with mustExist an empty result raises an error. */
    public static String getFirstUserCode(IHandle handle, String corpNo, boolean mustExist)
            throws site.diteng.common.admin.other.exception.UserNotFindException {
        String result = getFirstUserCode(handle, corpNo);
        // Without mustExist a corp with no enabled user yields "", which callers have to check
        // for.
        if (mustExist && "".equals(result))
            throw new site.diteng.common.admin.other.exception.UserNotFindException(corpNo);
        return result;
    }
}
