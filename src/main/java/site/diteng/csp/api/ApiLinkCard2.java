package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** Platform service that links a customer (or member) card to a corp (called through CspServer). */
public interface ApiLinkCard2 {

    /**
     * Reached through CspServer.target, which answers not connected without an implementing bean.
     */
    DataSet Append(IHandle handle, DataRow headIn);
}
