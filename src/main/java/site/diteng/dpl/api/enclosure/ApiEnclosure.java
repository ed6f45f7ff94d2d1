/*
 * Declares the attachment services, which list, add and delete a waybill's attachments.
 */
package site.diteng.dpl.api.enclosure;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** Attachments of waybills. */
public interface ApiEnclosure {

    DataSet authSearch(IHandle handle, DataSet dataIn);

    DataSet saveBatchData(IHandle handle, DataSet dataIn);

    DataSet delete(IHandle handle, DataSet dataIn);
}
