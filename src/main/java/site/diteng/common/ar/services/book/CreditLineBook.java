/*
 * Adds each CreditLineData amount to the customer's cus_credit_line total through BookTotals.add,
 * keyed by corp and customer, so the book month is not part of the key.
 */
package site.diteng.common.ar.services.book;

import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.services.book.BookTotals;
import site.diteng.common.accounting.services.book.IBook;
import site.diteng.common.ar.services.book.data.CreditLineData;

/** Credit each customer uses (table cus_credit_line); checkCusAllowAmount: the sale must fit the customer's limit. */
public class CreditLineBook implements IBook {
    /**
     * Held for callers to read through isCheckCusAllowAmount; update does not consult it.
     */
    private boolean checkCusAllowAmount;

    /**
     * Returns this, so the flag can be set in the same expression as the construction.
     */
    public CreditLineBook setCheckCusAllowAmount(boolean checkCusAllowAmount) {
        this.checkCusAllowAmount = checkCusAllowAmount;
        return this;
    }

    public boolean isCheckCusAllowAmount() {
        return checkCusAllowAmount;
    }

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        // Data of any other class is ignored without error.
        if (data instanceof CreditLineData item)
            BookTotals.add("cus_credit_line", new Object[] { "CorpNo_", handle.getCorpNo(), "CusCode_",
                    item.getCusCode() }, new String[] { "Amount_" }, item.getAmount());
    }
}
