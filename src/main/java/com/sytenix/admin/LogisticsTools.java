package com.sytenix.admin;

import cn.cerc.db.core.IHandle;
import site.diteng.common.menus.utils.CusMenus;

/**
 * Logistics settings of the corp.
 */
public class LogisticsTools {

    /** Whether the corp prints carrier waybill templates (has the menu FrmLogisticsTemplate). */
    public static boolean isPrintLogisticsTemplate(IHandle handle) {
        // Follows the corp's menus, so it changes as soon as that menu is added or removed.
        return CusMenus.isOrderMenu(handle, "FrmLogisticsTemplate");
    }
}
