package site.diteng.common.pdm.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Member (VIP) prices of products. */
public class GetVipProductPrice {
    private final IHandle handle;

    public GetVipProductPrice(IHandle handle) {
        this.handle = handle;
    }

    /** The member price of the product (PartInfo.VipUP_), 0 when it has none. */
    public double getCCPrice(String cusCode, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VipUP_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        query.openReadonly();
        return query.eof() ? 0 : query.getDouble("VipUP_");
    }
}
