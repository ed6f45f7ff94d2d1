/*
 * Saves wholesale sales bills of type BC. append() inserts a new header into TranB1H and its lines
 * into TranB1B. modify() rewrites an unconfirmed bill under a per-bill lock. Both first run the
 * shared validators (customer, collecting company, discounts, box multiples, line count), then
 * work in one transaction: write the header, write each request row through appendBody or saveBody
 * while queuing stock and order quantity changes on an UpdateManager, refresh order prepare
 * numbers, and total the lines back onto the header. ready() must run first, because it loads the
 * option flags, warehouse mode, user code and customer cache that the other methods read; modify()
 * also reverses old quantities, renumbers lines, tidies security, inspection and barcode records,
 * and pushes logistics changes to linked online purchase bills in MongoDB with a message to the
 * buyer.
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
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.ord.entity.Tranbarcode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.CusQuotationGrade;
import site.diteng.common.admin.services.options.corp.EnableNotODToBC;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.admin.services.options.user.AllowBCMaxDiscount;
import site.diteng.common.admin.services.options.user.AllowMaxDiscountPrice;
import site.diteng.common.admin.services.options.user.SetTBSortAgain;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.admin.utils.TStringList;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.BusinessOrderRecordEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.entity.Partbarcode;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockDetailBook;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.LotNoDetailEntity;
import site.diteng.common.stock.entity.TWHControl;

/**
 * Prototype scope makes Spring build a fresh instance for each request, which matters because each
 * save keeps per-call state in the fields below, filled by ready().
 */
@Component
@Scope("prototype")
public class TranBCSave extends CustomService {
    /**
     * Warehouse control mode; whcBody means each line carries its own CWCode_, which is then
     * checked line by line.
     */
    private TWHControl whs;
    /**
     * Request data set: the head holds the bill header and the rows hold the lines. Several
     * methods move its cursor, so each loop calls first() before fetch().
     */
    private DataSet dataIn;
    private boolean allowBCCouponInput;
    /**
     * Cap on the summed {03} coupon amounts. The value -1, which is also the fallback when the
     * option is not numeric, turns the check in validateDiscount off.
     */
    private double allowMaxDiscountPrice;
    /**
     * When false, appendBody and saveBody reject any non-virtual line that has no order number.
     */
    private boolean enableNotODToBC;
    private String userCode;
    /**
     * Falls back to 0 when the option is not numeric, and 0 skips the matching check in
     * validateDiscount.
     */
    private double allowBCMaxDiscount; // 业务员允许最大销售折扣率
    /**
     * True when the FrmCurrencyRate menu is enabled. Amounts are then formatted per bill currency,
     * and the header default-currency total is converted with ExRate_.
     */
    private boolean isOrderCurrency;
    /**
     * Enables repricing of lines without an order number from the customer's quotation grades.
     */
    private boolean allowCusQuotationGrade;
    /**
     * Customer cache shared by append, modify and validateDiscount for CusInfoEntity lookups by
     * code.
     */
    private BatchCache<CusInfoEntity> cusBatch;

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Must run before append() or modify(). It binds this service to the owner's session and reads
     * each option once, so later checks read fields instead of querying again.
     */
    public void ready(CustomService owner) {
        super.init(owner, true);
        dataIn = this.dataIn();
        allowBCCouponInput = AllowBCCouponInput.isOn(this);
        // Example: an option value of "200" gives 200.0, while a value that cannot be parsed gives
        // -1.
        allowMaxDiscountPrice = Utils.strToDoubleDef(
                Application.getBean(AllowMaxDiscountPrice.class).getValue(this), -1);
        allowBCMaxDiscount = Utils.strToDoubleDef(
                Application.getBean(AllowBCMaxDiscount.class).getValue(this), 0);
        enableNotODToBC = EnableNotODToBC.isOn(this);
        isOrderCurrency = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        allowCusQuotationGrade = CusQuotationGrade.isOn(this);
        whs = TWHControl.getWHControl(this);
        // Used in the history text written by saveHead and for the single-user exemption in
        // validateDiscount.
        userCode = getUserCode();

        cusBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
    }

    /**
     * Creates a new bill and returns true, or throws. Validation runs before the transaction
     * opens. Inside it the header is inserted first, because the lines read the header's date,
     * currency and warehouse.
     */
    public boolean append() throws DataException {
        // 获取第一个dataSet
        DataRow head = this.dataIn().head();
        // A bill flagged as final may not be created through this path.
        if (head.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
        }

        // 检查客户代码是否存在
        validateCusCode(head.getString("CusCode_"));

        // 检查代收企业的信息
        validateFastCorpNo(head.getString("FastCorpNo_"));

        // 检查是否存在不规范的折扣率输入
        validateDiscount();

        // 检查按包装量倍数销售的商品数量
        validateBoxSales(this, dataIn);

        // 检查仓别信息
        TWHControl whs = TWHControl.getWHControl(this);
        // getHeadWH picks the header warehouse according to the control mode, and an empty result
        // stops the save.
        String whCode = whs.getHeadWH(head);
        if ("".equals(whCode)) {
            throw new DataValidateException(Lang.as("仓别不允许为空"));
        }

        MysqlQuery cdsTranH;
        MysqlQuery cdsTranB;

        // 设置单身上限记录
        int maxRecord = head.hasValue("MaxBodySize_") ? head.getInt("MaxBodySize_") : 500;
        // Example: with no MaxBodySize_ in the head the limit is 500, so 501 lines throw before
        // anything is written.
        DataValidateException.stopRun(
                String.format(Lang.as("单身记录超过%s笔，不允许保存，请您分多张单据保存！"), maxRecord),
                dataIn.size() > maxRecord);

        // Everything up to tx.commit() shares one transaction, and any exception leaves the block
        // without committing.
        try (Transaction tx = new Transaction(this)) {
            // 主从关联主键
            String tbNo = head.getString("TBNo_");
            // An empty TBNo_ asks BuildTBNo for a new BC number; a supplied number is used as is.
            if ("".equals(tbNo))
                tbNo = BuildTBNo.CreateOfTB(this, TBType.BC);

            // 单头（tranh）
            cdsTranH = new MysqlQuery(this);
            cdsTranH.setMaximum(0);
            cdsTranH.add("select * from %s ", "TranB1H");
            cdsTranH.open();

            // 保存单头的数值
            this.appendHead(head, whCode, tbNo, cdsTranH);

            // 单身（tranb）
            cdsTranB = new MysqlQuery(this);
            cdsTranB.setMaximum(0);
            cdsTranB.add("select * from %s ", "TranB1B");
            cdsTranB.open();

            // 建立数据变动控制类
            UpdateManager um = new UpdateManager(this);
            // Stock books are posted by month, taken from the header date that appendHead just
            // wrote: the request date, or today when none was given.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            // The detail book checks warehouse access only when the corp configuration enables it.
            um.addBook(new StockDetailBook()
                    .setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
            // Collects the order numbers whose prepare status must be refreshed after all lines
            // are written.
            TStringList ordNoList = new TStringList();
            TVirtualProduct vp = new TVirtualProduct(); // 建立产品类对象
            // 获取客户的特殊信息
            String cusCode = head.getString("CusCode_");
            CusInfoEntity cusInfoEntity = this.cusBatch.get(cusCode).get();
            if (cusInfoEntity == null)
                throw new CusNotFindException(cusCode);
            // Quotes are looked up for the customer first and then for its common customer. A
            // customer without a common code is used for both lookups.
            String commonCusCode = cusInfoEntity.getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode))
                commonCusCode = cusCode;
            // 先查询指定客户报价再查询通用客户报价
            GetCusProductPrice price = new GetCusProductPrice(this,
                    cusCode, commonCusCode);
            // Registers with price.prepare only the parts the loop below will reprice: rows with
            // no order number, when currency mode is off and quotation grades are on.
            dataIn.forEach(row -> {
                // 无订单号、非原币外币且启用客户报价等级时，预先准备询价
                if ("".equals(row.getString("OrdNo_")) && !isOrderCurrency
                        && allowCusQuotationGrade) {
                    price.prepare(row.getString("PartCode_"));
                }
            });

            // 单头仓别是否为云仓
            boolean isCsmCW = DitengCommon.checkCwCodeRepair(this, whCode);

            // 单身
            double toriAmount = 0;
            double boxOriAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                // 根据报价等级填充单价和金额
                if ("".equals(dataIn.getString("OrdNo_")) && !isOrderCurrency
                        && allowCusQuotationGrade) {
                    // 依次取指定客户数量报价、通用客户数量报价、最近售价、基准价，都没有时沿用传入的单价
                    String partCode = dataIn.getString("PartCode_");
                    // Example: with no customer quote for quantity 10 but a common-customer quote
                    // of 8, oriUP becomes 8. With no price from any step, the request's OriUP_
                    // stays.
                    double oriUP = price.of(partCode).orGetCCPrice(dataIn.getDouble("Num_"))
                            .orGetCommonCCPrice(dataIn.getDouble("Num_")).orGetLastPrice()
                            .orGetBasePrice().orElse(dataIn.getDouble("OriUP_"));
                    double goodUP = dataIn.getDouble("GoodUP_");
                    dataIn.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                    // 根据新单价与标准单价重新计算折扣
                    if (oriUP != 0 && goodUP != 0) {
                        // Example: oriUP 8 and GoodUP_ 10 give Discount_ "0.8". When either value
                        // is 0 there is no meaningful ratio, so the discount falls back to 1.
                        dataIn.setValue("Discount_", Utils.formatFloat("0.##", (oriUP / goodUP)));
                    } else {
                        dataIn.setValue("Discount_", 1);
                    }
                    // 赠品金额为0，否则金额=数量*单价
                    dataIn.setValue("OriAmount_",
                            dataIn.getDouble("SpareNum_") > 0 ? 0 : dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                }

                // 新增商品写入日志
                TBChangeLog obj = new TBChangeLog();
                // One change-log entry per new line, recording the quantity going from 0 to Num_,
                // keyed by the request's It_.
                obj.setTb(TBType.BC.name());
                obj.setTbNo(tbNo);
                obj.setIt(dataIn.getInt("It_"));
                obj.setLog(Lang.as("销售单新增商品") + "`" + dataIn.getString("PartCode_"));
                obj.setField("Num_");
                obj.setFieldName(Lang.as("销售数量"));
                obj.setOldValue(String.valueOf(0));
                obj.setNewValue(String.valueOf(dataIn.getDouble("Num_")));
                obj.save(this);

                // In whcBody mode each line uses its own warehouse; otherwise every line takes the
                // header warehouse.
                if (whs == TWHControl.whcBody) {
                    String str = dataIn.getString("CWCode_").trim();
                    if ("".equals(str)) {
                        throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                    }
                    // Cloud warehouses cannot be mixed: if the header or the line warehouse is a
                    // cloud one, both must be the same code. Example: a cloud header W1 with line
                    // W2 stops the save, while two different local warehouses pass.
                    if ((isCsmCW || DitengCommon.checkCwCodeRepair(this, str))
                            && !whCode.equals(str)) {
                        throw new DataValidateException(String
                                .format(Lang.as("单身序%s与单头仓别不一致，无法保存！"), dataIn.recNo()));
                    }
                    // appendBody leaves cdsTranB positioned on the new line, which the totals
                    // below read.
                    this.appendBody(um, str, tbNo, cdsTranB, cdsTranH, vp);
                } else {
                    this.appendBody(um, whCode, tbNo, cdsTranB, cdsTranH, vp);
                }

                // 计算总金额
                toriAmount += cdsTranB.getDouble("OriAmount_");
                // Amounts are read back from the stored line, so they include any currency
                // formatting appendBody applied.
                boxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
                // 产生了出货，那么立即要更新 ordh 中 PrepareNum_
                if (!"".equals(cdsTranB.getString("OrdNo_"))) {
                    // Each line taken from an order updates that order line's prepare number at
                    // once, and its order number is kept for the status refresh below.
                    ordNoList.add(cdsTranB.getString("OrdNo_"));
                    UpdateOrd.updatePrepareNum(this, cdsTranB.getString("OrdNo_"),
                            cdsTranB.getInt("OrdIt_"));
                }
            }

            // 如果销售单从订单产生，则更新订单的备货状态
            if (ordNoList.count() > 0)
                UpdateOrd.updatePrepareStatus(this, ordNoList);

            // Posts all queued stock and order quantity changes in one step, after every line has
            // passed its checks.
            um.execute();

            // Header totals are written only now because they depend on every line.
            cdsTranH.edit();
            if (!isOrderCurrency) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                // Example: lines totalling 100 with ExRate_ 7 give Amount_ 100 in the bill
                // currency and TOriAmount_ 700 in the default currency, each formatted by that
                // currency's rules.
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this,
                        cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this,
                        currencyRate.getDefaultCurrency(this),
                        toriAmount * cdsTranH.getDouble("ExRate_")));
            }
            // Tax is extracted from a tax-inclusive total: TOriAmount_ 113 with TaxRate_ 0.13
            // gives 113 / 1.13 × 0.13 = 13, formatted to at most two decimals. This replaces the 0
            // that appendHead stored.
            String tax = Utils.formatFloat("0.##", (cdsTranH.getDouble("TOriAmount_")
                    / (1 + cdsTranH.getDouble("TaxRate_")) * cdsTranH.getDouble("TaxRate_")));
            // 生成销售单的时候，直接测算税额
            cdsTranH.setValue("Tax_", tax);
            cdsTranH.setValue("BoxAmount_", boxOriAmount);
            cdsTranH.post();

            // The caller receives the stored header and all appended lines, including the
            // generated TBNo_ and It_ values.
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }

    /**
     * Checks the collecting company only when one is given. It must exist in the customer cache
     * and have sales mode 0, the same rule validateCusCode applies to the customer.
     */
    private void validateFastCorpNo(String fastCorpNo) throws DataValidateException, CusNotFindException {
        // 对代收企业的数据进行检查
        if (!"".equals(fastCorpNo)) {
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity cie = cl.get(fastCorpNo)
                    .orElseThrow(() -> new CusNotFindException(fastCorpNo));
            if (cie.getSalesMode_() != 0) {
                // The message names the company by its short name when the cache has it, and by
                // its code otherwise.
                throw new DataValidateException(String.format(
                        Lang.as("代收企业 %s 为零售流程，请您选择批发流程的代收企业！"),
                        cl.getOrDefault(CusInfoEntity::getShortName_, fastCorpNo)));
            }
        }
    }

    /**
     * Rewrites an existing bill in place; the request carries the complete line list. Stored lines
     * whose It_ is missing are deleted, matching lines are updated and new ones appended. Every
     * stored quantity is first reversed on the stock books and every requested quantity posted
     * again, so the books receive only the net change.
     */
    public boolean modify() throws DataException {
        // 获取第一个dataSet
        DataRow head = this.dataIn().head();

        String tbNo = head.getString("TBNo_");
        TWHControl whs = TWHControl.getWHControl(this);
        String whCode = whs == TWHControl.whcNone ? Lang.as("仓库") : head.getString("WHCode_");
        if (null == whCode || "".equals(whCode)) {
            throw new DataValidateException(Lang.as("仓别不允许为空"));
        }
        if (head.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
        }
        // A bill cannot name its own customer as the collecting company.
        if (head.getString("FastCorpNo_").equals(head.getString("CusCode_"))) {
            throw new DataValidateException(Lang.as("代收企业不能与客户代码相同"));
        }
        // For one corp number only, a bill date later than today is rejected.
        if ("161017".equals(this.getCorpNo()) && new Datetime()
                .subtract(Datetime.DateType.Day, head.getDatetime("TBDate_")) < 0) {
            throw new DataValidateException(Lang.as("单据日期不允许大于当天，保存失败"));
        }
        if ("".equals(tbNo)) {
            throw new DataValidateException(Lang.as("单据编号不允许为空！"));
        }

        // 检查客户代码是否存在
        validateCusCode(head.getString("CusCode_"));

        // 检查代收企业的信息
        validateFastCorpNo(head.getString("FastCorpNo_"));

        // 检查销售价格是否存在不规范的地方，如某些商品的折扣率存在明显错误
        validateDiscount();

        // 检查按包装量倍数销售的商品数量
        validateBoxSales(this, dataIn);

        // 检查单身序号是否重复
        List<Integer> args = new ArrayList<>();
        // Example: request It_ values 1, 2, 2 stop at the second 2, before any lock is taken or
        // any row is written.
        dataIn.first();
        while (dataIn.fetch()) {
            Integer it = dataIn.getInt("It_");
            if (args.contains(it)) {
                throw new DataValidateException(Lang.as("单据序号不允许重复：") + it);
            }
            args.add(it);
        }

        int maxRecord = head.hasValue("MaxBodySize_") ? head.getInt("MaxBodySize_") : 500;
        DataValidateException.stopRun(
                String.format(Lang.as("单身记录超过%s笔，不允许保存，请您分多张单据保存！"), maxRecord),
                dataIn.size() > maxRecord);

        // 建立数据修改锁定，并开启事务
        String key = String.join(".", this.getCorpNo(), tbNo);
        // The lock key is corp number plus bill number, so saves of the same bill wait on each
        // other while other bills proceed. Both the lock and the transaction are closed when the
        // block ends.
        try (Locker lock = new Locker(TranBCSave.class.getSimpleName(), key); Transaction tx = new Transaction(this)) {
            // If the lock is not granted, the save stops with a network error and nothing is
            // written.
            if (!lock.requestLock("advanceRollback", 5000)) {
                throw new DataValidateException("网络异常，请重新操作");
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s ", "TranB1H");
            cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
            cdsTranH.open();
            if (cdsTranH.eof()) {
                throw new DataQueryException(String.format(Lang.as("传入之销售单号 %s 不存在！"), tbNo));
            }
            // A bill with Status_ 1 is confirmed and can no longer be changed.
            if (cdsTranH.getInt("Status_") == 1) {
                throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));
            }

            //保存单头的数值
            this.saveHead(head, whCode, cdsTranH);

            // For two corp numbers the header must have an address after saveHead, which may just
            // have filled it from a new receiving customer.
            if (("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo()))
                    && Utils.isEmpty(cdsTranH.getString("Address_"))) {
                throw new DataValidateException(Lang.as("收货地址为空，不允许保存，请先填写收货地址！"));
            }

            // 单身（tranb）
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s ", "TranB1B");
            cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
            cdsTranB.open();

            // 建立数据变动控制类
            UpdateManager um = new UpdateManager(this);
            // The book month comes from the header date after saveHead, so a changed TBDate_ moves
            // both the reversals and the new quantities to that month.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

            // 开通 FrmPartSecurity 菜单时，删除单身需同步更新 partsecurity、transecurity 记录
            boolean isSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
            MysqlQuery ds = null;
            MysqlQuery ds2 = null;
            if (isSecurity) {
                ds = new MysqlQuery(this);
                ds2 = new MysqlQuery(this);
            }

            TStringList ordNoList = new TStringList();
            List<Integer> deletedIts = new ArrayList<>();
            cdsTranB.first();
            while (cdsTranB.fetch()) {    // 单身中原有数据与 dataIn 的对比,不存在于dataIn的话删除
                // 冲销原有数量
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setSurNum(cdsTranB.getDouble("Num_") * -1);
                if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
                    data.setOrdNum(cdsTranB.getDouble("Num_") * -1);
                }

                // A stored It_ that is absent from the request means the line was removed.
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    String ordNo = cdsTranB.getString("OrdNo_");
                    int ordIt = cdsTranB.getInt("OrdIt_");

                    int delIt = cdsTranB.getInt("It_");
                    if (isSecurity)
                        changePartSecurity(ds, ds2, tbNo,
                                String.valueOf(delIt - deletedIts.stream().filter(x -> x < delIt).count()));
                    deletedIts.add(delIt);

                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(TBType.BC.name());
                    obj.setTbNo(tbNo);
                    obj.setIt(cdsTranB.getInt("It_"));
                    obj.setLog(Lang.as("销售单删除商品") + "`" + cdsTranB.getString("PartCode_"));
                    obj.setField("Num_");
                    obj.setFieldName(Lang.as("销售数量"));
                    // The old quantity is read before delete() removes the row.
                    obj.setOldValue(cdsTranB.getString("Num_"));
                    obj.setNewValue("0");
                    obj.save(this);
                    //删除已经没有用的数据
                    cdsTranB.delete();

                    // 把对应的备货数量返回， 最后提交前时更新备货状态
                    if (!"".equals(ordNo)) {
                        ordNoList.add(ordNo);
                        UpdateOrd.updatePrepareNum(this, ordNo, ordIt);
                    }
                }
            }

            // 获取客户的特殊信息
            String cusCode = head.getString("CusCode_");
            CusInfoEntity cusInfoEntity = this.cusBatch.get(cusCode).get();
            if (cusInfoEntity == null)
                throw new CusNotFindException(cusCode);
            String commonCusCode = cusInfoEntity.getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode))
                commonCusCode = cusCode;
            // 先查询指定客户报价再查询通用客户报价
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // Here every requested part is registered with price.prepare, while append registers
            // only the lines it will reprice.
            dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));

            // 数量有变动的单身，重新取价
            dataIn.first();
            while (dataIn.fetch()) {
                // Only lines that already exist with a different quantity are repriced; new and
                // unchanged lines keep the prices sent. The check reads the stored Num_ before
                // saveBody overwrites it, which is why this loop runs first.
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))
                        && cdsTranB.getDouble("Num_") != dataIn.getDouble("Num_")) {
                    // 根据报价等级填充单价和金额
                    if ("".equals(dataIn.getString("OrdNo_")) && !isOrderCurrency && allowCusQuotationGrade) {
                        // 依次取指定客户数量报价、通用客户数量报价、最近售价、基准价，都没有时沿用传入的单价
                        String partCode = dataIn.getString("PartCode_");
                        double oriUP = price.of(partCode).orGetCCPrice(dataIn.getDouble("Num_"))
                                .orGetCommonCCPrice(dataIn.getDouble("Num_")).orGetLastPrice()
                                .orGetBasePrice().orElse(dataIn.getDouble("OriUP_"));
                        double goodUP = dataIn.getDouble("GoodUP_");
                        dataIn.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                        // 根据新单价与标准单价重新计算折扣
                        if (oriUP != 0 && goodUP != 0) {
                            dataIn.setValue("Discount_", Utils.formatFloat("0.##", (oriUP / goodUP)));
                        } else {
                            dataIn.setValue("Discount_", 1);
                        }
                        // 赠品金额为0，否则金额=数量*单价
                        dataIn.setValue("OriAmount_",
                                dataIn.getDouble("SpareNum_") > 0 ? 0 : dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                    }
                }
            }

            // Per-save cache for getCusAddressInfo, shared by all lines; its head records which
            // customer's addresses are loaded.
            DataSet cusAddressInfo = new DataSet();
            boolean bodyIsCsm = false;
            TVirtualProduct vp = new TVirtualProduct(); //建立产品类对象
            //单身
            double toriAmount = 0;
            double boxOriAmount = 0;
            dataIn.first();
            while (dataIn.fetch()) { // 逐笔保存传入的单身
                // Lines cannot be made final through a save.
                if (dataIn.getBoolean("Final_"))
                    throw new DataValidateException(Lang.as("不允许直接生效单据内容！"));

                if (whs == TWHControl.whcBody) { //根据控制开关，来记录正确的仓别
                    String cwCode = dataIn.getString("CWCode_").trim();
                    if ("".equals(cwCode))
                        throw new DataValidateException(Lang.as("单身仓别不允许为空"));

                    //不允许在一张单里面同时包含本地和云仓备货
                    boolean checkCwCodeRepair = DitengCommon.checkCwCodeRepair(this, cwCode);
                    // The first line sets the kind, and each later line must have the same cloud
                    // or local kind. Example: a local W1 line followed by a cloud W2 line stops at
                    // the second line.
                    if (checkCwCodeRepair != bodyIsCsm && dataIn.recNo() > 1)
                        throw new DataValidateException(String.format(
                                Lang.as("不允许一张出货单，同时本地出货与云仓出货，请分成两单出货！")));
                    bodyIsCsm = checkCwCodeRepair;
                    this.saveBody(um, cwCode, cdsTranH, cdsTranB, vp, cusAddressInfo);
                } else {
                    this.saveBody(um, whCode, cdsTranH, cdsTranB, vp, cusAddressInfo);
                }

                //原币总金额
                toriAmount += cdsTranB.getDouble("OriAmount_");
                boxOriAmount += cdsTranB.getDouble("BoxOriAmount_");

                // 产生了出货，那么立即要更新 ordh 中 PrepareNum_
                if (!"".equals(cdsTranB.getString("OrdNo_"))) {
                    ordNoList.add(cdsTranB.getString("OrdNo_"));
                    UpdateOrd.updatePrepareNum(this, cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
                }
            }

            // 如果销售单从订单产生，则更新订单的备货状态
            um.execute();
            if (ordNoList.count() > 0)
                UpdateOrd.updatePrepareStatus(this, ordNoList);

            cdsTranH.edit();
            if (!isOrderCurrency) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this,
                        cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this,
                        currencyRate.getDefaultCurrency(this),
                        toriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.setValue("BoxAmount_", boxOriAmount);

            // Tax_ in cdsTranH still holds the stored value, because saveHead does not copy it.
            // When the request sends that same value the tax is recomputed from the new total;
            // otherwise the requested tax wins. Example: stored 13, requested 13, new total 226 at
            // 0.13 gives 26.
            Double taxRate = cdsTranH.getDouble("TaxRate_");
            String tax = Utils.formatFloat("0.##",
                    cdsTranH.getDouble("TOriAmount_") / (1 + taxRate) * taxRate);
            // 税额未被改动时按税率重算，否则保留传入的税额
            if (cdsTranH.getDouble("Tax_") == head.getDouble("Tax_"))
                cdsTranH.setValue("Tax_", tax);
            else
                cdsTranH.setValue("Tax_", head.getDouble("Tax_"));

            // 单身为空时，单头毛利归零
            if (cdsTranB.eof())
                cdsTranH.setValue("Profit_", 0);
            cdsTranH.post();

            // 如果对应的删除单身了，则重新对 it 编号
            setBodyReindex(cdsTranB);
            // 同步物流信息到对应的在线采购单
            setLogisticsToDE(cdsTranH, cdsTranB);

            // The output is read after renumbering, so the caller sees the new It_ values.
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }

    private void changePartSecurity(MysqlQuery ds, MysqlQuery ds2, String bcNo, String bcIt) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BCNo_='%s'", this.getCorpNo(), bcNo);
        ds.add("order by BCIt_");
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            // Matching compares the text of the line number, while the shift compares integers.
            if (bcIt.equals(ds.getString("BCIt_"))) {
                ds.setValue("BCNo_", "");
                ds.setValue("BCIt_", 0);
            } else if (ds.getInt("BCIt_") > Integer.parseInt(bcIt)) {
                ds.setValue("BCIt_", ds.getInt("BCIt_") - 1);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), bcNo);
        ds2.add("order by It_");
        ds2.open();
        while (ds2.fetch()) { // 与被删除单身序号相同的删除，序号大于它的向前移动
            if (bcIt.equals(ds2.getString("It_"))) {
                ds2.delete();
            } else if (ds2.getInt("It_") > Integer.parseInt(bcIt)) {
                ds2.edit();
                ds2.setValue("It_", ds2.getInt("It_") - 1);
                ds2.post();
            }
        }
    }

    // 将销售单的物流信息同步到对应的在线采购单（DE），并通知采购方
    public void setLogisticsToDE(MysqlQuery cdsTranH, MysqlQuery cdsTranB)
            throws DataValidateException, ServiceExecuteException {
        // 取出单身关联的订单号
        Set<String> items = new HashSet<>();
        // Distinct order numbers of the saved lines; the set keeps each order once, and empty ones
        // are skipped below.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String tbNo = cdsTranB.getString("OrdNo_");
            items.add(tbNo);
        }

        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class); // 用来获取本公司简称
        // The header's current logistics company and tracking number, as left by saveHead.
        String logistics = cdsTranH.getString("Logistics_");
        String fastMail = cdsTranH.getString("FastMail_");
        // 查找物流信息是否有所变化
        for (String tbNo : items) {
            if (tbNo == null || "".equals(tbNo)) {
                continue;
            }

            MysqlQuery cdsTmp = new MysqlQuery(this);
            // The sales order must still exist under this corp, or it is skipped.
            cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", this.getCorpNo(), tbNo);
            cdsTmp.open();
            if (cdsTmp.eof())
                continue;

            // 只处理由在线采购单（DE）产生的订单
            String cusOrdNo = cdsTmp.getString("CusOrdNo_");
            if (!cusOrdNo.startsWith(TBType.DE.name()))
                continue;

            MysqlQuery cdsDEH = new MysqlQuery(this);
            // The purchase bill is looked up in TranDEH under this corp's number, using the
            // order's CusOrdNo_.
            cdsDEH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranDEH", this.getCorpNo(), cusOrdNo);
            cdsDEH.open();
            if (cdsDEH.eof()) // 查找是否存在对应的采购单
                continue;

            // 获取变更前的物流信息
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getTranDEH());
            mongo.add("where corpNo_='%s' and tbNo_='%s'", this.getCorpNo(), cusOrdNo);
            mongo.open();

            // 物流信息为空，或与已保存的相同时跳过
            if (!("".equals(fastMail) && "".equals(logistics))
                    && !(mongo.getString("logistics_").equals(logistics) && mongo.getString("fastMail_").equals(fastMail))) {
                // 更新 mongodb 的数据
                DataSet dataLog = new DataSet(); // 用来保存物流变更日志
                // Runs only when the logistics company or tracking number is non-empty and differs
                // from the stored document. A missing document is created with corp and bill
                // number; an existing one keeps its message_ history, and one entry is added after
                // it.
                if (mongo.eof()) {
                    mongo.append();
                    mongo.setValue("corpNo_", this.getCorpNo());
                    mongo.setValue("tbNo_", cusOrdNo);
                } else {
                    // 先取出旧的变更记录，再附加新的变更记录
                    mongo.edit();
                    dataLog.appendDataSet(mongo.getChildDataSet("message_"));
                }
                mongo.setValue("logistics_", logistics);
                mongo.setValue("fastMail_", fastMail);

                dataLog.append();
                dataLog.setValue("time_", new Datetime());
                dataLog.setValue("userCode_", this.getUserCode());
                dataLog.setValue("userName_", this.getSession().getUserName());
                // The entry names this corp by its short name, telling the buyer which supplier
                // changed the logistics.
                String shortName = ourInfoList.getShortName(this.getCorpNo());
                dataLog.setValue("content_",
                        String.format(Lang.as("上游供应商 %s 变更了物流信息"), shortName));
                mongo.setChildDataSet("message_", dataLog);
                mongo.post();

                // 发送系统消息
                String userCode = cdsDEH.getString("AppUser_");
                // 如果是自己的用户，那么则取客户的管理员账号
                String cusCorpNo = cdsDEH.getString("CusCorpNo_");
                // The first six characters of AppUser_ are compared with this corp number. When
                // they match, the purchase bill was entered by a user of this corp, so the first
                // user of the buyer corp is notified instead.
                String tempCorp = userCode.substring(0, 6);
                if (tempCorp.equals(this.getCorpNo())) {
                    userCode = UserTool.getFirstUserCode(this, cusCorpNo);
                }

                // The message goes to the buyer corp. It lists the date, bill number, remark,
                // logistics company and tracking number, shows (空) for empty values, and ends with
                // a link to TFrmTranDE.modify for the bill.
                MessageQueue queue = new MessageQueue(userCode);
                queue.setCorpNo(cusCorpNo);
                String corpNo = cdsDEH.getString("CorpNo_");

                queue.setSubject(Lang.as("在线采购单【%s】物流信息有变更"), cusOrdNo);
                queue.append(Lang.as("单据日期：%s "), cdsDEH.getFastDate("TBDate_"));
                queue.append("<br />");
                queue.append(Lang.as("订货单号：%s "), cusOrdNo);
                queue.append("<br />");
                String remark = cdsDEH.getString("Remark_");
                queue.append(Lang.as("订货说明：%s"), "".equals(remark) ? Lang.as("(空)") : remark);
                queue.append("<br />");
                queue.append(Lang.as("物流公司：%s"), "".equals(logistics) ? Lang.as("(空)") : logistics);
                queue.append("<br />");
                queue.append(Lang.as("物流单号：%s"), "".equals(fastMail) ? Lang.as("(空)") : fastMail);
                queue.append("<br />");

                // 生成转跳的链接
                UrlRecord url = new UrlRecord();
                url.setName(Lang.as("点击查看"));
                url.setSite("TFrmTranDE.modify");
                url.putParam("tbNo", cusOrdNo);
                url.putParam("corpNo", corpNo);
                queue.append(String.format("%s<a href=\"%s\">%s</a>", Lang.as("订货明细："), url.getUrl(),
                        url.getName()));
                queue.send(this);
            }
        }
    }

    // 重新编排单身序号，并同步处理已删除单身的关联记录
    private void setBodyReindex(MysqlQuery cdsTranB) {
        // When this user option is on, lines are sorted by UID_ descending before renumbering, so
        // the new It_ follows that order rather than the stored one.
        boolean setTBSortAgain = SetTBSortAgain.isOn(this);
        if (setTBSortAgain) {
            // 按 UID_ 倒序重排单身
            cdsTranB.setSort(new String[]{"UID_ DESC"});
        }
        // 删除单身时，同步清理 inspection 中对应的记录
        MysqlQuery deleteIt = null;
        // deleteIts in the head is a comma-separated list of deleted line numbers, e.g. "3,5";
        // only then are the bill's inspection records loaded and cleaned.
        if (dataIn().head().hasValue("deleteIts")) {
            String tbNo = dataIn().head().getString("TBNo_");

            deleteIt = new MysqlQuery(this);
            deleteIt.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "inspection", this.getCorpNo(),
                    tbNo);
            deleteIt.open();

            if (deleteIt.eof() == false) {
                String[] its = dataIn().head().getString("deleteIts").split(",");
                for (String it : its) {
                    if (deleteIt.locate("It_", it)) {
                        String partCode = deleteIt.getString("PartCode_");
                        // 指定客户：删除单身时同时删除批号明细
                        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                                || PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                            // Removes every lot-number detail of this part on this bill, not only
                            // the deleted line's.
                            EntityMany.open(this, LotNoDetailEntity.class,
                                            (SqlWhere where) -> where.eq("PartCode_", partCode).eq("TBNo_", tbNo))
                                    .deleteAll();
                        }

                        // 还原条码绑定
                        BatchCache<Partbarcode> batch = EntityQuery.findBatch(this, Partbarcode.class);
                        // Unbinds barcodes: each Tranbarcode row of this bill whose barcode maps
                        // in Partbarcode to the deleted line's part code gets BCNo_ null. Barcodes
                        // not found in Partbarcode are left as they are.
                        EntityMany.open(this, Tranbarcode.class, (SqlWhere where) -> where.eq("BCNo_", tbNo))
                                .updateAll(item -> {
                                    Optional<Partbarcode> partOp = batch.get(item.getBarcode_());
                                    if (partOp.stream().map(Partbarcode::getPartCode_).anyMatch(partCode::equals)) {
                                        item.setBCNo_(null);
                                    }
                                });

                        // 删除 inspection 中的记录
                        deleteIt.delete();
                    }
                }
            }
        }

        // Pairs of inspection row position and new line number. They are applied after the loop so
        // that locate keeps matching old It_ values while the lines are being renumbered.
        List<int[]> moves = new ArrayList<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            // Matches an inspection row by the line's old It_ before it is overwritten.
            if (deleteIt != null && deleteIt.locate("It_", cdsTranB.getString("It_"))) {
                moves.add(new int[]{deleteIt.recNo(), cdsTranB.recNo()});
            }
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
        // moves gets entries only when deleteIt was opened, so this loop never runs with a null
        // deleteIt.
        for (int[] move : moves) {
            deleteIt.setRecNo(move[0]);
            deleteIt.edit();
            deleteIt.setValue("It_", move[1]);
            deleteIt.post();
        }
    }

    /**
     * Fills a new TranB1H row: the listed fields are copied from the request and the rest
     * defaulted. Amount fields start from the request, and append() later replaces Amount_,
     * TOriAmount_, Tax_ and BoxAmount_ with totals from the lines.
     */
    private void appendHead(DataRow headIn, String WHCode, String TBNo, MysqlQuery cdsTranH)
            throws CusNotFindException, DataValidateException {
        cdsTranH.append();
        cdsTranH.copyRecord(headIn, new String[]{"CusCode_", "SalesCode_", "ManageNo_", "Remark_", "Logistics_",
                "FreightWay_", "FastMail_", "BankName_", "Area1_", "Area2_", "Area3_", "Area4_",
                "Area5_", "Address_", "Tel_", "Contact_", "TaxRate_"});

        // A missing ID_ gets a new GUID, and a missing TBDate_ gets today.
        cdsTranH.setValue("ID_", headIn.hasValue("ID_") ? headIn.getString("ID_") : Utils.newGuid());
        cdsTranH.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getDatetime("TBDate_") : new FastDate());
        cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
        cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
        cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
        cdsTranH.setValue("PayType_", 1);
        // A supplied but blank RecCode_ makes the customer the receiver; a missing RecCode_ leaves
        // the field untouched.
        if (headIn.hasValue("RecCode_")) {
            String recCode = headIn.getString("RecCode_").trim();
            if ("".equals(recCode))
                recCode = cdsTranH.getString("CusCode_");
            cdsTranH.setValue("RecCode_", recCode);
        }
        if (headIn.hasValue("RDCode_"))
            cdsTranH.setValue("RDCode_", headIn.getString("RDCode_"));

        cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
        cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
        cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
        cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
        // Collecting company codes are stored upper-case, while validateFastCorpNo looked up the
        // value as sent.
        cdsTranH.setValue("FastCorpNo_", headIn.getString("FastCorpNo_").toUpperCase());
        cdsTranH.setValue("CorpNo_", this.getCorpNo());
        cdsTranH.setValue("TB_", TBType.BC.name());
        cdsTranH.setValue("TBNo_", TBNo);
        // A new bill starts unconfirmed, not final, not a return, with an empty BillNo_ and
        // ToBill_ set to waiting for transfer.
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("IsReturn_", false);
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.setValue("ERPID_", Utils.newGuid());
        cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));
        cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));
        cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_"));
        cdsTranH.setValue("ScanStatus_", 0);
        cdsTranH.setValue("Integral_", 0.0);
        cdsTranH.setValue("Profit_", 0.0);
        cdsTranH.setValue("Tax_", 0.0);
        cdsTranH.setValue("PayForFast_", false);
        cdsTranH.setValue("UpdateUser_",
                headIn.hasValue("UpdateUser_") ? headIn.getString("UpdateUser_") : this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("AppUser_", headIn.hasValue("AppUser_") ? headIn.getString("AppUser_") : this.getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
        cdsTranH.setValue("WHCode_", WHCode);
        cdsTranH.setValue("BillNo_", "");
        cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);

        // OrderNo_ is saved as given; when ODToBC is also present, backBusiness replaces it with
        // the linked record's order number.
        if (headIn.hasValue("OrderNo_")) {
            cdsTranH.setValue("OrderNo_", headIn.getString("OrderNo_"));

            // 选择回单所对应的商机
            if (headIn.hasValue("ODToBC")) {
                backBusiness(this, cdsTranH, headIn.getString("OrderNo_"));
            }
        }

        cdsTranH.post();
    }

    /**
     * Links this sales bill to an OD business order record. It finds the record that targets this
     * corp with orderNo as parent order number, and throws when none exists. For a record with It_
     * other than 1, it first calls TAppTranOD.checkAB on the previous It_. It then writes the
     * record's order number onto the header and this bill's TBNo_, already set by appendHead, onto
     * the record.
     */
    private void backBusiness(IHandle handle, MysqlQuery cdsTranH, String orderNo) throws DataValidateException {
        EntityOne<BusinessOrderRecordEntity> entity = EntityOne.open(handle,
                BusinessOrderRecordEntity.class, where -> {
                    where.eq("target_corp_no_", handle.getCorpNo());
                    where.eq("parent_order_no_", orderNo);
                    where.eq("tb_", TBType.OD.name());
                });
        if (entity.isEmpty()) {
            throw new DataValidateException(
                    String.format(Lang.as("业务单号 %s 单别 %s 的回单记录不存在！"),
                            orderNo, TBType.OD.name()));
        }

        // 当回单的序号不为 1 时，需要检查上一个序号的回单
        BusinessOrderRecordEntity item = entity.get();
        if (item.getIt_() != 1) {
            TAppTranOD.checkAB(handle, item.getOrder_no_(), String.valueOf(item.getIt_() - 1));
        }

        // 设置关联的订单号
        cdsTranH.setValue("OrderNo_", item.getOrder_no_());

        // 覆盖原有的销售单号
        item.setTb_no_(cdsTranH.getString("TBNo_"));
        // 如果没有客户资料则使用销售单的客户资料
        if (Utils.isEmpty(item.getCus_code_())) {
            // An empty customer on the record is filled from the bill, and the short name is added
            // only when that customer is found.
            String cusCode = cdsTranH.getString("CusCode_");
            item.setCus_code_(cusCode);
            Optional<CusInfoEntity> cus = EntityQuery.findOne(handle,
                    CusInfoEntity.class, cusCode);
            if (cus.isPresent()) {
                item.setCus_name_(cus.get().getShortName_());
            }
        }
        // The remark is cleared whenever the record is linked.
        item.setRemark_("");
        item.post();
    }

    /**
     * Updates the stored header from the request. The numeric check on TaxRate_ runs before
     * edit(), and each stopRun throws only when the field is present but not numeric.
     */
    private void saveHead(DataRow headIn, String WHCode, MysqlQuery cdsTranH)
            throws CusNotFindException, DataValidateException {

        DataValidateException.stopRun(Lang.as("【税率】只能是数值类型"),
                headIn.hasValue("TaxRate_") && Utils.isNotNumeric(headIn.getString("TaxRate_")));

        cdsTranH.edit();
        cdsTranH.copyRecord(headIn, new String[]{"CusCode_", "SalesCode_", "ManageNo_", "Remark_", "Logistics_",
                "FreightWay_", "FastMail_", "BankName_", "Area1_", "Area2_", "Area3_", "Area4_",
                "Area5_", "Address_", "Tel_", "Contact_", "RDCode_"});
        cdsTranH.setValue("FastCorpNo_", headIn.getString("FastCorpNo_").toUpperCase());
        cdsTranH.setValue("TaxRate_", headIn.getDouble("TaxRate_"));
        if (headIn.hasValue("TBDate_"))
            cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
        if (headIn.hasValue("RecCode_")) {
            String recCode = headIn.getString("RecCode_").trim();
            if ("".equals(recCode))
                recCode = cdsTranH.getString("CusCode_");
            // Only a changed receiving customer overwrites the address, contact and phone copied
            // above with values from cusinfo, and writes a one-year history entry. An unchanged
            // receiver keeps what the request sent.
            if (!recCode.equals(cdsTranH.getString("RecCode_"))) { // 收货客户有变更时，带出其地址与联系方式

                MysqlQuery cdsCus = new MysqlQuery(this);
                cdsCus.add("select * from %s where CorpNo_='%s' and Code_='%s'", "cusinfo", this.getCorpNo(), recCode);
                cdsCus.open();
                DataValidateException.stopRun(Lang.as("收货客户的客户代码不存在"), cdsCus.eof());

                cdsTranH.setValue("Address_", cdsCus.getString("Address_"));
                cdsTranH.setValue("Contact_", cdsCus.getString("Contact_"));
                String tel = cdsCus.getString("Tel1_");
                String mobile = cdsCus.getString("Mobile_");
                // Tel_ takes Tel1_ when set and Mobile_ otherwise; with both set it becomes "A/B"
                // for Tel1_ A and Mobile_ B.
                cdsTranH.setValue("Tel_", "".equals(tel) ? mobile : tel);
                if (!"".equals(tel) && !"".equals(mobile))
                    cdsTranH.setValue("Tel_", tel + "/" + mobile);

                // Uses the user code loaded in ready(), so ready() must have run first.
                String tempStr = String.format(Lang.as("%s 将销售单 %s 的收货客户变更为 %s"), userCode, headIn.getString("TBNo_"), recCode);
                HistoryLevel.Year1.append(this, tempStr);
            }
            cdsTranH.setValue("RecCode_", recCode);
        }

        cdsTranH.setValue("WHCode_", WHCode);
        if (headIn.getDouble("TOriAmount_") > Double.MAX_VALUE)
            throw new DataValidateException(Lang.as("金额过大，请检查您的输入！"));
        cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
        DataValidateException.stopRun(Lang.as("请输入正确的现金金额！"),
                headIn.hasValue("CashAmount_") && Utils.isNotNumeric(headIn.getString("CashAmount_")));
        cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
        cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));
        DataValidateException.stopRun(Lang.as("请输入正确的刷卡金额！"),
                headIn.hasValue("BankAmount_") && Utils.isNotNumeric(headIn.getString("BankAmount_")));
        cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));
        DataValidateException.stopRun(Lang.as("请输入正确的代收金额！"),
                headIn.hasValue("FastAmount_") && Utils.isNotNumeric(headIn.getString("FastAmount_")));
        cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_"));
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
    }

    /**
     * Appends one line from the current request row. It_ comes from the line's position in
     * cdsTranB, so the third appended line gets 3. After posting, the quantity is queued on um as
     * stock and, for lines without an order, as order quantity. The order-free rule is checked
     * last, inside the still open transaction.
     */
    private void appendBody(UpdateManager um, String WHCode, String TBNo, MysqlQuery cdsTranB, MysqlQuery cdsTranH,
                            TVirtualProduct vp) throws DataValidateException {
        String corpNo = this.getCorpNo();
        cdsTranB.append();
        cdsTranB.setValue("CorpNo_", corpNo);
        cdsTranB.setValue("TBNo_", TBNo);
        cdsTranB.copyRecord(this.dataIn().current(), new String[]{"PartCode_", "CusPart_", "Desc_",
                "Spec_", "Unit_", "Unit1_", "Discount_", "OriUP_", "OriAmount_", "OrdNo_",
                "OrdIt_", "Remark_", "Final_", "OldPartCode_", "ManageNo_"});
        cdsTranB.setValue("It_", cdsTranB.recNo());
        cdsTranB.setValue("SPNo_", this.dataIn().getString("SPNo_"));
        cdsTranB.setValue("Num_", this.dataIn().getDouble("Num_"));
        cdsTranB.setValue("UPControl_", this.dataIn().getInt("UPControl_"));
        cdsTranB.setValue("SpareNum_", this.dataIn().getDouble("SpareNum_"));
        cdsTranB.setValue("BoxOriUP_", this.dataIn().getDouble("BoxOriUP_"));
        cdsTranB.setValue("GoodUP_", this.dataIn().getDouble("GoodUP_"));

        // A zero conversion rate means there is no second unit: Rate1_ becomes 1 and Num1_ equals
        // Num_.
        if (this.dataIn().getDouble("Rate1_") != 0) {
            cdsTranB.setValue("Rate1_", this.dataIn().getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", this.dataIn().getDouble("Num1_"));
        } else {
            // 没有单位时，按基准单位来保存
            cdsTranB.setValue("Rate1_", 1.0);
            cdsTranB.setValue("Num1_", this.dataIn().getDouble("Num_"));
        }
        // Box amount is Num1_ × BoxOriUP_, e.g. 4 × 25 = 100, and 0 for a gift line with SpareNum_
        // above 0.
        cdsTranB.setValue("BoxOriAmount_", this.dataIn().getDouble("SpareNum_") > 0 ? 0
                : cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));

        cdsTranB.setValue("CWCode_", WHCode);
        // CurStock_ is copied only when the field exists and is not blank.
        if (dataIn().current().exists("CurStock_")) {
            if (!"".equals(this.dataIn().getString("CurStock_")))
                cdsTranB.setValue("CurStock_", this.dataIn().getDouble("CurStock_"));
        }
        cdsTranB.setValue("SalesScale_", this.dataIn().getDouble("SalesScale_"));
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
        // The OriAmount_ copied from the request is reformatted to the bill currency's precision.
        if (isOrderCurrency) {
            cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"),
                    cdsTranB.getDouble("OriAmount_")));
        }

        cdsTranB.post();

        // 登记库存与备货数量变动
        MrpNumStockData data = um.add(new MrpNumStockData());
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setPartCode(cdsTranB.getString("PartCode_"));
        data.setCwCode(cdsTranB.getString("CWCode_"));
        data.setSurNum(cdsTranB.getDouble("Num_"));
        if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_")))
            data.setOrdNum(cdsTranB.getDouble("Num_"));

        // 未启用无订单出货时，非虚拟商品必须来自订单
        if (!enableNotODToBC && !vp.IsVirtual(cdsTranB.getString("PartCode_"))
                && (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_")))) {
            throw new DataValidateException(
                    Lang.as("您未启用无订单出货模式，不允许直接添加商品，请确认！"));
        }
    }

    /**
     * Writes one request row into cdsTranB, editing the line with the same It_ or appending a new
     * one, and logs quantity changes. New lines taken from orders must match the header's
     * receiving type and address, and the header adopts them when it has none. Amounts are
     * recomputed from quantity and unit price, then the new quantity is queued on um to offset the
     * reversal made in modify().
     */
    private void saveBody(UpdateManager um, String WHCode, MysqlQuery cdsTranH, MysqlQuery cdsTranB, TVirtualProduct vp,
                          DataSet cusAddressInfo)
            throws DataException {
        DataSet dataIn = this.dataIn();
        int It = dataIn.getInt("It_");
        TBChangeLog obj = new TBChangeLog();
        obj.setTb(TBType.BC.name());
        obj.setTbNo(cdsTranH.getString("TBNo_"));
        obj.setField("Num_");
        obj.setFieldName(Lang.as("销售数量"));
        obj.setNewValue(dataIn.getString("Num_"));
        // For an existing line, only a changed quantity is logged, with the stored value as the
        // old value.
        if (cdsTranB.locate("It_", It)) // 判断单身中是否已存在同一序号的记录
        {
            cdsTranB.edit();
            if (cdsTranB.getDouble("Num_") != dataIn.getDouble("Num_")) {
                obj.setIt(cdsTranB.getInt("It_"));
                obj.setOldValue(cdsTranB.getString("Num_"));
                obj.setLog(Lang.as("销售单修改商品数量") + "`" + dataIn.getString("PartCode_"));
                obj.save(this);
            }
        } else {
            cdsTranB.append();
            cdsTranB.setValue("It_", It);
            // A new line takes corp, bill number and final flag from the header.
            cdsTranB.copyRecord(cdsTranH.current(), new String[]{"CorpNo_", "TBNo_", "Final_",});

            // 如果出现 OrdNo_ 的添加记录，则要对比其收发类别是否一致
            if (dataIn.current().hasValue("OrdNo_") && cdsTranH.current().hasValue("RDCode_")
                    && !cdsTranH.getString("RDCode_").equals(dataIn.getString("RDCode_"))) {
                // Example: header RDCode_ A with an order line of B stops the save. With no header
                // RDCode_ the check is skipped and the next step copies the line's code to the
                // header.
                throw new DataValidateException(
                        String.format(Lang.as("销售订单 %s-%s 的收发类别和销售单的收发类别不一致，添加失败"), dataIn.getString("OrdNo_"), dataIn.getString("OrdIt_")));
            }
            // 单头尚无收发类别时，取单身的收发类别
            if (!cdsTranH.current().hasValue("RDCode_")) {
                cdsTranH.edit();
                cdsTranH.setValue("RDCode_", dataIn.getString("RDCode_"));
                cdsTranH.post();
            }
            // 如果出现 OrdNo_ 的添加记录，且含有地址代码，则要检查订单的地址和销售单是否一致
            if (dataIn.current().hasValue("OrdNo_") && dataIn.current().hasValue("AddressCode_")) {
                // 根据客户代码和地址代码搜索 mongodb 相应的地址信息
                String addressCode = dataIn.getString("AddressCode_");
                // Address lookups for the bill's customer go through the per-save cache, and an
                // unknown AddressCode_ yields an empty row.
                DataRow address = this.getCusAddressInfo(cusAddressInfo, cdsTranH.getString("CusCode_"), addressCode);

                // An existing header address must equal the order's address. With no header
                // address, the order's areas, address, contact and mobile are copied onto the
                // header, so later lines are compared against them.
                if (cdsTranH.current().hasValue("Address_")) {
                    // 如果存在，则判断当前和订单的地址信息
                    if (!cdsTranH.getString("Address_").equals(address.getString("address_"))) {
                        throw new DataValidateException(
                                String.format(Lang.as("销售订单 %s-%s 的收货地址和销售单的收货地址不一致，添加失败"), dataIn.getString("OrdNo_"), dataIn.getString("OrdIt_")));
                    }
                } else if (address.hasValue("address_")) {
                    cdsTranH.edit();
                    cdsTranH.setValue("Area1_", address.getString("Area1_"));
                    cdsTranH.setValue("Area2_", address.getString("Area2_"));
                    cdsTranH.setValue("Area3_", address.getString("Area3_"));
                    cdsTranH.setValue("Area4_", address.getString("Area4_"));
                    cdsTranH.setValue("Area5_", address.getString("Area5_"));
                    cdsTranH.setValue("Address_", address.getString("address_"));
                    cdsTranH.setValue("Contact_", address.getString("contact_"));
                    cdsTranH.setValue("Tel_", address.getString("mobile_"));
                    cdsTranH.post();
                }
            }

            // A new line logs its quantity starting from 0, under the request It_.
            obj.setOldValue("0");
            obj.setIt(It);
            obj.setLog(Lang.as("销售单新增商品") + "`" + dataIn.getString("PartCode_"));
            obj.save(this);
        }
        cdsTranB.copyRecord(dataIn.current(), new String[]{"PartCode_", "CusPart_", "Desc_", "Spec_", "Unit_", "Unit1_",
                "Discount_", "OrdNo_", "Remark_", "OldPartCode_", "ManageNo_"});
        cdsTranB.setValue("OrdIt_", dataIn.getInt("OrdIt_"));
        cdsTranB.setValue("UPControl_", dataIn.getInt("UPControl_"));
        cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_"));
        cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));

        double num = dataIn.getDouble("Num_");
        double spareNum = dataIn.getDouble("SpareNum_");
        double oriAmount = dataIn.getDouble("OriAmount_");
        double oriUP = dataIn.getDouble("OriUP_");
        double boxOriUP = dataIn.getDouble("BoxOriUP_");

        // 赠品数量只能为0或等于全部数量
        if (spareNum != 0 && spareNum != num) {
            throw new DataValidateException(Lang.as("调用错误，赠品数量要么等于0，要么等于全部赠送"));
        }

        // The customer and currencies only decide which message a paid line with zero amount gets.
        // Example: Num_ 5, SpareNum_ 0 and OriAmount_ 0 throw, while SpareNum_ 5 passes.
        String defaultCurrency = currencyRate.getDefaultCurrency(this);
        String cusCode = cdsTranH.getString("CusCode_");
        CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode)
                .orElseThrow(() -> new DataQueryException(Lang.as("没有找到客户代码：%s"), cusCode));
        String currency = cdsTranH.getString("Currency_");
        // 非赠品项金额不允许为0
        if (num != 0 && spareNum == 0 && oriAmount == 0) {
            // 原币外币，客户未启用报价控制时，若商品没有对应的币别售价信息，单价金额为0，不允许添加
            if (!cusInfo.getEnableQuoteControl_() && isOrderCurrency && !currency.equals(defaultCurrency)) {
                throw new DataValidateException(String.format(
                        Lang.as("当前客户未启用报价，商品 %s,%s(%s) 没有对应币别 %s 的报价单，单价金额为0，不允许添加"),
                        cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_"),
                        cdsTranB.getString("PartCode_"), currency));
            }
            throw new DataValidateException(Lang.as("非赠品项，金额不允许为0"));
        }
        cdsTranB.setValue("Num_", num);
        cdsTranB.setValue("BoxOriUP_", boxOriUP);
        cdsTranB.setValue("SpareNum_", spareNum);

        // With the JiangShan plugin the request's amount is kept as sent. Otherwise OriAmount_ is
        // recomputed as (Num_ − SpareNum_) × OriUP_, which is 0 for a gift line; example: 3 × 12.5
        // = 37.5.
        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            cdsTranB.setValue("OriAmount_", oriAmount);
            cdsTranB.setValue("OriUP_", oriUP);
        } else {
            cdsTranB.setValue("OriUP_", oriUP);
            if (isOrderCurrency) {
                // 原币币别金额计算 = 数量*单价，保留的小数位数依据币别而定
                cdsTranB.setValue("OriAmount_", currencyRate.formatAmount(this,
                        cdsTranH.getString("Currency_"), (num - spareNum) * oriUP));
            } else {
                // 保留两位小数
                cdsTranB.setValue("OriAmount_", Utils.roundTo((num - spareNum) * oriUP, -2));
            }
        }
        cdsTranB.setValue("SalesScale_", this.dataIn().getDouble("SalesScale_"));

        if (dataIn.getDouble("Rate1_") != 0) {
            //有主单位，并且有辅助单位则保存
            cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
        } else { //没有单位时，按基准单位来保存
            cdsTranB.setValue("Rate1_", 1.0);
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
        }

        cdsTranB.setValue("BoxOriAmount_", dataIn.getDouble("SpareNum_") > 0 ? 0
                : cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));

        cdsTranB.setValue("CWCode_", WHCode);
        // Unlike appendBody, CurStock_ is copied whenever the field exists, even when it is blank.
        if (dataIn.current().exists("CurStock_"))
            cdsTranB.setValue("CurStock_", dataIn.getDouble("CurStock_"));
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());

        cdsTranB.post(); // 提交数据，否则数据将丢失

        // 登记库存与备货数量变动
        MrpNumStockData data = um.add(new MrpNumStockData());
        // Positive entry for the saved quantity. Combined with modify's earlier reversal the books
        // see only the difference, and a new line contributes only this entry.
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setPartCode(cdsTranB.getString("PartCode_"));
        data.setCwCode(cdsTranB.getString("CWCode_"));
        data.setSurNum(cdsTranB.getDouble("Num_"));
        if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_")))
            data.setOrdNum(cdsTranB.getDouble("Num_"));

        // 未启用无订单出货时，非虚拟商品必须来自订单
        if (!enableNotODToBC && !vp.IsVirtual(cdsTranB.getString("PartCode_"))
                && (cdsTranB.getString("OrdNo_") == null
                || "".equals(cdsTranB.getString("OrdNo_")))) {
            throw new DataValidateException(
                    Lang.as("您未启用无订单出货模式，不允许直接添加商品，请确认！"));
        }
    }

    /**
     * 通过比对客户报价单中的单价与当前输入的单价，判断单价是否合理
     *
     * @throws DataException
     */
    private void validateDiscount() throws DataException {
        // Runs in append and modify before any write. Rows whose discount equals the customer's
        // own Discount_ are exempt from both discount rules. Quotes are taken for quantity 0, in
        // the bill currency when currency mode is on and the currency is foreign, else in the
        // default currency, and a value of 0 is treated as no quote.
        double total = 0;
        TVirtualProduct vp = new TVirtualProduct(); // 建立产品类对象
        // 获取客户的特殊信息
        String cusCode = dataIn.head().getString("CusCode_");
        CusInfoEntity entity = cusBatch.get(cusCode).get();
        if (entity == null)
            throw new CusNotFindException(cusCode);
        double discount = entity.getDiscount_();
        String currency = dataIn.head().getString("Currency_");
        String defCurrency = currencyRate.getDefaultCurrency(this);

        // 询价准备
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));
        //单身校验
        dataIn.first();
        while (dataIn.fetch()) {
            DataValidateException.stopRun(
                    Lang.as("【优惠折扣】只能是数值类型"),
                    !Utils.isEmpty(dataIn.getString("Discount_")) && Utils.isNotNumeric(dataIn.getString("Discount_")));
            // 单身控制仓别时，单身仓别不允许为空
            if (whs == TWHControl.whcBody) {
                if ("".equals(dataIn.getString("CWCode_").trim())) {
                    throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                }
            }

            // 虚拟商品（{03} 除外）与指定用户不做检查
            if ((vp.IsVirtual(dataIn.getString("PartCode_")) && !"{03}".equals(dataIn.getString("PartCode_")))
                    || "15202510".equals(userCode)) {
                // Virtual parts other than {03}, and one specific user code, skip all remaining
                // checks.
                continue;
            }
            double value; // 指定客户报价
            if (isOrderCurrency && !currency.equals(defCurrency)) // 当前为原币外币时，需使用外币询价
                value = price.of(dataIn.getString("PartCode_"))
                        .orGetCCPrice(currency, 0.0).get();
            else // 本币内币时，使用默认币别询价
                value = price.of(dataIn.getString("PartCode_"))
                        .orGetCCPrice(0.0).get();

            // A row with neither discount nor standard price counts as full price, Discount_ 1.
            if (dataIn.getDouble("Discount_") == 0 && dataIn.getDouble("GoodUP_") == 0)
                dataIn.setValue("Discount_", 1);

            // 无临时优惠权限时，无报价、无赠品券号且折扣小于1（与客户折扣不同）的不允许执行
            if (!allowBCCouponInput
                    && dataIn.getDouble("Discount_") < 1 && value == 0 && "".equals(dataIn.getString("SPNo_"))
                    && discount != dataIn.getDouble("Discount_")) {

                // Example: without coupon permission, a row with Discount_ 0.9, no quote, no SPNo_
                // and customer discount 1 is refused, while the same row with customer discount
                // 0.9 passes.
                throw new PassportCheckException(Lang.as("您没有批发销售时给与客户临时优惠的权限，不允许执行！"));
            }
            // 检查优惠券（{03}）累计优惠金额
            if (allowBCCouponInput && allowMaxDiscountPrice > -1 && "{03}".equals(dataIn.getString("PartCode_"))) {
                // 累加优惠券的使用金额
                total -= dataIn.getDouble("OriAmount_");
                // 判断累计金额是否超过了系统中设置的最大可允许优惠金额
                if (total > allowMaxDiscountPrice) {
                    // Example: coupon rows with OriAmount_ -30 and -50 bring total to 30 and then
                    // 80, so with a cap of 60 the second row throws.
                    throw new DataValidateException(String.format(
                            Lang.as("您当前的优惠累计金额%s已超出系统设置的最大允许优惠金额 %s，不允许执行！"),
                            total, allowMaxDiscountPrice));
                }
            }
            // 折扣率低于业务员允许的最大折扣率，且单价与报价不符时不允许执行
            if (allowBCMaxDiscount > 0 && allowBCMaxDiscount > dataIn.getDouble("Discount_")
                    && (value == 0 || (value > 0 && value != dataIn.getDouble("OriUP_")))
                    && "".equals(dataIn.getString("SPNo_"))
                    && discount != dataIn.getDouble("Discount_")) { // 对于折扣率相同的部分，不需要做判断
                // Example: option 0.8, Discount_ 0.7, no quote or a quote different from OriUP_,
                // no SPNo_ and customer discount 1 are refused. An option of 0 disables this rule.
                throw new DataValidateException(
                        String.format(Lang.as("您当前的打折率 %s 低于系统设置的最大打折率，不允许执行！"),
                                dataIn.getString("Discount_")));
            }
        }
    }

    /**
     * 检查客户代码是否存在
     * <p>
     * - 如果不存在，报错
     * - 如果是零售用户，不允许执行批发单的业务
     */
    private void validateCusCode(String cusCode) throws DataValidateException {
        // Reads only Code_ and SalesMode_. A missing customer stops the save first, then any sales
        // mode other than 0 does.
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select Code_,SalesMode_ from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", this.getCorpNo(),
                cusCode);
        cdsCus.open();
        DataValidateException.stopRun(
                Lang.as("客户代码不存在，请检查您的输入或退出系统再试一次！"), cdsCus.eof());

        // 不允许零售客户执行批发单的业务
        DataValidateException.stopRun(Lang.as("该客户不是批发客户，不允许执行！"),
                cdsCus.getInt("SalesMode_") != 0);
    }

    /**
     * 检查按单位包装量倍数销售的商品，数量必须为包装量的倍数
     */
    public static void validateBoxSales(IHandle handle, DataSet dataIn) throws DataValidateException {
        // Being public static, it works on the handle and data set passed in rather than on this
        // instance. All part codes are read from PartInfo in one query, every line is checked, and
        // all problems are reported together in one exception. Example: BoxNum_ 4 with Num_ 10
        // leaves remainder 2 and adds a message, while Num_ 12 passes.
        dataIn.first();
        // An empty data set returns without running a query.
        if (!dataIn.eof()) {
            List<String> partCode = new ArrayList<>();
            dataIn.first();
            while (dataIn.fetch()) {
                partCode.add(dataIn.getString("PartCode_"));
            }
            // 获取这些料号的产品信息
            BuildQuery bq = new BuildQuery(handle);
            bq.byField("CorpNo_", handle.getCorpNo());
            bq.byRange("Code_", partCode.toArray(new String[partCode.size()]));
            bq.add("select * from %s", "PartInfo");
            MysqlQuery cdsTmp = bq.open();

            StringBuilder msg = new StringBuilder();
            dataIn.first();
            String langText = Lang.as("商品[%s,%s]已开启按单位包装量倍数销售，数量修改有误，必须为包装量 %s 的倍数！");
            while (dataIn.fetch()) {
                // Parts missing from PartInfo, or without BoxSales_, are not checked.
                if (cdsTmp.locate("Code_", dataIn.getString("PartCode_"))) {
                    if (cdsTmp.getBoolean("BoxSales_")) { // 开启了整盒销售
                        // 检查数量是否为包装量的整数倍
                        if (dataIn.getDouble("Num_") % cdsTmp.getDouble("BoxNum_") != 0) {
                            msg.append(String.format(langText, dataIn.getString("Desc_"),
                                    dataIn.getString("Spec_"), cdsTmp.getDouble("BoxNum_")) + "<br/>");
                        }
                    }
                }
            }
            DataValidateException.stopRun(msg.toString(), !"".equals(msg.toString()));
        }
    }

    /* 根据客户代码和地址代码获取 mongo 里对应的地址对象 */
    private DataRow getCusAddressInfo(DataSet dataSet, String cusCode, String addressCode) {
        // 用 head 记录已加载的客户代码 cusCode 和 loaded 标志位
        DataRow head = dataSet.head();

        // The receiving_ list from the customer's MongoDB document is loaded on first use, and the
        // head then records the customer and a loaded flag. Once the flag is set the list is not
        // read again, and later calls only search the cached rows.
        if (!head.getString("CusCode_").equals(cusCode) && !head.getBoolean("loaded")) {
            // 获取客户信息
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", this.getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();
            // 获取收货地址列表
            if (!mongo.eof() && mongo.current().hasValue("receiving_")) {
                dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
            }

            head.setValue("CusCode_", cusCode);
            head.setValue("loaded", true);
        }

        dataSet.first();
        // The found address is copied into a new row, so callers work on a copy rather than the
        // cache. When no address matches, an empty row is returned.
        DataRow row = new DataRow();
        if (dataSet.locate("code_", addressCode)) {
            row.copyValues(dataSet.current());
        }

        return row;
    }
}
