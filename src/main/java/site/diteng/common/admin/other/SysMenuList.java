package site.diteng.common.admin.other;

import java.util.Optional;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The menu tree's settings of the kanban cards. */
public class SysMenuList {

    /**
     * The fixed (sample) data configured in the menu tree for a card (table sys_menu_sample, by card
     * code), shown instead of the card's computed figures; empty when none is configured.
     */
    public Optional<DataSet> getSampleData(IHandle handle, String cardCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select data_ from %s", "sys_menu_sample");
        query.addWhere().eq("code_", cardCode).build();
        query.openReadonly();
        // An empty data_ counts as not configured, the same as a missing row, so setJson is only
        // given non-empty text.
        if (query.eof() || "".equals(query.getString("data_")))
            return Optional.empty();
        return Optional.of(new DataSet().setJson(query.getString("data_")));
    }
}
