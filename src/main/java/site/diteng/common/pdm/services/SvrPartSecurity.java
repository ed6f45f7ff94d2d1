package site.diteng.common.pdm.services;

import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.IService;

/**
 * The security codes of products (table partsecurity: the code, its product, the line of each document
 * holding it and its Status_ 0 not in stock, 1 in stock, 2 sold, 3 scrapped) and the codes scanned on
 * each document line (table transecurity).
 */
@Component
public class SvrPartSecurity implements IService {
    /** The columns of partsecurity naming the line of each document type that holds a code. */
    private static final Map<String, String[]> LINK = Map.of("AB", new String[] { "ABNo_", "ABIt_" }, "BC",
            new String[] { "BCNo_", "BCIt_" }, "AG", new String[] { "AGNo_", "AGIt_" }, "BG",
            new String[] { "BGNo_", "BGIt_" });

    /**
     * With TBNo_: the codes scanned on the document (line It_, product PartCode_ when given), the last
     * scanned first with Sort_. Without: the codes of Status_ (and product PartCode_, code SecurityCode_)
     * sold to customer ObjCode_ and not yet on a sales return. Rows TBNo_, It_, PartCode_, Desc_, Spec_,
     * Unit_, SecurityCode_, OutBoxCode_.
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        if (headIn.hasValue("TBNo_")) {
            query.add("select t.TBNo_,t.It_,t.PartCode_,p.Desc_,p.Spec_,p.Unit_,t.SecurityCode_,s.OutBoxCode_");
            query.add("from %s t", "transecurity");
            query.add("left join %s s on s.CorpNo_=t.CorpNo_ and s.SecurityCode_=t.SecurityCode_", "partsecurity");
            query.add("left join %s p on p.CorpNo_=t.CorpNo_ and p.Code_=t.PartCode_", "PartInfo");
            SqlWhere where = query.addWhere().eq("t.CorpNo_", handle.getCorpNo()).eq("t.TBNo_",
                    headIn.getString("TBNo_"));
            if (headIn.hasValue("It_"))
                where.eq("t.It_", headIn.getInt("It_"));
            if (headIn.hasValue("PartCode_"))
                where.eq("t.PartCode_", headIn.getString("PartCode_"));
            where.build();
            // With Sort_ the latest scan comes first; otherwise rows come in scan order.
            query.add(headIn.getBoolean("Sort_") ? "order by t.UID_ desc" : "order by t.UID_");
        } else {
            query.add("select t.TBNo_,t.It_,s.PartCode_,p.Desc_,p.Spec_,p.Unit_,s.SecurityCode_,s.OutBoxCode_");
            query.add("from %s s", "partsecurity");
            // Joining on t.TBNo_=s.BCNo_ keeps only each code's scan on the sale that holds it.
            // ObjCode_ is then that sale's customer.
            query.add("inner join %s t on t.CorpNo_=s.CorpNo_ and t.SecurityCode_=s.SecurityCode_ and t.TBNo_=s.BCNo_",
                    "transecurity");
            query.add("left join %s p on p.CorpNo_=s.CorpNo_ and p.Code_=s.PartCode_", "PartInfo");
            // Status_ is always a filter, given or not.
            SqlWhere where = query.addWhere().eq("s.CorpNo_", handle.getCorpNo()).eq("s.Status_",
                    headIn.getInt("Status_"));
            if (headIn.hasValue("PartCode_"))
                where.eq("s.PartCode_", headIn.getString("PartCode_"));
            if (headIn.hasValue("ObjCode_"))
                where.eq("t.ObjCode_", headIn.getString("ObjCode_"));
            if (headIn.hasValue("SecurityCode_"))
                where.eq("s.SecurityCode_", headIn.getString("SecurityCode_"));
            where.add("(s.AGNo_ is null or s.AGNo_='')");
            where.build();
            query.add("order by s.SecurityCode_");
        }
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * The codes of Status_ for product PartCode_ kept in warehouse CWCode_ (SecurityCode_ when given)
     * that no draft sale or purchase return holds yet: rows SecurityCode_, PartCode_, Desc_, Spec_, Unit_,
     * CWCode_.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select s.SecurityCode_,s.PartCode_,p.Desc_,p.Spec_,p.Unit_,s.CWCode_ from %s s", "partsecurity");
        query.add("left join %s p on p.CorpNo_=s.CorpNo_ and p.Code_=s.PartCode_", "PartInfo");
        SqlWhere where = query.addWhere().eq("s.CorpNo_", handle.getCorpNo()).eq("s.Status_",
                headIn.getInt("Status_"));
        if (headIn.hasValue("PartCode_"))
            where.eq("s.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("CWCode_"))
            where.eq("s.CWCode_", headIn.getString("CWCode_"));
        if (headIn.hasValue("SecurityCode_"))
            where.like("s.SecurityCode_", headIn.getString("SecurityCode_"));
        where.add("(s.BCNo_ is null or s.BCNo_='') and (s.BGNo_ is null or s.BGNo_='')");
        where.build();
        query.add("order by s.SecurityCode_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * Releases the codes scanned on line It_ of document TBNo_ of type TB_ (AB, BC, AG, BG) before the
     * line is removed: the scans of the line are forgotten and the codes no longer name the line; codes
     * only received on the purchase line go back to no product.
     */
    public DataSet changeSecurityIt(IHandle handle, DataRow headIn) {
        String tb = headIn.getString("TB_");
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");
        String[] link = LINK.get(tb);
        // Only the types in LINK keep a line on partsecurity.
        if (link == null)
            return new DataSet().setMessage(String.format("单据类型 %s 不使用防伪码！", tb)).setError();
        if ("".equals(tbNo))
            return new DataSet().setMessage("单号不允许为空！").setError();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "partsecurity");
        // These are the codes whose line columns name exactly this document line.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq(link[0], tbNo).eq(link[1], it).build();
        query.open();
        while (query.fetch()) {
            query.edit();
            query.setValue(link[0], "");
            query.setValue(link[1], 0);
            // The other three documents are read, never cleared here. A purchase code that no sale
            // or return holds loses its product, warehouse and status.
            if ("AB".equals(tb) && "".equals(query.getString("BCNo_")) && "".equals(query.getString("AGNo_"))
                    && "".equals(query.getString("BGNo_"))) {
                query.setValue("PartCode_", "");
                query.setValue("CWCode_", "");
                query.setValue("Status_", 0);
                // The barcode row is deleted right away, outside this query's post. The security
                // code is its Barcode_.
                MysqlServer.execute("delete from partbarcode where CorpNo_=? and Barcode_=?", handle.getCorpNo(),
                        query.getString("SecurityCode_"));
            }
            query.setValue("UpdateUser_", handle.getUserCode());
            query.setValue("UpdateDate_", new Datetime());
            query.post();
        }
        // The line's scans go only after every code is released, and they go even when no code
        // named the line.
        MysqlServer.execute("delete from transecurity where CorpNo_=? and TBNo_=? and It_=?", handle.getCorpNo(),
                tbNo, it);
        return new DataSet().setOk();
    }
}
