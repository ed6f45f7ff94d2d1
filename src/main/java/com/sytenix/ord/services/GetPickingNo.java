/*
 * Issues a picking number that restarts at 1 for each day, corp and document type. The last number
 * issued is kept in a picknodate row under that key. The day is fixed as a yyMMdd integer when the
 * object is built, so every build call on one instance counts under that day.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

public class GetPickingNo {
    private String tb;
    private IHandle handle;
    private int currentDate;

    public GetPickingNo(IHandle handle, String tb) {
        this.handle = handle;
        this.tb = tb;
        currentDate = Integer.parseInt(new Datetime().format("yyMMdd"));
    }

    /**
     * @return 返回当天自动递增的拣货单号
     */
    public int build() {
        int pickingNo = 1;
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * From %s", "picknodate");
            ds.add("where CorpNo_='%s' ", handle.getCorpNo());
            ds.add("and Date_=%d and TB_='%s' ", currentDate, tb);
            // The row lock lasts until commit, so concurrent callers for the same key wait rather
            // than read the same counter.
            ds.add("for update");
            ds.open();
            // With no row for the key, a new row starts at 1; otherwise the stored number is
            // raised by one, so 7 becomes 8.
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", handle.getCorpNo());
                ds.setValue("TB_", tb);
                ds.setValue("Date_", currentDate);
            } else {
                pickingNo = ds.getInt("PickingNo_") + 1;
                ds.edit();
            }
            ds.setValue("PickingNo_", pickingNo);
            ds.post();
            tx.commit();
        }
        return pickingNo;
    }
}
