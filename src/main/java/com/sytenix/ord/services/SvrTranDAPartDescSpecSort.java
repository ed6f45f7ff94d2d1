/*
 * Renumbers a purchase order's body lines (`It_`) into the order given by caller-chosen columns,
 * and keeps linked opening-balance records pointing at the moved lines. The order head must exist,
 * and an empty body returns at once. Otherwise a read-only join of `PurB` with `PartInfo` is
 * sorted and drives the new numbering of the `PurBodyEntity` rows. A map from new to old numbers
 * links the renumbering to the `TranFABEntity` update. All writes happen inside one transaction,
 * which is committed only at the end.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import jakarta.persistence.Column;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.ord.entity.TranFABEntity;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;

@Component
@Description("采购订单单身按照商品的品名规格进行排序")
public class SvrTranDAPartDescSpecSort extends CustomEntityService<SvrTranDAPartDescSpecSort.HeadInEntity, CustomEntity, CustomEntity, CustomEntity> {

    /**
     * `sortFields` is a comma-separated list of column codes from the joined query, so
     * "Class1_,PartCode_" gives two sort keys.
     */
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "单号", nullable = false)
        public String TBNo_;
        @Column(name = "排序字段", nullable = false)
        public String sortFields;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<CustomEntity> bodyIn) throws DataException {
        EntityOne<PurHeadEntity> purH = EntityOne.open(handle, PurHeadEntity.class, headIn.TBNo_);
        // Stops with `TBNoNotFindException` when no head row has this order number.
        purH.getElseThrow(() -> new TBNoNotFindException(headIn.TBNo_));

        DataSet ds = new DataSet();
        // 获取采购单身的内容
        EntityMany<PurBodyEntity> purBodyEntity = EntityMany.open(handle, PurBodyEntity.class, headIn.TBNo_);
        if (purBodyEntity.isEmpty()) {
            return ds.setOk();
        }

        // 以partinfo表的字段为基础，对子表(purB)的数据进行排序并修改父表It_字段
        MysqlQuery cdsPurB = new MysqlQuery(handle);
        // The `PartInfo` join adds `Class1_`–`Class3_` as possible sort keys. Because it is an
        // inner join, body rows without a matching part are left out here and are numbered later
        // by the leftover pass.
        cdsPurB.add("select b.*,pi.Class1_,pi.Class2_,pi.Class3_ from %s b", "PurB");
        cdsPurB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsPurB.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", headIn.TBNo_).build();
        cdsPurB.open();
        String[] sortFields = headIn.sortFields.split(",");
        // 校验排序字段是否存在
        List<String> listFields = cdsPurB.current().getFields().stream().map(FieldMeta::code).toList();
        // Each requested key must be a column of the query's current row, otherwise the service
        // stops with the field name in the message.
        for (String field : sortFields) {
            DataValidateException.stopRun(String.format(Lang.as("在数据集未检查到%s字段，无法进行排序"), field), !listFields.contains(field));
        }
        cdsPurB.setSort(sortFields);
        try (Transaction tx = new Transaction(handle)) {
            // 先将序号改为负数，再按排序结果重新编号
            purBodyEntity.updateAll(item -> {
                // Negating every number first frees the range 1..n, so a new number never collides
                // with a row that still holds that value; e.g. 1,2,3 becomes -1,-2,-3.
                item.setIt_(-item.getIt_());
            });
            LinkedHashMap<Integer, PurBodyEntity> map = purBodyEntity.map(PurBodyEntity::getIt_);
            AtomicInteger maxIt = new AtomicInteger(0);
            LinkedHashMap<Integer, Integer> oldItMap = new LinkedHashMap<>();
            cdsPurB.first();
            while (cdsPurB.fetch()) {
                // The query was opened before negation, so it still holds the original `It_`; a
                // query row with It_ 3 finds the entity now keyed -3.
                PurBodyEntity purbEntity = map.get(-cdsPurB.getInt("It_"));
                if (purbEntity != null) {
                    int it = cdsPurB.recNo();
                    purbEntity.setIt_(it);
                    oldItMap.put(it, cdsPurB.getInt("It_"));
                    purBodyEntity.post(purbEntity);
                    if (it > maxIt.get()) {
                        maxIt.set(it);
                    }
                }
            }
            // 如果有修改过的负数序号，再往后面排序
            purBodyEntity.updateAll(item -> {
                // Rows still negative had no match in the joined query and are numbered after the
                // highest sorted number, in entity order.
                if (item.getIt_() < 0) {
                    int it = maxIt.incrementAndGet();
                    oldItMap.put(it, -item.getIt_());
                    item.setIt_(it);
                }
            });
            // 查询采购单身是否关联期初
            EntityMany<TranFABEntity> many2 = EntityMany.open(handle, TranFABEntity.class, where -> {
                where.eq("obj_no_", headIn.TBNo_)
                        .gt("obj_it_", 0);
            });
            // Only opening records for this order with `obj_it_` above zero are renumbered.
            if (many2.isPresent()) {
                // Opening records are keyed by their old item number, which is found from each
                // row's new It_ when renumbering.
                LinkedHashMap<Integer, TranFABEntity> faMap = many2.map(TranFABEntity::getObj_it_);
                // 修改期初
                SqlQuery dataSet = purBodyEntity.dataSet();
                dataSet.first();
                while (dataSet.fetch()) {
                    // The row's old number is looked up from its new It_, and the linked
                    // record takes the row's new It_.
                    TranFABEntity faEntity = faMap.get(oldItMap.get(dataSet.getInt("It_")));
                    if (faEntity != null) {
                        faEntity.setObj_it_(dataSet.getInt("It_"));
                        many2.post(faEntity);
                    }
                }
            }
            // 提交保存
            tx.commit();
        }
        // The result is a fresh empty data set marked OK, not the sorted rows.
        return new DataSet().setOk();
    }
}
