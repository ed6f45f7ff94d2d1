// Stand-in for the framework's handle (cn.cerc.db.core.IHandle): whatever carries a session.
package cn.cerc.db.core;

public interface IHandle {

    ISession getSession();

    void setSession(ISession session);

    default String getCorpNo() {
        return getSession().getCorpNo();
    }

    default String getUserCode() {
        return getSession().getUserCode();
    }

    /** Whether the user is the corp's administrator: its first account, code = corp number + "01". */
    default boolean isSuperUser() {
        String corpNo = getCorpNo();
        return corpNo != null && !"".equals(corpNo) && (corpNo + "01").equals(getUserCode());
    }
}
