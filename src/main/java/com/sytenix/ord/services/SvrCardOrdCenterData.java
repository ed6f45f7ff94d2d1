/*
 * Fills a pie card with four status rows, each counted by its own query over the same six-month
 * window of confirmed OD orders. getProcessNum counts order headers by their Process_ range, and
 * getOweNum counts orders with at least one unfinished line whose open quantity exceeds stock. The
 * counts overlap and are not shares of one whole, since an order can fall in several rows.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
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

/**
 * Dashboard card of the sales orders by status, over the confirmed OD orders from the start of the month five
 * months back; results are cached per user for 600 seconds.
 */
@CardGroup("TOrd")
@Component
@Description("销售订单状态")
@Permission("sell.report.total")
@ServiceCache(expire = 600L, level = ServiceCacheLevel.user)
public class SvrCardOrdCenterData
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity,
        SvrCardOrdCenterData.BodyOutEntity> implements IVuiReportPie {
    public final static String title = "销售订单状态";

    /**
     * Declares the two output columns by their field names; process writes key_ and value_ into a
     * plain DataSet under those same names.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "状态")
        String key_;
        @Column(length = 20, name = "数量")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // The first row covers Process_ 0 through 1 and so includes every order of the second row.
        DataSet ds = new DataSet();
        // OrdH.Process_: 0 not shipped, 1 partly shipped, 2 all shipped
        ds.append().setValue("key_", Lang.as("未完成订单")).setValue("value_", getProcessNum(handle, 0, 1));
        ds.append().setValue("key_", Lang.as("部分出货订单")).setValue("value_", getProcessNum(handle, 1, 1));
        ds.append().setValue("key_", Lang.as("欠货数量订单")).setValue("value_", getOweNum(handle));
        // From 2 to 2 picks only the fully shipped orders.
        ds.append().setValue("key_", Lang.as("全部出货订单")).setValue("value_", getProcessNum(handle, 2, 2));
        return ds.setOk();
    }

    @Description("出货状态在 fromProcess 与 toProcess 之间的订单数")
    private int getProcessNum(IHandle handle, int fromProcess, int toProcess) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as ord_num_ from %s", "OrdH");
        // The window runs from the first day of the month five months back to the last day of this
        // month; in month 6 that is the start of month 1 to the end of month 6, six months in all.
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("TB_", TBType.OD.name())
                .eq("Status_", 1)
                .between("Process_", fromProcess, toProcess)
                .build();
        query.openReadonly();
        // count(*) yields one row even when no order matches, so this reads 0 then.
        return query.getInt("ord_num_");
    }

    @Description("欠货数量订单(未完数量大于库存数量)")
    private int getOweNum(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // As the owing analysis (TSchOrdOwe) has it, 欠货数量 = 未完数量 - 库存数量; an order counts once
        // however many of its open lines are short.
        query.add("select count(distinct h.TBNo_) as owe_num_ from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // Left join with ifnull, so a part with no stock row counts as stock 0 and any open
        // quantity makes the order owing.
        query.add("left join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        // Only unfinished lines count; a line of Num_ 10 with OutNum_ 4 leaves 6, which owes
        // against stock 5 but not against stock 6.
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                .between("h.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("h.TB_", TBType.OD.name())
                .eq("h.Status_", 1)
                .eq("b.Finish_", 0)
                .add("b.Num_-b.OutNum_>ifnull(ps.Stock_,0)")
                .build();
        query.openReadonly();
        return query.getInt("owe_num_");
    }
}
