/*
 * Turns an opened web order into a sales document. The inherited steps open the order and build
 * the document from its lines with OriUP_. The customer and delivery fields are then copied from
 * the order head, and the document is handed to TAppTranBC.append.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.sign.TradeServices;

/** 网单转销售单：what the customer CusCode_ received is sold to it at the order's prices. */
public class TranOC_toBC extends TranOCDocument {

    public TranOC_toBC(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataException {
        String tbNo = open(dataIn);
        DataSet tranBC = build(tbNo, "OriUP_");
        tranBC.head().setValue("CusCode_", cdsTranH.getString("CusCode_"));
        // The receiver RecCode_ is set to the same customer as CusCode_, since the order head
        // supplies only the one customer code.
        tranBC.head().setValue("RecCode_", cdsTranH.getString("CusCode_"));
        tranBC.head().setValue("Address_", cdsTranH.getString("Address_"));
        tranBC.head().setValue("Contact_", cdsTranH.getString("Contact_"));
        tranBC.head().setValue("Mobile_", cdsTranH.getString("Mobile_"));
        return save(TradeServices.TAppTranBC.append, tranBC, TBType.BC.name(), "TossSal_");
    }
}
