/*
 * Feeds a bar chart of net sales quantity per part class Class1_ for the current corp, over the
 * current month and the five before it. process returns configured sample data if present.
 * Otherwise updatePartSaleRank runs one union query over the TranB1 and TranB2 document pairs and
 * keeps four classes plus a remainder row. process then scales each quantity to units of ten
 * thousand for display.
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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TOrd")
@Component
@Description("单品销售分析（万）")
@Permission("sell.report.total")
@ServiceCache(expire = 600L, level = ServiceCacheLevel.user)
public class SvrCardOrdPartSaleRank extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardOrdPartSaleRank.BodyOutEntity>
        implements IVuiReportBar {
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类别")
        String key_;
        @Column(length = 20, name = "数量")
        double value_;
    }

    public static final String title = "单品销售分析（万）";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Sample data, when configured, short-circuits the query and is returned as is.
        Optional<DataSet> dataOpt = new SysMenuList().getSampleData(handle, "CardOrdPartSaleRank");
        if (dataOpt.isPresent()) {
            var result = dataOpt.get();
            return result.setOk();
        }

        var source = updatePartSaleRank(handle);
        var ds = new DataSet();
        while (source.fetch()) {
            // Quantity is divided by ten thousand and rounded with scale 0; for example 123456
            // becomes 12.3456 before rounding. The rate_ column is not passed on.
            double num = Utils.roundTo(source.getDouble("num_", 0) / 10000.0, 0);
            ds.append()
                    .setValue("key_", source.getString("Class1_"))
                    .setValue("value_", num);
        }
        return ds.setOk();
    }

    @Description("销售商品排名、单品销售分析")
    private DataSet updatePartSaleRank(IHandle handle) {
        Datetime now = new Datetime();
        var query = new MysqlQuery(handle);
        // Quantities on TB_ codes starting with 'A' are subtracted as returns. Sales (BC) are kept
        // in TranB1H and sales returns (AG) in TranB2H, so both are read and summed per class.
        query.add("select Class1_,sum(num_) as num_ from (");
        // Each pair lists the header table, then the body table; the loop emits one grouped
        // subquery per pair.
        String[][] tables = { { "TranB1H", "TranB1B" }, { "TranB2H", "TranB2B" } };
        for (String[] table : tables) {
            // Reference comparison with the first array element places union all only between
            // subqueries, never before the first.
            if (table != tables[0])
                query.add("union all");
            query.add("select pi.Class1_,sum(case when left (H.TB_,1)='A' then-B.Num_ else B.Num_ end) as num_ from %s H", table[0]);
            query.add("inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", table[1]);
            query.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
            // Only AG and BC documents in CNY with body lines having Final_ 1 are read; no Status_
            // filter is applied here.
            query.addWhere()
                    .eq("H.CorpNo_", handle.getCorpNo())
                    .between("H.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                    .in("H.TB_", List.of(TBType.AG.name(), TBType.BC.name()))
                    .eq("H.Currency_", "CNY")
                    .eq("B.Final_", 1)
                    .build();
            query.add("group by pi.class1_");
        }
        // The outer query regroups the two subquery results so a class present in both tables
        // becomes one row, sorted by net quantity descending.
        query.add(") t group by Class1_");
        query.add("order by Num_ desc");
        query.openReadonly();

        // The total covers all classes, including those folded into the remainder; a zero or
        // negative total leaves the result empty.
        double total = query.records().stream().mapToDouble(row -> row.getDouble("num_")).sum();
        DataSet result = new DataSet();
        if (total > 0) {
            double rateSum = 0;
            double sum = 0;
            query.first();
            while (query.fetch()) {
                // beyond the first four classes everything is lumped into one remainder row
                if (query.recNo() > 4) {
                    // The remainder row takes the total minus the first four quantities and 100
                    // minus their rounded rates. For example, totals 40, 30, 10, 10, 6, 4 keep 40,
                    // 30, 10, 10 and add a remainder of 10 at rate 10.
                    result.append()
                            .setValue("Class1_", Lang.as("其他"))
                            .setValue("num_", total - sum)
                            .setValue("rate_", Utils.roundTo(100 - rateSum, -2) + "%");
                    break;
                } else {
                    double num = query.getDouble("num_");
                    // rate_ is stored as text with a percent sign appended.
                    double rate = Utils.roundTo(num / total * 100.0, -2);
                    rateSum += rate;
                    sum += num;
                    result.append()
                            .setValue("Class1_", query.current().hasValue("Class1_") ? query.getString("Class1_") : Lang.as("未知"))
                            .setValue("num_", Utils.roundTo(num, -2))
                            .setValue("rate_", rate + "%");
                }
            }
        }
        return result;
    }
}
