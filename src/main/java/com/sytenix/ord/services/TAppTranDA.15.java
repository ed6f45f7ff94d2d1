package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {
    @Autowired
    public CurrencyRate currencyRate;

    @DataValidates({
            @DataValidate(value = "TBNo_", message = "采购单号不允许为空！"),
            @DataValidate(value = "SupCode_", message = "供应商代码不允许为空！")
    })
    public DataSet changeSup(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException, WorkingException, SupNotFindException, PartNotFindException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            String supCode = dataIn.head().getString("SupCode_");
            DataValidateException.stopRun(Lang.as("传入数据为空，请勾选需要变更的明细！"), dataIn.eof());
            MysqlQuery dsH = new MysqlQuery(handle);
            MysqlQuery dsB = new MysqlQuery(handle);
            // 打开采购单，如果传入采购明细等与采购单等量，直接update采购单主表供应商
            OpenTranDetail(dsH, dsB, tbNo);
            // Equal counts are treated as a full selection: the whole order moves to the new
            // supplier by editing the header only, and no new order is created. The counts are
            // compared, not the It_ values, so a selection with the same size but a different set
            // of lines still takes this path.
            if (dataIn.size() == dsB.size()) {
                // If the supplier is unchanged, nothing is written and the transaction is never
                // committed; the returned DataSet has no TBNo_ in its head.
                if (supCode.equals(dsH.getString("SupCode_")))
                    return new DataSet().setState(1);
                dsH.edit();
                dsH.setValue("SupCode_", supCode);
                dsH.setValue("RecCode_", supCode);
                dsH.setValue("UpdateUser_", handle.getUserCode());
                dsH.setValue("UpdateDate_", new Datetime());
                dsH.post();
            } else {
                // 如果不全为所有数据，则为拆单操作
                DataSet newData = new DataSet();
                // 遍历传入变更内容，添加至新表，更改原，更改金额
                dataIn.first();
                while (dataIn.fetch()) {
                    int it = dataIn.getInt("It_");
                    double num = dataIn.getDouble("Num_");
                    // Lines in dataIn whose It_ is not on the order are skipped silently and are
                    // not carried to the new order.
                    if (dsB.locate("It_", it)) {
                        // Moving more than the ordered quantity is rejected. Moving less splits
                        // the line, and moving exactly the ordered quantity moves the whole line.
                        if (num > dsB.getDouble("Num_")) {
                            throw new DataValidateException(String.format(Lang.as("序 %s 变更数量不允许大于订单数量"), it));
                        }
                        // 添加至变更表
                        newData.append();
                        // The row is copied before dsB is edited, so the new line starts from the
                        // original quantity and prices; only Num_ is then overwritten.
                        newData.copyRecord(dsB.current());
                        if (num != dsB.getDouble("Num_")) {
                            newData.setValue("Num_", num);
                            // 更改明细
                            dsB.edit();
                            dsB.setValue("Num_", dsB.getDouble("Num_") - num);
                            // Rate1_ converts units to packages. A zero rate is treated as 1, so
                            // Num1_ falls back to Num_ and no division by zero occurs. For
                            // example, 100 remaining with Rate1_ 12 gives Num1_ 8.33.
                            dsB.setValue("Num1_", dsB.getDouble("Rate1_") != 0 ? dsB.getDouble("Num_") / dsB.getDouble("Rate1_") : dsB.getDouble("Num_"));
                            dsB.setValue("OriAmount_", dsB.getDouble("Num_") * dsB.getDouble("OriUP_"));
                            dsB.setValue("BoxOriAmount_", Utils.roundTo(dsB.getDouble("Num1_") * dsB.getDouble("BoxOriUP_"), -2));
                            // A line that has a spare quantity is treated as all-spare. Both parts
                            // keep SpareNum_ equal to their own Num_, and the remaining line's
                            // amounts are zeroed.
                            if(dsB.getDouble("SpareNum_") != 0) {
                                dsB.setValue("SpareNum_", dsB.getDouble("Num_"));
                                dsB.setValue("OriAmount_", 0);
                                dsB.setValue("BoxOriAmount_", 0);
                                newData.setValue("SpareNum_", num);
                            }
                            dsB.post();
                        } else {
                            // 变更数量等于原数量则直接删除采购明细
                            dsB.delete();
                        }
                    }
                }
                // The new number is taken only after the original lines are adjusted, and it must
                // exist before headers and lines are copied under it.
                String newTBNo = BuildTBNo.CreateOfTB(handle, TBType.DA);
                // 生成新采购单
                MysqlQuery dsNewH = new MysqlQuery(handle);
                // The query selects by the old TBNo_ only to open the PurH table for an append;
                // the copied record is then given the new number.
                dsNewH.add("select * from %s", "PurH");
                SqlWhere whereH = dsNewH.addWhere();
                whereH.eq("CorpNo_", handle.getCorpNo());
                whereH.eq("TBNo_", tbNo);
                whereH.build();
                dsNewH.open();
                dsNewH.append();
                dsNewH.copyRecord(dsH.current());
                dsNewH.setValue("TBNo_", newTBNo);
                dsNewH.setValue("SupCode_", supCode).setValue("RecCode_", supCode);
                dsNewH.setValue("UpdateUser_", handle.getUserCode()).setValue("AppUser_", handle.getUserCode());
                dsNewH.setValue("UpdateDate_", new Datetime()).setValue("AppDate_", new Datetime());
                //多币别
                if (CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    // With multi-currency enabled, the new order takes the new supplier's
                    // currency, and an unknown supplier aborts the whole split. Otherwise the
                    // default currency is used.
                    SupInfoEntity supInfo = EntityQuery.findOne(handle, SupInfoEntity.class, supCode).orElseThrow(() -> new SupNotFindException(supCode));
                    dsNewH.setValue("Currency_", supInfo.getCurrency_());
                } else {
                    dsNewH.setValue("Currency_", currencyRate.getDefaultCurrency(handle));
                }
                //取市场汇率
                dsNewH.setValue("ExRate_", EntityQuery.findOne(handle, CurrencyHeadEntity.class,
                        dsNewH.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1D));
                dsNewH.post();

                // As with the header, the old TBNo_ filter only serves to open PurB for appending.
                MysqlQuery dsNewB = new MysqlQuery(handle);
                dsNewB.add("select * from %s", "PurB");
                SqlWhere whereB = dsNewB.addWhere();
                whereB.eq("CorpNo_", handle.getCorpNo());
                whereB.eq("TBNo_", tbNo);
                whereB.build();
                dsNewB.open();

                GetSupProductPrice price = new GetSupProductPrice(handle, supCode);
                // All part codes are prepared in one pass so that price.of() can answer per line
                // inside the loop below.
                newData.forEach(item -> price.prepare(item.getString("PartCode_")));

                double oriAmount = 0, boxAmount = 0;
                newData.first();
                while (newData.fetch()) {
                    dsNewB.append();
                    dsNewB.copyRecord(newData.current());
                    dsNewB.setValue("TBNo_", newTBNo);
                    // New lines are numbered 1..n in newData order, not by the original It_.
                    dsNewB.setValue("It_", newData.recNo());
                    //获取供应查询当前供应商的最新单价
                    dsNewB.setValue("OriUP_", price.of(newData.getString("PartCode_"))
                            .orGetCDPrice(newData.getDouble("Num_"))
                            .orGetBasePrice()
                            .get());
                    dsNewB.setValue("GoodUP_", price.of(newData.getString("PartCode_")).getGoodPrice());

                    dsNewB.setValue("OriAmount_", dsNewB.getDouble("Num_") * dsNewB.getDouble("OriUP_"));
                    // Box amounts on new lines are not rounded, while the reduced original lines
                    // are rounded to 2 decimals.
                    dsNewB.setValue("BoxOriAmount_", dsNewB.getDouble("Num1_") * dsNewB.getDouble("BoxOriUP_"));

                    if (dsNewB.getDouble("OriUP_") != 0 && dsNewB.getDouble("GoodUP_") != 0) {
                        // Discount is the price over the list price, formatted to at most 2
                        // decimals. For example, 8 / 10 gives 0.8. It defaults to 1 when either
                        // price is 0.
                        dsNewB.setValue("Discount_", Utils.formatFloat("0.##", dsNewB.getDouble("OriUP_") / dsNewB.getDouble("GoodUP_")));
                    } else
                        dsNewB.setValue("Discount_", 1);
                    dsNewB.post();
                    oriAmount += dsNewB.getDouble("OriAmount_");
                    boxAmount += dsNewB.getDouble("BoxOriAmount_");

                    // 将原明细的关联目标改为新采购单明细
                    DataRow head = DataRow.of("TBNo_", newData.getString("TBNo_"), "It_", newData.getInt("It_"),
                            "TargetTBNo_", newTBNo, "TargetIt_", dsNewB.getInt("It_"));
                    // The original TBNo_/It_ are read from newData, which still holds the source
                    // line values, so links that pointed at the old line are redirected to the new
                    // one.
                    TradeServices.SvrTranFA.changeObjNo.callLocal(this, head);
                }
                dsNewH.edit();
                if (!CusMenus.isOrderMenu(handle, "FrmCurrencyRate")) {
                    dsNewH.setValue("Amount_", oriAmount);
                    dsNewH.setValue("TOriAmount_", oriAmount);
                } else {
                    // In multi-currency mode, Amount_ is in the order currency and TOriAmount_ is
                    // the amount converted to the default currency. For example, 100 at ExRate_ 7
                    // gives 700.
                    dsNewH.setValue("Amount_", currencyRate.formatAmount(handle, dsNewH.getString("Currency_"), oriAmount));
                    dsNewH.setValue("TOriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), oriAmount * dsNewH.getDouble("ExRate_")));
                }
                dsNewH.setValue("BoxAmount_", boxAmount);
                dsNewH.post();

                oriAmount = 0;
                boxAmount = 0;
                // 重排原采购单
                OpenTranDetail(dsH, dsB, tbNo);
                while (dsB.fetch()) {
                    dsB.edit();
                    dsB.setValue("It_", dsB.recNo());
                    dsB.post();
                    oriAmount += dsB.getDouble("OriAmount_");
                    boxAmount += dsB.getDouble("BoxOriAmount_");
                }
                dsH.edit();
                // The check here goes through this rather than handle. The split branch assumes
                // both refer to the same context.
                if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    dsH.setValue("Amount_", oriAmount);
                    dsH.setValue("TOriAmount_", oriAmount);
                } else {
                    dsH.setValue("Amount_", currencyRate.formatAmount(handle, dsH.getString("Currency_"), oriAmount));
                    dsH.setValue("TOriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), oriAmount * dsH.getDouble("ExRate_")));
                }
                dsH.setValue("BoxAmount_", boxAmount);
                dsH.post();
                dataOut.head().setValue("TBNo_", newTBNo);
            }
            tx.commit();
        }
        return dataOut.setState(1);
    }

    //自动获取最新采购单价更新单价信息
    public DataSet updateOriUP(IHandle handle, DataSet dataIn) throws DataValidateException, TBNoNotFindException, WorkingException, SupNotFindException, PartNotFindException {
        // The check runs before the transaction opens, so empty input never starts one.
        DataValidateException.stopRun(Lang.as("传入数据为空，无法更新！"), dataIn.eof());
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery dsH = new MysqlQuery(handle);
            MysqlQuery dsB = new MysqlQuery(handle);
            boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");//多币别
            String defCurrency = currencyRate.getDefaultCurrency(handle);
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                // 打开采购单，
                OpenTranDetail(dsH, dsB, tbNo);
                int it = dataIn.getInt("It_");
                String supCode = dsH.getString("SupCode_");
                boolean isModify = false;
                if (dsB.locate("It_", it)) {
                    // Only open lines with nothing received can be repriced. Finish_ 1 means
                    // completed, 2 means closed, and any InNum_ rejects the whole batch.
                    DataValidateException.stopRun(String.format(Lang.as("采购单 %s-%s 已完成，不允许更新"), tbNo, it), dsB.getInt("Finish_") == 1);
                    DataValidateException.stopRun(String.format(Lang.as("采购单 %s-%s 已结案，不允许更新"), tbNo, it), dsB.getInt("Finish_") == 2);
                    DataValidateException.stopRun(String.format(Lang.as("采购单 %s-%s 已有入库数量，不允许更新"), tbNo, it), dsB.getDouble("InNum_") != 0);
                    final String partCode = dsB.getString("PartCode_");
                    final GetSupProductPrice price = new GetSupProductPrice(handle, supCode);
                    price.prepare(partCode);
                    double oriUP;
                    // For a foreign-currency order, only the currency-specific quantity price
                    // applies, with no base-price fallback.
                    if (isOrderMenu && !defCurrency.equals(dsH.getString("Currency_"))) {
                        oriUP = price.of(partCode)
                                .orGetCDPrice(dsH.getString("Currency_"), dsB.getDouble("Num_"))
                                .get();
                    } else {
                        oriUP = price.of(partCode)
                                .orGetCDPrice(dsB.getDouble("Num_"))
                                .orGetBasePrice()
                                .orElse(0D);
                    }
                    double oldUP = dsB.getDouble("OriUP_");
                    // A zero price means none was found, and the line is left unchanged. Only an
                    // actual change is written and logged.
                    if (oriUP != 0 && (oriUP != oldUP)) {
                        isModify = true;
                        //更新明细
                        dsB.edit();
                        dsB.setValue("OriUP_", oriUP);
                        dsB.setValue("OriAmount_", currencyRate.formatAmount(handle, dsH.getString("Currency_"), dsB.getDouble("Num_") * oriUP));
                        if (dsB.getDouble("GoodUP_") != 0)
                            dsB.setValue("Discount_", Utils.roundTo(oriUP / dsB.getDouble("GoodUP_"), -2));
                        // Spare lines keep the new unit price but contribute a zero amount.
                        if(dsB.getDouble("SpareNum_") != 0)
                            dsB.setValue("OriAmount_", 0);
                        dsB.post();
                        TBChangeLog objTB = new TBChangeLog();
                        objTB.setTb(TBType.DA.name());
                        objTB.setTbNo(tbNo);
                        objTB.setIt(it);
                        objTB.setLog(Lang.as("采购进度查询更新最新单价"));
                        objTB.setField("OriUP_");
                        objTB.setFieldName(Lang.as("采购单价"));
                        objTB.setOldValue(String.valueOf(oldUP));
                        objTB.setNewValue(String.valueOf(oriUP));
                        objTB.save(handle);
                    }
                }
                if (isModify) {
                    // The header total is the sum of every line, not just the changed one.
                    dsB.first();
                    //更新主表
                    double tAmount = 0;
                    while (dsB.fetch()) {
                        tAmount = tAmount + dsB.getDouble("OriAmount_");
                    }
                    dsH.edit();
                    if (!isOrderMenu) {
                        dsH.setValue("Amount_", tAmount);
                        dsH.setValue("TOriAmount_", tAmount);
                    } else {
                        dsH.setValue("Amount_", currencyRate.formatAmount(handle, dsH.getString("Currency_"), tAmount));
                        dsH.setValue("TOriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle), tAmount * dsH.getDouble("ExRate_")));
                    }
                    dsH.post();
                }
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    //查询采购单已用数量与生产订单标准生产数量
    public void searchDBNumAndMakeNum(String ordNo, String ordIt, String partCode, DataRow dataRow) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(b.Num_) as Num_ from %s b", "PurB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", this.getCorpNo());
        where.eq("b.ODNo_", ordNo);
        where.eq("b.ODIt_", ordIt);
        where.eq("b.PartCode_", partCode);
        where.eq("h.Status_", 1);
        where.build();
        // With sum() there is always one row; Num_ may be null when no approved purchase lines
        // exist.
        ds.openReadonly();  //采购单已用数量sum

        MysqlQuery mq = new MysqlQuery(this);
        mq.add("select b.MakeNum_ from %s b", "OrdB");
        mq.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        SqlWhere where1 = mq.addWhere();
        where1.eq("b.CorpNo_", this.getCorpNo());
        where1.eq("b.TBNo_", ordNo);
        where1.eq("b.It_", ordIt);
        where1.eq("b.PartCode_", partCode);
        where1.eq("h.Status_", 1);
        where1.build();
        mq.openReadonly();  //生产订单查询标准生产数量

        // Only an approved order line (Status_ 1) is accepted; otherwise the call stops before
        // dataRow is filled.
        DataValidateException.stopRun(String.format(Lang.as("生产订单 %s 单序 %s 不存在！"), ordNo, ordIt), mq.eof());
        dataRow.setValue("Num_", ds.getDouble("Num_"));
        dataRow.setValue("MakeNum_", mq.getDouble("MakeNum_"));
    }

    /**
     *
     * @param dataIn - 选中的采购单号，单头 status 为 "0" 时调用 UpdateStatus0，否则调用 UpdateStatus1
     * @return dataOut - 请使用空的 DataSet对象，存储所有返回值
     * @throws DataException -
     */
    public DataSet updateStatusAll(IHandle handle, DataSet dataIn) throws DataException {
        DataValidateException.stopRun(Lang.as("没有可生效的采购单！"), dataIn.eof());
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            // Status is read once from the input head and applies to every order in the batch.
            String status = dataIn.head().getString("status");
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                // 打开单头
                cdsTranH.clear();
                cdsTranH.add("select * from %s", "PurH");
                SqlWhere where = cdsTranH.addWhere();
                where.eq("CorpNo_", this.getCorpNo());
                where.eq("TBNo_", tbNo);
                where.build();
                cdsTranH.open();
                // An unknown order number aborts the batch, and the transaction rolls back.
                if (cdsTranH.eof())
                    throw new TBNoNotFindException(tbNo);
                // For this corp number, the order date is reset to today before the status change.
                if ("222019".equals(handle.getCorpNo())) {
                    cdsTranH.edit();
                    cdsTranH.setValue("TBDate_", new FastDate());
                    cdsTranH.post();
                }
                if ("0".equals(status))
                    UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                else
                    UpdateStatus1(this, cdsTranH, cdsTranB, tbNo);
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    // 查询引用该采购单且已生效的单据
    public DataSet checkAB(IHandle handle, DataRow headIn) throws DataException {
        MysqlQuery daTranH = new MysqlQuery(this);
        daTranH.add("select b.TBNo_ from %s b", "TranA2B");
        daTranH.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H");
        SqlWhere where = daTranH.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo());
        where.eq("b.PurNo_", headIn.getString("TBNo_"));
        where.eq("h.Status_", 1);
        where.build();
        daTranH.openReadonly();
        return daTranH.setOk();
    }

    /**
     * 批量修改采购单的交货日期
     *
     * @param dataIn 需要更新的采购单
     * @return 更新结果
     */
    @DataValidate("ReceiveDate_")
    public boolean batchModifyReceiveDate(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        // The order numbers are collected into a set, so duplicates are updated once. If no number
        // is found, the method returns false without writing.
        Set<String> tbNos = dataIn.records().stream().map(item -> item.getString("TBNo_")).collect(Collectors.toSet());
        if (Utils.isEmpty(tbNos)) {
            return false;
        }
        // The entities are loaded before the transaction starts; only the updates run inside it.
        EntityMany<PurHeadEntity> purHeadEntity = EntityMany.open(handle, PurHeadEntity.class, where -> {
            where.in("TBNo_", tbNos);
        });
        EntityMany<PurBodyEntity> purBodyEntity = EntityMany.open(handle, PurBodyEntity.class, where -> {
            where.in("TBNo_", tbNos);
        });
        try (Transaction tx = new Transaction(handle)) {
            // Headers and lines get the same ReceiveDate_, so they stay consistent.
            if (purHeadEntity.isPresent()) {
                purHeadEntity.updateAll(item -> item.setReceiveDate_(headIn.getDatetime("ReceiveDate_")));
            }
            if (purBodyEntity.isPresent()) {
                purBodyEntity.updateAll(item -> item.setReceiveDate_(headIn.getDatetime("ReceiveDate_")));
            }
            tx.commit();
        }
        return true;
    }
}
