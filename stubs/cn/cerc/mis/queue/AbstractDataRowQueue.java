// Stand-in for the framework's DataRow queue (cn.cerc.mis.queue.AbstractDataRowQueue): a message is a
// DataRow stored as JSON. It runs as the corp and user named in its fields corp_no_ and user_code_ when
// it carries them (a sync message for another corp), else as the ones that pushed it.
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.queue.AbstractQueue;
import cn.cerc.db.queue.MessageProps;

public abstract class AbstractDataRowQueue extends AbstractQueue {

    public abstract StateMessage execute(IHandle handle, DataRow data, MessageProps props);

    /** Stores head as a message of this queue (pushed by handle) and returns its id. */
    public String pushToLocal(IHandle handle, DataRow head) {
        return push(handle, head.json());
    }

    public String append(IHandle handle, DataRow head) {
        return pushToLocal(handle, head);
    }

    @Override
    public IHandle createHandle(String corpNo, String userCode, String message) {
        DataRow row = new DataRow().setJson(message);
        if (row.hasValue("corp_no_") && row.hasValue("user_code_"))
            return super.createHandle(row.getString("corp_no_"), row.getString("user_code_"), message);
        return super.createHandle(corpNo, userCode, message);
    }

    @Override
    public StateMessage consume(IHandle handle, String message, MessageProps props) {
        return execute(handle, new DataRow().setJson(message), props);
    }
}
