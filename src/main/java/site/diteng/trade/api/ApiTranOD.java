package site.diteng.trade.api;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.other.PartNotFindException;

/** What TAppTranOD answers to other corps (called through ErpServer.target). */
public interface ApiTranOD {
    boolean getPartCodeReplace() throws CusNotFindException, DataValidateException, PartNotFindException, WorkingException;

    boolean update_outdate() throws WorkingException;

    boolean updateOrdBCurStock() throws DataValidateException;

    boolean getSortData() throws TBNoNotFindException;

    boolean RepairTranOD_OriUP() throws NumberFormatException, PartNotFindException, CusNotFindException, WorkingException, DataValidateException;

    boolean saveRemarkB() throws WorkingException;

    boolean autoMRP() throws DataValidateException, WorkingException;

    boolean getPTNoticeData() throws DataValidateException;

    boolean copyTicket() throws CusNotFindException, TBNoNotFindException, DataValidateException, PartNotFindException, WorkingException;

    boolean updateDept() throws DataValidateException;

    boolean createMKByOD() throws DataException;

    boolean searchODMakeAnalysis() throws DataException;

    boolean copySaleOrder() throws DataException;

    DataSet getOrdH(IHandle handle, DataRow headIn);

    DataSet getOrdB(IHandle handle, DataRow headIn);

    DataSet ImportFromCusDA2(IHandle handle, DataSet dataIn) throws DataValidateException;

    DataSet createODToDA(IHandle handle, DataRow headIn);

    DataSet createODToBC(IHandle handle, DataRow headIn);

    DataSet createUOToUD(IHandle handle, DataRow headIn);
}
