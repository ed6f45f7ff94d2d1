package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.BusinessOrderRecordEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.sign.TradeServices;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public DataSet createODToBC(IHandle handle, DataRow headIn) {
        String bcNo = "";
        // This defaults to true and only takes the record's value once the record is found. It
        // matters only when a sale number was produced.
        boolean autoConfirm = true;
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("TBNo_");
            if (Utils.isEmpty(tbNo))
                return new DataSet().setMessage(Lang.as("业务单号不允许为空！"));
            // 查询对应销售单记录
            EntityOne<BusinessOrderRecordEntity> entityBusBC = EntityOne.open(handle,
                    BusinessOrderRecordEntity.class, where -> {
                        where.eq("order_no_", tbNo);
                        where.eq("target_corp_no_", handle.getCorpNo());
                        where.eq("tb_", TBType.OD.name());
                    });
            BusinessOrderRecordEntity busBCItem = entityBusBC.get();
            if (entityBusBC.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的销售单记录不存在！"), tbNo, handle.getCorpNo()));
            }
            // 校验是否已生成销售单
            if (Utils.isNotEmpty(busBCItem.getTb_no_())) {
                throw new DataValidateException(String.format(Lang.as("账套 %s 已存在销售单 %s，不允许重复生成！"), handle.getCorpNo(), busBCItem.getTb_no_()));
            }
            autoConfirm = busBCItem.getAuto_confirm_();
            // 如果不是第一项，需要判断上一项是否已生成进货单
            if (busBCItem.getIt_() != 1) {
                checkAB(handle, tbNo, String.valueOf(busBCItem.getIt_()-1));
            }
            // 查询母项销售订单记录
            EntityOne<BusinessOrderRecordEntity> entityBusOD = EntityOne.open(handle,
                    BusinessOrderRecordEntity.class, where -> {
                        where.eq("order_no_", busBCItem.getParent_order_no_());
                        where.eq("target_corp_no_", handle.getCorpNo());
                        where.eq("tb_", TBType.OD.name());
                    });
            // The parent sales order record is looked up in the current account set using the
            // parent order number.
            if (entityBusOD.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的销售订单记录不存在！"), busBCItem.getParent_order_no_(), handle.getCorpNo()));
            }
            BusinessOrderRecordEntity busODItem = entityBusOD.get();
            // 取对方的销售订单单号
            String ordNo = busODItem.getTb_no_();
            if (Utils.isEmpty(ordNo))
                throw new DataValidateException(Lang.as("销售订单不存在！"));
            EntityOne<OrdHeadEntity> entityOrdH = EntityOne.open(handle,
                    OrdHeadEntity.class, ordNo);
            if (entityOrdH.isEmpty()) {
                // A missing order header returns a message instead of throwing, so the transaction
                // closes without a commit.
                return new DataSet().setMessage(String.format(Lang.as("销售订单 %s 不存在！"), ordNo));
            }
            OrdHeadEntity ordh = entityOrdH.get();
            // Only an order with status 1 may be converted; any other status is refused.
            if (ordh.getStatus_() != 1) {
                throw new DataValidateException(Lang.as(String.format("销售订单 %s 未生效，无法转单！", ordNo)));
            }
            // 获取客户编号
            String cusCode = ordh.getCusCode_();
            // 载入销售订单身
            EntityMany<OrdBodyEntity> entityOrdB = EntityMany.open(handle, OrdBodyEntity.class, ordNo);
            // 载入对应客户记录
            CusInfoEntity cusInfo = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode));
            // 检查是否有货币转换菜单
            boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
            // 检查是否启用了多单位报价的条件
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(handle);

            DataSet dsBC = new DataSet();
            DataRow head = dsBC.head();
            head.copyValues(entityOrdH.current(),
                    "SalesCode_", "PayType_", "RecCode_", "FreightWay_",
                    "WHCode_", "Logistics_", "FastMail_", "RecName_",
                    "FastName_", "Remark_", "ManageNo_", "SalesName_", "Area1_", "Area2_",
                    "Area3_", "Area4_", "Area5_", "Address_", "Tel_",
                    "Contact_", "TaxRate_", "RDCode_", "CashAmount_",
                    "BankName_", "BankAmount_", "FastCorpNo_", "FastAmount_"
            );
            head.setValue("ID_", Utils.newGuid());
            head.setValue("CusCode_", cusCode);
            head.setValue("TB_", TBType.BC.name());
            head.setValue("TBDate_", new FastDate());
            head.setValue("Status_", 0);
            head.setValue("TOriAmount_", 0);
            if (isOrderMenu) // 开启中转货币菜单时，使用订单货币
                head.setValue("Currency_", ordh.getCurrency_());
            else // 取系统本位币
                head.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
            // The exchange rate comes from the currency table for the currency chosen above. A
            // currency with no table row gets 1.0.
            head.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, head.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            head.setValue("Tax_", 0);
            head.setValue("CorpNo_", handle.getCorpNo());
            head.setValue("Final_", false);
            head.setValue("OrderNo_", tbNo);
            // Each order body line becomes one sale line. It_ is taken from recNo, so lines are
            // numbered 1, 2, 3 in the order of the order body, and OrdNo_/OrdIt_ point each one
            // back to its source line.
            for (var ordb : entityOrdB) {
                String partCode = ordb.getPartCode_();
                dsBC.append();
                dsBC.setValue("GoodUP_", ordb.getGoodUP_());
                dsBC.setValue("Desc_", ordb.getDesc_());
                dsBC.setValue("Spec_", ordb.getSpec_());
                dsBC.setValue("OriUP_", ordb.getOriUP_());
                dsBC.setValue("Unit_", ordb.getUnit_());
                dsBC.setValue("Unit1_", ordb.getUnit1_());
                dsBC.setValue("Rate1_", ordb.getRate1_());
                dsBC.setValue("UPControl_", ordb.getUPControl_());
                dsBC.setValue("Num_", ordb.getNum_());
                dsBC.setValue("SpareNum_", ordb.getSpareNum_());
                dsBC.setValue("CWCode_", ordb.getCWCode_());
                dsBC.setValue("PartCode_", partCode);
                dsBC.setValue("SPNo_", ordb.getSPNo_());
                // 父单原币金额
                dsBC.setValue("OriAmount_", ordb.getOriAmount_());
                dsBC.setValue("BoxOriUP_", ordb.getBoxOriUP_());
                dsBC.setValue("Remark_", ordb.getRemark_());
                dsBC.setValue("SalesScale_", ordh.getSalesScale_());
                // A zero original or list price would divide by zero or give a meaningless ratio,
                // so the discount falls back to 1 (no discount). Example: OriUP_ 8 and GoodUP_ 10
                // give 0.8.
                if(dsBC.getDouble("OriUP_")==0 || dsBC.getDouble("GoodUP_")==0 )
                    dsBC.setValue("Discount_", 1);
                else
                    dsBC.setValue("Discount_", Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                dsBC.setValue("ManageNo_", ordh.getManageNo_());
                dsBC.setValue("OrdNo_", ordNo);
                dsBC.setValue("OrdIt_", ordb.getIt_());
                dsBC.setValue("MakeNum_", 0);
                dsBC.setValue("CorpNo_", head.getString("CorpNo_"));
                dsBC.setValue("It_", dsBC.recNo());
                dsBC.setValue("Final_", false);
                dsBC.setValue("CurStock_", ordb.getCurStock_());
                dsBC.setValue("OutDate_", (new Datetime()).inc(Datetime.DateType.Day, 3));
                // Rate1_ is the divisor for Num1_ below, so a zero rate is forced to 1 first.
                // Num1_ then equals Num_ instead of becoming infinite.
                if (dsBC.getDouble("Rate1_") == 0)
                    dsBC.setValue("Rate1_", 1);
                // Num1_ is the quantity in the second unit. Example: Num_ 24 with Rate1_ 12 gives
                // 2.
                dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                // 有备品数量：金额记为0
                if (dsBC.getDouble("SpareNum_") > 0) {
                    dsBC.setValue("OriAmount_", 0);
                    dsBC.setValue("BoxOriAmount_", 0);
                } else {
                    // BoxOriAmount_ is only set when multi-unit quoting is on. With the currency
                    // menu on, the amount goes through formatAmount for the chosen currency;
                    // otherwise the raw product is stored.
                    if (isOrderMenu) {
                        if (salesSlip) {
                            dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(handle, head.getString("Currency_"), dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_")));
                        }
                    } else {
                        if(salesSlip) {
                            dsBC.setValue("BoxOriAmount_", dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_"));
                        }
                    }
                }

            }
            // 新增销售单
            var svr1 = TradeServices.TAppTranBC.append.callLocal(handle, dsBC);
            if (svr1.isFail()) {
                throw new DataValidateException(svr1.message());
            }
            // 回写业务记录的销售单号
            bcNo = svr1.dataOut().head().getString("TBNo_");
            // The lambda below needs an effectively final variable, while bcNo is reassigned, so
            // it is copied here.
            String bcNo1 = bcNo;
            entityBusBC.update(item -> {
                item.setTb_no_(bcNo1);
                // The customer is only filled in when the record has none, so an existing customer
                // on the business record is kept.
                if (Utils.isEmpty(item.getCus_code_())) {
                    item.setCus_code_(cusCode);
                    item.setCus_name_(cusInfo.getShortName_());
                }
            });
            // The sale and the write-back of its number to the business record commit together.
            // Any DataException before this point returns a message, and nothing is committed.
            tx.commit();
        } catch (DataException e) {
            return new DataSet().setMessage(e.getMessage());
        }
        // 已生成销售单且需自动确认
        if(Utils.isNotEmpty(bcNo) && autoConfirm){
            // 自动审核
            var svr2 = TradeServices.TAppTranBC.update_status.callLocal(handle, DataRow.of(
                    "TBNo_", bcNo, "Status_", 1)); // 审核销售单
            if (svr2.isFail())
                return new DataSet().setMessage(svr2.message());
        }

        return new DataSet().setOk();
    }

    /**
     * @param tbNo   业务单号
     * @param it     项次
     */
    public static void checkAB(IHandle handle, String tbNo, String it) throws DataValidateException {
        // 校验是否已生成进货单
        EntityOne<BusinessOrderRecordEntity> entityBusAB = EntityOne.open(handle, BusinessOrderRecordEntity.class,
                tbNo, it);
        if(entityBusAB.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("业务单号 %s-%s 不存在！"), tbNo, it));
        }
        String abNo = entityBusAB.get().getTb_no_();
        if (Utils.isEmpty(abNo)) {
            throw new DataValidateException(Lang.as("进货单还未生成！"));
        }
        var abh = EntityOne.open(handle, Trana2h.class, abNo);
        if (abh.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("进货单 %s 不存在！"), abNo));
        }
        if (abh.get().getStatus_() != 1) {
            throw new DataValidateException(Lang.as(String.format("进货单 %s 未生效，无法转单！", abNo)));
        }
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "OrderNo_", name = "业务单号"),
    })
    public DataSet updateOrderNo(IHandle handle, DataRow headIn) throws DataQueryException {
        EntityOne.open(handle, OrdHeadEntity.class, headIn.getString("TBNo_"))
                .isEmptyThrow(() -> new DataQueryException("未查询到销售订单信息"))
                .update(item -> item.setOrderNo_(headIn.getString("OrderNo_")));
        return new DataSet().setOk();
    }

}
