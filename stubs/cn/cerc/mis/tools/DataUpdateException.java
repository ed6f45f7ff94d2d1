// Stand-in for the framework's failed-update exception (cn.cerc.mis.tools.DataUpdateException).
package cn.cerc.mis.tools;

public class DataUpdateException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataUpdateException(String message) {
        super(message);
    }
}
