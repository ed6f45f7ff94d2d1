package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.SecurityPolice;
import com.sytenix.stock.forms.lotNo.LotNo_AB;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.ar.entity.ToBillTypeEnum;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.entity.QCType;
import site.diteng.common.make.service.ISvrTranQC;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pur.entity.Trana2h;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.common.stock.entity.Tranc2hEntity;
import site.diteng.trade.api.ApiTranAB;

@Component
@Scope("prototype")
public class TAppTranAB extends CustomService implements ApiTranAB {

    @Autowired
    private UserList userList;
    private static final int MAX_SCALE = 500;

    @Autowired
    public CurrencyRate currencyRate;

    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Both entry points need the purchase.stock.in permission, checked with the action matching
     * each method, before the shared save runs.
     */
    public boolean append() throws DataException {
        if (!SecurityPolice.check(this, "purchase.stock.in", "insert")) {
            return fail(
                    String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "append"));
        }
        return Save();
    }

    public boolean modify() throws DataException {
        if (!SecurityPolice.check(this, "purchase.stock.in", "update")) {
            return fail(
                    String.format(Lang.as("权限不足，您不能执行 %s.%s"), this.getClass().getName(), "modify"));
        }
        return Save();
    }

    /**
     * This loads the header and lines of an existing document for display. It resolves supplier,
     * user and receive-dispatch codes to names and sets IsFree_ and a default warehouse on each
     * line.
     */
    public boolean download() throws TBNoNotFindException, DataException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        // 获取单号
        String tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException(Lang.as("单号为空，请重新进入单据！"));
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        //带出供应商
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);

        dataOut().head().copyValues(cdsTranH.current());
        dataOut().head().setValue("RecName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("RecCode_")));
        dataOut().head().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("SupCode_")));
        // Depute_ is read as a string from the supplier entity and interpreted as a boolean just
        // below.
        dataOut().head().setValue("Depute_", supList.getOrDefault(supInfoEntity -> String.valueOf(supInfoEntity.getDepute_()), cdsTranH.getString("SupCode_")));
        //设置委托加工单号
        if (dataOut().head().getBoolean("Depute_")) {
            // This looks up the outsourcing order whose ManageNo_ points to this document,
            // ignoring rows with Status_ -1 or lower. An empty string is used when none is found.
            EntityOne<Tranc2hEntity> entityBA = EntityOne.open(this, Tranc2hEntity.class,
                    where -> {
                        where.eq("ManageNo_", tbNo);
                        where.gt("Status_", -1);
                    });
            dataOut().head().setValue("BANo_", entityBA.isEmpty() ? "" : entityBA.get().getTBNo_());
        }
        //查找操作员姓名
        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", userList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));
        //如果包含了收货代码，那么需要查找代码的名称
        if (dataOut().head().hasValue("RDCode_")) {
            var findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
            dataOut().head().setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_, dataOut().head().getString("RDCode_")));
        }
        cdsTranB.fields().copyTo(dataOut().fields());
        cdsTranB.moveTo(dataOut(), item -> {
            // A line is marked free when its spare quantity is positive.
            item.setValue("IsFree_", item.getDouble("SpareNum_") > 0);

            //代入默认仓别
            if (!item.hasValue("DefaultCW_")) {
                item.setValue("DefaultCW_", item.getString("PartDefaultCW"));
            }
        });
        getODManageNo();
        return true;

    }

    /**
     * This fills BManageNo for each output line from the PurB row matching its purchase number and
     * PurIt_. The purchase numbers are joined as a quoted list for the IN clause.
     */
    private void getODManageNo() {
        this.dataOut().first();
        var stream = dataOut().records().stream();
        String purNos = stream.filter(d -> !Utils.isEmpty(d.getString("PurNo_")))
                .map(d -> String.format("'%s'", d.getString("PurNo_"))).collect(Collectors.joining(","));

        MysqlQuery cdsPurb = new MysqlQuery(this);
        cdsPurb.add("select TBNo_,It_,ODManageNo_ from %s", "PurB");
        SqlWhere where = cdsPurb.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.in("TBNo_", purNos).build();
        cdsPurb.openReadonly();
        // first() was called above, so fetch() visits every output row starting from the first
        // one.
        while (this.dataOut().fetch()) {
            String purNo = this.dataOut().getString("PurNo_");
            if (cdsPurb.locate("TBNo_;It_", purNo, this.dataOut().getInt("PurIt_"))) {
                this.dataOut().setValue("BManageNo", cdsPurb.getString("ODManageNo_"));
            }
        }
    }

    //进货入仓
    public boolean Save() throws DataException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        String key = String.join(".", getCorpNo(), tbNo);
        try (Locker lock = new Locker(Trana2h.class.getSimpleName(), key);
             Transaction tx = new Transaction(this)) {
            // The lock key is corp number plus document number, so two saves of the same document
            // cannot interleave. A new document still has an empty number here, so new documents
            // share one lock key per corp. The wait limit is 3000 ms.
            if (!lock.requestLock("进货单修改作业", 3000)) {
                throw new DataValidateException(lock.message());
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // An empty number means a new document. The number is generated inside the lock and
            // transaction, so a rollback leaves no header row under it.
            if ("".equals(tbNo)) {
                tbNo = BuildTBNo.CreateOfTB(this, TBType.AB);
            }
            TWHControl whs = TWHControl.getWHControl(this);

            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            // Confirmed documents (Status_ 1) are read-only. Any save resets the status to 0
            // below.
            if (!cdsTranH.eof() && (cdsTranH.getInt("Status_") == 1))
                throw new DataValidateException(Lang.as("已确认的单据不可以进行修改保存！"));

            if (cdsTranH.eof()) {
                // 新建数据
                cdsTranH.append();
                cdsTranH.setValue("ID_", Utils.newGuid());
                cdsTranH.setValue("UpdateKey_", Utils.newGuid());
                cdsTranH.setValue("AppUser_",
                        headIn.hasValue("AppUser_") ? headIn.getString("AppUser_") : getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
                cdsTranH.setValue("Tax_", 0);
                cdsTranH.setValue("BillNo_", "");
                cdsTranH.setValue("ToBill_", ToBillTypeEnum.待抛转);
            } else {
                // 不能修改抛转状态
                cdsTranH.edit();
            }
            // 复制关键信息
            cdsTranH.copyRecord(headIn, new String[]{"SupCode_", "SalesCode_", "ManageNo_", "Remark_", "RecCode_",
                    "SupBCNo_", "FastMail_", "Logistics_", "TaxRate_", "RDCode_"});
            cdsTranH.setValue("BankName_", headIn.getString("BankName_"));
            cdsTranH.setValue("CashAmount_", headIn.getDouble("CashAmount_"));
            cdsTranH.setValue("PayType_", 1);
            // GiveAmount_ is rounded with roundTo(…, -4), using the same scale argument shown
            // here.
            if (headIn.exists("PayAmount_")) {
                cdsTranH.setValue("PayAmount_", headIn.getDouble("PayAmount_"));
                cdsTranH.setValue("GiveAmount_", Utils.roundTo(headIn.getDouble("GiveAmount_"), -4));
            }

            cdsTranH.setValue("TBDate_", headIn.exists("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            cdsTranH.setValue("TB_", TBType.AB.name());
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
            cdsTranH.setValue("BoxAmount_", headIn.getDouble("BoxAmount_"));
            cdsTranH.setValue("Amount_", headIn.getDouble("Amount_"));
            cdsTranH.setValue("Currency_", headIn.getString("Currency_"));
            cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_"));
            cdsTranH.setValue("PayType_", headIn.getInt("PayType_"));
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("IsReturn_", headIn.getBoolean("IsReturn_"));

            // When no receiver code is given, the supplier code is used.
            if ("".equals(Utils.trim(cdsTranH.getString("RecCode_")))) {
                // 使用供应商代码
                cdsTranH.setValue("RecCode_", cdsTranH.getString("SupCode_"));
            }
            cdsTranH.setValue("ERPControl_", 0);
            cdsTranH.setValue("UpdateUser_", headIn.hasValue("UpdateUser_") ? headIn.getString("UpdateUser_") : this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            if (headIn.exists("WHCode_")) {
                cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            }
            // Without warehouse control the header gets a fixed localized warehouse name. The
            // emptiness and existence checks below then validate that name like any other.
            if (whs.equals(TWHControl.whcNone)) {
                cdsTranH.setValue("WHCode_", Lang.as("仓库"));
            }

            //如果有采购单号，说明是从采购单传递过来
            if (headIn.hasValue("OrderNo_")) {
                cdsTranH.setValue("OrderNo_", headIn.getString("OrderNo_"));
                //反写来源单据
                if (headIn.hasValue("DAToAB")) {
                    backBusiness(this, cdsTranH, headIn.getString("OrderNo_"));
                }
            }

            // The header is posted before the warehouse check, and a failing check throws. Closing
            // the transaction without commit then discards the header.
            cdsTranH.post();

            // 单头仓库不能为空
            String whCode = cdsTranH.getString("WHCode_");
            if ("".equals(whCode)) {
                throw new DataValidateException(Lang.as("仓别不允许为空"));
            } else {
                //验证单头仓库是否允许作业
                var item = EntityQuery.findOne(this, StockCWListEntity.class, whCode)
                        .orElseThrow(() -> new DataQueryException(
                                String.format(Lang.as("单头仓别 %s 不存在，不允许作业！"), whCode)));
                if (item.getDisable_()) {
                    throw new DataValidateException(String.format(Lang.as("单头仓别 %s 已停用，不允许作业！"), whCode));
                }
            }

            UpdateManager um = new UpdateManager(this);
            // 设置单据日期的月份
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            if (SupplyQuotationGrade.isOn(this) && !isOrderMenu) {
                String supCode = headIn.getString("SupCode_");
                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                dataIn.forEach(row -> price.prepare(row.getString("PartCode_")));
                dataIn.first();
                while (dataIn.fetch()) {
                    //修改时，采购量发生了改变
                    if (cdsTranB.locate("It_", dataIn.getInt("It_")) && cdsTranB.getDouble("Num_") != dataIn
                            .getDouble("Num_")) {
                        //采购数量来自于采购单时不自动修改，不来自于购单时自动读取报价
                        boolean isFromPurchaseMrpLot = !"".equals(dataIn.getString("PurNo_"));
                        if (!isFromPurchaseMrpLot) {
                            String partCode = dataIn.getString("PartCode_");
                            // The price falls back in order: supplier price for this quantity,
                            // then base price, then the unit price the client sent.
                            double oriUP = price.of(partCode)
                                    .orGetCDPrice(dataIn.getDouble("Num_"))
                                    .orGetBasePrice()
                                    .orElse(dataIn.getDouble("OriUP_"));
                            double goodUP = dataIn.getDouble("GoodUP_");
                            dataIn.setValue("OriUP_", Utils.formatFloat("0.####", oriUP));
                            // A zero original or good price makes a ratio meaningless or a
                            // division by zero, so the discount defaults to 1.
                            if (oriUP == 0 || goodUP == 0) {
                                dataIn.setValue("Discount_", 1);
                            } else {
                                dataIn.setValue("Discount_", Utils.formatFloat("0.##", oriUP / goodUP));
                            }
                            // Free lines, where SpareNum_ > 0, carry no amount. The same rule is
                            // applied to BoxOriAmount_ when lines are inserted.
                            dataIn.setValue("OriAmount_",
                                    dataIn.getDouble("SpareNum_") > 0 ? 0
                                            : dataIn.getDouble("Num_") * dataIn.getDouble("OriUP_"));
                        }
                    }
                }
            }

            // 删除原有单身
            cdsTranB.first();
            // Every existing body line is deleted and rebuilt from dataIn. Lines without a
            // purchase number first post a negative PurNum, so the book reverses what their
            // earlier save added before the new lines add it back.
            while (cdsTranB.fetch()) {
                if (cdsTranB.getString("PurNo_") == null || "".equals(cdsTranB.getString("PurNo_"))) {
                    var data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_") * -1);
                }
                cdsTranB.delete();
            }

            LotNo_AB bean = Application.getBean(this, LotNo_AB.class);

            // Bodies over MAX_SCALE (500) lines are refused unless the customer is configured to
            // skip this check.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"),
                    dataIn.size() > MAX_SCALE && !CustomerList.skip500BodyVerify(this));
            double toriAmount = 0;
            // 插入新表
            double tboxAmount = 0;
            String supCode = cdsTranH.getString("SupCode_");
            for (dataIn.first(); dataIn.fetch(); ) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.copyRecord(dataIn.current(), new String[]{"It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_",
                        "SupBCNo_", "PurNo_", "Remark_", "DefaultCW_"});
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("QCRetNum_", dataIn.getDouble("QCRetNum_"));
                cdsTranB.setValue("Quality_", dataIn.getString("Quality_"));
                cdsTranB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
                cdsTranB.setValue("BoxOriUP_", dataIn.getDouble("BoxOriUP_"));
                cdsTranB.setValue("Final_", false);
                cdsTranB.setValue("UPControl_", dataIn.getInt("UPControl_"));
                cdsTranB.setValue("SupBCIt_", dataIn.getInt("SupBCIt_"));
                cdsTranB.setValue("PurIt_", dataIn.getInt("PurIt_"));

                String productionDate = dataIn.getString("ProductionDate_");
                boolean useLotNo = bean.isUseLotNo(this, dataIn.getString("PartCode_"));
                if (useLotNo && !"".equals(productionDate)) {
                    // The pattern has no end anchor, so only the leading yyyy-MM-dd shape is
                    // checked. The date is stored only for lot-managed parts that have a non-empty
                    // value.
                    if (!productionDate.matches("^(\\d{4})-(\\d{2})-(\\d{2})")) {
                        throw new DataValidateException(Lang.as("日期格式错误！"));
                    }
                    cdsTranB.setValue("ProductionDate_", productionDate);
                }
                // 其它字段
                if (dataIn.getDouble("Rate1_") != 0) {
                    cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
                } else {
                    cdsTranB.setValue("Rate1_", 1);
                    cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
                }
                cdsTranB.setValue("BoxOriAmount_",
                        dataIn().getDouble("SpareNum_") > 0 ? 0 : cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));
                if (dataIn.current().exists("GoodUP_")) {
                    cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
                } else {
                    cdsTranB.setValue("GoodUP_", 0);
                }

                if (dataIn.current().exists("Discount_")) {
                    cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
                } else {
                    cdsTranB.setValue("Discount_", 1);
                }
                if (cdsTranB.isNull("OriUP_")) {
                    cdsTranB.setValue("OriUP_", 0);
                }

                // With header or no warehouse control, every line takes the header warehouse. With
                // body control, each line must supply its own warehouse.
                switch (whs) {
                    case whcHead:
                    case whcNone:
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    case whcBody:
                        if (!"".equals(Utils.trim(dataIn.getString("CWCode_")))) {
                            cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_"));
                        } else {
                            throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                        }
                        break;
                }
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                // This mirrors the reversal made during the deletion loop. Only lines with no
                // purchase number change PurNum, so each delete and re-insert pair cancels for
                // unchanged lines.
                if (cdsTranB.getString("PurNo_") == null || "".equals(cdsTranB.getString("PurNo_"))) {
                    var data = um.add(new MrpNumStockData());
                    data.setDate(cdsTranH.getFastDate("TBDate_"));
                    data.setCwCode(cdsTranB.getString("CWCode_"));
                    data.setPartCode(cdsTranB.getString("PartCode_"));
                    data.setPurNum(cdsTranB.getDouble("Num_"));
                }

                ISvrTranQC svrTranQC = SpringBean.get(ISvrTranQC.class);
                DataSet checkStanderd = svrTranQC.getStanderdQCType(this, cdsTranB.getString("PartCode_"),
                        TBType.AB.name(), supCode);
                // When no QC standard is found, the line falls back to the 免检 ordinal.
                cdsTranB.setValue("QCType_",
                        checkStanderd.isOk() ? checkStanderd.head().getInt("QCType_") : QCType.免检.ordinal());

                cdsTranB.post();
                toriAmount += cdsTranB.getDouble("OriAmount_");
                tboxAmount += cdsTranB.getDouble("BoxOriAmount_");
            }
            // 更新库存账本
            um.execute();

            cdsTranH.edit();
            // Without the currency-rate menu, both amounts are the raw sum. With it, Amount_ is
            // formatted in the document currency and TOriAmount_ is converted at ExRate_ into the
            // default currency. For example, 100 at rate 7 gives 700.
            if (!isOrderMenu) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_",
                        currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this),
                                toriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.setValue("BoxAmount_", tboxAmount);

            // 判断是否自行修改税额, 不需要计算税额
            Double taxRate = cdsTranH.getDouble("TaxRate_");
            String tax = Utils.formatFloat("0.##",
                    cdsTranH.getDouble("TOriAmount_") / (1 + taxRate) * taxRate);
            // A Tax_ value equal to the stored one counts as untouched, so the computed tax is
            // used. Any other incoming value is taken as a manual entry and kept as sent.
            if (cdsTranH.getDouble("Tax_") == headIn.getDouble("Tax_")) {
                cdsTranH.setValue("Tax_", tax);
            } else {
                cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
            }

            cdsTranH.post();

            // 修正行项次
            this.setBodyReindex(cdsTranB);

            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }

}
