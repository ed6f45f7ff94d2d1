package site.diteng.common.ord.queue;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.diteng.common.ord.queue.data.ChangeOrdEntity;

/**
 * Keeps the dashboard's count of open (owed) sales orders: the cached count (table kanbancache, code =
 * this class's simple name) moves by each change; without a cached count there is nothing to move.
 */
@Component
@Description("欠货订单")
public class QueueChangeOrd extends AbstractObjectQueue<ChangeOrdEntity> {

    public String getTypeName() {
        return "欠货订单";
    }

    @Override
    public Class<ChangeOrdEntity> getClazz() {
        return ChangeOrdEntity.class;
    }

    @Override
    public boolean execute(IHandle handle, ChangeOrdEntity data, MessageProps props) {
        // If the corp has no cached row, nothing is updated. With Num_ 5 and a num of -1, Num_
        // becomes 4.
        MysqlServer.execute("update kanbancache set Num_=Num_+? where CorpNo_=? and Code_=?", data.getNum(),
                handle.getCorpNo(), getClass().getSimpleName());
        // Returns true even when no row matched.
        return true;
    }
}
