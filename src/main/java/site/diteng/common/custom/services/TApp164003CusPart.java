package site.diteng.common.custom.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The packing specifications kept per customer and product (table t_164003_cus_part). */
@Component
public class TApp164003CusPart implements IService {

    /** The rows kept for customer CusCode_ and product PartCode_ (none when it has no specification yet). */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_164003_cus_part");
        // The rows are filtered by the current corp, so one corp never reads another's
        // specifications.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CusCode_", headIn.getString("CusCode_"))
                .eq("PartCode_", headIn.getString("PartCode_")).build();
        query.openReadonly();
        // No kept row gives an empty data set that is still ok.
        return new DataSet().appendDataSet(query).setOk();
    }
}
