/*
 * Builds one MySQL report query per public method by adding SQL text to a BuildQuery in the order
 * it must read: the select list, then totals for the aggregate columns, then from for the derived
 * table t of sales lines, then the joins. The two grouped reports pass their rows through profit,
 * which rounds the money columns and adds Profit_ and ProfitRate_; the line report returns rows as
 * read.
 */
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
 * Sales of the departments (DeptCode_ of the confirmed sales BC and retail sales BE) in a date range:
 * by department of a level (search, level_ = length of the department code), by salesman of one
 * department (searchDetail) and the lines of one department (searchBussinessDetail). Lines of virtual
 * products (codes such as {03}, temporary discounts) are counted apart as VirtualNum/VirtualAmount.
 */
@Component
@Scope("prototype")
public class SvrBussinessDept implements IService {

    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        // Without level_ the prefix length is 8; with level_ 4, codes 01010001 and 01020001 fall
        // into groups 0101 and 0102, while level_ 2 puts both under 01.
        int level = headIn.hasValue("level_") ? headIn.getInt("level_") : 8;
        String dept = String.format("left(t.DeptCode_,%d)", level);
        BuildQuery f = new BuildQuery(handle);
        f.add("select %s as DeptCode_,d.Name_ as DeptName_,", dept);
        totals(f);
        from(f, handle, headIn);
        // Joined on the truncated code, so DeptName_ is the name of the department whose code
        // equals that prefix, or null when none has it.
        f.add("left join %s d on d.CorpNo_=%s and d.Code_=%s", "dept", SqlWhere.toSql(handle.getCorpNo()), dept);
        f.setGroup(String.format("group by %s,d.Name_", dept));
        f.setOrder("order by DeptCode_");
        return profit(f.openReadonly());
    }

    public DataSet searchDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        BuildQuery f = new BuildQuery(handle);
        if (headIn.hasValue("DeptCode_"))
            f.byField("t.DeptCode_", headIn.getString("DeptCode_") + "*");
        // The name is wrapped in max because grouping is by salesman, so a salesman whose lines
        // carry several departments gets only the greatest of their names.
        f.add("select t.SalesCode_,u.Name_ as SalesName,max(d.Name_) as DeptName_,");
        totals(f);
        from(f, handle, headIn);
        f.add("left join %s d on d.CorpNo_=%s and d.Code_=t.DeptCode_", "dept", SqlWhere.toSql(handle.getCorpNo()));
        f.add("left join %s u on u.CorpNo_=%s and u.Code_=t.SalesCode_", "userinfo",
                SqlWhere.toSql(handle.getCorpNo()));
        // A salesman's lines from every department matching the filter merge into one row; with no
        // DeptCode_ no department filter is added.
        f.setGroup("group by t.SalesCode_,u.Name_");
        f.setOrder("order by t.SalesCode_");
        return profit(f.openReadonly());
    }

    public DataSet searchBussinessDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        BuildQuery f = new BuildQuery(handle);
        if (headIn.hasValue("DeptCode_"))
            f.byField("t.DeptCode_", headIn.getString("DeptCode_") + "*");
        f.add("select t.TBDate_,t.TBNo_,t.It_,t.CusCode_,c.ShortName_ as CusName_,t.SalesCode_,u.Name_ as SalesName,");
        f.add("t.PartCode_,t.Desc_,t.Spec_,p.Class1_,p.Class2_,p.Class3_,t.Num_,t.SpareNum_,t.GoodUP_,t.Discount_,");
        // No trailing comma and no totals call, since this query is ungrouped and returns one row
        // per sales line.
        f.add("t.OriUP_,t.OriAmount_ as Amount_");
        from(f, handle, headIn);
        f.add("left join %s c on c.CorpNo_=%s and c.Code_=t.CusCode_", "cusinfo", SqlWhere.toSql(handle.getCorpNo()));
        f.add("left join %s u on u.CorpNo_=%s and u.Code_=t.SalesCode_", "userinfo",
                SqlWhere.toSql(handle.getCorpNo()));
        f.add("left join %s p on p.CorpNo_=%s and p.Code_=t.PartCode_", "PartInfo", SqlWhere.toSql(handle.getCorpNo()));
        f.setOrder("order by t.TBDate_,t.TBNo_,t.It_");
        // Read without profit, so these amounts are not rounded and carry no Profit_ column.
        return f.openReadonly().setState(1);
    }

    private void totals(BuildQuery f) {
        // Num_, SpareNum_, the two typed amounts and CostAmount_ count only lines with Virtual_ 0,
        // while Amount_ sums all; a BC line of 100, a BE line of 50 and a virtual line of -10 give
        // OutAmount_ 100, ListAmount_ 50, VirtualAmount -10 and Amount_ 140.
        f.add("sum(case when t.Virtual_=0 then t.Num_ else 0 end) as Num_,");
        f.add("sum(case when t.Virtual_=0 then t.SpareNum_ else 0 end) as SpareNum_,");
        f.add("sum(case when t.Virtual_=0 and t.TB_='%s' then t.OriAmount_ else 0 end) as OutAmount_,", TBType.BC.name());
        f.add("sum(case when t.Virtual_=0 and t.TB_='%s' then t.OriAmount_ else 0 end) as ListAmount_,", TBType.BE.name());
        f.add("sum(case when t.Virtual_=1 then t.Num_ else 0 end) as VirtualNum,");
        f.add("sum(case when t.Virtual_=1 then t.OriAmount_ else 0 end) as VirtualAmount,");
        // Cost is Num_ times CostUP_, so spare quantities add no cost; the last column has no
        // comma because from follows.
        f.add("sum(t.OriAmount_) as Amount_,sum(case when t.Virtual_=0 then t.Num_*t.CostUP_ else 0 end) as CostAmount_");
    }

    private DataSet profit(MysqlQuery query) {
        DataSet dataOut = new DataSet();
        while (query.fetch()) {
            // All columns are copied first, and the rounded ones then overwrite their copies.
            dataOut.append().current().copyValues(query.current());
            // Profit is taken from the unrounded Amount_ and CostAmount_, so Profit_ can differ a
            // little from the rounded Amount_ minus the rounded CostAmount_.
            double amount = query.getDouble("Amount_");
            double profit = amount - query.getDouble("CostAmount_");
            for (String field : new String[] { "OutAmount_", "ListAmount_", "VirtualAmount", "Amount_", "CostAmount_" })
                dataOut.setValue(field, Utils.roundTo(query.getDouble(field), -2));
            dataOut.setValue("Profit_", Utils.roundTo(profit, -2));
            // A zero Amount_ gives rate 0 instead of a division by zero; Amount_ 200 with cost 150
            // gives profit 50 and rate 50/200*100 = 25.
            dataOut.setValue("ProfitRate_", amount == 0 ? 0 : Utils.roundTo(profit / amount * 100, -1));
        }
        return dataOut.setState(1);
    }

    /** The lines (t) of the confirmed sales (BC) and retail sales (BE) from start_date_ to end_date_. */
    private void from(BuildQuery f, IHandle handle, DataRow headIn) throws DataValidateException {
        // Both dates are required; the check throws before any part of the derived table is added.
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("start_date_"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("end_date_"));
        // The doubled %% survives this format as %s, which each branch later fills with its type,
        // BC or BE; only headers with Final_ 1 are read.
        String where = String.format("where h.CorpNo_=%s and h.TB_='%%s' and h.Final_=1 and h.TBDate_ between %s and %s",
                SqlWhere.toSql(handle.getCorpNo()), SqlWhere.toSql(headIn.getFastDate("start_date_").getDate()),
                SqlWhere.toSql(headIn.getFastDate("end_date_").getDate()));
        // A null DeptCode_ becomes '', and Virtual_ is 1 for part codes starting with '{'.
        String fields = "select h.TB_,h.TBNo_,b.It_,h.TBDate_,ifnull(h.DeptCode_,'') as DeptCode_,h.CusCode_,h.SalesCode_,"
                + "b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.SpareNum_,b.GoodUP_,b.Discount_,b.OriUP_,b.OriAmount_,b.CostUP_,"
                + "(case when b.PartCode_ like '{%' then 1 else 0 end) as Virtual_";
        f.add("from (%s", fields);
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1H", "TranB1B");
        f.add(String.format(where, TBType.BC.name()));
        // union all keeps every line of both branches, which share one column list so their
        // columns line up.
        f.add("union all %s", fields);
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB2H", "TranB2B");
        // Closes the parenthesis opened with the first select and names the derived table t, which
        // the callers' joins refer to.
        f.add(String.format(where, TBType.BE.name()) + ") t");
    }
}
