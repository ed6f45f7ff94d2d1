package site.diteng.common.admin.services.options;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * A setting of the program, kept as text under the option class's simple name: per corp
 * ({@link CorpOption}, table corp_option) or per user ({@link UserOption}, table user_option). An
 * option that nobody has set reads as its {@link #getDefault()}.
 */
public abstract class CustomOption {

    /**
     * This name is the Code_ stored in the tables, so renaming an option class leaves its saved
     * values unread.
     */
    public String getKey() {
        return this.getClass().getSimpleName();
    }

    public abstract String getTitle();

    /**
     * Used only when no row exists.
     */
    public String getDefault() {
        return "";
    }

    public abstract String getValue(IHandle handle);

    /** A switch option is on when its value is "on", "1" or "true". */
    public boolean isEnabled(IHandle handle) {
        String value = getValue(handle);
        // Any other value, including the default "", counts as off. "1" must match exactly; the
        // other words ignore case.
        return "on".equalsIgnoreCase(value) || "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * A null userCode matches corp and key only; otherwise UserCode_ must match too.
     */
    protected String read(IHandle handle, String table, String corpNo, String userCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", table);
        if (userCode == null)
            query.addWhere().eq("CorpNo_", corpNo).eq("Code_", getKey()).build();
        else
            query.addWhere().eq("CorpNo_", corpNo).eq("UserCode_", userCode).eq("Code_", getKey()).build();
        query.openReadonly();
        // A stored row always wins, even when its value is empty.
        return query.eof() ? getDefault() : query.getString("Value_");
    }
}
