/*
 * Turns an opened web order into a retail document. The order's customer code is checked first;
 * the document is then built with OriUP_, given the head's customer, card and contact fields, and
 * saved through TAppTranBE.append.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.sign.TradeServices;

/** 网单转零售单：a retail order (IsBE_) received by its customer becomes a retail sale at the order's prices. */
public class TranOC_toBE extends TranOCDocument {

    public TranOC_toBE(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws CusNotFindException, DataValidateException {
        String tbNo = open(dataIn);
        String cusCode = cdsTranH.getString("CusCode_");
        // An empty customer code skips the lookup, so an order without a customer still converts.
        // A non-empty code that CusInfoEntity does not hold stops the conversion before anything
        // is built.
        if (!"".equals(cusCode) && EntityQuery.findOne(handle, CusInfoEntity.class, cusCode).isEmpty())
            throw new CusNotFindException(cusCode);
        DataSet tranBE = build(tbNo, "OriUP_");
        tranBE.head().setValue("CusCode_", cusCode);
        tranBE.head().setValue("CardNo_", cdsTranH.getString("CardNo_"));
        tranBE.head().setValue("Address_", cdsTranH.getString("Address_"));
        tranBE.head().setValue("Contact_", cdsTranH.getString("Contact_"));
        tranBE.head().setValue("Mobile_", cdsTranH.getString("Mobile_"));
        return save(TradeServices.TAppTranBE.append, tranBE, TBType.BE.name(), "TossSal_");
    }
}
