package site.diteng.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Stock totals of a product (table PartStock). */
public class GetStockTotal {

    /** Stock on hand. */
    public static double getStockNum(IHandle handle, String corpNo, String partCode) {
        return read(handle, corpNo, partCode, "Stock_");
    }

    /** Available stock: on hand less what is ordered and not yet shipped. */
    public static double getAvaiNum(IHandle handle, String corpNo, String partCode) {
        // Two separate reads: Stock_ 8 with OrdNum_ 10 gives -2, and a missing row gives 0.
        return read(handle, corpNo, partCode, "Stock_") - read(handle, corpNo, partCode, "OrdNum_");
    }

    /**
     * Unlike GetStockDetail, the corp comes from the argument, not from the handle, so another
     * corp's totals can be read.
     */
    private static double read(IHandle handle, String corpNo, String partCode, String field) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s from %s", field, "PartStock");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", partCode).build();
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble(field);
    }
}
