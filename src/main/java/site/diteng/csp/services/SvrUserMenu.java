/*
 * Ranks the menus that the signed-in user of the signed-in corp has opened most often and gives
 * the first five.
 */
package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiUserMenu;

/** The menus the users open, one row per opening (table csp_user_menu). */
@Component
public class SvrUserMenu implements ApiUserMenu {

    @Override
    public DataSet searchUseMenuTop5(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select menu_code_,menu_name_,count(*) as sum_ from %s", "csp_user_menu");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("user_code_", handle.getUserCode()).build();
        // Counts the openings per menu. Menus with equal counts are ordered by menu code, so the
        // top five are the same on every call.
        query.add("group by menu_code_,menu_name_ order by sum_ desc,menu_code_");
        query.setMaximum(5);
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
