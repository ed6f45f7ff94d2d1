package site.diteng.common.admin.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

/** A corp number that does not exist. */
public class CorpNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public CorpNotFindException(String corpNo) {
        // The message is passed through Lang and names the corp number looked for.
        super(String.format(Lang.as("帐套 %s 不存在"), corpNo));
    }
}
