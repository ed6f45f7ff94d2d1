package com.sytenix.ord.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;

import site.diteng.common.admin.services.options.corp.DefaultProfitMargin;

/**
 * Share ratio of web orders (TranOC): the part of the price difference that the corp delivering a
 * supplier's web order earns. Share amount = ((retail price - purchase price) * ratio + purchase
 * price) * quantity.
 */
public class TranOCUserProfit {

    /**
     * The ratio that supCorpNo has set, 0.6 when it has set none or no number.
     */
    public static double getProfitMargin(IHandle handle, String supCorpNo) {
        String value = Application.getBean(DefaultProfitMargin.class).getOtherValue(handle, supCorpNo);
        // For example, with retail 100, purchase 60, ratio 0.6 and quantity 2: ((100 - 60) * 0.6 +
        // 60) * 2 = 168.
        return Utils.strToDoubleDef(value, 0.6);
    }
}
