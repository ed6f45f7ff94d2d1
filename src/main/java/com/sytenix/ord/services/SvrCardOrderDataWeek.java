/*
 * Builds a seven-day chart of document counts for the current company. For each day from six days
 * ago through today it counts orders (OD in OrdH), shipments (BC in TranB1H) and returns (AG in
 * TranB2H) with Status_ 1. process returns the stored sample DataSet for CardOrderDataWeek when
 * SysMenuList has one. Otherwise updateOrderDataWeek runs the three grouped counts and lines them
 * up into one row per day. appendItem then turns each row into an output row whose value columns
 * are named by the @Column labels of BodyOutEntity.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportLine;
import site.diteng.common.my.other.CardGroup;

/**
 * 本周订货数据（单）
 *
 */
@CardGroup("TOrd")
@Component
@Description(SvrCardOrderDataWeek.title)
@Permission("sell.report.total")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardOrderDataWeek
    extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardOrderDataWeek.BodyOutEntity>
    implements IVuiReportLine {
    private static Logger log = LoggerFactory.getLogger(SvrCardOrderDataWeek.class);
    public static final String title = "本周订货数据（单）";

    @Data
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "日期")
        String key_;
        @Column(length = 20, name = "订货")
        double value1_;
        @Column(length = 20, name = "发货")
        double value2_;
        @Column(length = 20, name = "退货")
        double value3_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        // 获取数据样板
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardOrderDataWeek");
        // When a sample DataSet is configured for this card it takes precedence, and no queries
        // run.
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        var dataSet = updateOrderDataWeek(handle);
        var ds = new DataSet();
        // Rows come in date order, oldest first. Counts are read with getInt and widened to double
        // for appendItem, and the key is the MM-dd text set by updateOrderDataWeek.
        while (dataSet.fetch()) {
            appendItem(ds, dataSet.getString("format_date_"), dataSet.getInt("OD_num_"), dataSet.getInt("BC_num_"),
                dataSet.getInt("AG_num_"));
        }
        return ds.setOk();
    }

    /**
     * Returns seven rows, oldest day first, each with date_ (yyyy-MM-dd), OD_num_, BC_num_,
     * AG_num_ and format_date_ (MM-dd). A day with no documents gets 0 rather than being skipped.
     */
    @Description("周订货数据")
    private DataSet updateOrderDataWeek(IHandle handle) {
        // One timestamp serves all three date ranges and the day loop below, so every query and
        // every looked-up day agree on what today is.
        var now = new Datetime();

        var queryOD = new MysqlQuery(handle);
        // The doubled %% comes through the %s expansion as the MySQL pattern %Y-%m-%d. That yields
        // yyyy-MM-dd text, which is what locate matches below.
        queryOD.add("select date_format(TBDate_,'%%Y-%%m-%%d') as date_,count(*) as OD_num_ from %s", "OrdH");
        // The range runs from the start of the day six days ago to the end of today, seven whole
        // days. Only rows of the current company with Status_ 1 count.
        queryOD.addWhere().eq("CorpNo_", handle.getCorpNo())
            .between("TBDate_", now.inc(Datetime.DateType.Day, -6).toDayStart(), now.toDayEnd())
            .eq("TB_", TBType.OD.name()).eq("Status_", 1).build();
        queryOD.add("group by date_");
        queryOD.openReadonly();

        // Same shape as queryOD, but over TranB1H with type BC; queryAG below does the same over
        // TranB2H with type AG.
        var queryBC = new MysqlQuery(handle);
        queryBC.add("select date_format(TBDate_,'%%Y-%%m-%%d') as date_,count(*) as BC_num_ from %s", "TranB1H");
        queryBC.addWhere().eq("CorpNo_", handle.getCorpNo())
            .between("TBDate_", now.inc(Datetime.DateType.Day, -6).toDayStart(), now.toDayEnd())
            .eq("TB_", TBType.BC.name()).eq("Status_", 1).build();
        queryBC.add("group by date_");
        queryBC.openReadonly();

        var queryAG = new MysqlQuery(handle);
        queryAG.add("select date_format(TBDate_,'%%Y-%%m-%%d') as date_,count(*) as AG_num_ from %s", "TranB2H");
        queryAG.addWhere().eq("CorpNo_", handle.getCorpNo())
            .between("TBDate_", now.inc(Datetime.DateType.Day, -6).toDayStart(), now.toDayEnd())
            .eq("TB_", TBType.AG.name()).eq("Status_", 1).build();
        queryAG.add("group by date_");
        queryAG.openReadonly();

        var result = new DataSet();
        for (int i = 6; i >= 0; i--) { // i 从 6 递减到 0，即从 6 天前到今天
            // 查询数据添加到 result
            result.append();
            // Days are matched by yyyy-MM-dd text: i = 6 looks up the date six days before today
            // and i = 0 looks up today. copyRecord brings date_ and OD_num_ over from the grouped
            // row.
            if (queryOD.locate("date_", now.inc(Datetime.DateType.Day, -i).toFastDate())) {
                result.copyRecord(queryOD.current());
            } else { // 如果 queryOD 没有数据，设置该日期的数量为 0
                result.setValue("date_", now.inc(Datetime.DateType.Day, -i).toFastDate()).setValue("OD_num_", 0);
            }
            // Rounding runs on found and zero-filled values alike; counts are whole numbers, so
            // they come out unchanged.
            result.setValue("OD_num_", Utils.roundTo(result.getDouble("OD_num_"), -2));
            // 查询数据添加到 result
            if (queryBC.locate("date_", now.inc(Datetime.DateType.Day, -i).toFastDate())) {
                // copyRecord also writes date_ again with the same day text, so the row keeps one
                // date across the three sources.
                result.copyRecord(queryBC.current());
            } else { // 如果 queryBC 没有数据，设置该日期的数量为 0
                result.setValue("date_", now.inc(Datetime.DateType.Day, -i).toFastDate()).setValue("BC_num_", 0);
            }
            result.setValue("BC_num_", Utils.roundTo(result.getDouble("BC_num_"), -2));
            // 查询数据添加到 result
            if (queryAG.locate("date_", now.inc(Datetime.DateType.Day, -i).toFastDate())) {
                result.copyRecord(queryAG.current());
            } else { // 如果 queryAG 没有数据，设置该日期的数量为 0
                result.setValue("date_", now.inc(Datetime.DateType.Day, -i).toFastDate()).setValue("AG_num_", 0);
            }
            result.setValue("AG_num_", Utils.roundTo(result.getDouble("AG_num_"), -2));
            // 处理日期显示格式
            var date = result.getDatetime("date_");
            // date_ in yyyy-MM-dd is parsed back into a Datetime and stored as MM-dd, the chart
            // key that process reads.
            result.setValue("format_date_", date.format("MM-dd"));
        }

        return result;
    }

    private void appendItem(DataSet ds, String key, double value1, double value2, double value3) {
        var body = new BodyOutEntity();
        body.setKey_(key);
        body.setValue1_(value1);
        body.setValue2_(value2);
        body.setValue3_(value3);

        // 准备返回数据集
        ds.append().setValue("key_", key);
        for (var field : body.getClass().getDeclaredFields()) {
            if (!"key_".equals(field.getName())) {
                String name = field.getDeclaredAnnotation(Column.class).name();
                // A blank @Column name ends the method early. The row is left with key_ and only
                // those value columns already set.
                if (Utils.isEmpty(name)) {
                    log.error("类 {} 中未为 @Column 配置注解 name ", body.getClass());
                    return;
                }
                double val = 0;
                try {
                    // The double field comes back boxed from reflection. If the read fails, the
                    // error is logged and 0 is written, so the row still gets the column.
                    val = (Double) field.get(body);
                } catch (Exception e) {
                    log.error("获取 {} 的值失败 {}", field.getName(), e.getMessage(), e);
                }
                ds.setValue(name, val);
            }
        }
    }

}
