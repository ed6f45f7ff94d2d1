/*
 * Voids a draft order named by TBNo_ in the input head, while holding a Redis lock keyed by corp
 * and order number and inside one MySQL transaction. execute loads the header and lines, checks
 * permission and state, and marks the header voided. For MK orders it reverses MRP make quantities
 * and detaches the order from its source sales-order lines. It then releases linked NA totals and
 * applies the stock book updates. Afterwards it may reopen a DE online purchase order and notify
 * the buyer, clear FA links and return business-model source data, all before the single commit.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.ord.entity.TranNaHEntity;
import site.diteng.common.ord.entity.TranNaTotalEntity;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

/**
 * Prototype scope gives each lookup a fresh instance, so the session set in execute belongs to
 * that call only.
 */
@Component
@Scope("prototype")
public class TAppTranOD_updateStatus3 extends Handle implements IService {

    @Autowired
    private OurInfoList ourInfoList;

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataException {
        // The session must be set first, because getCorpNo, the lock key and every query below
        // depend on it.
        this.setSession(handle.getSession());

        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        // With corp "100001" and order "OD0001" the key is "100001.OD0001", so only concurrent
        // calls on the same order in the same corp contend.
        String key = String.join(".", this.getCorpNo(), tbNo);
        // Both resources close on any exit; an exception thrown before tx.commit() leaves the
        // writes uncommitted.
        try (Locker lock = new Locker(OrdHeadEntity.class.getSimpleName(), key);
                Transaction tx = new Transaction(this)) {
            // requestLock waits up to the given timeout. On failure it throws WorkingException
            // before any query runs.
            if (!lock.requestLock("advanceRollback", 3000))
                throw new WorkingException("网络异常，请重新操作");

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            // isAsync is passed down so that async calls skip the recycle-permission check.
            boolean isAsync = DitengCommon.isAsync(this, headIn);
            this.UpdateStatus3(cdsTranH, cdsTranB, tbNo, isAsync);

            // cdsTranH still sits on the header row that UpdateStatus3 opened and posted.
            String cusOrdNo = cdsTranH.getString("CusOrdNo_");
            if (cusOrdNo.startsWith(TBType.DE.name())) {
                this.resetDE(cusOrdNo);
            }

            // 生产订单作废时，清除FA单中的关联数据
            if (TBType.MK.name().equals(cdsTranH.getString("TB_")) && cdsTranB.size() > 0) {
                // isOkElseThrow turns a failed local FA call into an exception, so the void is not
                // committed.
                TradeServices.SvrTranFA.clearObj.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", cdsTranB.getInt("It_"))).isOkElseThrow();
            }
            // 当是商业模式时，返回来源数据
            if (Utils.isNotEmpty(cdsTranH.getString("OrderNo_"))) {
                SvrBusinessOrder.backBusinessData(this, tbNo, cdsTranH.getString("OrderNo_"));
            }

            // Commit happens only after the void and every follow-up step have succeeded.
            tx.commit();
            // State 1 with no rows is the success reply.
            return new DataSet().setState(1);
        }
    }

    /**
     * Returns true on success; every refusal is signalled by an exception instead.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean isAsync) throws DataException {
        // AllowEof false makes a missing header throw TBNoNotFindException.
        this.OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);

        // tb is compared with the OD type name to pick the permission. Any other prefix falls back
        // to the production-plan permission.
        String tb = Utils.copy(ATBNo, 1, 2);
        String permission;
        if (TBType.OD.name().equals(tb)) {
            permission = "sell.order.wholesale";
        } else {
            permission = "make.plan.manage";
        }

        PassportRecord ps = new PassportRecord(this, permission);
        // stopRun throws the message only when the user lacks recycle rights and the call is not
        // async.
        DataValidateException.stopRun(
                String.format(Lang.as("您没有%s作废权限，不允许作废单据！"), TBType.OD.name().equals(tb) ? Lang.as("销售订单") : Lang.as("生产订单")),
                !ps.isRecycle() && !isAsync);

        // Status_ -1 marks an already voided order, so a second void is rejected.
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException(Lang.as("不可以重复作废单据！"));

        // Final_ orders are refused, so only drafts reach the void below, which matches the log
        // text.
        if (cdsTranH.getBoolean("Final_"))
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));


        // 作废单头
        cdsTranH.edit();
        // Sets Status_ to -1 and resets SyncStatus_ and ERPControl_ to 0. It also stamps the user
        // and the time.
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("ERPControl_", 0);
        cdsTranH.post();

        UpdateManager um = new UpdateManager(this);
        // The books are posted to the year-month of the order date, not the current month.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());

        // first() rewinds the lines so that fetch() visits every row from the start.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // The type test reads the header, so for non-MK orders the loop touches nothing.
            if (TBType.MK.name().equals(cdsTranH.getString("TB_"))) {
                MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData()); // 作废生产订单时，冲减MRP的生产数量
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                // The make quantity is negated; MakeNum_ 5 becomes -5, which takes it back out of
                // MRP.
                data.setMakeNum(cdsTranB.getDouble("MakeNum_") * -1);
                updateODMKNos(cdsTranB.getString("CusPurNo_"), cdsTranB.getString("CusPurIt_"), ATBNo,
                        cdsTranB.getString("PartCode_"), cdsTranB.getDouble("MakeNum_"));
            }
        }

        // 重置年月纳管
        EntityMany<TranNaTotalEntity> entityNA1 = EntityMany.open(this, TranNaTotalEntity.class,
                (Consumer<SqlWhere>) with -> with.eq("fa_no_", ATBNo));
        // Runs only when some NA total row still points at this order through fa_no_.
        if (entityNA1.isPresent()) {
            // 重置单据当中包含的纳管单
            entityNA1.updateAll(item -> item.setFa_no_(""));

            // 获取年月纳管单号
            String naNo = entityNA1.get(0).getTb_no_();

            // Reopens every row of that NA number, including the rows just cleared above.
            EntityMany<TranNaTotalEntity> entityNA2 = EntityMany.open(this, TranNaTotalEntity.class, naNo);
            // 较正年月纳管单本身状态
            List<TranNaTotalEntity> listNA = entityNA2.stream().filter(f -> Utils.isNotEmpty(f.getFa_no_())).toList();
            // When no row keeps an fa_no_, the NA header goes back to 未结案.
            if (listNA.size() == 0) {
                EntityOne.open(this, TranNaHEntity.class, naNo).update(item -> item.setFinish_(TranNaHEntity.NaFinish.未结案));
            }
        }

        // The collected stock and MRP changes are applied once, after all lines are added.
        um.execute();

        // 完成后写入单据操作日志
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的 %s"), this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Removes mkNo from the source sales-order line's MKNos_ list and subtracts num from
     * ODToMKNum_.
     */
    private void updateODMKNos(String cusPurNo, String cusPurIt, String mkNo, String partCode, double num) {
        // Only sources whose number starts with "OD" are updated.
        if (!cusPurNo.startsWith("OD")) {
            return;
        }
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "OrdB");
        dsB.addWhere()
                .eq("CorpNo_", getCorpNo())
                .eq("TBNo_", cusPurNo)
                .eq("It_", cusPurIt)
                .eq("PartCode_", partCode)
                .build();
        // The line is matched by corp, order number, line number and part code.
        dsB.open();
        if (!dsB.eof()) {
            String mkNos = dsB.getString("MKNos_");
            // An empty MKNos_ skips the edit, so ODToMKNum_ also stays unchanged.
            if (!"".equals(mkNos)) {
                String[] items = mkNos.split(",");
                String arr = "";
                for (String item : items) {
                    // With "MK1,MK2,MK3" and mkNo "MK2", arr becomes "MK1,MK3,".
                    if (!item.equals(mkNo)) {
                        arr += item + ",";
                    }
                }
                dsB.edit();
                if (!"".equals(arr)) {
                    // The trailing comma is trimmed, giving "MK1,MK3".
                    dsB.setValue("MKNos_", arr.substring(0, arr.length() - 1));
                } else {
                    // Reached when mkNo was the only entry.
                    dsB.setValue("MKNos_", "");
                }
                // For example, ODToMKNum_ 10 with num 4 becomes 6.
                dsB.setValue("ODToMKNum_", dsB.getDouble("ODToMKNum_") - num);
                dsB.post();
            }
        }
    }

    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof)
            throws TBNoNotFindException {
        // clear() drops earlier SQL so that the same query objects can be reused.
        cdsTranH.clear();
        cdsTranH.add("select * from %s", "OrdH");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", ATBNo).build();
        cdsTranH.open();
        if (!AllowEof) {
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(ATBNo);
            }
        }
        cdsTranB.clear();

        cdsTranB.add("select * from %s", "OrdB");
        // Lines are filtered by the header's CorpNo_ together with the order number.
        cdsTranB.addWhere().eq("CorpNo_", cdsTranH.getString("CorpNo_")).eq("TBNo_", ATBNo).build();
        cdsTranB.open();
    }

    /**
     * 当订单作废时，如果来自在线采购单且已无其它有效订单，则重置在线采购单的处理状态并通知采购方
     *
     * @param cusOrdNo 在线采购单的单号
     * @throws DataException
     */
    private void resetDE(String cusOrdNo) throws DataException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s", "TranDEH");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", cusOrdNo).build();
        cdsTranH.open();
        // A customer order number with no matching DE header needs no reset.
        if (cdsTranH.eof()) {
            return;
        }

        MysqlQuery cdsOrdH = new MysqlQuery(this);
        cdsOrdH.add("select * from %s", "OrdH");
        // Status_ > -1 counts only live orders. This order is already -1 in the open transaction,
        // so it no longer counts.
        cdsOrdH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CusOrdNo_", cusOrdNo).gt("Status_", -1).build();
        cdsOrdH.open();
        if (!cdsOrdH.eof()) {
            return;
        }

        // 重置在线采购单的处理状态
        cdsTranH.edit();
        // Process_ 0 puts the purchase order back to unprocessed.
        cdsTranH.setValue("Process_", 0);
        cdsTranH.post();

        // 记录在线采购单的处理日志
        MongoQuery mongo = new MongoQuery(this);
        // A MongoDB document per corp and order holds the log. It is created when absent and
        // extended when present.
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", this.getCorpNo(), cusOrdNo);
        mongo.open();
        DataSet dataLog = new DataSet();
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", this.getCorpNo());
            mongo.setValue("tbNo_", cusOrdNo);
        } else {
            mongo.edit();
            // Existing messages are copied first, so the new entry is appended and the history is
            // kept.
            dataLog.appendDataSet(mongo.getChildDataSet("message_"));
        }
        dataLog.append();
        dataLog.setValue("time_", new Datetime());
        dataLog.setValue("userCode_", this.getUserCode());
        dataLog.setValue("userName_", this.getSession().getUserName());

        // The supplier name is the current corp's short name.
        String supName = ourInfoList.getShortName(this.getCorpNo());
        String subject = String.format(Lang.as("在线采购订单【%s】已被供应商【%s】解锁"), cusOrdNo, supName);
        dataLog.setValue("content_", subject);
        mongo.setChildDataSet("message_", dataLog);
        mongo.post();

        // 发送消息给采购员
        String corpNo = cdsTranH.getString("CorpNo_");
        String cusCorpNo = cdsTranH.getString("CusCorpNo_");
        String userCode = cdsTranH.getString("AppUser_");
        // 如果用户编号为空或属于本公司，则改用该公司的默认用户
        String tempCorp = userCode.length() >= 6 ? userCode.substring(0, 6) : userCode;
        if ("".equals(tempCorp) || tempCorp.equals(this.getCorpNo())) {
            userCode = UserTool.getFirstUserCode(this, corpNo, true);
        }
        MessageQueue queue = new MessageQueue(userCode, subject);
        // The message is delivered under the customer's corp number.
        queue.setCorpNo(cusCorpNo);
        queue.append(Lang.as("单据日期：%s "), cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append(Lang.as("订货单号：%s "), cusOrdNo);
        queue.append("<br />");
        String remark = cdsTranH.getString("Remark_");
        // An empty remark is shown as a placeholder.
        queue.append(Lang.as("订货说明：%s"), "".equals(remark) ? Lang.as("(空)") : remark);
        queue.append("<br />");
        // 拼接url链接，跳转到该在线采购单界面
        UrlRecord url = new UrlRecord();
        url.setName(Lang.as("点击查看"));
        // The link opens the DE modify page for this order and corp.
        url.setSite("TFrmTranDE.modify");
        url.putParam("tbNo", cusOrdNo);
        url.putParam("corpNo", corpNo);
        queue.append(String.format("%s<a href=\"%s\">%s</a>", Lang.as("订货明细："), url.getUrl(), url.getName()));
        // 发送消息
        queue.send(this);
    }
}
