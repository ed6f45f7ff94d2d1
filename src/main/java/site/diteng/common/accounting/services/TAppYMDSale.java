package site.diteng.common.accounting.services;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;

/**
 * 销售年报、月报、日报: the sales income (confirmed sales BC less returns AG) with its cost, the receipts (AR),
 * the receivable added by RA and cut by RB documents (APDeptH) and the expenses (FY) of a year by month, of a
 * month by day, or of a day by document; the last row of each answer is the total.
 */
@Component
@Scope("prototype")
public class TAppYMDSale implements IService {
    private static final String[] SUM_FIELDS = {"TOriAmount_", "CostAmount_", "ARAmount_", "FYAmount_",
            "RARBAmount_"};

    /** The months (Year_ yyyyMM) of year Year_. */
    public DataSet download_ByYear(IHandle handle, DataRow headIn) throws DataValidateException {
        String year = headIn.getString("Year_");
        DataValidateException.stopRun(Lang.as("统计年份不正确！"), !year.matches("\\d{4}"));
        DataSet docs = documents(handle, year + "-01-01", year + "-12-31");
        return total(group(docs, "Year_", row -> row.getString("TBDate_").substring(0, 7).replace("-", "")));
    }

    /** The days (TBDate_) of month YM_ (yyyyMM). */
    public DataSet download_ByMonth(IHandle handle, DataRow headIn) throws DataValidateException {
        String ym = headIn.getString("YM_");
        DataValidateException.stopRun(Lang.as("统计月份不正确！"), !ym.matches("\\d{6}"));
        Datetime month = new Datetime(ym);
        DataSet docs = documents(handle, month.toMonthBof().getDate(), month.toMonthEof().getDate());
        return total(group(docs, "TBDate_", row -> row.getString("TBDate_")));
    }

    /** The documents (TB_, TBNo_, CusCode_) of day TBDate_. */
    public DataSet download_ByDay(IHandle handle, DataRow headIn) throws DataValidateException {
        String day = new Datetime(headIn.getString("TBDate_")).getDate();
        DataValidateException.stopRun(Lang.as("统计日期不正确！"), "".equals(day));
        DataSet docs = documents(handle, day, day);
        for (DataRow row : docs)
            amounts(row);
        return total(docs);
    }

    /** One row per value (in field) that key gives of each document, with the sums of SUM_FIELDS, in its order. */
    private static DataSet group(DataSet docs, String field, Function<DataRow, String> key) {
        Map<String, DataRow> items = new LinkedHashMap<>();
        for (DataRow doc : docs) {
            DataRow item = items.computeIfAbsent(key.apply(doc), value -> DataRow.of(field, value));
            for (String sum : SUM_FIELDS)
                item.setValue(sum, Utils.roundTo(item.getDouble(sum) + doc.getDouble(sum), -4));
        }
        DataSet dataOut = new DataSet();
        items.values().forEach(dataOut::append);
        for (DataRow row : dataOut)
            amounts(row);
        dataOut.setSort(field);
        return dataOut;
    }

    /** Appends the "合计：" row of the rows, unless there are none. */
    private static DataSet total(DataSet dataOut) {
        if (dataOut.size() > 0) {
            DataRow total = DataRow.of("Year_", Lang.as("合计："));
            for (DataRow row : dataOut) {
                for (String field : SUM_FIELDS)
                    total.setValue(field, Utils.roundTo(total.getDouble(field) + row.getDouble(field), -4));
            }
            amounts(total);
            dataOut.append(total);
        }
        dataOut.first();
        return dataOut.setState(1);
    }

    /** Sets what the row's income, cost, receipts and expenses give: receivable, profits and their rates. */
    private static void amounts(DataRow row) {
        double amount = row.getDouble("TOriAmount_");
        double profit = Utils.roundTo(amount - row.getDouble("CostAmount_"), -4);
        double netProfit = Utils.roundTo(profit - row.getDouble("FYAmount_"), -4);
        row.setValue("ReceiveAmount",
                Utils.roundTo(amount + row.getDouble("RARBAmount_") - row.getDouble("ARAmount_"), -4));
        row.setValue("Profit_", profit);
        row.setValue("NetProfit_", netProfit);
        row.setValue("ProfitRate_", amount == 0 ? 0 : Utils.roundTo(profit / amount * 100, -2));
        row.setValue("NetProfitRate_", amount == 0 ? 0 : Utils.roundTo(netProfit / amount * 100, -2));
    }

    /**
     * The confirmed sales and returns (negative), receipts, receivable adjustments (RB negative) and expenses dated
     * from to to, one row per document.
     */
    private static DataSet documents(IHandle handle, String from, String to) {
        DataSet docs = new DataSet();
        for (String[] item : new String[][]{{TBType.BC.name(), "TranB1H", "TranB1B"},
                {TBType.AG.name(), "TranB2H", "TranB2B"}}) {
            int sign = TBType.AG.name().equals(item[0]) ? -1 : 1;
            BuildQuery f = new BuildQuery(handle);
            f.byField("h.CorpNo_", handle.getCorpNo());
            f.byField("h.TB_", item[0]);
            f.byField("h.Status_", 1);
            f.byBetween("h.TBDate_", from, to);
            f.add("select h.TB_,h.TBNo_,h.TBDate_,h.CusCode_,max(h.TOriAmount_) as TOriAmount_,");
            f.add("sum(ifnull(b.Num_*b.CostUP_,0)) as CostAmount_");
            f.add("from %s h left join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", item[1], item[2]);
            f.setOrder("group by h.TB_,h.TBNo_,h.TBDate_,h.CusCode_");
            for (DataRow src : f.openReadonly()) {
                DataRow row = new DataRow();
                row.copyValues(src);
                row.setValue("TOriAmount_", sign * src.getDouble("TOriAmount_"));
                row.setValue("CostAmount_", Utils.roundTo(sign * src.getDouble("CostAmount_"), -4));
                docs.append(row);
            }
        }
        for (String[] item : new String[][]{{TBType.AR.name(), "ARCashH", "ARAmount_"},
                {TBType.FY.name(), "APCashH", "FYAmount_"}}) {
            BuildQuery f = new BuildQuery(handle);
            f.byField("CorpNo_", handle.getCorpNo());
            f.byField("TB_", item[0]);
            f.byField("Final_", true);
            f.byBetween("TBDate_", from, to);
            f.add("select TB_,TBNo_,TBDate_,ObjCode_ as CusCode_,OriAmount_ as %s from %s", item[2], item[1]);
            docs.appendDataSet(f.openReadonly());
        }
        for (TBType tb : new TBType[]{TBType.RA, TBType.RB}) {
            BuildQuery f = new BuildQuery(handle);
            f.byField("CorpNo_", handle.getCorpNo());
            f.byField("TB_", tb.name());
            f.byField("Final_", true);
            f.byBetween("TBDate_", from, to);
            f.add("select TB_,TBNo_,TBDate_,DeptCode_ as CusCode_,%sOriAmount_ as RARBAmount_ from %s",
                    tb == TBType.RB ? "-" : "", "APDeptH");
            docs.appendDataSet(f.openReadonly());
        }
        for (DataRow row : docs)
            row.setValue("TBDate_", new Datetime(row.getString("TBDate_")).getDate());
        docs.setSort("TBDate_", "TBNo_");
        return docs;
    }
}
