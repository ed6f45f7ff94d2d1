package site.diteng.common.admin.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ISession;

/**
 * Pushes retail documents (TranB2H) to the corp's B2C mall. This installation links no mall, so
 * there is nothing to push.
 */
public class PushMallB2C {

    /**
     * Both methods do nothing, so calling them for any document has no effect.
     */
    public static void appendTranB2H(ISession session, DataRow head) {
    }

    public static void updateTranB2H(ISession session, DataRow head) {
    }
}
