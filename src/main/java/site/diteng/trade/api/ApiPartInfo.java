package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** The products of a corp, asked by another corp. */
public interface ApiPartInfo {

    DataSet download_PartInfo(IHandle handle, DataRow headIn);

    /** Adds the supplier's products (dataIn rows) to the corp's products. */
    DataSet AppendFromSup(IHandle handle, DataSet dataIn);

    /** One product (head PartCode_) of the asked corp. */
    DataSet openSinglePart(IHandle handle, DataRow headIn);
}
