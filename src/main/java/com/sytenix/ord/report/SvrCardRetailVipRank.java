/*
 * Supplies pie-chart data of top retail members by sales amount, drawn from
 * SvrRetailMCStatis.getVipRankByBEAmount. If sample data is configured for "CardRetailVipRank",
 * that dataset is returned instead. Otherwise each source row becomes one output row with the
 * member name as key_ and the amount as value_, in the order the source returns them. An empty
 * source yields an empty dataset that is still marked OK.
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

import com.sytenix.ord.services.SvrRetailMCStatis;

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
@Description("最近半年零售会员排名前五")
@Permission("sell.stock.out.retail")
@ServiceCache(expire = 3600, level = ServiceCacheLevel.user)
public class SvrCardRetailVipRank
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardRetailVipRank.BodyOutEntity>
        implements IVuiReportPie {

    public static final String title = "最近半年零售会员排名前五";

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 20, name = "会员")
        String key_;
        @Column(length = 20, name = "金额")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardRetailVipRank");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        // The ranking is requested with an empty DataRow of parameters; any limit or ordering
        // comes from the statistic service.
        DataSet origin = new SvrRetailMCStatis().getVipRankByBEAmount(handle, DataRow.of());
        DataSet dataOut = new DataSet();

        // The eof check skips the loop entirely for an empty result. Otherwise fetch advances
        // through the rows from the current position, copying each one.
        if (!origin.eof()) {
            while (origin.fetch()) {
                dataOut.append()
                        .setValue("key_", origin.getString("name_"))
                        .setValue("value_", origin.getDouble("amount_", -2));
            }
        }
        return dataOut.setOk();
    }
}
