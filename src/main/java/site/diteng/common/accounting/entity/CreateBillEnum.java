package site.diteng.common.accounting.entity;

/** How a receipt or payment voucher came about: made by hand, or carried over from an earlier month. */
public enum CreateBillEnum {
    /**
     * Declaration order sets the ordinals: 手动建立 is 0 and 历史结转 is 1.
     */
    手动建立,
    历史结转
}
