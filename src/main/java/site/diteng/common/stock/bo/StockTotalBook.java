package site.diteng.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import site.diteng.common.accounting.services.book.IBook;

/** Totals of each product in table PartStock: Stock_ (on hand) and the planning numbers. */
public class StockTotalBook implements IBook {

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        // A zero-stock StockData falls through to the MrpNumStockData test, fails it, and changes
        // nothing.
        if (data instanceof StockData item && item.getStock() != 0)
            add(handle, item.getPartCode(), "Stock_", item.getStock());
        else if (data instanceof MrpNumStockData item) {
            add(handle, item.getPartCode(), "OrdNum_", item.getOrdNum());
            add(handle, item.getPartCode(), "PurNum_", item.getPurNum());
            add(handle, item.getPartCode(), "MakeNum_", item.getMakeNum());
            add(handle, item.getPartCode(), "PlanNum_", item.getPlanNum());
            add(handle, item.getPartCode(), "SurNum_", item.getSurNum());
        }
    }

    private void add(IHandle handle, String partCode, String field, double num) {
        // Zero changes write nothing, so no empty PartStock row is created.
        if (num == 0)
            return;
        // Upsert: the first change of a product creates its row with this field only, and later
        // ones add to it. The field is always one of the literal names above.
        MysqlServer.execute(String.format("insert into PartStock (CorpNo_,Code_,%1$s) values (?,?,?) "
                + "on duplicate key update %1$s=%1$s+values(%1$s)", field), handle.getCorpNo(), partCode, num);
    }

    private boolean updateCostUP;
    private boolean updateInUP;
    private boolean updateLastDate;

    /** Whether receipts also move the products' cost price (done by QueueCostPrice). */
    public StockTotalBook setUpdateCostUP(boolean updateCostUP) {
        this.updateCostUP = updateCostUP;
        return this;
    }

    /** Whether receipts also set the products' last purchase price. */
    public StockTotalBook setUpdateInUP(boolean updateInUP) {
        this.updateInUP = updateInUP;
        return this;
    }

    /** Whether movements also set the products' last in/out date. */
    public StockTotalBook setUpdateLastDate(boolean updateLastDate) {
        this.updateLastDate = updateLastDate;
        return this;
    }
}
