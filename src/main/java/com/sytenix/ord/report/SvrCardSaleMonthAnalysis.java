/*
 * Builds the current-month sales analysis card. Unless sample data is configured for the card, it
 * loads one stored report record, parses its JSON and turns the head values into four category
 * rows, each holding a month amount and a year amount. process reads the record and calls
 * appendItem once per category in a fixed order. appendItem writes each row, taking the value
 * column names from the @Column names on BodyOutEntity. Results are cached per user with an expire
 * of 600.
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
@Description("本月销售数据分析")
@Permission("sell.report.total")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardSaleMonthAnalysis
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSaleMonthAnalysis.BodyOutEntity>
        implements IVuiReportBar {
    private static Logger log = LoggerFactory.getLogger(SvrCardSaleMonthAnalysis.class);

    public static class BodyOutEntity extends CustomEntity {
       @Column(length = 10, name = "类别")
       String key_;
       @Column(length = 20, name = "本月")
       double value1_;
       @Column(length = 20, name = "年度")
       double value2_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // When sample data exists for this card code, it is returned as is and no report record is
        // read.
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardSaleMonthAnalysis");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet ds = new DataSet();

        // The record is looked up by the enum constant's name. A missing record or blank data
        // yields an empty successful DataSet rather than an error.
        var report = EntityOne.open(handle, Reportmsg.class, new String[] { ReportTypeEnum.ReportSaleMonthAnalysis.name() });
        if (report.isEmpty()) {
            return ds.setOk();
        }
        String json = report.get().getData_();
        if (Utils.isEmpty(json)) {
            return ds.setOk();
        }
        // Only the head of the parsed JSON is used; its body rows are ignored.
        DataSet dataSet = new DataSet().setJson(json);
        DataRow head = dataSet.head();

        // Each category pairs a Month and a Year head field with the same suffix (OD, BC, AG, AR),
        // giving four rows in this order.
        appendItem(ds, Lang.as("接单"), head.getDouble("MonthAmountOD",-2), head.getDouble("YearAmountOD", -2));
        appendItem(ds, Lang.as("销售"), head.getDouble("MonthAmountBC",-2), head.getDouble("YearAmountBC", -2));
        appendItem(ds, Lang.as("退货"), head.getDouble("MonthAmountAG",-2), head.getDouble("YearAmountAG", -2));
        appendItem(ds, Lang.as("收款"), head.getDouble("MonthAmountAR",-2), head.getDouble("YearAmountAR", -2));
        // The subject text goes into the output head, not into a row.
        ds.head().setValue("subject", head.getString("Subject_"));

        return ds.setOk();
    }

    private void appendItem(DataSet ds, String key, double value1,double value2) {
        BodyOutEntity body = new BodyOutEntity();
        body.key_ = key;
        body.value1_ = value1;
        body.value2_ = value2;

        // The key column is written under key_ before the loop, which is why the loop skips that
        // field.
        ds.append().setValue("key_", key);
        for (Field field : body.getClass().getDeclaredFields()) {
            // 如果是 key 字段，则跳过（因为已经赋值）
            if ("key_".equals(field.getName())) {
                continue;
            }

            // 从字段的 @Column 注解中获取字段名
            String name = field.getDeclaredAnnotation(Column.class).name();
            // A field without an annotation name stops filling the row and leaves later columns
            // unset, but the row itself stays appended.
            if (Utils.isEmpty(name)) {
                log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                return;
            }
            // 获取当前key对应的值，防止报错
            double val = 0;
            // If reading or casting fails, the error is logged and 0 is written, so the row still
            // gets the column.
            try {
                Object obj = field.get(body);
                val = (double) obj;
            } catch (Exception e) {
                log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
            }
            // 赋值到 ds
            ds.setValue(name, val);
        }
    }
}
