/*
 * Builds a twelve-row month/amount dataset for a bar report card from a report snapshot stored
 * beforehand in Reportmsg. process loads the snapshot keyed by the ReportMKYearAnalysis type name,
 * parses its JSON and reads the head fields ADMonthAmount1 through ADMonthAmount12. appendItem
 * turns each month into output rows by reflecting over BodyOutEntity. A missing snapshot or empty
 * JSON yields an empty dataset that is still marked OK.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.Reportmsg;
import site.diteng.common.my.entity.ReportTypeEnum;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup(value = "TMake")
@Component
@Description(value = "年底生产产值分析数据")
@ServiceCache(expire = 30 * 60, level = ServiceCacheLevel.user)
@Permission(value = "make.plan.manage")
public class SvrCardMKYearAnalysis
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardMKYearAnalysis.BodyOutEntity>
        implements IVuiReportBar {
    private static Logger log = LoggerFactory.getLogger(SvrCardMKYearAnalysis.class);

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "月份")
        String key;
        @Column(length = 20, name = "金额")
        double value;
    }

    @Override
    protected DataSet process(IHandle handle,
                              EmptyEntity headIn,
                              List<EmptyEntity> bodyIn) throws DataException {
        var ds = new DataSet();

        // 读取预存的报表
        var report = EntityOne.open(handle, Reportmsg.class, new String[] { ReportTypeEnum.ReportMKYearAnalysis.name() } );
        // No stored report gives an empty, successful result rather than an exception.
        if (report.isEmpty()) {
            return ds.setOk();
        }
        String json = report.get().getData_();
        if (Utils.isEmpty(json)) {
            return ds.setOk();
        }
        // The monthly totals are read from the snapshot's head row, not from its body.
        var dataSet = new DataSet().setJson(json);
        var head = dataSet.head();
        List<String> groups = new ArrayList<>();
        // Months run from 1 to 12 in order. For i = 3 the row key is "3" followed by the localized
        // month word, and the value comes from head field ADMonthAmount3.
        for (int i = 1; i <= 12; i++) {
            String key = i + Lang.as("月");
            groups.add(key);
            String field = String.format("%s%s", "ADMonthAmount", i);
            this.appendItem(ds, key, head.getDouble(field, -2));
        }
        return ds.setOk();
    }

    private void appendItem(DataSet ds, String key, double value) {
        BodyOutEntity body = new BodyOutEntity();
        body.key = key;
        body.value = value;
        // 取出 class 中的所有变量，然后找到 @Column 中的name，作为数据集中的 field
        for (Field field : body.getClass().getDeclaredFields()) {
            if (!"key".equals(field.getName())) {
                String name = field.getDeclaredAnnotation(Column.class).name();
                // A field without a column name ends the whole call after logging, so no row is
                // added for it.
                if (Utils.isEmpty(name)) {
                    log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                    return;
                }
                // If reading the field through reflection fails, the error is logged and the row
                // is still appended with 0.
                double val = 0;
                try {
                    val = (double) field.get(body);
                } catch (Exception e) {
                    log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
                }
                ds.append().setValue("key", key).setValue(name, val);
            }
        }
    }
}
