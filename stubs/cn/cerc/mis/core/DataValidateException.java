// Stand-in for the framework's input check error (cn.cerc.mis.core.DataValidateException).
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataValidateException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataValidateException(String message) {
        super(message);
    }

    /** Stops the run with message when the condition holds. */
    public static void stopRun(String message, boolean condition) throws DataValidateException {
        if (condition)
            throw new DataValidateException(message);
    }

    /** Stops the run with message when value equals expected (e.g. null or ""). */
    public static void stopRun(String message, Object expected, Object value) throws DataValidateException {
        stopRun(message, java.util.Objects.equals(expected, value));
    }
}
