/*
 * Every report reads its lines through one of two helpers, saleLines or orderLines. Both start
 * from filter, a BuildQuery limited to the company, one document kind, Status_ 1, and the optional
 * date range and field filters of headIn. saleLines puts confirmed sale lines and sale return
 * lines into one set, with the return figures negated, so any sum over it is net of returns. group
 * and ODdownload then fold those lines into one row per key through a LinkedHashMap and work out
 * profit and its rate from the folded totals. The helpers are static, and the class keeps no state
 * between calls.
 */
package site.diteng.common.accounting.services;

import java.util.LinkedHashMap;
import java.util.Map;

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

/**
 * 商品分析: what one product sold (confirmed sales BC less returns AG) by area, salesman, product type,
 * customer and document; and the sales orders (OD) of each product with what was shipped and closed.
 */
@Component
@Scope("prototype")
public class TAppProductAnalyse implements IService {
    /**
     * These are the fields that group adds up per key. Every other field of a grouped row keeps
     * the value of the first line with that key, so per-line fields such as TBNo_ or It_ are not
     * totals.
     */
    private static final String[] SUM_FIELDS = {"Num_", "SpareNum_", "Amount_", "CostAmount_", "OutAmount_",
            "ListAmount_"};

    /** The product's sale and return lines, one row each (returns negative). */
    public DataSet download_SaleDetail(IHandle handle, DataRow headIn) {
        // saleLines returns all sale lines ahead of all return lines, so this sort interleaves
        // them by date, then document, then line number.
        DataSet dataOut = saleLines(handle, headIn);
        dataOut.setSort("TBDate_", "TBNo_", "It_");
        return dataOut.setState(1);
    }

    /**
     * SalesArea_ comes from the customer joined on each line, so the grouping follows the area of
     * the document's customer.
     */
    public DataSet download_AreaList(IHandle handle, DataRow headIn) {
        return group(saleLines(handle, headIn), "SalesArea_");
    }

    public DataSet download_SalesList(IHandle handle, DataRow headIn) {
        // SalesName_ of a grouped row is the salesman name joined on that salesman's first line;
        // the loop copies it into SalesName.
        DataSet dataOut = group(saleLines(handle, headIn), "SalesCode_");
        for (DataRow row : dataOut)
            row.setValue("SalesName", row.getString("SalesName_"));
        return dataOut;
    }

    public DataSet download_PartType(IHandle handle, DataRow headIn) {
        // group has already set Profit_; the T-prefixed fields repeat the totals under other
        // names.
        DataSet dataOut = group(saleLines(handle, headIn), "PartType_");
        for (DataRow row : dataOut) {
            row.setValue("TNum_", row.getDouble("Num_"));
            row.setValue("TAmount_", row.getDouble("Amount_"));
            row.setValue("TCostAmount_", row.getDouble("CostAmount_"));
            row.setValue("TProfit_", row.getDouble("Profit_"));
        }
        return dataOut;
    }

    public DataSet download_cus(IHandle handle, DataRow headIn) {
        return group(saleLines(handle, headIn), "CusCode_");
    }

    /**
     * Per product of the confirmed sales orders: ordered (Num_, Amount_, CostAmount_, Profit_), shipped (OutNum_,
     * OutAmount_ and its cost OutSumAmount_ and profit OutSumProfit_), still open (NotFNum_) and closed without
     * shipping (FinishNoNum_, FinishAmount_); sorted by Sort (Amount, OutAmount, FinishAmount, Profit, ProfitRate).
     */
    public DataSet ODdownload(IHandle handle, DataRow headIn) {
        // Products keep the order in which they first appear among the order lines until setSort
        // runs at the end.
        Map<String, DataRow> items = new LinkedHashMap<>();
        for (DataRow line : orderLines(handle, headIn)) {
            DataRow item = items.get(line.getString("PartCode_"));
            if (item == null) {
                item = DataRow.of("PartCode_", line.getString("PartCode_"), "Desc_", line.getString("Desc_"), "Spec_",
                        line.getString("Spec_"), "Brand_", line.getString("Brand_"));
                items.put(line.getString("PartCode_"), item);
            }
            // rest is the quantity still unshipped on the line, and up is the unit price worked
            // out from the amount, taken as 0 when the line has no quantity so there is no
            // division by zero. Example: Num_ 10, OriAmount_ 250 and OutNum_ 4 give up 25 and rest
            // 6, adding 100 to OutAmount_. With Finish_ above 0 the 6 goes to FinishNoNum_ and 150
            // to FinishAmount_; otherwise the 6 goes to NotFNum_.
            double rest = line.getDouble("Num_") - line.getDouble("OutNum_");
            double up = line.getDouble("Num_") == 0 ? 0 : line.getDouble("OriAmount_") / line.getDouble("Num_");
            boolean finish = line.getInt("Finish_") > 0;
            add(item, "Num_", line.getDouble("Num_"));
            add(item, "Amount_", line.getDouble("OriAmount_"));
            // Cost is valued at the line's CostUP_ over the whole ordered quantity, while
            // OutSumAmount_ below values only the shipped part.
            add(item, "CostAmount_", line.getDouble("Num_") * line.getDouble("CostUP_"));
            add(item, "OutNum_", line.getDouble("OutNum_"));
            add(item, "OutAmount_", line.getDouble("OutNum_") * up);
            add(item, "OutSumAmount_", line.getDouble("OutNum_") * line.getDouble("CostUP_"));
            add(item, "NotFNum_", finish ? 0 : rest);
            add(item, "FinishNoNum_", finish ? rest : 0);
            add(item, "FinishAmount_", finish ? rest * up : 0);
        }
        DataSet dataOut = new DataSet();
        items.values().forEach(dataOut::append);
        // Profit and its rate are worked out once per product from the summed totals, not per
        // line. Example: Amount_ 250 and CostAmount_ 200 give Profit_ 50 and ProfitRate_ 20 (per
        // cent, to 2 places); a zero Amount_ gives a rate of 0.
        for (DataRow row : dataOut) {
            double amount = row.getDouble("Amount_");
            row.setValue("Profit_", Utils.roundTo(amount - row.getDouble("CostAmount_"), -4));
            row.setValue("ProfitRate_", amount == 0 ? 0 : Utils.roundTo(row.getDouble("Profit_") / amount * 100, -2));
            row.setValue("OutSumProfit_", Utils.roundTo(row.getDouble("OutAmount_") - row.getDouble("OutSumAmount_"), -4));
        }
        // Any Sort value not listed here sorts by PartCode_.
        switch (headIn.getString("Sort")) {
        case "Amount" -> dataOut.setSort("Amount_ DESC");
        case "OutAmount" -> dataOut.setSort("OutAmount_ DESC");
        case "FinishAmount" -> dataOut.setSort("FinishAmount_ DESC");
        case "Profit" -> dataOut.setSort("Profit_ DESC");
        case "ProfitRate" -> dataOut.setSort("ProfitRate_ DESC");
        default -> dataOut.setSort("PartCode_");
        }
        return dataOut.setState(1);
    }

    /** The order lines of one product, with what is closed without shipping (FinishNoNum_). */
    public DataSet ODdownload_SaleDetail(IHandle handle, DataRow headIn) {
        DataSet dataOut = orderLines(handle, headIn);
        for (DataRow row : dataOut) {
            // This follows the same rule as ODdownload: the unshipped rest counts as closed
            // without shipping only when Finish_ is above 0, and is 0 otherwise.
            double rest = row.getDouble("Num_") - row.getDouble("OutNum_");
            row.setValue("FinishNoNum_", row.getInt("Finish_") > 0 ? rest : 0);
        }
        dataOut.setSort("TBDate_", "TBNo_", "It_");
        return dataOut.setState(1);
    }

    /** The confirmed sale lines shipped against order line OrdNo_-OrdIt_. */
    public DataSet downloadBCDetailByOrdNo(IHandle handle, DataRow headIn) {
        // This query does not go through filter, so the date range and product filters of headIn
        // do not apply; only the order number and order line pick the sale lines.
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.TB_", TBType.BC.name());
        f.byField("h.Status_", 1);
        f.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        f.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        f.add("select h.TBNo_,h.TBDate_,h.CusCode_,c.ShortName_ as CusName_,b.It_,b.PartCode_,b.Desc_,b.Spec_,");
        f.add("b.Num_,b.SpareNum_,b.GoodUP_,b.Discount_,b.OriUP_,b.OriAmount_,b.Remark_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1H", "TranB1B");
        f.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.setOrder("order by h.TBDate_,h.TBNo_,b.It_");
        DataSet dataOut = new DataSet().appendDataSet(f.openReadonly());
        for (DataRow row : dataOut)
            row.setValue("TBDate_", new Datetime(row.getString("TBDate_")).getDate());
        return dataOut.setState(1);
    }

    /**
     * Each addition is rounded to 4 decimals, so running sums do not build up floating-point
     * tails.
     */
    private static void add(DataRow row, String field, double value) {
        row.setValue(field, Utils.roundTo(row.getDouble(field) + value, -4));
    }

    /** One row per value of field with the sums of SUM_FIELDS, the other fields of its first line, profit and rate. */
    private static DataSet group(DataSet lines, String field) {
        // A new key starts from a copy of its first line with the summed fields set to 0.0. The
        // loop below then adds every line to it, including that first one.
        Map<String, DataRow> items = new LinkedHashMap<>();
        for (DataRow line : lines) {
            DataRow item = items.get(line.getString(field));
            if (item == null) {
                item = new DataRow();
                item.copyValues(line);
                for (String sum : SUM_FIELDS)
                    item.setValue(sum, 0.0);
                items.put(line.getString(field), item);
            }
            for (String sum : SUM_FIELDS)
                add(item, sum, line.getDouble(sum));
        }
        DataSet dataOut = new DataSet();
        items.values().forEach(dataOut::append);
        // Profit_ and ProfitRate_ follow the same rule as in ODdownload; the groups are then
        // ordered by Amount_, largest first.
        for (DataRow row : dataOut) {
            double amount = row.getDouble("Amount_");
            row.setValue("Profit_", Utils.roundTo(amount - row.getDouble("CostAmount_"), -4));
            row.setValue("ProfitRate_", amount == 0 ? 0 : Utils.roundTo(row.getDouble("Profit_") / amount * 100, -2));
        }
        dataOut.setSort("Amount_ DESC");
        return dataOut.setState(1);
    }

    /** The confirmed sale (BC) lines and, negated, sale return (AG) lines of the product and filters of headIn. */
    private static DataSet saleLines(IHandle handle, DataRow headIn) {
        // Both kinds go into the same set, sale lines first, so a report that groups this set nets
        // returns against sales for the same key.
        DataSet lines = new DataSet();
        readLines(handle, headIn, "TranB1H", "TranB1B", TBType.BC.name(), lines);
        readLines(handle, headIn, "TranB2H", "TranB2B", TBType.AG.name(), lines);
        return lines;
    }

    private static void readLines(IHandle handle, DataRow headIn, String tableH, String tableB, String tb,
            DataSet lines) {
        // filter sets the conditions, so the select below must keep the aliases h, b and pi that
        // those conditions refer to.
        BuildQuery f = filter(handle, headIn, tb);
        f.add("select h.TBNo_,h.TBDate_,h.CusCode_,c.ShortName_ as CusName_,h.SalesCode_,u.Name_ as SalesName_,");
        f.add("c.SalesArea_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.SpareNum_,b.GoodUP_,b.Discount_,b.OriUP_,");
        f.add("b.OriAmount_,b.CostUP_,b.Remark_,pi.PartType_,pi.ListUP_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", tableH, tableB);
        f.add("left join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("left join %s u on u.CorpNo_=h.CorpNo_ and u.Code_=h.SalesCode_", "userinfo");
        // Document kinds starting with A, here AG, are returns and are negated; BC keeps a sign of
        // 1.
        int sign = tb.startsWith("A") ? -1 : 1;
        for (DataRow src : f.openReadonly()) {
            DataRow row = new DataRow();
            row.copyValues(src);
            row.setValue("TBDate_", new Datetime(src.getString("TBDate_")).getDate());
            double num = sign * src.getDouble("Num_");
            double amount = sign * src.getDouble("OriAmount_");
            row.setValue("Num_", num);
            row.setValue("SpareNum_", sign * src.getDouble("SpareNum_"));
            row.setValue("OriAmount_", amount);
            row.setValue("Amount_", amount);
            // Only sale lines count toward OutAmount_. Returns add 0 there but still reduce
            // Amount_ and the quantities.
            row.setValue("OutAmount_", sign > 0 ? amount : 0);
            // Cost and list amounts use the signed quantity, so a return of 3 at CostUP_ 20 gives
            // Num_ -3 and CostAmount_ -60.
            row.setValue("CostAmount_", Utils.roundTo(num * src.getDouble("CostUP_"), -4));
            row.setValue("ListAmount_", Utils.roundTo(num * src.getDouble("ListUP_"), -4));
            lines.append(row);
        }
    }

    /** The confirmed sales order (OD) lines of the filters of headIn. */
    private static DataSet orderLines(IHandle handle, DataRow headIn) {
        BuildQuery f = filter(handle, headIn, TBType.OD.name());
        // SearchText_ matches any of product code, description, specification or document number,
        // while Desc_ and Spec_ each match one column. These filters apply only to order lines,
        // not to saleLines.
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.TBNo_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Desc_"))
            f.byLink(new String[]{"b.Desc_"}, headIn.getString("Desc_"));
        if (headIn.hasValue("Spec_"))
            f.byLink(new String[]{"b.Spec_"}, headIn.getString("Spec_"));
        f.add("select h.TBNo_,h.TBDate_,h.ManageNo_,h.CusCode_,c.ShortName_ as CusName_,b.It_,b.PartCode_,b.Desc_,");
        f.add("b.Spec_,b.Num_,b.SpareNum_,b.GoodUP_,b.Discount_,b.OriUP_,b.OriAmount_,b.CostUP_,b.OutNum_,b.Finish_,");
        f.add("b.Remark_,pi.Brand_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH", "OrdB");
        f.add("left join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        DataSet dataOut = new DataSet().appendDataSet(f.openReadonly());
        for (DataRow row : dataOut)
            row.setValue("TBDate_", new Datetime(row.getString("TBDate_")).getDate());
        return dataOut;
    }

    /** Confirmed documents of kind tb, of the date range, currency, product, customer, salesman, brand and classes given. */
    private static BuildQuery filter(IHandle handle, DataRow headIn, String tb) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.TB_", tb);
        f.byField("h.Status_", 1);
        // The date range applies only when both ends are given; one end alone adds no date
        // condition.
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To"))
            f.byBetween("h.TBDate_", new Datetime(headIn.getString("TBDate_From")).getDate(),
                    new Datetime(headIn.getString("TBDate_To")).getDate());
        // Each pair maps a headIn field to the column it filters. The pi columns rely on every
        // caller joining PartInfo as pi.
        String[][] filters = {{"Currency_", "h.Currency_"}, {"CusCode_", "h.CusCode_"},
                {"SalesCode_", "h.SalesCode_"}, {"PartCode_", "b.PartCode_"}, {"Brand_", "pi.Brand_"},
                {"Class1_", "pi.Class1_"}, {"Class2_", "pi.Class2_"}, {"Class3_", "pi.Class3_"}};
        for (String[] item : filters) {
            if (headIn.hasValue(item[0]))
                f.byField(item[1], headIn.getString(item[0]));
        }
        return f;
    }
}
