/*
 * Builds a pie chart of net sales quantity per product class (PartInfo.Class1_) for the current
 * company over the last six calendar months. It counts CNY documents of types BC and AG with
 * Final_ 1 lines. updatePartSaleRank sums both document tables per class, keeps the four largest
 * classes and folds the rest into one 其他 row. process turns those rows into percentage slices with
 * labels. When a stored sample DataSet for CardPartSaleRank exists, it replaces the whole
 * computation.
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
import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

/**
 * 商品销售前五
 */
@CardGroup("TOrd")
@Component
@Description(SvrCardPartSaleRank.title)
@Permission("sell.report.total")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardPartSaleRank
    extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardPartSaleRank.BodyOutEntity>
    implements IVuiReportPie {
    public static final String title = "商品销售前五";

    /**
     * Describes a pie slice: key_ is the class label and value_ its percentage of the total.
     */
    @Data
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类别")
        String key_;
        @Column(length = 20, name = "数量")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        // 获取数据样板
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardPartSaleRank");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        var data = updatePartSaleRank(handle);

        // This total equals the query total because the 其他 row carries the remainder. When
        // updatePartSaleRank returns no rows, the loop below never divides by it.
        double total = data.records().stream().mapToDouble(row -> row.getDouble("num_")).sum();
        var ds = new DataSet();
        double rateSum = 0;
        double num, rate;
        data.first();
        while (data.fetch()) {
            // The fifth row is the 其他 row from updatePartSaleRank. Its share is 100 minus the
            // rounded shares before it, so the slices add up to 100. Example: classes of 50, 30,
            // 10, 5, 3 and 2 give 50, 30, 10 and 5, then 100 - 95 = 5 for 其他.
            if (data.recNo() > 4) {
                rate = Utils.roundTo(100 - rateSum, -2);
                ds.append().setValue("key_", Lang.as("其他")).setValue("value_", rate)
                    .setValue("title_", String.format(Lang.as("其他 : %s%%"), rate));
                break;
            } else {
                num = data.getDouble("num_");
                rate = Utils.roundTo((double) (num / total) * 100, -2);
                rateSum += rate;
                // A class with no Class1_ value is labelled 未知.
                String name = data.current().hasValue("Class1_") ? data.getString("Class1_") : Lang.as("未知");
                ds.append().setValue("key_", name).setValue("value_", rate)
                    .setValue("title_", String.format("%s : %s%%", name, rate));
            }
        }
        return ds.setOk();
    }

    /**
     * Returns at most five rows by descending quantity: up to four classes, each with Class1_,
     * num_ and rate_ text ending in %. When there are more than four classes, a 其他 row for all the
     * rest follows. The result is empty when the net total is zero or negative.
     */
    @Description("销售商品排名、单品销售分析")
    private DataSet updatePartSaleRank(IHandle handle) {
        var now = new Datetime();

        var query = new MysqlQuery(handle);
        // Documents whose type starts with A, such as returns, subtract from the quantity, so a
        // class can come out negative. Sales (BC) are kept in TranB1H and sales returns (AG) in
        // TranB2H, so both are read and summed per class.
        query.add("select Class1_,sum(num_) as num_ from (");
        // Header and line table pairs. The first pair holds sales documents and the second holds
        // returns, and both are read with the same joins and filters.
        String[][] tables = { { "TranB1H", "TranB1B" }, { "TranB2H", "TranB2B" } };
        for (String[] table : tables) {
            // A reference comparison with the first pair puts union all only before the second
            // subquery.
            if (table != tables[0])
                query.add("union all");
            query.add("select pi.Class1_,sum(case when left (H.TB_,1)='A' then-B.Num_ else B.Num_ end) as num_ from %s H",
                table[0]);
            query.add("inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", table[1]);
            query.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");
            // Covers the first day of the month five months back through the end of this month,
            // six calendar months in all.
            query.addWhere().eq("H.CorpNo_", handle.getCorpNo())
                .between("H.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .in("H.TB_", java.util.List.of(TBType.AG.name(), TBType.BC.name()))
                .eq("H.Currency_", "CNY")
                .eq("B.Final_", 1).build();
            // Each branch is grouped by class on its own, and the outer query below merges the two
            // branches per class.
            query.add("group by pi.class1_");
        }
        // The outer group by adds the sales and returns sums of the same class into one net num_.
        query.add(") t group by Class1_");
        query.add("order by Num_ desc");
        query.openReadonly();

        // Net total across all classes. Returns can push it to zero or below, and then the ranking
        // is skipped.
        double total = query.records().stream().mapToDouble(row -> row.getDouble("num_")).sum();
        DataSet result = new DataSet();
        if (total > 0) {
            query.first();
            double rateSum = 0;
            double num, sum = 0, rate;
            while (query.fetch()) {

                // recNo is 1-based, so rows 1 to 4 are listed and the fifth row collects the rest.
                // Its num_ is total minus the four listed quantities, which also covers any
                // classes beyond the fifth.
                if (query.recNo() > 4) {
                    result.append().setValue("Class1_", Lang.as("其他")).setValue("num_", total - sum)
                        .setValue("rate_", Utils.roundTo(100 - rateSum, -2) + "%");
                    break;
                } else {
                    num = query.getDouble("num_");
                    // Share in percent; for example, 30 out of a total of 100 gives 30.
                    rate = Utils.roundTo(num / total * 100, -2);
                    rateSum += rate;
                    sum += num;
                    result.append()
                        .setValue("Class1_",
                        query.current().hasValue("Class1_") ? query.getString("Class1_") : Lang.as("未知"))
                        .setValue("num_", Utils.roundTo(num, -2)).setValue("rate_", rate + "%");
                }
            }
            return result;
        } else {
            return result;
        }
    }

}
