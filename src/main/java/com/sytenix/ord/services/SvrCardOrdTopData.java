/*
 * Produces a three-row summary card of sales orders for the current corp: ordered quantity this
 * month, ordered quantity today, and the number of open order lines waiting to ship. process
 * returns configured sample data if present. Otherwise it calls the three query methods in turn,
 * each running its own read-only aggregate on OrdH, joined with OrdB for the waiting count. Each
 * figure is paired with an icon from the injected ImageConfig.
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
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.other.CardGroup;

/**
 * Results are cached per user with an expire of 600, so the figures, including today's, can lag
 * behind new orders.
 */
@CardGroup("TOrd")
@Component
@Description("销售数据汇总摘要")
@Permission("sell.report.total")
@ServiceCache(expire = 600L, level = ServiceCacheLevel.user)
public class SvrCardOrdTopData extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardOrdTopData.BodyOutEntity>
        implements IVuiReportGroup {
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类别")
        String key_;
        @Column(length = 20, name = "数量")
        Integer value_;
    }

    public static final String title = "销售数据汇总摘要";

    /**
     * Injected by Spring; process needs it for the row icons, so the service must run as a managed
     * bean.
     */
    @Autowired
    private ImageConfig imageConfig;

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        Optional<DataSet> dataOpt = new SysMenuList().getSampleData(handle, "CardOrdTopData");
        if (dataOpt.isPresent()) {
            var result = dataOpt.get();
            return result.setOk();
        }

        // Rows are appended in a fixed order: month quantity, today quantity, waiting count.
        var ds = new DataSet();
        ds.append()
                .setValue("key_", Lang.as("本月订货数量"))
                .setValue("value_", getOrdNumMonth(handle))
                .setValue("icon_", imageConfig.CardGroup4());
        ds.append()
                .setValue("key_", Lang.as("今日新增订货"))
                .setValue("value_", getOrdNumToday(handle))
                .setValue("icon_", imageConfig.CardGroup7());
        ds.append()
                .setValue("key_", Lang.as("待发货订单"))
                .setValue("value_", getOrdWaitSend(handle))
                .setValue("icon_", imageConfig.CardGroup16());

        return ds.setOk();
    }

    @Description("月销售数量")
    private double getOrdNumMonth(IHandle handle) {
        Datetime now = new Datetime();
        var query = new MysqlQuery(handle);
        // Sums header SumNum_ of OD orders with Status_ 1 dated within the current calendar month,
        // rounded with scale 0.
        query.add("select sum(SumNum_) as ord_month_ from %s", "OrdH");
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.toMonthBof(), now.toMonthEof())
                .eq("TB_", TBType.OD.name())
                .eq("Status_", 1)
                .build();
        query.openReadonly();
        return Utils.roundTo(query.getDouble("ord_month_"), 0);
    }

    @Description("日销售数量")
    private double getOrdNumToday(IHandle handle) {
        Datetime now = new Datetime();
        var query = new MysqlQuery(handle);
        // Same sum as the monthly figure, but bounded by the start and end of today.
        query.add("select sum(SumNum_) as ord_today_ from %s", "OrdH");
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.toDayStart(), now.toDayEnd())
                .eq("TB_", TBType.OD.name())
                .eq("Status_", 1)
                .build();
        query.openReadonly();
        return Utils.roundTo(query.getDouble("ord_today_"), 0);
    }

    @Description("待发货订单")
    private int getOrdWaitSend(IHandle handle) {
        Datetime now = new Datetime();
        var queryWaitSend = new MysqlQuery(handle);
        // count(*) runs over the joined body rows, so it counts unfinished order lines, not
        // orders; an order with three open lines adds 3.
        queryWaitSend.add("select count(*) as wait_send_ from %s ob", "OrdB");
        queryWaitSend.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        // Looks back over the current month and the five before it, taking only OD orders with
        // Final_ 1 and Status_ 1 whose line has Finish_ 0.
        queryWaitSend.addWhere()
                .eq("oh.CorpNo_", handle.getCorpNo())
                .between("oh.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("oh.TB_", TBType.OD.name())
                .eq("oh.Final_", 1)
                .eq("oh.Status_", 1)
                .eq("ob.Finish_", 0)
                .build();
        queryWaitSend.openReadonly();
        return queryWaitSend.getInt("wait_send_");
    }
}
