package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** The suppliers of a corp, asked by another corp. */
public interface ApiSupInfo {

    /** The supplier head SupCode_ of the asked corp, in the head of the answer. */
    DataSet getSupInfo(IHandle handle, DataRow headIn);
}
