/*
 * Loads the product codes of the order's lines once, then checks each requested code against them
 * with locate. It stops at the first product not found. An empty list always passes, and an order
 * without lines refuses any product.
 */
package site.diteng.common.make.utils;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

/** Manufacturing helpers. */
public class ManufactureTools {

    /** Refuses products not on the order ordNo (the order the purchase is made for). */
    public static void checkManageNo(IHandle handle, String ordNo, List<String> partCodes)
            throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select PartCode_ from %s", "OrdB");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", ordNo).build();
        query.openReadonly();
        for (String partCode : partCodes)
            DataValidateException.stopRun(String.format(Lang.as("商品 %s 不在订单 %s 中！"), partCode, ordNo),
                    !query.locate("PartCode_", partCode));
    }
}
