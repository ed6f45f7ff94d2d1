/*
 * Keeps and reports one freight row per confirmed sales document in t_logistics_fee.
 * updateLogisticsFee writes or removes that row as a document's status changes. It reads the
 * document's carrier, delivery area (the document's own, else the customer's) and summed line
 * volume, then prices the freight through unitPrice from the carrier's latest effective quote.
 * updateType changes only who pays. The search methods read those rows back for a date range that
 * where() requires: as a list, as totals per carrier, as totals per customer split by payer, and
 * as the lines of one customer's documents.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * Freight of the confirmed sales documents (t_logistics_fee, one row per document): the volume of its
 * lines times the unit price of the carrier's effective quote (t_logistics_quote_h/b) for the
 * delivery area; who pays it (Type_, LogisticsFeeEntity.TypeEnum: 0 customer, 1 ourselves, 2 other).
 */
@Component
@Scope("prototype")
public class SvrLogisticsFeeDetail implements IService {

    /** The freight rows of the date range, filtered by TBNo_ (BC* begins with), CusCode_, Logistics_, Type_. */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        BuildQuery f = where(handle, headIn);
        if (headIn.hasValue("TBNo_"))
            f.byField("f.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("f.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("Logistics_"))
            f.byField("f.Logistics_", headIn.getString("Logistics_"));
        if (headIn.hasValue("Type_"))
            f.byField("f.Type_", headIn.getInt("Type_"));
        // The left join keeps freight rows whose customer has no cusinfo entry, with CusName left
        // null.
        f.add("select f.TBDate_,f.TBNo_,f.Logistics_,f.CusCode_,c.ShortName_ as CusName,f.Area1_,f.Area2_,f.Area3_,");
        f.add("f.OriUP_,f.Volume_,f.OriAmount_,f.Type_");
        f.add("from %s f left join %s c on c.CorpNo_=f.CorpNo_ and c.Code_=f.CusCode_", "t_logistics_fee", "cusinfo");
        f.setOrder("order by f.TBDate_,f.TBNo_");
        return f.openReadonly().setState(1);
    }

    /** Freight owed to each carrier in the date range (of Logistics_ when given). */
    public DataSet searchAP(IHandle handle, DataRow headIn) throws DataValidateException {
        BuildQuery f = where(handle, headIn);
        if (headIn.hasValue("Logistics_"))
            f.byField("f.Logistics_", headIn.getString("Logistics_"));
        f.add("select f.Logistics_,sum(f.Volume_) as SumVolume_,sum(f.OriAmount_) as SumOriAmount_");
        f.add("from %s f", "t_logistics_fee");
        // One row per carrier, summing volume and freight over every payer type.
        f.setGroup("group by f.Logistics_");
        f.setOrder("order by f.Logistics_");
        return f.openReadonly().setState(1);
    }

    /** Freight of each customer in the date range, with the parts paid by the customer and by us. */
    public DataSet searchAR(IHandle handle, DataRow headIn) throws DataValidateException {
        BuildQuery f = where(handle, headIn);
        if (headIn.hasValue("CusCode_"))
            f.byField("f.CusCode_", headIn.getString("CusCode_"));
        f.add("select f.CusCode_,c.ShortName_ as CusName,sum(f.Volume_) as SumVolume_,sum(f.OriAmount_) as SumOriAmount_,");
        // Type0OriAmount_ is the customer's part and Type1OriAmount_ ours. Type 2 counts only in
        // SumOriAmount_: for example, 100 of type 0 and 50 of type 2 give Sum 150, Type0 100 and
        // Type1 0.
        f.add("sum(case when f.Type_=0 then f.OriAmount_ else 0 end) as Type0OriAmount_,");
        f.add("sum(case when f.Type_=1 then f.OriAmount_ else 0 end) as Type1OriAmount_");
        f.add("from %s f left join %s c on c.CorpNo_=f.CorpNo_ and c.Code_=f.CusCode_", "t_logistics_fee", "cusinfo");
        f.setGroup("group by f.CusCode_,c.ShortName_");
        f.setOrder("order by f.CusCode_");
        return f.openReadonly().setState(1);
    }

    /** The lines of customer CusCode_'s documents with freight, each with its share (volume times unit price). */
    public DataSet searchPartDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), !headIn.hasValue("CusCode_"));
        BuildQuery f = where(handle, headIn);
        f.byField("f.CusCode_", headIn.getString("CusCode_"));
        f.add("select f.TBDate_,f.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUP_,b.Volume_,");
        // Each line's freight is its own volume times the document's unit price, rounded to cents.
        // For example, 0.35 × 120 = 42.00. The rounded line figures can differ by cents from the
        // document's OriAmount_.
        f.add("round(b.Volume_*f.OriUP_,2) as Freight_,f.Type_");
        f.add("from %s f inner join %s b on b.CorpNo_=f.CorpNo_ and b.TBNo_=f.TBNo_", "t_logistics_fee", "TranB1B");
        f.setOrder("order by f.TBDate_,f.TBNo_,b.It_");
        DataSet dataOut = f.openReadonly();
        MysqlQuery cus = new MysqlQuery(handle);
        cus.add("select ShortName_ from %s", "cusinfo");
        cus.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", headIn.getString("CusCode_")).build();
        cus.openReadonly();
        // The customer name goes into the head once, not onto every line.
        dataOut.head().setValue("CusName_", cus.getString("ShortName_"));
        return dataOut.setState(1);
    }

    /**
     * Status_ 1: (re)computes the freight of confirmed sales document TBNo_ with its carrier (or
     * Logistics_ when given), keeping the payer type of an earlier row; Status_ 0: the document is no
     * longer confirmed, its freight is removed.
     */
    public DataSet updateLogisticsFee(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery fee = new MysqlQuery(handle);
        fee.add("select * from %s", "t_logistics_fee");
        fee.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        // Opened for writing, not read-only, because the row is later deleted, appended or edited
        // through this query.
        fee.open();
        // Any Status_ other than 1 removes the row. No row is fine too.
        if (headIn.getInt("Status_") != 1) {
            if (!fee.eof())
                fee.delete();
            return new DataSet().setState(1);
        }

        MysqlQuery head = new MysqlQuery(handle);
        head.add("select h.TBNo_,h.TBDate_,h.CusCode_,h.Logistics_,");
        // An empty area on the document falls back to the customer's area, level by level.
        head.add("ifnull(nullif(h.Area1_,''),c.Area1_) as Area1_,ifnull(nullif(h.Area2_,''),c.Area2_) as Area2_,");
        head.add("ifnull(nullif(h.Area3_,''),c.Area3_) as Area3_,");
        // ifnull turns a document without lines into volume 0 instead of null.
        head.add("(select ifnull(sum(b.Volume_),0) from %s b where b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_) as Volume_",
                "TranB1B");
        head.add("from %s h left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "TranB1H", "cusinfo");
        // Only a confirmed (Final_) sales document (BC) is priced.
        head.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", tbNo).eq("h.TB_", TBType.BC.name())
                .eq("h.Final_", true).build();
        head.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("找不到已生效的销售单 %s"), tbNo), head.eof());
        // A Logistics_ given in the call overrides the document's own carrier.
        String logistics = headIn.hasValue("Logistics_") ? headIn.getString("Logistics_") : head.getString("Logistics_");
        // Without a carrier nothing is written, and an existing freight row is left as it was.
        if (Utils.isEmpty(logistics))
            return new DataSet().setState(1);

        double oriUP = unitPrice(handle, logistics, head.getString("Area1_"), head.getString("Area2_"),
                head.getString("Area3_"));
        double volume = head.getDouble("Volume_");
        // A new row starts with payer type 0 (customer). An existing row keeps its Type_, so a
        // payer set by updateType survives recomputation.
        if (fee.eof()) {
            fee.append();
            fee.setValue("CorpNo_", handle.getCorpNo());
            fee.setValue("TBNo_", tbNo);
            fee.setValue("Type_", 0);
        } else
            fee.edit();
        fee.setValue("TBDate_", head.getFastDate("TBDate_"));
        fee.setValue("CusCode_", head.getString("CusCode_"));
        fee.setValue("Logistics_", logistics);
        fee.setValue("Area1_", head.getString("Area1_"));
        fee.setValue("Area2_", head.getString("Area2_"));
        fee.setValue("Area3_", head.getString("Area3_"));
        fee.setValue("OriUP_", oriUP);
        fee.setValue("Volume_", volume);
        // Rounded to two decimals. For example, 120 × 0.355 gives 42.6.
        fee.setValue("OriAmount_", Utils.roundTo(oriUP * volume, -2));
        fee.setValue("UpdateUser_", handle.getUserCode());
        fee.setValue("UpdateDate_", new Datetime());
        fee.post();
        return new DataSet().setState(1);
    }

    /** Sets the payer type newType on the documents of tbNoStr (a list of quoted numbers, 'BC1','BC2'). */
    public DataSet updateType(IHandle handle, DataRow headIn) throws DataValidateException {
        int newType = headIn.getInt("newType");
        // Only the three payer types 0, 1 and 2 are accepted.
        DataValidateException.stopRun(Lang.as("付费类型不正确！"), newType < 0 || newType > 2);
        List<String> tbNos = new ArrayList<>();
        for (String item : headIn.getString("tbNoStr").split(",")) {
            // Strips one leading and one trailing quote and turns doubled quotes back into one.
            // For example, 'BC1' becomes BC1 and 'A''B' becomes A'B.
            String tbNo = item.trim().replaceAll("^'|'$", "").replace("''", "'");
            if (!tbNo.isEmpty())
                tbNos.add(tbNo);
        }
        DataValidateException.stopRun(Lang.as("您未选中任何一个单据，请您先选择单据再执行！"), tbNos.isEmpty());
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_logistics_fee");
        // Listed numbers without a freight row are simply not found, and nothing is created for
        // them.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", tbNos).build();
        query.open();
        while (query.fetch()) {
            query.edit();
            query.setValue("Type_", newType);
            query.setValue("UpdateUser_", handle.getUserCode());
            query.setValue("UpdateDate_", new Datetime());
            query.post();
        }
        return new DataSet().setState(1);
    }

    /** The unit price of the carrier's effective quote for the area; a county's own price before its city's. */
    private double unitPrice(IHandle handle, String logistics, String area1, String area2, String area3) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.Area3_,b.OriUP_ from %s h", "t_logistics_quote_h");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "t_logistics_quote_b");
        // Area1_ and Area2_ must match exactly; an empty or null area is compared as "", so it
        // matches only quote lines that leave that level empty.
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.Logistics_", logistics).eq("h.Final_", true)
                .eq("h.Status_", 1).eq("b.Area1_", Utils.isEmpty(area1) ? "" : area1)
                .eq("b.Area2_", Utils.isEmpty(area2) ? "" : area2).build();
        // Newest quote first, so the city-wide price taken below is the latest one.
        query.add("order by h.TBDate_ desc,h.UID_ desc");
        query.openReadonly();
        double price = 0;
        boolean found = false;
        while (query.fetch()) {
            String quoteArea3 = query.getString("Area3_");
            // A county-level match returns at once, even from an older quote than a city-wide row
            // already seen. For example, with area3 X and rows (Area3_ "", 5) then (Area3_ X, 6),
            // the answer is 6.
            if (!Utils.isEmpty(area3) && area3.equals(quoteArea3))
                return query.getDouble("OriUP_");
            if (!found && Utils.isEmpty(quoteArea3)) {
                price = query.getDouble("OriUP_");
                found = true;
            }
        }
        // With no county row and no city-wide row the price is 0, so the freight written is 0.
        return price;
    }

    /**
     * Both dates are required, and byBetween bounds TBDate_ by them on both ends.
     */
    private BuildQuery where(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("dateFrom"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("dateTo"));
        BuildQuery f = new BuildQuery(handle);
        f.byField("f.CorpNo_", handle.getCorpNo());
        f.byBetween("f.TBDate_", headIn.getFastDate("dateFrom").getDate(), headIn.getFastDate("dateTo").getDate());
        return f;
    }
}
