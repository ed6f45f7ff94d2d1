/*
 * A queue consumer: for the one sales order number in each message, it copies PartInfo.CostUP_
 * into every OrdB line of that order in the handle's corp.
 */
package site.diteng.common.cost.queue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.cost.queue.data.QueueCalculateOrdCostUpData;

/** Fills the cost price of each line of a confirmed sales order (OrdB.CostUP_) from the product's cost price. */
@Component
@Description("计算订单成本价")
public class QueueCalculateOrdCostUp extends AbstractObjectQueue<QueueCalculateOrdCostUpData> {

    /**
     * Tells the base queue which class each message's data is read into.
     */
    @Override
    public Class<QueueCalculateOrdCostUpData> getClazz() {
        return QueueCalculateOrdCostUpData.class;
    }

    @Override
    public boolean execute(IHandle handle, QueueCalculateOrdCostUpData data, MessageProps props) {
        // The inner join matches parts by corp and part code, so a line whose part has no PartInfo
        // row keeps its old CostUP_. The corp comes from the handle, not from the message.
        MysqlServer.execute("update OrdB b inner join PartInfo p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_ "
                + "set b.CostUP_=p.CostUP_ where b.CorpNo_=? and b.TBNo_=?", handle.getCorpNo(), data.getTb_no_());
        // Returns true even when no line matched, e.g. for an unknown order number.
        return true;
    }
}
