/*
 * Reshapes the output of SvrPurStatis.countABPerMonth into bar-chart rows, one per source row.
 * Demo data registered under CardPurPartNum takes precedence when it exists. Each row keeps the
 * source name_ as key_ and copies value_ into a column named by the localized form of 数量.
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

import com.sytenix.ord.services.SvrPurStatis;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup(value = "TOrd")
@Component
@Description(value = "最近半年每月进货数据")
@Permission(value = "purchase.report.total")
@ServiceCache(expire = 30 * 60, level = ServiceCacheLevel.user)
public class SvrCardPurPartNum
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardPurPartNum.BodyOutEntity>
        implements IVuiReportBar {
    public static final String title = "最近半年每月进货数据";

    /**
     * Declared output columns. process writes the quantity under the column name Lang.as("数量")
     * rather than under value_.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "月份")
        String key_;
        @Column(length = 20, name = "数量")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle,
                              EmptyEntity headIn,
                              List<EmptyEntity> bodyIn) throws DataException {
        // 判断演示数据是否存在
        var sampleData = new SysMenuList().getSampleData(handle, "CardPurPartNum");
        // When demo data exists it is returned directly and no statistics are queried.
        if (sampleData.isPresent()) {
            var dataSet = sampleData.get();
            return dataSet.setOk();
        }

        var dataOut = new DataSet();
        var svr = new SvrPurStatis();
        // DataRow.of() passes an empty parameter row to the statistics call.
        var origin = svr.countABPerMonth(handle, DataRow.of());
        // first() resets the cursor so that fetch visits every source row from the beginning.
        origin.first();
        while(origin.fetch()) {
            dataOut.append().setValue("key_", origin.getString("name_"));
            // setValue after append writes to the row just appended, so the key and the quantity
            // land in the same output row.
            dataOut.setValue(Lang.as("数量"), origin.getDouble("value_", -2));
        }
        return dataOut.setOk();
    }
}
