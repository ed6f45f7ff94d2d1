/*
 * Confirms a draft purchase-return document (a BG bill) and posts it. It checks permission, bill
 * state, date, the closed period and the warehouse, then walks every body line. For each line it
 * fills in zero prices, recomputes amounts, queues negative stock and purchase quantities into one
 * UpdateManager, updates anti-counterfeit scan records and picks lot numbers back from the source
 * receipts. It then totals the head, optionally adds a payable entry, and runs all queued books in
 * one `um.execute()` call. After that it syncs to ERP, schedules a stock recalculation for earlier
 * months, logs the action and notifies after-post plugins.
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
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.stock.forms.lotNo.LotNo_BG;
import com.sytenix.stock.forms.lotNo.SvrLotNo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.TAppACLockedSet;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.UpdateInUPFromAA;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ap.services.book.APAmountBook;
import site.diteng.common.ap.services.book.data.APAmountData;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.TotalSecurityEntity;
import site.diteng.common.pdm.services.TSupPrice;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockNumLogAppend;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.services.QueueAutoTBCalStock;
import site.diteng.common.stock.utils.CsmCommonTools;

/**
 * Prototype-scoped service, so each call gets its own instance. All state lives in the
 * credential's head and body queries passed to run.
 */
@Component
@Scope("prototype")
public class FinishBG extends CustomService {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Optional hook for verifying this confirmation. If `run_verify` returns true, run stops and
     * returns false. When present, `execute_verifyBody` replaces the built-in zero-price check for
     * each line. `run_attachField` is applied to each security row whose status is reset.
     */
    public interface Plugin_FinishBG_run extends Plugin {
        boolean run_verify(MysqlQuery ds, DataSet retDs);

        void execute_verifyBody(MysqlQuery dsBody, int item, double oriUP, PartinfoEntity.PartSourceEnum partSource) throws DataValidateException;

        default void run_attachField(IHandle handle, MysqlQuery dsSecurity) {};
    }

    /**
     * Hooks called once, after the bill has been posted, booked, synced and logged, with the final
     * head and body.
     */
    public interface Plugin_TAppTranBG_FinishBG extends Plugin {
        void finishBG_afterPost(IHandle handle, MysqlQuery dsMaster, MysqlQuery dsDetail);
    }

    public boolean run(CustomCredential credential) throws DataException {
        // In asynchronous mode the permission check below and the per-line warehouse check are
        // both skipped.
        boolean isAsync = DitengCommon.isAsync(this, this.dataIn().head());

        PassportRecord ps = new PassportRecord(this, "purchase.stock.return");
        DataValidateException.stopRun(Lang.as("您没有进货退回单生效权限，不允许生效单据！"), !ps.isFinish() && !isAsync);

        // 主表数据
        MysqlQuery cdsTranH = credential.head();
        // 单身数据
        MysqlQuery cdsTranB = credential.getBody();

        ToBillTypeEnum billTypeEnum = cdsTranH.getEnum("ToBill_", ToBillTypeEnum.class);
        DataValidateException.stopRun(Lang.as("任务还在执行中，不允许生效！"), billTypeEnum == ToBillTypeEnum.抛转中);
        // Compares month starts, so any date within the current month passes and only a future
        // month is rejected. This check uses the date before the optional reset to today further
        // down.
        if(cdsTranH.getDatetime("TBDate_")
                .toMonthBof().after(new Datetime().toMonthBof()))
            throw new DataValidateException(String.format(Lang.as("单据日期 %s 大于当月，不允许生效"), cdsTranH.getFastDate("TBDate_")));

        Optional<Plugin_FinishBG_run> plugins = PluginFactory.getPlugin(this, Plugin_FinishBG_run.class);
        // When a plugin vetoes, nothing has been edited yet, and run returns false instead of
        // throwing.
        if (plugins.isPresent() && plugins.get().run_verify(cdsTranH, this.dataOut()))
            return false;

        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        // The two scratch queries are reused for every line by isCwCodeAndAddStatus, so they are
        // only created when the security menu is on.
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);    //防伪码表
            cdsTmp2 = new MysqlQuery(this);    //单据扫描表
            validatePartSecurity(cdsTranH.getString("TBNo_"));
        }


        TWHControl whs = TWHControl.getWHControl(this);

        TSupPrice supUP = new TSupPrice(this);

        // 检查是否结帐
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException(Lang.as("不可以重复确认单据！"));
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));

        // 检查仓库是否为空
        String whCode = cdsTranH.getString("WHCode_");
        if ("".equals(whCode))
            throw new DataValidateException(Lang.as("仓别不允许为空"));

        // This first head edit fixes the date that everything below uses: the book month, stock
        // rows, logs and the payable date.
        cdsTranH.edit();

        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("ERPControl_", 0);
        if (whs.equals(TWHControl.whcNone))
            cdsTranH.setValue("WHCode_", Lang.as("仓库"));
        cdsTranH.post();

        // The empty-body check comes after the head post, so it reports only once the head edits
        // are already posted.
        if (cdsTranB.eof())
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));

        // 汇总之用
        double fOriAmount = 0, fBoxOriAmount = 0;
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);//是否启作按单位报价
        // 原币进位位数
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.BG);

        //库存过帐开始
        UpdateManager um = new UpdateManager(this);
        // The book month comes from the possibly reset TBDate_. Every StockData, MrpNumStockData
        // and APAmountData added later is applied together by `um.execute()`.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook().setUpdateCostUP(UpdateInUPFromAA.isOn(this)));
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();

        LotNo_BG bean = Application.getBean(this, LotNo_BG.class);
        // Totals of returned quantity for each lot-managed part code, in the order the parts first
        // appear, used after the loop to decide which lot records get their status set.
        Map<String, Double> items = new LinkedHashMap<>();
        // 是否启用外币
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        BatchCache<PartinfoEntity> partInfo = EntityQuery.findBatch(this, PartinfoEntity.class);

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String PartCode = cdsTranB.getString("PartCode_");

            // 检查单价是否存在为 0 的情况
            double oriUP = cdsTranB.getDouble("OriUP_");//获取原币单价
            cdsTranB.edit();
            // A zero price falls back to the supplier price. Without a plugin, a price that is
            // still zero is only accepted for customer-supplied parts; otherwise the plugin
            // decides.
            if (oriUP == 0) {
                // 取供应价
                oriUP = supUP.getPrice(PartCode);
                if (plugins.isEmpty()) {
                    if (oriUP == 0 && partInfo.get(PartCode).get().getPartSource_() != PartinfoEntity.PartSourceEnum.客供件)
                        throw new DataValidateException(String.format(Lang.as("序%d, 单价不允许为0！"),
                                cdsTranB.getInt("It_")));
                } else {
                    plugins.get().execute_verifyBody(cdsTranB, cdsTranB.getInt("It_"), oriUP, partInfo.get(PartCode).get().getPartSource_());
                }
                cdsTranB.setValue("OriUP_", oriUP);
                // With no list price, the list price becomes the price and the discount is 1.
                // Otherwise the discount is the ratio, e.g. OriUP_ 8 over GoodUP_ 10 gives 0.8.
                if (cdsTranB.getDouble("GoodUP_") == 0)
                {
                    cdsTranB.setValue("GoodUP_", cdsTranB.getDouble("OriUP_"));
                    cdsTranB.setValue("Discount_", 1);
                } else if (oriUP != 0)
                    cdsTranB.setValue("Discount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") / cdsTranB.getDouble("GoodUP_"), -2));
            }

            // Without the currency option the raw product is stored. With it, amounts are
            // formatted for the head currency by currencyRate.
            if (isOrderMenu == false)    //没有打开外币选项，直接写入
            {
                if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"));
                }
                cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"), -2));
            } else {
                if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_")));
                }
                cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_")));
            }

            //备品被赠送部分(金额)记为0，其余数量照常计金额
            if (cdsTranB.getDouble("SpareNum_") != 0) {
                double paidNum = cdsTranB.getDouble("Num_") - cdsTranB.getDouble("SpareNum_");
                cdsTranB.setValue("OriAmount_", Utils.roundTo(paidNum * cdsTranB.getDouble("OriUP_"), -2));
                cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("Num_") == 0 ? 0
                        : Utils.roundTo(cdsTranB.getDouble("BoxOriAmount_") * paidNum / cdsTranB.getDouble("Num_"), -2));
            }

            // Without per-unit quoting the box amount mirrors OriAmount_, and the box price is
            // derived from it. For example 40 over Num1_ 4 gives BoxOriUP_ 10, rounded to the bill
            // type's price precision.
            if (multiQuote == false) {
                cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("OriAmount_"));
                if (cdsTranB.getDouble("Num1_") != 0)
                    cdsTranB.setValue("BoxOriUP_", Utils.roundTo(cdsTranB.getDouble("BoxOriAmount_") / cdsTranB.getDouble("Num1_"), -oriUPPoint));
            }

            // 根据是否启用单身仓库的状态来更新仓库编号
            switch (whs) {
                case whcNone:// 不启用仓库
                case whcHead:// 表头启用仓库
                    cdsTranB.setValue("CWCode_", whCode);
                    break;
                case whcBody:
                    // Under body-level warehouses each line must carry its own warehouse. The head
                    // warehouse is not used as a fallback.
                    if ("".equals(cdsTranB.getString("CWCode_")))
                        throw new DataValidateException(Lang.as("仓别不允许为空"));
                    break;
            }

            // Each line is marked final and posted before its amounts are added to the head
            // totals, so the totals use the stored, rounded values.
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();

            if (!isAsync) {
                CsmCommonTools.checkCWCodeByTB(this, cdsTranB.getString("CWCode_"), "BG");
            }

            //将单身数据累加到表头
            fOriAmount = fOriAmount + cdsTranB.getDouble("OriAmount_");
            fBoxOriAmount = fBoxOriAmount + cdsTranB.getDouble("BoxOriAmount_");

            // Returns leave stock, so stock quantities are negated. InRetNum and InRetAmount flip
            // the sign back, giving positive return figures.
            double num = -cdsTranB.getDouble("Num_");
            double spareNum = -cdsTranB.getDouble("SpareNum_");
            oriUP = cdsTranB.getDouble("OriUP_");


            //回写货仓 ins_stock
            StockData stockData = (StockData) um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            stockData.setInRetNum(num * -1);
            // For example Num_ 10, SpareNum_ 2 and OriUP_ 5 give num -10 and spareNum -2, so (-10
            // - -2)*5*-1 = 40, the paid part only.
            stockData.setInRetAmount((num - spareNum) * oriUP * -1);

            //记录库存数量变动日志
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 1);

            // The MRP row gets the positive line quantity as PurNum.
            MrpNumStockData data1 = (MrpNumStockData) um.add(new MrpNumStockData());
            data1.setDate(cdsTranH.getFastDate("TBDate_"));
            data1.setCwCode(cdsTranB.getString("CWCode_"));
            data1.setPartCode(cdsTranB.getString("PartCode_"));
            data1.setPurNum(cdsTranB.getDouble("Num_"));

            //回写采购的已确认数量 PurB.InNum1_（如无采购单号则不用回写采购单）
            if (cdsTranB.getString("PurNo_") != null && !"".equals(cdsTranB.getString("PurNo_"))) {
                TAppTranAB.UpdatePurB_InNum1(this, cdsTranH.getString("SupCode_"), cdsTranB.getString("PurNo_"),
                        cdsTranB.getInt("PurIt_"), cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));

                // 来源单号为 DB 类单据时，需要做特殊的处理
                if (cdsTranB.getString("PurNo_").startsWith(TBType.DB.name())) {
                    EntityOne<SupInfoEntity> entity = EntityOne.open(this, SupInfoEntity.class, cdsTranH.getString("SupCode_"))
                            .isEmptyThrow(() -> new DataValidateException(Lang.as("供应商不存在！")));
                    if (entity.get().getDepute_()){
                        // 委外时需要更新 进货数 字段
                        TAppTranAB.updateMKInNum(um, this, cdsTranB.getString("PurNo_"),
                                cdsTranB.getInt("PurIt_"), cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));
                    }
                }
            }

            if (isMenusSecurity)
                isCwCodeAndAddStatus(cdsTmp1, cdsTmp2, cdsTranB.getString("CWCode_"), cdsTranH.getString("TBNo_"),
                        cdsTranB.getString("It_"), String.format("%s,%s", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                        cdsTranH.getString("TBDate_"), cdsTranH.getString("SupCode_"), cdsTranB.getString("Remark_"), plugins);

            //批号管理 管控
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                //当前批号
                String lotNo = cdsTranB.getString("LotNo_");
                if (Utils.isEmpty(lotNo))
                    throw new DataValidateException(String.format(Lang.as("商品 %s,%s 已启用批号管理，批号不允许为空！"),
                            cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                //批号中包含`号，截取数据
                if (lotNo.contains("`")) {
                    String[] arr = lotNo.split("`");
                    lotNo = arr[0];
                }

                DataRow dataRow = new DataRow();//组合一个dataRow
                dataRow.copyValues(cdsTranB.current());
                dataRow.setValue("LotNo_", lotNo);


                //拾取规则，用查到的来源进货单，去拾取该批号退回的数量
                DataSet dataSet = SvrLotNo.searchSrcNo(this, cdsTranB.current());
                double total = cdsTranB.getDouble("Num_");//退回数量
                while (dataSet.fetch()) {          //对进货单做循环
                    if (dataSet.getDouble("Num_") >= total) {
                        //每次循环单独保存
                        bean.save(cdsTranH.getString("TBNo_"), lotNo, cdsTranH.getFastDate("TBDate_"),
                                cdsTranB.getString("PartCode_"), total, cdsTranB.getString("CWCode_"),
                                dataSet.getString("TBNo_"));
                        break;
                    } else {
                        //如果进货量小于退货量,用进货全部拾取,在循环其他进货单找寻退货
                        bean.save(cdsTranH.getString("TBNo_"), lotNo, cdsTranH.getFastDate("TBDate_"),
                                cdsTranB.getString("PartCode_"), dataSet.getDouble("Num_"), cdsTranB.getString("CWCode_"),
                                dataSet.getString("TBNo_"));
                        total = Utils.roundTo((total - dataSet.getDouble("Num_")), -4);  //剩余的未拾取数量
                    }
                }
                // The same part on several lines is summed, so checkLotNo sees the bill's whole
                // quantity per part.
                if (items.containsKey(cdsTranB.getString("PartCode_"))) {
                    items.put(cdsTranB.getString("PartCode_"), items.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                } else {
                    items.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                }
            }
        }

        // Only parts whose picked lot quantities pass checkLotNo for their summed quantity get
        // their lot records set to status 1.
        for (String partCode : items.keySet()) {
            if (bean.checkLotNo(this, cdsTranH.getString("TBNo_"), partCode, items.get(partCode))) {
                bean.updateNum_Status(cdsTranH.getString("TBNo_"), partCode, 1);
            }
        }

        // 最后处理表头的 Status_
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // With the currency option, TOriAmount_ is the amount in the default currency. For example
        // 100 at ExRate_ 7 becomes 700. BoxAmount_ is never converted.
        if (isOrderMenu == false) {
            cdsTranH.setValue("Amount_", fOriAmount);
            cdsTranH.setValue("TOriAmount_", fOriAmount);
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        } else {
            cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), fOriAmount));
            cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), (fOriAmount * cdsTranH.getDouble("ExRate_"))));
            cdsTranH.setValue("BoxAmount_", fBoxOriAmount);
        }
        cdsTranH.post();

        // This pay type is rejected after the head has been posted but before any book is
        // executed.
        if (cdsTranH.getInt("PayType_") == 2)
            throw new DataValidateException(Lang.as("暂不支持代收，1周后方可使用！"));

        //应付回写
        if (cdsTranH.getInt("PayType_") != 0) {
            um.addBook(new APAmountBook());
            APAmountData data = (APAmountData) um.add(new APAmountData());
            data.setObjCode(cdsTranH.getString("SupCode_"));
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCurrency(cdsTranH.getString("Currency_"));
            data.setBackAmount(cdsTranH.getDouble("BoxAmount_"));
            data.setTaxAmount(cdsTranH.getDouble("Tax_") * -1);
        }

        // Applies every stock, MRP and payable change queued above. Nothing is booked before this
        // call.
        um.execute();

        SyncERP sync = new SyncERP(this);
        // The ERP upload sends the head and all body rows together in one DataSet under "TranBD".
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranBD", ds);

        //单据日期早于当月时，异步回算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            //启动异步消息
            MessageGroup group = new MessageGroup(this, Lang.as("进货退回单跨月生效库存回算") + credential.getTbNo());
            QueueAutoTBCalStock queue = SpringBean.get(QueueAutoTBCalStock.class);
            group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", credential.getTbNo())));
            group.start();
        }

        // Marks the bill's month as locked once the posting is done.
        TAppACLockedSet.UpdateLockStatus(this, cdsTranH.getFastDate("TBDate_").getYearMonth(), true);

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的进货退回单 %s"),
                getSession().getUserName(),
                credential.getTbNo());
        HistoryLevel.Year1.append(this, tempStr);

        // 服务输出
        DataRow headOut = this.dataOut().head();
        headOut.setValue("CorpNo_", this.getCorpNo());
        headOut.copyValues(cdsTranH.current(), "TBNo_", "SupCode_", "TBDate_", "TB_");

        if (isAsync) {
            // Asynchronous callers get a display time 10 seconds ahead.
            headOut.setValue("show_time_", new Datetime().inc(Datetime.DateType.Second, 10));
        }

        PluginFactory.getPlugins(this, Plugin_TAppTranBG_FinishBG.class)
            .forEach(item -> item.finishBG_afterPost(this, cdsTranH, cdsTranB));

        return true;
    }

    /**
     * Checks scan counts for every line of the bill. A line with scans must have a scan count
     * equal to its integer quantity. A line with no scans is only rejected when its part has any
     * security record, so parts that are not tracked pass.
     */
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Num_,CWCode_ from %s", "TranA2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeSql(tbNo));
        dsB.open();

        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select TBNo_,It_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeSql(tbNo));
        dsPart.add("group by TBNo_,It_");
        dsPart.open();

        MysqlQuery ds = new MysqlQuery(this);    //标准表
        dsB.first();
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");

                if (num != scanNum)
                    throw new DataValidateException(String.format(Lang.as("%s-%s 商品[%s,%s] 退回数量 %s 已扫描数量 %s，二者不一致，不允许生效！"),
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));

                continue;
            }

            // Reuses one query for all lookups. existsScan clears it each time.
            if (existsScan(ds, partCode))
                throw new DataValidateException(String.format(Lang.as("%s-%s 商品[%s,%s] 还未扫描，不允许生效！"),
                        tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
        }
    }

    /**
     * For the security stickers bound to one return line, each sticker's warehouse must match the
     * line's warehouse. A sticker that is reset gets Status_ 0, the plugin's extra fields, and one
     * removed from its lot's security total. Every sticker is stamped with the user and time. Then
     * every scan row of the line gets the bill date, warehouse, supplier and Final_, and a remark
     * only when the line's remark is non-empty.
     */
    private void isCwCodeAndAddStatus(MysqlQuery ds, MysqlQuery ds2, String cwCode, String bgNo, String bgIt, String descDesc, String tbDate, String supCode, String remark, Optional<Plugin_FinishBG_run> plugins) throws DataValidateException {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BGNo_='%s' and BGIt_='%s'", getCorpNo(), escapeSql(bgNo), escapeSql(bgIt));
        ds.open();
        while (ds.fetch()) {
            if (!cwCode.equals(ds.getString("CWCode_")))
                throw new DataValidateException(String.format(Lang.as("商品[%s]二者仓别不一致，不允许生效！"), descDesc));

            String securityCode = ds.getString("SecurityCode_");
            boolean notExistOtherScan = isExistOtherScan(ds2, securityCode, bgNo);

            //修改贴纸状态
            ds.edit();
            if (notExistOtherScan) {
                ds.setValue("Status_", 0);
                plugins.ifPresent(item -> item.run_attachField(this, ds));
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            if (notExistOtherScan)
                TotalSecurityEntity.updateTotalSecurity(this, ds.getString("LotNo_"), -1);
        }

        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), escapeSql(bgNo), escapeSql(bgIt));
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", supCode);
            ds2.setValue("Final_", true);//生效和未生效的区别  1 和 0
            if (!"".equals(remark))
                ds2.setValue("Remark_", remark);
            ds2.post();
        }
    }

    /**
     * Returns true when the part has at least one security record. One row is enough, so the fetch
     * is limited to 1.
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", getCorpNo(), escapeSql(partCode));
        ds.open();
        return !ds.eof();
    }

    /**
     * Returns true when this code has no scan under this bill. It also returns true when no later
     * scan (higher UID_) of the code exists under a different bill. If such a later scan exists,
     * it returns false and the caller leaves that sticker's status alone.
     */
    private boolean isExistOtherScan(MysqlQuery ds2, String securityCode, String tbNo) {
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and SecurityCode_='%s'", getCorpNo(), escapeSql(securityCode));
        ds2.add("and TBNo_='%s'", escapeSql(tbNo));
        ds2.open();
        if (ds2.eof())
            return true;

        String uid = ds2.getString("UID_");
        ds2.clear();
        // UID_ is inserted without quotes because it is compared as a number.
        ds2.add("select * from %s where CorpNo_='%s' and UID_>%s ", "transecurity", getCorpNo(), uid);
        ds2.add("and SecurityCode_='%s' and TBNo_<>'%s'", escapeSql(securityCode), escapeSql(tbNo));
        ds2.open();

        return ds2.eof();
    }

    /**
     * Doubles backslashes and single quotes so a value can sit inside a single-quoted SQL literal.
     * Null passes through unchanged.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
