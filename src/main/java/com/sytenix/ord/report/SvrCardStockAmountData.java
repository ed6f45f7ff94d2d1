/*
 * Builds a three-row stock summary card for the caller's company: stock value, slow-moving stock
 * value, and the value of scrap and loss documents. If the menu list supplies sample data for this
 * card, that data is returned and no query runs. Otherwise process runs getStockAmount and
 * getBRAmount, and getFormatNumber turns each amount into a label counted in units of ten
 * thousand. Each row carries a key, a formatted value and an icon taken from ImageConfig.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.other.CardGroup;

/**
 * 库存金额 
 * [库存金额、呆滞库存金额]
 * [报废报损金额]
 */
@CardGroup("TStock")
@Component
@Description(value = "库存金额数据摘要")
@Permission("stock.report.total")
@ServiceCache(expire = 1200,level = ServiceCacheLevel.user)
public class SvrCardStockAmountData extends 
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockAmountData.BodyOutEntity> implements IVuiReportGroup {
    public static final String title = "库存金额数据摘要";
    
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        // The sample-data check runs before any database work, so a configured sample fully
        // replaces the live figures.
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardStockAmountData");
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();
        }
        ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
        
        //库存金额、呆滞库存金额
        DataSet dataSet = getStockAmount(handle);
        
        // Rows are appended in a fixed order (stock, slow-moving, scrap/loss), and the card shows
        // them in that order.
        DataSet dataOut = new DataSet();
        //库存金额
        dataOut.append().setValue("key_", Lang.as("库存金额"))
                        .setValue("value_", getFormatNumber(dataSet.getDouble("stock_amount_", 0)))
                        .setValue("icon_", imageConfig.CardGroup12());
        //呆滞库存金额
        dataOut.append().setValue("key_", Lang.as("呆滞库存金额"))
                        .setValue("value_", getFormatNumber(dataSet.getDouble("dull_amount_", 0)))
                        .setValue("icon_", imageConfig.CardGroup17());
        //报废报损金额
        dataOut.append().setValue("key_", Lang.as("报废报损金额"))
                        .setValue("value_", getFormatNumber(getBRAmount(handle)))
                        .setValue("icon_", imageConfig.CardGroup4());
        
        return dataOut.setOk();
    }
    
    /**
     * Non-positive amounts show a bare "0" with no unit. A positive amount is divided by 10000 and
     * formatted with the "0" pattern before the unit is appended; for example, 123456 becomes
     * 12.3456 and then "12万".
     */
    private String getFormatNumber(double num) {
        String content = "0";
        if (num > 0) {
            content = Utils.formatFloat("0", (num / 10000)) + Lang.as("万");
        }
        return content;
    }
    
    //库存金额、呆滞库存金额
    @Description(value = "库存金额、呆滞库存金额")
    private DataSet getStockAmount(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(case when ps.Stock_<> 0 then pi.InUP_*ps.Stock_ else 0 end) as stock_amount_,");
        // An item counts as slow-moving when six or more months have passed since LastUpdate_.
        // When LastUpdate_ is null, AppDate_ is used instead. Its contribution is unit price times
        // quantity on hand.
        query.add("sum(case when timestampdiff(month,ifnull(ps.LastUpdate_,ps.AppDate_),now())>=6 then pi.InUP_*ps.Stock_ else 0 end) as dull_amount_");
        query.add("from %s pi inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartInfo", "PartStock");
        // The filter keeps only parts of the current company with Used_ below 2 and a non-zero
        // stock row, so both sums cover just those rows.
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).lt("pi.Used_", 2).neq("ps.Stock_", 0).build();
        query.openReadonly();
        // Both sums are overwritten in place on the query's single result row with the rounded
        // figures, and the query itself is returned as the data set that process reads.
        query.setValue("stock_amount_", Utils.roundTo(query.getDouble("stock_amount_"), -2));
        query.setValue("dull_amount_", Utils.roundTo(query.getDouble("dull_amount_"), -2));
        return query;
    }
    
    // 报废报损金额
    @Description(value = "报废报损金额")
    private double getBRAmount(IHandle handle) {
        Datetime now = new Datetime();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(b.Num_*pi.InUP_) as BR_amount_ from %s h FORCE INDEX(CorpNo__2)", "TranC2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        query.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // The filter counts BR documents with Status_ 1 whose date lies between the start of the
        // month one year back and the end of the current month. Each line is valued as quantity
        // times the part's InUP_.
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
                        .between("h.TBDate_", now.inc(Datetime.DateType.Year, -1).toMonthBof(), now.toMonthEof())
                        .eq("h.TB_", TBType.BR.name()).eq("h.Status_", Integer.valueOf(1))
                        .build();

        query.openReadonly();
        return Utils.roundTo(query.getDouble("BR_amount_"), -2);
    }
}
