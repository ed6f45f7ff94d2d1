package site.diteng.common.pdm.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Member (VIP) prices of products. */
public class GetVipProductPrice {
    private final IHandle handle;
    /**
     * goodUP is kept between get() and getGoodUP(), so one instance serves one get() at a time and
     * getGoodUP() must be read before the next get().
     */
    private double goodUP;

    public GetVipProductPrice(IHandle handle) {
        this.handle = handle;
    }

    /** The member price of the product (PartInfo.VipUP_), 0 when it has none. */
    public double getCCPrice(String cusCode, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VipUP_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        query.openReadonly();
        // An unknown product answers 0, the same as a product without a member price.
        return query.eof() ? 0 : query.getDouble("VipUP_");
    }

    /**
     * The price of the product for the member card cardNo: its member price (PartInfo.VipUP_) when a card is
     * given and the product has one, otherwise oriUP. Keeps the product's standard retail price (ListUP_,
     * oriUP when it has none) for getGoodUP().
     */
    public double get(String cardNo, String partCode, double oriUP) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VipUP_,ListUP_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        query.openReadonly();
        double listUP = query.eof() ? 0 : query.getDouble("ListUP_");
        // This is set before the card check, so getGoodUP() holds it even when oriUP is answered.
        // Example: ListUP_ 12 and oriUP 10 keep 12; ListUP_ 0 or no product keeps 10.
        goodUP = listUP != 0 ? listUP : oriUP;
        // A member price of 0 counts as none.
        if (cardNo == null || "".equals(cardNo) || query.eof() || query.getDouble("VipUP_") == 0)
            return oriUP;
        return query.getDouble("VipUP_");
    }

    /** The standard price found by the last get(). */
    public double getGoodUP() {
        return goodUP;
    }
}
