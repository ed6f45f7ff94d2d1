package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** Platform service of the white list of drivers and vehicles (called through CspServer). */
public interface ApiWhiteList {

    /** The entries of type_ (ordinal) with value_ and status_. */
    DataSet download(IHandle handle, DataRow headIn);
}
