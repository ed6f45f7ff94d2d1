package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** What SvrTranUO answers to other corps (called through ErpServer.target). */
public interface ApiTranUO {
    DataSet downloadUO(IHandle handle, DataRow headIn);
}
