/*
 * Both lookups join sales heads TranB1H to their lines TranB1B within the corp, keep only
 * documents with Final_ 1, and read just the newest match. getCusLastUP also restricts the match
 * to one customer. Each lookup returns a LastUPRecord, which keeps its defaults when nothing
 * matches.
 */
package site.diteng.common.pdm.services.price;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Last sales prices of customers.
 */
public class BatchGetCusLastUP {

    /** The customer's price of the product on its latest confirmed sales document (0 when none). */
    public static LastUPRecord getCusLastUP(IHandle handle, String cusCode, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,h.TBDate_,b.OriUP_ from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_",
                "TranB1H", "TranB1B");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.CusCode_", cusCode).eq("h.Final_", 1)
                .eq("b.PartCode_", partCode).build();
        // When two documents share a date, the higher TBNo_ wins.
        query.add("order by h.TBDate_ desc, h.TBNo_ desc");
        // Only the first row of that order is read.
        query.setMaximum(1);
        query.openReadonly();
        // With no match, the record keeps price 0, number "" and a freshly made Datetime.
        LastUPRecord record = new LastUPRecord();
        if (!query.eof())
            record.setOriUP(query.getDouble("OriUP_")).setTBNo(query.getString("TBNo_"))
                    .setTbDate(query.getDatetime("TBDate_"));
        return record;
    }

    /** The product's price on the latest confirmed sales document of any customer (0 when none). */
    public static LastUPRecord getPartLastUP(IHandle handle, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,h.TBDate_,b.OriUP_ from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_",
                "TranB1H", "TranB1B");
        // This is the same query without the customer condition, so a sale to any customer counts.
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.Final_", 1).eq("b.PartCode_", partCode).build();
        query.add("order by h.TBDate_ desc, h.TBNo_ desc");
        query.setMaximum(1);
        query.openReadonly();
        LastUPRecord record = new LastUPRecord();
        if (!query.eof())
            record.setOriUP(query.getDouble("OriUP_")).setTBNo(query.getString("TBNo_"))
                    .setTbDate(query.getDatetime("TBDate_"));
        return record;
    }
}
