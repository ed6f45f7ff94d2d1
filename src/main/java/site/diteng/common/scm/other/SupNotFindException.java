package site.diteng.common.scm.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

/** A supplier code that does not exist. */
public class SupNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public SupNotFindException(String supCode) {
        // The template goes through Lang.as first, so translations must keep the %s.
        super(String.format(Lang.as("厂商 %s 不存在"), supCode));
    }
}
