/*
 * Raised when a document number has no document; the template goes through Lang.as before the
 * number is formatted in.
 */
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

/** A document number that does not exist. */
public class TBNoNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public TBNoNotFindException(String tbNo) {
        super(String.format(Lang.as("单据 %s 不存在"), tbNo));
    }
}
