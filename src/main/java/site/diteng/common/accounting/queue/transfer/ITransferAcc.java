package site.diteng.common.accounting.queue.transfer;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import site.diteng.common.admin.other.TBType;

/** Transfer of documents of a type to the accounts (vouchers): tells whether a document was transferred. */
public interface ITransferAcc {

    /**
     * Both defaults say "not transferred"; a type's bean overrides what applies to it.
     */
    default boolean isToAccAR(IHandle handle, String tbNo) {
        return false;
    }

    default boolean isToAccAP(IHandle handle, String tbNo) {
        return false;
    }

    /** The transfer bean of the document type (bean "TransferAcc" + type), or null when none is installed. */
    static ITransferAcc getBean(TBType tb) {
        // For type BC the name looked up is "transferAccBC", starting lower case.
        String name = "transferAcc" + tb.name();
        var context = SpringBean.context();
        // Checked first because Spring's getBean throws for a missing bean. Callers must handle
        // null.
        return context.containsBean(name) ? context.getBean(name, ITransferAcc.class) : null;
    }
}
