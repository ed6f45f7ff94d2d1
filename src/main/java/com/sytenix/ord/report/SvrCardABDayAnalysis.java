/*
 * Serves a cached three-row bar report of yesterday's purchasing, built from a stored report
 * rather than by querying documents directly. process loads the Reportmsg entity keyed by
 * ReportTypeEnum.ReportABDayAnalysis and parses its Data_ JSON. It turns the head fields
 * DayAmountAB, DayAmountBG and DayAmountAP into key_/value_ rows labelled purchases, purchase
 * returns and payments. The service requires purchase.report.total and is annotated for per-user
 * caching with expire 600.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.Reportmsg;
import site.diteng.common.my.entity.ReportTypeEnum;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TPur")
@Component
@Description("昨日进货数据分析")
@Permission("purchase.report.total")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardABDayAnalysis extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardABDayAnalysis.BodyOutEntity> implements IVuiReportBar {

    /**
     * Declares the output columns: key_ is the category label and value_ is the amount.
     */
    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "类别")
        String key_;

        @Column(length = 20, name = "数量")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet ds = new DataSet();
        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class, ReportTypeEnum.ReportABDayAnalysis.name());

        // A missing report, or an empty Data_, yields an OK result with no rows instead of an
        // error.
        if (report.isEmpty()) {
            return ds.setOk();
        }
        String json = report.get().getData_();
        if (Utils.isEmpty(json)) {
            return ds.setOk();
        }
        DataSet dataSet = new DataSet().setJson(json);
        DataRow head = dataSet.head();

        // Row order is fixed: purchases first, then returns, then payments.
        ds.append().setValue("key_", Lang.as("进货"))
                .setValue("value_", head.getDouble("DayAmountAB", -2));

        ds.append().setValue("key_", Lang.as("进货退回"))
                .setValue("value_", head.getDouble("DayAmountBG", -2));

        ds.append().setValue("key_", Lang.as("付款"))
                .setValue("value_", head.getDouble("DayAmountAP", -2));

        return ds.setOk();
    }
}
