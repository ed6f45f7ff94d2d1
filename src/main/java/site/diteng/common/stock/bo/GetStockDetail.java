package site.diteng.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Stock of a product in a warehouse (table StockNum: Stock_ on hand, AvaiNum_ available).
 */
public class GetStockDetail {

    /**
     * Reads one warehouse, always for the handle's corp.
     */
    public static double getStockNum(IHandle handle, String partCode, String cwCode) {
        return read(handle, partCode, cwCode, "Stock_");
    }

    public static double getAvaiNum(IHandle handle, String partCode, String cwCode) {
        return read(handle, partCode, cwCode, "AvaiNum_");
    }

    private static double read(IHandle handle, String partCode, String cwCode, String field) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s from %s", field, "StockNum");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).eq("CWCode_", cwCode).build();
        query.openReadonly();
        // No row reads as 0, so a product never stocked in the warehouse looks the same as an
        // empty one.
        return query.eof() ? 0 : query.getDouble(field);
    }
}
