package site.diteng.common.retail.services.book;

import cn.cerc.db.core.IHandle;
import site.diteng.common.accounting.services.book.BookTotals;
import site.diteng.common.accounting.services.book.IBook;
import site.diteng.common.ar.services.book.data.VipAmountData;

/** Spending and refunds of each member card by month (table vip_amount). */
public class VipAmountBook implements IBook {

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        if (data instanceof VipAmountData item)
            BookTotals.add("vip_amount", new Object[] { "CorpNo_", handle.getCorpNo(), "YM_", bookMonth, "CardNo_",
                    item.getCardNo() }, new String[] { "AddAmount_", "BackAmount_" }, item.getAddAmount(),
                    item.getBackAmount());
    }
}
