/*
 * Lists ECN change orders with status 0 or 2 that concern the parts on a sales order. Each order
 * line whose part has a nonzero `BomLevel_` is resolved through `OrdHeadEntity.getBOML1` with the
 * order's customer. Change orders are then matched by part and by customer code, or by an empty
 * customer code when the bill has none. Each match becomes a row holding an HTML link to the
 * change-order edit page.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.make.entity.ECNChangeHEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;

@Component
@Description("根据销售订单单号查草稿或者签核状态下的ECN变更单")
public class SvrTranODSearchECN extends CustomEntityService<SvrTranODSearchECN.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "销售订单单号", nullable = false)
        String TBNo_;
    }

    @Override
    protected DataSet process(IHandle iHandle, HeadInEntity headIn, List<EmptyEntity> list) throws DataException {
        // 查询单身的具体物料
        MysqlQuery query = new MysqlQuery(iHandle);
        // Joins order lines to parts to get each line's `BomLevel_`.
        query.add("select p.BomLevel_,b.PartCode_ from %s b", "OrdB");
        query.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        query.addWhere().eq("b.CorpNo_", iHandle.getCorpNo()).eq("b.TBNo_", headIn.TBNo_).build();
        query.openReadonly();
        // Throws `DataQueryException` when the order head is missing; the customer is needed for
        // the bill lookup.
        OrdHeadEntity headEntity = EntityQuery.findOne(iHandle, OrdHeadEntity.class, headIn.TBNo_)
                .orElseThrow(() ->new DataQueryException(Lang.as("找不到单据编号：%s"), headIn.TBNo_));

        DataSet dataSet = new DataSet();
        while (query.fetch()) {
            // Lines whose part has `BomLevel_` 0 are skipped.
            if (query.getInt("BomLevel_") == 0) {
                continue;
            }
            String partCode = query.getString("PartCode_");
            // The customer code is read from the bill query's current row and decides which change
            // orders match. A part on several lines adds its change orders once per line.
            DataSet cdsTmp = OrdHeadEntity.getBOML1(iHandle, headEntity.getCusCode_(), partCode);
            String cusCode = cdsTmp.getString("CusCode_");
            // 查找变更单
            EntityQuery.findMany(iHandle, ECNChangeHEntity.class, where -> {
                where.and().eq("part_code_", partCode)
                    .in("status_", List.of(0, 2));
                // With a customer code, only change orders for that customer match; without one,
                // only those with a null or empty `obj_code_`.
                if (!Utils.isEmpty(cusCode)) {
                    where.eq("obj_code_", cusCode);
                }else {
                    where.AND().or().isNull("obj_code_", true).eq("obj_code_", "");
                }
                    }).forEach(item -> dataSet.append()
                .setValue("tb_no_",String.format("<a href='FrmECNChange.modify?tbNo=%s' style='color: #FF9900;font-size: 15px'>%s</a>",item.getTb_no_(),item.getTb_no_())));
        }

        return dataSet.setOk();
    }
}
