package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** The user options kept by the platform. */
public interface ApiUserOption {

    /**
     * Keeps each row's Code_ and Value_ for the user.
     */
    DataSet SaveUserOptions(IHandle handle, DataSet dataIn);

    /**
     * The Code_ and Value_ rows kept for the user.
     */
    DataSet DownloadOptions(IHandle handle, DataSet dataIn);
}
