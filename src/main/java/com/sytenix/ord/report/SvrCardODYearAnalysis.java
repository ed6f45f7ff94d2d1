/*
 * Serves a year's monthly order-taking amounts as twelve bar-chart rows. process first returns
 * demo data registered under CardODYearAnalysis when it exists. Otherwise it loads the Reportmsg
 * snapshot of type ReportODYearAnalysis, parses its JSON and reads the head fields ODMonthAmount1
 * to ODMonthAmount12. appendItem reflects over BodyOutEntity so that each month becomes a row
 * keyed by key_, with the amount under the annotated column name. Results are cached per user.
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
import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.entity.ReportTypeEnum;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

/**
 * 接单数据汇总
 */
@CardGroup(value = "TOrd")
@Component
@Description(value = "年度接单汇总数据")
@Permission(value = "sell.report.total")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardODYearAnalysis
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardODYearAnalysis.BodyOutEntity>
        implements IVuiReportBar {
    private static Logger log = LoggerFactory.getLogger(SvrCardODYearAnalysis.class);

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "月份")
        String key_;
        @Column(length = 20, name = "金额")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle,
                              EmptyEntity headIn,
                              List<EmptyEntity> bodyIn) throws DataException {
        // 判断演示数据是否存在
        var sampleData = new SysMenuList().getSampleData(handle, "CardODYearAnalysis");
        // Demo data takes precedence. When it is present it is returned as it is, and no report
        // lookup happens.
        if (sampleData.isPresent()) {
            var dataSet = sampleData.get();
            return dataSet.setOk();
        }

        var ds = new DataSet();

        // 读取预存的报表
        var report = EntityOne.open(handle, Reportmsg.class, new String[] { ReportTypeEnum.ReportODYearAnalysis.name() } );
        // Without a stored report, or when the report's data is empty, an empty dataset is
        // returned with OK status.
        if (report.isEmpty()) {
            return ds.setOk();
        }
        String json = report.get().getData_();
        if (Utils.isEmpty(json)) {
            return ds.setOk();
        }
        // The stored JSON holds the monthly totals in its head row.
        var dataSet = new DataSet().setJson(json);
        var head = dataSet.head();
        List<String> groups = new ArrayList<>();
        // For i = 12 the key is "12" plus the localized month word, and the amount comes from head
        // field ODMonthAmount12. Rows are emitted in month order.
        for(int i = 1; i <= 12; i++) {
            String key = i + Lang.as("月");
            groups.add(key);
            String field = String.format("%s%s", "ODMonthAmount", i);
            this.appendItem(ds, key, head.getDouble(field, -2));
        }
        return ds.setOk();
    }

    /**
     * Fills a new BodyOutEntity and appends one output row per declared field except key_. With
     * the current entity that is one row per call, carrying key_ and the 金额 column.
     */
    private void appendItem(DataSet ds, String key, double value) {
        BodyOutEntity body = new BodyOutEntity();
        body.key_ = key;
        body.value_ = value;
        // 取出 class 中的所有变量，然后找到 @Column 中的name，作为数据集中的 field
        for (Field field : body.getClass().getDeclaredFields()) {
            // Only key_ is excluded here, so any field added to BodyOutEntity would produce an
            // extra row for every month.
            if (!"key_".equals(field.getName())) {
                String name = field.getDeclaredAnnotation(Column.class).name();
                // A field missing its @Column name stops the call after logging, and that month
                // gets no row.
                if (Utils.isEmpty(name)) {
                    log.error("类 {} 中未为 @Column 配置注解 name ",body.getClass());
                    return;
                }
                // If reading the field through reflection throws, the error is logged and 0 is
                // written instead.
                double val = 0;
                try {
                    val = (double) field.get(body);
                } catch (Exception e) {
                    log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
                }
                // The key column is the literal key_, while the value column takes its name from
                // the annotation.
                ds.append().setValue("key_", key).setValue(name, val);
            }
        }
    }
}
