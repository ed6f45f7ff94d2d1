package site.diteng.common.admin.services.cache;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.security.CustomSession;

/**
 * Reads the roles (posts) users hold (table roles) by role code.
 */
@Component
public class RolesList {

    /** Name of the role, "" when the role is unknown */
    public String getName(String roleCode) {
        // A null or empty code returns "" without querying.
        if (roleCode == null || "".equals(roleCode))
            return "";
        // Each call opens a new session and queries the table. No result is kept.
        MysqlQuery query = new MysqlQuery(new Handle(new CustomSession()));
        query.add("select Code_,Name_ from %s", "roles");
        query.addWhere().eq("Code_", roleCode).build();
        query.openReadonly();
        // eof means no row matched.
        return query.eof() ? "" : query.getString("Name_");
    }
}
