package site.diteng.common.pdm.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

/** A product code that does not exist. */
public class PartNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public PartNotFindException(String partCode) {
        // The translated template must keep %s for the code.
        super(String.format(Lang.as("商品 %s 不存在"), partCode));
    }
}
