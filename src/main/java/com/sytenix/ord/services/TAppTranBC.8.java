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
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.vcl.UIUrl;
import com.sytenix.stock.forms.lotNo.LotNo_BC;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.CreateBillEnum;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.ObjTypeAmountBook;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.accounting.services.book.data.ObjTypeAmountData;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.api.u8.Plugin_SearchU8;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.ar.services.book.ARAmountBook;
import site.diteng.common.ar.services.book.CreditLineBook;
import site.diteng.common.ar.services.book.data.ARAmountData;
import site.diteng.common.ar.services.book.data.CreditLineData;
import site.diteng.common.ar.utils.ArBook;
import site.diteng.common.cash.services.book.BankBook;
import site.diteng.common.cash.services.book.data.BankData;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.pdm.entity.PartCusNewUPEntity;
import site.diteng.common.pdm.services.price.BatchGetCusLastUP;
import site.diteng.common.pdm.services.price.LastUPRecord;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.queue.QueueUpdatePartStock;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.trade.api.ApiTranBC;

@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {
    public interface Plugin_TAppTranBC_updateStatus0 extends Plugin {
        boolean updateStatus0_verify(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataSet head,
                                     DataSet body) throws DataException;

        void cancelBO(IHandle handle, String tbNo) throws DataException;
    }

    // 销售单 取消审核
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        List<Plugin_TAppTranBC_updateStatus0> plugins = PluginFactory.getPlugins(this,
                Plugin_TAppTranBC_updateStatus0.class);

        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        boolean isOtherSrc = this.dataIn().head().getBoolean("isOtherSrc");

        // 检查当前单据最终公式下的请款单是否已付款，如付款则无法执行整单作废
        this.checkExistFinalAG(tbNo);

        // 检查抛转开关是否开启和状态，抛转中的单据不准撤销
        ToBillTypeEnum billTypeEnum = (ToBillTypeEnum) cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许撤销！"), billTypeEnum == ToBillTypeEnum.抛转中);

        // 没有权限的用户，不允许撤销
        PassportRecord ps = new PassportRecord(this, "sell.stock.out.wholesale");
        DataValidateException.stopRun(Lang.as("您没有销售单撤销权限，不允许撤销！"), !ps.isCancel() && !isOtherSrc);

        // 运行扩展功能
        for (Plugin_TAppTranBC_updateStatus0 plugin : plugins) {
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

        CreateBillEnum createBillEnum = ArBook.verifyCR(this, billNo, tbNo, payAmount >= cdsTranH.getDouble("BoxAmount_"), cdsTranH.getString("CusCode_"));

        // 判断是否打开工作流
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow
                .of("tb", TBType.BC.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // 检查工作流
        if (workFlowEnabled)
            WorkflowConfig.updateFlowStatus(this, tbNo);

        boolean syncErp = EnableSyncERP.isOn(this);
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
            for (cdsTranB.first(); cdsTranB.fetch(); ) {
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

                if (!isCsmCW || !isOtherSrc) {
                    StockData stockData = um.add(new StockData());
                    stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                    stockData.setPartCode(partCode);
                    stockData.setCwCode(cdsTranB.getString("CWCode_"));
                    stockData.setStock(num);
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

                if (isMenusSecurity)
                    this.validatePartSecurity(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("It_"));
            }

            // 回写批号库存
            if (!isCsmCW) {
                for (String key : items)
                    bean.updateNum_Status(tbNo, key, -1);
            }
        }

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
            DataSet ds = new DataSet();
            ds.head().copyValues(cdsTranH.current());
            ds.appendDataSet(cdsTranB);
            sync.upload(this.dataIn(), "TranBC", ds);
        }

        // Step 2: 销售时, 回写客户应收账款
        double amount = cdsTranH.getDouble("BoxAmount_");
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
        if (!Utils.isEmpty(cdsTranH.getString("BillNo_")) && cdsTranH.getString("BillNo_").contains(cdsTranH.getString("CusCode_"))) {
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
        headOut.setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createBillEnum);
        headOut.setValue("CusCode_", cdsTranH.getString("CusCode_"));
        headOut.setValue("Amount_", amount);
        headOut.setValue("PayAmount_", payAmount);
        headOut.setValue("TB_", cdsTranH.getString("TB_"));
        if (isOtherSrc) {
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
}
