package site.diteng.common.pdm.services.price;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * A price looked up in order of preference: each orGetX() fills the price when none was found yet;
 * get() gives it (0 when none). Contract (CC/CD) prices: this installation keeps none, so those steps
 * leave the price as it is.
 */
public class ProductPrice {
    private final IHandle handle;
    private final String cusCode;
    private final String partCode;
    private final DataRow part;
    /**
     * null means no step has found a price yet. It is kept apart from a found 0.
     */
    private Double value;

    public ProductPrice(IHandle handle, String cusCode, String partCode, DataRow part) {
        this.handle = handle;
        this.cusCode = cusCode;
        this.partCode = partCode;
        this.part = part;
    }

    private ProductPrice orSet(double price) {
        // The first non-zero price wins. A 0 does not count as found, so later steps may still
        // fill it. For example, last price 0 and OutUP_ 12.5 give 12.5.
        if (value == null && price != 0)
            value = price;
        return this;
    }

    public ProductPrice orGetCCPrice(Object... args) {
        return this;
    }

    public ProductPrice orGetCommonCCPrice(Object... args) {
        return this;
    }

    public ProductPrice orGetCDPrice(Object... args) {
        return this;
    }

    /** The customer's last price of the product on a confirmed sales document. */
    public ProductPrice orGetLastPrice() {
        // Skips the query once an earlier step has found a price.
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
        // No confirmed document leaves the price open for the next step.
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
        // Gives 0 when no step found a price; orElse lets the caller choose another default.
        return value == null ? 0 : value;
    }

    public double orElse(double def) {
        return value == null ? def : value;
    }

    public String getCCNo() {
        return "";
    }

    public int getCCIt() {
        return 0;
    }
}
