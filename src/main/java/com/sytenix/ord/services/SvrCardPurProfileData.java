/*
 * Produces three counts of open purchasing work for the caller's company and returns them as
 * labelled rows for a pie chart. process fills the rows in a fixed order: undelivered purchase
 * orders, delayed purchase orders, and orders still waiting to be purchased. Each count comes from
 * its own read-only MySQL aggregate query. The first two queries use the same filters over PurH
 * joined to PurB, and the delayed query only adds a ReceiveDate_ earlier than now, so every
 * delayed order is also counted as undelivered. Output is cached per user with an expiry of 600
 * and needs the purchase.report.total permission.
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

@CardGroup("TPur")
@Component
@Description("采购订单概况")
@Permission("purchase.report.total")
@ServiceCache(expire = 600L, level = ServiceCacheLevel.user)
public class SvrCardPurProfileData
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity,
            SvrCardPurProfileData.BodyOutEntity> implements IVuiReportPie {
    public final static String title = "采购订单概况";

    /**
     * Output columns: key_ carries the label passed through Lang.as, and value_ carries the
     * integer count.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类别")
        String key_;
        @Column(length = 20, name = "数量")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet ds = new DataSet();
        ds.append().setValue("key_", Lang.as("未交货采购单")).setValue("value_", getUnpackTranDA(handle));
        ds.append().setValue("key_", Lang.as("交期延误采购单")).setValue("value_", getDelayTranDA(handle));
        ds.append().setValue("key_", Lang.as("待采购订单")).setValue("value_", getWaitPur(handle));
        return ds.setOk();
    }

    @Description("交期延误采购单")
    private int getDelayTranDA(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // Distinct TBNo_ keeps a header from being counted once for each joined body line.
        query.add("select count(distinct H.TBNo_) as delay_tranDA_num_ from %s H",
                "PurH");
        query.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_",
                "PurB");
        query.addWhere().eq("H.CorpNo_", handle.getCorpNo())
                .between("H.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("H.TB_", TBType.DA.name())
                .eq("H.Status_", 1)
                .eq("B.Finish_", 0)
                .lt("H.ReceiveDate_", now)
                .build();
        query.openReadonly();
        return query.getInt("delay_tranDA_num_");
    }

    @Description("未交货采购单数量")
    private int getUnpackTranDA(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(distinct H.TBNo_) as unpack_tranDA_num_ from %s H",
                "PurH");
        query.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_",
                "PurB");
        query.addWhere().eq("H.CorpNo_", handle.getCorpNo())
                .between("H.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("H.TB_", TBType.DA.name())
                .eq("H.Status_", 1)
                .eq("B.Finish_", 0)
                .build();
        query.openReadonly();
        return query.getInt("unpack_tranDA_num_");
    }

    @Description("待采购订单数量")
    private int getWaitPur(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as wait_pur_num_ from %s",
                "OrdH");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.inc(Datetime.DateType.Month, -2).toMonthBof(), now.toMonthEof())
                .eq("Status_", 1)
                .eq("ToMK_", 1)
                .eq("ToDA_", 0)
                .build();
        query.openReadonly();
        return query.getInt("wait_pur_num_");
    }
}
