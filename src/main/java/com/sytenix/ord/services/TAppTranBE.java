/*
 * Serves retail sales slips: header rows in TranB2H and lines in TranB2B with TB_ equal to BE. It
 * queries and prints slips, moves them through the draft, confirmed and voided states, keeps a
 * barcode-scanning scratch area, edits logistics and waybill data, and builds sales reports. For
 * status changes, update_status chooses update_status_0, _1 or _3 from Status_. Each of these
 * opens a Transaction and calls a private UpdateStatus method, which loads the slip through
 * OpenTranDetail, posts stock, member and credit books through UpdateManager and fills the dataOut
 * head. After commit, the public method reads that head to queue receivable and cost-price jobs.
 * Scan sessions live in scanbe_head, and their lines in scanbe_detail are keyed by PID_ equal to
 * the session UID_.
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
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UrlRecord;
import com.sytenix.admin.ILogisticsRequest;
import com.sytenix.admin.LogisticsFactoryImpl;
import com.sytenix.ord.utils.AppTranOutTool;
import com.sytenix.stock.forms.lotNo.LotNo_BC;
import com.sytenix.stock.forms.lotNo.LotNo_BE;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.LinkShopInfoEntity;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.entity.UserAccreditVirautl;
import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.PushMallB2C;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.ErrorListException;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.SytenixMallUserOrder;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall;
import site.diteng.common.admin.other.mall.diaoyou.integral.IntegralQueue;
import site.diteng.common.admin.other.mall.diaoyou.material.MaterialQueue;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.RecognitionIncome;
import site.diteng.common.admin.services.options.corp.ReportTranBETel;
import site.diteng.common.admin.services.options.corp.ReportTranBETitle;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.AllowViewProfit;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.taobao.qimen.QimenOrderAction;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.queue.QueueCancelAR;
import site.diteng.common.ar.queue.QueueCancelCR;
import site.diteng.common.ar.queue.QueueCancelHistoryCR;
import site.diteng.common.ar.queue.QueueCreateAR;
import site.diteng.common.ar.queue.QueueCreateCR;
import site.diteng.common.ar.services.book.ASAmountBook;
import site.diteng.common.ar.services.book.CreditLineBook;
import site.diteng.common.ar.services.book.data.CreditLineData;
import site.diteng.common.ar.services.book.data.VipAmountData;
import site.diteng.common.ar.utils.ArBook;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.utils.CrmTools;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.SalesUnitPriceField;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.retail.services.book.VipAmountBook;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.MallServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;



/**
 * Prototype scope makes Spring build a new instance on each lookup. Every public boolean method
 * reads its arguments from dataIn() and writes its results to dataOut(), so one instance is meant
 * to serve one call.
 */
@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    /**
     * Written to only when QR code creation for a receipt fails in GetPrintReport1. The receipt is
     * still produced in that case.
     */
    private static Logger log = LoggerFactory.getLogger(TAppTranBE.class);

    /**
     * Supplies corporation names, short names and phone details for receipt titles, delivery notes
     * and the messages sent back to ordering customers.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Turns user codes such as AppUser_, UpdateUser_ and SalesCode_ into display names in almost
     * every query result built here.
     */
    @Autowired
    private UserList userList;

    /**
     * Used only for getVipEndAmount, which gives the member balance printed on receipts and
     * delivery notes when no cached balance exists.
     */
    @Autowired
    private TradeTools tradeTools;

    /**
     * Requires the insert right on the retail outbound permission before handing the whole save to
     * TranBESave. A refused check returns false with a message and creates no save tool.
     */
    public boolean append() throws DataValidateException, CusNotFindException, PartNotFindException, WorkingException {
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "insert")) {
            return fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "append"));
        }

        TranBESave tool = new TranBESave(this);
        return tool.append();
    }

    /**
     * Same pattern as append with the update right. Any TBNo lookup or validation exceptions come
     * from TranBESave.modify.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException, CusNotFindException, WorkingException {
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "update")) {
            return fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "modify"));
        }

        TranBESave tool = new TranBESave(this);
        return tool.modify();
    }

    /**
     * Loads one slip for editing and enriches it. The head gets member-card details, a
     * default-card flag and display names; the body gets a derived secondary quantity, a free-line
     * flag and an undiscounted total.
     */
    public boolean download() throws TBNoNotFindException, WorkingException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        // 打开单据数据
        String tbNo = headIn.getString("TBNo_");
        // Checked before any query, so an empty slip number never reaches OpenTranDetail.
        if (Utils.isEmpty(tbNo)) {
            throw new WorkingException(Lang.as("单号为空，请重新进入单据！"));
        }

        // OpenTranDetail throws TBNoNotFindException when the header row is missing. The body
        // query can still come back empty, which leaves totalAmount at 0.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        this.dataOut().head().copyValues(cdsTranH.current());
        String cardNo = cdsTranH.getString("CardNo_");
        // A blank card number skips the lookup. A card number with no matching card row also
        // leaves all the Vip fields unset instead of failing.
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

        // The default-card service failing aborts the download and returns false with that
        // service's message, even though the head was already partly filled.
        ServiceSign getDefVipCardSvr = CrmServices.TAppVipCard.getDefaultVipCard.callLocal(this);
        if (getDefVipCardSvr.isFail()) {
            this.dataOut().setMessage(getDefVipCardSvr.message());
            return false;
        }

        DataSet dataOut = getDefVipCardSvr.dataOut();
        String defVipCard = dataOut.head().getString("CardNo_");
        // The flag is true whenever the slip's card differs from the default card, including the
        // case where the slip has no card at all but a default exists.
        dataOut().head().setValue("isNotDefVip", !cardNo.equals(defVipCard));

        // One batch cache serves the customer, receiver and fast-pay corporation codes, so all
        // three names come from CusInfoEntity short names without a query for each code.
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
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
            // Backfills the secondary-unit quantity only when it is missing and a conversion rate
            // exists. For example, Num_ 25 with Rate1_ 12 gives Num1_ 2.083. A zero rate is
            // skipped, so the division never runs with a zero divisor.
            if (this.dataOut().getDouble("Num1_") == 0 && this.dataOut().getDouble("Rate1_") != 0) {
                this.dataOut().setValue("Num1_",
                        Utils.roundTo(this.dataOut().getDouble("Num_") / this.dataOut().getDouble("Rate1_"), -3));
            }
            // A row counts as free as soon as any spare quantity is present, even when only part
            // of Num_ is spare.
            this.dataOut().setValue("IsFree_", this.dataOut().getDouble("SpareNum_") > 0);
            totalAmount += this.dataOut().getDouble("Num_") * this.dataOut().getDouble("GoodUP_");
        }

        this.dataOut().head().setValue("totalAmount", totalAmount);

        return true;
    }

    /**
     * Filters headers from dataIn() and returns a read-only set with customer, card and user names
     * filled in. Record limits depend on whether user accreditation filtering is enabled.
     */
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
        // Without the show-all-customers option the list is limited to slips the current user
        // created, and any AppUser_ filter from the caller is ignored. With the option on,
        // AppUser_ becomes an optional filter.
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

        // Status_ above -2 is an exact match. A value of -2 or lower means every slip that is not
        // voided, because voided slips carry -1. For example, Status_ -2 turns into bh.Status_>-1.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2)
                f.byField("bh.Status_", headIn.getInt("Status_"));
            else
                f.byParam("bh.Status_>-1");
        }
        // 0 selects never-printed slips. Any other value selects slips printed at least once.
        if (headIn.hasValue("PrintTimes_")) {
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
        // 0 keeps slips with no tracking number (null or empty), 1 keeps slips that have one, and
        // any other value adds no condition.
        if (headIn.hasValue("FastMailEmpty")) {
            if (headIn.getInt("FastMailEmpty") == 0) {
                f.byParam("IFNULL(FastMail_,'')=''");
            } else if (headIn.getInt("FastMailEmpty") == 1) {
                f.byParam("IFNULL(FastMail_,'')<>''");
            }
        }
        // When history hiding is on, HideHistory returns a day count in ADay. For example, 90
        // limits results to TBDate_ on or after today minus 90 days.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(bh.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }

        String searchText = headIn.getString("SearchText_");
        if (headIn.hasValue("SearchText_")) {
            // The free-text search is matched across these header columns together through byLink,
            // in addition to the exact-field filters above.
            String[] links = {"bh.ManageNo_", "bh.Remark_", "bh.CardNo_", "bh.Contact_", "bh.Tel_", "bh.Address_", "bh.OrderChannel_", "bh.Logistics_", "bh.FastMail_"};
            f.byLink(links, searchText);
        }

        if (headIn.hasValue("ManageNo_")) {
            f.byField("bh.ManageNo_", headIn.getString("ManageNo_"));
        }

        // With user accreditation on, SQL fetches up to 50000 rows so that
        // UserAccreditVirautl.filter can apply name rights first. It receives maxRecord, which
        // defaults to 100 when the caller gives none.
        boolean enableUserAccredit = PdmTools.enableUserAccredit(this);
        int maxRecord = headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 100;
        f.setMaximum(enableUserAccredit ? 50000 : maxRecord);

        if (headIn.hasValue("WHCode_"))
            f.byField("bh.WHCode_", headIn.getString("WHCode_"));
        f.add("select bh.* from %s bh", "TranB2H");
        f.setOrderText("order by bh.TBNo_,bh.TBDate_");

        SqlQuery query4 = f.openReadonly();

        // Both caches are loaded once and reused across the row loop. A customer code with no
        // record keeps the code as its name and leaves ObjType_ unset; an unknown card shows its
        // own number as the card name.
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<VipCardEntity> cardCache = EntityQuery.findBatch(this, VipCardEntity.class);
        query4.first();
        while (query4.fetch()) {
            String cusCode = query4.getString("CusCode_");
            cusCache.get(cusCode).ifPresentOrElse(cusInfo -> {
                query4.setValue("ObjType_", cusInfo.getObjType_());
                query4.setValue("CusName", cusInfo.getShortName_());
            }, () -> {
                query4.setValue("CusName", cusCode);
            });

            String vipcard = query4.getString("CardNo_");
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
        // For this one corporation number the rows are re-sorted by slip number, newest first.
        // Every other corporation keeps the SQL order of TBNo_ then TBDate_.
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

    /**
     * Cancels a confirmed slip. The transaction is committed only when UpdateStatus0 reports
     * success; if it returns false or throws, the transaction closes without commit. Receivable
     * and cost jobs run only after a commit.
     */
    public boolean update_status_0() throws DataException {
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "cancel")) {
            return fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "update_status_0"));

        }

        DataRow headIn = this.dataIn().head();
        boolean result;
        String tbNo = headIn.getString("TBNo_");

        // UpdateStatus0 does the stock, credit and member bookkeeping and leaves createType,
        // PayAmount_ and the bill number in the dataOut head for the steps below.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }
        // Runs after the transaction block so that queued jobs only see cancellations that were
        // actually committed.
        if (result) {
            DataRow headOut = this.dataOut().head();

            CreateBillEnum createBillEnum = headOut.getEnum("createType", CreateBillEnum.class);
            // Manually created bills with no payment need no receivable reversal. Manually created
            // bills with a payment cancel the accounts receivable, historical carry-over bills use
            // their own history queue, and every other type cancels the receivable through
            // QueueCancelCR.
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
            // Under moving weighted average costing the slip's cost price is recomputed
            // asynchronously. Flag 0 marks a cancellation, while confirmation passes 1.
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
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

        if (result) {
            DataRow headOut = this.dataOut().head();

            // 销售即确认收入或有付款金额时，创建应收
            boolean bool = FinanceTools2.getIncome(this, headOut.getString("CusCode_")) == RecognitionIncome.IncomeEnum.销售即确认收入;
            // With recognition at sale, a receivable through QueueCreateCR is always created.
            // Otherwise a nonzero PayAmount_ creates accounts receivable and zero creates nothing.
            // For example, a customer without recognition at sale and PayAmount_ 50 goes to
            // QueueCreateAR.
            if (bool || headOut.getDouble("PayAmount_") != 0) {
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

    /**
     * Voids a draft slip. UpdateStatus3 reports most problems by throwing, which leaves the
     * transaction uncommitted. A successful void is committed before returning.
     */
    public boolean update_status_3() throws DataValidateException, TBNoNotFindException, CusNotFindException {
        if (!SecurityPolice.check(this, "sell.stock.out.retail", "nullify")) {
            return fail(String.format(Lang.as("用户 %s，权限不足，您不能执行 %s.%s"), this.getUserCode(),
                    this.getClass().getName(),
                    "update_status_3"));
        }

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


    /**
     * 查询零售单明细
     *
     * @throws DataValidateException
     */
    public boolean SearchBEInfo() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", 1);
        f.byField("h.TB_", TBType.BE.name());
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("WHCode_")) {
            f.byField("h.WHCode_", headIn.getString("WHCode_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        f.add("select b.* from %s b ", "TranB2B");
        f.add("inner join %s h ", "TranB2H");
        f.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.setOrderText("order by h.TBNo_,b.It_");
        MysqlQuery cdsTmp = f.open();
        DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), cdsTmp.eof());
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 零售打印（小票）报表
     *
     * @throws TBNoNotFindException
     * @throws WorkingException
     */
    @Permission("guest")
    @DataValidates({
            @DataValidate(value = "CorpNo_", message = "帐套代码"),
            @DataValidate(value = "TBNo_", name = "零售单号"),
    })
    public DataSet GetPrintReport1(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException, ServiceExecuteException {
        // 单头
        String corpNo = headIn.getString("CorpNo_");
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTmp3 = new MysqlQuery(handle);
        cdsTmp3.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,h.BankAmount_,h.BankName_,");
        cdsTmp3.add("h.FastCorpNo_,h.FastAmount_,h.ManageNo_,h.Remark_,h.TOriAmount_,h.PayAmount_,h.GiveAmount_,");
        cdsTmp3.add("h.AppDate_,h.AppUser_,h.CardNo_,h.QRCode_");
        cdsTmp3.add("from %s h", "TranB2H");
        cdsTmp3.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        cdsTmp3.add("where h.CorpNo_='%s' and h.TBNo_='%s'", Utils.safeString(corpNo), Utils.safeString(tbNo));
        cdsTmp3.openReadonly();
        // The inner join with cusinfo means a slip whose customer row is missing is also reported
        // as not found.
        if (cdsTmp3.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        DataSet cdsTranB = new DataSet();
        DataRow cdsTranH = cdsTranB.head();

        // 生成二维码
        String qrcode = cdsTmp3.getString("QRCode_");
        // A QR code is created only once per slip. It is valid for one year, and a creation
        // failure is only logged, so the receipt still prints with an empty QR link.
        if (Utils.isEmpty(qrcode)) {
            QRCodeEntity qrEntity = new QRCodeEntity();
            qrEntity.setCorpNo_(corpNo);
            qrEntity.setData_(DataRow.of("corp_no_", corpNo, "tb_no_", tbNo).json());
            qrEntity.setName_(Lang.as("零售小票二维码"));
            qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
            qrEntity.setIsLong_(true);
            qrEntity.setClass_("FrmRetailDecoder");
            DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);
            DataSet svrQR = CspServer.target(ApiQRCode.class).create(handle, qrHeadIn);
            if (svrQR.isFail()) {
                log.error("零售小票二维码生成失败 {}", svrQR.message(), new KnowallException().add("headIn", qrHeadIn.json()));
            } else {
                String value = svrQR.getString("code_");
                // Writing the code back to the slip lets later prints skip creation and reuse the
                // same code.
                EntityOne.open(handle, Tranb2h.class, tbNo).update(item -> item.setQRCode_(value));
                qrcode = value;
            }
        }
        String qrUrl = "";
        // The link is the configured external address joined with "/i", followed by a dot and the
        // code.
        if (Utils.isNotEmpty(qrcode)) {
            MyConfig myConfig = SpringBean.get(MyConfig.class);
            UrlRecord build = UrlRecord.builder(String.join("/", myConfig.external(), "i")).build();
            qrUrl = String.join(".", build.getUrl(), qrcode);
        }
        // The receiver falls back to the customer code when RecCode_ is blank. Receiver name and
        // contact come from the second cusinfo query.
        String recCode = cdsTmp3.getString("CusCode_");
        if (!"".equals(cdsTmp3.getString("RecCode_"))) {
            recCode = cdsTmp3.getString("RecCode_");
        }

        MysqlQuery cdsAddr = new MysqlQuery(handle);
        cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s where CorpNo_='%s' and Code_='%s'", "cusinfo",
                Utils.safeString(corpNo), Utils.safeString(recCode));
        cdsAddr.openReadonly();

        cdsTranH.setValue("CorpNo_", corpNo);
        cdsTranH.setValue("TBDate_", cdsTmp3.getFastDate("TBDate_"));
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("QRCode_", qrUrl);

        cdsTranH.setValue("CusCode_", cdsTmp3.getString("CusCode_"));
        cdsTranH.setValue("CusName_", cdsTmp3.getString("ShortName_"));

        cdsTranH.setValue("RecCode_", recCode);
        cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));

        cdsTranH.setValue("ManageNo_", cdsTmp3.getString("ManageNo_"));
        cdsTranH.setValue("Remark_", cdsTmp3.getString("Remark_"));

        // 更新抬头
        String vReportTranBETitle = "";
        // Footer and title are filled only when the handle carries a corporation number. The title
        // comes from the ReportTranBETitle option and falls back to the corporation name when that
        // option is blank.
        if (Utils.isNotEmpty(handle.getCorpNo())) {
            ReportOptions app = new ReportOptions(handle);
            cdsTranH.setValue("FootRemark_", app.getReportTranBCFoot());

            vReportTranBETitle = Utils.trim(Application.getBean(ReportTranBETitle.class).getOtherValue(handle, corpNo));
            if ("".equals(vReportTranBETitle))
                vReportTranBETitle = ourInfoList.getName(corpNo);
        }
        cdsTranH.setValue("Title_", vReportTranBETitle);
        cdsTranH.setValue("TOriAmount_", cdsTmp3.getDouble("TOriAmount_"));
        cdsTranH.setValue("PayAmount_", cdsTmp3.getDouble("PayAmount_"));

        // 付款方式
        cdsTranH.setValue("ManageNo_", String.format(Lang.as("现金：%s"), cdsTmp3.getDouble("PayAmount_") - cdsTmp3.getDouble("GiveAmount_")));
        // With a card payment, PayAmount_ grows by the bank amount and the text lists cash as the
        // raw PayAmount_. For example, cash 100 and bank 50 give PayAmount_ 150.
        if (cdsTmp3.getDouble("BankAmount_") != 0) {
            cdsTranH.setValue("PayAmount_", cdsTranH.getDouble("PayAmount_") + cdsTmp3.getDouble("BankAmount_"));
            cdsTranH.setValue("ManageNo_", String.format(Lang.as("现金:%s,%s:%s"), cdsTmp3.getDouble("PayAmount_"), cdsTmp3.getString("BankName_"), cdsTmp3.getDouble("BankAmount_")));
        }

        cdsTranH.setValue("GiveAmount_", cdsTmp3.getDouble("GiveAmount_"));

        // 查询单号时间
        cdsTranH.setValue("AppDate_", cdsTmp3.getDatetime("AppDate_"));

        // 会员余额
        String redisAmount = Redis.getValue(String.join("-", corpNo, cdsTmp3.getString("CardNo_"), tbNo));
        if (!Utils.isEmpty(redisAmount)) {
            cdsTranH.setValue("CusBookAmount_", -Double.parseDouble(redisAmount));
        } else
            cdsTranH.setValue("CusBookAmount_", -Utils.roundTo(tradeTools.getVipEndAmount(handle, cdsTmp3.getString("CardNo_")), -2));

        // 更新电话
        String vReportTranBETel = "";
        // The phone number prefers FastTel_ over Tel_ from the corporation record, and a non-empty
        // ReportTranBETel option overrides both.
        Optional<OurInfoEntity> opBook = ourInfoList.get(corpNo);
        OurInfoEntity bookInfo = opBook.orElse(null);
        if (bookInfo != null) {
            if (!"".equals(bookInfo.getFastTel_())) {
                vReportTranBETel = bookInfo.getFastTel_();
            } else {
                vReportTranBETel = bookInfo.getTel_();
            }
        }

        if (Utils.isNotEmpty(handle.getCorpNo())) {
            String value = Utils.trim(Application.getBean(ReportTranBETel.class).getValue(handle));
            if (Utils.isNotEmpty(value)) {
                vReportTranBETel = value;
            }
        }
        cdsTranH.setValue("Tel1_", vReportTranBETel);

        cdsTranH.setValue("AppUser_", cdsTmp3.getString("AppUser_"));

        // 会员优惠金额、余额的变化
        double vipValue = 0; //折前额度
        double vipUseValues = 0;//积分、折价、额度 已用值
        double vipDoValues = 0;//折后额度 =Values_ - UseValues_
        double integral = 0;
        // 会员信息
        String cardNo = cdsTmp3.getString("CardNo_");
        if (!"".equals(cardNo)) {
            VipCardEntity vipcard = EntityQuery.findOne(handle, VipCardEntity.class, cardNo).orElse(null);
            if (vipcard != null) {
                vipValue = vipcard.getValues_().intValue();
                vipUseValues = vipcard.getUseValues_().intValue();
                vipDoValues = vipcard.getValues_().intValue() - vipcard.getUseValues_().intValue();
                //积分优惠
                if (vipcard.getDisAcountType_() == VipCardEntity.DisAcountTypeEnum.积分优惠) {
                    if (vipcard.getIntegralRate_().intValue() == 0)
                        throw new WorkingException(Lang.as("积分率不能为0，请检查！"));
                    integral = Utils.round(cdsTranH.getDouble("TOriAmount_") / vipcard.getIntegralRate_().intValue());
                }
            }
        }
        cdsTranH.setValue("Values_", vipValue);
        cdsTranH.setValue("UseValues_", vipUseValues);
        cdsTranH.setValue("DoValues_", vipDoValues);
        cdsTranH.setValue("Integral_", integral);

        double tNum = 0; //商品数量
        double tCouponAmount = 0;//优惠券金额
        double totalAmount = 0; //所有商品原售价金额
        double totalReduce; //总折扣

        // 销售明细表
        MysqlQuery cdsTmp1 = new MysqlQuery(handle);
        cdsTmp1.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B", Utils.safeString(corpNo),
                Utils.safeString(tbNo));
        cdsTmp1.open();
        // Copies each line to the receipt. OirUP_ is written under that name as it stands, next to
        // OriUP_ and GoodUP_.
        while (cdsTmp1.fetch()) {
            cdsTranB.append();
            cdsTranB.setValue("TBNo_", cdsTmp1.getString("TBNo_"));
            cdsTranB.setValue("PartCode_", cdsTmp1.getString("PartCode_"));
            cdsTranB.setValue("Name_", cdsTmp1.getString("Desc_") + "，" + cdsTmp1.getString("Spec_"));
            cdsTranB.setValue("Desc_", cdsTmp1.getString("Desc_"));
            cdsTranB.setValue("Spec_", cdsTmp1.getString("Spec_"));
            cdsTranB.setValue("OirUP_", cdsTmp1.getDouble("OriUP_"));
            cdsTranB.setValue("GoodUP_", cdsTmp1.getDouble("GoodUP_"));
            cdsTranB.setValue("OriAmount_", cdsTmp1.getDouble("OriAmount_"));
            cdsTranB.setValue("Num_", cdsTmp1.getDouble("Num_"));

            //SpareNum_ 大于 0 为赠品，打印‘赠品’
            cdsTranB.setValue("IsFree_", cdsTmp1.getDouble("SpareNum_") > 0);
            // Free lines show the free-gift label in OriAmount instead of a number. Paid lines
            // show the amount as text.
            if (cdsTranB.getBoolean("IsFree_")) {
                cdsTranB.setValue("OriAmount", Lang.as("赠品"));
            } else
                cdsTranB.setValue("OriAmount", cdsTranB.getString("OriAmount_"));

            //商品数量，不计 UPControl_ 为负的行
            if (cdsTmp1.getInt("UPControl_") >= 0) {
                tNum = tNum + cdsTmp1.getDouble("Num_");
            }

            //优惠券金额
            if (cdsTmp1.getDouble("SpareNum_") == 0) {
                tCouponAmount = tCouponAmount + cdsTmp1.getDouble("Num_")
                        * cdsTmp1.getDouble("GoodUP_")
                        * (1 - cdsTmp1.getDouble("Discount_"));
            }
            //折扣
            cdsTranB.setValue("Discount_", cdsTmp1.getDouble("Discount_"));
            cdsTranB.post();

            // The pre-discount total uses the higher of GoodUP_ and OriUP_ and skips lines with no
            // positive OriUP_. TotalReduce is that total minus TOriAmount_, floored at 0. For
            // example, 2 x max(100, 80) against TOriAmount_ 160 gives 40.
            if (cdsTmp1.getDouble("OriUP_") > 0) {
                double goodUP = Math.max(cdsTmp1.getDouble("GoodUP_"), cdsTmp1.getDouble("OriUP_"));
                totalAmount = totalAmount + goodUP * cdsTmp1.getDouble("Num_");
            }
        }
        //商品总数
        cdsTranH.setValue("TNum", tNum);
        //优惠券抵扣总金额
        cdsTranH.setValue("TCouponAmount_", Utils.roundTo(tCouponAmount, -2));
        //总折扣
        totalReduce = totalAmount - cdsTranH.getDouble("TOriAmount_");
        if (totalReduce < 0)
            totalReduce = 0;
        cdsTranH.setValue("TotalReduce", Utils.roundTo(totalReduce, -2));
        return cdsTranB.setOk();
    }

    /**
     * Quotes a value for embedding inside single quotes in SQL text: null becomes empty,
     * backslashes are doubled, then single quotes are doubled. For example, O'Neil becomes
     * O''Neil.
     */
    private static String sqlLiteral(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Builds delivery-note data for one slip. The head holds receiver details taken from the
     * member card, report header and footer texts and a payment summary; the body holds each line
     * with packing counts. When the header is not found the head stays empty but the line query
     * still runs.
     */
    public boolean getBEOutShop() {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String BENo = headIn.getString("TBNo_");
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,h.ManageNo_,h.Remark_,h.FastMail_,");
        cdsTmp.add(
                "h.SalesCode_,h.WHCode_,h.CardNo_,h.PayType_,h.AppUser_,h.TOriAmount_,h.CashAmount_,h.BankName_,");
        cdsTmp.add("h.BankAmount_,h.FastCorpNo_,h.FastAmount_");
        cdsTmp.add("from %s h inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "TranB2H", "cusinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), sqlLiteral(BENo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            String cardNo = cdsTmp.getString("CardNo_");
            // A missing card blanks every receiver field, so the note never shows stale data from
            // an earlier row.
            VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, cardNo).orElse(null);
            if (vipcard != null) {
                cdsTranH.setValue("RecCode_", vipcard.getCode_());
                cdsTranH.setValue("RecName_", vipcard.getName_());
                cdsTranH.setValue("Contact_", vipcard.getName_());
                cdsTranH.setValue("Address_", vipcard.getAddress_());
                cdsTranH.setValue("Tel1_", vipcard.getPhone_());
            } else {
                cdsTranH.setValue("RecCode_", "");
                cdsTranH.setValue("RecName_", "");
                cdsTranH.setValue("Contact_", "");
                cdsTranH.setValue("Address_", "");
                cdsTranH.setValue("Tel1_", "");
            }
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            cdsTranH.setValue("PrintUser_", getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("HeadRemark", app.getReportTranBCHead());
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", userList.getName(salesCode));
            cdsTranH.setValue("FootRemark", app.getReportTranBCFoot());
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            String str;
            // PayType_ 0 reports the whole TOriAmount_ as cash. Otherwise cash appears only when
            // CashAmount_ is nonzero, and card and collection parts are appended after it. For
            // example, cash 30 and bank 70 produce both parts.
            if (cdsTmp.getInt("PayType_") == 0) {
                str = String.format(Lang.as("现金付款 %s 元,  "),
                        Utils.formatFloat("#,##0.00", cdsTmp.getDouble("TOriAmount_")));
            } else if (cdsTmp.getDouble("CashAmount_") != 0) {
                str = String.format(Lang.as("现金付款 %s 元, "),
                        Utils.formatFloat("#,##0.00", cdsTmp.getDouble("CashAmount_")));
            } else {
                str = "";
            }
            if (cdsTmp.getDouble("BankAmount_") != 0) {
                str = str + String.format(Lang.as("刷卡支付 %s 元, "),
                        Utils.formatFloat("#,##0.00", cdsTmp.getDouble("BankAmount_")));
            }
            // A collecting corporation is listed only when it has a code and a nonzero collected
            // amount; its name comes from the customer cache.
            if (!"".equals(cdsTmp.getString("FastCorpNo_"))) {
                if (cdsTmp.getDouble("FastAmount_") != 0) {
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    str = str + String.format(Lang.as("%s代收 %s 元, "),
                            cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("FastCorpNo_")),
                            Utils.formatFloat("#,##0.00", cdsTmp.getDouble("FastAmount_")));
                }
            }
            // The cumulative balance is the member end balance negated and rounded to cents, and
            // it is appended even when the slip has no card.
            str = str + String.format(Lang.as("累计余款：%s 元"),
                    Utils.formatFloat("#,##0.00",
                            -Utils.roundTo(tradeTools.getVipEndAmount(this, cdsTmp.getString("CardNo_")), -2)));

            cdsTranH.setValue("PayType", str);
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
        }
        double TotalNum = 0;
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.UPControl_,pi.ListUP_,b.OriAmount_,b.Remark_,pi.BoxNum_,pi.BoxUnit_");
        cdsTmp.add("from %s b", "TranB2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' order by b.It_", getCorpNo(), sqlLiteral(BENo));
        cdsTmp.open();
        // OutNum shows the spare quantity in brackets when there is one. For example, Num_ 5 with
        // SpareNum_ 1 shows "5(1)".
        while (!cdsTmp.eof()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_",
                    "Unit_", "SpareNum_", "OriUP_", "ListUP_", "OriAmount_", "Remark_", "BoxNum_", "BoxUnit_"});
            if (cdsTmp.getDouble("SpareNum_") != 0) {
                cdsTranB.setValue("OutNum", String.format("%s(%s)", cdsTmp.getString("Num_"), cdsTmp.getString("SpareNum_")));
            } else {
                cdsTranB.setValue("OutNum", cdsTmp.getString("Num_"));
            }

            // Lines whose part code is the literal {04} keep their OutNum text but contribute 0 to
            // Num_.
            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }

            // Converts the quantity to packages by BoxNum_, rounded to three decimals; for
            // example, 25 with BoxNum_ 12 gives 2.083. A zero BoxNum_ reuses the raw quantity, so
            // there is no division by zero.
            if (cdsTmp.getDouble("BoxNum_") != 0) {
                cdsTranB.setValue("PackageNum_", Utils.roundTo(cdsTmp.getDouble("Num_") / cdsTmp.getDouble("BoxNum_"), -3));
            } else {
                cdsTranB.setValue("PackageNum_", cdsTmp.getDouble("Num_"));
            }

            // As on the receipt, lines with a negative UPControl_ are left out of the item total.
            if (cdsTmp.getInt("UPControl_") >= 0) {
                TotalNum += cdsTmp.getDouble("Num_");
            }

            // Only lines that are entirely spare, with SpareNum_ equal to a positive Num_, get the
            // free-gift label before their remark.
            if ((cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_")) && (cdsTmp.getDouble("SpareNum_") > 0)) {
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTmp.getString("Remark_"));
            }
            cdsTranB.post();
            cdsTmp.next();
        }
        cdsTranH.setValue("TNum", TotalNum);

        return true;
    }

    /**
     * Like getBEOutShop, but the receiver comes from cusinfo through RecCode_ or CusCode_, the
     * card name comes from a join, and a per-brand amount summary and the line discount are added.
     */
    public boolean getDetailData1() {
        DataRow headIn = this.dataIn().head();
        StringBuilder BrandRemark = new StringBuilder();
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);
        MysqlQuery cdsBrand = new MysqlQuery(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String beNo = headIn.getString("TBNo_");
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,");
        cdsTmp.add("h.ManageNo_,h.Remark_,h.FastMail_,h.SalesCode_,h.WHCode_,");
        cdsTmp.add("h.PayType_,h.AppUser_,h.AppDate_,h.TOriAmount_,h.CashAmount_,h.BankName_,h.Tel_,h.Contact_,");
        cdsTmp.add("h.BankAmount_,h.FastCorpNo_,h.FastAmount_,h.CardNo_,vc.Name_ as CardName_,vc.Phone_");
        cdsTmp.add("from %s h", "TranB2H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        // The left join keeps slips that have no card; CardName_ and Phone_ are then empty.
        cdsTmp.add("left join %s vc on vc.CorpNo_='%s' and h.CorpNo_=vc.CorpNo_ and h.CardNo_=vc.Code_",
                "vipcard", getCorpNo());
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", getCorpNo(), sqlLiteral(beNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            String RecCode;
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                RecCode = cdsTmp.getString("RecCode_");
            } else {
                RecCode = cdsTmp.getString("CusCode_");
            }
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_");
            cdsAddr.add("from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", getCorpNo(), sqlLiteral(RecCode));
            cdsAddr.open();
            // Sums OriAmount_ per brand for this slip. BrandRemark_ lists each brand followed by
            // its total in the order the grouped rows come back.
            cdsBrand.add("select p.Brand_,sum(b.OriAmount_) as BrandAmount_ from %s b", "TranB2B");
            cdsBrand.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
            cdsBrand.add("where b.CorpNo_='%s' and b.TBNo_='%s' group by p.Brand_ ", getCorpNo(), sqlLiteral(beNo));
            cdsBrand.open();
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", RecCode);
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            // Prefers the receiver's landline and falls back to the mobile number when it is
            // blank.
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            cdsTranH.setValue("PrintUser_", getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("HeadRemark", app.getReportTranBCHead());
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", userList.getName(salesCode));
            cdsTranH.setValue("FootRemark", app.getReportTranBCFoot());
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            cdsTranH.setValue("CardNo_", cdsTmp.getString("CardNo_"));
            cdsTranH.setValue("CardName_", cdsTmp.getString("CardName_"));
            cdsTranH.setValue("Phone_", cdsTmp.getString("Phone_"));

            String str;
            if (cdsTmp.getInt("PayType_") == 0) {
                str = String.format(Lang.as("现金付款 %s 元,  "),
                        Utils.formatFloat("#,##0.00", cdsTmp.getDouble("TOriAmount_")));
            } else if (cdsTmp.getDouble("CashAmount_") != 0) {
                str = String.format(Lang.as("现金付款 %s 元, "),
                        Utils.formatFloat("#,##0.00", cdsTmp.getDouble("CashAmount_")));
            } else {
                str = "";
            }
            if (cdsTmp.getDouble("BankAmount_") != 0) {
                str = str + String.format(Lang.as("刷卡支付 %s 元, "),
                        Utils.formatFloat("#,##0.00", cdsTmp.getDouble("BankAmount_")));
            }
            if (!"".equals(cdsTmp.getString("FastCorpNo_"))) {
                if (cdsTmp.getDouble("FastAmount_") != 0) {
                    BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                    str = str + String.format(Lang.as("%s代收 %s 元, "),
                            cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("FastCorpNo_")),
                            Utils.formatFloat("#,##0.00", cdsTmp.getDouble("FastAmount_")));
                }
            }
            str = str + String.format(Lang.as("累计余款：%s 元"),
                    Utils.formatFloat("#,##0.00",
                            -Utils.roundTo(tradeTools.getVipEndAmount(this, cdsTmp.getString("CardNo_")), -2)));

            cdsTranH.setValue("PayType", str);
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
            cdsTranH.setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
            cdsBrand.first();
            while (cdsBrand.fetch()) {
                BrandRemark.append("  ").append(cdsBrand.getString("Brand_")).append("  ")
                        .append(Utils.floatToStr(cdsBrand.getDouble("BrandAmount_"))).append(Lang.as("元"));
            }
            cdsTranH.setValue("BrandRemark_", BrandRemark.toString());
        }
        double TotalNum = 0;
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,pi.BoxNum_,pi.BoxUnit_,");
        cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.Discount_,b.UPControl_,pi.ListUP_,b.OriAmount_,b.Remark_");
        cdsTmp.add("from %s b", "TranB2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' order by b.It_", getCorpNo(), sqlLiteral(beNo));
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_",
                    "Unit_", "SpareNum_", "OriUP_", "Discount_", "ListUP_", "OriAmount_", "Remark_", "BoxNum_", "BoxUnit_"});
            if (cdsTmp.getDouble("SpareNum_") != 0) {
                cdsTranB.setValue("OutNum", String.format("%s(%s)", cdsTmp.getString("Num_"), cdsTmp.getString("SpareNum_")));
            } else {
                cdsTranB.setValue("OutNum", cdsTmp.getString("Num_"));
            }
            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }

            if (cdsTmp.getDouble("BoxNum_") != 0) {
                cdsTranB.setValue("PackageNum_", Utils.roundTo(cdsTmp.getDouble("Num_") / cdsTmp.getDouble("BoxNum_"), -3));
            } else {
                cdsTranB.setValue("PackageNum_", cdsTmp.getDouble("Num_"));
            }

            if (cdsTmp.getInt("UPControl_") >= 0) {
                TotalNum += cdsTmp.getDouble("Num_");
            }
            if ((cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_")) && (cdsTmp.getDouble("SpareNum_") > 0)) {
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTmp.getString("Remark_"));
            }
            cdsTranB.post();
        }
        cdsTranH.setValue("TNum", TotalNum);
        return true;
    }

    /**
     * Lists BE headers with customer short names. Unlike search, it tests fields with exists,
     * applies MaxRecord_ only when given, and sets no order.
     */
    public boolean Search_CusBE() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.TB_", TBType.BE.name());
        if (headIn.exists("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.exists("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        // Without show-all the current user's AppUser_ condition is always added. A supplied
        // AppUser_ then adds a second condition alongside it rather than replacing it.
        if (!ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", getUserCode());
        }

        if (headIn.exists("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.exists("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        if (headIn.exists("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        f.add("select h.*,c.ShortName_ as CusName_ ");
        f.add("from %s h ", "TranB2H");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", "cusinfo");
        MysqlQuery cdsTmp = f.open();
        while (cdsTmp.fetch()) {
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", userList.getName(appUser));
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", userList.getName(updateUser));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName", userList.getName(salesCode));
        }
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

   /**
    * Returns the stored lines of one slip by number. An empty result is reported as a validation
    * error.
    */
   public boolean Download_BEDetail() throws DataValidateException {
      DataRow headIn = this.dataIn().head();
      BuildQuery f = new BuildQuery(this);
      f.byField("CorpNo_", getCorpNo());
      f.byField("TBNo_", headIn.getString("TBNo_"));
      f.add("select It_,PartCode_,CusPart_,Desc_,Spec_,Unit_,Num_,");
      f.add("SpareNum_,OriUP_,OriAmount_,Remark_ ");
      f.add("from %s ", "TranB2B");
      MysqlQuery cdsTmp = f.open();
      DataValidateException.stopRun(Lang.as("\u6ca1\u6709\u627e\u5230\u7b26\u5408\u6761\u4ef6\u7684\u6570\u636e\uff0c\u8bf7\u91cd\u65b0\u67e5\u8be2\uff01"), cdsTmp.eof());
      this.dataOut().appendDataSet(cdsTmp);
      return true;
   }

   /**
    * Copies another slip's lines into a new line set, repriced for the given customer. Customer,
    * warehouse and source slip number are all required.
    */
   public boolean CopyFromCusBE() throws CusNotFindException, DataValidateException {
      DataRow headIn = this.dataIn().head();
      Variant Discount = new Variant();
      String CusCode = headIn.getString("CusCode_");
      if ("".equals(CusCode)) {
         return this.fail(Lang.as("\u5ba2\u6237\u4ee3\u7801\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));
      }
      String cwCode = headIn.getString("CWCode_");
      if ("".equals(cwCode)) {
         return this.fail(Lang.as("\u4ed3\u522b\u4ee3\u7801\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));
      }
      String CopyBENo = headIn.getString("TBNo_");
      if ("".equals(CopyBENo)) {
         return this.fail(Lang.as("\u88ab\u590d\u5236\u7684\u8ba2\u5355\u7f16\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));
      }
      boolean cwctrl = EnableTranDetailCW.isOn(this);
      // GetUPFieldByCusCode returns the name of the PartInfo price column for this customer and
      // writes the customer's discount into Discount.
      String UPField = TAppTranOD.GetUPFieldByCusCode(this, CusCode, Discount);
      // A zero discount from the customer lookup is treated as 1.0 (no discount).
      if (Discount.getDouble() == 0) {
         Discount.setValue(1.0);
      }
      BuildQuery f = new BuildQuery(this);
      f.byField("b.CorpNo_", getCorpNo());
      f.byField("b.TBNo_", CopyBENo);
      f.add("select b.PartCode_,b.CusPart_,pi.Desc_,pi.Spec_,pi.CWCode_,");
      f.add("pi.Unit_,b.Num_,b.SpareNum_,b.Unit1_,b.Rate1_,b.Num1_,");
      // The price column name is put into the SQL as a column name, so each copied line reads the
      // customer's own price list.
      f.add("pi.%s as OriUP_,", UPField);
      f.add("pi.UPControl_ from %s b ", "TranB2B");
      f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
      MysqlQuery cdsTmp = f.open();
      for (cdsTmp.first(); !cdsTmp.eof(); cdsTmp.next()) {
         this.dataOut().append();
         this.dataOut().setValue("Code_", cdsTmp.getString("PartCode_"));
         this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
         this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
         this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
         this.dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
         this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
         this.dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
         this.dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
         this.dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));
         this.dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_") * Discount.getDouble());
         this.dataOut().setValue("Discount_", Discount.getDouble());
         // GoodUP_ is the list price and OriUP_ the list price times the discount factor. For
         // example, list price 100 with Discount_ 0.8 gives OriUP_ 80, and with the 1.0 default
         // OriUP_ equals GoodUP_.
         this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
         this.dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
         // With line-level warehouses enabled, stock is read for the part's own CWCode_; otherwise
         // it is read for the warehouse the caller passed in.
         this.dataOut().setValue("CurStock_",
               GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"),
                     !cwctrl ? cwCode : cdsTmp.getString("CWCode_")));
         this.dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
         this.dataOut().post();
      }
      return true;
   }

   /**
    * 查找已确认的客户退货单
    */
   public boolean SearchBEToAI() throws DataValidateException {
      DataRow headIn = this.dataIn().head();
      BuildQuery f = new BuildQuery(this);
      f.byField("CorpNo_", getCorpNo());
      f.byField("Final_", 1);
      f.byField("TB_", TBType.BE.name());
      if (headIn.hasValue("CusCode_"))
         f.byField("CusCode_", headIn.getString("CusCode_"));
      if (headIn.hasValue("TBNo_"))
         f.byField("TBNo_", headIn.getString("TBNo_"));
      if (headIn.hasValue("TBDate_From"))
         f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
      if (headIn.hasValue("ManageNo_"))
         f.byField("ManageNo_", headIn.getString("ManageNo_"));
      f.add("select * from %s ", "TranB2H");
      f.setOrderText("order by TBDate_");
      MysqlQuery cdsTmp = f.open();
      DataValidateException.stopRun(Lang.as("\u627e\u4e0d\u5230\u7b26\u5408\u6761\u4ef6\u7684\u5ba2\u6237\u9000\u56de\u5355\uff0c\u8bf7\u91cd\u65b0\u67e5\u8be2\uff01"), cdsTmp.eof());
      while (cdsTmp.fetch()) {
         String appUser = cdsTmp.getString("AppUser_");
         cdsTmp.setValue("AppName", userList.getName(appUser));
         String updateUser = cdsTmp.getString("UpdateUser_");
         cdsTmp.setValue("UpdateName", userList.getName(updateUser));
      }
      this.dataOut().appendDataSet(cdsTmp);
      return true;
   }

   /**
    * Returns the lines of one confirmed slip, optionally narrowed to a line number or part, with
    * the current stock of each line's warehouse added as Stock.
    */
   public boolean Download_BEDetails() throws DataValidateException {
      DataRow headIn = this.dataIn().head();
      String TBNo = headIn.getString("TBNo_");
      DataValidateException.stopRun(Lang.as("\u5355\u636e\u7f16\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff0c\u8bf7\u786e\u8ba4\uff01"), "".equals(TBNo));
      BuildQuery bq = new BuildQuery(this);
      bq.byField("h.CorpNo_", getCorpNo());
      bq.byField("h.Final_", 1);
      bq.byField("h.TBNo_", TBNo);
      if (headIn.hasValue("It_")) {
         bq.byField("b.It_", headIn.getString("It_"));
      }
      if (headIn.hasValue("PartCode_"))
         bq.byField("b.PartCode_", headIn.getString("PartCode_"));
      bq.add("select h.TBDate_,h.TBNo_,b.It_,b.PartCode_,b.Desc_,pi.AllowDiscount_,");
      bq.add("b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,");
      bq.add("b.Remark_,b.GoodUP_,b.Discount_,b.Unit1_,b.Rate1_,h.WHCode_,b.CWCode_,b.UPControl_ ");
      bq.add("from %s h", "TranB2H");
      bq.add("inner join %s b on h.CorpNo_=B.CorpNo_ and h.TBNo_=B.TBNo_ ", "TranB2B");
      bq.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ",
            "PartInfo");
      bq.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");

      MysqlQuery cdsTmp = bq.open();
      DataValidateException.stopRun(Lang.as("\u627e\u4e0d\u5230\u7b26\u5408\u6761\u4ef6\u7684\u5ba2\u6237\u9000\u56de\u5355\uff0c\u8bf7\u91cd\u65b0\u67e5\u8be2\uff01"), cdsTmp.eof());
      this.dataOut().appendDataSet(cdsTmp);
      while (this.dataOut().fetch()) {
         this.dataOut().setValue("Stock", GetStockDetail.getStockNum(this, this.dataOut().getString("PartCode_"),
               this.dataOut().getString("CWCode_")));
      }
      return true;
   }

   /**
    * Builds the per-card sales summary via downloadDetail_VipSalesTotal, then sums it and sorts
    * it. The totals are taken before sorting, and a total row is appended only when there is data.
    */
   public boolean Download_VipSalesTotal() {
      boolean allowViewProfit = AllowViewProfit.isOn(this);

      this.downloadDetail_VipSalesTotal(allowViewProfit);

      double num = 0.0;
      double backNum = 0.0;
      double amount = 0.0;
      double backAmount = 0.0;
      double costAmount = 0.0;

      // 求合计
      this.dataOut().first();
      while (this.dataOut().fetch()) {
         num += this.dataOut().getDouble("Num_");
         backNum += this.dataOut().getDouble("BackNum_");
         amount += this.dataOut().getDouble("Amount_");
         backAmount += this.dataOut().getDouble("BackAmount_");
         costAmount += this.dataOut().getDouble("CostAmount_");
      }

      // 当前数据排序
      if (this.dataIn().head().hasValue("Sort")) {
         if ("Amount".equals(this.dataIn().head().getString("Sort")))
            this.dataOut().setSort("Amount_ DESC");
         else if ("BackAmount".equals(this.dataIn().head().getString("Sort")))
            this.dataOut().setSort("BackAmount_ DESC");
         else if ("Profit".equals(this.dataIn().head().getString("Sort")))
            this.dataOut().setSort("Profit_ DESC");
         else if ("ProfitRate".equals(this.dataIn().head().getString("Sort")))
            this.dataOut().setSort("ProfitRate_ DESC");
      }

      // 如果有数据则添加一行求和
      this.dataOut().first();
      if (!this.dataOut().eof()) {
         this.dataOut().append();
         this.dataOut().setValue("Name_", Lang.as("\u5408\u8ba1\uff1a"));
         this.dataOut().setValue("Num_", num);
         this.dataOut().setValue("BackNum_", backNum);
         this.dataOut().setValue("Amount_", amount);
         this.dataOut().setValue("BackAmount_", backAmount);

         // Cost, profit and margin appear in the total row only for users allowed to see profit.
         // For example, amount 1000, returns 100 and cost 600 give profit 300 and a margin of
         // 33.3.
         if (allowViewProfit) {
            this.dataOut().setValue("CostAmount_", costAmount);
            this.dataOut().setValue("Profit_", (amount - backAmount) - costAmount);
            // Skipping the margin when net sales are zero avoids dividing by zero; ProfitRate_
            // then stays unset.
            if ((amount - backAmount) != 0) {
               this.dataOut().setValue("ProfitRate_",
                     Utils.roundTo(this.dataOut().getDouble("Profit_") / (amount - backAmount) * 100, -1));
            }
         }
      }

      return true;
   }

   /**
    * Returns line-level sales (BE) and returns (AI) for one existing member card, sorted by
    * amount. Quantities exclude spare units, and returns are negated.
    */
   public boolean Download_VipSalesTotalDetail() {
      DataRow headIn = this.dataIn().head();
      DataSet dataOut = this.dataOut();
      // 验证会员卡是否存在
      String vipcode = headIn.getString("Code_");
      VipCardEntity vipcard = EntityQuery
            .findOne(this, VipCardEntity.class, vipcode).orElse(null);
      if (vipcard == null)
         return this.fail(Lang.as("\u60a8\u8f93\u5165\u7684\u4f1a\u5458\u5361\u53f7\u4e0d\u5b58\u5728\uff0c\u8bf7\u6838\u67e5!"));
      dataOut.head().setValue("VipName_", vipcard.getName_()); // 会员卡名称
      boolean allowViewProfit = AllowViewProfit.isOn(this);
      // 查询会员销售及退回明细
      BuildQuery f2 = new BuildQuery(this);
      f2.byField("H.CorpNo_", this.getCorpNo());
      if (headIn.hasValue("TBDate_From")) {
         FastDate startDate = headIn.getFastDate("TBDate_From");
         FastDate endDate = headIn.getFastDate("TBDate_To");
         f2.byBetween("H.TBDate_", startDate, endDate);
      }
      f2.byParam("H.TB_='BE' or H.TB_='AI'");
      f2.byField("H.CardNo_", headIn.getString("Code_")); // 卡号
      if (!ShowAllCus.isOn(this))
         f2.byField("H.SalesCode_", this.getUserCode());
      if (headIn.hasValue("Brand_"))
         f2.byField("pi.Brand_", headIn.getString("Brand_"));
      if (headIn.hasValue("Class1_"))
         f2.byField("pi.Class1_", headIn.getString("Class1_"));
      if (headIn.hasValue("Class2_"))
         f2.byField("pi.Class2_", headIn.getString("Class2_"));
      if (headIn.hasValue("Class3_"))
         f2.byField("pi.Class3_", headIn.getString("Class3_"));

      Variant ADay = new Variant();
      if (HideHistory.isHideHistoryData(this, ADay))
         f2.byParam(
               String.format("H.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
      f2.byField("B.Final_", true);
      f2.add("select B.PartCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,");
      // The cost column is selected only for profit viewers. The per-line profit below depends on
      // it.
      if (allowViewProfit) {
         f2.add("case when H.TB_='AI' then -B.Num_*B.CostUP_ ");
         f2.add("else B.Num_*B.CostUP_ end as CostAmount_,");
      }
      // Spare units are excluded and returns are negated. For example, a BE line with Num_ 5,
      // SpareNum_ 1 and OriUP_ 10 gives 4 and 40; the same AI line gives -4 and -40.
      f2.add("case when H.TB_='AI' then -(B.Num_-B.SpareNum_) ");
      f2.add("else (B.Num_-B.SpareNum_) end as Num_,");
      f2.add("case when H.TB_='AI' then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
      f2.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end as Amount_ ");
      f2.add("from %s B inner join %s H ", "TranB2B", "TranB2H");
      f2.add("on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ");
      f2.add("inner join %s pi on pi.CorpNo_=H.CorpNo_ and pi.Code_=B.PartCode_", "PartInfo");

      dataOut.appendDataSet(f2.open());
      dataOut.setSort("Amount_ DESC"); // 按销售额由大至小
      for (dataOut.first(); dataOut.fetch(); ) {
         // 毛利:销售额
         if (allowViewProfit) {
            double profit = Utils.roundTo(dataOut.getDouble("Amount_") - dataOut.getDouble("CostAmount_"), -2);
            dataOut.setValue("Profit_", profit);
            if (dataOut.getDouble("Amount_") != 0) {
               double profitRate = Utils
                     .roundTo(dataOut.getDouble("Profit_") / dataOut.getDouble("Amount_") * 100, -2);
               dataOut.setValue("ProfitRate_", profitRate);
            }
         }
      }
      return true;
   }

   /**
    * Only an unconfirmed slip is repaired, by deleting the fund ledger entries recorded for its
    * number. Every problem is collected in err, and checkErrors raises them together.
    */
   public boolean RepairBE() throws DataException {
      DataRow headIn = this.dataIn().head();
      ErrorListException err = new ErrorListException();
      String TBNo = headIn.getString("TBNo_");

      BuildQuery bq = new BuildQuery(this);
      bq.byField("CorpNo_", this.getCorpNo());
      bq.byField("TBNo_", TBNo);
      bq.add("select * from %s", "TranB2H");
      bq.open();
      if (!bq.dataSet().eof()) {
         if (bq.dataSet().getBoolean("Final_"))
            err.add(Lang.as("\u6b64\u5355\u5df2\u786e\u8ba4\uff0c\u4e0d\u9700\u4fee\u590d\uff01"));
         else {
            // 删除此单的资金帐
            if (!FinanceTools.deleteAccBook(this, TBNo)) {
               err.add(Lang.as("\u6b64\u5355\u4fee\u590d\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u4fee\u590d\uff01"));
            }
         }
      } else
         err.add(Lang.as("\u6b64\u5355\u53f7\u672a\u627e\u5230\uff0c\u4e0d\u5141\u8bb8\u4fee\u590d\uff0c\u8bf7\u6838\u67e5\uff01"));
      err.checkErrors();
      return true;
   }

   /**
    * 查询临时客户表
    */
   public boolean getTempCustomers() throws DataValidateException {
      DataRow headIn = this.dataIn().head();
      String tb = headIn.getString("TB_");
      DataValidateException.stopRun(Lang.as("\u5355\u636e\u7c7b\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), "".equals(tb));
      BuildQuery f1 = new BuildQuery(this);
      f1.byField("CorpNo_", this.getCorpNo());
      f1.byField("TB_", tb);
      if (headIn.hasValue("SearchText_"))
         f1.byField("CusName_", headIn.getString("SearchText_"));
      f1.add("select UID_,CusName_,AppDate_,AppUser_,Type_ from %s", "scanbe_head");
      f1.setOrderText("order by AppDate_");
      MysqlQuery ds = f1.open();
      DataValidateException.stopRun(Lang.as("\u5f53\u524d\u8fd8\u6ca1\u6709\u4ece\u667a\u80fd\u7ec8\u7aef\u5bfc\u5165\u7684\u5546\u54c1\uff0c\u8bf7\u60a8\u5148\u4ece\u667a\u80fd\u7ec8\u7aef\u5bfc\u5165\u540e\u518d\u6267\u884c\u6b64\u64cd\u4f5c\uff01"), ds.eof());
      while (ds.fetch()) {
         String appUser = ds.getString("AppUser_");
         ds.setValue("AppName", userList.getName(appUser));
         String updateUser = ds.getString("UpdateUser_");
         ds.setValue("UpdateName", userList.getName(updateUser));
         String salesCode = ds.getString("SalesCode_");
         ds.setValue("SalesName", userList.getName(salesCode));
         ds.setValue("Count", getScanCount(ds.getInt("UID_")));
      }
      this.dataOut().appendDataSet(ds);
      return true;
   }

   /**
    * 获取已添加商品的数量
    */
   private int getScanCount(int uid) {
      MysqlQuery ds = new MysqlQuery(this);
      ds.add("select count(*) as Count from %s", "scanbe_detail");
      ds.add("where CorpNo_='%s' and PID_=%d", getCorpNo(), uid);
      ds.open();
      return ds.getInt("Count");
   }

   /**
    * 追加临时客户到表内
    */
   public boolean appendTempCustomer() {
      DataRow headIn = this.dataIn().head();
      String cusName = headIn.getString("CusName_");
      if ("".equals(cusName))
         return this.fail(Lang.as("\u987e\u5ba2\u540d\u79f0\u4e0d\u5141\u8bb8\u7a7a\uff01"));
      String tb = headIn.getString("TB_");
      if ("".equals(tb))
         return this.fail(Lang.as("\u5355\u636e\u7c7b\u522b\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));

      BuildQuery f1 = new BuildQuery(this);
      f1.byField("CorpNo_", this.getCorpNo());
      f1.byField("TB_", tb);
      f1.byField("CusName_", cusName);
      f1.add("select * from %s", "scanbe_head");
      MysqlQuery ds = f1.open();
      if (ds.eof()) {
         ds.append();
         ds.setValue("CorpNo_", this.getCorpNo());
         ds.setValue("TB_", tb);
         ds.setValue("CusName_", cusName);
         ds.setValue("Type_", headIn.getInt("Type_"));
         ds.setValue("AppDate_", new Datetime());
         ds.setValue("AppUser_", this.getUserCode());
         ds.post();
      }
      this.dataOut().head().setValue("UID_", ds.getValue("UID_"));
      return true;
   }

    //扫码单据
    public boolean saveTempBarcode() {
        DataRow headIn = this.dataIn().head();
        String uid = headIn.getString("UID_");
        String tb = headIn.getString("TB_");

        if ("".equals(uid)) {
            return this.fail(Lang.as("UID不允许为空！"));
        }

        String barcode = headIn.getString("Barcode_");
        String partCode = headIn.getString("PartCode_");
        if ("".equals(partCode)) {
            return this.fail(Lang.as("商品编号不允许为空！"));
        }

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("UID_", uid);
        f1.add("select * from %s", "scanbe_head");
        MysqlQuery ds1 = f1.open();
        if (ds1.eof()) {
            return this.fail(Lang.as("UID 不存在！"));
        }

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("pi.CorpNo_", this.getCorpNo());
        f2.byField("pi.Code_", partCode);
        f2.add("select pi.BoxNum_,pi.BoxCode_,pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_");
        f2.add("from %s pi", "PartInfo");
        MysqlQuery ds2 = f2.open();
        if (ds2.eof()) {
            return this.fail(Lang.as("商品编号不存在！"));
        }

        // The quantity defaults to 1. Scanning the box barcode multiplies it by BoxNum_. For
        // example, Num_ 2 on a box of 12 gives 24, and no Num_ on that box barcode gives 12.
        double num = 1d;
        if ((headIn.exists("Num_"))) {
            num = headIn.getDouble("Num_");

            if (ds2.getString("BoxCode_").equals(barcode)) {
                num = ds2.getDouble("BoxNum_") * num;
            }
        } else {
            if (ds2.getString("BoxCode_").equals(barcode)) {
                num = ds2.getDouble("BoxNum_");
            }
        }

        //插入或保存明细
        BuildQuery f3 = new BuildQuery(this);
        f3.add("select * from %s", "scanbe_detail");
        f3.byField("CorpNo_", this.getCorpNo());
        f3.byField("PID_", uid);
        f3.byField("Barcode_", barcode);
        f3.byField("PartCode_", partCode);
        MysqlQuery ds3 = f3.open();
        // New rows take their price from the slip type: AE uses InUP_ and BE uses ListUP_. Other
        // types use OutUP_ when Type_ is "0" and OutUP2_ otherwise. Existing rows only accumulate
        // quantity and keep their price.
        if (ds3.eof()) {
            ds3.append();
            ds3.setValue("CorpNo_", this.getCorpNo());
            ds3.setValue("PID_", uid);
            ds3.setValue("Barcode_", barcode);
            ds3.setValue("PartCode_", partCode);
            ds3.setValue("Num_", num);

            if(TBType.AE.name().equals(tb)) {
                ds3.setValue("OriUP_", ds2.getDouble("InUP_"));
            } else if(TBType.BE.name().equals(tb)) {
                ds3.setValue("OriUP_", ds2.getDouble("ListUP_"));
            } else if ("0".equals(headIn.getString("Type_"))) {
                ds3.setValue("OriUP_", ds2.getDouble("OutUP_"));
            } else {
                ds3.setValue("OriUP_", ds2.getDouble("OutUP2_"));
            }

            ds3.setValue("AppUser_", this.getUserCode());
            ds3.setValue("AppDate_", new Datetime());
        } else {
            ds3.edit();
            ds3.setValue("Num_", ds3.getDouble("Num_") + num);
        }
        ds3.post();

        return true;
    }

    /**
     * 扫码时查询当前主控中的明细
     *
     * @throws CusNotFindException
     * @throws DataValidateException
     */
    public boolean getTempScanDetail() throws CusNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataRow row = this.dataIn().head();
        String uid = row.getString("UID_");
        if ("".equals(uid))
            return this.fail(Lang.as("UID不允许为空！"));

        BuildQuery f1 = new BuildQuery(this);
        f1.add("select CusName_,Type_,TB_ from %s", "scanbe_head");
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("UID_", uid);
        MysqlQuery ds1 = f1.open();

        if (ds1.eof())
            return this.fail(Lang.as("UID 不存在！"));

        this.dataOut().head().setValue("CusName_", ds1.getValue("CusName_"));
        this.dataOut().head().setValue("Type_", ds1.getValue("Type_"));
        this.dataOut().head().setValue("TB_", ds1.getValue("TB_"));

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("d.CorpNo_", this.getCorpNo());
        f2.byField("d.PID_", uid);
        f2.add("select d.PartCode_,d.Num_,p.Desc_,p.Spec_,p.Unit_,p.UPControl_,p.AllowDiscount_,p.BoxUnit_ as Unit1_,p.BoxNum_ as Rate1_,");
        f2.add("p.InUP_,p.OutUP_,p.OutUP2_,p.ListUP_,d.AppUser_,d.AppDate_,d.Barcode_,d.OriUP_");
        f2.add("from %s d", "scanbe_detail");
        f2.add("inner join %s p on p.CorpNo_=d.CorpNo_ and p.Code_=d.PartCode_", "PartInfo");
        MysqlQuery cdsTmp = f2.open();
        DataValidateException.stopRun(Lang.as("没有找到对应的商品信息，请您选择其他明细进行查看！"), cdsTmp.eof());
        cdsTmp.first();

        while (!cdsTmp.eof()) {
            dataOut().append();

            dataOut().setValue("PartCode_", cdsTmp.getString("PartCode_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
            dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            dataOut().setValue("Barcode_", cdsTmp.getString("Barcode_"));

            dataOut().setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
            dataOut().setValue("AppUser_", cdsTmp.getString("AppUser_"));

            dataOut().setValue("AllowDiscount_", cdsTmp.getInt("AllowDiscount_"));
            String appUser = cdsTmp.getString("AppUser_");
            dataOut().setValue("AppName", this.userList.getName(appUser));

            if (headIn.hasValue("CusCode_")) {
                String CusCode = headIn.getString("CusCode_");
                Variant Discount = new Variant();
                String UPField = TAppTranOD.GetUPFieldByCusCode(this, CusCode, Discount);
                // Picks the part price matching the customer's price column and scales it by the
                // discount to four decimals. An unrecognised column only sets a message and leaves
                // OriUP_ unset for the line.
                if ("OutUP_".equals(UPField)) {
                    dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OutUP_") * Discount.getDouble(), -4));
                } else if ("OutUP2_".equals(UPField)) {
                    dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OutUP2_") * Discount.getDouble(), -4));
                } else if ("ListUP_".equals(UPField)) {
                    dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("ListUP_") * Discount.getDouble(), -4));
                } else if ("InUP_".equals(UPField)) {
                    dataOut().setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("InUP_") * Discount.getDouble(), -4));
                } else {
                    this.setMessage(Lang.as("客户单价类别错误，请核对！"));
                }

                dataOut().setValue("GoodUP_", dataOut().getDouble("OriUP_"));
                dataOut().setValue("OriUP_", Utils.roundTo(dataOut().getDouble("OriUP_") * Discount.getDouble(), -4));
                dataOut().setValue("Discount_", Discount.getDouble());
            } else {
                dataOut().setValue("InUP_", cdsTmp.getDouble("InUP_"));
                dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
                dataOut().setValue("OutUP_", cdsTmp.getDouble("OutUP_"));
                dataOut().setValue("OutUP2_", cdsTmp.getDouble("OutUP2_"));
                dataOut().setValue("InUP_", cdsTmp.getDouble("InUP_"));
                dataOut().setValue("ListUP_", cdsTmp.getDouble("ListUP_"));
            }

            dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));

            // A given warehouse gives that warehouse's stock; otherwise the corporation-wide total
            // for the part is used.
            if (headIn.hasValue("CWCode_")) {
                dataOut().setValue("Stock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), headIn.getString("CWCode_")));
            } else {
                dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTmp.getString("PartCode_")));
            }
            cdsTmp.next();
        }
        return true;
    }

    /**
     * Reads the UID and PartCode fields without underscores, as named here, and deletes every
     * scanned row of that part in the session, whatever its barcode.
     */
    public boolean deleteScanOneDetail() {
        DataRow row = this.dataIn().head();
        String uid = row.getString("UID");
        String partCode = row.getString("PartCode");
        if ("".equals(uid))
            return this.fail(Lang.as("UID不允许为空！"));

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byField("PID_", uid);
        f2.byField("PartCode_", partCode);
        f2.add("select * from %s", "scanbe_detail");
        MysqlQuery ds2 = f2.open();
        while (ds2.fetch()) {
            ds2.delete();
        }
        return true;
    }

    /**
     * Returns a session's scanned lines with part details. A blank part code returns all of them.
     */
    public boolean getScanOneDetail() {
        DataRow headIn = this.dataIn().head();
        String uid = headIn.getString("UID_");
        String partCode = headIn.getString("PartCode_");
        if ("".equals(uid))
            return this.fail(Lang.as("UID不允许为空！"));

        BuildQuery f = new BuildQuery(this);
        f.byField("sd.CorpNo_", this.getCorpNo());
        f.byField("sd.PID_", uid);

        //查询明细的时候 编号可以为空
        if (!"".equals(partCode))
            f.byField("sd.PartCode_", partCode);

        f.add("select sd.PartCode_,sd.OriUP_,sd.Num_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_");
        f.add("from %s sd", "scanbe_detail");
        f.add("inner join %s pi on sd.PartCode_=pi.Code_ and sd.CorpNo_=pi.CorpNo_", "PartInfo");

        f.open();
        this.dataOut().appendDataSet(f.dataSet());

        return true;
    }

    /**
     * Overwrites quantity and price on the first matching scanned row. Like deleteScanOneDetail it
     * reads UID and PartCode. A missing row is ignored and still reports success.
     */
    public boolean saveoneSeacDetail() {
        DataRow headIn = this.dataIn().head();
        String uid = headIn.getString("UID");
        String partCode = headIn.getString("PartCode");
        double num = headIn.getDouble("Num_");
        double oriup = headIn.getDouble("OriUP_");

        if ("".equals(uid)) {
            return this.fail(Lang.as("UID不允许为空！"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("PID_", uid);
        f.byField("PartCode_", partCode);
        f.add("select * from %s", "scanbe_detail");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("Num_", num);
            ds.setValue("OriUP_", oriup);
            ds.post();
        }
        return true;
    }

    /**
     * Voids every unconfirmed draft (Status_ 0) of the corporation one by one through
     * UpdateStatus3, writing a one-year history entry for each.
     */
    public boolean update_status0() throws DataValidateException, TBNoNotFindException, CusNotFindException {

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Final_", false);
        f.byField("Status_", 0);
        f.add("select * from %s", "TranB2H");
        MysqlQuery cdsTmp = f.open();
        while (cdsTmp.fetch()) {
            // 零售单作废
            String TBNo = cdsTmp.getString("TBNo_");
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            UpdateStatus3(cdsTranH, cdsTranB, TBNo);
            // 记录日志
            String tempStr = String.format(Lang.as("%s 在 %s 作废了零售单 %s"),
                    this.getSession().getUserName(), new Datetime(), cdsTmp.getString("TBNo_"));
            HistoryLevel.Year1.append(this, tempStr);
        }
        return true;
    }

    /**
     * 零售销售报表
     */
    public boolean salesBE() {
        boolean allowViewProfit = AllowViewProfit.isOn(this);

        DataRow headIn = this.dataIn().head();
        Datetime dateFrom = headIn.getDatetime("DateFrom_");
        Datetime dateTo = headIn.getDatetime("DateTo_");

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        f.byParam("h.TB_ in('BE','AI')");
        f.byBetween("h.TBDate_", dateFrom, dateTo);

        //零售按业务员汇总
        f.add("select (case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end) as SalesCode_,");
        f.add("sum(case when pi.UPControl_>=0 and h.TB_='BE' then b.GoodUP_*b.Num_ when pi.UPControl_>=0 and h.TB_='AI' then -b.GoodUP_*b.Num_ else 0 end) as ActualAmount_, ");
        f.add("sum(case when pi.UPControl_>=0 and h.TB_='BE' then b.OriAmount_ when pi.UPControl_>=0 and h.TB_='AI' then -b.OriAmount_ else 0 end) as OriAmount_,");
        f.add("sum(case when pi.UPControl_<0 and h.TB_='BE' then b.OriAmount_ when pi.UPControl_<0 and h.TB_='AI' then -b.OriAmount_ else 0 end) as PreferentialAmount_,");
        f.add("sum(case when b.SpareNum_> 0 and h.TB_='BE' then (b.OriUP_*b.SpareNum_) when b.SpareNum_> 0 and h.TB_='AI' then -(b.OriUP_*b.SpareNum_) else 0 end) as SpareAmount_"); // 备台
        if (allowViewProfit) {
            f.add(",sum(case when pi.UPControl_>=0 and h.TB_='BE' then b.Num_*b.CostUP_ when pi.UPControl_>=0 and h.TB_='AI' then -(b.Num_*b.CostUP_) else 0 end) as CostAmount_");
        }
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranB2H",
                "TranB2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // The group-by clause is supplied through setOrderText, and it repeats the exact
        // salesperson expression from the select list.
        f.setOrderText("group by (case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end) ");

        MysqlQuery ds = f.open();
        ds.first();
        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("SalesCode_", ds.getString("SalesCode_"));
            String salesCode = ds.getString("SalesCode_");
            this.dataOut().setValue("SalesName_", this.userList.getName(salesCode));
            this.dataOut().setValue("ActualAmount_", ds.getDouble("ActualAmount_"));
            this.dataOut().setValue("OriAmount_", ds.getDouble("OriAmount_"));
            // The reported preferential amount is actual minus original minus the sum of
            // negative-UPControl_ lines. For example, 1000, 900 and -20 give 120.
            this.dataOut().setValue("PreferentialAmount_", ds.getDouble("ActualAmount_") - ds.getDouble("OriAmount_") - ds.getDouble("PreferentialAmount_"));
            this.dataOut().setValue("SpareAmount_", ds.getDouble("SpareAmount_"));
            if (allowViewProfit) {
                double oriAmount = ds.getDouble("OriAmount_");
                double costAmount = ds.getDouble("CostAmount_");
                double profit = oriAmount - costAmount;
                // Profit is the original amount minus cost, and the margin is rounded to one
                // decimal only when the original amount is nonzero.
                if (oriAmount != 0) {
                    double profitRate = profit / oriAmount * 100;
                    this.dataOut().setValue("ProfitRate_", Utils.roundTo(profitRate, -1));
                }

                this.dataOut().setValue("Profit_", profit);
            }

        }
        return true;
    }

    /**
     * 销售报表明细
     */
    public boolean salesBEDetail() {
        DataRow headIn = this.dataIn().head();
        Datetime dateFrom = headIn.getDatetime("DateFrom_");
        Datetime dateTo = headIn.getDatetime("DateTo_");
        String salesCode = headIn.getString("SalesCode_");

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", true);
        f.byField("(case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end)", salesCode);
        f.byParam("h.TB_ in('BE','AI')");
        f.byBetween("h.TBDate_", dateFrom, dateTo);

        f.add("select (case when ifnull(h.SalesCode_,'')='' then h.AppUser_ else h.SalesCode_ end) as SalesCode_,");
        f.add("h.TB_,h.TBNo_,h.TBDate_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,");
        f.add("(case when pi.UPControl_>=0 and h.TB_='BE' then b.GoodUP_*b.Num_ when pi.UPControl_>=0 and h.TB_='AI' then b.GoodUP_*b.Num_ else 0 end) as ActualAmount_, ");
        f.add("(case when pi.UPControl_>=0 and h.TB_='BE' then b.OriAmount_ when pi.UPControl_>=0 and h.TB_='AI' then b.OriAmount_ else 0 end) as OriAmount_,");
        f.add("(case when pi.UPControl_<0 and h.TB_='BE' then b.OriAmount_ when pi.UPControl_<0 and h.TB_='AI' then b.OriAmount_ else 0 end) as PreferentialAmount_,");
        f.add("(case when b.SpareNum_> 0 and h.TB_='BE' then (b.OriUP_*b.SpareNum_) when b.SpareNum_> 0 and h.TB_='AI' then (b.OriUP_*b.SpareNum_) else 0 end) as SpareAmount_"); // 备台

        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranB2H",
                "TranB2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");

        f.setOrderText("order by b.TBNo_,b.It_ ");
        MysqlQuery ds = f.open();
        ds.first();
        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("TB_", ds.getString("TB_"));
            this.dataOut().setValue("TBNo_", ds.getString("TBNo_"));
            this.dataOut().setValue("TBDate_", ds.getDatetime("TBDate_"));
            this.dataOut().setValue("PartCode_", ds.getString("PartCode_"));
            this.dataOut().setValue("Desc_", ds.getString("Desc_"));
            this.dataOut().setValue("Spec_", ds.getString("Spec_"));
            this.dataOut().setValue("Unit_", ds.getString("Unit_"));
            this.dataOut().setValue("Num_", ds.getDouble("Num_"));
            this.dataOut().setValue("ActualAmount_", ds.getDouble("ActualAmount_"));
            this.dataOut().setValue("OriAmount_", ds.getDouble("OriAmount_"));
            this.dataOut().setValue("PreferentialAmount_", ds.getDouble("ActualAmount_") - ds.getDouble("OriAmount_") - ds.getDouble("PreferentialAmount_"));
            this.dataOut().setValue("SpareAmount_", ds.getDouble("SpareAmount_"));
        }

        this.dataOut().head().setValue("SalesCode_", salesCode);
        this.dataOut().head().setValue("SalesName_", userList.getName(salesCode));
        return true;
    }

    /**
     * Appends every line of a BE source slip to a BE target draft in one transaction. Lines are
     * repriced for the target's customer and member card, and their amounts are added to the
     * target header total.
     */
    public boolean copyTicket() throws CusNotFindException, TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();

            String srcTB = dataIn.getString("srcTB");
            DataValidateException.stopRun(Lang.as("暂只支持从BE单复制"), !TBType.BE.name().equals(srcTB));
            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun(Lang.as("暂只支持复制到BE单"), !TBType.BE.name().equals(tarTB));

            //核对源单据与目标单据

            //打开源单据
            CustomCredential source = new CustomCredential(this, TBType.BE);
            source.open(dataIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), source.getTbNo()), source.getBody().size() == 0);
            MysqlQuery cdsSrcB = source.getBody();
            //打开目标单据
            CustomCredential target = new CustomCredential(this, TBType.BE);
            target.open(dataIn.getString("targetTBNo"), true);
            // The target must still be an unconfirmed draft; both Status_ 1 and Final_ are
            // rejected.
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"), target.head().getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("调用错误，不允许修改已生效的单据！"), target.head().getBoolean("Final_"));
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            //判断商品是否已经添加进单身
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                String err = String.format(Lang.as("当前单据已经存在商品编号 %s ，不允许重复添加！"), partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            TWHControl whs = TWHControl.getWHControl(this);
            String WHCode = cdsTarH.getString("WHCode_");
            double discount = 0;

            // 获取会员打折信息
            String vipcode = cdsTarH.getString("CardNo_");
            VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, vipcode).orElse(null);
            DataValidateException.stopRun(String.format(Lang.as("系统中不存在会员卡号 %s，无法获取会员打折信息！"), vipcode), vipcard == null);

            //判断是否该客户专用
            String cusCode = cdsTarH.getString("CusCode_");
            if (!cusCode.equals(vipcard.getCusCode_())) {
                throw new WorkingException(String.format(Lang.as("当前客户 %s 与会员 %s 不匹配，零售单无法复制！"), cusCode, vipcode));
            }

            // 获取打折信息
            if (vipcard.getDisAcountType_() == VipCardEntity.DisAcountTypeEnum.打折优惠) {
                discount = vipcard.getDiscount_();
            }
            
            boolean cwctrl  = EnableTranDetailCW.isOn(this);
            //获取客户适用的单价字段
            Variant Discount = new Variant();
            Variant GetLastUP = new Variant();
            String CusCode =  cdsTarH.getString("CusCode_");
            SalesUnitPriceField upf = new SalesUnitPriceField(this);
            String UPField = upf.GetUPFieldByCusCode(CusCode, Discount, GetLastUP);
            double totalAmount = 0;
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                cdsTarB.append(); //复制商品到新的单据
                cdsTarB.setValue("CorpNo_", getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                // The line number is the record number right after append, so copied lines
                // continue from the target's existing lines.
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("PartCode_", partCode);
                cdsTarB.setValue("CusPart_", partCode);
                cdsTarB.setValue("Desc_", cdsSrcB.getString("Desc_"));
                cdsTarB.setValue("Spec_", cdsSrcB.getString("Spec_"));
                cdsTarB.setValue("Num_", cdsSrcB.getDouble("Num_"));
                cdsTarB.setValue("SpareNum_", cdsSrcB.getDouble("SpareNum_"));
                cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num1_"));
                cdsTarB.setValue("Remark_", cdsSrcB.getString("Remark_"));
                cdsTarB.setValue("Unit_", cdsSrcB.getString("Unit_"));
                cdsTarB.setValue("Rate1_", cdsSrcB.getDouble("Rate1_"));
                cdsTarB.setValue("Unit1_", cdsSrcB.getString("Unit1_"));
                cdsTarB.setValue("CostUP_", 0);
                cdsTarB.setValue("Final_", false);
                cdsTarB.setValue("UPControl_", cdsSrcB.getString("UPControl_"));
                cdsTarB.setValue("AllowDiscount_", cdsSrcB.getString("AllowDiscount_"));
  
                // The line warehouse comes from the warehouse-control mode applied to the source
                // line and the target header warehouse. With line-level warehouses enabled it is
                // then replaced by the part's default.
                String cwCode = whs.getBodyWH(cdsSrcB, WHCode);
                DataValidateException.stopRun(Lang.as("单身仓别不允许为空"), "".equals(cwCode));

                BuildQuery fPart = new BuildQuery(this);
                fPart.byField("CorpNo_", getCorpNo());
                fPart.byField("Code_", partCode);
                fPart.add("select %s as OriUP_,ListUP_,CWCode_ from %s", UPField, "PartInfo");
                MysqlQuery cdsPart = fPart.open();
                
                DataValidateException.stopRun(String.format(Lang.as("系统中不存在商品编号 %s，无法添加！"), partCode),
                        cdsPart.eof());
                
                //增加判断仓库控制
                if (cwctrl) {
                    cwCode = cdsPart.getString("CWCode_");
                }
                cdsTarB.setValue("CWCode_", cwCode);

                //销售价格不取原单信息，需要取新单据信息
                double oriUP = cdsPart.getDouble("OriUP_");
                // A zero discount is treated as 1 and kept for later lines. For example, a card
                // discount of 0.9 on a part price of 100 gives OriUP_ 90.
                discount = discount == 0 ? 1 : discount;
                cdsTarB.setValue("Discount_", discount);
                cdsTarB.setValue("OriUP_", oriUP * discount);

                // For the member price column with a nonzero price, GoodUP_ holds the list price
                // so the member discount stays visible. Otherwise GoodUP_ equals OriUP_.
                if ("VipUP_".equals(UPField) && cdsTarB.getDouble("OriUP_") != 0) {
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("ListUP_"));
                } else {
                    cdsTarB.setValue("GoodUP_", cdsTarB.getDouble("OriUP_"));
                }

                if (AvailableStockOption.isOn(this)) {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getAvaiNum(this, partCode, cwCode));
                } else {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cwCode));
                }

                // 预留数量不计金额
                if (cdsTarB.getDouble("SpareNum_") == 0) {
                    cdsTarB.setValue("OriAmount_",
                            Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                } else {
                    cdsTarB.setValue("OriAmount_", 0);
                }
                cdsTarB.setValue("UpdateKey_", Utils.newGuid());
                cdsTarB.post();

                totalAmount += cdsTarB.getDouble("OriAmount_");
            }
            // The header total is increased by the new lines' amounts, not recomputed, so the
            // existing lines' amounts are kept as they were.
            cdsTarH.edit();
            cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            cdsTarH.post();

            tx.commit();
            return true;
        }
    }

    /**
     * 接收在线订货单，输出生成零售单所需的数据
     */
    public boolean importFromOE() throws DataException {
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("调用错误，在线订货单号不允许为空！"), "".equals(tbNo));

        // 只能导入一次
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("ManageNo_", tbNo);
        f1.setMaximum(1);
        f1.add("select * from %s ", "TranB2H");
        MysqlQuery cdsTmp1 = f1.open();
        if (!cdsTmp1.eof()) {
            return this.fail(Lang.as("此单已被生成零售单，不允许重复操作！"));
        }

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byField("TBNo_", tbNo);
        f2.add("select * from %s ", "TranDEH");
        f2.open();

        MysqlQuery cdsTranH = f2.open();
        // Copies the order header to the output and sets Process_ to 1 on the order, marking it as
        // opened.
        dataOut().head().copyValues(cdsTranH.current());
        // 已被打开标记
        cdsTranH.edit();
        cdsTranH.setValue("Process_", 1);
        cdsTranH.post();

        // 导出单身
        BuildQuery f3 = new BuildQuery(this);
        f3.byField("b.CorpNo_", this.getCorpNo());
        f3.byField("b.TBNo_", tbNo);
        f3.add("select b.*,");
        f3.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_,pi.BoxNum_,pi.UPControl_");
        f3.add("from %s b", "TranDEB");
        f3.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        MysqlQuery cdsTranB = f3.open();
        dataOut().appendDataSet(cdsTranB);

        // 更新所有单身中的库存信息
        dataOut().first();
        boolean avaiStockOption = AvailableStockOption.isOn(this);

        // Stock is the corporation-wide figure, available or on hand depending on the
        // available-stock option, because an order line carries no warehouse yet.
        while (dataOut().fetch()) {
            if (avaiStockOption) {
                dataOut().setValue("Stock_",
                        GetStockTotal.getAvaiNum(this, getCorpNo(), dataOut().getString("PartCode_")));
            } else {
                dataOut().setValue("Stock_",
                        GetStockTotal.getStockNum(this, getCorpNo(), dataOut().getString("PartCode_")));
            }
        }

        String corpNo = cdsTranH.getString("CorpNo_");
        String cusCorpNo = cdsTranH.getString("CusCorpNo_");
        String remark = cdsTranH.getString("Remark_");
        String userCode = cdsTranH.getString("AppUser_");

        // 向下单用户发出一封信件
        MessageQueue queue = new MessageQueue(userCode);
        queue.setCorpNo(cusCorpNo);
        var shortName = ourInfoList.getShortName(corpNo);
        queue.setSubject(Lang.as("在线采购单【%s】已被上游【%s】接收"), tbNo, shortName);
        queue.append(Lang.as("单据日期：%s "), cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append(Lang.as("订货单号：%s "), tbNo);
        queue.append("<br />");
        queue.append(Lang.as("总金额：%s "), cdsTranH.getDouble("TOriAmount_", -2));
        queue.append("<br />");
        queue.append(Lang.as("订货说明：%s"), "".equals(remark) ? Lang.as("(空)") : remark);
        queue.append("<br />");

        UrlRecord url = new UrlRecord();
        url.setName(Lang.as("点击查看")).setSite("TFrmTranDE.modify").putParam("tbNo", tbNo);
        queue.append(String.format("%s<a href=\"%s\">%s</a>", Lang.as("订货明细："), url.getUrl(), url.getName()));

        queue.send(this);

        // 记录操作日志
        String tempStr = String.format(Lang.as("%s 将在线订货单【%s】生成零售单"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // Keeps one Mongo document per order. An existing message_ list is loaded, the new entry
        // is appended, and the whole list is written back.
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", Utils.safeString(getCorpNo()), Utils.safeString(tbNo));
        mongo.open();
        DataSet dataLog = new DataSet();
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", this.getCorpNo());
            mongo.setValue("tbNo_", tbNo);
        } else {
            mongo.edit();
            dataLog.appendDataSet(mongo.getChildDataSet("message_"));
        }
        dataLog.append();
        dataLog.setValue("time_", new Datetime());
        dataLog.setValue("userCode_", getUserCode());
        dataLog.setValue("userName_", getSession().getUserName());
        String bookname = ourInfoList.getShortName(this.getCorpNo());
        tempStr = String.format(Lang.as("供应商【%s】已接收您的订单，正在备货"), bookname);
        dataLog.setValue("content_", tempStr);
        mongo.setChildDataSet("message_", dataLog);
        mongo.post();

        return true;
    }

    /**
     * 设置物流信息
     */
    public boolean setLogistics() throws TBNoNotFindException, DataValidateException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        int status = cdsTranH.getInt("Status_");
        DataValidateException.stopRun(Lang.as("作废状态不允许修改物流信息"), status == -1);

        cdsTranH.edit();
        var logistics = headIn.getString("Logistics_");
        var fastMail = headIn.getString("FastMail_");
        cdsTranH.setValue("Logistics_", logistics);
        cdsTranH.setValue("FastMail_", fastMail);
        cdsTranH.setValue("Contact_", headIn.getString("Contact_"));
        cdsTranH.setValue("Tel_", headIn.getString("Tel_"));
        cdsTranH.setValue("Wight_", headIn.getDouble("Wight_"));
        cdsTranH.setValue("PostFee_", headIn.getDouble("PostFee_"));
        // 保存收货地址
        String address = "";
        if (headIn.hasValue("Area1_") && !Lang.as("请选择").equals(headIn.getString("Area1_")) && !Lang.as("(无)").equals(headIn.getString("Area1_"))) {
            cdsTranH.setValue("Area1_", headIn.getString("Area1_"));
            address = headIn.getString("Area1_");
        }
        if (headIn.hasValue("Area2_") && !Lang.as("请选择").equals(headIn.getString("Area2_")) && !Lang.as("(无)").equals(headIn.getString("Area2_"))) {
            cdsTranH.setValue("Area2_", headIn.getString("Area2_"));
            address += headIn.getString("Area2_");
        }
        if (headIn.hasValue("Area3_") && !Lang.as("请选择").equals(headIn.getString("Area3_")) && !Lang.as("(无)").equals(headIn.getString("Area3_"))) {
            cdsTranH.setValue("Area3_", headIn.getString("Area3_"));
            address += headIn.getString("Area3_");
        }
        if (headIn.hasValue("Area4_") && !Lang.as("请选择").equals(headIn.getString("Area4_")) && !Lang.as("(无)").equals(headIn.getString("Area4_"))) {
            cdsTranH.setValue("Area4_", headIn.getString("Area4_"));
            address += headIn.getString("Area4_");
        }
        if (headIn.hasValue("Area5_")) {
            cdsTranH.setValue("Area5_", headIn.getString("Area5_"));
            address += headIn.getString("Area5_");
        }
        if (!Utils.isEmpty(address)) {
            cdsTranH.setValue("Address_", address);
        }
        cdsTranH.post();

        //同步物流信息至奇门订单
        var manageNo = cdsTranH.getString("ManageNo_");
        if (manageNo.startsWith("OC") && !"".equals(fastMail)) {
            DataRow qmHeadIn = new DataRow();
            qmHeadIn.setValue("tbNo", manageNo);
            qmHeadIn.setValue("logisticsName", logistics);
            qmHeadIn.setValue("fastMail", fastMail);
            MallServices.SvrQimenDeliveryConfirm.execute.callLocal(this, qmHeadIn).isOkElseThrow();
        }

        //同步物流信息至商城订单
        if (manageNo.startsWith(TBType.MO.name()) && !Utils.isEmpty(fastMail)) {
            if (OrderChannel.DITENG_C_MALL.name().equals(cdsTranH.getString("OrderChannel_"))) {
                var mallShop = new SytenixMallUserOrder(this);
                mallShop.syncMallShop(manageNo, logistics, fastMail, false);
            }
        }

        return true;
    }

    /**
     * 修改整体物流信息
     */
    public boolean modifyLogistics() throws TBNoNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // 打开销售单据
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        int status = cdsTranH.getInt("Status_");
        DataValidateException.stopRun(Lang.as("作废状态不允许修改物流信息"), status == -1);
        DataValidateException.stopRun(Lang.as("物流公司不允许为空！"), !headIn.hasValue("Logistics_"));
        cdsTranH.edit();
        String logistics = headIn.getString("Logistics_");
        cdsTranH.setValue("Logistics_", logistics);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        return true;
    }

    /**
     * Gathers everything needed to print a waybill: the slip with its template and online-order
     * shop data, lines without the {05} part, and the sender configuration of the logistics outlet
     * named on the slip. The outlet must exist and be enabled.
     */
    public boolean getTranBE() throws DataValidateException, WorkingException {
        // 取出表头
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空"), Utils.isEmpty(tbNo));
        //打开表头
        DataRow headOut = this.dataOut().head();
        MysqlQuery tranBEH = new MysqlQuery(this);
        tranBEH.add("select bh.*,et.BuildText_,et.Template_,och.ShopName_,och.PayTime_ as OCPayTime_,och.AppDate_ as OCAppDate_ from %s bh", "TranB2H");
        tranBEH.add("left join %s et on et.CorpNo_='%s' and bh.CorpNo_=et.CorpNo_ and bh.TBNo_=et.TBNo_",
                "t_o2o_electronictemplage", getCorpNo());
        tranBEH.add("left join %s och on och.CorpNo_='%s' and bh.CorpNo_=och.CorpNo_ and bh.ManageNo_=och.ManageNo_",
                "TranOCH", getCorpNo());
        tranBEH.add("where bh.CorpNo_='%s' and bh.TBNo_='%s'", getCorpNo(), sqlLiteral(tbNo));
        tranBEH.open();
        DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), tranBEH.eof());
        headOut.copyValues(tranBEH.current());
        // 打开表体
        MysqlQuery tranBEB = new MysqlQuery(this);
        tranBEB.add("select tb.*,pi.Barcode_,pi.DefaultCW_ from %s tb", "TranB2B");
        tranBEB.add("inner join %s pi on pi.CorpNo_=tb.CorpNo_ and pi.Code_=tb.PartCode_",
                "PartInfo");
        tranBEB.add("where tb.CorpNo_='%s' and tb.TBNo_='%s'", getCorpNo(), sqlLiteral(tbNo));
        tranBEB.add("and tb.PartCode_<>'{05}'");
        tranBEB.open();
        this.dataOut().appendDataSet(tranBEB);
        String logistics = tranBEH.getString("Logistics_");
        if (Utils.isEmpty(logistics))
            throw new WorkingException(Lang.as("物流公司不允许为空"));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select lu.Name_,ol.* from %s ol", "t_o2o_logistics");
        cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_",
                "LogisticsUsed", getCorpNo());
        cdsTmp.add("where ol.CorpNo_='%s'", getCorpNo());
        cdsTmp.add("and lu.Name_='%s'", logistics);
        cdsTmp.open();
        DataValidateException.stopRun(Lang.as("没有找到对应的网点，请重新确认！"), cdsTmp.eof());
        int status = cdsTmp.getInt("Status_");
        if (status != 1)
            DataValidateException.stopRun(Lang.as("当前物流网点设置启用"), true);

        // 非顺丰物流必须先设置打印机
        String logisticsCode = cdsTmp.getString("LogisticsCode_");
        // Every logistics code except the single exempt one needs a configured printer name before
        // printing.
        if (!"SF".equals(logisticsCode))
            DataValidateException.stopRun(Lang.as("请先在物流维护设置好打印机"), "".equals(cdsTmp.getString("PrintName_")));
        headOut.setValue("Logistics_", cdsTmp.getString("Name_"));
        headOut.setValue("LogisticsCode_", logisticsCode);
        headOut.setValue("CustomerName_", cdsTmp.getString("CustomerName_"));
        headOut.setValue("CustomerPwd_", cdsTmp.getString("CustomerPwd_"));
        headOut.setValue("MonthCode_", cdsTmp.getString("MonthCode_"));
        headOut.setValue("Company_", cdsTmp.getString("Company_"));
        headOut.setValue("UserName_", cdsTmp.getString("UserName_"));
        headOut.setValue("Mobile_", cdsTmp.getString("Mobile_"));// 手机号码
        headOut.setValue("ProvinceName", cdsTmp.getString("Area1_"));// 省份
        headOut.setValue("CityName", cdsTmp.getString("Area2_"));// 城市
        headOut.setValue("ExpAreaName", cdsTmp.getString("Area3_"));// 地区
        headOut.setValue("Address", cdsTmp.getString("Address_"));// 详细地址
        headOut.setValue("Remark", cdsTmp.getString("Remark_"));// 说明
        headOut.setValue("PrintName_", cdsTmp.getString("PrintName_"));
        headOut.setValue("InvoicePrintName_", cdsTmp.getString("InvoicePrintName_"));
        headOut.setValue("CorpNo_", this.getCorpNo());
        headOut.setValue("TemplateUrl_", cdsTmp.getString("TemplateUrl_"));
        headOut.setValue("CustomTemplateUrl_", cdsTmp.getString("CustomTemplateUrl_"));
        headOut.setValue("SFType_",cdsTmp.getString("SFType_"));
        headOut.setValue("Insure_",cdsTmp.getString("Insure_"));
        headOut.setValue("Packaging_",cdsTmp.getBoolean("Packaging_"));
        headOut.setValue("Overweight_",cdsTmp.getBoolean("Overweight_"));
        headOut.setValue("KeepFresh_",cdsTmp.getBoolean("KeepFresh_"));
        // 追加店铺的 owner_id，找不到店铺时取店铺代码
        var shopCode = tranBEH.getString("ShopCode_");
        var ownerId = EntityQuery.findOne(this, LinkShopInfoEntity.class, shopCode)
                .map(LinkShopInfoEntity::getOwner_id_)
                .orElse(shopCode);
        headOut.setValue("owner_id", ownerId);
        return true;
    }

    /**
     * 保存电子面单信息
     */
    public boolean modifyFastMail() throws Exception {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(String.format("TBNo_ %s",Lang.as("不允许为空")), !headIn.hasValue("TBNo_"));

        //更新tranh表信息
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery tranBEH = new MysqlQuery(this);
        tranBEH.add("select * from %s", "TranB2H");
        tranBEH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), sqlLiteral(tbNo));
        tranBEH.open();
        DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), tranBEH.eof());
        String fastMail = headIn.getString("FastMail_");//物流单号
        String logistics = headIn.getString("Logistics_");//物流网点
        tranBEH.edit();
        tranBEH.setValue("FastMail_", fastMail);
        tranBEH.setValue("Logistics_", logistics);
        tranBEH.setValue("UpdateUser_", this.getUserCode());
        tranBEH.setValue("UpdateDate_", new Datetime());
        tranBEH.post();

        //更新模板打印记录表
        MysqlQuery template = new MysqlQuery(this);
        template.add("select * from %s", "t_o2o_electronictemplage");
        template.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), sqlLiteral(headIn.getString("TBNo_")));
        template.open();
        // New template records start with zero print counts and an empty remark. Existing ones are
        // edited in place, and both paths then store the tracking number and template texts.
        if (template.eof()) {
            template.append();
            template.setValue("CorpNo_", this.getCorpNo());
            template.setValue("TBNo_", tbNo);
            template.setValue("IsElectronic_", 0);
            template.setValue("IsInvoice_", 0);
            template.setValue("Remark_","");
            template.setValue("AppUser_", this.getUserCode());
            template.setValue("AppDate_", new Datetime());

        } else
            template.edit();
        template.setValue("FastMail_", fastMail);
        template.setValue("BuildText_", headIn.getString("BuildText_"));
        template.setValue("Template_", headIn.getString("Template_"));
        template.setValue("UpdateUser_", this.getUserCode());
        template.setValue("UpdateDate_", new Datetime());
        template.post();

        // 有管理编号时通知外部商城
        var manageNo = tranBEH.getString("ManageNo_");
        if (!"".equals(manageNo)) {
            // 奇门订单发货
            var tranOCH = new MysqlQuery(this);
            tranOCH.add("select * from %s", "TranOCH");
            tranOCH.add("where CorpNo_='%s' and ManageNo_='%s' and Status_=1", this.getCorpNo(), manageNo);
            tranOCH.open();
            if (!tranOCH.eof() && !"".equals(fastMail)) {
                var ocNo = tranOCH.getString("TBNo_");
                var qmHeadIn = new DataRow();
                qmHeadIn.setValue("tbNo", ocNo);
                qmHeadIn.setValue("logisticsName", logistics);
                qmHeadIn.setValue("fastMail", fastMail);
                MallServices.SvrQimenDeliveryConfirm.execute
                        .callLocal(this, qmHeadIn)
                        .isOkElseThrow();
            }

            // 同步订单到EC商城
            var orderChannel = tranBEH.getString("OrderChannel_");
            if (OrderChannel.DITENG_C_MALL.name().equals(orderChannel)) {
                var sytenixMallService = new SytenixMallUserOrder(this);
                sytenixMallService.syncMallShop(manageNo, logistics, fastMail, false);
            }
        }
        if (!Utils.isEmpty(manageNo)){
            QimenOrderAction.订单发货.appendHistory(this, manageNo, String.format(Lang.as("零售单 %s 获取电子面单 %s"),tbNo,fastMail));
        }
        return true;
    }

    /**
     * 返回物流在用网点信息
     */
    public boolean getLogistics() {
        MysqlQuery logistics = new MysqlQuery(this);
        logistics.add("select l.FastCode_,l.Name_ from %s l", "LogisticsUsed");
        logistics.add("inner join %s o on l.CorpNo_=o.CorpNo_ and l.FastCode_=o.FastCode_", "t_o2o_logistics");
        logistics.add("where l.CorpNo_='%s' and l.Level_=0 and o.Status_=1", this.getCorpNo());
        logistics.open();
        this.dataOut().appendDataSet(logistics);
        return true;
    }

    /**
     * 更新电子面单打印和打印发货单次数
     */
    public boolean updatePrint() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataSet = this.dataIn();
            while (dataSet.fetch()){
                var tbNo = dataSet.getString("TBNo_");
                var tranh = new MysqlQuery(this);
                tranh.add("select * from %s", "TranB2H");
                tranh.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), sqlLiteral(tbNo));
                tranh.open();
                if (tranh.eof())
                    throw new WorkingException(String.format(Lang.as("零售单号 %s 数据不存在"), tbNo));
                var manageNo = tranh.getString("ManageNo_");
                if (Utils.isEmpty(manageNo))
                    throw new WorkingException(String.format(Lang.as("零售单号 %s 的管理编号不允许为空"), tbNo));

                // IsElectronic_ 1 increments the slip's PrintTimes_, and the template counter is
                // increased below as well.
                if(dataSet.getInt("IsElectronic_")==1){
                    tranh.edit();
                    tranh.setValue("PrintTimes_", tranh.getInt("PrintTimes_") + 1);
                    tranh.post();
                }
                MysqlQuery template = new MysqlQuery(this);
                template.add("select * from %s", "t_o2o_electronictemplage");
                template.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), sqlLiteral(dataSet.getString("TBNo_")));
                template.open();
                // Without a template record no counters or history are written for that slip, but
                // PrintTimes_ may already have been increased.
                if (!template.eof()) {
                    template.edit();
                    if (dataSet.getInt("IsElectronic_") == 1){
                        template.setValue("IsElectronic_", template.getInt("IsElectronic_") + 1);
                        QimenOrderAction.订单发货.appendHistory(this, manageNo, String.format(Lang.as("零售单 %s 打印电子面单"), tbNo));
                    }
                    if (dataSet.getInt("IsInvoice_") == 1){
                        template.setValue("IsInvoice_", template.getInt("IsInvoice_") + 1);
                        QimenOrderAction.订单发货.appendHistory(this, manageNo, String.format(Lang.as("零售单 %s 打印发货单"), tbNo));
                    }
                    template.setValue("UpdateUser_", this.getUserCode());
                    template.setValue("UpdateDate_", new Datetime());
                    template.post();
                }
            }
            tx.commit();
        }
        return true;
    }

    /*
     *  扫描防伪码出库
     * */
    public boolean checkCode() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("Barcode_"));
        // 检查防伪码是入库
        String securityCode = headIn.getString("Barcode_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select s.*,p.Desc_,p.Spec_ from %s s", "partsecurity");
        ds.add("inner join %s p on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_", "PartInfo");
        ds.add("where s.CorpNo_='%s' and s.SecurityCode_='%s'", this.getCorpNo(), sqlLiteral(securityCode));
        ds.open();
        DataValidateException.stopRun(Lang.as("出库失败，不存在此防伪码！"), ds.eof());
        DataValidateException.stopRun(Lang.as("该防伪码还未入库，不允许进行出货扫描！"), ds.getInt("Status_") != 1);
        MysqlQuery dsTran = new MysqlQuery(this);
        dsTran.add("select * from %s", "transecurity");
        dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), sqlLiteral(securityCode));
        dsTran.setMaximum(1);
        dsTran.open();
        if (!dsTran.eof()) {
            throw new WorkingException(String.format(Lang.as("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
        }
        this.dataOut().append();
        this.dataOut().setValue("Code_", ds.getString("PartCode_"));
        this.dataOut().setValue("Desc_", ds.getString("Desc_"));
        this.dataOut().setValue("Spec_", ds.getString("Spec_"));
        return true;
    }

    /**
     * 导出明细信息
     *
     * @throws DataValidateException 未输入单号
     */
    public boolean getExportDetail() throws DataValidateException {
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), this.dataIn().eof());
        List<String> tbNos = new ArrayList<>();
        while (this.dataIn().fetch()) {
            tbNos.add(this.dataIn().getString("TBNo_"));
        }
        BuildQuery f = new BuildQuery(this);
        f.add("select h.TBDate_,h.TBNo_,h.ManageNo_,h.Logistics_,h.FastMail_,h.Contact_,h.Tel_,h.Address_,");
        f.add("c.ShortName_ as CusName_,v.Name_ as VipName_,b.It_,b.Desc_,b.Spec_,b.Num_,b.OriUP_,");
        f.add("b.SpareNum_,b.OriAmount_,b.Remark_ from %s h", "TranB2H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        f.add("inner join %s v on h.CorpNo_=v.CorpNo_ and h.CardNo_=v.Code_", "vipcard");
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byRange("b.TBNo_", tbNos.toArray(new String[0]));
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 按店铺统计
    public boolean countByShop() {
        boolean allowViewProfit = AllowViewProfit.isOn(this);
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h1.CorpNo_", this.getCorpNo());
        // 输入日期条件
        String dateFrom = headIn.getString("BeginDate_");
        String dateTo = headIn.getString("EndDate_");
        // The date filter is applied only when both dates are given.
        if (!"".equals(dateFrom) && !"".equals(dateTo)) {
            f.byBetween("h1.TBDate_", dateFrom, dateTo);
        }

        // 其它条件
        f.byRange("h1.TB_", "BE", "AI");
        f.byField("h1.Final_", true);
        f.byParam("p.UPControl_>=0");
        if (headIn.hasValue("Brand_")) {
            f.byField("p.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("p.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("p.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("p.Class3_", headIn.getString("Class3_"));
        }

        // 合计条件
        f.add("select (case when ifnull(h2.ShopName_,'')='' then '空' else h2.shopName_ end) as ShopName_,");

        // 成本金额
        if (allowViewProfit) {
            // TB_ starting with A marks returns. Their cost is negated and each cost is divided by
            // the header ExRate_.
            f.add("sum(case when left(h1.TB_,1)='A' then -B.Num_*B.CostUP_/h1.ExRate_ ");
            f.add("else B.Num_*B.CostUP_/h1.ExRate_ end) as CostAmount_,");
        }

        // Sales and returns are split into separate positive columns (Num_ and BackNum_, Amount_
        // and BackAmount_). Only spare quantities and spare amounts are netted with a sign.
        f.add("sum(case when left(h1.TB_,1)='A' then 0 else B.Num_ end) as Num_,");
        f.add("sum(case when left(h1.TB_,1)='A' then B.Num_ else 0 end) as BackNum_,");

        f.add("sum(case when left(h1.TB_,1)='A' then -B.SpareNum_ else B.SpareNum_ end) as SpareNum_,");
        f.add("sum(case when left(h1.TB_,1)='A' then -B.SpareNum_*B.OriUP_ else B.SpareNum_*B.OriUP_ end) as SpareAmount_,");

        f.add("sum(case when left(h1.TB_,1)='A' then 0 else B.OriAmount_ end) as Amount_,");
        f.add("sum(case when left(h1.TB_,1)='A' then B.OriAmount_ else 0 end) as BackAmount_");
        f.add("from %s h1", "TranB2H");
        f.add("inner join %s b on h1.CorpNo_=b.CorpNo_ and h1.TBNo_=b.TBNo_", "TranB2B");
        f.add("inner join %s p on b.CorpNo_=p.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        f.add("left join %s h2 on h1.CorpNo_=h2.CorpNo_ and h1.ManageNo_=h2.ManageNo_ and h2.Status_=1", "TranOCH");
        f.setOrderText("group by ifnull(h2.ShopName_,'')");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 统计商品明细
    public boolean countByShopDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String shopName = headIn.getString("ShopName_");
        DataValidateException.stopRun(Lang.as("店铺不允许为空！"), "".equals(shopName));

        String dateFrom = headIn.getDatetime("DateFrom_").getDate();
        String dateTo = headIn.getDatetime("DateTo_").getDate();

        BuildQuery f = new BuildQuery(this);
        f.byField("h1.CorpNo_", this.getCorpNo());
        f.byBetween("h1.TBDate_", dateFrom, dateTo);
        f.byRange("h1.TB_", "BE", "AI");
        f.byField("h1.Final_", true);
        f.byParam("p.UPControl_>=0");

        if (Lang.as("空").equals(shopName))
            f.byParam("ifnull(h2.ShopName_,'')=''");
        else
            f.byField("h2.ShopName_", shopName);

        f.add("select h1.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.OriUP_,h1.ManageNo_,");
        f.add("(case when left(h1.TB_,1)='A' then -b.Num_ else b.Num_ end) as Num_,");
        f.add("(case when left(h1.TB_,1)='A' then -b.SpareNum_ else b.SpareNum_ end) as SpareNum_,");
        f.add("(case when left(h1.TB_,1)='A' then -b.OriAmount_ else b.OriAmount_ end) as OriAmount_");
        if (AllowViewProfit.isOn(this)) {
            f.add(",(case when left(h1.TB_,1)='A' then -b.Num_*B.CostUP_/h1.ExRate_ else b.Num_*b.CostUP_/h1.ExRate_ end) as CostAmount_");
        }
        f.add("from %s h1", "TranB2H");
        f.add("inner join %s b on h1.CorpNo_=b.CorpNo_ and h1.TBNo_=b.TBNo_", "TranB2B");
        f.add("inner join %s p on b.CorpNo_=p.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        f.add("left join %s h2 on h1.CorpNo_=h2.CorpNo_ and h1.ManageNo_=h2.ManageNo_ and h2.Status_=1", "TranOCH");

        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Loads the header and its lines ordered by line number. A missing header throws
     * TBNoNotFindException, while an empty body is allowed.
     */
    private void OpenTranDetail(MysqlQuery CDSTranH, MysqlQuery CDSTranB, String ATBNo) throws TBNoNotFindException {

        CDSTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB2H",
                this.getCorpNo(), sqlLiteral(ATBNo));
        CDSTranH.open();
        if (CDSTranH.eof())
            throw new TBNoNotFindException(ATBNo);
        CDSTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B",
                this.getCorpNo(), sqlLiteral(ATBNo));
        CDSTranB.add("order by It_");
        CDSTranB.open();
    }

    /**
     * Reverses a confirmed slip back to draft. It runs its checks in order (transfer state,
     * receivable verification, cashier handover, closed month, finance transfer, status), then
     * reverses stock, lot numbers, member, bank and credit books, and queues follow-up work. The
     * dataOut head is left for update_status_0.
     */
    private boolean UpdateStatus0(MysqlQuery CDSTranH, MysqlQuery CDSTranB, String tbNo) throws DataException {
        // 数据检查、准备
        this.OpenTranDetail(CDSTranH, CDSTranB, tbNo);

        ToBillTypeEnum billTypeEnum = (ToBillTypeEnum) CDSTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        // 当抛转中无法撤销
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许撤销！"), billTypeEnum == ToBillTypeEnum.抛转中);

        // 撤销的时候需要检查承接人是否在当前结束时间之后进行交接的 如果已经交接则不允许撤销
        double payAmount = CDSTranH.getDouble("CashAmount_") + CDSTranH.getDouble("BankAmount_"); // 是否已支付
        String billNo = CDSTranH.getString("BillNo_"); // 是否抛转过了
        CreateBillEnum createBillEnum = ArBook.verifyCR(this, billNo, tbNo, payAmount >= CDSTranH.getDouble("Amount_"),
                CDSTranH.getString("CusCode_"));// 检查是否已经抛转到了 AR
        AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);

        // 直接请求TAppHandover的existFinalHandoverRecord接口, 判断数据是否已被交接
        ServiceSign callLocal = TradeServices.TAppHandover.existFinalHandoverRecord.callLocal(this, DataRow.of("updateDate", CDSTranH.getDatetime("UpdateDate_")));
        // Fails when the slip's last update is older than the latest cashier handover, because the
        // handed-over figures would change.
        DataValidateException.stopRun(String.format(Lang.as("当前单据 %s 的更新时间小于最新的收银员交接的承接时间，不允许撤销！"), tbNo),callLocal.getHeadOutElseThrow().getBoolean("result"));

        // 商品安全检查
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery CDSTmp1 = null;
        MysqlQuery CDSTmp2 = null;
        if (isMenusSecurity) {
            CDSTmp1 = new MysqlQuery(this);
            CDSTmp2 = new MysqlQuery(this);
        }

        // 所在月份月结则不允许重新审核设置
        TAppACLockedSet.checkBusinessColse(this, CDSTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检测该单据是否已经抛转至财务
        ITransferAcc accBean = ITransferAcc.getBean(TBType.BE);
        if (accBean != null && accBean.isToAccAR(this, tbNo)) {
            throw new WorkingException(Lang.as("此单已抛转至财务不允许撤销！"));
        }

        // Status is checked after the lock and transfer checks, so those errors take priority over
        // a repeat-cancel message.
        if (CDSTranH.getInt("Status_") == 0)
            return this.fail(Lang.as("不可以重复撤消单据！"));
        if (CDSTranH.getInt("Status_") == -1)
            return this.fail(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), CDSTranH.getDatetime("UpdateDate_"), CDSTranH.getString("UpdateUser_")));

        // 库存账本
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(CDSTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_BC bean = Application.getBean(this, LotNo_BC.class);
        Set<String> items = new HashSet<>();

        // Each line is unconfirmed, and lot-tracked parts are collected. Non-virtual lines put
        // stock back: Num_ 5, SpareNum_ 1 and OriUP_ 10 give stock +5, out -5 and out amount -40.
        CDSTranB.first();
        while (CDSTranB.fetch()) {
            CDSTranB.edit();
            CDSTranB.setValue("Final_", false);
            CDSTranB.post();
            // 序列号
            if (bean.isUseLotNo(this, CDSTranB.getString("PartCode_"))) {
                items.add(CDSTranB.getString("PartCode_"));
            }

            // 排除所有虚拟产品
            if (!tot.filterVirtualProduct(CDSTranB, false)) {
                double num = CDSTranB.getDouble("Num_");
                double spareNum = CDSTranB.getDouble("SpareNum_");
                double oriUP = CDSTranB.getDouble("OriUP_");
                StockData stockData = um.add(new StockData());
                stockData.setDate(CDSTranH.getFastDate("TBDate_"));
                stockData.setPartCode(CDSTranB.getString("PartCode_"));
                stockData.setCwCode(CDSTranB.getString("CWCode_"));
                stockData.setStock(num);
                stockData.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1);
                stockLog.append(this, CDSTranH.getString("TBNo_"), CDSTranH.getFastDate("TBDate_"),
                        CDSTranB.getString("PartCode_"), CDSTranB.getString("CWCode_"), num, 0);
            }
            // 商品安全检查
            if (isMenusSecurity)
                this.validatePartSecurity(CDSTmp1, CDSTmp2, tbNo, CDSTranB.getString("It_"));
        }

        // 处理序列号
        for (String key : items) {
            // Lot numbers of collected parts are set back by status -1 once per part, not once per
            // line.
            bean.updateNum_Status(tbNo, key, -1);
        }

        // 标记整单
        CDSTranH.edit();
        CDSTranH.setValue("Status_", 0);  	 //恢复初始状态
        CDSTranH.setValue("Final_", false);
        CDSTranH.setValue("BillNo_", "");    //作废账单id   需要抛转应收
        CDSTranH.setValue("ToBill_",ToBillTypeEnum.待抛转);
        CDSTranH.setValue("UpdateUser_", this.getUserCode());
        CDSTranH.setValue("UpdateDate_", new Datetime());
        CDSTranH.post();

        //清空VIP卡对应销售记录
        if (!"".equals(CDSTranH.getString("CardNo_"))) {
            CrmTools.vipCardAppendRecord(this, CDSTranH.getString("CardNo_"), CDSTranH.getString("TBNo_"),
                    CDSTranH.getString("CusCode_"), CDSTranH.getString("TB_"), Lang.as("零售单据撤消"), -CDSTranH.getDouble("TOriAmount_"),
                    -CDSTranH.getDouble("WorthCash_"), CDSTranH.getInt("Status_"));
        }

        // 回扣会员消费记录

        double amount = CDSTranH.getDouble("TOriAmount_") ;
        um.addBook(new ASAmountBook());
        um.addBook(new VipAmountBook());
        VipAmountData data2 = um.add(new VipAmountData());
        data2.setCusCode(CDSTranH.getString("CusCode_"));
        data2.setCardNo(CDSTranH.getString("CardNo_"));
        data2.setCurrency(CDSTranH.getString("Currency_"));
        data2.setDate(CDSTranH.getFastDate("TBDate_"));
        data2.setAddAmount(amount * -1);
        // Bank entries are reversed only when the old bill number contains the customer code.
        // PayType_ 0 reverses the whole TOriAmount_ as cash; otherwise the bank and cash parts are
        // reversed separately.
        if (!Utils.isEmpty(billNo) && billNo.contains(CDSTranH.getString("CusCode_"))) {
            // 会员消费账作废
            um.addBook(new BankBook());
            if (CDSTranH.getInt("PayType_") == 0) {
                BankData data = um.add(new BankData());
                data.setDate(CDSTranH.getFastDate("TBDate_"));
                data.setBankCode(Lang.as("现金"));
                data.setInAmount(CDSTranH.getDouble("TOriAmount_") * -1);
            } else {
                if (CDSTranH.getDouble("BankAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(CDSTranH.getFastDate("TBDate_"));
                    data.setBankCode(CDSTranH.getString("BankName_"));
                    data.setInAmount(CDSTranH.getDouble("BankAmount_") * -1);
                }
                if (CDSTranH.getDouble("CashAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(CDSTranH.getFastDate("TBDate_"));
                    data.setBankCode(Lang.as("现金"));
                    data.setInAmount(CDSTranH.getDouble("CashAmount_") * -1);
                }
            }
        }
        // 计算客户应收账额度
        {
            um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));

            CreditLineData clData = um.add(new CreditLineData());
            clData.setCusCode(CDSTranH.getString("CusCode_"));
            clData.setDate(CDSTranH.getDatetime("TBDate_"));
            // Releases the credit used by the sale, the total minus cash, bank and collected
            // amounts. For example, 500 - 200 - 100 - 50 reverses 150. The collecting corporation
            // gets its collected amount back too.
            double creditAmount = amount - CDSTranH.getDouble("CashAmount_") - CDSTranH.getDouble("BankAmount_") - CDSTranH.getDouble("FastAmount_");
            clData.setAmount(creditAmount * -1.0);

            if (!"".equals(CDSTranH.getString("FastCorpNo_"))) {
                // 计算快递的应收账额度
                CreditLineData clData2 = um.add(new CreditLineData());
                clData2.setCusCode(CDSTranH.getString("FastCorpNo_"));
                clData2.setDate(CDSTranH.getDatetime("TBDate_"));
                clData2.setAmount(CDSTranH.getDouble("FastAmount_") * -1.0);
            }
        }
        // All stock, member, bank and credit entries added above are applied by this single
        // execute, so every book entry must be added before it.
        um.execute();

        // 同步单据到本地ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(CDSTranH.current());
        ds.appendDataSet(CDSTranB);
        sync.upload(this.dataIn(), "TranBC", ds);

        if (CusMenus.isOrderMenu(this, "FrmFurnitureBE")) {
            this.clearScanRecord(tbNo);
        }

        // 如果撤销跨月，则单独进行库存重算
        if (CDSTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // 放入消息组异步执行库存回算
            MessageGroup group = new MessageGroup(this, Lang.as("零售单跨月撤销库存回算") + tbNo);

            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        // 写日志
        String tempStr = String.format(Lang.as("%s 撤消了已生效的零售单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 设置商超线订单日志
        String manageNo = CDSTranH.getString("ManageNo_");
        if (!Utils.isEmpty(manageNo)) {
            QimenOrderAction.订单撤销.appendHistory(this, manageNo,
                    String.format(Lang.as("零售单 %s 撤销成功"), tbNo));
        }


        //判断商家是否属于调优商城企业客户
        if (SytenixMall.isOpen(getCorpNo())) {
            MaterialQueue.recycle.push(getCorpNo(), tbNo);
            IntegralQueue.recycle.push(getCorpNo(), tbNo);
        }
        // 推送商城数据
        PushMallB2C.updateTranB2H(getSession(), CDSTranH.current());

        //会员消费记录
        double billAmount = Utils.roundTo(amount - payAmount - CDSTranH.getDouble("FastAmount_"), -2) * -1;
        if (billAmount != 0) {
            MysqlQuery cdsAmount = new MysqlQuery(this);
            cdsAmount.add("select EndAmount_ from %s where CorpNo_='%s' and YM_=%s and CardNo_='%s'", "vipamount", this.getCorpNo(), new Datetime().getYearMonth(), CDSTranH.getString("CardNo_"));
            cdsAmount.open();
            double endAmount = cdsAmount.eof() ? billAmount : (cdsAmount.getDouble("EndAmount_") + billAmount);
            // 消费记录写入redis
            Redis.setValue(String.join("-", this.getCorpNo(), CDSTranH.getString("CardNo_"), tbNo), Utils.formatFloat("#.##", endAmount), 180L);
        }

        // 返回数据
        DataRow head = this.dataOut().head();
        // TBNo_ carries the old receivable bill number and SrcNo_ the slip number; update_status_0
        // passes this head to the cancellation queues.
        head.setValue("CorpNo_", this.getCorpNo());
        head.setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createBillEnum);
        head.setValue("CusCode_", CDSTranH.getString("CusCode_"));
        head.setValue("CardNo_", CDSTranH.getString("CardNo_"));
        head.setValue("Amount_", amount);
        head.setValue("PayAmount_", payAmount);
        head.setValue("TB_", CDSTranH.getString("TB_"));
        return true;
    }

    /**
     * Undoes the scan binding of one line on cancel. Codes whose latest scan belongs to this slip
     * return to status 1, and the line's scan records stop being final.
     */
    private void validatePartSecurity(MysqlQuery ds, MysqlQuery ds2, String beNo, String beIt) {
        // 将 ds 中的详情改为已确认
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s' and BCIt_='%s'", getCorpNo(), beNo, beIt);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            boolean ok = isExistOtherScan(ds2, securityCode, beNo);
            ds.edit();
            if (ok)
                ds.setValue("Status_", 1);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        // 将 ds2 中的记录改为非最新
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), beNo, beIt);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("Final_", false);
            ds2.post();
        }
    }

    //清除beno扫描记录
    private void clearScanRecord(String beNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "scanbeserialnumber");
        ds.add("where CorpNo_='%s' and BENo_='%s'", getCorpNo(), beNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("BENo_", null);
            ds.post();
        }
    }

    /*
     * 确认零售单并生效
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        //抛转中的单据不允许生效
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许生效！"), billTypeEnum == ToBillTypeEnum.抛转中);

        //判断单据日期，大于当月的不允许生效
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof()))
            return this.fail(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));

        var tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);
        // The tool is bound to this customer, slip and line table. Line cost updates, sale errors
        // and the totals read after the loop all come from it.
        tot.init(cdsTranH.getString("CusCode_"), cdsTranH.getString("TBNo_"), "TranB2B");

        TWHControl whs = TWHControl.getWHControl(this);
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        if (cdsTranH.getInt("Status_") == 1)
            return this.fail(Lang.as("不可以重复确认单据！"));

        if (cdsTranH.getInt("Status_") == -1)
            return this.fail(Lang.as("不可以确认已作废单据！"));

        // 现金+银行+快捷支付金额合计
        var payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("BankAmount_") + cdsTranH.getDouble("FastAmount_");
        // Cash-type slips need cash, bank and collected amounts to match the total exactly. For
        // example, 60 + 40 + 0 against 100 passes.
        if ((cdsTranH.getInt("PayType_") == 0) && (payAmount != cdsTranH.getDouble("TOriAmount_")))
            return this.fail(Lang.as("当前零售单为现金交易方式，必须进行结账，且结账金额与零售金额需一致"));

        //判断是否有开销售清单扫描功能菜单
        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            this.validatePartSecurity(tbNo);
        }
        //客户电商VIP用户综合校验
        this.validateCusVip(cdsTranH.getString("CusCode_"), cdsTranH.getString("CardNo_"));

        // Optionally re-dates the slip to today. Without warehouse control a fixed warehouse label
        // is set, which satisfies the empty-warehouse check below.
        cdsTranH.edit();
        //日期修改为生效日期
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("ERPControl_", 0);
        if (whs == TWHControl.whcNone) {
            cdsTranH.setValue("WHCode_", Lang.as("仓库"));
        }
        cdsTranH.post();
        String whCode = cdsTranH.getString("WHCode_");
        // 仓库不允许为空
        if ("".equals(whCode)) {
            return this.fail(Lang.as("仓别不允许为空"));
        }
        if (cdsTranB.eof()) {
            return this.fail(Lang.as("单身记录为空，不允许确认单据！"));
        }
        // 开始服务
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook().setUpdateLastDate(true));
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockData stockData;
        StockNumLogAppend stockLog = new StockNumLogAppend();

        //更新批号状态为1
        LotNo_BE bean = Application.getBean(this, LotNo_BE.class);
        Map<String, Double> map = new LinkedHashMap<>();

        // 检查项次
        List<String> items = new ArrayList<>();

        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            // A part may appear once as paid and once as free. For example, P1 paid plus P1 free
            // is allowed, but two paid P1 lines are rejected.
            String partCodeFree = cdsTranB.getString("PartCode_") + "`" +
                    (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0");
            if (items.contains(partCodeFree))
                throw new DataValidateException(String.format(Lang.as("单据中包含了重复商品 %s[%s]，不允许生效，请确认！"),
                        cdsTranB.getString("PartCode_"), cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")
                ));
            else
                items.add(partCodeFree);
            //商品单价不允许为0
            if (cdsTranB.getDouble("OriUP_") == 0)
                throw new DataValidateException(String.format(Lang.as("序%d, 单价不允许为0！"), cdsTranB.getInt("It_")));
            int it = cdsTranB.getInt("It_");
            double goodUP = cdsTranB.getDouble("GoodUP_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            double discount = cdsTranB.getDouble("Discount_");

            // Rejects a line whose price differs by more than 10% from the discounted list price.
            // For example, GoodUP_ 100 at 0.9 against OriUP_ 80 gives 12.5% and fails, while 85
            // gives about 5.9% and passes.
            if (goodUP != 0) {
                double diff = Math.abs((goodUP * discount - oriUP) / oriUP);
                if (diff > 0.1) { //10%误差不能超过
                    throw new DataValidateException(String.format(Lang.as("序 %d 价格异常，不允许保存"), it));
                }
            }
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            // Head and no-control modes force the header warehouse onto each line; body mode
            // requires each line to carry its own.
            switch (whs) {
                case whcNone:
                case whcHead:
                    cdsTranB.setValue("CWCode_", whCode);
                    break;
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_")))
                        throw new DataValidateException(Lang.as("仓别不允许为空"));

                    break;
                default:
                    break;
            }
            boolean isVirtual = tot.filterVirtualProduct(cdsTranB, false);
            if (!isVirtual) {
                tot.updateCostUP(cdsTranB, true, false, cdsTranH.getDouble("ExRate_"));
            }
            cdsTranB.post();
            if (!isVirtual) {
                // Both quantities are negated first. Num_ 5, SpareNum_ 1 and OriUP_ 10 give stock
                // -5, out 5 and out amount 40.
                double num = -cdsTranB.getDouble("Num_");
                double spareNum = -cdsTranB.getDouble("SpareNum_");
                stockData = um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                stockData.setStock(num);
                stockData.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1);
                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                        cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 1);
            }


            //销售清单扫描权限
            if (isMenusSecurity) {
                this.isCwCodeAndAddStatus(cdsTmp1, cdsTmp2, cdsTranB.getString("CWCode_"), tbNo, cdsTranB.getString("It_"),
                        String.format("%s,%s", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                        cdsTranH.getString("TBDate_"), cdsTranH.getString("CardNo_"), cdsTranB.getString("Remark_"));
            }
            // Sums quantity per lot-tracked part across lines. Each part's lots are marked status
            // 1 only when checkLotNo accepts the total.
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                if (map.containsKey(cdsTranB.getString("PartCode_")))
                    map.put(cdsTranB.getString("PartCode_"), map.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                else
                    map.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
            }
        }
        for (String partCode : map.keySet()) {
            if (bean.checkLotNo(this, tbNo, partCode, map.get(partCode)))
                bean.updateNum_Status(tbNo, partCode, 1);
        }

        // Regional sales protection errors fail the call after the lines were edited. With a false
        // result the caller does not commit.
        if (tot.getSaleErrors().count() > 0)
            return this.fail(String.format(Lang.as("以下商品已启动区域专卖保护，当前客户授权名单之内：%s%s"), "\r\n", tot.getSaleErrors().text()));

        //回写主档信息
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // The totals are taken from the tool, vouchers are subtracted and postage added. For
        // example, 500 - 20 + 10 gives 490. Profit is reduced by the voucher amount.
        cdsTranH.setValue("TOriAmount_", tot.getOriAmount());
        cdsTranH.setValue("Amount_", tot.getOriAmount());
        cdsTranH.setValue("Profit_", tot.getProfit());
        cdsTranH.setValue("Profit_", cdsTranH.getDouble("Profit_") - cdsTranH.getDouble("WorthCash_"));//扣除抵用券
        //抵用券、邮费
        if (cdsTranH.getDouble("WorthCash_") > 0) {
            cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") - cdsTranH.getDouble("WorthCash_"));
            cdsTranH.setValue("Amount_", cdsTranH.getDouble("TOriAmount_"));
        }
        if (cdsTranH.getDouble("PostFee_") != 0) {
            cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") + cdsTranH.getDouble("PostFee_"));
            cdsTranH.setValue("Amount_", cdsTranH.getDouble("TOriAmount_"));
        }

        //记录当前会员消费记录
        if (!"".equals(cdsTranH.getString("CardNo_"))) {
            CrmTools.vipCardAppendRecord(this, cdsTranH.getString("CardNo_"), cdsTranH.getString("TBNo_"),
                    cdsTranH.getString("CusCode_"), cdsTranH.getString("TB_"), Lang.as("零售单据生效"),
                    cdsTranH.getDouble("TOriAmount_"), cdsTranH.getDouble("WorthCash_"), cdsTranH.getInt("Status_"));
        }

        // Clears any old bill number and marks the slip as waiting for transfer, so the receivable
        // jobs queued after commit start fresh.
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        // 回写确认信息
        cdsTranH.post();
        //处理累计消费金额与授信金额
        double amount = cdsTranH.getDouble("TOriAmount_");
        um.addBook(new ASAmountBook());
        um.addBook(new VipAmountBook());
        VipAmountData data = um.add(new VipAmountData());
        data.setCusCode(cdsTranH.getString("CusCode_"));
        data.setCardNo(cdsTranH.getString("CardNo_"));
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setCurrency(cdsTranH.getString("Currency_"));
        data.setAddAmount(amount);
        um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
        CreditLineData clData = um.add(new CreditLineData());
        clData.setCusCode(cdsTranH.getString("CusCode_"));
        clData.setDate(cdsTranH.getDatetime("TBDate_"));
        // The customer's credit use is the total minus cash, bank and collected amounts; the
        // collecting corporation is charged its collected amount.
        clData.setAmount(amount - payAmount);
        // 快捷支付收款方的信用额度
        if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
            CreditLineData clData2 = um.add(new CreditLineData());
            clData2.setCusCode(cdsTranH.getString("FastCorpNo_"));
            clData2.setDate(cdsTranH.getDatetime("TBDate_"));
            clData2.setAmount(cdsTranH.getDouble("FastAmount_"));
        }

        //更新账户、客户信用额度、库存数据
        um.execute();

        //设置账期锁定状态
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

        // 上传ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranBC", ds);
        // 跨月生效时回算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            MessageGroup group = new MessageGroup(this, Lang.as("零售单跨月生效库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }
        //历史数据记录
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的零售单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        //管理编号
        String manageNo = cdsTranH.getString("ManageNo_");
        //DE 单据发送消息
        if (manageNo.startsWith(TBType.DE.name())) {
            this.sendMessage(manageNo);
        }

        String orderChannel = cdsTranH.getString("OrderChannel_");
        if (manageNo.startsWith(TBType.MO.name()) && OrderChannel.DITENG_C_MALL.name().equals(orderChannel)) {
            new SytenixMallUserOrder(this).syncMallShop(manageNo,
                    cdsTranH.getString("Logistics_"), cdsTranH.getString("FastMail_"), true);
        }

        if (SytenixMall.isOpen(this.getCorpNo())) {
            MaterialQueue.append.push(this.getCorpNo(), tbNo);
            IntegralQueue.append.push(this.getCorpNo(), tbNo);
        }

        if (!Utils.isEmpty(manageNo)) {
            QimenOrderAction.订单生效.appendHistory(this, manageNo,
                    String.format(Lang.as("零售单 %s 生效成功"), tbNo));
        }
        // 推送单据到商城
        PushMallB2C.updateTranB2H(this.getSession(), cdsTranH.current());

        // The unpaid amount is added to this month's card end balance and cached for the receipt;
        // for example, 300 - 200 caches 100 plus the current balance.
        double billAmount = Utils.roundTo((amount - payAmount), -2);
        if (billAmount != 0) {
            MysqlQuery cdsAmount = new MysqlQuery(this);
            cdsAmount.add("select EndAmount_ from %s where CorpNo_='%s' and YM_=%s and CardNo_='%s'",
                    "vipamount", this.getCorpNo(), new Datetime().getYearMonth(), cdsTranH.getString("CardNo_"));
            cdsAmount.open();

            double endAmount = 0;
            if (cdsAmount.eof())
                endAmount = billAmount;
            else
                endAmount = cdsAmount.getDouble("EndAmount_") + billAmount;
            // 未结金额不为0时，将累计余额存进redis，有效期180
            Redis.setValue(String.join("-", this.getCorpNo(), cdsTranH.getString("CardNo_"), tbNo),
                    Utils.formatFloat("#.##", endAmount), 60 * 3);
        }

        // update_status_1 reads the customer, PayAmount_ and slip keys from this head to queue the
        // receivable.
        var headOut = this.dataOut().head();
        headOut.setValue("CorpNo_", this.getCorpNo());
        headOut.copyValues(cdsTranH.current(),
                "TBNo_", "CusCode_", "TBDate_", "TB_", "CardNo_", "SalesCode_");
        headOut.setValue("PayAmount_", payAmount);
        return true;
    }

    // 检查码单仓别是否一致，并更新码单状态
    private void isCwCodeAndAddStatus(MysqlQuery ds, MysqlQuery ds2, String cwCode,
            String beNo, String beIt, String descDesc, String tbDate, String cardNo, String remark) throws WorkingException {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s' and BCIt_='%s'", this.getCorpNo(), beNo, beIt);
        ds.open();
        while (ds.fetch()) {
            if (!cwCode.equals(ds.getString("CWCode_")))
                throw new WorkingException(String.format(Lang.as("商品[%s]二者仓别不一致，不允许生效！"), descDesc));

            String securityCode = ds.getString("SecurityCode_");
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, beNo);
            ds.edit();
            if (notExistOtherScan) {
                ds.setValue("Status_", 2);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        // 回写扫描记录已生效
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), beNo, beIt);
        ds2.open();
        while (ds2.fetch()) {
            // remark is reused across rows, so earlier rows' remarks pile up. For example, an
            // existing "a" and new "b" become "a,b".
            if (!"".equals(ds2.getString("Remark_").trim()) && !"".equals(remark))
                remark = ds2.getString("Remark_") + "," + remark;
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", cardNo);
            ds2.setValue("Final_", true);
            ds2.setValue("Remark_", remark);
            ds2.post();
        }
    }

    // 查询是否存在其他单据此码单
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", this.getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();

        if (ds2.eof())
            return true;

        String uid = ds2.getString("UID_");

        ds2.clear();
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", this.getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();

        return ds2.eof();
    }

    /**
     * Each scanned line needs a scan count equal to its quantity, truncated to int. An unscanned
     * line fails only when its part has any security codes at all.
     */
    private void validatePartSecurity(String tbNo) throws WorkingException {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranB2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsB.open();

        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select TBNo_,It_,PartCode_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        dsB.first();
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");

            // 已经扫描检查数量
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {

                // 检查数量，二者不一致不能生效
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum)
                    throw new WorkingException(String.format(
                            Lang.as("%s-%s 商品[%s,%s] 出货数量 %s 已扫描数量 %s，二者不一致，不允许生效！"),
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"),
                            dsB.getString("Spec_"), num, scanNum));

            } else {
                // 未做扫描，是否存在扫描
                if (existsScan(ds, partCode))
                    throw new WorkingException(String.format(Lang.as("%s-%s 商品[%s,%s] 还未扫描，不允许生效！"),
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
            }
        }
    }

    /**
     * Limited to one row because only the existence of a code matters.
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity",
                this.getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    /**
     * Marks the online order as Process_ 3, tells the ordering user and appends a shipping entry
     * to the order's Mongo message log. An unknown order number is skipped silently.
     */
    private void sendMessage(String tbNo) {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s ", "TranDEH");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof())
            return;
        cdsTranH.edit();
        cdsTranH.setValue("Process_", 3);
        cdsTranH.post();

        String cusCorpNo = cdsTranH.getString("CusCorpNo_");
        String userCode = cdsTranH.getString("AppUser_");
        MessageQueue queue = new MessageQueue(userCode);
        queue.setCorpNo(cusCorpNo);
        queue.setSubject(Lang.as("您的在线采购单【%s】已经开始出货"), tbNo);
        queue.append(Lang.as("单据日期：%s "), cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append(Lang.as("订货单号：%s "), tbNo);
        queue.append("<br />");
        var remark = cdsTranH.getString("Remark_");
        queue.append(Lang.as("订货说明：%s"), "".equals(remark) ? Lang.as("(空)") : remark);
        queue.append("<br />");
        UrlRecord url = new UrlRecord();
        url.setName(Lang.as("点击查看")).setSite("TFrmTranDE.modify").putParam("tbNo", tbNo);
        queue.append(String.format("%s<a href=\"%s\">%s</a>", Lang.as("订货明细："), url.getUrl(), url.getName()));
        queue.send(this);

        // mongoDB 存储
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", this.getCorpNo(), tbNo);
        mongo.open();

        DataSet dataLog = new DataSet();
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", this.getCorpNo());
            mongo.setValue("tbNo_", tbNo);
        } else {
            mongo.edit();
            dataLog.appendDataSet(mongo.getChildDataSet("message_"));
        }
        dataLog.append();
        dataLog.setValue("time_", new Datetime());
        dataLog.setValue("userCode_", this.getUserCode());
        dataLog.setValue("userName_", getSession().getUserName());
        dataLog.setValue("content_", Lang.as("订单已备货完成，正在出库，请注意查收"));
        mongo.setChildDataSet("message_", dataLog);
        mongo.post();
    }

    /**
     * Both codes must be present. The customer must exist with SalesMode_ 1, the card must exist
     * and belong to that customer, and a card with Status_ 2 is refused.
     */
    private void validateCusVip(String cusCode, String cardNo) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("调用错误，客户代码不允许为空！"), "".equals(cusCode));
        DataValidateException.stopRun(Lang.as("调用错误，会员代码不允许为空！"), "".equals(cardNo));

        CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
        if (cusInfo == null) {
            throw new DataValidateException(String.format(Lang.as("当前客户%s不是零售客户，零售单无法生效！"), cusCode));
        }

        DataValidateException.stopRun(Lang.as("该客户不是零售客户，不允许执行！"), cusInfo.getSalesMode_() != 1);

        VipCardEntity vipcard = EntityQuery.findOne(this, VipCardEntity.class, cardNo).orElse(null);

        if (vipcard == null || !cusCode.equals(vipcard.getCusCode_())) {
            DataValidateException.stopRun(String.format(Lang.as("当前客户 %s 与会员 %s 不匹配，零售单无法生效！"), cusCode, cardNo), true);
        }

        DataValidateException.stopRun(String.format(Lang.as("当前会员%s已停用，零售单无法生效！"), cardNo),
                vipcard.getStatus_() == 2);
    }

    /**
     * Voids an unconfirmed slip. A waybill cancellation failure is kept as a notice and message
     * instead of stopping the void. The scan bindings, card records and lot numbers of the slip
     * are then cleared.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws DataValidateException, TBNoNotFindException, CusNotFindException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
        ToBillTypeEnum billTypeEnum = (ToBillTypeEnum) cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"),
                billTypeEnum == ToBillTypeEnum.抛转中);

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }

        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);

        // Errors from cancelling the waybill are stored in LogisticsNotice_ and the message, and
        // the void continues.
        try {
            cancelWaybill(cdsTranH);
            String fastMail = cdsTranH.getString("FastMail_");
            if (!Utils.isEmpty(fastMail)) {
                cdsTranH.setValue("LogisticsNotice_", Lang.as("快递单号已取消，尽快联系发货人员确认包裹是否已发出。"));
            }
        } catch (Exception e) {
            this.setMessage(e.getMessage());
            cdsTranH.setValue("LogisticsNotice_", e.getMessage());
        }

        cdsTranH.post();

        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            BatchScript bs = new BatchScript(this);
            bs.add("update %s set BCNo_='',BCIt_=0,UpdateUser_='%s',UpdateDate_='%s'",
                    "partsecurity", getUserCode(), new Datetime());
            bs.add("where CorpNo_='%s' and BCNo_='%s'", getCorpNo(), ATBNo);
            bs.addSemicolon();

            if (!cdsTranB.eof()) {// 查詢結果可能為空，若為空不執行
                bs.add("delete from %s where CorpNo_='%s' and (", "transecurity", this.getCorpNo());
                while (cdsTranB.fetch()) {
                    bs.add("(TBNo_='%s' and It_='%s')", ATBNo, cdsTranB.getString("It_"));
                    // Joins the line conditions with " or " after every row except the last.
                    if (cdsTranB.recNo() != cdsTranB.size())
                        bs.add(" or ");
                }
                bs.add(")");
                bs.addSemicolon();
            }

            bs.exec();
        }

        // 删除会员卡积分记录
        CrmTools.vipCardDeleteRecord(this, cdsTranH.getString("TBNo_"));

        // 记录作废信息
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的零售单 %s"), this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);

        String manageNo = cdsTranH.getString("ManageNo_");
        if (!Utils.isEmpty(manageNo))
            QimenOrderAction.订单作废.appendHistory(this, manageNo,
                    String.format(Lang.as("零售单 %s 作废成功"), ATBNo));

        // 商城开启时回收物料与积分
        if (SytenixMall.isOpen(getCorpNo())) {
            MaterialQueue.recycle.push(getCorpNo(), ATBNo);
            IntegralQueue.recycle.push(getCorpNo(), ATBNo);
        }
        PushMallB2C.updateTranB2H(getSession(), cdsTranH.current());

        // 删除批号记录
        Application.getBean(this, LotNo_BE.class).delete(this, ATBNo);

        return true;
    }

    /**
     * Returns without doing anything when the company, tracking number, enabled outlet or
     * logistics code is missing. A refused cancellation throws WorkingException with the carrier's
     * message.
     */
    private void cancelWaybill(MysqlQuery cdsTranH) throws DataException {
        String logistics = cdsTranH.getString("Logistics_");
        if (Utils.isEmpty(logistics))
            return;

        String fastMail = cdsTranH.getString("FastMail_");
        if (Utils.isEmpty(fastMail))
            return;

        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select ol.LogisticsCode_,ol.CustomerName_,ol.CustomerPwd_ from %s ol",
                "t_o2o_logistics");
        cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_",
                "LogisticsUsed", getCorpNo());
        cdsTmp.add("where ol.CorpNo_='%s' and ol.Status_=1", getCorpNo());
        cdsTmp.add("and lu.Name_='%s'", logistics);
        cdsTmp.open();
        if (cdsTmp.eof())
            return;

        String logisticsCode = cdsTmp.getString("LogisticsCode_");
        if (Utils.isEmpty(logisticsCode))
            return;

        DataRow record = new DataRow();
        record.setValue("CustomerName_", cdsTmp.getString("CustomerName_"));
        record.setValue("CustomerPwd_", cdsTmp.getString("CustomerPwd_"));
        record.setValue("LogisticsCode_", logisticsCode);
        record.setValue("FastMail_", fastMail);

        String shopCode = cdsTranH.getString("ShopCode_");
        ILogisticsRequest logisticsRequest = Application.getBean(LogisticsFactoryImpl.class).get(this, logisticsCode,
                shopCode);
        if (!logisticsRequest.cancel(record))
            throw new WorkingException(Lang.as("电子面单取消失败，") + logisticsRequest.getMessage());
    }

    // 导出会员销售汇总信息
    private void downloadDetail_VipSalesTotal(boolean isBoss) {

        DataRow headIn = dataIn().head();
        // 获取满足条件的会员以及相应的销售额
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        f.byParam("H.TB_='BE' or H.TB_='AI'");
        if (!ShowAllCus.isOn(this)) {
            f.byField("H.SalesCode_", getUserCode());
        }
        if (headIn.hasValue("Phone_")) {
            f.byField("v.Phone_", headIn.getString("Phone_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"v.Name_", "v.Phone_", "v.Remark_", "h.TBNo_"},
                    headIn.getString("SearchText_"));
        }
        Variant hideDays = new Variant();
        if (HideHistory.isHideHistoryData(this, hideDays)) {
            f.byParam(String.format("H.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -hideDays.getInt()).toString()));
        }
        f.byField("B.Final_", true); // 只统计已确认的单据
        f.add(
                "select H.CardNo_ as Code_,v.Name_,(v.Values_-v.UseValues_) as EffectValues_,");
        if (isBoss) {
            f.add("sum(case when H.TB_='AI' then -B.Num_*B.CostUP_ ");
            f.add("else B.Num_*B.CostUP_ end) as CostAmount_,");
        }
        f.add("sum(case when H.TB_='AI' then 0 else B.Num_-B.SpareNum_ end) as Num_,");
        f.add(
                "sum(case when H.TB_='AI' then B.Num_-B.SpareNum_ else 0 end) as BackNum_,");
        f.add(
                "sum(case when H.TB_='AI' then 0 else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_,");
        f.add(
                "sum(case when H.TB_='AI' then (B.Num_-B.SpareNum_)*B.OriUP_ else 0 end) as BackAmount_");
        f.add(
                "from %s H inner join %s B on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ",
                "TranB2H", "TranB2B");
        f.add(
                "inner join %s v on v.CorpNo_=H.CorpNo_ and v.Code_=H.CardNo_ and v.CusCode_=H.CusCode_ ",
                "vipcard");
        f.setOrderText("group by H.CardNo_,v.Name_");

        MysqlQuery cdsAmount = f.open();
        cdsAmount.first();
        while (cdsAmount.fetch()) {
            // locate leaves the cursor on the existing row, so the additions below go to that
            // card.
            if (dataOut().locate("Code_", cdsAmount.getString("Code_"))) {
                dataOut().setValue("Num_",
                        dataOut().getDouble("Num_") + cdsAmount.getDouble("Num_"));
                dataOut().setValue("BackNum_",
                        dataOut().getDouble("BackNum_") + cdsAmount.getDouble("BackNum_"));

                dataOut().setValue("Amount_",
                        dataOut().getDouble("Amount_") + cdsAmount.getDouble("Amount_"));

                dataOut().setValue("BackAmount_", dataOut().getDouble("BackAmount_")
                        + cdsAmount.getDouble("BackAmount_"));

                if (isBoss) {
                    dataOut().setValue("CostAmount_", Utils.roundTo(
                            dataOut().getDouble("CostAmount_") + cdsAmount.getDouble("CostAmount_"), -2));
                }
            } else {
                dataOut().append().current().copyValues(cdsAmount.current());
            }
            // Profit and margin are recomputed from the running totals after every merge; for
            // example, 800 - 100 with cost 500 gives 200 and a margin of 28.6.
            if (isBoss) {
                double totalAmount = dataOut().getDouble("Amount_") - dataOut().getDouble("BackAmount_");
                dataOut().setValue("Profit_", Utils.roundTo(
                        totalAmount - dataOut().getDouble("CostAmount_"), -2));

                if (totalAmount != 0) {
                    dataOut().setValue("ProfitRate_", Utils.roundTo(dataOut().getDouble("Profit_") / totalAmount * 100, -1));
                }
            }
            dataOut().setValue("is_total", -1);
        }
    }

    /**
     * Saves a new remark on a slip; only a non-empty remark is also written to the remark history.
     */
    public boolean saveRemark() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("\u96f6\u552e\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), Utils.isEmpty(tbNo));
        String remark = headIn.getString("Remark_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "TranB2H", this.getCorpNo(), tbNo.replace("\\", "\\\\").replace("'", "''"));
        ds.open();
        DataValidateException.stopRun(Lang.as("\u96f6\u552e\u5355\u4e0d\u5b58\u5728\uff01") + tbNo, ds.eof());

        ds.edit();
        ds.setValue("Remark_", remark);
        ds.post();

        // 保存历史记录
        if (!Utils.isEmpty(remark)) {
            HistoryRemark.save(this, tbNo, remark);
        }
        return true;
    }

    // 查询历史备注
    public boolean getHistoryRemark() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("\u96f6\u552e\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), Utils.isEmpty(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_oc_history_remark");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(),
                tbNo.replace("\\", "\\\\").replace("'", "''"));
        ds.open();
        dataOut().appendDataSet(ds);
        while (dataOut().fetch()) {
            String appUser = dataOut().getString("AppUser_");
            dataOut().setValue("AppName_", userList.getName(appUser));
        }
        return true;
    }

    // 零售单合并打印
    public boolean getMergePrintData() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("\u6253\u5370\u6570\u636e\u4e3a\u7a7a\uff01"), dataIn.eof());

        // 多零售单合并
        List<String> items = new ArrayList<>();
        while (dataIn.fetch()) {
            items.add(dataIn.getString("TBNo_"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byRange("b.TBNo_", items.toArray(new String[0]));
        f.add(
                "select b.PartCode_,b.Desc_,b.Spec_,sum(b.Num_) as Num_,group_concat(b.TBNo_) as Remark_,p.Stock_");
        f.add("from %s b", "TranB2B");
        f.add(
                "inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_",
                "PartStock");
        f.setOrderText(
                "group by b.PartCode_ order by b.Desc_,b.Spec_");

        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        while (dataOut().fetch()) {
            dataOut().setValue("It_", dataOut().recNo());
            // The shortfall is floored at zero. For example, 10 ordered with 4 in stock gives 6,
            // and with 12 in stock gives 0.
            dataOut().setValue("OweNum", dataOut().getDouble("Num_") - dataOut().getDouble("Stock_"));
            if (dataOut().getDouble("OweNum") < 0) {
                dataOut().setValue("OweNum", 0);
            }
        }
        ReportOptions app = new ReportOptions(this);
        dataOut().head().setValue("CorpName_", app.getCorpName());
        return true;
    }
}
