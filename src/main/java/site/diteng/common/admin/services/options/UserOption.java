package site.diteng.common.admin.services.options;

import cn.cerc.db.core.IHandle;

/** A setting of one user of a corp, kept in table user_option. */
public abstract class UserOption extends CustomOption {

    @Override
    public String getValue(IHandle handle) {
        // The corp and the user both come from the handle.
        return read(handle, "user_option", handle.getCorpNo(), handle.getUserCode());
    }

    /** The value that user (of the handle's corp) has set. */
    public String getValue(IHandle handle, String userCode) {
        // The corp stays the handle's; only the user changes.
        return read(handle, "user_option", handle.getCorpNo(), userCode);
    }
}
