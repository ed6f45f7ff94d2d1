package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.BusinessOrderRecordEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.StockServices;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranBC;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public DataSet createDAToAB(IHandle handle, DataRow head) {
        // Stays empty unless the AB sheet was created and committed; the auto-confirm step below
        // checks this to know whether anything was saved.
        String abNo = "";
        boolean isAutoSync = true;
        try (Transaction tx = new Transaction(handle)) {
            String formNo = head.getString("TBNo_");
            if (Utils.isEmpty(formNo)) {
                return new DataSet().setMessage(Lang.as("业务单号不允许为空！"));
            }

            // 检查进货单是否存在
            var sheetABItem = EntityOne.open(handle, BusinessOrderRecordEntity.class, sql -> {
                sql.eq("order_no_", formNo);
                sql.eq("target_corp_no_", handle.getCorpNo());
                sql.eq("tb_", TBType.DA.name());
            });
            var sheetABData = sheetABItem.get();
            if (sheetABItem.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的进货单记录不存在！"),
                        formNo, handle.getCorpNo()));
            }
            // A filled Tb_no_ means an AB sheet was already generated for this record; stopping
            // here keeps a record linked to at most one AB sheet.
            if (Utils.isNotEmpty(sheetABData.getTb_no_())) {
                throw new DataValidateException(String.format(Lang.as("账套 %s 已存在进货单 %s，不允许重复生成！"),
                        handle.getCorpNo(), sheetABData.getTb_no_()));
            }
            isAutoSync = sheetABData.getAuto_confirm_();

            // 检查上游账套的销售单是否审核，未审无法生成进货单
            if (sheetABData.getIt_() != 1) {
                // The upstream record is looked up by the same order number and item It_ minus
                // one, so the record with It_ 1 has no predecessor and skips the check. For
                // example, It_ 3 checks record 2.
                checkBC(handle, formNo, String.valueOf(sheetABData.getIt_() - 1));
            }

            // 检查采购单是否存在
            var sheet = EntityOne.open(handle, BusinessOrderRecordEntity.class, sql -> {
                // The matching purchase order record is found through Parent_order_no_ in this
                // corp, not through the number passed in the head.
                sql.eq("order_no_", sheetABData.getParent_order_no_());
                sql.eq("target_corp_no_", handle.getCorpNo());
                sql.eq("tb_", TBType.DA.name());
            });
            if (sheet.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("业务单号 %s 账套 %s 对应的采购订单记录不存在！"),
                        sheetABData.getParent_order_no_(), handle.getCorpNo()));
            }
            var firstData = sheet.get();

            // 检查对应的订单是否存在
            String daNo = firstData.getTb_no_();
            var purh = EntityOne.open(handle, PurHeadEntity.class, daNo);
            if (purh.isEmpty()) {
                throw new DataValidateException(String.format(Lang.as("采购订单 %s 不存在！"), daNo));
            }
            var purHead = purh.get();
            if (purHead.getStatus_() != 1) {
                throw new DataValidateException(Lang.as(
                        String.format("采购订单 %s 未生效，无法转单！", daNo)));
            }
            // 供应商代码
            String supCode = purHead.getSupCode_();
            var purb = EntityMany.open(handle, PurBodyEntity.class, daNo);

            var supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
            boolean enableCurrency = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
            boolean isEnableUnitQuote = EnableMultiUnitQuotePrice.isOn(handle);

            // 生成主档
            DataSet ds = new DataSet();
            var ab_head = ds.head();
            ab_head.copyValues(purh.current(), new String[]{"SupCode_", "PayType_", "RecCode_",
                    "WHCode_", "CostCorpNo_",});
            ab_head.setValue("TB_", TBType.AB.name());
            ab_head.setValue("TBDate_", new FastDate());
            ab_head.setValue("Status_", 0);
            ab_head.setValue("TOriAmount_", 0);
            if (enableCurrency) {
                ab_head.setValue("Currency_", purHead.getCurrency_());
            } else {
                ab_head.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
            }
            ab_head.setValue("TaxRate_", supInfo.getTaxRate_());
            // This local variable hides the injected currencyRate field, which is why the field is
            // reached through this.currencyRate further down.
            var currencyRate = EntityQuery.findOne(handle, CurrencyHeadEntity.class, ab_head.getString("Currency_"));
            // A currency with no CurrencyHeadEntity row falls back to an exchange rate of 1.0.
            double rate = currencyRate.map(CurrencyHeadEntity::getNewRate_).orElse(1.0d);
            ab_head.setValue("ExRate_", rate);
            ab_head.setValue("Tax_", 0);
            ab_head.setValue("CorpNo_", handle.getCorpNo());
            ab_head.setValue("IsReturn_", false);
            ab_head.setValue("Final_", false);
            ab_head.setValue("OrderNo_", head.getString("TBNo_"));

            // 生成明细档
            for (var body : purb) {
                String partCode = body.getPartCode_();

                ds.append();
                ds.setValue("PurNo_", daNo);
                ds.setValue("PurIt_", body.getIt_());
                ds.setValue("PartCode_", partCode);
                ds.setValue("Desc_", body.getDesc_());
                ds.setValue("Spec_", body.getSpec_());
                ds.setValue("Unit_", body.getUnit_());
                ds.setValue("Rate1_", body.getRate1_());
                ds.setValue("Unit1_", body.getUnit1_());
                ds.setValue("GoodUP_", body.getGoodUP_());
                ds.setValue("Discount_", body.getDiscount_());

                // 含稅成本單價
                ds.setValue("OriUP_", body.getOriUP_());

                // 公差範圍
                ds.setValue("UPControl_", body.getUPControl_());
                ds.setValue("SpareNum_", body.getSpareNum_());
                ds.setValue("Num_", body.getNum_());

                // 倉庫
                ds.setValue("CWCode_", body.getCWCode_());
                ds.setValue("Remark_", body.getRemark_());
                ds.setValue("BoxOriUP_", body.getBoxOriUP_());
                ds.setValue("OriAmount_", body.getOriAmount_());
                // It_ is numbered from ds.recNo(), so item numbers follow the order of the
                // purchase lines.
                ds.setValue("It_", ds.recNo());
                // Num1_ is Num_ divided by Rate1_, for example 24 / 12 = 2. A zero Rate1_ keeps
                // Num_ as it is instead of dividing by zero.
                ds.setValue("Num1_", ds.getDouble("Rate1_") != 0 ? ds.getDouble("Num_") / ds.getDouble("Rate1_") : ds.getDouble("Num_"));
                // Lines with a positive SpareNum_ are given zero amounts, so spare quantity is not
                // charged.
                if (ds.getDouble("SpareNum_") > 0d) {
                    ds.setValue("OriAmount_", 0);
                    ds.setValue("BoxOriAmount_", 0);
                } else {
                    if (enableCurrency) {
                        // BoxOriAmount_ is only set when multi-unit quoting is on. With currency
                        // enabled, BoxOriUP_ times Num1_ goes through formatAmount for the head's
                        // currency. Otherwise the raw product is stored.
                        if (isEnableUnitQuote) {
                            double boxOriAmount =
                                    this.currencyRate.formatAmount(handle, ab_head.getString("Currency_"),
                                            ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"));
                            ds.setValue("BoxOriAmount_", boxOriAmount);
                        }
                    } else {
                        if (isEnableUnitQuote) {
                            double boxOriAmount = ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_");
                            ds.setValue("BoxOriAmount_", boxOriAmount);
                        }
                    }
                }
                ds.setValue("Final_", false);
            }

            var svr = StockServices.TAppTranAB.append.callLocal(handle, ds);
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
            // The AB number is taken from the append result and written back to the business
            // record inside the same transaction, so the record link and the new sheet commit
            // together.
            abNo = svr.dataOut().head().getString("TBNo_");
            final var updateAbNo = abNo;
            sheetABItem.update(item -> {
                item.setTb_no_(updateAbNo);
                // The supplier code and name are filled in only when the record has none, so
                // existing values are kept.
                if (Utils.isEmpty(item.getSup_code_())) {
                    item.setSup_code_(supCode);
                    item.setSup_name_(supInfo.getShortName_());
                }
            });
            tx.commit();
        } catch (DataException e) {
            // A DataException is turned into a message result. The transaction is closed without
            // commit, so nothing written above is kept.
            return new DataSet().setMessage(e.getMessage());
        }

        // 自动同步审核
        if (Utils.isNotEmpty(abNo) && isAutoSync) {
            // Runs only after the transaction has committed, so the new AB sheet is already saved
            // even if this status change fails; on failure the caller gets the message while the
            // sheet stays unconfirmed.
            var svr = StockServices.TAppTranAB.update_status.callLocal(handle, DataRow.of("TBNo_", abNo, "Status_", 1));
            if (svr.isFail()) {
                return new DataSet().setMessage(svr.message());
            }
        }
        return new DataSet().setOk();
    }

    /**
     * The upstream sales sheet must already exist and have Status_ 1 in the corp named by the
     * record's target_corp_no_. That status is read remotely through ApiTranBC.
     */
    public static void checkBC(IHandle handle, String tbNo, String it) throws DataValidateException {
        var entityBusB = EntityOne.open(handle, BusinessOrderRecordEntity.class, tbNo, it);
        if (entityBusB.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("业务单号 %s-%s 不存在！"), tbNo, it));
        }
        var dataBusB = entityBusB.get();
        String bcNo = dataBusB.getTb_no_();
        if (Utils.isEmpty(bcNo)) {
            throw new DataValidateException(Lang.as("上游销售单还未生成！"));
        }
        // 链接到上游账套获取其订单状态
        String vineCorpNo = dataBusB.getTarget_corp_no_();
        ApiTranBC apiTranCE = ErpServer.target(ApiTranBC.class, vineCorpNo);
        DataSet bch = apiTranCE.getBCH(handle, DataRow.of("TBNo_", bcNo));
        if (bch.eof()) {
            throw new DataValidateException(String.format(Lang.as("上游销售单 %s 不存在！"), bcNo));
        }
        if (bch.getInt("Status_") != 1) {
            throw new DataValidateException(Lang.as(String.format("上游销售单 %s 未生效，无法转单！", bcNo)));
        }
    }

    /**
     * 更新TranDEH表中的 CusCode_
     */
    @DataValidates({@DataValidate(value = "downCusCode", message = "客户代码不允许为空"), @DataValidate(value = "cusCorpNo", message = "客户帐套不允许为空")})
    public DataSet updateTranDE(IHandle handle, DataRow head) {
        // 更新订单的客户编码
        BatchScript bs = new BatchScript(handle);
        // Values are inserted into the SQL text directly, so each one goes through sqlText first.
        bs.add("update %s set CusCode_='%s'", "TranDEH", sqlText(head.getString("downCusCode")));
        bs.add("where CorpNo_='%s' and CusCorpNo_='%s'", sqlText(handle.getCorpNo()),
                sqlText(head.getString("cusCorpNo")));
        bs.exec();

        return new DataSet().setOk();
    }

    private static String sqlText(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled before quotes, so a backslash cannot escape the doubled quote.
        // For example, ab'c becomes ab''c. A null value becomes an empty string.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
