/*
 * Appends one row per call to stock_num_log, stamping the handle's corp and user and the current
 * time.
 */
package site.diteng.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

/** The log of stock movements (table stock_num_log): document, date, product, warehouse, quantity. */
public class StockNumLogAppend {

    public void append(IHandle handle, String tbNo, FastDate tbDate, String partCode, String cwCode, double num,
            int type) {
        // Nothing merges duplicates, so two calls for one document log two rows. tbDate must not
        // be null.
        MysqlServer.execute("insert into stock_num_log (CorpNo_,TBNo_,TBDate_,PartCode_,CWCode_,Num_,Type_,AppUser_,"
                + "AppDate_) values (?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), tbNo, tbDate.getDate(), partCode,
                cwCode, num, type, handle.getUserCode(), new Datetime().asTimestamp());
    }
}
