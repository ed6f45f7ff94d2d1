package site.diteng.common.menus.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Menus (optional modules) a corp has ordered, kept in table cus_menus. */
public class CusMenus {

    /**
     * Whether the current corp has ordered the menu; true when at least one cus_menus row matches.
     */
    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "cus_menus");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", menuCode).build();
        query.openReadonly();
        return !query.eof();
    }

    /** Whether corp corpNo has ordered the menu. */
    public static boolean isOrderMenu(IHandle handle, String corpNo, String menuCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "cus_menus");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", menuCode).build();
        query.openReadonly();
        return !query.eof();
    }
}
