// Stand-in for the framework's checked data error (cn.cerc.db.core.DataException).
package cn.cerc.db.core;

public class DataException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
