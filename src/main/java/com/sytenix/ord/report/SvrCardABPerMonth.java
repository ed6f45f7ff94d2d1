/*
 * Builds a per-month purchase series for a line-chart card. process takes the monthly rows from
 * SvrPurStatis.countABPerMonth and passes each row's name_ and value_ to appendItem. appendItem
 * turns each pair into output rows by reading BodyOutEntity through reflection. The @Column names
 * of BodyOutEntity become the output field names, so that entity decides the shape of the result.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.ord.services.SvrPurStatis;

import jakarta.persistence.Column;

import java.lang.reflect.Field;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportLine;
import site.diteng.common.my.other.CardGroup;

/**
 * The card belongs to the TPur group and needs the purchase.report.total permission. Its results
 * are cached at user level with expire 1800.
 */
@CardGroup("TPur")
@Component
@Description("采购金额汇总")
@Permission("purchase.report.total")
@ServiceCache(expire = 1800, level = ServiceCacheLevel.user)
public class SvrCardABPerMonth extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardABPerMonth.BodyOutEntity>
        implements IVuiReportLine {
    private static Logger log = LoggerFactory.getLogger(SvrCardABPerMonth.class);

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "月份")
        String key;

        @Column(length = 20, name = "数量")
        double value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet origin = new SvrPurStatis().countABPerMonth(handle, DataRow.of());
        DataSet dataOut = new DataSet();

        // Rewinds origin so that the fetch loop starts from its first row.
        origin.first();
        while (origin.fetch()) {
            appendItem(dataOut, origin.getString("name_"), origin.getDouble("value_", -2));
        }
        return dataOut.setOk();
    }

    /**
     * 用于加工 BodyOutEntity 后将实体中数值 append 为 DataSet 字段. 注意: 实体中的 key 不会被输出. 实体中字段必须添加 @Column
     * 注解并配置其中的 name 属性.
     *
     * @param ds    最终输出的数据集
     * @param key   对应实体中的 key 参数
     * @param value 对应实体中的 value 参数
     */
    private void appendItem(DataSet ds, String key, double value) {
        BodyOutEntity body = new BodyOutEntity();

        body.key = key;
        body.value = value;

        // Each non-key field produces its own row holding key plus that field's value under its
        // column name. With the single value field, every call adds one row: ("M1", 12.5) gives
        // {key: M1, 数量: 12.5}. A second value field would add a second row, not a second column.
        for (Field field : body.getClass().getDeclaredFields()) {
            if ("key".equals(field.getName()))
                continue;

            String name = field.getDeclaredAnnotation(Column.class).name();
            // An empty name ends the loop, so the fields not yet handled in this call are dropped.
            if (Utils.isEmpty(name)) {
                log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                return;
            }

            double val = 0;
            try {
                // Unboxes the Double read by reflection. If the read fails, the error is logged
                // and the row is still written with 0.
                val = (double) field.get(body);
            } catch (Exception e) {
                log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
            }
            ds.append()
                    .setValue("key", key)
                    .setValue(name, val);
        }
    }

}
