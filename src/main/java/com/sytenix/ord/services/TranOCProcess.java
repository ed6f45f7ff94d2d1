/*
 * Moves an online order through its lifecycle: back to draft, confirmed, voided, or confirmed
 * straight to a chosen customer. Each public method takes a TranOCStore whose query 0 is the order
 * header and query 1 its body lines. The header is edited in place and posted, and history entries
 * record the change. For drop-ship orders, confirmation looks for downstream service points from
 * the narrowest matching area outward. Each chosen point gets a notification message, an upserted
 * TradeMall control row priced by profit margin, a dispatch log entry and a tradequeue row.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.ord.utils.TranOCLevels;
import com.sytenix.ord.utils.TranOCLogTool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.OnlineToOfflineMaxScale;
import site.diteng.common.admin.services.options.corp.TradeMallAssignCorpNo;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.api.taobao.qimen.QimenOrderAction;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.sign.CrmServices;

/**
 * Spring component; its only injected state is the company-info cache used for short names in log
 * text.
 */
@Component
public class TranOCProcess {

    /**
     * Static logger; methods that declare a local String named log must reach it through the class
     * name.
     */
    private static final Logger log = LoggerFactory.getLogger(TranOCProcess.class);

    /**
     * Resolves company codes to short names for the supplier and customer dispatch log messages.
     */
    @Autowired
    private OurInfoList ourInfoList;

    // 撤销到待处理（草稿）
    public void updateTo0(TranOCStore store) throws DataException {
        // Reads the header already loaded into the store and checks its current values before
        // anything is edited.
        MysqlQuery cdsTranH = store.getQuery(0);
        DataValidateException.stopRun(Lang.as("不可以重复撤销单据"), cdsTranH.getInt("Status_") == 0);
        // 当网单已不是待备货状态，不允许撤销（派送单要撤销）
        int receiving = cdsTranH.getInt("Receiving_");
        int deliverType = cdsTranH.getInt("DeliverType_");
        // The receiving check only runs when DeliverType_ is non-zero; an order with DeliverType_
        // 0 can be withdrawn whatever Receiving_ holds.
        if (deliverType != 0) DataValidateException.stopRun(Lang.as("网单已不是待备货状态，不允许撤销"), receiving > 0);
        // Orders already thrown to purchase or to receivable documents cannot go back to draft.
        DataValidateException.stopRun(Lang.as("不可以撤销已经抛转成进货单的单据"), cdsTranH.getBoolean("TossPur_"));
        DataValidateException.stopRun(Lang.as("不可以撤销已经抛转成应收（减少）单的单据"), cdsTranH.getBoolean("TossAcc_"));

        // 还原为草稿
        String tbNo = cdsTranH.getString("TBNo_");
        // The header's own CorpNo_ is the supplier here, so the log tool gets it as both the
        // upstream and the downstream company.
        String supCorpNo = cdsTranH.getString("CorpNo_");
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("Receiving_", 0);
        // The withdrawal log entry is saved while the header is still being edited, before the
        // post further down.
        var logTool = new TranOCLogTool(supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_retreat);
        String supName = ourInfoList.getShortName(supCorpNo);
        logTool.setLog(Lang.as("上游 %s(%s) 取消网单 %s 派送"), supName, supCorpNo, tbNo);
        logTool.setAppUser(store.getUserCode());
        logTool.save(store);

        // 代发订单需删除相关的 TradeMall 记录
        boolean isBE = cdsTranH.getBoolean("IsBE_");
        // For a drop-ship order, every TradeMall row for this supplier and order number is
        // deleted, and DeliverType_ goes back to 0 in the same header edit.
        if (isBE) {
            cdsTranH.setValue("DeliverType_", 0);

            MysqlQuery cdsTmp = new MysqlQuery(store);
            cdsTmp.add("select * from %s ", "TradeMall");
            cdsTmp.add("where SupCorpNo_='%s' and TBNo_='%s'", supCorpNo, tbNo);
            cdsTmp.open();
            // fetch walks the open rows one by one, and each current row is deleted.
            while (cdsTmp.fetch()) {
                cdsTmp.delete();
            }
        }
        // A single post writes the status reset and any DeliverType_ reset together.
        cdsTranH.post();

        // 撤销后还原扣减的积分
        if (cdsTranH.getString("OrderChannel_").equals(OrderChannel.DITENG_C_MALL.name()) && cdsTranH.current().hasValue("CardNo_") && cdsTranH.getDouble("Integral_") > 0) {
            // Points are given back only when all three hold: the channel is the mall channel, a
            // card number is present, and Integral_ is above zero.
            String cardNo = cdsTranH.getString("CardNo_");
            var headIn = new DataRow();
            headIn.setValue("Code_", cardNo);
            headIn.setValue("TB_", "VC");
            headIn.setValue("Value_", cdsTranH.getDouble("Integral_"));
            headIn.setValue("Remark_", Lang.as("OC单撤销为草稿单还原扣减的积分"));
            headIn.setValue("ocToBE", true);
            // 增加积分
            var open = CrmServices.TAppVipCard.Append1.callLocal(store, headIn);
            // A failed point refund throws an unchecked exception carrying the service's message,
            // so the two history entries below are not written.
            if (open.isFail()) {
                throw new RuntimeException(open.dataOut().message());
            }
        }

        String tempStr = String.format(Lang.as("%s 撤销了生效状态的网单 %s"), store.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(store, tempStr);
        // 推送同步订单状态给奇门
        String manageNo = cdsTranH.getString("ManageNo_");
        // The order-action history is keyed by ManageNo_, not by the internal TBNo_.
        QimenOrderAction.订单撤销.appendHistory(store, manageNo, String.format(Lang.as("网单 %s 撤销成功"), tbNo));
    }

    // 更新为生效（已确认）
    public void updateTo1(TranOCStore store) throws DataException {
        // The try-with-resources transaction spans the header post, the dispatch rows and the shop
        // balance update; only the explicit commit calls make them final.
        try (Transaction tx = new Transaction(store)) {
            MysqlQuery cdsTranH = store.getQuery(0);
            // The second check stops any locked order, whatever its status.
            DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), cdsTranH.getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("生效失败，网单已被锁定！"), cdsTranH.getBoolean("Locked_"));

            MysqlQuery cdsTranB = store.getQuery(1);
            // An order with no body lines cannot be confirmed.
            DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), cdsTranB.eof());

            // Edit mode is entered before dispatching because sendMessageToCus, reached through
            // the fallback customer, writes DeliverType_ straight onto this header.
            cdsTranH.edit();

            // 代发订单派送给下游服务点
            boolean isBE = cdsTranH.getBoolean("IsBE_");
            // Dispatch is tried only for drop-ship orders, and only when the FrmTradeMall menu is
            // enabled for this account.
            if (isBE && CusMenus.isOrderMenu(store, "FrmTradeMall")) {
                boolean result = sendMessageToClient(store, cdsTranH);
                // When no service point takes the order, the proxy fields are cleared and
                // ProxyCorpNo_ is set to the own company. The transaction commits and the method
                // returns with Status_ unchanged, so no deadline or shop balance is written.
                if (!result) {
                    // 代发失败时重置网单
                    cdsTranH.setValue("DeliverType_", 0);
                    cdsTranH.setValue("Receiving_", 0);
                    cdsTranH.setValue("Logistics_", null);
                    cdsTranH.setValue("FastMail_", null);
                    cdsTranH.setValue("ProxySupCode_", null);
                    cdsTranH.setValue("ProxyCusCode_", null);
                    cdsTranH.setValue("ProxyCorpNo_", store.getCorpNo());
                    cdsTranH.setValue("UpdateUser_", store.getUserCode());
                    cdsTranH.setValue("UpdateDate_", new Datetime());
                    cdsTranH.post();
                    tx.commit();
                    return;
                }
                // 转为代发货状态
                cdsTranH.setValue("DeliverType_", 2);
            }
            // Reached when the order is not drop-ship, when the menu is disabled, or after a
            // successful dispatch.
            cdsTranH.setValue("Status_", 1);
            cdsTranH.setValue("Final_", true);
            // Reads the corporate setting as minutes and uses 240 when the value does not parse as
            // an integer. With a setting of "90", DeadLine_ becomes now plus 90 minutes.
            int maxScale = Utils.strToIntDef(Application.getBean(OnlineToOfflineMaxScale.class).getValue(store), 240);
            cdsTranH.setValue("DeadLine_", new Datetime().inc(Datetime.DateType.Minute, maxScale));
            cdsTranH.post();

            String tbNo = cdsTranH.getString("TBNo_");
            String tempStr = String.format(Lang.as("%s 确认了草稿状态的网单 %s"), store.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(store, tempStr);
            String manageNo = cdsTranH.getString("ManageNo_");
            QimenOrderAction.订单生效.appendHistory(store, manageNo, String.format(Lang.as("网单 %s 生效成功"), tbNo));

            // A PayType_ above zero adds TOriAmount_ to the shop's online balance; zero or below
            // adds it to the offline balance.
            if (cdsTranH.getInt("PayType_") > 0) {
                new ShopBalanceTool(store).online(cdsTranH.getString("ShopCode_"), cdsTranH.getDouble("TOriAmount_"));
            } else {
                new ShopBalanceTool(store).offline(cdsTranH.getString("ShopCode_"), cdsTranH.getDouble("TOriAmount_"));
            }
            tx.commit();
        }
    }

    // 作废网单
    public void updateTo3(TranOCStore store) throws DataValidateException {
        // Voiding needs no transaction and works on the header already loaded in the store.
        MysqlQuery cdsTranH = store.getQuery(0);
        // Confirmed orders (Final_ true) are refused; only non-final orders can be voided.
        DataValidateException.stopRun(Lang.as("您不可以直接作废已生效的单据！"), cdsTranH.getBoolean("Final_"));
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("Final_", false);
        cdsTranH.post();

        // TradeMall rows are matched with the logged-in company as supplier, because the voiding
        // account owns the order.
        String tbNo = cdsTranH.getString("TBNo_");
        // 处理 TradeMall 的相关信息
        invalidTradeMall(store, store.getCorpNo(), tbNo);

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的网单 %s"), store.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(store, tempStr);
        // Any failure while notifying the mall is only logged, so the order stays voided and the
        // history entry below is still written.
        try {
            // 若是商城订单，需作废商城那边订单
            if (cdsTranH.getString("OrderChannel_").equals(OrderChannel.DITENG_C_MALL.name())) {
                DataRow record = new DataRow();
                record.setValue("TBNo_", cdsTranH.getString("ManageNo_"));
                record.setValue("UserCode_", store.getUserCode());
                String json = record.toString();

                Curl curl = new Curl();
                // Posts a JSON row holding ManageNo_ as TBNo_ plus the current user code to the
                // mall's void-order endpoint for this company.
                String response = curl.doPost(SytenixMall.getApi(store.getCorpNo(), SytenixMall.CMallUrlEnum.作废订单), json);

                // The request and the response are both logged at warn level so the notification
                // can be traced.
                log.warn("通知钓友作废MO单 参数{}，结果{}", json, response);

            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // The void is recorded in the order-action history whether or not the mall call succeeded.
        String manageNo = cdsTranH.getString("ManageNo_");
        QimenOrderAction.订单作废.appendHistory(store, manageNo, String.format(Lang.as("网单 %s 作废成功"), tbNo));
    }

    // 派卖订单给服务点
    private boolean sendMessageToClient(IHandle handle, MysqlQuery cdsTranH) throws DataException {
        // Searches for downstream service points area by area and reports whether any of them took
        // the order.
        String supCorpNo = cdsTranH.getString("CorpNo_");
        String tbNo = cdsTranH.getString("TBNo_");
        // area1 省，area2 市，area3 县，area4 镇
        String area1 = cdsTranH.getString("Area1_");
        String area2 = cdsTranH.getString("Area2_");
        String area3 = cdsTranH.getString("Area3_");
        String area4 = cdsTranH.getString("Area4_");
        // The amount is formatted with at most two decimals, so 120.50 reads "120.5" and 99 reads
        // "99" in the message text.
        String amount = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_"));
        String remark = cdsTranH.getString("Remark_");
        String tbDate = cdsTranH.getFastDate("TBDate_").getDate();
        DataSet cdsTmp;
        boolean finish;
        String log;

        // 先找同镇服务点
        cdsTmp = filterCusArea(handle, -1, area1, area2, area3, area4);
        // createCusBehalf notifies every matching service point, not just the first; true means at
        // least one point had a usable user.
        finish = createCusBehalf(handle, supCorpNo, tbNo, amount, remark, tbDate, cdsTmp, -1);

        // A queue row is added only for the level that succeeded. For example, if no town match
        // exists but two county points do, both are notified and one queue row with level 0 is
        // written.
        if (finish) {
            // 填充TradeQueue 网单领取队列
            appendQueue(handle, supCorpNo, tbNo, -1);
            return true;
        }
        log = String.format(Lang.as("网单 %s 相同镇【%s】没有代发客户，转为相同县进行代发"), tbNo, area4);
        appendLog(handle, supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_dispatch, log);

        // 找同县服务点
        cdsTmp = filterCusArea(handle, 0, area1, area2, area3, area4);
        finish = createCusBehalf(handle, supCorpNo, tbNo, amount, remark, tbDate, cdsTmp, 0);
        if (finish) {
            appendQueue(handle, supCorpNo, tbNo, 0);
            return true;
        }
        log = String.format(Lang.as("网单 %s 相同县【%s】没有代发客户，转为指定市进行代发"), tbNo, area3);
        appendLog(handle, supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_dispatch, log);

        // 找同市服务点
        cdsTmp = filterCusArea(handle, 1, area1, area2, area3, area4);
        finish = createCusBehalf(handle, supCorpNo, tbNo, amount, remark, tbDate, cdsTmp, 1);
        if (finish) {
            appendQueue(handle, supCorpNo, tbNo, 1);
            return true;
        }
        log = String.format(Lang.as("网单 %s 指定市【%s】没有代发客户，转为指定省进行代发"), tbNo, area2);
        appendLog(handle, supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_dispatch, log);

        // 找同省服务点
        cdsTmp = filterCusArea(handle, 2, area1, area2, area3, area4);
        finish = createCusBehalf(handle, supCorpNo, tbNo, amount, remark, tbDate, cdsTmp, 2);
        if (finish) {
            appendQueue(handle, supCorpNo, tbNo, 2);
            return true;
        }
        log = String.format(Lang.as("网单 %s 指定省【%s】没有代发客户，转为指定代发客户进行代发"), tbNo, area1);
        appendLog(handle, supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_dispatch, log);

        // 找自定义代发的服务点
        String assignCorpNo = Application.getBean(TradeMallAssignCorpNo.class).getValue(handle);
        // After province level, the corporate setting for an assigned company is the last choice
        // before the supplier ships the order itself.
        if (!Utils.isEmpty(assignCorpNo)) {
            // 获取不到对应等级时默认为0
            int areaLevel = getAreaLevel(handle, assignCorpNo);
            sendMessageToCus(handle, assignCorpNo, areaLevel, cdsTranH, tbNo);
            return true;
        }
        // Returning false makes updateTo1 reset the proxy fields and leave the order unconfirmed.
        log = String.format(Lang.as("网单 %s 没有合适的下游代发客户，现已转为总部自行发货！"), tbNo);
        appendLog(handle, supCorpNo, supCorpNo, tbNo, TranOCLevels.sup_dispatch, log);
        return false;

    }

    /**
     * @param handle
     * @param supCorpNo 上游
     * @param cusCorpNo 下游
     * @param tbNo      订单号
     * @param level     日志级别
     * @param log       日志信息
     */
    private void appendLog(IHandle handle, String supCorpNo, String cusCorpNo, String tbNo, TranOCLevels level, String log) {
        // Writes one dispatch log record attributed to the current user.
        var logTool = new TranOCLogTool(supCorpNo, cusCorpNo, tbNo, level);
        logTool.setLog(log);
        logTool.setAppUser(handle.getUserCode());
        logTool.save(handle);
    }

    // 填充TradeQueue 网单领取队列
    private void appendQueue(IHandle handle, String supCorpNo, String tbNo, int areaLevel) {
        // Inserts one pending (Status_ 0) claim-queue row for this order at the given area level,
        // with no proxy type set.
        MysqlQuery queue = new MysqlQuery(handle);
        queue.add("select * from %s", "tradequeue");
        // A maximum of zero means opening the query loads no existing rows; it is opened only to
        // append a new one.
        queue.setMaximum(0);
        queue.open();
        queue.append();
        queue.setValue("CorpNo_", supCorpNo);
        queue.setValue("TBNo_", tbNo);
        queue.setValue("AreaLevel_", areaLevel);
        queue.setValue("Status_", 0);
        queue.post();
    }

    // 获取下游等级信息
    private int getAreaLevel(IHandle handle, String assignCorpNo) {
        // Looks up the customer record that links this account to the assigned company.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "cusinfo");
        ds.add("where CorpNo_='%s' and VineCorp_='%s'", handle.getCorpNo(), assignCorpNo);
        ds.open();
        // No matching record gives level 0, the same value the county search uses.
        return ds.eof() ? 0 : ds.getInt("AreaLevel_");
    }

    // 创建代发客户
    private boolean createCusBehalf(IHandle handle, String supCorpNo, String tbNo, String amount, String remark, String tbDate, DataSet cdsTmp, int areaLevel) throws DataException {
        // result becomes true at the first notified customer and then stays true for the rest of
        // the loop.
        boolean result = false;
        // The cursor is rewound so fetch starts from the first matched customer.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            String cusCorpNo = cdsTmp.getString("VineCorp_");
            // 获取客户帐套中的第一个用户
            String userCode = UserTool.getFirstUserCode(handle, cusCorpNo);
            // Customers whose account has no user get no message and no TradeMall row, and count
            // as not found.
            if ("".equals(userCode)) continue;
            // 发送排线消息
            MessageQueue queue = new MessageQueue(userCode);
            queue.setCorpNo(cusCorpNo);
            queue.setSubject(Lang.as("有新的网上订单可代为发货，金额%s元"), amount);
            queue.append(Lang.as("单据日期：%s"), tbDate);
            queue.append("<br />");
            queue.append(Lang.as("订单金额：%s "), amount);
            queue.append("<br />");
            queue.append(Lang.as("订单说明：%s"), "".equals(remark) ? Lang.as("(空)") : remark);
            queue.append("<br />");

            UrlRecord url = new UrlRecord();
            url.setName(Lang.as("点击查看"));
            url.setSite("FrmTradeMall.modify");
            url.putParam("tbNo", tbNo);
            url.putParam("supCorpNo", supCorpNo);
            queue.append(String.format("%s：<a href='%s'>%s</a> ", Lang.as("订单明细"), url.getUrl(), url.getName()));
            queue.setSound("trade_mall.wav");
            // The message carries a link to FrmTradeMall.modify with the order number and supplier
            // company, so the receiver can open the order.
            queue.send(handle);

            // 填充TradeMall服务点订单控制
            appendTradeMall(handle, supCorpNo, cusCorpNo, tbNo, areaLevel);

            // Reached only after both the message and the TradeMall row were written for this
            // customer.
            result = true;
        }
        return result;
    }

    // 生效到客户
    public void updateToCus(TranOCStore store, String code) throws DataException {
        // Unlike updateTo1, this method does not check Locked_ and does not update the shop
        // balance or the order-action history.
        MysqlQuery cdsTranH = store.getQuery(0);
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), cdsTranH.getInt("Status_") == 1);

        MysqlQuery cdsTranB = store.getQuery(1);
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), cdsTranB.eof());

        // The checks run before the transaction opens; a failure inside rolls back the TradeMall
        // and queue rows written by sendMessageToCus.
        try (Transaction tx = new Transaction(store)) {
            cdsTranH.edit();
            String tbNo = cdsTranH.getString("TBNo_");

            // 代发订单派送给指定客户
            boolean isBE = cdsTranH.getBoolean("IsBE_");
            // Non-drop-ship orders are only confirmed here; the given customer code is used only
            // for drop-ship orders.
            if (isBE) {
                String cardNo = cdsTranH.getString("CardNo_");
                // A drop-ship order needs a card number before it can be given to a customer.
                DataValidateException.stopRun(Lang.as("会员卡号不允许为空"), "".equals(cardNo));

                // The customer is looked up by its code under the current company; its linked
                // company and area level drive the dispatch.
                BuildQuery f = new BuildQuery(store);
                f.byField("CorpNo_", store.getCorpNo());
                f.byField("Code_", code);
                f.add("select * from %s", "cusinfo");
                MysqlQuery cusInfo = f.open();
                String cusCorpNo = cusInfo.getString("VineCorp_");
                int areaLevel = cusInfo.getInt("AreaLevel_");
                // sendMessageToCus also sets DeliverType_ on this header, which is still in edit
                // mode.
                sendMessageToCus(store, cusCorpNo, areaLevel, cdsTranH, tbNo);
            }
            cdsTranH.setValue("Status_", 1);
            cdsTranH.setValue("Final_", true);
            // The same deadline rule as updateTo1: the minute setting, or 240 when it does not
            // parse.
            int maxScale = Utils.strToIntDef(Application.getBean(OnlineToOfflineMaxScale.class).getValue(store), 240);
            cdsTranH.setValue("DeadLine_", new Datetime().inc(Datetime.DateType.Minute, maxScale));

            String tempStr = String.format(Lang.as("%s 指定客户派发网单 %s"), store.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(store, tempStr);

            cdsTranH.post();
            tx.commit();
        }
    }

    // 派单给指定下游客户
    private void sendMessageToCus(IHandle handle, String cusCorpNo, int areaLevel, MysqlQuery cdsTranH, String tbNo) throws DataException {
        // Dispatches to one known company, and stops with a validation error if that company has
        // no user to receive the message.
        String supCorpNo = cdsTranH.getString("CorpNo_");
        String userCode = UserTool.getFirstUserCode(handle, cusCorpNo);
        if ("".equals(userCode)) {
            DataValidateException.stopRun(Lang.as("代发客户为空，无法生效"), true);
        }
        // 发送排线消息
        MessageQueue queue = new MessageQueue(userCode);
        queue.setCorpNo(cusCorpNo);
        // Same message layout as createCusBehalf, except the date is passed as the date object
        // itself, not as its date string.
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
        url.putParam("supCorpNo", supCorpNo);
        queue.append(String.format("%s：<a href='%s'>%s</a> ", Lang.as("订单明细"), url.getUrl(), url.getName()));
        queue.setSound("trade_mall.wav");
        // Sends the message under the handle before the control rows are written, so a later
        // failure inside the transaction does not undo it.
        queue.send(handle);

        // 填充TradeMall服务点订单控制
        appendTradeMall(handle, supCorpNo, cusCorpNo, tbNo, areaLevel);

        // 填充 TradeQueue 队列控制
        MysqlQuery queueCds = new MysqlQuery(handle);
        // Unlike appendQueue, this queue row is marked ProxyType_ 1 to show a directly assigned
        // dispatch.
        queueCds.add("select * from %s", "tradequeue");
        queueCds.setMaximum(0);
        queueCds.open();
        queueCds.append();
        queueCds.setValue("CorpNo_", supCorpNo);
        queueCds.setValue("TBNo_", tbNo);
        queueCds.setValue("AreaLevel_", areaLevel);
        queueCds.setValue("Status_", 0);
        // The header must already be in edit mode; it is posted by the caller, not here.
        queueCds.setValue("ProxyType_", 1);
        queueCds.post();
        // 将网单转为代发货 2
        cdsTranH.setValue("DeliverType_", 2);
    }

    // 过滤客户与区域信息
    private DataSet filterCusArea(IHandle handle, int areaLevel, String area1, String area2, String area3, String area4) {
        // Returns only the linked company codes (VineCorp_) of enabled customers of the current
        // account with a non-empty link.
        MysqlQuery dsArea = new MysqlQuery(handle);
        dsArea.add("select VineCorp_ from %s", "cusinfo");
        dsArea.add("where CorpNo_='%s' and Disable_=false", handle.getCorpNo());
        dsArea.add("and VineCorp_ is not null and VineCorp_<>''");
        // The AreaLevel_ filter applies only to levels 1 and 2. For a city search, only customers
        // whose own AreaLevel_ is 1 and whose province and city match are returned. Town and
        // county searches ignore AreaLevel_.
        if (areaLevel > 0) dsArea.add("and AreaLevel_=%s", areaLevel);

        // Each wider level drops one more area field from the match. Any other level value adds no
        // area filter at all.
        switch (areaLevel) {
            case -1: // 镇
                dsArea.add("and Area1_='%s'", area1);
                dsArea.add("and Area2_='%s'", area2);
                dsArea.add("and Area3_='%s'", area3);
                dsArea.add("and Area4_='%s'", area4);
                break;
            case 0: // 县
                dsArea.add("and Area1_='%s'", area1);
                dsArea.add("and Area2_='%s'", area2);
                dsArea.add("and Area3_='%s'", area3);
                break;
            case 1: // 市
                dsArea.add("and Area1_='%s'", area1);
                dsArea.add("and Area2_='%s'", area2);
                break;
            case 2: // 省
                dsArea.add("and Area1_='%s'", area1);
                break;
            default:
                break;
        }
        // Opened read-only because callers only iterate the linked company codes.
        dsArea.openReadonly();
        return dsArea;
    }

    // 填充TradeMall服务点订单控制
    private void appendTradeMall(IHandle handle, String supCorpNo, String cusCorpNo, String tbNo, int areaLevel) throws DataException {
        // Upserts the TradeMall row keyed by supplier, customer company and order number, so
        // dispatching the same order twice to one point updates a single row.
        MysqlQuery cdsMall = new MysqlQuery(handle);
        cdsMall.add("select * from %s ", "TradeMall");
        cdsMall.add("where SupCorpNo_='%s' and CorpNo_='%s'", supCorpNo, cusCorpNo);
        cdsMall.add("and TBNo_='%s'", tbNo);
        cdsMall.open();
        // An existing row keeps its original AppUser_ and AppDate_; only a new row gets them set.
        if (!cdsMall.eof()) {
            cdsMall.edit();
        } else {
            cdsMall.append();
            cdsMall.setValue("SupCorpNo_", supCorpNo);
            cdsMall.setValue("CorpNo_", cusCorpNo);
            cdsMall.setValue("TBNo_", tbNo);
            cdsMall.setValue("AppUser_", handle.getUserCode());
            cdsMall.setValue("AppDate_", new Datetime());
        }

        // 获取服务点的当前利润比例
        double margin = TranOCUserProfit.getProfitMargin(handle, supCorpNo);

        // MarAmount_ stays 0 when the order or the customer cannot be found, because those errors
        // are logged and then swallowed.
        double toriAmount = 0D;
        try {
            toriAmount = updateTranOCB(handle, supCorpNo, tbNo);
        } catch (DataValidateException | CusNotFindException e) {
            // The class-qualified name reaches the static logger; this method declares its own
            // local String named log further down.
            TranOCProcess.log.error(e.getMessage(), e);
        }

        // Every dispatch resets the row to Status_ 0 with fresh margin, amount and area level.
        cdsMall.setValue("Margin_", margin);
        cdsMall.setValue("MarAmount_", toriAmount);
        cdsMall.setValue("Status_", 0);
        cdsMall.setValue("AreaLevel_", areaLevel);
        cdsMall.setValue("UpdateUser_", handle.getUserCode());
        cdsMall.setValue("UpdateDate_", new Datetime());
        cdsMall.post();

        // 填充日志，方便跟踪
        String supName = ourInfoList.getShortName(supCorpNo);
        String cusName = ourInfoList.getShortName(cusCorpNo);
        String log = String.format(Lang.as("上游 %s(%s) 开始派单给下游 %s(%s)"), supName, supCorpNo, cusName, cusCorpNo);
        appendLog(handle, supCorpNo, cusCorpNo, tbNo, TranOCLevels.sup_dispatch, log);
    }


    // 按利润比例计算网单的代发总金额
    private double updateTranOCB(IHandle handle, String supCorpNo, String tbNo) throws DataValidateException, CusNotFindException, WorkingException {
        // Reloads the supplier's header and body straight from the tables instead of using the
        // store's queries, since it is also reached through the plain handle.
        double toriAmount = 0D;
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        this.openSupTMall(cdsTranH, cdsTranB, supCorpNo, tbNo);
        // OutUP2_ is the base price field unless the order names a proxy customer whose price
        // level picks another field.
        String upField = "OutUP2_";
        if (cdsTranH.eof()) {
            return toriAmount;
        }
        // A proxy customer code switches the base price to that customer's price level column.
        if (!"".equals(cdsTranH.getString("ProxyCusCode_"))) {
            upField = this.getUPFieldByCusCode(handle, cdsTranH.getString("ProxyCusCode_"), supCorpNo);
            // An empty field name gives a total of 0.
            if ("".equals(upField)) {
                return toriAmount;
            }
        }
        // 获取服务点的当前利润比例
        double margin = TranOCUserProfit.getProfitMargin(handle, supCorpNo);
        // 计算OriAmount_的值
        cdsTranB.first();
        // For each line not marked free: ((OriUP_ minus base price) times margin plus base price)
        // times Num_. With OriUP_ 100, base 80, margin 0.3 and Num_ 2, the line adds (20 times 0.3
        // plus 80) times 2 = 172. Free lines add 0.
        while (cdsTranB.fetch()) {
            double goodUP = cdsTranB.getDouble(upField);
            double oriUP = cdsTranB.getDouble("OriUP_");
            double oriAmount = 0D;
            boolean isFree = cdsTranB.getBoolean("IsFree_");
            if (!isFree) {
                // 利润规则：价差 * 服务点的利润率
                oriAmount = ((oriUP - goodUP) * margin + goodUP) * cdsTranB.getDouble("Num_");
            }
            toriAmount += oriAmount;
        }
        return toriAmount;
    }

    // 打开上游的总单与分单
    private void openSupTMall(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String supCorpNo, String tbNo) throws DataValidateException {
        // The header lookup is scoped to the supplier company and order number; a missing header
        // raises a validation error.
        cdsTranH.add("select * from %s ", "TranOCH");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", supCorpNo, tbNo);
        cdsTranH.open();
        DataValidateException.stopRun(String.format(Lang.as("网上订单号%s不存在，请确认"), tbNo), cdsTranH.eof());

        // Body lines are inner-joined to PartInfo for the price columns, so lines without a
        // matching part code are left out of the total.
        cdsTranB.add("select b.*,pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_,pi.ReadmeUrl_ from %s b ", "TranOCB");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", supCorpNo, tbNo);
        cdsTranB.open();
    }

    // 通过客户编号获取指定客户的批发价字段
    private String getUPFieldByCusCode(IHandle handle, String cusCode, String supCorpNo) throws CusNotFindException, WorkingException {
        // Fetches the customer record from the supplier's account through a remote call, using a
        // token for that company.
        var svr = CrmServices.TAppCusInfo.DownloadSingle.callRemote(new RemoteToken(handle, supCorpNo), DataRow.of("Code_", cusCode));
        if (svr.isFail()) {
            // Any failed call is reported as a missing account for the supplier company.
            throw new WorkingException(String.format(Lang.as("%s 帐套信息不存在"), supCorpNo));
        }
        CusInfoEntity cds = svr.dataOut().head().asEntity(CusInfoEntity.class);
        // The enum constant name of the customer's price level becomes the column read from the
        // body query, so it must be one of the price columns selected there.
        return cds.getOutUPLevel_().name();
    }

    // 相关网单控制为作废状态
    private void invalidTradeMall(IHandle handle, String supCorpNo, String tbNo) {
        // Marks every TradeMall row for this supplier and order number, across all service points,
        // as void (Status_ 3).
        BuildQuery f = new BuildQuery(handle);
        f.byField("SupCorpNo_", supCorpNo);
        f.byField("TBNo_", tbNo);
        f.add("select * from %s", "TradeMall");
        MysqlQuery cdsTmp = f.open();
        // Each row is edited and posted on its own; no rows found means nothing changes.
        while (cdsTmp.fetch()) {
            cdsTmp.edit();
            cdsTmp.setValue("Status_", 3);
            cdsTmp.setValue("UpdateUser_", handle.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
        }
    }

}
