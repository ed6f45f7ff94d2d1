package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.UserAccreditVirautl;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.RecognitionIncome;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ar.queue.QueueCancelAR;
import site.diteng.common.ar.queue.QueueCancelCR;
import site.diteng.common.ar.queue.QueueCancelHistoryCR;
import site.diteng.common.ar.queue.QueueCreateAR;
import site.diteng.common.ar.queue.QueueCreateCR;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * Prototype scope gives each call its own instance, because the service keeps per-request dataIn
 * and dataOut state.
 */
@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    private static Logger log = LoggerFactory.getLogger(TAppTranBE.class);

    @Autowired
    private OurInfoList ourInfoList;

    @Autowired
    private UserList userList;

    @Autowired
    private TradeTools tradeTools;

    /**
     * Append and modify check the retail-out right, then hand the saving work to TranBESave.
     */
    public boolean append() throws DataValidateException, CusNotFindException, PartNotFindException, WorkingException {
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "insert")) {
            return fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "append"));
        }

        TranBESave tool = new TranBESave(this);
        return tool.append();
    }

    public boolean modify() throws TBNoNotFindException, DataValidateException, CusNotFindException, WorkingException {
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "update")) {
            return fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "modify"));
        }

        TranBESave tool = new TranBESave(this);
        return tool.modify();
    }

    public boolean download() throws TBNoNotFindException, WorkingException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        // 打开单据数据
        String tbNo = headIn.getString("TBNo_");
        // The bill number is required, because OpenTranDetail needs it to find the head and its
        // lines.
        if (Utils.isEmpty(tbNo)) {
            throw new WorkingException(Lang.as("单号为空，请重新进入单据！"));
        }

        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        this.dataOut().head().copyValues(cdsTranH.current());
        String cardNo = cdsTranH.getString("CardNo_");
        // An empty card number skips the member lookup; a card number that does not match a stored
        // card also leaves the member fields unset.
        if (!"".equals(cardNo)) {
            VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, cardNo).orElse(null);
            if (vipcard != null) {
                this.dataOut().head().setValue("VipCardInfo_", vipcard.getName_() + "," + vipcard.getPhone_());
                this.dataOut().head().setValue("VipName_", vipcard.getName_());
                this.dataOut().head().setValue("VipPhone_", vipcard.getPhone_());
                this.dataOut().head().setValue("Discount_", vipcard.getDiscount_());
                this.dataOut().head().setValue("IntegralRate_", vipcard.getIntegralRate_());
                this.dataOut().head().setValue("Exchange_", vipcard.getExchange_());
                this.dataOut().head().setValue("DisAcountType_", vipcard.getDisAcountType_());
                this.dataOut().head().setValue("Values_", vipcard.getValues_());
                this.dataOut().head().setValue("UseValues_", vipcard.getUseValues_());
            }
        }

        ServiceSign getDefVipCardSvr = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
        if (getDefVipCardSvr.isFail()) {
            this.dataOut().setMessage(getDefVipCardSvr.message());
            return false;
        }

        DataSet dataOut = getDefVipCardSvr.dataOut();
        String defVipCard = dataOut.head().getString("CardNo_");
        // isNotDefVip is true when the bill's card differs from the corporation's default card,
        // which the client uses to tell a real member sale from a walk-in sale.
        dataOut().head().setValue("isNotDefVip", !cardNo.equals(defVipCard));

        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // A customer code with no cached record falls back to the code itself as the display name.
        this.dataOut().head().setValue("CusName_",
                cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
        this.dataOut().head().setValue("RecName_",
                cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("RecCode_")));
        this.dataOut().head().setValue("FastName_",
                cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("FastCorpNo_")));

        String salesCode = cdsTranH.getString("SalesCode_");
        this.dataOut().head().setValue("SalesName_", userList.getName(salesCode));

        String appUser = cdsTranH.getString("AppUser_");
        this.dataOut().head().setValue("AppName", userList.getName(appUser));

        String updateUser = cdsTranH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", userList.getName(updateUser));

        // 处理表身
        this.dataOut().fields().add("IsFree_");
        this.dataOut().appendDataSet(cdsTranB);
        this.dataOut().first();
        double totalAmount = 0;
        while (this.dataOut().fetch()) {
            // When Num1_ is missing, it is derived from Num_ / Rate1_ rounded to 3 decimals, e.g.
            // Num_ 10 with Rate1_ 3 gives 3.333; a Rate1_ of 0 is skipped to avoid dividing by
            // zero.
            if (this.dataOut().getDouble("Num1_") == 0 && this.dataOut().getDouble("Rate1_") != 0) {
                this.dataOut().setValue("Num1_",
                        Utils.roundTo(this.dataOut().getDouble("Num_") / this.dataOut().getDouble("Rate1_"), -3));
            }
            // A line counts as free goods when it has a spare quantity above zero.
            this.dataOut().setValue("IsFree_", this.dataOut().getDouble("SpareNum_") > 0);
            // The total is rebuilt from quantity times unit price, so it does not depend on any
            // stored amount field.
            totalAmount += this.dataOut().getDouble("Num_") * this.dataOut().getDouble("GoodUP_");
        }

        this.dataOut().head().setValue("totalAmount", totalAmount);

        return true;
    }

    public DataSet search(IHandle handle, DataSet dataIn) {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("bh.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        // 查询指定订单内容
        f.byField("bh.TB_", TBType.BE.name());
        if (headIn.hasValue("CusCode_"))
            f.byField("bh.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("CardNo_"))
            f.byField("bh.CardNo_", headIn.getString("CardNo_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("bh.TBNo_", headIn.getString("TBNo_"));
        // Without the ShowAllCus option a user sees only the bills they entered, and the AppUser_
        // filter from the request is ignored.
        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_"))
                f.byField("bh.AppUser_", headIn.getString("AppUser_"));
        } else
            f.byField("bh.AppUser_", getUserCode());
        if (headIn.hasValue("SalesCode_"))
            f.byField("bh.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("PayType_"))
            f.byField("bh.PayType_", headIn.getInt("PayType_"));
        if (headIn.hasValue("OrdType_"))
            f.byField("bh.OrdType_", headIn.getInt("OrdType_"));
        if (headIn.hasValue("OrderChannel_"))
            f.byField("bh.OrderChannel_", headIn.getString("OrderChannel_"));
        if (headIn.hasValue("FastMail_"))
            f.byField("bh.FastMail_", headIn.getString("FastMail_"));

        if (headIn.hasValue("Status_")) {
            // A Status_ of -2 or lower means "any status except nullified" (Status_>-1); values
            // above -2, including -1, match that exact status.
            if (headIn.getInt("Status_") > -2)
                f.byField("bh.Status_", headIn.getInt("Status_"));
            else
                f.byParam("bh.Status_>-1");
        }
        if (headIn.hasValue("PrintTimes_")) {
            // PrintTimes_ works as a flag: 0 selects bills never printed, and any other value
            // selects bills printed at least once.
            if (headIn.getInt("PrintTimes_") == 0)
                f.byField("bh.PrintTimes_", 0);
            else
                f.byParam("bh.PrintTimes_ > 0");
        }

        if (headIn.hasValue("Logistics_"))
            f.byField("bh.Logistics_", headIn.getString("Logistics_"));
        // 联系人
        if (headIn.hasValue("Contact_")) {
            f.byField("bh.Contact_", headIn.getString("Contact_"));
        }
        // 联系人电话
        if (headIn.hasValue("Tel_")) {
            f.byField("bh.Tel_", headIn.getString("Tel_"));
        }
        if (headIn.hasValue("FastMailEmpty")) {
            // FastMailEmpty 0 selects bills with no tracking number, 1 selects bills that have
            // one, and any other value adds no filter; NULL counts as empty.
            if (headIn.getInt("FastMailEmpty") == 0) {
                f.byParam("IFNULL(FastMail_,'')=''");
            } else if (headIn.getInt("FastMailEmpty") == 1) {
                f.byParam("IFNULL(FastMail_,'')<>''");
            }
        }
        Variant ADay = new Variant();
        // When history hiding is on, ADay is filled with the number of days to keep, e.g. 30
        // limits results to bills dated within the last 30 days.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(bh.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        String searchText = headIn.getString("SearchText_");
        if (headIn.hasValue("SearchText_")) {
            String[] links = {"bh.ManageNo_", "bh.Remark_", "bh.CardNo_", "bh.Contact_", "bh.Tel_", "bh.Address_", "bh.OrderChannel_", "bh.Logistics_", "bh.FastMail_"};
            f.byLink(links, searchText);
        }

        if (headIn.hasValue("ManageNo_")) {
            f.byField("bh.ManageNo_", headIn.getString("ManageNo_"));
        }

        boolean enableUserAccredit = PdmTools.enableUserAccredit(this);
        // With user accreditation on, the query fetches up to 50000 rows so that
        // UserAccreditVirautl.filter can trim the list by ObjType_ and still return up to
        // maxRecord rows.
        int maxRecord = headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 100;
        f.setMaximum(enableUserAccredit ? 50000 : maxRecord);

        if (headIn.hasValue("WHCode_"))
            f.byField("bh.WHCode_", headIn.getString("WHCode_"));
        f.add("select bh.* from %s bh", "TranB2H");
        f.setOrderText("order by bh.TBNo_,bh.TBDate_");

        SqlQuery query4 = f.openReadonly();

        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<VipCardEntity> cardCache = EntityQuery.findBatch(this, VipCardEntity.class);
        query4.first();
        while (query4.fetch()) {
            String cusCode = query4.getString("CusCode_");
            cusCache.get(cusCode).ifPresentOrElse(cusInfo -> {
                // ObjType_ is filled only for known customers, and the accreditation filter later
                // reads it.
                query4.setValue("ObjType_", cusInfo.getObjType_());
                query4.setValue("CusName", cusInfo.getShortName_());
            }, () -> {
                query4.setValue("CusName", cusCode);
            });

            String vipcard = query4.getString("CardNo_");
            // A card number with no cached card falls back to the number itself as the card name.
            cardCache.get(vipcard).ifPresentOrElse(item -> {
                query4.setValue("CardName_", item.getName_());
                query4.setValue("CardName", item.getName_());
            }, () -> {
                query4.setValue("CardName_", vipcard);
                query4.setValue("CardName", vipcard);
            });

            String appUser = query4.getString("AppUser_");
            query4.setValue("AppName", userList.getName(appUser));

            String updateUser = query4.getString("UpdateUser_");
            query4.setValue("UpdateName", userList.getName(updateUser));

            String salesCode = query4.getString("SalesCode_");
            query4.setValue("SalesName_", userList.getName(salesCode));
        }

        // 名称权限控制
        UserAccreditVirautl.filter(query4, "ObjType_", maxRecord);
        // This one corporation gets bill numbers newest first; everyone else keeps the ascending
        // SQL order.
        if ("152025".equals(getCorpNo())) {
            query4.setSort("TBNo_ DESC");
        }
        return query4.setState(1).disableStorage();

    }

    // 按 Status_ 变更单据状态
    public boolean update_status() throws DataException {
        DataRow headIn = this.dataIn().head();
        int Status = headIn.getInt("Status_");
        switch (Status) {
            case -1:
                // Nullify
                PassportRecord ps = new PassportRecord(this, "sell.stock.out.retail");
                DataValidateException.stopRun(Lang.as("您没有零售单作废权限，不允许作废！"), !ps.isRecycle());
                return update_status_3();
            case 0:
                // Cancel
                DitengCommon.mrNotFinishLock(this);
                ps = new PassportRecord(this, "sell.stock.out.retail");
                DataValidateException.stopRun(Lang.as("您没有零售单撤销权限，不允许撤销！"), !ps.isCancel());
                return update_status_0();
            case 1:
                // finish
                DitengCommon.mrNotFinishLock(this);
                ps = new PassportRecord(this, "sell.stock.out.retail");
                DataValidateException.stopRun(Lang.as("您没有零售单生效权限，不允许生效！"), !ps.isFinish());
                return update_status_1();
            default:
                return fail(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(Status));
        }
    }

    public boolean update_status_0() throws DataException {
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "cancel")) {
            return fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "update_status_0"));

        }

        DataRow headIn = this.dataIn().head();
        boolean result;
        String tbNo = headIn.getString("TBNo_");

        // The head and lines are changed in one transaction, and it commits only when
        // UpdateStatus0 reports success, so a failure leaves the bill unchanged.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }
        if (result) {
            DataRow headOut = this.dataOut().head();

            CreateBillEnum createBillEnum = headOut.getEnum("createType", CreateBillEnum.class);
            // The reversal queue is picked from the head left by UpdateStatus0, and it runs only
            // after the commit, so a rolled-back cancel never queues a receivable reversal.
            if (createBillEnum == CreateBillEnum.手动建立 && headOut.getDouble("PayAmount_") == 0) {
                // 无需撤销应收
            } else if (createBillEnum == CreateBillEnum.手动建立 && headOut.getDouble("PayAmount_") != 0) {
                // 撤销应收帐款
                QueueCancelAR queueCancelAR = SpringBean.get(QueueCancelAR.class);
                queueCancelAR.append(this, headOut);
            } else if (createBillEnum != CreateBillEnum.历史结转) {
                // 撤销应收款
                QueueCancelCR queueCancelCR = SpringBean.get(QueueCancelCR.class);
                queueCancelCR.append(this, headOut);
            } else {
                // 撤销历史应收款
                QueueCancelHistoryCR queueCancelHistoryCR = SpringBean.get(QueueCancelHistoryCR.class);
                queueCancelHistoryCR.append(this, headOut);
            }
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                // The second argument of CostPriceData is 0 here and 1 in update_status_1,
                // matching the status the bill moves to, so the cost queue can tell the two
                // directions apart.
                CostPriceData data = new CostPriceData(tbNo, 0);
                QueueCostPrice queuePrice = SpringBean.get(QueueCostPrice.class);
                queuePrice.appendToLocal(this, data);
            }
        }
        return result;
    }

    // 生效
    public boolean update_status_1() throws DataException {
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "finish")) {
            return fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "update_status_1"));
        }

        DataRow headIn = this.dataIn().head();
        boolean result;
        String tbNo = headIn.getString("TBNo_");
        // 开启事务
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            result = UpdateStatus1(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }

        // The receivable and cost-price queues run only after the transaction commits, so a failed
        // status change never queues follow-up work.
        if (result) {
            DataRow headOut = this.dataOut().head();

            // 销售即确认收入或有付款金额时，创建应收
            boolean bool = FinanceTools2.getIncome(this, headOut.getString("CusCode_")) == RecognitionIncome.IncomeEnum.销售即确认收入;
            // With income not recognised at sale and PayAmount_ of 0, no receivable is created at
            // all.
            if (bool || headOut.getDouble("PayAmount_") != 0) {
                // When income is recognised at sale, a goods receivable (CR) is created even if
                // PayAmount_ is non-zero; an account receivable (AR) is created only when income
                // is not recognised at sale and a payment amount exists.
                if (!bool && headOut.getDouble("PayAmount_") != 0) {
                    // 创建应收帐款
                    QueueCreateAR queueCreateAR = SpringBean.get(QueueCreateAR.class);
                    queueCreateAR.append(this, headOut);
                } else {
                    // 创建应收货款
                    QueueCreateCR queueCreateCR = SpringBean.get(QueueCreateCR.class);
                    queueCreateCR.append(this, headOut);
                }
            }

            // 移动加权平均时，重算成本价
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                CostPriceData data = new CostPriceData(tbNo, 1);
                QueueCostPrice queuePrice = SpringBean.get(QueueCostPrice.class);
                queuePrice.appendToLocal(this, data);
            }

            return true;
        }
        return result;
    }

    public boolean update_status_3() throws DataValidateException, TBNoNotFindException, CusNotFindException {
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "nullify")) {
            return fail(String.format(Lang.as("用户 %s，权限不足，您不能执行 %s.%s"), this.getUserCode(),
                    this.getClass().getName(),
                    "update_status_3"));
        }

        // Nullify changes the bill in its transaction and queues no receivable or cost work
        // afterwards.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // 更新指定单号的单据
            String tbNo = headIn.getString("TBNo_");
            boolean result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
            if (result)
                tx.commit();
            return result;
        }
    }

}
