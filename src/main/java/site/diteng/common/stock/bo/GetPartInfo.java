/*
 * Finds one product entity by code through EntityQuery.findOne, using the handle kept from
 * construction, and turns an empty result into PartNotFindException so callers never get null.
 */
package site.diteng.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;

/**
 * Reads products of the corp.
 */
public class GetPartInfo {
    private final IHandle handle;

    public GetPartInfo(IHandle handle) {
        this.handle = handle;
    }

    /** The product partCode; PartNotFindException when there is none. */
    public PartinfoEntity lookup(String partCode) throws PartNotFindException, DataValidateException {
        // A null or empty partCode stops here with DataValidateException, before any query runs.
        DataValidateException.stopRun("商品编号不允许为空！", partCode == null || "".equals(partCode));
        return EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
    }
}
