package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** A customer corp's price inquiries (XJ), asked by its supplier corp. */
public interface ApiTranXJ {

    DataSet search(IHandle handle, DataRow headIn);

    /** One inquiry (head TBNo_, SupCode_) with the supplier's quoted lines. */
    DataSet downloadSupXJ(IHandle handle, DataRow headIn);

    DataSet modifySupXJ(IHandle handle, DataSet dataIn);

    DataSet updateSupXJ_status(IHandle handle, DataRow headIn);
}
