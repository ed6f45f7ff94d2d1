/*
 * Queue handler for RemoteSyncQueueData messages. The parent's pushByCumsumer builds each message
 * from the class given by getClazz and queues it to run as the consumer corp. execute hands the
 * handle, data and props unchanged to the QueueUpdatePartStock bean and returns its boolean result
 * as this queue's result.
 */
package site.diteng.common.pur.queue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.queue.MessageProps;
import site.diteng.common.stock.queue.QueueUpdatePartStock;

/** Stock effect of a cloud-warehouse receipt, carried out in the warehouse corp (as QueueUpdatePartStock). */
@Component
@Description("云仓入库同步")
public class QueueAsyncTranIW extends AbstractObjectSyncQueue<RemoteSyncQueueData> {

    @Override
    public Class<RemoteSyncQueueData> getClazz() {
        return RemoteSyncQueueData.class;
    }

    @Override
    public boolean execute(IHandle handle, RemoteSyncQueueData data, MessageProps props) {
        return SpringBean.get(QueueUpdatePartStock.class).execute(handle, data, props);
    }
}
