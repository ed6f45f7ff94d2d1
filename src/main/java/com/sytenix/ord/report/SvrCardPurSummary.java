/*
 * Collects five purchase counters from SvrPurStatis into key/value rows for a grouped summary
 * card. The counters are purchases this month, requisitions awaiting approval over the last half
 * year, online purchase orders today, purchase returns today, and the supplier total. Each counter
 * query runs with an empty parameter row and adds a row only when it returns data, reading num
 * from its current record. Row order follows the order of the checks.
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

import com.sytenix.ord.services.SvrPurStatis;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.other.CardGroup;

/**
 * 进货数据摘要
 */
@CardGroup(value = "TPur")
@Component
@Description(value = "进货数据摘要")
@Permission(value = "purchase.report.total")
@ServiceCache(expire = 30 * 60, level = ServiceCacheLevel.user)
public class SvrCardPurSummary
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardPurSummary.BodyOutEntity>
        implements IVuiReportGroup {
    public static final String title = "进货数据摘要";

    /**
     * value_ is an Integer because each counter is read with getInt.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle,
                              EmptyEntity headIn,
                              List<EmptyEntity> bodyIn) throws DataException {
        var dataOut = new DataSet();
        var purSvr = new SvrPurStatis();
        // Each call receives its own empty DataRow, so the five queries share no parameters.
        var purCount = purSvr.getPurCount(handle, DataRow.of());
        var waitPurCount = purSvr.getWaitPurCount(handle, DataRow.of());
        var onlinePurCount = purSvr.getOnlinePurCount(handle, DataRow.of());
        var returnPurCount = purSvr.getReturnPurCount(handle, DataRow.of());
        var supPurCount = purSvr.getSupPurCount(handle, DataRow.of());
        // A counter whose query returns no rows is left out rather than shown as 0, so the card
        // can list fewer than five entries.
        if (!purCount.eof())
            dataOut.append().setValue("key_", Lang.as("当月采购笔数")).setValue("value_", purCount.getInt("num"));
        if (!waitPurCount.eof())
            dataOut.append().setValue("key_", Lang.as("近半年待审请购数")).setValue("value_", waitPurCount.getInt("num"));
        if (!onlinePurCount.eof())
            dataOut.append().setValue("key_", Lang.as("今日在线采购单数")).setValue("value_", onlinePurCount.getInt("num"));
        if (!returnPurCount.eof())
            dataOut.append().setValue("key_", Lang.as("今日进货退回单数")).setValue("value_", returnPurCount.getInt("num"));
        if (!supPurCount.eof())
            dataOut.append().setValue("key_", Lang.as("采购供应商总计")).setValue("value_", supPurCount.getInt("num"));
        return dataOut.setOk();
    }
}
