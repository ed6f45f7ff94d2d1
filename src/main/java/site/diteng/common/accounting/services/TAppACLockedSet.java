package site.diteng.common.accounting.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

/** Closed accounting months (table ac_locked_month): documents of a closed month may not change. */
public class TAppACLockedSet {

    public static void checkBusinessColse(IHandle handle, String yearMonth) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select YM_ from %s", "ac_locked_month");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", yearMonth).build();
        query.openReadonly();
        // Any row for the company and month means it is closed, and the change is stopped. The
        // month must match the stored YM_ text exactly.
        DataValidateException.stopRun(String.format(Lang.as("%s 月份已经关账，不允许变更单据！"), yearMonth), !query.eof());
    }

    /** Marks the month as having documents that changed its books (locked: needs the month to be closed again). */
    public static void UpdateLockStatus(IHandle handle, String yearMonth, boolean changed) {
        // Needs a unique key covering company and month. Later calls overwrite Changed_, so
        // passing false clears the mark.
        cn.cerc.db.mysql.MysqlServer.execute("insert into ac_month_changed (CorpNo_,YM_,Changed_) values (?,?,?) "
                + "on duplicate key update Changed_=values(Changed_)", handle.getCorpNo(), yearMonth, changed);
    }
}
