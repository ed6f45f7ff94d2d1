/*
 * Reverts an effective sales order (OD) or production order (MK) to the draft state (Status_ 0)
 * and undoes what making it effective caused. execute takes a Redis lock on the order number and
 * opens a transaction. It loads the header and detail rows through OpenTranDetail, then runs a
 * chain of check helpers, each of which throws to abort. It then clears Final_ on every detail,
 * posts negative MRP quantities through an UpdateManager, restores shipment, coupon, customer
 * purchase and receivable/payable state, and resets the header. Only after the commit does it
 * queue an order-change event and, for MK numbers, sync the plugin and delete make plans.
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
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.ord.entity.Ordsupplyb;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.TSupAcceptValue;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableBusinessTemplate;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.make.service.CallCreateMakePlan;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.ord.forms.coupon.ICoupon;
import site.diteng.common.ord.queue.QueueChangeOrd;
import site.diteng.common.ord.queue.data.ChangeOrdEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;

/**
 * Prototype scope gives each bean lookup its own instance, and execute copies the caller's session
 * into it before any query runs.
 */
@Scope("prototype")
@Component
public class TAppTranOD_updateStatus0 extends Handle implements IService {

    /**
     * Used only by updateSupPur0 to format amounts when the FrmCurrencyRate menu is ordered.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Expects dataIn.head() to carry TBNo_, and optionally isSplit, SyncERPToVine and the flags
     * read by DitengCommon.isAsync. It returns a state-1 DataSet whose head holds the order's
     * CusCode_.
     */
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        super.setSession(handle.getSession());

        DataRow headIn = dataIn.head();
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = headIn.getString("TBNo_");
        DataSet dataSet = new DataSet();
        // The lock key joins corp and order number, e.g. corp C1 and order OD001 give "C1.OD001",
        // so two reverts of the same order cannot overlap.
        String lockKey = String.join(".", getCorpNo(), tbNo);
        // Both resources close when the block ends; any exception thrown before tx.commit() leaves
        // the commit unreached, so none of the edits below are committed.
        try (Locker lock = new Locker(OrdHeadEntity.class.getSimpleName(), lockKey);
             Transaction tx = new Transaction(this)) {
            // 1.单据编号是否锁定中
            if (!lock.requestLock("advanceRollback", 3000))
                throw new WorkingException("网络异常，请重新操作");

            // 打开单据
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);
            // The header's TB_ decides the order type; ofElseThrow rejects an unknown type before
            // any check runs.
            String tbName = TBType.ofElseThrow(cdsTranH.getString("TB_")).title();
            TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
            Optional<Plugin_TAppTranOD_updateStatus0_execute> plugins = PluginFactory.getPlugin(this, Plugin_TAppTranOD_updateStatus0_execute.class);
            // The verify plugin is consulted only for OD orders, and it can veto the revert by
            // throwing.
            if (plugins.isPresent() && TBType.OD.equals(tb)) {
                plugins.get().execute_verify(handle, cdsTranH, cdsTranB);
            }
            // Orders whose ManageNo_ starts with "OW" were generated from another document, so
            // only an async call may revert them.
            if (cdsTranH.getString("ManageNo_").startsWith("OW") && !DitengCommon.isAsync(this, headIn)) {
                throw new DataValidateException(String.format(Lang.as("该销售订单不是手动创建，无法撤销，请先撤销原始单据【%s】！"), cdsTranH.getString("ManageNo_")));
            }
            // When workflow is enabled for OD, the flow status is updated before the permission
            // and status checks, inside the same transaction.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.OD.name()))
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled)
                WorkflowConfig.updateFlowStatus(this, tbNo);
            // 判断权限
            PassportRecord ps = new PassportRecord(this, TBType.OD.name().equals(tb.name()) ? "sell.order.wholesale" : "make.plan.manage");
            // stopRun throws only when both conditions hold: the user lacks the cancel right
            // (sell.order.wholesale for OD, make.plan.manage otherwise) and the call is not async.
            DataValidateException.stopRun(String.format(Lang.as("您没有%s撤销权限，不允许撤销单据！"), TBType.OD.name().equals(tb.name()) ? Lang.as("销售订单") : Lang.as("生产订单")), !ps.isCancel() && !DitengCommon.isAsync(this, headIn));
            // Status_ 0 means the order is already a draft, and -1 means it is voided; both stop
            // the revert.
            if (cdsTranH.getInt("Status_") == 0)
                throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
            if (cdsTranH.getInt("Status_") == -1)
                throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                        cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
            // The order of checks matters only for which message the user sees. Every check runs
            // before any row is edited.
            checkFinalBC(tbNo);
            //检查是否已进行派工，如是，不允许撤销
            if (checkProPlan(cdsTranB.getString("TBNo_")))
                throw new DataValidateException(Lang.as("该订单已进行派工，不允许撤销"));
            // 检测是否已存在有效的采购单
            String daNo = checkDA(cdsTranB.getString("TBNo_"));
            // checkDA returns "" when no purchase line references the order; otherwise it returns
            // the first purchase number found, which is shown in the message.
            if (!Utils.isEmpty(daNo))
                throw new DataValidateException(Lang.as("该订单已存在转采购订单的明细，不允许撤销，采购单号") + daNo);
            // Batch requisitions, work reports and completion receipts are checked only for
            // production orders.
            if (tb.name().equals(TBType.MK.name())) {
                checkExistsNA(cdsTranH.getString("TBNo_"));
                checkExistsOPAD(cdsTranH.getString("TBNo_"));
            }
            // 判断是否集团单据
            if (!headIn.hasValue("SyncERPToVine") && cdsTranH.getBoolean("InVine_"))
                throw new DataValidateException(Lang.as("此单据由ERP集团抛单同步至系统，不允许撤销！"));
            // 判断该销售单是否已经被别的订货单绑定，如绑定则必须先删除绑定关系
            BuildQuery f = new BuildQuery(this);
            // Looks for an effective sales line (Final_=1) with a non-zero quantity that still
            // references this order; one row is enough to refuse.
            f.byField("CorpNo_", getCorpNo());
            f.byField("OrdNo_", tbNo);
            f.byParam("Final_=1 and Num_<>0");
            f.setMaximum(1);
            f.add("select TBNo_ ");
            f.add("from %s ", "TranB1B");
            f.open();
            if (!f.dataSet().eof())
                throw new DataValidateException(String.format(
                        Lang.as("该订购单%s: 已存在销售单[%s],不允许撤消！"), tbNo,
                        f.dataSet().getString("TBNo_")));
            // 库存变化处理
            UpdateManager um = new UpdateManager(this);
            // The stock book is posted in the month of the order date, not the current month.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            // 处理生产单关联单据与需求明细
            deleteMakeListB(um, cdsTranH.getString("TBNo_"), cdsTranH.getString("TB_"));
            // Each detail row is recorded in dataSet as TBNo_/It_; deleteMakePlan receives that
            // set after commit.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                dataSet.append().setValue("TBNo_", tbNo) // 取消订单
                        .setValue("It_", cdsTranB.getInt("It_")); // 对应编号
                // Final_ is cleared before the per-row checks. If a later check throws, this edit
                // is discarded along with the uncommitted transaction.
                cdsTranB.edit();
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
                // 判断是否有已转生产单，如有则不能做废
                if (cdsTranH.getString("TB_").equals(TBType.OD.name()) && !headIn.getBoolean("isSplit")) {
                    if (cdsTranB.getDouble("MakeNum_") > 0)
                        throw new DataValidateException(Lang.as("该订单已生成生产计划不允许撤销"));
                    if (!"".equals(cdsTranB.getString("MKNos_")))
                        throw new DataValidateException(String.format(Lang.as("序 %s 已转生产单，不允许撤销！"), cdsTranB.getString("It_")));
                }
                // 判断是否已经结案
                if (cdsTranB.getInt("Finish_") > 1)
                    throw new DataValidateException(Lang.as("该订单已经结案不允许撤销"));
                // 记录MRP
                if (TBType.OD.name().equals(cdsTranH.getString("TB_")) && !cdsTranB.getBoolean("MRPDisable_")) {
                    MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setOrdNum(cdsTranB.getDouble("Num_") * -1);
                }

                // 当有出货单存在时，则需要修正出货单中的已收货量
                if (!Utils.isEmpty(cdsTranB.getString("CCNo_"))) {
                    EntityOne.open(
                                    this,
                                    Ordsupplyb.class,
                                    cdsTranB.getString("CCNo_"),
                                    String.valueOf(cdsTranB.getInt("CCIt_")))
                            .update(item -> item
                                    .setFinishNum_(item.getFinishNum_() - cdsTranB.getDouble("Num_")));
                }

                // 优惠券状态回撤->取消已使用的优惠券使用状态
                if ("{09}".equals(cdsTranB.getString("PartCode_")) && !Utils.isEmpty(cdsTranB.getString("CouponCode_"))) {
                    // CouponCode_ holds comma-separated items of the form code`it, e.g.
                    // "C1`3,C2`1" yields coupon C1 entry 3 and coupon C2 entry 1.
                    String[] items = cdsTranB.getString("CouponCode_").split(",");
                    for (String item : items) {
                        String couponCode = item.split("`")[0];
                        String couponIt = item.split("`")[1];
                        String couponClass = getCouponClass(couponCode);
                        // Coupons with no t_coupon_h row get an empty class and are skipped. The
                        // others are handled by the bean named by Class_, which sets the entry
                        // status to 0 and merges the item back.
                        if (!Utils.isEmpty(couponClass)) {
                            ICoupon obj = Application.getBean(this, couponClass);
                            obj.updateStatus(couponCode, Integer.parseInt(couponIt), 0);
                            obj.mergeCoupon(item);
                        }
                    }
                }
            }

            // Applies every MRP entry queued above and by deleteMakeListB, together with the stock
            // total book, in one pass.
            um.execute();

            // 写入单据状态
            cdsTranH.edit();
            // Final_, SyncStatus_ and the update audit fields are reset together with Status_, so
            // the header reads as an unsynchronized draft.
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("SyncStatus_", 0);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // The receivable and payable cancellation runs only for these two corp codes.
            if ("181013".equals(getCorpNo()) || "201002".equals(getCorpNo()))
                cancelARRA(tbNo);

            // 修正来源订单已转实际为0
            updateSupPur0(cdsTranH, cdsTranB);

            // 互联网版逻辑，自动更新商城订单的状态为0
            if (EnableBusinessTemplate.isOn(this)) {
                // The mall order is reopened only when the header has a TemplateNo_ and a
                // non-empty OrderNo_.
                if (cdsTranH.current().hasValue("TemplateNo_") && Utils.isNotEmpty(cdsTranH.getString("OrderNo_"))) {
                    DataRow businessRow = new DataRow()
                            .setValue("orderNo", cdsTranH.getString("OrderNo_"))
                            .setValue("final", false);
                    SpringBean.get(SvrBusinessOrder.class).updateFinal(this, businessRow);
                }
            }

            // 撤销ERP订单
            SyncERP sync = new SyncERP(this);
            // The upload payload carries the header values as its head and all detail rows as its
            // body.
            DataSet ds = new DataSet();
            ds.head().copyValues(cdsTranH.current());
            ds.appendDataSet(cdsTranB);
            sync.upload(dataIn, "TranOD", ds);

            String tempStr =
                    String.format(Lang.as("%s 撤消了已生效的%s %s"), this.getSession().getUserName(), tbName,
                            tbNo);
            HistoryLevel.Year1.append(this, tempStr);
            // The queue event is sent only after the commit. A failure before that point therefore
            // emits no order-change count.
            tx.commit();
            if (tb.name().equals(TBType.OD.name())) {
                SpringBean.get(QueueChangeOrd.class).appendToLocal(this, new ChangeOrdEntity().setNum(-1D));
            }
        }

        // 只有生产订单操作时删除完毕之后 需要减掉u9中的数量
        if (tbNo.startsWith(TBType.MK.name())) {
            Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9(this, tbNo, 0);
            }

            // 删除生产计划单
            CallCreateMakePlan bean = SpringBean.get(CallCreateMakePlan.class);
            DataSet callIn = dataSet;
            bean.deleteMakePlan(handle, callIn);
        }

        // cdsTranH is still open after the try block, so the customer code comes from the posted
        // header.
        DataSet data = new DataSet();
        data.head().setValue("CusCode_", cdsTranH.getString("CusCode_"));
        return data.setState(1);
    }

    /**
     * 检查生产订单是否存在有效的批次申购单
     */
    private void checkExistsNA(String tbNo) throws DataException {
        // Any effective (final_=1) batch requisition line whose mk_no_ is this production order
        // blocks the revert.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select tb_no_ from %s", "tran_na_b");
        ds.add("where corp_no_='%s' and mk_no_='%s' and final_=1", getCorpNo(), tbNo);
        ds.setMaximum(1);
        ds.openReadonly();
        if (!ds.eof()) {
            throw new DataQueryException("此生产订单 %s 存在有效的批次申购单 %s，不允许撤销！", tbNo, ds.getString("tb_no_"));
        }
    }

    /**
     * Returns "" when the coupon code has no row, which the caller treats as "skip this coupon".
     */
    private String getCouponClass(String couponCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Class_ from %s", "t_coupon_h");
        ds.add("where CorpNo_='%s' and Code_='%s'", getCorpNo(), couponCode);
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("Class_");
    }

    // 需要撤销对应的应收单
    private void cancelARRA(String tbNo) throws DataValidateException {
        // Each effective AR receivable tied to the order is first set to not effective and then to
        // voided. Any failed call throws its message and aborts the whole revert.
        MysqlQuery dsAR = new MysqlQuery(this);
        dsAR.add("select TBNo_ from %s", "ARCashH");
        SqlWhere whereAR = dsAR.addWhere();
        whereAR.eq("CorpNo_", getCorpNo());
        whereAR.eq("TB_", "AR");
        whereAR.eq("ODNo_", tbNo);
        whereAR.eq("Final_", 1);
        whereAR.build();
        dsAR.open();
        while (dsAR.fetch()) {
            String arNo = dsAR.getString("TBNo_");
            // 先改为未生效
            ServiceSign svr1 = FinanceServices.TAppTranAR.update_status.callLocal(this,
                    DataRow.of("TBNo_", arNo, "Status_", TBStatusEnum.未生效));
            if (svr1.isFail())
                throw new DataValidateException(svr1.dataOut().message());

            ServiceSign svr2 = FinanceServices.TAppTranAR.update_status.callLocal(this,
                    DataRow.of("TBNo_", arNo, "Status_", TBStatusEnum.已作废));
            if (svr2.isFail())
                throw new DataValidateException(svr2.dataOut().message());
        }
        // 当有应付单时，同时一并撤销
        MysqlQuery dsRA = new MysqlQuery(this);
        // RA payables in APDeptH get the same two-step not-effective-then-voided treatment through
        // the TAppTranFY service.
        dsRA.add("select TBNo_ from %s", "APDeptH");
        SqlWhere whereRA = dsRA.addWhere();
        whereRA.eq("CorpNo_", getCorpNo());
        whereRA.eq("TB_", "RA");
        whereRA.eq("ODNo_", tbNo);
        whereRA.eq("Final_", 1);
        whereRA.build();
        dsRA.open();
        while (dsRA.fetch()) {
            String raNo = dsRA.getString("TBNo_");
            // 先改为未生效
            ServiceSign svr1 = FinanceServices.TAppTranFY.update_status.callLocal(this,
                    DataRow.of("TBNo_", raNo, "Status_", TBStatusEnum.未生效));
            if (svr1.isFail())
                throw new DataValidateException(svr1.dataOut().message());

            ServiceSign svr2 = FinanceServices.TAppTranFY.update_status.callLocal(this,
                    DataRow.of("TBNo_", raNo, "Status_", TBStatusEnum.已作废));
            if (svr2.isFail())
                throw new DataValidateException(svr2.dataOut().message());
        }
    }

    // 校验是否存在生产报工单以及完工入库单
    private void checkExistsOPAD(String ordNo) throws DataValidateException {
        // A work report line counts when its header is not voided (Status_>-1); only the first
        // match is read, and its number is shown.
        MysqlQuery dsOP = new MysqlQuery(this);
        dsOP.setMaximum(1);
        dsOP.add("select b.* from %s b", "ProDayB");
        dsOP.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        dsOP.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and h.Status_>-1 ", getCorpNo(), ordNo);
        dsOP.open();
        if (!dsOP.eof()) {
            throw new DataValidateException(String.format(Lang.as("该订单 %s 已存在生产报工单 %s，不允许撤销！"), ordNo, dsOP.getString("TBNo_")));
        }
        // Completion receipts are TranC2 documents of type AD; voided ones are ignored.
        MysqlQuery dsAD = new MysqlQuery(this);
        dsAD.setMaximum(1);
        dsAD.add("select b.* from %s b", "TranC2B");
        dsAD.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranC2H");
        dsAD.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and h.Status_>-1 and h.TB_='AD' ", getCorpNo(), ordNo);
        dsAD.open();
        if (!dsAD.eof()) {
            throw new DataValidateException(String.format(Lang.as("该订单 %s 已存在完工入库单 %s，不允许撤销！"), ordNo, dsAD.getString("TBNo_")));
        }
    }

    /**
     * 打开订单明细
     *
     * @throws TBNoNotFindException 当单据编号不存在时，抛出单据编号无效的异常。
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException {
        // Both queries are cleared first, so they can be reused with fresh SQL. The header must
        // exist, or TBNoNotFindException is thrown.
        cdsTranH.clear();
        cdsTranH.add("select * from %s", "OrdH");
        SqlWhere whereH = cdsTranH.addWhere();
        whereH.eq("CorpNo_", this.getCorpNo());
        whereH.eq("TBNo_", ATBNo);
        whereH.build();
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(ATBNo);

        cdsTranB.clear();
        cdsTranB.add("select * from %s", "OrdB");
        SqlWhere whereB = cdsTranB.addWhere();
        // The detail filter reuses the header's own CorpNo_, which equals the session corp because
        // of the header filter above.
        whereB.eq("CorpNo_", cdsTranH.getString("CorpNo_"));
        whereB.eq("TBNo_", ATBNo);
        whereB.build();
        cdsTranB.open();
    }

    /**
     * 检测是否存在转销售未作废草稿单，订单是否作废以及结案不检测，有可能自动结案，这时不能撒销订单
     *
     * @param ordNo 单据编号
     * @throws DataValidateException 未作废草稿单存在时抛出异常
     */
    private void checkFinalBC(String ordNo) throws DataValidateException {
        BuildQuery f = new BuildQuery(this);
        f.setMaximum(1);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.OrdNo_", ordNo);
        // Matches draft sales documents (header Status_ 0, not final) that still hold lines for
        // this order; the first one found is named in the message.
        f.byParam("b.Final_=0 and h.Status_=0 and h.Final_=0");
        f.add("select b.TBNo_ from %s b", "TranB1B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            throw new DataValidateException(String.format(Lang.as("如要撤销销售订单,请先将已生成的草稿销售单 %s 作废！"), ds.getString("TBNo_")));
        }
    }

    /**
     * 判断订单是否进行了派工
     */
    private boolean checkProPlan(String tbNo) {
        // Any WorkPlan row whose OrdNo_ is this order counts as dispatched.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("OrdNo_", tbNo);
        f.add("select * from %s ", "WorkPlan");
        f.open();
        f.setMaximum(1);
        return !f.dataSet().eof();
    }

    private String checkDA(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_ from %s b", "PurB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", this.getCorpNo());
        where.eq("b.ODNo_", tbNo);
        where.gt("h.Status_", -1);
        where.build();
        ds.setMaximum(1);
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("TBNo_");
    }

    /**
     * 修正来源订单已转实际为0
     */
    private void updateSupPur0(MysqlQuery cdsTranH, MysqlQuery cdsTranB)
            throws CusNotFindException, WorkingException, DataValidateException {
        String CusCode = cdsTranH.getString("CusCode_"); // 销售单主表客户
        String CusPurNo = cdsTranH.getString("CusOrdNo_"); // 销售单主表客户的采购单号或订单号
        // Continues only for a customer order number that starts with "DA" but not "DA-", e.g.
        // "DA2301" continues while "DA-1" and "SO1" return.
        if (("".equals(CusPurNo)) || CusPurNo.startsWith("DA-")) { // 订单单身客户的采购单号或订单号
            return;
        }
        if (!CusPurNo.startsWith(TBType.DA.name())) { // DA
            return;
        }
        // The customer's purchase order lives under the customer's group corp code, so the PurH
        // and PurB queries below use that corp instead of the session corp.
        String CusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, CusCode); // 获取客户所属集团公司赛普代码
        MysqlQuery cdsPurH = new MysqlQuery(this);
        MysqlQuery cdsPurB = new MysqlQuery(this);
        cdsPurH.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "PurH", CusVineCorp, CusPurNo);
        cdsPurH.open();
        // A missing effective purchase header means the customer has cancelled it, and the revert
        // stops with a request to contact the customer.
        if (cdsPurH.eof())
            throw new DataValidateException(String.format(Lang.as("客户已将其订单号为 %s 的单据取消，请及时与客户联系！"), CusPurNo));
        cdsPurB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "PurB", CusVineCorp, CusPurNo);
        cdsPurB.open();
        double total = 0;
        cdsPurB.first();
        while (!cdsPurB.eof()) {
            // Lines the supplier appended (savAppend) are deleted, and any order line pointing to
            // them has CusPurIt_ reset to 0. delete moves the cursor, so only the else branch
            // calls next().
            if (cdsPurB.getInt("SupAccept_") == TSupAcceptValue.savAppend.ordinal()) {
                if (cdsTranB.locate("CusPurNo_;CusPurIt_", cdsPurB.getString("TBNo_"),
                        cdsPurB.getInt("It_"))) {
                    cdsTranB.edit();
                    cdsTranB.setValue("CusPurIt_", 0);
                    cdsTranB.post();
                }
                cdsPurB.delete();
            } else {
                cdsPurB.edit();
                cdsPurB.setValue("SupAccept_", 0);
                cdsPurB.setValue("Finish_", 0);
                cdsPurB.post();
                // The total covers only the surviving lines, e.g. 40 + 60 gives 100.
                total += cdsPurB.getDouble("OriAmount_");
                cdsPurB.next();
            }
        }
        cdsPurH.edit();
        cdsPurH.setValue("IsReturn_", false);
        // 以单据主表的货币为准
        if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            cdsPurH.setValue("Amount_", total);
            cdsPurH.setValue("TOriAmount_", total);
        } else {
            cdsPurH.setValue("Amount_",
                    currencyRate.formatAmount(this, cdsPurH.getString("Currency_"), total));
            cdsPurH.setValue("TOriAmount_",
                    currencyRate.formatAmount(this,
                            currencyRate.getDefaultCurrency(this),
                            total * cdsPurH.getDouble("ExRate_")));
        }
        cdsPurH.post();
    }

    /**
     * 处理生产单
     */
    private void deleteMakeListB(UpdateManager um, String ordNo, String tb) throws DataValidateException {
        // Only production orders check for dependents. The MakeNo_ LIKE '%ordNo%' filter is a
        // substring match, so any MakeNo_ containing the order number is caught.
        if (tb.equals(TBType.MK.name())) {
            StringBuilder msg = new StringBuilder(Lang.as("该生产订单已生成如下单据，请先将其作废再撤销该订单："));
            DataSet dataSet = new DataSet();
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select TBNo_ from %s", "PurH");
            ds.add("where CorpNo_='%s' and MakeNo_ like '%%%s%%' and Status_>-1", getCorpNo(), ordNo);
            ds.open();
            dataSet.appendDataSet(ds);
            ds.clear();
            ds.add("select TBNo_ from %s", "OrdH");
            ds.add("where CorpNo_='%s' and MakeNo_ like '%%%s%%' and TB_='%s' and Status_>-1", getCorpNo(),
                    ordNo, TBType.MK.name());
            ds.open();
            dataSet.appendDataSet(ds);
            while (dataSet.fetch()) {
                String tbNo = dataSet.getString("TBNo_");
                // DA numbers link to the purchase form and the rest link to the production form;
                // the links are concatenated into the HTML error message.
                if (tbNo.startsWith(TBType.DA.name()))
                    msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                else
                    msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
            }
            dataSet.first();
            if (!dataSet.eof()) {
                throw new DataValidateException(msg.toString());
            }
        }
        // 写入需求单身
        String cwCode = DefaultCWCode.getString(this);
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("OrdNo_", ordNo);
        f.add("select * from %s ", "MakeListB");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            //如明细没有完成,则记录还原
            if (ds.getInt("Finish_") == 0) {
                MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(ds.getString("PartCode_"));
                data.setCwCode(cwCode);
                data.setPlanNum((ds.getDouble("NeedNum_") - ds.getDouble("TakeNum_")) * -1);
            }
            ds.delete();
        }
    }

    /**
     * Hook run only for OD orders, before the other checks. It receives the loaded header and
     * details and may throw DataValidateException to stop the revert.
     */
    public interface Plugin_TAppTranOD_updateStatus0_execute extends Plugin {
        public void execute_verify(IHandle handle, DataSet tranH, DataSet tranB) throws DataValidateException;
    }
}
