// Stand-in for the framework's permission check (cn.cerc.mis.security.SecurityPolice): compares the
// @Permission codes of a form, service or method with the codes granted to the signed-in user in table
// userpermission (CorpNo_, UserCode_, Permission_). A granted code covers its sub-codes
// ("sell" covers "sell.order.wholesale") and every operation on them; "*" grants everything.
package cn.cerc.mis.security;

import java.lang.reflect.AnnotatedElement;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlQuery;

public class SecurityPolice {

    /** Whether the user of handle may do operator (insert, update, finish, cancel, ...) under permission. */
    public static boolean check(IHandle handle, String permission, String operator) {
        return check(handle, permission);
    }

    /** Whether the user of handle holds the permission code. */
    public static boolean check(IHandle handle, String permission) {
        if (permission == null || "".equals(permission) || Permission.GUEST.equals(permission))
            return true;
        ISession session = handle == null ? null : handle.getSession();
        if (session == null || !session.logon())
            return false;
        if (Permission.USERS.equals(permission))
            return true;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Permission_ from %s", "userpermission");
        query.addWhere().eq("CorpNo_", session.getCorpNo()).eq("UserCode_", session.getUserCode()).build();
        query.openReadonly();
        while (query.fetch()) {
            String granted = query.getString("Permission_");
            if ("*".equals(granted) || permission.equals(granted) || permission.startsWith(granted + "."))
                return true;
        }
        return false;
    }

    /**
     * Whether the user of handle may use a class or method: its @Permission codes (any one is enough);
     * without the annotation, or with no code, any signed-in user may.
     */
    public static boolean check(IHandle handle, AnnotatedElement element) {
        Permission permission = element.getAnnotation(Permission.class);
        String[] codes = permission == null ? new String[0] : permission.value();
        if (codes.length == 0)
            codes = new String[] { Permission.USERS };
        for (String code : codes) {
            if (check(handle, code))
                return true;
        }
        return false;
    }

    /** Whether the element can be used without signing in (@Permission("guest")). */
    public static boolean isGuest(AnnotatedElement element) {
        Permission permission = element.getAnnotation(Permission.class);
        if (permission == null)
            return false;
        for (String code : permission.value()) {
            if (Permission.GUEST.equals(code))
                return true;
        }
        return false;
    }
}
