package site.diteng.trade.api;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;
import java.text.ParseException;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.other.PartNotFindException;

/** What TAppTranBC answers to other corps (called through ErpServer.target). */
public interface ApiTranBC {
    DataSet search(IHandle handle, DataSet dataIn) throws ServiceExecuteException;

    boolean GetReportData1() throws ParseException, CusNotFindException, DataException;

    DataSet countLotDetailNotAB(IHandle handle, DataRow headIn);

    DataSet searchSaleDeatil(IHandle handle, DataRow headIn);

    DataSet searchFinishDeatil(IHandle handle, DataRow headIn);

    boolean changeStock(IHandle handle, DataSet dataIn) throws DataException;

    DataSet scanBarcode(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException, PartNotFindException;

    DataSet getBCH(IHandle handle, DataRow headIn);

    DataSet getBCB(IHandle handle, DataRow headIn);

    DataSet search_BCToAB2(IHandle handle, DataSet dataIn) throws DataValidateException;

    DataSet Search_BC_Details2(IHandle handle, DataSet dataIn) throws DataValidateException;

    DataSet Search_Super_BC_Detiles2(IHandle handle, DataSet dataIn) throws DataValidateException;
}
