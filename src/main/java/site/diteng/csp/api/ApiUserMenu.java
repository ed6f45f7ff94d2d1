package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** The menus the users open. */
public interface ApiUserMenu {

    /** The five menus the user opens most. */
    DataSet searchUseMenuTop5(IHandle handle);
}
