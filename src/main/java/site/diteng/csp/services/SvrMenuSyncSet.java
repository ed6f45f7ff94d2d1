package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiMenuSyncSet;

/**
 * The platform's document sync settings, kept in this program (table csp_menu_sync): corp_no_ publishes
 * the documents of menu_code_ to sub_corp_no_, whose user sync_user_ (token sync_token_) receives them
 * under sync_code_.
 */
@Component
public class SvrMenuSyncSet implements ApiMenuSyncSet {

    /**
     * This is the publisher's side: the signed-in corp is corp_no_. sub_corp_no_ is answered as
     * corp_no_, so callers see the subscriber.
     */
    @Override
    public DataSet getSyncList(IHandle handle, String menuCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sub_corp_no_ as corp_no_,sync_code_,sync_token_,sync_user_ from %s", "csp_menu_sync");
        // Settings with enabled_ off are left out.
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("menu_code_", menuCode).eq("enabled_", true).build();
        query.openReadonly();
        // The query itself is answered, not a copy of it.
        return query.setOk();
    }

    /**
     * This is the subscriber's side: the signed-in corp must be sub_corp_no_, and syncCode must
     * match too.
     */
    @Override
    public DataSet getPublisherInfo(IHandle handle, String menuCode, String syncCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select corp_no_,sync_token_,sync_user_ from %s", "csp_menu_sync");
        query.addWhere().eq("sub_corp_no_", handle.getCorpNo()).eq("menu_code_", menuCode)
                .eq("sync_code_", syncCode).eq("enabled_", true).build();
        query.openReadonly();
        return query.setOk();
    }
}
