/*
 * Builds a twelve-month comparison of purchase totals for the current year against the previous
 * year, unless sample data is configured for "CardPurYearCompare", in which case that is returned
 * unchanged. Two read-only queries group purchase headers in PurH by two-digit year and month
 * ("yyMM"): one covers this year up to the end of the current month, the other all of last year.
 * process indexes both results by that key and walks January to December of the current year. It
 * emits one row per month with this year's total, the same month's total last year, and 0 wherever
 * a month has no rows.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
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
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportLine;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TPur")
@Component
@Description("本年采购数据对比")
@Permission("purchase.report.total")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardPurYearCompare
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSupTradeTop.BodyOutEntity>
        implements IVuiReportLine {

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "类别")
        String key_;
        @Column(length = 20, name = "本年")
        double value1_;
        @Column(length = 20, name = "去年")
        double value2_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardPurYearCompare");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        // toMap would throw on a duplicate key, but both queries group by YM_, so each month
        // appears at most once.
        Map<String, DataRow> thisYear = updatePurYearCompare(handle).records().stream().collect(Collectors.toMap((item) -> item.getString("YM_"), Function.identity()));
        Map<String, DataRow> lastYear = lastYearCompare(handle).records().stream().collect(Collectors.toMap((item) -> item.getString("YM_"), Function.identity()));
        DataSet dataOut = new DataSet();
        Datetime datetime = new Datetime();
        int month = datetime.asLocalDate().getMonthValue();
        // Steps back by the current month number so that the first increment in the loop lands on
        // January; for example, in month 5 it goes back five months to December of the prior year,
        // and i=1 then yields January.
        Datetime date = datetime.inc(Datetime.DateType.Month, (-month));
        for (int i = 1; i <= 12; i++) {
            date = date.inc(Datetime.DateType.Month, 1);
            String ym = date.format("yyMM");
            dataOut.append().setValue("key_", ym);
            // Months after the current one are never matched, because the query stops at the end
            // of the current month, so they fall to 0.
            if (thisYear.keySet().contains(ym)) {
                dataOut.setValue(Lang.as("本年"), (thisYear.get(ym).getDouble("TotalAmount_",-2)));
            } else {
                dataOut.setValue(Lang.as("本年"), 0);
            }

            // Builds the key for the same month one year earlier; for example, "2405" becomes
            // "2305", which is the form lastYearCompare produces.
            ym = date.inc(Datetime.DateType.Year, -1).format("yyMM");
            if (lastYear.keySet().contains(ym)) {
                dataOut.setValue(Lang.as("去年"), lastYear.get(ym).getDouble("TotalAmount_",-2));
            } else {
                dataOut.setValue(Lang.as("去年"), 0);
            }
        }
        return dataOut.setOk();
    }

    @Description("本年采购数据")
    private DataSet updatePurYearCompare(IHandle handle){
        var now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        // The percent signs are doubled because add formats the text with "PurH" as the %s
        // argument, leaving a single % for MySQL's date_format.
        query.add("select date_format(TBDate_, '%%y%%m') as YM_,sum(TOriAmount_) as TotalAmount_ from %s", "PurH");
        // Restricts to the caller's corporation, to headers whose TB_ equals TBType.DA, and to
        // Status_ 1, from January 1 of this year through the end of the current month.
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", String.format("%s-01-01", now.getYear()), now.toMonthEof().toString())
                .eq("TB_", TBType.DA.name())
                .eq("Status_", 1)
                .build();
        query.add("group by YM_");
        query.openReadonly();
        return query;

    }

    @Description("去年采购数据")
    private DataSet lastYearCompare(IHandle handle){
        var now = new Datetime();
        // Moves the anchor to December 31 of the previous year, so toMonthEof stays on that day
        // and the range covers the whole previous year.
        now = new Datetime(now.inc(Datetime.DateType.Year, -1).getYear()+"-12-31");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select date_format(TBDate_, '%%y%%m') as YM_,sum(TOriAmount_) as TotalAmount_ from %s", "PurH");
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .between("TBDate_", String.format("%s-01-01", now.getYear()), now.toMonthEof().toString())
                .eq("TB_", TBType.DA.name())
                .eq("Status_", 1)
                .build();
        query.add("group by YM_");
        query.openReadonly();
        return query;
    }

}
