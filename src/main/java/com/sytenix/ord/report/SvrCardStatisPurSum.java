/*
 * Builds a monthly purchase quantity bar card from SvrPurStatis.getStatisPurSum, turning source
 * rows into output rows with a month key and a quantity column. process walks the source rows and
 * calls appendItem for each. appendItem reflects over BodyOutEntity's fields to name the value
 * column after its @Column name. Results are cached per user with an expire of 1800.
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

import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TPur")
@Component
@Description("每月进货统计数据分析")
@Permission("purchase.report.total")
@ServiceCache(expire = 1800L, level = ServiceCacheLevel.user)
public class SvrCardStatisPurSum
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStatisPurSum.BodyOutEntity>
        implements IVuiReportBar {
    private static Logger log = LoggerFactory.getLogger(SvrCardStatisPurSum.class);

    /**
     * The field names key and value, not key_ and value_, decide which field appendItem skips and
     * which key column it writes.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "月份")
        String key;
        @Column(length = 20, name = "数量")
        double value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        SvrPurStatis stat = new SvrPurStatis();
        // The query receives an empty DataRow, so no filter parameters are passed.
        DataSet origin = stat.getStatisPurSum(handle, DataRow.of());
        DataSet dataOut = new DataSet();
        origin.first();
        while (origin.fetch()) {
            this.appendItem(dataOut, origin.getString("date_"), origin.getDouble("num", -2));
        }
        return dataOut.setOk();
    }

    /**
     * A new row is appended for each non-key field rather than once per call. With the single
     * value field, each call adds exactly one row holding key and the 数量 column.
     */
    private void appendItem(DataSet ds, String key, double value) {
        BodyOutEntity body = new BodyOutEntity();
        body.key = key;
        body.value = value;

        for (Field field : body.getClass().getDeclaredFields()) {
            // 如果是 key 字段，则跳过（因为已经赋值）
            if ("key".equals(field.getName())) {
                continue;
            }
            // 从字段的 @Column 注解中获取字段名
            String name = field.getDeclaredAnnotation(Column.class).name();
            // A field without an annotation name ends the call early, and no row is added for it.
            if (Utils.isEmpty(name)) {
                log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                return;
            }
            // 获取当前key对应的值，防止报错
            double val = 0;
            // A failed read or cast is logged, and the row still gets 0 for that column.
            try {
                Object obj = field.get(body);
                val = (double) obj;
            } catch (Exception e) {
                log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
            }
            // 赋值到 ds
            ds.append().setValue("key", key).setValue(name, val);
        }
    }
}
