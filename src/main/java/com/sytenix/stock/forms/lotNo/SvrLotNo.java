package com.sytenix.stock.forms.lotNo;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.IService;
import site.diteng.common.stock.services.TAppPartStock;

/**
 * Lots of products (table t_lotno_detail): which documents brought a lot in, recording lots, the lots of a
 * document and the lots in stock.
 */
@Component
@Scope("prototype")
public class SvrLotNo implements IService {

    /** The documents that brought the line's lot (LotNo_, PartCode_) in, oldest first: TBNo_, Num_ still there. */
    public static DataSet searchSrcNo(IHandle handle, DataRow line) {
        // Only the part before the first backquote is matched, so "L01`2" is looked up as lot
        // "L01".
        String lotNo = line.getString("LotNo_");
        if (lotNo.contains("`"))
            lotNo = lotNo.split("`")[0];
        MysqlQuery query = new MysqlQuery(handle);
        // Num_ is what is left of each row (Num_ less UsedNum_), and rows whose lot is used up
        // still come back, with 0 left.
        query.add("select TBNo_,Num_-UsedNum_ as Num_ from %s", "t_lotno_detail");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("LotNo_", lotNo).eq("PartCode_",
                line.getString("PartCode_")).eq("Type_", 0).build();
        // Rows of the same date keep the order they were inserted in, because UID_ breaks the tie.
        query.add("order by TBDate_,UID_");
        query.openReadonly();
        return query.disableStorage();
    }

    /** Records the lots of the rows (TBNo_, LotNo_, PartCode_, Num_, CWCode_, SrcNo_, TBDate_). */
    public DataSet saveLotNo(IHandle handle, DataSet dataIn) {
        dataIn.first();
        // Nothing is deleted and no field is checked here, so the same rows sent twice are
        // recorded twice. Every row starts with UsedNum_ 0, Type_ 0 and Final_ 1.
        while (dataIn.fetch())
            MysqlServer.execute("insert into t_lotno_detail (CorpNo_,LotNo_,TBNo_,SrcNo_,TBDate_,PartCode_,CWCode_,"
                    + "Num_,UsedNum_,Type_,Final_,AppDate_) values (?,?,?,?,?,?,?,?,0,0,1,?)", handle.getCorpNo(),
                    dataIn.getString("LotNo_"), dataIn.getString("TBNo_"), dataIn.getString("SrcNo_"),
                    dataIn.getFastDate("TBDate_").getDate(), dataIn.getString("PartCode_"),
                    dataIn.getString("CWCode_"), dataIn.getDouble("Num_"), new Datetime().asTimestamp());
        return new DataSet().setOk();
    }

    /**
     * The lots recorded on the lines of sales return TBNo_ (and product PartCode_) replaced by the rows
     * (LotNo_, Num_, PartCode_), brought into warehouse CWCode_ on TBDate_ from SrcNo_.
     */
    public DataSet saveLotNoAll(IHandle handle, DataSet dataIn) {
        DataRow head = dataIn.head();
        String tbNo = head.getString("TBNo_");
        // An empty TBNo_ is rejected before anything is deleted or written.
        if ("".equals(tbNo))
            return new DataSet().setMessage("单号不允许为空！").setError();
        // All rows are checked before the first delete, so one bad row leaves the stored lots
        // unchanged. A lot of spaces only counts as empty, and a Num_ of 0 is rejected.
        for (DataRow row : dataIn.records()) {
            if ("".equals(row.getString("LotNo_").trim()))
                return new DataSet().setMessage("批号不允许为空！").setError();
            if (row.getDouble("Num_") <= 0)
                return new DataSet().setMessage(String.format("批号 %s 的数量必须大于0！", row.getString("LotNo_")))
                        .setError();
        }
        // Without TBDate_, today's date is recorded.
        String tbDate = head.hasValue("TBDate_") ? head.getFastDate("TBDate_").getDate() : new FastDate().getDate();
        // All deletes run before any insert. Deleting per row between inserts would wipe the lot
        // just written for an earlier row of the same product. Lots of products not in the rows
        // are kept.
        for (DataRow row : dataIn.records())
            MysqlServer.execute("delete from t_lotno_detail where CorpNo_=? and TBNo_=? and PartCode_=? and Type_=0",
                    handle.getCorpNo(), tbNo, row.getString("PartCode_"));
        // SrcNo_ and CWCode_ come from the head, so every row gets the same source and warehouse.
        for (DataRow row : dataIn.records())
            MysqlServer.execute("insert into t_lotno_detail (CorpNo_,LotNo_,TBNo_,SrcNo_,TBDate_,PartCode_,CWCode_,"
                    + "Num_,UsedNum_,Type_,Final_,AppDate_) values (?,?,?,?,?,?,?,?,0,0,1,?)", handle.getCorpNo(),
                    row.getString("LotNo_").trim(), tbNo, head.getString("SrcNo_"), tbDate, row.getString("PartCode_"),
                    head.getString("CWCode_"), row.getDouble("Num_"), new Datetime().asTimestamp());
        return new DataSet().setOk();
    }

    /** The warehouse of product PartCode_ on sales return TBNo_ (its line's, else the document's): row CWCode_. */
    public DataSet searchCWCode(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.CWCode_,h.WHCode_ from %s h", "TranB2H");
        // The product goes in the join condition, not the where, so a document without a line for
        // it still returns its head row.
        query.add("left join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.PartCode_=%s", "TranB2B",
                SqlWhere.toSql(headIn.getString("PartCode_")));
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", headIn.getString("TBNo_")).build();
        // When the product has several lines, only one line's warehouse is taken.
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof())
            return new DataSet().setMessage(String.format("单据 %s 不存在！", headIn.getString("TBNo_"))).setError();
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("CWCode_",
                query.hasValue("CWCode_") ? query.getString("CWCode_") : query.getString("WHCode_"));
        return dataOut.setOk();
    }

    /** The lots recorded on document TBNo_: rows PartCode_, Desc_, Spec_, EnDesc_, LotNo_, CWCode_, Num_. */
    public DataSet searchTBNoLotNoDetail(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        if ("".equals(tbNo))
            return new DataSet().setMessage("单号不允许为空！").setError();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select d.PartCode_,p.Desc_,p.Spec_,p.EnDesc_,d.LotNo_,d.CWCode_,d.Num_ from %s d", "t_lotno_detail");
        // A left join, so lots of products missing from PartInfo still appear, with empty
        // descriptions.
        query.add("left join %s p on p.CorpNo_=d.CorpNo_ and p.Code_=d.PartCode_", "PartInfo");
        // Rows of every Type_ and every product of the document are returned.
        query.addWhere().eq("d.CorpNo_", handle.getCorpNo()).eq("d.TBNo_", tbNo).build();
        query.add("order by d.PartCode_,d.UID_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * With LotNo (and PartCode_): the product to add for that lot, row Code_, Desc_, Spec_, Unit_, UPControl_,
     * Remark_, Rate1_, InUP_. Without: the lots brought into warehouse CWCode_ of the products searched
     * (SearchText_, Desc_, Spec_, LotNo_, Brand_, PartClass_ "class1->class2->class3", Stock: only lots with
     * stock left): rows PartCode_, Brand_, Desc_, Spec_, Unit_, LotNo_, Stock.
     */
    public DataSet importLotNo(IHandle handle, DataRow headIn) {
        // "LotNo" (no underscore) picks this branch. "LotNo_" is only a search filter in the
        // branch below.
        if (headIn.hasValue("LotNo")) {
            String partCode = headIn.getString("PartCode_");
            MysqlQuery lot = new MysqlQuery(handle);
            lot.add("select LotNo_ from %s", "t_lotno_detail");
            lot.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("LotNo_", headIn.getString("LotNo"))
                    .eq("PartCode_", partCode).eq("Type_", 0).build();
            // Only whether the product has a Type_ 0 row of the lot is checked, not how much is
            // left.
            lot.setMaximum(1);
            lot.openReadonly();
            if (lot.eof())
                return new DataSet().setMessage(String.format("商品 %s 没有批号 %s！", partCode, headIn.getString("LotNo")))
                        .setError();
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_,Desc_,Spec_,Unit_,UPControl_,Remark_,Rate1_,InUP_ from %s", "PartInfo");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
            query.openReadonly();
            if (query.eof())
                return new DataSet().setMessage(String.format("商品 %s 不存在！", partCode)).setError();
            return new DataSet().appendDataSet(query).setOk();
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select d.PartCode_,p.Brand_,p.Desc_,p.Spec_,p.Unit_,d.LotNo_,sum(d.Num_-d.UsedNum_) as Stock");
        query.add("from %s d", "t_lotno_detail");
        // An inner join, so lots of products missing from PartInfo are left out.
        query.add("inner join %s p on p.CorpNo_=d.CorpNo_ and p.Code_=d.PartCode_", "PartInfo");
        SqlWhere where = query.addWhere().eq("d.CorpNo_", handle.getCorpNo()).eq("d.Type_", 0);
        if (headIn.hasValue("CWCode_"))
            where.eq("d.CWCode_", headIn.getString("CWCode_"));
        if (headIn.hasValue("Desc_"))
            where.like("p.Desc_", headIn.getString("Desc_"));
        if (headIn.hasValue("Spec_"))
            where.like("p.Spec_", headIn.getString("Spec_"));
        if (headIn.hasValue("LotNo_"))
            where.like("d.LotNo_", headIn.getString("LotNo_"));
        if (headIn.hasValue("Brand_"))
            where.eq("p.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("PartClass_")) {
            // At most three levels are used and any more are ignored: "A->B" filters Class1_ = A
            // and Class2_ = B.
            String[] classes = headIn.getString("PartClass_").split("->");
            for (int i = 0; i < classes.length && i < 3; i++)
                where.eq("p.Class" + (i + 1) + "_", classes[i]);
        }
        if (headIn.hasValue("SearchText_"))
            where.add(TAppPartStock.AddSearch("p", headIn.getString("SearchText_")));
        where.build();
        // One row per product and lot across all documents. Stock is summed over every warehouse
        // unless CWCode_ is given.
        query.add("group by d.PartCode_,p.Brand_,p.Desc_,p.Spec_,p.Unit_,d.LotNo_");
        // Only lots with exactly 0 left are dropped, so a negative Stock still shows.
        if (headIn.getBoolean("Stock"))
            query.add("having sum(d.Num_-d.UsedNum_)<>0");
        query.add("order by d.PartCode_,d.LotNo_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * Takes lot LotNo_ out of stock for document TBNo_: each product of the lot with stock left is recorded
     * as taken by the document with what is left (table t_lotno_out); rows PartCode_, LotNo_, Num_ taken.
     */
    public DataSet appendBodyAndLotNoDetail(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        String lotNo = headIn.getString("LotNo_");
        if ("".equals(tbNo))
            return new DataSet().setMessage("单号不允许为空！").setError();
        if ("".equals(lotNo))
            return new DataSet().setMessage("批号不允许为空！").setError();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select PartCode_,LotNo_,sum(Num_-UsedNum_) as Num_ from %s", "t_lotno_detail");
        // There is no product filter, so a lot held by several products gives one row for each.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("LotNo_", lotNo).eq("Type_", 0).build();
        query.add("group by PartCode_,LotNo_ having sum(Num_-UsedNum_)>0");
        query.openReadonly();
        // Returns before the delete, so an earlier record of this document and lot stays when
        // nothing is left.
        if (query.eof())
            return new DataSet().setMessage(String.format("批号 %s 没有库存！", lotNo)).setError();
        // Delete then insert, so calling again for the same document and lot replaces what it took
        // rather than adding to it. UsedNum_ in t_lotno_detail is not changed here.
        MysqlServer.execute("delete from t_lotno_out where CorpNo_=? and TBNo_=? and LotNo_=?", handle.getCorpNo(),
                tbNo, lotNo);
        while (query.fetch())
            MysqlServer.execute("insert into t_lotno_out (CorpNo_,TBNo_,PartCode_,LotNo_,Num_) values (?,?,?,?,?)",
                    handle.getCorpNo(), tbNo, query.getString("PartCode_"), lotNo, query.getDouble("Num_"));
        return new DataSet().appendDataSet(query).setOk();
    }
}
