package com.sytenix.ord.services;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;

/**
 * 当期销售分析: the confirmed sales (BC) of a period less their returns (AG), added up by brand,
 * class, part, customer, area, customer level or salesman; also the orders (OD) per salesman.
 */
@Component
@Scope("prototype")
public class TAppCurrentSaleAnalyse implements IService {
    /** The amounts each line adds to its group. */
    static final String[] SUM_FIELDS = {"Num_", "SpareNum_", "Amount_", "CostAmount_", "OutNum_", "OutAmount_",
            "BackNum_", "BackAmount_", "SpareAmount_", "VirtualNum", "VirtualAmount", "ListAmount_",
            "CommissionAmount_"};

    public DataSet download_ByBrand(IHandle handle, DataRow headIn) {
        return sort(group(saleLines(handle, headIn), "Brand_"), "Amount");
    }

    public DataSet download_ByClass(IHandle handle, DataRow headIn) {
        return sort(group(saleLines(handle, headIn), "Class1_"), "Amount");
    }

    /** By customer: sales (Num_, Amount_) beside returns (BackNum_, BackAmount_), profit over the two's difference. */
    public DataSet download_ByCus(IHandle handle, DataRow headIn) {
        DataSet dataOut = group(saleLines(handle, headIn), "CusCode_");
        // group has already run finish on the net figures. So Profit_ and ProfitRate_ stay on
        // sales less returns, while Num_ and Amount_ become sales only. A sort by Amount therefore
        // uses the sales-only amount.
        for (DataRow row : dataOut)
            row.setValue("CusShortName_", row.getString("CusName_")).setValue("Num_", row.getDouble("OutNum_"))
                    .setValue("Amount_", row.getDouble("OutAmount_"));
        return sort(dataOut, headIn.getString("Sort"));
    }

    public DataSet download_ByCusArea(IHandle handle, DataRow headIn) {
        return sort(group(saleLines(handle, headIn), "SalesArea_"), "Amount");
    }

    public DataSet download_ByCusLevel(IHandle handle, DataRow headIn) {
        return sort(group(saleLines(handle, headIn), "OutUPLevel_"), "Amount");
    }

    /** By part, with ListUP_ the average price: amount over quantity. */
    public DataSet download_ByPart(IHandle handle, DataRow headIn) {
        DataSet dataOut = group(saleLines(handle, headIn), "PartCode_");
        for (DataRow row : dataOut)
            row.setValue("ListUP_", row.getDouble("Num_") == 0 ? 0
                    : Utils.roundTo(row.getDouble("Amount_") / row.getDouble("Num_"), -4));
        return sort(dataOut, headIn.getString("Sort"));
    }

    /** One customer's parts: shipped, returned, spare and virtual quantities and amounts. */
    public DataSet download_ByPartTotal(IHandle handle, DataRow headIn) {
        return sort(group(saleLines(handle, headIn), "PartCode_"), "Amount");
    }

    public DataSet download_BySales(IHandle handle, DataRow headIn) {
        DataSet dataOut = group(saleLines(handle, headIn), "SalesCode_");
        for (DataRow row : dataOut)
            row.setValue("SalesName", row.getString("SalesName_"));
        return sort(dataOut, "Amount");
    }

    /** The lines behind download_BySales, one row each. */
    public DataSet download_BySaleDetail(IHandle handle, DataRow headIn) {
        DataSet dataOut = saleLines(handle, headIn);
        dataOut.setSort("TBDate_", "TBNo_", "It_");
        return finish(dataOut);
    }

    /** The lines with spare (gift) quantities of sales (TB BC) or of retail sales (TB BE). */
    public DataSet download_BySparePart(IHandle handle, DataRow headIn) {
        DataRow filter = new DataRow();
        // Working on a copy keeps the SpareOnly_ flag out of the caller's headIn.
        filter.copyValues(headIn);
        filter.setValue("SpareOnly_", true);
        DataSet dataOut = new DataSet();
        // The kind is read from TB here, where countLines reads TB_.
        if (TBType.BE.name().equals(headIn.getString("TB")))
            readLines(handle, filter, "TranB2H", "TranB2B", TBType.BE.name(), dataOut);
        else
            readLines(handle, filter, "TranB1H", "TranB1B", TBType.BC.name(), dataOut);
        for (DataRow row : dataOut) {
            String partClass = row.getString("Class1_");
            for (String field : new String[]{"Class2_", "Class3_"})
                if (!"".equals(row.getString(field)))
                    partClass += "-" + row.getString(field);
            row.setValue("PartClass", partClass);
            row.setValue("VipCode_", row.getString("CardNo_"));
        }
        dataOut.setSort("TBDate_", "TBNo_", "It_");
        return finish(dataOut);
    }

    /** Per salesman of the period: confirmed orders (OD) with what was paid on them, returns (AG) and receipts (AR). */
    public DataSet download_ByODSales(IHandle handle, DataRow headIn) {
        DataSet detail = download_ByODSaleDetail(handle, headIn);
        Map<String, DataRow> items = new LinkedHashMap<>();
        for (DataRow row : detail) {
            // The name kept is the one on the salesman's first row met. The insertion order is
            // then replaced by the sort on SalesCode_.
            DataRow item = items.computeIfAbsent(row.getString("SalesCode_"), key -> DataRow.of("SalesCode_", key,
                    "SalesName_", row.getString("SalesName_")));
            for (String field : new String[]{"Amount_", "ARAmount_", "BackAmount_", "CashAmount_", "BankAmount_",
                    "FastAmount_"})
                item.setValue(field, Utils.roundTo(item.getDouble(field) + row.getDouble(field), -4));
        }
        DataSet dataOut = new DataSet();
        items.values().forEach(dataOut::append);
        dataOut.setSort("SalesCode_");
        return dataOut.setState(1);
    }

    /** The documents behind download_ByODSales, of one salesman when SalesCode_ is given. */
    public DataSet download_ByODSaleDetail(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // 销售订单
        BuildQuery f = documents(handle, headIn, TBType.OD.name());
        f.add("select h.TB_,h.TBNo_,h.TBDate_,h.CusCode_,c.ShortName_ as CusName_,h.SalesCode_,u.Name_ as SalesName_,");
        f.add("h.TOriAmount_ as Amount_,h.CashAmount_,h.BankName_,h.BankAmount_,h.FastCorpNo_,");
        f.add("fc.ShortName_ as FastCorpName_,h.FastAmount_");
        f.add("from %s h", "OrdH");
        f.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("left join %s fc on fc.CorpNo_=h.CorpNo_ and fc.Code_=h.FastCorpNo_", "cusinfo");
        f.add("left join %s u on u.CorpNo_=h.CorpNo_ and u.Code_=h.SalesCode_", "userinfo");
        dataOut.appendDataSet(f.openReadonly());
        // 销售退货
        f = documents(handle, headIn, TBType.AG.name());
        f.add("select h.TB_,h.TBNo_,h.TBDate_,h.CusCode_,c.ShortName_ as CusName_,h.SalesCode_,u.Name_ as SalesName_,");
        f.add("h.TOriAmount_ as BackAmount_");
        f.add("from %s h", "TranB2H");
        f.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("left join %s u on u.CorpNo_=h.CorpNo_ and u.Code_=h.SalesCode_", "userinfo");
        dataOut.appendDataSet(f.openReadonly());
        // 收款单
        f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.TB_", TBType.AR.name());
        f.byField("h.Final_", true);
        f.byBetween("h.TBDate_", headIn.getString("BeginDate_"), headIn.getString("EndDate_"));
        if (headIn.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        f.add("select h.TB_,h.TBNo_,h.TBDate_,h.ObjCode_ as CusCode_,c.ShortName_ as CusName_,h.SalesCode_,");
        f.add("u.Name_ as SalesName_,h.OriAmount_ as ARAmount_,h.BankName_");
        f.add("from %s h", "ARCashH");
        f.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.ObjCode_", "cusinfo");
        f.add("left join %s u on u.CorpNo_=h.CorpNo_ and u.Code_=h.SalesCode_", "userinfo");
        dataOut.appendDataSet(f.openReadonly());
        for (DataRow row : dataOut)
            row.setValue("TBDate_", new Datetime(row.getString("TBDate_")).getDate());
        dataOut.setSort("TBDate_", "TBNo_");
        return dataOut.setState(1);
    }

    /** The confirmed documents of kind tb dated from BeginDate_ to EndDate_, of SalesCode_ when given. */
    private static BuildQuery documents(IHandle handle, DataRow headIn, String tb) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.TB_", tb);
        f.byField("h.Status_", 1);
        f.byBetween("h.TBDate_", headIn.getString("BeginDate_"), headIn.getString("EndDate_"));
        if (headIn.hasValue("SalesCode_"))
            f.byField("h.SalesCode_", headIn.getString("SalesCode_"));
        return f;
    }

    /** The confirmed sale (BC) lines and, with their quantities and amounts negated, sale return (AG) lines. */
    static DataSet saleLines(IHandle handle, DataRow headIn) {
        DataSet lines = new DataSet();
        readLines(handle, headIn, "TranB1H", "TranB1B", TBType.BC.name(), lines);
        readLines(handle, headIn, "TranB2H", "TranB2B", TBType.AG.name(), lines);
        return lines;
    }

    /**
     * Appends to lines the lines of the confirmed documents of kind tb (head table tableH, lines tableB) that
     * the filters of headIn keep, with what each adds to a total: a kind starting with A (a return) counts
     * negative and fills BackNum_ and BackAmount_, any other fills OutNum_ and OutAmount_.
     */
    static void readLines(IHandle handle, DataRow headIn, String tableH, String tableB, String tb, DataSet lines) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.TB_", tb);
        f.byField("h.Status_", 1);
        // With no recognised date pair, no date filter is applied and every date is read.
        String[] range = dateRange(headIn);
        if (range != null)
            f.byBetween("h.TBDate_", range[0], range[1]);
        String[][] filters = {{"Currency_", "h.Currency_"}, {"CusCode_", "h.CusCode_"},
                {"SalesCode_", "h.SalesCode_"}, {"WHCode_", "h.WHCode_"}, {"PartCode_", "b.PartCode_"},
                {"CWCode_", "b.CWCode_"}, {"Brand_", "pi.Brand_"}, {"Class1_", "pi.Class1_"},
                {"Class2_", "pi.Class2_"}, {"Class3_", "pi.Class3_"}, {"Area1_", "c.Area1_"},
                {"Area2_", "c.Area2_"}, {"Area3_", "c.Area3_"}, {"Area4_", "c.Area4_"},
                {"SalesArea_", "c.SalesArea_"}, {"OutUPLevel_", "c.OutUPLevel_"}, {"CusType_", "c.CusType_"}};
        for (String[] item : filters) {
            // has() leaves out empty values and the "(无)" placeholder, so a list with nothing
            // chosen adds no condition.
            if (has(headIn, item[0]))
                f.byField(item[1], headIn.getString(item[0]));
        }
        for (String field : new String[]{"SearchText_", "CheckTest_"}) {
            // Each of SearchText_ and CheckTest_ that is given adds its own match over part code,
            // description, spec and document number.
            if (has(headIn, field))
                f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.TBNo_"}, headIn.getString(field));
        }
        // Only download_BySparePart sets this, through its copy of headIn.
        if (headIn.getBoolean("SpareOnly_"))
            f.byParam("b.SpareNum_<>0");
        boolean retail = "TranB2H".equals(tableH);
        f.add("select h.TB_,h.TBNo_,h.TBDate_,h.CusCode_,c.ShortName_ as CusName_,h.SalesCode_,u.Name_ as SalesName_,");
        if (retail)
            f.add("h.CardNo_,(select max(v.Name_) from %s v where v.CorpNo_=h.CorpNo_ and v.Code_=h.CardNo_) as VipName_,",
                    "vipcard");
        f.add("h.WHCode_,h.Remark_ as HRemark,");
        f.add("b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.GoodUP_,b.Discount_,b.OriUP_,");
        f.add("b.OriAmount_,b.CostUP_,b.SalesScale_,b.Remark_,b.CWCode_,");
        f.add("pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.PartType_,pi.ModelCode_,pi.ListUP_,pi.UPControl_,");
        f.add("c.SalesArea_,c.OutUPLevel_,c.CusType_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", tableH, tableB);
        f.add("left join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.add("left join %s u on u.CorpNo_=h.CorpNo_ and u.Code_=h.SalesCode_", "userinfo");
        MysqlQuery query = f.openReadonly();
        // Every kind starting with A counts as a return, AG and AI alike.
        boolean back = tb.startsWith("A");
        int sign = back ? -1 : 1;
        for (DataRow src : query) {
            DataRow row = new DataRow();
            row.copyValues(src);
            Datetime tbDate = new Datetime(src.getString("TBDate_"));
            row.setValue("TBDate_", tbDate.getDate());
            row.setValue("YearMonth", tbDate.getYearMonth());
            double num = src.getDouble("Num_");
            double amount = src.getDouble("OriAmount_");
            // A part with UPControl_ below zero counts as virtual, and its signed quantity and
            // amount also go to VirtualNum and VirtualAmount.
            boolean virtual = src.getDouble("UPControl_") < 0;
            row.setValue("Num_", sign * num);
            row.setValue("SpareNum_", sign * src.getDouble("SpareNum_"));
            row.setValue("Amount_", sign * amount);
            row.setValue("OriAmount_", sign * amount);
            // Cost is the line quantity times CostUP_, signed. A return of 3 at cost 10 gives -30.
            row.setValue("CostAmount_", Utils.roundTo(sign * num * src.getDouble("CostUP_"), -4));
            // Num_ and Amount_ are signed. OutNum_/BackNum_ and OutAmount_/BackAmount_ hold the
            // unsigned value on one side only. A sale of 10 plus a return of 2 adds up to Num_ 8,
            // OutNum_ 10 and BackNum_ 2.
            row.setValue("OutNum_", back ? 0 : num);
            row.setValue("OutAmount_", back ? 0 : amount);
            row.setValue("BackNum_", back ? num : 0);
            row.setValue("BackAmount_", back ? amount : 0);
            row.setValue("SpareAmount_", Utils.roundTo(sign * src.getDouble("SpareNum_") * src.getDouble("GoodUP_"), -4));
            row.setValue("VirtualNum", virtual ? sign * num : 0);
            row.setValue("VirtualAmount", virtual ? sign * amount : 0);
            row.setValue("ListAmount_", Utils.roundTo(sign * num * src.getDouble("ListUP_"), -4));
            // SalesScale_ is a percentage. An amount of 200 at scale 5 gives commission 10,
            // negative on a return.
            row.setValue("CommissionAmount_", Utils.roundTo(sign * amount * src.getDouble("SalesScale_") / 100, -4));
            // This uses the unsigned amount, so a zero-priced return line is marked free too.
            row.setValue("IsFree_", amount == 0);
            lines.append(row);
        }
    }

    /**
     * One row per distinct value of the key fields, in the order first met, with the sums of SUM_FIELDS, the
     * other fields of its first line, and its profit and profit rate.
     */
    static DataSet group(DataSet lines, String... keys) {
        Map<String, DataRow> items = new LinkedHashMap<>();
        for (DataRow line : lines) {
            StringBuilder key = new StringBuilder();
            // The tab between values keeps apart keys that would otherwise join alike, such as
            // ("A","BC") and ("AB","C").
            for (String field : keys)
                key.append(line.getString(field)).append('\t');
            DataRow item = items.get(key.toString());
            if (item == null) {
                item = new DataRow();
                // Fields outside SUM_FIELDS, such as names and YearMonth, keep the values of the
                // group's first line.
                item.copyValues(line);
                for (String field : SUM_FIELDS)
                    item.setValue(field, 0.0);
                items.put(key.toString(), item);
            }
            // Each name in SUM_FIELDS must be one that readLines sets; VirtualNum and
            // VirtualAmount have no trailing underscore. Sums are rounded to 4 decimals at each
            // step.
            for (String field : SUM_FIELDS)
                item.setValue(field, Utils.roundTo(item.getDouble(field) + line.getDouble(field), -4));
        }
        DataSet dataOut = new DataSet();
        items.values().forEach(dataOut::append);
        return finish(dataOut);
    }

    /** Sets each row's Profit_ (amount less cost) and ProfitRate_ (percent of the amount, 2 decimals). */
    static DataSet finish(DataSet dataOut) {
        for (DataRow row : dataOut) {
            double amount = row.getDouble("Amount_");
            double profit = Utils.roundTo(amount - row.getDouble("CostAmount_"), -4);
            row.setValue("Profit_", profit);
            // For example, Amount_ 200 and CostAmount_ 150 give Profit_ 50 and ProfitRate_ 25. A
            // zero amount gives rate 0 instead of dividing by zero.
            row.setValue("ProfitRate_", amount == 0 ? 0 : Utils.roundTo(profit / amount * 100, -2));
        }
        // This leaves the cursor on the first row for the caller.
        dataOut.first();
        return dataOut.setState(1);
    }

    /** Sorts by the page's choice (Amount, Profit, ProfitRate, Num), highest first; other values keep the order. */
    static DataSet sort(DataSet dataOut, String sort) {
        switch (sort) {
        case "Amount" -> dataOut.setSort("Amount_ DESC");
        case "Profit" -> dataOut.setSort("Profit_ DESC");
        case "ProfitRate" -> dataOut.setSort("ProfitRate_ DESC");
        case "Num" -> dataOut.setSort("Num_ DESC");
        // An unknown sort key only moves the cursor to the first row.
        default -> dataOut.first();
        }
        return dataOut;
    }

    /** A filter value the page set: not empty and not the "(无)" its lists show when nothing is chosen. */
    static boolean has(DataRow headIn, String field) {
        // The placeholder is compared in its translated form, as the lists show it.
        return headIn.hasValue(field) && !Lang.as("(无)").equals(headIn.getString(field));
    }

    /**
     * The first and last day the callers ask for, under whichever names they use: TBDate_From/TBDate_To,
     * DateFrom/DateTo, BeginDate_/EndDate_, YearMonthBegin/YearMonthEnd, or the months BeginYM_/EndYM_;
     * null when none is given.
     */
    static String[] dateRange(DataRow headIn) {
        String[][] pairs = {{"TBDate_From", "TBDate_To"}, {"DateFrom", "DateTo"}, {"BeginDate_", "EndDate_"},
                {"YearMonthBegin", "YearMonthEnd"}};
        for (String[] pair : pairs) {
            // The first pair with both ends set wins, in the order listed. A pair with only one
            // end set is skipped.
            if (headIn.hasValue(pair[0]) && headIn.hasValue(pair[1]))
                return new String[]{new Datetime(headIn.getString(pair[0])).getDate(),
                        new Datetime(headIn.getString(pair[1])).getDate()};
        }
        if (headIn.hasValue("BeginYM_") && headIn.hasValue("EndYM_"))
            return new String[]{new Datetime(headIn.getString("BeginYM_")).toMonthBof().getDate(),
                    new Datetime(headIn.getString("EndYM_")).toMonthEof().getDate()};
        return null;
    }
}
