package site.diteng.common.pdm.services.price;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Variant;
import cn.cerc.mis.ado.EntityQuery;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;

/** Which product price a customer buys at (a PartInfo column name) and the customer's discount. */
public class SalesUnitPriceField {
    private final IHandle handle;

    public SalesUnitPriceField(IHandle handle) {
        this.handle = handle;
    }

    /** The price column (OutUP_, OutUP2_...); discount and getLastUP receive the customer's settings. */
    public String GetUPFieldByCusCode(String cusCode, Variant discount, Variant getLastUP) throws CusNotFindException {
        // no customer (e.g. a barcode looked up before the bill's customer is known): the standard price
        if (cusCode == null || cusCode.isEmpty()) {
            // Without a customer: no discount (1.0), no last-price lookup, and the standard price
            // column.
            discount.setValue(1.0);
            getLastUP.setValue(false);
            return CusInfoEntity.OutUPLevelEnum.OutUP_.name();
        }
        // An unknown customer throws CusNotFindException instead of falling back to defaults.
        CusInfoEntity cus = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
                .orElseThrow(() -> new CusNotFindException(cusCode));
        // A customer with no discount set buys at 1.0, that is the full price.
        discount.setValue(cus.getDiscount_() == null ? 1.0 : cus.getDiscount_());
        getLastUP.setValue(Boolean.TRUE.equals(cus.getGetLastUP_()));
        // A customer with no level set buys at OutUP_.
        return cus.getOutUPLevel_() == null ? CusInfoEntity.OutUPLevelEnum.OutUP_.name() : cus.getOutUPLevel_().name();
    }

    /** The price column (OutUP_, OutUP2_...) the customer buys at. */
    public String getByCusCode(String cusCode) throws CusNotFindException {
        // The discount and last-price settings are received into throwaway Variants and dropped.
        return GetUPFieldByCusCode(cusCode, new Variant(), new Variant());
    }

    /** The price column of the level. */
    public String getFieldByLevel(CusInfoEntity.OutUPLevelEnum level) {
        return level.name();
    }
}
