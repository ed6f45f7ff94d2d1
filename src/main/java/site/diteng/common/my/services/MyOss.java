package site.diteng.common.my.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Files uploaded by a corp (table oss_file), each filed under up to three keys: key0_ (the owner:
 * a document number, part code, customer code or corp number), key1_ (the page that stored it) and
 * key2_ (the kind of file, e.g. iconImage, logoImage, mainImages). Each row gives name_, size_,
 * url_ (the file's link, stored whole) and create_time_.
 */
public class MyOss {
    private final IHandle handle;

    public MyOss(IHandle handle) {
        this.handle = handle;
    }

    /** Files attached to a document of the signed-in corp. */
    public DataSet getFileLinkList(String tbNo, boolean link) {
        // tbNo is matched against key0_ only, so files of every page and kind are listed.
        return query(null, tbNo, null, null);
    }

    /** Files of one part of a corp. */
    public DataSet getFileLinkList(String corpNo, String partCode, boolean link) {
        // partCode is matched against key0_; a null corpNo means the signed-in corp.
        return query(corpNo, partCode, null, null);
    }

    /** Files of a corp by keys; a null corp is the signed-in corp, a null key matches any value. */
    public DataSet getFileLinkList(String corpNo, String key0, String key1, String key2) {
        return query(corpNo, key0, key1, key2);
    }

    public DataSet getFileLinkList(String corpNo, String key0, String key1, String key2, boolean link) {
        return query(corpNo, key0, key1, key2);
    }

    /**
     * Files of a corp by keys. The callers pass null or "" for userCode and the last four values,
     * which therefore do not narrow the list.
     */
    public DataSet getFileLinkList(String corpNo, String userCode, String key0, String key1, String key2,
            boolean link, String key3, String key4, String name, String type) {
        return query(corpNo, key0, key1, key2);
    }

    /**
     * Only non-null keys filter; an empty string still filters, matching rows whose key is empty.
     */
    private DataSet query(String corpNo, String key0, String key1, String key2) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "oss_file");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", corpNo != null ? corpNo : handle.getCorpNo());
        if (key0 != null)
            where.eq("key0_", key0);
        if (key1 != null)
            where.eq("key1_", key1);
        if (key2 != null)
            where.eq("key2_", key2);
        where.build();
        // Oldest upload first.
        query.add("order by create_time_");
        query.openReadonly();
        return query;
    }
}
