package site.diteng.common.pur.entity;

/** Kinds of purchase log lines. */
public enum PurLogType {
    /**
     * Log lines store the constant's name, so renaming a constant changes what new log lines hold.
     */
    采购单,
    委外采购订单,
    拆分采购单,
    采购单结案,
    取消采购单结案,
    委外采购订单结案,
    取消委外采购订单结案,
    请购审核,
    委外采购审核
}
