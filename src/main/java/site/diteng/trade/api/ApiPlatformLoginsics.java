package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** What SvrPlatformLoginsics answers to other corps (called through ErpServer.target). */
public interface ApiPlatformLoginsics {
    DataSet download(IHandle handle, DataRow headIn);

    DataSet saveLoginsics(IHandle handle, DataRow headIn);
}
