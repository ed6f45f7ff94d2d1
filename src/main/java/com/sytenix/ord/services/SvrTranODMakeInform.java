/*
 * Builds an injection-moulding production notice for a product: head text, one row per moulded
 * component with material and toner needs, then summary rows. `process` takes the part and
 * quantity either from the request or from the first body line of a given order. It expands the
 * product's customer-specific bill of materials through `openBomList`, and then opens each
 * component's own bill to find its raw material and toner sub-items. Per-component quantities use
 * `GetMrpNum` for stock. Finally the rows are grouped by toner code and by material into totals
 * that are appended after the detail rows.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.stock.bo.GetMrpNum;

@Component
public class SvrTranODMakeInform extends CustomEntityService<SvrTranODMakeInform.HeadInEntity, EmptyEntity, SvrTranODMakeInform.HeadOutEntity, SvrTranODMakeInform.BodyOutEntity> {

    /**
     * When `OrdNo_` is given, it overrides `PartCode_` and `Num_` from the order body.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "商品编码")
        String PartCode_;
        @Column(name = "客户代码")
        String CusCode_;
        @Column(name = "数量")
        int Num_;
        @Column(name = "制令单号")
        String OrdNo_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet makeListb = new DataSet();
        if (!Utils.isEmpty(headIn.OrdNo_)) {
            Set<OrdBodyEntity> ordbSet = EntityQuery.findMany(handle, OrdBodyEntity.class, headIn.OrdNo_);
            DataValidateException.stopRun(String.format(Lang.as("订单号：%s 没有找到对应的单身"), headIn.OrdNo_), ordbSet.size() == 0);
            // Only the first body line found is used; its `MakeNum_` is truncated to an int.
            OrdBodyEntity ordBodyEntity = ordbSet.iterator().next();
            headIn.PartCode_ = ordBodyEntity.getPartCode_();
            headIn.Num_ = ordBodyEntity.getMakeNum_().intValue();
            // Per-part required quantities for the order, used below in place of the head
            // quantity.
            makeListb = EntityQuery.findDataSet(handle, Makelistb.class, where -> {
                where.eq("OrdNo_", headIn.OrdNo_);
            });
        }

        // Throws `WorkingException` if the product (possibly taken from the order) is not in the
        // parts table.
        PartinfoEntity partinfo = EntityOne.open(handle, PartinfoEntity.class, headIn.PartCode_)
                .isEmptyThrow(() -> new WorkingException(Lang.as("该商品编号不存在")))
                .get();

        DataSet bomlist = openBomList(handle, headIn.PartCode_, headIn.CusCode_);
        while (bomlist.fetch()) {
            // Components whose `BomLevel_` is 0 are dropped.
            if (bomlist.getInt("BomLevel_") == 0) {
                bomlist.delete();
            }
        }
        DataSet dataSet = new DataSet();
        // No remaining components gives an empty OK result without head text.
        if (bomlist.size() == 0) {
            return dataSet.setOk();
        }

        // 头部信息
        dataSet.head().setValue("title", Lang.as(" 示例制品公司 注塑生产通知单"));
        dataSet.head().setValue("content1", "TO:注塑部/货仓部/品质部/采购部" +
                "        喷油，移印，透明件啤5%损耗" +
                "                   发单日期：      ");
        dataSet.head().setValue("content2", String.format(Lang.as("单号:             产品名称:%s %s            文件编号：               单量：%s"), partinfo.getDesc_(),
                partinfo.getSpec_(), headIn.Num_));
        // 数据逻辑
        GetMrpNum mrp = new GetMrpNum(handle);
        bomlist.first();
        while (bomlist.fetch()) {
            String partCodeBom = bomlist.getString("PartCode_");
            DataSet subitemBomlist = openBomList(handle, partCodeBom, headIn.CusCode_);
            // A component with no customer-matching bill of its own is skipped, so it produces no
            // row.
            if (subitemBomlist.eof()) continue;
            // Usage per unit, e.g. AssNum 2, BaseNum 1, LoseRate 0.05, FixedLoss 0 gives
            // 2/1*1.05+0 = 2.1.
            double dosage = bomlist.getDouble("AssNum_")
                    / bomlist.getDouble("BaseNum_")
                    * (1 + bomlist.getDouble("LoseRate_"))
                    + bomlist.getDouble("FixedLoss_");
            double num = headIn.Num_;
            // A `Makelistb` line for this component replaces the head quantity as the base count.
            if (makeListb.locate("PartCode_", bomlist.getString("PartCode_"))) {
                num = makeListb.getDouble("ReqNum_");
            }
            double makeNum = num * dosage;
            // A component already listed has its usage added to the stored usage, and the quantity
            // is recomputed on that existing row, since `locate` left it as the current record.
            if (dataSet.locate("code", bomlist.getString("PartCode_"))) {
                dosage += dataSet.getDouble("dosage");
                makeNum = num * dosage;
            } else {
                dataSet.append();
                dataSet.setValue("code", partCodeBom);
                dataSet.setValue("desc", bomlist.getString("Desc_"));
                dataSet.setValue("spec", bomlist.getString("Spec_"));
                // The sub-item classed as moulding material supplies the material name and its
                // per-unit weight, using the same usage formula.
                if (subitemBomlist.locate("Class2_", Lang.as("注塑原料"))) {
                    dataSet.setValue("texture", subitemBomlist.getString("Desc_"));
                    double subitemNeedNum = subitemBomlist.getDouble("AssNum_")
                            / subitemBomlist.getDouble("BaseNum_") * (1 + subitemBomlist.getDouble("LoseRate_"))
                            + subitemBomlist.getDouble("FixedLoss_");
                    dataSet.setValue("weight", Utils.formatFloat("#.####", subitemNeedNum));
                }
                if (subitemBomlist.locate("Class2_", Lang.as("色粉编号"))) {
                    String spec = subitemBomlist.getString("Spec_");
                    dataSet.setValue("colour", subitemBomlist.getString("Desc_"));
                    // With no toner spec the code shows "/" and no toner weight is set, so
                    // `colour_material` comes out from a zero weight.
                    if (Utils.isEmpty(spec)) {
                        dataSet.setValue("toner_code", "/");
                    } else {
                        dataSet.setValue("toner_code", spec);
                        double subitemNeedNum = subitemBomlist.getDouble("AssNum_")
                                / subitemBomlist.getDouble("BaseNum_") * (1 + subitemBomlist.getDouble("LoseRate_"))
                                + subitemBomlist.getDouble("FixedLoss_");
                        dataSet.setValue("colour_weight", Utils.formatFloat("#.####", subitemNeedNum));
                    }

                }
                dataSet.setValue("mold_cavity", null);
                // Warehouse stock comes from the MRP lookup row's `Stock_`.
                DataRow rs = mrp.lookup(partCodeBom);
                dataSet.setValue("cw_num", rs.getDouble("Stock_"));
                dataSet.setValue("remark", bomlist.getString("Remark_"));
            }

            // These values land on the current row, whether new or located.
            dataSet.setValue("make_num", Utils.formatFloat("#.####", makeNum));
            dataSet.setValue("dosage", dosage);
            // 损耗
            double ratio = 1.02;
            // The loss factor is 1.02, or 1.05 when the remark mentions spraying or pad printing.
            if (bomlist.getString("Remark_").contains(Lang.as("喷油")) || bomlist.getString("Remark_").contains(Lang.as("移印"))) {
                ratio = 1.05;
            }
            // Material = quantity × weight × loss factor, e.g. 1000 × 0.02 × 1.02 = 20.4. The
            // toner figure below also divides by 25.
            dataSet.setValue("material", Utils.roundTo(makeNum * dataSet.getDouble("weight") * ratio, -2));
            dataSet.setValue("colour_material", Utils.roundTo(makeNum * dataSet.getDouble("colour_weight") / 25 * ratio, -2));
        }
        // 色粉汇总
        Map<String, Double> colourMap = dataSet.records().stream()
                .collect(Collectors.groupingBy(item -> item.getString("toner_code"),
                        Collectors.summingDouble(item -> item.getDouble("colour_material"))));
        // 原料汇总
        Map<String, Double> textureMap = dataSet.records().stream()
                .collect(Collectors.groupingBy(item -> item.getString("texture"),
                        Collectors.summingDouble(item -> item.getDouble("material"))));
        // The totals group every row by toner code and by material, summing the toner and material
        // figures; after a blank row and two title rows, each group becomes one row that reuses
        // the texture/weight/colour columns.
        dataSet.append();
        dataSet.append().setValue("texture", Lang.as("发料汇总"));
        dataSet.append().setValue("colour", Lang.as("色粉"));
        colourMap.forEach((key, value) -> {
            dataSet.append();
            dataSet.setValue("texture", key)
                    .setValue("weight", Utils.roundTo(value, -4))
                    .setValue("colour", Lang.as("份"));
        });
        dataSet.append().setValue("colour", Lang.as("原料"));
        textureMap.forEach((key, value) -> {
            dataSet.append();
            dataSet.setValue("texture", key)
                    .setValue("weight", Utils.roundTo(value, -4))
                    .setValue("colour", "KG")
                    .setValue("toner_code", Lang.as("包"));
        });
        return dataSet.setOk();
    }

    public static class HeadOutEntity extends CustomEntity {
        @Column(name = "标题")
        String title;
        @Column(name = "内容1")
        String content1;
        @Column(name = "内容2")
        String content2;
    }

    public static class BodyOutEntity extends CustomEntity {
        @Column(name = "物料编号")
        String code;
        @Column(name = "名称")
        String desc;
        @Column(name = "描述/班")
        String spec;
        @Column(name = "材质")
        String texture;
        @Column(name = "重量")
        String weight;
        @Column(name = "颜色")
        String colour;
        @Column(name = "色粉编号")
        String toner_code;
        @Column(name = "色粉重量")
        String colour_weight;
        @Column(name = "用量")
        String dosage;
        @Column(name = "模穴")
        String mold_cavity;
        @Column(name = "仓存数")
        String cw_num;
        @Column(name = "生产数量")
        String make_num;
        @Column(name = "用料(KG)")
        String material;
        @Column(name = "数量")
        String num;
        @Column(name = "备注")
        String remark;
    }

    /**
     * 获取商品的物料清单，仅保留客户代码与指定客户一致的记录
     */
    private DataSet openBomList(IHandle handle, String partCode, String cusCode) {
        // Reads the final bills of the given part that are generic or belong to the customer,
        // limited to level-one lines of blank or MBOM type.
        MysqlQuery cdsBomlist = new MysqlQuery(handle);
        cdsBomlist.add("select pi.Desc_,pi.Spec_,pi.Unit_,l1.Remark_,pi.Brand_,h.CusCode_,");
        cdsBomlist.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,");
        cdsBomlist.add("pi.Class1_,pi.Class2_,pi.Class3_,pi.InUP_,pi.CostUP_,pi.BomLevel_");
        cdsBomlist.add("from %s h", "BOMH");
        cdsBomlist.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        cdsBomlist.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        cdsBomlist.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        var where = cdsBomlist.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.Final_", 1).eq("b.PartCode_", partCode);
        where.AND().or().eq("h.CusCode_", "").isNull("h.CusCode_", true).eq("h.CusCode_", cusCode);
        where.build();
        cdsBomlist.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        cdsBomlist.openReadonly();
        DataSet ds = new DataSet();
        // Only rows whose customer code equals `cusCode` exactly are kept, so generic-bill rows
        // pass only when `cusCode` is empty, and none pass when it is null.
        cdsBomlist.forEach(item -> {
            if (item.getString("CusCode_").equals(cusCode)) {
                ds.append().copyRecord(item);
            }
        });
        return ds;
    }
}
