package site.diteng.common.admin.other;

import cn.cerc.db.core.Lang;

/**
 * Document types: the two to four letters that start a document number and fill the TB_ columns.
 */
public enum TBType implements ITBConfig {
    AA("期初采购入库单"),
    AB("进货单"),
    AD("库存调整单"),
    AE("盘点单"),
    AG("销售退货单"),
    AH("调拨单"),
    AI("零售退货单"),
    AP("应付账款"),
    AR("应收账款"),
    BA("领料单"),
    BC("销售单"),
    BE("零售单"),
    BG("进货退回单"),
    BO("借出单"),
    BR("借入单"),
    CD("收款单"),
    CR("应收凭证"),
    CT("合同"),
    CX("客户询价单"),
    CashBE("现金零售单"),
    DA("采购订单"),
    DB("调拨单"),
    DE("采购退货单"),
    FA("生产需求单"),
    FB("付款单"),
    FO("外发单"),
    FY("费用单"),
    IF("部门通知单"),
    IW("入库单"),
    MK("生产订单"),
    MLBE("商城零售单"),
    MO("制令单"),
    MTBC("商城销售单"),
    MTBE("商城零售订单"),
    OC("网上订单"),
    OD("销售订单"),
    OE("报价单"),
    ON("订货单"),
    OP("工序单"),
    OS("外包订单"),
    OW("委外单"),
    PF("付款申请单"),
    PWO("生产工单"),
    RA("返修单"),
    RB("返利单"),
    RN("退货通知单"),
    SA("销售计划单"),
    SP("备货单"),
    UB("领料变更单"),
    UD("采购订单变更单"),
    UO("销售订单变更单"),
    WK("报工单"),
    WL("物流单"),
    XJ("询价单");

    private final String title;

    TBType(String title) {
        this.title = title;
    }

    public String title() {
        // The stored title is kept as written, and Lang.as is applied on every call.
        return Lang.as(title);
    }

    /** The type named by tb, or null when tb names none. */
    public static TBType of(String tb) {
        return ofElse(tb, null);
    }

    public static TBType ofElse(String tb, TBType def) {
        // The match is exact and case-sensitive on the constant name. For example, "bc" or null
        // gives def.
        if (tb != null)
            for (TBType item : values())
                if (item.name().equals(tb))
                    return item;
        return def;
    }

    public static TBType ofElseThrow(String tb) {
        TBType result = of(tb);
        // Reached for a null tb as well as for an unknown one.
        if (result == null)
            throw new IllegalArgumentException(String.format(Lang.as("不支持的单别：%s"), tb));
        return result;
    }

    /** The page that shows a document of this type (used in links: page?tbNo=...). */
    public String detailUrl() {
        // For example, BC gives "TFrmTranBC.modify".
        return "TFrmTran" + name() + ".modify";
    }
}
