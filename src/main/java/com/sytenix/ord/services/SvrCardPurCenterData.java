/*
 * Builds three purchasing counts for the caller's company and returns them as labelled rows of a
 * small pie-chart dataset. process calls one private query method per row. Each method opens its
 * own read-only MySQL query against purchase or stock-receipt tables, filtered by the caller's
 * corporation number, and its single aggregate becomes value_. The methods share no state; each
 * creates its own Datetime for its time bounds. The annotations require the purchase.report.total
 * permission and cache output at user level with an expiry of 600, so the counts can lag behind
 * the database until the cache expires.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TPur")
@Component
@Description("采购订单状态")
@Permission("purchase.report.total")
@ServiceCache(expire = 600L, level = ServiceCacheLevel.user)
public class SvrCardPurCenterData
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity,
        SvrCardPurCenterData.BodyOutEntity> implements IVuiReportPie {
    public final static String title = "采购订单状态";

    /**
     * Declares the output columns: key_ holds the row label and value_ the number, under the same
     * names that process writes.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "状态")
        String key_;
        @Column(length = 20, name = "数量")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Rows are appended in a fixed order; each label passes through Lang.as and each value
        // comes from the matching query method.
        DataSet ds = new DataSet();
        ds.append().setValue("key_", Lang.as("今日交货采购单")).setValue("value_", getPackToday(handle));
        ds.append().setValue("key_", Lang.as("待审核采购单")).setValue("value_", getWaitCheckTranDA(handle));
        ds.append().setValue("key_", Lang.as("今日入库商品")).setValue("value_", getInStockPartNum(handle));
        return ds.setOk();
    }

    @Description("今日交货采购单")
    private int getPackToday(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // Counts purchase headers of type DA with status 1 whose ReceiveDate_ lies between the
        // start and the end of today.
        query.add("select count(*) as pack_today_ from %s", "PurH");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("TB_", TBType.DA.name())
                .eq("Status_", 1)
                .between("ReceiveDate_", now.toDayStart(), now.toDayEnd())
                .build();
        query.openReadonly();
        return query.getInt("pack_today_");
    }

    @Description("待审核采购单(草稿)")
    private int getWaitCheckTranDA(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // Counting distinct TBNo_ matters because the join with PurB yields one row per body line;
        // a header with three unapproved lines would otherwise be counted three times.
        query.add("select count(distinct h.TBNo_) as wait_check_tranDA_num_ from %s h",
                "PurH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "PurB");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("h.Final_", 0)
                .eq("h.Status_", 0)
                .eq("b.Approval_", 0)
                .build();
        query.openReadonly();
        return query.getInt("wait_check_tranDA_num_");
    }

    @Description("今日入库商品数")
    private int getInStockPartNum(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // Sums the line quantities Num_ of TranA2 documents of type AB with status 1 dated today.
        query.add("select sum(b.Num_) as instock_part_num_ from %s h",
                "TranA2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranA2B");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", now.toDayStart(), now.toDayEnd())
                .eq("h.TB_", TBType.AB.name())
                .eq("h.Status_", 1)
                .build();
        query.openReadonly();
        // The sum is read as a double and rounded up by Utils.ceil to fit the int return, so 12.5
        // units reports as 13.
        return Utils.ceil(query.getDouble("instock_part_num_"));
    }
}
