/*
 * Runs inside one transaction. It checks that the PurH head is a draft, then reads the PurB lines
 * in It_ order and totals Num_ and Num1_ for each product and price, keyed on the group's first
 * line. A second pass rewrites each kept line with its group totals and amount and deletes every
 * other line. Nothing is committed unless the whole pass finishes.
 */
package com.sytenix.ord.services;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;

/** Merges the lines of one product at one price in a draft purchase order (head TBNo_) into its first line. */
public class TAppTranDA_mergeDetail extends Handle {

    public TAppTranDA_mergeDetail(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        // Only the commit at the end makes the changes lasting, so an exception part way through
        // does not leave a half-merged order.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery head = new MysqlQuery(this);
            head.add("select Status_ from %s", "PurH");
            head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            head.openReadonly();
            // eof covers an unknown number; Status_ 0 is the only status allowed to merge.
            DataValidateException.stopRun(Lang.as("只有草稿状态的采购单才可以合并明细！"),
                    head.eof() || head.getInt("Status_") != 0);
            MysqlQuery lines = new MysqlQuery(this);
            lines.add("select * from %s", "PurB");
            lines.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            lines.add("order by It_");
            // Opened editable because lines are both updated and deleted in the second pass.
            lines.open();
            Map<String, Integer> first = new HashMap<>();
            Map<Integer, Double> sums = new HashMap<>();
            Map<Integer, Double> packs = new HashMap<>();
            for (DataRow row : lines.records()) {
                // The key joins the code and the price with a backquote, so the same product at
                // two prices stays as two lines. Example key: "P01`12.5".
                String key = row.getString("PartCode_") + "`" + row.getDouble("OriUP_");
                // Lines arrive sorted by It_, so putIfAbsent keeps the lowest It_ of each group as
                // the line that survives.
                first.putIfAbsent(key, row.getInt("It_"));
                // sums and packs are keyed by the surviving line's It_, so their key sets are
                // exactly the lines to keep.
                sums.merge(first.get(key), row.getDouble("Num_"), Double::sum);
                packs.merge(first.get(key), row.getDouble("Num1_"), Double::sum);
            }
            lines.first();
            while (!lines.eof()) {
                int it = lines.getInt("It_");
                // A line whose It_ is not a key is a later duplicate. The loop continues without
                // next() because it relies on delete to leave the cursor on the following row.
                if (!sums.containsKey(it)) {
                    lines.delete();
                    continue;
                }
                lines.edit();
                lines.setValue("Num_", sums.get(it));
                lines.setValue("Num1_", packs.get(it));
                lines.setValue("OriAmount_", Utils.roundTo(sums.get(it) * lines.getDouble("OriUP_"), -2));
                lines.post();
                lines.next();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
