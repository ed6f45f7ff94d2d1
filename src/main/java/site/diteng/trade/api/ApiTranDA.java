package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** What TAppTranDA answers to other corps (called through ErpServer.target). */
public interface ApiTranDA {
    DataSet GetDetailDatas(IHandle handle, DataSet dataIn);

    DataSet createDAToOD(IHandle handle, DataRow headIn);

    DataSet createDAToAB(IHandle handle, DataRow head);

    DataSet createUDToUO(IHandle handle, DataRow headIn);

    DataSet getPurH(IHandle handle, DataRow headIn);

    DataSet downloadDA(IHandle handle, DataRow headIn);

    DataSet createQRCodeDA(IHandle handle, DataSet dataIn);

    DataSet searchBatchDA(IHandle handle, DataRow headIn);

    DataSet searchBatchDetail(IHandle handle, DataRow headIn);
}
