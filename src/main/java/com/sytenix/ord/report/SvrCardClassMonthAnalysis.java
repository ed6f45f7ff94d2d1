/*
 * Ranks this month's sales by product category for a bar-chart card. It keeps the six largest
 * categories and folds the rest into one remainder row. If static sample data is configured for
 * the card in the menu tree, it is returned. Otherwise the Reportmsg record keyed by the
 * ReportClassMonthAnalysis name supplies JSON: its rows carry Code_ and OriAmount_, and its head
 * carries TotalAmount. The rows are sorted in descending order and passed to appendItem until six
 * exist. The remaining amounts are summed, and the head subject is set from the total.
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
@Description("本月销售大类数智分析")
@Permission("sell.report.total")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardClassMonthAnalysis
extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardClassMonthAnalysis.BodyOutEntity>
        implements IVuiReportBar {
    private static Logger log = LoggerFactory.getLogger(SvrCardClassMonthAnalysis.class);

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "大类")
        String key_;

        @Column(length = 20, name = "金额")
        double value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 若在分组（菜单树）中配置了静态数据则返回此数据，不再进行后续数据加工处理
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardClassMonthAnalysis");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet ds = new DataSet();
        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class,
                new String[]{ReportTypeEnum.ReportClassMonthAnalysis.name()});
        // 报表未更新，则返回空
        if (report.isEmpty()) {
            return ds.setOk();
        }
        String json = report.get().getData_();
        // An empty JSON string is treated like a missing record and yields an empty data set
        // marked ok.
        if (Utils.isEmpty(json)) {
            return ds.setOk();
        }

        DataSet dataSet = new DataSet().setJson(json);
        // The head is kept for TotalAmount, which is used in the subject after the rows are built.
        DataRow head = dataSet.head();

        // 1. 按照 OriAmount_ 降序排列
        dataSet.setSort("OriAmount_ desc");
        // 2. 取前 6 个
        dataSet.first();
        double oriAmount = 0;
        while (dataSet.fetch()) {
            // The cutoff counts the rows already in the output set. It depends on appendItem
            // adding exactly one row per call; a second value field in BodyOutEntity would move
            // the cut to after three categories.
            if (ds.recNo() >= 6) {
                // 3. 后面的合并到大类“剩余”去
                // 汇总所有数据后面的数据
                oriAmount += dataSet.getDouble("OriAmount_", -2);
                continue;
            }
            appendItem(ds, dataSet.getString("Code_"), dataSet.getDouble("OriAmount_", -2));
        }
        // 当合并后的金额不为零时，添加至结果集
        if (oriAmount != 0) {
            appendItem(ds, Lang.as("剩余"), oriAmount);
        }

        // TotalAmount 5000 gives the subject 总金额: 5000.0元, because a double is concatenated with
        // its decimal part.
        ds.head().setValue("subject", Lang.as("总金额: ") + head.getDouble("TotalAmount", -2) + Lang.as("元"));
        return ds.setOk();
    }

    /**
     * 用于加工 BodyOutEntity 后将实体中数值 append 为 DataSet 字段. 注意: 实体中的 key_ 不会被输出. 实体中字段必须添加 @Column
     * 注解并配置其中的 name 属性.
     *
     * @param ds    最终输出的数据集
     * @param key   对应实体中的 key_ 参数
     * @param value 对应实体中的 value_ 参数
     */
    private void appendItem(DataSet ds, String key, double value) {
        BodyOutEntity body = new BodyOutEntity();

        body.key_ = key;
        body.value_ = value;

        // Each non-key field adds its own row holding key_ and the value under the field's @Column
        // name.
        for (Field field : body.getClass().getDeclaredFields()) {
            if ("key_".equals(field.getName()))
                continue;

            String name = field.getDeclaredAnnotation(Column.class).name();
            if (Utils.isEmpty(name)) {
                log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                // An empty name ends the loop, so this call adds no further row.
                return;
            }

            double val = 0;
            try {
                // If the read fails, the error is logged and the row is written with 0.
                val = (double) field.get(body);
            } catch (Exception e) {
                log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
            }
            ds.append()
                    .setValue("key_", key)
                    .setValue(name, val);
        }
    }

}
