/*
 * Adds a document's sales amount and tax to the as_amount row of the corp, month, object type and
 * currency, which BookTotals.add takes as the key.
 */
package site.diteng.common.ar.services.book;

import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.services.book.BookTotals;
import site.diteng.common.accounting.services.book.IBook;
import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;

/** Sales amounts of each accounting object by month (table as_amount). */
public class ASAmountBook implements IBook {

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        // Data of any other class is ignored without error.
        if (data instanceof ObjTypeAmountData item)
            BookTotals.add("as_amount", new Object[] { "CorpNo_", handle.getCorpNo(), "YM_", bookMonth, "ObjType_",
                    item.getObjType(), "Currency_", item.getCurrency() }, new String[] { "AddAmount_", "TaxAmount_" },
                    item.getAddAmount(), item.getTaxAmount());
    }
}
