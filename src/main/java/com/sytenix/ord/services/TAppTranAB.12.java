package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.ord.entity.PurBatchBEntity;
import com.sytenix.ord.entity.PurBatchHEntity;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.trade.api.ApiTranAB;

@Component
@Scope("prototype")
public class TAppTranAB extends CustomService implements ApiTranAB {

    @Autowired
    public CurrencyRate currencyRate;

    // 根据订单明细的客户采购单号，将采购单号与序号填充到rec中
    private void setPurNo(IHandle handle, DataRow rec) {
        // The fields are reset first, so every early return below leaves an empty PurNo_ and a
        // zero PurIt_ rather than stale values.
        rec.setValue("PurNo_", "");
        rec.setValue("PurIt_", 0);

        String ordNo = rec.getString("OrdNo_");
        String ordIt = rec.getString("OrdIt_");
        // 没有订单号则不查询
        if ("".equals(ordNo)) {
            return;
        }

        // 查询订单明细的客户采购单号
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select CusPurNo_,CusPurIt_ from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", handle.getCorpNo(), ordNo, ordIt);
        ds.openReadonly();

        if (ds.eof()) {
            return;
        }

        if ("".equals(ds.getString("CusPurNo_"))) {
            return;
        }

        // 客户采购单号不是DA开头时直接返回
        if (!TBType.DA.name().equals(ds.getString("CusPurNo_").substring(0, 2))) {
            return;
        }

        // 找出客户的采购单号和采购单序号
        var purNo = ds.getString("CusPurNo_");
        var purIt = ds.getInt("CusPurIt_");
        rec.setValue("PurNo_", purNo);
        rec.setValue("PurIt_", purIt);
    }

    // 按简称同步供应商，不存在时新增并通知云仓更新供应商对照
    public DataSet asyncSupInfo(IHandle handle, DataSet dataIn) {
        // 获取云仓企业编号
        String csmCorpNo = dataIn.getString("CorpNo_");
        try {
            // 获取云仓接入信息
            EntityOne<CsmAccessEntity> csmAccessEntity = EntityOne.open(handle, CsmAccessEntity.class, csmWhere -> {
                // Only an access record with status 2 counts as connected. Any other state is
                // reported as not connected.
                csmWhere.eq("csm_corp_no_", csmCorpNo).eq("status_", 2);
            }).isEmptyThrow(() -> new DataQueryException(Lang.as("该企业未接入云仓！")));

            EntityOne<SupInfoEntity> sup = EntityOne.open(handle, SupInfoEntity.class, supWhere -> {
                supWhere.eq("ShortName_", Utils.safeString(dataIn.getString("ShortName_")));
            });
            // Later local service calls run as the sales user configured for this cloud warehouse
            // access.
            handle.getSession().setProperty("user_code", csmAccessEntity.dataSet().getString("sales_code_"));
            // 用简称判断是否存在供应商，不存在则添加
            if (sup.isEmpty()) {
                DataRow row = new DataRow();
                row.copyValues(dataIn.current());
                row.setValue("VineCorp_", null);
                row.setValue("isAsync", true);
                // 不复制委外编号
                row.remove("EntrustCode_");

                // 新增供应商
                DataSet dataOut = ScmServices.TAppSupInfo.Append.callLocal(handle, row).elseThrow();

                String supCode = dataOut.head().getString("Code_");

                // 通知云仓更新供应商对照
                var csmCall = CsmServices.SvrTranIS.updateContrastSup;
                // The new supplier is mapped back to the cloud warehouse's own supplier code, so
                // both sides can resolve each other later.
                csmCall.callRemote(new RemoteToken(handle, csmCorpNo),
                        DataRow.of("netCorpNo", handle.getCorpNo(), "netSupCode", supCode, "supCode", dataIn.getString("Code_")));

                return dataOut.setOk();
            }

            String supCode = sup.dataSet().getString("Code_");

            // 如果存在供应商，直接返回供应商代码
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("Code_", supCode);
            return dataSet.setOk();
        } catch (DataQueryException e) {
            return new DataSet().setMessage(e.getMessage());
        }

    }

    /**
     * Looks up a part by brand, description and spec, creating the brand and part when missing,
     * and returns the local part record. A newly created part is also mapped in the cloud
     * warehouse.
     */
    public DataSet asyncPartInfo(IHandle handle, DataSet dataIn) {
        try {
            // 公司没有接入云仓时返回错误
            String csmCorpNo = dataIn.getString("CorpNo_");
            DataSet csmDataSet = EntityOne.open(handle, CsmAccessEntity.class, csmWhere -> {
                csmWhere.eq("csm_corp_no_", csmCorpNo).eq("status_", 2);
            }).isEmptyThrow(() -> new DataQueryException(Lang.as("该企业未接入云仓！"))).dataSet();

            String whCode = csmDataSet.getString("wh_code_");
            handle.getSession().setProperty("user_code", csmDataSet.getString("sales_code_"));

            // 判断品牌是否存在，如果存在，则不用调用新增品牌的接口
            DataSet brandData = ScmServices.TAppSCMBrand.Search.callLocal(handle, DataRow.of("Brand", dataIn.getString("Brand_"))).elseThrow();
            if (brandData.eof()) {
                // 品牌不存在时新增
                ScmServices.TAppSCMBrand.Append.callLocal(handle, DataRow.of("Brand_", dataIn.getString("Brand_")));
            }

            // 判断产品是否存在，如果不存在，则调用新增接口
            EntityOne<PartinfoEntity> part = EntityOne.open(handle, PartinfoEntity.class, where -> {
                where.eq("Brand_", dataIn.getString("Brand_"))
                        .eq("Desc_", dataIn.getString("Desc_"))
                        .eq("Spec_", dataIn.getString("Spec_"));
            });

            if (part.isEmpty()) {
                // 新增产品
                DataRow partRow = new DataRow();
                partRow.copyValues(dataIn.current());
                // New parts get the warehouse configured for this cloud warehouse access.
                partRow.setValue("CWCode_", whCode);
                DataRow headOut = StockServices.TAppPartStock.Append.callLocal(handle, partRow).getHeadOutElseThrow();

                DataSet partData = EntityOne.open(handle, PartinfoEntity.class, headOut.getString("Code_")).dataSet();
                // 通知云仓更新商品对照
                var csmCall = CsmServices.SvrTranIS.updateContrastPart;
                csmCall.callRemote(new RemoteToken(handle, csmCorpNo),
                        DataRow.of("netCorpNo", handle.getCorpNo(), "netPartCode", partData.getString("Code_"), "partCode", dataIn.getString("Code_")));
                return partData.setOk();
            }

            return part.dataSet().setOk();
        } catch (DataQueryException e) {
            return new DataSet().setMessage(e.getMessage());
        }
    }

    @Override
    public DataSet searchSupBCLotNo(IHandle handle, DataSet dataIn) {
        String supBCNo = dataIn.head().getString("SupBCNo_");
        List<Integer> supBCIts = dataIn.records().stream().map(item -> item.getInt("SupBCIt_")).toList();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.PartCode_,ob.CusPurNo_ as PurNo_,ob.CusPurIt_ as PurIt_,d.LotNo_,d.Num_");
        ds.add("from %s b", "TranB1B");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        // The lot join is on document and part code, not line, so one line can return several lot
        // rows.
        ds.add("inner join %s d on d.CorpNo_=b.CorpNo_ and d.TBNo_=b.TBNo_ and d.PartCode_=b.PartCode_", "t_lotno_detail");
        ds.addWhere().eq("b.CorpNo_", handle.getCorpNo())
                .eq("b.TBNo_", supBCNo)
                .in("b.It_", supBCIts)
                .build();
        ds.openReadonly();
        if (ds.eof()) {
            return new DataSet().setOk();
        }

        List<String> lotNos = ds.records().stream().map(item -> item.getString("LotNo_")).distinct().toList();
        MysqlQuery dsTmp = new MysqlQuery(handle);
        dsTmp.add("select BoxNo_,LotNo_,RC_,FK_,FAW_,JTS_,GrossWeight_,NetWeight_,Remark_,EnDesc_,Reject_,Cause_,");
        dsTmp.add("CompensateNum_,Balance_,QCNo_");
        dsTmp.add("from %s", "t_proday_detail");
        dsTmp.addWhere().eq("CorpNo_", handle.getCorpNo())
                .in("LotNo_", lotNos).build();
        dsTmp.openReadonly();
        ds.first();
        while (ds.fetch()) {
            // Only the first detail row per lot number is used, and rows with no detail keep just
            // the lot columns.
            if (dsTmp.locate("LotNo_", ds.getString("LotNo_"))) {
                ds.copyRecord(dsTmp.current(), "BoxNo_,RC_,FK_,FAW_,JTS_,Remark_,EnDesc_,Reject_,Cause_,QCNo_,Balance_".split(","));
                // The weights and compensation quantity are read as doubles, so rows with a detail
                // match always carry numeric values there.
                ds.setValue("GrossWeight_", dsTmp.getDouble("GrossWeight_"));
                ds.setValue("NetWeight_", dsTmp.getDouble("NetWeight_"));
                ds.setValue("CompensateNum_", dsTmp.getDouble("CompensateNum_"));
            }
        }

        return ds.setOk();
    }

    /**
     * Builds a purchase receipt (AB) from one purchase batch, identified by tb_no_ and lot_no_,
     * and marks the batch as received. Quantities come from the batch lines and all other line
     * fields come from the matching purchase order lines.
     */
    public DataSet createABFromBatchDA(IHandle handle, DataRow headIn) {
        // The whole receipt creation runs in one transaction, and only the final commit persists
        // it.
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("tb_no_");
            String lotNo = headIn.getString("lot_no_");
            if (Utils.isEmpty(tbNo)) {
                return new DataSet().setMessage(Lang.as("采购单号为空！"));
            }

            if (Utils.isEmpty(lotNo)) {
                return new DataSet().setMessage(Lang.as("批次号为空！"));
            }

            // 检查采购批次单是否存在
            var entityH = EntityOne.open(handle, PurBatchHEntity.class, tbNo, lotNo);
            if (entityH.isEmpty()) {
                return new DataSet().setMessage(String.format(Lang.as("采购订单 %s 批次号 %s 不存在！"), tbNo, lotNo));
            }

            // Only a batch whose in-status flag is still false may produce a receipt. The flag is
            // set to true only after the receipt append succeeds, so a failed attempt can be
            // retried.
            if (entityH.get().getIn_status_()) {
                return new DataSet().setMessage(Lang.as("该批次已进货，不允许重复生成进货单！"));
            }

            // 检查采购批次单明细是否存在
            var entityB = EntityMany.open(handle, PurBatchBEntity.class, tbNo, lotNo);
            if (entityB.isEmpty()) {
                return new DataSet().setMessage(String.format(Lang.as("采购订单 %s 批次号 %s 明细不存在！"), tbNo, lotNo));
            }
            var dataOut = entityB.dataSet();

            // 检查采购单是否存在
            var entityPurH = EntityOne.open(handle, PurHeadEntity.class, tbNo);
            if (entityPurH.isEmpty()) {
                return new DataSet().setMessage(String.format(Lang.as("采购订单 %s 不存在！"), tbNo));
            }
            var dataPurH = entityPurH.dataSet();

            var entityPurB = EntityMany.open(handle, PurBodyEntity.class, tbNo);
            var dataPurB = entityPurB.dataSet();

            var fields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_",
                    "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_",
                    "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"};

            var nicks = new String[]{"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_",
                    "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "CWCode_",
                    "Remark_", "BoxOriUP_", "OriAmount_"};

            // 采购单的币种
            String currency = dataPurH.getString("Currency_");
            boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(handle);

            // 进货单数据
            DataSet dsAB = new DataSet();
            while (dataOut.fetch()) {
                String it = dataOut.getString("it_");
                Double num = dataOut.getDouble("num_");
                // 创建进货单的明细
                dsAB.append();
                if (dataPurB.locate("TBNo_;It_", tbNo, it)) {
                    dsAB.copyRecord(dataPurB.current(), fields, nicks);
                } else {
                    // An early return here leaves the transaction uncommitted, so no receipt is
                    // created when any batch line has no matching purchase order line.
                    return new DataSet().setMessage(String.format(Lang.as("采购订单 %s-%s 不存在！"), tbNo, it));
                }
                // Receipt line numbers are renumbered from 1 in batch order. The purchase order
                // line number is kept separately in PurIt_.
                dsAB.setValue("It_", dsAB.recNo());
                // A line counts as free goods when its copied SpareNum_ is above zero. Free lines
                // always get zero amounts, whatever the unit price is.
                dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                dsAB.setValue("Num_", num);
                // Num1_ is the quantity in the alternate unit. With Num_ 120 and Rate1_ 12, Num1_
                // is 10. A zero Rate1_ falls back to Num_ so the division never divides by zero.
                dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? num / dsAB.getDouble("Rate1_") : num);
                if (dsAB.getBoolean("IsFree_")) {
                    // 赠品本币、原币都不能有金额
                    dsAB.setValue("OriAmount_", 0);
                    dsAB.setValue("BoxOriAmount_", 0);
                } else {
                    // 启用该客户插件时，仅在进货数量与采购数量不同时重新计算金额
                    boolean isCorpNo = !PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)
                            || (dataPurB.getDouble("Num_") != num);
                    // The FrmCurrencyRate menu decides whether amounts are rounded through the
                    // purchase currency. The header currency further down follows the same choice.
                    if (isOrderMenu) {
                        if (isCorpNo) {
                            dsAB.setValue("OriAmount_", currencyRate.formatAmount(handle, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                        }
                        // 多单位报价，需要计算 箱单价金额
                        if (multiQuote) {
                            dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(handle, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                        }
                    } else {
                        if (isCorpNo) {
                            dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                        }
                        // 多单位报价，需要计算 箱单价金额
                        if (multiQuote) {
                            dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));
                        }
                    }
                }
                dsAB.setValue("Final_", false);
            }

            String supCode = dataPurH.getString("SupCode_");
            dsAB.head().copyValues(dataPurH.current(), "SupCode_,PayType_,RecCode_,WHCode_,CostCorpNo_".split(","));
            dsAB.head().setValue("TB_", TBType.AB.name());
            dsAB.head().setValue("TBDate_", new FastDate());
            dsAB.head().setValue("Status_", 0);
            dsAB.head().setValue("TOriAmount_", 0);

            if (isOrderMenu) {
                // 使用采购单的币种
                dsAB.head().setValue("Currency_", currency);
            } else {
                // 否则使用本位币
                dsAB.head().setValue("Currency_", currencyRate.getDefaultCurrency(handle));
            }
            // 取得供应商的税率
            var supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            dsAB.head().setValue("TaxRate_", supInfo.getTaxRate_());
            // If the header currency has no currency record, the exchange rate falls back to 1.
            dsAB.head().setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, dsAB.head().getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1d));
            dsAB.head().setValue("Tax_", 0);
            dsAB.head().setValue("CorpNo_", handle.getCorpNo());
            dsAB.head().setValue("IsReturn_", false);
            dsAB.head().setValue("Final_", false);

            // 创建进货单
            ServiceSign svr = StockServices.TAppTranAB.append.callLocal(handle, dsAB);
            if (svr.isFail()) {
                return new DataSet().setMessage(svr.message());
            }

            // 标记该批次已进货
            entityH.update(item -> item.setIn_status_(true));
            tx.commit();

            return svr.dataOut().setOk();
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }
    }
}
