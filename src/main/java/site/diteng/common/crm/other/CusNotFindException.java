package site.diteng.common.crm.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

/**
 * Raised when a customer code (or customer corp) is not found.
 */
public class CusNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public CusNotFindException(String cusCode) {
        // The message template goes through Lang.as before the code is put in.
        super(String.format(Lang.as("客户 %s 不存在"), cusCode));
    }
}
