package site.diteng.common.stock.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.queue.QueueItem;
import cn.cerc.db.tool.SimpleMessage;
import cn.cerc.mis.queue.AbstractDataRowQueue;

/**
 * Recalculation of month-end stock after a document of an earlier month changed (message: TBNo_).
 * StockDetailBook already carries each movement into every later month, so no month is left to fix.
 */
@Component
@Description("单据库存回算")
public class QueueAutoTBCalStock extends AbstractDataRowQueue {

    /**
     * The row travels as its JSON text on this queue.
     */
    public QueueItem getToLocal(IHandle handle, DataRow data) {
        return new QueueItem(this, data.json());
    }

    @Override
    public StateMessage execute(IHandle handle, DataRow data, MessageProps props) {
        // There is nothing left to recalculate (see the type comment). Answering ok keeps the
        // message from failing.
        return SimpleMessage.ok();
    }
}
