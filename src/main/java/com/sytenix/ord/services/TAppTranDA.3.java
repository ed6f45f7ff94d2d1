package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.pur.entity.PurLogType;
import site.diteng.common.pur.services.PurLog;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.utils.MRPAutoLocker;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

// Purchase order processing: splitting lines, closing or reopening orders, and changing order status.
@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {

    @Autowired
    private PurLog purLog;

    // 暂不使用
    @Deprecated
    public boolean Split_DA() throws DataQueryException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String ACWCode = "";
            // 修改采购单身
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // TBNo_, It_, Num_, Approval_
            String ATBNo = headIn.getString("TBNo_");
            int AIt = headIn.getInt("It_");
            double ANum = headIn.getDouble("Num_");
            boolean Approval = headIn.getBoolean("Approval_");

            cdsTranB.clear();
            cdsTranB.add("select * From %s", "PurB");
            cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).build();
            cdsTranB.open();
            // Nothing is changed when the line number is not found, but the transaction still
            // commits and true is returned.
            if (cdsTranB.locate("It_", AIt)) {
                purLog.savePurLog(this, PurLogType.拆分采购单, ATBNo, cdsTranB.getString("PartCode_"),
                        cdsTranB.getDouble("Num_"), cdsTranB.getDouble("Num_") - ANum, Lang.as("拆分采购明细修改采购明细"));
                double reqNum = cdsTranB.getDouble("ReqNum_");
                cdsTranB.edit();
                // ReqNum_ is reduced only while it stays positive; otherwise it is left unchanged,
                // and the original value is handed to the new line.
                if (cdsTranB.getDouble("ReqNum_") - ANum > 0) {
                    cdsTranB.setValue("ReqNum_", cdsTranB.getDouble("ReqNum_") - ANum);
                }
                cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") - ANum);
                cdsTranB.post();
                // The new line takes the line's warehouse, falling back to the order header's
                // warehouse when the line has none.
                if (!"".equals(cdsTranB.getString("CWCode_"))) {
                    ACWCode = cdsTranB.getString("CWCode_");
                } else {
                    MysqlQuery cdsTranH = new MysqlQuery(this);
                    cdsTranH.clear();
                    cdsTranH.add("select WHCode_ from %s", "PurH");
                    cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).build();
                    cdsTranH.open();
                    if (!cdsTranH.eof())
                        ACWCode = cdsTranH.getString("WHCode_");
                }
                AppendPurB1(cdsTranB, cdsTranB.getString("TBNo_"), cdsTranB.getString("PartCode_"), ANum,
                        cdsTranB.getDouble("OriUp_"), Approval, ACWCode, reqNum);
            }
            tx.commit();
        }
        return true;
    }

    public boolean update_finish() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            UpdateManager um = new UpdateManager(this);
            // Stock postings are booked into the current month whatever the order date, and are
            // only applied by the execute call once all lines are handled.
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());
            PassportRecord passport = new PassportRecord(this, "purchase.report.process");
            // Distinct order numbers let all headers be fetched with one query instead of one per
            // line.
            List<String> tbNos = this.dataIn().records().stream().map(item -> item.getString("TBNo_")).distinct().toList();
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s", "PurH");
            dsH.addWhere().eq("CorpNo_", getCorpNo()).in("TBNo_", tbNos).build();
            dsH.open();
            // Cutoff for stock bookkeeping: the start of the month six months before today.
            FastDate endDate = new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toFastDate();
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                String tbNo = this.dataIn().getString("TBNo_");
                int it = this.dataIn().getInt("It_");
                int finish = this.dataIn().getInt("Value");
                final String finishRemark = this.dataIn().getString("FinishRemark_");
                MysqlQuery cdsPurB = new MysqlQuery(this);
                cdsPurB.add("select * from %s", "PurB");
                cdsPurB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                cdsPurB.open();
                // Every line's order must appear in the headers loaded above; any missing order or
                // line stops the whole batch and rolls back the transaction.
                DataValidateException.stopRun(String.format(Lang.as("订单 %s 不存在"), tbNo), !dsH.locate("TBNo_", tbNo));
                DataValidateException.stopRun(String.format(Lang.as("订单 %s-%s 不存在"), tbNo, it), cdsPurB.eof());
                // Only confirmed lines (Final_ true) may be closed or reopened; drafts and voided
                // documents are rejected.
                DataValidateException.stopRun(Lang.as("草稿或作废状态的单据不允许结案"), !cdsPurB.getBoolean("Final_"));
                // Lines already in the requested state are skipped without a log entry, a history
                // entry or a stock posting.
                if (cdsPurB.getInt("Finish_") == finish) {
                    continue;
                }
                FastDate tbDate = dsH.getFastDate("TBDate_");
                switch (finish) {
                    case 0:
                        // A missing permission returns a failure from inside the transaction
                        // without commit, so edits already posted for earlier lines are not
                        // committed.
                        if (!passport.isCancel()) {
                            return this.fail(Lang.as("您没有订单反结案的权限"));
                        }
                        // 解锁
                        cdsPurB.edit();

                        // Reopening recomputes the line state instead of restoring an old value: a
                        // line whose received quantity equals its ordered quantity goes back to 1,
                        // anything else to 0.
                        if (cdsPurB.getDouble("Num_") == cdsPurB.getDouble("InNum_"))
                            cdsPurB.setValue("Finish_", 1);
                        else
                            cdsPurB.setValue("Finish_", 0);
                        cdsPurB.setValue("FinishRemark_", finishRemark);
                        cdsPurB.post();
                        if (tbNo.startsWith(TBType.DA.name())) {
                            purLog.savePurLog(this, PurLogType.取消采购单结案, tbNo, cdsPurB.getString("PartCode_"),
                                    cdsPurB.getDouble("Num_"), cdsPurB.getDouble("Num_"), Lang.as("取消采购单结案"));
                        } else {
                            purLog.savePurLog(this, PurLogType.取消委外采购订单结案, tbNo, cdsPurB.getString("PartCode_"),
                                    cdsPurB.getDouble("Num_"), cdsPurB.getDouble("Num_"), Lang.as("取消委外单结案"));
                        }
                        // 单号以“DA”开头、或单号以“DB”开头且勾选“并入DA单” 一定是外购
                        if (tbNo.startsWith(TBType.DA.name())
                                || tbNo.startsWith(TBType.DB.name()) && dsH.getBoolean("MakeToDA_")) {
                            // 重新登帐统计数据
                            double num = cdsPurB.getDouble("Num_") - cdsPurB.getDouble("InNum_");
                            // Only orders dated no earlier than the first day of the month six
                            // months back feed the stock book; older orders are left out of the
                            // pending purchase quantity.
                            if (num > 0 && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                                // 记录回库存
                                MrpNumStockData data = um.add(new MrpNumStockData());
                                data.setDate(new FastDate());
                                data.setPartCode(cdsPurB.getString("PartCode_"));
                                data.setCwCode(cdsPurB.getString("CWCode_"));
                                data.setPurNum(num);
                            }
                        }
                        String tempStr = String.format(Lang.as("%s 在 %s 反结案了订单 %s-%d，反结案备注：%s"),
                                this.getUserCode(), new Datetime(), tbNo, it, finishRemark);
                        HistoryLevel.Year1.append(this, tempStr);
                        break;
                    case 2:
                        if (!passport.isFinish())
                            return this.fail(Lang.as("您没有订单结案的权限"));
                        // 锁定
                        cdsPurB.edit();
                        cdsPurB.setValue("Finish_", 2);
                        cdsPurB.setValue("FinishRemark_", finishRemark);
                        cdsPurB.post();
                        if (tbNo.startsWith(TBType.DA.name())) {
                            purLog.savePurLog(this, PurLogType.采购单结案, tbNo, cdsPurB.getString("PartCode_"),
                                    cdsPurB.getDouble("Num_"), cdsPurB.getDouble("Num_"),
                                    Lang.as("采购单结案"));
                        } else {
                            purLog.savePurLog(this, PurLogType.委外采购订单结案, tbNo, cdsPurB.getString("PartCode_"),
                                    cdsPurB.getDouble("Num_"), cdsPurB.getDouble("Num_"),
                                    Lang.as("委外单结案"));
                        }
                        // 单号以“DA”开头、或单号以“DB”开头且勾选“并入DA单” 一定是外购
                        if (tbNo.startsWith(TBType.DA.name())
                                || tbNo.startsWith(TBType.DB.name()) && dsH.getBoolean("MakeToDA_")) {
                            // 重新登帐统计数据
                            double num = cdsPurB.getDouble("Num_") - cdsPurB.getDouble("InNum_");
                            // Closing removes the outstanding quantity, so it is posted as a
                            // negative purchase number; reopening posts the same amount as a
                            // positive one. For example, Num_ 100 with InNum_ 60 posts -40 here
                            // and +40 when reopened.
                            if (num > 0 && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                                // 回库存，转冲未进货数
                                MrpNumStockData data = um.add(new MrpNumStockData());
                                data.setDate(new FastDate());
                                data.setPartCode(cdsPurB.getString("PartCode_"));
                                data.setCwCode(cdsPurB.getString("CWCode_"));
                                data.setPurNum(num * -1);
                            }
                        }
                        String tempStr2 = String.format(Lang.as("%s 在 %s 结案了订单 %s-%d，结案备注：%s"),
                                this.getUserCode(), new Datetime(), tbNo, it, finishRemark);
                        HistoryLevel.Year1.append(this, tempStr2);
                        break;
                    default:
                        // Only 0 (reopen) and 2 (close) are valid targets; any other value aborts
                        // the batch.
                        throw new DataQueryException(Lang.as("非法的状态变更!"));
                }
                // Outsourced orders not merged into DA copy their finish state onto the linked
                // production order line, which must exist and belong to an approved order header
                // (Status_ 1).
                if (tbNo.startsWith(TBType.DB.name()) && !dsH.getBoolean("MakeToDA_")) {
                    String ordNo = cdsPurB.getString("ODNo_");
                    String ordIt = cdsPurB.getString("ODIt_");
                    DataValidateException.stopRun(String.format(Lang.as("生产订单为空！")),
                            Utils.isEmpty(ordNo) || Utils.isEmpty(ordIt));
                    MysqlQuery mq = new MysqlQuery(this);
                    mq.add("select * from %s b", "OrdB");
                    mq.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
                    SqlWhere where1 = mq.addWhere();
                    where1.eq("b.CorpNo_", this.getCorpNo());
                    where1.eq("b.TBNo_", ordNo);
                    where1.eq("b.It_", ordIt);
                    where1.eq("b.PartCode_", cdsPurB.getString("PartCode_"));
                    where1.eq("h.Status_", 1);
                    where1.build();
                    mq.open();
                    DataValidateException.stopRun(String.format(Lang.as("生产订单 %s 单序 %s 不存在！"), ordNo, ordIt), mq.eof());
                    int oldMKFinish = mq.getInt("MKFinish_");
                    mq.edit();
                    mq.setValue("MKFinish_", cdsPurB.getInt("Finish_"));
                    mq.post();

                    // The make list is only updated for this customer plugin and only when the
                    // production line's finish state actually changed.
                    if (oldMKFinish != cdsPurB.getInt("Finish_") && PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                        TAppTranAB.updateMakeListB(this, um, ordNo, cdsPurB.getString("PartCode_"), mq.getString("CWCode_"),
                                cdsPurB.getInt("Finish_"));
                }
            }
            // Postings accumulated during the loop are written here, before the ERP upload and
            // inside the same transaction.
            um.execute();


            // 上传 ERP 处理
            SyncERP sync = new SyncERP(this);
            DataSet ds = this.dataIn();
            // The audit fields are added to the input dataset itself, since the dataset sent to
            // ERP is the same object.
            ds.fields().add("UpdateUser_");
            ds.fields().add("UpdateDate_");
            ds.first();
            while (!ds.eof()) {
                ds.setValue("UpdateUser_", getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.next();
            }
            sync.upload(this.dataIn(), "FinishDA", ds);

            tx.commit();
            return true;
        }
    }

    public boolean update_status() throws DataException {
        // TBNo_, Status_
        DataRow headIn = this.dataIn().head();
        final String tbNo = headIn.getString("TBNo_");

        // The lock key is per corporation, so status changes on different DA orders of one
        // corporation run one at a time, sharing the MRP lock name.
        try (Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "DA");
             Transaction tx = new Transaction(this)) {
            // 不能重复生效
            if (!lock.requestLock("采购订单生效/撤销/作废", 3000))
                throw new WorkingException(lock.message());

            int status = headIn.getInt("Status_"); // NewStatus
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            boolean result;
            switch (status) {
                // Status -1 is handled by UpdateStatus3, so the method number does not equal the
                // status value.
                case -1:
                    result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    result = UpdateStatus1(this, cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException(
                            Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            // Commit happens only when the status handler reports success; otherwise the
            // transaction closes without commit, yet the method still returns true.
            if (result) {
                tx.commit();
            }
            return true;
        }
    }
}
