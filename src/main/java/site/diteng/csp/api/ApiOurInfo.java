package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** Platform service of the corps' registrations (called through CspServer). */
public interface ApiOurInfo {

    DataSet download(IHandle handle, String corpNo);

    /** The signed-in corp's registration. */
    DataSet DownloadSingle(IHandle handle, DataSet dataIn);

    /** Changes the signed-in corp's registration. */
    DataSet Modify(IHandle handle, DataSet dataIn);
}
