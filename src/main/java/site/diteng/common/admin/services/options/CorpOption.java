package site.diteng.common.admin.services.options;

import cn.cerc.db.core.IHandle;

/** A setting of one corp, kept in table corp_option. */
public abstract class CorpOption extends CustomOption {

    @Override
    public String getValue(IHandle handle) {
        // A null user code makes read match on corp and key only.
        return read(handle, "corp_option", handle.getCorpNo(), null);
    }

    /** The value that another corp has set. */
    public String getOtherValue(IHandle handle, String corpNo) {
        // If corpNo has no row, this returns the option's default.
        return read(handle, "corp_option", corpNo, null);
    }
}
