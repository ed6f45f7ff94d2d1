/*
 * Turns a stored report record into bar-chart rows for four daily sales figures: orders taken,
 * sales, returns and receipts. Configured sample data for "CardSaleDayAnalysis" wins if present.
 * Otherwise the Reportmsg entity keyed by ReportTypeEnum.ReportSaleDayAnalysis is loaded, and its
 * Data_ JSON is parsed into a DataSet whose head carries the amounts and a subject. appendItem
 * writes each amount as a row, using BodyOutEntity's @Column names found by reflection as the
 * value column. A missing record or empty JSON yields an empty dataset marked OK.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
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
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.Reportmsg;
import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.entity.ReportTypeEnum;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TOrd")
@Component
@Description("昨日销售数据分析")
@Permission("sell.report.total")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardSaleDayAnalysis
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSaleDayAnalysis.BodyOutEntity>
        implements IVuiReportBar {
    private static Logger log = LoggerFactory.getLogger(SvrCardSaleDayAnalysis.class);

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "类别")
        String key_;
        @Column(length = 20, name = "数量")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardSaleDayAnalysis");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }
        DataSet ds = new DataSet();
        // Looks up the single Reportmsg whose key is the enum's name; the report is read from this
        // stored record, not computed here.
        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class,ReportTypeEnum.ReportSaleDayAnalysis.name());
        if (report.isEmpty()) {
            return ds.setOk();
        }

        String json = report.get().getData_();
        if (Utils.isEmpty(json)) {
            return ds.setOk();
        }

        // The whole payload lives in the head of the parsed dataset: the four DayAmount fields and
        // Subject_.
        DataSet dataSet = new DataSet().setJson(json);
        DataRow head = dataSet.head();
        appendItem(ds, Lang.as("接单"), head.getDouble("DayAmountOD", -2));
        appendItem(ds, Lang.as("销售"), head.getDouble("DayAmountBC", -2));
        appendItem(ds, Lang.as("退货"), head.getDouble("DayAmountAG", -2));
        appendItem(ds, Lang.as("收款"), head.getDouble("DayAmountAR", -2));
        // Copies the report subject into the output head so it travels with the chart rows.
        ds.head().setValue("subject",head.getString("Subject_"));
        return ds.setOk();
    }

    /**
     * Appends one row per non-key field of BodyOutEntity, keyed by the label. Because value_ is
     * the only other declared field, each call adds exactly one row, such as key_ "销售" with column
     * "数量" set to the amount.
     */
    private void appendItem(DataSet ds, String key, double value) {
        BodyOutEntity body = new BodyOutEntity();
        body.key_ = key;
        body.value_ = value;

        // The value column is named from the @Column annotation ("数量"), not "value_", so consumers
        // must read that name.
        for (Field field : body.getClass().getDeclaredFields()) {
            if ("key_".equals(field.getName())) {
                continue;
            }
            String name = field.getDeclaredAnnotation(Column.class).name();
            // If the annotation name is empty, the error is logged and appending stops, so that
            // label gets no row at all.
            if (Utils.isEmpty(name)) {
                log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                return;
            }

            double val = 0;
            try {
                // If reading the field fails, the error is logged and the row is still appended,
                // with the value 0.
                val = (double) field.get(body);
            } catch (Exception e) {
                log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
            }
            ds.append().setValue("key_", key).setValue(name, val);
        }
    }
}
