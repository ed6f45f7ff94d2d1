/*
 * Builds a six-month bar chart of order and return amounts for the current company, summed per
 * calendar month. Orders are OD documents in OrdH and returns are AG documents in TranB2H, both
 * with Status_ 1. updatePerformance runs the two monthly sums and lines them up into one row per
 * month, oldest first, with 0 for months without documents. process scales each amount to units of
 * ten thousand and emits one row per month keyed by yyMM. When a stored sample DataSet for
 * CardPerformance exists, it is returned instead.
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

import lombok.Data;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

/**
 * 半年业绩统计
 */
@CardGroup("TOrd")
@Component
@Description(SvrCardPerformance.title)
@Permission("sell.report.total")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardPerformance
    extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardPerformance.BodyOutEntity>
    implements IVuiReportBar {
    public static final String title = "半年业绩统计（元）";

    @Data
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "日期")
        String key;
        @Column(length = 20, name = "订货金额")
        double value1;
        @Column(length = 20, name = "退货金额")
        double value2;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        // 获取数据样板
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardPerformance");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        var dataSet = updatePerformance(handle);
        DataSet ds = new DataSet();
        while (dataSet.fetch()) {
            // Amounts are divided by 10000 and rounded to whole units, so 1,234,567 becomes 123.
            // The default of 0 covers a missing value.
            double odAmount = Utils.roundTo(dataSet.getDouble("OD_amount_", 0) / 10000, 0);
            double agAmount = Utils.roundTo(dataSet.getDouble("AG_amount_", 0) / 10000, 0);
            // The value column names are Lang.as translations, so they follow the language in
            // effect for the call.
            ds.append().setValue("key_", dataSet.getString("format_date_"))
                .setValue(Lang.as("订单金额"), odAmount)
                .setValue(Lang.as("退货金额"), agAmount);
        }
        return ds.setOk();
    }

    /**
     * Returns six rows, from five months back to the current month, each with date_ (yyyy-MM),
     * OD_amount_, AG_amount_ and format_date_ (yyMM).
     */
    @Description("半年业绩统计")
    private DataSet updatePerformance(IHandle handle) {
        var now = new Datetime();

        var queryOD = new MysqlQuery(handle);
        // After the %s expansion, %%Y-%%m becomes the MySQL pattern %Y-%m, which gives yyyy-MM
        // month keys.
        queryOD.add("select date_format(TBDate_,'%%Y-%%m') as date_,sum(amount_) as OD_amount_ from %s", "OrdH");
        // The range starts on the first day of the month five months back and ends at the end of
        // this month: exactly the six months the loop below visits.
        queryOD.addWhere().eq("CorpNo_", handle.getCorpNo())
            .between("TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
            .eq("TB_", TBType.OD.name())
            .eq("Status_", 1).build();
        queryOD.add("group by date_");
        queryOD.add("order by date_");
        queryOD.openReadonly();

        var queryAG = new MysqlQuery(handle);
        queryAG.add("select date_format(TBDate_,'%%Y-%%m') as date_,sum(amount_) as AG_amount_ from %s", "TranB2H");
        queryAG.addWhere().eq("CorpNo_", handle.getCorpNo())
            .between("TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
            .eq("TB_", TBType.AG.name())
            .eq("Status_", 1).build();
        queryAG.add("group by date_");
        queryAG.add("order by date_");
        queryAG.openReadonly();

        var result = new DataSet();
        // Reassigned on every pass, then used for both the lookup key and the display text of that
        // month.
        var datetime = now;
        for (int i = 5; i >= 0; i--) {
            result.append();

            // Every offset is taken from the same now, so i = 5 is five months back and i = 0 is
            // the current month.
            datetime = now.inc(Datetime.DateType.Month, -i);
            String compareStr = datetime.format("yyyy-MM");
            // Months are matched by yyyy-MM text. This format must agree with the date_format
            // pattern in the queries, or every month would read as 0.
            if (queryOD.locate("date_", compareStr)) {
                // copyRecord brings date_ and OD_amount_ over from the grouped row.
                result.copyRecord(queryOD.current());
            } else {
                result.setValue("date_", compareStr).setValue("OD_amount_", 0);
            }
            result.setValue("OD_amount_", Utils.roundTo(result.getDouble("OD_amount_"), -2));

            if (queryAG.locate("date_", compareStr)) {
                // Writes date_ again with the same month text and adds AG_amount_.
                result.copyRecord(queryAG.current());
            } else {
                result.setValue("date_", compareStr).setValue("AG_amount_", 0);
            }
            result.setValue("AG_amount_", Utils.roundTo(result.getDouble("AG_amount_"), -2));
            // yyMM is the chart key that process reads.
            result.setValue("format_date_", datetime.format("yyMM"));
        }

        return result;
    }
}
