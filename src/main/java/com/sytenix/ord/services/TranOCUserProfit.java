package com.sytenix.ord.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Share ratios of web orders (TranOC): a supplier sets, per downstream corp that delivers its web
 * orders, the ratio of the price difference that corp earns. Share amount = ((retail price -
 * purchase price) * ratio + purchase price) * quantity.
 */
public class TranOCUserProfit {
    /** Ratio used when the supplier has set none for the corp */
    public static final double DEFAULT_MARGIN = 0.6;

    /**
     * Share ratio of the signed-in corp for the web orders of supCorpNo.
     */
    public static double getProfitMargin(IHandle handle, String supCorpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Margin_ from %s", "TranOCUserProfit");
        query.addWhere().eq("CorpNo_", supCorpNo).eq("UserCorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        return query.eof() ? DEFAULT_MARGIN : query.getDouble("Margin_");
    }
}
