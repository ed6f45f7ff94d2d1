/*
 * Produces a per-month sales order count card by copying the rows of SvrTOrdStatis.getOrdTotal
 * into key/value rows, unless sample data is configured for the card, in which case that is
 * returned instead. Results are cached per user with an expire of 600.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.ord.services.SvrTOrdStatis;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TOrd")
@Component
@Description("最近半年每月销售订单汇总数据")
@Permission("sell.report.total")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardSaleODNum
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSaleODNum.BodyOutEntity>
        implements IVuiReportBar {
    public static final String title = "最近半年每月销售订单汇总数据";

    /**
     * Declares the output columns for the framework. process fills rows directly and does not
     * create instances of it.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "月份")
        String key_;
        @Column(length = 20, name = "单据数")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Sample data, when present, replaces the query entirely.
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardSaleODNum");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        SvrTOrdStatis stat = new SvrTOrdStatis();
        // An empty DataRow is passed, so no filter parameters are supplied to getOrdTotal.
        DataSet origin = stat.getOrdTotal(handle, DataRow.of());
        DataSet dataOut = new DataSet();
        // Writes one output row per source row: date_ becomes key_, and ord_total_ goes under the
        // translated 单据数 caption, so the value column's name depends on the current language.
        while (origin.fetch()) {
            dataOut.append().setValue("key_", origin.getString("date_"))
                    .setValue(Lang.as("单据数"), origin.getInt("ord_total_"));
        }
        return dataOut.setOk();
    }
}
