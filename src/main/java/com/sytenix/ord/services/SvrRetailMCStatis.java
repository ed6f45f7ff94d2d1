package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Retail figures of the corp (retail sales BE and returns AI in TranB2H) for the retail kanban cards. */
public class SvrRetailMCStatis {

    /**
     * Cancelled documents (Status_ -1) are left out. dateFrom is inclusive and has no upper bound.
     */
    private static MysqlQuery count(IHandle handle, String select, String tb, String dateFrom) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s from %s", select, "TranB2H");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb).gt("Status_", -1)
                .gte("TBDate_", dateFrom).build();
        query.openReadonly();
        return query;
    }

    /** Retail sales made today: BE_num_. */
    public DataSet getBEToday(IHandle handle, DataRow headIn) {
        return count(handle, "count(*) as BE_num_", "BE", new Datetime().getDate());
    }

    /** Retail returns made today: AI_num_. */
    public DataSet getAIToday(IHandle handle, DataRow headIn) {
        return count(handle, "count(*) as AI_num_", "AI", new Datetime().getDate());
    }

    /** Sales people selling retail this month: sales_num_. */
    public DataSet getBEMember(IHandle handle, DataRow headIn) {
        return count(handle, "count(distinct SalesCode_) as sales_num_", "BE", new Datetime().toMonthBof().getDate());
    }

    /** Members (vip cards) buying retail this month: vip_num_. */
    public DataSet getBEVipNum(IHandle handle, DataRow headIn) {
        // nullif turns an empty card number into null. count(distinct) skips nulls, so sales
        // without a card are not counted as members.
        return count(handle, "count(distinct nullif(CardNo_,'')) as vip_num_", "BE",
                new Datetime().toMonthBof().getDate());
    }

    /** The five members buying most (retail amount) in the last half year: name_, amount_. */
    public DataSet getVipRankByBEAmount(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // The card number stands in when the card has no vipcard row.
        query.add("select coalesce(v.Name_,h.CardNo_) as name_,sum(h.TOriAmount_) as amount_ from %s h", "TranB2H");
        query.add("left join %s v on v.CorpNo_=h.CorpNo_ and v.Code_=h.CardNo_", "vipcard");
        // Goes back six months from today, not from a month start, unlike the monthly cards. Only
        // confirmed sales with a card are included.
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", "BE").eq("h.Final_", 1)
                .neq("h.CardNo_", "").gte("h.TBDate_", new Datetime().inc(Datetime.DateType.Month, -6).getDate())
                .build();
        // Among equal amounts, which cards make the top five is not fixed.
        query.add("group by h.CardNo_ order by amount_ desc limit 5");
        query.openReadonly();
        return query;
    }

    /** Retail sales per day of the last seven days: TBDate_, num_. */
    public DataSet getWeeklyBE(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBDate_,count(*) as num_ from %s", "TranB2H");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", "BE").gt("Status_", -1)
                .gte("TBDate_", new Datetime().inc(Datetime.DateType.Day, -6).getDate()).build();
        query.add("group by TBDate_ order by TBDate_");
        query.openReadonly();
        return query;
    }
}
