/*
 * Reports two supplier-side purchasing figures for the caller's company as rows for a grouped
 * report card, each paired with an icon value from the injected ImageConfig. process appends the
 * distinct supplier count of DA purchase orders first, then the current month's summed purchase
 * amount. Each figure comes from an independent read-only MySQL query. Both queries filter PurH
 * headers by corporation number, type DA and status 1, and differ only in their aggregate and date
 * window. Results are cached per user with an expiry of 600, so the figures may trail recent
 * entries.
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TPur")
@Component
@Description("供应商月度交易")
@Permission("purchase.report.total")
@ServiceCache(expire = 600L, level = ServiceCacheLevel.user)
public class SvrCardPurTopData
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity,
        SvrCardPurTopData.BodyOutEntity> implements IVuiReportGroup {
    /**
     * Injected by Spring; process reads two icon settings from it, so the class has to be obtained
     * as a Spring bean for this field to be set.
     */
    @Autowired
    private ImageConfig imageConfig;

    public final static String title = "供应商月度交易";

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类别")
        String key_;
        @Column(length = 20, name = "数量")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet ds = new DataSet();
        ds.append().setValue("key_", Lang.as("供应商数量")).setValue("value_", getPurSupNum(handle)).setValue("icon_", imageConfig.CardGroup3());
        ds.append().setValue("key_", Lang.as("月采购金额")).setValue("value_", getMonthPurAmount(handle)).setValue("icon_", imageConfig.CardGroup4());
        return ds.setOk();
    }

    @Description("采购单供应商数量")
    private int getPurSupNum(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // Each supplier code counts once, however many orders it has in the window.
        query.add("select count(distinct SupCode_) as pur_sup_num_ from %s",
                "PurH");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_",
                        new Datetime(now.inc(Datetime.DateType.Year, -1).getYear()),
                        new Datetime(now.getYear() + "-12-31").toDayEnd())
                .eq("TB_", TBType.DA.name())
                .eq("Status_", 1)
                .build();
        query.openReadonly();
        return query.getInt("pur_sup_num_");
    }

    @Description("月采购金额")
    private int getMonthPurAmount(IHandle handle) {
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // Sums TOriAmount_ over headers dated within the current calendar month.
        query.add("select sum(TOriAmount_) as month_pur_amount_ from %s",
                "PurH");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", now.toMonthBof(), now.toMonthEof())
                .eq("TB_", TBType.DA.name())
                .eq("Status_", 1)
                .build();
        query.openReadonly();
        // The total is rounded up to a whole number for the int result; for example, 1999.2
        // reports as 2000.
        return Utils.ceil(query.getDouble("month_pur_amount_"));
    }

}
