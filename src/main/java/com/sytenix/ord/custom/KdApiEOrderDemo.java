package com.sytenix.ord.custom;

import cn.cerc.db.core.DataSet;

/**
 * The Kdniao electronic waybill service of a corp. This program is not connected to it, so each
 * request answers that.
 */
public class KdApiEOrderDemo {
    private final String corpNo;

    public KdApiEOrderDemo(String corpNo) {
        this.corpNo = corpNo;
    }

    public KdElectronicReturn setData(DataSet dataIn) {
        // Always fails, so the result code is 105 and getOrder() has an empty logistic code.
        return new KdElectronicReturn().setSuccess(false).setReason("快递鸟电子面单接口未接入");
    }
}
