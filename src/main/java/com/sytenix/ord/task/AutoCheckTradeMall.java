/*
 * Polls the tradequeue table for pending drop-ship orders and moves each one forward: it checks
 * the order, copies a downstream accept or shipment into the queue row, and re-dispatches the
 * order on timeout or refusal. run sends queue rows with ProxyType_ 0 to areaProxy and all others
 * to cusProxy. Both first call checkOC, which loads the TranOCH header and the TradeMall offers
 * into queries they then read and update. Re-dispatch goes through filterLevels and transfer,
 * which notify matching customers, register offers with appendTradeMall, queue a fresh status-0
 * row and reset the deadline, or else fall back to an assigned corp or to headquarters delivery
 * through changeOCDeliverType.
 */
package com.sytenix.ord.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.CustomSingleTask;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.queue.TaskHandle;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.ord.utils.TranOCLevels;
import com.sytenix.ord.utils.TranOCLogTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.DefaultProfitMargin;
import site.diteng.common.admin.services.options.corp.OnlineToOfflineMaxScale;
import site.diteng.common.admin.services.options.corp.TradeMallAssignCorpNo;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.pdm.forms.ui.TradeZoneEnum;
import site.diteng.common.sign.CrmServices;

/**
 * Holds no per-order fields: every method works on queries and values passed in, so nothing from
 * one queue row carries over into the next.
 */
@Component
public class AutoCheckTradeMall extends CustomSingleTask {
    private static final Logger log = LoggerFactory.getLogger(AutoCheckTradeMall.class);


    /**
     * Spring fires this every five seconds, as the seconds field 0/5 of the cron expression gives.
     */
    @Scheduled(cron = "0/5 * * * * ?")
    public void execute() {
        super.execute(5);
    }

    @Override
    public void run() {
        // Closing the handle ends the pass; every query below, including those opened inside the
        // helpers, is built on it.
        try (TaskHandle handle = new TaskHandle()) {
            MysqlQuery cdsQueue = new MysqlQuery(handle);
            // Only pending rows (Status_ 0) are read, and rows with ProxyType_ 2 are never picked
            // up by this scan.
            cdsQueue.add("select * from %s where Status_=0 and ProxyType_<>2", new Object[]{"tradequeue"});
            cdsQueue.open();
            while (cdsQueue.fetch()) {
                int proxyType = cdsQueue.getInt("ProxyType_");
                // ProxyType_ 0 marks an offer made to a whole area level; any other value reaching
                // here takes the single-customer route in cusProxy, which is the type
                // sendMessageToCus writes (1).
                if (proxyType == 0) {
                    // Failures are caught per row so one bad order does not stop the scan, but
                    // only these two checked exceptions are caught; a RuntimeException, such as
                    // the one openSupTMall throws for a missing order, leaves run and ends this
                    // pass.
                    try {
                        areaProxy(handle, cdsQueue);
                    } catch (CusNotFindException | ServiceExecuteException e) {
                        System.err.println(getClass().getName() + ":" + e.getMessage());
                        SpringBean.printStackTrace(getClass());
                    }
                } else {
                    try {
                        cusProxy(handle, cdsQueue);
                    } catch (CusNotFindException | ServiceExecuteException e) {
                        System.err.println(getClass().getName() + ":" + e.getMessage());
                        SpringBean.printStackTrace(getClass());
                    }
                }
            }
        }
    }

    /**
     * Handles an offer made to every customer at one area level, with corpNo as the supplier that
     * owns the order. Past the deadline it voids the offers nobody took and escalates. Before the
     * deadline it copies an accept or shipment into the queue row, or escalates when the offers
     * have been voided.
     */
    private void areaProxy(IHandle handle, MysqlQuery cdsQueue)
            throws CusNotFindException, ServiceExecuteException {
        String corpNo = cdsQueue.getString("CorpNo_");
        String tbNo = cdsQueue.getString("TBNo_");
        String areaLevel = cdsQueue.getString("AreaLevel_");

        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTMall = new MysqlQuery(handle);
        // checkOC fills cdsTranH with the order header and cdsTMall with the offers at this area
        // level; when it returns false it has already written the queue row's outcome.
        boolean result = checkOC(cdsQueue, corpNo, tbNo, areaLevel, cdsTranH, cdsTMall);
        if (!result) {
            return;
        }

        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);

        // DeadLine_ is pushed forward by setDeadLine each time the order is re-queued, so this
        // branch fires only when the current round of offers has run out of time.
        Datetime DeadLine = cdsTranH.getDatetime("DeadLine_");
        if (DeadLine.before(new Datetime())) {
            // 设置回调循环
            cdsTMall.first();
            while (cdsTMall.fetch()) {
                int tradeStatus = cdsTMall.getInt("Status_");
                // Status_ below 1 means the offer was neither accepted (1), shipped (2) nor voided
                // (3); only those rows get the timeout remark, which quotes MarAmount_ as
                // formatted by %s, e.g. 184.0.
                if (tradeStatus < 1) {
                    // UPDATE TradeMall的状态为超时回调  状态=3 超时回调
                    String Remark = String.format(Lang.as("由于您错失接单时间，错失利润 %s 元，系统已自动分配上一级配送中心，下次记得及时打开App接单"), cdsTMall.getDouble("MarAmount_"));
                    cdsTMall.edit();
                    cdsTMall.setValue("Status_", 3);
                    cdsTMall.setValue("UpdateUser_", handle.getUserCode());
                    cdsTMall.setValue("UpdateDate_", new Datetime());
                    cdsTMall.setValue("Remark_", Remark);
                    cdsTMall.post();

                    // The supplier for the log comes from the header, which checkOC selected by
                    // this same corpNo.
                    String supCorpNo = cdsTranH.getString("CorpNo_");
                    String cusCorpNo = cdsTMall.getString("CorpNo_");
                    String cusName = ourInfoList.getShortName(cusCorpNo);
                    String log = String.format(Lang.as("下游 %s(%s) 超时未接单 %s"), cusName, cusCorpNo, tbNo);
                    appendLog(handle, supCorpNo, cusCorpNo, tbNo, TranOCLevels.cus_timeout, log);
                }
            }
            // 修改状态为 过期
            cdsQueue.edit();
            // The queue row leaves status 0 before escalation, so transfer's search for another
            // pending row of this order does not find this one.
            cdsQueue.setValue("Status_", 3);
            cdsQueue.setValue("Remark_", Lang.as("网单超时无人接收"));
            cdsQueue.post();


            // filterLevels keeps only the levels above the current one, e.g. AreaLevel_ "0" gives
            // ["1", "2"], so the order moves upward and never back to a lower level.
            List<String> areaList = this.filterLevels(corpNo, areaLevel);
            this.transfer(handle, cdsTranH, corpNo, tbNo, areaList);

            // Returning skips the accept/refuse scan below, since every open offer has just been
            // voided.
            return;
        }

        boolean isNoOneAccept = false;
        cdsTMall.first();
        // The scan stops at the first accepted or shipped offer and copies that outcome into the
        // queue row; the row is then no longer at Status_ 0, so later polls skip it.
        while (cdsTMall.fetch()) {
            int tradeStatus = cdsTMall.getInt("Status_");
            isNoOneAccept = false;
            if (tradeStatus == 1) {
                cdsQueue.edit();
                cdsQueue.setValue("Status_", 1);
                cdsQueue.setValue("Remark_", Lang.as("下游已经接单了"));
                cdsQueue.post();
                break;
            } else if (tradeStatus == 2) {
                cdsQueue.edit();
                cdsQueue.setValue("Status_", 2);
                cdsQueue.setValue("Remark_", Lang.as("下游已经发货了"));
                cdsQueue.post();
                break;
            } else if (tradeStatus == 3) {
                isNoOneAccept = true;
            }
        }

        // 当前代发区域已经无人接单了，决定上级代发流程
        if (isNoOneAccept) {
            // Reached only when the last offer read is voided (3) and no earlier one was accepted
            // or shipped; the queue row is set to 4 before transfer for the same reason as in the
            // timeout branch.
            cdsQueue.edit();
            cdsQueue.setValue("Status_", 4);
            cdsQueue.setValue("Remark_", String.format(Lang.as("代发区域 %s 的所有下游都拒单了"),
                    TradeZoneEnum.routerList.get(areaLevel)));
            cdsQueue.post();

            String supCorpNo = cdsTranH.getString("CorpNo_");
            String cusCorpNo = cdsTMall.getString("CorpNo_");
            String log = String.format(Lang.as("代发区域 %s 已经无人可以接单了，开始派发给上级区域"),
                    TradeZoneEnum.routerList.get(areaLevel));
            appendLog(handle, supCorpNo, cusCorpNo, tbNo, TranOCLevels.cus_refuse, log);

            List<String> areaList = this.filterLevels(corpNo, areaLevel);
            this.transfer(handle, cdsTranH, corpNo, tbNo, areaList);
        }
    }

    /**
     * Handles an order offered to one chosen customer, such as the rows sendMessageToCus queues
     * with ProxyType_ 1; supCorpNo is the supplier. A timeout voids the open offer and expires the
     * queue row, and a refusal re-offers the order to the supplier's assigned corp or restarts
     * area routing from the lowest level.
     */
    private void cusProxy(IHandle handle, MysqlQuery cdsQueue) throws CusNotFindException, ServiceExecuteException {
        String supCorpNo = cdsQueue.getString("CorpNo_");
        String tbNo = cdsQueue.getString("TBNo_");
        String areaLevel = cdsQueue.getString("AreaLevel_");

        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTMall = new MysqlQuery(handle);
        // checkOC matches TradeMall rows by this queue row's AreaLevel_, which for rows from
        // sendMessageToCus is the assigned customer's own cusinfo AreaLevel_.
        boolean result = checkOC(cdsQueue, supCorpNo, tbNo, areaLevel, cdsTranH, cdsTMall);
        if (!result) {
            return;
        }

        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);

        Datetime DeadLine = cdsTranH.getDatetime("DeadLine_");
        if (DeadLine.before(new Datetime())) {
            // 设置回调循环
            cdsTMall.first();
            while (cdsTMall.fetch()) {
                int tradeStatus = cdsTMall.getInt("Status_");
                if (tradeStatus < 1) {
                    // UPDATE TradeMall的状态为超时回调  状态=3 超时回调
                    String Remark = String.format(Lang.as("由于您错失接单时间，错失利润 %s 元，系统已将订单转回总部，下次记得及时打开App接单"), cdsTMall.getDouble("MarAmount_"));
                    cdsTMall.edit();
                    cdsTMall.setValue("Status_", 3);
                    cdsTMall.setValue("UpdateUser_", handle.getUserCode());
                    cdsTMall.setValue("UpdateDate_", new Datetime());
                    cdsTMall.setValue("Remark_", Remark);
                    cdsTMall.post();

                    String cusCorpNo = cdsTMall.getString("CorpNo_");
                    String cusName = ourInfoList.getShortName(cusCorpNo);
                    String log = String.format(Lang.as("下游 %s(%s) 超时未接单 %s"), cusName, cusCorpNo, tbNo);
                    appendLog(handle, supCorpNo, cusCorpNo, tbNo, TranOCLevels.cus_timeout, log);
                }
            }
            // 修改状态为 过期
            cdsQueue.edit();
            cdsQueue.setValue("Status_", 3);
            cdsQueue.setValue("Remark_", Lang.as("网单超时无人接收"));
            cdsQueue.post();
        }

        boolean isNoOneAccept = false;
        cdsTMall.first();
        // This loop stops at the first TradeMall row with status 1 or 2. Otherwise the flag
        // reflects the last TradeMall row read.
        while (cdsTMall.fetch()) {
            int tradeStatus = cdsTMall.getInt("Status_");
            isNoOneAccept = false;
            if (tradeStatus == 1) {
                cdsQueue.edit();
                cdsQueue.setValue("Status_", 1);
                cdsQueue.setValue("Remark_", Lang.as("下游已经接单了"));
                cdsQueue.post();
                break;
            } else if (tradeStatus == 2) {
                cdsQueue.edit();
                cdsQueue.setValue("Status_", 2);
                cdsQueue.setValue("Remark_", Lang.as("下游已经发货了"));
                cdsQueue.post();
                break;
            } else if (tradeStatus == 3) {
                isNoOneAccept = true;
                AutoCheckTradeMall.log.info("下游网单记录失效了");
            }
        }

        // 当前代发客户已拒单，重新指定配送的企业
        if (isNoOneAccept) {
            String cusCorpNo = cdsTMall.getString("CorpNo_");
            cdsQueue.edit();
            cdsQueue.setValue("Status_", 4);
            cdsQueue.setValue("Remark_", Lang.as("代发客户拒单"));
            cdsQueue.post();

            String assignCorpNo = this.getAssignCorpNo(handle, supCorpNo);
            // An empty option, or an assigned corp equal to the customer that just refused, sends
            // the order through every area level from -1 upward instead of offering it to that
            // corp again.
            if (Utils.isEmpty(assignCorpNo) || assignCorpNo.equals(cusCorpNo)) {
                List<String> areaList = this.filterLevels(supCorpNo, "");
                this.transfer(handle, cdsTranH, supCorpNo, tbNo, areaList);
            } else {
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select * from %s", "cusinfo");
                ds.add("where CorpNo_='%s' and VineCorp_='%s'", escape(supCorpNo), escape(assignCorpNo));
                ds.open();
                // The assigned corp must also be a customer of the supplier (a cusinfo row with
                // VineCorp_) and have a user to notify. Otherwise the order goes the area route.
                if (ds.eof() || "".equals(UserTool.getFirstUserCode(handle, assignCorpNo))) {
                    List<String> areaList = this.filterLevels(supCorpNo, "");
                    this.transfer(handle, cdsTranH, supCorpNo, tbNo, areaList);
                } else {
                    // sendMessageToCus offers the order at the assigned corp's cusinfo AreaLevel_,
                    // queues a new ProxyType_ 1 row and resets the deadline, so the next poll
                    // handles the order again through cusProxy.
                    this.sendMessageToCus(handle, assignCorpNo, ds.getString("AreaLevel_"), cdsTranH, tbNo);

                    String subject = String.format(Lang.as("网单 %s 已重新派单，指定 %s 代发"), tbNo, assignCorpNo);
                    this.sendToHQ(handle, cdsTranH, supCorpNo, tbNo, subject);
                }
            }
        }
    }

    /**
     * Offers the order to one customer corp: notifies its first user, registers the TradeMall
     * offer, appends a pending tradequeue row and restarts the deadline. It throws
     * CusNotFindException when the corp has no user, before anything is sent or written; both
     * callers test the same condition first.
     */
    private void sendMessageToCus(IHandle handle, String cusCorpNo, String areaLevel,
                                   MysqlQuery cdsTranH, String tbNo) throws CusNotFindException, ServiceExecuteException {
        String supCorpNo = cdsTranH.getString("CorpNo_");
        String userCode = UserTool.getFirstUserCode(handle, cusCorpNo);
        if ("".equals(userCode))
            throw new CusNotFindException(Lang.as("代发客户为空，无法生效"));

        // 发送消息
        MessageQueue queue = new MessageQueue(userCode);
        queue.setCorpNo(cusCorpNo);

        String amount = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_"));
        queue.setSubject(Lang.as("有新的网上订单可代为发货，金额%s元"), amount);
        queue.append(Lang.as("单据日期：%s"), cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        queue.append(Lang.as("订单金额：%s "), amount);
        queue.append("<br />");
        String remark = cdsTranH.getString("Remark_");
        queue.append(Lang.as("订单说明：%s"), "".equals(remark) ? Lang.as("(空)") : remark);
        queue.append("<br />");

        UrlRecord url = new UrlRecord();
        url.setName(Lang.as("点击查看"));
        url.setSite("FrmTradeMall.modify");
        url.putParam("tbNo", tbNo);
        // The link carries both tbNo and supCorpNo because an offer is identified by the supplier
        // and the order together.
        url.putParam("supCorpNo", supCorpNo);
        queue.append(String.format("%s<a href='%s'>%s</a> ", Lang.as("订单明细："), url.getUrl(), url.getName()));
        queue.setSound("trade_mall.wav");
        queue.send(handle);

        // 登记待接单网单
        this.appendTradeMall(handle, supCorpNo, cusCorpNo, tbNo, areaLevel);

        // This query serves only to append the new pending row for this order.
        MysqlQuery queueCds = new MysqlQuery(handle);
        queueCds.add("select * from %s", "tradequeue");
        queueCds.setMaximum(0);
        queueCds.open();

        queueCds.append();
        queueCds.setValue("CorpNo_", supCorpNo);
        queueCds.setValue("TBNo_", tbNo);
        queueCds.setValue("AreaLevel_", areaLevel);
        queueCds.setValue("Status_", 0);
        queueCds.setValue("ProxyType_", 1);        // 告诉报警器，现在是下级代发进行了
        queueCds.post();
        // The deadline is reset after the new row is queued; without it the old, already passed
        // DeadLine_ would expire the new offer on the next poll.
        this.setDeadLine(handle, cdsTranH, supCorpNo);
    }

    /**
     * Reads the corp option naming a fixed proxy corp for corpNo; callers treat an empty value as
     * no assignment.
     */
    private String getAssignCorpNo(IHandle handle, String corpNo) {
        var bean = Application.getBean(TradeMallAssignCorpNo.class);
        return bean.getOtherValue(handle, corpNo);
    }

    /**
     * Checks and loads the order for a queue row; cdsTranH and cdsTMall must be fresh queries
     * because their SQL is appended here. The checks run in order: header missing, header Status_
     * not 1, IsBE_ false, already shipped, no offers at areaLevel. The first that fails writes the
     * queue status, 2 for shipped and 5 for the others, and returns false.
     */
    private boolean checkOC(MysqlQuery cdsQueue, String corpNo, String tbNo, String areaLevel, MysqlQuery cdsTranH,
                            MysqlQuery cdsTMall) {
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranOCH", escape(corpNo), escape(tbNo));
        cdsTranH.open();
        if (cdsTranH.eof()) {
            cdsQueue.edit();
            cdsQueue.setValue("Status_", 5);
            cdsQueue.setValue("Remark_", Lang.as("代发网单不存在"));
            cdsQueue.post();
            return false;
        }

        int status = cdsTranH.getInt("Status_");
        if (status != 1) {
            cdsQueue.edit();
            cdsQueue.setValue("Status_", 5);
            cdsQueue.setValue("Remark_", Lang.as("代发网单不是生效状态"));
            cdsQueue.post();
            return false;
        }

        boolean isBE = cdsTranH.getBoolean("IsBE_");
        if (!isBE) {
            cdsQueue.edit();
            cdsQueue.setValue("Status_", 5);
            cdsQueue.setValue("Remark_", Lang.as("网单不是零售单据"));
            cdsQueue.post();
            return false;
        }

        int receiving = cdsTranH.getInt("Receiving_");
        // Shipped means Receiving_ is positive and Logistics_ is filled in; the queue then records
        // 2, the same value a downstream shipment produces.
        if (receiving > 0 && !"".equals(cdsTranH.getString("Logistics_"))) {
            // 设定指令状态为 下游发货
            cdsQueue.edit();
            cdsQueue.setValue("Status_", 2);
            cdsQueue.setValue("Remark_", Lang.as("网单已经发货了"));
            cdsQueue.post();
            return false;
        }

        // 检查是否有满足条件的代发下游
        cdsTMall.add("select * from %s ", "TradeMall");
        cdsTMall.add("where SupCorpNo_='%s' and TBNo_='%s' and AreaLevel_='%s'", escape(corpNo), escape(tbNo),
                escape(areaLevel));
        cdsTMall.open();
        if (cdsTMall.eof()) {
            cdsQueue.edit();
            cdsQueue.setValue("Status_", 5);
            cdsQueue.setValue("Remark_", Lang.as("没有符合条件的代发下游"));
            cdsQueue.post();
            return false;
        }
        return true;
    }

    /**
     * Returns the dispatch levels to try, in ascending order. An empty areaLevel gives all four;
     * otherwise only the levels after it, e.g. "1" gives ["2"] and "2" gives an empty list, which
     * sends transfer straight to its no-dispatch branch. A value not in the list has index -1, so
     * all four come back.
     */
    private List<String> filterLevels(String corpNo, String areaLevel) {
        String[] levels = "-1,0,1,2".split(",");
        List<String> levelList = Arrays.asList(levels);
        if (Utils.isEmpty(areaLevel)) {
            // 首次接单以全部可接单的代发级别确定（如:一体仓、客户、配送中心、总部）
            // AreaLevel_：-1为一体仓、0为客户代发、1为配送中心、2为总部接单
            return levelList;
        }

        int index = levelList.indexOf(areaLevel);

        List<String> resultList = new ArrayList<>();
        for (int i = 0; i < levelList.size(); i++) {
            // 过滤比原有代发级别高的
            if (i > index) {
                resultList.add(levelList.get(i));
            }
        }
        return resultList;
    }

    /**
     * Walks levels in order and stops after the first level where at least one customer was
     * notified. Within that level every matching customer with a user gets an offer, so several
     * corps can be offered the same order. isFinish is checked only at the top of the outer loop,
     * so the inner loop always finishes its level.
     */
    private void transfer(IHandle handle, MysqlQuery cdsTranH, String supCorpNo, String tbNo,
                          List<String> levelList) throws CusNotFindException, ServiceExecuteException {
        String areaLevel = null;
        boolean isFinish = false;
        for (String level : levelList) {
            if (isFinish) {
                break;
            }
            // 筛选满足条件的配送中心
            DataSet cdsTmp = filterCusArea(handle, cdsTranH, supCorpNo, level);
            cdsTmp.first();
            while (cdsTmp.fetch()) {
                String cusCorpNo = cdsTmp.getString("VineCorp_");

                // 发送消息
                String userCode = UserTool.getFirstUserCode(handle, cusCorpNo);
                // A customer without a user is skipped and does not count as dispatched, so a
                // level whose customers all lack users falls through to the next level.
                if ("".equals(userCode)) {
                    continue;
                }
                MessageQueue queue = new MessageQueue(userCode);
                queue.setCorpNo(cusCorpNo);

                String amount = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_"));
                queue.setSubject(Lang.as("有新的网上订单可代为发货，金额%s元"), amount);
                queue.append(Lang.as("单据编号：%s"), cdsTranH.getString("TBNo_"));
                queue.append("<br />");
                queue.append(Lang.as("单据日期：%s"), cdsTranH.getFastDate("TBDate_"));
                queue.append("<br />");
                queue.append(Lang.as("订单金额：%s "), amount);
                queue.append("<br />");
                String remark = cdsTranH.getString("Remark_");
                queue.append(Lang.as("订单说明：%s"), "".equals(remark) ? Lang.as("(空)") : remark);
                queue.append("<br />");

                UrlRecord url = new UrlRecord();
                url.setName(Lang.as("点击查看"));
                url.setSite("FrmTradeMall.modify");
                url.putParam("tbNo", tbNo);
                url.putParam("supCorpNo", supCorpNo);
                queue.append(String.format("%s<a href='%s'>%s</a> ", Lang.as("订单明细："), url.getUrl(), url.getName()));
                queue.setSound("trade_mall.wav");
                queue.send(handle);

                this.appendTradeMall(handle, supCorpNo, cusCorpNo, tbNo, level);
                isFinish = true;
                areaLevel = level;
            }
        }


        // Callers set their own queue row to 3 or 4 before calling, so a row found here is another
        // pending row for this order; the method then returns without adding a row, resetting the
        // deadline or notifying headquarters.
        if (isFinish) {
            MysqlQuery queue = new MysqlQuery(handle);
            queue.add("select * from %s", "tradequeue");
            queue.add("where CorpNo_='%s' and TBNo_='%s' and Status_=0", escape(supCorpNo), escape(tbNo));
            queue.open();
            if (!queue.eof()) {
                return;
            }

            queue.append();
            queue.setValue("CorpNo_", supCorpNo);
            queue.setValue("TBNo_", tbNo);
            // areaLevel holds the level of the last offer sent, which is the level the loop
            // stopped at.
            queue.setValue("AreaLevel_", areaLevel);
            queue.setValue("Status_", 0);
            queue.post();
            this.setDeadLine(handle, cdsTranH, supCorpNo);

            String subject = String.format(Lang.as("网单 %s 已升级到 %s 代发"), tbNo,
                    TradeZoneEnum.routerList.get(areaLevel));
            this.sendToHQ(handle, cdsTranH, supCorpNo, tbNo, subject);
        } else {
            // No level produced an offer: the order goes to the supplier's assigned corp when that
            // corp is one of its customers and has a user; otherwise headquarters is told to ship
            // and the order is switched to headquarters delivery.
            String assignCorpNo = this.getAssignCorpNo(handle, supCorpNo);
            String subject = Lang.as("没有合适的代发网点，请总部自行发货");
            if (Utils.isEmpty(assignCorpNo)) {
                sendToHQ(handle, cdsTranH, supCorpNo, tbNo, subject);
                this.appendLog(handle, supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_delivery, subject);
                changeOCDeliverType(handle, cdsTranH, supCorpNo);
            } else {
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select * from %s", "cusinfo");
                ds.add("where CorpNo_='%s' and VineCorp_='%s'", escape(supCorpNo), escape(assignCorpNo));
                ds.open();
                if (ds.eof() || "".equals(UserTool.getFirstUserCode(handle, assignCorpNo))) {
                    sendToHQ(handle, cdsTranH, supCorpNo, tbNo, subject);
                    this.appendLog(handle, supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_delivery, subject);
                    changeOCDeliverType(handle, cdsTranH, supCorpNo);
                } else {
                    this.sendMessageToCus(handle, assignCorpNo, ds.getString("AreaLevel_"), cdsTranH, tbNo);

                    subject = String.format(Lang.as("网单 %s 已重新派单，指定 %s 代发"), tbNo, assignCorpNo);
                    this.sendToHQ(handle, cdsTranH, supCorpNo, tbNo, subject);
                }
            }
        }
    }

    // 转为总部发货
    private void changeOCDeliverType(IHandle handle, MysqlQuery cdsTranH, String supCorpNo) {
        // Resets the order header to headquarters delivery and voids every TradeMall offer for the
        // order, at any area level. A header with Status_ 1 goes back to 0 with Final_ false and a
        // repeal log entry, and ProxyCorpNo_ becomes the handle's corp.
        String tbNo = cdsTranH.getString("TBNo_");
        cdsTranH.edit();
        cdsTranH.setValue("DeliverType_", 0);
        cdsTranH.setValue("Receiving_", 0);
        cdsTranH.setValue("Logistics_", "");
        cdsTranH.setValue("FastMail_", "");
        if (cdsTranH.getInt("Status_") == 1) {
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);

            String log = String.format(Lang.as("网单 %s 由于没有合适的代发客户，已进行撤单，改为总部发货"), tbNo);
            this.appendLog(handle, supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_repeal, log);
        }
        cdsTranH.setValue("ProxySupCode_", "");
        cdsTranH.setValue("ProxyCusCode_", "");
        cdsTranH.setValue("ProxyCorpNo_", handle.getCorpNo());
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());


        // 清空发货图片
        String json = cdsTranH.getString("ImageUrl_");
        // Each Url_ in the ImageUrl_ JSON is deleted from MongoOSS before the fields are cleared,
        // so the stored files go along with their references.
        DataSet dataImage = new DataSet();
        dataImage.setJson(json);
        while (dataImage.fetch()) {
            String url = dataImage.getString("Url_");
            MongoOSS.delete(url);
        }
        cdsTranH.setValue("ImageNum_", 0);
        cdsTranH.setValue("ImageUrl_", "");
        cdsTranH.post();

        // Offers are voided after the header is posted, matched on supplier and order only, so
        // offers from every level end at status 3.
        MysqlQuery cdsMall = new MysqlQuery(handle);
        cdsMall.add("select * from %s ", "TradeMall");
        cdsMall.add("where SupCorpNo_='%s' and TBNo_='%s'", escape(supCorpNo), escape(tbNo));
        cdsMall.open();
        if (cdsMall.eof()) {
            return;
        }
        while (cdsMall.fetch()) {
            cdsMall.edit();
            cdsMall.setValue("Status_", 3);
            cdsMall.setValue("UpdateUser_", handle.getUserCode());
            cdsMall.setValue("UpdateDate_", new Datetime());
            cdsMall.post();
        }
    }

    // 报警详情
    private void appendLog(IHandle handle, String supCorpNo, String cusCorpNo, String tbNo,
                           TranOCLevels level, String log) {
        // Writes one log entry for the order between the two corps, tagged with the given level
        // and the handle's user.
        TranOCLogTool logTool = new TranOCLogTool(supCorpNo, cusCorpNo, tbNo, level);
        logTool.setLog(log);
        logTool.setAppUser(handle.getUserCode());
        logTool.save(handle);
    }

    // 设置接单时间
    private void setDeadLine(IHandle handle, MysqlQuery cdsTranH, String supCorpNo) {
        // 从服务参数中读取配置值
        var bean = Application.getBean(OnlineToOfflineMaxScale.class);
        // The option value is a number of minutes; when Utils.strToIntDef cannot read it, 240 is
        // used, e.g. a call at 10:00 sets DeadLine_ to 14:00.
        String value = bean.getOtherValue(handle, supCorpNo);
        int maxScale = Utils.strToIntDef(value, 240);

        cdsTranH.edit();
        cdsTranH.setValue("DeadLine_", new Datetime().inc(Datetime.DateType.Minute, maxScale));
        cdsTranH.post();
    }

    private void sendToHQ(IHandle handle, MysqlQuery cdsTranH, String supCorpNo, String tbNo, String subject) {
        // Notifies the user who entered the order (AppUser_) in the supplier corp; the link opens
        // the order itself, not the offer page.
        String userCode = cdsTranH.getString("AppUser_");

        MessageQueue queue = new MessageQueue();
        queue.setCorpNo(supCorpNo);
        queue.setUserCode(userCode);
        queue.setSubject(subject);
        queue.append(Lang.as("单据日期：%s"), cdsTranH.getFastDate("TBDate_"));
        queue.append("<br />");
        var amount = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_"));
        queue.append(Lang.as("订单金额：%s "), amount);
        queue.append("<br />");
        String remark = cdsTranH.getString("Remark_");
        queue.append(Lang.as("订单说明：%s"), "".equals(remark) ? Lang.as("(空)") : remark);
        queue.append("<br />");

        UrlRecord url = new UrlRecord();
        url.setName(Lang.as("点击查看"));
        url.setSite("TFrmTranOC.modify");
        url.putParam("tbNo", tbNo);
        queue.append(String.format("%s<a href='%s'>%s</a> ", Lang.as("订单明细："), url.getUrl(), url.getName()));

        queue.send(handle);
    }

    private DataSet filterCusArea(IHandle handle, MysqlQuery cdsTranH, String supCorpNo,
                                  String areaLevel) {
        // Lists enabled customers of supCorpNo that map to a corp through VineCorp_ and sit in the
        // order's region for the level. Lower levels must match more area parts: -1 all four, 0
        // three, 1 two, 2 only Area1_. Only levels 1 and 2 also require the cusinfo AreaLevel_ to
        // equal the level, because that filter is added only for values above zero.
        String area1 = cdsTranH.getString("Area1_");
        String area2 = cdsTranH.getString("Area2_");
        String area3 = cdsTranH.getString("Area3_");
        String area4 = cdsTranH.getString("Area4_");

        MysqlQuery dsArea = new MysqlQuery(handle);
        dsArea.add("select VineCorp_ from %s", "cusinfo");
        dsArea.add("where CorpNo_='%s' and Disable_=false", escape(supCorpNo));
        dsArea.add("and VineCorp_ is not null and VineCorp_<>''");
        if (Integer.parseInt(areaLevel) > 0) {
            dsArea.add("and AreaLevel_=%s", areaLevel);
        }
        switch (areaLevel) {
            case "-1":
                dsArea.add("and Area1_='%s'", escape(area1));
                dsArea.add("and Area2_='%s'", escape(area2));
                dsArea.add("and Area3_='%s'", escape(area3));
                dsArea.add("and Area4_='%s'", escape(area4));
                break;
            case "0":
                dsArea.add("and Area1_='%s'", escape(area1));
                dsArea.add("and Area2_='%s'", escape(area2));
                dsArea.add("and Area3_='%s'", escape(area3));
                break;
            case "1":
                dsArea.add("and Area1_='%s'", escape(area1));
                dsArea.add("and Area2_='%s'", escape(area2));
                break;
            case "2":
                dsArea.add("and Area1_='%s'", escape(area1));
                break;
        }
        dsArea.openReadonly();
        return dsArea;
    }

    // 添加待接单网单
    private void appendTradeMall(IHandle handle, String supCorpNo, String cusCorpNo, String tbNo,
                                 String areaLevel) throws CusNotFindException, ServiceExecuteException {
        // Creates or refreshes the offer keyed by supplier, customer and order. An existing row
        // keeps its AppUser_ and AppDate_ but goes back to Status_ 0, so a customer whose offer
        // was voided can be offered the same order again at a new level.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s ", "TradeMall");
        cdsTmp.add("where SupCorpNo_='%s' and CorpNo_='%s'", escape(supCorpNo), escape(cusCorpNo));
        cdsTmp.add("and TBNo_='%s'", escape(tbNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTmp.edit();
        } else {
            cdsTmp.append();
            cdsTmp.setValue("SupCorpNo_", supCorpNo);
            cdsTmp.setValue("CorpNo_", cusCorpNo);
            cdsTmp.setValue("TBNo_", tbNo);
            cdsTmp.setValue("AppUser_", handle.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
        }

        var bean = Application.getBean(DefaultProfitMargin.class);
        String value = bean.getOtherValue(handle, supCorpNo);
        // The corp option gives the margin; when it cannot be read, 0.6 is used.
        double margin = Utils.strToDoubleDef(value, 0.6);

        double marAmount = getMarAmount(handle, margin, supCorpNo, tbNo);
        cdsTmp.setValue("Status_", 0);
        cdsTmp.setValue("Margin_", margin);
        cdsTmp.setValue("MarAmount_", marAmount);
        cdsTmp.setValue("AreaLevel_", areaLevel);
        cdsTmp.setValue("UpdateUser_", handle.getUserCode());
        cdsTmp.setValue("UpdateDate_", new Datetime());
        cdsTmp.post();
        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
        String supName = ourInfoList.getShortName(supCorpNo);
        String cusName = ourInfoList.getShortName(cusCorpNo);
        String log = String.format(Lang.as("上游 %s(%s) 开始重新派单给新的下游 %s(%s)，代发等级为 %s"),
                supName, supCorpNo, cusName, cusCorpNo, TradeZoneEnum.routerList.get(areaLevel));
        this.appendLog(handle, supCorpNo, cusCorpNo, tbNo, TranOCLevels.sup_dispatch, log);
    }

    /**
     * Sums the amount stored as MarAmount_ over non-free lines: ((OriUP_ - price) * margin +
     * price) * Num_, where price is read from the column named by upField. E.g. OriUP_ 100, price
     * 80, margin 0.6 and Num_ 2 give (20 * 0.6 + 80) * 2 = 184.
     */
    private double getMarAmount(IHandle handle, double margin, String supCorpNo, String tbNo)
            throws CusNotFindException {
        double toriAmount = 0;   // 利润

        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        this.openSupTMall(cdsTranH, cdsTranB, supCorpNo, tbNo);

        // OutUP2_ is used unless the order names a proxy customer code, in which case that
        // customer's price level picks the column.
        String upField = "OutUP2_";
        if (cdsTranH.eof()) {
            return toriAmount;
        }

        String proxyCusCode = cdsTranH.getString("ProxyCusCode_");
        if (!"".equals(proxyCusCode)) {
            upField = this.getUPFieldByCusCode(handle, supCorpNo, proxyCusCode);
            if ("".equals(upField)) {
                return toriAmount;
            }
        }

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            boolean isFree = cdsTranB.getBoolean("IsFree_");
            if (isFree) {
                continue;
            }

            double goodUP = cdsTranB.getDouble(upField);
            double oriUP = cdsTranB.getDouble("OriUP_");
            double oriAmount = ((oriUP - goodUP) * margin + goodUP) * cdsTranB.getDouble("Num_");
            toriAmount += oriAmount;
        }
        return toriAmount;
    }

    /**
     * Loads the order header and its lines joined with PartInfo, so each line carries the part's
     * InUP_, OutUP_, OutUP2_ and ListUP_ columns that getMarAmount reads by name. It throws a
     * RuntimeException when the header is missing, before the lines are queried.
     */
    private void openSupTMall(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String supCorpNo, String tbNo) {
        cdsTranH.add("select * from %s ", "TranOCH");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", escape(supCorpNo), escape(tbNo));
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new RuntimeException(String.format(Lang.as("网上订单号%s不存在，请确认"), tbNo));
        }

        cdsTranB.add("select b.*,pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_,pi.ReadmeUrl_ from %s b ", "TranOCB");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", escape(supCorpNo), escape(tbNo));
        cdsTranB.open();
    }

    // 转义SQL字符串常量中的特殊字符
    private static String escape(String value) {
        // Backslashes and single quotes are both doubled, e.g. a'b\c becomes a''b\\c; null is
        // returned unchanged.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 查询客户售价等级字段
    private String getUPFieldByCusCode(IHandle handle, String supCorpNo, String cusCode) throws CusNotFindException {
        // Fetches the customer record of supCorpNo through the remote CRM service and maps its
        // OutUPLevel_ to the matching PartInfo column name. A failed call becomes
        // CusNotFindException, and a level with no entry in the map yields null.
        Map<CusInfoEntity.OutUPLevelEnum, String> items = new LinkedHashMap<>();
        items.put(CusInfoEntity.OutUPLevelEnum.OutUP_, "OutUP_");
        items.put(CusInfoEntity.OutUPLevelEnum.OutUP2_, "OutUP2_");
        items.put(CusInfoEntity.OutUPLevelEnum.ListUP_, "ListUP_");
        items.put(CusInfoEntity.OutUPLevelEnum.InUP_, "InUP_");

        ServiceSign svr = CrmServices.TAppCusInfo.DownloadSingle.callRemote(new RemoteToken(handle, supCorpNo), DataRow.of(
                "Code_", cusCode
        ));
        if (svr.isFail()) {
            throw new CusNotFindException(String.format(Lang.as("帐套 %s 的代发客户  %s 不存在"), supCorpNo, cusCode));
        }
        var entity = svr.dataOut().head().asEntity(CusInfoEntity.class);
        return items.get(entity.getOutUPLevel_());
    }

    public static void main(String[] args) throws CusNotFindException, ServiceExecuteException {
        // Runs one scheduled tick outside Spring by calling execute on a plain instance.
        AutoCheckTradeMall obj = new AutoCheckTradeMall();
        obj.execute();
    }
}
