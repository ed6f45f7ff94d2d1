/*
 * Builds a pie-chart breakdown of sales quantity by customer level for the current corp, over the
 * current month and the five before it. process returns configured sample data when SysMenuList
 * supplies it. Otherwise it calls updateCusType, which totals quantity per ci.OutUPLevel_ from the
 * TranB1 and TranB2 document pairs and merges the two results. It then keeps four rows and folds
 * the rest into one remainder row. Level codes become labels through a code-to-label map that
 * updateCusType stores in the result head and process reads back row by row.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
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
import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

/**
 * Responses are cached at user level with an expire of 600, so the chart can lag behind newly
 * entered documents.
 */
@CardGroup("TOrd")
@Component
@Description("客户类型")
@Permission("sell.report.total")
@ServiceCache(expire = 600L, level = ServiceCacheLevel.user)
public class SvrCardCusType extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCusType.BodyOutEntity>
        implements IVuiReportPie {

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类型")
        String key_;
        @Column(length = 20, name = "数量")
        double value_;
    }

    public static final String title = "客户类型";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // When sample data is configured for this card it is returned unchanged and no database
        // query runs.
        Optional<DataSet> dataOpt = new SysMenuList().getSampleData(handle, "CardCusType");
        if (dataOpt.isPresent()) {
            var result = dataOpt.get();
            return result.setOk();
        }

        DataSet source = updateCusType(handle);
        var ds = new DataSet();
        DataRow head = source.head();
        while (source.fetch()) {
            // OutUPLevel_ holds the level code, which is used as a field name in the head map set
            // at the end of updateCusType to fetch its label; value_ then carries the percentage
            // rate, not the quantity.
            String name = head.getString(source.getString("OutUPLevel_"));
            String rate = source.getString("rate_");
            ds.append()
                    .setValue("key_", name)
                    .setValue("value_", rate)
                    .setValue("title_", String.format("%s:%s%%", name, rate));
        }
        return ds.setOk();
    }

    @Description("客户类型")
    private DataSet updateCusType(IHandle handle) {
        Datetime now = new Datetime();
        var queryB1 = new MysqlQuery(handle);
        // Rows whose TB_ starts with 'A' contribute negative quantity, so a level's total can fall
        // below zero.
        queryB1.add("select ci.OutUPLevel_,sum(case when left (H.TB_,1)='A' then-B.Num_ else B.Num_ end) as num_ from %s B", "TranB1B");
        queryB1.add("inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", "TranB1H");
        queryB1.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        queryB1.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // Only documents with Status_ 1 in CNY and body lines with Final_ 1 are counted, level 3
        // customers are excluded, and parts with negative UPControl_ are left out.
        queryB1.addWhere()
                .eq("H.CorpNo_", handle.getCorpNo())
                .between("H.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("H.Status_", 1)
                .eq("H.Currency_", "CNY")
                .eq("B.Final_", 1)
                .neq("ci.OutUPLevel_", 3)
                .gte("pi.UPControl_", 0)
                .build();
        queryB1.add("group by ci.OutUPLevel_");
        queryB1.add("order by num_ desc");
        queryB1.openReadonly();

        var queryB2 = new MysqlQuery(handle);
        queryB2.add("select ci.OutUPLevel_,sum(case when left (H.TB_,1)='A' then-B.Num_ else B.Num_ end) as num_ from %s B", "TranB2B");
        queryB2.add("inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_", "TranB2H");
        queryB2.add("inner join %s ci on ci.CorpNo_=H.CorpNo_ and ci.Code_=H.CusCode_", "cusinfo");
        queryB2.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        queryB2.addWhere()
                .eq("H.CorpNo_", handle.getCorpNo())
                .between("H.TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toMonthEof())
                .eq("H.Status_", 1)
                .eq("H.Currency_", "CNY")
                .eq("B.Final_", 1)
                .neq("ci.OutUPLevel_", 3)
                .gte("pi.UPControl_", 0)
                .build();
        queryB2.add("group by ci.OutUPLevel_");
        queryB2.add("order by num_ desc");
        queryB2.openReadonly();

        // merge the TranB2 totals into the TranB1 totals per customer level
        while (queryB2.fetch()) {
            // locate moves queryB1's cursor onto the matching level so setValue updates that row;
            // levels found only in TranB2 are appended at the end of queryB1.
            if (queryB1.locate("OutUPLevel_", queryB2.getInt("OutUPLevel_"))) {
                queryB1.setValue("num_", queryB1.getDouble("num_") + queryB2.getDouble("num_"));
            } else {
                queryB1.append()
                        .setValue("OutUPLevel_", queryB2.getInt("OutUPLevel_"))
                        .setValue("num_", queryB2.getDouble("num_"));
            }
        }

        // The grand total spans every level, including those later folded into the remainder row;
        // if it is zero or negative the result has no rows.
        double total = queryB1.records().stream().mapToDouble(row -> row.getDouble("num_")).sum();
        DataSet result = new DataSet();
        if (total > 0) {
            // The locate and append calls above moved the cursor, so it is reset before the rows
            // are scanned.
            queryB1.first();
            double rateSum = 0;
            double sum = 0;
            while (queryB1.fetch()) {
                // Four rows are kept; on the fifth, a single remainder row takes the total minus
                // the kept quantity and 100 minus the kept rates, then the loop stops. Example:
                // totals 50, 30, 10, 5, 5 give rates 50, 30, 10, 5 and a remainder of 5 at rate 5.
                if (queryB1.recNo() > 4) {
                    result.append()
                            .setValue("OutUPLevel_", Lang.as("其他"))
                            .setValue("num_", total - sum)
                            .setValue("rate_", Utils.roundTo(100 - rateSum, -2));
                    break;
                } else {
                    double num = queryB1.getDouble("num_");
                    // Each rate is rounded on its own, so deriving the remainder as 100 minus
                    // their sum keeps the shown rates adding up to 100 whenever a remainder row
                    // exists.
                    double rate = Utils.roundTo(num / total * 100.0, -2);
                    rateSum += rate;
                    sum += num;
                    result.append()
                            .setValue("OutUPLevel_", queryB1.current().hasValue("OutUPLevel_") ? queryB1.getString("OutUPLevel_") : Lang.as("未知"))
                            .setValue("num_", Utils.roundTo(num, -2))
                            .setValue("rate_", rate);
                }
            }
        }

        result.head()
                .setValue("0", Lang.as("代理店"))
                .setValue("1", Lang.as("专卖店"))
                .setValue("2", Lang.as("零售企业客户"))
                .setValue("3", Lang.as("其他"))
                .setValue("4", Lang.as("零售个体客户"));
        return result;
    }
}
