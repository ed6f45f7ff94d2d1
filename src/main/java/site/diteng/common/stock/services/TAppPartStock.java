package site.diteng.common.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/** Product search helpers, and the service TAppPartStock (the corp's warehouses). */
@Component
public class TAppPartStock {

    /** The warehouses in use (table StockCWList, Disable_ 0): rows CWCode_, DefaultCW_. */
    public DataSet GetDfPartCWList(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CWCode_,DefaultCW_ from %s", "StockCWList");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", 0).build();
        query.add("order by CWCode_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /**
     * Service download: the products whose barcode (Barcode_), code (Code_) or searched text (SearchText_)
     * matches; rows Code_, Desc_, Spec_, Unit_, Barcode_, IDCode_ and the list price as OriUP_.
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select p.Code_,p.Desc_,p.Spec_,p.Unit_,p.Barcode_,p.IDCode_,p.ListUP_ as OriUP_ from %s p",
                "PartInfo");
        SqlWhere where = query.addWhere().eq("p.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("Barcode_"))
            where.eq("p.Barcode_", headIn.getString("Barcode_"));
        if (headIn.hasValue("Code_"))
            where.eq("p.Code_", headIn.getString("Code_"));
        where.build();
        if (headIn.hasValue("SearchText_"))
            query.add("and " + AddSearch("p", headIn.getString("SearchText_")));
        query.add("order by p.Code_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** SQL condition matching the text in the code, name, spec or barcode of the products (alias). */
    public static String AddSearch(String alias, String text) {
        String value = text.replace("\\", "\\\\").replace("'", "''");
        return String.format("(%1$s.Code_ like '%%%2$s%%' or %1$s.Desc_ like '%%%2$s%%' or %1$s.Spec_ like '%%%2$s%%'"
                + " or %1$s.Barcode_='%2$s')", alias, value);
    }
}
