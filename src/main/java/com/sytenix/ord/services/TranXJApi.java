/*
 * Answers the ApiTranXJ calls by passing each one, with handle and input unchanged, to the
 * SvrTranXJ bean and returning its result as is.
 */
package com.sytenix.ord.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import site.diteng.trade.api.ApiTranXJ;

/** The price inquiries this corp answers to its suppliers: the calls of SvrTranXJ. */
@Component
public class TranXJApi implements ApiTranXJ {

    @Override
    public DataSet search(IHandle handle, DataRow headIn) {
        // The bean is looked up on every call rather than held in a field, so each call uses the
        // SvrTranXJ instance Spring gives at that moment.
        return SpringBean.get(SvrTranXJ.class).search(handle, headIn);
    }

    @Override
    public DataSet downloadSupXJ(IHandle handle, DataRow headIn) {
        return SpringBean.get(SvrTranXJ.class).downloadSupXJ(handle, headIn);
    }

    @Override
    public DataSet modifySupXJ(IHandle handle, DataSet dataIn) {
        return SpringBean.get(SvrTranXJ.class).modifySupXJ(handle, dataIn);
    }

    @Override
    public DataSet updateSupXJ_status(IHandle handle, DataRow headIn) {
        return SpringBean.get(SvrTranXJ.class).updateSupXJ_status(handle, headIn);
    }
}
