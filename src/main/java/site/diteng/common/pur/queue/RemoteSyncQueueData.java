/*
 * Message that carries a source document type, a data set and a finish-or-cancel flag. Each setter
 * returns this, so a filler can chain the calls.
 */
package site.diteng.common.pur.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.queue.CustomMessageData;
import site.diteng.common.admin.other.TBType;

/** Lines of a document (with TBDate_ in the head) whose stock effect is passed on; consumerType: done or undone. */
public class RemoteSyncQueueData extends CustomMessageData {

    public enum ConsumerType {
        Finish,
        Cancel
    }

    private TBType srcTB;
    /**
     * The DataSet is held as JSON text: setData stores data.json(), and each getData() parses it
     * into a new DataSet, so changes to a returned set are lost unless they are set back.
     */
    private String data;
    private ConsumerType consumerType;

    public TBType getSrcTB() {
        return srcTB;
    }

    public RemoteSyncQueueData setSrcTB(TBType srcTB) {
        this.srcTB = srcTB;
        return this;
    }

    public DataSet getData() {
        return new DataSet().setJson(data);
    }

    /**
     * data must not be null, because json() is called on it.
     */
    public RemoteSyncQueueData setData(DataSet data) {
        this.data = data.json();
        return this;
    }

    public ConsumerType getConsumerType() {
        return consumerType;
    }

    public RemoteSyncQueueData setConsumerType(ConsumerType consumerType) {
        this.consumerType = consumerType;
        return this;
    }
}
