package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.Lang;

/** A document type that the called work does not handle. */
public class TBNotSupportException extends WorkingException {
    private static final long serialVersionUID = 1L;

    public TBNotSupportException(Object tb) {
        // Any object is accepted. A TBType prints as its constant name.
        super(String.format(Lang.as("不支持的单据类别：%s"), tb));
    }
}
