package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;

/** What TAppTranAB answers to other corps (called through ErpServer.target). */
public interface ApiTranAB {
    boolean deleteSecurityAB() throws DataValidateException;

    DataSet Search_ImportFromSupBC2(IHandle handle, DataRow headIn);

    DataSet searchSupBCLotNo(IHandle handle, DataSet dataIn);
}
