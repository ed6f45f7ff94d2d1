/*
 * Breaks the company's stock value down by the part field Class1_ for a bar chart, in units of ten
 * thousand. updateStockAmountRate sums unit price times quantity per class, keeps the largest
 * classes and folds the rest into an "other" row. process then scales each amount for display.
 * Results are cached per company, not per user.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

/**
 * 库存金额占比
 * 数据摘要 (金额，单位：万)
 */
@CardGroup("TStock")
@Component
@Description(value = "库存金额占比数智分析（金额，单位：万）")
@Permission("stock.report.inout")
@ServiceCache(expire = 1200,level = ServiceCacheLevel.corp)
public class SvrCardStockAmountRate extends 
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockAmountRate.BodyOutEntity> implements IVuiReportBar {
    
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类别")
        String key_;
        @Column(length = 20, name = "金额")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        
        DataSet origin = updateStockAmountRate(handle);
        DataSet dataOut = new DataSet();
        origin.first();
        while (origin.fetch()) {
            // Each amount is divided by 10000 and rounded with scale 0 before charting; for
            // example, 30000 becomes 3.
            double stockAmount = Utils.roundTo(origin.getDouble("stock_amount_", 0) / 10000, 0);
            dataOut.append().setValue("key_", origin.getString("Class1_"))
                            .setValue("value_", stockAmount);
        }
        return dataOut.setOk();
    }
    
    @Description(value = "库存金额占比(按分类)")
    private DataSet updateStockAmountRate(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Class1_,sum(case when ps.Stock_<> 0 then ps.Stock_ else 0 end) as stock_,");
        query.add("sum(case when ps.Stock_<> 0 then pi.InUP_*ps.Stock_ else 0 end) as stock_amount_ from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).lt("pi.Used_", 2).neq("ps.Stock_", 0).build();
        // Grouping is by Class1_ and ordering by stock value descending, so the rows kept below
        // are the largest classes.
        query.add("group by CLass1_");
        query.add("order by stock_amount_ desc");
        query.openReadonly();
        
        DataSet result = new DataSet();
        // The grand total covers every class returned, including those past the cutoff. When the
        // total is zero or below, an empty data set is returned.
        double total = query.records().stream().mapToDouble(row -> row.getDouble("stock_amount_")).sum();
        if (total > 0) {
            query.first();
            double sum = 0;
            while (query.fetch()) {
                // Per the code's own comment, the tenth record becomes "其他". Its amount is the
                // total minus the rounded amounts already emitted, so it absorbs every remaining
                // class. For example, a total of 150000 with 120000 already emitted gives 30000.
                if (query.recNo() > 9) {
                    //第10条记录为其他
                    result.append().setValue("Class1_", Lang.as("其他"))
                                    .setValue("stock_amount_", Utils.roundTo(total - sum, -2));
                    break;
                }
                
                double stockAmount = Utils.roundTo(query.getDouble("stock_amount_"), -2);
                sum += stockAmount;
                // A class with no Class1_ value is labelled "未知" rather than left blank.
                result.append().setValue("Class1_", query.current().hasValue("Class1_") ? query.getString("Class1_") : Lang.as("未知"))
                                .setValue("stock_amount_", stockAmount);
            }
        }
        return result;
    }
}
