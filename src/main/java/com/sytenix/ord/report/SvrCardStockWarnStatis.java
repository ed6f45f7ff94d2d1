/*
 * Charts, by part class, the total quantity of parts that breach a stock limit, counted in units
 * of ten thousand. One query selects parts whose available stock is below a non-zero warning level
 * or above a non-zero maximum, and sums their stock per Class1_. The largest classes are converted
 * into bar rows.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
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

import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

/**
 * 库存预警数智分析（数量，单位：万）
 */
@CardGroup("TStock")
@Component
@Description(value = "库存预警数智分析（数量，单位：万）")
@Permission("stock.report.inout")
@ServiceCache(expire = 1200,level = ServiceCacheLevel.user)
public class SvrCardStockWarnStatis extends 
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockWarnStatis.BodyOutEntity> implements IVuiReportBar {
    
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "类别")
        String key_;
        @Column(length = 20, name = "数量")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Class1_,sum(ps.Stock_) as stock_ from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        // Company number, Used_ below 2 and UPControl_ at least 0 are all required. A zero
        // WarnNum_ or MaxStock_ disables that particular check for the row.
        query.add("where pi.CorpNo_='%s' and pi.Used_< 2 and pi.UPControl_>=0 and (", handle.getCorpNo());
        query.add("(ps.WarnNum_<> 0 and ps.AvaiStock_< ps.WarnNum_)");
        query.add("or (ps.MaxStock_<> 0 and ps.AvaiStock_> ps.MaxStock_))");
        query.add("and pi.Code_ not REGEXP '{*}'");
        query.add("group by pi.Class1_ order by stock_ desc");
        // With descending order and a maximum of 6, only the six classes with the most flagged
        // stock are returned.
        query.setMaximum(6);
        query.openReadonly();

        DataSet dataOut = new DataSet();
        query.first();
        while (query.fetch()) {
            // Stock is divided by 10000 and rounded with scale 0; for example, 53000 becomes 5.3
            // and then 5.
            double stock = Utils.roundTo(query.getDouble("stock_", 0) / 10000, 0);
            dataOut.append().setValue("key_", query.getString("Class1_"))
                            .setValue("value_", stock);
        }
        return dataOut.setOk();
    }
}
