package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** What SvrTranUD answers to other corps (called through ErpServer.target). */
public interface ApiTranUD {
    DataSet downloadUD(IHandle handle, DataRow headIn);
}
