package site.diteng.common.make.service;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/** The service TAppMakePlan: a work plan (派工单, table WorkPlan) with the order line it was made for. */
@Component
public class TAppMakePlan implements IService {

    /** The work plan TBNo_; empty when there is none. */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        // Only the empty string is refused. An unknown number gives an OK DataSet with no rows,
        // not an error.
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("派工单号不允许为空！"), "".equals(tbNo));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "WorkPlan");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
