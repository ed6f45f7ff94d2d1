/*
 * Supplies pie-chart data of sales amount per top-level product class from
 * SvrTOrdStatis.getClassRankByBCAmount. Configured sample data for "CardSaleClass1Rank" takes
 * precedence when present. Each source row contributes its name_ as key_ and its amount_ as
 * value_, preserving the source order. An empty source produces an empty dataset marked OK.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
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
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TOrd")
@Component
@Description("最近半年商品大类销售排名数据")
@Permission("sell.report.total")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardSaleClass1Rank
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSaleClass1Rank.BodyOutEntity>
        implements IVuiReportPie {

    public static final String title = "最近半年商品大类销售排名数据";

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "大类")
        String key_;
        @Column(length = 20, name = "金额")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardSaleClass1Rank");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        // The ranking is requested with an empty DataRow; the time window and ordering are decided
        // inside the statistic service.
        DataSet origin = new SvrTOrdStatis().getClassRankByBCAmount(handle, DataRow.of());
        DataSet dataOut = new DataSet();

        // For a non-empty result, first() rewinds before the fetch loop so that every row is
        // copied, including the first.
        if (!origin.eof()) {
            origin.first();
            while (origin.fetch()) {
                dataOut.append()
                        .setValue("key_", origin.getString("name_"))
                        .setValue("value_", origin.getDouble("amount_", -2));
            }
        }
        return dataOut.setOk();
    }
}
