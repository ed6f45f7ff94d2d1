package site.diteng.common.ap.services.book;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;
import site.diteng.common.accounting.services.book.IBook;
import site.diteng.common.ap.services.book.data.APAmountData;

/**
 * Payables to each supplier by month (table ARAPamount, TB_ AP, one row per object and month): a document of the month adds to
 * the month's AddAmount_ / BackAmount_ (returns), and its EndAmount_ and that of every later month move with it; a month's row
 * starts from the end amount of the month before.
 */
public class APAmountBook implements IBook {

    @Override
    public void update(IHandle handle, String bookMonth, Object data) {
        // Data of any other type is ignored.
        if (!(data instanceof APAmountData item))
            return;
        String corpNo = handle.getCorpNo();
        // Makes sure the month's row exists before the updates below: insert ignore keeps an
        // existing row, and a new one starts with InitAmount_ and EndAmount_ at the latest earlier
        // month's EndAmount_, or 0 when there is none.
        MysqlServer.execute("insert ignore into ARAPamount (CorpNo_,TB_,YM_,ObjCode_,Currency_,InitAmount_,EndAmount_) "
                + "select ?,?,?,?,?,x.End_,x.End_ from (select coalesce((select a.EndAmount_ from ARAPamount a "
                + "where a.CorpNo_=? and a.TB_=? and a.ObjCode_=? and a.YM_<? order by a.YM_ desc limit 1),0) as End_) x",
                corpNo, "AP", bookMonth, item.getObjCode(), item.getCurrency(), corpNo, "AP", item.getObjCode(), bookMonth);
        // Net change of the balance: added 100 and returned 30 give 70.
        double amount = item.getAddAmount() - item.getBackAmount();
        MysqlServer.execute("update ARAPamount set AddAmount_=AddAmount_+?,BackAmount_=BackAmount_+?,TaxAmount_=TaxAmount_+? "
                + "where CorpNo_=? and TB_=? and ObjCode_=? and YM_=?", item.getAddAmount(), item.getBackAmount(),
                item.getTaxAmount(), corpNo, "AP", item.getObjCode(), bookMonth);
        // The net change moves EndAmount_ of this month and every later month, so later openings
        // stay consistent.
        MysqlServer.execute("update ARAPamount set EndAmount_=EndAmount_+? where CorpNo_=? and TB_=? and ObjCode_=? "
                + "and YM_>=?", amount, corpNo, "AP", item.getObjCode(), bookMonth);
    }
}
