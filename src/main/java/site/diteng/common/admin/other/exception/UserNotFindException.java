/*
 * Raised when a user code has no user; the template goes through Lang.as first, so the code itself
 * is never translated.
 */
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

/** A user code that does not exist. */
public class UserNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public UserNotFindException(String userCode) {
        super(String.format(Lang.as("用户 %s 不存在"), userCode));
    }
}
