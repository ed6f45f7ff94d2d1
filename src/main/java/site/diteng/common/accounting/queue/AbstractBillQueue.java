package site.diteng.common.accounting.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.tool.SimpleMessage;
import cn.cerc.mis.queue.AbstractDataRowQueue;

/**
 * Receivable / payable bills raised from documents, in table t_arap_bill (kind AR: receivable, CR:
 * receipt voucher, AP: payable, CP: payment voucher). A message is the document's head; create queues
 * write the bill of the document, cancel queues remove it.
 */
public abstract class AbstractBillQueue extends AbstractDataRowQueue {

    /** AR, CR, AP or CP. */
    protected abstract String kind();

    /** True: the queue removes the document's bill; false: it writes it. */
    protected abstract boolean cancel();

    @Override
    public StateMessage execute(IHandle handle, DataRow head, MessageProps props) {
        String tbNo = head.getString("TBNo_");
        // Runs for both create and cancel. A create that runs again replaces the document's bill
        // instead of adding a second one.
        MysqlServer.execute("delete from t_arap_bill where CorpNo_=? and Kind_=? and SrcNo_=?", handle.getCorpNo(),
                kind(), tbNo);
        if (!cancel()) {
            // Kinds ending in R (AR, CR) bill the customer; AP and CP bill the supplier.
            String objCode = kind().endsWith("R") ? head.getString("CusCode_") : head.getString("SupCode_");
            // The amount is the head's TOriAmount_ in its Currency_, recorded under the handle's
            // user.
            MysqlServer.execute("insert into t_arap_bill (CorpNo_,Kind_,SrcNo_,ObjCode_,Currency_,Amount_,AppUser_,"
                    + "AppDate_) values (?,?,?,?,?,?,?,?)", handle.getCorpNo(), kind(), tbNo, objCode,
                    head.getString("Currency_"), head.getDouble("TOriAmount_"), handle.getUserCode(),
                    new Datetime().asTimestamp());
        }
        return SimpleMessage.ok();
    }
}
