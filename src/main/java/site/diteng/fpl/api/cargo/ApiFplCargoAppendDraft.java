package site.diteng.fpl.api.cargo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** Drafts of cargo orders at the freight platform. */
public interface ApiFplCargoAppendDraft {

    DataSet execute(IHandle handle, DataSet dataIn);
}
