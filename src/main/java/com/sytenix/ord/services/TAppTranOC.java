/*
 * Serves the online-order (网单) service calls: searching and loading orders with display names
 * filled in, creating and editing them, moving them between draft, submitted, void and effective
 * states, and converting them into retail orders, sales orders or delivery notices. Most write
 * paths get a fresh TranOCStore from Spring, bind it to this session, open one order by TBNo_ and
 * read the header as query 0 and the body as query 1, change them, then call save. Platform orders
 * come in through appendTranOC, which builds a header and body and reuses this same service's
 * append and modify on a separate bean instance. Conversions wrap the header update, the
 * downstream document and the logs in one Transaction.
 */
package com.sytenix.ord.services;

import static cn.cerc.mis.core.DataValidateException.stopRun;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.Permission;

import com.sytenix.admin.LogisticsFactoryImpl;
import com.sytenix.ord.utils.TranOCLevels;
import com.sytenix.ord.utils.TranOCLogTool;
import com.taobao.api.ApiException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall;
import site.diteng.common.admin.other.mall.diaoyou.integral.IntegralQueue;
import site.diteng.common.admin.other.mall.diaoyou.material.MaterialQueue;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.LocalDefaultWHOut;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.api.taobao.qimen.QimenOaidTool;
import site.diteng.common.api.taobao.qimen.QimenOrderAction;
import site.diteng.common.api.taobao.qimen.QimenOrderCreateImpl;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockTotal;

/**
 * Prototype scope gives every bean lookup its own instance, so each one keeps its own dataIn and
 * dataOut; appendTranOC relies on this when it drives a second instance of this class.
 */
@Component
@Scope("prototype")
@Permission("guest")
public class TAppTranOC extends CustomService {
    /**
     * Used only by filterOrder to log each platform order number it checks.
     */
    private static final Logger log = LoggerFactory.getLogger(TAppTranOC.class);
    /**
     * Turns stored user codes (AppUser_, UpdateUser_, SalesCode_) into display names for search,
     * download and history remarks.
     */
    @Autowired
    private UserList userList;
    /**
     * Holds the status-change rules for an opened store; updateStatus0, updateStatus1,
     * updateStatus3 and updateToCus call it between store.open and store.save.
     */
    @Autowired
    private TranOCProcess tranOCProcess;

    /**
     * 查找网单
     *
     * @return 结果
     */
    public boolean search() throws Exception {
        // Every filter comes from the request head; a key that is absent adds no condition, so an
        // empty head returns every order of the company, capped only when MaxRecord_ is given.
        DataRow headIn = this.dataIn().head();

        // 进行查询
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("OutOrderCode_")) {
            f.byField("OutOrderCode_", headIn.getString("OutOrderCode_"));
        }
        if (headIn.hasValue("OrderChannel_")) {
            f.byField("OrderChannel_", headIn.getString("OrderChannel_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            // 管理编号
            f.byLink(new String[]{"ManageNo_"}, headIn.getString("ManageNo_").trim());
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ of -2 means "any state except void" and becomes Status_>-1, so statuses 0
            // and 1 match; any other number must match exactly.
            if (headIn.getInt("Status_") == -2) {
                f.byParam("Status_>-1");
            } else {
                f.byField("Status_", headIn.getInt("Status_"));
            }
        }
        if (headIn.hasValue("IsVerify_")) {
            // IsVerify_ follows the same -2 rule as Status_.
            if (headIn.getInt("IsVerify_") == -2) {
                f.byParam("IsVerify_>-1");
            } else {
                f.byField("IsVerify_", headIn.getInt("IsVerify_"));
            }
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("ShopName_")) {
            f.byField("ShopName_", headIn.getString("ShopName_"));
        }
        if (headIn.hasValue("ShopCode_")) {
            f.byField("ShopCode_", headIn.getString("ShopCode_"));
        }

        if (headIn.hasValue("SalesCode_")) {
            f.byField("SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("Logistics_")) {
            f.byField("Logistics_", headIn.getString("Logistics_"));
        }
        if (headIn.hasValue("FastMail_")) {
            f.byField("FastMail_", headIn.getString("FastMail_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            // Only TBDate_From is tested; its value and TBDate_To are both passed to byBetween.
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        if (headIn.hasValue("baseArea")) {
            // 地址省市区
            String[] baseAreas = headIn.getString("baseArea").split("->");
            if (baseAreas.length > 0) {
                f.byField("Area1_", baseAreas[0]);
            }
            if (baseAreas.length > 1) {
                f.byField("Area2_", baseAreas[1]);
            }
            if (baseAreas.length > 2) {
                f.byField("Area3_", baseAreas[2]);
            }
            if (baseAreas.length > 3) {
                f.byField("Area4_", baseAreas[3]);
            }
        }
        String searchText = headIn.getString("SearchText_");
        if (headIn.hasValue("SearchText_")) {
            String[] links = {"CusCode_", "SalesCode_", "AppUser_", "UpdateUser_", "ManageNo_" // 管理编号，线上订单编号
                    , "OutOrderCode_", "FastMail_", "BuyerMessage_", "Contact_", "Mobile_", "Remark_", "Address_"
                    , "ShopCode_", "ShopName_", "BuyerNick_"
            };
            // The free text is matched against all these columns through one byLink call, so a hit
            // in any single column is enough.
            f.byLink(links, searchText);
        }

        if (headIn.hasValue("ToNotice_")) {
            f.byField("ToNotice_", headIn.getBoolean("ToNotice_"));
        }

        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        f.add("select * from %s", "TranOCH");
        f.setOrderText("order by TBDate_");
        // Results are ordered by TBDate_ and copied into dataOut, and the loop below adds
        // display-only columns to the copied rows.
        MysqlQuery cdsTmp = f.open();

        DataSet dataSet = this.dataOut().appendDataSet(cdsTmp);
        // Both caches are built once before the loop so that name lookups for many rows go through
        // the batch cache and are not queried one row at a time.
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);

        // 线上订单超期且状态为审核中的订单，使前端可直接做拒单处理
        MysqlQuery ds = new MysqlQuery(this);
        for (dataSet.first(); dataSet.fetch(); ) {
            // 将业务人员的代码转为业务人员的名字
            dataSet.setValue("AppName_", userList.getName(dataSet.getString("AppUser_")));
            dataSet.setValue("UpdateName_", userList.getName(dataSet.getString("UpdateUser_")));
            dataSet.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataSet.getString("CusCode_")));
            String salesCode = dataSet.getString("SalesCode_");
            dataSet.setValue("SalesName_", userList.getName(salesCode));
            // 根据送货类型转换代垫客商的称呼
            int deliverType = dataSet.getInt("DeliverType_");
            // DeliverType_ 1 names the proxy from the supplier cache using ProxySupCode_, 2 from
            // the customer cache using ProxyCusCode_; any other value leaves ProxyName_ unset.
            switch (deliverType) {
                case 1:
                    // 代垫供应商
                    String proxySupCode = dataSet.getString("ProxySupCode_");
                    dataSet.setValue("ProxyName_", supList.getOrDefault(SupInfoEntity::getShortName_, proxySupCode));
                    break;
                case 2:
                    // 代垫客户
                    String proxyCusCode = dataSet.getString("ProxyCusCode_");
                    dataSet.setValue("ProxyName_", cusList.getOrDefault(CusInfoEntity::getShortName_, proxyCusCode));
                    break;
            }
            boolean isBE = dataSet.getBoolean("IsBE_");
            // IsBE_ true is shown as the retail-member label, false as the wholesale-customer
            // label.
            dataSet.setValue("TBType_", isBE ? Lang.as("零售会员") : Lang.as("批发客户"));

            // 判断接手/拒接网单是否超时
            boolean isTimeOut = dataSet.getDatetime("DeadLine_").before(new Datetime());
            // 判断经销商是否接单
            int receiving = dataSet.getInt("Receiving_");
            // TimeOut_ is true only when DeadLine_ is earlier than now and Receiving_ is still 0.
            dataSet.setValue("TimeOut_", isTimeOut && receiving == 0);

            // 判断经销商是否已拒单
            boolean isRefuse = isRefuse(ds, dataSet.getString("TBNo_"));
            // 只有存在供应商且供应商未接单时才显示拒绝选项
            if (deliverType > 0) {
                // Refuse_ needs a proxy delivery type (above 0), every matching TradeMall row
                // refused and Receiving_ still 0; with DeliverType_ 0 it is always false.
                dataSet.setValue("Refuse_", isRefuse && receiving == 0);
            } else {
                dataSet.setValue("Refuse_", false);
            }
        }
        return true;
    }

    // 判断经销商是否已拒单
    private boolean isRefuse(MysqlQuery cdsTmp, String tbNo) {
        // Counts all TradeMall rows for this supplier company and order, then counts those with
        // Status_=3; the order counts as refused only when the two counts match. For example, 3
        // rows with 3 refused gives true and 3 rows with 2 refused gives false; no rows at all
        // gives false before the second query runs.
        cdsTmp.clear();
        // 查询所有零售单
        cdsTmp.add("select * from %s", "TradeMall");
        cdsTmp.add("where SupCorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTmp.open();
        if (cdsTmp.eof()) {
            return false;
        }
        int size = cdsTmp.size();
        cdsTmp.clear();
        // 查询已拒绝的零售单
        cdsTmp.add("select * from %s", "TradeMall");
        cdsTmp.add("where SupCorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTmp.add("and Status_=3");
        cdsTmp.open();
        return size == cdsTmp.size();
    }

    /**
     * 新增网单
     *
     * @return 结果
     */
    public boolean append() throws DataException {
        // The store is taken from Spring and bound to this session before TranOCSave receives it,
        // and modify repeats the same setup.
        final TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());
        DataRow headIn = this.dataIn().head();
        String orderChannel = headIn.getString("OrderChannel_");
        // Only orders whose channel is DITENG get a ManageNo_ generated here, and any value the
        // caller sent is overwritten; other channels keep the ManageNo_ they came with.
        if (OrderChannel.DITENG.name().equals(orderChannel)) {
            headIn.setValue("ManageNo_", getManageNo());
        }
        TranOCSave obj = new TranOCSave(store, this);
        return obj.append();
    }

    /**
     * 更新网单
     *
     * @return 结果
     */
    public boolean modify() throws DataException {
        final TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());
        TranOCSave obj = new TranOCSave(store, this);
        return obj.modify();
    }

    /**
     * 下载网单
     *
     * @return 结果
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Only the empty string is rejected; the store is then opened, and its header is read as
        // query 0 without checking the row count.
        stopRun(Lang.as("调用错误，网单单号不允许为空"), "".equals(tbNo));

        final TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());
        store.open(tbNo);
        MysqlQuery cdsTranH = store.getQuery(0);

        // 表身返回
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // The inner join with PartInfo returns only body lines whose PartCode_ has a product
        // record, and each line also gets that product's ReadmeUrl_.
        cdsTranB.add("select b.*,pi.ReadmeUrl_ from %s b", "TranOCB");
        cdsTranB.add("inner join %s pi", "PartInfo");
        cdsTranB.add("on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranB.open();
        // 表身库存
        while (cdsTranB.fetch()) {
            cdsTranB.setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTranB.getString("PartCode_")));
        }

        DataSet dataOut = this.dataOut();
        DataRow record = dataOut.head();
        // The head of dataOut is filled from the stored header first, and every later name field
        // is written over that copy.
        record.copyValues(cdsTranH.current());
        dataOut.appendDataSet(cdsTranB);

        String appUser = cdsTranH.getString("AppUser_");
        record.setValue("AppName_", userList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        record.setValue("UpdateName_", userList.getName(updateUser));
        String salesCode = cdsTranH.getString("SalesCode_");
        record.setValue("SalesName_", userList.getName(salesCode));
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        record.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));

        boolean isBE = dataOut.head().getBoolean("IsBE_");
        // VipName_ is filled only for retail orders; getVipName returns an empty string when
        // CardNo_ matches no card.
        if (isBE) {
            final String cardNo = dataOut.head().getString("CardNo_");
            record.setValue("VipName_", this.getVipName(cardNo));
        }
        int deliverType = record.getInt("DeliverType_");
        // Same proxy-name rule as in search; the supplier cache is only built when the order
        // actually uses a supplier proxy.
        switch (deliverType) {
            case 1:
                // 代垫供应商
                String proxySupCode = record.getString("ProxySupCode_");
                final BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                record.setValue("ProxyName_", supList.getOrDefault(SupInfoEntity::getShortName_, proxySupCode));
                break;
            case 2:
                // 代垫客户
                String proxyCusCode = record.getString("ProxyCusCode_");
                record.setValue("ProxyName_", cusList.getOrDefault(CusInfoEntity::getShortName_, proxyCusCode));
                break;
        }

        // 日志
        this.getTradeLog(tbNo, record);
        return true;
    }

    /**
     * Writes the newest log entry for the order into the head, or HasLog_ false when there is
     * none. Entries are sorted by AppDate_ and then UID_, both descending, with a limit of one
     * row, so two entries with the same time resolve to the higher UID_. The customer name is
     * joined through VineCorp_ = the log's CusCorpNo_ within the same company.
     */
    private void getTradeLog(final String tbNo, DataRow record) {
        // 取最新一条网单日志
        var cdsLog = new MysqlQuery(this);
        cdsLog.add("select l.*,c.ShortName_ as CusName_,c.Code_ as CusCode_,Mobile_ from %s l", "tranoclogs");
        cdsLog.add("left join %s c on c.CorpNo_='%s' and c.VineCorp_=l.CusCorpNo_", "cusinfo", getCorpNo());
        cdsLog.add("and c.CorpNo_=l.CorpNo_");
        cdsLog.add("where l.CorpNo_='%s'", getCorpNo());
        cdsLog.add("and l.TBNo_='%s'", tbNo);
        cdsLog.add("order by AppDate_ desc,UID_ desc");
        cdsLog.setMaximum(1);
        cdsLog.open();

        boolean hasLog = !cdsLog.eof();
        record.setValue("HasLog_", hasLog);
        if (hasLog) {
            record.setValue("LogStatus_", cdsLog.getString("Status_"));
            record.setValue("AppDate_", cdsLog.getString("AppDate_"));
            record.setValue("Log_", cdsLog.getString("Log_"));
        }
    }

    /**
     * 删除网单表身
     *
     * @return 结果
     */
    public boolean deleteBody() throws DataException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        stopRun(Lang.as("调用错误，传入的网单单号不允许为空！"), "".equals(tbNo));
        final TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(getSession());
        // open returns the number of header rows found, so 0 means the order does not exist.
        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }

        String it = headIn.getString("It_");
        MysqlQuery cdsTranB = store.getQuery(1);
        cdsTranB.first();
        // Only the first body line whose It_ matches is deleted; when none matches nothing is
        // removed, but save still runs. The remaining lines keep their It_ values.
        if (cdsTranB.locate("It_", it)) {
            cdsTranB.delete();
        }
        store.save();
        return true;
    }

    /**
     * 更新网单，状态=草稿
     *
     * @return 结果
     */
    public boolean updateStatus0() throws DataException {
        DataRow headIn = this.dataIn().head();
        final TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());
        String tbNo = headIn.getString("TBNo_");
        // The empty-number check and the existence check are the same in every status-change
        // method below.
        stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.OC.title()), "".equals(tbNo));
        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }

        // 判断是否已生成销售订单，若是则不允许撤销线上订单
        this.isOrdhStatus(tbNo);

        // 撤销对应的零售单
        if (headIn.hasValue("ManageNo_")) {
            this.revocation(headIn.getString("ManageNo_"));
            // 将订单的转发零售改成否
            MysqlQuery ds = store.getQuery(0);
            ds.edit();
            ds.setValue("TossSal_", false);
            ds.post();
        }
        // The draft transition in TranOCProcess sees the TossSal_ edit because both work on the
        // same store queries, and one save writes them together.
        tranOCProcess.updateTo0(store);
        store.save();
        return true;
    }

    // 判断是否已生成销售订单，若是则不允许撤销线上订单
    private void isOrdhStatus(String tbNo) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TB_ = 'OD' and ManageNo_='%s' and Status_>-1", this.getCorpNo(), tbNo);
        ds.openReadonly();
        if (!ds.eof()) {
            throw new WorkingException(String.format(Lang.as("网单：%s 已转成销售订单: %s 撤销时请将销售订单作废！"), tbNo, ds.getString("TBNo_")));
        }
    }

    // 撤销零售单
    private void revocation(String manageNo) throws DataException {
        // Only the first non-void TranB2H row with this ManageNo_ is handled. Status 1 is first
        // moved back to draft and then voided, status 0 is voided directly, and any other status
        // is left alone; each local call throws if it fails.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranB2H");
        ds.add("where CorpNo_='%s' and ManageNo_='%s' and Status_>-1", this.getCorpNo(), manageNo);
        ds.open();
        if (ds.eof()) {
            return;
        }
        String tbNo = ds.getString("TBNo_");
        if (ds.getInt("Status_") == 1) {
            // 若接收方已接手，先将订单撤销至草稿
            TradeServices.TAppTranBE.update_status_0.callLocal(this, DataRow.of("TBNo_", tbNo))
                    .isOkElseThrow();
            // 只要状态不为已作废，就将订单作废
            TradeServices.TAppTranBE.update_status_3.callLocal(this, DataRow.of("TBNo_", tbNo))
                    .isOkElseThrow();
        } else if (ds.getInt("Status_") == 0) {
            // 若接收方未接手，直接将订单作废
            TradeServices.TAppTranBE.update_status_3.callLocal(this, DataRow.of("TBNo_", tbNo))
                    .isOkElseThrow();
        }
    }

    /**
     * 更新网单，状态=审核中，即提交
     *
     * @return 结果
     */
    public boolean updateStatus1() throws DataException {
        DataRow headIn = this.dataIn().head();
        final TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());
        String tbNo = headIn.getString("TBNo_");
        stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.OC.title()), "".equals(tbNo));
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        // The submit transition and the save run before Message_ is written, so a failure in
        // either leaves dataOut without the message.
        tranOCProcess.updateTo1(store);
        store.save();
        this.dataOut().head().setValue("Message_", Lang.as("已向当前送货区域的零售店发送订单消息"));
        return true;
    }

    /**
     * 更新网单，状态=已作废
     *
     * @return 结果
     */
    public boolean updateStatus3() throws DataException {
        final DataRow headIn = this.dataIn().head();
        final TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());

        String tbNo = headIn.getString("TBNo_");
        stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.OC.title()), "".equals(tbNo));
        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }
        tranOCProcess.updateTo3(store);
        store.save();
        return true;
    }

    /**
     * 计算网单的预估利润，用作客户端预览
     *
     * @return 结果
     */
    public boolean getProfit() throws DataValidateException, TBNoNotFindException, PartNotFindException {

        DataRow headIn = this.dataIn().head();
        final TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());
        String tbNo = headIn.getString("TBNo_");
        stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.OC.title()), "".equals(tbNo));
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        // 获取网单表身
        DataSet dataSet = store.getQuery(1);
        // 预估利润
        double sum = 0;
        while (dataSet.fetch()) {
            double num = dataSet.getDouble("Num_");
            double oriUP = dataSet.getDouble("OriUP_");
            String partCode = dataSet.getString("PartCode_");
            // 取得商品档案中的对比单价
            double goodUP = getGoodUP(partCode);
            // Profit per line is quantity times the gap between the order price and the comparison
            // price; Num_ 3, OriUP_ 10 and OutUP2_ 8 add 3 × (10 − 8) = 6 to the sum, and a price
            // under the comparison price gives a negative amount.
            double profit = num * (oriUP - goodUP);
            sum += profit;
        }
        // 输出预估利润
        dataOut().head().setValue("Profit_", sum);
        return true;
    }

    /**
     * 更新网单的客户
     *
     * @return 结果
     */
    public boolean updateToCus() throws DataException {
        DataRow headIn = this.dataIn().head();
        final TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());
        String tbNo = headIn.getString("TBNo_");
        stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.OC.title()), "".equals(tbNo));

        String code = headIn.getString("Code_");
        // Both the order number and the target customer code must be present before the store is
        // opened.
        stopRun(Lang.as("调用错误，传入的客户编号不允许为空！"), "".equals(code));
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);
        tranOCProcess.updateToCus(store, code);
        store.save();
        return true;
    }

    /**
     * 根据手机、物流单号、联系人抓取近三个月的收货信息
     */
    public boolean searchAddress() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        String searchText = headIn.getString("SearchText_");
        // Utils.isEmpty is used here, so a missing or empty search text stops the call.
        stopRun(Lang.as("搜索条件不允许为空"), Utils.isEmpty(searchText));

        BuildQuery f = new BuildQuery(this);
        f.add("select TBNo_,Mobile_,Contact_,Tel_,Logistics_,Area1_,Area2_,Area3_,Area4_,Area5_ from %s", "TranOCH");
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.OC.name());
        // Only OC rows dated from three months before today up to today are searched.
        f.byBetween("TBDate_", new FastDate().inc(DateType.Month, -3), new FastDate());
        f.byLink(new String[]{"TBNo_", "FastMail_", "ManageNo_", "Contact_", "Mobile_", "Tel_"}, searchText);
        // The grouping columns are passed through setOrderText so that repeated receivers collapse
        // into one row per distinct contact, phone, logistics and area set.
        f.setOrderText("group by Mobile_,Contact_,Tel_,Logistics_,Area1_,Area2_,Area3_,Area4_,Area5_");

        DataSet dataOut = f.open();
        this.dataOut().appendDataSet(dataOut);
        return true;
    }

    /**
     * 将源网单的收货信息复制到目标网单
     */
    public boolean copyAddress() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String targetTBNo = headIn.getString("targetTBNo");
        String originTBNo = headIn.getString("originTBNo");
        stopRun(Lang.as("目标网单单号不允许为空"), Utils.isEmpty(targetTBNo));
        stopRun(Lang.as("源网单单号不允许为空"), Utils.isEmpty(originTBNo));

        MysqlQuery origin = new MysqlQuery(this);
        origin.add("select * from %s", "TranOCH");
        origin.add("where CorpNo_='%s'", this.getCorpNo());
        origin.add("and TBNo_='%s'", originTBNo);
        origin.open();
        // The source row is checked first, so when both orders are missing the source error is the
        // one reported.
        stopRun(Lang.as("源网单不存在"), origin.eof());
        MysqlQuery target = new MysqlQuery(this);
        target.add("select * from %s", "TranOCH");
        target.add("where CorpNo_='%s'", this.getCorpNo());
        target.add("and TBNo_='%s'", targetTBNo);
        target.open();
        stopRun(Lang.as("目标网单不存在"), target.eof());

        // Only the receiver fields are copied to the target; its body, status and customer are
        // left as they were.
        target.edit();
        // 联系人和手机号
        target.setValue("Contact_", origin.getString("Contact_"));
        target.setValue("Mobile_", origin.getString("Mobile_"));
        // 固话
        target.setValue("Tel_", origin.getString("Tel_"));
        // 物流
        target.setValue("LogisticsCode_", origin.getString("LogisticsCode_"));
        // 省市区详细地址
        String area1 = origin.getString("Area1_");
        target.setValue("Area1_", area1);
        String area2 = origin.getString("Area2_");
        target.setValue("Area2_", area2);
        String area3 = origin.getString("Area3_");
        target.setValue("Area3_", area3);
        String area4 = origin.getString("Area4_");
        target.setValue("Area4_", area4);
        String area5 = origin.getString("Area5_");
        final QimenOrderCreateImpl qimenOrderCreate = Application.getBean(QimenOrderCreateImpl.class);
        // Area5_ from the source is cleaned with the area parts before it is stored, and Address_
        // is rebuilt from the five parts so it stays consistent with them.
        area5 = qimenOrderCreate.purifyDetailAddress(area1, area2, area3, area4, area5);
        target.setValue("Area5_", area5);
        String address = area1 + area2 + area3 + area4 + area5;
        target.setValue("Address_", address);

        target.post();
        return true;
    }

    /**
     * Asks the customer service of the given company for the customer and returns the name of its
     * OutUPLevel_ value. UpdateBEGoodUP uses that name as a column name on the body query, so the
     * level names must match price columns there. A failed call throws WorkingException naming the
     * company and the customer code.
     */
    private String getUPFieldByCusCode(String cusCode, String supCorpNo) throws WorkingException {
        ServiceSign svr = CrmServices.TAppCusInfo.DownloadSingle.callRemote(new RemoteToken(this, supCorpNo), DataRow.of("Code_", cusCode));
        if (svr.isFail()) {
            throw new WorkingException(String.format(Lang.as("%s 没有找到客户代码 %s "), supCorpNo, cusCode));
        }
        return svr.dataOut().head().asEntity(CusInfoEntity.class).getOutUPLevel_().name();
    }

    /**
     * Looks up the product by code and returns OutUP2_, the comparison price used by getProfit; a
     * missing product throws.
     */
    private double getGoodUP(String partCode) throws PartNotFindException {
        PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        return item.getOutUP2_();
    }

    private String getVipName(String cardNo) {
        var vipcard = EntityQuery.findOne(this, VipCardEntity.class, cardNo).orElse(null);
        return vipcard == null ? "" : vipcard.getName_();
    }

    /**
     * 修改区/乡镇/详细地址
     */
    public boolean modifyTranOC() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // The header is read straight from the table and not through the store, and the query is
        // not checked for eof before its values are used.
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s ", "TranOCH");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranH.open();
        // 以网单原有的省作为详细地址的开头
        String address = cdsTranH.getString("Area1_");
        String area2 = headIn.getString("Area2_").trim();
        // 非特殊区域时必须填写城市
        stopRun(Lang.as("城市信息不允许为空"),
                !BaseArea.SpecialArea.equals(cdsTranH.getString("Area1_")) && ("".equals(area2) || Lang.as("请选择").equals(area2) || Lang.as("(无)").equals(area2)));
        address += area2;
        String area3 = headIn.getString("Area3_").trim();
        // District and town accept the same placeholder labels and store them as an empty string,
        // and an empty part is also left out of Address_.
        if ("".equals(area3) || Lang.as("请选择").equals(area3) || Lang.as("(无)").equals(area3)) {
            area3 = "";
        } else {
            address += area3;
        }

        String area4 = headIn.getString("Area4_").trim();
        if ("".equals(area4) || Lang.as("请选择").equals(area4) || Lang.as("(无)").equals(area4)) {
            area4 = "";
        } else {
            address += area4;
        }

        String area5 = headIn.getString("Area5_").trim();
        // Only the detail address is always required, and it is appended last, so Address_ reads
        // province, city, district, town, detail.
        stopRun(Lang.as("详细地址不允许为空"), "".equals(area5));
        address += area5;

        cdsTranH.edit();
        cdsTranH.setValue("Area2_", area2);
        cdsTranH.setValue("Area3_", area3);
        cdsTranH.setValue("Area4_", area4);
        cdsTranH.setValue("Area5_", area5);
        cdsTranH.setValue("Address_", address);
        cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
        // 修改后更新核对状态
        cdsTranH.setValue("IsVerify_", 1);
        cdsTranH.post();
        return true;
    }

    /**
     * 将线上订单转零售单
     */
    public boolean changeTranOCToBE() throws IOException, DataException {
        DataRow headIn = this.dataIn().head();
        final TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());
        String tbNo = headIn.getString("TBNo_");
        stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.OC.title()), "".equals(tbNo));
        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }
        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = store.getQuery(1);

        // 线上订单没有客户或会员卡号时自动绑定默认卡号
        String code = cdsTranH.getString("CusCode_");
        String cardNo = cdsTranH.getString("CardNo_");
        // When either the customer or the card number is missing, both are replaced with the
        // default VIP card's pair, so a mismatched pair is never kept.
        if (Utils.isEmpty(code) || Utils.isEmpty(cardNo)) {
            final var head = CrmServices.TAppVipCard.getDefaultVipCard
                    .callLocal(this, new DataRow())
                    .getHeadOutElseThrow();
            cardNo = head.getString("CardNo_");
            code = head.getString("CusCode_");
        }

        // These checks run before any writes: the body must have lines and the order must not be
        // locked.
        stopRun(String.format(Lang.as("网单 %s 商品为空，不允许转单！"), tbNo), cdsTranB.eof());
        stopRun(Lang.as("转零售单失败，网单已被锁定！"), cdsTranH.getBoolean("Locked_"));

        // 按客户的售价级别更新商品售价
        UpdateBEGoodUP(cdsTranH, cdsTranB, code);

        try (Transaction tx = new Transaction(this)) {
            // 更新网单单头
            cdsTranH.edit();
            cdsTranH.setValue("CusCode_", code);
            cdsTranH.setValue("CardNo_", cardNo);
            // Conversion clears proxy delivery, makes the order effective (Status_ 1) and final,
            // and marks it retail; Receiving_ is 1 for the DITENG_C_MALL channel and 2 for every
            // other channel.
            cdsTranH.setValue("DeliverType_", 0);
            cdsTranH.setValue("Status_", 1);
            if (OrderChannel.DITENG_C_MALL.name().equals(cdsTranH.getString("OrderChannel_"))) {
                cdsTranH.setValue("Receiving_", 1); // C端下的零售单直接接手
            } else {
                cdsTranH.setValue("Receiving_", 2);
            }
            cdsTranH.setValue("IsBE_", true); // 标记为零售单
            cdsTranH.setValue("Final_", true);
            cdsTranH.post();
            // The header is saved before appendToBE because TranOC_toBE is given only the order
            // number and builds the retail order from what is stored.
            store.save();

            appendToBE(tbNo);

            // 记录日志
            TranOCLogTool logTool = new TranOCLogTool(this.getCorpNo(), this.getCorpNo(), tbNo, TranOCLevels.all_receipt);
            logTool.setLog(Lang.as("网单 %s 已转为 %s"), tbNo, Lang.as("零售单"));
            logTool.setAppUser(this.getUserCode());
            logTool.save(this);

            String manageNo = cdsTranH.getString("ManageNo_");
            QimenOrderAction.订单生效.appendHistory(this, manageNo, String.format(Lang.as("网单 %s 生效成功"), tbNo));

            // A positive PayType_ is charged to the shop balance as online payment and any other
            // value as offline, both for the order's TOriAmount_.
            if (cdsTranH.getInt("PayType_") > 0) {
                new ShopBalanceTool(store).online(cdsTranH.getString("ShopCode_"), cdsTranH.getDouble("TOriAmount_"));
            } else {
                new ShopBalanceTool(store).offline(cdsTranH.getString("ShopCode_"), cdsTranH.getDouble("TOriAmount_"));
            }

            // C端订单消耗积分
            if (cdsTranH.getString("OrderChannel_").equals(OrderChannel.DITENG_C_MALL.name())
                    && cdsTranH.getDouble("Integral_") > 0) {
                // 增减积分：VC
                DataRow vipHeadIn = new DataRow();
                vipHeadIn.setValue("Code_", cardNo);
                vipHeadIn.setValue("TB_", "VC");
                vipHeadIn.setValue("Value_", -cdsTranH.getDouble("Integral_"));
                vipHeadIn.setValue("Remark_", Lang.as("OC单生效扣减积分"));
                vipHeadIn.setValue("ocToBE", true);
                CrmServices.TAppVipCard.Append1.callLocal(store, vipHeadIn).isOkElseThrow();
            }

            // The material and points queues get the order only when the mall feature is on for
            // this company.
            if (SytenixMall.isOpen(getCorpNo())) {
                MaterialQueue.append.push(this.getCorpNo(), tbNo);
                IntegralQueue.append.push(this.getCorpNo(), tbNo);
            }

            tx.commit();
        }
        return true;
    }

    /**
     * Sets each body line's GoodUP_ to the value of the price column named by the customer's price
     * level. It fetches onward from the query's current row, so it relies on the body cursor
     * starting at the top when called; changeTranOCToBE's earlier eof check does not move it.
     */
    private void UpdateBEGoodUP(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String cusCode) throws DataValidateException, CusNotFindException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            // The draft check sits inside the Transaction, so when it fails no price has been
            // written.
            stopRun(Lang.as("单据必须为草稿状态才能进行修改！"), cdsTranH.getInt("Status_") != 0);

            String upField = getUPFieldByCusCode(cusCode, getCorpNo());
            while (cdsTranB.fetch()) {
                double goodUP = cdsTranB.getDouble(upField);
                // 修改表身售价
                cdsTranB.edit();
                cdsTranB.setValue("GoodUP_", goodUP);
                cdsTranB.post();
            }

            tx.commit();
        }
    }

    /**
     * 按平台订单生成网单，已存在时只更新订单信息
     */
    public boolean appendTranOC() throws DataException {
        // 获取默认会员卡
        final var head = CrmServices.TAppVipCard.getDefaultVipCard
                .callLocal(this, new DataRow())
                .getHeadOutElseThrow();
        String cardNo = head.getString("CardNo_");
        String cusCode = head.getString("CusCode_");

        // 输入表头
        DataRow headInH = this.dataIn().head();
        // 用管理编号查询未作废的网单
        String manageNo = headInH.getString("TBNo_");
        var tranOCH = new MysqlQuery(this);
        tranOCH.add("select * from %s where CorpNo_='%s'", "TranOCH", getCorpNo());
        tranOCH.add("and ManageNo_='%s' and Status_>-1", manageNo);
        tranOCH.open();
        // A repeated push changes only OutOrderCode_, BuyerMessage_ and Remark_ and adds a history
        // remark when one is given; body, address and status stay as they were.
        if (!tranOCH.eof()) {
            // 网单已存在时只更新外部单号、买家留言和备注
            tranOCH.edit();
            tranOCH.setValue("OutOrderCode_", headInH.getString("OutOrderCode_"));
            tranOCH.setValue("BuyerMessage_", headInH.getString("BuyerMessage_"));
            tranOCH.setValue("Remark_", headInH.getString("Remark_"));
            tranOCH.post();

            if (!Utils.isEmpty(headInH.getString("Remark_"))) {
                HistoryRemark.save(this, tranOCH.getString("TBNo_"), headInH.getString("Remark_"));
            }
            return true;
        }

        // 输入表身：商品和数量
        DataSet dataInB = this.dataIn();

        // This local DataSet serves twice: its head is the new header and its rows become the body
        // passed to modify.
        DataSet dataSet = new DataSet();
        // 处理表头
        DataRow headIn = dataSet.head();

        createOCH(headInH, manageNo, headIn, cusCode, cardNo);
        // 新增网单
        var objOC = Application.getBean(this, TAppTranOC.class);
        objOC.dataIn().head().copyValues(headIn);
        objOC.append();

        // 获取网单单号
        String ocNo = objOC.dataOut().head().getString("TBNo_");
        // 保存历史备注
        if (!Utils.isEmpty(headIn.getString("Remark_"))) {
            HistoryRemark.save(this, ocNo, headInH.getString("Remark_"));
        }

        // Body rows are built only after the order number exists, because every row carries it;
        // the flag is true when any input part was missing.
        boolean isLock = createOCB(dataInB, dataSet, ocNo, manageNo);

        // 写入网单表身
        objOC.dataIn().clear();
        objOC.dataIn().head().setValue("CardNo_", cardNo);
        objOC.dataIn().head().setValue("TBNo_", ocNo);
        objOC.dataIn().head().setValue("TBDate_", headInH.getString("TBDate_"));
        objOC.dataIn().head().setValue("Remark_", headInH.getString("Remark_"));

        // 传入已锁定时保持锁定，否则按商品是否缺失决定是否锁定
        boolean headInLock = headIn.getBoolean("Locked_");
        // A Locked_ value already set on the header is kept; otherwise the order is locked only
        // when some input part was missing.
        if (headInLock) {
            objOC.dataIn().head().setValue("Locked_", headIn.getBoolean("Locked_"));
        } else {
            objOC.dataIn().head().setValue("Locked_", isLock);
        }
        objOC.dataIn().appendDataSet(dataSet);
        objOC.modify();
        // 检查平台订单是否重复推送
        filterOrder(manageNo, ocNo);
        // 写入电子面单模板
        if (headInH.hasValue("Template_") && headIn.hasValue("FastMail_")) {
            appendTemplate(ocNo, headInH.getString("Template_"), headInH.getString("FastMail_"));
        }

        dataOut().head().setValue("TBNo_", ocNo);
        return true;
    }

    /**
     * Upserts one template row per company and waybill number: a new row gets creation fields and
     * zero flags, an existing one keeps them, and both get the template and update fields.
     */
    private void appendTemplate(String ocNo, String template, String fastMail) {
        // 按运单号新增或更新 t_o2o_electronictemplage 物流信息
        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "t_o2o_electronictemplage");
        cdsTmp.add("where CorpNo_='%s' and FastMail_='%s'", this.getCorpNo(), fastMail);
        cdsTmp.open();
        if (cdsTmp.eof()) {
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("TBNo_", ocNo);
            cdsTmp.setValue("IsElectronic_", 0);
            cdsTmp.setValue("IsInvoice_", 0);
            cdsTmp.setValue("Remark_", "");
            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
        } else {
            cdsTmp.edit();
        }
        cdsTmp.setValue("FastMail_", fastMail);
        cdsTmp.setValue("Template_", template);
        cdsTmp.setValue("UpdateUser_", this.getUserCode());
        cdsTmp.setValue("UpdateDate_", new Datetime());
        cdsTmp.post();
    }

    public boolean getHistoryRemark() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        stopRun(Lang.as("网单单号不允许为空！"), Utils.isEmpty(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_oc_history_remark");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        this.dataOut().appendDataSet(ds);

        // 追加给前台显示：姓名
        while (this.dataOut().fetch()) {
            String appUser = this.dataOut().getString("AppUser_");
            this.dataOut().setValue("AppName_", userList.getName(appUser));
        }

        return true;
    }

    public boolean saveRemark() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        stopRun(Lang.as("网单单号不允许为空！"), Utils.isEmpty(tbNo));

        String remark = headIn.getString("Remark_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranOCH", this.getCorpNo(), tbNo);
        ds.open();
        // The error message is the translated text with the order number appended directly after
        // it.
        stopRun(Lang.as("网单不存在！") + tbNo, ds.eof());

        ds.edit();
        ds.setValue("Remark_", remark);
        ds.post();

        // An empty remark still overwrites Remark_ on the header but adds no history entry and is
        // not copied to the retail order.
        if (!Utils.isEmpty(remark)) {
            HistoryRemark.save(this, tbNo, remark);
            // 同步备注到未填写运单号的零售单
            saveRemarkToBE(remark, ds.getString("ManageNo_"));
        }
        return true;
    }

    // 根据管理编号获取已生效的网单
    public boolean getOcByManageNo() {
        DataRow headIn = this.dataIn().head();
        String manageNo = headIn.getString("ManageNo_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "TranOCH");
        // Only effective orders (Status_ 1) are returned, so draft or void orders with the same
        // ManageNo_ are left out.
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("ManageNo_", manageNo).eq("Status_", 1).build();
        query.open();
        this.dataOut().appendDataSet(query);
        return true;
    }

    /**
     * Only the first non-void BE row for the ManageNo_ is looked at, and it is updated only while
     * its FastMail_ is empty; a retail order that already has a waybill keeps its own remark. The
     * copied remark is also added to that order's history.
     */
    private void saveRemarkToBE(String remark, String manageNo) {
        // 零售单未填写运单号时，将卖家备注写入零售单 Remark_
        MysqlQuery be = new MysqlQuery(this);
        be.add("select * from %s", "TranB2H");
        be.add("where CorpNo_='%s'", this.getCorpNo());
        be.add("and ManageNo_='%s'", manageNo);
        be.add("and TB_='%s'", TBType.BE.name());
        be.add("and Status_<>-1");
        be.open();
        if (!be.eof() && Utils.isEmpty(be.getString("FastMail_"))) {
            be.edit();
            be.setValue("Remark_", remark);
            be.post();
            HistoryRemark.save(this, be.getString("TBNo_"), remark);
        }
    }

    /**
     * 订单锁定与解除锁定
     */
    public boolean updateLock() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        // 检查传入参数
        stopRun(Lang.as("网单单号不允许为空！"), !headIn.hasValue("TBNo_"));
        stopRun(Lang.as("目标状态不允许为空！"), !headIn.hasValue("Locked_"));
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranOCH", this.getCorpNo(), tbNo);
        cdsTranH.open();

        stopRun(String.format(Lang.as("%s 网单不存在！"), tbNo), cdsTranH.eof());

        // 检查订单状态
        int status = cdsTranH.getInt("Status_");
        // Effective orders are rejected, so only draft or other non-effective orders can be locked
        // or unlocked.
        stopRun(Lang.as("已生效订单不允许锁定/解锁"), status == 1);

        // A request must change the state: locking an order that is already locked, or unlocking
        // one that is not, stops the call before anything is written.
        if (headIn.getBoolean("Locked_")) {
            boolean isLock = cdsTranH.getBoolean("Locked_");
            stopRun(Lang.as("不允许重复重复锁定"), isLock);
        }

        if (!headIn.getBoolean("Locked_")) {
            boolean isLock = cdsTranH.getBoolean("Locked_");
            stopRun(Lang.as("不允许重复重复解锁"), !isLock);
        }

        cdsTranH.edit();
        cdsTranH.setValue("Locked_", headIn.getBoolean("Locked_"));
        cdsTranH.post();
        return true;
    }

    /**
     * Warns subscribers about platform order numbers that also appear in other recent orders. The
     * ManageNo_ value may hold several numbers joined by "|", so "A|B" is checked as A and B
     * separately. Nothing happens when no SenderMail row exists for the notification project;
     * otherwise each number that matches another non-void order from the last 14 days sends one
     * message per subscriber with a user code.
     */
    private void filterOrder(String platformOrderCode, String ocNo) {
        String[] orders = platformOrderCode.split("\\|");
        var cdsSub = new MysqlQuery(this);
        cdsSub.add("select s.Subject_,p.MailUser_ as UserCode_ from %s s", "SenderMail");
        cdsSub.add("left join %s p on s.Project_=p.Project_ and p.CorpNo_='%s'", "ProjectAttn", this.getCorpNo());
        cdsSub.add("where s.Project_='%s'", "OCExceptionNotification");
        cdsSub.open();
        if (cdsSub.eof()) {
            return;
        }

        for (String order : orders) {
            log.info("线上订单号 {}", order);
            var cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s where CorpNo_='%s'", "TranOCH", this.getCorpNo());
            // The window covers the dates from 14 days ago through today, both included.
            cdsTmp.add("and TBDate_ between '%s' and '%s'", new Datetime().inc(DateType.Day, -14).getDate(), new Datetime().getDate());
            // 排除本单，按管理编号模糊匹配平台订单号
            cdsTmp.add("and TBNo_<>'%s' and ManageNo_ like '%%%s%%' and Status_>-1", ocNo, order);
            cdsTmp.open();

            if (!cdsTmp.eof()) {
                // The subscriber list is rewound for each matching number because the fetch loop
                // leaves it at the end.
                cdsSub.first();
                while (cdsSub.fetch()) {
                    String userCode = cdsSub.getString("UserCode_");
                    if (Utils.isEmpty(userCode)) {
                        continue;
                    }
                    var queue = new MessageQueue();
                    queue.setUserCode(userCode);
                    queue.setSubject(String.format(Lang.as("14天内网单 %s 对应的平台订单 %s 出现重复推送"), ocNo, order));
                    StringBuilder content = new StringBuilder();
                    content.append(String.format(Lang.as("网单单号 %s"), ocNo)).append("<br/>");
                    content.append(String.format(Lang.as("平台单号 %s"), order)).append("<br/>");
                    content.append(String.format(Lang.as("为了避免出现重复发货的情况，请您前往%s零售单%s进行人工核查订单！"), "<a href='TFrmTranBE' target='_blank'>", "</a>")).append("<br/>");
                    content.append(String.format(Lang.as("该消息来源于【%s】订阅，如不需要请%s点此%s前往取消订阅。"), cdsSub.getString("Subject_"), "<a href='TFrmAutoMail'>", "</a>"));
                    queue.setContent(content.toString());
                    queue.send(this);
                }
            }
        }
    }

    /**
     * Turns input lines into body rows for the given order and returns whether any part was
     * missing. A part code with no PartInfo row is skipped and written to the platform order
     * history as a product error. It_ comes from recNo after append, so numbering counts only kept
     * rows: three input lines with the second missing give It_ 1 and 2 and a return of true.
     */
    private boolean createOCB(DataSet dsB, DataSet dataSet, String ocNo, String manageNo) {
        boolean isLock = false;
        for (dsB.first(); dsB.fetch(); ) {
            String partCode = dsB.getString("PartCode_");
            var cdsPart = new MysqlQuery(this);
            cdsPart.add("select Desc_,Spec_,Unit_,ListUP_ from %s", "PartInfo");
            cdsPart.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), partCode);
            cdsPart.open();

            if (cdsPart.eof()) {
                isLock = true;
                QimenOrderAction.商品异常.appendHistory(this, manageNo, String.format(Lang.as("商品编号 %s 不存在，建议核对商品信息后，重新审核订单"), partCode));
                continue;
            }

            // 写入网单表身
            dataSet.append();
            dataSet.setValue("CorpNo_", this.getCorpNo());
            dataSet.setValue("TBNo_", ocNo);
            dataSet.setValue("It_", dataSet.recNo());
            dataSet.setValue("PartCode_", partCode);
            dataSet.setValue("Desc_", cdsPart.getString("Desc_"));
            dataSet.setValue("Spec_", cdsPart.getString("Spec_"));
            dataSet.setValue("Unit_", cdsPart.getString("Unit_"));
            dataSet.setValue("OriUP_", dsB.getDouble("OriUP_"));
            dataSet.setValue("IsFree_", dsB.getBoolean("IsFree_"));
            dataSet.setValue("Num_", dsB.getDouble("Num_"));
            // GoodUP_ comes from the product's ListUP_, while OriUP_, IsFree_ and Num_ come from
            // the input line.
            dataSet.setValue("GoodUP_", cdsPart.getDouble("ListUP_"));
            dataSet.setValue("Margin_", 0);
            dataSet.setValue("MarginAmount_", 0);
            dataSet.setValue("Final_", false);
            // 计算金额
            dataSet.setValue("OriAmount_", dataSet.getDouble("OriUP_") * dataSet.getDouble("Num_"));
        }
        return isLock;
    }

    /**
     * Fills headIn for a new retail-style order bound to the default customer and card, with no
     * proxy delivery and ManageNo_ set to the platform number. Fields marked optional are copied
     * only when the request has them, so headIn stays without them otherwise. The pay type is
     * fixed at "2", and an empty channel defaults to TB.
     */
    private void createOCH(DataRow headInH, String platformOrderCode, DataRow headIn, String cusCode, String cardNo) {
        headIn.setValue("CusCode_", cusCode);
        headIn.setValue("CardNo_", cardNo);
        headIn.setValue("IsBE_", true);
        headIn.setValue("DeliverType_", 0);
        // 管理编号使用平台订单号
        headIn.setValue("ManageNo_", platformOrderCode);
        headIn.setValue("OutOrderCode_", headInH.getString("OutOrderCode_"));

        // 店铺名称和编号
        headIn.setValue("ShopCode_", headInH.getString("ShopCode_"));
        headIn.setValue("ShopName_", headInH.getString("ShopName_"));

        // 省市区详细地址
        headIn.setValue("Area1_", headInH.getString("Area1_"));
        headIn.setValue("Area2_", headInH.getString("Area2_"));
        headIn.setValue("Area3_", headInH.getString("Area3_"));
        headIn.setValue("Area4_", headInH.getString("Area4_"));
        headIn.setValue("Area5_", headInH.getString("Area5_"));

        // 联系人、手机和固话
        headIn.setValue("Contact_", headInH.getString("Contact_"));
        headIn.setValue("Mobile_", headInH.getString("Mobile_"));
        headIn.setValue("Tel_", headInH.getString("Tel_"));

        // 保存解密前信息存一份用作二次解密
        headIn.setValue("QimenOaid_", headInH.getString("QimenOaid_"));
        headIn.setValue("OwnerCode_", headInH.getString("OwnerCode_"));
        headIn.setValue("Remark_", headInH.getString("Remark_"));
        headIn.setValue("PayType_", "2");

        // 物流编码
        headIn.setValue("LogisticsCode_", headInH.getString("LogisticsCode_"));
        if (headInH.hasValue("FastMail_")) {
            headIn.setValue("FastMail_", headInH.getString("FastMail_"));
        }

        // 复制物流公司名称
        if (headInH.hasValue("Logistics_")) {
            headIn.setValue("Logistics_", headInH.getString("Logistics_"));
        }

        // 买家留言
        headIn.setValue("BuyerMessage_", headInH.getString("BuyerMessage_"));
        if (headInH.hasValue("PayTime_")) {
            headIn.setValue("PayTime_", headInH.getString("PayTime_"));
        }

        // 买家昵称
        if (headInH.hasValue("BuyerNick_")) {
            headIn.setValue("BuyerNick_", headInH.getString("BuyerNick_"));
        }
        // 记录对接类型
        if (headInH.hasValue("ErpPlatform_")) {
            headIn.setValue("ErpPlatform_", headInH.getString("ErpPlatform_"));
        }
        // 订单类型
        if (headInH.hasValue("OrderType_")) {
            headIn.setValue("OrderType_", headInH.getString("OrderType_"));
        }

        String orderChannel = headInH.getString("OrderChannel_");
        if ("".equals(orderChannel)) {
            orderChannel = OrderChannel.TB.name();
        }
        headIn.setValue("OrderChannel_", orderChannel);
    }

    /**
     * Runs the retail conversion for an order that is already saved and copies its rows, state and
     * message into this service's dataOut.
     */
    private void appendToBE(String tbNo) throws CusNotFindException, DataValidateException {
        // 由网单生成零售单
        final TranOC_toBE objBE = new TranOC_toBE(this);

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);
        DataSet result = objBE.execute(dataIn);
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(result, true);
        dataOut.setState(result.state()).setMessage(result.message());
    }

    /**
     * Returns the next DITENG management number for today. With no DITENG order dated today the
     * result is today's yyyyMMdd followed by 00001; otherwise it is the largest existing number
     * plus one, formatted without decimals, so a largest value of 1234500007 gives 1234500008. The
     * maximum is read as a double, so the numbers must stay numeric.
     */
    private String getManageNo() {
        // 生成线上订单管理编号：从 yyyyMMdd00001 起往后加
        var ds = new MysqlQuery(this);
        ds.add("select max(ManageNo_) as manageNo from %s", "TranOCH");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and OrderChannel_='%s'", OrderChannel.DITENG.name());
        ds.add("and TBDate_='%s'", new FastDate());
        ds.open();
        String manageNo = String.format("%s00001", new Datetime().format("yyyyMMdd"));
        if (!"".equals(ds.getString("manageNo"))) {
            manageNo = Utils.formatFloat("##", ds.getDouble("manageNo") + 1);
        }
        return manageNo;
    }

    /**
     * 生成通知单
     */
    public boolean createNoticeOC() throws DataValidateException, TBNoNotFindException, WorkingException, ApiException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        stopRun(Lang.as("调用错误，传入的网单单号不允许为空！"), "".equals(tbNo));

        var dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranOCH", this.getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // An order can become a notice only once, and not while it is locked.
        stopRun(String.format(Lang.as("网单 %s 已转过通知单，不允许重复转通知单！"), tbNo), dsH.getBoolean("ToNotice_"));
        stopRun(Lang.as("转通知单失败，网单已被锁定！"), dsH.getBoolean("Locked_"));

        // 利用物流编码写入物流公司
        String logisticsCode = dsH.getString("LogisticsCode_");
        // When a logistics code is set, Logistics_ is filled before the header is copied, so the
        // notice gets the resolved name; getLogisticsName stops the call when the code has no
        // matching outlet.
        String logisticsName = this.getLogisticsName(logisticsCode);
        if (!Utils.isEmpty(logisticsName)) {
            dsH.edit();
            dsH.setValue("Logistics_", logisticsName);
            dsH.post();
        }

        // 管理编号
        String manageNo = dsH.getString("ManageNo_");
        // 检查管理编号是否存在
        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_oc_notice_h");
        ds.add("where CorpNo_='%s' and ManageNo_='%s' and Status_>-1", this.getCorpNo(), manageNo);
        ds.open();
        // A non-void notice that already has this management number also blocks, even if the
        // order's ToNotice_ flag is false.
        stopRun(String.format(Lang.as("管理编号 %s 已存在通知单，不允许重复！"), manageNo), !ds.eof());

        // The notice reuses the query used for the duplicate check, which is known to be empty at
        // this point, and appends the new row to it.
        String onNo = BuildTBNo.CreateOfTB(this, TBType.ON);
        // 新增订单通知
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("TBNo_", onNo);
        ds.setValue("TBDate_", new FastDate());
        ds.setValue("ManageNo_", manageNo);
        ds.setValue("Status_", 0);
        ds.setValue("Final_", false);

        // 复制 网单表单头 字段
        String[] fields = new String[]{"OrderChannel_", "ShopCode_", "ShopName_", "Remark_", "OwnerCode_", "QimenOaid_", "ErpPlatform_", "OrderType_", "BuyerNick_", "Logistics_", "BuyerMessage_"};
        ds.copyRecord(dsH.current(), fields);
        // 解密收货人和手机号
        String ownerCode = dsH.getString("OwnerCode_");
        String deliveryOrderCode = dsH.getString("OutOrderCode_");
        String oaid = dsH.getString("QimenOaid_");
        String mobile = dsH.getString("Mobile_");
        String contact = dsH.getString("Contact_");
        var area1 = dsH.getString("Area1_");
        var area2 = dsH.getString("Area2_");
        var area3 = dsH.getString("Area3_");
        var area4 = dsH.getString("Area4_");
        var area5 = dsH.getString("Area5_");
        // Decryption is tried only when the stored mobile number contains a mask character and an
        // encrypted reference exists; it also needs a token from the logistics service. A null
        // result throws, and without a token the masked values are kept.
        if (mobile.contains("*") && !Utils.isEmpty(oaid)) {
            final var service = Application.getBean(LogisticsFactoryImpl.class);
            var token = service.getCainiaoToken(this);
            if (!Utils.isEmpty(token)) {
                var receiver = QimenOaidTool.decrypt(ownerCode, deliveryOrderCode, oaid);
                if (receiver == null) {
                    throw new WorkingException(String.format(Lang.as("发货单 %s 解密失败，请稍后再试。"), deliveryOrderCode, oaid));
                }
                contact = receiver.getName();
                mobile = receiver.getMobile();

                // 取解密后的省和详细地址，并净化详细地址
                area1 = receiver.getProvince();
                area5 = receiver.getDetailAddress();
                final var qimenOrderCreate = Application.getBean(QimenOrderCreateImpl.class);
                area5 = qimenOrderCreate.purifyDetailAddress(area1, area2, area3, area4, area5);
            }
        }

        // 手机与固话合并
        String tel = dsH.getString("Tel_");
        // Mobile and landline go into one Tel_ field: an empty mobile uses the landline, and when
        // both are set the result is "mobile / landline".
        if ("".equals(mobile)) {
            mobile = dsH.getString("Tel_");
        } else if (!"".equals(tel)) {
            mobile = String.format("%s / %s", mobile, tel);
        }
        ds.setValue("Contact_", contact);
        ds.setValue("Tel_", mobile);

        ds.setValue("Area1_", area1);
        ds.setValue("Area2_", area2);
        ds.setValue("Area3_", area3);
        ds.setValue("Area4_", area4);
        ds.setValue("Area5_", area5);
        String address = area1 + area2 + area3 + area4 + area5;
        ds.setValue("Address_", address);

        // 数据维护
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.setValue("AppUser_", this.getUserCode());
        ds.post();

        // 输出通知单单号和类型
        this.dataOut().head().setValue("TB_", TBType.ON.name());
        this.dataOut().head().setValue("TBNo_", onNo);
        // 修改网单已转通知单
        dsH.edit();
        dsH.setValue("ToNotice_", true);
        dsH.post();
        return true;
    }

    /**
     * 取得物流公司名称，多个网点时优先取默认网点
     */
    private String getLogisticsName(String logisticsCode) throws DataValidateException {
        // 未指定物流编码时跳过
        if (Utils.isEmpty(logisticsCode)) {
            return "";
        }
        var query = new MysqlQuery(this);
        query.add("select l.Name_,o.Default_ from %s l", "LogisticsUsed");
        query.add("inner join %s o on l.CorpNo_=o.CorpNo_ and l.FastCode_=o.FastCode_", "t_o2o_logistics");
        query.add("where l.CorpNo_='%s' and l.Level_=0", this.getCorpNo());
        query.add("and o.LogisticsCode_='%s' and o.Status_=1", logisticsCode);
        query.open();

        stopRun(String.format(Lang.as("当前物流代码 %s 没有符合条件的物流网点，请检查物流网点配置是否正确。"), logisticsCode), query.eof());

        String logisticsName = null;
        boolean isDefault;
        if (query.size() > 1) {
            for (query.first(); query.fetch(); ) {
                isDefault = query.getBoolean("Default_");
                if (isDefault) {
                    logisticsName = query.getString("Name_");
                    break;
                }
            }
        }
        // The cursor is rewound so that the fallback reads the first row even after the default
        // search has moved past it.
        query.first();
        if (Utils.isEmpty(logisticsName)) {
            logisticsName = query.getString("Name_");
        }
        return logisticsName;
    }

    /**
     * 将线上订单转销售订单
     */
    public boolean changeTranOCToOD() throws DataException {
        DataRow headIn = this.dataIn().head();
        final var store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());

        String tbNo = headIn.getString("TBNo_");
        stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.OC.title()), "".equals(tbNo));
        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }

        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = store.getQuery(1);

        // 销售订单客户编号不为空时才允许转单
        String code = headIn.getString("Code_");
        // The customer for the sales order comes from the request's Code_, not from the order, and
        // must be present.
        stopRun(String.format(Lang.as("调用错误，传入的客户编号 %s 不允许为空！"), code), "".equals(code));
        stopRun(String.format(Lang.as("网单 %s 商品为空，不允许转单！"), tbNo), cdsTranB.eof());
        stopRun(Lang.as("转销售订单失败，网单已被锁定！"), cdsTranH.getBoolean("Locked_"));

        try (Transaction tx = new Transaction(this)) {
            // 更新网单单头
            cdsTranH.edit();
            // Conversion sets the chosen customer, clears the card number and proxy delivery, and
            // marks the order effective, final and non-retail; Receiving_ is always 2 here.
            cdsTranH.setValue("CusCode_", code);
            cdsTranH.setValue("CardNo_", null);
            cdsTranH.setValue("DeliverType_", 0);
            cdsTranH.setValue("Status_", 1);
            cdsTranH.setValue("Receiving_", 2);
            cdsTranH.setValue("IsBE_", false); // 标记为销售单
            cdsTranH.setValue("Final_", true);
            cdsTranH.post();

            // 保存网单
            store.save();

            // 生成销售订单
            appendToOD(cdsTranH, tbNo);

            // 记录日志
            TranOCLogTool logTool = new TranOCLogTool(this.getCorpNo(), this.getCorpNo(), tbNo, TranOCLevels.all_receipt);
            logTool.setLog(Lang.as("网单 %s 已转为%s"), tbNo, Lang.as("销售订单"));
            logTool.setAppUser(this.getUserCode());
            logTool.save(this);

            String manageNo = cdsTranH.getString("ManageNo_");
            QimenOrderAction.订单生效.appendHistory(this, manageNo, String.format(Lang.as("网单 %s 生效成功"), tbNo));
            tx.commit();
            return true;
        }
    }

    /**
     * Reads the body with product warehouse and box data, builds the sales order, then sets
     * TossSal_ on the header. The inner join drops lines whose part has no PartInfo row, and
     * BoxNum_ and BoxUnit_ are renamed Rate1_ and Unit1_ so createOD can copy them straight into
     * its lines.
     */
    private void appendToOD(MysqlQuery cdsTranH, String tbNo) throws DataException {
        stopRun(Lang.as("网单单号为空，无法生成销售订单"), "".equals(tbNo));
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.*,pi.CWCode_,pi.BoxNum_ as Rate1_,pi.BoxUnit_ as Unit1_");
        cdsTranB.add("from %s b ", "TranOCB");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s' ", this.getCorpNo(), tbNo);
        cdsTranB.open();

        DataSet dataOut = this.dataOut();
        createOD(dataOut, cdsTranH, cdsTranB);

        // 标记网单已转销售
        cdsTranH.edit();
        // This TossSal_ edit is posted to the header after store.save has already run in
        // changeTranOCToOD.
        cdsTranH.setValue("TossSal_", true);
        cdsTranH.post();
    }

    /**
     * Builds the header and lines of a new sales order from the order and sends them to the sales
     * order service, then writes its number to dataOut.
     */
    private void createOD(DataSet dataOut, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException {
        DataSet dataIn = new DataSet();
        String localWH = Application.getBean(LocalDefaultWHOut.class).getValue(this);
        // The user's default outgoing warehouse is used when set; a blank value falls back to the
        // company's default warehouse.
        String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
        // 销售客户编号
        String cusCode = cdsTranH.getString("CusCode_");
        String salesCode = cdsTranH.getString("SalesCode_");
        String address = cdsTranH.getString("Address_");
        String contact = cdsTranH.getString("Contact_");

        // 手机与固话合并
        String mobile = cdsTranH.getString("Mobile_");
        String tel = cdsTranH.getString("Tel_");
        if ("".equals(mobile)) {
            mobile = cdsTranH.getString("Tel_");
        } else if (!"".equals(tel)) {
            mobile = String.format("%s / %s", mobile, tel);
        }

        // 网单单号作为销售订单的管理编号
        String tbNo = cdsTranH.getString("TBNo_");
        String manageNo = cdsTranH.getString("ManageNo_");
        // 物流公司
        String logistics = cdsTranH.getString("Logistics_");
        // 运单号
        String fastMail = cdsTranH.getString("FastMail_");

        String shopName = cdsTranH.getString("ShopName_");

        // 取客户档案的运费方式
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Freight terms come from the customer record, and a missing customer throws
        // CusNotFindException before anything is sent.
        String freightWay = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getFreightWay_();

        // 备注追加订单编号、店铺、收货人等信息
        String remark = String.format(Lang.as("%s，订单编号：%s，店铺：%s，收货人：%s，手机：%s，网单金额：%s"), cdsTranH.getString("Remark_"), manageNo, shopName, contact, mobile, cdsTranH.getString("TOriAmount_"));

        DataRow headIn = dataIn.head();
        headIn.setValue("ID_", Utils.newGuid());
        headIn.setValue("TB_", TBType.OD.name());
        headIn.setValue("WHCode_", whCode);
        headIn.setValue("CusCode_", cusCode);
        headIn.setValue("RecCode_", cusCode);
        headIn.setValue("SalesCode_", salesCode);
        headIn.setValue("PayType_", 1);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Tax_", 0);
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Status_", 0);
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("CashAmount_", 0);
        headIn.setValue("CorpNo_", this.getCorpNo());

        headIn.setValue("FreightWay_", freightWay);
        headIn.setValue("Address_", address);
        headIn.setValue("Contact_", contact);
        headIn.setValue("Tel_", mobile);

        headIn.setValue("Remark_", remark);
        // The sales order's ManageNo_ holds this order's TBNo_, which is the link isOrdhStatus
        // later checks before reverting the order to draft.
        headIn.setValue("ManageNo_", tbNo);

        headIn.setValue("Logistics_", logistics);
        headIn.setValue("FastMail_", fastMail);

        // 是否启用表身仓别
        boolean cwCtrl = EnableTranDetailCW.isOn(this);
        cdsTranB.first();
        double toriAmount = 0;
        double boxOriAmount = 0;
        String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
        // Prices can also come from a shared customer; without one the customer stands in for
        // itself.
        if (Utils.isEmpty(commonCusCode)) {
            commonCusCode = cusCode;
        }
        var price = new GetCusProductPrice(this, cusCode, commonCusCode);
        // All part codes are passed to prepare before the pricing loop, so price lookups can be
        // collected before any price is read.
        cdsTranB.forEach(item -> {
            price.prepare(item.getString("PartCode_"));
        });
        while (cdsTranB.fetch()) {
            dataIn.append();
            var productPrice = price.of(cdsTranB.getString("PartCode_"));
            dataIn.copyRecord(cdsTranB.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Num_"});
            dataIn.setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTranB.getString("PartCode_")));
            // The price is taken from the first source that returns one: the customer's contract
            // price for the quantity, then the shared customer's, then the last price, then the
            // base price, and finally the order line's own OriUP_.
            dataIn.setValue("OriUP_", productPrice.orGetCCPrice(cdsTranB.getDouble("Num_")).orGetCommonCCPrice(cdsTranB.getDouble("Num_")).orGetLastPrice().orGetBasePrice().orElse(cdsTranB.getDouble("OriUP_")));
            dataIn.setValue("GoodUP_", productPrice.getGoodPrice());
            // Box单价 = 数量单位单价 * 包装规格
            dataIn.setValue("BoxOriUP_", dataIn.getDouble("OriUP_") * (dataIn.getDouble("Rate1_") == 0 ? 1 : dataIn.getDouble("Rate1_")));
            // 折扣
            double discount = 1.0;
            // Discount_ is the selling price over the standard price when both are non-zero, so 8
            // over 10 stores 0.8; otherwise it stays 1.
            if (dataIn.getDouble("OriUP_") != 0 && dataIn.getDouble("GoodUP_") != 0) {
                discount = dataIn.getDouble("OriUP_") / dataIn.getDouble("GoodUP_");
                dataIn.setValue("Discount_", Utils.formatFloat("0.##", discount));
            }
            dataIn.setValue("Discount_", discount);
            dataIn.setValue("MakeNum_", 0);
            dataIn.setValue("UPControl_", 0);
            dataIn.setValue("InNum_", 0);
            dataIn.setValue("CorpNo_", this.getCorpNo());
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
            dataIn.setValue("Final_", false);
            // Every line is due three days from now.
            dataIn.setValue("OutDate_", new Datetime().inc(DateType.Day, 3));
            // 包装规格为 0 时按 1 计算，避免除零
            if (dataIn.getDouble("Rate1_") == 0) {
                dataIn.setValue("Rate1_", 1);
            }
            // Box count is quantity over box size: Num_ 24 and Rate1_ 12 give Num1_ 2, and with
            // OriUP_ 5 both OriAmount_ and BoxOriAmount_ come to 120.
            dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
            boolean isFree = cdsTranB.getBoolean("IsFree_");
            // Free lines put the whole quantity into SpareNum_ and carry zero amounts, so they add
            // nothing to the header totals.
            if (isFree) {
                dataIn.setValue("IsFree_", true);
                dataIn.setValue("SpareNum_", dataIn.getDouble("Num_"));
                dataIn.setValue("OriAmount_", 0);
                dataIn.setValue("BoxOriAmount_", 0);
            } else {
                dataIn.setValue("IsFree_", false);
                dataIn.setValue("SpareNum_", 0);
                dataIn.setValue("OriAmount_", dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_"));
                dataIn.setValue("BoxOriAmount_", dataIn.getDouble("BoxOriUP_") * dataIn.getDouble("Num1_"));
            }
            // 表身仓别
            if (cwCtrl) {
                dataIn.setValue("CWCode_", cdsTranB.getString("CWCode_"));
            } else {
                dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
            }
            // 单头金额
            toriAmount += dataIn.getDouble("OriAmount_");
            boxOriAmount += dataIn.getDouble("BoxOriAmount_");
        }
        // 生成销售订单
        dataIn.head().setValue("TOriAmount_", toriAmount);
        dataIn.head().setValue("BoxAmount_", boxOriAmount);
        // The service call throws on failure, so the caller's Transaction never reaches commit and
        // the order number is not written to dataOut.
        String odNo = CrmServices.TAppTranOD_append.execute.callLocal(this, dataIn).getHeadOutElseThrow().getString("TBNo_");
        dataOut.head().setValue("TB_", TBType.OD.name());
        dataOut.head().setValue("TBNo_", odNo);
    }
}
