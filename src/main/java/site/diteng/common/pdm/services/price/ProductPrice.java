package site.diteng.common.pdm.services.price;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * A price looked up in order of preference: each orGetX() fills the price when none was found yet;
 * get() gives it (0 when none). The contract (CC) price is read from the quotation contract chosen with
 * GetCusProductPrice.setCcNo; the common customers' contract and supplier contract (CD) steps leave the
 * price as it is.
 */
public class ProductPrice {
    private final IHandle handle;
    private final String cusCode;
    private final String partCode;
    private final DataRow part;
    private final String ccNo;
    private int ccIt;
    private Double value;

    public ProductPrice(IHandle handle, String cusCode, String partCode, DataRow part, String ccNo) {
        this.handle = handle;
        this.cusCode = cusCode;
        this.partCode = partCode;
        this.part = part;
        this.ccNo = ccNo;
    }

    private ProductPrice orSet(double price) {
        if (value == null && price != 0)
            value = price;
        return this;
    }

    /**
     * The product's price on the effective quotation contract ccNo (OrdSupplyH/ordsupplyb); args are the
     * currency (a first String), the quantity and the unit (a later String), of which the currency and the
     * unit, when given, must be the contract's.
     */
    public ProductPrice orGetCCPrice(Object... args) {
        if (value != null || "".equals(ccNo))
            return this;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.It_,b.OriUP_ from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_",
                "OrdSupplyH", "ordsupplyb");
        SqlWhere where = query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", ccNo).eq("h.Final_", 1)
                .eq("b.PartCode_", partCode);
        for (int i = 0; i < args.length; i++)
            if (args[i] instanceof String text)
                where.eq(i == 0 ? "h.CurrencyCode_" : "b.Unit_", text);
        where.build();
        query.add("order by b.It_");
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof() || query.getDouble("OriUP_") == 0)
            return this;
        ccIt = query.getInt("It_");
        return orSet(query.getDouble("OriUP_"));
    }

    public ProductPrice orGetCommonCCPrice(Object... args) {
        return this;
    }

    public ProductPrice orGetCDPrice(Object... args) {
        return this;
    }

    /** The customer's last price of the product on a confirmed sales document. */
    public ProductPrice orGetLastPrice() {
        if (value != null)
            return this;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.OriUP_ from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1H",
                "TranB1B");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.CusCode_", cusCode).eq("h.Final_", 1)
                .eq("b.PartCode_", partCode).build();
        query.add("order by h.TBDate_ desc, h.TBNo_ desc");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? this : orSet(query.getDouble("OriUP_"));
    }

    /** The product's wholesale price. */
    public ProductPrice orGetBasePrice() {
        return orSet(getGoodPrice());
    }

    public double getGoodPrice() {
        return part.getDouble("OutUP_");
    }

    public double get() {
        return value == null ? 0 : value;
    }

    public double orElse(double def) {
        return value == null ? def : value;
    }

    /** The contract the price came from ("" when it came from no contract). */
    public String getCCNo() {
        return ccIt == 0 ? "" : ccNo;
    }

    public int getCCIt() {
        return ccIt;
    }
}
