/*
 * Processes RemoteSyncQueueData messages. execute turns each line into a signed StockData. An
 * UpdateManager then posts them all in one execute call to both StockTotalBook and
 * StockDetailBook, in the month of the head's TBDate_.
 */
package site.diteng.common.stock.queue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;

/**
 * Stock effect of a cloud-warehouse document, applied later: a sale (BC) takes its lines out of stock
 * when done and puts them back when undone; a receipt (AB) the other way round.
 */
@Component
@Description("更新商品库存")
public class QueueUpdatePartStock extends AbstractObjectQueue<RemoteSyncQueueData> {

    @Override
    public Class<RemoteSyncQueueData> getClazz() {
        return RemoteSyncQueueData.class;
    }

    @Override
    public boolean execute(IHandle handle, RemoteSyncQueueData data, MessageProps props) {
        DataSet lines = data.getData();
        // Sign trace: AB gives +1 and any other source -1, and a Cancel flips it. A cancelled AB
        // of 10 thus posts -10, and a cancelled BC of 10 posts +10.
        int sign = data.getSrcTB() == TBType.AB ? 1 : -1;
        if (data.getConsumerType() == RemoteSyncQueueData.ConsumerType.Cancel)
            sign = -sign;
        UpdateManager um = new UpdateManager(handle);
        // Every line takes the head's TBDate_, so a whole message is booked in that single month.
        um.setBookMonth(lines.head().getFastDate("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook());
        lines.first();
        while (lines.fetch()) {
            StockData item = um.add(new StockData());
            item.setDate(lines.head().getFastDate("TBDate_"));
            item.setPartCode(lines.getString("PartCode_"));
            // CWCode_ comes from each line, so one document can move stock in several warehouses.
            item.setCwCode(lines.getString("CWCode_"));
            item.setStock(sign * lines.getDouble("Num_"));
        }
        // A DataException from the books becomes false; any other exception goes up to the caller.
        try {
            um.execute();
        } catch (DataException e) {
            return false;
        }
        return true;
    }
}
