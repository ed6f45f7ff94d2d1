package site.diteng.common.ar.utils;

import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.utils.BillTools;

/** Receivables helpers. */
public class ArBook {

    /** How the receipt voucher (CR) of the sale tbNo was made: carried over when it is of an earlier month. */
    public static CreateBillEnum verifyCR(IHandle handle, String billNo, String tbNo, boolean fullPaid,
            String cusCode) {
        // The type depends only on kind CR and the document tbNo.
        return BillTools.createType(handle, "CR", tbNo);
    }
}
