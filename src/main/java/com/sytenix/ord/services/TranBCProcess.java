/*
 * Confirms a draft sales shipment bill: it reads the bill head (TranB1H) and body (TranB1B),
 * validates them, and moves the bill to its final state. The main path fixes each body row's
 * amounts and queues stock, MRP, receivable, customer-type and credit-line entries into one
 * UpdateManager. The head is posted before um.execute() applies those queued entries together.
 * Follow-up work then runs: the remote purchase queue for upstream peer supply, month locking, ERP
 * upload, SMS and in-app notices, cross-month stock recalculation, logistics fees, a Redis balance
 * and plugin hooks. The head and body queries opened by openTranDetail are handed to most helpers,
 * and several helpers reuse query objects passed in by the caller.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.ord.entity.Inspection;
import com.sytenix.ord.entity.Tranbarcode;
import com.sytenix.ord.report.ProductScanControl;
import com.sytenix.ord.utils.AppTranOutTool;
import com.sytenix.stock.forms.lotNo.LotNo_BC;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.ObjTypeAmountBook;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableSendMobileIntro;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.book.ARAmountBook;
import site.diteng.common.ar.services.book.CreditLineBook;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.CreditLineData;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.other.sms.NotifyHistory;
import site.diteng.common.my.other.sms.NotifyTranBC;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.pdm.entity.PartCusNewUPEntity;
import site.diteng.common.pdm.entity.Partbarcode;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.queue.QueueUpdatePartStock;
import site.diteng.common.stock.services.QueueAutoTBCalStock;

/**
 * Prototype scope gives every bean lookup a fresh instance, so the per-call dataIn()/dataOut() of
 * one confirmation is not shared with another.
 */
@Component
@Scope("prototype")
public class TranBCProcess extends CustomService {

    /**
     * Used only by sendMobile, to log an invalid mobile number and failed SMS sends.
     */
    private static final Logger log = LoggerFactory.getLogger(TranBCProcess.class);
    /**
     * Formats amounts by currency; it is consulted only when the exchange-rate menu (isOrderMenu)
     * is enabled.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Returns true once the bill is confirmed, and also when a workflow check parks the bill in
     * status 2 instead. If the updateFinal plugin takes over, the result is whatever state that
     * plugin left in dataOut(). Any failed check throws, and the throw stops the remaining steps.
     */
    public boolean updateFinal(String tbNo) throws DataException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // Throws TBNoNotFindException when the head is missing; an empty body is only rejected
        // further down, once the bill-state checks have passed.
        openTranDetail(cdsTranH, cdsTranB, tbNo);

        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        // A bill whose transfer task is still running cannot be confirmed.
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许生效！"), billTypeEnum == ToBillTypeEnum.抛转中);
        // Both dates are cut to the start of their month, so any day in the current or an earlier
        // month passes, and any day in a later month is rejected.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));
        }
        // Anti-counterfeit inspection quantities are checked before any plugin or workflow can
        // short-circuit the method.
        checkBC(tbNo);
        var plugins = PluginFactory.getPlugin(this, Plugin_TranBCProcess_updateFinal.class);
        // When the plugin's verify returns true, none of the remaining steps run. No stock, books
        // or head status are touched by this method in that case.
        if (plugins.isPresent() && plugins.get().updateFinal_verify(cdsTranH, cdsTranB, dataOut(), dataIn())) {
            return dataOut().state() == 1;
        }

        boolean isFromCsm = dataIn().head().getBoolean("isOtherSrc"); // 上游同行
        boolean isCsmWHCode = dataIn().head().getBoolean("isCsmWHCode"); // 上游同行处理供应商仓库管理时

        // The workflow check is skipped when the caller sets isCsmWHCode. A true result means
        // checkWorkFlow already saved the head with status 2, so the bill is not finalised here.
        if (!isCsmWHCode && checkWorkFlow(cdsTranH, cdsTranB)) {
            return true;
        }

        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // When multi-unit quoting is off, the box amount and box price of each row are derived
        // from OriAmount_ further down.
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        var ps = new PassportRecord(this, "sell.stock.out.wholesale");
        // Callers that set isOtherSrc bypass the sales-confirmation permission.
        DataValidateException.stopRun(Lang.as("您没有销售单生效权限，不允许生效！"), !ps.isFinish() && !isFromCsm);

        // For the customer plugin checked here, any lot-number detail row of this bill still at
        // quantity 0 blocks confirmation.
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            var sql = new MysqlQuery(this);
            sql.add("select count(1) as countNum from %s", "t_lotno_detail");
            sql.add("where CorpNo_='%s' and TBNo_='%s' and Num_=0", getCorpNo(), tbNo);
            sql.openReadonly();
            DataValidateException.stopRun(Lang.as("存在指定批号未扫描到，不允许生效！"), sql.getInt("countNum") > 0);
        }

        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        // cdsTmp1/cdsTmp2 stay null unless the security menu is on; they are used only under the
        // same isMenusSecurity flag inside the loop, so the nulls are never passed on.
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            validatePartSecurity(tbNo);// 防伪码扫描数量校验
        }

        // Only read to set ScanStatus_ on the head.
        var psc = new ProductScanControl(this);
        // tot collects state across the body loop: cost updates per row, the order amount, the
        // profit and area-protection errors, all read after the loop. ready() and init() must run
        // before the loop uses it.
        var tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);
        tot.init(cdsTranH.getString("CusCode_"), cdsTranH.getString("TBNo_"), "TranB1B");
        // Number of decimal places used when BoxOriUP_ is recomputed from the box amount.
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.BC);
        TWHControl whs = TWHControl.getWHControl(this);
        // Checks the accounting period named by the bill's year and month before anything is
        // written.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // Status_ 1 marks a confirmed bill and -1 a voided one; either one is rejected here.
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), cdsTranH.getInt("Status_") == 1);
        DataValidateException.stopRun(Lang.as("不可以确认已作废单据！"), cdsTranH.getInt("Status_") == -1);

        // 及时生效更改单据时期为当前日期
        boolean updateTBDate = UpdateTBDateToEffectiveDate.isOn(this);
        // With the option on, every stock and book entry is dated today, and the head's TBDate_ is
        // overwritten to match before it is posted.
        Datetime tbDate = updateTBDate ? new FastDate() : cdsTranH.getDatetime("TBDate_");

        String whCode = cdsTranH.getString("WHCode_");
        // The head warehouse is required even in body-warehouse mode, because head and none modes
        // copy it into every row.
        DataValidateException.stopRun(Lang.as("仓别不允许为空"), "".equals(whCode));
        cdsTranB.first();
        // first() followed by eof() is true only when the body has no rows.
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), cdsTranB.eof());
        // Reused by checkODMRPDisable for each row that links to a sales order.
        MysqlQuery dsOrd = new MysqlQuery(this);
        UpdateManager um = new UpdateManager(this);
        // All queued entries are booked into the month of tbDate, which may be today's month
        // rather than the bill's own month.
        um.setBookMonth(tbDate.getYearMonth());
        um.addBook(new StockTotalBook().setUpdateLastDate(true));
        StockDetailBook book = new StockDetailBook();
        var syncErp = EnableSyncERP.isOn(this);
        // 带 SyncERPToVine 标识的单据不按同步 ERP 处理
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        // The warehouse access check runs when ERP sync is on (and not suppressed) or when
        // warehouse access control is enabled.
        book.setEnableCWAccessCheck(syncErp || CorpConfig.enableWHAccess(this));
        um.addBook(book);

        StockNumLogAppend stockLog = new StockNumLogAppend();
        // sum becomes the head's SumNum_ (total shipped, gifts included); fBoxOriAmount becomes
        // BoxAmount_, which drives the receivable and credit entries.
        double sum = 0;
        double fBoxOriAmount = 0;
        // The UpdateOrd resource is closed when this block ends, before the head is edited.
        try (var updateOrd = new UpdateOrd(this)) {
            Set<String> ordNoList = new HashSet<>();
            updateOrd.setChangeToFinal(true);

            String cusCode = cdsTranH.getString("CusCode_");
            var cusEntity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode));
            // 发出佣金排除去处
            boolean isOrderExclude = CusMenus.isOrderMenu(this, "FrmExcludeCommission");
            // Holds the duplicate-detection keys of the rows already seen.
            List<String> items = new ArrayList<>();
            // 批号管理
            LotNo_BC bean = Application.getBean(this, LotNo_BC.class);
            //t_lotno表的批号集合
            Map<String, Double> maps = new LinkedHashMap<>();
            cdsTranB.first();
            //特殊单身金额计算处理 电子行业版
            while (cdsTranB.fetch()) {
                // For the customer plugin checked here, a non-gift row whose OriAmount_/Num_ (to 4
                // decimals) differs from OriUP_ by more than 0.01 is rejected. Example: amount
                // 100, quantity 3, unit price 33.3 gives |33.3333 − 33.3| = 0.0333, which is
                // rejected.
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                        && cdsTranB.getDouble("SpareNum_") == 0
                        && Math.abs(Utils.roundTo(Utils.roundTo(cdsTranB.getDouble("OriAmount_") / cdsTranB.getDouble("Num_"), -4) - cdsTranB.getDouble("OriUP_"), -4)) > 0.01
                ) {
                    DataValidateException.stopRun(String.format(Lang.as("商品 %s,%s 的数量*单价与金额不一致，不允许生效！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")), true);
                }

                //防止单身商品重复添加
                String partCodeFree = cdsTranB.getString("PartCode_") + "`" + (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0") + "`" + cdsTranB.getString("OrdNo_");
                if (!items.contains(partCodeFree)) {
                    items.add(partCodeFree);
                } else {
                    DataValidateException.stopRun(String.format(Lang.as("单据中包含了重复商品 %s[%s]，不允许生效，请确认！"), cdsTranB.getString("PartCode_"), cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")), true);
                }

                String partCode = cdsTranB.getString("PartCode_");
                int it = cdsTranB.getInt("It_");
                // Without the plugin every row, gifts included, needs a non-zero OriUP_; with the
                // plugin, verifyBody alone decides.
                if (plugins.isEmpty()) {
                    DataValidateException.stopRun(String.format(Lang.as("序 %d, 单价不允许为0！"), it), cdsTranB.getDouble("OriUP_") == 0);
                } else {
                    // 由插件验证单价
                    plugins.get().updateFinal_verifyBody(cdsTranB, it);
                }
                DataValidateException.stopRun(String.format(Lang.as("序 %d, 数量不允许为0！"), it), cdsTranB.getDouble("Num_") == 0);

                double goodUP = cdsTranB.getDouble("GoodUP_");
                double oriUP = cdsTranB.getDouble("OriUP_");
                double discount = cdsTranB.getDouble("Discount_");
                // 容差设置为 0.1
                if (goodUP != 0 && oriUP != 0) {
                    // This is the relative gap between list price after discount and the actual
                    // price. Example: GoodUP_ 10, Discount_ 0.8, OriUP_ 7 gives |8−7|/7 ≈ 0.143
                    // and is rejected; OriUP_ 7.5 gives 0.067 and passes. The check is skipped
                    // when either price is zero.
                    double diff = Math.abs((goodUP * discount - oriUP) / oriUP);
                    DataValidateException.stopRun(String.format(Lang.as("序 %d 价格异常，不允许生效"), it), diff > 0.1);
                }
                // 最近价格
                var sql = SqlWhere.create(this, PartCusNewUPEntity.class)
                        .in("CusCode_", List.of(cusCode, this.getCorpNo()))
                        .eq("PartCode_", partCode)
                        .build();
                var query = EntityMany.open(this, PartCusNewUPEntity.class, sql);
                // Every row already found, customer and retail alike, takes this row's price, bill
                // number and tbDate.
                query.updateAll(item -> {
                    item.setOriUP_(oriUP);
                    item.setBCNo_(tbNo);
                    item.setTBDate_(tbDate);
                });
                // 如果客户启用了取最近价格，则销售出货时寫入最後詢價單記錄最後報價
                if (cusEntity.getGetLastUP_()) {
                    // 插入询价客户的单价记录
                    if (query.stream().filter(item -> item.getCusCode_().equals(cusCode)).count() == 0) {
                        query.insert(item -> {
                            item.setCorpNo_(this.getCorpNo());
                            item.setCusCode_(cusCode);
                            item.setPartCode_(partCode);
                            item.setBCNo_(tbNo);
                            item.setOriUP_(oriUP);
                            item.setTBDate_(tbDate);
                        });
                    }
                }
                // 插入零售用户的记录
                if (query.stream().filter(item -> item.getCusCode_().equals(this.getCorpNo())).count() == 0) {
                    query.insert(item -> {
                        item.setCorpNo_(this.getCorpNo());
                        item.setCusCode_(this.getCorpNo());
                        item.setPartCode_(partCode);
                        item.setBCNo_(tbNo);
                        item.setOriUP_(oriUP);
                        item.setTBDate_(tbDate);
                    });
                }

                cdsTranB.edit();
                // Each body row is marked final as it is edited; the head is marked after the
                // loop.
                cdsTranB.setValue("Final_", true);
                // 未启用汇率时金额按两位小数计算
                if (!isOrderMenu) {
                    // 电子行业进销存销售单金额不通过计算直接同步
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        // Rounded to 2 decimals, e.g. 3 × 0.333 = 0.999 gives 1.00. The customer
                        // plugin checked here keeps the OriAmount_ that was entered.
                        cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"), -2));
                    }
                    cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
                } else {
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        // With exchange rates enabled, rounding follows the head currency's rules
                        // instead of a fixed 2 decimals.
                        cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), (cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"))));
                    }
                    cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), (cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"))));
                }

                // 非多计量单位的时直接同步金额
                if (!salesSlip) {
                    // The box amount mirrors the order amount. The box price is then derived from
                    // it, e.g. amount 100 with Num1_ 3 and 4 decimal places gives 33.3333. The
                    // price is left as it is when Num1_ is 0.
                    cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("OriAmount_"));
                    if (cdsTranB.getDouble("Num1_") != 0) {
                        cdsTranB.setValue("BoxOriUP_", Utils.roundTo(cdsTranB.getDouble("BoxOriAmount_") / cdsTranB.getDouble("Num1_"), -oriUPPoint));
                    }
                }
                // 如此为赠品
                if (cdsTranB.getDouble("SpareNum_") != 0) {
                    // Gift amounts are zeroed after all the calculations above, so gift rows add
                    // nothing to BoxAmount_.
                    cdsTranB.setValue("OriAmount_", 0);
                    cdsTranB.setValue("BoxOriAmount_", 0);
                }

                switch (whs) {
                    case whcNone:
                    case whcHead:
                        // In none and head modes every row takes the head warehouse, whatever was
                        // stored on the row.
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    case whcBody:
                        DataValidateException.stopRun(Lang.as("仓别不允许为空"), "".equals(cdsTranB.getString("CWCode_")));
                        break;
                }// 1.单头模式 2.单身模式

                // 更新进货成本
                if (!tot.filterVirtualProduct(cdsTranB, false)) {
                    tot.updateCostUP(cdsTranB, true, false, cdsTranH.getDouble("ExRate_"));
                }
                cdsTranB.post();
                // Added only after post(), so it includes the gift zeroing and the currency
                // rounding.
                fBoxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
                double num = -cdsTranB.getDouble("Num_");
                // num is the negated quantity, so this adds Num_; e.g. rows of 10 and 2 give
                // SumNum_ 12.
                sum -= num;
                double spareNum = -cdsTranB.getDouble("SpareNum_");
                // Stock is moved here unless both flags are set. In that case it is not booked
                // here, and the body is sent to the remote purchase queue after um.execute().
                if (!isCsmWHCode || !isFromCsm) {// 仓库管理时上游同行，不处理库存
                    var data2 = um.add(new StockData());
                    data2.setDate(tbDate);
                    data2.setPartCode(partCode);
                    data2.setCwCode(cdsTranB.getString("CWCode_"));
                    data2.setStock(num);
                    // Stock falls by Num_, and the out amount excludes gifts. Example: Num_ 10,
                    // SpareNum_ 2, OriUP_ 5 gives (−10 − (−2)) × 5 × −1 = 40. oriUP is the price
                    // read before any edits to the row.
                    data2.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1);
                    stockLog.append(this, cdsTranH.getString("TBNo_"), tbDate.toFastDate(), partCode, cdsTranB.getString("CWCode_"), num, 1);
                }
                if (cdsTranB.getString("OrdNo_") != null && !"".equals(cdsTranB.getString("OrdNo_"))) {
                    // MRPDisable 变更
                    checkODMRPDisable(dsOrd, cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"), um, tbDate.toFastDate());
                    updateOrd.setCusCode(cdsTranH.getString("CusCode_"));
                    updateOrd.setOrdNo(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
                    updateOrd.ExecUpdate(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"), TBType.BC.name());
                    // The collected order numbers are checked against the head customer after the
                    // loop.
                    ordNoList.add(cdsTranB.getString("OrdNo_"));
                }
                // Every row, including upstream peer-supply rows, lowers both the surplus quantity
                // and the order quantity by Num_.
                var data1 = um.add(new MrpNumStockData());
                data1.setDate(tbDate);
                data1.setPartCode(partCode);
                data1.setCwCode(cdsTranB.getString("CWCode_"));
                data1.setSurNum(cdsTranB.getDouble("Num_") * -1);
                data1.setOrdNum(cdsTranB.getDouble("Num_") * -1);

                if (isMenusSecurity) {
                    // The row's It_ is passed as a string so it can match BCIt_/It_ in the
                    // security tables.
                    isCwCodeAndAddStatus(cdsTmp1, cdsTmp2, cdsTranB.getString("CWCode_"), tbNo,
                            cdsTranB.getString("It_"), String.format("%s,%s", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                            tbDate.getDate(), cdsTranH.getString("CusCode_"), cdsTranB.getString("Remark_"));
                }

                // 赠品排除佣金计算
                if (isOrderExclude && cdsTranB.getDouble("SpareNum_") > 0) {
                    updateExclude(partCode, tbNo, it);
                }

                // 启用批号管理的商品
                if (bean.isUseLotNo(this, partCode)) {
                    // 判断被更新单据单身与分配批号仓别是否一致
                    EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, (SqlWhere where) -> {
                        where.eq("PartCode_", cdsTranB.getString("PartCode_")).eq("TBNo_", tbNo);
                    });
                    for (LotNoDetailEntity item : entityMany) {
                        if (cdsTranB.getString("CWCode_").equals(item.getCWCode_())) {
                            continue; // 仓别一致
                        }
                        throw new DataValidateException(String.format(Lang.as("商品 %s,%s 单身明细仓别和批号明细仓别不一致，请重新选择批号！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }
                    // 累计批号商品的出货数量
                    if (maps.containsKey(partCode)) {
                        // Quantities of repeated lot-managed parts add up, e.g. rows of 5 and 3
                        // for one part give 8.
                        maps.put(partCode, maps.get(partCode) + cdsTranB.getDouble("Num_"));
                    } else {
                        maps.put(partCode, cdsTranB.getDouble("Num_"));
                    }
                }
            }
            // 判断单头的客户代码与找到的销售订单的客户代码是否相等
            checkCusCode(ordNoList, cdsTranH.getString("CusCode_"));

            // With isCsmWHCode set, lot detail rows are never marked as scanned.
            if (!isCsmWHCode) {
                for (String partCode : maps.keySet()) {
                    if (bean.checkLotNo(this, tbNo, partCode, maps.get(partCode))) {
                        // 启用序列号时，判断出货数量对不对,如果一致则说明时确认了的，需要把t_lotno_detail的status自动置为已扫描
                        bean.updateNum_Status(tbNo, partCode, 1);
                    }
                }
            }
        }

        // Area-protection errors collected by tot during the loop are listed on a new line. Any
        // error blocks confirmation, even though body rows were already posted.
        DataValidateException.stopRun(String.format(Lang.as("以下商品已启动区域专卖保护，当前客户授权名单之内：%s%s"), "\r\n", tot.getSaleErrors().text()), tot.getSaleErrors().count() > 0);
        cdsTranH.edit();

        // 及时生效更改单据时期为当前日期
        if (updateTBDate && cdsTranH.getDatetime("TBDate_").compareTo(new FastDate()) != 0) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SumNum_", sum);
        // Clearing SyncStatus_, ERPControl_ and BillNo_ and setting ToBill_ to pending marks the
        // bill as ready for a fresh transfer.
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.setValue("ScanStatus_", psc.isEnabled() ? 1 : 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // The head amount comes from tot's running total, not from summing the body rows.
        double totAmount = Utils.roundTo(tot.getOriAmount(), -2);
        if (!isOrderMenu) {
            cdsTranH.setValue("Amount_", totAmount);
            cdsTranH.setValue("TOriAmount_", totAmount);
        } else {
            cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), tot.getOriAmount()));
            // TOriAmount_ is in the default currency, e.g. amount 100 at ExRate_ 7.1 gives 710
            // before formatting.
            cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), (tot.getOriAmount()) * cdsTranH.getDouble("ExRate_")));
        }
        cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        cdsTranH.setValue("Profit_", tot.getProfit());
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);

        // 确认单据时处理付款信息
        repairPayInfo(cdsTranH);
        cdsTranH.post();

        // BoxAmount_, not Amount_, is the amount used for receivables, credit and the Redis
        // balance.
        double amount = cdsTranH.getDouble("BoxAmount_");
        // 处理总帐
        if (cdsTranH.getInt("PayType_") != 0) {
            um.addBook(new ARAmountBook());
            um.addBook(new ObjTypeAmountBook());
            var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            var data = um.add(new ARAmountData());
            data.setCusCode(cdsTranH.getString("CusCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAddAmount(amount);
            data.setTaxAmount(cdsTranH.getDouble("Tax_"));
            String objType = cl.get(cdsTranH.getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_")))
                    .getObjType_();
            // An empty type on the cached customer falls back to a direct read of the customer
            // record.
            if (objType == null || "".equals(objType)) {
                objType = this.getCusObjType(cdsTranH.getString("CusCode_"));
            }
            // The same amount is posted to the type code and to each parent code formed by
            // dropping 4 characters, while the code has at least 8. Example: a 12-character code
            // posts to the 12- and 8-character codes and stops at 4.
            while (objType.length() >= 8) {
                var data2 = um.add(new ObjTypeAmountData());
                data2.setObjType(objType);
                data2.setCurrency(cdsTranH.getString("Currency_"));
                data2.setTaxAmount(cdsTranH.getDouble("Tax_"));
                data2.setDate(cdsTranH.getFastDate("TBDate_"));
                data2.setAddAmount(amount);
                objType = objType.substring(0, objType.length() - 4);
            }
        }

        // The three paid amounts are deducted from the credit entry and from the Redis balance.
        double payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("FastAmount_") + cdsTranH.getDouble("BankAmount_");

        // 处理账款
        if (cdsTranH.getInt("PayType_") == 1) {
            if (!isCsmWHCode || !isFromCsm) {// 上游同行处理供应商仓库管理时 不判断授权额度
                um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
                CreditLineData clData = um.add(new CreditLineData());
                clData.setCusCode(cdsTranH.getString("CusCode_"));
                clData.setDate(cdsTranH.getDatetime("TBDate_"));
                // The credit used is the unpaid part, e.g. amount 1000 with cash 200 and
                // collection 300 gives 500. The collection company then gets its own entry of 300.
                clData.setAmount(amount - payAmount);
                if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
                    CreditLineData clData2 = um.add(new CreditLineData());
                    clData2.setCusCode(cdsTranH.getString("FastCorpNo_"));
                    clData2.setDate(cdsTranH.getDatetime("TBDate_"));
                    clData2.setAmount(cdsTranH.getDouble("FastAmount_"));
                }
            }
        }

        // 同时更新几张总帐
        um.execute();

        // 同行供货:直接处理上游供应商品采购
        if (isCsmWHCode && isFromCsm) {
            // 创建上游供应商采购单据,并自动生效，其中库存跟总账在生效采购单时已经处理
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            // The posted body rows, with the bill's date in the head, become the payload of the
            // remote purchase.
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            //处理销售单时期
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.BC);
            data.setData(dataIn);
            // 直接生效
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
            // Queued locally, not run inline.
            Application.getBean(QueueUpdatePartStock.class).appendToLocal(this, data);
        }

        // 锁定
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

        // 同步 ERP
        var sync = new SyncERP(this);
        DataSet ds = new DataSet();
        // The upload carries the head as posted plus all body rows, together with the caller's
        // dataIn().
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBC", ds);

        // 出货简讯
        if (EnableSendMobileIntro.isOn(this)
                && !cdsTranH.getBoolean("SendMsgOnce_")
                && sendMobile(cdsTranH.getString("RecCode_"), cdsTranH.getString("TBNo_"),
                        cdsTranH.getString("Logistics_"), cdsTranH.getString("FastMail_"), cdsTranH.getString("SalesCode_"), cdsTranH.getString("Contact_"), cdsTranH.getString("Tel_"))) {
            cdsTranH.edit();
            cdsTranH.setValue("SendMsgOnce_", true);
            cdsTranH.post();
        }

        UserList userList = SpringBean.get(UserList.class);
        String updateUser = cdsTranH.getString("UpdateUser_");
        String appUser = cdsTranH.getString("AppUser_");
        String cusCode = cdsTranH.getString("CusCode_");
        // UpdateUser_ was just set to the confirming user, so the bill's creator gets a notice
        // whenever someone else confirms it.
        if (!updateUser.equals(appUser)) {
            String appName = userList.getName(updateUser);
            var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            String subject = String.format(
                    Lang.as("您的销售单 %s，销售客户【%s】,已被 %s 生效，请知悉"), tbNo, cusName, appName);
            new MessageQueue(appUser, subject).send(this);
        }

        // 判断单据时期与当前日期是不是跨月了，若跨月需要回算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            MessageGroup group = new MessageGroup(this, Lang.as("销售单跨月生效库存回算") + tbNo);
            var queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        // 运费明细计算
        if (CusMenus.isOrderMenu(this, "FrmLogisticsQuote")
                && !Utils.isEmpty(cdsTranH.getString("Logistics_"))) {
            AsyncServiceData svr = new AsyncServiceData(this);
            svr.setService(TradeServices.SvrLogisticsFeeDetail.updateLogisticsFee);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("Status_", 1);
            svr.setSubject(Lang.as("运费明细计算") + tbNo);
            SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
        }

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的销售单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        // Notifies downstream online purchase orders only after the bill is final.
        sendMessageToDE(cdsTranH, cdsTranB);
        // Runs after the head was posted with Final_ = 1, so this bill counts when the latest
        // final date is picked.
        updateCusLastBCDate(cusCode);

        // 写入 Redis 客户账款余额
        double billAmount = Utils.roundTo(amount - payAmount, -2);
        if (billAmount != 0) {
            MysqlQuery cdsAmount = new MysqlQuery(this);
            cdsAmount.add("select EndAmount_ from %s", "ARAPamount");
            // Reads this month's receivable end balance, not the bill month's.
            cdsAmount.add("where CorpNo_='%s' and ObjCode_='%s' and YM_=%s and TB_='AR'", this.getCorpNo(), cusCode, new Datetime().getYearMonth());
            cdsAmount.open();
            // Example: end balance 5000 plus unpaid 500 stores "5500" under corp-customer-bill;
            // with no balance row, just the unpaid amount is stored.
            double endAmount = cdsAmount.eof() ? billAmount : cdsAmount.getDouble("EndAmount_") + billAmount;
            Redis.setValue(String.join("-", this.getCorpNo(), cusCode, tbNo), Utils.formatFloat("#.##", endAmount), 180);
        }

        DataRow headOut = dataOut().head();
        headOut.setValue("CorpNo_", this.getCorpNo());
        headOut.copyValues(cdsTranH.current(), "TBNo_", "CusCode_", "TBDate_", "TB_", "SalesCode_");
        headOut.setValue("PayAmount_", payAmount);

        // 根据调用的模块设置冗余时间
        if (isFromCsm) {
            // Bills from upstream peers get a display time 10 seconds ahead.
            headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
        }

        List<TAppTranBC.Plugin_TAppTranBC_updateStatus1> pluginList = PluginFactory.getPlugins(this, TAppTranBC.Plugin_TAppTranBC_updateStatus1.class);
        // Every registered plugin gets the body rows to create its own follow-up objects.
        for (TAppTranBC.Plugin_TAppTranBC_updateStatus1 plugin : pluginList) {
            plugin.createBO(this, cdsTranB);
        }
        return true;
    }

    /**
     * 校验送检单，判断是不是涉及到防伪码商品，如果是则校验出货数量与扫描数量是否一致
     *
     * @param tbNo : 销售单号
     * @throws DataValidateException : 数量异常则提示并中止
     */
    private void checkBC(String tbNo) throws DataValidateException {
        // Inspections are loaded by the bill number; without any inspection there is nothing to
        // compare.
        var inspections = EntityMany.open(this, Inspection.class, tbNo);
        if (inspections.isEmpty()) {
            return;
        }
        // 获取销售单所有的防伪码商品
        var batch = EntityQuery.findBatch(this, Partbarcode.class);
        // Maps each barcode on this bill to its part code; barcodes without a part-barcode record
        // are dropped.
        var partCodeList = EntityMany.open(this, Tranbarcode.class, (SqlWhere where) -> {
                    where.eq("BCNo_", tbNo);
                }).stream()
                .map(Tranbarcode::getBarcode_)
                .map(batch::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(Partbarcode::getPartCode_)
                .toList();
        // 当前未销售的防伪码商品
        if (partCodeList.isEmpty()) {
            return;
        }
        boolean anyMatch = inspections.stream()
                .filter(item -> partCodeList.contains(item.getPartCode_()))
                .anyMatch(item -> !Objects.equals(item.getNum_(), item.getCheckNum_()));
        if (anyMatch) {
            throw new DataValidateException(Lang.as("防伪码的料号出货数量不等于扫描数量，不允许生效销售单"));
        }
    }

    /**
     * Both queries are cleared first so callers can pass reused objects. Only a missing head
     * throws; the body may come back empty.
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB1H", getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        cdsTranB.clear();
        cdsTranB.add("select * from %s", "TranB1B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranB.open();
    }

    /**
     * Returns without effect when the order line is missing or its MRPDisable_ flag is already
     * off.
     */
    private void checkODMRPDisable(MysqlQuery dsOrd, String ordNo, int ordIt, UpdateManager um, FastDate tbDate) {
        dsOrd.clear();
        dsOrd.add("select * from %s", "OrdB");
        dsOrd.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), ordNo, ordIt);
        dsOrd.open();
        if (dsOrd.eof()) {
            return;
        }
        if (!dsOrd.getBoolean("MRPDisable_")) {
            return;
        }
        dsOrd.edit();
        dsOrd.setValue("MRPDisable_", false);
        dsOrd.post();
        // MRP 未结束，变为结束
        var data1 = um.add(new MrpNumStockData());
        data1.setDate(tbDate);
        data1.setPartCode(dsOrd.getString("PartCode_"));
        data1.setCwCode(dsOrd.getString("CWCode_"));
        // Restores the open order quantity to MRP, e.g. Num_ 100 with OutNum_ 40 adds 60.
        data1.setOrdNum(dsOrd.getDouble("Num_") - dsOrd.getDouble("OutNum_"));
    }

    // 销售时勾选了 '发出佣金排除' 时处理相关数据
    private void updateExclude(String partCode, String tbNo, int it) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_commission_part");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        ds.add("and It_='%s' and PartCode_='%s'", it, partCode);
        ds.open();

        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("TBNo_", tbNo);
            ds.setValue("It_", it);
            ds.setValue("PartCode_", partCode);
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
        } else {
            ds.edit();
        }
        ds.setValue("Exclude_", 1);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }

    /**
     * Each security code of the bill row must be in the row's warehouse, or WorkingException is
     * thrown. Because isExistOtherScan reuses ds2, the transecurity update has to run after the
     * loop, or its rows would be overwritten by the helper's queries.
     */
    private void isCwCodeAndAddStatus(MysqlQuery ds, MysqlQuery ds2, String cwCode, String bcNo, String bcIt, String descDesc, String tbDate, String cusCode, String remark) throws WorkingException {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s' and BCIt_='%s'", getCorpNo(), bcNo, bcIt);
        ds.open();
        while (ds.fetch()) {
            if (!cwCode.equals(ds.getString("CWCode_"))) {
                throw new WorkingException(String.format(Lang.as("商品[%s]二者仓别不一致，不允许生效！"), descDesc));
            }
            String securityCode = ds.getString("SecurityCode_");
            // True when this bill holds the latest scan of the code; only then does the code move
            // to status 2.
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, bcNo);
            ds.edit();
            if (notExistOtherScan) {
                ds.setValue("Status_", 2);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

        }
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), bcNo, bcIt);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", cusCode);
            // An empty row remark keeps the remark already stored on the scan record.
            if (!"".equals(remark)) {
                ds2.setValue("Remark_", remark);
            }
            ds2.setValue("Final_", true);
            ds2.post();
        }

    }

    /**
     * Returns true when the code has no scan on this bill. Otherwise it takes the UID_ of this
     * bill's scan and returns true only if no later scan (higher UID_) of the code exists on
     * another bill. Example: this bill at 50 and another at 60 gives false.
     */
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", this.getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();
        if (ds2.eof()) {
            return true;
        }
        String uid = ds2.getString("UID_");
        ds2.clear();
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", this.getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();
        return ds2.eof();
    }

    /**
     * 验证单身扫描数量
     */
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        //临时客户限制条件
        if ("212017".equals(getCorpNo())) {
            // One account code skips the whole check.
            return;
        }
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranB1B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsB.open();

        MysqlQuery dsPart = new MysqlQuery(this);
        // Scans are counted per bill line, so locate finds the count of each body row.
        dsPart.add("select TBNo_,It_,PartCode_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        dsB.first();
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                // Both sides are read as integers, e.g. 5 shipped against 4 scanned is rejected.
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new DataValidateException(String.format(Lang.as("%s-%s 商品[%s,%s] 出货数量 %s 已扫描数量 %s，二者不一致，不允许生效！"), tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
            } else {
                if (existsScan(ds, partCode)) {
                    throw new DataValidateException(String.format(Lang.as("%s-%s 商品[%s,%s] 还未扫描，不允许生效！"), tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
                }
            }
        }
    }

    /**
     * Returns true when at least one security code exists for the part; setMaximum(1) keeps the
     * query to a single row.
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select SecurityCode_ from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", this.getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    /**
     * Writes the customer's latest final bill date, or null when none is found; an unknown
     * customer code is ignored.
     */
    private void updateCusLastBCDate(String cusCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cusinfo");
        ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), cusCode);
        ds.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("LastBCDate_", getLastBCDate(cusCode));
            ds.post();
        }
    }

    /**
     * Returns the newest TBDate_ among final bills of the customer.
     */
    private FastDate getLastBCDate(String cusCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select TBDate_ from %s ", "TranB1H");
        ds.add("where CorpNo_='%s' and CusCode_='%s' and Final_=1 ", this.getCorpNo(), cusCode);
        ds.add("order by TBDate_ desc");
        ds.open();
        return ds.eof() ? null : ds.getFastDate("TBDate_");
    }

    /**
     * An empty set skips the query. Otherwise every linked order with a different customer is
     * listed, joined by "、", e.g. "OD1、OD2".
     */
    private void checkCusCode(Set<String> ordNoList, String cusCode) throws DataValidateException {
        if (ordNoList.size() == 0) {
            return;
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byRange("TBNo_", ordNoList.toArray(new String[0]));
        f.byParam(String.format("CusCode_<>'%s'", cusCode));
        f.add("select * from %s", "OrdH");
        MysqlQuery cdsOrdH = f.open();
        if (!cdsOrdH.eof()) {
            StringBuilder strBuffer = new StringBuilder();
            while (cdsOrdH.fetch()) {
                if (strBuffer.length() == 0) {
                    strBuffer.append(cdsOrdH.getString("TBNo_"));
                } else {
                    strBuffer.append("、").append(cdsOrdH.getString("TBNo_"));
                }
            }
            throw new DataValidateException(String.format(Lang.as("当前销售单与销售订单 %s 付款客户不一致，请核查！"), strBuffer.toString()));
        }
    }

    /**
     * Collects the distinct order numbers of the body; null and empty ones are skipped in the
     * loop.
     */
    public void sendMessageToDE(MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException {
        Set<String> items = new HashSet<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String tbNo = cdsTranB.getString("OrdNo_");
            items.add(tbNo);
        }
        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
        for (String tbNo : items) {
            if (tbNo != null && !"".equals(tbNo)) {
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", this.getCorpNo(), tbNo);
                cdsTmp.open();
                if (!cdsTmp.eof()) {
                    String cusOrdNo = cdsTmp.getString("CusOrdNo_");
                    // Only orders whose customer order number starts with the DE bill type, and
                    // whose DE head exists, are notified.
                    if (cusOrdNo.startsWith(TBType.DE.name())) {
                        MysqlQuery deH = new MysqlQuery(this);
                        deH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranDEH", this.getCorpNo(), cusOrdNo);
                        deH.open();
                        if (!deH.eof()) {
                            // 更新采购订单的物流与快递单号
                            MongoQuery mongo = new MongoQuery(this);
                            mongo.add("select * from %s", MongoTable.getTranDEH());
                            mongo.add("where corpNo_='%s' and tbNo_='%s'", this.getCorpNo(), cusOrdNo);
                            mongo.open();
                            if (mongo.eof()) {
                                mongo.append();
                                mongo.setValue("corpNo_", this.getCorpNo());
                                mongo.setValue("tbNo_", cusOrdNo);
                            } else {
                                mongo.edit();
                            }
                            mongo.setValue("logistics_", cdsTranH.getString("Logistics_"));
                            mongo.setValue("fastMail_", cdsTranH.getString("FastMail_"));
                            mongo.post();

                            String userCode = deH.getString("AppUser_");
                            String cusCorpNo = deH.getString("CusCorpNo_");
                            String tempCorp = userCode.substring(0, 6);
                            // When the DE applicant's first 6 characters equal this company's
                            // code, the notice goes to the first user of the customer company
                            // instead.
                            if (tempCorp.equals(this.getCorpNo())) {
                                userCode = UserTool.getFirstUserCode(this, cusCorpNo, true);
                            }
                            MessageQueue queue = new MessageQueue(userCode);
                            queue.setCorpNo(cusCorpNo);
                            String corpNo = deH.getString("CorpNo_");
                            String shortName = ourInfoList.getShortName(corpNo);
                            queue.setSubject(Lang.as("在线采购单【%s】上游供应商【%s】已经开始出库"), cusOrdNo, shortName);
                            queue.append(Lang.as("单据日期：%s "), deH.getFastDate("TBDate_"));
                            queue.append("<br />");
                            queue.append(Lang.as("订货单号：%s "), cusOrdNo);
                            queue.append("<br />");
                            String remark = deH.getString("Remark_");
                            queue.append(Lang.as("订货说明：%s"), "".equals(remark) ? Lang.as("(空)") : remark);
                            queue.append("<br />");

                            String logistics = cdsTranH.getString("Logistics_");
                            queue.append(Lang.as("物流公司：%s"), "".equals(logistics) ? Lang.as("(空)") : logistics);
                            queue.append("<br />");
                            String fastMail = cdsTranH.getString("FastMail_");
                            queue.append(Lang.as("物流单号：%s"), "".equals(fastMail) ? Lang.as("(空)") : fastMail);
                            queue.append("<br />");
                            UrlRecord url = new UrlRecord();
                            url.setName(Lang.as("点击查看"));
                            url.setSite("TFrmTranDE.modify");
                            url.putParam("tbNo", cusOrdNo);
                            url.putParam("corpNo", corpNo);
                            queue.append(String.format("%s<a href=\"%s\">%s</a>", Lang.as("订货明细："), url.getUrl(), url.getName()));
                            queue.send(this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Throws CusNotFindException when the customer record is missing.
     */
    private String getCusObjType(String cusCode) throws CusNotFindException {
        return EntityOne.open(this, CusInfoEntity.class, cusCode)
                .isEmptyThrow(() -> new CusNotFindException(cusCode))
                .get()
                .getObjType_();
    }

    // 确认单据时处理付款信息
    private void repairPayInfo(MysqlQuery cdsTranH) throws DataValidateException {
        switch (cdsTranH.getInt("PayType_")) {
            case 0: // 零售
                cdsTranH.setValue("FastCorpNo_", "");
                cdsTranH.setValue("CashAmount_", 0.0);
                cdsTranH.setValue("BankAmount_", 0.0);
                cdsTranH.setValue("FastAmount_", 0.0);
                break;
            case 1: // 挂账
                if ((cdsTranH.getDouble("FastAmount_") != 0) && (cdsTranH.getString("FastCorpNo_").length() == 0)) {
                    throw new DataValidateException(Lang.as("代收公司栏位不允许为空！"));
                }
                break;
            case 2: // 现结
                if ("".equals(cdsTranH.getString("FastCorpNo_"))) {
                    throw new DataValidateException(Lang.as("代收公司栏位不允许为空！"));
                }
                cdsTranH.setValue("CashAmount_", 0.0);
                break;
        }
    }

    /**
     * Returns true when the bill may be flagged as notified. That covers a successful send that
     * was logged, a send that reported failure, and an exception. It returns false only for an
     * invalid mobile number, and throws when the receiving customer is missing.
     */
    private boolean sendMobile(String recCode, String tbNo, String logistics, String fastMail, String salesCode, String bcContact, String bcTel)
            throws CusNotFindException, WorkingException, UserNotFindException, ServiceExecuteException {
        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Mobile_,ShortName_,Contact_ from %s ", "cusinfo");
        ds.add("where CorpNo_=N'%s' ", this.getCorpNo());
        ds.add("and Code_=N'%s'", recCode);
        ds.open();
        if (ds.eof())
            throw new CusNotFindException(recCode);
        String toMobile = ds.getString("Mobile_"); // 手机号码
        String cusName = ds.getString("ShortName_"); // 客户名称
        String contact = ds.getString("Contact_");// 联系人
        UserList userList = SpringBean.get(UserList.class);
        String shortName = ourInfoList.getShortName(this.getCorpNo());//公司简称

        // 指定帐套且录入了业务员时，显示该业务员的名字、联系人与电话
        if("201002".equals(this.getCorpNo()) && !Utils.isEmpty(salesCode)){
            shortName = userList.getName(salesCode);
            if (!Utils.isEmpty(bcContact)){
                contact = bcContact;
            }
            if (!Utils.isEmpty(bcTel)){
                toMobile = bcTel;
            }
        }
        // Accepts only 11 digits beginning with 1.
        if (!toMobile.matches("1\\d{10}")) {
            //手机号不合法
            log.info(String.format("无法发送出货简讯，客户%s(%s)的手机号(%s)为空或不合法！", cusName, recCode, toMobile));
            return false;
        }
        // 指定帐套从电子面单获取快递单号
        if ("181018".equals(this.getCorpNo())) {
            fastMail = getFastMail(tbNo);
        }
        try {
            NotifyTranBC obj = new NotifyTranBC(cusName, contact, shortName, tbNo, fastMail);
            if (obj.send(this.getCorpNo(), toMobile))
                return NotifyHistory.append(this, cusName, toMobile, obj.getTemplateText());
            else
                return true;
        } catch (Exception e) {
            //出货短信发送失败
            log.error(e.getMessage(), e);
            return true;
        }
    }

    // 获取快递单号
    private String getFastMail(String tbNo) {
        // Joins every tracking number with a trailing comma, e.g. "A,B,"; returns "" when none
        // exist.
        StringBuilder fastMails = new StringBuilder();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select FastMail_ from %s", "t_o2o_electronictemplage");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        while (ds.fetch()) {
            fastMails.append(ds.getString("FastMail_")).append(",");
        }
        return fastMails.toString();
    }

    /**
     * @param cdsTranH 单头数据集
     * @param cdsTranB 单身数据集
     * @return 如果启动了工作流，则检查不通过直接返回 true，否则返回 false
     * @throws DataException 存在签核中的物流信息变更时
     */
    private boolean checkWorkFlow(MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException {
        String tbNo = cdsTranH.getString("TBNo_");

        // 允许跳过工作流
        List<Plugin_TAppTranBC_checkWorkFlow> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranBC_checkWorkFlow.class);
        // Any plugin returning true skips the workflow entirely.
        if (pluginsList.stream().anyMatch(item -> item.checkWorkFlow_skip(this, cdsTranH, cdsTranB))) {
            return false;
        }

        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", TBType.BC.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(this, TBType.BC);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
            // A failed check saves the head with status 2 and flags WorkFlow_ in dataOut(), and
            // the true result makes updateFinal stop.
            if (!obj.check(cdsTranH.current())) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            } else {
                // 检查 tb 关联的物流信息变更是否审批通过
                var dsWF = new MysqlQuery(this);
                dsWF.add("select * from %s", "wf_flowh");
                // Any pending flow record of this bill with non-empty data blocks confirmation.
                dsWF.add("where CorpNo_='%s' and TBNo_='%s' and Status_=0 and ifnull(Data_,'')<>''", getCorpNo(), tbNo);
                dsWF.open();
                if (!dsWF.eof()) {
                    throw new DataValidateException(String.format(Lang.as("单据 %s 还存在签核中的物流信息变更，请先处理物流信息变更签核！"), tbNo));
                }
            }
        }
        return false;
    }

    /**
     * Any registered implementation that returns true lets the bill skip workflow approval.
     */
    public interface Plugin_TAppTranBC_checkWorkFlow extends Plugin {
        // 是否跳过验证
        boolean checkWorkFlow_skip(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB);
    }

    /**
     * When updateFinal_verify returns true, that plugin owns the result; updateFinal_verifyBody
     * replaces the per-row zero-price check.
     */
    public interface Plugin_TranBCProcess_updateFinal extends Plugin {

        boolean updateFinal_verify(MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataSet dataOut, DataSet dataIn);

        void updateFinal_verifyBody(MysqlQuery cdsTranB, int it) throws DataValidateException;
    }

}
