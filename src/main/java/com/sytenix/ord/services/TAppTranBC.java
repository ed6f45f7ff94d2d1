/*
 * Serves sales delivery documents, each stored as a head row in TranB1H and line rows in TranB1B,
 * through the service methods of one prototype-scoped bean. The status methods are the core:
 * updateStatus1 confirms a document through TranBCProcess under a Redis lock, updateStatus0
 * reverses a confirmed one through UpdateStatus0, and updateStatus3 voids a draft through
 * UpdateStatus3. Each status method does its stock, receivable, bank and credit postings through
 * an UpdateManager inside a Transaction. Only after the commit does it queue receivable, order,
 * cost-price and sync messages. The other methods read, print, export, search or repair documents,
 * manage anti-counterfeit code scans and picking slips, or call the same API on another company's
 * server. All of them share the service's dataIn()/dataOut() data sets and the injected user-name
 * list.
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
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.QueueItem;
import cn.cerc.db.redis.Locker;
import cn.cerc.db.redis.Redis;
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
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIUrl;
import com.sytenix.admin.ILogisticsRequest;
import com.sytenix.admin.LogisticsFactoryImpl;
import com.sytenix.cus.forms.TFrmCusInfo;
import com.sytenix.ord.entity.Tranbarcode;
import com.sytenix.ord.queue.QueueSyncBCToAB;
import com.sytenix.ord.queue.QueueTranBCToGoodsImpl;
import com.sytenix.stock.forms.ScanStatus;
import com.sytenix.stock.forms.TranSNProcess;
import com.sytenix.stock.forms.lotNo.LotNo_BC;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.ObjTypeAmountBook;
import site.diteng.common.accounting.services.book.SearchManager;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.entity.UserAccreditVirautl;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AccInitYearMonth;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.RecognitionIncome;
import site.diteng.common.admin.services.options.user.AllowExportCusInfo;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.LatelyODCusInfo;
import site.diteng.common.admin.services.options.user.ShowAllBusiness;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.admin.utils.TStringList;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.ar.entity.CRBillBEntity;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.queue.QueueCancelAR;
import site.diteng.common.ar.queue.QueueCancelCR;
import site.diteng.common.ar.queue.QueueCancelHistoryCR;
import site.diteng.common.ar.queue.QueueCreateAR;
import site.diteng.common.ar.queue.QueueCreateCR;
import site.diteng.common.ar.services.book.ARAmountBook;
import site.diteng.common.ar.services.book.CreditLineBook;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.CreditLineData;
import site.diteng.common.ar.utils.ArBook;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.MsgSubManageImpl;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.ord.queue.QueueChangeOrd;
import site.diteng.common.ord.queue.data.ChangeOrdEntity;
import site.diteng.common.pdm.entity.PartCusNewUPEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.BatchGetCusLastUP;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.services.price.LastUPRecord;
import site.diteng.common.pdm.services.price.ProductPrice;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.MallServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.PartRegionDetailEntity;
import site.diteng.common.stock.entity.PartRegionSummaryEntity;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.entity.Tranb1bEntity;
import site.diteng.common.stock.entity.Tranb1hEntity;
import site.diteng.common.stock.queue.QueueUpdatePartStock;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;
import site.diteng.csp.api.ApiMenuSyncSet;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiTranBC;



/**
 * One bean instance serves one call (prototype scope), so dataIn()/dataOut() and any values a
 * method leaves in the output head belong to that call only. Several methods read those values
 * back later in the same call.
 */
@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {

    /**
     * Used only when QR code creation fails, to log the failed request body.
     */
    private static final Logger log = LoggerFactory.getLogger(TAppTranBC.class);
    /**
     * Turns user codes into display names in almost every method that outputs AppUser_,
     * UpdateUser_ or SalesCode_.
     */
    @Autowired
    private UserList userList;
    /**
     * Supplies the default currency and currency-specific amount formatting that copyTicket needs
     * when multi-currency is enabled.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * update_status dispatches on Status_ in the input head: 0 calls updateStatus0, 1 calls
     * updateStatus1, and -1 calls updateStatus3. Any other value, for example 2, throws
     * DataValidateException with the number appended.
     */
    @Deprecated
    public boolean update_status() throws DataException {
        DataRow head = dataIn().head();
        int status = head.getInt("Status_");
        boolean result;
        switch (status) {
            case 0:
                result = updateStatus0();
                break;
            case 1:
                result = this.updateStatus1();
                break;
            case -1:
                result = this.updateStatus3();
                break;
            default:
                throw new DataValidateException(Lang.as("\u9519\u8bef\u7684\u8c03\u7528\u65b9\u5f0f\uff0cNewStatus = ") + Utils.intToStr(status));
        }
        return result;
    }

    /**
     * 更改为反审状态
     *
     * @return 是否成功
     * @throws DataException dataException
     */
    public boolean updateStatus0() throws DataException {
        // updateStatus0 reverses a confirmed sales document. It records which sales orders the
        // lines point to, runs UpdateStatus0 inside a transaction, and after the commit queues the
        // follow-up jobs: cancelling financial documents, reopening orders and recalculating cost
        // price. The lock helper runs before any read so that nothing is read before it.
        DitengCommon.mrNotFinishLock(this);
        DataRow head = dataIn().head();
        String tbNo = head.getString("TBNo_");

        // 记录该销售单关联的订单单号，取得客户订单修改前未完成的单身 (存放于 DataSet bOrdB)
        BuildQuery bq = new BuildQuery(this);
        // Collects the order numbers of all lines of this document. They are used twice: before
        // the reversal to snapshot open order lines, and after it to see which orders were
        // reopened.
        bq.byField("CorpNo_", getCorpNo());
        bq.byField("TBNo_", tbNo);
        bq.add("select OrdNo_ from %s", "TranB1B");
        MysqlQuery query = bq.open();

        // The list holds one entry per distinct OrdNo_ value, so two lines from the same order
        // give a single entry.
        List<String> list = query.records().stream().map(item -> item.getString("OrdNo_")).distinct().toList();

        // bOrdB keeps the state before the change: order lines still not finished (Finish_=0) with
        // quantity left to ship (Num_-OutNum_ > 0). It stays empty when no line refers to an
        // order.
        DataSet bOrdB = new DataSet();
        if (!Utils.isEmpty(list)) {
            DataSet OrdB = EntityMany
                    .open(this, OrdBodyEntity.class,
                            (Consumer<SqlWhere>) where -> where.in("TBNo_", list)
                                    .eq("Finish_", 0)
                                    .gt("Num_-OutNum_", 0))
                    .dataSet();
            // The entity result is appended into a separate DataSet, so the snapshot is not
            // affected when the order lines are read again after the reversal.
            bOrdB.appendDataSet(OrdB, true);
        }
        // 执行 sql 语句
        boolean result = false;
        // Both queries start empty; UpdateStatus0 fills them through OpenTranDetail and edits them
        // in place.
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // The transaction is committed only when UpdateStatus0 returns true. A false result from a
        // plugin, or any exception, leaves the try block without commit.
        try (Transaction tx = new Transaction(this)) {
            result = this.UpdateStatus0(cdsTranH, cdsTranB, tbNo);
            if (result) {
                // The logistics fee update runs inside the same transaction, so it is committed
                // together with the status change, and only when the logistics quote menu is
                // enabled.
                if (CusMenus.isOrderMenu(this, "FrmLogisticsQuote")) {
                    //物流费用更新
                    TradeServices.SvrLogisticsFeeDetail.updateLogisticsFee.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 0));
                }
                tx.commit();
            }
        }
        // When the output head carries DotSendQueue, the method returns straight after the commit
        // and sends no follow-up queue messages, plugin sync or cost-price job.
        if (dataOut().head().getBoolean("DotSendQueue")) {
            return result;
        }
        // The Plugin_SearchU9 sync receives the Status_ value the caller put in the input head,
        // not the status written to the document.
        Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
        if (pluginsOne.isPresent()) {
            pluginsOne.get().syncToU9(this, tbNo, dataIn().head().getInt("Status_"));
        }
        // UpdateStatus0 leaves createType and PayAmount_ in the output head; they decide which
        // cancel queue gets the output head.
        DataRow headOut = dataOut().head();
        CreateBillEnum createBillEnum = headOut.getEnum("createType", CreateBillEnum.class);
        double payAmount = headOut.getDouble("PayAmount_");

        // 非手动建立或有收款金额时需要删除财务单据
        if (!(createBillEnum == CreateBillEnum.手动建立 && payAmount == 0)) {
            // 手动建立且有收款则删除应收
            if (createBillEnum == CreateBillEnum.手动建立 && payAmount != 0) {
                // Each cancel queue receives the whole output head. In it, TBNo_ is the bill
                // number and SrcNo_ is the sales document number.
                QueueCancelAR queueCancelAR = SpringBean.get(QueueCancelAR.class);
                queueCancelAR.append(this, headOut);
                // 非手动建立
            } else if (createBillEnum != CreateBillEnum.历史结转) {
                QueueCancelCR queueCancelCR = SpringBean.get(QueueCancelCR.class);
                queueCancelCR.append(this, headOut);
            } else {
                QueueCancelHistoryCR queueCancelHistoryCR = SpringBean.get(QueueCancelHistoryCR.class);
                queueCancelHistoryCR.append(this, headOut);
            }
        }

        // 比较修改前后未完成的订单，确认订单状态是否改变
        if (!Utils.isEmpty(list)) {
            // 再次取得出货数量更新后的 aOrdB
            SqlQuery aOrdB = EntityMany.open(this, OrdBodyEntity.class, (Consumer<SqlWhere>) where -> where.in("TBNo_", list)
                    .eq("Finish_", 0).gt("Num_-OutNum_", 0)).dataSet();

            QueueChangeOrd queue = SpringBean.get(QueueChangeOrd.class);
            list.forEach(item -> {
                // 修改前订单未完成，或修改后仍已完成，不处理
                if (bOrdB.locate("TBNo_", item) || !aOrdB.locate("TBNo_", item)) {
                    return;
                }
                //修改订单已出货数量
                queue.appendToLocal(this, new ChangeOrdEntity().setNum(1d));
            });
        }

        // 成本价
        CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
        // Cost price is recalculated only under the moving weighted average method, queued as
        // CostPriceData with 0 here; the confirm path queues 1.
        if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
            CostPriceData data = new CostPriceData(tbNo, 0);
            QueueCostPrice queuePrice = SpringBean.get(QueueCostPrice.class);
            queuePrice.appendToLocal(this, data);
        }
        return result;
    }

    /**
     * 更改为审核状态
     * <p>
     * 销售即确认收入时使用队列生成CR，否则有收款金额时生成应收
     *
     * @return 是否成功
     * @throws DataException cre
     */
    public boolean updateStatus1() throws DataException {
        // updateStatus1 confirms the document through comeIntoForce, then sends the per-document
        // follow-up queues with isBatchSend false, so the Plugin_SearchU9 sync runs for this
        // single document.
        DitengCommon.mrNotFinishLock(this);
        DataRow head = dataIn().head();
        String tbNo = head.getString("TBNo_");

        DataSet dataOut = comeIntoForce();
        afterSendQueue(dataOut, tbNo, false);
        // The return value is the "result" flag that comeIntoForce wrote into the process output
        // head.
        return dataOut.head().getBoolean("result");
    }

    /**
     * 单号生效
     *
     * @return dataSet
     */
    private DataSet comeIntoForce() throws DataException {
        // comeIntoForce runs TranBCProcess.updateFinal under a Redis lock keyed by company and
        // document number, inside a transaction. It returns the process output with "result"
        // added. updateStatus1 and checkBCUpdateStatus1 both use it.
        DataRow head = dataIn().head();
        String tbNo = head.getString("TBNo_");

        boolean result = false;
        DataSet dataOut;
        // The lock key joins company and document number with a dot, so different documents of one
        // company, or the same number in different companies, never wait on each other.
        String key = String.join(".", this.getCorpNo(), tbNo);
        // Resources close in reverse order: the transaction closes first, then the lock is
        // released, so no other caller can start confirming the same document before this
        // transaction has ended.
        try (Locker locker = new Locker(TranBCProcess.class.getSimpleName(), key);
             Transaction tx = new Transaction(this)) {
            // The lock is requested under the name "updateStatus1" with a limit of 7000. If it
            // cannot be obtained, the method throws DataQueryException carrying the document
            // number, and nothing is written.
            if (!locker.requestLock("updateStatus1", 7000)) {
                throw new DataQueryException(Lang.as("%s \u751f\u6548\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"), tbNo);
            }
            // isOtherSrc is copied into the process input because the process is a separate bean
            // with its own dataIn. The cloud-warehouse path through changeStock sets this flag.
            TranBCProcess obj = Application.getBean(this, TranBCProcess.class);
            obj.dataIn().head()
                    .setValue("isOtherSrc", dataIn().head().getBoolean("isOtherSrc"));
            // Commit happens only on a true result. On false, the process output is still
            // returned, so its message and WorkFlow_ marker reach the caller.
            result = obj.updateFinal(tbNo);
            if (result) {
                tx.commit();
            }
            dataOut = obj.dataOut();
        }
        // A WorkFlow_ value in the process output means the document went into workflow approval.
        // It is mirrored to this service's output, and afterSendQueue sends nothing for such a
        // result.
        if (dataOut.head().hasValue("WorkFlow_")) {
            dataOut().head().setValue("WorkFlow_", true);
        }
        dataOut().setMessage(dataOut.message());

        // The "finalBC" notification is sent after the lock and transaction are closed, and
        // whatever the result was.
        MsgSubManageImpl msgSubManage = Application.getBean(this, MsgSubManageImpl.class);
        msgSubManage.setTbNo(tbNo).send("finalBC");
        dataOut.head().setValue("result", result);
        return dataOut;
    }

    /**
     * afterSendQueue runs after a successful commit. Depending on income recognition and payment
     * it queues receivable or bill creation, syncs to the plugin, marks fully shipped orders,
     * queues cost price and starts the sync to an entrusted stock company. It returns early at
     * several points; each early return skips all later steps.
     */
    private void afterSendQueue(DataSet dataOut, String tbNo, boolean isBatchSend) {
        DataRow row = dataOut.head();
        // Nothing is sent when confirmation failed, when the document went into workflow, or when
        // DotSendQueue is set.
        if (!row.getBoolean("result") || row.hasValue("WorkFlow_") || row.getBoolean("DotSendQueue")) {
            return;
        }
        // bool is true only when the customer's income rule is
        // RecognitionIncome.IncomeEnum.销售即确认收入.
        boolean bool = FinanceTools2
                .getIncome(this, row.getString("CusCode_"))
                == RecognitionIncome.IncomeEnum.销售即确认收入;
        // Decision: no recognition and no payment sends nothing; no recognition with payment
        // queues QueueCreateAR; recognition on sale queues QueueCreateCR whatever the payment.
        if (!bool && row.getDouble("PayAmount_") == 0) {
            // 不识别收入 且 没有付款金额
        } else if (!bool && row.getDouble("PayAmount_") != 0) {
            // 不识别收入 且 付款金额不为零
            QueueCreateAR queueCreateAR = SpringBean.get(QueueCreateAR.class);
            queueCreateAR.append(this, row);
        } else {
            // 其他
            QueueCreateCR queueCreateCR = SpringBean.get(QueueCreateCR.class);
            queueCreateCR.append(this, row);
        }
        // In batch mode the caller syncs all documents at once with batchSyncToU9, so the
        // single-document sync is skipped here.
        if (!isBatchSend) {
            Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9(this, tbNo, dataIn().head().getInt("Status_"));
            }
        }

        // 设定订单状态
        EntityOne<Tranb1hEntity> oneH = EntityOne.open(this, Tranb1hEntity.class, tbNo);
        // If the head cannot be found, the order, cost-price and entrust steps below are all
        // skipped.
        if (oneH.isEmpty()) {
            return;
        }
        // 记录该销售单关联的订单单号
        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", getCorpNo());
        bq.byField("TBNo_", tbNo);
        bq.add("select OrdNo_ from %s", "TranB1B");
        MysqlQuery query = bq.open();
        // A document without lines returns here, which also skips cost price and the entrust sync.
        if (query.eof()) {
            return;
        }
        // Lines sold without a sales order have an empty OrdNo_ and close no order.
        List<String> list = query.records().stream().map(item -> item.getString("OrdNo_"))
                .filter(ordNo -> !Utils.isEmpty(ordNo)).distinct().toList();
        // 取得出货数量更新后仍未完成的订单单身
        EntityMany<OrdBodyEntity> ordB = EntityMany.open(this, OrdBodyEntity.class, (Consumer<SqlWhere>) where -> where.in("TBNo_", list)
                .eq("Finish_", 0).gt("Num_-OutNum_", 0));
        QueueChangeOrd queue = SpringBean.get(QueueChangeOrd.class);
        // Every order with no open line left adds one ChangeOrdEntity with number -1.
        list.forEach(item -> {
            // 订单已无未完成的单身时，修改订单已出货数量
            if (!ordB.dataSet().locate("TBNo_", item)) {
                queue.appendToLocal(this, new ChangeOrdEntity().setNum(-1d));
            }
        });
        // 成本价
        CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
        // Same cost-price rule as in updateStatus0, but queued with 1.
        if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
            CostPriceData data = new CostPriceData(tbNo, 1);
            QueueCostPrice queuePrice = SpringBean.get(QueueCostPrice.class);
            queuePrice.appendToLocal(this, data);
        }

        // 客户设有库存委托帐套时，同步生成进货单
        String cusCode = row.getString("CusCode_");
        Optional<CusInfoEntity> cus = EntityQuery.findOne(this, CusInfoEntity.class, cusCode);
        // The purchase-side sync runs only for customers whose StockEntrustCorpNo_ is filled.
        if (cus.isPresent() && Utils.isNotEmpty(cus.get().getStockEntrustCorpNo_())) {
            ApiMenuSyncSet svr = CspServer.target(ApiMenuSyncSet.class);
            DataSet syncList = svr.getSyncList(this, TFrmCusInfo.class.getSimpleName());
            // An empty sync list means there are no targets, so no message group is created.
            if (syncList.eof()) {
                return;
            }
            QueueSyncBCToAB queueBCToAB = SpringBean.get(QueueSyncBCToAB.class);
            MessageGroup group = new MessageGroup(this, Lang.as("\u9500\u552e\u5355\u540c\u6b65\u8fdb\u8d27\u5355"));
            // Each sync target becomes one QueueSyncBCToAB item carrying the document number and
            // that target's token, sync code, company and user. next() is called after each added
            // item, and start() launches the whole group.
            while (syncList.fetch()) {
                DataRow json = new DataRow();
                json.setValue("TBNo_", tbNo);
                json.setValue("token", syncList.getString("sync_token_"));
                json.setValue("sync_code_", syncList.getString("sync_code_"));
                json.setValue("corp_no_", syncList.getString("corp_no_"));
                json.setValue("user_code_", syncList.getString("sync_user_"));
                group.addItem(new QueueItem(queueBCToAB, json.json()));
                group.next();
            }
            group.start();
        }
    }

    /**
     * 更改为作废状态
     *
     * @return bool
     * @throws DataException dataException
     */
    public boolean updateStatus3() throws DataException {
        // updateStatus3 voids a draft: it wraps UpdateStatus3 in a transaction and commits only on
        // a true result. Unlike updateStatus0, it queues no follow-up work.
        boolean result = false;
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        try (Transaction tx = new Transaction(this)) {
            DataRow head = dataIn().head();
            String tbNo = head.getString("TBNo_");
            result = this.UpdateStatus3(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }
        return result;
    }

    /**
     * download returns a document for editing: the head with customer, receiver, carrier and user
     * names, and the lines with their order progress, derived quantities, weight and optionally
     * live stock and part images.
     */
    public boolean download() throws TBNoNotFindException, DataException {
        DataRow head = dataIn().head();
        String tbNo = head.getString("TBNo_");
        // An empty number is rejected before any query runs.
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("\u5355\u53f7\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u5355\u636e\uff01"));
        }
        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", this.getCorpNo());
        bq.byField("TBNo_", tbNo);
        bq.add("select * from %s", "TranB1H");
        MysqlQuery cdsBCH = bq.open();
        // A document number with no head row throws DataQueryException.
        if (cdsBCH.eof()) {
            throw new DataQueryException(Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a%s"), tbNo);
        }
        dataOut().head().copyValues(cdsBCH.current());
        //获取客户简称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Short names for customer, receiver and collecting company all come from one cached
        // customer lookup; getOrDefault supplies the fallback when a code has no cached record.
        dataOut().head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsBCH.getString("CusCode_")));
        dataOut().head().setValue("RecName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsBCH.getString("RecCode_")));
        dataOut().head().setValue("FastName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsBCH.getString("FastCorpNo_")));
        if (dataOut().head().hasValue("RDCode_")) {
            BatchCache<ReceiveDispatchEntity> findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
            dataOut().head().setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_, dataOut().head().getString("RDCode_")));
        }
        // 指定帐套额外返回 DraftAmount
        if ("212025".equals(getCorpNo())) {
            dataOut().head().setValue("DraftAmount", getTotalDraftAmount(cdsBCH.getString("CusCode_"), tbNo));
        }

        // 业务员名称
        String salesCode = cdsBCH.getString("SalesCode_");
        dataOut().head().setValue("SalesName_", userList.getName(salesCode));

        String appUser = cdsBCH.getString("AppUser_");
        dataOut().head().setValue("AppName", userList.getName(appUser));

        String updateUser = cdsBCH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));

        // The line query inner-joins PartInfo, so a line whose part code has no PartInfo row is
        // not returned. The left join to OrdB adds shipped quantity OutNum_ and NotFNum = Num_ -
        // OutNum_ of the linked order line, or nulls when a line has no order.
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.UID_,b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,b.CusPart_,b.Desc_,b.Spec_,b.Num_,b.SpareNum_,");
        f.add("b.GoodUP_,b.Discount_,b.Integral_,b.OriUP_,b.OriAmount_,b.CostUP_,b.Remark_,b.OrdNo_,b.OrdIt_,b.Unit_,");
        f.add("b.CusBDNo_,b.CusBDIt_,b.Final_,b.CWCode_,b.Unit1_,b.Rate1_,b.Num1_,b.SPNo_,b.Profit_,b.ManageNo_,");
        f.add("b.OldPartCode_,b.AGNum_,b.UpdateKey_,b.BoxOriUP_,b.BoxOriAmount_,ob.OutNum_,ob.Num_-ob.OutNum_ as NotFNum,ob.SpareOut_,b.CurStock_,");
        f.add("b.UPControl_,pi.ReadmeUrl_,pi.Weight_,pi.Volume_,pi.EnDesc_,pi.EnSpec_,pi.DefaultCW_,b.SalesScale_");
        f.add("from %s b", "TranB1B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("left join %s ob on ob.CorpNo_='%s' and ob.CorpNo_=b.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB", this.getCorpNo());
        f.setOrderText("order by b.It_");
        MysqlQuery cdsBCB = f.open();

        // IsFree_ is declared before the lines are appended, so the column exists even when the
        // document has no lines.
        dataOut().fields().add("IsFree_");
        dataOut().appendDataSet(cdsBCB);
        // A request that asks for sorting (SetSort) is refused when anti-counterfeit scanning is
        // enabled and any partsecurity row already points at this document, because reordering
        // lines would break the stored line references.
        if (head.hasValue("SetSort") && CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            MysqlQuery ds = getRecords(tbNo);
            //判断此单据是否有进行防伪码扫描，若有则不允许排序
            if (!ds.eof()) {
                throw new DataValidateException(Lang.as("\u6b64\u5355\u5df2\u6709\u8fdb\u884c\u9632\u4f2a\u7801\u626b\u63cf\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u6392\u5e8f\u64cd\u4f5c\uff01"));
            }
        }

        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        if (showPartImage) {
            // Images are loaded once for the distinct part codes of all output lines, and only
            // when the company shows part images.
            List<String> partCodes = dataOut().records().stream()
                    .map(item -> item.getString("PartCode_")).distinct()
                    .toList();
            partImage = new PartInfoImage(this, partCodes);
        }
        BatchCache<StockCWListEntity> cwList = EntityQuery.findBatch(this, StockCWListEntity.class);
        dataOut().first();
        while (dataOut().fetch()) {
            // A missing package quantity is derived from the base quantity, rounded to three
            // decimals: Num_=10 with Rate1_=3 gives Num1_=3.333. Lines with Rate1_ 0 keep Num1_ as
            // stored.
            if (dataOut().getDouble("Num1_") == 0 && dataOut().getDouble("Rate1_") != 0) {
                dataOut().setValue("Num1_", Utils.roundTo(dataOut().getDouble("Num_") / dataOut().getDouble("Rate1_"), -3));
            }
            // A line is flagged as a gift when any spare quantity is present.
            dataOut().setValue("IsFree_", dataOut().getDouble("SpareNum_") > 0);
            // NumWeight is the line weight: Num_=4 with unit Weight_=2.5 gives 10.
            dataOut().setValue("NumWeight", dataOut().getDouble("Num_") * dataOut().getDouble("Weight_"));
            dataOut().setValue("CWRemark", cwList.getOrDefault(StockCWListEntity::getRemark_, dataOut().getString("CWCode_")));
            //（草稿状态或指定帐套）且 不是另一指定帐套时需要直接获取库存
            if ((cdsBCH.getInt("Status_") == 0 || "194005".equals(getCorpNo()))
                    && !"212025".equals(getCorpNo())) {
                dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, dataOut().getString("PartCode_"), dataOut().getString("CWCode_")));
            }
            if (partImage != null) {
                dataOut().setValue("ImgUrl_", partImage.getPartImage(dataOut().getString("PartCode_")));
            }
        }
        return true;
    }

    /**
     * 合并打印：the sales tbNos (separated by commas) of one customer as one document, the head of the first
     * with the numbers and the total of all, the lines of all merged by product, price and gift.
     */
    public boolean searchMergePrintData() throws DataException {
        // tbNos arrives as a comma-separated list; heads are read in date and number order, so the
        // earliest document supplies the copied head.
        String[] tbNos = dataIn().head().getString("tbNos").split(",");
        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", getCorpNo());
        bq.byRange("TBNo_", tbNos);
        bq.add("select * from %s", "TranB1H");
        bq.setOrderText("order by TBDate_,TBNo_");
        MysqlQuery cdsBCH = bq.openReadonly();
        // When none of the numbers is found, the call stops with a validation message.
        DataValidateException.stopRun(Lang.as("请选择要合并打印的销售单！"), cdsBCH.eof());
        // The first head's customer is the reference; any later head with another customer stops
        // the whole merge.
        String cusCode = cdsBCH.getString("CusCode_");
        List<String> found = new ArrayList<>();
        double total = 0;
        cdsBCH.first();
        while (cdsBCH.fetch()) {
            DataValidateException.stopRun(Lang.as("合并打印的销售单必须为同一客户！"), !cusCode.equals(cdsBCH.getString("CusCode_")));
            found.add(cdsBCH.getString("TBNo_"));
            // found keeps the numbers in date order and total sums their amounts: documents worth
            // 100 and 50 give TOriAmount_ 150 and TBNo_ "A,B" in that order.
            total += cdsBCH.getDouble("TOriAmount_");
        }
        cdsBCH.first();
        DataRow headOut = dataOut().head();
        headOut.copyValues(cdsBCH.current());
        headOut.setValue("TBNo_", String.join(",", found));
        headOut.setValue("TOriAmount_", total);
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        headOut.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        headOut.setValue("SalesName_", userList.getName(cdsBCH.getString("SalesCode_")));

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        // Lines are read only for the documents actually found, not for every number the caller
        // sent.
        f.byRange("b.TBNo_", found);
        f.add("select b.PartCode_,max(b.CusPart_) as CusPart_,max(b.Desc_) as Desc_,max(b.Spec_) as Spec_,max(b.Unit_) as Unit_,");
        f.add("sum(b.Num_) as Num_,sum(b.SpareNum_) as SpareNum_,b.OriUP_,max(b.GoodUP_) as GoodUP_,max(b.Discount_) as Discount_,");
        f.add("sum(b.OriAmount_) as OriAmount_,group_concat(distinct b.TBNo_) as BCNos_,min(b.TBNo_) as FirstNo_,min(b.It_) as FirstIt_");
        f.add("from %s b", "TranB1B");
        // Grouping by part, unit price and whether spare quantity is present keeps gift lines
        // apart from paid lines of the same part. Part P at price 5 with 3 units in one document
        // and 2 in another becomes one line with Num_ 5; a gift line of P stays separate.
        f.setGroup("group by b.PartCode_,b.OriUP_,b.SpareNum_>0");
        // Merged lines follow the position of their first occurrence (earliest document, then
        // lowest line number).
        f.setOrderText("order by FirstNo_,FirstIt_");
        dataOut().appendDataSet(f.openReadonly());
        dataOut().first();
        while (dataOut().fetch()) {
            // It_ is renumbered 1, 2, 3 … by row position, because the merged rows no longer have
            // one source line number.
            dataOut().setValue("It_", dataOut().recNo());
            dataOut().setValue("IsFree_", dataOut().getDouble("SpareNum_") > 0);
        }
        return true;
    }


    /**
     * Sums TOriAmount_ of the customer's draft documents (Status_ 0) dated from the first day of
     * the month three months back up to today, leaving out the document being viewed.
     */
    private double getTotalDraftAmount(String cusCode, String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(TOriAmount_) as DraftAmount from %s", "TranB1H");
        ds.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'",
                getCorpNo(), new FastDate().inc(Datetime.DateType.Month, -3).toMonthBof(), new FastDate().getDate());
        ds.add("and TBNo_<>'%s' and CusCode_='%s' and Status_=0", escapeSql(tbNo), escapeSql(cusCode));
        ds.openReadonly();
        return ds.getDouble("DraftAmount");
    }

    /**
     * Doubles backslashes first, then single quotes, so the value stays inside a quoted SQL
     * literal: a'b\c becomes a''b\\c. A null input stays null.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * OpenTranDetail loads one document's head and lines into the two given queries, clearing them
     * first so they can be reused. With AllowEof false, a missing head throws
     * TBNoNotFindException. Each line gets the current month's stock Stock_ through a left join to
     * StockNum on part and warehouse, null when no stock row exists.
     */
    public void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB1H", getCorpNo(), escapeSql(ATBNo));
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new TBNoNotFindException(ATBNo);
        String ym = new Datetime().getYearMonth();

        cdsTranB.clear();
        cdsTranB.add("select b.*,st.Stock_ from %s b ", "TranB1B");
        cdsTranB.add("left join %s st on st.CorpNo_='%s' and b.CorpNo_=st.CorpNo_ ", "StockNum", this.getCorpNo());
        cdsTranB.add("and b.PartCode_=st.PartCode_ and b.CWCode_=st.CWCode_ and st.YM_=%s ", ym);
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), escapeSql(ATBNo));
        cdsTranB.open();
    }

    /**
     * Appends the lines of the document named by BCNo_, in line order, with part price-control,
     * list price and box data for the report.
     */
    public boolean RptTranBC_AddRecord_cdsTranB() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,pi.UPControl_,");
        ds.add("b.Num_,b.SpareNum_,b.GoodUP_,b.Discount_,b.OriUP_,pi.ListUP_,b.OriAmount_,b.Remark_,pi.BoxNum_,pi.BoxUnit_");
        ds.add("from %s b", "TranB1B");
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        ds.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s' order by b.It_", getCorpNo(), escapeSql(headIn.getString("BCNo_")));
        ds.open();
        if (!ds.eof())
            dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Builds the print head for the document in BCNo_. The receiver falls back to the customer,
     * the bank display name comes from scmbank, and the phone falls back to mobile. str_ is the
     * payment summary. A missing document leaves the head empty and still returns true.
     */
    public boolean RptTranBC_AddRecord_cdsTranH() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsBank = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);

        cdsTmp.add("select TBDate_,TBNo_,CusCode_,RecCode_,ManageNo_,Remark_,FastMail_,PayType_,AppUser_,SalesCode_,TOriAmount_,CashAmount_,BankName_,BankAmount_,FastCorpNo_,FastAmount_ from %s where CorpNo_=N'%s' and TBNo_=N'%s'",
                "TranB1H", getCorpNo(), escapeSql(headIn.getString("BCNo_")));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            String BankName = cdsTmp.getString("BankName_");
            String RecCode = null;
            // An empty RecCode_ means the customer receives the goods, so the customer code is
            // used for the address lookup.
            if ("".equals(cdsTmp.getString("RecCode_")))
                RecCode = cdsTmp.getString("CusCode_");
            else
                RecCode = cdsTmp.getString("RecCode_");

            cdsBank.add("select AccountBank_ from %s ", "scmbank");
            cdsBank.add("where CorpNo_=N'%s' and Name_=N'%s'", getCorpNo(), escapeSql(BankName));
            cdsBank.open();
            String AccountBank;
            // When the bank name has no scmbank row, the name typed on the document is shown as it
            // is.
            if (cdsBank.eof())
                AccountBank = BankName;
            else
                AccountBank = cdsBank.getString("AccountBank_");

            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s ", "cusinfo");
            cdsAddr.add("where CorpNo_=N'%s' and Code_=N'%s'", getCorpNo(), escapeSql(RecCode));
            cdsAddr.open();

            this.dataOut().head().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            this.dataOut().head().setValue("TBNo_", cdsTmp.getString("TBNo_"));
            this.dataOut().head().setValue("CusCode_", cdsTmp.getString("CusCode_"));
            this.dataOut().head().setValue("RecCode_", RecCode);
            this.dataOut().head().setValue("RecName_", cdsAddr.getString("ShortName_"));
            this.dataOut().head().setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            this.dataOut().head().setValue("Remark_", cdsTmp.getString("Remark_"));
            this.dataOut().head().setValue("Contact_", cdsAddr.getString("Contact_"));
            this.dataOut().head().setValue("Address_", cdsAddr.getString("Address_"));
            if (!"".equals(cdsAddr.getString("Tel1_")))
                this.dataOut().head().setValue("Tel1_", cdsAddr.getString("Tel1_"));
            else
                this.dataOut().head().setValue("Tel1_", cdsAddr.getString("Mobile_"));

            this.dataOut().head().setValue("FastMail_", cdsTmp.getString("FastMail_"));
            String str = "";
            // Payment type 0 reports the whole TOriAmount_ as cash. Otherwise only a non-zero
            // CashAmount_ is reported, and a non-zero BankAmount_ is appended after it with the
            // bank display name. For example, type 1 with cash 100 and bank 50 gives two parts.
            if (cdsTmp.getInt("PayType_") == 0) {
                str = String.format(Lang.as("现金付款 %s 元,  "), Utils.formatFloat("#,##0.00", cdsTmp.getDouble("TOriAmount_")));
            } else {
                if (cdsTmp.getDouble("CashAmount_") != 0)
                    str = String.format(Lang.as("现金付款 %s 元, "), Utils.formatFloat("#,##0.00", cdsTmp.getDouble("CashAmount_")));
            }

            if (cdsTmp.getDouble("BankAmount_") != 0)
                str = str + String.format(Lang.as("%s支付 %s 元, "), AccountBank, Utils.formatFloat("#,##0.00", cdsTmp.getDouble("BankAmount_")));
            this.dataOut().head().setValue("str_", str);
            this.dataOut().head().setValue("AppUser_", cdsTmp.getString("AppUser_"));
            this.dataOut().head().setValue("SalesCode_", cdsTmp.getString("SalesCode_"));
        }
        return true;
    }

    /**
     * append checks the insert right on the wholesale sales permission. Without it, the call fails
     * with a message instead of throwing; with it, the save goes to a TranBCSave bean prepared
     * with this service.
     */
    public boolean append() throws DataException {
        if (!SecurityPolice.check(this, "sell.stock.out.wholesale", "insert"))
            return fail(Lang.as("权限不足，您没有销售单新增权限"));
        TranBCSave obj = Application.getBean(this, TranBCSave.class);
        obj.ready(this);
        return obj.append();
    }

    /**
     * modify does the same as append but checks the update right and calls TranBCSave.modify.
     */
    public boolean modify() throws DataException {
        if (!SecurityPolice.check(this, "sell.stock.out.wholesale", "update"))
            return fail(Lang.as("权限不足，您没有销售单修改权限"));
        TranBCSave obj = Application.getBean(this, TranBCSave.class);
        obj.ready(this);
        return obj.modify();
    }

    /**
     * setLogistics updates the carrier, tracking number and delivery address of a document in any
     * non-void status. It writes a history line listing what changed, saves the data to the order
     * extension, and may confirm delivery to the mall service and queue a freight-fee
     * recalculation.
     */
    public boolean setLogistics() throws TBNoNotFindException, DataValidateException, ServiceExecuteException {
        final DataRow headIn = dataIn().head();

        // The carrier name is limited to 30 characters before any database work.
        DataValidateException.stopRun(Lang.as("物流公司输入过长，请控制在30个字符以内"), headIn.hasValue("Logistics_")
                && headIn.getString("Logistics_").length() > 30);

        try (Transaction tx = new Transaction(this)) {
            String tbNo = headIn.getString("TBNo_");
            // 修改物流信息
            String logistics = headIn.getString("Logistics_");
            String fastMail = headIn.getString("FastMail_");

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

            int status = cdsTranH.getInt("Status_");
            // Only void documents (Status_ -1) are refused; drafts and confirmed documents can
            // both be changed.
            DataValidateException.stopRun(Lang.as("作废状态不允许修改物流信息"), status == -1);

            String content = "";
            cdsTranH.edit();
            cdsTranH.setValue("Logistics_", logistics);
            cdsTranH.setValue("FastMail_", fastMail);
            cdsTranH.setValue("FreightWay_", headIn.getString("FreightWay_"));

            // Each changed contact, phone and area adds a "from [old] to new" fragment to content,
            // which is appended to the history line.
            if (!cdsTranH.getString("Contact_").equals(headIn.getString("Contact_")))
                content = String.format(Lang.as("收货人由[%s]变更为%s，"), cdsTranH.getString("Contact_"), headIn.getString("Contact_"));
            cdsTranH.setValue("Contact_", headIn.getString("Contact_"));

            if (!cdsTranH.getString("Tel_").equals(headIn.getString("Tel_")))
                content += String.format(Lang.as("收货电话由[%s]变更为%s，"), cdsTranH.getString("Tel_"), headIn.getString("Tel_"));
            cdsTranH.setValue("Tel_", headIn.getString("Tel_"));
            cdsTranH.setValue("BehalfReason_", headIn.getString("BehalfReason_"));
            cdsTranH.setValue("FareSettle_", headIn.getInt("FareSettle_"));
            cdsTranH.setValue("FareReason_", headIn.getInt("FareReason_"));
            cdsTranH.setValue("BehalfIdentity_", headIn.getInt("BehalfIdentity_"));
            cdsTranH.setValue("BehalfShop_", headIn.getString("BehalfShop_"));

            // 地址修改
            String address = "";
            // Province to town (Area1_–Area4_) are taken only when present and not one of the two
            // placeholder texts; accepted values are concatenated into address.
            if (headIn.hasValue("Area1_")
                    && !Lang.as("请选择").equals(headIn.getString("Area1_"))
                    && !Lang.as("(无)").equals(headIn.getString("Area1_"))) {
                if (!cdsTranH.getString("Area1_").equals(headIn.getString("Area1_")))
                    content += String.format(Lang.as("省由[%s]变更为%s，"), cdsTranH.getString("Area1_"), headIn.getString("Area1_"));
                cdsTranH.setValue("Area1_", headIn.getString("Area1_"));
                address = headIn.getString("Area1_");
            }
            if (headIn.hasValue("Area2_")
                    && !Lang.as("请选择").equals(headIn.getString("Area2_"))
                    && !Lang.as("(无)").equals(headIn.getString("Area2_"))) {
                if (!cdsTranH.getString("Area2_").equals(headIn.getString("Area2_")))
                    content += String.format(Lang.as("市由[%s]变更为%s，"), cdsTranH.getString("Area2_"), headIn.getString("Area2_"));
                cdsTranH.setValue("Area2_", headIn.getString("Area2_"));
                address += headIn.getString("Area2_");
            }
            if (headIn.hasValue("Area3_")
                    && !Lang.as("请选择").equals(headIn.getString("Area3_"))
                    && !Lang.as("(无)").equals(headIn.getString("Area3_"))) {
                if (!cdsTranH.getString("Area3_").equals(headIn.getString("Area3_")))
                    content += String.format(Lang.as("县由[%s]变更为%s，"), cdsTranH.getString("Area3_"), headIn.getString("Area3_"));
                cdsTranH.setValue("Area3_", headIn.getString("Area3_"));
                address += headIn.getString("Area3_");
            }
            if (headIn.hasValue("Area4_")
                    && !Lang.as("请选择").equals(headIn.getString("Area4_"))
                    && !Lang.as("(无)").equals(headIn.getString("Area4_"))) {
                if (!cdsTranH.getString("Area4_").equals(headIn.getString("Area4_")))
                    content += String.format(Lang.as("镇由[%s]变更为%s，"), cdsTranH.getString("Area4_"), headIn.getString("Area4_"));
                cdsTranH.setValue("Area4_", headIn.getString("Area4_"));
                address += headIn.getString("Area4_");
            }
            // The detailed address Area5_ is accepted whenever it is present and is appended last.
            if (headIn.hasValue("Area5_")) {
                if (!cdsTranH.getString("Area5_").equals(headIn.getString("Area5_")))
                    content += String.format(Lang.as("详细地址由[%s]变更为%s，"), cdsTranH.getString("Area5_"), headIn.getString("Area5_"));
                cdsTranH.setValue("Area5_", headIn.getString("Area5_"));
                address += headIn.getString("Area5_");
            }
            // An explicit Address_ wins. Otherwise the concatenated areas become the address, for
            // example province "P", city "C" and detail "D" give "PCD".
            if (headIn.hasValue("Address_")) {
                if (!cdsTranH.getString("Address_").equals(headIn.getString("Address_")))
                    content += String.format(Lang.as("地址由[%s]变更为%s，"), cdsTranH.getString("Address_"), headIn.getString("Address_"));
                cdsTranH.setValue("Address_", headIn.getString("Address_"));
            } else
                cdsTranH.setValue("Address_", address);
            cdsTranH.post();

            String strTmp = String.format(Lang.as("%s 修改了销售单 %s 物流信息"), getUserCode(), tbNo);
            if (!Utils.isEmpty(content))
                strTmp += "，" + content;
            HistoryLevel.Year1.append(this, strTmp);

            // 保存至订单扩展表
            TranBCSave obj = Application.getBean(this, TranBCSave.class);
            obj.ready(this);
            // The same logistics data is saved to the order extension through TranBCSave, inside
            // this transaction.
            obj.setLogisticsToDE(cdsTranH, cdsTranB);

            String manageNo = cdsTranH.getString("ManageNo_");
            // Documents whose ManageNo_ starts with "OC" have their tracking data pushed to the
            // mall delivery confirmation when a tracking number is given. A failure there throws
            // and the transaction is not committed.
            if (manageNo.startsWith("OC")) {
                if (!"".equals(fastMail)) {
                    // 修改第三方物流接口
                    DataRow qmHeadIn = new DataRow();
                    qmHeadIn.setValue("tbNo", manageNo);
                    qmHeadIn.setValue("logisticsName", logistics);
                    qmHeadIn.setValue("fastMail", fastMail);
                    MallServices.SvrQimenDeliveryConfirm.execute.callLocal(this, qmHeadIn).isOkElseThrow();
                }
            }

            // 运费自动计算
            if (status == 1 && CusMenus.isOrderMenu(this, "FrmLogisticsQuote")
                    && !Utils.isEmpty(logistics)) {
                var svr = new AsyncServiceData(this);
                svr.setService(TradeServices.SvrLogisticsFeeDetail.updateLogisticsFee);
                svr.dataIn().head().setValue("TBNo_", tbNo);
                svr.dataIn().head().setValue("Status_", 1);
                svr.setSubject(Lang.as("运费明细计算") + tbNo);
                SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
            }
            tx.commit();
            return true;
        }
    }

    /**
     * batchfinish0 moves every SBNo_ in the input to the 备货中 scan status in one transaction; one
     * failure stops the whole batch.
     */
    public boolean batchfinish0() throws CusNotFindException, ServiceExecuteException, DataException {
        try (Transaction tx = new Transaction(this)) {
            TranSNProcess obj = new TranSNProcess(this);
            this.dataIn().first();
            while (!this.dataIn().eof()) {
                String snNo = this.dataIn().getString("SBNo_");
                obj.process(snNo, ScanStatus.备货中);
                this.dataIn().next();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * batchfinish closes normally only the documents that pass checkDetail, and sends
     * "normalFinishSN" for each of them; documents that fail the check are skipped without error.
     */
    public boolean batchfinish() throws CusNotFindException, ServiceExecuteException, DataException { // 一括结案
        try (Transaction tx = new Transaction(this)) {
            TranSNProcess obj = new TranSNProcess(this);
            this.dataIn().first();
            while (!this.dataIn().eof()) {
                String snNo = this.dataIn().getString("SBNo_");
                if (obj.checkDetail(snNo)) {
                    obj.process(snNo, ScanStatus.备货结案);

                    MsgSubManageImpl msgSubManage = Application.getBean(this, MsgSubManageImpl.class);
                    msgSubManage
                            .setTbNo(snNo)
                            .send("normalFinishSN");
                }
                this.dataIn().next();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * batchfinish2 force-closes every listed document without checkDetail and sends
     * "forceFinishSN" for each.
     */
    public boolean batchfinish2() throws CusNotFindException, ServiceExecuteException, DataException { // 强制结案
        try (Transaction tx = new Transaction(this)) {
            TranSNProcess obj = new TranSNProcess(this);
            this.dataIn().first();
            while (!this.dataIn().eof()) {
                String snNo = this.dataIn().getString("SBNo_");
                obj.process(snNo, ScanStatus.备货结案);

                MsgSubManageImpl msgSubManage = Application.getBean(this, MsgSubManageImpl.class);
                msgSubManage
                        .setTbNo(snNo)
                        .send("forceFinishSN");
                this.dataIn().next();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * noscan_detail compares shipped quantities with scanned quantities per part for one scan
     * document (SBNo_). It outputs the parts never scanned and the parts whose scanned total
     * differs from the shipped total.
     */
    public boolean noscan_detail() {
        DataRow headIn = this.dataIn().head();
        // 在途销售单单号
        String SBNo = headIn.getString("SBNo_");
        String sbNoText = escapeSqlText(SBNo);
        //开始处理数据
        MysqlQuery cdsSrc = new MysqlQuery(this);
        MysqlQuery cdsTag = new MysqlQuery(this);
        MysqlQuery cdsPart = new MysqlQuery(this);
        // Shipped totals per part come from lines with UPControl_ > -1 of every sales document
        // attached to this scan number.
        cdsSrc.add("select b.PartCode_,sum(b.Num_) as TNum from %s h"
                + " inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where h.CorpNo_=N'%s' and h.SBNo_=N'%s' and b.UPControl_>-1"
                + " group by b.PartCode_ order by 1", "TranB1H", "TranB1B", getCorpNo(),
                sbNoText);
        cdsSrc.open();

        // 查找出已扫描过的库存数，含件号、数量
        cdsTag.add("select PartCode_,sum(Num_) as TNum from %s"
                + " where CorpNo_=N'%s' and SBNo_=N'%s' group by PartCode_ order by 1", "ScanBCB",
                getCorpNo(), sbNoText);
        cdsTag.open();

        // 查找商品相关信息
        cdsPart.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.CWCode_ from %s pi"
                + " where pi.Code_ in (select distinct b.PartCode_ from %s h"
                + " inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where h.CorpNo_='%s' and h.SBNo_='%s' and b.UPControl_>-1)"
                + " and pi.CorpNo_=N'%s' order by 1", "PartInfo", "TranB1H", "TranB1B", getCorpNo(), sbNoText, getCorpNo());
        cdsPart.open();
        //逐一对比，找出差异性并返回
        cdsSrc.first();
        while (!cdsSrc.eof()) {
            // A part with no scan row is output with OutNum_ 0 and the whole quantity outstanding;
            // a part missing from PartInfo is left out.
            if (!cdsTag.locate("PartCode_", cdsSrc.getString("PartCode_"))) {
                if (cdsPart.locate("Code_", cdsSrc.getString("PartCode_"))) {
                    this.dataOut().append();
                    this.dataOut().setValue("TBNo_", SBNo);
                    this.dataOut().setValue("PartCode_", cdsSrc.getString("PartCode_"));
                    this.dataOut().setValue("Desc_", cdsPart.getString("Desc_"));
                    this.dataOut().setValue("Spec_", cdsPart.getString("Spec_"));
                    this.dataOut().setValue("CWCode_", cdsPart.getString("CWCode_"));
                    this.dataOut().setValue("Num_", cdsSrc.getDouble("TNum"));
                    this.dataOut().setValue("OutNum_", 0.0);
                    this.dataOut().setValue("NoNum_", cdsSrc.getDouble("TNum"));
                }
            } else if (cdsSrc.getDouble("TNum") != cdsTag.getDouble("TNum")
                    && cdsPart.locate("Code_", cdsSrc.getString("PartCode_"))) {
                this.dataOut().append();
                this.dataOut().setValue("TBNo_", SBNo);
                this.dataOut().setValue("PartCode_", cdsSrc.getString("PartCode_"));
                this.dataOut().setValue("Desc_", cdsPart.getString("Desc_"));
                this.dataOut().setValue("Spec_", cdsPart.getString("Spec_"));
                this.dataOut().setValue("CWCode_", cdsPart.getString("CWCode_"));
                this.dataOut().setValue("Num_", cdsSrc.getDouble("TNum"));
                this.dataOut().setValue("OutNum_", cdsTag.getDouble("TNum"));
                this.dataOut().setValue("NoNum_", this.dataOut().getDouble("Num_") - this.dataOut().getDouble("OutNum_"));
            }
            cdsSrc.next();
        }
        return true;
    }

    /**
     * Same escaping as escapeSql, except that null becomes an empty string.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 在途单据查询
    @Override
    public DataSet search(IHandle handle, DataSet dataIn) throws ServiceExecuteException {
        // search lists sales document heads for the query page. It applies the optional filters,
        // the visibility rule, the hide-history cut-off and the record cap, then adds customer,
        // receiver and user names, masks addresses for one account and attaches workflow audit
        // notes.
        DataRow headIn = dataIn.head();
        BuildQuery f = new BuildQuery(this);
        f.byField("bh.CorpNo_", this.getCorpNo());
        f.byField("bh.TB_", TBType.BC.name());

        if (headIn.hasValue("TBDate_From"))
            f.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        if (headIn.hasValue("CusCode_")) {
            f.byField("bh.CusCode_", headIn.getString("CusCode_"));
        }

        if (headIn.hasValue("RecCode_")) {
            f.byField("bh.RecCode_", headIn.getString("RecCode_"));
        }

        if (headIn.hasValue("ERPControl_")) {
            f.byField("bh.ERPControl_", headIn.getInt("ERPControl_"));
        }

        if (headIn.hasValue("WHCode_")) {
            f.byField("bh.WHCode_", headIn.getString("WHCode_"));
        }

        if (headIn.hasValue("SalesCode_")) {
            f.byField("bh.SalesCode_", headIn.getString("SalesCode_"));
        }

        if (headIn.hasValue("AppUser_")) {
            f.byField("bh.AppUser_", headIn.getString("AppUser_"));
        }

        // Without the show-all-customers option, a user sees only documents they created or sell.
        // With the show-all-business option, they also see documents of customers assigned to them
        // in CusSales.
        if (!ShowAllCus.isOn(this)) {
            if (ShowAllBusiness.isOn(this)) {
                f.byParam(String.format("exists(select CusCode_ from %s where CorpNo_='%s'" +
                                " and CusCode_=bh.CusCode_ and SalesCode_='%s') or (bh.AppUser_='%s' or bh.SalesCode_='%s')",
                        "CusSales", this.getCorpNo(), this.getUserCode(), this.getUserCode(), this.getUserCode()));
            } else {
                f.byParam(String.format("(bh.SalesCode_=N'%s') or (bh.AppUser_=N'%s')", this.getUserCode(),
                        this.getUserCode()));
            }
        }

        if (headIn.hasValue("UpdateUser_")) {
            f.byField("bh.UpdateUser_", headIn.getString("UpdateUser_"));
        }

        if (headIn.hasValue("TBNo_")) {
            f.byField("bh.TBNo_", headIn.getString("TBNo_"));
        }

        if (headIn.hasValue("ScanStatus_")) {
            if (headIn.getInt("ScanStatus_") > -1) {
                f.byField("bh.ScanStatus_", headIn.getInt("ScanStatus_"));
            }
        }

        if (headIn.hasValue("OrdNo_")) {
            String ordNo = headIn.getString("OrdNo_");
            // An OrdNo_ starting with the OD type prefix filters on the linked order; any other
            // text is used as a search over line part code, description and specification.
            if (ordNo.startsWith(TBType.OD.name())) {
                f.byField("bb.OrdNo_", ordNo);
            } else {
                f.byLink(new String[]{"bb.PartCode_", "bb.Desc_", "bb.Spec_"}, ordNo);
            }
        }

        if (headIn.hasValue("IncludeSpare")) {
            f.byParam("bb.SpareNum_ > 0");
        }
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"bh.CusCode_", "bh.Remark_", "bh.ManageNo_", "bh.PayRemark_", "bh.Logistics_",
                            "bh.FastMail_", "bh.FreightWay_"},
                    headIn.getString("SearchText_"));

        if (headIn.hasValue("PayType_")) {
            f.byField("bh.PayType_", headIn.getInt("PayType_"));//付款方式
        }

        // Status_ above -2 filters exactly; -2 or lower means every non-void document (Status_ >
        // -1).
        if (headIn.hasValue("Status_")) {
            int status = headIn.getInt("Status_");
            if (status > -2) {
                f.byField("bh.Status_", status);
            } else {
                f.byParam("bh.Status_>-1");
            }
        }

        if (headIn.hasValue("NoPay_")) {
            // NoPay_, CashAmount_, FastAmount_ and BankAmount_ are selector codes here, not
            // amounts: 0, 1, 2 and 3 each switch on one payment filter, and any other value adds
            // nothing.
            if (headIn.getDouble("NoPay_") == 0) {
                f.byParam("bh.CashAmount_=0 and bh.FastAmount_=0 and bh.BankAmount_=0 and bh.PayType_=1");
            }
        }

        if (headIn.hasValue("CashAmount_")) {
            if (headIn.getDouble("CashAmount_") == 1) {
                f.byParam("bh.CashAmount_>0 or bh.PayType_=0");
            }
        }

        if (headIn.hasValue("FastAmount_")) {
            if (headIn.getDouble("FastAmount_") == 2) {
                f.byParam("bh.FastAmount_>0");
            }
        }

        if (headIn.hasValue("BankAmount_")) {
            if (headIn.getDouble("BankAmount_") == 3) {
                f.byParam("bh.BankAmount_>0");
            }
        }

        if (headIn.getBoolean("PayRemarkIsBack_")) {
            f.byParam("(bh.PayRemark_ is null or bh.PayRemark_ ='')");
        }

        Variant ADay = new Variant();
        // When history hiding is on, ADay receives the number of days and only documents dated on
        // or after today minus that many days are listed.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(bh.TBDate_>='%s')",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));

        }
        boolean enableUserAccredit = PdmTools.enableUserAccredit(this);
        // 查询笔数上限为 50000
        int maxRecord = 100;
        if (headIn.hasValue("MaxRecord_"))
            maxRecord = headIn.getInt("MaxRecord_");
        if (maxRecord > 50000)
            maxRecord = 50000;
        f.setMaximum(enableUserAccredit ? 50000 : maxRecord);

        if (headIn.hasValue("Index_")) {
            // Index_ 1–4 sort by amount or payment type, ascending or descending; any other value
            // sorts by number and date; with no Index_, no order is set.
            switch (headIn.getInt("Index_")) {
                case 1:
                    f.setOrderText("order by bh.TOriAmount_,bh.TBNo_,bh.TBDate_");
                    break;
                case 2:
                    f.setOrderText("order by bh.TOriAmount_ desc,bh.TBNo_,bh.TBDate_");
                    break;
                case 3:
                    f.setOrderText("order by bh.PayType_,bh.TBNo_,bh.TBDate_");
                    break;
                case 4:
                    f.setOrderText("order by bh.PayType_ desc,bh.TBNo_,bh.TBDate_");
                    break;
                default:
                    f.setOrderText("order by bh.TBNo_,bh.TBDate_");
                    break;
            }
        }

        f.add("select");
        // The line join is added only for the order and gift filters, because those conditions use
        // bb columns; distinct stops a head from repeating once per matching line.
        if (headIn.hasValue("OrdNo_") || headIn.hasValue("IncludeSpare")) {
            f.add(" distinct ");
        }
        f.add("bh.* from %s bh", "TranB1H");
        if (headIn.hasValue("OrdNo_") || headIn.hasValue("IncludeSpare")) {
            f.add("inner join %s bb on bh.CorpNo_=bb.CorpNo_ and bh.TBNo_=bb.TBNo_", "TranB1B");
        }

        SqlQuery query = f.openReadonly();

        boolean isCustomer = "171003".equals(getCorpNo());
        boolean showAddress = AllowExportCusInfo.isOn(this);
        BatchCache<CusInfoEntity> cusCache =  EntityQuery.findBatch(this, CusInfoEntity.class);
        query.first();
        while (query.fetch()) {
            var cusCode = query.getString("CusCode_");
            // A customer missing from the cache still gets CusName set to its code; its type, area
            // and object type stay empty.
            cusCache.get(cusCode).ifPresentOrElse(item -> {
                query.setValue("ObjType_", item.getObjType_());
                query.setValue("CusName", item.getShortName_());
                query.setValue("CusType_", item.getCusType_());
                query.setValue("SalesArea_", item.getSalesArea_());
            }, () -> query.setValue("CusName", cusCode));
            var recCode = query.getString("RecCode_");
            cusCache.get(recCode).ifPresentOrElse(item -> {
                query.setValue("Mobile_", item.getMobile_());
                query.setValue("Tel1_", item.getTel1_());
                query.setValue("CusAddress", item.getAddress_());
                query.setValue("RecName", item.getShortName_());
            }, () -> query.setValue("RecName", recCode));

            // 制单人
            String appUser = query.getString("AppUser_");
            query.setValue("AppName", userList.getName(appUser));

            // 更新人
            String updateUser = query.getString("UpdateUser_");
            query.setValue("UpdateName", userList.getName(updateUser));

            String salesCode = query.getString("SalesCode_");
            query.setValue("SalesName_", userList.getName(salesCode));

            query.setValue("CWSortingCountName", query.getInt("CWSortingCount_") > 0 ? Lang.as("已生成") : Lang.as("未生成"));

            // For account 171003 without the export-customer-info right, phone and address columns
            // are blanked.
            if (isCustomer && !showAddress) {
                query.setValue("Mobile_", "");
                query.setValue("Tel1_", "");
                query.setValue("CusAddress", "");
                query.setValue("Address_", "");
            }
            // For documents in status 2 the workflow audit trail is fetched for each row; its <br>
            // breaks become &nbsp;, so the text stays on one line.
            if (query.getInt("Status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(this, DataRow.of("TBNo_", query.getString("TBNo_"), "data", "")).getHeadOutElseThrow()
                        .getString("result");
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        UserAccreditVirautl.filter(query, "ObjType_", maxRecord);
        // 放到最后一步，通知客户端末笔是是哪一笔（切记不能端口客户端认可的点击条件，客户端以此作为最后一笔）
        query.head().setValue("__finish__", true);
        // Account 152025 gets the rows sorted by number descending, after the cap and filtering
        // are applied.
        if ("152025".equals(getCorpNo())) {
            query.setSort(new String[]{"TBNo_ DESC"});
        }
        return query.setState(1);
    }

    public boolean Search_BCToAB() throws DataValidateException, WorkingException, SupNotFindException {
        //到货通知单查询单号对应的明细
        DataRow headIn = this.dataIn().head();

        // An empty SupCode_ falls back to the CorpNo_ field of the input, and an empty result is
        // refused.
        String supCode = "".equals(headIn.getString("SupCode_")) ? headIn.getString("CorpNo_") : headIn.getString("SupCode_");
        if ("".equals(supCode)) {
            return this.fail(Lang.as("供应商代码不允许为空！"));
        }
        // The supplier code is resolved to the supplier's company number, and this company's
        // customer code at that supplier is looked up, so the remote search runs under the
        // supplier's own codes.
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);

        String supCusCode = TAppCusShareBrand.GetMyCusCode(this, supCorpNo);

        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(headIn);
        svrHeadIn.setValue("CusCode_", supCusCode);

        // The query runs on the supplier's server through search_BCToAB2. A failed remote result
        // is turned into a validation error with the remote message.
        DataSet svr = ErpServer.target(ApiTranBC.class, supCorpNo).search_BCToAB2(this, svrHeadIn.toDataSet());

        DataValidateException.stopRun(svr.message(), svr.isFail());

        this.dataOut().appendDataSet(svr);

        return true;
    }

    /**
     * Asks the supplier's server for the details of one of its sales documents, passing this
     * company as CusCorpNo_ so Search_BC_Details2 can hide lines already received here.
     */
    public boolean Search_BC_Details() throws WorkingException, DataValidateException, SupNotFindException {
        DataRow headIn = this.dataIn().head();

        // 获取现有客户的供应商代码
        String supCode = headIn.getString("SupCode_");
        if ("".equals(supCode)) {
            throw new DataValidateException(Lang.as("供应商代码不允许为空！"));
        }
        // 根据供应商代码获取其供应商的企业编号
        String SupVineCorp = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);

        //获取现有客户的企业编号
        String cusCorpNo = this.getCorpNo();
        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(headIn);
        svrHeadIn.setValue("CusCorpNo_", cusCorpNo);


        DataSet svr = ErpServer.target(ApiTranBC.class, SupVineCorp).Search_BC_Details2(this, svrHeadIn.toDataSet());

        DataValidateException.stopRun(svr.message(), svr.isFail());
        this.dataOut().appendDataSet(svr);
        return true;
    }

    /**
     * Like Search_Super_BC_Detiles2 on the supplier's side, with this company's number and
     * customer code written into the caller's own input head. The remote head is overwritten with
     * that input before the failure check.
     */
    public boolean Search_Super_BC_Detiles() throws WorkingException, SupNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        //获取现有供应商的代码
        String supCode = headIn.getString("SupCode_");
        if ("".equals(supCode)) {
            throw new DataValidateException(Lang.as("供应商代码不允许为空！"));
        }
        //获取现有供应商的企业编号
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
        //获取现有客户的代码
        String cusCode = TAppCusShareBrand.GetMyCusCode(this, supCorpNo);

        headIn.setValue("CusCorpNo_", this.getCorpNo());
        headIn.setValue("CusCode_", cusCode);

        DataSet svr = ErpServer.target(ApiTranBC.class, supCorpNo).Search_Super_BC_Detiles2(this, headIn.toDataSet());
        svr.head().copyValues(headIn);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        this.dataOut().appendDataSet(svr);
        return true;
    }

    /**
     * Lets a plugin add fields to each printed line. It is called only on the batch-number-merged
     * print path, once per newly appended line.
     */
    public interface Plugin_TAppTranBC_GetReportData1 extends Plugin {
        void addTranBField(IHandle handle, DataRow row) throws DataException;
    }

    /**
     * GetReportData1 builds the sales print data set for one document or for several
     * comma-separated ones. The head holds customer, contact, payment and balance text, the lines
     * come from appendTranB with customer-specific additions, and the totals are computed along
     * the way. The customer's price level can hide every price.
     */
    @Override
    public boolean GetReportData1() throws ParseException, CusNotFindException, DataException {
        double tNum = 0;
        double tAmount1 = 0;
        double tAmount2 = 0;
        TVirtualProduct vp = new TVirtualProduct();        // 是否是虚拟商品
        ReportOptions app = new ReportOptions(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        DataRow headIn = this.dataIn().head();

        var bcNo = headIn.getString("TBNo_");
        if ("".equals(bcNo))
            throw new DataValidateException(Lang.as("销售单号不允许为空!"));
        else
            cdsTranH.setValue("flag", bcNo);
        // Several numbers produce one printout: head values come from whichever head row the query
        // returns first, and lines are summed per part further down.
        List<String> bcNos = Arrays.asList(bcNo.split(","));
        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,TBNo_,CusCode_,RecCode_,ManageNo_,Remark_,Status_,Address_,Tel_,Contact_,Status_,");
        cdsTmp.add("FastMail_,PayType_,AppUser_,AppDate_,SalesCode_,TOriAmount_,CashAmount_,BankName_,Currency_,");
        cdsTmp.add("BankAmount_,FastCorpNo_,FastAmount_,Logistics_,FreightWay_,WHCode_,UpdateDate_,UpdateUser_");
        cdsTmp.add("from %s", "TranB1H");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).in("TBNo_", bcNos).build();
        cdsTmp.open();
        UserPriceControlEnum upControl = null;
        if (!cdsTmp.eof()) {
            var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The customer's OutUPLevel_ decides upControl; UserPriceControlEnum.upHide later
            // blanks prices and totals. A customer missing from the cache throws
            // CusNotFindException.
            var outUPLevel = cl.get(cdsTmp.getString("CusCode_")).orElseThrow(() -> new CusNotFindException(cdsTmp.getString("CusCode_"))).getOutUPLevel_();
            upControl = app.getUpControl(outUPLevel);

            var bankName = cdsTmp.getString("BankName_");
            //先取出实际收款客户如果有填写就取填写的，
            var recCode = "";
            if (!"".equals(cdsTmp.getString("RecCode_")))
                recCode = cdsTmp.getString("RecCode_");
            else
                recCode = cdsTmp.getString("CusCode_");

            //银行名称与对公帐不同，去对公帐表查询如果查询不中，就用实际填写的名称
            var cdsBank = new MysqlQuery(this);
            cdsBank.add("select AccountBank_ from %s", "scmbank");
            cdsBank.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Name_", bankName).build();
            cdsBank.open();
            var AccountBank = cdsBank.eof() ? bankName : cdsBank.getString("AccountBank_");

            var cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_,Name_,Contact_,Address_,Tel1_,Mobile_,Remark_,ERPCode_,SalesCode_,ERPSalesCode_");
            cdsAddr.add("from %s", "cusinfo");
            cdsAddr.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", recCode).build();
            cdsAddr.open();

            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("Status_", cdsTmp.getString("Status_"));
            cdsTranH.setValue("CusFullName_", cdsAddr.getString("Name_"));
            cdsTranH.setValue("ERPSalesCode_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsAddr.getString("ERPSalesCode_")));
            // Accounts 194005 and 184021 print the full customer name; all others print the short
            // name.
            if ("194005".equals(this.getCorpNo()) || "184021".equals(this.getCorpNo())) {
                // 客户全称
                cdsTranH.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getName_, cdsTmp.getString("CusCode_")));
            } else {
                // 客户简称
                cdsTranH.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
            }

            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", recCode);
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            if (!"".equals(cdsTmp.getString("Contact_"))) {
                cdsTranH.setValue("Contact_", cdsTmp.getString("Contact_"));
            } else
                cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            if (!"".equals(cdsTmp.getString("Address_"))) {
                cdsTranH.setValue("Address_", cdsTmp.getString("Address_"));
            } else
                cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            // Phone rule: the document's own Tel_ wins. Otherwise the customer's Tel1_, or Mobile_
            // when Tel1_ is empty. When both exist and differ they print as "Tel1/Mobile"; when
            // they are equal, one is printed.
            String telMobile;
            if (!"".equals(cdsTmp.getString("Tel_"))) {
                telMobile = cdsTmp.getString("Tel_");
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Tel_"));
            } else {
                if (!"".equals(cdsAddr.getString("Tel1_"))) {
                    telMobile = cdsAddr.getString("Tel1_");
                    cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
                } else {
                    telMobile = cdsAddr.getString("Mobile_");
                    cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
                }
                if (!"".equals(cdsAddr.getString("Tel1_")) && !"".equals(cdsAddr.getString("Mobile_"))) {
                    // 如果电话和手机都有，且不相同，则显示电话与手机号
                    if (!cdsAddr.getString("Tel1_").equals(cdsAddr.getString("Mobile_")))
                        telMobile = cdsAddr.getString("Tel1_") + "/" + cdsAddr.getString("Mobile_");
                    else
                        // 如果电话和手机号相同，则显示一个即可
                        telMobile = cdsAddr.getString("Mobile_");
                    cdsTranH.setValue("Tel1_", telMobile);
                }
            }
            cdsTranH.setValue("TelMobi_", telMobile);
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            cdsTranH.setValue("PrintUser_", userList.getName(this.getUserCode()));
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("HeadRemark", app.getReportTranBCHead());
            cdsTranH.setValue("FootRemark", app.getReportTranBCFoot());
            cdsTranH.setValue("Logistics_", cdsTmp.getString("Logistics_"));
            cdsTranH.setValue("FreightWay_", cdsTmp.getString("FreightWay_"));
            cdsTranH.setValue("CusRemark_", cdsAddr.getString("Remark_"));
            cdsTranH.setValue("UpdataUser_", cdsTmp.getString("UpdateUser_"));
            var updateUser = cdsTmp.getString("UpdateUser_");
            cdsTranH.setValue("UpdateName", userList.getName(updateUser));

            cdsTranH.setValue("ERPCode_", cdsAddr.getString("ERPCode_"));
            var salesCode = cdsAddr.getString("SalesCode_");
            cdsTranH.setValue("CusSalesName_", userList.getName(salesCode));

            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            cdsTranH.setValue("Status_", cdsTmp.getInt("Status_"));
            // 开启分拣菜单时打印拣货单号
            if (CusMenus.isOrderMenu(this, "FrmPrintCWSorting")) {
                String pickingNo = getPickingNo(bcNo, "");
                if (!"".equals(pickingNo))
                    cdsTranH.setValue("PickingNo_", pickingNo);
            }
            if (upControl != UserPriceControlEnum.upHide) {
                var payInfo = "";
                if (cdsTmp.getInt("PayType_") == 0)
                    payInfo = String.format(Lang.as("现金付款 %s 元,  "), Utils.formatFloat("#,##0.00", cdsTmp.getDouble("TOriAmount_")));
                else if (cdsTmp.getDouble("CashAmount_") != 0)
                    payInfo = String.format(Lang.as("现金付款 %s 元, "), Utils.formatFloat("#,##0.00", cdsTmp.getDouble("CashAmount_")));
                if (cdsTmp.getDouble("BankAmount_") != 0)
                    payInfo += String.format(Lang.as("%s支付 %s 元, "), AccountBank, Utils.formatFloat("#,##0.00", cdsTmp.getDouble("BankAmount_")));
                if (!"".equals(cdsTmp.getString("FastCorpNo_")) && cdsTmp.getDouble("FastAmount_") != 0)
                    payInfo += String.format(Lang.as("%s代收 %s 元, "), cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("FastCorpNo_")), Utils.formatFloat("#,##0.00", cdsTmp.getDouble("FastAmount_")));
                // The printed balance is the receivable end amount of this customer and currency.
                // A value cached in Redis under company-customer-document, written by
                // UpdateStatus0 when the document was reversed, overrides it.
                double endAmount = FinanceTools.getAREndAmount(this, cdsTmp.getString("CusCode_"),
                        cdsTmp.getString("Currency_"));
                //获取redis金额
                var redisAmount = Redis.getValue(String.join("-", getCorpNo(), cdsTmp.getString("CusCode_"), bcNo));
                if (!Utils.isEmpty(redisAmount)) endAmount = Double.parseDouble(redisAmount);
                cdsTranH.setValue("PayTotal", endAmount);
                // The balance prints negated, with zero kept as 0 so "-0.00" never appears: an end
                // amount of 250 prints as -250.00.
                cdsTranH.setValue("PayType", payInfo + String.format(Lang.as("累计余款：%s 元"),
                        Utils.formatFloat("#,##0.00", endAmount == 0 ? 0 : (-endAmount))));

                // Only for account 212012, the head also gets owed, coupon and receivable amounts
                // computed by TAppTranOD for the customer.
                if ("212012".equals(this.getCorpNo())) {
                    TAppTranOD tranOd = Application.getBean(this, TAppTranOD.class);
                    tranOd.dataIn().head().setValue("CusCode_", cdsTranH.getString("CusCode_"));
                    tranOd.getCusOweAmount();
                    cdsTranH.setValue("OweAmount", tranOd.dataOut().head().getDouble("OweAmount"));
                    cdsTranH.setValue("CouponAmount_", tranOd.dataOut().head().getDouble("CouponAmount_"));
                    cdsTranH.setValue("ARAmount_", tranOd.dataOut().head().getDouble("ARAmount_"));
                }

            } else {
                cdsTranH.setValue("PayType", "").setValue("PayTotal", 0);
            }
            var appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));

            cdsTranH.setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
            cdsTranH.setValue("UpdateDate_", cdsTmp.getDatetime("UpdateDate_"));

            var cdsSalesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", userList.getName(cdsSalesCode));

            //取此单的品牌与总金额
            var brandRemark = new StringBuilder();
            var cdsBrand = new MysqlQuery(this);
            // BrandRemark_ lists each brand with the summed line amount, across all printed
            // documents.
            cdsBrand.add("select p.Brand_,sum(b.OriAmount_) as BrandAmount_ from %s b", "TranB1B");
            cdsBrand.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
            cdsBrand.addWhere().eq("b.CorpNo_", this.getCorpNo()).in("b.TBNo_", bcNos).build();
            cdsBrand.add("group by p.Brand_");
            cdsBrand.open();
            while (cdsBrand.fetch())
                brandRemark.append("  ").append(cdsBrand.getString("Brand_")).append(Utils.floatToStr(cdsBrand.getDouble("BrandAmount_"))).append(Lang.as("元"));
            cdsTranH.setValue("BrandRemark_", brandRemark.toString());
        }


        //客户相关
        boolean isJiangShang = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class);
        boolean is214021 = PluginFactory.enabled(this, CustomerList.OEM_214021.class);

        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,pi.Brand_,pi.Class1_,pi.Class2_,b.Desc_,b.Spec_,b.Unit_,");
        cdsTmp.add("pi.DefaultCW_,b.CWCode_,b.SpareNum_,b.Num1_ as PackageNum_,b.Rate1_,");
        cdsTmp.add("b.GoodUP_,b.SPNo_,b.Discount_,pi.ListUP_,b.Remark_,b.OrdNo_,b.OrdIt_,b.ManageNo_,");
        cdsTmp.add("pi.OldBarcode_,pi.BoxNum_,pi.BoxUnit_,pi.PartType_,pi.Option_,pi.UPControl_,");
        cdsTmp.add("pi.Remark_ as StContName_,pi.OutUP_,pi.OutUP2_,pi.Volume_,pi.Weight_,pi.SalesStatus_,");
        cdsTmp.add("pi.EnDesc_,pi.EnSpec_,");
        // With several documents, quantity, price and amount are summed per part; the other
        // selected columns come from one row of each group.
        if(bcNos.size() > 1)
            cdsTmp.add("sum(b.Num_) as Num_,sum(b.OriUP_) as OriUP_,sum(b.OriAmount_) as OriAmount_");
        else
            cdsTmp.add("b.Num_,b.OriUP_,b.OriAmount_");
        if (isJiangShang)
            cdsTmp.add(",ord.Remark_ as OrdRemark,ord.CusCode_");
        cdsTmp.add("from %s b", "TranB1B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        if (isJiangShang)
            cdsTmp.add("left join %s ord on ord.CorpNo_=b.CorpNo_ and ord.TBNo_=b.OrdNo_", "OrdH");
        cdsTmp.addWhere().eq("b.CorpNo_", this.getCorpNo()).in("b.TBNo_", bcNos).build();
        if(bcNos.size() > 1)
            cdsTmp.add("group by b.PartCode_");
        // The batch-number path orders lines by ManageNo_ so that lines with the same batch number
        // arrive one after another, which the merging loop below relies on.
        if(is214021)cdsTmp.add("order by b.ManageNo_,b.It_");
        else cdsTmp.add("order by b.It_");
        cdsTmp.open();
        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        if (showPartImage) {
            var partCodes = cdsTmp.records().stream()
                    .map(item -> item.getString("PartCode_"))
                    .distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }
        //是否需要获取内部采购单位
        boolean getPurInfo = CorpConfig.printABBCGetPurInfo(this);

        MysqlQuery query14 = new MysqlQuery(this);
        List<String> items = new ArrayList<>();
        Optional<Plugin_TAppTranBC_GetReportData1> pluginsOne = PluginFactory.getPlugin(this, Plugin_TAppTranBC_GetReportData1.class);
        while (cdsTmp.fetch()) {
            if(is214021){
                var partCode=cdsTmp.getString("PartCode_");
                // Only the first line of each batch number is appended; later lines of that batch
                // are added into the row just appended. That row is the current row only because
                // equal batch numbers are consecutive.
                if(!items.contains(cdsTmp.getString("ManageNo_"))){
                    appendTranB(cdsTranB, headIn, cdsTmp, upControl, partImage, getPurInfo);
                    // ModelCode_ is the part code before the first "#": "M1#red" gives "M1"; codes
                    // without "#" get an empty model code.
                    if (partCode.contains("#")) {
                        String modelCode = partCode.split("#")[0];
                        cdsTranB.setValue("ModelCode_", modelCode);
                    } else
                        cdsTranB.setValue("ModelCode_", "");
                    // 打印订单配置项目
                    DataRow row1 = getODRemark(cdsTmp.getString("ManageNo_"));
                    cdsTranB.setValue(Lang.as("客户面料"), row1.getString("ConfigML_"));
                    cdsTranB.setValue(Lang.as("客户型号"), row1.getString("ConfigKHXH_"));
                    cdsTranB.setValue(Lang.as("特定要求"), row1.getString("ConfigTDYQ_"));
                    cdsTranB.setValue(Lang.as("配置要求"), row1.getString("ConfigPZYQ_"));
                    cdsTranB.setValue(Lang.as("标准工艺"), row1.getString("ConfigBZGY_"));
                    cdsTranB.setValue(Lang.as("生产要求"), row1.getString("ConfigSCYQ_"));
                    cdsTranB.setValue(Lang.as("规格"), row1.getString("ConfigGG_"));
                    cdsTranB.setValue("ReOriUP", row1.getDouble("OriUP_"));
                    cdsTranB.setValue("ReOriAmount", row1.getDouble("OriAmount_"));
                    cdsTranB.setValue("OrdTBDate_", row1.getFastDate("OrdTBDate_"));
                    cdsTranB.setValue("CusFullName_", cdsTranH.getString("CusFullName_"));
                    cdsTranB.setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
                    cdsTranB.setValue("OutDate_", row1.getFastDate("OutDate_"));
                    cdsTranB.setValue("ODRemark", row1.getString("Remark_"));
                    // Count treats the virtual product class as one unit per line and otherwise
                    // uses the quantity.
                    cdsTranB.setValue("Count", Lang.as("虚拟商品").equals(cdsTmp.getString("Class1_")) ? 1.0 : cdsTmp.getDouble("Num_"));
                    cdsTranB.setValue("PartModel_", !Utils.isEmpty(cdsTranB.getString("ModelCode_")) ? row1.getString("PartModel_") : cdsTranB.getString("Desc_"));
                    if (Utils.isEmpty(cdsTranB.getString("ModelCode_")))
                        cdsTranB.setValue(Lang.as("规格"), cdsTranB.getString("Spec_"));
                    // The line remark is split on the full-width semicolon: the part before it
                    // goes to Maitou, the part after it to Remark.
                    cdsTranB.setValue("Maitou", cdsTranB.getString("Remark_").split("；").length>0 ? cdsTranB.getString("Remark_").split("；")[0] :"");
                    cdsTranB.setValue("Remark", cdsTranB.getString("Remark_").split("；").length>1 ? cdsTranB.getString("Remark_").split("；")[1] :"");
                    if (pluginsOne.isPresent()) {
                        pluginsOne.get().addTranBField(this, cdsTranB.current());
                    }
                } else {
                    // Merged lines add their price, count and amount into the first line. Volume
                    // and weight add quantity times unit value, rounded to four decimals, matching
                    // the per-quantity values that appendTranB already wrote.
                    cdsTranB.setValue("OriUP_", cdsTranB.getDouble("OriUP_") + cdsTmp.getDouble("OriUP_"));
                    cdsTranB.setValue("Count", cdsTranB.getDouble("Count")+ (Lang.as("虚拟商品").equals(cdsTmp.getString("Class1_")) ? 1.0 : cdsTmp.getDouble("Num_")));
                    cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriAmount_")+cdsTmp.getDouble("OriAmount_"));
                    cdsTranB.setValue("Volume_", Utils.roundTo(cdsTranB.getDouble("Volume_") + cdsTmp.getDouble("Num_") * cdsTmp.getDouble("Volume_"), -4));
                    cdsTranB.setValue("Weight_", Utils.roundTo(cdsTranB.getDouble("Weight_") + cdsTmp.getDouble("Num_") * cdsTmp.getDouble("Weight_"), -4));
                }
                items.add(cdsTmp.getString("ManageNo_"));
            }else
                appendTranB(cdsTranB, headIn, cdsTmp, upControl, partImage, getPurInfo);

            // Virtual parts are left out of the quantity and list-value totals but still count in
            // the sold total tAmount2.
            if (!vp.IsVirtual(cdsTmp.getString("PartCode_"))) {
                tNum += cdsTmp.getDouble("Num_");       // 非虚拟商品数量
                var discount = cdsTmp.getDouble("Discount_");
                // A discount of 0 is treated as 1, so the division never fails. List value is
                // amount over discount, rounded to two decimals: 90 at 0.9 gives 100.
                if (discount == 0)
                    discount = 1;
                tAmount1 += Utils.roundTo(cdsTmp.getDouble("OriAmount_") / discount, -2);     // 非虚拟商品原价金额=>销售金额 / 折扣
            }
            tAmount2 += cdsTmp.getDouble("OriAmount_");     // 实销金额

            var discount2 = cdsTmp.getDouble("Discount_");
            // The discount prints as a percentage string: 0.85 gives "85.0%".
            var discountStr = discount2 * 100 + "%";
            cdsTranB.setValue("Discount", discountStr);


            double num = cdsTmp.getDouble("Num_");
            double boxNum = cdsTmp.getDouble("BoxNum_");
            double spareNum = cdsTmp.getDouble("SpareNum_");
            double outUP2 = cdsTmp.getDouble("OutUP2_"); //外销价2
            double outUP = cdsTmp.getDouble("OutUP_"); //外销价
            // The reference amount prices only the non-gift quantity at OutUP2_: 10 units with 2
            // spare at 3.0 give 24.
            double newOriAmount = (num - spareNum) * outUP2;
            cdsTranB.setValue("GoodAmount_", cdsTmp.getDouble("GoodUP_") * num);
            cdsTranB.setValue("NewOriAmount_", newOriAmount); // 参考金额赋值
            cdsTranB.setValue("boxOutUp_",boxNum * outUP); // 箱号数的金额

            // Only under the customer-specific plugin flag, each line gets the highest FK_ and
            // total net weight of its lot records, defaulting FK_ to "1000" when none exists, plus
            // the order remark and the customer's part data from Mongo.
            if(isJiangShang){
                query14.clear();
                query14.add("select max(pd.FK_) as maxFk_,sum(pd.NetWeight_) as tWeight_");
                query14.add("from %s ld","t_lotno_detail");
                query14.add("inner join %s pd","t_proday_detail");
                query14.add("on ld.CorpNo_ = pd.CorpNo_ and ld.PartCode_ = pd.PartCode_ and ld.LotNo_ = pd.LotNo_");
                query14.addWhere().eq("ld.CorpNo_", getCorpNo()).eq("ld.PartCode_", cdsTmp.getString("PartCode_")).eq("ld.TBNo_", cdsTmp.getString("TBNo_")).build();
                query14.open();
                cdsTranB.setValue("FK_","1000"); // 没有查到就直接给默认1000
                if(!"".equals(query14.getString("maxFk_"))){
                    cdsTranB.setValue("FK_",query14.getString("maxFk_"));
                }
                cdsTranB.setValue("tWeight_",query14.getString("tWeight_"));
                cdsTranB.setValue("OrdRemark", cdsTmp.getString("OrdRemark"));
                MongoQuery ds=new MongoQuery(this);
                ds.add("select cusModel_,remark_,CusPartCode_ from %s ",MongoTable.getCusPart());
                ds.add("where corpNo_='%s' and cusCode_='%s' ",getCorpNo(),cdsTmp.getString("CusCode_"));
                ds.open();
                if(ds!=null&&ds.locate("partCode_",cdsTmp.getString("PartCode_"))){
                    cdsTranB.setValue("cusModel_",ds.getString("cusModel_"));
                    cdsTranB.setValue("BQRemark",ds.getString("remark_"));
                    cdsTranB.setValue("CusPartCode_",ds.getString("CusPartCode_"));
                }else{
                    cdsTranB.setValue("cusModel_","");
                    cdsTranB.setValue("BQRemark","");
                    cdsTranB.setValue("CusPartCode_","");
                }
            }
            // With several documents, It_ is renumbered by output position because summed lines
            // have no single source line number.
            if(bcNos.size() > 1)cdsTranB.setValue("It_", cdsTranB.recNo());
        }
        cdsTranH.setValue("TNum", tNum);
        // Totals: TAmount1 is list value, TAmount2 is sold amount, and TAmount3 is their
        // difference. All three are zero when prices are hidden.
        if (upControl != UserPriceControlEnum.upHide) {
            cdsTranH.setValue("TAmount1", tAmount1);
            cdsTranH.setValue("TAmount2", tAmount2);
            cdsTranH.setValue("TAmount3", tAmount1 - tAmount2);
        } else {
            cdsTranH.setValue("TAmount1", 0).setValue("TAmount2", 0).setValue("TAmount3", 0);
        }
        if (is214021)cdsTranB.setSort(new String[]{"ManageNoB"});
        // The QR code points at the document's modify page; an empty string comes back when
        // creation fails.
        String qrUrl = createQRCode(this, bcNo, "TFrmTranBC.modify");
        cdsTranH.setValue("QRCode_", qrUrl);
        return true;
    }

    // 自动生成二维码，并返回二维码访问url
    private String createQRCode(IHandle handle, String tbNo, String tranUrl) {
        // 自动生成二维码，并转为访问url格式
        QRCodeEntity qrEntity = new QRCodeEntity();
        // createQRCode registers a long-lived QR code valid for one year, whose data holds
        // company, document number and target page. It returns the access URL: the external
        // address plus "/i", then "." and the code, so base B and code X give B/i.X. An empty
        // string is returned when the QR service reports failure or returns no code.
        qrEntity.setCorpNo_(getCorpNo());
        qrEntity.setData_(DataRow.of("corp_no_", getCorpNo(), "tb_no_", tbNo, "tran_url_", tranUrl).json());
        qrEntity.setName_(Lang.as("销售单二维码"));
        qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
        qrEntity.setIsLong_(true);
        qrEntity.setOrder_(tbNo);
        qrEntity.setClass_("FrmSpecialDecoder");
        DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);
        // elseThrow makes a call-level failure throw; a service answer that is only marked failed
        // is logged with the request body and yields "".
        DataSet svrQR = CspServer.target(ApiQRCode.class).create(this, qrHeadIn).elseThrow();
        if (svrQR.isFail()) {
            log.error("销售单二维码生成失败 {}", svrQR.message(), new KnowallException()
                    .add("headIn", qrHeadIn.json()));
            return "";
        }

        // 拼接成二维码url地址
        String qrcode = svrQR.getString("code_");
        String qrUrl = "";
        if (Utils.isNotEmpty(qrcode)) {
            MyConfig config = SpringBean.get(MyConfig.class);
            String build = UrlRecord.builder(String.join("/", config.external(), "i")).build()
                    .getUrl();
            qrUrl = String.join(".", build, qrcode);
        }
        return qrUrl;
    }

    /**
     * getODRemark reads configuration and review data of the confirmed sales order (TB_ 'OD',
     * Status_ 1) with the given batch number. The first row found is used; empty defaults come
     * back when there is none.
     */
    private DataRow getODRemark(String manageNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.Remark_,r.PartModel_,r.ConfigML_,r.ConfigKHXH_,r.ConfigTDYQ_,r.ConfigPZYQ_,r.ConfigBZGY_,");
        ds.add("r.ConfigSCYQ_,ConfigGG_,r.OriUP_,r.OriAmount_,h.TBDate_ as OrdTBDate_,h.OutDate_ from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.add("inner join %s r on h.CorpNo_=r.CorpNo_ and h.TBNo_=r.TBNo_", "t_reviewod");
        ds.add("where h.CorpNo_='%s' and h.ManageNo_='%s' and h.TB_='OD' and h.Status_=1", getCorpNo(), manageNo);
        ds.openReadonly();
        DataRow row = new DataRow();
        if (ds.eof()) {
            row.setValue("Remark_", "").setValue("PartModel_", "").setValue("ConfigML_", "").setValue("ConfigKHXH_", "")
                    .setValue("ConfigTDYQ_", "").setValue("ConfigPZYQ_", "").setValue("ConfigBZGY_", "")
                    .setValue("ConfigSCYQ_", "").setValue("ReOriUP", 0)
                    .setValue("ReOriAmount", 0).setValue("OrdTBDate_", "").setValue("OutDate_", "");
        } else {
            row.copyValues(ds.current());
        }
        return row;
    }

    /**
     * appendTranB appends one print line: it copies the listed columns and then applies price
     * hiding, gift marking, per-quantity volume and weight, images, customer-order data and
     * several company-specific field changes. At the end it builds the combined quantity/unit
     * strings.
     */
    private void appendTranB(DataSet cdsTranB, DataRow headIn, MysqlQuery cdsTmp, UserPriceControlEnum upControl, PartInfoImage partImage, boolean getPurInfo) {
        cdsTranB.append();
        cdsTranB.setValue("CorpNo_", getCorpNo());
        cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "PartCode_", "Class1_", "Class2_", "Desc_", "Spec_", "Unit_", "Num_",
                "SpareNum_", "Remark_", "OldBarcode_", "BoxNum_", "BoxUnit_", "DefaultCW_",
                "PackageNum_", "CWCode_", "PartType_", "OutUP_", "OutUP2_", "Volume_", "Weight_",
                "SPNo_", "Option_", "OrdNo_", "OrdIt_", "Brand_", "Rate1_", "GoodUP_", "Discount_",
                "OriUP_", "OriAmount_", "ListUP_","EnDesc_","EnSpec_");
        cdsTranB.setValue("ManageNoB", cdsTmp.getString("ManageNo_"));
        // Hidden prices are zeroed on the output line only; the totals in GetReportData1 are
        // zeroed separately.
        if (upControl == UserPriceControlEnum.upHide) {
            cdsTranB.setValue("GoodUP_", 0).setValue("Discount_", 0).setValue("OriUP_", 0);
            cdsTranB.setValue("ListUP_", 0).setValue("OriAmount_", 0);
        }
        // A line with spare quantity shows it in brackets: Num_ 10 with SpareNum_ 2 gives "10(2)".
        if (cdsTmp.getDouble("SpareNum_") != 0) {
            cdsTranB.setValue("OutNum", String.format("%s(%s)", cdsTmp.getString("Num_"),
                    cdsTmp.getString("SpareNum_")));
        } else {
            cdsTranB.setValue("OutNum", cdsTmp.getString("Num_"));
        }
        // For account 161017, the description gets a prefix chosen by SalesStatus_ 0–4; any other
        // status adds nothing.
        if ("161017".equals(getCorpNo())) {
            String str = "";
            switch (cdsTmp.getInt("SalesStatus_")) {
                case 0:
                    str = Lang.as("【普通】");
                    break;
                case 1:
                    str = Lang.as("【新品】");
                    break;
                case 2:
                    str = Lang.as("【热销】");
                    break;
                case 3:
                    str = Lang.as("【特价】");
                    break;
                case 4:
                    str = Lang.as("【经典】");
                    break;
            }
            cdsTranB.setValue("Desc_", str + cdsTmp.getString("Desc_"));
        }
        // A line that is entirely gift (spare equals quantity, above zero) gets a gift prefix on
        // its remark.
        if (cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_") && cdsTmp.getDouble("SpareNum_") > 0) {
            cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTmp.getString("Remark_"));
        }
        cdsTranB.setValue("StContName_", cdsTmp.getString("StContName_"));
        // Volume and weight become line totals by multiplying the part's unit values by the
        // quantity.
        cdsTranB.setValue("Volume_", cdsTranB.getDouble("Volume_") * cdsTranB.getDouble("Num_"));
        cdsTranB.setValue("Weight_", cdsTranB.getDouble("Weight_") * cdsTranB.getDouble("Num_"));

        if (partImage != null) {
            // 赋零件图片
            cdsTranB.setValue("PDFImageUrl_", partImage.getPartImage(cdsTmp.getString("PartCode_")));
        }

        // When purchase info is configured, the three price fields are zeroed on every line.
        if (getPurInfo) {
            cdsTranB.setValue("GoodUP_", 0);    // 采购单价
            cdsTranB.setValue("OriUP_", 0);     // 原币单价未税
            cdsTranB.setValue("OriAmount_", 0); // 原币金额未税
        }

        // For account 204017, PackageNum_ becomes quantity times box count, and the printed batch
        // number is the part before "~" ("B1~x" gives "B1").
        if ("204017".equals(getCorpNo())) {
            //处理件装数
            cdsTranB.setValue("PackageNum_", cdsTmp.getDouble("Num_") * cdsTmp.getDouble("BoxNum_"));
            //赋值批号
            if (cdsTmp.getString("ManageNo_").contains("~")) {
                cdsTranB.setValue("ManageNo", cdsTmp.getString("ManageNo_").split("~")[0]);
            } else {
                cdsTranB.setValue("ManageNo", cdsTmp.getString("ManageNo_"));
            }
        }

        //取出客户订单号
        setPurInfo(cdsTranB, cdsTmp.getString("OrdNo_"), cdsTmp.getInt("OrdIt_"));

        // 分类2带出批号
        if ("214011".equals(getCorpNo())) {
            cdsTranB.setValue("Class2_", cdsTmp.getString("ManageNo_"));
        }

        // 默认货位带出批号
        if ("194005".equals(getCorpNo())) {
            cdsTranB.setValue("DefaultCW_", cdsTmp.getString("ManageNo_"));
        }

        //处理虚拟商品
        if (Lang.as("虚拟商品").equals(cdsTranB.getString("Class1_"))) {
            cdsTranB.setValue("OutUP2_", cdsTranB.getDouble("OriUP_"));
        }
        // For several accounts, when the caller sets verifyVirtual, virtual product lines have
        // quantity, unit and various price fields blanked; which fields are blanked differs by
        // account.
        if ("181018".equals(getCorpNo())) {
            if (headIn.hasValue("verifyVirtual") && Lang.as("虚拟商品").equals(cdsTranB.getString("Class1_"))) {
                cdsTranB.setValue("Num_", "");
                cdsTranB.setValue("Unit_", "");
                cdsTranB.setValue("ListUP_", "");
                cdsTranB.setValue("verifyVirtual", true);
            }
        }
        if ("181013".equals(getCorpNo())) {
            if (headIn.hasValue("verifyVirtual") && Lang.as("虚拟商品").equals(cdsTranB.getString("Class1_"))) {
                cdsTranB.setValue("Num_", "");
                cdsTranB.setValue("Unit_", "");
                cdsTranB.setValue("OriUP_", "");
                cdsTranB.setValue("Remark_", "");
                cdsTranB.setValue("verifyVirtual", true);
            }
        }

        if ("181029".equals(getCorpNo()) || "222012".equals(getCorpNo())) {
            if (headIn.hasValue("verifyVirtual") && Lang.as("虚拟商品").equals(cdsTranB.getString("Class1_"))) {
                cdsTranB.setValue("Num_", "");
                cdsTranB.setValue("Unit_", "");
                cdsTranB.setValue("OriUP_", "");
                cdsTranB.setValue("OriAmount_", "");
                cdsTranB.setValue("PackageNum_", "");
                cdsTranB.setValue("BoxUnit_", "");
            }
        }
        if ("171010".equals(getCorpNo())) {
            if (headIn.hasValue("verifyVirtual") && Lang.as("虚拟商品").equals(cdsTranB.getString("Class1_"))) {
                cdsTranB.setValue("Num_", "");
                cdsTranB.setValue("Unit_", "");
                cdsTranB.setValue("OriUP_", "");
                cdsTranB.setValue("ListUP_", "");
                cdsTranB.setValue("Remark_", "");
            }
        }
        if ("171010".equals(getCorpNo())) {
            if (cdsTranB.getDouble("OriAmount_") == 0 && headIn.hasValue("verifyVirtual")) {
                cdsTranB.setValue("OriAmount_", "");
            }
        }

        // The combined strings format quantities with "0.####": 2.5 with box unit "ctn" gives "2.5
        // ctn".
        cdsTranB.setValue("OutUP2Amount", cdsTranB.getDouble("OutUP2_") * cdsTranB.getDouble("Num_"));
        cdsTranB.setValue("PackageNumAndBoxUnit_", String.format("%s %s", Utils.formatFloat("0.####", cdsTranB.getDouble("PackageNum_")), cdsTranB.getString("BoxUnit_")));
        cdsTranB.setValue("NumAndBoxUnit_", String.format("%s %s", Utils.formatFloat("0.####", cdsTranB.getDouble("Num_")), cdsTranB.getString("BoxUnit_")));
        cdsTranB.setValue("NumAndUnit_", String.format("%s %s", Utils.formatFloat("0.####", cdsTranB.getDouble("Num_")), cdsTranB.getString("Unit_")));
        cdsTranB.setValue("CWCodeAndDefaultCW", cdsTranB.getString("CWCode_") + "\n" + cdsTranB.getString("DefaultCW_"));
    }

    /**
     * setPurInfo fills the customer PO number and line, the ordered quantity ODNum and the owed
     * quantity OweNum_ from the linked order line. Lines without an order, or whose order line is
     * missing, get empty values and zeros.
     */
    private void setPurInfo(DataSet cdsTranB, String ordNo, int ordIt) {
        // 没有订单，退出
        if ("".equals(ordNo)) {
            cdsTranB.setValue("CusPurNo_", "");
            cdsTranB.setValue("CusPurIt_", "");
            cdsTranB.setValue("ODNum", 0);
            cdsTranB.setValue("OweNum_", 0);
            return;
        }
        //读取订单资料
        MysqlQuery dsOD = new MysqlQuery(this);
        dsOD.add("select CusPurNo_,CusPurIt_,Num_,OutNum_ from %s", "OrdB");
        dsOD.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), ordNo, ordIt);
        dsOD.open();
        if (dsOD.eof()) {
            cdsTranB.setValue("CusPurNo_", "");
            cdsTranB.setValue("CusPurIt_", "");
            cdsTranB.setValue("ODNum", 0);
            cdsTranB.setValue("OweNum_", 0);
            return;
        }
        cdsTranB.setValue("CusPurNo_", dsOD.getString("CusPurNo_"));
        cdsTranB.setValue("CusPurIt_", dsOD.getString("CusPurIt_"));
        cdsTranB.setValue("ODNum", dsOD.getDouble("Num_"));
        // Owed quantity is ordered minus shipped: 10 ordered and 6 shipped give 4.
        cdsTranB.setValue("OweNum_", dsOD.getDouble("Num_") - dsOD.getDouble("OutNum_"));
    }

    /**
     * getBatchExportData exports one document for batch export: the head with names and delivery
     * address, and the lines with part data. Price columns are copied only when the customer's
     * price level does not hide them.
     */
    public boolean getBatchExportData() throws TBNoNotFindException, CusNotFindException, DataValidateException {
        DataRow headIn = dataIn().head();
        // 销售出货单
        String bcNo = headIn.getString("TBNo_");
        //检测销售单号不能为空
        if ("".equals(bcNo)) {
            throw new DataValidateException(Lang.as("销售单号不允许为空!"));
        }
        //报表
        MysqlQuery dsh = new MysqlQuery(this);
        dsh.add("select TBDate_,TBNo_,CusCode_,RecCode_,Remark_,Status_,Address_,UpdateDate_,Tax_,TaxRate_,ManageNo_");
        dsh.add("from %s where CorpNo_='%s' and TBNo_='%s'", "TranB1H", getCorpNo(), bcNo);
        dsh.openReadonly();
        if (dsh.eof()) {
            throw new TBNoNotFindException(bcNo);
        }
        dataOut().head().copyValues(dsh.current());
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut().head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dsh.getString("CusCode_")));
        dataOut().head().setValue("RecName_", cl.getOrDefault(CusInfoEntity::getShortName_, dsh.getString("RecCode_")));

        String recCode;
        if (!"".equals(dsh.getString("RecCode_"))) {
            recCode = dsh.getString("RecCode_");
        } else {
            recCode = dsh.getString("CusCode_");
        }

        MysqlQuery cdsAddr = new MysqlQuery(this);
        cdsAddr.add("select Address_ from %s where CorpNo_='%s' and Code_='%s'", "cusinfo", getCorpNo(), recCode);
        cdsAddr.openReadonly();
        // The document's own address wins; otherwise the receiver's address from cusinfo is used,
        // and the receiver is the customer when RecCode_ is empty.
        if (!"".equals(dsh.getString("Address_"))) {
            dataOut().head().setValue("Address_", dsh.getString("Address_"));
        } else {
            dataOut().head().setValue("Address_", cdsAddr.getString("Address_"));
        }
        ReportOptions app = new ReportOptions(this);
        UserPriceControlEnum upControl = app.getUpControl(cl.get(dsh.getString("CusCode_"))
                .orElseThrow(() -> new CusNotFindException(dsh.getString("CusCode_"))).getOutUPLevel_());
        //从表
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select b.TBNo_,b.It_,b.PartCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,b.Desc_,b.Spec_,b.Unit_,");
        dsB.add("pi.DefaultCW_,b.CWCode_,b.Num_,b.SpareNum_,b.Num1_ as PackageNum_,b.GoodUP_,b.SPNo_,");
        dsB.add("b.Discount_,b.OriUP_,pi.ListUP_,b.OriAmount_,b.Remark_,b.OrdNo_,b.OrdIt_,");
        dsB.add("pi.OldBarcode_,pi.BoxNum_,pi.BoxUnit_,pi.PartType_,pi.Option_,pi.UPControl_,");
        dsB.add("pi.Remark_ as StContName_,pi.OutUP_,pi.OutUP2_,pi.Volume_,pi.Weight_,pi.EnDesc_,pi.EnSpec_,pi.OldBarcode_"); // EnDesc_:英文名称; ListUP_:零售价
        dsB.add("from %s b", "TranB1B");
        dsB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), bcNo);
        dsB.add("order by b.It_");
        dsB.openReadonly();
        dsB.first();
        while (dsB.fetch()) {
            dataOut().append();
            dataOut().current().copyValues(dsB.current(), "TBNo_", "It_", "PartCode_", "Class1_", "Class2_", "Class3_",
                    "Desc_", "EnDesc_", "Spec_", "EnSpec_", "Unit_", "Num_", "SpareNum_", "Remark_", "OldBarcode_", "BoxNum_", "BoxUnit_",
                    "DefaultCW_", "PackageNum_", "CWCode_", "PartType_", "OutUP_", "OutUP2_", "Volume_",
                    "Weight_", "SPNo_", "Option_", "OrdNo_", "OrdIt_", "Brand_");
            if (upControl != UserPriceControlEnum.upHide)
                dataOut().current().copyValues(dsB.current(), "GoodUP_", "Discount_", "OriUP_", "ListUP_", "OriAmount_");
            if (dsB.getDouble("SpareNum_") == dsB.getDouble("Num_") && dsB.getDouble("SpareNum_") > 0)
                dataOut().setValue("Remark_", Lang.as("赠品  ") + dsB.getString("Remark_"));
        }
        return true;
    }

    /**
     * GetReportData2 returns receiver name, address, carrier, remark and phone in the head.
     * Because of the inner join on RecCode_, a document whose receiver has no cusinfo row leaves
     * the head empty. One output row carries the document's total package quantity AllPackageNum.
     */
    public boolean GetReportData2() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // 销售出货单
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.Logistics_,h.Remark_,h.RecCode_,c.ShortName_,c.Address_,c.Tel1_,c.Mobile_");
        cdsTmp.add("from %s h", "TranB1H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.RecCode_=c.Code_", "cusinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.openReadonly();
        if (!cdsTmp.eof()) {
            DataRow cdsTranH = dataOut().head();
            cdsTranH.setValue("Logistics_", cdsTmp.getString("Logistics_"));
            cdsTranH.setValue("Address_", cdsTmp.getString("Address_"));
            cdsTranH.setValue("CusName", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            if (!"".equals(cdsTmp.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsTmp.getString("Mobile_"));
            }
        }

        cdsTmp.clear();
        cdsTmp.add("select sum(Num1_) as AllPackageNum from %s", "TranB1B");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.openReadonly();
        DataSet cdsTranB = dataOut();
        cdsTranB.append();
        cdsTranB.setValue("AllPackageNum", cdsTmp.getDouble("AllPackageNum"));
        return true;
    }

    /**
     * Search2 lists business movements (purchase receipts and payments, sales deliveries and
     * returns, receivable cash) for a date range through SearchManager. Each found book entry is
     * appended as one row, and the rows are sorted by date, type and number.
     */
    public boolean Search2() throws Exception {
        DataRow headIn = this.dataIn().head();

        boolean chkIn = headIn.getBoolean("chkIn");
        boolean chkOutBC = headIn.getBoolean("chkOutBC");
        boolean chkOutBE = headIn.getBoolean("chkOutBE");

        if (!headIn.exists("TBDate_From"))
            throw new DataValidateException(Lang.as("统计起始日期不允许为空！"));
        if (!headIn.exists("TBDate_To"))
            throw new DataValidateException(Lang.as("统计截止日期不允许为空！"));

        Datetime dateFrom = headIn.getDatetime("TBDate_From");
        Datetime dateTo = headIn.getDatetime("TBDate_To");

        // 判断开始日期是不是小于起始帐月
        String initMonth = AccInitYearMonth.getYearMonth(this);
        // Year-months compare as yyyyMM strings, so a start month before the account's opening
        // month is rejected.
        if (initMonth.compareTo(dateFrom.getYearMonth()) > 0)
            throw new DataValidateException(String.format(Lang.as("起始日期小于开账年月:%s"), initMonth));

        DataSet dataOut = this.dataOut();
        SearchManager manage = new SearchManager(this);
        manage.setDateRange(dateFrom, dateTo, true);
        manage.addBook((bookData, virtual) -> {
            BusinessData data = (BusinessData) bookData;
            dataOut.append();
            dataOut.current().loadFromEntity(data);
            return true;
        });

        if (chkIn) {
            manage.addSource(new SearchTranA2H());
            manage.addSource(new SearchAPCashH());
        }

        // Either sales flag adds the receivable-cash source. Deliveries add the TranB1H source and
        // the BC/AG types to the return source; returns add the BE/AI types.
        if (chkOutBC || chkOutBE) {
            SearchTranB2H source = new SearchTranB2H();
            manage.addSource(new SerachARCashH());
            if (chkOutBC) {
                manage.addSource(new SearchTranB1H());
                source.getTbList().add(TBType.BC.name());
                source.getTbList().add(TBType.AG.name());
            }
            if (chkOutBE) {
                source.getTbList().add(TBType.BE.name());
                source.getTbList().add(TBType.AI.name());
            }
            manage.addSource(source);
        }
        // At least one flag must produce a source, otherwise nothing would be searched.
        if (manage.getSources().size() == 0)
            throw new DataValidateException(Lang.as("您没有指定任何有效的条件！"));

        manage.startNow();
        dataOut.setSort(new String[]
                {
                        "TBDate_", "TB_", "TBNo_"
                });
        return true;
    }

	/**
	 * GetWHCodeStock returns current stock per input line, as available quantity when the
	 * available-stock option is on and as book stock otherwise.
	 */
	public boolean GetWHCodeStock() {
		DataRow headIn = this.dataIn().head();
		DataSet dataIn = this.dataIn();

		String whCode = "";
        boolean avaiStockOption = AvailableStockOption.isOn(this);

		if (headIn.exists("WHCode_"))
			whCode = headIn.getString("WHCode_");

		for (dataIn.first(); !dataIn.eof(); dataIn.next()) {
			dataOut().append();
			// A row's CWCode_ replaces the warehouse and stays in effect for the following rows
			// that carry no CWCode_ of their own.
			if (dataIn.current().exists("CWCode_"))
				whCode = dataIn.getString("CWCode_");

			dataOut().setValue("It_", dataIn.getInt("It_"));
			if (avaiStockOption)
                dataOut().setValue("CurStock_", GetStockDetail.getAvaiNum(this, dataIn.getString("PartCode_"), whCode));
            else
                dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, dataIn.getString("PartCode_"), whCode));
		}
		return true;
	}

	/**
	 * updateCurStock writes the given CurStock_ to every line of the document that has the given
	 * part code; a part with several lines gets the same value on each.
	 */
	public boolean updateCurStock() throws DataValidateException {
		DataRow headIn = this.dataIn().head();
		DataSet dataIn = this.dataIn();
		String tbNo = headIn.getString("TBNo_");
		DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), tbNo, "");

		while (dataIn.fetch()) {
			String partCode = dataIn.getString("PartCode_");
			DataValidateException.stopRun(Lang.as("需更新库存的商品料号不允许为空！"), partCode, "");

			double curStock = dataIn.getDouble("CurStock_");
			BuildQuery f = new BuildQuery(this);
			f.byField("CorpNo_", getCorpNo());
			f.byField("TBNo_", tbNo);
			f.byField("PartCode_", partCode);
			f.add("select * from %s", new Object[] { "TranB1B" });
			MysqlQuery ds = f.open();

			while (ds.fetch()) {
				ds.edit();
				ds.setValue("CurStock_", curStock);
				ds.post();
			}
		}

		return true;
	}

	// 补填单身的描述、规格和单位字段
	public DataSet updateDescSpec(IHandle handle, DataRow headIn) throws DataValidateException {
		// updateDescSpec refreshes description, specification and unit of every line from
		// PartInfo. A line whose part no longer exists throws DataValidateException.
		String tbNo = headIn.getString("TBNo_");
		DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));

		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", getCorpNo());
		f.byField("TBNo_", tbNo);
		f.add("select * from %s", new Object[] { "TranB1B" });
		MysqlQuery ds = f.open();

		while (ds.fetch()) {
			String partCode = ds.getString("PartCode_");
			EntityOne<PartinfoEntity> entity = EntityOne.open(this, PartinfoEntity.class, new String[] { partCode })
					.isEmptyThrow(() -> new DataValidateException(Lang.as("商品不存在！")));
			ds.edit();
			ds.setValue("Desc_", entity.get().getDesc_());
			ds.setValue("Spec_", entity.get().getSpec_());
			ds.setValue("Unit_", entity.get().getUnit_());
			ds.post();
		}
		return new DataSet().setState(1);
	}

	// 按订单单号与料号修正所挂钩的OrdIt_值
	public boolean RepairTranBC_OrdIt() throws DataValidateException {
		// RepairTranBC_OrdIt rebuilds order links for the input lines. For each line it finds an
		// order line of the same order number and part, and returns that order line's number, or
		// an empty order and 0 when none matches.
		boolean Result = true;
		MysqlQuery cdsOrd = new MysqlQuery(this);
		StringBuffer OrdList = new StringBuffer();

		for (dataIn().first(); !dataIn().eof(); dataIn().next()) {
			String OrdNo = dataIn().getString("OrdNo_");
			// The order numbers are collected as a quoted list for the IN clause; a number already
			// present in the text is not added again, so OD1, OD2, OD1 give 'OD1','OD2'.
			if ("".equals(OrdList.toString()))
				OrdList.append(String.format("'%s'", OrdNo.replace("'", "''")));
			else if (Utils.pos(OrdNo, OrdList.toString()) == 0)
				OrdList.append(String.format(",'%s'", OrdNo.replace("'", "''")));
		}

		if ("".equals(Utils.trim(OrdList.toString())))
			throw new DataValidateException(Lang.as("订单单号不允许为空！"));

		cdsOrd.add(
				"select TBNo_ as OrdNo_, It_ as OrdIt_,PartCode_ from %s where CorpNo_=N'%s' and TBNo_ in (%s)",
				new Object[] { "OrdB", getCorpNo(), OrdList });
		cdsOrd.open();

		for (dataIn().first(); !dataIn().eof(); dataIn().next()) {
			dataOut().append();
			dataOut().setValue("It_", dataIn().getInt("It_"));
			dataOut().setValue("PartCode_", dataIn().getString("PartCode_"));
			// locate takes the first order line with the same order and part, so an order with two
			// lines of one part always links to the first.
			if (!cdsOrd.locate("OrdNo_;PartCode_",
					new Object[] { dataIn().getString("OrdNo_"), dataIn().getString("PartCode_") })) {
				dataOut().setValue("OrdNo_", "");
				dataOut().setValue("OrdIt_", 0);
			} else {
				dataOut().current().copyValues(cdsOrd.current(), new String[] { "OrdNo_", "OrdIt_" });
			}
		}
		return Result;
	}

	// 修正历史报价单中原币单价的操作方法
	public boolean RepairTranBC_OriUP() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
		// RepairTranBC_OriUP returns a suggested price per input line for the customer: the
		// customer price at quantity 0, then the last sale price, then the base price. Discount is
		// that price over the good price.
		DataRow headIn = this.dataIn().head();

        GetCusProductPrice price = new GetCusProductPrice(this, headIn.getString("CusCode_"));
        // All part codes are registered with prepare before the loop, so prices can be looked up
        // per part afterwards.
        dataIn().forEach(row -> price.prepare(row.getString("PartCode_")));
		while (dataIn().fetch()) {
			dataOut().append();

            ProductPrice productPrice = price.of(dataIn().getString("PartCode_"));
			double oriUP = productPrice.orGetCCPrice(0)
                    .orGetLastPrice()
                    .orGetBasePrice()
                    .get();

			dataOut().setValue("It_", dataIn().getInt("It_"));
			dataOut().setValue("OriUP_", oriUP);

            dataOut().setValue("GoodUP_", productPrice.getGoodPrice());
			// Discount is price over good price when both are non-zero (80 against 100 gives 0.8),
			// otherwise 1.
			if (oriUP != 0 && dataOut().getDouble("GoodUP_") != 0) {
				dataOut().setValue("Discount_", oriUP / dataOut().getDouble("GoodUP_"));
			} else {
				dataOut().setValue("Discount_", 1);
			}
		}
		return true;
	}

	/**
	 * Returns the NotScan_ flag of a warehouse, or false when the warehouse code is not found.
	 */
	@Deprecated
	// 获取仓别是否不需要盘点(扫描)
	public boolean GetCWCodeScanStatus(String ACWCode) {
		boolean Result = false;
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", getCorpNo());
		f.byField("CWCode_", ACWCode);
		f.add("select NotScan_ from %s", new Object[] { "stockcwlist" });
		MysqlQuery cdsTmp = f.open();
		if (!cdsTmp.eof())
			Result = cdsTmp.getBoolean("NotScan_");
		return Result;
	}

	/**
	 * 搜索客户报价单
	 */
	public boolean Search_CusBC() {
		// Search_CusBC lists sales heads with customer short names and user names. Without the
		// show-all-customers option the list is limited to the caller's own documents, and the
		// optional filters are added on top.
		DataRow headIn = this.dataIn().head();

		BuildQuery f = new BuildQuery(this);
		f.byField("h.CorpNo_", getCorpNo());
		if (headIn.exists("CusCode_"))
			f.byField("h.CusCode_", headIn.getString("CusCode_"));
		if (headIn.exists("TBNo_"))
			f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (!ShowAllCus.isOn(this))
			f.byField("h.AppUser_", this.getUserCode());
		if (headIn.exists("AppUser_"))
			f.byField("h.AppUser_", headIn.getString("AppUser_"));
		if (headIn.exists("TBDate_From"))
			f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
		// No maximum is set unless MaxRecord_ is given.
		if (headIn.exists("MaxRecord_"))
			f.setMaximum(headIn.getInt("MaxRecord_"));
		f.add("select h.*,c.ShortName_ as CusName_ ");
		f.add("from %s h ", new Object[] { "TranB1H" });
		f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ ", new Object[] { "cusinfo" });

		MysqlQuery cdsTmp = f.open();

		while (cdsTmp.fetch()) {
			String appUser = cdsTmp.getString("AppUser_");
			cdsTmp.setValue("AppName", userList.getName(appUser));
			String updateUser = cdsTmp.getString("UpdateUser_");
			cdsTmp.setValue("UpdateName", userList.getName(updateUser));
			String salesCode = cdsTmp.getString("SalesCode_");
			cdsTmp.setValue("SalesName", userList.getName(salesCode));
		}

		this.dataOut().appendDataSet(cdsTmp);
		return true;
	}

	// 导出指定报价单的明细信息
	public boolean Download_BCDetail() {
		// Download_BCDetail exports the lines of one document. Price and amount are copied only
		// when the report options do not hide the output price.
		DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);

		BuildQuery f = new BuildQuery(this);

        boolean ShowOutUP = app.getShowOutUP() != UserPriceControlEnum.upHide;
		f.add("select It_,PartCode_,CusPart_,Desc_,Spec_,Unit_,Num_,");
		f.add("SpareNum_,OriUP_,OriAmount_,Remark_ ");

		f.add("from %s ", new Object[] { "TranB1B" });
		f.byField("CorpNo_", getCorpNo());
		f.byField("TBNo_", headIn.getString("TBNo_"));

		MysqlQuery cdsTmp = f.open();

		for (cdsTmp.first(); !cdsTmp.eof(); cdsTmp.next()) {
			dataOut().append();
			dataOut().setValue("It_", cdsTmp.getInt("It_"));
			dataOut().setValue("PartCode_", cdsTmp.getString("PartCode_"));
			dataOut().setValue("CusPart_", cdsTmp.getString("CusPart_"));
			dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
			dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
			dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
			dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
			dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));

            if (ShowOutUP) {
				dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
				dataOut().setValue("OriAmount_", cdsTmp.getDouble("OriAmount_"));
			}

			dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
			dataOut().post();
		}
		return true;
	}

	// 从指定的历史报价单中复制信息出来
	public boolean CopyFromCusBC() throws DataValidateException, CusNotFindException {
		// CopyFromCusBC returns the lines of a former document priced for the given customer: the
		// customer's price column of PartInfo times the customer's discount, plus current stock in
		// the given warehouse.
		DataRow headIn = this.dataIn().head();

		Variant Discount = new Variant();
		ReportOptions app = new ReportOptions(this);

        boolean ShowOutUP = app.getShowOutUP() != UserPriceControlEnum.upHide;

		String CusCode = headIn.getString("CusCode_");
		if ("".equals(CusCode))
			throw new DataValidateException(Lang.as("客户代码不允许为空！"));
		String cwCode = headIn.getString("CWCode_");
		if ("".equals(cwCode))
			throw new DataValidateException(Lang.as("仓别代码不允许为空！"));
		String CopyBCNo = headIn.getString("TBNo_");
		if ("".equals(CopyBCNo))
			throw new DataValidateException(Lang.as("被复制的订单编号不允许为空！"));

		// 客户价格取价
		String UPField = TAppTranOD.GetUPFieldByCusCode(this, CusCode, Discount);
		// A rate of 0 becomes 1, so the price below is never zeroed by it.
		if (Discount.getDouble() == 0)
			Discount.setValue(1.0);
		// 根据选定的资料查找商品状态资料
		BuildQuery f = new BuildQuery(this);
		f.byField("b.CorpNo_", getCorpNo());
		f.byField("b.TBNo_", CopyBCNo);
		f.add("select b.PartCode_,b.CusPart_,pi.Desc_,pi.Spec_,");
		f.add("pi.Unit_,b.Num_,b.SpareNum_,b.Unit1_,b.Rate1_,b.Num1_,");
		f.add("pi.%s as OriUP_,", new Object[] { UPField });
		f.add("pi.UPControl_ from %s b ", new Object[] { "TranB1B" });
		f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ",
				new Object[] { "PartInfo" });
		MysqlQuery cdsTmp = f.open();

		for (cdsTmp.first(); !cdsTmp.eof(); cdsTmp.next()) {
			dataOut().append();
			dataOut().setValue("Code_", cdsTmp.getString("PartCode_"));
			dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
			dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
			dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
			dataOut().setValue("Unit1_", cdsTmp.getString("Unit1_"));
			dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
			dataOut().setValue("Num1_", cdsTmp.getDouble("Num1_"));
			dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
			dataOut().setValue("SpareNum_", cdsTmp.getDouble("SpareNum_"));

			String appUser = cdsTmp.getString("AppUser_");
			dataOut().setValue("AppName", userList.getName(appUser));
			String updateUser = cdsTmp.getString("UpdateUser_");
			dataOut().setValue("UpdateName", userList.getName(updateUser));
			String salesCode = cdsTmp.getString("SalesCode_");
			dataOut().setValue("SalesName", userList.getName(salesCode));
			// OriUP_ is the list price after discount, GoodUP_ the list price before it, and
			// Discount_ the rate: 100 at 0.9 gives OriUP_ 90, GoodUP_ 100.
			if (ShowOutUP) {
				dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_") * Discount.getDouble());
				dataOut().setValue("Discount_", Discount.getDouble());
				// The price column is the standard price; the customer's discount is applied to
				// it, for example 100 * 0.9 = 90.
				dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
			}

			dataOut().setValue("UPControl_", cdsTmp.getInt("UPControl_"));
			dataOut().setValue("CurStock_", GetStockDetail
					.getStockNum(this, cdsTmp.getString("PartCode_"), cwCode));
			dataOut().post();
		}
		return true;
	}

	/**
	 * 查询已生效订单在ERP系统中的单号
	 * 
	 * @throws DataException
	 */
	public boolean synchroTranBC() throws DataException {
		// synchroTranBC returns ERPID_ of a final (Final_=1) sales order in OrdH; a missing or
		// non-final order throws DataQueryException.
		DataRow headIn = this.dataIn().head();
		String OrdNo = headIn.getString("TBNo_");
		if ("".equals(OrdNo)) {
			throw new DataValidateException(Lang.as("订单单号为空，无法执行同步作业！"));
		}

		BuildQuery buildQuery = new BuildQuery(this);
		buildQuery.byField("CorpNo_", getCorpNo());
		buildQuery.byField("TBNo_", OrdNo);
		buildQuery.byParam("Final_=1");
		buildQuery.add("select ERPID_ from %s ", new Object[] { "OrdH" });
		buildQuery.open();

		if ((buildQuery.dataSet().eof())) {
			throw new DataQueryException(String.format(Lang.as("订单 %s 在ERP系统中无法查找到，无法执行同步作业！"), OrdNo));
		}
		dataOut().head().setValue("ERPID_", buildQuery.dataSet().getString("ERPID_"));
		return true;
	}
    
    /**
     * PrintPartBarCode returns the lines of one document with the part codes needed for barcode
     * labels, in line order; a document with no lines throws.
     */
    public boolean PrintPartBarCode() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String TBNo = headIn.getString("TBNo_");
        if ("".equals(TBNo)) {
            throw new DataValidateException(Lang.as("销售单号不允许为空！"));
        }

        BuildQuery fTmp = new BuildQuery(this);
        fTmp.byField("b.CorpNo_", this.getCorpNo());
        fTmp.byField("h.TBNo_", TBNo);
        fTmp.add(
                "select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,p.IDCode_,p.BoxCode_,p.BoxNum_,p.ListUP_ ");
        fTmp.add("from %s b ", "TranB1B");
        fTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB1H");
        fTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ ", "PartInfo");
        fTmp.setOrderText("order by b.TBNo_,b.It_");
        MysqlQuery cdsTmp = fTmp.open();
        if (cdsTmp.eof()) {
            throw new DataValidateException(String.format(Lang.as("帐套 %s 销售单号 %s 不存在！"), this.getCorpNo(), TBNo));
        }
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 下载销售单数据
    public boolean downloads() throws DataValidateException, ServiceExecuteException {
        // downloads returns a compact head (number, customer and sales names, status) and lines
        // with barcodes. A missing document returns false with a message instead of throwing.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("销售单号不允许为空"), "".equals(tbNo));

        // 下载销售单主档
        var f1 = new BuildQuery(this);
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("TBNo_", tbNo);
        f1.add("select TBNo_,CusCode_,SalesCode_,Status_ From %s", "TranB1H");
        var cdsTranH = f1.open();
        if (cdsTranH.eof()) {
            this.setMessage(String.format(Lang.as("没有找到销售单号：%s"), tbNo));
            return false;
        }
        var head = this.dataOut().head();
        head.setValue("TBNo_", cdsTranH.getString("TBNo_"));
        
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        head.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
        
        head.setValue("SalesName_", userList.getName(cdsTranH.getString("SalesCode_")));
        head.setValue("Status_", cdsTranH.getInt("Status_"));

        // 下载销售单明细
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("B.CorpNo_", this.getCorpNo());
        f2.byField("P.CorpNo_", this.getCorpNo());
        f2.byField("B.TBNo_", tbNo);
        f2.add("select B.TBNo_,B.It_,B.PartCode_,B.Desc_,B.Spec_,P.ReadmeUrl_,B.Unit_,B.Num_,");
        f2.add("P.IDCode_,P.BoxCode_,P.BoxNum_,P.Barcode_,P.OldBarcode_ from %s B ", "TranB1B");
        f2.add("inner join %s P on B.PartCode_=P.Code_ ", "PartInfo");
        f2.setOrderText("order by B.It_");
        
        this.dataOut().appendDataSet(f2.open());
        return true;
    }

    /**
     * SearchBCToAG lists final sales heads, optionally filtered by customer, number and date, as
     * sources for returns, with creator and updater names.
     */
    public boolean SearchBCToAG() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Final_", 1);
        f.byField("TB_", TBType.BC.name());
        if (headIn.exists("CusCode_"))
            f.byField("CusCode_", headIn.getString("CusCode_"));
        if (headIn.exists("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.exists("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        
        // from
        f.add("select * from %s ", "TranB1H");
        // order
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
 	 * Download_BCDetails lists final sales lines with the quantity still returnable and live
 	 * stock. Each given filter increments total; when none is given, the result is capped at 100
 	 * rows and a message says so.
 	 */
 	public boolean Download_BCDetails() {
 		DataRow headIn = this.dataIn().head();
 		
 		BuildQuery f = new BuildQuery(this);
 		f.byField("h.CorpNo_", this.getCorpNo());
 		f.byField("TB_", TBType.BC.name());
 		f.byField("h.Final_", 1);
 		int total = 0;
 		if (headIn.hasValue("CusCode_")) {
 			f.byField("h.CusCode_", headIn.getString("CusCode_"));
 			total++;
 		}
 		if (headIn.hasValue("TBNo_")) {
 			f.byField("h.TBNo_", headIn.getString("TBNo_"));
 			total++;
 		}
 		if (headIn.hasValue("PartCode_")) {
 			f.byField("b.PartCode_", headIn.getString("PartCode_"));
 			total++;
 		}
 		if (headIn.hasValue("It_")) {
 			f.byField("b.It_", headIn.getString("It_"));
 			total++;
 		}
 		if (headIn.hasValue("SearchText_")) {
 			var fields = new String[]{
 	 				"b.PartCode_", 
 	 				"b.Desc_", 
 	 				"b.Spec_"};
 	 		f.byLink(fields, headIn.getString("SearchText_"));
 			total++;
 		}
 		if (headIn.hasValue("TBDate_From")) {
 			f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
 			total++;
 		}
 		if (headIn.hasValue("OriUP_")) {
 			f.byField("b.OriUP_", headIn.getDouble("OriUP_"));
 			total++;
 		}
		if (headIn.hasValue("MaxRecord_")) {
			f.setMaximum(headIn.getInt("MaxRecord_"));
 			total++;
		}
 		
 		if (total == 0) {
 			f.setMaximum(100);
 			this.dataOut().head().setValue("message", Lang.as("您没有输入任何查询条件，为保障系统性能，只显示前100笔"));
 		}
 		
 		// RetreatNum is quantity minus already returned quantity, with a null AGNum_ counted as 0:
 		// Num_ 10 and AGNum_ 3 give 7.
 		String sql = "select h.TBDate_,h.TBNo_,b.It_,b.PartCode_,b.Desc_,h.Currency_,b.ManageNo_,B.BoxOriUP_,B.BoxOriAmount_," 
 		+ "b.Spec_,b.Unit_,b.Num_,(b.Num_-ifnull(b.AGNum_,0)) as RetreatNum,b.SpareNum_,b.OriUP_,b.OriAmount_,b.SPNo_," 
 		+ "b.Remark_,b.GoodUP_,b.Discount_,b.Unit1_,b.Rate1_,h.WHCode_,b.CWCode_,b.UPControl_,b.SalesScale_" 
 		+ " from TranB1H h" 
 		+ " inner join TranB1B b on h.CorpNo_=B.CorpNo_ and h.TBNo_=B.TBNo_ ";
 		f.add(sql);
 		f.setOrderText("Order By b.TBNo_,b.It_,h.TBDate_");
 		var cdsTmp = f.open();
 		
 		this.dataOut().appendDataSet(cdsTmp);
 		
 		// Stock is read live per output row from part and line warehouse.
 		while (this.dataOut().fetch()) {
 			this.dataOut().setValue("Stock", GetStockDetail.getStockNum(this,
 					this.dataOut().getString("PartCode_"),
 					this.dataOut().getString("CWCode_")));
 		}
 		return true;
 	}
	
	//更新单据锁定状态
	public boolean updateLock() throws DataValidateException {
        // updateLock sets lock_ on the heads listed in the input rows, to the boolean read from
        // the head's Status_. The company in the input must be present and equal to the caller's
        // company.
        DataRow head = this.dataIn().head();
        boolean status = head.getBoolean("Status_");
        
        DataValidateException.stopRun(Lang.as("公司别不允许为空！"), !head.hasValue("CorpNo_"));
        DataValidateException.stopRun(Lang.as("调用错误，传入的帐套代码与当前帐套不一致！"), !getCorpNo().equals(head.getString("CorpNo_")));
        //批量更新Lock字段
        while (this.dataIn().fetch()) {
        	BuildQuery f = new BuildQuery(this);
        	f.byField("CorpNo_", getCorpNo());
        	f.byField("TBNo_", this.dataIn().getString("TBNo_"));
        	f.add("select * from %s", "TranB1H");
        	MysqlQuery ds = f.open();
        	while (ds.fetch()) {
        		ds.edit();
        		ds.setValue("lock_", status);
        		ds.post();
        	}
		}
        return true;
	}
    /**
     * Plugin hooks around reversal. If updateStatus0_verify returns true it takes over, and the
     * reversal's result becomes whether the output state is 1. cancelBO runs for every plugin
     * after a completed reversal.
     */
    public interface Plugin_TAppTranBC_updateStatus0 extends Plugin {
        boolean updateStatus0_verify(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataSet head,
                                     DataSet body) throws DataException;

        void cancelBO(IHandle handle, String tbNo) throws DataException;
    }

    // 销售单 取消审核
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // UpdateStatus0 reverses one confirmed document inside the caller's transaction. It runs
        // the blocking checks, undoes stock, MRP, order, receivable, bank and credit postings
        // through one UpdateManager, resets the head to draft (or status 3 for cloud-warehouse
        // calls) and fills the output head that the caller's cancel queues read.
        List<Plugin_TAppTranBC_updateStatus0> plugins = PluginFactory.getPlugins(this,
                Plugin_TAppTranBC_updateStatus0.class);

        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        // isOtherSrc marks calls made by changeStock; such calls skip the cancel-permission check
        // and end in status 3 instead of 0.
        boolean isOtherSrc = this.dataIn().head().getBoolean("isOtherSrc");

        // 检查当前单据最终公式下的请款单是否已付款，如付款则无法执行整单作废
        this.checkExistFinalAG(tbNo);

        // 检查抛转开关是否开启和状态，抛转中的单据不准撤销
        ToBillTypeEnum billTypeEnum = (ToBillTypeEnum) cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        // A document still being transferred to billing (ToBill_ 抛转中) cannot be reversed.
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许撤销！"), billTypeEnum == ToBillTypeEnum.抛转中);

        // 没有权限的用户，不允许撤销
        PassportRecord ps = new PassportRecord(this, "sell.stock.out.wholesale");
        DataValidateException.stopRun(Lang.as("您没有销售单撤销权限，不允许撤销！"), !ps.isCancel() && !isOtherSrc);

        // 运行扩展功能
        for (Plugin_TAppTranBC_updateStatus0 plugin : plugins) {
            // The first plugin whose verify returns true ends the reversal here: no checks below
            // run and nothing below is posted.
            if (plugin.updateStatus0_verify(this, cdsTranH, cdsTranB, this.dataIn(), this.dataOut())) {
                return this.dataOut().state() == 1;
            }
        }

        // 是否客户自提仓库
        boolean isCsmCW = this.dataOut().head().getBoolean("isCsmWHCode"); //判断是否为客户自提仓库

        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
        }

        // 是否由报工单或完工入库单产生过来
        if (!"".equals(cdsTranH.getString("ManageNo_")) && !this.dataIn().head().hasValue("isADCreate")) {
            String msg = String.format(Lang.as("此单据由报工单(完工入库单)自动生成，不允许直接撤销销售单，如有需要请撤销对应的报工单(完工入库单) %s "), cdsTranH.getString("ManageNo_"));
            DataValidateException.stopRun(msg, existsOPToAD(cdsTranH.getString("ManageNo_")));
        }

        // 判断请款单是否已请款
        double payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("BankAmount_");
        String billNo = cdsTranH.getString("BillNo_");

        // verifyCR decides which kind of bill exists; the result goes to the output head as
        // createType and picks the cancel queue in updateStatus0.
        CreateBillEnum createBillEnum = ArBook.verifyCR(this, billNo, tbNo, payAmount >= cdsTranH.getDouble("BoxAmount_"), cdsTranH.getString("CusCode_"));

        // 判断是否打开工作流
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow
                .of("tb", TBType.BC.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // 检查工作流
        if (workFlowEnabled)
            WorkflowConfig.updateFlowStatus(this, tbNo);

        boolean syncErp = EnableSyncERP.isOn(this);
        // Callers that set SyncERPToVine disable the lock_ check below.
        if (this.dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }

        // 判断是否以转结算单
        if (syncErp && cdsTranH.getBoolean("lock_"))
            throw new DataValidateException(Lang.as("ERP中此销售单已抛转结账单，不允许撤销！"));

        // 被备货不允许撤消
        if (cdsTranH.getInt("ScanStatus_") == 3)
            throw new DataValidateException(Lang.as("此销售单已备货完成不允许撤销。"));

        // 扫描结案的不允许取消
        if (cdsTranH.getInt("ScanStatus_") == 4)
            throw new DataValidateException(Lang.as("此销售单已扫描结案不允许撤销。"));

        // 判断是否已转财务不允许撤销
        ITransferAcc accBean = ITransferAcc.getBean(TBType.BC);
        if (accBean != null && accBean.isToAccAR(this, tbNo))
            throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));

        // 判断是否已被下游接收, 已转成进货单不允许撤销
        if (cdsTranH.getBoolean("IsReturn_"))
            throw new DataValidateException(Lang.as("此单已被下游接收并转成进货单，不允许撤销！"));

        // 判断是否已被月结
        TAppACLockedSet.checkBusinessColse(this,
                cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检查是否已同步至U8
        var u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("consignment"));
        }

        // 判断是否已作废
        if (cdsTranH.getInt("Status_") == 0)
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        // 判断是否备货扫描完成
        if (cdsTranH.getInt("ScanStatus_") == 3)
            throw new DataValidateException(Lang.as("不可以撤消已备货完成单据！"));

        // 判断分拣单是否已删除
        if (CusMenus.isOrderMenu(this, "FrmPrintCWSorting"))
            if (cdsTranH.getInt("CWSortingCount_") != 0) {
                // 当存在分拣单不允许撤销
                String cwCode = this.getCWCode(tbNo);
                String msg = String.format(Lang.as("此单已生成分拣单，请通知仓库 [%s] 将其分拣单撤销后，再执行撤销销售单操作！"), cwCode);
                throw new DataValidateException(msg);
            } else {
                this.deletePrintCW(tbNo);
            }

        // 删除特殊保底提成名单
        if (CusMenus.isOrderMenu(this, "FrmExcludeCommission")) {
            this.updateExcludePart(tbNo);
        }

        // 新引擎服务处理
        UpdateManager um = new UpdateManager(this);
        // All book postings below are dated to the document's year-month, not the current month.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        // 处理库存
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();

        String cusCode = cdsTranH.getString("CusCode_");
        try (UpdateOrd updateOrd = new UpdateOrd(this)) {
            CusInfoEntity cusEntity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                    .orElseThrow(() -> new CusNotFindException(cusCode));
            updateOrd.setChangeToFinal(false);
            LotNo_BC bean = Application.getBean(this, LotNo_BC.class);

            // Step 1: 取消审核操作
            // 定义使用批次号的产品代码房
            Set<String> items = new HashSet<>();
            // Every line is handled in one pass: adjustment check, unfinalising, lot collection,
            // last-price refresh, MRP, stock, order write-back and security codes.
            for (cdsTranB.first(); cdsTranB.fetch(); ) {
                // A line carrying an AdjustNo_ stops the reversal with a link to that adjustment
                // document, which must be reversed first.
                if (cdsTranB.current().hasValue("AdjustNo_")) {
                    UIUrl url = new UIUrl();
                    url.setText(cdsTranB.getString("AdjustNo_"))
                            .setSite("FrmTranGR.modify")
                            .putParam("tbNo", cdsTranB.getString("AdjustNo_"));
                    throw new DataValidateException(String.format(
                            Lang.as("当前单据存在调整记录 序%s, 如需撤销请先 撤销作废销售调整单 %s"),
                            cdsTranB.getInt("It_"),
                            url.toString()));
                }

                String partCode = cdsTranB.getString("PartCode_");

                // 置商品为未结账状态
                cdsTranB.edit();
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();

                // 部份有批号的资料，需要整单记录起来，方便后续调整批号出库数量
                if (bean.isUseLotNo(this, partCode)) {
                    items.add(partCode);
                }

                // 更新客户货品最新报价
                if (cusEntity.getGetLastUP_()) {
                    LastUPRecord lastCusUP = BatchGetCusLastUP.getCusLastUP(this, cusCode, partCode);
                    EntityOne.open(this, PartCusNewUPEntity.class, cusCode, partCode).update(item -> {
                        item.setOriUP_(lastCusUP.getOriUP());
                        item.setBCNo_(lastCusUP.getTbNo());
                        item.setTBDate_(lastCusUP.getTbDate());
                    });
                }

                // 更新货品最新报价
                LastUPRecord lastUP = BatchGetCusLastUP.getPartLastUP(this, partCode);
                EntityOne.open(this, PartCusNewUPEntity.class, this.getCorpNo(), partCode).update(item -> {
                    item.setOriUP_(lastUP.getOriUP());
                    item.setBCNo_(lastUP.getTbNo());
                    item.setTBDate_(lastUP.getTbDate());
                });

                {
                    // 记录MRP库存数量变动
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setPartCode(partCode);
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setSurNum(cdsTranB.getDouble("Num_"));
                    data.setOrdNum(cdsTranB.getDouble("Num_"));
                }
                double num = cdsTranB.getDouble("Num_");
                double spareNum = cdsTranB.getDouble("SpareNum_");
                double oriUP = cdsTranB.getDouble("OriUP_");

                // Stock is returned unless the call is a cloud-warehouse call for a customer
                // pickup warehouse; that case is handled by the queue after execute instead.
                if (!isCsmCW || !isOtherSrc) {
                    StockData stockData = um.add(new StockData());
                    stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                    stockData.setPartCode(partCode);
                    stockData.setCwCode(cdsTranB.getString("CWCode_"));
                    stockData.setStock(num);
                    // Outgoing quantity and value are reversed with negative numbers; value counts
                    // only non-gift quantity: 10 units, 2 spare, price 5 give OutAmount -40.
                    stockData.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1);
                    stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                            partCode, cdsTranB.getString("CWCode_"), num, 0);
                }

                // 执行订单回写
                if ((cdsTranB.getString("OrdNo_") != null) && !"".equals(cdsTranB.getString("OrdNo_"))) {
                    updateOrd.setCusCode(cdsTranH.getString("CusCode_"));
                    updateOrd.setOrdNo(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
                    updateOrd.ExecUpdate(partCode, cdsTranB.getDouble("Num_"), TBType.BC.name());
                }

                // Security codes of each line are checked again so that the codes this document
                // released can go back to status 1.
                if (isMenusSecurity)
                    this.validatePartSecurity(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("It_"));
            }

            // 回写批号库存
            if (!isCsmCW) {
                for (String key : items)
                    bean.updateNum_Status(tbNo, key, -1);
            }
        }

        // The head returns to draft (0), or to 3 for cloud-warehouse calls. Scan state, final
        // flag, sync status and bill number are cleared, and ToBill_ goes back to waiting (待抛转).
        cdsTranH.edit();
        if (isOtherSrc) {
            cdsTranH.setValue("Status_", 3);
        } else {
            cdsTranH.setValue("Status_", 0);
        }
        cdsTranH.setValue("ScanStatus_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        // cancel bill issuance
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        {
            // 通知ERP同步撤销销售单
            SyncERP sync = new SyncERP(this);
            // The ERP sync upload receives the head and all lines as they stand after the
            // reversal.
            DataSet ds = new DataSet();
            ds.head().copyValues(cdsTranH.current());
            ds.appendDataSet(cdsTranB);
            sync.upload(this.dataIn(), "TranBC", ds);
        }

        // Step 2: 销售时, 回写客户应收账款
        double amount = cdsTranH.getDouble("BoxAmount_");
        // Receivables are reduced only for non-cash documents (PayType_ ≠ 0): the box amount and
        // tax are posted negative.
        if (cdsTranH.getInt("PayType_") != 0) {
            um.addBook(new ARAmountBook());
            um.addBook(new ObjTypeAmountBook());

            //获取客户信息
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            ARAmountData data = um.add(new ARAmountData());
            data.setCusCode(cdsTranH.getString("CusCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAddAmount(amount * -1);
            data.setTaxAmount(cdsTranH.getDouble("Tax_") * -1);

            // 根据客户的分类逐级累计销售额
            String objType = cl.get(cdsTranH.getString("CusCode_")).orElseThrow(() -> new CusNotFindException(cdsTranH.getString("CusCode_"))).getObjType_();
            if (objType == null || "".equals(objType))
                objType = this.getCusObjType(cdsTranH.getString("CusCode_"));

            // Sales are reversed at every level of the customer's object type, taking four
            // characters off each time while at least eight remain: a 12-character type posts at
            // 12 and then 8 characters.
            while (objType.length() >= 8) {
                ObjTypeAmountData data2 = um.add(new ObjTypeAmountData());
                data2.setObjType(objType);
                data2.setCurrency(cdsTranH.getString("Currency_"));
                data2.setDate(cdsTranH.getFastDate("TBDate_"));
                data2.setAddAmount(amount * -1);
                data2.setTaxAmount(cdsTranH.getDouble("Tax_") * -1);
                objType = objType.substring(0, objType.length() - 4);
            }
        }

        // Step 3: 有请款单号产生，回写 银行账的收款金额
        if (!Utils.isEmpty(billNo) && billNo.contains(cdsTranH.getString("CusCode_"))) {
            // 回写 银行账的收款金额
            um.addBook(new BankBook());
            if (cdsTranH.getInt("PayType_") == 0) {
                BankData data = um.add(new BankData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setBankCode(Lang.as("现金"));
                data.setInAmount(cdsTranH.getDouble("TOriAmount_") * -1);
            } else {
                if (cdsTranH.getDouble("BankAmount_") != 0.0) {
                    BankData data = um.add(new BankData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setBankCode(cdsTranH.getString("BankName_"));
                    data.setInAmount(cdsTranH.getDouble("BankAmount_") * -1);
                }

                if (cdsTranH.getDouble("CashAmount_") != 0.0) {
                    BankData data = um.add(new BankData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setBankCode(Lang.as("现金"));
                    data.setInAmount(cdsTranH.getDouble("CashAmount_") * -1);
                }
            }
        }

        // Step 4: 回写客户的客户信用额度
        if (cdsTranH.getInt("PayType_") == 1) {
            if (!isCsmCW || !isOtherSrc) {
                um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));

                // 回写客户的信用额度, 要注意有快递费的情况, 快递客户的额度要扣除以未付的快递费
                CreditLineData clData = um.add(new CreditLineData());
                clData.setCusCode(cdsTranH.getString("CusCode_"));
                clData.setDate(cdsTranH.getDatetime("TBDate_"));
                double creditAmount = amount - payAmount - cdsTranH.getDouble("FastAmount_");
                clData.setAmount(creditAmount * -1);

                if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
                    CreditLineData clData2 = um.add(new CreditLineData());
                    clData2.setCusCode(cdsTranH.getString("FastCorpNo_"));
                    clData2.setDate(cdsTranH.getDatetime("TBDate_"));
                    clData2.setAmount(cdsTranH.getDouble("FastAmount_") * -1);
                }
            }
        }

        // All queued stock, MRP, receivable, bank and credit entries are written here, still
        // inside the caller's transaction.
        um.execute();

        //自提更新修改库存为客户
        if (isCsmCW && isOtherSrc) {
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.BC);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
            QueueUpdatePartStock queueUpdatePartStock = Application.getBean(QueueUpdatePartStock.class);
            queueUpdatePartStock.appendToLocal(this, data);
        }

        // 如果是以前日期的销售单，存在回算库存情况，则生成队列来增加回算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            MessageGroup group = new MessageGroup(this, Lang.as("销售单跨月撤销库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }

        // 日志
        String tempStr = String.format(Lang.as("%s 撤消了已生效的销售单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // The cached balance change is the unpaid part, negated: amount 1000, paid 300 and fast 50
        // give -650. It is added to this month's receivable end amount and stored in Redis under
        // company-customer-document with the 180 expiry argument; GetReportData1 reads it back.
        double billAmount = Utils.roundTo(amount - payAmount - cdsTranH.getDouble("FastAmount_"), -2) * -1;
        if (billAmount != 0) {
            // 缓存客户应收款期末金额
            MysqlQuery cdsAmount = new MysqlQuery(this);
            cdsAmount.add("select EndAmount_ from %s where CorpNo_='%s' and ObjCode_='%s' and YM_=%s and TB_='AR'",
                    "ARAPamount", this.getCorpNo(), cusCode, new Datetime().getYearMonth());
            cdsAmount.open();
            double endAmount;
            if (cdsAmount.eof())
                endAmount = billAmount;
            else
                endAmount = cdsAmount.getDouble("EndAmount_") + billAmount;
            Redis.setValue(String.join("-", this.getCorpNo(), cusCode, tbNo),
                    Utils.formatFloat("#.##", endAmount), 180L);
        }

        DataRow headOut = this.dataOut().head();
        headOut.setValue("CorpNo_", this.getCorpNo());
        // The output head is shaped for the cancel queues: TBNo_ is the bill number, SrcNo_ the
        // sales document, and createType the bill kind found above.
        headOut.setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createBillEnum);
        headOut.setValue("CusCode_", cdsTranH.getString("CusCode_"));
        headOut.setValue("Amount_", amount);
        headOut.setValue("PayAmount_", payAmount);
        headOut.setValue("TB_", cdsTranH.getString("TB_"));
        if (isOtherSrc) {
            // For cloud-warehouse calls, show_time_ is set to ten seconds from now.
            headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
        }

        // 更新仓储区域
        this.updateStorageRegion(cdsTranH, cdsTranB);

        // 运行扩展功能
        for (Plugin_TAppTranBC_updateStatus0 plugin : plugins) {
            plugin.cancelBO(this, tbNo);
        }

        return true;
    }

    /**
     * updateStorageRegion gives back storage-region quantities taken by this document. For each
     * line's part, each region detail row adds its quantity back to the matching summary row (same
     * slot, head warehouse, part), and the detail quantity is set to 0.
     */
    private void updateStorageRegion(MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
        String tbNo = cdsTranH.getString("TBNo_");
        EntityMany<PartRegionDetailEntity> entityDetail = EntityMany.open(this, PartRegionDetailEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("tb_no_", tbNo);
        });
        // Documents with no region detail rows return at once.
        if (entityDetail.isEmpty())
            return;

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String partCode = cdsTranB.getString("PartCode_");
            EntityMany<PartRegionDetailEntity> detailEntity = EntityMany.open(this, PartRegionDetailEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("tb_no_", tbNo);
                where.eq("part_code_", partCode);
            });
            SqlQuery dataDetail = detailEntity.dataSet();

            EntityMany<PartRegionSummaryEntity> summaryEntity = EntityMany.open(this, PartRegionSummaryEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("cw_code_", cdsTranH.getString("WHCode_"));
                where.eq("part_code_", partCode);
            });
            SqlQuery dataSummary = summaryEntity.dataSet();


            dataDetail.first();
            while (dataDetail.fetch()) {
                String stCode = dataDetail.getString("st_code_");
                double num = dataDetail.getDouble("num_");

                if (dataSummary.locate("st_code_;cw_code_;part_code_", stCode, cdsTranH.getString("WHCode_"), partCode)) {
                    // The entity list and its data set keep the same row order, so recNo()-1
                    // selects the entity for the located row. A detail of 3 added to a summary of
                    // 5 gives 8.
                    PartRegionSummaryEntity partRegionSummaryEntity = summaryEntity.get(dataSummary.recNo() - 1);
                    partRegionSummaryEntity.setNum_(partRegionSummaryEntity.getNum_() + num);
                    partRegionSummaryEntity.post();
                }

                PartRegionDetailEntity partRegionDetailEntity = detailEntity.get(dataDetail.recNo() - 1);
                partRegionDetailEntity.setNum_(0D);
                partRegionDetailEntity.post();
            }
        }
    }

    /**
     * updateExcludePart clears Exclude_ on this document's commission-exclusion rows.
     */
    private void updateExcludePart(String tbNo) {
        BatchScript script = new BatchScript(this);
        script.add("update %s set Exclude_=false", "t_commission_part");
        script.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        script.exec();
    }

    /**
     * 校正商品追溯码状态（已销售、未销售）
     */
    private void validatePartSecurity(MysqlQuery ds, MysqlQuery ds2, String bcNo, String bcIt) {
        // validatePartSecurity sets each security code assigned to the given line back to status 1
        // unless another document scanned it later, stamps the user and time, and then clears the
        // final flag on the line's transecurity rows.
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s' and BCIt_='%s'", this.getCorpNo(), bcNo, bcIt);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, bcNo);
            ds.edit();
            if (notExistOtherScan) {
                ds.setValue("Status_", 1);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        BatchScript script = new BatchScript(this);
        script.add("update %s set Final_=false", "transecurity");
        script.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), bcNo, bcIt);
        script.exec();
    }

    /**
     * 判断追溯码在本销售单之后是否没有被其他单据扫描过，没有则返回true
     *
     * @param securityCode 追溯码
     * @param tbNo         销售单号
     */
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        // isExistOtherScan returns true when no other document scanned the code after this
        // document's scan, compared by UID_. It also returns true when this document has no scan
        // row for the code at all.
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

    /*
     * 是否存在成品入库到ERP上
     */
    private boolean existsOPToAD(String tbNo) {
        // existsOPToAD checks, by number prefix, the final production daily report (OP numbers) or
        // the final receipt (others) with this number.
        boolean result = false;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select *");
        if (tbNo.startsWith(TBType.OP.name())) {
            cdsTmp.add("from %s", "ProDayH");
        } else {
            cdsTmp.add("from %s", "TranC2H");
        }
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and Final_=1", getCorpNo(), tbNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            return true;
        }
        return result;
    }

    /**
     * 通过单号获取该单据的仓库编号
     */
    private String getCWCode(String tbNo) {
        // getCWCode returns the line warehouses that have a printer account, each followed by a
        // comma: "W1,W2,". Warehouses without an account are left out.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.CWCode_ as BCWCode,pi.CWCode_ as PartCWCode,sl.CWAccount_ from %s b ", "TranB1B");
        cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        cdsTmp.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ ", "stockcwlist");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s' ", getCorpNo(), tbNo);
        cdsTmp.add("group by b.CWCode_");
        cdsTmp.open();
        StringBuilder cwCode = new StringBuilder();
        while (cdsTmp.fetch()) {
            if (!"".equals(cdsTmp.getString("CWAccount_"))) {
                cwCode.append(cdsTmp.getString("BCWCode")).append(",");
            }
        }
        return cwCode.toString();
    }

    /**
     * deletePrintCW deletes all picking-slip rows of the document.
     */
    private void deletePrintCW(String tbNo) {
        BatchScript bs = new BatchScript(this);
        bs.add("delete from %s where CorpNo_='%s' and TBNo_='%s' ", "printcwsorting", getCorpNo(), tbNo);
        bs.exec();
    }

    /**
     * deleteinspection deletes all inspection rows of the document.
     */
    private void deleteinspection(String tbNo) {
        BatchScript bs = new BatchScript(this);
        bs.add("delete from %s where CorpNo_='%s' and TBNo_='%s' ", "inspection", getCorpNo(), tbNo);
        bs.exec();
    }

    /**
     * getCusObjType returns the customer's object type from a fresh read, used when the cached
     * record has none, and throws when the customer is missing.
     */
    private String getCusObjType(String cusCode) throws CusNotFindException {
        return EntityOne.open(this, CusInfoEntity.class, cusCode)
                .isEmptyThrow(() -> new CusNotFindException(cusCode))
                .get()
                .getObjType_();
    }

    /**
     * 检查是否存在生效的销售退货
     */
    private void checkExistFinalAG(String tbNo) throws DataQueryException {
        // checkExistFinalAG stops the reversal when any final return line refers to this document,
        // naming the first return found.
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s ", "TranB2B");
        ds.add("where CorpNo_='%s' and BCNo_='%s' and Final_=1", this.getCorpNo(), tbNo);
        ds.open();
        if (!ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("此销售单 %s 已存在生效的销售退货单 %s ，不允许撤销！"), tbNo, ds.getString("TBNo_")));
        }
    }

    /**
     * 改为作废状态
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // 3.1、开启主单数据
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        // 判断是否为抛转中
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        // UpdateStatus3 voids a draft document inside the caller's transaction. It clears MRP
        // demand, security-code links, lots, region quantities and barcode references, may cancel
        // an electronic waybill, and returns business-order data. Work still in transfer cannot be
        // voided.
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"), billTypeEnum == ToBillTypeEnum.抛转中);
        // 判断是否有作废权限
        PassportRecord ps = new PassportRecord(this, "sell.stock.out.wholesale");
        // The void right (isRecycle) is required for every caller, with no exception for
        // cloud-warehouse calls.
        DataValidateException.stopRun(Lang.as("您没有销售单作废权限，不允许作废！"), !ps.isRecycle());

        // 3.2、判断是否存在状态为作废的单据
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }

        // 3.3、判断单据是否已生效
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        // 修改对应拣货单据为作废
        WorkflowConfig.updateLogisticsH_B(this, tbNo);

        // ERPControl_ is reset together with the void status.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.post();

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        //更新库存总账
        um.addBook(new StockTotalBook());

        //更新账表
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        MysqlQuery ds = null;
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        // With anti-counterfeit scanning on, all security codes are detached from the document
        // before the lines are walked.
        if (isOrderMenu) {
            ds = new MysqlQuery(this);
            changePartSecurity(tbNo);
        }
        TStringList ordNoList = new TStringList();
        while (cdsTranB.fetch()) {
            MrpNumStockData mrpData = um.add(new MrpNumStockData());
            mrpData.setDate(cdsTranH.getFastDate("TBDate_"));
            mrpData.setPartCode(cdsTranB.getString("PartCode_"));
            mrpData.setCwCode(cdsTranB.getString("CWCode_"));
            // MRP surplus is reduced by each line quantity. Order demand is reduced only for lines
            // without an order; order-linked lines refresh the order's prepared quantity instead.
            mrpData.setSurNum(cdsTranB.getDouble("Num_") * -1);
            if (cdsTranB.getString("OrdNo_") != null && !"".equals(cdsTranB.getString("OrdNo_"))) {
                ordNoList.add(cdsTranB.getString("OrdNo_"));
                UpdateOrd.updatePrepareNum(this, cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
            } else {
                mrpData.setOrdNum(cdsTranB.getDouble("Num_") * -1);
            }

            // Scan rows of each line are deleted, except for account 212025.
            if (isOrderMenu && !"212025".equals(this.getCorpNo())) {
                deleteTransecurity(ds, tbNo, cdsTranB.getString("It_"), "");
            }
        }
        um.execute();

        // 特定客户删除终检信息
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                || PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            deleteinspection(tbNo);
        }

        // 同步预出货量
        if (ordNoList.count() > 0)
            UpdateOrd.updatePrepareStatus(this, ordNoList);

        // For account 181018, a document with a tracking number from one specific carrier tries to
        // cancel the electronic waybill. Success or any failure message is appended to the remark,
        // so the void is never stopped by the carrier call.
        if ("181018".equals(this.getCorpNo())) {
            if (!Utils.isEmpty(cdsTranH.getString("FastMail_")) && cdsTranH.getString("Logistics_").contains(Lang.as("菜鸟"))) {
                try {
                    boolean isCancel = this.cancelWaybill(cdsTranH);
                    if (isCancel) {
                        cdsTranH.edit();
                        cdsTranH.setValue("Remark_", cdsTranH.getString("Remark_") + Lang.as("，快递单号已取消，尽快联系发货人员确认包裹是否已发出。"));
                        cdsTranH.post();
                    }
                } catch (Exception e) {
                    cdsTranH.edit();
                    cdsTranH.setValue("Remark_", cdsTranH.getString("Remark_") + "，" + e.getMessage());
                    cdsTranH.post();
                }
            }
        }

        // The document's lot records are deleted.
        Application.getBean(this, LotNo_BC.class).delete(this, tbNo);

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的销售单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        // 一些特殊单据作废后间接作废商品调整单
        if (Application.containsBean(QueueTranBCToGoodsImpl.class)) {
            QueueTranBCToGoodsImpl queue = Application.getBean(QueueTranBCToGoodsImpl.class);
            if (queue != null) {
                String cusCode = cdsTranH.getString("CusCode_");
                EntityOne<CusInfoEntity> cusinfo = EntityOne.open(this, CusInfoEntity.class, where -> {
                    where.eq("ShortName_", Lang.as("司机商城客户"));
                });
                if (cdsTranH.current().hasValue("ManageNo_")
                        && !cusinfo.isEmpty()
                        && !Utils.isEmpty(cusCode)
                        && cusCode.equals(cusinfo.get().getCode_())) {
                    queue.append(this, cdsTranH.getString("ManageNo_"));
                }
            }
        }

        // 取货区
        deleteStorageRegion(cdsTranH, cdsTranB);

        // 追溯码行为中的销售单号
        EntityMany.open(this, Tranbarcode.class, (Consumer<SqlWhere>) where -> {
            where.eq("BCNo_", tbNo);
        }).updateAll(item -> item.setBCNo_(null));

        // A document created from a business order hands its data back to that order.
        if (Utils.isNotEmpty(cdsTranH.getString("OrderNo_"))) {
            SvrBusinessOrder.backBusinessData(this, tbNo, cdsTranH.getString("OrderNo_"));
        }

        return true;
    }

    /**
     * deleteStorageRegion removes the region records of a voided draft: for each detail slot and
     * part it deletes summary rows whose quantity is 0, and then deletes the document's detail
     * rows whose quantity is 0.
     */
    private void deleteStorageRegion(MysqlQuery cdsTranH, MysqlQuery cdsTranB) {
        String tbNo = cdsTranH.getString("TBNo_");
        EntityMany<PartRegionDetailEntity> entityDetail = EntityMany.open(this, PartRegionDetailEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("tb_no_", tbNo);
        });
        if (entityDetail.isEmpty())
            return;

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String partCode = cdsTranB.getString("PartCode_");
            EntityMany<PartRegionDetailEntity> detailEntity = EntityMany.open(this, PartRegionDetailEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("tb_no_", tbNo);
                where.eq("part_code_", partCode);
            });
            SqlQuery dataDetail = detailEntity.dataSet();

            dataDetail.first();
            while (dataDetail.fetch()) {
                String stCode = dataDetail.getString("st_code_");
                EntityMany<PartRegionSummaryEntity> summaryEntity = EntityMany.open(this, PartRegionSummaryEntity.class, (Consumer<SqlWhere>) where -> {
                    where.eq("st_code_", stCode);
                    where.eq("part_code_", partCode);
                    where.eq("num_", 0);
                });
                if (summaryEntity.isPresent()) {
                    summaryEntity.deleteAll();
                }
                detailEntity.deleteIf(item -> item.getNum_() == 0D);
            }
        }
    }

    // 菜鸟作废快递单
    private boolean cancelWaybill(MysqlQuery cdsTranH) throws DataException {
        // cancelWaybill finds the active logistics outlet whose used-carrier name equals the
        // document's carrier and asks its logistics request to cancel the tracking number. It
        // returns false when no carrier, outlet or code is found, and throws when the cancel call
        // fails.
        String logistics = cdsTranH.getString("Logistics_");
        if (Utils.isEmpty(logistics)) {
            return false;
        }

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select ol.LogisticsCode_ from %s ol", "t_o2o_logistics");
        cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_", "LogisticsUsed", this.getCorpNo());
        cdsTmp.add("where ol.CorpNo_='%s' and ol.Status_=1", this.getCorpNo());
        cdsTmp.add("and lu.Name_='%s'", logistics);
        cdsTmp.open();
        if (cdsTmp.eof()) {
            return false;
        }

        String logisticsCode = cdsTmp.getString("LogisticsCode_");
        if (Utils.isEmpty(logisticsCode)) {
            return false;
        }

        DataRow record = new DataRow();
        record.setValue("LogisticsCode_", logisticsCode);
        record.setValue("FastMail_", cdsTranH.getString("FastMail_"));

        ILogisticsRequest logisticsRequest = Application.getBean(LogisticsFactoryImpl.class).get(this, logisticsCode, "");
        if (!logisticsRequest.cancel(record)) {
            throw new DataValidateException(Lang.as("电子面单取消失败，") + logisticsRequest.getMessage());
        }
        return true;
    }

    /**
     * changePartSecurity detaches every security code from the document by clearing BCNo_ and
     * setting BCIt_ to 0, stamping user and time.
     */
    private void changePartSecurity(String bcNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s'", this.getCorpNo(), bcNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("BCNo_", "");
            ds.setValue("BCIt_", 0);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
    }

    /**
     * copyTicket appends the lines of a source document (DA, BC or OD) to a draft sales document.
     * Each line is repriced for the target customer, its stock is read, MRP is posted, and the
     * head totals are increased, all in one transaction.
     */
    public boolean copyTicket() throws DataException {
        try (Transaction tx = new Transaction(this)) {

            DataRow headIn = this.dataIn().head();

            String srcTB = headIn.getString("srcTB");
            // The source type is accepted when it appears in the text "DA,BC,OD"; the target must
            // be BC.
            DataValidateException.stopRun(Lang.as("暂只支持从DA、BC、OD单复制"), !"DA,BC,OD".contains(srcTB));

            String tarTB = headIn.getString("targetTB");
            DataValidateException.stopRun(Lang.as("暂只支持复制到BC单"), !TBType.BC.name().equals(tarTB));
            TBType type = TBType.BC;
            if (TBType.DA.name().equals(srcTB)) {
                type = TBType.DA;
            } else if (TBType.OD.name().equals(srcTB)) {
                type = TBType.OD;
            }
            var cusCredit = new CustomCredential(this, type);
            cusCredit.open(headIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), cusCredit.getTbNo()), cusCredit.getBody().size() == 0);
            // 检查目标单状态
            var srcCredit = new CustomCredential(this, TBType.BC);
            srcCredit.open(headIn.getString("targetTBNo"), true);
            // The target must be neither confirmed (Status_ 1) nor final.
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"),
                    srcCredit.head().getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("调用错误，不允许修改已生效的单据！"),
                    srcCredit.head().getBoolean("Final_"));

            MysqlQuery cdsSrcH = cusCredit.head();
            MysqlQuery cdsSrcB = cusCredit.getBody();
            MysqlQuery cdsTarH = srcCredit.head();
            MysqlQuery cdsTarB = srcCredit.getBody();

            // 数据检查
            String tarCurrency = cdsTarH.getString("Currency_");
            String srcCurrency = cdsSrcH.getString("Currency_");
            // Both documents must use the same currency.
            DataValidateException.stopRun(Lang.as("调用错误，两张单据币别不同，不允许复制粘贴！"), !tarCurrency.equals(srcCurrency));

            // 获取本币
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            // 是否启用“可用量”库存平衡检查;勾选时带出“可用量”；未勾选时带出“库存量”
            boolean avaiStockOption = AvailableStockOption.isOn(this);

            // 检查是否存在重复
            cdsSrcB.first();
            // Any part already on the target stops the copy before anything is written.
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                var err = String.format(Lang.as("当前单据已经存在商品编号 %s 【%s,%s】，不允许重复添加！"), partCode, cdsSrcB.getString("Desc_"),
                        cdsSrcB.getString("Spec_"));
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            // 执行复制动作
            double totalAmount = 0, totalBoxAmount = 0;

            String whCode = cdsTarH.getString("WHCode_");
            String cusCode = cdsTarH.getString("CusCode_");

            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // Prices use the customer's common customer code when set, otherwise the customer
            // itself; a customer missing from the lookup makes Optional.get throw.
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            cdsSrcB.forEach(row -> price.prepare(row.getString("PartCode_")));

            MrpNumStockData data;
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTarH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

            // 销售出货单是否启用多单位报价、多单位出货
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                cdsTarB.copyRecord(cdsSrcB.current(),
                        "PartCode_,CusPart_,Desc_,Spec_,Unit_,Unit1_,Discount_,OriUP_,OriAmount_,Remark_,OldPartCode_"
                                .split(","));
                // It_ is the row's position in the target data set after appending.
                cdsTarB.setValue("It_", cdsTarB.recNo());
                // Order links are kept only when copying from a confirmed order of the same
                // customer.
                if (TBType.OD.name().equals(srcTB) && cdsSrcH.getInt("Status_") == 1
                        && cdsSrcH.getString("CusCode_").equals(cdsTarH.getString("CusCode_"))) {
                    cdsTarB.setValue("OrdNo_", cdsSrcB.getString("TBNo_"));
                    cdsTarB.setValue("OrdIt_", cdsSrcB.getInt("It_"));
                }
                cdsTarB.setValue("SPNo_", cdsSrcB.getString("SPNo_"));
                cdsTarB.setValue("Num_", cdsSrcB.getDouble("Num_"));
                cdsTarB.setValue("UPControl_", cdsSrcB.getInt("UPControl_"));
                cdsTarB.setValue("SpareNum_", cdsSrcB.getDouble("SpareNum_"));
                cdsTarB.setValue("Final_", false);
                // A zero conversion rate becomes 1 with the package quantity equal to the
                // quantity.
                if (cdsSrcB.getDouble("Rate1_") != 0) {// 检查最小拆箱比例
                    cdsTarB.setValue("Rate1_", cdsSrcB.getDouble("Rate1_"));
                    cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num1_"));
                } else {
                    cdsTarB.setValue("Rate1_", 1.0);
                    cdsTarB.setValue("Num1_", cdsSrcB.getDouble("Num_"));
                }
                Variant Discount = new Variant();
                var UPField = TAppTranOD.GetUPFieldByCusCode(this, cdsTarH.getString("CusCode_"), Discount);// 获取OriUP_原始单价、折扣率
                MysqlQuery cdsPart = new MysqlQuery(this);
                // The part must exist with Used_ below 2; its price column depends on the
                // customer's price level.
                cdsPart.add("select %s as OriUP_,CWCode_ from %s", UPField, "PartInfo");
                cdsPart.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(), partCode);
                cdsPart.add("and Used_<2");
                cdsPart.open();
                DataValidateException.stopRun(
                        String.format(Lang.as("没有找到商品编号 %s【%s,%s】的商品，无法添加！"), partCode,
                                cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_")),
                        cdsPart.eof());

                // 库存仓别
                if (cwctrl)// 主档启动分仓库存管理
                    whCode = cdsPart.getString("CWCode_");
                cdsTarB.setValue("CWCode_", whCode);

                // 可用量
                if (avaiStockOption) {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getAvaiNum(this, partCode, whCode));
                } else {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, whCode));
                }

                // 启用多币别时，单价 = 当前币别客户专属单价 > 当前币别客户通用单价
                // 未启用多币别时，单价 = 本币 专属单价 > 通用单价 > 最后一次单价 > 产品报价 > 商品资料单价
                ProductPrice productPrice = price.of(partCode);
                // Price chain in the base currency: customer price at this quantity, common
                // customer price, last price, base price, then the PartInfo price column.
                double oriUP = productPrice
                        .orGetCCPrice(cdsTarB.getDouble("Num_"))
                        .orGetCommonCCPrice(cdsTarB.getDouble("Num_"))
                        .orGetLastPrice()
                        .orGetBasePrice()
                        .orElse(cdsPart.getDouble("OriUP_"));

                // In a foreign currency with the currency menu on, only quotes in that currency
                // count, and a missing quote (price 0) stops the copy.
                if (isOrderMenu && !tarCurrency.equals(defCurrency)) { // 销售相关菜单，启用多币别
                    oriUP = productPrice.orGetCCPrice(tarCurrency, cdsTarB.getDouble("Num_"))
                            .orGetCommonCCPrice(tarCurrency, cdsTarB.getDouble("Num_"))
                            .get();
                    // 未维护对应币别的报价单时不允许添加
                    DataValidateException.stopRun(String.format(Lang.as("商品 %s,%s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！"),
                            cdsSrcB.getString("Desc_"), cdsSrcB.getString("Spec_"), partCode, tarCurrency), oriUP == 0);
                    // 将原币单价、原币未税单价赋值
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", oriUP);
                    cdsTarB.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(tarCurrency, cdsTarB.getDouble("Num_"), cdsTarB.getString("Unit1_"))
                            .orGetCommonCCPrice(tarCurrency, cdsTarB.getDouble("Num_"),
                                    cdsTarB.getString("Unit1_"))
                            .orElse(oriUP * cdsTarB.getDouble("Rate1_")));
                } else {
                    // 将原币单价、原币未税单价赋值
                    cdsTarB.setValue("OriUP_", oriUP);
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("OriUP_"));
                    cdsTarB.setValue("BoxOriUP_",
                            price.of(partCode)
                                    .orGetCCPrice(cdsTarB.getDouble("Num_"), cdsTarB.getString("Unit1_"))
                                    .orGetCommonCCPrice(cdsTarB.getDouble("Num_"), cdsTarB.getString("Unit1_"))
                                    .orElse(cdsTarB.getDouble("OriUP_") * cdsTarB.getDouble("Rate1_")));
                }

                // 需要把折扣重新计算一下
                if (oriUP != 0 && cdsTarB.getDouble("GoodUP_") != 0) {
                    cdsTarB.setValue("Discount_",
                            Utils.formatFloat("0.##", oriUP / cdsTarB.getDouble("GoodUP_"))); // 折扣
                } else {
                    cdsTarB.setValue("Discount_", 1);
                }

                // 单身金额
                if (isOrderMenu) { // 销售订货单，启用多币别
                    // 金额相关值需要格式化处理
                    cdsTarB.setValue("OriAmount_", currencyRate.formatAmount(this, tarCurrency,
                            cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_")));
                    // 箱单价*箱数 = 箱原币未税金额
                    if (salesSlip) { // 销售出货单是否启用多单位报价、多单位出货
                        cdsTarB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, tarCurrency,
                                cdsTarB.getDouble("BoxOriUP_") * cdsTarB.getDouble("Num1_")));
                    }
                } else {
                    cdsTarB.setValue("OriAmount_",
                            Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                    // 箱单价*箱数 = 箱原币未税金额
                    if (salesSlip) { // 销售出货单是否启用多单位报价、多单位出货
                        cdsTarB.setValue("BoxOriAmount_",
                                cdsTarB.getDouble("BoxOriUP_") * cdsTarB.getDouble("Num1_"));
                    }
                }

                // 如果是赠品，则需要将金额赋值0
                if (cdsTarB.getDouble("SpareNum_") != 0) {
                    cdsTarB.setValue("OriAmount_", 0);
                    cdsTarB.setValue("BoxOriAmount_", 0);
                }

                cdsTarB.setValue("UpdateKey_", Utils.newGuid());
                cdsTarB.post();

                totalAmount = totalAmount + cdsTarB.getDouble("OriAmount_");
                totalBoxAmount = totalBoxAmount + cdsTarB.getDouble("BoxOriAmount_");

                // 处理MRP运算需要的数据
                data = um.add(new MrpNumStockData());
                data.setDate(cdsTarH.getFastDate("TBDate_"));
                data.setPartCode(cdsTarB.getString("PartCode_"));
                data.setCwCode(cdsTarB.getString("CWCode_"));
                data.setSurNum(cdsTarB.getDouble("Num_"));
                if (cdsTarB.getString("OrdNo_") == null || "".equals(cdsTarB.getString("OrdNo_")))
                    data.setOrdNum(cdsTarB.getDouble("Num_"));
            }
            // 执行数据入库
            um.execute();
            cdsTarH.edit();
            // Without the currency menu the copied total is added as it is. With it, Amount_ is
            // formatted in the document currency and TOriAmount_ becomes Amount_ times ExRate_ in
            // the default currency: 100 at 7 gives 700.
            if (!isOrderMenu) {
                cdsTarH.setValue("Amount_", cdsTarH.getDouble("Amount_") + totalAmount);
                cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            } else {
                // 金额相关值需要格式化处理
                cdsTarH.setValue("Amount_", currencyRate.formatAmount(this, tarCurrency,
                        cdsTarH.getDouble("Amount_") + totalAmount));
                cdsTarH.setValue("TOriAmount_", currencyRate.formatAmount(this,
                        currencyRate.getDefaultCurrency(this), cdsTarH.getDouble("Amount_") * cdsTarH.getDouble("ExRate_")));
            }
            cdsTarH.setValue("BoxAmount_", cdsTarH.getDouble("BoxAmount_") + totalBoxAmount);
            cdsTarH.post();
            tx.commit();
            return true;
        }
    }

    /**
     * getCusCredits returns a customer's credit limit AllowAmount_ and current receivable
     * ARAmount_ from cusinfo.
     */
    public boolean getCusCredits() throws DataException {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("Code_");
        if ("".equals(cusCode))
            throw new DataValidateException(Lang.as("客户代码为空，无法获取信用额度！"));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select AllowAmount_,ARAmount_ from %s ", "cusinfo");
        ds.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(), cusCode);
        ds.open();
        if (ds.eof())
            throw new DataQueryException(String.format(Lang.as("客户代码 %s 找不到！"), cusCode));

        dataOut().head().setValue("AllowAmount_", ds.getDouble("AllowAmount_"));
        dataOut().head().setValue("ARAmount_", ds.getDouble("ARAmount_"));

        return true;
    }

    /**
     * searchDraftBCNum counts open drafts per receiver in the date range and returns only
     * receivers with more than one, for example 3 drafts for receiver R and 1 for S give one row R
     * 3.
     */
    public boolean searchDraftBCNum() {
        DataRow headIn = this.dataIn().head();

        MysqlQuery cdsTmp = new MysqlQuery(this);

        cdsTmp.add("select RecCode_,count(*) as Num_ from %s ", "TranB1H");
        cdsTmp.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s' ", this.getCorpNo(),
                headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        cdsTmp.add("and TB_='BC' and Status_=0 and Final_=0 ");
        if (headIn.hasValue("RecCode_"))
            cdsTmp.add("and RecCode_='%s' ", headIn.getString("RecCode_"));

        cdsTmp.add("group by RecCode_ having count(*)>1 ");

        cdsTmp.open();

        dataOut().appendDataSet(cdsTmp);

        // 加入 RecName
        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("RecName", cl.getOrDefault(CusInfoEntity::getShortName_,
                    dataOut().getString("RecCode_")));
        }

        return true;
    }

    /**
     * searchDraftDetail lists those drafts for one receiver, by number, with receiver and sales
     * names; an empty receiver stops with an empty message.
     */
    public boolean searchDraftDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        String recCode = headIn.getString("RecCode_");
        DataValidateException.stopRun("", "".equals(recCode));
        MysqlQuery cdsTmp = new MysqlQuery(this);

        cdsTmp.add("select * from %s ", "TranB1H");
        cdsTmp.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s' ", this.getCorpNo(),
                headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        cdsTmp.add("and TB_='BC' and Status_=0 and Final_=0 ");
        cdsTmp.add("and RecCode_='%s' ", recCode);

        cdsTmp.add("order by TBNo_ ");

        cdsTmp.open();

        dataOut().appendDataSet(cdsTmp);

        // 加入 RecName
        // 加入 SalesName
        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("RecName", cl.getOrDefault(CusInfoEntity::getShortName_,
                    dataOut().getString("RecCode_")));
            String salesCode = dataOut().getString("SalesCode_");
            dataOut().setValue("SalesName", userList.getName(salesCode));
        }

        return true;
    }

    /**
     * mergeBC moves all lines of the listed MergeTBNo documents into the target document, voids
     * the emptied documents and recalculates the target total in one transaction. Every line must
     * come from a sales order, and part, gift flag and order must not repeat.
     */
    public boolean mergeBC() throws DataException, TBNoNotFindException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            DataValidateException.stopRun(Lang.as("合并单号不允许为空！"), "".equals(tbNo));
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
            int maxIt = 1;
            List<String> items = new ArrayList<>();
            if (!cdsTranB.eof()) {
                cdsTranB.setSort(new String[]{"It_ DESC"});
                cdsTranB.first();
                maxIt = cdsTranB.getInt("It_") + 1;
                while (cdsTranB.fetch()) {
                    if ("".equals(cdsTranB.getString("OrdNo_")) || cdsTranB.getInt("OrdIt_") == 0) {
                        throw new DataValidateException(String.format(Lang.as("单号 %s 单身存在无销售订单导入商品，不允许执行！"), tbNo));
                    }
                    // The duplicate key joins part code, 1 for gift or 0 otherwise, and order
                    // number with backticks.
                    String partCodeFree = cdsTranB.getString("PartCode_") + "`" + ((cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0") + "`" + cdsTranB.getString("OrdNo_"));
                    if (items.contains(partCodeFree)) {
                        throw new DataValidateException(String.format(Lang.as("单据 %s 中包含了重复商品，不允许执行！"), tbNo));
                    } else {
                        items.add(partCodeFree);
                    }
                }
            }
            dataIn.first();
            while (dataIn.fetch()) {
                //处理每一个明细单
                String mergeTBNo = dataIn.getString("MergeTBNo");
                MysqlQuery cdsMergeH = new MysqlQuery(this);
                MysqlQuery cdsMergeB = new MysqlQuery(this);
                this.OpenTranDetail(cdsMergeH, cdsMergeB, mergeTBNo, false);
                if (cdsMergeB.eof()) {
                    throw new DataQueryException(String.format(Lang.as("单号 %s 单身内容为空，无法合并！"), mergeTBNo));
                }
                while (cdsMergeB.fetch()) {
                    String partCodeFree = cdsMergeB.getString("PartCode_") + "`" + ((cdsMergeB.getDouble("SpareNum_") > 0 ? "1" : "0") + "`" + cdsMergeB.getString("OrdNo_"));
                    if (items.contains(partCodeFree)) {
                        throw new DataValidateException(String.format(Lang.as("单据 %s 中包含了重复商品，不允许执行！"), mergeTBNo));
                    } else {
                        items.add(partCodeFree);
                    }
                    if ("".equals(cdsMergeB.getString("OrdNo_")) || cdsMergeB.getInt("OrdIt_") == 0) {
                        throw new DataValidateException(String.format(Lang.as("单号 %s 单身存在无销售订单导入商品，不允许执行！"), mergeTBNo));
                    }
                    // A moved line keeps its row but changes its document number and line number.
                    cdsMergeB.edit();
                    cdsMergeB.setValue("TBNo_", tbNo);
                    cdsMergeB.setValue("It_", maxIt);
                    cdsMergeB.post();
                    maxIt++;
                }
                // The emptied source head gets amount 0 and void status.
                cdsMergeH.edit();
                cdsMergeH.setValue("TOriAmount_", 0);
                cdsMergeH.setValue("Status_", -1);
                cdsMergeH.post();
            }
            //重新刷新it号
            cdsTranB.setSort(new String[]{"Desc_", "Spec_"});//以产品名称与规格正排序
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }
            // The target is read again so the total includes the moved lines.
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
            double oriAmount = 0;
            while (cdsTranB.fetch()) {
                oriAmount += cdsTranB.getDouble("OriAmount_");
            }
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", oriAmount);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            tx.commit();
            return true;
        }
    }

    /**
     * searchBCByCWAccount lists picking slips with customer data, optionally filtered by document,
     * printer account, print window and print count. With ExportExcel_ set, each slip also gets
     * its part count and quantity.
     */
    public boolean searchBCByCWAccount() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select pc.*,h.CusCode_,h.Remark_,h.Contact_ from %s pc ", "printcwsorting");
        cdsTmp.add("inner join %s h on h.CorpNo_=pc.CorpNo_ and h.TBNo_=pc.TBNo_ ", "TranB1H");
        cdsTmp.add("where pc.CorpNo_='%s' ", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            cdsTmp.add("and pc.TBNo_='%s' ", sqlText(headIn.getString("TBNo_")));
        }
        if (headIn.hasValue("PrintCWAccount_")) {
            cdsTmp.add("and pc.PrintCWAccount_='%s' ", sqlText(headIn.getString("PrintCWAccount_")));
        }
        // The date picks the window from 10:00 the day before to 10:00 that day.
        if (headIn.hasValue("Date_From")) {
            Datetime beginDate = headIn.getFastDate("Date_From").inc(Datetime.DateType.Day, -1);
            Datetime endDate = headIn.getFastDate("Date_From");
            // 查询区间为前一日10点至当日10点
            cdsTmp.add("and pc.UpdateDate_ between '%s' and '%s'",
                    beginDate.inc(Datetime.DateType.Hour, 10).format("yyyy-MM-dd HH:mm:ss"),
                    endDate.inc(Datetime.DateType.Hour, 10).format("yyyy-MM-dd HH:mm:ss"));
        }
        if (headIn.hasValue("PrintTimes_")) {
            // A print-count range "a-b" treats an empty side as 0 ("-3" means 0 to 3); without a
            // dash the count must match exactly.
            if (headIn.getString("PrintTimes_").contains("-")) {
                String begin = headIn.getString("PrintTimes_").split("-", -1)[0];
                if (Utils.isEmpty(begin)) {
                    begin = "0";
                }
                String end = headIn.getString("PrintTimes_").split("-", -1)[1];
                if (Utils.isEmpty(end)) {
                    end = "0";
                }
                cdsTmp.add("and pc.PrintTimes_ between '%s' and '%s'", sqlText(begin), sqlText(end));
            } else {
                cdsTmp.add("and pc.PrintTimes_=%s", headIn.getInt("PrintTimes_"));
            }
        }
        cdsTmp.add("order by pc.CusCode_");
        cdsTmp.open();
        this.dataOut().appendDataSet(cdsTmp);

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        this.dataOut().first();

        // 是否导出excel
        boolean exportExcel = headIn.getBoolean("ExportExcel_");
        MysqlQuery cdsTranB = new MysqlQuery(this);
        while (this.dataOut().fetch()) {
            String updateUser = this.dataOut().getString("UpdateUser_");
            this.dataOut().setValue("UpdateName_", userList.getName(updateUser));
            String appUser = this.dataOut().getString("AppUser_");
            this.dataOut().setValue("AppName_", userList.getName(appUser));
            this.dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, this.dataOut().getString("CusCode_")));
            if (exportExcel) {
                setPart(cdsTranB, this.dataOut());
            }
        }
        return true;
    }

    /**
     * setPart counts distinct parts and sums quantity of the document's lines whose warehouse
     * belongs to the slip's printer account.
     */
    private void setPart(MysqlQuery cdsTranB, DataSet dataOut) {
        cdsTranB.clear();
        cdsTranB.add("select b.PartCode_,sum(b.Num_) as Num_");
        cdsTranB.add("from %s b ", "TranB1B");
        cdsTranB.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ ", "stockcwlist");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and sl.CWAccount_='%s' ", this.getCorpNo(), sqlText(dataOut.getString("TBNo_")), sqlText(dataOut.getString("PrintCWAccount_")));
        cdsTranB.add("group by b.PartCode_ ");
        cdsTranB.open();
        double num = 0;
        while (cdsTranB.fetch()) {
            num += cdsTranB.getDouble("Num_");
        }
        dataOut.setValue("PartCount", cdsTranB.size());
        dataOut.setValue("Num_", num);
    }

    /**
     * Same escaping as escapeSqlText: null gives "", backslashes and quotes doubled.
     */
    private static String sqlText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * searchPrintBC lists documents that have picking slips, one row per document with the highest
     * line number and total quantity. Contact, address and phone fall back to the receiver's data;
     * with PrintTimes_ given, only documents never printed are listed.
     */
    public boolean searchPrintBC() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.*,c.Contact_ as Contact,c.Address_ as Address,c.Tel1_,c.Mobile_,max(b.It_) as It_,");
        cdsTmp.add("sum(b.Num_) as Num_ from %s h ", "TranB1H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB1B");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.RecCode_=c.Code_ ", "cusinfo");
        cdsTmp.add("where h.CorpNo_='%s' and h.CWSortingCount_<>0 ", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            cdsTmp.add("and h.TBNo_='%s' ", sqlText(headIn.getString("TBNo_")));
        }
        if (headIn.hasValue("TBDate_From")) {
            cdsTmp.add("and h.TBDate_ between '%s' and '%s' ", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("PrintTimes_")) {
            cdsTmp.add("and h.PrintTimes_=0 ");
        }
        cdsTmp.add("group by h.TBNo_ order by h.UpdateDate_ ");
        cdsTmp.open();
        this.dataOut().appendDataSet(cdsTmp);

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        this.dataOut().first();
        while (this.dataOut().fetch()) {
            String salesCode = this.dataOut().getString("SalesCode_");
            this.dataOut().setValue("SalesName_", userList.getName(salesCode));
            this.dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, this.dataOut().getString("CusCode_")));
            String updateUser = this.dataOut().getString("UpdateUser_");
            this.dataOut().setValue("UpdateName_", userList.getName(updateUser));
            if ("".equals(this.dataOut().getString("Contact_"))) {
                this.dataOut().setValue("Contact_", this.dataOut().getString("Contact"));
            }
            if ("".equals(this.dataOut().getString("Address_"))) {
                this.dataOut().setValue("Address_", this.dataOut().getString("Address"));
            }
            // Phone rule when the document has none: Tel1_, else Mobile_; when both exist and
            // differ they are joined "Tel1/Mobile".
            if ("".equals(this.dataOut().getString("Tel_"))) {
                if (!"".equals(this.dataOut().getString("Tel1_"))) {
                    this.dataOut().setValue("Tel_", this.dataOut().getString("Tel1_"));
                } else {
                    this.dataOut().setValue("Tel_", this.dataOut().getString("Mobile_"));
                }
                if (!"".equals(this.dataOut().getString("Tel1_")) && !"".equals(this.dataOut().getString("Mobile_"))) {
                    if (!this.dataOut().getString("Tel1_").equals(this.dataOut().getString("Mobile_"))) {
                        this.dataOut().setValue("Tel_", this.dataOut().getString("Tel1_") + "/" + this.dataOut().getString("Mobile_"));
                    } else {
                        this.dataOut().setValue("Tel_", this.dataOut().getString("Mobile_"));
                    }
                }
            }
        }
        return true;
    }

    /**
     * 获得打印合并出货数据
     */
    @DataValidate(value = "PrintCWAccount_", message = "打印机帐号不允许为空")
    public DataSet getMergePrintCWData(IHandle handle, DataSet dataIn) {
        // 打印帐号
        String cwAccount = dataIn.head().getString("PrintCWAccount_");
        // getMergePrintCWData builds a cross table for one printer account: one row per part and
        // default location, and one column per input document holding that document's quantity,
        // plus Total_. The head stores each document label as TBNo_CusCode1, TBNo_CusCode2 … and
        // the count.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        List<Object> items = new ArrayList<>();
        dataIn.first();
        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head();
        while (dataIn.fetch()) {
            String cusCode = dataIn.getString("CusCode_");
            String contact = dataIn.getString("Contact_");
            if (Utils.isEmpty(contact)) {
                contact = cl.getOrDefault(CusInfoEntity::getContact_, cusCode);
            }
            items.add(dataIn.getString("TBNo_"));
            // The label "number, short name, contact" separated by CR-LF is also used as the
            // quantity column name, so head labels and line columns match.
            head.setValue(String.format("TBNo_CusCode%s", dataIn.recNo()), dataIn.getString("TBNo_") + "\r\n" + cl.getOrDefault(CusInfoEntity::getShortName_, cusCode) + "\r\n" + contact);
        }
        head.setValue("TotalCount", dataIn.size());
        ReportOptions app = new ReportOptions(this);
        head.setValue("CorpName_", app.getCorpName());

        // 读取单据中商品数据
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.PartCode_,p.DefaultCW_,b.Desc_,b.Spec_,sum(b.Num_) as Num_,h.CusCode_,h.Contact_");
        ds.add("from %s b", "TranB1B");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        ds.add("inner join %s sl on p.CorpNo_=sl.CorpNo_ and p.CWCode_=sl.CWCode_", "stockcwlist");
        ds.addWhere().eq("b.CorpNo_", this.getCorpNo()).in("b.TBNo_", items).eq("sl.CWAccount_", cwAccount).build();
        ds.add("group by b.PartCode_,p.DefaultCW_,b.TBNo_ order by b.PartCode_");
        ds.openReadonly();
        while (ds.fetch()) {
            // locate reuses an existing part row, so two documents with 3 and 2 of part P fill two
            // columns of one row, with Total_ 5.
            if (!dataOut.locate("PartCode_;DefaultCW_", ds.getString("PartCode_"), ds.getString("DefaultCW_"))) {
                dataOut.append();
                dataOut.setValue("Desc_", ds.getString("Desc_"));
                dataOut.setValue("Spec_", ds.getString("Spec_"));
                dataOut.setValue("PartCode_", ds.getString("PartCode_"));
                dataOut.setValue("DefaultCW_", ds.getString("DefaultCW_"));
                dataOut.setValue("ZeroShowNull", true);
            }
            String contact = ds.getString("Contact_");
            String tbNo = ds.getString("TBNo_");
            String cusCode = ds.getString("CusCode_");
            if (Utils.isEmpty(contact)) {
                contact = cl.getOrDefault(CusInfoEntity::getContact_, cusCode);
            }
            dataOut.setValue(tbNo + "\r\n" + cl.getOrDefault(CusInfoEntity::getShortName_, cusCode) + "\r\n" + contact, ds.getDouble("Num_"));
            dataOut.setValue("Total_", dataOut.getDouble("Total_") + ds.getDouble("Num_"));
        }
        return dataOut.setState(1);
    }

    /**
     * getPrintCWData returns a picking printout for one document and one printer account: the head
     * with delivery data and picking number, and the lines whose part warehouse belongs to that
     * account, in description order.
     */
    public boolean getPrintCWData() throws DataValidateException, ParseException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // 确认传入的单号
        DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), "".equals(tbNo));
        String printCWAccount = headIn.getString("PrintCWAccount_");
        DataValidateException.stopRun(Lang.as("打印机帐号不允许为空！"), "".equals(printCWAccount));
        // 查询表头内容（TranB1H表）
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select TBNo_,TBDate_,CusCode_,RecCode_,Remark_,Contact_,Address_,Tel_,AppUser_ from %s ",
                "TranB1H");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new DataValidateException(String.format(Lang.as("销售单号 %s 不存在，无法打印！"), tbNo));
        String recCode = cdsTranH.getString("CusCode_");
        if (!"".equals(cdsTranH.getString("RecCode_")))
            recCode = cdsTranH.getString("RecCode_");
        // 查询此客户的资料
        MysqlQuery cdsAddr = new MysqlQuery(this);
        cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_,Remark_ ");
        cdsAddr.add("from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", getCorpNo(), recCode);
        cdsAddr.open();
        // 向 dataOut 输出表头数据
        dataOut().head().copyValues(cdsTranH.current());
        // 设置联系人
        if (!"".equals(cdsTranH.getString("Contact_")))
            dataOut().head().setValue("Contact_", cdsTranH.getString("Contact_"));
        else
            dataOut().head().setValue("Contact_", cdsAddr.getString("Contact_"));
        // 设置送货地址
        if (!"".equals(cdsTranH.getString("Address_")))
            dataOut().head().setValue("Address_", cdsTranH.getString("Address_"));
        else
            dataOut().head().setValue("Address_", cdsAddr.getString("Address_"));
        // 设置联系电话
        if (!"".equals(cdsTranH.getString("Tel_")))
            dataOut().head().setValue("Tel1_", cdsTranH.getString("Tel_"));
        else {
            if (!"".equals(cdsAddr.getString("Tel1_")))
                dataOut().head().setValue("Tel1_", cdsAddr.getString("Tel1_"));
            else
                dataOut().head().setValue("Tel1_", cdsAddr.getString("Mobile_"));
            // Unlike the other phone rules, when both Tel1_ and Mobile_ exist they are always
            // joined, even when equal.
            if (!"".equals(cdsAddr.getString("Tel1_")) && !"".equals(cdsAddr.getString("Mobile_"))) {
                String mobile = cdsAddr.getString("Tel1_") + "/" + cdsAddr.getString("Mobile_");
                dataOut().head().setValue("Tel1_", mobile);
            }
        }
        // 客户资料
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 多法人名称
        ReportOptions app = new ReportOptions(this);
        // 当前登录者帐号
        String userCode = getUserCode();
        // 当前登录者名称
        dataOut().head().setValue("PrintUser_", userList.getName(userCode));
        // 订货人
        String appUser = cdsTranH.getString("AppUser_");
        // 订货人名称
        dataOut().head().setValue("AppName_", userList.getName(appUser));
        // 客户简称
        dataOut().head().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
        // 送货名称
        dataOut().head().setValue("RecName_", cdsAddr.getString("ShortName_"));
        // 法人公司
        dataOut().head().setValue("CorpName_", app.getCorpName());
        // 拣货序号
        dataOut().head().setValue("PickingNo_", getPickingNo(tbNo, printCWAccount));

        // 查询表身内容（TranB1B表）
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.TBNo_,b.It_,b.Desc_,b.Spec_,b.PartCode_,b.Num_,b.Unit_,b.CWCode_ as BCWCode,");
        cdsTranB.add("pi.CWCode_ as PartCWCode,pi.DefaultCW_,b.SpareNum_,b.Remark_");
        cdsTranB.add("from %s b", "TranB1B");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        cdsTranB.add("inner join %s sl on pi.CorpNo_=sl.CorpNo_ and pi.CWCode_=sl.CWCode_ ", "stockcwlist");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and sl.CWAccount_='%s'", getCorpNo(), tbNo, printCWAccount);
        cdsTranB.add("order by b.Desc_,b.Spec_");
        cdsTranB.open();
        // 向 dataOut 输出表身数据
        dataOut().appendDataSet(cdsTranB);
        dataOut().first();
        while (dataOut().fetch()) {
            // The printed warehouse is replaced by the part's own warehouse, the one the account
            // filter used.
            dataOut().setValue("CWCode_", dataOut().getString("PartCWCode"));
            dataOut().setValue("CWCodeAndDefaultCW",
                    dataOut().getString("CWCode_") + "\n" + dataOut().getString("DefaultCW_"));
        }

        return true;
    }

    /**
     * getPickingNo returns the slip's time and picking number, followed in brackets by the
     * previous lower picking number of the same customer on the same day: "... 7(5)". It returns
     * "" when the document has no slip; without an account, any one slip is used.
     */
    private String getPickingNo(String tbNo, String printCWAccount) throws ParseException {
        String pickingInfo = "";
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // The percent signs are doubled because add formats its text, so the SQL receives %Y-%m-%d
        // %H:%i.
        cdsTmp.add("select CusCode_,PickingNo_,date_format(UpdateDate_,'%%Y-%%m-%%d %%H:%%i') as Date from %s ",
                "printcwsorting");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), tbNo);
        if (!"".equals(printCWAccount))
            cdsTmp.add("and PrintCWAccount_='%s' ", printCWAccount);
        else
            cdsTmp.setMaximum(1);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            // 拣货号
            pickingInfo = cdsTmp.getString("Date") + "　" + cdsTmp.getInt("PickingNo_");
            String cusCode = cdsTmp.getString("CusCode_");
            MysqlQuery cdsTmp2 = new MysqlQuery(this);
            cdsTmp2.setMaximum(1);
            cdsTmp2.add("select PickingNo_ from %s ", "printcwsorting");
            cdsTmp2.add("where CorpNo_='%s' and TBNo_<>'%s' ", getCorpNo(), tbNo);
            cdsTmp2.add("and CusCode_='%s' and PickingNo_<%d ", cusCode, cdsTmp.getInt("PickingNo_"));
            cdsTmp2.add("and UpdateDate_>'%s' and UpdateDate_<'%s'",
                    new Datetime(cdsTmp.getString("Date")).format("yyyy-MM-dd"),
                    new Datetime(cdsTmp.getString("Date")).inc(Datetime.DateType.Day, 1).format("yyyy-MM-dd"));
            cdsTmp2.add("order by PickingNo_ desc");
            cdsTmp2.open();
            if (!cdsTmp2.eof() && cdsTmp2.getInt("PickingNo_") > 0)
                pickingInfo += "(" + cdsTmp2.getInt("PickingNo_") + ")";
        }
        return pickingInfo;
    }

    /**
     * appendToCWSorting creates or refreshes one picking slip per printer account among the
     * warehouses of the document's parts. All slips share one new picking number and become final,
     * and the head's CWSortingCount_ becomes the number of slips written.
     */
    public boolean appendToCWSorting() throws DataValidateException, TBNoNotFindException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        // 根据所有配件的仓位帐套列表分配打印帐号
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select h.RecCode_,b.TBNo_,sl.CWAccount_ from %s b ", "TranB1B");
        cdsTranB.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "TranB1H");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        cdsTranB.add("inner join %s sl on pi.CorpNo_=sl.CorpNo_ and pi.CWCode_=sl.CWCode_ ", "stockcwlist");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s' group by sl.CWAccount_", getCorpNo(), tbNo);
        cdsTranB.open();
        GetPickingNo pickingNoBuilder = new GetPickingNo(this, TBType.BC.name());
        int pickingNo = pickingNoBuilder.build();
        int count = 0;
        while (cdsTranB.fetch()) {
            String cwAccount = cdsTranB.getString("CWAccount_");
            // Warehouses without a printer account get no slip and are not counted.
            if (!"".equals(cwAccount)) {
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select * from %s ", "printcwsorting");
                cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and PrintCWAccount_='%s' ", getCorpNo(), tbNo, cwAccount);
                cdsTmp.open();
                if (cdsTmp.eof()) {
                    cdsTmp.append();
                    cdsTmp.setValue("CorpNo_", getCorpNo());
                    cdsTmp.setValue("TB_", TBType.BC.name());
                    cdsTmp.setValue("TBNo_", tbNo);
                    cdsTmp.setValue("CusCode_", cdsTranB.getString("RecCode_"));
                    cdsTmp.setValue("PrintCWAccount_", cwAccount);
                    cdsTmp.setValue("PrintTimes_", 0);
                    cdsTmp.setValue("AppUser_", getUserCode());
                    cdsTmp.setValue("AppDate_", new Datetime());
                } else
                    cdsTmp.edit();
                cdsTmp.setValue("Final_", true);
                cdsTmp.setValue("PickingNo_", pickingNo);
                cdsTmp.setValue("UpdateUser_", getUserCode());
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.post();
                count++;
            }
        }
        // 获取表头中的表身已打印分拣条数
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s ", "TranB1H");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        // 重新保存表头的表身已打印分拣条数
        cdsTranH.edit();
        cdsTranH.setValue("CWSortingCount_", count);
        cdsTranH.post();
        return true;
    }

    /**
     * updateCWSortingFinal reverses picking slips. Only the printer-account user may reverse their
     * own slip; a slip already reversed is refused, and each reversal lowers the head's slip count
     * by one.
     */
    public boolean updateCWSortingFinal() throws TBNoNotFindException, DataException {
        DataSet dataIn = dataIn();
        dataIn.first();
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            String printCWAccount = dataIn.getString("PrintCWAccount_");
            if (!getUserCode().equals(printCWAccount))
                throw new DataValidateException(String.format(Lang.as("您当前帐号为 %s，与打印机帐号 %s 不相符，无法撤销！"), getUserCode(), printCWAccount));

            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s ", "printcwsorting");
            cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and PrintCWAccount_='%s' ", getCorpNo(), tbNo, printCWAccount);
            cdsTmp.open();
            if (cdsTmp.eof())
                throw new DataQueryException(Lang.as("未找到分拣单：") + tbNo);
            else if (!cdsTmp.getBoolean("Final_"))
                throw new DataValidateException(String
                        .format(Lang.as("该分拣单 %s，打印帐号 %s ，已撤销，不需重复撤销！"), tbNo, printCWAccount));
            else {
                cdsTmp.edit();
                cdsTmp.setValue("Final_", false);
                cdsTmp.setValue("UpdateUser_", getUserCode());
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.post();
            }

            // 获取表头中的表身已打印分拣条数
            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s ", "TranB1H");
            cdsTranH.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), tbNo);
            cdsTranH.open();
            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);
            cdsTranH.edit();
            // A negative count is reset to 0 instead of being lowered further.
            if (cdsTranH.getInt("CWSortingCount_") < 0)
                cdsTranH.setValue("CWSortingCount_", 0);
            else
                cdsTranH.setValue("CWSortingCount_", cdsTranH.getInt("CWSortingCount_") - 1);
            cdsTranH.post();
        }
        return true;
    }

    /**
     * searchBehalfSale lists final delivery and AG return lines for up to a 31-day range where the
     * customer and receiver differ, with both names.
     */
    public boolean searchBehalfSale() throws DataValidateException {
        // 根据传入的客户代码、起始日期、截止日期，查询出代客下单的销售单与AG单据
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));
        Datetime dateFrom = headIn.getFastDate("TBDate_From");
        Datetime dateTo = headIn.getFastDate("TBDate_To");
        // A range more than 31 days long is rejected.
        if (dateTo.subtract(Datetime.DateType.Day, dateFrom) > 31)
            throw new DataValidateException(Lang.as("查询日期有误，只能查询31天以内的单据信息！"));
        MysqlQuery cdsBC = new MysqlQuery(this);
        cdsBC.add(
                "select h.TB_,h.CusCode_,h.RecCode_,h.Address_ as TBAddress,b.TBNo_,b.It_,b.Desc_,b.Spec_,b.PartCode_,b.Unit_,");
        cdsBC.add(
                "b.Num_,b.OriUP_,b.OriAmount_,c.Address_,h.BehalfShop_,c.Contact_,h.Contact_ as TBContact,h.BehalfIdentity_");
        cdsBC.add("from %s b", "TranB1B");
        cdsBC.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB1H");
        cdsBC.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        cdsBC.add("where b.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' ", getCorpNo(), dateFrom, dateTo);
        if (headIn.hasValue("CusCode_"))
            cdsBC.add("and h.CusCode_='%s' ", headIn.getString("CusCode_"));
        if (headIn.hasValue("Currency_"))
            cdsBC.add("and h.Currency_='%s' ", headIn.getString("Currency_"));
        cdsBC.add("and h.CusCode_<>h.RecCode_");
        cdsBC.add("and b.Final_=1");
        cdsBC.open();
        DataSet dataOut = dataOut().appendDataSet(cdsBC);
        // 客户资料
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("RecName", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("RecCode_")));
            dataOut.setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
        }
        MysqlQuery cdsAG = new MysqlQuery(this);
        cdsAG.add(
                "select h.TB_,h.CusCode_,h.RecCode_,h.Address_ as TBAddress,b.TBNo_,b.It_,b.Desc_,b.Spec_,b.PartCode_,b.Unit_,");
        cdsAG.add("b.Num_,b.OriUP_,b.OriAmount_,c.Address_,c.Contact_,h.Contact_ as TBContact from %s b ", "TranB2B");
        cdsAG.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB2H");
        cdsAG.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_=h.CusCode_ ", "cusinfo");
        cdsAG.add("where b.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and h.TB_='AG' ", getCorpNo(), dateFrom,
                dateTo);
        if (headIn.hasValue("CusCode_"))
            cdsAG.add("and h.CusCode_='%s' ", headIn.getString("CusCode_"));
        if (headIn.hasValue("Currency_"))
            cdsAG.add("and h.Currency_='%s' ", headIn.getString("Currency_"));
        cdsAG.add("and h.CusCode_<>h.RecCode_");
        cdsAG.add("and b.Final_=1");
        cdsAG.open();
        while (cdsAG.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsAG.current());
            dataOut.setValue("RecName", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("RecCode_")));
            dataOut.setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
        }
        return true;
    }

	/**
	 * 取得单据单头及单身（含商品分类），供排序使用
	 *
	 * @return boolean true 成功
	 */
	public boolean getSortData() throws TBNoNotFindException, DataQueryException {
		// getSortData returns head and lines with part classes for reordering. It refuses
		// documents with anti-counterfeit scans when that menu is on.
		DataRow headIn = this.dataIn().head();
		String tbNo = headIn.getString("TBNo_");
		MysqlQuery cdsTranH = new MysqlQuery(this);
		cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB1H", this.getCorpNo(), tbNo);
		cdsTranH.open();
		if (cdsTranH.eof()) {
			throw new TBNoNotFindException(tbNo);
		}
		MysqlQuery cdsTranB = new MysqlQuery(this);
		cdsTranB.add("select b.*,Class1_,Class2_,Class3_ from %s b", "TranB1B");
		cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
		cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), tbNo);
		cdsTranB.open();
		// 已有防伪码扫描记录的单据不允许排序
		if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
			MysqlQuery ds = getRecords(tbNo);
			if (!ds.eof()) {
				throw new DataQueryException(Lang.as("此单已有进行防伪码扫描，不允许进行排序操作！"));
			}
		}
		this.dataOut().head().copyValues(cdsTranH.current());
		this.dataOut().appendDataSet(cdsTranB);
		return true;
	}

	/**
	 * getRecords returns at most one partsecurity row for the document; callers only test whether
	 * it is empty.
	 */
	private MysqlQuery getRecords(String tbNo) {
		MysqlQuery ds = new MysqlQuery(this);
		ds.setMaximum(1);
		ds.add("select * from %s", "partsecurity");
		ds.add("where CorpNo_='%s' and BCNo_='%s'", this.getCorpNo(), tbNo);
		ds.open();
		return ds;
	}

	/**
	 * 获取单据及其对应物流网点的信息
	 *
	 * @return boolean true 成功
	 */
	public boolean getTranBC() throws DataValidateException {
		// getTranBC returns the document with its lines (except the placeholder part '{05}') and
		// the settings of the logistics outlet used to print an electronic waybill. It fails when
		// no outlet matches or when the outlet has no printer.
		DataRow headIn = this.dataIn().head();
		DataRow headOut = this.dataOut().head();
		MysqlQuery tranBCH = new MysqlQuery(this);
		tranBCH.add("select * from %s", "TranB1H");
		tranBCH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
		tranBCH.open();
		DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), tranBCH.eof());
		headOut.copyValues(tranBCH.current());
		MysqlQuery tranBCB = new MysqlQuery(this);
		tranBCB.add("select * from %s", "TranB1B");
		tranBCB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
		tranBCB.add("and PartCode_<>'{05}'");
		tranBCB.open();
		this.dataOut().appendDataSet(tranBCB);
		MysqlQuery template = new MysqlQuery(this);
		template.add("select * from %s", "t_o2o_electronictemplage");
		template.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
		template.open();
		headOut.setValue("templateCount", template.size());
		String logistics = tranBCH.getString("Logistics_");
		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select lu.Name_,ol.* from %s ol", "t_o2o_logistics");
		cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_",
				"LogisticsUsed", this.getCorpNo());
		cdsTmp.add("where ol.CorpNo_='%s' and ol.Status_=1", this.getCorpNo());
		// With no carrier on the document the default active outlet is used; otherwise the outlet
		// whose used-carrier name matches.
		if ("".equals(logistics)) {
			cdsTmp.add("and ol.Default_=1");
		} else {
			cdsTmp.add("and lu.Name_='%s'", logistics);
		}
		cdsTmp.open();
		DataValidateException.stopRun(Lang.as("没有找到对应的网点，请重新确认！"), cdsTmp.eof());
		DataValidateException.stopRun(Lang.as("请先在物流维护设置好打印机"), "".equals(cdsTmp.getString("PrintName_")));
		headOut.setValue("CorpNo_", this.getCorpNo());
		headOut.setValue("Logistics_", cdsTmp.getString("Name_"));
		headOut.setValue("LogisticsCode_", cdsTmp.getString("LogisticsCode_"));
		headOut.setValue("CustomerName_", cdsTmp.getString("CustomerName_"));
		headOut.setValue("CustomerPwd_", cdsTmp.getString("CustomerPwd_"));
		headOut.setValue("MonthCode_", cdsTmp.getString("MonthCode_"));
		headOut.setValue("Company_", cdsTmp.getString("Company_"));
		headOut.setValue("UserName_", cdsTmp.getString("UserName_"));
		headOut.setValue("Mobile_", cdsTmp.getString("Mobile_"));
		headOut.setValue("ProvinceName", cdsTmp.getString("Area1_"));
		headOut.setValue("CityName", cdsTmp.getString("Area2_"));
		headOut.setValue("ExpAreaName", cdsTmp.getString("Area3_"));
		headOut.setValue("Address", cdsTmp.getString("Address_"));
		headOut.setValue("Remark", cdsTmp.getString("Remark_"));
		headOut.setValue("PrintName_", cdsTmp.getString("PrintName_"));
		headOut.setValue("InvoicePrintName_", cdsTmp.getString("InvoicePrintName_"));
		headOut.setValue("CorpNo_", this.getCorpNo());
		headOut.setValue("TemplateUrl_", cdsTmp.getString("TemplateUrl_"));
		headOut.setValue("CustomTemplateUrl_", cdsTmp.getString("CustomTemplateUrl_"));
		headOut.setValue("SFType_", cdsTmp.getString("SFType_"));
		headOut.setValue("Insure_", cdsTmp.getString("Insure_"));
		headOut.setValue("Packaging_", cdsTmp.getBoolean("Packaging_"));
		headOut.setValue("Overweight_", cdsTmp.getBoolean("Overweight_"));
		headOut.setValue("KeepFresh_", cdsTmp.getBoolean("KeepFresh_"));
		return true;
	}

	/**
	 * 申请快递：登记快递单号，并在没有对应电子面单记录时新增一笔
	 */
	public boolean appendFastMail() throws DataValidateException {
		// appendFastMail stores the tracking number on the head, replacing any former one, and
		// adds a template row for it only when none exists yet for this document and number.
		DataRow headIn = this.dataIn().head();
		MysqlQuery tranBCH = new MysqlQuery(this);
		tranBCH.add("select * from %s", "TranB1H");
		tranBCH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
		tranBCH.open();
		DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), tranBCH.eof());
		String fastMail = headIn.getString("FastMail_");
		tranBCH.edit();
		tranBCH.setValue("FastMail_", fastMail);
		tranBCH.post();

		MysqlQuery template = new MysqlQuery(this);
		template.add("select * from %s", "t_o2o_electronictemplage");
		template.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
		template.add("and FastMail_='%s'", fastMail);
		template.open();
		if (template.eof()) {
			template.append();
			template.setValue("CorpNo_", this.getCorpNo());
			template.setValue("TBNo_", headIn.getString("TBNo_"));
			template.setValue("FastMail_", fastMail);
			template.setValue("Template_", headIn.getString("Template_"));
			template.setValue("BuildText_", headIn.getString("BuildText_"));
			template.setValue("IsElectronic_", 0);
			template.setValue("IsInvoice_", 0);
			template.setValue("Remark_", "");
			template.setValue("AppUser_", this.getUserCode());
			template.setValue("AppDate_", new Datetime());
			template.setValue("UpdateUser_", this.getUserCode());
			template.setValue("UpdateDate_", new Datetime());
			template.post();
		}
		return true;
	}

	/**
	 * 获取单据的快递单号与电子面单信息
	 *
	 * @return boolean true 成功
	 */
	public boolean getFastMail() {
		// getFastMail returns every tracking number with its template and file URL for the
		// document.
		DataRow headIn = this.dataIn().head();
		MysqlQuery tranBCH = new MysqlQuery(this);
		tranBCH.add("select et.FastMail_,et.Template_,et.OssUrl_ from %s bh", "TranB1H");
		tranBCH.add("inner join %s et on bh.CorpNo_=et.CorpNo_ and bh.TBNo_=et.TBNo_", "t_o2o_electronictemplage");
		tranBCH.add("where bh.CorpNo_='%s' and bh.TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
		tranBCH.open();
		this.dataOut().appendDataSet(tranBCH);
		return true;
	}

	/**
	 * 获取指定快递单的面单模板及对应网点的打印机
	 *
	 * @return boolean true 成功
	 */
	public boolean getTemplate() throws DataValidateException {

		// getTemplate returns one tracking number's template and the printer of the carrier's
		// outlet, resolved the same way as getTranBC.
		DataRow headIn = this.dataIn().head();
		MysqlQuery tranBCH = new MysqlQuery(this);
		tranBCH.add("select bh.Logistics_,et.FastMail_,et.Template_ from %s bh", "TranB1H");
		tranBCH.add("inner join %s et on bh.CorpNo_=et.CorpNo_ and bh.TBNo_=et.TBNo_", "t_o2o_electronictemplage");
		tranBCH.add("where bh.CorpNo_='%s' and bh.TBNo_='%s'", this.getCorpNo(), headIn.getString("TBNo_"));
		tranBCH.add("and et.FastMail_='%s'", headIn.getString("FastMail_"));
		tranBCH.open();
		DataValidateException.stopRun(Lang.as("没有找到对应的快递单，请重新确认！"), tranBCH.eof());
		String logistics = tranBCH.getString("Logistics_");
		this.dataOut().head().setValue("FastMail_", tranBCH.getString("FastMail_"));
		this.dataOut().head().setValue("Template_", tranBCH.getString("Template_"));

		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select lu.Name_,ol.* from %s ol", "t_o2o_logistics");
		cdsTmp.add("left join %s lu on lu.CorpNo_='%s' and lu.CorpNo_=ol.CorpNo_ and lu.FastCode_=ol.FastCode_",
				"LogisticsUsed", this.getCorpNo());
		cdsTmp.add("where ol.CorpNo_='%s' and ol.Status_=1", this.getCorpNo());
		if ("".equals(logistics)) {
			cdsTmp.add("and ol.Default_=1");
		} else {
			cdsTmp.add("and lu.Name_='%s'", logistics);
		}
		cdsTmp.open();
		DataValidateException.stopRun(Lang.as("没有找到对应的网点，请重新确认！"),
				cdsTmp.eof());
		DataValidateException.stopRun(Lang.as("请先在物流维护设置好打印机"), "".equals(cdsTmp.getString("PrintName_")));
		this.dataOut().head().setValue("PrintName_", cdsTmp.getString("PrintName_"));
		return true;
	}

	/**
	 * 根据条件查询已生成的快递单信息
	 *
	 * @return boolean true 成功
	 */
	public boolean searchLogistics() {
		// searchLogistics lists documents with their tracking numbers, at most 100 unless
		// MaxRecord_ is given, with customer and receiver names.
		DataRow headIn = this.dataIn().head();
		BuildQuery f = new BuildQuery(this);
		if (headIn.hasValue("TBNo_")) {
			f.byField("bh.TBNo_", headIn.getString("TBNo_"));
		}
		if (headIn.hasValue("RecCode_")) {
			f.byField("bh.RecCode_", headIn.getString("RecCode_"));
		}
		if (headIn.hasValue("FastMail_")) {
			f.byLink(new String[]{"et.FastMail_"}, headIn.getString("FastMail_"));
		}
		if (headIn.hasValue("Logistics_")) {
			f.byField("bh.Logistics_", headIn.getString("Logistics_"));
		}


		if (headIn.hasValue("TBDate_From")) {
			f.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
		}


		if (headIn.hasValue("MaxRecord_")) {
			f.setMaximum(headIn.getInt("MaxRecord_"));
		} else {
			f.setMaximum(100);
		}

		f.byField("bh.CorpNo_", getCorpNo());

		f.add("select bh.TBNo_,bh.TBDate_,bh.CusCode_,bh.RecCode_,bh.Status_,bh.Logistics_,et.FastMail_ from %s bh", "TranB1H");
		f.add("inner join %s et on bh.CorpNo_=et.CorpNo_ and bh.TBNo_=et.TBNo_", "t_o2o_electronictemplage");

		MysqlQuery template = f.open();
		BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
		while (template.fetch()) {
			template.setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, template.getString("CusCode_")));
			template.setValue("RecName", cl.getOrDefault(CusInfoEntity::getShortName_, template.getString("RecCode_")));
		}
		this.dataOut().appendDataSet(template);
		return true;
	}

	/**
	 * 获取导出PDF所需的单头与单身数据
	 *
	 * @return boolean true 成功
	 */
	public boolean getExportPdfData() throws DataValidateException {
		// getExportPdfData returns head, customer full name and lines for PDF export;
		// PackingDetail is always empty and ODManageNo copies the line batch number.
		DataRow headIn = this.dataIn().head();
		String tbNo = headIn.getString("TBNo_");
		DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
		MysqlQuery dsH = new MysqlQuery(this);
		dsH.add("select h.TBNo_,h.TBDate_,c.Name_ from %s h", "TranB1H");
		dsH.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
		dsH.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), tbNo);
		dsH.openReadonly();
		this.dataOut().head().copyValues(dsH.current());
		MysqlQuery dsB = new MysqlQuery(this);
		dsB.add("select Desc_,Spec_,Unit_,Num_,OrdNo_,Remark_,It_,ManageNo_ from %s", "TranB1B");
		dsB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
		dsB.openReadonly();
		while (dsB.fetch()) {
			this.dataOut().append();
			this.dataOut().copyRecord(dsB.current(), new String[0]);
			this.dataOut().setValue("ODManageNo", dsB.getString("ManageNo_"));
			this.dataOut().setValue("PackingDetail", "");
		}
		return true;
	}

	/**
	 * 将防伪码登记到销售单的对应单身并保存
	 *
	 * @return boolean true 成功
	 */
	public boolean updateSecurityBC() throws DataException {
		// updateSecurityBC assigns one scanned security code to a line of a sales document and
		// records the scan. The code must exist with status 1 and belong to a part on the
		// document.
		DataRow headIn = this.dataIn().head();

		DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
		DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), !headIn.hasValue("BCNo_"));

		String securityCode = headIn.getString("SecurityCode_");

		String bcNo = headIn.getString("BCNo_");
		String bcIt = headIn.getString("BCIt_");
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select * from %s", "partsecurity");
		ds.add("where CorpNo_='%s'", this.getCorpNo());
		ds.add("and SecurityCode_='%s'", securityCode);
		ds.open();
		DataValidateException.stopRun(Lang.as("出库失败，不存在此防伪码！"), ds.eof());
		DataValidateException.stopRun(Lang.as("该防伪码还未入库，不允许进行出货扫描！"), ds.getInt("Status_") != 1);

		//从草稿单找防伪码是否重复了
		MysqlQuery dsTran = new MysqlQuery(this);
		dsTran.add("select * from %s", "transecurity");
		dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode);
		dsTran.setMaximum(1);
		dsTran.open();

		boolean hasBC = true;//该防伪码是否已登记销售单号
		// For account 212025 an existing draft scan blocks only when the code already has a sales
		// number; elsewhere any draft scan blocks.
		if ("212025".equals(this.getCorpNo())) {
			hasBC = !Utils.isEmpty(ds.getString("BCNo_"));
		}
		if (!dsTran.eof() && hasBC) {
			throw new DataQueryException(String.format(Lang.as("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
		}

		String partCode = ds.getString("PartCode_");

		//判断防伪码对应的货品是否在此销售单中
		MysqlQuery dsBC = new MysqlQuery(this);
		dsBC.add("select * from %s", "TranB1B");
		dsBC.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), bcNo, partCode);
		dsBC.open();
		DataValidateException.stopRun(String.format(Lang.as("该防伪码 %s 对应商品不在此销售单中！"), securityCode), dsBC.eof());
		String it = dsBC.getString("It_");
		if (dsBC.size() > 1) {
			while (dsBC.fetch()) {
				it = dsBC.getString("It_");
				//取扫描数量未达到单身数量的第一笔单身
				MysqlQuery dsPart = new MysqlQuery(this);
				dsPart.add("select count(*) as ScanNum from %s", "transecurity");
				dsPart.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), bcNo, it);
				dsPart.open();
				if (dsPart.getDouble("ScanNum") < dsBC.getDouble("Num_"))
					break;
			}
		}
		bcIt = it;

		ds.edit();
		ds.setValue("BCNo_", bcNo);
		ds.setValue("BCIt_", bcIt);
		ds.setValue("UpdateUser_", this.getUserCode());
		ds.setValue("UpdateDate_", new Datetime());
		ds.post();
		addTransecurity(bcNo, bcIt, securityCode, partCode);
		dataOut().head().setValue("BCIt_", bcIt);
		return true;
	}

	/**
	 * updateSecurityBCALL does the same assignment for every code packed in one outer box, in one
	 * transaction, so a failing code rolls back the whole box; BCIt_ in the output is that of the
	 * last code.
	 */
	public DataSet updateSecurityBCALL(IHandle handle, DataRow headIn) throws DataException {
		try (Transaction tx = new Transaction(this)) {
			String outBoxCode = headIn.getString("OutBoxCode_");
			String bcNo = headIn.getString("BCNo_");
			String bcIt = headIn.getString("BCIt_");
			DataValidateException.stopRun(Lang.as("外箱箱码不允许为空！"), Utils.isEmpty(outBoxCode));
			DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), Utils.isEmpty(bcNo));
			// 查询外箱箱码
			MysqlQuery ds = new MysqlQuery(this);
			ds.add("select * from %s", "partsecurity");
			ds.add("where CorpNo_='%s'", getCorpNo());
			ds.add("and OutBoxCode_='%s'", outBoxCode);
			ds.open();
			DataValidateException.stopRun(Lang.as("出库失败，不存在此外箱箱码！"), ds.eof());
			while (ds.fetch()) {
				// 判断条码是否已经入库
				String securityCode = ds.getString("SecurityCode_");
				DataValidateException.stopRun(String.format(Lang.as("该外箱箱码存在防伪码 %s 还未入库，不允许进行出货扫描！"), securityCode), ds.getInt("Status_") != 1);
				// 已存在于草稿单据中的防伪码不允许重复扫描
				MysqlQuery dsTran = new MysqlQuery(this);
				dsTran.add("select * from %s", "transecurity");
				dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", getCorpNo(), securityCode);
				dsTran.open();
				if (!dsTran.eof()) {
					throw new DataQueryException(String.format(Lang.as("防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
				}
				String partCode = ds.getString("PartCode_");
				// 判断产品是否在销售单中
				MysqlQuery dsBC = new MysqlQuery(this);
				dsBC.add("select * from %s", "TranB1B");
				dsBC.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), bcNo, partCode);
				dsBC.open();
				DataValidateException.stopRun(String.format(Lang.as("该防伪码 %s 对应商品不在此销售单中！"), securityCode), dsBC.eof());
				// 规则：通过it顺序扫描，按数量进行扫描。如果超过数量则扫描到下一条it
				String it = dsBC.getString("It_");
				if (dsBC.size() > 1) {
					while (dsBC.fetch()) {
						it = dsBC.getString("It_");
						MysqlQuery dsPart = new MysqlQuery(this);
						dsPart.add("select count(*) as ScanNum from %s", "transecurity");
						dsPart.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), bcNo, it);
						dsPart.open();
						if (dsPart.getDouble("ScanNum") < dsBC.getDouble("Num_"))
							break;
					}
				}
				bcIt = it;
				// 更新当前分表防伪码
				ds.edit();
				ds.setValue("BCNo_", bcNo);
				ds.setValue("BCIt_", bcIt);
				ds.setValue("UpdateUser_", getUserCode());
				ds.setValue("UpdateDate_", new Datetime());
				ds.post();
				// 添加到主表防伪码
				addTransecurity(bcNo, bcIt, securityCode, partCode);
				// 返回计算得到的单序
				dataOut().head().setValue("BCIt_", bcIt);
			}
			tx.commit();
			return new DataSet().setState(1);
		}
	}

	/**
	 * deleteSecurityBC undoes a scan: the code must be assigned to a document that is not
	 * confirmed; its scan rows for that line are deleted and the code is detached.
	 */
	public boolean deleteSecurityBC() throws DataValidateException {
		DataRow headIn = dataIn().head();
		DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("SecurityCode_"));
		String securityCode = headIn.getString("SecurityCode_");
		// 查询当前分表防伪码
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select * from %s", "partsecurity");
		ds.add("where CorpNo_='%s'", getCorpNo());
		ds.add("and SecurityCode_='%s'", securityCode);
		ds.open();
		DataValidateException.stopRun(Lang.as("退回失败，不存在此防伪码！"), ds.eof());
		String bcNo = ds.getString("BCNo_");
		DataValidateException.stopRun(Lang.as("退回失败，该防伪码未出库，请先出库再进行退回扫描！"), "".equals(bcNo));
		// 判断销售单单据状态，已生效的销售单不允许删除防伪码
		MysqlQuery dsBC = new MysqlQuery(this);
		dsBC.add("select Status_ from %s", "TranB1H");
		dsBC.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), bcNo);
		dsBC.open();
		DataValidateException.stopRun(String.format(Lang.as("销售单 %s 不存在，无法删除防伪码！"), bcNo), dsBC.eof());
		DataValidateException.stopRun(String.format(Lang.as("销售单 %s 已生效，不允许删除防伪码！"), bcNo), dsBC.getInt("Status_") == 1);
		// 删除与防伪码对应销售单的内容
		MysqlQuery ds2 = new MysqlQuery(this);
		deleteTransecurity(ds2, bcNo, ds.getString("BCIt_"), securityCode);
		// 更新当前分表防伪码
		ds.edit();
		ds.setValue("BCNo_", "");
		ds.setValue("BCIt_", 0);
		ds.setValue("UpdateUser_", getUserCode());
		ds.setValue("UpdateDate_", new Datetime());
		ds.post();
		return true;
	}

	/**
	 * addTransecurity inserts a scan row with the document's date, customer and type, only when
	 * the same code is not yet recorded on that line.
	 */
	private void addTransecurity(String bcNo, String bcIt, String securityCode, String partCode) {
		String corpNo = getCorpNo();
		MysqlQuery dsH = new MysqlQuery(this);
		dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB1H", corpNo, bcNo);
		dsH.open();
		// 添加到主表防伪码
		MysqlQuery ds = new MysqlQuery(this);
		ds.setMaximum(1);
		ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, bcNo);
		ds.add("and It_=%s and SecurityCode_='%s'", bcIt, securityCode);
		ds.open();
		if (ds.eof()) {
			ds.append();
			ds.setValue("CorpNo_", corpNo);
			ds.setValue("TBDate_", dsH.getString("TBDate_"));
			ds.setValue("ObjCode_", dsH.getString("CusCode_"));
			ds.setValue("TB_", dsH.getString("TB_"));
			ds.setValue("TBNo_", bcNo);
			ds.setValue("It_", bcIt);
			ds.setValue("PartCode_", partCode);
			ds.setValue("SecurityCode_", securityCode);
			ds.post();
		}
	}

	/**
	 * deleteTransecurity deletes the line's scan rows; an empty security code deletes all codes of
	 * the line.
	 */
	private void deleteTransecurity(MysqlQuery ds, String tbNo, String it, String securityCode) {
		ds.clear();
		ds.add("select * from %s", "transecurity");
		ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), tbNo, it);
		if (!"".equals(securityCode)) {
			ds.add("and SecurityCode_='%s'", securityCode);
		}
		ds.open();
		while (ds.fetch()) {
			ds.delete();
		}
	}

	/**
	 * updateFlowH_B withdraws a document from workflow back to draft; confirmed and void documents
	 * are refused.
	 */
	public boolean updateFlowH_B() throws WorkingException, TBNoNotFindException, DataException {
		DataRow headIn = dataIn().head();
		String tbNo = headIn.getString("TBNo_");
		if (Utils.isEmpty(tbNo)) {
			throw new WorkingException(Lang.as("单号不允许为空"));
		}
		MysqlQuery dsH = new MysqlQuery(this);
		dsH.add("select * from %s", "TranB1H");
		dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
		dsH.open();
		if (dsH.eof()) {
			throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
		}
		// 已生效的单据不允许撤销
		if (dsH.getInt("Status_") == 1) {
			throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
		}
		if (dsH.getInt("Status_") == -1) {
			throw new DataValidateException(Lang.as("该单据已作废，不允许撤销"));
		}
		WorkflowConfig.updateFlowH_B(this, tbNo);
		dsH.edit();
		dsH.setValue("Status_", 0);
		dsH.setValue("UpdateUser_", getUserCode());
		dsH.setValue("UpdateDate_", new Datetime());
		dsH.post();
		return true;
	}

	/**
	 * getYearSaleAmount sums AddAmount_ minus BackAmount_ of the customer from January of the
	 * current year up to the current month.
	 */
	public boolean getYearSaleAmount() {
		String cusCode = dataIn().head().getString("CusCode_");
		String beginYearMonth = new Datetime().getYear() + "01";
		String endYearMonth = new Datetime().getYearMonth();
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select sum(AddAmount_-BackAmount_) as Amount from %s", "ARAPamount");
		ds.add("where CorpNo_='%s' and ObjCode_='%s' and YM_ between '%s' and '%s'", getCorpNo(), cusCode,
				beginYearMonth, endYearMonth);
		ds.open();
		dataOut().head().setValue("Amount", ds.getDouble("Amount"));
		return true;
	}

	public boolean copyItem() throws DataValidateException {
		DataRow headIn = dataIn().head();
		DataValidateException.stopRun(Lang.as("销售单号不允许为空"), !headIn.hasValue("TBNo_"));
		DataValidateException.stopRun(Lang.as("单序不允许为空"), !headIn.hasValue("It_"));
		String tbNo = headIn.getString("TBNo_");
		int it = headIn.getInt("It_");
		try (Transaction tx = new Transaction(this)) {
			// 查找被复制的源记录
			MysqlQuery ds = new MysqlQuery(this);
			ds.add("select * from %s ", "TranB1B");
			ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
			ds.add("and It_='%s'", it);
			ds.open();
			DataValidateException.stopRun(Lang.as("记录不存在，无法复制"), ds.eof());
			// 把这一条后面的所有单序都往后移一位
			MysqlQuery items = new MysqlQuery(this);
			items.add("select * from %s ", "TranB1B");
			items.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
			items.add("and It_>%s", it);
			// Lines are renumbered from the highest down, so no two lines ever share a number
			// while they move.
			items.add("order by It_ desc");
			items.open();
			while (items.fetch()) {
				items.edit();
				items.setValue("It_", items.getInt("It_") + 1);
				items.post();
			}
			// 新增一条数据出来，并设置部份栏位为最新值
			DataRow originItem = ds.current();
			ds.append();
			ds.copyRecord(originItem);
			ds.setValue("It_", it + 1);
			// The copy is all gift: spare equals quantity, amount 0, and no order link.
			ds.setValue("SpareNum_", ds.getDouble("Num_"));
			ds.setValue("OriAmount_", 0);
			ds.setValue("OrdNo_", "");
			ds.setValue("OrdIt_", 0);
			ds.post();
			tx.commit();
		}
		return true;
	}

	/**
	 * importLogisticsInfo writes tracking number, carrier, a freight text with package count,
	 * weight and pay type, and the freight amount into OtherDiscount_ for each imported row. Rows
	 * without a document number are skipped; an unknown number throws.
	 */
	public boolean importLogisticsInfo() throws DataException {
		DataSet dataIn = dataIn();
		DataValidateException.stopRun(Lang.as("导入数据为空，无法执行！"), dataIn.eof());

		MysqlQuery ds = new MysqlQuery(this);
		dataIn.first();
		while (dataIn.fetch()) {
			String bcNo = dataIn.getString("BCNo_");
			if (Utils.isEmpty(bcNo)) {
				continue;
			}
			double amount = dataIn.getDouble("FastMailAmount");
			String fastMail = dataIn.getString("FastMail_");
			String logistics = dataIn.getString("Logistics_");
			double weight = dataIn.getDouble("Weight_");
			double num1 = dataIn.getDouble("Num1_");
			String payType = dataIn.getString("PayType_");
			String freightWay = String.format(Lang.as("件数：%s；重量：%s；支付方式：%s"),
					Utils.formatFloat("#.##", num1), Utils.formatFloat("#.##", weight), payType);

			ds.clear();
			ds.add("select * from %s", "TranB1H");
			ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), bcNo);
			ds.open();
			if (ds.eof()) {
				throw new DataQueryException(Lang.as("销售单号不存在！") + bcNo);
			}
			ds.edit();
			ds.setValue("FastMail_", fastMail);
			ds.setValue("Logistics_", logistics);
			ds.setValue("FreightWay_", freightWay);
			ds.setValue("OtherDiscount_", amount);
			ds.post();
		}

		return true;
	}

	/**
	 * recycle reverses and then voids a document. UpdateStatus0 leaves it as a non-final draft,
	 * which the final check in UpdateStatus3 requires; both work on the same query objects, and
	 * UpdateStatus3 reopens them.
	 */
	@DataValidate(value = "tbNo")
	@Description("撤消并作废指定出货单")
	public boolean recycle(IHandle handle, DataRow headIn) throws DataException {
		String tbNo = Utils.safeString(headIn.getString("tbNo"));

		MysqlQuery cdsBCH = new MysqlQuery(handle);
		MysqlQuery cdsBCB = new MysqlQuery(handle);
		OpenTranDetail(cdsBCH, cdsBCB, tbNo, false);

		UpdateStatus0(cdsBCH, cdsBCB, tbNo);

		UpdateStatus3(cdsBCH, cdsBCB, tbNo);
		return true;
	}

	/**
	 * checkBCUP lists confirmed delivery lines whose sale price differs from the customer's level
	 * price and puts that price into OutUP_. Level 0 uses OutUP_, 1 OutUP2_, 2 ListUP_, and any
	 * other InUP_.
	 */
	public DataSet checkBCUP(IHandle handle, DataRow headIn) throws DataException {
		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.Unit_,b.OriUP_,b.Discount_,");
		cdsTmp.add("p.InUP_,p.OutUP_,p.OutUP2_,p.ListUP_,h.CusCode_,c.ShortName_ as CusName_,c.OutUPLevel_");
		cdsTmp.add("from %s h", "TranB1H");
		cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
		cdsTmp.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
		cdsTmp.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
		SqlWhere where = cdsTmp.addWhere();
		where.setDataRow(headIn);
		where.eq("h.CorpNo_", getCorpNo()).between("h.TBDate_", headIn.getFastDate("TBDate_From"),
				headIn.getFastDate("TBDate_To"));
		where.eq("h.TB_", TBType.BC.name()).eq("h.Status_", 1);
		where.eq("h.CusCode_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_");
		// 提供一个搜寻栏位，作用将产品代码，名称，规格侦测一起
		if (headIn.hasValue("SearchText_")) {
			String searchText = headIn.getString("SearchText_");
			where.AND().like("b.PartCode_", searchText, SqlWhere.LinkOptionEnum.All).or().like("b.Desc_", searchText,
					SqlWhere.LinkOptionEnum.All).or().like("b.Spec_", searchText, SqlWhere.LinkOptionEnum.All).or();
		}
		Variant ADay = new Variant();
		if (HideHistory.isHideHistoryData(this, ADay))
			where.gte("h.TBDate_", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
		where.build();
		// Rows are deleted from the read result only; with storage disabled nothing is written
		// back.
		cdsTmp.openReadonly().disableStorage();
		while (cdsTmp.fetch()) {
			int upLevel = cdsTmp.getInt("OutUPLevel_");
			// 按客户单价等级取单价：0取OutUP_，1取OutUP2_，2取ListUP_，其他取InUP_；与原单价相同的记录剔除
			if (upLevel == 0) {
				if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("OutUP_")) {
					cdsTmp.delete();
					continue;
				}
				cdsTmp.setValue("OutUP_", cdsTmp.getDouble("OutUP_"));
			} else if (upLevel == 1) {
				if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("OutUP2_")) {
					cdsTmp.delete();
					continue;
				}
				cdsTmp.setValue("OutUP_", cdsTmp.getDouble("OutUP2_"));
			} else if (upLevel == 2) {
				if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("ListUP_")) {
					cdsTmp.delete();
					continue;
				}
				cdsTmp.setValue("OutUP_", cdsTmp.getDouble("ListUP_"));
			} else {
				if (cdsTmp.getDouble("OriUP_") == cdsTmp.getDouble("InUP_")) {
					cdsTmp.delete();
					continue;
				}
				cdsTmp.setValue("OutUP_", cdsTmp.getDouble("InUP_"));
			}
		}
		return cdsTmp.setState(1);
	}

    /**
     * checkBCUpdateStatus1 confirms several documents after inspection, in one transaction. It
     * adjusts quantities to the inspected counts, dates each document today, saves, confirms
     * through comeIntoForce, and only after the commit sends the follow-up queues and one batch
     * Plugin_SearchU9 sync.
     */
    public boolean checkBCUpdateStatus1() throws DataException {
        String[] tbNos = dataIn().head().getString("tbNos").split(",");
        List<DataSet> dataSets = new ArrayList<>();
        try (Transaction tx = new Transaction(this)) {
            for (String tbNo : tbNos) {
                ServiceSign svr = TradeServices.TAppInspection.search.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    throw new DataQueryException(String.format(Lang.as("单据 %s 生效失败，原因：%s"), tbNo, svr.message()));
                }
                DataSet inspection = svr.dataOut();
                dataIn().head().setValue("TBNo_", tbNo);
                dataOut().clear();
                if (!download()) {
                    throw new DataQueryException(String.format(Lang.as("单据 %s 生效失败，原因：%s"), tbNo, dataOut().message()));
                }
                DataSet dataOut = dataOut();
                // The inspection and the document must have the same number of lines and matching
                // line numbers, or the whole batch stops.
                if (inspection.size() != dataOut.size()) {
                    throw new DataQueryException(Lang.as("销售单明细和出货复检记录不一致！"));
                }
                boolean update = false;
                if (!dataOut.head().getString("TBDate_").equals(new FastDate().toString())) {
                    dataOut.head().setValue("TBDate_", new FastDate());
                    update = true;
                }
                dataOut.first();
                while (dataOut.fetch()) {
                    if (!inspection.locate("It_", dataOut.getInt("It_"))) {
                        throw new DataQueryException(Lang.as("销售单明细和出货复检记录不一致！"));
                    }
                    double checkNum = inspection.getDouble("CheckNum_");
                    // Every line needs an inspected count above zero.
                    if (!(checkNum > 0)) {
                        throw new DataQueryException(String.format(Lang.as("单据 %s 生效失败，原因：存在待扫描商品"), tbNo));
                    }
                    // 修改数量，检验记录重置未扫码数
                    if (dataOut.getDouble("Num_") != checkNum) {
                        // A changed count resets quantity, amount rounded to four decimals, and
                        // package quantity: price 2.5 and count 4 give 10. A spare quantity that
                        // differs becomes the count with amount 0.
                        dataOut.setValue("Num_", checkNum);
                        // 金额
                        dataOut.setValue("OriAmount_",
                                Utils.roundTo(dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_"), -4));
                        // 换算数量
                        if (dataOut.getDouble("Rate1_") != 0) {
                            dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                        }
                        inspection.setValue("Num_", checkNum);
                        // 备品数量不为0且与复检数量不同时，改为复检数量并清零金额
                        if (dataOut.getDouble("SpareNum_") != 0
                                && dataOut.getDouble("SpareNum_") != checkNum) {
                            dataOut.setValue("SpareNum_", checkNum);
                            dataOut.setValue("OriAmount_", 0);
                        }
                        update = true;
                    }
                }
                if (update) {
                    TranBCSave obj = Application.getBean(this, TranBCSave.class);
                    obj.ready(this);
                    obj.dataIn().clear();
                    obj.dataIn().appendDataSet(dataOut, true);
                    if (!obj.modify()) {
                        throw new DataQueryException(obj.message());
                    }
                    ServiceSign svr2 = TradeServices.TAppInspection.updateAll.callLocal(this, inspection);
                    if (svr2.isFail()) {
                        throw new DataQueryException(svr2.message());
                    }
                }
                // Only documents that really confirmed are kept for the follow-up queues.
                DataSet dataSet = comeIntoForce();
                if (dataSet.head().getBoolean("result")) {
                    dataSets.add(dataSet);
                }
            }
            tx.commit();
        }
        // Status_ 1 is set in the input head so afterSendQueue and its consumers see the confirmed
        // status.
        dataIn().head().setValue("Status_", 1); // 生效
        dataSets.forEach(item -> {
            afterSendQueue(item, item.head().getString("TBNo_"), true);
        });
        // 批量同步U9
        Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
        if (pluginsOne.isPresent()) {
            pluginsOne.get().batchSyncToU9(this, TBType.BC.name(), Arrays.asList(tbNos), 1);
        }
        return true;
    }

    /**
     * countLotDetailNotAB lists draft delivery lines of lot-tracked parts with a batch number,
     * alongside the quantity finished for that batch. WaitNum_ is total sold minus finished per
     * batch and part, or 0 when either is unknown; NoFinishNum_ drops rows with nothing waiting.
     */
    @Override
    public DataSet countLotDetailNotAB(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_,b.ManageNo_,b.PartCode_,b.Num_,b.Desc_,b.Spec_ from %s h", "TranB1H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        query.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        where.eq("h.Status_", 0);
        where.eq("pi.UseLotNumber_", 1);
        if (headIn.hasValue("ManageNo_")) {
            where.like("b.ManageNo_", headIn.getString("ManageNo_"), SqlWhere.LinkOptionEnum.All);
        }
        // 搜索
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("pi.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("pi.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("pi.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }

        where.build();
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(500);
        }
        query.add("order by h.TBNo_ desc");
        query.open();
        Map<String, Double> finishSumMap = new LinkedHashMap<>();
        Map<String, Double> saleSumMap = new LinkedHashMap<>();
        var query21 = new MysqlQuery(handle);
        query.first();
        while (query.fetch()) {
            // 批号
            String manageNo = query.getString("ManageNo_");
            String partCode = query.getString("PartCode_");
            String desc = query.getString("Desc_");
            String spec = query.getString("Spec_");
            double num = query.getDouble("Num_");
            double finishNum = 0;
            // Lines without a batch number are not output.
            if (!Utils.isEmpty(manageNo)) {
                // 生产单
                String key = manageNo + "`" + partCode;
                // Finished quantity per batch and part is queried once and cached; batches without
                // finished receipts are not cached and stay at 0.
                if (finishSumMap.containsKey(key)) {
                    finishNum = finishSumMap.get(key);
                } else {
                    query21.clear();
                    query21.add("select pb.ODManageNo_,b.PartCode_,sum(b.Num_) as FinishNum_ from %s b", "TranA2B");
                    query21.add(
                            "inner join %s pb on b.CorpNo_=pb.CorpNo_ and b.PurNo_=pb.TBNo_ and b.PartCode_=pb.PartCode_ ",
                            "PurB");
                    SqlWhere addWhere = query21.addWhere();
                    addWhere.eq("b.CorpNo_", handle.getCorpNo());
                    addWhere.eq("b.PartCode_", partCode);
                    addWhere.eq("b.Final_", 1); // 强制完工之后的完工批号
                    addWhere.eq("pb.ODManageNo_", manageNo); // 领料生产单=扫描批号
                    addWhere.eq("pb.Final_", 1);
                    addWhere.build();
                    query21.open();
                    if (!query21.eof()) {
                        finishNum = query21.getDouble("FinishNum_");
                        finishSumMap.put(key, query21.getDouble("FinishNum_"));
                    }
                }
                // 销货量
                if (saleSumMap.containsKey(key)) {
                    saleSumMap.put(key, saleSumMap.get(key) + num); // 累加
                } else {
                    saleSumMap.put(key, num);
                }
                // 塞入数据
                dataOut.append();
                dataOut.setValue("ManageNo_", manageNo);
                dataOut.setValue("TBNo_", query.getString("TBNo_"));
                dataOut.setValue("It_", query.getInt("It_"));
                dataOut.setValue("PartCode_", partCode);
                dataOut.setValue("Desc_", desc);
                dataOut.setValue("Spec_", spec);
                dataOut.setValue("Num_", num);
                dataOut.setValue("FinishNum_", finishNum);
            }
        }
        dataOut.first();
        while (dataOut.fetch()) {
            String manageNo = dataOut.getString("ManageNo_");
            String partCode = dataOut.getString("PartCode_");
            String key = manageNo + "`" + partCode;
            dataOut.setValue("WaitNum_", 0);
            if (saleSumMap.containsKey(key) && finishSumMap.containsKey(key)) {
                dataOut.setValue("WaitNum_", saleSumMap.get(key) - finishSumMap.get(key));
            }
            if (headIn.getBoolean("NoFinishNum_") && dataOut.getDouble("WaitNum_") <= 0) {
                dataOut.delete();
            }
        }
        return dataOut.setOk();
    }

    // 销货单批号明细
    @Override
    public DataSet searchSaleDeatil(IHandle handle, DataRow headIn) {
        // searchSaleDeatil lists draft delivery lines of lot-tracked parts that carry a batch
        // number, at most 500 unless MaxRecord_ is given.
        DataSet dataOut = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_,b.ManageNo_,b.PartCode_,b.Num_,b.Desc_,b.Spec_ from %s h", "TranB1H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        query.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            where.eq("h.TBNo_", headIn.getString("TBNo_"));
        }
        where.between("h.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        where.eq("h.Status_", 0);
        where.eq("pi.UseLotNumber_", 1);
        if (headIn.hasValue("ManageNo_")) {
            where.eq("b.ManageNo_", headIn.getString("ManageNo_"));
        }
        // 搜索
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("pi.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("pi.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("pi.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }

        where.build();
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(500);
        }
        query.add("order by h.TBNo_ desc");
        query.open();
        query.first();
        while (query.fetch()) {
            // 批号
            String manageNo = query.getString("ManageNo_");
            if (!Utils.isEmpty(manageNo)) {
                dataOut.append();
                dataOut.copyRecord(query.current(), "ManageNo_", "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Num_");
            }
        }
        return dataOut.setOk();
    }

    /**
     * searchFinishDeatil lists final receipt lines of lot-tracked parts linked through PurNo_ to a
     * final purchase line of the same part, with that line's order batch number as ManageNo_.
     */
    @Override
    public DataSet searchFinishDeatil(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Desc_,b.Spec_,b.PurNo_ from %s h", "TranA2H");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        query.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            where.eq("h.TBNo_", headIn.getString("TBNo_"));
        }
        where.between("h.TBDate_", headIn.getDatetime("TBDate_From"), headIn.getDatetime("TBDate_To"));
        where.eq("h.Status_", 1); // 已生效
        where.eq("pi.UseLotNumber_", 1);
        // 搜索
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("pi.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("pi.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like("pi.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }

        where.build();
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(500);
        }
        query.add("order by h.TBNo_ desc");
        query.open();
        var query21 = new MysqlQuery(handle);
        query.first();
        while (query.fetch()) {
            // 领料单号
            String purNo = query.getString("PurNo_");
            String partCode = query.getString("PartCode_");
            if (!Utils.isEmpty(purNo)) {
                query21.clear();
                query21.add("select ODManageNo_,PartCode_ from %s", "PurB");
                SqlWhere addWhere = query21.addWhere();
                addWhere.eq("CorpNo_", handle.getCorpNo());
                addWhere.eq("TBNo_", purNo);
                addWhere.eq("Final_", 1);
                addWhere.eq("PartCode_", partCode);
                if (headIn.hasValue("ManageNo_")) {
                    addWhere.eq("ODManageNo_", headIn.getString("ManageNo_"));
                }
                addWhere.build();
                query21.open();
                if (!query21.eof()) {
                    dataOut.append();
                    dataOut.copyRecord(query.current(), "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Num_");
                    dataOut.setValue("ManageNo_", query21.getString("ODManageNo_"));
                }
            }
        }
        return dataOut.setOk();
    }

    /**
     * selectBCDetail lists delivery lines for a required date range with current-month stock,
     * customer and sales names, and part class and brand data.
     */
    public DataSet selectBCDetail(IHandle handle, DataRow dataIn) throws DataValidateException {
        if (!dataIn.hasValue("TBDate_From")) {
            // 您必须选择TBDate_From
            throw new DataValidateException(Lang.as("起始时间不允许为空"));
        }
        if (!dataIn.hasValue("TBDate_To")) {
            // 您必须选择TBDate_To
            throw new DataValidateException(Lang.as("截止时间不允许为空"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());

        FastDate dateFrom = dataIn.getFastDate("TBDate_From");
        FastDate dateTo = dataIn.getFastDate("TBDate_To");

        if (dataIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", dateFrom, dateTo);
        }

        if (dataIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", dataIn.getString("CusCode_"));
        }
        if (dataIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", dataIn.getString("TBNo_"));
        }
        if (dataIn.hasValue("WHCode_")) {
            // With per-line warehouses enabled, the warehouse filter applies to lines; otherwise
            // to the head.
            if (EnableTranDetailCW.isOn(this)) {
                f.byField("b.CWCode_", dataIn.getString("WHCode_"));
            } else {
                f.byField("h.WHCode_", dataIn.getString("WHCode_"));
            }
        }
        if (dataIn.hasValue("ManageNo_")) {
            f.byLink(new String[] {"h.ManageNo_", "b.ManageNo_"}, dataIn.getString("ManageNo_"));
        }
        if (dataIn.hasValue("PartCode_")) {
            f.byLink(new String[] {"b.Desc_", "b.Spec_", "b.PartCode_"}, dataIn.getString("PartCode_"));
        }
        // 拼入 SQL 前转义反斜杠与单引号
        if (dataIn.hasValue("Desc_")) {
            f.byParam(String.format("b.Desc_ like '%%%s%%'",
                    dataIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (dataIn.hasValue("Spec_")) {
            f.byParam(String.format("b.Spec_ like '%%%s%%'",
                    dataIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (dataIn.hasValue("SalesCode_")) {
            f.byField("h.SalesCode_", dataIn.getString("SalesCode_"));
        }
        if (dataIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", dataIn.getString("AppUser_"));
        }
        if (dataIn.hasValue("Status_")) {
            f.byField("h.Status_", dataIn.getString("Status_"));
        }
        if (dataIn.hasValue("OrdNo_")) {
            f.byField("b.OrdNo_", dataIn.getString("OrdNo_"));
        }

        if (dataIn.hasValue("MaxRecord_")) {
            f.setMaximum(dataIn.getInt("MaxRecord_"));
        }

        f.add(
                "select s.Stock_,h.TBNo_,b.ManageNo_,h.TBDate_,h.CusCode_,h.SalesCode_,h.WHCode_,h.Status_,b.OriUP_,b.OrdNo_,b.OrdIt_,b.BoxOriUP_,b.OriAmount_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.CurStock_,b.Unit_,b.Num_,b.Remark_");
        f.add("from %s h", "TranB1H");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1B");
        f.add("left join %s s on s.CorpNo_=b.CorpNo_ and s.YM_=%s", "StockNum",
                new Datetime().getYearMonth());
        f.add("and s.PartCode_=b.PartCode_ and s.CWCode_=b.CWCode_ ");

        MysqlQuery query = f.openReadonly();
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        query.first();
        while (query.fetch()) {
            String cusCode = query.getString("CusCode_");
            cusCache.get(cusCode).ifPresentOrElse(item -> {
                query.setValue("CusName_", item.getShortName_());
            }, () -> {
                query.setValue("CusName_", cusCode);
            });

            // 业务员
            String salesCode = query.getString("SalesCode_");
            query.setValue("SalesName_", userList.getName(salesCode));

            String partCode = query.getString("PartCode_");
            partList.get(partCode).ifPresent(item -> {
                query.setValue("Class1_", item.getClass1_());
                query.setValue("Class2_", item.getClass2_());
                query.setValue("Class3_", item.getClass3_());
                query.setValue("Brand_", item.getBrand_());
                query.setValue("OldBarcode_", item.getOldBarcode_());
            });
        }

        return f.dataSet().setState(1);
    }

	// 添加一个报表所需要的数据集
	public boolean addReportForm() {
		// addReportForm lists final delivery lines of confirmed scan documents, with commission
		// figures: RmbGet_ is amount times rate, and SaleGet_ and BuyGet_ use the input rates
		// Rate_1 and Rate_2. Amount 100, rate 7 and Rate_1 0.02 give 700 and 14.
		DataRow headIn = this.dataIn().head();
		MysqlQuery cdsTranH = new MysqlQuery(this);
		cdsTranH.add("select h.Currency_,h.TBNo_,h.BillNo_, h.ExRate_,h.SalesCode_,h.ManageNo_ as ManageNo_,");
		cdsTranH.add("t.Remark_,p.EnSpec_,p.EnDesc_,p.Desc_,p.Spec_,p.Code_,p.Unit_,b.PartCode_,p.PartType_,");
		cdsTranH.add("b.OrdNo_,b.OriUP_,b.Num_,b.Remark_ as PoNo_,");
		cdsTranH.add("(b.Num_ * b.OriUP_) as sum_, ob.OutDate_, ph.SalesCode_ as BuyersCode_");
		cdsTranH.add("from %s h", "TranB1H");
		cdsTranH.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "TranB1B");
		cdsTranH.add("inner join %s t on h.CorpNo_=t.CorpNo_ and h.SBNo_=t.TBNo_ ", "ScanBCT");
		cdsTranH.add("inner join %s p on p.CorpNo_=b.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
		cdsTranH.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.TBNo_=b.OrdNo_ and ob.It_=b.OrdIt_", "OrdB");
		cdsTranH.add("left join %s ph on ph.CorpNo_=b.CorpNo_ and ob.TBNo_=ph.ManageNo_", "PurH");
		cdsTranH.add("where h.CorpNo_='%s' and h.Final_=1 and t.Status_=1", getCorpNo());
		// 开始对传过来的参数进行判断
		if (headIn.hasValue("ManageNo_"))
			cdsTranH.add("and h.Remark_='%s'", headIn.getString("ManageNo_"));
		if (headIn.hasValue("PartType_"))
			cdsTranH.add("and p.PartType_='%s'", headIn.getString("PartType_"));
		if (headIn.hasValue("InvoiceNo_"))
			cdsTranH.add("and t.Remark_='%s'", headIn.getString("InvoiceNo_"));
		// The date range applies to the order's shipping date, with the end extended by one day.
		if (headIn.hasValue("TBDate_From"))
			cdsTranH.add("and ob.OutDate_ between '%s' and '%s'", headIn.getFastDate("TBDate_From"),
					headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
		if (headIn.hasValue("SalesCode_"))
			cdsTranH.add("and h.SalesCode_='%s'", headIn.getString("SalesCode_"));
		if (headIn.hasValue("BuyersCode_"))
			cdsTranH.add("and ph.SalesCode_='%s'", headIn.getString("BuyersCode_"));
		if (headIn.hasValue("CusCode_"))
			cdsTranH.add("and h.CusCode_='%s'", headIn.getString("CusCode_"));
		cdsTranH.open();
		while (cdsTranH.fetch()) {
			cdsTranH.setValue("RmbGet_", cdsTranH.getDouble("ExRate_") * cdsTranH.getDouble("sum_"));
			cdsTranH.setValue("SaleGet_", headIn.getDouble("Rate_1") * cdsTranH.getDouble("sum_")
					* cdsTranH.getDouble("ExRate_"));// 业务提佣
			cdsTranH.setValue("BuyGet_", headIn.getDouble("Rate_2") * cdsTranH.getDouble("sum_")
					* cdsTranH.getDouble("ExRate_"));// 采购提佣
			// An input ExRate_ multiplies all four figures again and replaces the shown rate.
			if (headIn.hasValue("ExRate_")) {
				cdsTranH.setValue("sum_", cdsTranH.getDouble("sum_") * headIn.getDouble("ExRate_"));
				cdsTranH.setValue("RmbGet_", cdsTranH.getDouble("RmbGet_") * headIn.getDouble("ExRate_"));
				cdsTranH.setValue("SaleGet_", cdsTranH.getDouble("SaleGet_") * headIn.getDouble("ExRate_"));
				cdsTranH.setValue("BuyGet_", cdsTranH.getDouble("BuyGet_") * headIn.getDouble("ExRate_"));
			}
			cdsTranH.setValue("SaleName_", userList.getName(cdsTranH.getString("SalesCode_")));
			cdsTranH.setValue("BuyName_", userList.getName(cdsTranH.getString("BuyersCode_")));
			cdsTranH.setValue("InvoiceNo_", cdsTranH.getString("Remark_"));
			cdsTranH.setValue("descSpec", cdsTranH.getString("Desc_") + " " + cdsTranH.getString("Spec_"));
			if (headIn.hasValue("ExRate_"))
				cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
		}
		// 返回数据
		dataOut().appendDataSet(cdsTranH);
		return true;
	}

	/**
	 * GetReportData3 prints one output row per lot record of each line, with weights and customer
	 * part data. With PrinterSummary set, lots are grouped by their number without its last three
	 * characters: L001001 and L001002 become L001 with summed quantity and Number 2.
	 */
	public boolean GetReportData3() throws DataValidateException {
		DataRow headIn = dataIn().head();
		String tbNo = headIn.getString("TBNo_");
		String printerSummary = headIn.getString("PrinterSummary");
		ReportOptions app = new ReportOptions(this);
		DataRow detailH = dataOut().head();
		DataSet detailB = dataOut();

		DataValidateException.stopRun(Lang.as("销售单号不允许为空！"), Utils.isEmpty(tbNo));

		MysqlQuery query = new MysqlQuery(this);
		query.add("select th.TBNo_,th.UpdateUser_,th.AppUser_,th.TBDate_,cf.ShortName_,cf.Name_,cf.Contact_,th.CusCode_,");
		query.add("th.ManageNo_,th.Address_,th.Tel_,th.Contact_ as Contact2,th.TOriAmount_,th.SumNum_,");
		query.add("cf.Mobile_ from %s th inner join %s cf", "TranB1H", "cusinfo");
		query.add("on th.CorpNo_ = cf.CorpNo_ and th.CusCode_ = cf.Code_");
		query.add("where th.CorpNo_='%s' and th.TBNo_='%s'", getCorpNo(), tbNo);
		query.openReadonly();
		// A missing document returns true with an empty output.
		if (query.eof())
			return true;

		detailH.setValue("CorpNo_", getCorpNo());
		detailH.setValue("CorpName_", app.getCorpName());
		detailH.setValue("TBDate_", query.getString("TBDate_"));
		detailH.setValue("TBNo_", query.getString("TBNo_"));
		detailH.setValue("ShortName_", query.getString("ShortName_"));
		detailH.setValue("Name_", query.getString("Name_"));
		detailH.setValue("Contact_", query.getString("Contact_"));
		detailH.setValue("Mobile", query.getString("Mobile_"));
		detailH.setValue("CusCode_", query.getString("CusCode_"));
		detailH.setValue("ManageNo_", query.getString("ManageNo_"));
		detailH.setValue("Contact2", query.getString("Contact2"));
		detailH.setValue("Tel_", query.getString("Tel_"));
		detailH.setValue("Address_", query.getString("Address_"));
		detailH.setValue("TOriAmount_", query.getDouble("TOriAmount_"));
		detailH.setValue("SumNum_", query.getDouble("SumNum_"));

		// 底部用户信息
		String user_code = this.getUserCode();
		String updateUser = query.getString("UpdateUser_");
		String appUser = query.getString("AppUser_");
		detailH.setValue("AppUser_", userList.getName(appUser));
		detailH.setValue("UpdateName", userList.getName(updateUser));
		detailH.setValue("PrintUser_", userList.getName(user_code));

		query.clear();
		query.add("select b.TBNo_,b.PartCode_,b.Remark_,pf.Desc_,pf.EnDesc_,pf.Spec_,pf.EnSpec_,pf.Unit_,b.OriUP_,b.OriAmount_,b.ManageNo_");
		query.add("from %s b", "TranB1B");
		query.add("inner join %s pf on  b.CorpNo_ = pf.CorpNo_ and b.PartCode_ = pf.Code_", "PartInfo");
		query.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), tbNo);
		query.add("order by b.It_ asc");
		query.openReadonly();

		MongoQuery ds = new MongoQuery(this);
		ds.add("select cusModel_,remark_,CusPartCode_ from %s ", MongoTable.getCusPart());
		ds.add("where corpNo_='%s' and cusCode_='%s' ", getCorpNo(), detailH.getString("CusCode_"));
		ds.open();
		// 获取称重信息
		MysqlQuery lotDetailQuery = new MysqlQuery(this);
		double TNumber = 0;
		while (query.fetch()) {
			lotDetailQuery.clear();
			lotDetailQuery.add("select ld.LotNo_,pd.FK_,pd.FAW_,pd.NetWeight_,ld.Num_,pd.PartCode_");
			lotDetailQuery.add("from %s ld", "t_lotno_detail");
			lotDetailQuery.add("left join %s pd on ld.CorpNo_ = pd.CorpNo_ and ld.LotNo_ = pd.LotNo_ and ld.PartCode_ = pd.PartCode_",
					"t_proday_detail");
			lotDetailQuery.add("where ld.CorpNo_='%s' and ld.TBNo_='%s' and ld.PartCode_='%s'", getCorpNo(),
					query.getString("TBNo_"), query.getString("PartCode_"));
			lotDetailQuery.open();

			DataSet data = new DataSet();
			if (!Utils.isEmpty(printerSummary)) {// 按批号前缀汇总称重明细
				lotDetailQuery.first();
				while (lotDetailQuery.fetch()) {
					String lotNoTemp = lotDetailQuery.getString("LotNo_");
					lotNoTemp = lotNoTemp.substring(0, lotNoTemp.length() - 3);
					if (data.locate("LotNo_", lotNoTemp)) {// 已有该批号则累加数量与件数
						data.setValue("Num_", data.getDouble("Num_") + lotDetailQuery.getDouble("Num_"));
						data.setValue("Number", data.getDouble("Number") + 1);
					} else {
						data.append();
						data.setValue("LotNo_", lotNoTemp);
						data.setValue("FK_", lotDetailQuery.getString("FK_"));
						data.setValue("FAW_", lotDetailQuery.getString("FAW_"));
						data.setValue("NetWeight_", lotDetailQuery.getString("NetWeight_"));
						data.setValue("Num_", lotDetailQuery.getString("Num_"));
						data.setValue("PartCode_", lotDetailQuery.getString("PartCode_"));
						data.setValue("Number", 1);
					}
				}
			}
			// Without summary, or when grouping found nothing, the raw lot rows are used; a line
			// with no lot records adds no output row.
			if (data.eof()) {
				data.appendDataSet(lotDetailQuery);
			}

			while (data.fetch()) {
				detailB.append();
				detailB.setValue("TBNo_", query.getString("TBNo_"));
				detailB.setValue("Desc_", query.getString("Desc_"));
				detailB.setValue("EnDesc_", query.getString("EnDesc_"));
				detailB.setValue("Spec_", query.getString("Spec_"));
				detailB.setValue("EnSpec_", query.getString("EnSpec_"));
				detailB.setValue("Unit_", query.getString("Unit_"));
				detailB.setValue("Remark_", query.getString("Remark_"));
				detailB.setValue("OriUP_", query.getString("OriUP_"));
				// The amount is the line price times the lot quantity, not the line amount.
				detailB.setValue("OriAmount_", query.getDouble("OriUP_") * data.getDouble("Num_"));
				detailB.setValue("ManageNo_", query.getString("ManageNo_"));
				detailB.setValue("Number", Utils.isEmpty(printerSummary) ? 1 : data.getDouble("Number"));

				detailB.setValue("LotNo_", data.getString("LotNo_"));
				detailB.setValue("FK_", Utils.isEmpty(data.getString("FK_")) ? "0" : data.getString("FK_"));
				detailB.setValue("FAW_", Utils.isEmpty(data.getString("FAW_")) ? "0" : data.getString("FAW_"));
				detailB.setValue("NetWeight_", Utils.isEmpty(data.getString("NetWeight_")) ? "0" : data.getString("NetWeight_"));
				detailB.setValue("Num_", data.getString("Num_"));
				if (ds.locate("partCode_", data.getString("PartCode_"))) {//追加客户属性
					detailB.setValue("cusModel_", ds.getString("cusModel_"));
					detailB.setValue("remark2", ds.getString("remark_"));
					detailB.setValue("CusPartCode_", ds.getString("CusPartCode_"));
				} else {
					detailB.setValue("cusModel_", "");
					detailB.setValue("remark2", "");
					detailB.setValue("CusPartCode_", "");
				}
				TNumber += detailB.getDouble("Number");
			}
		}
		detailH.setValue("TNumber",TNumber);
		return true;
	}
	/**
	 * tb_no_ 云仓接入的出货单号
	 * isEffect 是否出货
	 */
	@Override
	public boolean changeStock(IHandle handle, DataSet dataIn) throws DataException {
		// changeStock applies a cloud warehouse's shipping status. The caller's company must have
		// an approved access record (status 2); the session user becomes that record's sales code.
		// The document is then confirmed (isEffect) or reversed with isOtherSrc set, and a
		// status-change message goes to the handle's user.
		DataRow head = new DataRow();
		head.copyValues(dataIn.head());
		DataSet csmAccess = EntityOne.open(handle, CsmAccessEntity.class,
				csmAccess_ -> {
					csmAccess_.eq("csm_corp_no_", head.getString("csm_corp_no_"));
					csmAccess_.eq("status_", 2);
				}).isEmptyThrow(() -> new DataQueryException(Lang.as("当前帐套未申请接入云仓，请检查数据！"))).dataSet();
		getSession().setProperty("user_code", csmAccess.getString("sales_code_"));

		// The input is replaced, so updateStatus1/updateStatus0 see only the document number and
		// isOtherSrc.
		dataIn().clear();
		dataIn().head().setValue("TBNo_", head.getString("tb_no_"));
		dataIn().head().setValue("isOtherSrc", true);
		if (head.getBoolean("isEffect")) {
			this.updateStatus1();
		} else {
			this.updateStatus0();
		}

		//发送状态变更提醒
		String tbNo = new UIUrl().setSite("TFrmTranBC.modify").setText(head.getString("tb_no_"))
				.putParam("tbNo", head.getString("tb_no_")).toString();
		String content = String.format(Lang.as("出库状态变更：%s销售单号：%s%s出库状态：%s"), "<br/>", tbNo, "<br/>",
				head.getBoolean("isEffect") ? Lang.as("已出库") : Lang.as("出库中"));
		new MVDefaultSender(handle.getUserCode(), Lang.as("云仓出库状态变更通知"), content).send(handle);
		return true;
	}

	/**
	 * scanBarcode treats the barcode as a document number and returns each line with the quantity
	 * still to place: line quantity minus quantity already put into storage regions, for example
	 * 10 minus 4 gives 6.
	 */
	@Override
	public DataSet scanBarcode(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException, PartNotFindException {
		DataSet dataOut = new DataSet();
		String barCode = headIn.getString("barcode");
		if (Utils.isEmpty(barCode))
			throw new DataValidateException(Lang.as("条形码失效，未找到对应的进货单号！"));
		MysqlQuery cdsTranH = new MysqlQuery(handle);
		MysqlQuery cdsTranB = new MysqlQuery(handle);
		OpenTranDetail(cdsTranH, cdsTranB, barCode, false);
		BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this,
				CusInfoEntity.class);
		cdsTranH.setValue("CusName_", cusCache.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
		dataOut.head().copyValues(cdsTranH.current(), new String[]{"TB_", "TBNo_", "TBDate_", "Status_", "Remark_", "CusCode_", "CusName_", "WHCode_"});

		cdsTranB.first();
		while (cdsTranB.fetch()) {
			PartinfoEntity partinfoEntity = EntityOne.open(handle, PartinfoEntity.class, cdsTranB.getString("PartCode_"))
					.isEmptyThrow(() -> new PartNotFindException(cdsTranB.getString("PartCode_"))).get();
			MysqlQuery dataDetail = new MysqlQuery(handle);
			dataDetail.add("select sum(num_) as Num from %s", "t_part_region_detail");
			dataDetail.add("where corp_no_='%s' and tb_no_='%s' and part_code_='%s'",
					handle.getCorpNo(), barCode, cdsTranB.getString("PartCode_"));
			dataDetail.open();
			String scanCode = "";
			// The scan code is the first non-empty of barcode, ID code, box code and old barcode.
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
			cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") - dataDetail.getDouble("Num"));

			dataOut.append();
			dataOut.copyRecord(cdsTranB.current(), new String[]{"TBNo_", "It_", "PartCode_", "DescSpec_", "Num_",
					"OriUP_", "OriAmount_", "Rate1_", "Num1_", "CWCode_", "Barcode_"});
		}
		return dataOut.setOk();
	}

    /**
     * getARStatus tells whether a document's receivable bill blocks changes. A locked document
     * returns its head; a manual bill, or a bill line that has a receivable number and is no
     * longer waiting (待冲账), returns the bill lines; otherwise an empty set comes back.
     */
    public DataSet getARStatus(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("销售单号不允许为空！"));
        }
        EntityOne<Tranb1hEntity> entityBody = EntityOne.open(handle, Tranb1hEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("销售单【%s】未找到，请检查数据!"), tbNo)));
        Tranb1hEntity tranb1hEntity = entityBody.get();
        if (tranb1hEntity.getLock_()) {
            // 对于锁定的单据就不需要判断了
            return entityBody.dataSet().disableStorage().setOk();
        }
        String billNo = tranb1hEntity.getBillNo_();
        if (!Utils.isEmpty(billNo)) {
            MysqlQuery dsH = new MysqlQuery(handle);
            dsH.add("select * from %s", "crbillh");
            dsH.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", billNo)
                    .build();
            dsH.open();
            // A bill number that points at a missing bill head or a missing line for this document
            // throws.
            if (dsH.eof()) {
                throw new DataQueryException(String.format(Lang.as("应收对账单【%s】未找到，请检查数据!"), billNo));
            }
            MysqlQuery dsB = new MysqlQuery(handle);
            dsB.add("select * from %s", "crbillb");
            dsB.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", billNo)
                    .eq("SrcNo_", tbNo)
                    .build();
            dsB.open();
            if (dsB.eof()) {
                throw new DataQueryException(String.format(Lang.as("应收对账单【%s】未找到，请检查数据!"), billNo));
            }
            // 如果是业务员手动创建的,直接返回明细,交给业务员自行判断
            if (dsH.getEnum("CreateType_", CreateBillEnum.class) == CreateBillEnum.手动建立) {
                return dsB.setOk();
            }
            // 判断是否审核和确认,如果已经审核和确认,则返回对账明细
            String arNo = dsB.getString("ARNo_");
            CRBillBEntity.ARStatusEnum arStatus = dsB.getEnum("ARStatus_", CRBillBEntity.ARStatusEnum.class);
            if (arStatus != CRBillBEntity.ARStatusEnum.待冲账 && !Utils.isEmpty(arNo)) {
                return dsB.setOk();
            }
        }
        // 返回空, 代表系统自动创建的对账单可以处理
        return new DataSet().setOk();
    }

    /**
     * searchSaleLog lists change-log rows with part description. Log_ holds "text`partcode":
     * "changed`P01" becomes "changed【P01】" with P01's data. Rows whose part fails the optional
     * search text are left out.
     */
    public DataSet searchSaleLog(IHandle handle, DataRow headIn) throws DataValidateException, PartNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "tbchangelog");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TB_")) {
            where.eq("TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("TBNo_")) {
            where.like("TBNo_", headIn.getString("TBNo_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("AppUser_")) {
            where.eq("AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("DateFrom_") && headIn.hasValue("DateTo_")) {
            where.between("AppDate_", headIn.getDatetime("DateFrom_").toDayStart(),
                    headIn.getDatetime("DateTo_").toDayEnd());
        }
        if (headIn.hasValue("Field_")) {
            where.eq("Field_", headIn.getString("Field_"));
        }
        where.build();
        query.add("order by TBNo_,AppDate_");
        query.open();
        Map<String, EntityOne<PartinfoEntity>> map = new HashMap<>();
        DataSet dataOut = new DataSet();
        query.first();
        while (query.fetch()) {
            String[] array = query.getString("Log_").split("`");
            // A log without a backtick part stops the whole search.
            if (array.length < 2) {
                throw new DataValidateException(Lang.as("非法数据，请刷新页面！"));
            }
            EntityOne<PartinfoEntity> entityPart = null;
            // Part lookups are cached per code, including lookups that found nothing.
            if (map.containsKey(array[1])) {
                entityPart = map.get(array[1]);
            } else {
                entityPart = EntityOne.open(handle, PartinfoEntity.class, addWhere -> {
                    addWhere.eq("Code_", array[1]);
                    if (headIn.hasValue("SearchText_")) {
                        addWhere.AND().like("Code_", headIn.getString("SearchText_"), LinkOptionEnum.All)
                                .or().like("Desc_", headIn.getString("SearchText_"), LinkOptionEnum.All)
                                .or().like("Spec_", headIn.getString("SearchText_"), LinkOptionEnum.All);
                    }
                });
                map.put(array[1], entityPart);
            }
            if (entityPart.isPresent()) {
                PartinfoEntity partinfoEntity = entityPart.get();
                dataOut.append();
                dataOut.copyRecord(query.current());
                dataOut.setValue("Log_", String.format("%s【%s】", array[0], array[1]));
                dataOut.setValue("PartCode_", array[1]);
                dataOut.setValue("Desc_", partinfoEntity.getDesc_());
                dataOut.setValue("Spec_", partinfoEntity.getSpec_());
                dataOut.setValue("AppName_", userList.getName(query.getString("AppUser_")));
            }
        }
        return dataOut.setOk();
    }

    /**
     * searchBCAndCR pairs each line of the given documents with the first final receivable-bill
     * line whose SrcNo_ is that document; lines without a bill are left out.
     */
    @DataValidate(value = "BCNos", message = "单号不允许为空！")
    public DataSet searchBCAndCR(IHandle handle, DataRow dataIn) {
        String[] BCNo = dataIn.getString("BCNos").split(",");
        List<String> BCNos = Arrays.asList(BCNo);
        DataSet dataOut = new DataSet();
        DataSet dsBC = EntityQuery.findDataSet(handle, Tranb1bEntity.class, where -> where.in("TBNo_", BCNos));
        DataSet dsCRb = EntityQuery.findDataSet(handle, CRBillBEntity.class, where ->
                where.eq("Final_", 1).in("SrcNo_", BCNos)
        );
        for (DataRow row : dsBC) {
            if (dsCRb.locate("SrcNo_", row.getString("TBNo_"))) {
                dataOut.append();
                dataOut.setValue("TBNo_", row.getString("TBNo_"));
                dataOut.setValue("It_", row.getString("It_"));
                dataOut.setValue("CRNo_", dsCRb.getString("TBNo_"));
                dataOut.setValue("CRIt_", dsCRb.getString("It_"));
            }
        }
        return dataOut;
    }

    /**
     * searchBCInfo returns non-void delivery lines with their date for a required range; an empty
     * result throws.
     */
    @DataValidates({
            @DataValidate(value = "TBDate_From", name = "起始时间"),
            @DataValidate(value = "TBDate_To", name = "截止时间")
    })
    public DataSet searchBCInfo(IHandle handle, DataRow headIn) throws DataException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.*,h.TBDate_");
        ds.add("from %s h", "TranB1H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.between("h.TBDate_", headIn.getDatetime("TBDate_From").toDayStart(), headIn.getDatetime("TBDate_To").toDayEnd());
        where.eq("h.TB_", TBType.BC.name());
        where.gte("h.Status_", 0);
        if (headIn.hasValue("CusCode_")) {
            where.eq("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("WHCode_")) {
            where.eq("h.WHCode_", headIn.getString("WHCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            where.like("h.TBNo_", headIn.getString("TBNo_"), LinkOptionEnum.All);
        }
        if (headIn.hasValue("SearchText_")) {
            where.AND().or().like("b.Desc_", headIn.getString("SearchText_"), LinkOptionEnum.All)
                    .like("b.Spec_", headIn.getString("SearchText_"), LinkOptionEnum.All)
                    .like("b.PartCode_", headIn.getString("SearchText_"), LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by h.TBNo_,b.It_");
        ds.openReadonly();
        DataValidateException.stopRun(Lang.as("没有找到符合条件的数据，请重新查询！"), ds.eof());
        return ds.setOk();
    }

    /**
     * Plugin hook that receives the input data set through createBO.
     */
    public interface Plugin_TAppTranBC_updateStatus1 extends Plugin {
        void createBO(IHandle handle, DataSet dataIn) throws DataException;
    }

    /**
     * findLastCus returns the customer last used on an order by this user, as one row, or an empty
     * set when none is stored or the customer no longer exists.
     */
    public DataSet findLastCus(IHandle handle, DataRow headIn) {
        DataSet dataSet = new DataSet();
        String cusCode = SpringBean.get(LatelyODCusInfo.class).getValue(handle);
        if (Utils.isNotEmpty(cusCode)) {
            Optional<CusInfoEntity> cusOption = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode);
            if (cusOption.isPresent()) {
                dataSet.append()
                        .setValue("Code_", cusCode)
                        .setValue("ShortName_", cusOption.get().getShortName_())
                        .setValue("Address_", cusOption.get().getAddress_())
                        .setValue("Contact_", cusOption.get().getContact_())
                        .setValue("Mobile_", cusOption.get().getMobile_());
            }
        }
        return dataSet.setOk();
    }

    /**
     * Passes this class to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppTranBC.class);
    }

    /**
     * getBCH returns the head entity as a read-only data set.
     */
    @Override
    @DataValidate(value = "TBNo_", message = "错误的调用，销售单号不允许为空！")
    public DataSet getBCH(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        return EntityOne.open(handle, Tranb1hEntity.class, tbNo).dataSet().disableStorage().setOk();
    }

    /**
     * getBCB returns the lines with the downstream company's part code from part_cus, null when
     * none is mapped.
     */
    @Override
    @DataValidates({
            @DataValidate(value = "TBNo_", message = "错误的调用，销售单号不允许为空！"),
            @DataValidate(value = "CusCorpNo_", message = "错误的调用，下游公司别不允许为空！")
    })
    public DataSet getBCB(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        String cusCorpNo = Utils.safeString(headIn.getString("CusCorpNo_"));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.*,pc.CusPart_ as CusPartCode_");
        ds.add("from %s b", "TranB1B");
        ds.add("left join %s pc on pc.CorpNo_=b.CorpNo_ and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_",
                "part_cus", cusCorpNo);
        ds.addWhere()
                .eq("b.CorpNo_", handle.getCorpNo())
                .eq("b.TBNo_", tbNo)
                .build();
        ds.open();
        return ds.disableStorage().setOk();
    }

    /**
     * search_BCToAB2 runs on the supplier's server, where handle's company is the supplier, and
     * lists its final heads for the given customer. Documents already turned into receipts
     * (IsReturn_) are hidden unless the caller asks for them.
     */
    @Override
    public DataSet search_BCToAB2(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String supCorpNo = handle.getCorpNo();
        DataValidateException.stopRun(Lang.as("CusCode_ 不允许为空"), !headIn.hasValue("CusCode_"));
        String cusCode = Utils.safeString(headIn.getString("CusCode_"));
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", supCorpNo);
        f.byField("h.CusCode_", cusCode);
        f.byField("h.Final_", 1);
        if (headIn.hasValue("FastMail_"))
            f.byField("h.FastMail_", headIn.getString("FastMail_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));

        if (!headIn.getBoolean("IsReturn_"))
            f.byField("h.IsReturn_", 0);

        f.add("select h.* from %s h", "TranB1H");
        f.setOrderText("order by h.TBNo_");
        return f.open().setOk().disableStorage();
    }

    /**
     * Search_BC_Details2 returns one supplier document's lines with the downstream part mapping.
     * Lines already on a final downstream receipt from this supplier are hidden unless UnChecked_
     * is given.
     */
    @Override
    public DataSet Search_BC_Details2(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空"), !headIn.hasValue("SupCode_"));
        String supCode = Utils.safeString(headIn.getString("SupCode_"));

        DataValidateException.stopRun(Lang.as("CusCorpNo_ 不允许为空"), !headIn.hasValue("CusCorpNo_"));
        String cusCorpNo = Utils.safeString(headIn.getString("CusCorpNo_"));

        DataValidateException.stopRun(Lang.as("单号不允许为空"), !headIn.hasValue("TBNo_"));
        String tbNo = Utils.safeString(headIn.getString("TBNo_"));

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        StringBuffer sqlcmd = new StringBuffer();
        sqlcmd.append(String.format("select ah.TBNo_ from %s ah " +
                        "inner join %s ab on ah.CorpNo_=ab.CorpNo_ and ah.TBNo_=ab.TBNo_ " +
                        "where ah.CorpNo_=N'%s' and ah.Final_=1 and ah.SupCode_=N'%s' and ab.SupBCNo_=b.TBNo_ and ab.SupBCIt_=b.It_",
                "TranA2H", "TranA2B", cusCorpNo, supCode));
        cdsTmp.add("select b.TBNo_,b.It_,b.Desc_,b.Spec_,b.Num_,b.Unit_,b.SpareNum_,b.OriUP_,b.OriAmount_,");
        cdsTmp.add("b.PartCode_ as SupPart_,b.UPControl_,ps.PartCode_,b.Remark_");
        cdsTmp.add("from %s b", "TranB1B");
        cdsTmp.add("left join %s ps on ps.CorpNo_='%s' and ps.SupCorpNo_='%s' and ps.SupPart_=b.PartCode_",
                "part_sup", cusCorpNo, handle.getCorpNo());
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), tbNo);

        if (!headIn.hasValue("UnChecked_")) {
            cdsTmp.add(" and not exists(%s)", sqlcmd);
        }
        return cdsTmp.open().setOk().disableStorage();
    }

    /**
     * Search_Super_BC_Detiles2 lists final supplier lines for the customer in a date range with
     * the downstream part code; state "1" keeps mapped parts only, any other state unmapped parts
     * only.
     */
    @Override
    public DataSet Search_Super_BC_Detiles2(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String supCorpNo = handle.getCorpNo();
        DataValidateException.stopRun(Lang.as("CusCode_ 不允许为空"), !headIn.hasValue("CusCode_"));
        String cusCode = Utils.safeString(headIn.getString("CusCode_"));
        DataValidateException.stopRun(Lang.as("CusCorpNo_ 不允许为空"), !headIn.hasValue("CusCorpNo_"));
        String cusCorpNo = Utils.safeString(headIn.getString("CusCorpNo_"));
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", supCorpNo);
        f.byBetween("h.TBDate_", headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        f.byField("h.CusCode_", cusCode);
        f.byField("b.Final_", true);
        if (headIn.hasValue("TBNo_")) {
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("state")) {
            if ("1".equals(headIn.getString("state"))) {
                f.byNull("ps.CusPart_", false);
            } else {
                f.byNull("ps.CusPart_", true);
            }
        }
        f.add("select b.TBNo_,b.It_,b.Desc_,b.Spec_,b.Num_,b.Unit_,b.SpareNum_,b.OriUP_,b.OriAmount_,");
        f.add("b.PartCode_ as SupPart_,b.UPControl_,ps.CusPart_ as PartCode_,b.Remark_,h.TBDate_");
        f.add("from %s b", "TranB1B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        f.add("left join %s ps on ps.CorpNo_='%s' and ps.CusCorpNo_='%s' and ps.PartCode_=b.PartCode_",
                "part_cus", supCorpNo, cusCorpNo);
        f.setOrderText("order by h.TBDate_ desc");
        return f.open().setOk().disableStorage();
    }
}
