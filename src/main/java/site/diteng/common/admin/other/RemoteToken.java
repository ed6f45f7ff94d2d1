package site.diteng.common.admin.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.RemoteHandle;

/**
 * Token for calling a service in the books of another corp (a customer or supplier linked to the
 * signed-in corp): the signed-in user's session with that corp number.
 */
public class RemoteToken extends RemoteHandle {

    /**
     * corpNo is the other corp's number. The handle supplies the signed-in user's session.
     */
    public RemoteToken(IHandle handle, String corpNo) {
        super(handle, corpNo);
    }
}
