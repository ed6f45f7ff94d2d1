// Stand-in for the framework's session (cn.cerc.mis.security.CustomSession): a map of properties holding
// the corp and user a request or task runs for.
package cn.cerc.mis.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.core.ISession;

public class CustomSession implements ISession {
    private final Map<String, Object> items = new ConcurrentHashMap<>();

    public CustomSession() {
    }

    /** A new session with the properties of source (corp, user, token, request, response). */
    public CustomSession(ISession source) {
        if (source instanceof CustomSession other)
            items.putAll(other.items);
        else if (source != null) {
            for (String key : new String[] { CORP_NO, USER_CODE, USER_NAME, TOKEN, REQUEST, RESPONSE })
                setProperty(key, source.getProperty(key));
        }
    }

    @Override
    public Object getProperty(String key) {
        return items.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        if (value == null)
            items.remove(key);
        else
            items.put(key, value);
    }
}
