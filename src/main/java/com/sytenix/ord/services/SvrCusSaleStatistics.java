/*
 * Builds a per-customer sales report. search checks the month range, then calls sum twice: once
 * for orders (OD) and once for shipments (BC). Both passes merge into one output set keyed by
 * Code_ and Class1_. It then totals the four measures, writes each row's share of those totals
 * and, without addClass1, looks up the receivable through arrears. Rows end sorted by shipped
 * amount, then ordered amount, both descending.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * Orders received (OD) and goods shipped (BC) of each customer over the months StartDate_ to EndDate_
 * (yyyyMM), each with its share of the total, and the customer's receivable (QKAmount_) at the end
 * month; with addClass1 the rows are split by the goods' Class1_ and carry no receivable.
 */
@Component
@Scope("prototype")
public class SvrCusSaleStatistics implements IService {

    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        String startYM = headIn.getString("StartDate_");
        String endYM = headIn.getString("EndDate_");
        DataValidateException.stopRun(Lang.as("起始年月不能为空！"), Utils.isEmpty(startYM));
        DataValidateException.stopRun(Lang.as("截止年月不能为空！"), Utils.isEmpty(endYM));
        // Widens the yyyyMM inputs to whole months: from the first day of StartDate_'s month to
        // the last day of EndDate_'s month, so both end months are fully included.
        String dateFrom = new Datetime(startYM).toMonthBof().getDate();
        String dateTo = new Datetime(endYM).toMonthEof().getDate();
        boolean addClass1 = headIn.getBoolean("addClass1");

        DataSet dataOut = new DataSet();
        // Both passes write into the same dataOut. The second pass finds rows the first created by
        // Code_ and Class1_, and sets only its own BC fields there, so the OD values already in
        // place are kept.
        sum(handle, headIn, dataOut, "OrdB", "OrdH", TBType.OD, "OD", dateFrom, dateTo, addClass1);
        sum(handle, headIn, dataOut, "TranB1B", "TranB1H", TBType.BC, "BC", dateFrom, dateTo, addClass1);

        // Grand totals must be complete before any percentage is set, because each row's share
        // divides by the full total.
        double odNum = 0, odAmount = 0, bcNum = 0, bcAmount = 0;
        for (DataRow row : dataOut.records()) {
            odNum += row.getDouble("ODNum_");
            odAmount += row.getDouble("ODAmount_");
            bcNum += row.getDouble("BCNum_");
            bcAmount += row.getDouble("BCAmount_");
        }
        // The end month as a number such as 202403, compared with YM_ in arrears.
        int ym = Integer.parseInt(new Datetime(endYM).getYearMonth());
        // Rewinds the cursor so that fetch visits every row from the first one.
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("ODNumPrecent_", percent(dataOut.getDouble("ODNum_"), odNum));
            dataOut.setValue("ODAmountPrecent_", percent(dataOut.getDouble("ODAmount_"), odAmount));
            dataOut.setValue("BCNumPrecent_", percent(dataOut.getDouble("BCNum_"), bcNum));
            dataOut.setValue("BCAmountPrecent_", percent(dataOut.getDouble("BCAmount_"), bcAmount));
            // With addClass1 one customer can have several rows, one per class, so the
            // per-customer receivable is left out instead of repeated on each row.
            if (!addClass1)
                dataOut.setValue("QKAmount_", arrears(handle, dataOut.getString("Code_"), ym));
        }
        dataOut.setSort("BCAmount_ DESC", "ODAmount_ DESC");
        return dataOut.setState(1);
    }

    /**
     * Runs one grouped query over the confirmed documents of type tb in the date range, joining
     * header table tableH to line table tableB. Each group is merged into dataOut under prefix +
     * Num_ and prefix + Amount_.
     */
    private void sum(IHandle handle, DataRow headIn, DataSet dataOut, String tableB, String tableH, TBType tb,
            String prefix, String dateFrom, String dateTo, boolean addClass1) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.TB_", tb.name());
        f.byField("h.Final_", true);
        f.byBetween("h.TBDate_", dateFrom, dateTo);
        if (headIn.hasValue("Currency_"))
            f.byField("h.Currency_", headIn.getString("Currency_"));
        // Without addClass1 the class is the constant '', so grouping falls to customer alone.
        // With it, lines whose product has no PartInfo row or no class are grouped under ''.
        String class1 = addClass1 ? "ifnull(p.Class1_,'')" : "''";
        f.add("select h.CusCode_ as Code_,c.ShortName_,%s as Class1_,", class1);
        f.add("sum(b.Num_) as Num_,sum(b.OriAmount_) as Amount_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", tableH, tableB);
        f.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        f.setGroup(String.format("group by h.CusCode_,c.ShortName_,%s", class1));
        MysqlQuery query = f.openReadonly();
        while (query.fetch()) {
            // A new key gets a fresh row. A customer with only orders or only shipments therefore
            // still carries zeros on the other side, which keeps the totals and percentages
            // numeric.
            if (!dataOut.locate("Code_;Class1_", query.getString("Code_"), query.getString("Class1_"))) {
                dataOut.append();
                dataOut.setValue("Code_", query.getString("Code_"));
                dataOut.setValue("ShortName_", query.getString("ShortName_"));
                dataOut.setValue("Class1_", query.getString("Class1_"));
                for (String field : new String[] { "ODNum_", "ODAmount_", "BCNum_", "BCAmount_" })
                    dataOut.setValue(field, 0);
            }
            dataOut.setValue(prefix + "Num_", query.getDouble("Num_"));
            // Only the amount is rounded; the quantity is stored as summed.
            dataOut.setValue(prefix + "Amount_", Utils.roundTo(query.getDouble("Amount_"), -2));
        }
    }

    /** The customer's receivable at the end of month ym (its latest ARAPamount row up to then). */
    private double arrears(IHandle handle, String cusCode, int ym) {
        // Takes the customer's AR row with the largest YM_ not after ym. A month without its own
        // row therefore falls back to the latest earlier month.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select EndAmount_ from %s", "ARAPamount");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.AR.name()).eq("ObjCode_", cusCode)
                .lte("YM_", ym).build();
        query.add("order by YM_ desc");
        query.setMaximum(1);
        query.openReadonly();
        // A customer with no ARAPamount row up to ym gets a receivable of 0.
        return query.eof() ? 0 : query.getDouble("EndAmount_");
    }

    private static String percent(double value, double total) {
        // Keeps at most two decimals: for example, 1 of 3 gives 33.33%. A zero total gives 0%
        // instead of dividing by zero.
        return total == 0 ? "0%" : Utils.formatFloat("0.##", value * 100 / total) + "%";
    }
}
