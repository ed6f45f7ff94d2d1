package site.diteng.common.retail.services.book;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import site.diteng.common.accounting.services.book.IBook;
import site.diteng.common.ar.services.book.data.VipAmountData;

/**
 * Spending and refunds of each member card by month (table vipamount): a document adds to the month's
 * AddAmount_ / BackAmount_, and its EndAmount_ and that of every later month move with it; a month's row
 * starts from the end amount of the month before.
 */
public class VipAmountBook implements IBook {

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        // Data of any other type is ignored without error.
        if (!(data instanceof VipAmountData item))
            return;
        String corpNo = handle.getCorpNo();
        // Opens the month's row with InitAmount_ and EndAmount_ both equal to the card's latest
        // earlier EndAmount_, or 0 when the card has none. This must run first, so that both
        // updates below find the month's row.
        MysqlServer.execute("insert ignore into vipamount (CorpNo_,YM_,CardNo_,CusCode_,InitAmount_,EndAmount_) "
                + "select ?,?,?,?,x.End_,x.End_ from (select coalesce((select v.EndAmount_ from vipamount v "
                + "where v.CorpNo_=? and v.CardNo_=? and v.YM_<? order by v.YM_ desc limit 1),0) as End_) x", corpNo,
                bookMonth, item.getCardNo(), item.getCusCode(), corpNo, item.getCardNo(), bookMonth);
        // Adds and refunds accumulate, so several documents in one month sum up.
        MysqlServer.execute("update vipamount set AddAmount_=AddAmount_+?,BackAmount_=BackAmount_+? where CorpNo_=? "
                + "and CardNo_=? and YM_=?", item.getAddAmount(), item.getBackAmount(), corpNo, item.getCardNo(),
                bookMonth);
        // Moves this month and every later month by the net amount. For example, add 100 and
        // refund 30 raise EndAmount_ by 70 from bookMonth on.
        MysqlServer.execute("update vipamount set EndAmount_=EndAmount_+? where CorpNo_=? and CardNo_=? and YM_>=?",
                item.getAddAmount() - item.getBackAmount(), corpNo, item.getCardNo(), bookMonth);
    }
}
