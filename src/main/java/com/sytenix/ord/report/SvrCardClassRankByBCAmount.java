/*
 * Lists product categories with their sales amounts for a pie-chart card. If static sample data is
 * configured in the menu tree, it is returned. Otherwise each row from
 * SvrTOrdStatis.getClassRankByBCAmount is copied as key_ and value_, and a title is set in the
 * head. Ranking and row count come entirely from that source set; this class does no sorting or
 * limiting.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.ord.services.SvrTOrdStatis;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TOrd")
@Component
@Scope("prototype")
@Description("近半年销售数据排名前五的商品大类（金额）")
@Permission("sell.report.total")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardClassRankByBCAmount
extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardClassRankByBCAmount.BodyOutEntity>
        implements IVuiReportPie {
    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "大类")
        String key_;

        @Column(length = 20, name = "金额")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 若在分组（菜单树）中配置了静态数据则返回此数据，不再进行后续数据加工处理
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardClassRankByBCAmount");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet origin = new SvrTOrdStatis().getClassRankByBCAmount(handle, DataRow.of());
        DataSet ds = new DataSet();
        ds.head().setValue("title", Lang.as("近半年销售金额排名前五的商品大类"));

        // No first() call precedes this loop, so it starts from wherever origin's cursor was left.
        // Each fetched row becomes exactly one output row, in the same order.
        while (origin.fetch()) {
            // The values are written directly under key_ and value_, so BodyOutEntity's @Column
            // names are not applied to these rows.
            ds.append()
                    .setValue("key_", origin.getString("name_"))
                    .setValue("value_", origin.getDouble("amount_", -2));
        }
        return ds.setOk();
    }

}
