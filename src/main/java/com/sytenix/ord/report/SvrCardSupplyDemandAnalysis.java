/*
 * Computes a suggested purchase quantity for up to 100 stock items of the current company and
 * returns them as a four-column table. updateSupplyDemandAnalysis joins item and stock rows,
 * compares supply with demand on each row and writes DANum_ back into the query result. process
 * then copies description, stock, unit and DANum_ into a new labelled dataset.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportTable;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TStock")
@Component
@Description(value = "库存供需数据分析")
@Permission(value = "stock.report.inout")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardSupplyDemandAnalysis
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockWarnStatis.BodyOutEntity>
        implements IVuiReportTable {

    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "品名规格")
        String Desc_;
        @Column(length = 20, name = "数量")
        double Stock_;
        @Column(length = 20, name = "单位")
        String Unit_;
        @Column(length = 20, name = "建议采购")
        double DANum_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataIn = this.updateSupplyDemandAnalysis(handle);
        DataSet dataOut = new DataSet().setMeta(true);
        dataOut.fields().add("Desc_").setName(Lang.as("品名规格"));
        dataOut.fields().add("Stock_").setName(Lang.as("数量"));
        dataOut.fields().add("Unit_").setName(Lang.as("单位"));
        dataOut.fields().add("DANum_").setName(Lang.as("建议采购"));
        // Holds one width value per output column, in the order the fields were added above.
        dataOut.head().setValue("width_", "6,1,1,2");
        dataIn.first();
        while (dataIn.fetch()) {
            // Desc_ and Spec_ are joined with no separator, and every value is copied as a string.
            dataOut.append().setValue("Desc_", dataIn.getString("Desc_") + dataIn.getString("Spec_"))
                    .setValue("Stock_", dataIn.getString("Stock_")).setValue("Unit_", dataIn.getString("Unit_"))
                    .setValue("DANum_", dataIn.getString("DANum_"));
        }
        return dataOut.setOk();
    }

    @Description(value = "库存供需分析")
    private DataSet updateSupplyDemandAnalysis(IHandle handle) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pi.Code_,pi.Desc_,pi.Spec_,ps.Stock_,pi.Unit_,pi.BoxNum_ as Rate1_,");
        ds.add("ps.PurNum_,ps.MakeNum_,ps.WarnNum_,ps.OrdNum_,ps.PlanNum_,ps.MaxStock_,pi.BoxPurchase_ from %s pi",
                "PartInfo");
        ds.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        // build() closes the generated WHERE clause, so the raw condition on the next line is
        // appended after it and has to start with and.
        ds.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).lt("pi.Used_", 2).build();
        ds.add("and pi.Code_ not REGEXP '{*}'");
        ds.add("order by ps.LastUpdate_");
        ds.setMaximum(100);
        ds.openReadonly();
        ds.first();
        // Worked case: Stock 10, PurNum 5 and MakeNum 0 give supply 15; WarnNum 20, OrdNum 10 and
        // PlanNum 0 give demand 30. That makes bal -15, and with MaxStock_ 50 the suggestion is 50
        // - 20 + 15 = 45.
        while (ds.fetch()) {
            // 供应量=现有库存+采购+委外
            double num1 = ds.getDouble("Stock_") + ds.getDouble("PurNum_") + ds.getDouble("MakeNum_");
            // 需求量=预警库存+销售+计划
            double num2 = ds.getDouble("WarnNum_") + ds.getDouble("OrdNum_") + ds.getDouble("PlanNum_");
            // 差額=供应量-需求量
            double bal = num1 - num2;
            // 建议采购
            double DANum = 0;
            // When bal is zero or positive, DANum stays 0.
            if (bal < 0) {// 如果没有库存不足，也就不需要采购
                // 建议采购=最大库存-预警库存-差额
                DANum = ds.getDouble("MaxStock_") - ds.getDouble("WarnNum_") - bal;
                if (ds.getBoolean("BoxPurchase_")) {
                    // Rate1_为外箱数
                    double rate1 = ds.getDouble("Rate1_");
                    // Box rounding applies only to box-purchase items with more than one unit per
                    // box; for example, 45 with 12 per box rounds down to 36 or up to 48.
                    if (rate1 > 1) {
                        if (ds.getDouble("MaxStock_") != 0) {
                            // 有最大库存时按箱向下取整，确保不会超出最大库存
                            DANum = Utils.trunc(DANum / rate1) * rate1;
                        } else
                            // 否则就是向上取整确保预警时一定会有库存
                            DANum = Utils.ceil(DANum / rate1) * rate1;
                    }
                }

            }
            // Rows that fail this check get no DANum_ written, so process copies whatever that
            // field already holds.
            if (ds.getDouble("BalanceNum_") <= 0) {
                // 将建议采购写回查询结果，供后续返回用
                ds.setValue("DANum_", DANum);
            }
        }
        return ds;
    }

}
