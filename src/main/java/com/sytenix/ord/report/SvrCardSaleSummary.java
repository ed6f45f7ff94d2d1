/*
 * Builds a sales summary card of up to five labelled counts, each taken from a separate
 * SvrTOrdStatis query: paid orders this month, orders awaiting shipment, orders unshipped for over
 * three days, returns today and owing orders. All five queries run before any row is added. Each
 * result contributes at most one row, in that fixed order. Sample data configured for the card
 * code short-circuits the queries.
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
import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TOrd")
@Component
@Description("销售数据摘要")
@Permission("sell.report.total")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardSaleSummary
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSaleSummary.BodyOutEntity>
        implements IVuiReportGroup {
    public static final String title = "销售数据摘要";

    /**
     * Declares the key/value output shape. process builds its rows directly with key_ and value_.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardSaleSummary");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet dataOut = new DataSet();
        SvrTOrdStatis saleSvr = new SvrTOrdStatis();
        // Each query gets an empty DataRow, so none receives filter parameters.
        DataSet paidOrdNum = saleSvr.getPaidOrdNum(handle, DataRow.of());
        DataSet undeliveredTotal = saleSvr.getUndeliveredTotal(handle, DataRow.of());
        DataSet undeliveredPass3Day = saleSvr.getUndeliveredTotalPass3Days(handle, DataRow.of());
        DataSet AGTotal = saleSvr.getAGTotal(handle, DataRow.of());
        DataSet oweOrdTotal = saleSvr.getOweOrdTotal(handle, DataRow.of());

        // A query that returns no rows is skipped, so the card may show fewer than five rows. For
        // example, if getAGTotal is empty, the output has four rows and no returns entry. Only the
        // current record of each result is read.
        if (!paidOrdNum.eof()) {
            // Labels pass through Lang.as, so the key text follows the current language, while the
            // value is read as an int.
            dataOut.append().setValue("key_", Lang.as("当月已支付订单数")).setValue("value_", paidOrdNum.getInt("paid_total_"));
        }
        if (!undeliveredTotal.eof()) {
            dataOut.append().setValue("key_", Lang.as("待出货订单数")).setValue("value_", undeliveredTotal.getInt("undelivered_total_"));
        }
        if (!undeliveredPass3Day.eof()) {
            dataOut.append().setValue("key_", Lang.as("超3日未发货单数")).setValue("value_", undeliveredPass3Day.getInt("undelivered_total_3_"));
        }
        if (!AGTotal.eof()) {
            dataOut.append().setValue("key_", Lang.as("当日退货数")).setValue("value_", AGTotal.getInt("ag_total_"));
        }
        if (!oweOrdTotal.eof()) {
            dataOut.append().setValue("key_", Lang.as("欠货订单")).setValue("value_", oweOrdTotal.getInt("owe_ord_total_"));
        }
        return dataOut.setOk();
    }
}
