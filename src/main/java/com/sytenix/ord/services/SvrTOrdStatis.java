/*
 * Computes sales-dashboard figures for the caller's corporation: monthly paid bills, open and
 * overdue orders, today's returns, orders still owed, monthly bill counts and the top product
 * classes by amount. Most methods follow the same cache-aside path. They build a Redis key from
 * this class and a corp-specific prefix, return the cached JSON when it holds rows, and otherwise
 * run a read-only MySQL query, store its JSON for 300 seconds and return it. getOweOrdTotal
 * instead keeps its count in a KanbanCacheEntity record, and getOrdTotal caches a six-month grid
 * built from its query rather than the raw rows.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.diteng.common.admin.entity.KanbanCacheEntity;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ord.queue.QueueChangeOrd;

@Component
@Scope("prototype")
@Description("销售管理MC统计数据")
public class SvrTOrdStatis extends CustomService {
    /**
     * Expiry in seconds passed to setex, so each cached figure is reused for up to five minutes
     * before the next call recomputes it.
     */
    private static final int TIMEOUT_5_MINUTES = 300;

    @Description("当月已支付订单数")
    public DataSet getPaidOrdNum(IHandle handle, DataRow headIn) {
        // The corp number in the prefix gives every corporation its own cache entry, so one corp
        // never receives another's figures.
        String perfix = "getPaidOrdNum." + handle.getCorpNo();
        String key = MemoryBuffer.buildObjectKey(this.getClass(), perfix, 10);
        String dataCache = null;

        try (Jedis redis = JedisFactory.getJedis()) {
            dataCache = redis.get(key);
        }

        var result = new DataSet();
        // Cached JSON that parses to zero rows counts as a miss and the query runs again; a
        // count(*) query always yields one row, so a stored count normally hits.
        if (!Utils.isEmpty(dataCache)) {
            result.setJson(dataCache);
            if (result.size() > 0) {
                return result.setState(1);
            }
        }

        var now = new Datetime();
        var sql = new MysqlQuery(handle);
        // count(*) over the header-detail join counts matching detail lines, so a bill with two
        // qualifying lines adds two to paid_total_.
        sql.add("select count(*) as paid_total_ from %s h", "crbillh");
        sql.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "crbillb");
        // The window runs from the first day of the current month at 00:00 up to now. Only
        // effective bills count, with a detail line whose ARStatus_ is past 待冲账 and whose source
        // is a BC document.
        sql.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", now.toMonthBof().toDayStart(), now)
                .eq("h.Status_", TBStatusEnum.已生效)
                .gt("b.ARStatus_", CRBillBEntity.ARStatusEnum.待冲账)
                .eq("b.SrcTB_", TBType.BC.name())
                .build();
        sql.openReadonly();

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }
        // The query object itself is returned as the result DataSet, holding the single
        // paid_total_ row.
        return sql.setState(1);
    }

    @Description("待出货订单数")
    public DataSet getUndeliveredTotal(IHandle handle, DataRow headIn) {
        String perfix = "getUndeliveredTotal." + handle.getCorpNo();
        String key = MemoryBuffer.buildObjectKey(this.getClass(), perfix, 10);
        String dataCache = null;

        try (Jedis redis = JedisFactory.getJedis()) {
            dataCache = redis.get(key);
        }

        var result = new DataSet();
        if (!Utils.isEmpty(dataCache)) {
            result.setJson(dataCache);
            if (result.size() > 0) {
                return result.setState(1);
            }
        }

        var now = new Datetime();
        var sql = new MysqlQuery(handle);
        sql.add("select count(*) as undelivered_total_ from %s", "OrdH");
        // The date floor is the start of the month five months back, giving the current month plus
        // five earlier ones, with no upper bound. Status_ 1 with Process_ below 2 counts orders
        // not fully shipped.
        sql.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .gte("TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof().toDayStart())
                .eq("TB_", TBType.OD.name())
                .eq("Status_", 1)
                .lt("Process_", 2)
                .build();
        sql.openReadonly();

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }

    @Description("三天内未发货订单数")
    public DataSet getUndeliveredTotalPass3Days(IHandle handle, DataRow headIn) {
        String perfix = "getUndeliveredTotalPass3Days." + handle.getCorpNo();
        String key = MemoryBuffer.buildObjectKey(this.getClass(), perfix, 10);
        String dataCache = null;

        try (Jedis redis = JedisFactory.getJedis()) {
            dataCache = redis.get(key);
        }

        var result = new DataSet();
        if (!Utils.isEmpty(dataCache)) {
            result.setJson(dataCache);
            if (result.size() > 0) {
                return result.setState(1);
            }
        }

        var now = new Datetime();
        var sql = new MysqlQuery(handle);
        sql.add("select count(*) as undelivered_total_3_ from %s", "OrdH");
        // The upper bound is now minus three days: a call on the 10th at noon only counts orders
        // dated up to the 7th at noon. Process_ 0 keeps only orders with no shipment at all.
        sql.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof().toDayStart(),
                        now.inc(Datetime.DateType.Day, -3))
                .eq("TB_", TBType.OD.name())
                .eq("Status_", 1)
                .eq("Process_", 0)
                .build();
        sql.openReadonly();

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }

    @Description("当日退货量")
    public DataSet getAGTotal(IHandle handle, DataRow headIn) {
        String perfix = "getAGTotal." + handle.getCorpNo();
        String key = MemoryBuffer.buildObjectKey(this.getClass(), perfix, 10);
        String dataCache = null;

        try (Jedis redis = JedisFactory.getJedis()) {
            dataCache = redis.get(key);
        }

        var result = new DataSet();
        if (!Utils.isEmpty(dataCache)) {
            result.setJson(dataCache);
            if (result.size() > 0) {
                return result.setState(1);
            }
        }

        var now = new Datetime();
        var sql = new MysqlQuery(handle);
        // Counts AG documents in TranB2H with Status_ 1, dated from 00:00 today up to now.
        sql.add("select count(*) as ag_total_ from %s", "TranB2H");
        sql.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.toDayStart(), now)
                .eq("TB_", TBType.AG.name())
                .eq("Status_", 1)
                .build();
        sql.openReadonly();

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setState(1);
    }

    @Description("欠货订单")
    public DataSet getOweOrdTotal(IHandle handle, DataRow headIn) {
        // The record is looked up by the simple name of QueueChangeOrd; when it exists, its stored
        // Num_ is returned and the query below never runs.
        var kanban = EntityOne.open(handle, KanbanCacheEntity.class,
                QueueChangeOrd.class.getSimpleName());
        if (kanban.isPresent()) {
            // 看板缓存已有记录时直接返回缓存的数量
            var result = new DataSet();
            // This branch returns via setOk, while the computed path returns with setState(1).
            result.append().setValue("owe_ord_total_", kanban.get().getNum_());
            return result.setOk();
        }

        var now = new Datetime();

        var sql = new MysqlQuery(handle);
        // Counting distinct bill numbers makes an order with several owed lines count once. A line
        // is owed when Finish_ is 0 and Num_ minus OutNum_ is above zero.
        sql.add("select count(distinct h.tbno_) as owe_ord_total_ from %s h", "OrdH");
        sql.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        sql.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof().toDayStart(), now)
                .eq("h.TB_", TBType.OD.name()).eq("h.Status_", 1)
                .eq("b.Finish_", 0)
                .gt("b.Num_ - b.OutNum_", 0)
                .build();
        sql.openReadonly();
        // The present case returned earlier, so execution reaches this point only when no record
        // exists, and the insert runs here. It saves the count so later calls take the early
        // return above.
        kanban.orElseInsert(poin -> {
            poin.setCode_(QueueChangeOrd.class.getSimpleName());
            poin.setName_(SpringBean.get(QueueChangeOrd.class)
                    .getTypeName());
            // The count query yields one row, which openReadonly leaves as the current row, so
            // getDouble reads that total.
            poin.setNum_(sql.getDouble("owe_ord_total_"));
        });
        return sql.setState(1);
    }

    @Description("按月统计销售总单数")
    public DataSet getOrdTotal(IHandle handle, DataRow headIn) {
        String perfix = "getOrdTotal." + handle.getCorpNo();
        String key = MemoryBuffer.buildObjectKey(this.getClass(), perfix, 10);
        String dataCache = null;

        try (Jedis redis = JedisFactory.getJedis()) {
            dataCache = redis.get(key);
        }

        var result = new DataSet();
        if (!Utils.isEmpty(dataCache)) {
            result.setJson(dataCache);
            if (result.size() > 0) {
                return result.setState(1);
            }
        }

        // The window starts month - 1 = 5 months back, so it covers the current month and the five
        // before it, matching the six grid rows built below.
        var month = 6;
        var now = new Datetime();
        var sql = new MysqlQuery(handle);
        // The doubled %% escapes the format placeholder, so MySQL receives %Y-%m and groups bills
        // by year-month text.
        sql.add("select date_format(tbdate_,'%%Y-%%m') as date_,count(*) as ord_total_ from %s", "TranB1H");
        sql.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.inc(Datetime.DateType.Month, -month + 1).toMonthBof()
                        .toDayStart(),
                        now)
                .eq("TB_", TBType.BC.name())
                .eq("Status_", 1)
                .build();
        sql.add("group by 1 ");
        sql.add("order by 1 desc");
        sql.openReadonly();

        result = new DataSet();
        // Counting i down from 5 to 0 appends the oldest month first, so the grid is ascending
        // even though the query sorts descending. Every month starts at zero so months without
        // bills still appear.
        for (var i = month - 1; i >= 0; i--) {
            result.append()
                    .setValue("date_", now.inc(Datetime.DateType.Month, -i).cut(Datetime.DateType.Day)
                            .format("yyyy-MM"))
                    .setValue("ord_total_", 0);
        }

        result.first();
        // For each grid month, locate searches the query rows for the same year-month text. A
        // match adds its count, and a month with no match keeps 0.
        while (result.fetch()) {
            if (sql.locate("date_", result.getString("date_"))) {
                result.setValue("ord_total_", result.getInt("ord_total_") + sql.getInt("ord_total_"));
            }
        }

        // The merged six-row grid is what gets cached, so a cache hit returns the same shape as a
        // fresh computation.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, result.json());
        }
        return result.setState(1);
    }

    @Description("统计近半年销售商品金额排名前五的商品大类")
    public DataSet getClassRankByBCAmount(IHandle handle, DataRow headIn) {
        String perfix = String.join(".", "getClassRankByBCAmount", handle.getCorpNo());
        String key = MemoryBuffer.buildObjectKey(this.getClass(), perfix, 10);
        var result = new DataSet();
        String dataCache = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            dataCache = redis.get(key);
        }

        if (!Utils.isEmpty(dataCache)) {
            result.setJson(dataCache);
            if (result.size() > 0) {
                // A cache hit here returns with setOk, like the computed path at the end of this
                // method.
                return result.setOk();
            }
        }

        var now = new Datetime();
        var sql = new MysqlQuery(handle);
        // Only lines with Final_ 1 are summed. OriAmount_ is added up per Class1_ and rounded to
        // two decimals.
        sql.add("select p.Class1_ as name_,round(sum(b.OriAmount_),2) as amount_ from %s h", "TranB1H");
        sql.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and b.Final_=1", "TranB1B");
        sql.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        // The range runs from the start of the month five months back to the end of the current
        // month, and only final, effective BC bills count.
        sql.addWhere()
                .eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", now.inc(Datetime.DateType.Month, -5)
                        .toMonthBof(), now.toMonthEof())
                .eq("h.TB_", TBType.BC.name())
                .eq("h.Status_", 1)
                .eq("h.Final_", 1)
                .build();
        sql.add("group by name_");
        sql.add("order by amount_ desc");
        // With rows ordered by amount descending, the five-row cap keeps the five highest-selling
        // classes; fewer classes give fewer rows.
        sql.setMaximum(5);
        sql.openReadonly();

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, sql.json());
        }
        return sql.setOk();
    }
}
