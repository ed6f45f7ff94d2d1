/*
 * Confirms a sales return document of type AG in one call to updateFinal, which loads the header
 * and body rows, runs a series of guards, and then posts stock, order, batch, receivable and
 * credit-line effects. The header is edited twice: once before the body loop (date, ERP flag,
 * warehouse) and once after it (status, totals, pay fields). Per-line effects are queued on one
 * UpdateManager and written together by um.execute after the header is posted. The private helpers
 * cover anti-counterfeit scan checks, order and subcontract write-back, pay-field correction and
 * area-exclusion rows, each driven from updateFinal.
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
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.ord.entity.Ordsupplyb;
import com.sytenix.ord.utils.AppTranOutTool;
import com.sytenix.stock.forms.lotNo.LotNo_AG;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.ObjTypeAmountBook;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.AGAutoAreaBlack;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.utils.DitengCommon;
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
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.stock.utils.CsmCommonTools;

/**
 * Prototype scope gives each bean lookup its own instance, and updateFinal reads and writes this
 * instance's dataIn and dataOut.
 */
@Component
@Scope("prototype")
public class TranAGProcess extends CustomService {

    /**
     * Formats amounts by currency; only used when the FrmCurrencyRate menu is ordered
     * (isOrderMenu).
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Optional hook that replaces or extends the built-in checks; updateFinal works normally when
     * no plugin is found.
     */
    public interface Plugin_TranAGProcess_updateFinal extends Plugin {
        /**
         * Returning true makes updateFinal return false at once, before the workflow, permission
         * and status checks and before any write.
         */
        boolean updateFinal_verify(MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataSet dataOut);
        /**
         * Called for each body row in place of the built-in zero-price check, so an implementation
         * that does not throw lets a zero OriUP_ through.
         */
        void execute_verifyBody(MysqlQuery ds, int it) throws DataValidateException;
        /**
         * Runs last, after um.execute, ERP upload and history logging have all finished.
         */
        default void updateFinal_afterPost(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataSet dataIn) {}
    }

    /**
     * Returns false only when the plugin verify step vetoes, and true both when the document is
     * confirmed and when it is handed to the workflow instead; every other failure is thrown.
     */
    public boolean updateFinal(String tbNo) throws DataException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        var whs = TWHControl.getWHControl(this);
        // OpenTranDetail fills both queries for tbNo; the cursors of cdsTranH and cdsTranB are
        // used as the current header and body from here on.
        TAppTranAG app = Application.getBean(this, TAppTranAG.class);
        app.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        // A document whose ToBill_ is still in transfer cannot be confirmed; a successful
        // confirmation later sets it back to pending transfer.
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许生效！"), billTypeEnum == ToBillTypeEnum.抛转中);

        // When the header warehouse passes this check, the workflow branch below is skipped
        // entirely.
        var isCsmWHCode = DitengCommon.checkCwCodeRepair(this, cdsTranH.getString("WHCode_"));

        // 检查单据日期不能超过当月
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            // Compares month starts, so a date anywhere later in the current month passes, while
            // one in the next month is rejected.
            throw new WorkingException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"),
                    cdsTranH.getFastDate("TBDate_")));
        }

        Optional<Plugin_TranAGProcess_updateFinal> plugins = PluginFactory.getPlugin(this,
                Plugin_TranAGProcess_updateFinal.class);
        if (plugins.isPresent() && plugins.get().updateFinal_verify(cdsTranH, cdsTranB, dataOut()))
            return false;

        // Async runs skip the permission check and the per-line warehouse-for-type check, and add
        // show_time_ to the output.
        var isAsync = DitengCommon.isAsync(this, dataIn().head());

        var isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        var salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        // Number of decimals used when BoxOriUP_ is recomputed from the box amount below.
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AG);

        boolean workFlowEnabled = !isCsmWHCode &&
                AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                                DataRow.of("tb", TBType.AG.name()))
                        .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            var flowClass = TbUtils.getFlowClass(this, TBType.AG);
            WorkflowImpl obj = Application.getBean(this, flowClass);
            // A failed workflow check ends the call here: the header is set to Status_ 2 with flow
            // fields cleared, WorkFlow_ is flagged, and no stock or accounting change is made.
            if (!obj.check(cdsTranH.current())) {
                cdsTranH.edit();
                cdsTranH.setValue("FlowUser_", "");
                cdsTranH.setValue("FlowList_", "");
                cdsTranH.setValue("Status_", 2);
                cdsTranH.setValue("UpdateUser_", getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }

        PassportRecord ps = new PassportRecord(this, "sell.stock.return");
        // Stops only when the user lacks the sell.stock.return permission and the call is not
        // async.
        DataValidateException.stopRun(Lang.as("您没有销售退货单生效权限，不允许生效单据！"), !ps.isFinish() && !isAsync);

        // 是否开启货品顺位锁功能
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        // These two queries exist only when the part-security menu is on and are reused for every
        // body row in updateCwCodeAndStatus.
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        // 检查是否的扫码数量是否符合
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            // Runs before the status checks, so a mismatched scan count is reported even for an
            // already confirmed or voided document.
            validatePartSecurity(tbNo);
        }

        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        // eof here means the body query returned no rows at all.
        if (cdsTranB.eof())
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));

        {
            // The out tool collects cost, profit, original amount and area-sales errors across all
            // body rows; its totals feed the header after the loop.
            AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
            tot.ready(this);
            tot.init(cdsTranH.getString("CusCode_"), cdsTranH.getString("TBNo_"), "TranB2B");

            // 商品批次处理
            UpdateBC updateBC = new UpdateBC(this, true);

            // 资料确认期间锁定
            TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

            // Sum of each posted row's BoxOriAmount_, after gift rows are zeroed; it becomes
            // header BoxAmount_, which drives the receivable and credit-line entries.
            double fBoxOriAmount = 0;
            cdsTranH.edit();

            // 把单据日期设定为生效日期
            if (UpdateTBDateToEffectiveDate.isOn(this)) {
                // When the option is on, today's date replaces TBDate_ before posting, so the book
                // month, the stock dates and the cross-month check all use today.
                cdsTranH.setValue("TBDate_", new FastDate());
            }

            // ERP 同步状态改为0
            cdsTranH.setValue("ERPControl_", 0);
            // With no warehouse control the header gets the localized default name, which then
            // passes the empty check below and is copied to every body row.
            if (whs.equals(TWHControl.whcNone)) {
                cdsTranH.setValue("WHCode_", Lang.as("仓库"));
            }
            cdsTranH.post();

            String whCode = cdsTranH.getString("WHCode_");
            if ("".equals(whCode))
                throw new DataValidateException(Lang.as("仓别不允许为空"));

            UpdateManager um = new UpdateManager(this);
            // All books added below, including the receivable and credit books added after the
            // loop, post into this single month.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());

            // 库存总账与明细账
            um.addBook(new StockTotalBook());
            // Both stock books are registered before any StockData is queued in the loop.
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

            var stockLog = new StockNumLogAppend();

            // UpdateOrd is closed when this block ends, after the lot-number check and before the
            // sale-error check.
            try (UpdateOrd updateOrd = new UpdateOrd(this)) {
                LotNo_AG bean = Application.getBean(this, LotNo_AG.class);
                // Keeps each lot-tracked part's summed quantity in first-seen order; e.g. two rows
                // of the same part with 3 and 2 give one entry of 5.
                Map<String, Double> maps = new LinkedHashMap<>();
                updateOrd.setChangeToFinal(true);
                cdsTranB.first();
                while (cdsTranB.fetch()) {
                    // 检查明细内的资料准确性
                    if (plugins.isEmpty()) {
                        // Without a plugin each row must carry a non-zero OriUP_; a plugin takes
                        // over this check entirely.
                        if (cdsTranB.getDouble("OriUP_") == 0)
                            throw new DataValidateException(String.format(Lang.as("序%d, 单价不允许为0！"),
                                    cdsTranB.getInt("It_")));
                    } else {
                        plugins.get().execute_verifyBody(cdsTranB, cdsTranB.getInt("It_"));
                    }
                    cdsTranB.edit();
                    cdsTranB.setValue("Final_", true);

                    // Without the currency menu the amounts are rounded with Utils.roundTo at
                    // scale -2; with it the header currency's formatting applies.
                    if (!isOrderMenu) {
                        // For this customer plugin the stored OriAmount_ is kept as entered rather
                        // than recomputed from Num_ × OriUP_.
                        if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                            cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("Num_")
                                    * cdsTranB.getDouble("OriUP_"), -2));
                        }
                        cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_")
                                * cdsTranB.getDouble("BoxOriUP_"), -2));
                    } else {
                        if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                            cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this,
                                    cdsTranH.getString("Currency_"),
                                    cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_")));
                        }
                        cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(this,
                                cdsTranH.getString("Currency_"),
                                cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
                    }
                    // Without multi-unit quoting the box amount mirrors OriAmount_, and the box
                    // price is derived from it; e.g. OriAmount_ 120 and Num1_ 4 give BoxOriUP_ 30.
                    // A zero Num1_ leaves BoxOriUP_ unchanged to avoid dividing by zero.
                    if (!salesSlip) {
                        // 未启用多单位报价时，包装金额取原币金额
                        cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("OriAmount_"));
                        if (cdsTranB.getDouble("Num1_") != 0) {
                            cdsTranB.setValue("BoxOriUP_",
                                    Utils.roundTo(cdsTranB.getDouble("BoxOriAmount_") / cdsTranB.getDouble("Num1_"), -oriUPPoint));
                        }
                    }
                    // 如果是一个赠品，则价格都为零
                    if (cdsTranB.getDouble("SpareNum_") != 0) {
                        // A non-zero SpareNum_ marks a gift row, and zeroing happens after the box
                        // mirroring so both amounts end at 0.
                        cdsTranB.setValue("OriAmount_", 0);
                        cdsTranB.setValue("BoxOriAmount_", 0);
                    }
                    // Head and no-control modes force every row to the header warehouse; body mode
                    // requires each row to carry its own.
                    switch (whs) {
                        case whcNone:
                        case whcHead:
                            cdsTranB.setValue("CWCode_", whCode);
                            break;
                        case whcBody:
                            if ("".equals(cdsTranB.getString("CWCode_")))
                                throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                            break;
                    }
                    // 非虚拟商品更新成本单价
                    if (!tot.filterVirtualProduct(cdsTranB, true)) {
                        // Virtual products skip cost updating and batch-number handling, but still
                        // flow into stock, order and lot processing below.
                        tot.updateCostUP(cdsTranB, false, true, cdsTranH.getDouble("ExRate_"));

                        // 非虚拟商品处理批号
                        if (!"".equals(cdsTranB.getString("BCNo_"))) {
                            updateBC.setBCNo(cdsTranH.getString("CusCode_"), cdsTranB.getString("BCNo_"));
                            // Updates the batch identified by customer, BCNo_ and BCIt_ with this
                            // row's quantity and document date.
                            updateBC.updateNum(cdsTranB.getInt("BCIt_"), cdsTranB.getString("PartCode_"),
                                    cdsTranB.getDouble("Num_"), cdsTranH.getFastDate("TBDate_"));
                        }
                    }
                    // The row is posted before warehouse checking and before BoxOriAmount_ is
                    // added to the total, so the sum reads the final stored value.
                    cdsTranB.post();
                    // 检查仓别是否允许用于此单别
                    if (!isAsync) {
                        CsmCommonTools.checkCWCodeByTB(this, cdsTranB.getString("CWCode_"), TBType.AG.name());
                    }
                    fBoxOriAmount += cdsTranB.getDouble("BoxOriAmount_");

                    {
                        double num = cdsTranB.getDouble("Num_");
                        double spareNum = cdsTranB.getDouble("SpareNum_");
                        double oriUP = cdsTranB.getDouble("OriUP_");
                        // 更新库存表、明细表
                        StockData stockData = um.add(new StockData());
                        stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                        stockData.setPartCode(cdsTranB.getString("PartCode_"));
                        stockData.setCwCode(cdsTranB.getString("CWCode_"));
                        stockData.setStock(num);
                        // Returned quantity raises stock; the return amount excludes gift
                        // quantity, e.g. Num_ 10, SpareNum_ 2, OriUP_ 5 gives 40.
                        stockData.setOutRetNum(num).setOutRetAmount((num - spareNum) * oriUP);

                        // 登记库存异动记录
                        stockLog.append(this,
                                cdsTranH.getString("TBNo_"),
                                cdsTranH.getFastDate("TBDate_"),
                                cdsTranB.getString("PartCode_"),
                                cdsTranB.getString("CWCode_"),
                                num,
                                1);
                    }
                    {
                        // 登记出货待扣数(mrbMrpNumStock)
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(cdsTranH.getFastDate("TBDate_"));
                        data.setPartCode(cdsTranB.getString("PartCode_"));
                        data.setCwCode(cdsTranB.getString("CWCode_"));
                        // Each row queues its Num_ against the outstanding shipment figure for the
                        // same part and warehouse.
                        data.setOrdNum(cdsTranB.getDouble("Num_"));
                    }
                    // 回写订单及委外采购单
                    existsOD(updateOrd, cdsTranB.getString("BCNo_"),
                            cdsTranB.getInt("BCIt_"), cdsTranB.getString("PartCode_"),
                            cdsTranH.getString("CusCode_"),
                            cdsTranB.getDouble("Num_") * -1);

                    // 顺位锁处理
                    if (isMenusSecurity) {
                        // Receives the header TBDate_ as a string, after any replacement by
                        // today's date above.
                        updateCwCodeAndStatus(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("It_"),
                                cdsTranB.getString("CWCode_"), cdsTranH.getString("TBDate_"),
                                cdsTranH.getString("CusCode_"), cdsTranB.getString("Remark_"));
                    }
                    // 处理批号
                    if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                        // Only parts that use lot numbers are summed; the check runs once per part
                        // after all rows are seen.
                        if(maps.containsKey(cdsTranB.getString("PartCode_"))) {
                            maps.put(cdsTranB.getString("PartCode_"), maps.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                        } else {
                            maps.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                        }
                    }
                }
                for (String partCode : maps.keySet()) {
                    // The lot status is set to 1 only when checkLotNo accepts the summed quantity
                    // for that part.
                    if (bean.checkLotNo(this, tbNo, partCode, maps.get(partCode))) {
                        bean.updateNum_Status(tbNo, partCode, 1);
                    }
                }
            }

            // 判断是否有权限销售这些货物
            if (tot.getSaleErrors().count() > 0) {
                // Raised after the body loop, so all offending parts are listed in one message,
                // but before the header is confirmed and before um.execute.
                throw new DataValidateException(
                        String.format(Lang.as("以下商品已启动区域专卖保护，当前客户授权名单之内：%s%s"),
                                "\r\n", tot.getSaleErrors().text()));
            }

            // 处理抬头档
            cdsTranH.edit();
            // Status_ 1 is what the repeat-confirmation guard above checks for.
            cdsTranH.setValue("Status_", 1);
            cdsTranH.setValue("Final_", true);
            cdsTranH.setValue("SyncStatus_", 0);
            cdsTranH.setValue("UpdateUser_", app.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());

            // Header totals come from the out tool's accumulated original amount, not from the
            // loop's own sums.
            double totAmount = Utils.roundTo(tot.getOriAmount(), -2);
            if (!isOrderMenu) {
                cdsTranH.setValue("Amount_", totAmount);
                cdsTranH.setValue("TOriAmount_", totAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this,
                        cdsTranH.getString("Currency_"),
                        tot.getOriAmount()));
                // TOriAmount_ is converted to the default currency by ExRate_; e.g. 100 at rate
                // 6.5 gives 650 before formatting.
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this,
                        currencyRate.getDefaultCurrency(this),
                        tot.getOriAmount() * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
            cdsTranH.setValue("Profit_", tot.getProfit());
            cdsTranH.setValue("BillNo_", "");
            // Resets the transfer state to pending so a later transfer can pick the document up.
            cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
            // Must run while the header is in edit state, since it rewrites pay fields before
            // post.
            repairPayInfo(cdsTranH);
            cdsTranH.post();

            // 更新应收账款余额
            if (cdsTranH.getInt("PayType_") != 0) {
                // PayType_ 0 adds no receivable entry; any other pay type books the returned box
                // amount against the customer and its category chain.
                um.addBook(new ARAmountBook());
                um.addBook(new ObjTypeAmountBook());

                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                // 客户应收余额
                double amount = cdsTranH.getDouble("BoxAmount_");
                {
                    ARAmountData data = um.add(new ARAmountData());
                    data.setCusCode(cdsTranH.getString("CusCode_"));
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCurrency(cdsTranH.getString("Currency_"));
                    data.setBackAmount(amount);
                    // Tax is recorded as a negative amount on the receivable, matching the return
                    // direction.
                    data.setTaxAmount(cdsTranH.getDouble("Tax_") * -1);
                }

                // 按客户类别计费用
                // 客户类别逐级截去末尾4位，直到不足8位
                String objType = cl
                    .get(cdsTranH.getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_")))
                    .getObjType_();
                // Falls back to a fresh read of the customer when the batch-cached category is
                // empty; an unknown customer throws in either path.
                if (objType == null || "".equals(objType))
                    objType = getCusObjType(cdsTranH.getString("CusCode_"));
                // A category of 12 characters books entries for its 12- and 8-character prefixes,
                // then stops at 4; one shorter than 8 books nothing.
                while (objType.length() >= 8) {
                    ObjTypeAmountData data = um.add(new ObjTypeAmountData());
                    data.setObjType(objType);
                    data.setCurrency(cdsTranH.getString("Currency_")); // 币别代号
                    data.setDate(cdsTranH.getFastDate("TBDate_")); // 使用日期
                    data.setBackAmount(amount);
                    data.setTaxAmount(cdsTranH.getDouble("Tax_") * -1); // 税金记为负数
                    objType = objType.substring(0, objType.length() - 4); // 切除末尾4位
                }
            }

            // 如果是账期销售则增加账期额度
            if (cdsTranH.getInt("PayType_") == 1) {
                // Credit lines are adjusted only for PayType_ 1, and the customer's allowed amount
                // is not checked here.
                um.addBook(new CreditLineBook().setCheckCusAllowAmount(false));

                CreditLineData clData = um.add(new CreditLineData());
                clData.setCusCode(cdsTranH.getString("CusCode_"));
                clData.setDate(cdsTranH.getDatetime("TBDate_"));

                // The unpaid part reduces used credit; e.g. BoxAmount_ 1000, cash 200, bank 100,
                // fast 50 gives 650, stored as -650.
                double amount = cdsTranH.getDouble("BoxAmount_") - cdsTranH.getDouble("CashAmount_")
                        - cdsTranH.getDouble("BankAmount_") - cdsTranH.getDouble("FastAmount_");
                clData.setAmount(amount * -1);
                // 代收公司多扣了额度，处理代收额度
                if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
                    CreditLineData clData2 = um.add(new CreditLineData());
                    clData2.setCusCode(cdsTranH.getString("FastCorpNo_"));
                    clData2.setDate(cdsTranH.getDatetime("TBDate_"));
                    clData2.setAmount(cdsTranH.getDouble("FastAmount_") * -1);
                }
            }

            // Writes every queued stock, MRP, receivable, category and credit entry in one pass;
            // nothing above reaches those books until here.
            um.execute();

            if (!"".equals(cdsTranH.getString("CusBGNo_")))
                app.UpdateBG(cdsTranH);

            SyncERP sync = new SyncERP(this);
            DataSet ds = new DataSet();
            // copy 主体数据
            ds.head().copyValues(cdsTranH.current());
            // The upload payload holds a copy of the confirmed header plus all body rows, sent
            // under the TranAK type.
            ds.appendDataSet(cdsTranB);
            sync.upload(dataIn(), "TranAK", ds);

            // 资料确认期间锁定
            TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

            // 链接专区排除管理，根据销售区域改变同区域正在专卖名单
            if (AGAutoAreaBlack.isOn(this)) {
                // Rereads cdsTranB from its first row, so it must follow the body loop and the
                // header post.
                updatePartAreaD(cdsTranB, cdsTranH.getString("CusCode_"));
            }
            // 跨月生效时回算库存
            if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
                // A negative month difference between TBDate_ and today queues a stock
                // recalculation for this document.
                MessageGroup group = new MessageGroup(this, Lang.as("销售退货单跨月生效库存回算") + tbNo);
                QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
                group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
                group.start();
            }

            // 添加生效单据历史日程
            String tempStr = String.format(Lang.as("%s 确认了草稿状态的销售退货单 %s"), getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);
            // 现金与银行转帐金额合计
            double payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("BankAmount_");

            // PayAmount_ is cash plus bank; for PayType_ 0 both were zeroed by repairPayInfo, so
            // it is 0.
            DataRow headOut = dataOut().head();
            headOut.setValue("CorpNo_", getCorpNo());
            headOut.copyValues(cdsTranH.current(), "TBNo_", "CusCode_", "TBDate_", "TB_", "SalesCode_");
            headOut.setValue("PayAmount_", payAmount);

            if (isAsync) {
                // Async callers receive a display time ten seconds ahead of now.
                headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
            }
        }

        plugins.ifPresent(item -> {
            // The hook sees the posted header and body, with cursors where the code above left
            // them.
            item.updateFinal_afterPost(this, cdsTranH, cdsTranB, dataIn());
        });

        return true;
    }

    /**
     * 更新防伪码的仓别及状态
     *
     * @param ds
     */
    private void updateCwCodeAndStatus(MysqlQuery ds, MysqlQuery ds2, String tbNo, String it, String cwCode, String tbDate, String cusCode, String remark) {
        // ds holds the anti-counterfeit codes linked to this return line; each one gets the line's
        // warehouse, and its status becomes 1 only when no later scan in another document exists.
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and AGNo_='%s' and AGIt_='%s'", this.getCorpNo(), tbNo, it);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            // Reuses ds2, so the transecurity query below must clear and reopen it after this
            // loop.
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, tbNo);
            ds.edit();
            ds.setValue("CWCode_", cwCode);
            if (notExistOtherScan) {
                ds.setValue("Status_", 1);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        // Marks this line's scan records final and stamps them with date, warehouse and customer;
        // an empty remark leaves the stored remark unchanged.
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), tbNo, it);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", cusCode);
            if (!"".equals(remark)) {
                ds2.setValue("Remark_", remark);
            }
            ds2.setValue("Final_", true);
            ds2.post();
        }
    }

    /**
     * 判断该扫码序列号之后，是否是其他扫码单据
     *
     * @param ds2
     * @param securityCode
     * @return true 不存在其他单据，false 存在其他单据
     */
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        // Reads this document's scan row for the code; with none found it returns true, the same
        // result as no later scan.
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", this.getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();
        if (ds2.eof()) {
            return true;
        }
        // Only the first matching row's UID_ is used as the cutoff for later scans.
        String uid = ds2.getString("UID_");
        ds2.clear();
        // Any row with a larger UID_ for the same code in a different document makes the result
        // false.
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", this.getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();
        return ds2.eof();
    }

    // 取客户类别
    private String getCusObjType(String cusCode) throws CusNotFindException {
        // Throws CusNotFindException when the customer row does not exist.
        return EntityOne.open(this, CusInfoEntity.class, cusCode)
                .isEmptyThrow(() -> new CusNotFindException(cusCode))
                .get().getObjType_();
    }

    // 矫正付款方式
    private void repairPayInfo(MysqlQuery cdsTranH) throws DataValidateException {
        // Cash pay clears the collecting company and every paid amount; credit pay requires a
        // company only when a fast amount exists; immediate pay always requires one and zeroes
        // cash. Other pay types pass untouched.
        switch (cdsTranH.getInt("PayType_")) {
            case 0: // 现款
                cdsTranH.setValue("FastCorpNo_", null);
                cdsTranH.setValue("CashAmount_", 0.0);
                cdsTranH.setValue("BankAmount_", 0.0);
                cdsTranH.setValue("FastAmount_", 0.0);
                break;
            case 1: // 账期
                // 有代收金额时代收公司不能为空
                if ((cdsTranH.getDouble("FastAmount_") != 0) && (Utils.isEmpty(cdsTranH.getString("FastCorpNo_")))) {
                    throw new DataValidateException(Lang.as("代收公司栏位不允许为空！"));
                }
                break;
            case 2: // 即结
                // 代收公司不能为空
                if (Utils.isEmpty(cdsTranH.getString("FastCorpNo_"))) {
                    throw new DataValidateException(Lang.as("代收公司栏位不允许为空！"));
                }
                cdsTranH.setValue("CashAmount_", 0.0);
                break;
            default:
                break;
        }
    }

    /**
     * 连动专区排除管理
     *
     * @param cdsTranB 出货单身
     * @param cusCode  客户编号
     * @throws CusNotFindException
     */
    private void updatePartAreaD(MysqlQuery cdsTranB, String cusCode) throws CusNotFindException {
        // Exactly one customer row must match, otherwise CusNotFindException is thrown.
        MysqlQuery ds1 = new MysqlQuery(this);
        ds1.add("select SalesArea_ from %s ", "cusinfo");
        ds1.add("where CorpNo_=N'%s' and Code_=N'%s'", getCorpNo(), cusCode);
        ds1.open();

        if (ds1.size() != 1) {
            throw new CusNotFindException(cusCode);
        }

        String salesArea = ds1.getString("SalesArea_");

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("CusCode_", cusCode);
        f.add("select * from %s", "PartAreaD");
        // Loads every exclusion row of this customer so each body part can be located in memory.
        MysqlQuery ds2 = f.open();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String partCode = cdsTranB.getString("PartCode_");
            // An existing row is only edited when Control_ is true; a missing part gets a new row
            // under the customer's sales area with Control_ false.
            if (ds2.locate("PartCode_", partCode)) {
                if (ds2.getBoolean("Control_")) {
                    ds2.edit();
                    ds2.setValue("Control_", false);
                    ds2.post();
                }
            } else {
                ds2.append();
                ds2.setValue("CorpNo_", getCorpNo());
                ds2.setValue("PartCode_", partCode);
                ds2.setValue("AreaCode_", salesArea);
                ds2.setValue("CusCode_", cusCode);
                ds2.setValue("Control_", false);
                ds2.setValue("AppUser_", this.getUserCode());
                ds2.setValue("AppDate_", new Datetime());
                ds2.setValue("UpdateKey_", Utils.newGuid());
                ds2.post();
            }
        }
    }

    // 查询来源出货单，如有订单则联动更新订单
    private void existsOD(UpdateOrd updateOrd, String bcNo, int bcIt, String partCode, String cusCode, double num) throws DataValidateException {
        // Looks up the source shipment line named by the return row's batch number and line; no
        // match means no order write-back.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "TranB1B");
        ds.add("where CorpNo_='%s' and PartCode_='%s'", this.getCorpNo(), partCode);
        ds.add("and TBNo_='%s' and It_=%s", bcNo, bcIt);
        ds.open();
        if (ds.eof()) {
            return;
        }
        // Only lines tied to an order update it, and then the linked subcontract line as well,
        // using the already negated quantity.
        if (ds.getString("OrdNo_") != null && !"".equals(ds.getString("OrdNo_"))) {
            updateOrd.setCusCode(cusCode);
            updateOrd.setOrdNo(ds.getString("OrdNo_"), ds.getInt("OrdIt_"));
            updateOrd.ExecUpdate(partCode, num, TBType.AG.name());
            updateCC(ds.getString("OrdNo_"), ds.getInt("OrdIt_"), num);
        }
    }

    // 更新委外销退回数量
    private void updateCC(String ordNo, int ordIt, double num) {
        // Order lines without a subcontract number end the method without changes.
        EntityOne<OrdBodyEntity> entityOne = EntityOne.open(this, OrdBodyEntity.class, ordNo, String.valueOf(ordIt));
        if (entityOne.isEmpty()) {
            return;
        }
        // 委外采购单号
        String ccNo = entityOne.get().getCCNo_();
        if (Utils.isEmpty(ccNo)) {
            return;
        }
        // 委外采购单身号
        int ccIt = entityOne.get().getCCIt_();
        // 查询供应链单身表
        EntityOne.open(this, Ordsupplyb.class, ccNo, String.valueOf(ccIt))
                .update(item -> item.setFinishNum_(item.getFinishNum_() + num));
    }

    /**
     * 验证退货的商品数量和扫码的商品数量是否一致
     *
     * @param tbNo
     * @throws DataValidateException
     */
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        // Compares each return line's Num_ with the count of scan records grouped by document and
        // line.
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranB2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsB.open();

        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select TBNo_,It_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        dsB.first();
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            // A line with scans must match its count exactly, e.g. Num_ 3 with 2 scans throws.
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new DataValidateException(String.format(Lang.as("%s-%s 商品[%s,%s] 退货数量 %s 已扫描数量 %s，二者不一致，不允许生效！"),
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
                continue;
            }
            // A line without scans fails only when its part has any anti-counterfeit record; parts
            // with none need no scanning.
            if (existsScan(ds, partCode)) {
                throw new DataValidateException(String.format(Lang.as("%s-%s 商品[%s,%s] 还未扫描，不允许生效！"),
                        tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
            }
        }
    }

    /**
     * 判断货品是否存在扫码记录
     *
     * @param ds
     * @param partCode
     * @return true 存在扫码记录 false 不需要扫码
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        // One row is enough to prove that a record exists.
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", this.getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }
}
