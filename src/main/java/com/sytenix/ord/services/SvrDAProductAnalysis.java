/*
 * Three queries over confirmed purchase orders (DA) share two helpers. where adds the filters: the
 * date range is required, supplier and currency are optional. from appends the header, line and
 * supplier joins, so it is called after the select list and before any further joins. search
 * groups the lines by supplier and product and splits the unreceived rest by Finish_.
 * searchDADetail lists the lines of one product, and searchABDetail lists the receipts made
 * against one order line.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

/**
 * Purchase orders (DA, confirmed) by supplier and product: ordered, received (InNum_), open (Finish_
 * 0) and closed-unreceived (Finish_ 2) quantities and amounts; the order lines of one product; the
 * receipts (AB) of one order line.
 */
@Component
@Scope("prototype")
public class SvrDAProductAnalysis implements IService {

    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        BuildQuery f = new BuildQuery(handle);
        where(handle, headIn, f);
        // Finish_ 0 selects open lines. Any other given value selects every line with Finish_
        // above 0, not only that value.
        if (headIn.hasValue("Finish_")) {
            if (headIn.getInt("Finish_") == 0)
                f.byField("b.Finish_", 0);
            else
                f.byParam("b.Finish_>0");
        }
        for (String field : new String[] { "Class1_", "Class2_", "Class3_" }) {
            if (headIn.hasValue(field))
                f.byField("p." + field, headIn.getString(field));
        }
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "b.PartCode_", "b.Desc_", "b.Spec_" }, headIn.getString("SearchText_"));
        // Grouping is by supplier and product only, so max() picks a single description, spec and
        // class per group.
        f.add("select h.SupCode_,s.ShortName_ as SupName_,b.PartCode_,max(b.Desc_) as Desc_,max(b.Spec_) as Spec_,");
        f.add("max(p.Class1_) as Class1_,max(p.Class2_) as Class2_,max(p.Class3_) as Class3_,");
        f.add("sum(b.Num_) as Num_,sum(b.OriAmount_) as Amount_,");
        // The received amount is valued at the order price (InNum_ × OriUP_), not taken from the
        // receipts.
        f.add("sum(b.InNum_) as InNum_,sum(b.InNum_*b.OriUP_) as InAmount_,");
        // For open lines (Finish_ 0) the unreceived rest is Num_ - InNum_, valued at OriUP_. For
        // example, Num_ 10, InNum_ 4 and OriUP_ 2.5 give 6 and 15. Lines with Finish_ 2 fall into
        // FinishNum_ instead, and a line with any other Finish_ counts in neither.
        f.add("sum(case when b.Finish_=0 then b.Num_-b.InNum_ else 0 end) as NotFNum_,");
        f.add("sum(case when b.Finish_=0 then (b.Num_-b.InNum_)*b.OriUP_ else 0 end) as NotFAmount_,");
        f.add("sum(case when b.Finish_=2 then b.Num_-b.InNum_ else 0 end) as FinishNum_,");
        f.add("sum(case when b.Finish_=2 then (b.Num_-b.InNum_)*b.OriUP_ else 0 end) as FinishAmount_");
        from(f);
        f.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        f.setGroup("group by h.SupCode_,s.ShortName_,b.PartCode_");
        f.setOrder("order by h.SupCode_,b.PartCode_");
        MysqlQuery query = f.openReadonly();
        DataSet dataOut = new DataSet();
        while (query.fetch()) {
            // Copies every query column first; the derived and rounded fields below then overwrite
            // or add to them.
            dataOut.append().current().copyValues(query.current());
            // Joins the non-empty lower classes after Class1_ with "->". For example, A, B and
            // empty give "A->B". An empty Class1_ with Class2_ B gives "->B".
            String partClass = query.getString("Class1_");
            for (String field : new String[] { "Class2_", "Class3_" }) {
                if (!Utils.isEmpty(query.getString(field)))
                    partClass += "->" + query.getString(field);
            }
            dataOut.setValue("partClass", partClass);
            // Only the four amounts are rounded; the quantities stay as summed.
            for (String field : new String[] { "Amount_", "InAmount_", "NotFAmount_", "FinishAmount_" })
                dataOut.setValue(field, Utils.roundTo(query.getDouble(field), -2));
        }
        return dataOut.setState(1);
    }

    /** The order lines of product PartCode_ from supplier SupCode_ in the date range. */
    public DataSet searchDADetail(IHandle handle, DataRow headIn) throws DataValidateException {
        // Requires a product, while where separately requires both dates.
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), !headIn.hasValue("PartCode_"));
        BuildQuery f = new BuildQuery(handle);
        where(handle, headIn, f);
        f.byField("b.PartCode_", headIn.getString("PartCode_"));
        f.add("select h.SupCode_,s.ShortName_ as SupName_,h.TBDate_,h.TBNo_,b.It_,h.ManageNo_,b.PartCode_,b.Desc_,");
        f.add("b.Spec_,b.Num_,b.GoodUP_,b.Discount_,b.OriUP_,b.OriAmount_,b.SpareNum_,b.InNum_,b.Finish_,b.Remark_,");
        // The same closed-unreceived quantity as in search, per line, with 0 for lines not at
        // Finish_ 2.
        f.add("(case when b.Finish_=2 then b.Num_-b.InNum_ else 0 end) as FinishNum_");
        from(f);
        f.setOrder("order by h.TBDate_,h.TBNo_,b.It_");
        return f.openReadonly().setState(1);
    }

    /** The confirmed receipts (AB) made from purchase order line PurNo_/PurIt_. */
    public DataSet searchABDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        // Only PurNo_ is required. This query does not use where, so it has no date range and no
        // supplier or currency filter.
        DataValidateException.stopRun(Lang.as("采购单号不允许为空！"), !headIn.hasValue("PurNo_"));
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.TB_", TBType.AB.name());
        f.byField("h.Final_", true);
        f.byField("b.PurNo_", headIn.getString("PurNo_"));
        f.byField("b.PurIt_", headIn.getInt("PurIt_"));
        f.add("select h.TBDate_,h.TBNo_,b.It_,h.SupCode_,s.ShortName_ as SupName_,h.ManageNo_,b.PartCode_,");
        f.add("b.Num_,b.SpareNum_,b.GoodUP_,b.Discount_,b.OriUP_,b.OriAmount_,b.Remark_");
        // Receipts come from TranA2H/TranA2B rows of type AB that point back to the order line
        // through PurNo_ and PurIt_.
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H", "TranA2B");
        f.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        f.setOrder("order by h.TBDate_,h.TBNo_,b.It_");
        return f.openReadonly().setState(1);
    }

    /**
     * Both date bounds must be given; getFastDate reads them and the range is inclusive at both
     * ends.
     */
    private void where(IHandle handle, DataRow headIn, BuildQuery f) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.TB_", TBType.DA.name());
        f.byField("h.Final_", true);
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From").getDate(),
                headIn.getFastDate("TBDate_To").getDate());
        if (headIn.hasValue("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        if (headIn.hasValue("Currency_"))
            f.byField("h.Currency_", headIn.getString("Currency_"));
    }

    /**
     * The line table is inner-joined, so an order header without lines adds nothing. The supplier
     * is left-joined, so a missing supplier only leaves SupName_ empty.
     */
    private void from(BuildQuery f) {
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurH", "PurB");
        f.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
    }
}
