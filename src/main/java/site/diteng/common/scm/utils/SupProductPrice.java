package site.diteng.common.scm.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * A purchase price looked up in order of preference: each orGetX() fills the price when none was
 * found yet; get() gives it (0 when none). The supplier contract (CD) price is read from the supplier
 * price document chosen with GetSupProductPrice.setCdNo.
 */
public class SupProductPrice {
    private final IHandle handle;
    private final String supCode;
    private final String partCode;
    private final DataRow part;
    private final String cdNo;
    private Double value;

    public SupProductPrice(IHandle handle, String supCode, String partCode, DataRow part, String cdNo) {
        this.handle = handle;
        this.supCode = supCode;
        this.partCode = partCode;
        this.part = part;
        this.cdNo = cdNo;
    }

    private SupProductPrice orSet(double price) {
        if (value == null && price != 0)
            value = price;
        return this;
    }

    /**
     * The product's price on the effective supplier price document cdNo (PartSupplyH/PartSupplyB); of the
     * caller's args (currency, quantity, unit...), a String after the first one is the unit the line must have.
     */
    public SupProductPrice orGetCDPrice(Object... args) {
        if (value != null || "".equals(cdNo))
            return this;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.OriUP_ from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_",
                "PartSupplyH", "PartSupplyB");
        SqlWhere where = query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TBNo_", cdNo)
                .eq("h.Final_", true).eq("b.PartCode_", partCode);
        for (int i = 1; i < args.length; i++)
            if (args[i] instanceof String unit)
                where.eq("b.Unit_", unit);
        where.build();
        query.add("order by b.It_");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? this : orSet(query.getDouble("OriUP_"));
    }

    /** The supplier's price of the product on its latest confirmed purchase receipt. */
    public SupProductPrice orGetLastPrice() {
        if (value != null)
            return this;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.OriUP_ from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H",
                "TranA2B");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.SupCode_", supCode).eq("h.Final_", 1)
                .eq("b.PartCode_", partCode).build();
        query.add("order by h.TBDate_ desc, h.TBNo_ desc");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? this : orSet(query.getDouble("OriUP_"));
    }

    /** The product's purchase price. */
    public SupProductPrice orGetBasePrice() {
        return orSet(getGoodPrice());
    }

    public double getGoodPrice() {
        return part.getDouble("InUP_");
    }

    public double get() {
        return value == null ? 0 : value;
    }

    public double orElse(double def) {
        return value == null ? def : value;
    }

    public String getCdNo() {
        return "";
    }

    public int getCdIt() {
        return 0;
    }
}
