/*
 * Confirms (makes effective) a goods-receipt document and applies its effects. The work runs in a
 * fixed order. First it checks permission, warehouse consistency, the document state, the date,
 * plugin and workflow rules, all before the header is edited. Next one pass over the body rows
 * fills in prices, amounts, lot numbers and warehouses, and queues stock, MRP and work-order data
 * in an UpdateManager. After the loop the document takes one of two paths. It is either handed to
 * the cloud warehouse (header Status_ 3), or it is finalized (Status_ 1), after which the ledgers
 * are written in a single um.execute() call and the follow-up sync, notice and recalculation steps
 * run. The private helpers read purchase orders, serial-number scan tables and supplier barcodes
 * for the main method.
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
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.forms.IqcCreateTB;
import com.sytenix.stock.forms.lotNo.LotNo_AB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.options.corp.CostPriceSet;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnableUpdateCWByBill;
import site.diteng.common.admin.services.options.corp.UpdateInUPFromAA;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.other.MsgSubManageImpl;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.my.utils.MessageUtils;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.pdm.services.TSupPrice;
import site.diteng.common.pur.queue.RemoteSyncQueueData;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.ContrastStockcwEntity;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.queue.QueueUpdatePartStock;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.stock.utils.CsmCommonTools;
import site.diteng.trade.api.ApiTranAB;

/**
 * Prototype scope gives each bean lookup its own instance, so the dataIn()/dataOut() and session
 * state used throughout updateFinal belong to one call.
 */
@Component
@Scope("prototype")
public class TranABProcess extends CustomService {
    /**
     * Used only when the FrmCurrencyRate order menu is on. There it rounds amounts to the
     * currency's decimals and supplies the default currency for the TOriAmount_ total.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Extension point resolved with PluginFactory.getPlugin, which yields an Optional, so at most
     * one implementation is used. Its hooks can stop confirmation early, let a zero unit price
     * through, replace the default lot-number saving, and run after every posting is done.
     */
    public interface Plugin_TranABProcess_updateFinal extends Plugin {

        /**
         * Called before any header field is edited. Returning true makes updateFinal return false
         * without writing anything itself, so the plugin should report its reason through dataOut.
         */
        boolean updateFinal_verify(IHandle handle, MysqlQuery cdsTranH, DataSet dataOut);

        /**
         * Called only for a body row whose OriUP_ was zero and has already gone through the price
         * lookup. it is the row's It_. Returning true stops the zero-price error for that row.
         */
        boolean execute_verifyBody(MysqlQuery cdsTranB, int it, double oriUP) throws DataValidateException;

        /**
         * Replaces the built-in lot-number handling for a lot-managed part. The caller ignores the
         * boolean result.
         */
        boolean updateFinal_lotNo(IHandle handle, LotNo_AB bean, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException;

        /**
         * Runs last in updateFinal, after the header is posted, the ledgers are executed and the
         * output head is filled. The default does nothing.
         */
        default void updateFinal_afterPost(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException {

        }
    }

    /**
     * 生效
     *
     * @param cdsTranH 单头
     * @param cdsTranB 单身
     * @param tbNo     来货单号
     * @return 是否submit
     * @throws DataException
     */
    public boolean updateFinal(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataException {
        // isAsync and isSrcIS come from the request head. Either one bypasses the permission
        // check. isSrcIS also changes the cloud-warehouse path further down: it forces full
        // confirmation and skips the local stock-detail postings.
        boolean isAsync = DitengCommon.isAsync(this, dataIn().head());
        boolean isSrcIS = dataIn().head().getBoolean("isSrcIS");
        // 进货单生效权限
        var ps = new PassportRecord(this, "purchase.stock.in");
        // stopRun throws only when its condition is true, so a user with the permission, or an
        // async or isSrcIS call, passes.
        DataValidateException.stopRun(Lang.as("您没有进货单生效权限，不允许生效单据！"),
                !ps.isFinish() && !isAsync && !isSrcIS);

        TAppTranAB tranApp = Application.getBean(this, TAppTranAB.class);
        // Loads the header and body of tbNo into the two queries. Every later step reads and edits
        // these cursors, so they must be open before the checks below.
        tranApp.OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // 表头仓别是云仓，表身有非云仓提醒
        boolean wCodeH = DitengCommon.checkCwCodeRepair(this, cdsTranH.getString("WHCode_"));
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            boolean wCodeB = DitengCommon.checkCwCodeRepair(this, cdsTranB.getString("CWCode_"));
            if (!wCodeB && wCodeH) {
                throw new DataValidateException(Lang.as("单头仓别为云仓,单身包含其他仓别,请保持仓别一致"));
            }
            if (wCodeB && !wCodeH) {
                throw new DataValidateException(Lang.as("单身仓别包含云仓,单头为其他仓别,请保持仓别一致"));
            }
        }

        // 檢查抛转状态，抛转中不允许生效，须等待抛转完成
        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        // Confirmation is refused while the document's ToBill_ state is still "in transfer".
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许生效！"), billTypeEnum == ToBillTypeEnum.抛转中);

        // 判断来货日期必须是当月或以前
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));
        }

        //生效前单据校验
        var plugins = PluginFactory.getPlugin(this, Plugin_TranABProcess_updateFinal.class);
        // A plugin veto ends confirmation quietly with false instead of an exception.
        if (plugins.isPresent() && plugins.get().updateFinal_verify(this, cdsTranH, dataOut())) {
            return false;
        }

        //订制需要，核对分箱维护数量与订单数量一致
        if (CusMenus.isOrderMenu(this, "FrmPartLotNo")
                && !"184022".equals(getCorpNo())
                && !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                && !PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            MysqlQuery ds = new MysqlQuery(this);
            // Totals are summed per purchase-order line on both sides: receipt body rows (TranA2B)
            // here and box-detail rows (t_proday_detail) below.
            ds.add("select PurNo_,PurIt_,sum(Num_) as Num_ from %s", "TranA2B");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
            ds.add("group by PurNo_,PurIt_");
            ds.openReadonly();

            MysqlQuery ds1 = new MysqlQuery(this);
            ds1.add("select OrdNo_,OrdIt_,sum(Num_) as Num_ from %s", "t_proday_detail");
            ds1.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), tbNo);
            ds1.add("group by OrdNo_,OrdIt_");
            ds1.openReadonly();

            // Only purchase lines present on both sides are compared, with exact double equality.
            // For example, line P1-2 received 100 but boxed 90 throws, while a box line with no
            // matching receipt row is ignored.
            while (ds1.fetch()) {
                if (ds.locate("PurNo_;PurIt_", ds1.getString("OrdNo_"), ds1.getString("OrdIt_"))) {
                    if (ds.getDouble("Num_") != ds1.getDouble("Num_")) {
                        throw new DataValidateException(String.format(Lang.as("订单 %s-%s 数量与分箱维护数量不一致，不允许生效！"), ds1.getString("OrdNo_"), ds1.getString("OrdIt_")));
                    }
                }
            }
        }

        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        // The workflow switch is read per document type from the TB_ header field.
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                        DataRow.of("tb", tb.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(this, tb);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
            // The body is attached to the header row as JSON so the workflow check sees the whole
            // document.
            cdsTranH.setValue("tranB", cdsTranB.json());
            // When the flow check fails, the document goes to Status_ 2 (under review), WorkFlow_
            // is set in the output, and the method returns true with no stock or ledger change.
            if (!obj.check(cdsTranH.current())) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2); // 审核中
                cdsTranH.setValue("UpdateUser_", getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }

        // 用于记录该商品序列号当前仓位信息
        boolean isSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        if (isSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            validatePartSecurity(tbNo);
        }

        // supUP supplies the fallback unit price for zero-price rows. whs is the warehouse control
        // mode that decides body warehouses in the loop.
        TSupPrice supUP = new TSupPrice(this);
        TWHControl whs = TWHControl.getWHControl(this);

        // 检查是否可以进行生效
        TAppACLockedSet
                .checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));//业务状态检查
        // Status_ 1 is already confirmed and -1 is voided. Draft (0) and awaiting-cloud (3) pass,
        // and so does Status_ 2.
        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        else if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));

        String whCode = cdsTranH.getString("WHCode_");
        if ("".equals(whCode))
            throw new DataValidateException(Lang.as("仓别不允许为空"));

        // 代收款项不允许生效
        if (cdsTranH.getInt("PayType_") == 2) {
            throw new DataValidateException(Lang.as("暂不支持代收！"));
        }

        // 更新表头资料
        cdsTranH.edit();
        //参数判断 是否按照生效日期 处理库存与应付账款
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("ERPControl_", 0);
        // 不记录仓库时
        if (whs.equals(TWHControl.whcNone))
            cdsTranH.setValue("WHCode_", Lang.as("仓库")); // 没有仓库字段时，赋个默认值
        cdsTranH.post();

        // The status before confirmation, normally 0 (draft) or 3 (returned from the cloud
        // warehouse). Status 0, a cloud warehouse and no isSrcIS together select the cloud
        // hand-off path instead of full confirmation.
        int status = cdsTranH.getInt("Status_");
        // 云仓开启时，不需要 更新数量 stock_prorder ，审核时需要
        boolean checkCwCodeRepair = DitengCommon.checkCwCodeRepair(this, whCode);

        // 如果是工单入库单回写工单入库数量
        if (!"".equals(cdsTranH.getString("ManageNo_"))) {
            // A management number starting with the OD type prefix marks a work-order receipt, and
            // its received quantity is written back to that work order.
            if (cdsTranH.getString("ManageNo_").startsWith(TBType.OD.name()))
                TAppTranAB.updateODToAB(this, cdsTranH.getString("ManageNo_"), 1);
        }
        // 更新单身资料
        if (cdsTranB.eof()) {
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        }

        // UpdateManager only collects books and data items. Nothing reaches the ledgers until
        // um.execute() after the loop, and the book month comes from the possibly replaced
        // TBDate_.
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        // 库存处理
        StockTotalBook book = new StockTotalBook().setUpdateLastDate(true);
        // 是否记录最新价
        boolean updateInUP = UpdateInUPFromAA.isOn(this);
        book.setUpdateInUP(updateInUP);
        // 是否更新成本价
        boolean useCostUp = CostPriceSet.isOn(this);
        // The cost price is updated only when the latest in-price is recorded and the separate
        // cost-price option is off.
        book.setUpdateCostUP(updateInUP && !useCostUp);
        um.addBook(book);
        um.addBook(new StockDetailBook()
                .setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

        // 金额
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        //商品明细行数据
        List<String> items = new ArrayList<>();

        //条码供应商版本号记录集合
        Set<String> bcNos = new HashSet<>();
        LotNo_AB bean = Application.getBean(this, LotNo_AB.class);//是否启用批次号管理

        // Lot-number source for receipts: 1 uses the document number, 2 the purchase number, and
        // any other value the purchase management number. An unset value of 0 falls back to 1.
        int lotNoSource = AdminServices.TAppTBOptions.getLotNoSource.callLocal(this,
                DataRow.of("tb", TBType.AB.name())).
                getHeadOutElseThrow().getInt("LotNoSource_");
        if (lotNoSource == 0) {
            lotNoSource = 1;
        }
        StockNumLogAppend stockLog = new StockNumLogAppend();

        //定义单头的原价金额帐
        double fOriAmount = 0;
        //定义单头的原件金额帐
        double fBoxOriAmount = 0;
        //是否启用多包装单位报价
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        //获取参数 本位币种小数点位数
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AB);
        double sum = 0;
        //采购员
        Map<String, String> map = new HashMap<>();
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            // 特定客户：非赠品、非客供件的商品 单价*数量 与 金额 不一致时不允许生效
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                    || "224005".equals(getCorpNo())) {
                boolean mSpareNum = cdsTranB.getDouble("SpareNum_") == 0;
                PartinfoEntity.PartSourceEnum partSource = cdsTranB.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class);
                boolean notCustomer = partSource != PartinfoEntity.PartSourceEnum.客供件;
                double oriUp = cdsTranB.getDouble("Num_") == 0 ? 0 : Utils.roundTo(cdsTranB.getDouble("OriAmount_") / cdsTranB.getDouble("Num_"), -4);
                double oriUPAmount = Utils.roundTo(oriUp - cdsTranB.getDouble("OriUP_"), -4);
                if (mSpareNum && notCustomer && Math.abs(oriUPAmount) > 0.1) {
                    throw new DataValidateException(String.format(Lang.as("商品 %s,%s 的数量*单价与金额不一致，不允许生效！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                }
            }

            String purNo = cdsTranB.getString("PurNo_");
            String partCode = cdsTranB.getString("PartCode_");
            double num = cdsTranB.getDouble("Num_");

            //复合判断，便于条码管理和批号管理，商品+赠品，唯一
            String partCodeFree = partCode + "`" + (cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0") + "`"
                    + cdsTranB.getString("SupBCNo_") + "`" + cdsTranB.getString("SupBCIt_") + "`"
                    + cdsTranB.getString("PurNo_") + "`" + cdsTranB.getString("PurIt_");
            if (items.contains(partCodeFree)) {
                throw new DataValidateException(String.format(Lang.as("单据中包含了重复商品 %s[%s]，不允许生效，请确认！"), partCode, cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
            } else {
                items.add(partCodeFree);
            }

            // The row stays in edit mode through all the value changes below and is posted in
            // either branch of the Final_ step.
            cdsTranB.edit();
            //判断商品是否启用批号管理
            if (bean.isUseLotNo(this, partCode) && !checkCwCodeRepair) {
                if (plugins.isPresent()) {
                    plugins.get().updateFinal_lotNo(this, bean, cdsTranH, cdsTranB);
                } else if (CusMenus.isOrderMenu(this, "FrmPartLotNo")
                        && !PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    String purIt = cdsTranB.getString("PurIt_");
                    //到分箱明细获取批号信息
                    MysqlQuery cdsTmp = new MysqlQuery(this);
                    cdsTmp.add("select LotNo_,Num_ from %s", "t_proday_detail");
                    cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), tbNo, partCode);
                    cdsTmp.add("and OrdNo_='%s' and OrdIt_=%s", purNo, purIt);
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new DataQueryException(String.format(Lang.as("商品 %s,%s 启用批号管理，批号不允许为空，请先维护分箱数据，生成批号！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }
                    while (cdsTmp.fetch()) {
                        bean.save(tbNo, cdsTmp.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"), partCode,
                                cdsTmp.getDouble("Num_"), cdsTranB.getString("CWCode_"), "",
                                cdsTranH.getFastDate("TBDate_"));
                    }
                } else {
                    //批次号来源 0：无；1：入库单据单号；2：采购单号；3采购单管理编号
                    String lotNo;//获取批号
                    // Source 1 uses this document number, source 2 the row's purchase number, and
                    // any other source the purchase management number. Sources 2 and 3 throw when
                    // the value is empty.
                    if (lotNoSource == 1) {
                        lotNo = tbNo;
                    } else if (lotNoSource == 2) {
                        lotNo = cdsTranB.getString("PurNo_");
                        if (Utils.isEmpty(lotNo)) {
                            throw new DataValidateException(String.format(Lang.as("商品 %s,%s 启用批号管理，且批号来源是采购单号，采购单号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                        }
                    } else {
                        lotNo = getPurManageNo(cdsTranB.getString("PurNo_"), cdsTranB.getString("PurIt_"));
                        if (Utils.isEmpty(lotNo)) {
                            throw new DataValidateException(String.format(Lang.as("商品 %s,%s 启用批号管理，且批号来源是采购单管理编号，采购单管理编号不允许为空！"), cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                        }
                    }
                    String fastDate = cdsTranB.getString("ProductionDate_");
                    // A blank production date defaults to the header date. The lot saved below
                    // uses this date.
                    if ("".equals(fastDate)) {
                        cdsTranB.setValue("ProductionDate_", cdsTranH.getFastDate("TBDate_"));
                    }
                    bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), partCode, num,
                            cdsTranB.getString("CWCode_"), "", cdsTranB.getFastDate("ProductionDate_"));
                }
            }

            sum += num;
            double oriUP = cdsTranB.getDouble("OriUP_");
            // The fallback price applies only when OriUP_ is zero. It comes from the purchase
            // order for purchase rows, otherwise from the part's own price. A price still zero
            // throws unless the plugin accepted it or the part is customer-supplied.
            if (oriUP == 0) {
                //先判断是采购单入库，如果是采购单入库，用采购单的未税单价，如果没有采购单入库直接用商品资料中的单价
                if (!"".equals(cdsTranB.getString("PurNo_"))) {//从采购来的
                    oriUP = supUP.getPrice(cdsTranB.getString("PurNo_"), partCode);
                } else { // 有些单据的商品没有供应商
                    oriUP = supUP.getPrice(partCode);
                }
                boolean verified = plugins.isPresent() && plugins.get().execute_verifyBody(cdsTranB, cdsTranB.getInt("It_"), oriUP);
                if (!verified && oriUP == 0) {
                    PartinfoEntity.PartSourceEnum partSource = cdsTranB.getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class);
                    if (partSource != PartinfoEntity.PartSourceEnum.客供件) {
                        throw new DataValidateException(String.format(Lang.as("序%d, 单价不允许为0！"), cdsTranB.getInt("It_")));
                    }
                }
                cdsTranB.setValue("OriUP_", oriUP);
                // Box price is unit price times Rate1_, for example 2.5 × 12 = 30.
                cdsTranB.setValue("BoxOriUP_", oriUP * cdsTranB.getDouble("Rate1_"));
                // 传过来的OriUp为0时根据传过来的GoodUP来算
                if (cdsTranB.getDouble("GoodUP_") == 0) {
                    cdsTranB.setValue("GoodUP_", cdsTranB.getDouble("OriUP_"));
                    cdsTranB.setValue("Discount_", 1);
                } else if (cdsTranB.getDouble("OriUP_") != 0) {
                    cdsTranB.setValue("Discount_",
                            Utils.roundTo(cdsTranB.getDouble("OriUP_") / cdsTranB.getDouble("GoodUP_"), -2));
                }

            }

            // The amount is recomputed as Num_ × OriUP_ rounded to two decimals, for example 3 ×
            // 3.333 = 9.999 → 10.00. The listed customers keep the incoming OriAmount_.
            if (!isOrderMenu) {
                // 特定客户不按照商品单价*数量计算金额，沿用原金额
                if ("224005".equals(getCorpNo()) || PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    //什么都不做
                } else {
                    cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"), -2)); // 金额
                }
                cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2)); // 包装金额
            } else { // 按币别小数位处理金额
                if ("224005".equals(getCorpNo()) || PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    //什么都不做
                } else {
                    cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_")));
                }
                cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
            }

            // 如果手动维护了单价，但是没有启用多包装单位报价，需要重算报价单价
            if (!multiQuote) {
                cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("OriAmount_")); //包装金额
                if (cdsTranB.getDouble("Num1_") != 0) {
                    cdsTranB.setValue("BoxOriUP_",
                            Utils.roundTo(cdsTranB.getDouble("BoxOriAmount_") / cdsTranB.getDouble("Num1_"), -oriUPPoint));
                }
            }
            // 处理赠品
            if (cdsTranB.getDouble("SpareNum_") != 0) {
                cdsTranB.setValue("OriAmount_", 0);
                cdsTranB.setValue("BoxOriAmount_", 0);
                cdsTranB.setValue("SpareNum_", cdsTranB.getDouble("Num_"));// 如果是赠品，则金额清零，全数计为赠品
            }
            // 按仓库管控方式确定单身仓别
            switch (whs) {
                case whcNone: // 不记录仓库
                case whcHead: // 记录单头仓库（以单头为准，单身仓库将自动被单头覆盖）
                    cdsTranB.setValue("CWCode_", whCode); // 将单身仓库覆盖为单头的仓库
                    break;
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_")))
                        throw new DataValidateException(Lang.as("仓别不允许为空"));
                    break;
            }
            // Cloud hand-off rows are posted with Final_ false and add nothing to totals, stock or
            // MRP. The cloud side confirms the quantities later.
            if (status == 0 && checkCwCodeRepair && !isSrcIS) {
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
            } else {
                cdsTranB.setValue("Final_", true);
                cdsTranB.post();

                fOriAmount += cdsTranB.getDouble("OriAmount_");
                //单头包装单位原币金额累计
                fBoxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
                double spareNum = cdsTranB.getDouble("SpareNum_");
                oriUP = cdsTranB.getDouble("OriUP_");
                // With isSrcIS no stock-detail data or quantity log is added here. For a cloud
                // warehouse the stock update is queued after um.execute() instead.
                if (!isSrcIS) {

                    //stock_detail 库存流水账表更新
                    StockData data = um.add(new StockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setPartCode(partCode);
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setStock(num);
                    data.setInUP(oriUP);
                    // The in-amount excludes gift quantity. For example num 10, spareNum 0 and
                    // price 5 give 50, while a gift row gives 0.
                    data.setInNum(num).setInAmount((num - spareNum) * oriUP);

                    // 更新库存流水帐(包括库存记录changelod,当前库存表内的数量)
                    stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), partCode,
                            cdsTranB.getString("CWCode_"), num, 1);
                }
                // MRP purchase demand is reduced by the received quantity, stored as a negative
                // number.
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setPartCode(partCode);
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPurNum(cdsTranB.getDouble("Num_") * -1); // 因为要重新采购，所以这里将为负数，表示需要采购的重量
            }

            // 回写入库数量（需加上赠送的数量）到采购单中
            if (cdsTranB.getString("PurNo_") != null && !"".equals(cdsTranB.getString("PurNo_"))) {
                // Purchase-order received quantity is written back only when the status is 3, the
                // warehouse is not cloud, or isSrcIS is set.
                if (status == 3 || !checkCwCodeRepair || isSrcIS) {
                    // 更新采购单最新收货单号、最新收货单日期及采购单已收货数量，比对是否入库完成
                    TAppTranAB.UpdatePurB_InNum1(this, cdsTranH.getString("SupCode_"), cdsTranB.getString("PurNo_"),
                            cdsTranB.getInt("PurIt_"), partCode, cdsTranB.getDouble("Num_"));
                }
                // A purchase number starting with the DB prefix is an outsourcing order. The
                // supplier must exist and be flagged as outsourcing, and the received quantity
                // goes into the previous work order through um.
                if (cdsTranB.getString("PurNo_").startsWith(TBType.DB.name())) {
                    EntityOne<SupInfoEntity> entity = EntityOne.open(this, SupInfoEntity.class, cdsTranH.getString("SupCode_"))
                            .isEmptyThrow(() -> new DataValidateException(Lang.as("供应商不存在！")));
                    if (!entity.get().getDepute_()) {
                        throw new DataValidateException(Lang.as("不是委外供应商,不允许生效！"));
                    }
                    // 回写委外厂入库数量到前阶工单中
                    TAppTranAB.updateMKInNum(um, this, cdsTranB.getString("PurNo_"), cdsTranB.getInt("PurIt_"),
                            partCode, cdsTranB.getDouble("Num_"));
                }

                if (status == 3 || !checkCwCodeRepair || isSrcIS) {
                    // 按采购员组织入库通知内容
                    String salesCode = getPurSalesCode(purNo);
                    if (Utils.isEmpty(map.get(salesCode))) {
                        String notice = Lang.as("进货通知") + "<br/>" + Lang.as("进货单号") + "：<a href=\"TFrmTranAB.modify?tbNo=" + tbNo + "\">" + tbNo + "</a>";
                        map.put(salesCode, notice);
                    }

                    String purManageNo = getPurManageNo(purNo, cdsTranB.getString("PurIt_"));
                    String subject = "<br/>采购单号：<a href=\"TFrmTranDA.modify?tbNo=" + purNo + "\">" + purNo + "-"
                            + cdsTranB.getInt("PurIt_") + "</a>" +
                            "(" + purManageNo + ") ，\n(" + partCode + ")" +
                            "品名规格：<a href=\"PartInfo?code=" + partCode + "\">"
                            + cdsTranB.getString("Desc_") + " " + cdsTranB.getString("Spec_") + "</a>，" +
                            "入库数量：" + cdsTranB.getDouble("Num_") + "\n";

                    map.put(salesCode, map.get(salesCode) + subject);
                }
            }

            // Rows sourced from a supplier sales barcode. One corporation code also checks the
            // upstream quantity. Each barcode number is collected so its version is written back
            // after the ledgers run.
            if (!"".equals(cdsTranB.getString("SupBCNo_"))) {
                if ("171005".equals(getCorpNo())) {
                    verifyNum(cdsTranH.getString("SupCode_"), cdsTranB.getString("SupBCNo_"),
                            cdsTranB.getInt("SupBCIt_"), cdsTranB.getDouble("Num_"));
                }
                appendBarcode(cdsTranB.getString("SupBCNo_"), cdsTranB.getInt("SupBCIt_"), cdsTranH.getString("SupCode_"));
                // 记录当前的条码编号资料
                bcNos.add(cdsTranB.getString("SupBCNo_"));
            }
            if (isSecurity) {
                updateCwCodeAndStatus(cdsTmp1, cdsTmp2, tbNo,
                        cdsTranB.getString("It_"), cdsTranB.getString("CWCode_"),
                        cdsTranH.getString("TBDate_"), cdsTranB.getString("Remark_"));
            }
            //更新商品资料默认仓库
            EntityOne<PartinfoEntity> partInfo = EntityOne.open(this, PartinfoEntity.class, cdsTranB.getString("PartCode_"));
            String defalutCW = cdsTranB.getString("DefaultCW_");
            if (partInfo.isPresent() && cdsTranB.current().hasValue("DefaultCW_") &&
                    !defalutCW.equals(partInfo.get().getDefaultCW_())) {
                if (EnableUpdateCWByBill.isOn(this)) {
                    partInfo.update(item -> {
                        item.setDefaultCW_(defalutCW);
                    });
                }
            }
        }
        // 采购入库通知购员
        if (status == 3 || !checkCwCodeRepair || isSrcIS) {
            for (String key : map.keySet()) {
                String value = map.get(key);
                new MVDefaultSender(key, Lang.as("入库通知"), MessageUtils.encodeURIComponent(value)).send(this);
            }
        }

        // 开启云仓时，不更新库存，改为更新单头状态等待云仓确认
        if (status == 0 && checkCwCodeRepair && !isSrcIS) {
            UpdateStatus4(cdsTranH, cdsTranB, tbNo);
            return true;
        }
        cdsTranH.edit();
        // Full confirmation. SumNum_ takes the quantity summed over all rows, and the sync state
        // is reset so the confirmed document syncs again.
        cdsTranH.setValue("Status_", 1);// 进货单确认后，进货状态将变成1
        cdsTranH.setValue("SumNum_", sum);// 进货单生效时，统计实际的生效总量
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);// 重置同步状态
        cdsTranH.setValue("UpdateUser_", tranApp.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // The plain path stores raw totals. The currency path rounds Amount_ in the header
        // currency and converts TOriAmount_ to the default currency, for example 1000 × ExRate_
        // 7.1 = 7100.
        if (!isOrderMenu) {
            // 设置合计金额
            cdsTranH.setValue("Amount_", fOriAmount);
            cdsTranH.setValue("TOriAmount_", fOriAmount);
            // 设置包装单位的合计金额
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        } else {
            // 设置合计金额
            // 1.Amount_
            cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), fOriAmount));
            // 2.TOriAmount_
            cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                    fOriAmount * cdsTranH.getDouble("ExRate_")));
            // 设置包装单位的合计金额
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        }

        // Any earlier billing link is cleared and the document becomes pending transfer again.
        cdsTranH.setValue("BillNo_", "");    // 重设计费单号
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);   // 重设抛转标志为待抛转
        cdsTranH.post();

        // An AP book and data item are added only for PayType_ other than 0. The payable increase
        // uses BoxAmount_ and the tax uses Tax_.
        if (cdsTranH.getInt("PayType_") != 0) {
            um.addBook(new APAmountBook());
            // 当月应付账款更新
            APAmountData data = um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("SupCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setAddAmount(cdsTranH.getDouble("BoxAmount_"));
            data.setTaxAmount(cdsTranH.getDouble("Tax_"));
        }

        // 记录总账、明细账
        um.execute();

        //仓别管控特殊处理
        if (checkCwCodeRepair && isSrcIS) {
            //写入更新库存Queue表，更新库存
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            var dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.AB);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
            QueueUpdatePartStock queue = Application.getBean(QueueUpdatePartStock.class);
            queue.appendToLocal(this, data);
        }

        //回写供应商条码版本号
        for (String bcNo : bcNos) {
            tranApp.UpdateSupBC(cdsTranH.getString("SupCode_"), bcNo, true);
        }

        //更新业务状态
        TAppACLockedSet.UpdateLockStatus(this,
                cdsTranH.getFastDate("TBDate_").getYearMonth(), true);
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的进货单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 最近入库日期
        try (DALastInDate lastInDate = new DALastInDate(this, true)) {
            lastInDate.setLastIndate(cdsTranH.getDatetime("TBDate_"));
            for (cdsTranB.first(); cdsTranB.fetch(); ) {
                String purNo = cdsTranB.getString("PurNo_");
                int purIt = cdsTranB.getInt("PurIt_");
                String partCode = cdsTranB.getString("PartCode_");
                lastInDate.update(purNo, purIt, partCode);
            }
            lastInDate.save();
        }

        //外购入库单同步到扫码入库表,订制需要
        if (CusMenus.isOrderMenu(this, "FrmFurnitureBE")) {
            insertToScanbeserialnumber(cdsTranH);
        }

        // 上传进货单同步数据
        SyncERP sync = new SyncERP(this);
        // The uploaded copy holds the posted header values plus every body row, sent under the
        // TranAA key.
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranAA",
                ds);
        //处理跨月生效单据重算且重抛
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            MessageGroup group = new MessageGroup(this, Lang.as("进货单跨月生效库存回算") + tbNo);
            var queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", tbNo)));
            group.start();
        }
        //订阅通知模版处理
        MsgSubManageImpl msgSubManage = Application.getBean(this, MsgSubManageImpl.class);
        // Triggers the subscription notices registered for the finalAB event of this document.
        msgSubManage.setTbNo(tbNo).send("finalAB");

        DataRow headOut = this.dataOut().head();
        headOut.setValue("CorpNo_", this.getCorpNo());
        headOut.copyValues(cdsTranH.current(), "TBNo_", "SupCode_", "TBDate_", "TB_");
        // The paid amount is reported from CashAmount_. isSrcIS callers also get a display time
        // ten seconds ahead.
        headOut.setValue("PayAmount_", cdsTranH.getDouble("CashAmount_"));    // 实付金额
        if (isSrcIS) {
            headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
        }

        if (plugins.isPresent()) {
            plugins.get().updateFinal_afterPost(this, cdsTranH, cdsTranB);
        }

        // Last step, after every posting: submits the document for incoming quality inspection.
        IqcCreateTB iqcCreateTB = SpringBean.get(IqcCreateTB.class);
        iqcCreateTB.svrSubmission(this, tbNo);
        return true;
    }

    // 取销售员
    private String getPurSalesCode(String purNo) {
        // Reads the purchase header. The purchaser is SalesCode_, or AppUser_ when that is empty.
        MysqlQuery purh = new MysqlQuery(this);
        purh.add("select SalesCode_,AppUser_ from %s", "PurH");
        purh.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), purNo);
        purh.openReadonly();
        // SalesCode_ 为空则取 AppUser_
        if (Utils.isEmpty(purh.getString("SalesCode_"))) {
            return purh.getString("AppUser_");
        }
        return purh.getString("SalesCode_");
    }

    private String getPurManageNo(String purNo, String purIt) {
        // An empty purchase number gives an empty management number without a query. A missing
        // purchase row also returns empty.
        if (Utils.isEmpty(purNo)) {
            return "";
        }
        MysqlQuery ds = new MysqlQuery(this);
        // For the OEM customer plugin the number comes from the purchase line (ODManageNo_).
        // Otherwise it comes from the purchase header's ManageNo_.
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
            ds.add("select ODManageNo_ as ManageNo_ from %s", "PurB");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), purNo, purIt);
        } else {
            ds.add("select ManageNo_ from %s", "PurH");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), purNo);
        }
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    // 更新cw_code_ 和 status_字段
    private void updateCwCodeAndStatus(MysqlQuery ds, MysqlQuery ds2, String abNo, String abIt, String cwCode,
                                       String tbDate, String remark) {
        // Marks each security code of this receipt line with the row warehouse. Only codes whose
        // latest scan is on this receipt become Status_ 1 and update the lot total. ds2 is reused
        // by isExistOtherScan inside the loop, then reloaded for the transecurity update.
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and ABNo_='%s' and ABIt_=%s", getCorpNo(), abNo, abIt);
        ds.open();
        while (ds.fetch()) {
            String securityCode = ds.getString("SecurityCode_");
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, abNo);
            ds.edit();
            ds.setValue("CWCode_", cwCode);
            if (notExistOtherScan) {
                ds.setValue("Status_", 1);
            }
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            if (notExistOtherScan) {
                TotalSecurityEntity.updateTotalSecurity(this, ds.getString("LotNo_"), 1);
            }
        }

        // Every scan record of the line gets the document date, the warehouse and Final_ true. The
        // remark is copied only when it is non-empty.
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), abNo, abIt);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("Final_", true);
            if (!"".equals(remark))
                ds2.setValue("Remark_", remark);
            ds2.post();
        }
    }

    // 返回是否存在其他扫码记录，若单据存在最后一条记录则返回true
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        // Returns true when this receipt has no scan of the code, or when no other document
        // scanned it later (higher UID_). For example, a scan with UID 50 here and UID 60 on
        // another document gives false.
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", getCorpNo(), securityCode);
        ds2.add("and TBNo_='%s'", tbNo);
        ds2.open();
        // 该单据没有扫码记录
        if (ds2.eof()) {
            return true;
        }

        // 获取该单据扫码记录的UID_
        String uid = ds2.getString("UID_");
        ds2.clear();
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", securityCode, tbNo);
        ds2.open();
        // 该单据为最后一条扫码记录
        return ds2.eof();
    }

    /**
     * 验证序列号扫描数量是否与单身数量一致
     *
     * @param tbNo 需進行生效之單號編號
     * @throws DataValidateException
     */
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        // 单身
        MysqlQuery dsB = new MysqlQuery(this);
        // Scan count per receipt line is the number of transecurity rows grouped by document and
        // line, compared with Num_ read as an int.
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranA2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsB.open();

        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select TBNo_,It_,PartCode_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);
        // 遍歷進貨單每筆明細資料，驗證scanNum是否與入庫數量一致；若不一致，或該商品未掃描，則返回錯誤訊息
        for (dsB.first(); dsB.fetch(); ) {
            String partCode = dsB.getString("PartCode_");
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                // 該商品有掃描，需要檢查入庫數量與已掃描數量是否一致
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                // For example Num_ 5 with 4 scans throws. A line with no scans throws only when
                // its part has any security-code record in this corporation.
                if (num != scanNum) {
                    throw new DataValidateException(String.format(
                            Lang.as("%s 商品[%s,%s] 入库数量 %s 已扫描数量 %s，二者不一致，不允许生效！"),
                            tbNo, dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
            } else {
                // 該商品無掃描，需要檢查是否存在scancode，若存在則需要返回錯誤訊息
                if (existsScan(ds, partCode)) {
                    throw new DataValidateException(String.format(
                            Lang.as("%s-%s 商品[%s,%s] 还未扫描，不允许生效！"),
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
                }
            }
        }
    }

    // 判斷partSecurity內是否存在該商品之scancode紀錄，有回傳true，無false
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        // One row is enough to prove that a record exists.
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    // 进货来源为电子券的生效时添加序列号
    private void appendBarcode(String supBCNo, int supBCIt, String supCode) throws SupNotFindException {
        //获取电子券供应商vine的真实code
        String supCorpNo = getSupVineCorp(supCode);
        if ("".equals(supCorpNo)) {
            return;
        }
        if (!CusMenus.isOrderMenu(this, supCorpNo, "FrmPartBarcode")) {
            return;
        }
        MysqlQuery ds = new MysqlQuery(this);
        // Follows the upstream sales line to its order line and barcodes, and maps the supplier
        // part to this corporation's part through part_cus.
        ds.add("select pb.Barcode_,pc.CusPart_ from %s b", "TranB1B");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.CusPurNo_ and b.OrdIt_=ob.CusPurIt_", "OrdB");
        ds.add("inner join %s pb on ob.CorpNo_=pb.CorpNo_ and pb.TBNo_=ob.TBNo_ and pb.It_=ob.It_", "partbarcode");
        ds.add("inner join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_", "part_cus", supCorpNo, getCorpNo());
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", supCorpNo, supBCNo, supBCIt);
        ds.open();

        MysqlQuery ds2 = new MysqlQuery(this);
        while (ds.fetch()) {
            String partCode = ds.getString("CusPart_");
            String serialNumber = ds.getString("Barcode_");

            ds2.clear();
            ds2.add("select * from %s ", "partserialnumber");
            ds2.add("where CorpNo_='%s'", getCorpNo());
            ds2.add("and SerialNumber_='%s'", serialNumber);
            ds2.open();
            // Each serial number is inserted only when this corporation does not have it yet, so
            // repeated confirmations do not duplicate it.
            if (ds2.eof()) {
                ds2.append();
                ds2.setValue("CorpNo_", getCorpNo());
                ds2.setValue("PartCode_", partCode);
                ds2.setValue("SerialNumber_", serialNumber);
                ds2.setValue("InsertDate_", new FastDate());
                ds2.post();
            }
        }
    }

    // 验证进货数量是否超过上游供应商销售单数量
    private void verifyNum(String supCode, String supBCNo, int supBCIt, double num)
            throws WorkingException, SupNotFindException, DataValidateException {
        // Asks the supplier corporation's API for its sales document lines, and throws its message
        // when the call fails.
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(DataRow.of("SupCode_", supCode, "CorpNo_", supCorpNo, "TBNo_", supBCNo));
        svrHeadIn.setValue("CusCorpNo_", getCorpNo());

        DataSet cdsTmp = ErpServer
                .target(ApiTranAB.class, supCorpNo)
                .Search_ImportFromSupBC2(this, svrHeadIn);
        DataValidateException.stopRun(cdsTmp.message(), cdsTmp.isFail());

        MysqlQuery mq = new MysqlQuery(this);
        // Sums the quantities already received on this supplier barcode line by confirmed receipts
        // (Status_ 1). The current document is not yet at status 1, so it is not counted.
        mq.add("select sum(b.Num_) as Num_ from %s h", "TranA2H");
        mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2B");
        mq.add("where h.CorpNo_='%s' and h.SupCode_='%s' and h.Status_=1", getCorpNo(), supCode);
        mq.add("and b.SupBCNo_='%s' and b.SupBCIt_='%s'", supBCNo, supBCIt);
        mq.openReadonly();

        // For example, upstream 100 with 70 already received and 40 on this row gives 110, which
        // exceeds 100, so it throws. A line missing from the upstream result is not checked.
        if (cdsTmp.locate("SupBCNo_;SupBCIt_", supBCNo, supBCIt)) {
            if (cdsTmp.getDouble("Num_") < (num + mq.getDouble("Num_"))) {
                throw new DataValidateException(String.format(Lang.as("商品 %s,%s 进货数量大于上游供应商销售单数量，无法生效！"),
                        cdsTmp.getString("Desc_"), cdsTmp.getString("Spec_")));
            }
        }
    }

    private void insertToScanbeserialnumber(MysqlQuery cdsTranH) throws SupNotFindException {
        String supCode = cdsTranH.getString("SupCode_");
        String tbNo = cdsTranH.getString("TBNo_");

        //获取电子券供应商vine的真实code
        String supCorpNo = getSupVineCorp(supCode);
        if ("".equals(supCorpNo)) {
            return;
        }

        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select SupBCNo_ from %s ", "TranA2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranB.add("group by SupBCNo_");
        cdsTranB.open();
        while (cdsTranB.fetch()) {
            String bcNo = cdsTranB.getString("SupBCNo_");
            if ("".equals(bcNo)) {
                continue;
            }

            // The supplier's sales header gives the SBNo_ document whose serial-number scans are
            // copied. A missing header skips that barcode number.
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select SBNo_ from %s ", "TranB1H");
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", supCorpNo, bcNo);
            dsH.open();

            // 有记录才继续往下执行
            if (!dsH.eof()) {
                String sbNo = dsH.getString("SBNo_");
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select t.SerialNumber_,p.PartCode_,pc.CusPart_,pi.Desc_,pi.Spec_,pi.Unit_ from %s t",
                        "transerialnumber");
                ds.add("inner join %s p on t.CorpNo_=p.CorpNo_ and t.SerialNumber_=p.SerialNumber_",
                        "partserialnumber");
                ds.add("inner join %s b on p.CorpNo_=b.CorpNo_ and p.PartCode_=b.PartCode_",
                        "TranB1B");
                ds.add("inner join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_",
                        "part_cus", supCorpNo, getCorpNo());
                ds.add("inner join %s pi on pi.CorpNo_=pc.CusCorpNo_ and pi.Code_=pc.CusPart_",
                        "PartInfo");
                ds.add("where t.CorpNo_='%s' and t.TBNo_='%s' and b.TBNo_='%s'",
                        supCorpNo, sbNo, bcNo);
                ds.open();

                while (ds.fetch()) {
                    MysqlQuery ds1 = new MysqlQuery(this);
                    // Maximum 0 opens an empty result that is used only to append one new row per
                    // serial number.
                    ds1.setMaximum(0);
                    ds1.add("select * from %s where CorpNo_='%s'", "scanbeserialnumber", getCorpNo());
                    ds1.open();
                    ds1.append();
                    ds1.setValue("CorpNo_", getCorpNo());
                    ds1.setValue("SupCorpNo_", supCorpNo);
                    ds1.setValue("BCNo_", bcNo);
                    ds1.setValue("SupPart_", ds.getString("PartCode_"));
                    ds1.setValue("SerialNumber_", ds.getString("SerialNumber_"));
                    ds1.setValue("PartCode_", ds.getString("CusPart_"));
                    ds1.setValue("Desc_", ds.getString("Desc_"));
                    ds1.setValue("Spec_", ds.getString("Spec_"));
                    ds1.setValue("Unit_", ds.getString("Unit_"));

                    ds1.setValue("ABNo_", tbNo);
                    ds1.setValue("AppUser_", getUserCode());
                    ds1.setValue("AppDate_", new Datetime());
                    ds1.post();
                }
            }
        }
    }

    private String getSupVineCorp(String supCode) throws SupNotFindException {
        MysqlQuery cdsSup = new MysqlQuery(this);
        // Only an enabled supplier is found. A missing one throws SupNotFindException, while an
        // empty VineCorp_ is returned as is.
        cdsSup.add("select VineCorp_ from %s where CorpNo_='%s' and Code_='%s' and Disable_=0", "supinfo", getCorpNo(), supCode);
        cdsSup.open();
        if (cdsSup.eof()) {
            throw new SupNotFindException(supCode);
        }

        return cdsSup.getString("VineCorp_");
    }

    // 待主控返回-确认支持云仓按钮
    private boolean UpdateStatus4(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws DataValidateException {
        // Acts only when the header warehouse is a cloud warehouse, and then requires a warehouse
        // mapping, cloud access for the mapped corporation, and an existing supplier.
        String whCode = cdsTranH.getString("WHCode_");
        if (DitengCommon.checkCwCodeRepair(this, whCode)) {
            ContrastStockcwEntity contrast = CsmCommonTools.getContrastCW(this, whCode).orElseThrow(
                    () -> new DataValidateException(String.format(Lang.as("找不到仓别 %s 的云仓对照信息！"), whCode)));
            String csmCorpNo = contrast.getNet_corp_no_();
            CsmAccessEntity csmAcc = EntityOne.open(this, CsmAccessEntity.class, csmCorpNo)
                    .isEmptyThrow(() -> new DataValidateException(Lang.as("请先接入云仓！")))
                    .get();
            String supCode = cdsTranH.getString("SupCode_");
            var supInfo = EntityOne.open(this, SupInfoEntity.class, supCode)
                    .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("供应商 %s 不存在"), supCode)))
                    .get();
            // The body query's head gets the header values, the supplier JSON, the cloud
            // corporation, its sales code and the mapped warehouse. Each row then gets its part
            // JSON, and a missing part throws.
            cdsTranB.head().copyValues(cdsTranH.current());
            cdsTranB.head().setValue("supInfo", JsonTool.toJson(supInfo));
            cdsTranB.head().setValue("csmCorpNo", csmCorpNo);
            cdsTranB.head().setValue("net_corp_no_", getCorpNo());
            cdsTranB.head().setValue("sales_code_", csmAcc.getSales_code_());
            cdsTranB.head().setValue("isAsyncTranIW", true);
            cdsTranB.head().setValue("wh_code_", contrast.getNet_cw_code_());
            // 单身附带商品资料
            for (cdsTranB.first(); cdsTranB.fetch(); ) {
                PartinfoEntity partInfo = EntityOne.open(this, PartinfoEntity.class, cdsTranB.getString("PartCode_"))
                        .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("商品 %s 不存在"), cdsTranB.getString("PartCode_")))).get();
                cdsTranB.setValue("partInfo", JsonTool.toJson(partInfo));
            }

            // 开启云仓：更新单头状态 Status_ = 3，待主控确认后再执行库存更新
            cdsTranH.edit();
            // Status_ 3 marks the document as waiting for cloud warehouse confirmation. The method
            // returns true whether or not the warehouse was cloud.
            cdsTranH.setValue("Status_", 3);
            cdsTranH.post();
        }
        return true;
    }

}
