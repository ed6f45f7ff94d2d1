package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** The sign-ins of the users. */
public interface ApiCurrentUser {

    /** The sign-ins within the login/logout date ranges of the head sent (loginDateFrom_ ... logoutDateTo_). */
    DataSet userLoginSearchv2(IHandle handle, DataSet dataIn);
}
