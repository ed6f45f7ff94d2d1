/*
 * Serves the online order document: listing and searching orders, creating a head, editing and
 * deleting body lines, downloading a full order, and moving it between draft (Status_ 0),
 * confirmed (1) and voided (-1). It also binds an order's customer corp to a local customer or
 * member card, copies lines from one order to another, and queries confirmed purchase lines of a
 * linked supplier. Each public method reads its parameters from dataIn().head() and writes to
 * dataOut(). Most document work goes through a TranOEStore in a fixed order: setSession, then
 * open(tbNo), then getQuery(0) for the head and getQuery(1) for the body, then edits, then save.
 * The three status methods also write a history entry and a per-order log document in Mongo before
 * the final save.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.cus.forms.TFrmCusInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.OEDefaultBusiness;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.ApiLinkCard2;
import site.diteng.csp.api.CspServer;

/**
 * 在线订货单
 *
 */
@Component
@Scope("prototype")
public class TAppTranOE extends CustomService {
    /**
     * Used only by append, to log a DataException before turning it into a failed DataSet.
     */
    private static Logger log = LoggerFactory.getLogger(TAppTranOE.class);
    /**
     * Turns user codes into display names for AppName_, UpdateName_ and SalesName_ in every
     * listing that shows them.
     */
    @Autowired
    private UserList userList;
    /**
     * Its industry value decides in download whether consignment customer data is loaded;
     * updateStatus3 reads the same setting through SpringBean instead.
     */
    @Autowired
    private ServerConfig serverConfig;
    /**
     * Gives getBookInfo the corp record for a customer corp number; an empty result becomes
     * CorpNotFindException.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Builds one filtered query over order heads joined to the customer table, copies the rows
     * into dataOut, and then fills in display names row by row. It always returns true, also when
     * no row matches.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // 主表数据
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        // Status_ -2 is a sentinel for every status above -1, which leaves out voided orders; any
        // other value must match exactly.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") == -2)
                f.byParam("Status_>-1");
            else
                f.byField("h.Status_", headIn.getInt("Status_"));
        }
        // Process_ -1 works the same way: it matches every non-negative process value instead of
        // the literal -1.
        if (headIn.hasValue("Process_")) {
            if (headIn.getInt("Process_") == -1)
                f.byParam("h.Process_>-1");
            else
                f.byField("h.Process_", headIn.getInt("Process_"));
        }
        if (headIn.hasValue("AppUser_"))
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        // Only TBDate_From decides whether the date range applies; TBDate_To is read together with
        // it as the upper bound.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // Without MaxRecord_ the row count is left to BuildQuery's own limit.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // 设置检索子串参数
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"h.CusCode_", "h.AppUser_", "h.UpdateUser_", "h.ManageNo_", "h.Remark_"}, headIn.getString("SearchText_"));

        if (headIn.hasValue("CusCorpNo_"))
            f.byField("h.CusCorpNo_", headIn.getString("CusCorpNo_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        // A negative CusType_ means "all types", so no filter is added for it.
        if (headIn.hasValue("CusType_") && headIn.getInt("CusType_") > -1)
            f.byField("h.CusType_", headIn.getInt("CusType_"));
        if (headIn.hasValue("CardNo_"))
            f.byField("h.CardNo_", headIn.getString("CardNo_"));

        // 设置accredit权限
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));

        // The current corp is always a condition, so one corp never sees another corp's orders,
        // whatever filters the caller sends.
        f.byField("h.CorpNo_", getCorpNo());
        // The name columns AppName_, UpdateName_, CusName_ and CardName_ are not selected here;
        // they are added to dataOut after the query.
        f.add("select h.TBNo_,h.TBDate_,h.CusCode_,h.CusCorpNo_,h.CardNo_,h.CusType_,");
        f.add("h.TOriAmount_,h.ManageNo_,h.Remark_,h.Status_,h.Final_,h.Process_,h.ReceiveDate_,");
        f.add("h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_");
        // 关联客户表
        f.add("from %s h", "TranDEH");
        // The inner join keeps only orders whose CusCode_ has a matching customer row in the same
        // corp, which the SalesCode_ filter below relies on.
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        // Filters by the salesperson on the joined customer row, not on the order head.
        if (headIn.hasValue("SalesCode_"))
            f.byField("c.SalesCode_", headIn.getString("SalesCode_"));
        // 排序设置
        f.setOrderText("order by TBDate_");
        // Opening runs the SQL that BuildQuery assembled from the conditions, select text and
        // order text above.
        MysqlQuery cdsTmp = f.open();

        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(cdsTmp);

        // 判断当前用户是否为默认业务人员
        boolean defaultBusiness = getUserCode().equals(Application.getBean(OEDefaultBusiness.class).getValue(this));

        // 权限管控下，无客户的情况，只有默认业务才能查询到值
        if (!defaultBusiness) {
            // The current user's code was compared with the corp's OEDefaultBusiness setting; any
            // other user loses every row whose CusCode_ is the empty string.
            dataOut.first();
            while (dataOut.fetch()) {
                String cusCode = dataOut.getString("CusCode_");
                // Only an exactly empty customer code counts here; any non-empty code keeps the
                // row.
                if ("".equals(cusCode))
                    dataOut.delete();
            }
        }

        // The batch cache is created once and used for every row, so customer short names come
        // from it instead of one query per row.
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("AppName_", userList.getName(dataOut.getString("AppUser_")));
            dataOut.setValue("UpdateName_", userList.getName(dataOut.getString("UpdateUser_")));
            // The short name is looked up by the row's CusCode_ through getOrDefault on the cached
            // customer entities.
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));

            // 获取会员名称
            String vineCorp = dataOut.getString("CusCorpNo_");
            // A card name lookup runs only when the order carries a card number; it costs one
            // vipcard query per such row.
            String cardNo = dataOut.getString("CardNo_");
            if (!"".equals(cardNo))
                dataOut.setValue("CardName_", getCardName(vineCorp, cardNo));
        }
        // Empty results still return true, so callers tell "nothing found" from dataOut's size,
        // not from the result.
        return true;
    }

    // 获取会员卡的名称
    private String getCardName(String vineCorp, String cardNo) {
        // Finds the card name in vipcard by the current corp, the card code and the order's
        // customer corp as VineCorp_. At most one row is read.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", cardNo);
        f.byField("VineCorp_", vineCorp);
        f.add("select Name_ from %s", "vipcard");
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();

        // Returns the empty string when no card matches, so the caller always writes a String into
        // CardName_.
        if (cdsTmp.eof())
            return "";
        return cdsTmp.getString("Name_");
    }

    // 获取下一个单身项次
    private int nextIt(DataSet ds) {
        // The next item number is the largest It_ in the set plus one, so gaps are never reused.
        // Rows reading 0 or less do not change the result, because max starts at 0.
        int max = 0;
        for (DataRow row : ds)
            max = Math.max(max, row.getInt("It_"));
        // Example: items 1, 3 and 7 give 8; an empty set gives 1.
        return max + 1;
    }

    /**
     * @param handle 产生数据交互
     * @param headIn 网提数据
     * @return  前台提供数据
     */
    public DataSet append(IHandle handle, DataRow headIn) {
        // Takes the session of the given handle, so that getCorpNo() and the link-card lookup in
        // getCusType act for that caller.
        setSession(handle.getSession());

        // The customer code is read before the transaction starts and checked inside it, so an
        // empty code stops the run before any head is created.
        String cusCode = headIn.getString("CusCode_");

        try {
            // A fresh store bean is bound to the caller's session before any query is made through
            // it.
            TranOEStore store = SpringBean.get(TranOEStore.class);
            store.setSession(handle.getSession());

            String msg;
            // Everything up to tx.commit happens in one transaction; any exception leaves the
            // block before commit is reached.
            try (Transaction tx = new Transaction(handle)) {
                msg = Lang.as("客户代码不允许为空！");
                DataValidateException.stopRun(msg, "".equals(cusCode));

                // The store creates the new head row. It is edited, filled and posted here, and
                // written by store.save.
                MysqlQuery cdsTranH = store.createHead();
                cdsTranH.edit();
                cdsTranH.setValue("CusCode_", cusCode);

                // 设置客户类型
                String cusCorpNo = store.getCusCorpNo(cusCode);
                // The customer corp number comes from the store's lookup by customer code and is
                // used both on the head and for the link-card check.
                cdsTranH.setValue("CusCorpNo_", cusCorpNo);
                // The order type comes from the link card between this corp and the customer corp;
                // see getCusType for the mapping.
                int cusType = getCusType(handle, cusCorpNo);
                cdsTranH.setValue("CusType_", cusType);


                // post finishes the row edit; TBNo_ is read from the head only after store.save,
                // and is returned in dataOut's head.
                cdsTranH.post();
                store.save();
                // The caller receives the new order number in the TBNo_ field of the head.
                dataOut().head().setValue("TBNo_", cdsTranH.getString("TBNo_"));
                tx.commit();
            }
            // On success the service's own dataOut is returned; on a DataException a new DataSet
            // is returned that carries only the message.
            return dataOut().setOk();
        } catch (DataException e) {
            // Exceptions other than DataException are not caught here and reach the caller.
            log.error(e.getMessage(), e);
            return new DataSet().setMessage(e.getMessage());
        }
    }

    /**
     *  获取订货单类型
     */
    private int getCusType(IHandle handle, String cusCorpNo) throws DataValidateException {
        // 校验关联卡
        DataSet cdsTmp = CspServer.target(ApiLinkCard.class).getLinkCard(handle, DataRow.of(
                "SupCorpNo_", getCorpNo(),
                "CusCorpNo_", cusCorpNo));

        // A failed link-card call stops the run with that service's own message, instead of
        // treating the corp as having no card.
        DataValidateException.stopRun(cdsTmp.message(), cdsTmp.isFail());

        //  订货客户的类型  :
        //      0 普通客户
        //      1 会员客户
        //      2 游客
        if (cdsTmp.eof())
            return 2;

        // 查询客户发展级别：  1： 游客， 2 客户， 3 会员
        int cusType = cdsTmp.getInt("CusUPLevel_");
        // No link card gives 2 (visitor). Otherwise a level below 3 gives 0 (ordinary) and 3 or
        // above gives 1 (member). For example, level 2 maps to 0 and level 3 maps to 1.
        return cusType < 3 ? 0 : 1;
    }

    /**
     * Updates an existing order's head fields and merges the incoming rows into its body by item
     * number. Box-quantity errors are collected over all rows and raised together before anything
     * is saved.
     */
    public boolean modify() throws DataException {
        TranOEStore store = SpringBean.get(TranOEStore.class);
        store.setSession(getSession());

        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // The head must already be open before the status checks, because they read Status_ and
        // Final_ from it.
        store.open(tbNo);
        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = store.getQuery(1);

        // 判断草稿才能修改
        String msg;
        // A true isCsm lets the caller edit an order that is not a draft or is already final; both
        // checks below are skipped for it.
        boolean isCsm = headIn.getBoolean("isCsm");
        msg = Lang.as("只有在草稿单据才可以进行修改保存！");
        // Status_ 0 is draft; any other status blocks the edit unless isCsm is set.
        DataValidateException.stopRun(msg, cdsTranH.getInt("Status_") != 0 && !isCsm);
        msg = Lang.as("调用错误，不能保存已生效的数据！");
        DataValidateException.stopRun(msg, cdsTranH.getBoolean("Final_") && !isCsm);

        cdsTranH.edit();
        // The dates change only when supplied. Remark_ and ManageNo_ are always written from the
        // input, so leaving them out overwrites the stored values.
        if (headIn.hasValue("TBDate_"))
            cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
        if (headIn.hasValue("ReceiveDate_"))
            cdsTranH.setValue("ReceiveDate_", headIn.getFastDate("ReceiveDate_"));
        // UpdateUser_ and UpdateDate_ record the current user and time on every save.
        cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
        cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        DataSet dataIn = dataIn();

        // The 500-row limit counts the incoming rows and is checked before any body row is
        // touched.
        msg = Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！");
        DataValidateException.stopRun(msg, dataIn.size() > 500);

        dataIn.first();
        // msg is reused here as an accumulator for box-quantity errors and starts empty.
        msg = "";
        while (dataIn.fetch()) {
            // Incoming rows match existing lines by It_ only; an existing line keeps its
            // PartCode_, and only new lines take the part code from input.
            if (cdsTranB.locate("It_", dataIn.getInt("It_")))
                cdsTranB.edit();
            else {
                // A new line gets the corp, the order number, the part code and the next free item
                // number before its quantities are set.
                cdsTranB.append();
                // 帐套 / 单号 / 商品编码 / 项次
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                // nextIt scans the body after the append, so the new item number is one above the
                // largest one stored.
                cdsTranB.setValue("It_", nextIt(cdsTranB));
            }
            // A free line has SpareNum_ equal to Num_; a normal line has SpareNum_ 0.
            cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
            if (dataIn.getBoolean("IsFree_"))
                cdsTranB.setValue("SpareNum_", cdsTranB.getDouble("Num_"));
            else
                cdsTranB.setValue("SpareNum_", 0);
            cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
            cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
            cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
            double oriUP = cdsTranB.getDouble("OriUP_");
            double num = cdsTranB.getDouble("Num_");
            double spareNum = cdsTranB.getDouble("SpareNum_");
            // The amount charges only the non-free quantity: Num_ 10 and OriUP_ 3 give 30, while
            // the same line marked free gives 0.
            cdsTranB.setValue("OriAmount_", Utils.roundTo((num - spareNum) * oriUP, -2));

            // BoxSales_ is taken from the input on every row, and the box check below reads it
            // back from the line.
            cdsTranB.setValue("BoxSales_", dataIn.getBoolean("BoxSales_"));

            // 箱规销售
            if (cdsTranB.getBoolean("BoxSales_")) {
                String partCode = cdsTranB.getString("PartCode_");
                // Box sales need the part record for its box size; an unknown part code ends the
                // save with PartNotFindException.
                PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                        .orElseThrow(() -> new PartNotFindException(partCode));
                // Example: with BoxNum_ 12, Num_ 30 leaves 6 and adds a message, while Num_ 24
                // passes. Each message ends with a line-break tag, so several lines can be listed
                // in one error.
                if (num % item.getBoxNum_() != 0)
                    msg = msg + String.format(Lang.as("序 %s 商品已开启按单位包装量倍数销售，数量修改有误，必须为包装量 %s 的倍数！%s"), cdsTranB.getInt("It_"), item.getBoxNum_(), "<br/>");
            }

            // Every line touched by this save is marked not final again.
            cdsTranB.setValue("Final_", false);
            cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
            // EntrustCode_ changes only when the incoming row carries it; otherwise the stored
            // value stays.
            if (dataIn.current().hasValue("EntrustCode_"))
                cdsTranB.setValue("EntrustCode_", dataIn.getString("EntrustCode_"));
            cdsTranB.post();
        }

        // All collected box errors are raised at once, before store.save, so none of this call's
        // changes is saved when any row fails.
        DataValidateException.stopRun(msg, !Utils.isEmpty(msg));

        // Writes the edited head and every appended or edited body line through the store.
        store.save();
        return true;
    }

    /**
     * 1.删除单身
     */
    public boolean deleteBody() throws DataException {
        // Removes one body line, identified by It_, from an existing order and saves the order.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String msg = Lang.as("调用错误，传入的在线订货单号不允许为空！");
        // An empty order number stops the run before the store is opened.
        DataValidateException.stopRun(msg, "".equals(tbNo));

        TranOEStore store = SpringBean.get(TranOEStore.class);
        store.setSession(this.getSession());
        // 单据不存在则报错
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        String it = headIn.getString("It_");
        MysqlQuery cdsTranB = store.getQuery(1);
        cdsTranB.first();
        // If no line has the given It_, nothing is deleted, but the store is still saved and true
        // is returned.
        if (cdsTranB.locate("It_", it))
            cdsTranB.delete();

        // The store writes the deletion together with any other pending changes of the opened
        // order.
        store.save();
        return true;
    }

    /**
     * 在线订货单下载，返回单头与单身资料
     *
     */
    public boolean download() throws DataQueryException {
        // Returns the head and body of one order, with user, customer, card and consignment names
        // filled in, and a stock figure for each line.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        TranOEStore store = SpringBean.get(TranOEStore.class);
        store.setSession(this.getSession());
        // The store supplies the head; the body is read by a separate joined query below, because
        // it needs part columns.
        store.open(tbNo);
        MysqlQuery cdsTranH = store.getQuery(0);
        // A missing head stops with DataQueryException carrying the order number.
        if (cdsTranH.eof()) {
            throw new DataQueryException(Lang.as("找不到单据 %s"), tbNo);
        }

        // 查询商品信息
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.TBNo_", tbNo);
        // Body rows get the part's Desc_, Spec_, ReadmeUrl_ and Unit_; the inner join drops any
        // line whose part code has no PartInfo row.
        f.add("select b.*,pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_");
        f.add("from %s b", "TranDEB");
        f.add("inner join %s pi", "PartInfo");
        f.add("on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_");
        MysqlQuery cdsTranB = f.open();

        // 输出内容
        DataSet dataOut = this.dataOut();
        // Every head column is copied to dataOut's head, and each body row becomes one dataOut
        // row.
        dataOut.head().copyValues(cdsTranH.current());
        dataOut.appendDataSet(cdsTranB);

        // 查询操作人员名称
        String appUser = cdsTranH.getString("AppUser_");
        dataOut.head().setValue("AppName_", userList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut.head().setValue("UpdateName_", userList.getName(updateUser));

        // 获取客户名称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut.head().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));

        // 获取会员名称
        String cardNo = cdsTranH.getString("CardNo_");
        String vineCorp = cdsTranH.getString("CusCorpNo_");
        // Unlike search, the card lookup runs even when CardNo_ is empty; getCardName then returns
        // whatever the query finds, or the empty string.
        String cadName = getCardName(vineCorp, cardNo);
        dataOut.head().setValue("CardName_", cadName);

        // 获取是否为代销
        Map<String, DataRow> entrustMap = new LinkedHashMap<>();

        // Consignment customers are loaded only for the "csm" industry. They are keyed by code_,
        // so each line's lookup below is a map access.
        if ("csm".equals(serverConfig.getIndustry())) {
            DataSet entrust = CsmServices.SvrEntrustCus.list.callLocal(this).dataOut();
            entrust.forEach(item -> entrustMap.put(item.getString("code_"), item));
        }

        dataOut.first();
        while (dataOut.fetch()) {
            // 赠品
            dataOut.setValue("IsFree_", dataOut.getDouble("SpareNum_") > 0);
            // Stock is looked up per line for the current corp by part code, one call per line.
            dataOut.setValue("Stock_", GetStockTotal.getStockNum(this, this.getCorpNo(), dataOut.getString("PartCode_")));

            // 查询是否为代销
            String entrustCode = dataOut.getString("EntrustCode_");
            // Consignment fields are set only for a non-empty EntrustCode_ found in the map;
            // outside "csm" the map is empty, so they are never set.
            if (!Utils.isEmpty(entrustCode) && (!entrustMap.isEmpty() && entrustMap.containsKey(entrustCode))) {
                DataRow dataRow = entrustMap.get(entrustCode);
                dataOut.setValue("EntrustName_", dataRow.getString("short_name_"));
                dataOut.setValue("EntrustCorp_", dataRow.getString("net_corp_no_"));
                dataOut.setValue("GroupCode_", dataRow.getString("group_code_"));
            }

        }

        return true;
    }

    /**
     * 将在线订货单撤销为【草稿】功能
     */
    public boolean updateStatus0() throws DataException {
        // Puts a confirmed order back to draft, after checks on input, permission, downstream
        // documents and current status, and records the change.
        DataRow headIn = dataIn().head();
        TranOEStore store = SpringBean.get(TranOEStore.class);
        store.setSession(this.getSession());

        String tbNo = headIn.getString("TBNo_");
        String msg = String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.OE.title());
        DataValidateException.stopRun(msg, "".equals(tbNo));

        // 判断权限
        PassportRecord ps = new PassportRecord(this, "sell.order.wholesale");
        msg = Lang.as("您没有在线订货单撤销权限，不允许撤销！");
        // The cancel right of the "sell.order.wholesale" permission is required.
        DataValidateException.stopRun(msg, !ps.isCancel());


        // 撤销
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        // Once the order has a live sales order or supplier receipt (see isPush), it is refused
        // with fail instead of an exception.
        if (isPush(tbNo, store))
            return fail(Lang.as("此单已被供应商接收确认，不允许撤销！"));


        MysqlQuery cdsTranH = store.getQuery(0);
        msg = Lang.as("不可以重复撤销单据！");
        // An order that is already draft cannot be reverted again.
        DataValidateException.stopRun(msg, cdsTranH.getInt("Status_") == 0);

        // 更新
        cdsTranH.edit();
        // Draft means Status_ 0 and Final_ false; both are reset together.
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.post();
        tbNo = cdsTranH.getString("TBNo_");

        // The history text names the session user and the order number and is stored with
        // HistoryLevel.Year1.
        String tempStr = String.format(Lang.as("%s 撤销了生效状态的在线订货单 %s"), store.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(store, tempStr);

        // The per-order log lives in one Mongo document found by corpNo_ and tbNo_; its message_
        // child set holds one row per action.
        MongoQuery mongo = new MongoQuery(store);
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", cdsTranH.getString("CorpNo_"), tbNo);
        mongo.open();
        DataSet dataLog = new DataSet(); // 用于保存日志字段
        // With no document yet, a new one is created with its keys; otherwise the existing
        // messages are copied into dataLog so the new entry is added after them.
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", cdsTranH.getString("CorpNo_"));
            mongo.setValue("tbNo_", tbNo);
        } else {
            mongo.edit();
            // Copying the old child rows first matters: setChildDataSet below replaces message_ as
            // a whole, so skipping the copy would drop the earlier entries.
            dataLog.appendDataSet(mongo.getChildDataSet("message_"));
        }
        dataLog.append();
        dataLog.setValue("time_", new Datetime());
        dataLog.setValue("userCode_", store.getUserCode());
        dataLog.setValue("userName_", store.getSession().getUserName());
        dataLog.setValue("content_", tempStr);
        // The log is posted before store.save, so it is written even if the later save throws.
        mongo.setChildDataSet("message_", dataLog);
        mongo.post();

        // 提交更新
        store.save();
        // The store saves the reverted head after the history and Mongo log are written.
        return true;
    }

    /**
     * 是否已被供应商接收
     */
    private boolean isPush(String tbNo, TranOEStore store) {
        // 判断在线订货单是否转化为销售订单
        MysqlQuery cdsTmp1 = new MysqlQuery(this);
        // Any sales order of this corp whose CusOrdNo_ is this order number and whose status is
        // not -1 counts as taken over.
        cdsTmp1.add("select * from %s ", "OrdH");
        cdsTmp1.add("where CorpNo_='%s'and CusOrdNo_='%s'and Status_<>-1", store.getCorpNo(), tbNo);
        cdsTmp1.open();

        // A match here returns at once, so the receipt table is not read.
        if (!cdsTmp1.eof())
            return true;

        // 判断是否转化成供应商收货单
        MysqlQuery cdsTmp2 = new MysqlQuery(this);
        // The second check looks for a supplier receipt whose ManageNo_ is this order number,
        // again ignoring status -1.
        cdsTmp2.add("select * from %s", "TranB2H");
        cdsTmp2.add("where CorpNo_='%s' and ManageNo_='%s' and Status_<>-1", store.getCorpNo(), tbNo);
        cdsTmp2.open();

        // True when either check finds a row, false only when both are empty.
        return !cdsTmp2.eof();
    }

    /**
     * 将在线订货单审核为【生效】功能
     */
    public boolean updateStatus1() throws DataException {
        // Confirms a draft order: checks input, permission and status, validates prices, rewrites
        // the body in part-class order, lets plugins act, logs the change and saves.
        DataRow headIn = dataIn().head();
        TranOEStore store = SpringBean.get(TranOEStore.class);
        store.setSession(this.getSession());

        String tbNo = headIn.getString("TBNo_");
        String msg = String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.OC.title());
        DataValidateException.stopRun(msg, "".equals(tbNo));

        // 判断权限
        PassportRecord ps = new PassportRecord(this, "sell.order.wholesale");
        msg = Lang.as("您没有在线订货单生效权限，不允许生效！");
        // The finish right of the "sell.order.wholesale" permission is required.
        DataValidateException.stopRun(msg, !ps.isFinish());

        // 生效
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        MysqlQuery cdsTranH = store.getQuery(0);
        msg = Lang.as("不可以重复确认单据！");
        // An order already at Status_ 1 cannot be confirmed again.
        DataValidateException.stopRun(msg, cdsTranH.getInt("Status_") == 1);

        MysqlQuery cdsTranB = store.getQuery(1);
        msg = Lang.as("单身记录为空，不允许确认单据！");
        // An order without body lines cannot be confirmed.
        DataValidateException.stopRun(msg, cdsTranB.eof());

        // 验证原价与售价
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            int it = cdsTranB.getInt("It_");
            double goodUP = cdsTranB.getDouble("GoodUP_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            double discount = cdsTranB.getDouble("Discount_");

            // Lines with GoodUP_ 0 skip the price check.
            if (goodUP != 0) {
                // The discounted price may differ from OriUP_ by at most 10% of OriUP_. Example:
                // GoodUP_ 100, Discount_ 0.9, OriUP_ 85 gives 5/85 ≈ 0.059 and passes; OriUP_ 80
                // gives 10/80 = 0.125 and stops.
                double diff = Math.abs((goodUP * discount - oriUP) / oriUP);
                msg = String.format(Lang.as("序 %d 价格异常，不允许保存"), it);
                DataValidateException.stopRun(msg, diff > 0.1);
            }

        }

        // 更新分类及商品名称
        DataSet data1 = new DataSet();
        // Each body line is copied into data1 together with its part's class, name and spec, and
        // then deleted from the body, so the body is empty when the loop ends.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            data1.append();
            data1.copyRecord(cdsTranB.current());
            // The part fields are needed only as sort keys and are not written back to the body.
            setPartClassDescSpec(store, data1, cdsTranB.getString("CorpNo_"), cdsTranB.getString("PartCode_"));
            // Deleting after the copy leaves the body query ready to be filled again in sorted
            // order.
            cdsTranB.delete();
        }

        // 排序后重新单身表
        data1.setSort(new String[]{"Class1_", "Class2_", "Class3_", "Desc_", "Spec_"});
        // Lines go back in order of Class1_, Class2_, Class3_, Desc_ and Spec_; It_ is copied
        // unchanged, so item numbers keep their values and only the row order changes.
        data1.first();
        while (data1.fetch()) {
            cdsTranB.append();
            // Only the listed columns are copied back, so the class, name and spec fields added
            // for sorting stay out of the body.
            cdsTranB.copyRecord(data1.current(), new String[]{"CorpNo_", "TBNo_", "It_", "PartCode_", "Num_",
                    "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "OriAmount_", "Remark_", "Final_", "SPNo_", "BoxSales_",
                    "EntrustCode_"});
            cdsTranB.post();
        }

        // 更新
        cdsTranH.edit();
        // Confirmed means Status_ 1 with Final_ true.
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.post();

        // Each registered plugin runs after the head is posted and the body rewritten, but before
        // the logs and store.save, so it sees the final in-memory state.
        PluginFactory.getPlugins(store, Plugin_TAppTranOE_updateStatus.class).forEach(item -> {
            item.updateTo1_afterPost(store, cdsTranH, cdsTranB);
        });

        tbNo = cdsTranH.getString("TBNo_");
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的在线订货单 %s"), store.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(store, tempStr);

        // Same per-order Mongo log as in updateStatus0: an existing message_ list is copied and
        // extended, and a missing document is created.
        MongoQuery mongo = new MongoQuery(store);
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", cdsTranH.getString("CorpNo_"), tbNo);
        mongo.open();
        DataSet dataLog = new DataSet(); // 用于保存日志字段
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", cdsTranH.getString("CorpNo_"));
            mongo.setValue("tbNo_", tbNo);
        } else {
            mongo.edit();
            dataLog.appendDataSet(mongo.getChildDataSet("message_"));
        }
        dataLog.append();
        dataLog.setValue("time_", new Datetime());
        dataLog.setValue("userCode_", store.getUserCode());
        dataLog.setValue("userName_", store.getSession().getUserName());
        dataLog.setValue("content_", tempStr);
        mongo.setChildDataSet("message_", dataLog);
        // The log is posted before store.save writes the confirmed order.
        mongo.post();

        // 提交保存最新数据
        store.save();
        return true;
    }

    // 设置商品分类、名称与规格
    private void setPartClassDescSpec(TranOEStore store, DataSet data1, String corpNo, String partCode) {
        // Reads one part's class, name and spec through the store's session; a missing part leaves
        // these fields unset in data1.
        MysqlQuery ds = new MysqlQuery(store);
        ds.add("select Class1_,Class2_,Class3_,Desc_,Spec_ from %s ", "PartInfo");
        ds.add("where CorpNo_='%s' and Code_='%s' ", corpNo, partCode);
        ds.open();

        // An unknown part code sets nothing, so such lines sort by empty keys.
        if (!ds.eof()) {
            data1.setValue("Class1_", ds.getString("Class1_"));
            data1.setValue("Class2_", ds.getString("Class2_"));
            data1.setValue("Class3_", ds.getString("Class3_"));
            data1.setValue("Desc_", ds.getString("Desc_"));
            data1.setValue("Spec_", ds.getString("Spec_"));
        }
    }

    /**
     * 在线订货单作废
     */
    public boolean updateStatus3() throws DataException {
        // Voids an order after checks on input, permission and downstream documents. In the CSM
        // industry it also reverts and voids a linked cloud-warehouse order first.
        DataRow headIn = dataIn().head();
        TranOEStore store = SpringBean.get(TranOEStore.class);
        store.setSession(this.getSession());

        String tbNo = headIn.getString("TBNo_");
        String msg = String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.OE.title());
        DataValidateException.stopRun(msg, "".equals(tbNo));

        // 判断权限
        PassportRecord ps = new PassportRecord(this, "sell.order.wholesale");
        msg = Lang.as("您没有在线订货单作废权限，不允许作废！");
        // The recycle right of the "sell.order.wholesale" permission is required.
        DataValidateException.stopRun(msg, !ps.isRecycle());

        // 作废
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        // Orders already taken over downstream (see isPush) are refused with fail.
        if (isPush(tbNo, store))
            return fail(Lang.as("此单已被供应商接收确认，不允许作废！"));

        MysqlQuery cdsTranH = store.getQuery(0);

        // CSM 行业下，需要判断有没有云仓销售单，如果有也要作废
        if (Original.CSM == MyConfig.getOriginal(SpringBean.get(ServerConfig.class).getIndustry())) {

            // Looks for an outbound request of this corp whose origin is this order and whose
            // status is 1; only the first row found is used.
            MysqlQuery owh = new MysqlQuery(store);
            owh.add("select * from %s", "outbound_apply_h");
            owh.add("where corp_no_='%s' and origin_no_='%s' and status_=1", store.getCorpNo(), cdsTranH.getString("TBNo_"));
            owh.open();
            // Without such a request, or when its tb_no_ is empty, the cloud-warehouse steps are
            // skipped and the order is voided directly.
            if (!owh.eof()) {
                String owNo = owh.getString("tb_no_");
                if (!Utils.isEmpty(owNo)) {
                    // The same query object is cleared and reused for the outbound document
                    // lookup.
                    owh.clear();
                    owh.add("select * from %s", "outbound_h");
                    owh.add("where corp_no_='%s' and origin_no_='%s' and status_ <> -1", store.getCorpNo(), cdsTranH.getString("TBNo_"));
                    owh.open();
                    // A non-voided outbound document stops the void with WorkingException, naming
                    // both document numbers.
                    if (!owh.eof()) {
                        throw new WorkingException(String.format(Lang.as("在线订货单【%s】已抛转到云仓销售单【%s】，不允许直接作废，请先作废云仓销售单！"), cdsTranH.getString("TBNo_"), owh.getString("tb_no_")));
                    }

                    // 撤销云仓订单
                    ServiceSign svr = CsmServices.SvrTranOW.updateStatus.callLocal(store, DataRow.of(
                            "tb_no_", owNo,
                            "status_", "0",
                            "isAsync", true
                    ));
                    // The cloud order is first set back to status 0 with isAsync, and only then
                    // set to -1; a failure in either call throws WorkingException with that
                    // service's message.
                    if (svr.isFail())
                        throw new WorkingException(String.format(Lang.as("云仓销售订单撤销失败，原因【%s】！"), svr.message()));

                    // 作废云仓销售单
                    ServiceSign svr1 = CsmServices.SvrTranOW.updateStatus.callLocal(store, DataRow.of(
                            "tb_no_", owNo,
                            "status_", "-1"
                    ));
                    // The void call runs only after the revert call succeeded.
                    if (svr1.isFail())
                        throw new WorkingException(String.format(Lang.as("云仓销售订单作废失败，原因【%s】！"), svr1.message()));
                }
            }
        }

        // 更新
        cdsTranH.edit();
        // Voided means Status_ -1 and Final_ false.
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("Final_", false);
        cdsTranH.post();
        tbNo = cdsTranH.getString("TBNo_");

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的在线订货单 %s"), store.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(store, tempStr);

        // Appends a void entry to the per-order Mongo log in the same way as the other status
        // changes.
        MongoQuery mongo = new MongoQuery(store);
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", cdsTranH.getString("CorpNo_"), tbNo);
        mongo.open();
        DataSet dataLog = new DataSet(); // 用于保存日志字段
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", cdsTranH.getString("CorpNo_"));
            mongo.setValue("tbNo_", tbNo);
        } else {
            mongo.edit();
            dataLog.appendDataSet(mongo.getChildDataSet("message_"));
        }
        dataLog.append();
        dataLog.setValue("time_", new Datetime());
        dataLog.setValue("userCode_", store.getUserCode());
        dataLog.setValue("userName_", store.getSession().getUserName());
        dataLog.setValue("content_", tempStr);
        mongo.setChildDataSet("message_", dataLog);
        mongo.post();

        // 提交更新
        store.save();
        return true;
    }

    /**
     * 订货单转销售单查询
     */
    public boolean searchToOD() throws DataValidateException {
        // Lists confirmed orders of one customer that do not yet have a final sales order, for
        // turning into sales orders.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        String cusCode = headIn.getString("CusCode_");

        String msg = Lang.as("调用错误，客户代码不允许为空！");
        DataValidateException.stopRun(msg, "".equals(cusCode));

        // Only Status_ 1 orders of the current corp and the given customer are candidates.
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.Status_", 1);
        f.byField("h.CusCode_", cusCode);
        if (headIn.hasValue("CusCorpNo_"))
            f.byField("h.CusCorpNo_", headIn.getString("CusCorpNo_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("AppUser_"))
            f.byField("AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("ManageNo_", headIn.getString("ManageNo_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("SearchText_")) // 关键字搜索
            f.byLink(new String[]{"CusCode_", "AppUser_", "UpdateUser_", "ManageNo_", "Remark_"},
                    headIn.getString("SearchText_"));
        // 订货单查询设值
        f.add("select h.CorpNo_,h.TB_,h.TBNo_,h.TBDate_,h.CusCode_,h.TOriAmount_,");
        f.add("h.ManageNo_,h.Remark_,h.Status_,h.Final_,");
        f.add("h.UpdateUser_,h.UpdateDate_,h.AppUser_,h.AppDate_ ");
        f.add("from %s h", "TranDEH");

        // not exists排除已转销售单数据
        f.byParam(String.format("not exists (select TBNo_ from %s oh where oh.CorpNo_=h.CorpNo_ " +
                "and oh.TB_='OD' and oh.CusCode_=h.CusCode_ and oh.CusOrdNo_=h.TBNo_ and oh.Final_=1)",
                "OrdH"));
        // The not-exists condition leaves out an order once a final 'OD' sales order for the same
        // customer carries its number in CusOrdNo_.
        MysqlQuery cdsTmp = f.open();

        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(cdsTmp);

        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Names are filled the same way as in search: user names from userList and the customer
        // short name from the batch cache.
        while (dataOut.fetch()) {
            dataOut.setValue("AppName_", userList.getName(dataOut.getString("AppUser_")));
            dataOut.setValue("UpdateName_", userList.getName(dataOut.getString("UpdateUser_")));
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
        }

        return true;
    }

    /**
     * 获取订货客户的帐套信息
     *
     * @throws CorpNotFindException
     */
    public boolean getBookInfo() throws DataValidateException, DataQueryException, CorpNotFindException {
        // Returns the customer corp's shared corp data for the corp named on the given order, with
        // customer code and name added.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        String msg = Lang.as("调用错误，在线订货单号不允许为空！");
        DataValidateException.stopRun(msg, "".equals(tbNo));

        TranOEStore store = SpringBean.get(TranOEStore.class);
        store.setSession(this.getSession());
        // The opened order is used only to read CusCorpNo_ from its head.
        store.open(tbNo);

        MysqlQuery cdsTranH = store.getQuery(0);

        // 查询公司帐套共用信息
        String cusCorpNo = cdsTranH.getString("CusCorpNo_");


        // An unknown corp number stops the call with CorpNotFindException.
        OurInfoEntity ourInfo = ourInfoList.get(cusCorpNo)
                .orElseThrow(() -> new CorpNotFindException(cusCorpNo));

        DataRow headOut = this.dataOut().head();
        // All entity fields are copied to the head first, so the fields set after it override
        // them.
        headOut.copyValues(new DataRow().loadFromEntity(ourInfo));;
        headOut.setValue("Mobile_", ourInfo.getManagerPhone_());
        headOut.setValue("CusCorpNo_", cusCorpNo);
        // CusCode_ is echoed from the input head, not read from the order.
        String cusCode = headIn.getString("CusCode_");
        headOut.setValue("CusCode_", cusCode);

        // 查询客户名称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The customer name is looked up by that echoed code.
        headOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, headOut.getString("CusCode_")));

        return true;
    }

    /**
     * 查询销售绑定客户信息
     */
    public boolean searchCusInfo() {
        // Lists customers of the current corp with SalesMode_ 0, optionally filtered by mobile,
        // salesperson or search text.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // Disabled customers are not filtered out; ordering by Disable_ lists enabled ones first.
        f.byField("SalesMode_", 0);
        if (headIn.hasValue("Mobile_"))
            f.byField("Mobile_", headIn.getString("Mobile_"));
        if (headIn.hasValue("SalesCode_"))
            f.byField("SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"Code_", "ShortName_", "Name_", "Contact_", "Tel1_", "Mobile_", "Address_"},
                    headIn.getString("SearchText_"));
        }
        f.add("select * from %s", "cusinfo");
        f.setOrderText("order by Disable_");
        MysqlQuery cdsTmp = f.open();

        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(cdsTmp);

        dataOut.first();
        while (dataOut.fetch()) {
            String salesCode = dataOut.getString("SalesCode_");
            // Each row gets its salesperson's display name from userList.
            dataOut.setValue("SalesName_", userList.getName(salesCode));
        }
        return true;
    }

    /**
     * 查询销售绑定客户信息
     */
    public boolean getCusInfo() throws DataValidateException, ServiceExecuteException {
        // Returns one customer by code in the head, with fields renamed for the order screen.
        DataRow headIn = dataIn().head();
        String cusCode = headIn.getString("CusCode_");

        String msg = Lang.as("调用错误，客户代码不允许为空！");
        DataValidateException.stopRun(msg, "".equals(cusCode));

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", cusCode);
        f.setMaximum(1);
        // Code_ and ShortName_ are returned under the names CusCode_ and CusName_, the keys the
        // order screens use.
        f.add("select Code_ as CusCode_,ShortName_ as CusName_,Address_,SalesCode_,Mobile_");
        f.add("from %s ", "cusinfo");
        MysqlQuery cdsTmp = f.open();

        DataRow headOut = this.dataOut().head();
        // The head takes the first and only row; SalesName_ is then filled from SalesCode_.
        headOut.copyValues(cdsTmp.current());

        headOut.setValue("SalesName_", userList.getName(headOut.getString("SalesCode_")));
        return true;
    }

    /**
     * 设置销售绑定客户信息
     */
    public boolean setCusInfo() throws DataValidateException {
        // 判断绑定人员是否为默认业务经理
        boolean defaultBusiness = getUserCode().equals(Application.getBean(OEDefaultBusiness.class).getValue(this));

        // Only the corp's default business user may bind; anyone else gets fail, not an exception.
        if (!defaultBusiness)
            return fail(Lang.as("您的帐号不是默认业务人员，没有权限执行客户关联操作！"));

        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        String msg = Lang.as("调用错误，在线订货单号不允许为空！");
        DataValidateException.stopRun(msg, "".equals(tbNo));

        String cusCode = headIn.getString("CusCode_");
        msg = Lang.as("调用错误，客户代码不允许为空！");
        DataValidateException.stopRun(msg, "".equals(cusCode));

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", cusCode);
        f.add("select * from %s", "cusinfo");
        f.setMaximum(1);
        MysqlQuery cdsCus = f.open();

        msg = Lang.as("当前客户已被停用，系统无法绑定，请您前往客户资料维护确认是否启用客户资料！");
        // A disabled customer cannot be bound.
        DataValidateException.stopRun(msg, cdsCus.getBoolean("Disable_"));

        // A customer already bound to a corp is refused with fail, showing that corp number.
        if (!"".equals(cdsCus.getString("VineCorp_")))
            return fail(String.format(Lang.as("当前客户已经绑定帐套 %s ，不允许再次绑定！"), cdsCus.getString("VineCorp_")));


        TranOEStore store = SpringBean.get(TranOEStore.class);
        store.setSession(this.getSession());
        // The order is opened only to find the customer corp that will be bound to this customer.
        store.open(tbNo);
        MysqlQuery cdsTmp = store.getQuery(0);
        String cusCorpNo = cdsTmp.getString("CusCorpNo_");

        try (Transaction tx = new Transaction(this)) {
            // 更新客户所属帐套
            cdsCus.edit();
            // Binding writes the customer corp into VineCorp_ and marks the customer enabled and
            // final, all inside the transaction.
            cdsCus.setValue("VineCorp_", cusCorpNo);
            cdsCus.setValue("Disable_", false);
            cdsCus.setValue("Final_", true);
            cdsCus.post();

            // 更新在线订货单类型
            MysqlQuery cdsTranH = new MysqlQuery(this);
            // Every order head of this corp from that customer corp is changed, not just the given
            // order.
            cdsTranH.add("select * from %s ", "TranDEH");
            cdsTranH.add("where CorpNo_='%s' and CusCorpNo_='%s'", getCorpNo(), cusCorpNo);
            cdsTranH.open();

            cdsTranH.first();
            // These orders take the bound customer code and become type 0, ordinary customer.
            while (cdsTranH.fetch()) {
                cdsTranH.edit();
                cdsTranH.setValue("CusCode_", cusCode);
                cdsTranH.setValue("CusType_", 0);
                cdsTranH.post();
            }

            // 创建关联卡
            DataRow appHeadIn = new DataRow();
            // The link card names the downstream corp as customer and this corp as supplier, with
            // level 2 (customer) as in the inline note.
            appHeadIn.setValue("CusCode_", cusCorpNo);
            appHeadIn.setValue("SupCode_", getCorpNo());
            appHeadIn.setValue("CardType_", 0);
            appHeadIn.setValue("Final_", true);
            // The account end date is 99 × 12 = 1188 months from today.
            appHeadIn.setValue("AccEndDate_", new FastDate().inc(Datetime.DateType.Month, 99 * 12)); // 99年后
            appHeadIn.setValue("CusUPLevel_", 2);   // 1： 游客， 2 客户， 3 会员
            appHeadIn.setValue("DownCusCode_", cusCode);
            // getSupCode throws if the downstream corp has no supplier record for this corp; this
            // happens before commit, so the edits above are not committed.
            appHeadIn.setValue("UpSupCode_", getSupCode(cusCorpNo));
            appHeadIn.setValue("Remark_", Lang.as("关联下游客户自动建立"));


            // The link card is created through the CSP service; its failure message stops the run
            // before commit.
            DataSet svr = CspServer.target(ApiLinkCard2.class).Append(this, appHeadIn);

            // A failed link-card call ends the method here, so the commit below is never reached.
            DataValidateException.stopRun(svr.message(), svr.isFail());

            String linkCardNo = svr.head().getString("CardNo_");
            dataOut().head().setValue("CardNo_", linkCardNo);

            String tempStr = String.format(Lang.as("%s 执行关联下游客户【%s】操作，系统新建了互联卡【%s】，上游帐套【%s】，下游帐套【%s】，"), this.getSession().getUserName(), cusCode, linkCardNo, this.getCorpNo(), cusCorpNo);
            HistoryLevel.Year1.append(this, tempStr);
            // The customer binding, order updates and history entry are committed together.
            tx.commit();
        }
        return true;
    }

    // 辅助获取供应商帐套
    public String getSupCode(String cusCorpNo) throws DataValidateException {
        // Searches the downstream corp's supplier table for the row that points back to this corp.
        MysqlQuery cdsSup = new MysqlQuery(this);
        cdsSup.add("select * from %s where CorpNo_='%s' and VineCorp_='%s'", "supinfo", cusCorpNo, this.getCorpNo());
        cdsSup.open();

        String msg = Lang.as("下游没有存储你的供应商信息，建立互联卡失败");
        // No such row stops with a message saying the link card could not be created.
        DataValidateException.stopRun(msg, cdsSup.eof());

        // With several matching rows, the first row's Code_ is returned.
        return cdsSup.getString("Code_");
    }

    /**
     * 查询销售绑定会员信息
     */
    public boolean searchVipInfo() {
        // Lists member cards of the current corp whose Status_ is below 2, with fields renamed for
        // the order screen.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // Status_ 2 marks a stopped card (see setVipInfo), so stopped cards are left out.
        f.byParam("Status_<2");
        if (headIn.hasValue("Mobile_"))
            f.byField("Phone_", headIn.getString("Mobile_"));
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"Code_", "PYCode_", "Name_", "Tel1_", "Phone_", "Address_"},
                    headIn.getString("SearchText_"));
        }
        // Code_, Name_ and Phone_ are returned under the order-screen names CardNo_, CardName_ and
        // Mobile_.
        f.add("select Code_ as CardNo_,Name_ as CardName_,Phone_ as Mobile_,");
        f.add("Address_,CusCode_,VineCorp_");
        f.add("from %s", "vipcard");
        MysqlQuery cdsTmp = f.open();

        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(cdsTmp);

        dataOut.first();
        return true;
    }

    /**
     * 查询销售绑定会员信息
     */
    public boolean getVipInfo() throws DataValidateException {
        // Returns one member card by number, with the name of the customer it belongs to.
        DataRow headIn = dataIn().head();
        String cardNo = headIn.getString("CardNo_");

        String msg = Lang.as("调用错误，会员卡号不允许为空！");
        DataValidateException.stopRun(msg, "".equals(cardNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", cardNo);
        // The card's columns come back under the same order-screen names as in searchVipInfo.
        f.add("select Code_ as CardNo_,Name_ as CardName_,CusCode_,Address_,Phone_ as Mobile_");
        f.add("from %s ", "vipcard");
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();

        DataRow headOut = this.dataOut().head();
        headOut.copyValues(cdsTmp.current());

        // 查询客户名称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // CusName_ is looked up from the card's CusCode_.
        headOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, headOut.getString("CusCode_")));

        return true;
    }

    /**
     * 设置销售绑定会员信息
     */
    public boolean setVipInfo() throws DataValidateException, DataQueryException {
        // 判断绑定人员是否为默认业务经理
        boolean defaultBusiness = getUserCode().equals(Application.getBean(OEDefaultBusiness.class).getValue(this));

        // As in setCusInfo, only the default business user may bind.
        if (!defaultBusiness)
            return fail(Lang.as("您的帐号不是默认业务人员，没有权限执行客户关联操作！"));

        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        String msg = Lang.as("调用错误，在线订货单号不允许为空！");
        DataValidateException.stopRun(msg, "".equals(tbNo));

        String cardNo = headIn.getString("CardNo_");
        msg = Lang.as("调用错误，会员卡号不允许为空！");
        DataValidateException.stopRun(msg, "".equals(cardNo));

        // A card number that does not exist stops with DataQueryException.
        VipCardEntity entity = EntityOne.open(this, VipCardEntity.class, cardNo)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s会员卡号不存在！"), cardNo)))
                .get();

        // Status 2 is treated as stopped and cannot be bound.
        if (entity.getStatus_() == 2)
            throw new DataQueryException(Lang.as("当前会员已被停用，系统无法绑定，请您前往 会员管理 启用会员资料！"));

        // Unlike setCusInfo, an already bound card throws instead of returning fail.
        if (!Utils.isEmpty(entity.getVineCorp_()))
            throw new DataQueryException(String.format(Lang.as("当前会员已经绑定帐套 %s ，不允许再次绑定！"), entity.getVineCorp_()));

        TranOEStore store = SpringBean.get(TranOEStore.class);
        store.setSession(this.getSession());
        store.open(tbNo);
        MysqlQuery cdsTmp = store.getQuery(0);
        String cusCorpNo = cdsTmp.getString("CusCorpNo_");

        try (Transaction tx = new Transaction(this)) {
            // 将会员卡绑定至客户帐套下
            entity.setVineCorp_(cusCorpNo);
            // The bound card is set to Status_ 1 and saved through the entity inside the
            // transaction.
            entity.setStatus_(1);
            entity.post();

            // 更新在线订货单类型
            MysqlQuery cdsTranH = new MysqlQuery(this);
            // All orders of this corp from the customer corp take the card number and become type
            // 1, member.
            cdsTranH.add("select * from %s ", "TranDEH");
            cdsTranH.add("where CorpNo_='%s' and CusCorpNo_='%s'", getCorpNo(), cusCorpNo);
            cdsTranH.open();

            cdsTranH.first();
            while (cdsTranH.fetch()) {
                cdsTranH.edit();
                cdsTranH.setValue("CardNo_", cardNo);
                // Type 1 matches what getCusType returns for a link-card level of 3 or above.
                cdsTranH.setValue("CusType_", 1);
                cdsTranH.post();
            }

            // 创建关联卡
            DataRow appHeadIn = new DataRow();
            appHeadIn.setValue("CusCode_", cusCorpNo);
            appHeadIn.setValue("SupCode_", getCorpNo());
            appHeadIn.setValue("CardType_", 0);
            appHeadIn.setValue("Final_", true);
            appHeadIn.setValue("AccEndDate_", new FastDate().inc(Datetime.DateType.Month, 99 * 12)); // 99年后
            // Level 3 makes the link card a member card; no DownCusCode_ is sent, unlike the
            // customer binding.
            appHeadIn.setValue("CusUPLevel_", 3);   // 1： 游客， 2 客户， 3 会员
            // Throws before commit when the downstream corp has no supplier record for this corp.
            appHeadIn.setValue("UpSupCode_", getSupCode(cusCorpNo));
            appHeadIn.setValue("Remark_", Lang.as("关联下游会员自动建立"));


            // The failure message of the link-card call stops the run before commit.
            DataSet svr = CspServer.target(ApiLinkCard2.class).Append(this, appHeadIn);

            DataValidateException.stopRun(svr.message(), svr.isFail());

            String linkCardNo = svr.head().getString("CardNo_");
            dataOut().head().setValue("CardNo_", linkCardNo);

            String tempStr = String.format(Lang.as("%s 执行关联下游会员【%s】操作，系统新建了互联卡【%s】，上游帐套【%s】，下游帐套【%s】，"), this.getSession().getUserName(), cardNo, linkCardNo, this.getCorpNo(), cusCorpNo);
            HistoryLevel.Year1.append(this, tempStr);
            // Card binding, order updates and history entry are committed together.
            tx.commit();
        }
        return true;
    }

    /**
     * 通过会员卡查询会员所属客户代码
     */
    public boolean getCusCodeByCard() throws DataValidateException {
        // Finds the customer code that a member card belongs to.
        DataRow headIn = dataIn().head();
        String cardNo = headIn.getString("CardNo_");

        String msg = Lang.as("调用错误，会员卡号不允许为空！");
        DataValidateException.stopRun(msg, "".equals(cardNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", cardNo);
        // Only cards with status 0 or 1 count, so stopped cards (2) are not found.
        f.byRange("Status_", new int[]{0, 1});
        f.add("select CusCode_ from %s", "vipcard");
        MysqlQuery cdsTmp = f.open();

        msg = String.format(Lang.as("找不到会员卡号 【%s】 对应的客户代码！"), cardNo);
        // A missing card stops with a message naming the card number.
        DataValidateException.stopRun(msg, cdsTmp.eof());

        dataOut().head().setValue("CusCode_", cdsTmp.getString("CusCode_"));
        return true;
    }

    /**
     * 单据复制与粘贴
     * @return
     */
    public boolean copyTicket() throws TBNoNotFindException, DataValidateException {
        // Copies every body line of one online order onto another online order of the same
        // customer corp, in one transaction, and adds the copied amount to the target head.
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();

            // 源单及目标单仅限在线订货单
            String srcTB = dataIn.getString("srcTB");
            // The source type is checked with contains on the type name, while the target type
            // below must equal it exactly.
            DataValidateException.stopRun(Lang.as("暂只支持从在线订货单复制"), !TBType.OE.name().contains(srcTB));

            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun(Lang.as("暂只支持复制到在线订货单"), !TBType.OE.name().equals(tarTB));

            // Both documents are opened through CustomCredential with the online order type before
            // any check on their contents.
            CustomCredential source = new CustomCredential(this, TBType.OE);
            source.open(dataIn.getString("srcTBNo"), true);

            String msg = String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), source.getTbNo());
            // A source without body lines cannot be copied.
            DataValidateException.stopRun(msg, source.getBody().size() == 0);

            CustomCredential target = new CustomCredential(this, TBType.OE);
            target.open(dataIn.getString("targetTBNo"), true);

            msg = Lang.as("已确认的单据不可以进行修改保存！");
            // A confirmed or final target cannot be changed.
            DataValidateException.stopRun(msg, target.head().getInt("Status_") == 1);
            msg = Lang.as("调用错误，不允许修改已生效的单据！");
            DataValidateException.stopRun(msg, target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcH = source.head();
            MysqlQuery cdsSrcB = source.getBody();

            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            // 判断客户是否一致
            msg = Lang.as("调用错误，您复制与粘贴的单据所选客户不一致！");
            // Source and target must have the same customer corp.
            DataValidateException.stopRun(msg, !cdsSrcH.getString("CusCorpNo_").equals(cdsTarH.getString("CusCorpNo_")));

            // 验证部分数据无误才能保存
            cdsSrcB.first();
            // Every source part is checked against the target before any line is added, so one
            // duplicate part stops the whole copy with nothing appended.
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format(Lang.as("当前单据已经存在商品编号 %s ，不允许重复添加！"), partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            // 单据循环
            double totalAmount = 0;

            // Each source line becomes a new target line.
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                // It_ is set before copyRecord, and the field list leaves out It_, CorpNo_ and
                // TBNo_, so the target's own values stay.
                cdsTarB.setValue("It_", nextIt(cdsTarB));

                // 复制数据
                cdsTarB.copyRecord(cdsSrcB.current(), new String[] {"PartCode_", "Num_",
                        "SpareNum_", "GoodUP_", "Discount_", "OriUP_", "OriAmount_", "Remark_", "Final_", "SPNo_", "BoxSales_"});

                cdsTarB.post();
                // The sum uses OriAmount_ as copied, without recomputing it.
                totalAmount += cdsTarB.getDouble("OriAmount_");
            }

            // 更新主档的订单金额
            cdsTarH.edit();
            // The copied total is added to the target's existing amount: 100 plus copied lines of
            // 30 and 20 gives 150.
            cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            cdsTarH.post();

            // 提交
            tx.commit();
            return true;
        }
    }

    /**
     *  查询互联供应商的采购单明细
     */
    public DataSet searchCusDADetail(IHandle handle, DataRow headIn) throws DataQueryException {
        // The service takes the caller's session so that getSupVineCorp reads this caller's
        // supplier table.
        setSession(handle.getSession());

        // 是否为客户自定义
        boolean isCustomer = handle.getCorpNo().equals("214021");

        // 供应商帐套
        String supCode = getSupVineCorp(headIn.getString("SupCorpNo_"));

        // Confirmed purchase lines for one linked supplier. When the handle's corp equals the
        // fixed corp code checked above, extra review columns come from t_reviewod; otherwise
        // ManageNo_, Num_ and Remark_ come from the purchase tables.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBDate_,b.PartCode_,b.TBNo_,b.It_,b.Num_,b.GoodUP_,b.Discount_,b.OriUP_,");
        // In that case ManageNo_, Remark_ and the other review fields come from the review row,
        // joined by the line's ODManageNo_.
        if (isCustomer) {
            query.add("r.ManageNo_,r.CusName_,r.ConfigKHXH_,r.ConfigML_,r.ConfigGG_,r.ModelCode_,");
            query.add("r.Num_,r.Maitou_,r.ConfigBZGY_,r.ConfigTDYQ_,r.ConfigSCYQ_,r.OutDate_,r.Remark_,");
        } else
            query.add("h.ManageNo_,b.Num_,b.Remark_,");
        query.add("b.ODNo_,b.ODIt_,b.OriAmount_,b.Desc_,b.Spec_ from %s h", "PurH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");

        // The review join is inner, so in that case lines without a review row are left out.
        if (isCustomer) {
            query.add("inner join %s r on b.CorpNo_=r.CorpNo_", "t_reviewod");
            query.add("and b.ODManageNo_=r.ManageNo_");
        }
        // Conditions are attached through SqlWhere and written into the query by build() below,
        // before the order text is added.
        SqlWhere where = query.addWhere(headIn);
        where.eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // TBNo_ holds an order number and an item joined by a backtick, as in "PO1`3".
        if (headIn.hasValue("TBNo_")) {
            // The part before the backtick filters b.TBNo_ and the part after it filters b.It_.
            String[] split = headIn.getString("TBNo_").split("`");
            where.eq("b.TBNo_", split[0]).eq("b.It_", split[1]);
        }

        where
                .eq("h.SupCode_", supCode)
                .eq("h.Status_", 1);

        // ManageNo_ matches the line's ODManageNo_ in the custom case and the head's ManageNo_
        // otherwise.
        if (headIn.hasValue("ManageNo_"))
            where.eq(isCustomer ? "b.ODManageNo_" : "h.ManageNo_", headIn.getString("ManageNo_"));
        // The search text is ANDed with the other conditions and may match in any of the four
        // columns.
        if (headIn.hasValue("SearchText_")) {
            where.AND()
                    .like("h.TBNo_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("h.AppUser_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("h.UpdateUser_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("b.Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.add("order by TBDate_");
        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        // The query is opened read-only, yet the print branch below still writes wkUrl and
        // PartImageUrl_ into its rows.
        query.openReadonly();

        // Without isPrint the rows come back as they are; the work-plan links and images are added
        // only for printing.
        if (!headIn.getBoolean("isPrint"))
            return query.setOk();

        // 获取宣传图
        MyOss myOss = new MyOss(handle);

        // 获取客户资料对用宣传图
        DataSet cusFile = myOss.getFileLinkList(null, null, TFrmCusInfo.class.getSimpleName(), "logoImage", true);

        // 查询所有客户资料
        Map<String, CusInfoEntity> cusMap = EntityQuery.findMany(handle, CusInfoEntity.class).stream()
                .collect(Collectors.toMap(CusInfoEntity::getShortName_, item -> item, (first, second) -> first));

        // 设置外网地址
        MyConfig myConfig = SpringBean.get(MyConfig.class);

        // Each row looks up the work plans of its sales order line by ODNo_ and ODIt_.
        while (query.fetch()) {

            // Work plans are matched on OrdNo_ and OrdIt_.
            EntityMany<WorkplanEntity> open = EntityMany.open(handle, WorkplanEntity.class, w ->
                    w.eq("OrdNo_", query.getString("ODNo_"))
                    .eq("OrdIt_", query.getString("ODIt_")));

            // When any plan exists, wkUrl joins the external host, the corp code and the first
            // plan's number into a wpInfo page link.
            if (open.isPresent()) {
                String wkNo = open.get(0).getTBNo_();
                String host = myConfig.external();
                String url = String.format("%s/%s/wpInfo?tbNo=%s", host, handle.getCorpNo(), wkNo);
                query.setValue("wkUrl", url);
            }

            // Every row starts with an empty image URL, so rows without a match still carry the
            // field.
            query.setValue("PartImageUrl_", "");    // 默认宣传图

            // Images are looked up only in the custom case, and only when customers and logo files
            // were found.
            if (isCustomer && (!cusMap.isEmpty() && !cusFile.eof())) {
                String cusName = query.getString("CusName_");

                // 查询客户资料
                String shortName;
                // The short name is the text before the first '-', or else before the first '/'.
                // Example: "ABC-East" and "ABC/East" both give "ABC", and "A-B/C" gives "A",
                // because '-' is checked first.
                if (cusName.contains("-")) {
                    shortName = cusName.split("-")[0];
                } else if (cusName.contains("/")) {
                    shortName = cusName.split("/")[0];
                } else
                    shortName = cusName;

                // The name map keeps the first customer when several share a short name.
                if (cusMap.containsKey(shortName)) {
                    // 获取客户代码
                    String code = cusMap.get(shortName).getCode_();
                    // The logo is found by customer code in key0_, and its stored URL is decoded
                    // as UTF-8.
                    if (cusFile.locate("key0_", code))
                        query.setValue("PartImageUrl_", Utils.decode(cusFile.getString("url_"), StandardCharsets.UTF_8));
                }
            }
        }

        return query.setOk();
    }

    /**
     *  校验采购单对应的订单是否已派工
     */
    public DataSet verifyCusDADetail(IHandle handle, DataRow headIn) throws DataQueryException {
        // Checks that each chosen purchase line with a sales order line has a work plan; the
        // result is an error naming the management numbers that have none.
        setSession(handle.getSession());

        // 获取采购单号
        String[] tbNos = JsonTool.fromJson(headIn.getString("tbNos"), String[].class);
        // Purchase lines are read through a batch cache keyed by order number and item.
        BatchCache<PurBodyEntity> pur = EntityQuery.findBatch(handle, PurBodyEntity.class);

        List<PurBodyEntity> list = new ArrayList<>();
        // Each tbNos entry has the form "number`item", the same format searchCusDADetail accepts.
        for (String tbNo : tbNos) {
            // A line that does not exist stops the check with DataQueryException naming it.
            String[] split = tbNo.split("`");
            PurBodyEntity b = pur.get(split[0], split[1])
                    .orElseThrow(() -> new DataQueryException(Lang.as("采购订单 %s-%s 不存在！"), split[0], split[1]));

            // Lines without a sales order number or item need no work plan and are skipped.
            if (b.getODNo_() == null || b.getODIt_() == null)
                continue;

            list.add(b);
        }

        // 查询工作单
        DataSet dataSet = EntityQuery.findDataSet(handle, WorkplanEntity.class, where -> where
                .inGroup(List.of("OrdNo_", "OrdIt_"), list.stream().map(i -> new Object[]{i.getODNo_(), i.getODIt_()}).toList())
        );

        // A set keeps each management number once, even when several of its lines lack a plan.
        Set<String> msgSet = new HashSet<>();
        list.forEach(item -> {
            // A line passes when a work plan matches both its ODNo_ and ODIt_.
            if (!dataSet.locate("OrdNo_;OrdIt_", item.getODNo_(), item.getODIt_())) {
                msgSet.add(item.getODManageNo_());
            }
        });

        DataSet dataOut = new DataSet();
        // With every line covered, an OK DataSet with no rows is returned.
        if (msgSet.isEmpty())
            return dataOut.setOk();

        // The missing numbers are joined with commas in the set's iteration order.
        String manageNos = msgSet.stream().collect(Collectors.joining(","));
        String msg = String.format(Lang.as("管理编号 [%s] 未派工, 不允许打印！"), manageNos);
        dataOut.setMessage(msg);
        return dataOut.setError();
    }

    // 获取上游的供应商帐套
    private String getSupVineCorp(String supCorp) throws DataQueryException {
        // 从供应商帐套里获取供应商代码
        SupInfoEntity sup = EntityOne.open(this, SupInfoEntity.class, where -> where
                .eq("VineCorp_", supCorp)
                .eq("Disable_", 0)
        ).get();
        // Looks up this session's supplier that is linked to the given corp and not disabled; no
        // such supplier stops with DataQueryException, otherwise its local supplier code is
        // returned.
        if (Objects.isNull(sup))
            throw new DataQueryException(String.format(Lang.as("找不到互联供应商 %s"), supCorp));

        return sup.getCode_();
    }

    /**
     * Implementations are found by PluginFactory in updateStatus1 and called once per
     * confirmation. They receive the store as handle, the posted head with Status_ 1, and the
     * re-sorted body, before the logs and the final save.
     */
    public interface Plugin_TAppTranOE_updateStatus extends Plugin {
        void updateTo1_afterPost(IHandle handle, MysqlQuery head, MysqlQuery body);
    }

}
