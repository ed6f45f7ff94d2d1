/*
 * Confirms a draft sales order (OD) or production order (MK) named by TBNo_ in the input head.
 * execute locks the order by company and number, loads its header and lines through
 * OpenTranDetail, and inside one transaction either hands the order to a workflow or checks every
 * line, recomputes line amounts, posts stock demand, applies coupons and writes header totals and
 * payment fields. For some companies it also creates receivable and payment documents, and for
 * every order it cross-checks the customer's purchase order and uploads the result for ERP sync.
 * After the commit it starts follow-up work such as MRP, order cost calculation and make-plan
 * creation. The private helpers read or update related tables for execute.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.ord.entity.Ordsupplyb;
import com.sytenix.ord.utils.AppTranOutTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.AccBaseFactory;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.TSupAcceptValue;
import site.diteng.common.admin.services.options.corp.EnableBusinessTemplate;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.cost.queue.QueueCalculateOrdCostUp;
import site.diteng.common.cost.queue.data.QueueCalculateOrdCostUpData;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.make.service.CallCreateMakePlan;
import site.diteng.common.make.service.CallMakePlanAutoMRP;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.other.MsgSubManageImpl;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.ord.forms.coupon.ICoupon;
import site.diteng.common.ord.queue.QueueChangeOrd;
import site.diteng.common.ord.queue.data.ChangeOrdEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.TWHControl;

/**
 * Prototype scope gives each bean lookup its own instance, so the session set by execute and the
 * work of one call stay on that instance.
 */
@Component
@Scope("prototype")
public class TAppTranOD_updateStatus1 extends Handle implements IService {
    /**
     * Used to format amounts in a currency and to get the default currency when the company has
     * the currency rate menu.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds a DataSet that carries only a message.
     */
    public DataSet fail(String format, Object... args) {
        // String.format runs only when args are given, so fail("100% done") returns the text
        // unchanged instead of failing on the lone percent sign.
        var dataOut = new DataSet();
        if (args.length > 0)
            dataOut.setMessage(String.format(format, args));
        else
            dataOut.setMessage(format);
        return dataOut;
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        // The session must be set before anything else, because getCorpNo, getUserCode and every
        // query below read it.
        setSession(handle.getSession());
        var headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        // The lock key joins company and order number, for example corp A and OD001 give
        // "A.OD001", so only confirmations of the same order block each other.
        String key = String.join(".", this.getCorpNo(), tbNo);
        var dataOut = new DataSet();
        boolean autoMRP = false;
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        TBType tb;

        // Lock and transaction close together; an exception thrown before a commit leaves the
        // transaction uncommitted when it is closed.
        try (Locker lock = new Locker(OrdHeadEntity.class.getSimpleName(), key);
             Transaction tx = new Transaction(this)) {
            // If the lock can't be had, the call fails at once with a "network error, try again"
            // message rather than running two confirmations of the same order side by side.
            if (!lock.requestLock("advanceRollback", 3000))
                throw new WorkingException("网络异常，请重新操作");
            // Fills cdsTranH with the header and cdsTranB with the lines; an unknown number throws
            // TBNoNotFindException here.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);
            tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
            // Read now because the MRP step after the transaction needs it once the try block has
            // closed.
            autoMRP = cdsTranH.getBoolean("AutoMRP_");
            var plugins = PluginFactory.getPlugin(this, Plugin_TAppTranOD_updateStatus1_execute.class);
            // The plugin's whole-order check runs only for OD orders, before the workflow
            // decision, so it also applies to orders that go to approval.
            if (plugins.isPresent() && TBType.OD.equals(tb)) {
                plugins.get().execute_verifyData(handle, cdsTranH, cdsTranB);
            }
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", tb.name()))
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // The workflow path is skipped when the input is an ERP sync (SyncERPToVine) or the
            // type has no workflow. For company 171005 it is taken only if some line has SpareNum_
            // above 0.
            if (!headIn.getBoolean("SyncERPToVine") && workFlowEnabled && (!"171005".equals(handle.getCorpNo()) || cdsTranB.records().stream().anyMatch(item -> item.getDouble("SpareNum_") > 0))) {
                String flowClass = TbUtils.getFlowClass(this, tb);
                WorkflowImpl obj = Application.getBean(this, flowClass);
                // This loop starts from the cursor left by OpenTranDetail and leaves cdsTranB at
                // eof; the main loop later calls first() to start again.
                if (cdsTranH.getString("TB_").equals(TBType.OD.name())) {
                    while (!cdsTranB.eof()) {
                        // A zero unit price is allowed here only when the line has a spare
                        // quantity.
                        if (cdsTranB.getDouble("OriUP_") == 0 && cdsTranB.getDouble("SpareNum_") == 0) {
                            throw new DataValidateException(String.format(Lang.as("序%d, 单价不允许为0！"), cdsTranB.getInt("It_")));
                        }
                        if (cdsTranB.getDouble("Num_") == 0) {
                            throw new DataValidateException(String.format(Lang.as("序%d, 数量不允许为0！"), cdsTranB.getInt("It_")));
                        }
                        if (cdsTranB.getDouble("Num_") != 0 && cdsTranB.getDouble("SpareNum_") == 0 && cdsTranB.getDouble("OriAmount_") == 0) {
                            throw new DataValidateException(String.format(Lang.as("序%d, 非赠品项，金额不允许为0"),
                                    cdsTranB.getInt("It_")));
                        }
                        cdsTranB.next();
                    }
                }
                // When the workflow check does not pass, the order is parked with Status_ 2,
                // committed, and returned with WorkFlow_ true, so none of the confirmation steps
                // below run. When the check passes, confirmation goes on as normal.
                if (!obj.check(cdsTranH.current())) {
                    cdsTranH.edit();
                    cdsTranH.setValue("Status_", 2);
                    cdsTranH.setValue("UpdateUser_", this.getUserCode());
                    cdsTranH.setValue("UpdateDate_", new Datetime());
                    cdsTranH.post();
                    tx.commit();

                    dataOut.head().setValue("WorkFlow_", true);
                    return dataOut.setState(1);
                }
            }

            // 是否订购了指定菜单
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // When this menu is ordered, every line's part must be audited (checked at the Audit_
            // field loaded from PartInfo).
            boolean isPartPrinciple = CusMenus.isOrderMenu(this, "FrmPartPrinciple");

            // Decides below whether box amounts are calculated on their own or copied from the
            // line amount.
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            // Number of decimals for OD unit prices, used when BoxOriUP_ is derived from the box
            // amount.
            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.OD);

            // tot is prepared for this customer and order before the line loop, which feeds it
            // each non-virtual line; its totals, profit and sale errors are read after the loop.
            AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
            tot.ready(this);
            tot.init(cdsTranH.getString("CusCode_"), cdsTranH.getString("TBNo_"), "OrdB");

            // 核查权限
            PassportRecord ps = new PassportRecord(this,
                    TBType.OD.equals(tb) ? "sell.order.wholesale" : "make.plan.manage");
            // stopRun throws when its condition is true: the user lacks the finish right for the
            // order type and the call is not an asynchronous one.
            DataValidateException.stopRun(String.format(Lang.as("您没有%s生效权限，不允许生效单据！"),
                            TBType.OD.equals(tb) ? Lang.as("销售订单") : Lang.as("生产订单")),
                    !ps.isFinish() && !DitengCommon.isAsync(this, headIn));

            // 检查产品官网仓/分公司仓控制
            TWHControl whs = TWHControl.getWHControl(this);

            //核对单据状态
            if (cdsTranH.getInt("Status_") == 1)
                throw new DataValidateException(Lang.as("不可以重复确认单据！"));
            // Status_ 1 means already confirmed and -1 means voided; only other statuses may go
            // on.
            if (cdsTranH.getInt("Status_") == -1)
                throw new DataValidateException(Lang.as("不可以确认已作废单据！"));

            //检查管理编号是否存在于本单或其它单据中
            if (("184006".equals(this.getCorpNo()) || "184009".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo()) || "204020".equals(this.getCorpNo()))
                    && TBType.OD.equals(tb)) {
                // existsManageNo returns the first other non-voided order using the same
                // ManageNo_, or "" when there is none.
                String otherNo = existsManageNo(cdsTranH.getString("ManageNo_"), tbNo);
                if (!"".equals(otherNo)) {
                    throw new DataValidateException(String.format(Lang.as("单据 %s 管理编号 %s 已存在于单据 %s 中，不允许生效！"),
                            tbNo, cdsTranH.getString("ManageNo_"), otherNo));
                }
            }

            // For this one company an OD must carry a management number.
            if ("214011".equals(this.getCorpNo()) && TBType.OD.equals(tb) && Utils.isEmpty(cdsTranH.getString("ManageNo_"))) {
                throw new DataValidateException(Lang.as("管理编号不允许为空！"));
            }

            //检查客户单号是否存在
            checkCusOrdNo(cdsTranH.getString("CusOrdNo_"), tbNo);

            //检查单据仓库是否为空
            String whCode = cdsTranH.getString("WHCode_");
            // An empty header warehouse is rejected even if the warehouse is later kept on the
            // lines.
            if ("".equals(whCode)) {
                throw new DataValidateException(Lang.as("仓别不允许为空"));
            }

            //调整单据资料
            cdsTranH.edit();
            if (UpdateTBDateToEffectiveDate.isOn(this)) {
                //把单据日期调整为审核日期
                cdsTranH.setValue("TBDate_", new FastDate());
            }

            //设置表头的 ERPControl_ 为不需要 ERP 管理
            cdsTranH.setValue("ERPControl_", 0);
            // With no warehouse control the header warehouse is replaced by a fixed localized
            // text. The lines still get whCode, which was read before this change.
            if (whs == TWHControl.whcNone)
                cdsTranH.setValue("WHCode_", Lang.as("仓库"));
            cdsTranH.post();
            // Resets the cursor, which the workflow checks may have moved to eof, and rejects an
            // order with no lines.
            cdsTranB.first();
            if (cdsTranB.eof()) {
                throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
            }

            // Stock demand is collected for the month of TBDate_ and written once by um.execute
            // after the loop.
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            // fBoxOriAmount sums the box amounts of all lines for BoxAmount_. sum totals Num_ for
            // SumNum_. items holds each line's duplicate key.
            double fBoxOriAmount = 0;
            List<String> items = new ArrayList<>();
            double sum = 0.0;
            boolean hasCoupon = false;
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                String partCode = cdsTranB.getString("PartCode_");
                if (tb == TBType.OD) {
                    // Without the plugin a zero unit price fails; with it the plugin's verifyBody
                    // takes over that check for each line.
                    if (plugins.isEmpty()) {
                        if (cdsTranB.getDouble("OriUP_") == 0) {
                            throw new DataValidateException(String.format(Lang.as("序%d, 单价不允许为0！"), cdsTranB.getInt("It_")));
                        }
                    } else {
                        plugins.get().execute_verifyBody(cdsTranB, cdsTranB.getInt("It_"));
                    }

                    if (cdsTranB.getDouble("Num_") == 0)
                        throw new DataValidateException(String.format(Lang.as("序%d, 数量不允许为0！"), cdsTranB.getInt("It_")));
                    if (cdsTranB.getDouble("Num_") != 0 && cdsTranB.getDouble("SpareNum_") == 0 && cdsTranB.getDouble("OriAmount_") == 0)
                        throw new DataValidateException(String.format(Lang.as("序%d, 非赠品项，金额不允许为0"),
                                cdsTranB.getInt("It_")));
                }
                if (isPartPrinciple) {
                    if (cdsTranB.getInt("Audit_") != PartinfoEntity.PartAudit.审核通过.ordinal()) {
                        throw new DataValidateException(String.format(Lang.as("单据中包含了未审核通过的商品 %s[%s]，不允许生效，请确认！"),
                                cdsTranB.getString("PartCode_"), cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
                    }
                }
                // The duplicate key is part code, gift flag and customer purchase number; for
                // example "P1`0`DA9" and "P1`1`DA9" are a paid and a gift line of the same part
                // and are both allowed.
                String partCodeFree = partCode + "`" + (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0")
                        + "`" + cdsTranB.getString("CusPurNo_");
                if (items.contains(partCodeFree)) {
                    throw new DataValidateException(String.format(Lang.as("单据中包含了重复商品 %s[%s]，不允许生效，请确认！"),
                            cdsTranB.getString("PartCode_"), cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
                }

                items.add(partCodeFree);
                // A coupon line uses part code {09}; its CouponCode_ holds "code`item" pairs
                // separated by commas, and the class that handles it is read from the first code.
                if ("{09}".equals(cdsTranB.getString("PartCode_"))) {
                    if (Utils.isEmpty(cdsTranB.getString("CouponCode_"))) {
                        throw new DataValidateException(Lang.as("优惠券使用编号为空，请删除已添加的优惠券重新添加！"));
                    }

                    String couponCode = cdsTranB.getString("CouponCode_").split("`")[0];
                    String couponClass = getCouponClass(couponCode);
                    if (Utils.isEmpty(couponClass)) {
                        throw new DataValidateException(Lang.as("优惠券异常，请删除已添加的优惠券重新添加！"));
                    }

                    // The coupon's pass call may move the cursor, so the record number is saved
                    // and restored before working on the row again.
                    int recNo = cdsTranB.recNo();
                    ICoupon obj = Application.getBean(this, couponClass);
                    // 验证优惠券时，如果优惠券不满足要求，删除订单中优惠券这项
                    if (!obj.pass(cdsTranB.getString("CouponCode_"), cdsTranB)) {
                        // A failing coupon row is deleted, and continue skips the totals, amounts,
                        // stock and next() for that row.
                        cdsTranB.setRecNo(recNo);
                        cdsTranB.delete();
                        continue;
                    }
                    cdsTranB.setRecNo(recNo);
                    hasCoupon = true;
                }
                //累计合计
                sum += cdsTranB.getDouble("Num_");
                // Each remaining line is marked final and its amounts are set again below before
                // posting.
                cdsTranB.edit();
                cdsTranB.setValue("Final_", true);

                if (!isOrderMenu) {
                    // When the customer plugin checked here is enabled, the stored OriAmount_ is
                    // kept instead of Num_ × OriUP_.
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"), -2));
                    }
                    // Without the currency menu, amounts are rounded with roundTo at -2; with it,
                    // currencyRate formats them in the order's currency.
                    cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
                } else {
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_")));
                    }
                    cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
                }

                // When box pricing is off, the box amount copies the line amount and the box unit
                // price is derived from it. For example OriAmount_ 120 with Num1_ 10 gives
                // BoxOriUP_ 12. A zero Num1_ leaves BoxOriUP_ unchanged so there is no division by
                // zero.
                if (!salesSlip) {
                    cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("OriAmount_"));
                    if (cdsTranB.getDouble("Num1_") != 0) {
                        cdsTranB.setValue("BoxOriUP_", Utils.roundTo(cdsTranB.getDouble("BoxOriAmount_") / cdsTranB.getDouble("Num1_"), -oriUPPoint));
                    }
                }

                // Gift lines (non-zero SpareNum_) have their amounts cleared after the
                // calculation, so they add nothing to fBoxOriAmount.
                if (cdsTranB.getDouble("SpareNum_") != 0) {
                    cdsTranB.setValue("OriAmount_", 0);
                    cdsTranB.setValue("BoxOriAmount_", 0);
                }

                // With header or no warehouse control each line takes the header warehouse; with
                // body control each line must name its own.
                switch (whs) {
                    case whcNone:
                    case whcHead:
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    case whcBody:
                        if ("".equals(cdsTranB.getString("CWCode_"))) {
                            throw new DataValidateException(Lang.as("仓别不允许为空"));
                        }
                        break;
                }
                // 返回TBNo_与It_，供下一步使用
                int It = cdsTranB.getInt("It_");
                // One output row per confirmed line; for MK orders this DataSet is passed to
                // CallCreateMakePlan after the commit.
                dataOut.append().setValue("TBNo_", tbNo).setValue("It_", It);
                // 检测价格异常不可以生效
                double goodUP = cdsTranB.getDouble("GoodUP_");
                double oriUP = cdsTranB.getDouble("OriUP_");
                double discount = cdsTranB.getDouble("Discount_");
                // The price check runs only when both prices are non-zero. Example: GoodUP_ 100,
                // Discount_ 0.8 and OriUP_ 70 give |80−70|/70 ≈ 0.14, above 0.1, so the line is
                // rejected; OriUP_ 75 gives about 0.067 and passes.
                if (!(goodUP == 0 || oriUP == 0)) {
                    double diff = Math.abs((goodUP * discount - oriUP) / oriUP);
                    if (diff > 0.1)
                        throw new DataValidateException(String.format(Lang.as("序 %d 价格异常，不允许保存"), It));
                }
                // Only lines that filterVirtualProduct does not filter out are passed to
                // updateCostUP, with the header exchange rate.
                if (!tot.filterVirtualProduct(cdsTranB, false))
                    tot.updateCostUP(cdsTranB, true, false, cdsTranH.getDouble("ExRate_"));
                fBoxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
                cdsTranB.post();
                // 生产订单更新来源订单的计划状态
                if (TBType.MK.name().equals(cdsTranH.getString("TB_")) &&
                        cdsTranB.getString("CusPurNo_") != null && !"".equals(cdsTranB.getString("CusPurNo_"))) {
                    updatePlanStatus(cdsTranB.getString("CusPurNo_"), cdsTranB.getInt("CusPurIt_"));
                }

                // OD lines that are not excluded from MRP add their ordered quantity as stock
                // demand for their warehouse and the order date.
                if (TBType.OD.name().equals(cdsTranH.getString("TB_")) && !cdsTranB.getBoolean("MRPDisable_")) {
                    var data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setOrdNum(cdsTranB.getDouble("Num_"));
                }

                // A line linked to a supply document line adds its quantity to that line's
                // FinishNum_.
                if (!Utils.isEmpty(cdsTranB.getString("CCNo_"))) {
                    EntityOne.open(this, Ordsupplyb.class, cdsTranB.getString("CCNo_"),
                                    String.valueOf(cdsTranB.getInt("CCIt_")))
                            .update(item -> {
                                item.setFinishNum_(item.getFinishNum_() + cdsTranB.getDouble("Num_"));
                            });
                }
                cdsTranB.next();
            }
            // Writes all the stock demand collected in the loop in one pass, still inside the
            // transaction.
            um.execute();
            // 当优惠券金额计算正确时，修改优惠券使用状态为已使用
            if (hasCoupon && cdsTranB.locate("PartCode_", "{09}")) {
                ICoupon obj = null;
                String[] arr = cdsTranB.getString("CouponCode_").split(",");
                for (String item : arr) {
                    String couponCode = item.split("`")[0];
                    String couponIt = item.split("`")[1];
                    String couponClass = getCouponClass(couponCode);
                    obj = Application.getBean(this, couponClass);
                    // 修改优惠券信息
                    obj.updateStatus(couponCode, Integer.parseInt(couponIt), 1);
                }
                // 分摊优惠券金额到订单商品
                obj.splitCoupon(cdsTranB.getString("CouponCode_"), Math.abs(cdsTranB.getDouble("OriAmount_")));
            }

            // Sale errors collected by tot during the loop are reported together, one message for
            // all blocked products.
            if (tot.getSaleErrors().count() > 0) {

                throw new DataValidateException(String.format(Lang.as("已启动区域专卖保护，以下商品被禁止：%s%s"), "\r\n", tot.getSaleErrors().text()));
            }
            //更新合计资料
            cdsTranH.edit();
            cdsTranH.setValue("Status_", 1);
            cdsTranH.setValue("SumNum_", sum);
            cdsTranH.setValue("Final_", true);
            cdsTranH.setValue("SyncStatus_", 0);
            // An UpdateUser_ given in the input, for example by an asynchronous caller, takes the
            // place of the session user.
            cdsTranH.setValue("UpdateUser_", headIn.hasValue("UpdateUser_") ? headIn.getString("UpdateUser_") : this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // 不进行调汇，原币即本币
            double totAmount = Utils.roundTo(tot.getOriAmount(), -2);
            if (totAmount < 0) {
                throw new DataValidateException(Lang.as("订单金额不允许小于0"));
            }
            // With the currency menu, TOriAmount_ is the raw original total times ExRate_,
            // formatted in the default currency; for example 100 at rate 7 gives 700.
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", totAmount);
                cdsTranH.setValue("TOriAmount_", totAmount);
            } else {
                //进行调汇，转换本币
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), totAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), tot.getOriAmount() * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
            cdsTranH.setValue("Profit_", tot.getProfit());

            repairPayInfo(cdsTranH);

            cdsTranH.post();
            // 需要立即创建财务单
            if ("181013".equals(this.getCorpNo()) || "201002".equals(this.getCorpNo())) {
                if (cdsTranH.getDouble("CashAmount_") != 0) {
                    this.appendToAR(tbNo, cdsTranH.getFastDate("TBDate_"),
                            cdsTranH.getString("CusCode_"), Lang.as("现金"),
                            cdsTranH.getDouble("CashAmount_"), Lang.as("商品销售"));
                }
                if (cdsTranH.getDouble("BankAmount_") != 0) {
                    this.appendToAR(tbNo, cdsTranH.getFastDate("TBDate_"),
                            cdsTranH.getString("CusCode_"), cdsTranH.getString("BankName_"),
                            cdsTranH.getDouble("BankAmount_"), Lang.as("商品销售"));
                }
                // A collected-on-behalf amount creates both a receivable against the customer and
                // a payment document for the collecting company FastCorpNo_, each describing the
                // other by short name.
                if (cdsTranH.getDouble("FastAmount_") != 0) {
                    var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    String fastCorpNo = cdsTranH.getString("FastCorpNo_");
                    double fastAmount = cdsTranH.getDouble("FastAmount_");
                    // 创建AR单
                    this.appendToAR(tbNo, cdsTranH.getFastDate("TBDate_"),
                            cdsTranH.getString("CusCode_"), "代收账户",
                            fastAmount, String.format(Lang.as("%s代收%s"),
                                    cl.getOrDefault(CusInfoEntity::getShortName_, fastCorpNo), tbNo)
                    );
                    // 自动为代收方创建收款单
                    this.appendToRA(tbNo, cdsTranH.getFastDate("TBDate_"),
                            fastCorpNo, fastAmount,
                            String.format(Lang.as("代收%s销售订单%s"),
                                    cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")),
                                    tbNo)
                    );
                }
            }
            //将订单资料传递到我的上游采购单
            UpdateSupPur1(cdsTranH, cdsTranB);

            // Uploads a snapshot of the posted header and all lines, with the original input,
            // under the "TranOD" tag.
            SyncERP sync = new SyncERP(this);
            var ds = new DataSet();
            ds.head().copyValues(cdsTranH.current());
            ds.appendDataSet(cdsTranB);
            sync.upload(dataIn, "TranOD", ds);
            //上传日志
            String tempStr = String.format(Lang.as("%s 确认了草稿状态的 %s"), this.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);

            if (tb == TBType.OD) {
                var msgSubManage = Application.getBean(this, MsgSubManageImpl.class);
                msgSubManage.setTbNo(tbNo).send("finalOD");
            }

            // Everything from here on runs after the commit and outside the lock, so a failure
            // below does not undo the confirmation.
            tx.commit();
        }
        // MRP starts only for MK orders flagged AutoMRP_ and only when the input does not carry
        // NoMRP.
        if (tb == TBType.MK && autoMRP) {
            if (!headIn.hasValue("NoMRP")) {
                var bean = SpringBean.get(CallMakePlanAutoMRP.class);
                bean.autoMRP(this, DataRow.of("TBNo_", tbNo, "DelayTime", headIn.getInt("DelayTime"))).start();
            }
        }
        if (tb == TBType.OD) {
            // 自动检测动销
            var bean = SpringBean.get(QueueChangeOrd.class);
            bean.appendToLocal(this, new ChangeOrdEntity().setNum(1));
        }
        if (tb == TBType.OD) {
            // 计算订单成本价
            var queue = SpringBean.get(QueueCalculateOrdCostUp.class);
            queue.appendToLocal(this, new QueueCalculateOrdCostUpData().setTb_no_(tbNo));
        }
        // Chosen by the number prefix rather than by tb; the U9 sync runs only if its plugin is
        // present.
        if (tbNo.startsWith(TBType.MK.name())) {
            var pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9(this, tbNo, 1);
            }
            var bean = SpringBean.get(CallCreateMakePlan.class);
            bean.create(handle, dataOut);
        }
        // cdsTranH is still readable after the try block because it was declared outside it; a
        // missing OrderNo_ creates a business number, an existing one is marked final.
        if (EnableBusinessTemplate.isOn(handle) && cdsTranH.current().hasValue("TemplateNo_")) {
            if (Utils.isEmpty(cdsTranH.getString("OrderNo_"))) {
                var businessRow = new DataRow()
                        .setValue("tbNo", tbNo)
                        .setValue("templateNo", cdsTranH.getString("TemplateNo_"))
                        .setValue("tb", tb.name());
                var svr = SpringBean.get(SvrBusinessOrder.class);
                    svr.createBusinessNo(handle, businessRow);
            } else {
                var businessRow = new DataRow().setValue("orderNo", cdsTranH.getString("OrderNo_"))
                        .setValue("final", true);
                var svr = SpringBean.get(SvrBusinessOrder.class);
                    svr.updateFinal(this, businessRow);
            }
        }
        // The customer code is returned in the output head next to the per-line rows.
        dataOut.head().setValue("CusCode_", cdsTranH.getString("CusCode_"));
        return dataOut.setState(1);
    }

    // 获取优惠券类型
    private String getCouponClass(String couponCode) {
        // Returns the handler class stored for a coupon code in this company, or "" when the code
        // is unknown.
        var ds = new MysqlQuery(this);
        ds.add("select Class_ from %s", "t_coupon_h");
        ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(couponCode));
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("Class_");
    }

    private void checkCusOrdNo(String cusOrdNo, String tbNo) throws DataValidateException {
        // Only customer order numbers beginning with "DE" are checked for reuse; empty and other
        // numbers pass.
        if ("".equals(cusOrdNo))
            return;
        if (!cusOrdNo.startsWith("DE"))
            return;
        var ds = new MysqlQuery(this);
        // One row is enough to show that another confirmed OD already uses this customer order
        // number.
        ds.setMaximum(1);
        ds.add("select TBNo_ from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TB_='OD' and TBNo_<>'%s'", this.getCorpNo(), escapeSql(tbNo));
        ds.add("and CusOrdNo_='%s' and Status_=1", escapeSql(cusOrdNo));
        ds.open();
        if (!ds.eof())
            throw new DataValidateException(String.format(Lang.as("客户订单 %s 已存在其它已生效销售订单 %s，不允许生效！"), cusOrdNo, ds.getString("TBNo_")));
    }

    /**
     * Builds a one-line document of type RA through the TAppTranFY service, in CNY at rate 1, for
     * the given company and amount, then confirms it with a second call. Either call throws if the
     * service fails.
     */
    private void appendToRA(String odNo, FastDate tbDate, String cusCode, double amount, String subject) throws DataException {
        var dataIn = new DataSet();
        var headIn = dataIn.head();
        headIn.setValue("TB_", TBType.RA.name());
        headIn.setValue("DueDate_", tbDate);
        headIn.setValue("DeptCode_", cusCode);
        headIn.setValue("SalesCode_", this.getUserCode());
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Status_", TBStatusEnum.未生效);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("Final_", false);
        headIn.setValue("IsBE_", false);
        headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1020());
        headIn.setValue("AccName_", Lang.as("营业费用-主营业务外支出"));
        headIn.setValue("OriAmount_", amount);
        headIn.setValue("Remark_", subject);
        headIn.setValue("ODNo_", odNo);

        dataIn.append();
        dataIn.setValue("It_", 1);
        dataIn.setValue("OriAmount_", amount);
        dataIn.setValue("Subject_", subject);
        dataIn.setValue("Final_", false);
        String tbNo = FinanceServices.TAppTranFY.append.callLocal(this, dataIn)
                .getHeadOutElseThrow()
                .getString("TBNo_");
        // 生效
        FinanceServices.TAppTranFY.update_status.callLocal(this,
                DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效)
        ).isOkElseThrow();
    }

    /**
     * Saves a one-line receivable for the customer in CNY at rate 1, marked as offset, then
     * confirms it. The customer short name falls back to the code when the customer is not found.
     */
    private void appendToAR(String odNo, FastDate tbDate, String cusCode, String bankName, double amount, String subject) throws DataException {
        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        var dataIn = new DataSet();
        var headIn = dataIn.head();
        headIn.setValue("IsBE_", false);
        headIn.setValue("ObjCode_", cusCode);
        headIn.setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        headIn.setValue("BankName_", bankName);
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", tbDate);
        headIn.setValue("OriAmount_", amount);
        headIn.setValue("Amount_", amount);
        headIn.setValue("SalesCode_", this.getUserCode());
        headIn.setValue("Subject_", subject);
        headIn.setValue("Final_", false);
        headIn.setValue("Offset_", true);
        headIn.setValue("OffsetStatus_", true);
        headIn.setValue("ODNo_", odNo);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("ExRate_", 1);
        // Only the collected-on-behalf receivable copies its subject into Remark_.
        if (bankName.equals("代收账户")) {
            headIn.setValue("Remark_", subject);
        }

        dataIn.append();
        dataIn.setValue("Amount_", amount);
        dataIn.setValue("It_", 1);
        dataIn.setValue("Subject_", subject);
        String tbNo = FinanceServices.TAppTranAR.save.callLocal(this, dataIn)
                .getHeadOutElseThrow()
                .getString("TBNo_");
        // 生效
        FinanceServices.TAppTranAR.update_status.callLocal(this,
                DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效)
        ).isOkElseThrow();
    }

    // 检查管理编号是否在存在于业务员生效后的本单或其它单据中
    private String existsManageNo(String manageNo, String TBNo) {
        // Voided orders (Status_ -1) don't count; the order being confirmed is excluded by number.
        var ds = new MysqlQuery(this);
        ds.add("select TBNo_ from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_<>'%s' and ManageNo_='%s' and Status_>-1",
                this.getCorpNo(), escapeSql(TBNo), escapeSql(manageNo));
        ds.setMaximum(1);
        ds.open();
        return ds.eof() ? "" : ds.getString("TBNo_");
    }


    // 将本单的内容与客户采购单进行相互验证，如果单据一致，则标记其为已接收
    private void UpdateSupPur1(MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws CusNotFindException, WorkingException, DataValidateException {
        // Only customer order numbers beginning with DA but not "DA-" refer to a purchase order in
        // the customer's company; all others return at once.
        String CusCode = cdsTranH.getString("CusCode_");
        String CusPurNo = cdsTranH.getString("CusOrdNo_");
        if ("".equals(CusPurNo) || CusPurNo.startsWith("DA-"))
            return;
        if (!CusPurNo.startsWith(TBType.DA.name())) {
            return;
        }

        // The purchase order lives in the customer's own company, found from the customer code.
        String CusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, CusCode);

        MysqlQuery cdsPurH = new MysqlQuery(this);
        MysqlQuery cdsPurB = new MysqlQuery(this);
        cdsPurH.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1",
                "PurH", escapeSql(CusVineCorp), escapeSql(CusPurNo));
        cdsPurH.open();
        // A missing final purchase header means the customer cancelled it, and confirmation is
        // stopped.
        if (cdsPurH.eof()) {
            throw new DataValidateException(String.format(Lang.as("客户已将其订单号为 %s 的单据取消，请及时与客户联系！"), CusPurNo));
        }

        cdsPurB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1",
                "PurB", escapeSql(CusVineCorp), escapeSql(CusPurNo));
        cdsPurB.open();
        StringBuilder msg1 = new StringBuilder();
        StringBuilder msg2 = new StringBuilder();
        // Each final purchase line is matched to the order line with the same CusPurNo_ and
        // CusPurIt_. Price and quantity differences are collected rather than thrown at once, so
        // one message lists all of them.
        while (cdsPurB.fetch()) {
            cdsPurB.edit();
            if (cdsTranB.locate("CusPurNo_;CusPurIt_", cdsPurB.getString("TBNo_"), cdsPurB.getInt("It_"))) {
                if (cdsPurB.getDouble("OriUP_") != cdsTranB.getDouble("OriUP_"))
                    msg1.append(String.format(Lang.as("单号 %s 序 %s 单价 %s 与下游采购单 %s 序 %s 单价 %s 不一致，不允许生效！"),
                            cdsTranB.getString("TBNo_"), cdsTranB.getString("It_"), cdsTranB.getDouble("OriUP_"),
                            cdsPurB.getString("TBNo_"), cdsPurB.getString("It_"), cdsPurB.getDouble("OriUP_"))).append("<br/>");
                if (cdsPurB.getDouble("Num_") != cdsTranB.getDouble("Num_"))
                    msg2.append(String.format(Lang.as("单号 %s 序 %s 数量 %s 与下游采购单 %s 序 %s 数量 %s 不一致，不允许生效！"),
                            cdsTranB.getString("TBNo_"), cdsTranB.getString("It_"), cdsTranB.getDouble("Num_"),
                            cdsPurB.getString("TBNo_"), cdsPurB.getString("It_"), cdsPurB.getDouble("Num_"))).append("<br/>");
            }

            // 数据无论是否符合，只要已生效，就认为已经查看过，不重复提示了
            cdsPurB.setValue("SupAccept_", TSupAcceptValue.savAccept.ordinal());
            // Every purchase line is marked accepted whether or not it matched, before the
            // mismatch check below.
            cdsPurB.post();
        }
        // Any mismatch throws here, before the purchase header is marked and before the outer
        // commit.
        if (!"".equals(msg1.toString()) || !"".equals(msg2.toString()))
            throw new DataValidateException(msg1.toString() + msg2.toString());

        // IsReturn_ on the customer's header records that this order has received it.
        cdsPurH.edit();
        cdsPurH.setValue("IsReturn_", true);
        cdsPurH.post();

        //上传日志
        String tempStr = String.format(Lang.as("%s 已接收  %s 客户 %s订单"), this.getUserCode(), CusVineCorp, CusPurNo);
        HistoryLevel.Month3.append(this, tempStr);
    }

    // 修改来源订单明细的计划状态
    private void updatePlanStatus(String ordNo, int ordIt) {
        // Finds the exact source order line by company, number and item; when none is found,
        // nothing changes.
        var f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", ordNo);
        f.byField("It_", ordIt);
        f.add("select * from %s", "OrdB");
        var ds = f.open();
        if (!ds.eof()) {
            ds.edit();
            // MK单生效不能修改Status_，改为PlanStatus_
            ds.setValue("PlanStatus_", 3);
            ds.post();
        }
    }

    // 修复支付方式金额
    private void repairPayInfo(MysqlQuery cdsTranH) throws DataValidateException {
        // 主数据处理，调整金额
        switch (cdsTranH.getInt("PayType_")) {
            // Pay type 0 clears all split amounts and the collecting company, so no receivable
            // documents are made for it later.
            case 0: // 现结
                cdsTranH.setValue("FastCorpNo_", "");
                cdsTranH.setValue("CashAmount_", 0.0);
                cdsTranH.setValue("BankAmount_", 0.0);
                cdsTranH.setValue("FastAmount_", 0.0);
                break;
            case 1: // 代收
                // Pay type 1 needs a collecting company only when a collected amount is set.
                if (cdsTranH.getDouble("FastAmount_") != 0 && cdsTranH.getString("FastCorpNo_").length() == 0) {
                    throw new DataValidateException(Lang.as("代收公司栏位不允许为空！"));
                }
                break;
            case 2: // 账期
                // Pay type 2 always needs a collecting company and clears the cash part.
                if ("".equals(cdsTranH.getString("FastCorpNo_"))) {
                    throw new DataValidateException(Lang.as("代收公司栏位不允许为空！"));
                }
                cdsTranH.setValue("CashAmount_", 0.0);
                break;
            default:
                break;
        }
    }

    // 打开单据资料表清单
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException {
        // clear drops any earlier SQL from the query before the new text is added.
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "OrdH", this.getCorpNo(), escapeSql(ATBNo));
        cdsTranH.open();
        // An order number that does not exist for this company fails here, before any
        // lock-dependent work.
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }

        cdsTranB.clear();
        // The inner join adds PartSource_ and Audit_ from PartInfo and leaves out lines whose part
        // has no PartInfo row in the same company.
        cdsTranB.add("select b.*,pi.PartSource_,pi.Audit_ from %s b", "OrdB");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTranB.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", escapeSql(cdsTranH.getString("CorpNo_")), escapeSql(ATBNo));
        cdsTranB.open();
    }

    /**
     * Doubles single quotes and backslashes for the quoted SQL literals built here, so O'Neil
     * becomes O''Neil; null becomes "".
     */
    private static String escapeSql(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Optional plugin for OD confirmation. execute_verifyData checks header and lines once before
     * the workflow decision, and execute_verifyBody is called for each line in place of the zero
     * unit price check.
     */
    public interface Plugin_TAppTranOD_updateStatus1_execute extends Plugin {

        void execute_verifyData(IHandle handle, DataSet cdsTranH, DataSet cdsTranB) throws DataValidateException;

        void execute_verifyBody(MysqlQuery cdsTranB, int it) throws DataValidateException;
    }
}
