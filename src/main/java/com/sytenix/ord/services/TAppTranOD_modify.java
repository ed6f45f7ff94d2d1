/*
 * Saves edits to an existing sales order (TB_ "OD") or production order (TB_ "MK"): it checks the
 * submitted head and body, then rewrites the stored OrdH/OrdB rows in one lock and one
 * transaction. execute first runs the private validators, then updates the header. Next it deletes
 * stored body rows that are missing from the input, and upserts the input rows by It_. Production
 * orders also feed make-quantity deltas to an UpdateManager and adjust the ODToMKNum_/MKNos_ links
 * on the source sales order rows. setSession must run before execute, because it loads the option
 * flags and the warehouse mode that the validators read from fields.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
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
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.EnableWHManage;
import site.diteng.common.admin.services.options.corp.ProduceModeSelect;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.admin.services.options.user.AllowBCMaxDiscount;
import site.diteng.common.admin.services.options.user.AllowMaxDiscountPrice;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.TVirtualProduct;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.utils.EntityUtils;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.utils.MRPAutoLocker;

/**
 * Prototype scope gives each lookup a new instance, so the per-session option values cached in
 * fields are not shared between callers.
 */
@Component
@Scope("prototype")
public class TAppTranOD_modify implements IService, IHandle {
    private static final Logger log = LoggerFactory.getLogger(TAppTranOD_modify.class);
    /**
     * Warehouse control mode read in setSession; validateDiscount compares it with whcBody to
     * require a body warehouse on every row.
     */
    private TWHControl whs;
    private boolean allowBCCouponInput;// 是否给与客户临时优惠的权限
    private double allowMaxDiscountPrice;// 最大允许优惠金额
    private double allowBCMaxDiscount;// 最大允许优惠折率（折扣率低于此数不允许保存）
    private boolean isOrderCurrency;// 先订单本币，再返回本位币汇总，否则 先统一汇总为本位币
    private boolean isOrderProduceMode;// 是否是订单生产模式
    /**
     * Injected currency helper, used for the default currency and for rounding the header totals
     * when order-currency mode is on.
     */
    @Autowired
    public CurrencyRate currencyRate;
    private ISession session;

    /**
     * Builds a result DataSet that carries only a message; String.format runs only when arguments
     * are passed, so a literal '%' in a plain message stays as it is.
     */
    public DataSet fail(String format, Object... args) {
        DataSet dataSet = new DataSet();
        if (args.length > 0) {
            dataSet.setMessage(String.format(format, args));
        } else {
            dataSet.setMessage(format);
        }
        return dataSet;
    }

    /**
     * Stores the session and caches the option values from it. AllowMaxDiscountPrice defaults to
     * -1, which turns off the cumulative cap in validateDiscount, and AllowBCMaxDiscount defaults
     * to 0, which turns off the minimum-discount check.
     */
    public void setSession(ISession session) {
        this.session = session;
        this.allowBCCouponInput = AllowBCCouponInput.isOn(this);
        this.allowMaxDiscountPrice = Utils.strToDoubleDef(Application.getBean(AllowMaxDiscountPrice.class).getValue(this), -1);
        this.allowBCMaxDiscount = Utils.strToDoubleDef(Application.getBean(AllowBCMaxDiscount.class).getValue(this), 0);
        this.isOrderCurrency = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        this.whs = TWHControl.getWHControl(this);
        this.isOrderProduceMode = ProduceModeSelect.isTrue(this);
    }

    /**
     * Only TBNotSupportException is turned into a fail result. Every other validation or lookup
     * failure leaves as an exception, and tx.commit is reached only at the end of a full pass.
     */
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        // Optional plugin; when present it fills extension fields on each body row before that row
        // is posted.
        var plugins = PluginFactory.getPlugin(this, Plugin_TAppTranOD_modify_execute.class);

        DataRow headIn = dataIn.head();
        // A ManageNo_ starting with "OW" lifts several guards here: Final_ input, confirmed
        // status, status reset and body Final_. That prefix is the only way past them.
        DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的数据！"), headIn.getBoolean("Final_") && !headIn.getString("ManageNo_").startsWith("OW"));

        String tbNo = headIn.getString("TBNo_");
        String tb = headIn.getString("TB_");
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));
        DataValidateException.stopRun(Lang.as("单别不允许为空！"), Utils.isEmpty(tb));
        DataValidateException.stopRun(Lang.as("备注内容过长，请控制在100个字符以内"), headIn.hasValue("Remark_") && headIn.getString("Remark_").length() > 100);
        // Rejects a ManageNo_ longer than the entity's declared column length before any database
        // write happens.
        EntityUtils.validateEntityFieldLength(OrdHeadEntity.class, "ManageNo_", headIn.getString("ManageNo_").length());

        validateCusCode(headIn.getString("CusCode_"));
        validateFastCorpNo(headIn.getString("FastCorpNo_")); // 检查一下代收企业客户是不是零售的
        validateDiscount(dataIn); // 检查优惠、资料合法性
        TranBCSave.validateBoxSales(this, dataIn); // 装箱数量校验

        // 检查客户采购单不能重复导入
        if (headIn.hasValue("CusOrdNo_") && TBType.DA.name().equals(headIn.getString("CusOrdNo_").substring(0, 2))) {
            // Runs only when the customer order number begins with the DA type prefix, so orders
            // imported from purchase documents cannot be duplicated across drafts.
            checkCusPurNo(headIn.getString("CusOrdNo_"), tbNo, headIn.getString("CusCode_"));
        }

        // 指定某个功能是否有修改权限（特殊配置）
        PassportRecord ps = new PassportRecord(this, TBType.OD.name().equals(tb) ? "sell.order.wholesale" : "make.plan.manage");
        // The permission checked depends on the order type. An async call, as judged by
        // DitengCommon.isAsync, skips the modify-permission check.
        DataValidateException.stopRun(String.format(Lang.as("您没有%s修改权限，不允许修改单据！"), (TBType.OD.name().equals(tb) ? Lang.as("销售订单") : Lang.as("生产订单"))), !ps.isModify() && !DitengCommon.isAsync(this, headIn));

        // The lookup is repeated here, and the rest of execute uses this local value for the
        // whcNone test and getBodyWH.
        TWHControl whs = TWHControl.getWHControl(this);// 检索是否需要单头/单身管理仓别
        // The lock key is the corp number plus "OD", so every order save for one corp is
        // serialized. The lock waits up to 3000 ms, and try-with-resources releases it and closes
        // the transaction on any exit.
        try (Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "OD"); Transaction tx = new Transaction(this);) {
            // 上锁
            if (!lock.requestLock("修改销售订单", 3000))
                throw new WorkingException(lock.message());

            // 验证合法性
            MysqlQuery cdsTranH = new MysqlQuery(this);
            // Loads the single header row; a missing order ends the call with
            // TBNoNotFindException.
            cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "OrdH", getCorpNo(), tbNo);
            cdsTranH.open();
            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // Loads every stored body row; it is both the set to prune and the target that input
            // rows are matched against by It_.
            cdsTranB.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "OrdB", getCorpNo(), tbNo);
            cdsTranB.open();
            // Always true after the eof check above. Status_ 1 (confirmed) is blocked unless
            // ManageNo_ starts with "OW", and Status_ 2 (in sign-off) is always blocked.
            if (!cdsTranH.eof()) {
                // 禁止对已确认的单据进行修改
                if ((cdsTranH.getInt("Status_") == 1) && !headIn.getString("ManageNo_").startsWith("OW"))
                    throw new DataQueryException(Lang.as("已确认的单据不可以进行修改保存！"));
                if (cdsTranH.getInt("Status_") == 2)
                    throw new DataQueryException(Lang.as("该单据在签核中，不允许修改，请刷新页面"));
            }
            // Once a header holds a customer order number, the input must keep exactly that value.
            // An empty stored value accepts any input.
            if (!"".equals(cdsTranH.getString("CusOrdNo_")) && !headIn.getString("CusOrdNo_").equals(cdsTranH.getString("CusOrdNo_")))
                throw new DataQueryException(String.format(Lang.as("销售订单 %s 已存在客户订单 %s，不允许导入其它订单！"), cdsTranH.getString("TBNo_"), cdsTranH.getString("CusOrdNo_")));

            // 更新单头数据
            cdsTranH.edit();
            // These header fields are copied from the input as a block; the fields below are set
            // one by one because they need checks or history entries.
            cdsTranH.copyRecord(headIn, new String[]{"ManageNo_", "Remark_", "BankName_", "FastCorpNo_",
                    "CusOrdNo_", "FreightWay_", "Logistics_", "FastMail_", "DeptCode_", "SalesScale_",
                    "RDCode_", "AddressCode_", "LineCode_"});
            if (headIn.hasValue("CusCode_")) {
                String cusCode = headIn.getString("CusCode_").trim();
                if (!cusCode.equals(cdsTranH.getString("CusCode_"))) {// 当修改客户编号时，记录历史流水
                    String tempStr = String.format(Lang.as("%s 将销售订单 %s 的付款客户变更为 %s"), getUserCode(), tbNo, cusCode);
                    HistoryLevel.Year1.append(this, tempStr);
                }
                cdsTranH.setValue("CusCode_", cusCode);
            }
            // Payment type is forced to 1 on every save, whatever the input says.
            cdsTranH.setValue("PayType_", 1);
            if (headIn.hasValue("RecCode_")) {
                String recCode = headIn.getString("RecCode_");
                if (!recCode.equals(cdsTranH.getString("RecCode_"))) {// 当修改客户编号时，记录历史流水
                    String tempStr = String.format(Lang.as("%s 将销售订单 %s 的收货客户变更为 %s"), getUserCode(), tbNo, recCode);
                    HistoryLevel.Year1.append(this, tempStr);
                }
                cdsTranH.setValue("RecCode_", recCode);
                // A blank receiving customer falls back to the paying customer set just above.
                if ("".equals(Utils.trim(cdsTranH.getString("RecCode_"))))
                    cdsTranH.setValue("RecCode_", cdsTranH.getString("CusCode_"));
            }
            if (headIn.hasValue("SPCode_"))
                cdsTranH.setValue("SPCode_", headIn.getString("SPCode_"));
            if (headIn.hasValue("ID_"))
                cdsTranH.setValue("ID_", headIn.getString("ID_"));
            if (headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            if (headIn.hasValue("SalesCode_"))
                cdsTranH.setValue("SalesCode_", headIn.getString("SalesCode_"));
            if (headIn.hasValue("OutDate_")) {
                // A delivery date earlier than the stored order date returns a fail result before
                // anything is committed. The same date also becomes the production date, unless
                // MakeDate_ below overrides it.
                if (headIn.getFastDate("OutDate_").compareTo(cdsTranH.getFastDate("TBDate_")) == -1)
                    return fail(Lang.as("订单交期小于此单的单据日期，不允许执行！"));
                cdsTranH.setValue("OutDate_", headIn.getFastDate("OutDate_"));
                cdsTranH.setValue("MakeDate_", headIn.getFastDate("OutDate_"));// 生产日期
            }
            if (headIn.hasValue("MakeDate_"))
                cdsTranH.setValue("MakeDate_", headIn.getFastDate("MakeDate_"));// 生产日期
            cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
            // Any ordinary edit sends the order back to draft (Status_ 0, not final); "OW" orders
            // keep their status.
            if (!headIn.getString("ManageNo_").startsWith("OW")) {
                cdsTranH.setValue("Status_", 0);
                cdsTranH.setValue("Final_", false);
            }
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
            cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
            cdsTranH.setValue("HistAmount_", headIn.getDouble("HistAmount_"));
            cdsTranH.setValue("BankAmount_", headIn.getDouble("BankAmount_"));
            cdsTranH.setValue("FastAmount_", headIn.getDouble("FastAmount_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            // While stored body rows exist, the quotation contract number CCNo_ must not change,
            // because the body lines may refer to that contract.
            if (!cdsTranB.eof()) {
                if (!(cdsTranH.getString("CCNo_").equals(headIn.getString("CCNo_"))))
                    throw new DataValidateException(Lang.as("单身不为空，不允许修改报价合同！"));
            }
            cdsTranH.setValue("CCNo_", headIn.getString("CCNo_"));
            // When warehouses are not managed, the header warehouse is overwritten with a fixed
            // localized label, so the empty-warehouse check below cannot fail in that mode.
            if (whs == TWHControl.whcNone)
                cdsTranH.setValue("WHCode_", Lang.as("仓库"));// 当不管理仓别时，仓别栏位写成固定字符
            if (headIn.hasValue("MakeTB_"))
                cdsTranH.setValue("MakeTB_", headIn.getString("MakeTB_"));
            if (headIn.hasValue("TemplateNo_")) {
                // Switching to a different template clears a non-empty OrderNo_ that was tied to
                // the old one.
                if (Utils.isNotEmpty(cdsTranH.getString("OrderNo_")) && !headIn.getString("TemplateNo_").equals(cdsTranH.getString("TemplateNo_")))
                    cdsTranH.setValue("OrderNo_", "");
                cdsTranH.setValue("TemplateNo_", headIn.getString("TemplateNo_"));
            }
            cdsTranH.post();
            // The warehouse is read back after the post, so it holds the whcNone label or the
            // input value. It serves as the default for each body row's warehouse.
            String whCode = cdsTranH.getString("WHCode_");
            if ("".equals(whCode))
                throw new DataQueryException(Lang.as("仓别不允许为空"));

            // 如果有新规格的仓别，增加在单身仓别进行提取，如果没有，则按默认的仓库进行取值
            boolean UpdateWHCode = dataIn.fields().exists("WHCode_");
            // 准备库存帐更新
            UpdateManager um = new UpdateManager(this);
            // The stock book month comes from the order date, for example a TBDate_ in March posts
            // to that year's March.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            cdsTranB.first();

            // 尝试修正单头工单性质
            dataIn.first();
            // Only for an order with no stored body rows: the first input part's source decides
            // MakeTB_. A purchased part gives DA, an outsourced part gives DB, and anything else
            // gives MK. This overrides a MakeTB_ given in the header.
            if (cdsTranB.eof() && !dataIn.eof() && dataIn.current().hasValue("PartCode_")) {
                String partCode = dataIn.getString("PartCode_");
                Optional<PartinfoEntity> findOne = EntityQuery.findOne(this, PartinfoEntity.class, partCode);
                if (findOne.isPresent()) {
                    OrdHeadEntity.MakeTBEnum make;
                    PartinfoEntity.PartSourceEnum partSource = findOne.get().getPartSource_();
                    switch (partSource) {
                        case 外购件:
                            make = OrdHeadEntity.MakeTBEnum.DA;
                            break;
                        case 委外件:
                            make = OrdHeadEntity.MakeTBEnum.DB;
                            break;
                        default:
                            make = OrdHeadEntity.MakeTBEnum.MK;
                            break;
                    }
                    cdsTranH.edit();
                    cdsTranH.setValue("MakeTB_", make.name());
                    cdsTranH.post();
                }
            }

            // 需要删除的单身
            while (!cdsTranB.eof()) {
                // Stored rows whose It_ still appears in the input are kept for the update pass;
                // the rest are deleted.
                if(dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                    continue;
                }
                // Deleting a production-order row posts its make quantity as a negative MRP entry.
                // updateODMKNos then removes this order number from the source sales row and
                // lowers its ODToMKNum_ by the deleted quantity.
                if (TBType.MK.name().equals(cdsTranH.getString("TB_"))) {
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setMakeNum(cdsTranB.getDouble("MakeNum_") * -1);
                    // 更新生产要货单编号
                    updateODMKNos(cdsTranB.getString("CusPurNo_"), cdsTranB.getString("CusPurIt_"), tbNo, cdsTranB.getString("PartCode_"), cdsTranB.getDouble("MakeNum_"));
                }
                cdsTranB.delete();
            }

            // 根据输入的数据更新单身
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);
            int it = 0;
            double toriAmount = 0, boxOriAmount = 0;
            boolean enableCWCode = EnableWHManage.isOn(this);
            boolean avaiOption = AvailableStockOption.isOn(this); // 取可用库存 或 实际库存 库存
            dataIn.first();
            while (dataIn.fetch()) {
                if (dataIn.getBoolean("Final_") && !headIn.getString("ManageNo_").startsWith("OW"))
                    throw new DataValidateException(Lang.as("不允许直接生效单据内容！"));
                // Quantity must be positive: Num_ for sales orders, MakeNum_ for production
                // orders. Any other type throws TBNotSupportException, which the catch below turns
                // into a fail result.
                if (tb.equals(TBType.OD.name()))
                    DataValidateException.stopRun(Lang.as("订购数量不允许为0"), dataIn.getDouble("Num_") <= 0);
                else if (tb.equals(TBType.MK.name()))
                    DataValidateException.stopRun(Lang.as("数量不允许为0"), dataIn.getDouble("MakeNum_") <= 0);
                else
                    throw new TBNotSupportException(tb);
                DataValidateException.stopRun(Lang.as("备注长度输入过长，不允许超过200个字符长度，请重新输入"), dataIn.getString("Remark_").length() > 200);

                // For an existing row, num later becomes the change in quantity. For example, a
                // stored 5 edited to 8 gives 3, and a new row keeps its full quantity.
                double num = (TBType.OD.name().equals(tb)) ? dataIn.getDouble("Num_") : dataIn.getDouble("MakeNum_");

                // Without an It_ column, rows are numbered 1, 2, 3 in input order; with one, the
                // input value is used and matched against the stored rows.
                it = dataIn.fields().exists("It_") ? dataIn.getInt("It_") : it + 1;
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                    num = num - ((TBType.OD.name().equals(tb)) ? cdsTranB.getDouble("Num_") : cdsTranB.getDouble("MakeNum_"));
                } else {
                    // A new row inherits CorpNo_, TBNo_ and Final_ from the header and starts with
                    // zero shipped, returned, cost and finish counters. ToMK_ is 0 for sales
                    // orders and 1 for production orders.
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), new String[]{"CorpNo_", "TBNo_", "Final_"});
                    cdsTranB.setValue("OutNum_", 0);
                    cdsTranB.setValue("SpareOut_", 0);
                    cdsTranB.setValue("RetNum_", 0);
                    cdsTranB.setValue("CostUP_", 0);
                    cdsTranB.setValue("Finish_", 0);// 0代表未完结
                    cdsTranB.setValue("MKFinish_", 0);
                    cdsTranB.setValue("ToMK_", (TBType.OD.name().equals(tb)) ? 0 : 1);
                }

                cdsTranB.copyRecord(dataIn.current(), new String[]{"PartCode_", "Desc_",
                        "Spec_", "Unit_", "Unit1_", "CurStock_", "Remark_"});
                cdsTranB.setValue("CusPurNo_", dataIn.getString("CusPurNo_"));
                cdsTranB.setValue("CusPurIt_", dataIn.getInt("CusPurIt_"));
                cdsTranB.setValue("CCNo_", dataIn.getString("CCNo_"));
                cdsTranB.setValue("CCIt_", dataIn.getInt("CCIt_"));
                // The body delivery date follows the header date when one was given. Otherwise the
                // row's own date is used, checked against the order date, and a missing date
                // defaults to today plus 3 days.
                if (headIn.hasValue("OutDate_")) {
                    cdsTranB.setValue("OutDate_", cdsTranH.getDatetime("OutDate_"));
                } else {
                    if (dataIn.fields().exists("OutDate_")) {
                        if (dataIn.getFastDate("OutDate_").compareTo(cdsTranH.getFastDate("TBDate_")) == -1)
                            throw new DataQueryException(Lang.as("订单交期小于此单的单据日期，不允许执行！"));
                        cdsTranB.setValue("OutDate_", dataIn.getFastDate("OutDate_"));
                    } else {
                        cdsTranB.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());
                    }
                }
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
                cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
                cdsTranB.setValue("BoxOriUP_", dataIn.getDouble("BoxOriUP_"));
                cdsTranB.setValue("UPControl_", dataIn.getInt("UPControl_"));
                cdsTranB.setValue("MakeNum_", dataIn.getDouble("MakeNum_"));
                cdsTranB.setValue("InNum_", dataIn.getDouble("InNum_"));
                cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                // 由插件补充单身扩展字段
                if (plugins.isPresent()) {
                    // The plugin receives the row being built and the head value proof_num_.
                    plugins.get().execute_appendToBodyExtend(this, cdsTranB.current(), dataIn.head().getDouble("proof_num_"));
                }
                if (dataIn.fields().exists("PlanNum_"))
                    cdsTranB.setValue("PlanNum_", dataIn.getDouble("PlanNum_"));

                // A zero conversion rate falls back to 1 with Num1_ equal to Num_, so the box
                // amount below still has a quantity to multiply.
                if (dataIn.getDouble("Rate1_") != 0) {
                    cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
                } else {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
                }
                // 如果是促销赠品则装箱金额为0
                cdsTranB.setValue("BoxOriAmount_",
                        dataIn.getDouble("SpareNum_") > 0 ? 0 : cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));
                if (UpdateWHCode)
                    cdsTranB.setValue("WHCode_", dataIn.getString("WHCode_"));
                // getBodyWH picks this row's warehouse, with the header warehouse whCode as the
                // fallback; an empty result is rejected.
                String cwCode = whs.getBodyWH(dataIn, whCode); // 处理单身仓位
                if ("".equals(cwCode))
                    throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                // When the row's warehouse differs from the stored one (which includes a new row
                // whose stored value is empty), CurStock_ is reloaded. Warehouse management
                // selects a per-warehouse or corp-wide figure, and the available-stock option
                // selects available or on-hand quantity.
                if (!cdsTranB.getString("CWCode_").equals(cwCode)) { // 仓位变动后，需要同步更新当前库存
                    String partCode = cdsTranB.getString("PartCode_");
                    double stockNum = 0.0;
                    if (enableCWCode) {
                        if (avaiOption)
                            stockNum = GetStockDetail.getAvaiNum(this, partCode, cwCode);
                        else
                            stockNum = GetStockDetail.getStockNum(this, partCode, cwCode);
                    } else {
                        if (avaiOption)
                            stockNum = GetStockTotal.getAvaiNum(this, getCorpNo(), partCode);
                        else
                            stockNum = GetStockTotal.getStockNum(this, getCorpNo(), partCode);
                    }
                    cdsTranB.setValue("CurStock_", stockNum);
                }
                // 生产订单模式下，订单不会生成MRP日志，只有生成生产订单时才会处理MRP
                if (TBType.OD.name().equals(tb) && isOrderProduceMode)
                    cdsTranB.setValue("MRPDisable_", true);
                cdsTranB.setValue("CWCode_", cwCode);
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());

                // For these two corp numbers on sales orders, a blank row remark is filled from
                // the stored customer-part remark, and a non-blank remark is saved back as the new
                // stored remark.
                if (TBType.OD.name().equals(tb) && ("164003".equals(this.getCorpNo()) || "214015".equals(this.getCorpNo()))) {
                    if ("".equals(cdsTranB.getString("Remark_")))
                        cdsTranB.setValue("Remark_", getCusPartRemark(cdsTranH.getString("CusCode_"), cdsTranB.getString("PartCode_")));
                    else
                        checkCusPartRemark(cdsTranH.getString("CusCode_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("Remark_"));
                }

                // With the customer plugin enabled and all three columns present, the row's
                // customer model, customer part code and remark are saved to the customer-part
                // store under the head customer.
                if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class) && dataIn.exists("cusModel_") && dataIn.exists("CusPartCode_") && dataIn.exists("remark_"))
                    updateCusPart(handle, dataIn.head().getString("CusCode_"), dataIn.current());

                cdsTranB.post();

                // Production-order rows post the quantity change num to MRP. updateODMKNos with an
                // empty order number leaves MKNos_ alone and raises ODToMKNum_ by num.
                if (TBType.MK.name().equals(tb)) {
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setMakeNum(num);
                    // 更新生产要货单编号
                    updateODMKNos(cdsTranB.getString("CusPurNo_"), cdsTranB.getString("CusPurIt_"),
                            "", cdsTranB.getString("PartCode_"), -num);
                }
                // Totals are summed from the posted body values, not from the input head, and then
                // replace the head amounts below.
                boxOriAmount += cdsTranB.getDouble("BoxOriAmount_");
                toriAmount += cdsTranB.getDouble("OriAmount_");
            }
            // Applies the collected MRP entries inside the same transaction, so a later failure
            // before commit does not leave them half applied.
            um.execute();
            cdsTranB.first();
            // Without a header delivery date, the header takes the first body row's delivery date
            // when the two differ.
            if (!headIn.hasValue("OutDate_") && !cdsTranB.eof()) {
                if (cdsTranH.getDatetime("OutDate_").compareTo(cdsTranB.getDatetime("OutDate_")) != 0) {
                    cdsTranH.edit();
                    cdsTranH.setValue("OutDate_", cdsTranB.getString("OutDate_"));
                    cdsTranH.post();
                }
            }

            // 更新单头金额
            cdsTranH.edit();
            // Outside order-currency mode both header amounts are the plain body total. In that
            // mode Amount_ is the total rounded in the order currency, and TOriAmount_ is total ×
            // ExRate_ rounded in the default currency; for example 100 at rate 7 gives 700.
            if (!isOrderCurrency) {
                // 更新本位币与外币的计算结果
                cdsTranH.setValue("Amount_", toriAmount);// 外币汇总
                cdsTranH.setValue("TOriAmount_", toriAmount);// 本币汇总
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));// 外币汇总
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), toriAmount * cdsTranH.getDouble("ExRate_")));// 本币汇总
            }
            cdsTranH.setValue("BoxAmount_", boxOriAmount);
            cdsTranH.post();
            // 将单身的It_值按行序重新整理一遍
            setBodyReindex(cdsTranB);
            // Renumbering happens before the commit, so the stored It_ values end up as contiguous
            // row positions.
            tx.commit();
            // The reply is the body dataset, with the saved header copied into its head, state set
            // to 1 and storage disabled.
            cdsTranB.head().copyValues(cdsTranH.current());
            return cdsTranB.setState(1).disableStorage();
        } catch (TBNotSupportException e) {
            log.error(e.getMessage(), e);
            return fail(e.getMessage());
        }
    }

    // 将单身的It_值按行序重新整理一遍
    private void setBodyReindex(final MysqlQuery cdsTranB) {
        // Sets each row's It_ to its row position, which closes the gaps that deleted rows leave.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    // 更新生产要货单编号
    private void updateODMKNos(String cusPurNo, String cusPurIt, String mkNo, String partCode, double num) {
        // Only sales order references (those starting with "OD") are updated; production rows that
        // point elsewhere are ignored.
        if (!cusPurNo.startsWith("OD"))
            return;
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "OrdB");
        dsB.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), cusPurNo, cusPurIt);
        dsB.add("and PartCode_='%s'", partCode);
        dsB.open();
        // Matches the source sales row by order number, line number and part code; no match means
        // no change.
        if (!dsB.eof()) {
            String mkNos = dsB.getString("MKNos_");
            if (!"".equals(mkNos)) {
                // Rebuilds the comma list without mkNo. For example, "MK1,MK2" minus "MK1" gives
                // "MK2,", which is saved as "MK2". An empty mkNo leaves MKNos_ untouched.
                String[] items = mkNos.split(",");
                String arr = "";
                for (String item : items) {
                    if (item.equals(mkNo)) {
                        continue;
                    }
                    arr += item + ",";
                }
                dsB.edit();
                if (!"".equals(mkNo)) {
                    if (!"".equals(arr)) {
                        dsB.setValue("MKNos_", arr.substring(0, arr.length() - 1));
                    } else {
                        dsB.setValue("MKNos_", "");
                    }
                }
                // ODToMKNum_ moves by -num: a deletion passes the quantity and lowers it, an
                // upsert passes -delta and raises it. For example, 10 with num 4 gives 6.
                dsB.setValue("ODToMKNum_", dsB.getDouble("ODToMKNum_") - num);
                dsB.post();
            }
        }
    }

    // 检查客户采购单不能重复导入
    private void checkCusPurNo(String cusOrdNo, String tbNo, String cusCode) throws DataQueryException {
        // Looks for another draft (Status_ 0, not final) sales order for the same customer that
        // already holds this customer order number; finding one stops the save.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s ", "OrdH");
        cdsTmp.add("where CorpNo_='%s' and TB_='OD' and TBNo_<>'%s' and CusCode_='%s' ", getCorpNo(), tbNo, cusCode);
        cdsTmp.add("and CusOrdNo_='%s' and Status_=0 and Final_=0 ", cusOrdNo);
        cdsTmp.open();
        if (!cdsTmp.eof())
            throw new DataQueryException(String.format(Lang.as("采购订单 %s 已存在草稿的销售订单 %s，不允许重复导入！"), cusOrdNo, cdsTmp.getString("TBNo_")));
    }

    // 检查一下代收企业客户是不是零售的
    private void validateFastCorpNo(String fastCorpNo) throws CusNotFindException, DataQueryException {
        // An empty collecting corp skips the check. Otherwise the customer must exist and have
        // SalesMode_ 0, and the error message shows its short name, or the code when no short name
        // exists.
        if (!"".equals(fastCorpNo)) {
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);

            int salesMode = cl.get(fastCorpNo)
                    .orElseThrow(() -> new CusNotFindException(fastCorpNo))
                    .getSalesMode_();
            if (salesMode != 0) {
                throw new DataQueryException(String.format(Lang.as("代收企业 %s 为零售流程，请您选择批发流程的代收企业！"), cl.getOrDefault(CusInfoEntity::getShortName_, fastCorpNo)));
            }
        }
    }

    /**
     * Reads the stored remark for this corp, customer and part from the customer-part collection,
     * or returns "" when none exists.
     */
    private String getCusPartRemark(String cusCode, String partCode) {
        MongoQuery ds = new MongoQuery(this);
        ds.add("select * from %s ", MongoTable.getCusPart());
        ds.add("where corpNo_='%s' ", getCorpNo());
        ds.add("and cusCode_='%s' and partCode_='%s' ", cusCode, partCode);
        ds.open();
        return ds.eof() ? "" : ds.getString("remark_");
    }

    /**
     * Upserts the remark for this corp, customer and part: it inserts a keyed record when none
     * exists, and otherwise overwrites remark_.
     */
    private void checkCusPartRemark(String cusCode, String partCode, String remark) {
        MongoQuery ds = new MongoQuery(this);
        ds.add("select * from %s ", MongoTable.getCusPart());
        ds.add("where corpNo_='%s' ", getCorpNo());
        ds.add("and cusCode_='%s' and partCode_='%s' ", cusCode, partCode);
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("corpNo_", getCorpNo());
            ds.setValue("cusCode_", cusCode);
            ds.setValue("partCode_", partCode);
        } else {
            ds.edit();
        }
        ds.setValue("remark_", remark);
        ds.post();
    }

    // 更新客户商品型号、料号与备注
    private void updateCusPart(IHandle handle, String cusCode, DataRow dataRow) {
        String partCode = dataRow.getString("PartCode_");
        MongoQuery ds = new MongoQuery(this);
        ds.add("select * from %s ", MongoTable.getCusPart());
        ds.add("where corpNo_='%s' ", handle.getCorpNo());
        ds.add("and cusCode_='%s' and partCode_='%s' ", cusCode, partCode);
        ds.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("cusModel_", dataRow.getString("cusModel_"));
            ds.setValue("CusPartCode_", dataRow.getString("CusPartCode_"));
            ds.setValue("remark_", dataRow.getString("remark_"));
            ds.post();
        } else if (dataRow.hasValue("cusModel_") || dataRow.hasValue("CusPartCode_") || dataRow.hasValue("remark_")) {
            ds.append();
            ds.setValue("corpNo_", getCorpNo());
            ds.setValue("cusCode_", cusCode);
            ds.setValue("partCode_", partCode);
            ds.setValue("cusModel_", dataRow.getString("cusModel_"));
            ds.setValue("CusPartCode_", dataRow.getString("CusPartCode_"));
            ds.setValue("remark_", dataRow.getString("remark_"));
            ds.post();
        }
    }

    // 检查优惠、资料合法性
    private void validateDiscount(DataSet dataIn)
            throws CusNotFindException, WorkingException, PartNotFindException, DataValidateException {
        // total accumulates across rows, so the discount cap applies to the whole order rather
        // than to single rows.
        double total = 0;
        TVirtualProduct vp = new TVirtualProduct();
        String cusCode = dataIn.head().getString("CusCode_");
        double discount = getCusDiscount(cusCode);
        String currency = dataIn.head().getString("Currency_");
        String defCurrency = currencyRate.getDefaultCurrency(this);
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        price.setCcNo(dataIn.head().getString("CCNo_"));
        // Every part code is registered with the price loader before the loop, so prices can be
        // fetched in one batch.
        dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));

        for (dataIn.first(); dataIn.fetch(); ) {
            if (whs == TWHControl.whcBody) {
                DataValidateException.stopRun(Lang.as("单身仓别不允许为空"), "".equals(dataIn.getString("CWCode_").trim()));
            }
            // Virtual parts are skipped unless the code is "{03}", and all rows are skipped for
            // one specific user code.
            if ((vp.IsVirtual(dataIn.getString("PartCode_")) && !"{03}".equals(dataIn.getString("PartCode_"))) || "15202510".equals(this.getUserCode()))
                continue;

            double value;
            // In order-currency mode with a foreign currency, the contract price in that currency
            // is used; otherwise the default-currency price is used. A missing price gives 0.
            if (this.isOrderCurrency && !currency.equals(defCurrency)) {
                value = price.of(dataIn.getString("PartCode_")).orGetCCPrice(currency, 0.0).get();
            } else {
                value = price.of(dataIn.getString("PartCode_")).orGetCCPrice(0.0).get();
            }

            // 折率与单价皆为0时，恢复为不打折
            if (dataIn.getDouble("Discount_") == 0 && dataIn.getDouble("GoodUP_") == 0)
                dataIn.setValue("Discount_", 1);
            // 当没有给与客户临时优惠的权限，又给了折扣时，提示不允许执行
            if (!allowBCCouponInput && dataIn.getDouble("Discount_") < 1) {
                // Without coupon rights, a discount below 1 is refused only when the row has no
                // known price, no promotion number SPNo_, and a discount different from the
                // customer's standard one.
                DataValidateException.stopRun(Lang.as("您没有批发销售时给与客户临时优惠的权限，不允许执行！"),
                        value == 0 && "".equals(dataIn.getString("SPNo_")) && (discount != dataIn.getDouble("Discount_")));
            }
            // 当有给与客户临时优惠的权限时，累计优惠金额不得超出最大允许优惠金额
            if (allowBCCouponInput && allowMaxDiscountPrice > -1) {
                // Each "{03}" row subtracts its OriAmount_ from total. For example, amounts -30
                // then -50 give 30 then 80, and against a cap of 60 the second row stops the save.
                if ("{03}".equals(dataIn.getString("PartCode_"))) {
                    total = total - dataIn.getDouble("OriAmount_");
                    DataValidateException.stopRun(String.format(Lang.as("您当前的优惠累计金额%s已超出系统设置的最大允许优惠金额 %s，不允许执行！"), total, allowMaxDiscountPrice),
                            total > allowMaxDiscountPrice);
                }
            }
            // 打折率低于系统设置的最大打折率时提示
            if (allowBCMaxDiscount > 0 && allowBCMaxDiscount > dataIn.getDouble("Discount_")) {
                // With the floor set, for example 0.8, a row discount of 0.7 is refused only when
                // the price is missing or differs from OriUP_, there is no SPNo_, and the discount
                // differs from the customer's standard one.
                DataValidateException.stopRun(String.format(Lang.as("您当前的打折率 %s 低于系统设置的最大打折率，不允许执行！"), dataIn.getString("Discount_")),
                        (value == 0 || (value > 0 && value != dataIn.getDouble("OriUP_")))
                                && "".equals(dataIn.getString("SPNo_")) && (discount != dataIn.getDouble("Discount_")));
            }
        }
    }

    // 获取客户优惠比率
    private double getCusDiscount(String cusCode) throws CusNotFindException {
        // An unknown customer raises CusNotFindException; otherwise the customer's standard
        // discount rate is returned.
        CusInfoEntity entity = EntityQuery.findBatch(this, CusInfoEntity.class).get(cusCode).orElse(null);
        if (entity == null) {
            throw new CusNotFindException(cusCode);
        }
        return entity.getDiscount_();
    }

    private void validateCusCode(String cusCode) throws DataValidateException {
        // Rejects a null or empty code, then requires a matching customer row in this corp.
        if (cusCode == null || "".equals(cusCode))
            throw new DataValidateException(Lang.as("客户代码不允许为空，请检查您的输入或退出系统再试一次！"));
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select Code_ from %s where CorpNo_=N'%s' and Code_=N'%s'", "cusinfo", getCorpNo(), cusCode);
        cdsCus.open();
        DataValidateException.stopRun(Lang.as("客户代码不存在，请检查您的输入或退出系统再试一次！"), cdsCus.eof());
    }

    /**
     * Extension point that fills extra fields on a body row before it is posted, given the handle,
     * the row and the head proof_num_ value.
     */
    public interface Plugin_TAppTranOD_modify_execute extends Plugin {
        void execute_appendToBodyExtend(IHandle handle, DataRow dataR, Double inputNum);
    }

    @Override
    public ISession getSession() {
        // Returns the session stored by setSession; it is null until setSession has been called.
        return this.session;
    }
}
