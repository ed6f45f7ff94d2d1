/*
 * Turns the shortage lines of one production order into purchase orders, and turns mid-level BOM
 * parts into new production orders, all in one transaction under a per-corp Redis lock. execute
 * reads the selected MakeListB rows joined to PartInfo and walks them in supplier order. Rows with
 * BomLevel_ from 1 to 9 are collected for createMK; every other row is appended to a DA (or DB)
 * order held in a DaStore. updateMakelistB then marks the processed lines and recomputes ToDA_ on
 * OrdH. Corp-specific branches change the quantity, the grouping, the warehouse and the remark
 * rules.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.DADefaultSupCode;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.OrdToPurFinal;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.make.service.Plugin_MakeList_toDA_execute;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.services.CreatePur;
import site.diteng.common.pur.services.DaStore;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.utils.MRPAutoLocker;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

public class MakeList_toDA extends Handle {
    /**
     * Read once in the constructor; getExistsPurNo uses it to skip any purchase order that still
     * has PurB rows with Approval_=0.
     */
    private boolean ordToPurFinal;

    public MakeList_toDA(IHandle handle) {
        super(handle);
        ordToPurFinal = OrdToPurFinal.isOn(handle);
    }

    /**
     * The message is passed through String.format only when args are given, so fail("100%") with
     * no args keeps the text as is instead of failing on the stray percent sign.
     */
    public DataSet fail(String format, Object... args) {
        DataSet dataSet = new DataSet();
        if (args.length > 0) {
            dataSet.setMessage(String.format(format, args));
        } else
            dataSet.setMessage(format);
        return dataSet;
    }

    /**
     * Each input row names one PartCode_, and the head carries OrdNo_, DeptCode_ and an optional
     * Remark_. The result holds one TBNo_ row per purchase or production order created, with state
     * 1. Failures throw before tx.commit, and the empty case returns early, so nothing is
     * committed in either case.
     */
    public DataSet execute(DataSet dataIn) throws DataException {
        CurrencyRate currencyRate = new CurrencyRate();
        DataRow headIn = dataIn.head();
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(this);
             Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), this.getCorpNo() + "DA");) {
            // The lock key is this class name plus corp number plus "DA", so only one run per corp
            // proceeds at a time; if the lock is not granted within the wait given, the locker's
            // message is raised.
            if (!lock.requestLock("生成采购订单", 3000)) {
                throw new DataValidateException(lock.message());
            }
            // 生产订单号及部门
            String ordNo = headIn.getString("OrdNo_");
            String deptCode = headIn.getString("DeptCode_");
            // 获取选取商品列表
            final List<String> partCodes = new ArrayList<>();
            for (DataRow rs : dataIn) {
                partCodes.add(rs.getString("PartCode_"));
            }
            //读取缺料单信息
            BuildQuery f = new BuildQuery(this);
            f.byField("mb.CorpNo_", this.getCorpNo());
            f.byField("mb.OrdNo_", ordNo);
            f.byRange("mb.PartCode_", partCodes.toArray(new String[0]));
            f.add("select mb.*,pi.SupCode_,pi.LastSupCode_,pi.PurFrontDay_,pi.BomLevel_,pi.CWCode_,pi.DeptCode_,pi.PartSource_,");
            f.add("pi.Brand_,pi.Class1_,pi.Class2_");
            f.add("from %s mb", "MakeListB");
            f.add("inner join %s pi on pi.CorpNo_=mb.CorpNo_ and pi.Code_=mb.PartCode_", "PartInfo");
            // This ordering drives the grouping below: consecutive rows with the same supplier and
            // PurFrontDay_ share one order header, so rows (S1,3),(S1,3),(S2,3) give two orders.
            f.setOrderText("order by pi.SupCode_,pi.LastSupCode_,pi.PurFrontDay_,pi.BomLevel_");
            final MysqlQuery cdsList = f.open();
            //读取客户订单信息
            BuildQuery fOrd = new BuildQuery(this);
            fOrd.byField("CorpNo_", getCorpNo());
            fOrd.byField("TBNo_", ordNo);
            fOrd.add("select ManageNo_,CusCode_ from %s", "OrdH");
            MysqlQuery cdsOrd = fOrd.open();
            if (cdsOrd.eof()) {
                throw new TBNoNotFindException(ordNo);
            }
            // An empty ManageNo_ falls back to the production order number, e.g. OrdNo_ "OD01"
            // with blank ManageNo_ gives "OD01".
            String manageNo = "".equals(cdsOrd.getString("ManageNo_")) ? ordNo : cdsOrd.getString("ManageNo_");
            String cusCode = cdsOrd.getString("CusCode_");

            //检查本项目是否要利用订单备注信息
            MysqlQuery cdsOrdB = null;
            // The plugin's presence alone decides whether OrdB rows are loaded and later copied
            // into purchase line remarks via getMKRemark.
            Optional<Plugin_MakeList_toDA_execute> one = PluginFactory.getPlugin(this, Plugin_MakeList_toDA_execute.class);
            boolean getMKRemark = one.isPresent();
            if (getMKRemark) {
                BuildQuery fOrdB = new BuildQuery(this);
                fOrdB.byField("CorpNo_", getCorpNo());
                fOrdB.byField("TBNo_", ordNo);
                fOrdB.add("select * from %s", "OrdB");
                cdsOrdB = fOrdB.open();
            }

            //获取默认仓位
            String whCode = DefaultCWCode.getString(this);
            //新增采购单cds
            CreatePur pur = new CreatePur(this);
            //开始创建采购单
            //获取用户选项的仓库

            final DataSet svr = CspServer.target(ApiUserOption.class).DownloadOptions(this, DataRow.of(
                    "UserCode_", this.getUserCode(),
                    "Code_", Application.getBean(LocalDefaultWHIn.class).getKey()
            ).toDataSet());
            // The user's default inbound warehouse overrides the corp default only when the
            // download succeeded and returned a non-empty value.
            if (svr.isOk() && !svr.eof()) {
                String value = svr.getString("Value_");
                if (!Utils.isEmpty(value))
                    whCode = value;
            }

            // All three trackers start empty, so the first purchasable row always opens a new
            // header.
            String lastSupCode = "", lastPurFrontDay = "", lastTB = "";
            //用于保存采购单
            DaStore store = null;
            DataSet items = new DataSet();
            //订单是否使用多币别
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            //多单位报价
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            cdsList.first();
            while (cdsList.fetch()) {
                // For corp 222019, parts with PartSource_ 2 produce DB-type orders, never go to
                // the production list, and never fall back to LastSupCode_.
                boolean isDB = "222019".equals(this.getCorpNo()) && cdsList.getInt("PartSource_") == 2;
                //商品编号
                String partCode = cdsList.getString("PartCode_");
                // Only rows with PurStatus_ 0 (not yet transferred) are processed.
                if (cdsList.getInt("PurStatus_") != 0) //采购状态0.未转采购，1：已转采购，2：不需采购
                    continue;
                //请购数量
                double reqNum = cdsList.getDouble("ReqNum_");
                //客制化逻辑
                if ("204017".equals(this.getCorpNo()) && ("半成品类".equals(cdsList.getString("Class1_")) || "包材".equals(cdsList.getString("Class2_")) || "主料".equals(cdsList.getString("Brand_")) || "钜祥成品".equals(cdsList.getString("Class2_"))))
                    reqNum = cdsList.getDouble("NeedNum_");

                //请购数量不大于0时跳过
                if (reqNum <= 0)
                    continue;

                //BomLevel_大于0且小于10的商品先放到items中，稍后生成生产订单
                if (cdsList.getInt("BomLevel_") > 0 && cdsList.getInt("BomLevel_") < 10 && !isDB) {
                    if (items.locate("PartCode_", partCode)) {
                        items.setValue("ReqNum_", items.getDouble("ReqNum_") + reqNum);
                    } else {
                        items.append();
                        items.setValue("PartCode_", partCode);
                        items.setValue("ReqNum_", reqNum);
                        items.setValue("SupCode_", cdsList.getString("SupCode_"));
                        items.setValue("DeptCode_", cdsList.getString("DeptCode_"));
                        items.setValue("PurFrontDay_", cdsList.getString("PurFrontDay_"));
                    }
                    continue;
                }
                //C. 依据零件需求单生成采购单, 先自零件资料获取采购资料
                String cwCode = cdsList.getString("CWCode_");
                String purFrontDay = cdsList.getString("PurFrontDay_");
                String curSupCode;
                // Supplier order of preference: fixed SupCode_, then LastSupCode_, then the corp
                // default option; an empty result stops the whole run.
                if (!"".equals(cdsList.getString("SupCode_")))//有供应商，采用固定的供应商
                    curSupCode = cdsList.getString("SupCode_");
                else if (!"".equals(cdsList.getString("LastSupCode_")) && !isDB)//没有供应商且有过最后采购，采用最后采购的供应商
                    curSupCode = cdsList.getString("LastSupCode_");
                else {//没有供应商，采用默认供应商
                    curSupCode = Application.getBean(DADefaultSupCode.class).getValue(this);
                }
                if ("".equals(curSupCode)) {
                    throw new RuntimeException(String.format(Lang.as("商品编号 %s 没有找到可下单的供应商，作业停止！"), partCode));
                }
                //审核供应商资料
                EntityQuery.findOne(this, SupInfoEntity.class, curSupCode).orElseThrow(() -> new SupNotFindException(curSupCode));
                //查找供应商对应币别
                String currency;
                // The supplier's own currency is used only when the FrmCurrencyRate menu is
                // enabled; otherwise the corp default currency is used, and if that is empty,
                // CurrencyRate's built-in default.
                if (isOrderMenu) {
                    SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, curSupCode).orElseThrow(() -> new SupNotFindException(curSupCode));
                    currency = supInfo.getCurrency_();
                } else
                    currency = currencyRate.getDefaultCurrency(this);
                if (Utils.isEmpty(currency)) {
                    currency = currencyRate.DefaultCurrency();
                }
                // A currency with no CurrencyHead entry gets an exchange rate of 1.0.
                double exRate = EntityQuery.findOne(this, CurrencyHeadEntity.class, currency).map(CurrencyHeadEntity::getNewRate_).orElse(1.0);
                //特殊客制化逻辑，允许采购单合单
                String daNo = "";
                // Only for corp 222019, a matching open order from getExistsPurNo is reused
                // instead of creating a new one.
                if ("222019".equals(this.getCorpNo()))
                    daNo = getExistsPurNo(curSupCode, manageNo);
                //供应商、采购提前天数或单别改变时，新开一张单据
                if (!lastSupCode.equals(curSupCode) || !lastPurFrontDay.equals(purFrontDay) || !lastTB.equals(isDB ? TBType.DB.name() : TBType.DA.name())) {
                    //先把之前的采购单保存到数据库（如果有的话）
                    if (store != null)
                        store.save();
                    //新增一张采购单头
                    store = SpringBean.get(DaStore.class);
                    store.setSession(this.getSession());
                    // With no reusable order, a new number is generated and the header is filled
                    // by CreatePur, then adjusted here.
                    if (Utils.isEmpty(daNo)) {
                        String newTBNo = BuildTBNo.CreateOfTB(this, isDB ? TBType.DB : TBType.DA);
                        store.open(newTBNo);
                        MysqlQuery cdsTranH = store.getQuery(0);
                        pur.appendPurH(cdsTranH, newTBNo, curSupCode, manageNo, whCode);
                        cdsTranH.edit();
                        // Receive date is the header date plus PurFrontDay_ days, e.g. TBDate_
                        // plus 5; Integer.parseInt throws if PurFrontDay_ is not an integer
                        // string.
                        Datetime receiveDate = cdsTranH.getFastDate("TBDate_").inc(Datetime.DateType.Day, Integer.parseInt(purFrontDay));
                        cdsTranH.setValue("ReceiveDate_", receiveDate.getDate());
                        //客制化逻辑
                        if ("214007".equals(this.getCorpNo())) {
                            cdsTranH.setValue("WHCode_", cwCode);
                        }
                        cdsTranH.setValue("Currency_", currency);
                        cdsTranH.setValue("ExRate_", exRate);
                        cdsTranH.setValue("MakeToDA_", true);
                        cdsTranH.setValue("MakeNo_", ordNo);
                        if (headIn.hasValue("Remark_"))
                            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
                        cdsTranH.post();
                    } else {
                        //否则加载采购单内容
                        store.open(daNo);
                        MysqlQuery cdsTranH = store.getQuery(0);
                        //如当前关联的没有生产单号，补上当前的生产单
                        if (!cdsTranH.getString("MakeNo_").contains(ordNo)) {
                            cdsTranH.edit();
                            cdsTranH.setValue("MakeNo_", cdsTranH.getString("MakeNo_") + "," + ordNo);
                            cdsTranH.post();
                        }
                    }
                }
                lastSupCode = curSupCode;
                lastPurFrontDay = purFrontDay;
                lastTB = isDB ? TBType.DB.name() : TBType.DA.name();
                //获取默认单价
                double inUP = 0;
                GetSupProductPrice price = new GetSupProductPrice(this, lastSupCode);
                price.prepare(partCode);
                if (!currency.equals(currencyRate.DefaultCurrency())) {
                    inUP = price.of(partCode)
                            .orGetCDPrice(currency, reqNum, isDB)
                            .get();
                } else {
                    inUP = price.of(partCode)
                            .orGetCDPrice(reqNum, isDB)
                            .orGetBasePrice()
                            .orElse(inUP);
                }
                // The part master's InUP_ is used as a last fallback only when the multi-currency
                // menu is off.
                if (inUP == 0 && !isOrderMenu) {
                    PartinfoEntity part = new GetPartInfo(this).lookup(partCode);
                    inUP = part != null ? part.getInUP_() : 0;
                }
                //B.开始新增单身
                UpdateManager um = new UpdateManager(this);
                um.setBookMonth(new Datetime().getYearMonth());
                um.addBook(new StockTotalBook());
                //是当前采购单编号
                String tbNo = store.getQuery(0).getString("TBNo_");
                //取当前采购单收货日期
                FastDate receiveDate = store.getQuery(0).getFastDate("ReceiveDate_");
                MysqlQuery cdsTranB = store.getQuery(1);
                Optional<StockCWListEntity> entity = EntityQuery.findOne(this, StockCWListEntity.class, cwCode);
                // The part's own storage location is used only when it is set and exists in
                // StockCWList; otherwise the chosen warehouse is used.
                if (!"".equals(cwCode) && !entity.isEmpty())
                    pur.appendPurB(cdsTranB, um, tbNo, partCode, reqNum, inUP, false, receiveDate, "", cwCode, "", 0, true);
                else
                    pur.appendPurB(cdsTranB, um, tbNo, partCode, reqNum, inUP, false, receiveDate, "", whCode, "", 0, true);

                if (getMKRemark) {
                    cdsTranB.edit();
                    cdsTranB.setValue("Remark_", getMKRemark(cdsOrdB, partCode));
                    cdsTranB.post();
                }
                //回填销售订单数量至采购单身备注中
                if (CustomerList.CustomerWeiPaiList().contains(this.getCorpNo())) {
                    double ordNum = cdsList.getDouble("OrdNum_");
                    String class1 = cdsList.getString("Class1_");
                    String class2 = cdsList.getString("Class2_");
                    if (ordNum > 0 && Lang.as("原材料").equals(class1) && Lang.as("套件").equals(class2)) {
                        cdsTranB.edit();
                        String remark = "";
                        if (cdsTranB.current().hasValue("Remark_"))
                            remark = String.format(Lang.as("%s，含销售订单数量%s个"), cdsTranB.getString("Remark_"), ordNum);
                        else
                            remark = String.format(Lang.as("含销售订单数量%s个"), ordNum);
                        cdsTranB.setValue("Remark_", remark);
                        cdsTranB.post();
                    }
                }
                //启用多单位报价时会更新原币单价及原币金额
                if (multiQuote) {
                    cdsTranB.edit();
                    if (!currency.equals(currencyRate.DefaultCurrency())) {
                        cdsTranB.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(currency, reqNum, cdsTranB.getString("Unit1_"), isDB)
                                .orElse(inUP * cdsTranB.getDouble("Rate1_")));
                        cdsTranB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_")));
                    } else {
                        cdsTranB.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCDPrice(reqNum, cdsTranB.getString("Unit1_"), isDB)
                                .orElse(inUP * cdsTranB.getDouble("Rate1_")));
                        cdsTranB.setValue("BoxOriAmount_", Utils.roundTo(cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_"), -2));
                    }
                    cdsTranB.post();
                }
                um.execute();
                // Several lines share one order number, so each TBNo_ is reported once.
                if (!dataOut.locate("TBNo_", tbNo)) {
                    dataOut.append();
                    dataOut.setValue("TBNo_", tbNo);
                }
            }

            // Returns before commit, so nothing is persisted and the lock is released when the
            // resources close.
            if (dataOut.size() == 0 && items.size() == 0) {
                if ("222019".equals(this.getCorpNo()))
                    return fail(Lang.as("没有可供生成的采购或者委外采购单内容！"));
                return fail(Lang.as("没有可供生成的采购单内容！"));
            }
            // Saves the last open purchase order; earlier ones were saved when the header changed.
            if (dataOut.size() > 0)
                store.save();

            if (items.size() > 0) {
                //依据拆单零件生成生产订单
                DataSet newData = new DataSet();
                String lastPurDay = "";// 最后一个收货日期
                String lastPartDept = ""; // 最后生产部门
                // Default department for MK orders, used when a collected part has no DeptCode_.
                DataRow tbOptions = AdminServices.TAppTBOptions.DeptDefault.callLocal(this, DataRow.of(
                        "TB_", TBType.MK.name(),
                        "TBName_", Lang.as("生产订单")
                )).getHeadOutElseThrow();

                // For corp 184022, every collected part becomes its own production order, using
                // the input head's department.
                if ("184022".equals(this.getCorpNo())) {
                    items.first();
                    while (items.fetch()) {
                        // 商品编号
                        String partCode = items.getString("PartCode_");
                        // 请购数量
                        double num = items.getDouble("ReqNum_");
                        // 收货日期
                        String purFrontDay = items.getString("PurFrontDay_");
                        if (!newData.eof())
                            newData.clear();
                        newData.head().setValue("PurFrontDay_", purFrontDay);
                        newData.append();
                        newData.setValue("PartCode_", partCode);
                        newData.setValue("ReqNum_", num);
                        // 写入生产单号
                        dataOut.append();
                        dataOut.setValue("TBNo_", createMK(newData, manageNo, deptCode, ordNo, cusCode));
                    }
                } else {
                    // Sorting by department lets consecutive parts with the same department and
                    // lead days share one production order.
                    items.setSort(new String[]{"DeptCode_"});
                    items.first();
                    while (items.fetch()) {
                        String supCode = items.getString("SupCode_");
                        // 商品编号
                        String partCode = items.getString("PartCode_");
                        // 请购数量
                        double num = items.getDouble("ReqNum_");
                        // 收货日期
                        String purFrontDay = items.getString("PurFrontDay_");
                        // 生产部门
                        String partDept = items.getString("DeptCode_");
                        // 164003 客制化：按收货日期拆分生产单
                        if ("164003".equals(this.getCorpNo())) {
                            //当收货日期发生改变时，新开一张生产单
                            if (!lastPurDay.equals(purFrontDay)) {
                                if (!newData.eof()) {
                                    dataOut.append();
                                    dataOut.setValue("TBNo_", createMK(newData, manageNo, deptCode, ordNo, cusCode));
                                    newData.clear();
                                }
                                newData.head().setValue("PurFrontDay_", purFrontDay);
                            }
                        } else {
                            //为空时，自动为生产部门赋值一个默认值
                            if ("".equals(partDept))
                                partDept = tbOptions.getString("DeptCode_");
                            //当生产部门发生改变时，新开一张生产单
                            boolean depute = this.getSupDepute(supCode);
                            if (depute) {
                                partDept = supCode;
                            }
                            if ("".equals(partDept)) {
                                throw new RuntimeException(String.format(Lang.as("商品编号 %s 没有找到可生成生产订单的部门，作业停止！"), partCode));
                            }
                            // Flushes the collected group before starting a new one; for other
                            // corps, createMK reads the department from newData's head, which
                            // still holds the previous group's value.
                            if (!lastPartDept.equals(partDept) || !lastPurDay.equals(purFrontDay)) {
                                if (!newData.eof()) {
                                    dataOut.append();
                                    dataOut.setValue("TBNo_", createMK(newData, manageNo, partDept, ordNo, cusCode));
                                    newData.clear();
                                }
                                newData.head().setValue("DeptCode_", partDept);
                                newData.head().setValue("PurFrontDay_", purFrontDay);
                            }

                        }
                        //保存上一单的产生日期及部门
                        lastPurDay = purFrontDay;
                        lastPartDept = partDept;
                        //单身内容新增至newData
                        newData.append();
                        newData.setValue("PartCode_", partCode);
                        newData.setValue("ReqNum_", num);
                    }
                    //写入newData中剩余的单据内容
                    if (!newData.eof()) {
                        dataOut.append();
                        dataOut.setValue("TBNo_", createMK(newData, manageNo, deptCode, ordNo, cusCode));
                        newData.clear();
                    }
                }
            }
            // Runs inside the same transaction, so the line status and the new orders are
            // committed together.
            updateMakelistB(ordNo, dataIn);
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Collects the sales order remark of every final BOM child of partCode that also appears in
     * OrdB, each followed by "；", e.g. "red；boxed；"; returns an empty string when nothing matches.
     */
    private String getMKRemark(MysqlQuery cdsOrdB, String partCode) {
        StringBuilder result = new StringBuilder();
        MysqlQuery dsBOM = new MysqlQuery(this);
        dsBOM.add("select b.PartCode_ from %s b", "BOMB");
        dsBOM.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        dsBOM.add("where b.CorpNo_='%s' and l1.PartCode_='%s' and b.Final_=1", getCorpNo(), partCode);
        dsBOM.open();

        while (dsBOM.fetch()) {
            if (cdsOrdB.locate("PartCode_", dsBOM.getString("PartCode_"))) {
                result.append(cdsOrdB.getString("Remark_")).append("；");
            }
        }

        return result.toString();
    }

    /**
     * An empty code means "not outsourced"; a code not found in supinfo stops the run with an
     * exception.
     */
    private boolean getSupDepute(String supCode) {
        if ("".equals(supCode)) {
            return false;
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "supinfo");
        ds.add("where CorpNo_='%s' and Code_='%s' ", getCorpNo(), supCode);
        ds.open();
        if (ds.eof())
            throw new RuntimeException(String.format(Lang.as("供应商代码 %s 不存在！"), supCode));
        return ds.getBoolean("Depute_");
    }

    /**
     * Finds the newest draft purchase order (Status_ 0, not final) for this supplier and
     * management number, limited to today for corp 222019 and to the current user when the
     * OEM_214021 plugin is on; returns "" when none exists.
     */
    public String getExistsPurNo(String supCode, String manageNo) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        if ("222019".equals(this.getCorpNo()))
            f.byField("TBDate_", new FastDate());
        f.byField("SupCode_", supCode);
        f.byField("ManageNo_", manageNo);
        f.byField("Status_", 0);
        f.byField("Final_", false);
        // 客制化逻辑：仅查找当前用户创建的采购单
        if (PluginFactory.enabled(this, CustomerList.OEM_214021.class))
            f.byField("AppUser_", this.getUserCode());
        if (ordToPurFinal) {
            f.byParam(String.format("not exists(select TBNo_ from %s where CorpNo_='%s' and h.TBNo_=TBNo_ and Approval_=0)",
                    "PurB", this.getCorpNo()));
        }
        f.setMaximum(1);
        f.add("select TBNo_ from %s h", "PurH");
        f.setOrderText("order by TBDate_ desc");
        f.open();
        return !f.dataSet().eof() ? f.dataSet().getString("TBNo_") : "";
    }

    /**
     * Corp and user are read from the session on each call.
     */
    @Override
    public String getCorpNo() {
        return this.getSession().getCorpNo();
    }

    @Override
    public String getUserCode() {
        return this.getSession().getUserCode();
    }

    public String getUserName() {
        return this.getSession().getUserName();
    }

    public Object getProperty(String key) {
        return this.getSession().getProperty(key);
    }

    /**
     * Requires OrdH and MakeListB rows for ordNo, and throws DataValidateException otherwise.
     */
    private void updateMakelistB(String ordNo, DataSet dataIn) throws DataValidateException {
        BuildQuery fOrdH = new BuildQuery(this);
        //读取生产订单
        fOrdH.byField("CorpNo_", this.getCorpNo());
        fOrdH.byField("TBNo_", ordNo);
        fOrdH.add("select * from %s", "OrdH");
        MysqlQuery cdsOrdH = fOrdH.open();
        DataValidateException.stopRun(String.format(Lang.as("没有找到生产订单：%s"), ordNo), cdsOrdH.eof());
        //更新零件结存
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("OrdNo_", ordNo);
        f.add("select * from %s", "MakeListB");
        final MysqlQuery cdsList = f.open();
        if (f.dataSet().eof()) {
            throw new DataValidateException(Lang.as("请先保存在进行审核/取消"));
        }
        BatchScript bs = new BatchScript(this);
        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            if (cdsList.locate("PartCode_", partCode)) {
                // Writes the net dull stock to PartStock only when it is non-zero, e.g. DullAdd_
                // 10 and DullDel_ 4 set DullStock_ to 6.
                if ((cdsList.getDouble("DullAdd_") - cdsList.getDouble("DullDel_")) != 0) {
                    bs.clean();
                    bs.add("update %s set DullStock_=%f where CorpNo_='%s' and Code_='%s'",
                            "PartStock",
                            cdsList.getDouble("DullAdd_") - cdsList.getDouble("DullDel_"), this.getCorpNo(),
                            cdsList.getString("PartCode_"));
                    bs.exec();
                }
                // Marks every MakeListB row of this order and part as transferred and final,
                // including rows skipped above for zero quantity.
                EntityMany.open(this, Makelistb.class,
                        (Consumer<SqlWhere>) where -> where.eq("OrdNo_", ordNo).eq("PartCode_", partCode))
                        .updateAll(item -> {
                    item.setPurStatus_(Makelistb.PurStatusEnum.已转采购);
                    item.setFinal_(true);
                });
            }
        }
        //重新读取数据库
        String sqlText = cdsList.sqlText();
        cdsList.clear();
        cdsList.attach(sqlText);

        // ToDA_ is 0 if any line is untransferred, else 1 if any is transferred, else 2; statuses
        // 1,2,2 give 1.
        CountRecord count = new CountRecord(cdsList).run(rs -> rs.getString("PurStatus_"));
        cdsOrdH.edit();
        if (count.getCount("0") > 0)//仍有未转采购的零件
            cdsOrdH.setValue("ToDA_", 0);
        else if (count.getCount("1") > 0)//有零件已转采购
            cdsOrdH.setValue("ToDA_", 1);
        else
            cdsOrdH.setValue("ToDA_", 2);//全部是不需要采购的零件
        cdsOrdH.post();
    }

    /**
     * Builds the header and body in one DataSet, then creates the order through TAppTranOD_append
     * and returns its new TBNo_. The deptCode argument is used only for corps 164003 and 184022;
     * other corps take the department from items' head.
     */
    public String createMK(DataSet items, String manageNo, String deptCode, String ordNo, String cusCode) throws DataException {
        DataSet dataIn = new DataSet();
        if (!"164003".equals(this.getCorpNo()) && !"184022".equals(this.getCorpNo()))
            this.createMKH(dataIn, manageNo, items.head().getString("DeptCode_"), items.head().getInt("PurFrontDay_"),
                    ordNo, cusCode);
        else
            this.createMKH(dataIn, manageNo, deptCode, items.head().getInt("PurFrontDay_"),
                    ordNo, cusCode);
        this.createMKB(dataIn, items);
        return TradeServices.TAppTranOD_append.execute.callLocal(this, dataIn).getHeadOutElseThrow().getString("TBNo_");
    }

    /**
     * OutDate_ is today plus purFrontDay days, e.g. 7 gives a week from now; currency, rate, tax
     * and status are fixed values.
     */
    private void createMKH(DataSet dataIn, String manageNo, String deptCode, int purFrontDay, String ordNo, String cusCode) throws CusNotFindException {
        String whCode = DefaultCWCode.getString(this);
        DataRow head = dataIn.head();
        head.setValue("CusCode_", cusCode);
        head.setValue("RecCode_", cusCode);
        //OutDate_：取当前系统时间+生产提前天数(即：PurFrontDay_)
        head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, purFrontDay).getDate());
        head.setValue("DeptCode_", deptCode);
        head.setValue("SalesCode_", this.getUserCode());
        head.setValue("SellsName_", this.getSession().getUserName());
        head.setValue("ID_", Utils.newGuid());
        head.setValue("TB_", TBType.MK.name());
        head.setValue("WHCode_", whCode);
        head.setValue("PayType_", 1);
        head.setValue("ExRate_", 1);
        head.setValue("Tax_", 0);
        head.setValue("Status_", 0);
        head.setValue("TBDate_", new FastDate());
        head.setValue("Currency_", "CNY");
        head.setValue("Final_", false);
        head.setValue("ManageNo_", manageNo);
        head.setValue("MakeToMK_", true);
        head.setValue("MakeNo_", ordNo);
    }

    /**
     * Adds one body row per part found in PartInfo with Used_ below 2; parts not found are
     * dropped. A repeated PartCode_ in items keeps only its last ReqNum_.
     */
    private void createMKB(DataSet dataIn, DataSet items) throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        Map<String, Double> partCodes = new HashMap<>();
        while (items.fetch()) {
            partCodes.put(items.getString("PartCode_"), items.getDouble("ReqNum_"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byRange("pi.Code_", partCodes.keySet().toArray(new String[0]));
        f.byParam("pi.Used_<2");
        /* 商品列表 */
        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_,"); // 品牌、分类
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,"); // 品名、规格
        f.add("pi.ListUP_,pi.SupCode_,pi.CWCode_,");
        f.add("pi.UPControl_,pi.Used_,pi.BoxCode_,pi.BoxNum_,pi.AllowDiscount_ "); // 停用标识、原币单价
        f.add("from %s pi", "PartInfo");
        // 以gbk做中文排序
        f.setOrderText("order by convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        final DataSet ds = f.open();

        final String[] sourceFields = {"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_"};
        final String[] targetFields = {"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_"};
        String tbNo = dataIn.head().getString("TBNo_");
        ds.first();
        while (ds.fetch()) {
            dataIn.append();
            dataIn.copyRecord(ds.current(), sourceFields, targetFields);
            dataIn.setValue("MakeNum_", partCodes.get(ds.getString("Code_")));
            dataIn.setValue("SpareNum_", 0);
            dataIn.setValue("Discount_", 1);
            dataIn.setValue("OriAmount_", 0);
            dataIn.setValue("InNum_", 0);
            // Line number is the row's position, 1, 2, 3 in insertion order.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("Final_", false);
            dataIn.setValue("IsFree_", false);
            // The line delivery date is the header's TBDate_ plus 3 days.
            dataIn.setValue("OutDate_", dataIn.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
            dataIn.setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), ds.getString("Code_")));
            dataIn.setValue("OriUP_", 0);
            dataIn.setValue("GoodUP_", 0);
            String cwCode = ds.getString("CWCode_");
            Optional<StockCWListEntity> entity = EntityQuery.findOne(this, StockCWListEntity.class, cwCode);
            // Uses the part's storage location if it is valid, otherwise the header warehouse from
            // createMKH.
            if (!"".equals(cwCode) && !entity.isEmpty()) {
                dataIn.setValue("CWCode_", cwCode);
            } else
                dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
        }
    }

}
