/*
 * Produces yesterday, this-month and this-year figures for a bar-chart card on wholesale gifts. If
 * static sample data is configured for the card in the menu tree, process returns it unchanged.
 * Otherwise it loads the Reportmsg record keyed by the ReportBCSaleAnalyse name, parses its data
 * as JSON and reads the amounts from that set's head. Each period becomes one row through
 * appendItem, and the head's Subject_ is copied into the output head as subject.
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

/**
 * The card is in the TOrd group, needs sell.report.total and is cached at user level with expire
 * 600.
 */
@CardGroup("TOrd")
@Component
@Description("年度批发赠品数据分析")
@Permission("sell.report.total")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardBCSaleAnalyse extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardBCSaleAnalyse.BodyOutEntity>
        implements IVuiReportBar {
    private static Logger log = LoggerFactory.getLogger(SvrCardBCSaleAnalyse.class);

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "日期")
        String key_;

        @Column(length = 20, name = "赠送金额")
        double value1_;

        @Column(length = 20, name = "赠送每家平均金额")
        double value2_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 若在分组（菜单树）中配置了静态数据则返回此数据，不再进行后续数据加工处理
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardBCSaleAnalyse");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet ds = new DataSet();
        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class,
                new String[]{ReportTypeEnum.ReportBCSaleAnalyse.name()});
        // 报表未更新，则返回空
        if (report.isEmpty()) {
            return ds.setOk();
        }
        String json = report.get().getData_();
        // An empty JSON string is treated like a missing record and gives an empty data set marked
        // ok.
        if (Utils.isEmpty(json)) {
            return ds.setOk();
        }

        DataSet dataSet = new DataSet().setJson(json);
        // All six amounts and the subject come from the head of the parsed set; its rows are not
        // read.
        DataRow head = dataSet.head();

        // Each call adds one row. If Lang.as leaves the label unchanged, MonthAmount 1200.5 and
        // MonthAvgAmount 300.1 give {key_: 本月, 赠送金额: 1200.5, 赠送每家平均金额: 300.1}.
        appendItem(ds, Lang.as("昨日"), head.getDouble("DayAmount", -2), head.getDouble("DayAvgAmount", -2));
        appendItem(ds, Lang.as("本月"), head.getDouble("MonthAmount", -2), head.getDouble("MonthAvgAmount", -2));
        appendItem(ds, Lang.as("本年"), head.getDouble("YearAmount", -2), head.getDouble("YearAvgAmount", -2));

        ds.head().setValue("subject", head.getString("Subject_"));

        return ds.setOk();
    }

    /**
     * 用于加工 BodyOutEntity 后将实体中数值 append 为 DataSet 字段. 注意: 实体中的 key_ 不会被输出. 实体中字段必须添加 @Column
     * 注解并配置其中的 name 属性.
     *
     * @param ds     最终输出的数据集
     * @param key    对应实体中的 key_ 参数
     * @param value1 对应实体中的 value1_ 参数
     * @param value2 对应实体中的 value2_ 参数
     */
    private void appendItem(DataSet ds, String key, double value1, double value2) {
        BodyOutEntity body = new BodyOutEntity();

        body.key_ = key;
        body.value1_ = value1;
        body.value2_ = value2;

        // The row is appended once, before the loop, and each value field is then set on that same
        // row. Both amounts therefore land as columns of one row. The key goes out under key_, not
        // under the 日期 column name.
        ds.append()
                .setValue("key_", key);

        for (Field field : body.getClass().getDeclaredFields()) {
            if ("key_".equals(field.getName()))
                continue;

            String name = field.getDeclaredAnnotation(Column.class).name();
            // Returning here keeps the row already appended, with key_ and any values set before
            // this field.
            if (Utils.isEmpty(name)) {
                log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                return;
            }

            double val = 0;
            try {
                // If the read fails, the error is logged and this column is written as 0.
                val = (double) field.get(body);
            } catch (Exception e) {
                log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
            }
            ds.setValue(name, val);
        }
    }

}
