package site.diteng.dpl.api.camera;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** Photos taken by drivers with the watermark camera. */
public interface ApiWatermarkCamera {

    /**
     * The same search, taking either a head row or a whole data set.
     */
    DataSet search(IHandle handle, DataRow headIn);

    DataSet search(IHandle handle, DataSet dataIn);
}
