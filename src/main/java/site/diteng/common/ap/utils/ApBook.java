package site.diteng.common.ap.utils;

import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.utils.BillTools;

/** Payables helpers. */
public class ApBook {

    /** How the payment voucher (CP) of the receipt tbNo was made: carried over when it is of an earlier month. */
    public static CreateBillEnum verifyCP(IHandle handle, String billNo, String tbNo, boolean fullPaid,
            String supCode) {
        // The answer is what BillTools.createType gives for kind CP and tbNo.
        return BillTools.createType(handle, "CP", tbNo);
    }
}
