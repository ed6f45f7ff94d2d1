package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** The customers of a corp, asked by another corp. */
public interface ApiCusInfo {

    DataSet getCusInfo(IHandle handle, DataRow headIn);

    /** The salesman the corp (head CusCorpNo_) has as a customer of the asked corp. */
    DataSet getCusSalesCode(IHandle handle, DataRow headIn);
}
