/*
 * Serves a cached monthly purchasing bar report with three rows: purchases, purchase returns and
 * payments. process first returns the sample data from SysMenuList when any is configured for
 * CardABMonthAnalysis. Otherwise it reads the Reportmsg entity keyed by
 * ReportTypeEnum.ReportABMonthAnalysis and takes MonthAmountAB and MonthAmountBG from its JSON
 * head. The payment row does not come from that snapshot; it is queried live through
 * getMonthAmountAP.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.Reportmsg;
import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.entity.ReportTypeEnum;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TPur")
@Component
@Description("本月进货数据分析")
@Permission("purchase.report.total")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardABMonthAnalysis extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardABMonthAnalysis.BodyOutEntity> implements IVuiReportBar {
    private static final Logger log = LoggerFactory.getLogger(SvrCardABMonthAnalysis.class);

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "类别")
        String key_;

        @Column(length = 20, name = "本月")
        double value1_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // When sample data is present, everything below is skipped, so neither the stored report
        // nor the live payment query runs.
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardABMonthAnalysis");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        DataSet ds = new DataSet();
        EntityOne<Reportmsg> report = EntityOne.open(handle, Reportmsg.class, ReportTypeEnum.ReportABMonthAnalysis.name());

        // Without a stored report, or with an empty Data_, the result is OK and empty, and the
        // live payment query is skipped as well.
        if (report.isEmpty()) {
            return ds.setOk();
        }
        String json = report.get().getData_();
        if (Utils.isEmpty(json)) {
            return ds.setOk();
        }
        DataSet dataSet = new DataSet().setJson(json);
        DataRow head = dataSet.head();

        // Each amount is set under a field named by Lang.as("本月"), the localized month label,
        // while key_ holds the localized category.
        ds.append().setValue("key_", Lang.as("进货"))
                .setValue(Lang.as("本月"), head.getDouble("MonthAmountAB", -2));

        ds.append().setValue("key_", Lang.as("进货退回"))
                .setValue(Lang.as("本月"), head.getDouble("MonthAmountBG", -2));

        ds.append().setValue("key_", Lang.as("付款"))
                .setValue(Lang.as("本月"), getMonthAmountAP(handle));
        return ds.setOk();
    }

    /**
     * Sums BillAmount_ over the APCashB lines joined to their APCashH header on CorpNo_ and TBNo_.
     * Only finalized AP headers dated within the current month count, and only lines whose SrcNo_
     * begins with AB.
     */
    private double getMonthAmountAP(IHandle handle) {
        try {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select sum(b.BillAmount_) as MonthAmount from %s h", "APCashH");
            ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                    "APCashB");
            ds.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and TB_='%s' and h.Final_=1",
                    handle.getCorpNo(), new Datetime().toMonthBof().getDate(),
                    new Datetime().toMonthEof().getDate(), TBType.AP.name());
            ds.add("and b.SrcNo_ like 'AB%'");
            ds.openReadonly();
            return ds.eof() ? 0 : ds.getDouble("MonthAmount", -2);
        } catch (Exception e) {
            // Any failure is logged with its message and reported as 0, so process still returns
            // its three rows.
            log.error("执行【本月进货数据分析】的本月付款汇总错误：{}", e.getMessage());
            return 0;
        }
    }
}
