package site.diteng.common.accounting.utils;

import cn.cerc.db.core.IHandle;

/** Finance helpers. */
public class FinanceTools {

    /** What the customer owes at present in the currency. */
    public static double getAREndAmount(IHandle handle, String cusCode, String currency) {
        return BillTools.arEndAmount(handle, cusCode, currency);
    }
}
