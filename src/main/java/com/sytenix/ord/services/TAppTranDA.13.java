package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.EnableAutoFinishDA;
import site.diteng.common.admin.services.options.user.AllowChangeNumOriUPFree;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 返回关联该采购单序的草稿单据单号，不存在时返回空串
     */
    private String existDraftAB(MysqlQuery dsAB, String purNo, int purIt) {
        dsAB.clear();
        dsAB.add("select b.TBNo_ from %s h", "TranA2H");
        dsAB.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        SqlWhere where = dsAB.addWhere();
        where.eq("b.CorpNo_", getCorpNo());
        where.eq("b.PurNo_", purNo);
        where.eq("b.PurIt_", purIt);
        where.build();
        dsAB.add("and b.Final_=0 and h.Status_=0 and h.Final_=0");
        dsAB.openReadonly();
        return dsAB.eof() ? "" : dsAB.getString("TBNo_");
    }

    @Override
    public boolean changePurNum() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");

            double num = headIn.getDouble("Num_");
            DataValidateException.stopRun(Lang.as("变更数量不允许为0！"), num == 0);
            // 判断是否允许变更数量大于
            boolean changeNumFree = "on".equals(Application.getBean(AllowChangeNumOriUPFree.class).getValue(this));
            // 开启单据
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo);
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            // 变更数量
            dataIn.first();
            // Each input row targets the detail line whose It_ matches; rows with no match are
            // skipped silently, but every matched line gets the same head Num_, so one call sets
            // all chosen lines to one quantity.
            while (dataIn.fetch()) {
                if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                    double oldNum = cdsTranB.getDouble("Num_");
                    String ordNo = cdsTranB.getString("ODNo_");
                    String ordIt = cdsTranB.getString("ODIt_");
                    String partCode = cdsTranB.getString("PartCode_");
                    // 如果关联的有成品信息，看数量限制
                    if (tbNo.startsWith(TBType.DB.name()) && !cdsTranH.getBoolean("MakeToDA_")) {
                        DataRow dataRow = new DataRow();
                        searchDBNumAndMakeNum(ordNo, ordIt, partCode, dataRow);
                        // For outsourcing orders linked to a production order, the delta (num -
                        // oldNum) is added to the quantity already outsourced; e.g. made 100,
                        // outsourced 90 with this line at 30, changing it to 45 gives 15 + 90 =
                        // 105 > 100 and is refused.
                        if ((num - oldNum) + dataRow.getDouble("Num_") > dataRow.getDouble("MakeNum_"))
                            throw new DataQueryException(String.format(Lang.as("商品 %s[%s] 的委外数量大于生产数量，不允许修改数量！"),
                                    partCode, cdsTranB.getString("Desc_") + "," + cdsTranB.getString("Spec_")));
                    }
                    // The new quantity may never go below what has already been received, whatever
                    // the AllowChangeNumOriUPFree option says.
                    if (num < cdsTranB.getDouble("InNum_")) {
                        throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s，变更数量不允许小于入库数量"),
                                tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                    }
                    // Increases are refused unless the option is "on"; decreases are always
                    // allowed down to InNum_.
                    if (num > oldNum && !changeNumFree)
                        throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s，变更数量不允许大于%s数量"), tbNo,
                                cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"), tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                    // 采购单要回冲备料单
                    if (tbNo.startsWith(TBType.DA.name())
                            || (tbNo.startsWith(TBType.DB.name()) && cdsTranH.getBoolean("MakeToDA_"))) {
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(cdsTranH.getFastDate("TBDate_"));
                        data.setCwCode(cdsTranB.getString("CWCode_"));
                        data.setPartCode(cdsTranB.getString("PartCode_"));
                        // This must run before Num_ is overwritten below, because the delta is
                        // taken from the stored value; e.g. 50 changed to 40 posts -10.
                        data.setPurNum(num - cdsTranB.getDouble("Num_"));
                    }
                    cdsTranB.edit();
                    cdsTranB.setValue("Num_", num);
                    cdsTranB.setValue("OriAmount_", num * cdsTranB.getDouble("OriUP_"));
                    // Box quantity is derived from the unit rate; Rate1_ of 0 gives an infinite or
                    // NaN value rather than an exception.
                    cdsTranB.setValue("Num1_", num / cdsTranB.getDouble("Rate1_"));
                    // Reads Num1_ just set above, so box amount uses the new box quantity.
                    cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("Num1_") * cdsTranB.getDouble("BoxOriUP_"));
                    //备用料不计金额
                    if (cdsTranB.getDouble("SpareNum_") != 0) {
                        cdsTranB.setValue("SpareNum_", num);
                        cdsTranB.setValue("OriAmount_", 0);
                        cdsTranB.setValue("BoxOriAmount_", 0);
                    }
                    // 完工状态
                    if (cdsTranB.getDouble("InNum_") >= cdsTranB.getDouble("Num_")) {
                        if (EnableAutoFinishDA.isOn(this))
                            cdsTranB.setValue("Finish_", 2);
                        else
                            cdsTranB.setValue("Finish_", 1);
                        cdsTranB.setValue("SupAccept_", 2); // 验收状态
                    } else
                        cdsTranB.setValue("Finish_", 0);
                    cdsTranB.post();

                    // 更新成品单
                    if (tbNo.startsWith(TBType.DB.name()) && !cdsTranH.getBoolean("MakeToDA_")) {
                        MysqlQuery mq = new MysqlQuery(this);
                        mq.add("select * from %s b", "OrdB");
                        SqlWhere where = mq.addWhere();
                        where.eq("b.CorpNo_", this.getCorpNo());
                        where.eq("b.TBNo_", ordNo);
                        where.eq("b.It_", ordIt);
                        where.build();
                        mq.open();
                        // 如果不存在成品单，则异常
                        DataValidateException.stopRun(String.format(Lang.as("生产订单 %s 单序 %s 不存在！"), ordNo, ordIt), mq.eof());
                        // Kept before the update so downstream make-list bookkeeping runs only
                        // when the finish state actually changes.
                        int oldMKFinish = mq.getInt("MKFinish_");
                        mq.edit();
                        mq.setValue("MKFinish_", cdsTranB.getInt("Finish_"));
                        mq.post();
                        if (oldMKFinish != cdsTranB.getInt("Finish_")) {
                            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                                // 更新成品待制清单委外完工量，同步更新成品清单完成量
                                TAppTranAB.updateMakeListB(this, um, ordNo, partCode, mq.getString("CWCode_"), cdsTranB.getInt("Finish_"));
                            }
                        }
                    }
                    // One change-log record per changed line, holding old and new quantity plus
                    // the caller's remark.
                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                    obj.setTbNo(tbNo);
                    obj.setIt(cdsTranB.getInt("It_"));
                    obj.setLog(remark);
                    obj.setField("Num_");
                    obj.setFieldName(String.format(Lang.as("%s数量"), tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                    obj.setOldValue(String.valueOf(oldNum));
                    obj.setNewValue(String.valueOf(num));
                    obj.save(this);
                }
            }
            // 变更数量后更新入库百分比、金额
            double purNum, inNum, oriAmount, boxAmount;
            purNum = inNum = oriAmount = boxAmount = 0;
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                purNum += cdsTranB.getDouble("Num_");
                inNum += cdsTranB.getDouble("InNum_");
                oriAmount += cdsTranB.getDouble("OriAmount_");
                boxAmount += cdsTranB.getDouble("BoxOriAmount_");
            }
            cdsTranH.edit();
            // Completion ratio is received over ordered; e.g. 30 received of 120 gives 0.25. A
            // zero total yields NaN or infinity.
            cdsTranH.setValue("Achieve_", inNum / purNum);
            // 如果启用了外币，则需要保存外币金额，其它情况外币金额=本币金额
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", oriAmount);
                cdsTranH.setValue("TOriAmount_", oriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
            }
            cdsTranH.setValue("BoxAmount_", boxAmount);
            // Reset so the header is picked up again for outbound sync.
            cdsTranH.setValue("SyncStatus_", 0);
            cdsTranH.post();
            // 同步至别的erp系统
            SyncERP sync = new SyncERP(this);
            DataSet ds = new DataSet();
            ds.head().copyValues(cdsTranH.current());
            ds.head().setValue("ChangeReceiveDate", true);
            ds.appendDataSet(cdsTranB);
            // Head and all detail lines go together to the external sync, flagged as a
            // receive-date change.
            sync.upload(ds, "TranDA", ds);
            // 执行所有批量过账事务
            um.execute();
            tx.commit();
        }
        return true;
    }

    @Override
    public boolean changePurOriUP() throws TBNoNotFindException, DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");
            double oriUP = headIn.getDouble("OriUP_");
            DataValidateException.stopRun(Lang.as("变更单价不允许为0！"), oriUP == 0);
            // 判断是否允许变更单价大于
            boolean changeOriUPFree = "on".equals(Application.getBean(AllowChangeNumOriUPFree.class).getValue(this));
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);
            //变更单价
            dataIn.first();
            while (dataIn.fetch()) {
                if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                    double oldOriUP = cdsTranB.getDouble("OriUP_");
                    // Price increases need the option switched on; decreases are always accepted.
                    if ((oriUP > oldOriUP) && (!changeOriUPFree))
                        throw new DataValidateException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s，变更单价不允许大于%s单价"), tbNo,
                                cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"), tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                    cdsTranB.edit();
                    cdsTranB.setValue("OriUP_", oriUP);
                    cdsTranB.setValue("OriAmount_", oriUP * cdsTranB.getDouble("Num_"));
                    // Box price is derived from the unit price times the units per box; e.g. 2.5
                    // per unit at 12 per box gives 30.
                    cdsTranB.setValue("BoxOriUP_", oriUP * cdsTranB.getDouble("Rate1_"));
                    // Uses the stored Num1_, since only price changes here.
                    cdsTranB.setValue("BoxOriAmount_", cdsTranB.getDouble("BoxOriUP_") * cdsTranB.getDouble("Num1_"));
                    //如果是备用清单，单据金额为零
                    if (cdsTranB.getDouble("SpareNum_") != 0) {
                        cdsTranB.setValue("OriAmount_", 0);
                        cdsTranB.setValue("BoxOriAmount_", 0);
                    }
                    cdsTranB.post();
                    TBChangeLog objTB = new TBChangeLog();
                    objTB.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                    objTB.setTbNo(tbNo);
                    objTB.setIt(cdsTranB.getInt("It_"));
                    objTB.setLog(remark);
                    objTB.setField("OriUP_");
                    objTB.setFieldName(String.format(Lang.as("%s单价"), tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                    objTB.setOldValue(String.valueOf(oldOriUP));
                    objTB.setNewValue(String.valueOf(oriUP));
                    objTB.save(this);
                }
            }
            //更新金额
            double oriAmount = 0;
            double boxAmount = 0;
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                oriAmount += cdsTranB.getDouble("OriAmount_");
                boxAmount += cdsTranB.getDouble("BoxOriAmount_");
            }
            cdsTranH.edit();
            //外币金额
            if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                cdsTranH.setValue("Amount_", oriAmount);
                cdsTranH.setValue("TOriAmount_", oriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));

            }

            cdsTranH.setValue("BoxAmount_", boxAmount);
            cdsTranH.setValue("SyncStatus_", 0);
            cdsTranH.post();

            // 同步至对方erp系统
            SyncERP sync = new SyncERP(this);
            DataSet ds = new DataSet();
            ds.head().copyValues(cdsTranH.current());
            ds.head().setValue("ChangeReceiveDate", true);
            ds.appendDataSet(cdsTranB);
            sync.upload(ds, "TranDA", ds);

            tx.commit();
        }
        return true;
    }

    //	返回采购单单头及单身（含商品分类）
    @Override
    public boolean getSortData() throws TBNoNotFindException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsPurH = new MysqlQuery(this);
        cdsPurH.add("select * from %s", "PurH");
        SqlWhere whereH = cdsPurH.addWhere();
        whereH.eq("CorpNo_", this.getCorpNo());
        whereH.eq("TBNo_", tbNo);
        whereH.build();
        cdsPurH.open();
        if (cdsPurH.eof())
            throw new TBNoNotFindException(tbNo);

        MysqlQuery cdsPurB = new MysqlQuery(this);
        // Inner join drops lines whose part code has no PartInfo row.
        cdsPurB.add("select b.*,pi.Class1_,pi.Class2_,pi.Class3_ from %s b", "PurB");
        cdsPurB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere whereB = cdsPurB.addWhere();
        whereB.eq("b.CorpNo_", this.getCorpNo());
        whereB.eq("b.TBNo_", tbNo);
        whereB.build();
        cdsPurB.open();

        // Detail lines are appended with their three product class columns for grouping by the
        // caller.
        this.dataOut().head().copyValues(cdsPurH.current());
        this.dataOut().appendDataSet(cdsPurB);
        return true;
    }

    @Override
    public boolean updateDescSpec() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.*,p.Desc_ as PDesc,p.Spec_ as PSpec,p.Unit_ as PUnit from %s b", "PurB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", this.getCorpNo());
        where.eq("b.TBNo_", tbNo);
        where.build();
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Desc_", ds.getString("PDesc"));
            ds.setValue("Spec_", ds.getString("PSpec"));
            ds.setValue("Unit_", ds.getString("PUnit"));
            ds.post();
        }
        return true;
    }

    /**
     * Builds the next revision number from the base before the first "-"; e.g. latest "DA001-3"
     * gives "DA001-4", and a latest without suffix gives tbNo + "-1".
     */
    private String getNewTBNo(String tbNo) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        // Only the most recently inserted matching header, by UID_, is read.
        ds.setMaximum(1);
        ds.add("select * from %s ", "PurH");
        ds.add("where CorpNo_='%s' and TBNo_ like '%s%%' ", this.getCorpNo(), tbNo.split("-")[0]);
        ds.add("order by UID_ desc ");
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException(Lang.as("找不到单据编号：") + tbNo);
        } else {
            String[] arr = ds.getString("TBNo_").split("-");
            if (arr.length > 1) {
                return (arr[0] + "-" + (Integer.parseInt(arr[1]) + 1));
            } else
                return (tbNo + "-1");
        }
    }

    @Override
    public boolean updateRemark() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        // Each row is looked up by order number and line; rows whose line does not exist are
        // ignored without error.
        DataValidateException.stopRun(Lang.as("更新数据不允许为空"), dataIn.eof());
        while (dataIn.fetch()) {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");
            String remark = dataIn.getString("Remark_");

            cdsTmp.add("select * from %s", "PurB");
            SqlWhere where = cdsTmp.addWhere();
            where.eq("CorpNo_", getCorpNo());
            where.eq("TBNo_", tbNo);
            where.eq("It_", it);
            where.build();
            cdsTmp.open();
            if (!cdsTmp.eof()) {
                cdsTmp.edit();
                cdsTmp.setValue("Remark_", remark);
                cdsTmp.post();
            }
        }
        return true;
    }

    @Override
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException(Lang.as("单号不允许为空"));
        }
        // 是否可以操作
        WorkflowConfig.updateFlowH_B(this, tbNo);
        // 操作
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "PurH");
        SqlWhere where = dsH.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.eq("TBNo_", tbNo);
        where.build();
        dsH.open();
        // 检查单据是否存在
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // 检查单据状态
        if (dsH.getInt("Status_") == 1) {
            throw new DataQueryException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        dsH.edit();
        // Returning to status 0 puts the document back to draft and records who did it and when.
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

}
