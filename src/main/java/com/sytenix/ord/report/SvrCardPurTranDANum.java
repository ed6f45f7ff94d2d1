/*
 * Turns the output of SvrPurStatis.getStatisPurSum into a line-chart dataset of purchase-order
 * counts per month. Demo data registered under SvrCardPurTranDANum is returned first when it
 * exists. Otherwise each source row's date_ and num become key_ and value_, and the output fields
 * are then labelled from BodyOutEntity.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.IVuiReport;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.ord.services.SvrPurStatis;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportLine;
import site.diteng.common.my.other.CardGroup;

/**
 * 最近半年每月采购数据分析
 */
@CardGroup(value = "TPur")
@Component
@Description(value = "最近半年每月采购订单数据分析")
@Permission(value = "purchase.report.total")
@ServiceCache(expire = 30 * 60, level = ServiceCacheLevel.user)
public class SvrCardPurTranDANum
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardPurTranDANum.BodyOutEntity>
        implements IVuiReportLine {
    public static final String title = "最近半年每月采购订单数据分析";

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "月份")
        String key_;
        @Column(length = 20, name = "单据数")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle,
                              EmptyEntity headIn,
                              List<EmptyEntity> bodyIn) throws DataException {
        // 判断演示数据是否存在
        var sampleData = new SysMenuList().getSampleData(handle, "SvrCardPurTranDANum");
        // Existing demo data short-circuits the real statistics query.
        if (sampleData.isPresent()) {
            var dataSet = sampleData.get();
            return dataSet.setOk();
        }

        var origin = new SvrPurStatis().getStatisPurSum(handle, DataRow.of());
        // An empty statistics result is returned as it is, so no meta-enabled dataset or field
        // labels are built in that case.
        if (origin.eof())
            return origin.setOk();

        // setMeta(true) makes the dataset carry field definitions, which the labelling step below
        // fills in.
        var dataOut = new DataSet().setMeta(true);
        while (origin.fetch()) {
            dataOut.append();
            dataOut.setValue("key_", origin.getString("date_"))
                    .setValue("value_", origin.getInt("num"));
        }
        // Runs after the rows are copied. Each field/name pair returned for BodyOutEntity is added
        // to the output's field list with that display name.
        IVuiReport.buildFields(BodyOutEntity.class).forEach((field, name) -> {
            dataOut.fields().add(field).setName(name);
        });
        return dataOut.setOk();
    }
}
