/*
 * The public methods list orders, report their progress, create drafts, save and remove lines,
 * read one order, check stock, move status (0 to 1, 1 to 0, 0 to -1) and paste lines between
 * drafts. Writing methods open the head through openHead or openTable, check Status_, change the
 * TranDEB lines, recompute TOriAmount_ and commit in one Transaction. Status moves go through
 * setStatus, which also writes a history entry and appends to a MongoDB log document kept per
 * order. Line numbers for new rows come from nextIt, and the acting user from operator.
 */
package com.sytenix.ord.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.stock.bo.GetStockTotal;

/**
 * 在线采购单：a customer's purchase order kept in the books of its supplier (TranDEH/TranDEB, TB_ DE);
 * the customer (CusCorpNo_) works on it through a token of the supplier's corp.
 */
@Component
@Scope("prototype")
public class TAppTranDE extends CustomService {
    /**
     * Gives user names for download and for the entries setStatus logs.
     */
    @Autowired
    private UserList userList;
    /**
     * Gives this corp's name and, in getBookInfo, its full corp record.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /** The online purchase orders of customer corp CusCorpNo_ here. */
    public boolean search() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.TB_", TBType.DE.name());
        // CusCorpNo_ is always applied, so each listing covers one customer corp.
        f.byField("h.CusCorpNo_", headIn.getString("CusCorpNo_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("Status_")) {
            // -2 asks for every status above -1, which keeps drafts and confirmed orders together;
            // any other value is matched exactly.
            if (headIn.getInt("Status_") == -2)
                f.byParam("h.Status_>-1");
            else
                f.byField("h.Status_", headIn.getInt("Status_"));
        }
        // A Process_ of -1 or less means no filter on progress.
        if (headIn.hasValue("Process_") && headIn.getInt("Process_") > -1)
            f.byField("h.Process_", headIn.getInt("Process_"));
        // SearchText_ is matched across the number, the manage number and the remark.
        f.byLink(new String[] { "h.TBNo_", "h.ManageNo_", "h.Remark_" }, headIn.getString("SearchText_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select h.TBNo_,h.TBDate_,h.CusCode_,h.TOriAmount_,h.Process_,h.PrintTimes_,h.ManageNo_,h.Remark_,");
        f.add("h.Status_,h.Final_,h.AppUser_,h.AppDate_,h.UpdateUser_,h.UpdateDate_");
        f.add("from %s h", "TranDEH");
        f.setOrderText("order by h.TBDate_ desc,h.TBNo_ desc");
        MysqlQuery cdsTmp = f.openReadonly();

        DataSet dataOut = dataOut();
        dataOut.appendDataSet(cdsTmp);
        // The name is looked up once, outside the loop, because every row belongs to the signed-in
        // corp.
        String corpName = ourInfoList.getName(getCorpNo());
        dataOut.first();
        while (dataOut.fetch())
            dataOut.setValue("CorpName_", corpName);
        return true;
    }

    /** The lines of the customer's online purchase orders with how far each is received, shipped and stocked in. */
    public boolean searchProcess() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.TB_", TBType.DE.name());
        f.byField("h.CusCorpNo_", headIn.getString("CusCorpNo_"));
        // Progress is reported for confirmed orders only.
        f.byParam("h.Status_=1");
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byLink(new String[] { "h.TBNo_", "b.PartCode_", "pi.Desc_", "pi.Spec_" }, headIn.getString("SearchText_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select h.TBNo_,h.TBDate_,b.It_,b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,b.Num_,");
        // 已接收：供应商由此单转成的已生效销售订单
        f.add("(select ifnull(sum(ob.Num_),0) from %s ob inner join %s oh on oh.CorpNo_=ob.CorpNo_ and oh.TBNo_=ob.TBNo_",
                "OrdB", "OrdH");
        // ODNum sums effective sales orders whose CusOrdNo_ points at this order, for the same
        // product; ifnull gives 0 when there are none. The match is by product, not by line, so
        // two lines of one product each show the full total.
        f.add(" where oh.CorpNo_=h.CorpNo_ and oh.CusOrdNo_=h.TBNo_ and oh.Status_=1 and ob.PartCode_=b.PartCode_) as ODNum,");
        // 已发货：这些订单已生效的销售单
        f.add("(select ifnull(sum(bb.Num_),0) from %s bb inner join %s bh on bh.CorpNo_=bb.CorpNo_ and bh.TBNo_=bb.TBNo_",
                "TranB1B", "TranB1H");
        f.add(" inner join %s oh on oh.CorpNo_=bb.CorpNo_ and oh.TBNo_=bb.OrdNo_", "OrdH");
        // BCNum sums effective sales documents whose lines carry an OrdNo_ of such a sales order.
        f.add(" where bb.CorpNo_=h.CorpNo_ and oh.CusOrdNo_=h.TBNo_ and bh.Status_=1 and bb.PartCode_=b.PartCode_) as BCNum,");
        // 已入库：客户以这些销售单做的已生效进货单
        f.add("(select ifnull(sum(ab.Num_),0) from %s ab inner join %s ah on ah.CorpNo_=ab.CorpNo_ and ah.TBNo_=ab.TBNo_",
                "TranA2B", "TranA2H");
        // SupBCNo_ and SupBCIt_ link the customer's purchase lines back to our sales lines.
        f.add(" inner join %s bb on bb.CorpNo_=h.CorpNo_ and bb.TBNo_=ab.SupBCNo_ and bb.It_=ab.SupBCIt_", "TranB1B");
        f.add(" inner join %s oh on oh.CorpNo_=bb.CorpNo_ and oh.TBNo_=bb.OrdNo_", "OrdH");
        // InNum reads the customer's books (ab.CorpNo_ = h.CusCorpNo_) and counts only effective
        // purchase documents.
        f.add(" where ab.CorpNo_=h.CusCorpNo_ and ah.Status_=1 and oh.CusOrdNo_=h.TBNo_ and bb.PartCode_=b.PartCode_) as InNum");
        f.add("from %s h", "TranDEH");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranDEB");
        f.add("left join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.setOrderText("order by h.TBNo_,b.It_");
        MysqlQuery cdsTmp = f.openReadonly();

        DataSet dataOut = dataOut();
        dataOut.appendDataSet(cdsTmp);
        dataOut.first();
        while (dataOut.fetch())
            dataOut.setValue("NotInNum", dataOut.getDouble("BCNum") - dataOut.getDouble("InNum"));
        return true;
    }

    /** A new draft online purchase order of customer corp CusCorpNo_; answers its TBNo_. */
    public DataSet append(IHandle handle, DataRow headIn) throws DataException {
        // Called with a handle rather than through dataIn(), so the caller's session is adopted
        // before any query uses getCorpNo().
        setSession(handle.getSession());
        String cusCorpNo = headIn.getString("CusCorpNo_");
        DataValidateException.stopRun(Lang.as("调用错误，客户帐套代码不允许为空！"), "".equals(cusCorpNo));

        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select Code_ from %s", "cusinfo");
        // The customer must be on file here with VineCorp_ equal to its corp; the first match
        // supplies CusCode_.
        cdsCus.addWhere().eq("CorpNo_", getCorpNo()).eq("VineCorp_", cusCorpNo).build();
        cdsCus.open();
        DataValidateException.stopRun(Lang.as("上游尚未建立您的客户资料，不允许在线采购！"), cdsCus.eof());

        // operator_ overrides the signed-in user, the same rule operator() applies.
        String userCode = headIn.hasValue("operator_") ? headIn.getString("operator_") : getUserCode();
        try (Transaction tx = new Transaction(this)) {
            // The number is taken inside the transaction that inserts the head.
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.DE);
            // Opening the new number gives an empty, editable set to append to.
            MysqlQuery cdsTranH = openTable("TranDEH", getCorpNo(), tbNo);
            cdsTranH.append();
            cdsTranH.setValue("CorpNo_", getCorpNo());
            cdsTranH.setValue("TB_", TBType.DE.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("TBDate_", new FastDate());
            cdsTranH.setValue("CusCode_", cdsCus.getString("Code_"));
            cdsTranH.setValue("CusCorpNo_", cusCorpNo);
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("Process_", 0);
            cdsTranH.setValue("AppUser_", userCode);
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", userCode);
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("TBNo_", tbNo);
            return dataOut.setOk();
        }
    }

    /** Saves a draft: its head fields and its lines as given (lines no longer given are removed). */
    public boolean modify() throws DataException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = openHead(tbNo);
            // openHead has already thrown for an unknown number; only drafts can be saved.
            DataValidateException.stopRun(Lang.as("只有在草稿单据才可以进行修改保存！"), cdsTranH.getInt("Status_") != 0);
            // dataIn.size() counts the lines sent, so at most 500 lines are accepted.
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn.size() > 500);

            MysqlQuery cdsTranB = openTable("TranDEB", getCorpNo(), tbNo);
            cdsTranB.first();
            // The first pass deletes stored lines whose It_ is not in the input. next() runs only
            // on kept lines, because delete is relied on to move the cursor.
            while (!cdsTranB.eof()) {
                if (dataIn.locate("It_", cdsTranB.getInt("It_")))
                    cdsTranB.next();
                else
                    cdsTranB.delete();
            }
            double total = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(partCode));
                // An It_ already stored is edited in place; any other It_ appends a new line.
                if (cdsTranB.locate("It_", dataIn.getInt("It_")))
                    cdsTranB.edit();
                else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    // An It_ of 0 or less takes the next free number. Example: stored 1, 2 and 5
                    // give 6.
                    cdsTranB.setValue("It_", dataIn.getInt("It_") > 0 ? dataIn.getInt("It_") : nextIt(cdsTranB));
                }
                cdsTranB.setValue("PartCode_", partCode);
                double num = dataIn.getDouble("Num_");
                // A free line makes its whole quantity a gift, so its amount is zero.
                double spareNum = dataIn.getBoolean("IsFree_") ? num : 0;
                double oriUP = dataIn.getDouble("OriUP_");
                cdsTranB.setValue("Num_", num);
                cdsTranB.setValue("SpareNum_", spareNum);
                cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
                // A missing Discount_ is stored as 1.
                cdsTranB.setValue("Discount_", dataIn.current().hasValue("Discount_") ? dataIn.getDouble("Discount_") : 1);
                cdsTranB.setValue("OriUP_", oriUP);
                // Example: Num_ 4 at 2.5, not free, gives 10; the same line marked free gives 0.
                cdsTranB.setValue("OriAmount_", Utils.roundTo((num - spareNum) * oriUP, -2));
                cdsTranB.setValue("BoxSales_", dataIn.getBoolean("BoxSales_"));
                cdsTranB.setValue("SPNo_", dataIn.getString("SPNo_"));
                cdsTranB.setValue("Final_", false);
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.post();
                // The header total sums the amounts as posted, so it matches the stored lines,
                // which after the first pass are exactly the lines sent.
                total += cdsTranB.getDouble("OriAmount_");
            }

            cdsTranH.edit();
            // The dates are written only when given; Remark_ and ManageNo_ are written whenever
            // the field is present in the head.
            if (headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            if (headIn.hasValue("ReceiveDate_"))
                cdsTranH.setValue("ReceiveDate_", headIn.getFastDate("ReceiveDate_"));
            if (headIn.exists("Remark_"))
                cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            if (headIn.exists("ManageNo_"))
                cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsTranH.setValue("TOriAmount_", total);
            // operator() lets a caller record a different user than the signed-in one.
            cdsTranH.setValue("UpdateUser_", operator(headIn));
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            tx.commit();
            return true;
        }
    }

    /** Removes line It_ of the draft TBNo_. */
    public boolean deleteBody() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("调用错误，传入的在线采购单号不允许为空！"), "".equals(tbNo));
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = openHead(tbNo);
            // Only drafts may lose lines.
            DataValidateException.stopRun(Lang.as("只有在草稿单据才可以删除单身！"), cdsTranH.getInt("Status_") != 0);
            MysqlQuery cdsTranB = openTable("TranDEB", getCorpNo(), tbNo);
            double total = 0;
            cdsTranB.first();
            // One pass deletes the matching line and sums the rest. If no It_ matches, the header
            // total is still recomputed from the stored lines.
            while (!cdsTranB.eof()) {
                if (cdsTranB.getInt("It_") == headIn.getInt("It_"))
                    cdsTranB.delete();
                else {
                    total += cdsTranB.getDouble("OriAmount_");
                    cdsTranB.next();
                }
            }
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", total);
            cdsTranH.post();
            tx.commit();
            return true;
        }
    }

    /** The order TBNo_: its head (with the supplier's name) and its lines with the products' names. */
    public boolean download() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        // The head is read with openTable here so an unknown number raises DataQueryException with
        // its own message.
        MysqlQuery cdsTranH = openTable("TranDEH", getCorpNo(), tbNo);
        if (cdsTranH.eof())
            throw new DataQueryException(Lang.as("找不到单据 %s"), tbNo);

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.*,pi.Desc_,pi.Spec_,pi.Unit_,pi.ReadmeUrl_");
        f.add("from %s b", "TranDEB");
        f.add("left join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.setOrderText("order by b.It_");
        MysqlQuery cdsTranB = f.openReadonly();

        DataSet dataOut = dataOut();
        DataRow headOut = dataOut.head();
        // The head copies every TranDEH column, then adds the corp name, the user names and the
        // customer name.
        headOut.copyValues(cdsTranH.current());
        headOut.setValue("CorpName_", ourInfoList.getName(getCorpNo()));
        headOut.setValue("AppName_", userList.getName(cdsTranH.getString("AppUser_")));
        headOut.setValue("UpdateName_", userList.getName(cdsTranH.getString("UpdateUser_")));
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The customer's short name is looked up by CusCode_ through the entity batch cache.
        headOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
        dataOut.appendDataSet(cdsTranB);
        dataOut.first();
        // IsFree_ is rebuilt from SpareNum_, matching modify, which stores SpareNum_ equal to Num_
        // for a free line.
        while (dataOut.fetch())
            dataOut.setValue("IsFree_", dataOut.getDouble("SpareNum_") > 0);
        return true;
    }

    /** The receiving details of the signed-in (customer) corp for its online purchase order TBNo_. */
    public boolean getBookInfo() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("调用错误，在线采购单号不允许为空！"), "".equals(tbNo));
        // Fails with CorpNotFindException when the signed-in corp is not in the cache.
        OurInfoEntity ourInfo = ourInfoList.get(getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()));
        DataRow headOut = dataOut().head();
        headOut.copyValues(new DataRow().loadFromEntity(ourInfo));
        // The manager's phone is preferred and the corp telephone is the fallback; a null result
        // becomes an empty string.
        String mobile = Utils.isEmpty(ourInfo.getManagerPhone_()) ? ourInfo.getTel_() : ourInfo.getManagerPhone_();
        headOut.setValue("Mobile_", mobile == null ? "" : mobile);
        headOut.setValue("TBNo_", tbNo);
        return true;
    }

    /** The code under which the signed-in corp keeps the supplier whose corp is VineCorp_. */
    public boolean getSupCode() throws DataValidateException {
        String vineCorp = dataIn().head().getString("VineCorp_");
        MysqlQuery cdsSup = new MysqlQuery(this);
        cdsSup.add("select Code_ from %s", "supinfo");
        cdsSup.addWhere().eq("CorpNo_", getCorpNo()).eq("VineCorp_", vineCorp).build();
        cdsSup.open();
        // An empty result means the signed-in corp keeps no supplier linked to VineCorp_.
        DataValidateException.stopRun(String.format(Lang.as("您尚未与上游 %s 建立对接关系！"), vineCorp), cdsSup.eof());
        dataOut().head().setValue("SupCode_", cdsSup.getString("Code_"));
        return true;
    }

    /** Fails naming the lines whose stock here is less than the quantity ordered. */
    public boolean checkStock() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        // Called only for its not-found exception; the head itself is not used.
        openHead(tbNo);
        MysqlQuery cdsTranB = openTable("TranDEB", getCorpNo(), tbNo);
        StringBuilder msg = new StringBuilder();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String partCode = cdsTranB.getString("PartCode_");
            // Stock is compared line by line, so two lines of one product are each checked against
            // the full stock.
            double stock = GetStockTotal.getStockNum(this, getCorpNo(), partCode);
            // Example: a line of 10 with stock 6 adds a message; a line of 6 with stock 6 passes.
            if (stock < cdsTranB.getDouble("Num_"))
                msg.append(String.format(Lang.as("序 %s 商品 %s 库存不足（库存 %s）；"), cdsTranB.getInt("It_"), partCode,
                        stock));
        }
        // All short lines are collected first so one failure names every line at once.
        DataValidateException.stopRun(msg.toString(), msg.length() > 0);
        return true;
    }

    /** Confirms the draft TBNo_ (the supplier then receives it). */
    public boolean updateStatus1() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.DE.title()),
                "".equals(tbNo));
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = openHead(tbNo);
            // The order of checks matters: a confirmed order gets the repeat message, and the next
            // check catches any other status that is not a draft, such as void.
            DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), cdsTranH.getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("已作废的单据不允许确认！"), cdsTranH.getInt("Status_") != 0);
            MysqlQuery cdsTranB = openTable("TranDEB", getCorpNo(), tbNo);
            // An order with no lines cannot be confirmed.
            DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), cdsTranB.eof());
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                // A line with zero quantity stops the confirm; the lines edited before it are
                // never committed.
                DataValidateException.stopRun(String.format(Lang.as("序 %s 数量不允许为0"), cdsTranB.getInt("It_")),
                        cdsTranB.getDouble("Num_") == 0);
                cdsTranB.edit();
                cdsTranB.setValue("Final_", true);
                cdsTranB.post();
            }
            // setStatus also sets the head's Final_ to true for status 1.
            setStatus(cdsTranH, 1, operator(headIn),
                    String.format(Lang.as("%s 确认了草稿状态的在线采购单 %s"), getSession().getUserName(), tbNo));
            tx.commit();
            return true;
        }
    }

    /** Takes the confirmed TBNo_ back to draft, while the supplier has not received it. */
    public boolean updateStatus0() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.DE.title()),
                "".equals(tbNo));
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = openHead(tbNo);
            // Only confirmed orders can go back to draft.
            DataValidateException.stopRun(Lang.as("不可以重复撤销单据！"), cdsTranH.getInt("Status_") != 1);
            // Once the supplier holds a sales order made from this one, the revert is refused.
            DataValidateException.stopRun(Lang.as("此单已被供应商接收确认，不允许撤销！"), isReceived(tbNo));
            MysqlQuery cdsTranB = openTable("TranDEB", getCorpNo(), tbNo);
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
            }
            setStatus(cdsTranH, 0, operator(headIn),
                    String.format(Lang.as("%s 撤销了生效状态的在线采购单 %s"), getSession().getUserName(), tbNo));
            tx.commit();
            return true;
        }
    }

    /** Voids the draft TBNo_. */
    public boolean updateStatus3() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.DE.title()),
                "".equals(tbNo));
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = openHead(tbNo);
            // Only drafts can be voided; their lines are left as they are.
            DataValidateException.stopRun(Lang.as("只有草稿状态的单据才可以作废！"), cdsTranH.getInt("Status_") != 0);
            setStatus(cdsTranH, -1, operator(headIn),
                    String.format(Lang.as("%s 作废了草稿状态的在线采购单 %s"), getSession().getUserName(), tbNo));
            tx.commit();
            return true;
        }
    }

    /** Pastes the lines of the copied order srcTBNo into the draft targetTBNo (both in the books of CorpNo_). */
    public boolean copyTicket() throws DataException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("暂只支持从在线采购单复制"), !TBType.DE.name().equals(headIn.getString("srcTB")));
        DataValidateException.stopRun(Lang.as("暂只支持复制到在线采购单"), !TBType.DE.name().equals(headIn.getString("targetTB")));
        // CorpNo_ names the books that hold both orders and defaults to the signed-in corp.
        String corpNo = headIn.hasValue("CorpNo_") ? headIn.getString("CorpNo_") : getCorpNo();
        String srcNo = headIn.getString("srcTBNo");
        String targetNo = headIn.getString("targetTBNo");
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsSrcH = openTable("TranDEH", corpNo, srcNo);
            if (cdsSrcH.eof())
                throw new TBNoNotFindException(srcNo);
            MysqlQuery cdsTarH = openTable("TranDEH", corpNo, targetNo);
            if (cdsTarH.eof())
                throw new TBNoNotFindException(targetNo);
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"), cdsTarH.getInt("Status_") != 0);
            DataValidateException.stopRun(Lang.as("调用错误，您复制与粘贴的单据所选客户不一致！"),
                    !cdsSrcH.getString("CusCorpNo_").equals(cdsTarH.getString("CusCorpNo_")));
            // The call is allowed when the books are the signed-in corp's own, or when the
            // target's customer corp is the signed-in corp.
            DataValidateException.stopRun(Lang.as("调用错误，传入的帐套代码与当前帐套不一致！"),
                    !getCorpNo().equals(corpNo) && !getCorpNo().equals(cdsTarH.getString("CusCorpNo_")));
            MysqlQuery cdsSrcB = openTable("TranDEB", corpNo, srcNo);
            DataValidateException.stopRun(String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), srcNo), cdsSrcB.eof());
            MysqlQuery cdsTarB = openTable("TranDEB", corpNo, targetNo);
            cdsSrcB.first();
            // All duplicate product codes are checked before any line is added, so a clash stops
            // the paste with the target unchanged.
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                DataValidateException.stopRun(String.format(Lang.as("当前单据已经存在商品编号 %s ，不允许重复添加！"), partCode),
                        cdsTarB.locate("PartCode_", partCode));
            }
            // The pasted amounts are added to the target's stored total, not recomputed from all
            // its lines.
            double total = cdsTarH.getDouble("TOriAmount_");
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                // nextIt rescans cdsTarB, including the rows appended so far, so the new numbers
                // climb one by one.
                int it = nextIt(cdsTarB);
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", corpNo);
                cdsTarB.setValue("TBNo_", targetNo);
                cdsTarB.setValue("It_", it);
                // Only the listed fields are copied, OriAmount_ included as stored, so pasted
                // lines keep the source's prices and amounts.
                cdsTarB.copyRecord(cdsSrcB.current(), new String[] { "PartCode_", "Num_", "SpareNum_", "GoodUP_",
                        "Discount_", "OriUP_", "OriAmount_", "Remark_", "SPNo_", "BoxSales_" });
                cdsTarB.setValue("Final_", false);
                cdsTarB.post();
                total += cdsTarB.getDouble("OriAmount_");
            }
            cdsTarH.edit();
            cdsTarH.setValue("TOriAmount_", total);
            cdsTarH.post();
            tx.commit();
            return true;
        }
    }

    /**
     * Opens every row of a table for one order in the given books, editable; lines come sorted by
     * It_ so loops and nextIt see them in order.
     */
    private MysqlQuery openTable(String table, String corpNo, String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", corpNo).eq("TBNo_", tbNo).build();
        if ("TranDEB".equals(table))
            query.add("order by It_");
        query.open();
        return query;
    }

    /**
     * Opens the head of an order in the signed-in corp and throws TBNoNotFindException when there
     * is none, so callers can read Status_ straight away.
     */
    private MysqlQuery openHead(String tbNo) throws TBNoNotFindException {
        MysqlQuery cdsTranH = openTable("TranDEH", getCorpNo(), tbNo);
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        return cdsTranH;
    }

    /**
     * The acting user is operator_ when the caller sends it, otherwise the signed-in user.
     */
    private String operator(DataRow headIn) {
        return headIn.hasValue("operator_") ? headIn.getString("operator_") : getUserCode();
    }

    /**
     * Scans every row for the highest It_ and adds one; an empty set gives 1.
     */
    private static int nextIt(MysqlQuery cdsTranB) {
        int it = 0;
        for (DataRow row : cdsTranB)
            it = Math.max(it, row.getInt("It_"));
        return it + 1;
    }

    /** Whether the supplier has turned the order into a sales order that is not void. */
    private boolean isReceived(String tbNo) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // One row is enough because only existence matters; Status_<>-1 means a draft sales order
        // already counts.
        cdsTmp.setMaximum(1);
        cdsTmp.add("select TBNo_ from %s", "OrdH");
        cdsTmp.add("where CorpNo_=%s and CusOrdNo_=%s and Status_<>-1", SqlWhere.toSql(getCorpNo()),
                SqlWhere.toSql(tbNo));
        cdsTmp.open();
        return !cdsTmp.eof();
    }

    // 更新单据状态，并记录操作日志
    private void setStatus(MysqlQuery cdsTranH, int status, String userCode, String content) {
        // Final_ follows the status, so only status 1 marks the head final.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", status);
        cdsTranH.setValue("Final_", status == 1);
        cdsTranH.setValue("UpdateUser_", userCode);
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // A history entry is added along with the status change.
        HistoryLevel.Year1.append(this, content);

        String tbNo = cdsTranH.getString("TBNo_");
        // One MongoDB document per corp and order holds the full log; the order number passes
        // through Utils.safeString before going into the query.
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getTranDEH());
        mongo.add("where corpNo_='%s' and tbNo_='%s' ", getCorpNo(), Utils.safeString(tbNo));
        mongo.open();
        DataSet dataLog = new DataSet();
        // A new document is started when none exists; otherwise its message_ entries are copied
        // into dataLog so the new entry is added to them rather than replacing them.
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", getCorpNo());
            mongo.setValue("tbNo_", tbNo);
        } else {
            mongo.edit();
            dataLog.appendDataSet(mongo.getChildDataSet("message_"));
        }
        dataLog.append();
        dataLog.setValue("time_", new Datetime());
        dataLog.setValue("userCode_", userCode);
        dataLog.setValue("userName_", userList.getName(userCode));
        dataLog.setValue("content_", content);
        // The whole list, old entries plus the new one, is written back as message_.
        mongo.setChildDataSet("message_", dataLog);
        mongo.post();
    }
}
