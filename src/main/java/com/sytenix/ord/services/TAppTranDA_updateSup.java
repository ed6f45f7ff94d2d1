/*
 * Sets the head SupCode_ on each listed order. Orders that are not drafts or do not exist are
 * skipped rather than failing the call, and each head is posted as it is reached.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

/** Changes the supplier (head SupCode_) of the draft purchase orders listed (rows TBNo_). */
public class TAppTranDA_updateSup extends Handle {

    public TAppTranDA_updateSup(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataException {
        String supCode = dataIn.head().getString("SupCode_");
        // Checked once, before any row is touched.
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空！"), "".equals(supCode));
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery head = new MysqlQuery(this);
            head.add("select * from %s", "PurH");
            // Status_ 0 is part of the where clause, so only draft heads are found and changed.
            head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", dataIn.getString("TBNo_")).eq("Status_", 0).build();
            head.open();
            if (head.eof())
                continue;
            head.edit();
            head.setValue("SupCode_", supCode);
            head.post();
        }
        return new DataSet().setOk();
    }
}
