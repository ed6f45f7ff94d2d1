package site.diteng.common.accounting.utils;

import cn.cerc.db.core.IHandle;

/** Finance helpers. */
public class FinanceTools {

    /** What the customer owes at present in the currency. */
    public static double getAREndAmount(IHandle handle, String cusCode, String currency) {
        // The same as BillTools.arEndAmount.
        return BillTools.arEndAmount(handle, cusCode, currency);
    }

    /**
     * Deletes the fund ledger entries of a document; true when none are left. This program keeps no
     * fund ledger (no document writes one), so there is never anything to delete.
     */
    public static boolean deleteAccBook(IHandle handle, String tbNo) {
        // Always true.
        return true;
    }
}
