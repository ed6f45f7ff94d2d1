package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** A customer corp's purchase orders, read by its supplier to turn them into sales orders. */
public interface ApiCusDAToOD {

    /** The customer's confirmed, untaken purchase orders to the supplier SupCode_. */
    DataSet searchCusDA(IHandle handle, DataRow headIn);

    /** One purchase order TBNo_ of the customer, asked by the supplier corp SupCorpNo_. */
    DataSet downloadCusDA(IHandle handle, DataRow headIn);

    DataSet downloadCusDA2(IHandle handle, DataRow headIn);
}
