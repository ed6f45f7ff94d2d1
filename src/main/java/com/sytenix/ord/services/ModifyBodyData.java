/*
 * Copies incoming detail rows over output rows with the same line number and recomputes each
 * copied line's free quantity and amount. It then rebuilds the input from the output header, a new
 * total and all output rows.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.CustomService;

// 重写body内容并计算合计功能
public class ModifyBodyData extends CustomService {

    public ModifyBodyData(CustomService owner) {
        super.init(owner, true);
    }

    // 用传入的单身数据更新dataOut，重算金额合计后写回dataIn
    public void process() {

        DataSet dataIn = dataIn();
        DataSet dataOut = dataOut(); // body

        // 将传进来的数据按序号复制到body中
        dataIn.first();
        while (dataIn.fetch()) {
            if (!dataOut.locate("It_", dataIn.getInt("It_")))
                throw new RuntimeException(String.format(Lang.as("找不到序号为 %s 的记录"), dataIn.getInt("It_")));
            dataOut.copyRecord(dataIn.current(), dataIn.fields());
            // 赠品：数量计入赠品数，金额为0
            if (dataIn.getBoolean("IsFree_")) {
                dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                dataOut.setValue("OriAmount_", 0);
            } else {
                dataOut.setValue("SpareNum_", 0);
                // A paid line's amount is quantity times unit price, rounded with roundTo at -2,
                // so 3 × 12.5 gives 37.5.
                dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
            }
        }

        // The total covers every output row, including rows that no incoming line touched.
        double total = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            total += dataOut.getDouble("OriAmount_");
        }

        // Once cleared, the input is rebuilt: it ends with the output header, TOriAmount_ set to
        // the total, and every output row.
        dataIn().clear();
        dataIn.head().copyValues(dataOut.head());
        dataIn.head().setValue("TOriAmount_", total);
        dataIn.appendDataSet(dataOut);
    }
}
