package site.diteng.common.admin.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Helpers of the corp's own settings.
 */
public class AdminTools {

    /** The cover image of the corp's book (file kept under key2_ "bookImage"), else def. */
    public static String getBookImage(IHandle handle, String corpNo, String def) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select url_ from %s", "oss_file");
        // The file must be kept under the corp's own number, both as corp_no_ and as key0_.
        query.addWhere().eq("corp_no_", corpNo).eq("key0_", corpNo).eq("key2_", "bookImage").build();
        // Only the first match is read.
        query.setMaximum(1);
        query.openReadonly();
        // No row and a row with an empty url_ both give def.
        return query.eof() || "".equals(query.getString("url_")) ? def : query.getString("url_");
    }
}
