/*
 * Consumes queued CheckPartMRPData messages, each naming a product and the document it came from.
 * execute builds a GetMrpNum for the handle, looks the product up and takes its balance; a
 * negative balance adds a line to the three-month history.
 */
package site.diteng.common.stock.queue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.stock.bo.GetMrpNum;
import site.diteng.common.stock.queue.data.CheckPartMRPData;

/** Checks whether a product will fall short (planning balance below 0) and logs it when so. */
@Component
@Description("MRP欠料检查")
public class QueueCheckPartMRPNum extends AbstractObjectQueue<CheckPartMRPData> {

    @Override
    public Class<CheckPartMRPData> getClazz() {
        return CheckPartMRPData.class;
    }

    @Override
    public boolean execute(IHandle handle, CheckPartMRPData data, MessageProps props) {
        GetMrpNum mrp = new GetMrpNum(handle);
        double balance = mrp.getBalanceNum(mrp.lookup(data.getPartCode()));
        // Example: a balance of -5 logs the shortage as 5.0, since -balance is a double formatted
        // with %s.
        if (balance < 0)
            HistoryLevel.Month3.append(handle, String.format("%s 商品 %s 欠料 %s", data.getTbNo(), data.getPartCode(),
                    -balance));
        // A shortage only adds a log line; the result is true either way.
        return true;
    }
}
