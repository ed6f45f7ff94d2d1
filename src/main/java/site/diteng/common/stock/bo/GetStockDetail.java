package site.diteng.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Stock of a product in a warehouse: Stock_ of its latest month up to this one in table StockNum
 * (StockDetailBook), and what of it confirmed orders do not yet hold.
 */
public class GetStockDetail {

    public static double getStockNum(IHandle handle, String partCode, String cwCode) {
        return read(handle, partCode, cwCode, "Stock_");
    }

    /** Stock on hand less the quantity of confirmed order lines of the warehouse still to ship. */
    public static double getAvaiNum(IHandle handle, String partCode, String cwCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(Num_-OutNum_) as OrdNum_ from %s", "OrdB");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).eq("CWCode_", cwCode)
                .eq("Final_", true).lt("Finish_", 2).build();
        query.add("and OutNum_<Num_");
        query.openReadonly();
        return read(handle, partCode, cwCode, "Stock_") - query.getDouble("OrdNum_");
    }

    private static double read(IHandle handle, String partCode, String cwCode, String field) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s from %s", field, "StockNum");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).eq("CWCode_", cwCode)
                .lte("YM_", new Datetime().getYearMonth()).build();
        query.add("order by YM_ desc");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble(field);
    }
}
