// Stand-in for the framework's handle of another corp (cn.cerc.mis.core.RemoteHandle): the owner's user
// working in the books of corpNo, which are in this program's database too.
package cn.cerc.mis.core;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.security.CustomSession;

public class RemoteHandle extends Handle {

    public RemoteHandle(IHandle owner, String corpNo) {
        CustomSession session = new CustomSession(owner == null ? null : owner.getSession());
        session.setProperty(ISession.CORP_NO, corpNo);
        setSession(session);
    }

    /** Works as user userCode of the target corp. */
    public void setUserCode(String userCode) {
        getSession().setProperty(ISession.USER_CODE, userCode);
    }
}
