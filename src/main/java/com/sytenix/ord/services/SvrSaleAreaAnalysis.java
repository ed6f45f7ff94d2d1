package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * Sales (BC) and sales returns (AG) of the customers' areas: by the next area level (download), by
 * customer of one area (downloadAreaDetail), by product of one area (downloadPartByArea) and the
 * lines of one customer (downloadCusDetail). Cost is the line's CostUP_ times its quantity; the
 * profit is sales less returns less the cost of both.
 */
@Component
@Scope("prototype")
public class SvrSaleAreaAnalysis implements IService {
    private static final String[] AREAS = { "Area1_", "Area2_", "Area3_", "Area4_" };

    /** Totals by the area level named in Field (Area1_ to Area4_) within Area1_ to Area3_. */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        String field = headIn.getString("Field");
        // Field is written into the SQL text, so only the four area names are accepted.
        DataValidateException.stopRun(Lang.as("统计字段不正确！"), !java.util.List.of(AREAS).contains(field));
        BuildQuery f = query(handle, headIn, headIn.getString("BeginDate_"), headIn.getString("EndDate_"));
        // Customers without an area, or missing from cusinfo, group under "".
        f.add("select ifnull(c.%s,'') as Area_,", field);
        totals(f);
        from(f, handle, headIn, headIn.getString("BeginDate_"), headIn.getString("EndDate_"));
        f.setGroup(String.format("group by ifnull(c.%s,'')", field));
        return profit(f.openReadonly());
    }

    /** Totals by customer of the area Area1_ to Area4_, with the last sale date of the range. */
    public DataSet downloadAreaDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        BuildQuery f = query(handle, headIn, headIn.getString("BeginDate_"), headIn.getString("EndDate_"));
        // Only sale rows have a non-zero OutNum_. A customer with only returns gets a null date.
        f.add("select t.CusCode_,c.ShortName_,max(case when t.OutNum_<>0 then t.TBDate_ end) as LastBCDate_,");
        totals(f);
        from(f, handle, headIn, headIn.getString("BeginDate_"), headIn.getString("EndDate_"));
        f.setGroup("group by t.CusCode_,c.ShortName_");
        return profit(f.openReadonly());
    }

    /** Totals by product of the area, sorted by amount or quantity (Sort Amount or Num). */
    public DataSet downloadPartByArea(IHandle handle, DataRow headIn) throws DataValidateException {
        // This call reads its range from TBDate_From/TBDate_To, not BeginDate_/EndDate_.
        BuildQuery f = query(handle, headIn, headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        if (headIn.hasValue("Brand_"))
            f.byField("p.Brand_", headIn.getString("Brand_"));
        for (String field : new String[] { "Class1_", "Class2_", "Class3_" }) {
            if (headIn.hasValue(field))
                f.byField("p." + field, headIn.getString(field));
        }
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "t.PartCode_", "p.Desc_", "p.Spec_" }, headIn.getString("SearchText_"));
        f.add("select t.PartCode_,p.Desc_,p.Spec_,");
        totals(f);
        from(f, handle, headIn, headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        f.setGroup("group by t.PartCode_,p.Desc_,p.Spec_");
        // Any other Sort leaves the order unset.
        if ("Amount".equals(headIn.getString("Sort")))
            f.setOrder("order by Amount_ desc");
        else if ("Num".equals(headIn.getString("Sort")))
            f.setOrder("order by Num_ desc");
        return profit(f.openReadonly());
    }

    /** The sale and return lines of customer CusCode_. */
    public DataSet downloadCusDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), !headIn.hasValue("CusCode_"));
        BuildQuery f = query(handle, headIn, headIn.getString("BeginDate_"), headIn.getString("EndDate_"));
        f.byField("t.CusCode_", headIn.getString("CusCode_"));
        f.add("select t.TBDate_,t.TBNo_,t.It_,t.PartCode_,p.Desc_,p.Spec_,t.OutNum_,t.OutAmount_,t.BackNum_,");
        f.add("t.BackAmount_,t.SpareNum_");
        from(f, handle, headIn, headIn.getString("BeginDate_"), headIn.getString("EndDate_"));
        f.setOrder("order by t.TBDate_,t.TBNo_,t.It_");
        return f.openReadonly().setState(1);
    }

    /** A query over the lines of the range, filtered by the customer's area (Area1_ to Area4_). */
    private BuildQuery query(IHandle handle, DataRow headIn, String dateFrom, String dateTo)
            throws DataValidateException {
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), Utils.isEmpty(dateFrom));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), Utils.isEmpty(dateTo));
        BuildQuery f = new BuildQuery(handle);
        // These filters apply to the outer query, after the union. The ifnull lets "" select
        // customers without an area.
        for (String area : AREAS) {
            if (headIn.hasValue(area))
                f.byField("ifnull(c." + area + ",'')", headIn.getString(area));
        }
        return f;
    }

    private void totals(BuildQuery f) {
        f.add("sum(t.OutNum_) as Num_,sum(t.OutAmount_) as Amount_,sum(t.BackNum_) as BackNum_,");
        f.add("sum(t.BackAmount_) as BackAmount_,sum(t.SpareNum_) as SpareNum_,sum(t.SpareAmount_) as SpareAmount_,");
        f.add("sum(t.CostAmount_) as CostAmount_");
    }

    private DataSet profit(MysqlQuery query) {
        DataSet dataOut = new DataSet();
        while (query.fetch()) {
            dataOut.append().current().copyValues(query.current());
            // Return cost is already negative in CostAmount_. For example, sales 1000, returns
            // 200, cost 600 − 120 = 480 give a profit of 320 and a rate of 40.0.
            double sales = query.getDouble("Amount_") - query.getDouble("BackAmount_");
            double profit = sales - query.getDouble("CostAmount_");
            for (String field : new String[] { "Amount_", "BackAmount_", "SpareAmount_", "CostAmount_" })
                dataOut.setValue(field, Utils.roundTo(query.getDouble(field), -2));
            dataOut.setValue("Profit_", Utils.roundTo(profit, -2));
            // The rate has one decimal and is 0 when net sales are 0.
            dataOut.setValue("ProfitRate_", sales == 0 ? 0 : Utils.roundTo(profit / sales * 100, -1));
        }
        return dataOut.setState(1);
    }

    /**
     * The lines (t) of the confirmed sales (BC, out) and sales returns (AG, back) of the range,
     * joined with their customer (c) and product (p).
     */
    private void from(BuildQuery f, IHandle handle, DataRow headIn, String dateFrom, String dateTo) {
        String corpNo = SqlWhere.toSql(handle.getCorpNo());
        // Dates are quoted through SqlWhere.toSql, and between includes both ends.
        String between = String.format("between %s and %s", SqlWhere.toSql(dateFrom), SqlWhere.toSql(dateTo));
        // The optional currency filter goes into both halves of the union.
        String currency = headIn.hasValue("Currency_")
                ? " and h.Currency_=" + SqlWhere.toSql(headIn.getString("Currency_")) : "";
        // The columns of the second select are matched by position, so their order must follow
        // this one.
        f.add("from (select h.TBNo_,b.It_,h.TBDate_,h.CusCode_,b.PartCode_,b.Num_ as OutNum_,b.OriAmount_ as OutAmount_,");
        f.add("0 as BackNum_,0 as BackAmount_,b.SpareNum_,b.SpareNum_*b.GoodUP_ as SpareAmount_,");
        f.add("b.Num_*b.CostUP_ as CostAmount_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1H", "TranB1B");
        f.add("where h.CorpNo_=%s and h.TB_='%s' and h.Final_=1 and h.TBDate_ %s%s", corpNo, TBType.BC.name(),
                between, currency);
        // union all keeps every line, even rows that look the same.
        f.add("union all");
        f.add("select h.TBNo_,b.It_,h.TBDate_,h.CusCode_,b.PartCode_,0,0,b.Num_,b.OriAmount_,0,0,");
        // Return cost is negative so that sum(CostAmount_) nets it against the sales cost.
        f.add("-b.Num_*b.CostUP_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB2H", "TranB2B");
        f.add("where h.CorpNo_=%s and h.TB_='%s' and h.Final_=1 and h.TBDate_ %s%s) t", corpNo, TBType.AG.name(),
                between, currency);
        // Customer and product are joined for this corp, so other corps' codes never match.
        f.add("left join %s c on c.CorpNo_=%s and c.Code_=t.CusCode_", "cusinfo", corpNo);
        f.add("left join %s p on p.CorpNo_=%s and p.Code_=t.PartCode_", "PartInfo", corpNo);
    }
}
