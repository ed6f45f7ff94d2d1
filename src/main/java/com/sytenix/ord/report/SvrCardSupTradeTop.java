/*
 * Ranks the current company's suppliers by purchase value for the current calendar year, for a bar
 * chart. updateSupTradeTop sums TOriAmount_ of confirmed DA purchase headers per supplier and
 * keeps the top five. process converts each sum to units of ten thousand, keyed by supplier name.
 * Results are cached per user.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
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

import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

/**
 * 供应商交易排名
 * 数据摘要 (万元)
 */
@CardGroup("TPur")
@Component
@Description(value = "供应商交易排名（万元）")
@Permission("purchase.report.total")
@ServiceCache(expire = 600,level = ServiceCacheLevel.user)
public class SvrCardSupTradeTop extends 
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSupTradeTop.BodyOutEntity> implements IVuiReportBar {
    
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "供应商名称")
        String key_;
        @Column(length = 20, name = "金额")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        
        DataSet origin = updateSupTradeTop(handle);

        DataSet dataOut = new DataSet();
        origin.first();
        while (origin.fetch()) {
            // Dividing by 10000 is followed by rounding with scale -2, so the displayed value
            // keeps fractional ten-thousands rather than a whole number.
            double amount = Utils.roundTo(origin.getDouble("amount_") / 10000, -2);
            dataOut.append().setValue("key_", origin.getString("Name_"))
                            .setValue("value_", amount);
        }
        return dataOut.setOk();
    }
    
    @Description(value = "供应商交易排名TOP")
    private DataSet updateSupTradeTop(IHandle handle) {
        Datetime now = new Datetime();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select si.Name_,sum(h.TOriAmount_) as amount_ from %s h", "PurH");
        query.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.SupCode_=si.Code_", "supinfo");
        // The date range runs from the start of January 1 to the end of December 31 of the current
        // year, and only DA headers with Status_ 1 are counted.
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                        .between("h.TBDate_", new Datetime(now.getYear() + "-01-01").toDayStart(), new Datetime(now.getYear() + "-12-31").toDayEnd())
                        .eq("h.TB_", TBType.DA.name()).eq("h.Status_", Integer.valueOf(1))
                        .build();
        // Grouping is by supplier code while the name is shown. Descending order with a maximum of
        // 5 returns the five largest suppliers.
        query.add("group by h.SupCode_");
        query.add("order by amount_ desc");
        query.setMaximum(5);
        query.openReadonly();
        return query;
    }
}
