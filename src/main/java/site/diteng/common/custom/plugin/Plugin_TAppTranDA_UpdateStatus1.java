/*
 * Declares plugin hooks for the confirmation of purchase orders: a validation run with the order
 * number, which may throw DataException, and a message step given the order's head query.
 */
package site.diteng.common.custom.plugin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.plugins.Plugin;

/** Corp plugin of the confirmation of purchase orders. */
public interface Plugin_TAppTranDA_UpdateStatus1 extends Plugin {

    void UpdateStatus1_validate(IHandle handle, String tbNo) throws cn.cerc.db.core.DataException;

    void UpdateStatus1_sendMessage(IHandle handle, MysqlQuery cdsTranH);
}
