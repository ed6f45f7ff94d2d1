/*
 * Builds a small key/value summary of retail activity from four counts supplied by
 * SvrRetailMCStatis: today's retail sales documents, today's retail returns, the number of sales
 * staff and the number of retail members. Each count becomes one labelled row, appended only when
 * its source query returned a row, so the result can hold anywhere from zero to four rows. Unlike
 * the other cards here, it does not consult configured sample data. The rows always appear in the
 * fixed order of the checks below.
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

import com.sytenix.ord.services.SvrRetailMCStatis;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TOrd")
@Component
@Description("零售单据摘要")
@Permission("sell.stock.out.retail")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardRetailSummary
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardRetailSummary.BodyOutEntity>
        implements IVuiReportGroup {

    public static final String title = "零售单据摘要";

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 20, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataOut = new DataSet();
        // Every statistic call receives an empty DataRow as its parameter record.
        SvrRetailMCStatis svr = new SvrRetailMCStatis();

        //当日销售单数量
        DataSet BENum = svr.getBEToday(handle, DataRow.of());
        //当日退货单数量
        DataSet AINum = svr.getAIToday(handle, DataRow.of());
        //销售员数量
        DataSet BEMember = svr.getBEMember(handle, DataRow.of());
        //零售会员人数
        DataSet VipNum = svr.getBEVipNum(handle,DataRow.of());

        // Only the current (first) row of each result is read, and a statistic with no row is
        // omitted rather than reported as zero.
        if (!BENum.eof()) {
            dataOut.append()
                    .setValue("key_", Lang.as("当日零售单数量"))
                    .setValue("value_", BENum.getInt("BE_num_"));
        }

        if (!AINum.eof()) {
            dataOut.append()
                    .setValue("key_", Lang.as("当日零售单退货数"))
                    .setValue("value_", AINum.getInt("AI_num_"));
        }

        if (!BEMember.eof()) {
            dataOut.append()
                    .setValue("key_", Lang.as("零售销售员数"))
                    .setValue("value_", BEMember.getInt("sales_num_"));
        }

        if (!VipNum.eof()) {
            dataOut.append()
                    .setValue("key_", Lang.as("零售会员人数"))
                    .setValue("value_", VipNum.getInt("vip_num_"));
        }
        // Labels pass through Lang.as, so key_ holds translated text while value_ holds the
        // integer count.
        return dataOut.setOk();
    }

}
