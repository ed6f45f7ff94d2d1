/*
 * Sums a corp's confirmed retail documents within a date range into one result row. getBEAmount
 * joins the document heads in TranB2H to their lines in TranB2B and groups them by document type.
 * It then folds the per-type totals into sales, returns and a net profit.
 */
package site.diteng.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;

/** 零售出入统计: what the confirmed retail sales (BE) and retail returns (AI) of a period came to. */
@Component
@Scope("prototype")
public class TAppStockInOut implements IService {

    /** One row: OutAmount_ (retail sales), BackAmount_ (retail returns) and Profit_ (both less their cost). */
    public DataSet getBEAmount(IHandle handle, DataRow headIn) {
        // Only heads of the signed-in corp with Status_ 1 and a TBDate_ between the dates of
        // TBDate_From and TBDate_To are summed.
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byRange("h.TB_", TBType.BE.name(), TBType.AI.name());
        f.byField("h.Status_", 1);
        f.byBetween("h.TBDate_", new Datetime(headIn.getString("TBDate_From")).getDate(),
                new Datetime(headIn.getString("TBDate_To")).getDate());
        // The grouping yields at most one row per document type, with the line amounts and the
        // line costs (Num_ × CostUP_) summed.
        f.add("select h.TB_,sum(b.OriAmount_) as Amount_,sum(b.Num_*b.CostUP_) as CostAmount_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB2H", "TranB2B");
        f.setOrder("group by h.TB_");
        double out = 0;
        double back = 0;
        double profit = 0;
        for (DataRow row : f.openReadonly()) {
            double amount = row.getDouble("Amount_");
            double margin = amount - row.getDouble("CostAmount_");
            // Any row whose type is not BE takes the else branch. There its margin is subtracted.
            // For example, BE 1000 at cost 600 adds 400, and AI 100 at cost 70 takes off 30,
            // giving a profit of 370.
            if (TBType.BE.name().equals(row.getString("TB_"))) {
                out = amount;
                profit += margin;
            } else {
                back = amount;
                profit -= margin;
            }
        }
        // When no documents match, the row still comes back, with all three values at 0.
        DataSet dataOut = new DataSet();
        dataOut.append();
        dataOut.setValue("OutAmount_", out);
        dataOut.setValue("BackAmount_", back);
        dataOut.setValue("Profit_", Utils.roundTo(profit, -4));
        return dataOut.setState(1);
    }
}
