package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.sign.StockServices;

/**
 * 网单转进货单：the order is shipped by the supplier ProxySupCode_ (供应商代发), so what it ships is received
 * from that supplier at the parts' purchase price.
 */
public class TranOC_toAB extends TranOCDocument {

    public TranOC_toAB(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataException {
        String tbNo = open(dataIn);
        // The receipt is priced from the lines' InUP_ (purchase price), not from the order's
        // prices.
        DataSet tranAB = build(tbNo, "InUP_");
        // This is set after build(), so the proxy supplier replaces whatever supplier build() put
        // in the head.
        tranAB.head().setValue("SupCode_", cdsTranH.getString("ProxySupCode_"));
        return save(StockServices.TAppTranAB.append, tranAB, TBType.AB.name(), "TossPur_");
    }
}
