package site.diteng.common.make.service;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * Incoming quality check standards.
 */
public interface ISvrTranQC {

    /** The check standard (head QCType_) of a product received on a document of type tb from a supplier. */
    DataSet getStanderdQCType(IHandle handle, String partCode, String tb, String supCode);
}
