package site.diteng.common.admin.services.cache;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.security.CustomSession;

/**
 * Reads the users (table userinfo) by user code.
 */
@Component
public class UserList {

    /** Name of the user, "" when the user is unknown */
    public String getName(String userCode) {
        // A null or empty code returns "" without querying.
        if (userCode == null || "".equals(userCode))
            return "";
        // Each call opens a new session and queries the table. No result is kept between calls.
        MysqlQuery query = new MysqlQuery(new Handle(new CustomSession()));
        query.add("select Code_,Name_ from %s", "userinfo");
        query.addWhere().eq("Code_", userCode).build();
        query.openReadonly();
        return query.eof() ? "" : query.getString("Name_");
    }

    /** The user of the code in the handle's corp, if any. */
    public java.util.Optional<site.diteng.common.admin.entity.UserInfoEntity.Index_UserCode> get(String userCode) {
        // Unlike getName, a null or empty code is not checked here and goes straight into the
        // query.
        return cn.cerc.mis.ado.EntityQuery.findOne(new Handle(new CustomSession()),
                site.diteng.common.admin.entity.UserInfoEntity.Index_UserCode.class, query -> query.eq("Code_", userCode));
    }
}
