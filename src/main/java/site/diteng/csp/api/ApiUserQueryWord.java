package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** The words the users search the menus with. */
public interface ApiUserQueryWord {

    /** The five menus searched most. */
    DataSet searchMenuTop5(IHandle handle);
}
