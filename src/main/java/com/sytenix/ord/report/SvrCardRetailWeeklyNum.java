/*
 * Produces bar-chart data of daily retail document counts from SvrRetailMCStatis.getWeeklyBE, or
 * returns configured sample data for "CardRetailWeeklyNum" when present. Each source row maps its
 * TBDate_ to key_ and its num_ to value_. The output is put in meta mode, and its field
 * definitions are filled from the annotations on BodyOutEntity, so the chart receives column names
 * alongside the values. When the source is empty, the source dataset itself is returned.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.IVuiReport;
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
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TOrd")
@Component
@Description("最近7天每日零售数据")
@Permission("sell.stock.out.retail")
@ServiceCache(expire = 3600, level = ServiceCacheLevel.user)
public class SvrCardRetailWeeklyNum
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardRetailWeeklyNum.BodyOutEntity>
        implements IVuiReportBar {

    public static final String title = "最近7天每日零售数据";

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 20, name = "日期")
        String key_;
        @Column(length = 20, name = "数量")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardRetailWeeklyNum");
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();
        }

        DataSet origin = new SvrRetailMCStatis().getWeeklyBE(handle, DataRow.of());
        // Returns the empty source as-is rather than a new dataset, so no field metadata is added
        // in this case.
        if (origin.eof()){
            return origin.setOk();
        }
        DataSet dataOut = new DataSet().setMeta(true);

        // Rewinds to the first row so the fetch loop that follows starts at the beginning and
        // covers every row.
        origin.first();
        while (origin.fetch()){
            dataOut.append();
            dataOut.setValue("key_",origin.getString("TBDate_"))
                    .setValue("value_",origin.getInt("num_"));
        }

        // For each entry that buildFields derives from BodyOutEntity, registers the field and sets
        // its display name from the @Column name (for example key_ becomes "日期"). This only has
        // effect because setMeta(true) was set above.
        IVuiReport.buildFields(BodyOutEntity.class).forEach((field,name)->dataOut.fields().add(field).setName(name));
        return dataOut.setOk();
    }
}
