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
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.vcl.UIUrl;
import com.sytenix.stock.forms.lotNo.LotNo_AB;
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
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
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
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.ContrastStockcwEntity;
import site.diteng.common.stock.queue.QueueUpdatePartStock;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.stock.utils.CsmCommonTools;
import site.diteng.trade.api.ApiTranAB;

// 业务逻辑 AB
@Component
@Scope("prototype")
public class TAppTranAB extends CustomService implements ApiTranAB {
    public interface Plugin_TAppTranAB_UpdateStatus0 extends Plugin {
        boolean UpdateStatus0_lotNo(IHandle handle, LotNo_AB bean, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException;

        default void updateStatus0_verify(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException {
        }
    }

    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        Optional<Plugin_TAppTranAB_UpdateStatus0> plugin = PluginFactory.getPlugin(this, Plugin_TAppTranAB_UpdateStatus0.class);
        // 读取 Tran
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        int status = cdsTranH.getInt("Status_");
        // 云仓订单撤销异步
        boolean checkCwCodeRepair = DitengCommon.checkCwCodeRepair(this, cdsTranH.getString("WHCode_"));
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
        DataValidateException.stopRun(Lang.as("您没有进货单撤销权限，不允许撤销单据！"), !ps.isCancel() && !isAsync);
        ITransferAcc accBean = ITransferAcc.getBean(TBType.AB);
        if (accBean != null && accBean.isToAccAP(this, tbNo)) {
            throw new DataValidateException(Lang.as("此单已抛转至财务不允许撤销！"));
        }
        if (plugin.isPresent()) {
            plugin.get().updateStatus0_verify(this, cdsTranH, cdsTranB);
        }
        this.searchBA(this, tbNo);
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // 若开启自动同步系统，则只允许从系统删除单据
        Optional<Plugin_SearchU8> u8 = PluginFactory.getPlugin(this, Plugin_SearchU8.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("purchasein"));
        }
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
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        if (syncErp) {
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
            this.updateODToAB(this, cdsTranH.getString("ManageNo_"), 0);
        }

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();
        // 更新批号状态
        LotNo_AB bean = Application.getBean(this, LotNo_AB.class);
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource.callLocal(this, DataRow.of("tb", TBType.AB.name())).getHeadOutElseThrow().getInt("LotNoSource_");
        if (lotNoSource == 0) lotNoSource = 1;
        Set<String> bcNos = new HashSet<>();
        // 更新采购单与条码表的实收数量
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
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
                    stockData.setInNum(num).setInAmount((num - spareNum) * oriUP);
                    stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                            cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
                }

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
                bcNos.add(cdsTranB.getString("SupBCNo_"));
            }
        }

        // 更新采购单据主表状态
        cdsTranH.edit();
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
            return true;
        }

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
        if (!Utils.isEmpty(cdsTranH.getString("BillNo_"))
                && (cdsTranH.getString("BillNo_").contains(cdsTranH.getString("SupCode_")))) {
            // 付款账
            um.addBook(new BankBook());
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
        um.execute();
        // 云仓异步撤销入库
        if (checkCwCodeRepair && isAsync) {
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
            deleteScanbeserialnumber(cdsTranH);
        }
        // ERP对接，传递给ERP系统
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranAA", ds);
        // 更新供应商条码
        for (String bcNo : bcNos) {
            this.UpdateSupBC(cdsTranH.getString("SupCode_"), bcNo, false);
        }
        // 跨月重算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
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
        head.setValue("CorpNo_", getCorpNo());
        head.setValue("TBNo_", billNo).setValue("SrcNo_", tbNo).setValue("createType", createBillEnum);
        head.setValue("TB_", cdsTranH.getString("TB_"));
        head.setValue("Amount_", cdsTranH.getDouble("BoxAmount_"));
        head.setValue("SupCode_", cdsTranH.getString("SupCode_"));
        head.setValue("PayAmount_", cdsTranH.getDouble("CashAmount_"));
        return true;
    }

}
