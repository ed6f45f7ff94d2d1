package site.diteng.fpl.api.cargo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** Cargo orders at the freight platform. */
public interface ApiFplCargoOrder {

    DataSet cargoInvalid(IHandle handle, DataSet dataIn);
}
