/*
 * Posts a month's amounts for one accounting object type into the objtype_amount book; update
 * hands them to BookTotals.add under a key of corp, month, object type and currency.
 */
package site.diteng.common.accounting.services.book;

import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.services.book.BookTotals;
import site.diteng.common.accounting.services.book.IBook;
import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;

/** Amounts (added, given back, tax) of each accounting object type by month (table objtype_amount). */
public class ObjTypeAmountBook implements IBook {

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        // Data of any other type does nothing; the three amounts follow the three column names in
        // the same order.
        if (data instanceof ObjTypeAmountData item)
            BookTotals.add("objtype_amount", new Object[] { "CorpNo_", handle.getCorpNo(), "YM_", bookMonth,
                    "ObjType_", item.getObjType(), "Currency_", item.getCurrency() },
                    new String[] { "AddAmount_", "BackAmount_", "TaxAmount_" }, item.getAddAmount(),
                    item.getBackAmount(), item.getTaxAmount());
    }
}
