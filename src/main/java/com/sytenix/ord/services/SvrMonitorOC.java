/*
 * Runs the service operations for online orders, kept as a TranOCH header with TranOCB lines:
 * searching and annotating orders, proposing and carrying out a split by drop-ship supplier,
 * switching orders to headquarters shipping, shipping, receipt, repeal, returns, image removal,
 * print and export data, area lookups, logs and collecting payment. Most write operations open the
 * order through a TranOCStore, edit rows inside a Transaction and then write a TranOCLogTool entry
 * or a history line. In the store, query 0 serves as the header and query 1 as the lines. Several
 * of these operations also update the matching TradeMall rows. Receipt creates downstream
 * documents through the TranOC_to* converters, and returns voids them through the modify* helpers.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.ord.utils.TranOCLevels;
import com.sytenix.ord.utils.TranOCLogTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.cash.entity.BankInfoEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.pdm.forms.ui.TradeZoneEnum;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.MallServices;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes the Spring container hand out a new instance on every lookup. The public
 * boolean methods read their parameters from dataIn() and write their results to dataOut().
 */
@Component
@Scope("prototype")
public class SvrMonitorOC extends CustomService {
    @Autowired
    private OurInfoList ourInfoList;
    @Autowired
    private UserList userList;
    @Autowired
    private TranOCProcess tranOCProcess;

    /**
     * Builds a filtered query over the current corp's headers and copies the result to dataOut. It
     * then walks every output row to add SalesName_, ProxyName_, TBType_, TimeOut_ and Refuse_.
     * Each optional filter is added only when its head field has a value. An empty head therefore
     * returns every Status_ 1 order of the corp, ordered by TBDate_ and then TBNo_.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"ManageNo_"}, headIn.getString("ManageNo_").trim());
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("SalesCode_")) {
            f.byField("SalesCode_", headIn.getString("SalesCode_"));
        }
        if (headIn.hasValue("ShopName_")) {
            f.byField("ShopName_", headIn.getString("ShopName_"));
        }
        // TBDate_To is used as the upper bound, so a caller that sends TBDate_From must also send
        // TBDate_To.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // Area1_ is skipped when it is blank or equals either of the two choice texts compared
        // through Lang.as.
        String area1 = headIn.getString("Area1_").trim();
        if (!"".equals(area1) && !Lang.as("请选择").equals(area1) && !Lang.as("(无)").equals(area1)) {
            f.byField("Area1_", headIn.getString("Area1_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"CusCode_", "SalesCode_", "AppUser_", "UpdateUser_", "ManageNo_", "Remark_", "Logistics_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("DeliverType_")) {
            // -2 is a sentinel for any delivery type above -1, and every other value must match
            // exactly. For example, -2 adds DeliverType_>-1 and 1 adds DeliverType_=1.
            if (headIn.getInt("DeliverType_") == -2) {
                f.byParam("DeliverType_>-1");
            } else {
                f.byField("DeliverType_", headIn.getInt("DeliverType_"));
            }
        }
        if (headIn.hasValue("Day")) {
            // Keeps only orders not updated within the last Day days. With Day 3 the bound is now
            // minus three days, so an order updated yesterday is left out.
            f.byParam(String.format("UpdateDate_<='%s'", new Datetime().inc(Datetime.DateType.Day, -headIn.getInt("Day"))));
        }
        if (headIn.hasValue("Receiving_")) {
            // Uses the same -2 sentinel as DeliverType_: it means Receiving_>-1, and any other
            // value must match exactly.
            if (headIn.getInt("Receiving_") == -2) {
                f.byParam("Receiving_>-1");
            } else {
                f.byField("Receiving_", headIn.getInt("Receiving_"));
            }
        }
        if (headIn.hasValue("MaxRecord_")) {
            // MaxRecord_ is passed to setMaximum as the row limit of the query.
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // These two filters are added unconditionally, so rows of other corps and headers whose
        // Status_ is not 1 never appear.
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Status_", 1);
        f.add("select * from %s h", new Object[]{"TranOCH"});
        f.setOrderText("order by TBDate_,TBNo_");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // A single query object is reused by isRefuse for every row, and isRefuse clears it before
        // each use.
        MysqlQuery ds = new MysqlQuery(this);
        dataOut.first();
        while (dataOut.fetch()) {
            String salesCode = dataOut.getString("SalesCode_");
            dataOut.setValue("SalesName_", this.userList.getName(salesCode));

            int deliverType = dataOut.getInt("DeliverType_");
            // ProxyName_ comes from the supplier cache for DeliverType_ 1 and from the customer
            // cache for DeliverType_ 2. Other types leave it unset.
            switch (deliverType) {
                case 1:
                    String proxySupCode = dataOut.getString("ProxySupCode_");
                    dataOut.setValue("ProxyName_", supList.getOrDefault(SupInfoEntity::getShortName_, proxySupCode));
                    break;
                case 2:
                    String proxyCusCode = dataOut.getString("ProxyCusCode_");
                    dataOut.setValue("ProxyName_", cusList.getOrDefault(CusInfoEntity::getShortName_, proxyCusCode));
                    break;
            }

            boolean isBE = dataOut.getBoolean("IsBE_");
            dataOut.setValue("TBType_", isBE ? Lang.as("零售会员") : Lang.as("批发客户"));

            // TimeOut_ is true only when DeadLine_ has passed and Receiving_ is still 0. An order
            // past its deadline that is already at Receiving_ 1 is not flagged.
            boolean isTimeOut = dataOut.getDatetime("DeadLine_").before(new Datetime());
            int receiving = dataOut.getInt("Receiving_");
            dataOut.setValue("TimeOut_", isTimeOut && receiving == 0);

            boolean isRefuse = isRefuse(ds, dataOut.getString("TBNo_"));

            // Refuse_ can be true only for drop-shipped orders (DeliverType_ above 0) still at
            // Receiving_ 0. Headquarters orders always get false.
            if (deliverType > 0) {
                dataOut.setValue("Refuse_", isRefuse && receiving == 0);
            } else {
                dataOut.setValue("Refuse_", false);
            }
        }
        return true;
    }

    /**
     * Tells whether every TradeMall row this corp supplies for tbNo has Status_ 3. It counts all
     * matching rows, counts again with Status_ 3, and compares the two. Two rows both at 3 give
     * true, while two rows with one at 2 give false. With no rows it returns false at once instead
     * of comparing 0 with 0.
     */
    private boolean isRefuse(MysqlQuery cdsTmp, String tbNo) {
        cdsTmp.clear();
        cdsTmp.add("select * from %s", new Object[]{"TradeMall"});
        cdsTmp.add("where SupCorpNo_='%s' and TBNo_='%s'", new Object[]{this.getCorpNo(), tbNo});
        cdsTmp.open();
        if (cdsTmp.eof())
            return false;

        int size = cdsTmp.size();
        cdsTmp.clear();
        cdsTmp.add("select * from %s", new Object[]{"TradeMall"});
        cdsTmp.add("where SupCorpNo_='%s' and TBNo_='%s'", new Object[]{this.getCorpNo(), tbNo});
        cdsTmp.add("and Status_=3");
        cdsTmp.open();

        return size == cdsTmp.size();
    }

    /**
     * Lists the order's lines with a proposed drop-ship supplier for each, which is the input that
     * split expects. Every line starts at HQ0001 with Split_ false. sup_list carries a JSON object
     * of every code the line may be assigned. HQ0001 comes first because the LinkedHashMap keeps
     * insertion order.
     */
    public boolean analyse() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // Stops with the error when TBNo_ is empty, before the store is opened.
        DataValidateException.stopRun(Lang.as("调用错误，网单单号不允许为空"), "".equals(tbNo));

        TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());
        store.open(tbNo);

        MysqlQuery cdsTranB = store.getQuery(1);

        DataSet dataOut = this.dataOut().appendDataSet(cdsTranB);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            Map<String, String> supMaps = new LinkedHashMap<>();
            String partCode = dataOut.getString("PartCode_");
            // Returns the suppliers that have supply documents for this part, the most recent
            // document date first.
            List<String> items = getProxySupList(partCode);

            boolean isFree = dataOut.getBoolean("IsFree_");

            // 默认是总部发货
            dataOut.setValue("ProxySupCode_", "HQ0001");
            dataOut.setValue("ProxySupName_", Lang.as("总部发货"));
            dataOut.setValue("Split_", false);
            supMaps.put("HQ0001", Lang.as("总部发货"));
            // 有供应商可代发且不是赠品时，默认使用第一个供应商供货
            if (items.size() > 0 && !isFree) {
                // Free lines always stay at headquarters, while paid lines take the first supplier
                // in the list. For example, items [S02, S01] on a paid line give ProxySupCode_ S02
                // and Split_ true. The same line marked IsFree_ keeps HQ0001 and Split_ false.
                String proxySupCode = items.get(0);
                dataOut.setValue("ProxySupCode_", proxySupCode);
                dataOut.setValue("ProxySupName_", supList.getOrDefault(SupInfoEntity::getShortName_, proxySupCode));
                dataOut.setValue("Split_", true);
            }

            // Each candidate is added after HQ0001, so the JSON lists the suppliers in the same
            // order as items.
            for (String supCode : items) {
                String supName = supList.getOrDefault(SupInfoEntity::getShortName_, supCode);
                supMaps.put(supCode, supName);
            }
            dataOut.setValue("sup_list", JsonTool.toJson(supMaps));
        }
        return true;
    }

    /**
     * Collects one supplier code per supplier from supply documents whose lines hold partCode in
     * the current corp, sorted by document date descending. A part with no supply lines gives an
     * empty list.
     */
    private List<String> getProxySupList(String partCode) {
        List<String> items = new ArrayList<>();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.SupCode_,h.TBDate_,b.PartCode_,b.OriUP_ from PartSupplyB b", new Object[]{"PartSupplyH"});
        cdsTmp.add("inner join PartSupplyH h on b.TBNo_=h.TBNo_");
        cdsTmp.add("where b.CorpNo_='%s'and b.PartCode_='%s'", new Object[]{this.getCorpNo(), partCode});
        cdsTmp.add("group by h.SupCode_");
        cdsTmp.add("order by h.TBDate_ desc");
        cdsTmp.open();

        while (cdsTmp.fetch()) items.add(cdsTmp.getString("SupCode_"));
        return items;
    }

    /**
     * Moves the selected lines of an order into new orders, one for each distinct ProxySupCode_
     * found in dataIn, all in one transaction. Each input row names a line by It_ and gives its
     * target code. HQ0001 makes the new order ship from headquarters (DeliverType_ 0), and any
     * other code makes it a supplier drop-ship (DeliverType_ 1). Moved lines are deleted from the
     * original order.
     */
    public boolean split() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String tbNo = headIn.getString("TBNo_");
            DataValidateException.stopRun(Lang.as("调用错误，网单单号不允许为空"), "".equals(tbNo));

            DataSet dataIn = this.dataIn();
            // Collects the distinct target codes; input rows for S01, S01 and HQ0001 lead to two
            // new orders.
            Set<String> supSet = new HashSet<>();
            while (dataIn.fetch()) {
                String proxySupCode = dataIn.getString("ProxySupCode_");
                supSet.add(proxySupCode);
            }

            TranOCStore store = SpringBean.get(TranOCStore.class);
            store.setSession(this.getSession());
            store.open(tbNo);

            MysqlQuery cdsTranH = store.getQuery(0);
            String PROXY_SUPCODE = cdsTranH.getString("ProxySupCode_");
            MysqlQuery cdsTranB = store.getQuery(1);
            Map<String, DataSet> items = new HashMap<>();

            for (String proxySupCode : supSet) {
                // A target equal to the original header's ProxySupCode_ is rejected. This throws
                // before any new order is created.
                DataValidateException.stopRun(Lang.as("拆分单据的代发供应商不能与原有单据重复"),
                        proxySupCode.equals(PROXY_SUPCODE));

                DataSet dataSet = new DataSet();
                // Each new order starts from a copy of every value of the original header.
                dataSet.head().copyValues(cdsTranH.current());
                if ("HQ0001".equals(proxySupCode)) {
                    dataSet.head().setValue("DeliverType_", 0);
                } else {
                    dataSet.head().setValue("DeliverType_", 1);
                    dataSet.head().setValue("ProxySupCode_", proxySupCode);
                    // ProxyCorpNo_ becomes the supplier's linked corp, or an empty string when no
                    // supplier row matches.
                    dataSet.head().setValue("ProxyCorpNo_", getSupCorpNo(proxySupCode));
                }

                // dataIn is rewound for each target code, so all input rows are scanned again.
                dataIn.first();
                while (dataIn.fetch()) {
                    String supCode = dataIn.getString("ProxySupCode_");
                    if (proxySupCode.equals(supCode)) {
                        dataSet.append();
                        dataSet.setValue("It_", dataIn.getInt("It_"));
                    }
                }

                dataSet.first();
                // Replaces each stub row, which holds only It_, with the full original line, then
                // deletes that line from cdsTranB so it is moved rather than copied. An It_ with
                // no matching line leaves the stub as it is.
                while (dataSet.fetch()) {
                    String it = dataSet.getString("It_");

                    cdsTranB.first();
                    if (cdsTranB.locate("It_", it)) {
                        dataSet.edit();
                        dataSet.copyRecord(cdsTranB.current());
                        cdsTranB.delete();
                    }
                }
                items.put(proxySupCode, dataSet);
            }

            // 生成拆分后的新单据
            for (String proxySupCode : items.keySet()) {
                // items is a HashMap, so the new orders are created in no fixed order. Any failing
                // service call throws and aborts the whole split.
                this.createToOC(items.get(proxySupCode));
            }

            // The original order goes to status 0 and then 3 through tranOCProcess only when
            // cdsTranB reports eof after the deletions. store.save then writes the header and the
            // deleted lines before the commit.
            if (cdsTranB.eof()) {
                tranOCProcess.updateTo0(store);
                tranOCProcess.updateTo3(store);
            }
            store.save();
            tx.commit();
            return true;
        }
    }

    /**
     * Looks up VineCorp_ of the supplier in the current corp and returns an empty string when no
     * row matches.
     */
    private Object getSupCorpNo(String proxySupCode) {
        String supCorpNo = "";
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select VineCorp_ from %s", new Object[]{"supinfo"});
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", proxySupCode).build();
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            supCorpNo = cdsTmp.getString("VineCorp_");
        }
        return supCorpNo;
    }

    /**
     * The append call returns the new order number. That number is written onto the head before
     * appendToOC passes the same data set to modify and updateStatus1.
     */
    private void createToOC(DataSet dataIn) throws DataValidateException, TBNoNotFindException, PartNotFindException, ServiceExecuteException {
        String tbNo = TradeServices.TAppTranOC.append.callLocal(this, dataIn)
                .getHeadOutElseThrow().getString("TBNo_");
        dataIn.head().setValue("TBNo_", tbNo);
        this.appendToOC(dataIn);
    }

    /**
     * Saves the content and then sets status 1. isOkElseThrow turns a failure of either call into
     * an exception.
     */
    private void appendToOC(DataSet dataIn) throws DataValidateException, TBNoNotFindException, PartNotFindException, ServiceExecuteException {
        TradeServices.TAppTranOC.modify.callLocal(this, dataIn).isOkElseThrow();
        TradeServices.TAppTranOC.updateStatus1.callLocal(this, dataIn).isOkElseThrow();
    }

    /**
     * Builds export rows for the orders named in dataIn. It returns every line of those orders in
     * the current corp, together with the header's supplier, date and address fields and a
     * SupName_ from the supplier cache. Sorting by ProxySupCode_ first keeps the lines of each
     * supplier together. An empty dataIn stops with the error.
     */
    public DataSet getExportData(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("调用错误，网单单号不允许为空"), dataIn.eof());
        List<Object> list = new ArrayList<>();
        dataIn.forEach(row -> list.add(row.getString("TBNo_")));

        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.*,h.ProxySupCode_,h.TBDate_,h.Address_,h.Contact_,h.Mobile_ from %s b ", "TranOCB");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranOCH");
        query.addWhere().eq("b.CorpNo_", this.getCorpNo()).in("b.TBNo_", list).build();
        query.add("order by h.ProxySupCode_,h.TBDate_,h.TBNo_");
        query.openReadonly();

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (query.fetch()) {
            query.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, query.getString("ProxySupCode_")));
        }
        // The returned set carries state 1 and is marked with disableStorage.
        return query.setState(1).disableStorage();
    }

    /**
     * Switches every order listed in dataIn to headquarters shipping inside one transaction. A
     * failed check on any order throws before tx.commit, so none of the run's database changes are
     * committed. For each order it edits and saves the header, settles the TradeMall rows and
     * appends a permanent history entry.
     */
    public boolean changeToHQ() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");

                TranOCStore store = SpringBean.get(TranOCStore.class);
                store.setSession(this.getSession());
                store.open(tbNo);

                // 修改发货单
                MysqlQuery cdsTranH = store.getQuery(0);
                // Validates and edits the header. It throws before any edit when the order is
                // missing, is already at headquarters or is already received.
                updateTranOCH(cdsTranH, tbNo);
                cdsTranH.save();

                // 修改官网订单
                MysqlQuery cdsTMall = new MysqlQuery(this);
                updateTradeMall(cdsTMall, tbNo);

                // 记录日志
                String tmpStr = String.format(Lang.as("%s 将网单 %s 改为总部发货"), this.getUserCode(), tbNo);
                HistoryLevel.Forever.append(this, tmpStr);
            }
            tx.commit();
            return true;
        }
    }

    /**
     * The order must exist, must not have DeliverType_ 0 and must not have Receiving_ 2. On
     * success it clears shipping data, proxy codes and attached images, sets ProxyCorpNo_ to the
     * own corp and posts the row. The caller saves it.
     */
    private void updateTranOCH(MysqlQuery cdsTranH, String tbNo) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("网上订单号不存在，请确认"), cdsTranH.eof());

        int deliverType = cdsTranH.getInt("DeliverType_");
        DataValidateException.stopRun(Lang.as("订单已是总部发货，不允许重复变更发货类型"), deliverType == 0);

        int receiving = cdsTranH.getInt("Receiving_");
        DataValidateException.stopRun(Lang.as("订单已是收货状态，不允许变更为总部发货"), receiving == 2);
        cdsTranH.edit();
        cdsTranH.setValue("DeliverType_", 0);
        cdsTranH.setValue("Receiving_", 0);
        cdsTranH.setValue("Logistics_", null);
        cdsTranH.setValue("FastMail_", null);

        // 如果是确认状态改为待处理
        if (cdsTranH.getInt("Status_") == 1) {
            // A header at Status_ 1 goes back to 0 with Final_ cleared, and a repeal log entry is
            // written. Any other status is kept.
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            TranOCLogTool logTool = new TranOCLogTool(this.getCorpNo(), this.getCorpNo(), tbNo, TranOCLevels.sup_repeal);
            logTool.setLog(Lang.as("网单 %s 已确认撤单"), tbNo);
            logTool.setAppUser(this.getUserCode());
            logTool.save(this);
        }

        cdsTranH.setValue("ProxySupCode_", null);
        cdsTranH.setValue("ProxyCusCode_", null);
        cdsTranH.setValue("ProxyCorpNo_", this.getCorpNo());
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());

        // 删除mongo中的图片
        String json = cdsTranH.getString("ImageUrl_");
        // ImageUrl_ holds a JSON data set. Each of its Url_ values is removed from MongoOSS before
        // ImageNum_ and ImageUrl_ are reset.
        DataSet dataImage = new DataSet();
        dataImage.setJson(json);
        while (dataImage.fetch()) {
            String url = dataImage.getString("Url_");
            MongoOSS.delete(url);
        }
        cdsTranH.setValue("ImageNum_", 0);
        cdsTranH.setValue("ImageUrl_", null);
        cdsTranH.post();
    }

    /**
     * Closes every TradeMall row in which this corp supplies tbNo. Rows at status 1 or 2 first
     * send a message to the first user of the buying corp. Every row is then written with status
     * 3, and one delivery log entry is saved per row. When there are no rows, nothing happens.
     */
    private void updateTradeMall(MysqlQuery cdsMall, String tbNo) throws DataException {
        cdsMall.add("select * from %s ", new Object[]{"TradeMall"});
        cdsMall.addWhere().eq("SupCorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsMall.open();

        if (cdsMall.eof()) return;

        cdsMall.first();
        while (cdsMall.fetch()) {
            // 如果是待处理或已确认，则发消息给下游，提示改为总部发货
            int status = cdsMall.getInt("Status_");
            // Only status 1 or 2 sends a message. Rows at 0 or 3 get no message but are still
            // written with status 3 below.
            if (status > 0 && status < 3) {
                MessageQueue queue = new MessageQueue();
                String corpNo = cdsMall.getString("CorpNo_");
                queue.setCorpNo(corpNo);
                String userCode = UserTool.getFirstUserCode(this, corpNo);
                queue.setUserCode(userCode);
                queue.setSubject(Lang.as("网单 %s 已转为总部发货"), tbNo);
                queue.append(Lang.as("订单编号：%s "), tbNo);
                queue.append("<br />");
                // The link targets FrmTradeMall.modify and carries the order number and this corp
                // as supCorpNo.
                UrlRecord url = new UrlRecord();
                url.setName(Lang.as("点击查看"));
                url.setSite("FrmTradeMall.modify");
                url.putParam("tbNo", tbNo);
                url.putParam("supCorpNo", this.getCorpNo());
                queue.append(String.format("%s：<a href='%s'>%s</a> ", Lang.as("订单明细"), url.getUrl(), url.getName()));
                queue.send(this); // 给下游发消息
            }

            // 直接改为出货，不提示了
            cdsMall.edit();
            cdsMall.setValue("Status_", 3);
            cdsMall.setValue("UpdateUser_", this.getUserCode());
            cdsMall.setValue("UpdateDate_", new Datetime());
            cdsMall.post();

            // 给下游写日志
            TranOCLogTool logTool = new TranOCLogTool(this.getCorpNo(), this.getCorpNo(), tbNo, TranOCLevels.sup_delivery);
            String corpName = ourInfoList.getShortName(this.getCorpNo());
            logTool.setLog(Lang.as("网单 %s 改为总部 %s(%s)发货了"), tbNo, corpName, this.getCorpNo());
            logTool.setAppUser(this.getUserCode());
            logTool.save(this);
        }
    }

    /**
     * Records the shipment of an order. The order number, logistics company and tracking number
     * are all required. The header gets Receiving_ 1 and both shipping values. TradeMall rows go
     * to status 3 unless DeliverType_ is 2. DeliverType_ 1 first runs the TranOC_toAB conversion,
     * DeliverType_ 2 fills line margins and confirms through the Qimen service, and 0 does
     * neither.
     */
    public boolean delivery() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String tbNo = headIn.getString("TBNo_");
            DataValidateException.stopRun(Lang.as("调用错误，网单单号不允许为空"), "".equals(tbNo));
            String logistics = headIn.getString("Logistics_");
            DataValidateException.stopRun(Lang.as("物流公司不允许为空"), "".equals(logistics));
            String fastMail = headIn.getString("FastMail_");
            DataValidateException.stopRun(Lang.as("快递单号不允许为空"), "".equals(fastMail));

            TranOCStore store = SpringBean.get(TranOCStore.class);
            store.setSession(this.getSession());
            store.open(tbNo);

            MysqlQuery cdsTranH = store.getQuery(0);
            int deliverType = cdsTranH.getInt("DeliverType_");
            switch (deliverType) {
                case 1:
                    String proxySupCode = cdsTranH.getString("ProxySupCode_");
                    DataValidateException.stopRun(Lang.as("供应商代发，发货单位不允许为空"), "".equals(proxySupCode));

                    this.appendToAB(tbNo);
                    break;
                case 2:
                    String proxyCusCode = cdsTranH.getString("ProxyCusCode_");
                    DataValidateException.stopRun(Lang.as("店家代发，发货单位不允许为空"), "".equals(proxyCusCode));

                    // 补充分销毛利率
                    double margin = TranOCUserProfit.getProfitMargin(this, this.getCorpNo());
                    // 默认供方帐套的ListUP_=国内分销价格
                    String upField = "ListUP_";
                    // 如果客户是分销商，则判断代发客户是分销商A＼B＼C，修改升级upField中的价格字段名称
                    if (!"".equals(cdsTranH.getString("ProxyCusCode_"))) {
                        // The column name is the enum name of the customer's OutUPLevel_, fetched
                        // remotely. It is later read from cdsTranB, so it has to match one of the
                        // selected columns InUP_, OutUP_, OutUP2_ or ListUP_.
                        upField = this.getUPFieldByCusCode(cdsTranH.getString("ProxyCusCode_"), this.getCorpNo());
                    }
                    // Every line gets the same margin from TranOCUserProfit and the price column
                    // chosen above.
                    MysqlQuery cdsTranB = new MysqlQuery(this);
                    cdsTranB.add("select b.*,pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_,pi.ReadmeUrl_ from %s b ", "TranOCB");
                    cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
                    cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
                    cdsTranB.open();
                    cdsTranB.first();
                    while(cdsTranB.fetch()) {
                        // 协议价格
                        double goodUP = cdsTranB.getDouble(upField);
                        // 标准售价
                        double oriUP = cdsTranB.getDouble("OriUP_");
                        boolean isFree = cdsTranB.getBoolean("IsFree_");
                        double oriAmount = 0D;
                        // Free lines keep MarginAmount_ 0. For example, OriUP_ 100, agreed price
                        // 80, margin 0.3 and Num_ 2 give ((100 - 80) * 0.3 + 80) * 2 = 172.
                        if (!isFree) {
                            // 毛利金额=((标准售价-协议价格)*返点点数+协议价格)*数量
                            oriAmount = ((oriUP - goodUP) * margin + goodUP) * cdsTranB.getDouble("Num_");
                        }
                        cdsTranB.edit();
                        cdsTranB.setValue("GoodUP_", goodUP);
                        cdsTranB.setValue("Margin_", margin);
                        cdsTranB.setValue("MarginAmount_", oriAmount);
                        cdsTranB.post();
                    }

                    DataRow qmHeadIn = new DataRow();
                    qmHeadIn.setValue("tbNo", tbNo);
                    qmHeadIn.setValue("logisticsName", logistics);
                    qmHeadIn.setValue("fastMail", fastMail);
                    // A failed Qimen confirmation throws, so the header and TradeMall updates
                    // below are never reached and nothing is committed.
                    MallServices.SvrQimenDeliveryConfirm.execute.callLocal(this, qmHeadIn).isOkElseThrow();
                    break;
            }

            cdsTranH.edit();
            cdsTranH.setValue("Receiving_", 1);
            cdsTranH.setValue("Logistics_", logistics);
            cdsTranH.setValue("FastMail_", fastMail);
            cdsTranH.post();

            // Orders with DeliverType_ 2 leave TradeMall alone here. Receipt later requires such
            // an order to have a TradeMall row at status 2.
            if (deliverType != 2) {
                // 改为已发货
                MysqlQuery cdsTMall = new MysqlQuery(this);
                cdsTMall.add("select * from %s", "TradeMall");
                cdsTMall.addWhere().eq("SupCorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
                cdsTMall.open();
                while (cdsTMall.fetch()) {
                    cdsTMall.edit();
                    cdsTMall.setValue("Status_", 3);
                    cdsTMall.post();
                }
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Confirms receipt. Receiving_ becomes 2 and the store is saved, then the downstream document
     * for the delivery type is created, then a receipt log entry is written for the header's
     * ProxyCorpNo_. Everything runs in one transaction, so a failed check after the save throws
     * before tx.commit.
     */
    public boolean receipt() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String tbNo = headIn.getString("TBNo_");
            DataValidateException.stopRun(Lang.as("调用错误，网单单号不允许为空"), "".equals(tbNo));

            TranOCStore store = SpringBean.get(TranOCStore.class);
            store.setSession(this.getSession());
            store.open(tbNo);

            // 更新状态
            MysqlQuery cdsTranH = store.getQuery(0);
            cdsTranH.edit();
            cdsTranH.setValue("Receiving_", 2);
            cdsTranH.post();
            store.save();

            int deliverType = cdsTranH.getInt("DeliverType_");
            boolean isBE = cdsTranH.getBoolean("IsBE_");
            // DeliverType_ 0 creates a BE document for IsBE_ orders and a BC document otherwise, 1
            // always creates BC, and 2 creates RB. Any other type creates nothing but still writes
            // the log.
            switch (deliverType) {
                case 0:
                    if (isBE) {
                        appendToBE(tbNo);
                    } else {
                        appendToBC(tbNo);
                    }
                    break;
                case 1:
                    appendToBC(tbNo);
                    break;
                case 2:
                    // 检测下游是否已发货
                    MysqlQuery cdsTmall = new MysqlQuery(this);
                    cdsTmall.add("select * from %s tm", new Object[]{"TradeMall"});
                    cdsTmall.add("left join %s oh on oh.CorpNo_='%s' and tm.SupCorpNo_=oh.CorpNo_ and tm.TBNo_=oh.TBNo_",
                            new Object[]{"TranOCH", this.getCorpNo()});
                    cdsTmall.addWhere().eq("tm.SupCorpNo_", this.getCorpNo()).eq("tm.TBNo_", tbNo).build();
                    // Requires a TradeMall row at status 2 whose buying corp is the order's
                    // ProxyCorpNo_. Without one, the receipt stops and asks the user to have the
                    // downstream party ship first.
                    cdsTmall.add("and oh.ProxyCorpNo_=tm.CorpNo_ and tm.Status_=2");
                    cdsTmall.open();
                    DataValidateException.stopRun(Lang.as("下游还没有发货，请先联系下游发货后再确认收货！"), cdsTmall.eof());
                    appendToRB(tbNo);
                    break;
            }

            String proxyCorpNo = cdsTranH.getString("ProxyCorpNo_");
            TranOCLogTool logTool = new TranOCLogTool(this.getCorpNo(), proxyCorpNo, tbNo, TranOCLevels.all_receipt);
            logTool.setLog(Lang.as("网单 %s 已确认收货"), tbNo);
            logTool.setAppUser(this.getUserCode());
            logTool.save(this);
            tx.commit();
            return true;
        }
    }

    /**
     * Resets an order to pending: it clears Final_, proxies, shipping and receiving data, and
     * stamps the editing user and time. It then writes status 3 to every TradeMall row this corp
     * supplies for the order and logs the repeal. The store is opened before the transaction
     * begins.
     */
    public boolean repeal() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("调用错误，网单单号不允许为空"), "".equals(tbNo));

        TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());
        store.open(tbNo);

        MysqlQuery cdsTranH = store.getQuery(0);
        try (Transaction tx = new Transaction(this)) {
            cdsTranH.edit();
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            // IsBE_ is forced to true, so search shows the repealed order under the retail type in
            // TBType_.
            cdsTranH.setValue("IsBE_", true);
            cdsTranH.setValue("Receiving_", 0);
            cdsTranH.setValue("ProxyCusCode_", null);
            cdsTranH.setValue("ProxySupCode_", null);
            cdsTranH.setValue("ProxyCorpNo_", null);
            cdsTranH.setValue("Logistics_", null);
            cdsTranH.setValue("FastMail_", null);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            cdsTranH.save();

            MysqlQuery cdsTMall = new MysqlQuery(this);
            cdsTMall.add("select * from %s", "TradeMall");
            cdsTMall.addWhere().eq("SupCorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTMall.open();
            while (cdsTMall.fetch()) {
                // 改为已出货
                cdsTMall.edit();
                cdsTMall.setValue("Status_", 3);
                cdsTMall.setValue("UpdateUser_", this.getUserCode());
                cdsTMall.setValue("UpdateDate_", new Datetime());
                cdsTMall.post();
            }

            TranOCLogTool logTool = new TranOCLogTool(this.getCorpNo(), this.getCorpNo(), tbNo, TranOCLevels.sup_repeal);
            logTool.setLog(Lang.as("网单 %s 已确认撤单"), tbNo);
            logTool.setAppUser(this.getUserCode());
            logTool.save(this);
            tx.commit();
            return true;
        }
    }

    /**
     * Marks an order as returned with Receiving_ 3 and the required Reason_. It copies the reason
     * into Remark_ of the matching TradeMall rows, sets them to status 3 and logs the return. When
     * the order was at Receiving_ 2, documents are voided first, before the transaction starts.
     * That happens for DeliverType_ 0 only when TossSal_ is set and for DeliverType_ 2 only when
     * TossAcc_ is set. DeliverType_ 1 has nothing voided.
     */
    public boolean returns() throws DataException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("调用错误，网单单号不允许为空"), "".equals(tbNo));

        TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());
        store.open(tbNo);

        MysqlQuery cdsTranH = store.getQuery(0);
        int deliverType = cdsTranH.getInt("DeliverType_");
        int receiving = cdsTranH.getInt("Receiving_");
        String reason = headIn.getString("Reason_");
        DataValidateException.stopRun(Lang.as("退货原因不允许为空"), "".equals(reason));
        if (receiving == 2) {
            // 作废已生成的相关单据
            switch (deliverType) {
                case 0:
                    boolean isBE = cdsTranH.getBoolean("IsBE_");
                    boolean tossSal = cdsTranH.getBoolean("TossSal_");
                    if (tossSal) {
                        // Picks BE or BC by IsBE_, the same test receipt uses to choose which
                        // document to create.
                        if (isBE) {
                            modifyBE(tbNo);
                        } else {
                            modifyBC(tbNo);
                        }
                    }
                    break;
                case 2:
                    boolean tossAcc = cdsTranH.getBoolean("TossAcc_");
                    if (tossAcc)
                        modifyRB(tbNo);
                    break;
            }
        }

        try (Transaction tx = new Transaction(this)) {
            cdsTranH.edit();
            cdsTranH.setValue("Receiving_", 3);
            cdsTranH.setValue("Reason_", reason);
            cdsTranH.post();
            store.save();

            // 有供应商参与的，都要把状态修改为已出货
            MysqlQuery cdsTMall = new MysqlQuery(this);
            cdsTMall.add("select * from %s", "TradeMall");
            cdsTMall.addWhere().eq("SupCorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTMall.open();
            while (cdsTMall.fetch()) {
                cdsTMall.edit();
                cdsTMall.setValue("Status_", 3);
                cdsTMall.setValue("Remark_", reason);
                cdsTMall.post();
            }

            TranOCLogTool logTool = new TranOCLogTool(this.getCorpNo(), this.getCorpNo(), tbNo, TranOCLevels.sup_returns);
            logTool.setLog(Lang.as("网单 %s 已确认退货"), tbNo);
            logTool.setAppUser(this.getUserCode());
            logTool.save(this);
            tx.commit();
            return true;
        }
    }

    /**
     * Reads the customer from the given corp by a remote call and returns the enum name of its
     * OutUPLevel_. A failed call throws WorkingException naming the corp.
     */
    private String getUPFieldByCusCode(String cusCode, String supCorpNo) throws WorkingException {
        ServiceSign svr = CrmServices.TAppCusInfo.DownloadSingle.callRemote(new RemoteToken(this, supCorpNo), DataRow.of("Code_", cusCode));
        if (svr.isFail()) {
            throw new WorkingException(String.format(Lang.as("%s 帐套信息不存在"), supCorpNo));
        }
        return svr.dataOut().head().asEntity(CusInfoEntity.class).getOutUPLevel_().name();
    }

    /**
     * Voids the APDeptH document whose ManageNo_ is the order number, using the first matching
     * row. An effective document is first set back to not effective, then the document is set to
     * voided. Either step throws when it fails.
     */
    private void modifyRB(String tbNo) throws DataException {
        MysqlQuery tranRB = new MysqlQuery(this);
        tranRB.add("select * from %s", "APDeptH");
        tranRB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ManageNo_", tbNo).build();
        tranRB.open();

        TBStatusEnum status = tranRB.getEnum("Status_", TBStatusEnum.class);
        if (status == TBStatusEnum.已生效) {
            FinanceServices.TAppTranFY.update_status.callLocal(this, DataRow.of(
                            "TBNo_", tranRB.getString("TBNo_"),
                            "Status_", TBStatusEnum.未生效))
                    .isOkElseThrow();
        }

        FinanceServices.TAppTranFY.update_status.callLocal(this, DataRow.of(
                        "TBNo_", tranRB.getString("TBNo_"),
                        "Status_", TBStatusEnum.已作废))
                .isOkElseThrow();
    }

    /**
     * Applies the same two steps to the TranB2H document through the BE services: Status_ 1 is
     * first moved to 0, then the document is moved to 3.
     */
    private void modifyBE(String tbNo) throws DataException {
        MysqlQuery tranBE = new MysqlQuery(this);
        tranBE.add("select * from %s", "TranB2H");
        tranBE.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ManageNo_", tbNo).build();
        tranBE.open();

        int status = tranBE.getInt("Status_");
        if (status == 1) {
            TradeServices.TAppTranBE.update_status_0.callLocal(this, DataRow.of(
                    "TBNo_", tranBE.getString("TBNo_")
            )).isOkElseThrow();
        }

        TradeServices.TAppTranBE.update_status_3.callLocal(this, DataRow.of(
                "TBNo_", tranBE.getString("TBNo_")
        )).isOkElseThrow();
    }

    /**
     * Does the same as modifyBE for the TranB1H document, through the BC services.
     */
    private void modifyBC(String tbNo) throws DataException {
        MysqlQuery tranBC = new MysqlQuery(this);
        tranBC.add("select * from %s", "TranB1H");
        tranBC.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ManageNo_", tbNo).build();
        tranBC.open();

        int status = tranBC.getInt("Status_");
        if (status == 1) {
            TradeServices.TAppTranBC.updateStatus0.callLocal(this, DataRow.of(
                    "TBNo_", tranBC.getString("TBNo_")
            )).isOkElseThrow();
        }

        TradeServices.TAppTranBC.updateStatus3.callLocal(this, DataRow.of(
                "TBNo_", tranBC.getString("TBNo_")
        )).isOkElseThrow();
    }

    /**
     * Removes one attached image, chosen by It_, from an order header. It deletes the file from
     * MongoOSS, drops the row, writes a one-year history entry and stores the renumbered list. For
     * example, images It_ 1, 2 and 3 minus 2 leave two rows renumbered 1 and 2, with ImageNum_ 2.
     * An It_ not in the list returns fail and changes nothing.
     */
    public boolean delete() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("调用错误，订单单号不允许为空"), "".equals(tbNo));
        String it = headIn.getString("It_");
        DataValidateException.stopRun(Lang.as("调用错误，图片编号不允许为空"), "".equals(it));

        // 在TranOCH主表上删除图片id
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s ", new Object[]{"TranOCH"});
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();

        String json = cdsTranH.getString("ImageUrl_");
        DataSet dataImage = new DataSet();
        dataImage.setJson(json);

        if (dataImage.locate("It_", it)) {
            String url = dataImage.getString("Url_");
            MongoOSS.delete(url);

            cdsTranH.edit();
            dataImage.delete();
            String tempStr = String.format(Lang.as("%s 删除发货附件【%s】"), this.getUserCode(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);
            dataImage.first();
            while (dataImage.fetch()) {
                // Renumbers by record position, so It_ stays 1..n without gaps after a removal.
                dataImage.setValue("It_", dataImage.recNo());
            }
            cdsTranH.setValue("ImageNum_", dataImage.size());
            cdsTranH.setValue("ImageUrl_", dataImage.toString());
            cdsTranH.post();
        } else {
            return this.fail(Lang.as("删除失败，找不到图片记录"));
        }
        return true;
    }

    /**
     * Fills dataOut for printing. The head gets the order header plus the corp name and the report
     * head and foot remarks. The rows are the order lines joined with ReadmeUrl_, so lines whose
     * part has no PartInfo row are left out. Names are added for creator, last editor, salesperson
     * and the current user as printer.
     */
    public boolean exportPdf() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("调用错误，网单单号不允许为空"), "".equals(tbNo));

        // 主档
        TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());
        store.open(tbNo);
        MysqlQuery cdsTranH = store.getQuery(0);
        DataSet dataOut = this.dataOut();
        DataRow record = dataOut.head();
        record.copyValues(cdsTranH.current());

        // 读取相关参数设置
        ReportOptions app = new ReportOptions(this);
        record.setValue("CorpName_", app.getCorpName());
        record.setValue("HeadRemark", app.getReportTranBCHead());
        record.setValue("FootRemark", app.getReportTranBCFoot());

        // 子档
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.*,pi.ReadmeUrl_ from %s b", new Object[]{"TranOCB"});
        cdsTranB.add("inner join %s pi", new Object[]{"PartInfo"});
        cdsTranB.add("on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_");
        cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
        cdsTranB.open();
        dataOut.appendDataSet(cdsTranB);
        //拼接制单人、修改人、业务员
        String appUser = cdsTranH.getString("AppUser_");
        record.setValue("AppName_", userList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        record.setValue("UpdateName_", userList.getName(updateUser));
        String salesCode = cdsTranH.getString("SalesCode_");
        record.setValue("SalesName_", userList.getName(salesCode));
        // 设置打印人
        record.setValue("PrintUser_", userList.getName(this.getUserCode()));
        return true;
    }

    /**
     * Runs the converter for one order number and passes its rows, state and message on through
     * this service's dataOut. The caller therefore sees the conversion's result in its own output.
     */
    private void appendToAB(String tbNo) throws DataException {
        TranOC_toAB objAB = new TranOC_toAB(this);
        DataSet dataIn = new DataSet();
        DataRow headIn = dataIn.head();
        headIn.setValue("TBNo_", tbNo);
        DataSet result = objAB.execute(dataIn);

        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(result, true);
        dataOut.setState(result.state()).setMessage(result.message());
    }

    /**
     * Follows the same pattern as appendToAB, using TranOC_toBC.
     */
    private void appendToBC(String tbNo) throws DataException {
        TranOC_toBC objBC = new TranOC_toBC(this);
        DataSet dataIn = new DataSet();
        DataRow headIn = dataIn.head();
        headIn.setValue("TBNo_", tbNo);
        DataSet result = objBC.execute(dataIn);

        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(result, true);
        dataOut.setState(result.state()).setMessage(result.message());
    }

    /**
     * Follows the same pattern as appendToAB, using TranOC_toBE.
     */
    private void appendToBE(String tbNo) throws CusNotFindException, DataValidateException {
        TranOC_toBE objBE = new TranOC_toBE(this);
        DataSet dataIn = new DataSet();
        DataRow headIn = dataIn.head();
        headIn.setValue("TBNo_", tbNo);
        DataSet result = objBE.execute(dataIn);

        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(result, true);
        dataOut.setState(result.state()).setMessage(result.message());
    }

    /**
     * Follows the same pattern as appendToAB, using TranOC_toRB.
     */
    private void appendToRB(String tbNo) throws DataException {
        TranOC_toRB objRB = new TranOC_toRB(this);
        DataSet dataIn = new DataSet();
        DataRow headIn = dataIn.head();
        headIn.setValue("TBNo_", tbNo);
        DataSet result = objRB.execute(dataIn);

        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(result, true);
        dataOut.setState(result.state()).setMessage(result.message());
    }

    //此接口用于前端请求代发区域客户信息。
    public boolean proxyArea() throws DataValidateException {
        // Reads the order number from the lowercase key tbNo. Only IsBE_ orders return rows:
        // matching customers for levels -1, 0, 1 and 2, appended in that order. Each row gets the
        // corp's margin and a RouterName_ made of the level followed by its TradeZoneEnum route
        // name, for example "1" plus the name mapped to "1". Other orders return no rows.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("tbNo");
        TranOCStore store = SpringBean.get(TranOCStore.class);
        store.setSession(this.getSession());
        store.open(tbNo);
        MysqlQuery cdsTranH = store.getQuery(0);
        boolean isBE = cdsTranH.getBoolean("IsBE_");
        if (isBE) {
            String[] levels = "-1,0,1,2".split(",");
            DataSet dataOut = this.dataOut();
            double margin = TranOCUserProfit.getProfitMargin(this, this.getCorpNo());
            for (String level : levels) {
                DataSet cdsTmp = filterCusArea(level, cdsTranH);
                while (cdsTmp.fetch()) {
                    dataOut.append();
                    dataOut.copyRecord(cdsTmp.current());
                    dataOut.setValue("Margin_", margin);
                    dataOut.setValue("RouterName_", level + TradeZoneEnum.routerList.get(level));
                }
            }
        }
        return true;
    }

    //按区域级别筛选代发区域客户
    private DataSet filterCusArea(String areaLevel, MysqlQuery cdsTranH) {
        // Levels 2, 1, 0 and -1 require the order's first one, two, three or four area names to
        // match. Levels above 0 also require AreaLevel_ to equal the level. Only enabled customers
        // with a non-empty VineCorp_ qualify. Levels 0 and -1 do not restrict AreaLevel_, so one
        // customer can appear under more than one level.
        String area1 = safeArea(cdsTranH.getString("Area1_"));
        String area2 = safeArea(cdsTranH.getString("Area2_"));
        String area3 = safeArea(cdsTranH.getString("Area3_"));
        String area4 = safeArea(cdsTranH.getString("Area4_"));
        MysqlQuery dsArea = new MysqlQuery(this);
        dsArea.add("select VineCorp_,Code_,ShortName_,Mobile_,AreaLevel_,");
        dsArea.add("Area1_,Area2_,Area3_,Area4_,Area5_,Address_,AppDate_");
        dsArea.add("from %s", "cusinfo");
        dsArea.add("where CorpNo_='%s' and Disable_=false", this.getCorpNo());
        dsArea.add("and VineCorp_ is not null and VineCorp_<>''");
        if (Integer.parseInt(areaLevel) > 0) {
            dsArea.add("and AreaLevel_=%s", areaLevel);
        }
        switch (areaLevel) {
            case "2":
                dsArea.add("and Area1_='%s'", area1);
                break;
            case "1":
                dsArea.add("and Area1_='%s'", area1);
                dsArea.add("and Area2_='%s'", area2);
                break;
            case "0":
                dsArea.add("and Area1_='%s'", area1);
                dsArea.add("and Area2_='%s'", area2);
                dsArea.add("and Area3_='%s'", area3);
                break;
            case "-1":
                dsArea.add("and Area1_='%s'", area1);
                dsArea.add("and Area2_='%s'", area2);
                dsArea.add("and Area3_='%s'", area3);
                dsArea.add("and Area4_='%s'", area4);
                break;
        }

        dsArea.openReadonly();
        return dsArea;
    }

    /**
     * Maps null to an empty string and doubles backslashes and single quotes for the quoted
     * literals in filterCusArea; O'Neil becomes O''Neil.
     */
    private String safeArea(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns the order's log entries newest first, by AppDate_ and then UID_. Each entry carries
     * the short name, code and mobile of the customer whose VineCorp_ equals its CusCorpNo_. Stops
     * with an error both when TBNo_ is missing and when no entries exist.
     */
    public boolean getLogs() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("网单单号不允许为空"), !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsLog = new MysqlQuery(this);
        cdsLog.add("select l.*,c.ShortName_ as CusName_,c.Code_ as CusCode_,Mobile_ from %s l", new Object[]{"tranoclogs"});
        cdsLog.add("left join %s c on c.CorpNo_='%s' and c.VineCorp_=l.CusCorpNo_",
                new Object[]{"cusinfo", this.getCorpNo()});
        cdsLog.add("and c.CorpNo_=l.CorpNo_");
        cdsLog.addWhere().eq("l.CorpNo_", this.getCorpNo()).eq("l.TBNo_", tbNo).build();
        cdsLog.add("order by AppDate_ desc,UID_ desc");
        cdsLog.open();
        DataValidateException.stopRun(Lang.as("网单暂无操作日志"), cdsLog.eof());
        this.dataOut().appendDataSet(cdsLog);

        return true;
    }

    /**
     * Lists confirmed, received orders of this corp with DeliverType_ 2 whose TradeMall row is at
     * status 2, adding MarAmount_ and the proxy customer's name. IsPay_ selects the payment state,
     * and filterTranOC narrows the values 0 and 2 further.
     */
    public boolean searchAmount() {
        DataRow headIn = this.dataIn().head();
        int isPay = headIn.getInt("IsPay_");
        BuildQuery f = new BuildQuery(this);
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byField("h.ManageNo_", headIn.getString("ManageNo_").trim());
        }
        if (headIn.hasValue("ProxyCusCode_")) {
            f.byField("h.ProxyCusCode_", headIn.getString("ProxyCusCode_"));
        }
        if (headIn.hasValue("ShopName_")) {
            f.byField("ShopName_", headIn.getString("ShopName_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        String area1 = headIn.getString("Area1_").trim();
        if (!"".equals(area1) && !Lang.as("请选择").equals(area1) && !Lang.as("(无)").equals(area1)) {
            f.byField("Area1_", headIn.getString("Area1_"));
        }
        // Values above -2 filter on h.IsPay_: 1 keeps paid orders, and any other value, such as 0
        // or 2, keeps unpaid ones. -2 or lower adds no payment filter.
        if (headIn.getInt("IsPay_") > -2) {
            f.byField("h.IsPay_", isPay == 1);
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        f.byField("tm.Status_", 2);
        f.byField("h.Receiving_", 2);
        f.byField("h.DeliverType_", 2);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Status_", 1);
        f.add("select h.*,tm.MarAmount_ from %s h", new Object[]{"TranOCH"});
        f.add("right join %s tm on h.CorpNo_=tm.SupCorpNo_ and h.TBNo_=tm.TBNo_", "TradeMall");
        f.setOrderText("order by h.TBDate_,h.TBNo_");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = this.dataOut();

        filterTranOC(isPay, cdsTmp, dataOut);

        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            String proxyCusCode = dataOut.getString("ProxyCusCode_");
            dataOut.setValue("ProxyName_", cusList.getOrDefault(CusInfoEntity::getShortName_, proxyCusCode));
        }
        return true;
    }

    /**
     * cdsAR collects the order numbers of RB documents that are referenced by receipt lines in
     * receipts that are not yet effective. isPay 0 keeps the orders missing from that set, isPay 2
     * keeps the orders in it, and any other value copies every row. With orders A and B where only
     * A is referenced, 0 gives B and 2 gives A. An empty set gives all orders for 0 and none for
     * 2.
     */
    private void filterTranOC(int isPay, MysqlQuery cdsTmp, DataSet dataOut) {
        if (isPay == 0 || isPay == 2) {
            MysqlQuery cdsAR = new MysqlQuery(this);
            cdsAR.add("select distinct rb.ManageNo_ from %s rb", new Object[]{"APDeptH"});
            cdsAR.add("inner join %s ab on rb.CorpNo_=ab.CorpNo_ and rb.TBNo_=ab.Subject_", new Object[]{"ARCashB"});
            cdsAR.add("inner join %s ah on ab.CorpNo_=ah.CorpNo_ and ab.TBNo_=ah.TBNo_", new Object[]{"ARCashH"});
            cdsAR.add("where rb.CorpNo_='%s' and rb.TB_='RB'", new Object[]{this.getCorpNo()});
            cdsAR.add("and ah.Status_=%s", new Object[]{TBStatusEnum.未生效.ordinal()});
            cdsAR.open();

            if (isPay == 0) {
                // 过滤出有应追单据，但没有生成收款单的网单
                if (cdsAR.eof()) {
                    dataOut.appendDataSet(cdsTmp);
                } else {
                    while (cdsTmp.fetch()) {
                        if (!cdsAR.locate("ManageNo_", cdsTmp.getString("TBNo_"))) {
                            dataOut.append();
                            // Copies only the fields that cdsTmp defines into the appended row.
                            dataOut.copyRecord(cdsTmp.current(), cdsTmp.fields());
                        }
                    }
                }
            } else {
                // 过滤出有应追单据，且已经生成收款单的网单
                if (!cdsAR.eof()) {
                    while (cdsTmp.fetch()) {
                        if (cdsAR.locate("ManageNo_", cdsTmp.getString("TBNo_"))) {
                            dataOut.append();
                            dataOut.copyRecord(cdsTmp.current(), cdsTmp.fields());
                        }
                    }
                }
            }
        } else {
            dataOut.appendDataSet(cdsTmp);
        }
    }

    //支持客户多张网单一起付款
    public boolean confirmPay() throws Exception {
        // Creates one receipt through TAppTranAR.save covering the effective RB documents of every
        // order in the comma-separated tbNos, and returns its TBNo_. An order already marked
        // IsPay_ stops the whole call before anything is saved. BankName_ falls back to the bank
        // code when no bank record matches.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String bankCode = headIn.getString("bankCode");
            String objCode = headIn.getString("cusCode");
            String objName = headIn.getString("cusCode_name");
            BankInfoEntity result = EntityQuery
                    .findOne(this, BankInfoEntity.class, bankCode)
                    .orElse(null);
            String bankName = result == null ? bankCode : result.getName_();

            DataSet ds = new DataSet();
            String[] tbNos = headIn.getString("tbNos").split(",");
            double sumAmount = 0;
            for (int i = 0; i < tbNos.length; i++) {
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select oc.UID_,oc.TBNo_ as tranOCNo,oc.IsPay_,rb.OriAmount_,rb.TBNo_ from %s oc", new Object[]{"TranOCH"});
                cdsTmp.add("inner join %s rb on oc.CorpNo_=rb.CorpNo_ and oc.TBNo_=rb.ManageNo_", new Object[]{"APDeptH"});
                cdsTmp.addWhere().eq("oc.CorpNo_", this.getCorpNo()).eq("oc.TBNo_", tbNos[i]).build();
                cdsTmp.add("and rb.Status_=%s and rb.TB_='RB'", new Object[]{TBStatusEnum.已生效.ordinal()});
                cdsTmp.open();

                while (cdsTmp.fetch()) {
                    DataValidateException
                            .stopRun(String.format(Lang.as("网单%s已经付款了！"), cdsTmp.getString("tranOCNo")),
                                    cdsTmp.getBoolean("IsPay_"));
                    // OriAmount_ is negated for each receipt line: RB amounts of -100 and -50 give
                    // lines of 100 and 50 and a total of 150. It_ is the order's position in
                    // tbNos, so several RB rows of one order share an It_.
                    double oriAmount = -cdsTmp.getDouble("OriAmount_");
                    ds.append();
                    ds.setValue("It_", i + 1);
                    ds.setValue("Amount_", oriAmount);
                    ds.setValue("Subject_", cdsTmp.getString("TBNo_"));
                    sumAmount += oriAmount;
                }
            }

            DataRow tranARIn = ds.head();
            tranARIn.setValue("IsBE_", false);
            tranARIn.setValue("ObjCode_", objCode);
            tranARIn.setValue("ObjName_", objName);
            tranARIn.setValue("BankName_", bankName);
            tranARIn.setValue("TBDate_", new Datetime().getDate());
            tranARIn.setValue("DueDate_", new Datetime().getDate());
            tranARIn.setValue("SalesCode_", this.getUserCode());
            tranARIn.setValue("Remark_", Lang.as("网单付款"));
            tranARIn.setValue("Subject_", Lang.as("网单付款"));
            tranARIn.setValue("Offset_", 1);
            tranARIn.setValue("Final_", 0);
            // Orders without an effective RB add no lines. If none match at all, the receipt is
            // still saved with a total of 0.
            tranARIn.setValue("OriAmount_", sumAmount);
            tranARIn.setValue("Amount_", sumAmount);
            tranARIn.setValue("Currency_", "CNY");
            tranARIn.setValue("ExRate_", 1);
            DataSet dataOut = FinanceServices.TAppTranAR.save.callLocal(this, ds).elseThrow();
            this.dataOut().head().setValue("TBNo_", dataOut.getString("TBNo_"));
            tx.commit();
            return true;
        }
    }
}
