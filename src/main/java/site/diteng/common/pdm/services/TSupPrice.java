package site.diteng.common.pdm.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Purchase prices of products without tax: from the purchase order line, else the product's purchase price. */
public class TSupPrice {
    private final IHandle handle;

    public TSupPrice(IHandle handle) {
        this.handle = handle;
    }

    /** The unit price of the product on the purchase order purNo (the product's price when it is not on it). */
    public double getPrice(String purNo, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select OriUP_ from %s", "PurB");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", purNo).eq("PartCode_", partCode).build();
        // One line is enough. If the product is on several lines of the order, the first one
        // returned is used.
        query.setMaximum(1);
        query.openReadonly();
        // When the order does not hold the product, the product's own purchase price is used.
        return query.eof() ? getPrice(partCode) : query.getDouble("OriUP_");
    }

    /** The product's purchase price (PartInfo.InUP_). */
    public double getPrice(String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select InUP_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        query.openReadonly();
        // An unknown product gives 0.
        return query.eof() ? 0 : query.getDouble("InUP_");
    }
}
