package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** The print jobs kept by the platform for a document. */
public interface ApiSendPrint {

    /**
     * The print machines of head CorpNo_ and UserCode_, in UID_ order.
     */
    DataSet downloadPrint(IHandle handle, DataRow headIn);
}
