// Stand-in for the framework's session (cn.cerc.db.core.ISession): the signed-in corp and user of
// one request or task, with free properties.
package cn.cerc.db.core;

public interface ISession extends AutoCloseable {
    String CORP_NO = "corp_no";
    String USER_CODE = "user_code";
    String USER_NAME = "user_name";
    String TOKEN = "sid";
    String REQUEST = "request";
    String RESPONSE = "response";

    Object getProperty(String key);

    void setProperty(String key, Object value);

    /** The property, first made by supplier (and kept) when the session has none. */
    default Object getProperty(String key, java.util.function.Supplier<?> supplier) {
        Object value = getProperty(key);
        if (value == null) {
            value = supplier.get();
            setProperty(key, value);
        }
        return value;
    }

    default String getCorpNo() {
        Object value = getProperty(CORP_NO);
        return value == null ? "" : value.toString();
    }

    default String getUserCode() {
        Object value = getProperty(USER_CODE);
        return value == null ? "" : value.toString();
    }

    default String getUserName() {
        Object value = getProperty(USER_NAME);
        return value == null ? "" : value.toString();
    }

    default String getToken() {
        Object value = getProperty(TOKEN);
        return value == null ? "" : value.toString();
    }

    /** True when a corp and user are set on this session. */
    default boolean logon() {
        return !"".equals(getCorpNo()) && !"".equals(getUserCode());
    }

    @Override
    default void close() {
    }
}
