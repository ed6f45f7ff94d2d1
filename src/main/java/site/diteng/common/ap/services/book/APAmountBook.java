package site.diteng.common.ap.services.book;

import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.services.book.BookTotals;
import site.diteng.common.accounting.services.book.IBook;
import site.diteng.common.ap.services.book.data.APAmountData;

/** Payables of each supplier by month (table ap_amount). */
public class APAmountBook implements IBook {

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        if (data instanceof APAmountData item)
            BookTotals.add("ap_amount", new Object[] { "CorpNo_", handle.getCorpNo(), "YM_", bookMonth, "ObjCode_",
                    item.getObjCode(), "Currency_", item.getCurrency() }, new String[] { "AddAmount_", "TaxAmount_" },
                    item.getAddAmount(), item.getTaxAmount());
    }
}
