/*
 * Handles retail return documents (document type AI), whose head rows live in TranB2H and body
 * rows in TranB2B. Status changes enter through update_status, which checks the
 * "sell.stock.return" permission and runs the confirm (1), cancel (0) or void (-1) step inside one
 * transaction. Confirm and cancel post or reverse stock, VIP balance, cash and credit-line books
 * through one UpdateManager, then leave a summary row in dataOut. After commit, update_status_0
 * and update_status_1 read that row to queue receivable or receipt work and moving-average cost
 * recalculation. The remaining public methods load, search, print, import and copy documents, and
 * check anti-counterfeit codes, whose partsecurity and transecurity rows are only touched when the
 * FrmPartSecurity menu is enabled.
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
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import com.sytenix.ord.utils.AppTranOutTool;
import com.sytenix.stock.forms.lotNo.LotNo_AI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.utils.FinanceTools2;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.entity.UserAccreditVirautl;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.corp.RecognitionIncome;
import site.diteng.common.admin.services.options.corp.ReportTranBETel;
import site.diteng.common.admin.services.options.corp.ReportTranBETitle;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.DitengCommon;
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
import site.diteng.common.crm.services.SvrLinkCard2;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.crm.utils.CrmTools;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.pdm.services.price.SalesUnitPriceField;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.retail.services.book.VipAmountBook;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

/**
 * Prototype scope gives a new instance on each lookup from the Spring context, which matters
 * because every call keeps its input and output in this instance's dataIn() and dataOut().
 */
@Component
@Scope("prototype")
public class TAppTranAI extends CustomService {

    /**
     * Company info cache; GetPrintReport1 uses it for the fallback phone number on the printed
     * receipt.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Resolves user codes to display names for the sales, applicant and updater fields in download
     * and getDetailData.
     */
    @Autowired
    private UserList userList;
    /**
     * GetPrintReport1 uses it to read the remaining VIP balance of the document's card.
     */
    @Autowired
    private TradeTools tradeTools;

    /**
     * Reads the target status from the Status_ field of the input head: -1 voids a draft, 0
     * cancels a confirmed document back to draft, and 1 confirms a draft. Each branch checks the
     * matching right on "sell.stock.return" (recycle, cancel or finish) and stops with a message
     * when it is missing. Only cancel and confirm call mrNotFinishLock first. Any other value
     * returns fail with the value appended, so Status_ 2 yields a message ending in "NewStatus =
     * 2".
     */
    public boolean update_status() throws DataException {
        int Status = this.dataIn().head().getInt("Status_");
        switch (Status) {
            case -1:
                PassportRecord ps1 = new PassportRecord(this, "sell.stock.return");
                DataValidateException.stopRun(Lang.as("您没有零售退货单作废权限，不允许作废！"), !ps1.isRecycle());
                return update_status_3();
            case 0:
                DitengCommon.mrNotFinishLock(this);
                PassportRecord ps2 = new PassportRecord(this, "sell.stock.return");
                DataValidateException.stopRun(Lang.as("您没有零售退货单撤销权限，不允许撤销！"), !ps2.isCancel());
                return update_status_0();
            case 1:
                DitengCommon.mrNotFinishLock(this);
                PassportRecord ps3 = new PassportRecord(this, "sell.stock.return");
                DataValidateException.stopRun(Lang.as("您没有零售退货单生效权限，不允许生效！"), !ps3.isFinish());
                return update_status_1();
            default:
                return fail(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(Status));
        }
    }

    /**
     * UpdateStatus0 either returns true or throws, so the commit runs only when every check and
     * book update has succeeded; when it throws, the transaction closes without commit.
     */
    public boolean update_status_0() throws DataException {
        String tbNo = this.dataIn().head().getString("TBNo_");
        boolean result;
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            result = this.UpdateStatus0(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }
        // 事务提交后，处理后续业务
        if (result) {
            // UpdateStatus0 left createType, PayAmount_ and the bill numbers in the output head;
            // PayAmount_ there is already negated, so any payment makes it non-zero.
            DataRow row = this.dataOut().head();
            CreateBillEnum createBillEnum = row.getEnum("createType", CreateBillEnum.class);
            double payAmount = row.getDouble("PayAmount_");
            // Choice of queue: a manually created bill with no payment queues nothing; a manual
            // bill with a payment goes to QueueCancelAR; any other bill type except historical
            // carry-over goes to QueueCancelCR; carry-over bills go to QueueCancelHistoryCR.
            if (createBillEnum != CreateBillEnum.手动建立 || payAmount != 0) {
                if (createBillEnum == CreateBillEnum.手动建立 && payAmount != 0)
                    SpringBean.get(QueueCancelAR.class).append(this, row);
                else if (createBillEnum != CreateBillEnum.历史结转)
                    SpringBean.get(QueueCancelCR.class).append(this, row);
                else
                    SpringBean.get(QueueCancelHistoryCR.class).append(this, row);
            }
            // 核算成本加权平均
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            // Only the moving weighted average costing method needs a recalculation per document;
            // the second CostPriceData argument is 0 here for cancel and 1 in update_status_1 for
            // confirm.
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                CostPriceData data = new CostPriceData(tbNo, 0);
                QueueCostPrice queuePrice = SpringBean.get(QueueCostPrice.class);
                queuePrice.appendToLocal(this, data);
            }
        }
        return result;
    }

    public boolean update_status_1() throws DataException {
        String tbNo = this.dataIn().head().getString("TBNo_");
        boolean result;
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // UpdateStatus1 can also return false (through fail) when a cash sale's payments do
            // not match its total, and in that case the commit is skipped so no edit made so far
            // is saved.
            result = this.UpdateStatus1(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }
        // 事务提交后，处理后续业务
        if (result) {
            // The output head holds the fields copied by UpdateStatus1, including CusCode_ and
            // PayAmount_, which is cash plus bank plus courier amount and is not negated here.
            DataRow row = this.dataOut().head();
            double payAmount = row.getDouble("PayAmount_");
            // When the customer recognises income on sale, a receipt (QueueCreateCR) is always
            // queued; otherwise a receivable (QueueCreateAR) is queued only when something was
            // paid, and nothing is queued for an unpaid document.
            boolean bool = FinanceTools2.getIncome(this,
                    row.getString("CusCode_")) == RecognitionIncome.IncomeEnum.销售即确认收入;
            if (bool || payAmount != 0) {
                if (!bool && payAmount != 0)
                    SpringBean.get(QueueCreateAR.class).append(this, row);
                else
                    SpringBean.get(QueueCreateCR.class).append(this, row);
            }
            // 核算成本加权平均
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                CostPriceData data = new CostPriceData(tbNo, 1);
                QueueCostPrice queuePrice = SpringBean.get(QueueCostPrice.class);
                queuePrice.appendToLocal(this, data);
            }
        }
        return result;
    }

    /**
     * Voiding only touches a draft, so unlike cancel and confirm there is no follow-up queue work
     * after the commit.
     */
    public boolean update_status_3() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String tbNo = this.dataIn().head().getString("TBNo_");
            boolean result = this.UpdateStatus3(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * Loads a document for editing: the head goes to the output head with VIP card and name
     * lookups added, and the body goes to the output rows with derived Num1_ and IsFree_ values.
     * An empty TBNo_ throws WorkingException before any query runs.
     */
    public boolean download() throws TBNoNotFindException, WorkingException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        MysqlQuery cdsVipCard = new MysqlQuery(this);
        String tbNo = this.dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new WorkingException(Lang.as("单号为空，请重新进入单据！"));
        }
        // 打开单据
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        this.dataOut().head().copyValues(cdsTranH.current());
        // VIP card fields are only added when the head has a card number and that card exists for
        // the company; otherwise those output fields stay unset.
        if (!"".equals(cdsTranH.getString("CardNo_"))) {
            cdsVipCard.add("select * from %s where CorpNo_='%s' and Code_='%s'", "vipcard", this.getCorpNo(), cdsTranH.getString("CardNo_"));
            cdsVipCard.open();
            if (!cdsVipCard.eof()) {
                this.dataOut().head().setValue("VipCardInfo_", cdsVipCard.getString("Name_") + "," + cdsVipCard.getString("Phone_"));
                this.dataOut().head().setValue("VipName_", cdsVipCard.getString("Name_"));
                this.dataOut().head().setValue("VipPhone_", cdsVipCard.getString("Phone_"));
                this.dataOut().head().setValue("Discount_", cdsVipCard.getDouble("Discount_"));
                this.dataOut().head().setValue("IntegralRate_", cdsVipCard.getInt("IntegralRate_"));
                this.dataOut().head().setValue("Exchange_", cdsVipCard.getInt("Exchange_"));
                this.dataOut().head().setValue("DisAcountType_", cdsVipCard.getInt("DisAcountType_"));
                this.dataOut().head().setValue("Values_", cdsVipCard.getInt("Values_"));
                this.dataOut().head().setValue("UseValues_", cdsVipCard.getInt("UseValues_"));
            }
        }
        // One batch cache of customer records resolves short names for the receiver, customer and
        // FastCorpNo_ codes.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        this.dataOut().head().setValue("RecName_", cl.getOrDefault(cusInfo -> cusInfo.getShortName_(), cdsTranH.getString("RecCode_")));
        this.dataOut().head().setValue("CusName_", cl.getOrDefault(cusInfo -> cusInfo.getShortName_(), cdsTranH.getString("CusCode_")));
        this.dataOut().head().setValue("FastName_", cl.getOrDefault(cusInfo -> cusInfo.getShortName_(), cdsTranH.getString("FastCorpNo_")));
        String salesCode = cdsTranH.getString("SalesCode_");
        this.dataOut().head().setValue("SalesName_", this.userList.getName(salesCode));
        String appUser = cdsTranH.getString("AppUser_");
        this.dataOut().head().setValue("AppName", this.userList.getName(appUser));
        String updateUser =  cdsTranH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", this.userList.getName(updateUser));

        // IsFree_ is declared before the body rows are appended so that the loop below can set it
        // on every row.
        this.dataOut().fields().add("IsFree_");
        this.dataOut().appendDataSet(cdsTranB);
        this.dataOut().first();
        while (!this.dataOut().eof()) {
            //NewClient使用字段 需要查询计量单位与数量的关系
            if (this.dataOut().getDouble("Num1_") == 0 && this.dataOut().getDouble("Rate1_") != 0)
            {
                this.dataOut().setValue("Num1_", Utils.roundTo(this.dataOut().getDouble("Num_") / this.dataOut().getDouble("Rate1_"), -3));
            }
            // A row counts as a gift whenever it has any spare quantity, for example SpareNum_ 1
            // of Num_ 3 still gives IsFree_ true.
            this.dataOut().setValue("IsFree_", this.dataOut().getDouble("SpareNum_") > 0);
            this.dataOut().next();
        }
        return true;
    }

    /**
     * Both queries are cleared first so that callers can pass the same MysqlQuery objects again. A
     * missing head throws TBNoNotFindException, while a body with no rows is accepted here and
     * left for each caller to check.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException {
        // 打开单头
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB2H", this.getCorpNo(), ATBNo);
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }
        // 打开单身
        cdsTranB.clear();
        cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "TranB2B", this.getCorpNo(), ATBNo);
        cdsTranB.open();
    }

    /**
     * Looks up the customer's confirmed purchase-return head (TranA2H) in the account returned by
     * GetCusVineCorp, using CusBGNo_ as its number, and copies this document's Final_ flag into
     * its IsReturn_. Both status steps call it after posting the new head, so confirm writes true
     * and cancel writes false. When no such confirmed head exists it throws, which stops the whole
     * status change.
     */
    private void UpdateBG(MysqlQuery cdsTranH) throws CusNotFindException, DataValidateException {
        String CusCode = TAppCusShareBrand.GetCusVineCorp(this, cdsTranH.getString("CusCode_"));
        MysqlQuery cdsPurH = new MysqlQuery(this);
        cdsPurH.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "TranA2H", CusCode, cdsTranH.getString("CusBGNo_"));
        cdsPurH.open();
        if (!cdsPurH.eof()) {
            cdsPurH.edit();
            cdsPurH.setValue("IsReturn_", cdsTranH.getBoolean("Final_"));
            cdsPurH.post();
        } else {
            throw new DataValidateException(String.format(Lang.as("没有找到客户 %s 的退货单 %s ！"), cdsTranH.getString("CusCode_"), cdsTranH.getString("CusBGNo_")));
        }
    }

    /**
     * Reverses a confirmed document. The order is: refuse if already transferred to accounting,
     * refuse while ToBill_ is in transfer, verify the receipt bill, refuse when a cashier
     * handover, a closed month or the current status forbids it, then undo stock per line, reset
     * the head, update the linked purchase return and VIP record, reverse balance, cash and credit
     * books, sync ERP, queue a cross-month stock recalculation and fill the output head.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // 开单据
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // 已转财务不允许撤销
        ITransferAcc accBean = ITransferAcc.getBean(TBType.AI);
        if (accBean != null && accBean.isToAccAR(this, tbNo))
            throw new WorkingException(Lang.as("此单已抛转至财务不允许撤销！"));
        // 确定是否可以撤销
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许撤销！"), billTypeEnum == ToBillTypeEnum.抛转中);
        // 进行单据撤销操作
        double payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("BankAmount_");
        String billNo = cdsTranH.getString("BillNo_");
        CreateBillEnum createBillEnum = ArBook.verifyCR(this, billNo, tbNo, payAmount >= cdsTranH.getDouble("Amount_"), cdsTranH.getString("CusCode_"));
        // 标准单据
        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        // The two helper queries exist only when the anti-counterfeit menu is on, and are reused
        // for every body line.
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
        }
        // 订单服务
        AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);

        // 当前单据的时间小于交班时间，禁止撤销
        boolean result = TradeServices.TAppHandover.existFinalHandoverRecord.callLocal(this, DataRow.of("updateDate", cdsTranH.getDatetime("UpdateDate_"))).getHeadOutElseThrow().getBoolean("result");
        DataValidateException.stopRun(String.format(Lang.as("当前单据 %s 的更新时间小于最新的收银员交接的承接时间，不允许撤销！"), tbNo), result);
        // The accounting lock check is keyed by the document month formatted as yyyyMM.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // 检查单据不能重复撤销
        if (cdsTranH.getInt("Status_") == 0) {
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        } else if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        // The UpdateManager collects data items for the month of TBDate_; the books registered now
        // and later in this method are all applied together by execute.
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        // 更新总帐
        um.addBook(new StockTotalBook());
        // 更新日帐
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_AI bean = Application.getBean(this, LotNo_AI.class);
        Set<String> items = new HashSet<>();
        // Every body line loses its Final_ flag. Non-virtual lines record negated quantities: with
        // Num_ 5, SpareNum_ 1 and OriUP_ 20, stock and return quantity get -5 and the return
        // amount gets (-5 - -1) × 20 = -80, the exact opposite of what confirm added.
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            // 批号维护
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                // A set keeps each lot-numbered part once even when several lines carry it, so its
                // lot status is reset only once below.
                items.add(cdsTranB.getString("PartCode_"));
            }
            //过滤虚拟商品
            if (!tot.filterVirtualProduct(cdsTranB, true)) {
                // 批量更新库存、销售成本等
                double num = -cdsTranB.getDouble("Num_");
                double spareNum = -cdsTranB.getDouble("SpareNum_");
                double oriUP = cdsTranB.getDouble("OriUP_");
                StockData stockData = um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                stockData.setStock(num);
                stockData.setOutRetNum(num).setOutRetAmount((num - spareNum) * oriUP);
                // 记录操作日志
                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
            }
            // 商品防伪码
            if (isMenusSecurity) {
                // Runs once per body line with that line's part code, returning the matching codes
                // to status 2.
                this.updatePartSecurity(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("PartCode_"));
            }
        }
        for (String key : items)
            bean.updateNum_Status(tbNo, key, -1);

        // 更新单头状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // 更新销售退货单
        if (!"".equals(cdsTranH.getString("CusBGNo_"))) {
            this.UpdateBG(cdsTranH);
        }
        // 会员卡流水更新
        if (!"".equals(cdsTranH.getString("CardNo_"))) {
            // The record is written with Status_ already set to 0, so it is logged as a cancel
            // entry.
            CrmTools.vipCardAppendRecord(this, cdsTranH.getString("CardNo_"), cdsTranH.getString("TBNo_"), cdsTranH.getString("CusCode_"), cdsTranH.getString("TB_"), Lang.as("零售退货单撤销"), cdsTranH.getDouble("TOriAmount_"), cdsTranH.getDouble("WorthCash_"), cdsTranH.getInt("Status_"));
        }
        // 账款表与现款处理
        double amount = cdsTranH.getDouble("TOriAmount_");
        um.addBook(new ASAmountBook());
        um.addBook(new VipAmountBook());

        VipAmountData data2 = um.add(new VipAmountData());
        data2.setCusCode(cdsTranH.getString("CusCode_"));
        data2.setCardNo(cdsTranH.getString("CardNo_"));
        data2.setCurrency(cdsTranH.getString("Currency_"));
        data2.setDate(cdsTranH.getFastDate("TBDate_"));
        data2.setBackAmount(amount * -1);

        // 现款处理
        if (!Utils.isEmpty(billNo) && billNo.contains(cdsTranH.getString("CusCode_"))) {
            um.addBook(new BankBook());
            if (cdsTranH.getInt("PayType_") == 0) {
                BankData data = um.add(new BankData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setBankCode(Lang.as("现金"));
                data.setInAmount(cdsTranH.getDouble("TOriAmount_") * 1.00);
            } else {
                // CashAmount_，BankAmount_
                if (cdsTranH.getDouble("BankAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setBankCode(cdsTranH.getString("BankName_"));
                    data.setInAmount(cdsTranH.getDouble("BankAmount_") * 1.00);
                }
                if (cdsTranH.getDouble("CashAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setBankCode(Lang.as("现金"));
                    data.setInAmount(cdsTranH.getDouble("CashAmount_") * 1.00);
                }
            }
        }
        // The credit line is restored by the unpaid part: TOriAmount_ 100 with cash 30, bank 20
        // and courier 10 gives 40 for the customer, and the courier company gets 10 back when
        // FastCorpNo_ is set; confirm booked -40 and -10. Cancel asks the book to check the
        // customer's allowed amount, confirm does not.
        um.addBook(new CreditLineBook().setCheckCusAllowAmount(true));
        CreditLineData clData = um.add(new CreditLineData());
        clData.setCusCode(cdsTranH.getString("CusCode_"));
        clData.setDate(cdsTranH.getDatetime("TBDate_"));
        clData.setAmount(amount
                - cdsTranH.getDouble("CashAmount_")
                - cdsTranH.getDouble("BankAmount_")
                - cdsTranH.getDouble("FastAmount_"));
        if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
            CreditLineData clData2 = um.add(new CreditLineData());
            clData2.setCusCode(cdsTranH.getString("FastCorpNo_"));
            clData2.setDate(cdsTranH.getDatetime("TBDate_"));
            clData2.setAmount(cdsTranH.getDouble("FastAmount_"));
        }
        // Applies every stock, VIP, bank and credit-line item collected above in one pass.
        um.execute();

        // 更新 ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranAI", ds);

        // 跨月单据撤销，需进行一次库存回算
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            MessageGroup group = new MessageGroup(this, Lang.as("零售退货单跨月撤销库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }
        // 记录日志
        String tempStr = String.format(Lang.as("%s 撤消了已生效的零售退货单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 返回单据信息
        DataRow headOut = this.dataOut().head();
        headOut.setValue("CorpNo_", this.getCorpNo());
        headOut.setValue("TBNo_", billNo)
                .setValue("SrcNo_", tbNo)
                .setValue("createType", createBillEnum);
        headOut.setValue("CusCode_", cdsTranH.getString("CusCode_"));
        headOut.setValue("CardNo_", cdsTranH.getString("CardNo_"));
        headOut.setValue("Amount_", amount * -1);
        headOut.setValue("PayAmount_", payAmount * -1);
        headOut.setValue("TB_", cdsTranH.getString("TB_"));
        return true;
    }

    /**
     * For codes linked to this document and part, status returns to 2 (the status checkCode
     * requires before a return scan) unless isExistOtherScan reports a later scan by another
     * document; user and time are stamped either way. Then every transecurity row of the document
     * loses Final_; since this runs once per body line, that second loop repeats for each line.
     */
    private void updatePartSecurity(MysqlQuery ds, MysqlQuery ds2, String aiNo, String partCode) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and AGNo_='%s' and PartCode_='%s'", this.getCorpNo(), aiNo, partCode);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            // isExistOtherScan reuses ds2 and clears it, so ds2 is only opened for the document
            // rows after the loop ends.
            boolean notExistOtherScan = this.isExistOtherScan(ds2, securityCode, aiNo);
            ds.edit();
            if (notExistOtherScan) {
                ds.setValue("Status_", 2);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        // 更新流程单
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), aiNo);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("Final_", false);
            ds2.post();
        }
    }

    /**
     * Confirms a draft. Checks come first (transfer state, future month, closed month, status,
     * anti-counterfeit scan counts), then the head gets its warehouse and date, and each line is
     * validated and posted into stock books. Lot numbers and sale errors are checked next, the
     * head totals and status are written, and balance and credit books are updated. ERP sync, the
     * purchase-return link, the cross-month recalculation, the month lock and the output row
     * follow.
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        TWHControl whs = TWHControl.getWHControl(this);
        // 开单据
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // 订单服务
        AppTranOutTool tot = Application.getBean(this, AppTranOutTool.class);
        tot.ready(this);
        // The tool is initialised with this document's customer, number and body table; later it
        // gives cost prices, totals, profit and sale errors for the lines passed through it.
        tot.init(cdsTranH.getString("CusCode_"), cdsTranH.getString("TBNo_"), "TranB2B");
        // 确定是否可以生效
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许生效！"), billTypeEnum == ToBillTypeEnum.抛转中);
        // Comparing month starts lets any day of the current or an earlier month pass, while a
        // document dated in any later month is refused.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof()
                .after(new Datetime().toMonthBof())) {
            // 单据日期大于当月，不允许生效
            throw new DataValidateException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));
        }
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        } else if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }
        // 标准单据
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            // 防伪码校验
            this.validatePartSecurity(tbNo);
        }
        // 进行计算
        cdsTranH.edit();
        // The date is replaced before the book month is set further down, so stock and balances
        // are booked in today's month when this option is on.
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("ERPControl_", 0);

        //設置倉庫訂位為無倉化時，設置為倉庫
        if (whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode_", Lang.as("仓库"));
        }
        cdsTranH.post();
        String whCode = cdsTranH.getString("WHCode_");
        // The empty-warehouse check runs after the head post; the thrown exception means the
        // transaction is never committed.
        if ("".equals(whCode)) {
            throw new DataValidateException(Lang.as("仓别不允许为空"));
        }

        // OpenTranDetail left the body cursor open, so eof here means the document has no lines.
        if (cdsTranB.eof()) {
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        }

        // Payments here include the courier amount. A cash sale (PayType_ 0) must be paid in full:
        // TOriAmount_ 100 with payments of 90 returns fail, and update_status_1 then skips the
        // commit. The comparison uses TOriAmount_ as stored before it is recomputed below.
        double payAmount = cdsTranH.getDouble("CashAmount_") + cdsTranH.getDouble("BankAmount_") + cdsTranH.getDouble("FastAmount_");
        if (cdsTranH.getInt("PayType_") == 0 && payAmount != cdsTranH.getDouble("TOriAmount_")) {
            return this.fail(Lang.as("当前零售单为现金交易方式，必须进行结账，且结账金额与零售金额需一致"));
        }
        // 更新总帐与日帐
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        // 更新总帐
        um.addBook(new StockTotalBook());
        // 更新日帐
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_AI bean = Application.getBean(this, LotNo_AI.class);
        Map<String, Double> map = new LinkedHashMap<>();
        List<String> items = new ArrayList<>();
        // Lines are keyed by part code plus a gift flag, so a part may appear once as paid
        // ("P1`0") and once as gift ("P1`1"), but a second paid line of P1 is refused. Every line,
        // gift or not, also needs a non-zero OriUP_.
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            String partCodeFree = cdsTranB.getString("PartCode_") + "`"
                    + (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0");
            if (items.contains(partCodeFree)) {
                throw new DataValidateException(String.format(Lang.as("单据中包含了重复商品 %s[%s]，不允许生效，请确认！"),
                        cdsTranB.getString("PartCode_"),
                        cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
            } else {
                items.add(partCodeFree);
            }
            if (cdsTranB.getDouble("OriUP_") == 0) {
                throw new DataValidateException(String.format(Lang.as("序%d, 单价不允许为0！"), cdsTranB.getInt("It_")));
            }
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            // No warehouse control and head-level control both force the head warehouse onto the
            // line; line-level control keeps the line's own warehouse and refuses an empty one.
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
                default:
                    break;
            }
            //过滤虚拟商品
            boolean isVirtual = tot.filterVirtualProduct(cdsTranB, true);
            if (!isVirtual) {
                tot.updateCostUP(cdsTranB, true, true, cdsTranH.getDouble("ExRate_"));
            }
            cdsTranB.post();
            if (!isVirtual) {
                // 批量更新库存、销售成本等
                double num = cdsTranB.getDouble("Num_");
                double spareNum = cdsTranB.getDouble("SpareNum_");
                double oriUP = cdsTranB.getDouble("OriUP_");
                // A return brings goods back, so confirm books positive quantities: Num_ 5,
                // SpareNum_ 1 and OriUP_ 20 add 5 to stock and (5 - 1) × 20 = 80 as return amount.
                StockData stockData = um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                stockData.setStock(num);
                stockData.setOutRetNum(num).setOutRetAmount((num - spareNum) * oriUP);
                // 记录操作日志
                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 1);
            }
            // Each line's codes get the line warehouse and status 1, and its scan rows get the
            // head date, card number and remark.
            if (isMenusSecurity) {
                this.updateCwCodeAndStatus(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("It_"), cdsTranB.getString("CWCode_"),
                        cdsTranH.getString("TBDate_"), cdsTranH.getString("CardNo_"), cdsTranB.getString("Remark_"));
            }
            // 批号维护
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                // Quantities of lot-numbered parts are summed across lines in first-seen order, so
                // lines of P1 with 3 and 2 give 5, which checkLotNo receives for P1.
                if (map.containsKey(cdsTranB.getString("PartCode_"))) {
                    map.put(
                            cdsTranB.getString("PartCode_")
                            , map.get(cdsTranB.getString("PartCode_"))
                            + cdsTranB.getDouble("Num_"));
                } else {
                    map.put(cdsTranB.getString("PartCode_")
                            , cdsTranB.getDouble("Num_"));
                }
            }
        }
        for (String partCode : map.keySet()) {
            // The lot status is advanced only for parts whose check passes; a part that fails is
            // left unchanged and no error is raised here.
            if (bean.checkLotNo(this, tbNo, partCode, map.get(partCode))) {
                bean.updateNum_Status(tbNo, partCode, 1);
            }
        }
        // 区部专卖保护
        if (tot.getSaleErrors().count() > 0) {
            throw new DataValidateException(String.format(Lang.as("以下商品已启动区域专卖保护，当前客户授权名单之内：%s%s"), "\r\n", tot.getSaleErrors().text()));
        }
        // 更新单头的状态
        cdsTranH.edit();
        // Totals come from the order tool, and WorthCash_ is added to profit and, when positive,
        // to TOriAmount_ but not Amount_: an original amount of 100 with WorthCash_ 10 gives
        // TOriAmount_ 110, Amount_ 100 and profit + 10.
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("TOriAmount_", tot.getOriAmount());
        cdsTranH.setValue("Amount_", tot.getOriAmount());
        cdsTranH.setValue("Profit_", tot.getProfit());
        cdsTranH.setValue("Profit_", cdsTranH.getDouble("Profit_") + cdsTranH.getDouble("WorthCash_"));
        // 零售单不生成汇总单
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        if (cdsTranH.getDouble("WorthCash_") > 0) {
            cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") + cdsTranH.getDouble("WorthCash_"));
        }
        // 产生会员卡流水记录
        if (!"".equals(cdsTranH.getString("CardNo_"))) {
            CrmTools.vipCardAppendRecord(this, cdsTranH.getString("CardNo_"), cdsTranH.getString("TBNo_"), cdsTranH.getString("CusCode_"), cdsTranH.getString("TB_"), Lang.as("零售退货单生效"), -cdsTranH.getDouble("TOriAmount_"), -cdsTranH.getDouble("WorthCash_"), cdsTranH.getInt("Status_"));
        }
        cdsTranH.post();

        // 产生账款、收款单并抛转
        um.addBook(new ASAmountBook());
        um.addBook(new VipAmountBook());

        // The VIP balance gets the full TOriAmount_ as back amount, and the credit line drops by
        // the unpaid part: TOriAmount_ 100 with payments 60 gives -40, plus -FastAmount_ for the
        // courier company when set.
        double amount = cdsTranH.getDouble("TOriAmount_");
        VipAmountData data2 = um.add(new VipAmountData());
        data2.setCusCode(cdsTranH.getString("CusCode_"));
        data2.setCardNo(cdsTranH.getString("CardNo_"));
        data2.setCurrency(cdsTranH.getString("Currency_"));
        data2.setDate(cdsTranH.getFastDate("TBDate_"));
        data2.setBackAmount(amount);

        um.addBook(new CreditLineBook().setCheckCusAllowAmount(false));
        CreditLineData clData = um.add(new CreditLineData());
        clData.setCusCode(cdsTranH.getString("CusCode_"));
        clData.setDate(cdsTranH.getDatetime("TBDate_"));
        clData.setAmount((amount - payAmount) * -1);
        if (!"".equals(cdsTranH.getString("FastCorpNo_"))) {
            CreditLineData clData2 = um.add(new CreditLineData());
            clData2.setCusCode(cdsTranH.getString("FastCorpNo_"));
            clData2.setDate(cdsTranH.getDatetime("TBDate_"));
            clData2.setAmount(cdsTranH.getDouble("FastAmount_") * -1);
        }
        um.execute();

        // 更新 ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranAI", ds);

        // 更新销售退货单
        if (!"".equals(cdsTranH.getString("CusBGNo_"))) {
            // Runs after the head post, so the customer's purchase return is marked returned with
            // Final_ true.
            this.UpdateBG(cdsTranH);
        }

        // 跨月单据生效，需进行一次库存回算
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            MessageGroup group = new MessageGroup(this, Lang.as("零售退货单跨月生效库存回算") + tbNo);
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }
        // 设置月度关帐
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);
        // 记录日志
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的零售退货单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        // These copied fields are what update_status_1 reads after commit to pick the queue.
        DataRow row = this.dataOut().head();
        row.setValue("CorpNo_", this.getCorpNo());
        row.copyValues(cdsTranH.current(), "TBNo_", "CusCode_", "TBDate_", "TB_", "CardNo_", "SalesCode_");
        row.setValue("PayAmount_", payAmount);
        return true;
    }

    /**
     * For the codes scanned on one line (AGNo_ and AGIt_), sets the line warehouse and status 1
     * unless a later scan by another document exists, stamping user and time. Then stamps the
     * line's scan rows with date, warehouse, card number, remark and Final_ true.
     */
    private void updateCwCodeAndStatus(MysqlQuery ds, MysqlQuery ds2, String tbNo, String it, String cwCode, String tbDate, String cardNo, String remark) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and AGNo_='%s' and AGIt_='%s'", this.getCorpNo(), tbNo, it);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            boolean notExistOtherScan = this.isExistOtherScan(ds2, securityCode, tbNo);
            ds.edit();
            ds.setValue("CWCode_", cwCode);
            if (notExistOtherScan) {
                ds.setValue("Status_", 1);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        // 更新流程单
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), tbNo, it);
        ds2.open();
        while (ds2.fetch()) {
            // The merged remark is carried into the next row: existing remarks A then B with line
            // remark R give "A,R" on the first row and "B,A,R" on the second. An empty line remark
            // leaves each row's remark empty.
            if (!"".equals(ds2.getString("Remark_").trim()) && !"".equals(remark)) {
                remark = ds2.getString("Remark_") + "," + remark;
            }
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", cardNo);
            ds2.setValue("Remark_", remark);
            ds2.setValue("Final_", true);
            ds2.post();
        }
    }

    /**
     * Returns true when this document has no scan row for the code, or when no scan row with a
     * larger UID_ belongs to another document; it returns false only when another document scanned
     * the code later. This document's row with UID_ 10 and another document's row with UID_ 12
     * give false. It clears and reloads ds2 on every call.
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
     * Counts scan rows per document line and requires each scanned line's Num_ to match exactly,
     * so Num_ 3 with 2 scans is refused. A line with no scans fails only when its part has any
     * anti-counterfeit code in the company; parts without codes need no scanning.
     */
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        // 单身
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranB2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsB.open();
        // 防伪码
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select TBNo_,It_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();
        MysqlQuery ds = new MysqlQuery(this);
        for (dsB.first(); dsB.fetch(); ) {
            String partCode = dsB.getString("PartCode_");
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new DataValidateException(String.format(Lang.as("%s-%s 商品[%s,%s] 退货数量 %s 已扫描数量 %s，二者不一致，不允许生效！"), tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
                continue;
            }
            // 判断是否存在此商品条码
            if (this.existsScan(ds, partCode)) {
                throw new DataValidateException(String.format(Lang.as("%s-%s 商品[%s,%s] 还未扫描，不允许生效！"), tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
            }
        }
    }

    /**
     * Caps the query at one row, since only the existence of a code for the part matters.
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", this.getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    // Run this service should first open transtions
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException, TBNoNotFindException, DataValidateException, CusNotFindException {
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许作废！"), billTypeEnum == ToBillTypeEnum.抛转中);
        // 检查单据是否已经作废
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        // 检查单据是否已经生效
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.post();
        // 更新防伪码状态
        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            MysqlQuery ds = new MysqlQuery(this);
            // Codes are detached from this document first, then the scan rows of each body line
            // are deleted.
            this.changePartSecurity(tbNo);
            while (cdsTranB.fetch()) {
                this.deleteTranSecurity(ds, tbNo, cdsTranB.getString("It_"));
            }
        }

        // 移除关联的会员流水
        CrmTools.vipCardDeleteRecord(this, cdsTranH.getString("TBNo_"));
        // 清除临时批单
        Application.getBean(this, LotNo_AI.class).delete(this, tbNo);
        // 记录日志
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的零售退货单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Detaches codes by clearing AGNo_ and setting AGIt_ to 0 while leaving their Status_
     * unchanged.
     */
    private void changePartSecurity(String agNo) {
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select * from %s", "partsecurity");
        dsPart.add("where CorpNo_='%s' and AGNo_='%s'", this.getCorpNo(), agNo);
        dsPart.open();
        while (dsPart.fetch()) {
            dsPart.edit();
            dsPart.setValue("AGNo_", "");
            dsPart.setValue("AGIt_", 0);
            dsPart.setValue("UpdateUser_", this.getUserCode());
            dsPart.setValue("UpdateDate_", new Datetime());
            dsPart.post();
        }
    }

    private void deleteTranSecurity(MysqlQuery ds, String tbNo, String it) {
        ds.clear();
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), tbNo, it);
        ds.open();
        while (ds.fetch()) {
            ds.delete();
        }
    }

    /**
     * Requires the insert right on "sell.stock.return" and otherwise returns fail naming this
     * class and method; the save itself is done by TranAISave.
     */
    public boolean append() throws DataException, CusNotFindException {
        if (!SecurityPolice.check(this, "sell.stock.return", "insert"))
            return this.fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "append"));
        TranAISave tool = new TranAISave(this);
        return tool.append();
    }

    /**
     * Same pattern as append, requiring the update right instead of insert.
     */
    public boolean modify() throws TBNoNotFindException, DataException, CusNotFindException {
        if (!SecurityPolice.check(this, "sell.stock.return", "update"))
            return this.fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "modify"));
        TranAISave tool = new TranAISave(this);
        return tool.modify();
    }

    /**
     * Builds the document list from the input head. With ShowAllCus on, AppUser_ is filtered by
     * the input value, otherwise by the current user. Status_ above -2 matches exactly, while -2
     * or less lists every document with Status_ above -1. A hidden-history setting of N days keeps
     * only documents dated within the last N days.
     */
    public DataSet search(IHandle handle, DataSet dataIn) {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("bh.CorpNo_", this.getCorpNo());
        f.byField("bh.TB_", TBType.AI.name());
        if (headIn.hasValue("CusCode_")) {
            f.byField("bh.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("RecCode_")) {
            f.byField("bh.RecCode_", headIn.getString("RecCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("bh.TBNo_", headIn.getString("TBNo_"));
        }
        if (ShowAllCus.isOn(this)) {
            f.byField("bh.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("bh.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("PayType_")) {
            f.byField("bh.PayType_", headIn.getInt("PayType_"));
        }
        if (headIn.hasValue("FastMail_")) {
            f.byField("bh.FastMail_", headIn.getString("FastMail_"));
        }
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                f.byField("bh.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("bh.Status_>-1");
            }
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"bh.TBNo_", "bh.FastMail_"}, headIn.getString("SearchText_").trim());
        }
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(bh.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // 商品參照開啟時，筆數不要限制
        boolean enableUserAccredit = PdmTools.enableUserAccredit(this);
        // The user-accredit option raises the row cap to 50000 before the accredit filter;
        // otherwise MaxRecord_ is used, defaulting to 100, and the same value is passed to
        // UserAccreditVirautl.filter.
        int maxRecord = headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 100;
        f.setMaximum(enableUserAccredit ? 50000 : maxRecord);

        f.add("select bh.* from %s bh ", "TranB2H");
        f.setOrderText("order by bh.TBNo_,bh.TBDate_");
        MysqlQuery query4 = f.openReadonly();
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<VipCardEntity> cardCache = EntityQuery.findBatch(this, VipCardEntity.class);
        // Each row gets customer type and name, receiver name and card name; a code with no cached
        // record falls back to the code itself.
        for (query4.first(); query4.fetch(); ) {
            String cusCode = query4.getString("CusCode_");
            cusCache.get(cusCode).ifPresentOrElse(cusInfo -> {
                query4.setValue("ObjType_", cusInfo.getObjType_());
                query4.setValue("CusName", cusInfo.getShortName_());
            }, () -> query4.setValue("CusName", cusCode));
            //顯示領貨方名稱
            String recCode = query4.getString("RecCode_");
            String recName = cusCache.get(recCode).map(CusInfoEntity::getShortName_).orElse(recCode);
            query4.setValue("RecName_", recName);
            //顯示會員卡名稱
            String vipcard = query4.getString("CardNo_");
            String vipCarName = cardCache.get(vipcard).map(VipCardEntity::getName_).orElse(vipcard);
            query4.setValue("CardName_", vipCarName);
        }
        UserAccreditVirautl.filter(query4, "ObjType_", maxRecord);
        // The result is returned as a read-only set with state 1 and storage disabled.
        return query4.setState(1).disableStorage();
    }

    /**
     * Collects print data. The head query joins cusinfo, so a document whose customer is missing
     * yields no head fields. The receiver is RecCode_ or, when blank, the customer, and a receiver
     * missing from cusinfo throws CusNotFindException. Tel1_ falls back to the mobile number.
     */
    public boolean getDetailData() throws CusNotFindException {
        // 查询单据打印资料
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String BCNo = this.dataIn().head().getString("TBNo_");
        // 单据头
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,h.SalesCode_,h.ManageNo_,h.AppUser_,"
                + "h.Remark_,h.FastMail_,h.WHCode_ "
                + "from %s h inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ "
                + "where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", "TranB2H", "cusinfo", this.getCorpNo(), BCNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            String RecCode = cdsTmp.getString("CusCode_");
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                RecCode = cdsTmp.getString("RecCode_");
            }
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s where CorpNo_=N'%s' and Code_=N'%s'",
                    "cusinfo", this.getCorpNo(), RecCode);
            cdsAddr.open();
            if (cdsAddr.eof()) {
                throw new CusNotFindException(RecCode);
            }
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", cdsTmp.getString("RecCode_"));
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", userList.getName(appUser));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            String salesCode =  cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName_", userList.getName(salesCode));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
        }
        // 单据身
        cdsTmp.clear();
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "TranB2B", this.getCorpNo(), BCNo);
        cdsTmp.open();
        cdsTranB.appendDataSet(cdsTmp);
        // Lines given entirely as gifts (SpareNum_ equal to Num_ and above 0) get the gift marker
        // prefixed to Remark_; partly free lines keep their remark.
        for (cdsTranB.first(); !cdsTranB.eof(); cdsTranB.next()) {
            if (cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_") && cdsTranB.getDouble("SpareNum_") > 0)
                cdsTranB.setValue("Remark_", Lang.as("赠品  ") + cdsTranB.getString("Remark_"));
        }
        return true;
    }

    /**
     * Returns the list price for a customer and part: the customer's OutUPLevel_ indexes
     * OutUPLevelEnum, SalesUnitPriceField maps that to a PartInfo price column, and OriUP is that
     * price times the customer's discount, so 50 × 0.9 gives 45. An unknown customer or part
     * leaves the price fields unset but still returns true.
     */
    public boolean GetOutUP() throws DataValidateException, DataValidateException {
        MysqlQuery cdsTmp1 = new MysqlQuery(this);
        MysqlQuery cdsTmp2 = new MysqlQuery(this);
        String CusCode = this.dataIn().head().getString("CusCode_");
        if ("".equals(CusCode)) {
            throw new DataValidateException(Lang.as("客户代码不允许为空！"));
        }
        String PartCode = this.dataIn().head().getString("PartCode_");
        if ("".equals(PartCode)) {
            throw new DataValidateException(Lang.as("料品编号不允许为空！"));
        }
        cdsTmp1.add("select OutUPLevel_,Discount_ from %s where CorpNo_=N'%s' and Code_=N'%s'",
                "cusinfo", this.getCorpNo(), CusCode);
        cdsTmp1.open();
        if (!cdsTmp1.eof()) {
            double Discount = cdsTmp1.getDouble("Discount_");
            this.dataOut().head().setValue("Discount", cdsTmp1.getDouble("Discount_"));
            SalesUnitPriceField upf = new SalesUnitPriceField(this);
            String OutUPLevel = upf.getFieldByLevel(CusInfoEntity.OutUPLevelEnum.values()[cdsTmp1.getInt("OutUPLevel_")]);
            cdsTmp2.add("select %s from %s where CorpNo_=N'%s' and Code_=N'%s'",
                    OutUPLevel, "PartInfo", this.getCorpNo(), PartCode);
            cdsTmp2.open();
            if (!cdsTmp2.eof()) {
                this.dataOut().head().setValue("GoodUP", cdsTmp2.getDouble(OutUPLevel));
                this.dataOut().head().setValue("OriUP", cdsTmp2.getDouble(OutUPLevel) * Discount);
            }
        }
        return true;
    }

    /**
     * Imports lines from a customer's confirmed purchase return (TranA2B in the account returned
     * by GetCusVineCorp), mapping the customer's part codes to ours through part_cus. The price
     * column and discount come from TAppTranOD.GetUPFieldByCusCode. An empty result throws, and
     * lines whose part has no mapping are reported in PartError instead of being imported.
     */
    public boolean Search_ImportFromCusBG() throws WorkingException, DataValidateException, CusNotFindException, DataValidateException, ServiceExecuteException {
        Variant Discount = new Variant();
        String CusCode = this.dataIn().head().getString("CusCode_");
        if ("".equals(CusCode)) {
            throw new DataValidateException(Lang.as("客户代码不允许为空！"));
        }
        String TBNo = this.dataIn().head().getString("TBNo_");
        if ("".equals(TBNo)) {
            throw new DataValidateException(Lang.as("单据编号不允许为空！"));
        }
        if (!SvrLinkCard2.AllowLinkToCus(this, CusCode)) {
            throw new DataValidateException(String.format(Lang.as("对不起，您无权与此帐套 %s 对接！"), CusCode));
        }
        String CusVineCorp = TAppCusShareBrand.GetCusVineCorp(this, CusCode);

        ReportOptions app = new ReportOptions(this);

        BuildQuery f = new BuildQuery(this);
        String UPField = TAppTranOD.GetUPFieldByCusCode(this, CusCode, Discount);
        boolean ShowOutUP = app.getShowOutUP() != UserPriceControlEnum.upHide;
        f.byField("b.Final_", 1);
        f.byField("b.TBNo_", TBNo);
        f.byField("b.CorpNo_", CusVineCorp);
        f.add("select b.TBNo_ as CusBGNo_,b.It_ as CusBGIt_,b.PartCode_ as CusBGPartCode_,pi.Code_ as PartCode_,");
        f.add("b.Num1_,b.Rate1_,b.Unit1_,b.Num_,b.SpareNum_,b.Remark_,pi.Desc_,pi.Spec_,pi.Unit_,pi.UPControl_,");
        f.add("pi.%s as OriUP_,b.OriUP_ as BGOriUP_ ", UPField);
        f.add("from %s b ", "TranA2B");
        f.add("left join %s cp ", "part_cus");
        f.add("on cp.CorpNo_=N'%s' and cp.CusCode_='%s' and cp.CusPart_=b.PartCode_ ", this.getCorpNo(), CusCode);
        f.add("left join %s pi ", "PartInfo");
        f.add("on pi.CorpNo_='%s' and cp.PartCode_=pi.Code_ ", this.getCorpNo());

        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.eof()) {
            throw new DataValidateException(String.format(Lang.as("未找到退货单%s相关信息，请检查！"), this.dataIn().head().getString("TBNo_")));
        }
        while (!cdsTmp.eof()) {
            if (!cdsTmp.isNull("PartCode_")) {
                this.dataOut().append();
                this.dataOut().current().copyValues(cdsTmp.current());
                // When prices are shown, OriUP_ is the list price times the discount, rounded by
                // roundTo(-4), so 80 × 0.85 gives 68. The customer's price is compared as text
                // with the undiscounted list price and any mismatch is appended to OriUPError;
                // when prices are hidden OriUP_ is 0.
                if (ShowOutUP) {
                    this.dataOut().setValue("GoodUP_", cdsTmp.getDouble("OriUP_"));
                    this.dataOut().setValue("OriUP_", Utils.roundTo((cdsTmp.getDouble("OriUP_") * Discount.getDouble()), -4));
                    this.dataOut().setValue("Discount_", Discount.getDouble());
                    if (!cdsTmp.getString("BGOriUP_").equals(cdsTmp.getString("OriUP_"))) {
                        this.dataOut().head().setValue("OriUPError", this.dataOut().head().getString("OriUPError")
                                + String.format(Lang.as("退货单 %s-%d 料号 %s 客户单价%f与本公司单价%f不一致，请注意核查！"),
                                cdsTmp.getString("CusBGNo_"),
                                cdsTmp.getInt("CusBGIt_"),
                                cdsTmp.getString("PartCode_"),
                                cdsTmp.getDouble("BGOriUP_"),
                                cdsTmp.getDouble("OriUP_")) + "\r\n");
                    }
                } else {
                    this.dataOut().setValue("OriUP_", 0);
                }
                this.dataOut().setValue("IsFree_", cdsTmp.getDouble("SpareNum_") > 0);
            } else {
                this.dataOut().head().setValue("PartError", this.dataOut().head().getString("PartError")
                        + String.format(Lang.as("退货单 %s-%d 对应的商品料号 %s 没有登记，此项导入失败！"),
                        cdsTmp.getString("CusBGNo_"),
                        cdsTmp.getInt("CusBGIt_"),
                        cdsTmp.getString("CusBGPartCode_")) + "\r\n");
            }
            cdsTmp.next();
        }
        return true;
    }

    /**
     * Lists lines of confirmed documents with the current stock of each part in the head warehouse
     * added. Each filter is applied whenever its field exists in the input head; the date range
     * also reads TBDate_To.
     */
    public boolean SearchAGToBR() {
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byField("H.Final_", 1);
        if (this.dataIn().head().exists("CusCode_")) {
            f.byField("H.CusCode_", this.dataIn().head().getString("CusCode_"));
        }
        if (this.dataIn().head().exists("TBNo_")) {
            f.byField("B.TBNo_", this.dataIn().head().getString("TBNo_"));
        }
        if (this.dataIn().head().exists("PartCode_")) {
            f.byField("B.PartCode_", this.dataIn().head().getString("PartCode_"));
        }
        if (this.dataIn().head().exists("TBDate_From")) {
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("TBDate_From"), this.dataIn().head().getFastDate("TBDate_To"));
        }
        f.add("select H.TBDate_,H.TBNo_,h.WHCode_,B.It_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,");
        f.add("B.Num_,B.SpareNum_,B.GoodUP_,");
        f.add("B.Discount_,B.OriUP_,B.OriAmount_,B.UPControl_,B.Remark_,B.Rate1_,B.Unit1_ ");
        f.add("from %s H", "TranB2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "TranB2B");
        f.setOrderText("Order By B.TBNo_,B.It_,H.TBDate_");
        MysqlQuery cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        while (this.dataOut().fetch()) {
            this.dataOut().setValue("CurStock", GetStockDetail.getStockNum(this, this.dataOut().getString("PartCode_"), this.dataOut().getString("WHCode_")));
        }
        return true;
    }

    /**
     * Builds the retail return receipt. The title falls back to the company name, and the phone
     * falls back to the company's courier phone, then its main phone, with an unknown company
     * throwing CorpNotFindException. Lines are copied with a display amount, and the totals count
     * quantities and the coupon value.
     */
    public boolean GetPrintReport1() throws DataValidateException, ServiceExecuteException, CorpNotFindException {
        // 零售退货单打印
        double TCouponAmount = 0;
        // 检查传入单据编号
        String BENo = this.dataIn().head().getString("TBNo_");
        if ("".equals(BENo)) {
            throw new DataValidateException(Lang.as("单据编号不允许为空!"));
        }
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();
        ReportOptions CommonData = new ReportOptions(this);
        MysqlQuery cdsTmp1 = new MysqlQuery(this);
        MysqlQuery cdsTmp3 = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);
        // 單據
        cdsTmp3.add("select h.TBDate_,h.TBNo_,h.CusCode_,h.CardNo_,c.ShortName_,h.RecCode_,h.BankAmount_,h.BankName_,h.FastCorpNo_,"
                + "h.FastAmount_,h.ManageNo_,h.Remark_,h.TOriAmount_,h.CashAmount_,h.PayAmount_,h.GiveAmount_, h.AppDate_,h.AppUser_ "
                + "from %s h inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_ "
                + "where h.CorpNo_='%s' and h.TBNo_='%s'", "TranB2H", "cusinfo", this.getCorpNo(), BENo);
        cdsTmp3.open();
        if (!cdsTmp3.eof()) {
            String RecCode;
            // 領貨方
            if (!"".equals(cdsTmp3.getString("RecCode_"))) {
                RecCode = cdsTmp3.getString("RecCode_");
            } else {
                RecCode = cdsTmp3.getString("CusCode_");
            }
            cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s where CorpNo_=N'%s' and Code_=N'%s'",
                    "cusinfo", this.getCorpNo(), RecCode);
            cdsAddr.open();

            cdsTranH.setValue("TBDate_", cdsTmp3.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp3.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp3.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp3.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", RecCode);
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp3.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp3.getString("Remark_"));
            String vReportTranBETitle = Utils.trim(Application.getBean(ReportTranBETitle.class).getValue(this));
            if ("".equals(vReportTranBETitle)) {
                vReportTranBETitle = CommonData.getCorpName();
            }
            cdsTranH.setValue("Title_", vReportTranBETitle);
            cdsTranH.setValue("TOriAmount_", cdsTmp3.getDouble("TOriAmount_"));

            //NewClient 应收=应收金额-赠送金额;牌面，为总的现金支付和代金卷
            cdsTranH.setValue("PayAmount_", cdsTmp3.getDouble("CashAmount_"));
            cdsTranH.setValue("ManageNo_", String.format(Lang.as("现金:%s") ,(cdsTmp3.getDouble("CashAmount_") - cdsTmp3.getDouble("GiveAmount_"))));
            if (cdsTmp3.getDouble("BankAmount_") != 0) {
                cdsTranH.setValue("PayAmount_", cdsTmp3.getDouble("CashAmount_") + cdsTmp3.getDouble("BankAmount_"));
                cdsTranH.setValue("ManageNo_", String.format(Lang.as("现金:%s,%s:%s"),
                        cdsTmp3.getDouble("PayAmount_"), cdsTmp3.getString("BankName_"), cdsTmp3.getDouble("BankAmount_")));
            }

            cdsTranH.setValue("GiveAmount_", cdsTmp3.getDouble("GiveAmount_"));
            cdsTranH.setValue("AppDate_", cdsTmp3.getDatetime("AppDate_"));

            // The VIP card's remaining balance is shown negated and rounded by roundTo(-2).
            cdsTranH.setValue("CusBookAmount_",
                    -Utils.roundTo(tradeTools.getVipEndAmount(this, cdsTmp3.getString("CardNo_")), -2));
            String vReportTranBETel = Utils.trim(Application.getBean(ReportTranBETel.class).getValue(this));
            if ("".equals(vReportTranBETel)) {
                OurInfoEntity bookInfo = ourInfoList.get(getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()));
                if (bookInfo != null) {
                    if (!"".equals(bookInfo.getFastTel_())) {
                        vReportTranBETel = bookInfo.getFastTel_();
                    } else {
                        vReportTranBETel = bookInfo.getTel_();
                    }
                }
            }
            cdsTranH.setValue("Tel1_", vReportTranBETel);
            cdsTranH.setValue("AppUser_", cdsTmp3.getString("AppUser_"));
        }
        // 單身
        double Total = 0;
        cdsTmp1.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "TranB2B", this.getCorpNo(), BENo);
        cdsTmp1.open();
        if (!cdsTmp1.eof()) {
            for (; !cdsTmp1.eof(); cdsTmp1.next()) {
                cdsTranB.append();
                cdsTranB.setValue("TBNo_", cdsTmp1.getString("TBNo_"));
                cdsTranB.setValue("PartCode_", cdsTmp1.getString("PartCode_"));
                cdsTranB.setValue("Desc_", cdsTmp1.getString("Desc_"));
                cdsTranB.setValue("Spec_", cdsTmp1.getString("Spec_"));
                // The unit price is copied into a field named OirUP_, and OriAmount is a display
                // value that reads as the gift marker for gift lines.
                cdsTranB.setValue("OirUP_", cdsTmp1.getDouble("OriUP_"));
                cdsTranB.setValue("GoodUP_", cdsTmp1.getDouble("GoodUP_"));
                cdsTranB.setValue("OriAmount_", cdsTmp1.getDouble("OriAmount_"));
                cdsTranB.setValue("Num_", cdsTmp1.getDouble("Num_"));
                cdsTranB.setValue("IsFree_", cdsTmp1.getDouble("SpareNum_") > 0);
                if (cdsTranB.getBoolean("IsFree_")) {
                    cdsTranB.setValue("OriAmount", Lang.as("赠品"));
                } else {
                    cdsTranB.setValue("OriAmount", cdsTranB.getString("OriAmount_"));
                }
                // The quantity total skips lines with a negative UPControl_; the coupon value adds
                // Num_ × GoodUP_ × (1 - Discount_) for lines with no spare quantity, so 2 × 50 ×
                // 0.1 adds 10.
                if (cdsTmp1.getInt("UPControl_") >= 0) {
                    Total += cdsTmp1.getDouble("Num_");
                }
                if (cdsTmp1.getDouble("SpareNum_") == 0) {
                    TCouponAmount += cdsTmp1.getDouble("Num_")
                            * cdsTmp1.getDouble("GoodUP_")
                            * (1 - cdsTmp1.getDouble("Discount_"));
                }
                cdsTranB.post();
            }
        }
        // 總計
        cdsTranH.setValue("TNum", Total);
        // The coupon total is written to the body row that is current after the loop, which is the
        // last one appended.
        cdsTranB.setValue("TCouponAmount_", TCouponAmount);
        // 返回数据
        return true;
    }

    /**
     * Copies the lines of a BE retail sale into a draft AI return in one transaction. The source
     * must have lines, the target must be neither confirmed nor final, and any part already
     * present in the target stops the copy before any row is added. Prices are recomputed from
     * PartInfo with the VIP card discount, and the line amounts are added to the target's
     * TOriAmount_.
     */
    public boolean copyTicket() throws CusNotFindException, TBNoNotFindException, DataValidateException {
        // 从零售销售单复制生成退货单
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();
            String srcTB = dataIn.getString("srcTB");
            DataValidateException.stopRun(Lang.as("暂只支持从BE单复制"), !TBType.BE.name().equals(srcTB));
            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun(Lang.as("暂只支持复制到AI单"), !TBType.AI.name().equals(tarTB));

            CustomCredential source = new CustomCredential(this, TBType.BE);
            source.open(dataIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), source.getTbNo()),
                    source.getBody().size() == 0);

            CustomCredential target = new CustomCredential(this, TBType.AI);
            target.open(dataIn.getString("targetTBNo"), true);
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"), target.head().getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("调用错误，不允许修改已生效的单据！"), target.head().getBoolean("Final_"));

            // 正式开始复制数据
            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            for (cdsSrcB.first(); cdsSrcB.fetch(); ) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format(Lang.as("当前单据已经存在商品编号 %s ，不允许重复添加！"), partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }
            // 仓别
            TWHControl whs = TWHControl.getWHControl(this);
            String WHCode = cdsTarH.getString("WHCode_");
            // 打折
            double discount = 0;
            MysqlQuery cdsVipCard = new MysqlQuery(this);
            cdsVipCard.add("select Discount_,DisAcountType_ from %s", "vipcard");
            cdsVipCard.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), cdsTarH.getString("CardNo_"));
            cdsVipCard.add("and CusCode_='%s'", cdsTarH.getString("CusCode_"));
            cdsVipCard.open();
            // The target's card must exist for its customer; its discount is used only when
            // DisAcountType_ is 1, otherwise it stays 0 and is treated as no discount below.
            DataValidateException.stopRun(String.format(Lang.as("系统中不存在会员卡号 %s，无法获取会员打折信息！"), cdsTarH.getString("CardNo_")), cdsVipCard.eof());
            if (cdsVipCard.getInt("DisAcountType_") == 1) {
                discount = cdsVipCard.getDouble("Discount_");
            }

            Variant Discount = new Variant();
            Variant GetLastUP = new Variant();
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            String CusCode = cdsTarH.getString("CusCode_");
            SalesUnitPriceField upf = new SalesUnitPriceField(this);
            String UPField = upf.GetUPFieldByCusCode(CusCode, Discount, GetLastUP);

            double totalAmount = 0.00;
            for (cdsSrcB.first(); cdsSrcB.fetch(); ){
                String partCode = cdsSrcB.getString("PartCode_");
                // 复制单身资料
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                // It_ takes the record number that append just gave the new target row.
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("PartCode_", partCode);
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
                // 仓别
                String cwCode = whs.getBodyWH(cdsSrcB, WHCode);
                DataValidateException.stopRun(Lang.as("单身仓别不允许为空"), "".equals(cwCode));
                // 产品基础资料
                MysqlQuery cdsPart = new MysqlQuery(this);
                cdsPart.add("select %s as OriUP_,ListUP_,CWCode_ from %s", UPField, "PartInfo");
                cdsPart.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), partCode);
                cdsPart.open();
                DataValidateException.stopRun(String.format(Lang.as("系统中不存在商品编号 %s，无法添加！"), partCode), cdsPart.eof());
                if (cwctrl) {
                    cwCode = cdsPart.getString("CWCode_");
                }
                cdsTarB.setValue("CWCode_", cwCode);
                // 设置折扣，未设置时按不打折处理
                double oriUP = cdsPart.getDouble("OriUP_");
                // A zero discount becomes 1, so a list price of 40 with no card discount gives
                // OriUP_ 40 and with 0.8 gives 32. GoodUP_ is the part's ListUP_ only for the
                // VipUP_ price column with a non-zero price; otherwise it equals OriUP_.
                discount = discount == 0 ? 1 : discount;
                cdsTarB.setValue("Discount_", discount);
                cdsTarB.setValue("OriUP_", oriUP * discount);
                if ("VipUP_".equals(UPField) && cdsTarB.getDouble("OriUP_") != 0) {
                    cdsTarB.setValue("GoodUP_", cdsPart.getDouble("ListUP_"));
                } else {
                    cdsTarB.setValue("GoodUP_", cdsTarB.getDouble("OriUP_"));
                }
                // 设置库存量
                if (AvailableStockOption.isOn(this)) {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getAvaiNum(this, partCode, cwCode));
                } else {
                    cdsTarB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cwCode));
                }
                // Paid lines get Num_ × OriUP_ rounded by roundTo(-2), so 3 × 32 gives 96; any
                // spare quantity makes the whole line amount 0.
                if (cdsTarB.getDouble("SpareNum_") == 0) {
                    cdsTarB.setValue("OriAmount_", Utils.roundTo(cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"), -2));
                } else {
                    cdsTarB.setValue("OriAmount_", 0);
                }
                cdsTarB.setValue("UpdateKey_", Utils.newGuid());
                cdsTarB.post();
                totalAmount += cdsTarB.getDouble("OriAmount_");
            }
            cdsTarH.edit();
            cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            cdsTarH.post();
            // 提交事务
            tx.commit();
        } 
        return true;
    }

    /**
     * 扫描防伪码
     */
    public boolean checkCode() throws DataValidateException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("防伪码不允许为空！"), !headIn.hasValue("Barcode_"));
        String securityCode = headIn.getString("Barcode_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select s.*,p.Desc_,p.Spec_ from %s s", "partsecurity");
        ds.add("inner join %s p on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_", "PartInfo");
        ds.add("where s.CorpNo_='%s' and s.SecurityCode_='%s'", this.getCorpNo(), securityCode);
        ds.open();
        DataValidateException.stopRun(Lang.as("退货失败，不存在此防伪码！"), ds.eof());
        DataValidateException.stopRun(Lang.as("退货失败，该防伪码未出库，请先出库再进行退货扫描！"), ds.getInt("Status_") != 2);

        MysqlQuery dsTran = new MysqlQuery(this);
        dsTran.add("select * from %s", "transecurity");
        dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode);
        dsTran.setMaximum(1);
        dsTran.open();
        if (!dsTran.eof()) {
            throw new DataValidateException(String.format(Lang.as("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！"), securityCode, dsTran.getString("TBNo_")));
        }
        // 进行返回
        this.dataOut().append();
        this.dataOut().setValue("Code_", ds.getString("PartCode_"));
        this.dataOut().setValue("Desc_", ds.getString("Desc_"));
        this.dataOut().setValue("Spec_", ds.getString("Spec_"));
        return true;
    }
}
