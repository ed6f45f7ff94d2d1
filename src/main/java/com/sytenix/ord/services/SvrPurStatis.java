package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/** Purchase figures of the corp for the purchase kanban cards. */
public class SvrPurStatis {

    /** The first day of the month five months back: the start of "the last half year". */
    private static String halfYearBegin() {
        // The current month plus the five before it make six months. For example, a call in July
        // starts at 1 February.
        return new Datetime().toMonthBof().inc(Datetime.DateType.Month, -5).getDate();
    }

    private static String today() {
        return new Datetime().getDate();
    }

    /** Documents of table and kind tb: num. */
    private static DataSet count(IHandle handle, String table, String tb, java.util.function.Consumer<SqlWhere> where) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as num from %s", table);
        // Corp and TB_ always apply; the caller's conditions are added before build.
        SqlWhere sqlWhere = query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb);
        where.accept(sqlWhere);
        sqlWhere.build();
        query.openReadonly();
        return query;
    }

    /** Purchase-in (AB) amount per month of the last half year: rows name_ (yyyy-MM), value_. */
    public DataSet countABPerMonth(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // %% survives the format of add with arguments as %, giving yyyy-MM. That text sorts in
        // date order.
        query.add("select date_format(TBDate_,'%%Y-%%m') as name_,sum(TOriAmount_) as value_ from %s", "TranA2H");
        // Only confirmed receipts (Final_ 1) are summed.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", "AB").eq("Final_", 1)
                .gte("TBDate_", halfYearBegin()).build();
        query.add("group by date_format(TBDate_,'%Y-%m') order by name_");
        query.openReadonly();
        return query;
    }

    /** Purchase orders (DA) per month of the last half year: rows date_ (yyyy-MM), num. */
    public DataSet getStatisPurSum(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select date_format(TBDate_,'%%Y-%%m') as date_,count(*) as num from %s", "PurH");
        // Counts every order not cancelled (Status_ above -1), drafts included.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", "DA").gt("Status_", -1)
                .gte("TBDate_", halfYearBegin()).build();
        query.add("group by date_format(TBDate_,'%Y-%m') order by date_");
        query.openReadonly();
        return query;
    }

    /** Confirmed purchase orders of this month: num. */
    public DataSet getPurCount(IHandle handle, DataRow headIn) {
        // Counts confirmed orders from the first of this month, with no upper date.
        return count(handle, "PurH", "DA",
                where -> where.eq("Final_", 1).gte("TBDate_", new Datetime().toMonthBof().getDate()));
    }

    /** Purchase orders of the last half year still waiting for approval (drafts): num. */
    public DataSet getWaitPurCount(IHandle handle, DataRow headIn) {
        return count(handle, "PurH", "DA", where -> where.eq("Status_", 0).gte("TBDate_", halfYearBegin()));
    }

    /** Purchase orders made today: num. */
    public DataSet getOnlinePurCount(IHandle handle, DataRow headIn) {
        // Counts by document date, not by creation time.
        return count(handle, "PurH", "DA", where -> where.gt("Status_", -1).eq("TBDate_", today()));
    }

    /** Purchase returns (BG) made today: num. */
    public DataSet getReturnPurCount(IHandle handle, DataRow headIn) {
        return count(handle, "TranA2H", "BG", where -> where.gt("Status_", -1).eq("TBDate_", today()));
    }

    /** Suppliers in use: num. */
    public DataSet getSupPurCount(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as num from %s", "supinfo");
        // Suppliers with Disable_ 0 only.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", 0).build();
        query.openReadonly();
        return query;
    }
}
