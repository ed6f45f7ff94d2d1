package site.diteng.common.make.service;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageGroup;

/**
 * Background MRP of a production order (headIn: TBNo_): autoMRP gives the message group to start. The
 * MRP steps belong to the manufacturing module, which this program does not hold, so the group is empty.
 */
@Component
public class CallMakePlanAutoMRP {

    /**
     * The group only carries the name '自动MRP ' plus TBNo_. No message is added to it here.
     */
    public MessageGroup autoMRP(IHandle handle, DataRow headIn) {
        return new MessageGroup(handle, "自动MRP " + headIn.getString("TBNo_"));
    }
}
