/*
 * Lists posted sales-return (AG) lines for one customer and date range. Each line comes with the
 * order number and order line of the sales (BC) line it returns against, and with the current
 * stock of its part in its warehouse. process receives the request head as a HeadInEntity, builds
 * and opens one query, then sets Stock and IsFree_ on each fetched row before returning the rows.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.stock.bo.GetStockDetail;

/**
 * 查询销售退货明细
 *
 */
@Component
@Description("查询销售退货单明细")
public class SvrTranAGSearchAGToBC
        extends CustomEntityService<SvrTranAGSearchAGToBC.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * Request head fields: the customer code and both dates are declared not nullable, and the
     * rest act as optional filters.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "\u5ba2\u6237\u4ee3\u7801", nullable = false) // 客户代码
        String CusCode_;
        @Column(name = "\u8d77\u59cb\u65e5\u671f", nullable = false) // 起始日期
        Datetime StartDate_;
        @Column(name = "\u622a\u6b62\u65e5\u671f", nullable = false) // 截止日期
        Datetime EndDate_;
        @Column(name = "\u9000\u8d27\u5ba2\u6237", nullable = true) // 退货客户
        String RecCode_;
        @Column(name = "\u5355\u636e\u7f16\u53f7", nullable = true) // 单据编号
        String TBNo_;
        @Column(name = "\u67e5\u8be2\u6761\u4ef6", nullable = true) // 查询条件
        String SearchText_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 查询销售退货单
        var query = new MysqlQuery(handle);
        query.add("select h.ManageNo_,h.RDCode_,h.Currency_,b.Remark_ as BRemark_,b.*,bcb.OrdNo_,bcb.OrdIt_");
        query.add("from %s h", "TranB2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        // A left join, so returns without a matching sales line still appear, with OrdNo_ and
        // OrdIt_ null.
        query.add("left join %s bcb on b.CorpNo_=bcb.CorpNo_ and b.BCNo_=bcb.TBNo_ and b.BCIt_=bcb.It_",
                "TranB1B");

        // 查询条件
        var where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.AG.name())
                .between("h.TBDate_", headIn.StartDate_.toDayStart(), headIn.EndDate_.toDayEnd())
                .eq("h.CusCode_", headIn.CusCode_).eq("h.Status_", 1);
        // Only Status_ 1 returns from the start date's day start to the end date's day end are
        // taken. The receiving customer narrows the result further only when it is given.
        if (!Utils.isEmpty(headIn.RecCode_))
            where.eq("h.RecCode_", headIn.RecCode_);
        // TBNo_ is a partial match, not an exact one.
        if (!Utils.isEmpty(headIn.TBNo_))
            where.like("h.TBNo_", headIn.TBNo_, SqlWhere.LinkOptionEnum.All);
        // The search text must match at least one of seven line or header columns, grouped as one
        // OR clause that is ANDed to the other conditions.
        if (!Utils.isEmpty(headIn.SearchText_))
            where.AND().or().like("b.Desc_", headIn.SearchText_, SqlWhere.LinkOptionEnum.All)
                    .like("b.Spec_", headIn.SearchText_, SqlWhere.LinkOptionEnum.All)
                    .like("b.BCNo_", headIn.SearchText_, SqlWhere.LinkOptionEnum.All)
                    .like("h.ManageNo_", headIn.SearchText_, SqlWhere.LinkOptionEnum.All)
                    .like("h.Remark_", headIn.SearchText_, SqlWhere.LinkOptionEnum.All)
                    .like("b.Remark_", headIn.SearchText_, SqlWhere.LinkOptionEnum.All)
                    .like("b.PartCode_", headIn.SearchText_, SqlWhere.LinkOptionEnum.All);
        where.build();

        // Rows come back ordered by return number and then line number.
        query.add("order by b.TBNo_,b.It_");
        query.openReadonly();

        // 回写可用库存与实际库存
        boolean available = AvailableStockOption.isOn(handle);
        // The available-stock option is read once and decides, for all rows, which figure fills
        // Stock; the lookup is per part code and warehouse code.
        query.first();
        while (query.fetch()) {
            if (available) {
                query.setValue("Stock", GetStockDetail.getAvaiNum(handle, query.getString("PartCode_"),
                        query.getString("CWCode_")));
            } else {
                query.setValue("Stock",
                        GetStockDetail.getStockNum(handle, query.getString("PartCode_"), query.getString("CWCode_")));
            }
            // IsFree_ is true only when SpareNum_ is above zero, so a line with 2 spare units is
            // marked free and one with 0 is not.
            query.setValue("IsFree_", query.getDouble("SpareNum_") > 0);
        }
        return query.setOk();
    }
}
