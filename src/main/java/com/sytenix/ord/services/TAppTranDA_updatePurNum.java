/*
 * For each input row it checks that the order's PurH head is a draft, finds line It_ in PurB, and
 * rewrites Num_, Num1_ and OriAmount_ from the new quantity. All rows share one transaction, so a
 * non-draft order anywhere in the batch stops everything before the commit.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;

/** Changes the quantity of lines (rows TBNo_, It_, Num_) of draft purchase orders; the amounts follow. */
public class TAppTranDA_updatePurNum extends Handle {

    public TAppTranDA_updatePurNum(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(this)) {
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                MysqlQuery head = new MysqlQuery(this);
                head.add("select Status_ from %s", "PurH");
                head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
                head.openReadonly();
                // The draft check runs for every row, so one confirmed or unknown order fails the
                // whole batch.
                DataValidateException.stopRun(String.format(Lang.as("采购单 %s 不是草稿，不允许修改！"), tbNo),
                        head.eof() || head.getInt("Status_") != 0);
                MysqlQuery line = new MysqlQuery(this);
                line.add("select * from %s", "PurB");
                line.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("It_", dataIn.getInt("It_")).build();
                line.open();
                // A line number that does not exist is skipped without error.
                if (line.eof())
                    continue;
                double num = dataIn.getDouble("Num_");
                line.edit();
                line.setValue("Num_", num);
                // Num1_ is the pack count, Num_ divided by Rate1_, and a Rate1_ of 0 keeps the
                // quantity as it is. Example: 24 at rate 12 gives 2.
                line.setValue("Num1_", line.getDouble("Rate1_") == 0 ? num : num / line.getDouble("Rate1_"));
                // The amount uses the new quantity with the line's stored OriUP_.
                line.setValue("OriAmount_", Utils.roundTo(num * line.getDouble("OriUP_"), -2));
                line.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
