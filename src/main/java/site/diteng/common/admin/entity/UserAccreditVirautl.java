package site.diteng.common.admin.entity;

import cn.cerc.db.core.SqlQuery;

/** Limits a query to the objects granted to the user; no grants are kept in this installation, so nothing is cut. */
public class UserAccreditVirautl {

    /**
     * Any query may be passed, opened or not. It is left exactly as it is.
     */
    public static void filter(SqlQuery query, String field, int maxRecord) {
    }
}
