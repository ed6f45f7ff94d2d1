// Stand-in for the framework's "permission denied" error (cn.cerc.mis.core.PassportCheckException).
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class PassportCheckException extends DataException {
    private static final long serialVersionUID = 1L;

    public PassportCheckException(String message) {
        super(message);
    }
}
