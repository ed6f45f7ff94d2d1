/*
 * Reverses a posted purchase-return document so it can be edited again, undoing its stock,
 * purchase-order, payable and bank effects. After permission, status, finance-transfer, month-lock
 * and plugin checks, it walks the body rows once and queues reversing stock and MRP entries into
 * one UpdateManager. It then resets the header and adds payable and bank reversals, and a single
 * execute call applies them all. ERP upload, a cross-month stock recalculation, the history log
 * and output fields follow. Plugins of the nested interface see the same header and body queries
 * before any change and again at the very end.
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
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.forms.lotNo.LotNo_BG;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ap.utils.ApBook;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.services.QueueAutoTBCalStock;

/**
 * Prototype scope gives each Spring lookup its own instance, since the service keeps per-call
 * dataIn and dataOut.
 */
@Component
@Scope("prototype")
public class RepealBG extends CustomService {

    /**
     * Returns true once the document is reversed; each failed check throws before any row or
     * ledger is touched.
     */
    public boolean run(CustomCredential credential) throws DataException {
        // 是否外部调用
        boolean isAsync = DitengCommon.isAsync(this, dataIn().head());
        // 添加插件
        List<Plugin_TAppTranBG_RepealBG> plugins = PluginFactory.getPlugins(this, Plugin_TAppTranBG_RepealBG.class);

        // 是否有单据可退权限
        PassportRecord ps = new PassportRecord(this, "purchase.stock.return");
        // stopRun throws only when its condition holds, so asynchronous callers skip the
        // cancel-permission check entirely.
        DataValidateException.stopRun(Lang.as("\u60a8\u6ca1\u6709\u8fdb\u8d27\u9000\u56de\u5355\u64a4\u9500\u6743\u9650\uff0c\u4e0d\u5141\u8bb8\u64a4\u9500\u5355\u636e\uff01"), !ps.isCancel() && !isAsync);

        MysqlQuery cdsTranH = credential.head();
        MysqlQuery cdsTranB = credential.getBody();
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);

        // 检查任务是否在执行
        DataValidateException.stopRun(Lang.as("\u4efb\u52a1\u8fd8\u5728\u6267\u884c\u4e2d\uff0c\u4e0d\u5141\u8bb8\u64a4\u9500\uff01"), billTypeEnum == ToBillTypeEnum.抛转中);

        // 检查单据是否已结转，是否可以重复撤销
        var accBean = ITransferAcc.getBean(TBType.BG);
        // A null bean means no finance transfer is registered for this document type, so the
        // transferred-to-finance check is skipped.
        if (accBean != null && accBean.isToAccAP(this, cdsTranH.getString("TBNo_"))) {
            throw new WorkingException(Lang.as("\u6b64\u5355\u5df2\u629b\u8f6c\u81f3\u8d22\u52a1\uff0c\u4e0d\u5141\u8bb8\u64a4\u9500\uff01"));
        }
        // Status_ 0 means the document is already unposted and -1 means voided; any other status
        // may go on to be reversed.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new WorkingException(Lang.as("\u4e0d\u53ef\u4ee5\u91cd\u590d\u64a4\u6d88\u5355\u636e\uff01"));
        } else if (cdsTranH.getInt("Status_") == -1) {
            throw new WorkingException(String.format(Lang.as("\u6b64\u5355\u636e\u5df2\u4e8e %s \u88ab %s \u4f5c\u5e9f\uff0c\u4e0d\u5141\u8bb8\u518d\u6b21\u64a4\u9500\uff01"), cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));
        }
        boolean syncErp = EnableSyncERP.isOn(this);
        // The mere presence of SyncERPToVine in the input head turns syncErp off, whatever its
        // value; syncErp is used only for the lock_ check below.
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        if (syncErp && cdsTranH.getBoolean("lock_")) {
            throw new WorkingException(Lang.as("ERP\u4e2d\u6b64\u8fdb\u8d27\u9000\u56de\u5355\u5df2\u629b\u8f6c\u7ed3\u8d26\u5355\uff0c\u4e0d\u5141\u8bb8\u64a4\u9500\uff01"));
        }

        if (!DitengCommon.isAsync(this, dataIn().head())) {
            // Documents whose ManageNo_ starts with IG can only be reversed through an
            // asynchronous call.
            if (cdsTranH.getString("ManageNo_").startsWith("IG")) {
                throw new WorkingException(Lang.as("\u8be5\u5355\u636e\u7531\u4e91\u4ed3\u629b\u8f6c\uff0c\u4e0d\u5141\u8bb8\u76f4\u63a5\u64a4\u9500\uff0c\u8bf7\u5148\u64a4\u9500\u4e91\u4ed3\u8fdb\u8d27\u9000\u56de\u5355\uff01"));
            }
        }

        // 进行插件验证
        for (Plugin_TAppTranBG_RepealBG item : plugins) {
            // The boolean returned by repealBG_verify is not read here; a plugin stops the run
            // only by throwing.
            item.repealBG_verify(this, cdsTranH, cdsTranB);
        }

        // 检查月份是否关帐
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 查询是否已同步至U8，结果不影响撤销
        Optional<Plugin_SearchU8> u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        if (u8.isPresent()) {
            // The result is not used, so U8 sync status never blocks the reversal.
            u8.get().isSyncToU8(this, cdsTranH.getString("TBNo_"), List.of("purchasein"));
        }

        // 检查是否可撤销
        String billNo = cdsTranH.getString("BillNo_");
        // The verdict is taken before any change and returned later as createType. The flag is
        // true when cash paid covers the amount, e.g. CashAmount_ 100 against Amount_ 80.
        CreateBillEnum createBillEnum = ApBook.verifyCP(this, billNo, cdsTranH.getString("TBNo_"),
                cdsTranH.getDouble("CashAmount_") >= cdsTranH.getDouble("Amount_"), cdsTranH.getString("SupCode_"));

        // 然后更库库存
        UpdateManager um = new UpdateManager(this);
        // All ledger entries are booked into the month of TBDate_, not the current month.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        // The two helper queries are created only when this menu is ordered; otherwise they stay
        // null and validatePartSecurity is never reached.
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
        }
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_BG bean = Application.getBean(this, LotNo_BG.class);
        // Using a set means a part that appears on several body rows has its lot status updated
        // only once after the loop.
        Set<String> items = new HashSet<>();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                items.add(cdsTranB.getString("PartCode_"));
            }
            double num = cdsTranB.getDouble("Num_");
            double spareNum = cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");

            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            // Example: Num_ 10, SpareNum_ 2, OriUP_ 5 gives InRetNum -10 and InRetAmount
            // (10-2)*5*-1 = -40; spare units carry no amount.
            stockData.setInRetNum(num * -1).setInRetAmount((num - spareNum) * oriUP * -1);
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
            // 跟新预设的采购单数量
            MrpNumStockData mrpData = um.add(new MrpNumStockData());
            mrpData.setDate(cdsTranH.getFastDate("TBDate_"));
            mrpData.setCwCode(cdsTranB.getString("CWCode_"));
            mrpData.setPartCode(cdsTranB.getString("PartCode_"));
            // The purchase quantity is negated by the same Num_ that was used for the stock entry.
            mrpData.setPurNum(cdsTranB.getDouble("Num_") * -1);

            // Only rows linked to a purchase order adjust that order's received quantity.
            if (cdsTranB.getString("PurNo_") != null && !"".equals(cdsTranB.getString("PurNo_"))) {
                // 更新采购单
                TAppTranAB.UpdatePurB_InNum1(this, cdsTranH.getString("SupCode_"),
                        cdsTranB.getString("PurNo_"),
                        cdsTranB.getInt("PurIt_"),
                        cdsTranB.getString("PartCode_"),
                        cdsTranB.getDouble("Num_"));
                if (cdsTranB.getString("PurNo_").startsWith(TBType.DB.name())) {
                    // A missing supplier throws here, after earlier rows have already been edited
                    // and queued.
                    EntityOne<SupInfoEntity> entity = EntityOne.open(this, SupInfoEntity.class,
                                    cdsTranH.getString("SupCode_"))
                            .isEmptyThrow(() -> new WorkingException(Lang.as("\u4f9b\u5e94\u5546\u4e0d\u5b58\u5728\uff01")));
                    if (entity.get().getDepute_()) {
                        // Passing um queues this update with the others, so it is applied by the
                        // one execute call below.
                        TAppTranAB.updateMKInNum(um, this, cdsTranB.getString("PurNo_"), cdsTranB.getInt("PurIt_"),
                                cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                    }
                }
            }
            // 更新验证锁定
            if (isMenusSecurity) {
                validatePartSecurity(cdsTmp1, cdsTmp2, cdsTranH.getString("TBNo_"), cdsTranB.getString("PartCode_"));
            }
        }
        for (String key : items) {
            // The status -1 is applied per collected lot-tracked part for this document.
            bean.updateNum_Status(cdsTranH.getString("TBNo_"), key, -1);
        }

        // 更新单据主档信息
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        // BillNo_ is cleared on the header, but its earlier value in billNo still drives the bank
        // reversal and the output TBNo_.
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // 应付款现金流模块更新
        if (cdsTranH.getInt("PayType_") != 0) {
            // Payable reversal runs only for non-zero PayType_: BoxAmount_ is negated as the back
            // amount, and Tax_ is passed unchanged.
            um.addBook(new APAmountBook());
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("SupCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            // 更新应付款未付金額
            data.setBackAmount(cdsTranH.getDouble("BoxAmount_") * -1);
            data.setTaxAmount(cdsTranH.getDouble("Tax_"));

        }
        // Bank entries are reversed only when the old bill number is non-empty and contains the
        // supplier code.
        if (!Utils.isEmpty(billNo)
                && billNo.contains(cdsTranH.getString("SupCode_"))) {
            um.addBook(new BankBook());
            // PayType_ 0 books one entry of TOriAmount_ under a fixed localized bank code.
            // Otherwise bank and cash each get an entry only when non-zero, e.g. BankAmount_ 300
            // with CashAmount_ 0 gives one entry.
            if (cdsTranH.getInt("PayType_") == 0) {
                BankData data = um.add(new BankData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setBankCode(Lang.as("\u73b0\u91d1"));
                data.setInAmount(cdsTranH.getDouble("TOriAmount_") * 1);
            } else {
                if (cdsTranH.getDouble("BankAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setBankCode(cdsTranH.getString("BankName_"));
                    data.setInAmount(cdsTranH.getDouble("BankAmount_") * 1);
                }
                if (cdsTranH.getDouble("CashAmount_") != 0) {
                    BankData data = um.add(new BankData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setBankCode(Lang.as("\u73b0\u91d1"));
                    data.setInAmount(cdsTranH.getDouble("CashAmount_") * 1);
                }
            }
        }
        // The header was posted above, so ledger books are applied after the document already
        // shows as unposted.
        um.execute();

        // 同步数据给ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        // The ERP payload carries the updated header values in its head and every body row.
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBD", ds);

        // 小于本月的进行库存回算
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // A negative month difference from today queues a stock recalculation for this
            // document through a message group.
            MessageGroup group = new MessageGroup(this, Lang.as("\u8fdb\u8d27\u9000\u56de\u5355\u8de8\u6708\u64a4\u9500\u5e93\u5b58\u56de\u7b97") + credential.getTbNo());
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", credential.getTbNo())));
            group.start();
        }

        String tempStr = String.format(Lang.as("%s \u64a4\u6d88\u4e86\u5df2\u751f\u6548\u7684\u8fdb\u8d27\u9000\u56de\u5355 %s"), this.getSession().getUserName(), credential.getTbNo());
        HistoryLevel.Year1.append(this, tempStr);

        var headOut = dataOut().head();
        headOut.setValue("CorpNo_", getCorpNo());
        // In the output, TBNo_ holds the former bill number while SrcNo_ holds this document's
        // number.
        headOut.setValue("TBNo_", billNo)
                .setValue("SrcNo_", cdsTranH.getString("TBNo_"))
                .setValue("createType", createBillEnum); // 是否直接生成扣款单或退款单

        headOut.setValue("Amount_", cdsTranH.getDouble("BoxAmount_"));
        headOut.setValue("TB_", cdsTranH.getString("TB_"));
        headOut.setValue("SupCode_", cdsTranH.getString("SupCode_"));
        headOut.setValue("PayAmount_", cdsTranH.getDouble("CashAmount_"));

        // 异步撤回时，显示时间延后10秒
        if (isAsync) {
            // Asynchronous reversals get a display time ten seconds ahead.
            headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
        }

        // Copying header values into the body's head lets afterPost plugins read header fields
        // from the body query too.
        cdsTranB.head().copyValues(cdsTranH.current());
        plugins.forEach(item -> item.repealBG_afterPost(this, cdsTranH, cdsTranB));
        return true;
    }

    /**
     * Called once per body row, so the transecurity Final_ reset at the end repeats for every row
     * of the same document. Each partsecurity row for this document and part gets its audit fields
     * updated. Only when isExistOtherScan returns true are its Status_ set to 1 and the lot total
     * adjusted.
     */
    private void validatePartSecurity(MysqlQuery ds, MysqlQuery ds2, String bgNo, String partCode) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BGNo_='%s' and PartCode_='%s'", getCorpNo(), bgNo, partCode);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");

            // ds2 is reused here and again below, so its contents are replaced each time.
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, bgNo);

            ds.edit();
            // 如果不存在其它采购单验证锁定，则返回验证锁定状态
            if (notExistOtherScan) {
                ds.setValue("Status_", 1);
            }
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            if (notExistOtherScan) {
                // The lot total changes only after the security row has been posted.
                TotalSecurityEntity.updateTotalSecurity(this, ds.getString("LotNo_"), 1);
            }
        }
        // 更新明细的 final_=False
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), bgNo);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("Final_", false);
            ds2.post();
        }
    }

    /**
     * Returns true when no transecurity row ties this code to the document. Otherwise it takes the
     * UID_ of the first such row and returns true only when no later row (larger UID_) has this
     * code under another document. Example: this document's row UID 50 and another document's row
     * UID 60 give false.
     */
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();
        if (ds2.eof()) {
            // 查找不到此防伪码，表示没有其它采购单关闭状态
            return true;
        }

        String uid = ds2.getString("UID_");
        ds2.clear();
        // UID_ is written into the query unquoted, so it is compared as a number.
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();
        return ds2.eof();
    }

    /**
     * Both hooks receive the live header and body queries. Verify runs before any change;
     * afterPost runs after output is set and the body head holds the header values.
     */
    public interface Plugin_TAppTranBG_RepealBG extends Plugin {
        boolean repealBG_verify(IHandle handle, MysqlQuery tranH, MysqlQuery tranB) throws DataException;

        void repealBG_afterPost(IHandle handle, MysqlQuery tranH, MysqlQuery tranB);
    }
}
