/*
 * Implements the purchase-receipt service (document type AB, stored in TranA2H headers and TranA2B
 * rows): saving drafts, loading, searching and printing receipts, changing status, and import,
 * anti-counterfeit code and lot-detail helpers. Save and update_status take a lock from the redis
 * package keyed by corp and receipt number, work inside a Transaction, and gather stock, MRP and
 * payable changes in an UpdateManager whose books are written by one execute call. update_status
 * sends status 0 to UpdateStatus0, 1 to TranABProcess.updateFinal and -1 to UpdateStatus3, and
 * only after the commit queues payable, cost and remote-sync follow-ups. Most public methods read
 * dataIn() and write dataOut() of the instance, so helpers called in sequence share that
 * per-instance state.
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
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIUrl;
import com.sytenix.ord.entity.PurBatchBEntity;
import com.sytenix.ord.entity.PurBatchHEntity;
import com.sytenix.stock.forms.lotNo.LotNo_AB;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableAutoFinishDA;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.RecognitionExpenditure;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.corp.TranABOverchargeFlowUser;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.admin.utils.PyIme;
import site.diteng.common.ap.queue.QueueCancelAP;
import site.diteng.common.ap.queue.QueueCancelCP;
import site.diteng.common.ap.queue.QueueCancelHistoryCP;
import site.diteng.common.ap.queue.QueueCreateAP;
import site.diteng.common.ap.queue.QueueCreateCP;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ap.utils.ApBook;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.crm.entity.BusinessOrderRecordEntity;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.entity.ProdayDetailEntity;
import site.diteng.common.make.entity.QCType;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.service.ISvrTranQC;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.pdm.entity.Partbarcode;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.entity.PurReceiptBEntity;
import site.diteng.common.pur.entity.Trana2b;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.pur.queue.AbstractObjectSyncQueue;
import site.diteng.common.pur.queue.QueueAsyncTranIW;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.scm.utils.ScmTools;
import site.diteng.common.scm.utils.SupProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.ContrastStockcwEntity;
import site.diteng.common.stock.entity.PartRegionDetailEntity;
import site.diteng.common.stock.entity.PartRegionSummaryEntity;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.common.stock.queue.QueueUpdatePartStock;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.stock.utils.CsmCommonTools;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;
import site.diteng.trade.api.ApiTranAB;


/**
 * Prototype scope gives every caller a fresh instance; this matters because methods such as
 * copyBody, incNegative and splitTranUpdateStatus call download, Save, modify or update_status on
 * the same object and pass data through its dataIn() and dataOut() between those calls.
 */
@Component
@Scope("prototype")
public class TAppTranAB extends CustomService implements ApiTranAB {

    /**
     * Cache of users, used to turn AppUser_ and UpdateUser_ codes into display names in download,
     * search, SearchABToBG, Search_SupAB and the print data.
     */
    @Autowired
    private UserList userList;
    /**
     * Body-row limit for one receipt: Save refuses more than 500 rows unless
     * CustomerList.skip500BodyVerify lets the corp skip the check, and incNegative reads 501 rows
     * so that a size above this limit shows there are more negative-stock parts than fit.
     */
    private static final int MAX_SCALE = 500;

    @Autowired
    public CurrencyRate currencyRate;

    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Creates a receipt: the caller needs the insert right on purchase.stock.in, otherwise fail()
     * returns false with a message and nothing is written; Save then generates a number when TBNo_
     * is empty.
     */
    public boolean append() throws DataException {
        if (!SecurityPolice.check(this, "purchase.stock.in", "insert")) {
            return fail(
                    String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "append"));
        }
        return Save();
    }

    /**
     * Same as append but needs the update right. Save itself decides between inserting and editing
     * from whether the header row exists, so the two entry points differ only in the right they
     * check.
     */
    public boolean modify() throws DataException {
        if (!SecurityPolice.check(this, "purchase.stock.in", "update")) {
            return fail(
                    String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "modify"));
        }
        return Save();
    }

    /**
     * Loads one receipt for editing. OpenTranDetail reads header and rows (throwing when the
     * number is unknown), the header goes to dataOut head with supplier, receiver, operator and
     * receive-dispatch names resolved from caches, the rows are moved into dataOut with derived
     * IsFree_ and DefaultCW_, and getODManageNo finally adds BManageNo from the linked purchase
     * rows.
     */
    public boolean download() throws TBNoNotFindException, DataException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        // 获取单号
        String tbNo = dataIn().head().getString("TBNo_");
        // An empty number is refused up front; without this the header query would simply find
        // nothing and report a missing document.
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        //带出供应商
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);

        // The supplier batch cache from the line above serves all three lookups below, so
        // RecName_, SupName_ and Depute_ cost one cache build instead of a query per field;
        // receiver and supplier are both looked up as supplier codes.
        dataOut().head().copyValues(cdsTranH.current());
        dataOut().head().setValue("RecName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("RecCode_")));
        dataOut().head().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("SupCode_")));
        // Depute_ is written as the string form of the supplier's flag and read back with
        // getBoolean on the next line, which decides whether the number of a linked material issue
        // (BA) document is shown.
        dataOut().head().setValue("Depute_", supList.getOrDefault(supInfoEntity -> String.valueOf(supInfoEntity.getDepute_()), cdsTranH.getString("SupCode_")));
        //设置委托加工单号
        if (dataOut().head().getBoolean("Depute_")) {
            // Finds a non-void BA document whose ManageNo_ equals this receipt number; createBA
            // writes the receipt number into ManageNo_ of the BA it creates, so this is how the
            // link is followed back. BANo_ stays empty when none exists.
            EntityOne<Tranc2hEntity> entityBA = EntityOne.open(this, Tranc2hEntity.class,
                    where -> {
                        where.eq("ManageNo_", tbNo);
                        where.gt("Status_", -1);
                    });
            dataOut().head().setValue("BANo_", entityBA.isEmpty() ? "" : entityBA.get().getTBNo_());
        }
        //查找操作员姓名
        String appUser = cdsTranH.getString("AppUser_");
        // Operator names come from the user cache; codes unknown to the cache get whatever getName
        // returns for them.
        dataOut().head().setValue("AppName", userList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));
        //如果包含了收货代码，那么需要查找代码的名称
        if (dataOut().head().hasValue("RDCode_")) {
            // The receive-dispatch cache is built only when the header actually carries an
            // RDCode_, so receipts without one skip the extra lookup.
            var findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
            dataOut().head().setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_, dataOut().head().getString("RDCode_")));
        }
        // Field definitions are copied before moving the rows, so dataOut has the full body
        // layout, including PartDefaultCW and PartSource_ from the PartInfo join, before the
        // callback adds IsFree_ and DefaultCW_.
        cdsTranB.fields().copyTo(dataOut().fields());
        cdsTranB.moveTo(dataOut(), item -> {
            // IsFree_ is derived rather than stored: any row with a free quantity above zero
            // counts as a free item, e.g. Num_ 10 with SpareNum_ 2 is flagged, while SpareNum_ 0
            // is not.
            item.setValue("IsFree_", item.getDouble("SpareNum_") > 0);

            //代入默认仓别
            if (!item.hasValue("DefaultCW_")) {
                // A row without its own default warehouse takes the part's default warehouse, read
                // as PartDefaultCW through the PartInfo join in OpenTranDetail.
                item.setValue("DefaultCW_", item.getString("PartDefaultCW"));
            }
        });
        // Runs last because it walks the rows already placed in dataOut and writes BManageNo onto
        // them.
        getODManageNo();
        return true;

    }

    /**
     * Adds BManageNo to each dataOut row that points to a purchase row. The purchase numbers are
     * gathered into one quoted, comma-joined list, the matching PurB rows (TBNo_, It_,
     * ODManageNo_) are read in one query, and each dataOut row is then matched by PurNo_ and
     * PurIt_; rows without a match get no BManageNo.
     */
    private void getODManageNo() {
        // The cursor is reset so the fetch loop below starts at the first row; callers such as
        // download and Search_ABDetail leave it elsewhere.
        this.dataOut().first();
        var stream = dataOut().records().stream();
        String purNos = stream.filter(d -> !Utils.isEmpty(d.getString("PurNo_")))
                .map(d -> String.format("'%s'", d.getString("PurNo_"))).collect(Collectors.joining(","));

        MysqlQuery cdsPurb = new MysqlQuery(this);
        cdsPurb.add("select TBNo_,It_,ODManageNo_ from %s", "PurB");
        SqlWhere where = cdsPurb.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.in("TBNo_", purNos).build();
        cdsPurb.openReadonly();
        while (this.dataOut().fetch()) {
            String purNo = this.dataOut().getString("PurNo_");
            // locate with two keys needs both purchase number and item to match, e.g. PurNo_ DA1
            // and PurIt_ 2 only match the PurB row DA1 item 2.
            if (cdsPurb.locate("TBNo_;It_", purNo, this.dataOut().getInt("PurIt_"))) {
                this.dataOut().setValue("BManageNo", cdsPurb.getString("ODManageNo_"));
            }
        }
    }

    //进货入仓
    public boolean Save() throws DataException {
        // Creates or rewrites a draft receipt from dataIn. The header is inserted or edited, every
        // old row is deleted and the input rows are inserted afresh, MRP purchase quantities of
        // rows without a purchase link are reversed for the old rows and booked again for the new
        // ones, and header totals and tax are then recalculated from the inserted rows. An
        // effective receipt (Status_ 1) cannot be saved.
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        // Lock key is corp and number joined by a dot, e.g. corp 100 and AB123 give 100.AB123. For
        // a new receipt tbNo is still empty here, so the key is the corp followed by a dot.
        String key = String.join(".", getCorpNo(), tbNo);
        try (Locker lock = new Locker(Trana2h.class.getSimpleName(), key);
             Transaction tx = new Transaction(this)) {
            // Waits up to 3000 ms for the lock; if it is not obtained, the lock's message is
            // raised as a validation error before anything is read or written.
            if (!lock.requestLock("进货单修改作业", 3000)) {
                throw new DataValidateException(lock.message());
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // A blank number means a new receipt, so an AB number is generated before the lookup;
            // the header insert below and every body row then use it.
            if ("".equals(tbNo)) {
                tbNo = BuildTBNo.CreateOfTB(this, TBType.AB);
            }
            TWHControl whs = TWHControl.getWHControl(this);

            // AllowEof true lets the header query come back empty for a new receipt instead of
            // throwing, which is how the next lines tell insert from edit.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            if (!cdsTranH.eof() && (cdsTranH.getInt("Status_") == 1))
                throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));

            // A new header gets fresh ID_ and UpdateKey_, creator (the input AppUser_ or the
            // session user), creation time, zero tax, empty BillNo_ and the pending-transfer
            // state; an existing header keeps those values and is only put into edit mode.
            if (cdsTranH.eof()) {
                // 新建数据
                cdsTranH.append();
                cdsTranH.setValue("ID_", Utils.newGuid());
                cdsTranH.setValue("UpdateKey_", Utils.newGuid());
                cdsTranH.setValue("AppUser_",
                        headIn.hasValue("AppUser_") ? headIn.getString("AppUser_") : getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
                cdsTranH.setValue("Tax_", 0);
                cdsTranH.setValue("BillNo_", "");
                cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
            } else {
                // 不能修改抛转状态
                cdsTranH.edit();
            }
            // 复制关键信息
            cdsTranH.copyRecord(headIn, new String[]{"SupCode_", "SalesCode_", "ManageNo_", "Remark_", "RecCode_",
                    "SupBCNo_", "FastMail_", "Logistics_", "TaxRate_", "RDCode_"});
            cdsTranH.setValue("BankName_", headIn.getString("BankName_"));
            cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
            // PayType_ 1 set here is overwritten from the input a few lines below, so the value
            // sent by the client is what gets stored.
            cdsTranH.setValue("PayType_", 1);
            // Payment and give amounts are changed only when the client sends PayAmount_;
            // GiveAmount_ is rounded to four decimals, e.g. 1.234567 becomes 1.2346. Without
            // PayAmount_ the stored values stay as they were.
            if (headIn.exists("PayAmount_")) {
                cdsTranH.setValue("PayAmount_", headIn.getDouble("PayAmount_"));
                cdsTranH.setValue("GiveAmount_", Utils.roundTo(headIn.getDouble("GiveAmount_"), -4));
            }

            // A missing TBDate_ defaults to today; this date also picks the stock-book month
            // further down, so it decides which month's totals change.
            cdsTranH.setValue("TBDate_", headIn.exists("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            cdsTranH.setValue("TB_", TBType.AB.name());
            // Every save returns the receipt to draft: Status_ 0 here and Final_ false below,
            // whatever the input says.
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
            cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
            cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
            cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
            cdsTranH.setValue("PayType_", headIn.getInt("PayType_"));
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("IsReturn_", headIn.getBoolean("IsReturn_"));

            // A blank receiver falls back to the supplier code, so receiver lookups such as
            // GetDetailData1's address query always have a code to use.
            if ("".equals(Utils.trim(cdsTranH.getString("RecCode_")))) {
                // 使用供应商代码
                cdsTranH.setValue("RecCode_", cdsTranH.getString("SupCode_"));
            }
            cdsTranH.setValue("ERPControl_", 0);
            cdsTranH.setValue("UpdateUser_", headIn.hasValue("UpdateUser_") ? headIn.getString("UpdateUser_") : this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            if (headIn.exists("WHCode_")) {
                cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            }
            // With warehouse control off (whcNone) the header warehouse is forced to the localized
            // default name, overriding any WHCode_ that was sent.
            if (whs.equals(TWHControl.whcNone)) {
                cdsTranH.setValue("WHCode_", Lang.as("仓库"));
            }

            //如果有采购单号，说明是从采购单传递过来
            if (headIn.hasValue("OrderNo_")) {
                // OrderNo_ marks a receipt raised from a business order; backBusiness runs only
                // when DAToAB is also present, and it can replace OrderNo_ with the order number
                // stored in the return record.
                cdsTranH.setValue("OrderNo_", headIn.getString("OrderNo_"));
                //反写来源单据
                if (headIn.hasValue("DAToAB")) {
                    backBusiness(this, cdsTranH, headIn.getString("OrderNo_"));
                }
            }

            // The header is posted before the warehouse checks below, so if a check fails the
            // header change is left uncommitted because tx.commit is never reached.
            cdsTranH.post();

            // 单头仓库不能为空
            String whCode = cdsTranH.getString("WHCode_");
            // The header warehouse must exist in StockCWListEntity and must not be disabled; a
            // missing code raises DataQueryException and a disabled one DataValidateException.
            if ("".equals(whCode)) {
                throw new DataValidateException(Lang.as("仓别不允许为空"));
            } else {
                //验证单头仓库是否允许作业
                var item = EntityQuery.findOne(this, StockCWListEntity.class, whCode)
                        .orElseThrow(() -> new DataQueryException(
                                String.format(Lang.as("单头仓别 %s 不存在，不允许作业！"), whCode)));
                if (item.getDisable_()) {
                    throw new DataValidateException(String.format(Lang.as("单头仓别 %s 已停用，不允许作业！"), whCode));
                }
            }

            // Collects stock-book changes for the month of the document date; nothing reaches the
            // books until um.execute after the body loop, so the reversals for old rows and the
            // additions for new rows are written together.
            UpdateManager um = new UpdateManager(this);
            // 设置单据日期的月份
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            // Supplier-price refresh runs only with graded supplier quotations on and the
            // multi-currency menu off.
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            if (SupplyQuotationGrade.isOn(this) && !isOrderMenu) {
                String supCode = headIn.getString("SupCode_");
                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                // Prepares prices for every input part in one pass, so price.of inside the loop
                // reads prepared data instead of querying per row.
                dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));
                dataIn.first();
                // Only rows that already existed, matched by It_, and whose quantity changed are
                // repriced; new rows and rows with an unchanged quantity keep the price the client
                // sent.
                while (dataIn.fetch()) {
                    //修改时，采购量发生了改变
                    if (cdsTranB.locate("It_", dataIn.getInt("It_")) && cdsTranB.getDouble("Num_") != dataIn
                            .getDouble("Num_")) {
                        //采购数量来自于采购单时不自动修改，不来自于购单时自动读取报价
                        boolean isFromPurchaseMrpLot = !"".equals(dataIn.getString("PurNo_"));
                        // Rows linked to a purchase order keep the order's price; only
                        // free-standing rows take the supplier quotation.
                        if (!isFromPurchaseMrpLot) {
                            String partCode = dataIn.getString("PartCode_");
                            // Price chain: quantity-break price for the new quantity, then the
                            // supplier base price, then the row's current OriUP_ when the supplier
                            // has no price at all.
                            double oriUP = price.of(partCode)
                                    .orGetCDPrice(dataIn.getDouble("Num_"))
                                    .orGetBasePrice()
                                    .orElse(dataIn.getDouble("OriUP_"));
                            double goodUP = dataIn.getDouble("GoodUP_");
                            dataIn.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                            // Discount is price over standard price to two decimals, e.g. OriUP_ 8
                            // and GoodUP_ 10 give 0.8; a zero on either side sets 1, which also
                            // avoids dividing by zero.
                            if (oriUP == 0 || goodUP == 0) {
                                dataIn.setValue("Discount_", 1);
                            } else {
                                dataIn.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));
                            }
                            // Free-item rows (SpareNum_ above zero) carry no amount; otherwise
                            // amount is quantity times the price just written, e.g. 5 times 8
                            // gives 40.
                            dataIn.setValue("OriAmount_",
                                    dataIn.getDouble("SpareNum_") > 0 ? 0
                                            : dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                        }
                    }
                }
            }

            // 删除原有单身
            cdsTranB.first();
            // Every old row is deleted. Rows without a purchase number first get their MRP
            // purchase quantity reversed, mirroring the positive booking the insert loop makes for
            // such rows, so re-saving the same rows leaves the MRP total unchanged.
            while (cdsTranB.fetch()) {
                if (cdsTranB.getString("PurNo_") == null || "".equals(cdsTranB.getString("PurNo_"))) {
                    var data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_") * -1);
                }
                cdsTranB.delete();
            }

            // Lot-number service, asked per part whether lot numbers apply before ProductionDate_
            // is stored.
            LotNo_AB bean = Application.getBean(this, LotNo_AB.class);

            // The row count is checked only after the old rows are deleted; the thrown exception
            // means tx.commit is skipped, so the deletions are not committed.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"),
                    dataIn.size() > MAX_SCALE && !CustomerList.skip500BodyVerify(this));
            double toriAmount = 0;
            // 插入新表
            double tboxAmount = 0;
            String supCode = cdsTranH.getString("SupCode_");
            // Inserts every input row. The It_ values copied from the input can have gaps or
            // duplicates; setBodyReindex renumbers them after the header totals are posted.
            for (dataIn.first(); dataIn.fetch(); ) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.copyRecord(dataIn.current(), new String[]{"It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_",
                        "SupBCNo_", "PurNo_", "Remark_", "DefaultCW_"});
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("QCRetNum_", dataIn.getDouble("QCRetNum_"));
                cdsTranB.setValue("Quality_", dataIn.getString("Quality_"));
                cdsTranB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
                cdsTranB.setValue("BoxOriUP_", dataIn.getDouble("BoxOriUP_"));
                cdsTranB.setValue("Final_", false);
                cdsTranB.setValue("UPControl_", dataIn.getInt("UPControl_"));
                cdsTranB.setValue("SupBCIt_", dataIn.getInt("SupBCIt_"));
                cdsTranB.setValue("PurIt_", dataIn.getInt("PurIt_"));

                // ProductionDate_ is kept only for lot-tracked parts with a non-empty value.
                // String.matches needs the whole value to fit the pattern, so only the dddd-dd-dd
                // digit shape passes and a trailing time part is refused.
                String productionDate = dataIn.getString("ProductionDate_");
                boolean useLotNo = bean.isUseLotNo(this, dataIn.getString("PartCode_"));
                if (useLotNo && !"".equals(productionDate)) {
                    if (!productionDate.matches("^(\\d{4})-(\\d{2})-(\\d{2})")) {
                        throw new DataValidateException(Lang.as("日期格式错误！"));
                    }
                    cdsTranB.setValue("ProductionDate_", productionDate);
                }
                // 其它字段
                if (dataIn.getDouble("Rate1_") != 0) {
                    // Rate1_ is the unit conversion rate; with a rate of zero the secondary
                    // quantity equals the main quantity and the rate is stored as 1.
                    cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
                } else {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
                }
                // Box amount is secondary quantity times box price, e.g. Num1_ 3 and BoxOriUP_ 20
                // give 60, and zero for free-item rows; the free check reads the input row, the
                // quantity and price the row being built.
                cdsTranB.setValue("BoxOriAmount_",
                        dataIn().getDouble("SpareNum_") > 0 ? 0 : cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));
                // Missing GoodUP_ defaults to 0 and missing Discount_ to 1, meaning no discount;
                // exists tests that the field is present even if its value is empty.
                if (dataIn.current().exists("GoodUP_")) {
                    cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
                } else {
                    cdsTranB.setValue("GoodUP_", 0);
                }

                if (dataIn.current().exists("Discount_")) {
                    cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
                } else {
                    cdsTranB.setValue("Discount_", 1);
                }
                if (cdsTranB.isNull("OriUP_")) {
                    cdsTranB.setValue("OriUP_", 0);
                }

                // Row warehouse: with header control or no control every row takes the header
                // warehouse; with body control each input row must name its own or the save fails.
                switch (whs) {
                    case whcHead:
                    case whcNone:
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    case whcBody:
                        if (!"".equals(Utils.trim(dataIn.getString("CWCode_")))) {
                            cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                        } else {
                            throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                        }
                        break;
                }
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                // Rows without a purchase number add their quantity to MRP purchase quantity; rows
                // linked to a purchase order are left out, matching the reversal above, which
                // skips them too.
                if (cdsTranB.getString("PurNo_") == null || "".equals(cdsTranB.getString("PurNo_"))) {
                    var data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_"));
                }

                // The quality-check type comes from the standard for this part, document type AB
                // and supplier; when no standard is returned the row falls back to the exempt
                // type.
                ISvrTranQC svrTranQC = SpringBean.get(ISvrTranQC.class);
                DataSet checkStanderd = svrTranQC.getStanderdQCType(this, cdsTranB.getString("PartCode_"),
                        TBType.AB.name(), supCode);
                cdsTranB.setValue("QCType_",
                        checkStanderd.isOk() ? checkStanderd.head().getInt("QCType_") : QCType.免检.ordinal());

                cdsTranB.post();
                // Running totals feed the header after the loop, so header amounts equal the sum
                // of the posted rows rather than the totals the client sent.
                toriAmount += cdsTranB.getDouble("OriAmount_");
                tboxAmount += cdsTranB.getDouble("BoxOriAmount_");
            }
            // 更新库存账本
            um.execute();

            cdsTranH.edit();
            // Without multi-currency both header amounts are the plain row sum. With it, Amount_
            // is rounded for the receipt currency and TOriAmount_ is converted with ExRate_ into
            // the default currency, e.g. 100 at rate 7 gives 700.
            if (!isOrderMenu) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_",
                        currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                                toriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.setValue("BoxAmount_", tboxAmount);

            // 判断是否自行修改税额, 不需要计算税额
            Double taxRate = cdsTranH.getDouble("TaxRate_");
            // Tax is taken out of a tax-inclusive total: total / (1 + rate) * rate, e.g. 113 at
            // rate 0.13 gives 13; it is formatted to two decimals.
            String tax = Utils.formatFloat("0.##",
                    cdsTranH.getDouble("TOriAmount_") / (1 + taxRate) * taxRate);
            // When the stored tax equals the tax the client sent, the user did not change it and
            // the computed value is used; a different client value is kept as a manual override.
            if (cdsTranH.getDouble("Tax_") == headIn.getDouble("Tax_")) {
                cdsTranH.setValue("Tax_", tax);
            } else {
                cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
            }

            cdsTranH.post();

            // 修正行项次
            this.setBodyReindex(cdsTranB);

            // The output carries the saved header and the renumbered rows, so the caller can show
            // the result without another download.
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            // Commit is the last step; any exception thrown earlier skips it, including the checks
            // that run after rows were already deleted or inserted.
            tx.commit();
            return true;
        }
    }


    /**
     * Links a receipt to the business-order return record of type DA for orderNo in this corp. The
     * record must exist, and when it is not the first item its predecessor is checked through
     * TAppTranDA.checkBC. The header's OrderNo_ becomes the record's own order number, the record
     * gets this receipt number, a supplier code and name when it had none, and an empty remark,
     * and it is posted at once inside the caller's transaction.
     */
    private void backBusiness(IHandle handle, MysqlQuery cdsTranH, String orderNo) throws DataValidateException {
        EntityOne<BusinessOrderRecordEntity> entity = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
            where.eq("target_corp_no_", handle.getCorpNo());
            where.eq("parent_order_no_", orderNo);
            where.eq("tb_", TBType.DA.name());
        });
        if (entity.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("业务单号 %s 单别 %s 的回单记录不存在！"), orderNo, TBType.DA.name()));
        }
        BusinessOrderRecordEntity item = entity.get();
        // Item 1 has no predecessor; later items need the previous return item to pass checkBC,
        // which keeps returns in item order.
        if (item.getIt_() != 1) {
            // 校验上一笔回单数据是否存在
            TAppTranDA.checkBC(handle, item.getOrder_no_(), String.valueOf(item.getIt_() - 1));
        }

        // cdsTranH 回单头档
        cdsTranH.setValue("OrderNo_", item.getOrder_no_());
        // Runs before the header is posted, but TBNo_ is already set on the header buffer, so the
        // record gets the final receipt number, including a newly generated one.
        item.setTb_no_(cdsTranH.getString("TBNo_"));

        // sup_code_ 值不存在时补充值
        if (Utils.isEmpty(item.getSup_code_())) {
            String supCode = cdsTranH.getString("SupCode_");
            item.setSup_code_(supCode);
            Optional<SupInfoEntity> sup = EntityQuery.findOne(handle, SupInfoEntity.class, supCode);
            if (sup.isPresent()) {
                item.setSup_name_(sup.get().getShortName_());
            }
        }
        item.setRemark_("");
        item.post();
    }

    // 重置单身 It_ 序号
    private void setBodyReindex(MysqlQuery cdsTranB) {
        // Renumbers It_ to the 1-based row position, e.g. rows numbered 1, 3 and 7 become 1, 2 and
        // 3; the cursor is reset first so every row is visited.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Creates a receipt from one purchase order and makes it effective: downloads the order,
     * checks with Search_DAToAA that rows remain to be received, builds the header with
     * appendTranABH and the rows with appendTranABB, then calls update_status with Status_ 1. The
     * steps run inside this method's transaction, which commits only after update_status returns.
     */
    public boolean easyDAToAB() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            String tbNo = dataIn().head().getString("TBNo_");

            // 下载采购单即单身
            DataSet ds = TradeServices.TAppTranDA.download.callLocal(this, DataRow.of("TBNo_", tbNo)).elseThrow();
            ds.first();
            // An empty order body means the order number is unknown.
            if (ds.eof()) {
                throw new DataValidateException(String.format(Lang.as("采购单%s不存在，请核查！"), tbNo));
            }

            String supCode = ds.head().getString("SupCode_");

            //判断采购单是否已入库
            DataSet tarAppOut = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this,
                            DataRow.of("SupCode_", supCode, "TBNo_", tbNo))
                    .elseThrow();
            tarAppOut.first();
            // Search_DAToAA returns the order's rows still open for receipt; an empty result means
            // it was fully received, so a second receipt is refused.
            if (tarAppOut.eof()) {
                throw new DataValidateException(String.format(Lang.as("采购单%s已入库，不允许重复入库。"), tbNo));
            }

            // 复制采购单抬头
            dataIn().head().copyValues(ds.head());
            // 处理进货单抬头其他信息
            dataIn().head().setValue("Status_", 0);
            // The order header was copied into dataIn head just above; these resets clear values
            // that belong to the order, such as its status, supplier document and cash amount, and
            // date the receipt today.
            dataIn().head().setValue("Final_", false);
            dataIn().head().setValue("SupBCNo_", "");
            dataIn().head().setValue("FastMail_", "");
            dataIn().head().setValue("Logistics_", "");
            dataIn().head().setValue("CashAmount_", 0.0);
            dataIn().head().setValue("TBDate_", new FastDate());
            // 生成进货单号
            appendTranABH();
            //复制采购单身
            while (ds.fetch()) {
                // Each order row becomes a receipt row: PurNo_ takes the order number still in the
                // head, TBNo_ the receipt number appendTranABH wrote to dataOut, and PurIt_ the
                // order item.
                dataIn().append();
                dataIn().copyRecord(ds.current());
                dataIn().setValue("PurNo_", dataIn().head().getString("TBNo_"));
                dataIn().setValue("TBNo_", dataOut().head().getString("TBNo_"));
                dataIn().setValue("PurIt_", ds.getInt("It_"));
            }
            // The head number is switched to the receipt only after the loop, because the loop
            // still reads the order number from it.
            dataIn().head().setValue("TBNo_", dataOut().head().getString("TBNo_"));
            // 导入进货单信息
            appendTranABB();

            //  更新采购单订单状态
            dataIn().head().setValue("Status_", 1);
            // Status_ 1 sends update_status to the make-effective branch, which runs under its own
            // lock and transaction.
            dataIn().head().setValue("Flag", true);
            update_status();
            tx.commit();
            return true;
        }
    }

    /**
     * Inserts a new receipt header from dataIn head with a freshly generated AB number and copies
     * the posted row into dataOut head. Unlike Save it takes no lock and does not validate the
     * warehouse; callers such as easyDAToAB read the new number from dataOut.
     */
    public boolean appendTranABH() {
        BuildQuery f = new BuildQuery(this);
        // A maximum of 0 keeps the query from loading rows; the dataset is only used to append the
        // new header.
        f.setMaximum(0);
        f.add("select * from %s", "TranA2H");
        MysqlQuery ds = f.open();

        DataRow Head = dataIn().head();
        String TBNo = BuildTBNo.CreateOfTB(this, TBType.AB);
        TWHControl whs = TWHControl.getWHControl(this);
        ds.append();
        ds.setValue("ID_", Utils.newGuid());
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.copyRecord(Head, new String[]{"TBDate_", "SupCode_", "SalesCode_", "ManageNo_",
                "Remark_", "Status_", "Currency_", "ExRate_", "TOriAmount_",
                "RecCode_", "Final_", "Tax_", "IsReturn_", "PayType_",
                "SupBCNo_", "FastMail_", "Logistics_"});
        ds.setValue("BankName_", Head.getString("BankName_"));
        ds.setValue("CashAmount_", Head.getDouble("CashAmount_"));
        ds.setValue("TB_", TBType.AB.name());
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("TBNo_", TBNo);
        // A blank receiver falls back to the supplier code, as in Save.
        if ("".equals(Utils.trim(ds.getString("RecCode_")))) {
            ds.setValue("RecCode_", ds.getString("SupCode_"));
        }
        ds.setValue("ERPControl_", 0);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("UpdateKey_", Utils.newGuid());

        //表头指定仓库时写入
        if (Head.exists("WHCode_")) {
            ds.setValue("WHCode_", Head.getString("WHCode_"));
        }

        //未启用仓库管控时使用默认仓库
        if (whs.equals(TWHControl.whcNone)) {
            // With warehouse control off the header warehouse is forced to the localized default
            // name even when WHCode_ was given above.
            ds.setValue("WHCode_", Lang.as("仓库"));
        }
        ds.post();
        //输出进货单头档资料
        dataOut().head().copyValues(ds.current());
        return true;
    }

    /**
     * Inserts every dataIn row into TranA2B under the head's TBNo_ with the same rate, price and
     * discount defaults as Save. Each row must carry its own warehouse whatever the
     * warehouse-control mode; no stock books, totals or renumbering are touched.
     */
    public boolean appendTranABB() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            BuildQuery f = new BuildQuery(this);
            f.setMaximum(0);
            f.add("select * from %s", "TranA2B");
            MysqlQuery ds = f.open();
            // The loop uses eof and next explicitly, so it must start from the first row set here.
            dataIn().first();
            while (!dataIn().eof()) {
                ds.append();
                ds.copyRecord(dataIn().current(), new String[]{"It_", "PartCode_", "Desc_", "Spec_",
                        "Unit_", "Unit1_", "Num_", "SpareNum_", "OriUP_", "OriAmount_", "Final_", "SupBCNo_", "SupBCIt_",
                        "PurNo_", "PurIt_", "Remark_", "Final_", "UPControl_"});
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("TBNo_", dataIn().head().getString("TBNo_"));
                // 处理基本单位换算
                if (dataIn().getDouble("Rate1_") != 0) {
                    // A zero Rate1_ means no conversion: rate 1 and secondary quantity equal to
                    // Num_, as in Save.
                    ds.setValue("Rate1_", dataIn().getDouble("Rate1_"));
                    ds.setValue("Num1_", dataIn().getDouble("Num1_"));
                } else {
                    ds.setValue("Rate1_", 1);
                    ds.setValue("Num1_", dataIn().getDouble("Num_"));
                }
                if (dataIn().current().exists("GoodUP_")) {
                    ds.setValue("GoodUP_", dataIn().getDouble("GoodUP_"));
                } else {
                    ds.setValue("GoodUP_", 0);
                }
                if (dataIn().current().exists("Discount_")) {
                    ds.setValue("Discount_", dataIn().getDouble("Discount_"));
                } else {
                    ds.setValue("Discount_", 1);
                }
                if (ds.isNull("OriUP_")) {
                    ds.setValue("OriUP_", 0);
                }
                //单身仓号
                if ("".equals(Utils.trim(dataIn().getString("CWCode_")))) {
                    throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                } else {
                    ds.setValue("CWCode_", dataIn().getString("CWCode_"));
                }
                ds.setValue("UpdateKey_", Utils.newGuid());
                ds.post();
                dataIn().next();
            }
            tx.commit();
            return true;
        }
    }

    public void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB,
                               String ATBNo) throws DataException {
        // Strict variant of the loader: AllowEof false makes a missing header throw
        // DataQueryException instead of returning an empty dataset.
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
    }

    // 查询进货单
    public boolean search() throws ServiceExecuteException {
        // Lists receipt headers matching the given filters, joined to supplier so headers without
        // a supplier record drop out. Each filter that is used increments total; with none, the
        // result is capped at 100 rows and a message explains why. Afterwards supplier, receiver
        // and operator names are filled in, and rows in status 2 get their workflow audit record.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());  //按账套
        f.byParam("h.TB_='AB'");   //进货单单别
        //按供应商
        int total = 0;
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
            total++;
        }
        //按进货单号
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
            total++;
        }
        //按制单人
        if (ShowAllCus.isOn(this)) {
            // With ShowAllCus on, the requested AppUser_ is applied and counts as a filter;
            // otherwise users see only their own receipts and that restriction does not count
            // toward total.
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
            total++;
        } else {
            f.byField("h.AppUser_", getUserCode());
        }
        //按更新人
        if (headIn.hasValue("UpdateUser_")) {
            f.byField("h.UpdateUser_", headIn.getString("UpdateUser_"));
            total++;
        }
        //按状态
        if (headIn.hasValue("Status_")) {
            // A status above -2 filters on that exact value; -2 or lower means all non-void
            // receipts, and that choice does not count toward total.
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
                total++;
            } else
                f.byParam("h.Status_>-1");
        }
        // 按付款类型过滤
        if (headIn.hasValue("PayType_")) {
            f.byField("h.PayType_", headIn.getInt("PayType_"));
            total++;
        }
        //按产品代号
        if (headIn.hasValue("PartCode_")) {
            // Part, purchase-number and supplier-document filters use EXISTS on the body table;
            // backslashes and single quotes are doubled before the value is formatted into the
            // SQL.
            f.byParam(String.format("exists(select * from %s b where b.CorpNo_=N'%s' and h.TBNo_=b.TBNo_ and b.PartCode_='%s')", "TranA2B", this.getCorpNo(),
                    headIn.getString("PartCode_").replace("\\", "\\\\").replace("'", "''")));
            total++;
        }
        if (headIn.hasValue("PurNo_")) {
            f.byParam(String.format("exists(select * from %s b where b.CorpNo_=N'%s' and h.TBNo_=b.TBNo_ and b.PurNo_='%s')", "TranA2B", this.getCorpNo(),
                    headIn.getString("PurNo_").replace("\\", "\\\\").replace("'", "''")));
            total++;
        }
        if (headIn.hasValue("SupBCNo_")) {
            f.byParam(String.format("exists(select * from %s b where b.CorpNo_=N'%s' and h.TBNo_=b.TBNo_ and b.SupBCNo_='%s')", "TranA2B", this.getCorpNo(),
                    headIn.getString("SupBCNo_").replace("\\", "\\\\").replace("'", "''")));
            total++;
        }
        //按进货日期
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            total++;
        }
        //隐藏过去的记录
        Variant ADay = new Variant();
        // isHideHistoryData returns the number of days through ADay; only receipts dated on or
        // after today minus that many days are shown, e.g. 30 days back from today.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        //关键字
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.SupBCNo_", "h.Remark_", "h.TBNo_", "h.ManageNo_", "h.Logistics_", "h.FastMail_"}, headIn.getString("SearchText_"));
            total++;
        }
        //最大记录数
        if (headIn.hasValue("MaxRecord_")) {
            // MaxRecord_ counts as a filter, so sending just a limit avoids the 100-row default.
            f.setMaximum(headIn.getInt("MaxRecord_"));
            total++;
        }
        // 用户授权过滤
        if (PdmTools.enableUserAccredit(this)) {
            // User authorization: the supplier's ObjType_ must start with one of the user's
            // ObjCode_ values, compared with left() over the code's length.
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(si.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), getUserCode()));
        }
        // 未给条件只显示前100笔
        if (total == 0) {
            // The cap applies only when the user gave no filter, because the own-receipts
            // restriction above is always added but not counted.
            f.setMaximum(100);
            dataOut().head().setValue("message", Lang.as("您没有输入任何查询条件，为保障系统性能，只显示前100笔"));
        }
        f.add("select h.* from %s h ", "TranA2H");
        f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.SupCode_=si.Code_", "supinfo");
        f.setOrderText("order by h.TBNo_,h.TBDate_");
        MysqlQuery cdsTmp = f.open();
        // 输出查询结果
        DataSet dataOut = dataOut().appendDataSet(cdsTmp);

        // One supplier cache serves both name lookups in every row below.
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // 得到供应商及收方名称
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
            dataOut.setValue("RecName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("RecCode_")));

            //新增代号对应名称
            String updateUser = dataOut.getString("UpdateUser_");
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("UpdateName", userList.getName(updateUser));
            dataOut.setValue("AppName", userList.getName(appUser));
            //审核记录
            if (dataOut().getInt("Status_") == 2) {
                // Rows in status 2 get the workflow audit record; the <br> separators are replaced
                // by non-breaking space entities so the text fits one list cell.
                DataRow dataIn = DataRow.of("TBNo_", dataOut().getString("TBNo_"), "data", "");
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this, dataIn)
                        .getHeadOutElseThrow().getString("result");
                dataOut().setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return true;
    }

    // 更新源头厂商单据的状态
    public void UpdateSupBC(String supCode, String SupBCNo, boolean IsReturn)
            throws SupNotFindException, DataValidateException {
        //根据供应商代号找到对应集团
        String SupVineCorp = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
        // Marks the supplier's final sales document, stored as TranB1H in the supplier's linked
        // company, with the given return flag. When it is missing or not final, an Errors message
        // is placed on dataOut head instead of failing the call.
        MysqlQuery cdsAABC = new MysqlQuery(this);
        cdsAABC.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1",
                "TranB1H", SupVineCorp.replace("\\", "\\\\").replace("'", "''"),
                SupBCNo.replace("\\", "\\\\").replace("'", "''"));
        cdsAABC.open();
        if (!cdsAABC.eof()) {
            cdsAABC.edit();
            cdsAABC.setValue("IsReturn_", IsReturn);
            cdsAABC.post();
        } else {
            dataOut().head().setValue("Errors", String.format(
                    Lang.as("供应商已将销售单号 %s 状态变更，请及时与供应商联系！"), SupBCNo));
        }
    }

    /**
     * Changes a receipt's status under the per-receipt lock: 0 cancels effectiveness, 1 makes it
     * effective through TranABProcess, -1 voids a draft, and any other value is refused. The
     * transaction commits only when the branch returns true. Afterwards, outside the lock,
     * follow-ups are queued: payable creation or cancellation, async cloud-warehouse messages,
     * moving-average cost recalculation and an optional sync plugin.
     */
    public boolean update_status() throws DataException {
        int newStatus = this.dataIn().head().getInt("Status_");
        String tbNo = this.dataIn().head().getString("TBNo_");
        String lockName = String.join(".", this.getCorpNo(), tbNo);
        // headIn starts as this instance's dataOut head, which UpdateStatus0 fills with payable
        // data; the make-effective branch replaces it with the process object's dataOut head.
        DataRow headIn = this.dataOut().head();
        boolean result;
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        try (Locker lock = new Locker(Trana2h.class.getSimpleName(), lockName);
             Transaction tx = new Transaction(this)) {
            // Waits up to 3000 ms for the same lock key Save uses, so a save and a status change
            // of one receipt cannot run at once.
            if (!lock.requestLock("进货单生效/撤销/作废作业", 3000)) {
                throw new DataValidateException(lock.message());
            }
            switch (newStatus) {
                case 0 -> { // 取消生效
                    // Both the cancel and the make-effective branches run this guard first; the
                    // void branch does not.
                    DitengCommon.mrNotFinishLock(this);
                    result = this.UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                }
                case 1 -> { // 生效进货单
                    DitengCommon.mrNotFinishLock(this);

                    TranABProcess obj = Application.getBean(this, TranABProcess.class);
                    // isSrcIS and the async flag are copied into the process object because it has
                    // its own dataIn and cannot see this instance's head.
                    boolean isSrcIS = this.dataIn().head().getBoolean("isSrcIS");
                    obj.dataIn().head().setValue("isSrcIS", isSrcIS);
                    obj.dataIn().head().setValue("isAsync", DitengCommon.isAsync(this, dataIn().head()));
                    result = obj.updateFinal(cdsTranH, cdsTranB, tbNo);

                    // 判断是否待审核
                    if (obj.dataOut().head().hasValue("WorkFlow_"))
                        this.dataOut().head().setValue("WorkFlow_", true);

                    // Payable follow-ups below read the process object's output, which carries the
                    // effective receipt's amounts and supplier.
                    headIn = obj.dataOut().head();
                    this.dataOut().setMessage(obj.dataOut().message());
                }
                case -1 -> { // 撤销/作废
                    result = this.UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                }
                default -> throw new DataValidateException(
                        Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(newStatus));
            }
            // On false the transaction stays uncommitted and none of the follow-ups below run.
            if (result) {
                tx.commit();
            }
        }

        if (result) {
            // 是否有付款金额
            boolean isPay = headIn.getDouble("PayAmount_") != 0;

            // 取消生效时撤销应付
            if (newStatus == 0) {
                // isAsyncTranIW is set on the header dataset's head by UpdateStatus0 for
                // cloud-warehouse receipts waiting in status 3; when set, payables are left alone
                // and a message is queued instead.
                boolean isAsyncTranIW = cdsTranH.head().getBoolean("isAsyncTranIW");
                // 非异步时才取消应付
                if (!isAsyncTranIW) {
                    // Cancel cases: manual creation without payment needs nothing; manual creation
                    // with payment cancels the AP bill; any other creation type cancels the CP
                    // record, or the history CP record when it came from a historical carry-over.
                    CreateBillEnum type = headIn.getEnum("createType", CreateBillEnum.class);
                    // 手动建立且无付款时无需处理
                    if (type != CreateBillEnum.手动建立 || isPay) {
                        // 手动建立且有付款时取消应付单
                        if (type == CreateBillEnum.手动建立 && isPay) {
                            SpringBean.get(QueueCancelAP.class).append(this, headIn);
                        } else {
                            boolean isHistory = type == CreateBillEnum.历史结转;
                            if (!isHistory) {
                                SpringBean.get(QueueCancelCP.class).append(this, headIn);
                            } else {
                                // 历史结转
                                SpringBean.get(QueueCancelHistoryCP.class).append(this, headIn);
                            }
                        }
                    }
                } else {
                    // 异步时推送取消到队列
                    String csmCorpNo = cdsTranH.head().getString("csmCorpNo");
                    // The async cancel pushes a Cancel message holding the header dataset to the
                    // queue of the cloud-warehouse company stored by UpdateStatus0.
                    AbstractObjectSyncQueue<RemoteSyncQueueData> queue = (AbstractObjectSyncQueue) Application.getBean(QueueAsyncTranIW.class);
                    queue.pushByCumsumer(this, csmCorpNo, data -> {
                        data.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
                        data.setData(cdsTranH).setSrcTB(TBType.AB);
                    });
                }
            } else if (newStatus == 1) {
                // 自动建立应付单
                Boolean isAsyncTranIW = cdsTranB.head().getBoolean("isAsyncTranIW");
                // Payables are created only when no workflow approval is pending and the receipt
                // is not async. When the supplier recognizes expense on receipt a CP record is
                // queued; otherwise only a receipt with a payment queues an AP bill, and an unpaid
                // one queues nothing.
                if (!headIn.hasValue("WorkFlow_") && !isAsyncTranIW) {
                    boolean bool = FinanceTools2.getSupIncome(this, headIn.getString("SupCode_")) == RecognitionExpenditure.ExpenditureEnum.进货即确认支出;
                    if (bool || isPay) {
                        if (!bool && isPay) {
                            SpringBean.get(QueueCreateAP.class).append(this, headIn);
                        } else
                            SpringBean.get(QueueCreateCP.class).append(this, headIn);
                    }
                }

                // The async make-effective path pushes a Finish message holding the body dataset
                // to the cloud-warehouse company's queue.
                if (isAsyncTranIW) {
                    // 异步时推送生效到队列
                    String csmCorpNo = cdsTranB.head().getString("csmCorpNo");
                    AbstractObjectSyncQueue<RemoteSyncQueueData> queue = (AbstractObjectSyncQueue) Application.getBean(QueueAsyncTranIW.class);
                    queue.pushByCumsumer(this, csmCorpNo, data -> {
                        data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
                        data.setData(cdsTranB).setSrcTB(TBType.AB);
                    });
                }
            }
            // Cost and sync follow-ups run for cancel and make-effective only, not for void, and
            // are skipped while a workflow approval is pending.
            if (!headIn.hasValue("WorkFlow_") && (newStatus == 0 || newStatus == 1)) {
                // 移动加权平均更新存货成本价
                CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
                // Only the moving-weighted-average costing method needs a per-receipt cost
                // recalculation; the message carries the receipt number and the new status so the
                // consumer knows which way to adjust.
                if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                    CostPriceData data = new CostPriceData(tbNo, newStatus);
                    QueueCostPrice queue = SpringBean.get(QueueCostPrice.class);
                    queue.appendToLocal(this, data);
                }
                // 同步到 U9
                var task = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
                // The sync plugin is optional; getPlugin returns an empty Optional when no
                // implementation is registered, and then nothing is sent.
                if (task.isPresent()) {
                    task.get().syncToU9(this, tbNo, newStatus);
                }
            }
        }
        return result;
    }

    /**
     * Sets lock_ on every receipt listed in dataIn to the head's Status_ read as a boolean, using
     * one batch script. The head must carry a corp number equal to this session's corp, otherwise
     * the call is refused.
     */
    public boolean updateLock() throws DataValidateException {
        DataRow head = this.dataIn().head();
        boolean status = head.getBoolean("Status_");
        DataValidateException.stopRun(Lang.as("公司别不允许为空！"), !head.hasValue("CorpNo_"));
        DataValidateException.stopRun(Lang.as("调用错误，传入的帐套代码与当前帐套不一致！"), !this.getCorpNo().equals(head.getString("CorpNo_")));

        BatchScript bs = new BatchScript(this);
        DataSet ds = this.dataIn();
        while (ds.fetch()) {
            // One update per row, with corp and number escaped; the boolean is formatted straight
            // into the statement text.
            bs.add("update %s set lock_=%s where CorpNo_='%s' and TBNo_='%s'", "TranA2H",
                    status, escapeSql(this.getCorpNo()), escapeSql(ds.getString("TBNo_")));
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

    /**
     * Doubles backslashes and single quotes for a MySQL string literal, e.g. a'b becomes a''b;
     * unlike escapeSqlString and escapeSqlText a null value throws.
     */
    private static String escapeSql(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 转出价格查询
     *
     * @return 返回一个布尔型变量，表示查询结果是否成功
     */
    public boolean Search_ABOutUP() {
        // Lists one receipt's rows with the part's in, out, second-out and list prices, ordered by
        // item; rows whose part is missing from PartInfo drop out through the inner join.
        BuildQuery f = new BuildQuery(this);
        f.byField("b.TBNo_", this.dataIn().head().getString("TBNo_"));
        // With user authorization on, only parts whose ObjType_ starts with one of the user's
        // ObjCode_ values are listed.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.add("select b.It_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUP_,b.Remark_,");
        f.add("pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_ from %s b ", "TranA2B");
        f.add("inner join %s pi on b.CorpNo_=N'%s' and pi.CorpNo_=N'%s' and b.PartCode_=pi.Code_ ", "PartInfo", this.getCorpNo(), this.getCorpNo());
        f.setOrderText("order by b.It_");
        var cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 获取进货单打印数据
     *
     * @return 返回一个布尔类型，表示是否执行成功
     * @throws DataValidateException 如果校验输入数据失败，则抛出该异常
     */
    public boolean GetDetailData1() throws DataValidateException, ServiceExecuteException {
        // Builds print data: header fields and receiver address go to dataOut head, rows joined to
        // the part's default warehouse go to dataOut, then each row is adjusted for free items,
        // hidden prices, purchase details, several corp-specific remark rules, configuration data
        // and default warehouse.
        ReportOptions app = new ReportOptions(this);
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空！"));
        }
        // Prices are blanked in the row loop unless the user's in-price setting is other than
        // hidden.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        // 后续需要使用同一个查询对象进行不同sql的查询，故为了方便管理将这写成了局部变量
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // 查询单头
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.ShortName_,h.WHCode_,h.RecCode_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.FastMail_,h.Tax_,h.TaxRate_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        cdsTmp.open();
        // Header fields are filled only when the receipt and its supplier exist; otherwise the
        // head stays empty while the row query below still runs.
        if (!cdsTmp.eof()) {
            String recCode;
            // The address comes from the receiver, falling back to the supplier when RecCode_ is
            // blank.
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                recCode = cdsTmp.getString("RecCode_");
            } else {
                recCode = cdsTmp.getString("SupCode_");
            }
            // 查询收货地址
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_");
            cdsAddr.add("from %s", "supinfo");
            cdsAddr.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), recCode);
            cdsAddr.open();
            // 将数据存入datasetOut中
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("AppUser_", userList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            // PrintUser_ and SalesName both take the session user's name, not values stored on the
            // receipt.
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("OurCorpName_", app.getCorpName());
            cdsTranH.setValue("SalesName", this.getSession().getUserName());
            cdsTranH.setValue("Tax_", cdsTmp.getDouble("Tax_"));
            cdsTranH.setValue("TaxRate_", cdsTmp.getDouble("TaxRate_"));
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
        }
        // clear resets the SQL and the loaded rows so the same query object can run the row query.
        cdsTmp.clear();
        // 查询单身
        cdsTmp.add("select b.*,pi.DefaultCW_ as PartDefaultCW from %s b", "TranA2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), escapeSql(tbNo));
        cdsTmp.open();
        cdsTranB.appendDataSet(cdsTmp);
        MysqlQuery ds = new MysqlQuery(this);
        // A corp option decides whether each row gets ordered, received and open quantities from
        // its purchase row.
        boolean getPurInfo = CorpConfig.printABBCGetPurInfo(this);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 赠品单独标注
            if (cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_") && cdsTranB.getDouble("SpareNum_") > 0) {
                // A row whose entire quantity is free gets a prefix on its remark, e.g. Num_ 5
                // with SpareNum_ 5; partly free rows, such as 5 with 2 free, are not marked.
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTranB.getString("Remark_"));
            }
            // 去除料号开始的7位
            if ("184006".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo())) {
                // For the two listed corp numbers PartCode holds the part code cut by Utils.copy
                // from position 7 to the end.
                cdsTranB.setValue("PartCode", Utils.copy(cdsTranB.getString("PartCode_"), 7, cdsTranB.getString("PartCode_").length()));
            }
            // WHCode_ on each row repeats the row warehouse so print templates can read it under
            // the header's field name.
            cdsTranB.setValue("WHCode_", cdsTranB.getString("CWCode_"));
            if (!showInUP) {
                cdsTranB.setValue("OriUP_", 0);
                cdsTranB.setValue("OriAmount_", 0);
            }
            if (getPurInfo) {
                // 查询采购单信息
                setPurInfo(cdsTranB);
            }
            // 单头显示采购单的管理编号
            if ("204017".equals(this.getCorpNo()) && cdsTranB.recNo() == 1)
                cdsTranH.setValue("DAIssue", getManageNo(ds, cdsTranB.getString("PurNo_")));
            // 备注显示采购单的管理编号
            if ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo())) {
                // For the listed corps the remark is replaced by the purchase header's ManageNo_;
                // getManageNo reuses the ds query object, clearing it each time.
                cdsTranB.setValue("Remark_", getManageNo(ds, cdsTranB.getString("PurNo_")));
            }

            if ("212012".equals(this.getCorpNo())){
                // For this corp the remark is replaced by the purchase number.
                cdsTranB.setValue("Remark_",  cdsTranB.getString("PurNo_"));
            }

            // 显示配置表信息
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)){
                // With the customer-specific plugin on, configuration columns from the review
                // record are added for each row.
                setConfigInfo(cdsTranB);
            }
            if (!cdsTranB.current().hasValue("DefaultCW_")) {
                cdsTranB.setValue("DefaultCW_", cdsTranB.getString("PartDefaultCW"));
            }
        }
        cdsTranB.first();

        // 按品名规格排序并重排序号
        if (CustomerList.CustomerGZJewelryList().contains(this.getCorpNo())) {
            // For the listed corps rows are sorted by description and spec and It_ is rewritten to
            // the new row position.
            cdsTranB.setSort("Desc_", "Spec_");

            while (cdsTranB.fetch()) {
                cdsTranB.setValue("It_",cdsTranB.recNo());
            }

        }
        return true;
    }

    /**
     * 查询进货单明细
     *
     * @param headIn 装有表头信息的 DataRow 对象
     * @return 返回一个 DataSet 对象，包含明细项的数据
     */
    public DataSet GetDetailData2(IHandle handle, DataRow headIn) {
        // Runs search() on this instance with the caller's session and filters to get the matching
        // receipt numbers, then loads all their rows with header fields in one query and adds
        // supplier names and the purchase header's ManageNo_ from batch caches. A search failure
        // returns a dataset carrying the message; no match returns an empty OK dataset.
        var dataOut = new DataSet();
        try {
            this.setSession(handle.getSession());
            this.dataIn().head().copyValues(headIn);
            this.search();
        } catch (ServiceExecuteException e) {
            return dataOut.setMessage(e.getMessage());
        }
        // search() wrote the matching headers into this instance's dataOut; only their numbers are
        // used here.
        List<String> list = this.dataOut().records().stream().map(item -> item.getString("TBNo_")).toList();
        if (list.size() == 0) {
            return dataOut.setOk();
        }

        // 查询明细资料
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.*,h.TBDate_,h.Status_,h.Tax_,h.TaxRate_,h.Remark_ as HRemark_,h.SupCode_,");
        ds.add("h.ManageNo_");
        ds.add("from %s h", "TranA2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        // All matching receipts are read in one IN query rather than one query per receipt.
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).in("h.TBNo_", list).build();
        ds.openReadonly();
        dataOut.appendDataSet(ds);

        // 采用缓存的技术加快打印速度
        var supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        var purHeadList = EntityQuery.findBatch(handle, PurHeadEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("SupName_",
                    supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
            // PurManageNo is set only for rows with a purchase link, empty when the purchase
            // header is not in the cache.
            if (dataOut.current().hasValue("PurNo_")) {
                var pur = purHeadList.get(dataOut.getString("PurNo_"));
                dataOut.setValue("PurManageNo", pur.isPresent() ? pur.get().getManageNo_() : "");
            }
        }
        return dataOut.setOk();
    }

    /**
     * 设置配置信息到dataSet中
     */
    private void setConfigInfo(DataSet dataOut) {
        // Fills PartModel_, ConfigML_, ConfigBZGY_, ConfigTDYQ_ and ODManageNo_ for the current
        // row from the review record of the purchase row's ODManageNo_. Rows without a purchase
        // link or purchase row get empty values, so every printed row has the same columns.
        String purNo = dataOut.getString("PurNo_");
        String purIt = dataOut.getString("PurIt_");
        if ("".equals(purNo)) {
            dataOut.setValue("PartModel_", "");
            dataOut.setValue("ConfigML_", "");
            dataOut.setValue("ConfigBZGY_", "");
            dataOut.setValue("ConfigTDYQ_", "");
            dataOut.setValue("ODManageNo_", "");
            return;
        }
        // 获取挂接的出货指令
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ODManageNo_ from %s", "PurB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), purNo, purIt);
        ds.openReadonly();
        if (ds.eof()) {
            dataOut.setValue("PartModel_", "");
            dataOut.setValue("ConfigML_", "");
            dataOut.setValue("ConfigBZGY_", "");
            dataOut.setValue("ConfigTDYQ_", "");
            dataOut.setValue("ODManageNo_", "");
            return;
        }
        String manageNo = ds.getString("ODManageNo_");
        dataOut.setValue("ODManageNo_", manageNo);
        ds.clear();
        ds.add("select PartModel_,ConfigML_,ConfigBZGY_,ConfigTDYQ_ from %s", "t_reviewod");
        ds.add("where CorpNo_='%s' and ManageNo_='%s'", getCorpNo(), manageNo);
        ds.openReadonly();
        // Without a review record only ODManageNo_ is set and the configuration columns stay unset
        // for this row.
        if (!ds.eof())
            dataOut.copyRecord(ds.current());
    }

    /**
     * 获取采购单对应的ManageNo
     */
    private String getManageNo(MysqlQuery ds, String purNo) {
        // Returns the purchase header's ManageNo_, or empty when the number is empty or no header
        // exists; the passed query is cleared and reused, so its earlier content is lost.
        if (Utils.isEmpty(purNo)) {
            return "";
        }
        ds.clear();
        ds.add("select ManageNo_ from %s", "PurH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), purNo);
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    /**
     * 查询采购单信息，并把数据填入dataOut中
     */
    private void setPurInfo(DataSet dataOut) {
        // Adds ordered, received and open quantities from the purchase row; rows without a
        // purchase link or whose purchase row is missing are left unchanged.
        String purNo = dataOut.getString("PurNo_");
        String purIt = dataOut.getString("PurIt_");
        if ("".equals(purNo)) {
            return;
        }
        MysqlQuery ds = new MysqlQuery(this);
        // Open quantity is Num_ - InNum_ + RetNum_, e.g. 100 ordered, 70 received and 5 returned
        // leave 35.
        ds.add("select Num_,InNum_,(Num_-InNum_+RetNum_) as NotFNum from %s", "PurB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), purNo, purIt);
        ds.openReadonly();
        if (ds.eof()) {
            return;
        }
        dataOut.setValue("PurNum", ds.getDouble("Num_"));
        dataOut.setValue("InNum", ds.getDouble("InNum_"));
        dataOut.setValue("NotFNum", ds.getDouble("NotFNum"));
    }

    /**
     * 进货导入 - 从供应商账套获取销售单明细，单价按本地供应商的折扣
     * {@link SupInfoEntity#getDiscount_()} 换算
     */
    public boolean Search_ImportFromSupBC() throws SupNotFindException, DataValidateException {
        // Imports a supplier's sales document. Search_ImportFromSupBC2 runs on the server hosting
        // the supplier's company, then each returned row is priced locally: the supplier's price
        // becomes GoodUP_, the local supplier discount gives OriUP_, and a linked purchase row
        // overrides both through setPurOriUP. Rows whose supplier part is unmapped are reported in
        // PartError and skipped.
        DataRow headIn = this.dataIn().head();
        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(headIn);
        // The remote side needs this corp as CusCorpNo_ to map the supplier's parts to local part
        // codes.
        svrHeadIn.setValue("CusCorpNo_", this.getCorpNo());

        // 从供应商账套{CorpNo_}所属服务器获取明细数据
        String supCorpNo = headIn.getString("CorpNo_");
        DataSet cdsTmp = ErpServer.target(ApiTranAB.class, supCorpNo)
                .Search_ImportFromSupBC2(this, svrHeadIn);
        // A failed remote result stops the import with the remote message.
        DataValidateException.stopRun(cdsTmp.message(), cdsTmp.isFail());

        // 取得本地供应商资料
        String supCode = headIn.getString("SupCode_");
        // The local supplier must exist because its discount prices every row.
        SupInfoEntity supInfo = EntityQuery
                .findOne(this, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));

        // 取得采购折扣
        double discount = supInfo.getDiscount_();

        DataSet dataOut = this.dataOut();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // 如果带过来的商品编号不存在，则要给出提示
            if (cdsTmp.isNull("SupBCPartCode_")) {
                // A null SupBCPartCode_ counts as an unmapped part: the message plus a line break
                // is appended to PartError and the row is skipped.
                dataOut.head().setValue("PartError", dataOut.head().getString("PartError")
                        + String.format(Lang.as("销售单 %s-%d 对应的商品料号 %s 没有登记，此项导入失败！"), //
                                cdsTmp.getString("SupBCNo_"), cdsTmp.getInt("SupBCIt_"),
                                cdsTmp.getString("SupBCPartCode_"))
                        + "\r\n");
                continue;
            }

            // 最终给客户端返回的结果集
            dataOut.append();
            dataOut.current().copyValues(cdsTmp.current());

            // 供应商的单价作为标准单价
            dataOut.setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
            // 须将本地供应商设置好的折扣用于单价
            dataOut.setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("OriUP_") * discount, -4));
            // Price is supplier price times discount to four decimals, e.g. 10 at 0.85 gives 8.5.
            dataOut.setValue("Discount_", discount);
            this.setPurOriUP(dataOut);
        }
        return true;
    }

    /**
     * When the row links to a purchase row, that row's OriUP_ replaces the price and Discount_ is
     * recalculated against GoodUP_ to two decimals, e.g. 9 over 10 gives 0.9; with GoodUP_ 0 the
     * discount set earlier stays.
     */
    private void setPurOriUP(DataSet dataOut) {
        String purNo = dataOut.getString("PurNo_");
        String purIt = dataOut.getString("PurIt_");
        if ("".equals(purNo))
            return;
        MysqlQuery dsDA = new MysqlQuery(this);
        dsDA.add("select OriUP_ from %s", "PurB");
        SqlWhere where = dsDA.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.eq("TBNo_", purNo);
        where.eq("It_", purIt);
        where.build();
        dsDA.openReadonly();
        // Read without an eof check, so a purchase row that is not found yields whatever getDouble
        // gives for an empty dataset.
        dataOut.setValue("OriUP_", dsDA.getDouble("OriUP_"));
        if (dataOut.getDouble("GoodUP_") != 0) {
            dataOut.setValue("Discount_", Utils.roundTo(dsDA.getDouble("OriUP_") / dataOut.getDouble("GoodUP_"), -2));
        }
    }

    /**
     * Applies a received-quantity change (positive on receipt, negative on cancel) to a final
     * purchase row matching supplier, order, item and part. It checks under- and over-receipt,
     * refuses closed rows, updates InNum_ and the finish state, writes receive numbers back
     * through SvrTranFA and recomputes the order's achievement ratio. Separately, with the import
     * menu on, the import table's return flag is updated. No matching purchase row means no
     * purchase update.
     */
    public static void UpdatePurB_InNum1(IHandle handle, String SupCode, String purNo, int purIt, String partCode,
            double num) throws DataException {
        BuildQuery f = new BuildQuery(handle);
        f.byField("H.CorpNo_", handle.getCorpNo());
        f.byField("H.SupCode_", SupCode);
        f.byField("H.Final_", true);
        f.byField("B.PartCode_", partCode);
        f.byField("B.TBNo_", purNo);
        f.byField("B.It_", purIt);
        f.add("select B.* from %s B inner join %s H ", new Object[] { "PurB", "PurH" });
        f.add("on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ");
        MysqlQuery cdsTmp = f.open();
        if (!cdsTmp.eof()) {
            // 更新验收数量
            double inNum = cdsTmp.getDouble("InNum_");

            // 进货数量不得超过采购数量
            if (CorpConfig.verifyABNumMoreDANum(handle) || purNo.startsWith(TBType.DB.name())) {
                // Limits apply when the corp option is on or the order number starts with DB.
                // Total receipt may not drop below zero, e.g. 30 received and a change of -40 is
                // refused.
                if (inNum + num < 0)
                    throw new DataValidateException(
                            String.format(Lang.as("商品 %s 退货数量不允许大于采购数量"), partCode));
                // The part must exist because its OverScale_ sets the over-receipt tolerance.
                Optional<PartinfoEntity> partOption = EntityQuery.findOne(handle, PartinfoEntity.class, partCode);
                if (partOption.isEmpty()) {
                    throw new DataQueryException(Lang.as("找不到商品编号：%s"), partCode);
                }
                // 取超收比例
                Double overScale = partOption.get().getOverScale_();
                // 验货数量大于采购数量，且超过超收比例
                if (inNum + num > cdsTmp.getDouble("Num_") * (1 + overScale)
                        // 指定的超收放行账号不受此限制
                        && !handle.getUserCode().equals(TranABOverchargeFlowUser.value(handle))) {
                    // Tolerance is Num_ * (1 + OverScale_), e.g. 100 ordered with 0.05 allows up
                    // to 105; the user configured as overcharge approver is exempt.
                    throw new DataValidateException(
                            String.format(Lang.as("商品 %s 进货数量不允许大于采购数量，且超过超收比例"), partCode));
                }
            }
            // 结案后不允许提交进货单
            if (cdsTmp.getInt("Finish_") == 2)
                throw new DataValidateException(
                        String.format(Lang.as("采购单号 %s-%d，已经结案，无法进货！"), purNo, purIt));

            // Finish_ 2 is the closed state checked just above; neither receipt nor cancellation
            // may touch a closed row.
            cdsTmp.edit();
            // Received quantity is rounded to four decimals to avoid drift from repeated double
            // additions.
            cdsTmp.setValue("InNum_", Utils.roundTo(inNum + num, -4));
            // Reaching the ordered quantity sets Finish_ 2 when auto-close is on, else 1, plus
            // SupAccept_ 2; anything below sets Finish_ 0, so a cancellation that drops below the
            // order reopens the row.
            if (cdsTmp.getDouble("InNum_") >= cdsTmp.getDouble("Num_")) {
                // 开启自动结案的功能
                if (EnableAutoFinishDA.isOn(handle)) {
                    cdsTmp.setValue("Finish_", 2);
                } else {
                    // 进货数量达到采购数量，更新为"全部进货"
                    cdsTmp.setValue("Finish_", 1);
                }
                cdsTmp.setValue("SupAccept_", 2);
            } else {
                // 未达到进货数量达到采购数量，更新为"部份进货"
                cdsTmp.setValue("Finish_", 0);
            }
            cdsTmp.post();

            // 回写收货数量
            ServiceSign svr = TradeServices.SvrTranFA.updateReceiveNum.callLocal(handle,
                    DataRow.of("TBNo_", purNo, "It_", purIt, "Num_", num));
            // A failure from the receive-number service stops the run with its message.
            DataValidateException.stopRun(svr.message(), svr.isFail());

            // 计算采购单的进货达成率
            MysqlQuery cdsTmp1 = new MysqlQuery(handle);
            MysqlQuery ds = new MysqlQuery(handle);
            // Totals over every row of the purchase order, not just this one.
            cdsTmp1.add("select sum(Num_) as Num_, sum(InNum_) as InNum_ from %s", "PurB");
            SqlWhere sumWhere = cdsTmp1.addWhere();
            sumWhere.eq("CorpNo_", handle.getCorpNo());
            sumWhere.eq("TBNo_", cdsTmp.getString("TBNo_"));
            sumWhere.build();
            cdsTmp1.open();
            ds.clear();
            ds.add("select * from %s", "PurH");
            SqlWhere headWhere = ds.addWhere();
            headWhere.eq("CorpNo_", handle.getCorpNo());
            headWhere.eq("TBNo_", cdsTmp.getString("TBNo_"));
            headWhere.build();
            ds.open();
            if (ds.eof())
                throw new DataValidateException(
                        String.format(Lang.as("未找到相应的采购单号%s，无法回写待进货量，请确认！"), purNo));
            ds.edit();
            // Achievement is total received over total ordered, e.g. 150 of 200 gives 0.75.
            ds.setValue("Achieve_", cdsTmp1.getDouble("InNum_") / cdsTmp1.getDouble("Num_"));
            ds.post();
        }

        // 更新进货导入表的退货标识
        if (CusMenus.isOrderMenu(handle, "FrmImpSupSA")) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "transab");
            SqlWhere returnWhere = ds.addWhere();
            returnWhere.eq("CorpNo_", handle.getCorpNo());
            returnWhere.eq("PurNo_", purNo);
            returnWhere.eq("PurIt_", String.valueOf(purIt));
            returnWhere.build();
            ds.open();
            if (!ds.eof()) {
                ds.edit();
                // The import table's IsReturn_ becomes true for a positive change and false for a
                // negative one.
                ds.setValue("IsReturn_", num > 0);
                ds.post();
            }
        }
    }

    /**
     * For an effective purchase row that points to an order row, unless the purchase header is
     * MakeToDA_, adds the received quantity to the order row's InNum_, copies the purchase row's
     * finish state and lowers the in-make quantity by the same amount in the caller's
     * UpdateManager. When the finish state changes and the customer-specific plugin is on,
     * material issue rows are updated too.
     */
    public static void updateMKInNum(UpdateManager um,
            IHandle handle, String purNo, int purIt, String partCode, double num) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.ODNo_,b.ODIt_,b.Finish_,h.MakeToDA_ from %s b", "PurB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo());
        where.eq("b.TBNo_", purNo);
        where.eq("b.It_", purIt);
        where.eq("b.PartCode_", partCode);
        where.eq("h.Status_", 1);
        where.build();
        ds.open();
        // A missing purchase row, or one whose header is not effective, stops the run.
        DataValidateException.stopRun(String.format(Lang.as("采购订单 %s 单序 %s 不存在！"), purNo, purIt), ds.eof());
        String ordNo = ds.getString("ODNo_");
        String ordIt = ds.getString("ODIt_");
        // Nothing to do when the purchase is flagged MakeToDA_ or has no order link.
        if (ds.getBoolean("MakeToDA_") || Utils.isEmpty(ordNo))
            return;
        // 检测生产订单是否存在
        EntityOne<OrdBodyEntity> entityB = EntityOne.open(handle, OrdBodyEntity.class, where1 -> {
            where1.eq("TBNo_", ordNo);
            where1.eq("It_", ordIt);
            where1.eq("PartCode_", partCode);
            where1.eq("Final_", true);
        });
        // The order row must exist and be final, matched on number, item and part.
        DataValidateException.stopRun(String.format(Lang.as("生产订单 %s 单序 %s 不存在！"), ordNo, ordIt),
                entityB.isEmpty());
        // 登记在制数量的变动（含仓别）
        MrpNumStockData data = um.add(new MrpNumStockData());
        data.setDate(new FastDate());
        data.setPartCode(partCode);
        data.setCwCode(entityB.get().getCWCode_());
        // In-make quantity moves opposite to the received quantity, e.g. receiving 10 books -10
        // and a cancel of -10 books +10.
        data.setMakeNum(num * -1);
        // 原成品完工标识
        int oldMKFinish = entityB.get().getMKFinish_();
        // 更新订单明细的进货数量及完工标识
        entityB.update(item -> {
            // Finish state is copied from the purchase row that UpdatePurB_InNum1 updated earlier
            // in the same call chain.
            item.setInNum_(item.getInNum_() + num);
            item.setMKFinish_(ds.getInt("Finish_"));
        });
        // 完工标识有变化时，回写生产领料明细
        if (oldMKFinish != ds.getInt("Finish_")
                && PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            // The old finish state was read before the update, so this detects an actual change.
            updateMakeListB(handle, um, ordNo, partCode, entityB.get().getCWCode_(), ds.getInt("Finish_"));
        }
    }

    // 回写生产领料明细的完成标识及待领数量
    public static void updateMakeListB(IHandle handle, UpdateManager um,
            String tbNo, String partCode, String cwCode, int finish) throws DataValidateException {
        // Checks that the part is a component in a final MBOM or untyped BOM, then, for each
        // material issue row of the order with an open quantity whose part is in that BOM list,
        // sets the finish state and books the open quantity as planned quantity: negative when
        // finished, positive when reopened.
        BuildQuery f = new BuildQuery(handle);
        // An empty document number or part code is a caller error, raised before any query.
        if ("".equals(tbNo)) {
            throw new DataValidateException(Lang.as("错误的调用方式：单据编号不允许为空！"));
        }
        if ("".equals(partCode)) {
            throw new DataValidateException(Lang.as("错误的调用方式：商品料号不允许为空！"));
        }
        f.byField("a.CorpNo_", handle.getCorpNo());
        f.byField("a.PartCode_", partCode);
        f.byParam("b.Final_=1");
        f.byParam(String.format("b.BomType_='' or b.BomType_='%s'", "MBOM"));
        f.add("select b.* from %s a", "BOMB");
        f.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        DataSet ds = f.open();
        // No BOM entry means there is nothing to write back.
        if (ds.eof())
            return;

        EntityMany<Makelistb> makeEntity = EntityMany.open(handle, Makelistb.class, tbNo);
        for (Makelistb item : makeEntity) {
            // Open quantity is needed minus taken to four decimals, e.g. 10 needed and 6 taken
            // leave 4, booked as -4 when finish is above 0 and +4 otherwise.
            double notNum = Utils.roundTo(item.getNeedNum_() - item.getTakeNum_(), -4);
            // 待领料数量大于零
            if (ds.locate("PartCode_", item.getPartCode_()) && notNum > 0) {
                // 完工：待领数量为负数
                notNum = finish > 0 ? -1 * notNum : notNum;
                // 修改单据完成标识
                item.setFinish_(finish);
                item.post();
                // 登记待领数量的变动
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setCwCode(cwCode);
                data.setPartCode(item.getPartCode_());
                data.setPlanNum(notNum);
            }
        }
    }

    /**
     * Lists effective receipts (Final_ 1) for selection, filtered by supplier, number, date range
     * and creator under the same ShowAllCus rule as search, ordered by date, with creator and
     * updater names added.
     */
    public boolean SearchABToBG() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Final_", 1);
        f.byField("TB_", TBType.AB.name());
        if (this.dataIn().head().exists("SupCode_")) {
            f.byField("SupCode_", this.dataIn().head().getString("SupCode_"));
        }
        if (this.dataIn().head().exists("TBNo_")) {
            f.byField("TBNo_", this.dataIn().head().getString("TBNo_"));
        }
        if (this.dataIn().head().exists("TBDate_From")) {
            f.byBetween("TBDate_", this.dataIn().head().getFastDate("TBDate_From"),
                    this.dataIn().head().getFastDate("TBDate_To"));
        }
        if (ShowAllCus.isOn(this)) {
            f.byField("AppUser_", this.dataIn().head().getString("AppUser_"));
        } else {
            f.byField("AppUser_", getUserCode());
        }
        f.add("select * from %s ", "TranA2H");
        f.setOrderText("order by TBDate_");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName", userList.getName(appUser));
            String updateUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName", userList.getName(updateUser));
        }
        this.dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Lists rows of effective receipts with header columns, receiver name and current stock in the
     * header warehouse, then adds BManageNo from the purchase rows through getODManageNo.
     */
    public boolean Search_ABDetail() throws DataValidateException {
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = this.dataIn().head();
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TB_", TBType.AB.name());
        f.byField("h.Final_", 1);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getInt("It_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ that parses into a list of codes filters by part code; otherwise it does
            // a fuzzy match on part code, description and spec.
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                // 按料号列表查询商品
                f.byRange("b.PartCode_", items.toArray(new String[] {}));
            } else {
                f.byLink(new String[] { "b.PartCode_", "b.Desc_", "b.Spec_" }, headIn.getString("SearchText_"));
            }
        }
        f.add("select h.TB_,h.TBNo_,h.TBDate_,h.SupCode_,h.RecCode_,h.SalesCode_,h.WHCode_,h.Status_,");
        f.add("h.PayType_,h.CashAmount_,h.Currency_,h.ExRate_,h.TOriAmount_,h.Final_,");
        f.add("h.Tax_,h.SupBCNo_,b.SupBCIt_,h.IsReturn_,h.PrintTimes_,h.RecCode_,h.ManageNo_,b.BoxOriUP_,b.BoxOriAmount_,");
        f.add("b.It_,b.PartCode_,b.SupPart_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.LastUP_,b.Remark_,");
        f.add("b.OriUP_,b.OriAmount_,b.UPControl_,b.Unit1_,b.Rate1_,b.Num1_,b.PurNo_,b.PurIt_,");
        f.add("b.GoodUP_,b.Discount_,b.CWCode_,st.Stock_ as Stock,si.ShortName_ as RecName_");
        f.add("from %s h", "TranA2H");
        f.add("inner join %s b on h.CorpNo_=B.CorpNo_ and h.TBNo_=B.TBNo_ ", "TranA2B");
        f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.RecCode_=si.Code_ ", "supinfo");
        // Stock is joined for the current year-month, not the receipt's month; the left join keeps
        // rows without a stock record.
        f.add("left join %s st on st.CorpNo_='%s' and st.CorpNo_=B.CorpNo_ and st.PartCode_=B.PartCode_ and st.CWCode_=h.WHCode_ and st.YM_=%s",
                "StockNum", getCorpNo(), new Datetime().getYearMonth());
        f.setOrderText("Order By b.TBNo_,b.It_,h.TBDate_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());
        // Works on dataOut, which now holds the rows just appended.
        getODManageNo();
        return true;
    }

    /**
     * Returns rows with the part's ID code, box code, box quantity and list price for label
     * printing, in item order; an empty or unknown receipt number is an error.
     */
    public boolean PrintPartBarCode() throws DataValidateException {
        String TBNo = this.dataIn().head().getString("TBNo_");
        if ("".equals(TBNo))
            throw new DataValidateException(Lang.as("进货单号不允许为空！"));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add(
                "select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,p.IDCode_,p.BoxCode_,p.BoxNum_,p.ListUP_ from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_",
                "TranA2B", "TranA2H", "PartInfo");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("b.CorpNo_", this.getCorpNo());
        where.eq("h.TBNo_", TBNo);
        where.build();
        cdsTmp.add("order by b.TBNo_,b.It_");
        cdsTmp.open();
        if (cdsTmp.eof()) {
            throw new DataValidateException(String.format(Lang.as("进货单号 %s 不存在！"), TBNo));
        }
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Lists effective receipt headers with supplier short names. ShowAllCus users may filter by
     * creator when AppUser_ is sent; others see only their own receipts.
     */
    public boolean Search_SupAB() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.TB_", TBType.AB.name());
        f.byField("h.Final_", true);
        if (this.dataIn().head().exists("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        if (this.dataIn().head().exists("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (this.dataIn().head().exists("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (this.dataIn().head().exists("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        //如果不是所属采购，则只能查到自己的订单
        if (ShowAllCus.isOn(this)) {
            if (this.dataIn().head().exists("AppUser_"))
                f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }
        f.add("select h.*,s.ShortName_ as SupName_ ");
        f.add("from %s h ", "TranA2H");
        f.add("inner join %s s on h.CorpNo_=s.CorpNo_ and h.SupCode_=s.Code_ ", "supinfo");
        MysqlQuery ds = f.open();

        while (ds.fetch()) {
            // 查出采购 - AppUser_
            String appUser = ds.getString("AppUser_");
            ds.setValue("AppName", userList.getName(appUser));
            // 查出操作人 - UpdateUser_
            String updateUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName", userList.getName(updateUser));
        }
        this.dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Returns the basic row columns of one receipt without any check; an unknown number simply
     * yields no rows.
     */
    public boolean Download_ABDetail() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", headIn.getString("TBNo_"));
        f.add("select It_,PartCode_,Desc_,Spec_,Unit_,Num_,");
        f.add("SpareNum_,OriUP_,OriAmount_,Remark_ ");
        f.add("from %s ", "TranA2B");
        MysqlQuery ds = f.open();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    public boolean CopyFromHistoryAB() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        String tbNo = headIn.getString("TBNo_");

        DataValidateException.stopRun(Lang.as("历史进货单号不允许为空！"), tbNo, "");

        // Copies rows of an earlier receipt as new input, taking the part's current warehouse;
        // prices are zeroed when the user may not see in-prices.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        // 开始查数据
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.PartCode_,b.SupPart_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.LastUP_,");
        f.add("b.OriUP_,b.OriAmount_,b.UPControl_,b.Unit1_,b.Rate1_,b.Num1_,");
        f.add("b.GoodUP_,b.Discount_,pi.CWCode_");
        f.add("from %s b", "TranA2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        MysqlQuery ds = f.open();

        while (ds.fetch()) {
            this.dataOut().append();
            this.dataOut().current().copyValues(ds.current());
            if (showInUP) {
                this.dataOut().setValue("GoodUP_", ds.getDouble("OriUP_"));
                // GoodUP_ takes the old OriUP_ and OriUP_ becomes that times the old discount to
                // four decimals, e.g. 10 at 0.9 gives 9.
                this.dataOut().setValue("OriUP_", Utils.roundTo(ds.getDouble("OriUP_") * ds.getDouble("Discount_"), -4));
                this.dataOut().setValue("Discount_", ds.getDouble("Discount_"));
            } else {
                this.dataOut().setValue("GoodUP_", 0);
                this.dataOut().setValue("OriUP_", 0);
                this.dataOut().setValue("Discount_", 0);
            }
        }
        return true;
    }

    // 负库存导入
    public boolean incNegative() throws DataException {
        // Fills an existing receipt with every part in negative stock, up to 500, using the
        // negative stock made positive as quantity and prices from supplier quotations, then saves
        // it through Save and makes it effective through a second instance. More than 500 parts
        // adds a message with a link to continue on a new receipt.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("调用错误，进货单号不允许为空"), "".equals(tbNo));

        // 获取负库存的数据
        MysqlQuery cdsNega = new MysqlQuery(this);
        cdsNega.add("select pi.Code_ as PartCode_,pi.Desc_,pi.Spec_,-(ps.Stock_) as Num_,pi.InUP_ as GoodUP_,pi.CWCode_,");
        cdsNega.add("pi.Unit_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,pi.UPControl_");
        cdsNega.add("from %s ps", "PartStock");
        cdsNega.add("inner join %s pi on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartInfo");
        cdsNega.add("where pi.CorpNo_='%s' and ps.Stock_<0 and pi.Status_<>2 ", this.getCorpNo());
        // Reads one more row than the limit so size above MAX_SCALE shows that more parts exist;
        // that extra row is deleted below.
        cdsNega.setMaximum(MAX_SCALE + 1);
        cdsNega.open();
        DataValidateException.stopRun(Lang.as("不存在库存为负的商品"), cdsNega.eof());
        // 获取前五百笔数据 - Start
        DataSet dataNega = new DataSet();
        dataNega.appendDataSet(cdsNega);
        if (dataNega.size() > MAX_SCALE) {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranAB.reIncNegative");
            String message = String.format("%s<a href=\"%s\">%s</a> %s",
                    Lang.as("库存为负的商品超过500笔记录，"), url.getSite(), Lang.as("继续导入"),
                    Lang.as("将建立新的进货单并继续导入余下商品"));
            this.dataOut().head().setValue("Message_", message);
            dataNega.last();
            dataNega.delete();
        }
        // 获取前五百笔数据 - End

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // The receipt must already exist; its supplier, currency and current rows drive the
        // import.
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        String supCode = cdsTranH.getString("SupCode_");
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        String currency = cdsTranH.getString("Currency_");
        String defCurrency = currencyRate.getDefaultCurrency(this);

        DataSet dataSet = new DataSet();
        // Starts from the receipt's current rows, so existing rows are kept and new ones appended
        // after them.
        dataSet.appendDataSet(cdsTranB);

        StringBuilder msg = new StringBuilder();
        // 加载所有的负库存商品的供应商报价
        GetSupProductPrice supPrice = new GetSupProductPrice(this, supCode);
        // Prepares supplier prices for every negative-stock part in one pass.
        dataNega.forEach(row -> {
            supPrice.prepare(row.getString("PartCode_"));
        });
        // 由供应商报价获取负库存商品的单价  - Start
        dataNega.first();
        while (dataNega.fetch()) {
            String partCode = dataNega.getString("PartCode_");
            dataSet.append();
            // It_ continues from the existing rows, e.g. three existing rows make the first new
            // row 4.
            dataSet.setValue("It_", dataSet.recNo());
            dataSet.setValue("TBNo_", tbNo);
            dataSet.setValue("Num_", dataNega.getDouble("Num_"));
            dataSet.setValue("CWCode_", dataNega.getString("CWCode_"));
            dataSet.setValue("Final_", false);
            dataSet.setValue("PartCode_", partCode);
            dataSet.setValue("Desc_", dataNega.getString("Desc_"));
            dataSet.setValue("Spec_", dataNega.getString("Spec_"));
            dataSet.setValue("Unit_", dataNega.getString("Unit_"));
            dataSet.setValue("Unit1_", dataNega.getString("Unit1_"));
            dataSet.setValue("Rate1_", dataNega.getString("Rate1_"));
            dataSet.setValue("UPControl_", dataNega.getString("UPControl_"));
            dataSet.setValue("GoodUP_", dataNega.getString("GoodUP_"));
            // In a foreign currency only a quote in that currency counts; a zero price adds a line
            // to msg and skips the part, and any such line stops the whole import after the loop.
            if (isOrderMenu && (!currency.equals(defCurrency))) {
                double value = supPrice.of(partCode).orGetCDPrice(currency, dataSet.getDouble("Num_")).get();
                if (value == 0) {
                    msg.append(String.format(Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"),
                            dataSet.getString("Desc_") + "," + dataSet.getString("Spec_") , partCode, currency) + "<br/>");
                    continue;
                } else {
                    dataSet.setValue("GoodUP_", value);
                    dataSet.setValue("OriUP_", value);
                }
            } else {
                // In the default currency the chain is quantity-break price for quantity 0, then
                // base price, then the row's OriUP_, which is unset on a new row.
                double oriUP = supPrice.of(partCode)
                        .orGetCDPrice(0.0)
                        .orGetBasePrice()
                        .orElse(dataSet.getDouble("OriUP_"));
                dataSet.setValue("OriUP_", oriUP);
            }
            if (dataSet.getDouble("OriUP_") == 0 || dataSet.getDouble("GoodUP_") == 0)
                dataSet.setValue("Discount_", 1);
            else
                dataSet.setValue("Discount_",
                        Utils.formatFloat("0.##", dataSet.getDouble("OriUP_") / dataSet.getDouble("GoodUP_")));
            dataSet.setValue("SpareNum_", 0);
            dataSet.setValue("IsFree_", false);
            dataSet.setValue("OriAmount_", dataSet.getDouble("OriUP_") * dataSet.getDouble("Num_"));
            // Num1_ is Num_ / Rate1_, e.g. 24 at 12 per box gives 2, and 0 when the rate is zero.
            if (dataSet.getDouble("Rate1_") != 0)
                dataSet.setValue("Num1_", dataSet.getDouble("Num_") / dataSet.getDouble("Rate1_"));
            else
                dataSet.setValue("Num1_", 0);
        }
        // 由供应商报价获取负库存商品的单价 - End
        DataValidateException.stopRun(msg.toString(), !"".equals(msg.toString()));

        // 保存进货单
        this.dataIn().clear();
        // dataIn is replaced with the receipt header and the merged rows so Save rewrites the
        // whole receipt.
        this.dataIn().head().copyValues(cdsTranH.current());
        this.dataIn().appendDataSet(dataSet);
        this.Save();

        // 将单据生效
        TAppTranAB obj = Application.getBean(this, TAppTranAB.class);
        // A separate instance makes the receipt effective so its dataIn and dataOut do not
        // overwrite this instance's output, including Message_.
        obj.dataIn().clear();
        obj.dataIn().head().setValue("TBNo_", tbNo);
        obj.dataIn().head().setValue("Status_", 1);
        obj.update_status();
        return true;
    }

    // 修正基础单价（OriUP）
    // 传递参数：供应商编码SupCode_，以及DataSet_- this.DataIn()：商品PartCode_ ，都必须赋值
    public boolean RepairTranAB_OriUP() throws SupNotFindException, PartNotFindException, WorkingException,
            DataValidateException {
        // Returns corrected prices for the input rows: OriUP_ from the supplier's quantity-break
        // price for quantity 0 or else the base price, GoodUP_ from the supplier's standard price,
        // and Discount_ as their ratio, 1 when either is 0. Only It_ and the three prices are
        // output; nothing is saved.
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");

        // 取出基础单价
        GetSupProductPrice price = new GetSupProductPrice(this, supCode);
        // Prepares prices for every input part before the loop reads them.
        this.dataIn().forEach(row -> price.prepare(row.getString("PartCode_")));

        this.dataIn().first();
        while (this.dataIn().fetch()) {
            this.dataOut().append();

            String partCode = this.dataIn().getString("PartCode_");
            SupProductPrice productPrice = price.of(partCode);

            // 取出供应商报价，没有则取基础单价
            double oriUP = productPrice.orGetCDPrice(0.0).orGetBasePrice().get();

            this.dataOut().setValue("It_", this.dataIn().getInt("It_"));
            this.dataOut().setValue("OriUP_", oriUP);
            this.dataOut().setValue("GoodUP_", productPrice.getGoodPrice());

            // Discount is not rounded here, e.g. 8 over 12 gives 0.666...
            if (oriUP == 0 || this.dataOut().getDouble("GoodUP_") == 0)
                this.dataOut().setValue("Discount_", 1);
            else
                this.dataOut().setValue("Discount_", oriUP / this.dataOut().getDouble("GoodUP_"));
        }
        return true;
    }

    /**
     * Binds an anti-counterfeit code to a receipt row. After input and character checks, one corp
     * also limits codes per outer box to the row's Rate1_; an existing code record is then reused,
     * refusing scanned, scrapped, draft-held or other-part codes, or a new record is inserted.
     * Both paths record the link in transecurity.
     */
    public boolean appendSecurityAB() throws WorkingException, DataException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
        // Codes longer than 20 characters are refused.
        DataValidateException.stopRun(Lang.as("防伪码过长！"), headIn.getString("SecurityCode_").length() > 20);
        DataValidateException.stopRun(Lang.as("进货单号不允许为空！"), !headIn.hasValue("ABNo_"));
        DataValidateException.stopRun(Lang.as("进货单序不允许为空！"), !headIn.hasValue("ABIt_"));
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), !headIn.hasValue("PartCode_"));

        String securityCode = headIn.getString("SecurityCode_");
        String outBoxCode = headIn.getString("OutBoxCode_");
        // Refuses &, ^, backslash, %, the replacement character, comma and single quote in the
        // code.
        if (securityCode.contains("&") || securityCode.contains("^") || securityCode.contains("\\")
                || securityCode.contains("%") || securityCode.contains("\uFFFD") || securityCode.contains(",")
                || securityCode.contains("'")) {
            throw new DataValidateException(Lang.as("防伪码包含特殊符号，请重新扫描！"));
        }
        // 外箱箱码不能含有特殊符号
        if ("212025".equals(this.getCorpNo()) && (outBoxCode.contains("&") || outBoxCode.contains("^") || outBoxCode.contains("\\")
                || outBoxCode.contains("%") || outBoxCode.contains("\uFFFD") || outBoxCode.contains(",") || outBoxCode.contains("'"))) {
            throw new DataValidateException(Lang.as("外箱箱码包含特殊符号，请重新扫描！"));
        }
        String abNo = headIn.getString("ABNo_");
        String abIt = headIn.getString("ABIt_");
        String partCode = headIn.getString("PartCode_");
        String corpNo = this.getCorpNo();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", corpNo);
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();

        // 同一个外箱已扫描的防伪码数不能超过外箱内商品数量
        if ("212025".equals(this.getCorpNo()) && !Utils.isEmpty(outBoxCode)) {
            //外箱内商品数量
            BuildQuery rate1Query = new BuildQuery(this);
            rate1Query.byField("CorpNo_", corpNo);
            rate1Query.byField("TBNo_", abNo);
            rate1Query.byField("It_", abIt);
            rate1Query.add("select Rate1_ from %s", "TranA2B");
            MysqlQuery rate1 = rate1Query.open();
            //外箱已扫描防伪码数
            BuildQuery countQuery = new BuildQuery(this);
            countQuery.byField("CorpNo_", corpNo);
            countQuery.byField("ABNo_", abNo);
            countQuery.byField("ABIt_", abIt);
            countQuery.byField("OutBoxCode_", outBoxCode);
            countQuery.add("select count(*) as count from %s", "partsecurity");
            MysqlQuery count = countQuery.open();
            // Box limit: codes already scanned in this box plus this one may not exceed Rate1_,
            // e.g. 12 per box allows the 12th scan and refuses the 13th.
            if (count.getDouble("count") + 1 > rate1.getDouble("Rate1_"))
                throw new DataValidateException(String.format(Lang.as("此外箱箱码 %s 的防伪码已被扫完，请换一个外箱箱码扫描！"), outBoxCode, abNo));
        }

        if (!ds.eof()) {
            // Status_ 1 means already scanned and 3 means scrapped; both are refused.
            DataValidateException.stopRun(Lang.as("此防伪码已扫描，不允许重复扫描！"), ds.getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("此防伪码已报废，不允许扫描！"), ds.getInt("Status_") == 3);
            // 检查是否被其它单据使用
            MysqlQuery dsTran = new MysqlQuery(this);
            dsTran.add("select * from %s", "transecurity");
            dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0",
                    this.getCorpNo(), securityCode);
            dsTran.setMaximum(1);
            dsTran.open();
            // 仅针对特定帐套的特殊处理
            boolean hasAB = true;
            // For this corp an open draft blocks the scan only when the code is already tied to a
            // receipt.
            if ("212025".equals(this.getCorpNo()))
                hasAB = !Utils.isEmpty(ds.getString("ABNo_"));
            if (!dsTran.eof() && hasAB) {
                throw new DataValidateException(String.format(Lang.as("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
            }
            // A code bound to another part cannot be rebound; an unbound code with empty PartCode_
            // can.
            if (!"".equals(ds.getString("PartCode_")) && !partCode.equals(ds.getString("PartCode_"))) {
                throw new DataValidateException(String.format(Lang.as("该条码已绑定商品编号%s，不允许扫描！"), ds.getString("PartCode_")));
            }

            // Reusing an existing code resets it to status 0 and binds it to this receipt row.
            ds.edit();
            ds.setValue("PartCode_", partCode);
            if ("212025".equals(corpNo))
                ds.setValue("OutBoxCode_", outBoxCode);
            ds.setValue("ABNo_", abNo);
            ds.setValue("ABIt_", abIt);
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            addTransecurity(abNo, abIt, securityCode, partCode);

            // Codes carrying a lot number also get a part barcode record.
            if (ds.current().hasValue("LotNo_")) {
                addPartBarcode(abNo, abIt, securityCode);
            }
            return true;
        }

        // 标准数据表中追加记录
        ds.append();
        ds.setValue("CorpNo_", corpNo);
        ds.setValue("PartCode_", partCode);
        ds.setValue("SecurityCode_", securityCode);
        if ("212025".equals(corpNo))
            ds.setValue("OutBoxCode_", outBoxCode);
        ds.setValue("ABNo_", abNo);
        ds.setValue("ABIt_", abIt);
        ds.setValue("Status_", 0);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();

        addTransecurity(abNo, abIt, securityCode, partCode);
        return true;
    }

    /**
     * Creates a Partbarcode for the code with the receipt row's part, description, spec and unit
     * unless one already exists; the receipt row must exist. abIt must parse as an integer.
     */
    private void addPartBarcode(String abNo, String abIt, String securityCode) throws DataException {
        Trana2b entity = EntityOne.open(this, Trana2b.class, abNo, abIt)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s-%s"), abNo, abIt))
                .get();
        EntityOne.open(this, Partbarcode.class, securityCode)
                .orElseInsert(item -> {
                    item.setBarcode_(securityCode);
                    item.setTBNo_(abNo);
                    item.setIt_(Integer.parseInt(abIt));
                    item.setPartCode_(entity.getPartCode_());
                    item.setDesc_(entity.getDesc_());
                    item.setSpec_(entity.getSpec_());
                    item.setUnit_(entity.getUnit_());
                });
    }

    /**
     * Extension point for cancelling: UpdateStatus0_lotNo replaces the built-in lot-number
     * reversal for lot-tracked rows, and updateStatus0_verify adds checks before any row is
     * changed, doing nothing by default.
     */
    public interface Plugin_TAppTranAB_UpdateStatus0 extends Plugin {
        public boolean UpdateStatus0_lotNo(IHandle handle, LotNo_AB cdsAB, MysqlQuery cdsTranH, MysqlQuery cdsTranB)
                throws DataException;

        default public void updateStatus0_verify(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB)
                throws DataException {

        }
    }

    /**
     * Inserts the trace link between a code and a receipt row, copying date, supplier and document
     * type from the receipt header, unless the same link already exists.
     */
    private void addTransecurity(String abNo, String abIt, String securityCode, String partCode) {

        String corpNo = this.getCorpNo();
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranA2H", corpNo, escapeSqlString(abNo));
        dsH.open();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, escapeSqlString(abNo));
        ds.add("and It_='%s' and SecurityCode_='%s'", escapeSqlString(abIt), escapeSqlString(securityCode));
        ds.setMaximum(1);
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("TBDate_", dsH.getString("TBDate_"));
            ds.setValue("ObjCode_", dsH.getString("SupCode_"));
            ds.setValue("TB_", dsH.getString("TB_"));
            ds.setValue("TBNo_", abNo);
            ds.setValue("It_", abIt);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);// 防伪标识码
            ds.post();
        }
    }

    /**
     * Undoes a scan on a draft receipt. The code must exist, belong to the same part and be tied
     * to a receipt; that receipt must exist and not be effective. The trace link and barcode
     * record are removed and the code's binding cleared.
     */
    @Override
    public boolean deleteSecurityAB() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), !headIn.hasValue("PartCode_"));

        final String securityCode = headIn.getString("SecurityCode_");
        final String partCode = headIn.getString("PartCode_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", escapeSqlString(securityCode));
        ds.open();
        DataValidateException.stopRun(Lang.as("退回失败，不存在此防伪码！"), ds.eof());
        DataValidateException.stopRun(Lang.as("退回失败，商品不一致！"), !partCode.equals(ds.getString("PartCode_")));

        String abNo = ds.getString("ABNo_");
        // Status 0 with no receipt number means the code was never received, so there is nothing
        // to undo.
        DataValidateException.stopRun(Lang.as("退回失败，该防伪码未使用，请先入库再进行退回扫描！"),
                ds.getInt("Status_") == 0 && "".equals(abNo));

        MysqlQuery dsAB = new MysqlQuery(this);
        dsAB.add("select Status_ from %s", "TranA2H");
        dsAB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), abNo);
        dsAB.open();
        DataValidateException.stopRun(String.format(Lang.as("进货单 %s 不存在，无法删除防伪码！"), abNo), dsAB.eof());
        DataValidateException.stopRun(String.format(Lang.as("进货单 %s 已生效，不允许删除防伪码！"), abNo), dsAB.getInt("Status_") == 1);

        // 将防伪追溯表内的数据移除
        this.deleteTransecurity(abNo, ds.getString("ABIt_"), securityCode);

        // 删除该防伪码对应的条码记录
        EntityOne<Partbarcode> one = EntityOne.open(this, Partbarcode.class, securityCode);
        if (one.isPresent()) {
            one.delete();
        }

        // 将防伪表数据的单据编号及状态更新为空
        ds.edit();
        ds.setValue("PartCode_", "");
        ds.setValue("ABNo_", "");
        ds.setValue("ABIt_", 0);
        ds.setValue("CWCode_", "");
        ds.setValue("Status_", 0);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        return true;
    }

    /**
     * Deletes trace links of one receipt row: all codes when securityCode is empty, only that code
     * otherwise.
     */
    private void deleteTransecurity(String tbNo, String it, String securityCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), tbNo, it);
        if (!"".equals(securityCode)) {
            ds.add("and SecurityCode_='%s'", escapeSqlString(securityCode));
        }
        ds.open();
        while (ds.fetch()) {
            ds.delete();
        }
    }

    /**
     * Same escaping as escapeSql but passes null through unchanged.
     */
    private static String escapeSqlString(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Marks every trace link of a receipt as not final; UpdateStatus0 calls it when cancelling.
     */
    private void updateTransecurity(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Final_", false);
            ds.post();
        }
    }

    /**
     * Loads the header (TranA2H) and rows (TranA2B joined to PartInfo for part default warehouse
     * and PartSource_) of one receipt into the given queries, clearing them first so they can be
     * reused. Rows whose part is missing from PartInfo drop out through the inner join. With
     * AllowEof false a missing header throws.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof)
            throws DataException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "TranA2H", this.getCorpNo(),
                escapeSqlString(tbNo));
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);

        cdsTranB.clear();
        cdsTranB.add("select b.*,b.DefaultCW_,pi.DefaultCW_ as PartDefaultCW,pi.PartSource_ from %s b", "TranA2B");
        cdsTranB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), escapeSqlString(tbNo));
        cdsTranB.open();
    }

    /**
     * Cancels an effective receipt, or a cloud-warehouse receipt waiting in status 3. After many
     * guards it reverses lot numbers, stock, MRP, purchase receipts and supplier barcodes row by
     * row, sets the header back to draft (or to 3 for an effective cloud receipt), reverses
     * payable and bank books, and fills dataOut head with payable data that update_status uses
     * afterwards.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        Optional<Plugin_TAppTranAB_UpdateStatus0> plugin = PluginFactory.getPlugin(this, Plugin_TAppTranAB_UpdateStatus0.class);
        // 读取 Tran
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        boolean isAsync = DitengCommon.isAsync(this, dataIn().head());
        int status = cdsTranH.getInt("Status_");
        // 云仓订单撤销异步
        boolean checkCwCodeRepair = DitengCommon.checkCwCodeRepair(this, cdsTranH.getString("WHCode_"));
        // Cloud-warehouse receipts: status 1 may be cancelled only asynchronously, and status 3
        // stores on the header's head the values the async queue in update_status needs.
        if (checkCwCodeRepair) {
            if (status == 1 && !isAsync) {
                throw new DataValidateException(Lang.as("云仓已入库，不允许撤销!"));
            }
            if (status == 3) {
                String whCode = cdsTranH.getString("WHCode_");
                ContrastStockcwEntity contrast = CsmCommonTools.getContrastCW(this, whCode)
                        .orElseThrow(() -> new DataValidateException(String.format(Lang.as("找不到云仓%s"), whCode)));
                CsmAccessEntity csmEntity = EntityOne
                        .open(this, CsmAccessEntity.class, contrast.getNet_corp_no_())
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("请先接入云仓！"))).get();
                String csmCorpNo = csmEntity.getCsm_corp_no_();
                cdsTranH.head().setValue("csmCorpNo", csmCorpNo);
                cdsTranH.head().setValue("net_corp_no_", getCorpNo());
                cdsTranH.head().setValue("src_no_", cdsTranH.getString("TBNo_"));
                cdsTranH.head().setValue("sales_code_", csmEntity.getSales_code_());
                cdsTranH.head().setValue("isAsyncTranIW", true);
            }
        }
        // 检查单据状态，如果已输入财务系统，则不可以撤销
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许撤销！"), billTypeEnum == ToBillTypeEnum.抛转中);
        PassportRecord ps = new PassportRecord(this, "purchase.stock.in");
        // Async calls skip the cancel-right check.
        DataValidateException.stopRun(Lang.as("您没有进货单撤销权限，不允许撤销单据！"), !ps.isCancel() && !isAsync);
        ITransferAcc accBean = ITransferAcc.getBean(TBType.AB);
        // A receipt already transferred to accounts payable cannot be cancelled.
        if (accBean != null && accBean.isToAccAP(this, tbNo)) {
            throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));
        }
        if (plugin.isPresent()) {
            plugin.get().updateStatus0_verify(this, cdsTranH, cdsTranB);
        }
        // Refuses while a non-void BA document still exists for this receipt.
        this.searchBA(this, tbNo);
        // Throws when the business period of the document month is closed.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // 若开启自动同步系统，则只允许从系统删除单据
        Optional<Plugin_SearchU8> u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("purchasein"));
        }
        // Status checks come after the guards above; 0 is already a draft, -1 is void.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                        DataRow.of("tb", TBType.AB.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }
        boolean syncErp = EnableSyncERP.isOn(this);
        // SyncERPToVine marks a call coming from the ERP side, so the ERP lock check is skipped.
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        if (syncErp) {
            // With ERP sync on, a locked receipt was already settled in the ERP and cannot be
            // cancelled.
            if (cdsTranH.getBoolean("lock_")) {
                throw new DataValidateException(Lang.as("ERP中此进货单已抛转结账单，不允许撤销！"));
            }
        }

        // 校验所选的是否可以进行撤销
        String billNo = cdsTranH.getString("BillNo_");
        // 作废应付
        CreateBillEnum createBillEnum = ApBook.verifyCP(this, billNo, tbNo,
                cdsTranH.getDouble("CashAmount_") >= cdsTranH.getDouble("Amount_"), cdsTranH.getString("SupCode_"));
        // 检查是否为进货单管理软件，如果是则扣除配件的分配数
        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            // 更新transecurity
            updateTransecurity(tbNo);
            // 更新partsecurity
            this.changePartSecurity(tbNo, false);
        }
        // 家具行业-取消关闭关联的 OD 中的 AB
        if (!"".equals(cdsTranH.getString("ManageNo_")) && cdsTranH.getString("ManageNo_").startsWith(TBType.OD.name())) {
            // A ManageNo_ starting with OD points to an order whose ToAB_ is reset to 0.
            this.updateODToAB(this, cdsTranH.getString("ManageNo_"), 0);
        }

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        // The detail book adds per-warehouse stock changes, with warehouse access checks when the
        // corp enables them.
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();
        // 更新批号状态
        LotNo_AB bean = Application.getBean(this, LotNo_AB.class);
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource.callLocal(this, DataRow.of("tb", TBType.AB.name())).getHeadOutElseThrow().getInt("LotNoSource_");
        // Lot source 0 counts as 1; 1 uses the receipt number as lot, 2 the purchase number, other
        // values the purchase management number.
        if (lotNoSource == 0) lotNoSource = 1;
        Set<String> bcNos = new HashSet<>();
        // 更新采购单与条码表的实收数量
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            // A row with an adjustment document blocks the cancel, and the message links to that
            // document.
            if (cdsTranB.current().hasValue("AdjustNo_")) {
                UIUrl url = new UIUrl();
                url.setText(cdsTranB.getString("AdjustNo_"))
                        .setSite("FrmTranGP.modify")
                        .putParam("tbNo", cdsTranB.getString("AdjustNo_"));
                throw new DataValidateException(String.format(Lang.as("当前单据存在调整记录 序%s, 如需撤销请先 撤销作废 进货调整单 %s"), cdsTranB.getInt("It_"), url.toString()));
            }
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            // Lot reversal is skipped for cloud-warehouse receipts. A plugin handles it when
            // present; with the lot menu on and without the OEM plugin each split in
            // t_proday_detail is reversed by its own quantity; otherwise the whole row is reversed
            // under the lot picked by lot source.
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_")) && (!checkCwCodeRepair)) {
                if (plugin.isPresent()) {
                    plugin.get().UpdateStatus0_lotNo(this, bean, cdsTranH, cdsTranB);
                } else if (CusMenus.isOrderMenu(this, "FrmPartLotNo") && (!PluginFactory.enabled(this, CustomerList.OEM_214021.class))) {
                    String purNo = cdsTranB.getString("PurNo_");
                    String purIt = cdsTranB.getString("PurIt_");
                    MysqlQuery cdsTmp = new MysqlQuery(this);
                    cdsTmp.add("select LotNo_,Num_ from %s", "t_proday_detail");
                    cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), tbNo, cdsTranB.getString("PartCode_"));
                    cdsTmp.add("and OrdNo_='%s' and OrdIt_='%s'", purNo, purIt);
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new DataValidateException(String.format(Lang.as("商品 %s,%s 启用批号管理，批号不允许为空，请先维护分箱数据，生成批号！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }
                    try {
                        while (cdsTmp.fetch()) {
                            bean.updateNum_Status(tbNo, cdsTmp.getString("LotNo_"), cdsTranB.getString("PartCode_"), cdsTmp.getDouble("Num_"), -1);
                        }
                    } catch (Exception e) {
                        throw new DataValidateException(e.getMessage());
                    }
                } else {
                    String lotNo;
                    if (lotNoSource == 1) {
                        lotNo = tbNo;
                    } else if (lotNoSource == 2) {
                        lotNo = cdsTranB.getString("PurNo_");
                        if (Utils.isEmpty(lotNo)) {
                            throw new DataValidateException(String.format(Lang.as("商品 %s,%s 启用批号管理，且批号来源是采购单号，采购单号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                        }
                    } else {
                        lotNo = this.getPurManageNo(cdsTranB.getString("PurNo_"), cdsTranB.getString("PurIt_"));
                        if (Utils.isEmpty(lotNo)) {
                            throw new DataValidateException(String.format(Lang.as("商品 %s,%s 启用批号管理，且批号来源是采购单管理编号，采购单管理编号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                        }
                    }
                    bean.updateNum_Status(tbNo, lotNo, cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"), -1);
                }
            }
            // 更新库存
            if (status == 1 || !checkCwCodeRepair) {
                // Stock is reversed for non-cloud receipts and for cloud ones that were effective.
                // Async calls skip stock and stock log but still book MRP purchase quantity.
                double num = -cdsTranB.getDouble("Num_");
                double spareNum = -cdsTranB.getDouble("SpareNum_");
                double oriUP = cdsTranB.getDouble("OriUP_");
                if (!isAsync) {
                    StockData stockData = um.add(new StockData());
                    stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                    stockData.setPartCode(cdsTranB.getString("PartCode_"));
                    stockData.setCwCode(cdsTranB.getString("CWCode_"));
                    stockData.setStock(num);
                    stockData.setInUP(oriUP);
                    // In-amount excludes the free quantity: (num - spareNum) * oriUP, e.g. -10
                    // with -2 free at 5 gives -40.
                    stockData.setInNum(num).setInAmount((num - spareNum) * oriUP);
                    stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                            cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
                }

                // MRP purchase quantity gets the row's positive quantity back, opposite to the
                // stock reversal.
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setPurNum(cdsTranB.getDouble("Num_"));
            }

            // 更新采购单的实收数量
            if ((cdsTranB.getString("PurNo_") != null) && (!"".equals(cdsTranB.getString("PurNo_")))) {
                // 更新采购与采购管理数据
                UpdatePurB_InNum1(this, cdsTranH.getString("SupCode_"), cdsTranB.getString("PurNo_"),
                        cdsTranB.getInt("PurIt_"), cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));
                // 订单是调拨单，还需要回写出货单
                if (cdsTranB.getString("PurNo_").startsWith(TBType.DB.name())) {
                    // For DB orders from an outsourcing supplier the related order rows are
                    // updated as well; the supplier must exist.
                    EntityOne<SupInfoEntity> entity = EntityOne.open(this, SupInfoEntity.class, cdsTranH.getString("SupCode_"));
                    entity.isEmptyThrow(() -> new DataValidateException(Lang.as("供应商不存在！")));
                    if (entity.get().getDepute_()) {
                        // 更新门店要货单出货状态
                        updateMKInNum(um, this, cdsTranB.getString("PurNo_"), cdsTranB.getInt("PurIt_"),
                                cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));
                    }
                }
            }
            // 更新供应商条码的实收数量
            if (!"".equals(cdsTranB.getString("SupBCNo_"))) {
                // 还需要删除 barcodeETS 的记录
                this.deleteBarcode(cdsTranB.getString("SupBCNo_"), cdsTranB.getInt("SupBCIt_"),
                        cdsTranH.getString("SupCode_"));
                // The supplier document is remembered so its return flag can be reset after the
                // books are written.
                bcNos.add(cdsTranB.getString("SupBCNo_"));
            }
        }

        // 更新采购单据主表状态
        cdsTranH.edit();
        // An effective cloud receipt returns to 3, waiting for the cloud warehouse again; every
        // other receipt returns to 0.
        if (status == 1 && checkCwCodeRepair) {
            cdsTranH.setValue("Status_", 3);
        } else {
            cdsTranH.setValue("Status_", 0);
        }
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 云仓待入库的单据到此结束
        if (status == 3 && checkCwCodeRepair) {
            // A waiting cloud receipt had no stock or payable postings, so nothing more is
            // reversed.
            return true;
        }

        // Non-cash receipts reverse payable amount and tax, using the header's box amount.
        if (cdsTranH.getInt("PayType_") != 0) { // 整理应付账款账
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("SupCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAddAmount(cdsTranH.getDouble("BoxAmount_") * -1);
            data.setTaxAmount(cdsTranH.getDouble("Tax_") * -1);
        }
        // 自动修改银行存款账与往来账
        if (!Utils.isEmpty(billNo)
                && (billNo.contains(cdsTranH.getString("SupCode_")))) {
            // 付款账
            um.addBook(new BankBook());
            // Bank postings are reversed only when BillNo_ contains the supplier code: cash type
            // reverses BoxAmount_ as cash, other types reverse the bank and cash parts separately.
            if (cdsTranH.getInt("PayType_") == 0) {
                BankData data2 = um.add(new BankData());
                data2.setDate(cdsTranH.getFastDate("TBDate_"));
                data2.setBankCode(Lang.as("现金"));
                data2.setOutAmount(cdsTranH.getDouble("BoxAmount_") * -1);
            } else {
                if (cdsTranH.getDouble("BankAmount_") != 0) {
                    BankData data2 = um.add(new BankData());
                    data2.setDate(cdsTranH.getFastDate("TBDate_"));
                    data2.setBankCode(cdsTranH.getString("BankName_"));
                    data2.setOutAmount(cdsTranH.getDouble("BankAmount_") * -1);
                }
                if (cdsTranH.getDouble("CashAmount_") != 0) {
                    BankData data2 = um.add(new BankData());
                    data2.setDate(cdsTranH.getFastDate("TBDate_"));
                    data2.setBankCode(Lang.as("现金"));
                    data2.setOutAmount(cdsTranH.getDouble("CashAmount_") * -1);
                }
            }
        }
        // All book changes collected above are written here in one go.
        um.execute();
        // 云仓异步撤销入库
        if (checkCwCodeRepair && isAsync) {
            // Async cloud cancel queues the rows and document date for the remote stock update.
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.AB);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
            Application.getBean(QueueUpdatePartStock.class).appendToLocal(this, data);
        }

        // 家具行业-删除商品条码
        if (CusMenus.isOrderMenu(this, "FrmFurnitureBE")) {
            // With the furniture barcode menu on, supplier scan records are deleted.
            deleteScanbeserialnumber(cdsTranH);
        }
        // ERP对接，传递给ERP系统
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        // Sends the cancelled header and rows to the ERP sync under the TranAA name.
        sync.upload(dataIn(), "TranAA", ds);
        // 更新供应商条码
        for (String bcNo : bcNos) {
            this.UpdateSupBC(cdsTranH.getString("SupCode_"), bcNo, false);
        }
        // 跨月重算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // A document date in an earlier month schedules a stock recalculation for this receipt
            // through a message group.
            MessageGroup group = new MessageGroup(this, Lang.as("进货单跨月撤销库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }
        // 修改仓位
        this.updateStorageRegion(cdsTranH, cdsTranB);
        String tempStr = String.format(Lang.as("%s 撤消了已生效的进货单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        // 回传应付账款相关数据
        DataRow head = dataOut().head();
        // These fields are the payable data update_status reads to decide which AP or CP
        // cancellation to queue.
        head.setValue("CorpNo_", getCorpNo());
        head.setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createBillEnum);
        head.setValue("TB_", cdsTranH.getString("TB_"));
        head.setValue("Amount_", cdsTranH.getDouble("BoxAmount_"));
        head.setValue("SupCode_", cdsTranH.getString("SupCode_"));
        head.setValue("PayAmount_", cdsTranH.getDouble("CashAmount_"));
        return true;
    }

    // 按进货明细扣减库区汇总数量，并将库区明细数量清零
    private void updateStorageRegion(MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
        // For each row, subtracts every region-detail quantity of the part from the region summary
        // in the header warehouse, then sets the detail to zero. Returns at once when the receipt
        // has no region details.
        final var tbNo = cdsTranH.getString("TBNo_");
        final var entityDetail = EntityMany.open(this, PartRegionDetailEntity.class, where
                -> where.eq("tb_no_", tbNo));
        if (entityDetail.isEmpty()) {
            return;
        }
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            var partCode = cdsTranB.getString("PartCode_");
            var detailEntity = EntityMany.open(this, PartRegionDetailEntity.class, where -> {
                where.eq("tb_no_", tbNo);
                where.eq("part_code_", partCode);
            });
            var dataDetail = detailEntity.dataSet();
            var summaryEntity = EntityMany.open(this, PartRegionSummaryEntity.class, where -> {
                where.eq("cw_code_", cdsTranH.getString("WHCode_"));
                where.eq("part_code_", partCode);
            });
            var dataSummary = summaryEntity.dataSet();

            dataDetail.first();
            while (dataDetail.fetch()) {
                var stCode = dataDetail.getString("st_code_");
                var num = dataDetail.getDouble("num_");
                if (dataSummary.locate("st_code_;cw_code_;part_code_",
                        new Object[] { stCode, cdsTranH.getString("WHCode_"), partCode })) {
                    // recNo is 1-based while the entity list index is 0-based, hence the -1.
                    PartRegionSummaryEntity summary = summaryEntity.get(dataSummary.recNo() - 1);
                    summary.setNum_(summary.getNum_() - num);
                    summary.post();
                }
                PartRegionDetailEntity detail = detailEntity.get(dataDetail.recNo() - 1);
                detail.setNum_(0.0);
                detail.post();
            }
        }
    }

    // 取采购单的管理编号
    private String getPurManageNo(String purNo, String purIt) {
        // Management number for lot sources other than 1 and 2: the purchase row's ODManageNo_
        // with the OEM plugin, otherwise the purchase header's ManageNo_; empty when not found.
        if (Utils.isEmpty(purNo))
            return "";
        MysqlQuery ds = new MysqlQuery(this);
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            ds.add("select ODManageNo_ as ManageNo_ from %s", "PurB");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), purNo, purIt);
        } else {
            ds.add("select ManageNo_ from %s", "PurH");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), purNo);
        }
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    // 删除供应商出货单对应的序列号资料
    private void deleteBarcode(String supBCNo, int supBCIt, String supCode) throws SupNotFindException {
        // When the supplier has a linked company that uses part barcodes, deletes local
        // serial-number records for the barcodes behind the supplier's sales row, reached through
        // its order rows.
        String supCorpNo = this.getSupVineCorp(supCode);
        if ("".equals(supCorpNo))
            return;
        // The menu check runs against the supplier's company, not this one.
        if (!CusMenus.isOrderMenu(this, supCorpNo, "FrmPartBarcode"))
            return;

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pb.Barcode_,pc.CusPart_ from %s b", "TranB1B");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.CusPurNo_ and b.OrdIt_=ob.CusPurIt_",
                "OrdB");
        ds.add("inner join %s pb on ob.CorpNo_=pb.CorpNo_ and pb.TBNo_=ob.TBNo_ and pb.It_=ob.It_",
                "partbarcode");
        ds.add("inner join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_",
                "part_cus", supCorpNo, this.getCorpNo());
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", supCorpNo, supBCNo, supBCIt);
        ds.open();

        BatchScript bs = new BatchScript(this);
        while (ds.fetch()) {
            String serialNumber = ds.getString("Barcode_");
            // The script is cleaned before each add, so every serial number is deleted by its own
            // statement.
            bs.clean();
            bs.add("delete from %s where CorpNo_='%s' and SerialNumber_='%s'", "partserialnumber",
                    this.getCorpNo(), serialNumber);
            bs.exec();
        }
    }

    // 删除供应商出货单的扫描序列号记录
    private void deleteScanbeserialnumber(MysqlQuery cdsTranH) throws SupNotFindException {
        // Deletes scan records of every distinct supplier document on the receipt, only for
        // suppliers with a linked company.
        String supCode = cdsTranH.getString("SupCode_");
        String tbNo = cdsTranH.getString("TBNo_");
        String supCorpNo = this.getSupVineCorp(supCode);
        if ("".equals(supCorpNo))
            return;

        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select SupBCNo_ from %s ", "TranA2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranB.add("group by SupBCNo_");
        cdsTranB.open();
        while (cdsTranB.fetch()) {
            String bcNo = cdsTranB.getString("SupBCNo_");
            if (!"".equals(bcNo)) {
                MysqlQuery ds1 = new MysqlQuery(this);
                ds1.add("select * from %s ", "scanbeserialnumber");
                ds1.add("where CorpNo_='%s' and SupCorpNo_='%s' and BCNo_='%s'", this.getCorpNo(), supCorpNo, bcNo);
                ds1.open();
                while (ds1.fetch()) {
                    ds1.delete();
                }
            }
        }
    }

    // 取供应商的互联帐套
    private String getSupVineCorp(String supCode) throws SupNotFindException {
        // Returns the linked company of an enabled supplier; a missing or disabled supplier
        // throws.
        MysqlQuery cdsSup = new MysqlQuery(this);
        cdsSup.add("select VineCorp_ from %s where CorpNo_='%s' and Code_='%s' and Disable_=0", "supinfo",
                this.getCorpNo(), supCode);
        cdsSup.open();
        if (cdsSup.eof())
            throw new SupNotFindException(supCode);
        return cdsSup.getString("VineCorp_");
    }

    /**
     * Void extension: by default deletes the receipt's t_proday_detail rows; every registered
     * plugin runs.
     */
    public interface Plugin_TAppTranAB_UpdateStatus3 extends Plugin {
        default void UpdateStatus3_deleteProdayDetail(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
            String tbNo = cdsTranH.getString("TBNo_");
            BatchScript bs = new BatchScript(handle);
            bs.add("delete from %s where CorpNo_='%s' and TBNo_='%s'", "t_proday_detail", handle.getCorpNo(), tbNo);
            bs.exec();
        }
    }

    /**
     * Lets a plugin supply the lot-detail list instead of the default build in searchProdayDetail.
     */
    public interface Plugin_TAppTranAB_searchProdayDetail extends Plugin {
        DataSet prodayDetail_cusSearch(IHandle handle, DataRow headIn) throws DataException;
    }

    // 作废单据
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws DataException {
        // Voids a draft receipt: needs the recycle right unless async, refuses void or effective
        // receipts and running transfers, sets Status_ -1, then reverses MRP purchase for rows
        // without a purchase link and clears trace links, purchase-receipt links, barcodes, lot
        // details, region data and business-order data.
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);

        boolean isAsync = DitengCommon.isAsync(this, dataIn().head());
        {
            PassportRecord ps = new PassportRecord(this, "purchase.stock.in");
            DataValidateException.stopRun(Lang.as("您没有进货单作废权限，不允许作废单据！"), !ps.isRecycle() && !isAsync);
        }

        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        // Effective receipts must be cancelled through status 0 before they can be voided.
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));

        {
            ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
            DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"), billTypeEnum == ToBillTypeEnum.抛转中);
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.post();

        if (CusMenus.isOrderMenu(this, "FrmPartSecurity"))
            this.changePartSecurity(ATBNo, true);

        // 更新库存表未完成采购量扣除
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        while (cdsTranB.fetch()) {
            // 无采购单号时冲减采购量
            if (cdsTranB.getString("PurNo_") == null || "".equals(cdsTranB.getString("PurNo_"))) {
                // Reverses the MRP purchase quantity that Save booked for rows without a purchase
                // number.
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setPurNum(cdsTranB.getDouble("Num_") * -1);
            }

            // 删除安规扫描记录
            if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                // This corp keeps its trace records when a receipt is voided.
                if (!"212025".equals(this.getCorpNo()))
                    this.deleteTransecurity(ATBNo, cdsTranB.getString("It_"), "");
            }

            // 清空采购收货明细的进货单号
            EntityMany.open(this, PurReceiptBEntity.class, where -> where
                            .eq("src_no_", cdsTranB.getString("PurNo_"))
                            .eq("src_it_", cdsTranB.getString("PurIt_"))
                            .eq("do_no_", ATBNo))
                    .updateAll(item -> item.setDo_no_(null));
        }
        // 删除 tranbarcode 表资料
        this.deleteTranBarcode(ATBNo);

        //删除batchdetail表资料
        {
            // Removes the receipt's lot records through the lot-number service.
            LotNo_AB stra = Application.getBean(this, LotNo_AB.class);
            stra.delete(this, ATBNo);
        }

        um.execute();      //更新库存

        // 插件：删除产量明细
        PluginFactory.getPlugins(this, Plugin_TAppTranAB_UpdateStatus3.class)
                .forEach(item -> item.UpdateStatus3_deleteProdayDetail(this, cdsTranH, cdsTranB));

        // 更新库区资料
        this.deleteStorageRegion(cdsTranH, cdsTranB);

        // 回退业务单据数据
        if (Utils.isNotEmpty(cdsTranH.getString("OrderNo_"))) {
            // Rolls back the business-order data linked through OrderNo_.
            SvrBusinessOrder.backBusinessData(this, ATBNo, cdsTranH.getString("OrderNo_"));
        }

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的进货单 %s"), getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 删除数量为零的库区资料
    private void deleteStorageRegion(MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
        // Deletes region summaries with zero quantity for each region and part of the receipt's
        // details, and detail rows whose quantity is zero; returns at once when there are no
        // details.
        final var tbNo = cdsTranH.getString("TBNo_");
        final var entityDetail = EntityMany.open(this, PartRegionDetailEntity.class, where
                -> where.eq("tb_no_", tbNo));
        if (entityDetail.isEmpty()) {
            return;
        }
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            var partCode = cdsTranB.getString("PartCode_");
            var detailEntity = EntityMany.open(this, PartRegionDetailEntity.class, where -> {
                where.eq("tb_no_", tbNo);
                where.eq("part_code_", partCode);
            });
            var dataDetail = detailEntity.dataSet();

            dataDetail.first();
            while (dataDetail.fetch()) {
                var stCode = dataDetail.getString("st_code_");
                var summaryEntity = EntityMany.open(this, PartRegionSummaryEntity.class, where -> {
                    where.eq("st_code_", stCode);
                    where.eq("part_code_", partCode);
                    where.eq("num_", 0);
                });
                // 删除 PartRegionSummaryEntity 库区资料
                if (summaryEntity.isPresent()) {
                    summaryEntity.deleteAll();
                }
                // 删除 PartRegionDetailEntity 库区资料
                detailEntity.deleteIf(item -> item.getNum_() == 0);
            }
        }
    }

    // 还原安规标签资料
    private void changePartSecurity(String abNo, boolean differentiate) {
        // Resets codes bound to a receipt. differentiate true (void): clears part, warehouse and
        // receipt binding and deletes the barcode record. false (cancel): sets Status_ 0 and
        // lowers the lot total by one only when no later scan in another document exists.
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select * from %s", "partsecurity");
        dsPart.add("where CorpNo_='%s' and ABNo_='%s'", this.getCorpNo(), abNo);
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        while (dsPart.fetch()) {
            dsPart.edit();
            String securityCode = dsPart.getString("SecurityCode_");
            // 标签方式删除
            if (differentiate) {
                dsPart.setValue("PartCode_", "");
                dsPart.setValue("CWCode_", "");
                dsPart.setValue("ABNo_", "");
                dsPart.setValue("ABIt_", 0);
                var entityOne = EntityOne.open(this, Partbarcode.class, securityCode);
                if (entityOne.isPresent()) {
                    entityOne.delete();
                }
            } else {
                // 安规序号方式删除
                boolean notExistOtherScan = this.isExistOtherScan(ds, securityCode, abNo);
                if (notExistOtherScan) {
                    dsPart.setValue("Status_", 0);
                    TotalSecurityEntity.updateTotalSecurity(this, dsPart.getString("LotNo_"), -1);
                }
            }
            dsPart.setValue("UpdateUser_", this.getUserCode());
            dsPart.setValue("UpdateDate_", new Datetime());
            dsPart.post();
        }
    }

    /**
     * True when the code has no trace in this receipt, or no trace with a larger UID_ in another
     * receipt; so true means this receipt holds the latest scan of the code.
     */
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

    private void deleteTranBarcode(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        ds.add("where CorpNo_='%s' and ABNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        // Returns early when there is nothing to delete.
        if (ds.eof()) {
            return;
        }
        while (ds.fetch()) {
            ds.delete();
        }
    }

    /**
     * 更新订单的 ToAB_ 状态
     *
     * @param handle 服务接口
     * @param odNo   订单号
     * @param toAB   ToAB_ 状态值
     */
    public static void updateODToAB(IHandle handle, String odNo, int toAB) {
        // A missing order is ignored without error.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), odNo);
        ds.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("ToAB_", toAB);
            ds.post();
        }
    }

    /**
     * Withdraws a draft from workflow: the receipt must exist and be neither effective nor void;
     * after WorkflowConfig undoes the flow, the status becomes 0.
     */
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException(Lang.as("单号不允许为空"));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranA2H");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escapeSqlString(tbNo));
        dsH.open();
        if (dsH.eof())
            throw new TBNoNotFindException(tbNo);
        if (dsH.getInt("Status_") == 1)
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        if (dsH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("该单据已作废，不允许撤销"));

        // 撤销流程
        WorkflowConfig.updateFlowH_B(this, tbNo);

        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();

        return true;
    }

    /*
     * 搜尋進貨單的日齊明細，尚無明細時依進貨單身產生
     **/
    public DataSet searchProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException, DataException {
        // Returns lot details for lot-tracked rows, creating missing ones first: each purchase row
        // gets one lot, or one per box with the customer-specific plugin. Box numbers continue
        // from today's highest for the prefix, three digits, and the lot number is prefix plus box
        // number.
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("进货单号不允许为空！"), "".equals(tbNo));

        // 這裡可以自行製作客製化的入庫日齊明細
        Optional<Plugin_TAppTranAB_searchProdayDetail> cusSearch = PluginFactory.getPlugin(handle, Plugin_TAppTranAB_searchProdayDetail.class);
        if (cusSearch.isPresent()) {
            return cusSearch.get().prodayDetail_cusSearch(handle, headIn);
        }

        {
            // 根據查詢條件讀取進貨單身資料
            MysqlQuery dsB = new MysqlQuery(handle);
            dsB.add(
                    "select b.PartCode_,b.TBNo_,b.It_,b.PurNo_,b.PurIt_,b.Num_,p.BoxNum_,p.EnDesc_");
            dsB.add("from %s b", "TranA2B");
            dsB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
            dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and p.UseLotNumber_=1", handle.getCorpNo(),
                    escapeSqlString(tbNo));
            dsB.openReadonly();

            // 取得進貨單資料
            MysqlQuery dsH = new MysqlQuery(handle);
            dsH.add("select ManageNo_ from %s", "TranA2H");
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSqlString(tbNo));
            dsH.openReadonly();

            // 取得已產生的日齊明細資料
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select * from %s", "t_proday_detail");
            cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSqlString(tbNo));
            cdsTmp.open();

            // 批號前綴先取進貨單上的管理編號，若沒有則用系統日期
            String manageNo = "";
            // The prefix is the receipt's ManageNo_, or today's date formatted yyMMdd when that is
            // empty.
            if (!Utils.isEmpty(dsH.getString("ManageNo_"))) {
                manageNo = dsH.getString("ManageNo_");
            } else {
                manageNo = new Datetime().format("yyMMdd");
            }

            // 取得當天日齊明細最大號
            MysqlQuery max = new MysqlQuery(handle);
            max.add("select BoxNo_ from %s", "t_proday_detail");
            max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(),
                    new FastDate(), manageNo);
            max.add("order by BoxNo_ desc");
            max.setMaximum(1);
            max.open();
            int lastNo = 0;
            if (max.eof()) {
                lastNo = 0;

            } else {
                // BoxNo_ must parse as an integer.
                lastNo = Integer.parseInt(max.getString("BoxNo_"));
            }

            String No = "000";
            while (dsB.fetch()) {
                // Every lot-tracked row needs a purchase number, since lots are keyed by purchase
                // number and item.
                if (Utils.isEmpty(dsB.getString("PurNo_"))) {
                    throw new DataValidateException(String.format(Lang.as("进货单%s存在采购单号为空的单身！"), tbNo));
                }
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    // 尚無明細時按每箱數量拆分
                    if (!cdsTmp.locate("OrdNo_;OrdIt_", dsB.getString("PurNo_"), dsB.getString("PurIt_"))) {
                        // 計算箱數
                        int size = (int) (dsB.getDouble("Num_") / dsB.getDouble("BoxNum_"));
                        // 取得尾數
                        double remainder = Utils.roundTo(dsB.getDouble("Num_") % dsB.getDouble("BoxNum_"), -2);
                        // Box count rounds up, e.g. 25 at 10 per box gives 2 full boxes and
                        // remainder 5, so 3 boxes, the last holding 5.
                        if (remainder > 0) {
                            size++;
                        }

                        for (int i = 1; i <= size; i++) {
                            cdsTmp.append();
                            cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                            cdsTmp.setValue("TBNo_", tbNo);
                            cdsTmp.setValue("PartCode_", dsB.getString("PartCode_"));
                            cdsTmp.setValue("EnDesc_", dsB.getString("EnDesc_"));
                            cdsTmp.setValue("OrdNo_", dsB.getString("PurNo_"));
                            cdsTmp.setValue("OrdIt_", dsB.getString("PurIt_"));

                            lastNo++; // 内部号次以其自动累加
                            String newBoxNo = No + lastNo;

                            // Padding: 000 plus 7 keeps the last three characters, giving 007;
                            // numbers above 999 keep only their last three digits.
                            cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length() - 3));
                            cdsTmp.setValue("LotNo_", manageNo + cdsTmp.getString("BoxNo_"));

                            if (i == size && remainder > 0) {
                                cdsTmp.setValue("Num_", remainder);
                            } else {
                                cdsTmp.setValue("Num_", dsB.getDouble("BoxNum_"));
                            }
                            cdsTmp.setValue("AppDate_", new Datetime());
                            cdsTmp.setValue("AppUser_", handle.getUserCode());
                            cdsTmp.setValue("UpdateDate_", new Datetime());
                            cdsTmp.setValue("UpdateUser_", handle.getUserCode());
                            cdsTmp.post();
                        }
                    }
                } else {
                    // Without the plugin one lot holds the whole row quantity.
                    if (!cdsTmp.locate("OrdNo_;OrdIt_", dsB.getString("PurNo_"), dsB.getString("PurIt_"))) {
                        cdsTmp.append();
                        cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                        cdsTmp.setValue("TBNo_", tbNo);
                        cdsTmp.setValue("PartCode_", dsB.getString("PartCode_"));
                        cdsTmp.setValue("EnDesc_", dsB.getString("EnDesc_"));
                        cdsTmp.setValue("OrdNo_", dsB.getString("PurNo_"));
                        cdsTmp.setValue("OrdIt_", dsB.getString("PurIt_"));

                        lastNo++; // 内部号次以其自动累加
                        String newBoxNo = No + lastNo;

                        cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length() - 3));
                        cdsTmp.setValue("LotNo_", manageNo + cdsTmp.getString("BoxNo_"));

                        cdsTmp.setValue("Num_", dsB.getDouble("Num_"));
                        cdsTmp.setValue("AppDate_", new Datetime());
                        cdsTmp.setValue("AppUser_", handle.getUserCode());
                        cdsTmp.setValue("UpdateDate_", new Datetime());
                        cdsTmp.setValue("UpdateUser_", handle.getUserCode());
                        cdsTmp.post();
                    }
                }
            }
        }

        // 重新讀取日齊明細資料
        MysqlQuery result = new MysqlQuery(handle);
        result.add("select d.UID_,d.PartCode_,d.TBNo_,d.OrdNo_,d.OrdIt_,d.BoxNo_,d.LotNo_,d.Num_,d.RC_,d.FK_,d.FAW_,");
        result.add("d.JTS_,p.Desc_,p.Spec_,d.EnDesc_,d.GrossWeight_,d.NetWeight_,d.Remark_,");
        result.add("OrdNo_,OrdIt_ from %s d", "t_proday_detail");
        result.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        result.add("where d.CorpNo_='%s' and d.TBNo_='%s'", handle.getCorpNo(), escapeSqlString(tbNo));
        result.add("order by d.PartCode_,d.BoxNo_");
        result.open();
        return result.setState(1).disableStorage();
    }

    /**
     * 以進貨單號拷貝TranA2B資料，按Num1_展開為每箱一筆
     *
     * @param handle Session物件
     * @param headIn 前端帶入TBNo_=進貨單號
     * @return 傳回TranA2B明細內容
     * @throws DataValidateException 輸入資料的合理性驗證
     * @throws TBNoNotFindException
     */
    public DataSet GetDetailDataBox(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        // Expands each row into one label row per box: Num1_ is rounded up, e.g. 2.3 gives 3 rows,
        // each with Num1_ 1 and a BoxNo built from the current time formatted with pattern s plus
        // 10 random digits.
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("进货单号不允许为空！"), "".equals(tbNo));

        // 根據查詢條件讀取進貨單身資料
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Spec_,b.Desc_,");
        dsB.add("b.Num1_,b.Rate1_,b.Unit_");
        dsB.add("from %s b", "TranA2B");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), escapeSqlString(tbNo));
        dsB.open();

        // 依照進貨單資料二次加工
        DataSet dataSet = new DataSet();
        String boxNo = "";
        while (dsB.fetch()) {
            dsB.setValue("Num1_", Utils.ceil(dsB.getDouble("Num1_")));
            for (int i = dsB.getInt("Num1_"); i > 0; i--) {
                dataSet.append();
                dataSet.copyRecord(dsB.current());
                // 標籤號由時間與10位亂數組成
                boxNo = new cn.cerc.db.core.Datetime().format("s") + Utils.getNumRandom(10);

                dataSet.setValue("BoxNo", boxNo);
                dataSet.setValue("Num1_", 1);
            }
        }
        return dataSet.setState(1).disableStorage();
    }

    public boolean SearchABToBO() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // Lists rows of effective receipts with part type, cost and stock for selection; the inner
        // join with PartStock drops parts without a stock record. An empty result is an error.
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byParam("h.TB_='AB'");
        f.byParam("h.Status_=1");

        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));

        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        if (headIn.hasValue("PartType_"))
            f.byField("pi.PartType_", headIn.getString("PartType_"));

        if (headIn.hasValue("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));

        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));

        // 組合 sql 語法
        f.add("select b.TBNo_,h.TBDate_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,pi.PartType_,");
        f.add("b.GoodUP_,b.OriUP_,b.Unit1_,b.Rate1_,b.UPControl_,pi.CostUP_,pi.Code_,h.SupCode_,");
        f.add("b.SpareNum_,b.CWCode_,b.OriAmount_,st.Stock_,");
        f.add("b.Num_ from %s b", "TranA2B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s st on b.CorpNo_=st.CorpNo_ and b.PartCode_=st.Code_ ", "PartStock");

        f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery cdsTmp = f.open();

        if (cdsTmp.eof()) {
            throw new DataValidateException(Lang.as("找不到进货订单"));
        }
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(cdsTmp);
        BatchCache<SupInfoEntity> findSupBatch = EntityQuery.findBatch(this, SupInfoEntity.class);

        dataOut.first();
        while (dataOut.fetch()) {
            // Uses the supplier's full name here, not the short name used elsewhere.
            String supName = findSupBatch.getOrDefault(entity -> entity.getName_(), dataOut.getString("SupCode_"));
            dataOut.setValue("SupName_", supName);
        }
        return true;
    }

    //按条码（进货单号）读取进货单及其明细
    public DataSet scanBarcode(IHandle handle, DataRow headIn) throws
            TBNoNotFindException, PartNotFindException, DataException {
        // Treats the scanned barcode as a receipt number and returns header fields and rows with
        // the remaining quantity (Num_ minus what is already placed in regions) and the part's
        // first non-empty code among barcode, ID code, box code and old barcode.
        DataSet dataOut = new DataSet();
        String barCode = headIn.getString("barcode");
        if (Utils.isEmpty(barCode)) {
            throw new DataValidateException(Lang.as("条形码失效，未找到对应的进货单号！"));
        }
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        OpenTranDetail(cdsTranH, cdsTranB, barCode, false);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        cdsTranH.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("SupCode_")
        ));
        dataOut.head().copyValues(cdsTranH.current(), new String[]{"TB_", "TBNo_", "TBDate_", "Status_", "Remark_", "SupCode_", "SupName_", "WHCode_"});
        //返回单身明细
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 查找对应的条码格式
            PartinfoEntity partinfoEntity = EntityOne.open(handle, PartinfoEntity.class, cdsTranB.getString("PartCode_")).isEmptyThrow(() -> new PartNotFindException(cdsTranB.getString("PartCode_"))).get();
            MysqlQuery dataDetail = new MysqlQuery(handle);
            dataDetail.add("select sum(num_) as Num from %s", "t_part_region_detail");
            dataDetail.add("where corp_no_='%s' and tb_no_='%s' and part_code_='%s'", handle.getCorpNo(), barCode, cdsTranB.getString("PartCode_"));
            dataDetail.open();

            String scanCode = "";
            if (!Utils.isEmpty(partinfoEntity.getBarcode_())) {
                scanCode = partinfoEntity.getBarcode_();
            } else if (!Utils.isEmpty(partinfoEntity.getIDCode_())) {
                scanCode = partinfoEntity.getIDCode_();
            } else if (!Utils.isEmpty(partinfoEntity.getBoxCode_())) {
                scanCode = partinfoEntity.getBoxCode_();
            } else if (!Utils.isEmpty(partinfoEntity.getOldBarcode_())) {
                scanCode = partinfoEntity.getOldBarcode_();
            }

            cdsTranB.setValue("Barcode_", scanCode);
            cdsTranB.setValue("DescSpec_", cdsTranB.getString("Desc_") + "，" + cdsTranB.getString("Spec_"));
            // Remaining quantity, e.g. 50 received with 20 placed leaves 30.
            cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") - dataDetail.getDouble("Num"));

            dataOut.append();
            dataOut.copyRecord(cdsTranB.current(), "TBNo_", "It_", "PartCode_", "DescSpec_", "Num_", "OriUP_", "OriAmount_", "Rate1_", "Num1_", "CWCode_", "Barcode_");
        }
        return dataOut.setOk();
    }

    /**
     * Creates a material issue (BA) for an effective outsourcing receipt: each row's BOM is
     * exploded through the PDM service and the components are merged per part and order into a new
     * BA in the supplier's outsourcing warehouse. Commits only when at least one component row was
     * written.
     */
    public DataSet createBA(IHandle handle, DataRow headIn) throws DataException, ServiceExecuteException, PartNotFindException {
        try (Transaction tx = new Transaction(this)) {
            String tbNo = headIn.getString("TBNo_");
            String deptCode = headIn.getString("DeptCode_");
            DataValidateException.stopRun(Lang.as("\u8fdb\u8d27\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"),
                    Utils.isEmpty(tbNo));
            DataValidateException.stopRun(Lang.as("\u9886\u6599\u90e8\u95e8\u4e3a\u7a7a\uff01\u8bf7\u91cd\u65b0\u9009\u62e9\uff01"),
                    Utils.isEmpty(deptCode));
            // 判断收发类别是否在字典表中
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                EntityOne.open(handle,
                        ReceiveDispatchEntity.class, headIn.getString("RDCode_")).isEmptyThrow(() -> new DataQueryException(Lang.as("\u9009\u62e9\u7684\u6536\u53d1\u7c7b\u522b\u4e0d\u5b58\u5728\uff01\u8bf7\u91cd\u65b0\u9009\u62e9\uff01")));
            }

            // Refuses when a non-void BA already exists for this receipt.
            searchBA(handle, tbNo);

            // 进货单头信息
            EntityOne<Trana2h> TranH = EntityOne.open(handle, Trana2h.class, where -> {
                where.eq("TBNo_", tbNo);
                where.eq("Status_", 1);
            }).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("\u8fdb\u8d27\u5355 %s \u8fd8\u672a\u751f\u6548\uff0c\u8bf7\u751f\u6548\u540e\u518d\u751f\u6210\u9886\u6599\u5355\uff01"), tbNo)));
            // 进货单明细
            EntityMany<Trana2b> TranB = EntityMany.open(handle, Trana2b.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("\u8fdb\u8d27\u5355 %s \u6ca1\u6709\u5355\u8eab\u660e\u7ec6\uff0c\u65e0\u6cd5\u751f\u6210\u9886\u6599\u5355\uff01"), tbNo)));

            // 取得供应商的委外仓别
            String supCode = TranH.get().getSupCode_();
            String cwCode = EntityOne.open(handle, SupInfoEntity.class, supCode)
                    .getElseThrow(() -> new DataQueryException(String.format(Lang.as("\u4f9b\u5e94\u5546\u4ee3\u7801 %s \u5bf9\u5e94\u7684\u4f9b\u5e94\u5546\u4e0d\u5b58\u5728\uff01"), supCode)))
                    .getCWCode_()
                    .orElseThrow(() -> new DataQueryException(String.format(Lang.as("\u59d4\u5916\u4f9b\u5e94\u5546 %s \u5bf9\u5e94\u7684\u59d4\u5916\u4ed3\u522b\u4e3a\u7a7a\uff0c\u8bf7\u5148\u5728\u4f9b\u5e94\u5546\u8d44\u6599\u7ef4\u62a4\u59d4\u5916\u4ed3\u522b\uff01"), supCode)));
            DataValidateException.stopRun(String.format(Lang.as("\u59d4\u5916\u4f9b\u5e94\u5546 %s \u5bf9\u5e94\u7684\u59d4\u5916\u4ed3\u522b\u4e3a\u7a7a\uff0c\u8bf7\u5148\u5728\u4f9b\u5e94\u5546\u8d44\u6599\u7ef4\u62a4\u59d4\u5916\u4ed3\u522b\uff01"), supCode),
                    Utils.isEmpty(cwCode));

            // 取得对应的采购单信息
            List<Object[]> purNos = TranB.stream().map(m -> new Object[]{m.getPurNo_(), m.getPurIt_()}).collect(Collectors.toList());
            DataSet dataPur = new DataSet();
            if (!Utils.isEmpty(purNos)) {
                // Purchase rows are loaded in one query to find each row's order link.
                EntityMany<PurBodyEntity> entityPur = EntityMany.open(handle, PurBodyEntity.class, (SqlWhere where) -> {
                    where.inGroup(Arrays.asList("TBNo_", "It_"), purNos);
                    where.eq("Final_", true);
                });
                dataPur = entityPur.dataSet();
            }

            // 领料单头信息
            String BANo = BuildTBNo.CreateOfTB(this, TBType.BA);
            EntityOne<Tranc2hEntity> entityBAH = EntityOne.open(handle, Tranc2hEntity.class, BANo)
                    .isPresentThrow(() -> new DataQueryException(String.format(Lang.as("\u9886\u6599\u5355\u53f7 %s \u5df2\u5b58\u5728!"), BANo)));
            entityBAH.orElseInsert((Tranc2hEntity bah) -> {
                bah.setTB_(TBType.BA.name());
                bah.setTBNo_(BANo);
                bah.setID_(Utils.newGuid());
                bah.setDeptCode_(deptCode);
                bah.setStatus_(0);
                bah.setExRate_(1D);
                bah.setTOriAmount_(0D);
                bah.setFinal_(false);
                bah.setTax_(0D);
                bah.setPayType_(1);
                bah.setTBDate_(new FastDate());
                bah.setCurrency_("CNY");
                bah.setWHCode_(cwCode);
                bah.setManageNo_(tbNo);
                bah.setRDCode_(headIn.getString("RDCode_"));
            });

            // 领料单明细信息
            EntityMany<Tranc2bEntity> entityBAB = EntityMany.open(handle, Tranc2bEntity.class, BANo);
            for (Trana2b tranB : TranB) {
                String partCode = tranB.getPartCode_();
                double num = tranB.getNum_();
                String purNo = tranB.getPurNo_();
                int purIt = tranB.getPurIt_();

                // 取得对应的采购单信息，通过采购单找对应的委外采购订单信息
                String ordNo = "";
                String ordIt = "";
                if (dataPur.locate("TBNo_;It_", purNo, purIt)) {
                    ordNo = dataPur.getString("ODNo_");
                    ordIt = dataPur.getString("ODIt_");
                }
                final String ordNo1 = ordNo;
                final String ordIt1 = ordIt;

                // 调用PDM服务展开BOM，取得所需物料明细
                DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this, DataRow.of(
                                "product", partCode,
                                "makeNum", num,
                                "cusCode", supCode))
                        .elseThrow();
                while (dsDetail.fetch()) {
                    String BACode = dsDetail.getString("PartCode_");
                    EntityOne<PartinfoEntity> part = EntityOne.open(handle, PartinfoEntity.class, BACode)
                            .isEmptyThrow(() -> new PartNotFindException(BACode));
                    // 领料单存在此物料信息
                    if (entityBAB.dataSet().locate("PartCode_;OrdNo_", BACode, ordNo)) {
                        entityBAB.updateAll((Tranc2bEntity bab) -> {
                            if (bab.getPartCode_().equals(BACode) && bab.getOrdNo_().equals(ordNo1)) {
                                // An existing component with the same order gets the quantity
                                // added; secondary quantity and amount are recalculated, and with
                                // the customer plugin weight per axle and length follow, length
                                // being ceil(weight * 1000 / volume * 1000).
                                bab.setNum_(Utils.roundTo(bab.getNum_() + dsDetail.getDouble("Num_"), -4));
                                bab.setNum1_(Utils.roundTo(bab.getNum_() / bab.getRate1_(), -4));
                                bab.setOriAmount_(Utils.roundTo(bab.getNum_() * bab.getOriUP_(), -2));

                                //如果为专用版本则计算
                                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                                    // 如果轴数不为0
                                    if (bab.getAxleNum_() != 0) {
                                        // 计算单根重量
                                        bab.setSingleWeight_(Utils.roundTo(bab.getNum_() / bab.getAxleNum_(), -2));
                                        // 计算单根长度
                                        if (part.get().getVolume_() != null && part.get().getVolume_() != 0) {
                                            bab.setSingleLength_((double) Utils.ceil(bab.getSingleWeight_() * 1000 / part.get().getVolume_() * 1000));
                                        }
                                    }
                                }
                            }
                        });
                    }
                    // 领料单不存在此物料信息，则新增
                    else {
                        entityBAB.insert((Tranc2bEntity bab) -> {
                            bab.setTBNo_(BANo);
                            // New rows are numbered after the current row count, e.g. 4 rows make
                            // the next 5.
                            bab.setIt_(entityBAB.dataSet().size() + 1);
                            bab.setPartCode_(BACode);
                            bab.setCWCode_(cwCode);
                            bab.setDesc_(part.get().getDesc_());
                            bab.setSpec_(part.get().getSpec_());
                            bab.setUnit_(part.get().getUnit_());
                            bab.setNum_(dsDetail.getDouble("Num_"));
                            // A box quantity of 0 counts as rate 1.
                            bab.setRate1_(part.get().getBoxNum_() == 0 ? 1 : part.get().getBoxNum_());
                            bab.setNum1_(Utils.roundTo(bab.getNum_() / bab.getRate1_(), -4));
                            bab.setCostUP_(part.get().getCostUP_());
                            bab.setOriUP_(part.get().getInUP_());
                            bab.setCurStock_(GetStockDetail.getStockNum(this, BACode, cwCode));
                            bab.setOriAmount_(Utils.roundTo(bab.getNum_() * bab.getOriUP_(), -2));
                            bab.setOrdNo_(ordNo1);
                            bab.setOrdIt_(Utils.isEmpty(ordIt1) ? 0 : Integer.valueOf(ordIt1));
                            bab.setProcCode_(dsDetail.getString("ProcCode_"));
                            bab.setRemark_(dsDetail.getString("Remark_"));

                            //如果为专用版本则计算
                            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                                bab.setAxleNum_(dsDetail.getDouble("AxleNum_"));
                                // 如果轴数不为0
                                if (bab.getAxleNum_() != 0) {
                                    // 计算单根重量
                                    bab.setSingleWeight_(Utils.roundTo(bab.getNum_() / bab.getAxleNum_(), -2));
                                    // 计算单根长度
                                    if (part.get().getVolume_() != null && part.get().getVolume_() != 0) {
                                        bab.setSingleLength_((double) Utils.ceil(bab.getSingleWeight_() * 1000 / part.get().getVolume_() * 1000));
                                    }
                                }
                            }
                        });
                    }
                }
            }

            // No component rows at all means nothing to issue; the exception skips the commit.
            if (entityBAB.dataSet().eof()) {
                throw new DataQueryException(Lang.as("\u8be5\u8fdb\u8d27\u5355\u6ca1\u6709\u53ef\u751f\u6210\u9886\u6599\u5355\u7684\u660e\u7ec6\uff01"));
            }
            tx.commit();
            return entityBAH.dataSet().setState(1);
        }
    }

    // 检查进货单是否已生成未作废的领料单，如有则需先将其作废
    private void searchBA(IHandle handle, String tbNo) throws DataValidateException {
        // Raises an error linking the first non-void BA found whose ManageNo_ is this receipt.
        EntityOne<Tranc2hEntity> entityBA = EntityOne.open(handle, Tranc2hEntity.class, where -> {
            where.eq("ManageNo_", tbNo);
            where.gt("Status_", -1);
        });
        if (entityBA.isPresent()) {
            StringBuilder msg = new StringBuilder(Lang.as("\u8be5\u8fdb\u8d27\u5355\u5df2\u751f\u6210\u5982\u4e0b\u9886\u6599\u5355\uff0c\u8bf7\u5148\u5c06\u8be5\u9886\u6599\u5355\u4f5c\u5e9f\uff1a"));
            msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ",
                    entityBA.get().getTBNo_(), entityBA.get().getTBNo_()));
            throw new DataValidateException(msg.toString());
        }
    }

    public DataSet deleteProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"),
                Utils.isEmpty(tbNo));
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("\u6599\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"),
                Utils.isEmpty(partCode));
        // Deletes lot details of a part on a receipt, narrowed to one order when OrdNo_ is given.
        EntityMany.open(handle, ProdayDetailEntity.class, where -> {
            where.eq("TBNo_", tbNo)
                    .eq("PartCode_", partCode);
            if (headIn.hasValue("OrdNo_")) {
                where.eq("OrdNo_", headIn.getString("OrdNo_"));
            }
        })
                .deleteAll();
        return new DataSet().setOk();
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", name = "\u5355\u636e\u7f16\u53f7"),
            @DataValidate(value = "It_", name = "\u5355\u5e8f")
    })
    public boolean copyBody(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");
        dataIn().head().setValue("TBNo_", tbNo);
        download();// 结果写入dataOut

        //检查商品编号与It_重复问题
        DataSet dataOut = dataOut();
        // Groups rows by part code and free flag, e.g. key P01`true.
        Map<String, List<DataRow>> map = dataOut.records().stream().collect(Collectors.groupingBy(
                // 按商品编号与是否赠品分组
                item -> String.join("`", item.getString("PartCode_"), item.getBoolean("IsFree_") ? "true" : "false")));
        DataRow copyRow = new DataRow();
        dataOut.first();
        while (dataOut.fetch()) {
            if (dataOut.getInt("It_") == it) {
                if (dataOut.getBoolean("IsFree_")) {
                    throw new DataQueryException(Lang.as("\u8d60\u54c1\u4e0d\u5141\u8bb8\u590d\u5236"));
                }
                List<DataRow> records = map.get(String.join("`", dataOut.getString("PartCode_"), "true"));
                if (records != null && records.size() > 0) {
                    DataRow record = records.get(0);
                    throw new DataQueryException(String.format(Lang.as("\u5546\u54c1\u7f16\u53f7\uff1a%s \u5df2\u5b58\u5728\u8d60\u54c1\uff0c\u8d60\u54c1\u5e8f\u4e3a\uff1a%s"), record.getString("PartCode_"), record.getInt("It_")));
                }
                DataRow dataRow = dataOut.current();
                copyRow.copyValues(dataRow);
                copyRow.setValue("It_", it + 1);
                copyRow.setValue("Num_", 1);
                copyRow.setValue("Num1_", 1);
                copyRow.setValue("SpareNum_", 1);
                copyRow.setValue("OriAmount_", 0);
                copyRow.setValue("PurNo_", null);
                copyRow.setValue("PurIt_", 0);
            } else if (dataOut.getInt("It_") > it) {
                // Rows after the copied one move up by one, e.g. copying 2 turns 3 into 4.
                dataOut.setValue("It_", dataOut.getInt("It_") + 1);
            }
        }
        dataOut.append().copyRecord(copyRow);
        dataOut.setSort("TBNo_", "It_");
        // The rows returned by download become the save input, and modify rewrites the receipt.
        dataIn().appendDataSet(dataOut);

        // 复制单头后保存
        dataIn().head().copyValues(dataOut.head());
        modify();
        return true;
    }

    @DataValidate(value = "RemoteCorpNo_", message = "\u4e91\u4ed3\u4f9b\u5e94\u5546\u4e0d\u5141\u8bb8\u4e3a\u7a7a")
    public DataSet searchOSToAB(IHandle handle, DataRow headIn) throws DataValidateException {
        // RemoteCorpNo_ is backtick-separated and its second part is the remote corp.
        String remoteCorpNo = headIn.getString("RemoteCorpNo_").split("`")[1];
        headIn.setValue("CusCorpNo_", getCorpNo());
        String supCusCode = TAppCusShareBrand.GetMyCusCode(handle, remoteCorpNo);
        headIn.setValue("CusCode_", supCusCode);
        ServiceSign svr = CsmServices.SvrTranOS.searchOSToAB.callRemote(new RemoteToken(this, remoteCorpNo), headIn);
        if (svr.isFail())
            throw new DataValidateException(svr.message());

        DataSet dataOut = svr.dataOut();

        // For normal receipts, documents already used by any non-void receipt are removed from the
        // list.
        if (!headIn.getBoolean("IsReturn_")) {
            while (dataOut.fetch()) {
                EntityMany<Trana2b> bodies = EntityMany.open(handle, Trana2b.class, (where) -> {
                    where.eq("SupBCNo_", dataOut.getString("TBNo_"));
                });
                boolean exists = false;
                for (DataRow row : bodies.dataSet().records()) {
                    String bodyTBNo = row.getString("TBNo_");
                    if (EntityOne.open(handle, Trana2h.class, where -> {
                        where.eq("TBNo_", bodyTBNo);
                        where.gt("Status_", -1);
                    }).isPresent()) {
                        exists = true;
                        break;
                    }
                }
                if (exists)
                    dataOut.delete();
            }
        }
        return dataOut.setOk();
    }

    @DataValidate(value = "RemoteCorpNo_", message = "\u4e91\u4ed3\u4f9b\u5e94\u5546\u4e0d\u5141\u8bb8\u4e3a\u7a7a")
    public DataSet searchOSDetail(IHandle handle, DataRow headIn)
            throws DataValidateException {
        // Same as searchOSToAB but at row level: rows already received by a final receipt row are
        // removed.
        String remoteCorpNo = headIn.getString("RemoteCorpNo_").split("`")[1];
        headIn.setValue("CusCorpNo_", getCorpNo());
        String supCusCode = TAppCusShareBrand.GetMyCusCode(handle, remoteCorpNo);
        headIn.setValue("CusCode_", supCusCode);
        ServiceSign svr = CsmServices.SvrTranOS.searchOSDetail.callRemote(new RemoteToken(this, remoteCorpNo),
                headIn);
        if (svr.isFail())
            throw new DataValidateException(svr.message());

        DataSet dataOut = svr.dataOut();
        if (!headIn.getBoolean("IsReturn_")) {
            while (dataOut.fetch()) {
                EntityMany<Trana2b> entityMany = EntityMany.open(handle, Trana2b.class, (where) -> {
                    where.eq("SupBCNo_", dataOut.getString("TBNo_"));
                    where.eq("SupBCIt_", dataOut.getInt("It_"));
                    where.eq("Final_", true);
                });
                if (entityMany.isPresent())
                    dataOut.delete();
            }
        }
        return dataOut.setOk();
    }

    /**
     * 按供应商公司生成进货单
     *
     * @param handle 服务句柄
     * @param dataIn 抬头：
     *               SupCode_：收货商户
     *               SupBCNo_：供应商单号
     *               FastMail_：快递单号
     *               Logistics_：物流公司
     *               明细
     *               CorpNo_：供应商公司代码
     *               PartCode_：品号
     *               SupBCNo_：供应商单号
     *               SupBCIt_：供应商单序
     *               Num_：数量
     *               SpareNum_：赠品数量
     *               Remark_：备注
     * @return ABNo_：进货单号
     * @throws PartNotFindException
     * @throws DataValidateException
     * @throws CorpNotFindException
     */
    public DataSet createABFromOS(IHandle handle, DataSet dataIn) throws PartNotFindException, DataValidateException, CorpNotFindException {
        // Builds one receipt per supplier company from rows sorted by CorpNo_: when the company
        // changes the gathered receipt is saved through append and its number recorded, and the
        // supplier is resolved or created by getSupCode. One transaction covers all receipts.
        String recCode = dataIn.head().getString("SupCode_");

        DataSet dataAB = new DataSet();
        DataSet dataOut = new DataSet();
        DataRow headIn = dataAB.head();
        //取可用仓库
        boolean cwctrl = EnableTranDetailCW.isOn(handle);
        // Warehouse is the user's local default, else the corp default.
        String whCode = Application.getBean(LocalDefaultWHIn.class).getValue(handle);
        if (Utils.isEmpty(whCode)) {
            whCode = DefaultCWCode.getString(handle);
        }
        // 判断是否能开启多币别
        boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
        // 导入处理
        String oldCorpNo = "";
        SupInfoEntity supInfo = null;
        dataIn.setSort(new String[]{"CorpNo_"});
        try (Transaction tx = new Transaction(handle)) {
            for (dataIn.first(); dataIn.fetch(); ) {
                // 全自动导入
                if (!oldCorpNo.equals(dataIn.getString("CorpNo_"))) {
                    // 一个公司生成一张单据
                    if (!dataAB.eof()) {
                        ServiceSign svr = StockServices.TAppTranAB.append.callLocal(handle, dataAB);
                        if (svr.isFail())
                            throw new DataValidateException(svr.message());
                        //记录生成的单号
                        dataOut.append();
                        dataOut.setValue("ABNo_", svr.dataOut().head().getString("TBNo_"));
                        dataAB.clear();
                    }
                    supInfo = getSupCode(handle, dataIn.getString("CorpNo_"));
                }
                headIn.setValue("SupCode_", supInfo.getCode_());
                headIn.setValue("RecCode_", recCode);
                headIn.setValue("SupBCNo_", dataIn.head().getString("SupBCNo_"));
                headIn.setValue("FastMail_", dataIn.head().getString("FastMail_"));
                headIn.setValue("Logistics_", dataIn.head().getString("Logistics_"));
                // 币别启用判断
                if (isOrderMenu) {
                    headIn.setValue("Currency_", supInfo.getCurrency_());
                } else {
                    headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
                }
                headIn.setValue("TaxRate_", supInfo.getTaxRate_());
                // Exchange rate is the currency's newest rate, 1 when the currency is unknown.
                headIn.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class, headIn.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
                headIn.setValue("WHCode_", whCode); // 取本地仓库
                headIn.setValue("PayType_", 1);
                headIn.setValue("Tax_", 0);
                headIn.setValue("TOriAmount_", 0);
                headIn.setValue("Status_", 0);
                headIn.setValue("TBDate_", new FastDate());
                headIn.setValue("IsReturn_", false);
                headIn.setValue("Final_", false);
                PartinfoEntity partInfo = EntityQuery.findOne(handle, PartinfoEntity.class, dataIn.getString("PartCode_")).orElseThrow(() -> new PartNotFindException(dataIn.getString("PartCode_")));
                //明细
                dataAB.append();
                dataAB.setValue("It_", dataAB.recNo());
                dataAB.copyRecord(dataIn.current(), new String[]{"PartCode_", "SupBCNo_", "SupBCIt_", "Remark_"});
                dataAB.setValue("Desc_", partInfo.getDesc_());
                dataAB.setValue("Spec_", partInfo.getSpec_());
                dataAB.setValue("Unit_", partInfo.getUnit_());
                dataAB.setValue("Unit1_", partInfo.getBoxUnit_());
                dataAB.setValue("Rate1_", partInfo.getBoxNum_() == 0 ? 1 : partInfo.getBoxNum_());
                dataAB.setValue("GoodUP_", partInfo.getInUP_());
                dataAB.setValue("OriUP_", partInfo.getInUP_());
                dataAB.setValue("Discount_", 1);
                dataAB.setValue("Num_", dataIn.getDouble("Num_"));
                // Num1_ is Num_ / Rate1_; Rate1_ was set to at least 1 just above.
                dataAB.setValue("Num1_", dataAB.getDouble("Num_") / dataAB.getDouble("Rate1_"));
                dataAB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                dataAB.setValue("UPControl_", partInfo.getUPControl_());
                // With body warehouses on each row takes the part's warehouse, otherwise the local
                // one.
                dataAB.setValue("CWCode_", cwctrl ? partInfo.getCWCode_() : whCode);
                if (dataIn.getDouble("SpareNum_") > 0)
                    dataAB.setValue("OriAmount_", 0);
                else {
                    if (isOrderMenu) {// 导入订单金额
                        // 自动按币别进位
                        dataAB.setValue("OriAmount_", currencyRate.formatAmount(handle,
                                headIn.getString("Currency_"),
                                dataAB.getDouble("OriUP_") * dataAB.getDouble("Num_")));
                    } else {
                        dataAB.setValue("OriAmount_",
                                dataAB.getDouble("OriUP_") * dataAB.getDouble("Num_"));
                    }
                }
                oldCorpNo = dataIn.getString("CorpNo_");
            }
            if (!dataAB.eof()) {
                ServiceSign svr = StockServices.TAppTranAB.append.callLocal(handle, dataAB);
                if (svr.isFail())
                    throw new DataValidateException(svr.message());
                dataOut.append();
                dataOut.setValue("ABNo_", svr.dataOut().head().getString("TBNo_"));
            }
            tx.commit();
        }
        return dataOut.setOk();
    }

    /**
     * Finds the supplier linked to a remote company, creating one from the company record when
     * none exists; the company must be known.
     */
    private SupInfoEntity getSupCode(IHandle handle, String supCorpNo) throws CorpNotFindException {
        // 取得对方的公司信息
        OurInfoEntity ourInfo = ourInfoList.get(supCorpNo).orElseThrow(() -> new CorpNotFindException(supCorpNo));
        // 取得当前供应商的供应商代码
        var cdsTmp = EntityOne.open(this, SupInfoEntity.class,
                where -> where.eq("VineCorp_", supCorpNo));

        cdsTmp.orElseInsert(item -> {
            item.setCorpNo_(getCorpNo());
            item.setCode_(ScmTools.createCustomerNo(this, "S")); // 利用通用资料申请供应商编号
            item.setShortName_(ourInfo.getShortName_());
            item.setName_(ourInfo.getName_());
            item.setCurrency_(ourInfo.getCurrency_());
            item.setInitAmount_(0.0d);
            item.setContact_(ourInfo.getContact_());
            item.setAddress_(ourInfo.getAddress_());
            item.setTel1_(ourInfo.getTel_());
            item.setSalesCode_(handle.getUserCode());
            item.setInVine_(false);
            item.setDepute_(false);
            item.setObjType_("1002");
            item.setPYCode_(PyIme.GetShortCode(ourInfo.getShortName_()));
            item.setPayType_(1);
            item.setAllowCreatePart_(false);
            item.setVineCorp_(supCorpNo);
            item.setDisable_(false);
            item.setGetLastUP_(false);
            item.setFinal_(true);
            item.setAccredit_(3);
            item.setRemark_(Lang.as("从云仓进货导入生成"));
        });
        return cdsTmp.get();
    }

    /**
     * Reports whether a receipt has non-void QC records, any still open (status 0) and any failed
     * quantity above zero.
     */
    public DataSet checkTranABExistsQC(IHandle handle, DataRow headIn) {
        if (!headIn.hasValue("TBNo_"))
            return new DataSet().setMessage(Lang.as("单号不允许为空"));

        EntityMany<QCCheckRegisterHEntity> checkList =
                EntityMany.open(handle, QCCheckRegisterHEntity.class,
                        (SqlWhere where) -> where.eq("src_no_", headIn.getString("TBNo_")).neq("status_", -1));
        DataSet dataOut = new DataSet();
        // 判断是否存在检验单
        dataOut.head().setValue("existsCheck", checkList.size() > 0);
        // 判断检验单是不是都处于结案
        long count = checkList.stream().filter(item -> item.getStatus_() == 0).count();
        dataOut.head().setValue("existsNotFinal", count > 0);
        // 判断是否存在不合格数量大于零
        double sum = checkList.stream().mapToDouble(item -> item.getFail_num_() == null ? 0 : item.getFail_num_()).sum();
        dataOut.head().setValue("existsFailNum", sum > 0);

        return dataOut.setOk();
    }

    /**
     * For make-effective with QC returns: each row with QCRetNum_ moves the rejected quantity into
     * a new receipt numbered from the original with a suffix, which is voided at once; the
     * original row is reduced and saved, then made effective. Other statuses go straight to
     * update_status.
     */
    public DataSet splitTranUpdateStatus(IHandle handle, DataRow headIn) {
        if (!headIn.hasValue("TBNo_"))
            return new DataSet().setMessage(Lang.as("单号不允许为空"));

        if (!headIn.hasValue("Status_") || headIn.getInt("Status_") == 1) {
            String tbNo = headIn.getString("TBNo_");
            // 获取原来的单头
            EntityOne<Trana2h> tranH = EntityOne.open(handle, Trana2h.class, tbNo);
            if (tranH.isEmpty())
                return new DataSet().setMessage(String.format(Lang.as("单号：%s 不存在，请确认"), tbNo));
            // 获取检验单
            var checkMap =
                    EntityMany.open(handle, QCCheckRegisterHEntity.class, where -> where.eq("src_no_", headIn.getString("TBNo_")))
                            .map(i -> String.format("%s-%s", i.getSrc_no_(), i.getSrc_it_()));
            // 获取原来的单身
            DataSet tranB = EntityMany.open(handle, Trana2b.class, tbNo).dataSet().disableStorage();
            // 生成新的单据
            DataSet newTranAB = new DataSet();

            // head
            newTranAB.head().loadFromEntity(tranH.get());
            newTranAB.head().remove("UID_");
            newTranAB.head().remove("TBNo_");
            // 判断是否能开启多币别
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // 多单位报价
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            String currency = tranH.get().getCurrency_();
            while (tranB.fetch()) {
                if (tranB.getDouble("QCRetNum_") == 0)
                    continue;
                double num = tranB.getDouble("Num_") - tranB.getDouble("QCRetNum_");
                // A rejected quantity above the received quantity is refused.
                if (num < 0)
                    return new DataSet().setMessage(String.format(Lang.as("单号：%s-%s 不合格数量大于检验数量，请确认"), tbNo, tranB.getInt("It_")));

                newTranAB.append().copyRecord(tranB.current());
                newTranAB.setValue("Num_", tranB.getDouble("QCRetNum_"));
                newTranAB.setValue("Num1_", newTranAB.getDouble("Rate1_") != 0 ? newTranAB.getDouble("Num_") / newTranAB.getDouble("Rate1_") : newTranAB.getDouble("Num_"));
                // The remark records the QC document number found for that row.
                String qcTBNo = checkMap.get(String.format("%s-%s", tranB.getString("TBNo_"), tranB.getInt("It_"))).getTb_no_();
                newTranAB.setValue("Remark_", qcTBNo);

                // 原单身处理
                tranB.setValue("Num_", num);
                tranB.setValue("QCRetNum_", 0);
                tranB.setValue("Num1_", tranB.getDouble("Rate1_") != 0 ? tranB.getDouble("Num_") / tranB.getDouble("Rate1_") : tranB.getDouble("Num_"));

                if (num == 0)
                    tranB.delete();

                if (newTranAB.getBoolean("IsFree_")) {// 赠品
                    // 导入单据金额
                    newTranAB.setValue("OriAmount_", 0);
                } else {
                    // 自动按币别进位(orderMenu == true 启用外币）
                    if (isOrderMenu) {
                        newTranAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                newTranAB.getDouble("OriUP_") * newTranAB.getDouble("Num_")));
                        if (multiQuote) {
                            newTranAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                    newTranAB.getDouble("BoxOriUP_") * newTranAB.getDouble("Num1_")));
                        }
                    } else {
                        // 导入单据金额
                        newTranAB.setValue("OriAmount_", Utils.roundTo(
                                newTranAB.getDouble("OriUP_") * newTranAB.getDouble("Num_"), -2));
                        // 导入判断，含单位报价
                        if (multiQuote) {
                            newTranAB.setValue("BoxOriAmount_", Utils.roundTo(
                                    newTranAB.getDouble("BoxOriUP_") * newTranAB.getDouble("Num1_"), -2));
                        }
                    }

                    if (num > 0) {
                        // 原单身扣除拆出部分的金额
                        tranB.setValue("OriAmount_", tranB.getDouble("OriAmount_") - newTranAB.getDouble("OriAmount_"));
                        tranB.setValue("BoxOriAmount_", tranB.getDouble("BoxOriAmount_") - newTranAB.getDouble("BoxOriAmount_"));
                    }
                }
            }
            // Creating, voiding and modifying share one transaction; making the original effective
            // runs after commit.
            try (Transaction tx = new Transaction(this)) {
                dataIn().clear();
                String newTBNo = getNewTBNo(tbNo);

                dataIn().appendDataSet(newTranAB);
                dataIn().head().copyValues(newTranAB.head());
                dataIn().head().setValue("TBNo_", newTBNo);
                append();

                // 新单变作废单
                dataIn().clear();
                dataIn().head().setValue("TBNo_", newTBNo);
                dataIn().head().setValue("Status_", -1);
                update_status();

                // 原单修改
                dataIn().clear();
                dataIn().appendDataSet(tranB);
                dataIn().head().loadFromEntity(tranH.get());
                modify();
                tx.commit();
            } catch (DataException e) {
                return new DataSet().setMessage(e.getMessage());
            }

            try {
                dataIn().clear();
                dataIn().head().setValue("TBNo_", tranH.get().getTBNo_());
                dataIn().head().setValue("Status_", 1);
                update_status();
            } catch (DataException e) {
                return new DataSet().setMessage(e.getMessage());
            }

            DataSet dataOut = new DataSet();
            dataOut.head().setValue("TBNo_", tranH.get().getTBNo_());

            return dataOut.setOk();
        } else {
            dataIn().head().copyValues(headIn);
            try {
                update_status();
                return new DataSet().setOk();
            } catch (DataException e) {
                return new DataSet().setMessage(e.getMessage());
            }
        }
    }

    /**
     * Builds the next suffix from the latest header starting with the base number, e.g. AB1-2
     * gives AB1-3, and no suffix gives the input number plus -1.
     */
    private String getNewTBNo(String tbNo) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s ", "TranA2H");
        ds.add("where CorpNo_='%s' and TBNo_ like '%s%%' ", escapeSqlText(getCorpNo()), escapeSqlText(tbNo.split("-")[0]));
        ds.add("order by UID_ desc ");
        ds.open();
        if (ds.eof())
            throw new DataQueryException(Lang.as("找不到单据编号：") + tbNo);

        String[] arr = ds.getString("TBNo_").split("-");
        if (arr.length > 1)
            return arr[0] + "-" + (Integer.parseInt(arr[1]) + 1);
        else
            return tbNo + "-1";
    }

    /**
     * Like escapeSqlString but null becomes an empty string.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Copies lot details from the supplier's server into this receipt's lot records.
     */
    public DataSet importSupBCLotNo(IHandle handle, DataSet dataIn) {
        String supCorpNo = dataIn.head().getString("SupCorpNo_");
        String tbNo = dataIn.head().getString("TBNo_");
        DataSet cdsTmp = ErpServer.target(ApiTranAB.class, supCorpNo).searchSupBCLotNo(handle, dataIn);
        if (cdsTmp.eof()) {
            return new DataSet().setOk();
        }
        List<ProdayDetailEntity> items = new ArrayList<>();
        while (cdsTmp.fetch()) {
            ProdayDetailEntity item = new ProdayDetailEntity();
            item.setTBNo_(tbNo);
            item.setPartCode_(cdsTmp.getString("PartCode_"));
            item.setOrdNo_(cdsTmp.getString("PurNo_"));
            item.setOrdIt_(cdsTmp.getInt("PurIt_"));
            item.setBoxNo_(cdsTmp.getString("BoxNo_"));
            item.setLotNo_(cdsTmp.getString("LotNo_"));
            item.setNum_(cdsTmp.getDouble("Num_"));
            item.setRC_(cdsTmp.getString("RC_"));
            item.setFK_(cdsTmp.getString("FK_"));
            item.setFAW_(cdsTmp.getString("FAW_"));
            item.setJTS_(cdsTmp.getString("JTS_"));
            item.setGrossWeight_(cdsTmp.getDouble("GrossWeight_"));
            item.setNetWeight_(cdsTmp.getDouble("NetWeight_"));
            item.setRemark_(cdsTmp.getString("Remark_"));
            item.setEnDesc_(cdsTmp.getString("EnDesc_"));
            item.setReject_(cdsTmp.getEnum("Reject_", ProdayDetailEntity.RejectEnum.class));
            item.setCompensateNum_(cdsTmp.getDouble("CompensateNum_"));
            item.setCause_(cdsTmp.getString("Cause_"));
            item.setQCNo_(cdsTmp.getString("QCNo_"));
            item.setBalance_(cdsTmp.getDouble("Balance_"));
            items.add(item);
        }

        EntityMany.open(handle, ProdayDetailEntity.class, tbNo).insert(items);
        return new DataSet().setOk();
    }

    /**
     * 按销售单查询明细，并对照客户的商品资料
     *
     * @param headIn 传入参数：
     *               CusCorpNo_：客户公司别
     *               TBNo_：销售单编号
     *               SupCode_：供应商代码
     */
    @Override
    @DataValidate(value = "CusCorpNo_")
    public DataSet Search_ImportFromSupBC2(IHandle handle, DataRow headIn) {
        // Runs on the supplier's side: returns final rows of a sales document mapped to the
        // customer's part codes through part_sup; unmapped parts have null codes.
        String cusCorpNo = headIn.getString("CusCorpNo_");

        BuildQuery f = new BuildQuery(handle);
        f.byField("b.CorpNo_", handle.getCorpNo());
        f.byField("b.TBNo_", headIn.getString("TBNo_"));
        f.byField("b.Final_", 1);
        f.add("select b.TBNo_ as SupBCNo_,b.It_ as SupBCIt_,");
        f.add("ifnull(b.OldPartCode_, b.PartCode_) as SupBCPartCode_,pi.Code_ as PartCode_,");
        f.add("b.Num1_,b.Rate1_,b.Unit1_,b.Num_,b.SpareNum_,b.Remark_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.UPControl_,pi.InUP_ as OriUP_,");
        f.add("b.OrdNo_,b.OrdIt_,pi.CWCode_ from %s b", "TranB1B");
        f.add("left join %s cp", "part_sup");
        f.add("on cp.CorpNo_='%s' and cp.SupCode_='%s' and cp.SupPart_=ifnull(b.OldPartCode_, b.PartCode_) "
                        + "and cp.SupCorpNo_=b.CorpNo_",
                escapeSqlText(cusCorpNo), escapeSqlText(headIn.getString("SupCode_")));
        f.add("left join %s pi on pi.CorpNo_='%s' and cp.PartCode_=pi.Code_ ",
                "PartInfo", escapeSqlText(cusCorpNo));

        var cdsTmp = f.openReadonly();
        if (cdsTmp.eof()) {
            return new DataSet().setError().setMessage(String.format(Lang.as("未找到销售单%s相关信息，请检查！"), headIn.getString("TBNo_")));
        }

        while (cdsTmp.fetch()) {
            //系统采购单号
            setPurNo(handle, cdsTmp.current());
        }

        return cdsTmp.setOk().disableStorage();
    }

    // 根据订单明细的客户采购单号，将采购单号与序号填充到rec中
    private void setPurNo(IHandle handle, DataRow rec) {
        // Defaults PurNo_ empty and PurIt_ 0; fills them from the order row's customer purchase
        // number only when it starts with DA.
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
        // Finds a supplier by short name, or creates one as the cloud warehouse's sales user and
        // tells the cloud warehouse the new code.
        try {
            // 获取云仓接入信息
            EntityOne<CsmAccessEntity> csmAccessEntity = EntityOne.open(handle, CsmAccessEntity.class, csmWhere -> {
                csmWhere.eq("csm_corp_no_", csmCorpNo).eq("status_", 2);
            }).isEmptyThrow(() -> new DataQueryException(Lang.as("该企业未接入云仓！")));

            EntityOne<SupInfoEntity> sup = EntityOne.open(handle, SupInfoEntity.class, supWhere -> {
                supWhere.eq("ShortName_", Utils.safeString(dataIn.getString("ShortName_")));
            });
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
     * Ensures brand and part exist locally, creating them in the cloud-warehouse warehouse when
     * missing, and tells the cloud warehouse the part code.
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
        // Runs on the supplier's side: returns lot rows of the given document items with box and
        // QC details from t_proday_detail.
        String supBCNo = dataIn.head().getString("SupBCNo_");
        List<Integer> supBCIts = dataIn.records().stream().map(item -> item.getInt("SupBCIt_")).toList();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.PartCode_,ob.CusPurNo_ as PurNo_,ob.CusPurIt_ as PurIt_,d.LotNo_,d.Num_");
        ds.add("from %s b", "TranB1B");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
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
            if (dsTmp.locate("LotNo_", ds.getString("LotNo_"))) {
                ds.copyRecord(dsTmp.current(), "BoxNo_,RC_,FK_,FAW_,JTS_,Remark_,EnDesc_,Reject_,Cause_,QCNo_,Balance_".split(","));
                ds.setValue("GrossWeight_", dsTmp.getDouble("GrossWeight_"));
                ds.setValue("NetWeight_", dsTmp.getDouble("NetWeight_"));
                ds.setValue("CompensateNum_", dsTmp.getDouble("CompensateNum_"));
            }
        }

        return ds.setOk();
    }

    /**
     * Creates a draft receipt from one purchase batch: rows come from the purchase order,
     * quantities from the batch, then the batch is marked received.
     */
    public DataSet createABFromBatchDA(IHandle handle, DataRow headIn) {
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
                    return new DataSet().setMessage(String.format(Lang.as("采购订单 %s-%s 不存在！"), tbNo, it));
                }
                dsAB.setValue("It_", dsAB.recNo());
                dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                dsAB.setValue("Num_", num);
                dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? num / dsAB.getDouble("Rate1_") : num);
                if (dsAB.getBoolean("IsFree_")) {
                    // 赠品本币、原币都不能有金额
                    dsAB.setValue("OriAmount_", 0);
                    dsAB.setValue("BoxOriAmount_", 0);
                } else {
                    // 启用该客户插件时，仅在进货数量与采购数量不同时重新计算金额
                    boolean isCorpNo = !PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)
                            || (dataPurB.getDouble("Num_") != num);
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
