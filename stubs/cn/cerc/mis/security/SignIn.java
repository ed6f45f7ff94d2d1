// Stand-in for the framework's sign-in (a plain replacement, no password): a corp number and a user code
// that exist in the database (tables OurInfo and userinfo, user enabled) open a session for that user; the
// sign-in is recorded in csp_current_user, which the platform's current-user api reads.
package cn.cerc.mis.security;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;

public class SignIn {

    /** The session of user userCode of corp corpNo; SecurityException when either is unknown. */
    public static CustomSession open(String corpNo, String userCode) {
        if (corpNo == null || "".equals(corpNo.trim()) || userCode == null || "".equals(userCode.trim()))
            throw new SecurityException("请输入帐套代码与用户代码");
        Handle handle = new Handle(new CustomSession());
        MysqlQuery corp = new MysqlQuery(handle);
        corp.add("select CorpNo_,ShortName_ from %s", "OurInfo");
        corp.addWhere().eq("CorpNo_", corpNo.trim()).build();
        corp.openReadonly();
        if (corp.eof())
            throw new SecurityException(String.format("帐套 %s 不存在", corpNo));

        MysqlQuery user = new MysqlQuery(handle);
        user.add("select Code_,Name_,Enabled_ from %s", "userinfo");
        user.addWhere().eq("CorpNo_", corpNo.trim()).eq("Code_", userCode.trim()).build();
        user.openReadonly();
        if (user.eof())
            throw new SecurityException(String.format("帐套 %s 中没有用户 %s", corpNo, userCode));
        if (!user.getBoolean("Enabled_"))
            throw new SecurityException(String.format("用户 %s 已停用", userCode));

        MysqlServer.execute("insert into csp_current_user (CorpNo_,Account_,LoginTime_) values (?,?,now())",
                corp.getString("CorpNo_"), user.getString("Code_"));
        CustomSession session = new CustomSession();
        session.setProperty(ISession.CORP_NO, corp.getString("CorpNo_"));
        session.setProperty(ISession.USER_CODE, user.getString("Code_"));
        session.setProperty(ISession.USER_NAME, user.getString("Name_"));
        return session;
    }
}
