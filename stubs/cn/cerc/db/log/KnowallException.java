// Stand-in for the framework's loggable exception with context (cn.cerc.db.log.KnowallException):
// carries key/value details that show in its message when logged.
package cn.cerc.db.log;

import java.util.LinkedHashMap;
import java.util.Map;

public class KnowallException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public KnowallException() {
        super();
    }

    public KnowallException(String message) {
        super(message);
    }

    public KnowallException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public KnowallException add(String key, Object value) {
        data.put(key, value);
        return this;
    }

    /** Adds values that describe the case, kept under "args". */
    public KnowallException add(String... values) {
        data.put("args", String.join(",", values));
        return this;
    }

    public Map<String, Object> data() {
        return data;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (data.isEmpty())
            return message;
        return (message == null ? "" : message + " ") + data;
    }
}
