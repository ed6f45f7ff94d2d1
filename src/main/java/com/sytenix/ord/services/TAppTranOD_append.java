/*
 * Creates a new sales order (OD) or production order (MK) from a header-plus-detail DataSet.
 * execute takes a per-corp Redis lock and a database transaction, validates the customer, the
 * collection corp, discounts and the user's append permission, and picks or generates the bill
 * number. It then posts one OrdH header row and one OrdB row per input line. For MK orders each
 * line's MakeNum_ is also fed to the stock books through UpdateManager before commit. setSession
 * loads the option values and warehouse mode that execute and validateDiscount read, so it must
 * run first.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.EnableAutoMRP;
import site.diteng.common.admin.services.options.corp.ProduceModeSelect;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.admin.services.options.user.AllowBCMaxDiscount;
import site.diteng.common.admin.services.options.user.AllowMaxDiscountPrice;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.utils.MRPAutoLocker;

/**
 * Prototype scope gives each bean lookup its own instance, so the session-specific option fields
 * below are not shared between callers.
 */
@Component
@Scope("prototype")
public class TAppTranOD_append implements IService, IHandle {
    private static final Logger log = LoggerFactory.getLogger(TAppTranOD_append.class);

    /**
     * Set only by setSession; getSession hands it to every query, option lookup and entity lookup
     * made through this handle.
     */
    private ISession session;
    // 默认仓别设置
    private TWHControl whs;
    /**
     * When true the user may give wholesale customers temporary discounts, and the cumulative cap
     * on "{03}" lines in validateDiscount applies.
     */
    private boolean allowBCCouponInput;
    /**
     * Falls back to -1 when the option value cannot be parsed, which switches off the cumulative
     * discount-amount cap (that check requires a value above -1).
     */
    private double allowMaxDiscountPrice;
    /**
     * Falls back to 0, which switches off the minimum discount-rate check in validateDiscount
     * (that check requires a value above 0).
     */
    private double allowBCMaxDiscount;
    // 是否使用多币别（已订购 FrmCurrencyRate 菜单）
    private boolean isOrderCurrency;
    /**
     * Supplies the default currency, so validateDiscount can tell whether an order is in a foreign
     * currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds an otherwise empty DataSet that carries only a message; execute returns it when the
     * bill type is unsupported.
     */
    public DataSet fail(String message, Object... args) {
        DataSet dataSet = new DataSet();
        // String.format runs only when arguments are given, so a message containing a literal %
        // with no arguments is stored unchanged.
        if (args.length > 0) {
            dataSet.setMessage(String.format(message, args));
        } else {
            dataSet.setMessage(message);
        }
        return dataSet;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    /**
     * Loads every per-user and per-corp option once. validateDiscount and the detail loop in
     * execute read these fields rather than querying again.
     */
    public void setSession(ISession session) {
        this.session = session;
        this.allowBCCouponInput = AllowBCCouponInput.isOn(this);
        this.allowMaxDiscountPrice = Utils.strToDoubleDef(Application.getBean(AllowMaxDiscountPrice.class).getValue(this), -1.0);
        this.allowBCMaxDiscount = Utils.strToDoubleDef(Application.getBean(AllowBCMaxDiscount.class).getValue(this), 0.0);
        this.isOrderCurrency = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        this.whs = TWHControl.getWHControl(this);
    }

    /*
    dataIn: 传入M表内容为dataSet.head内容，dataSet为明细内容，明细内容中需要包含主档字段
    {
        "CusCode_": "客户代码",
        "ManageNo_": "客户订单号",
        "Remark_": "订单备注",
        "BankName_": "银行名称",
        "FastCorpNo_": "代收企业",
        "WHCode_": "仓别",
        "MakeToMK_": "此订单是否需要下生产任务：true、false",
        "MakeNo_": "使用多个生产任务"
    }
    */
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        // The lock key is the corp number plus "OD" for both order types, so all order appends
        // within one corp run one at a time; try-with-resources releases the lock on every exit
        // path.
        try (Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "OD")) {
            // 生成订单单号
            try (Transaction tx = new Transaction(this)) {
                // Waits up to 3000 ms for the lock; if it cannot be acquired, the locker's message
                // is thrown as a WorkingException before anything is written.
                if (!lock.requestLock("新增销售订单", 3000)) {
                    throw new WorkingException(lock.message());
                }

                final DataRow headIn = dataIn.head();
                // Only draft orders may be appended; an input header already marked final is
                // rejected outright.
                if (headIn.getBoolean("Final_")) {
                    throw new WorkingException(Lang.as("调用错误，不能保存已生效的数据！"));
                }
                validateCusCode(headIn.getString("CusCode_"));
                validateFastCorpNo(headIn.getString("FastCorpNo_"));

                // 单据类别默认为订单，订单需对明细进行折扣校验
                TBType tb = TBType.ofElse(headIn.getString("TB_"), TBType.OD);
                // TBType.ofElse makes a missing or unrecognised TB_ count as OD. Only OD orders go
                // through discount and body-warehouse validation before the header is built.
                if (tb == TBType.OD) {
                    validateDiscount(dataIn);
                }


                // 默认仓别设置
                TWHControl whs = TWHControl.getWHControl(this);
                // The permission key depends on the type: sell.order.wholesale for OD,
                // make.plan.manage for anything else.
                PassportRecord ps = new PassportRecord(this, tb == TBType.OD ? "sell.order.wholesale" : "make.plan.manage");
                // Stops when the user lacks append permission, unless DitengCommon.isAsync reports
                // the header as an asynchronous request; such requests skip the permission check.
                DataValidateException.stopRun(String.format(Lang.as("您没有%s新增权限，不允许新增单据！"),
                        tb == TBType.OD ? Lang.as("销售订单") : Lang.as("生产订单")),
                        !ps.isAppend() && !DitengCommon.isAsync(this, headIn));

                String tbNo;
                // A TBNo_ supplied by the caller is used as given. Otherwise BuildTBNo allocates
                // one for the type, and the existence query below still guards against a
                // duplicate.
                if (headIn.hasValue("TBNo_")) {
                    tbNo = headIn.getString("TBNo_");
                } else {
                    tbNo = BuildTBNo.CreateOfTB(this, tb/*单据类型*/);
                }

                // 如果设置了客户订单号，则需要验证与销售订单号的唯一性
                this.checkCusOrdNo(headIn.getString("CusOrdNo_"), tbNo);

                // 订单主档
                MysqlQuery cdsTranH = new MysqlQuery(this);
                // Any existing OrdH row with this corp and bill number aborts the append, so an
                // order number is never written twice.
                cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", getCorpNo(), tbNo);
                cdsTranH.open();
                if (!cdsTranH.eof()) {
                    throw new DataQueryException(String.format(Lang.as("%s 已存在目标订单，不允许重复生成！"), tbNo));
                }
                cdsTranH.append();
                cdsTranH.setValue("ERPID_", Utils.newGuid());
                cdsTranH.copyRecord(headIn, "CusCode_", "ManageNo_", "Remark_", "BankName_", "FastCorpNo_", "CusOrdNo_",
                        "FreightWay_", "Logistics_", "FastMail_", "DeptCode_");
                // The caller may fix the header ID_, for example to match an external record;
                // otherwise a fresh GUID is used.
                cdsTranH.setValue("ID_", headIn.hasValue("ID_") ? headIn.getString("ID_") : Utils.newGuid());
                cdsTranH.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getDatetime("TBDate_") : new FastDate());
                cdsTranH.setValue("Status_", 0);
                cdsTranH.setValue("Final_", false);
                cdsTranH.setValue("PayType_", 1);
                if (headIn.hasValue("RecCode_")) {
                    cdsTranH.copyRecord(headIn, "RecCode_");
                }
                // The receiver code defaults to the customer code when it is blank after trimming,
                // whether or not the input supplied RecCode_.
                if ("".equals(cdsTranH.getString("RecCode_").trim())) {
                    cdsTranH.setValue("RecCode_", cdsTranH.getString("CusCode_")); // 如果收货人代码为空则使用客户代码填充
                }
                if (headIn.hasValue("SPCode_")) {
                    cdsTranH.setValue("SPCode_", headIn.getString("SPCode_"));
                }
                // SalesCode_ is copied as given and replaced by the current user's code when it
                // comes through empty.
                cdsTranH.setValue("SalesCode_", headIn.getString("SalesCode_"));
                // 如果销售员工代码为空则使用操作员填充
                if ("".equals(cdsTranH.getString("SalesCode_"))) {
                    cdsTranH.setValue("SalesCode_", getUserCode());
                }
                cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
                cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
                cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
                cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));
                cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));
                cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_"));
                cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
                cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
                cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
                cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
                cdsTranH.setValue("CorpNo_", getCorpNo());
                cdsTranH.setValue("TB_", tb.name());
                cdsTranH.setValue("TBNo_", tbNo);

                // 客户订单号
                boolean isCustomer = CorpConfig.createODTakeNoToManageNo(this);
                // ManageNo_ is resolved in steps. The corp option sets it to the bill number for
                // OD orders, and for one specific corp number it is prefixed with "JH". An
                // explicit ManageNo_ in the input then overrides that. Finally the plugin check
                // fills in the bill number only if the field is still empty.
                if (isCustomer && tb == TBType.OD) {
                    cdsTranH.setValue("ManageNo_", tbNo);
                    if ("214015".equals(getCorpNo())) {
                        cdsTranH.setValue("ManageNo_", "JH" + tbNo);
                    }
                }
                if (headIn.hasValue("ManageNo_")) {
                    cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
                }
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                        && Utils.isEmpty(cdsTranH.getString("ManageNo_"))) {
                    cdsTranH.setValue("ManageNo_", tbNo);
                }

                cdsTranH.setValue("SalesScale_", headIn.getDouble("SalesScale_"));
                cdsTranH.setValue("ERPControl_", 0);
                cdsTranH.setValue("Process_", 0);
                cdsTranH.setValue("Profit_", 0);
                cdsTranH.setValue("Integral_", 0);
                if (headIn.hasValue("InVine_")) {
                    cdsTranH.setValue("InVine_", headIn.getBoolean("InVine_"));
                }
                // ToMK_ is 0 for sales orders and 1 for production orders; each detail line gets
                // the same value.
                cdsTranH.setValue("ToMK_", tb == TBType.OD ? 0 : 1);
                // OutDate_ and MakeDate_ default to today plus 3 days when absent. PurDate_ below
                // is always today plus 3 days, whatever the input holds.
                if (headIn.hasValue("OutDate_")) {
                    cdsTranH.setValue("OutDate_", headIn.getFastDate("OutDate_"));
                } else {
                    cdsTranH.setValue("OutDate_", new FastDate().inc(Datetime.DateType.Day, 3));
                }
                if (headIn.hasValue("MakeDate_")) {
                    cdsTranH.setValue("MakeDate_", headIn.getFastDate("MakeDate_"));
                } else {
                    cdsTranH.setValue("MakeDate_", new FastDate().inc(Datetime.DateType.Day, 3));
                }
                cdsTranH.setValue("PurDate_", new FastDate().inc(Datetime.DateType.Day, 3));
                cdsTranH.setValue("UpdateUser_", getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.setValue("AppUser_", getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
                cdsTranH.setValue("UpdateKey_", Utils.newGuid());
                cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
                cdsTranH.setValue("MakeToMK_", headIn.getBoolean("MakeToMK_"));
                cdsTranH.setValue("MakeNo_", headIn.getString("MakeNo_"));
                cdsTranH.setValue("AddressCode_", headIn.getString("AddressCode_"));
                if (headIn.hasValue("ToDA_")) {
                    cdsTranH.setValue("ToDA_", headIn.getString("ToDA_"));
                }
                if (tb == TBType.MK) {
                    // 生产订单按选项设置是否自动MRP
                    cdsTranH.setValue("AutoMRP_", EnableAutoMRP.isOn(this));
                }


                // In the no-warehouse-control mode the header warehouse is overwritten with the
                // localised "仓库" text, so the empty-warehouse check after posting cannot fail in
                // this mode.
                if (whs == TWHControl.whcNone) {
                    cdsTranH.setValue("WHCode_", Lang.as("仓库"));
                }
                // 未指定生产单别[DA|DB|MK]时，按首笔明细料品的来源决定
                dataIn.first();
                // An explicit MakeTB_ wins. Otherwise the first detail line's part source decides:
                // 外购件 gives DA, 委外件 gives DB, and anything else gives MK. If there is no line, the
                // line has no part code, or the part is unknown, MakeTB_ is left unset.
                if (headIn.hasValue("MakeTB_")) {
                    cdsTranH.setValue("MakeTB_", headIn.getString("MakeTB_"));
                } else if (!dataIn.eof() && dataIn.current().hasValue("PartCode_"/*订单产品代码*/)) {
                    String partCode = dataIn.getString("PartCode_"/*订单产品代码*/);
                    Optional<PartinfoEntity> pi = EntityQuery.findOne(this, PartinfoEntity.class, partCode);
                    if (pi.isPresent()) {
                        PartinfoEntity.PartSourceEnum partSource = pi.get().getPartSource_();
                        OrdHeadEntity.MakeTBEnum make;
                        switch (partSource) {
                            case 外购件 -> make = OrdHeadEntity.MakeTBEnum.DA;
                            case 委外件 -> make = OrdHeadEntity.MakeTBEnum.DB;
                            default -> make = OrdHeadEntity.MakeTBEnum.MK;
                        }
                        cdsTranH.setValue("MakeTB_", make.name());
                    }
                }
                if (headIn.hasValue("OrderNo_") && tb == TBType.OD) {
                    cdsTranH.setValue("OrderNo_", headIn.getString("OrderNo_"));
                }
                // The header is posted before the details. whCode is read back after posting, so
                // it includes the whcNone override and can be reused as each line's CWCode_.
                cdsTranH.post();
                String whCode = cdsTranH.getString("WHCode_");

                // Only possible in the head or body warehouse modes, when the input gave no
                // WHCode_.
                if ("".equals(whCode)) {
                    throw new WorkingException(Lang.as("仓别不允许为空"));
                }

                // Per-line WHCode_ values are copied only when the detail DataSet defines that
                // field; otherwise OrdB.WHCode_ is left unset.
                boolean updateWHCode = dataIn.fields().exists("WHCode_");

                // 订单子档
                BuildQuery buildQuery = new BuildQuery(this);
                // The OrdB query is opened only as the container that detail rows are appended to
                // and posted through.
                buildQuery.setMaximum(0);
                buildQuery.add("select * ");
                buildQuery.add("from %s", "OrdB");
                MysqlQuery cdsTranB = buildQuery.open();

                // The stock-book updater is bound to the order date's year-month. MrpNumStockData
                // entries queued inside the loop are applied together by um.execute after all
                // lines have been posted.
                UpdateManager um = new UpdateManager(this);
                um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
                um.addBook(new StockTotalBook());

                // 是否选择了意向单生产（意向单生产不产生需求）
                boolean isOrderProduceMode = ProduceModeSelect.isTrue(this);

                // Orders with more than 500 detail lines are refused before any detail row is
                // appended.
                DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);
                dataIn.first();
                while (dataIn.fetch()) {
                    // Individual lines cannot arrive already final, matching the header check.
                    if (dataIn.getBoolean("Final_")) {
                        throw new WorkingException(Lang.as("不允许直接生效单据内容！"));
                    }
                    // 数量验证
                    if (tb == TBType.OD) {
                        // OD lines require Num_ > 0 and MK lines require MakeNum_ > 0; a value of
                        // 0 or a negative value is rejected.
                        if (dataIn.getDouble("Num_") <= 0) {
                            throw new WorkingException(Lang.as("订购数量不允许为0"));
                        }
                    } else if (tb == TBType.MK) {
                        if (dataIn.getDouble("MakeNum_") <= 0) {
                            throw new WorkingException(Lang.as("数量不允许为0"));
                        }
                    } else {
                        // Reached for any other type, such as a header TB_ naming a type other
                        // than OD or MK; the outer catch turns this into a failure DataSet instead
                        // of an exception.
                        throw new TBNotSupportException(headIn.getString("TB_"));
                    }

                    cdsTranB.append();
                    // It_ numbers each detail line by its position in the input DataSet.
                    cdsTranB.setValue("It_", dataIn.recNo());
                    // CorpNo_ and TBNo_ from the posted header link the line to its order, and
                    // Final_ is copied as false.
                    cdsTranB.copyRecord(cdsTranH.current(), "CorpNo_", "TBNo_", "Final_");
                    cdsTranB.copyRecord(dataIn.current(), "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "SpareNum_",
                            "CusPurNo_", "CusPurIt_", "CurStock_", "UPControl_", "GoodUP_", "Discount_", "OriUP_",
                            "OriAmount_", "BoxOriUP_", "BoxOriAmount_", "Remark_", "MakeNum_", "InNum_","CCNo_","CCIt_");
                    cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                    cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_"));
                    // A zero Rate1_ means there is no second unit. Rate1_ is then set to 1 and
                    // Num1_ mirrors Num_; for example Num_ 10 with Rate1_ 0 is stored as Rate1_ 1,
                    // Num1_ 10.
                    if (dataIn.getDouble("Rate1_") != 0) {
                        cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                        cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
                    } else {
                        cdsTranB.setValue("Rate1_", 1);
                        cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
                    }
                    // The flag is computed once before the loop, because every row shares the same
                    // field set.
                    if (updateWHCode) {
                        cdsTranB.setValue("WHCode_", dataIn.getString("WHCode_"));
                    }
                    // In the none and head modes every line takes the header warehouse. In body
                    // mode each line must bring its own CWCode_; validateDiscount enforces the
                    // same rule earlier for OD orders only.
                    switch (whs) {
                        case whcNone:
                        case whcHead:
                            cdsTranB.setValue("CWCode_", whCode);
                            break;
                        case whcBody:
                            if (!"".equals(Utils.trim(dataIn.getString("CWCode_")))) {
                                cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_")); // 引用前端界面修改过的仓位
                            } else {
                                throw new WorkingException(Lang.as("单身仓别不允许为空"));
                            }
                            break;
                    }
                    // A line's OutDate_ is always the order date plus 3 days, independent of the
                    // header OutDate_ chosen above.
                    cdsTranB.setValue("OutDate_", cdsTranH.getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    cdsTranB.setValue("OutNum_", 0);
                    cdsTranB.setValue("SpareOut_", 0);
                    cdsTranB.setValue("RetNum_", 0);
                    cdsTranB.setValue("CostUP_", 0);
                    cdsTranB.setValue("Finish_", 0);
                    cdsTranB.setValue("MKFinish_", 0);
                    cdsTranB.setValue("ToMK_", tb == TBType.OD ? 0 : 1);
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    // When the corp produces from intention orders, OD lines are flagged so that
                    // MRP creates no demand for them.
                    if (tb == TBType.OD && isOrderProduceMode) {
                        cdsTranB.setValue("MRPDisable_", true);//_订单生产_无需生成需求
                    }
                    cdsTranB.post();
                    // 订单转生产订单后，累加待生产数量至现有库存
                    if (tb == TBType.MK) {
                        // For production orders each posted line queues its part, warehouse, order
                        // date and MakeNum_, so the stock book can add the quantity awaiting
                        // production.
                        MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                        data.setDate(cdsTranH.getFastDate("TBDate_"));
                        data.setCwCode(cdsTranB.getString("CWCode_"));
                        data.setPartCode(cdsTranB.getString("PartCode_"));
                        data.setMakeNum(cdsTranB.getDouble("MakeNum_"));
                    }
                }
                // Applies all queued stock updates inside the same transaction as the order rows.
                um.execute();
                // Copies the header values into the head of the returned detail set, so the caller
                // receives header and lines together.
                cdsTranB.head().copyValues(cdsTranH.current());

                // Commits only after the header, every line and the stock updates have succeeded.
                tx.commit();
                // The written rows are returned with state 1 and storage disabled on the returned
                // set.
                return cdsTranB.setState(1).disableStorage();
            }
        } catch (TBNotSupportException e) {
            log.error(e.getMessage(), e);
            return fail(e.getMessage());
        }
    }

    /* 如存在相同客户订单号，则提示 */
    private void checkCusOrdNo(String cusOrdNo, String tbNo) throws WorkingException {
        // An empty customer order number needs no uniqueness check.
        if ("".equals(cusOrdNo)) {
            return;
        }
        // Only customer order numbers beginning with "DE" are checked for duplicates; all others
        // are accepted without a query.
        if (!cusOrdNo.startsWith("DE")) {
            return;
        }
        MysqlQuery ds = new MysqlQuery(this);
        // One row is enough to prove a duplicate exists.
        ds.setMaximum(1);
        ds.add("select TBNo_ from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TB_='OD' and TBNo_<>'%s'", getCorpNo(), tbNo);
        // Excludes the order being created and counts only orders with Status_ above -1 as
        // conflicts.
        ds.add("and CusOrdNo_='%s' and Status_>-1", cusOrdNo);
        ds.open();
        // The message names the first conflicting order found.
        if (!ds.eof()) {
            throw new WorkingException(String.format(
                    Lang.as("客户订单 %s 已存在其它有效销售订单 %s，不允许重复生成！"),
                    cusOrdNo, ds.getString("TBNo_")));
        }
    }

    /* 当有代收企业时，检查代收企业是否为零售流程 */
    private void validateFastCorpNo(String fastCorpNo) throws WorkingException, CusNotFindException {
        // An empty collection corp is skipped; otherwise the code must exist as a customer, or
        // CusNotFindException is thrown.
        if (!"".equals(fastCorpNo)) {
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            int salesMode = cl.get(fastCorpNo)
                    .orElseThrow(() -> new CusNotFindException(fastCorpNo))
                    .getSalesMode_();
            // Any non-zero SalesMode_ is rejected as the retail flow; the message shows the
            // customer's short name, falling back to the raw code.
            if (salesMode != 0) {
                throw new WorkingException(String.format(
                        Lang.as("代收企业 %s 为零售流程，请您选择批发流程的代收企业！"),
                        cl.getOrDefault(CusInfoEntity::getShortName_, fastCorpNo)));
            }
        }
    }

    // 校验单身仓别，以及折扣、优惠权限
    private void validateDiscount(DataSet dataIn) throws CusNotFindException, WorkingException,
            PartNotFindException, DataValidateException {
        // Running total of the amounts on "{03}" lines, built by subtracting each OriAmount_, so
        // negative line amounts add up as positive discount.
        double total = 0; // 累计优惠金额
        TVirtualProduct vp = new TVirtualProduct();
        String cusCode = dataIn.head().getString("CusCode_"); // 客户代码
        // The customer's default discount; lines that use exactly this rate pass the coupon and
        // minimum-rate checks below.
        double discount = getCusDiscount(cusCode);
        String currency = dataIn.head().getString("Currency_");
        String defCurrency = currencyRate.getDefaultCurrency(this);
        // 预批量查询产品价格
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        // Registers every part code up front, so the per-line price.of lookups in the loop use one
        // batch instead of separate queries.
        dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));
        dataIn.first();
        while (dataIn.fetch()) {
            // 单身仓别验证
            if (whs == TWHControl.whcBody) {
                // Rejects a blank per-line warehouse in body mode before anything is written.
                if ("".equals(dataIn.getString("CWCode_").trim())) {
                    throw new WorkingException(Lang.as("单身仓别不允许为空"));
                }
            }
            // 以下为折扣验证，虚拟产品（{03} 除外）不验证
            if ((!vp.IsVirtual(dataIn.getString("PartCode_")) || "{03}".equals(dataIn.getString("PartCode_")))
                    && !"15202510".equals(getUserCode())) {
                // Reached for non-virtual parts and for the "{03}" part, unless the current user
                // code matches the one hard-coded exception. value is the customer's price for the
                // part, or 0.0 when there is none.
                double value;
                // The foreign-currency price table is used only when multi-currency is enabled and
                // the order currency differs from the default.
                if (isOrderCurrency && !currency.equals(defCurrency)) { // 如果是外币则需要从外币价格表中找价
                    value = price.of(dataIn.getString("PartCode_")).orGetCCPrice(currency, 0.0).get();
                } else {
                    value = price.of(dataIn.getString("PartCode_")).orGetCCPrice(0.0).get();
                }
                // 未输入折扣及单价时，折扣默认为1
                if (dataIn.getDouble("Discount_") == 0 && dataIn.getDouble("GoodUP_") == 0) {
                        // This changes the input row itself, so the defaulted Discount_ of 1 is
                        // later copied into OrdB by the detail loop in execute.
                        dataIn.setValue("Discount_", 1);
                }
                // allowBCCouponInput：允许批发销售时给予客户临时优惠
                if (!allowBCCouponInput && dataIn.getDouble("Discount_") < 1 && value == 0 &&
                        ("".equals(dataIn.getString("SPNo_"))) && discount != dataIn.getDouble("Discount_")) {
                    // Reached without the coupon right when the line has a discount below 1, no
                    // customer price, no SPNo_, and a rate other than the customer default. For
                    // example, with a default of 0.9, a line at 0.8 is rejected while a line at
                    // 0.9 passes.
                    throw new WorkingException(Lang.as("您没有批发销售时给予客户临时优惠的权限，不允许执行！"));
                }
                // 累计优惠金额不允许超过系统设置的最大允许优惠金额
                if (allowBCCouponInput && allowMaxDiscountPrice > -1 &&
                        "{03}".equals(dataIn.getString("PartCode_"))) {
                    // Example: with a cap of 60, "{03}" lines of -30 and -50 give totals of 30 and
                    // then 80, so the second line fails.
                    total = total - dataIn.getDouble("OriAmount_");
                    if (total > allowMaxDiscountPrice) {
                        throw new WorkingException(String.format(Lang.as("您当前的优惠累计金额%s已超出系统设置的最大允许优惠金额 %s，不允许执行！"), total,
                                allowMaxDiscountPrice));
                    }
                }
                // 折扣率必须按系统设置的规矩来 如果填写了优惠券编码则不验证
                if (allowBCMaxDiscount > 0) {
                    // A line below the minimum rate fails only if its price is missing or differs
                    // from OriUP_, it has no SPNo_, and it is not at the customer default. For
                    // example, with a minimum of 0.85, a line at 0.8 with price 100 and OriUP_ 80
                    // is rejected, while OriUP_ 100 passes.
                    if (allowBCMaxDiscount > dataIn.getDouble("Discount_")) {
                        if ((value == 0 || (value > 0 && value != dataIn.getDouble("OriUP_")))
                                && ("".equals(dataIn.getString("SPNo_"))) && discount != dataIn.getDouble("Discount_")) {
                            throw new WorkingException(String.format(
                                    Lang.as("您当前的打折率 %s 低于系统设置的最大打折率，不允许执行！"), dataIn.getString("Discount_")));
                        }
                    }
                }
            }
        }
    }

    // 获取客户定义的默认折扣
    private double getCusDiscount(String cusCode) throws CusNotFindException {
        // Reads the customer's default discount from the batch-cached customer entities;
        // validateCusCode has already confirmed that the code exists in cusinfo.
        var entity = EntityQuery.findBatch(this, CusInfoEntity.class).get(cusCode).get();
        if (entity == null) {
            throw new CusNotFindException(cusCode);
        }
        return entity.getDiscount_();
    }

    /**
     * 校验客户代码
     *
     * @param cusCode：客户代码
     * @throws WorkingException 异常
     */
    private void validateCusCode(String cusCode) throws WorkingException {
        // A null or empty customer code is rejected before any query runs.
        if (cusCode == null || "".equals(cusCode)) {
            throw new WorkingException(Lang.as("客户代码不允许为空，请检查您的输入或退出系统再试一次！"));
        }
        MysqlQuery cdsCus = new MysqlQuery(this);
        // Checks that the code exists among this corp's customers; only Code_ is selected because
        // existence is all that matters.
        cdsCus.add("select Code_ from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", getCorpNo(), cusCode);
        cdsCus.open();
        // No matching row stops the append before discounts, bill numbers or any other data are
        // touched.
        if (cdsCus.eof()) {
            throw new WorkingException(Lang.as("客户代码不存在，请检查您的输入或退出系统再试一次！"));
        }
    }
}
