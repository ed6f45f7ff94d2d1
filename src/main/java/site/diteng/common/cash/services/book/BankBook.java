/*
 * Posts bank movements into the monthly totals of table bank_amount through BookTotals, with one
 * row per corp, month and bank code.
 */
package site.diteng.common.cash.services.book;

import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.services.book.BookTotals;
import site.diteng.common.accounting.services.book.IBook;
import site.diteng.common.cash.services.book.data.BankData;

/** Money in and out of each bank account by month (table bank_amount). */
public class BankBook implements IBook {

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        // Any data other than BankData is ignored. The row key uses the caller's bookMonth, not
        // BankData's date, and InAmount_ and OutAmount_ take the two amounts in that order.
        if (data instanceof BankData item)
            BookTotals.add("bank_amount", new Object[] { "CorpNo_", handle.getCorpNo(), "YM_", bookMonth, "BankCode_",
                    item.getBankCode() }, new String[] { "InAmount_", "OutAmount_" }, item.getInAmount(),
                    item.getOutAmount());
    }
}
