package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.QueueItem;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import com.sytenix.cus.forms.TFrmCusInfo;
import com.sytenix.ord.queue.QueueSyncBCToAB;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.RecognitionIncome;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.ar.queue.QueueCancelAR;
import site.diteng.common.ar.queue.QueueCancelCR;
import site.diteng.common.ar.queue.QueueCancelHistoryCR;
import site.diteng.common.ar.queue.QueueCreateAR;
import site.diteng.common.ar.queue.QueueCreateCR;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.other.MsgSubManageImpl;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.queue.QueueChangeOrd;
import site.diteng.common.ord.queue.data.ChangeOrdEntity;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.entity.Tranb1hEntity;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;
import site.diteng.csp.api.ApiMenuSyncSet;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiTranBC;

/**
 * Spring service for sales-shipment documents (TranB1H head, TranB1B body). Prototype scope gives
 * each request its own instance, so dataIn()/dataOut() state is never shared between calls.
 */
@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {

    private static final Logger log = LoggerFactory.getLogger(TAppTranBC.class);
    @Autowired
    private UserList userList;
    @Autowired
    public CurrencyRate currencyRate;

    @Deprecated
    public boolean update_status() throws DataException {
        DataRow head = dataIn().head();
        // Status_ selects the target state: 0 reverts, 1 confirms, -1 voids. Any other value is
        // rejected.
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
        // Reverting takes the same lock as confirming, so the two cannot run at the same time.
        DitengCommon.mrNotFinishLock(this);
        DataRow head = dataIn().head();
        String tbNo = head.getString("TBNo_");

        // 记录该销售单关联的订单单号，取得客户订单修改前未完成的单身 (存放于 DataSet bOrdB)
        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", getCorpNo());
        bq.byField("TBNo_", tbNo);
        bq.add("select OrdNo_ from %s", "TranB1B");
        MysqlQuery query = bq.open();

        // Order numbers are de-duplicated because several body lines can point to the same order.
        List<String> list = query.records().stream().map(item -> item.getString("OrdNo_")).distinct().toList();

        // This snapshot of still-open order lines is taken before the revert changes shipped
        // quantities. It is compared afterwards to find orders that were reopened.
        DataSet bOrdB = new DataSet();
        if (!Utils.isEmpty(list)) {
            DataSet OrdB = EntityMany
                    .open(this, OrdBodyEntity.class,
                            (Consumer<SqlWhere>) where -> where.in("TBNo_", list)
                                    .eq("Finish_", 0)
                                    .gt("Num_-OutNum_", 0))
                    .dataSet();
            bOrdB.appendDataSet(OrdB, true);
        }
        // 执行 sql 语句
        boolean result = false;
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        try (Transaction tx = new Transaction(this)) {
            // The logistics-fee update runs inside the same transaction, so it commits or rolls
            // back together with the status change.
            result = this.UpdateStatus0(cdsTranH, cdsTranB, tbNo);
            if (result) {
                if (CusMenus.isOrderMenu(this, "FrmLogisticsQuote")) {
                    //物流费用更新
                    TradeServices.SvrLogisticsFeeDetail.updateLogisticsFee.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 0));
                }
                tx.commit();
            }
        }
        // With DotSendQueue set, the U9 sync, financial cancellation, order and cost queues are
        // all skipped. The status change itself is already committed.
        if (dataOut().head().getBoolean("DotSendQueue")) {
            return result;
        }
        Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
        if (pluginsOne.isPresent()) {
            pluginsOne.get().syncToU9(this, tbNo, dataIn().head().getInt("Status_"));
        }
        DataRow headOut = dataOut().head();
        CreateBillEnum createBillEnum = headOut.getEnum("createType", CreateBillEnum.class);
        double payAmount = headOut.getDouble("PayAmount_");

        // 非手动建立或有收款金额时需要删除财务单据
        if (!(createBillEnum == CreateBillEnum.手动建立 && payAmount == 0)) {
            // 手动建立且有收款则删除应收
            if (createBillEnum == CreateBillEnum.手动建立 && payAmount != 0) {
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
        if (!Utils.isEmpty(list) && !bOrdB.eof()) {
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
        DitengCommon.mrNotFinishLock(this);
        DataRow head = dataIn().head();
        String tbNo = head.getString("TBNo_");

        DataSet dataOut = comeIntoForce();
        afterSendQueue(dataOut, tbNo, false);
        return dataOut.head().getBoolean("result");
    }

    /**
     * 单号生效
     *
     * @return dataSet
     */
    private DataSet comeIntoForce() throws DataException {
        DataRow head = dataIn().head();
        String tbNo = head.getString("TBNo_");

        boolean result = false;
        DataSet dataOut;
        // The lock key is corp number plus document number. Two corps with the same TBNo_ never
        // block each other, while concurrent confirms of one document in one corp are serialized.
        String key = String.join(".", this.getCorpNo(), tbNo);
        try (Locker locker = new Locker(TranBCProcess.class.getSimpleName(), key);
             Transaction tx = new Transaction(this)) {
            // If the lock cannot be obtained within 7000 ms, the caller gets a retry message
            // instead of waiting. The transaction is still open but uncommitted at this point, so
            // the throw rolls it back.
            if (!locker.requestLock("updateStatus1", 7000)) {
                throw new DataQueryException(Lang.as("%s \u751f\u6548\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"), tbNo);
            }
            TranBCProcess obj = Application.getBean(this, TranBCProcess.class);
            obj.dataIn().head()
                    .setValue("isOtherSrc", dataIn().head().getBoolean("isOtherSrc"));
            // TranBCProcess does the actual confirmation. The transaction is committed only when
            // it reports success, otherwise closing the try block rolls its writes back.
            result = obj.updateFinal(tbNo);
            if (result) {
                tx.commit();
            }
            dataOut = obj.dataOut();
        }
        // Any WorkFlow_ value in the process output, even false, marks the caller's output true.
        // afterSendQueue treats the presence of WorkFlow_ as a reason to skip all follow-up
        // queues.
        if (dataOut.head().hasValue("WorkFlow_")) {
            dataOut().head().setValue("WorkFlow_", true);
        }
        dataOut().setMessage(dataOut.message());

        MsgSubManageImpl msgSubManage = Application.getBean(this, MsgSubManageImpl.class);
        msgSubManage.setTbNo(tbNo).send("finalBC");
        // The result is written into the process output rather than dataOut(), because
        // afterSendQueue and updateStatus1 read it from there.
        dataOut.head().setValue("result", result);
        return dataOut;
    }

    private void afterSendQueue(DataSet dataOut, String tbNo, boolean isBatchSend) {
        DataRow row = dataOut.head();
        // Follow-up work runs only after a successful confirm with no workflow pending and no
        // DotSendQueue flag.
        if (!row.getBoolean("result") || row.hasValue("WorkFlow_") || row.getBoolean("DotSendQueue")) {
            return;
        }
        boolean bool = FinanceTools2
                .getIncome(this, row.getString("CusCode_"))
                == RecognitionIncome.IncomeEnum.销售即确认收入;
        // The first branch is deliberately empty. With no immediate income recognition and
        // PayAmount_ of 0, no financial document is created. A nonzero payment creates AR, and
        // immediate income recognition creates CR whatever the payment.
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
        // Batch callers pass true and handle the U9 sync themselves, so it is skipped here.
        if (!isBatchSend) {
            Optional<Plugin_SearchU9> pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9(this, tbNo, dataIn().head().getInt("Status_"));
            }
        }

        // 设定订单状态
        EntityOne<Tranb1hEntity> oneH = EntityOne.open(this, Tranb1hEntity.class, tbNo);
        if (oneH.isEmpty()) {
            return;
        }
        // 记录该销售单关联的订单单号
        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", getCorpNo());
        bq.byField("TBNo_", tbNo);
        bq.add("select OrdNo_ from %s", "TranB1B");
        MysqlQuery query = bq.open();
        // A document with no body rows has no linked orders, so the order, cost-price and
        // stock-entrust steps are all skipped.
        if (query.eof()) {
            return;
        }
        List<String> list = query.records().stream().map(item -> item.getString("OrdNo_")).distinct().toList();
        // 取得出货数量更新后仍未完成的订单单身
        EntityMany<OrdBodyEntity> ordB = EntityMany.open(this, OrdBodyEntity.class, (Consumer<SqlWhere>) where -> where.in("TBNo_", list)
                .eq("Finish_", 0).gt("Num_-OutNum_", 0));
        QueueChangeOrd queue = SpringBean.get(QueueChangeOrd.class);
        // Orders that no longer have unfinished lines after this shipment get a -1 change queued.
        // updateStatus0 queues the opposite +1 when a revert reopens an order.
        list.forEach(item -> {
            // 订单已无未完成的单身时，修改订单已出货数量
            if (!ordB.dataSet().locate("TBNo_", item)) {
                queue.appendToLocal(this, new ChangeOrdEntity().setNum(-1d));
            }
        });
        // 成本价
        CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
        if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
            // The second argument matches the target status: 1 here, 0 in updateStatus0.
            CostPriceData data = new CostPriceData(tbNo, 1);
            QueueCostPrice queuePrice = SpringBean.get(QueueCostPrice.class);
            queuePrice.appendToLocal(this, data);
        }

        // 客户设有库存委托帐套时，同步生成进货单
        String cusCode = row.getString("CusCode_");
        Optional<CusInfoEntity> cus = EntityQuery.findOne(this, CusInfoEntity.class, cusCode);
        if (cus.isPresent() && Utils.isNotEmpty(cus.get().getStockEntrustCorpNo_())) {
            ApiMenuSyncSet svr = CspServer.target(ApiMenuSyncSet.class);
            DataSet syncList = svr.getSyncList(this, TFrmCusInfo.class.getSimpleName());
            // With no sync targets configured for the customer-info menu, nothing is queued and
            // the method simply ends.
            if (syncList.eof()) {
                return;
            }
            QueueSyncBCToAB queueBCToAB = SpringBean.get(QueueSyncBCToAB.class);
            MessageGroup group = new MessageGroup(this, Lang.as("\u9500\u552e\u5355\u540c\u6b65\u8fdb\u8d27\u5355"));
            // One queue item is created per sync target. group.next() places each item after the
            // previous one, and nothing runs until group.start().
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

    public boolean download() throws TBNoNotFindException, DataException {
        DataRow head = dataIn().head();
        String tbNo = head.getString("TBNo_");
        // An empty document number is rejected before any query runs.
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("\u5355\u53f7\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165\u5355\u636e\uff01"));
        }
        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", this.getCorpNo());
        bq.byField("TBNo_", tbNo);
        bq.add("select * from %s", "TranB1H");
        MysqlQuery cdsBCH = bq.open();
        if (cdsBCH.eof()) {
            throw new DataQueryException(Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a%s"), tbNo);
        }
        dataOut().head().copyValues(cdsBCH.current());
        //获取客户简称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Short names are looked up in a batch cache. A code with no customer record falls back to
        // the cache's default value.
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
        // The left join keeps shipment lines that have no linked order line. Their OutNum_ and
        // NotFNum come back null.
        f.add("left join %s ob on ob.CorpNo_='%s' and ob.CorpNo_=b.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB", this.getCorpNo());
        f.setOrderText("order by b.It_");
        MysqlQuery cdsBCB = f.open();

        dataOut().fields().add("IsFree_");
        dataOut().appendDataSet(cdsBCB);
        // Sorting is refused once anti-counterfeit codes have been scanned for this document,
        // presumably because the scans are tied to line order.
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
            List<String> partCodes = dataOut().records().stream()
                    .map(item -> item.getString("PartCode_")).distinct()
                    .toList();
            partImage = new PartInfoImage(this, partCodes);
        }
        BatchCache<StockCWListEntity> cwList = EntityQuery.findBatch(this, StockCWListEntity.class);
        dataOut().first();
        while (dataOut().fetch()) {
            // A missing secondary quantity is derived from the rate, rounded to 3 decimals. For
            // example, Num_ 10 with Rate1_ 3 gives Num1_ 3.333. A zero rate is skipped to avoid
            // dividing by zero.
            if (dataOut().getDouble("Num1_") == 0 && dataOut().getDouble("Rate1_") != 0) {
                dataOut().setValue("Num1_", Utils.roundTo(dataOut().getDouble("Num_") / dataOut().getDouble("Rate1_"), -3));
            }
            // A line is marked free whenever it carries a positive spare quantity.
            dataOut().setValue("IsFree_", dataOut().getDouble("SpareNum_") > 0);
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

}
