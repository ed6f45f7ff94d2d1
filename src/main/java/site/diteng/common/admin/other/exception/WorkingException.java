package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;

/**
 * A business step that cannot go on (document missing, changed by someone else, busy...); its message is
 * shown to the user.
 */
public class WorkingException extends DataException {
    private static final long serialVersionUID = 1L;

    public WorkingException(String message) {
        // The message is used as given, with no Lang.as translation.
        super(message);
    }
}
