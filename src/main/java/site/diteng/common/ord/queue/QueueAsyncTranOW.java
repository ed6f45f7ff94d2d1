package site.diteng.common.ord.queue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.client.ServiceSign;
import site.diteng.common.pur.queue.AbstractObjectSyncQueue;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.sign.CsmServices;

/**
 * The cloud warehouse's outbound entrust (OW) of a sale, carried out in the warehouse corp: a done
 * sale confirms it (status 1), an undone sale cancels it (status -1); the message holds its head
 * (origin_no_, corp_no_, net_corp_no_...).
 */
@Component
@Description("云仓出库同步")
public class QueueAsyncTranOW extends AbstractObjectSyncQueue<RemoteSyncQueueData> {

    @Override
    public Class<RemoteSyncQueueData> getClazz() {
        return RemoteSyncQueueData.class;
    }

    @Override
    public boolean execute(IHandle handle, RemoteSyncQueueData data, MessageProps props) {
        DataRow headIn = new DataRow();
        // The values are copied into a new row, so setting status_ does not change the message's
        // own head.
        headIn.copyValues(data.getData().head());
        // Only a Cancel consumer type gives -1. Every other type confirms with 1.
        headIn.setValue("status_",
                data.getConsumerType() == RemoteSyncQueueData.ConsumerType.Cancel ? -1 : 1);
        ServiceSign svr = CsmServices.SvrTranOW.updateStatus.callLocal(handle, headIn);
        // The service's result is returned as the outcome of handling the message.
        return svr.isOk();
    }
}
