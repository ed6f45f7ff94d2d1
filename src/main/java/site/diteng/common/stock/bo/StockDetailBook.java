package site.diteng.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import site.diteng.common.accounting.services.book.IBook;

/**
 * Month-end stock of each product in each warehouse (table StockNum, one row per month): a movement
 * changes the month it belongs to and every later month; a month's row starts from the one before.
 */
public class StockDetailBook implements IBook {
    private boolean enableCWAccessCheck;

    /** Whether users may only move stock in warehouses granted to them (no grants are kept here). */
    public StockDetailBook setEnableCWAccessCheck(boolean enableCWAccessCheck) {
        this.enableCWAccessCheck = enableCWAccessCheck;
        return this;
    }

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        // Anything other than StockData, and a zero change, leaves StockNum untouched.
        if (!(data instanceof StockData item) || item.getStock() == 0)
            return;
        String corpNo = handle.getCorpNo();
        // Ensure the month's row, seeded from the latest earlier month or 0; insert ignore leaves
        // an existing row as it is.
        MysqlServer.execute("insert ignore into StockNum (CorpNo_,YM_,CWCode_,PartCode_,Stock_) select ?,?,?,?,"
                + "coalesce((select s.Stock_ from StockNum s where s.CorpNo_=? and s.CWCode_=? and s.PartCode_=? "
                + "and s.YM_<? order by s.YM_ desc limit 1),0)", corpNo, bookMonth, item.getCwCode(),
                item.getPartCode(), corpNo, item.getCwCode(), item.getPartCode(), bookMonth);
        // Add the change to this and every later existing month. This must come after the insert,
        // or a new row would be seeded without it.
        MysqlServer.execute("update StockNum set Stock_=Stock_+? where CorpNo_=? and CWCode_=? and PartCode_=? "
                + "and YM_>=?", item.getStock(), corpNo, item.getCwCode(), item.getPartCode(), bookMonth);
    }
}
