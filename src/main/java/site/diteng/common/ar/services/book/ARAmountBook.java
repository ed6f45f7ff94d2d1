package site.diteng.common.ar.services.book;

import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.services.book.BookTotals;
import site.diteng.common.accounting.services.book.IBook;
import site.diteng.common.ar.services.book.data.ARAmountData;

/** Receivables of each customer by month (table ar_amount). */
public class ARAmountBook implements IBook {

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        if (data instanceof ARAmountData item)
            BookTotals.add("ar_amount", new Object[] { "CorpNo_", handle.getCorpNo(), "YM_", bookMonth, "CusCode_",
                    item.getCusCode(), "Currency_", item.getCurrency() }, new String[] { "AddAmount_", "TaxAmount_" },
                    item.getAddAmount(), item.getTaxAmount());
    }
}
